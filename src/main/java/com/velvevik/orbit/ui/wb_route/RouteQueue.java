package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.InteractiveFilteredPortSelectMode;
import com.velvevik.orbit.automation.router.RouterConnectionOptimizer;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.route_edit.InteractiveRouteEditMode;
import com.velvevik.tools.dbexplorer.DBEResources;
import java.awt.Font;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class RouteQueue extends JPanel {

    /**
     * Keys are held weakly, so an entry disappears once its Personality is no longer strongly
     * referenced elsewhere.
     */
    protected static WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap();

    public static void addToRoutePersonalizerHash(Personality p, RoutePersonalizer rp) {
        // Null keys and values are ignored rather than stored.
        if (p != null && rp != null) {
            mPersonality2Personalizer.put(p, rp);
        }
    }

    public static void clearRoutePersonalizerHash() {
        mPersonality2Personalizer.clear();
    }

    public enum RouteSides {
        N, S, E, W
    }

    protected JTable mRouteQueueTable;
    protected JCheckBox mShowMeMode;
    protected JCheckBox mCompact;
    protected JCheckBox mZoomToAllCB;
    protected JButton mSwapTo;
    protected JButton mSwapFrom;
    protected JButton mAddSelectedTo;
    protected JButton mRemoveSelectedTo;
    protected JButton mHighlightSelected;

    protected JButton mOptimize;
    protected JButton mRoute;
    protected JCheckBox mDissallowNetSwapping;
    protected JComboBox<PinTemplate.Type> mSelectPinFilter;

    protected JCheckBox mRemoveViasWhenDeletingWires;

    protected JButton mSeqUpButton;
    protected JButton mSeqDnButton;
    protected JButton mSeqRtButton;
    protected JButton mSeqLtButton;
    protected JButton mFat;
    protected JButton mSkinny;
    protected JButton mWarp;

    protected JLabel mMatchedLabel;
    protected JLabel mStatus;

    protected RouteSides mDirection;

    protected RegexFilterField mFilterField;

    public RouteQueueModel mRouteQueueModel;
    public static RouteQueue theRouteQueue;
    protected CrossProbingMouseAdapter crossProbingMouseAdapter = null;
    protected RouteQueueOverlay rqo;
    protected boolean mInCanvasFindMode = false;

    protected TableCellRenderer tcr;


    // helps update table on undo
    protected class HistoryListener extends DbHistory.ListenerAdapter {

        @Override
        public void endUndoRedo(boolean isRedo) {
            mRouteQueueModel.buildTableFromSchedConn();
            updateUI();
        }
    }

    protected HistoryListener mHL = null;


    class ABundleChangedListener implements Bundle.Listener {

        @Override
        public void react(String started) {

        }

    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Registration runs only while mHL is still null, so repeated addNotify calls on one
        // instance never attach the history, bundle or rule set listeners twice.
        if (mHL != null) return;
        DbHistory h = OrbitIO.getCurDb().getHistory();
        mHL = new HistoryListener();
        h.addListener(mHL);

        mInteractiveEditModeListener = new InteractiveEditModeListener();

        mBundleChangeListener = new ABundleChangedListener();
        Bundle.addBundleChangedListener(mBundleChangeListener);
        mRuleSetListener = new RuleSetListener();
        DbClass clazz = OrbitIO.getCurDb().getDbClass("RuleSet");
        // Only REMOVING events are requested, and removeNotify must pass the same event type to
        // detach this listener.
        clazz.addObjectListener(mRuleSetListener,
                new DbClass.DbObjectEventType[]{DbClass.DbObjectEventType.REMOVING});
    }

    protected class RuleSetListener extends DbClass.DbObjectAdapter {
        @Override
        public boolean removingObject(DbClass.ObjectRemove remove) {
            // Validation is skipped while the history replays an undo or redo, because
            // HistoryListener.endUndoRedo rebuilds the table from the schedule once the replay
            // ends.
            if (!remove.getDbObject().getDb().getHistory().isInUndoRedo()) {
                RuleSet rs = (RuleSet) remove.getDbObject();
                validateMissingRuleSet(rs);
            }
            return true;

        }
    }

    ;

    protected void validateMissingRuleSet(RuleSet rs) {
        // guts by subclass;
    }

    @Override
    public void removeNotify() {
        // Teardown runs even when no view or database is current; each step checks for null so the
        // rest still runs.
        super.removeNotify();

        DesignView2D view = (DesignView2D) OrbitIO.getCurView();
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
                // The history listener is detached before the panel drops its references, so a
                // later undo cannot rebuild a table that is no longer shown.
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
        // The shared static reference and the overlay are cleared before the refresh, so the
        // redrawn view no longer shows the queue overlay.
        theRouteQueue = null;
        rqo = null;
        OrbitIO.getApp().refreshCurrentView(false);
    }

    // get information about the columns

    protected class RouteQueueCol {
        /**
         * order gives the display position; maxWidth bounds the width used for the column.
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

    protected class Rake {
        /**
         * The point is where the rake sits; hp is the port it belongs to.
         */
        protected APoint2D p;
        protected HierPort hp;

        public Rake(APoint2D p, HierPort hp) {
            this.p = p;
            this.hp = hp;
        }
    }

    // row of information for each net routing in the queue.
    protected class RouteQueueRow {
        Personality per;
        SchedConn fromto;
        boolean toggleFlag;
        DeviceTemplate routingTemplate;
        boolean editing;

        public RouteQueueRow() {
            editing = false;
        }

        /**
         * Returns null when port A is absent or has no DPort; fromto must be set before this is
         * called.
         */
        public Net getNet() {
            if (fromto.getHierPortA() != null &&
                    fromto.getHierPortA().getDPort() != null) {
                return fromto.getHierPortA().getSubstrateNet();
            } else {
                return null;
            }
        }

        ;
    }

    ;

    /**
     * Model column positions 0 to 7; they must be changed together, since each index selects a
     * different column.
     */
    protected int routeStatusColumn = 0;
    protected int ignoreRouteColumn = 1;
    protected int netNameColumn = 2;
    protected int fromPadNameColumn = 3;
    protected int toPadNameColumn = 4;
    protected int lengthNameColumn = 5;
    protected int hintThreatenColumn = 6;
    protected int ruleNameColumn = 7;

    SchedConn changingSchedConn = new SchedConn();

    // column names

    protected static final String COLROUTESTATUS = "Status";

    protected static final String COLIGNORE = "Fixed";
    protected String COLNET = "Net";
    protected String COLFROMPAD = "From Pad";
    protected String COLTOPAD = "To Pad";
    protected static final String COLRULNAME = "Rule Set";
    protected static final String COLLENGTH = "Length";
    protected static final String COLHINT = "Cross";

    // menu item names

    protected static final String SORTA = "Sort Ascending";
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
     * Pad columns start by showing the device on the from side and the net on the to side, with
     * Manhattan length in the length column.
     */
    protected String fromPadShowMode = SHOWDEVICE;
    protected String toPadShowMode = SHOWNET;
    protected String lengthMode = SHOWMLENGTH;

    protected int curEditCol;
    protected int curStartPin;


    protected Font stdFont;

    protected DisplayOrder displayOrder = DisplayOrder.NetNameAscending;

    int mCurRow;
    HierPort editingToPin = null;

    /**
     * Field names used to store priority and the fixed flag for each connection.
     */
    public final static String FLDNAME_PRIORITY = "RouteQueue.Priority";
    public final static String FLDNAME_IGNORE = "RouteQueue.Ignore";

    // for interactive mode

    InteractiveFilteredPortSelectMode mPinSelectMode = null;

    protected RouterConnectionOptimizer.LoadListener mOptimizerListener;
    protected SingleLayerRouter.LoadListener mRouteProgressListener;

    class InteractiveEditModeListener implements AbstractViewMode.ViewModeListener {


        public void modeUninstalled() {
            // The listener detaches itself before the mode reference is cleared, because the mode
            // is still needed for the removal call.
            mInteractiveRouteEditMode.removeViewModeListener(this);
            mInteractiveRouteEditMode = null;
            // restore the overlay once the edit mode exits
            DesignView2D view = (DesignView2D) OrbitIO.getCurView();
            // The view may be gone by the time the mode exits, and then no overlay is restored.
            if (view != null)
                view.addOverlay(rqo);
        }

        public void modeInstalled() {

        }
    }

    protected InteractiveEditModeListener mInteractiveEditModeListener;
    InteractiveRouteEditMode mInteractiveRouteEditMode = null;
    protected static boolean selectionChanging = false;
    protected static boolean mZoomToAllStatus = false;

    protected boolean mSimple;
    protected boolean mIsFixed;
    static boolean showSubstrateNetName = true;
    /**
     * Static, so every queue panel in the process shares this list.
     */
    protected static LinkedList<String> mPerStrList = new LinkedList<String>();
    public static final Icon ICON_ARROW_UP = DBEResources.ICON_ARROW_UP;
    public static final Icon ICON_ARROW_DN = DBEResources.ICON_ARROW_DN;
    public static final Icon ICON_ARROW_RT = DBEResources.ICON_ARROW_RT;
    public static final Icon ICON_ARROW_LT = DBEResources.ICON_ARROW_LT;

    public enum DisplayOrder {RouteOrder, NetNameAscending, NetNameDescending, CompletionStatusAscending,
        CompletionStatusDescending, RuleNameAscending, RuleNameDescending, SeqOrder, SeqOrderAscending};

    public enum CompletionStatus {All, Partial, None};
    /**
     * Sorted by router name; registering an existing name replaces its command.
     */
    private static Map<String, String> mPluginRouter = new TreeMap<String, String>();

    public static void registerRouter(String name, String cmd) {
        mPluginRouter.put(name, cmd);
    }
    protected LinkedList<String> columnNames = new LinkedList<String>();
    protected ABundleChangedListener mBundleChangeListener = null;

    protected RuleSetListener mRuleSetListener = null;


}
