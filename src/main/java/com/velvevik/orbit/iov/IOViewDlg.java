/*
 * Shows one die's IO layout as a lazily filled Swing tree and turns tree gestures into edits of
 * the IOView model and the database. The tree has a root node for the die, one ring node, four
 * side nodes (Left, Bottom, Right, Top) and device nodes for interfaces and their IO cells, all
 * read from mIOView.mBlocks when a node is populated. Popup menus, double clicks and drag and drop
 * hand each edit to Cp.exec as a lambda plus a matching script string, most inside a DbHistory
 * transaction, and then ask the app to refresh the canvas. Database, undo/redo, IOView and
 * external device listeners are registered in addNotify and removed in removeNotify. They call
 * refreshTree or queue a rebuild, and refreshTree saves the expanded device paths, drops the old
 * nodes and restores expansion later on the event queue.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.decorators.DieDecorator;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.automation.BumpFactoryData;
import com.velvevik.orbit.drc.BumpDRCDlg;
import com.velvevik.orbit.export.BgaDieTxtIO;
import com.velvevik.orbit.factory.CoreFactory;
import com.velvevik.orbit.ui.DeviceTemplateUI;
import com.velvevik.orbit.ui.ExportVerilogUI2;
import com.velvevik.orbit.ui.ExternalDeviceUpdateListener;
import com.velvevik.orbit.ui.HelpButton;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.OrbitLibrarySerializerUI;
import com.velvevik.orbit.ui.PatternPlacementUI;
import com.velvevik.orbit.ui.VerilogUI;
import com.velvevik.orbit.ui.canvas_modes.EditDeviceBoundsMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/*******************************************************************************
 * 
 * main dialog for designer to edit IOViw
 */
public class IOViewDlg extends DbDialog
{
    /**
     * IOView model behind the tree; RingNode and SideNode read its mBlocks on every population,
     * and synchToNewIOView can swap it for a new view while the dialog stays open.
     */
    IOView mIOView;
    Device dDevice;
    /**
     * Flavor carried by drags inside the tree; the Transferable built in MyTransferHandler
     * compares flavors with ==, so only this exact instance yields the dragged blocks.
     */
    public static final DataFlavor DeviceBlockDataFlavor = new DataFlavor(IOViewBlock.class, "DeviceBlock");
    /**
     * Set by create before the constructor runs. This matters because field initializers run
     * before the constructor body assigns dieDevice, and the root popup menu, the interface popup
     * menu and ImportDirectory read this path instead.
     */
    static DevicePath lastDevicePath = null;

    /****************************************************************************
     * pointer to running dialog
     */
    protected static IOViewDlg mLastDlg;
    /**
     * Shared, class-wide hand-off between mCreateNewRatioDriven, which fills it and sets Waiting,
     * and RatioDrivenListener, which consumes it when the pattern placement UI reports an updated
     * device.
     */
    protected static ExternalAddInfo externalAddState;
    /**
     * Static, so a second dialog's addNotify replaces the reference; removeNotify unregisters
     * whatever listener this field holds at that moment.
     */
    protected static ExternalDeviceUpdateListener.ListenerInterface TheUpdateListener;

    /**
     * Runs once when the class loads: registers the special netlist command and creates the single
     * ExternalAddInfo every dialog shares.
     */
    static
    {
        DieDecorator.registerSpecialNetlistCommand();
        externalAddState = new ExternalAddInfo();
    }

    /**
     * Each side carries a display name, a numeric side code that is independent of Java's own
     * Enum.ordinal(), and a rotation angle in degrees. Side codes are Right 0, Top 1, Left 2,
     * Bottom 3, Core 4, while declaration order is Bottom, Right, Top, Left, Core, so values()
     * does not come out in code order.
     */
    public static enum Side
    {
        //@formatter:off
        Bottom  (  "Bottom", 3,     0),
        Right   (  "Right",   0,    270),
        Top     (  "Top",    1,     180),
        Left    (  "Left",   2,      90),
        Core    (  "Core",   4,      0);
        //@formatter:on

        static final String SYN_RIGHT = "SynRight";
        static final String SYN_TOP = "SynTop";
        static final String SYN_LEFT = "SynLeft";
        static final String SYN_BOTTOM = "SynBottom";

        private String longDescriptor;
        /**
         * Side code stored in blocks and used by SideNode.getSide and mBlocks lookups; for example
         * Bottom.ordinal() is 0 but Bottom.getOrdinal() is 3.
         */
        private int ordinal;
        /**
         * Bottom and Core both use angle 0, so an angle lookup of 0 always resolves to Bottom
         * because Bottom is declared first.
         */
        private float angle;

        Side(String ld, int ord, float angle)
        {
            longDescriptor = ld;
            ordinal = ord;
            this.angle = angle;
        }

        @Override
        public String toString()
        {
            return longDescriptor;
        }

        public int getOrdinal()
        {
            return ordinal;
        }

        /**
         * Codes in declaration order, which gives {3, 0, 1, 2, 4}, not a sorted array.
         */
        public static int[] getOrdinals()
        {
            int[] ordinals = new int[values().length];
            int i = 0;
            for (Side s : Side.values()) {
                ordinals[i++] = s.ordinal;
            }
            return ordinals;
        }

        /**
         * Case-insensitive substring match, first hit in declaration order. For example
         * "IO_left_2" gives 2, "bottom-right" gives 3 because Bottom is tested before Right, and
         * text containing no side name gives -1. A null argument throws.
         */
        public static int determineSide(String side)
        {
            side = side.toLowerCase();

            for (Side s : Side.values())
                if (side.contains(s.longDescriptor.toLowerCase()))
                    return s.getOrdinal();
            return -1;
        }

        /**
         * Exact float comparison: 270 gives 0 (Right), 90 gives 2 (Left), 0 gives 3 (Bottom, not
         * Core) and 45 gives -1.
         */
        public static int determineSide(float angle)
        {
            for (Side s : Side.values())
                if (s.angle == angle)
                    return s.getOrdinal();
            return -1;
        }

        /**
         * Maps an edge code to its synthetic name and a die corner: Right takes the lower right,
         * Top the upper right, Left the upper left and Bottom the lower left. Each corner is where
         * that side begins when the boundary is walked counterclockwise. Core (4) or any other
         * code returns null, so callers must check.
         */
        public static APair<String, APoint2D> getSideInterfaceNameLoc(
                int side,
                ARect dieRect)
        {
            String synName;
            APoint2D interfaceLoc;
            switch (side) {
            case 0:
                synName = SYN_RIGHT;
                interfaceLoc = dieRect.getLR();
                break;
            case 1:
                synName = SYN_TOP;
                interfaceLoc = dieRect.getUR();
                break;
            case 2:
                synName = SYN_LEFT;
                interfaceLoc = dieRect.getUL();
                break;
            case 3:
                synName = SYN_BOTTOM;
                interfaceLoc = dieRect.getLL();
                break;
            default:
                return null;
            }
            return new APair<String, APoint2D>(synName, interfaceLoc);
        }

        /**
         * Linear search by side code, for example 1 gives ("top", 180f); an unknown code gives
         * null.
         */
        public static APair<String, Float> getDescriptorAndAngle(int side)
        {
            for (Side s : Side.values())
                if (side == s.ordinal)
                    return new APair<String, Float>(s.longDescriptor.toLowerCase(), s.angle);
            return null;
        }

        /**
         * Unknown codes give -1, which is not a valid angle; code 4 (Core) gives 0.
         */
        public static float getAngle(int side)
        {
            for (Side s : Side.values())
                if (side == s.ordinal)
                    return s.angle;
            return -1;
        }

        /**
         * Anything other than the Core code counts as an edge, including -1 and out-of-range
         * values.
         */
        public static boolean isEdge(int side)
        {
            return side != Side.Core.getOrdinal();
        }
    }

    /****************************************************************************
     * state of an IO cell addition that waits for the pattern placement UI
     */
    enum ExternalAddState
    {
        NotWaiting,
        Waiting
    }

    static class ExternalAddInfo
    {
        /**
         * Starts as NotWaiting. RatioDrivenListener acts only while the state is Waiting and
         * resets it before doing any work, so each request consumes one external update.
         */
        ExternalAddState state = ExternalAddState.NotWaiting;
        /**
         * Interface that should receive the externally created device; RatioDrivenListener finds
         * its personality by the name of this path's last device.
         */
        DevicePath acceptingInterface;
    }

    interface PopupMenuHandler
    {
        void handlePopup(int x, int y);
    }

    /****************************************************************************
     * attach the running dialog to a new IOView
     */
    protected static void synchToNewIOView(IOView ioview)
    {
        // Re-registers the running dialog's refresh listener on the new view so that ioViewChanged
        // keeps calling refreshTree; without a running dialog nothing happens.
        if (mLastDlg != null) {
            mLastDlg.mIOView = ioview;
            ioview.addListener(mLastDlg.mRefreshListener);
        }
    }

    /****************************************************************************
     * create dialog for designer to manage the die editor
     */
    public static IOViewDlg create(Window owner, AAppView view, String dPathString)
    {
        // Same as the four-argument form with fromCanvas false.
        return create(owner, view, dPathString, false);
    }

    /****************************************************************************
     * create dialog for designer to manage the die editor
     */
    public static IOViewDlg create(
            Window owner,
            AAppView view,
            String dPathString,
            boolean fromCanvas)
    {
        // The path string is resolved against the current database; an unresolvable string is
        // logged and no dialog is created.
        DevicePath dPath = DevicePath.fromString(OrbitIO.getCurDb(), dPathString);
        if (dPath == null) {
            ALog.logError("%s is not a valid device path", dPathString);
            return null;
        }

        // When a previous dialog is still recorded, its removeNotify saves and shuts down the
        // current IOView and detaches its listeners before a new IOView is built.
        if (IOView.theIOView != null && mLastDlg != null) {
            mLastDlg.removeNotify();
        }

        // Must be assigned before construction, because the popup menus built by field
        // initializers dereference lastDevicePath.
        lastDevicePath = dPath;

        IOViewDlg ioViewDlg;

        try {
            // create new dialog, will over-write previous
            ioViewDlg = new IOViewDlg(view, owner, dPath, fromCanvas);
        } catch (LSession.NoLicenseException e) {
            // A license failure returns null without logging here.
            return null;
        } catch (Exception e) {
            // Any other construction failure is logged, and a partly built IOView is shut down so
            // the next create starts from a clean state.
            ALog.logError(e, "Error creating IOViewDlg.");
            ioViewDlg = null;
            if (IOView.theIOView != null) {
                IOView.shutDown();
            }
            return null;
        }

        // mLastDlg is recorded only after construction succeeded; removeNotify clears it again.
        ioViewDlg.setVisible(true);
        mLastDlg = ioViewDlg;
        return ioViewDlg;
    }

    /****************************************************************************
     * main view and model
     */
    protected AAppView mView;

    /****************************************************************************
     * design open in main
     */
    protected Design mDesign;

    /**
     * Tree of RootNode, RingNode, SideNode and DeviceNode cells; built in init and used by nearly
     * every action.
     */
    protected IOViewTree ioViewTree;

    /**
     * String forms of the device paths of expanded DeviceNodes, captured by saveCurrentExpansion
     * before nodes are discarded and read back by restoreExpansion. Only device nodes are
     * recorded, because root, ring and side nodes are always re-expanded when they have children.
     */
    protected ArrayList<String> lastExpandedSet = new ArrayList<String>();

    /****************************************************************************
     * listen to DB changes
     */
    protected HistoryListener mHL = null;
    /**
     * Together with mHL, these stay null until addNotify; mHL being non-null is what makes
     * addNotify skip a second registration.
     */
    protected DbClass.DbObjectListener mDTL = null;
    protected DbClass.DbObjectListener mDL = null;
    protected IOViewListener mRefreshListener = null;

    protected TreePath lastEditedPath;
    /**
     * Row of the last edited node. pasteBuffer increments it once per block and restores it when a
     * side drop is refused; add, decorate and add-interface actions set it from the selected row.
     */
    protected int lastEditedRow;

    /**
     * Block that restoreExpansion scrolls back into view after a rebuild. Edit, paste, cut,
     * delete, clone, decorate and add actions set it, and clearTree resets it.
     */
    protected IOViewBlock focusBlock = null;

    /****************************************************************************
     * don't save because we can always re-find
     */
    protected Device dieDevice;

    /**
     * Set by refreshTree and cleared only by restoreExpansion, so at most one expansion restore is
     * queued at a time.
     */
    protected boolean refreshPending = false;
    /**
     * Set when a rebuild is posted to the event queue, so a burst of change events triggers a
     * single rebuild.
     */
    protected boolean pendingBuildingIOView = false;

    /**
     * Holds the find state for the search field and the next and previous buttons; refreshTree
     * invalidates it because old tree paths point at discarded nodes.
     */
    protected TreeSearcher treeSearcher;
    /**
     * Assigned while the root popup menu's field initializer runs, which happens before init; init
     * then enables it only when the die has no logical core yet.
     */
    JMenuItem makeLogicalCoreMenuItem = null;
    JScrollPane sp;
    RegexFilterField findField;
    JLabel findResults;

    /****************************************************************************
     * create dialog for designer to manage the die editor
     */
    protected IOViewDlg(
            AAppView view,
            java.awt.Component owner,
            DevicePath dPath,
            boolean fromCanvas) throws LSession.NoLicenseException
    {
        super(view.getDb(), owner);

        // remeber own device for rebuilding the IOView
        // because die may outlive dialog and we should not
        // assume that the device we were launched on is the same
        // as the device which the IOView should cover.
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Initialize IOView")) {
            // Runs an import through Cp so the script strings recorded later can use short class
            // names such as "IOView.save();".
            Cp.exec("import com.velvevik.orbit.iov.*;");
            // The model is built from the launch path and filled from the canvas inside one
            // "Initialize IOView" transaction. This happens before init because the tree nodes
            // read the model as soon as they are populated.
            dieDevice = dPath.getLast();
            mIOView = new IOView(dPath);
            mIOView.setFromCanvasByRotation(fromCanvas);
            IOView.buildIOViewFromCanvasUser();
            // init expects mIOView and dieDevice to be set already, since RootNode is created for
            // dieDevice and the first expansion populates nodes from mIOView.
            init();
            OrbitIO.getApp().refreshCurrentView(false);
        }

    }

    /****************************************************************************
     * build the editor
     */
    protected void init()
    {
        // Lays out a find row (field, next and previous buttons, result label), the scrolling
        // tree, and a help and close row, then wires the tree's behavior and listeners.
        setTitle("IOView");

        Personality.resetColor();

        GridBagManager l = new GridBagManager(getContentPane());

        l.push("IO View", GridBagManager.FILLALL);
        l.pushFillX();
        l.add("Find: ");
        // Each pattern typed here reaches mFilterListener, which starts a new search or moves to
        // the next match.
        findField = (RegexFilterField) l.add(new RegexFilterField(mFilterListener), GridBagManager.FILLX.noInsets());

        JButton nextResult = new JButton();
        nextResult.setIcon(OrbitIcons.SRCH_NEXT);
        nextResult.setMargin(new Insets(0, 0, 0, 0));
        nextResult.addActionListener(mNextResultAction);
        l.add(nextResult);

        JButton prevResult = new JButton();
        prevResult.setIcon(OrbitIcons.SRCH_PREV);
        prevResult.setMargin(new Insets(0, 0, 0, 0));
        prevResult.addActionListener(mPrevResultAction);
        l.add(prevResult);

        findResults = new JLabel("");
        l.add(findResults);

        l.popNl();

        // The root starts empty; its ring, sides and devices are created lazily by
        // populateChildren as the tree asks for them.
        ATreeModel tm = new ATreeModel();
        ioViewTree = new IOViewTree(tm, this);
        RootNode rn = new RootNode(tm, mDb, new DevicePath(dieDevice));
        tm.setRoot(rn);
        ioViewTree.requestFocusInWindow();

        // drag and drop
        ioViewTree.setDragEnabled(true);
        // Drags are handled by MyTransferHandler. DropMode.ON makes a drop target a node rather
        // than a gap between rows, so pasteBuffer works out the insert position from the target
        // node.
        ioViewTree.setTransferHandler(new MyTransferHandler(ioViewTree));
        ioViewTree.setDropMode(DropMode.ON);
        // Discontiguous selection makes multi-select possible, which mTreePopupMenuHandler answers
        // with the menu for multiple items.
        ioViewTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

        ioViewTree.setPopupMenuHandler(mTreePopupMenuHandler);

        ioViewTree.setCellRenderer(new IOViewRenderer());
        ioViewTree.setRootVisible(true);
        ioViewTree.setShowsRootHandles(true);
        ioViewTree.setUI(new IOViewTreeUI(ioViewTree));
        ioViewTree.setOpaque(false);

        // Mirrors the tree selection in the current 2D design view. Highlights are cleared first,
        // then each selected DeviceNode is highlighted; a selected SideNode highlights every block
        // on that side plus a 10-unit band along that die edge. Classes are matched exactly, so
        // subclasses of the node types would be ignored.
        ioViewTree.addTreeSelectionListener(new TreeSelectionListener()
            {

                @Override
                public void valueChanged(TreeSelectionEvent e)
                {
                    AAppView view = OrbitIO.getCurView();
                    DesignView2D v2d = (view instanceof DesignView2D) ? (DesignView2D) view : null;
                    // When the current view is not a 2D design view, the method returns before
                    // clearing anything, so existing highlights remain.
                    if (v2d == null)
                        return;
                    DbObjectHighlighter.clear(v2d);
                    TreePath[] paths = ioViewTree.getSelectionPaths();
                    if (paths == null || paths.length == 0) {
                        return;
                    }

                    for (TreePath path : paths) {
                        Object item = path.getLastPathComponent();
                        if (item.getClass().equals(DeviceNode.class)) {
                            highlight(v2d, (DeviceNode) item);
                        }
                        else if (item.getClass().equals(SideNode.class)) {
                            SideNode sn = (SideNode) item;
                            for (DeviceNode dn : sn.myBlocks) {
                                highlight(v2d, dn);
                            }
                            highlightInterface(v2d, sn.s);
                        }
                    }

                }
            });
        // Tooltips set by IOViewRenderer only appear once the tree is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(ioViewTree);

        treeSearcher = new TreeSearcher(ioViewTree);

        sp = new JScrollPane(ioViewTree);
        l.add(sp, GridBagManager.FILLALL);

        l.newline();

        l.pop();

        l.newline();
        l.newline();
        l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);

        JLabel helpButton = new HelpButton("../OrbitIO_UserGuide.pdf");
        l.add(helpButton, GridBagManager.LEFT);
        JButton btnClose = new JButton("Close");
        l.add(btnClose, GridBagManager.RIGHT_REMAINX);
        l.pop();

        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);

        // With stop depth 3 the root (depth 0), the ring (1) and the four sides (2) are expanded,
        // and interfaces (3) and cells (4) start collapsed.
        setExpansion(ioViewTree, 3);
        // The minimum size is fixed to the preferred size before pack, so the window cannot shrink
        // below its initial layout.
        setMinimumSize(getPreferredSize());
        pack();
        UIUtil.center(this);
        createKeyBindings();

        // This relies on the root popup menu having already created the item during field
        // initialization; creating a second logical core is not offered.
        makeLogicalCoreMenuItem.setEnabled(CoreFactory.getCoreDevicePath(dieDevice.getADevicePath()) == null);

        // Any CHANGED event on any Device queues an IOView rebuild through mDbObjectsListener. The
        // Device DbClass is created if the database has none yet, and removeNotify removes the
        // listener with the same event type.
        DbClass.DbObjectEventType[] events = new DbClass.DbObjectEventType[] { DbClass.DbObjectEventType.CHANGED };
        Db db = OrbitIO.getCurDb();
        DbClass dbc = db.getDbClass(Device.class);
        if (dbc == null)
            dbc = db.addDbClass(Device.class);
        dbc.addObjectListener(mDbObjectsListener, events);
    }

    /**
     * Highlights the last device of the block's path in the context of its full device path, and
     * logs the path.
     */
    private void highlight(DesignView2D v2d, DeviceNode node)
    {
        DevicePath dp = node.dblock.devicePath;
        DbObject dbo = node.dblock.devicePath.getLast();
        DbObjectHighlighter.highlight(v2d, dp, dbo);
        ALog.logInfo("Highlight DeviceNode:%s", dp);
    }

    /**
     * @param v2d
     * @param side
     */
    private void highlightInterface(DesignView2D v2d, Side side)
    {
        // The band is 10 units deep along the chosen side of the die template's bounding box and
        // is drawn under the IOView root path. Core matches no branch, so only the log line runs.
        ARect r = dieDevice.getTemplate().getBB();
        DevicePath dp = mIOView.getRootDevicePath();
        if (side.equals(Side.Top)) {
            DbObjectHighlighter.highlight(v2d, dp, r.topPart(10));
        }
        else if (side.equals(Side.Left)) {
            DbObjectHighlighter.highlight(v2d, dp, r.leftPart(10));
        }
        else if (side.equals(Side.Right)) {
            DbObjectHighlighter.highlight(v2d, dp, r.rightPart(10));
        }
        else if (side.equals(Side.Bottom)) {
            DbObjectHighlighter.highlight(v2d, dp, r.botPart(10));
        }
        ALog.logInfo("Highlight RootDevicePath:%s", dp);
    }

    /**
     * rebuild the IOView when a device changes
     */
    protected DbClass.DbObjectListener mDbObjectsListener = new DbClass.DbObjectAdapter()
        {
            @Override
            public void changedObject(DbClass.ObjectChange e)
            {
                queueRebuildOfIOView();
            }

            @Override
            public void addedObject(DbClass.ObjectAdd e)
            {
            }

            @Override
            public void removedObject(DbClass.ObjectRemove e)
            {
            }

            @Override
            public boolean removingObject(DbClass.ObjectRemove e)
            {
                return true;
            }

        };

    /**
     * Maps T, B, L and R to the side jumps, C to collapsing the tree to its initial depth, and
     * Ctrl+F to the find field. All are bound in the tree's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
     * map, so they fire only while the tree has focus, and typing letters into the find field does
     * not trigger them.
     */
    protected void createKeyBindings()
    {
        ioViewTree.getActionMap().put("TOP", gotoTop);
        bindKey("T", "TOP");
        ioViewTree.getActionMap().put("BOT", gotoBot);
        bindKey("B", "BOT");
        ioViewTree.getActionMap().put("LEFT", gotoLeft);
        bindKey("L", "LEFT");
        ioViewTree.getActionMap().put("RIGHT", gotoRight);
        bindKey("R", "RIGHT");
        ioViewTree.getActionMap().put("C1", collapseAll);
        bindKey("C", "C1");
        ioViewTree.getActionMap().put("FIND", focusFind);
        bindKey("control F", "FIND");
        
        ioViewTree.requestFocus();
    }

    /**
     * KeyStroke.getKeyStroke returns null for text it cannot parse; that case is logged and
     * nothing is bound.
     */
    public void bindKey(String key, String action)
    {
        KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
        if (keyStroke == null) {
            ALog.logWarn("Invalid key stroke '%s' specified while attempting to bind key stroke" +
                    "to action '%s'.", key, action);
        }
        else {
            InputMap inputMap = ioViewTree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            inputMap.put(keyStroke, action);
        }
    }

    /****************************************************************************
     * setup
     */
    @Override
    public void addNotify()
    {
        // The mHL check stops a repeated addNotify from registering every listener a second time.
        super.addNotify();
        if (mHL != null)
            return;

        DbHistory h = mDb.getHistory();
        mHL = new HistoryListener();
        h.addListener(mHL);

        mDTL = new TemplateListener();
        DbClass clazz = mDb.getDbClass(DeviceTemplate.class);
        // Template updates go to TemplateListener and Device updates to InstanceListener, both for
        // the updated event types of DbObjectEventType.
        clazz.addObjectListener(mDTL, DbClass.DbObjectEventType.getUpdated());

        mDL = new InstanceListener();
        DbClass clazz1 = mDb.getDbClass(Device.class);
        clazz1.addObjectListener(mDL, DbClass.DbObjectEventType.getUpdated());

        mRefreshListener = new IOViewListener();
        mIOView.addListener(mRefreshListener);

        // Lets the pattern placement UI report devices it creates, which RatioDrivenListener
        // attaches to the waiting interface.
        TheUpdateListener = new RatioDrivenListener();
        ExternalDeviceUpdateListener.addListener(TheUpdateListener);

    }

    /****************************************************************************
     * cleanup
     */
    @Override
    public void removeNotify()
    {

        // Saves the IOView before IOView.shutDown, so the state is written while the model still
        // exists. Listener removal is null-guarded because the database or its classes may already
        // be gone.
        Cp.exec(IOView::save, "IOView.save();");

        mLastDlg = null;
        super.removeNotify();
        // Removes the listener from whichever IOView is current, which may be one attached later
        // through synchToNewIOView.
        if (IOView.theIOView != null)
            IOView.theIOView.removeListener(mRefreshListener);

        IOView.shutDown();

        if (mDb != null) {
            DbHistory h = mDb.getHistory();
            if (h != null)
                h.removeListener(mHL);

            DbClass clazz = mDb.getDbClass(DeviceTemplate.class);
            if (clazz != null)
                clazz.removeObjectListener(mDTL, DbClass.DbObjectEventType.getUpdated());

            DbClass clazz1 = mDb.getDbClass(Device.class);
            if (clazz1 != null) {
                clazz1.removeObjectListener(mDL, DbClass.DbObjectEventType.getUpdated());
                clazz1.removeObjectListener(mDbObjectsListener,
                        new DbClass.DbObjectEventType[] { DbClass.DbObjectEventType.CHANGED });
            }
        }
        ExternalDeviceUpdateListener.removeListener(TheUpdateListener);
    }

    /****************************************************************************
     * on change in IOView, ensure refreshed display
     */
    protected class IOViewListener implements IOView.Listener
    {
        @Override
        public void ioViewChanged()
        {
            // Any model change redraws the tree; refreshTree itself ignores calls while a restore
            // is already pending.
            refreshTree();
        }
    }

    /**
     * Rebuilds the model from the canvas through Cp (lambda plus script text), then redraws the
     * tree and clears the rebuild flag.
     */
    protected void buildIOViewBecauseOfUser()
    {
        Cp.exec(IOView::buildIOViewFromCanvasUser, "com.velvevik.orbit.iov.IOView.buildIOViewFromCanvasUser();");
        refreshTree();
        pendingBuildingIOView = false;
    }

    /**
     *   in EventQueue in case multiple copies of this listener are triggered on the same change.
     */
    protected void queueRebuildOfIOView()
    {
        // For example, three Device changes in one transaction produce three calls: the first sets
        // the flag and posts one task, and the next two return. The posted task does nothing if
        // the database has been closed in the meantime.
        if (!pendingBuildingIOView) {
            pendingBuildingIOView = true;
            EventQueue.invokeLater(() -> {
                if (mDb != null && !mDb.closed()) {
                    buildIOViewBecauseOfUser();
                    pendingBuildingIOView = false;
                }
            });

        }

    }

    /****************************************************************************
     * on change in netlist, ensure refreshed display
     * 
     */
    protected class InstanceListener implements DbClass.DbObjectListener
    {
        @Override
        public boolean addingObject(DbClass.ObjectAdd add)
        {
            return false;
        }

        @Override
        public boolean changingObject(DbClass.ObjectChange change)
        {
            return false;
        }

        @Override
        public boolean removingObject(DbClass.ObjectRemove remove)
        {
            return false;
        }

        @Override
        public void addedObject(DbClass.ObjectAdd add)
        {
        }

        @Override
        public void changedObject(DbClass.ObjectChange change)
        {
        }

        @Override
        public void removedObject(DbClass.ObjectRemove remove)
        {
            if (dieDevice == null)
                return;

            queueRebuildOfIOView();
        }
    }

    /****************************************************************************
     * handles filtering for finding chain
     */
    protected RegexFilterField.FilterListener mFilterListener = (Pattern pattern) -> {
        // A null pattern is ignored. The same text as the last search moves to the next match
        // instead of searching again, and new text searches from the first match. After
        // refreshTree invalidates the searcher, the same text starts a fresh search.
        if (pattern != null) {

            if (treeSearcher.getLastPattern() != null &&
                    treeSearcher.getLastPattern().pattern().equals(pattern.pattern())) {
                treeSearcher.next();
            }
            else {
                treeSearcher.searchFor(pattern);
            }
        }
    };

    /****************************************************************************
     * on change in template, ensure refreshed display
     */
    protected class TemplateListener implements DbClass.DbObjectListener
    {
        @Override
        public boolean addingObject(DbClass.ObjectAdd add)
        {
            return false;
        }

        @Override
        public boolean changingObject(DbClass.ObjectChange change)
        {
            return false;
        }

        @Override
        public boolean removingObject(DbClass.ObjectRemove remove)
        {
            return false;
        }

        @Override
        public void addedObject(DbClass.ObjectAdd add)
        {
        }

        @Override
        public void changedObject(DbClass.ObjectChange change)
        {
            if (dieDevice == null)
                return;

            // Identity comparison, so only the die's own template object triggers the canvas
            // rebuild.
            if (change.getObject() == dieDevice.getTemplate()) {
                // if a user edits the die, the user thinks that whats they see on screen will remain the same
                // even after it has been edited.  so, if we notice a die template changed, then rebuild right away
                // and after that, let the standard ui handler build canvas and io view

                String fieldName = change.getField().getName();
                if (fieldName != null) {
                    switch (fieldName) {
                    // An "extent" change returns before the canvas rebuild and before refreshTree.
                    case "extent":
                        // user drawing the extent with edit bounds button when dialog is open
                        // so don't ditch the refresh
                        return;

                    // A "bounds" change copies the die's bounding box to the logical core
                    // template, if one exists, then falls through to default and on to the full
                    // canvas rebuild.
                    case "bounds":
                        // user drawing the corealid preview box 
                        DevicePath corePath = CoreFactory.getCoreDevicePath(dieDevice.getADevicePath());
                        if (corePath != null) {
                            corePath.getDeviceTemplate().setBounds(dieDevice.getTemplate().getBB());
                        }
                    default:
                        break;
                    }
                }

                // -1 is passed when the whole die is rebuilt, while the replace-side action passes
                // a single side code.
                IOView.buildCanvasFromIOView(-1);
            }
            refreshTree();
        }

        @Override
        public void removedObject(DbClass.ObjectRemove remove)
        {
        }
    }

    /****************************************************************************
     * on change in history, ensure refreshed display
     */
    protected class HistoryListener extends DbHistory.ListenerAdapter
    {
        /**
         * Runs after both undo and redo: the model is rebuilt from the restored canvas and the
         * tree is redrawn.
         */
        @Override
        public void endUndoRedo(boolean isRedo)
        {
            IOView.buildIOViewFromCanvasUser();
            refreshTree();
        }

    }

    /****************************************************************************
     * restore tree expansion
     */
    public void restoreExpansion(JTree tree)
    {

        // Runs on the event queue after refreshTree. Without a live IOView it only clears the
        // pending flag. Otherwise it drops the root's children again, re-expands from the root,
        // and scrolls focusBlock into view when its device is still attached to a database.
        if (IOView.theIOView == null) {
            refreshPending = false;
            return;
        }

        TreeModel tm = ioViewTree.getModel();
        RootNode rn = (RootNode) tm.getRoot();
        rn.invalidateChildren();
        restoreExpansion(tree, new TreePath(rn));
        TreePath treePath = null;

        if (focusBlock != null && focusBlock.getDevicePath().getLast().getDb() != null)
            treePath = findTreePath(focusBlock);
        if (treePath != null) {
            ioViewTree.scrollPathToVisible(treePath);
        }

        // Clearing the flag last lets the next refreshTree queue another restore.
        refreshPending = false;
    }

    /**
     *  the actual recoloring and refreshing of tree
     */
    protected void restoreExpansion(JTree tree, TreePath tp)
    {
        // Children are visited before the node is expanded. A DeviceNode whose path is not in
        // lastExpandedSet returns early and keeps its whole subtree collapsed, while root, ring
        // and side nodes with children are always expanded. Childless nodes are collapsed.
        TreeNode node = (TreeNode) tp.getLastPathComponent();

        if (node.getChildCount() > 0) {
            if (node.getClass().equals(IOViewDlg.DeviceNode.class)) {
                DeviceNode dn = (DeviceNode) node;
                if (!lastExpandedSet.contains(dn.dblock.devicePath.toString())) return;
            }

            for (Enumeration<?> e = node.children(); e != null && e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = tp.pathByAddingChild(n);
                restoreExpansion(tree, path);

            }

            tree.expandPath(tp);
        }
        else {
            tree.collapsePath(tp);
        }
    }

    /****************************************************************************
     * just refresh tree GUI with new datastructure
    */
    public void refreshTree()
    {
        // Captures expansion before invalidateChildren, since invalidating replaces the nodes
        // whose expansion is being read. The restore is posted to the event queue so it runs after
        // the current event finishes.
        if (refreshPending)
            return;

        refreshPending = true;

        // after we rebuild the tree, each node instance may represent something different
        // so we should invalidate the matches from the previous tree structure.
        treeSearcher.invalidate();

        saveCurrentExpansion();
        TreeModel tm = ioViewTree.getModel();
        RootNode rn = (RootNode) tm.getRoot();
        rn.invalidateChildren();
        EventQueue.invokeLater(() -> {
            if (mDb != null && !mDb.closed())
                restoreExpansion(ioViewTree);
        });
    }

    /**
     * remember the expanded device nodes below tp
     */
    protected void saveCurrentExpansion(JTree tree, TreePath tp)
    {
        // JTree returns null from getExpandedDescendants when the path itself is not expanded,
        // which ends the recursion there. Only DeviceNode paths are stored, as path strings,
        // because new node objects are created after invalidation.
        Enumeration<TreePath> expanded = tree.getExpandedDescendants(tp);
        if (expanded != null) {
            if (tp.getLastPathComponent().getClass().equals(IOViewDlg.DeviceNode.class)) {
                DeviceNode dn = (DeviceNode) tp.getLastPathComponent();
                lastExpandedSet.add(dn.dblock.devicePath.toString());
            }

            for (TreePath child : AUtil.getIterable(expanded)) {
                saveCurrentExpansion(tree, child);
            }
        }
    }

    protected void saveCurrentExpansion()
    {
        // Each save starts from an empty list, so expansion from an older tree is not carried
        // over.
        lastExpandedSet = new ArrayList<String>();
        TreePath rootPath = new TreePath(ioViewTree.getModel().getRoot());
        saveCurrentExpansion(ioViewTree, rootPath);
    }

    /**
     * just refresh tree GUI with new datastructure
    */
    protected void clearTree()
    {
        // Used before the IO view is replaced from CSV, so neither the old expansion nor the old
        // focus block is applied to the new tree.
        lastExpandedSet.clear();
        focusBlock = null;
        ATreeModel tm = (ATreeModel) ioViewTree.getModel();
        RootNode rn = (RootNode) tm.getRoot();
        rn.invalidateChildren();
    }

    /**
     * just refresh tree GUI with new datastructure
    */
    protected void expandHierLevels()
    {
        // Expands depths 0 through 4, which is root, ring, sides, interfaces and cells, then
        // scrolls to the selection; JTree ignores a null selection path here.
        ATreeModel tm = (ATreeModel) ioViewTree.getModel();
        RootNode rn = (RootNode) tm.getRoot();
        rn.invalidateChildren();
        expandAll(ioViewTree, true, 5);
        ioViewTree.scrollPathToVisible(ioViewTree.getSelectionPath());
    }

    /****************************************************************************
     * tree cell childDevices for each IOVewBlock
     */
    protected class DeviceNode extends ALazyTreeNode
    {
        /**
         * IOViewBlock shown by this node and the child nodes last built for it.
         */
        IOViewBlock dblock;
        ArrayList<DeviceNode> childDevices;

        public DeviceNode(ATreeNode m, IOViewBlock dblock)
        {
            super(m);
            childDevices = new ArrayList<DeviceNode>();
            this.dblock = dblock;
            mSortChildren = false;
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren()
        {
            // Only interface blocks get children, one node per child block; a cell block always
            // has an empty list.
            childDevices.clear();
            if (dblock.isInterface()) {
                for (IOViewBlock db : dblock.children) {
                    childDevices.add(new DeviceNode(this, db));
                }
            }
            return childDevices;
        }

        @Override
        public String getText()
        {
            return dblock.toString();
        }

        @Override
        public boolean isLeaf()
        {
            // Reflects the last population, so the node reports itself as a leaf until
            // populateChildren has filled childDevices.
            return childDevices.isEmpty();
        }

        /**
         * Compares full path strings, unlike SideNode.getIndexOf, which compares only the last
         * device; returns -1 when nothing matches.
         */
        public int getIndexOf(String pathName)
        {
            int i = 0;
            for (DeviceNode dn : childDevices) {
                if (dn.dblock.devicePath.toString().equals(pathName)) return i;
                i++;
            }

            return -1;
        }

    }

    /****************************************************************************
     * tree cell for dieside
     */
    protected class RingNode extends ALazyTreeNode
    {
        /**
         * The root always holds exactly one ring, numbered 1.
         */
        ArrayList<SideNode> sideNodes;
        int ring;

        public RingNode(ATreeNode m, int r)
        {
            super(m);
            sideNodes = new ArrayList<SideNode>();
            ring = r;
            mSortChildren = false;
        }

        @Override
        public ArrayList<SideNode> populateChildren()
        {
            // Returns null while the model has no blocks.
            if (mIOView.mBlocks == null)
                return null;
            // The order Left, Bottom, Right, Top puts side code c at index (c + 2) % 4;
            // findTreePath and getPathOfSide rely on this, for example Right (0) sits at index 2.
            sideNodes.clear();
            sideNodes.add(new SideNode(this, Side.Left));
            sideNodes.add(new SideNode(this, Side.Bottom));
            sideNodes.add(new SideNode(this, Side.Right));
            sideNodes.add(new SideNode(this, Side.Top));
            return sideNodes;
        }

        @Override
        public String getText()
        {
            return Integer.toString(ring);
        }
    }

    /****************************************************************************
     * tree cell for dieside
     */
    protected class SideNode extends ALazyTreeNode
    {
        /**
         * Side of this node and the interface nodes last built for it.
         */
        Side s;
        ArrayList<DeviceNode> myBlocks;

        public SideNode(ATreeNode m, Side s)
        {
            super(m);
            myBlocks = new ArrayList<DeviceNode>();
            this.s = s;
            mSortChildren = false;
        }

        @Override
        public ArrayList<DeviceNode> populateChildren()
        {
            if (mIOView.mBlocks == null)
                return null;

            myBlocks.clear();
            // mBlocks is indexed by side code, so each SideNode lists exactly the blocks recorded
            // for its side.
            List<IOViewBlock> thisSide = mIOView.mBlocks.get(getSide());
            for (IOViewBlock d : thisSide) {
                myBlocks.add(new DeviceNode(this, d));
            }

            return myBlocks;
        }

        @Override
        public String getText()
        {
            // A tab only; IOViewRenderer replaces the text with the enum name.
            return "\t";
        }

        public int getSide()
        {
            return s.getOrdinal();
        }

        /**
         * The string is first resolved to a DevicePath in this dialog's database, so an
         * unresolvable name gives -1. Nodes are compared by last device.
         */
        public int getIndexOf(String pathName)
        {
            int i = 0;

            DevicePath dp = DevicePath.fromString(mDb, pathName);

            if (dp == null)
                return -1;

            for (DeviceNode dn : myBlocks) {
                if (dn.dblock.devicePath.getLast().equals(dp.getLast())) return i;
                i++;
            }

            return -1;
        }
        /// TODO : get rid of string and compare last device
        public int getIndexOf(DevicePath path){
            // Finds a node whose last device equals the path's last device and returns its
            // position, or -1 when none matches.
            Optional<DeviceNode> found = myBlocks.stream().filter(dn->  dn.dblock.devicePath.getLast().equals(path.getLast())).findAny();
               if(found.isPresent()) return myBlocks.indexOf(found.get());
               return -1;
        }
        /**
         * Throws IndexOutOfBoundsException for an index outside the populated list.
         */
        public DeviceNode getNthChild(int nth){
            return myBlocks.get(nth);
        }
    }

    /****************************************************************************
     * tree cell for die
     */
    protected class RootNode extends ALazyTreeNode
    {
        /**
         * Recreated on every population. findTreePath and getPathOfSide read element 0, so the
         * root must have been populated before either is called.
         */
        protected ArrayList<ALazyTreeNode> mRingNodes;
        protected DevicePath dPath;

        public RootNode(ATreeModel m, Db db, DevicePath dPath)
        {
            super(m);
            this.dPath = dPath;
        }

        @Override
        public ArrayList<ALazyTreeNode> populateChildren()
        {
            mRingNodes = new ArrayList<ALazyTreeNode>();
            mRingNodes.add(new RingNode(this, 1));
            return mRingNodes;
        }

        @Override
        public String getText()
        {
            return "";
        }
    }

    /****************************************************************************
     * edit the double click
     */
    protected void editIOCell(DeviceNode dn)
    {
        // On acceptance the edited block becomes the working block, and its database device is
        // updated through the script commands. The whole canvas is then rebuilt, a model change is
        // signalled and the view refreshed. The dialog is closed whether or not it was accepted.
        IOViewEditBlockDlg dlg = IOViewEditBlockDlg.createDialog(this, mDb, dn.dblock, false);

        dlg.setVisible(true);
        if (dlg.getAccepted()) {
            // incomplete update to model and canvas using only user's modifications
            IOViewBlock b = dn.dblock;
            IOViewBlock.setWorkingBlock(b, b);
            focusBlock = dn.dblock;
            Cp.exec(() -> IOViewBlock.getWorkingBlock().updateDbDevice(),
                    "IOViewBlock.getWorkingBlock().updateDbDevice();");
            Cp.exec(() -> IOViewBlock.getWorkingBlock().updateDbDevice(),
                    "IOViewBlock.getWorkingBlock().updateDbDevice();");
            Cp.exec(() -> IOView.buildCanvasFromIOView(-1), "com.velvevik.orbit.iov.IOView.buildCanvasFromIOView(%d);",
                    -1);
            Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
            OrbitIO.getApp().refreshCurrentView(false);
        }
        UIUtil.closeWindow(dlg);
    }

    /**
     * The old name is read before the dialog runs, because the dialog can change the block's
     * desired name. The names of the other interfaces at the same level are passed in with the
     * block. On acceptance updateInterface is invoked through Cp with plain strings, so the
     * recorded script line can repeat the call.
     */
    protected void editInterface(DeviceNode dn)
    {
        IOViewBlock block = dn.dblock;
        String oldName = dn.dblock.getName();
        List<String> otherIntfNames = mIOView.getNamesOfInterfacesAtSameLevel(block);
        IOViewCreatePersonalityDlg dlg = IOViewCreatePersonalityDlg.createDialog(this, block, true, otherIntfNames);
        dlg.setVisible(true);
        if (dlg.getAccepted()) {
            String newName = block.getDesiredName();
            IOViewBlock.setWorkingBlock(block, block);
            focusBlock = dn.dblock;
            DevicePath dPath = new DevicePath(dieDevice);
            Cp.exec(() -> IOViewDlg.updateInterface(block.devicePath.toString(), dPath.toString(), oldName, newName),
                    "IOViewDlg.updateInterface(\"%s\", \"%s\", \"%s\", \"%s\");", block.devicePath.toString(),
                    dPath.toString(), oldName, newName);
            OrbitIO.getApp().refreshCurrentView(false);
        }
        UIUtil.closeWindow(dlg);
    }

    /**
    * @param oldMap
    */
    private static void reNetmapToNewParent(
            Set<APair<String, String>> oldMap,
            Device newParent, Device device)
    {
        // Restores each recorded (child net, parent net) name pair under the new parent. For a
        // pair ("a", "VDD"), net a of the device maps to VDD on the new parent's template, created
        // if missing, and that VDD maps on to VDD in the IOView root template.
        DeviceTemplate rootDeviceTemplate = IOView.theIOView.getRootDevicePath().getDeviceTemplate();
        DeviceTemplate newParentTemplate = newParent.getTemplate();
        DeviceTemplate deviceTemplate = device.getTemplate();
        for (APair<String, String> map : oldMap) {
            String childNet = map.first;
            String parentNet = map.second;
            Net coreNet = newParentTemplate.getNet(parentNet);
            if (coreNet == null)
                coreNet = Net.create(newParentTemplate, parentNet);
            NetMap.mapChildNet(device, deviceTemplate.getNet(childNet), coreNet);
            NetMap.mapChildNet(newParent, coreNet, rootDeviceTemplate.getNet(parentNet));
        }
    }

    /**
     * @param oldMap
     */
    private static void reNetmapToRootDevice(Set<APair<String, String>> oldMap, Device device)
    {
        // Same as reNetmapToNewParent, but each child net maps straight to the same-named net of
        // the root template, created if missing.
        DeviceTemplate rootDeviceTemplate = IOView.theIOView.getRootDevicePath().getDeviceTemplate();
        DeviceTemplate deviceTemplate = device.getTemplate();
        for (APair<String, String> map : oldMap) {
            String childNet = map.first;
            String parentNet = map.second;
            Net dieNet = rootDeviceTemplate.getNet(parentNet);
            if (dieNet == null)
                dieNet = Net.create(rootDeviceTemplate, parentNet);
            NetMap.mapChildNet(device, deviceTemplate.getNet(childNet), dieNet);
        }
    }

    /**
    * @param block
    * @return
    */
    private static boolean didChangeToOrFromLogicalCore(IOViewBlock block, DevicePath corePath)
    {
        // Leading dots and slashes are stripped from both paths. The result is true only when a
        // core exists and the current path no longer ends with the desired one, for example
        // "die/core/io1" against "die/io1".
        String oldPath = block.devicePath.toString();

        while (oldPath.startsWith(".") || oldPath.startsWith("/"))
            oldPath = oldPath.substring(1);

        String newPath = block.desiredPathName;
        while (newPath.startsWith(".") || newPath.startsWith("/"))
            newPath = newPath.substring(1);

        return (oldPath.endsWith(newPath) == false && corePath != null);
    }

    private static String renameInterfaceDevice(IOViewBlock block, String newName)
    {
        // Renames the device and rebuilds the block's path as the parent of the IOView root path
        // followed by the renamed device. It returns the personality name derived from that new
        // path.
        Device d = block.devicePath.getLast();
        d.setName(newName);
        block.devicePath = IOView.theIOView.getRootDevicePath().getParent();
        block.devicePath.add(d);
        block.updateName();
        return IOView.getPersonalityNameForInterface(block.getDevicePath());
    }

    /**
     * @param block
     * @param oldPersName 
     * @return
     */
    private static Optional<Personality> renameInterfacePersonality(IOViewBlock block, String oldPersName,
            String newPersName)
    {
        // The personality is looked up by its old name under the root of the block's path. When
        // missing, the error is logged and the assertion fails only if assertions are enabled;
        // otherwise execution continues. The Optional is returned either way.
        Optional<Personality> p = Personality.getPersonality(block.getDevicePath().getRoot(),
                Personality.Type.DEVICE, oldPersName);
        if (!p.isPresent()) {
            ALog.logError("Interface " + oldPersName + " does not exist!");
            assert false;
        }
        else {
            p.get().setName(newPersName);
            ALog.logInfo("Interface " + oldPersName + " renamed to " + newPersName);
        }
        return p;
    }

    /**
     * @param block
     * @param newName
     */
    public static String renameInterface(IOViewBlock block, String newName)
    {
        // The old personality name has to be read before the device rename, because it is derived
        // from the device path.
        String oldPersName = IOView.getPersonalityNameForInterface(block.getDevicePath());
        //rename Device
        String newPersName = renameInterfaceDevice(block, newName);
        //rename Personality
        renameInterfacePersonality(block, oldPersName, newPersName);
        return newPersName;
    }

    private static class NetmapPrescription
    {
        /**
         * Names of (child net, parent net) pairs captured before reparenting, kept as strings so
         * they can be looked up again in the new parent's templates.
         */
        final Set<APair<String, String>> setChildNet2ParentNet;

        NetmapPrescription(Set<APair<String, String>> mapping)
        {
            this.setChildNet2ParentNet = mapping;
        }

        Set<APair<String, String>> getMappingSet()
        {
            return this.setChildNet2ParentNet;
        }
    }

    /**
     * Static and driven only by strings, so a recorded script line can replay it. It renames when
     * the name changed and applies the hard, ignore-grid and other personality fields. When the
     * interface moved into or out of the logical core, it also reparents the device, redoes its
     * net mapping and fixes the block paths. It always finishes by rebuilding the canvas and
     * signalling a change.
     */
    public static void updateInterface(
            String blockPath,
            String dPathString,
            String oldName,
            String newName)
    {
        final String persName;

        // The block is found by its path string; the personality is then looked up on the template
        // of the last device of dPathString.
        IOViewBlock block = IOViewBlock.findBlockOfName(blockPath);
        DevicePath dPath = IOView.getDevicePathFromString(dPathString);

        // update rest of fields which may have changed needing rebuild of representation

        if (!oldName.equals(newName)) {
            persName = renameInterface(block, newName);
        }
        else {
            persName = IOView.getPersonalityNameForInterface(block.getDevicePath());
        }

        Optional<Personality> p = Personality.getPersonality(dPath.getLast().getTemplate(),
                Personality.Type.DEVICE, persName);
        if (p.isPresent()) {
            Constraint.setConstraintValue(p.get(), Constraint.HARD_PERSONALITY, block.hard);
            Constraint.setConstraintValue(p.get(), Constraint.IGNORE_GRID, block.ignoreGrid);
            block.setPersonalityFields(p.get());
        }
        else {
            ALog.logError("Interface " + persName + " does not exist!");
            assert false;
        }

        DevicePath diePath = IOView.theIOView.getRootDevicePath();
        DevicePath corePath = CoreFactory.getCoreDevicePath(diePath);

        if (didChangeToOrFromLogicalCore(block, corePath)) {
            // first we heed to save netMapping, changing the parent will erase the netmapping
            // also don't forget renameInterface changes the path we're operating under, 
            // or we don't recognize children
            Device interfce = block.devicePath.getLast();
            // Only used nets that are mapped to a parent net are kept, as name pairs.
            Set<APair<String, String>> oldMap = interfce.getNets().stream().filter(childNet -> !childNet.isUnused()) // skip unused nets
                    .filter(childNet -> NetMap.getParentNet(interfce, childNet) != null) // skip unmapped nets
                    .map(childNet -> new APair<String, String>(childNet.getName(),
                            NetMap.getParentNet(interfce, childNet).getName()))
                    .collect(Collectors.toSet());
            NetmapPrescription oldNetmap = new NetmapPrescription(oldMap);

            DevicePath interfaceDP = block.getDevicePath();
            Device logicalCore = corePath.getLast();
            // A desired path that contains the core device's name means the interface moves into
            // the core; any other desired path moves it back under the IOView root device.
            if (block.desiredPathName.contains(corePath.getLast().getName())) {
                ALog.logInfo("Moving " + interfce.getName() + " to "
                        + corePath.getLast().getName());
                // in memory change: change the parent of our device to the logical core
                block.devicePath.getLast().setParent(corePath.getLast(), true, true);
                // re netmap
                reNetmapToNewParent(oldNetmap.getMappingSet(), logicalCore, interfce);
                //fix the childPath of the child and all its children
                DevicePath newPath = new DevicePath(IOView.theIOView.getRootDevicePath());
                newPath.add(corePath.getLast());
                newPath.add(block.devicePath.getLast());
                block.devicePath = newPath;

                // Listeners are told the interface's old path, its old parent path and its new
                // parent path.
                IOView.theIOView.fireInterfaceChangedHierarchy(interfaceDP, IOView.theIOView.getRootDevicePath(),
                        corePath);
            }
            else {
                ALog.logInfo("Moving " + interfce.getName() + " to "
                        + IOView.theIOView.getRootDevicePath().toString());

                // in memory change: change the parent of our device to our root device
                block.devicePath.getLast().setParent(IOView.theIOView.getRootDevicePath().getLast(), true, true);
                // re netmap
                reNetmapToRootDevice(oldNetmap.getMappingSet(), interfce);

                // After an interface leaves the core, every core net that no longer has any child
                // net is deleted.
                deleteChildlessNets(corePath);
                IOView.theIOView.fireInterfaceChangedHierarchy(interfaceDP, corePath,
                        IOView.theIOView.getRootDevicePath());
            }
            // Child blocks get paths under the interface's new path so they are still recognised
            // as its children.
            for (IOViewBlock childBlock : block.getChildren()) {
                DevicePath childPath = block.devicePath.withChild(childBlock.devicePath.getLast());
                childBlock.devicePath = childPath;

            }

            // throw away the tree because it is now
            // no longer representive of the connectivity and device Path embedded in the IOBlocks
            DevicePath newPath = new DevicePath(IOView.theIOView.getRootDevicePath());
            block.devicePath = DevicePath.glue(newPath, block.devicePath);

            // The model is rebuilt from the canvas because the blocks no longer match the new
            // hierarchy.
            IOView.buildIOViewFromCanvasUser();
        }

        IOView.buildCanvasFromIOView(-1);
        IOView.debugOutputPlacementDetails("in IOView::updateInterface, after finishing buildCanvasFromIOView(-1)");
        IOView.somethingChanged();
    }

    /**
     * 
     * takes the core Path, and deletes any nets which are no longer mapped by a childNet (hence,
     * childless)
     * @param corePath a core logical device path, a device associated with these nets
     * has lost one or more if its children
     */
    private static void deleteChildlessNets(DevicePath corePath)
    {
        // Nets are collected into a set first and deleted afterwards, so deleting does not disturb
        // the stream over the template's nets.
        Set<Net> toBeDeleted = corePath.getLast().getTemplate().getNets().stream()
                .filter(candidate -> (NetMap.getChildNets(candidate).hasNext() == false))
                .collect(Collectors.toSet());
        for (Net n : toBeDeleted) {
            n.deleteFromDb();
        }
    }

    /****************************************************************************
     * Hierarchical tree based to drive a cell panel
     */
    protected static class IOViewTree extends JTree implements Autoscroll
    {
        /**
         * JTree that turns double clicks into edits and popup triggers into calls to the installed
         * handler, and scrolls itself during drags through Autoscroll.
         */
        protected ATreeModel mDbTreeModel;
        protected PopupMenuHandler mPopupMenuHandler = null;
        protected IOViewDlg owner = null;

        TreeSearcher ts;

        interface PopupMenuHandler
        {
            void handlePopup(int x, int y);
        }

        /**
         * @param tm
         */
        public IOViewTree(ATreeModel tm, IOViewDlg owner)
        {
            super(tm);
            this.owner = owner;
            mDbTreeModel = tm;
            addMouseListener(mMouseListener);
        }

        /**
         * @param h
         */
        public void setPopupMenuHandler(PopupMenuHandler h)
        {
            mPopupMenuHandler = h;
        }

        /**
         * @param e
         */
        protected void editBlock(MouseEvent e)
        {
            // getRowForLocation gives -1 off any row, which leaves no selection and returns here.
            // Interface nodes open the interface editor and cell nodes the cell editor; other node
            // types are ignored.
            int row = getRowForLocation(e.getX(), e.getY());

            setSelectionRow(row);

            if (getSelectionPath() == null)
                return;

            if (getSelectionPath().getLastPathComponent().getClass().equals(DeviceNode.class)) {
                DeviceNode dn = (DeviceNode) getSelectionPath().getLastPathComponent();

                if (!dn.dblock.isInterface()) {
                    owner.editIOCell(dn);
                }
                else {
                    owner.editInterface(dn);
                }

            }
        }

        /**
         * @param e
         */
        protected void popupMenu(MouseEvent e)
        {
            if (mPopupMenuHandler != null) {
                mPopupMenuHandler.handlePopup(e.getX(), e.getY());
            }
        }

        @Override
        public Insets getAutoscrollInsets()
        {
            // Drags within 20 pixels of any visible edge cause scrolling.
            return new Insets(20, 20, 20, 20);
        }

        @Override
        public void autoscroll(Point cursorLocation)
        {
            // For a visible area (0,0,300,400) the inner area is (20,20,260,360). A cursor at
            // (150,395) lies outside it, so the 40 by 40 square (130,375) is scrolled into view
            // and the tree moves down.
            Insets insets = getAutoscrollInsets();
            Rectangle outer = getVisibleRect();
            Rectangle inner = new Rectangle(outer.x + insets.left, outer.y + insets.top, outer.width -
                    (insets.left + insets.right), outer.height - (insets.top + insets.bottom));
            if (!inner.contains(cursorLocation)) {
                Rectangle scrollRect = new Rectangle(cursorLocation.x - insets.left,
                        cursorLocation.y - insets.top, insets.left + insets.right,
                        insets.top + insets.bottom);
                scrollRectToVisible(scrollRect);
            }
        }

        /**
        * popup on trigger, edit on double click
        */
        protected MouseListener mMouseListener = new MouseAdapter()
            {
                // The popup trigger is checked on press, release and click because platforms
                // differ in which mouse event reports it. A double click with the left button
                // opens the editor.
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if (e.isPopupTrigger()) {
                        popupMenu(e);
                    }
                    else if ((e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 2)) {
                        editBlock(e);
                    }
                }

                @Override
                public void mousePressed(MouseEvent e)
                {
                    if (e.isPopupTrigger()) {
                        popupMenu(e);
                    }

                }

                @Override
                public void mouseReleased(MouseEvent e)
                {
                    if (e.isPopupTrigger()) {
                        popupMenu(e);
                    }

                }

            };

    }

    /**
     * show the popup menu fitting the selected node
     */
    protected IOViewTree.PopupMenuHandler mTreePopupMenuHandler = new IOViewTree.PopupMenuHandler()
        {
            @Override
            public void handlePopup(int x, int y)
            {
                // With several rows selected, the menu for multiple items is shown and the
                // selection is kept; with one or none, the row under the pointer is selected and
                // the menu is chosen by node class. Ring nodes and empty space get no menu.
                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                if (treePaths != null && treePaths.length > 1) {
                    // very few commands support pasting only part of block. So disable paste for multiple item
                    mIOTreePopupMenuForMultiple.show(ioViewTree, x, y);
                }

                else {
                    int row = ioViewTree.getRowForLocation(x, y);
                    ioViewTree.setSelectionRow(row);
                    TreePath treePath = ioViewTree.getSelectionPath();
                    if (treePath == null)
                        return;

                    if (treePath.getLastPathComponent().getClass().equals(RootNode.class)) {
                        mIOTreePopupMenuForRoot.show(ioViewTree, x, y);
                    }
                    else if (treePath.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                        if (dn.dblock.isInterface()) {
                            mIOTreePopupMenuForPersonality.show(ioViewTree, x, y);
                        }
                        else {
                            mIOTreePopupMenuForIOCell.show(ioViewTree, x, y);
                        }
                    }
                    else if (treePath.getLastPathComponent().getClass().equals(SideNode.class)) {
                        mIOTreePopupMenuForSide.show(ioViewTree, x, y);
                    }
                }
            }
        };

    /**
     * @param tree
     * @param expand
     * @param stopDepth
     */
    public void expandAll(JTree tree, boolean expand, int stopDepth)
    {
        // Starts at depth 0 from the model root; see the private expandAll for the depth rule.
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        // Traverse tree from root
        expandAll(tree, new TreePath(root), expand, 0, stopDepth);
    }

    /**
     * @param tree
     * @param stopDepth
     */
    public void setExpansion(JTree tree, int stopDepth)
    {
        // Starts the walk at depth 0 from the model root.
        TreeNode root = (TreeNode) tree.getModel().getRoot();

        // Traverse tree from root
        setExpansion(tree, new TreePath(root), 0, stopDepth);
    }

    /**
     * expand the levels above stopDepth, collapse the rest
     * @param tree
     * @param parent
     */
    private void setExpansion(JTree tree, TreePath parent, int depth, int stopDepth)
    {
        // getChildCount is never negative, so every node is visited. Children are handled before
        // their parent, nodes shallower than stopDepth are expanded and all deeper ones collapsed.
        TreeNode node = (TreeNode) parent.getLastPathComponent();

        if (node.getChildCount() >= 0) {
            for (Enumeration<?> e = node.children(); e != null && e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                setExpansion(tree, path, depth + 1, stopDepth);
            }
        }
        if (depth < stopDepth) {
            tree.expandPath(parent);
        }
        else {
            tree.collapsePath(parent);
        }
    }

    /*************************************************************************************
    * abstracting the addin of nodes in tree from the searching. First call searchFor to populate, 
    * then call next / back to navigate results.
    */
    protected class TreeSearcher
    {
        /**
         * nth is the 1-based position of the shown match among matchNodes.
         */
        JTree tree;

        Pattern lastPattern;
        int nth = 1;
        ArrayList<TreePath> matchNodes = new ArrayList<TreePath>();

        public TreeSearcher(JTree tree)
        {
            this.tree = tree;
        }

        // Keep the api numerical, as in 1-based, not array based.
        public void searchFor(Pattern pattern)
        {
            // Matches are collected depth-first in tree order, the first is shown, and the pattern
            // is remembered for the repeat-search check.
            matchNodes.clear();
            nth = 1;
            TreeNode root = (TreeNode) tree.getModel().getRoot();
            findNodesThatMatch(new TreePath(root), matchNodes, pattern);
            showSearchResults(1);
            lastPattern = pattern;
        }

        public void next()
        {
            // Wraps forward: with 3 matches, nth 3 becomes 4, which is past the end, so it wraps
            // to 1. With no matches, nth becomes 1 and the display reads "0 of 0".
            nth++;
            if (nth - 1 >= matchNodes.size()) {
                nth = 1;
            }
            showSearchResults(nth);
        }

        public void back()
        {
            // Wraps backward: with 3 matches, nth 1 becomes 0 and wraps to 3. With no matches, nth
            // stays 0 and the display reads "0 of 0".
            nth--;
            if (nth <= 0) {
                nth = matchNodes.size();
            }
            showSearchResults(nth);
        }

        protected Pattern getLastPattern()
        {
            return lastPattern;
        }

        protected void invalidate()
        {
            // Only the pattern is cleared, so the next filter event with the same text runs a
            // fresh search instead of stepping through stale paths.
            lastPattern = null;
        }

        /**
         * @param nth 
         * 
         */
        private void showSearchResults(int nth)
        {
            // change from the  "How humans count" and get 0 - based array indexing again.
            int arrayIndex = nth - 1;
            // A valid index selects the match, expands its ancestors and scrolls it to the top
            // through showMe. paintImmediately makes the "n of m" label repaint while the current
            // event is still being handled.
            if (arrayIndex >= 0 && matchNodes.size() > arrayIndex) {
                tree.setSelectionPath(matchNodes.get(arrayIndex));
                tree.makeVisible(matchNodes.get(arrayIndex));
                showMe(matchNodes.get(arrayIndex));
                findResults.setText(nth + " of " + matchNodes.size());
                findResults.paintImmediately(findResults.getVisibleRect());
            }
            else {
                tree.clearSelection();
                findResults.setText("0 of 0");
                findResults.paintImmediately(findResults.getVisibleRect());
            }
        }

        /**
         * @param parent
         * @param matchNodes
         */
        private void findNodesThatMatch(TreePath parent, ArrayList<TreePath> matchNodes, Pattern pattern)
        {
            // Only DeviceNodes are tested, on the block's desired name, and the pattern must match
            // the whole name: "VDD.*" matches "VDD_1" but not "xVDD". Blocks with no desired name
            // are skipped, and all children are searched whether or not the parent matched.
            TreeNode node = (TreeNode) parent.getLastPathComponent();
            String id = null;
            if (parent.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                DeviceNode fromNode = (DeviceNode) parent.getLastPathComponent();
                IOViewBlock from = fromNode.dblock;
                id = from.desiredName;
                if (id != null && pattern.matcher(from.desiredName).matches()) {
                    matchNodes.add(parent);
                }

            }

            if (node.getChildCount() >= 0) {
                for (Enumeration<?> e = node.children(); e != null && e.hasMoreElements();) {
                    TreeNode n = (TreeNode) e.nextElement();
                    TreePath path = parent.pathByAddingChild(n);
                    findNodesThatMatch(path, matchNodes, pattern);
                }
            }

        }
    }

    /**
     * @param tree
     * @param parent
     * @param expand
     */
    private void expandAll(
            JTree tree,
            TreePath parent,
            boolean expand,
            int depth,
            int stopDepth)
    {
        // Nodes at depth stopDepth or deeper are not touched, so a stop depth of 5 expands depths
        // 0 through 4.
        if (depth >= stopDepth) {
            return;
        }
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration<?> e = node.children(); e != null && e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, expand, depth + 1, stopDepth);

            }
        }

        // Expansion or collapse must be done bottom-up
        if (expand) {
            tree.expandPath(parent);
        }
        else {
            tree.collapsePath(parent);
        }
    }

    /**
     * TODO: this doesn't really move anything
     * @param from
     * @param to
     */
    public static void moveBlock(IOViewBlock from, IOViewBlock to)
    {
    }

    /**
     * the data transfer in control
     */
    public class MyTransferHandler extends TransferHandler
    {
        /**
         * Turns a selection of sibling device nodes into a MOVE transfer of their blocks; the drop
         * goes to pasteBuffer.
         */
        JTree tree;

        public MyTransferHandler(JTree tree)
        {
            this.tree = tree;
        }

        @Override
        protected Transferable createTransferable(JComponent c)
        {
            // Returning null cancels the drag. That happens when nothing is selected, when any
            // selected node is not a device, when any device is fixed, or when the selection spans
            // parents; for example a cell and its interface have different parents.
            TreePath[] treePaths = tree.getSelectionPaths();

            if (treePaths == null)
                return null;

            final ArrayList<IOViewBlock> froms = new ArrayList<IOViewBlock>();
            DevicePath commonParent = null;
            for (TreePath tp : treePaths) {

                if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                    ALog.logWarn("Can only move interfaces or devices");
                    return null;
                }
                DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                IOViewBlock from = fromNode.dblock;
                if (from.devicePath.getLast().getIsFixed()) {
                    ALog.logWarn("Can not move fixed devices");
                    return null;
                }
                if (commonParent == null) {
                    commonParent = from.devicePath.parentPath();
                }
                else if (!commonParent.equals(from.devicePath.parentPath())) {
                    ALog.logWarn("Can only moved items that have the same parent");
                    return null;
                }
                froms.add(from);
            }

            // Flavors come from the enclosing dialog's SupportedDataFlavors.
            final DataFlavor[] myFlavors = SupportedDataFlavors;
            return new Transferable()
            {

                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
                {
                    if (flavor == DeviceBlockDataFlavor) {
                        return froms;
                    }
                    throw new UnsupportedFlavorException(flavor);
                }

                @Override
                public DataFlavor[] getTransferDataFlavors()
                {
                    return myFlavors;
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor)
                {
                    return AUtil.find(flavor, myFlavors) >= 0;
                }
            };
        }

        @Override
        public int getSourceActions(JComponent c)
        {
            // Only moves are offered; there is no copy through drag.
            return TransferHandler.MOVE;
        }

        @Override
        public boolean canImport(TransferHandler.TransferSupport support)
        {
            // Any drop location is accepted once the flavor matches; whether a node can take the
            // drop is decided later in pasteBuffer.
            if (!support.isDataFlavorSupported(DeviceBlockDataFlavor)) {
                return false;
            }
            JTree.DropLocation dropLoc = (JTree.DropLocation) support.getDropLocation();
            dropLoc.getChildIndex();

            return true;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support)
        {
            // Clipboard pastes do not come through here; only drag drops are handled.
            if (!support.isDrop()) {
                return false;
            }

            JTree.DropLocation dropLoc = (JTree.DropLocation) support.getDropLocation();

            TreePath treePath = dropLoc.getPath();

            if (treePath == null)
                return false;

            ArrayList<IOViewBlock> fromBlocks = null;

            try {
                // The cast is unchecked; the transferable built above always returns an ArrayList
                // of blocks for this flavor.
                fromBlocks = (ArrayList<IOViewBlock>) support.getTransferable().getTransferData(DeviceBlockDataFlavor);
            } catch (Exception e) {

                ALog.logError(e, "Error dropping.");
                return false;
            }
            return pasteBuffer(fromBlocks, treePath);
        }

    }

    /**
     * @param fromBlocks
     * @param treePath
     * @return
     */
    protected boolean pasteBuffer(List<IOViewBlock> fromBlocks, TreePath treePath)
    {
        // The list is reversed in place because each block is inserted at the same position. For
        // [A, B, C] dropped at index 2, the inserts run C, B, A at 2 and the side ends up in the
        // order A, B, C.
        int saveLastEditedRow = lastEditedRow;
        Collections.reverse(fromBlocks);// keep order of pastins same as in copy buffer when inserting at a side
        for (IOViewBlock fromBlock : fromBlocks) {
            final boolean fromIsAnInterface = fromBlock.isInterface();
            lastEditedRow++;
            Object dropOnObject = treePath.getLastPathComponent();
            // Dropping an interface on an interface inserts it into that interface's side, right
            // after the target. Every other drop on a device node inserts into the interface that
            // owns the target.
            if (dropOnObject.getClass().equals(DeviceNode.class)) {
                DeviceNode to = (DeviceNode) dropOnObject;
                boolean toIsAnInterface = to.dblock.isInterface();
                int sideToAddToFirst = 0;
                int index = 0;

                if (fromIsAnInterface && toIsAnInterface) {
                    sideToAddToFirst = to.dblock.side;
                    if (treePath.getParentPath().getLastPathComponent().getClass()
                            .equals(SideNode.class)) {
                        SideNode sn = (SideNode) treePath.getParentPath().getLastPathComponent();
                        // we drop on a device node, so the drop index  = 0 is not desired. Use the index of the dropped part instead.
                        index = sn.myBlocks.indexOf(to);
                        index++;
                    }
                    focusBlock = fromBlock;
                    final int sideToAddToFirst_ = sideToAddToFirst;
                    final int index_ = index;

                    Cp.exec(() -> IOView.insertToSide(
                            fromBlock.devicePath.toString(),
                            sideToAddToFirst_,
                            index_), "com.velvevik.orbit.iov.IOView.insertToSide(\"%s\",%d, %d);",
                            fromBlock.devicePath.toString(),
                            sideToAddToFirst,
                            index);
                }
                else { // non interface is dropped or ended up on, we need to trade up to it's parent interface
                    // On an interface the block goes in at position 0. On a cell it goes after
                    // that cell within the cell's parent, and -1 is passed when the cell is the
                    // last child.
                    final IOViewBlock toBlock;
                    if (toIsAnInterface) {

                        toBlock = to.dblock;
                        index = 0;
                    }
                    else {
                        toBlock = to.dblock.parent;
                        index = toBlock.children.indexOf(to.dblock);
                        index++;
                        if (index == -1) {// bad drop location
                            return false;
                        }
                        if (index >= toBlock.children.size())
                            index = -1;
                    }

                    // if we get here, we want to stick our child block into toBlock ;
                    focusBlock = fromBlock;
                    final int index_ = index;
                    Cp.exec(() -> IOView.insert(
                            fromBlock.devicePath.toString(),
                            toBlock.devicePath.toString(),
                            index_),
                            "com.velvevik.orbit.iov.IOView.insert(\"%s\", \"%s\", %d);",
                            fromBlock.devicePath.toString(),
                            toBlock.devicePath.toString(),
                            index);

                }
            }

            else if (dropOnObject.getClass().equals(SideNode.class)) {
                // Only interfaces can be dropped on a side, at position 0; a cell is refused with
                // a warning. Blocks handled earlier in the loop stay inserted.
                if (!fromIsAnInterface) {
                    ALog.logWarn("Can only add an Interface to a side");
                    lastEditedRow = saveLastEditedRow;
                    return false;
                }
                // dropping on a side inserts before the first interface
                SideNode sn = (SideNode) dropOnObject;
                int sideToAddToFirst = sn.getSide();

                focusBlock = fromBlock;

                final int sideToAddToFirst_ = sideToAddToFirst;
                Cp.exec(() -> IOView.insertToSide(
                        fromBlock.devicePath.toString(),
                        sideToAddToFirst_,
                        0),
                        "com.velvevik.orbit.iov.IOView.insertToSide(\"%s\",%d, 0);",
                        fromBlock.devicePath.toString(), sideToAddToFirst);
            }
            else {
                // Ring and root nodes refuse drops; earlier blocks in the list stay inserted.
                ALog.logInfo("Can only drop on sides or Devices");
                return false;
            }
        }
        // The view is refreshed once after all blocks, not after each insert.
        OrbitIO.getApp().refreshCurrentView(false);
        return true;
    }

    /**
     * find the tree path showing the block
     */
    protected TreePath findTreePath(IOViewBlock block)
    {
        // Builds root, ring, side, interface and cell step by step, using side index (side + 2) %
        // 4; for example side 0 (Right) maps to index 2. Interfaces are found by last device and
        // cells through their parent interface by full path string. A failed lookup returns the
        // shorter path, and the Core side returns just the root.
        RootNode rn = (RootNode) ioViewTree.getModel().getRoot();
        TreePath retPath = new TreePath(rn);
        if (block != null && block.side < 4) {
            RingNode ring = (RingNode) rn.mRingNodes.get(0);
            retPath = retPath.pathByAddingChild(ring);
            int side = block.side;
            side += 2;
            side %= 4;
            SideNode sn = ring.sideNodes.get(side);
            retPath = retPath.pathByAddingChild(sn);
            if (block.isInterface()) {
                int index = sn.getIndexOf(block.getDevicePath());
                if (index >= 0) {
                    retPath = retPath.pathByAddingChild(sn.myBlocks.get(index));
                }
            }
            else {
                DevicePath aPath = new DevicePath(block.getDevicePath());
                DevicePath parentPath = block.getDevicePath().getParent();

                int index = sn.getIndexOf(parentPath);
                if (index >= 0) {
                    DeviceNode interfaceNode = sn.myBlocks.get(index);
                    retPath = retPath.pathByAddingChild(interfaceNode);
                    index = interfaceNode.getIndexOf(aPath.toString());
                    if (index >= 0) {
                        retPath = retPath.pathByAddingChild(interfaceNode.childDevices.get(index));
                    }
                }
            }
        }

        return retPath;
    }

    /****************************************************************************
     * action to go to the next find result
     */
    protected ActionListener mNextResultAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                treeSearcher.next();
            }
        };

    /****************************************************************************
     * action to go to the previous find result
     */
    protected ActionListener mPrevResultAction = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                treeSearcher.back();
            }
        };

    /**
     * The cell edit runs inside an "Edit IOCell" transaction; interface nodes are ignored here.
     */
    protected ActionListener mEditCell = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.DeviceNode.class)) {
                    IOViewDlg.DeviceNode dn = (IOViewDlg.DeviceNode) treePath.getLastPathComponent();
                    if (!dn.dblock.isInterface()) {
                        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Edit IOCell")) {
                            editIOCell(dn);
                        }
                    }
                }
            }
        };

    protected ActionListener mPasteSelectedActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                // Pastes the IOView cut buffer onto the selected node, following the same drop
                // rules as a drag.
                pasteBuffer(IOView.theIOView.getCPBuffer(), treePath);
            }
        };

    /****************************************************************************
     * show connections of the selected interfaces
    */
    protected ActionListener mRescheduleSelectedActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Non-device nodes are skipped. Each selected block's last device goes to the
                // connection factory as an interface path, and the factory is run once for all of
                // them.
                ArrayList<DeviceNode> froms = new ArrayList<DeviceNode>();

                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                for (TreePath tp : treePaths) {

                    if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        continue;
                    }
                    DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                    froms.add(fromNode);
                }

                IOViewConnectionFactory cf = new IOViewConnectionFactory();
                cf.setOutsideSubstrate(IOView.theIOView.getHideOutsideSubstrate());
                for (DeviceNode dn : froms) {

                    cf.addInterface(dn.dblock.getDevicePath().getLast().getADevicePath());
                }
                cf.go();
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mGroupSelectedActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                ArrayList<DeviceNode> froms = new ArrayList<DeviceNode>();

                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                for (TreePath tp : treePaths) {

                    if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {

                        continue;
                    }
                    DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                    froms.add(fromNode);
                }

                // Starts a group named "group", adds each selected block by path, then finalizes
                // it; each step is a separate script line.
                Cp.exec(() -> IOView.setNewGroup("group"), "IOView.setNewGroup (\"group\")");
                for (DeviceNode dn : froms) {
                    IOViewBlock interfaceBlock = dn.dblock;
                    Cp.exec(() -> IOView.addToGroup(interfaceBlock.devicePath.toString()),
                            "IOView.addToGroup(\"%s\");", interfaceBlock.devicePath.toString());
                }
                Cp.exec(IOView::makeGroup, "IOView.makeGroup();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mCutSelectedActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The whole selection is validated before anything changes, so a fixed or
                // non-device node cancels the cut entirely. Each cell is then buffered before it
                // is cut from its parent block. The canvas and model rebuild in finally runs even
                // when a cut throws.
                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                ArrayList<DeviceNode> froms = new ArrayList<DeviceNode>();
                for (TreePath tp : treePaths) {

                    if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        ALog.logWarn("Can only cut devices");
                        return;
                    }
                    DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                    IOViewBlock from = fromNode.dblock;
                    if (from.devicePath.getLast().getIsFixed()) {
                        ALog.logWarn("Can not cut fixed devices");
                        return;
                    }
                    froms.add(fromNode);
                }

                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Cut Selected IOCells")) {
                    for (DeviceNode dn : froms) {
                        IOViewBlock child = dn.dblock;
                        IOViewBlock parent = child.parent;
                        focusBlock = parent;
                        // TODO: did the delete fail?  if so, dont put into buffer
                        // ok at this time, the dn  and dn.block are stale.  the remove when fixing will fix it.
                        Cp.exec(() -> IOView.addDeviceToCPBuffer(child.devicePath.toString()),
                                "IOView.addDeviceToCPBuffer (\"%s\")", child.devicePath.toString());
                        Cp.exec(() -> IOView.cutBlockFromParent(child.devicePath.toString(),
                                parent.devicePath.toString()), "IOView.cutBlockFromParent (\"%s\", \"%s\")",
                                child.devicePath.toString(),
                                parent.devicePath.toString());
                    }
                } finally {
                    Cp.exec(IOView::buldCanvasAndIOView, "IOView.buldCanvasAndIOView()");
                    OrbitIO.getApp().refreshCurrentView(false);

                }

            }
        };

    protected ActionListener mDeleteSelectedActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Validates like the cut action. Children of a side node are removed from the side
                // by side code, and other nodes are removed from their parent block. The rebuild
                // in finally runs even when a removal throws.
                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                ArrayList<DeviceNode> froms = new ArrayList<DeviceNode>();
                for (TreePath tp : treePaths) {
                    if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        ALog.logWarn("Can only delete devices");
                        return;
                    }
                    DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                    IOViewBlock from = fromNode.dblock;
                    if (from.devicePath.getLast().getIsFixed()) {
                        ALog.logWarn("Can not delete fixed devices");
                        return;
                    }
                    froms.add(fromNode);
                }

                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Delete Selected")) {
                    for (DeviceNode dn : froms) {
                        IOViewBlock child = dn.dblock;
                        IOViewBlock parent = child.parent;
                        focusBlock = parent;
                        // ok at this time, the dn  and dn.block are stale.  the remove when fixing will fix it.
                        if (dn.getParent().getClass().equals(IOViewDlg.SideNode.class)) {
                            SideNode sn = (SideNode) dn.getParent();
                            int side = sn.getSide();
                            Cp.exec(() -> IOView.removeBlockFromSide(child.devicePath.toString(), side),
                                    "com.velvevik.orbit.iov.IOView.removeBlockFromSide (\"%s\", %d)",
                                    child.devicePath.toString(), side);
                        }
                        else {
                            Cp.exec(() -> IOView.removeBlockFromParent(child.devicePath.toString(),
                                    parent.devicePath.toString()), "IOView.removeBlockFromParent (\"%s\", \"%s\")",
                                    child.devicePath.toString(),
                                    parent.devicePath.toString());
                        }

                    }
                } finally {

                    Cp.exec(IOView::buldCanvasAndIOView, "IOView.buldCanvasAndIOView()");
                    OrbitIO.getApp().refreshCurrentView(false);

                }

            }
        };

    /****************************************************************************
     * action for cloning an IO Cell
     */
    protected ActionListener mCloneIOCellActionListner = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Copies from the dialog must be positive. Cloning goes by the parent block's name
                // and the cell's name, the model change is signalled, and the tree and view are
                // refreshed in finally.
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.DeviceNode.class)) {
                    IOViewDlg.DeviceNode dn = (IOViewDlg.DeviceNode) treePath.getLastPathComponent();

                    IOViewCloneDlg dlg = IOViewCloneDlg.createDialog(IOViewDlg.this, dn.dblock);

                    dlg.setVisible(true);
                    if (dlg.getAccepted()) {
                        int copies = dlg.getCopies();
                        if (copies <= 0)
                            return;
                        OrbitIO.getApp().refreshCurrentView(false);
                        final IOViewBlock b = dn.dblock;
                        focusBlock = b;
                        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                                "Clone " + b.getName() + " " + copies + " times")) {
                            Cp.exec(() -> IOViewBlock.cloneMe(b.parent.getName(), b.getName(), copies),
                                    "IOViewBlock.cloneMe (\"%s\",\"%s\",  %d);", b.parent.getName(), b.getName(),
                                    copies);
                            Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");

                        } finally {
                            refreshTree();
                            OrbitIO.getApp().refreshCurrentView(false);
                        }
                    }
                    UIUtil.closeWindow(dlg);
                }
            }
        };

    protected ActionListener mEditInterfaceActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Opens the interface editor for the selected node; the interface popup menu is
                // shown only for interface nodes.
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                editInterface(dn);
            }
        };

    protected ActionListener mCutInterfaceActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A non-device node cancels the whole cut, while a non-interface device is skipped
                // with a warning. Each interface is buffered and then cut from its own side. No
                // canvas rebuild follows here, unlike the cell cut.
                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                ArrayList<DeviceNode> froms = new ArrayList<DeviceNode>();

                for (TreePath tp : treePaths) {
                    if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        ALog.logWarn("Can only cut interfaces");
                        return;
                    }
                    DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                    IOViewBlock from = fromNode.dblock;

                    if (!from.isInterface()) {
                        ALog.logWarn("Can only cut interfaces");
                    }
                    else {
                        froms.add(fromNode);
                    }
                }

                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Cut Interfaces")) {
                    for (DeviceNode dn : froms) {
                        IOViewBlock inter = dn.dblock;
                        // ok at this time, the dn  and dn.block are stale.  the remove when fixing will fix it.
                        Cp.exec(
                                () -> IOView.addDeviceToCPBuffer(inter.devicePath.toString()),
                                "IOView.addDeviceToCPBuffer (\"%s\")",
                                inter.devicePath.toString());
                        int side = inter.side;

                        Cp.exec(() -> IOView.cutBlockFromSide(inter.devicePath.toString(), side),
                                "com.velvevik.orbit.iov.IOView.cutBlockFromSide (\"%s\", %d)",
                                inter.devicePath.toString(), side);
                    }
                } finally {

                    OrbitIO.getApp().refreshCurrentView(false);

                }

            }
        };

    protected ActionListener mApproveInterface = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                // Approves the interface by path, then signals the model change and refreshes the
                // view.
                Cp.exec(() -> IOView.approveInterface(dn.dblock.devicePath.toString()),
                        "com.velvevik.orbit.iov.IOView.approveInterface (\"%s\")", dn.dblock.devicePath.toString());
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mDeleteInterfaceActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                IOViewBlock block = dn.dblock;
                // The side code comes from the parent SideNode and stays 0 (Right) when the parent
                // is something else.
                int side = 0;
                if (dn.getParent().getClass().equals(IOViewDlg.SideNode.class)) {
                    SideNode sn = (SideNode) dn.getParent();
                    side = sn.getSide();
                }

                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                        "Delete Interface " + block.devicePath.toString())) {

                    int side_ = side;
                    Cp.exec(() -> IOView.removeBlockFromSide(block.devicePath.toString(), side_),
                            "com.velvevik.orbit.iov.IOView.removeBlockFromSide (\"%s\", %d)", block.devicePath
                                    .toString(), side);
                } finally {
                    OrbitIO.getApp().refreshCurrentView(false);

                }
            }
        };

    private ActionListener mRemoveAllIOCellGaps = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                IOViewBlock b = dn.dblock;
                // Works only on interfaces, addressed by parent name and block name; a cell only
                // gets a warning.
                if (b.isInterface()) {
                    Cp.exec(() -> IOView.removeAllIOCellGaps(b.parent.getName(), b.getName()),
                            "com.velvevik.orbit.iov.IOView.removeAllIOCellGaps (\"%s\",\"%s\")", b.parent
                                    .getName(),
                            b.getName());
                    Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                }
                else {
                    ALog.logWarn("This only works on interface");
                }
            }
        };

    protected ActionListener mCreateRouteGroup = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Adds an RDL route group definition to the die template and looks up the matching
                // RDL personality. Every IOPAD pin of every device under the interface's path is
                // then assigned to it. count also counts pads when no personality was found, but
                // it is logged only when one exists.
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                IOViewBlock block = dn.dblock;

                DeviceTemplate devTemp = dieDevice.getTemplate();
                String pName = IOView.getPersonalityNameForRouteGroup(block.getDevicePath());
                Optional<Personality> p;
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Create Route Group")) {
                    Cp.exec(() -> {
                        WbFcFeasibilityUI.addRDLRouteGroupDefintionForDevTemp(devTemp.getKeyStr(), pName);
                    }, "com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addRDLRouteGroupDefintionForDevTemp (\"%s\",\"%s\");",
                            devTemp.getKeyStr(), pName);

                    p = Personality.getPersonality(devTemp, Personality.Type.RDL, pName);
                    int count = 0;
                    for (DevicePath d : block.devicePath.getDescendants()) {
                        for (PinInstance dp : d.getLast().getPins()) {
                            if (dp.getPinTemplate().getType() == PinTemplate.Type.IOPAD) {
                                if (p.isPresent()) {
                                    dp.assignToRouteDefinition(p.get());
                                }
                                count++;
                            }
                        }
                    }
                    if (p.isPresent())
                        ALog.logInfo(count + " IO Pads assigned to " + p.get().getName());
                }
            }
        };

    protected ActionListener mAddIOCellActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Only a DeviceNode selection does anything. The new block is named uniquely from
                // "New" within the selected device's template, takes the parent's side and gets
                // the path die plus selected device. It is appended after the children the node
                // last populated.
                TreePath treePath = ioViewTree.getSelectionPath();

                int index = 0;
                IOViewBlock parentBlock = null;
                Device d = null;
                DeviceNode parent = null;

                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.DeviceNode.class)) {
                    IOViewDlg.DeviceNode dn = (IOViewDlg.DeviceNode) treePath.getLastPathComponent();
                    d = dn.dblock.devicePath.getLast();
                    int side = dn.dblock.side;
                    ArrayList<DeviceNode> children = dn.childDevices;
                    index = children.size();
                    parentBlock = dn.dblock;
                    parent = dn;
                    String uniqueName = "New";
                    uniqueName = Device.getUniqueName(parentBlock.devicePath.getLast().getTemplate(),
                            uniqueName);
                    IOViewBlock block = new IOViewBlock(uniqueName);

                    block.setSide(side);
                    DevicePath path = new DevicePath(dieDevice);
                    path.add(d);
                    block.devicePath = path;
                    block.parent = parent.dblock;

                    IOViewEditBlockDlg dlg = IOViewEditBlockDlg.createDialog(IOViewDlg.this, mDb, block,
                            true);
                    dlg.setVisible(true);
                    if (dlg.getAccepted()) {
                        IOViewBlock.setWorkingBlock(null, block);
                        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                                "Add IOCell to Interface")) {

                            IOViewBlock parentBlock_ = parentBlock;
                            int index_ = index;
                            // The script line calls IOViewBlock.getWorkingBlock(), so replaying it
                            // depends on the working block set just before.
                            Cp.exec(() -> IOViewDlg.makeDeviceOnInterface(IOViewBlock.getWorkingBlock(),
                                    parentBlock_.getDevicePath().toString(), index_),
                                    "IOViewDlg.makeDeviceOnInterface (IOViewBlock.getWorkingBlock (), \"%s\", %d);",
                                    parentBlock.getDevicePath().toString(), index);
                            // The parent is expanded so the new cell shows, and its row becomes
                            // lastEditedRow.
                            ioViewTree.expandPath(treePath);
                            lastEditedRow = ioViewTree.getRowForPath(treePath);
                            focusBlock = block;
                        } finally {
                            Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                            OrbitIO.getApp().refreshCurrentView(false);
                        }
                    }
                    UIUtil.closeWindow(dlg);
                    return;

                }

            }

        };

    /**
    * Make a new device, add to the template, add it to the parent block, then add a new instance 
    * to the table
    * @param block
    * @param parentPathName
    * @param index position in the parent block
    */
    public static void makeDeviceOnInterface(IOViewBlock block, String parentPathName, int index)
    {

        // Creates the database device first, so the personality assignment and the insert into the
        // parent can use it. The personality of the parent interface is looked up on the template
        // of the lowest die on the parent's path and assigned only when present.
        block.makeDbDevice();
        IOViewBlock parentBlock = IOViewBlock.findBlockOfName(parentPathName);

        // find the personality for the parent so we can connect the personality pin to the mappedPin
        DeviceTemplate dieTemplate = parentBlock.devicePath.pathToLowestDie().getLast().getTemplate();
        Optional<Personality> p = Personality.getPersonality(dieTemplate, Personality.Type.DEVICE,
                IOView.getPersonalityNameForInterface(parentBlock.getDevicePath()));
        if (p.isPresent()) {
            block.devicePath.getLast().assignToPersonality(p.get());
        }

        IOView.addBlockToParent(block, parentBlock, index);
    }

    /****************************************************************************
    * decorate the selected interface with a programable tile
    */
    public class DoDecorationCommand implements ActionListener
    {
        /**
         * Programmable tile name chosen in the Decorate submenu, passed to IOView.decorate.
         */
        String myName;

        public DoDecorationCommand(String rule)
        {
            myName = rule;

        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            TreePath treePath = ioViewTree.getSelectionPath();
            if (treePath == null) {
                ALog.logError("Unexpected null SelectionPath, from '%s'", ioViewTree);
                return;
            }
            DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();

            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                    "Decorate " + dn.dblock.devicePath.toString())) {
                String persName = IOView.getPersonalityNameForInterface(dn.dblock.getDevicePath());
                Optional<Personality> p = Personality.getPersonality(dieDevice.getTemplate(),
                        Personality.Type.DEVICE, persName);
                // Without a device personality for the interface on the die template nothing is
                // decorated; the transaction still closes and the view is refreshed in finally.
                if (!p.isPresent()) {
                    return; // decorating an interface where no personality exists. didn't ask for that
                }
                lastEditedRow = ioViewTree.getRowForPath(treePath);
                focusBlock = dn.dblock;
                Cp.exec(() -> IOView.decorate(dn.dblock.devicePath.toString(), myName),
                        "IOView.decorate(\"%s\", \"%s\");", dn.dblock.devicePath.toString(), myName);
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
            } finally {
                OrbitIO.getApp().refreshCurrentView(false);
            }

        }

    }

    protected ActionListener mCloneInterface = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Clones the interface the number of times given in the dialog, inside one
                // transaction named after the path and count.
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();

                IOViewCloneDlg dlg = IOViewCloneDlg.createDialog(IOViewDlg.this, dn.dblock);

                dlg.setVisible(true);
                if (dlg.getAccepted()) {
                    String marker = "Clone Interface " + dn.dblock.devicePath.toString() + " " + dlg
                            .getCopies() + " times";
                    int copies = dlg.getCopies();
                    try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, marker)) {
                        Cp.exec(() -> IOView.cloneInterface(dn.dblock.devicePath.toString(), copies),
                                "IOView.cloneInterface (\"%s\", %d);", dn.dblock.devicePath.toString(), copies);
                        Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                    } finally {
                        OrbitIO.getApp().refreshCurrentView(false);
                    }
                }
            }
        };

    protected ActionListener mMirrorInterface = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Mirrors the selected interface in one transaction, then signals the change.
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Mirror Interface")) {
                    Cp.exec(() -> IOView.mirrorInterface(dn.dblock.devicePath.toString()),
                            "IOView.mirrorInterface (\"%s\");", dn.dblock.devicePath.toString());
                    Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                } finally {
                    OrbitIO.getApp().refreshCurrentView(false);
                }

            }
        };

    protected ActionListener mUnDecorateListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Undecorate Interface")) {
                    // Undecorates with an empty name argument.
                    final String myName = "";
                    Cp.exec(() -> IOView.unDecorate(dn.dblock.devicePath.toString(), myName),
                            "IOView.unDecorate (\"%s\", \"%s\");", dn.dblock.devicePath.toString(), myName);
                    Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                } finally {
                    OrbitIO.getApp().refreshCurrentView(false);
                }

            }
        };

    /****************************************************************************
     * Launch the Pattern placement dialog with the given device
     */
    protected ActionListener mCreateNewRatioDriven = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Prepares a new ratio driven factory for the selected interface. Settings are
                // copied from the first RATIO_DRIVEN factory whose bump template shares the
                // interface's substrate, when one exists. Width and height come from the interface
                // template's extent, and the target interface is recorded for RatioDrivenListener.
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();

                DevicePath theInterface = dn.dblock.devicePath;
                externalAddState.acceptingInterface = theInterface;
                Db db = OrbitIO.getCurDb();
                BumpFactoryData abfd = null; // out parameter candidate

                for (BumpFactoryData bfdi : db.getObjects(BumpFactoryData.class)) {
                    if (bfdi.getFactoryType().equals(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN)) {
                        if (bfdi.getBumpTemplate() == null) {
                            continue;
                        }
                        if (bfdi.getBumpTemplate().getSubstrate().equals(theInterface.getSubstrate())) {
                            abfd = bfdi;
                            break;
                        }
                    }
                }
                BumpFactoryData bfd;

                if (abfd == null) {
                    bfd = new BumpFactoryData();
                    bfd.setFactoryType(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN);
                }
                else {
                    bfd = new BumpFactoryData();
                    bfd.setFactoryType(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN);
                    bfd.setBumpBaseName(abfd.getBumpBaseName());
                    bfd.setBumpTemplate(abfd.getBumpTemplate());
                    bfd.setBumpNameIsScript(abfd.getBumpNameIsScript());
                    bfd.setCornerKeepoutX(abfd.getCornerKeepoutX());
                    bfd.setCornerKeepoutY(abfd.getCornerKeepoutY());
                    bfd.setMinPitch(abfd.getMinPitch());
                    bfd.setRatioInstructions(abfd.getRatioInstructions());
                }
                bfd.setWidth(theInterface.getLast().getTemplate().getExtent().width());
                bfd.setHeight(theInterface.getLast().getTemplate().getExtent().height());
                // Sums, over every child device, the pins whose templates are among that child
                // template's IO ports; two children with 3 IO-port pins each out of 5 pins give 6.
                int numIO = 0;
                for (DevicePath candidate : theInterface.getChildren()) {
                    Device c = candidate.getLast();
                    DeviceTemplate dt = c.getTemplate();
                    Set<PinTemplate> ioPorts = new HashSet<>(dt.getIOPorts());

                    for (PinInstance pi : c.getPins()) {
                        PinTemplate thisPinTemplate = pi.getPinTemplate();
                        if (ioPorts.contains(thisPinTemplate))
                            numIO++;
                    }
                }
                bfd.setNumIO(numIO);
                /****************************************************************************
                 * The pattern placement UI works asynchronously; the flag makes the
                 * RatioDrivenListener assign the next updated device to this interface.
                 */
                externalAddState.state = ExternalAddState.Waiting;

                // The template of the selected interface is handed to the UI, and the prepared
                // factory data is loaded into it.
                PatternPlacementUI ui = PatternPlacementUI.create(OrbitIO.getMainWindow(),
                        dn.dblock.devicePath.getLast().getTemplate());
                ui.load(bfd);
                ui.setVisible(true);
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);

            }
        };

    /****************************************************************************
     * Class to listen for when a device has been updated from an external source: Pattern Placement
     * UI
     */
    private class RatioDrivenListener implements ExternalDeviceUpdateListener.ListenerInterface
    {
        @Override
        public void updated(Device d)
        {
            // The state is reset before anything else, so one waiting request assigns exactly one
            // updated device. The personality is looked up on the die template by the interface
            // device's name, and the model is rebuilt from the canvas in finally.
            if (externalAddState.state.equals(ExternalAddState.Waiting)) {
                externalAddState.state = ExternalAddState.NotWaiting; // FYI: expecting one device per time through command flow
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                        "Add IOCell to Interface")) {
                    Personality p = Personality.getPersonality(dieDevice.getTemplate(), Personality.Type.DEVICE,
                            externalAddState.acceptingInterface.getLast().getName()).orElse(null);
                    if (p != null)
                        d.assignToPersonality(p);
                } finally {

                    IOView.buildIOViewFromCanvasUser();
                }
            }
        }
    }

    protected ActionListener mManageRatioDriven = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();

                // Get the ratio driven instance if it exists; changes to it are stored to the Db immediately

                Device d = dn.dblock.getDevicePath().getLast();
                // Uses the first RATIO_DRIVEN factory with a bump template on the selected
                // device's substrate. It loads that stored object itself rather than a copy, and
                // opens the UI empty when none exists.
                BumpFactoryData abfd = null; // out parameter candidate
                for (BumpFactoryData bfdi : mDb.getObjects(BumpFactoryData.class)) {
                    if (bfdi.getFactoryType().equals(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN)) {
                        if (bfdi.getBumpTemplate() == null) {
                            continue;
                        }
                        if (bfdi.getBumpTemplate().getSubstrate().equals(d.getSubstrate())) {
                            abfd = bfdi;
                            break;
                        }
                    }
                }
                PatternPlacementUI ui = PatternPlacementUI.create(OrbitIO.getMainWindow(),
                        d.getTemplate());
                if (ui != null) {
                    if (abfd != null)
                        ui.load(abfd);
                    ui.setVisible(true);
                }

                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);

            }
        };

    protected ActionListener mMarkAsUndecorated = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                // Marks the interface as undecorated, passing an empty name, then signals the
                // change.
                final String myName = "";
                Cp.exec(() -> IOView.markAsUndecorated(dn.dblock.devicePath.toString(), myName),
                        "IOView.markAsUndecorated (\"%s\", \"%s\");", dn.dblock.devicePath.toString(), myName);
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);

            }
        };

    protected ActionListener mAddPersonalityToSide = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Builds a throwaway interface block on the chosen side with zero gap and inset,
                // not hard and not ignoring grid, parented to no block and placed on the die path,
                // and lets the dialog fill in the rest. On acceptance the personality is created,
                // the block is appended to the side with -1, and the canvas is rebuilt.
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath == null) {
                    return;
                }
                lastEditedRow = ioViewTree.getRowForPath(treePath);
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.SideNode.class)) {
                    IOViewDlg.SideNode sn = (IOViewDlg.SideNode) treePath.getLastPathComponent();

                    int side = sn.getSide();
                    /****************************************************************************
                     * just create a place for the dialog to work
                     */
                    IOViewBlock block = new IOViewBlock("New Interface");
                    block.setSide(side);
                    block.parent = null;
                    block.devicePath = new DevicePath(dieDevice);
                    block.gap = 0;
                    block.inset = 0;
                    block.hard = false;
                    block.ignoreGrid = false;
                    List<String> otherIntfNames = mIOView.getNamesOfInterfacesAtSameLevel(block);
                    IOViewCreatePersonalityDlg dlg = IOViewCreatePersonalityDlg.createDialog(IOViewDlg.this, block,
                            false, otherIntfNames);
                    dlg.setVisible(true);
                    if (dlg.getAccepted()) {
                        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Add Interface")) {
                            IOViewBlock.setWorkingBlock(null, block);

                            // The static working block is read back rather than the local one, so
                            // the script lines and lambdas act on the same object.
                            block = IOViewBlock.workingBlock;
                            IOViewBlock block_ = block;
                            Cp.exec(() -> IOViewBlock.getWorkingBlock().createDevicePersonality(block_
                                    .getDesiredName()),
                                    "IOViewBlock.getWorkingBlock().createDevicePersonality (\"%s\")", block
                                            .getDesiredName());

                            Cp.exec(() -> IOView.addBlockToSide(IOViewBlock.getWorkingBlock(), block_.side, -1),
                                    "IOView.addBlockToSide (IOViewBlock.getWorkingBlock (), %d, -1)",
                                    block.side);

                            // TODO: should argument really be -1?
                            Cp.exec(() -> IOView.buildCanvasFromIOView(-1), "IOView.buildCanvasFromIOView(%d);", -1);
                            Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");

                        } finally {
                            OrbitIO.getApp().refreshCurrentView(false);

                        }
                    }
                    UIUtil.closeWindow(dlg);

                }

            }
        };

    class DoDieDecorationCommand implements ActionListener
    {
        /**
         * Decorator chosen from the "Decorate Die With" submenu.
         */
        IOViewDieDecorator dd;

        public DoDieDecorationCommand(IOViewDieDecorator dd)
        {
            this.dd = dd;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The decorator's name is both the transaction name and the registry key that
            // cDoDecoration uses to find it again, which lets the script line replay by name.
            final String decorationCommand = dd.name();// this is the decoration command

            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, decorationCommand)) {

                Cp.exec(() -> cDoDecoration(decorationCommand), "com.velvevik.orbit.iov.IOViewDlg.cDoDecoration (\"%s\");",
                        decorationCommand);
            } finally {

                // The view, the database explorer and this tree are refreshed even when the
                // decoration throws.
                OrbitIO.getApp().refreshCurrentView(false);
                DbExplorerPanel.refreshAll();
                IOViewDlg.this.refreshTree();
            }

        }
    }

    /****************************************************************************
     * decorate the die
     */
    public static void cDoDecoration(String decorationCommand)
    {
        //TODO: check that die has not been already decorated
        IOViewDieDecorator dd = IOViewDieDecoratorRegistry.get(decorationCommand);
        dd.decorate();
    }

    /**
     *   refresh this tree
     */
    protected ActionListener mRefreshActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                // Refreshes only when the root node is selected.
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.RootNode.class)) {
                    refreshTree();
                }
            }
        };

    /**
     * popup menu for an interface
     */
    class PersonalityPopupMenu extends JPopupMenu
    {
        /**
         * Built by a field initializer, before the constructor body sets dieDevice, so the die
         * falls back to lastDevicePath. The ptile replace and re-import actions build a fresh menu
         * so the Decorate submenu lists the new tile names.
         */
        JMenu decorate;
        JMenuItem undecorate;
        JMenuItem markAsUndecorated;
        JMenuItem paste;
        JMenuItem cut;
        JMenuItem cloneInterface;

        PersonalityPopupMenu()
        {
            super();
            this.addSeparator();
            decorate = new JMenu("Decorate Interface With");
            this.add(decorate);
            Device d = (dieDevice == null ? lastDevicePath.getLast() : dieDevice);

            // Each programmable tile gets an item with its description as tooltip, and the item
            // runs a DoDecorationCommand for that tile.
            ProgramableTilePlacer ptp = new ProgramableTilePlacer(d);

            List<String> names = ptp.getProgramableTileNames();
            for (String name : names) {
                JMenuItem p1 = new JMenuItem(name);
                p1.setToolTipText(ptp.getDescriptionOfProgramableTile(name));
                //TODO: TOOLTIP: can be too long, launching window?
                p1.addActionListener(new DoDecorationCommand(name));
                decorate.add(p1);
            }
            undecorate = add("UnDecorate Interface", mUnDecorateListener);
            markAsUndecorated = add("Mark Interface as Undecorated", mMarkAsUndecorated);
            this.addSeparator();
            add("Add New Ratio Driven Cover Cell", mCreateNewRatioDriven);
            add("Edit Interface", mEditInterfaceActionListener);
            add("Delete Interface (and children)", mDeleteInterfaceActionListener);
            add("Remove All Gaps and Insets from IO cells", mRemoveAllIOCellGaps);
            this.addSeparator();
            //TODO: make sure an Interface device also has the due matching io pins if we resize the die
            add("Approve Interface", mApproveInterface);
            cut = add("Cut ", mCutInterfaceActionListener);
            paste = add("Paste", mPasteSelectedActionListener);
            this.addSeparator();
            add("Mirror Interface", mMirrorInterface);
            cloneInterface = add("Clone Interface", mCloneInterface);
            this.addSeparator();
            add("Connect Bumps to IO Pads", mConnectBumpsToIOPads);
            this.addSeparator();
            add("Show Connections", mReschedule);
            this.addSeparator();
            add("Add New IO Cell to Interface", mAddIOCellActionListener);
        }

        /**
         * Adds an item bound to the listener and returns it so its enabled state can be set later.
         */
        protected JMenuItem add(
                String text,
                ActionListener listener)
        {
            JMenuItem jmi = this.add(new JMenuItem(text));
            jmi.addActionListener(listener);
            return jmi;
        }

        /**
         * Items whose text equals the current decoration name get a white background and the rest
         * light gray. A decorated interface can be undecorated or marked, and an undecorated one,
         * including one with no cells, can be decorated. Paste needs a non-empty cut buffer.
         */
        public void enableControls()
        {
            TreePath treePath = ioViewTree.getSelectionPath();
            DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
            IOViewBlock block = dn.dblock;

            boolean alreadyDecorated = false;
            String decorationName = IOView.getDecorationName(block);
            if (decorationName == null) {
                decorationName = "";
            }

            if (block.children.isEmpty() == false) {
                alreadyDecorated = ProgramableTilePlacer.alreadyDecorated(block.children);
            }
            // let user figure out what is appropriate
            for (int i = 0; i < decorate.getMenuComponentCount(); i++) {
                JMenuItem jmi = (JMenuItem) decorate.getMenuComponent(i);
                String thisName = jmi.getText();
                if (thisName != null && thisName.equals(decorationName)) {
                    decorate.getMenuComponent(i).setBackground(Color.WHITE);
                }
                else {
                    decorate.getMenuComponent(i).setBackground(Color.LIGHT_GRAY);
                }
            }
            decorate.setEnabled(true);
            undecorate.setEnabled(true);
            markAsUndecorated.setEnabled(true);
            if (alreadyDecorated) {
                decorate.setEnabled(false);
            }
            else {
                undecorate.setEnabled(false);
                markAsUndecorated.setEnabled(false);
            }

            paste.setEnabled(!IOView.theIOView.getCPBuffer().isEmpty());
            cloneInterface.setEnabled(true); // only interfaces can be cloned
        }

        /**
         * @param invoker
         * @param x
         * @param y
         */
        @Override
        public void show(Component invoker, int x, int y)
        {
            // Enabled states are recomputed every time the menu opens, because the selection and
            // the cut buffer change in between.
            enableControls();
            super.show(invoker, x, y);
        }

    }

    protected ActionListener mOpenCSV = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Opens the die template's source file in the local CSV editor; nothing happens
                // when there is none.
                final String csvFile = dieDevice.getTemplate().getSourceFile();
                if (csvFile == null || csvFile.isEmpty())
                    return;
                UIUtil.openLocalEditor("EditorCSV", csvFile);
            }
        };

    /**
     * Opens the CSV export dialog.
     */
    protected ActionListener mSaveActionListener = (e) -> ExportIOCSVDlg.showMe();

    protected ActionListener mReplacePTiles = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // ".xml" is appended only when the xml filter is still selected and the name has
                // no dot: "tiles" becomes "tiles.xml", and "tiles.v2" is left unchanged. The file
                // goes to the script through Cp.getFileAsArgument together with the die substrate
                // name.
                AFileChooser fc = new AFileChooser();
                AFileFilter filter = new AFileFilter("xml", "ptile files");
                fc.setFileFilter(filter);

                if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
                    return;
                }

                File f = fc.getSelectedFile();
                String path = f.getPath();
                if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
                    path = path + ".xml";
                }
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Replace PTiles")) {
                    final String path_ = path;
                    Cp.exec(() -> PtilesMgmt.replacePTilesXML(path_, dieDevice.getSubstrate().getName()),
                            "com.velvevik.orbit.iov.PtilesMgmt.replacePTilesXML(%s, \"%s\");",
                            Cp.getFileAsArgument(path),
                            dieDevice.getSubstrate().getName());
                    mIOTreePopupMenuForPersonality = new PersonalityPopupMenu();
                }
            }
        };

    protected ActionListener mReReadPtilesFile = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "ReImport PTiles")) {
                    Cp.exec(() -> PtilesMgmt.reImportPTilesXML(dieDevice.getSubstrate().getName()),
                            "com.velvevik.orbit.iov.PtilesMgmt.reImportPTilesXML (\"%s\");",
                            dieDevice.getSubstrate().getName());
                    mIOTreePopupMenuForPersonality = new PersonalityPopupMenu();
                }

            }
        };

    /**
    * export the pin definitions to an xml file
    */
    protected ActionListener mExportPinDefinitions = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Same extension rule as the ptile import. Writing runs without a transaction,
                // unlike the import below.
                AFileChooser fc = new AFileChooser();
                AFileFilter filter = new AFileFilter("xml", "pin definintion");
                fc.setFileFilter(filter);

                if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
                    return;

                File f = fc.getSelectedFile();
                String path = f.getPath();
                if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
                    path = path + ".xml";
                }

                final String path_ = path;
                Cp.exec(() -> PinDefinition.writeXML(path_),
                        "com.velvevik.orbit.iov.PinDefinition.writeXML(%s)",
                        Cp.getFileAsArgument(path));
            }
        };

    /**
    * import the pin definitions from an xml file
    */
    protected ActionListener mImportPinDefinitions = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Reads pin definitions from the chosen file inside an "Import Pin Definitions"
                // transaction.
                AFileChooser fc = new AFileChooser();
                AFileFilter filter = new AFileFilter("xml", "pin definitions");
                fc.setFileFilter(filter);

                if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
                    return;
                }

                File f = fc.getSelectedFile();
                String path = f.getPath();
                if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
                    path = path + ".xml";
                }
                final String path_ = path;
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Import Pin Definitions")) {
                    Cp.exec(() -> PinDefinition.readXML(path_),
                            "com.velvevik.orbit.iov.PinDefinition.readXML(%s);",
                            Cp.getFileAsArgument(path));

                }

            }
        };

    protected ActionListener mReplaceActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // A null path from the import dialog means it was cancelled. Otherwise the tree is
                // cleared, the die's IO devices are deleted, the CSV is imported through an
                // IOViewSerializer, and the model is rebuilt from the canvas, all in one
                // transaction.
                DevicePath diePath = dieDevice.getADevicePath();
                String path = ImportIOCSVDlg.showMe(diePath);
                if (path != null) {

                    try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                            "Replace IOView with csv")) {
                        clearTree();

                        Cp.exec(() -> DeviceTemplateUI.deleteIODevices(diePath.toString(),
                                false, false),
                                "com.velvevik.orbit.ui.DeviceTemplateUI.deleteIODevices(\"%s\", false, false);",
                                diePath.toString());

                        Cp.exec(() -> {
                            IOViewSerializer ios = new IOViewSerializer();
                            ios.importCSV(diePath.toString(), path);

                        }, "com.velvevik.orbit.iov.IOViewSerializer ios = new com.velvevik.orbit.iov.IOViewSerializer ()");
                        // The previous call's script text declares ios, and this script line makes
                        // the matching importCSV call with the same die path and file.
                        Cp.exec("ios.importCSV (\"%s\", \"%s\");", diePath.toString(), path);
                        IOView.buildIOViewFromCanvasUser();

                        expandHierLevels();

                    }
                }

            }
        };

    protected ActionListener mReplaceSideActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Rebuilds the canvas for the selected side only, using its side code.
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.SideNode.class)) {
                    IOViewDlg.SideNode sn = (IOViewDlg.SideNode) treePath.getLastPathComponent();
                    Cp.exec(() -> IOView.buildCanvasFromIOView(sn.getSide()),
                            "com.velvevik.orbit.iov.IOView.buildCanvasFromIOView(%d);",
                            sn.getSide());
                    OrbitIO.getApp().refreshCurrentView(false);
                }

            }
        };

    /****************************************************************************
     *  dont forget to rebuild window tree!
    */
    protected ActionListener mCreateLogicalCore = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Both steps are plain script text: the first creates a CoreFactory for the die
                // path, the second builds the core.
                DevicePath dPath = dieDevice.getADevicePath();
                Cp.exec("com.velvevik.orbit.factory.CoreFactory cf = new com.velvevik.orbit.factory.CoreFactory(\"%s\");",
                        dPath.toString());
                Cp.exec("cf.makeCore();");
            }
        };

    protected ActionListener mEditDieSizeActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Starts the canvas mode for editing the die bounds; TemplateListener ignores the
                // resulting extent changes.
                DevicePath dPath = dieDevice.getADevicePath();
                if (dPath != null)
                    EditDeviceBoundsMode.create(OrbitIO.getMainWindow(), dPath);
            }
        };

    /****************************************************************************
     * run the bump DRC on this die
    */
    protected ActionListener mDRCBumpsActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Opens bump DRC for the die in the current view.
                DevicePath dPath = dieDevice.getADevicePath();
                BumpDRCDlg.create(OrbitIO.getMainWindow(), OrbitIO.getCurView(), dPath);
            }
        };

    /****************************************************************************
     * create default net names on the die
    */
    protected ActionListener mGenerateDefaultNetNames = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                DevicePath dPath = dieDevice.getADevicePath();
                // Script call that creates default nets on the die.
                Cp.exec("createDefaultNets(\"%s\")", dPath.toString());
            }
        };

    /****************************************************************************
     * create default net names on the io pads of the die
    */
    protected ActionListener mGenerateDefaultNetNamesOnIOPads = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                DevicePath dPath = dieDevice.getADevicePath();
                // Same script call with a second true argument, listed in the menu as the
                // IO-pads-only variant.
                Cp.exec("createDefaultNets(\"%s\", true)", dPath.toString());
            }
        };

    /****************************************************************************
     * map the io pins of the selected interface to its cover cell
    */
    protected ActionListener mConnectBumpsToIOPads = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Maps the IO pins of the selected interface to its cover cell through a script
                // call using curDb().
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                DevicePath dPath = dn.dblock.devicePath.getLast().getADevicePath();
                Cp.exec(() -> IOConnectionUtil.mapIOPinsToCoverCell(OrbitIO.getCurDb(), dPath.toString()),
                        "com.velvevik.orbit.iov.IOConnectionUtil.mapIOPinsToCoverCell(curDb(), \"%s\")",
                        dPath.toString());
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    /****************************************************************************
    * show the connections of this interface
    */
    protected ActionListener mReschedule = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Shows the connections of one interface through the connection factory,
                // respecting the hide-outside-substrate option.
                TreePath treePath = ioViewTree.getSelectionPath();
                DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                DevicePath dPath = dn.dblock.devicePath.getLast().getADevicePath();

                IOViewConnectionFactory cf = new IOViewConnectionFactory();
                cf.setOutsideSubstrate(IOView.theIOView.getHideOutsideSubstrate());
                cf.addInterface(dPath);
                cf.go();
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mGenerateUniqueDeviceNames = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Generates unique device names under the die path.
                DevicePath dPath = new DevicePath(dieDevice);
                Cp.exec(() -> IOView.createUniqueDeviceNames(dPath.toString()),
                        "com.velvevik.orbit.iov.IOView.createUniqueDeviceNames(\"%s\")", dPath.toString());
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mImportVerilog = e -> VerilogUI.showDialog(OrbitIO.getMainWindow(),
            getDb());

    protected ActionListener mExportDieTextFile = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Opens the die text export for the current database and the die path.
                DevicePath diePath = dieDevice.getADevicePath();
                BgaDieTxtIO.showExportUI(OrbitIO.getCurDb(), diePath.toString());
            }
        };

    protected ActionListener mIOPreferences = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The dialog can change what node labels show, so the tree is refreshed and the
                // minimum size recomputed afterwards.
                IOViewOptionsDlg dlg = IOViewOptionsDlg.createDialog(IOViewDlg.this, IOView.theIOView);
                dlg.setVisible(true);
                refreshTree();
                setMinimumSize(getPreferredSize());

            }
        };

    protected ActionListener mUndecorateAll = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Undecorates every interface, then signals the change.
                Cp.exec(() -> IOView.changeDecorationAll(false),
                        "com.velvevik.orbit.iov.IOView.changeDecorationAll(false);");
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    /****************************************************************************
     * action to driver keyboard jump to side
     */
    protected TreePath getPathOfSide(int side)
    {
        // Converts a side code to the position of its SideNode: code + 2, wrapped past 3. Top (1)
        // becomes 3, Bottom (3) becomes 5 and then 1. The root must already be populated.
        RootNode rn = (RootNode) ioViewTree.getModel().getRoot();
        TreePath retPath = new TreePath(rn);

        RingNode ring = (RingNode) rn.mRingNodes.get(0);
        retPath = retPath.pathByAddingChild(ring);
        side += 2;
        if (side > 3)
            side -= 4;
        SideNode sn = ring.sideNodes.get(side);
        retPath = retPath.pathByAddingChild(sn);

        return retPath;
    }

    /**
     * scroll the path to the top of the visible area
     */
    protected void showMe(TreePath path)
    {
        // The target rectangle takes the viewport's size, so scrollRectToVisible brings the node
        // to the top of the visible area. A path with no row bounds, such as one under a collapsed
        // node, is left alone.
        if (path == null) {
            return;
        }

        Rectangle r1 = ioViewTree.getParent().getBounds();
        if (ioViewTree.getPathBounds(path) != null) {
            Rectangle r2 = new Rectangle(ioViewTree.getPathBounds(path));
            r2.setSize(r1.width, r1.height);
            ioViewTree.scrollRectToVisible(r2);
        }

    }

    protected Action gotoTop = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Top is side code 1, Bottom 3, Left 2 and Right 0.
                TreePath retPath = getPathOfSide(1);
                showMe(retPath);
            }
        };

    protected Action gotoBot = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                TreePath retPath = getPathOfSide(3);
                showMe(retPath);
            }
        };

    protected Action gotoLeft = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                TreePath retPath = getPathOfSide(2);
                showMe(retPath);
            }
        };

    protected Action gotoRight = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                TreePath retPath = getPathOfSide(0);
                showMe(retPath);
            }
        };

    protected Action collapseAll = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Returns to the same depth as the initial layout: sides open, interfaces closed.
                setExpansion(ioViewTree, 3);
            }
        };
    
    protected Action focusFind = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Moves the focus to the find field, where letter keys no longer trigger the
                // tree's key bindings.
                findField.requestFocus();
            }
        };
    
    protected ActionListener mDecorateAll = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // When auto size is on, decorating everything is followed by shrinking the die to
                // its pad-limited size.
                Cp.exec(() -> IOView.changeDecorationAll(true), "com.velvevik.orbit.iov.IOView.changeDecorationAll(true);");
                if (IOView.theIOView.getAutoSize())
                    Cp.exec(IOView::padLimitDie, "com.velvevik.orbit.iov.IOView.padLimitDie();");
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);              
            }
        };

    protected ActionListener mApproveAll = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Approves every interface, then signals the change.
                Cp.exec(IOView::approveAll, "com.velvevik.orbit.iov.IOView.approveAll();");
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mAvoidOverlap = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Moves the corner interfaces so they do not overlap, then signals the change.
                Cp.exec(IOView::avoidCornerOverlaps, "com.velvevik.orbit.iov.IOView.avoidCornerOverlaps ();");
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);

            }
        };

    protected ActionListener mResizeDieToPadLimitedSize = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // With overlap avoidance on, the exhaustive minimum-size search runs; otherwise
                // the plain pad-limited resize runs.
                if (IOView.theIOView.getAvoidOverlap()) {
                    Cp.exec(IOView::searchForMinumumDieSizeExhaustive,
                            "com.velvevik.orbit.iov.IOView.searchForMinumumDieSizeExhaustive ();");
                }
                else {
                    Cp.exec(IOView::padLimitDie, "com.velvevik.orbit.iov.IOView.padLimitDie ();");
                }
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mResizeDieToGapsAndInsets = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Resizes the die to fit the interface gaps and insets, then signals the change.
                Cp.exec(IOView::resizeToFitGapsAndInsets,
                        "com.velvevik.orbit.iov.IOView.resizeToFitGapsAndInsets ();");
                Cp.exec(IOView::somethingChanged, "com.velvevik.orbit.iov.IOView.somethingChanged();");
                OrbitIO.getApp().refreshCurrentView(false);
            }
        };

    protected ActionListener mExportVerilog = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The die path is obtained again through getADevicePath before the Verilog export
                // dialog opens.
                DevicePath dPath = new DevicePath(dieDevice);
                dPath = dPath.getLast().getADevicePath();
                ExportVerilogUI2.show(OrbitIO.getMainWindow(),
                        dPath);

            }
        };

    protected ActionListener mReplaceAllSidesActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                TreePath treePath = ioViewTree.getSelectionPath();
                // Rebuilds every side of the canvas from the model; only offered when the root is
                // selected.
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.RootNode.class)) {

                    Cp.exec(() -> IOView.buildCanvasFromIOView(-1),
                            "com.velvevik.orbit.iov.IOView.buildCanvasFromIOView(-1);");

                    OrbitIO.getApp().refreshCurrentView(false);
                }

            }
        };

    /**
     * remove all space for the whole die
    */
    protected ActionListener mRemoveAllInterfaceGaps = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                // Removes gaps and insets from every interface; only offered when the root is
                // selected.
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.RootNode.class)) {
                    Cp.exec(IOView::removeAllGaps, "com.velvevik.orbit.iov.IOView.removeAllGaps();");
                    OrbitIO.getApp().refreshCurrentView(false);
                }
            }
        };

    protected ActionListener mForceToGrid = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                // Snaps the IO layout to the grid; only offered when the root is selected.
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.RootNode.class)) {

                    Cp.exec(IOView::forceToGrid, "com.velvevik.orbit.iov.IOView.forceToGrid();");
                    OrbitIO.getApp().refreshCurrentView(false);
                }

            }
        };

    /****************************************************************************
     * rebuild the IOView from the canvas
    */
    protected ActionListener mBuildIOViewActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Rebuilds the model from the current canvas and redraws the tree; only offered
                // when the root is selected.
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.RootNode.class)) {
                    // it is possible that macros and cells have been moved so
                    // positions are different,  hence macro locations will be 2-dimensional if on edges and cells or  3 dimensional if interior cells.
                    Cp.exec(IOView::buildIOViewFromCanvasUser,
                            "com.velvevik.orbit.iov.IOView.buildIOViewFromCanvasUser();");

                    OrbitIO.getApp().refreshCurrentView(false);

                    refreshTree();
                }
            }
        };

    protected ActionListener mShowMeActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Adds the selected device's path to ShowMeTheWay.
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath.getLastPathComponent().getClass().equals(IOViewDlg.DeviceNode.class)) {
                    DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                    DevicePath p = dn.dblock.devicePath.getLast().getADevicePath();
                    ShowMeTheWay.addDevicePath(p);
                }
            }
        };

    /****************************************************************************
    * "Delete"
    * 
    */
    protected ActionListener mDeleteIOCellActionListener = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {

                // Removes the cell from its parent block and rebuilds canvas and model inside one
                // transaction; the tree and view are refreshed in finally.
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                    DeviceNode dn = (DeviceNode) treePath.getLastPathComponent();
                    IOViewBlock child = dn.dblock;
                    IOViewBlock parent = child.parent;
                    try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb,
                            "Delete Cell " + child.devicePath.toString())) {
                        Cp.exec(() -> IOView.removeBlockFromParent(child.devicePath.toString(),
                                parent.devicePath.toString()), "com.velvevik.orbit.iov.IOView.removeBlockFromParent (\"%s\", \"%s\")",
                                child.devicePath.toString(),
                                parent.devicePath.toString());
                        Cp.exec(IOView::buldCanvasAndIOView,
                                "com.velvevik.orbit.iov.IOView.buldCanvasAndIOView ()");
                    } finally {
                        refreshTree();
                        OrbitIO.getApp().refreshCurrentView(false);
                    }
                }
            }
        };

    protected ActionListener mImportTemplates = e -> {
    };

    /**
     * popup menu for an interface, built after the listeners it uses
     */
    PersonalityPopupMenu mIOTreePopupMenuForPersonality = new PersonalityPopupMenu();

    /**
     * popup menu for the die
     */
    JPopupMenu mIOTreePopupMenuForRoot = new JPopupMenu()
        {
            {
                // These items are added while the field initializer runs, before the constructor
                // body.
                add("Save IOView to .csv", mSaveActionListener);
                add("Replace IOView with .csv", mReplaceActionListener);
                // Uses lastDevicePath because dieDevice is still null while field initializers
                // run; the edit item appears only when the die template names a source file.
                String csvFile = lastDevicePath.getLast().getTemplate().getSourceFile();
                if (csvFile != null && !csvFile.isEmpty()) {
                    add("Edit IOView .csv", mOpenCSV, csvFile);
                }
                addSeparator();
                add("IOView Preferences", mIOPreferences, null, DBEResources.ICON_COG_EDIT);
                addSeparator();
                add("Import new Programable Tile Definitions", mReplacePTiles);
                add("Re-Import Current Programable Tile Definitions", mReReadPtilesFile);
                addSeparator();
                add("Export Current Pin Definitions", mExportPinDefinitions);
                add("Import Current Pin Definitions", mImportPinDefinitions);
                addSeparator();
                // Kept in the dialog field so init can disable it once a logical core exists.
                makeLogicalCoreMenuItem = add("Create Logical Core", mCreateLogicalCore, null, null);
                add("Edit Die Size", mEditDieSizeActionListener);
                add("DRC Bumps", mDRCBumpsActionListener);
                add("Generate Default Net Names", mGenerateDefaultNetNames);
                add("Generate Default Net Names (Only IOPADS)", mGenerateDefaultNetNamesOnIOPads);
                addSeparator();
                add("Undecorate all Interfaces", mUndecorateAll);
                add("Decorate all Interfaces", mDecorateAll);
                add("Approve all Interfaces", mApproveAll);
                addSeparator();
                add("Resize Die to Pad Limited Size", mResizeDieToPadLimitedSize);
                add("Resize Die to Gaps and Insets", mResizeDieToGapsAndInsets);
                add("Adjust Corner Interfaces to Avoid Overlap", mAvoidOverlap);
                addSeparator();
                add("Export Verilog", mExportVerilog);
                add("Import Verilog", mImportVerilog);
                addSeparator();
                add("Export Bumps to Die Text File", mExportDieTextFile);
                addSeparator();
                add("Remove All Gaps and Insets from Interfaces", mRemoveAllInterfaceGaps);
                add("Force Adjust to Grid", mForceToGrid);
                addSeparator();
                add("Build Canvas From IOView", mReplaceAllSidesActionListener);
                add("Build IOView from Canvas", mBuildIOViewActionListener);
                add("Refresh Tree", mRefreshActionListener);
                addSeparator();
                // Reads every template file in a chosen directory into the die template's library.
                add("Import directory of templates", new ImportDirectory(), "read all .oios in a directory ", null);
                JMenu decorate = new JMenu("Decorate Die With");
                add(decorate);
                // One item per registered die decorator, with the decorator's tooltip.
                for (IOViewDieDecorator cvd : IOViewDieDecoratorRegistry.getDecorators()) {
                    JMenuItem p1 = new JMenuItem(cvd.name());
                    p1.setToolTipText(cvd.toolTip());
                    p1.addActionListener(new DoDieDecorationCommand(cvd));
                    decorate.add(p1);
                }
            }

            // The shorter forms pass null tooltip and icon to the four-argument form, which skips
            // null values.
            protected void add(String text, ActionListener listener)
            {
                add(text, listener, null, null);
            }

            protected void add(String text, ActionListener listener, String toolTip)
            {
                add(text, listener, toolTip, null);
            }

            protected JMenuItem add(String text, ActionListener listener, String toolTip, Icon icon)
            {
                JMenuItem jmi = add(new JMenuItem(text));
                jmi.addActionListener(listener);
                if (toolTip != null) {
                    jmi.setToolTipText(toolTip);
                }
                if (icon != null) {
                    jmi.setIcon(icon);
                }
                return jmi;
            }
        };

    /**
     * popup menu for a die side
     */
    JPopupMenu mIOTreePopupMenuForSide = new JPopupMenu()
        {
            // Actions kept so prepare can enable them each time the menu opens.
            protected Action mAddPersonalityAction;
            String menuString = null;
            protected Action paste;

            {
                menuString = "Add Interface to Side";
                mAddPersonalityAction = add(menuString, mAddPersonalityToSide);
                paste = add("Paste", mPasteSelectedActionListener);
            }

            // Wraps the listener in an Action, so enabling the returned Action also enables the
            // menu item built from it.
            protected Action add(String text, ActionListener listener)
            {
                Action a = new AbstractAction(text)
                    {
                        protected ActionListener mListener = listener;

                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            mListener.actionPerformed(e);
                        }
                    };
                add(a);
                return a;
            }

            @Override
            public void show(Component invoker, int x, int y)
            {
                prepare(x, y);
                super.show(invoker, x, y);
            }

            // Paste is enabled only while the IOView cut buffer holds blocks.
            protected void prepare(int x, int y)
            {
                TreePath treePath = ioViewTree.getSelectionPath();
                if (treePath == null) {
                    return;
                }
                mAddPersonalityAction.setEnabled(true);
                if (!IOView.theIOView.getCPBuffer().isEmpty()) {
                    paste.setEnabled(true);
                }
                else {
                    paste.setEnabled(false);
                }
            }
        };

    /**
     * popup menu for a multiple selection
     */
    JPopupMenu mIOTreePopupMenuForMultiple = new JPopupMenu()
        {
            // Field initializers add these items during construction of the anonymous menu.
            protected Action mDeleteSelected = add("Delete Selected", mDeleteSelectedActionListener);
            protected Action mCutSelected = add("Cut Selected", mCutSelectedActionListener);
            protected Action mGroupSelected = add("Group Selected", mGroupSelectedActionListener);
            protected Action mRescheduleSelected = add("Show Connections on Selected",
                    mRescheduleSelectedActionListener);

            protected Action add(String text, ActionListener listener)
            {
                Action a = new AbstractAction(text)
                    {
                        protected ActionListener mListener = listener;

                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            mListener.actionPerformed(e);
                        }
                    };
                add(a);
                return a;
            }

            @Override
            public void show(Component invoker, int x, int y)
            {
                prepare(x, y);
                super.show(invoker, x, y);
            }

            // All items start enabled, then are narrowed. Any non-device node disables delete, cut
            // and group, any fixed device disables delete and cut, any interface disables cut, and
            // any cell disables group. Two interfaces therefore leave delete, group and show
            // connections enabled.
            protected void prepare(int x, int y)
            {
                mDeleteSelected.setEnabled(true);
                mCutSelected.setEnabled(true);
                mGroupSelected.setEnabled(true);
                mRescheduleSelected.setEnabled(true);
                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                if (treePaths == null) {
                    return;
                }
                if (treePaths.length < 2) {
                    return;
                }
                for (TreePath tp : treePaths) {
                    if (!tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        mDeleteSelected.setEnabled(false);
                        mCutSelected.setEnabled(false);
                        mGroupSelected.setEnabled(false);
                        return;
                    }
                    DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                    IOViewBlock from = fromNode.dblock;
                    if (from.devicePath.getLast().getIsFixed()) {
                        mDeleteSelected.setEnabled(false);
                        mCutSelected.setEnabled(false);
                    }
                    if (from.isInterface()) {
                        mCutSelected.setEnabled(false);
                    }
                    else {
                        mGroupSelected.setEnabled(false);
                    }
                }
            }
        };

    /**
     * popup menu for an IO cell
     */
    JPopupMenu mIOTreePopupMenuForIOCell = new JPopupMenu()
        {
            protected Action mShowMeAction;
            // Action fields are filled while the anonymous menu is constructed, in the order the
            // items appear.
            protected Action mEditMeAction = add("Edit", mEditCell);
            protected Action mPasteAction;
            protected Action mEditRatioDriven;
            protected Action mCloneIOCellAction;

            {
                addSeparator();
                mCloneIOCellAction = add("Clone IO Cell", mCloneIOCellActionListner);
                addSeparator();
                mShowMeAction = add("Show Me", mShowMeActionListener);
                addSeparator();
                mShowMeAction = add("Delete", mDeleteIOCellActionListener);
                add("Cut", mCutSelectedActionListener);
                mPasteAction = add("Paste", mPasteSelectedActionListener);
                mEditRatioDriven = add("Edit Ratio Driven", mManageRatioDriven);
                add("Show Connections", mReschedule);
            }

            protected Action add(String text, ActionListener listener)
            {
                Action a = new AbstractAction(text)
                    {
                        protected ActionListener mListener = listener;

                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            mListener.actionPerformed(e);
                        }
                    };
                add(a);
                return a;
            }

            @Override
            public void show(Component invoker, int x, int y)
            {
                prepare(x, y);
                super.show(invoker, x, y);
            }

            // Edit Ratio Driven is enabled only for a single DeviceNode whose template has a
            // RATIO_DRIVEN factory with a bump template. Paste depends on the cut buffer.
            protected void prepare(int x, int y)
            {
                TreePath[] treePaths = ioViewTree.getSelectionPaths();
                if (treePaths == null) {
                    return;
                }
                mEditRatioDriven.setEnabled(false);
                if (treePaths.length == 1) {
                    TreePath tp = treePaths[0];
                    if (tp.getLastPathComponent().getClass().equals(DeviceNode.class)) {
                        DeviceNode fromNode = (DeviceNode) tp.getLastPathComponent();
                        Device d = fromNode.dblock.devicePath.getLast();
                        DeviceTemplate dt = d.getTemplate();
                        // enable only when a ratio driven factory exists for this template
                        for (BumpFactoryData bfdi : mDb.getObjects(BumpFactoryData.class)) {
                            if (bfdi.getFactoryType().equals(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN)
                                    && bfdi.getBumpTemplate() != null && bfdi.getTemplate().equals(dt)) {
                                mEditRatioDriven.setEnabled(true);
                                break;
                            }
                        }
                    }
                }
                mShowMeAction.setEnabled(true);
                mEditMeAction.setEnabled(true);
                mCloneIOCellAction.setEnabled(true);
                mPasteAction.setEnabled(!IOView.theIOView.getCPBuffer().isEmpty());
            }
        };

    /**
     * Read only when a drag starts, which is after construction, so declaring it after the
     * transfer handler is harmless.
     */
    private final DataFlavor[] SupportedDataFlavors = { IOViewDlg.DeviceBlockDataFlavor };

    /**
     * renders the tree nodes with icons and tooltips
     */
    public class IOViewRenderer extends ATreeCellRenderer
    {
        /**
         * Look-and-feel default colors arrive as ColorUIResource and are dropped, so the
         * transparent renderer shows the tree's own background; other colors pass through.
         */
        @Override
        public void setBackground(Color color)
        {
            if (color instanceof ColorUIResource) {
                color = null;
            }
            super.setBackground(color);
        }

        public Color getBackgroundNonSelectionColor()
        {
            return null;
        }

        @Override
        public Color getBackground()
        {
            return null;
        }

        /**
         * With both display options on, this gives for example "U1 PADCELL"; with both off it
         * gives an empty label.
         */
        private String getDeviceNodeText(DevicePath devicePath)
        {
            String text = "";
            if (IOView.theIOView.getShowDeviceNames()) {
                text = text + devicePath.getLast().getName();
            }
            if (IOView.theIOView.getShowDeviceNames() && IOView.theIOView.getShowTemplateNames()) {
                text = text + " ";
            }
            if (IOView.theIOView.getShowTemplateNames()) {
                text = text + devicePath.getLast().getTemplate().getName();
            }
            return text;
        }

        /**
         * An interface counts as in the core when its parent template is the logical core's
         * template; without a core it never does.
         */
        private boolean isInCore(IOViewBlock dblock)
        {
            boolean inCore = false;
            DevicePath corePath = CoreFactory.getCoreDevicePath(dieDevice.getADevicePath());
            if (corePath != null) {
                Device interfce = dblock.devicePath.getLast();
                DeviceTemplate parent = interfce.getParent();
                if (corePath.getLast().getTemplate().equals(parent)) {
                    inCore = true;
                }
            }
            return inCore;
        }

        /**
         * Icon precedence: an exclamation mark when the interface is decorated and its CRC
         * differs, otherwise the core icon in the personality color when in the core, otherwise a
         * 16 by 16 square of that color. Without a personality, neither icon nor tooltip is
         * changed here.
         */
        private void setInterfaceDeviceNodeIconTooltip(IOViewBlock dblock)
        {
            boolean alreadyDecorated = ProgramableTilePlacer.alreadyDecorated(dblock.children);
            String persName = IOView.getPersonalityNameForInterface(dblock.getDevicePath());
            Optional<Personality> p = dieDevice.getTemplate() != null
                    ? Personality.getPersonality(dieDevice.getTemplate(), Personality.Type.DEVICE, persName)
                    : Optional.empty();
            if (p.isPresent()) {
                boolean inCore = isInCore(dblock);
                if (alreadyDecorated && dblock.crcDifferent()) {
                    setIcon(OrbitIcons.EXCLAMATION);
                }
                else if (inCore) {
                    setIcon(CoreFactory.getIcon(p.get().getColor()));
                }
                else {
                    setIcon(new AColorIcon(16, 16, p.get().getColor()));
                }
                String decorationName = IOView.getDecorationName(dblock);
                if (decorationName == null) {
                    decorationName = "";
                }
                String tooltip = "<html>";
                if (dblock.template != null) {
                    tooltip = tooltip + "Template = " + dblock.template.getName() + "<br>";
                }
                tooltip = tooltip + "Device = " + dblock.getDevicePath().getLast().getName() + "<br>Decorator = "
                        + decorationName + "<br>Path =  " + dblock.devicePath.toString() + "</html>";
                setToolTipText(tooltip);
            }
        }

        /**
         * The tooltip is reset first so a node never keeps another node's text. A cell gets the
         * explorer's device icon, replaced by an exclamation mark when its parent interface has a
         * personality, is decorated and the cell's CRC differs.
         */
        private void setDeviceNodeIconTooltip(IOViewBlock dblock)
        {
            setToolTipText("");
            if (dblock.isInterface()) {
                setInterfaceDeviceNodeIconTooltip(dblock);
            }
            else {
                IOViewBlock parent = dblock.parent;
                Icon icon = DbExplorerPanel.getIconForDevice(dblock.devicePath.getLast());
                if (parent.isInterface()) {
                    boolean alreadyDecorated = ProgramableTilePlacer.alreadyDecorated(parent.children);
                    String persName = IOView.getPersonalityNameForInterface(parent.getDevicePath());
                    Optional<Personality> p = Personality.getPersonality(dieDevice.getTemplate(),
                            Personality.Type.DEVICE, persName);
                    if (p.isPresent() && alreadyDecorated && dblock.crcDifferent()) {
                        icon = OrbitIcons.EXCLAMATION;
                    }
                }
                setIcon(icon);
                DevicePath dp = new DevicePath(dblock.devicePath);
                // Rotation and mirror come from the path with its first element removed, and are
                // shown as an orientation name.
                dp.removeFirst();
                float rot = dp.getRot();
                boolean mirror = dp.getMirror();
                DeviceTemplate.DefTransform devOrient = IOView.createOrientForOrbit(rot, mirror);
                String rotString = devOrient.toString();
                setToolTipText("<html>Template = " + dblock.template.getName() + "<br>Device = "
                        + dblock.getDevicePath().getLast().getName() + "<br> Path =  " + dblock.devicePath.toString()
                        + "<br>Die Rotation:" + rotString + "</html>");
            }
        }

        /**
         * Labels are blue, bold for devices not created by a decorator, and red for fixed devices.
         * Any exception is logged so that one bad block does not stop the tree from painting.
         */
        private void renderDeviceNode(IOViewBlock dblock)
        {
            try {
                DevicePath devicePath = dblock.getDevicePath();
                setText(getDeviceNodeText(devicePath));
                Color fcolor = Color.blue;
                setForeground(fcolor);
                // devices not created by a decorator are shown bold
                int fontStyle = devicePath.getLast().getSourceType() != Device.SourceType.DECORATOR ? Font.BOLD
                        : Font.PLAIN;
                setFont(getFont().deriveFont(fontStyle));
                if (devicePath.getLast().getIsFixed()) {
                    setForeground(Color.red);
                }
                else {
                    setForeground(fcolor);
                }
                setDeviceNodeIconTooltip(dblock);
            } catch (Exception e) {
                ALog.logError("'%s' on '%s'", e.getMessage(), dblock);
                ALog.logError("SHOULD NOT CONTINUE!");
            }
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            // The default rendering runs first, then text and icon are replaced by node class:
            // sides show the enum name, the ring shows "Ring 1", and the root shows the die device
            // name.
            Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            setOpaque(false);
            if (value.getClass().equals(SideNode.class)) {
                Side s = ((SideNode) value).s;
                setText(s.name());
                setIcon(DbExplorerPanel.getFolderIcon());
            }
            else if (value.getClass().equals(DeviceNode.class)) {
                renderDeviceNode(((DeviceNode) value).dblock);
            }
            else if (value.getClass().equals(RingNode.class)) {
                int r = ((RingNode) value).ring;
                setIcon(DbExplorerPanel.getFolderIcon());
                setText("Ring " + Integer.toString(r));
            }
            else if (value.getClass().equals(RootNode.class)) {
                RootNode rn = (RootNode) value;
                setIcon(DbExplorerPanel.getIconForDevice(rn.dPath.getLast()));
                setText(rn.dPath.getLast().getName());
            }
            return c;
        }
    }

    /**
     * read all templates of a chosen directory
     */
    class ImportDirectory implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only a single directory can be chosen. Templates are read into the template of
            // lastDevicePath, and the action stops quietly when there is no directory, no path or
            // no template.
            AFileChooser fc = new AFileChooser();
            fc.setFileSelectionMode(AFileChooser.DIRECTORIES_ONLY);
            fc.setMultiSelectionEnabled(false);
            if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
                return;
            }
            File f = fc.getSelectedFile();
            if (f == null) {
                return;
            }
            DevicePath path = lastDevicePath;
            if (path == null) {
                return;
            }
            DeviceTemplate dt = path.getDeviceTemplate();
            if (dt == null) {
                return;
            }
            OrbitLibrarySerializerUI.readDirectoryOfTemplates(f.getPath(), dt.getKeyStr());
        }
    }

}
