/*
 * Presents a dashboard that turns each IO-bearing floorplan of the selected device into an
 * editable bundling instruction toward its parent device, then drives the bundling engine with
 * those instructions. createDialog stores the static base path that every inner class, editor and
 * helper reads, and it must run before init builds the table, the column editors and the pin
 * counts. Each table row is an Instruction held by InstructionListModel; cells show and edit its
 * fields directly, and edits trigger recomputation of the required and available pin totals and of
 * the side-by-personality allocation map shown in StatsDisplay. Run, Clear and window closing
 * change the database only through Cp.exec command strings, and Run does so inside one
 * DbTransaction. Table settings round-trip through CSV, either as a user file or as a text value
 * on the base device template that is written when the window closes and read back when the table
 * is next built.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Floorplan.InvalidDataException;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Personality.Type;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.TemplateListRenderer;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.PortPairOpt.OptimizerAlgo;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.PinSpreadOptimizer.PinSpreadAlgo;
import com.velvevik.orbit.automation.PinSpreadOptimizer.PinSpreadRegistry;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;

/**
 * A dialog that gives the user a dashboard for automated bundling.
 * 
 */
public class AutoBundleDlg extends DbDialog {

	// UI components
	protected JComboBox<DeviceTemplate> mFromDevice;
	protected JComboBox<DeviceTemplate> mToDevice;
	protected JTextField mNumReqPins;
	protected JTextField mNumAvaPins;
	private JTextField mWireWidth;
	private JTextField mWireClearance;
	/**
	 * Shown only while updatePinCounts finds fewer available than required pins, and hidden again
	 * as soon as the counts balance.
	 */
	protected JLabel mWarnPins;
	protected JTable mTable;
	protected JButton mExportButton;
	protected JButton mImportButton;
	protected JButton mStatsButton;
	protected JButton mClearUnlockedButton;
	protected JButton mRunButton;
	protected JButton mUpButton;
	protected JButton mDownButton;
	protected JCheckBox mAllowSteal;
    /**
     * Default header renderer captured in init. ColumnHeaderRender delegates to it and restyles
     * the result, so it must be set before the table header paints.
     */
    protected TableCellRenderer tcr;
    
    /**
     * Sole holder of the instruction rows. Editors, renderers, actions and the CSV helpers all
     * reach instructions through it rather than through cell values.
     */
    protected InstructionListModel mInstructionListModel;
	
	// Column numbers
    static final int lockedColumn = 0;
    /**
     * These indices, starting with lockedColumn above, must stay in step with
     * InstructionListModel.columnNames. init also stores each index as the column identifier, and
     * every renderer, editor and popup dispatches on these numbers.
     */
    static final int bundleItColumn = 1;
    static final int fromFloorplanColumn = 2;
    static final int fromSideColumn = 3;
    static final int toSideColumn = 4;
    static final int toPersonalityColumn = 5;
    static final int signalPinsColumn = 6;
    static final int extraPinsColumn = 7;
    static final int unfilledPinsColumn = 8;
    static final int diffPairColumn = 9;
    static final int spreadColumn = 10;


    /**
     * Initial text of the wire fields. The text is passed to the engine and saved to CSV exactly
     * as typed, without parsing.
     */
    public static final String AUTO_BUNDLE_DEFAULT_WIRE_WIDTH = "20";
    public static final String AUTO_BUNDLE_DEFAULT_WIRE_CLEARANCE = "20";
    /**
     * Appended to the java.io.tmpdir property with no separator added. attachCsvFile writes to
     * this file, parses it and then deletes it.
     */
    public static final String AUTO_BUNDLE_TEMP_CSV_FILE = "abt_temp.csv";
    /**
     * Key of the template value that holds the saved table. saveCsvAttachment writes it and
     * loadCsvAttachment reads it from the base device template.
     */
    public static final String AUTO_BUNDLE_CSV_FIELD = "ab.csv";
    public static final Icon ICON_ARROW_UP = OrbitIcons.UP;
    public static final Icon ICON_ARROW_DN = OrbitIcons.DOWN;

	/**
	 * Points at the most recent dialog made by createDialog.
	 */
	static AutoBundleDlg theDialog = null;
	
	// We need the UI to know what the associated view is
	protected static DesignView2D mView = null;
	
	// Base device path from which all other device paths are derived
	static DevicePath mBasePath;
	
	// Assigned messages for buttons
	protected final String LOCKALL = "Lock all";
	/**
	 * Labels of the header popup items, together with LOCKALL above. HeaderPopupListener maps them
	 * to setLockAll and setBundleAll.
	 */
	protected final String UNLOCKALL = "Unlock all";	
	protected final String BUNDLEALL = "Bundle all";
	protected final String BUNDLENONE = "Bundle none";

	// Pin spread algorithms
	List<PinSpreadAlgo> mPDList = new LinkedList<PinSpreadAlgo>();
	
	// Floorplan statistics
	LinkedList<AutoStats> mStatsList = new LinkedList<AutoStats>();
	/**
	 * The open allocation frame, or null. StatsDisplay nulls it on close so that showStats builds
	 * a new frame, and buildStatsMap refreshes it only while it is set.
	 */
	StatsDisplay mSD = null;
	
	// Personality names
	public final static String PERSONALITY_ANY = "Any";
	protected long numReqPins = 0;
	protected long numAvaPins = 0;
	
	/**
	 * This class provides a structure for holding the available pins of
	 * each configuration of side and personality.
	 */
	protected class AutoStats {
		/**
		 * One allocation row: a side, a destination personality (null stands for the side's total
		 * over all personalities), the pins available there and the pins the instructions need
		 * there.
		 */
		EscapeSides side;
		Personality per;
		long avaPins;	
		long neededPins;
		
		public AutoStats (EscapeSides s, Personality p, long a, long n) {
			this.side = s;
			this.per = p;
			this.avaPins = a;
			this.neededPins = n;
		}
	}
	
	// HashMap for tracking personalities and the number of available and required
	// pins for each
	protected HashMap<APair<EscapeSides, Personality>, APair<Long, Long>> mStatsMap = new HashMap<APair<EscapeSides, Personality>, APair<Long, Long>>();
	
	/**
	 * This enumeration defines the eight semicardinal escape sides.
	 */
	public enum EscapeSides {
		/**
		 * Declaration order matters here. EscapeSideCombo lists sides in this order and values()
		 * drives buildStatsMap. DEFAULT marks a side left to automatic choice and is written as
		 * DEFAULT in CSV.
		 */
		N ("North"),
		NW ("North West"),
		W ("West"),
		SW ("South West"),
		S ("South"),
		SE ("South East"),
		E ("East"),
		NE ("North East"),
		DEFAULT ("Default");
		
		private String longDescriptor;
		
		/**
		 * Maps an octant index counter-clockwise from east in 45 degree steps: 0 is east, 2 north,
		 * 4 west and 6 south, with odd values the diagonals between. Any other value gives
		 * DEFAULT. Example: getSide returning 6 yields S.
		 */
		public static EscapeSides fromOct(int o) {
			switch(o) {
			case 0: return E;
			case 1: return NE;
			case 2: return N;
			case 3: return NW;			
			case 4: return W;
			case 5: return SW;
			case 6: return S;
			case 7: return SE;
			}
			return DEFAULT;
		}
		
		EscapeSides(String ld) {
			this.longDescriptor = ld;
		}
		
		/**
		 * Returns the long descriptor, such as North, which deriveOptimizerAlgo compares against.
		 * CSV files and engine hints use name(), such as N, instead.
		 */
		public String toString() {
			return this.longDescriptor;
		}
	};
	
	/**
	 * This method creates a Auto-Bundle dialog
	 * 
	 * @param owner the owning window, may be null
	 * @return the dialog that was created
	 */
	public static AutoBundleDlg createDialog(Window owner, Db db, String basePath) {
		
		AutoBundleDlg dlg = null;

		// Without a database nothing is built or shown, and the caller gets null.
		if (db == null) {
			return null;
		}
		
		// Stored in the static field before the dialog exists, because init, every editor,
		// renderer and helper, and getSide all read mBasePath. Opening a second dialog replaces it
		// for the first dialog too.
		mBasePath = DevicePath.fromString(db, basePath);
		
		// The selected device must exist and sit directly on a substrate, since the parent path is
		// the bundling destination. Otherwise a warning is logged and null is returned.
		if (mBasePath == null || !mBasePath.getLast().getParent().amIASubstrate()) {
			
			ALog.logWarn("Selected device with path '%s' does not exist or does not have a valid parent device to bundle to.",
					new Object[] {basePath});
			
			return null;
		}

		// Create and display the dialog
		dlg = new AutoBundleDlg(db, owner);			
		theDialog = dlg;	
		// init builds every component and the table before the dialog becomes visible.
		dlg.init(basePath);	
		dlg.setVisible(true);	

		 return dlg;
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
	}
	
	/**
	 * Dialog constructor
	 * 
	 * @param db the application's database, may be null
	 */
	public AutoBundleDlg(Db db, Window owner) {
		super(db, owner);
	}
	
	/**
	 * This method initializes the dialog object.
	 * 
	 * @param basePath path of device of interest
	 */
	protected void init(String basePath) {
		
		// Title
		this.setTitle("Auto-Bundle Dashboard");
		
		// Register the pin spread algorithms
		Cp.exec("com.velvevik.orbit.automation.PinSpreadOptimizer.registerStandardSpreads()");
		// The spread registry is filled through a Cp.exec command before it is read.
		// mPDList.get(0) serves as the default spread for new rows, null cells and the mouse
		// listener, so an empty registry makes those get(0) calls throw IndexOutOfBoundsException.
		this.mPDList = PinSpreadRegistry.getRegistryList();
		
		GridBagManager l = new GridBagManager(this.getContentPane());
		l.newline();
		
		// "Devices" box contains from and to devices for bundling
		l.push("Devices", GridBagManager.FILLX);
		l.add("Source:");
		mFromDevice = l.add(new JComboBox<DeviceTemplate>());
		mFromDevice.setEditable(false);
		mFromDevice.setRenderer(new TemplateListRenderer());
		// The source choice holds just the base device's template and is not editable.
		mFromDevice.addItem(mBasePath.getLast().getTemplate());
		l.newline();
		l.add("Destination:");
		mToDevice = l.add(new JComboBox<DeviceTemplate>());
		mToDevice.setEditable(false);
		mToDevice.setRenderer(new TemplateListRenderer());
		// The destination holds the base device's parent, which createDialog checked to be a
		// substrate.
		mToDevice.addItem(mBasePath.getLast().getParent());
		l.addFillX();
		l.pop();
				
		// "Pin Status" panel section holds information about pins
		l.push("Pin Status", GridBagManager.FILLALL);
		l.add("Pins required:", GridBagManager.LEFT);
		mNumReqPins = l.add(new JTextField());
		mNumReqPins.setEditable(false);
		mNumReqPins.setForeground(Color.BLUE);
		l.newline();
		l.add("Available pins:", GridBagManager.LEFT);
		mNumAvaPins = l.add(new JTextField());
		mNumAvaPins.setEditable(false);
		mNumAvaPins.setForeground(Color.BLUE);
		l.newline();
		l.addFillX();
		l.newline();
		l.addFillY();
		l.pop();
		
		// Warning message for pin status
		mWarnPins = l.add(new JLabel("There are not enough available pins on the destination device"));
		mWarnPins.setOpaque(true);
		mWarnPins.setForeground(Color.RED);
		mWarnPins.setVisible(false);
		l.newline();
		
		// "Floorplans" panel section lists all floorplans of the from device
		l.push("Floorplans", GridBagManager.FILLALL.width(2));
				
		l.push(GridBagManager.FILLALL);

			// Export allows exporting to csv
			mExportButton = new JButton("Export Data");
			l.add(mExportButton, GridBagManager.LEFT);
			mExportButton.setBorderPainted(true);
			mExportButton.setFont(new Font("Arial", Font.PLAIN, 12));
			mExportButton.setForeground(Color.BLUE);
			mExportButton.addActionListener(exportToFile);
			
			// Import allows importing from csv
			mImportButton = new JButton("Load Data");
			l.add(mImportButton, GridBagManager.LEFT);
			mImportButton.setBorderPainted(true);
			mImportButton.setFont(new Font("Arial", Font.PLAIN, 12));
			mImportButton.setForeground(Color.BLUE);
			mImportButton.addActionListener(importFromFile);
			
			// Stats button will show statistics dialog
			mStatsButton = new JButton("Allocation Table");
			l.add(mStatsButton, GridBagManager.LEFT);
			mStatsButton.setBorderPainted(true);
			mStatsButton.setFont(new Font("Arial", Font.PLAIN, 12));
			mStatsButton.setForeground(Color.RED);
			mStatsButton.addActionListener(showStats);
			
			// Table row up and down buttons
			mUpButton = new JButton(ICON_ARROW_UP);
			mDownButton = new JButton(ICON_ARROW_DN);
			UIUtil.makeSmallButton(mUpButton);
			UIUtil.makeSmallButton(mDownButton);
			l.add(mUpButton);
			l.add(mDownButton);	
			mUpButton.addActionListener(mMoveUpAction);
			mDownButton.addActionListener(mMoveDownAction);
			// Both buttons stay disabled until TableSelectionListener sees a contiguous selection
			// that does not touch the table end in the button's direction.
			mUpButton.setEnabled(false);
			mDownButton.setEnabled(false);
			l.addFillX();
			
		l.pop();
		
		// Wire width and clearance parameters
		l.newline();
		l.push("", GridBagManager.FILLX);
		l.add("Wire Width:");
		mWireWidth = new JTextField(6);
		mWireWidth.setHorizontalAlignment(JTextField.RIGHT);
		mWireWidth.setText(AUTO_BUNDLE_DEFAULT_WIRE_WIDTH);
		l.add(mWireWidth, GridBagManager.LEFT);
		l.newline();
		l.add("Wire Clearance:");
		mWireClearance = new JTextField(6);
		mWireClearance.setHorizontalAlignment(JTextField.RIGHT);
		mWireClearance.setText(AUTO_BUNDLE_DEFAULT_WIRE_CLEARANCE);
		l.add(mWireClearance, GridBagManager.LEFT);
		l.newline();
		
		// Determines if user wants to include assigned pins in statistics / pin availability
		mAllowSteal = new JCheckBox("Include assigned pins");
		l.add(mAllowSteal);
		mAllowSteal.setSelected(false);
		// Toggling the option changes which pins count as available, so both the totals and the
		// allocation map are recomputed with the new setting.
		mAllowSteal.addItemListener ( new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				updatePinCounts(mAllowSteal.isSelected());
				buildStatsMap(mAllowSteal.isSelected());
			}
		});
		l.addFillX();
		l.pop();
		l.newline();
		
		// Hook up the JTable
		mTable = new JTable();		
	    JTableHeader jth = mTable.getTableHeader();
        tcr = jth.getDefaultRenderer();
		// Column widths below are counted in widths of the letter m in the dialog font. The
		// viewport is therefore about 90 such characters wide and 160 pixels tall.
		FontMetrics metrics = getFontMetrics(getFont());
		int columnWidth = metrics.charWidth('m');
		int desiredWidth = 90;
		int desiredHeight = 160;
		mTable.setPreferredScrollableViewportSize(new Dimension(desiredWidth * columnWidth, desiredHeight));
		mTable.setFillsViewportHeight(true);
		mTable.setRowSelectionAllowed(false);
		mTable.setAutoResizeMode( JTable.AUTO_RESIZE_ALL_COLUMNS);
		mInstructionListModel = new InstructionListModel();
		mTable.setModel(mInstructionListModel);
		// Clicks toggle the lock and bundle flags, and popup triggers open the Propagate or ratio
		// menus. The motion listener only resets the cursor.
		mTable.addMouseListener(new TableButtonMouseListener(mTable));
		mTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mTable.addMouseMotionListener(new TableMouseMotionListener(mTable));
		mTable.setRowHeight(mTable.getRowHeight() + 8);
			
		mTable.getSelectionModel().addListSelectionListener(new TableSelectionListener());
		// Define column widths and functionality
		ColumnHeaderRender chr = new ColumnHeaderRender();
		// Each column gets its index as identifier and the shared header renderer. The lock and
		// bundle columns are pinned to two character widths and cannot be resized.
		TableColumn col = mTable.getColumnModel().getColumn(lockedColumn);
		col.setPreferredWidth(2 * columnWidth);
		col.setMinWidth(2 * columnWidth);
		col.setMaxWidth(2 * columnWidth);
		col.setIdentifier(lockedColumn);
		col.setResizable(false);	
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(bundleItColumn);
		col.setPreferredWidth(2 * columnWidth);
		col.setMinWidth(2 * columnWidth);
		col.setMaxWidth(2 * columnWidth);
		col.setIdentifier(bundleItColumn);
		col.setResizable(false);	
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(fromFloorplanColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setMinWidth(8 * columnWidth);
		col.setMaxWidth(20 * columnWidth);
		col.setIdentifier(fromFloorplanColumn);
		col.setResizable(true);	
		col.setHeaderRenderer(chr);
				
		col = mTable.getColumnModel().getColumn(fromSideColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setMinWidth(8 * columnWidth);
		col.setMaxWidth(8 * columnWidth);
		col.setIdentifier(fromSideColumn);
		// The flag tells each side editor which column's editor to stop when its combo fires, so
		// one class serves both side columns.
		col.setCellEditor(new EscapeSideEditor(true));
		col.setResizable(false);	
		col.setHeaderRenderer(chr);

		col = mTable.getColumnModel().getColumn(toSideColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setMinWidth(8 * columnWidth);
		col.setMaxWidth(8 * columnWidth);
		col.setIdentifier(toSideColumn);
		col.setCellEditor(new EscapeSideEditor(false));
		col.setResizable(false);	
		col.setHeaderRenderer(chr);
			
		col = mTable.getColumnModel().getColumn(toPersonalityColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setMinWidth(8 * columnWidth);
		col.setMaxWidth(10 * columnWidth);
		col.setIdentifier(toPersonalityColumn);
		col.setResizable(true);	
		// The personality list comes from the destination device template once, when the editor is
		// built.
		col.setCellEditor(new ToPersonalityEditor(mBasePath.getParent()));
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(diffPairColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setMinWidth(8 * columnWidth);
		col.setMaxWidth(10 * columnWidth);
		col.setIdentifier(diffPairColumn);
		col.setCellEditor(new DiffPairEditor());
		col.setResizable(true);	
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(signalPinsColumn);
		col.setPreferredWidth(4 * columnWidth);
		col.setMinWidth(4 * columnWidth);
		col.setMaxWidth(8 * columnWidth);
		col.setIdentifier(signalPinsColumn);
		col.setResizable(true);	
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(extraPinsColumn);
		col.setPreferredWidth(4 * columnWidth);
		col.setMinWidth(4 * columnWidth);
		col.setMaxWidth(8 * columnWidth);
		col.setIdentifier(extraPinsColumn);
		col.setCellEditor(new ExtraPinsEditor());
		col.setResizable(true);	
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(unfilledPinsColumn);
		col.setPreferredWidth(5 * columnWidth);
		col.setMinWidth(5 * columnWidth);
		col.setMaxWidth(8 * columnWidth);
		col.setIdentifier(unfilledPinsColumn);
		col.setResizable(true);	
		col.setHeaderRenderer(chr);
		
		col = mTable.getColumnModel().getColumn(spreadColumn);
		col.setPreferredWidth(10 * columnWidth);
		col.setMinWidth(8 * columnWidth);
		col.setMaxWidth(12 * columnWidth);
		col.setIdentifier(spreadColumn);
		col.setResizable(true);	
		col.setCellEditor(new SpreadEditor());
		col.setHeaderRenderer(chr);
		
		// Assign custom renderer
		mTable.setDefaultRenderer(Object.class, new InstructionRenderer());
		
		// Allow row selections
		mTable.setRowSelectionAllowed(true);
		mTable.setColumnSelectionAllowed(false);
		
		// Prepare popup for column header functionality
	    HeaderPopupListener headerListener = new HeaderPopupListener();
        mTable.getTableHeader().addMouseListener(headerListener);

		// Overrides the single selection set earlier, so that blocks of rows can be moved with the
		// arrow buttons.
		mTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Hook the scroll pane and the floorplan table together
    	JScrollPane scrollPane = new JScrollPane(mTable);
		l.add(scrollPane, GridBagManager.FILLALL);
		       				        
		l.pop();	
		l.newline();
		
		// Build the instruction list model
		mInstructionListModel.buildTableFromFloorplans();
		updatePinCounts(mAllowSteal.isSelected());
		buildStatsMap(mAllowSteal.isSelected());
		
		// Computations regarding bundling pins		
		l.push(GridBagManager.FILLX.width(2));
		l.addFillX();

		// Button will free unlocked floorplans if user wishes to restart bundle
		mClearUnlockedButton = new JButton ("Clear Unlocked Bundles");
		l.add(mClearUnlockedButton, GridBagManager.RIGHT);
		mClearUnlockedButton.setBorderPainted(true);
		mClearUnlockedButton.setFont(new Font("Arial", Font.PLAIN, 13));
		mClearUnlockedButton.setForeground(Color.BLUE);
		mClearUnlockedButton.addActionListener(clearUnlockedBundles);
		
		// Main bundle button
		mRunButton = new JButton ("Run");
		l.add(mRunButton, GridBagManager.RIGHT);
		mRunButton.setBorderPainted(true);
		mRunButton.setFont(new Font("Arial", Font.PLAIN, 13));
		mRunButton.setForeground(Color.red);
		mRunButton.addActionListener(go);
		
		l.pop();
		
		this.pack();
		// The packed size becomes the minimum, so the window cannot shrink below its laid-out
		// content.
		this.setMinimumSize(this.getPreferredSize());
		UIUtil.center(this);
		
		// Define what will happen when close is clicked
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				
				// Commits any cell still being edited, so its value reaches the instructions
				// before they are persisted.
				stopCellEditing();
				
				// With no current database nothing is written back.
				if (OrbitIO.getCurDb() == null) {
					return;
				}

				// set extra pins
				for (Instruction instruction: mInstructionListModel.getInstructions()) {
					
					// Each row's extra pins are stored on the destination floorplan of its
					// interface through Cp.exec. Rows whose interface has no destination floorplan
					// are skipped.
					Floorplan floorplanTo = instruction.fromInterface.getFloorplan(instruction.toPath.getDeviceTemplate(), false);
					
					if (floorplanTo != null) {
						Cp.exec("f=(Floorplan) OrbitIO.getCurDb().getDbClass(\"Floorplan\").getInstanceByKeyStr(\"%s\");",
							new Object[] {floorplanTo.getKeyStr()});
						Cp.exec("f.setExtraPins(%d);", new Object[] {instruction.extraPins});						
					}
				}
				
				// In a second pass, each root floorplan's extra pins become the sum over itself
				// and its children, the inverse of loadExtraPins. Example: a root holding 3 with
				// children holding 2 and 4 is set to 9, and loadExtraPins later gives back 9 minus
				// 6, which is 3.
				List<Floorplan> fpList = AUtil.linkedList(mDb.getObjects(Floorplan.class));
				for (Floorplan fp: fpList) {					
					long extraPins = 0;
					Floorplan root = fp.getRootFloorplan();
					if (fp != root)
						continue;
					
					LinkedList<Floorplan> list = Floorplan.selfAndChildren (fp.getMyInterface(), null, fp.getDeviceTemplate());
					for (Floorplan f : list) {
						extraPins += f.getExtraPins();
					}
					Cp.exec("f=(Floorplan) OrbitIO.getCurDb().getDbClass(\"Floorplan\").getInstanceByKeyStr(\"%s\");",
						 new Object[] {fp.getKeyStr()});
					Cp.exec("f.setExtraPins(%d);", new Object[] {extraPins});
				}
								
				
				// Saves the table as a text value on the base device template, so the next build
				// of the table restores it.
				attachCsvFile();
				
			}
		});
	}

	// Write instruction table data to a CSV file
	protected ActionListener exportToFile = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			stopCellEditing();
			AFileChooser fileChooser = new AFileChooser();
			    fileChooser.setDialogTitle("Export Instructions To File");
			    fileChooser.addChoosableFileFilter(AFileFilter.CSV);
			    // The suggested file name is the escaped base device path.
			    fileChooser.setSelectedFile(new File(mBasePath.escapedString()));
			int action = fileChooser.showSaveDialog(OrbitIO.getMainWindow());
			if (action != AFileChooser.APPROVE_OPTION) {
				return;
			}
			File f = fileChooser.getSelectedFile();
			String path = f.getAbsolutePath();
			// A .csv suffix is added only when the chosen name has no dot, so top becomes top.csv
			// while top.txt is kept as is.
			if (!f.getName().contains(".")) {
				path += ".csv";
			}
			// false keeps the extra pins field, giving the 13-field layout that processLine reads.
			writeToCsv(path, false);
		}
	};
	
	// Open a CSV file for reading table data
	protected ActionListener importFromFile = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			stopCellEditing();
			AFileChooser fileChooser = new AFileChooser();
		    fileChooser.setFileFilter(AFileFilter.CSV);
		    int action = fileChooser.showOpenDialog(OrbitIO.getMainWindow());
			if (action != AFileChooser.APPROVE_OPTION) {
				return;
			}
			File f = fileChooser.getSelectedFile();
			// Same suffix rule as export.
			String path = f.getPath();
			if (!f.getName().contains(".")) {
				path += ".csv";
			}
		    loadFromCsv(path);
		}
	};
	
	// Show statistics table for floorplan pin availability and needs
	protected ActionListener showStats = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			
			stopCellEditing();

			// Rebuilt first, so the frame reflects edits made since the last rebuild.
			buildStatsMap(mAllowSteal.isSelected());
			
			// An open frame is refilled in place; a new one is made only after the previous one
			// has closed.
			if (mSD != null) {
					mSD.show(mStatsList);
			} else {
				mSD = new StatsDisplay(mStatsList);
			}
		}
	};
	
	// Clear previously bundled floorplans that are not locked
    protected ActionListener clearUnlockedBundles = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			
			// Locked rows are left alone. For the rest, an existing bundle from the interface to
			// the destination template has its floorplan pins removed and its free pins set to
			// unused, and is then deleted. Without a bundle, pins are removed from the interface's
			// destination floorplan instead.
			for(Instruction instruction : mInstructionListModel.getInstructions()) {
				
				if (instruction.locked)
					continue;
				
				DeviceTemplate fromTemplate = instruction.fromPath.getDeviceTemplate();
				DeviceTemplate toTemplate = instruction.toPath.getDeviceTemplate();
				Interface iFace = instruction.fromInterface;
				Floorplan floorplan = iFace.getFloorplan(fromTemplate, false);
				Bundle curBundle = Bundle.getBundle(mDb, floorplan.getMyInterface().toStringPath(),
						toTemplate);
                if (curBundle != null) {
	                 Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.removeFloorplanPins (curDb(), \"%s\")", curBundle.getKeyStr());
	                 Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.commandSetFreePinsToUnused (\"%s\")", curBundle.getKeyStr());
	                 Cp.exec ("Bundle.deleteFromDb (curDb(), \"%s\")", curBundle.getKeyStr());
				} else {
					
					Floorplan fp = iFace.getFloorplan(toTemplate, false);
		            if(fp != null){
		            	Cp.exec("fp = (Floorplan) OrbitIO.getCurDb().getDbClass(\"Floorplan\").getInstanceByKeyStr(\"%s\");", fp.getKeyStr());
		            	Cp.exec ("fp.removePins(%b);", true);
		            }
				}
			}
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};
	
	// Run automation on provided instruction list
    protected ActionListener go = new ActionListener() {
    	public void actionPerformed(ActionEvent e) {
    		
    		stopCellEditing();
    		
    		// All engine commands run inside one transaction opened here and closed by
    		// try-with-resources, even if a command throws.
    		try (DbTransaction trans = DbHistory.newDbTransaction(mDb, "Auto Bundle")) {
        		
            	// abe is a variable in the Cp command context. Each unlocked row is added to it,
            	// and go runs once after all rows are queued.
            	Cp.exec("com.velvevik.orbit.automation.AutoBundleEngine abe = new com.velvevik.orbit.automation.AutoBundleEngine();");
            	
        		for (Instruction instruction : mInstructionListModel.getInstructions()) {
        			
           			if (instruction.locked)
        				continue;          			 
        			
           			// A null side, as loaded from a DEFAULT entry, is resolved here from the
           			// source floorplan's pin positions and written back into the row, so later
           			// renders show the chosen side.
           			if (instruction.fromDirection == null) {
	        			Floorplan fp = instruction.fromInterface.getFloorplan(mBasePath.getDeviceTemplate(), false);
	        			int escapeSide = getSide(fp.getKeyStr());
	        			instruction.fromDirection = EscapeSides.fromOct(escapeSide);
	        		}
           			String prefFromSide = "prefFromSide=" + instruction.fromDirection.name();
        			
        			// The destination side falls back to the source side and is stored on the row.
        			if (instruction.toDirection == null) {
        				instruction.toDirection = instruction.fromDirection;
        			}
        			
        			String prefToSide = "prefToSide=" + instruction.toDirection.name();

            		String extraPins = "extraPins=" + instruction.extraPins;
            		
            		// A missing spread gets the same default that new rows start with, and the
            		// choice is stored on the row.
            		if (instruction.pinSpread == null) {
            			instruction.pinSpread =  mPDList.get(0);
            		}
            		
            		String spreadAlgo = "spreadAlgo=" + instruction.pinSpread.name();
            		String optAlgo = "optAlgo=" + instruction.optAlgo.toString();
            		
            		String bundle = instruction.bundleIt ? "bundle=true" : "bundle=false";
            		
            		// The initial diff pair algorithm comes from DiffPairFinder for the current
            		// database and the full catalog.
            		if(instruction.diffPairAlignment == null){
            			instruction.diffPairAlignment = DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog);
            		}
            		String diffPair = "diffPair=" + instruction.diffPairAlignment;
            		
            		// Example hint string: bundle=true,prefFromSide=N,prefToSide=N,
            		// extraPins=4,diffPair=X,spreadAlgo=Y,optAlgo=Z, where X, Y and Z are the
            		// stored algorithm names.
            		String hints = bundle + "," + prefFromSide + "," + prefToSide + ", " + extraPins + "," + diffPair + "," + spreadAlgo + "," + optAlgo;

            		// A null personality is sent as Any, the free-pin choice.
            		String personalilityName = PERSONALITY_ANY;
            		
            		if (instruction.toPersonality != null)
            			personalilityName = instruction.toPersonality.getName();
            			
            		// Arguments in order: row order, the include-assigned-pins flag, wire width
            		// and clearance text as typed, escaped source and destination paths, the
            		// interface path, the personality name and the hint string.
            		Cp.exec("abe.add(%d, %b, \"%s\", \"%s\", \"%s\",\"%s\", \"%s\", \"%s\", \"%s\");", instruction.order, mAllowSteal.isSelected(),
            			mWireWidth.getText(), mWireClearance.getText(), instruction.fromPath.escapedString(), instruction.toPath.escapedString(),
            			instruction.fromInterface.toStringPath(), personalilityName, hints);
        		}
        		
        		Cp.exec("abe.go();");
        		
        		OrbitIO.getApp().refreshCurrentView(false);
        		
        		// Recomputes unfilled counts from the floorplans the engine just produced, then
        		// repaints so the new values show.
        		tallyPins();
            	mTable.repaint();
			}
    	}
    };
	
	/**
	 * This class contains instructions for the floorplans of devices.
	 */
    protected class Instruction {
		
		// Populate instruction table with the following data
		Boolean locked;
		Boolean bundleIt;
		Interface fromInterface;
		/**
		 * buildTableFromFloorplans sets fromPath to mBasePath and toPath to its parent for every
		 * row.
		 */
		DevicePath fromPath;
		DevicePath toPath;
		Personality toPersonality;
		/**
		 * null means DEFAULT. Run and CSV export resolve it through getSide and store the result.
		 */
		EscapeSides fromDirection;
		EscapeSides toDirection;
		/**
		 * Holds a key from DiffPairFinder.CostFunctionCatalog. Renderers convert it to a display
		 * name with costToFunction.
		 */
		String diffPairAlignment;
		long signalPins;
		long extraPins;
		/**
		 * Expected minus actual destination IOs, set by tallyPins. It is negative when the
		 * destination holds more pins than expected.
		 */
		long unfilledPins;
		PinSpreadAlgo pinSpread;
		/**
		 * Processing and display position. doChecksumOrder renumbers rows from 0 to n-1 when the
		 * stored values do not sum to 0+1+...+(n-1), and the arrow buttons swap values between
		 * neighbouring rows.
		 */
		int order;
		/**
		 * Centre of the bounds of the source floorplan's hull. deriveOptimizerAlgo and
		 * InstructionSorterBySide use it.
		 */
		APoint2D avgLoc;
		OptimizerAlgo optAlgo;
	}
    
    /**
	 * This class constructs a drop-down menu for selecting an escape side
	 */
	public class EscapeSideCombo extends JComboBox<EscapeSides> {
    	
    	public EscapeSideCombo(boolean fromSide) {
    		super();
    		updateEscapeSideCombo(fromSide);
  	      	this.setRenderer(new EscapeSideRenderer());
    	}        	
    	protected void updateEscapeSideCombo(boolean fromSide) {
    		// Filtering the enum in declaration order yields the items North, West, South, East
    		// and Default. Diagonal sides are never offered.
    		for (EscapeSides es: EscapeSides.values()) {
    			if (es.equals(EscapeSides.DEFAULT) || es.equals(EscapeSides.N) || es.equals(EscapeSides.S) || 
    					es.equals(EscapeSides.E) || es.equals(EscapeSides.W)){
	    			this.addItem(es);
    			}
    		}
    	}
    	class EscapeSideRenderer extends DefaultListCellRenderer {
    		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	    	
    	    	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// Shows the long descriptor; a null value shows as Default.
				if(value instanceof EscapeSides) {
					EscapeSides p = (EscapeSides) value;
					setText(p.longDescriptor);
				}
				
				if (value == null) {
					setText(EscapeSides.DEFAULT.longDescriptor);
				}
				
    	    	return c;
    	    }
    	}        	
	}   
    
	/**
	 * This class creates an editor for selecting the escape side.
	 */
	public class EscapeSideEditor extends AbstractCellEditor implements TableCellEditor {
		private EscapeSideCombo comboBox=null;
		public EscapeSideEditor(final boolean fromSide) {
			super();
			comboBox = new EscapeSideCombo(fromSide);
			// Picking an item stops the editor of this editor's own column at once, committing the
			// choice without leaving the cell.
			comboBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					mTable.getColumnModel().getColumn(fromSide ? fromSideColumn : toSideColumn).getCellEditor().stopCellEditing();
				}
			});
		}
		public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int rowIndex, int vColIndex) {
	        
			Instruction instruction = mInstructionListModel.getRow(rowIndex);
			
			if (instruction == null) {
				return comboBox;
			}

			// Locked rows get a disabled combo so the value cannot change. Unlocked rows preselect
			// the incoming value and push it to the model through setValueAt.
			boolean locked = instruction.locked;
			if (locked) {
				comboBox.setEnabled(false);
				comboBox.setBorder(null);
			} else {
				comboBox.setEnabled(true);
				comboBox.setSelectedItem(value);
				TableModel model = table.getModel();
				model.setValueAt(value, rowIndex, vColIndex);
			}
			return comboBox;
		}
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}
	}
	
	/**
	 * This class constructs a drop-down menu for selecting a personality
	 */
	public class PersonalitySelectorCombo extends JComboBox<Personality> {
    	
    	DevicePath mPath;
    	
		public PersonalitySelectorCombo(DevicePath path) {
    		super();
    		mPath = path;
            updatePersonalityCombo(path);
            setRenderer(new PersonalityRenderer());
    	}
		
		protected void updatePersonalityCombo(DevicePath path) {
      	
			ArrayList<Personality> personalityList = new ArrayList<Personality>();
			
			// Add the free pin "any" property by adding a null personality
			personalityList.add(null);

			// Port personalities of the given path's template join the list, which is then sorted
			// by Personality's natural order.
			Personality.getPersonalities(path.getDeviceTemplate(), Personality.Type.PORT).forEach(personality -> personalityList.add(personality));

			Collections.sort(personalityList);
    		
    		for (Personality p : personalityList) {
    			this.addItem(p);
    		}   			
    	}
    	
    	class PersonalityRenderer extends DefaultListCellRenderer {
    		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	    	
    	    	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				// Named personalities get a 12-pixel colour swatch; null is shown as Any.
				if(value instanceof Personality) {
					Personality p = (Personality) value;
					setText(p.getName());
					setIcon(new AColorIcon(12, 12, p.getColor()));
				}
				
				if(value == null) {
					setText(PERSONALITY_ANY);
				}
				
    	    	return c;
    	    }
    	}
	}
	
	/**
	 * This class creates an editor for selecting the personality.
	 */
	public class ToPersonalityEditor extends AbstractCellEditor implements TableCellEditor {
		private PersonalitySelectorCombo comboBox=null;
		public ToPersonalityEditor(DevicePath path) {
			super();
			comboBox = new PersonalitySelectorCombo(path);
			comboBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					mTable.getColumnModel().getColumn(toPersonalityColumn).getCellEditor().stopCellEditing();
				}
			});
		}
		public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int rowIndex, int vColIndex) {

			Instruction instruction = mInstructionListModel.getRow(rowIndex);

			if (instruction == null) {
				return comboBox;
			}

			boolean locked = instruction.locked;
			if (locked) {
				comboBox.setEnabled(false);
				comboBox.setBorder(null);
			} else {
				comboBox.setEnabled(true);
				comboBox.setSelectedItem(value);
				TableModel model = table.getModel();
				model.setValueAt(value, rowIndex, vColIndex);
			}
			return comboBox;
		}
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}
	}
		
	/**
	 * This class constructs a drop-down menu for selecting a differential pair alignment algo
	 */
	public class DiffPairCombo extends JComboBox<String> {

    	public DiffPairCombo() {
    		super();
            updateDiffPairCombo();
            setRenderer(new DiffPairRenderer());
    	}
    	
    	 
    	protected void updateDiffPairCombo() {
   

    		// Items are the raw catalog keys. DiffPairRenderer turns each one into its cost
    		// function's name for display.
    		String[] optAlgos = DiffPairFinder.CostFunctionCatalog;
        	
    		 
    		for(String st : optAlgos) {
    			this.addItem(st);
    		}  			
    	}
    	
	}
	/**
	 * This class sets the display value for the DiffPairCombo
	 *
	 */
	static class DiffPairRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Passing null to the superclass takes only colours and borders from it, and the text
			// is set below. A null value renders as the initial algorithm DiffPairFinder picks for
			// the current database.
			super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			
			String opt = value == null ? 
					DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog) :
					(String) value;

			setText(DiffPairFinder.costToFunction(opt).getName());
			return this;
		}
	} 
	
	/**
	 * This class creates an editor for selecting the Differential Pair Alignment.
	 */
	public class DiffPairEditor extends AbstractCellEditor implements TableCellEditor {
		private DiffPairCombo comboBox=null;
		public DiffPairEditor() {
			super();
			comboBox = new DiffPairCombo();
			comboBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					mTable.getColumnModel().getColumn(diffPairColumn).getCellEditor().stopCellEditing();
				}
			});
		}
		public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int rowIndex, int vColIndex) {
			Instruction instruction = mInstructionListModel.getRow(rowIndex);

			if (instruction == null) {
				return comboBox;
			}

			boolean locked = instruction.locked;
			if (locked) {
				comboBox.setEnabled(false);
				comboBox.setBorder(null);
			} else {
				comboBox.setEnabled(true);
				comboBox.setSelectedItem(value);
				TableModel model = table.getModel();
				model.setValueAt(value, rowIndex, vColIndex);
			}
			return comboBox;
		}
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}
	}
	
	/**
	 * This class allows user to input extra pins
	 */
    public class ExtraPinsEditor extends AbstractCellEditor implements TableCellEditor {
			
		JComponent component = new JTextField();
	
		public Component getTableCellEditorComponent(JTable table, Object value,
				 boolean isSelected, int rowIndex, int vColIndex) {
			
			Instruction instruction = mInstructionListModel.getRow(rowIndex);

			if (instruction == null) {
				return component;
			}
			
			((JTextField) component).setText(Long.toString(instruction.extraPins));
			// The field is preloaded with the row's stored extra pins. Locked rows get a
			// read-only, borderless field.
			boolean locked = instruction.locked;
	    	if (locked) {
	    		((JTextField) component).setEditable(false);	
	    		((JTextField) component).setBorder(null);
	    	} else {
	    		((JTextField) component).setEditable(true);	
	    	}
			return component;
	    }
		public Object getCellEditorValue() {
		    // Returned as text. setValueAt parses it with Long.valueOf and stores the absolute
		    // value, so -5 becomes 5, while non-numeric text throws NumberFormatException.
		    return ((JTextField)component).getText();
		}
    }
    
    /**
	 * This class constructs a drop-down menu for selecting a pin spread algo
	 */
	public class SpreadSelectorCombo extends JComboBox<PinSpreadAlgo> {
    	
    	public SpreadSelectorCombo() {
    		super();
            updateSpreadCombo();
            setRenderer(new SpreadRenderer());
    	}
    	  
    	protected void updateSpreadCombo() {
    	
        	// Items are the registered spread algorithms, in registry order.
        	for (PinSpreadAlgo p : mPDList) {
        		this.addItem(p);
        	}  			
    	}
    	
    	class SpreadRenderer extends DefaultListCellRenderer {
    		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	    	
    	    	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				if(value instanceof PinSpreadAlgo) {
					PinSpreadAlgo p = (PinSpreadAlgo) value;
					setText(p.name());
				}
				
				if(value == null) {
					// A null entry renders as the first registered algorithm, the default given to
					// new rows.
					setText(mPDList.get(0).name());
				}
				
    	    	return c;
    	    }
    	}
	}
			
	/**
	 * This class creates an editor for selecting the pin spread algorithm.
	 */
	public class SpreadEditor extends AbstractCellEditor implements TableCellEditor {
		private SpreadSelectorCombo comboBox=null;
		public SpreadEditor() {
			super();
			comboBox = new SpreadSelectorCombo();
			comboBox.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					mTable.getColumnModel().getColumn(spreadColumn).getCellEditor().stopCellEditing();
				}
			});
		}
		public Component getTableCellEditorComponent(JTable table, Object value,boolean isSelected, int rowIndex, int vColIndex) {
			Instruction instruction = mInstructionListModel.getRow(rowIndex);

			if (instruction == null) {
				return comboBox;
			}

			boolean locked = instruction.locked;
			if (locked) {
				comboBox.setEnabled(false);
				comboBox.setBorder(null);
			} else {
				comboBox.setEnabled(true);
				comboBox.setSelectedItem(value);
				TableModel model = table.getModel();
				model.setValueAt(value, rowIndex, vColIndex);				
			}
			return comboBox;
		}
		public Object getCellEditorValue() {
			return comboBox.getSelectedItem();
		}
	}	
			
	/**
	 * This class is the data for each row of the table
	 */
	class InstructionListModel extends AbstractTableModel {
			
		/**
		 * Rows in display order. sortTable and doChecksumOrder reorder this list in place.
		 */
		protected LinkedList<Instruction> instructionRows = new LinkedList<Instruction>();		
		
		/**
		 * This method returns the entire list of bundle instructions
		 * 
		 * @return list of instructions
		 */
		public LinkedList<Instruction> getInstructions() {
			return instructionRows;
		}

		/**
		 * This method returns the bundle instruction for the given row in the list
		 * 
		 * @param row
		 * @return requested instruction
		 */
		public Instruction getRow(int row) {
			// Rows at or past the end give null, which editors and renderers treat as no
			// instruction.
			if (row < instructionRows.size()) return instructionRows.get(row);
			return null;
		}
		
		/**
		 * This method returns instruction data for a given floorplan
		 * 
		 * @param floorplanStr floorplan Name string
		 * 
		 * @return instruction row
		 */
		public Instruction getRow(String floorplanStr){
			// Matches against the key string of each row's destination floorplan, which is the
			// first CSV field, and returns the first match or null.
			int rowNum = 0;
			for (Instruction inst: getInstructions()){
				Floorplan fp = inst.fromInterface.getFloorplan(mBasePath.getParent().getDeviceTemplate(), false);
				if (!fp.getKeyStr().equals(floorplanStr)){
					rowNum++;
				}
				else {
					return getRow(rowNum);
				}
			}
			
			return null;
		}
		
		/**
		 * The constructor for the instruction list model
		 */
        public InstructionListModel() {  
        }
        
        /**
		 * This method sorts a given table by order
		 */
		public void sortTable() {	
			
			// Collections.sort is stable, so rows with equal order keep their current relative
			// position.
			Collections.sort(instructionRows, new InstructionSorterByOrder());
			mTable.repaint();
		}

		public boolean isFloorplanInUse(Floorplan fp, DevicePath fromPath, DevicePath toPath) {
			
			 // A floorplan counts as in use when any net of its interface already has a wire, or
			 // when a bundle exists from its interface to the destination template. Such rows
			 // start locked.
			 for(Net net: fp.getMyInterface().getNets(true)) {
		         if (net.getWires().hasNext()) return true;
		     }
            
			Interface fromInterface = fp.getMyInterface();
			DeviceTemplate fromTemplate = fromPath.getDeviceTemplate(); 
			DeviceTemplate toTemplate = toPath.getDeviceTemplate();
			
			Floorplan floorplan = fromInterface.getFloorplan(fromTemplate, false);
			Bundle curBundle = Bundle.getBundle(mDb, floorplan.getMyInterface().toStringPath(), toTemplate);
            if (curBundle != null) {
            	return true;
            }
            
			return false;
		}
		
		/**
		 * This method creates the table according to the available floorplans
		 */
		public void buildTableFromFloorplans() {
			
			// Rebuilding discards every row and the selection before the rows are recreated.
			instructionRows.clear();
			mTable.clearSelection();
			
			Substrate s = mBasePath.getSubstrate();
			// Floorplans without IOs, or belonging to another template, are removed from the set.
			// A floorplan whose IO data throws InvalidDataException stays in it.
			LinkedList<Floorplan> set = Floorplan.deriveAllFloorplans(s.getDb(), s);
			for(Floorplan fp : AUtil.linkedList(set)) {
				try {
					if(fp.getIOCount() == 0 || fp.getIOs().isEmpty() || fp.getDeviceTemplate() != mBasePath.getDeviceTemplate())
						set.remove(fp);
				}
				catch(InvalidDataException idc){
				}
			}
			
			for(Floorplan fp : set) {
				
				// Destination floorplan of the same interface on the parent template, the source
				// of the default extra pins and personality.
				Floorplan toFp = fp.getMyInterface().getFloorplan(mBasePath.getParent().getDeviceTemplate(), false);
				
				Instruction instruction = new Instruction();
				instruction.diffPairAlignment = DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog);
				// Own share only: the stored value minus what its child floorplans hold.
				instruction.extraPins = loadExtraPins(toFp);
				instruction.signalPins = fp.getIOs().size();
				// Already-wired or bundled floorplans start locked, so Run and Clear skip them.
				instruction.locked = isFloorplanInUse(fp, mBasePath, mBasePath.getParent());
				instruction.bundleIt = true;
				// The initial source side is the edge that most IO pins are nearest to, and the
				// destination side copies it.
				int escapeSide = getSide(fp.getKeyStr());
				instruction.fromDirection = EscapeSides.fromOct(escapeSide);
				instruction.toDirection = instruction.fromDirection;
				
				LinkedList<Personality> ioPers = toFp.getIOPersonalities();
				// Defaults to the destination floorplan's IO personality when there is exactly
				// one, otherwise to Any.
				instruction.toPersonality = ioPers.size() == 1 ? ioPers.get(0) : null;	
				
				instruction.fromInterface = fp.getMyInterface();
				instruction.fromPath = mBasePath;
				instruction.toPath = mBasePath.getParent();	
				instruction.pinSpread = mPDList.get(0);
				
				// Every row starts at order 0. With two or more rows, the sum check in
				// doChecksumOrder then fails and the rows are sorted by side and renumbered,
				// unless the saved attachment supplies orders.
				instruction.order = 0;
				
				// Used for default optimizer purposes
				AGeom geom = fp.getHull(mBasePath, false);
				// The centre of the hull bounds, together with the source side, picks the
				// optimizer algorithm.
				instruction.avgLoc = geom.getBounds().center();
				instruction.optAlgo = deriveOptimizerAlgo(mBasePath, instruction.avgLoc, instruction.fromDirection.toString());
	
				instructionRows.add(instruction);
			}
			
			// Saved settings override the defaults row by row, matched by floorplan key, and keys
			// with no row are skipped. Extra pins are not in the attachment and keep the
			// floorplan-derived value.
			CSVDocument csvDoc = loadCsvAttachment();
			
			if (csvDoc != null) {
				
				for (int i = 0; i < csvDoc.getItemCount(); i++) {
											
					String value = csvDoc.getItemValue(i, "fpName");
						
					Instruction inst = mInstructionListModel.getRow(value);
					
					if (inst == null) {
						continue;
					}
							
					value = csvDoc.getItemValue(i, "per");
					
					if (value.equals(PERSONALITY_ANY)) {
						inst.toPersonality = null;
					} else {
						Optional<Personality> p = Personality.getPersonality(mBasePath.getParent().getDeviceTemplate(), Personality.Type.PORT, value);
						if(p.isPresent()){
							inst.toPersonality = p.get();
						}
					}
					
					value = csvDoc.getItemValue(i, "fromS");
					// DEFAULT is stored as null. Any other text must be an enum name such as N; an
					// unknown name makes valueOf throw IllegalArgumentException.
					inst.fromDirection = value.equals("DEFAULT") ? null : EscapeSides.valueOf(value);
					
					value = csvDoc.getItemValue(i, "toS");
					inst.toDirection = value.equals("DEFAULT") ? null : EscapeSides.valueOf(value);
					
					// Set pin spread algorithm
					value = csvDoc.getItemValue(i, "spread");
					PinSpreadAlgo pinSpread = PinSpreadRegistry.getPinSpreadAlgo(value);
					if (pinSpread != null) {
						inst.pinSpread = pinSpread;
					}

					value = csvDoc.getItemValue(i, "lock");
					inst.locked = value.equalsIgnoreCase("TRUE") ? true : false;
					
					value = csvDoc.getItemValue(i, "bundle");
					inst.bundleIt = value.equalsIgnoreCase("TRUE") ? true : false;
					
					value = csvDoc.getItemValue(i, "diffPair");
					inst.diffPairAlignment = value;
					
					value = csvDoc.getItemValue(i, "wireW");
					// Wire sizes and the steal flag are dialog-wide, so each saved row overwrites
					// them and the last row's values remain.
					mWireWidth.setText(value);
					
					value = csvDoc.getItemValue(i, "wireC");
					mWireClearance.setText(value);
					
					value = csvDoc.getItemValue(i, "order");
					// An empty order keeps the value already on the row.
					if (value != null && !value.isEmpty()) {
						inst.order = Integer.parseInt(value);
					}
					
					value = csvDoc.getItemValue(i, "steal");
					mAllowSteal.setSelected(value.equalsIgnoreCase("TRUE") ? true : false);

				}
				
			}
			
			// Orders the rows: by stored order if the orders are consistent, otherwise by side
			// with fresh numbers.
			doChecksumOrder();
		}
		
        /**
         * Header texts in column-index order. ColumnHeaderRender replaces them with bold or icon
         * labels.
         */
        private String[] columnNames = {"Lock", "Bundle", "From Floorplan", "From Side", "To Side", "To Personality", "Signal Pins", "Extra Pins", "Unfilled Pins", "Diff Pair", "Spread"};
            
        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }
        
        /**
         * Lock and bundle cells are not editable; TableButtonMouseListener toggles them on click
         * instead.
         */
        public boolean isCellEditable(int row, int col) {        
        	return (col == fromSideColumn || col == toSideColumn || col == toPersonalityColumn || col == extraPinsColumn ||col == spreadColumn ||col == diffPairColumn) ? true : false;
        }

        public int getRowCount() {
            return instructionRows.size();
        }
            
        public void setValueAt(Object value, int row, int col) {
        	
        	Instruction instruction = mInstructionListModel.getRow(row);
        	
        	if (instruction == null) {
        		return;
        	}
        	
        	// value is what an editor returned. Changing the source side needs no stats rebuild,
        	// because the allocation map is keyed by destination side and personality.
        	if(col == fromSideColumn) {
        		instruction.fromDirection = (EscapeSides) value;
    		} else if(col == toSideColumn) {
    			instruction.toDirection = (EscapeSides) value;
    			buildStatsMap(mAllowSteal.isSelected());
    		} else if(col == toPersonalityColumn) {
    				instruction.toPersonality = (Personality) value;
    				// A new personality changes which ratios apply, so extra pins are recomputed
    				// from them before the map is rebuilt.
    				instruction.extraPins = getExtraPinsFromRatios(instruction);
    				buildStatsMap(mAllowSteal.isSelected());
    				mTable.repaint();
    		} else if (col == diffPairColumn) {
    			
    			instruction.diffPairAlignment = (value == null) ?
    					DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog) :
    					 (String) value;		
    		} else if (col == extraPinsColumn) {
    			// Extra pins feed the required total, so the count fields are refreshed along with
    			// the map.
    			instruction.extraPins = Math.abs(Long.valueOf((String) value));
    			updatePinCounts(mAllowSteal.isSelected());
    			buildStatsMap(mAllowSteal.isSelected());
    		} else if (col == spreadColumn) {
    			instruction.pinSpread = (value == null) ? mPDList.get(0) : (PinSpreadAlgo) value;
    		}
        }
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Cells carry no values. Renderers and editors read the Instruction for the row, and
			// editors receive null here as their starting value.
			return null;
		}
    }

    
    /**
	 * This class gives a custom TableCellRenderer for the column headers to allow for icons.
	 * 
	 */
	public class ColumnHeaderRender implements TableCellRenderer{
   		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, final int row,
                final int column)
        {
   		// Without the captured default renderer nothing is drawn. A delegate component that is not
   		// a JLabel also yields null.
   		if(tcr == null)
       		return null;
   		
     
        Component component = tcr.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        JLabel label = null;
        if(component instanceof JLabel)
        {
            label = (JLabel) component;
            // The delegate component is shared by all headers, so the tooltip and icon are cleared
            // before each column sets its own.
            label.setToolTipText("");
            label.setIcon(null);
            if(column == lockedColumn) {
	            label.setText("");
	            label.setIcon(OrbitIcons.LOCK);
	            label.setToolTipText("Locking the row will prevent further changes");
            }
            else if(column == bundleItColumn) {
                // Swing renders text starting with html as HTML, which gives bold headers. The
                // lock column shows only an icon.
                label.setText("<html><b>B");
                label.setToolTipText("Checking this row will bundle the floorplan. Un-checking it will only perform floorplan optimization.");
            }
            else if (column == fromFloorplanColumn) {
            	label.setText("<html><b>Floorplan");
            }
            else if (column == toPersonalityColumn) {
            	label.setText("<html><b>To Personality");
            }
            else if (column == fromSideColumn) {
            	label.setText("<html><b>From Side");
            }
            else if (column  == toSideColumn) {
            	label.setText("<html><b>To Side");
            }
            else if (column  == diffPairColumn) {
            	label.setText("<html><b>Diff Pair");
            }
            else if(column == signalPinsColumn) {
                label.setText("<html><b>Signal Pins");
            }
            else if(column == extraPinsColumn) {
                label.setText("<html><b>Extra Pins");
            }
            else if(column == unfilledPinsColumn){
            	label.setText("<html><b>Unfilled Pins");
            }
            else if (column == spreadColumn) {
            	label.setText("<html><b>Spread");
            }
            return component;
        }
   		else
   			return null;
        }
    }

	/**
	 * This class gives a custom TableCellRenderer to allow for icons.
	 * 
	 */
	public class InstructionRenderer extends DefaultTableCellRenderer {	
		
		protected ArrayList<PinTemplate> ioPorts = null;
		protected DeviceTemplate lastDT = null;

	     public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus, final int row, final int column) {
	        super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);

	        Instruction instruction = mInstructionListModel.getRow(row);
	        if (instruction == null) {
	        	return this;
	        }
	       	    
	        // The renderer component is reused for every cell, so icon, text, colours, alignment
	        // and tooltip are reset first.
	        setIcon(null);
	        setText(null);
	        setForeground(Color.black);
	        // Even rows are light grey and odd rows white; selected rows turn orange below.
	        setBackground(row % 2 == 0 ? Color.lightGray : Color.white);
	        setHorizontalAlignment(SwingConstants.CENTER);
	        setToolTipText("");
	        
	        // Painting a selected cell also highlights that row's source floorplan and refreshes
	        // the design view, so the view follows the table selection.
	        if (isSelected) {
	        	Floorplan.setHighlightedObject(null);
	        	Floorplan.setHighlightedObject(instruction.fromInterface.getFloorplan(mBasePath.getDeviceTemplate(), false));
	        	setBackground(Color.orange);
	        	OrbitIO.getApp().refreshCurrentView(false);
	        }
	        
	        if (column == lockedColumn) {
	        	setIcon(instruction.locked ? OrbitIcons.LOCK : null);
	        } 
	        
	        if (column == bundleItColumn) {
	        	setIcon(instruction.bundleIt ? OrbitIcons.CHECK : OrbitIcons.CROSS);
	        } 
	        
	        else if (column == fromFloorplanColumn) {
        		setHorizontalAlignment(SwingConstants.LEFT);
        		setText(instruction.fromInterface.toStringPath());
        		setIcon(new AColorIcon(12, 12, instruction.fromInterface.getColor()));
        	} 
	        else if (column == toPersonalityColumn) {
        		// Add color with label
        		Personality p = instruction.toPersonality;
        		
        		if (p != null) {
	        		setText(p.getName());
	        		setIcon(new AColorIcon(12, 12, p.getColor()));
        		} else {
        			setText(PERSONALITY_ANY);
        		}
        		
        	} else if (column == fromSideColumn) {
        		// A null side shows as Default.
        		setText(instruction.fromDirection == null || instruction.fromDirection.longDescriptor == null ? 
        					EscapeSides.DEFAULT.longDescriptor : instruction.fromDirection.longDescriptor);
        	} else if (column  == toSideColumn) {
        		setText(instruction.toDirection == null || instruction.toDirection.longDescriptor == null ? 
    					EscapeSides.DEFAULT.longDescriptor : instruction.toDirection.longDescriptor);
        	} 
	        else if (column  == diffPairColumn) {
        		if (instruction.diffPairAlignment != null){
            		setText(DiffPairFinder.costToFunction(instruction.diffPairAlignment).getName());
        		}
        		else{
        			String opt = DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog);
        			setText(DiffPairFinder.costToFunction(opt).getName());
        		}
        	}
	        else if (column == signalPinsColumn) {
        		setText(Long.toString(instruction.signalPins));
        	} else if (column == extraPinsColumn) {
        		setText(Long.toString(instruction.extraPins));
        	} else if (column == unfilledPinsColumn){
        		// Any nonzero unfilled count, negative ones included, is drawn red.
        		if (instruction.unfilledPins != 0) {
        			setForeground(Color.red);
        		}
        		setText(Long.toString(instruction.unfilledPins));
        	} else if (column == spreadColumn) {
        		PinSpreadAlgo pdS = instruction.pinSpread;
        		setText(pdS != null ? pdS.name() : mPDList.get(0).name());
        	} 
	        
	        return this;
	     }
	} 
	
	/**
	 * This class performs bundle sorting tasks.
	 */
	public static class BundleSorter implements Comparator<Bundle> {

		public int compare(Bundle b0, Bundle b1) {

			// Orders bundles by template name and then by bundle name, each compared through
			// AAlphaNumComp.
			AAlphaNumComp c = AAlphaNumComp.get();

			String t0 = b0.getTemplate().getName();
			String t1 = b1.getTemplate().getName();

			int ct = c.compare(t0, t1);

			if (ct != 0) {
				return ct;
			}

			return c.compare(b0.getName(), b1.getName());
		}
	}	

	/**
	 * This class shows the lock and bundle popups on the column headers.
	 */
	class HeaderPopupListener extends MouseAdapter {
		   /**
		    * Both press and release are checked because Swing reports the popup trigger on press
		    * on some platforms and on release on others.
		    */
		   public void mousePressed(MouseEvent e) {
		      showPopup(e);
		    }
		    public void mouseReleased(MouseEvent e) {
		      showPopup(e);
		    }
		    protected int getCol(int x){
		    	TableColumnModel columnModel = mTable.getColumnModel();
			      int column = columnModel.getColumnIndexAtX(x);
			      return column;
		    }
		    private void showPopup(MouseEvent e) {
		      if (e.isPopupTrigger()) {
		    	  int x = e.getX();   		  
		    	  // Only the lock and bundle header columns offer a popup; other columns ignore
		    	  // the trigger.
		    	  int col = getCol(x);
		    	  if (col == lockedColumn){
		    		  JPopupMenu pop = new JPopupMenu();
		    		  ButtonGroup group = new ButtonGroup();

		              // The two items share a ButtonGroup, and a fresh popup is built on each
		              // trigger, so neither item starts selected.
		              group.add(new JRadioButtonMenuItem(new AbstractAction(LOCKALL) {
		                  public void actionPerformed(ActionEvent e) {
		                      setLockAll(true);
		                  }
		              }) {
		                  public void addNotify() {
		                      super.addNotify();
		                  }
		              });
		              

		              group.add(new JRadioButtonMenuItem(new AbstractAction(UNLOCKALL) {
		                  public void actionPerformed(ActionEvent e) {
		                      setLockAll(false);
		                  }
		              }) {
		                  public void addNotify() {
		                      super.addNotify();
		                  }
		              });
		              
		              for (AbstractButton b : AUtil.getIterable(group.getElements())) {
		                  pop.add((JMenuItem) b);
		              }
				      pop.show(e.getComponent(), e.getX(), e.getY());
				      return;	
		    	  }		    	  
		    	  else if(col == bundleItColumn) {	
		    		  		JPopupMenu pop = new JPopupMenu();
		    		  		ButtonGroup group = new ButtonGroup();
		                
		                    group.add(new JRadioButtonMenuItem(new AbstractAction(BUNDLEALL) {
				                  public void actionPerformed(ActionEvent e) {
				                      setBundleAll(true);
				                  }
				            }) {
				                  public void addNotify() {
				                      super.addNotify();
				                  }
				            });
				            group.add(new JRadioButtonMenuItem(new AbstractAction(BUNDLENONE) {
				                  public void actionPerformed(ActionEvent e) {
				                      setBundleAll(false);
				                  }
				            }) {
				                  public void addNotify() {
				                      super.addNotify();
				                  }
				            });
				            for (AbstractButton b : AUtil.getIterable(group.getElements())) {
				                  pop.add((JMenuItem) b);
				            }
						    pop.show(e.getComponent(), e.getX(), e.getY());
						    return;
		    	  }
		      }
		    }
	}
	
	/**
	 * This method sets the locked status of all floorplans
	 * 
	 * @param lock new lock state
	 */
	protected void setLockAll(boolean lock) {
		 // Sets the flag on every row inside a named DbTransaction, then refreshes the view and
		 // repaints the lock column.
		 try (DbTransaction trans = DbHistory.newDbTransaction(mDb, "Change Lock Status")) {
			 for (Instruction instruction : mInstructionListModel.getInstructions()) {
				 instruction.locked = lock;      
			 }
			 OrbitIO.getApp().refreshCurrentView(false);
			 mTable.repaint();
		 }
	}
	
	/**
	 * This method sets the bundle for all floorplans
	 * 
	 * @param bundle boolean bundling state
	 */
	protected void setBundleAll(boolean bundle) {
	    try (DbTransaction trans = DbHistory.newDbTransaction(mDb, "Change Bundle Status")) {
	 	 	for (Instruction instruction : mInstructionListModel.getInstructions()) {
				 instruction.bundleIt = bundle;      
			 }
			 OrbitIO.getApp().refreshCurrentView(false);
			 mTable.repaint();
	    }
	}
	
	/**
	 * This class springs the kind popups in the cells of the table
	 */
	class TableButtonMouseListener extends MouseAdapter {
		protected JTable table;
		JPopupMenu popup = new JPopupMenu();

		/**
		 * Values captured from the row under the last popup, which Propagate copies to every row.
		 * Before any popup they hold these defaults.
		 */
		EscapeSides fromSide = EscapeSides.N;
		EscapeSides toSide = EscapeSides.N;
		Personality per = null;
		String diffPair = DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog);
		PinSpreadAlgo spread = mPDList.get(0);
		
		/**
		 * Constructor for mouse listener
		 * 
		 * @param table the table
		 */
		public TableButtonMouseListener(JTable table) {
			this.table = table;
		}

		/**
		 * This method shows the popup menu
		 * 
		 * @param e mouseEvent
		 */
		protected void showPopup(MouseEvent e) {
			
			TableColumnModel columnModel = table.getColumnModel();
			int column = columnModel.getColumnIndexAtX(e.getX());
			// All rows have one fixed height, so dividing the y position by it gives the row.
			// Example: with a height of 24, y 50 is row 2.
			int row = e.getY() / table.getRowHeight();
			
			boolean getRatios = false;
			
			// Clicks below the last row open nothing.
			if (row >= table.getRowCount()) {
				return;
			}
			
			// Popup only applies to the columns below...
			Instruction instruction = mInstructionListModel.getRow(row);
			
			// The row's current value for the clicked column is captured now, when the menu opens.
			// Columns without a popup return before the menu is built.
			if (column == fromSideColumn) {
				fromSide = instruction.fromDirection;
			} 				
			else if (column == toSideColumn) {
				toSide = instruction.toDirection;
			} 
			else if (column == toPersonalityColumn) {
				per = instruction.toPersonality;
			} 
			else if (column  == diffPairColumn){
				diffPair  =  instruction.diffPairAlignment;
			}
			else if(column == spreadColumn){
				spread = instruction.pinSpread;
			}
			else if(column == extraPinsColumn){
				getRatios = true;
			}
			else {
				return;
			}
						
			popup.removeAll();

			
	        // The extra pins column offers recomputation from personality ratios, for this row or
	        // for all rows, instead of Propagate.
	        if(getRatios){
	        	
	        	 JMenuItem computeFromRatios = new JMenuItem("Compute from Personality ratios");
	        	 computeFromRatios.addActionListener(new ActionListener(){
	            	public void actionPerformed(ActionEvent e){
	            	
	            		instruction.extraPins = getExtraPinsFromRatios(instruction);
	            		table.repaint();
	            		buildStatsMap(mAllowSteal.isSelected());
	            	}        		        	
	        	});
	        	 
	        	 JMenuItem computeFromRatiosAll = new JMenuItem("Compute from Personality ratios (all)");
	        	 computeFromRatiosAll.addActionListener(new ActionListener(){
	        		 public void actionPerformed(ActionEvent e){
	        			 
	        			for (Instruction inst : mInstructionListModel.getInstructions()) {       			 
	        			     inst.extraPins = getExtraPinsFromRatios(inst);	        		
	        			}
					    table.repaint();
					    buildStatsMap(mAllowSteal.isSelected());
					 }        
	        	 });
	        	 popup.add(computeFromRatios);
	        	 popup.add(computeFromRatiosAll);
	         }else {
	        
	        // Propagate writes the captured value into every row, locked ones included, then
	        // rebuilds the allocation map.
	        JMenuItem propagate = new JMenuItem("Propagate");
			
        	propagate.addActionListener(new ActionListener(){
        		public void actionPerformed(ActionEvent e){
        			for (Instruction inst : mInstructionListModel.getInstructions()) {
        				
        				if (column == fromSideColumn) {
        					inst.fromDirection = fromSide;				
						} else if (column == toSideColumn) {
							inst.toDirection = toSide;
						} else if (column == toPersonalityColumn) {
							inst.toPersonality = per;
						} else if (column == diffPairColumn) {
							inst.diffPairAlignment = diffPair;
						
            			} else if (column == spreadColumn) {
							inst.pinSpread = spread;
						}
        			}
        			table.repaint();
        			buildStatsMap(mAllowSteal.isSelected());
        		}
        	});
	        	popup.add(propagate);
	         }
        	
			popup.show(e.getComponent(), e.getX(), e.getY());
			
		}

		/**
		 * called when the mouse is pressed
		 * 
		 * @param e the mouse event
		 */
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}
        
		/**
		 * called when the mouse is released
		 * 
		 * @param e the mouse event
		 */
		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showPopup(e);
			}
		}
		
		/**
		 * called when the mouse is clicked
		 * 
		 * @param e the mouse event
		 */
		public void mouseClicked(MouseEvent e) {
			
		    if (e.isPopupTrigger()) {
		    	showPopup(e);
		    	return;
		    }
			
			TableColumnModel columnModel = table.getColumnModel();
			int column = columnModel.getColumnIndexAtX(e.getX());
			int row = e.getY() / table.getRowHeight();
			
			// deal with double click
			if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && !e.isConsumed()) {

		    }
			
			Instruction instruction = mInstructionListModel.getRow(row);
			
			// Clicks below the last row have no instruction
			if (instruction == null) {
				return;
			}
			
			// A plain click toggles the lock or bundle flag of the clicked row; other columns are
			// handled by their editors.
			if (column == lockedColumn) {
				instruction.locked = !instruction.locked;
				OrbitIO.getApp().refreshCurrentView(false);
				mTable.repaint();
			} else if (column == bundleItColumn) {
				instruction.bundleIt = !instruction.bundleIt;
				OrbitIO.getApp().refreshCurrentView(false);
				mTable.repaint();
			}
		}
	}
	
	/**
	 * This listener will move a row with a given index to a new index upon button click
	 */
	protected ActionListener mMoveUpAction = new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			// Each selected row swaps order values with the row above, and the list is re-sorted
			// before the next selected row is handled; this relies on orders matching row indexes.
			// Example: with rows 2 and 3 selected, they move to 1 and 2, and the former row 1 ends
			// up at 3.
			int[] rows = mTable.getSelectedRows();
			for(int selRow : rows){
				Instruction prevInst = mInstructionListModel.getRow(selRow - 1);
				Instruction curInst = mInstructionListModel.getRow(selRow);
				prevInst.order = selRow;
				curInst.order = selRow - 1;
				mInstructionListModel.sortTable();
			}
			// The selection follows the moved block one row up. The buttons are enabled only when
			// the block is contiguous and not at the top, so a previous row always exists.
			mTable.setRowSelectionInterval(rows[0] - 1, rows[rows.length-1] -1);
		}
	};
	/**
	 * This listener will move a row with a given index to a new index upon button click
	 */
	protected ActionListener mMoveDownAction = new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			int[] rows = mTable.getSelectedRows();
			// Works from the last selected row upward, so each swap with the row below sees the
			// rows already moved. The selection then shifts one row down.
			for(int i = rows[rows.length - 1]; i >= rows[0]; i--){
				Instruction nextInst = mInstructionListModel.getRow(i + 1);
				Instruction curInst = mInstructionListModel.getRow(i);
				nextInst.order = i;
				curInst.order = i + 1;
				mInstructionListModel.sortTable();
			}
			mTable.setRowSelectionInterval(rows[0] + 1, rows[rows.length-1] + 1);
		}
	};
	/**
	 * Select listener for table
	 */
	public class TableSelectionListener implements ListSelectionListener {
		public void valueChanged(final ListSelectionEvent e) {
			// Deferred to the event queue, so the selection is read after the change has settled.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					mUpButton.setEnabled(false);
					mDownButton.setEnabled(false);
					int[] selRows = mTable.getSelectedRows();
					// Nothing selected, both buttons stay disabled
					if (selRows.length == 0)
						return;
					int row = selRows[0];
					boolean firstRow = true;
					// Walks the selected indexes and stops at the first gap; both buttons are
					// enabled only if the walk reaches the last index. Example: a selection of 2,
					// 3 and 4 enables them, while 2 and 4 does not.
					for(int curRow : selRows){
						if(firstRow){
							firstRow = false;
							continue;
						}
						if(row != curRow-1)
							break;
						row = curRow;
					}
					if(row == selRows[selRows.length-1]){
						mUpButton.setEnabled(true);
						mDownButton.setEnabled(true);
					}
					// A block touching the first row cannot move up, and one touching the last row
					// cannot move down.
					if(selRows[0] == 0)
						mUpButton.setEnabled(false);
					if(selRows[selRows.length-1] == mTable.getRowCount()-1)
						mDownButton.setEnabled(false);
				}
			});
		}
	}

	/**
	 *  This class resets the mouse cursor to the default cursor.
	 */

	class TableMouseMotionListener implements MouseMotionListener {
		protected JTable table;

		/**
		 * Constructor for mouse motion listener
		 * 
		 * @param table the table
		 */
		public TableMouseMotionListener(JTable table) {
			this.table = table;
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseMoved(MouseEvent e) {
	    		// MouseMotionListener has no setCursor, so this resets the dialog's own cursor to
	    		// the default whenever the mouse moves over the table.
	    		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));  		
	    	} 
	}
	
	/**
	 * This method gets the initial number of extra pins selected
	 * 
	 * @param  fp floorplan
	 * @return number
	 */
	protected long loadExtraPins(Floorplan fp) {
	
		// A null floorplan has no stored value and contributes 0.
		long extraPins = 0;
		
		if (fp == null) {
			return extraPins;
		}

		extraPins = fp.getExtraPins();
		long extraPinsC = 0;
		
		LinkedList<Floorplan> list = Floorplan.selfAndChildren (fp.getMyInterface(), null, fp.getDeviceTemplate());
		for (Floorplan fpC : list) {
			if (fpC.equals(fp))
				continue;
			extraPinsC += fpC.getExtraPins();
		}
		// Subtracts the children's stored values from this floorplan's total, undoing the roll-up
		// done on close. Example: a stored 9 with children holding 2 and 4 gives 3. The result can
		// be negative if the children hold more.
		extraPins -= extraPinsC;
		
		return extraPins;
	}
	
	/**
	 * This method gets the total number of required pins
	 * 
	 * @return number
	 */
	protected long getRequiredPins() {
		long requiredPins = 0;

		for (Instruction instruction : mInstructionListModel.getInstructions()) {
			// Every row counts, locked ones included.
			requiredPins += instruction.signalPins + instruction.extraPins;
		}
		
		return requiredPins;
	}
	
	/**
	 * This method determines the number of available pins.
	 * @param allowUsedNets if true, pins with nets on them will be considered available
	
	 * @return number
	 */
	protected long getAvailablePins(boolean allowUsedNets) {		
		long availablePins = 0;		
		Instruction instruction = null;
		
		LinkedList<Instruction> list = mInstructionListModel.getInstructions();
		
		if (list.isEmpty()) {
			return availablePins;
		}
		
		// All rows share one destination path, so the first row's path stands for all of them. An
		// empty table gives 0.
		instruction = list.get(0);
		DevicePath dp = instruction.toPath;
	    Device dev = dp.getLast();
	    
		if (dev != null) {
			Substrate s = dp.getSubstrate();
			
			for(DevicePath descendent: dp.getDescendants()) {
				
				// Only descendant paths on the same substrate contribute pins.
				if (descendent.getSubstrate() != s) continue;
				for (PinInstance pi : descendent.getLast().getPins()) {			
		    		// Pins already on a used net count only when allowUsedNets is set.
		    		if (pi.isOnUsedNet() && !allowUsedNets) continue;
		    		availablePins++;
		    	}
			}
		}			
		return availablePins;
	}
	
	/**
	 * This method updates the field that shows the available and required pins
	 * @param allowUsedNets if true, pins with nets on them will be considered available
	 */
	protected void updatePinCounts(boolean allowUsedNets) {
		
		long reqPins = getRequiredPins();
		long avaPins = getAvailablePins(allowUsedNets);
		
		// The format groups thousands and right-aligns to eight characters, so 12345 becomes '
		// 12,345' in a locale using commas.
		mNumReqPins.setText(String.format("%,8d", reqPins));
		mNumAvaPins.setText(String.format("%,8d", avaPins));
		mWarnPins.setVisible(avaPins < reqPins ? true : false);
	}
	
	/**
	 * This method determines what side of the "to" device the floorplan's pins
	 * are most likely to escape from. If there aren't many "to" device pins available
	 * on that side, you can try assigning this floorplan to another one.
	 * @param floorPlanKey
	 * @return int value representing octant
	 */
	public static int getSide(String floorPlanKey) {
		
		// Tallies, per octant index, how many IO pins lie nearest each edge of the base device's
		// world bounds. Only the indexes 0, 2, 4 and 6 are ever incremented.
		int[] count = {0, 0, 0, 0, 0, 0, 0, 0, 0};

		Floorplan fp = (Floorplan)OrbitIO.getCurDb().getByKeyStr(Floorplan.class, floorPlanKey);
		ARect boundBox = mBasePath.getDevice().getAllWorldBounds();
 
		for (FloorplanPin fpPin: fp.getIOs()) {
			
			HierPin hp = fpPin.getAHierPin();
			DevicePath devPath = new DevicePath(mBasePath, hp.first);
			APoint2D substrateLoc = hp.second.getWorldLoc(devPath);			
			// Starts at the top edge (2) and switches only on a strictly shorter distance,
			// checking right (0), bottom (6) and left (4) in that order. Example: distances top
			// 50, right 30, bottom 80 and left 30 pick right, since left only ties.
			long distance = boundBox.topEdge().distance(substrateLoc);
			int bestSide = 2;

			if (distance > boundBox.rightEdge().distance(substrateLoc)) {
				distance = boundBox.rightEdge().distance(substrateLoc);
				bestSide = 0;
			}
			
			if (distance > boundBox.bottomEdge().distance(substrateLoc)) {
				distance = boundBox.bottomEdge().distance(substrateLoc);
				bestSide = 6;
			}
			if (distance > boundBox.leftEdge().distance(substrateLoc)) {
				distance = boundBox.leftEdge().distance(substrateLoc);
				bestSide = 4;
			}
			count[bestSide]++;
		}
		
		int bestDir = 0;
		int bestCount = 0;
		// Picks the octant with the most pins, and ties go to the lower index. A floorplan with no
		// IOs gives 0, which fromOct maps to East. Example: 5 pins nearest the top and 5 nearest
		// the right gives 0.
		for (int i = 0; i < 8; i++) {
			if (count[i] > bestCount) {
				bestCount = count[i];
				bestDir = i;
			}
		}
		return bestDir;
	}
	
	/**
	 * This method writes the data in the table to an output file
	 * @param filePath path to CSV file
	 * @param toDb TRUE if writing to DB checksum
	 */
	protected void writeToCsv (String filePath, boolean toDb) {		
		PrintStream out = null;
		
		// Without a database nothing is written and nothing is logged.
		if (mDb == null) {
			return;
		}
		
		if (filePath == null || filePath.isEmpty()) {
			ALog.logError("Target file is invalid");
			return;
		}
		
		try {
			// PrintStream creates the file or truncates an existing one. A failure to open is
			// logged and ends the export.
			out = new PrintStream(filePath);
		} 
		catch (FileNotFoundException e) {
			ALog.logError("Cannot open " + filePath);
			return;
		}
		
		// Now write contents
		for (Instruction instruction: mInstructionListModel.getInstructions()) {
							
			StringBuilder line = new StringBuilder();
			
			// The first field is the key of the destination floorplan, the key that getRow(String)
			// matches on load.
			Floorplan fp = instruction.fromInterface.getFloorplan(mBasePath.getParent().getDeviceTemplate(), false);
			String perStr = instruction.toPersonality == null ? PERSONALITY_ANY : instruction.toPersonality.getName();
			
			line.append(fp.getKeyStr());
			line.append(",");
			line.append(perStr);
			line.append(",");
			// Null sides are resolved and stored back into the row before writing, exactly as Run
			// does.
			if (instruction.fromDirection == null) {
    			Floorplan fp1 = instruction.fromInterface.getFloorplan(mBasePath.getDeviceTemplate(), false);
    			int escapeSide = getSide(fp1.getKeyStr());
    			instruction.fromDirection = EscapeSides.fromOct(escapeSide);
    		}
			line.append(instruction.fromDirection.name());
			line.append(",");
			if (instruction.toDirection == null) instruction.toDirection = instruction.fromDirection;
			line.append(instruction.toDirection.name());
			line.append(",");
			// The database copy leaves out extra pins, giving the 12 fields named in
			// attachCsvFile. The file copy has 13 fields, in the positions processLine reads.
			// Example: key,Any,N,N,4,spreadName,false,true,diffKey,20,20,0,false.
			if(!toDb){
				line.append(instruction.extraPins);
				line.append(",");
			}
			line.append(instruction.pinSpread.name());
			line.append(",");
			line.append(instruction.locked);
			line.append(",");
			line.append(instruction.bundleIt);
			line.append(",");
			line.append(instruction.diffPairAlignment);
			line.append(",");
			line.append(mWireWidth.getText());
			line.append(",");
			line.append(mWireClearance.getText());
			line.append(",");
			line.append(instruction.order);
			line.append(",");
			// Dialog-wide settings repeat on every line. Loading applies them row by row, so the
			// last line wins.
			line.append(mAllowSteal.isSelected());
			
			out.println(line);

		}
		
		out.close();
		if (!toDb) {
			ALog.logInfo("Table data written to " + filePath);
		}
		
	}
	
	/**
	 * This method reads the data in the table from an input file
	 * @param filePath path to CSV file
	 */
	protected void loadFromCsv (String filePath) {
		
		if (mDb == null) {
			return;
		}
		
		if (filePath == null || filePath.isEmpty()) {
			ALog.logError("Input file is invalid");
			return;
		}
				
		File inputFile = new File(filePath);
		
		// The transaction and the reader are both closed by try-with-resources. An IOException is
		// logged and leaves any rows already processed changed.
		try (DbTransaction trans = DbHistory.newDbTransaction(mDb, "Import Table from CSV");
			
			BufferedReader input = new BufferedReader(new FileReader(inputFile));
			) {
			String curLine = input.readLine();
			while (curLine != null) {
				processLine(curLine);
				curLine = input.readLine();
			}
			// After all lines are read, orders are checked and the totals and allocation map are
			// recomputed from the loaded values.
			doChecksumOrder();
			updatePinCounts(mAllowSteal.isSelected());
			buildStatsMap(mAllowSteal.isSelected());
			ALog.logInfo("Table updated from file %s", new Object[] {inputFile});
		} catch (IOException e) {
			ALog.logError(e, "Cannot import table fomr csv");
		} finally {
			// Repaints even after a failure, so partial changes are visible.
			mTable.repaint();
		}
	}
	
	/**
	 * This function processes a CSV line of data that has been read from a file
	 * @param line the full line of data from file
	 */
	protected void processLine (String line) {
		// String.split drops trailing empty fields, so an empty line yields one empty token and is
		// skipped, and 'a,b,,' yields two tokens.
		String[] tokens = line.split(",");
		int numTokens = tokens.length;
		
		if (numTokens == 0) {
			return;
		}
		
		// first token is expected to be floorplan string, which would link this
		// data to floorplan data from the db
		String fpStr = tokens[0];
		
		if (fpStr.isEmpty()) {
			return;
		}
		
		// Lines whose key matches no row are ignored.
		Instruction inst = mInstructionListModel.getRow(fpStr);
		if (inst == null) {
			return;
		}
		
		for (int num = 1; num < numTokens; num++) {
			
			String value = tokens[num];
			
			// Token positions follow writeToCsv with extra pins included: 1 personality, 2 and 3
			// sides, 4 extra pins, 5 spread, 6 lock, 7 bundle, 8 diff pair, 9 and 10 wire sizes,
			// 11 order and 12 the steal flag.
			switch (num) {
			case 1:				
				if (value.equals(PERSONALITY_ANY)) {
					inst.toPersonality = null;
				} else {
					Optional<Personality> p = Personality.getPersonality(mBasePath.getParent().getDeviceTemplate(), Personality.Type.PORT, value);
					if(p.isPresent()){
						inst.toPersonality = p.get();
					}
				}
				break;
			case 2:
				// DEFAULT becomes null. An unknown name throws IllegalArgumentException from
				// valueOf, which the IOException handler in loadFromCsv does not catch.
				inst.fromDirection = value.equals("DEFAULT") ? null : EscapeSides.valueOf(value);
				break;
			case 3:
				inst.toDirection = value.equals("DEFAULT") ? null : EscapeSides.valueOf(value);
				break;
			case 4:
				if (value != null && !value.isEmpty()) {
					// Only positive values are applied, so 0 or -3 keeps the row's current extra
					// pins. A non-numeric value throws NumberFormatException.
					long ep = Integer.parseInt(value);
					if (ep > 0) {
						inst.extraPins = ep;
					}
				}
				break;
			case 5:
				PinSpreadAlgo pinSpread = PinSpreadRegistry.getPinSpreadAlgo(value);
				if (pinSpread != null) {
					inst.pinSpread = pinSpread;
				}
				break;
			case 6:
				inst.locked = value.equalsIgnoreCase("TRUE") ? true : false;
				break;
			case 7:
				inst.bundleIt = value.equalsIgnoreCase("TRUE") ? true : false;
				break;
			case 8:
				inst.diffPairAlignment = value;
				break;
				//Wire width
			case 9:
				mWireWidth.setText(value);
				break;
				//Wire Clearance
			case 10:
				mWireClearance.setText(value);
				break;
			case 11:
				if (value != null && !value.isEmpty()) {
					int order = Integer.parseInt(value);
					inst.order = order;
				}
				break;
			case 12:
				mAllowSteal.setSelected(value.equalsIgnoreCase("TRUE") ? true : false);
				break;
			// Fields past position 12 are only logged.
			default:
				ALog.logInfo("Instruction read from file is not supported");
				break;				
			}
		}
	}
	
	/**
	 * Stops any currently active cell editing
	 */
	private void stopCellEditing() {
		// Commits pending edits in every editable column, so the action that follows reads current
		// values.
		mTable.getColumnModel().getColumn(fromSideColumn).getCellEditor().stopCellEditing();
		mTable.getColumnModel().getColumn(toSideColumn).getCellEditor().stopCellEditing();
		mTable.getColumnModel().getColumn(toPersonalityColumn).getCellEditor().stopCellEditing();
		mTable.getColumnModel().getColumn(diffPairColumn).getCellEditor().stopCellEditing();
		mTable.getColumnModel().getColumn(extraPinsColumn).getCellEditor().stopCellEditing();
		mTable.getColumnModel().getColumn(spreadColumn).getCellEditor().stopCellEditing();
	}
	
	/**
	 * This method tallys up the number of unfilled pins needed for each instruction
	 */
	protected void tallyPins() {
		
		for (Instruction instruction: mInstructionListModel.getInstructions()) {
			
			// Locked rows keep their last count, and rows without a destination floorplan are
			// skipped.
			if (instruction.locked) {
				continue;
			}
			
			Floorplan floorplanTo = instruction.fromInterface.getFloorplan(instruction.toPath.getDeviceTemplate(), false);
			
			if (floorplanTo == null) {
				continue;
			}
			
			long actualPins = floorplanTo.getIOs().size();
			long expectedPins = instruction.signalPins + instruction.extraPins;
			
			// Example: 10 signal pins and 2 extra pins with 11 destination IOs leave 1 unfilled.
			instruction.unfilledPins = expectedPins - actualPins;
		}
	}
	

	/**
	 * This method gets the sort order of a side
	 * @param EscapeSide s
	 * @return int ordering value
	 */
	protected int getSideOrder(EscapeSides s) {
		
		// The cardinal sides come first, in the order N, S, E, W, then the diagonals; DEFAULT
		// sorts last at 8.
		if(s.equals(EscapeSides.N)) return 0;
		if(s.equals(EscapeSides.S)) return 1;
		if(s.equals(EscapeSides.E)) return 2;
		if(s.equals(EscapeSides.W)) return 3;
		if(s.equals(EscapeSides.NE)) return 4;
		if(s.equals(EscapeSides.NW)) return 5;
		if(s.equals(EscapeSides.SE)) return 6;
		if(s.equals(EscapeSides.SW)) return 7;
		
		return 8;
	}
	
	/**
	 * This compares different escape configurations
	 */
	protected class StatsSort implements Comparator<AutoStats> {

		@Override
		public int compare(AutoStats o1, AutoStats o2) {
			
			// Rows are grouped by side order first.
			int s1 = getSideOrder(o1.side); 
			int s2 = getSideOrder(o2.side);
			
			if (s1 < s2) return -1;
			if (s2 < s1) return 1;
			
			AAlphaNumComp c = AAlphaNumComp.get();
			
			// Within a side, named personalities sort by name with AAlphaNumComp, and the null
			// total row goes after them.
			if (o1.per != null && o2.per != null) {
				return c.compare(o1.per.getName(), o2.per.getName());
			} 
			
			if (o1.per == null) {
				return 1;
			}
			
			return -1;
		}
	}
	
	/**
	 * This method gets extra pins from ratios
	 * @param instruction Instruction
	 * @return long number of pins
	 */
	public long getExtraPinsFromRatios(Instruction instruction){
		// Works from the personality ratios of the row's destination floorplan. Each usable ratio
		// adds the signal pins times the denominator divided by the numerator, in integer
		// arithmetic.
		Floorplan fp = instruction.fromInterface.getFloorplan(mBasePath.getParent().getDeviceTemplate(), false);
        List<DbObjectRatio> ratioList = fp.getPersonalityRatios();
        int nume = 0, deno = 0;
        long extraPins = 0;
        for (DbObjectRatio pRatio : ratioList) {
             
        	DbObject obj1 = pRatio.getDbObject1(); 
        	DbObject obj2 = pRatio.getDbObject2();
        	// With a personality chosen, only ratios whose first object is that personality and
        	// whose second is not are used. With Any, every ratio counts.
        	if (instruction.toPersonality != null && (!obj1.equals(instruction.toPersonality) || obj2.equals(instruction.toPersonality))){
                continue;
            }                            
            nume = pRatio.getRatioNumerator();
            deno = pRatio.getRatioDenominator();
            if (nume == 0) {
            	continue;
            }
            // Example: 30 signal pins and a ratio of 3 to 1 add 30 times 1 divided by 3, which is
            // 10. Zero numerators are skipped above.
            extraPins += (instruction.signalPins*deno)/nume;            	
            }
		return extraPins;
	}
	
	/**
	 * This method builds the persistent map of from side, to personality, and number of pins
	 * @param allowUsedNets if = true allows pins with nets to be counted as available
	 */
	protected void buildStatsMap (boolean allowUsedNets) {
		
		// Rebuilds the allocation map from scratch on each call: first with available counts, then
		// with needed counts summed from the rows. It finally copies the map into mStatsList.
		DevicePath destP = mBasePath.getParent();
		DeviceTemplate destT = destP.getDeviceTemplate();
		ArrayList<Personality> personalityList = new ArrayList<Personality>();
				
		Personality.getPersonalities(destT, Personality.Type.PORT).forEach(personality -> personalityList.add(personality));

		Collections.sort(personalityList);
		mStatsMap.clear();
		
		// Only the four cardinal sides get entries. Each side has one entry per port personality
		// of the destination template plus a total entry keyed by null, all starting with 0 pins
		// needed.
		for (EscapeSides es : EscapeSides.values()) {
			if (es.equals(EscapeSides.N) || es.equals(EscapeSides.S) || 
					es.equals(EscapeSides.E) || es.equals(EscapeSides.W)) {
				for (Personality p : personalityList) {			
					
					APair<EscapeSides, Personality> key = new APair<EscapeSides, Personality>(es, p);
					long avaPins = getNumPins (destP, es.name(), p, allowUsedNets);
					APair<Long, Long> val  = new APair<Long, Long>(avaPins, 0L);
					
					mStatsMap.put(key, val);
				}				
				
				long totalPins = 0;
				totalPins =  getNumPins (destP, es.name(), null, allowUsedNets);
				
				APair<EscapeSides, Personality> total = new APair<EscapeSides, Personality>(es, null);	
				APair<Long, Long> value  = new APair<Long, Long>(totalPins, 0L);
				
				mStatsMap.put(total, value);
			}
		}
		
		// Each row adds its signal and extra pins to the entry for its destination side and
		// personality. Rows whose side is null, diagonal or DEFAULT find no entry and add nothing.
		for (Instruction instruction : mInstructionListModel.getInstructions()) {
			long neededPins = 0;
			
			APair<EscapeSides, Personality> keyPair = new APair<EscapeSides, Personality>(instruction.toDirection, instruction.toPersonality);
			APair<Long, Long> valuePair = mStatsMap.get(keyPair);
			
			if (valuePair != null) {
				neededPins = valuePair.second + instruction.signalPins + instruction.extraPins;
				valuePair = new APair<Long, Long>(valuePair.first, neededPins);
				mStatsMap.put(keyPair, valuePair);
			
				// A row with a named personality also adds to its side's total entry; a row with
				// Any already hit that entry directly. Example: 8 signal and 2 extra pins to North
				// with personality P add 10 to both (N, P) and (N, total).
				if (instruction.toPersonality != null) {
					APair<EscapeSides, Personality> keyPairTotal = new APair<EscapeSides, Personality>(instruction.toDirection, null);
					APair<Long, Long> valuePairTotal = mStatsMap.get(keyPairTotal);
					long neededPinsTotal = valuePairTotal.second + instruction.signalPins + instruction.extraPins;
					valuePairTotal = new APair<Long, Long>(valuePairTotal.first, neededPinsTotal);
					mStatsMap.put(keyPairTotal, valuePairTotal);
				}
			}
		}

		// The list follows HashMap iteration order; StatsDisplay sorts it before showing it.
		mStatsList.clear();

		for (APair<EscapeSides, Personality> key : mStatsMap.keySet()) {
			APair<Long, Long> valuePair = mStatsMap.get(key);
			AutoStats st = new AutoStats(key.first, key.second, valuePair.first, valuePair.second);
			mStatsList.add(st);	
		}
		
		// An open allocation frame is refreshed on every rebuild.
		if (mSD != null) {
			mSD.show(mStatsList);
		}
	}
	
	/**
	 * This method selects all pins based on an octant side and personality.
	 * @param path includes device and substrate
	 * @param side cardinal side
	 * @param p Personality
	 * @param allowUsedNets if true, pins with nets on them will be considered available
	 * @return number of candidate pins
	 */
	protected long getNumPins (DevicePath path, String side, Personality p, boolean allowUsedNets) {
		
		HashSet<PinInstance> toBeRemoved = new HashSet<PinInstance>();

		// The design's current selection serves as scratch space: it is cleared, filled with ports
		// of the personality, pruned and counted, then cleared again. Any user selection is
		// therefore lost.
		OrbitIO.getCurDesign().getCurSelection().clear();
		FixedFreePinSelection.selectPortOnPersonality(path, p);
		
		Selection s = OrbitIO.getCurDesign().getCurSelection();
		
		for(PinInstance pi : s.get(PinInstance.class)){
			if(pi.isOnUsedNet() && !allowUsedNets){
				toBeRemoved.add(pi);
				continue;
			}
		 	// A pin is dropped when any of its selected paths places its first port in an octant
		 	// outside the requested side.
		 	for(DevicePath dp : s.getSelectedPaths(pi)) {
		 		HierPort hp = new HierPort(dp, pi.getPinTemplate().getFirstPortTemplate());
		 		int thisOct = hp.getSubstrateOctantOfPin();
		 		if(!sidesMatch(thisOct, side)){
		 			// The port escapes on the wrong side
		 			toBeRemoved.add(pi);
		 			continue;
		 		}
		 	}
		}
		
		for(PinInstance pi : toBeRemoved){
			s.remove(pi);
		}
		
		// The count is whatever remains selected after pruning.
		long numPins = s.getCountTotal();
		OrbitIO.getCurDesign().getCurSelection().clear();

	    return numPins;
	}
	
	/**
	 * This method is ONLY for auto bundler so given a four-way compass value and octant value, it 
	 * rectify their similarities.
	 * @param oct Octant value
	 * @param compass compass value
	 * @return true if they are same
	 */
	protected boolean sidesMatch(int oct, String compass){
		// Each cardinal side covers two octants counted counter-clockwise from east: E takes 0 and
		// 7, N takes 1 and 2, W takes 3 and 4, and S takes 5 and 6. Diagonal or DEFAULT names
		// match nothing.
		if (compass.equals("E")) return oct == 0 || oct == 7;
		if (compass.equals("N")) return oct == 1 || oct == 2;
		if (compass.equals("W")) return oct == 3 || oct == 4;
		if (compass.equals("S")) return oct == 5 || oct == 6;
		return false;
	}
	
	/**
	 * This displays the statistics table for users
	 *
	 */
	protected class StatsDisplay extends JFrame {
		
		// Constructor
		public StatsDisplay(LinkedList<AutoStats> statsList) {
			// The frame fills and shows itself as soon as it is made.
			show(statsList);
		}
		
		public void show (LinkedList<AutoStats> statsList) {
			
			String[] columns = {"Side", "Personality", "Available Pins", "Required Pins"};
			Object[][] data = new Object[statsList.size()][];
			int count = 0;
			
			// Sort by side and personality
			Collections.sort(mStatsList, new StatsSort());
			
			for (AutoStats as : statsList) {
				data[count] = new Object [4];
				data[count][0] = as.side.longDescriptor;
				data[count][1] = as.per;
				data[count][2] = as.avaPins;
				data[count][3] =  as.neededPins;
				count++;
			}
			
			DefaultTableModel model = new DefaultTableModel(data, columns) {
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			
			JTable table = new JTable(model);
			table.setDefaultRenderer(Object.class, new StatsRenderer());
			
			add(new JScrollPane(table));
			// Stays above other windows, the dialog included.
			setAlwaysOnTop(true);
			setTitle("Pin Allocation");
			pack();
			setVisible(true);
		}
		
		@Override
		protected void processWindowEvent (WindowEvent e) {
			super.processWindowEvent(e);
			// Clearing mSD on close stops buildStatsMap from refreshing a closed frame and lets
			// showStats create a new one.
			if (e.getID() == WindowEvent.WINDOW_CLOSING) {
				mSD = null;
			}
		}
	};
	
	/**
	 * Renders the formatting of the statistics table
	 */
	public class StatsRenderer extends DefaultTableCellRenderer {

		/**
		 * State carried between cells relies on each row being painted left to right. Column 2
		 * stores the available count that column 3 compares against, and the band colour flips on
		 * each total row.
		 */
		protected long avaPins = 0;
		protected String side = EscapeSides.N.longDescriptor;
		protected Color color = Color.white;

		public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus, final int row, final int column) {
		        super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);
		        
		        setForeground(Color.black);
				setHorizontalAlignment(SwingConstants.CENTER);
				setIcon(null);
				
				if (column == 0) {
						// The side column takes the current band colour. Because the flip happens
						// at column 1 of a total row, consecutive sides alternate colours during a
						// full top-to-bottom paint.
						setBackground (color);
				}

				if (column == 1) {
					if (o == null) {
						setText("Total");
						color = (color == Color.white) ? Color.LIGHT_GRAY : Color.WHITE;
					} else { 
						Personality p = (Personality) o;
						setText(p.getName());
						setIcon(new AColorIcon(12, 12, p.getColor()));
					}
				}  else if (column == 2) {
					avaPins = (long) o;
				} else if (column == 3) {
					long neededPins = (long) o;
					// Required pins above the available pins are drawn red.
					if (avaPins < neededPins) {
						setForeground(Color.red);
					}	
				}
			return this;
		}
	}
	
	/**
	 * This method reads and writes CSV file to device template
	 * @return csv document
	 */
	public CSVDocument attachCsvFile() {
		
		String[] h = null;
		// Attribute names in the order writeToCsv writes its database layout, which has no extra
		// pins field.
		final String[] attr = { "fpName", "per", "fromS", "toS", "spread", "lock", "bundle", "diffPair", "wireW", "wireC", "order", "steal"};
		
		CSVDocument attachment = null;
		String tempCsvFile = System.getProperty("java.io.tmpdir") + AUTO_BUNDLE_TEMP_CSV_FILE;
		// The table is first written to a temporary file in the 12-field layout, then parsed back
		// into a document.
		writeToCsv(tempCsvFile, true);
		DeviceTemplate devT = mBasePath.getDeviceTemplate();
		
		try {
			attachment = CSVDocument.newInstance(h);
			CSVDOMParser parser = new CSVDOMParser(false, attr);
			
			parser.setDataSepExpression(",");
			
			attachment.setPath(tempCsvFile);
			attachment = parser.parse(tempCsvFile);
			// The parsed document is stored on the base device template, the same template
			// loadCsvAttachment reads from.
			saveCsvAttachment(attachment, devT);
			
			// The temporary file is removed only after a successful parse and save.
			AUtil.deleteFile(new File(tempCsvFile));
			
			return attachment;
			
		} catch (CSVDOMParser.CSVDOMException e) {
			ALog.logWarn("Problem saving table data attachment");
			return null;
		}
	}
	
	/**
	 * This method writes CSV attachments to device templates
	 * @param doc CSVDocument
	 * @param devT Device Template
	 */
	public void saveCsvAttachment(CSVDocument doc, DeviceTemplate devT) {
	
		// Serialises a header line of attribute names, then one line per item. Every value,
		// headers included, is followed by a comma, as in fpName,per,...,steal, and each line ends
		// with a newline.
		String buffer = "";
		String[] headers = doc.getAttributeNames();
		
		for(String h: headers) {
			buffer +=  h;
			buffer += ",";
		}
		
		buffer += "\n";
		
		for(int i = 0; i < doc.getItemCount(); i++) {
			Element e = doc.getItem(i);
			
			for(String h: headers) {
				
				String val = e.getAttribute(h);
				buffer += val;
				buffer += ",";
			}
			
			buffer += "\n";
		}

		// The text is stored through Cp.exec commands on the template looked up by its key.
		Cp.exec("dt = (DeviceTemplate) OrbitIO.getCurDb().getDbClass(\"DeviceTemplate\").getInstanceByKeyStr(\"%s\");",
				new Object[] {devT.getKeyStr()});
		Cp.exec("dt.setValue(\"%s\", \"%s\");", new Object[] {AUTO_BUNDLE_CSV_FIELD, buffer});
	}
	
	/**
	 * This method reads the CSV attachment from the device template
	 * @return the loaded CSV document, or null if there is none
	 */
	public CSVDocument loadCsvAttachment() {
		
		// A template with no saved value gives null, and buildTableFromFloorplans then keeps its
		// defaults.
		String buffer = (String) mBasePath.getDeviceTemplate().getValue(AUTO_BUNDLE_CSV_FIELD);
		
		if (buffer == null) {
			return null;
		}
		
		// The first line holds the headers. The trailing comma added on save yields no extra
		// header, because split drops trailing empty fields.
		String[] lines = buffer.split("\n");
		String[] headers = lines[0].split(",");
		
		try {
			CSVDocument doc = CSVDocument.newInstance(headers);
			
			for(int i = 1; i < lines.length; i++) {
				
				doc.appendItem();
				
				String thisLine = lines[i];
				String[] attr = thisLine.split(",");
				
				for(int j = 0; j < headers.length; j++) {
					// Fields are matched to headers by position, with item i-1 taking line i.
					doc.setItemValue(i - 1, headers[j], attr[j]);
				}
			}
			
			return doc;
		} catch (CSVDOMParser.CSVDOMException e) {
			ALog.logError(e);
			return null;
		} 
	}
	
	/**
	 * Sorts the table given a pre-determined order
	 */
	protected class InstructionSorterBySide implements Comparator<Instruction> {
		
		@Override
		public int compare(Instruction o1, Instruction o2) {
			
			// Side
			String side1 = o1.toDirection.name();
			String side2 = o2.toDirection.name();
			
			// Location
			APoint2D avgLoc1 = o1.avgLoc; 
			APoint2D avgLoc2 = o2.avgLoc;
			
			// Opt ALGO
			OptimizerAlgo opt1 = o1.optAlgo;
			OptimizerAlgo opt2 = o2.optAlgo;
			
			// Num Pins
			long numPins1 = o1.signalPins + o1.extraPins;
			long numPins2 = o2.signalPins + o2.extraPins;
			
			int priority1 = getSidePriority(side1);
			int priority2 = getSidePriority(side2);
			
			if(priority1 < priority2)
				return -1;
			if(priority1 > priority2)
				return 1;
			
			if(opt1.priority() < opt2.priority())
				return -1;
			if(opt1.priority() > opt2.priority())
				return 1;
			
			// By this point both rows share side priority and algo priority, and the first row's
			// side and algo choose the position rule.
			return locPriorityCompare(side1, opt1, avgLoc1, avgLoc2, numPins1, numPins2);
		}
	}	
	
	/**
	 * This method sets the priority according to the side enum
	 * @param side the side
	 * @return priority value
	 */
	protected int getSidePriority(String side){
		// Clockwise from north: N 0, NE 1, E 2, SE 3, S 4, SW 5, W 6 and NW 7. A null or empty
		// name, or any other name such as DEFAULT, gives 10.
		int priority = 10;
		if(side == null || side.isEmpty())
			return priority;
		if(side.equals("N")){
			return 0;
		} else if(side.equals("NE")){
			return 1;
		} else if(side.equals("E")){
			return 2;
		} else if(side.equals("SE")){
			return 3;
		} else if(side.equals("S")){
			return 4;
		} else if(side.equals("SW")){
			return 5;
		} else if(side.equals("W")){
			return 6;
		} else if(side.equals("NW")){
			return 7;
		}		
	return priority;
	}
	
	/**
	 * This method sets a priority based on locations of pins
	 * @param side the side
	 * @param optAlgo the optimizer algo
	 * @param loc1 location 1
	 * @param loc2 location 2
	 * @param numPins1 number of pins for location 1
	 * @param numPins2 number of pins for location 2
	 * 
	 * @return int location priority
	 */
	protected int locPriorityCompare(String side, OptimizerAlgo optAlgo, APoint2D loc1, APoint2D loc2, long numPins1, long numPins2){
		
		// Each cardinal side is paired with its clockwise diagonal. Corner algos order by one
		// coordinate and break ties on the other; any other algo puts rows with more pins first
		// and breaks ties on a coordinate. Fully equal rows, or an empty side, give 0.
		int priority = 0;
		
		if(side == null || side.isEmpty()){
			return priority;
		}
		
		if(side.equals("N") || side.equals("NE")){
			// North: CORNERRB puts larger x first, so x 800 precedes x 200, and then smaller y;
			// CORNERLT puts smaller x first.
			if(optAlgo == OptimizerAlgo.CORNERRB){
				if(loc1.getX() > loc2.getX())
					return -1;
				if(loc1.getX() < loc2.getX())
					return 1;
				if(loc1.getY() < loc2.getY())
					return -1;
				if(loc1.getY() > loc2.getY())
					return 1;
			} else if(optAlgo == OptimizerAlgo.CORNERLT){
				if(loc1.getX() < loc2.getX())
					return -1;
				if(loc1.getX() > loc2.getX())
					return 1;
				if(loc1.getY() < loc2.getY())
					return -1;
				if(loc1.getY() > loc2.getY())
					return 1;
			} else {
				// More pins first, so 12 pins precede 5; ties then put smaller x first.
				if(numPins1 < numPins2)
					return 1;
				if(numPins1 > numPins2)
					return -1;
				if(loc1.getX() < loc2.getX())
					return -1;
				if(loc1.getX() > loc2.getX())
					return 1;
			}	
		} else if(side.equals("E") || side.equals("SE")){
			// East: CORNERRB puts smaller y first and CORNERLT larger y first, each then smaller
			// x. Otherwise more pins come first, then larger y.
			if(optAlgo == OptimizerAlgo.CORNERRB){
				if(loc1.getY() > loc2.getY())
					return 1;
				if(loc1.getY() < loc2.getY())
					return -1;
				if(loc1.getX() < loc2.getX())
					return -1;
				if(loc1.getX() > loc2.getX())
					return 1;
			} else if(optAlgo == OptimizerAlgo.CORNERLT){
				if(loc1.getY() < loc2.getY())
					return 1;
				if(loc1.getY() > loc2.getY())
					return -1;
				if(loc1.getX() < loc2.getX())
					return -1;
				if(loc1.getX() > loc2.getX())
					return 1;
			} else {
				if(numPins1 < numPins2)
					return 1;
				if(numPins1 > numPins2)
					return -1;
				if(loc1.getY() < loc2.getY())
					return 1;
				if(loc1.getY() > loc2.getY())
					return -1;
			}	
		} else if(side.equals("S") || side.equals("SW")){
			// South: CORNERRB puts larger x first and CORNERLT smaller x first, each then larger
			// y. Otherwise more pins come first, then smaller x.
			if(optAlgo == OptimizerAlgo.CORNERRB){
				if(loc1.getX() > loc2.getX())
					return -1;
				if(loc1.getX() < loc2.getX())
					return 1;
				if(loc1.getY() < loc2.getY())
					return 1;
				if(loc1.getY() > loc2.getY())
					return -1;
			} else if(optAlgo == OptimizerAlgo.CORNERLT){
				if(loc1.getX() < loc2.getX())
					return -1;
				if(loc1.getX() > loc2.getX())
					return 1;
				if(loc1.getY() < loc2.getY())
					return 1;
				if(loc1.getY() > loc2.getY())
					return -1;
			} else {
				if(numPins1 < numPins2)
					return 1;
				if(numPins1 > numPins2)
					return -1;
				if(loc1.getX() < loc2.getX())
					return -1;
				if(loc1.getX() > loc2.getX())
					return 1;
			}	
		} else if(side.equals("W") || side.equals("NW")){
			// West: CORNERRB puts smaller y first and CORNERLT larger y first, each then larger x.
			// Otherwise more pins come first, then larger y.
			if(optAlgo == OptimizerAlgo.CORNERRB){
				if(loc1.getY() > loc2.getY())
					return 1;
				if(loc1.getY() < loc2.getY())
					return -1;
				if(loc1.getX() < loc2.getX())
					return 1;
				if(loc1.getX() > loc2.getX())
					return -1;
			} else if(optAlgo == OptimizerAlgo.CORNERLT){
				if(loc1.getY() < loc2.getY())
					return 1;
				if(loc1.getY() > loc2.getY())
					return -1;
				if(loc1.getX() < loc2.getX())
					return 1;
				if(loc1.getX() > loc2.getX())
					return -1;
			} else {
				if(numPins1 < numPins2)
					return 1;
				if(numPins1 > numPins2)
					return -1;
				if(loc1.getY() < loc2.getY())
					return 1;
				if(loc1.getY() > loc2.getY())
					return -1;
			}	
		}
		
		return priority;
	}
	
	/**
	 * Compares two instruction orders
	 */
	protected class InstructionSorterByOrder implements Comparator<Instruction>{

		@Override
		public int compare(Instruction o1, Instruction o2) {
			// Ascending by order; equal orders compare as equal.
			if(o1.order < o2.order)
				return -1;
			if(o1.order > o2.order)
				return 1;
			
			return 0;
		}
	}
	
	/**
	 * Calculates sum of numbers down to n=0 
	 * @param i
	 * @return sum
	 */
	public int myDecSum(int i){
		// Returns 0+1+...+(i-1), that is i(i-1)/2, recursing one level per step. Example: 4 gives
		// 0+1+2+3 = 6, and 0 or 1 gives 0.
		int sum = 0;
		if(i<=1)
			return 0;
		sum = myDecSum(i-1) + i-1;
		return sum;
	}
	
	/**
	 * Does a checksum of order
	 */
	public void doChecksumOrder(){
		// Compares the sum of the stored orders with 0+1+...+(n-1), the sum a numbering from 0 to
		// n-1 would have.
		int size = mInstructionListModel.getInstructions().size();
		int expectedCount = myDecSum(size);
		int actualCount = 0;
		for(Instruction inst : mInstructionListModel.getInstructions()){
			actualCount += inst.order;
		}
		// On a mismatch the rows are sorted by side and position and renumbered from 0; otherwise
		// they are just sorted by their stored order. Example: three rows all at 0 sum to 0
		// against an expected 3, so they are renumbered.
		if(expectedCount != actualCount){
	    	Collections.sort(mInstructionListModel.getInstructions(), new InstructionSorterBySide());
	    	int order = 0;
	    	for(Instruction inst : mInstructionListModel.getInstructions()){
	    		inst.order = order++;
	    	}
		} else{
			Collections.sort(mInstructionListModel.getInstructions(), new InstructionSorterByOrder());
		}
	}
	
	
	/**
	 * This method derives which optimizer algo to use
	 * @param dPath the device path to the substrate level
	 * @param loc the location to get the octant of
	 * @param side the enum toSide
	 * @return optimizer algo
	 */
	protected OptimizerAlgo deriveOptimizerAlgo(DevicePath dPath, APoint2D loc, String side){
		// Splits the device bounds along the given side into two outer 30 percent bands and a
		// middle 40 percent. The middle gives CLOSESTPIN, the band past the second marker gives
		// CORNERRB, and the rest, boundaries included, keeps the default CORNERLT. side is a long
		// descriptor such as North.
		OptimizerAlgo optAlgo = OptimizerAlgo.CORNERLT;
		ARect bounds = dPath.getBB();
		long firstMarker = 0;
		long secondMarker = 0;
		long splitDistance = 0;
		
		if(side.equals(EscapeSides.N.toString())){
			// Example for North with x from 0 to 1000: the markers sit at 300 and 700, so x 500
			// gives CLOSESTPIN, 800 gives CORNERRB, and 100 or exactly 300 gives CORNERLT.
			splitDistance = (long) (0.3 * (bounds.getUR().getX() - bounds.getUL().getX()));
			firstMarker = bounds.getUL().getX() + splitDistance;
			secondMarker = bounds.getUR().getX() - splitDistance;
			if(loc.getX() > firstMarker && loc.getX() < secondMarker){
				optAlgo = OptimizerAlgo.CLOSESTPIN;
			} else if(loc.getX() > secondMarker){
				optAlgo = OptimizerAlgo.CORNERRB;
			}  		
		}else if(side.equals(EscapeSides.S.toString())){
			splitDistance = (long) (0.3 * (bounds.getLR().getX() - bounds.getLL().getX()));
			firstMarker = bounds.getLL().getX() + splitDistance;
			secondMarker = bounds.getLR().getX() - splitDistance;
			if(loc.getX() > firstMarker && loc.getX() < secondMarker){
				optAlgo = OptimizerAlgo.CLOSESTPIN;
			} else if(loc.getX() > secondMarker){
				optAlgo = OptimizerAlgo.CORNERRB;
			}  		
		} else if(side.equals(EscapeSides.E.toString())){
			// East and West measure along y. With y from 0 to 1000 the markers are 700 and 300, so
			// y 500 gives CLOSESTPIN, 200 gives CORNERRB and 800 gives CORNERLT.
			splitDistance = (long) (0.3 * (bounds.getUR().getY() - bounds.getLR().getY()));
			firstMarker = bounds.getUR().getY() - splitDistance;
			secondMarker = bounds.getLR().getY() + splitDistance;
			if(loc.getY() < firstMarker && loc.getY() > secondMarker){
				optAlgo = OptimizerAlgo.CLOSESTPIN;
			} else if(loc.getY() < secondMarker){
				optAlgo = OptimizerAlgo.CORNERRB;
			}  		
		} else if(side.equals(EscapeSides.W.toString())){
			splitDistance = (long) (0.3 * (bounds.getUL().getY() - bounds.getLL().getY()));
			firstMarker = bounds.getUL().getY() - splitDistance;
			secondMarker = bounds.getLL().getY() + splitDistance;
			if(loc.getY() < firstMarker && loc.getY() > secondMarker){
				optAlgo = OptimizerAlgo.CLOSESTPIN;
			} else if(loc.getY() < secondMarker){
				optAlgo = OptimizerAlgo.CORNERRB;
			}  		
		}
		
		// Diagonal sides and Default keep CORNERLT.
		return optAlgo;
	}
	
}
