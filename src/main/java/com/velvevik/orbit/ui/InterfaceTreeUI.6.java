package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ATriple;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.dbui.MovingSet;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPinTempWithNetAndInterface;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.GeometryDrawerMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.intf.IntfTreeNode;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class creates a dialog that allows the user to edit interfaces
 */
public class InterfaceTreeUI extends DbDialog {

    private static InterfaceTreeUI theInterfaceTreeUI = null;

    static {
        registerInterfaceUI();
    }

    protected JTree mTree = null;
    protected IntfTreeNode mRoot = null;
    protected DefaultTreeModel mTreeModel = null;
    protected FloorplanPanel mFloorplanPanel = null;
    /**
     * GeometryDrawerMode object that is used as a tool when editing Interface Floorplan
     */
    protected GeometryDrawerMode mInterfacePinGeometryMode = null;
    // limit substrate associated with drawing/selection of interface pins
    protected String mUserLimitSubst = null;
    /**
     * The limit actually passed to the pin commands; setupForEditPins recomputes it.
     */
    protected String mLimitSubst = null;
    // stores the parent node when editing an interface floorplan
    protected IntfTreeNode mParentNode = null;
    // this saves away the main selected path of the tree
    protected TreePath mMainSelectedPath = null;
    /// current mode
    protected GeometryDrawerMode.Mode mIntfMode = null;
    // How to handle associating with Pins - current pin image overlapping area
    protected String mAreaMode = Selection.AreaMode.Contain.toString();
    protected boolean mUseIOPads = false;
    protected Interface mEditedNode = null;
    protected Floorplan mSelectedFloorplan = null;
    protected boolean mDisableModeChange = false;
    protected boolean mChangingDbObjects = false;

    //create colors with a background ..
    public static final Color ColorOk = AColor.mix(Color.GREEN, Color.WHITE, .3f);
    public static final Color ColorWarn = AColor.mix(Color.YELLOW, Color.WHITE, .3f);
    public static final Color ColorErr = AColor.mix(Color.RED, Color.WHITE, .3f);
    public static final Color ColorInherit = AColor.mix(Color.CYAN, Color.WHITE, .3f);
    public static final Color ColorOkSelected = AColor.mix(Color.GREEN, Color.WHITE, .7f);
    public static final Color ColorWarnSelected = AColor.mix(Color.YELLOW, Color.WHITE, .7f);
    public static final Color ColorErrSelected = AColor.mix(Color.RED, Color.WHITE, .7f);
    public static final Color ColorInheritSelected = AColor.mix(Color.CYAN, Color.WHITE, .7f);
    public static final Color ColorWhiteSelected = AColor.mix(Color.GRAY, Color.WHITE, .3f);

    boolean rePopulatingTree = false;
    protected static boolean mRepolulateDisabled = false;
    /**
     * An entry goes away once its Db is no longer strongly reachable elsewhere.
     */
    static WeakHashMap<Db, InterfaceTreeUI> mUIs = new WeakHashMap<>();
    protected static LinkedList<TempMoveNet> listOfTempMovedNets = null;
    protected static LinkedList<TempMovePin> listOfTempMovedPins = null;
    protected static JCheckBoxMenuItem visibleCheckbox = new JCheckBoxMenuItem(new AbstractAction("Visible", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The static menu actions work on the shared instance in theInterfaceTreeUI, not on
            // whichever dialog owns the menu.
            Interface intf = theInterfaceTreeUI.getSelected(null);
            Cp.exec("com.velvevik.acl.db.std.Interface.setVisible(curDb(), \"" + intf.toStringPath() + "\", " +
                    Boolean.toString(visibleCheckbox.getState()) + ");");
        }
    });
    protected static JCheckBoxMenuItem useIOPadsCheckbox = new JCheckBoxMenuItem(new AbstractAction("Use IO Pads", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setUseIOPads(%b);",
                    Boolean.valueOf(useIOPadsCheckbox.getState()));
            // The state goes to the command and is also kept in mUseIOPads, which selectPinsByArea
            // passes on with each area selection.
            theInterfaceTreeUI.mUseIOPads = useIOPadsCheckbox.getState();
        }
    });

    /**
     * Builds the slash-separated path from the root down. A parent that yields an empty path adds
     * no separator, so parent path "A" and node name "B" give "A/B". Returns null only for a null
     * node.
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
     * Acts on the tree of the shared instance, not this dialog's own field.
     */
    public void expandAll(boolean expand) {
        if (expand) {
            ATreeUtil.expandAll(theInterfaceTreeUI.mTree);
        } else {
            ATreeUtil.compressAll(theInterfaceTreeUI.mTree, false);
        }
    }

    /**
     * The new interface comes back through setEditedNode in the command, and the lines below read
     * it from mEditedNode. A parentless parent gets a default root; any other parent gets a
     * default child under its path.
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
        // Raised only while the command changes db objects.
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
        // The rebuild is only scheduled, so the node inserted above is what the user sees until it
        // runs.
        scheduleRepopulateTree();
        editSelectedNode();
        return childNode;
    }

    public void chooseColor(Color c) {
        IntfTreeNode parentNode = getSelectedIntfTreeNode(true);

        String pathStr = getInterfacePathString(parentNode);
        // The path above is already null-safe. The root never gets a color.
        if (parentNode == null || parentNode.getParent() == null) //don't allow assigning color to root
        {
            return;
        } else {
            mChangingDbObjects = true;
            Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.setEditedNode(com.velvevik.acl.db.std.Interface.setColorFromString(curDb(), \""
                    + pathStr + "\", \"" + AUtil.colorToString(c) + "\"));");
            mChangingDbObjects = false;
            OrbitApp.getApp().refreshCurrentView(false);
        }

    }

    /**
     * With andChildren, each direct child is selected in turn, one level only. The edited node is
     * selected last, so the selection ends on it.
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
        // Raised only around the programmatic selection change.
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
     * The argument does not decide the result: the interface is looked up from mMainSelectedPath,
     * or from the root when no main path is saved. A node without a parent contributes only its
     * own name.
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
     * A ctrl selection uses the current tree selection, which may be an interface, and keeps the
     * current substrate limit. Otherwise a floorplan must be selected, and its substrate becomes
     * the limit.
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
        // Only a String answer counts as a message, and an empty one is ignored.
        String msg = ans instanceof String ? (String) ans : null;
        mChangingDbObjects = false;
        if (msg != null && msg.length() > 0) {
            ALog.logWarn(msg);
        }
        refreshNetTable();
        if (!ctrlPressed) {
            // Without ctrl a floorplan is always selected here, so the floorplans are rebuilt
            // under the floorplan's parent interface node.
            addFloorplans(selectedItem.second == null ? mParentNode : (IntfTreeNode) mParentNode.getParent(), (Interface) selectedItem.first, true);
        } else {
            refreshNode(mParentNode, selectedItem.second == null);
            repaint();
            if (mSelectedFloorplan != null) {
                mFloorplanPanel.update();
            }
        }
    }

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
            InterfaceTreeUI.this.setInterfaceMode(null);
            InterfaceTreeUI.this.mIntfMode = null;
        }

        @Override
        public AGeom getSpotlightGeom() {
            return null;
        }
    }

    /**
     * With no current mode, the view is switched to InspectMode so a mode can always be returned.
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
     * Stores the selected node in mParentNode as a side effect. For a floorplan node the interface
     * is the floorplan's own, not the one from the main path.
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
     * The limit is reset to the user's value first, so a null return, when no floorplan is
     * selected, leaves the user's limit in force.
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
     * Ignored while the tree is repopulating. Any earlier drawer is cancelled before it is
     * replaced. mIntfMode is kept even when no floorplan is selected.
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
        // The view's current mode is handed to the drawer so it can return to that mode.
        mInterfacePinGeometryMode = new GeometryDrawerMode(
                ((DesignView2D) OrbitIO.getCurView()).getCurMode(), new EditPinsAdaptor());
        mInterfacePinGeometryMode.setMode(mIntfMode);
        ((DesignView2D) OrbitIO.getCurView()).setMode(mInterfacePinGeometryMode);
    }

    public void removeAllPins() {
        // All removals share one transaction, so they undo as a single step. Nodes that are not
        // floorplans are skipped.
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

    private void associateSelectedPins(boolean mRemoveMode) {
        IntfTreeNode parentNode = getSelectedIntfTreeNode(true);
        Interface intf = getSelected(parentNode);
        Floorplan floorplan = null;
        if (parentNode != null && parentNode.getUserObject() instanceof Floorplan) {
            floorplan = (Floorplan) parentNode.getUserObject();
            intf = floorplan.getMyInterface();
        }
        // Fails at once unless the selected node is a floorplan.
        Objects.requireNonNull(floorplan);
        mChangingDbObjects = true;
        Cp.exec("com.velvevik.orbit.InterfaceCmds.associateSelectedPinsWithFloorplan(curDb(), \"%s\", \"%s\", %s);",
                intf.toStringPath(), floorplan.getKeyStr(), Boolean.toString(mRemoveMode));
        mChangingDbObjects = false;
        refreshNetTable();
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
     * Returns a new list in the original order. A triple is dropped when some port's path ends its
     * instance path and the port's pin template is the same object. A null start list gives an
     * empty list.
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
     * Entries of the selected floorplan's own interface sort after entries of other interfaces, so
     * mSelectedFloorplan must be set whenever two interfaces differ. Otherwise entries with used
     * nets come before unused ones, and an entry without a net goes after one with a net.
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

    private List<HierPinTempWithNetAndInterface> mHierPinTempWithNetAndInterface = null;
    private Globber mGlobber = null;
    private MovingSet mGlobberMovingSet = null;
}
