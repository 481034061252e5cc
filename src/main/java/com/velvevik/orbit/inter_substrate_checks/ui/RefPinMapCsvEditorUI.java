/*
 * A document-modal dialog lists the valid contact layers of a database in a five-column table and
 * lets the user attach or clear a reference pin-map CSV on each one. The constructor fills the
 * table model with the sorted layers before init builds the table, the columns and the layout. The
 * model returns no cell values, so the renderer reads each row's ContactLayer straight from the
 * model and sets text and icons per column. A mouse listener opens a popup only over the reference
 * column, and its actions change the layer through Cp command strings and then repaint the table.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

@SuppressWarnings("serial")
public class RefPinMapCsvEditorUI extends DbDialog {

	/**
	 * Base unit for minimum column widths: device path columns get 8 units (160 px), layer columns
	 * 4 (80 px) and the reference column 10 (200 px).
	 */
	private static final int COLUMN_WIDTH_UNIT = 20;
	/**
	 * Width and height of the scroll pane, used as both its minimum and its preferred size.
	 */
	private static final int TABLE_WIDTH = 720;
	private static final int TABLE_HEIGHT = 180;

	public static void showUI() {
		Db curDb = OrbitIO.getCurDb();
		Window owner = OrbitIO.getMainWindow();
		showUI(curDb, owner);
	}

	/**
	 * Because the dialog is document-modal, setVisible(true) returns only after the dialog is
	 * closed.
	 */
	public static void showUI(Db db, Window owner) {
		RefPinMapCsvEditorUI dlg = new RefPinMapCsvEditorUI(db, owner);
		dlg.setVisible(true);
	}

	/**
	 * Each constant's ordinal is its column index in the model, in init and in the renderer, so
	 * reordering the constants reorders the columns.
	 */
	public static enum TableHeader {
		DEVICEPATHA("DevicePath A"),
		LAYERA("Layer A"),
		DEVICEPATHB("DevicePath B"),
		LAYERB("Layer B"),
		REFCSV("Reference Csv");

		private String name;

		/**
		 * The assert checks only the upper bound and only when assertions are enabled; any index
		 * outside 0 to 4 otherwise fails in the array access.
		 */
		static TableHeader get(int i) {
			assert i < values().length;
			TableHeader[] instructionHeader = TableHeader.values();
			return instructionHeader[i];
		}

		private TableHeader(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * This initial table is replaced in init, so every listener and renderer works on the table
	 * that init creates.
	 */
	private JTable mTable = new JTable();
	/**
	 * Created during field initialization, before the constructor body runs, so loadDb can fill it
	 * before init attaches it to the table.
	 */
	private ContactLayerList mContactLayerListModel = new ContactLayerList();

	public RefPinMapCsvEditorUI(Db db, Window owner) {
		super(db, owner, "Reference PinMap Csv Editor", Dialog.ModalityType.DOCUMENT_MODAL);
		// The row list has to be set before the table asks the model for its row count, because
		// getRowCount dereferences it without a null check.
		loadDb();
		init();
	}

	private void init() {
		mTable = new JTable();
		JTableHeader tableHeader = mTable.getTableHeader();
		// With reordering off, the view column index always equals the model column index, which
		// the renderer and getCol rely on when they pass view indices to TableHeader.get.
		tableHeader.setReorderingAllowed(false);
		mTable.setRowSelectionAllowed(false);
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.setModel(mContactLayerListModel);
		// Rows are 8 pixels taller than the default, and getRow divides by this same height to
		// find the clicked row.
		mTable.setRowHeight(mTable.getRowHeight() + 8);

		// Each column is looked up by its enum ordinal, given a minimum width in COLUMN_WIDTH_UNIT
		// steps, and tagged with its enum constant as identifier.
		TableColumn devPathACol = mTable.getColumnModel().getColumn(TableHeader.DEVICEPATHA.ordinal());
		devPathACol.setMinWidth(COLUMN_WIDTH_UNIT * 8);
		devPathACol.setIdentifier(TableHeader.DEVICEPATHA);
		devPathACol.setResizable(true);
		
		TableColumn layerACol = mTable.getColumnModel().getColumn(TableHeader.LAYERA.ordinal());
		layerACol.setMinWidth(COLUMN_WIDTH_UNIT * 4);
		layerACol.setIdentifier(TableHeader.LAYERA);
		layerACol.setResizable(true);
		
		TableColumn devPathBCol = mTable.getColumnModel().getColumn(TableHeader.DEVICEPATHB.ordinal());
		devPathBCol.setMinWidth(COLUMN_WIDTH_UNIT * 8);
		devPathBCol.setIdentifier(TableHeader.DEVICEPATHB);
		devPathBCol.setResizable(true);
		
		TableColumn layerBCol = mTable.getColumnModel().getColumn(TableHeader.LAYERB.ordinal());
		layerBCol.setMinWidth(COLUMN_WIDTH_UNIT * 4);
		layerBCol.setIdentifier(TableHeader.LAYERB);
		layerBCol.setResizable(true);
		
		TableColumn refCsvCol = mTable.getColumnModel().getColumn(TableHeader.REFCSV.ordinal());
		refCsvCol.setMinWidth(COLUMN_WIDTH_UNIT * 10);
		refCsvCol.setIdentifier(TableHeader.REFCSV);
		refCsvCol.setResizable(true);
		
		// AbstractTableModel reports Object as the class of every column, so this single renderer
		// draws all five columns.
		mTable.setDefaultRenderer(Object.class, new ContactLayerRowRenderer());

		mTable.addMouseListener(new TableButtonMouseListener());
		GridBagManager l = GridBagManager.layout(this);

		JScrollPane scrollPane = new JScrollPane(mTable);
		scrollPane.setMinimumSize(new Dimension(TABLE_WIDTH, TABLE_HEIGHT));
		scrollPane.setPreferredSize(scrollPane.getMinimumSize());

		l.add(scrollPane, GridBagManager.FILLALL);
		l.newline();

		l.pushFillXRemainX();
		l.addFillX();
		JButton btnClose = (JButton) l.add(new JButton("Close"));
		l.pop();
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

		pack();
		setPreferredSize(getMinimumSize());

		UIUtil.center(this);
	}

	/**
	 * Copies the valid layers into a list and sorts it by ContactLayer's natural ordering;
	 * setContactLayers fires no model event, so a call made after the table is shown would not
	 * refresh it by itself.
	 */
	private void loadDb() {
		List<ContactLayer> contactLayers = AUtil.arrayList(ContactLayer.getValid(mDb));
		Collections.sort(contactLayers);
		mContactLayerListModel.setContactLayers(contactLayers);
	}

	class ContactLayerList extends AbstractTableModel {

		private List<ContactLayer> contactLayerRows;

		public ContactLayerList() {

		}

		/**
		 * Returns null for a row past the end of the list; a negative row fails in List.get.
		 */
		public ContactLayer getContactLayer(int row) {
			if (row < contactLayerRows.size()) {
				return contactLayerRows.get(row);
			}

			return null;
		}

		public void setContactLayers(List<ContactLayer> contactLayer) {
			this.contactLayerRows = contactLayer;
		}

		@Override
		public String getColumnName(int col) {
			return TableHeader.get(col).getName();
		}

		@Override
		public int getColumnCount() {
			return TableHeader.values().length;
		}

		@Override
		public int getRowCount() {
			return contactLayerRows.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Always null: the renderer ignores the passed value and fetches the ContactLayer for
			// the row instead.
			return null;
		}
	}
	
	public class ContactLayerRowRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus,
				int row, int column) {

			super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);

			ContactLayer def = mContactLayerListModel.getContactLayer(row);

			// The same label is reused for every cell, so icon, text, colours, tooltip and
			// alignment are reset before the column-specific values are applied.
			setIcon(null);
			setText(null);
			setForeground(Color.black);
			setBackground(Color.white);
			setToolTipText(null);
			
			setHorizontalAlignment(SwingConstants.LEFT);

			if (isSelected) {
				setBackground(Color.ORANGE);
			}

			// The column index here is the view index, which matches the enum order only because
			// header reordering is disabled.
			switch (TableHeader.get(column)) {
			case DEVICEPATHA:
				setText(def.getDevicePathA().getAFullPath().toString());
				setIcon(DbExplorerPanel.getIconForTemplate(def.getDeviceTemplateA()));
				break;
			case LAYERA:
				setText(def.getContactLayerA().getName());
				break;
			case DEVICEPATHB:
				setText(def.getDevicePathB().getAFullPath().toString());
				setIcon(DbExplorerPanel.getIconForTemplate(def.getDeviceTemplateB()));
				break;
			case LAYERB:
				setText(def.getContactLayerB().getName());
				break;
			case REFCSV:
				// A layer with no reference CSV returns null here, leaving the cell blank; the
				// popup uses the same null check to decide whether to offer Delete.
				setText(def.getRefPinMapCsv());
				break;
			default:
				break;
			}

			return this;
		}

	}
	
	/**
	 * Checks isPopupTrigger on press, release and click because Swing platforms differ in which of
	 * these events carries the popup trigger.
	 */
	class TableButtonMouseListener extends MouseAdapter {

		public TableButtonMouseListener() {

		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopUpMenu(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {

			if (e.isPopupTrigger()) {
				showPopUpMenu(e);
			} 
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			
			if (e.isPopupTrigger()) {
				showPopUpMenu(e);
			} 
		}

		/**
		 * Assumes every row has the same height; for example, with a row height of 24 a click at y
		 * = 50 gives row 2.
		 */
		private int getRow(MouseEvent e) {
			return e.getY() / mTable.getRowHeight();
		}

		private int getCol(MouseEvent e) {
			TableColumnModel columnModel = mTable.getColumnModel();
			int column = columnModel.getColumnIndexAtX(e.getX());
			return column;
		}

		private void showPopUpMenu(MouseEvent e) {
			int mouseRow = getRow(e);

			// Clicks in the empty area below the last row produce no menu.
			if (mouseRow >= mTable.getRowCount()) {
				return;
			}

			int mouseCol = getCol(e);
			
			// Only the reference CSV column has a context menu; right-clicks on other columns do
			// nothing.
			if (TableHeader.get(mouseCol) == TableHeader.REFCSV) {
				JPopupMenu pop = getRefCsvPopupMenu(mouseRow, mouseCol);

				showPopupMenu(e, pop);
			}
		}
		
		/**
		 * "Select file" is always offered, while "Delete" is added only when the layer already has
		 * a CSV when the menu is built.
		 */
		private JPopupMenu getRefCsvPopupMenu(final int mouseRow, final int mouseCol) {
			final ContactLayer contactLayer = mContactLayerListModel.getContactLayer(mouseRow);
			
			JPopupMenu pop = new JPopupMenu();

			JMenuItem refreshMenu = new JMenuItem(new AbstractAction("Select file") {

				@Override
				public void actionPerformed(ActionEvent e) {
					AFileChooser fc = new AFileChooser();
					fc.addChoosableFileFilter(AFileFilter.CSV);
					fc.setFileFilter(AFileFilter.CSV);
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setMultiSelectionEnabled(false);
					fc.setDialogTitle("Reference PinMap Csv");
					int result = fc.showOpenDialog(OrbitIO.getMainWindow());

					if (result != JFileChooser.APPROVE_OPTION)
						return;

					File fRuleFile = fc.getSelectedFile();
					if (fRuleFile == null)
						return;

					// The first command binds the layer to _contactLayer, and the second calls the
					// setter on that variable, so the two must run in this order.
					Cp.exec("_contactLayer = %s", CpHelper.getObjCmdStr(contactLayer));
					Cp.exec("_contactLayer.setRefPinMapCsv(%s);", Cp.getFileAsArgument(fRuleFile));
					
					// The repaint makes the renderer read the layer's new CSV value, since the
					// model holds no cached cell values.
					mTable.revalidate();
					mTable.repaint();
				}
			});

			pop.add(refreshMenu);
			
			if (contactLayer.getRefPinMapCsv() != null) {
				JMenuItem optionsMenu = new JMenuItem(new AbstractAction("Delete") {
	
					@Override
					public void actionPerformed(ActionEvent e) {
						Cp.exec("_contactLayer = %s", CpHelper.getObjCmdStr(contactLayer));
						Cp.exec("_contactLayer.setRefPinMapCsv(null);");
						mTable.revalidate();
						mTable.repaint();
					}
	
				});
				pop.add(optionsMenu);
			}

			return pop;
		}

		private void showPopupMenu(MouseEvent e, JPopupMenu pop) {
			if (pop == null) {
				return;
			}
			
			pop.show(e.getComponent(), e.getX(), e.getY());
		}
	}
}
