/*
 * Shows the pad templates of one substrate in a list beside a table with one row per layer of that
 * substrate. Choosing a pad in the list makes it the active pad and reloads the table, which reads
 * each layer's shape back through describe(). A table edit works out the new style and size and
 * passes them to setShape. The buttons and setShape change the design only by running script
 * commands inside a database transaction, then reload the list or refresh the views.
 * GeomNameTranslator is separate, static and stateless: it turns a shape name and a size text into
 * the script variable _geom.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PadTemplate.PadShapeStyle;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * The pad stack editor of a substrate: lists its pad templates and, for the chosen one, the shape
 * on each layer (style and size in the user unit). Every change is a script command, one undo step
 * each. Opened from the event thread it is modal and returns when closed (getActivePadTemplate()
 * then gives the pad chosen last); from another thread it is shown later and returns at once.
 */
public class PadStackDlg extends ADialog {

	/**
	 * Shown in the style column for a layer without a shape; as the first combo entry it removes
	 * the layer's shape.
	 */
	public static final String NO_SHAPE = "None";
	/**
	 * Shown for geometry that describe() gives no style; it is not a combo entry, so it can never
	 * be chosen as a new style.
	 */
	public static final String CUSTOM_SHAPE = "Custom";
	/**
	 * This mode only changes the dialog title and the base name that New suggests.
	 */
	public static final String MODE_ROUTE_VIA = "RouteVia";

	/**
	 * Turns the shape names and sizes of pad stack files ("CIRCLE" "50", "RECTANGLE" "40 20",
	 * "OCTAGON", "SQUARE", "OBLONG"; sizes in the current design's user unit) into geometry.
	 */
	public static class GeomNameTranslator {
		/**
		 * Only static members, so it is never instantiated.
		 */
		private GeomNameTranslator() {
		}

		//! the pad shape style of a file shape name, null when unknown
		public static PadShapeStyle getStyle(String shape) {
			if (shape == null)
				return null;
			// Trimming and upper-casing with Locale.ROOT let " round " match CIRCLE whatever the
			// default locale is.
			switch (shape.trim().toUpperCase(Locale.ROOT)) {
				case "CIRCLE":
				case "ROUND":
					return PadShapeStyle.Circle;
				case "SQUARE":
					return PadShapeStyle.Square;
				case "RECT":
				case "RECTANGLE":
					return PadShapeStyle.Rect;
				case "OCTAGON":
					return PadShapeStyle.Octagon;
				case "OBLONG":
				case "OVAL":
					return PadShapeStyle.Oblong;
				default:
					return null;
			}
		}

		/**
		 * Sets the script variable _geom to the shape named shape with the sizes dim (one or two
		 * numbers separated by blanks); false (and _geom untouched) when either cannot be read.
		 */
		public static boolean createGeom(String shape, String dim) {
			PadShapeStyle style = getStyle(shape);
			if (style == null || dim == null)
				return false;
			Unit unit = Design.getUnit(OrbitIO.getCurDb());
			// Trimming first keeps leading blanks from giving an empty first part; "40 20" gives
			// {"40", "20"}, while a blank text gives {""}, which the next check rejects.
			String[] parts = dim.trim().split("\\s+");
			if (parts.length == 0 || parts[0].isEmpty())
				return false;
			Long w = unit.fromUserString(parts[0]);
			// One number means equal sides: "50" gives w = h.
			Long h = parts.length > 1 ? unit.fromUserString(parts[1]) : w;
			// Sizes that cannot be read, and zero or negative ones, are rejected before any script
			// runs.
			if (w == null || h == null || w <= 0 || h <= 0)
				return false;
			Cp.exec("_geom = %s;", getShapeCmd(style, w, h));
			// Success is judged by reading the script variable back, not by the exec call.
			return Cp.getValue("_geom") instanceof AGeom;
		}

		//! script expression of the shape of style with width w and height h (dbu)
		public static String getShapeCmd(PadShapeStyle style, long w, long h) {
			// Fully qualified names let the script resolve the enum without imports, and the L
			// suffix makes the sizes long literals, e.g. Rect, 40000, 20000 gives
			// "...createShape(...PadShapeStyle.Rect, new Object[] {40000L, 20000L})".
			return String.format("%s.createShape(%s.%s, new Object[] {%dL, %dL})", PadShapeStyle.class.getCanonicalName(),
					PadShapeStyle.class.getCanonicalName(), style.name(), w, h);
		}
	}

	/**
	 * May be null; then the list stays empty and New is disabled.
	 */
	protected final Substrate mSubstrate;
	protected final DevicePath mDevicePath;
	protected final String mMode;
	protected final Unit mUnit;
	/**
	 * The pad whose shapes the table shows; only setActive changes it, driven by the list
	 * selection.
	 */
	protected PadTemplate mActive;

	protected DefaultListModel<PadTemplate> mPadModel = new DefaultListModel<>();
	protected JList<PadTemplate> mLstPads = new JList<>(mPadModel);
	protected ShapeTableModel mShapeModel = new ShapeTableModel();
	protected JTable mTblShapes = new JTable(mShapeModel);
	protected JButton mBtnNew, mBtnCopy, mBtnRename, mBtnDelete;

	public static PadStackDlg createDialog(Window owner, DevicePath path) {
		return createDialog(owner, null, path, null);
	}

	public static PadStackDlg createDialog(Window owner, DevicePath path, PadTemplate pad) {
		return createDialog(owner, null, path, pad);
	}

	public static PadStackDlg createDialog(Window owner, String mode, DevicePath path) {
		return createDialog(owner, mode, path, null);
	}

	public static PadStackDlg createDialog(Window owner, Substrate substrate) {
		return createDialog(owner, substrate, null);
	}

	public static PadStackDlg createDialog(Window owner, Substrate substrate, PadTemplate pad) {
		return show(new PadStackDlg(owner, null, substrate, null, pad));
	}

	protected static PadStackDlg createDialog(Window owner, String mode, DevicePath path, PadTemplate pad) {
		// A given pad decides the substrate, else the path's; with neither it is null.
		Substrate s = pad != null ? pad.getSubstrate() : path == null ? null : path.getSubstrate();
		return show(new PadStackDlg(owner, mode, s, path, pad));
	}

	protected static PadStackDlg show(PadStackDlg dlg) {
		// On the event thread the modal setVisible blocks until the dialog closes; elsewhere
		// showing is deferred, so the caller gets the dialog back before it is visible.
		if (EventQueue.isDispatchThread())
			dlg.setVisible(true);
		else
			EventQueue.invokeLater(() -> dlg.setVisible(true));
		return dlg;
	}

	protected PadStackDlg(Window owner, String mode, Substrate substrate, DevicePath path, PadTemplate pad) {
		super(owner, MODE_ROUTE_VIA.equals(mode) ? "Route Via Pad Stacks" : "Pad Stacks", ModalityType.APPLICATION_MODAL);
		mMode = mode;
		mSubstrate = substrate;
		mDevicePath = path;
		// Sizes are shown and read in the user unit of the substrate's database, or of the current
		// one without a substrate.
		mUnit = Design.getUnit(substrate == null ? OrbitIO.getCurDb() : substrate.getDb());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		if (substrate != null)
			setTitle(String.format("%s (Substrate: %s)", getTitle(), substrate.getName()));

		GridBagManager l = GridBagManager.layout(this);
		mLstPads.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mLstPads.addListSelectionListener(e -> {
			// Skips intermediate events so that a drag selection reloads the table once.
			if (!e.getValueIsAdjusting())
				setActive(mLstPads.getSelectedValue());
		});
		mTblShapes.setRowHeight(22);
		JComboBox<String> cbStyle = new JComboBox<>(getStyleNames());
		// The style column edits through a combo of NO_SHAPE plus every PadShapeStyle name.
		mTblShapes.getColumnModel().getColumn(ShapeTableModel.COL_STYLE).setCellEditor(new DefaultCellEditor(cbStyle));

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(mLstPads), new JScrollPane(mTblShapes));
		split.setDividerLocation(180);
		l.add(split, GridBagManager.FILLALL_REMAINX);
		l.newline();

		mBtnNew = l.add(new JButton("New..."), GridBagManager.LEFT);
		mBtnCopy = l.add(new JButton("Copy"), GridBagManager.LEFT);
		mBtnRename = l.add(new JButton("Rename..."), GridBagManager.LEFT);
		mBtnDelete = l.add(new JButton("Delete"), GridBagManager.LEFT);
		l.add(new javax.swing.JLabel(String.format("Sizes in %s", mUnit.getUserName())), GridBagManager.FILLX);
		JButton btnClose = l.add(new JButton("Close"), GridBagManager.RIGHT_REMAINX);
		mBtnNew.addActionListener(e -> onNew());
		mBtnCopy.addActionListener(e -> onCopy());
		mBtnRename.addActionListener(e -> onRename());
		mBtnDelete.addActionListener(e -> onDelete());
		btnClose.addActionListener(e -> dispose());

		// Must come after the buttons are created, because reloadPads and setActive enable them.
		reloadPads(pad);
		setPreferredSize(new Dimension(640, 420));
		pack();
		UIUtil.center(this);
	}

	public PadTemplate getActivePadTemplate() {
		return mActive;
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	protected Db getDb() {
		return mSubstrate == null ? OrbitIO.getCurDb() : mSubstrate.getDb();
	}

	protected static String[] getStyleNames() {
		List<String> ret = new ArrayList<>();
		ret.add(NO_SHAPE);
		for (PadShapeStyle s : PadShapeStyle.values())
			ret.add(s.name());
		return ret.toArray(new String[0]);
	}

	//! the pad templates of the substrate, by name
	protected List<PadTemplate> getPads() {
		List<PadTemplate> ret = new ArrayList<>();
		Db db = getDb();
		if (db == null || mSubstrate == null)
			return ret;
		for (PadTemplate p : db.getObjects(PadTemplate.class))
			if (p.getSubstrate() == mSubstrate)
				ret.add(p);
		// Sorted by name so the list order does not depend on the database's object order.
		ret.sort((a, b) -> AUtil.compareAlphaNumericAccountForNone(a.getName(), b.getName()));
		return ret;
	}

	protected void reloadPads(PadTemplate select) {
		mPadModel.clear();
		for (PadTemplate p : getPads())
			mPadModel.addElement(p);
		// Selecting fires the list listener, which calls setActive; with an empty list no
		// selection event comes, so the table is cleared directly.
		if (select != null && mPadModel.contains(select))
			mLstPads.setSelectedValue(select, true);
		else if (!mPadModel.isEmpty())
			mLstPads.setSelectedIndex(0);
		else
			setActive(null);
		// New needs a substrate; Copy, Rename and Delete follow the active pad in setActive.
		boolean editable = mSubstrate != null;
		mBtnNew.setEnabled(editable);
	}

	protected void setActive(PadTemplate p) {
		mActive = p;
		mBtnCopy.setEnabled(p != null);
		mBtnRename.setEnabled(p != null);
		mBtnDelete.setEnabled(p != null);
		mShapeModel.reload();
	}

	protected String askName(String title, String dflt) {
		String name = (String) JOptionPane.showInputDialog(this, "Name:", title, JOptionPane.QUESTION_MESSAGE, null,
				null, dflt);
		if (name == null)
			return null;
		name = name.trim();
		// Names are unique per substrate; a cancelled prompt returns null without a message.
		if (name.isEmpty() || PadTemplate.get(getDb(), mSubstrate, name) != null) {
			JOptionPane.showMessageDialog(this, String.format("'%s' is empty or already used.", name), title,
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		return name;
	}

	protected void onNew() {
		String base = MODE_ROUTE_VIA.equals(mMode) ? "RouteVia" : "Pad";
		// Suggests a free name built from the mode's base name.
		String name = askName("New Pad Stack", PadTemplate.getUniqueName(getDb(), mSubstrate, base));
		if (name == null)
			return;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(getDb(), "Create Pad Stack")) {
			Cp.exec("com.velvevik.acl.db.std.PadTemplate.create(curDb(), %s, \"%s\");", CpHelper.getObjCmdStr(mSubstrate),
					name);
		}
		// Looks the new pad up by name so that the reloaded list selects it.
		reloadPads(PadTemplate.get(getDb(), mSubstrate, name));
	}

	protected void onCopy() {
		if (mActive == null)
			return;
		String name = askName("Copy Pad Stack", PadTemplate.getUniqueName(getDb(), mSubstrate, mActive.getName()));
		if (name == null)
			return;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(getDb(), "Copy Pad Stack")) {
			// The copy is held in _padstack, and each layer shape is recreated from a copy of its
			// geometry, all inside one transaction.
			Cp.exec("_padstack = com.velvevik.acl.db.std.PadTemplate.create(curDb(), %s, \"%s\");",
					CpHelper.getObjCmdStr(mSubstrate), name);
			for (LayerShape ls : mActive.getLayerShapes())
				Cp.exec("com.velvevik.acl.db.std.LayerShape.create(curDb(), %s, _padstack, %s.getGeom().copy());",
						CpHelper.getObjCmdStr(ls.getLayer()), CpHelper.getObjCmdStr(ls));
		}
		reloadPads(PadTemplate.get(getDb(), mSubstrate, name));
	}

	protected void onRename() {
		if (mActive == null)
			return;
		String name = askName("Rename Pad Stack", mActive.getName());
		if (name == null)
			return;
		// Kept because reloading the list can change mActive before the renamed pad is reselected.
		PadTemplate p = mActive;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(getDb(), "Rename Pad Stack")) {
			Cp.exec("%s.setName(\"%s\");", CpHelper.getObjCmdStr(p), name);
		}
		reloadPads(p);
	}

	protected void onDelete() {
		if (mActive == null)
			return;
		// The number of pin templates using the pad, so the prompt can warn before pins lose it.
		int uses = mActive.getPinTemplates().size();
		String msg = uses == 0 ? String.format("Delete pad stack '%s'?", mActive.getName())
				: String.format("Pad stack '%s' is used by %d pins. Delete it anyway?", mActive.getName(), uses);
		if (JOptionPane.showConfirmDialog(this, msg, "Delete Pad Stack", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
			return;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(getDb(), "Delete Pad Stack")) {
			Cp.exec("%s.deleteFromDb();", CpHelper.getObjCmdStr(mActive));
		}
		// Null selects the first remaining pad, if any.
		reloadPads(null);
	}

	/** Replaces the shape of the active pad on layer l (style null: no shape). */
	protected void setShape(Layer l, PadShapeStyle style, long w, long h) {
		if (mActive == null || l == null)
			return;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(getDb(), "Edit Pad Stack")) {
			Cp.exec("_padstack = %s;", CpHelper.getObjCmdStr(mActive));
			Cp.exec("_layer = %s;", CpHelper.getObjCmdStr(l));
			// Every shape on the layer is removed before the new one is added, so edits made here
			// leave at most one shape per layer, and style null leaves none.
			Cp.exec("_padstack.removeLayerShapes(_layer);");
			if (style != null)
				Cp.exec("com.velvevik.acl.db.std.LayerShape.create(curDb(), _layer, _padstack, %s);",
						GeomNameTranslator.getShapeCmd(style, w, h));
		}
		// Refreshes after the transaction has closed, so the views show the committed change.
		OrbitIO.refreshViewsOf(getDb());
	}

	/** The style and size (width, height) a shape has; style null for a shape of no style. */
	protected static Object[] describe(AGeom g) {
		// A circle reports its diameter as both sizes.
		if (g instanceof ACircle)
			return new Object[] {PadShapeStyle.Circle, ((ACircle) g).getD(), ((ACircle) g).getD()};
		if (g instanceof AOctagon)
			return new Object[] {PadShapeStyle.Octagon, ((AOctagon) g).radius() * 2, ((AOctagon) g).radius() * 2};
		if (g instanceof ARect) {
			ARect r = (ARect) g;
			// A rectangle with equal sides reads as Square, e.g. 40 x 40, and 40 x 20 reads as
			// Rect.
			return new Object[] {r.width() == r.height() ? PadShapeStyle.Square : PadShapeStyle.Rect, r.width(), r.height()};
		}
		ARect b = g == null ? null : g.getBounds();
		// A path is read as Oblong, sized by its bounds.
		if (g instanceof APath)
			return new Object[] {PadShapeStyle.Oblong, b.width(), b.height()};
		// Any other shape has no style but keeps its bounds; with no shape at all the sizes are 0.
		return new Object[] {null, b == null ? 0L : b.width(), b == null ? 0L : b.height()};
	}

	/** One row per layer of the substrate (top first): style, width, height of the active pad. */
	protected class ShapeTableModel extends AbstractTableModel {
		static final int COL_LAYER = 0;
		static final int COL_STYLE = 1;
		static final int COL_WIDTH = 2;
		static final int COL_HEIGHT = 3;

		protected List<Layer> mLayers = new ArrayList<>();

		void reload() {
			// Reread on every change of the active pad, so layers added to the substrate meanwhile
			// appear.
			mLayers = mSubstrate == null ? new ArrayList<>() : AUtil.arrayList(mSubstrate.getLayers(Layer.TopFirstSort));
			fireTableDataChanged();
		}

		protected AGeom getGeom(Layer l) {
			if (mActive == null)
				return null;
			// Only the first shape on a layer is shown and edited.
			for (LayerShape ls : mActive.getLayerShapes(l))
				return ls.getGeom();
			return null;
		}

		@Override
		public int getRowCount() {
			return mLayers.size();
		}

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case COL_LAYER:
					return "Layer";
				case COL_STYLE:
					return "Shape";
				case COL_WIDTH:
					return "Width / Diameter";
				default:
					return "Height";
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// The layer column is never editable, and the style always is while a pad is active.
			if (mActive == null || col == COL_LAYER)
				return false;
			if (col == COL_STYLE)
				return true;
			AGeom g = getGeom(mLayers.get(row));
			Object[] d = describe(g);
			// Sizes cannot be edited without a shape or for a shape of no style.
			if (g == null || d[0] == null)
				return false;
			// Height is editable only for Rect and Oblong; the other styles have one size, set
			// through the width.
			return col == COL_WIDTH || d[0] == PadShapeStyle.Rect || d[0] == PadShapeStyle.Oblong;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Layer l = mLayers.get(row);
			if (col == COL_LAYER)
				return l.getName();
			AGeom g = getGeom(l);
			// A layer without a shape shows None and blank sizes.
			if (g == null)
				return col == COL_STYLE ? NO_SHAPE : "";
			Object[] d = describe(g);
			switch (col) {
				case COL_STYLE:
					return d[0] == null ? CUSTOM_SHAPE : ((PadShapeStyle) d[0]).name();
				case COL_WIDTH:
					return mUnit.toUserStr((Long) d[1]);
				default:
					return mUnit.toUserStr((Long) d[2]);
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			Layer l = mLayers.get(row);
			AGeom g = getGeom(l);
			Object[] d = describe(g);
			// The current sizes are the starting point of the edit; without a shape they are 0 and
			// the style is null.
			long w = g == null ? 0 : (Long) d[1];
			long h = g == null ? 0 : (Long) d[2];
			PadShapeStyle style = (PadShapeStyle) d[0];
			if (col == COL_STYLE) {
				String s = String.valueOf(value);
				if (NO_SHAPE.equals(s)) {
					// Only a layer that has a shape is changed, so choosing None on an empty layer
					// opens no transaction.
					if (g != null)
						setShape(l, null, 0, 0);
					fireTableRowsUpdated(row, row);
					return;
				}
				try {
					style = PadShapeStyle.valueOf(s);
				} catch (IllegalArgumentException e) {
					return;
				}
				// A layer that had no shape starts with the default size on both sides.
				if (w <= 0 || h <= 0) {
					w = defaultSize(l);
					h = w;
				}
				// One-size styles force equal sides, e.g. a 40 x 20 Rect switched to Circle
				// becomes 40 x 40.
				if (style == PadShapeStyle.Square || style == PadShapeStyle.Circle || style == PadShapeStyle.Octagon)
					h = w;
			}
			else {
				Long v = mUnit.fromUserString(String.valueOf(value));
				// Size text is read in the user unit; text that cannot be read, a size that is not
				// positive, or a shape with no style is logged and ignored.
				if (v == null || v <= 0 || style == null) {
					ALog.logWarn("'%s' is not a valid size.", value);
					return;
				}
				if (col == COL_WIDTH) {
					w = v;
					// For one-size styles a new width also sets the height.
					if (style != PadShapeStyle.Rect && style != PadShapeStyle.Oblong)
						h = v;
				}
				else
					h = v;
			}
			setShape(l, style, w, h);
			fireTableRowsUpdated(row, row);
		}

		//! the size a new shape starts with: that of the pad's largest shape, else 50 microns
		protected long defaultSize(Layer except) {
			long best = 0;
			if (mActive != null)
				for (LayerShape ls : mActive.getLayerShapes())
					if (ls.getLayer() != except && ls.getGeom() != null)
						best = Math.max(best, ls.getGeom().getBounds().width());
			// Takes the widest bounds among the pad's other layers; e.g. with no other shapes and
			// 1000 dbu per micron, a new shape starts at 50000.
			return best > 0 ? best : Math.max(1, Math.round(50 * micronToDbu()));
		}

		protected double micronToDbu() {
			// Without a database one dbu counts as a micron, and the factor is never below 1, so
			// the default size stays positive.
			return getDb() == null ? 1.0 : Math.max(1, Design.micronToInternal(getDb(), 1.0));
		}
	}
}
