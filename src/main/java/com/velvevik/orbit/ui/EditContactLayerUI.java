/*
 * Shows a Swing dialog that lists a database's contact layers in a table, runs a pin-map check
 * engine for each layer, and lets the user add, import, export, delete, refresh and configure
 * them. The outer dialog owns one Options object that holds default check settings read from
 * Settings. It also owns a ContactLayersPanel, whose table model keeps each row's ContactLayer
 * together with the PinMapCheck built for it from those options. Cells are rendered straight from
 * the row's ContactLayer. Popup and toolbar actions change the database by passing command strings
 * to Cp.exec, then rerun checks and rebuild the table. Per-layer option values are stored on the
 * ContactLayer itself and fall back to the defaults, which are written onto the layer the first
 * time they are read.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.MutableDouble;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.PinOffsetCheck;
import com.velvevik.orbit.inter_substrate_checks.PortContactCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckEngineUI;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The dialog itself only lays out the toolbar, the contact-layer panel and a Close button. The
 * nested classes hold the table, the option handling and the sub-dialogs, and they share mDb and
 * mDefaultOptions through the enclosing dialog.
 */
public class EditContactLayerUI extends DesignDialog {

	private static final String ACTION_TITLE = "Edit Contact Layer";

	private static final String DIALOG_TITLE = "Contact Layer Editor";

	/**
	 * Column order of the table. Each constant's ordinal is the model column index, so reordering
	 * the constants reorders the columns and changes which column the double-click test for index
	 * 0 matches. CHECK has empty header text and shows an icon instead.
	 */
	public enum TableHeader {
		CHECK(""), 
		DEVICEPATH1("DevicePath A"),
		CONTACTLAYER1("Layer A"),
		DEVICEPATH2("DevicePath B"),
		CONTACTLAYER2("Layer B"),
		HEIGHT("Height");

		/**
		 * Maps a column index to its constant. The assert bounds only the top and runs only with
		 * assertions enabled; otherwise an out-of-range index fails with
		 * ArrayIndexOutOfBoundsException.
		 */
		static TableHeader get(final int i) {
			assert i < TableHeader.values().length;
			TableHeader[] instructionHeader = TableHeader.values();
			return instructionHeader[i];
		}

		private String name;

		TableHeader(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Builds the menu action that opens a modeless editor for the application's current database.
	 */
	public static Action getAction() {
		return new AbstractAction(ACTION_TITLE) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				showUI();
			}
			@Override
			public boolean isEnabled() {
				// The enabled state is recomputed on each query, so the action reports disabled
				// whenever there is no current Db, whatever flag AbstractAction holds.
				return super.isEnabled() && OrbitIO.getCurDb() != null;
			}
		};
	}

	public static void showUI() {
		showUI(OrbitIO.getApp().getCurrentDb(), OrbitIO.getMainWindow(), Dialog.ModalityType.MODELESS);
	}

	/**
	 * Each call creates and shows a new dialog; an editor that is already open is not reused.
	 */
	public static void showUI(final Db db, final Window owner, final Dialog.ModalityType modality) {
		EditContactLayerUI dlg = new EditContactLayerUI(db, owner, modality);
		dlg.setVisible(true);
	}

	/**
	 * Limits the device path choosers to devices whose type is listed in
	 * ContactLayer.DEFAULT_CONTACT_TYPE.
	 */
	private static final DeviceFilters.DeviceFilter FILTER_CONTACT_TYPE = (d) -> {
		return ContactLayer.DEFAULT_CONTACT_TYPE.contains(d.getType());
	};
	
	/**
	 * Default check settings shared by the table, which builds check engines from them, and by the
	 * options dialogs, which change them in place.
	 */
	private final Options mDefaultOptions;
	private JButton mBtnCancel;
	private ToolsBarPanel mToolsBarPanel;
	
	private ContactLayersPanel mContactLayersPnl;
	
	protected EditContactLayerUI(final Db db, final Window owner) {
		this(db, owner, Dialog.ModalityType.MODELESS);
	}
	
	protected EditContactLayerUI(final Db db, final Window owner, final Dialog.ModalityType modality) {
		super(db, owner, DIALOG_TITLE, modality);
		
		// Must be assigned before the panel is built. ContactLayersPanel loads the database in its
		// constructor, and every added row builds its check engine from these options.
		mDefaultOptions = new Options(db);
		
		GridBagManager l = GridBagManager.layout(this);
		
		mToolsBarPanel = new ToolsBarPanel();
		l.add(mToolsBarPanel, GridBagManager.LEFT);
		l.newline();
		
		mContactLayersPnl = new ContactLayersPanel();
		l.add(mContactLayersPnl, GridBagManager.FILLALL);
		l.newline();
		
		l.pushFillXRemainX();
		l.addFillX();
			
		mBtnCancel = (JButton) l.add(new JButton("Close"));
		l.pop();
		UIUtil.enableEscCloseMinSize(this, mBtnCancel);
		pack();
		setMinimumSize(getMinimumSize());
		UIUtil.center(this);
	}
	
	public void hideCloseButton(final boolean hide) {
		mBtnCancel.setVisible(!hide);
	}
	
	/**
	 * Holds the contact-layer table and its Add, Import Csv and Export Csv buttons. The model,
	 * renderers, editor and mouse listener below all read and change the same
	 * mContactLayerListModel and mTable.
	 */
	protected class ContactLayersPanel extends JPanel {
		protected JTable mTable;
		protected ContactLayerList mContactLayerListModel;
		
		protected JButton mBtnAdd;
		protected JButton mBtnImportCsv;
		protected JButton mBtnExportCsv;
		
		/**
		 * Width step in pixels. The check column is fixed at 40, the device path columns have a
		 * 160 minimum, and the layer and height columns an 80 minimum.
		 */
		static final int COLUMN_WIDTH_UNIT = 20;
		static final int TABLE_WIDTH = 600;
		static final int TABLE_HEIGHT = 180;
		
		/**
		 * initialPanel must run first because it creates the table model that loadDb fills.
		 */
		protected ContactLayersPanel() {
			initialPanel();
			loadDb();
		}

		private void initialPanel() {
			setBorder(BorderFactory.createTitledBorder("Contact Layer"));
			GridBagManager l = new GridBagManager(this);
			
			mTable = new JTable();
			JTableHeader tableHeader = mTable.getTableHeader();
			tableHeader.setReorderingAllowed(false);

			mTable.setRowSelectionAllowed(true);
			mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			mTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

			mContactLayerListModel = new ContactLayerList();

			mTable.setModel(mContactLayerListModel);
			// Rows are 8 pixels taller than the look-and-feel default. The mouse listener divides
			// the click's y coordinate by this same height to find the row.
			mTable.setRowHeight(mTable.getRowHeight() + 8);
			
			ColumnHeaderRender columnHeaderRender = new ColumnHeaderRender();
			TableColumn col = mTable.getColumnModel().getColumn(TableHeader.CHECK.ordinal());
			col.setMinWidth(2  * COLUMN_WIDTH_UNIT);
			col.setMaxWidth(2  * COLUMN_WIDTH_UNIT);
			col.setIdentifier(TableHeader.CHECK);
			// With equal min and max widths and resizing off, the check column stays at 40 pixels.
			col.setResizable(false);
			col.setHeaderRenderer(columnHeaderRender);
			
			col = mTable.getColumnModel().getColumn(TableHeader.DEVICEPATH1.ordinal());
			col.setMinWidth(8 * COLUMN_WIDTH_UNIT);
			col.setIdentifier(TableHeader.DEVICEPATH1);
			col.setResizable(true);
			col.setHeaderRenderer(columnHeaderRender);

			col = mTable.getColumnModel().getColumn(TableHeader.CONTACTLAYER1.ordinal());
			col.setMinWidth(4  * COLUMN_WIDTH_UNIT);
			col.setIdentifier(TableHeader.CONTACTLAYER1);
			col.setResizable(true);
			col.setHeaderRenderer(columnHeaderRender);
			
			col = mTable.getColumnModel().getColumn(TableHeader.DEVICEPATH2.ordinal());
			col.setMinWidth(8 * COLUMN_WIDTH_UNIT);
			col.setIdentifier(TableHeader.DEVICEPATH2);
			col.setResizable(true);
			col.setHeaderRenderer(columnHeaderRender);

			col = mTable.getColumnModel().getColumn(TableHeader.CONTACTLAYER2.ordinal());
			col.setMinWidth(4  * COLUMN_WIDTH_UNIT);
			col.setIdentifier(TableHeader.CONTACTLAYER2);
			col.setResizable(true);
			col.setHeaderRenderer(columnHeaderRender);
			
			col = mTable.getColumnModel().getColumn(TableHeader.HEIGHT.ordinal());
			col.setMinWidth(4  * COLUMN_WIDTH_UNIT);
			col.setIdentifier(TableHeader.HEIGHT);
			col.setResizable(true);
			col.setHeaderRenderer(columnHeaderRender);
			// Height is the only editable column (see isCellEditable), and its edits go through
			// HeightCellEditor.
			col.setCellEditor(new HeightCellEditor());
			
			// AbstractTableModel reports Object.class for every column unless overridden, so this
			// one renderer draws all body cells. getValueAt returns null, so the renderer takes
			// text and icons from the row's ContactLayer.
			mTable.setDefaultRenderer(Object.class, new ContactLayerRowRenderer());
			// One listener handles both the right-click popup menu and the double-click on the
			// check column.
			mTable.addMouseListener(new TableButtonMouseListener(mTable));
			
			JScrollPane scrollPane = new JScrollPane(mTable);
			scrollPane.setMinimumSize(new Dimension(TABLE_WIDTH, TABLE_HEIGHT));
			
			l.add(scrollPane, GridBagManager.FILLALL);
			l.newline();
			
			JPanel btnPnl = new JPanel();
			mBtnAdd = new JButton("Add");
			mBtnAdd.addActionListener(getAddActionListener());
			btnPnl.add(mBtnAdd);
			
			mBtnImportCsv = new JButton("Import Csv"); 
			mBtnImportCsv.addActionListener(getImportCsvActionListener());
			btnPnl.add(mBtnImportCsv);
			
			mBtnExportCsv = new JButton("Export Csv");
			mBtnExportCsv.addActionListener(getExportCsvActionListener());
			btnPnl.add(mBtnExportCsv);
			
			l.add(btnPnl);
			l.newline();
			
			l.addFillX();
			setPreferredSize(getMinimumSize());
		}

		/**
		 * Opens AddContactLayerDlg. Its Add button does not close it, so several layers can be
		 * created in one session; the table is synced once, when the dialog's window fires
		 * windowClosing.
		 */
		private ActionListener getAddActionListener() {
			return (e) -> {
				AddContactLayerDlg addContactLayerDlg = new AddContactLayerDlg(mDb, EditContactLayerUI.this);
				addContactLayerDlg.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(final WindowEvent e) {
						// Order matters. Stale rows are dropped first, then layers valid in the
						// database but absent from the model are appended, and rebuildTable sorts
						// and repaints.
						removeInvalidContactLayer();
						addMissingContactLayer();
						rebuildTable();
					}
				});
				addContactLayerDlg.setVisible(true);
			};
		}
		
		/**
		 * After ImportContactLayerDlg.showUI returns, imported valid layers not yet in the model
		 * are added with fresh check engines. Rows already present keep their old engines and
		 * results.
		 */
		private ActionListener getImportCsvActionListener() {
			return (e) -> {
				ImportContactLayerDlg.showUI();
				addMissingContactLayer();
				rebuildTable();
			};
		}

		/**
		 * Export leaves the table model untouched.
		 */
		private ActionListener getExportCsvActionListener() {
			return (e) -> {
				ExportContactLayerDlg.showUI();
			};
		}
		
		/**
		 * Reruns only the given check type on every engine held in the model's map.
		 */
		private void refershChecks(final PinMapCheck.CheckType checkType) {
			mContactLayerListModel.refreshChecks(checkType);
		}
		
		private void rebuildTable() {
			mContactLayerListModel.rebuildTable();
		}
		
		/**
		 * Full reload. The row list is cleared, every valid layer is re-added (each gets a new
		 * check engine that runs at once), and the rows are sorted.
		 */
		private void loadDb() {
			mContactLayerListModel.clearTable();
			ContactLayer.getValid(mDb).forEach(mContactLayerListModel::addContactLayer);
			mContactLayerListModel.rebuildTable();
		}
		
		/**
		 * Membership is tested against the engine map, so a layer that already has an engine is
		 * not added again.
		 */
		private void addMissingContactLayer() {
			for (ContactLayer cl : ContactLayer.getValid(mDb)) {
				if (mContactLayerListModel.containContactLayer(cl)) continue;
				mContactLayerListModel.addContactLayer(cl);
			}
		}
		
		private void removeInvalidContactLayer() {
			mContactLayerListModel.removeInvalidContactLayer();
		}
		
		/**
		 * Called after the options dialog closes. New engines are built from the possibly changed
		 * per-layer options and run, replacing the old ones in the map; the rows themselves are
		 * not re-added.
		 */
		private void reloadCheckEngine(final List<ContactLayer> contactLayers) {
			contactLayers.forEach(contactLayer -> mContactLayerListModel.loadCheckEngine(contactLayer));
			mContactLayerListModel.rebuildTable();
		}
		
		/**
		 * Table model over two collections: contactLayerRows gives the row order, and
		 * contactLayer2CheckEngine holds the PinMapCheck for each layer. addContactLayer fills
		 * both, the removal methods empty both, and clearTable touches only the list.
		 */
		@SuppressWarnings("serial")
		class ContactLayerList extends AbstractTableModel {
			List<ContactLayer> contactLayerRows;
			Map<ContactLayer, PinMapCheck> contactLayer2CheckEngine;
			
			public ContactLayerList() {
				super();
				contactLayerRows = new LinkedList<>();
				contactLayer2CheckEngine = new HashMap<>();
			}

			@Override
			public int getColumnCount() {
				return TableHeader.values().length;
			}

			@Override
			public String getColumnName(final int col) {
				return TableHeader.get(col).getName();
			}

			@Override
			public boolean isCellEditable(final int row, final int col) {
				return col == TableHeader.HEIGHT.ordinal();
			}

			@Override
			public int getRowCount() {
				return contactLayerRows.size();
			}

			/**
			 * Cell values are never stored in the model; ContactLayerRowRenderer reads them
			 * through getContactLayer(row).
			 */
			@Override
			public Object getValueAt(final int rowIndex, final int columnIndex) {
				return null;
			}

			// get contact layer at given row
			public ContactLayer getContactLayer(final int row) {
				// A row at or past the end yields null rather than an exception. A negative row
				// still reaches LinkedList.get and throws.
				if (row < contactLayerRows.size()) {
					return contactLayerRows.get(row);
				}
				return null;
			}
			
			// get contact layers at given rows
			public List<ContactLayer> getContactLayer(final List<Integer> rows) {
				List<ContactLayer> contactLayers = new LinkedList<>();
				rows.forEach(row -> {
					if (row < contactLayerRows.size()) {
						contactLayers.add(contactLayerRows.get(row));
					}
				});
				return contactLayers;
			}

			// get check engine at given row
			public PinMapCheck getCheckEngine(final int row) {
				return getCheckEngine(getContactLayer(row));
			}
			
			// get check engines at given rows
			public List<PinMapCheck> getCheckEngine(final List<Integer> rows) {
				// Each entry is the map value for its layer, which is null if that layer has no
				// engine.
				List<ContactLayer> contactLayers = getContactLayer(rows);
				List<PinMapCheck> pinMapChecks = new LinkedList<>();
				contactLayers.forEach(cl -> {
					pinMapChecks.add(getCheckEngine(cl));
				});
				return pinMapChecks;
			}
			
			// get check engine of the given contact layer
			private PinMapCheck getCheckEngine(final ContactLayer contactLayer) {
				return contactLayer2CheckEngine.get(contactLayer);
			}
			
			public boolean containContactLayer(final ContactLayer contactLayer) {
				return contactLayer2CheckEngine.containsKey(contactLayer);
			}
			
			/**
			 * Drops null or no-longer-valid layers from both collections. The iterator's own
			 * remove is used so the list can change while it is being walked.
			 */
			public void removeInvalidContactLayer() {
				Iterator<ContactLayer> itr = contactLayerRows.iterator();
				while (itr.hasNext()) {
					ContactLayer cl = itr.next();
					if (cl == null || !cl.isValid()) {
						contactLayer2CheckEngine.remove(cl);
						itr.remove();
					}
				}
			}
			
			/**
			 * Precondition: the row must have an engine, because the map lookup is dereferenced
			 * directly.
			 */
			public int getViolationCount(final int row) {
				return getCheckEngine(row).getViolationCount();
			}
			
			/**
			 * Creates a new ContactLayer from the four parts and adds it like any other row.
			 */
			public void addContactLayer(final DevicePath devicePathA,  final Layer layerA, final DevicePath devicePathB, final Layer layerB) {
				addContactLayer(ContactLayer.create(devicePathA, layerA, devicePathB, layerB));
			}
			
			/**
			 * Adding the same layer twice gives two rows that share one map entry, since the map
			 * keeps only the latest engine.
			 */
			public void addContactLayer(final ContactLayer contactLayer) {
				contactLayerRows.add(contactLayer);
				loadCheckEngine(contactLayer);
			}
			
			/**
			 * Builds a fresh engine from mDefaultOptions, replaces any earlier one for this layer
			 * and runs all its checks at once, so each added row costs a full check run. Building
			 * the engine may also write missing option values onto the layer (see Options).
			 */
			private void loadCheckEngine(final ContactLayer contactLayer) {
				PinMapCheck checkEngine = mDefaultOptions.getCheckEngine(contactLayer);
				contactLayer2CheckEngine.put(contactLayer, checkEngine);
				checkEngine.execute();
			}
			
			public void removeContactLayer(final ContactLayer contactLayer) {
				contactLayerRows.remove(contactLayer);
				contactLayer2CheckEngine.remove(contactLayer);
			}
			
			public void removeContactLayer(final int row) {
				ContactLayer removedCL = contactLayerRows.remove(row);
				contactLayer2CheckEngine.remove(removedCL);
			}
			
			/**
			 * Indices are removed largest first so that earlier removals do not shift rows still
			 * waiting. For {3, 1}: sorting gives {1, 3}, reversing gives {3, 1}, and removing row
			 * 3 leaves row 1 where it was. The caller's array is sorted and reversed in place.
			 */
			public void removeContactLayers(final int[] rows) {
				Arrays.sort(rows);
				ArrayUtils.reverse(rows);
				for (int row : rows) {
					removeContactLayer(row);
				}
			}
			
			/**
			 * Reruns every check of every engine in the map.
			 */
			public void refreshChecks() {
				contactLayer2CheckEngine.values().stream().forEach(PinMapCheck::execute);
			}
			
			public void refreshChecks(final PinMapCheck.CheckType checkType) {
				contactLayer2CheckEngine.values().stream().forEach(engine -> engine.execute(checkType));
			}
			
			/**
			 * A row without an engine is ignored here and in the two overloads below.
			 */
			public void refreshCheck(final int row, final PinMapCheck.CheckType checkType) {
				PinMapCheck checkEngine = getCheckEngine(row);
				if (checkEngine != null) {
					checkEngine.execute(checkType);
				}
			}
			
			public void refreshCheck(final int row) {
				PinMapCheck checkEngine = getCheckEngine(row);
				if (checkEngine != null) {
					checkEngine.execute();
				}
			}
			
			public void refreshCheck(final ContactLayer contactLayer) {
				PinMapCheck checkEngine = getCheckEngine(contactLayer);
				if (checkEngine != null) {
					checkEngine.execute();
				}
			}
			
			/**
			 * Only the row list is emptied. Engines stay in the map until a later addContactLayer
			 * replaces them or a removal drops them, so containContactLayer can still report a
			 * cleared layer.
			 */
			public void clearTable() {
				contactLayerRows.clear();
			}
			
			/**
			 * Selection is cleared first because the removal and sort below can move rows under
			 * the selected indices. Invalid layers are dropped, the rows are sorted by
			 * ContactLayer's natural order, and the table is revalidated and repainted without
			 * firing model events.
			 */
			public void rebuildTable() {
				mTable.clearSelection();
				removeInvalidContactLayer();
				Collections.sort(contactLayerRows);
				mTable.revalidate();
				mTable.repaint();
			}
		}

		/**
		 * Draws headers with the table header's default renderer, which hands back a reused
		 * component, so tooltip and icon are reset on every call. Only the CHECK column gets an
		 * icon, and a component that is not a JLabel yields null.
		 */
		public class ColumnHeaderRender implements TableCellRenderer {

			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
					final boolean hasFocus, final int row, final int column) {

				TableCellRenderer tableHeaderRenderer = table.getTableHeader().getDefaultRenderer();
				Component component = tableHeaderRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

				JLabel label = null;
				if (component instanceof JLabel) {
					label = (JLabel) component;
					label.setToolTipText(null);
					label.setIcon(null);

					if (TableHeader.get(column) == TableHeader.CHECK) {
						label.setIcon(DBEResources.ICON_DBRELATION);
					}
					return component;
				}
				return null;
			}
		}

		/**
		 * Renders every body cell from the row's ContactLayer. DefaultTableCellRenderer returns
		 * one shared component for all cells, so each call resets icon, text, colours, tooltip and
		 * alignment before filling in the column's content.
		 */
		public class ContactLayerRowRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object o, final boolean isSelected,
					final boolean hasFocus, final int row, final int column) {

				// The super call applies the default selection and focus state; the colours it
				// picks are overwritten further down.
				super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);
				ContactLayer def = mContactLayerListModel.getContactLayer(row);
				
				// A row whose layer is gone or invalid is removed from the model while painting
				// and the table is rebuilt. This cell is returned as the super call left it.
				if (def == null || !def.isValid()) {
					mContactLayerListModel.removeContactLayer(def);
					mContactLayerListModel.rebuildTable();
					return this;
				}

				setIcon(null);
				setText(null);
				setForeground(Color.black);
				setBackground(Color.white);
				setToolTipText(null);
				setHorizontalAlignment(SwingConstants.LEFT);

				// Selected rows use an orange background instead of the look-and-feel selection
				// colour.
				if (isSelected) {
					setBackground(Color.orange);
				}
				
				switch (TableHeader.get(column)) {
					case CHECK : {
						// A zero violation count shows a check icon. Any other count shows an
						// exclamation icon and puts the count in the tooltip, for example
						// "Violation Count: 3".
						setHorizontalAlignment(SwingConstants.CENTER);
						int violationCount = mContactLayerListModel.getViolationCount(row);
						if (violationCount == 0) {
							setIcon(OrbitIcons.CHECK);
						} else {
							setIcon(OrbitIcons.EXCLAMATION);
							setToolTipText(String.format("Violation Count: %d", violationCount));
						}
						break;
					}
					case DEVICEPATH1 : {
						setText(getUsertPathText(def.getDevicePathA()));
						setIcon(DbExplorerPanel.getIconForTemplate(def.getDeviceTemplateA()));
						break;
					}
					case CONTACTLAYER1: {
						setText(def.getContactLayerA().getName());
						break;
					}
					case DEVICEPATH2 : {
						setText(getUsertPathText(def.getDevicePathB()));
						setIcon(DbExplorerPanel.getIconForTemplate(def.getDeviceTemplateB()));
						break;
					}
					case CONTACTLAYER2 : {
						setText(def.getContactLayerB().getName());
						break;
					}
					case HEIGHT : {
						// Height is shown in the dialog's distance unit, the same unit
						// HeightCellEditor uses to read it back.
						setText(getUnitDist().toUserStr(def.getHeight()));
						break;
					}
				}
				return this;
			}
			
			/**
			 * Shows the absolute path when the relative path resolves to one, otherwise the
			 * escaped relative form.
			 */
			private String getUsertPathText(final DevicePath relPath) {
				DevicePath fullPathA = relPath.getAFullPath();
				return (fullPathA == null) ? relPath.escapedString() : fullPathA.toString();
			}
		}

		/**
		 * Mouse handling for the table: a popup menu on the platform's popup trigger, and a
		 * check-details dialog on a double-click in the CHECK column.
		 */
		class TableButtonMouseListener extends MouseAdapter {
			protected JTable table;

			public TableButtonMouseListener(final JTable table) {
				this.table = table;
			}

			/**
			 * The popup trigger is tested on press, release and click because platforms differ on
			 * which of these events carries it.
			 */
			@Override
			public void mousePressed(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopUpMenu(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopUpMenu(e);
				}
			}

			/**
			 * A double-click that is not a popup trigger goes to triggerTableCellAction.
			 */
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopUpMenu(e);
				} else if (e.getClickCount() > 1) {
					triggerTableCellAction(e);
				}
			}

			/**
			 * The row is the y coordinate divided by the fixed row height. With 24-pixel rows, y =
			 * 50 gives 50 / 24 = 2, the third row. Clicks below the last row give an index past
			 * the end, which the callers check.
			 */
			private int getRow(final MouseEvent e) {
				return e.getY() / mTable.getRowHeight();
			}

			/**
			 * Returns -1 when x is past the last column, so such a click never matches column 0.
			 */
			private int getCol(final MouseEvent e) {
				TableColumnModel columnModel = mTable.getColumnModel();
				return columnModel.getColumnIndexAtX(e.getX());
			}

			/**
			 * Clicks below the last row show no menu.
			 */
			private void showPopUpMenu(final MouseEvent e) {
				int mouseRow = getRow(e);
				if (mouseRow >= mTable.getRowCount()) {
					return;
				}
				JPopupMenu pop = getPopupMenu(mouseRow);
				showPopupMenu(e, pop);
			}
			
			/**
			 * Precondition: the row has an engine in the model.
			 */
			private boolean hasViolation(final int mouseRow) {
				return mContactLayerListModel.getCheckEngine(mouseRow).getViolationCount() != 0;
			}
			
			/**
			 * Builds a fresh menu on each click. Checking Details and Generate Contacts appear
			 * only when the clicked row's engine reports violations, even if other rows are
			 * selected. Refresh, Options, Export, Auto-Connect Net and Delete always appear.
			 */
			private JPopupMenu getPopupMenu(final int mouseRow) {
				JPopupMenu pop = new JPopupMenu();
				JMenuItem refreshMenu = getRefreshMenuItem(mouseRow);
				pop.add(refreshMenu);
				pop.addSeparator();
				JMenuItem optionsMenu = getOptionsMenuItem(mouseRow);
				pop.add(optionsMenu);
				
				if (hasViolation(mouseRow)) {
					JMenuItem checkingDetailMenu = getCheckDetailMenuItem(mouseRow);
					pop.add(checkingDetailMenu);
				}
				pop.addSeparator();
				
				if (hasViolation(mouseRow)) {
					JMenuItem contactDevMenu = getGenerateContactDevMenuItem(mouseRow);
					pop.add(contactDevMenu);
				}
				
				JMenuItem exportPinMapMenu = getExportPinMapMenuItem(mouseRow);
				pop.add(exportPinMapMenu);
				JMenuItem autoNetMapMenu = getAutoNetMapMenuItem(mouseRow);
				pop.add(autoNetMapMenu);
				
				JMenu deleteMenu = getDeleteMenu(mouseRow);
				pop.add(deleteMenu);
				
				return pop;
			}

			/**
			 * Opens the contact device factory for the clicked row's layer only, ignoring any
			 * selection. The table is synced when that dialog's window is closing, since the
			 * factory can create or replace contact layers.
			 */
			private JMenuItem getGenerateContactDevMenuItem(final int mouseRow) {
				JMenuItem contactDevMenu = new JMenuItem(new AbstractAction("Generate Contacts") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						ContactLayer cl = mContactLayerListModel.getContactLayer(mouseRow);
						ContactDeviceFactoryUI contactDeviceFactoryDlg = ContactDeviceFactoryUI.createDialog(EditContactLayerUI.this, mDb, cl);
						contactDeviceFactoryDlg.addWindowListener(new WindowAdapter() {
							@Override
							public void windowClosing(final WindowEvent e) {
								mContactLayersPnl.removeInvalidContactLayer();
								mContactLayersPnl.addMissingContactLayer();
								mContactLayersPnl.rebuildTable();
							}
						});
					}
				});
				contactDevMenu.setIcon(DbExplorerPanel.getIconForTemplateType(DeviceTemplate.Type.CONTACT_DEVICE));
				return contactDevMenu;
			}
			
			/**
			 * Groups the two delete actions: one removes contact layers, the other removes the
			 * contacts they map.
			 */
			private JMenu getDeleteMenu(final int mouseRow) {
				JMenu menu = new JMenu("Delete");
				menu.setIcon(OrbitIcons.CROSS);
				
				JMenuItem deleteContactLayerItem = getDeleteContactLayerMenuItem(mouseRow);
				menu.add(deleteContactLayerItem);
				
				JMenuItem deleteContactsItem = getDeleteContactsMenuItem(mouseRow);
				menu.add(deleteContactsItem);
				return menu;
			}

			/**
			 * Deletes the clicked row's layer when nothing is selected, otherwise every selected
			 * layer. The database deletions run inside one DbHistory transaction, and model rows
			 * are removed only after their database deletions.
			 */
			private JMenuItem getDeleteContactLayerMenuItem(final int mouseRow) {
				return new JMenuItem(new AbstractAction("Contact Layer") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						try (DbHistory.DbTransaction dbTransaction = DbHistory.newDbTransaction(getDb(), "Delete contact layer")) {
							if (mTable.getSelectedRowCount() == 0) {
								deleteContactLayer(mouseRow);
								mContactLayerListModel.removeContactLayer(mouseRow);
							} else {
								// Database deletion looks layers up by row index, so it has to run
								// before removeContactLayers shifts the indices.
								int[] selectedRows = mTable.getSelectedRows();
								for (int row : selectedRows) {
									deleteContactLayer(row);
								}
								// removeContactLayers sorts and reverses selectedRows in place,
								// which is harmless here because the loop above has already
								// finished with it.
								mContactLayerListModel.removeContactLayers(selectedRows);
							}			
						}
						mContactLayerListModel.rebuildTable();
					}
				});
			}

			/**
			 * Deletes contacts for the clicked row, or for every selected row, inside one
			 * DbHistory transaction. The table is then rebuilt so that rows whose layers became
			 * invalid are dropped.
			 */
			private JMenuItem getDeleteContactsMenuItem(final int mouseRow) {
				return new JMenuItem(new AbstractAction("Contacts") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						try (DbHistory.DbTransaction dbTransaction = DbHistory.newDbTransaction(getDb(), "Delete contacts")) {
							if (mTable.getSelectedRowCount() == 0) {
								deleteContacts(mouseRow);
							} else {
								int[] selectedRows = mTable.getSelectedRows();
								for (int row : selectedRows) {
									deleteContacts(row);
								}
							}
						}
						mContactLayerListModel.rebuildTable();
					}

					// Handles one row. An invalid layer is only removed from the model. When side
					// B is an abstract contact device the user picks between deleting pins or the
					// device; for any other layer pins are deleted without asking.
					private void deleteContacts(final int row) {
						ContactLayer cl = mContactLayerListModel.getContactLayer(row);
						if (!cl.isValid()) {
							mContactLayerListModel.removeContactLayer(cl);
							return;
						}
						
						DeleteContactUI.DeleteActionType op = DeleteContactUI.DeleteActionType.PIN;
						if (cl.getDevicePathB().getIsAbstractContactDevice()) {
							op = showWarningDialog(cl.getDevicePathB());
						}
						
						if (op == DeleteContactUI.DeleteActionType.PIN) {
							// Pins are deleted by the layer's key string, then the row's checks
							// are rerun.
							DeleteContactUI.cpDeletePins(cl.getKeyStr(), false);
							mContactLayerListModel.refreshCheck(cl);
						} else if (op == DeleteContactUI.DeleteActionType.DEVICE) {
							// Side A and the parent of side B's path are captured first, because
							// the layer is about to be removed from the model and its devices
							// deleted.
							DevicePath devPathA = cl.getDevicePathA();
							Layer layerA = cl.getContactLayerA();
							
							DevicePath devPathB = cl.getDevicePathB().getParent();
							Layer layerB = cl.getContactLayerB();
							
							mContactLayerListModel.removeContactLayer(cl);
							DeleteContactUI.cpDeleteDevs(cl.getKeyStr(), false);
							
							// After the contact device is removed, looks for a layer that joins
							// side A directly to the parent of B, and lists it if it exists and is
							// valid.
							ContactLayer newCl = ContactLayer.get(devPathA, layerA, devPathB, layerB);
							if (newCl != null && newCl.isValid()) {
								mContactLayerListModel.addContactLayer(newCl);
							}
						}
					}

					// Asks only when a main window exists and warning dialogs are not suppressed,
					// offering every DeleteActionType with DEVICE preselected. Without a dialog,
					// DEVICE is chosen.
					private DeleteContactUI.DeleteActionType showWarningDialog(final DevicePath devPath) {
						if (AApp.getApp().getMainWin() != null && !OrbitApp.suppressWaringDialogs()) {
							String title = "Delete Contacts";
							String message = String.format("'%s' is a contact device", devPath);
							Object obj = OrbitApp.showWarningConfirmDialog(message, title, DeleteContactUI.DeleteActionType.values(), DeleteContactUI.DeleteActionType.DEVICE);
							return (DeleteContactUI.DeleteActionType) obj;
						}
						return DeleteContactUI.DeleteActionType.DEVICE;
					}
				});
			}

			/**
			 * Runs net auto-connection for the clicked row, or all selected rows, inside one
			 * DbHistory transaction. Only the NET_MAPPING check is then rerun on those rows before
			 * the rebuild.
			 */
			private JMenuItem getAutoNetMapMenuItem(final int mouseRow) {
				return new JMenuItem(new AbstractAction("Auto-Connect Net") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						List<Integer> targetRows = new LinkedList<>();
						if (mTable.getSelectedRowCount() == 0) {
							targetRows.add(mouseRow);
						} else {
							for (int row : mTable.getSelectedRows()) {
								targetRows.add(row);
							}
						}
						
						try (DbHistory.DbTransaction dbTransaction = DbHistory.newDbTransaction(getDb(), "Auto-Connect Net")) {
							cpAutoNetMap(targetRows);
						}

						// The collected row indices still match because the model is not changed
						// between collecting them and this loop.
						targetRows.forEach(row -> {
							mContactLayerListModel.refreshCheck(row, PinMapCheck.CheckType.NET_MAPPING);
						});
						mContactLayerListModel.rebuildTable();
					}

					// The Cp.exec command text unsets and recreates _netMapGenerator for the
					// current database and adds each row's layer, looked up by key string. It then
					// runs createNetMapFromPinMap and unsets the name again, so a later call
					// starts clean.
					private void cpAutoNetMap(final List<Integer> contactLayers) {
						Cp.exec("unset(\"_netMapGenerator\");");
						Cp.exec("_netMapGenerator = new com.velvevik.orbit.automation.pinMap.NetMapGenerator(curDb());");
						for (int row : contactLayers) {
							ContactLayer contactLayer = mContactLayerListModel.getContactLayer(row);
							String contactLayerStr = String.format("curDb().getByKeyStr(ContactLayer.class, \"%s\")", contactLayer.getKeyStr());
							Cp.exec("_netMapGenerator.addContactLayer(%s)", contactLayerStr);
						}		
						Cp.exec("_netMapGenerator.createNetMapFromPinMap()");
						Cp.exec("unset(\"_netMapGenerator\");");
					}
				});
			}

			/**
			 * Collects the clicked row's layer, or every selected row's layer, and hands the list
			 * to a PinMapExportUI.
			 */
			private JMenuItem getExportPinMapMenuItem(final int mouseRow) {
				return new JMenuItem(new AbstractAction("Export PinMaps Csv") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						List<ContactLayer> contactLayers = new LinkedList<>();
						if (mTable.getSelectedRowCount() == 0) {
							contactLayers.add(mContactLayerListModel.getContactLayer(mouseRow));
						} else {
							for (int row : mTable.getSelectedRows()) {
								contactLayers.add(mContactLayerListModel.getContactLayer(row));
							}
						}
						PinMapExportUI ui = new PinMapExportUI(contactLayers);
						ui.showUI();
					}				
				});
			}
			
			/**
			 * Opens the check details for the selected rows' engines, or for the clicked row's
			 * engine when nothing is selected. Here, table is the same JTable as mTable.
			 */
			private JMenuItem getCheckDetailMenuItem(final int mouseRow) {
				return new JMenuItem(new AbstractAction("Checking Details...") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						List<Integer> rows = Arrays.stream(table.getSelectedRows()).boxed().collect(Collectors.toList());
						if (rows.isEmpty()) {
							rows.add(mouseRow);
						}
						List<PinMapCheck> checkEngines = mContactLayerListModel.getCheckEngine(rows);
						PinMapCheckEngineUI.createDialog(OrbitIO.getMainWindow(), OrbitIO.getApp().getCurrentDb(), checkEngines);
					}
				});
			}
			
			/**
			 * Opens OptionsDlg for the clicked or selected layers. When its window closes, the
			 * check engines of exactly those layers are rebuilt from the options stored on them.
			 */
			private JMenuItem getOptionsMenuItem(final int mouseRow) {
				JMenuItem optionsMenu = new JMenuItem(new AbstractAction("Options") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						List<ContactLayer> contactLayers = new LinkedList<>();
						if (mTable.getSelectedRowCount() == 0) {
							contactLayers.add(mContactLayerListModel.getContactLayer(mouseRow));
						} else {
							for (int row : mTable.getSelectedRows()) {
								contactLayers.add(mContactLayerListModel.getContactLayer(row));
							}
						}
						
						OptionsDlg dlg = new OptionsDlg(mDb, EditContactLayerUI.this, mDefaultOptions, contactLayers);
						dlg.setVisible(true);
						dlg.addWindowListener(new WindowAdapter() {
							@Override
							public void windowClosing(final WindowEvent e) {
								// The rebuild is queued with JavaFX Platform.runLater rather than
								// run directly in the Swing listener.
								Platform.runLater(() -> mContactLayersPnl.reloadCheckEngine(contactLayers));
							}
						});
					}
				});
				optionsMenu.setIcon(DBEResources.ICON_COG_EDIT);
				return optionsMenu;
			}
			
			/**
			 * Regenerates pin maps for the clicked row, or all selected rows, and then reruns
			 * every check on those rows' engines.
			 */
			private JMenuItem getRefreshMenuItem(final int mouseRow) {
				JMenuItem refreshMenu = new JMenuItem(new AbstractAction("Refresh") {
					@Override
					public void actionPerformed(final ActionEvent e) {
						List<Integer> rows = new LinkedList<>();
						if (mTable.getSelectedRowCount() == 0) {
							rows.add(mouseRow);
						} else {
							for (int row : mTable.getSelectedRows()) {
								rows.add(row);
							}
						}
						
						// Pin maps are regenerated before the checks run so that the checks see
						// the new maps. No DbHistory transaction is opened around this, unlike the
						// toolbar Refresh.
						refreshPinMap(rows);
						refreshCheck(rows);
						mContactLayerListModel.rebuildTable();
					}

					private void refreshPinMap(final List<Integer> rows) {
						rows.forEach(row -> {
							ContactLayer contactLayer = mContactLayerListModel.getContactLayer(row);
							cpRecreatePinMaps(contactLayer);
						});
					}

					private void refreshCheck(final List<Integer> rows) {
						rows.forEach(row -> {
							// Precondition: every refreshed row has an engine.
							mContactLayerListModel.getCheckEngine(row).execute();
						});
					}
				});
				refreshMenu.setIcon(OrbitIcons.REFRESH);
				return refreshMenu;
			}

			/**
			 * A null menu is ignored; otherwise the menu opens at the mouse position on the
			 * clicked component.
			 */
			private void showPopupMenu(final MouseEvent e, final JPopupMenu pop) {
				if (pop == null) {
					return;
				}
				pop.show(e.getComponent(), e.getX(), e.getY());
			}

			/**
			 * Only a double-click inside column 0 on an existing row opens the details dialog for
			 * that row's engine.
			 */
			private void triggerTableCellAction(final MouseEvent e) {
				int mouseRow = getRow(e);
				int mouseCol = getCol(e);
				
				if (mouseCol == 0 && mouseRow < mTable.getRowCount()) {	
					PinMapCheck checkEngine = mContactLayerListModel.getCheckEngine(mouseRow);
					PinMapCheckEngineUI.createDialog(OrbitIO.getMainWindow(), OrbitIO.getApp().getCurrentDb(), checkEngine);	
				}		
			}
			
			/**
			 * Both device templates go through resetIsAbstract while this layer still exists, so
			 * the counts include it. The layer is then deleted through a Cp.exec command that
			 * names it.
			 */
			private void deleteContactLayer(final int row) {
				ContactLayer cl = mContactLayerListModel.getContactLayer(row);
				resetIsAbstract(cl.getDeviceTemplateA());
				resetIsAbstract(cl.getDeviceTemplateB());
				Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(cl));
			}
			
			/**
			 * Templates whose source type is ORBITIO_CONTACT are left alone. For other templates,
			 * valid layers that use the template on either side are counted by reference, and the
			 * abstract contact device flag is cleared only when the count exceeds 1. For example,
			 * a template used by this layer alone counts 1 and keeps its flag.
			 */
			private void resetIsAbstract(final DeviceTemplate devT) {
				if (devT.getSourceType() == DeviceTemplate.SourceType.ORBITIO_CONTACT) return;
				long numContactLayer = ContactLayer.getValid(mDb).stream()
					.filter(cl -> cl.getDeviceTemplateA() == devT || cl.getDeviceTemplateB() == devT).count();
				if (numContactLayer > 1) {
					Cp.exec("%s.setIsAbstractContactDevice(false)", CpHelper.getObjCmdStr(devT));
				}
			}
		}
		
		/**
		 * Edits a height as text in the dialog's distance unit, and writes the parsed value back
		 * to the layer when editing stops.
		 */
		@SuppressWarnings("serial")
		public class HeightCellEditor extends AbstractCellEditor implements TableCellEditor {
			protected Unit unit;
			protected JTextField height;

			public HeightCellEditor() {
				unit = getUnitDist();
				height = new JTextField();
			}

			/**
			 * Returns raw text. The model never stores it, because AbstractTableModel's setValueAt
			 * does nothing unless overridden and ContactLayerList does not override it.
			 */
			@Override
			public Object getCellEditorValue() {
				return height.getText();
			}

			/**
			 * Fills the field with the row's current height in user units. An invalid or missing
			 * layer is removed and the table rebuilt, and the field keeps its previous text.
			 */
			@Override
			public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
					final int rowIndex, final int vColIndex) {			
				ContactLayer def = mContactLayerListModel.getContactLayer(rowIndex);
				
				if (def == null || !def.isValid()) {
					mContactLayerListModel.removeContactLayer(def);
					mContactLayerListModel.rebuildTable();
					return height;
				}
				
				height.setText(unit.toUserStr(def.getHeight()));

				// This setValueAt reaches AbstractTableModel's empty implementation, so it changes
				// nothing.
				TableModel model = table.getModel();
				model.setValueAt(value, rowIndex, vColIndex);
				return height;
			}
			
			/**
			 * Accepts only text that AFieldValidator parses as a double; no range is enforced
			 * here.
			 */
			protected boolean validate() {
				boolean isValid = true;
				try {
					AFieldValidator.validateDouble(height);
				} catch (AFieldValidator.AFieldValidationException e) {
					isValid = false;
				}
				return isValid;
			}

			/**
			 * The base stopCellEditing is called first, and invalid text then returns false. Valid
			 * text is converted with unit.fromUserString. When it differs from the stored height,
			 * two Cp.exec commands look up the layer by key string and call setHeight with a long
			 * literal.
			 */
			@Override
			public boolean stopCellEditing() {
				boolean state = super.stopCellEditing();
				if (!validate()) {
					return false;
				}

				// The layer to update is taken from the table's selected row.
				ContactLayer def = mContactLayerListModel.getContactLayer(mTable.getSelectedRow());
				Long fromUserHeight = unit.fromUserString(height.getText());
				if (def.getHeight() != fromUserHeight) {
					Cp.exec("_contactLayer = curDb().getByKeyStr(ContactLayer.class, \"%s\")", def.getKeyStr());
					Cp.exec("_contactLayer.setHeight(%dL)", fromUserHeight);
				}
				return state;
			}
		}
	}

	/**
	 * Check settings at two levels. Defaults are held in the fields and persisted in the
	 * "ContactLayerCheck" Settings, and per-layer values are stored on each ContactLayer through
	 * getValue and setValue under the same keys. For a null layer each getter returns the default.
	 * For a layer lacking the key it writes the default onto the layer and returns it, so the
	 * first read fixes that layer's value.
	 */
	public static class Options {
		private final Db mDb;
		/**
		 * Each Options instance looks up the "ContactLayerCheck" settings when it is created.
		 */
		private Settings settings = Settings.getSettings("ContactLayerCheck");
		
		private boolean checkPinOffset;
		private double  pinMaxOffset;
		
		private boolean checkPinCountMismatch;
		private boolean checkPinDirection;
		private boolean checkPortContact;
		private boolean checkPinName;
		private boolean checkDesignNetName;
		private boolean checkLocalNetName;
		private boolean checkNetMapping;
		private boolean checkNetPersonality;
		private boolean checkRefCompare;
		
		/**
		 * Missing settings fall back to the literals here. Most checks are on; design net name,
		 * local net name, net personality and reference compare are off; and the max offset is
		 * 0.0.
		 */
		public Options(final Db db) {
			mDb = db;
			// Loading Default Setting
			checkPinOffset = (Boolean) settings.getSetting("CheckPinOffset", true);
			pinMaxOffset = (Double) settings.getSetting("CheckPinMaxOffset", 0.0);
			
			checkPinCountMismatch = (Boolean) settings.getSetting("CheckPinCountMismatch", true);
			checkPinDirection = (Boolean) settings.getSetting("CheckPinDirection", true);
			checkPortContact = (Boolean) settings.getSetting("CheckPortContact", true);
			checkPinName = (Boolean) settings.getSetting("CheckPinName", true);
			checkDesignNetName = (Boolean) settings.getSetting("CheckDesignNetName", false);
			checkLocalNetName = (Boolean) settings.getSetting("CheckLocalNetName", false);
			checkNetMapping = (Boolean) settings.getSetting("CheckNetMapping", true);
			checkNetPersonality = (Boolean) settings.getSetting("CheckNetPersonality", false);
			checkRefCompare = (Boolean) settings.getSetting("CheckReferenceCompare", false);
		}
		
		/**
		 * Each setter updates its field and puts the value into Settings. saveDefaultSetting calls
		 * save() once, after all of them.
		 */
		public void setCheckPinMaxOffset(final boolean checkPinOffset, final double pinMaxOffset) {
			this.checkPinOffset = checkPinOffset;
			this.pinMaxOffset = pinMaxOffset;
			settings.putSetting("CheckPinOffset", checkPinOffset);
			settings.putSetting("CheckPinMaxOffset", pinMaxOffset);
		}

		public void setCheckPinCountMismatch(final boolean checkPinCountMismatch) {
			this.checkPinCountMismatch = checkPinCountMismatch;
			settings.putSetting("CheckPinCountMismatch", checkPinCountMismatch);
		}

		public void setCheckPinDirection(final boolean checkPinDirection) {
			this.checkPinDirection = checkPinDirection;
			settings.putSetting("CheckPinDirection", checkPinDirection);
		}
		
		public void setCheckPortContact(final boolean checkPortContact) {
			this.checkPortContact = checkPortContact;
			settings.putSetting("CheckPortContact", checkPortContact);
		}
		
		public void setCheckPinName(final boolean checkPinName) {
			this.checkPinName = checkPinName;
			settings.putSetting("CheckPinName", checkPinName);
		}
		
		public void setCheckDesignNetName(final boolean checkNetName) {
			this.checkDesignNetName = checkNetName;
			settings.putSetting("CheckDesignNetName", checkNetName);
		}
		
		public void setCheckLocalNetName(final boolean checkNetName) {
			this.checkLocalNetName = checkNetName;
			settings.putSetting("CheckLocalNetName", checkNetName);
		}

		public void setCheckNetMapping(final boolean checkNetMapping) {
			this.checkNetMapping = checkNetMapping;
			settings.putSetting("CheckNetMapping", checkNetMapping);
		}

		public void setCheckNetPersonality(final boolean checkNetPersonality) {
			this.checkNetPersonality = checkNetPersonality;
			settings.putSetting("CheckNetPersonality", checkNetPersonality);
		}
		
		public void save() {
			settings.save();
		}
		
		/**
		 * Builds a new PinMapCheck for one layer with each check that the layer's options enable,
		 * and attaches the layer. The pin offset check is a separate PinOffsetCheck that carries
		 * the layer's max offset. The reference CSV check is added only when a reference file is
		 * set. Reading each option may write missing defaults onto the layer.
		 */
		public PinMapCheck getCheckEngine(final ContactLayer contactLayer) {
			PinMapCheck engine = new PinMapCheck(mDb);
			if (isCheckPortContact(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.PORT_CONTACT);
			}
			
			if (isCheckPinOffset(contactLayer)) {
				PinOffsetCheck pinOffsetCheck = new PinOffsetCheck(mDb);
				pinOffsetCheck.setMaxOffset(getPinMaxOffset(contactLayer));
				engine.addCheck(pinOffsetCheck);
			}
			
			if (isCheckPinCountMismatch(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.PIN_COUNT_MISMATCH);
			}
			
			if (isCheckPinDirection(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.PIN_DIRECTION);
			}
			
			if (isCheckPinName(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.PIN_NAME);
			}
			
			if (isCheckDesignNetName(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.DESIGN_NET_NAME);
			}
			if (isCheckLocalNetName(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.LOCAL_NET_NAME);
			}
			
			if (isCheckNetMapping(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.NET_MAPPING);
			}
			
			if (isCheckNetPersonality(contactLayer)) {
				engine.addCheck(PinMapCheck.CheckType.NET_PERSONALITY);
			}
			
			// A layer can have reference compare on but no file, in which case no reference check
			// is added.
			if (isCheckRefCompare(contactLayer)) {
				String csvFile = getRefCompareFile(contactLayer);
				if (csvFile != null) {
					ReferenceCsvCheck refCsvCheck = new ReferenceCsvCheck(mDb);
					refCsvCheck.addCsvFile(contactLayer, csvFile);
					engine.addCheck(refCsvCheck);
				}
			}
			
			// The engine is returned without being run; the caller runs it.
			engine.addContactLayer(contactLayer);
			return engine;
		}
		
		/**
		 * Pattern shared by the getters below: a null layer gives the default, a stored value
		 * wins, and a missing value is first written from the default.
		 */
		private boolean isCheckPinOffset(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkPinOffset;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckPinOffset", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckPinOffset", checkPinOffset);
				return checkPinOffset;
			}
			return objValue.booleanValue();
		}
		
		private double getPinMaxOffset(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return pinMaxOffset;
			}
			// Read as a Double; it is written through cpSetContactLayerValue's double overload.
			Double objValue = (Double) contactLayer.getValue("CheckPinMaxOffset", Double.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckPinMaxOffset", pinMaxOffset);
				return pinMaxOffset;
			}
			return objValue.doubleValue();
		}
		
		private boolean isCheckPinCountMismatch(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkPinCountMismatch;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckPinCountMismatch", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckPinCountMismatch", checkPinCountMismatch);
				return checkPinCountMismatch;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckPinDirection(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkPinDirection;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckPinDirection", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckPinDirection", checkPinDirection);
				return checkPinDirection;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckPortContact(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkPortContact;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckPortContact", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckPortContact", checkPortContact);
				return checkPortContact;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckPinName(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkPinName;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckPinName", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckPinName", checkPinName);
				return checkPinName;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckDesignNetName(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkDesignNetName;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckDesignNetName", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckDesignNetName", checkDesignNetName);
				return checkDesignNetName;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckLocalNetName(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkLocalNetName;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckLocalNetName", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckLocalNetName", checkLocalNetName);
				return checkLocalNetName;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckNetMapping(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkNetMapping;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckNetMapping", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckNetMapping", checkNetMapping);
				return checkNetMapping;
			}
			return objValue.booleanValue();
		}
		
		private boolean isCheckNetPersonality(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return checkNetPersonality;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckNetPersonality", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckNetPersonality", checkNetPersonality);
				return checkNetPersonality;
			}
			return objValue.booleanValue();
		}
		
		/**
		 * Unlike the other getters, a null layer gives false rather than checkRefCompare, so the
		 * defaults dialog always opens with reference compare off.
		 */
		private boolean isCheckRefCompare(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return false;
			}
			Boolean objValue = (Boolean) contactLayer.getValue("CheckReferenceCompare", Boolean.class);
			if (objValue == null) {
				cpSetContactLayerValue(contactLayer, "CheckReferenceCompare", checkRefCompare);
				return checkRefCompare;
			}
			return objValue.booleanValue();
		}
		
		/**
		 * Takes the file from the layer's getRefPinMapCsv; a null layer gives null.
		 */
		private String getRefCompareFile(final ContactLayer contactLayer) {
			if (contactLayer == null) {
				return null;
			}
			return contactLayer.getRefPinMapCsv();
		}
	}

	/**
	 * Toolbar with three buttons: Refresh, default options, and net auto-connect for the whole
	 * database.
	 */
	private class ToolsBarPanel extends JPanel {
		JButton refreshBtn;
		JButton defaultOptionsBtn;
		JButton autoNetMapBtn;

		public ToolsBarPanel() {
			GridBagManager l = new GridBagManager(EditContactLayerUI.ToolsBarPanel.this);

			refreshBtn = createJButton(OrbitIcons.REFRESH);
			refreshBtn.setToolTipText("Refresh");
			refreshBtn.addActionListener(getRefreshActionListener());
			l.add(refreshBtn, GridBagManager.LEFT);
			
			defaultOptionsBtn = createJButton(DBEResources.ICON_COG_EDIT);
			defaultOptionsBtn.setToolTipText("Edit options");
			defaultOptionsBtn.addActionListener(getShowOptionsUIActionListener());
			l.add(defaultOptionsBtn, GridBagManager.LEFT);
		
			autoNetMapBtn = createJButton(OrbitIcons.NETMAP);
			autoNetMapBtn.setToolTipText("Auto-connect net for all contactLayers");
			autoNetMapBtn.addActionListener(getAutoNetMapActionListener());
			l.add(autoNetMapBtn, GridBagManager.LEFT);
			
			l.addFillX();
			EditContactLayerUI.ToolsBarPanel.this.setMinimumSize(EditContactLayerUI.ToolsBarPanel.this.getPreferredSize());
		}

		/**
		 * Regenerates the pin maps of every valid layer inside one DbHistory transaction, then
		 * reloads the table, which builds and runs new engines for all rows.
		 */
		private ActionListener getRefreshActionListener() {
			return (e) -> {
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(getDb(), "Refresh")) {
					ContactLayer.getValid(mDb).stream().forEach(contactLayer -> {
						cpRecreatePinMaps(contactLayer);
					});
				}
				// Reload happens after the transaction block has closed.
				mContactLayersPnl.loadDb();
			};
		}

		/**
		 * Opens OptionsDlg with no layers, which is defaults mode. Engines already in the table
		 * are not rebuilt afterwards.
		 */
		private ActionListener getShowOptionsUIActionListener() {
			return (e) -> {
				OptionsDlg dlg = new OptionsDlg(mDb, EditContactLayerUI.this, mDefaultOptions);
				dlg.setVisible(true);
			};
		}
		
		/**
		 * Runs net auto-connection for the whole database in one DbHistory transaction, then
		 * reruns only NET_MAPPING on every engine.
		 */
		private ActionListener getAutoNetMapActionListener() {
			return (e) -> {
				try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(getDb(), "Auto-connect Net")) {
					Cp.exec("com.velvevik.orbit.automation.pinMap.NetMapGenerator.execute(curDb(), false)");
				}
				mContactLayersPnl.refershChecks(PinMapCheck.CheckType.NET_MAPPING);
				mContactLayersPnl.rebuildTable();
			};
		}

		/**
		 * Creates a 25 by 25 icon button.
		 */
		private JButton createJButton(final Icon icon) {
			JButton toggleBtn = new JButton(icon);
			toggleBtn.setPreferredSize(new Dimension(25, 25));
			toggleBtn.setOpaque(false);
			toggleBtn.setBackground(Color.WHITE);
			return toggleBtn;
		}
	}
	
	/**
	 * Document-modal dialog for editing check options. With an empty layer list it edits the
	 * shared defaults; with layers it edits the options stored on those layers and shows the first
	 * layer's values.
	 */
	public static class OptionsDlg extends DbDialog {
		private final Options mDefaultOptions;
		private CheckingPanel checkingPanel;
		private List<ContactLayer> contactLayers;
		
		protected OptionsDlg(final Db db, final Window owner, final Options options) {
			this(db, owner, options, Collections.emptyList());
		}

		protected OptionsDlg(final Db db, final Window owner, final Options options, final ContactLayer contactLayer) {
			this(db, owner, options, AUtil.arrayList(contactLayer));
		}
		
		/**
		 * contactLayers must be assigned before initializePanel, because CheckingPanel's
		 * constructor reads its size.
		 */
		public OptionsDlg(final Db db, final Window owner, final Options options, final List<ContactLayer> contactLayers) {
			super(db, owner, "Options", Dialog.ModalityType.DOCUMENT_MODAL);
			this.contactLayers = contactLayers;
			mDefaultOptions = options;
			initializePanel();
		}

		private void initializePanel() {
			GridBagManager l = GridBagManager.layout(this);

			checkingPanel = new CheckingPanel();
			l.add(checkingPanel, GridBagManager.FILLX);
			// The checkboxes are filled right after the panel is built.
			loadSetting();
			l.newline();

			l.pushFillXRemainX();
			l.addFillX();
			JButton btnOk = (JButton) l.add(new JButton("Ok"));
			btnOk.addActionListener(getOkActionListener());
			JButton btnCancel = (JButton) l.add(new JButton("Close"));
			l.pop();
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
			pack();
			setMinimumSize(getMinimumSize());
			UIUtil.center(this);
		}

		/**
		 * Ok saves and then closes; Close only closes, dropping any checkbox changes.
		 */
		protected ActionListener getOkActionListener() {
			return (e) -> {
				saveSetting();
				UIUtil.closeWindow(OptionsDlg.this);
			};
		}

		public void loadSetting() {
			checkingPanel.loadSetting();
		}

		/**
		 * Layer values are written by Cp.exec commands inside one DbHistory transaction. The
		 * method always returns true.
		 */
		public boolean saveSetting() {
			try (DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(getDb(), "Save contact layer settings")) {
				checkingPanel.saveSetting();
			}
			return true;
		}

		@SuppressWarnings("serial")
		private class CheckingPanel extends JPanel {
			private JCheckBox pinOffsetButton = new JCheckBox("Pin offset");
			private JTextField mTxtMaxOffset = new JTextField(5);
			private JCheckBox pinCountMismatchButton = new JCheckBox("Pin count mismatch");
			private JCheckBox pinDirectionButton = new JCheckBox("Pin direction");
			private JCheckBox portContactButton = new JCheckBox("Pin contact");
			private JCheckBox pinNameButton = new JCheckBox("Pin name");
			private JCheckBox designNetNameButton = new JCheckBox("Design net name");
			private JCheckBox localNetNameButton = new JCheckBox("Local net name");
			private JCheckBox netMappingButton = new JCheckBox("Net mapping");
			private JCheckBox netPersonalityButton = new JCheckBox("Net personality");
			protected JCheckBox refCompareButton = new JCheckBox("Reference pin map");
			protected AFileChooserControl refFileChooser = new AFileChooserControl();		
			
			public CheckingPanel() {
				setBorder(BorderFactory.createTitledBorder("Checking"));
				GridBagManager l = new GridBagManager(CheckingPanel.this);
				
				portContactButton.setToolTipText("Check if the port on the contact layer has a contact pad.");
				l.add(portContactButton, GridBagManager.LEFT);
				l.newline();
				
				JPanel pinOffsetPanel = new JPanel();
				pinOffsetButton.setToolTipText("Check the offset of contact pin based on center of pad.");
				pinOffsetPanel.add(pinOffsetButton, GridBagManager.LEFT.noInsets());
				pinOffsetPanel.add(mTxtMaxOffset, GridBagManager.LEFT.noInsets());
				pinOffsetPanel.setMinimumSize(pinOffsetPanel.getMinimumSize());
				l.add(pinOffsetPanel, GridBagManager.LEFT.noInsets());
				l.newline();
				
				pinCountMismatchButton.setToolTipText("Check if a pin has only one contact pin.");
				l.add(pinCountMismatchButton, GridBagManager.LEFT);
				l.newline();
				
				pinDirectionButton.setToolTipText("Check if dircetion of two contact pins.");
				l.add(pinDirectionButton, GridBagManager.LEFT);
				l.newline();
				
				pinNameButton.setToolTipText("Check if the pin name of contact pins match.");
				l.add(pinNameButton, GridBagManager.LEFT);
				l.newline();
				
				designNetNameButton.setToolTipText("Check the name of the net at the design(substrate instance) level.");
				l.add(designNetNameButton, GridBagManager.LEFT);
				l.newline();
				
				localNetNameButton.setToolTipText("Check the name of the net at the contact device level.");
				l.add(localNetNameButton, GridBagManager.LEFT);
				l.newline();
				
				netMappingButton.setToolTipText("Check if physical connectivity match to logic connectivity.");
				l.add(netMappingButton, GridBagManager.LEFT);
				l.newline();
				
				l.add(netPersonalityButton, GridBagManager.LEFT);
				l.newline();
				
				// The reference CSV controls are added only when the dialog edits exactly one
				// layer. The chooser is enabled only while its checkbox is ticked.
				if (contactLayers.size() == 1) {
					JPanel externalCsvPanel = new JPanel();
					refCompareButton.setToolTipText("Compare the csv file with the current design");
					refFileChooser.addChoosableFileFilter(AFileFilter.CSV);
					refFileChooser.setUseSaveChooser(false);
					refFileChooser.setEnabled(false);
					externalCsvPanel.add(refCompareButton, GridBagManager.LEFT.noInsets());
					externalCsvPanel.add(refFileChooser, GridBagManager.LEFT.noInsets());
					l.add(externalCsvPanel, GridBagManager.LEFT.noInsets());
					l.newline();
					
					refCompareButton.addActionListener(e -> {
						refFileChooser.setEnabled(refCompareButton.isSelected());
					});
				}
				
				l.addFillX();
				setMinimumSize(getPreferredSize());
			}
			
			private boolean checkPinCountMismatch() {
				return pinCountMismatchButton.isSelected();
			}
			
			private boolean checkNetMapping() {
				return netMappingButton.isSelected();
			}
			
			private boolean checkNetPersonality() {
				return netPersonalityButton.isSelected();
			}
			
			private boolean checkPinDirection() {
				return pinDirectionButton.isSelected();
			}
			
			private boolean checkPinName() {
				return pinNameButton.isSelected();
			}
			
			private boolean checkDesignNetName() {
				return designNetNameButton.isSelected();
			}
			
			private boolean checkLocalNetName() {
				return localNetNameButton.isSelected();
			}
			
			private boolean checkPortContact() {
				return portContactButton.isSelected();
			}
			
			private boolean checkPinOffset() {
				return pinOffsetButton.isSelected();
			}
			
			/**
			 * Returns the field's value when it parses as a non-negative double, otherwise 0.
			 * "2.5" gives 2.5; "-1" gives 0 after the non-negative check throws; "abc" gives 0.
			 */
			private double getPinMaxOffset() {
				double maxOffset = 0;
				try {
					MutableDouble d = new MutableDouble();
				    String s = AFieldValidator.validateDouble(mTxtMaxOffset.getText(), mTxtMaxOffset, d);
					if (d.getValue() < 0) {
						throw AFieldValidator.createException(s, "non-negative", null, mTxtMaxOffset);
					}
					
					maxOffset = Double.parseDouble(mTxtMaxOffset.getText());					
				} catch (AFieldValidator.AFieldValidationException e) {
					return 0;
				}
				return maxOffset;
			}
			
			private boolean checkRefCompare() {
				return refCompareButton.isSelected();
			}
			
			private String getRefFile() {
				return refFileChooser.getPath();
			}
			
			/**
			 * The first layer stands for all of them, and with no layers the getters return the
			 * defaults. Reading a layer's values may write missing defaults onto it.
			 */
			public void loadSetting() {
				ContactLayer contactLayer = contactLayers.isEmpty() ? null : contactLayers.get(0);
				
				portContactButton.setSelected(mDefaultOptions.isCheckPortContact(contactLayer));
				pinOffsetButton.setSelected(mDefaultOptions.isCheckPinOffset(contactLayer));
				mTxtMaxOffset.setText(Double.toString(mDefaultOptions.getPinMaxOffset(contactLayer)));
				
				pinCountMismatchButton.setSelected(mDefaultOptions.isCheckPinCountMismatch(contactLayer));
				pinDirectionButton.setSelected(mDefaultOptions.isCheckPinDirection(contactLayer));
				pinNameButton.setSelected(mDefaultOptions.isCheckPinName(contactLayer));
				designNetNameButton.setSelected(mDefaultOptions.isCheckDesignNetName(contactLayer));
				localNetNameButton.setSelected(mDefaultOptions.isCheckLocalNetName(contactLayer));
				netMappingButton.setSelected(mDefaultOptions.isCheckNetMapping(contactLayer));
				netPersonalityButton.setSelected(mDefaultOptions.isCheckNetPersonality(contactLayer));
				
				refCompareButton.setSelected(mDefaultOptions.isCheckRefCompare(contactLayer));
				refFileChooser.setEnabled(mDefaultOptions.isCheckRefCompare(contactLayer));
				refFileChooser.setPath(mDefaultOptions.getRefCompareFile(contactLayer));
			}

			/**
			 * Defaults mode saves the defaults and also writes them onto every valid layer,
			 * overwriting per-layer choices. Layer mode writes only to the listed layers.
			 */
			public void saveSetting() {
				if (contactLayers.isEmpty()) {
					saveDefaultSetting();
					saveGlobalSetting();
				} else {
					saveContactLayerSetting();
				}
			}
			
			/**
			 * Reference compare is not part of the defaults and is not set here.
			 */
			private void saveDefaultSetting() {	
				mDefaultOptions.setCheckPortContact(checkPortContact());
				mDefaultOptions.setCheckPinMaxOffset(checkPinOffset(), getPinMaxOffset());
				
				mDefaultOptions.setCheckPinCountMismatch(checkPinCountMismatch());
				mDefaultOptions.setCheckPinDirection(checkPinDirection());
				mDefaultOptions.setCheckPinName(checkPinName());
				mDefaultOptions.setCheckDesignNetName(checkDesignNetName());
				mDefaultOptions.setCheckLocalNetName(checkLocalNetName());
				
				mDefaultOptions.setCheckNetMapping(checkNetMapping());
				mDefaultOptions.setCheckNetPersonality(checkNetPersonality());
				
				mDefaultOptions.save();
			}
			
			private void saveGlobalSetting() {
				ContactLayer.getValid(mDb).forEach(this::saveContactLayerSetting);
			}

			private void saveContactLayerSetting() {
				contactLayers.forEach(this::saveContactLayerSetting);
			}

			/**
			 * Writes every option onto one layer, including reference compare. The path from the
			 * chooser is stored under ReferenceCompareFile.
			 */
			private void saveContactLayerSetting(final ContactLayer contactLayer) {
				cpSetContactLayerValue(contactLayer, "CheckPinOffset", checkPinOffset());
				cpSetContactLayerValue(contactLayer, "CheckPinMaxOffset", getPinMaxOffset());
				
				cpSetContactLayerValue(contactLayer, "CheckPinCountMismatch", checkPinCountMismatch());
				cpSetContactLayerValue(contactLayer, "CheckPinDirection", checkPinDirection());			
				cpSetContactLayerValue(contactLayer, "CheckPortContact", checkPortContact());
				cpSetContactLayerValue(contactLayer, "CheckPinName", checkPinName());
				cpSetContactLayerValue(contactLayer, "CheckDesignNetName", checkDesignNetName());
				cpSetContactLayerValue(contactLayer, "CheckLocalNetName", checkLocalNetName());
				cpSetContactLayerValue(contactLayer, "CheckNetMapping", checkNetMapping());
				cpSetContactLayerValue(contactLayer, "CheckNetPersonality", checkNetPersonality());
				cpSetContactLayerValue(contactLayer, "CheckReferenceCompare", checkRefCompare());
				cpSetContactLayerValue(contactLayer, "ReferenceCompareFile", getRefFile());
			}
		}
	}
	
	/**
	 * Application-modal dialog that creates a contact layer from two device path and layer
	 * choices. Add can be pressed repeatedly because it does not close the dialog.
	 */
	public static class AddContactLayerDlg extends DbDialog {
		DevPathAndLayerPanel devPathAndLayerPanel1;
		DevPathAndLayerPanel devPathAndLayerPanel2;
		
		public AddContactLayerDlg(final Db db, final Window owner){
			super(db, owner, "Add Contact Layer", Dialog.ModalityType.APPLICATION_MODAL);
			GridBagManager l = GridBagManager.layout(this);
			devPathAndLayerPanel1 = new DevPathAndLayerPanel(db, "Contact Device 1");
			devPathAndLayerPanel2 = new DevPathAndLayerPanel(db, "Contact Device 2");
			
			l.add(devPathAndLayerPanel1, GridBagManager.FILLX);
			
			l.add(devPathAndLayerPanel2, GridBagManager.FILLX);
			l.newline();
			
			l.pushFillXRemainX();
			l.addFillX();
				
			JButton btnOk = (JButton) l.add(new JButton("Add"));
			btnOk.addActionListener(getAddActionListener());

			JButton btnCancel = (JButton) l.add(new JButton("Close"));
			l.pop();
			UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
			pack();
			setMinimumSize(getMinimumSize());
			UIUtil.center(this);
		}
		
		/**
		 * Ignores the click unless both panels have a device path and a layer. Paths that are
		 * equal as strings are rejected with a logged error.
		 */
		protected ActionListener getAddActionListener() {
			return e -> {
				if (devPathAndLayerPanel1.getDevicePath() == null || devPathAndLayerPanel2.getDevicePath() == null ||
						devPathAndLayerPanel1.getLayer() == null || devPathAndLayerPanel2.getLayer() == null) {
					return;
				} else {
					String devicePathAStr = devPathAndLayerPanel1.getDevicePath().toString();
					String devicePathBStr = devPathAndLayerPanel2.getDevicePath().toString();
					if (devicePathAStr.equals(devicePathBStr)) {
						ALog.logError("Cannot set a contact layer with the same devicePath. Need to Choose two different devicePaths.");
						return;
					}
					
					String layerAName = devPathAndLayerPanel1.getLayer().getName();
					String layerBName = devPathAndLayerPanel2.getLayer().getName();
					
					// The layer is created by a Cp.exec command from the path strings and layer
					// names. The result is kept under _contactLayer, which the commands that
					// follow test for null.
					Cp.exec("_contactLayer = com.velvevik.acl.db.std.ContactLayer.create(curDb(), \"%s\", \"%s\", \"%s\", \"%s\");",
							devicePathAStr, layerAName, devicePathBStr, layerBName);
					
					// The templates of sides marked abstract get their abstract contact device
					// flag set.
					if (devPathAndLayerPanel1.isAbstract()) { 
						setDevTAbstract(devPathAndLayerPanel1.getDevicePath().getDeviceTemplate());
					}
					if (devPathAndLayerPanel2.isAbstract()) {
						setDevTAbstract(devPathAndLayerPanel2.getDevicePath().getDeviceTemplate());
					}
						
					// Pin maps are generated from physical contact before the layer is looked up,
					// so the warning check below sees them.
					createPinMapFromPhysicalContact();
					ContactLayer contactLayer = getContactLayer();
					
					// Port contacts are checked, and a contact device offered, only when neither
					// side is abstract.
					if (!devPathAndLayerPanel1.isAbstract() && !devPathAndLayerPanel2.isAbstract()) {
						ContactDeviceWarning.check(this, mDb, contactLayer);
					}
				}
			};
		}
		
		private void setDevTAbstract(final DeviceTemplate devT) {
			Cp.exec("if ( _contactLayer != null) %s.setIsAbstractContactDevice(true)", CpHelper.getObjCmdStr(devT));
		}
		
		private void createPinMapFromPhysicalContact() {
			Cp.exec("if ( _contactLayer != null) " + 
				"com.velvevik.orbit.automation.pinMap.PinMapGenerator.createPinMapFromPhysicalContact(curDb(), _contactLayer)");
		}
		
		/**
		 * Looks the new layer up from the current selections. The result may be null, and
		 * ContactDeviceWarning.check ignores a null layer.
		 */
		private ContactLayer getContactLayer() {
			return ContactLayer.get(devPathAndLayerPanel1.getDevicePath(), devPathAndLayerPanel1.getLayer(), devPathAndLayerPanel2.getDevicePath(), devPathAndLayerPanel2.getLayer());
		}
	}

	/**
	 * One side of a contact layer: a device path chooser filtered to contact device types, a layer
	 * chooser, and an abstract checkbox that is preset each time a device is picked.
	 */
	@SuppressWarnings("serial")
	protected static class DevPathAndLayerPanel extends JPanel {
		private JCheckBox abstractCheckBox;
		protected LayerChooser.LCPanel layerChooser = new LayerChooser.LCPanel();
		protected DevicePathChooser.Panel deviceChooser;
		
		public DevPathAndLayerPanel(final Db db, final String title) {
			setBorder(BorderFactory.createTitledBorder(title));
			GridBagManager l = new GridBagManager(DevPathAndLayerPanel.this);

			deviceChooser = newDevicePathChooser(db);
			ASplitPane outerSplit = new ASplitPane(ASplitPane.HORIZONTAL_SPLIT, deviceChooser, layerChooser);
			// The divider starts 200 pixels from the left.
			outerSplit.setDividerLocation(200);
			l.add(outerSplit, GridBagManager.FILLX);
			l.newline();
			
			abstractCheckBox = new JCheckBox("Abstract contact device");
			abstractCheckBox.setToolTipText("Mark the contact device as an abstract device that is not a substrate instance.");
			l.add(abstractCheckBox, GridBagManager.FILLX);
			l.newline();
			l.addFillX();
			setMinimumSize(getPreferredSize());
		}

		public void setSelectedPath(final DevicePath devPath) {
			deviceChooser.setSelectedPath(devPath);
		}

		public void setSelectedLayer(final Layer layer) {
			layerChooser.setSelectedLayer(layer);
		}
		
		public boolean isAbstract() {
			return abstractCheckBox.isSelected();
		}
		
		private DevicePathChooser.Panel newDevicePathChooser(final Db db) {
			return new DevicePathChooser.Panel(db, FILTER_CONTACT_TYPE) {
				@SuppressWarnings("synthetic-access")
				@Override
				protected void fireDeviceSelected(final DevicePath p) {
					// A null selection is ignored entirely, leaving the layer chooser and the
					// checkbox as they were.
					if (p == null) return;
					super.fireDeviceSelected(p);
					// Flipped devices list their layers bottom first; others list them top first.
					Comparator<Layer> layerComparator = p.getFlipped() ? Layer.BottomFirstSort : Layer.TopFirstSort; 
					DevPathAndLayerPanel.this.layerChooser.setSortComparator(layerComparator);			
					DevPathAndLayerPanel.this.layerChooser.setSubstrate(p.getSubstrate());
					
					DevPathAndLayerPanel.this.abstractCheckBox.setSelected(DevPathAndLayerPanel.this.getIsDefaultAbstract(p));
				}
			};
		}
		
		/**
		 * A template is abstract by default if it is already abstract or comes from an
		 * ORBITIO_CONTACT source. Otherwise the device and its parent must both exist and the
		 * parent must not be a GROUP. It is then abstract only when both are substrate devices on
		 * the same substrate with different types.
		 */
		private boolean getIsDefaultAbstract(final DevicePath devPath) {
			if (devPath.getDeviceTemplate().getIsAbstractContactDevice()) {
				return true;
			}
			
			if (devPath.getDeviceTemplate().getSourceType() == DeviceTemplate.SourceType.ORBITIO_CONTACT) {
				return true;
			}
			
			Device dev = devPath.getDevice();
			Device parentDev = devPath.getParent().getDevice(); 
			if (dev == null || parentDev == null || parentDev.getType() == DeviceTemplate.Type.GROUP) {
				return false;
			}
			
			Substrate substrate = dev.getSubstrate();
			Substrate parentSubstrate = parentDev.getSubstrate();
			DeviceTemplate.Type type = dev.getType();
			DeviceTemplate.Type parentType = parentDev.getType();
			
			return dev.getIsSubstrate() && parentDev.getIsSubstrate() && substrate == parentSubstrate && type != parentType;
		}
		
		protected DevicePath getDevicePath() { return deviceChooser.getSelectedPath();}
		protected Layer getLayer() { return layerChooser.getSelectedLayer();}	
	}

	/**
	 * Runs a port contact check on a new layer and, when ports lack contacts, offers to open the
	 * contact device factory.
	 */
	public static class ContactDeviceWarning {
		private Window owner;
		private Db db;
		private ContactLayer contactLayer;
		
		/**
		 * A null database or layer does nothing.
		 */
		public static void check(Window owner, Db db, ContactLayer contactLayer) {
			if (db == null || contactLayer == null) {
				return;
			}
			
			ContactDeviceWarning contactDeviceWarning = new ContactDeviceWarning(owner, db, contactLayer);
			contactDeviceWarning.checkContactPins();
		}
		
		private ContactDeviceWarning(Window owner, Db db, ContactLayer contactLayer) {
			this.owner = owner;
			this.db = db;
			this.contactLayer = contactLayer;
		}
		
		private void checkContactPins() {
			assert contactLayer != null;
			
			PortContactCheck check = new PortContactCheck(db);
			check.addContactLayer(contactLayer);
			check.execute();
			if (check.getViolationCount() != 0) {
				showContactPinsWarning();
			}
		}

		/**
		 * With no main window, or with warnings suppressed, the answer defaults to yes and the
		 * factory dialog opens without asking.
		 */
		private void showContactPinsWarning() {
			int op = JOptionPane.YES_OPTION;
			if (AApp.getApp().getMainWin() != null && !OrbitApp.suppressWaringDialogs()) {
				String message = "Contact pins mismatch. Create a contact device?";
				op = OrbitApp.showWarningConfirmDialog(message, "Contact Device");
			}

			if (op == JOptionPane.YES_OPTION) { 
				showContactDeviceFactoryDlg();
			}
		}
		
		private void showContactDeviceFactoryDlg() {
			ContactDeviceFactoryUI.createDialog(owner, db, contactLayer);
		}
	}
	

	/**
	 * The three overloads format a setValue command for Cp.exec that names the layer and the
	 * field; this one prints the boolean as true or false.
	 */
	private static void cpSetContactLayerValue(final ContactLayer contactLayer, final String fieldName, final boolean value) {
		Cp.exec("%s.setValue(\"%s\", %b)", CpHelper.getObjCmdStr(contactLayer), fieldName, value);
	}
	
	/**
	 * %f prints six decimals, so 2.5 becomes 2.500000.
	 */
	private static void cpSetContactLayerValue(final ContactLayer contactLayer, final String fieldName, final double value) {
		Cp.exec("%s.setValue(\"%s\", %f)", CpHelper.getObjCmdStr(contactLayer), fieldName, value);
	}
	
	/**
	 * The value is put between quotes as given; a null value formats as null inside the quotes.
	 */
	private static void cpSetContactLayerValue(final ContactLayer contactLayer, final String fieldName, final String value) {
		Cp.exec("%s.setValue(\"%s\", \"%s\")", CpHelper.getObjCmdStr(contactLayer), fieldName, value);
	}
	
	/**
	 * Unsets _contactLayer, looks the layer up by key string, deletes its pin maps, regenerates
	 * them from physical contact, and unsets the name again.
	 */
	private static void cpRecreatePinMaps(final ContactLayer contactLayer) {
		Cp.exec("unset(\"_contactLayer\");");
		Cp.exec("_contactLayer = curDb().getByKeyStr(ContactLayer.class, \"%s\")", contactLayer.getKeyStr());	
		Cp.exec("com.velvevik.acl.db.std.PinMap.delete(_contactLayer)");
		Cp.exec("com.velvevik.orbit.automation.pinMap.PinMapGenerator.createPinMapFromPhysicalContact(" +
			"curDb(), _contactLayer)");
		Cp.exec("unset(\"_contactLayer\");");
	}
}
