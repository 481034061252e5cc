package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.AColor;
import com.velvevik.acl.AHashArray;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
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
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.Permuter;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.router.BundleRoutePrep;
import com.velvevik.orbit.automation.router.InteractiveFilteredPortSelectMode;
import com.velvevik.orbit.automation.router.RouterConnectionOptimizer;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.ui.MountingMgmtDlg;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_views.RoutingViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.route_edit.InteractiveRouteEditMode;
import com.velvevik.tools.dbexplorer.DBEResources;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class is the actual RouteQueue. Each row displays a request to
 * connect two pads.
 */
@SuppressWarnings("serial")
public class RouteQueue extends JPanel {

  /**
   * Weak keys let a Personality that is no longer referenced elsewhere drop out of the map
   * together with its personalizer. The map is static, so every queue instance shares it; a lookup
   * for a personality that was never registered returns null, and most callers use that result
   * straight away.
   */
  static protected WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();

    /**
     * Null arguments are ignored without a message; registering a second personalizer for the same
     * personality replaces the first one.
     */
    public static void addToRoutePersonalizerHash(Personality p, RoutePersonalizer rp) {
        if (p != null && rp != null) {
            mPersonality2Personalizer.put(p, rp);
        }
    }

    /**
     * Empties the shared map for every queue; lookups afterwards get null until personalities are
     * registered again, except in addAPort, which registers an RDLPersonalizer on demand.
     */
    public static void clearRoutePersonalizerHash() {
        mPersonality2Personalizer.clear();
    }

    /**
     * Side of the bundle that the rake pattern runs along, derived in activateProperArrows from
     * the angle of the line through the first and last rake points; it decides which arrow buttons
     * are live and which way the sequence moves iterate.
     */
    public enum RouteSides {
        N, S, E, W
    };

    protected JTable mRouteQueueTable;
    /**
     * Created in both layouts but placed in the panel only in the non-simple layout; showMeChanged
     * reads its state in either case.
     */
    protected JCheckBox mShowMeMode;
    protected JCheckBox mCompact;
    protected JCheckBox mZoomToAllCB;
    /**
     * The swap, add/remove/highlight, optimize and net-swapping controls below are created only in
     * the non-simple layout and stay null in the simple one.
     */
    protected JButton mSwapTo;
    protected JButton mSwapFrom;
    protected JButton mAddSelectedTo;
    protected JButton mRemoveSelectedTo;
    protected JButton mHighlightSelected;

    protected JButton mOptimize;
    protected JButton mRoute;
    protected JCheckBox mDissallowNetSwapping;
    /**
     * Holds the to-pin type, the from-pin type and null, in that order; null stands for both types
     * and is rendered as "Both".
     */
    protected JComboBox<PinTemplate.Type> mSelectPinFilter;

    /**
     * Created only in the non-simple layout; reroute and mUnRouteAction read it only when mSimple
     * is false, because the simple layout always removes vias.
     */
    protected JCheckBox mRemoveViasWhenDeletingWires;

    /**
     * The four sequence arrows, mFat, mSkinny and mWarp exist only in the simple layout;
     * activateProperArrows decides which arrows are enabled and which sequence listener each one
     * carries.
     */
    protected JButton mSeqUpButton;
    protected JButton mSeqDnButton;
    protected JButton mSeqRtButton;
    protected JButton mSeqLtButton;
    protected JButton mFat;
    protected JButton mSkinny;
    protected JButton mWarp;

    protected JLabel mMatchedLabel;
    protected JLabel mStatus;

    /**
     * Written by activateProperArrows; the sequence move actions read it to choose the order in
     * which selected rows are processed and whether the restored selection moves up or down.
     */
    protected RouteSides mDirection;

    protected RegexFilterField mFilterField;

    /**
     * Table model whose row list is the working copy of the connections; buildTableFromSchedConn
     * rebuilds it wholesale after most database changes.
     */
    public RouteQueueModel mRouteQueueModel;
	// ===========================================================================
	// Member variables
	// ===========================================================================
	// Singleton RouteQueue object.
	public static RouteQueue theRouteQueue = null;
    /**
     * Installed on the design canvas by RouteQueueOverlay.addNotify in the simple layout and taken
     * off again in its removeNotify.
     */
    protected CrossProbingMouseAdapter crossProbingMouseAdapter = null;
    /**
     * Overlay painted over the design view; created in the constructor, detached and nulled in
     * removeNotify, and added back when an interactive route edit mode is uninstalled.
     */
    protected RouteQueueOverlay rqo;
    protected boolean mInCanvasFindMode = false;

    /**
     * The header's original renderer, captured before ColumnHeaderRender is put on each column, so
     * the custom renderer can delegate the basic header look to it.
     */
    protected TableCellRenderer tcr;


    // helps update table on undo
    protected class HistoryListener extends DbHistory.ListenerAdapter {

        /**
         * Undo or redo can delete or recreate SchedConn objects, so the row list, which holds
         * direct references to them, is rebuilt from the database before the panel repaints.
         */
        @Override
        public void endUndoRedo(boolean isRedo) {
            mRouteQueueModel.buildTableFromSchedConn();
            updateUI();
        }
    }

    /**
     * Non-null once addNotify has registered the listeners; it doubles as the guard that keeps a
     * repeated addNotify from registering a second set.
     */
    protected HistoryListener mHL = null;


    /**
     * Its react method does nothing; the listener is only registered with Bundle in addNotify and
     * removed in removeNotify.
     */
    class ABundleChangedListener implements Bundle.Listener {

        @Override
        public void react(String started) {

        }

    }

    /**
     * Registers the history, bundle and rule-set listeners the first time the panel becomes
     * displayable. mHL is tested first, so any later call returns right after the superclass call
     * without touching the listeners.
     */
    @Override
    public void addNotify() {
        super.addNotify();

        if (mHL != null) return;
        // Assumes a current database exists; a null from getCurDb would throw here before any
        // listener is installed.
        DbHistory h = OrbitIO.getCurDb().getHistory();
        mHL = new HistoryListener();
        h.addListener(mHL);

        mInteractiveEditModeListener = new InteractiveEditModeListener();

        mBundleChangeListener = new ABundleChangedListener();
        Bundle.addBundleChangedListener(mBundleChangeListener);
        mRuleSetListener = new RuleSetListener();
        // Only REMOVING events are requested, the same single event type that removeNotify passes
        // when it unregisters the listener.
        DbClass clazz = OrbitIO.getCurDb().getDbClass("RuleSet");
        clazz.addObjectListener(mRuleSetListener,
                new DbClass.DbObjectEventType[]{DbClass.DbObjectEventType.REMOVING});
    }

    /**
     * Reacts to a rule set being removed by an ordinary edit; removals replayed during undo or
     * redo are skipped, and endUndoRedo rebuilds the table once that replay finishes.
     */
    protected class RuleSetListener extends DbClass.DbObjectAdapter {
        @Override
        public boolean removingObject(DbClass.ObjectRemove remove) {
            if (!remove.getDbObject().getDb().getHistory().isInUndoRedo()) {
                RuleSet rs = (RuleSet) remove.getDbObject();
                validateMissingRuleSet(rs);
            }
            // Returns true whether or not the removal was passed to validateMissingRuleSet.
            return true;

        }
    }

    ;

    /**
     * Empty hook run when a rule set is removed outside undo and redo; subclasses override it to
     * react to the removed rule set.
     */
    protected void validateMissingRuleSet(RuleSet rs) {
        // guts by subclass;
    }

    /**
     * Undoes what the constructor and addNotify set up: overlay, pin selection mode, history,
     * bundle and rule-set listeners. It also clears theRouteQueue, so static command methods that
     * test it become no-ops, and refreshes the view so the overlay drawing disappears.
     */
    @Override
    public void removeNotify() {
        super.removeNotify();

        DesignView2D view = (DesignView2D) OrbitIO.getCurView();
        // The null check lets the panel detach while no design view is open.
        if (view != null) {
            view.removeOverlay(rqo);
        }
        if (mPinSelectMode != null) {
            mPinSelectMode.iAmUninstallingMySelf();
        }
        Db db = OrbitIO.getCurDb();
        if (db != null) {
            DbHistory h = db.getHistory();
            if (h != null) {
                h.removeListener(mHL);
            }
        }

        if (mBundleChangeListener != null) {
            Bundle.remBundleChangedListener(mBundleChangeListener);
            mBundleChangeListener = null;
        }

        if (db != null && mRuleSetListener != null) {
            DbClass clazz = db.getDbClass(com.velvevik.acl.db.std.RuleSet.class);
            clazz.removeObjectListener(mRuleSetListener,
                    new DbClass.DbObjectEventType[]{DbClass.DbObjectEventType.REMOVING});
            mRuleSetListener = null;
        }
        // Clearing the singleton before refreshCurrentView means code that tests theRouteQueue for
        // null already treats the queue as gone during that repaint.
        theRouteQueue = null;
        rqo = null;
        OrbitIO.getApp().refreshCurrentView(false);
    }

    // get information about the columns

    protected class RouteQueueCol {
        /**
         * Column descriptor holding display order, title and a maximum width; foundWidth and
         * startWidth keep their default of zero after construction.
         */
        int order;
        String name;
        int maxWidth;
        int foundWidth;
        int startWidth;

        public RouteQueueCol(int order, String name, int maxWidth) {
            this.order = order;
            this.name = name;
            this.maxWidth = maxWidth;
        }

    }

    // holds the coordinates of a rake together with its port

	protected class Rake
	{
		/**
		 * Point of the bundle's rake pattern, in the bundle template's coordinates, picked by the
		 * connection's order in the bundle.
		 */
		protected APoint2D p;
		/**
		 * Port at that rake slot: the bundle connection's A port on the fixed side, its B port on
		 * the free side.
		 */
		protected HierPort hp;

		public Rake(APoint2D p, HierPort hp)
		{
			this.p = p;
			this.hp = hp;
		}
	}

    // row of information for each net routing in the queue.
	// An inner class that is used for maintaining the row data of the SchedConn
	// model table.
	protected class RouteQueueRow
	{
		// The highest subset Personality of the SchedConn.
		Personality per;
		// The SchedConn of interest.
		SchedConn fromto;
		// The toggled flag of the row indicating if the row is selected.
		boolean toggleFlag;
		// The routing template of the row.
		DeviceTemplate routingTemplate;

		// Whether the row is in edit mode.
		@SuppressWarnings("unused")
		boolean editing = false;

		// Returns the substrate net of HierPort A, or null if HierPort A has
		// no port.
		public Net getNet()
		{
			// Both the HierPort and its port are checked, so a half-set A side gives null instead
			// of a call to getSubstrateNet on an unresolved port.
			if (this.fromto.getHierPortA() != null && this.fromto.getHierPortA().getDPort() != null)
				return this.fromto.getHierPortA().getSubstrateNet();
			else
				return null;
		}
	}

    ;

    /**
     * Column indices; defineColumns rewrites them for the simple layout, where the to-pad and
     * length columns do not exist and are set to 1000 so no real column index ever equals them.
     */
    protected int routeStatusColumn = 0;
    protected int ignoreRouteColumn = 1;
    protected int netNameColumn = 2;
    protected int fromPadNameColumn = 3;
    protected int toPadNameColumn = 4;
    protected int lengthNameColumn = 5;
    protected int hintThreatenColumn = 6;
    protected int ruleNameColumn = 7;

    /**
     * Copy of the connection whose to-pin is being reassigned, made by doNewToPinSelection before
     * the selection mode starts.
     */
    SchedConn changingSchedConn = new SchedConn();

    // column names

    protected static final String COLROUTESTATUS = "Status";

    protected static final String COLIGNORE = "Fixed";
    /**
     * COLNET, COLFROMPAD and COLTOPAD are per-instance and not final because the constructor
     * extends them with each personalizer's names before defineColumns copies them into
     * columnNames.
     */
    protected String COLNET = "Net";
    protected String COLFROMPAD = "From Pad";
    protected String COLTOPAD = "To Pad";
    protected static final String COLRULNAME = "Rule Set";
    protected static final String COLLENGTH = "Length";
    protected static final String COLHINT = "Cross";

    // menu item names

    protected static final String SORTA = "Sort Ascending";
    /**
     * The header popups and the cell renderer compare against literal strings equal to these
     * constants, so changing a constant's text alone does not change what those menus and
     * comparisons use.
     */
    protected static final String SORTD = "Sort Descending";
    protected static final String SHOWNET = "Show Net Name";
    protected static final String SHOWDEVICE = "Show Device Name";
    protected static final String SHOWPATH = "Show Path Name";
    protected static final String SHOWPIN = "Show Pin Name";
    protected static final String SHOWMLENGTH = "Show Manhatten Length";
    protected static final String SHOWRLENGTH = "Show Route Length";
    protected static final String SHOWRES = "Show Route Resistance";
    protected static final String SHOWEFF = "Show Route Efficiency";

    protected static final String FIXALL = "Fix All";
    protected static final String FREEALL = "Free All";
    protected static final String SELECTMODE = "Highlight Mode";

    /**
     * Default display modes: the from-pad column shows device names and the to-pad column net
     * names until changed through the header popups.
     */
    protected String fromPadShowMode = SHOWDEVICE;
    protected String toPadShowMode = SHOWNET;
    protected String lengthMode = SHOWMLENGTH;

    /**
     * Column whose header popup was opened last; setColMode uses it to decide which pad column's
     * mode a menu choice changes.
     */
    protected int curEditCol;
    protected int curStartPin;


    protected Font stdFont;

    /**
     * Used only for personalities without a bundle: buildTableFromSchedConn replaces it with a
     * sequence order derived from the rake angle whenever a bundle exists.
     */
    protected DisplayOrder displayOrder = DisplayOrder.NetNameAscending;

    /**
     * Row under the mouse when the table popup opened; the popup's row actions and
     * ChangeToPinAssignment read the row at this index, not the current selection.
     */
    int mCurRow;
    /**
     * Port under the cursor during a to-pin reassignment; the renderer shows it in blue on the row
     * whose editing flag is set.
     */
    HierPort editingToPin = null;

    /**
     * Keys of the values stored on each SchedConn; getPriority, setPriority, getIgnore and
     * setIgnore spell out the same strings literally.
     */
    public final static String FLDNAME_PRIORITY = "RouteQueue.Priority";
    public final static String FLDNAME_IGNORE = "RouteQueue.Ignore";

    // for interactive mode

    InteractiveFilteredPortSelectMode mPinSelectMode = null;

    /**
     * Progress listeners registered with static loaders in the constructor; they rewrite the
     * Optimize and Route button texts while those operations run.
     */
    protected RouterConnectionOptimizer.LoadListener mOptimizerListener;
    protected SingleLayerRouter.LoadListener mRouteProgressListener;

    /**
     * When an interactive route edit mode ends, this listener detaches itself from it and puts the
     * queue overlay back on the current view.
     */
    class InteractiveEditModeListener implements AbstractViewMode.ViewModeListener {


        public void modeUninstalled() {
            mInteractiveRouteEditMode.removeViewModeListener(this);
            mInteractiveRouteEditMode = null;
            // restore the overlay once the edit mode exits
            DesignView2D view = (DesignView2D) OrbitIO.getCurView();
            if (view != null)
                view.addOverlay(rqo);
        }

        public void modeInstalled() {

        }
    }

    protected InteractiveEditModeListener mInteractiveEditModeListener;
    /**
     * Edit mode this listener is attached to; modeUninstalled clears it.
     */
    InteractiveRouteEditMode mInteractiveRouteEditMode = null;
	/**
	 * Static, so every queue instance shares it; RouteQueueSelectionListener sets it while a
	 * deferred selection update is pending and ignores selection events until that update clears
	 * it.
	 */
	protected static           boolean    selectionChanging = false;
	/**
	 * Remembers the Zoom To checkbox between instances; a new queue starts with the last state and
	 * zooms at once if it was checked.
	 */
	protected static boolean mZoomToAllStatus = false;

  /**
   * True when the first personality is not of type RDL; it selects the compact layout with bundle
   * sequence arrows, six columns instead of eight, and several simple-only branches.
   */
  protected boolean mSimple;
    /**
     * Whether this queue was opened on the fixed side; it labels the warp button, and mWarpAction
     * passes its inverse to prepareForRouting.
     */
    protected boolean mIsFixed;
    /**
     * Static, so the choice between substrate and topmost net names carries into later queue
     * instances and also decides the net column title when the constructor runs.
     */
    static boolean showSubstrateNetName = true;
	/**
	 * Static: each constructor replaces it, so every instance and the static command methods work
	 * on the personalities of the most recently built queue.
	 */
	protected static LinkedList<String> mPerStrList = new LinkedList<String>();
    /**
     * Icons of the simple-layout sequence buttons.
     */
    public static final Icon ICON_ARROW_UP = DBEResources.ICON_ARROW_UP;
    public static final Icon ICON_ARROW_DN = DBEResources.ICON_ARROW_DN;
    public static final Icon ICON_ARROW_RT = DBEResources.ICON_ARROW_RT;
    public static final Icon ICON_ARROW_LT = DBEResources.ICON_ARROW_LT;

	// ===========================================================================
	// Class variables
	// ===========================================================================
	/**
	 * The valid display orders for the SchedConn rows.
	 */
	public enum DisplayOrder
	{
		// Order by worst case length, SchedConns without a length last.
		RouteOrder,
		// Order by Net name ascending.
		NetNameAscending,
		// Order by Net name descending.
		NetNameDescending,
		// SchedConns that are ALL complete are listed first, PARTIALs listed
		// next, and the NONEs are listed last.
		CompletionStatusAscending,
		// The opposite order of CompletionStatusAscending.
		CompletionStatusDescending,
		// Orders the SchedConns with respect to Rule Name
		RuleNameAscending,
		// The opposite order of RuleNameAscending.
		RuleNameDescending,

		//Display in inverse sequence order, higher at the top. 
		SeqOrder,

		//Display in sequence order, lower at the top. 
		SeqOrderAscending
	}

	// An enum that is used for differentiating the status of a SchedConn, may
	// it be without routing and thus NONE type, partially routed but not
	// completely possibly miss by one path between the pins and the port and
	// thus a PARTIAL type, and finally all paths exist and is then a ALL type.
	public enum CompletionStatus
	{
		/**
		 * Declaration order fixes the ordinals All=0, Partial=1, None=2; SchedConnDisplaySorter
		 * subtracts them, so ascending status order lists All first and reordering these constants
		 * would change that sort.
		 */
		All, Partial, None
	}
	/**
	 * TreeMap keeps plugin buttons in name order; static, so registrations apply to every queue
	 * built afterwards.
	 */
	private static Map<String, String> mPluginRouter = new TreeMap<>();

    /**
     * Registering an existing name replaces its command; queues already built keep the buttons
     * they created.
     */
    public static void registerRouter(String name, String cmd) {
        mPluginRouter.put(name, cmd);
    }
    /**
     * Header titles in column order; filled once by defineColumns and read by the model for the
     * column count and names.
     */
    protected LinkedList<String> columnNames = new LinkedList<String>();
    protected ABundleChangedListener mBundleChangeListener = null;

    protected RuleSetListener mRuleSetListener = null;

	/**
	 * Listens to the table's selection model. Re-entrant changes are skipped
	 * while an update is pending; the update itself runs later on the event
	 * queue and clears the flag when done.
	 */
	public class RouteQueueSelectionListener implements ListSelectionListener
	{
		public RouteQueueSelectionListener()
		{
		}

		public void valueChanged(ListSelectionEvent e)
		{
			if (selectionChanging)
			{
				return;
			}
			// The flag is set before scheduling, so further selection events, including those
			// caused by the deferred work itself, are dropped until it finishes.
			selectionChanging = true;
			// Deferred with invokeLater so the work sees the final selection once Swing has
			// finished processing the current change.
			EventQueue.invokeLater(() ->
			{
				// Arrows are set up first because updateSelectionChangedStatus only disables
				// sequence arrows and relies on activateProperArrows to have enabled the right
				// ones.
				activateProperArrows();
				rebuildPrimSecondList();
				updateSelectionChangedStatus();
				selectionChanging = false;
			});
		}
	}

	/**
	 * Thin listeners that pass button clicks to the methods doing the work; fatListener and
	 * skinnyListener share those methods with the K and M key actions.
	 */
	protected ActionListener mReRouteAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			reroute();
		}
	};

	protected ActionListener mSwapToPinAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			swapToPins();
		}
	};

	protected ActionListener mSwapIOAction = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			swapFromPins();
		}
	};

	protected ActionListener fatListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			fatProcess();
		}
	};

	protected ActionListener skinnyListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			skinnyProcess();
		}
	};

	protected ActionListener mShowMeChanged = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			showMeChanged();
		}
	};

	/**
	 * Builds the whole panel. pKeyStrList must be non-empty and every key must name a Personality
	 * with a registered personalizer, otherwise a NullPointerException is raised while the column
	 * titles are assembled. isFixedSide labels the warp button and is kept in mIsFixed.
	 */
	public RouteQueue(final List<String> pKeyStrList, final boolean isFixedSide) {
		mPerStrList = new LinkedList<>(pKeyStrList);
		mIsFixed = isFixedSide;
		// Only the first personality decides the layout and supplies the labels of the highlight
		// and assignment controls.
		final Personality firstPers = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, mPerStrList.getFirst());

		mSimple = !firstPers.getType().equals(Personality.Type.RDL);
		if (mSimple) {
			displayOrder = DisplayOrder.SeqOrder;
		}

		// showSubstrateNetName is static, so an earlier queue's choice of topmost net names
		// changes this queue's net column title.
		if (!showSubstrateNetName) {
			COLNET = "Topmost " + COLNET;
		}
		// Each personality's column names are appended after a slash unless the title already
		// contains them. The test is on substrings: with personalizer names "Bump" and "Bump" the
		// title becomes "From Pad/Bump", and a name such as "Pad" is never appended because "From
		// Pad" already contains it.
		for (String s : pKeyStrList) {
			final Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
			final String fromName = mPersonality2Personalizer.get(per).getColumnFromName();
			final String toName = mPersonality2Personalizer.get(per).getColumnToName();
			if (!COLFROMPAD.contains(fromName)) {
				COLFROMPAD = COLFROMPAD + "/" + fromName;
			}
			if (!COLTOPAD.contains(toName)) {
				COLTOPAD = COLTOPAD + "/" + toName;
			}
		}
		// Strips a leading slash, which appears only when a title was empty before names were
		// appended.
		if (COLFROMPAD.startsWith("/")) {
			COLFROMPAD = COLFROMPAD.replaceFirst("/", "");
		}
		if (COLTOPAD.startsWith("/")) {
			COLTOPAD = COLTOPAD.replaceFirst("/", "");
		}
		// Column titles must be final before the model is created, since the model reads
		// columnNames for its column count.
		defineColumns();

		// This constructor loads no rows; they arrive through the Cp command issued after the
		// table is built.
		mRouteQueueModel = new RouteQueueModel(pKeyStrList);

		GridBagManager layout = new GridBagManager(this);
		GridBagConstraints gridFillCS = new GridBagConstraints();
		gridFillCS.fill = GridBagConstraints.HORIZONTAL;
		gridFillCS.insets = new Insets(2, 4, 2, 4);

		mShowMeMode = new JCheckBox("Highlight Mode");

		// The checkbox font is the base from which the status label and the optimizer progress
		// text derive their smaller sizes.
		stdFont = mShowMeMode.getFont();
		if (!mSimple) {
			String label = mPersonality2Personalizer.get(firstPers).getFromPinTypeName() + "/" + mPersonality2Personalizer.get(firstPers).getToPinTypeName() + " Highlight";
			layout.pushFillX(label);
			layout.add(mShowMeMode);

			// The renderer and doCanvasFindMode compare these items with == against the same
			// personalizer's type objects.
			PinTemplate.Type[] pinTypes = new PinTemplate.Type[] { mPersonality2Personalizer.get(firstPers).getToPinType(), mPersonality2Personalizer.get(firstPers).getFromPinType(), null };
			mSelectPinFilter = (JComboBox<PinTemplate.Type>) layout.add(new JComboBox<PinTemplate.Type>(pinTypes));
			mSelectPinFilter.setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int idx, boolean isSelected, boolean hasFocus) {
					super.getListCellRendererComponent(list, value, idx, isSelected, hasFocus);
					if (value == null) {
						setText("Both");
						setIcon(null);
					} else if (value == mPersonality2Personalizer.get(firstPers).getToPinType()) {
						setText(mPersonality2Personalizer.get(firstPers).getToPinTypeName());
						setIcon(mPersonality2Personalizer.get(firstPers).toPadIcon());
					} else if (value == mPersonality2Personalizer.get(firstPers).getFromPinType()) {
						setText(mPersonality2Personalizer.get(firstPers).getFromPinTypeName());
						setIcon(mPersonality2Personalizer.get(firstPers).fromPadIcon());
					}
					return this;
				}
			});
			// Both the filter choice and the checkbox rerun showMeChanged, which installs or
			// updates the canvas pin selection for the chosen type.
			mSelectPinFilter.addActionListener(mShowMeChanged);
			mShowMeMode.addActionListener(mShowMeChanged);

			layout.newline();
			mAddSelectedTo = new JButton("Add Highlighted");
			layout.add(mAddSelectedTo, gridFillCS);
			mAddSelectedTo.addActionListener(mAddSelectedPorts);
			mRemoveSelectedTo = new JButton("Remove Highlighted");
			layout.add(mRemoveSelectedTo, gridFillCS);
			mRemoveSelectedTo.addActionListener(mRemoveSelectedPorts);

			layout.newline();
			mHighlightSelected = new JButton("Highlight Selected " + mPersonality2Personalizer.get(firstPers).getFromPinTypeName() + " or " + mPersonality2Personalizer.get(firstPers).getToPinTypeName());
			layout.add(mHighlightSelected, gridFillCS, 2);
			mHighlightSelected.addActionListener(mHighligthSelectedAction);

			layout.addFillX();
			layout.popNl();

			// Section title naming the from and to columns; with personalizer names Bump and Pad
			// it reads "Assign Bump to Pad".
			layout.pushFillX("Assign " + mPersonality2Personalizer.get(firstPers).getColumnFromName() + " to " + mPersonality2Personalizer.get(firstPers).getColumnToName());
			layout.newline();
			mOptimize = new JButton("Optimize " + mPersonality2Personalizer.get(firstPers).getColumnToName() + " Assignments");
			layout.add(mOptimize);
			mOptimize.addActionListener(mOptimizeAction);
			layout.newline();

			mDissallowNetSwapping = new JCheckBox("Don't Allow Changing Nets On " + mPersonality2Personalizer.get(firstPers).getColumnToName());
			mDissallowNetSwapping.setToolTipText("Useful in a fixed netlist scenario, for multiple power " + mPersonality2Personalizer.get(firstPers).getColumnToName().toLowerCase());
			layout.add(mDissallowNetSwapping);

			layout.addFillX();
			layout.popNl();
		}

		layout.pushFillX("Route");
		// Present in both layouts; mRouteProgressListener rewrites its text with the router's
		// percentage.
		mRoute = new JButton("Feasibility Route");
		layout.add(mRoute, GridBagManager.FILLX);
		mRoute.addActionListener(mReRouteAction);

		JButton mUnRoute = new JButton(mUnRouteAction);
		layout.add(mUnRoute, GridBagManager.FILLX);

		if (!mSimple) {
			JButton mResort = new JButton(mResortAction);
			layout.add(mResort, GridBagManager.LEFT);
		}

		layout.addFillX();

		// One button per registered plugin router, in name order.
		if (!mPluginRouter.isEmpty()) {
			layout.newline();
			for (Map.Entry<String, String> e : mPluginRouter.entrySet()) {
				layout.add(new JButton(new ActionPluginRouter(e.getKey(), e.getValue())), GridBagManager.FILLX);
			}
		}

		layout.pop();
		layout.newline();

		layout.pushFillX("Constraints");
		JButton editConstraints = new JButton(mEditConstraints);
		layout.add(editConstraints, GridBagManager.LEFT);
		JButton createRule = new JButton(mCreateRule);
		layout.add(createRule, GridBagManager.LEFT);

		layout.addFillX();
		layout.pop();
		layout.newline();

		if (!mSimple) {
			layout.pushFillX("Options");
			mRemoveViasWhenDeletingWires = new JCheckBox("Remove Vias when deleting wires");
			mRemoveViasWhenDeletingWires.setToolTipText("If selected, associated vias will be removed when deleting wires");

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 0.1;
			layout.add(mRemoveViasWhenDeletingWires, gbc, 3);
			layout.pop();
			layout.newline();
		}

		if (!mSimple) {
			layout.pushFillX("Operate - Schedule Connection");
			mSwapFrom = new JButton("Swap " + mPersonality2Personalizer.get(firstPers).getColumnFromName());
			layout.add(mSwapFrom);
			mSwapFrom.addActionListener(mSwapIOAction);

			mSwapTo = new JButton("Swap " + mPersonality2Personalizer.get(firstPers).getColumnToName());
			layout.add(mSwapTo);
			mSwapTo.addActionListener(mSwapToPinAction);

			layout.add("Find Net:");
			mFilterField = (RegexFilterField) layout.add(new RegexFilterField(mFilterListener), GridBagManager.FILLX.noInsets());

			mMatchedLabel = new JLabel("");
			layout.add(mMatchedLabel);

			layout.pop();
			layout.newline();
		} else {
			layout.pushFillX("Operate - Schedule Connection");
			// Cloned so anchoring labels to the west leaves gridFillCS unchanged for the buttons
			// that still use it.
			GridBagConstraints gbc = (GridBagConstraints) gridFillCS.clone();
			gbc.anchor = GridBagConstraints.WEST;
			layout.add(new JLabel("Breakout width:"), gbc);
			mFat = new JButton("+");
			mSkinny = new JButton("-");

			mFat.addActionListener(fatListener);
			mSkinny.addActionListener(skinnyListener);

			UIUtil.makeSmallButton(mFat);
			UIUtil.makeSmallButton(mSkinny);

			layout.add(mFat, gridFillCS);
			layout.add(mSkinny, gridFillCS);
			layout.newline();

			mSeqLtButton = new JButton(ICON_ARROW_LT);
			mSeqUpButton = new JButton(ICON_ARROW_UP);
			mSeqRtButton = new JButton(ICON_ARROW_RT);
			mSeqDnButton = new JButton(ICON_ARROW_DN);

			UIUtil.makeSmallButton(mSeqLtButton);
			UIUtil.makeSmallButton(mSeqUpButton);
			UIUtil.makeSmallButton(mSeqRtButton);
			UIUtil.makeSmallButton(mSeqDnButton);

			layout.add(new JLabel("Move connections:"), gbc);
			layout.add(mSeqLtButton, GridBagManager.LEFT);
			layout.add(mSeqUpButton, GridBagManager.LEFT);
			layout.add(mSeqRtButton, GridBagManager.LEFT);
			layout.add(mSeqDnButton, GridBagManager.LEFT);
			layout.addFillX();
			layout.newline();
			layout.popNl();

			layout.pushNoFill();
			// The warp button names the opposite side, since mWarpAction prepares routing for the
			// side this queue is not on.
			String warpString = isFixedSide ? "Jump to Free Side" : "Jump to Fixed Side";
			mWarp = new JButton(warpString);
			layout.add(mWarp);
			mWarp.addActionListener(mWarpAction);

			mZoomToAllCB = new JCheckBox("Zoom To", mZoomToAllStatus);
			// Checking the box zooms immediately; the state is stored in the static
			// mZoomToAllStatus either way.
			mZoomToAllCB.addActionListener(e -> {
				if (mZoomToAllCB.isSelected()) {
					zoomToRouteRegion();
				}
				mZoomToAllStatus = mZoomToAllCB.isSelected();
			});
			layout.add(mZoomToAllCB);

			layout.newline();
			layout.popNl();
		}

		// The model's getValueAt returns null for every cell; RouteQueueCellRenderer, installed
		// below for Object, draws each cell from the row's SchedConn instead.
		mRouteQueueTable = new JTable();

		JTableHeader jth = mRouteQueueTable.getTableHeader();
		tcr = jth.getDefaultRenderer();

		// Widths are multiples of the width of 'm'; with an 8-pixel 'm' the status and fixed
		// columns are held at 16 pixels and the net column starts at 160.
		FontMetrics metrics = getFontMetrics(getFont());
		int columnWidth = metrics.charWidth('m');

		int desireWidth = 16;
		int desiredHeight = 200;

		mRouteQueueTable.setPreferredScrollableViewportSize(new Dimension(desireWidth * columnWidth, desiredHeight));

		mRouteQueueTable.setFillsViewportHeight(true);
		mRouteQueueTable.setRowSelectionAllowed(false);

		mRouteQueueTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		// The model must be set before the columns are fetched, because JTable creates its column
		// model from the model's column count.
		mRouteQueueTable.setModel(mRouteQueueModel);
		mRouteQueueTable.addMouseListener(new TableButtonMouseListener(mRouteQueueTable));

		HeaderPopupListener headerListener = new HeaderPopupListener();
		mRouteQueueTable.getTableHeader().addMouseListener(headerListener);

		mRouteQueueTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		mRouteQueueTable.getSelectionModel().addListSelectionListener(new RouteQueueSelectionListener());

		ColumnHeaderRender chr = new ColumnHeaderRender();
		// Each column's identifier is its index as an Integer.
		TableColumn col = mRouteQueueTable.getColumnModel().getColumn(routeStatusColumn);
		col.setPreferredWidth(2 * columnWidth);
		col.setMaxWidth(2 * columnWidth);
		col.setIdentifier(routeStatusColumn);
		col.setResizable(false);
		col.setHeaderRenderer(chr);

		col = mRouteQueueTable.getColumnModel().getColumn(ignoreRouteColumn);
		col.setPreferredWidth(2 * columnWidth);
		col.setMaxWidth(2 * columnWidth);
		col.setIdentifier(ignoreRouteColumn);
		col.setResizable(false);
		col.setHeaderRenderer(chr);

		col = mRouteQueueTable.getColumnModel().getColumn(netNameColumn);
		col.setPreferredWidth(20 * columnWidth);
		col.setIdentifier(netNameColumn);
		col.setHeaderRenderer(chr);

		col = mRouteQueueTable.getColumnModel().getColumn(fromPadNameColumn);
		col.setPreferredWidth(8 * columnWidth);
		col.setIdentifier(fromPadNameColumn);
		col.setHeaderRenderer(chr);

		// The to-pad and length columns exist only in the eight-column layout; in the simple
		// layout their index fields hold 1000.
		if (!mSimple) {
			col = mRouteQueueTable.getColumnModel().getColumn(toPadNameColumn);
			col.setPreferredWidth(8 * columnWidth);
			col.setIdentifier(toPadNameColumn);
			col.setHeaderRenderer(chr);

			col = mRouteQueueTable.getColumnModel().getColumn(lengthNameColumn);
			col.setIdentifier(lengthNameColumn);
			col.setHeaderRenderer(chr);
		}
		
		// The rule and cross columns exist in both layouts, at indices 7 and 6, or 5 and 4 in the
		// simple layout.
		col = mRouteQueueTable.getColumnModel().getColumn(ruleNameColumn);
		col.setIdentifier(ruleNameColumn);
		col.setHeaderRenderer(chr);
		
		col = mRouteQueueTable.getColumnModel().getColumn(hintThreatenColumn);
		col.setIdentifier(hintThreatenColumn);
		col.setHeaderRenderer(chr);

		// Set up default renderers
		mRouteQueueTable.setDefaultRenderer(Object.class, new RouteQueueCellRenderer());

		// Row selection is turned back on after the column setup; only whole rows can be selected,
		// never columns.
		mRouteQueueTable.setRowSelectionAllowed(true);
		mRouteQueueTable.setColumnSelectionAllowed(false);

		// Create the scroll pane and add the table to it.
		JScrollPane scrollPane = new JScrollPane(mRouteQueueTable);

		// Add the scroll pane to this panel.
		layout.add(scrollPane, GridBagManager.FILLALL);
		layout.newline();
		mStatus = new JLabel("Status");
		mStatus.setFont(stdFont.deriveFont(stdFont.getSize() - 4.0f));
		layout.add(mStatus);

		// The singleton must be set before the Cp command below, which reaches this panel through
		// theRouteQueue.
		theRouteQueue = this;

		// Loads the rows through the command processor by calling
		// buildTableFromSchedConnForRouteQ.
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.buildTableFromSchedConnForRouteQ();", new Object[0]);

		updateUI();
		setMinimumSize(getPreferredSize());

		// Needs a current DesignView2D; the cast and addOverlay throw if no design view is open.
		DesignView2D view = (DesignView2D) (OrbitIO.getCurView());
		rqo = new RouteQueueOverlay();
		view.addOverlay(rqo);

		// updateSchedList reads the overlay, so these calls must follow its creation.
		updateSelectionChangedStatus();
		updateSchedList();
		updateStatus();
		createKeyBindings();

		// In the simple layout mOptimize is null and the listener returns at once.
		// paintImmediately repaints the button right away instead of queueing a repaint, so
		// progress appears while the optimizer holds the current thread.
		RouterConnectionOptimizer.addLoadListener(mOptimizerListener = new RouterConnectionOptimizer.LoadListener() {
			@Override
			public void stats(int percent, boolean done, String data) {
				if (mOptimize == null) {
					return;
				}
				if (done) {
					mOptimize.setFont(stdFont.deriveFont((float) stdFont.getSize()));
					mOptimize.setText("Create Connections");
				} else {
					mOptimize.setFont(stdFont.deriveFont(stdFont.getSize() - 4.0f));
					mOptimize.setText(data);
				}

				Dimension d = mOptimize.getSize();
				mOptimize.paintImmediately(0, 0, d.width, d.height);
			}
		});

		// Shows the router's percentage in the Route button; the label becomes "Feasibility
		// Re-route" once the router reports done.
		mRouteProgressListener = new SingleLayerRouter.LoadListener() {
			@Override
			public void stats(int percent, boolean done, String data) {
				if (done) {
					mRoute.setText("Feasibility Re-route");
				} else {
					mRoute.setText(percent + "% Complete ");
				}

				Dimension d = mRoute.getSize();
				mRoute.paintImmediately(0, 0, d.width, d.height);
			}
		};
		SingleLayerRouter.addLoadListener(mRouteProgressListener);

		// A queue opened after the Zoom To box was last checked zooms to its connections straight
		// away.
		if (mZoomToAllStatus) {
			zoomToRouteRegion();
		}
	}

	/**
	 * Runs a registered plugin command on this queue's connections: it clears the design
	 * selection, selects every SchedConn of each listed personality through Cp, then executes the
	 * stored command text.
	 */
	private class ActionPluginRouter extends AbstractAction {
		protected String cmd;

		public ActionPluginRouter(final String name, final String cmd) {
			super(name);
			this.cmd = cmd;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			final Db db = OrbitIO.getCurDb();
			Cp.exec("OrbitIO.getCurDesign().getCurSelection().clear();", new Object[0]);
			for (String pKeyStr : mPerStrList) {
				Personality p = (Personality) db.getByKeyStr(Personality.class, pKeyStr);
				for (SchedConn sc : p.getSchedConns()) {
					Cp.exec("OrbitIO.getCurDesign().getCurSelection().setSelected(\"%s\", \"%s\", %s);", sc.getDbClass().getName(), sc.getKeyStr(), ABoolean.toString(true));
				}
			}
			Cp.exec(cmd, new Object[0]);
		}
	}

  /**
   * INF is larger than any column index, so the to-pad and length indices set to it never match
   * getCol results or renderer columns in the simple layout, which has six columns against eight.
   */
  protected void defineColumns()
  {
    int INF = 1000;
    if (mSimple)
    {
      //                            Col
      columnNames.add( "Status");  // 0
      columnNames.add( "Fixed");   // 1
      columnNames.add( COLNET);    // 2
      columnNames.add( COLFROMPAD); // 3
      toPadNameColumn      = INF;
      lengthNameColumn     = INF;
      columnNames.add( "Cross"); // 4
      // The cross and rule columns move to 4 and 5 in the simple layout; the field defaults say 6
      // and 7.
      hintThreatenColumn = 4;
      columnNames.add( "Rule Set"); // 5
      ruleNameColumn = 5;
    }
    else
    {
     //                              Col
     columnNames.add( "Status");      // 0
     columnNames.add( "Fixed");       // 1
     columnNames.add( COLNET);        // 2
     columnNames.add( COLFROMPAD);    // 3
     columnNames.add( COLTOPAD);      // 4
     columnNames.add( "Length");      // 5
     columnNames.add( "Cross");      // 6
     columnNames.add( "Rule Set");     // 7
    }
  }
  
  /**
   * Command target: unroutes the personality with the via flag false, resets the rake point list
   * of the bundle side belonging to this personality to null, stores the new expansion on that
   * side and refreshes the bundle's route contacts for it.
   */
  public static void commandChangeExpansion( double value, String str, String perStr )
  {
    Db db = OrbitIO.getCurDb();
    Bundle bundle = (Bundle) db.getByKeyStr( Bundle.class, str );
    Personality personality = (Personality) db.getByKeyStr( Personality.class, perStr );
    WbFcFeasibilityUI.unRouteRDLPersonality( perStr, false );
    boolean isFixed = false;
    if (isFixedSide( bundle, personality ))
    {
      bundle.setFixedRakePtsList( null );
      bundle.setFixedExpansion( value );
      isFixed = true;
    }
    else
    {
      bundle.setFreeRakePtsList( null );
      bundle.setFreeExpansion( value );
      isFixed = false;
    }
    BundleRoutePrep.updateBundleRouteContacts( bundle, isFixed, personality );
  }

  /**
   * The fixed side is the personality the bundle names as its route group; a bundle without a
   * route group treats every personality as free.
   */
  protected static boolean isFixedSide( Bundle b, Personality p )
  {
    if (b.getRouteGroup() == null)
      return false;
    else
      return b.getRouteGroup().equals( p );
  }
  
  /**
   * W and Shift+W turn route vision on and off and K and M widen or narrow the breakout while the
   * panel's window has focus; T, F and A zoom and are bound on the design view as well.
   */
  protected void createKeyBindings()
  {
    getActionMap().put("rvOn",rvOn);
    bindKey( "W", "rvOn");

    getActionMap().put("rvOff", rvOff);
    bindKey( "shift W", "rvOff");    

    getActionMap().put("fatten", fatAction);
    bindKey("K","fatten");

    getActionMap().put("skinny",skinnyAction);
    bindKey("M","skinny");
    
    globalBind( "toZoom", "T", toZoom);
    globalBind( "fromZoom", "F", fromZoom);
    globalBind( "allZoom", "A", allZoom);
  }
  
  /**
   * Binds the action in both the panel and the current design view, each for
   * WHEN_IN_FOCUSED_WINDOW, so the key works whichever of the two windows has focus.
   */
  protected void globalBind( Object key, String keyStroke, Action action)
  {
    getActionMap().put(key, action);
    InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put( KeyStroke.getKeyStroke(keyStroke), key);
    DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();
    v2.getActionMap().put(key, action);
    inputMap = v2.getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put( KeyStroke.getKeyStroke(keyStroke), key);
  }

  /**
   * Maps a point given in the bundle template's coordinates into world coordinates through the
   * transform of one instance of that template, taken relative to the template.
   */
  protected APoint2D worldLocOnABundle(Bundle b, APoint2D p)
  {
    DevicePath dp = b.getTemplate().getAnInstance().getADevicePath();  
    dp = dp.getRelativePath( b.getTemplate() );
    AffineTransform t = dp.getTransform();
    return p.transform(t);
  }

  /**
   * F zooms to the from ends, T to the to ends and A to both.
   */
  protected Action fromZoom = new AbstractAction() {
    public void actionPerformed(ActionEvent e)
    {
      zoomTo(false);  
    }
  };
  
  protected Action toZoom = new AbstractAction() {
    public void actionPerformed(ActionEvent e)
    {
      zoomTo(true);  
    }
  };
  
  protected Action allZoom = new AbstractAction() {
    public void actionPerformed(ActionEvent e)
    {
      zoomTo(null);  
    }
  };
  
  /**
   * type true zooms to the to ends, false to the from ends and null to both, merging the two
   * rectangles when both exist. getToRect and getFromRect return null outside the simple layout,
   * so there the method returns without zooming.
   */
  public void zoomTo(Boolean type)
  {
    ARect rc1 = null, rc2 = null;
    if (type == null  || type == true)
      rc1 = getToRect();
    if (type == null  || type == false)
      rc2 = getFromRect();
    if (rc1 != null)
      rc1.expand( rc2 );
    else if (rc2 != null) 
    {
      rc2.expand( rc1 );
      rc1 = rc2;
    }
      if (rc1 == null)
        return;
    DesignCanvas2D dv2d = ((DesignView2D)OrbitIO.getCurView()).getCanvas();

    // Give a single-point rectangle some extent before zooming.
    if (rc1.width() == 0 && rc1.height() == 0 )
    {
      // The rectangle grows by one micron converted to the database's internal units.
      long min = Design.micronToInternal( OrbitIO.getCurDb(), 1.0);
      rc1.grow(min);
    }


    // One-sided zooms get 1.5 times the area for context; the zoom to both ends uses the exact
    // bounds.
    if(type != null) rc1.expand(1.5);
    dv2d.zoomTo(rc1);
  }
  
  /**
   * Bounds of the B ends of every bundle connection, in world coordinates through
   * worldLocOnABundle; null outside the simple layout or when no bundle connection has a B end.
   */
  protected ARect getToRect()
  {
    ARect r = null;
    if (!mSimple)
      return null;
    for (String s : mPerStrList)
    {
      Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr( Personality.class, s);
      Bundle bundle = Bundle.getBundle(per);
      if (bundle != null)
      {
        for (SchedConn sc : bundle.getSchedConn())
        {
          if (sc.getDPPB() != null)
          {
            APoint2D to = worldLocOnABundle(bundle, sc.getDPPB().getWorldLoc());
            if (r == null)
              r = new ARect( to, to );
            else
              r.expand(to);
          }
        }
      }
    }
    return r;
  }
  
  /**
   * Same as getToRect, for the A ends.
   */
  protected ARect getFromRect()
  {
    ARect r = null;
    if (!mSimple)
      return null;
    for (String s : mPerStrList)
    {
      Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr( Personality.class, s);
      Bundle bundle = Bundle.getBundle(per);
      if (bundle != null)
      {
        for (SchedConn sc : bundle.getSchedConn())
        {
          if (sc.getDPPA() != null)
          {
            APoint2D to = worldLocOnABundle(bundle, sc.getDPPA().getWorldLoc());
            if (r == null)
              r = new ARect( to, to );
            else
              r.expand(to);
          }
        }
      }
    }
    return r;
  }

  protected Action fatAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      fatProcess();
    }
  };

  protected Action skinnyAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      skinnyProcess();
    }
  };
  
  /**
   * Each routeVisionOn call installs a new drawer on the canvas, so with several personalities the
   * last one that yields a route path is the one shown.
   */
  protected Action rvOn = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      for (String s : mPerStrList)
      {
        Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr( Personality.class, s );
        routeVisionOn(per);
      }
    }
  };

  protected Action rvOff = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      routeVisionOff();
    }
  };
  /**
   * An unparsable key string is logged and skipped instead of putting a null key into the input
   * map.
   */
  public void bindKey(String key, String action) 
  {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
    if (keyStroke == null) {
      ALog.logWarn(
        "Invalid key stroke '%s' specified while attempting to bind key stroke" +
        "to action '%s'.", new Object[]{key, action});
      return;
    }
    InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    inputMap.put(keyStroke, action);
  }

  /**
   * Refreshes the enabled state of the swap buttons, the sequence arrows and the highlight
   * controls from the current selection.
   */
  protected void updateSelectionChangedStatus()
  {
    updateCanSwapToPins();
    updateCanSwapFromPins();
    updateSelectedToPins();
  }
  /**
   * Column index under x in view order; getColumnIndexAtX returns -1 when x lies outside every
   * column.
   */
  protected int getCol( int x )
  {
    int c;
    TableColumnModel columnModel = mRouteQueueTable.getColumnModel();
    c = columnModel.getColumnIndexAtX(x);
    return c;
  }
  
	/**
	 * Header right-click menus: the fixed column offers fix or free all, the length column picks
	 * the length measure, the status, net and rule columns pick sorting, and the pad columns pick
	 * what they display.
	 */
	class HeaderPopupListener extends MouseAdapter
	{
		/**
		 * Both press and release are checked because platforms differ in which of them is the
		 * popup trigger.
		 */
		public void mousePressed(MouseEvent e)
		{
			showPopup(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			showPopup(e);
		}

		/**
		 * Any column other than the from-pad column updates the to-pad mode.
		 */
		protected void setColMode(String mode)
		{
			if (curEditCol == fromPadNameColumn)
				fromPadShowMode = mode;
			else
				toPadShowMode = mode;
		}

		protected void setLengthMode(String mode)
		{
			lengthMode = mode;
		}

		private void showPopup(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				int x = e.getX();

				int col = getCol(x);
				// Fix All and Free All act on every row, not only on the selection.
				if (col == ignoreRouteColumn)
				{
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Fix All")
					{
						public void actionPerformed(ActionEvent e)
						{
							setFixAll(true);
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Free All")
					{
						public void actionPerformed(ActionEvent e)
						{
							setFixAll(false);
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
						}
					});

					// The ButtonGroup keeps the radio items mutually exclusive; its elements are
					// then copied into the popup in insertion order.
					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}
					pop.show(e.getComponent(), e.getX(), e.getY());
					return;
				}

				if (col == lengthNameColumn)
				{
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Manhatten Length")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Manhatten Length");
							RouteQueue.this.updateUI();
						}
					})
					{
						// Each radio item marks itself selected when the menu is shown, reflecting
						// the current lengthMode.
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Manhatten Length"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Route Length")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Route Length");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Route Length"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Route Resistance")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Route Resistance");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Route Resistance"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Route Efficiency")
					{
						public void actionPerformed(ActionEvent e)
						{
							setLengthMode("Show Route Efficiency");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(lengthMode.equals("Show Route Efficiency"));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}
					pop.show(e.getComponent(), e.getX(), e.getY());
					return;
				}

				if (col == routeStatusColumn)
				{
					// Completion-status sorting is not offered in the simple layout.
					if (mSimple)
						return;

					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Ascending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.CompletionStatusAscending;
							// Rows are rebuilt so the new order takes effect; personalities with a
							// bundle keep their sequence order, see buildTableFromSchedConn.
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.CompletionStatusAscending));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Descending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.CompletionStatusDescending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.CompletionStatusDescending));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());

					return;
				}
				
				if (col == netNameColumn)
				{
					// In the simple layout the net column header offers substrate versus topmost
					// net names instead of sorting; the choice is static and changes both the
					// title and every row's text.
					if (mSimple)
					{
						JPopupMenu pop = new JPopupMenu();
						ButtonGroup group = new ButtonGroup();
						group.add(new JRadioButtonMenuItem(new AbstractAction("Show Substrate Net")
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								// The title is changed in columnNames and on the TableColumn's
								// header value, because the header draws the column's own value.
								showSubstrateNetName = true;
								columnNames.set(netNameColumn, "Net");
								mRouteQueueTable.getTableHeader().getColumnModel().getColumn(netNameColumn).setHeaderValue("Net");
								mRouteQueueModel.fireTableDataChanged();
								mRouteQueueTable.repaint();
								RouteQueue.this.updateUI();
							}
						})
						{
							@Override
							public void addNotify()
							{
								super.addNotify();
								setSelected(showSubstrateNetName);
							}
						});
						group.add(new JRadioButtonMenuItem(new AbstractAction("Show Topmost Net")
						{
							@Override
							public void actionPerformed(ActionEvent e)
							{
								showSubstrateNetName = false;
								columnNames.set(netNameColumn, "Topmost Net");
								mRouteQueueTable.getTableHeader().getColumnModel().getColumn(netNameColumn).setHeaderValue("Topmost Net");
								mRouteQueueModel.fireTableDataChanged();
								mRouteQueueTable.repaint();
								RouteQueue.this.updateUI();
							}
						})
						{
							@Override
							public void addNotify()
							{
								super.addNotify();
								setSelected(!showSubstrateNetName);
							}
						});

						for (AbstractButton b : AUtil.getIterable(group.getElements()))
						{
							pop.add((JMenuItem) b);
						}
						pop.show(e.getComponent(), e.getX(), e.getY());
						return;
					}
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Ascending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.NetNameAscending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.NetNameAscending));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Descending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.NetNameDescending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.NetNameDescending));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());

					return;
				}

				if (col == ruleNameColumn)
				{
					JPopupMenu pop = new JPopupMenu();
					ButtonGroup group = new ButtonGroup();
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Ascending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.RuleNameAscending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.RuleNameAscending));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Sort Descending")
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							displayOrder = DisplayOrder.RuleNameDescending;
							mRouteQueueModel.buildTableFromSchedConn();
							RouteQueue.this.updateUI();
						}
					})
					{
						@Override
						public void addNotify()
						{
							super.addNotify();
							setSelected(displayOrder.equals(DisplayOrder.RuleNameDescending));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());
					return;
				}

				// Stored before the menu is built so setColMode knows which pad column the choice
				// applies to; any other column builds an empty menu that is never shown.
				curEditCol = col;
				JPopupMenu pop = new JPopupMenu();
				ButtonGroup group = new ButtonGroup();
				if (col == toPadNameColumn)
				{
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Pin Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Pin Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Pin Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Device Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Device Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Device Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Path Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Path Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Path Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Net Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Net Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(toPadShowMode.equals("Show Net Name"));
						}
					});

					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}

					pop.show(e.getComponent(), e.getX(), e.getY());
				}

				if (col == fromPadNameColumn)
				{
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Pin Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Pin Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Pin Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Device Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Device Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Device Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Path Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Path Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Path Name"));
						}
					});
					group.add(new JRadioButtonMenuItem(new AbstractAction("Show Net Name")
					{
						public void actionPerformed(ActionEvent e)
						{
							setColMode("Show Net Name");
							RouteQueue.this.updateUI();
						}
					})
					{
						public void addNotify()
						{
							super.addNotify();
							setSelected(fromPadShowMode.equals("Show Net Name"));
						}
					});
					for (AbstractButton b : AUtil.getIterable(group.getElements()))
					{
						pop.add((JMenuItem) b);
					}
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	}

	/**
	 * Sets or clears the fixed flag of every row inside one undoable transaction, named "Fix All"
	 * whichever way the flag is set.
	 */
	protected void setFixAll(boolean fix)
	{
		int rows = theRouteQueue.mRouteQueueModel.getRowCount();
		DbHistory history = OrbitIO.getCurDb().getHistory();
		try (DbHistory.DbTransaction trans = history.newDbTransaction("Fix All"))
		{
			for (int row = 0; row < rows; row++)
			{
				RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.getRow(row);
				SchedConn sc = rqr.fromto;
				setIgnore(sc, fix);
			}
		}
		mRouteQueueTable.updateUI();
	}

	/**
	 * Recomputes the overlay's highlight sets: the primary set holds the selected rows'
	 * connections, the secondary set every row whose A-side substrate net equals a primary row's
	 * net, which includes the primary rows themselves. In the simple layout it also collects the
	 * rake points of the selected connections. Bundle route contacts of every listed personality
	 * are refreshed through Cp before the sets are built.
	 */
	protected void rebuildPrimSecondList()
	{
		HashSet<SchedConn> primList = new HashSet<SchedConn>();
		HashSet<SchedConn> secondList = new HashSet<SchedConn>();
		Db db = OrbitIO.getCurDb();
		for (String s : mPerStrList)
		{
			Personality per = (Personality) db.getByKeyStr(Personality.class, s);
			Bundle bundle = Bundle.getBundle(per);
			if (bundle == null)
			{
				continue;
			}
			Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.updateBundleRouteContacts (\"%s\", %b, \"%s\");",
					new Object[]{bundle.getKeyStr(), Boolean.valueOf(isFixedSide(bundle, per)), s});
		}

		// Build the primary list
		for (int row : mRouteQueueTable.getSelectedRows())
		{
			RouteQueueRow rqr = mRouteQueueModel.getRow(row);
			primList.add(rqr.fromto);
		}
		// The row-to-net map is computed once, so matching each primary connection against all
		// rows does not look up substrate nets again.
		HashMap<Integer, Net> rowToNet = new HashMap<>();
		RouteQueueRow rqr;
		for (int row = 0; row < mRouteQueueModel.getRowCount(); row++)
		{
			rqr = mRouteQueueModel.getRow(row);
			if (rqr.fromto.getHierPortA() != null && rqr.fromto.getHierPortA().getDPort() != null)
			{
				rowToNet.put(row, rqr.fromto.getHierPortA().getSubstrateNet());
			}
		}

		// Build the secondary list
		for (SchedConn sc : primList)
		{
			if (sc.getHierPortA() != null)
			{
				if (sc.getHierPortA().getDbObject() != null)
				{
					Net n = sc.getHierPortA().getSubstrateNet();
					for (int row = 0; row < mRouteQueueModel.getRowCount(); row++)
					{
						rqr = mRouteQueueModel.getRow(row);
						// Rows without a resolved A port are absent from the map, so get returns
						// null for them and they never match.
						if (n.equals(rowToNet.get(row)))
						{
							secondList.add(rqr.fromto);
						}
					}
				}
			}
		}

		// In the simple layout each personality is expected to have a bundle here; the rake
		// pattern of its side supplies one point per bundle order.
		if (mSimple)
		{
			HashSet<Rake> rakes = new HashSet<>();
			for (String s : mPerStrList)
			{
				Personality per = (Personality) db.getByKeyStr(Personality.class, s);
				Bundle bundle = Bundle.getBundle(per);
				ArrayList<APoint2D> points = bundle.getRakePattern(isFixedSide(bundle, per));
				for (SchedConn sc : primList)
				{
					SchedConn bundleSchedConn;
					HierPort hp = null;
					if (isFixedSide(bundle, per))
					{
						bundleSchedConn = bundle.getSchedConnOfA(sc.getDPPA());
						if (bundleSchedConn != null)
						{
							hp = bundleSchedConn.getHierPortA();
						}
					}
					else
					{
						bundleSchedConn = bundle.schedConnUsingFreeHierPin(sc.getDPPA());
						if (bundleSchedConn != null)
						{
							hp = bundleSchedConn.getHierPortB();
						}
					}
					if (bundleSchedConn != null)
					{
						// A connection at order k in the bundle takes rake point k; order 2 gets
						// the third point of the pattern.
						int order = Bundle.getOrder(bundleSchedConn);
						rakes.add(new Rake(points.get(order), hp));
					}
				}
			}
			rqo.setRakes(rakes);
		}
		// The overlay receives both sets by reference and repaints.
		rqo.setSchedConn(primList, secondList);
	}

	/**
	 * Collects the bump pads (die) or ball pads (package) of the descendants that share the substrate of the given path
	 */
	protected static LinkedList<PinInstance> getExternalPins (DevicePath path) {
		LinkedList<PinInstance> returnList = new LinkedList<PinInstance> ();
        PinTemplate.Type pinType = null;
        // Template types other than die and package return the empty list at once.
        if(path.getDeviceTemplate().getType().equals(DeviceTemplate.Type.DIE)){
        	pinType = PinTemplate.Type.BUMPPAD;
		}else if(path.getDeviceTemplate().getType().equals(DeviceTemplate.Type.PACKAGE)){
	        pinType = PinTemplate.Type.BALLPAD;
		}else{
        	return returnList;
        }
        
        Substrate originalS = path.getSubstrate();
        
        //Grab the pins of this path that match the type
        for (DevicePath desc: path.getDescendants()) {
        	
        	if(desc.getSubstrate() != originalS) { //skip descendants on a different substrate than the parent
        		continue;
        	}
        	
        	for (PinInstance pi: desc.getLast().getPins()) {
                if (pi.getType().equals(pinType)) {
                	returnList.add(pi); 
                }
            }
        }
        
        return returnList;
	}
	
	/**
	 * @return the number of pins without contacts for the first sc
	 */
	public static int countMissingContact (DevicePath fromPath, SchedConn firstSc) {
		// Counts each external pin of the substrate path above the first row's A device whose
		// getFirstExternallyConnected is null.
		int unConnected = 0;
		//Get the substrate of the to and from paths
		Substrate fromS = firstSc.getDPPA().getSubstrate();
		Substrate toS   = firstSc.getDPPB().getSubstrate();
		
		//Both on the same substrate: nothing is unconnected
		if(fromS == toS) {
			return unConnected;
		}
        
        //Use the first schedConn of the personality to get the pins for this substrate
        DevicePath outerMostPath = ((DevicePath)firstSc.getDPPA().first).pathToSubstrate();
		LinkedList<PinInstance> pins = getExternalPins(outerMostPath);
		for (PinInstance pin: pins) {
			if(pin.getFirstExternallyConnected() == null) {
                unConnected ++;
			}
		}
		
		return unConnected;
	}
	/**
	 * Asks the user whether to route although pins have no contacts
	 * @return true if routing should go on
	 */
	public static boolean showContactManagementPopup(DevicePath fromPath, int unConnected) {
		String[] allOpts   = new String[] {"Cancel", "Manage Contacts", "Route"};
		
		String msg = String.format("<html>There are "+unConnected+" pins that do not have contacts, do you want to continue routing? <br>If not use Manage My Mounting on the Device Hierarchy Pane or Manage Contacts below</html>");
		  
		JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
		op.setOptions(allOpts);
		
		JDialog dlg = op.createDialog(OrbitIO.getMainWindow(), "Missing Contacts");
		dlg.setVisible(true);
		
		// Closing the dialog gives a null value and counts as Cancel; Manage Contacts opens the
		// mounting dialog for fromPath when it is known and still stops routing; only Route
		// returns true.
		String selOpt = (String)op.getValue();
		
		if(selOpt == null || selOpt.equals(allOpts[0])) {
			return false;
		}else if(selOpt.equals(allOpts[1])) {
			//Raise the Mounting MGMT Dialog on this fromPath
            if (fromPath != null) {
                MountingMgmtDlg.show(fromPath);            	
            }
			return false;
		}
		return true;
	}
	/**
	 * Returns true if routing may go on. Prompts the user with a pop up dialog when contacts are missing
	 */
	protected boolean everythingContacted() {
		//Early Out: if even one of the personalities on the route queue hasn't been contacted we need
		//to check the number of contacts
		boolean bypass = true;
		int unConnected = 0; //Count the number of unconnected members in the group, we'll prompt about this later
		DevicePath fromPath = null;
		Db db = OrbitIO.getCurDb();
		for(String s: this.mPerStrList) {
			Personality per = (Personality) db.getByKeyStr(Personality.class, s);
			if (per == null) continue;
			Bundle bundle = Bundle.getBundle(per);
			
			if(bundle != null) {
				if(!bundle.getContacted()) {
					bypass = false;
					break;
				}
			}
		}
		// bypass stays true when every listed bundle is already marked contacted, and also when no
		// personality has a bundle; then no prompt appears.
		if(bypass == true) {
			return true;
		}else {
			// Otherwise only the first row is examined; if it lacks either end, routing goes on
			// without counting.
			if(this.mRouteQueueModel.getRowCount() > 0) {
				RouteQueueRow rqr = mRouteQueueModel.getRow(0);
				if (rqr.fromto.isValidBoth()==false)
				{
					return true;
				}
				unConnected += RouteQueue.countMissingContact(fromPath, rqr.fromto);
				fromPath = ((DevicePath)rqr.fromto.getDPPA().first).pathToSubstrate();
			}
			if(unConnected > 0) {
				return RouteQueue.showContactManagementPopup(fromPath, unConnected);
			}else {
				//Mark every bundle of the selection as contacted
				for(String s: this.mPerStrList) {
					Personality per = (Personality) db.getByKeyStr(Personality.class, s);
					if (per == null) continue;
					Bundle bundle = Bundle.getBundle(per);
					if (bundle == null) continue;
					// Marking goes through the command processor; _bundle is unset first so the
					// script variable is assigned fresh for each bundle.
					Cp.exec("unset(\"_bundle\")",new Object[0]);
					Cp.exec("_bundle = %s;", new Object[]{CpHelper.getObjCmdStr(bundle)});
					Cp.exec("_bundle.setContacted();",new Object[0]);
				}
			}
		}
		return true;
	}
	
	/**
	 * Feasibility route of all listed personalities. After the contact and rule checks, one
	 * transaction unroutes each personality, refreshes its bundle contacts and hands it with its
	 * routing path to a single router object created for the first personality; it then routes
	 * once and rebuilds the rows.
	 */
	protected void reroute () {
		
		if(everythingContacted() == false) return;
		
		//Bundles with no rules are ignored when rerouting
		int unRuly = 0;
		for (int row = 0; row < mRouteQueueModel.getRowCount(); row++) {        
			RouteQueueRow rqr = mRouteQueueModel.getRow(row);
			// Rows with an A pin but no applicable rule set are counted; the dialog below tells
			// the user these routes will be ignored.
			if (rqr.fromto.getDPPA() != null) {
				RuleSet rs = RuleSetMgr.getMyRuleSet (rqr.fromto.getHierPortA().getPin());
				if (rs != null && isRuleSetApplicable(rqr.per, rs)) {  
					//good
				}
				else {
					unRuly++;
					rs = null;
				}
			}          		
		}
		if (unRuly > 0) {
			String[] allOpts   = new String[] {"Cancel", "Route"};
			  
			String msg = String.format("There are "+unRuly+" routes that have no rule set defined, these will be ignored");
			  
			JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
			op.setOptions(allOpts);
			
			JDialog dlg = op.createDialog(OrbitIO.getMainWindow(), "Missing Rules");
			dlg.setVisible(true);
			
			String selOpt = (String)op.getValue();
			
			if (selOpt == null || selOpt.equals(allOpts[0])) {
				return;
			}
		}
				
		Db db = OrbitIO.getCurDb();
		DbHistory history = db.getHistory();		
		try (DbHistory.DbTransaction trans = history.newDbTransaction ("Route Bundle")) {			
			// The simple layout always removes vias; otherwise the checkbox decides, and it exists
			// only in the non-simple layout.
			boolean removeVias = mSimple || mRemoveViasWhenDeletingWires.isSelected();
			int count = 1;
			
			for (String s: this.mPerStrList) {
				Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
				if (per == null) continue;

				// un-route the bundle
				Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.unRouteRDLPersonality(\"%s\", %b );", new Object[]{per.getKeyStr(), removeVias});
								
				Bundle bundle = Bundle.getBundle(per);
				if (bundle!=null) {
					// Bundle contacts are refreshed after unrouting and before the personality is
					// handed to the router.
					Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.updateBundleRouteContacts (\"%s\", %b, \"%s\");", new Object[]{bundle.getKeyStr(), isFixedSide(bundle, per), s});		
				}
				
				DevicePath pathToRoutingSubstrate = SchedConn.getADevicePath (per);
				// A path made from the routing substrate's template alone, passed to the router in
				// escaped form.
				DevicePath relPath = new DevicePath (pathToRoutingSubstrate.getDeviceTemplate());
				
				String cmd = "";				
				// Only the first personality creates the router, and its type picks the interface:
				// die escape and the PCB or package free or fixed types listed get
				// BundleEscapeInterface, every other type RDLRouterInterface. Later iterations
				// execute an empty command and keep using that router.
				if (count++ == 1) {
					// we use different commands to call the different paths.					
					Personality.Type perType = per.getType();
					if (perType == Personality.Type.DIEESCAPE ||
					    perType == Personality.Type.PCBFixed  ||
					    perType == Personality.Type.PCBFree   ||
					    perType == Personality.Type.PckFree) {
						
						cmd = "router =  new com.velvevik.orbit.ui.wb_route.BundleEscapeInterface ();";
					}
					else {
						cmd = "router =  new com.velvevik.orbit.ui.wb_route.RDLRouterInterface ();";
					}					
				}
				Cp.exec(cmd, new Object[0]);
				
				// addPersonality and setRoutingPath act on the script variable router made for the
				// first personality.
				Cp.exec("router.addPersonality (\"%s\");" , new Object[]{per.getKeyStr()});											
				Cp.exec("router.setRoutingPath (\"%s\");",    new Object[]{relPath.escapedString()});				
			}
			
			// A single route call covers every personality added above.
			Cp.exec("router.route();", new Object[0]);
			this.mRouteQueueModel.buildTableFromSchedConn();														    		
		}
		updateUI();
	}
	
	/**
	 * Unroutes every listed personality, rebuilding the rows after each one.
	 */
	protected Action mUnRouteAction = new AbstractAction ("Remove Routes") {
		 public void actionPerformed (ActionEvent e) {
			 boolean removeVias = mSimple || mRemoveViasWhenDeletingWires.isSelected();
			 //No history transaction here, unRouteRDLPersonality takes care of that
				for (String s: mPerStrList) {
					Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
					if (per == null) continue;
					Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.unRouteRDLPersonality(\"%s\", %b );", new Object[]{per.getKeyStr(), removeVias});
					mRouteQueueModel.buildTableFromSchedConn();
				}
			 updateUI();
			 //Refresh the view so removed wires disappear
			 OrbitIO.getApp().refreshCurrentView(false) ;
		 }
	};
		
	/**
	 * Restores the default length-based priority order of every listed personality in one
	 * transaction.
	 */
	protected Action mResortAction = new AbstractAction ("Reset Route Order") {
		 public void actionPerformed (ActionEvent e) {
			Db db = OrbitIO.getCurDb();
			DbHistory history = db.getHistory();
			try (DbHistory.DbTransaction trans = history.newDbTransaction ("Resort Routes")) {				
				for (String s: mPerStrList) {
					resetOrder (s);
				}				 
			}
			mRouteQueueModel.buildTableFromSchedConn();
			mRouteQueueTable.updateUI();
		}
	};	
	
	/**
	 * The size test is on the shared static personalizer map, not on this queue's list; when it
	 * holds exactly one entry the first listed personality is used. Otherwise every selected row
	 * must belong to one personality, and an empty selection or mixed personalities only log a
	 * message.
	 */
	protected Action mEditConstraints = new AbstractAction ("Edit Rules")
	{
		public void actionPerformed(ActionEvent e)
		{
			Personality per = null;
			
			if ((mPersonality2Personalizer.size() == 1)) {
				per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, mPerStrList.getFirst());
			}
			else {
				for (int row: mRouteQueueTable.getSelectedRows()) {
					RouteQueueRow rqr = mRouteQueueModel.getRow (row);
					if (per != null) {
						if (!per.equals(rqr.per)) {
							ALog.logInfo("Select one personality only when editing rules");
							return;
						}
					}
					per = rqr.per;
				}
			}
			
			if (per != null) {
				mPersonality2Personalizer.get(per).editRule(per, null);
			}
			else {
				ALog.logInfo("Select one personality only when editing rules");
			}
		}
	};
	
	/**
	 * Chooses the personality the same way as mEditConstraints, then opens the personalizer's rule
	 * creation.
	 */
	protected Action mCreateRule = new AbstractAction ("Create Rule")
	{
		public void actionPerformed(ActionEvent e)
		{
			Personality per = null;
			//rules can be defined only on one personality
			if ((mPersonality2Personalizer.size() == 1)) {
				per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, mPerStrList.getFirst());
			}
			else {

				for (int row: mRouteQueueTable.getSelectedRows()) {
					RouteQueueRow rqr = mRouteQueueModel.getRow (row);
					if (per != null) {
						if (!per.equals(rqr.per)) {
							ALog.logInfo("Select one personality only when creating rules");
							return;
						}
					}
					per = rqr.per;
				}
			}
			
			if (per != null) {
				mPersonality2Personalizer.get(per).createRule(per);	
			}
			else {
				ALog.logInfo("Select one personality only when creating rules");
			}
		}
	};
	
	/**
	 * With one personality, prepares routing of its bundle for the opposite side; with several,
	 * the database-wide variant gets the opposite side flag. A personality without a bundle ends
	 * the action.
	 */
	protected ActionListener mWarpAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (mPerStrList.size () == 1) {
				for (String s: mPerStrList) {
					Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
					Bundle bundle = Bundle.getBundle(per);
					if (bundle == null) return;				
					Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(),  \"%s\", %b, true);", new Object[]{bundle.getKeyStr(), !mIsFixed});
				}
			} else {
				Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(), %b);", new Object[]{!mIsFixed});
			}
		}
	};
	
	/**
	 * Moves each selected row one step up the bundle order, processing rows from the end they move
	 * toward. For N and E the display is ascending, so the last row goes first and the block
	 * shifts down one row; for S and W the display is descending and the block shifts up. Example:
	 * ascending display, rows 3 and 4 selected holding orders 3 and 4; row 4 swaps with order 5,
	 * then row 3 with 4, and rows 4 to 5 end up selected.
	 */
	protected ActionListener mIncreaseSeqAction = (ActionEvent ae) -> {
		int[] rows = mRouteQueueTable.getSelectedRows();

		DbHistory history = OrbitIO.getCurDb().getHistory();		
		try (DbHistory.DbTransaction trans = history.newDbTransaction ("Move up in sequence")) {
			int size = rows.length;
			boolean nE = mDirection == RouteSides.N || mDirection == RouteSides.E;
			for (int i = nE ? size - 1 : 0; nE ? i >= 0 : i < size; i = nE ? i - 1 : i + 1) {
				int rowIndex = rows[i];
				RouteQueueRow routeRow = mRouteQueueModel.getRow(rowIndex);

				SchedConn routeSchedConn = routeRow.fromto;
				Bundle bundle = Bundle.getBundle(routeRow.per);
				// The row's A pin names the bundle connection on the fixed side; on the free side
				// it is found among the bundle's free hier pins instead.
				SchedConn bundleSchedConn = bundle.getSchedConnOfA(routeSchedConn.getDPPA());
				if (bundleSchedConn == null) bundleSchedConn = bundle.schedConnUsingFreeHierPin(routeSchedConn.getDPPA());

				int order = Bundle.getOrder(bundleSchedConn);

				// A move happens only when a neighbour exists and that neighbour is itself a row
				// of this queue, matched by its A pin or else its B pin.
				SchedConn nextBundleSchedConn = bundle.getNth(order + 1);
				if (nextBundleSchedConn != null) {
					SchedConn nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPA());
					if (nextRouteSchedConn == null) nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPB());
					if (nextRouteSchedConn != null) {
						Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.doBundleMoveCommand(OrbitIO.getCurDb(), \"%s\", %d, %d);", new Object[] {bundle.getKeyStr(), order, 1});

						if (theRouteQueue != null) {
							// Rows are rebuilt after each move, so the next selected index is read
							// against the updated list.
							theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
						}
					}
				}
				Bundle.bundleChanged(routeRow.per.getName());
			}
			// buildTableFromSchedConn clears the selection, so the moved block is reselected one
			// row over; updateCanSwapToPins disables the arrows when the block touches either end
			// or another personality's rows, which keeps these indices in range.
			if(mDirection != RouteSides.N && mDirection != RouteSides.E) {
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] - 1,rows[size - 1] - 1);
			} else
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] + 1,rows[size - 1] + 1);
			theRouteQueue.updateUI();
		}
		OrbitIO.getApp().refreshCurrentView(false) ;
	};
	
	/**
	 * Mirror of mIncreaseSeqAction: moves each selected row one step down the bundle order,
	 * processing rows in the opposite sequence and shifting the selection the other way.
	 */
	protected ActionListener mDecreaseSeqAction = (ActionEvent ae) -> {
		int[] rows = mRouteQueueTable.getSelectedRows();

		try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction (OrbitIO.getCurDb(), "Move down in sequence")) {
			int size = rows.length;
			boolean nE = mDirection == RouteSides.N || mDirection == RouteSides.E;
			for (int i = nE ? 0 : size - 1; nE ? i < size : i >= 0; i = nE ? i + 1 : i - 1) {	
				int rowIndex = rows[i];
				RouteQueueRow routeRow = mRouteQueueModel.getRow(rowIndex);

				SchedConn routeSchedConn = routeRow.fromto;
				Bundle bundle = Bundle.getBundle(routeRow.per);
				SchedConn bundleSchedConn = bundle.getSchedConnOfA(routeSchedConn.getDPPA());
				if (bundleSchedConn == null) bundleSchedConn = bundle.schedConnUsingFreeHierPin(routeSchedConn.getDPPA());

				int order = Bundle.getOrder(bundleSchedConn);

				SchedConn nextBundleSchedConn = bundle.getNth(order - 1);
				if (nextBundleSchedConn != null) {
					SchedConn nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPA());
					if (nextRouteSchedConn == null) nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPB());
					if (nextRouteSchedConn != null) {
						Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.doBundleMoveCommand(OrbitIO.getCurDb(), \"%s\", %d, %d);", new Object[] {bundle.getKeyStr(), order, -1});

						if (theRouteQueue != null) {
							theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
						}
					}
				}
				Bundle.bundleChanged(routeRow.per.getName());
			}
			if(mDirection != RouteSides.N && mDirection != RouteSides.E) {
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] + 1,rows[size - 1] + 1);
			}else
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] - 1,rows[size - 1] - 1);
			theRouteQueue.updateUI();
			OrbitIO.getApp().refreshCurrentView(false) ;
		}
	};
	
	/**
	 * Finds the fixed-side route connection whose A pin equals the bundle connection's A pin; null
	 * without a route group or a match.
	 */
	protected static SchedConn getFixedRouteSchedConn(Bundle b, SchedConn sc) {
		Personality p = b.getRouteGroup();
		if(p == null) return null;
		for(SchedConn rsc : p.getSchedConns()) {
			if(rsc.getDPPA().equals(sc.getDPPA())) return rsc;
		}
		return null;
	}
	
	/**
	 * Finds the free-side route connection whose A pin equals the bundle connection's B pin.
	 */
	protected static SchedConn getFreeRouteSchedConn(Bundle b, SchedConn sc) {
		Personality p = b.getRouteGroupFree();
		if(p == null) return null;
		for(SchedConn rsc : p.getSchedConns()) {
			if(rsc.getDPPA().equals(sc.getDPPB())) return rsc;
		}
		return null;
	}
	
	/**
	 * Command target moving the bundle connection at order by dir, +1 or -1. The route connections
	 * of both it and its neighbour are looked up before the move, because getNth answers
	 * differently afterwards. If the move succeeds, on each side where both route connections
	 * exist their wires are removed with vias kept, the nets of their B pin templates are
	 * exchanged and their B ends swapped, so the routes follow the new order.
	 */
	public static void doBundleMoveCommand(Db db, String bundleKeyStr, int order, int dir) {
		Bundle b = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);		
		SchedConn sc = b.getNth(order);
		SchedConn rscFrom = getFixedRouteSchedConn(b, sc);
		SchedConn rscTo = getFreeRouteSchedConn(b, sc);

		SchedConn scNext = b.getNth(order + dir);
		SchedConn rscFromNext = getFixedRouteSchedConn(b, scNext);
		SchedConn rscToNext = getFreeRouteSchedConn(b, scNext);

		// Routes and nets change only when Bundle.moveSchedConn reports that the move took place.
		if(Bundle.moveSchedConn(db, bundleKeyStr, order, dir)) {
			if(rscFrom != null && rscFromNext != null) {
				//remove route me and next
				removeRoute(OrbitIO.getCurDb(), rscFrom.getKeyStr(), false, b);
				removeRoute(OrbitIO.getCurDb(), rscFromNext.getKeyStr(), false, b);

				//swap the nets of the two pins
				PinTemplate ptFixedMe = rscFrom.getDPPB().getPinTemplate();
				Net netMe = ptFixedMe.getNet();
				
				PinTemplate ptFixedOther = rscFromNext.getDPPB().getPinTemplate();
				Net netOther = ptFixedOther.getNet();

				ptFixedMe.setNet(netOther);
				ptFixedOther.setNet(netMe);
				// swapB exchanges the two connections' B ends after their pins have traded nets.
				rscFrom.swapB(rscFromNext);
			}
			
			if(rscTo != null && rscToNext != null) {
				//remove route me and next
				removeRoute(OrbitIO.getCurDb(), rscTo.getKeyStr(), false, b);
				removeRoute(OrbitIO.getCurDb(), rscToNext.getKeyStr(), false, b);

				//swap the nets of the two pins
				PinTemplate ptFreeMe = rscTo.getDPPB().getPinTemplate();
				Net netMe = ptFreeMe.getNet();
				
				PinTemplate ptFreeOther = rscToNext.getDPPB().getPinTemplate();
				Net netOther = ptFreeOther.getNet();

				ptFreeMe.setNet(netOther);
				ptFreeOther.setNet(netMe);
				rscTo.swapB(rscToNext);
			}
		}
	}

	/**
	 * Linear search of the rows for the connection whose A pin equals hp; null when none does.
	 */
	protected SchedConn getRouteSchedConnA(HierPin hp) {
		for(RouteQueueRow r: mRouteQueueModel.routeQueueRows) {
			if(r.fromto.getDPPA().equals(hp)) return r.fromto;
			}
		return null;
	}


    protected SchedConn getRouteSchedConnB(HierPin hp) {
        for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
            if (r.fromto.getDPPB().equals(hp)) {
                return r.fromto;
            }
        }
        return null;
    }

    /**
     * Adds one port to personality p as a half connection: a port of the to-pin type gets a B-only
     * SchedConn, a from-pin port an A-only one that also assigns its pin to p's route definition.
     * Ports of other types are ignored. A personality without a personalizer is given a new
     * RDLPersonalizer first.
     */
    public static void addAPort(HierPort port, Personality p) {
        if (mPersonality2Personalizer.get(p) == null) {
            addToRoutePersonalizerHash(p, new RDLPersonalizer());
        }

        if (port.getDPort().getPinTemplate().getType().equals(mPersonality2Personalizer.get(p).getToPinType())) {
            SchedConn sc = SchedConn.create(p, null, null, port.getPath(),
                    port.getDPort().getPinTemplate().getFirstPortTemplate());
            RouteQueue.setPriority(sc, 0);
        } else if (port.getDPort().getPinTemplate().getType()
                .equals(mPersonality2Personalizer.get(p).getFromPinType())) {

            boolean isRDL = p.getType().equals(Personality.Type.RDL);

            // From-pins on unused nets, and on RDL personalities from-pins with no net, are not
            // added.
            if ((isRDL && port.getSubstrateNet() == null) || port.getSubstrateNet().isUnused()) {
                return;
            }

            SchedConn sc = SchedConn.create(p, port.getPath(),
                    port.getDPort().getPinTemplate().getFirstPortTemplate(), null, null);

            port.getPin().assignToRouteDefinition(p);
            RouteQueue.setPriority(sc, 0);

        }

    }

    /**
     * Command target that adds a port when schedConnKeyStr is null and otherwise deletes that
     * SchedConn. A missing personality, path, port template or SchedConn is logged as a warning
     * and nothing changes.
     */
    public static void addOrRemovePort(String devicePathString, String portTemplateKey, String personalityKey,
            String schedConnKeyStr) {
        Db db = OrbitIO.getCurDb();

        Personality p = Personality.getByKeyStr(db, personalityKey);
        if (p == null) {
            ALog.logWarn("Personality " + personalityKey + " does not exist");
            return;
        }

        DevicePath devicePath = DevicePath.fromString(db, devicePathString);
        // Absolute paths are made relative to the personality's substrate template; the null check
        // below also catches a failed conversion.
        if (devicePath.getIsAbsolute()) {
            DeviceTemplate dt = SchedConn.getASubstrateDeviceTemplate(p);
            devicePath = devicePath.getRelativePathFromAnchor(dt);
        }
        if (devicePath == null) {
            ALog.logWarn("Device Path " + devicePathString + " does not exist");
            return;
        }

        // Port Template
        PortTemplate portTemplate = (PortTemplate) db.getByKeyStr(PortTemplate.class, portTemplateKey);
        if (portTemplate == null) {
            ALog.logWarn("Port " + portTemplateKey + " does not exist");
            return;
        }

        // Without a sched conn the port is added, otherwise that sched conn is removed
        HierPort port = new HierPort(devicePath, portTemplate);
        if (schedConnKeyStr == null) {
            // Add the port
            addAPort(port, p);

        } else {
            // Remove the port
            // Find the sched conn
            SchedConn aMatchingSchedConn = (SchedConn) db.getByKeyStr(SchedConn.class, schedConnKeyStr);
            if (aMatchingSchedConn == null) {
                ALog.logWarn("SchedConn " + schedConnKeyStr + " does not exist");
                return;
            }

            // Removing a from-pin also takes its pin out of the route definition; the priority is
            // reset to 0 before the connection is deleted.
            if (port.getDPort().getPinTemplate().getType()
                    .equals(mPersonality2Personalizer.get(p).getToPinType())) {
                RouteQueue.setPriority(aMatchingSchedConn, 0);
            } else if (port.getDPort().getPinTemplate().getType()
                    .equals(mPersonality2Personalizer.get(p).getFromPinType())) {
                port.getPin().removeFromRouteDefinition();
                RouteQueue.setPriority(aMatchingSchedConn, 0);
            }
            aMatchingSchedConn.deleteFromDb();

        }

    }

    /**
     * Widens the breakout on the bundle side this personality routes by 10%, capped at 50: 10
     * becomes 11, while 48 would give 52.8 and is stored as 50. Each personality gets its own
     * transaction.
     */
    protected void fatProcess() {
        for (String s : mPerStrList) {
            Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle bundle = Bundle.getBundle(per);
            double expansion = isFixedSide(bundle, per) ? bundle.getFixedExpansion() : bundle.getFreeExpansion();

            expansion *= 1.1;
            // limit to 50
            expansion = Math.min(expansion, 50.0);

            DbHistory history = OrbitIO.getCurDb().getHistory();
            try (DbTransaction trans = history.newDbTransaction("expand bundle")) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.commandChangeExpansion (%f,\"%s\", \"%s\");",
                        expansion, bundle.getKeyStr(), per.getKeyStr());
            }
        }
        // tell orbit to refresh
        OrbitIO.getApp().refreshCurrentView(false);
    }

    /**
     * Narrows by dividing by 1.1 with a floor of 1.0: 11 becomes 10, and 1.05 would give about
     * 0.95 and is stored as 1.0.
     */
    protected void skinnyProcess() {
        for (String s : mPerStrList) {
            Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle bundle = Bundle.getBundle(per);
            double expansion = isFixedSide(bundle, per) ? bundle.getFixedExpansion() : bundle.getFreeExpansion();

            expansion /= 1.1;
            expansion = Math.max(expansion, 1.0);

            DbHistory history = OrbitIO.getCurDb().getHistory();
            try (DbTransaction trans = history.newDbTransaction("shrink bundle")) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.commandChangeExpansion (%f,\"%s\", \"%s\");",
                        expansion, bundle.getKeyStr(), per.getKeyStr());
            }
        }
        // tell orbit to refresh
        OrbitIO.getApp().refreshCurrentView(false);
    }

    /**
     * Creates connections for highlighted ports that no connection of the personality uses yet. A
     * from-type port is matched against a connection's A side and a to-type port against its B
     * side, by path containment and port equality; unmatched ports are added through
     * addOrRemovePort. Rows are rebuilt once per personality.
     */
    protected ActionListener mAddSelectedPorts = e -> {
        if (mPinSelectMode == null) {
            return;
        }
        Db db = OrbitIO.getCurDb();
        Personality firstPer = (Personality) db.getByKeyStr(Personality.class, mPerStrList.getFirst());

        DbHistory history = db.getHistory();
        try (DbTransaction trans = history
                .newDbTransaction("Add Selected " + mPersonality2Personalizer.get(firstPer).getColumnToName())) {

            // Ports currently highlighted
            ArrayList<HierPort> selected = mPinSelectMode.getSelectedPorts();
            for (String perKey : mPerStrList) {
                int i = 0;
                Personality per = (Personality) db.getByKeyStr(Personality.class, perKey);
                for (HierPort port : selected) {
                    SchedConn aMatchingSchedConn = null;
                    for (SchedConn sc : per.getSchedConns()) {
                        boolean compareFrom = (port.getDPort().getPinTemplate()
                                .getType() == mPersonality2Personalizer.get(per).getFromPinType());
                        boolean compareA = ((sc.getDevicePathA() != null && sc.getHierPortA() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathA())
                                        && ((Object) sc.getPortA()).equals(port.getDPort())) :
                                false);
                        boolean compareTo = (port.getDPort().getPinTemplate()
                                .getType() == mPersonality2Personalizer.get(per).getToPinType());
                        boolean compareB = ((sc.getDevicePathB() != null && sc.getHierPortB() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathB())
                                        && ((Object) port.getDPort()).equals(sc.getPortB())) :
                                false);

                        if ((compareFrom && compareA) || (compareTo && compareB)) {
                            aMatchingSchedConn = sc;
                            break;

                        }
                    }
                    if (aMatchingSchedConn == null) {
                        Cp.exec(
                                "com.velvevik.orbit.ui.wb_route.RouteQueue.addOrRemovePort (\"%s\", \"%s\", \"%s\", null)",
                                ((DevicePath) port.first).toString(), ((PortTemplate) port.second).getKeyStr(),
                                per.getKeyStr());
                    }
                    i++;
                    // The count is painted every 100 ports with paintImmediately, because this
                    // loop runs on the event thread, where a queued repaint would appear only
                    // after it ends.
                    if (i % 100 == 0) {
                        mAddSelectedTo.setText("adding " + i);
                        Dimension d = mAddSelectedTo.getSize();
                        mAddSelectedTo.paintImmediately(0, 0, d.width, d.height);

                    }
                }

                mAddSelectedTo.setText("adding " + i);
                Dimension d = mAddSelectedTo.getSize();
                mAddSelectedTo.paintImmediately(0, 0, d.width, d.height);
                mRouteQueueModel.buildTableFromSchedConn();
                mRouteQueueTable.updateUI();
                mAddSelectedTo.setText("Add Highlighted");
            }

        }

    };

    /**
     * Runs deriveDefaultAssignments for each listed personality through the command processor.
     */
    protected ActionListener mDeriveDefaultAssignments = e -> {
        for (String s : mPerStrList) {
            Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.deriveDefaultAssignments (\"" + s + "\");");
        }
    };

    /**
     * Highlights on the canvas the to and from pins currently selected in the design, one port per
     * selected path using each pin's first port template; ports already highlighted are skipped
     * and pins of other types ignored.
     */
    protected ActionListener mHighligthSelectedAction = e -> {
        Design design = OrbitIO.getCurDesign();
        if (design == null) {
            return;
        }

        Personality firstPer = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class,
                mPerStrList.getFirst());

        Selection selection = design.getCurSelection();
        LinkedList<HierPort> toBeAdded = new LinkedList<HierPort>();
        if (mPinSelectMode == null) {
            return;
        }

        ArrayList<HierPort> current = mPinSelectMode.getSelectedPorts();

        // go through the selected pins, build list of ports to highlight
        for (PinInstance pi : selection.get(PinInstance.class)) {
            if (!pi.getType().equals(mPersonality2Personalizer.get(firstPer).getToPinType()) &&
                    !pi.getType().equals(mPersonality2Personalizer.get(firstPer).getFromPinType())) {
                continue;
            }
            // one port per selected path of the pin
            for (DevicePath dpath : selection.getSelectedPaths(pi)) {
                PortTemplate pt = pi.getPinTemplate().getFirstPortTemplate();
                HierPort hierPort = new HierPort(dpath, pt);
                if (!current.contains(hierPort)) {
                    toBeAdded.add(hierPort);
                }
            }

        }

        // add all the ports
        ALog.logInfo("Adding " + toBeAdded.size() + " ports to the highlight set");
        for (HierPort hp : toBeAdded) {
            mPinSelectMode.addHightlighed(hp);
        }

    };

    /**
     * Deletes each personality's connection matched by a highlighted port on either side, whatever
     * the port's type, through addOrRemovePort; the running count is painted every 10 removals.
     */
    protected ActionListener mRemoveSelectedPorts = e -> {
        if (mPinSelectMode == null) {
            return;
        }
        Personality firstPer = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class,
                mPerStrList.getFirst());

        DbHistory history = OrbitIO.getCurDb().getHistory();
        try (DbTransaction trans = history
                .newDbTransaction("Remove Selected " + mPersonality2Personalizer.get(firstPer).getColumnToName())) {

            // Ports currently highlighted
            ArrayList<HierPort> selected = mPinSelectMode.getSelectedPorts();
            for (String perKey : mPerStrList) {
                Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, perKey);
                int i = 0;

                for (HierPort port : selected) {
                    SchedConn aMatchingSchedConn = null;
                    for (SchedConn sc : per.getSchedConns()) {
                        boolean compareA = ((sc.getDevicePathA() != null && sc.getHierPortA() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathA())
                                        && ((Object) port.getDPort()).equals(sc.getPortA())) :
                                false);
                        boolean compareB = ((sc.getDevicePathB() != null && sc.getHierPortB() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathB())
                                        && ((Object) port.getDPort()).equals(sc.getPortB())) :
                                false);

                        if (compareA || compareB) {
                            aMatchingSchedConn = sc;
                            break;
                        }

                    }
                    if (aMatchingSchedConn != null) {
                        Cp.exec(
                                "com.velvevik.orbit.ui.wb_route.RouteQueue.addOrRemovePort (\"%s\", \"%s\", \"%s\", \"%s\")",
                                ((DevicePath) port.first).toString(), ((PortTemplate) port.second).getKeyStr(),
                                per.getKeyStr(),
                                aMatchingSchedConn.getKeyStr());

                        i++;
                        if (i % 10 == 0) {
                            mRemoveSelectedTo.setText("removing " + i);
                            Dimension d = mRemoveSelectedTo.getSize();
                            mRemoveSelectedTo.paintImmediately(0, 0, d.width, d.height);

                        }
                    }
                }

                mRemoveSelectedTo.setText("removing " + i);
                Dimension d = mRemoveSelectedTo.getSize();
                mRemoveSelectedTo.paintImmediately(0, 0, d.width, d.height);
                mRouteQueueModel.buildTableFromSchedConn();
                mRouteQueueTable.updateUI();
                mRemoveSelectedTo.setText("Remove Highlighted");
            }

        }

    };

    /**
     * Swaps the to-pins of the first two selected rows. Each B pin on a used net is remapped to
     * the other's net, then every row whose B port equals one of the two is pointed at the other.
     * Example: row 1 goes to X on VDD and row 2 to Y on GND; X is remapped to GND, Y to VDD, and
     * all rows on X move to Y, so each connection keeps its net.
     */
    protected void swapToPins() {
        // use sched conn b
        int[] rows = mRouteQueueTable.getSelectedRows();
        // The Swap button is enabled only with exactly two rows selected, which keeps both indices
        // valid.
        int row1 = rows[0];
        int row2 = rows[1];

        Db db = OrbitIO.getCurDb();
        Personality p1 = (Personality) db.getByKeyStr(Personality.class, mPerStrList.getFirst());

        DbHistory history = db.getHistory();
        try (DbTransaction trans = history.newDbTransaction("Swap " + mPersonality2Personalizer.get(p1).getColumnToName())) {
            RouteQueueRow mRouteRow1 = mRouteQueueModel.getRow(row1);
            RouteQueueRow mRouteRow2 = mRouteQueueModel.getRow(row2);

            HierPort hp1 = mRouteRow1.fromto.getHierPortB();
            HierPort hp2 = mRouteRow2.fromto.getHierPortB();

            String net1Name = hp1.getSubstrateNet().getName();
            String net2Name = hp2.getSubstrateNet().getName();

            PinInstance pinInst1B = mRouteRow1.fromto.getHierPortB().getPin();
            PinInstance pinInst2B = mRouteRow2.fromto.getHierPortB().getPin();

            if (!pinInst1B.getNet().isUnused()) {
                NetMap.mapThroughPath(hp1.getPath(), pinInst1B, net2Name);
            }

            if (!pinInst2B.getNet().isUnused()) {
                NetMap.mapThroughPath(hp2.getPath(), pinInst2B, net1Name);
            }
            int conCount = 0;
            for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
                if (r.fromto.getHierPortB().equals(hp1)){
                    conCount++;
                    r.fromto.setPortB(hp2.getPath(), hp2.getDPort());
                } else if (r.fromto.getHierPortB().equals(hp2)) {
                    conCount++;
                    r.fromto.setPortB(hp1.getPath(), hp1.getDPort());
                }
            }
            ALog.logInfo("Swapped nets " + net1Name + " and " + net2Name);
            ALog.logInfo("There were " + conCount + " connections that changed to different " + mPersonality2Personalizer.get(p1).getColumnToName().toLowerCase());
        }
        mRouteQueueTable.updateUI();
        rebuildPrimSecondList();
    }

    /**
     * Swaps the from sides of the first two selected rows by moving the last device of each A path
     * to the other's location.
     */
    protected void swapFromPins() {
        // use sched conn a
        int[] rows = mRouteQueueTable.getSelectedRows();
        int row1 = rows[0];
        int row2 = rows[1];

        DbHistory history = OrbitIO.getCurDb().getHistory();
        try (DbTransaction trans = history.newDbTransaction("Swap IO")) {

            RouteQueueRow mRouteRow1 = mRouteQueueModel.getRow(row1);
            RouteQueueRow mRouteRow2 = mRouteQueueModel.getRow(row2);

            HierPort hp1 = mRouteRow1.fromto.getHierPortA();
            HierPort hp2 = mRouteRow2.fromto.getHierPortA();

            // swap device path locations
            APoint2D temp = new APoint2D(hp1.getPath().getLast().getLoc());
            // The first location was copied beforehand, because this moveTo changes the device
            // whose location would otherwise be read next.
            hp1.getPath().getLast().moveTo(hp2.getPath().getLast().getLoc());
            hp2.getPath().getLast().moveTo(temp);

            ALog.logInfo("Swapped " + hp1.getPath().toString() + " and " + hp2.getPath().getLast().toString());

            mRouteQueueTable.updateUI();
            rebuildPrimSecondList();
            // refresh the view
            OrbitIO.getApp().refreshCurrentView(false);
        }

    }

    /**
     * Removing a listener that is not registered does nothing in Swing, so this can run whatever
     * the current assignment is.
     */
    protected void clearArrowListeners() {
        mSeqUpButton.removeActionListener(mIncreaseSeqAction);
        mSeqUpButton.removeActionListener(mDecreaseSeqAction);

        mSeqDnButton.removeActionListener(mIncreaseSeqAction);
        mSeqDnButton.removeActionListener(mDecreaseSeqAction);

        mSeqRtButton.removeActionListener(mIncreaseSeqAction);
        mSeqRtButton.removeActionListener(mDecreaseSeqAction);

        mSeqLtButton.removeActionListener(mIncreaseSeqAction);
        mSeqLtButton.removeActionListener(mDecreaseSeqAction);
    }

    protected void disableArrows() {
        mSeqUpButton.setEnabled(false);
        mSeqDnButton.setEnabled(false);
        mSeqRtButton.setEnabled(false);
        mSeqLtButton.setEnabled(false);

    }

    /**
     * Rounds the angle of the line from the first to the last rake point and buckets it: [0,90) is
     * N, [90,180) W, [180,270) S, anything else E. N and S use the left and right arrows, W and E
     * up and down, with the increase and decrease listeners swapped between opposite sides. For
     * example, 45 degrees gives N, where right raises the order and left lowers it. If two bundles
     * fall into different buckets, every arrow is disabled and left without listeners.
     */
    protected void activateProperArrows() {
        // Calculate the angle of the rake pattern and map it to left/right or up/down arrows.
        // If the bundles disagree on the side, disable all arrows.
        RouteSides side = null;
        for (String s : mPerStrList) {
            Personality p = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle b = Bundle.getBundle(p);
            if (b != null) {
                ArrayList<APoint2D> pts = b.getRakePattern(isFixedSide(b, p));
                ALine l = new ALine(pts.get(0), pts.get(pts.size() - 1));
                double angle = Math.round(l.getAngle());
                if (angle >= 0 && angle < 90) {
                    // Set the north sequence
                    if (side != null && !side.equals(RouteSides.N)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.N;
                    mSeqUpButton.setEnabled(false);
                    mSeqDnButton.setEnabled(false);
                    mSeqRtButton.setEnabled(true);
                    mSeqLtButton.setEnabled(true);

                    // clear the proper listeners
                    clearArrowListeners();
                    mDirection = RouteSides.N;
                    mSeqRtButton.addActionListener(mIncreaseSeqAction);
                    mSeqLtButton.addActionListener(mDecreaseSeqAction);
                } else if (angle >= 90 && angle < 180) {
                    // Set the west sequence
                    if (side != null && !side.equals(RouteSides.W)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.W;
                    mSeqUpButton.setEnabled(true);
                    mSeqDnButton.setEnabled(true);
                    mSeqRtButton.setEnabled(false);
                    mSeqLtButton.setEnabled(false);
                    // clear
                    clearArrowListeners();
                    mDirection = RouteSides.W;
                    mSeqUpButton.addActionListener(mIncreaseSeqAction);
                    mSeqDnButton.addActionListener(mDecreaseSeqAction);
                } else if (angle >= 180 && angle < 270) {
                    // Set the south sequence
                    if (side != null && !side.equals(RouteSides.S)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.S;
                    mSeqUpButton.setEnabled(false);
                    mSeqDnButton.setEnabled(false);
                    mSeqRtButton.setEnabled(true);
                    mSeqLtButton.setEnabled(true);

                    // clear the proper listeners
                    clearArrowListeners();
                    mDirection = RouteSides.S;
                    mSeqRtButton.addActionListener(mDecreaseSeqAction);
                    mSeqLtButton.addActionListener(mIncreaseSeqAction);
                } else {
                    // set the east sequence
                    if (side != null && !side.equals(RouteSides.E)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.E;
                    mSeqUpButton.setEnabled(true);
                    mSeqDnButton.setEnabled(true);
                    mSeqRtButton.setEnabled(false);
                    mSeqLtButton.setEnabled(false);
                    // clear the proper listeners
                    clearArrowListeners();
                    mDirection = RouteSides.E;
                    mSeqUpButton.addActionListener(mDecreaseSeqAction);
                    mSeqDnButton.addActionListener(mIncreaseSeqAction);
                }

            }

        }

    }

   /**
    * In the simple layout this only disables arrows: a non-contiguous selection such as rows 2, 3
    * and 5 disables all four; up and left go off when the block starts at row 0 or the row above
    * belongs to another personality; down and right when it ends at the last row or the row below
    * belongs to another personality. Otherwise Swap To is enabled only with exactly two rows.
    */
   protected void updateCanSwapToPins() {
      int numSelected	= mRouteQueueTable.getSelectedRowCount();
      if (mSimple) {
         //check if they are all in sequence
         int[]	rows	= mRouteQueueTable.getSelectedRows();
         if (numSelected > 1) {
            for (int i = 0; i < rows.length - 1; i++) {
               if (Math.abs(rows[i] - rows[i + 1]) != 1) {
                  mSeqUpButton.setEnabled(false);
                  mSeqDnButton.setEnabled(false);
                  mSeqRtButton.setEnabled(false);
                  mSeqLtButton.setEnabled(false);
                  return;
               }
            }
         }
         if (numSelected <= 0
               || rows[0] <= 0
               || rows[0]-1 < 0
               || mRouteQueueModel.getRow(rows[0]).per != mRouteQueueModel.getRow(rows[0]-1).per) {
            if (mSeqUpButton.isEnabled()) {
               mSeqUpButton.setEnabled(false);
            }
            if (mSeqLtButton.isEnabled()) {
               mSeqLtButton.setEnabled(false);
            }
         }
         if (numSelected <= 0
               || rows[numSelected-1] >= mRouteQueueModel.getRowCount()-1
               || rows[numSelected-1]+1 > mRouteQueueModel.getRowCount()-1
               || mRouteQueueModel.getRow(rows[numSelected-1]).per != mRouteQueueModel.getRow(rows[numSelected-1]+1).per) {
            if (mSeqDnButton.isEnabled()) {
               mSeqDnButton.setEnabled(false);
            }
            if (mSeqRtButton.isEnabled()) {
               mSeqRtButton.setEnabled(false);
            }
         }
      }
      else {
         if (numSelected == 2) {
            mSwapTo.setEnabled(true);
         }
         else {
            mSwapTo.setEnabled(false);
         }
      }
   }

   /**
    * Swap From needs exactly two rows whose A paths end in different devices. The text colour
    * hints at the swap: green when both devices share a template, orange for different templates
    * with equal bounds, red for different sizes.
    */
   protected void updateCanSwapFromPins() {
      if (mSimple) {
         return;
      }
      int	numSelected	= mRouteQueueTable.getSelectedRowCount();
      if (numSelected == 2) {
         mSwapFrom.setEnabled(true);
         int[]	 selectedrows	= mRouteQueueTable.getSelectedRows();
         RouteQueueRow	r1	= mRouteQueueModel.getRow(selectedrows[0]);
         RouteQueueRow	r2	= mRouteQueueModel.getRow(selectedrows[1]);

         if (r1.fromto.getDevicePathA() == null || r2.fromto.getDevicePathA() == null) {
            mSwapFrom.setEnabled(false);
            return ;
         }
         Device			d1	= r1.fromto.getDevicePathA().getLast();
         Device			d2	= r2.fromto.getDevicePathA().getLast();

         if (d1 == d2) {
            mSwapFrom.setEnabled(false);
            return ;
         }

         DeviceTemplate	t1	= null;
         if (!r1.fromto.getDevicePathA().isEmpty()) {
            t1	= r1.fromto.getDevicePathA().getLast().getTemplate();
         }
         DeviceTemplate	t2	= null;
         if (r2.fromto.getDevicePathA().size() > 0)	 {
            t2	= r2.fromto.getDevicePathA().getLast().getTemplate();
         }
         if (t1 != null && t2 != null) {
            if (((Object)t1).equals(t2)) {
               mSwapFrom.setToolTipText(t1.getName() + " is used by both pads");
               mSwapFrom.setForeground(Color.green);
            }
            else {
               if (AUtil.equals(t1.getBounds(), t2.getBounds())) {
                  mSwapFrom.setToolTipText(t1.getName() + " and " + t2.getName() + " are the same size");
                  mSwapFrom.setForeground(Color.orange);
               }
               else {
                  mSwapFrom.setToolTipText(t1.getName() + " and " + t2.getName()
                        + " are different sizes");
                  mSwapFrom.setForeground(Color.red);
               }
            }
         }
      }
      else {
         mSwapFrom.setEnabled(false);
      }
   }

   /**
    * Enables the add, remove and highlight buttons only while the canvas pin selection mode has at
    * least one highlighted port, and shows that count in the checkbox label.
    */
   protected void updateSelectedToPins() {
      if (mSimple) {
         return;
      }
      if (mPinSelectMode != null) {
         int selectedCount	= mPinSelectMode.getSelectedPorts().size();
         if (selectedCount > 0) {
            mAddSelectedTo.setEnabled(true);
            mRemoveSelectedTo.setEnabled(true);
            mHighlightSelected.setEnabled(true);
            mShowMeMode.setText("Highlight Mode(" + selectedCount + ")");
         }
         else {
            mAddSelectedTo.setEnabled(false);
            mRemoveSelectedTo.setEnabled(false);
            mHighlightSelected.setEnabled(false);
            mShowMeMode.setText("Highlight Mode");
         }
      }
      else {
         mAddSelectedTo.setEnabled(false);
         mRemoveSelectedTo.setEnabled(false);
         mHighlightSelected.setEnabled(false);
         mShowMeMode.setText("Highlight Mode");
      }
   }

   /**
    * Counts rows with a from end, a to end, both, and both with a complete route. The label is red
    * by default, blue when every from-end row is assigned, and green when every from-end row is
    * fully routed; green is tested last so it wins. Example: 10 from ends, 10 assigned and 7
    * routed give blue. In the simple layout the routed total is written to each listed bundle
    * through Cp.
    */
   protected void updateStatus() {
      int		fromCount	= 0;
      int		toCount	= 0;
      int		assigned	= 0;
      int		wires	= 0;
      for (int row = 0; row < mRouteQueueModel.getRowCount(); row++) {
         RouteQueueRow rqr = mRouteQueueModel.getRow(row);
         SchedConn sc = rqr.fromto;
         boolean hasFrom = false;
         boolean hasTo = false;
         if (sc.getDevicePathA() != null && sc.getPortA() != null) {
            hasFrom	= true;
         }
         if (sc.getDevicePathB() != null && sc.getPortB() != null) {
            hasTo	= true;
         }
         if (hasFrom) {
            fromCount++;
         }
         if (hasTo) {
            toCount++;
         }
         if (hasFrom && hasTo) {
            assigned++;
            CompletionStatus cs = getCompletionStatus(sc);
            if (cs.equals(CompletionStatus.All)) {
               wires++;
            }
         }
      }
      String status	= COLFROMPAD + ": " + fromCount + " " + COLTOPAD + ": " + toCount + " Assigned: " + assigned + " Wires: " + wires;
      mStatus.setForeground(Color.red);
      if (fromCount == assigned) {
         mStatus.setForeground(Color.blue);
      }
      if (fromCount == wires) {
         mStatus.setForeground(Color.green);
      }
      // Reflect the routed count on each personality's bundle
      if (mSimple) {
         for (String s : mPerStrList) {
            Personality per	= (Personality)OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle bundle	= Bundle.getBundle(per);
            if (bundle != null) {
               Cp.exec("unset(\"_bundle\")");
               Cp.exec("_bundle = %s;", CpHelper.getObjCmdStr(	bundle));
               Cp.exec("_bundle.setNumRouted(%d);", wires);
            }
         }

      }

      mStatus.setText(status);

   }

   /**
    * Hands the overlay every row's connection; setInterfaceList appends to the overlay's existing
    * list rather than replacing it.
    */
   protected void updateSchedList() {
      ArrayList<SchedConn> current = new ArrayList<SchedConn>();
      for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
         current.add(r.fromto);
      }
      rqo.setInterfaceList(current);

   }

   /**
    * Optimizes each listed personality, with or without net swapping as the checkbox says, resets
    * its route order, then selects all rows.
    */
   protected ActionListener mOptimizeAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
         for (String s : mPerStrList) {

            if (mDissallowNetSwapping.isSelected()) {
               Cp.exec(	"com.velvevik.orbit.ui.wb_route.RouteQueue.optimizeWithoutSwap (\""+s+"\");");
            } // otherwise we allow swapping
            else {
               Cp.exec(	"com.velvevik.orbit.ui.wb_route.RouteQueue.optimizeWithSwap (\""+s+"\");");
            }
            Cp.exec(	"com.velvevik.orbit.ui.wb_route.RouteQueue.resetOrder(\""+s+"\");");
         }
         mRouteQueueTable.selectAll();
         mRouteQueueTable.updateUI();
      }
   };

   /**
    * Command-side refresh: rebuilds and repaints the rows while a queue is open, and does nothing
    * otherwise.
    */
   public static void scChanged() {
      if (theRouteQueue != null) {
         theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
         theRouteQueue.mRouteQueueTable.updateUI();
      }
   }

   /**
    * Feeds the resolved ends of every non-fixed connection to the optimizer with net swapping off.
    * If go returns true, the non-fixed connections are replaced by its best set and the priorities
    * reset; fixed connections are neither loaded nor removed, so they remain unchanged. A
    * personality without connections returns before any refresh.
    */
   public static void optimizeWithoutSwap(String personalityKey) {
      Db db = OrbitIO.getCurDb();
      Personality	personality	= Personality.getByKeyStr(db, personalityKey);
      final RouterConnectionOptimizer	rco	= new RouterConnectionOptimizer();
      rco.allowSwapping(false);
      int count	= personality.getSchedConnCount();
      if (count == 0) {
         return;
      }

      for (SchedConn sc : personality.getSchedConns()) {
         if (getIgnore(sc)) {
            continue;
         }
         HierPort from	= sc.getHierPortA();
         HierPort to	= sc.getHierPortB();
         if (from != null && from.getDPort() != null && from.getPath() != null) {
            rco.loadFromPad(from);
         }
         if (to != null && to.getDPort() != null && to.getPath() != null) {
            rco.loadToPad(to);
         }
      }
      rco.setPersonality(personality);
      if (rco.go(mPersonality2Personalizer.get(personality))) {
         removeSchedConnFromPersonality(personality);
         ArrayList<SchedConn>	best	= rco.getBest(personality);
         for (SchedConn sc2 : best) {
            addSchedToPersonality(sc2, personality);
         }
         resetOrder(personality);
      }
      scChanged();
   }

   /**
    * Same as optimizeWithoutSwap except that the optimizer may swap nets.
    */
   public static void optimizeWithSwap(String personalityKey) {
      Db db = OrbitIO.getCurDb();
      Personality	personality	= Personality.getByKeyStr(db, personalityKey);
      final RouterConnectionOptimizer	rco	= new RouterConnectionOptimizer();
      rco.allowSwapping(true);
      int count	= personality.getSchedConnCount();
      if (count == 0) {
         return;
      }

      for (SchedConn sc : personality.getSchedConns()) {
         if (getIgnore(sc)) {
            continue;
         }
         HierPort from	= sc.getHierPortA();
         HierPort to	= sc.getHierPortB();
         if (from != null && from.getDPort() != null && from.getPath() != null	) {
            rco.loadFromPad(from);
         }
         if (to != null && to.getDPort() != null && to.getPath() != null) {
            rco.loadToPad(to);
         }
      }
      rco.setPersonality(personality);
      if (rco.go(mPersonality2Personalizer.get(personality))) {
         removeSchedConnFromPersonality(personality);
         ArrayList<SchedConn>	best	= rco.getBest(personality);
         for (SchedConn sc2 : best) {
            addSchedToPersonality(sc2, personality);
         }
         resetOrder(personality);
      }
      scChanged();
   }


   /**
    * Checked: installs or updates the canvas pin selection for the chosen pin type and enables the
    * highlight buttons. Unchecked: uninstalls it, clears the reference, refreshes the view and
    * disables them. The button steps are skipped in the simple layout, where those buttons do not
    * exist.
    */
   public void showMeChanged() {
      if (mShowMeMode.isSelected()) {
         doCanvasFindMode((PinTemplate.Type)mSelectPinFilter.getSelectedItem());
         if (mSimple) {
            return;
         }
         mAddSelectedTo.setEnabled(true);
         mRemoveSelectedTo.setEnabled(true);
         mHighlightSelected.setEnabled(true);
      }
      else {
         if (mPinSelectMode != null) {
            mPinSelectMode.iAmUninstallingMySelf();
         }
         mPinSelectMode	= null;
         OrbitIO.getApp().refreshCurrentView(true);
         if (mSimple) {
            return;
         }
         mAddSelectedTo.setEnabled(false);
         mRemoveSelectedTo.setEnabled(false);
         mHighlightSelected.setEnabled(false);
      }
   }

   /**
    * Selects the rows whose A-side substrate net name matches the whole pattern; matches() needs a
    * full match, so "VDD.*" selects VDD and VDD1 but not AVDD. A null pattern leaves the selection
    * cleared and the count blank.
    */
   protected RegexFilterField.FilterListener mFilterListener	= new RegexFilterField.FilterListener() {
      @Override
      public void filter(Pattern pattern) {
         mMatchedLabel.setText("");
         mRouteQueueTable.clearSelection();
         if (pattern == null) {
            return ;
         }
         int	matches	= 0;
         int i	= 0;
         for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
            if (r.getNet() != null) {
               if (pattern.matcher(r.getNet().getName()).matches()) {
                  mRouteQueueTable.addRowSelectionInterval(i, i);
                  matches++;
               }
            }
            i++;
         }
         mRouteQueueTable.updateUI();
         mMatchedLabel.setText("Matches: " + matches);
      }
   };


   /**
    * Finds a complete connection of p whose paths equal those of from and to and whose ports are
    * the first port templates of their pins; any missing input part gives null.
    */
   protected static SchedConn findSCThatMatches(Personality p, HierPin from, HierPin to) {
      if (from == null) {
         return null;
      }
      if (to == null) {
         return null;
      }
      if (from.getPath() == null) {
         return null;
      }
      if (from.getPin() == null) {
         return null;
      }
      if (to.getPath() == null) {
         return null;
      }
      if (to.getPin() == null) {
         return null;
      }
      if (to.getPinTemplate() == null) {
         return null;
      }
      for (SchedConn sc : p.getSchedConns()) {
         if (sc.getPortB() != null && sc.getPortA() != null) {

            if (sc.getDevicePathA().equals(from.getPath())
                  && sc.getDevicePathB().equals(to.getPath())
                  && ((Object)sc.getPortA()).equals(from.getPinTemplate().getFirstPortTemplate())
                  && ((Object)sc.getPortB()).equals(to.getPinTemplate().getFirstPortTemplate())) {
               return sc;
            }
         }

      }
      return null;
   }

   /**
    * Finds a connection with both ends valid whose A side matches from's path and first port
    * template; from must not be null.
    */
   protected static SchedConn findSCThatMatches(Personality p, HierPin from) {

      for (SchedConn sc : p.getSchedConns()) {
         if (sc.isValidBoth()) {
            if (sc.getDevicePathA().equals(from.getPath())
                  && ((Object)sc.getPortA()).equals(from.getPinTemplate().getFirstPortTemplate())) {
               return sc;
            }
         }
      }
      return null;
   }

   /**
    * Delegates to the header's original renderer, then replaces the status and fixed titles with
    * icons and sets a tooltip for each column. A delegate result that is not a JLabel, or no
    * delegate at all, yields null.
    */
   public class ColumnHeaderRender implements TableCellRenderer {

      @Override
      public Component getTableCellRendererComponent(
            JTable table,					Object value,									boolean isSelected,
            boolean hasFocus,				int row,											int column) {
         if (tcr == null) {
            return null;
         }
         Component c	= tcr.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
         JLabel	label	= null;
         if (c instanceof JLabel) {
            label	= (JLabel)c;
            label.setToolTipText("");
            if (column == routeStatusColumn) {
               label.setText("");
               label.setIcon(OrbitIcons.CHECK);
               label.setToolTipText("Shows if a route has fully met the rule set, right click to sort");
            }
            else if (column == ignoreRouteColumn) {
               label.setText("");
               label.setIcon(OrbitIcons.LOCK);
               label.setToolTipText("Locking the connection will prevent further changes");
            }
            else if (column == netNameColumn) {
               label.setToolTipText("Right clicking here allows you to sort the nets by net name");
            }
            else if (column == fromPadNameColumn) {
               label.setToolTipText("Right clicking here allows you to show different features of the " + COLFROMPAD);
            }
            else if (!mSimple && column == toPadNameColumn) {
               label.setToolTipText("Right clicking here allows you to show different features of the " + COLTOPAD);
            }
            else if (!mSimple && column == lengthNameColumn) {
               label.setToolTipText("Right clicking here allows you to show different length representations of the connection");
            }
            else if (column == ruleNameColumn) {
               label.setToolTipText("The rule to be used for the connection, right click for sorting");
            }
            else if (column == hintThreatenColumn) {
               label.setToolTipText("Reflect the crossing count of schedule connection");
            }
            return c;
         }
         else {
            return null;
         }
      }
   }

    /**
     * Command target that rebuilds p's connections from scratch; every existing connection is
     * deleted, fixed or not. For each route pin an A-only connection is added, and only when the
     * pin has an applicable rule set is the nearest to-pad on the same substrate net and substrate
     * chosen, limited by the rule's maximum routes per pin. Example with limit One: P1 and P2 on
     * net N, pads T1 at distance 5 and T2 at 9; P1 takes T1, and P2 skips T1 since 1+1>1 and takes
     * T2.
     */
    public static void deriveDefaultAssignments(String pKeyStr) {
        Design design = OrbitIO.getCurDesign();
        Db db = design.getDb();
        Personality p = Personality.getByKeyStr(db, pKeyStr);

        if (p == null) {
            ALog.logWarn("Invalid Personality '%s'.", pKeyStr);
            return;
        }
        
        // Build up list of to Pads by substrate net, then pick the closest
        // available one...
        AHashCollection<Net,HierPin> net2ToPads = new AHashCollection<Net,HierPin>();

        // Remove all existing SchedConns before deriving.
        LinkedList<SchedConn> toBeRemoved = new LinkedList<SchedConn>();
        for (SchedConn sc : p.getSchedConns()) {
            toBeRemoved.add(sc);
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }
        
        for (PinInstance fromPad : PinInstance.getRoutePins(p)) {
            // We have a route pad.
            // Get all pins connected to its net.
            DevicePath pathToRoutingSubstrate = fromPad.getDevice().getADevicePath();
            List<HierPin> cList = NetMap.getConnectedDevicePathPorts(fromPad.getNet(), pathToRoutingSubstrate);
            Substrate theSubstrate = p.getOwner().getSubstrate();
            for (HierPin toPad : cList) {
                // Note that cList will have pad on both substrate as well as the pad we started from.
                // (If the routing substrate has the toPad that is).
                // So, check if the connected pin is on the same substrate as the routing substrate.
                PinTemplate dtp = toPad.getPinTemplate();
                // Only to-type pads on the personality owner's substrate are kept; cList also
                // holds pads on other substrates and the starting pad.
                if ((dtp.getSubstrate() == theSubstrate) &&
                    (toPad.getPin().getType() == mPersonality2Personalizer.get(p).getToPinType()))
                    net2ToPads.add(toPad.getSubstrateNet(), toPad );
            }
        }
        
        HashMap<HierPin,Integer> wiresOnPin = new HashMap<HierPin,Integer>();
        
        // Now, for each 'from pad' select a 'to pad'.
        for (PinInstance fromPad : PinInstance.getRoutePins(p)) {
            boolean toPadFound = false;
            HierPin dppFromPad = null;
            DevicePath fromPadPath = fromPad.getDevice().getADevicePath();
            dppFromPad = new HierPin(fromPadPath, fromPad);

            SchedConn sc = new SchedConn();
            sc.setOwner(p);
            sc.setPortA(fromPadPath, fromPad.getPinTemplate().getFirstPortTemplate());
            // The connection is added before a to-pad is sought, so pins with no candidate or no
            // applicable rule set remain as A-only rows.
            p.getDb().add(sc);

            Net net = dppFromPad.getSubstrateNet();
            HierPin bestPin = null;
            Long bestDist = null;
            if (net2ToPads.get(net) == null) {
                continue;
            }
            // Pick the pad closest to the route pin (or free one).
            RuleSet rs = RuleSetMgr.getMyRuleSet(fromPad);

            if ((rs != null) && (isRuleSetApplicable(p, rs))) {

                // -1 means no limit on routes per pin.
                int maxRoutesForNet = 1;
                Constraint.MaxRoutesPerBump mrp = (Constraint.MaxRoutesPerBump) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_PER_PIN, null);
                // All and One both allow one route per pad, Two and Three two and three; any other
                // value, an unset constraint included, gives -1, meaning no limit.
                if (mrp == Constraint.MaxRoutesPerBump.All) {
                    maxRoutesForNet = 1;
                } else if (mrp == Constraint.MaxRoutesPerBump.One) {
                    maxRoutesForNet = 1;
                } else if (mrp == Constraint.MaxRoutesPerBump.Two) {
                    maxRoutesForNet = 2;
                } else if (mrp == Constraint.MaxRoutesPerBump.Three) {
                    maxRoutesForNet = 3;
                } else {
                    maxRoutesForNet = -1;
                }
                
                for (HierPin toPin : net2ToPads.get(net)) {
                    if (wiresOnPin.get(toPin) == null)
                        wiresOnPin.put(toPin, 0);
                    int cur = wiresOnPin.get(toPin);
                    if ((maxRoutesForNet != -1) && cur+1 > maxRoutesForNet)
                        continue;
                    // Distance between substrate locations; only a strictly smaller distance
                    // replaces the best, so among equal distances the first candidate found is
                    // kept.
                    long thisDist = dppFromPad.getSubstrateLoc().distance(toPin.getSubstrateLoc());
                    if ((bestDist == null) || (thisDist < bestDist)) {
                        bestDist = thisDist;
                        bestPin = toPin;
                    }
                }
                if (bestPin != null) {
                    sc.setPortB(bestPin.getPath(), bestPin.getPinTemplate().getFirstPortTemplate());
                    toPadFound = true;
                    wiresOnPin.put(bestPin, wiresOnPin.get(bestPin)+1);
                }
                if (toPadFound == false) {
                    ALog.logWarn("No destination pin found for " + dppFromPad.toString());
                }
            }
        }
        
        resetOrder(p);
        scChanged();
    }

    /**
     * Looks for a wire with a rule set touching the pin's shape. If the pin is externally
     * connected, the first connected pin, such as a via, is tested instead. For each layer where
     * that pin has a shape, wires of its substrate net whose first or last point lies inside the
     * shape's bounds count.
     */
    public static boolean hasARoute(HierPin originalHierPin) {
		if(originalHierPin == null || originalHierPin.getPin() == null) {	
			return false;
		}
		AGeom wordlShapeGeom = null;
    	HierPin connectingPin = originalHierPin;
    	DevicePath path = originalHierPin.getPath();
    	PinInstance via = originalHierPin.getPin().getFirstExternallyConnected();
    	if (via != null) {
    		path = via.getDevice().getADevicePath();
    		connectingPin = new HierPin(path, via);
    	}
    	for (Layer l : connectingPin.getPath().getSubstrate().getLayers()) {
            wordlShapeGeom = connectingPin.getPin().getWorldShapeOnLayer(path, l);    			
    		if (wordlShapeGeom == null) {
    			continue;
    		}
    		ARect r = wordlShapeGeom.getBounds();
    		
    		// find any assigned route
    		Net top = connectingPin.getSubstrateNet();
    		for (Wire w : top.getWires()) {

    			if (r.contains(w.getPath().getFirstPoint()) || r.contains(w.getPath().getLastPoint())) {
    				if(RuleSetMgr.getMyRuleSet(w)!= null) {
    					return true;
    				}
    			}
    		}			
		}
    	return false;
	}

    /**
     * True when the bundle reports a route for the pin.
     */
    public static boolean hasARouteFromBundle(Bundle b, HierPin originalHierPin) {
    	Wire wire = Bundle.getARouteFromBundle(b, originalHierPin);
    	return wire != null;
    }

    /**
     * None without an A side or without wires. With wires: no rule set gives All; a rule set with
     * a secondary route layer needs exactly two wires for All, one gives Partial and any other
     * count falls through to None; without a secondary layer any positive count is All.
     */
    public static CompletionStatus getCompletionStatus(SchedConn sc) {
        HierPort fromPad = sc.getHierPortA();
        
        if (fromPad != null) {
            
            LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);
            if (wires == null || wires.isEmpty()) {
            	return CompletionStatus.None;
            }

            if (sc.getHierPortA().second != null &&                       
                sc.getHierPortA().first != null) {
                RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
                if (rs == null) {
                	return CompletionStatus.All;
                } else {
	                // Secondary layer or no?
	                Layer secondaryLayer = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, null);
	
	                if (secondaryLayer != null)
	                {
	                    if (wires.size() == 2) {
	                    	// 2 wires required
	                    	return CompletionStatus.All;
	                    } else if (wires.size() == 1) {
	                    	return CompletionStatus.Partial;
	                    }
	                } else {
	                    // No Secondary Layer. We are done, anyways.
	                	if (wires.size() >= 1) {
	                		// 1 is ok in this case
	                		return CompletionStatus.All;
	                	}
	                }
                }
            }
        }        
        return CompletionStatus.None;
    }

    /**
     * Deletes the wires of the connection that bundle b claims as its own, so a null b deletes no
     * wires. With removeVias the pin templates externally connected to the A pin are deleted too,
     * if still in the database; they are gathered into a list first, so deletion happens outside
     * the walk over getExternallyConnected.
     */
    public static void removeRoute(Db db, String schedConnKeyStr,
			boolean removeVias, Bundle b) {
    	SchedConn sc = (SchedConn) db.getByKeyStr(SchedConn.class, schedConnKeyStr);
                
        HierPort fromPad = sc.getHierPortA();
        if (fromPad != null) {              
            LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);     
            for (Wire wire : wires) {
            	if(b != null)
            	{
            		if (b.isMyWire(wire)) {
            			if (wire.getDb() != null) {
            				wire.deleteFromDb();
            			} 
            		}
            	}
            }

            if (removeVias) {
	            // also remove vias
            	LinkedList<PinTemplate> toBeDeletedVias = new LinkedList<PinTemplate>();
		        for (PinInstance via: ((PinInstance) sc.getDPPA().second).getExternallyConnected()) {
		            	toBeDeletedVias.add(via.getPinTemplate());
		        }
		        for (PinTemplate via: toBeDeletedVias) {
            		if (via.getDb() != null) {
            			via.deleteFromDb();
            		}            		
		        }
            }
        }
	}

    /**
     * Counts other valid rows whose straight segment between world-space ends crosses this row's
     * segment; a row missing either end scores 0. Each call walks all rows, so drawing the cross
     * column costs rows squared. Example: segments (0,0)-(10,10) and (0,10)-(10,0) each count 1.
     */
    public static int computeSchedConnCross(RouteQueueRow rqr,
            List<RouteQueueRow> arr) {
        if (rqr.fromto.getDPPA() == null || rqr.fromto.getDPPB() == null) {
            return 0;
        }

        int ret = 0;
        ALine l = new ALine(fullPathHierPin(rqr.fromto.getDPPA()).getWorldLoc(), fullPathHierPin(rqr.fromto.getDPPB())
                .getWorldLoc());

        for (RouteQueueRow r : arr) {
            if (r == rqr || !r.fromto.isValidBoth()) {
                continue;
            } else {
                ALine t = new ALine(fullPathHierPin(r.fromto.getDPPA()).getWorldLoc(), fullPathHierPin(r.fromto
                        .getDPPB()).getWorldLoc());

                if (t.intersects(l)) {
                    ret++;
                }
            }
        }
        return ret;
    }


    /**
     * One component draws every cell, so all visual state is reset at the start of each call.
     * Backgrounds alternate per personality through toggleFlag, turn orange when selected, and
     * yellow for an unused net in the net column.
     */
    public class RouteQueueCellRenderer extends DefaultTableCellRenderer {

        protected ArrayList<PinTemplate> ioPorts = null;
        protected DeviceTemplate lastDT = null;
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object o, boolean isSelected, boolean hasFocus,
                int row, int column) {

            super.getTableCellRendererComponent(table, o, isSelected, hasFocus, row, column);

            RouteQueueRow rqr = mRouteQueueModel.getRow(row);
            Color lightGreen = new Color(0, 255, 0, 100);

            setIcon(null);
            setText(null);
            setForeground(Color.black);
            setBackground(rqr.toggleFlag ? lightGreen : Color.white);
            setToolTipText("");
            Wire w = null;
            HierPort fromPort = rqr.fromto.getHierPortA();
            boolean noFromPort = true;

            
            SchedConn sc = rqr.fromto;

    		// A row whose connection was deleted since the last rebuild shows only a marker.
    		if (sc.getDb() == null) {
    			  setText("[Not in Db]");
    			  return this;
    		}
    		if ((fromPort != null) && (fromPort.getDPort() != null)) {
    			noFromPort = false; 
                LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);     
                // The first route wire feeds the route length, resistance and efficiency displays.
                if (wires.size() > 0) {
                	w = wires.get(0);
                } 
    		}

            if (isSelected) {
                setBackground(Color.orange);
            }

            if (column == routeStatusColumn) {
            	CompletionStatus cs = getCompletionStatus(sc);
            	AColorIcon icon = null;
            	if (cs == CompletionStatus.All) {
            		icon = new AColorIcon(16, Color.GREEN);
            	} else if (cs == CompletionStatus.None) {
            		icon = new AColorIcon(16, Color.RED);
            	} else if (cs == CompletionStatus.Partial) {
            		icon = new AColorIcon(16, Color.ORANGE);
            	} 
            	   
            	if (icon != null) {
                    icon.setWhiteBackground(false);
                    setIcon(icon);
                }
            }
            
            if (column == ignoreRouteColumn) {
                if (getIgnore(rqr.fromto)) {
                    setIcon(OrbitIcons.LOCK);
                }
            }

            if (column == netNameColumn) {
            	if (!noFromPort) {
	                Net n = (rqr.fromto.getHierPortA().getSubstrateNet());
	                if (showSubstrateNetName) {
		                setText(n.getName());
	                } else {
	                	setText(rqr.fromto.getHierPortA().getTopMostNet().getName());
	                }
	                
	                if (n.isUnused()) {
	                    setBackground(Color.yellow);
	                }
	                // Add ordering text.
	                int before = 0;
	                // The tooltip counts non-fixed rows above this one; with rows 0 to 4 and row 1
	                // fixed, row 4 shows "Route Order 3".
	                for (int r = 0; r < row; r++) {
	                    if (!getIgnore(mRouteQueueModel.getRow(r).fromto)) {
	                        before++;
	                    }
	                }
	                setToolTipText("Route Order " + before);
            	}
            	
            } else if (column == ruleNameColumn) {
            	
            	if (sc.getHierPortA() != null &&
                    sc.getHierPortA().second != null &&                       
                    sc.getHierPortA().first != null) {
                    RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
                    if (rs != null && isRuleSetApplicable(rqr.per, rs)) {
                    	setForeground(rs.getColor());
                    	setText(rs.getName());
                    }
                }
            	
            } else if (column == lengthNameColumn) {
                ALine l = sc.getLineIncludingViaToIOPad();
                Long length = null;

                if (l != null) {
                    // Manhattan length of the straight connection: dx 30 and dy -40 give 70.
                    length = Math.abs(l.dX()) + Math.abs(l.dY());
                }
                setText("");
                if (l != null) {
                    Unit unit = Design.getUnit(OrbitIO.getCurDb());
                    if (lengthMode.equals("Show Manhatten Length")) {
                        setText(unit.toUserStr(length.longValue()));
                    } else if (lengthMode.equals("Show Route Length")) {
                        if (w != null) {
                            setText(unit.toUserStr(w.getLength()));
                        }
                    } else if (lengthMode.equals("Show Route Resistance")) {
                        if (w != null) {
                        	Layer layer = w.getLayer();
                            double r = layer.getResistance();
                            double width = w.getWidth();
                            double tl = w.getLength();
                            // Resistance is layer resistance times wire length over width, printed
                            // unformatted.
                            double tr = r*tl/width;
                            setText(Double.toString(tr));
                        }
                    } else {
                    	if (w != null) {
	                        double tl = w.getLength();
	                        double ml = length.longValue();
	                        // Efficiency is Manhattan length over route length as a rounded
	                        // percentage: 70 over 100 shows 70.
	                        long e = Math.round(ml/tl*100);
	                        setText(Long.toString(e));
                    	}
                    }
                }
                
            } else if (column == fromPadNameColumn) {

                String text = "?";
                if (rqr.fromto.getHierPortA() != null && rqr.fromto.getHierPortA().getDPort() != null) {
                    if (fromPadShowMode.equals("Show Net Name")) {
                        text = rqr.fromto.getHierPortA().getSubstrateNet().getName();
                    } else if (fromPadShowMode.equals("Show Device Name")) {
                        // An empty path means the pin is on the root template, so the name of one
                        // of its instances is shown.
                        text = "";
                        DevicePath dp = rqr.fromto.getDevicePathA();
                        if (dp.isEmpty()) {
                            DeviceTemplate dt = dp.getRoot();
                            if (dt != null) {
                                text = dt.getAnInstance().getName();
                            }
                        } else {
                            text = dp.getLast().getName();
                        }
                    } else if (fromPadShowMode.equals("Show Path Name")) {
                        text = rqr.fromto.getHierPortA().getPath().toString();
                    } else if (fromPadShowMode.equals("Show Pin Name")) {
                        text = rqr.fromto.getHierPortA().getDPort().getPinTemplate().getName();
                    }
                    // A coloured square marks nets that belong to a differential pair personality.
                    Personality p = Net.isDiffPair(rqr.fromto.getHierPortA().getNet(),rqr.fromto.getHierPortA().getPath()); 
                    if (p != null) {
                        setIcon(new AColorIcon(10, 10, p.getColor()));
                    } else {
                        setIcon(null);
                    }
                } else {
                    text = "Not Assigned";
                }
                
                setText(text);
                
            } else if (column == toPadNameColumn) {

                String text = "?";
                // During a to-pin reassignment the hovered pin is previewed in blue.
                if (rqr.editing == true) {
                    setForeground(Color.BLUE);

                    if (toPadShowMode.equals("Show Net Name")) {
                        text = editingToPin.getSubstrateNet().getName();
                    } else if (toPadShowMode.equals("Show Device Name")) {
                        text = "";
                        DevicePath dp = editingToPin.getPath();
                        if (dp.size() == 0) {
                            DeviceTemplate dt = dp.getRoot();
                            if (dt != null) {
                                text = dt.getAnInstance().getName();
                            }
                        } else {
                            text = dp.getLast().getName();
                        }
                    } else if (toPadShowMode.equals("Show Path Name")) {
                        text = editingToPin.getPath().toString();
                    } else if (toPadShowMode.equals("Show Pin Name")) {
                        text = editingToPin.getDPort().getPinTemplate().getName();
                        if (text.isEmpty()) {
                            text = editingToPin.getDPort().getKeyStr();
                        }
                    }
                    setText(text);
                    
                } else {
                    if (rqr.fromto.getPathB() != null && rqr.fromto.getHierPortB().getDPort() != null && rqr.fromto.getHierPortB().getPath() != null) {
                        if (toPadShowMode.equals("Show Net Name")) {
                            text = rqr.fromto.getHierPortB().getSubstrateNet().getName();
                        } else if (toPadShowMode.equals("Show Device Name")) {
                            text = "";
                            DevicePath dp = rqr.fromto.getHierPortB().getPath();
                            if (dp.size() == 0) {
                                DeviceTemplate dt = dp.getRoot();
                                if (dt != null) {
                                    text = dt.getAnInstance().getName();
                                }
                            } else {
                                text = dp.getLast().getName();
                            }
                        } else if (toPadShowMode.equals("Show Path Name")) {
                            text = rqr.fromto.getHierPortB().getPath().toString();
                        } else if (toPadShowMode.equals("Show Pin Name")) {
                            text = rqr.fromto.getHierPortB().getDPort().getPinTemplate().getName();
                        }
                        PinInstance pi = rqr.fromto.getHierPortB().getPin();
                        Personality p = pi.getPersonality();
                        if (p != null) {
                            setIcon(new AColorIcon(10, 10, p.getColor()));
                        } else {
                            setIcon(null);
                        }
                    } else {
                        text = "Not Assigned";
                    }
                    
                    setText(text);

                }
                
            } else if (column == hintThreatenColumn) {
				// A differential-pair net is flagged red unless the row just above or below
				// belongs to the same pair. Otherwise the crossing count colours the cell: 0
				// green, fewer than half the row count orange, else red; with 10 rows, 3 crossings
				// are orange and 5 red.
				boolean diffPairAdj = true;
				
				Personality p = rqr.fromto.isValidBoth() ? Net.isDiffPair(rqr.fromto.getHierPortA().getNet(),rqr.fromto.getHierPortA().getPath()) : null;
                if (p != null) {
                	diffPairAdj = false;
                	Personality q = null;
                	if (row - 1 >= 0) {
                    	RouteQueueRow prev = mRouteQueueModel.getRow(row - 1);
                    	q = Net.isDiffPair(prev.fromto.getHierPortA().getNet(),prev.fromto.getHierPortA().getPath());
                            if (p.equals(q)) {
                            	diffPairAdj = true;
                    	}
                		}
                	if (! diffPairAdj) {
                		if (row + 1 < mRouteQueueModel.getRowCount()) {		
                			RouteQueueRow next = mRouteQueueModel.getRow(row + 1);
                			q = Net.isDiffPair(next.fromto.getHierPortA().getNet(),next.fromto.getHierPortA().getPath());
                			if (p.equals(q)) {
                				diffPairAdj = true;
                        	}
                		}
                	}
                }
                
                if (! diffPairAdj) {
                	setIcon(new AColorIcon(16, AColor.RED));
                	setText("Diff Pair");
                } else {
	                int cross = computeSchedConnCross(rqr, mRouteQueueModel.routeQueueRows);
	                AColorIcon icon = null;
	                if (cross == 0) {
	                	icon = new AColorIcon(16, AColor.GREEN);
	                } else if (cross < (mRouteQueueModel.routeQueueRows.size()/2)) {
	                	icon = new AColorIcon(16, AColor.ORANGE);
	                } else {
	                	icon = new AColorIcon(16, AColor.RED);
	                }
	                
	                if (icon != null) {
	                	icon.setWhiteBackground(false);
	                }
	                setIcon(icon);
					
					if (cross > 0) {
						setText(""+cross);
					}
                }
            }

            return this;

        }
    }
    
  /*
   * Shows the route queue popup menu and toggles the ignore flag on clicks in the ignore column.
   */
  class TableButtonMouseListener extends MouseAdapter {
    protected JTable table;
    JPopupMenu popup;

    public TableButtonMouseListener(JTable table) {
      this.table = table;
    }

    /**
     * Builds the row menu: with one row selected it offers row operations and rule editing, with
     * several the ganged variants; Show Me and Zoom to are always added.
     */
    protected void showPopup(MouseEvent e) {
      // The row is derived from y and the table's row height; clicks below the last row get no
      // menu.
      final int row = e.getY() / table.getRowHeight();

      if (row >= mRouteQueueTable.getRowCount()) {
        return;
      }

      // mCurRow is what the single-row menu actions read later.
      mCurRow = row;
      curStartPin = getCol(e.getX());

      Personality p = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class,
          mPerStrList.getFirst());

      final RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.routeQueueRows.get(row);
      SchedConn sc = rqr.fromto;

      popup = new JPopupMenu();

      Substrate theSubstrate = p.getOwner().getSubstrate();

      int numSelected = mRouteQueueTable.getSelectedRowCount();      // find out if multiple rows selected or not

      if (numSelected == 1) {
        if (!mSimple) {
          JMenuItem moveUpMenuItem = new JMenuItem("Move to Top");
          popup.add(moveUpMenuItem);

          JMenuItem moveDnMenuItem = new JMenuItem("Move to Bottom");
          popup.add(moveDnMenuItem);

          JMenuItem removeItem = new JMenuItem("Remove From Route Group");
          popup.add(removeItem);
          removeItem.addActionListener(removeAction);

          popup.addSeparator();

          JMenuItem selectNewPinSame = new JMenuItem("Select new "
              + mPersonality2Personalizer.get(rqr.per).getColumnToName() + " of same Net");
          selectNewPinSame.addActionListener(mSelectNewToPinSame);

          JMenuItem selectNewPinAny = new JMenuItem("Select new "
              + mPersonality2Personalizer.get(rqr.per).getColumnToName() + " (any net)");
          selectNewPinAny.addActionListener(mSelectNewToPinAny);

          popup.add(selectNewPinSame);
          popup.add(selectNewPinAny);
          popup.addSeparator();

        }

        boolean thereIsAValidPin = true;
        RuleSet rs = null;
        // Rule items need a pin on the A side; the current rule is offered for editing only when
        // it applies to the row's personality.
        if (sc.getHierPortA() != null && sc.getHierPortA().getPin() != null) {
          rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
          if (rs != null && !isRuleSetApplicable(rqr.per, rs)) {
            rs = null;
          }
        } else {
          thereIsAValidPin = false;
        }

        boolean thereIsACurrentRule = (rs != null);

        JMenuItem editRule = new JMenuItem(editRuleAction);
        JMenuItem createRule = new JMenuItem(createRuleAction);
        JMenuItem applyToNet = new JMenuItem(applyToNetAction);
        JMenuItem applyToInterface = new JMenuItem("Apply This Rule For Route Group");
        applyToInterface.addActionListener(applyToInterfaceListener);

        JMenu useExisting = new JMenu("Use Existing Rule...");
        // Only top-level rule sets of the first personality's substrate are offered.
        for (RuleSet srs : theSubstrate.getRuleSets()) {
          if (srs.isTopLevel()) {
            JMenuItem ruleSetItem = new JMenuItem(new AddToRuleSet(srs));
            useExisting.add(ruleSetItem);
          }
        }

        if (thereIsACurrentRule) {
          popup.add(editRule);      // allow edit of selected rule
          popup.add(applyToNet);
          popup.add(applyToInterface);
        }

        if (thereIsAValidPin) {
          popup.add(createRule);      // allow creation of new rule
          popup.add(useExisting);        // allow applying any existing rule
          popup.addSeparator();
        }

        JMenu personalityMenu = new JMenu("Add To Personality");
        for (DeviceTemplate devTemp : theSubstrate.getDeviceTemplates()) {
          // Lists the PORT personalities of every device template on that substrate.
          Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach((Personality personality) -> {
            if (personality.getType() == Personality.Type.PORT) {
              JMenuItem personalityItem = new JMenuItem(
                  personality.getOwner().getName() + ":" + personality.getName());
              Icon icon = new AColorIcon(16, 16, personality.getColor());
              personalityItem.setIcon(icon);
              personalityItem.addActionListener(new AddToPersonality(personality));
              personalityMenu.add(personalityItem);
            }
          });
        }
        popup.add(personalityMenu);
      } else {

        /*
         * We have more than one route selected. Give the "ganged" popup menu option set
         */

        if (!mSimple) {
          JMenuItem moveUpMenuItem = new JMenuItem("Move to Top (" + numSelected + ")");

          popup.add(moveUpMenuItem);

          JMenuItem moveDnMenuItem = new JMenuItem("Move to Bottom (" + numSelected + ")");
          popup.add(moveDnMenuItem);

          popup.addSeparator();
          JMenuItem toggleItem = new JMenuItem("Toggle Fix Status (" + numSelected + ")");
          popup.add(toggleItem);
          toggleItem.addActionListener(toggleStatus);

          popup.addSeparator();
          JMenuItem removeItem = new JMenuItem("Remove From Route Group (" + numSelected + ")");
          popup.add(removeItem);
          removeItem.addActionListener(removeAction);

          popup.addSeparator();

          moveUpMenuItem.addActionListener(mMoveToTop);
          moveDnMenuItem.addActionListener(mMoveToBottom);
        }

        JMenu useExisting = new JMenu("Use Existing Rule...");
        for (RuleSet rs : theSubstrate.getRuleSets()) {
          if (rs.isTopLevel()) {
            JMenuItem ruleSetItem = new JMenuItem(rs.getName());
            Icon icon = new AColorIcon(16, 16, rs.getColor());
            ruleSetItem.setIcon(icon);
            ruleSetItem.addActionListener(new AddToRuleSet(rs));
            useExisting.add(ruleSetItem);
          }
        }
        popup.add(useExisting);        // allow applying any existing rule
        popup.addSeparator();

        JMenu personalityMenu = new JMenu("Add  To Personality  (" + numSelected + ")");
        for (DeviceTemplate devTemp : theSubstrate.getDeviceTemplates()) {
          Personality.getPersonalities(devTemp, Personality.Type.PORT).forEach((Personality personality) -> {
            JMenuItem personalityItem = new JMenuItem(
                personality.getOwner().getName() + ":" + personality.getName());
            Icon icon = new AColorIcon(16, 16, personality.getColor());
            personalityItem.setIcon(icon);
            personalityItem.addActionListener(new AddToPersonality(personality));
            personalityMenu.add(personalityItem);
          });
        }
        popup.add(personalityMenu);
      }

      JMenuItem showMeItem = new JMenuItem("Show Me");
      popup.add(showMeItem);
      showMeItem.addActionListener(mShowMeActionListener);

      JMenuItem zoomToItem = new JMenuItem("Zoom to");
      popup.add(zoomToItem);
      zoomToItem.addActionListener(mZoomToAction);

      popup.show(e.getComponent(),
          e.getX(), e.getY());
    }

    public void mousePressed(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }

    /**
     * A click that is not a popup trigger, landing in the fixed column, toggles that row's flag
     * through the command processor; any such click then refreshes the panel.
     */
    public void mouseClicked(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      } else {
        final int column = getCol(e.getX());
        final int row = e.getY() / table.getRowHeight();

        if (row >= 0 && row < mRouteQueueModel.getRowCount() &&
            column == ignoreRouteColumn) {

          Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.ignoreSchedConn(%d)", row);
        }

        updateUI();
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopup(e);
      }
    }
  }

  /*
   * Edit permutations of rows in the route queue.
   */

  protected ActionListener mSelectNewToPinSame = new ActionListener() {
    // Starts choosing a new to-pin, restricted to the A side's net, for the row under the last
    // popup.
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      doNewToPinSelection(per, sc, true);
      mRouteQueueTable.updateUI();
    }
  };

  /**
   * Same as mSelectNewToPinSame without the net restriction.
   */
  protected ActionListener mSelectNewToPinAny = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      doNewToPinSelection(per, sc, false);
    }
  };

    /**
     * Each selected row is moved to the top through its own command, in ascending index order.
     */
    protected ActionListener mMoveToTop = (e) -> {
        for (int row : mRouteQueueTable.getSelectedRows()) {
            Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.userMoveToTop(%d)", row);
        }
        mRouteQueueTable.updateUI();
    };

  protected ActionListener mMoveToBottom = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.userMoveToBottom(%d)", row);
      }
      mRouteQueueTable.updateUI();
    }
  };

  /**
   * Flips the fixed flag of each selected row directly on the connection, without a command or a
   * transaction.
   */
  protected ActionListener toggleStatus = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.getRow(row);
        SchedConn sc = rqr.fromto;

        setIgnore(sc, !getIgnore(sc));
      }

      mRouteQueueTable.updateUI();
    }
  };

  /*
   * This is an encapsulation of routeQueue row extras so that the currency of the row is easier.
   */


  class AddToPersonality implements ActionListener {
    Personality p;

    public AddToPersonality(Personality p) {
      this.p = p;
    }

    /**
     * Adds both end pins of each selected row to personality p through the command processor.
     */
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.getRow(row);
        SchedConn sc = rqr.fromto;
        if (sc.getDPPA() != null) {
          PinInstance pi = sc.getDPPA().getPin();
          Cp.exec(
              "com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\")",
              pi.getKeyStr(), p.getKeyStr());
        }
        if (sc.getDPPB() != null) {
          PinInstance pi = sc.getDPPB().getPin();
          Cp.exec(
              "com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\")",
              pi.getKeyStr(), p.getKeyStr());
        }
      }
      updateUI();
    }
  }

  /**
   * Menu action assigning rule set rs to the A pin of each selected row.
   */
  class AddToRuleSet extends AbstractAction {
    protected final RuleSet rs;

    public AddToRuleSet(RuleSet rs) {
      super(rs.getName(), new AColorIcon(16, 16, rs.getColor()));
      this.rs = rs;
    }

    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.getRow(row);
        SchedConn sc = rqr.fromto;
        Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");",
            rs.getKeyStr(), sc.getHierPortA().getPin().getKeyStr());
      }
      updateUI();
    }
  }

  /**
   * Adds both ends of each selected row, as full-path pins, to ShowMeTheWay.
   */
  protected ActionListener mShowMeActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      for (int row : mRouteQueueTable.getSelectedRows()) {
        RouteQueueRow rqr = mRouteQueueModel.routeQueueRows.get(row);

        if ((rqr.fromto.getHierPortA() != null) && (rqr.fromto.getHierPortA().second != null)) {
          HierPin dppFrom = new HierPin(rqr.fromto.getHierPortA().getPath(),
              rqr.fromto.getHierPortA().getPin());
          ShowMeTheWay.addHierPin(fullPathHierPin(dppFrom));
        }

        if ((rqr.fromto.getHierPortB() != null) && (rqr.fromto.getHierPortB().second != null)) {
          HierPin dppTo = new HierPin(rqr.fromto.getHierPortB().getPath(),
              rqr.fromto.getHierPortB().getPin());
          ShowMeTheWay.addHierPin(fullPathHierPin(dppTo));
        }
      }
    }
  };

  /**
   * This is a helper function that zooms the view to the region that the currently selected (or all if
   * none are selected) routing items occupy.
   */
  public void zoomToRouteRegion() {
    ARect bounds = null;
    if (mRouteQueueTable == null) {
      return;
    }

    int[] selectedRows = mRouteQueueTable.getSelectedRows();

    // If none are selected, do them all
    if (selectedRows.length == 0) {
      selectedRows = new int[this.mRouteQueueTable.getRowCount()];
      for (int i = 0; i < selectedRows.length; i++) {
        selectedRows[i] = i;
      }
    }

    for (int row : selectedRows) {
      RouteQueueRow rqr = (RouteQueueRow) mRouteQueueModel.routeQueueRows.get(row);

      if ((rqr.fromto.getHierPortA() != null) && (rqr.fromto.getHierPortA().second != null)) {
        // Relative pin paths are made absolute first, so the bounds are built from world
        // locations.
        APoint2D p = fullPathHierPin(rqr.fromto.getDPPA()).getWorldLoc();
        if (bounds == null) {
          bounds = new ARect(p, p);
        } else {
          bounds.expand(p);
        }
      }
      if ((rqr.fromto.getHierPortB() != null) && (rqr.fromto.getHierPortB().second != null)) {
        APoint2D p = fullPathHierPin(rqr.fromto.getDPPB()).getWorldLoc();
        if (bounds == null) {
          bounds = new ARect(p, p);
        } else {
          bounds.expand(p);
        }
      }
    }

    if (bounds != null) {
      bounds.expand(1.1);    // add a little extra bit
      final DesignView2D view = (DesignView2D) OrbitIO.getCurView();
      view.getCanvas().zoomTo(bounds);
    }
  }

  protected ActionListener mZoomToAction = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      zoomToRouteRegion();
    }
  };

  /*
   * Deletes the wire that has been set on this listener.
   */

  protected class DelWireListener implements ActionListener {
    /**
     * Wire to delete; the setter takes a Wire.
     */
    Wire w;

    public void setSchedConn(Wire w) {
      this.w = w;
    }

    public void actionPerformed(ActionEvent e) {
      w.deleteFromDb();

      OrbitIO.getApp().refreshCurrentView(false);
      updateUI();
    }
  }

  /**
   * Use this for 'dynamic painting' of the currently selected route.
   */
  static class MyDynamicRoutePainter implements InteractiveRouteEditMode.OverlayPainter {
    SchedConn sc;

    public void setSchedConn(SchedConn sc) {
      this.sc = sc;
    }

    /**
     * Fills the screen rectangle of the port's bounds transformed by its device path.
     */
    protected void drawIOPad(Graphics2D g, HierPort hp) {
      PortTemplate pt = hp.getDPort();
      DevicePath devPath = hp.getPath();

      ARect r = pt.getBounds();
      if (r == null) {
        return;
      }

      ARect transformedR = new ARect(devPath.transformPt(r.getLL()), devPath.transformPt(r.getUR()));

      DesignView2D view = (DesignView2D) OrbitIO.getCurView();
      DesignCanvas2D.XForm xform = view.getCanvas().getXForm();
      Rectangle screenRect = xform.getScreenRect(transformedR);

      g.fill(screenRect);
      g.fillRect(100, 100, 100, 100);
    }

    protected void paintMe(Graphics2D g) {
      Color oldColor = g.getColor();
      g.setColor(Color.yellow);
      drawIOPad(g, sc.getHierPortB());
      g.setColor(oldColor);
    }

    public void paintOverlay(Graphics2D g) {
      paintMe(g);
    }
  }

  /*
   * Inner class to listen for the Interactive edit mode to get de-installed so that
   * we can hook back into the RouteQueueOverlay
   */


  public static void addToRuleSet(String ruleSetKeyStr, String pinInstanceString) {
    // Command target resolving both keys; an unknown pin key is logged as an error and nothing
    // changes. The rule set is passed on as found, which may be null.
    Db db = OrbitIO.getCurDb();
    RuleSet ruleSet = (RuleSet) db.getByKeyStr(RuleSet.class, ruleSetKeyStr);
    PinInstance pinInstance = (PinInstance) db.getByKeyStr(PinInstance.class, pinInstanceString);

    if (pinInstance == null) {
      ALog.logError(new IllegalArgumentException(),
          "Invalid pinInstance key '%s' specified to addToRuleSet.", pinInstanceString);
      return;
    }
    addToRuleSet(ruleSet, pinInstance);
  }

  /**
   * Delegates to RuleSetMgr after rejecting a null pin.
   */
  public static void addToRuleSet(RuleSet ruleSet, PinInstance pinInstance) {
    if (pinInstance == null) {
      ALog.logError(new IllegalArgumentException(), "Invalid null pin instance specified to addToRuleSet.");
      return;
    }
    RuleSetMgr.setMyRuleSet(ruleSet, pinInstance);
  }

  /**
   * Applies the popup row's rule set, if it applies to the personality, to every connection of
   * that personality whose A side is complete.
   */
  protected ActionListener applyToInterfaceListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());

      if (rs != null) {
        if (isRuleSetApplicable(per, rs)) {
          for (SchedConn scto : per.getSchedConns()) {
            if (scto.getHierPortA() != null && scto.getHierPortA().complete()) {
              Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");",
                  rs.getKeyStr(), scto.getHierPortA().getPin().getKeyStr());
            }
          }
        }
      }

      mRouteQueueTable.updateUI();
    }
  };

  /**
   * Like applyToInterfaceListener, but only for connections whose net, taken from the A side or
   * else the B side, equals the popup row's A net.
   */
  protected Action applyToNetAction = new AbstractAction("Apply This Rule For This Net") {
    public void actionPerformed(ActionEvent e) {
      SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
      Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
      RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());

      if (rs != null) {
        if (isRuleSetApplicable(per, rs)) {
          Net net = sc.getHierPortA().getSubstrateNet();
          for (SchedConn scto : per.getSchedConns()) {
            HierPort fromPin = scto.getHierPortA();
            HierPort toPin = scto.getHierPortB();

            Net netTo = null;
            if (fromPin.complete()) {
              netTo = fromPin.getSubstrateNet();
            } else if (toPin.complete()) {
              netTo = toPin.getSubstrateNet();
            }

            if (netTo != null && netTo.equals(net)) {
              if (scto.getHierPortA().complete()) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");",
                    rs.getKeyStr(), scto.getHierPortA().getPin().getKeyStr());
              }
            }
          }
        }
      }
      mRouteQueueTable.updateUI();
    }
  };

    /**
     * Table model backed by routeQueueRows. getValueAt returns null for every cell because the
     * renderer reads the rows directly; p is set only by the single-key constructor.
     */
    class RouteQueueModel extends AbstractTableModel {


        Personality p;
        ArrayList<RouteQueueRow> routeQueueRows = new ArrayList<>();

        public RouteQueueRow getRow(int row) {
            return routeQueueRows.get(row);
        }

        public RouteQueueModel(List<String> pKeyStrList) {
        }

        public RouteQueueModel(String pKeyStr) {

            Design design = OrbitIO.getCurDesign();
            Db db = design.getDb();

            Personality p = Personality.getByKeyStr(db, pKeyStr);
            if (p == null) {
                ALog.logWarn("Invalid Personality '%s'.", pKeyStr);
                return;
            }
            this.p = p;

        }

        /**
         * Rebuilds the rows for each listed personality in list order. Connections repeating an
         * earlier A path and port are dropped; those missing either never count as duplicates.
         * Rows of a personality with a bundle sort by bundle sequence, in the direction set by the
         * rake angle; others use displayOrder. toggleFlag flips before each personality, so the
         * first gets white rows and the second green.
         */
        public void buildTableFromSchedConn() {
            boolean toggleFlag = true;
            this.routeQueueRows.clear();
            mRouteQueueTable.clearSelection();

            for (String s : mPerStrList) {
                toggleFlag = !toggleFlag;
                Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);

                LinkedList<SchedConn> list = new LinkedList<>();
                for (SchedConn sc : per.getSchedConns()) {
                    boolean duplicate = false;
                    for (SchedConn existing : list) {
                        if (existing.getDevicePathA() == null
                                || sc.getDevicePathA() == null
                                || existing.getPortA() == null
                                || sc.getPortA() == null) {
                            continue;
                        }
                        if (existing.getDevicePathA().equals(sc.getDevicePathA())
                                && existing.getPortA().equals(sc.getPortA())) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        list.add(sc);
                    }
                }

                DisplayOrder disOrder = displayOrder;
                Bundle bundle = Bundle.getBundle(per);
                if (bundle != null) {
                    // the direction of the rake pattern decides the sequence order
                    ArrayList<APoint2D> pts = isFixedSide(bundle, per) ? bundle.getRakePattern(true) : bundle.getRakePattern(false);
                    ALine line = new ALine(pts.get(0), pts.get(pts.size() - 1));
                    double angle = Math.round(line.getAngle());
                    // [0,90) and 270 upward list the lowest order first, [90,270) the highest
                    // first, matching the N/E versus W/S split in activateProperArrows.
                    if (angle >= 0 && angle < 90) {
                        disOrder = DisplayOrder.SeqOrderAscending;
                    } else if (angle >= 90 && angle < 180) {
                        disOrder = DisplayOrder.SeqOrder;
                    } else if (angle >= 180 && angle < 270) {
                        disOrder = DisplayOrder.SeqOrder;
                    } else {
                        disOrder = DisplayOrder.SeqOrderAscending;
                    }
                }

                // The sorter gets the personality so sequence and rule orders consult its bundle
                // and substrate.
                Collections.sort(list, new SchedConnDisplaySorter(disOrder, per));
                for (SchedConn sc : list) {

                    RouteQueueRow rqr = new RouteQueueRow();
                    assert sc.getOwner() != null;
                    rqr.fromto = sc;
                    rqr.per = per;
                    rqr.toggleFlag = toggleFlag;
                    routeQueueRows.add(rqr);
                }

            }
            // The status line is recomputed from the fresh rows.
            updateStatus();
        }


        public int getColumnCount() {
            return columnNames.size();
        }

        public String getColumnName(int col) {
            return columnNames.get(col);
        }

        public Class<?> getRowClass(int r) {
            return getValueAt(r, netNameColumn).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public int getRowCount() {
            return routeQueueRows.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            return null;
        }

        /**
         * Moves row r to index 0, renumbers every row's priority 0 to n-1 in the new order, then
         * saveSchedPersonality rewrites the connections.
         */
        public void moveToTop(int r) {
            RouteQueueRow rqr = routeQueueRows.get(r);
            routeQueueRows.remove(r);
            routeQueueRows.add(0, rqr);
            int i = 0;
            for (RouteQueueRow ith : routeQueueRows) {
                SchedConn sc = ith.fromto;
                setPriority(sc, i++);
            }
            saveSchedPersonality();
        }

        /**
         * Same as moveToTop, moving row r to the end.
         */
        public void moveToBottom(int r) {
            RouteQueueRow rqr = routeQueueRows.get(r);
            routeQueueRows.remove(r);
            routeQueueRows.add(rqr);
            int i = 0;
            for (RouteQueueRow ith : routeQueueRows) {
                SchedConn sc = ith.fromto;
                setPriority(sc, i++);
            }
            saveSchedPersonality();
        }
    }

    /**
     * Command wrapper resolving the personality key; an unknown key is logged.
     */
    public static void resetOrder(String personalityKey) {
        Personality p = Personality.getByKeyStr(OrbitIO.getCurDb(), personalityKey);
        if (p == null) {
            ALog.logWarn("Invalid Personality '%s'.", personalityKey);
            return;
        }
        resetOrder(p);
    }

    /**
     * Resets priorities to length order: each connection first gets 0 and, when it has an
     * applicable rule set, makeIoPadVia is called on its A pin with that rule's route layer; then
     * they are sorted by worst-case length, missing lengths last, and numbered from 0. Lengths 50,
     * none and 20 give priorities 1, 2 and 0.
     */
    public static void resetOrder(Personality p) {
        if (p == null) {
            ALog.logWarn("Invalid Personality in resetOrder()");
            return;
        }
        LinkedList<SchedConn> list = new LinkedList<SchedConn>();
        for (SchedConn sc : p.getSchedConns()) {
            list.add(sc);
            setPriority(sc, 0);
            HierPort hierPortA=sc.getHierPortA();
            if(hierPortA!=null){
                PinInstance ioPad=hierPortA.getPin();
                RuleSet rs = RuleSetMgr.getMyRuleSet(ioPad);
                if (rs != null && RouteQueue.isRuleSetApplicable(p, rs)) {
                    Layer routeLayer = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null);
                    RDLRouterInterface.makeIoPadVia(sc.getDPPA(), routeLayer, null, null);
                }
            }
        }
        Collections.sort(list, new SchedConnRouterSorter(true));
        int priority = 0;
        for (SchedConn sc : list) {
            setPriority(sc, priority++);
        }
    }

    /**
     * Priority of the connection matching from and to, or null when none matches.
     */
    protected static Integer getPriority(Personality p, HierPin from, HierPin to) {
        SchedConn sc = findSCThatMatches(p, from, to);
        if (sc != null) {
            return getPriority(sc);
        }
        return null;
    }

    /**
     * Command targets for the table popup's move items.
     */
    public static void userMoveToTop(int row) {
        theRouteQueue.mRouteQueueModel.moveToTop(row);
    }

    public static void userMoveToBottom(int row) {
        theRouteQueue.mRouteQueueModel.moveToBottom(row);
    }

    /**
     * Opens rule creation for the popup row's personality and assigns the resulting rule set, if
     * any, to the row's A pin.
     */
    protected Action createRuleAction = new AbstractAction("Create New Rule") {
        public void actionPerformed(ActionEvent e) {
            SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
            Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
            RouterRuleSetDlg rsd = mPersonality2Personalizer.get(per).createRule(per);
            if (rsd.getRuleSet() != null) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");", rsd.getRuleSet().getKeyStr(), sc.getHierPortA().getPin().getKeyStr());
            }
            mRouteQueueTable.updateUI();
        }
    };

    /**
     * Opens the row's rule set for editing when it applies to the row's personality.
     */
    protected Action editRuleAction = new AbstractAction("Edit Rule") {
        public void actionPerformed(ActionEvent e) {
            SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
            Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;

            RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
            if (rs != null && RouteQueue.isRuleSetApplicable(per, rs)) {
                mPersonality2Personalizer.get(per).editRule(per, rs);
            }
            mRouteQueueTable.updateUI();
        }
    };

    /**
     * Collects every to-type port below the substrate path, optionally only those on the A side's
     * substrate net, then installs the canvas port selection with them and a ChangeToPinAssignment
     * listener.
     */
    public static void doNewToPinSelection(Personality per, SchedConn sc, boolean sameNet) {

        ArrayList<HierPort> candidates = new ArrayList<>();

        DevicePath substratePath = SchedConn.getADevicePath(per);
        for (DevicePath path : substratePath.getDescendants(true)) {
            for (PinTemplate pin : path.getDeviceTemplate().getPins()) {
                if (pin.getType() == mPersonality2Personalizer.get(per).getToPinType()) {
                    for (PortTemplate pt : pin.getPortTemplates()) {
                        HierPort hp = new HierPort(path, pt);
                        if (sameNet) {
                            if (sc.getHierPortA()
                                    .getSubstrateNet().equals(hp.getSubstrateNet())) {
                                candidates.add(hp);
                            }
                        } else {
                            candidates.add(hp);
                        }
                    }
                }
            }
        }
        theRouteQueue.changingSchedConn = new SchedConn(sc);
        ChangeToPinAssignment op = new ChangeToPinAssignment();
        theRouteQueue.mPinSelectMode = InteractiveFilteredPortSelectMode.install((DesignView2D)OrbitIO.getCurView(), candidates);
        InteractiveFilteredPortSelectMode.addLoadListener(op);

    }

    /**
     * Listener for a to-pin reassignment; it works on the row at theRouteQueue.mCurRow.
     */
    public static class ChangeToPinAssignment implements InteractiveFilteredPortSelectMode.LoadListener {

        
        @Override
        public void onOverPin(HierPort hp, boolean chosen) {
            RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.routeQueueRows.get(theRouteQueue.mCurRow);
            // A choice sets the new B end and, when the A and B nets differ, remaps the B pin to
            // the A net; the connections are then rewritten, the overlay and buttons refreshed and
            // the selection mode uninstalled. Hovering only previews the port in the row.
            if (chosen) {
                rqr.fromto.setPortB(hp.getPath(), hp.getDPort());
                Net fromNet = rqr.fromto.getHierPortA().getSubstrateNet();
                Net toNet = rqr.fromto.getHierPortB().getSubstrateNet();
                // Nets are compared by identity.
                if (fromNet != toNet) { // the A and B pads are on different nets
                    ALog.logWarn("The " + mPersonality2Personalizer.get(rqr.per).getColumnToName() + " net will change to " + fromNet.getName());
                    NetMap.mapThroughPath(rqr.fromto.getHierPortB().getPath(), rqr.fromto.getHierPortB().getPin(), fromNet.getName());
                }

                theRouteQueue.saveSchedPersonality();
                theRouteQueue.mRouteQueueTable.updateUI();
                theRouteQueue.rebuildPrimSecondList();
                theRouteQueue.mPinSelectMode.uninstallMode();
                theRouteQueue.updateSelectionChangedStatus();
            } else {
                if (hp != null) {
                    theRouteQueue.editingToPin = hp;
                    rqr.editing = true;
                } else {
                    rqr.editing = false;
                }
            }
            // Repaint shows either the preview or the new assignment in the table.
            theRouteQueue.mRouteQueueTable.repaint();

        }

        @Override
        public void leavingMode() {
            theRouteQueue.mPinSelectMode = null;
        }
    }

    /**
     * Detaches each selected row's A pin from the route definition, then deletes the connections
     * once all are collected.
     */
    protected ActionListener removeAction = (e) -> {
        LinkedList<SchedConn> toBeRemoved = new LinkedList<>();
        for (int row : mRouteQueueTable.getSelectedRows()) {
            RouteQueueRow rqr = mRouteQueueModel.getRow(row);
            SchedConn sc = rqr.fromto;
            toBeRemoved.add(sc);
            if (sc.getDPPA() != null) {
                PinInstance pi = sc.getDPPA().getPin();
                pi.removeFromRouteDefinition();
            }
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }

        mRouteQueueModel.buildTableFromSchedConn();
        mRouteQueueTable.updateUI();
    };

    /**
     * Collects candidate ports of the to and from pin types of every listed personality, limited
     * to one type when type is non-null, and installs the canvas port selection or gives the
     * running one the new candidates.
     */
    public void doCanvasFindMode(PinTemplate.Type type) {

        ArrayList<HierPort> candidates = new ArrayList<>();
        for (String s : mPerStrList) {
            Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            DevicePath substratePath = SchedConn.getADevicePath(per);
            for (DevicePath path : substratePath.getDescendants(true)) {

                for (PinTemplate pinT : path.getDeviceTemplate().getPins()) {
                    if (pinT.getType() == mPersonality2Personalizer.get(per).getToPinType()) {
                        if (type != null && type != mPersonality2Personalizer.get(per).getToPinType()) {
                            continue;
                        }
                        for (PortTemplate pt : pinT.getPortTemplates()) {
                            HierPort hp = new HierPort(path, pt);
                            candidates.add(hp);
                        }
                    } else if (pinT.getType() == mPersonality2Personalizer.get(per).getFromPinType()) {
                        if (type != null && type != mPersonality2Personalizer.get(per).getFromPinType()) {
                            continue;
                        }
                        for (PortTemplate pt : pinT.getPortTemplates()) {
                            HierPort hp = new HierPort(path, pt);
                            candidates.add(hp);
                        }
                    }
                }
            }
        }
        // A running selection mode only gets new candidates; no further listener is added.
        if (theRouteQueue.mPinSelectMode == null) {
            SelectToPinAction op = new SelectToPinAction();
            theRouteQueue.mPinSelectMode = InteractiveFilteredPortSelectMode.install((DesignView2D)OrbitIO.getCurView(), candidates);
            InteractiveFilteredPortSelectMode.addLoadListener(op);
        } else {
            theRouteQueue.mPinSelectMode.setCandidates(candidates);
        }
    }

    public static class SelectToPinAction implements InteractiveFilteredPortSelectMode.LoadListener {

        /**
         * Compares only the last device of the path and the port, so the same port reached through
         * different parent paths counts as selected.
         */
        protected boolean inSelected(ArrayList<HierPort> selected, HierPort thisOne) {
            if (thisOne == null) {
                return false;
            }
            for (HierPort hp : selected) {
                if (hp.first.getLast().equals(thisOne.first.getLast()) && hp.second.equals(thisOne.second)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * On a choice, reselects every row whose A or B port is among the highlighted ports,
         * scrolls to the last matching row and refreshes the buttons.
         */
        @Override
        public void onOverPin(HierPort hp, boolean chosen) {
            if (hp == null) {
                return;
            }
            Rectangle rect = null;
            if (chosen) {
                ArrayList<HierPort> selected = theRouteQueue.mPinSelectMode.getSelectedPorts();

                int rows = theRouteQueue.mRouteQueueModel.getRowCount();
                theRouteQueue.mRouteQueueTable.clearSelection();
                for (int row = 0; row < rows; ++row) {
                    RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.getRow(row);
                    HierPort rowToPinHP = rqr.fromto.getHierPortB();
                    if (inSelected(selected, rowToPinHP)) {
                        theRouteQueue.mRouteQueueTable.addRowSelectionInterval(row, row);
                        rect = theRouteQueue.mRouteQueueTable.getCellRect(row, 0, true);
                    }

                    HierPort rowFromPinHP = rqr.fromto.getHierPortA();
                    if (inSelected(selected, rowFromPinHP)) {
                        theRouteQueue.mRouteQueueTable.addRowSelectionInterval(row, row);
                        rect = theRouteQueue.mRouteQueueTable.getCellRect(row, 0, true);
                    }
                }

                theRouteQueue.updateSelectionChangedStatus();
            }
            if (rect != null) {
                theRouteQueue.mRouteQueueTable.scrollRectToVisible(rect);
                theRouteQueue.mRouteQueueTable.repaint();
            }
        }

        /**
         * When the selection mode ends, the checkbox is cleared and showMeChanged runs its
         * unchecked branch.
         */
        @Override
        public void leavingMode() {
            if (theRouteQueue == null) {
                return;
            }
            theRouteQueue.mShowMeMode.setSelected(false);
            theRouteQueue.mPinSelectMode = null;
            theRouteQueue.showMeChanged();
            theRouteQueue.updateUI();
        }
    }

    /**
     * With calculate true, orders by worst-case length with missing lengths last; otherwise by
     * stored priority, where unset counts as 1.
     */
    public static class SchedConnRouterSorter implements Comparator<SchedConn> {
        boolean calculate = false;

        public SchedConnRouterSorter(boolean b) {
            calculate = b;
        }

        @Override
        public int compare(SchedConn sc0, SchedConn sc1) {
            if (calculate) {
                Long l0, l1;
                l0 = sc0.getWorstCaseLength();
                l1 = sc1.getWorstCaseLength();
                if (l0 == null && l1 != null) {
                    return 1;
                }
                if (l1 == null && l0 != null) {
                    return -1;
                }
                if (l1 == null && l0 == null) {
                    if (sc0.getPortA() == null) {
                        return 1;
                    }
                    return -1;
                }
                return AUtil.compare(l0, l1);
            } else {
                Integer priority0 = getPriority(sc0);
                Integer priority1 = getPriority(sc1);
                return AUtil.compare(priority0, priority1);
            }
        }
    };

    /**
     * Deletes every connection of p except the fixed ones.
     */
    protected static void removeSchedConnFromPersonality(Personality p) {
        LinkedList<SchedConn> toBeRemoved = new LinkedList<>();
        for (SchedConn sc : p.getSchedConns()) {
            if (getIgnore(sc)) {
                continue;
            }
            toBeRemoved.add(sc);
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }
    }

    /**
     * Adds sc to p. When both ends are set and the A net is used, the B pin is remapped to the A
     * net's name through an absolute path, built by prefixing a relative path with one instance of
     * its root template.
     */
    protected static void addSchedToPersonality(SchedConn sc, Personality p) {
        assert p != null;
        sc.setOwner(p);
        p.getDb().add(sc);
        if (sc.getPortB() != null && sc.getPortA() != null) {
            if (!sc.getHierPortA().getSubstrateNet().isUnused()) {
                DevicePath path = sc.getHierPortB().getPath();
                if (!path.getIsAbsolute()) {
                    Device d = path.getRoot().getAnInstance();
                    DevicePath absPath = new DevicePath(d);
                    absPath.addAll(path);
                    path = absPath;
                }
                NetMap.mapThroughPath(path, sc.getHierPortB().getPin(), sc.getHierPortA().getSubstrateNet().getName());
            }
        }
    }

    /**
     * Rewrites the listed personalities' connections as copies in the current row order. Copies
     * are made first together with each original's priority and fixed flag, then all originals are
     * deleted, and the copies are added, grouped by personality, with those values restored. Rows
     * recreated here carry only the connection, not the personality or toggle flag, until the next
     * buildTableFromSchedConn.
     */
    public void saveSchedPersonality() {
        LinkedList<SchedConn> toBeRemoved = new LinkedList<SchedConn>();
        AHashArray<Personality, SchedConn> toBeAdded = new AHashArray<Personality, SchedConn>();

        HashMap<SchedConn, Integer> savedPriority = new HashMap<SchedConn, Integer>();
        HashMap<SchedConn, Boolean> savedFix = new HashMap<SchedConn, Boolean>();

        for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
            SchedConn sc = new SchedConn(r.fromto);
            Personality per = (Personality)sc.getOwner();
            toBeAdded.add(per, sc);
            savedPriority.put(sc, getPriority(r.fromto));
            savedFix.put(sc, getIgnore(r.fromto));
        }
        for (String s : mPerStrList) {
            Personality per = (Personality)OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            for (SchedConn sc : per.getSchedConns()) {
                toBeRemoved.add(sc);
            }
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }
        mRouteQueueModel.routeQueueRows.clear();
        for (Map.Entry<Personality, ArrayList<SchedConn>> entry : toBeAdded.entrySet()) {
            Personality per = entry.getKey();
            for (SchedConn sc : entry.getValue()) {
                sc.setOwner(per);
                per.getDb().add(sc);
                RouteQueueRow rqr = new RouteQueueRow();
                rqr.fromto = sc;
                mRouteQueueModel.routeQueueRows.add(rqr);
                setPriority(sc, savedPriority.get(sc));
                setIgnore(sc, savedFix.get(sc));
            }
        }
        mRouteQueueTable.updateUI();
    }

    /**
     * An unset priority reads as 1.
     */
    protected static Integer getPriority(SchedConn sc) {
        // Default priority is 1
        Integer priority = (Integer)sc.getValue("RouteQueue.Priority");
        if (priority == null) {
            return 1;
        }
        return priority;
    }

    /**
     * Writes through the command processor only when the value changes.
     */
    public static void setPriority(SchedConn in, Integer priority) {
        if (!Objects.equals(getPriority(in), priority)) {
            Cp.exec("SchedConn _sc = %s;", CpHelper.getObjCmdStr(in));
            Cp.exec("_sc.setValue(\"%s\",%d);", "RouteQueue.Priority", priority);
            Cp.exec("unset(\"_sc\");");
        }
    }

    /**
     * A null connection or an unset flag counts as not fixed.
     */
    protected static boolean getIgnore(SchedConn sc) {
        if (sc == null) {
            return false;
        }
        Boolean ignore = (Boolean)sc.getValue("RouteQueue.Ignore");
        if (ignore == null) {
            return false;
        }
        return ignore;
    }

    /**
     * Writes the flag directly on the connection, only when it changes.
     */
    protected static void setIgnore(SchedConn schedConn, Boolean ignore) {
        if (!Objects.equals(getIgnore(schedConn), ignore)) {
            schedConn.setValue("RouteQueue.Ignore", ignore);
        }

    }

    /**
     * Command target toggling a row's fixed flag; any failure, such as a bad row index or no open
     * queue, is logged as a warning.
     */
    public static void ignoreSchedConn(int row) {
        try {
            RouteQueueRow rtr = theRouteQueue.mRouteQueueModel.routeQueueRows.get(row);
            SchedConn sc = rtr.fromto;
            Boolean ignore = getIgnore(sc);
            setIgnore(sc, !ignore);
        } catch (Exception e) {
            ALog.logWarn("Ignore SchedConn failed");
        }
    }

    /**
     * Has no body; the order is changed through displayOrder directly.
     */
    protected void setDisplayOrder(DisplayOrder order) {
    }

    /**
     * Cross-probing in the simple layout: a click on the canvas finds wires and ports under the
     * point, takes their topmost net and selects rows whose A-side topmost net is that same
     * object; Shift keeps the earlier selection.
     */
    public class CrossProbingMouseAdapter extends MouseAdapter {
        @Override
        public void mouseDragged(MouseEvent e) {
            ALog.logInfo("drag");
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Point p = e.getPoint();
            DesignView2D view = (DesignView2D)OrbitIO.getCurView();
            APoint2D worldPoint = view.getCanvas().getWorldPt(p);
            Design design = Design.getDesign(OrbitIO.getCurDb());
            for (HierInst<DbObject> hdbo : design.getObjectsAt(worldPoint)) {
                DbObject dbo = hdbo.getDbObject();
                Net selectedNet = null;
                if (dbo instanceof Wire) {
                    Wire w = (Wire)dbo;
                    selectedNet = w.getNet();
                    selectedNet = NetMap.getTopmostNet(selectedNet, hdbo.getPath());
                }
                else if (dbo instanceof PortTemplate) {
                    PortTemplate pt = (PortTemplate)dbo;
                    HierPort hp = new HierPort((DevicePath)hdbo.first, pt);
                    selectedNet = hp.getTopMostNet();
                    if (selectedNet == null) {
                        continue;
                    }
                }
                if (selectedNet != null) {
                    for (int row = 0; row < theRouteQueue.mRouteQueueModel.getRowCount(); ++row) {
                        RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.getRow(row);
                        Net n = rqr.fromto.getHierPortA().getTopMostNet();
                        if (n != null) {
                            if (n == selectedNet) {
                                if (!e.isShiftDown()) {
                                    theRouteQueue.mRouteQueueTable.clearSelection();
                                }
                                theRouteQueue.mRouteQueueTable.addRowSelectionInterval(row, row);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Transparent overlay on the design view. With a wide round stroke it draws unrouted complete
     * connections in red in the non-simple layout, then the secondary set in yellow and the
     * primary set in white, so selected connections end up on top.
     */
    public class RouteQueueOverlay extends JComponent {

        protected DesignCanvas2D.XForm w2s;
        /**
         * Stops a paint that starts while another is in progress.
         */
        boolean mDrawing = false;
        Layer layer;
        ArrayList<SchedConn> interfaceList = new ArrayList<SchedConn>();
        HashSet<SchedConn> primList = new HashSet<SchedConn>();
        HashSet<SchedConn> secondList = new HashSet<SchedConn>();
        HashSet<Rake> rakes = new HashSet<Rake>();
        Graphics2D g;

        public RouteQueueOverlay() {
            setOpaque(false);
            setDoubleBuffered(true);

            setBackground(new Color(0, 0, 0, 0));
        }

        /**
         * Each listed connection is expected to be in the database and owned; the list is appended
         * to, not replaced.
         */
        public void setInterfaceList(List<SchedConn> interfaceList) {
            for (SchedConn sc : interfaceList) {
                assert sc.getDb() != null;
                assert sc.getOwner() != null;
            }
            this.interfaceList.addAll(interfaceList);
            repaint();

        }

        /**
         * Rake points are copied into a new set.
         */
        public void setRakes(Set<Rake> rakes) {
            this.rakes = new HashSet<Rake>(rakes);
        }

        public void setSchedConn(HashSet<SchedConn> primList, HashSet<SchedConn> secondList) {
            this.primList = primList;
            this.secondList = secondList;
            repaint();
        }

        @Override
        public void addNotify() {
            super.addNotify();
            if (mSimple) {
                DesignView2D view = (DesignView2D)OrbitIO.getCurView();
                theRouteQueue.crossProbingMouseAdapter = new CrossProbingMouseAdapter();
                view.getCanvas().addMouseListener(RouteQueue.this.crossProbingMouseAdapter);
            }
        }

        @Override
        public void removeNotify() {
            super.removeNotify();
            if (mSimple) {
                DesignView2D view = (DesignView2D)OrbitIO.getCurView();
                if (view != null) {
                    if (theRouteQueue != null) {
                        if (theRouteQueue.crossProbingMouseAdapter != null) {
                            view.getCanvas().removeMouseListener(theRouteQueue.crossProbingMouseAdapter);
                            theRouteQueue.crossProbingMouseAdapter = null;
                        }
                    }
                }
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            if (mDrawing) {
                return;
            }
            DesignView2D view = (DesignView2D)OrbitIO.getCurView();
            if (view == null) {
                return;
            }
            AbstractViewMode avm = (AbstractViewMode)view.getCurMode();
            // Nothing is drawn without a view mode or while navigating
            if (avm == null || avm.isNavigationInProgress()) {
                return;
            }
            mDrawing = true;
            g = (Graphics2D)graphics;
            Stroke oldStroke = g.getStroke();
            Color oldColor = g.getColor();
            // The current world-to-screen transform is kept for the draw helpers below.
            w2s = view.getCanvas().getXForm();
            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Color.green);
            for (SchedConn sc : interfaceList) {
                if (sc.getDb() != null) {
                    // getRoutes is queried for each connection on every paint; an empty result
                    // means unrouted.
                    if (WbFcFeasibilityUI.getRoutes(sc).isEmpty()) {
                        if (!mSimple) {
                            if (sc.isValidBoth()) {
                                g.setColor(Color.RED);
                                drawSchedConn(g, sc);
                            }
                        }
                    }
                }
            }
            g.setColor(Color.yellow);
            for (SchedConn sc : secondList) {
                if (sc.isValidBoth()) {
                    drawSchedConn(g, sc);
                }
            }
            g.setColor(Color.white);
            for (SchedConn sc : primList) {
                if (sc.isValidBoth()) {
                    drawSchedConn(g, sc);
                }
            }
            g.setColor(oldColor);
            g.setStroke(oldStroke);
            g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

            mDrawing = false;
        }

        /**
         * Draws a line from each visible row's right edge to its B end on screen.
         */
        protected void drawShowMe() {
            Rectangle bounds = mRouteQueueTable.getVisibleRect();
            for (int row = 0; row < mRouteQueueModel.getRowCount(); ++row) {
                Rectangle result = mRouteQueueTable.getCellRect(row, -1, true);
                Insets i = mRouteQueueTable.getInsets();
                result.x = i.left;
                result.width = mRouteQueueTable.getWidth() - i.left - i.right;
                Point from = new Point((int)result.getMaxX() - 2, (int)result.getCenterY());
                if (bounds.contains(from)) {
                    from = SwingUtilities.convertPoint(mRouteQueueTable, from, this);
                    SchedConn sc = mRouteQueueModel.routeQueueRows.get(row).fromto;
                    APoint2D to = sc.getDPPB().getWorldLoc();
                    Point p1 = w2s.getScreenPt(to);
                    g.drawLine(from.x, from.y, p1.x, p1.y);
                }
            }
        }

        protected void drawScreenSched(int row) {
            Point p = new Point(100, 50);
            p = SwingUtilities.convertPoint(mRouteQueueTable, p, this);
            ALog.logInfo(p.getX() + " " + p.getY());
        }

        /**
         * Outlines the bounding box of the A-side device, only for non-virtual pins on PAD
         * templates.
         */
        protected void drawFromPin(Graphics2D g, HierPort hp) {
            if (hp == null) {
                return;
            }
            if (hp.getDPort() == null) {
                return;
            }
            PortTemplate pt = hp.getDPort();
            if (pt.getPinTemplate().getIsVirtual() == true) {
                return;
            }
            DevicePath devPath = hp.getPath();
            DeviceTemplate packageTemplate = devPath.getDeviceTemplate();
            if (!packageTemplate.getType().equals(DeviceTemplate.Type.PAD)) {
                return;
            }
            ARect r = devPath.getBB();
            if (r == null) {
                return;
            }
            Rectangle screenRect = w2s.getScreenRect(r);
            g.draw(screenRect);
        }

        /**
         * Outlines the B port's bounds transformed into world space.
         */
        protected void drawToPin(Graphics2D g, HierPort hp) {
            if (hp == null) {
                return;
            }
            if (hp.getDPort() == null) {
                return;
            }
            if (hp.getPath() == null) {
                return;
            }
            PortTemplate pt = hp.getDPort();
            if (pt.getPinTemplate().getIsVirtual() == true) {
                return;
            }
            DevicePath devPath = hp.getPath();
            ARect r = pt.getBounds();
            if (r == null) {
                return;
            }
            ARect transformedR = r.transform(devPath.getTransform()).getBounds();
            Rectangle rs = w2s.getScreenRect(transformedR);
            g.draw(rs);
        }

        /**
         * Draws a wire on screen at least one pixel wide; nothing is drawn when the colorizer
         * gives no colour.
         */
        protected void drawWire(Graphics2D g, Wire w, DevicePath p) {
            APath path = w.getPath();
            int screenWidth = w2s.getScreenLength(path.getWidth());
            if (screenWidth == 0) {
                screenWidth = 1; // keep at least one pixel width
            }

            Paint oldPaint = g.getPaint();

            ViewColorizer colorizer = OrbitIO.getCurColorizer();
            APatternColor color = colorizer.getColor(p, w);
            if (color == null) {
                return;
            }
            Color baseColor = g.getColor();
            // A cyclic gradient from (0,0) to (2,2) repeats every two pixels, striping the wire in
            // the colorizer's colour and the current colour.
            GradientPaint gradient = new GradientPaint(0f, 0f, color.getColor(), 2f, 2f, baseColor, true);
            g.setPaint(gradient);

            AffineTransform t = p.getTransform();
            GeneralPath screenPath = new GeneralPath();
            for (APoint2D pt : path.getPoints()) {
                APoint2D worldPoint = pt.transform(t);
                Point screenPt = w2s.getScreenPt(worldPoint);
                // The first point starts the path and each following point extends it.
                if (screenPath.getCurrentPoint() == null) {
                    screenPath.moveTo(screenPt.x, screenPt.y);
                }
                else {
                    screenPath.lineTo(screenPt.x, screenPt.y);
                }
            }
            Stroke oldStroke = g.getStroke();
            g.setStroke(DesignCanvas2D.getWireStroke(w, screenWidth));
            g.draw(screenPath);
            g.setStroke(oldStroke);

            g.setPaint(oldPaint);
        }

        protected void drawSchedConn(Graphics2D g, SchedConn sc) {
            // The connection itself is drawn only when both ends are resolved; the pins are drawn always
            if (sc.getHierPortA() != null && sc.getHierPortB() != null && sc.getHierPortA().getDPort() != null
                    && sc.getHierPortB().getDPort() != null && sc.getHierPortB().getPath() != null
                    && sc.getHierPortA().getPath() != null) {
                APoint2D from = sc.getHierPortA().getWorldLoc();
                // Each end is placed through one instance path of its root template; a B path
                // rooted at the design itself uses its first device's template instead.
                DevicePath aFromPath = ((DevicePath)sc.getHierPortA().first).getRoot().getAnInstance().getADevicePath();
                from = from.transform(aFromPath.getTransform());
                APoint2D to = sc.getHierPortB().getWorldLoc();
                DevicePath aToPath = null;
                if (((DevicePath)sc.getHierPortB().first).getRoot() != Design.getDesign(OrbitIO.getCurDb(), true)) {
                    aToPath = ((DevicePath)sc.getHierPortB().first).getRoot().getAnInstance().getADevicePath();
                }
                else {
                    aToPath = ((DevicePath)sc.getHierPortB().first).getFirst().getTemplate().getAnInstance().getADevicePath();
                }
                to = to.transform(aToPath.getTransform());
                Point fromPt = w2s.getScreenPt(from);
                Point toPt = w2s.getScreenPt(to);
                LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);
                if (wires.size() > 0) {
                    // A routed connection draws its first wire through an instance of its owning
                    // template; otherwise a straight line joins the ends.
                    DevicePath aPath = sc.getOwningTemplate().getAnInstance().getADevicePath();
                    drawWire(g, wires.get(0), aPath);
                }
                else {
                    g.drawLine(fromPt.x, fromPt.y, toPt.x, toPt.y);
                }
            }

            drawFromPin(g, fullPathHierPort(sc.getHierPortA()));
            drawToPin(g, fullPathHierPort(sc.getHierPortB()));
        }
    }

	/**
	 * Comparator behind the row order of buildTableFromSchedConn. compareByName changes the order
	 * field while it runs, so one instance must not serve two sorts at once.
	 */
	public static class SchedConnDisplaySorter implements Comparator<SchedConn>
	{

		// ===========================================================================
		// Member variables
		// ===========================================================================
		// The desired order that the SchedConns will be sorted.
		DisplayOrder order = DisplayOrder.RouteOrder;
		// The personality that scope the display
		Personality personality = null;

		/**
		 * Sole constructor that does the following: - Sets the ordering of this
		 * display sorter.
		 * 
		 * @param o
		 *            The desired sorting order.
		 */
		public SchedConnDisplaySorter(DisplayOrder o, Personality personality)
		{
			this.order = o;
			this.personality = personality;
		}

		// Compare method that sorts the SchedConn based on the sort order.
		@Override
		public int compare(SchedConn sc0, SchedConn sc1)
		{
			// If this is a Route Order based ordering:
			if (this.order.equals(DisplayOrder.RouteOrder))
			{
				Long l0 = sc0.getWorstCaseLength();
				Long l1 = sc1.getWorstCaseLength();
				// Null worst case lengths are sorted after the routed SchedConns.
				// If l0 is null, l0 is always greater than l1:
				if (l0 == null && l1 != null)
					return 1;
				// If l1 is null, l0 is always less than l1:
				else if (l1 == null && l0 != null)
					return -1;
				else
				{
					// If both are null we have to return something
					// different:
					if ((l1 == null) && (l0 == null))
					{
						if (sc0.getPortA() == null)
						{
							return 1;
						} else
						{
							return -1;
						}
					} else
					{
						// Neither is null, compare the lengths regularly:
						return AUtil.compare(l0, l1);
					}
				}
			}

			// If this is a Net Name based ordering:
			else if (this.order.equals(DisplayOrder.NetNameAscending) || this.order.equals(DisplayOrder.NetNameDescending))
			{
				// Connections without a complete A side get an empty name and sort after named
				// ones in both directions; named ones compare through AAlphaNumComp.
				String s0 = "";
				String s1 = "";
				if (sc0.getHierPortA() != null && sc0.getHierPortA().complete())
					s0 = sc0.getHierPortA().getSubstrateNet().getName();
				if (sc1.getHierPortA() != null && sc1.getHierPortA().complete())
					s1 = sc1.getHierPortA().getSubstrateNet().getName();
				if (s0.equals("") && !s1.equals(""))
					return 1;
				if (!s0.equals("") && s1.equals(""))
					return -1;
				AAlphaNumComp c = AAlphaNumComp.get();
				if (this.order.equals(DisplayOrder.NetNameAscending))
					return c.compare(s0, s1);
				else
					return c.compare(s1, s0);
			}

			// If this is a Completion Status based ordering:
			else if (this.order.equals(DisplayOrder.CompletionStatusAscending))
			{
				CompletionStatus c0 = RouteQueue.getCompletionStatus(sc0);
				CompletionStatus c1 = RouteQueue.getCompletionStatus(sc1);
				int i0 = c0.ordinal();
				int i1 = c1.ordinal();
				// Catch each other based on the ordinal 'integer' assignment of
				// the enum field. For example:

				// c0 = ALL -> i0 = 0;
				// c1 = ALL -> i1 = 0;

				// if (i0 != i1) return i0 - i1 is false.
				// return compareByName(sc0, sc1, true) is also called. c0 has
				// the same status as c1, so sort it by name ascending.

				// if the enum field of i1 is 1 or 2, it will return i0 - i1,
				// where i1 has the higher ordinal assignment.

				if (i0 != i1)
					return i0 - i1;
				// Secondary ordering is alphabetical in ascending.
				else
					return this.compareByName(sc0, sc1, true);
			}

			// If this is a Completion Status based ordering:
			else if (this.order.equals(DisplayOrder.CompletionStatusDescending))
			{
				CompletionStatus c0 = RouteQueue.getCompletionStatus(sc0);
				CompletionStatus c1 = RouteQueue.getCompletionStatus(sc1);
				int i0 = c0.ordinal();
				int i1 = c1.ordinal();
				// Catch each other based on the ordinal 'integer' assignment of
				// the enum field. For example:

				// c0 = ALL -> i0 = 0;
				// c1 = ALL -> i1 = 0;

				// if (i0 != i1) return i1 - i0 is false.
				// return compareByName(sc0, sc1, false) is also called. c0 has
				// the same status as c1, so sort it by name descending.

				// if the enum field i0 is 1 or 2, it will return i1 - i0, where
				// i0 has the higher ordinal assignment.

				if (i0 != i1)
					return i1 - i0;
				// Secondary ordering is alphabetical in descending.
				else
					return this.compareByName(sc0, sc1, false);
			}

			// If this is a Rule Name based ordering:
			else if (this.order.equals(DisplayOrder.RuleNameAscending))
			{
				// Without an applicable rule set the name stays empty; ascending order puts such
				// connections first, and rule names compare as plain strings.
				String r0 = "";
				String r1 = "";
				if ((sc0.getHierPortA().second != null) && (sc0.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc0.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r0 = rs.getName();
					}
				}
				if ((sc1.getHierPortA().second != null) && (sc1.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc1.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r1 = rs.getName();
					}
				}

				// Ties fall back to the net name order.
				if ((r0.equals("")) && (r1.equals("")))
				{
					return this.compareByName(sc0, sc1, true);
				} else if ((r0.equals("")) && !(r1.equals("")))
				{
					return -1;
				} else if (!(r0.equals("")) && (r1.equals("")))
				{
					return 1;
				} else
				{
					if (r0.equals(r1))
						return this.compareByName(sc0, sc1, true);
					else
						return r0.compareTo(r1);
				}
			}
			// If this is a Rule Name based descending ordering:
			else if (this.order.equals(DisplayOrder.RuleNameDescending))
			{
				String r0 = "";
				String r1 = "";
				if ((sc0.getHierPortA().second != null) && (sc0.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc0.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r0 = rs.getName();
					}
				}
				if ((sc1.getHierPortA().second != null) && (sc1.getHierPortA().first != null))
				{
					RuleSet rs = RuleSetMgr.getMyRuleSet(sc1.getHierPortA().getPin());
					if (rs != null && RouteQueue.isRuleSetApplicable(this.personality, rs))
					{
						r1 = rs.getName();
					}
				}

				// Ties fall back to the net name order.
				if ((r0.equals("")) && (r1.equals("")))
				{
					return this.compareByName(sc0, sc1, false);
				} else if ((r0.equals("")) && !(r1.equals("")))
				{
					return 1;
				} else if (!(r0.equals("")) && (r1.equals("")))
				{
					return -1;
				} else
				{
					if (r0.equals(r1))
						return this.compareByName(sc0, sc1, false);
					else
						return r1.compareTo(r0);
				}
			} else if (this.order.equals(DisplayOrder.SeqOrder) || this.order.equals(DisplayOrder.SeqOrderAscending))
			{
				// Sequence orders read each connection's order in the personality's bundle; with
				// orders 2 and 5, SeqOrder places 5 first and SeqOrderAscending 2 first.
				Bundle bundle = Bundle.getBundle(this.personality);
				if (bundle != null)
				{
					SchedConn b0 = bundle.getSchedConnOfA(sc0.getDPPA());
					if (b0 == null)
					{
						// Fall back to the bundle SchedConn using the free hier pin.
						b0 = bundle.schedConnUsingFreeHierPin(sc0.getDPPA());
					}
					int order0 = Bundle.getOrder(b0);
					SchedConn b1 = bundle.getSchedConnOfA(sc1.getDPPA());
					if (b1 == null)
					{
						// Fall back to the bundle SchedConn using the free hier pin.
						b1 = bundle.schedConnUsingFreeHierPin(sc1.getDPPA());
					}
					int order1 = Bundle.getOrder(b1);
					return (this.order.equals(DisplayOrder.SeqOrder) ? (order1 - order0) : (order0 - order1));
				} else
				{
					return 0;
				}
			}
			// Neither true? This shouldn't happen but return a 0 result
			else
				return 0;
		}

		// An generic compare by name method that the return result is based
		// on alphabetical ascending / descending. The variable ascending
		// indicate if it is the desired order.
		protected int compareByName(SchedConn sc0, SchedConn sc1, boolean ascending)
		{
			// Reuses the net-name branch of compare by switching the order field and restoring it
			// afterwards.
			DisplayOrder save = this.order;

			// Sort it in Ascending;
			if (ascending)
				this.order = DisplayOrder.NetNameAscending;
			// Descending 
			else
				this.order = DisplayOrder.NetNameDescending;
			// Get the return code by name
			int ret = this.compare(sc0, sc1);
			// revert back to the previous ordering
			this.order = save;
			return ret;
		}
	}

	/** Turn off route vision. */
	public static void routeVisionOff()
	{
		DesignView2D v2d = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D c2d = v2d.getCanvas();
		c2d.setDrawer(null);
	}

	/**
	 * Enables route vision for the route layers of the rule sets applicable to p.
	 */
	public static void routeVisionOn(Personality p)
	{
		DesignView2D v2d = (DesignView2D) OrbitIO.getCurView();
		DesignCanvas2D c2d = v2d.getCanvas();

		RoutingViewDrawer routingView = new RoutingViewDrawer(c2d);
		LinkedList<Layer> layers = new LinkedList<Layer>();
		DevicePath path = null;

		// Only connections with both ends complete and an applicable rule set contribute; the
		// first of them supplies the path, later walked up to its substrate.
		for (SchedConn sc : p.getSchedConns())
		{
			if (sc.getHierPortA().complete() && sc.getHierPortB().complete())
			{
				RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
				if (rs != null && RouteQueue.isRuleSetApplicable(p, rs))
				{
					if (path == null)
						path = sc.getDevicePathB();
					Layer l = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null);
					if (!layers.contains(l))
						layers.add(l);

					l = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, null);
					if (!layers.contains(l))
						layers.add(l);
				}
			}
		}
		// Without a qualifying connection the canvas drawer is left as it was.
		if (path != null)
		{
			path = path.pathToSubstrate();
			for (Layer layer : layers)
			{
				if (layer != null)
				{
					routingView.addLayer(path.toString(), layer.getName());
				}
			}
			c2d.setDrawer(routingView);
		}
	}

	/** Look at the device paths in dt, find the most likely one for badPathString, if any. */
	protected DevicePath bestPath(String badPathString, DeviceTemplate dt)
	{
		DevicePath bestPath = null;
		LinkedList<String> devices;

		// Only the last '/'-separated name is compared: for "top/u1/pad3" paths ending in a device
		// named pad3 count, and two such paths give null.
		devices = AUtil.linkedList(badPathString.split("/"));
		String lastDeviceName = devices.getLast();
		for (DevicePath path : dt.getHierarchicalInstances())
		{
			if (path.getLast().getName().equals(lastDeviceName))
			{
				if (bestPath == null)
				{
					bestPath = path;
				} else
				{
					return null; // more than one possible match
				}
			}
		}
		return bestPath;
	}

	/** Whether both ends of this SchedConn are valid. */
	protected boolean validateHier(SchedConn sc)
	{
		return sc.isValidBoth();
	}

	// Method that buildTableFromSchedConn for the new display sorting.
	public static void buildTableFromSchedConnForRouteQ()
	{
		if (theRouteQueue != null)
			theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
	}

	// ===========================================================================
	// Support functions
	// ===========================================================================
	/**
	 * Tests the routability of all permutations of the bundle with the ordering set on the PERSONALITIES of the selected nets.
	 */
	public static int testPermutations(int max)
	{
		return RouteQueue.testPermutations(max, false);
	}
	/**
	 * Tests the routability of all permutations of the bundle with the ordering set on the PERSONALITIES of the selected nets.
	 */
	public static int testPermutations(int max, boolean stopAtSuccess)
	{
		// History is disabled during the trial and turned back on at every return. For each
		// personality, every permutation sets the bundle order, rebuilds the rows, refreshes
		// fixed-side contacts, reroutes and counts failures. stopAtSuccess returns 1 at the first
		// permutation without failures; otherwise successful permutations are summed over all
		// personalities.
		OrbitIO.getCurDb().setHistoryEnabled(false);
		if (theRouteQueue != null)
		{
			int failureCount;
			int pass = 0;
			for (String s : mPerStrList)
			{
				Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
				Bundle bundle = Bundle.getBundle(per);
				LinkedList<SchedConn> originalOrder = new LinkedList<SchedConn>();
				for (SchedConn sc : bundle.getSchedConn())
				{
					originalOrder.add(sc);
				}
				int size = originalOrder.size();
				Integer[] data = new Integer[size];
				for (int i = 0; i < size; i++)
				{
					data[i] = i;
				}
				int num = 0;
				for (Integer[] variation : new Permuter<Integer>(data))
				{
					int idx = 0;
					for (SchedConn sc : originalOrder)
					{
						Bundle.setInOrder(sc, variation[idx]);
						idx++;
					}
					theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
					BundleRoutePrep.updateBundleRouteContacts(bundle, true, per);
					theRouteQueue.reroute();
					OrbitIO.getApp().refreshCurrentView(false);
					failureCount = failure();
					if (stopAtSuccess && (failureCount == 0))
					{
						OrbitIO.getCurDb().setHistoryEnabled(true);
						return 1;
					}
					else if (!stopAtSuccess && (failureCount == 0))
						pass++;
					num++;
					// num counts tried permutations and is tested after the increment, so max+1
					// permutations run per personality; max 2 tries 3.
					if (num > max)
						break;
				}
			}
			ALog.logInfo("Pass: " + pass);
			OrbitIO.getCurDb().setHistoryEnabled(true);
			return pass;
		} else
		{
			OrbitIO.getCurDb().setHistoryEnabled(true);
			return 0;
		}
	}

	/** Returns how many SchedConn are not routed. */
	protected static int failure()
	{
		// Counts rows lacking either end, plus rows with both ends whose completion status is not
		// All.
		RouteQueueRow rqr;
		SchedConn sc;
		boolean hasFrom;
		boolean hasTo;
		CompletionStatus cs;
		int failures = 0;

		for (int row = 0; row < RouteQueue.theRouteQueue.mRouteQueueModel.getRowCount(); row++)
		{
			rqr = RouteQueue.theRouteQueue.mRouteQueueModel.getRow(row);
			sc = rqr.fromto;
			hasFrom = false;
			hasTo = false;
			if (sc.getDevicePathA() != null && sc.getPortA() != null)
			{
				hasFrom = true;
			}
			if (sc.getDevicePathB() != null && sc.getPortB() != null)
			{
				hasTo = true;
			}
			if (hasFrom && hasTo)
			{
				cs = RouteQueue.getCompletionStatus(sc);
				if (!cs.equals(CompletionStatus.All))
				{
					failures++;
				}
			} else
			{
				failures++;
			}
		}
		return failures;
	}

	/**
	 * Absolute and null pins come back unchanged; a relative path is prefixed with the path of one
	 * instance of its root template, so a template placed several times resolves to just one
	 * placement.
	 */
	static HierPin fullPathHierPin(HierPin relPin)
	{
		if (relPin == null)
			return relPin;

		DevicePath path = relPin.getPath();
		if (path.getIsAbsolute())
		{
			return relPin;
		}
		DeviceTemplate anchor = path.getRoot();
		Device exampleInstance = anchor.getAnInstance();
		DevicePath newPath = exampleInstance.getADevicePath();
		newPath.addAll(path);
		return new HierPin(newPath, (PinInstance) relPin.second);
	}

	/**
	 * Same as fullPathHierPin, for ports.
	 */
	static HierPort fullPathHierPort(HierPort relPin)
	{
		if (relPin == null)
			return relPin;

		DevicePath path = relPin.getPath();
		if (path.getIsAbsolute())
		{
			return relPin;
		}
		DeviceTemplate anchor = path.getRoot();
		Device exampleInstance = anchor.getAnInstance();
		DevicePath newPath = exampleInstance.getADevicePath();
		newPath.addAll(path);
		return new HierPort(newPath, (PortTemplate) relPin.second);
	}

	/**
	 * Applicable only when the personality's owning template and the rule set share the same
	 * substrate object; null arguments give false.
	 */
	public static boolean isRuleSetApplicable(Personality personality, RuleSet ruleset)
	{
		boolean applicable = true;
		if ((personality == null) || (ruleset == null)) return false;

		DeviceTemplate devT = personality.getOwner();
		// Result is false if the personality's owner and the ruleset do not
		// share the same substrate.
		if (devT == null || !(devT.getSubstrate() == ruleset.getSubstrate()))
		{
			return false;
		}
		return applicable;
	}
}
