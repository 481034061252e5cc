/*
 * Shows a two-column table of constraint rules and their values for one database object, lets the
 * user edit the values in place, and writes them back through Cp.exec. The constructor builds one
 * SimpleConstraintUIModel per descriptor and fills each exposedValue with either stored values
 * (loadValues) or built-in defaults (loadDefaultValues). The same row list is shared by the frame,
 * the table model and the cell editor. The editor writes committed text or combo selections
 * straight into a row and marks it changed. doSave then turns each row's exposedValue back into a
 * typed value for its descriptor.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AExpression;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.ViaFactory;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.wb_route.BondRingDefinitionEditDlg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class SimpleConstraintFrame extends JPanel {
	public static final String UNKNOWN_VAL = "?";
	/**
	 * One entry per descriptor, in descriptor order; a row index in the table is an index here.
	 */
	ArrayList<SimpleConstraintUIModel> mUIModelList = new ArrayList<SimpleConstraintUIModel>();
	JTable mTable;

	public SimpleConstraintFrame(Constraint.DescriptorList desc, DbObject owner, Substrate substrate,
			BondRingDefinitionEditDlg.BondRingDialogType dialogType) {
		super(new GridLayout(1, 0));

		// Must run before the table model is built, because the model keeps this same list rather
		// than a copy.
		loadUIModel(desc);

		// The anonymous table gives every cell the one shared renderer and sets each cell's
		// tooltip from its row's descriptor.
		mTable = new JTable(new SimpleConstraintModel(mUIModelList, owner, substrate)) {
			ConstraintCellRenderer r = new ConstraintCellRenderer();

			@Override
			protected JTableHeader createDefaultTableHeader() {
				return new JTableHeader(columnModel);
			}

			@Override
			public TableCellRenderer getCellRenderer(int arg0, int arg1) {
				// All cells use the same renderer.
				return r;
			}

			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int vColIndex) {
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				if (c instanceof JComponent) {
					JComponent jc = (JComponent) c;
					SimpleConstraintUIModel uiModel = mUIModelList.get(rowIndex);
					String tt = uiModel.desc.getToolTip();
					jc.setToolTipText(tt);
				}

				return c;
			}
		};

		// Cell editor for the Value column
		ConstraintCellEditor e = new ConstraintCellEditor();
		e.setSubstrate(substrate);
		// Only the Value column gets the custom editor; the model also reports column 0 as not
		// editable.
		mTable.getColumnModel().getColumn(1).setCellEditor(e);
		mTable.setFillsViewportHeight(true);
		mTable.setRowSelectionAllowed(false);
		// Rows are four pixels taller than the default height.
		mTable.setRowHeight(mTable.getRowHeight() + 4);

		JScrollPane scrollPane = new JScrollPane(mTable);
		scrollPane.setMinimumSize(new Dimension(300, 70));

		add(scrollPane);

		// New fingers and new metal rings start from the built-in defaults; every other dialog
		// type reads the owner's stored constraints. Both need mTable to exist, since they reach
		// the rows through its model.
		if (dialogType == BondRingDefinitionEditDlg.BondRingDialogType.NewFinger
				|| dialogType == BondRingDefinitionEditDlg.BondRingDialogType.NewMetal)
			loadDefaultValues();
		else
			loadValues();

		// Propagate sizes
		JTableHeader hdr = mTable.getTableHeader();
		// The header and table preferred sizes, plus the scroll pane insets, become the scroll
		// pane's preferred size.
		Dimension d = UIUtil.add(hdr.getPreferredSize(), mTable.getPreferredSize());
		d = UIUtil.add(d, scrollPane.getInsets());
		scrollPane.setPreferredSize(d);
	}

	protected void loadUIModel(Constraint.DescriptorList desc) {
		int size = desc.size();
		for (int i = 0; i < size; i++) {
			SimpleConstraintUIModel uiModel = new SimpleConstraintUIModel();
			uiModel.desc = desc.get(i);
			// Rows start unchanged with an empty value; the constructor overwrites the value right
			// after the table is built.
			uiModel.changed = false;
			uiModel.exposedValue = "";
			mUIModelList.add(uiModel);
		}
	}

	/**
	 * When saveOnlyChanged is true, only rows committed through the editor are written; when it is
	 * false, every row is written. Each branch turns exposedValue back into the descriptor's type
	 * before calling Cp.exec.
	 */
	public void doSave(DbObject owner, Substrate substrate, boolean saveOnlyChanged) {

		// Stop any active edit so its value is committed to the model
		ConstraintCellEditor e = (ConstraintCellEditor) mTable.getColumnModel().getColumn(1).getCellEditor();
		// fireEditingStopped reaches the table only while a cell is being edited, so this commits
		// a pending edit and does nothing otherwise.
		e.done();

		int size = mUIModelList.size();
		for (int i = 0; i < size; i++) {
			SimpleConstraintUIModel uiModel = mUIModelList.get(i);

			// Skips a row only when saveOnlyChanged is set and the row was never committed.
			if (!(uiModel.changed || !saveOnlyChanged))
				continue;

			Class<?> classType = uiModel.desc.getType();
			if (classType == AExpression.class) {
				String sVal = (String) uiModel.exposedValue;
				// Escape the text so it stays inside the quoted script literal
				if (sVal != null)
					sVal = sVal.replace("\\", "\\\\").replace("\"", "\\\"");
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")",
						owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), sVal);
			}
			else if (classType == Double.class) {
				String sVal = (String) uiModel.exposedValue;
				// Thousands separators are dropped before parsing, so "1,250" is read as 1250.0.
				sVal = sVal.replace(",", "");
				Double dVal = Double.valueOf(sVal);
				// %f prints six decimals, so 2.5 is sent as 2.500000.
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", (Double) %f)",
						owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), dVal);
			}
			else if (classType == Long.class) {
				String sVal = (String) uiModel.exposedValue;
				sVal = sVal.replace(",", "");
				Double dVal = Double.valueOf(sVal);
				// Distances are typed in the current view's user unit, and fromUser converts them
				// to the stored Long. loadValues uses toUserStr for the reverse step.
				Long lVal = OrbitIO.getCurView().getUnit().fromUser(dVal);
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", (Long) %dL)",
						owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), lVal);
			}
			else if (classType == Integer.class) {
				String sVal = (String) uiModel.exposedValue;
				// Unlike the Double and Long branches, commas are not stripped here.
				Integer iVal = Integer.valueOf(sVal);
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", (Integer) %d)",
						owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), iVal);
			}
			else if (classType.isEnum()) {
				if ((owner != null) && (owner.getDbClass() != null)) {
					// Enum values are sent by constant name.
					Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")",
							owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(),
							((Enum<?>) uiModel.exposedValue).name());
				}
			}
			else if (classType == Boolean.class) {
				// The Boolean is formatted with %s, so it is written as true or false.
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", (Boolean) %s)",
						owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), uiModel.exposedValue);
			}
			else if (classType == Layer.class) {
				Object val = uiModel.exposedValue;

				if (val instanceof Layer || val == NO_LAYER) {
					// NO_LAYER becomes a script null; a real layer is sent as its quoted key
					// string.
					String strVal = val == NO_LAYER ? "null" : String.format("\"%s\"", ((Layer) val).getKeyStr());
					Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", %s)",
							owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), strVal);
				}
				else {
					assert (false);
				}
			}
			else if (classType == PadTemplate.class) {
				PadTemplate via = null;
				// Anything that is not a PadTemplate, such as DefaultViaName, is saved as null.
				if (uiModel.exposedValue instanceof PadTemplate)
					via = (PadTemplate) uiModel.exposedValue;

				if (via != null)
					Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")",
							owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName(), via.getKeyStr());
				else
					Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", null)",
							owner.getDbClass().getName(), owner.getKeyStr(), uiModel.desc.getName());
			}
		}
	}

	/**
	 * Placeholder shown and stored in Layer rows that have no layer. doSave checks for it by
	 * reference.
	 */
	static final String NO_LAYER = "<No Layer>";

	/**
	 * Maps descriptor names to starting values for a new finger or metal ring. Numeric rules hold
	 * strings, in the form a user would type them; enum rules hold constants; layer rules hold
	 * NO_LAYER.
	 */
	public HashMap<String, Object> getDefaultConstraints() {
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		retMap.put(Constraint.RING_GEOM.getName(), Constraint.RingGeom.ARC);
		retMap.put(Constraint.BOND_SIDE.getName(), Constraint.BondSide.DEFAULT);
		retMap.put(Constraint.BONDFINGER_WIDTH.getName(), "60");
		retMap.put(Constraint.BONDFINGER_LENGTH.getName(), "260");
		retMap.put(Constraint.BONDFINGER_SEPARATION.getName(), "60");
		retMap.put(Constraint.BONDWIRE_TO_BONDWIRE_CLR.getName(), "10");
		retMap.put(Constraint.BONDMIN_LENGTH.getName(), "600");
		retMap.put(Constraint.BONDMAX_LENGTH.getName(), "1000");
		retMap.put(Constraint.BONDWIRE_WIDTH.getName(), "10");
		retMap.put(Constraint.BONDMIN_ANGLE.getName(), "45");
		retMap.put(Constraint.BONDFINGER_ANGLE.getName(), Constraint.BondFingerAngle.ORTHOGONAL);
		retMap.put(Constraint.BONDFINGER_TIER_DIST.getName(), "100");
		retMap.put(Constraint.BONDFINGER_LAYER.getName(), NO_LAYER);
		retMap.put(Constraint.WIREBOND_LAYER.getName(), NO_LAYER);
		retMap.put(Constraint.MAX_BONDFINGERGROUPING.getName(), "0");
		retMap.put(Constraint.CONNECT_STRATEGY.getName(), Constraint.ConnectToStrategy.SAMEPERSONALITY);
		retMap.put(Constraint.METALRING_WIDTH.getName(), "150");
		retMap.put(Constraint.METALRING_DIST.getName(), "600");

		return retMap;

	}

	/* If we are in create mode (ie new finger), we can call this to load default values
	 */
	public void loadDefaultValues() {
		HashMap<String, Object> consMap = getDefaultConstraints();

		SimpleConstraintModel scm = (SimpleConstraintModel) mTable.getModel();

		for (int row = 0; row < scm.getRowCount(); row++) {
			SimpleConstraintUIModel scuim = scm.mUIModel.get(row);
			Constraint.Descriptor<?> desc = scuim.desc;
			String name = desc.getName();

			Object value = consMap.get(name);

			// A descriptor with no default gets an empty string. For a PadTemplate row, doSave
			// then writes null.
			scuim.exposedValue = (value != null) ? value : "";
		}

	}

	/**
	 * Fills every row from the owner's stored constraint. Without an owner or a stored constraint,
	 * each type gets a fallback: "" for expressions, "0" for numbers, the first enum constant,
	 * FALSE, NO_LAYER, or DefaultViaName.
	 */
	public void loadValues() {

		SimpleConstraintModel scm = (SimpleConstraintModel) mTable.getModel();
		DbObject owner = scm.mOwner;

		for (int row = 0; row < scm.getRowCount(); row++) {
			SimpleConstraintUIModel scuim = scm.mUIModel.get(row);
			Constraint.Descriptor<?> desc = scuim.desc;

			Constraint<?> c = null;
			if (owner != null)
				c = Constraint.getConstraint(owner, desc, false);

			Class<?> classType = desc.getType();
			// Every handled type overwrites this, so "?" stays only for a descriptor type none of
			// the branches match.
			scuim.exposedValue = UNKNOWN_VAL;

			if (classType == AExpression.class) {
				if (c != null) {
					AExpression ae = (AExpression) c.getValue();
					scuim.exposedValue = ae.getExpression(false);
				}
				else {
					scuim.exposedValue = "";
				}
			}
			if (classType == Double.class) {
				if (c != null) {
					double dVal = (Double) c.getValue();
					String sVal = Double.toString(dVal);
					scuim.exposedValue = sVal;
				}
				else {
					scuim.exposedValue = "0";
				}
			}
			else if (classType == Long.class) {
				if (c != null) {
					long lVal = (Long) c.getValue();
					// A stored Long is shown in the current view's unit, as the counterpart of
					// fromUser in doSave.
					String sVal = OrbitIO.getCurView().getUnit().toUserStr(lVal);
					scuim.exposedValue = sVal;
				}
				else {
					scuim.exposedValue = "0";
				}
			}
			else if (classType == Integer.class) {
				if (c != null) {
					// The Integer is widened to long and printed, so 42 becomes "42".
					long lVal = (Integer) c.getValue();
					String sVal = Long.toString(lVal);
					scuim.exposedValue = sVal;
				}
				else {
					scuim.exposedValue = "0";
				}

			}
			else if (classType.isEnum()) {
				// If none found for whatever reason, we select the 1st item
				if ((c != null) && (c.getValue() != null)) {
					scuim.exposedValue = c.getValue();
				}
				else {
					Object[] list = classType.getEnumConstants();
					scuim.exposedValue = list[0];
				}
			}
			else if (classType == Boolean.class) {
				if (c != null)
					scuim.exposedValue = c.getValue();
				else
					scuim.exposedValue = Boolean.FALSE;
			}
			else if (classType == Layer.class) {
				scuim.exposedValue = (c == null || c.getValue() == null) ? NO_LAYER : c.getValue();
			}
			else if (classType == PadTemplate.class) {
				if (c != null) {
					PadTemplate via = (PadTemplate) c.getValue();
					if (via != null)
						scuim.exposedValue = via;
					else
						scuim.exposedValue = DefaultViaName;
				}
				else {
					scuim.exposedValue = DefaultViaName;
				}
			}
		}
	}

	/**
	 * Placeholder entry in via rows meaning no explicit template; doSave stores it as null.
	 */
	static final String DefaultViaName = "Use Default From Via Factory";

	/**
	 * One editor instance serves the whole Value column. Each edit start records the row, the
	 * original value and the component in use, and getCellEditorValue later reads them back.
	 */
	class ConstraintCellEditor extends AbstractCellEditor implements TableCellEditor {
		Component using = null;
		SimpleConstraintUIModel scuim = null;
		Object originalValue;
		Boolean requiresValidation = false;
		Substrate substrate = null;

		public void setSubstrate(Substrate s) {
			substrate = s;
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
				int column) {
			scuim = mUIModelList.get(row);
			Constraint.Descriptor<?> desc = scuim.desc;
			Class<?> classType = desc.getType();
			// Kept so that an invalid number can be rejected and the row's earlier value restored.
			originalValue = scuim.exposedValue;

			if ((classType == AExpression.class) || (classType == Double.class)) {
				JTextField label = new JTextField(scuim.exposedValue.toString());
				using = label;
				requiresValidation = false;
				return label;
			}

			if ((classType == Long.class) || (classType == Integer.class)) {
				JTextField label = new JTextField(scuim.exposedValue.toString());
				using = label;
				// Only Long and Integer text is checked for a number before it is accepted.
				requiresValidation = true;
				return label;
			}

			if (classType.isEnum()) {

				Object[] list = classType.getEnumConstants();
				// Lists every constant of the enum type.
				JComboBox<Object> box = new JComboBox<Object>();

				for (Object l : list) {
					box.addItem(l);
				}

				using = box;
				requiresValidation = false;
				return box;
			}

			if (classType == Layer.class) {
				JComboBox<Object> box = new JComboBox<Object>();
				MyListCellRenderer<Object> renderer = new MyListCellRenderer<Object>();
				box.setRenderer(renderer);

				// The layer list is built only when a substrate was given; otherwise the box is
				// empty.
				if (substrate != null) {
					ArrayList<Layer> sortedLayers = new ArrayList<Layer>();
					for (Layer l : substrate.getLayers()) {
						sortedLayers.add(l);
					}

					// Layers are sorted by their natural order, then reversed, with NO_LAYER
					// placed first.
					Collections.sort(sortedLayers);
					Collections.reverse(sortedLayers);

					box.addItem(NO_LAYER);
					for (Layer l : sortedLayers) {
						box.addItem(l);
					}
				}

				using = box;
				requiresValidation = false;
				return box;
			}

			if (classType == PadTemplate.class) {
				JComboBox<Object> box = new JComboBox<Object>();
				MyListCellRenderer<Object> renderer = new MyListCellRenderer<Object>();
				renderer.setSubstrate(substrate);
				box.setRenderer(renderer);

				if (substrate != null) {
					List<PadTemplate> vias = AUtil.arrayList(ViaFactory.getViaTemplates(substrate));
					// Via templates come from ViaFactory for this substrate, sorted by
					// TopLayerSorter in reverse, with DefaultViaName placed first.
					Collections.sort(vias, PadTemplate.TopLayerSorter.reversed());

					box.addItem(DefaultViaName);
					for (PadTemplate pt : vias) {
						box.addItem(pt);
					}
				}

				using = box;
				requiresValidation = false;
				return box;
			}

			if (classType == Boolean.class) {
				JComboBox<Object> box = new JComboBox<Object>();
				box.addItem(Boolean.TRUE);
				box.addItem(Boolean.FALSE);
				using = box;
				requiresValidation = false;
				return box;
			}

			// A descriptor type with no handled case gets a blank text field.
			return new JTextField();
		}

		@Override
		public Object getCellEditorValue() {
			// Commas are removed before the number check, as in doSave. For example, "12a" fails
			// to parse, the error is logged, and the original value is returned with the row left
			// unmarked.
			if (requiresValidation) {
				JTextField t = (JTextField) using;
				String s = t.getText();
				s = s.replace(",", "");
				try {
					Double.valueOf(s);
				}
				catch (NumberFormatException e) {
					ALog.logError(e, "Invalid Distance");
					return originalValue;
				}
			}

			if (using instanceof JTextField) {
				JTextField t = (JTextField) using;
				String s = t.getText();
				// The text is stored as typed, commas included; doSave strips them when saving.
				scuim.exposedValue = s;
			}
			else if (using instanceof JComboBox<?>) {
				JComboBox<?> cbo = (JComboBox<?>) using;
				scuim.exposedValue = cbo.getSelectedItem();
			}

			// Any accepted commit marks the row for saving, even when the value is unchanged.
			scuim.changed = true;
			return scuim.exposedValue;
		}

		public void done() {
			// Stops the edit if one is active. The constructor installs this as column 1's editor,
			// which is the cast doSave relies on.
			fireEditingStopped();
		}

	}

	/**
	 * Layers and templates are shown by name, null as an empty cell, and everything else by its
	 * string form, which covers enums, Booleans and the placeholder strings.
	 */
	static class ConstraintCellRenderer extends DefaultTableCellRenderer {
		@Override
		public void setValue(Object value) {
			if (value instanceof Layer) {
				setText(((Layer) value).getName());
			}
			else if (value instanceof PadTemplate) {
				setText(((PadTemplate) value).getName());
			}
			else
				setText((value == null) ? "" : (value + ""));
		}
	}

	/**
	 * Rows map one-to-one to the shared UI model list. Column 0 shows the descriptor's description
	 * and column 1 shows exposedValue.
	 */
	static class SimpleConstraintModel extends AbstractTableModel {
		DbObject mOwner;
		Substrate mSubstrate;
		ArrayList<SimpleConstraintUIModel> mUIModel;

		SimpleConstraintModel(ArrayList<SimpleConstraintUIModel> uiModel, DbObject owner, Substrate substrate) {
			mUIModel = uiModel;
			mOwner = owner;
			mSubstrate = substrate;
		}

		private String[] columnNames = { "Rule", "Value" };

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return mUIModel.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public String getRowName(int row) {
			Constraint.Descriptor<?> desc = mUIModel.get(row).desc;
			return (desc.getDesc());
		}

		public Object getValueAt(int row, int col) {
			Constraint.Descriptor<?> desc = mUIModel.get(row).desc;
			if (col == 0)
				return (desc.getDesc());
			else
				return mUIModel.get(row).exposedValue;
		}

		/**
		 * Any column other than 0 returns exposedValue, so this gives the class of the row's
		 * current value.
		 */
		public Class<?> getRowClass(int r) {
			return getValueAt(r, 2).getClass();
		}

		public boolean isCellEditable(int row, int col) {
			if (col == 1) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Values are never stored here, because the editor already writes them into the row in
		 * getCellEditorValue.
		 */
		public void setValueAt(Object value, int row, int col) {
			// Ignored
		}
	}

	static class SimpleConstraintUIModel {
		Constraint.Descriptor<?> desc;
		/**
		 * Holds a String for typed-in values, an enum constant, a Boolean, a Layer or NO_LAYER, or
		 * a PadTemplate or DefaultViaName.
		 */
		Object exposedValue;
		boolean changed;
	}

	/**
	 * The same label is reused for every list item, so each branch must set both the text and the
	 * icon.
	 */
	class MyListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
		Substrate s;

		public void setSubstrate(Substrate s) {
			this.s = s;
		}

		public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected,
				boolean cellHasFocus) {
			if (value instanceof PadTemplate) {
				PadTemplate via = (PadTemplate) value;
				this.setText(via.getName());

				// Via entries get a 64 by 64 template preview with a black border, drawn for
				// substrate s.
				PinTemplateIcon icon = new PinTemplateIcon(s, via, 64, 64);
				icon.setBorderColor(Color.black);
				this.setIcon(icon);
			}
			else if (value instanceof Layer) {
				Layer l = (Layer) value;
				this.setText(l.getName());

				ViewColorizer colorizer = OrbitIO.getCurColorizer();
				DevicePath path = l.getSubstrate().getADevicePathUsing();
				// A layer gets a 10 by 10 swatch in its current view colour. If its substrate has
				// no device path using it, or the colorizer returns no colour, there is no icon.
				APatternColor color = (path == null) ? null : colorizer.getColor(path, l, true);
				if (color == null) {
					setIcon(null);
				}
				else {
					setIcon(new AColorIcon(10, 10, color.getColor()));
				}
			}
			else {
				this.setText("" + value);
				// Clears any icon left over from the previous item; this branch shows the
				// placeholder strings.
				setIcon(null);
			}
			return this;
		}
	}

	/**
	 * Draws a two-tone icon: a white inner area with a one-pixel margin, then a band in mColorB
	 * followed by a band in mColorT.
	 */
	public static class AViaIcon implements Icon {
		protected int mWidth, mHeight;
		protected Color mColorT, mColorB;

		public AViaIcon(int width, int height, Color colorT, Color colorB) {
			mWidth = width;
			mHeight = height;
			mColorT = colorT;
			mColorB = colorB;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			Shape oldClip = g.getClip();
			// Drawing is clipped to the icon's bounds, and the previous clip is restored at the
			// end.
			g.clipRect(x, y, mWidth, mHeight);

			g.setColor(Color.WHITE);
			g.fillRect(x + 1, y + 1, mWidth - 2, mHeight - 2);

			// Each band's height comes from the icon height minus three; for example, a height of
			// 16 gives dy = 6.
			int dy = (mHeight - 3) / 2;

			g.setColor(mColorB);
			g.fillRect(x + 1, y + 1, mWidth - 2, y + 1 + dy);

			g.setColor(mColorT);
			g.fillRect(x + 1, y + 2 + dy, mWidth - 2, y + 2 + dy + dy);

			g.setClip(oldClip);
		}

		public int getIconWidth() {
			return mWidth;
		}

		public int getIconHeight() {
			return mHeight;
		}
	}

}
