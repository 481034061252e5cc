/*
 * Builds and keeps one settings dialog per 2D design view, whose four tabs read and write that
 * view's ViewColorizer. showFor reuses the cached dialog and rebinds it to the view's current
 * colorizer before showing it, so a view that replaced its colorizer is edited through the new
 * one. Edits flow one way into the colorizer (flags, pin text, minimum draw size, key visibility
 * through script commands, colours through ActionChangeColor), and the colorizer's change events
 * come back through updateFromColorizer to resync the check boxes and tables. The layer-type tab
 * instead edits the NodeOptions setting and refreshes every view of the database.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APatternColor;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.APatternColorChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.core.ViewColorizer.Key;
import com.velvevik.tools.dbexplorer.NodeOptions;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * The View Settings dialog of a 2D design view: colour and visibility of each kind of object and
 * of each layer, the drawing options, and which layer types the layer lists show. One dialog per
 * view; it works on the view's current colorizer.
 */
public class VisibilityControlUI extends ADialog {

	public static final int TAB_OBJECTS = 0;
	public static final int TAB_LAYERS = 1;
	public static final int TAB_OPTIONS = 2;
	public static final int TAB_LAYER_TYPES = 3;

	/**
	 * Dialog cache keyed by view; showFor fills it on first use so later calls bring back the same
	 * window with its selected tab.
	 */
	protected static final Map<DesignView2D, VisibilityControlUI> sDialogs = new WeakHashMap<>();

	protected final DesignView2D mView;
	protected ViewColorizer mColorizer;
	protected JTabbedPane mTabs;
	protected KeyTableModel mObjectModel;
	protected KeyTableModel mLayerModel;
	protected Map<String, JCheckBox> mFlagBoxes = new LinkedHashMap<>();
	protected JTextField mTxtPinText;
	protected ObjectFilterSlider mSlider;
	protected Map<Layer.LayerType, JCheckBox> mTypeBoxes = new LinkedHashMap<>();

	/**
	 * Kept in a field so setColorizer can remove this exact instance from the old colorizer; a new
	 * lambda would not match in removeChangeListener.
	 */
	protected final PropertyChangeListener mColorizerListener = e -> updateFromColorizer();

	public static void showFor(DesignView2D view) {
		showFor(view, -1);
	}

	/**
	 * Shows the dialog of view (made the first time), on tab (TAB_...; negative keeps the current
	 * tab).
	 */
	public static void showFor(DesignView2D view, int tab) {
		if (view == null)
			return;
		VisibilityControlUI dlg = sDialogs.get(view);
		if (dlg == null) {
			dlg = new VisibilityControlUI(OrbitIO.getMainWindow(), view);
			sDialogs.put(view, dlg);
		}
		// Done on every call because the view may have replaced its colorizer since the dialog was
		// built; setColorizer returns at once when it is the same object.
		dlg.setColorizer(view.getColorizer());
		// Out-of-range values leave the selection alone: showFor(view, TAB_LAYERS) selects index
		// 1, while showFor(view, 7) or the one-argument form keeps whatever tab was last open.
		if (tab >= 0 && tab < dlg.mTabs.getTabCount())
			dlg.mTabs.setSelectedIndex(tab);
		dlg.setVisible(true);
		dlg.toFront();
	}

	protected VisibilityControlUI(Window owner, DesignView2D view) {
		super(owner, "View Settings");
		mView = view;
		mColorizer = view.getColorizer();

		GridBagManager l = GridBagManager.layout(this);
		mTabs = new JTabbedPane();
		mTabs.addTab("Objects", createObjectTab());
		mTabs.addTab("Layers", createLayerTab());
		mTabs.addTab("Options", createOptionsTab());
		mTabs.addTab("Layer Types", createLayerTypeTab());
		l.add(mTabs, GridBagManager.FILLALL_REMAINX);
		l.newline();

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(e -> setVisible(false));
		l.add(new JPanel(), GridBagManager.FILLX);
		l.add(btnClose, GridBagManager.RIGHT);

		// Subscribed only after all four tabs exist, because updateFromColorizer touches the flag
		// boxes, mTxtPinText and both table models and would fail on a null field if run earlier.
		if (mColorizer != null)
			mColorizer.addChangeListener(mColorizerListener);
		updateFromColorizer();
		setPreferredSize(new Dimension(480, 520));
		pack();
		UIUtil.center(this);
	}

	/**
	 * Moves the change listener from the old colorizer to vc so events of a discarded colorizer
	 * stop reaching this dialog, then reloads everything that depends on the colorizer.
	 */
	protected void setColorizer(ViewColorizer vc) {
		if (vc == mColorizer)
			return;
		if (mColorizer != null)
			mColorizer.removeChangeListener(mColorizerListener);
		mColorizer = vc;
		if (mColorizer != null)
			mColorizer.addChangeListener(mColorizerListener);
		// The slider reads the colorizer through the view, not through mColorizer, so setView
		// makes it take the value of whatever colorizer the view holds now.
		mSlider.setView(mView);
		// Layer keys are fetched again because getLayerKeys creates entries in the colorizer it is
		// given; the old list belongs to the previous colorizer.
		mLayerModel.setKeys(getLayerKeys());
		updateFromColorizer();
	}

	protected Db getDb() {
		return mView.getDb();
	}

	protected DevicePath getDesignPath() {
		return Design.getDesignPath(getDb());
	}

	protected void refreshView() {
		DesignCanvas2D c = mView.getCanvas();
		if (c != null)
			c.refresh();
	}

	// ---- tabs

	protected JPanel createObjectTab() {
		// Object keys in KeyType enum order; OBJ_LAYER is skipped because layers get their own
		// tab, and a type with no keys yields null from the map and adds nothing.
		List<Key> keys = new ArrayList<>();
		for (ViewColorizer.KeyType type : ViewColorizer.KeyType.values()) {
			List<Key> ofType = ViewColorizer.getKeyTypeMap().get(type);
			if (type != ViewColorizer.KeyType.OBJ_LAYER && ofType != null)
				keys.addAll(ofType);
		}
		mObjectModel = new KeyTableModel(keys);
		return createKeyTablePanel(mObjectModel);
	}

	protected List<Key> getLayerKeys() {
		List<Key> keys = new ArrayList<>();
		Db db = getDb();
		if (db == null || mColorizer == null)
			return keys;
		// Substrates in their natural sort order, each with its layers top first; getLayerKey with
		// create adds an entry to the colorizer for any layer it did not hold yet. Returns an
		// empty list when there is no database or colorizer.
		db.getObjects(Substrate.class).stream().sorted().forEach(s -> {
			for (Layer layer : s.getLayers(Layer.TopFirstSort))
				keys.add(mColorizer.getLayerKey(layer, true));
		});
		return keys;
	}

	protected JPanel createLayerTab() {
		mLayerModel = new KeyTableModel(getLayerKeys());
		JPanel p = createKeyTablePanel(mLayerModel);
		return p;
	}

	protected JPanel createKeyTablePanel(KeyTableModel model) {
		JPanel p = new JPanel();
		GridBagManager l = GridBagManager.layout(p);
		JTable table = new JTable(model);
		table.setRowHeight(20);
		table.getColumnModel().getColumn(KeyTableModel.COL_COLOR).setMaxWidth(40);
		table.getColumnModel().getColumn(KeyTableModel.COL_VISIBLE).setMaxWidth(60);
		// The colour column is not editable, so a click on it is what opens the colour chooser;
		// clicks in other columns or outside any row are ignored.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = table.rowAtPoint(e.getPoint());
				int col = table.columnAtPoint(e.getPoint());
				if (row < 0 || col != KeyTableModel.COL_COLOR || mColorizer == null)
					return;
				// convertRowIndexToModel maps the clicked view row to the model row, which differs
				// once the table is sorted.
				Key key = model.getKey(table.convertRowIndexToModel(row));
				new ActionChangeColor(VisibilityControlUI.this, mColorizer, key, getDesignPath()).actionPerformed(null);
				// Redraws the swatches once the chooser returns, whether or not a colour was
				// chosen.
				model.fireTableDataChanged();
			}
		});
		l.add(new JScrollPane(table), GridBagManager.FILLALL_REMAINX);
		l.newline();
		JButton btnAllOn = new JButton("All on");
		btnAllOn.addActionListener(e -> model.setAllVisible(true));
		JButton btnAllOff = new JButton("All off");
		btnAllOff.addActionListener(e -> model.setAllVisible(false));
		l.add(btnAllOn, GridBagManager.LEFT);
		l.add(btnAllOff, GridBagManager.LEFT);
		return p;
	}

	protected JPanel createOptionsTab() {
		JPanel p = new JPanel();
		GridBagManager l = GridBagManager.layout(p);
		for (String flag : ViewColorizer.getFlagNames()) {
			JCheckBox cb = new JCheckBox(getFlagUserName(flag));
			cb.addActionListener(e -> {
				// Compares first, so a click that leaves the flag at its current value fires no
				// change event and no canvas refresh.
				if (mColorizer != null && mColorizer.getFlagValue(flag) != cb.isSelected()) {
					mColorizer.setFlagValue(flag, cb.isSelected());
					refreshView();
				}
			});
			mFlagBoxes.put(flag, cb);
			l.add(cb, GridBagManager.LEFT_REMAINX);
			l.newline();
		}
		mTxtPinText = new JTextField(20);
		mTxtPinText.setToolTipText("Text drawn on each pin; {pin} {port} {device} {net} {type} {field:NAME} are replaced");
		// Applied both on Enter and on focus loss; because applyPinText compares with the
		// colorizer's text, the second of the two calls changes nothing.
		mTxtPinText.addActionListener(e -> applyPinText());
		mTxtPinText.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusLost(java.awt.event.FocusEvent e) {
				applyPinText();
			}
		});
		l.add("Custom Pin Text:", mTxtPinText, GridBagManager.FILLX_REMAINX);
		l.newline();
		// Range 0 to 20 pixels; setView clamps a larger saved value so the knob stays in range.
		mSlider = new ObjectFilterSlider(0, 20, mView);
		l.add("Minimum Draw Size:", mSlider, GridBagManager.FILLX_REMAINX);
		l.newline();

		JButton btnSave = new JButton("Save as Defaults");
		btnSave.setToolTipText("New views start with these settings");
		btnSave.addActionListener(e -> {
			if (mColorizer != null)
				mColorizer.saveAsDefaults();
		});
		JButton btnReset = new JButton("Reset Defaults");
		btnReset.setToolTipText("Forget the saved defaults and give this view the standard settings");
		// Clears the saved defaults of both themes, lets the canvas rebuild the view's settings,
		// then rebinds the dialog to whatever colorizer the canvas holds afterwards.
		btnReset.addActionListener(e -> {
			ViewColorizer.resetDefaults();
			DesignCanvas2D c = mView.getCanvas();
			if (c != null) {
				c.resetViewSettings();
				setColorizer(c.getColorizer());
			}
		});
		l.add(btnSave, GridBagManager.LEFT);
		l.add(btnReset, GridBagManager.LEFT);
		l.newline();
		l.add(new JPanel(), GridBagManager.FILLALL_REMAINX);
		return p;
	}

	protected JPanel createLayerTypeTab() {
		JPanel p = new JPanel();
		GridBagManager l = GridBagManager.layout(p);
		l.add("Layer types listed in the layer options:", GridBagManager.LEFT_REMAINX);
		l.newline();
		for (Layer.LayerType type : Layer.LayerType.values()) {
			JCheckBox cb = new JCheckBox(type.name());
			cb.addActionListener(e -> {
				// The whole set is rebuilt from every box on each click, so the stored set always
				// matches the boxes exactly.
				Set<Layer.LayerType> types = EnumSet.noneOf(Layer.LayerType.class);
				for (Map.Entry<Layer.LayerType, JCheckBox> en : mTypeBoxes.entrySet())
					if (en.getValue().isSelected())
						types.add(en.getKey());
				NodeOptions.setDisplayLayerTypes(types);
				OrbitIO.refreshViewsOf(getDb());
			});
			mTypeBoxes.put(type, cb);
			l.add(cb, GridBagManager.LEFT_REMAINX);
			l.newline();
		}
		l.add(new JPanel(), GridBagManager.FILLALL_REMAINX);
		return p;
	}

	protected void applyPinText() {
		if (mColorizer == null)
			return;
		String t = mTxtPinText.getText();
		if (!t.equals(mColorizer.getCustomPinText())) {
			mColorizer.setCustomPinText(t);
			refreshView();
		}
	}

	/** "ShowDeviceNames" -> "Show Device Names". */
	protected static String getFlagUserName(String flag) {
		// Inserts a space at each lower-to-upper boundary, e.g. "UseArrowCursorForSelectModes"
		// becomes "Use Arrow Cursor For Select Modes".
		return flag.replaceAll("([a-z])([A-Z])", "$1 $2");
	}

	protected void updateFromColorizer() {
		// With no colorizer every flag box is disabled and cleared.
		boolean has = mColorizer != null;
		for (Map.Entry<String, JCheckBox> e : mFlagBoxes.entrySet()) {
			e.getValue().setEnabled(has);
			e.getValue().setSelected(has && mColorizer.getFlagValue(e.getKey()));
		}
		mTxtPinText.setEnabled(has);
		// The field is not overwritten while it has focus, so a change event does not replace text
		// the user is still typing.
		if (has && !mTxtPinText.isFocusOwner())
			mTxtPinText.setText(mColorizer.getCustomPinText());
		// Layer types come from NodeOptions, not the colorizer, so they are synced even when there
		// is no colorizer.
		Set<Layer.LayerType> shown = NodeOptions.getDisplayLayerTypes();
		for (Map.Entry<Layer.LayerType, JCheckBox> e : mTypeBoxes.entrySet())
			e.getValue().setSelected(shown.contains(e.getKey()));
		mObjectModel.fireTableDataChanged();
		mLayerModel.fireTableDataChanged();
	}

	// ---- table of keys: name, colour, visible

	protected class KeyTableModel extends AbstractTableModel {
		static final int COL_NAME = 0;
		static final int COL_COLOR = 1;
		static final int COL_VISIBLE = 2;

		protected List<Key> mKeys;

		KeyTableModel(List<Key> keys) {
			mKeys = keys;
		}

		void setKeys(List<Key> keys) {
			mKeys = keys;
			fireTableDataChanged();
		}

		Key getKey(int row) {
			return mKeys.get(row);
		}

		@Override
		public int getRowCount() {
			return mKeys.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case COL_NAME:
					return "Name";
				case COL_COLOR:
					return "Color";
				default:
					return "Visible";
			}
		}

		@Override
		public Class<?> getColumnClass(int col) {
			switch (col) {
				case COL_NAME:
					return String.class;
				case COL_COLOR:
					return Icon.class;
				default:
					return Boolean.class;
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Only the visibility column is editable, and only while a colorizer is attached.
			return col == COL_VISIBLE && mColorizer != null;
		}

		@Override
		public Object getValueAt(int row, int col) {
			Key key = mKeys.get(row);
			switch (col) {
				case COL_NAME:
					return key.getDescription();
				case COL_COLOR:
					if (mColorizer == null)
						return null;
					// always is true so a hidden key still shows its colour swatch; the null path
					// reads the colorizer's own entry, ignoring device overrides.
					APatternColor c = mColorizer.getColor(null, key, true);
					return c == null ? null : c.getIcon(14);
				default:
					return mColorizer != null && mColorizer.getDisplay(null, key);
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			if (col != COL_VISIBLE || !(value instanceof Boolean))
				return;
			// A single-row edit goes through the same batch path, so it too becomes one script
			// command inside one undo step.
			setVisible(mKeys.subList(row, row + 1), (Boolean) value);
		}

		void setAllVisible(boolean visible) {
			setVisible(mKeys, visible);
		}

		/** One script command per key that changes, all in one undo step. */
		protected void setVisible(List<Key> keys, boolean visible) {
			Db db = getDb();
			if (mColorizer == null || db == null)
				return;
			// Groups all commands under one "View Visibility" undo step. Each command calls the
			// static ViewColorizer.setDisplay with path "/" (the design itself) on the current
			// design's colorizer; keys already at the target value are skipped, so "All on" with
			// everything visible issues no command.
			try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(db, "View Visibility")) {
				for (Key key : keys)
					if (mColorizer.getDisplay(null, key) != visible)
						Cp.exec("%s.setDisplay(\"%s\", \"%s\", %b)", ViewColorizer.class.getName(), "/",
								key.asString(), visible);
			}
			fireTableDataChanged();
			refreshView();
		}
	}

	/**
	 * Asks for a new colour (and pattern) of a key and gives it to the colorizer at path. A layer's
	 * colour is the layer's own, so it goes through the layer (one undo step).
	 */
	public static class ActionChangeColor extends AbstractAction {
		protected final Window mOwner;
		protected final ViewColorizer mColorizer;
		protected final Key mKey;
		protected final DevicePath mPath;

		public ActionChangeColor(Window owner, ViewColorizer colorizer, Key key, DevicePath path) {
			super("Change Color...");
			mOwner = owner;
			mColorizer = colorizer;
			mKey = key;
			mPath = path;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (mColorizer == null || mKey == null)
				return;
			// A layer key's colour is stored on the layer itself; the Layer listener in
			// ViewColorizer copies the new colour into the design's colorizer afterwards.
			if (mKey instanceof ViewColorizer.LayerKey) {
				LayerUI.changeLayerColor(((ViewColorizer.LayerKey) mKey).getLayer());
				return;
			}
			APatternColorChooser dlg = APatternColorChooser.show(mOwner,
					String.format("%s Color", mColorizer.getDescription(mKey)),
					mColorizer.getColor(mPath, mKey, true));
			// Cancelling, or confirming without a choice, leaves the colour unchanged.
			if (!dlg.isOK() || dlg.getPatternColor() == null)
				return;
			mColorizer.setColor(mPath, mKey, dlg.getPatternColor());
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Slider of the smallest size (in pixels) an object must have on screen to be drawn: more
	 * detail at the low end, faster drawing at the high end.
	 */
	public static class ObjectFilterSlider extends JSlider {
		protected DesignView2D mView;
		protected boolean mUpdating = false;

		public ObjectFilterSlider(int min, int max, DesignView2D view) {
			// Starts at the minimum; setView below then loads the colorizer's actual value.
			super(min, max, min);
			setToolTipText("Objects smaller than this many pixels are not drawn");
			addChangeListener(e -> {
				// mUpdating mutes this listener while setView sets the value, so loading a value
				// never writes it back into the colorizer.
				if (mUpdating)
					return;
				ViewColorizer vc = getColorizer();
				if (vc == null)
					return;
				vc.setMinDrawSize(getValue());
				// While the knob is dragged the colorizer follows every step, but the canvas is
				// redrawn only once, on release.
				if (!getValueIsAdjusting() && mView.getCanvas() != null)
					mView.getCanvas().refresh();
			});
			setView(view);
		}

		protected ViewColorizer getColorizer() {
			return mView == null ? null : mView.getColorizer();
		}

		public void setSmall() {
			setPaintTicks(false);
			setPaintLabels(false);
			// Drops ticks and labels and narrows to 80 pixels while keeping the default height.
			setPreferredSize(new Dimension(80, getPreferredSize().height));
		}

		public void setView(DesignView2D view) {
			mView = view;
			ViewColorizer vc = getColorizer();
			setEnabled(vc != null);
			mUpdating = true;
			try {
				// Clamps the colorizer's value into the slider range, e.g. a saved 35 shows as 20;
				// the colorizer keeps 35 because the listener is muted.
				setValue(vc == null ? getMinimum() : Math.max(getMinimum(), Math.min(getMaximum(), vc.getMinDrawSize())));
			} finally {
				mUpdating = false;
			}
		}
	}
}
