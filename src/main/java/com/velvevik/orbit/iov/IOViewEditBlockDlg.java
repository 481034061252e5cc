/*
 * Builds a modal form from an IOViewBlock, lets the user choose between a template and an explicit
 * size, and edits pin nets in a table backed by copies of the block's pin attributes. Nothing
 * reaches the block until OK: onOK checks every entry, commits a cell edit in progress, writes the
 * fields into the block, merges changed pin rows back by pin name and sets the accepted flag that
 * callers read through getAccepted once the dialog closes. Cancel only hides the dialog.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Edits one block (IO cell) of the IO view: its name, what it is made of (a template, or a size
 * from which a pad template is made), spacing, default orientation, mode and the nets of its pins.
 * The dialog only changes the block; the IO view dialog applies an accepted block to the design.
 */
public class IOViewEditBlockDlg extends ADialog {

	/** When set, bump pads of IO cells may be given other nets and be unlocked. */
	public static boolean allowBumpsToBeUnlocked = false;

	/**
	 * Orders pin attributes as the pins of template t are ordered (pins t does not have last, by
	 * name).
	 */
	public static class IOViewPinAttrSorter implements Comparator<IOViewBlock.PinAttribute> {
		/**
		 * Maps a pin name to its first position in the template; a duplicate name keeps the
		 * earlier index.
		 */
		protected final Map<String, Integer> mOrder = new HashMap<>();

		public IOViewPinAttrSorter(DeviceTemplate t) {
			if (t != null) {
				int i = 0;
				for (PinTemplate pt : t.getPins())
					mOrder.putIfAbsent(pt.getName(), i++);
			}
		}

		@Override
		public int compare(IOViewBlock.PinAttribute a, IOViewBlock.PinAttribute b) {
			// Pins the template lacks get Integer.MAX_VALUE and sort after all known ones,
			// tie-broken by name. Example: template pins A, B and rows C, B, A sort to A (0), B
			// (1), C (last).
			int ia = mOrder.getOrDefault(a.pinName, Integer.MAX_VALUE);
			int ib = mOrder.getOrDefault(b.pinName, Integer.MAX_VALUE);
			if (ia != ib)
				return Integer.compare(ia, ib);
			return AUtil.compareAlphaNumericAccountForNone(a.pinName, b.pinName);
		}
	}

	protected final Db mDb;
	protected final IOViewBlock mBlock;
	protected final boolean mIsNew;
	protected final Unit mUnit;
	/**
	 * Set only by a successful onOK; stays false on Cancel or when the window is closed.
	 */
	protected boolean mAccepted = false;

	protected JTextField mTxtName;
	protected JRadioButton mRbTemplate, mRbSize;
	protected JComboBox<DeviceTemplate> mCbTemplate;
	protected JTextField mTxtWidth, mTxtHeight, mTxtGap, mTxtInset, mTxtMarginLead, mTxtMarginTrail;
	protected JCheckBox mChkHard, mChkIgnoreGrid;
	protected JComboBox<DeviceTemplate.DefTransform> mCbXform;
	protected JTextField mTxtMode;
	protected PinTableModel mPinModel;

	/**
	 * pack runs before centering so the dialog has its laid-out size when it is placed.
	 */
	public static IOViewEditBlockDlg createDialog(Window owner, Db db, IOViewBlock block, boolean isNew) {
		IOViewEditBlockDlg dlg = new IOViewEditBlockDlg(owner, db, block, isNew);
		dlg.pack();
		UIUtil.center(dlg);
		return dlg;
	}

	protected IOViewEditBlockDlg(Window owner, Db db, IOViewBlock block, boolean isNew) {
		super(owner, isNew ? "New IO Cell" : String.format("Edit IO Cell '%s'", block.getName()),
				ModalityType.APPLICATION_MODAL);
		mDb = db;
		mBlock = block;
		mIsNew = isNew;
		mUnit = Design.getUnit(db);

		GridBagManager l = GridBagManager.layout(this);
		mTxtName = l.add("Name:", new JTextField(block.getDesiredName(), 20), GridBagManager.FILLX_REMAINX);
		l.newline();

		mRbTemplate = new JRadioButton("Template:");
		mRbSize = new JRadioButton("Size:");
		ButtonGroup bg = new ButtonGroup();
		bg.add(mRbTemplate);
		bg.add(mRbSize);
		mCbTemplate = new JComboBox<>(getTemplateChoices().toArray(new DeviceTemplate[0]));
		// Selecting block.template works because getTemplateChoices adds it to the list even when
		// the substrate filter would leave it out.
		mCbTemplate.setSelectedItem(block.template);
		l.add(mRbTemplate, GridBagManager.LEFT);
		l.add(mCbTemplate, GridBagManager.FILLX_REMAINX);
		l.newline();
		mTxtWidth = new JTextField(toUser(block.width), 8);
		mTxtHeight = new JTextField(toUser(block.height), 8);
		l.add(mRbSize, GridBagManager.LEFT);
		l.add(mTxtWidth, GridBagManager.FILLX);
		l.add("x");
		l.add(mTxtHeight, GridBagManager.FILLX);
		l.add(mUnit.getUserName(), GridBagManager.LEFT_REMAINX);
		l.newline();
		(block.byTemplate || block.width <= 0 ? mRbTemplate : mRbSize).setSelected(true);
		mRbTemplate.addActionListener(e -> updateEnabled());
		mRbSize.addActionListener(e -> updateEnabled());

		mTxtGap = l.add("Gap:", new JTextField(toUser(block.gap), 8), GridBagManager.FILLX);
		mTxtInset = l.add("Inset:", new JTextField(toUser(block.inset), 8), GridBagManager.FILLX_REMAINX);
		l.newline();
		mTxtMarginLead = l.add("Margin Lead:", new JTextField(toUser(block.marginLead), 8), GridBagManager.FILLX);
		mTxtMarginTrail = l.add("Margin Trail:", new JTextField(toUser(block.marginTrail), 8),
				GridBagManager.FILLX_REMAINX);
		l.newline();
		mChkHard = l.add(new JCheckBox("Keep width/height", block.hard), GridBagManager.LEFT.width(2));
		mChkIgnoreGrid = l.add(new JCheckBox("Ignore grid", block.ignoreGrid), GridBagManager.LEFT_REMAINX);
		l.newline();
		mCbXform = l.add("Orientation:", new JComboBox<>(DeviceTemplate.DefTransform.values()), GridBagManager.LEFT);
		// A block with no default orientation shows N.
		mCbXform.setSelectedItem(block.defaultXform == null ? DeviceTemplate.DefTransform.N : block.defaultXform);
		mTxtMode = l.add("Mode:", new JTextField(block.mMode == null ? "" : block.mMode, 8),
				GridBagManager.FILLX_REMAINX);
		l.newline();

		mPinModel = new PinTableModel(block);
		JTable pinTable = new JTable(mPinModel);
		// The model keeps the table so onOK can stop a cell edit in progress before reading the
		// rows.
		mPinModel.mTable = pinTable;
		JScrollPane sp = new JScrollPane(pinTable);
		sp.setPreferredSize(new Dimension(360, 200));
		l.add(sp, GridBagManager.FILLALL_REMAINX);
		l.newline();

		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(e -> onOK());
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(e -> setVisible(false));
		getRootPane().setDefaultButton(btnOK);
		l.add(btnOK, GridBagManager.RIGHT.width(4));
		l.add(btnCancel, GridBagManager.LEFT_REMAINX);
		// Gives the template and size inputs the enabled state of the initially selected radio
		// button.
		updateEnabled();
	}

	public boolean getAccepted() {
		return mAccepted;
	}

	/**
	 * Converts database units to the design's user unit and formats them for a text field.
	 */
	protected String toUser(long dbu) {
		return mUnit.formatUser(mUnit.toUser(dbu));
	}

	/** The templates of the IO view's substrate an IO cell can be made of, by name. */
	protected List<DeviceTemplate> getTemplateChoices() {
		List<DeviceTemplate> ret = new ArrayList<>();
		// Without an open IO view there is no substrate, and only the block's own template, if
		// any, is offered.
		Substrate s = IOView.theIOView == null ? null : IOView.theIOView.getSubstrate();
		// Designs and die, package and core templates are left out.
		if (s != null)
			for (DeviceTemplate t : s.getDeviceTemplates())
				if (!Design.getIsDesign(t) && t.getType() != DeviceTemplate.Type.DIE
						&& t.getType() != DeviceTemplate.Type.PACKAGE && t.getType() != DeviceTemplate.Type.CORE)
					ret.add(t);
		if (mBlock.template != null && !ret.contains(mBlock.template))
			ret.add(mBlock.template);
		// Sorted by name with the same comparator the pin sorter uses for ties.
		ret.sort((a, b) -> AUtil.compareAlphaNumericAccountForNone(a.getName(), b.getName()));
		return ret;
	}

	protected void updateEnabled() {
		boolean byTemplate = mRbTemplate.isSelected();
		mCbTemplate.setEnabled(byTemplate);
		mTxtWidth.setEnabled(!byTemplate);
		mTxtHeight.setEnabled(!byTemplate);
	}

	/**
	 * Returns null after showing an error and focusing the field; callers treat null as bad input.
	 * When several fields are bad, each shows its own message in turn.
	 */
	protected Long parse(JTextField f, String what) {
		Long v = mUnit.fromUserString(f.getText());
		if (v == null) {
			JOptionPane.showMessageDialog(this, String.format("'%s' is not a valid %s.", f.getText(), what),
					getTitle(), JOptionPane.ERROR_MESSAGE);
			f.requestFocusInWindow();
		}
		return v;
	}

	/** Checks the entries and writes them into the block; stays open on a bad entry. */
	protected void onOK() {
		String name = mTxtName.getText().trim();
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(this, "The name must not be empty.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		boolean byTemplate = mRbTemplate.isSelected();
		DeviceTemplate t = (DeviceTemplate) mCbTemplate.getSelectedItem();
		if (byTemplate && t == null) {
			JOptionPane.showMessageDialog(this, "Choose a template.", getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// In template mode the size fields are not parsed; the block's current width and height
		// are passed on unchanged.
		Long w = byTemplate ? Long.valueOf(mBlock.width) : parse(mTxtWidth, "width");
		Long h = byTemplate ? Long.valueOf(mBlock.height) : parse(mTxtHeight, "height");
		Long gap = parse(mTxtGap, "gap");
		Long inset = parse(mTxtInset, "inset");
		Long ml = parse(mTxtMarginLead, "margin");
		Long mt = parse(mTxtMarginTrail, "margin");
		if (w == null || h == null || gap == null || inset == null || ml == null || mt == null)
			return;
		// Zero or negative sizes pass in template mode, where they come from the block itself.
		if (!byTemplate && (w <= 0 || h <= 0)) {
			JOptionPane.showMessageDialog(this, "Width and height must be positive.", getTitle(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		// A cell still being edited holds its value in the editor; stopping it runs setValueAt so
		// the row is marked changed before applyTo reads it.
		if (mPinModel.mTable != null && mPinModel.mTable.isEditing())
			mPinModel.mTable.getCellEditor().stopCellEditing();

		mBlock.setDesiredName(name);
		mBlock.setByTemplate(byTemplate);
		// In size mode the template is cleared for a new block or a changed size; an existing
		// block whose size stays the same keeps its template. w and h unbox, so the comparison is
		// by value.
		if (byTemplate)
			mBlock.template = t;
		else if (mIsNew || w != mBlock.width || h != mBlock.height)
			mBlock.template = null;	// a pad template of this size is made with the device
		mBlock.setAttr(w, h, ml, mt, gap, inset, mChkHard.isSelected());
		mBlock.setIgnoreGrid(mChkIgnoreGrid.isSelected());
		mBlock.setDefaultXForm((DeviceTemplate.DefTransform) mCbXform.getSelectedItem());
		mBlock.setMode(mTxtMode.getText().trim());
		// Only rows marked changed are merged into the block's own pin attributes.
		mPinModel.applyTo(mBlock);
		// The accepted flag is set only after all writes; hiding the dialog then lets the caller's
		// modal setVisible return.
		mAccepted = true;
		setVisible(false);
	}

	/** The pins of the block with their nets; net and lock are editable. */
	protected class PinTableModel extends AbstractTableModel {
		/**
		 * Copies of the block's pin attributes, so table edits change nothing in the block until
		 * applyTo, and Cancel leaves the block as it was.
		 */
		protected final List<IOViewBlock.PinAttribute> mRows = new ArrayList<>();
		protected JTable mTable;

		/**
		 * Each attribute is copied field by field, its changed flag included, and the rows are
		 * ordered by the pins of the block's template.
		 */
		PinTableModel(IOViewBlock block) {
			for (IOViewBlock.PinAttribute pa : block.pinAttributes) {
				IOViewBlock.PinAttribute c = new IOViewBlock.PinAttribute();
				c.pinName = pa.pinName;
				c.netName = pa.netName;
				c.parentNetName = pa.parentNetName;
				c.locked = pa.locked;
				c.changed = pa.changed;
				mRows.add(c);
			}
			mRows.sort(new IOViewPinAttrSorter(block.template));
		}

		/**
		 * Matches rows to the block's attributes by pin name: unchanged rows are skipped, a
		 * changed row sets net and lock of its match and marks it changed, and a changed row with
		 * no match is added through addPinNet.
		 */
		void applyTo(IOViewBlock block) {
			Map<String, IOViewBlock.PinAttribute> byName = new HashMap<>();
			// A later attribute with the same pin name replaces an earlier one in the map.
			for (IOViewBlock.PinAttribute pa : block.pinAttributes)
				byName.put(pa.pinName, pa);
			for (IOViewBlock.PinAttribute row : mRows) {
				if (!row.changed)
					continue;
				IOViewBlock.PinAttribute pa = byName.get(row.pinName);
				if (pa == null) {
					block.addPinNet(row.pinName, row.netName, row.locked);
				}
				else {
					pa.netName = row.netName;
					pa.locked = row.locked;
					pa.changed = true;
				}
			}
		}

		@Override
		public int getRowCount() {
			return mRows.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int col) {
			return col == 0 ? "Pin" : col == 1 ? "Net" : "Locked";
		}

		@Override
		public Class<?> getColumnClass(int col) {
			// The Boolean class of the lock column lets JTable render and edit it as a check box.
			return col == 2 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			// Pin names are fixed; only net and lock can be edited.
			return col > 0;
		}

		@Override
		public Object getValueAt(int row, int col) {
			IOViewBlock.PinAttribute pa = mRows.get(row);
			return col == 0 ? pa.pinName : col == 1 ? pa.netName : (Object) pa.locked;
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			IOViewBlock.PinAttribute pa = mRows.get(row);
			if (col == 1) {
				// A null net becomes the empty string and names are trimmed; an unchanged value
				// returns early so the row is not marked changed.
				String n = value == null ? "" : value.toString().trim();
				if (n.equals(pa.netName))
					return;
				pa.netName = n;
			}
			else if (col == 2) {
				boolean b = Boolean.TRUE.equals(value);
				if (b == pa.locked)
					return;
				pa.locked = b;
			}
			// The changed flag is what makes applyTo copy this row into the block.
			pa.changed = true;
			fireTableRowsUpdated(row, row);
		}
	}
}
