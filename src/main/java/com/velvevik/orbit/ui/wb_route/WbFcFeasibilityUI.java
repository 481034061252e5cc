/*
 * Shows a dialog whose lazy tree lists substrates, then their wire bond, die escape or RDL groups,
 * then personalities, then each personality's pins, and runs route and bond commands from
 * right-click menus. Most menu actions pass Cp.exec a command string that names a static method of
 * this class or another automation class, with the personality or substrate key formatted in; the
 * static methods then look objects up again from the current database. A listener on the
 * Personality class and one on the pin relation patch single tree nodes in place. Larger edits
 * call refreshTree, which saves expanded node names, drops the cached children and restores
 * expansion on a later event. A popup's prepare must run before the actions that read the static
 * mSelectedPersonality it sets.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMutableReference;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.RouterMgmt;
import com.velvevik.orbit.automation.router.InteractiveRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.cmd.BundleCommands;
import com.velvevik.orbit.export.DEFOut;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.PersonalityUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * handles wire bond ring and route group user interface.
 */
public class WbFcFeasibilityUI extends DbDialog {
	/**
	 * Read only when a SubstrateNode builds its children, so a change shows on non-die substrates
	 * the next time the tree is repopulated.
	 */
	protected static boolean sShowWireBonding = true;
	protected static int COLS_NAME = 20;
	protected static int COLS_NUM = 10;

	/**
	 * Relation names looked up in init and removeNotify. mRelationListener casts the left side of
	 * each change to PinInstance and the right side to Personality, so any relation added here
	 * must have that shape.
	 */
	protected static final String[] PERSONALITY_RELATIONS = {
	    "PinInstance-bondRingPersonality",
	};

	/**
	 * Group names are shown as the group row text and are also the keys stored in lastExpandedSet,
	 * so two group rows with the same name share one expansion state.
	 */
	protected static final String WIRE_BOND_GROUP_NAME = "Wire Bond Group";
	protected static final String RDL_GROUP_NAME = "RDL Route Groups";
	protected static final String DIE_ESCAPE_GROUP_NAME = "Die Escape Route Groups";
	/**
	 * Tags group and strategy nodes. It picks the popup menu in mTreePopupMenuHandler, the
	 * personality type loaded by AStrategyGroupNode.populateChildren, and whether AStrategyNode
	 * lists route pins or bond ring pins.
	 */
	protected enum StrategyGroupType
    {
		Wirebond,
		RDL,
		DIEESCAPE
    }
	
	//icons
	public final static Icon ICON_ROUTE_ADD = UIUtil.getIcon(OrbitIcons.class, "res/iconRouteAdd.png");
	/**
	 * Used for the "Edit Route Group Assignments" item in RouteGroupPopup; ICON_ROUTE_ADD above it
	 * is used by InteractiveGuidedRouteAction.
	 */
	public final static Icon ICON_TABLE = UIUtil.getIcon(OrbitIcons.class, "res/iconTable.png");
	
	public static final AFileFilter mCVSFileFilter = AFileFilter.CSV;

	/**
	 * Created in init and handed to SingleLayerRouter.addLoadListener; it writes progress text
	 * into mProgressMeter.
	 */
	protected SingleLayerRouter.LoadListener mListener;
	/**
	 * Replaced by a new InteractiveRouter each time the interactive editor action runs, so it
	 * holds the router started most recently.
	 */
	protected InteractiveRouter mIR;
	JProgressBar mProgressMeter;

	/**
	 * Set by setView. PortNode.populateMenuItems offers guided routing and wire removal only when
	 * this view is a DesignView2D.
	 */
	protected AAppView mView;
	protected Design mDesign;
	protected WbAndFCStrategyTree mWireBondAndRouteStrategyTree;
	protected JButton mBtnAdd;
	protected JButton mBtnEdit;
	protected JButton mBtnDelete;
	
	/**
	 * Show `this' dialog box.
	 *
	 * @param	owner	The owner of this dialog box.
	 * @param	view	The associated app view.
	 */
	public static void create (Window owner, AAppView view)
	{
		// The constructor builds the whole layout and registers the database listeners before the
		// dialog is made visible.
		WbFcFeasibilityUI wbui = new WbFcFeasibilityUI (view, owner);
		wbui.setVisible (true);
	}
	
	public static void setShowWirebonding(boolean b) {
		sShowWireBonding = b;
	}
	
	/**
	 * Constructor.
	 *
	 * @param	view	The associated app view.
	 * @param	owner	The owner of this dialog.
	 */
	public WbFcFeasibilityUI (AAppView view, Component owner) throws HeadlessException
	{
		// The super call and setView both take the view's database, but init then reassigns mDb
		// from OrbitIO.getCurDb(), so the tree and listeners use the current database.
		super(view.getDb(), owner);
		setView(view);
		init ();
	}

	protected void init ()
	{
		setTitle ("Route Feasibility");
		
		// Every later lookup in this dialog, including root population and listener registration,
		// goes through this mDb.
		mDb = OrbitIO.getCurDb();

		// Each push opens a nested container and each pop returns to the enclosing one; the pops
		// after the spacer bring the layout back to the content pane before the progress bar and
		// Close button are added.
		GridBagManager l = new GridBagManager(getContentPane());

		final   JPanel       pnlPersonalities;                 // Panel for the substrate tree
		final   JScrollPane  spPers;                           // Scrollable panel.

		pnlPersonalities = new JPanel ();
		pnlPersonalities.setBorder    (BorderFactory.createTitledBorder("Substrates"   ));
	     l.push( pnlPersonalities, GridBagManager.FILLALL );

		// The model exists before the tree and the root is set afterwards, so RootNode and the
		// tree share one ATreeModel. The root is hidden, so substrates appear as the top rows.
		ATreeModel tm = new ATreeModel();
		mWireBondAndRouteStrategyTree = new WbAndFCStrategyTree(tm);
		tm.setRoot(new RootNode(tm, mDb));
		mWireBondAndRouteStrategyTree.setCellRenderer(new BRCellRenderer());
		mWireBondAndRouteStrategyTree.setRootVisible(false);
		mWireBondAndRouteStrategyTree.setShowsRootHandles(true);
		mWireBondAndRouteStrategyTree.setPopupMenuHandler(mTreePopupMenuHandler);

		spPers = new JScrollPane(mWireBondAndRouteStrategyTree);
		l.add ( spPers,  GridBagManager.FILLALL  );
		l.newline();
	     l.push( new JPanel(), GridBagManager.RIGHT_REMAINX.noInsets() );
	     l.pop();
	    l.pop();
	    l.newline();

		// Enforce an absolute minimum size.
		if (pnlPersonalities.getPreferredSize().width < 200)
		{
			// Applies only when the panel's packed width is under 200 pixels; both dimensions are
			// then set to 200.
			pnlPersonalities.setPreferredSize (new Dimension (200, 200));
		}
		
		// Add Progress bar
		mProgressMeter = new JProgressBar(0,100);
		mProgressMeter.setStringPainted(true);
		l.add(mProgressMeter, GridBagManager.FILLX );
		
		// When done is true the percent is forced to 100 and only the data text is shown;
		// otherwise the text is prefixed, e.g. percent 40 with data "net A" shows "40% net A".
		// paintImmediately paints the bar now instead of queuing a repaint.
		mListener =  new SingleLayerRouter.LoadListener() {
			@Override
			public void stats(int percent, boolean done, String data) 
			{
				String s;
				if (done) {
					percent = 100;
				}
				mProgressMeter.setValue(percent);
				
				if (done) {
					s = data; 
				} else
					s = percent+"% "+data;
				mProgressMeter.setString(s);
				Dimension d = mProgressMeter.getSize();
				mProgressMeter.paintImmediately(0,0,d.width,d.height);
			}
		};
		SingleLayerRouter.addLoadListener(mListener);

		l.newline();
		JButton btnClose = new JButton("Close");
		l.add(btnClose, GridBagManager.RIGHT_REMAINX);

		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
		pack();
		// The minimum size is fixed at the packed size, so the dialog cannot be shrunk below its
		// initial layout.
		setMinimumSize(getPreferredSize());
		UIUtil.center(this);
		
		// With a stop depth of 3, paths at depths 0 to 2 are expanded: the root, the substrates
		// and the groups. Personality rows are visible but their pins stay collapsed.
		expandAll(mWireBondAndRouteStrategyTree, true, 3);

		DbClass dbcPersonality = mDb.getDbClass(Personality.class);
		assert dbcPersonality != null;
		// Listeners are attached only after the tree and root exist, because their callbacks go
		// through getRootNode. removeNotify detaches the same objects with the same event types.
		dbcPersonality.addObjectListener(mPersonalityListener, DbClass.DbObjectEventType.getUpdated());
		
		for(String relName : PERSONALITY_RELATIONS) {
			DbRelationDef rd = mDb.getRelation(relName);
			assert rd != null;
			rd.addRelationListener(mRelationListener, DbRelationDef.RELATION_UPDATED);
		}
	}
	
	/**
	 * Runs on a later event queued by refreshTree. It drops the cached children again, replays the
	 * saved expansion from the root, scrolls to the selection and clears refreshPending so the
	 * next refresh can start.
	 */
	public void restoreExpansion(JTree tree ) {
		TreeModel tm = mWireBondAndRouteStrategyTree.getModel();
		RootNode rn = (RootNode )tm.getRoot();
		rn.invalidateChildren();
		restoreExpansion(tree, new TreePath(rn));
		mWireBondAndRouteStrategyTree.scrollPathToVisible(mWireBondAndRouteStrategyTree.getSelectionPath());
		refreshPending = false;
		
	}
	
	/**
	 * Recursive walk. A group or strategy node whose name is not in lastExpandedSet returns before
	 * its children are visited, so it and its subtree stay collapsed. Root and substrate nodes
	 * with children are always expanded, and nodes without children are collapsed.
	 */
	protected void restoreExpansion(JTree tree, TreePath tp ) 
	{
		TreeNode node = (TreeNode) tp.getLastPathComponent();
		if (node.getChildCount() > 0) {
			// don't expand groups that were not expanded before
			if ( node instanceof AStrategyGroupNode)
			{
				AStrategyGroupNode sn = (AStrategyGroupNode)node;
				if ( ! lastExpandedSet.contains( sn.getName()))
					return;
			}
			if ( node instanceof AStrategyNode)
			{
				AStrategyNode sn = (AStrategyNode)node;
				if ( ! lastExpandedSet.contains( sn.getName()))
					return;
			}
			// Asking for children here makes a lazy node build them, so the walk reaches freshly
			// populated nodes. The null check allows PortNode, whose children() returns null.
			Enumeration<?> e = node.children();
			while (e != null && e.hasMoreElements()) {
				TreeNode n = (TreeNode)e.nextElement();
				TreePath path = tp.pathByAddingChild( n );
				restoreExpansion( tree, path );
			}
			tree.expandPath( tp );
		} else {
			tree.collapsePath( tp );
		}
	}
	
	/**
	 * Static, so it is shared by every instance of the dialog. It stays true from the first
	 * refreshTree until the queued restore clears it.
	 */
	static boolean refreshPending = false;
	/*
	 * After we refresh the tree, do a delayed action to restore its expansion
	 * to how it was.
	 */
	public void refreshTree( ) {
		// Collapses bursts of refresh requests. For example, three personality events in one
		// batch: the first call saves expansion, invalidates and queues the restore; the next two
		// return at once until the restore runs.
		if ( refreshPending )
			return;
		refreshPending = true;
		// The expansion must be read before the root's children are invalidated, while the old
		// expanded nodes are still in the tree.
		saveCurrentExpansion();
		TreeModel tm = mWireBondAndRouteStrategyTree.getModel();
		RootNode rn = (RootNode )tm.getRoot();
		rn.invalidateChildren();
		EventQueue.invokeLater(() -> {
			restoreExpansion(mWireBondAndRouteStrategyTree);
		});
	}
	
	/**
	 * Holds group and strategy names, not node objects, so expansion can be matched against the
	 * new nodes built after invalidation. Lookups use String equality.
	 */
	static ArrayList<String> lastExpandedSet = new ArrayList<String>();
	
	/**
	 * getExpandedDescendants returns null for a path that is not expanded, which ends the
	 * recursion. Each expanded descendant is walked again, so a name can be added more than once;
	 * restoreExpansion only tests membership.
	 */
	protected void saveCurrentExpansion(JTree tree, TreePath tp) {
		Enumeration<TreePath> expanded = tree.getExpandedDescendants(tp);
		if ( expanded != null ) {
			if ( tp.getLastPathComponent() instanceof AStrategyGroupNode )
			{
				AStrategyGroupNode sn = (AStrategyGroupNode)tp.getLastPathComponent();
				lastExpandedSet.add( sn.getName() );
			}
			if ( tp.getLastPathComponent() instanceof AStrategyNode )
			{
				AStrategyNode sn = (AStrategyNode)tp.getLastPathComponent();
				lastExpandedSet.add( sn.getName() );
			}
			for (TreePath p: AUtil.getIterable(expanded)) {
				saveCurrentExpansion(tree, p);
			}
		}
		return;
	}
	
	protected void saveCurrentExpansion() {
		// A new list replaces the old one, so names from earlier refreshes do not carry over.
		lastExpandedSet = new ArrayList<String>();
		TreePath rootPath = new TreePath( mWireBondAndRouteStrategyTree.getModel().getRoot() );
		saveCurrentExpansion(mWireBondAndRouteStrategyTree, rootPath);	
	}
	
	protected void clearTree() 
	{
		ATreeModel tm = (ATreeModel) mWireBondAndRouteStrategyTree.getModel();
		RootNode rn = (RootNode )tm.getRoot();
		// Calls invalidateChildren on the root, the same step refreshTree takes before the tree is
		// repopulated.
		rn.invalidateChildren();
	}
	
    protected void expandHierLevels()
	{
		ATreeModel tm = (ATreeModel) mWireBondAndRouteStrategyTree.getModel();
		RootNode rn = (RootNode ) tm.getRoot();
		// clear and gen new list
		rn.invalidateChildren();
		
		// A stop depth of 5 covers the root, substrates, groups and strategies, so the pin rows
		// under each strategy are shown as well.
		expandAll(mWireBondAndRouteStrategyTree, true, 5);
		
		mWireBondAndRouteStrategyTree.scrollPathToVisible(mWireBondAndRouteStrategyTree.getSelectionPath());
	}

	
	/*===========================================================================
	 *	Event Handling
	 *=========================================================================*/
	protected DbRelationDef.DbRelationListener mRelationListener =
		new DbRelationDef.DbRelationAdapter() {
		public void related(DbRelationDef.RelationChange change) {
		    Personality personality = (Personality) change.getRight();
		    DbObject dbo = change.getLeft();
		    
		    AStrategyNode pn = getRootNode().findNode(personality);
		    if (pn == null) return;
		    
		    // AStrategyNode.add returns early when its pins were never loaded, so an unexpanded
		    // strategy simply picks up the pin when it is first populated.
		    pn.add((PinInstance) dbo);
		}
		    
		public void unrelated(DbRelationDef.RelationChange change) {
		    Personality personality = (Personality) change.getRight();
		    DbObject dbo = change.getLeft();
		    
		    AStrategyNode pn = getRootNode().findNode(personality);
		    if (pn == null) return;
		    
		    // Matching uses PinInstance.equals over the loaded PortNodes; -1 covers both an
		    // unloaded node and a pin not shown.
		    int idx = pn.getIndex((PinInstance) dbo);
		    if (idx == -1) return;
		    pn.remove(idx);
		    }
	    };

	/**
	 * Forwards add, change and remove events for Personality objects to RootNode.notifyChange,
	 * which decides whether a node is inserted, removed or updated.
	 */
	protected DbClass.DbObjectListener mPersonalityListener =
		new DbClass.DbObjectAdapter() {
		    public void addedObject(DbClass.ObjectAdd add) {
		    	getRootNode().notifyChange(add);
		    }
		    
		    public void changedObject(DbClass.ObjectChange change) {
		    	getRootNode().notifyChange(change);
		    }

		    public void removedObject(DbClass.ObjectRemove remove) {
		    	getRootNode().notifyChange(remove);
		    }
		};
		
    /**
     * Detaches the class and relation listeners registered in init, using the same listener
     * objects and event types, so the database stops calling into this dialog once it leaves the
     * display.
     */
    public void removeNotify() {
        DbClass dbcPersonality = mDb.getDbClass(Personality.class);
        if (dbcPersonality == null) return;
		dbcPersonality.removeObjectListener(mPersonalityListener, DbClass.DbObjectEventType.getUpdated());
		
		for(String relName : PERSONALITY_RELATIONS) {
			DbRelationDef rd = mDb.getRelation(relName);
			assert rd != null;
			rd.removeRelationListener(mRelationListener, DbRelationDef.RELATION_UPDATED);
		}
		
    	super.removeNotify();
    }
	
	/**
	 * The root is always the RootNode set in init, which makes the cast hold.
	 */
	protected RootNode getRootNode() {
		return (RootNode  ) mWireBondAndRouteStrategyTree.getModel().getRoot();
	}
	
	
	/*===========================================================================================================
	 * Personality "Commands"
	 *=========================================================================================================*/

	protected static Personality mSelectedPersonality = null;
	
	/**
	 * Returns null unless exactly one strategy row is selected; selected substrate, group and pin
	 * rows are not counted.
	 */
	protected Personality getSelectedPersonality() {
		ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
		if (selected.size() != 1) {
			return null;
		}
		return selected.get(0).mPersonality;
	}
	
	/**
	 * Reads the tree selection directly instead of mSelectedPersonality, and does nothing unless
	 * exactly one strategy row is selected.
	 */
	protected ActionListener mSelectPortsOfStrategy = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			if (selected.size() != 1) {
				return;
			}
			Personality personality = selected.get(0).mPersonality;
			Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.selectPortsOfStrategy(\"%s\")", new Object[] {personality.getKeyStr()});
		}
	};

	/**
	 * After the delete command, refreshTree rebuilds the tree on a later event and the current
	 * view is redrawn so removed routes disappear.
	 */
	protected ActionListener mDeleteStrategy = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			if (selected.size() != 1) {
				return;
			}
			
			AStrategyNode strategy = (AStrategyNode)selected.get(0);
			Personality personality = strategy.mPersonality;

			Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.deleteStrategy (\"%s\")", new Object[] {personality.getKeyStr() });
			refreshTree();
			OrbitIO.getApp().refreshCurrentView( false );
		}

	};

	/**
	 * The selection count is checked on the tree, but the key comes from mSelectedPersonality,
	 * which the popup's prepare set from that same single selection.
	 */
	protected ActionListener mRemoveSelectedPorts = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Selected a personality
			ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			if (selected.size() != 1) {
				return;
			}
			Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.removeSelectedPortsToStrategy(\"%s\")", new Object[] {mSelectedPersonality.getKeyStr()});
			refreshTree();
		}
	};

	
	/**
	 * Runs addSelectedSinglePortsToStrategy, which skips pins whose substrate net has a power
	 * personality; the tree is then refreshed to show the new pin rows.
	 */
	protected ActionListener mAddSelectedSinglePorts = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			if (selected.size() != 1) {
				return;
			}

			Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addSelectedSinglePortsToStrategy(\"%s\")", new Object[] {mSelectedPersonality.getKeyStr()});
			refreshTree();
		}
	};

	protected ActionListener mAddSelectedPorts = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			if (selected.size() != 1) {
				return;
			}
			
			Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addSelectedPortsToStrategy(\"%s\")", new Object[] {mSelectedPersonality.getKeyStr()});
			refreshTree();
		}
	};
	
	
	/**
	 * The bond command runs first and the connection removal second, for the personality chosen
	 * when the popup opened.
	 */
	protected void mBondMeCommand() {
		Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.bondRing(\"%s\")", new Object[] {mSelectedPersonality.getKeyStr()});
		Cp.exec("UserCommands.removeConnections();", new Object[0]);
	}

	protected void mUnBondMeCommand() {
		Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.unBondRing(\"%s\")", new Object[] {mSelectedPersonality.getKeyStr()});
		Cp.exec("UserCommands.removeConnections();", new Object[0]);
	}

	/**
	 * Unbonds before bonding, so the ring is rebuilt from an unbonded state instead of being
	 * bonded on top of existing wires.
	 */
	protected ActionListener mReBondMe = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mUnBondMeCommand();
			mBondMeCommand();
		}
	};

	protected ActionListener mUnBondMe = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mUnBondMeCommand();
		}
	};

	protected ActionListener mBondMe = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mBondMeCommand();
		}
	};

	/**
	 * Same bondRing command as mBondMeCommand but with a second true argument, followed by the
	 * same connection removal.
	 */
	protected ActionListener mReWireMe = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.bondRing(\"%s\", true)", new Object[] { mSelectedPersonality.getKeyStr() });
			
			Cp.exec("UserCommands.removeConnections();", new Object[0]);
		}
	};

	protected ActionListener mUnRouteMe = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface.routeUnGroupOfBondPadsToBalls(\"%s\")",
		            new Object[] {mSelectedPersonality.getKeyStr()});
		}
	};
	

	/**
	 * Runs the bump pad fanout and then the ball pad fanout for the owning device template,
	 * passing the personality name, not its key, as the second argument.
	 */
	protected ActionListener mFanoutFC = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			String devTempKeyStr = mSelectedPersonality.getOwner().getKeyStr();
			String personality = mSelectedPersonality.getName();
			
			Cp.exec("com.velvevik.orbit.automation.FanOutFactory.doDevTemplatesBumpPadsForFC(\"%s\", \"%s\");", new Object [] {devTempKeyStr, personality});
			Cp.exec("com.velvevik.orbit.automation.FanOutFactory.doDevTemplatesBallPadsForFC(\"%s\", \"%s\");", new Object [] {devTempKeyStr, personality});
			
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};
	
	
	/**
	 * Wire bond fanout runs only the ball pad step, then redraws the view.
	 */
	protected ActionListener mFanoutWB = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			String devTempKeyStr = mSelectedPersonality.getOwner().getKeyStr();
			String personality = mSelectedPersonality.getName();
			
			Cp.exec("com.velvevik.orbit.automation.FanOutFactory.doDevTemplatesBallPadsForWB(\"%s\", \"%s\");", new Object [] {devTempKeyStr, personality});
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};
	

	/**
	 * Precondition: a substrate, group or strategy row is selected; getSelectedSubstrates maps any
	 * of these to its substrate, and the first is used.
	 */
	protected ActionListener mCCBB = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<Substrate> selSubstrates = mWireBondAndRouteStrategyTree.getSelectedSubstrates();
			Substrate substrate = selSubstrates.get(0);
			
			EvolveConnSolutionDlg.showMe(OrbitIO.getMainWindow(), substrate.getKeyStr(), false);
		}
	};
	

	/**
	 * Each routing action below passes the selected personality key with a trailing false to a
	 * different RouterInterface entry point: wire bond, flip chip or RDL.
	 */
	protected ActionListener mRouteMeWB = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface.routeGroupOfBondPadsToBalls(\"%s\", false)", new Object[] { mSelectedPersonality.getKeyStr() });
		}
	};
	
	protected ActionListener mRouteMeFC = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface.routeFCGroup(\"%s\", false)", new Object[] { mSelectedPersonality.getKeyStr() });
		}
	};
	
	protected ActionListener mRouteMeRDL = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface.routeRDLFromIOPadGroup(\"%s\", false)", new Object[] { mSelectedPersonality.getKeyStr() });
		}
	};
	
	/**
	 * Opens the queue editor for just the selected personality, passed as a one-element key list;
	 * nothing happens when no personality was picked yet.
	 */
	protected ActionListener mRouteQueue = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if ( mSelectedPersonality != null ) {
				LinkedList<String> pKeyStrList = new LinkedList<String>();
				pKeyStrList.add(mSelectedPersonality.getKeyStr());
				RouteQueueDlg dlg = RouteQueueDlg.createDialog(WbFcFeasibilityUI.this, mDb, pKeyStrList, null, true);
				dlg.setVisible(true);
			}
		}
	};
	

	/**
	 * Route vision is turned on for one personality, and mUnRouteVision restores the default
	 * display.
	 */
	protected ActionListener mRouteVision = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			RouteQueue.routeVisionOn(mSelectedPersonality);
		}
	};
	
	protected ActionListener mUnRouteVision = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			RouteQueue.routeVisionOff();
		}
	};

	protected ActionListener mShowMe = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };

    /**
     * Save dialog for partial exports. showMe returns false when the user cancels; on approval the
     * chosen path is kept for getPath.
     */
    public class ExportPartialDefDlg {
        String path;
		private class ExportPartialDefOptions extends JPanel {
			public ExportPartialDefOptions() {

			}

			public void addNotify() {
				super.addNotify();
			}
		}

		public boolean showMe(boolean custom) {
			AFileChooser fc = new AFileChooser();
			AFileFilter filter = AFileFilter.DEF;
			// A custom export offers CSV files, otherwise DEF files.
			if ( custom ) filter = AFileFilter.CSV;
			fc.setFileFilter(filter);

			ExportPartialDefOptions options = new ExportPartialDefOptions();
			fc.setAccessory(options);

			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
				return false;

			File f = fc.getSelectedFile();
			path = f.getPath();
			// An extension is appended only when the user kept the offered filter and typed a name
			// without any dot, e.g. "routes" with custom gives "routes.csv", while "routes.v1" is
			// kept as typed.
			if (fc.getFileFilter() == filter && !f.getName().contains("."))
				if (custom) path += ".csv"; else path += ".def";

			return true;
		}
		public String getPath() { return path; }
	}
    
	
	/**
	 * The personality key is quoted inside the command, while the file path goes through
	 * Cp.getFileAsArgument and is placed unquoted.
	 */
	protected ActionListener mPartialDef = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
            ExportPartialDefDlg dlg = new ExportPartialDefDlg();
            if (dlg.showMe(false)){
                Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.writePartialDef(\"%s\", %s, false)",
                        new Object[] { mSelectedPersonality.getKeyStr(),
                    	               Cp.getFileAsArgument(dlg.getPath()) });
            }
		}
	};
	
	protected ActionListener mPartialCustom = new ActionListener() {
	    @Override
        public void actionPerformed(ActionEvent e) {
	        ExportPartialDefDlg dlg = new ExportPartialDefDlg();
	        if ( dlg.showMe(true) ) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.writePartialDef(\"%s\", %s, true)",
                        new Object[] { mSelectedPersonality.getKeyStr(),
                                       Cp.getFileAsArgument(dlg.getPath()) });
	        }
        }
	};

    /**
     * Exports a "partial .def" of the wires and devices of an RDL Personality.
     * @param personalityKey Personality to export routes for
     * @param fileName file to write
     * @param custom boolean.  If true, export a .csv of the wires, otherwise a .def
     */
    public static void writePartialDef(String personalityKey, 
                                       String fileName, 
                                       boolean custom ) 
    {
        // Only RDL personalities produce output; for any other type the method returns without
        // writing. For each route pin it takes the device path of the pin's device, walks to the
        // lowest die, and collects a via for the pin's first externally connected pin.
        Personality p = Personality.getByKeyStr(OrbitIO.getCurDb(), personalityKey);
        LinkedList<Wire> wires = new LinkedList<Wire>();
        ArrayList<DevicePath> devices = new ArrayList<DevicePath>();
        ArrayList<HierPin> vias = new ArrayList<HierPin>(); // escapes to collect.
        if ( p.getType() == Personality.Type.RDL ) {
            DevicePath diePath = null;
            for (PinInstance ioPad  : PinInstance.getRoutePins(p)) {
                DevicePath ioPadPath = ioPad.getDevice().getADevicePath();
                diePath = ioPadPath.pathToLowestDie();
                HierPin dppIOPad = new HierPin(ioPadPath, ioPad);
                if (ioPad.getFirstExternallyConnected() != null) {
                	vias.add(new HierPin(diePath, ioPad.getFirstExternallyConnected()));
                }
                // Routes are looked up from the I/O pad's hierarchical pin within the die's
                // template, with no bundle.
                wires = BundleCommands.getRoutes(dppIOPad, 
                        diePath.getDeviceTemplate(), 
                        null);
                if (!wires.isEmpty()) 
                    wires.add(wires.get(0));
            }
            
            // Both end device paths of every scheduled connection are collected so the DEF writer
            // can keep just those devices.
            for (SchedConn sc : p.getSchedConns()) {
                devices.add( sc.getDevicePathA() );
                devices.add( sc.getDevicePathB() );
            }
            if ( custom )
                DEFOut.writeCustom(wires, vias, fileName);
            else {
                // diePath stays null when the personality has no route pins, which is the case
                // this warning reports.
                if (diePath == null) ALog.logWarn("There is nothing to write");
                DEFOut defout = new DEFOut();
                // The filters restrict DEFOut to the collected wires and devices; everything else
                // under the die path is left out.
                WireFilter jtwf = new WireFilter();
                jtwf.setWires(wires);
                defout.setJustTheseWiresFilter(jtwf);
                
                DeviceFilter jtdf = new DeviceFilter();
                jtdf.setDevices(devices);
                defout.setJustTheseDevicesFilter(jtdf);
                
                defout.write(diePath, false, true, fileName, false);
            }
        }
    }
    
    /**
     * Filter backed by a HashSet, so include is a constant-time lookup and duplicate wires
     * collapse. Before setWires the set is empty and every wire is excluded.
     */
    public static class WireFilter implements DEFOut.JustTheseWiresFilter {
    	
    	protected Set<Wire> wireSet = Collections.emptySet();
    	
    	public void setWires(List<Wire> wireList) {
    		wireSet = new HashSet<Wire>(wireList); 
    	}

		@Override
		public boolean include(Wire w) 
		{
			return wireSet.contains(w);
		}
    }

    /**
     * Same set-backed filter for device paths. intersects tests the bounding box of each non-empty
     * path in turn and returns at the first overlap.
     */
    public static class DeviceFilter implements DEFOut.JustTheseDevicesFilter {

        protected Set<DevicePath> devSet = Collections.emptySet();
        
        public void setDevices(List<DevicePath> deviceList) {
            devSet = new HashSet<DevicePath>(deviceList); 
        }
        @Override
        public boolean include(DevicePath dp) {
            return devSet.contains(dp);
        }
        @Override
        public boolean intersects(ARect r) {
            for (DevicePath dp : devSet) {
            	if (!dp.isEmpty()) {
	                ARect dRect = dp.getBB();
	                if ( dRect.intersects(r) ) return true;
            	}
            }
            return false;
        }
    }

	/*===========================================================================================================
	 * Commands
	 *=========================================================================================================*/
	protected ActionListener mAddNewRouteGroup = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) {
			//fetch from selected substrate.
			Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			AStrategyGroupNode group = (AStrategyGroupNode) mWireBondAndRouteStrategyTree.getSelectedStrategyGroups().get(0);
			RouteGroupNameEditor dlg;
			if ( group.getType() == StrategyGroupType.RDL) {
				dlg = RouteGroupNameEditor.createDialog(WbFcFeasibilityUI.this, "RDL Route Group", null, substrate, false);
			} else {
				dlg = RouteGroupNameEditor.createDialog(WbFcFeasibilityUI.this, "Package Route Groups", null, substrate, false);
				
			}
			dlg.setVisible(true);
			
			if (dlg.getAccepted()) {
				if ( group.getType() == StrategyGroupType.RDL) {
					// The deprecated addRouteGroupDefinition is called with the substrate name, so
					// the group is created on every template of that substrate.
					Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addRouteGroupDefinition(\"%s\",\"%s\", Personality.Type.RDL)", new Object[] {substrate.getName(), dlg.getPersonalityName()});
				} else {
					Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addRouteGroupDefinition(\"%s\",\"%s\", Personality.Type.DIEESCAPE)", new Object[] {substrate.getName(), dlg.getPersonalityName()});
				}
			}
			// The editor is closed and the tree refreshed whether or not the dialog was accepted.
			UIUtil.closeWindow(dlg);
			refreshTree();
		}
	};

	protected ActionListener mInteractiveEditor = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			//fetch from selected substrate.
			Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			mIR = new InteractiveRouter();
			// Each click starts a fresh InteractiveRouter and replaces the reference kept in mIR.
			mIR.start();
			
		}
	};
	
	protected ActionListener mViaAllRouteGroups = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Covers every device template of the selected substrate. Die escape groups that
			// contain power nets are skipped, and each remaining group gets the bump pad fanout
			// and then the ball pad fanout.
			Substrate s = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			for (DeviceTemplate devTemp : s.getDeviceTemplates() ) {
				// fan out die escape groups that have no power nets
				Personality.getPersonalities(devTemp,Personality.Type.DIEESCAPE)
				           .filter( p -> !p.doesPinPersonalityHavePowerNets() )
				           .forEach( p -> {
				              String devTempKeyStr = p.getOwner().getKeyStr();
			                  String personality = p.getName();
			                  Cp.exec("com.velvevik.orbit.automation.FanOutFactory.doDevTemplatesBumpPadsForFC(\"%s\", \"%s\");", new Object [] {devTempKeyStr, personality});
			                  Cp.exec("com.velvevik.orbit.automation.FanOutFactory.doDevTemplatesBallPadsForFC(\"%s\", \"%s\");", new Object [] {devTempKeyStr, personality});
				            });
			}

			// The view is redrawn once after all fanouts, not after each one.
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};
	
	/**
	 * A pin counts as routed when BundleCommands.getRoutes finds at least one wire for it within
	 * the given template and bundle.
	 */
	protected static boolean isRouted(HierPin hp, DeviceTemplate dt, Bundle b) {
		List<Wire> wires = BundleCommands.getRoutes(hp, dt, b);
		return !wires.isEmpty();
	}
	
	/**
	 * Only RDL personalities can report routes; every other type returns false. The loop stops at
	 * the first routed route pin.
	 */
	protected boolean hasRoutes(Personality p) {
		if ( p.getType() == Personality.Type.RDL) {
			for (PinInstance ioPad  : PinInstance.getRoutePins(p)) {
				DevicePath ioPadPath = ioPad.getDevice().getADevicePath();
				HierPin dppIOPad = new HierPin(ioPadPath, ioPad);
				if (isRouted(dppIOPad, ioPadPath.pathToLowestDie().getDeviceTemplate(), null)) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks RDL personalities on every device template of the first selected substrate and stops
	 * at the first one with a routed pin.
	 */
	protected boolean anyHasRoutes() {
		Substrate s = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
		for (DeviceTemplate devTemp : s.getDeviceTemplates() ) {
			if (Personality.getPersonalities(devTemp, Personality.Type.RDL)
			                .anyMatch( p -> hasRoutes(p))) {
				return true;
			}
		}
		return false;
	}

	protected ActionListener mUnRouteAllRouteGroups = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Substrate s = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			AStrategyGroupNode node  = (AStrategyGroupNode) mWireBondAndRouteStrategyTree.getSelectedStrategyGroups().get(0);
			// Only an RDL group row unroutes anything; for other groups the action does nothing.
			// The view is redrawn after each personality's unroute command.
			if ( node.getType() == StrategyGroupType.RDL) {
				for (DeviceTemplate devTemp : s.getDeviceTemplates() ) {
					Personality.getPersonalities(devTemp, Personality.Type.RDL)
					               .forEach( p ->{ 
					                                      Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.unRouteRDLPersonality(\"%s\" );", new Object[] { p.getKeyStr()});
					                                      OrbitIO.getApp().refreshCurrentView(false);
					                                   });
				}
			}
		}
	};
	/**
	 * Find the layers of Constraint.ROUTE_LAYER and Constraint.SEC_ROUTE_LAYER for this personality
	 * @param p
	 * @return set of layers Dedupped
	 */
	static HashSet<Layer> getPotentialRouteLayers(Personality p) {
		HashSet<Layer> layers = new HashSet<Layer>();
		for (SchedConn sc : p.getSchedConns()) {
			RuleSet rs = RuleSetMgr.getMyRuleSet(sc);
			if (rs == null) continue;
			Layer primary = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null);
			if (primary != null) layers.add(primary);
			Layer secondary = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, null);
			if (secondary != null) layers.add(secondary);
		}
		return layers;
	}

	/**
	 * Returns the first scheduled connection whose A side has a device path, is complete and ends
	 * on pin p, or null when none does.
	 */
	static SchedConn getSchedConnOfIOPad(Personality personality, PinInstance p) {
		for (SchedConn sc : personality.getSchedConns()) {
			if (sc.getDevicePathA() == null) continue;
			if (!sc.getHierPortA().complete()) continue;
			if (!sc.getHierPortA().getPin().equals(p)) continue;
			return sc;
		}
		return null;
	}

	   /**
	    * The one-argument form always removes vias as well.
	    */
	   public static void unRouteRDLPersonality( String pKeyStr ) 
       {  unRouteRDLPersonality(pKeyStr, true );  }

	/**
	 * Resolves the key in the current database and hands the personality to RouterMgmt.
	 */
	public static void unRouteRDLPersonality( String pKeyStr, boolean removeVias ) 
	{
		Db db = OrbitIO.getCurDb();
		Personality p = Personality.getByKeyStr(db, pKeyStr);
		RouterMgmt.unRouteRDLPersonality( p, removeVias );
	}

	protected ActionListener mImporDef = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) {

			//fetch from selected substrate.
			Substrate substrate = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			// The tree is refreshed once the chooser call returns, so imported definitions appear
			// as new strategy rows.
			WbImportDefFileChooser.createFileChooser(WbFcFeasibilityUI.this, "Import Ring Definition", substrate);
			refreshTree();
		}
	};

	protected ActionListener mExportDef = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) {
			//fetch from selected substrate.
			Substrate substrate = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			WbExportDefFileChooser.createFileChooser(WbFcFeasibilityUI.this, "Export Ring Definition", substrate);
		}
	};

	protected ActionListener mAddNewBondRingDefinitionF = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) {

			//fetch from selected substrate.
			Substrate substrate = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);

			// The finger variant passes true and the NewFinger type; the metal variant below
			// passes false and NewMetal.
			BondRingDefinitionEditDlg dlg = BondRingDefinitionEditDlg.createDialog(WbFcFeasibilityUI.this, "Create Wire Bond Ring Definition", null, substrate, true, false, BondRingDefinitionEditDlg.BondRingDialogType.NewFinger);
			dlg.setVisible(true);
		}
	};

	protected ActionListener mAddNewBondRingDefinitionM = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			//fetch from selected substrate.
			Substrate substrate = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);

			BondRingDefinitionEditDlg dlg = BondRingDefinitionEditDlg.createDialog(WbFcFeasibilityUI.this, "Create Wire Bond Ring Definition", null, substrate, false, false, BondRingDefinitionEditDlg.BondRingDialogType.NewMetal);
			dlg.setVisible(true);
		}
	};


	protected ActionListener mWBExport = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) {

			//fetch from selected substrate.
			Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);

			// Opens the export dialog for the substrate of the selected row.
			WireBondExportDlg wbExportDlg = new WireBondExportDlg(WbFcFeasibilityUI.this, substrate);
			wbExportDlg.setVisible(true);
		}
	};
	
	/**
	 * This and the next helper open evolve dialogs for the first selected substrate; the
	 * connection variant passes true where mCCBB passes false.
	 */
	protected void mEvolveSolution() {
		Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
		EvolveWBSolutionDlg.showMe(OrbitIO.getMainWindow(), substrate.getKeyStr());
	}
	
	protected void mConnOptEvolveWBConnnectionCommand() {
		Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
		EvolveConnSolutionDlg.showMe(OrbitIO.getMainWindow(), substrate.getKeyStr(), true);
	}
	
	/**
	 * Bonds every ring on the substrate, then runs the same connection removal used after
	 * single-ring bonding.
	 */
	protected void mBondAllCommand() {
		Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
		
		Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.bondSubstrate(\"%s\");", new Object[] {substrate.getKeyStr()});
		Cp.exec("UserCommands.removeConnections();", new Object[0]);
	}
	
	/**
	 * Unlike bonding, unbonding redraws the current view directly.
	 */
	protected void mUnBondAllCommand() {
		Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
		Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.unBondSubstrate(\"%s\");", new Object[] {substrate.getKeyStr()});
		OrbitIO.getApp().refreshCurrentView(false);
	}
	
	
	protected ActionListener mDoConnOptEvolve = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mConnOptEvolveWBConnnectionCommand();
		}
	};

	
	protected ActionListener mEvolveSolution = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mEvolveSolution();
		}
	};
	

	/**
	 * Unbond then bond, so all rings on the substrate are rebuilt from an unbonded state.
	 */
	protected ActionListener mReBondAll = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mUnBondAllCommand();
			mBondAllCommand();
		}
	};

	protected ActionListener mBondAll= new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mBondAllCommand();
		}
	};
	
	protected ActionListener mUnBondAll = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			mUnBondAllCommand();
		}
	};
	/**
	 * Opens the rule set dialog in edit mode for the selected substrate; mCreateRDLRuleSet below
	 * uses the create mode.
	 */
	protected ActionListener mEditRDLRuleSet = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) {
			Substrate substrate = (Substrate)mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);

			RDLRuleSetDlg rsd = new RDLRuleSetDlg(WbFcFeasibilityUI.this);
			rsd.showMe( substrate.getKeyStr(), RouterRuleSetDlg.DialogMode.EditAnyRule , null  );
		}
	};

	/**
	 * DIEESCAPE strategies open the route group editor and save through its constraint frame only
	 * when accepted. Every other type, RDL included, reads the ring type constraint and opens the
	 * bond ring editor, in finger mode when the type is FINGER.
	 */
	protected ActionListener mEditStrategyDefinition = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			ArrayList<AStrategyNode> selected = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			if (selected.size() != 1) {
				return;
			}
			
			//fetch from selected substrate.
			AStrategyNode strategy = selected.get(0);
			Personality personality = strategy.mPersonality;
			Substrate substrate = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);

			if ( strategy.mType == StrategyGroupType.DIEESCAPE ) {
				RouteGroupNameEditor dlg = RouteGroupNameEditor.createDialog(WbFcFeasibilityUI.this, "Create Personality", personality, substrate, false);
				dlg.setVisible(true);
				if (!dlg.getAccepted())
					return;
				dlg.simpleConstraintFrame.doSave(personality, substrate, false);
			} else
			{
				Constraint.RingType rt = (Constraint.RingType) Constraint.getValue(personality.getDb(), personality, Constraint.BONDRING_TYPE);
				
				BondRingDefinitionEditDlg dlg = BondRingDefinitionEditDlg.createDialog(WbFcFeasibilityUI.this, "Create Personality", personality, substrate, rt==Constraint.RingType.FINGER, false, BondRingDefinitionEditDlg.BondRingDialogType.Edit);
				dlg.setVisible(true);
			}
			// Afterwards the tree is asked to repaint the row matching the edited personality.
			mWireBondAndRouteStrategyTree.repaint(personality);
		}
	};
	
	protected ActionListener mCreateRDLRuleSet = new ActionListener() 
	{
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			Substrate substrate = (Substrate) mWireBondAndRouteStrategyTree.getSelectedSubstrates().get(0);
			RDLRuleSetDlg rsd = new RDLRuleSetDlg(WbFcFeasibilityUI.this);
			rsd.showMe( substrate.getKeyStr(), RouterRuleSetDlg.DialogMode.CreateARule , null  );
		}
	};

	
	/**
	 * Menu for wire bond group and ring rows. Field initializers and the instance block run in
	 * textual order, so the items appear as written, with "ReBond All Rings" after "UnBond All
	 * Rings".
	 */
	JPopupMenu mBondRingStrategyPopupMenu = new JPopupMenu() {
		
		protected Action mItemImportDef = add("Import Ring Definitions", mImporDef);
		protected Action mItemExportDef = add("Export Ring Definitions", mExportDef);

		protected Action mItemAddFinger = add("Add Ring (Finger) Definition...", mAddNewBondRingDefinitionF);
		protected Action mItemAddMetal = add("Add Ring (Metal) Definition...", mAddNewBondRingDefinitionM);
		protected Action mItemWBExport = add("Wire Bond Export", mWBExport);
		protected Action mItemBondAll = add("Bond All Rings", mBondAll);
		protected Action mItemReBondAll;
		protected Action mItemUnBondAll = add("UnBond All Rings", mUnBondAll);
		protected Action mItemEdit;
		protected Action mItemDelete;
		protected Action mItemAddSelectedPorts;
		protected Action mItemSelectPorts;
		protected Action mItemBondRing;
		protected Action mItemReBondRing;
		protected Action mItemUnBondRing;

		{			
			mItemReBondAll = add("ReBond All Rings", mReBondAll);
			addSeparator();
			mItemEdit = add("Edit Constraints...", mEditStrategyDefinition);
			mItemDelete = add("Delete", mDeleteStrategy);
			mItemAddSelectedPorts = add("Add Selected Pins", mAddSelectedPorts);
			mItemAddSelectedPorts = add("Add Selected Signal Pins", mAddSelectedSinglePorts);
			
			mItemAddSelectedPorts = add("Remove Selected Pins", mRemoveSelectedPorts);
			
			mItemSelectPorts = add("Select Pins", mSelectPortsOfStrategy);
			addSeparator();
			mItemBondRing = add("Bond Ring", mBondMe);
			mItemUnBondRing = add("UnBond Ring", mUnBondMe);
			mItemReBondRing = add("ReBond Ring", mReBondMe);
		}
		
		// Wraps the listener in an AbstractAction and returns it, so prepare can enable or disable
		// the item later.
		protected Action add(String text, ActionListener listener) {
			Action a = (Action) new AbstractAction(text) {
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) {
					mListener.actionPerformed(e);
				}
			};
			add(a);
			return a;
		}
		
	    // prepare runs before the menu is shown, so item states and mSelectedPersonality match the
	    // row that was right-clicked.
	    public void show(Component invoker, int x, int y) {
	    	prepare(x, y);
	        super.show(invoker, x, y);
	    }
	    
	    // Group-wide items need exactly one group row selected, and ring items need exactly one
	    // strategy row. For example, right-clicking "Wire Bond Group" enables Import, Bond All and
	    // the others, while Edit, Delete and Bond Ring are disabled.
	    protected void prepare(int x, int y) {
			ArrayList<AStrategyNode> selBondRingDefinitions = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			ArrayList<AStrategyGroupNode> selBondStrategies = mWireBondAndRouteStrategyTree.getSelectedStrategyGroups();

			if (selBondRingDefinitions.size() ==  1) {
				mSelectedPersonality = selBondRingDefinitions.get(0).mPersonality;
			}
			
			boolean license = true;
			
			mItemImportDef.	setEnabled( selBondStrategies.size() == 1 && license );
			mItemExportDef.	setEnabled( selBondStrategies.size() == 1 && license );
			mItemAddFinger.		setEnabled( selBondStrategies.size() == 1 && license );
			mItemAddMetal.		setEnabled( selBondStrategies.size() == 1 && license );
			mItemWBExport.		setEnabled( selBondStrategies.size() == 1 && license );
			mItemBondAll.		setEnabled( selBondStrategies.size() == 1 && license );
			mItemUnBondAll.				setEnabled( selBondStrategies.size() == 1 && license );
			mItemReBondAll.				setEnabled( selBondStrategies.size() == 1 && license );

			mItemEdit.			setEnabled( selBondRingDefinitions.size() == 1 && license );
			mItemDelete.				setEnabled( selBondRingDefinitions.size() == 1 && license );
			mItemAddSelectedPorts.				setEnabled( selBondRingDefinitions.size() == 1 && license );
			mItemSelectPorts.				setEnabled( selBondRingDefinitions.size() == 1 && license );
			mItemBondRing.				setEnabled( selBondRingDefinitions.size() == 1 && license );
			mItemUnBondRing.				setEnabled( selBondRingDefinitions.size() == 1 && license );
			mItemReBondRing.				setEnabled( selBondRingDefinitions.size() == 1 && license );
	    }
	};

	
	
	/**
	 * Menu shown for die escape and RDL group rows; only the route group item is kept for prepare,
	 * and the rule set items are always enabled.
	 */
	JPopupMenu mSubstrateGroupEditor = new JPopupMenu() {
		
		protected Action mAddNewRouteGroupAction = add("Add Route Group...", mAddNewRouteGroup);

		protected Action add(String text, ActionListener listener) 
		{
			Action a = (Action) new AbstractAction(text) {
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) {
					mListener.actionPerformed(e);
				}
			};
			add(a);
			return a;
		}

		{
			addSeparator();

			add("Edit Rule Sets...", mEditRDLRuleSet);
			add("Create a Rule Set...", mCreateRDLRuleSet);
			addSeparator();
		}
	    public void show(Component invoker, int x, int y) {
	    	prepare(x, y);
	        super.show(invoker, x, y);
	    }
	    
	    protected void prepare(int x, int y) {
			boolean license = true;
			// leave mAddNewRouteGroupAction enabled
			mAddNewRouteGroupAction.setEnabled(license);
		}
	};


	
	/**
	 * Two instances of the same popup class differ only by type: the RDL one also gets the partial
	 * export items.
	 */
	JPopupMenu mRDLStrategyPopup = new RouteGroupPopup( Personality.Type.RDL );

	JPopupMenu mFCStrategyPopup = new RouteGroupPopup( Personality.Type.DIEESCAPE );
	
	

	/**
	 * Menu for a single RDL or die escape route group row. The partial export items exist only for
	 * RDL, which is why prepare touches them only for that type.
	 */
	protected class RouteGroupPopup extends JPopupMenu {

		protected Action mItemEdit;
		protected Action mItemDelete;
		protected Action mItemRouteVision;
		protected Action mItemUnRouteVision;
		protected Action mItemAddSelectedPorts;
		protected Action mItemSelectPorts;
		protected Action mItemPartialDef;
		protected Action mItemPartialCustom;
		protected Personality.Type mType;

		public RouteGroupPopup(Personality.Type type) 
		{
			mType = type;
			add("Edit Route Group Assignments", mRouteQueue, null, ICON_TABLE );

			addSeparator();

			mItemDelete = add("Delete Route Group", mDeleteStrategy);
			addSeparator();
			
			mItemEdit = add("Edit Rule Sets...", mEditRDLRuleSet);
			add("Create a Rule Set...", mCreateRDLRuleSet);
			addSeparator();
			
			mItemRouteVision = add("Route Vision", mRouteVision);
			mItemUnRouteVision = add("Restore Default Display", mUnRouteVision);
			addSeparator();
			if ( type.equals(Personality.Type.RDL) ) {
 		        mItemPartialDef = add("Write Partial .def of Wires", mPartialDef );
			    mItemPartialCustom = add("Write Partial Custom Wires", mPartialCustom );
			}
		}
		
		/**
		 * Plain menu item with an optional tooltip and icon. It returns nothing, so prepare never
		 * disables it.
		 */
		protected void add(String text, ActionListener listener, String toolTip, Icon icon) {
			JMenuItem jmi = add(new JMenuItem( text ));
			jmi.addActionListener( listener );
			if (toolTip != null) {
				jmi.setToolTipText( toolTip );
			}
			if (icon != null) {
				jmi.setIcon( icon );
			}
		}
		
		
		protected Action add(String text, ActionListener listener) {
			Action a = (Action) new AbstractAction(text) {
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) {
					mListener.actionPerformed(e);
				}
			};
			add(a);
			return a;
		}
		
	    public void show(Component invoker, int x, int y) {
	    	prepare(x, y);
	        super.show(invoker, x, y);
	    }
	    
	    
	    /**
	     * Items need exactly one strategy row selected; in that case the personality is also
	     * stored for the actions to read.
	     */
	    protected void prepare(int x, int y) {
			ArrayList<AStrategyNode> selRouteGroups = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			
			boolean license = true;

			mItemEdit.setEnabled( selRouteGroups.size() == 1 && license );
			mItemDelete.setEnabled( selRouteGroups.size() == 1 && license );
			if ( mType == Personality.Type.RDL ) {
				mItemPartialDef.setEnabled( selRouteGroups.size() == 1 && license );
				mItemPartialCustom.setEnabled( selRouteGroups.size() == 1 && license );
			}
			mItemRouteVision.setEnabled( selRouteGroups.size() == 1 && license );
			mItemUnRouteVision.setEnabled( selRouteGroups.size() == 1 && license );
			if (selRouteGroups.size() == 1 ) {
				mSelectedPersonality = selRouteGroups.get(0).mPersonality;
				
			}
	    }
	};
	
	/**
	 * Lets a tree node supply its own menu items; a null entry in the list stands for a separator.
	 */
	interface ContextMenuSupport {
	    public void populateMenuItems( List<JMenuItem> items );
	}

	/**
	 * A single strategy row chooses the menu by its type; otherwise a single group row does.
	 * Afterwards the node at the selection may add its own items in a separate popup; among the
	 * nodes here only PortNode supplies any, so a pin row gets just that popup.
	 */
	protected WbAndFCStrategyTree.PopupMenuHandler mTreePopupMenuHandler = new WbAndFCStrategyTree.PopupMenuHandler() 
	{
		@Override
		public void handlePopup(int x, int y) {
			ArrayList<AStrategyNode> selStrategy = mWireBondAndRouteStrategyTree.getSelectedStrategy();
			ArrayList<AStrategyGroupNode> selStrategyGroups = mWireBondAndRouteStrategyTree.getSelectedStrategyGroups();

			if ( selStrategy.size() == 1) {
				AStrategyNode node = selStrategy.get(0);

				if (node.mType == StrategyGroupType.Wirebond) {
					mBondRingStrategyPopupMenu.show(mWireBondAndRouteStrategyTree, x, y);
				} else 
				if (node.mType == StrategyGroupType.DIEESCAPE) {
					mFCStrategyPopup.show(mWireBondAndRouteStrategyTree, x, y);
				} else
				if (node.mType == StrategyGroupType.RDL) {
					mRDLStrategyPopup.show(mWireBondAndRouteStrategyTree, x, y);
				}
				
			}
			else if (selStrategyGroups.size() == 1) {
				AStrategyGroupNode node = selStrategyGroups.get(0);

				if (node.mType == StrategyGroupType.Wirebond) {
					mBondRingStrategyPopupMenu.show(mWireBondAndRouteStrategyTree, x, y);
				} else 
				if (node.mType == StrategyGroupType.DIEESCAPE      ||
				    node.mType == StrategyGroupType.RDL )  {
					mSubstrateGroupEditor.show(mWireBondAndRouteStrategyTree, x, y);
				}
			}
			
			// context menu items supplied by the selected node itself
			List<JMenuItem> menuItems = new LinkedList<JMenuItem>();
			TreePath tp = mWireBondAndRouteStrategyTree.getSelectionPath();
			// Nothing more is shown when there is no selection, for example after a right-click on
			// empty space.
			if ( tp == null ) return;
			Object selObj = tp.getLastPathComponent();
			if ( selObj instanceof ContextMenuSupport ) {
				ContextMenuSupport cms = (ContextMenuSupport) selObj;
				cms.populateMenuItems( menuItems );
			}
			
			if (menuItems.size() < 1) return;

			JPopupMenu popup = new JPopupMenu();
			for (JMenuItem mi : menuItems) {
				// Null entries become separators, matching the convention of ContextMenuSupport.
				if (mi == null) { popup.addSeparator(); continue; }
				popup.add(mi);
			}
			popup.show( mWireBondAndRouteStrategyTree, x, y );
		}
	};
	
	
	
	/**
	 * Lazy root whose children are built from the database on demand. getIndex, add, remove and
	 * update all return early before the children are first loaded.
	 */
	protected class RootNode extends ALazyTreeNode 
	{
		protected ArrayList<SubstrateNode> mSubstrateNodes;
		public RootNode(ATreeModel m, Db db) {
			super(m);
		}
		public ArrayList<SubstrateNode> populateChildren() {

			mSubstrateNodes = new ArrayList<SubstrateNode>();

			// Keeps only device templates that are substrates and of BOARD, DIE or PACKAGE type.
			for (DeviceTemplate dt : mDb.getObjects(DeviceTemplate.class)) {
				if (!dt.amIASubstrate()) continue;
				DeviceTemplate.Type type = dt.getType();
				if (type != DeviceTemplate.Type.BOARD &&
					type != DeviceTemplate.Type.DIE &&
					type != DeviceTemplate.Type.PACKAGE) continue;
				mSubstrateNodes.add(new SubstrateNode(this, dt));
			}

			// Sorted by substrate name with String.compareTo, which is case-sensitive, so "Board"
			// comes before "die".
			Collections.sort(mSubstrateNodes, new SubstrateSorter());

			return mSubstrateNodes;
		}

		protected class SubstrateSorter implements Comparator<SubstrateNode> {
			public int compare(SubstrateNode c0, SubstrateNode c1) {
				return c0.getSubstrate().getName().compareTo(c1.getSubstrate().getName());
			}
		}

		public String getText() {
			return "Substrates";
		}

		/**
		 * Identity comparison on the substrate; -1 when it is not found or nothing is loaded yet.
		 */
		public int getIndex(Substrate s) {
			if (mSubstrateNodes == null) return -1;
			for (int i = 0; i < mSubstrateNodes.size(); i++ ) {
				if (mSubstrateNodes.get(i).getSubstrate() == s) return i;
			}
			return -1;
		}

		public int getIndex(DeviceTemplate t) {
			if (mSubstrateNodes == null) return -1;
			for (int i = 0; i < mSubstrateNodes.size(); i++) {
				if (mSubstrateNodes.get(i).getDeviceTemplate() == t) return i;
			}
			return -1;
		}

		public void add(DeviceTemplate dt) {
			if (mSubstrateNodes == null) return;
			SubstrateNode[] children = new SubstrateNode[] { new SubstrateNode(this, dt) };
			// The insertion index is the child count before the new node is appended, so the event
			// reports the last position.
			int[] indices = new int[] { getChildCount() };
			mSubstrateNodes.add(children[0]);
			mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
		}

		public void remove(int idx) {
			if (mSubstrateNodes == null) return;
			int[] indices = new int[] { idx };
			// The node is captured before removal because the removal event must carry the node
			// that was taken out.
			Object[] children = new Object[] { mSubstrateNodes.get(idx) };
			mSubstrateNodes.remove(idx);
			mTreeModel.treeNodesRemoved(this, getTreePath().getPath(), indices, children);
		}

		public void update(int idx) {
			if (mSubstrateNodes == null) return;
			int[] indices = new int[] { idx };
			Object[] children = new Object[] { mSubstrateNodes.get(idx) };
			mTreeModel.treeNodesChanged(this, getTreePath().getPath(), indices, children);
		}

		/**
		 * If the owning template has a substrate, only that substrate's node is searched;
		 * otherwise every substrate node is tried in order.
		 */
		public AStrategyNode findNode(Personality p) {
			if (p.getOwner() == null) return null;
			if (p.getOwner().getSubstrate() != null) {
				int idxSubstrate = getIndex(p.getOwner().getSubstrate());
				if (idxSubstrate == -1) return null;
				SubstrateNode sn = mSubstrateNodes.get(idxSubstrate);
				return sn.findNodeFor(p);
			}

			for(SubstrateNode sn : mSubstrateNodes) {
				AStrategyNode pn = sn.findNodeFor(p);
				if (pn != null) return pn;
			}

			return null;
		}

		/**
		 * Called for every Personality add, change and remove.
		 */
		public void notifyChange(DbClass.DbObjectEvent event) {
			DbObject dbo = event.getDbObject();
			assert dbo instanceof Personality;
			Personality personality = (Personality) dbo;
			Personality.Type pt = personality.getType();

			DeviceTemplate owner = ((Personality) personality).getOwner();
			Substrate substrate = owner == null ? null : owner.getSubstrate();
			// A personality with no owner or no substrate is ignored, except during undo or redo,
			// when the whole tree is refreshed.
			if (substrate == null) {
				if (mDb.getHistory().isInUndoRedo()) {
					refreshTree();
				}
				return;
			}
			
			// Only BONDRING additions are inserted here, into the wire bond group; added
			// personalities of other types appear after the next refresh.
			if (event instanceof DbClass.ObjectAdd) {
				int idxSubstrate = getIndex(owner);
				if (idxSubstrate== -1) return;
				SubstrateNode sn = mSubstrateNodes.get(idxSubstrate);
				AStrategyGroupNode ptn = null;
				if (pt == Personality.Type.BONDRING) {
					ptn = ((SubstrateNode) sn).getChildOfType(Personality.Type.BONDRING);
				}
				if (ptn == null) return;
				((AStrategyGroupNode) ptn).add((Personality) personality);
				return;
			}
			// Removal and change events look up the existing node first; a personality with no row
			// is ignored.
			AStrategyNode pn = findNode(personality);
			if (pn == null) return;
			AStrategyGroupNode ptn = (AStrategyGroupNode) pn.getParent();
			int idxPersonalityNode = ptn.getIndex(personality);
			if (idxPersonalityNode == -1) return;
			if (event instanceof DbClass.ObjectRemove) {
				ptn.remove(idxPersonalityNode);
			} else
			if (event instanceof DbClass.ObjectChange) {
				ptn.update(idxPersonalityNode);
			}
		}
	}

	/**
	 * Tree node for one substrate template. It remembers the first substrate device in the design
	 * that belongs to the same substrate, which later picks the device path for each pin row.
	 */
	protected class SubstrateNode extends ALazyTreeNode
	{

		protected AStrategyGroupNode mBondStrategyGroup;
		protected AStrategyGroupNode mDieEscapeGroup;
		protected AStrategyGroupNode mRDLStrategyGroup;

		protected ArrayList<ATreeNode> nodes;
		protected   DeviceTemplate deviceTemplate;
		protected Device substrateDevice;

		public SubstrateNode(ATreeNode m, DeviceTemplate dt) {
			super(m);
			deviceTemplate = dt;
			mSortChildren = false;
			final DevicePath dp = OrbitIO.getCurDesign().getDescendantDevices()
					.stream()
					.filter( (DevicePath path) -> path.getLast().getIsSubstrate() && 
					        path.getSubstrate() == (Substrate) deviceTemplate.getSubstrate() )
					.findFirst().orElse(null);
			// substrateDevice stays null when no such device path exists in the design.
			if (dp != null) {
				substrateDevice = (Device) dp.getLast();
			}
		}

		public Substrate getSubstrate() {
			return (Substrate) deviceTemplate.getSubstrate();
		}

		public DeviceTemplate getDeviceTemplate() {
			return deviceTemplate;
		}

		public Device getSubstrateDevice() {
			return substrateDevice;
		}

		@Override
		public ArrayList<ATreeNode> populateChildren() {
			nodes = new ArrayList<ATreeNode>();
			
			// Die templates get only the RDL group. Other substrates get the die escape group,
			// preceded by the wire bond group when sShowWireBonding is set.
			if ( deviceTemplate.getType() != DeviceTemplate.Type.DIE )
			{
				if ( sShowWireBonding ) {
					mBondStrategyGroup = new AStrategyGroupNode(this, deviceTemplate, WIRE_BOND_GROUP_NAME,StrategyGroupType.Wirebond);
					nodes.add( mBondStrategyGroup );
				}
				mDieEscapeGroup = new AStrategyGroupNode(this, deviceTemplate, DIE_ESCAPE_GROUP_NAME,StrategyGroupType.DIEESCAPE);
				nodes.add( mDieEscapeGroup );
			}
			else
			{
				mRDLStrategyGroup = new AStrategyGroupNode(this, deviceTemplate, RDL_GROUP_NAME,StrategyGroupType.RDL);
				nodes.add( mRDLStrategyGroup );
			}
			return nodes;
		}

		@Override
		public String getText() {
			// Joins the names of every substrate device that instantiates this template, each
			// followed by a space, e.g. devices U1 and U2 give "U1 U2 ". The result is empty when
			// there is no such device.
			if (deviceTemplate == null) return "?";
			String name = "";
			for(Device d : mDb.getObjects(Device.class)) {
				if (!d.getIsSubstrate()) continue;
				if (d.getTemplate() != deviceTemplate) continue;
				name = name + d.getName() + " ";
			}
			return name;
		}

		/**
		 * Returns the first child whose type is Wirebond, or null when there is none, as on a die
		 * template or when wire bonding is hidden.
		 */
		public AStrategyGroupNode getChildOfType(Personality.Type t) {
			for(ATreeNode c : nodes) {
				AStrategyGroupNode n = (AStrategyGroupNode) c;
				if (n.mType.equals(StrategyGroupType.Wirebond)) return n;
			}
			return null;
		}

		/**
		 * Searches only the wire bond group; returns null when that group was never created or the
		 * personality has no loaded row.
		 */
		public AStrategyNode findNodeFor(Personality p) {
			AStrategyGroupNode ptn = mBondStrategyGroup;
			if (ptn == null) return null;
			int idxPersonality = ptn.getIndex(p);
			if (idxPersonality == -1) return null;
			return (AStrategyNode) ptn.getNode(idxPersonality);
		}

	}
	/**
	 * Group node that loads personalities of its type from every device template of its substrate,
	 * not only the template it was created for.
	 */
	protected class AStrategyGroupNode extends ALazyTreeNode 
	{
		protected String  mName;
		protected ArrayList<AStrategyNode> mStrategyNodes;
		protected   DeviceTemplate deviceTemplate;
		protected StrategyGroupType mType;
		
		public AStrategyGroupNode(ATreeNode parent, DeviceTemplate dt, String name, StrategyGroupType t) 
		{
			super(parent);
			mName = name;
			deviceTemplate = dt;
			mType = t;
		}
		
		public StrategyGroupType getType() 
		{  return mType;  }
		
		public String getName() 
		{  return mName;  }

		/**
		 * Identity comparison on the personality; -1 before the children are loaded.
		 */
		public int getIndex(Personality p) 
		{
			if (mStrategyNodes == null) return -1;
			
			for (int i = 0; i < mStrategyNodes.size(); i++ ) {
				if ( mStrategyNodes.get(i).getPersonality() == p ) return i;
			}
			return -1;
		}

		public AStrategyNode getNode(int idx)
		{
			if (mStrategyNodes == null) return null;
			return mStrategyNodes.get(idx);
		}

		/**
		 * Does nothing before the children are loaded, since later population will include the
		 * personality anyway. The node type follows the personality type, and types other than
		 * BONDRING, DIEESCAPE and RDL are not inserted.
		 */
		public void add(Personality p) {
			if (mStrategyNodes == null) return;
			
			if (p.getType() == Personality.Type.BONDRING) {
				AStrategyNode[] children = new AStrategyNode[] { new AStrategyNode(this, p, StrategyGroupType.Wirebond) };
				int[] indices = new int[] { getChildCount() };
				mStrategyNodes.add(children[0]);
				mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
			}
			else
			if (p.getType() == Personality.Type.DIEESCAPE) {
				AStrategyNode[] children = new AStrategyNode[] { new AStrategyNode(this, p, StrategyGroupType.DIEESCAPE) };
				int[] indices = new int[] { getChildCount() };
				mStrategyNodes.add(children[0]);
				mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
			}
			else
			if (p.getType() == Personality.Type.RDL) {
				AStrategyNode[] children = new AStrategyNode[] { new AStrategyNode(this, p, StrategyGroupType.RDL) };
				int[] indices = new int[] { getChildCount() };
				mStrategyNodes.add(children[0]);
				mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
			}
		}

		public void remove(int idx) {
			if (mStrategyNodes == null) return;
			int[] indices = new int[] { idx };
			Object[] children = new Object[] { mStrategyNodes.get(idx) };
			mStrategyNodes.remove(idx);
			mTreeModel.treeNodesRemoved(this, getTreePath().getPath(), indices, children);
		}

		public void update(int idx) {
			if (mStrategyNodes == null) return;
			int[] indices = new int[] { idx };
			Object[] children = new Object[] { mStrategyNodes.get(idx) };
			mTreeModel.treeNodesChanged(this, getTreePath().getPath(), indices, children);
		}

		public ArrayList<AStrategyNode> populateChildren()
		{
			mStrategyNodes = new ArrayList<AStrategyNode>();
			// Get all of the personalities for the substrate held by the device template
			// for this strategy group
			Substrate s = deviceTemplate.getSubstrate();
			
			if ( mType == StrategyGroupType.Wirebond ) {

				for (DeviceTemplate devTemp : s.getDeviceTemplates() ) {
					Personality.getPersonalities(devTemp,Personality.Type.BONDRING)
					           .forEach( p -> mStrategyNodes.add(new AStrategyNode(this, p,StrategyGroupType.Wirebond)) );

				}
			} else
			if ( mType == StrategyGroupType.DIEESCAPE ) {

				for (DeviceTemplate devTemp : s.getDeviceTemplates() ) {
					Personality.getPersonalities(devTemp, Personality.Type.DIEESCAPE)
					           .forEach( p -> mStrategyNodes.add(new AStrategyNode(this, p,StrategyGroupType.DIEESCAPE)) );
				}
			} else
			if ( mType == StrategyGroupType.RDL ) {
				for (DeviceTemplate devTemp : s.getDeviceTemplates() ) {
					Personality.getPersonalities(devTemp, Personality.Type.RDL)
					           .forEach( p -> mStrategyNodes.add(new AStrategyNode(this, p,StrategyGroupType.RDL)) );
				}
			}
			return mStrategyNodes;
		}

		@Override
		public String getText() {
			return mName;
		}
	}
	/**
	 * Tree node for one personality. mName is copied at construction and used as the expansion
	 * key, while getText reads the live personality name.
	 */
	protected class AStrategyNode extends ALazyTreeNode {

		protected Personality mPersonality;
		protected ArrayList<PortNode> mChildNodes;
		protected StrategyGroupType mType;
		protected String mName;
		
		public AStrategyNode(ATreeNode parent, Personality p, StrategyGroupType gt) {
			super(parent);
			mPersonality = p;
			mName = p.getName();
			mType = gt;
		}
		
		public String getName() {
			return mName;
		}
		
		public Personality getPersonality() {
			return mPersonality;
		}

		public int getIndex(PinInstance p) {
			if (mChildNodes == null) return -1;
			for (int i = 0; i < mChildNodes.size(); i++) {
				if (((PortNode) mChildNodes.get(i)).getPort().equals(p)) return i;
			}
			return -1;
		}

		public IterableIterator<PortNode> getChildNodes() {
			// Returns an empty iterator instead of null when the pins were never loaded.
			if (mChildNodes == null) return (IterableIterator) AEmptyItr.create();
			return new AIterableItr(mChildNodes.iterator());
		}

		public PortNode getNode(int idx) {
			if (mChildNodes == null) return null;
			return mChildNodes.get(idx);

		}

		public void add(PinInstance p) 
		{
			if (mChildNodes == null) return;
			// The grandparent is the SubstrateNode, following the root, substrate, group, strategy
			// shape of the tree.
			Device subDev = ((SubstrateNode) getParent().getParent()).getSubstrateDevice();
			final Device fSubDev = subDev;
			// The first path of the pin's device that passes through the substrate device is used;
			// portPath is null when none does.
			final DevicePath portPath = p.getDevice().getAllPaths()
					.filter(  path ->  path.contains(fSubDev)    )
					.findFirst().orElse(null);
			PortNode[] children =     new PortNode[]   {  new PortNode(this, p, portPath) };
			int[]      indices  = new int[] { getChildCount() };
			// A newly added pin is appended at the end and not placed by PortSorter.
			mChildNodes.add(children[0]);
			mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
		}

		public void remove(int idx) {
			if (mChildNodes == null) return;
			int[] indices = new int[] { idx };
			Object[] children = new Object[] { mChildNodes.get(idx) };
			mChildNodes.remove(idx);
			mTreeModel.treeNodesRemoved(this, getTreePath().getPath(), indices, children);
		}

		public void update(int idx) {
			if (mChildNodes == null) return;
			int[] indices = new int[] { idx };
			Object[] children = new Object[] { mChildNodes.get(idx) };
			mTreeModel.treeNodesChanged(this, getTreePath().getPath(), indices, children);
		}

		/**
		 * Walks up from the parent until a SubstrateNode is found; null if none is above.
		 */
		public SubstrateNode getSubstrateNode() {
			ATreeNode node = getParent();
			while( node != null && !(node instanceof SubstrateNode)) {
				node = node.getParent();
			}
			return (SubstrateNode) node;
		}
		
		/**
		 * Unrouted pins sort first, then pins compare by AAlphaNumComp on their top-most net
		 * names. Route lookups run inside each comparison, so sorting n pins makes on the order of
		 * n log n lookups.
		 */
		protected class PortSorter implements Comparator<PortNode> {
			public PortSorter() {
			}
			public int compare(PortNode o1, PortNode o2)
			{
				HierPin dpp1 = new HierPin(o1.devPath, o1.port);
				HierPin dpp2 = new HierPin(o2.devPath, o2.port);
				
				AAlphaNumComp c = AAlphaNumComp.get();

				// unrouted pins first, then by top most net name
				boolean dpp1Routed = isRouted(dpp1, o1.devPath.pathToSubstrate().getDeviceTemplate(), (Bundle) null);
				boolean dpp2Routed = isRouted(dpp2, o2.devPath.pathToSubstrate().getDeviceTemplate(), (Bundle) null);

				if (!dpp1Routed && dpp2Routed) return -1;
				if (!dpp2Routed && dpp1Routed) return 1;
				return c.compare(dpp1.getTopMostNet().getName() , dpp2.getTopMostNet().getName());
			}
		}; 

		public ArrayList<PortNode> populateChildren() 
		{
			// Wire bond strategies list bond ring pins and the other types list route pins;
			// routePins starts as true, so any unlisted type also uses route pins.
			Boolean routePins = true;
			if ( mType == StrategyGroupType.DIEESCAPE) {
				routePins = true;
			}else
			if ( mType == StrategyGroupType.RDL) {
				routePins = true;
			} else
			if ( mType == StrategyGroupType.Wirebond ) {
				routePins = false;
			}
			mChildNodes = new ArrayList<PortNode>();

			if (routePins != null) {
				Device substrateDevice = getSubstrateNode().getSubstrateDevice();
				for (PinInstance dbo : (routePins ? PinInstance.getRoutePins(mPersonality) : PinInstance.getBondRingPins(mPersonality))) {
					Device d = dbo.getDevice();
					DevicePath portPath = null;
					final Device fSubDev = substrateDevice;
					portPath = d.getAllPaths()
							.filter(  path ->  path.contains(fSubDev)    )
							.findFirst().orElse(null);
					mChildNodes.add(new PortNode(this, dbo, portPath));
				}
				Collections.sort(mChildNodes, new PortSorter());

			}
			return mChildNodes;
		}

		@Override
		public String getText() {
			return mPersonality.getName();
		}
	}

	/**
	* A JTree used with AStrategyNode
	*/
	protected static class WbAndFCStrategyTree extends JTree
	implements Autoscroll
	{
		
		boolean refreshPending = false;
		
		protected ATreeModel mDbTreeModel; 

		public WbAndFCStrategyTree(ATreeModel tm) {  
			super(tm);
			mDbTreeModel = tm;
			
			addMouseListener(mMouseListener);
		}
		
		
		protected PopupMenuHandler mPopupMenuHandler = null;
		public void setPopupMenuHandler(PopupMenuHandler h) {
			mPopupMenuHandler = h;
		}
		
		/**
		 * Keeps only selected rows that are strategy nodes; returns an empty list, never null,
		 * when nothing is selected.
		 */
		public ArrayList<AStrategyNode> getSelectedStrategy() 
		{
			ArrayList<AStrategyNode> res = new ArrayList<AStrategyNode>();
			TreePath[] selPaths = getSelectionPaths();
			if (selPaths == null) return res;
			for(TreePath path : selPaths) {
				Object o = path.getLastPathComponent();
				if (!(o instanceof AStrategyNode)) continue;
				res.add((AStrategyNode) o);
			}
			return res;
		}

		public ArrayList<AStrategyGroupNode> getSelectedStrategyGroups() 
		{
			ArrayList<AStrategyGroupNode> res = new ArrayList<AStrategyGroupNode>();
			TreePath[] selPaths = getSelectionPaths();
			if (selPaths == null) return res;
			for(TreePath path : selPaths) {
				Object o = path.getLastPathComponent();
				if (!(o instanceof AStrategyGroupNode)) continue;
				res.add((AStrategyGroupNode) o);
			}
			return res;
		}

		/**
		 * Maps each selected row to its substrate: a group row through its parent and a strategy
		 * row through its grandparent. Pin rows add nothing, and two rows under one substrate add
		 * it twice.
		 */
		public ArrayList<Substrate> getSelectedSubstrates() 
		{
			ArrayList<Substrate> res = new ArrayList<Substrate>();
			TreePath[] selPaths = getSelectionPaths();
			if (selPaths == null) return res;
			for(TreePath path : selPaths) {
				Object o = path.getLastPathComponent();
				if (o instanceof SubstrateNode) res.add(((SubstrateNode) o).getSubstrate());
				if (o instanceof AStrategyGroupNode) res.add(((SubstrateNode) path.getParentPath().getLastPathComponent()).getSubstrate());
				if (o instanceof AStrategyNode) res.add(((SubstrateNode) path.getParentPath().getParentPath().getLastPathComponent()).getSubstrate());
			}
			
			return res;
		}

		
		public ATreeNode getNodeAtPoint(Point pt) {
			TreePath path = getPathForLocation(pt.x, pt.y);
			if (path == null) return null;
			Object obj = path.getLastPathComponent();
			if (!(obj instanceof ATreeNode)) return null;

			return (ATreeNode) obj;
		}
		
		/**
		 * Scans the visible rows for a PersonalityUI.PersonalityNode of this personality and
		 * repaints the bounds of the first match only.
		 */
		public void repaint(Personality personality) {
			int rowCount = getRowCount();
			for (int i = 0; i < rowCount; i++) {
				TreePath path = getPathForRow(i);
				Object o = path.getLastPathComponent();
				if (!(o instanceof PersonalityUI.PersonalityNode)) continue;
				PersonalityUI.PersonalityNode pn = (PersonalityUI.PersonalityNode) o;
				if (pn.getPersonality() != personality) continue;
				Rectangle r = getPathBounds(path);
				repaint(r);
				return;
			}
		}
		
		/**
		 * The popup trigger is checked on press, release and click because platforms differ in
		 * which mouse event carries it.
		 */
		protected MouseListener mMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!e.isPopupTrigger()) return;
				popupMenu(e);
			}

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupMenu(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupMenu(e);
				}
			}
		};

		protected void popupMenu(MouseEvent e) {
			int row = getRowForLocation(e.getX(), e.getY());
			// The row under the cursor is selected first, so the handler reads the selection of
			// the row that was right-clicked.
			setSelectionRow(row);
			if (mPopupMenuHandler == null) return;
			mPopupMenuHandler.handlePopup(e.getX(), e.getY());
		}
		
		protected Insets m_autoscrollInsets = new Insets(20, 20, 20, 20);  // insets

		public Insets getAutoscrollInsets()
		{
			return m_autoscrollInsets;
		}

		/**
		 * The inner rectangle is the visible area shrunk by the 20-pixel insets. When the cursor
		 * leaves it, a 40 by 40 rectangle around the cursor is scrolled into view, e.g. a cursor
		 * at (5, 300) gives (-15, 280, 40, 40).
		 */
		public void autoscroll(Point cursorLocation)
		{
			Insets insets = getAutoscrollInsets();
			Rectangle outer = getVisibleRect();
			Rectangle inner = new Rectangle(outer.x+insets.left, outer.y+insets.top,
			                                outer.width-(insets.left+insets.right),
			                                outer.height-(insets.top+insets.bottom));
			if (!inner.contains(cursorLocation)) {
				Rectangle scrollRect = new Rectangle(cursorLocation.x-insets.left,
				                                     cursorLocation.y-insets.top,
				                                     insets.left+insets.right,
				                                     insets.top+insets.bottom);
				scrollRectToVisible(scrollRect);
			}
		}

		interface PopupMenuHandler 
		{
			public void handlePopup(int x, int y);
		}
	}

	/**
	 * Leaf node for one pin under a strategy. It returns null from children(), which the expansion
	 * walks handle through their null checks.
	 */
	protected class PortNode extends   ATreeNode  
	                         implements ContextMenuSupport
	{
		protected PinInstance port;
		protected DevicePath devPath;

		public PortNode(ATreeNode parent, PinInstance port, DevicePath devPath) {
			super(parent);
			this.port = port;
			this.devPath = devPath;
		}

		public String getText() {
			return port.getName();
		}

		@Override
		public TreeNode getChildAt(int childIndex) {
			return null;
		}

		@Override
		public int getChildCount() {
			return 0;
		}

		@Override
		public int getIndex(TreeNode node) {
			return -1;
		}

		@Override
		public Enumeration<TreeNode> children() {
			return null;
		}

		@Override
		public boolean isLeaf() {
			return true;
		}

		/**
		 * The default rendering is kept unless getIcon supplies an icon; getIcon returns null
		 * here.
		 */
		public void render(ATreeCellRenderer r) {  
		    super.render(r);
		    Icon icon = getIcon();
			if (icon == null) return;
			r.setIcon(icon);
		}

		public Icon getIcon() {
			return null;
		}
		
		public PinInstance getPort() {
            return port;
        }
		
		public DevicePath getDevicePath() 
		{  return devPath;  }
		
		/**
		 * In a 2D design view, guided route and remove wire come first, followed by a separator.
		 * Show Me is always added, then registry actions for the pin, skipping guided route
		 * actions so that item does not appear twice.
		 */
		public void populateMenuItems( List<JMenuItem> items )
        {
            if ( mView instanceof DesignView2D ) {
				DesignView2D view2D = (DesignView2D) mView;
			    items.add( new JMenuItem ( new InteractiveGuidedRouteAction( view2D, devPath, port ) ) );
			    items.add( new JMenuItem ( new RemoveWireAction( devPath, port ) ) );
			    items.add( null );
			}
			items.add(new JMenuItem( new ShowMeAction(port, devPath)));
			OrbitGuiWS gws = OrbitIO.getApp().getWorkspace();
			ObjectActionRegistry oar = gws.getObjectActionRegistry();
			for( JMenuItem mi : oar.getJMenuItems( port ) ) {
				if( mi.getAction() instanceof InteractiveGuidedRouteAction ) { 
					continue;
				}
				items.add( mi );
			}

        }

	}

	/**
	 * Returns null when the path or pin template is null, when the device has no instance of that
	 * pin, or when the pin has no route group.
	 */
	public static Action getGuidedRouteAction( DesignView2D     view,
	                                           DevicePath       path,
	                                           PinTemplate         dtp    ) 
	{
		if( path == null || dtp == null ) return null;
		PinInstance port = PinInstance.getPinInstance( (Device)path.getLast(), dtp );
		if( port == null ) return null;
		Personality routeGroup = port.getRouteGroup();
		if( routeGroup == null ) return null;
		return new InteractiveGuidedRouteAction( view, path, port );
	}

	public static class RemoveWireAction extends AbstractAction {
        protected   PinInstance      port;
		protected DevicePath     path;
		protected RemoveWireAction( DevicePath path, PinInstance port ) {
		    super("Remove Wire");
		    this.port = port;
		    this.path = path;
        }
        public void actionPerformed( ActionEvent e ){

        }
	}
	
	public static class ShowMeAction extends AbstractAction {
        protected   PinInstance      port;
        protected DevicePath     path;
        protected ShowMeAction( PinInstance port, DevicePath path ) {
            super("Show Me");
            this.port = port;
            this.path = path;
        }

        public void actionPerformed( ActionEvent e ){
            // Highlights the pin at the path it was created with.
            ShowMeTheWay.addHierPin(new HierPin(path,port));
        }

	}
	
	public static class InteractiveGuidedRouteAction extends AbstractAction {
		protected DesignView2D     mView;
		protected DevicePath       mPath;
		protected PinInstance         mPort;
		protected InteractiveGuidedRouteAction( DesignView2D     view,
												DevicePath       path,
												PinInstance         port    ) {

			super("Interactively Route (Guided)", ICON_ROUTE_ADD);
			mView = view;
			mPath = path;
			mPort = port;
		}

		/**
		 * Needs the pin's route group, that group's ROUTE_LAYER constraint and a bump pad on the
		 * same net under this path; each missing piece logs a warning and returns. The first bump
		 * pad found is the far end, and routing happens on the common parent device path of both
		 * ends.
		 */
		public void actionPerformed( ActionEvent e ){
			Personality personality = mPort.getRouteGroup();
			if( personality == null ) {
				ALog.logWarn("Unable to determine route group.");
				return;
			}
			Layer layer = null;
			Constraint<Layer> c = 
					Constraint.getConstraint( personality.getDb(), 
					                          personality, 
					                          Constraint.ROUTE_LAYER );
			if ( c != null ) layer = (Layer) c.getValue();
			if( layer == null ) {
				ALog.logWarn("Unable to determine routing layer.");
				return;
			}
			// Pick the first bump pad as the other end
			List<HierPin> candidates = NetMap.getConnectedDevicePathPorts( mPort.getNet(), mPath );
			HierPin to = null;
			for( HierPin candidate : candidates ) {
			    if( (candidate.getPin().getType() 
			        == PinTemplate.Type.BUMPPAD) ) {
			        to = candidate;
			        break;
			    }
			}
			if( to == null ) {
			    ALog.logWarn("Unable to determine other end of connection.");
			    return;
			}
			DevicePath routeOnDevice =
			        mPath.commonParent( to.getPath() );
			InteractiveGuidedRouter r = InteractiveGuidedRouter.getRouter( mView, routeOnDevice, layer, true );
			HierPin from = new HierPin( mPath, mPort );
			r.startRoute( from, to );
		}
	}

	
	/**
	 * Cell renderer with a transparent background that adds icons and counts per node type.
	 */
	protected class BRCellRenderer extends ATreeCellRenderer 
	{
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean seld, boolean expanded, boolean leaf, int row, boolean hasFocus) 
		{
			Component c = super.getTreeCellRendererComponent(tree, value, seld, expanded, leaf, row, hasFocus);
			setOpaque(false);
			setBackground(new Color(0, 0, 0, 0));
			if (value instanceof AStrategyNode) 
			{
				Personality p = ((AStrategyNode) value).mPersonality;

				// A personality no longer in a database shows "?".
				if (p.getDb() == null) 
				{
					setText("?");
					return c;
				}

				Color color;
				long ports;
				// Bond rings are yellow for METAL and orange otherwise, with bond ring pins
				// counted; other personalities use their own color and route pin count, giving
				// text such as "RingA(48)".
				if (p.getType() == Personality.Type.BONDRING) 
				{
					Constraint.RingType rt = (Constraint.RingType) Constraint.getValue(p.getDb(), p, Constraint.BONDRING_TYPE);
					if ( rt == Constraint.RingType.METAL) color = Color.YELLOW; else  color = Color.ORANGE;
					
					ports = PinInstance.getBondRingPinCount(p);
				}
				else 
				{
					color = p.getColor();
					ports = PinInstance.getRoutePinCount(p);
				}
				setIcon(new AColorIcon(12, 12, color));
				setText(p.getName() + "(" + ports + ")");
			}

			if (value instanceof AStrategyGroupNode)
			{
				setIcon( DbExplorerPanel.getFolderIcon() );
			}

			if (value instanceof SubstrateNode) {
				DeviceTemplate dt = ((SubstrateNode) value).deviceTemplate;
				setIcon(DbExplorerPanel.getIconForTemplate(dt));
			}

			if (value instanceof PortNode) {
				PinInstance dp = ((PortNode) value).port;
				DevicePath dPath = ((PortNode) value).devPath;
				// The pin text is the HierPin text with " ROUTED" or " NOT ROUTED" appended; the
				// route lookup runs each time the row is painted.
				HierPin dpp = new HierPin(dPath, dp);
				String text = dpp.toString();
				
				if ( isRouted(dpp, dPath.pathToSubstrate().getDeviceTemplate(), (Bundle) null) )
					text+=" ROUTED";
				else
					text+=" NOT ROUTED";
				
				setText(text);
				
				PinTemplate mPort = dp.getPinTemplate();
				if (mPort.getType() == PinTemplate.Type.BUMPPAD) {
					setIcon(DBEResources.ICON_BUMP);
				}
				if (mPort.getType() == PinTemplate.Type.IOPAD) {
					setIcon(DBEResources.ICON_PAD);
				}
			}
			return c;
		}

	}
	

	/**
	 * Resolves the pin's net at the lowest die's template and reports whether the net found
	 * belongs to that die template.
	 */
	boolean isConnected( PinInstance dp ) {
		Device d = dp.getDevice();
		DevicePath dpath = d.getADevicePath();
		Device die = dpath.pathToLowestDie().getLast();
		Net top =
			NetMap.getNetAt( dp.getNet(), dpath, die.getTemplate() );
		if (top.getDeviceTemplate() != die.getTemplate()) return false;
		return true;
	}

	/**
	 * The bundle comes from the owning personality when the connection has one; otherwise routes
	 * are looked up without a bundle.
	 */
	public static LinkedList<Wire> getRoutes(SchedConn sc) {
		Bundle bundle =  null;
		DbObject owner = sc.getOwner();
		if (owner instanceof Personality) {
		    bundle = Bundle.getBundle((Personality) owner);
		}
		assert (sc.getDb() != null);
		return BundleCommands.getRoutes(sc.getDPPA(), sc.getOwningTemplate(), bundle);
	}

	

	protected void setView(AAppView view) {
		mView = view;
		mDb = view.getDb();
		// mDesign is resolved from the same database as mDb.
		mDesign = Design.getDesign(mDb);
	}

	public static void deleteStrategy(String pKeyStr) {
		Design design = OrbitIO.getCurDesign();

		Db db = design.getDb();
		// The key is resolved in the current design's database; an unknown key logs a warning and
		// deletes nothing.
		Personality p = Personality.getByKeyStr(db, pKeyStr);
		if (p == null) 
		{
			ALog.logWarn("Can not wire bond ring definition");
			return;
		}
		RouterMgmt.deleteStrategy( p );
	}
	
	/**
	 * Adds the selected pins to the personality. Bond ring pins are moved off any other
	 * bond ring on the same device template; for DIEESCAPE only bump pads are added,
	 * for other route groups everything but bump pads.
	 * 
	 * @param pKeyStr
	 */
	public static void addSelectedPortsToStrategy(String pKeyStr) {
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();

		Selection s = design.getCurSelection();

		Personality p = Personality.getByKeyStr(db, pKeyStr);
		if (p == null) {
			ALog.logWarn("Invalid Personality '%s'.", new Object[] {pKeyStr});
			return;
		}
		// The personality type is read again for each pin but does not change during the loop. For
		// example, with a bump pad B and an I/O pad P selected, a DIEESCAPE group takes only B and
		// an RDL group takes only P.
		for (PinInstance dp : s.get(PinInstance.class)) {
			Personality.Type ptype = p.getType();
			if(ptype == Personality.Type.BONDRING) {
				// A pin is first taken off any other bond ring on the same device template, so
				// each pin belongs to at most one ring there.
				Personality currentPersonalityOnSameSubstrate = dp.belongsToAnotherPersonalityOnSameDeviceTemplateAs(p);
				if (currentPersonalityOnSameSubstrate != null) dp.unAssignToBondRingDefinition(currentPersonalityOnSameSubstrate);

				if (!dp.belongsToRing(p)) dp.assignToBondRingDefinition(p);
			}
			else { // padpin type RDL or DIEESCAPE
				if (p != dp.getRouteGroup() ) {
				    if (ptype == Personality.Type.DIEESCAPE ) {
                        if ( dp.getType() == PinTemplate.Type.BUMPPAD)                        //  ONLY allow bumppads to be in this Strategy type.
                            dp.assignToRouteDefinition(p);
				    }
                    else {
                            if ( dp.getType() != PinTemplate.Type.BUMPPAD)
                                dp.assignToRouteDefinition(p);
                    }
				    
				}
			}
		}
	}
	/**
	 * Same assignment rules as addSelectedPortsToStrategy, applied only to pins that pass the
	 * power filter. Pins come from the selected hierarchical instances, and the set merges one pin
	 * selected through two paths.
	 */
	public static void addSelectedSinglePortsToStrategy(String pKeyStr) {
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();

		Selection s = design.getCurSelection();

		Personality p = Personality.getByKeyStr(db, pKeyStr);
		if (p == null) {
			ALog.logWarn("Invalid Personality '%s'.", new Object[] {pKeyStr});
			return;
		}
		HashSet<PinInstance> pins = new HashSet<PinInstance>();
		// skip pins whose substrate net belongs to a power personality
		s.getSelectedHierInsts(PinInstance.class).forEach( (tvn) -> {
			PinInstance dp1 = (PinInstance) tvn.getDbObject();
			DevicePath path = tvn.getPath();
			HierPin hp = new HierPin( path,  dp1);
			Net n = (Net) hp.getSubstrateNet();
			
			Personality personality = n.getPersonality();
			boolean addPin = true;
			if ( personality != null ) {
				// A pin is skipped only when its substrate net's personality has IS_POWER set to
				// true; a missing value keeps the pin.
				Boolean power =  (Boolean) Constraint.getValue(db, personality, Constraint.IS_POWER);
				if ( power != null && power.booleanValue() == true ) {
					addPin = false;  
				}
			}
			if (addPin) pins.add(dp1);
		});
		for (PinInstance dp : pins) {
			Personality.Type ptype = p.getType();
			if(ptype == Personality.Type.BONDRING) {
				Personality currentPersonalityOnSameSubstrate = dp.belongsToAnotherPersonalityOnSameDeviceTemplateAs(p);
				if (currentPersonalityOnSameSubstrate != null) dp.unAssignToBondRingDefinition(currentPersonalityOnSameSubstrate);

				if (!dp.belongsToRing(p)) dp.assignToBondRingDefinition(p);
			}
			else { // padpin type RDL or DIEESCAPE
				if (p != dp.getRouteGroup() ) {
				    if (ptype == Personality.Type.DIEESCAPE ) {
                        if ( dp.getType() == PinTemplate.Type.BUMPPAD)                        //  ONLY allow bumppads to be in this Strategy type.
                            dp.assignToRouteDefinition(p);
				    }
                    else {
                            if ( dp.getType() != PinTemplate.Type.BUMPPAD)
                                dp.assignToRouteDefinition(p);
                    }
				    
				}
			}
		}
	}
    /**
     * Only bond ring personalities are affected; for route groups the selected pins keep their
     * assignment.
     */
    public static void removeSelectedPortsToStrategy(String pKeyStr) {
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();
		Selection s = design.getCurSelection();
		Personality p = Personality.getByKeyStr(db, pKeyStr);
		if (p == null) {
			ALog.logWarn("Invalid Personality '%s'.", new Object[] {pKeyStr});
			return;
		}
		for (PinInstance dp : s.get(PinInstance.class)) {
			Personality.Type ptype = p.getType();
			if(ptype == Personality.Type.BONDRING) {
				if (dp.belongsToRing(p)) dp.unAssignToBondRingDefinition(p);
			}
		}
	}
	
	public static void selectPortsOfStrategy(String pKeyStr) {
		Design design = OrbitIO.getCurDesign();
		Db db = design.getDb();
		Selection s = design.getCurSelection();

		Personality p = Personality.getByKeyStr(db, pKeyStr);
		if (p == null) 
		{
			ALog.logWarn("Can not wire bond ring definition");
			return;
		}

		DeviceTemplate devTemp = p.getOwner();
		DevicePath devicePath = null;
		// The loop does not stop at a match, so when several substrate devices use the owning
		// template, the last one found supplies the path.
		for (DevicePath path : design.getDescendantDevices()) 
		{
			if ( path.getLast().getIsSubstrate() && path.getLast().getTemplate() == devTemp) 
			{
				devicePath = path;
			}
		}
		if (p.getType() == Personality.Type.BONDRING)
		{
			for (PinInstance port : PinInstance.getBondRingPins(p)) 
			{
				s.add(devicePath, port);
			}
		}
		else
		{
			for (PinInstance port : PinInstance.getRoutePins(p)) 
			{
				// Each route pin is selected at the first path of its device that passes through
				// that substrate device.
				Device subDevice = devicePath == null ? null : devicePath.getLast();
				final DevicePath portPath = port.getDevice().getAllPaths()
						.filter( (path) -> path.contains(subDevice)).findFirst().orElse(null);

				s.add(portPath, port);
			}
		}
		// Redraws the view so the new selection is shown.
		OrbitIO.getApp().refreshCurrentView(false);
	}

	public static boolean addWireBondRingDefinition(String name, String devTempKeyStr) {
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot add personality, no current database.");
			return false;
		}
		DeviceTemplate devTemp = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		// A ring is created only if the template has no BONDRING personality of that name;
		// otherwise a warning is logged and false is returned.
		Optional<Personality> personality = Personality.getPersonality(devTemp, Personality.Type.BONDRING, name);
		if (!personality.isPresent()) {
			
			Personality p = new Personality(devTemp, Personality.Type.BONDRING, name );
			db.add(p);
			return (true);
		}
		else
		{
			ALog.logWarn("Overwrite '%s', a personality by that name already exists.", new Object[] {name});
		}
		return (false);
	}
	
	@Deprecated
	public static boolean addWireBondRingDefintion(String name, String substrateName) 
	{
		// Deprecated form that looks the substrate up by name instead of by template key.
		Db db = OrbitIO.getCurDb();
		if (db == null) 
		{
			ALog.logError("Cannot add personality, no current database.");
			return false;
		}
		Substrate substrate = Substrate.getSubstrate(db, substrateName);
		Personality personality = Personality.getPersonality(substrate, Personality.Type.BONDRING, name);
		if (personality == null)
		{
			personality = new Personality(name, Personality.Type.BONDRING, substrate);
			db.add(personality);
			return true;
		} 
		else
		{
			ALog.logError("Cannot add '%s', a personality by that name already exists.", new Object[] {name});
		}
		return false;
	}

	
	public static boolean addRDLRouteGroupDefintionForDevTemp(String devTempKeyStr, String name) {
		return addRouteGroupDefinitionForDevTemp(devTempKeyStr, name, Personality.Type.RDL);
	}

	/**
	 * Returns false with an error when there is no database, no template for the key, or a
	 * personality of that type and name already exists.
	 */
	public static boolean addRouteGroupDefinitionForDevTemp(String devTempKeyStr, String name, Personality.Type type) 
	{
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot add personality, no current database.");
			return false;
		}
		
		DeviceTemplate devTemp = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, devTempKeyStr);
		if (devTemp == null) {
			ALog.logError("Cannot add personality, no DeviceTemplate found.");
			return false;
		}
		Optional<Personality> personality = Personality.getPersonality(devTemp, type, name);
		if (!personality.isPresent())
		{
			// Any non-NET group takes the color of a NET personality of the same name on the same
			// template if one exists, otherwise the next palette color; e.g. an RDL group "DDR"
			// next to a red NET personality "DDR" becomes red.
			personality = Personality.create(devTemp, type, name );
			// take the color of a net personality of the same name, if any
			if ( type != Personality.Type.NET ) { 
				if ( personality.isPresent() ) { 
					Optional<Personality> netP  = Personality.getPersonality(devTemp, Personality.Type.NET, name);
					if (netP.isPresent() ) personality.get().setColor( netP.get().getColor() );
					else personality.get().setColor( AUtil.colorFromString( Personality.nextColor() ) );
				}
			}
			return true;
		} else
		{
			ALog.logError("Cannot add '%s', a personality by that name already exists.", new Object[] {name});
		}

		return false;
	}

	/**
	 * Add the RDL Route Strategy for a substrate.
	 * @param substrateName
	 * @param name
	 * @return
	 */
	@Deprecated
	public static boolean addRDLRouteGroupDefintion(String substrateName, String name) {
		return addRouteGroupDefinition(substrateName, name, Personality.Type.RDL);
	}

	/*
	 * Adds the route group to every substrate template of the named substrate.
	 */
	@Deprecated
	public static boolean addRouteGroupDefinition(String substrateName, String name, Personality.Type type) {
		// Applies to each substrate template of the named substrate. The color callback runs only
		// when a personality is created, the error callback only when one already exists, and the
		// method returns true in both cases.
		Db db = OrbitIO.getCurDb();
		if (db == null) {
			ALog.logError("Cannot add personality, no current database.");
			return false;
		}
		Substrate substrate = Substrate.getSubstrate(db, substrateName);
		substrate.getSubstrateTemplates().forEach( devTemp  -> {
		    Personality.getOrCreate(devTemp, type, name, 
		                            (  createdPers  ) -> {
                                        Optional<Personality> netP = Personality.getPersonality(devTemp, type, name);
                                        if ( netP.isPresent() ) { 
                                            createdPers.setColor( netP.get().getColor() );
                                        } else {
                                            createdPers.setColor( AUtil.colorFromString( Personality.nextColor() ) );
                                        }
                                      }, 
                            
                            (existingPers) -> {
                                ALog.logError("Cannot add '%s', a personality by that name already exists.", 
                                              new Object[] {name});
                                } );
		});
		
		return true;
	}

	/**
	 * Expands or collapses paths shallower than stopDepth, with the root at depth 0; a stopDepth
	 * of 0 leaves the tree unchanged.
	 */
	public void expandAll(JTree tree, boolean expand, int stopDepth) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		expandAll(tree, new TreePath(root), expand, 0, stopDepth);
	}

	private void expandAll(JTree tree, TreePath parent, boolean expand, int depth, int stopDepth) {
		if (depth >= stopDepth) return;
		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			Enumeration<?> e = node.children();
			while (e != null && e.hasMoreElements()) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild( n );
				// Children are handled before the parent, and asking for them makes lazy nodes
				// populate.
				expandAll( tree, path, expand, depth + 1, stopDepth );
			}
		}
		if (expand) {
			tree.expandPath( parent );
		} else {
			tree.collapsePath( parent );
		}
	}

	/**
	 * Writes a csv report of the skew of each match length personality on the device.
	 * @param devicePathString device path
	 * @param fileName file to write
	 * @param layerName layer to measure on, may be empty
	 */
	public static void diffPairReport(String devicePathString, String fileName, String layerName) {
		// Collects the distinct match-length personalities of the device's nets, sorts them, and
		// writes one CSV row per personality followed by the average skew.
		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db);
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if (devicePath == null) {
			ALog.logError("'%s' is not a device path", new Object[] {devicePathString});
			return;
		}
		Device device = devicePath.getLast();
		Substrate s = device.getSubstrate();
		AMutableReference<Layer> layer = new AMutableReference<Layer>(null);
		// An empty layer name leaves the layer reference null; a name not found on the substrate
		// logs an error and writes nothing.
		if (!layerName.isEmpty()) {
			layer.set(s.getLayer(layerName));
			if (layer.get() == null) {
				ALog.logError("'%s' is not a layer on '%s'", new Object[] {layerName, s});
				return;
			}
		}
		// try-with-resources closes the stream on every exit; a file that cannot be opened is an
		// IOException and is logged.
		try (PrintStream ps = new PrintStream(new FileOutputStream(fileName))) {
			ps.println("Diff Pair Name,Skew,Routed");
			ArrayList<Personality> diffPairs = new ArrayList<Personality>();
			for (Net net : device.getNets()) {
				Personality p = net.getPersonality();
				if (p == null) continue;
				Boolean matchLength = (Boolean) Constraint.getValue(db, p, Constraint.NET_MATCHLENGTH);
				if (matchLength != null && matchLength && !diffPairs.contains(p)) diffPairs.add(p);
			}
			long skewSum = 0L;
			int skews = 0;
			Collections.sort(diffPairs);
			for (Personality personality : diffPairs) {
				ArrayList<Net> netsInPersonality = new ArrayList<Net>();
				ArrayList<Long> lengthsOfNetsInPersonality = new ArrayList<Long>();
				MutableBoolean hasWires = MutableBoolean.create(false);
				personality.getPersonalityMaps().forEach( pm -> {
					Net n = (Net) pm.getObject();
					netsInPersonality.add(n);
					long l = 0L;
					HierPin dpLast = null;
					// Only ports with a shape on the layer count. The first qualifying port is
					// kept in dpLast, and each later port adds the length of a wire joining it to
					// that port, or else the straight distance between them.
					for (HierPin hdp : NetMap.getConnectedDevicePathPorts(n, devicePath)) {
						PinInstance dp = (PinInstance) hdp.second;
						if (!dp.hasShapeOnLayer((Layer) layer.get())) continue;
						if (dpLast == null) {
							dpLast = hdp;
							continue;
						}
						// use the wire length if routed, else the straight distance
						Wire w = Wire.connects(dp, (PinInstance) dpLast.second);
						if (w != null) {
							hasWires.set(true);
							l += w.getLength();
							continue;
						}
						l += hdp.dist(dpLast);
					}
					lengthsOfNetsInPersonality.add(Long.valueOf(l));
				});
				// Skew is the absolute difference between the first two net lengths, e.g. 1200 and
				// 1150 give 50, converted to user units for output.
				long skew = Math.abs(lengthsOfNetsInPersonality.get(0).longValue()
				                     - lengthsOfNetsInPersonality.get(1).longValue());
				double skewUser = unit.toUser(skew);
				skewSum += skew;
				skews++;
				ps.println(personality.getName() + "," + skewUser + "," + hasWires);
			}
			if (skews > 0) {
				// The average divides the summed internal skews with integer division before
				// conversion, e.g. skews 50 and 25 give 37.
				ps.println("Average Skew," + unit.toUser(skewSum / skews));
			}
		} catch (IOException e) {
			ALog.logError(e);
		}
	}
}
