/*
 * Runs the interface editor dialog: a tree of interfaces with their floorplans as leaves, a
 * floorplan details panel, and a nets table that colours each floorplan pin by how well it
 * matches. One dialog is kept per Db in a weak map, and the static theInterfaceTreeUI points at
 * the one that static entry points and command strings act on, so a dialog must exist before those
 * entry points are used. Selecting in the tree drives which panels are shown and what they load.
 * Db, relation and history listeners all refresh the tree through the deferred
 * scheduleRepopulateTree, which is suppressed while mChangingDbObjects or mRepolulateDisabled is
 * set. Globbing runs through dynamicGlob, ChooseCandidates and the FpIoPins helper, whose
 * onGlobbingDone writes the result. Partial globbing first moves rows into a temporary child
 * interface and restores them afterwards.
 */
package com.velvevik.orbit.ui;
import com.velvevik.acl.AColor;
import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATriple;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.MovingSet;
import com.velvevik.acl.edaMgrs.HConnEngine;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.GOD;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AHorizDivider;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPinT;
import com.velvevik.orbit.HierPinTempWithNetAndInterface;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.InterfaceCmds;
import com.velvevik.orbit.InterfaceStatus;
import com.velvevik.orbit.NetGraphPanel;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOSettings;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.BundleMover;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.ui.canvas_modes.GeometryDrawerMode;
import com.velvevik.orbit.ui.canvas_modes.InteractiveSelectMode;
import com.velvevik.orbit.ui.canvas_modes.InteractiveSelectionUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.intf.InterfaceRenderer;
import com.velvevik.orbit.ui.intf.IntfTreeNode;

import com.velvevik.orbit.ui.settings.SettingsUI;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import org.w3c.dom.Element;

/**
 * The interface editor dialog: a tree of interfaces with a floorplan panel
 * and an interface nets panel, plus the globbing entry points.
 */
public class InterfaceTreeUI extends DbDialog {
	
	//Reactive to app view change:
    // Listen for view changes, so we can update with the new interfaces as appropriate
    protected ViewListener mInterfaceViewChangeListener = new ViewAdapter() {
        // When the active view switches, the current dialog becomes the one registered for the new
        // view's Db. If that Db has no dialog, the map lookup yields null and theInterfaceTreeUI
        // is cleared.
        @Override
        public void activeViewChanged(AAppView oldView, AAppView newView) {
            if (newView != null) {
                InterfaceTreeUI.setTheInterface(newView.getDb());
            }
        }
    };

	/**
	 * Undo or redo can bring back or remove interfaces and floorplans that the tree still shows.
	 * After each one, every Interface status is reset first, so no busy state stays stuck, and
	 * then a tree rebuild is queued.
	 */
	protected class HistoryListener extends DbHistory.ListenerAdapter {
		public void endUndoRedo(boolean isRedo) {
			Interface.resetAllStatus(OrbitIO.getCurDb());//get out of all potential busy statuses.
			scheduleRepopulateTree();
		}
	}

	/**
	 * Icon loaded from the class's resources for floorplan nodes.
	 */
	public static final Icon ICON_FLOORPLAN = UIUtil.getIcon(InterfaceTreeUI.class, "res/iconFloorplan.png");
	/**
	 * Pixel size of an interface icon. The tree's colour-swatch hit test uses the same value,
	 * written as a literal 16.
	 */
	public static final int INTERFACE_ICON_SIZE = 16;
	/**
	 * Key of the design value that remembers the last CSV file imported. importInterfacesCSV
	 * writes the same literal and the CSV file chooser reads it back to preselect the file.
	 */
	public static final String IMPORT_CSV_FILE = "importCSVFileName";
	/**
	 * Design-setting key for the restrict-to-parent flag. setRestrictToParent writes the same
	 * string as a literal, so the two must be kept equal.
	 */
	public static final String RESTRICT_TO_PARENT = "FloorplanPinsRestrictToParent";

	//################################################################
	//The statics of this class (global stuff):
	private static InterfaceTreeUI theInterfaceTreeUI = null;
    /**
     * Floorplan of the temporary interface made for partial globbing. prepareForPartialGlobbing
     * sets it. When it is non-null, onGlobbingDone moves pins back to the parent floorplan and
     * deletes the temporary interface. Closing a Db clears it.
     */
    private static Floorplan mTemporaryGlobbingFloorplan = null;
	/**
	 * Pin templates whose original pin owners were stored by storeOriginalFPsForPins.
	 * restoreOriginalPinOwnersIfNecessary asks each one to restore its owners.
	 * addPinTemplateToList keeps the entries unique.
	 */
	private static LinkedList<PinTemplate> mPinTempsWithTemporaryFpPins = null ;
    /**
     * One dialog per Db. Weak keys let an entry disappear once its Db is no longer referenced
     * elsewhere. init adds the entry, and both window closing and Db closing remove it.
     */
    static WeakHashMap<Db, InterfaceTreeUI> mUIs = new WeakHashMap<>();

	/**
	 * Returns the dialog that the static entry points act on. It is set by createDialog,
	 * setTheInterface, startGlobber and storeOriginalFPsForPins, and cleared only when its own Db
	 * closes. Many static actions dereference it directly, so they need a dialog to exist.
	 */
	static InterfaceTreeUI getTheInterfaceTreeUI() {
		return theInterfaceTreeUI;
	}
	
	/**
	 * Runs once from the static initializer. It registers one global Db listener that, on any Db
	 * closing, drops that Db's dialog and resets the two partial-globbing statics.
	 */
	private static void registerInterfaceUI() {
		//Clean up when a db closes:
		Db.DbListener theDbListener = new Db.DbListenerAdapter() {
			public void dbClosing(Db db) {
				removeInterfaceUI(db);
				mTemporaryGlobbingFloorplan = null;
				mPinTempsWithTemporaryFpPins = null; //reset these two.
			}
		};
		Db.addDbListener(theDbListener);
	}
	
	// Interface shortcut:
	static InterfaceTreeUI getTheInterface(Db db) {
		// Map lookup only. It returns null when no dialog was created for the Db or when the entry
		// was removed.
		return mUIs.get(db);
	}
	
	private static boolean removeInterfaceUI(Db db) {
		// The result tells whether an entry existed. The current-dialog pointer is cleared only if
		// it belonged to the same Db.
		boolean result = (mUIs.remove(db) != null);
		if ((theInterfaceTreeUI != null) && (theInterfaceTreeUI.getDb() == db))
			theInterfaceTreeUI = null;
		return result;
	}
	
	static void setTheInterface(Db db) {
		// Can set theInterfaceTreeUI to null when no dialog is registered for the Db. Callers such
		// as startGlobber then create one.
		theInterfaceTreeUI = getTheInterface(db);
	}
	
	public static boolean startGlobber(Db db, String floorplanKeyStr, boolean allowStealing, boolean restrictToParent) {
		// Overload that turns on I/O pads.
		return startGlobber(db, floorplanKeyStr, allowStealing, restrictToParent, true);
	}

	/**
	 * Static entry point that takes the floorplan as a key string, so it can be called from a
	 * command string. It resolves the floorplan, reuses or creates the Db's dialog, overwrites
	 * that dialog's Db, selected floorplan, stealing and I/O pad flags, and stores
	 * restrictToParent in the design settings. It then returns whatever dynamicGlob returns.
	 */
	public static boolean startGlobber(
			Db db, 
			String floorplanKeyStr, 
			boolean allowStealing, 
			boolean restrictToParent, 
			boolean useIOPads) {
		Floorplan fp = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanKeyStr);
		setTheInterface(db);
		// No dialog is registered for this Db, so one is built and initialised. createDialog also
		// makes it the current dialog.
		if (theInterfaceTreeUI == null) {
			theInterfaceTreeUI = createDialog(OrbitIO.getMainWindow(), db);
		}
		theInterfaceTreeUI.mDb = db;
		// dynamicGlob reads mSelectedFloorplan before it assigns it, so the field has to be set
		// here first.
		theInterfaceTreeUI.mSelectedFloorplan = fp;
		theInterfaceTreeUI.mAllowStealing = allowStealing;
		theInterfaceTreeUI.mUseIOPads = useIOPads;
		DesignSettings.set(Design.getDesign(db), RESTRICT_TO_PARENT, restrictToParent);
		// Returns false when dynamicGlob refuses to start, for example when the expected count is
		// zero or there are too few candidates.
		return theInterfaceTreeUI.dynamicGlob(fp);
	}
	
	//End globals. 
	//################################################################
	
	//################################################################
	// JComponents for the GUI:
	protected JTree				mTree              = null;
	/**
	 * Invisible root (setRootVisible(false)). Its children are the top-level interfaces. Each
	 * interface node holds child interface nodes plus leaf floorplan nodes.
	 */
	protected IntfTreeNode		mRoot              = null;        // root of our tree
	// The model hierarchy underlying what you see.
	//
	protected DefaultTreeModel	mTreeModel = null;
    /**
     * A text label for the main context menu.
     */
    protected JLabel mInformationLabel = null;
	/**
	 * Scroll pane around the tree. init gives it a preferred size of 200x250 and a minimum of
	 * 150x100.
	 */
	protected JScrollPane		mScrollPane        = null;
    /**
     * The nets of the selected {@code Interface} as represented in a table object
     */
    protected InterfaceNetsPanel mInterfaceNetsPanel = null;
	/**
	 * Shown only while a floorplan node is the lead selection.
	 */
	protected FloorplanPanel	mFloorplanPanel    = null;
    /**
     * GeometryDrawerMode object that is used as a tool when editing Interface Floorplan
     */
    protected GeometryDrawerMode mInterfacePinGeometryMode = null;
	
	//End GUI. 
	//################################################################
	
	//################################################################
	// A bunch of stuff:
	protected boolean	doingGlobbing   = false;
    /**
     * Pixel width last measured with font metrics: the letter 'm' in the nets panel's init, then
     * each header string in setupColumns. The last measurement overwrites earlier ones.
     */
    protected int mColumnWidth = 1;
	protected int		mDesireWidth    = INTERFACE_ICON_SIZE;
	protected int		mDesiredHeight  = 600; 
    // limit substrate associated with drawing/selection of interface pins
    protected String mUserLimitSubst = null;
    /**
     * Substrate name passed to associatePinsWithFloorplan. setupForEditPins first copies
     * mUserLimitSubst into it, then replaces it with the selected floorplan's substrate name.
     */
    protected String mLimitSubst = null;
    // stores the parent node when editing an interface floorplan
    protected IntfTreeNode mParentNode = null;
	/**
	 * The tree path that context-menu actions treat as the selection, kept apart from the JTree
	 * lead path. valueChanged, refreshNode, addFloorplans and the popup handlers update it.
	 * Several handlers collapse the selection to the first interface path.
	 */
	protected TreePath mMainSelectedPath = null;
    /// current mode
    protected GeometryDrawerMode.Mode mIntfMode = null;
    /**
     * The geometry mode chosen for adding/removing pins on the canvas
     */
    protected GeometryDrawerMode.Mode mUserSelectedIntfMode = null;
    /**
     * True if the ChooserAdaptor should be drawing
     */
    protected boolean mUserSelectedIntfModeActive = false;
    // How to handle associating with Pins - current pin image overlapping area
    protected String mAreaMode = Selection.AreaMode.Contain.toString();
	/**
	 * Starts from the GUI setting in init. startGlobber, setAllowStealing and dynamicGlob's
	 * confirmation prompt overwrite it, and window closing saves it back.
	 */
	protected boolean mAllowStealing = false;
    /**
     * Whether I/O pads are used
     */
    protected boolean mUseIOPads = false;
	/**
	 * Set by dynamicGlob when the floorplan already holds pins. On a cancelled glob,
	 * onGlobbingDone uses it to decide whether the recorded pin, net and interface data must be
	 * cleared.
	 */
	protected boolean mHasPins = false;
	/**
	 * View mode captured before globbing. onGlobbingDone switches back to it unless the globbing
	 * mode is being uninstalled.
	 */
	protected DesignView2D.ViewMode mPrevMode = null;
    /**
     * Sent as the last argument of the personality-list commands, so an edit is applied to
     * descendant floorplans too. It is kept in step with the checkbox and saved on close.
     */
    protected boolean mEditsEffectDecendents = true;
	/**
	 * Created inside FloorplanPanel.init. The outer init reads it later, so the FloorplanPanel has
	 * to be built first.
	 */
	protected JCheckBox mEditsEffectDecendentsCheckbox = null;
	
	//End lotsa stuff. 
	//################################################################
	
	/**   
	* Goes through each HierPort and gods its bounding box.
	* 
	* @return number of ports godded.
	*/
	public static int godBB(List<HierPort> list, boolean reset)
	{
		// A null list does nothing and reports 0. An empty list still toggles auto close and calls
		// GOD.close.
		if (list == null)
			return 0;

		// Turn off auto close, we'll close only at the end
		GOD.setAutoClose(false);
		for (HierPort port : list) {
			port.godBB(reset);
			// Only the first port may reset. Example: with reset true and three ports, the calls
			// pass true, false, false.
			reset = false; // never reset after the first one
		}

		// Now we can turn back on auto close.
		GOD.setAutoClose(true);
		GOD.close();
		// Counts every port handed in, whatever each godBB call did.
		return list.size();
	}
	
	/**
	 * Set version of godBB with the same rules. Which port gets the reset depends on the set's
	 * iteration order.
	 */
	public static int godBB(Set<HierPort> list, boolean reset)
	{
		if (list == null)
			return 0;

		// Turn off auto close, we'll close only at the end
		GOD.setAutoClose(false);
		for (HierPort port : list) {
			port.godBB(reset);
			reset = false; // never reset after the first one
		}

		// Now we can turn back on auto close.
		GOD.setAutoClose(true);
		GOD.close();
		return list.size();
	}
	
	/**
	 * Builds one HierPort per port template of the pin at the given path. The result is true if
	 * any port's godCenterX reported true. Every port is visited, and reset is passed unchanged to
	 * each one, unlike godBB.
	 */
	public static boolean godCenterX(Boolean reset, PinTemplate pin, DevicePath path)
	{
		boolean ans = false;
		for (PortTemplate port : pin.getPortTemplates()) {
			HierPort hport = new HierPort(path, port);
			if (hport.godCenterX(reset))
				ans = true;
		}
		return ans;
		
	}
	
	//Debug tool:
	public static void logHash(String str, Set<HierPort> list){
		// Logs each port's PortTemplate id followed by its text. The cast needs every port's
		// DbObject to be a PortTemplate.
		ALog.logDebug("---- " + str);
		if (list == null){
			ALog.logDebug("null");
			return;
		}
		for (HierPort port : list){
			ALog.logDebug("Port= " + ((PortTemplate)port.getDbObject()).getDbObjId() + " " + port.toString());
		}
	}
	
	//Debug tool:
	public static void logList(String str, List<HierPort> list){
		// Same as logHash, but for a list, so the output keeps list order.
		ALog.logDebug("---- " + str);
		if (list == null){
			ALog.logDebug("null");
			return;
		}
		for (HierPort port : list){
			ALog.logDebug("Port= " + ((PortTemplate)port.getDbObject()).getDbObjId() + " " + port.toString());
		}
	}
	
	@Deprecated
	public static boolean getRestrictToParent(Db db) {
		// Reads the same key that startGlobber and setRestrictToParent write. The default is false
		// when the design has no value.
		return (Boolean)DesignSettings.get(Design.getDesign(db), RESTRICT_TO_PARENT, Boolean.class, false);
	}
	
	//End Statics. 
	//################################################################
	
	//################################################################
	// Stuff for globbing dialog:
    protected ColumnsAutoSizer mColSizer = ColumnsAutoSizer.create().setDistributeExcessToLastCol(true);
	
	/**
	 * Interface most recently passed to setEditedNode. addObject reads it right after the command
	 * that creates and registers the new interface.
	 */
	protected Interface mEditedNode = null;
    /**
     * The Interface in the mTree that is currently selected
     */
    protected Interface mSelectedInterface = null;
	/**
	 * Floorplan shown in the details panel and used for globbing. The ratio adaptor, the IO
	 * personality list and the candidate comparator all assume it is non-null when they run.
	 */
	protected Floorplan mSelectedFloorplan = null ;
	
	/**
	 * True when descendant floorplans already hold pins. The glob then leaves those pins in place
	 * and passes the flag on to recordInfoBeforeMovement and reAssignNetsToFloorplanPins.
	 */
	boolean mPinsInDecendentsNotBeingGlobbed = false;

	/**
	 * Port personalities of the selected floorplan's device template, sorted by key string, with
	 * null at index 0 standing for "<NONE>". The ratio panel offers these as choices.
	 */
	protected List<DbObject> mSubstratePersonalities = null;
	
	/**
	 * Registered on the Db history in init, so undo and redo rebuild the tree.
	 */
	protected HistoryListener mHL = null;
	/**
	 * When true, valueChanged leaves the canvas drawing mode alone. It is set around selection
	 * changes that the code makes itself. mChangingDbObjects below instead silences tree rebuilds
	 * while this dialog runs its own edit commands, and callers clear it after their Cp.exec
	 * calls.
	 */
	protected boolean mDisableModeChange = false;
	// Set while this UI is itself changing db objects
	//
	protected boolean mChangingDbObjects = false;
	
	//End Dialog stuff. 
	//################################################################
	
	//################################################################
	// Some Colors we'll need:
    //create colors with a background ..
    public static final Color ColorOk = AColor.mix(Color.GREEN, Color.WHITE, .3f);
    /**
     * Selected cell colours use a mix weight of 0.7 instead of 0.3, so the shaded backgrounds stay
     * distinguishable when a row is highlighted.
     */
    public static final Color ColorWarn = AColor.mix(Color.YELLOW, Color.WHITE, .3f);
    public static final Color ColorErr = AColor.mix(Color.RED, Color.WHITE, .3f);
    public static final Color ColorInherit = AColor.mix(Color.CYAN, Color.WHITE, .3f);
	
    public static final Color ColorOkSelected = AColor.mix(Color.GREEN, Color.WHITE, .7f);
    public static final Color ColorWarnSelected = AColor.mix(Color.YELLOW, Color.WHITE, .7f);
    public static final Color ColorErrSelected = AColor.mix(Color.RED, Color.WHITE, .7f);
    public static final Color ColorInheritSelected = AColor.mix(Color.CYAN, Color.WHITE, .7f);
    /**
     * Background for a selected key-net cell whose net is defined directly on the interface. The
     * unselected case keeps the renderer's white.
     */
    public static final Color ColorWhiteSelected = AColor.mix(Color.GRAY, Color.WHITE, .3f);
	
	//End colors. 
	//################################################################
	
	//API ############################################################
	//
	public static void setEditedNode(Interface newInterface, boolean force)
	{
		// Without a current dialog there is no tree to update.
		if (theInterfaceTreeUI == null)
			return;
		// Re-applying the same interface must not restart the drawing mode, so mode changes are
		// blocked until the end of this method.
		if (theInterfaceTreeUI.mEditedNode == newInterface){
			theInterfaceTreeUI.mDisableModeChange = true;
		}
		theInterfaceTreeUI.mEditedNode = newInterface;
		// Searches by object identity through interface nodes only.
		IntfTreeNode node = findUserNode(theInterfaceTreeUI.mRoot, theInterfaceTreeUI.mEditedNode); 
		if (node != null) {
			((IntfTreeNode)node.getParent()).sort();
			// Sorting the parent first keeps the node in order, then refreshNode scrolls to it and
			// selects it with mode changes blocked.
			theInterfaceTreeUI.refreshNode(node, false);
		} else {
			//Node not in the tree yet: repopulate for a new top-level interface.
			if (!theInterfaceTreeUI.mChangingDbObjects && newInterface != null && newInterface.getParent() == null) {
				// Commands run by the dialog itself (addObject, chooseColor) have
				// mChangingDbObjects set, so they skip this step. addObject inserts the node by
				// hand instead.
				scheduleRepopulateTree();
			}
		}
		// Cleared unconditionally, even if it was already false on entry.
		theInterfaceTreeUI.mDisableModeChange = false;
	}
	
	boolean rePopulatingTree = false;
	
	/**
	 * Rebuilds the whole tree from the Db and keeps the user's view. Expansion and selection are
	 * captured by node text, because every node object is recreated. Does nothing when the Db is
	 * missing or closed.
	 */
	public void rePopulateTree()
	{
		if (mDb == null || mDb.closed())
			return;
		
		// Lets associatePins ignore requests while the tree is being torn down.
		rePopulatingTree = true;
		// The state is keyed by node text, so it still matches the new node objects built by
		// createNodes.
		ATreeUtil.NodeTextTreeState treeState = ATreeUtil.NodeTextTreeState.from(mTree);
		mDisableModeChange = true;
		// Clearing the selection first stops valueChanged from acting on nodes that are about to
		// be removed.
		mTree.clearSelection();
		// Top-level nodes are removed through the model so its listeners are notified.
		// removeAllChildren then drops whatever is left.
		for (int i=0; i<mRoot.getChildCount(); i++){
			IntfTreeNode cur = (IntfTreeNode) mRoot.getChildAt(i);
			mTreeModel.removeNodeFromParent(cur);
		}
		mRoot.removeAllChildren();
		mTreeModel.reload();
		createNodes(mRoot);
		mTree.expandPath(new TreePath(mRoot.getPath()));
		treeState.to(mTree);
		rePopulatingTree = false;
		// mDisableModeChange is still set on return. setEditedNode, refreshNode, addFloorplans and
		// the import entry points are what clear it.
		mDisableModeChange = true;
	}
	
	public static void setEditedNode(Interface newInterface) {
		// Convenience form. The force flag is passed as false.
		setEditedNode(newInterface, false);
	}
	
	//end API ##########################################################
			
	/**
	* Constructor for the interfaceEditUI
	* @param owner the parent frame
	*/
	public InterfaceTreeUI(Db db, Window owner)
	{
		// Builds only the DbDialog base. The layout, listeners and mUIs registration happen in
		// init, which createDialog calls.
		super(db, owner);
	}
	
	/**
	 * Creates the InterfaceTreeUI dialog, or returns the one that exists for the db.
	 */
	public static InterfaceTreeUI createDialog(Window owner, Db db)
	{	
		//Limit one per db.
		InterfaceTreeUI dlg = null;
		// A null Db gives no dialog.
		if (db == null)
			return null;
		
		// An existing dialog is returned as it is, without re-running init and without making it
		// the current dialog.
		dlg = getTheInterface(db);
		if (dlg == null) { 
			dlg = new InterfaceTreeUI(db, owner);
			dlg.init();
			// A freshly built dialog becomes the target of the static entry points.
			theInterfaceTreeUI = dlg;
		}
		return dlg;
	}
	
	/**
	 * This function initialized the Interface Editor dialog,
	 * adds the tree, layedout the dialog and creates the tables.
	 */
	protected void init()
	{
		// Registered before anything else, so getTheInterface finds this dialog during the rest of
		// init.
		mUIs.put(getDb(), this);
		
		setTitle("Interface Editor");
		// begin layout prep, add panels //
		GridBagManager	lMain			= new GridBagManager(getContentPane());
		// A vertical split: the tree and floorplan details on top, the nets table at the bottom.
		JSplitPane spMain =  (JSplitPane)lMain.add(new ASplitPane(JSplitPane.VERTICAL_SPLIT), GridBagManager.FILLALL_REMAINX.noInsets());
		
		JPanel pnlTop = new JPanel();
		spMain.setTopComponent(pnlTop);
		GridBagManager lTop = GridBagManager.layout(pnlTop);
		
		JPanel pnlTopLeft = new JPanel();
		JPanel pnlTopRight = new JPanel();
		// The top half is split again: the interface tree on the left, the floorplan panel on the
		// right.
		lTop.add(new ASplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlTopLeft, pnlTopRight), GridBagManager.FILLALL_REMAINX);
		
		GridBagManager lTopLeft = GridBagManager.layout(pnlTopLeft);
		GridBagManager lTopRight = GridBagManager.layout(pnlTopRight);
		
		mRoot = new IntfTreeNode();         // root of our tree
		mTreeModel = new DefaultTreeModel(mRoot);   // model of the root of our tree
		mTree = new JTree(mTreeModel);       // the tree :O
		mTree.setEditable(false);
		// Discontiguous selection allows several interfaces or floorplans to be picked.
		// valueChanged then narrows the selection to what the panels can show.
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		mTree.getSelectionModel().addTreeSelectionListener(mSelectionChanged);
		mTree.setShowsRootHandles(true);
		mTree.setRootVisible(false);
		mTree.setFocusTraversalKeysEnabled(true);
		installTreePopupMenu();
		mTree.setCellRenderer(new InterfaceRenderer());
		
		// Builds the nodes before the scroll pane wraps the tree, then expands the invisible root
		// so the top-level interfaces show.
		createNodes(mRoot);
		mTree.expandPath(new TreePath(mRoot.getPath()));
		mScrollPane = new JScrollPane(mTree);
		
		lTopLeft.addNl(new AHorizDivider("<html><b>Interfaces"), GridBagManager.FILLX_REMAINX);
		lTopLeft.add(mScrollPane, GridBagManager.FILLALL);
		mScrollPane.setPreferredSize(new Dimension(200, 250));
		mScrollPane.setMinimumSize(new Dimension(150, 100));
		
		lTopLeft.newline();
		// The label is kept so the selection handler can report what is selected.
		mInformationLabel = lTopLeft.add("No interface selected.", GridBagManager.TOPLEFT);
		
		mFloorplanPanel = new FloorplanPanel();
		lTopRight.add(mFloorplanPanel, GridBagManager.FILLALL.noInsets());
		// Both detail panels start hidden. valueChanged shows them once a floorplan or an
		// interface is selected.
		mFloorplanPanel.setVisible(false);
		pnlTopRight.setPreferredSize(new Dimension(300, 320));
		pnlTopRight.setMinimumSize(new Dimension(240, 240));
	
		JPanel pnlBottom = new JPanel();
		spMain.setBottomComponent(pnlBottom);
		GridBagManager lBottom = GridBagManager.layout(pnlBottom);
		
		mInterfaceNetsPanel = new InterfaceNetsPanel();
		lBottom.add(mInterfaceNetsPanel, GridBagManager.FILLALL.noInsets());
		mInterfaceNetsPanel.setVisible(false);
		
		// end layout prep, add panels //
		
		// finalize layout, create dlg //
								
		pnlBottom.setMinimumSize(new Dimension(400, 100));
		pnlBottom.setPreferredSize(new Dimension(400, 300));
		
		// A stored true selects Contain, false selects Touch. The closing handler saves
		// mAreaMode.equals("inside"), so this round-trips only if Contain's string form is that
		// literal.
		mAreaMode = ((Boolean) Settings.get("GUI", "SelectFloorplanPinsInside", true)) ? Selection.AreaMode.Contain.toString() : Selection.AreaMode.Touch.toString();
		mUserSelectedIntfMode = (GeometryDrawerMode.Mode) Settings.get("GUI", "SelectFloorplanGeometry", GeometryDrawerMode.Mode.START_RECTANGLE);
		mUserSelectedIntfModeActive = false;
		mAllowStealing = (Boolean) Settings.get("GUI", "SelectFloorplanPinsAllowStealing", false);
		mUseIOPads = (Boolean) Settings.get("GUI", "SelectFloorplanUseIOPads", false);
		mEditsEffectDecendents = (Boolean) Settings.get("GUI", "FloorplanEditsEffectDecendents", true);
		// Needs mEditsEffectDecendentsCheckbox, which the FloorplanPanel built above created.
		mEditsEffectDecendentsCheckbox.setSelected(mEditsEffectDecendents);
		
		pack();
		// Turns the packed minimum size into an explicit minimum.
		setMinimumSize(getMinimumSize());
		UIUtil.center(this, true);
		
		// On close the handler ends any pin-drawing mode, clears the canvas highlight (refreshing
		// the view only if something was highlighted) and drops the table columns. It saves the
		// five GUI settings, removes the view and mode listeners, and unregisters from mUIs.
		// theInterfaceTreeUI is left as it is.
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				//clean up busy mode
				if(mInterfacePinGeometryMode != null) {
					mInterfacePinGeometryMode.cancelDrawingMode();
				}
				boolean needToRefresh = Floorplan.getHighlightedObjectList() != null;
				Floorplan.setHighlightedObject(null);//removes any highlighted object
				if (needToRefresh)
					OrbitApp.getApp().refreshCurrentView(false);
				mInterfaceNetsPanel.removeColumns();
				Settings.set("GUI", "SelectFloorplanPinsInside", mAreaMode.equals("inside"));
				Settings.set("GUI", "SelectFloorplanGeometry", mUserSelectedIntfMode);
				mUserSelectedIntfModeActive = false;
				Settings.set("GUI", "SelectFloorplanPinsAllowStealing", mAllowStealing);
				Settings.set("GUI", "SelectFloorplanUseIOPads", mUseIOPads);
				Settings.set("GUI", "FloorplanEditsEffectDecendents", mEditsEffectDecendents);
				Settings.save("GUI");
				mMainSelectedPath = null;
				OrbitIO oio = OrbitIO.getApp();
				OrbitGuiWS ws = (oio == null) ?  null : oio.getWorkspace();
				if (ws != null) {
					ws.removeViewListener(mInterfaceViewChangeListener);
				}
				if(OrbitIO.getCurView() != null) {
					((DesignView2D)OrbitIO.getCurView()).removeModeListener(mViewModeListener);
				}
				mUIs.remove(getDb());	
			}
		});		

		// The listeners attach to the application's current Db, not to getDb().
		Db db = OrbitIO.getCurDb();
		DbHistory h = db.getHistory();
		mHL = new InterfaceTreeUI.HistoryListener();
		h.addListener(mHL);
		DbClass dbc = db.getDbClass(Interface.class);
		dbc.addObjectListener(mDbObjectsListener, DbClass.DbObjectEventType.getUpdated());
		// FloorplanPin, DbObjectRatio and Personality classes may not exist in a fresh Db. They
		// are created here so the listener is attached before their first object appears.
		dbc = db.getDbClass(FloorplanPin.class);
		//Make sure the class exists so we can listen to updates to FPPins
		if(dbc == null)
			dbc = db.addDbClass(FloorplanPin.class);
		dbc.addObjectListener(mDbObjectsListener, DbClass.DbObjectEventType.getUpdated());
		//... or ratios:
		dbc = db.getDbClass(DbObjectRatio.class);
		if(dbc == null)
			dbc = db.addDbClass(DbObjectRatio.class);
		dbc.addObjectListener(mDbObjectsListener, DbClass.DbObjectEventType.getUpdated());
		//... or substrate personalites:
		DbClass.DbObjectEventType[] personalityEvents = new DbClass.DbObjectEventType[2];
		// Personality listening covers only additions and removals. The other classes report
		// updates.
		personalityEvents[0] = DbClass.DbObjectEventType.ADDED;
		personalityEvents[1] = DbClass.DbObjectEventType.REMOVED;
		dbc = db.getDbClass(Personality.class);
		if(dbc == null)
			dbc = db.addDbClass(Personality.class);
		dbc.addObjectListener(mDbObjectsListener, personalityEvents);
		//Interface is invalid if the Floorplan is deleted:
		setupRelationListener(db);
		// The workspace can be missing, so view-change listening is optional. The mode listener
		// below casts the current view to DesignView2D and needs one.
		OrbitIO oio = OrbitIO.getApp();
		OrbitGuiWS ws = (oio == null) ?  null : oio.getWorkspace();
		if (ws != null) {
			ws.addViewListener(mInterfaceViewChangeListener);
		}
		((DesignView2D)OrbitIO.getCurView()).addModeListener(mViewModeListener);
	}
	
	/**
	 * Tracks the canvas mode by name. doingGlobbing gates the edit context menu. The "Edit pins of
	 * floorplan" test matches the name given by EditPinsAdaptor.getModeName.
	 */
	DesignView2D.ViewModeListener mViewModeListener = new DesignView2D.ViewModeListener(){
		// VIEW MODE LISTENER 
		@Override
		public boolean settingMode(DesignView2D.ViewMode newMode) {
			// Never vetoes a mode change.
			return true;
		}

		@Override
		public void setMode(DesignView2D.ViewMode newMode) {
			if(newMode != null) {
				doingGlobbing = newMode.getName().equals("Globber");
				//detect whether the floorplan pin editing mode is active.
				mUserSelectedIntfModeActive = newMode.getName().contains("Edit pins of floorplan");
			}
		}
	};
	
	/**
	 * Temporary interface while a partial glob runs. Setting it also toggles mRepolulateDisabled.
	 */
	protected Interface mGlobbingPartialFloorplan = null;
    /**
     * Static switch that stops tree rebuilds and makes the nets table and renderer return blanks
     * while temporary net and pin moves are in effect.
     */
    protected static boolean mRepolulateDisabled = false;

	protected void setGlobbingPartialFloorplan(Interface intf) {
		// A non-null interface disables repopulation and null enables it again. onGlobbingDone
		// passes null when the glob ends.
		setRepolulateDisabled(intf != null);
		mGlobbingPartialFloorplan = intf;
	}
	
	protected static void setRepolulateDisabled(boolean flag) {
		mRepolulateDisabled = flag;
	}

	/**
	 * Collapses bursts of Db events into one queued rebuild per dialog.
	 */
	protected boolean repolulateScheduled = false;
	
	/**
	 * Every listener funnels through here. It returns at once when repopulation is disabled, when
	 * no dialog is current, when a rebuild is already queued, or while the dialog is changing Db
	 * objects itself. Otherwise it queues one rebuild and net-table refresh on the event thread.
	 */
	protected static void scheduleRepopulateTree()	{
		if (mRepolulateDisabled || theInterfaceTreeUI == null)
			return;
		if (theInterfaceTreeUI.repolulateScheduled || theInterfaceTreeUI.mChangingDbObjects)
			return;
		theInterfaceTreeUI.repolulateScheduled = true;
		// Deferred so that a batch of Db changes triggers a single rebuild after the batch is
		// finished.
		EventQueue.invokeLater(() -> {
			//The dialog may have been closed by now.
			if(theInterfaceTreeUI != null) {
				theInterfaceTreeUI.rePopulateTree();
				theInterfaceTreeUI.refreshNetsTable();
				// The pending flag is cleared on whichever dialog is current when the task runs.
				// If there is none, nothing is cleared.
				theInterfaceTreeUI.repolulateScheduled  = false;
			}
		});
	}
	
	protected void setupRelationListener(Db db) {
		// Listens on the relation named "Floorplan-myInterface". Linking a floorplan to an
		// interface, or unlinking it, changes which leaves the tree should show.
		DbRelationDef dbrd = db.getRelation("Floorplan-myInterface");
		if (dbrd != null) {
			dbrd.addRelationListener(new DbRelationDef.DbRelationAdapter(){
				public void unrelated(DbRelationDef.RelationChange change) {
					scheduleRepopulateTree();
				}

				public void related(DbRelationDef.RelationChange change) {
					scheduleRepopulateTree();
				}
			}, DbRelationDef.RELATION_UPDATED);
		}
	}
	
	/**
	 * @return the Interface affected by an edit of the given object, or null.
	 */
	protected Interface editedInterface(DbObject dbo) {
		// Maps an edited object to the Interface it affects. A FloorplanPin goes through its owner
		// floorplan, and an unowned pin or any other type gives null.
		if (dbo instanceof Interface)
			return (Interface) dbo;
		if (dbo instanceof Floorplan)
			return ((Floorplan) dbo).getMyInterface();
		// The casts through Object let instanceof and the cast compile even when the declared
		// types are unrelated.
		if ((Object) dbo instanceof FloorplanPin)
			return ((FloorplanPin) (Object) dbo).getOwner() != null
					? ((FloorplanPin) (Object) dbo).getOwner().getMyInterface() : null;
		return null;
	}
	
	// DbObjectListener
	protected DbClass.DbObjectListener mDbObjectsListener = new DbClass.DbObjectAdapter() {
		
		// Removal is reported both before (removingObject) and after (removedObject). Either one
		// only queues a rebuild, and scheduleRepopulateTree collapses the two.
		public void removedObject(DbClass.ObjectRemove e) {
			scheduleRepopulateTree();
		}

		public boolean removingObject(DbClass.ObjectRemove e) {
			scheduleRepopulateTree();
			// Returns true without inspecting the removal.
			return true;
		}

		public void changedObject(DbClass.ObjectChange e) {
			scheduleRepopulateTree();
		}

		// Ignored while this dialog itself is changing db objects.
		public void addedObject(DbClass.ObjectAdd e) {
			// Objects added by this dialog's own commands are skipped, because those callers
			// refresh the tree themselves.
			if (mChangingDbObjects)
				return;
			scheduleRepopulateTree();
			// A new object can come with a new Floorplan-myInterface relation, so the relation
			// listener is set up again.
			setupRelationListener(e.getDbObject().getDb());
		}
	};
	
	//End MR listener. 
	//################################################################

    public void populateSubstratePersonalities()
    {
        // Needs mSelectedFloorplan to be set. Collects the PORT personalities of its device
        // template.
        mSubstratePersonalities = (List) Personality.getPersonalities(mSelectedFloorplan.getDeviceTemplate(), Personality.Type.PORT).collect(
                Collectors.toCollection(ArrayList::new));
        Collections.sort(mSubstratePersonalities, DbObject.CompareKeyStr);
        // Null at index 0 stands for "<NONE>". Example: personalities with keys B and A become
        // [null, A, B].
        mSubstratePersonalities.add(0, null);
    }


    /**
     * Read-only details of mSelectedFloorplan: pin counts, the IO personality filter list, the
     * descendants checkbox and the personality ratio rules. update() refreshes every part from the
     * floorplan.
     */
    public class FloorplanPanel extends JPanel
    {
        /**
         * Column count for the read-only count fields.
         */
        protected static final int NUM_COLS = 12;
        protected JTextField mPinCount = null; // number of floorplan pins
        protected JTextField mActualIOCount = null;
        protected JTextField mRequiredIOCount = null;
        protected DbObjectListPanel mIOPersonalitiesListPanel = null;
        protected RulesRatioPanel mRulesRatioPanel = null;
        protected PersonalityRatioAdaptor mPersonalityRatioAdaptor = null;
        /**
         * Ratio clipboard stored as five parallel lists that share one index per copied row.
         * copyObjects fills them and the paste getters return them.
         */
        protected List<DbObject> copiedObject1s = null;
        protected List<DbObject> copiedObject2s = null;
        protected List<Integer> copiedNums = null;
        protected List<Integer> copiedDems = null;
        protected List<Double> copiedTols = null;
        // copied personalities for paste
        protected List<DbObject> copiedPersonalitiesList = null;

        public FloorplanPanel()
        {
            super();
            init();
        }

        /**
         * Besides laying out the panel, this creates the outer dialog's descendants checkbox.
         */
        private void init()
        {

            GridBagManager l = GridBagManager.layout(this);
            l.addNl(new AHorizDivider("Floorplan Details"), GridBagManager.FILLX_REMAINX);
            l.push("Pin Count", GridBagManager.FILLX);
            mPinCount = new JTextField("", NUM_COLS);
            mPinCount.setEditable(false);
            l.add(mPinCount, GridBagManager.FILLX);
            mPinCount.setToolTipText("The total number of floorplan pins in this floorplan including any in children/descendent floorplans.");
            l.pop();

            l.push("IO Count", GridBagManager.FILLX);
            JLabel label;
            label = new JLabel("Required:");
            l.add(label, GridBagManager.LEFT);
            mRequiredIOCount = new JTextField("", NUM_COLS);
            mRequiredIOCount.setEditable(false);
            mRequiredIOCount.setToolTipText("The total number of floorplan pins needed at this level of the floorplan hierarchy, as specified by the Edit dialog for the interface that owns this floorplan.");
            l.add(mRequiredIOCount, GridBagManager.FILLX);
            label = new JLabel("Actual:");
            l.add(label, GridBagManager.LEFT);
            mActualIOCount = new JTextField("", NUM_COLS);
            mActualIOCount.setEditable(false);
            mActualIOCount.setToolTipText("The actual number of io pins at this level of the floorplan hierarchy. IO Pins must match the personality/ies specified in the 'IO Personalities' List below to be counted.");
            l.add(mActualIOCount, GridBagManager.FILLX);
            l.popNl();

            JPanel ioPanel;
            ioPanel = l.push("IO Personalities Filter", GridBagManager.FILLALL.width(2));
            // A blank list means no personality filtering; the same text is set on the list panel.
            ioPanel.setToolTipText("List personalities (or NONE) that are valid for use in this floorplan. If this field is blank, then pins of all peronalities (or NONE) will be considered for globbing.");
            mIOPersonalitiesListPanel = new DbObjectListPanel(mDb, new IOPersonailtiesListener());
            l.add(mIOPersonalitiesListPanel, GridBagManager.FILLALL_REMAINX);
            mIOPersonalitiesListPanel.setToolTipText("List personalities (or NONE) that are valid for use in this floorplan. If this field is blank, then pins of all peronalities (or NONE) will be considered for globbing.");

            l.newline();
            mEditsEffectDecendentsCheckbox = new JCheckBox("Edit affect all child interfaces");
            mEditsEffectDecendentsCheckbox.setSelected(mEditsEffectDecendents);
            // The listener only copies the box into mEditsEffectDecendents. Commands read the
            // field when they are built.
            mEditsEffectDecendentsCheckbox.addActionListener(mEditsEffectDecendentsPopListener);
            l.addNl(mEditsEffectDecendentsCheckbox, GridBagManager.LEFT_REMAINX);
            l.popNl();

            l.push("Ratios", GridBagManager.FILLALL.width(2));
            mPersonalityRatioAdaptor = new PersonalityRatioAdaptor();
            mRulesRatioPanel = new RulesRatioPanel(mDb, mPersonalityRatioAdaptor);
            l.add(mRulesRatioPanel, GridBagManager.FILLALL);
            l.popNl();
        }

        /**
         * Copies the checkbox state into the field that the personality commands pass on.
         */
        protected ActionListener mEditsEffectDecendentsPopListener = e ->
        {
            mEditsEffectDecendents = mEditsEffectDecendentsCheckbox.isSelected();
        };

        // adaptor for the ratio panel. The rules in the rules ratio panel are table of pair of personalities.
        public class PersonalityRatioAdaptor implements RulesRatioPanel.RulesRatioListener
        {
            @Override
            public String getTitle()
            {
                return "Pin Personality Ratio";
            }

            /**
             * The only row method that checks for a missing floorplan, reporting zero rows. The
             * other row methods read mSelectedFloorplan directly.
             */
            @Override
            public int getNumRatios()
            {
                return mSelectedFloorplan == null ? 0 : mSelectedFloorplan.numPersonailityRatios();
            }

            @Override
            public String getPairText(int row)
            {
                // A null personality on either side shows as "<NONE>". Example: "A : <NONE>".
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                String name1 = "<NONE>";
                if( pRatio.getDbObject1() != null )
                    name1 = ((Personality) pRatio.getDbObject1()).getName();
                String name2 = "<NONE>";
                if( pRatio.getDbObject2() != null )
                    name2 = ((Personality) pRatio.getDbObject2()).getName();
                return name1 + " : " + name2;
            }

            @Override
            public Color getBackgroundColor(int row, int column)
            {
                // The first two columns keep the panel's default background. Only the later
                // columns are coloured by the result.
                if( column < 2 )
                    return null;
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                // A zero count on either side is an error. It also keeps the division below from
                // running with a zero denominator.
                if( mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1()) == 0
                        || mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2()) == 0 )
                    return ColorErr;
                // The actual ratio goes to characterizeMatch. Example: counts 6 and 3 give 2.0; an
                // exact match is green, a match within tolerance yellow, anything else red.
                switch( pRatio.characterizeMatch((double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1())
                        / (double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2())) ) {
                case Exact:
                    return ColorOk;
                case WithinTolerance:
                    return ColorWarn;
                default:
                    return ColorErr;
                }
            }

            @Override
            public void removeRatio(int row)
            {
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                // Deletes the ratio through a command that names it by key string.
                Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.delete(curDb(), \"" + pRatio.getKeyStr() + "\");");
            }

            @Override
            public List<DbObject> getList()
            {
                return mSubstratePersonalities;
            }

            @Override
            public String getText(DbObject obj)
            {
                // Personality rows show their name and any other object shows its key string.
                if( obj instanceof Personality )
                    return ((Personality) obj).getName();
                return obj.getKeyStr();
            }

            @Override
            public Icon getIcon(DbObject obj)
            {
                // A 16x16 swatch in the personality's colour. Anything else gets no icon.
                if( obj instanceof Personality ) {
                    Color c = ((Personality) obj).getColor();
                    return new AColorIcon(16, 16, c);
                }
                return null;
            }

            @Override
            public void setRatio(DbObject obj1, DbObject obj2, int r1, int r2, double tolerance)
            {
                DbObjectRatio pRatio = mSelectedFloorplan.find((Personality) obj1, (Personality) obj2);
                boolean reversed = false;
                if( pRatio == null ) {
                    pRatio = mSelectedFloorplan.find((Personality) obj2, (Personality) obj1);
                    reversed = pRatio != null;
                }
                // No ratio in either order, so one is created. A null side is written as "<NONE>",
                // and the class name comes from the last non-null object. The new ratio is then
                // looked up again.
                if( pRatio == null ) {
                    String simpleName = "";
                    String key1 = "<NONE>";
                    if( obj1 != null ) {
                        key1 = obj1.getKeyStr();
                        simpleName = obj1.getClass().getSimpleName();
                    }
                    String key2 = "<NONE>";
                    if( obj2 != null ) {
                        key2 = obj2.getKeyStr();
                        simpleName = obj2.getClass().getSimpleName();
                    }
                    Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.create(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", \"%s\");",
                            mSelectedFloorplan.getClass().getSimpleName(), mSelectedFloorplan.getKeyStr(), simpleName, key1, key2);
                    pRatio = mSelectedFloorplan.find((Personality) obj1, (Personality) obj2);
                }
                if( reversed )
                    Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.setRatio(curDb(), \"%s\", %d, %d, %f);", pRatio.getKeyStr(), r2, r1, tolerance);
                else
                    Cp.exec("com.velvevik.acl.db.std.DbObjectRatio.setRatio(curDb(), \"%s\", %d, %d, %f);", pRatio.getKeyStr(), r1, r2, tolerance);
                // Redraws the rules so the new numbers show.
                mRulesRatioPanel.refresh();
            }

            @Override
            public DbObject getDbObject1(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getDbObject1();
            }

            @Override
            public DbObject getDbObject2(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getDbObject2();
            }

            @Override
            public int getRatioNumerator(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getRatioNumerator();
            }

            @Override
            public int getRatioDenominator(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getRatioDenominator();
            }

            @Override
            public double getTolerance(int row)
            {
                return mSelectedFloorplan.getPersonalityRatio(row).getTolerance();
            }

            @Override
            public String getActualText(int row)
            {
                DbObjectRatio pRatio = mSelectedFloorplan.getPersonalityRatio(row);
                if( mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2()) == 0 )
                    return mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1()) + " : " + mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2());
                double ratio = (double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject1())
                        / (double) mSelectedFloorplan.getPersonalityCount((Personality) pRatio.getDbObject2());
                return String.format("%.2f", ratio);
            }

            @Override
            public boolean enableCopyPaste()
            {
                return true;
            }

            @Override
            public void copyObjects(List<DbObject> obj1List, List<DbObject> obj2List, List<Integer> numList, List<Integer> demList, List<Double> tolList)
            {
                copiedObject1s = obj1List;
                copiedObject2s = obj2List;
                copiedNums = numList;
                copiedDems = demList;
                copiedTols = tolList;
            }

            @Override
            public List<DbObject> getPasteObject1s()
            {
                return copiedObject1s;
            }

            @Override
            public List<DbObject> getPasteObject2s()
            {
                return copiedObject2s;
            }

            @Override
            public List<Integer> getNums()
            {
                return copiedNums;
            }

            @Override
            public List<Integer> getDems()
            {
                return copiedDems;
            }

            @Override
            public List<Double> getTols()
            {
                return copiedTols;
            }
        }

        public void update()
        {

            // Total pins, including those in descendant floorplans.
            mPinCount.setText(Integer.toString(mSelectedFloorplan.getNumFloorplanPins()));
            mRequiredIOCount.setText(Integer.toString(mSelectedFloorplan.getMyInterface().getExpectedIOCount()));
            mActualIOCount.setText(mSelectedFloorplan.getIOCountStr(true));
            try {
                // Green only when the actual IO count equals the interface's expected count. A
                // mismatch, or an InvalidDataException while counting, shows red.
                if( mSelectedFloorplan.getMyInterface().getExpectedIOCount() == mSelectedFloorplan.getIOCount(true) ) {
                    mActualIOCount.setBackground(ColorOk);
                } else {
                    mActualIOCount.setBackground(ColorErr);
                }
            } catch( Floorplan.InvalidDataException e ) {
                mActualIOCount.setBackground(ColorErr);
            }
            mIOPersonalitiesListPanel.refresh();
            mRulesRatioPanel.refresh();
            // Rebuilds the personality choices offered by the ratio panel.
            populateSubstratePersonalities();
        }

        public void removeRatiosContaining(DbObject obj)
        {
            // Walks rows from last to first, so removing row i leaves rows 0..i-1 at their
            // indices.
            for( int i = mPersonalityRatioAdaptor.getNumRatios() - 1; i >= 0; --i ) {
                if( mPersonalityRatioAdaptor.getDbObject1(i) == obj || mPersonalityRatioAdaptor.getDbObject2(i) == obj )
                    mPersonalityRatioAdaptor.removeRatio(i);
            }
        }

        /**
         * Adapter behind the "IO Personalities Filter" list. Entries are the floorplan's PORT
         * personalities, plus null for "<NONE>".
         */
        public class IOPersonailtiesListener implements DbObjectListPanel.DbObjectListListener
        {
            @Override
            public String getTitle()
            {
                return "IO Personailties";
            }

            @Override
            public String getUserObjectName()
            {
                return "Pin Personality";
            }

            @Override
            public List<DbObject> getObjects()
            {
                // No floorplan means nothing to list.
                if( mSelectedFloorplan == null )
                    return null;
                // Personalities mapped to this floorplan. distinct() drops duplicates that come
                // from several mappings.
                List<Personality> perList = (List) PersonalityMap.getPersonalities(Personality.Type.PORT, mSelectedFloorplan).map(PersonalityMap::getPersonality).distinct().collect(
                        Collectors.toCollection(ArrayList::new));
                List<DbObject> objList = new ArrayList<>();
                if( mSelectedFloorplan.getIncludeNoneInIOPersonalityList() )
                    objList.add(null);
                objList.addAll(perList);
                // An empty result still shows one "<NONE>" row. Example: the none flag is off and
                // no personality is mapped, giving [null].
                if( objList.isEmpty() )
                    objList.add(null);
                return objList;
            }

            @Override
            public String cellText(DbObject obj)
            {
                if( obj == null )
                    return "<NONE>";
                if( obj instanceof Personality )
                    return ((Personality) obj).getName();
                return null;
            }

            @Override
            public Color cellIconColor(DbObject obj, boolean isSelected)
            {
                if( obj instanceof Personality )
                    return ((Personality) obj).getColor();
                return null;
            }

            @Override
            public void addObject(DbObject obj)
            {
                // Null turns on the floorplan's include-none flag instead of mapping a
                // personality.
                if( obj == null ) {
                    Cp.exec("com.velvevik.acl.db.std.Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"%s\", true, %s);", mSelectedFloorplan.getKeyStr(),
                            Boolean.toString(mEditsEffectDecendents));
                } else {
                    // Only Personality objects owned by the floorplan's own device template are
                    // accepted. Others are ignored without a message.
                    if( !(obj instanceof Personality) || !mSelectedFloorplan.getDeviceTemplate().equals(((Personality) obj).getOwner()) )
                        return;
                    Cp.exec("com.velvevik.orbit.ui.PersonalityUI.addFloorplanToPersonality(\"%s\", \"%s\", \"%s\", %s);", Floorplan.class.getSimpleName(), mSelectedFloorplan.getKeyStr(), obj.getKeyStr(),
                            Boolean.toString(mEditsEffectDecendents));
                }
                mIOPersonalitiesListPanel.refresh();
                FloorplanPanel.this.update();
                // The list, the details and the tree are refreshed, since counts and inheritance
                // may change.
                scheduleRepopulateTree();
            }

            @Override
            public void removeObject(DbObject obj)
            {
                // Only null or Personality entries are handled. Any other object changes nothing.
                if( obj == null || obj instanceof Personality ) {
                    if( obj == null ) {
                        Cp.exec("com.velvevik.acl.db.std.Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"" + mSelectedFloorplan.getKeyStr() + "\", false, "
                                + Boolean.toString(mEditsEffectDecendents) + ");");
                    } else
                        Cp.exec("com.velvevik.orbit.ui.PersonalityUI.removeDbObjectFromPersonality(\"%s\", \"%s\", \"%s\", %s);", Floorplan.class.getSimpleName(),
                                mSelectedFloorplan.getKeyStr(), obj.getKeyStr(), Boolean.toString(mEditsEffectDecendents));
                    // Ratio rules that name the removed personality are dropped with it.
                    removeRatiosContaining(obj);
                    FloorplanPanel.this.update();
                    scheduleRepopulateTree();
                }
            }

            @Override
            public List<Selector.Property<?>> getOverridePropertyList()
            {
                // The substrate is fixed by the floorplan, so that property is left out of the
                // selector.
                List<Selector.Property<?>> ans = new ArrayList<>();
                for( Selector.Property<?> prop : Selectors.PinPersonalitySelector.Descriptor.getProperties(OrbitIO.getCurDb()) ) {
                    if( !prop.getName().equals("substrate") ) {
                        ans.add(prop);
                    }
                }
                return ans;
            }

            @Override
            public List<Object> getOverridePropertyValueList(Selector.Property<?> prop)
            {
                // For "name", the values are the template's PORT personalities sorted
                // alphanumerically, with "<NONE>" prepended. Other properties get null.
                if( prop.getName().equals("name") ) {
                    List<Object> ans = (List) Personality.getPersonalities(mSelectedFloorplan.getDeviceTemplate(), Personality.Type.PORT).collect(Collectors.toCollection(ArrayList::new));
                    Collections.sort(ans, (first, second) ->
                    {
                        if( first instanceof DbObject && second instanceof DbObject )
                            return ((DbObject) first).compareAlphaNumericTo((DbObject) second);
                        return first.toString().compareTo(second.toString());
                    });
                    ans.add(0, "<NONE>");
                    return ans;
                }
                return null;
            }

            @Override
            public boolean enableCopyPaste()
            {
                return true;
            }

            @Override
            public void copyObjects(List<DbObject> items)
            {
                copiedPersonalitiesList = items;
            }

            @Override
            public List<DbObject> getPasteObjects()
            {
                return copiedPersonalitiesList;
            }

            @Override
            public Selector.Descriptor<?> getDescriptor()
            {
                return Selectors.PinPersonalitySelector.Descriptor;
            }

        }
    }

    /**
     * Records one net moved to the temporary interface so the move can be undone. Interfaces and
     * net are kept as strings.
     */
    public static class TempMoveNet {
        protected Db mDb;
        protected String mNetKeyStr;
        protected String mFromInterfaceStr;
        protected String mToInterfaceStr;
        
        /**
         * The move happens in the constructor: the net is removed from the source interface and
         * added to the target.
         */
        public TempMoveNet(Db db, String net, String from, String to)
        {
            mDb = db;
            mNetKeyStr = net;
            mFromInterfaceStr = from;
            mToInterfaceStr = to;
            // Let's try to move the net now.
            Interface.removeNet(mDb, from, net, false);
            Interface.addNet(mDb, to, net);
        }
        
        /**
         * Moves the net from the target interface back to the source.
         */
        public void moveBack()
        {
            Interface.moveNet(mDb, mToInterfaceStr, mFromInterfaceStr, mNetKeyStr);
        }
    }

    /**
     * Records one floorplan pin moved to the temporary interface.
     */
    public static class TempMovePin {
        protected Db mDb;
        protected FloorplanPin mFpPin;
        protected Floorplan mFromFloorplan;
        protected Floorplan mToFloorplan;

        public TempMovePin(Db db, String pin, String toIntf)
        {
            mDb = db;
            mFpPin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, pin);
            mFromFloorplan = mFpPin.getOwner();
            Interface toInterface = Interface.find(db, toIntf);
            // The target is the temporary interface's floorplan for the same device template as
            // the pin's current owner.
            mToFloorplan = toInterface.getFloorplan(mFromFloorplan.getDeviceTemplate(), true);
            
            // Let's try to move the pin now.
            mFpPin.setOwner(mToFloorplan);
        }
        
        /**
         * Does not reset the pin's owner. Owners come back through the pin template's stored
         * original owner, recorded by temporarlyMovePin. This only resets the source interface's
         * status.
         */
        public void moveBack()
        {
            if (mFromFloorplan == null || mFromFloorplan.getMyInterface() == null) {
                return;
            }
            
            // Reset the interface status.
            mFromFloorplan.getMyInterface().resetInterfaceStatus();
        }
    }

    /**
     * This listens for new floorplans and sets up their relational listeners
     */
    protected DbClass.DbObjectListener mFloorplansListener = new DbClass.DbObjectAdapter()
    {
        // The re-entrancy guard stops the relation setup from reacting to itself.
        @Override
        public void addedObject(DbClass.ObjectAdd e)
        {
            if( !mChangingDbObjects ) {
                mChangingDbObjects = true;
                setupRelationListener(e.getDbObject().getDb());
                mChangingDbObjects = false;
            }
        };

    };
    /**
     * Pending temporary moves. moveTemporaryNetsBack undoes them and then sets the list back to
     * null.
     */
    protected static LinkedList<TempMoveNet> listOfTempMovedNets = null;
    protected static LinkedList<TempMovePin> listOfTempMovedPins = null;

    /**
     * Table with an optional "Key Nets" column followed by one column per floorplan of
     * mSelectedInterface. Cell data comes from that interface's InterfaceStatus.
     */
    public class InterfaceNetsPanel extends JPanel
    {
        protected JScrollPane mScrollNetsInfoPane = null;
		protected JTable mNetsTable = null ;

        protected NetTableCellRenderer mNetTableCellRenderer = null;
        /**
         * Default header renderer, kept so ColumnHeaderRender can reuse its look.
         */
        protected TableCellRenderer tcr = null;

        protected NetTableModel mNetTableModel = null;

		/**
		 * Set by setupArray and cleared by resetStatus. The popup handlers and renderers
		 * dereference it.
		 */
		protected InterfaceStatus mInterfaceStatus = null ;

        public InterfaceStatus getInterfaceStatus()
        {
            return mInterfaceStatus;
        }

        protected JLabel mTableLabel = null;

        public InterfaceNetsPanel()
        {
            super();
            init();
        }

        public void resetStatus()
        {
            mInterfaceStatus = null;
        }

        public void init()
        {
            GridBagManager l = GridBagManager.layout(this);
            l.addNl(new AHorizDivider("<html><b>Floorplan Nets Table"), GridBagManager.FILLX_REMAINX);
            mNetsTable = new JTable();
            JTableHeader jth = mNetsTable.getTableHeader();

            tcr = jth.getDefaultRenderer();

            FontMetrics metrics = getFontMetrics(getFont());

            mColumnWidth = metrics.charWidth('m');

            mNetsTable.setFillsViewportHeight(true);
            mNetsTable.setRowSelectionAllowed(true);
            mNetsTable.setCellSelectionEnabled(false);
            // Automatic resizing is off. Width is handled by mColSizer instead.
            mNetsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

            mNetTableModel = new NetTableModel();
            mNetsTable.setModel(mNetTableModel);
            
            // Every model change re-fits the column widths.
            mNetTableModel.addTableModelListener(new TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    mColSizer.sizeColumnsToFit(mNetsTable);
                }
            });

            
            mNetsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            mNetTableCellRenderer = new NetTableCellRenderer();
            mNetsTable.setDefaultRenderer(Object.class, mNetTableCellRenderer);
            mNetsTable.setRowSelectionAllowed(true);
            mNetsTable.setColumnSelectionAllowed(false);
            mScrollNetsInfoPane = new JScrollPane(mNetsTable);
            mScrollNetsInfoPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

            mScrollNetsInfoPane.setPreferredSize(new Dimension(200, 250));
            mScrollNetsInfoPane.setMinimumSize(new Dimension(200, 250));

            // On a resize the extra width goes to the last column.
            mScrollNetsInfoPane.addComponentListener(new ComponentAdapter()
            {
                
                @Override
                public void componentResized(ComponentEvent e)
                {
                    super.componentResized(e);
                    mColSizer.distributeExcessToLastCol(mNetsTable);
                }          
            });


            mNetsTable.addMouseListener(new TableButtonMouseListener());
            
            l.add(mScrollNetsInfoPane, GridBagManager.FILLALL);
        }

        /**
         * Removes view columns from the last index down until none remain. Example: three columns
         * are removed at 2, 1, then 0. The table model is not touched.
         */
        protected void removeColumns()
        {
            int num = mNetsTable.getColumnCount();
            while (mNetsTable.getColumnCount() > 0)
            {
                TableColumn tc = mNetsTable.getColumnModel().getColumn(num - 1);
                mNetsTable.removeColumn(tc);
                num--;
            }

        }

        // Check whether inf can create a child whose net set is described by selNets.
        // The answer is no if some nets in selNets also appear in one of the children of inf.
        protected boolean canCreateChildInterface(List<Net> selNets, Interface inf)
        {
            // Example: the selected nets are {n1, n2} and an existing child holds n2, so the
            // answer is false and no "Create Child Interface" item is offered.
            Set<Net> s = new HashSet<Net>(selNets);
            for (Interface childInf : inf.getChildren())
            {
                for (Net childNet : childInf.getNets(true))
                {
                    if (s.contains(childNet))
                    {
                        return false;
                    }
                }
            }
            return true;
        }       

        /**
         * Popup for nets-table cells. Press, release and click are all checked, because which
         * event is the popup trigger depends on the platform.
         */
        class TableButtonMouseListener extends MouseAdapter
        {

            JPopupMenu popup = null;

            /**
             * Works on the selected rows. If none are selected, the clicked row is used. The
             * key-nets column gets net actions only. Other columns, when at most one row is
             * selected, get show-me actions for the reference pin plus partial globbing when
             * allowPartialGlobbing agrees.
             */
            protected void showPopup(MouseEvent e)
            {
                int row = mNetsTable.rowAtPoint(e.getPoint());
                // A click below the last row opens nothing.
                if (row < 0)
                {
                    return;
                }
                popup = new JPopupMenu();
                
                int column = mNetsTable.columnAtPoint(e.getPoint());
                if (column < 0)
                {
                    return;
                }

                int selCount = mNetsTable.getSelectedRowCount();
                
                List<Net> selNets = new ArrayList<Net>();
                for (int selIdx : mNetsTable.getSelectedRows())
                {
                    selNets.add(mInterfaceStatus.getIntefaceNet(selIdx));
                }
                
                // No selection, so the clicked row becomes the one acted on.
                if (selCount == 0)
                    selNets.add(mInterfaceStatus.getIntefaceNet(row));

                
                if (canCreateChildInterface(selNets, mInterfaceStatus.getInterface()))
                {
                    popup.add(new ActionCreateChildInterface(mInterfaceStatus.getInterface(), selNets));
                }
                
                // Key-net column with explicit nets: only create-child and select-pins actions are
                // offered, and the popup opens here.
                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    Net net = mInterfaceStatus.getIntefaceNet(row);
                    if (net == null)
                        return;
                    popup.add(new ActionSelectPinsOfNets(selNets));

                    OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(popup);

                    popup.show(e.getComponent(), e.getX(), e.getY());
                    return;                    
                }
                
                // Converts the table column into the status column, allowing for the key-net
                // column.
                int adjColumn = mInterfaceStatus.getAdjustedColumn(column);
                if (selCount <= 1)
                {
                    FloorplanPin fpPin = mInterfaceStatus.getReferencePin(row,adjColumn);
                    if( fpPin != null )
                    {
                        DevicePath path = fpPin.getDevicePath();
    
                        List<JMenuItem> items = new ArrayList<JMenuItem>();
                        items.add(new JMenuItem(new ActionShowMe(row, column,mInterfaceStatus,mNetsTable)));
                        items.add(new JMenuItem(new ActionShowZoomNearMe(row, column,mInterfaceStatus,mNetsTable)));
                        items.add(new JMenuItem(new ActionShowMeRow(row,mInterfaceStatus,mNetsTable)));
    
                        items.add(new JMenuItem(new ActionShowMeRowAndZoom(row,mInterfaceStatus,mNetsTable)));
    
                        // Items that share a first word are grouped.
                        items = AMenuUtil.groupByFirstWord(items.iterator());
    
                        for (JMenuItem item : items)
                        {
                            popup.add(item);
                        }
    
                       if(fpPin.getPinTemplate() != null)
                       {
                         Net n = fpPin.getNet();
                         popup.add(NetGraphPanel.createShowNetGraphAction(OrbitIO.getMainWindow(),path,n));
                       }
                       popup.add(new JSeparator());
                    }
    
                    // Uses the table column, not the adjusted one.
                    if (allowPartialGlobbing(row, column,mInterfaceStatus,mNetsTable))
                    { 
                        popup.add(new ActionDynamicGlobPins(row, column,mInterfaceStatus,mNetsTable));
                    }
               
                }
                OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(popup);

                popup.show(e.getComponent(), e.getX(), e.getY());
            }

            @Override
            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }

            public void mouseClicked(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }
            }
        }

        /**
         * Popup for the table header. Only column 0 gets a menu. Auto-assign is offered when
         * explicit nets exist and some pin has no net mapped.
         */
        class ColumnButtonMouseListener extends MouseAdapter
        {
            JPopupMenu popup;

            protected void showPopup(MouseEvent e)
            {
                int column = mNetsTable.columnAtPoint(e.getPoint());
                if (column < 0)
                {
                    return;
                }
                
                // Column 0 opens a menu even when there are no explicit nets, in which case it is
                // the first floorplan column.
                if (column == 0)
                {
                    popup = new JPopupMenu();
                    if (mInterfaceStatus.getHasExplicitNets())
                    {
                        if (mSelectedInterface.hasPinWithoutNetMapped())
                            popup.add(new ActionAutoAssignToFloorplan("Auto Assign to Floorplans"));
                        popup.add(new ActionAssignExistingPinsToFloorplan());
                    }                    
                    popup.add(new ActionExportNetsTable());
                    popup.add(new JMenuItem(new AbstractAction("Edit Nets...")
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            editNets();
                        }
                    }));
                    popup.add(new JMenuItem(new AbstractAction("Refresh")
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            refreshNetsTable();
                        }
                    }));
                    OrbitIO.getGuiWorkspace().getContextMenuWorkspace().light(popup);

                    popup.show(e.getComponent(), e.getX(), e.getY());                                                            
                }

            }

            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }

            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }

            }

            public void mouseClicked(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    showPopup(e);
                }

            }
        }

        /**
         * Rebuilds the view columns from the current status: an optional key-net column first,
         * then one column per sorted floorplan. Model indexes count up from 0. Header text comes
         * from ColumnHeaderRender.
         */
        protected void setupColumns()
        {
            removeColumns();
            // With no interface selected the table is left empty.
            if (mSelectedInterface == null)
            {
                return;
            }

            TableColumn Col = null;
            removeColumns();
            ColumnHeaderRender chr = new ColumnHeaderRender();

            mNetsTable.getTableHeader().addMouseListener(new ColumnButtonMouseListener());
            mNetsTable.clearSelection();

            int modelIndex = 0;
            if (mInterfaceStatus.getHasExplicitNets())
            {
                Col = new TableColumn();
                Col.setModelIndex(modelIndex++);
                mNetsTable.addColumn(Col);
                
                FontMetrics metrics = getFontMetrics(getFont());

                // Header format "Key Nets(count) : <template name>". getColumnName and
                // ColumnHeaderRender build the same text.
                String str = "Key Nets(" + mInterfaceStatus.getExplicitNetsCount() + ") : <" + DeviceTemplate.getUserDisplayName(mSelectedInterface.getNetsReferencedWRT()) + ">";
                mColumnWidth = metrics.stringWidth(str);
          
                Col.setIdentifier(str);
                Col.setHeaderValue(str);
                Col.setResizable(true);
                Col.setHeaderRenderer(chr);
            }

            for (Floorplan floorplan : mSelectedInterface.getSortedFloorplanList())
            {
                Col = new TableColumn();
                Col.setModelIndex(modelIndex++);
                mNetsTable.addColumn(Col);
                
                FontMetrics metrics = getFontMetrics(getFont());

                mColumnWidth = metrics.stringWidth(floorplan.toString());
                Col.setIdentifier(floorplan);
                Col.setHeaderValue(floorplan);
                Col.setResizable(true);
                Col.setHeaderRenderer(chr);
            }

            mNetsTable.repaint();
            // Sized after all columns are added, so the fit sees the final set.
            mColSizer.sizeColumnsToFit(mNetsTable);
        }

        class NetTableModel extends AbstractTableModel
        {

            public NetTableModel()
            {
                super();
            }

            public int getColumnCount()
            {
                // No status means zero columns and rows, so the table is empty before setupArray
                // runs.
                return mInterfaceStatus == null ? 0 : mInterfaceStatus.getColCount(true);
            }


            public boolean isCellEditable(int row, int column)
            {
                return false;
            }

            public int getRowCount()
            {
                return mInterfaceStatus == null ? 0 : mInterfaceStatus.getRowCount();
            }

            public String getColumnName(int column)
            {

                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    return   "Key Nets(" + mInterfaceStatus.getExplicitNetsCount() + ") : <" + DeviceTemplate.getUserDisplayName(mSelectedInterface.getNetsReferencedWRT()) + ">";                 
                }
                // Subtracts one for the key-net column when present. Example: with explicit nets,
                // column 2 maps to floorplan index 1.
                Floorplan fp = mSelectedInterface.getFloorplan(column - (mInterfaceStatus.getHasExplicitNets() ? 1 : 0));
                return fp == null ? null : fp.toString();
            }

            /**
             * Builds the cell value. NetTableCellRenderer replaces the shown text with the status
             * description, so this value is not what the cell finally displays.
             */
            public Object getValueAt(int row, int column)
            {

                String ans = "";
                // While temporary moves are in effect every cell reads blank.
                if (mRepolulateDisabled)
                {
                    return ans;
                }

                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    Net net = mInterfaceStatus.getIntefaceNet(row);
                    if (net != null)
                    {
                        ans = net.getName();
                    }
                }
                else
                {
                    FloorplanPin fpPin = mInterfaceStatus.getAPin(row,column);
                    int cnt = mInterfaceStatus.getPinCount(row, column);
                    if (fpPin != null)
                    {
                        List<HierInst<Net>> topNetList = fpPin.getTopNet();
                        if (topNetList != null)
                        {
                            // One top-level net shows its name with the pin count. Several show
                            // "???". Example: cnt 3 with two top nets gives "??? + (3)".
                            if (topNetList.size() == 1)
                            {
                                ans = fpPin.getNetNameWithCount(cnt);                   
                            }
                            else
                            {
                                if (cnt == 1)
                                {
                                    ans = "???";
                                }
                                else
                                {
                                    ans = "??? + (" + cnt + ")";
                                }
                            }

                            // Show the net name when
                            // 1. the pin is not only on an unused net,
                            // 2. mInterfaceStatus.getRefPinCountForRow(row) <= 1,
                            // 3. colcount != 1 and the pin has a template
                            if ( (! (topNetList.size() == 1 && topNetList.get(0).second.isUnused()) ) && // not only a Net with (UNUSED) 
                                 mInterfaceStatus.getRefPinCountForRow(row) <= 1 && 
                                 mInterfaceStatus.getColCount(true) != 1 && 
                                 fpPin.getPinTemplate() != null)
                            {
                                ans = fpPin.getNetNameWithCount(cnt);         
                            }
     
                        }
                        else
                        {
                            // With no top-level net list, the name is shown only for pins that
                            // have a template.
                            if (fpPin.getPinTemplate() != null)
                            {
                                ans = fpPin.getNetNameWithCount(cnt);
                            }
                        }
                    }
                   
                }
                return ans;
            }
        }

        /**
         * Uses the default header renderer's look, then rewrites its text. Key-net header: count
         * and template name. Floorplan headers: the floorplan name, with its info as tooltip.
         * Returns null if there is no interface, no floorplan at that column, or the base
         * component is not a JLabel.
         */
        public class ColumnHeaderRender implements TableCellRenderer
        {
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
            {
                if (tcr == null || mSelectedInterface == null )
                {
                    return null;
                }
                Component component = tcr.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

                if (!(component instanceof JLabel))
                {
                    return null;
                }
                JLabel label = (JLabel) component;

                if (column == 0 && mInterfaceStatus.getHasExplicitNets())
                {
                    label.setText("Key Nets(" + mInterfaceStatus.getExplicitNetsCount() + ") : <" + DeviceTemplate.getUserDisplayName(mSelectedInterface.getNetsReferencedWRT()) +
                            ">");
                }
                else
                {
                    Floorplan fp = mSelectedInterface.getFloorplan(column - (mInterfaceStatus.getHasExplicitNets() ? 1 : 0));
                    if (fp == null)
                    {
                        return null;
                    }
                    label.setToolTipText(fp.info());
                    label.setText(fp.getName());
                }

                return component;
            }
        }

		/**
		 * Colours a cell by how many floorplans hold a pin for its row. Diff-pair nets get dark
		 * grey text. The text and tooltip come from the status's text description.
		 */
		public class NetTableCellRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				// Keeps the base rendering while temporary moves are in effect.
				if (mRepolulateDisabled) return this;
				setIcon(null);
				this.setText(null);
				setForeground(Color.black);
				setBackground(Color.white);
				setToolTipText("");
				int numInRow = mInterfaceStatus.getRefPinCountForRow(row) ;
				int numOfFPs = mInterfaceStatus.getColCount(false) ;
				Net net = mInterfaceStatus.getIntefaceNet(row) ;
				// A row without an interface net borrows the substrate net of the first reference
				// pin that belongs to a diff pair. That lets the diff-pair styling below still
				// apply.
				if (net == null) {
					int colIndex = 0 ;
					while (colIndex < mInterfaceStatus.getColCount(false)) {
						FloorplanPin fp = mInterfaceStatus.getReferencePin(row,colIndex) ;
						if (fp != null && Net.isDiffPair(fp.getSubstrateNet()) != null) {
							net = fp.getSubstrateNet() ;
							break ;
						}
						colIndex++ ;
					}
				}
				if (Net.isDiffPair(net) != null) {
					setForeground(Color.DARK_GRAY);
				}
				if (column == 0 && mInterfaceStatus.getHasExplicitNets()) {
					// Key-net column: a net defined on this interface keeps white (grey when
					// selected), a net inherited from a descendant is cyan, any other net is red.
					if (mSelectedInterface.hasNet(net)) {
						if (isSelected) {
							setBackground(ColorWhiteSelected);
						}
						setToolTipText(String.format("Net '%s' is defined on this interface '%s'",net.getName(),mSelectedInterface.getName())) ;
					} else {
						Interface intf = mSelectedInterface.isNetInDescendant(net) ;
						if (intf != null) {
							setToolTipText(String.format("Net '%s' is inherited from decendant interface '%s'.",net.getName(),intf.getName())) ;
							if (isSelected) {
								setBackground(ColorInheritSelected);
							} else {
								setBackground(ColorInherit);
							}
						} else {
							setToolTipText("Net is not assigned") ;
							if (isSelected) {
								setBackground(ColorErrSelected);
							} else {
								setBackground(ColorErr);
							}
						}
					}
				} else {
					// Floorplan columns compare pins in the row against the number of floorplans.
					// Example with three floorplans: pins in all three is green, in two is yellow,
					// in one is red. With a single floorplan exactly one pin is green. With no
					// floorplans the cell is red.
					if (numOfFPs == 1) {
						if (numInRow == 1) {
							if (isSelected) {
								setBackground(ColorOkSelected);
							} else {
								setBackground(ColorOk);
							}
						} else {
							if (isSelected) {
								setBackground(ColorErrSelected);
							} else {
								setBackground(ColorErr);
							}
						}
					} else if (numOfFPs > 1) {
						if (numInRow == numOfFPs) {
							if (isSelected) {
								setBackground(ColorOkSelected);
							} else {
								setBackground(ColorOk);
							}
						} else if (numInRow >= 2) {
							if (isSelected) {
								setBackground(ColorWarnSelected);
							} else {
								setBackground(ColorWarn);
							}
						} else {
							if (isSelected) {
								setBackground(ColorErrSelected);
							} else {
								setBackground(ColorErr);
							}
						}
					} else {
						if (isSelected) {
							setBackground(ColorErrSelected);
						} else {
							setBackground(ColorErr);
						}
					}
				}
				if (column == 0 && mInterfaceStatus.getHasExplicitNets()) {
					if (net != null) {
						this.setText(net.getName()) ;
					} else {
						this.setText("") ;
					}
				} else {
					// The pin text comes from the status with ", " between entries, and the second
					// element becomes the tooltip.
					APair<String,String> netPinDesc = mInterfaceStatus.getTextDescription(row, column, true,", ") ;
					this.setText(netPinDesc.first) ;
					this.setToolTipText(netPinDesc.second) ;
				}
				return this;
			}
		} ;
		public void setupArray(Interface mSelectedInterface) {
			// The parameter shadows the dialog field of the same name. The status is taken from
			// the argument.
			mInterfaceStatus = mSelectedInterface.getInterfaceStatus() ;
		}
		

		/**
		 * Installs the handler below and allows dragging from the table. Drops are refused.
		 */
		protected void initializeDragAndDrop() {
			mNetsTable.setTransferHandler(mTransferHandler);
	    	mNetsTable.setDragEnabled(true);
	    	mNetsTable.setDropMode(DropMode.ON);
		}

		/**
		 * The drag gesture is used as a trigger. Starting a drag with a floorplan selected
		 * launches partial globbing of the selected rows, and no data is transferred.
		 */
		protected TransferHandler mTransferHandler = new TransferHandler() {
		    @Override
		    protected Transferable createTransferable(JComponent c) {
		    	if (mSelectedFloorplan != null) {
		    		ALog.logInfo("Globbing started, please release mouse button for floorplan "+mSelectedFloorplan.asString());
		    		int row = 0 ;
		    		int rowsCount = 0 ;
		    		// The last selected row becomes the "picked" row, and the total count of
		    		// selected rows is taken at the same time.
		    		for (int i : mNetsTable.getSelectedRows()) {
		    			rowsCount++;
		    			row = i ;
		    		}
		    		// Steps through the sorted floorplans, starting after the key-net column when
		    		// there is one, and stops at the selected floorplan.
		    		int colIndex = mInterfaceStatus.getHasExplicitNets() ? 1 : 0 ;
		    		for (Floorplan fp : mSelectedInterface.getSortedFloorplanList()) {
		    			colIndex++ ;
		    			if (fp == mSelectedFloorplan) {
		    				break ;
		    			}
		    		}
		    		globSelectedNets(mSelectedFloorplan, mNetsTable, rowsCount, row, colIndex, true ) ;    		    			    			    				
		    	}
		        // Returning null means no drag data is produced.
		        return null ;
		     } 
	
			@Override
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY | TransferHandler.LINK ;
			}

			@Override
			public boolean canImport(TransferSupport support) {
				// Refuses every drop target, so importData is never reached through a drop.
				return false ;
			}

			@Override
			public boolean importData(TransferSupport support) {
				return true ;
			}
			
			
		} ;		
    }
 

    protected static class ActionAutoAssignToFloorplan extends AbstractAction
    {
        public ActionAutoAssignToFloorplan(String txt)
        {
            super(txt);
        }
        public void actionPerformed(ActionEvent e)
        {
            // The flag keeps the Db listeners from queueing rebuilds while the command runs. The
            // table and the view are refreshed afterwards.
            theInterfaceTreeUI.mChangingDbObjects = true;
            Cp.exec("com.velvevik.acl.db.std.Interface.autoAssignNetsToPins(curDb(), \"%s\");", theInterfaceTreeUI.mSelectedInterface.getKeyStr());
            theInterfaceTreeUI.mChangingDbObjects = false;
            // Any warning produced by the auto-assign is shown in a dialog.
            if (Interface.getAutoAssignWarning() != null)
            {
                OrbitApp.logAndDisplayWarningDialog(Interface.getAutoAssignWarning(),"Warning");
            }
            theInterfaceTreeUI.refreshNetTable();
            OrbitApp.getApp().refreshCurrentView(false);
        }
        
    }
                                        
	/** Export all nets of the selected interface to comma separated file */
	protected static class ActionExportNetsTable extends AbstractAction {

		public ActionExportNetsTable() {
			super("Export Nets Table...");
		}

		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			AFileFilter filter = new AFileFilter("csv", "Interface Nets Table File");
			fc.setFileFilter(filter);
			// Cancelling the file dialog exports nothing.
			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File f = fc.getSelectedFile();
			String path = f.getPath();
			// ".csv" is appended only when the csv filter is active and the name has no dot.
			// Example: "nets" becomes "nets.csv" and "nets.txt" is kept.
			if ((fc.getFileFilter() == filter) && (!f.getName().contains("."))) {
				path += ".csv";
			}
			// Exports the selected interface, named by its slash path.
			Cp.exec("com.velvevik.acl.db.std.Interface.exportNetsTable(curDb(), %s, \"%s\", true);", new Object[]{Cp.getFileAsArgument(path), theInterfaceTreeUI.mSelectedInterface.toStringPath()});
		}
	}

    protected static class ActionAssignExistingPinsToFloorplan extends AbstractAction
    {
        public ActionAssignExistingPinsToFloorplan()
        {
            super("Assign Existing Pins of Key Nets to Floorplans");
        }
        public void actionPerformed(ActionEvent e)
        {
            // Runs the static assignExistingPinsToFloorplanForAllDecendents through a command on
            // the selected interface's path.
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(curDb(), \"%s\");", theInterfaceTreeUI.mSelectedInterface.toStringPath());
            theInterfaceTreeUI.refreshNetTable();
            scheduleRepopulateTree();            
            OrbitApp.getApp().refreshCurrentView(false);
        }
      
    }
    
	/**
	 * Replaces the design selection with the pins of the given nets. Pins are looked up relative
	 * to the device template of the interface's referenced substrate.
	 */
	protected static class ActionSelectPinsOfNets extends AbstractAction {

		protected List<Net> mNets;

		public ActionSelectPinsOfNets(List<Net> nets) {
			super(String.format("Select Pins of Nets (%d)", nets.size()));
			mNets = nets;
		}

		public void actionPerformed(ActionEvent e) {

			Design currentDesign = OrbitIO.getCurDesign();
			Selection s = currentDesign.getCurSelection();

			s.clearData(true);
			DeviceTemplate dt = theInterfaceTreeUI.mSelectedInterface.getDeviceTemplateForReferencedSubstrate();
			for (Net net : mNets){
				NetCmd.selectNetPins(net, true, s, dt);
			}

			// refresh everything!
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	/**
	 * Reads mMainSelectedPath rather than the JTree selection. With no path it returns the root
	 * when asked, otherwise null.
	 */
	private IntfTreeNode getSelectedIntfTreeNode(boolean returnRootIfNone) {
		IntfTreeNode parentNode = null;
		TreePath parentPath = mMainSelectedPath ;
		if (parentPath == null) {
			if (returnRootIfNone) {
				parentNode = mRoot;
			}
		} else {
			parentNode =  (IntfTreeNode)parentPath.getLastPathComponent();
		}
		return parentNode;
	}
	
  /**
   * Returns the node's slash path: the parent's path, then "/" and the node's name. An empty
   * parent path contributes nothing. Returns "" when no path is held.
   */
  public String getSelectedInterfaceTreeString() {
    TreePath parentPath = mMainSelectedPath ;
    if (parentPath == null) {
      return "";
    }
    IntfTreeNode parentNode = (IntfTreeNode) parentPath.getLastPathComponent();
    String pathStr = getInterfacePathString(parentNode.getParent());
    if (pathStr != null && pathStr.length() > 0) {
	    pathStr += "/" + Interface.nameFromToString(parentNode.toString());
    } else {
	    pathStr += Interface.nameFromToString(parentNode.toString()) ; 
    }
    return (pathStr);
  }
	/**
	 * Adds a child under the main selected node, or under the root when nothing is selected, and
	 * makes it visible.
	 */
	public IntfTreeNode addObject() {
		IntfTreeNode parentNode = getSelectedIntfTreeNode(true);
		return addObject(parentNode, true);
	}
	
	/**
	 * The four helpers below scan the current selection paths and count or collect the interface
	 * and floorplan nodes. A mixed selection counts each kind separately.
	 */
	protected int getNumFloorplansSelected(TreeSelectionModel model ){
		int ans = 0 ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Floorplan)) {
				ans++;
			}
		}
		return ans ;
	}
	
	protected List<Floorplan> getFloorplansSelected(TreeSelectionModel model ){
		List<Floorplan> ans = new ArrayList<Floorplan>() ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Floorplan)) {
				ans.add((Floorplan)parentNode.getUserObject()) ;
			}
		}
		return ans ;
	}
	
	protected int getNumInterfacesSelected(TreeSelectionModel model ){
		int ans = 0 ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Interface)) {
				ans++;
			}
		}
		return ans ;
	}
	
	protected List<Interface> getInterfacesSelected(TreeSelectionModel model ){
		List<Interface> ans = new ArrayList<Interface>() ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Interface)) {
				ans.add((Interface)parentNode.getUserObject()) ;
			}
		}
		return ans ;
	}
	
	/**
	 * Accumulates into ans: for each instance of the pin whose device path ends with the floorplan
	 * pin's path, the count goes up by one, the world bounds are merged, and the pin is registered
	 * with ShowMeTheWay. cnt and bounds are used only when ans is null. The pair is changed in
	 * place and returned.
	 */
	protected APair<Integer,ARect> addShowMe(FloorplanPin cur, int cnt, ARect bounds, APair<Integer,ARect> ans){ 
		if (ans == null) { ans = APair.create(cnt, bounds) ; }
		for (PinInstance pinInst : AIterableItr.itr(cur.getPinInstances())) {
			Device device = pinInst.getDevice() ;
			if (device == null) { continue ; }
			for (DevicePath pinDevPath : device.getHierarchicalInstances()) {
				if (cur.getDevicePath().isEndOf(pinDevPath)) {
					ans.first++ ;
					if (ans.second == null) {
						ans.second = pinInst.getWorldBounds(pinDevPath) ;
					} else{
						ans.second.expand(pinInst.getWorldBounds(pinDevPath)) ;
					}
					ShowMeTheWay.addHierPin(new HierPin(pinDevPath, pinInst)) ;
				}
			}
		}
		return ans; 
	}
	
	/**
	 * Runs addShowMe over every pin of the floorplan and its descendants, carrying one pair
	 * through.
	 */
	protected APair<Integer,ARect> showMeAllSelected(Floorplan floorplan, int cnt, ARect bounds){
		APair<Integer,ARect> ans = APair.create(cnt, bounds) ;
		for (FloorplanPin cur : floorplan.getAllDescendantPins()) {
			ans = addShowMe(cur, ans.first, ans.second, ans) ;
		}
		return ans ;
	}
	
	/**
	 * Selected floorplans add their own pins and selected interfaces add the pins of all their
	 * floorplans. Example: an interface with two floorplans adds both floorplans' pins to one
	 * bounds.
	 */
	protected APair<Integer,ARect> showMeAllSelected(){
		APair<Integer,ARect> ans = APair.create(0,null) ;
		for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Floorplan)) {
				ans = showMeAllSelected(((Floorplan)parentNode.getUserObject()), ans.first, ans.second) ;
			} else if (parentNode != null && (parentNode.getUserObject() instanceof Interface)) {
				for (Floorplan floorplan : ((Interface)parentNode.getUserObject()).getFloorplans()) {
					ans = showMeAllSelected(floorplan, ans.first, ans.second) ;
				}
			}
		}
		return ans ;
	}
	
	/**
	 * Highlights pins for the clicked floorplan column only. Each row gets a fresh pair, so the
	 * view is not zoomed.
	 */
	protected class ActionShowMe extends AbstractAction {
		protected int mRow ;
		protected int mColumn ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowMe(int row, int column, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me") ;
			mRow = row ;
			mColumn = column ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		public void processRow(int row) {
		    APair<Integer,ARect> ans = APair.create(0,null) ;
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    Floorplan floorplan = mInterfaceStatus.getFloorplan(mColumn) ;
				
	    	for (FloorplanPin cur : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(statusEntry,floorplan)) {
	    		addShowMe(cur,0,null,ans) ;
	    	}
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean found = false ;
			// Every selected row is processed, and the clicked row is added if it was not
			// selected.
			for (int row : mTable.getSelectedRows()) {
				processRow(row) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				processRow(mRow) ;
			}
		}
	}
	
	protected class ActionShowZoomNearMe extends AbstractAction {
		protected int mRow ;
		protected int mColumn ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowZoomNearMe(int row, int column, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me and Zoom Near") ;
			mRow = row ;
			mColumn = column ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		/**
		 * Uses the column's floorplan, so only that floorplan's pins for the row are included.
		 */
		public APair<Integer,ARect> processRow(int row, APair<Integer,ARect> ans) {
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    Floorplan floorplan = mInterfaceStatus.getFloorplan(mColumn) ;
		    return showMeAndZoomNear(statusEntry,floorplan,ans) ;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
		    APair<Integer,ARect> ans = null ;
			boolean found = false ;
			for (int row : mTable.getSelectedRows()) {
				ans = processRow(row, ans) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				ans = processRow(mRow, ans) ;
			} 
			if (ans == null || ans.second == null) {
				return ;
			}
  			// Grows the bounds by 0.1 when more than one pin was found and by 15 for a single pin,
  			// then makes them the canvas world.
  			ans.second.changeSizeBy(ans.first > 1 ? 0.1 : 15) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh() ;
		}
	}
	
	/**
	 * A null entry ignores ans and gathers every pin of the whole tree selection. Otherwise the
	 * entry's pins in the given floorplan are added to ans.
	 */
	protected APair<Integer,ARect> showMeAndZoomNear(InterfaceStatus.StatusEntry mEntry, Floorplan floorplan, APair<Integer,ARect> ans){
	    if (mEntry == null) {
	    	ans = showMeAllSelected() ;
	    } else {
	    	for (FloorplanPin cur : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(mEntry,floorplan)) {
	    		ans = addShowMe(cur,0,null,ans) ;
	    	}
	    }
	    return ans ;
	  }
	
	/**
	 * Shows the row's pins across every floorplan, with null as the floorplan, and zooms to them.
	 */
	protected class ActionShowMeRow extends AbstractAction {
		protected int mRow ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowMeRow(int row, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me All Pins in Row(s)") ;
			mRow = row ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		public APair<Integer,ARect> processRow(int row, APair<Integer,ARect> ans) {
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    for (FloorplanPin pin : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(statusEntry,null)) {
		    	addShowMe(pin,0,null,ans) ;
		    }
		    return ans ;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			APair<Integer,ARect> ans = null ;
			boolean found = false ;
			for (int row : mTable.getSelectedRows()) {
				ans = processRow(row, ans) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				ans = processRow(mRow, ans) ;
			} 
			if (ans == null) {
				return ;
			} 
			if (ans.second == null) {
				return ;
			}
  			ans.second.changeSizeBy(ans.first > 1 ? 0.1 : 15) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh() ;
		}
	}
	
	/**
	 * Carries one pair through every row, so the zoom covers all pins of all the rows together.
	 */
	protected class ActionShowMeRowAndZoom extends AbstractAction {
		protected int mRow ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowMeRowAndZoom(int row, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me All Pins In Row(s) and Zoom") ;
			mRow = row ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		public APair<Integer,ARect> processRow(int row, APair<Integer,ARect> ans) {
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    for (FloorplanPin pin : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(statusEntry,null)) {
		    	// Passes the running count and bounds, or 0 and null when no pair exists yet.
		    	ans = addShowMe(pin,ans == null ? 0 : ans.first,ans == null ? null : ans.second,ans) ;
		    }
		    return ans ;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			APair<Integer,ARect> ans = null ;
			boolean found = false ;
			for (int row : mTable.getSelectedRows()) {
				ans = processRow(row, ans) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				ans = processRow(mRow, ans) ;
			}
			if (ans == null || ans.second == null) {
				return ;
			}
  			ans.second.changeSizeBy(ans.first > 1 ? 0.1 : 15) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh() ;			
		}
	}
	
	/**
	 * The list is created on first use, and contains() keeps each template once.
	 */
	private static void addPinTemplateToList(PinTemplate pinTmp) {
		if (mPinTempsWithTemporaryFpPins == null) {
			mPinTempsWithTemporaryFpPins = new LinkedList<PinTemplate>() ;
		}
		if (!mPinTempsWithTemporaryFpPins.contains(pinTmp)) {
			mPinTempsWithTemporaryFpPins.add(pinTmp) ;
		}
	}
	
	public static void setTemporaryGlobbingFloorplan(Floorplan fp) {
		// Set through prepareForPartialGlobbing. Non-null marks a partial glob in progress.
		mTemporaryGlobbingFloorplan = fp ;
	}
	
	/**
	 * Undoes a partial glob's temporary moves. It does nothing without a temporary floorplan.
	 * Otherwise it hands the temporary floorplan's pins back to its parent floorplan, restores
	 * owners stored on pin templates, then undoes the recorded net or pin moves.
	 */
	public static void restoreOriginalPinOwnersIfNecessary(boolean andRemoveNets) {
		if (mTemporaryGlobbingFloorplan == null) {
			return ;
		}
		// hand the temporary floorplan's pins back to its parent floorplan
		for (FloorplanPin fpPin : AUtil.linkedList(mTemporaryGlobbingFloorplan.getPins())) {
			fpPin.setOwner(mTemporaryGlobbingFloorplan.getParentFloorplan()) ;
		}
		if (mPinTempsWithTemporaryFpPins != null) {
			for (PinTemplate pinTmp : mPinTempsWithTemporaryFpPins) {
				pinTmp.restoreOriginalPinOwners() ;
			}
		}
		moveTemporaryNetsBack() ;
	}
	
    public static void temporarlyMovePin(Db db, String pinKeyString, String toInterfaceStr)
    {
        // Be sure the original floorplan pin owner is set.
        FloorplanPin pin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, pinKeyString);
        // The owner and path are stored on the pin template before the move, so
        // restoreOriginalPinOwners can put the pin back.
        pin.getPinTemplate().storeOriginalPinOwner(pin.getOwner(), pin.getDevicePath());

        if (listOfTempMovedPins == null) {
            listOfTempMovedPins = new LinkedList<TempMovePin>();
        }
        // The TempMovePin constructor performs the move.
        TempMovePin tmp = new TempMovePin(db, pinKeyString, toInterfaceStr);
        listOfTempMovedPins.add(tmp);
    }
    
    /**
     * Called from command strings built by processRow. The pin and floorplan keys are non-empty
     * only when the row has a pin.
     */
    public static void temporarlyMoveNet(Db db, String netKeyString, String fromInterfaceStr, String toInterfaceStr,
                                         String floorplanPinKeyStr, String floorplanKeyStr)
    {
        // Be sure the original floorplan pin owner is set.
        if (floorplanPinKeyStr.length() > 0 && floorplanKeyStr.length() > 0) {
            FloorplanPin floorplanPin;
            Floorplan floorplan;
            floorplanPin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, floorplanPinKeyStr);
            floorplan = (Floorplan) db.getByKeyStr(Floorplan.class, floorplanKeyStr);
            // The pin is moved to the temporary floorplan only when both keys resolve.
            if (floorplanPin != null && floorplan != null) {
                floorplanPin.setOwner(floorplan);
            }
        }

        if (listOfTempMovedNets == null) {
            listOfTempMovedNets = new LinkedList<TempMoveNet>();
        }
        // The TempMoveNet constructor performs the net move.
        TempMoveNet tmp = new TempMoveNet(db, netKeyString, fromInterfaceStr, toInterfaceStr);
        listOfTempMovedNets.add(tmp);
    }
    
    /**
     * processRow records either net moves (explicit-nets interfaces) or pin moves (otherwise) for
     * a row. When net moves exist they are undone and their list cleared; only when there are none
     * are the pin moves undone and cleared.
     */
    public static void moveTemporaryNetsBack()
    {
        if (listOfTempMovedNets == null) {
            if (listOfTempMovedPins != null) {
                for (TempMovePin tmp : listOfTempMovedPins) {
                    tmp.moveBack();
                }
            }
            listOfTempMovedPins = null;
            return;
        }
        
        for (TempMoveNet tmp : listOfTempMovedNets) {
            tmp.moveBack();
        }
        listOfTempMovedNets = null;
    }

    protected static class ActionClearSelectedRows extends AbstractAction {
        protected JTable mTable;

        public ActionClearSelectedRows(JTable table) {
            super("Clear Selected Rows");
            mTable = table;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clears the table's row selection.
            mTable.clearSelection();
        }
    }

    /**
     * Return true if the set of floorplans already selected in the column is the same as that for curRow.
     */
    protected boolean allowPartialGlobbing(int curRow, int column, InterfaceStatus interfaceStatus, JTable table) {
        // Example: selected rows 2 and 5 both have pins in floorplan F; clicking row 7 whose pin
        // is in G gives false, while clicking row 5 gives true. A row without a pin in the column
        // does not block.
        Floorplan floorplan = null;
        boolean pickedRowSelected = false;

        // Get a pin from each row
        for (int row : table.getSelectedRows()) {
            if (row == curRow) {
                pickedRowSelected = true;
            }

            FloorplanPin pin = interfaceStatus.getAPin(row, column);
            if (pin != null) {
                if (floorplan == null) {
                    floorplan = pin.getOwner();
                } else if (floorplan != pin.getOwner()) {
                    // Multiple floorplans
                    return false;
                }
            }
        }

        // Now, get a pin from the current row we right-clicked on.
        FloorplanPin pin = interfaceStatus.getAPin(curRow, column);
        if (pin != null) {
            if (!pickedRowSelected && floorplan != null && floorplan != pin.getOwner()) {
                // Have a floorplan, but it is different, so not allowed.
                return false;
            }
        }

        // Either the current row is null or it matches an other floorplan, so allowed.
        return true;
    }

    // Glob the selected nets of interface status into a temporary interface.
    protected class ActionDynamicGlobPins extends AbstractAction {
        /**
         * Captures everything at popup time, so the action later uses the selection as it was when
         * the menu opened.
         */
        protected int mRow;
        protected int mNumRows;
        protected int mColumn;
        protected InterfaceStatus mInterfaceStatus;
        protected Floorplan mFloorplan;
        protected JTable mTable;
        protected boolean mPickedRowSelected;

        public ActionDynamicGlobPins(int curRow, int column, InterfaceStatus interfaceStatus, JTable table) {
            // The label names the floorplan of the clicked column.
            super("Dynamic Glob selected pins of Floorplan '" + interfaceStatus.getFloorplan(column).getName() + "'");
            mColumn = column;
            mFloorplan = interfaceStatus.getFloorplan(mColumn);
            mRow = curRow;
            mInterfaceStatus = interfaceStatus;
            mTable = table;

            // Determine the number of rows to store and whether the current row is selected (picked)
            mPickedRowSelected = false;
            mNumRows = 0;
            for (int row : mTable.getSelectedRows()) {
                mNumRows++;
                if (row == mRow) {
                    mPickedRowSelected = true;
                }
            }

            // The clicked row counts too. Example: rows {1, 3} selected and row 4 clicked gives
            // mNumRows 3.
            if (!mPickedRowSelected) {
                mNumRows++;
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // mNumRows becomes the temporary interface's expected count.
            globSelectedNets(mFloorplan, mTable, mNumRows, mRow, mColumn, mPickedRowSelected);
        }
    }

    /**
     * Common processing at each row for globSelectedNets.
     * 
     * @param row
     *            The row number
     * @param temporaryInterface
     * @param status
     * @param interfaceName
     * @param tempInterfaceName
     * @param curColumn
     */
    private void processRow(int row, Interface temporaryInterface, InterfaceStatus status, String interfaceName,
                            String tempInterfaceName, int curColumn) {
        // With explicit nets, the row's net is moved into the temporary interface (and its pin,
        // when there is one). Otherwise only the row's pin is moved. The index into the temporary
        // interface's floorplans drops by one when the parent has a key-net column.
        if (status.getHasExplicitNets()) {
            // Move the net to the temporary interface for a partial globbing.
            Floorplan fp = temporaryInterface.getFloorplan(temporaryInterface.getParent().getInterfaceStatus()
                                                                                  .getHasExplicitNets() ? curColumn - 1
                                                                                                        : curColumn);
            Net net = status.getIntefaceNet(row);
            FloorplanPin pin = status.getAPin(row, curColumn);
            // An empty key string tells temporarlyMoveNet to skip moving the pin.
            String pinStr = "";
            if (pin != null) {
                pinStr = pin.getKeyStr();
            }
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.temporarlyMoveNet(curDb(), \"" + net.getKeyStr()
                    + "\", \"" + interfaceName + "\", \"" + tempInterfaceName + "\", \"" + pinStr + "\", \""
                    + fp.getKeyStr() + "\")", new Object[0]);
        } else {
            FloorplanPin pin = status.getAPin(row, curColumn);
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.temporarlyMovePin(curDb(), \"" + pin.getKeyStr() + "\", \""
                    + tempInterfaceName + "\")", new Object[0]);
        }
    }
    
    /**
     * Records the current owner of every pin in the floorplan and its descendants. It makes sure a
     * dialog exists and points it at this Db with stealing and I/O pads off. The dialog is
     * returned so the command can keep it and call prepareForPartialGlobbing on it.
     */
    public static InterfaceTreeUI storeOriginalFPsForPins(Db db, String floorplanStr)
    {
        // Store the original pin owner with the pin template.
        Floorplan floorplan = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanStr);
        LinkedList<FloorplanPin> pins = floorplan.getAllDescendantPins(true);
        for (FloorplanPin fpPin : pins) {
            fpPin.getPinTemplate().storeOriginalPinOwner(fpPin.getOwner(), fpPin.getDevicePath());
            addPinTemplateToList(fpPin.getPinTemplate());
        }
        
        if (theInterfaceTreeUI == null) {
            theInterfaceTreeUI = InterfaceTreeUI.createDialog(OrbitIO.getMainWindow(), db);
        }
        // Make sure the correct database is set.
        theInterfaceTreeUI.mDb = db;
        theInterfaceTreeUI.mAllowStealing = false;
        theInterfaceTreeUI.mUseIOPads = false;
        return theInterfaceTreeUI;
    }

    /**
     * Looks up the temporary interface's floorplan for the same device template and marks it as
     * the floorplan being globbed and as the temporary one. The parent interface's status is reset
     * because its rows have moved.
     */
    public void prepareForPartialGlobbing(Db db, String tempIntfStr, String floorplanStr)
    {
        Interface temporaryInterface = (Interface)db.getByKeyStr(Interface.class, tempIntfStr);
        Floorplan floorplan = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanStr);
        
        // Get the floorplan of the temporary interface and set it up for globbing.
        mSelectedFloorplan = temporaryInterface.getFloorplan(floorplan.getDeviceTemplate(), false);
        setTemporaryGlobbingFloorplan(mSelectedFloorplan);

        floorplan.getMyInterface().resetInterfaceStatus();
    }

    /**
     * Moves the selected nets in the interface status into a temporary interface for partial globbing.
     * 
     * @param floorplan
     */
    public void globSelectedNets(Floorplan floorplan, JTable table, int numRows, int curRow, int curColumn,
                                 boolean pickedRowSelected) {
        // Repopulation stays disabled until onGlobbingDone clears the partial-glob interface.
        setRepolulateDisabled(true);

        // Get the information we are going to need
        String interfaceName = floorplan.getMyInterface().toStringPath();
        // Example: interface path "Top/A" gives the temporary child
        // "Top/A/TemporaryInterfaceForPartialGlobbing".
        String tempInterfaceName = interfaceName + "/TemporaryInterfaceForPartialGlobbing";
        InterfaceStatus status = floorplan.getMyInterface().getInterfaceStatus();

        // The temporary interface, its colour, its count, the stored owners and all row moves
        // happen in one transaction named "Glob Partial Floorplan".
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(floorplan.getDb(), "Glob Partial Floorplan")) {

            // Create the temporary interface.
            Cp.exec("_temporaryInterface = com.velvevik.acl.db.std.Interface.getOrCreate(curDb(), \""
                            + tempInterfaceName + "\", false)", new Object[0]);
            // The command above creates the interface, and the direct call fetches that same
            // object for use here.
            Interface temporaryInterface = Interface.getOrCreate(floorplan.getDb(), tempInterfaceName, false);
            // The colour is the complement of the parent's, so the temporary pins stand out.
            Cp.exec("com.velvevik.acl.db.std.Interface.setColorFromString(curDb(), \""
                    + temporaryInterface.toStringPath() + "\", \""
                    + AUtil.colorToString(AColor.getComplementary(temporaryInterface.getParent().getColor())) + "\");", new Object[0]);


            // Setup the floorplan to be globbed.
            setGlobbingPartialFloorplan(temporaryInterface);

            // The expected count equals the number of rows being globbed.
            Cp.exec("com.velvevik.acl.db.std.Interface.setCount(curDb(), \"" + tempInterfaceName + "\", "
                    + numRows + ")", new Object[0]);
            Cp.exec("_theInterfaceTreeUI = com.velvevik.orbit.ui.InterfaceTreeUI.storeOriginalFPsForPins(curDb(), \""
                    + floorplan.getKeyStr() + "\")", new Object[0]);

            // Process the selected rows.
            for (int row : table.getSelectedRows()) {
                // Each selected row is moved into the temporary interface.
                processRow(row, temporaryInterface, status, interfaceName, tempInterfaceName, curColumn);
            }

            // Process the row we picked, if it was not previously processed.
            if (!pickedRowSelected) {
                // The clicked row is processed as well when it was not part of the selection.
                processRow(curRow, temporaryInterface, status, interfaceName, tempInterfaceName, curColumn);
            }
            
            // Runs on the dialog kept by the storeOriginalFPsForPins command, which sets
            // mSelectedFloorplan to the temporary floorplan used below.
            Cp.exec("_theInterfaceTreeUI.prepareForPartialGlobbing(curDb(), \"" + temporaryInterface.getKeyStr()
                          + "\", \"" + floorplan.getKeyStr() + "\")", new Object[0]);
        }

        // Glob into the temporary interface.
        Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.startGlobber(curDb(), \""
                + mSelectedFloorplan.getKeyStr()
                + "\", false, true, false);", new Object[0]);
    }

    /**
     * Central selection handler. It reduces a multi-selection to what the panels can show, records
     * the main path, updates the highlight, loads the selected floorplan or interface into the
     * panels and keeps the pin-drawing mode consistent. The guard stops re-entry, because the
     * handler changes the selection itself.
     */
    protected TreeSelectionListener mSelectionChanged = new TreeSelectionListener() {
        private boolean inValueChanged = false;

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            if (inValueChanged) {
                return;
            }

            inValueChanged = true;
            IntfTreeNode parentNode;
            IntfTreeNode treeNode;

            int numSelectedFloorplans = getNumFloorplansSelected(mTree.getSelectionModel());
            int numSelectedInterfaces = getNumInterfacesSelected(mTree.getSelectionModel());

            boolean enableSwapFloorplans = false;
            boolean multipleFloorplansSelected = false;
            // Only additions to an existing multi-selection go through the narrowing rules. A
            // single selection just records its path.
            if (e.isAddedPath() && mTree.getSelectionModel().getSelectionCount() > 1) {
                TreePath newPath = e.getPath();
                // Two or more floorplans and no interface: the floorplans stay selected and are
                // highlighted.
                if (numSelectedFloorplans > 1 && numSelectedInterfaces == 0) {
                    // If two floorplans selected, and they have the same DT, allow swap
                    multipleFloorplansSelected = true;
                    // Example: two floorplans on the same device template are both highlighted and
                    // swapping is enabled. With different templates only the first is highlighted.
                    if (numSelectedFloorplans == 2) {
                        DeviceTemplate parentTemplate = null;
                        for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                            treeNode = (IntfTreeNode) path.getLastPathComponent();
                            if (treeNode != null && treeNode.getUserObject() instanceof Floorplan
                                    && parentTemplate == null) {
                                Floorplan.setHighlightedObject((Floorplan) treeNode.getUserObject());

                                parentTemplate = ((Floorplan) treeNode.getUserObject()).getDeviceTemplate();
                            } else if (treeNode != null && treeNode.getUserObject() instanceof Floorplan
                                    && parentTemplate == ((Floorplan) treeNode.getUserObject()).getDeviceTemplate()) {
                                Floorplan.setHighlightedObject((Floorplan) treeNode.getUserObject());
                                enableSwapFloorplans = true;
                            }
                        }
                    }
                    if (!enableSwapFloorplans) {
                        treeNode = (IntfTreeNode) newPath.getLastPathComponent();
                    }
                }

                // Select a single interface only, but from multiple interfaces.
                else if (numSelectedInterfaces == 1) {
                    // Zeroed so the later floorplan branch does not treat a mixed selection as
                    // several floorplans.
                    numSelectedFloorplans = 0;

                    // For all the interfaces pick one, make sure that is the only selected.
                    for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                        parentNode = (IntfTreeNode) path.getLastPathComponent();
                        if (parentNode != null && parentNode.getUserObject() instanceof Interface) {
                            // The selection shrinks to the first interface path found, which also
                            // becomes the main path.
                            mTree.getSelectionModel().clearSelection();
                            mTree.getSelectionModel().setSelectionPath(path);

                            mMainSelectedPath = path;
                            Floorplan.setHighlightedObject((Interface) parentNode.getUserObject());

                            break;
                        }
                    }
                } else {
                    // Select multiple interface only.
                    mMainSelectedPath = null;
                    // Several interfaces: only the interface paths stay selected, the first one
                    // becomes main, both panels are hidden, and the handler ends early.
                    LinkedList<TreePath> intfPaths = new LinkedList<TreePath>();
                    for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                        parentNode = (IntfTreeNode) path.getLastPathComponent();
                        if (parentNode != null && parentNode.getUserObject() instanceof Interface) {
                            if (mMainSelectedPath == null) {
                                mMainSelectedPath = path;
                            }
                            intfPaths.add(path);
                            Floorplan.setHighlightedObject((Interface) parentNode.getUserObject());
                        }
                    }

                    mTree.getSelectionModel().clearSelection();
                    for (TreePath path : intfPaths) {
                        mTree.getSelectionModel().addSelectionPath(path);
                    }

                    mInterfaceNetsPanel.removeColumns();
                    mInterfaceNetsPanel.setVisible(false);
                    mFloorplanPanel.setVisible(false);

                    mInformationLabel.setText(numSelectedInterfaces + " interfaces selected.");
                    inValueChanged = false;
                    OrbitApp.getApp().refreshCurrentView(false);
                    return;
                }
            } else {
                mMainSelectedPath = mTree.getSelectionModel().getSelectionPath();
            }

            // Any earlier highlight is cleared unless floorplans are being compared.
            if (!multipleFloorplansSelected) {
                Floorplan.setHighlightedObject(null);
            }

            String pathStr;
            Object obj;
            treeNode = null;
            // The lead path decides what is loaded. All selection state is reset first.
            TreePath path = e.getNewLeadSelectionPath();
            mSelectedInterface = null;
            mSelectedFloorplan = null;
            mSubstratePersonalities = null;
            mInterfaceNetsPanel.resetStatus();

            if (path == null) {
                mInformationLabel.setText("Nothing selected");
            } else {
                treeNode = (IntfTreeNode) path.getLastPathComponent();

                // The node's slash path, used to find the Interface in the current Db.
                pathStr = getInterfacePathString(treeNode.getParent());
    
                if (pathStr != null && pathStr.length() > 0) {
                    pathStr += "/" + Interface.nameFromToString(treeNode.toString());
                } else {
                    pathStr += Interface.nameFromToString(treeNode.toString());
                }
    
                if (treeNode != null && treeNode.getUserObject() instanceof Floorplan) {
                    // Several floorplans hide both panels and end the handler early.
                    if (numSelectedFloorplans > 1) {
                        mInterfaceNetsPanel.removeColumns();
                        mInterfaceNetsPanel.setVisible(false);
                        mFloorplanPanel.setVisible(false);
    
                        mInformationLabel.setText(numSelectedFloorplans + " floorplans selected.");
                        inValueChanged = false;
                        OrbitApp.getApp().refreshCurrentView(false);
                        return;
                    }
    
                    mSelectedFloorplan = (Floorplan) treeNode.getUserObject();
                    // Loads the personality choices before the details panel is updated.
                    populateSubstratePersonalities();
    
                    // The more general case of a selected floorplan
                    mInformationLabel.setText("Selected " + mSelectedFloorplan.info());
                    Floorplan.setHighlightedObject(mSelectedFloorplan);
                } else {
                    // Else assume we selected the interface of the tree
    
                    mSelectedInterface = Interface.find(OrbitIO.getCurDb(), pathStr);
    
                    // A path that does not resolve to an Interface leaves the panels empty.
                    if (mSelectedInterface != null) {
                        mInformationLabel.setText("Selected " + mSelectedInterface.info());
                        mInterfaceNetsPanel.setupArray(mSelectedInterface);
                        Floorplan.setHighlightedObject(mSelectedInterface);
                    }
                }
            }

            // If no interface is selected but a floorplan is, use the parent if it is an interface
            if (mSelectedInterface == null && mSelectedFloorplan != null && treeNode != null) {
                // A floorplan node uses its parent interface to fill the nets table.
                parentNode = (IntfTreeNode) treeNode.getParent();
                obj = parentNode == null ? null : parentNode.getUserObject();
                mSelectedInterface = obj instanceof Interface ? ((Interface) obj) : null;
            }

            if (mSelectedInterface == null) {
                mInterfaceNetsPanel.removeColumns();
                mInterfaceNetsPanel.setVisible(false);
            } else {
                mInterfaceNetsPanel.setVisible(true);
                refreshNetTable();
            }

            mFloorplanPanel.setVisible(mSelectedFloorplan != null);
            if (mSelectedFloorplan != null) {
                mFloorplanPanel.update();
            }

            // Unless blocked, a running drawing mode is cancelled when no floorplan is selected,
            // or when setupForEditPins finds none for the main path.
            if (!mDisableModeChange) {
                if (mIntfMode != null && mSelectedFloorplan == null) {
                    if (mInterfacePinGeometryMode != null) {
                        mInterfacePinGeometryMode.cancelDrawingMode();
                    }
                } else if (mSelectedFloorplan != null && setupForEditPins() == null) {
                    if (mInterfacePinGeometryMode != null) {
                        mInterfacePinGeometryMode.cancelDrawingMode();
                    }
                }
            }
            
            OrbitApp.getApp().refreshCurrentView(false);
            inValueChanged = false;
        }
    };


    /** Checkbox value for visibility */
    protected static JCheckBoxMenuItem visibleCheckbox = new JCheckBoxMenuItem(new AbstractAction("Visible", null) {
        // Shared menu item. It sets the visibility of the interface at the current dialog's main
        // path. Its checked state is set when the context menu is built.
        @Override
        public void actionPerformed(ActionEvent e) {
            Interface intf = theInterfaceTreeUI.getSelected(null);
            Cp.exec("com.velvevik.acl.db.std.Interface.setVisible(curDb(), \"" + intf.toStringPath() + "\", " +
                    Boolean.toString(visibleCheckbox.getState()) + ");");
        }
    });
    /**
     * Sends setUseIOPads through a command and also sets the field directly.
     */
    protected static JCheckBoxMenuItem useIOPadsCheckbox = new JCheckBoxMenuItem(new AbstractAction("Use IO Pads", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setUseIOPads(%b);",
                    Boolean.valueOf(useIOPadsCheckbox.getState()));
            theInterfaceTreeUI.mUseIOPads = useIOPadsCheckbox.getState();
        }
    });


    static {
        // Registers the Db-closing cleanup when the class is loaded.
        registerInterfaceUI();
    }

    /**
     * Recursive: a null node gives null, a node without a parent gives its own name, and any other
     * node gives its parent's path plus "/" plus its own name, dropping the "/" when the parent's
     * path is empty.
     */
    public static String getInterfacePathString(TreeNode node) {
        if (node == null) {
            return null;
        }
        if (node.getParent() == null) {
            return Interface.nameFromToString(node.toString());
        }
        String parentStr = getInterfacePathString(node.getParent());
        if (parentStr.length() > 0) {
            return parentStr + "/" + Interface.nameFromToString(node.toString());
        } else {
            return Interface.nameFromToString(node.toString());
        }
    }

    /**
     * Acts on the current dialog's tree.
     */
    public void expandAll(boolean expand) {
        if (expand) {
            ATreeUtil.expandAll(theInterfaceTreeUI.mTree);
        } else {
            ATreeUtil.compressAll(theInterfaceTreeUI.mTree, false);
        }
    }

    /**
     * Creates an interface under parent through a command (a default root interface when parent is
     * the root), inserts its node, optionally shows its floorplans and selects it, then opens the
     * edit dialog. The command calls setEditedNode, and the code reads mEditedNode right
     * afterwards.
     */
    private IntfTreeNode addObject(IntfTreeNode parent, boolean shouldBeVisible) {
        if (parent == null) {
            parent = mRoot;
        }
        String pathStr = getInterfacePathString(parent.getParent());
        if (pathStr != null && pathStr.length() > 0) {
            pathStr += ("/" + Interface.nameFromToString(parent.toString()));
        } else {
            pathStr = Interface.nameFromToString(parent.toString());
        }
        // Keeps setEditedNode and the Db listeners from rebuilding while the node is inserted
        // here.
        mChangingDbObjects = true;
        if (parent.getParent() == null) {
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setEditedNode(com.velvevik.acl.db.std.Interface.createDefaultRoot(curDb()));");
        } else {
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setEditedNode(com.velvevik.acl.db.std.Interface.createDefault(curDb(), \"" +
                    pathStr + "\"));");
        }
        mChangingDbObjects = false;
        setupRelationListener(mEditedNode.getDb());
        IntfTreeNode childNode = new IntfTreeNode(mEditedNode);
        mTreeModel.insertNodeInto(childNode, parent, parent.getChildCount());
        if (shouldBeVisible) {
            addFloorplans(childNode, mEditedNode, true);
            TreePath path = new TreePath(childNode.getPath());
            mTree.setSelectionPath(path);
            mMainSelectedPath = path;
            mTree.scrollPathToVisible(path);
        }
        // A rebuild is still queued so the tree matches the Db once events settle.
        scheduleRepopulateTree();
        editSelectedNode();
        return childNode;
    }

    public void chooseColor(Color c) {
        IntfTreeNode parentNode = getSelectedIntfTreeNode(true);

        String pathStr = getInterfacePathString(parentNode);
        // The root has no interface, so it gets no colour.
        if (parentNode == null || parentNode.getParent() == null) //don't allow assigning color to root
        {
            return;
        } else {
            mChangingDbObjects = true;
            // The command passes the recoloured interface to setEditedNode, which selects its node
            // again.
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setEditedNode(com.velvevik.acl.db.std.Interface.setColorFromString(curDb(), \""
                    + pathStr + "\", \"" + AUtil.colorToString(c) + "\"));");
            mChangingDbObjects = false;
            OrbitApp.getApp().refreshCurrentView(false);
        }

    }

    /**
     * Optionally visits the direct children, then scrolls to and selects the node with mode
     * changes blocked. The node's own selection is made last, so it replaces any child selection.
     */
    public void refreshNode(IntfTreeNode editedNode, boolean andChildren) {
        if (andChildren) {
            for (int i = 0; i < editedNode.getChildCount(); i++) {
                IntfTreeNode cur = (IntfTreeNode) editedNode.getChildAt(i);
                refreshNode(cur, false);
            }
        }
        TreePath path = new TreePath(editedNode.getPath());
        mTree.scrollPathToVisible(path);
        mDisableModeChange = true;
        mTree.setSelectionPath(path);
        mMainSelectedPath = path;
        mDisableModeChange = false;
    }

    /**
     * This will remove the color association to this node
     */
    public void removeColor() {
        ALog.logInfo("This will remove the color association to this node");
    }

    /**
     * This will put the user in a mode where they can draw a polygon or lasso an area
     */
    public void drawArea() {
        ALog.logInfo("This will put the user in a mode where they can draw a polygon or lasso an area");
    }

    /**
     * This will remove the association to the polygon
     */
    public void removeArea() {
        ALog.logInfo("This will remove the association to the polygon");
    }

    /**
     * This will allow the user to associate a rule to this node
     */
    public void associateRule() {
        ALog.logInfo("This will allow the user to associate a rule to this node");
    }

    /**
     * This will remove the association to the rule
     */
    public void removeRule() {
        ALog.logInfo("This will remove the association to the rule");
    }

    /**
     * Finds the Interface by slash path in the current Db. The path is built from the node at
     * mMainSelectedPath, or from the root when no path is held.
     */
    private Interface getSelected(IntfTreeNode parentNode) {
        if (parentNode == null) {
            parentNode = getSelectedIntfTreeNode(true);
        }
        TreePath parentPath = mMainSelectedPath;
        if (parentPath == null) {
            parentNode = mRoot;
        } else {
            parentNode = (IntfTreeNode) parentPath.getLastPathComponent();
        }
        String pathStr = getInterfacePathString(parentNode.getParent());
        if (pathStr != null && pathStr.length() > 0) {
            pathStr += ("/" + Interface.nameFromToString(parentNode.toString()));
        } else {
            pathStr = Interface.nameFromToString(parentNode.toString());
        }
        return Interface.find(OrbitIO.getCurDb(), pathStr);
    }

    /**
     * Called by the drawing mode when an area is finished. With ctrl, any selected interface or
     * floorplan is used; without it a floorplan is required through setupForEditPins. Geometry,
     * area mode, limit substrate and the I/O pad flag go into one associatePinsWithFloorplan
     * command, and any text it returns is logged as a warning.
     */
    protected void selectPinsByArea(AGeom worldGeom, boolean outlineOnlyMode, boolean shiftPressed, boolean ctrlPressed) {
        APair<Interface, Floorplan> selectedItem = null;
        if (ctrlPressed) {
            selectedItem = getSelectedInterfaceOrFloorplan();
        } else {
            selectedItem = setupForEditPins();
        }
        if (selectedItem == null) {
            return;
        }
        mChangingDbObjects = true;
        Object ans = Cp.exec("com.velvevik.orbit.InterfaceCmds.associatePinsWithFloorplan(curDb(), \"%s\", \"%s\", \"%s\", \"%s\", %s, %s, \"%s\", %s);",
                ((Interface) selectedItem.first).toStringPath(), ((Floorplan) selectedItem.second).getKeyStr(), worldGeom.getAsStringArg(),
                mAreaMode, Boolean.toString(ctrlPressed), Boolean.toString(outlineOnlyMode),
                mLimitSubst, Boolean.toString(mUseIOPads));
        String msg = ans instanceof String ? (String) ans : null;
        mChangingDbObjects = false;
        if (msg != null && msg.length() > 0) {
            ALog.logWarn(msg);
        }
        refreshNetTable();
        // Without ctrl, new floorplans may now belong under the parent of the edited node, so they
        // are added there. With ctrl the node and the details are refreshed.
        if (!ctrlPressed) {
            addFloorplans(selectedItem.second == null ? mParentNode : (IntfTreeNode) mParentNode.getParent(), (Interface) selectedItem.first, true);
        } else {
            refreshNode(mParentNode, selectedItem.second == null);
            repaint();
            if (mSelectedFloorplan != null) {
                mFloorplanPanel.update();
            }
        }
    }

    /**
     * Connects the geometry drawing mode to this dialog. Its mode name is the text that
     * mViewModeListener and onGlobbingDone look for.
     */
    public class EditPinsAdaptor implements GeometryDrawerMode.GeometryDrawerHelper {
        @Override
        public String getModeName() {
            return "Edit pins of floorplan";
        }

        @Override
        public void selectByArea(AGeom worldGeom, boolean outlineOnlyMode, boolean shiftPressed, boolean ctrlPressed) {
            InterfaceTreeUI.this.selectPinsByArea(worldGeom, outlineOnlyMode, shiftPressed, ctrlPressed);
        }

        @Override
        public void cancelDrawingMode() {
            // Forgets the drawing mode when the user cancels it.
            InterfaceTreeUI.this.setInterfaceMode(null);
            InterfaceTreeUI.this.mIntfMode = null;
        }

        @Override
        public AGeom getSpotlightGeom() {
            return null;
        }
    }

    /**
     * Returns the current view mode, switching to "InspectMode" first when none is set, so there
     * is always a mode to return to after globbing.
     */
    private DesignView2D.ViewMode getPrevMode() {
        DesignView2D.ViewMode prevMode = ((DesignView2D) OrbitIO.getCurView()).getCurMode();
        if (prevMode == null) {
            ((DesignView2D) OrbitIO.getCurView()).setMode("InspectMode");
            prevMode = ((DesignView2D) OrbitIO.getCurView()).getCurMode();
        }
        return prevMode;
    }

    static void showMePinsOfInterfaceOrFloorplan(Interface intf, Floorplan limitToFloorplan) {
    }

    /**
     * Also stores the main selected node in mParentNode as a side effect. A floorplan node yields
     * the floorplan and its own interface.
     */
    public APair<Interface, Floorplan> getSelectedInterfaceOrFloorplan() {
        mParentNode = getSelectedIntfTreeNode(true);
        Interface intf = getSelected(mParentNode);
        Floorplan floorplan = null;
        if (mParentNode != null && mParentNode.getUserObject() instanceof Floorplan) {
            floorplan = (Floorplan) mParentNode.getUserObject();
            intf = floorplan.getMyInterface();
        }
        return new APair<>(intf, floorplan);
    }

    /**
     * Resets the limit substrate to the user's choice. Returns null when the main node is not a
     * floorplan; otherwise limits drawing to that floorplan's substrate.
     */
    public APair<Interface, Floorplan> setupForEditPins() {
        APair<Interface, Floorplan> selectedItem = getSelectedInterfaceOrFloorplan();
        mLimitSubst = mUserLimitSubst;
        if (selectedItem.second == null) {
            return null;
        }
        mLimitSubst = ((Floorplan) selectedItem.second).getSubstrate().getName();
        return selectedItem;
    }

    /**
     * Ignored while the tree is being rebuilt. Any existing drawing mode is cancelled first. When
     * a floorplan is selected, a new drawing mode wrapping the current one is installed on the
     * view with the chosen shape.
     */
    public void associatePins(GeometryDrawerMode.Mode intfMode) {
        if (rePopulatingTree) {
            return;
        }
        if (mInterfacePinGeometryMode != null) {
            mInterfacePinGeometryMode.cancelDrawingMode();
        }
        mIntfMode = intfMode;
        APair<Interface, Floorplan> selectedItem = setupForEditPins();
        if (selectedItem == null) {
            return;
        }
        mInterfacePinGeometryMode = new GeometryDrawerMode(
                ((DesignView2D) OrbitIO.getCurView()).getCurMode(), new EditPinsAdaptor());
        mInterfacePinGeometryMode.setMode(mIntfMode);
        ((DesignView2D) OrbitIO.getCurView()).setMode(mInterfacePinGeometryMode);
    }

    public void removeAllPins() {
        // Every selected floorplan's pins are removed in one undo step.
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Remove All Pins")) {
            for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
                IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
                if (parentNode != null && parentNode.getUserObject() instanceof Floorplan) {
                    Floorplan floorplan = (Floorplan) parentNode.getUserObject();
                    Cp.exec("Floorplan.removeAllPins(curDb(), \"%s\", true);", floorplan.getKeyStr());
                }
            }
        }
    }

    /**
     * Adds the design's selected pins to the main selected floorplan, or removes them.
     * requireNonNull throws when the main node is not a floorplan.
     */
    private void associateSelectedPins(boolean mRemoveMode) {
        IntfTreeNode parentNode = getSelectedIntfTreeNode(true);
        Interface intf = getSelected(parentNode);
        Floorplan floorplan = null;
        if (parentNode != null && parentNode.getUserObject() instanceof Floorplan) {
            floorplan = (Floorplan) parentNode.getUserObject();
            intf = floorplan.getMyInterface();
        }
        Objects.requireNonNull(floorplan);
        mChangingDbObjects = true;
        Cp.exec("com.velvevik.orbit.InterfaceCmds.associateSelectedPinsWithFloorplan(curDb(), \"%s\", \"%s\", %s);",
                intf.toStringPath(), floorplan.getKeyStr(), Boolean.toString(mRemoveMode));
        mChangingDbObjects = false;
        refreshNetTable();
        // Adding can create floorplans, so they are added under the parent node. Removing only
        // refreshes the node and the details.
        if (!mRemoveMode) {
            addFloorplans((IntfTreeNode) parentNode.getParent(), intf, true);
        } else {
            refreshNode(parentNode, floorplan == null);
            if (mSelectedFloorplan != null) {
                mFloorplanPanel.update();
            }
            repaint();
        }
        OrbitApp.getApp().refreshCurrentView(false);
    }

    /**
     * Keeps each entry whose pin is not matched by removeSet. A match is a port with the same pin
     * template whose path ends with the entry's path. A null start list gives an empty result.
     */
    public List<ATriple<Net, HierInst<PinTemplate>, Interface>> removeHierPins(List<ATriple<Net, HierInst<PinTemplate>, Interface>> startList, Set<HierPort> removeSet) {
        List<ATriple<Net, HierInst<PinTemplate>, Interface>> ans = new LinkedList<ATriple<Net, HierInst<PinTemplate>, Interface>>();
        if (startList == null) {
            return ans;
        }
        for (ATriple<Net, HierInst<PinTemplate>, Interface> triple : startList) {
            boolean found = false;
            for (HierPort hpObj : removeSet) {
                HierPort hp = hpObj;
                if (triple.second.getPath().isEndOf(hp.getPath()) && hp.getPinTemplate() == triple.second.getDbObject()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                ans.add(triple);
            }
        }
        return ans;
    }

    /**
     * Entries of the selected floorplan's own interface sort after other interfaces' entries.
     * Within one interface, used nets come before unused ones and null nets go last. Example: an
     * entry from another interface sorts before an own-interface entry whatever the nets.
     */
    final Comparator<HierPinTempWithNetAndInterface> PinTempWithNetAndInterfaceSort = (e1, e2) -> {
        if (e1.getInterface() != e2.getInterface()) {
            if (mSelectedFloorplan.getMyInterface() == e1.getInterface()) {
                return 1;
            } else if (mSelectedFloorplan.getMyInterface() == e2.getInterface()) {
                return -1;
            }
        }
        if (e1.getNet() != null && e2.getNet() != null) {
            if (e1.getNet().isUnused() && !e2.getNet().isUnused()) {
                return 1;
            } else if (!e1.getNet().isUnused() && e2.getNet().isUnused()) {
                return -1;
            } else {
                return 0;
            }
        } else if (e1.getNet() == null) {
            return 1;
        } else {
            return -1;
        }
    };

    /**
     * Pin, net and interface data recorded before globbing. moveAffectedBundlePins reads it when
     * the glob is accepted.
     */
    private List<HierPinTempWithNetAndInterface> mHierPinTempWithNetAndInterface = null;
    /**
     * The running globber. chooseGlobberCanidates refreshes its candidates only while this is set.
     */
    private Globber mGlobber = null;
    private MovingSet mGlobberMovingSet = null;

    /**
     * Chooses the ports a floorplan may be globbed onto and counts why other pins were rejected.
     * Everything is computed in the constructor, and the getters only report the results.
     */
    protected static class ChooseCandidates {

        // arguments
        Floorplan mFloorplan;
        boolean mIncludeNonePersonality;
        List<Personality> mPersonalitiesFilter;
        Set<PinTemplate.Type> ignorePinTypes;
        boolean mAllowStealing;
        boolean mUseIOPads;
        boolean mMovingAsIfAtParentLevel;
        boolean mMovePinsInDecendents;

        // results
        int cnt = 0;
        /**
         * Pins rejected because another floorplan owns them, counted only when stealing is off.
         */
        int numInOtherFloorplans = 0;
        int numWithNetsAssigned = 0;
        HashSet<HierPort> candidates = null;

        int getCnt() { return cnt; }
        int getNumInOtherFloorplans() { return numInOtherFloorplans; }
        int getNumWithNetsAssigned() { return numWithNetsAssigned; }
        HashSet<HierPort> getCandidates() { return candidates; }

        /**
         * Rejects ignored pin types and, unless I/O pads are allowed, IOPAD pins. Then applies
         * ownership rules and a net rule.
         */
        boolean isValidCandidate(final DevicePath dp, final PinTemplate pinTemplate) {
            if(ignorePinTypes.contains(pinTemplate.getType()))
                return false;
            if((!mUseIOPads) && pinTemplate.getType() == PinTemplate.Type.IOPAD)
                return false;

            boolean allowStealing = mAllowStealing;
            final int numParentFPPins = mFloorplan.getNumParentFloorplanPins(false);
            final int numInThis = mFloorplan.getNumFloorplanPins(true);
            // Example: the parent holds 6 pins, this floorplan 2, expected 8; 6 + 2 >= 8, so the
            // restrict-to-parent rules apply.
            if(mFloorplan.getParentFloorplan() != null &&
                    (numParentFPPins + numInThis) >= mFloorplan.getMyInterface().getExpectedIOCount()) {
                boolean restrictToParent = true;
                final Floorplan parentFp = mFloorplan.getParentFloorplan();
                final FloorplanPin fpPin = pinTemplate.findFloorplanPin(dp);
                // At parent level a pin already owned elsewhere is accepted only with stealing on.
                if(mMovingAsIfAtParentLevel){
                    restrictToParent = false;
                    if(fpPin != null && fpPin.getOwner() != mFloorplan && !allowStealing)
                        return false;
                }
                // Stealing is also allowed for pins outside sibling floorplans when restricting to
                // the parent.
                allowStealing = mAllowStealing || (restrictToParent && parentFp != null && !mFloorplan.isInSiblingOrDescendantsOfSibling(fpPin));
                // Pins in the parent's interface are accepted, and so are sibling pins when
                // stealing. A pin without a floorplan pin is rejected under a parent interface,
                // and other pins only when outside this floorplan, its parent and its stealable
                // siblings.
                if(restrictToParent) {
                    if(fpPin != null && parentFp != null && fpPin.getMyInterface() == parentFp.getMyInterface())
                        return true;
                    if(fpPin != null && allowStealing && mFloorplan.isInSiblingOrDescendantsOfSibling(fpPin))
                        return true;
                    if(fpPin == null ? mFloorplan.getMyInterface().getParent() != null : !mFloorplan.isInThisOrParentOrHasNoParent(fpPin) && !(allowStealing && mFloorplan.isInSiblingOrDescendantsOfSibling(fpPin)))
                        return false;
                }
            } else {
                final FloorplanPin fpPin;
                // Without a parent quota, a pin owned by a floorplan that does not contain it is
                // counted and rejected unless stealing is on.
                if(!mAllowStealing && ((fpPin = pinTemplate.findFloorplanPin(dp)) != null) && mFloorplan.contains(fpPin, true, true) == null) {
                    numInOtherFloorplans++;
                    return false;
                }
            }
            // Without stealing, a pin whose substrate net is neither unused nor a key net of the
            // interface is counted as already assigned and rejected.
            if(!allowStealing && !mFloorplan.getMyInterface().isNetUnusedOrKeyNetIncludingMappings(NetMap.getSubstrateNet(pinTemplate.getNet(), dp, true), mFloorplan)) {
                numWithNetsAssigned++;
                return false;
            }
            return true;
        }

        List<Personality> getPersonalityList(final PinTemplate pinTemplate, final DevicePath dp) {
            // Null means the pin's personality mapping is not valid, and generateCandidates then
            // skips the pin.
            final APair<Boolean, List<Personality>> validAndPersonalityList = PersonalityMap.getPersonalityList(pinTemplate, dp);
            if(!validAndPersonalityList.first)
                return null;
            return validAndPersonalityList.second;
        }

        /**
         * cnt counts pins, while candidates holds one HierPort per port template. Example: a pin
         * with two ports adds 1 to cnt and 2 candidates.
         */
        void addCandidates(final DevicePath dp, final PinTemplate pinTemplate) {
            cnt++;
            for(final PortTemplate pt : pinTemplate.getPortTemplates()) {
                final HierPort hp = new HierPort(dp, pt);
                candidates.add(hp);
            }
        }

        /**
         * Visits every descendant path of every instance of the floorplan's template. Only device
         * templates on the same substrate that the floorplan can contain are kept.
         */
        private void generateCandidates() {
            candidates = new HashSet<>();
            final DeviceTemplate template = mFloorplan.getDeviceTemplate();
            final boolean hasPinsInDescendants = mFloorplan.getNumFloorplanPins(true) - mFloorplan.getNumFloorplanPins(false) > 0;
            final Floorplan parentFp = mFloorplan.getParentFloorplan();
            for(final DevicePath p2 : template.getHierarchicalInstances())
                for(final DevicePath dp : p2.getDescendants()) {
                    final DeviceTemplate dt = dp.getDeviceTemplate();
                    if(dt.getSubstrate() != template.getSubstrate() || !mFloorplan.canBeIn(dp))
                        continue;
                    for(final PinTemplate pinTemplate : dt.getPins()) {
                        final Net substrateNet = NetMap.getSubstrateNet(pinTemplate.getNet(), dp, true);
                        final Floorplan descendantFloorplan = mFloorplan.getDescendantFloorplanForNet(substrateNet, true);
                        // When descendants already hold pins, a pin whose net belongs to another
                        // descendant floorplan is skipped, unless descendant pins are being moved
                        // too.
                        if(mMovePinsInDecendents || !hasPinsInDescendants || descendantFloorplan == null || descendantFloorplan == mFloorplan) {
                            List<Personality> pinPerList = null;
                            if(isValidCandidate(dp, pinTemplate) && ((pinPerList = getPersonalityList(pinTemplate, dp)) != null)) {
                                final FloorplanPin fpPin = pinTemplate.findFloorplanPin(dp);
                                // Pins already owned here, or by the parent's interface, are taken
                                // without checking personalities.
                                if(fpPin != null && (fpPin.getOwner() == mFloorplan || (parentFp != null && fpPin.getMyInterface() == parentFp.getMyInterface()))) {
                                    addCandidates(dp, pinTemplate);
                                    continue;
                                }
                                // A pin with no personality passes when "<NONE>" is allowed.
                                if(mIncludeNonePersonality && pinPerList.isEmpty()) {
                                    addCandidates(dp, pinTemplate);
                                    continue;
                                }
                                // Otherwise one matching personality is enough. An empty filter
                                // matches every personality.
                                for(final Personality personality : pinPerList) {
                                    if(!mPersonalitiesFilter.isEmpty() && !mPersonalitiesFilter.contains(personality))
                                        continue;
                                    addCandidates(dp, pinTemplate);
                                    break;
                                }
                            }
                        }
                    }
                }
        }

        public ChooseCandidates(final Floorplan floorplan, final boolean allowStealing, final boolean useIOPad, final List<Personality> personalitiesFilter, final boolean includeNone) {

            mAllowStealing = allowStealing;
            mUseIOPads = useIOPad;
            mMovingAsIfAtParentLevel = false;
            mMovePinsInDecendents = false;

            mFloorplan = floorplan;

            final int numParentFPPins = mFloorplan.getNumParentFloorplanPins(false);
            final Floorplan parentFp = mFloorplan.getParentFloorplan();
            // A parent that holds no pins means globbing as if at the parent level.
            if(parentFp != null && numParentFPPins == 0){
                mMovingAsIfAtParentLevel = true;
            } else {
                final int numInDecendents = floorplan.getNumFloorplanPins(true) - floorplan.getNumFloorplanPins(false);
                final int numPinsToGlob = floorplan.getMyInterface().getExpectedIOCount() - numInDecendents;
                // Example: expected 10 and descendants already hold 10, so 0 remain and both flags
                // are set.
                if(numPinsToGlob == 0){
                    mMovePinsInDecendents = true;
                    mMovingAsIfAtParentLevel = true;
                }
            }

            mIncludeNonePersonality = includeNone;
            mPersonalitiesFilter = personalitiesFilter;
            // Pin types to ignore come from user preferences, falling back to the default.
            ignorePinTypes = AUtil.hashSet((PinTemplate.Type[])Settings.get("UserPreferences", "DefaultSelectIgnorePinTypes", OrbitIOSettings.DEFAULT_SELECT_IGNORE_PIN_TYPES_DEFAULT));

            generateCandidates();
        }

        public ChooseCandidates(final Floorplan floorplan, final boolean allowStealing, final boolean useIOPad) {
            // Uses the floorplan's own IO personality filter and include-none flag.
            this(floorplan, allowStealing, useIOPad, floorplan.getIOPersonalities(), floorplan.getIncludeNoneInIOPersonalityList());
        }
    }
    /**
     * Recomputes candidates with the current flags so an active globber follows a toggle at once.
     */
    void chooseGlobberCanidates() {
        if(mGlobber != null){
            final ChooseCandidates chooseCandidates = new ChooseCandidates(mSelectedFloorplan, mAllowStealing, mUseIOPads);
            mGlobber.setCandidates(chooseCandidates.getCandidates());
        }
    }

    /**
     * Stores the setting, and when a dialog exists updates its flag and the live globber's
     * candidates.
     */
    public static void setAllowStealing(final boolean val){
        Settings.set("GUI", "SelectFloorplanPinsAllowStealing", val);
        if(theInterfaceTreeUI != null) {
            theInterfaceTreeUI.mAllowStealing = val;
            theInterfaceTreeUI.chooseGlobberCanidates();
        }
    }

    public static void setUseIOPads(final boolean val) {
        Settings.set("GUI", "SelectFloorplanUseIOPads", val);
        if(theInterfaceTreeUI != null) {
            theInterfaceTreeUI.mUseIOPads = val;
            theInterfaceTreeUI.chooseGlobberCanidates();
        }
    }

    public static void setRestrictToParent(final Db db, final boolean flag){
        // Same key as RESTRICT_TO_PARENT. Candidates are refreshed only when the current dialog
        // uses this Db.
        DesignSettings.set(Design.getDesign(db), "FloorplanPinsRestrictToParent", flag);
        if(theInterfaceTreeUI != null && theInterfaceTreeUI.getDb() == db){
            theInterfaceTreeUI.chooseGlobberCanidates();
        }
    }


    /**
     * Globber helper for floorplan IO pins. It copies the parent-level and move-descendants flags
     * chosen at start and applies the result when globbing ends.
     */
    class FpIoPins implements Globber.GlobberHelper{
        boolean mMovingAsIfAtParentLevel;
        boolean mMovePinsInDecendents;

        public FpIoPins(ChooseCandidates chooseCandidates) {
            mMovingAsIfAtParentLevel = chooseCandidates.mMovingAsIfAtParentLevel;
            mMovePinsInDecendents = chooseCandidates.mMovePinsInDecendents;
        }

        /**
         * Puts "Allow stealing" and "Use I/O Pads" toggles into the canvas action map and adds
         * them to the globber's menu. "SwingSelectedKey" is Action.SELECTED_KEY. "InitUnChecked"
         * is added when the matching flag is off.
         */
        public void registerMenuItem(Globber g, LinkedList<Action> menuItems) {
            DesignView2D v2 = (DesignView2D)OrbitIO.getCurView();
            Action action = null;
            class StealingAction extends AbstractAction{
                public StealingAction() {
                    super("Allow stealing");
                    this.putValue("SwingSelectedKey", true);
                    if(!mAllowStealing)
                        putValue("InitUnChecked", true);
                }
                public void actionPerformed(ActionEvent e) {
                    AbstractButton abstractButton = (AbstractButton)e.getSource();
                    // The toggle goes through the setAllowStealing command, which refreshes the
                    // live candidates.
                    Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setAllowStealing(%s);", new Object[]{Boolean.toString(abstractButton.getModel().isSelected())});
                }
            }
            v2.getCanvas().getActionMap().put("Allow stealing", new StealingAction());
            class IoPadsAction extends AbstractAction{
                public IoPadsAction() {
                    super("Use I/O Pads");
                    this.putValue("SwingSelectedKey", true);
                    if(!mUseIOPads)
                        putValue("InitUnChecked", true);
                }
                public void actionPerformed(ActionEvent e) {
                    AbstractButton abstractButton = (AbstractButton)e.getSource();
                    Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setUseIOPads(%s);", new Object[]{Boolean.toString(abstractButton.getModel().isSelected())});
                }
            }
            v2.getCanvas().getActionMap().put("Use I/O Pads", new IoPadsAction());

            action = v2.getCanvas().getActionMap().get("Allow stealing");
            if(action != null){
                Globber.getMenuItems().add(action);
                action = v2.getCanvas().getActionMap().get("Use I/O Pads");
                Globber.getMenuItems().add(action);
            }
        }
        /**
         * Every port is accepted here, since candidates were already filtered.
         */
        public boolean portOk(HierPort hp) {
            return true;
        }
        /**
         * On accept, one transaction clears or moves the old pins, adds the results in location
         * order, records the solution, reassigns nets, moves affected bundle pins, restores a
         * partial glob and rebuilds connections when any exist. On cancel, the temporary moves are
         * undone. In both cases a temporary interface is deleted, the old mode is restored and the
         * tree is rebuilt.
         */
        public void onGlobbingDone(Globber g, boolean accept, boolean uninstallingMode) {
            OrbitIO.getApp().refreshCurrentView(false);
            final DesignView2D v2d = (DesignView2D)OrbitIO.getCurView();
            if(v2d == null) {
                return;
            }
            v2d.setBeingMoved(null);
            final Db db = OrbitIO.getCurDb();
            // Clears the partial-glob interface, which enables tree rebuilds again.
            setGlobbingPartialFloorplan(null);
            if(accept) {
                final boolean connectionsNeedToUpdate = db.getObjectCount(Connection.class) > 0;
                final Set<HierPinT> results = g.getResults();
                // Takes a device path from the first result and climbs to its substrate path for
                // net reassignment, so there must be at least one result.
                DevicePath aDevicePath = results.iterator().next().getPath();
                aDevicePath = aDevicePath.pathToSubstrate();
                mChangingDbObjects = true;
                mSelectedFloorplan.setAlignmentAlgo(g.getOptAlgorithm());
                DiffPairFinder.setInitialDiffPairAlog(db, g.getOptAlgorithm());
                try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Globber");) {
                    if(mTemporaryGlobbingFloorplan != null)
                         mTemporaryGlobbingFloorplan.getMyInterface().getParent().resetInterfaceStatus();
                    // For a normal glob at parent level, or without a parent floorplan or parent
                    // interface, the old pins are removed. Otherwise they go back to the parent
                    // floorplan.
                    if(mTemporaryGlobbingFloorplan == null && (mMovingAsIfAtParentLevel || mSelectedFloorplan.getParentFloorplan() == null || mSelectedFloorplan.getMyInterface().getParent() == null))
                        mSelectedFloorplan.removePins(true, mMovePinsInDecendents);
                    else
                        mSelectedFloorplan.movePinsToParent(true);
                    final List<HierPinT> addList = new ArrayList<>(results);
                    // Results are added in location order.
                    Collections.sort(addList, HierPinT.CompareLocation);
                    mSelectedFloorplan.addHierPinT(addList);

                    recordLastGlobSolution();

                    Interface.reAssignNetsToFloorplanPins(mSelectedFloorplan, mPinsInDecendentsNotBeingGlobbed, aDevicePath);
                    moveAffectedBundlePins(addList);
                    mHierPinTempWithNetAndInterface = null;
                    if(mTemporaryGlobbingFloorplan != null)
                        restoreOriginalPinOwnersIfNecessary(false);
                    if(Interface.getAutoAssignWarning() != null) {
                        OrbitApp.logAndDisplayWarningDialog(Interface.getAutoAssignWarning(), "Warning");
                        Interface.resetAutoAssignWarning();
                    }
                    // Connections are rebuilt only if the Db already had some before the glob.
                    if(connectionsNeedToUpdate)
                    {
                        final HConnEngine ce = new HConnEngine(OrbitIO.getCurDb());
                        ce.createConnections();
                    }
                }
                mChangingDbObjects = false;
            } else if(mHasPins) {
                restoreOriginalPinOwnersIfNecessary(false);
                mChangingDbObjects = false;
                mSelectedFloorplan.getMyInterface().clearHierPinTempWithNetAndInterface();
            } else {
                restoreOriginalPinOwnersIfNecessary(false);
            }
            if(mTemporaryGlobbingFloorplan != null){
                final Interface curInterface = mTemporaryGlobbingFloorplan.getMyInterface();
                // Detached from its parent before deletion.
                curInterface.setParent(null);
                curInterface.deleteFromDb();
                mTemporaryGlobbingFloorplan = null;
            }
            doingGlobbing = false;

            // The previous mode is restored only when the globbing mode is not being uninstalled,
            // and the edit-pins flag is set to match it.
            if(!uninstallingMode && mPrevMode != null) {
                v2d.setMode(mPrevMode);
                mUserSelectedIntfModeActive = mPrevMode.getName().contains("Edit pins of floorplan");
            }
            // Runs after repopulation was re-enabled above, so the rebuild is not suppressed.
            scheduleRepopulateTree();
        }


        /**
         * Saves Globber.getLastSolution on the floorplan in the soft field "lastGLobSolution",
         * adding the field to the class on first use.
         */
        private void recordLastGlobSolution() {
            final String fieldName = "lastGLobSolution";
            if(mSelectedFloorplan != null){
                DbFieldDef fd = mSelectedFloorplan.getDbClass().getField(fieldName);
                if(fd == null){
                    mSelectedFloorplan.getDbClass().addSoftField(fieldName, APair.class, false);
                }
                mSelectedFloorplan.setValue(fieldName, Globber.getLastSolution());
            }
        }

        /**
         * Swaps recorded nets between entries whose stored net differs from the substrate net.
         * Then, for each placed pin, moves its bundle pin from the recorded original position to
         * the new one; child floorplans swap with the matching parent pin and fix the old pin's
         * interface. All moves happen inside one bundle-move bracket.
         */
        private void moveAffectedBundlePins(final List<HierPinT> addList) {
            final BundleMover bMover = new BundleMover();
            bMover.startBundleMove();
            for(final HierPinTempWithNetAndInterface cur : mHierPinTempWithNetAndInterface)
                if(!cur.getPinTemplate().getNet().isUnused() && cur.getSubstrateNet() != cur.getNet()) {
                    final Net tmp = cur.getNet();
                    final HierPinTempWithNetAndInterface other = HierPinTempWithNetAndInterface.find(mHierPinTempWithNetAndInterface, cur.getSubstrateNet());
                    if(other != null) {
                        cur.setNet(other.getNet());
                        other.setNet(tmp);
                    }
                }
            for(final HierPinT hierPin : addList) {
                final HierPinTempWithNetAndInterface trpl = HierPinTempWithNetAndInterface.find(mHierPinTempWithNetAndInterface, hierPin);
                if(trpl == null)
                    continue;
                DevicePath originalAbsDevicePath = trpl.getPath();
                Device originalDevice = originalAbsDevicePath.getLast();
                // A path without a final device falls back to some instance of the template.
                if(originalDevice == null) {
                    final DeviceTemplate dt = originalAbsDevicePath.getDeviceTemplate();
                    originalDevice = dt.getAnInstance();
                }
                PinInstance originalPinInstance = originalDevice.getPin(trpl.getPinTemplate());

                DevicePath newAbsDevicePath = hierPin.getPath();
                Device newDevice = newAbsDevicePath.getLast();
                if(newDevice == null) {
                    final DeviceTemplate dt = newAbsDevicePath.getDeviceTemplate();
                    newDevice = dt.getAnInstance();
                }
                PinTemplate newPinTemplate = hierPin.getPin();
                PinInstance newPinInstance = newDevice.getPin(newPinTemplate);

                // Path relative to the floorplan's own template, used to find the new floorplan
                // pin.
                final DevicePath path = newAbsDevicePath.getRelativePathFromAnchor(mSelectedFloorplan.getDeviceTemplate());

                if(!mMovingAsIfAtParentLevel && mSelectedFloorplan.getParentFloorplan() != null) {
                    // find interface and interfacePin of corresponding pin in this interface's enclosing interface
                    // we need to find the interface and interface pin belonging to the floorplanPin that this is connected to
                    final HierPinTempWithNetAndInterface cur = mSelectedFloorplan.getMyInterface().findInParentHier(path, newPinInstance);
                    swapPins(trpl.getPath(), originalPinInstance, trpl, path, newPinInstance, cur, bMover);
                    final FloorplanPin fpOldPin = originalPinInstance.getPinTemplate().findFloorplanPin(trpl.getPath());
                    if(fpOldPin != null && fpOldPin.getMyInterface() != cur.getInterface())
                        fpOldPin.moveToInterface(cur.getInterface());

                } else {
                    bMover.moveBundlePin(trpl.getPath(), originalPinInstance, path, newPinInstance);
                }
                final FloorplanPin fpPin = newPinTemplate.findFloorplanPin(path);
                // Unless descendant pins were moved, the new floorplan pin goes back to the
                // interface recorded for it.
                if(!mMovePinsInDecendents && fpPin.getMyInterface() != trpl.getInterface())
                    fpPin.moveToInterface(trpl.getInterface());
            }
            bMover.endBundleMove();
        }
    }

	/**
	 * Checks counts and candidates, warning or asking the user where needed, then starts the
	 * globber. It returns true once the globber runs. Returns false for a zero expected count, a
	 * declined stealing prompt, fewer candidates than expected, or a globber already running.
	 */
	public boolean dynamicGlob( Floorplan                  floorplan )
	{
		// With no IO personality and "<NONE>" off, "<NONE>" is switched on so pins are not
		// filtered out by personality.
		if (!floorplan.getIncludeNoneInIOPersonalityList() && floorplan.getIOPersonalities().isEmpty()) {
			//include the "<None>" personality, which is enough to turn off personality filtering
			Cp.exec("Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"%s\", %b)", floorplan.getKeyStr(), true);
			ALog.logDebug("Use default none personality filter");
		}

		// Reads mSelectedFloorplan before it is replaced below, so callers set it first.
		DevicePath                          aDevicePath = mSelectedFloorplan.getADevicePathNear( 0, 0 );

		Interface                           intf =  floorplan.getMyInterface();

		int                                 numInDecendents      = floorplan.getNumFloorplanPins(true) - floorplan.getNumFloorplanPins(false);
		mSelectedFloorplan = floorplan;

		mHasPins = (floorplan.getNumFloorplanPins() > 0);

		mPinsInDecendentsNotBeingGlobbed = (numInDecendents > 0);

		if (mPinsInDecendentsNotBeingGlobbed)
		{
			ALog.logInfo( "%d pins(s) in descendant interfaces are not being globbed, because they have already been positioned.", numInDecendents );
		}

		int                                 numDiffPairs  = intf.getDiffPairs( floorplan, !mHasPins, aDevicePath ).size();
		// Example: expected 8 with 3 pins already in descendants leaves 5 to glob. With 8 in
		// descendants, 0 remain and the whole interface is globbed again with all 8.
		int                                 numPinsToGlob = intf.getExpectedIOCount() - numInDecendents;

		if (numPinsToGlob == 0)
		{
			//Glob the full interface
			numDiffPairs  = intf.getDiffPairs( floorplan, true, aDevicePath ).size();
			numPinsToGlob = intf.getExpectedIOCount();
		}

		// Saved so onGlobbingDone can switch back.
		mPrevMode = getPrevMode();

		ChooseCandidates                    chooseCandidates;
		
		chooseCandidates = new ChooseCandidates( floorplan, mAllowStealing, mUseIOPads );

		// Nothing can be globbed for an expected count of 0, so the drawing set is cleared and the
		// method returns false.
		if (intf.getExpectedIOCount() ==0)
		{
			OrbitApp.logAndDisplayWarningDialog("This interface's expected count needs to be greater than 0 to use this command. Cannot start globber.", "Warning");
			if (mGlobberMovingSet != null)
			{
				mGlobberMovingSet.setDynamicDrawingSet(null);
			}
			mChangingDbObjects = false;
			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
			return false;
		}


		if (!(chooseCandidates.getCnt() > 0))
		{
			// Pins owned by other floorplans and a personality filter in effect: the user is asked
			// to turn on stealing. A yes rebuilds the candidates with stealing.
			if( ( chooseCandidates.getNumInOtherFloorplans() > 0 )
					&& (floorplan.getIncludeNoneInIOPersonalityList() || !floorplan.getIOPersonalities().isEmpty()) )
			{
				String                      msg  = "No candidate pins exist. ";
				msg += ( chooseCandidates.getNumWithNetsAssigned() + " are already assigned to a net. " );
				msg += ( chooseCandidates.getNumInOtherFloorplans() + " are in another floorplan." );
				msg += " Cannot start globber unless 'Allow Stealing' is turned on. Turn it on now?";

				ALog.logInfo(msg);
				int result = JOptionPane.showConfirmDialog( this, msg, "Confirm Setting Change",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
				if (result != JOptionPane.YES_OPTION) 
				{
					if (mGlobberMovingSet != null)
					{
						mGlobberMovingSet.setDynamicDrawingSet(null);
					}
					mChangingDbObjects = false;
					((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
					ALog.logInfo("Globber not started.");
					return false;
				}
				else
				{
					//turn on allow stealing
					mAllowStealing = true;
					//update candidates
					
					chooseCandidates = new ChooseCandidates( floorplan, mAllowStealing, mUseIOPads );
				}

			}
			else
			{
				// Otherwise the warning lists the rejection reasons and the globbing goes ahead.
				boolean stopGlobbing = false;
				String                      msg  = "No candidate pins exist. ";
				if( chooseCandidates.getNumWithNetsAssigned() > 0 )
					msg += ( chooseCandidates.getNumWithNetsAssigned() + " are already assigned to a net. " );
				if( chooseCandidates.getNumInOtherFloorplans() > 0 )
					msg += ( chooseCandidates.getNumInOtherFloorplans() + " are in another floorplan. " );
				if (!mAllowStealing)
					msg += ("Enabling 'Allow Stealing' may allow candidate pins to be found. ");
				if(floorplan.getMyInterface().getParent() != null)
					msg += ("Or add pins to parent floorplan before globbing this one.");

				OrbitApp.logAndDisplayWarningDialog(msg, "Warning");
				if (stopGlobbing)
				{
					if (mGlobberMovingSet != null)
					{
						mGlobberMovingSet.setDynamicDrawingSet(null);
					}
					mChangingDbObjects = false;
					((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();

					return false;
				}
			}
		} else // if (chooseCandidates.getCnt() > 0)
		{
			// Example: expected 8 and only 6 candidates shows a warning and returns false. Exactly
			// 8 only warns that there is a single location.
			if(chooseCandidates.getCnt() < floorplan.getMyInterface().getExpectedIOCount())
			{
				String msg;

				if (floorplan.getParentFloorplan()!=null)
					msg = "Parent Floorplan does not have enough pins to use for this floorplan. For these child floorplans, populate the parent floorplan first. Use 'Edit pins -> remove all pins' from this floorplan to start over";
				else
				{	msg = "Only " + chooseCandidates.getCnt()+ " pins are available on the substrate. " + floorplan.getMyInterface().getExpectedIOCount() + " are required for the floorplan. Glob will not complete floorplans IO requirement.";
					if (chooseCandidates.getCnt()==0)
					{
						msg = "No pins are available on the substrate. " + floorplan.getMyInterface().getExpectedIOCount() + " are required for the floorplan. Glob will not complete floorplans IO requirement.";
					}
				}
				OrbitApp.logAndDisplayWarningDialog(msg, "Warning");

				return false;
			} 
			else if (chooseCandidates.getCnt() == floorplan.getMyInterface().getExpectedIOCount())
			{
				String msg = ""; 
				if (floorplan.getParentFloorplan()!=null)
					msg = "Parent Floorplan has just enough pins to use for this floorplan. Either click on the canvas to select this location or right click to 'Allow stealing' if other locations are desired.";
				else
				{
					msg = "Only " + chooseCandidates.getCnt()+ " pins are available on the substrate. " + floorplan.getMyInterface().getExpectedIOCount() + " are required for the floorplan. Globber has only one valid location to place the pins.";
					if (mAllowStealing == true)
					{
						//that's all we can say if allow stealing is already on
					}
					else
						msg += " Turning 'Allow stealing' on may open up other locations.";
				}
				OrbitApp.logAndDisplayWarningDialog(msg, "Warning");

			}

		}

		// The interface colour is faded with alpha 50 for a partial glob and 75 otherwise.
		mGlobber = Globber.startGlobber( numPinsToGlob, 
				numDiffPairs, 
				"Floorplan: " + floorplan.getName() + " Diff Pairs: " + numDiffPairs,
				DiffPairFinder.getInitialDiffPairAlgo( floorplan.getDb(), floorplan, DiffPairFinder.CostFunctionCatalog ),
				true, AColor.withAlpha(floorplan.getMyInterface().getColor(),(mTemporaryGlobbingFloorplan!=null? 50 : 75)));

		// A null globber means one is already running.
		if ( mGlobber == null ) {
			ALog.logError( "Already In Dynamic Globber" );
			mChangingDbObjects = false;
			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
			return false;
		}

		if (mHasPins) {
			mChangingDbObjects = true;

			// Existing pins are recorded and sorted with PinTempWithNetAndInterfaceSort before the
			// globber moves them.
			mHierPinTempWithNetAndInterface = floorplan.getMyInterface().recordInfoBeforeMovement( floorplan, mPinsInDecendentsNotBeingGlobbed );
			mHierPinTempWithNetAndInterface.sort( PinTempWithNetAndInterfaceSort );


			if( floorplan.getNumFloorplanPins() > floorplan.getMyInterface().getExpectedIOCount() )
				ALog.logDebug("Glob is eliminating some pins because there are more than the expected count");

			// The floorplan's static drawing is hidden while the globber draws it.
			addFloorplansToDynamicDrawingSetSoStaticVersionWillNotBeDrawn(floorplan); 

			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();


		} else {
			// Without existing pins there is nothing recorded, but the list must exist for
			// onGlobbingDone.
			mHierPinTempWithNetAndInterface = new LinkedList<>();
		}
		mGlobber.setPortFilter( new FpIoPins(chooseCandidates) );
		mGlobber.setCandidates( chooseCandidates.getCandidates() );

		if( mInterfacePinGeometryMode != null ) {
			mInterfacePinGeometryMode.cancelDrawingMode();
		}

		// Set just before glob() starts so the edit menu is hidden during globbing.
		doingGlobbing = true;
		mGlobber.glob();
		mChangingDbObjects = false;

		return true;
	}


	/**
	 * Puts every instance path of the floorplan and its child floorplans into a MovingSet's
	 * dynamic drawing set, with an empty selection. The view is told this set is being moved.
	 */
	private void addFloorplansToDynamicDrawingSetSoStaticVersionWillNotBeDrawn(Floorplan mFloorplan) 
	{
		Selection.SelSet allObjects = new Selection.SelSet();
		mGlobberMovingSet = new MovingSet(false);

		LinkedList<Floorplan>  floorplans  = Floorplan.selfAndChildren( mFloorplan.getMyInterface(), null, mFloorplan.getDeviceTemplate() );    
		for (Floorplan fp : floorplans)
		{
			for ( DevicePath devPath : fp.getDeviceTemplate().getHierarchicalInstances() )
			{
				allObjects.add(devPath, fp);
			}

		}


		mGlobberMovingSet.setSelSet(new Selection.SelSet());
		mGlobberMovingSet.setDynamicDrawingSet(allObjects);
		((DesignView2D)OrbitIO.getCurView()).setBeingMoved(mGlobberMovingSet);

	}

	public void exportSelectedNodes()
	{
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("inf", "Interface File");
		fc.setFileFilter(filter);
		// 0 is JFileChooser.APPROVE_OPTION, so any other answer ends the export.
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != 0) {
			return;
		}
		File f = fc.getSelectedFile();
		String path = f.getPath();
		// ".inf" is added only when that filter is active and the name has no dot.
		if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
			path = path + ".inf";
		}
		Cp.exec("Interface.openExport(%s);", Cp.getFileAsArgument(path));

		IntfTreeNode parentNode;
		LinkedList<Interface> list = new LinkedList<Interface>();
		for (TreePath treePath : mTree.getSelectionModel().getSelectionPaths()) {
			parentNode = (IntfTreeNode)treePath.getLastPathComponent();
			if (parentNode!=null && parentNode.getUserObject() instanceof Interface)
			{
				Interface intf = (Interface) parentNode.getUserObject();
				// Keeps only the topmost selected interfaces, since exporting an ancestor also
				// writes its children. Example: selecting Top/A and then Top leaves [Top].
				Interface decendent = intf.descendantInList(list);
				//if an descendent is selected, replace it with the ansestor 
				if (decendent!=null)
				{
					list.remove(decendent);
					list.add(intf);
				}
				//if an ansestor is already in the list, skip this one
				else if (intf.ancestorInList(list)==null)
					list.add(intf);
			}
		}
		for (Interface intf : list) {
			Cp.exec("Interface.export(curDb(), \"%s\");", intf.toStringPath());
		}
		// Every export happens between openExport and closeExport.
		Cp.exec("Interface.closeExport();");
	}


	private static Personality getPersonality( final Floorplan floorplan, final String name )
	{
		// "<NONE>" maps to null. Any other name is looked up as a PORT personality of the
		// floorplan's template, giving null when missing.
		if( name.equals( "<NONE>" ) ) return null;
		return Personality.getPersonality( floorplan.getDeviceTemplate(), Personality.Type.PORT, name ).orElse( null );
	}


	private static boolean importInterfaceCheckExisting(final Element intfElem, final Interface relToInterface)
	{
		final Db db = OrbitIO.getCurDb();

		String interfaceName = intfElem.getAttribute("Name");
		// Names are resolved against relToInterface when given, otherwise from the Db's root.
		Interface intf = (relToInterface != null)
				?relToInterface.findChildAnsestory(interfaceName)
						:Interface.find(db, interfaceName);
				return (intf != null);
	}


	/**
	 * Rebuilds one interface from its XML element, replacing any existing one, with its nets,
	 * floorplans, personalities, ratios and children. Returns false when any referenced net,
	 * substrate or floorplan is missing. A missing nets substrate or template skips the whole
	 * interface.
	 */
	private static boolean importInterface( final Element intfElem, final Interface relToInterface )
	{
		final Db db = OrbitIO.getCurDb();

		String interfaceName = intfElem.getAttribute("Name");
		Interface intf = (relToInterface != null)
				?relToInterface.findChildAnsestory(interfaceName)
						:Interface.find(db, interfaceName);
				// An existing interface of that name is deleted with its children, so the import
				// overwrites it.
				if (intf != null) {
					ALog.logWarn("Interface '%s' already exists. Overwriting ...", interfaceName);
					intf.deleteSelfAndChildren();
				}

				boolean ans = true;

				// IOCount and Color must be integers, or parseInt throws.
				int ioCnt = Integer.parseInt(intfElem.getAttribute("IOCount"));
				int colorInt = Integer.parseInt(intfElem.getAttribute("Color"));
				String netRef = intfElem.getAttribute("NetsReferencedBy");
				String netRefSub = intfElem.getAttribute("NetsReferencedSub");
				DeviceTemplate netsDevTemp = null;
				// Both net-reference attributes must be non-empty before a substrate and template
				// are looked up.
				if (netRef != null && netRefSub != null && !netRef.isEmpty() && !netRefSub.isEmpty()) {
					Substrate sub = Substrate.getSubstrate(db, netRefSub);
					if (sub==null) {
						ALog.logWarn("Substrate '" + netRefSub + "' does not exist. Skipping Interface '" + interfaceName + "'.");
						return false;
					}
					netsDevTemp = DeviceTemplate.getDeviceTemplate(sub, netRef);
					if (netsDevTemp==null) {
						ALog.logWarn("DeviceTemplate '" + netRef + "' does not exist. Skipping Interface '" + interfaceName + "'.");
						return false;
					}
				}
				intf = Interface.create(db, 
						Interface.nameFromAncestoryString(interfaceName), 
						(relToInterface != null)?relToInterface.findParentOfAncestry(interfaceName)
								:Interface.findParent(db, interfaceName),
								ioCnt, false, true );
				intf.setColor(colorInt);
				if (netsDevTemp != null) 
				{
					intf.setNetsReferencedWRT(netsDevTemp);
				}

				// Net names are resolved in the referenced template. Missing ones are logged and
				// make the result false.
				for (Element netElem : AXDomUtil.getChildElems(intfElem, "Net")) {
					String netName = netElem.getAttribute("Name");
					Net net = Net.get(netsDevTemp, netName);
					if (net != null) {
						intf.addNet(net);
					} else {
						ALog.logWarn("Net '%s' does not exist and cannot be associated with interface '%s'.",netName,interfaceName);
						ans = false;
					}
				}
				for (Element fpElem : AXDomUtil.getChildElems(intfElem, "Floorplan")) {
					String floorplanName = fpElem.getAttribute("Name");
					String subStr = fpElem.getAttribute("Substrate");
					Substrate sub = Substrate.getSubstrate(db, subStr);
					if (sub == null) {
						ALog.logWarn("Substrate '%s' not found for Device Template '%s'. Skipping floorplan...", subStr, floorplanName);
						ans = false;
						continue;
					}
					Floorplan floorplan = intf.getFloorplan(DeviceTemplate.getDeviceTemplate(sub, floorplanName), true);
					if (floorplan == null) {
						ALog.logWarn("Floorplan '%s' not found. Skipping floorplan...", floorplanName );
						ans = false;
						continue;
					}
					for (Element perElem : AXDomUtil.getChildElems(fpElem, "Personality")) {
						String personalityName = perElem.getAttribute("Name");
						Optional<Personality> personality = Personality.getPersonality( floorplan.getDeviceTemplate(), Personality.Type.PORT, personalityName );
						if( personality.isPresent() ) {
							PersonalityUI.addDbObjectToPersonality( floorplan, personality.get() );
						}
					}
					for (Element ratioElem : AXDomUtil.getChildElems(fpElem, "Ratio")) {
						String obj1Name = ratioElem.getAttribute("Object1");
						String obj2Name = ratioElem.getAttribute("Object2");
						int num = Integer.parseInt(ratioElem.getAttribute("Numerator"));
						int dem = Integer.parseInt(ratioElem.getAttribute("Denominator"));
						double tol = Double.parseDouble(ratioElem.getAttribute("Tolerance"));

						Personality personality1 = getPersonality(floorplan,obj1Name);
						Personality personality2 = getPersonality(floorplan,obj2Name);
						// A ratio with "<NONE>" on both sides is skipped.
						if (personality1 == null && personality2 == null) {
							continue;
						}
						DbObjectRatio.create(floorplan, personality1, personality2, num, dem, tol);
					}
				}
				// Children are imported against the same relToInterface, so their names are
				// ancestry strings from that base.
				for (Element childElem : AXDomUtil.getChildElems(intfElem, "Interface")) {
					ans &= importInterface(childElem, relToInterface);
				}
				// Pins of the new interface's key nets are assigned to floorplans once its
				// children exist.
				InterfaceCmds.assignExistingPinsToFloorplanForAllDecendents(intf);
				return ans;
	}


	public static void importInterfaces(String fileName) 
	{
		File file = new File(fileName);
		Element doc = AXDomUtil.getDocumentElement(file);
		boolean allRead = true;
		// Imports every top-level element from the root, combining the results so one failure
		// produces the warning.
		for (Element elFactory : AXDomUtil.getChildElems(doc,  "Interface"))
		{
			allRead &= importInterface(elFactory, null);
		}
		// Re-enables mode changes and queues one rebuild.
		if (theInterfaceTreeUI!=null)
			theInterfaceTreeUI.mDisableModeChange = false;
		scheduleRepopulateTree();

		if (!allRead) 
		{
			OrbitApp.logAndDisplayWarningDialog( "Some data not read. See message window for details.", "Warning" );
		}
	}

	//counts the top level interfaces in the file that already exist
	public static int importInterfacesConflictChecker(String fileName, String relToInterfaceString) 
	{
		// Counts top-level elements whose interface already exists. The relative base is looked up
		// again for each element.
		int ans = 0;

		Interface intf;
		final Db db = OrbitIO.getCurDb();
		File file = new File(fileName);
		Element doc = AXDomUtil.getDocumentElement(file);
		for (Element elFactory : AXDomUtil.getChildElems(doc, "Interface"))
		{
			intf = (relToInterfaceString == null)?null:Interface.find(db, relToInterfaceString);
			if (InterfaceTreeUI.importInterfaceCheckExisting(elFactory, intf))
				ans++;
		}
		return ans;
	}

	public static void importInterfaces(String fileName, String relToInterfaceString) 
	{
		final Db db = OrbitIO.getCurDb();
		File file = new File(fileName);
		Element doc = AXDomUtil.getDocumentElement(file);
		boolean allRead = true;
		Interface intf;
		// Mode changes stay blocked while importing.
		if(theInterfaceTreeUI!=null)
			theInterfaceTreeUI.mDisableModeChange = true;
		for (Element elFactory : AXDomUtil.getChildElems(doc, "Interface"))
		{
			intf = Interface.find(db, relToInterfaceString);
			allRead &= InterfaceTreeUI.importInterface(elFactory, intf);
			// After each element the base interface's count is adjusted for its nets.
			intf.adjustCountForNetsIfNecessary( false );
		}

		if (theInterfaceTreeUI!=null)
		{
			theInterfaceTreeUI.mDisableModeChange = false;
			scheduleRepopulateTree();
		}

		if (!allRead) 
		{
			OrbitApp.logAndDisplayWarningDialog( "Some data not read. See message window for details.", "Warning" );
		}
	}


	/**
	 * Each row names an interface in its first cell. A non-empty later cell sets its expected
	 * count, and an empty cell queues it to take its count from its children. Mismatched counts
	 * are then reported, and the ancestors of the new interfaces are adjusted.
	 */
	public static void importInterfacesCSV(final Db db, final String fileName) 
	{
		// Personality colours are reset before the import.
		Personality.resetColor();
		try (ACsvReader csvReader = ACsvReader.open(fileName)) 
		{
			Design design = Design.getDesign(db);
			design.setValue("importCSVFileName", fileName);
			if (theInterfaceTreeUI!=null)
				theInterfaceTreeUI.mDisableModeChange = true;
			Interface intf = null;
			int ioCnt = 0;
			boolean first = true;
			// Starts as every interface already in the Db. Those, and any mismatched ones, are
			// later excluded from ancestor adjustment.
			HashSet<Interface> existingAndMismatches = AUtil.hashSet( db.getObjects(Interface.class) );

			List<Interface> interfacesNeedCnts = new LinkedList<>();
			List<Interface> allInterfaces = new LinkedList<>();

			for (String[] row : csvReader.getRows()) 
			{
				first = true;
				ioCnt = 0;
				intf = null;
				for (String cell : row) 
				{
					// The first cell gets or creates the interface by path.
					if (first)
					{
						ioCnt = -1;//boring code to get around not used warning
						intf = Interface.getOrCreate(db, cell, false);
						allInterfaces.add(intf);
						first = false;
					} 
					else if (cell.length()>0) //we found a non empty cell. it must be an expected cnt
					{
						// Integer.valueOf throws on a non-numeric cell.
						ioCnt = Integer.valueOf(cell);
						intf.setExpectedIOCount(ioCnt);
					}
					else
					{
						//add this interface to a list of interfaces_needying_processing
						//set the ioCnt to accumulation of int the childs
						//trick is we do this first for all the children and deepest ungloubed bussed
						//so in separate step if allChildrenIOcntsSet only true then we can do it
						interfacesNeedCnts.add(intf);
					}
				}

			}

			//This code only runs ons interfaces without a count in the column
			//Interfaces are set with expected ioCount based on children count
			//Then process them and remove them from the list
			while (!interfacesNeedCnts.isEmpty())
			{				
				// Each pass takes one queued interface whose children all have counts, sets it to
				// childrenCount(), and removes it. break restarts the scan, since the list was
				// just changed.
				for (Interface interf : interfacesNeedCnts)
				{
					if (interf.allChildrenHaveCount())
					{
						interf.setExpectedIOCount(interf.childrenCount());
						interfacesNeedCnts.remove(interf);
						break;
					}
				}
			}

			int warning = 0;

			for (Interface interf : allInterfaces)
			{
				// Only interfaces with children whose count is below childrenCount() are reported
				// and excluded from adjustment.
				if (interf.getChildren().hasNext() && interf.getExpectedIOCount() < interf.childrenCount())
				{
					warning++;
					existingAndMismatches.add(interf);
					ALog.logWarn( "Interface '%s' count(%d) does not match total of childrens count(%d).", interf.toStringPath(), interf.getExpectedIOCount(), interf.childrenCount());

				}
			}

			if (warning > 0)
			{
				OrbitApp.logAndDisplayWarningDialog( "Some interface expected counts were not consistant. See message window for details. The program will automatically correct the counts. Use Edit->Undo if the results are not acceptable.", "Warning" );
			}

			// Ancestors of interfaces created by this import, that are not mismatched, are
			// adjusted.
			for (Interface interf : allInterfaces)
			{
				//If an interface already exists we shouldn't recalculate it it could have children
				if (existingAndMismatches!=null && ! existingAndMismatches.contains(interf) )
					interf.adjustAncestorsCountIfNecessary(true);
			}

			if (theInterfaceTreeUI!=null)
			{
				theInterfaceTreeUI.mDisableModeChange = false;
				scheduleRepopulateTree();
			}
		}
	}

	/** Show file dialog, get file, then import interfaces in selected file */
	private void importInterfaces(JTree tree) {
		
		//define file chooser
		AFileChooser fc = new AFileChooser();
		// With interfaces selected the file is imported under each of them, otherwise from the
		// root. Conflicts are counted first and need a yes to overwrite.
		AFileFilter filter = new AFileFilter("inf", "Interface File");
		fc.setFileFilter(filter);
		if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
			return;
		this.mDisableModeChange = true;
		File file = fc.getSelectedFile();

		try {
			
			if (this.getNumInterfacesSelected(this.mTree.getSelectionModel()) > 0) {
				// Each path identifies a parent node
				int conflicts = 0;
				// Conflicts are added up over every selected interface.
				for (TreePath path : tree.getSelectionPaths()) {
					IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
					if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Interface))) {
		
						conflicts += importInterfacesConflictChecker(file.getCanonicalPath(), 
							((Interface) parentNode.getUserObject()).toStringPath());
					}
				}
				if (conflicts > 0) {
					String msg = conflicts+" interface(s) found in file that conflict with the current database."
							+ " Continue and overwrite conflicting interfaces? ";
					int r = JOptionPane.showConfirmDialog(this, msg, "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// Yes clears the count so the import runs. No or cancel leaves it positive and
					// nothing is imported.
					if (r == JOptionPane.YES_OPTION) {
						conflicts = 0;
					}
				}
				if (conflicts == 0) { 
					// Each path identifies a parent node
				 	for (TreePath path : tree.getSelectionPaths()) {
						IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
						if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Interface))) {
							Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfaces(%s, \"%s\")",
									new Object[] {Cp.getFileAsArgument(file), ((Interface) parentNode.getUserObject()).toStringPath()});
						}
					}
				}
			} else {
				// Without a selection, conflicts are checked from the root.
				int conflicts = importInterfacesConflictChecker(file.getCanonicalPath(), null);
				if (conflicts > 0) {
					String msg = conflicts+" interface(s) found in file that conflict with the current database."
							+ " Continue and overwrite conflicting interfaces?";
					int r = JOptionPane.showConfirmDialog(this, msg, "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (r == JOptionPane.YES_OPTION) {
						conflicts = 0;
					}
				}
				if (conflicts == 0) {
					Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfaces(%s)",
							new Object[] {Cp.getFileAsArgument(file)});
				}
			}
		} catch (IOException e) {
			ALog.logWarn(e, "Problem importing interfaces.");
		}
	}

	/** Show file dialog, get file, then import interfaces in selected csv file */
	public void importInterfacesCSV() {
		
		//define file chooser
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("csv", "Interface CSV File");
		fc.setFileFilter(filter);
		
		// The file from the last CSV import is preselected when known.
		String defaultFile = (String) Design.getDesign(OrbitIO.getCurDb()).getValue("importCSVFileName");
		if (defaultFile != null) {
			fc.setSelectedFile(new File(defaultFile));
		}
		
		if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
			return;
		
		this.mDisableModeChange = true;
		File file = fc.getSelectedFile();

		// Import interface definitions from a .csv file
		Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfacesCSV(curDb(), %s)",
				new Object[] {Cp.getFileAsArgument(file)});
	}
	
	/** Show dialog and delete selected component, cascading to all its children */
	public void deleteObject() {
		// Needs an interface at the main selected path.
		IntfTreeNode parentNode = this.getSelectedIntfTreeNode(false);
		if ((parentNode==null) || (!(parentNode.getUserObject() instanceof Interface))) {
			ALog.logInfo("Cannot find selected interface node.");
			return;
		}
		
		Object object = parentNode.getUserObject();
		String msg = null;
		// The message names the interface when one is selected, otherwise the number of
		// interfaces.
		if (object instanceof Interface) {
			if (this.getNumInterfacesSelected(this.mTree.getSelectionModel()) == 1)
				msg = String.format("Delete interface '%s' and all its children?", ((Interface) object).getName());
			else 
				msg = String.format("Delete %d interfaces and all their children?", this.getNumInterfacesSelected(this.mTree.getSelectionModel()));
		}
		
		int r = JOptionPane.showConfirmDialog(this, msg, "Confirm Delete", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (r == JOptionPane.YES_OPTION) {
			mChangingDbObjects = true;
			if (object instanceof Interface) {
				// Every selected path is deleted by its interface path. The casts need every
				// selected node to hold an Interface.
				for (TreePath path : this.mTree.getSelectionModel().getSelectionPaths()) {
					parentNode = (IntfTreeNode) path.getLastPathComponent();
					object = parentNode.getUserObject();
					Cp.exec("com.velvevik.acl.db.std.Interface.delete(curDb(), \"%s\");",
							new Object[] {((Interface) object).toStringPath()});
				}
			} 			
			mChangingDbObjects = false;
			// refresh everything!
			this.mTree.clearSelection();
			// The selection is cleared and a rebuild queued.
			scheduleRepopulateTree();
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	/** Return tree node for given component starting from this tree node and recurse down from there */
	static IntfTreeNode findUserNode(IntfTreeNode curNode, Object userObject) {
		// Depth-first search by identity. Only interface nodes are searched further, since
		// floorplan nodes are leaves.
		for (int i = 0; i < curNode.getChildCount(); ++i) {
			IntfTreeNode cur = (IntfTreeNode) curNode.getChildAt(i);
			if (cur.getUserObject() == userObject)
				return cur;
			else if (cur.getUserObject() instanceof Interface) {
				IntfTreeNode ans = findUserNode(cur, userObject);
				if (ans != null)
					return ans;
			}
		}
		return null;
	}

	
	/** Make all selected interfaces either visible or invisible */
	public void setSelectedVisible(boolean vis) {
		// Sends one setVisible command per selected interface.
		for (TreePath path : this.mTree.getSelectionModel().getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
			if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Interface))) {
				Cp.exec("com.velvevik.acl.db.std.Interface.setVisible(curDb(), \""+((Interface) parentNode.getUserObject()).toStringPath()+"\", "+Boolean.toString(vis)+");");
			}
		}
	}
	
	
	/** Select pins of an interface on design pane */
	public void selectPins(boolean ioOnly) {
		// Replaces the design selection. ioOnly picks IO pins; otherwise all floorplan pins. An
		// interface covers all its floorplans.
		IntfTreeNode parentNode = this.getSelectedIntfTreeNode(true);
		Design currentDesign = OrbitIO.getCurDesign();

		Selection s = currentDesign.getCurSelection();
		Object object = parentNode.getUserObject();
		if (object instanceof Floorplan) {
			s.clearData(true);
			if (ioOnly)
				InterfaceCmds.selectFloorplanIOPins(s, (Floorplan)object);
			else
				InterfaceCmds.selectFloorplanPins(s, (Floorplan)object);
			OrbitApp.getApp().refreshCurrentView(false);
		} else if (object instanceof Interface) {
			s.clearData(true);
			for (Floorplan floorplan : ((Interface) object).getFloorplans()) {
				if (ioOnly)
					InterfaceCmds.selectFloorplanIOPins(s,floorplan);
				else
					InterfaceCmds.selectFloorplanPins(s, floorplan);
			}
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	
	/** Set view zoom extent to be that of interface bounds */
	public void zoomTo() {
		// Merges the bounds of selected floorplans (their hull along the template's presented
		// path) and selected interfaces (their geometry). Grows the result by 0.1 and sets it as
		// the canvas world.
		ARect overallBounds = null;
		for (TreePath path : this.mTree.getSelectionModel().getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
			Object object = parentNode.getUserObject();
			AGeom geom = null;
			if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Floorplan))) {
				DevicePath devPath = ((Floorplan) object).getDeviceTemplate().getPathToPresentUser();
				if (devPath != null)
					geom = ((Floorplan) object).getHull(devPath, true);
			} else if ((object instanceof Interface)) {
				geom = (((Interface)object).getGeom() == null ?
						null : ((Interface) object).getGeom());
			}
			if (geom != null) {
				ARect bounds = geom.getBounds();
				if (overallBounds == null)
					overallBounds = bounds;
				else
					overallBounds.expand(bounds);
			}
		}
		if (overallBounds == null)
			return;
		overallBounds.changeSizeBy(0.1);
		((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(overallBounds);
		((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
	}
	
	/** Only logs a message about removing the pin association */
	public void removePins() {
		ALog.logInfo("This will remove the association to the pins");
	}

	/** Return all floorplans contained in this node */
	private Set<Floorplan> getDescendantChildFloorplan(IntfTreeNode node) {
		// LinkedHashSet keeps preorder. Only leaf floorplan nodes anywhere in the subtree count.
		Set<Floorplan> s = new LinkedHashSet<Floorplan>();
		@SuppressWarnings("unchecked")
		Enumeration e = node.preorderEnumeration();
		while (e.hasMoreElements()) {
			IntfTreeNode i = (IntfTreeNode) e.nextElement();
			if (!i.isLeaf())
				continue;
			if (!(i.getUserObject() instanceof Floorplan))
				continue;
			s.add((Floorplan) i.getUserObject());
		}
		return s;
	}

	/** Add floorplans not yet in the subtree as children to this node */
	private IntfTreeNode addFloorplans(IntfTreeNode cur, Interface intf, boolean makeVisibleNow) {
		//
		// Floorplans
		//

		TreePath startingSelection = this.mMainSelectedPath;
		// Adds leaf nodes for the interface's floorplans not already in the subtree. When visible
		// now, it reloads the node, selects and scrolls to each new leaf, then restores the old
		// main selection. Returns the last leaf added, or null.
		List<IntfTreeNode> newItems = new LinkedList<IntfTreeNode>();
		IntfTreeNode info = null;
		Set<Floorplan> floorplanInChild = getDescendantChildFloorplan(cur);
		for (Floorplan floorplan : intf.getFloorplans()) {
			if (floorplanInChild.contains(floorplan))
				continue;
			info = new IntfTreeNode(floorplan);
			cur.add(info);
			info.setAllowsChildren(false);
			newItems.add(info);
		}

		if (makeVisibleNow) {
			this.mDisableModeChange = true;
			this.mTreeModel.reload(cur);
			for (IntfTreeNode node : newItems) {
				TreePath path = new TreePath(node.getPath());
				this.mTree.setSelectionPath(path);
				this.mMainSelectedPath = path;
				this.mTree.scrollPathToVisible(path);
			}
			if (startingSelection != null) {
				this.mTree.setSelectionPath(startingSelection);
				this.mMainSelectedPath = startingSelection;
			}
			this.mDisableModeChange = false;
		} 
		
		return info;
	}

	
	/** Add recurse down and create children */
	private IntfTreeNode createNode(IntfTreeNode parent, Interface  intf){
		// Adds the interface's node, its floorplan leaves, then each child interface recursively.
		IntfTreeNode cur = new IntfTreeNode(intf);
		parent.add(cur);
			
		addFloorplans(cur, intf, false);
		for (Interface  i : intf.getChildren())
			createNode(cur, i);
		return cur;
	}
	
	/** Add this interface as child to this node */
	private void createRootNode(IntfTreeNode top, Interface intf) {
		// Same as createNode for a top-level interface.
		IntfTreeNode category = new IntfTreeNode(intf);
		top.add(category);
		addFloorplans(category, intf, false);
		intf.getChildren().forEach(child -> createNode(category, child));
	}

	/** Add all top-level interfaces and their descendants to the tree */
	private void createNodes(IntfTreeNode top) {
		// Only parentless interfaces start a branch.
		mDb.getObjects(Interface.class).stream().filter(intf -> intf.getParent() == null).forEach(intf -> createRootNode(top, intf));
	}
	
	protected void installTreePopupMenu() {
		// enable context menu on tree
		//
		final KeyStroke POPUP_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
		// Shift+F10 opens the menu just below the main selected row, or at the origin when the row
		// has no bounds. With no main path it opens the background menu.
		Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					TreePath sel = mMainSelectedPath;
					if (sel != null) {
						Rectangle r = mTree.getPathBounds(sel);
						Point p = new Point();
						if (r == null) {
							p.x = 0;
							p.y = 0;
						} else {
							p.x = r.x;
							p.y = r.y+ r.height;
						}
						showTreeContextMenu(sel.getLastPathComponent(), p.x, p.y);
					} else {
						showTreeContextMenu(null, 0, 0);
					}
				}
			};
		ActionMap am = mTree.getActionMap();
		am.put(action, action);
		mTree.getInputMap().put(POPUP_KEYSTROKE, action);

		mTree.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// Get the row which the mouse is in
					int row = mTree.getRowForLocation(e.getX(), e.getY());
					// If row is -1, the mouse may be in the black space below
					// the last row or the black space on the right of rows
					if (row == -1) {
					    // Get the closest row for non-leaf rows
					    row = mTree.getClosestRowForLocation(e.getX(), e.getY());
					    // Check whether the row contains the mouse
					    Rectangle rect = mTree.getRowBounds(row);
					    // A press outside every row clears the selection.
					    if (row == -1 || e.getX() >= rect.getMaxX() || e.getY() > rect.getMaxY()) {
					    	  mTree.clearSelection();
					    }
					  }
					maybeShowPopup(e);
				}
			
				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
				
				// Clicking the color swatch area of an interface opens a color chooser
				public void mouseClicked(MouseEvent e) {
					// A click within 16 pixels of the row's left edge opens a colour chooser for
					// the interface at the main selected path. Example: a row starting at x 40
					// reacts to clicks below x 56.
					TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
					if (path == null) return ;
					Rectangle r = mTree.getPathBounds(path);
					IntfTreeNode parentNode = getSelectedIntfTreeNode(false);
					Object object = null;
					if (parentNode != null)
						object = parentNode.getUserObject();
					if ((object instanceof Interface) && 
							((e.getPoint().getX() < r.getX() + 16) )){
						String title = String.format("%s Color", object);
						Interface intf = (Interface) object;
						Color intfColor = intf.getColor();
						AColorChooserDlg dlg = AColorChooserDlg.createDialog(mTree, title, intfColor);
						Color newColor = dlg.doModal();
						if(newColor != null){
							chooseColor(newColor);
						}
					}
					return;
				}
				
			
				protected void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
					  e.getSource();
					  // Select the current tree item
					  TreePath p = mTree.getPathForLocation(e.getX(), e.getY());
					  if (p != null) {
						  mDisableModeChange = true;
						  // A multi-selection survives when the right-clicked path is already part
						  // of it.
						  if (!mTree.getSelectionModel().isPathSelected(p)) { // only reset selection if the path isn't already selected
							  mTree.setSelectionPath(p);
						  }
						  mMainSelectedPath = p;
						  mDisableModeChange = false;
						  showTreeContextMenu(p.getLastPathComponent(), e.getX(), e.getY());
					    }
					  else {
						  showTreeContextMenu(null, e.getX(), e.getY());// When clicking on blank space in the JTree
					  }
					}
				}
			});
	}
	
	// The shared popup items
	//
	
	/** Assign pins by nets in key nets properties. This is a key interface function. */
	public static void assignExistingPinsToFloorplanForAllDecendents(Db db, String ancestry) {
		// Does nothing for an unknown path. The flag keeps the dialog from rebuilding during the
		// assignment.
		Interface intf = Interface.find(db, ancestry);
		if (intf == null)
			return;
		if (theInterfaceTreeUI != null)
			theInterfaceTreeUI.mChangingDbObjects = true;
		InterfaceCmds.assignExistingPinsToFloorplanForAllDecendents(intf);
		if (theInterfaceTreeUI != null)
			theInterfaceTreeUI.mChangingDbObjects = false;
	}
	
	
	protected static class ActionCreateChildInterface extends AbstractAction {

		protected Interface mParentInf;
		protected List<Net> mNets;

		public ActionCreateChildInterface(Interface parentInf, List<Net> childNets) {
			super(String.format("Create Child Interface by Nets (%d)", childNets.size()));
			mParentInf = parentInf;
			mNets = childNets;
		}

		public void actionPerformed(ActionEvent e) {

			// The name is the parent's name plus "-child", made unique. The expected count equals
			// the number of nets.
			String childName = mParentInf.getName() + "-child";
			childName = Interface.getUniqueName(mParentInf.getDb(), childName);
			Interface childInterface =(Interface) Cp.exec("Interface.create(curDb(), \"%s\", curDb().getByKeyStr(Interface.class, \"%s\"), %d, %b);",
					new Object[] {childName, mParentInf.getKeyStr(), mNets.size(), true});
			String path = childInterface.toStringPath();
			// All nets are added in one undo step, then their pins are assigned to floorplans.
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Edit Floorplan Nets")) {
				for (Net cur : mNets) {
					Cp.exec("com.velvevik.acl.db.std.Interface.addNet(OrbitIO.getCurDb(), \"%s\", \"%s\");",
							new Object[] {path, cur.getKeyStr()});
				}
			}
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(OrbitIO.getCurDb(), \"%s\");",
						new Object[]{path});
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}
	
	
	/** Select this net and its connected nets on all hierarchical instances */
	protected static class ActionShowMeNetOnAllSubstrates extends AbstractAction {

		protected Net mNet;

		public ActionShowMeNetOnAllSubstrates(Net net) {
			super("Select this net on all substrates");
			mNet = net;
		}

		public void actionPerformed(ActionEvent e) {

			Design currentDesign = OrbitIO.getCurDesign();
			Selection s = currentDesign.getCurSelection();

			s.clearData(true);
			DeviceTemplate template = mNet.getDeviceTemplate();
			// For every instance of the net's template, each connected child net is selected. The
			// net itself is selected last.
			for (DevicePath devPath : template.getHierarchicalInstances()) {
				for (NetMap cur : NetMap.getConnectedNets(mNet, devPath)) {
					NetCmd.selectNet(cur.getChildNet(), true, s);
					s.add(cur.getChildNet());
				}
			}
			NetCmd.selectNet(mNet, true, s);
			s.add(mNet);

			// refresh everything!
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

    // "Inside" or "Touching"

    private void showTreeContextMenu(Object o, int x, int y) {

        // Builds the menu from the main selected path's state. Null entries become separators.
        List<JMenuItem> menuItems = createContextMenu();

        JPopupMenu m = new JPopupMenu();
        for (JMenuItem mi : menuItems) {
            if (mi == null) {
                m.addSeparator();
                continue;
            }
            m.add(mi);
            UIUtil.setUniqueMnemonic(m, mi);
        }
        AMenuUtil.setMnemonics(m, true, true);
        OrbitIO.getGuiWorkspace().beautify(m);

        m.show(mTree, x, y);
    }

    /**
     * Opens the clone dialog for the selected interface and reselects the node.
     */
    private void cloneNode() {
        IntfTreeNode editedNode = getSelectedIntfTreeNode(true);
        InterfaceCloneUI.createDialog(OrbitIO.getMainWindow(), getSelected(editedNode));
        refreshNode(editedNode, false);
    }

    /**
     * Opens the edit dialog, then reselects the node and refreshes the label.
     */
    private void editSelectedNode() {
        IntfTreeNode editedNode = getSelectedIntfTreeNode(true);
        InterfaceUI.showEditDialog(OrbitIO.getMainWindow(), getSelected(editedNode));
        refreshNode(editedNode, false);
        Interface intf = getSelected(null);
        if (intf != null) {
            mInformationLabel.setText("Selected " + intf.info());
        }
    }

    /**
     * Resets the Nets table
     */
    private void refreshNetsTable() {
        // Resets the selected interface's status so the table is rebuilt from fresh data.
        if (mDb == null || mDb.closed()) {
            return;
        }
        // we may need to repopulate the table too.
        if (mSelectedInterface != null) {
            mSelectedInterface.resetInterfaceStatus();
        }
        theInterfaceTreeUI.refreshNetTable();
    }

    /**
     * The dialog stays disabled until the chooser closes. The yes callback refreshes the table and
     * the label.
     */
    private void editNets() {
        // Bring up the GetObjectsChooserDlg dialog
        setEnabled(false);
        GetObjectsChooserDlg.createDialog(OrbitIO.getMainWindow(), new InterfaceUI.GetDbObjectsChooserAdaptor(
                mSelectedInterface, () -> {
                    // The "yes" button... do some bookkeeping
                    refreshNetTable();
                    refreshNode(getSelectedIntfTreeNode(true), false);
                    Interface intf = getSelected(null);
                    if (intf != null) {
                        mInformationLabel.setText("Selected " + intf.info());
                    }
                }, () -> {
            // the close button, or closing, etc.
            theInterfaceTreeUI.setEnabled(true);
        }), false);

    }

    /**
     * Adds edit items based on the main selected node and the tree selection: background actions,
     * import, single-interface tools, interface export and delete, single-floorplan pin tools, a
     * swap for several floorplans, and remove-all for any floorplan.
     */
    private void populateEditMenuItems(List<JMenuItem> items, Object object) {
        class newActionIOpad extends AbstractAction {
            public newActionIOpad() {
                putValue("Name", "Use I/O Pads");
                putValue("SwingSelectedKey", true);
                if (mUseIOPads == false) {
                    putValue("InitUnChecked", true);
                }
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractButton abstractButton = (AbstractButton) e.getSource();
                Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setUseIOPads(%s);",
                        new Object[] { Boolean.toString(abstractButton.getModel().isSelected()) });
            }
        }

        Interface selInterface = (object instanceof Interface) ? (Interface) object : null;
        Floorplan selFloorplan = (object instanceof Floorplan) ? (Floorplan) object : null;
        int selInterfaceCount = getNumInterfacesSelected(mTree.getSelectionModel());
        int selFloorplanCount = getNumFloorplansSelected(mTree.getSelectionModel());
        List<Interface> selInterfaces = getInterfacesSelected(mTree.getSelectionModel());
        List<Floorplan> selFloorplans = getFloorplansSelected(mTree.getSelectionModel());
        int selTotalCount = mTree.getSelectionCount();

        // A click on blank space gives the background actions.
        if (object == null) {
            items.add(new JMenuItem(new AbstractAction("New Interface...") {
                public void actionPerformed(ActionEvent e) {
                    addObject(null, true);
                }
            }));
            items.add(null);
            items.add(new JMenuItem(new AbstractAction("Expand All") {
                public void actionPerformed(ActionEvent e) {
                    expandAll(true);
                }
            }));
            items.add(new JMenuItem(new AbstractAction("Compress All") {
                public void actionPerformed(ActionEvent e) {
                    expandAll(false);
                }
            }));
            items.add(null);
            items.add(new JMenuItem(new AbstractAction("Interface Defaults...") {
                public void actionPerformed(ActionEvent e) {
                    SettingsUI.showSettingsDialog(OrbitIO.getMainWindow(), "Design");
                }
            }));
        }

        // Import is offered unless only floorplans are selected.
        if (selFloorplanCount == 0 || selInterfaceCount > 0) {
            items.add(new JMenuItem(new AbstractAction("Import...") {
                public void actionPerformed(ActionEvent e) {
                    importInterfaces(mTree);
                }
            }));
         }

        // Interface tools appear for a single selected interface only.
        if (selInterface != null && selTotalCount == 1) {
            //Create an Interface Menu
            JMenu menu = new JMenu("Interface");
            items.add(menu);

            menu.add(new JMenuItem(new AbstractAction("Add Child") {
                public void actionPerformed(ActionEvent e) {
                    addObject();
                }
            }));
            menu.add(new JMenuItem(new AbstractAction("Clone") {
                public void actionPerformed(ActionEvent e) {
                    cloneNode();
                }
            }));

            menu.add(new JMenuItem(new AbstractAction("Edit") {
                public void actionPerformed(ActionEvent e) {
                    editSelectedNode();
                }
            }));

            menu.add(new JMenuItem(new InterfaceUI.ActionFixUpInterface((Interface) object)));


            items.add(new JMenuItem(new AbstractAction("Edit Nets...") {
                public void actionPerformed(ActionEvent e) {
                    editNets();
                }
            }));

            items.add(visibleCheckbox);

            items.add(new JMenuItem(
                    new OrbitGuiObjectActionRegistry.ActionShowDetails(null, selInterface, null, null)));

            //The Action for the Visible Checkbox
            visibleCheckbox.setSelected(((Interface) object).getVisible());

            // select net pins
            JMenu selMenu = new InterfaceUI.ActionSelectInterfacePinMenu(selInterface).getJMenu();
            items.add(selMenu);
        }

        if (selInterface != null) {
            items.add(new JMenuItem(new AbstractAction("Export...") {
                public void actionPerformed(ActionEvent e) {
                    exportSelectedNodes();
                }
            }));

            items.add(new JMenuItem(new AbstractAction("Delete") {
                public void actionPerformed(ActionEvent e) {
                    deleteObject();
                }
            }));

            items.add(new JMenuItem(new InterfaceUI.ActionContractInterfaces(selInterfaces.toArray(new Interface[0]))));
        }

        JMenu addSelector = null;

        // Pin-editing tools appear for a single selected floorplan.
        if (selFloorplan != null && selTotalCount == 1) {
            items.add(new JMenuItem(
                    new OrbitGuiObjectActionRegistry.ActionShowDetails(null, selFloorplan, null, null)));

            items.add(new JMenuItem(new FloorplanUI.ActionDynamicGlob(selFloorplan)));

            items.add(new JMenuItem(new FloorplanUI.ActionPartitionFloorplanByPersonality(selFloorplan)));

            JMenu viewSelector = new JMenu("Assign Pins by Area");
            items.add(viewSelector);
            JMenuItem mi = new JRadioButtonMenuItem(new AbstractAction("Inside") {
                public void actionPerformed(ActionEvent e) {
                    mAreaMode = Selection.AreaMode.Contain.toString();
                }
            });
            viewSelector.add(mi);
            mi.setSelected(mAreaMode.equals(Selection.AreaMode.Contain.toString()));
            UIUtil.setUniqueMnemonic(viewSelector, mi);
            mi = new JRadioButtonMenuItem(new AbstractAction("Touching") {
                public void actionPerformed(ActionEvent e) {
                    mAreaMode = Selection.AreaMode.Touch.toString();
                }
            });
            viewSelector.add(mi);
            mi.setSelected(mAreaMode.equals(Selection.AreaMode.Touch.toString()));
            UIUtil.setUniqueMnemonic(viewSelector, mi);

            // the io pad checkbox should stay
            items.add(useIOPadsCheckbox);

            //The Action for the IO pad Checkbox
            useIOPadsCheckbox.setSelected(mUseIOPads);

            // select floorplan pins
            JMenu selMenu = new JMenu("Select");
            items.add(selMenu);
            selMenu.add(new JMenuItem(new AbstractAction("Descendant Floorplan Pins") {
                public void actionPerformed(ActionEvent e) {
                    selectPins(false);
                }
            }));
            selMenu.add(new JMenuItem(new AbstractAction("Floorplan Pins") {
                public void actionPerformed(ActionEvent e) {
                    selectPins(true);
                }
            }));

            // add/remove on canvas
            mi = new JMenuItem(new AbstractAction("Add/Remove on Canvas") {
                public void actionPerformed(ActionEvent e) {
                    InteractiveSelectionUI.SelectFilter selDlg;
                    String geomType;

                    DesignView2D.ViewMode sm = ((DesignView2D) OrbitIO.getCurView()).getMode("InteractiveSelectMode");
                    selDlg = (sm == null) ? null : ((InteractiveSelectMode) sm).getSelectFilter();

                    geomType = (selDlg == null) ? "Standard" : selDlg.getGeometryType();
                    // Pick the drawing mode for the Interface pin selection
                    mUserSelectedIntfModeActive = true;

                    // Picks the drawing shape from the selection filter's geometry type. An
                    // unknown type draws a rectangle.
                    switch (geomType) {

                        case ("Standard"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_RECTANGLE;
                            break;
                        }
                        case ("Polygon"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_POLYGON;
                            break;
                        }
                        case ("Lasso"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_LASSO;
                            break;
                        }
                        case ("Path"): {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_PATH;
                            break;
                        }
                        default : {
                            mUserSelectedIntfMode = GeometryDrawerMode.Mode.START_RECTANGLE;
                            break;
                        }
                    }
                    associatePins(mUserSelectedIntfMode);
                }
            });
            addSelector = new JMenu("Edit Pins");
            items.add(addSelector);
            addSelector.add(mi);
            UIUtil.setUniqueMnemonic(addSelector, mi);
            mi = addSelector.add(new JMenuItem(new AbstractAction("Add Selected Pins") {
                public void actionPerformed(ActionEvent e) {
                    associateSelectedPins(false);
                }
            }));
            UIUtil.setUniqueMnemonic(addSelector, mi);

            mi = addSelector.add(new JMenuItem(new AbstractAction("Remove Selected Pins") {
                public void actionPerformed(ActionEvent e) {
                    associateSelectedPins(true);
                }
            }));
            UIUtil.setUniqueMnemonic(addSelector, mi);

            items.add(new JMenuItem(new FloorplanUI.ActionMovePinOnCursor(selFloorplan)));
        }

        // Several floorplans allow swapping their pins.
        if (selFloorplan != null && selFloorplanCount > 1) {
            items.add(new JMenuItem(new FloorplanUI.ActionSwapFloorplanPin(selFloorplans.toArray(new Floorplan[0]))));
        }

        // "Remove All Pins" joins an existing Edit Pins menu or creates one.
        if (selFloorplan != null) {
            if (addSelector == null) {
                addSelector = new JMenu("Edit Pins");
                items.add(addSelector);
            }

            JMenuItem mi = addSelector.add(new JMenuItem(new AbstractAction("Remove All Pins") {
                public void actionPerformed(ActionEvent e) {
                    removeAllPins();
                }
            }));
            UIUtil.setUniqueMnemonic(addSelector, mi);
        }
    }

    /**
     * The edit items are hidden during globbing. Visibility items show only when every selected
     * node is an interface, and Show and Zoom items show whenever something is selected.
     */
    public void populateMenuItems(List<JMenuItem> items) {
        IntfTreeNode parentNode = getSelectedIntfTreeNode(false);
        // check if any interfaces are selected.
        int selInterfaceCount = getNumInterfacesSelected(mTree.getSelectionModel());
        int selTotalCount = mTree.getSelectionModel().getSelectionCount();
        Object object = null;
        if (parentNode != null) {
            object = parentNode.getUserObject();
        }
        if (!doingGlobbing) {
            populateEditMenuItems(items, object);
        }

        if (selTotalCount > 1 && selInterfaceCount == selTotalCount) {
            JMenu menu = new JMenu("Set Selected");
            items.add(menu);
            menu.add(new JMenuItem(new AbstractAction("Visible") {
                public void actionPerformed(ActionEvent e) {
                    setSelectedVisible(true);
                }
            }));
            menu.add(new JMenuItem(new AbstractAction("Invisible") {
                public void actionPerformed(ActionEvent e) {
                    setSelectedVisible(false);
                }
            }));
        }

        if (selTotalCount > 0) {
            JMenu  showMenu = new JMenu("Show");
            items.add(showMenu);
            showMenu.add(new JMenuItem(new AbstractAction("Me All Pins") {
                public void actionPerformed(ActionEvent e) {
                    showMeAllSelected();
                }
            }));
            showMenu.add(new JMenuItem(new AbstractAction("Me All Pins and Zoom") {
                public void actionPerformed(ActionEvent e) {
                    // A null entry shows every selected pin. The zoom follows the same 0.1 and 15
                    // growth as the row actions.
                    APair<Integer, ARect> ans = showMeAndZoomNear(null, null, null);
                    if (ans.second == null) {
                        return;
                    }
                    ans.second.changeSizeBy((ans.first > 1) ? 0.10 : 15.0);
                    ((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second);
                    ((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
                }
            }));
            items.add(new JMenuItem(new AbstractAction("Zoom To") {
                public void actionPerformed(ActionEvent e) {
                    zoomTo();
                }
            }));
        }
    }

    /**
     * Fills a new list with the items for the current selection.
     */
    protected LinkedList<JMenuItem> createContextMenu() {
        LinkedList<JMenuItem> menuItems = new LinkedList<>();
        populateMenuItems(menuItems);
        return menuItems;
    }


    // refreshNetTable is a bit different, because it gets called when the
    // interface changes for the panel

    /**
     * Updates the contents of the table for the selected {@code Interface}
     * object. When the object is selected, it's table is created. The table is
     * subsequently updated if/when the contents of the table is changed.
     */
    public void refreshNetTable() {
        // Fetches the interface's status before the columns are rebuilt from it.
        if (mSelectedInterface != null) {
            mInterfaceNetsPanel.setupArray(mSelectedInterface);
        }
        mInterfaceNetsPanel.setupColumns(); // when one stretch the table, and select another interface
    }


    /**
     * Set the GeometryDrawerMode used for input-stream based geometry in this {@code InterfaceTreeUI}.
     *
     * @param mode the mode to use
     */
    public void setInterfaceMode(GeometryDrawerMode mode) {
        // Stores the drawing mode that other handlers cancel.
        mInterfacePinGeometryMode = mode;
    }

    // CORE SWAP PIN DEALINGS

    public static void swapPins(DevicePath origDevPath, PinInstance origPinInst, HierPinTempWithNetAndInterface h1,
                                DevicePath newDevPath, PinInstance newPinInst, HierPinTempWithNetAndInterface h2,
                                BundleMover bundleMover) {
        // Moves each bundle pin onto the other's position, then gives each pin the other's net:
        // the original gets h2's net and the new one gets h1's.
        PinTemplate origPinTemplate = origPinInst.getPinTemplate();
        PinTemplate newPinTemplate = newPinInst.getPinTemplate();

        bundleMover.moveBundlePin(origDevPath, origPinInst, newDevPath, newPinInst);
        bundleMover.moveBundlePin(newDevPath, newPinInst, origDevPath, origPinInst);

        NetMap.resetNet(new HierInst(origDevPath, origPinTemplate), h2.getNet(), true);
        NetMap.resetNet(new HierInst(newDevPath, newPinTemplate), h1.getNet(), true);
    }

    /**
     * Nets and owners are read before moving, then exchanged between the two pins.
     */
    public static void swapPins(FloorplanPin pin1, FloorplanPin pin2, BundleMover bundleMover) {
        Net net1 = pin1.getSubstrateNet();
        Net net2 = pin2.getSubstrateNet();
        Floorplan floorplan1 = pin1.getOwner();
        Floorplan floorplan2 = pin2.getOwner();

        bundleMover.moveBundlePin(pin1.getDevicePath(), pin1.getAnInstance(),
                pin2.getDevicePath(), pin2.getAnInstance());
        bundleMover.moveBundlePin(pin2.getDevicePath(), pin2.getAnInstance(),
                pin1.getDevicePath(), pin1.getAnInstance());
        pin1.setNet(net2);
        pin2.setNet(net1);
        pin1.setOwner(floorplan2);
        pin2.setOwner(floorplan1);
    }

    /**
     * Warns and stops when either key is not found. Otherwise it swaps pins with matching
     * personalities in one transaction.
     */
    public static void swapPins(Db db, String keyStr1, String keyStr2) {
        Floorplan floorplan1 = (Floorplan) db.getByKeyStr(Floorplan.class, keyStr1);
        Floorplan floorplan2 = (Floorplan) db.getByKeyStr(Floorplan.class, keyStr2);

        if (floorplan1 == null || floorplan2 == null) {
            ALog.logWarn("Invalid floorplan from '%s' or '%s'", keyStr1, keyStr2);
            return;
        }

        // Move the FloorplanPins between these Floorplans.
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Swap Floorplan Pins")) {
            // Only personalities found on the first floorplan's pins are swapped.
            List<Personality> personalities1 = floorplan1.getPersonalitiesOfPins();
            for (Personality personality : personalities1) {
                BundleMover bundleMover = new BundleMover();
                bundleMover.startBundleMove();

                // Get the FloorplanPins in each Floorplan with this Personality,
                // and swap the FloorplanPins one at a time on a one-to-one basis,
                // sorting the FloorplanPins by location so they are swapped in positional order.
                List<FloorplanPin> list1 = floorplan1.getPinsWithPersonality(personality);
                List<FloorplanPin> list2 = floorplan2.getPinsWithPersonality(personality);
                Collections.sort(list1, FloorplanPin.CompareLocation);
                Collections.sort(list2, FloorplanPin.CompareLocation);
                // Pairs are matched by location order, up to the shorter list. Example: 5 and 3
                // pins give 3 swaps, and 2 pins stay put.
                for (int i = 0; i < Math.min(list1.size(), list2.size()); ++i) {
                    swapPins(list1.get(i), list2.get(i), bundleMover);
                }

                bundleMover.endBundleMove();
            }
        }

        // The view is refreshed once after all swaps.
        OrbitApp.getApp().refreshCurrentView(false);
    }
}
