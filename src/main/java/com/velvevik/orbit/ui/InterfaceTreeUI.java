package com.velvevik.orbit.ui;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.GOD;
import com.velvevik.acl.ui.AHorizDivider;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.GeometryDrawerMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.intf.InterfaceRenderer;
import com.velvevik.orbit.ui.intf.IntfTreeNode;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The interface editor dialog: a tree of interfaces with a floorplan panel
 * and an interface nets panel, plus the globbing entry points.
 */
public class InterfaceTreeUI extends DbDialog {
	
	//Reactive to app view change:
	protected ViewListener mInterfaceViewChangeListener = new ViewAdapter() {
		@Override
		public void activeViewChanged(AAppView oldView, AAppView newView) {
			// A null new view keeps the current dialog as it is.
			if (newView != null) {
				setTheInterface(newView.getDb());
			}
		}		
	};

	protected class HistoryListener extends DbHistory.ListenerAdapter {
		public void endUndoRedo(boolean isRedo) {
			// Busy statuses are reset before the rebuild so an undone or redone glob does not
			// leave interfaces marked busy.
			Interface.resetAllStatus(OrbitIO.getCurDb());//get out of all potential busy statuses.
			scheduleRepopulateTree();
		}
	}

	public static final Icon ICON_FLOORPLAN = UIUtil.getIcon(InterfaceTreeUI.class, "res/iconFloorplan.png");
	public static final int INTERFACE_ICON_SIZE = 16;
	public static final String IMPORT_CSV_FILE = "importCSVFileName";
	public static final String RESTRICT_TO_PARENT = "FloorplanPinsRestrictToParent";

	//################################################################
	//The statics of this class (global stuff):
	private static InterfaceTreeUI theInterfaceTreeUI = null;
	private static Floorplan mTemporaryGlobbingFloorplan = null;
	private static LinkedList<PinTemplate> mPinTempsWithTemporaryFpPins = null;
	static WeakHashMap<Db, InterfaceTreeUI> mUIs;

	static InterfaceTreeUI getTheInterfaceTreeUI() {
		return theInterfaceTreeUI;
	}
	
	private static void registerInterfaceUI() {
		//Clean up when a db closes:
		Db.DbListener theDbListener = new Db.DbListenerAdapter() {
			public void dbClosing(Db db) {
				removeInterfaceUI(db);
				// The temporary globbing state is static, so it is dropped when any db closes, not
				// only the one this dialog belongs to.
				mTemporaryGlobbingFloorplan = null;
				mPinTempsWithTemporaryFpPins = null; //reset these two.
			}
		};
		Db.addDbListener(theDbListener);
	}
	
	// Interface shortcut:
	static InterfaceTreeUI getTheInterface(Db db) {
		return mUIs.get(db);
	}
	
	private static boolean removeInterfaceUI(Db db) {
		boolean result = (mUIs.remove(db) != null);
		// The current dialog is cleared only if it belongs to the closing db.
		if ((theInterfaceTreeUI != null) && (theInterfaceTreeUI.getDb() == db))
			theInterfaceTreeUI = null;
		return result;
	}
	
	static void setTheInterface(Db db) {
		// This yields null when the db has no dialog. startGlobber relies on that to create one.
		theInterfaceTreeUI = getTheInterface(db);
	}
	
	public static boolean startGlobber(Db db, String floorplanKeyStr, boolean allowStealing, boolean restrictToParent) {
		return startGlobber(db, floorplanKeyStr, allowStealing, restrictToParent, true);
	}

	public static boolean startGlobber(
			Db db, 
			String floorplanKeyStr, 
			boolean allowStealing, 
			boolean restrictToParent, 
			boolean useIOPads) {
		Floorplan fp = (Floorplan)db.getByKeyStr(Floorplan.class, floorplanKeyStr);
		setTheInterface(db);
		if (theInterfaceTreeUI == null) {
			theInterfaceTreeUI = createDialog(OrbitIO.getMainWindow(), db);
		}
		theInterfaceTreeUI.mDb = db;
		theInterfaceTreeUI.mSelectedFloorplan = fp;
		theInterfaceTreeUI.mAllowStealing = allowStealing;
		theInterfaceTreeUI.mUseIOPads = useIOPads;
		// restrictToParent is stored as a design setting, not on the dialog, and is read back
		// through getRestrictToParent.
		DesignSettings.set(Design.getDesign(db), RESTRICT_TO_PARENT, restrictToParent);
		return theInterfaceTreeUI.dynamicGlob(fp);
	}
	
	//End globals. 
	//################################################################
	
	//################################################################
	// JComponents for the GUI:
	protected JTree				mTree              = null;
	protected IntfTreeNode		mRoot              = null;        // root of our tree
	protected DefaultTreeModel	mTreeModel         = null;         // model for our tree
	protected JLabel			mInformationLabel  = null;         // below tree
	protected JScrollPane		mScrollPane        = null;
	protected InterfaceNetsPanel mInterfaceNetsPanel = null;         // the panel showing the Interface Nets.
	protected FloorplanPanel	mFloorplanPanel    = null;
	protected GeometryDrawerMode mInterfacePinGeometryMode = null;
	
	//End GUI. 
	//################################################################
	
	//################################################################
	// A bunch of stuff:
	protected boolean	doingGlobbing   = false;
	protected int		mColumnWidth	= 1;
	protected int		mDesireWidth    = INTERFACE_ICON_SIZE;
	protected int		mDesiredHeight  = 600; 
	protected String	mUserLimitSubst = null;
	protected String	mLimitSubst     = null;
	protected IntfTreeNode	mParentNode = null;
	protected TreePath mMainSelectedPath = null; // selected tree path
	protected GeometryDrawerMode.Mode mIntfMode = null;
	protected GeometryDrawerMode.Mode mUserSelectedIntfMode = null;
	protected boolean mUserSelectedIntfModeActive = false;
	protected String mAreaMode = Selection.AreaMode.Contain.toString();
	protected boolean mAllowStealing = false;
	protected boolean mUseIOPads = false;
	protected boolean mHasPins = false;
	protected DesignView2D.ViewMode mPrevMode = null;
	protected boolean mEditsEffectDecendents = true;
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
		// A null list returns 0 and leaves GOD untouched.
		if (list == null)
			return 0;

		// Turn off auto close, we'll close only at the end
		GOD.setAutoClose(false);
		for (HierPort port : list) {
			port.godBB(reset);
			// Only the first port gets the caller's reset flag. Later ports add to the same
			// bounding box instead of clearing it.
			reset = false; // never reset after the first one
		}

		// Now we can turn back on auto close.
		GOD.setAutoClose(true);
		GOD.close();
		return list.size();
	}
	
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
	
	public static boolean godCenterX(Boolean reset, PinTemplate pin, DevicePath path)
	{
		boolean ans = false;
		// Every port is visited with no early exit, and the result is true if any port reports
		// true. A pin with no port templates gives false.
		for (PortTemplate port : pin.getPortTemplates()) {
			HierPort hport = new HierPort(path, port);
			if (hport.godCenterX(reset))
				ans = true;
		}
		return ans;
		
	}
	
	//Debug tool:
	public static void logHash(String str, Set<HierPort> list){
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
		// Defaults to false when the design has no such setting.
		return (Boolean)DesignSettings.get(Design.getDesign(db), RESTRICT_TO_PARENT, Boolean.class, false);
	}
	
	//End Statics. 
	//################################################################
	
	//################################################################
	// Stuff for globbing dialog:
	protected ColumnsAutoSizer mColSizer = ColumnsAutoSizer.create().setDistributeExcessToLastCol(true);
	
	protected Interface mEditedNode = null;
	protected Interface mSelectedInterface = null;
	protected Floorplan mSelectedFloorplan = null;
	
	boolean mPinsInDecendentsNotBeingGlobbed = false;

	protected List<DbObject> mSubstratePersonalities = null;
	
	protected HistoryListener mHL = null;
	protected boolean mDisableModeChange = false;
	protected boolean mChangingDbObjects = false;
	
	//End Dialog stuff. 
	//################################################################
	
	//################################################################
	// Some Colors we'll need:
	public static final Color ColorOk;
	public static final Color ColorWarn;
	public static final Color ColorErr;
	public static final Color ColorInherit;
	
	public static final Color ColorOkSelected;
	public static final Color ColorWarnSelected;
	public static final Color ColorErrSelected;
	public static final Color ColorInheritSelected;
	public static final Color ColorWhiteSelected;
	
	//End colors. 
	//################################################################
	
	//API ############################################################
	//
	public static void setEditedNode(Interface newInterface, boolean force)
	{
		if (theInterfaceTreeUI == null)
			return;
		// When the same interface is set again, mode changes are suppressed during the refresh.
		// The flag is cleared at the end whether or not the node was found.
		if (theInterfaceTreeUI.mEditedNode == newInterface){
			theInterfaceTreeUI.mDisableModeChange = true;
		}
		theInterfaceTreeUI.mEditedNode = newInterface;
		IntfTreeNode node = findUserNode(theInterfaceTreeUI.mRoot, theInterfaceTreeUI.mEditedNode); 
		if (node != null) {
			((IntfTreeNode)node.getParent()).sort();
			theInterfaceTreeUI.refreshNode(node, false);
		} else {
			//Node not in the tree yet: repopulate for a new top-level interface.
			if (!theInterfaceTreeUI.mChangingDbObjects && newInterface != null && newInterface.getParent() == null) {
				scheduleRepopulateTree();
			}
		}
		theInterfaceTreeUI.mDisableModeChange = false;
	}
	
	boolean rePopulatingTree = false;
	
	public void rePopulateTree()
	{
		// A missing or closed db leaves the tree as it is.
		if (mDb == null || mDb.closed())
			return;
		
		rePopulatingTree = true;
		// The expansion state is captured by node text and restored after the rebuild, because the
		// rebuilt tree holds new node objects.
		ATreeUtil.NodeTextTreeState treeState = ATreeUtil.NodeTextTreeState.from(mTree);
		mDisableModeChange = true;
		// Clearing the selection before removing nodes keeps the selection listener from seeing
		// paths to nodes that are gone.
		mTree.clearSelection();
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
		mDisableModeChange = true;
	}
	
	public static void setEditedNode(Interface newInterface) {
		setEditedNode(newInterface, false);
	}
	
	//end API ##########################################################
			
	/**
	* Constructor for the interfaceEditUI
	* @param owner the parent frame
	*/
	public InterfaceTreeUI(Db db, Window owner)
	{
		super(db, owner);
	}
	
	/**
	 * Creates the InterfaceTreeUI dialog, or returns the one that exists for the db.
	 */
	public static InterfaceTreeUI createDialog(Window owner, Db db)
	{	
		//Limit one per db.
		InterfaceTreeUI dlg = null;
		if (db == null)
			return null;
		
		// There is one dialog per db. An existing one is returned as it is, without init being run
		// again.
		dlg = getTheInterface(db);
		if (dlg == null) { 
			dlg = new InterfaceTreeUI(db, owner);
			dlg.init();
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
		// The dialog is registered before the layout is built, so getTheInterface finds it during
		// init.
		mUIs.put(getDb(), this);
		
		setTitle("Interface Editor");
		// begin layout prep, add panels //
		GridBagManager	lMain			= new GridBagManager(getContentPane());
		JSplitPane spMain =  (JSplitPane)lMain.add(new ASplitPane(JSplitPane.VERTICAL_SPLIT), GridBagManager.FILLALL_REMAINX.noInsets());
		
		JPanel pnlTop = new JPanel();
		spMain.setTopComponent(pnlTop);
		GridBagManager lTop = GridBagManager.layout(pnlTop);
		
		JPanel pnlTopLeft = new JPanel();
		JPanel pnlTopRight = new JPanel();
		lTop.add(new ASplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlTopLeft, pnlTopRight), GridBagManager.FILLALL_REMAINX);
		
		GridBagManager lTopLeft = GridBagManager.layout(pnlTopLeft);
		GridBagManager lTopRight = GridBagManager.layout(pnlTopRight);
		
		mRoot = new IntfTreeNode();         // root of our tree
		mTreeModel = new DefaultTreeModel(mRoot);   // model of the root of our tree
		mTree = new JTree(mTreeModel);       // the tree :O
		mTree.setEditable(false);
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		mTree.getSelectionModel().addTreeSelectionListener(mSelectionChanged);
		mTree.setShowsRootHandles(true);
		mTree.setRootVisible(false);
		mTree.setFocusTraversalKeysEnabled(true);
		installTreePopupMenu();
		mTree.setCellRenderer(new InterfaceRenderer());
		
		createNodes(mRoot);
		mTree.expandPath(new TreePath(mRoot.getPath()));
		mScrollPane = new JScrollPane(mTree);
		
		lTopLeft.addNl(new AHorizDivider("<html><b>Interfaces"), GridBagManager.FILLX_REMAINX);
		lTopLeft.add(mScrollPane, GridBagManager.FILLALL);
		mScrollPane.setPreferredSize(new Dimension(200, 250));
		mScrollPane.setMinimumSize(new Dimension(150, 100));
		
		lTopLeft.newline();
		mInformationLabel = lTopLeft.add("No interface selected.", GridBagManager.TOPLEFT);
		
		mFloorplanPanel = new FloorplanPanel();
		lTopRight.add(mFloorplanPanel, GridBagManager.FILLALL.noInsets());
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
		
		// A setting of true maps to Contain and false to Touch. An unset setting gives Contain.
		mAreaMode = ((Boolean) Settings.get("GUI", "SelectFloorplanPinsInside", true)) ? Selection.AreaMode.Contain.toString() : Selection.AreaMode.Touch.toString();
		mUserSelectedIntfMode = (GeometryDrawerMode.Mode) Settings.get("GUI", "SelectFloorplanGeometry", GeometryDrawerMode.Mode.START_RECTANGLE);
		mUserSelectedIntfModeActive = false;
		mAllowStealing = (Boolean) Settings.get("GUI", "SelectFloorplanPinsAllowStealing", false);
		mUseIOPads = (Boolean) Settings.get("GUI", "SelectFloorplanUseIOPads", false);
		mEditsEffectDecendents = (Boolean) Settings.get("GUI", "FloorplanEditsEffectDecendents", true);
		mEditsEffectDecendentsCheckbox.setSelected(mEditsEffectDecendents);
		
		pack();
		setMinimumSize(getMinimumSize());
		UIUtil.center(this, true);
		
		addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e) {
				//clean up busy mode
				if(mInterfacePinGeometryMode != null) {
					mInterfacePinGeometryMode.cancelDrawingMode();
				}
				// The current view is refreshed only if something was highlighted before clearing.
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
				// Dropping the dialog from mUIs makes the next createDialog for this db build a
				// fresh one.
				mUIs.remove(getDb());	
			}
		});		

		Db db = OrbitIO.getCurDb();
		DbHistory h = db.getHistory();
		mHL = new InterfaceTreeUI.HistoryListener();
		h.addListener(mHL);
		DbClass dbc = db.getDbClass(Interface.class);
		dbc.addObjectListener(mDbObjectsListener, DbClass.DbObjectEventType.getUpdated());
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
		personalityEvents[0] = DbClass.DbObjectEventType.ADDED;
		personalityEvents[1] = DbClass.DbObjectEventType.REMOVED;
		dbc = db.getDbClass(Personality.class);
		if(dbc == null)
			dbc = db.addDbClass(Personality.class);
		dbc.addObjectListener(mDbObjectsListener, personalityEvents);
		//Interface is invalid if the Floorplan is deleted:
		setupRelationListener(db);
		OrbitIO oio = OrbitIO.getApp();
		OrbitGuiWS ws = (oio == null) ?  null : oio.getWorkspace();
		if (ws != null) {
			ws.addViewListener(mInterfaceViewChangeListener);
		}
		((DesignView2D)OrbitIO.getCurView()).addModeListener(mViewModeListener);
	}
	
	DesignView2D.ViewModeListener mViewModeListener = new DesignView2D.ViewModeListener(){
		// VIEW MODE LISTENER 
		@Override
		public boolean settingMode(DesignView2D.ViewMode newMode) {
			// Mode changes are never vetoed.
			return true;
		}

		@Override
		public void setMode(DesignView2D.ViewMode newMode) {
			if(newMode != null) {
				// A null mode leaves both flags unchanged. doingGlobbing is true only for a mode
				// named exactly "Globber".
				doingGlobbing = newMode.getName().equals("Globber");
				//detect whether the floorplan pin editing mode is active.
				mUserSelectedIntfModeActive = newMode.getName().contains("Edit pins of floorplan");
			}
		}
	};
	
	protected Interface mGlobbingPartialFloorplan = null;
	protected static boolean mRepolulateDisabled;

	protected void setGlobbingPartialFloorplan(Interface intf) {
		// Rebuilds stay off for as long as a partial-floorplan interface is being globbed. Passing
		// null turns them back on but does not schedule a rebuild.
		setRepolulateDisabled(intf != null);
		mGlobbingPartialFloorplan = intf;
	}
	
	protected static void setRepolulateDisabled(boolean flag) {
		mRepolulateDisabled = flag;
	}

	protected boolean repolulateScheduled = false;
	
	protected static void scheduleRepopulateTree()	{
		// mRepolulateDisabled is static, so while it is set no dialog rebuilds its tree.
		if (mRepolulateDisabled || theInterfaceTreeUI == null)
			return;
		// Only one rebuild may be pending at a time. Events raised while this dialog is changing
		// db objects itself are dropped, so its own edits do not trigger a rebuild.
		if (theInterfaceTreeUI.repolulateScheduled || theInterfaceTreeUI.mChangingDbObjects)
			return;
		theInterfaceTreeUI.repolulateScheduled = true;
		// The flag is set before posting and cleared only inside the posted task, so any burst of
		// db events before the event queue runs collapses into one rebuild and one nets refresh.
		EventQueue.invokeLater(() -> {
			//The dialog may have been closed by now.
			if(theInterfaceTreeUI != null) {
				theInterfaceTreeUI.rePopulateTree();
				theInterfaceTreeUI.refreshNetsTable();
				theInterfaceTreeUI.repolulateScheduled  = false;
			}
		});
	}
	
	protected void setupRelationListener(Db db) {
		DbRelationDef dbrd = db.getRelation("Floorplan-myInterface");
		// If the relation is not defined in this db, no listener is added.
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
		if (dbo instanceof Interface)
			return (Interface) dbo;
		if (dbo instanceof Floorplan)
			return ((Floorplan) dbo).getMyInterface();
		// The casts through Object let the instanceof and the cast compile whatever the declared
		// type relation is. A pin without an owner maps to null.
		if ((Object) dbo instanceof FloorplanPin)
			return ((FloorplanPin) (Object) dbo).getOwner() != null
					? ((FloorplanPin) (Object) dbo).getOwner().getMyInterface() : null;
		return null;
	}
	
	// DbObjectListener
	protected DbClass.DbObjectListener mDbObjectsListener = new DbClass.DbObjectAdapter() {
		
		public void removedObject(DbClass.ObjectRemove e) {
			scheduleRepopulateTree();
		}

		// Returning true never vetoes the removal. A rebuild is scheduled both before and after
		// the removal, and the two collapse into one.
		public boolean removingObject(DbClass.ObjectRemove e) {
			scheduleRepopulateTree();
			return true;
		}

		public void changedObject(DbClass.ObjectChange e) {
			scheduleRepopulateTree();
		}

		// Ignored while this dialog itself is changing db objects.
		public void addedObject(DbClass.ObjectAdd e) {
			// Adds made by this dialog itself are ignored.
			if (mChangingDbObjects)
				return;
			scheduleRepopulateTree();
			// The relation listener is set up again on every added object, so a relation that did
			// not exist when the dialog was built can still get one.
			setupRelationListener(e.getDbObject().getDb());
		}
	};
	
	//End MR listener. 
	//################################################################
}
