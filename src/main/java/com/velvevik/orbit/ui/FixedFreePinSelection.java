/*
 * Builds a panel with two device trees of the current design, one for the fixed end and one for
 * the free end of a port-pair optimization. Selecting tree nodes clears the canvas selection and
 * issues Cp command strings that select pins on devices, personalities, floorplans, bond fingers
 * or bumps. The Set buttons run static retrieve methods, also through Cp, that copy the selected
 * pins into the active PortPairOpt's A or B port list, optionally limited to a device path. The
 * static mDevicePathA and mDevicePathB carry that path between the panel instance and these static
 * methods. After each change, updatePPOptions pushes the panel's options into PortPairOpt, filters
 * its sets and refreshes the pin-count labels.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADecoratedIcon;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel holding the fixed-end tree (A, red) and the free-end tree (B, dark green), their pin-count
 * labels and the two buttons that read the canvas selection into each end.
 */
public class FixedFreePinSelection extends JPanel {
    /**
     * Static, so it is shared by every panel and by the static retrieve methods run through Cp.
     * The tree listener sets it only while doTreeASelectionAction runs and then sets it back to
     * null. setDevicePathA and retrieveSelectedPathObjectsOnA(String) also set it. When it is
     * non-null and belongs to the current Db, it limits which selected pin paths
     * retrieveSelectedPathObjectsOnA keeps.
     */
    private static DevicePath mDevicePathA;
    /**
     * Same role for the free end, read by retrieveSelectedPathObjectsOnB.
     */
    private static DevicePath mDevicePathB;
    protected final AAppView mView;
    private final Design mDesign;
    private final Db mDb;

    /**
     * Both models are replaced on every populateMe call and wrap the same root node, so the two
     * trees show one shared node structure.
     */
    private DefaultTreeModel mSubstrateTreeModelA;
    private DefaultTreeModel mSubstrateTreeModelB;
    protected JTree mSubstrateTreeA;
    protected JTree mSubstrateTreeB;
    private JButton mSetA;
    private JButton mSetB;
    private JLabel mFixedLabel;
    private JLabel mFreeLabel;
    /**
     * Cached sizes of the active PortPairOpt's A and B port lists, refreshed by updateACount and
     * updateBCount and shown in the labels.
     */
    private int mACount;
    private int mBCount;

    /**
     * Kinds of tree node. The sort order decides where insert places a node among its siblings,
     * lower values first, with node text breaking ties. For a die substrate this gives Pin
     * Personalities (10), Floor Plans (34), then Bumps and child substrates (both 40, so ordered
     * by name), then other child devices (50).
     */
    public enum NodeType {

        SUBSTRATE(40),
        DEVICE(50),
        FLOORPLANS(35),
        FLOORPLANFOLDER(34),
        PORTPERSONALITY(20),
        PERSONALITYFOLDER(10),
        BONDFINGERSFOLDER(30),
        BUMPSFOLDER(40);


        int mSortOrder;

        NodeType(int sortOrder) {
            mSortOrder = sortOrder;
        }

        public int getSortOrder() {
            return mSortOrder;
        }

    }

    /**
     * Initial options are copied from PortPairOpt's static settings; mOnePinOneNet is the inverse
     * of treat-from-as-individuals, and updatePPOptions writes both back.
     */
    protected boolean mRemoveNetMapping = PortPairOpt.isRemoveNetMappingOnToSide();
    protected boolean mOnePinOneNet = !PortPairOpt.getTreatFromAsIndividuals();
    /**
     * Floorplan of the last FLOORPLANS node selected in tree A; a selection without a floorplan
     * node leaves it unchanged.
     */
    protected Floorplan mLastFloorPlan = null;

    /**
     * Clears the canvas selection through Cp first. Then populateMe builds the models before the
     * trees, since each JTree is constructed on its model. Labels, trees and buttons are laid out
     * inside a "Pin Selection" group between push and pop.
     */
    public FixedFreePinSelection() {
        mView = OrbitIO.getCurView();
        mDb = mView.getDb();
        mDesign = Design.getDesign(mDb);


        Cp.exec("UserCommands.unselectAll()");

        GridBagManager gbm = new GridBagManager(this);


        populateMe();
        gbm.push("Pin Selection", GridBagManager.FILLALL_REMAINX);


        mACount = 0;
        mFixedLabel = new JLabel("Fixed end: 0 pins");
        mFixedLabel.setForeground(Color.RED);
        gbm.add(mFixedLabel, GridBagManager.LEFT);

        mBCount = 0;
        mFreeLabel = new JLabel("Free end: 0 pins");
        gbm.add(mFreeLabel, GridBagManager.LEFT);
        Color darkGreen = Color.GREEN;
        darkGreen = darkGreen.darker().darker();
        mFreeLabel.setForeground(darkGreen);
        gbm.newline();

        mSubstrateTreeA = new JTree(mSubstrateTreeModelA);
        mSubstrateTreeA.setEditable(false);
        mSubstrateTreeA.setCellRenderer(new SubstrateTreeRenderer());
        mSubstrateTreeA.setShowsRootHandles(true);
        mSubstrateTreeA.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        mSubstrateTreeA.setRootVisible(false);
        mSubstrateTreeA.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                // A null new lead path means the selection was emptied; returning here leaves the
                // canvas selection untouched.
                if (evt.getNewLeadSelectionPath() == null)
                {
                    return;
                }
                // Sets the static path from the lead node only for the duration of the selection
                // action, then clears it again.
                mDevicePathA = makeTheDevicePathFromTreePath(evt.getNewLeadSelectionPath());

                // do selection action
                doTreeASelectionAction();
                mDevicePathA = null;
            }
        });

        // The preferred size also serves as the minimum, so the layout cannot shrink the tree
        // below 200 by 100 pixels.
        JScrollPane pA = new JScrollPane(mSubstrateTreeA);
        pA.setPreferredSize(new Dimension(200, 100));
        pA.setMinimumSize(pA.getPreferredSize());

        gbm.add(pA, GridBagManager.FILLALL);

        mSubstrateTreeB = new JTree(mSubstrateTreeModelB);
        mSubstrateTreeB.setEditable(false);
        mSubstrateTreeB.setCellRenderer(new SubstrateTreeRenderer());
        mSubstrateTreeB.setShowsRootHandles(true);
        mSubstrateTreeB.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mSubstrateTreeB.setRootVisible(false);
        mSubstrateTreeB.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        mSubstrateTreeB.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                if (evt.getNewLeadSelectionPath() == null)
                {
                    return;
                }
                // Mirrors tree A: the static free-end path holds the lead node's devices only
                // while doTreeBSelectionAction runs.
                mDevicePathB = makeTheDevicePathFromTreePath(evt.getNewLeadSelectionPath());

                // do selection action
                doTreeBSelectionAction();
                mDevicePathB = null;
            }
        });
        JScrollPane pB = new JScrollPane(mSubstrateTreeB);
        pB.setPreferredSize(new Dimension(200, 100));
        pB.setMinimumSize(pB.getPreferredSize());
        gbm.add(pB, GridBagManager.FILLALL);
        gbm.newline();


        // Each button reads the current canvas pin selection into its end through the action
        // listeners declared below.
        mSetA = new JButton("Set Fixed From Canvas");

        mSetA.setForeground(Color.RED);
        mSetA.addActionListener(setAActionListener);
        gbm.add(mSetA, GridBagManager.LEFT);
        mSetB = new JButton("Set Free From Canvas");
        mSetB.setForeground(Color.GREEN.darker().darker());

        mSetB.addActionListener(setBActionListener);
        gbm.add(mSetB, GridBagManager.LEFT);

        gbm.pop();
        gbm.newline();
        setMinimumSize(getPreferredSize());
        UIUtil.center(this);
        setVisible(true);


    }

    public Floorplan getLastFloorPlan() {
        return mLastFloorPlan;
    }

    public int getACount() {
        return mACount;
    }

    public int getBCount() {
        return mBCount;
    }

    public void setRemoveNetMapping(boolean value) {
        mRemoveNetMapping = value;
    }

    public void setOnePinOneNet(boolean value) {
        mOnePinOneNet = value;
    }

    public void setDevicePathA(String devicePathString) {
        // Parses the text against the current Db into the static fixed-end path filter used by
        // retrieveSelectedPathObjectsOnA.
        mDevicePathA = DevicePath.fromString(OrbitIO.getCurDb(), devicePathString);
    }

    /**
     * Keeps a node's children sorted by PortRefNode.compareTo. The new node goes before the first
     * child that compares greater, or at the end, so a node equal to existing ones lands after
     * them. Example: with children of order 10 and 50, a node of order 34 is inserted at index 1.
     * Every existing child must be a PortRefNode with a node type.
     */
    private void insert(MutableTreeNode tn, PortRefNode n) {
        int len = tn.getChildCount();
        for (int i = 0; i < len; i++) {
            PortRefNode curNode = (PortRefNode) tn.getChildAt(i);
            if (n.compareTo(curNode) < 0) {
                tn.insert(n, i);
                return;
            }
        }
        tn.insert(n, len);
    }

    /**
     * Temporary node linking a floorplan to its parent and child floorplans while
     * buildInterfaceTree works; the root has no floorplan and prints "no interface".
     */
    class ATreeNode {
        ATreeNode parent = null;
        LinkedList<ATreeNode> children = new LinkedList<ATreeNode>();
        Floorplan fp;

        @Override
        public String toString() {
            if (fp != null) {
                return fp.getMyInterface().getName();
            }
            return "no interface";
        }

        /**
         * Recursively sorts children by interface name; every child must have a floorplan.
         */
        public void sort() {
            Collections.sort(children,
                    (a, b) -> a.fp.getMyInterface().getName().compareTo(b.fp.getMyInterface().getName()));
            for (ATreeNode child : children) {
                child.sort();
            }

        }

    }

    /**
     * Keeps every created ATreeNode in a flat list for lookup, plus a root without a floorplan
     * under which createRoot hangs each node that has no parent.
     */
    class FloorplanTree {

        LinkedList<ATreeNode> tree = new LinkedList<ATreeNode>();

        ATreeNode root = new ATreeNode();

        public ATreeNode newNode(Floorplan fp) {
            ATreeNode tn = new ATreeNode();
            tn.fp = fp;
            tree.add(tn);
            return tn;
        }

        public void addChild(ATreeNode parent, ATreeNode child) {
            parent.children.add(child);
            child.parent = parent;
        }

        /**
         * Linear search by equals, so building a tree of n floorplans takes on the order of n
         * squared comparisons; returns null when no node exists yet.
         */
        public ATreeNode exists(Floorplan fp) {
            for (ATreeNode c : tree) {
                if (c.fp.equals(fp)) {
                    return c;
                }
            }
            return null;

        }

        /**
         * Appends without checking, so a second call would add the parentless nodes again;
         * buildInterfaceTree calls it once per new tree.
         */
        public ATreeNode createRoot() {
            for (ATreeNode atn : tree) {
                if (atn.parent == null) {
                    root.children.add(atn);
                }
            }

            return root;
        }

    }

    /**
     * Depth-first copy of the ATreeNode structure into FLOORPLANS nodes labelled by interface
     * name. It uses add rather than insert, so siblings keep the order of the ATreeNode children,
     * which follows the floorplan list passed to buildInterfaceTree.
     */
    protected void createInterfaceTree(PortRefNode parentNode, ATreeNode parentTreeNode) {

        for (ATreeNode child : parentTreeNode.children) {
            String intfName = child.fp.getMyInterface().getName();
            var fpNode = new PortRefNode(intfName);
            fpNode.setNodeType(NodeType.FLOORPLANS);
            fpNode.setFloorplan(child.fp);
            parentNode.add(fpNode);
            createInterfaceTree(fpNode, child);
        }

    }

    /**
     * Returns null for an empty list. Each floorplan is found or created and linked under its
     * parent, which is created on demand when it comes later in the list. Example: for [B, A] with
     * A the parent of B, B is created, then A is created and B is linked under it. Later A is
     * found and has no parent, so the returned root holds A with child B.
     */
    protected ATreeNode buildInterfaceTree(List<Floorplan> set) {
        if (set.isEmpty()) {
            return null;
        }
        FloorplanTree fpt = new FloorplanTree();
        for (Floorplan fp : set) {
            ATreeNode thisNode = fpt.exists(fp);
            if (thisNode == null) {
                thisNode = fpt.newNode(fp);
            }
            Floorplan parent = fp.getParentFloorplan();
            if (parent != null) {
                ATreeNode parentNode = fpt.exists(parent);
                if (parentNode == null) {
                    parentNode = fpt.newNode(parent);
                }
                fpt.addChild(parentNode, thisNode);
            }
        }

        return fpt.createRoot();
    }


    /**
     * For a substrate device, collects the floorplan of each net's interface at this path together
     * with every ancestor floorplan, so buildInterfaceTree receives whole parent chains. The
     * LinkedHashSet drops repeats while keeping first-seen order. A device whose template is not a
     * substrate yields an empty list, and path must end at d.
     */
    private static List<Floorplan> deriveFloorplans(DevicePath path, Device d) {
        assert (path.getDevice() == d);
        if (!d.getTemplate().amIASubstrate()) {
            return new LinkedList<>();
        }
        Set<Floorplan> fps = new LinkedHashSet<>();
        for (Net net : d.getNets()) {
            Interface intf = net.getInterface(path);
            if (intf != null) {
                for (Floorplan fp = intf.getFloorplan(d.getTemplate(), true);
                     fp != null; fp = fp.getParentFloorplan()) {
                    fps.add(fp);
                }
            }
        }
        return new LinkedList<Floorplan>(fps);
    }

    /**
     * Builds the node for the device at the end of path, inserts it under tn in sort order and
     * recurses into each child device with an extended path. Bump devices and their subtrees are
     * skipped. Substrates get Floor Plans and Pin Personalities folders, plus Bumps for dies and
     * interposers; other devices get only Pin Personalities. Packages with bond fingers also get a
     * Bond Fingers folder. Floor Plans and Pin Personalities appear only when they have content;
     * Bumps and Bond Fingers stay empty and act as selection targets.
     */
    private void addMeAndMyChildren(DevicePath path, MutableTreeNode tn) {
        Device d = path.getDevice();

        if (d.getType() == DeviceTemplate.Type.BUMP) {
            return;
        }
        DeviceTemplate t = d.getTemplate();
        PortRefNode n = new PortRefNode(d.getName());
        n.mDevice = d;
        if (d.getIsSubstrate()) {
            Substrate s = d.getTemplate().getSubstrate();

            n.setType(t.getType(), true);
            n.setNodeType(NodeType.SUBSTRATE);

            {
                PortRefNode floorplanFolder = new PortRefNode("Floor Plans");
                floorplanFolder.setNodeType(NodeType.FLOORPLANFOLDER);


                // The folder is inserted only when at least one floorplan was found; sorting names
                // first fixes the order the built tree follows.
                List<Floorplan> fps = deriveFloorplans(path, d);
                if (!fps.isEmpty()) {
                    Collections.sort(fps, AAlphaNumComp::comp);
                    insert(n, floorplanFolder);
                    ATreeNode root = buildInterfaceTree(fps);
                    createInterfaceTree(floorplanFolder, root);
                }
            }
            boolean hasPersonalities = false;
            PortRefNode pinPersFolder = new PortRefNode("Pin Personalities");
            pinPersFolder.setNodeType(NodeType.PERSONALITYFOLDER);
            var personalityList = new ArrayList<Personality>();
            // For a substrate, personalities come from every device template of the substrate, not
            // only this device's, and are then sorted by name.
            for (DeviceTemplate devTemp : s.getDeviceTemplates()) {
                Personality.getPersonalities(devTemp, Personality.Type.PORT)
                        .forEach(personalityList::add);
            }
            personalityList.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (Personality p : personalityList) {
                // The text given here uses this device's template as reference;
                // PortRefNode.toString recomputes the label from the grandparent node whenever it
                // is shown or compared.
                PortRefNode pinPersNode = new PortRefNode(getPinPersNodeText(p, t));
                pinPersNode.setNodeType(NodeType.PORTPERSONALITY);

                pinPersNode.setPersonality(p);

                pinPersFolder.add(pinPersNode);
                hasPersonalities = true;
            }
            if (hasPersonalities) {
                insert(n, pinPersFolder);
            }

            if (d.getType() == DeviceTemplate.Type.DIE || d.getType() == DeviceTemplate.Type.INTERPOSER) {
                PortRefNode bfNode = new PortRefNode("Bumps");
                bfNode.setNodeType(NodeType.BUMPSFOLDER);
                insert(n, bfNode);
            }

        } else {
            n.setNodeType(NodeType.DEVICE);
            n.setType(d.getDeviceType(), false);
            boolean hasPersonalities = false;
            PortRefNode pinPersFolder = new PortRefNode("Pin Personalities");
            pinPersFolder.setNodeType(NodeType.PERSONALITYFOLDER);
            var personalityList = new ArrayList<Personality>();
            Personality
                    .getPersonalities(d.getTemplate(), Personality.Type.PORT)
                    .forEach(personalityList::add);
            personalityList.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (Personality p : personalityList) {
                PortRefNode pinPersNode = new PortRefNode(getPinPersNodeText(p, t));
                pinPersNode.setNodeType(NodeType.PORTPERSONALITY);

                pinPersNode.setPersonality(p);
                pinPersFolder.add(pinPersNode);
                hasPersonalities = true;
            }
            if (hasPersonalities) {
                insert(n, pinPersFolder);
            }
        }

        // n is attached before its child devices are built; the recursion then inserts into n in
        // place.
        insert(tn, n);
        if (d.getType() == DeviceTemplate.Type.PACKAGE && BondFingerUtil.hasBondFingers(d.getTemplate())) {
            PortRefNode bfNode = new PortRefNode("Bond Fingers");
            bfNode.setNodeType(NodeType.BONDFINGERSFOLDER);
            insert(n, bfNode);
        }
        for (Iterator<Device> ii = d.getChildren().iterator(); ii.hasNext(); ) {
            if (d.getType() == DeviceTemplate.Type.BUMP) {
                return;
            }
            addMeAndMyChildren(new DevicePath(path, ii.next()), n);
        }
    }


    /**
     * Labels a personality by its name, or "null" when it has none. When the personality belongs
     * to a template other than refOwner, each non-empty hierarchical instance path of its owner
     * that contains refOwner is cut to the part relative to refOwner. Device names in a path are
     * joined with "/", and paths with ", " inside brackets; for example, "VDD (u1/u2, u3)". A null
     * refOwner adds no suffix.
     */
    private static String getPinPersNodeText(Personality p, DeviceTemplate refOwner) {
        String s = p.getName() == null ? "null" : p.getName();
        DeviceTemplate owner = p.getOwner();
        if (owner != null && refOwner != null && !AUtil.equals(owner, refOwner)) {
            Stream<DevicePath> relInstPaths = owner.getHierarchicalInstances().stream()
                    .filter(path -> !path.isEmpty())
                    .filter(path -> path.containsDeviceTemplate(refOwner))
                    .map(path -> path.getRelativePathFromAnchor(refOwner));
            Stream<String> relPathDescs = relInstPaths.map(p2 -> p2.stream()
                    .map(Device::getName)
                    .collect(Collectors.joining("/")));
            String pathDescs = relPathDescs.collect(Collectors.joining(", "));
            s += " (" + pathDescs + ')';
        }
        return s;
    }

    boolean refreshPending = false;

    /**
     * Coalesces refresh requests: only the first call before the queued task runs captures each
     * tree's state keyed by node text. The rebuild and restore then happen later on the event
     * thread. Keying by text lets the state carry over even though every node object is new.
     */
    public void refreshTrees() {
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        var treeStateA = ATreeUtil.NodeTextTreeState.from(mSubstrateTreeA);
        var treeStateB = ATreeUtil.NodeTextTreeState.from(mSubstrateTreeB);
        EventQueue.invokeLater(() -> {
            populateMe();
            mSubstrateTreeA.setModel(mSubstrateTreeModelA);
            mSubstrateTreeB.setModel(mSubstrateTreeModelB);
            treeStateA.to(mSubstrateTreeA);
            treeStateB.to(mSubstrateTreeB);
            refreshPending = false;
        });
    }

    /**
     * Creates a fresh "Design" root with one subtree per root device and wraps it in two new
     * models. The root has no node type, is never passed to insert, and the trees hide it.
     */
    private void populateMe() {

        MutableTreeNode root = new PortRefNode("Design");
        for (Iterator<Device> ii = mDesign.getRootDevices().iterator(); ii.hasNext(); ) {
            Device d = ii.next();

            addMeAndMyChildren(new DevicePath(d), root);
        }


        mSubstrateTreeModelA = new DefaultTreeModel(root);
        mSubstrateTreeModelB = new DefaultTreeModel(root);


    }


    /**
     * Picks an icon by node type on top of the default label. Personality and floorplan nodes show
     * a 12 by 12 swatch of their colour, and plain device nodes fall back to the device icon.
     * Every value must be a PortRefNode.
     */
    public static class SubstrateTreeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object val, boolean selected, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, val, selected, expanded, leaf, row, hasFocus);
            PortRefNode n = (PortRefNode) val;

            if (n.getNodeType() == NodeType.SUBSTRATE) {
                setIcon(DbExplorerPanel.getIconForTemplateType(n.getSubstrateType()));
            } else if (n.getNodeType() == NodeType.PORTPERSONALITY) {
                Personality p = n.mPersonality;

                Color color = p.getColor();
                setIcon(new AColorIcon(12, 12, color));
            } else if (n.getNodeType() == NodeType.FLOORPLANS) {
                Color color = n.getFloorplan().getMyInterface().getColor();
                setIcon(new AColorIcon(12, 12, color));
            } else if (n.getNodeType() == NodeType.BUMPSFOLDER) {
                ADecoratedIcon icon = new ADecoratedIcon(DBEResources.ICON_FOLDER,
                        UIUtil.getScaledIcon(DbExplorerPanel.getIconForTemplateType(DeviceTemplate.Type.BUMP), 10, 10));
                setIcon(icon);
            } else if (n.getNodeType() == NodeType.PERSONALITYFOLDER) {
                setIcon(PersonalityUI.getIconForPersonalityType(Personality.Type.PORT));
            } else if (n.getNodeType() == NodeType.FLOORPLANFOLDER) {
                setIcon(InterfaceTreeUI.ICON_FLOORPLAN);
            } else if (n.getNodeType() == NodeType.BONDFINGERSFOLDER) {
                setIcon(DBEResources.ICON_BONDFINGERS);
            } else if (n.mDevice != null) {
                setIcon(DbExplorerPanel.getIconForDevice(n.mDevice));
            }
            return this;

        }
    }

    /**
     * Notified with the new fixed-end pin count after the Set Fixed button reads the canvas
     * selection.
     */
    public interface SetAListener {
        public void setAChanged(int count);
    }

    /**
     * Rebuilds the canvas selection from every selected node in tree B, not only the lead one. The
     * selection is cleared, each node's ports are selected through Cp, and then the free-end
     * button is pushed. After that, options and counts are updated and the view is refreshed.
     */
    protected void doTreeBSelectionAction() {
        Cp.exec("curSelection().clear()");
        TreePath[] tp = mSubstrateTreeB.getSelectionPaths();
        if (tp == null) {
            return;
        }

        for (TreePath aTp : tp) {
            PortRefNode nodeB = (PortRefNode) aTp.getLastPathComponent();
            DevicePath bPath = makeTheDevicePathFromTreePath(aTp);
            selectPorts(bPath, nodeB);
        }

        UIUtil.pushButton(mSetB, false);
        updatePPOptions();
        OrbitIO.getApp().refreshCurrentView(true);

    }

    /**
     * Does nothing without an active PortPairOpt. Otherwise writes the panel's two options into
     * PortPairOpt's static settings and turns off both used/unused port restrictions. It then
     * reapplies filtering with filterSets and reloads both counts.
     */
    protected void updatePPOptions() {
        PortPairOpt ppo = PortPairOpt.getActive(OrbitIO.getCurDb());
        if (ppo == null) {
            return;
        }
        PortPairOpt.setRemoveNetMappingOnToSide(mRemoveNetMapping);
        PortPairOpt.setTreatFromAsIndividuals(!mOnePinOneNet);
        ppo.setUseOnlyUsedPortsOnFixedSide(false);
        ppo.setUseOnlyUnusedPortsOnFreeSide(false);
        ppo.filterSets();
        updateACount();
        updateBCount();

    }

    /**
     * Same sequence as tree B, but it also records the last selected floorplan and relies on the
     * refresh selectPorts performs for each node.
     */
    protected void doTreeASelectionAction() {
        Cp.exec("curSelection().clear()");
        TreePath[] tp = mSubstrateTreeA.getSelectionPaths();
        if (tp == null) {
            return;
        }

        for (TreePath aTp : tp) {
            PortRefNode nodeA = (PortRefNode) aTp.getLastPathComponent();
            DevicePath aPath = makeTheDevicePathFromTreePath(aTp);
            selectPorts(aPath, nodeA);
            if (nodeA.getNodeType() == NodeType.FLOORPLANS) {
                mLastFloorPlan = nodeA.getFloorplan();
            }
        }
        UIUtil.pushButton(mSetA, false);
        updatePPOptions();

    }

    /**
     * Example: Design > pkg > die > Bumps yields the path pkg/die, while Design > pkg > Pin
     * Personalities > a personality yields just pkg.
     */
    protected DevicePath makeTheDevicePathFromTreePath(TreePath tp) {

        // skip the "Design" root node; only nodes carrying a device contribute to the path
        DevicePath dp = new DevicePath();
        for (int i = 1; i < tp.getPathCount(); i++) {
            Object o = tp.getPathComponent(i);
            PortRefNode prn = (PortRefNode) o;
            if (prn.mDevice != null) {
                dp.add(prn.mDevice);
            }
        }
        return dp;
    }

    public void updateCounts() {
        updateACount();
        updateBCount();
    }

    protected void updateACount() {
        // A null port list counts as zero pins.
        List<HierPin> list = PortPairOpt.getActive(OrbitIO.getCurDb()).getAPorts();
        if (list != null) {
            mACount = list.size();
        } else {
            mACount = 0;
        }
        mFixedLabel.setText("Fixed end: " + mACount + " pins");
        mFixedLabel.updateUI();
    }

    protected void updateBCount() {
        mBCount = 0;
        List<HierPin> list = PortPairOpt.getActive(OrbitIO.getCurDb()).getBPorts();
        if (list != null) {
            mBCount = list.size();
        } else {
            mBCount = 0;
        }

        mFreeLabel.setText("Free end: " + mBCount + " pins");
        mFreeLabel.updateUI();
    }

    /**
     * Runs the static retrieve method as a Cp command with the current fixed-end path text. It
     * then updates options and counts and notifies SetAListeners with the new fixed count.
     */
    protected void setASetAction() {

        Cp.exec("com.velvevik.orbit.ui.FixedFreePinSelection.retrieveSelectedPathObjectsOnA(\"%s\");", mDevicePathA != null ? mDevicePathA.toString() : null);

        updatePPOptions();
        updateACount();
        fireSetAChanged(mACount);
    }

    /**
     * Mirror of setASetAction for the free end, without any listener notification.
     */
    protected void setBSetAction() {

        Cp.exec("com.velvevik.orbit.ui.FixedFreePinSelection.retrieveSelectedPathObjectsOnB(\"%s\");", mDevicePathB != null ? mDevicePathB.toString() : null);
        updatePPOptions();

        updateBCount();


    }

    protected ActionListener setAActionListener = (ActionEvent e) -> {
        setASetAction();
    };
    protected ActionListener setBActionListener = (ActionEvent e) -> {
        setBSetAction();
    };
    protected LinkedList<SetAListener> mSetAListeners = new LinkedList<SetAListener>();

    /**
     * Null listeners are ignored; push adds at the front, so fireSetAChanged calls the most
     * recently added listener first.
     */
    public void addSetAListener(SetAListener listener) {
        if (listener != null) {
            mSetAListeners.push(listener);
        }

    }

    public void removeSetAListener(SetAListener listener) {
        mSetAListeners.remove(listener);
    }

    protected void fireSetAChanged(int aCount) {
        for (SetAListener listener : mSetAListeners) {
            listener.setAChanged(aCount);
        }

    }

    /**
     * No-op base so a caller can override setAChanged alone.
     */
    public static class SetAAdapter implements SetAListener {
        @Override
        public void setAChanged(int count) {
        }
    }

    /**
     * Tree node carrying the device, personality or floorplan it stands for, plus the node type
     * that drives ordering, rendering and what selectPorts selects. mDevice is set only on device
     * and substrate nodes, which is what makeTheDevicePathFromTreePath relies on.
     */
    public class PortRefNode extends DefaultMutableTreeNode implements Comparable<PortRefNode> {
        protected boolean mIsSubstrate;

        protected NodeType mNodeType;

        protected DeviceTemplate.Type mDevType;
        protected Device mDevice;
        protected Personality mPersonality;
        protected Floorplan mFloorplan;

        PortRefNode(String s) {
            super(s);
        }

        public void setFloorplan(Floorplan fp) {
            mFloorplan = fp;
        }

        public Floorplan getFloorplan() {
            return mFloorplan;
        }

        public void setPersonality(Personality p) {
            mPersonality = p;
        }

        public DeviceTemplate.Type getSubstrateType() {
            return mDevType;
        }

        public NodeType getNodeType() {
            return mNodeType;
        }

        public void setNodeType(NodeType t) {
            mNodeType = t;
        }

        public DeviceTemplate.Type getDeviceType() {
            return mDevType;
        }

        /**
         * The one stored type is returned by both getSubstrateType and getDeviceType.
         */
        public void setType(DeviceTemplate.Type type, boolean isSubstrate) {
            mDevType = type;
            mIsSubstrate = isSubstrate;
        }

        public boolean getIsSubstrate() {
            return mIsSubstrate;
        }


        @Override
        public int compareTo(PortRefNode o) {

            // Orders by node-type sort order, then by displayed text; both nodes need a node type.
            // The small sort values keep the subtraction from overflowing.
            int r = getNodeType().getSortOrder() - o.getNodeType().getSortOrder();
            if (r == 0) {
                r = toString().compareTo(o + "");
            }

            return r;
        }

        @Override
        public String toString() {
            // For port personality nodes the label is recomputed on each call. The parent is the
            // Pin Personalities folder and the grandparent the device node; if that is a
            // substrate, its template is the reference. Otherwise there is no reference and so no
            // instance-path suffix.
            if (mPersonality != null && mPersonality.getType() == Personality.Type.PORT) {
                DeviceTemplate nodeOwner = null;
                TreeNode grandparentNode = (getParent() == null) ? null : getParent().getParent();
                if (grandparentNode instanceof PortRefNode) {
                    var prn = (PortRefNode) grandparentNode;
                    if (prn.mNodeType == NodeType.SUBSTRATE && prn.mDevice != null) {
                        nodeOwner = prn.mDevice.getTemplate();
                    }
                }
                return getPinPersNodeText(mPersonality, nodeOwner);
            }
            return super.toString();
        }
    }

    public static void retrieveSelectedPathObjectsOnA(String devicePathString) {
        // A non-null text replaces the static fixed-end filter before the selection is read with
        // add set to false.
        if (devicePathString != null) {
            mDevicePathA = DevicePath.fromString(OrbitIO.getCurDb(), devicePathString);
        }
        retrieveSelectedPathObjectsOnA(false);
    }

    public static void retrieveSelectedPathObjectsOnB(String devicePathString) {
        if (devicePathString != null) {
            mDevicePathB = DevicePath.fromString(OrbitIO.getCurDb(), devicePathString);
        }
        retrieveSelectedPathObjectsOnB(false);
    }

    public static void retrieveSelectedPathObjectsOnA() {
        retrieveSelectedPathObjectsOnA(false);
    }

    /**
     * Builds a HierPin for every selected pin at every path it is selected under. A path is kept
     * only when there is no filter, the filter belongs to another Db, or the filter contains the
     * path. Without an active PortPairOpt, a new one is created to receive the list. The add flag
     * is passed through to setAPorts.
     */
    public static void retrieveSelectedPathObjectsOnA(boolean add) {
        Db db = OrbitIO.getCurDb();
        PortPairOpt ppo = PortPairOpt.getActive(db);
        if (ppo == null) {
            ppo = new PortPairOpt();
        }
        ArrayList<HierPin> dp = new ArrayList<HierPin>();
        Selection s = Design.getSelection(db);
        for (Iterator<PinInstance> ii = s.get(PinInstance.class).iterator(); ii.hasNext(); ) {
            PinInstance o = ii.next();
            for (Iterator<DevicePath> i2 = s.getSelectedPaths(o).iterator(); i2.hasNext(); ) {
                DevicePath dpath = i2.next();
                if (mDevicePathA == null || mDevicePathA.getDb() != db || mDevicePathA.contains(dpath)) {
                    dp.add(new HierPin(dpath, o));
                }
            }

        }

        ppo.setAPorts(dp, add);
    }

    public static void retrieveSelectedPathObjectsOnB() {
        retrieveSelectedPathObjectsOnB(false);
    }

    /**
     * Mirror of the fixed-end method, filtered by the free-end path and stored with setBPorts.
     */
    public static void retrieveSelectedPathObjectsOnB(boolean add) {
        Db db = OrbitIO.getCurDb();
        PortPairOpt ppo = PortPairOpt.getActive(db);
        if (ppo == null) {
            ppo = new PortPairOpt();
        }
        ArrayList<HierPin> dp = new ArrayList<HierPin>();
        Selection s = Design.getSelection(db);
        for (Iterator<PinInstance> ii = s.get(PinInstance.class).iterator(); ii.hasNext(); ) {
            PinInstance o = ii.next();
            for (Iterator<DevicePath> i2 = s.getSelectedPaths(o).iterator(); i2.hasNext(); ) {
                DevicePath dpath = i2.next();
                if (mDevicePathB == null || mDevicePathB.getDb() != db || mDevicePathB.contains(dpath)) {
                    dp.add(new HierPin(dpath, o));
                }
            }
        }
        ppo.setBPorts(dp, add);
    }

    public static void selectPortOnPersonality(String devicePath, String pinPersonalityKey) {
        Db db = OrbitIO.getCurDb();
        DevicePath dp = DevicePath.fromString(db, devicePath);
        // A null key gives a null personality, which selects every pin on the qualifying
        // descendants.
        Personality pinPersonality = (pinPersonalityKey == null) ? null :
                Personality.getByKeyStr(db, pinPersonalityKey);
        selectPortOnPersonality(dp, pinPersonality);
    }


    /**
     * Adds to the Db's selection the pins of those descendants that, when a personality is given,
     * carry it among their port personality mappings. The selection is not cleared first, so calls
     * accumulate.
     */
    public static void selectPortOnPersonality(DevicePath dp, Personality pinPersonality) {
        Selection selection = Design.getSelection(dp.getDb());
        // only select pins on descendants that are in the same substrate as dp
        Substrate s = dp.getSubstrate();
        for (DevicePath descendent : dp.getDescendants()) {
            if (descendent.getSubstrate() != s) {
                continue;
            }
            for (PinInstance pinInstance : descendent.getLast().getPins()) {
                if (pinPersonality == null || PersonalityMap.getPersonalities(Personality.Type.PORT, pinInstance)
                        .anyMatch(pm -> pm.getPersonality().equals(pinPersonality))) {
                    selection.add(descendent, pinInstance);
                }
            }
        }
    }

    /**
     * Adds only the bond finger pad pins of the last device on the path; child devices are not
     * visited.
     */
    public static void selectBondFingerPorts(String dPathString) {
        Design design = OrbitIO.getCurDesign();
        Db db = design.getDb();
        Selection selection = design.getCurSelection();
        DevicePath dp = DevicePath.fromString(db, dPathString);
        for (PinInstance pinInstance : dp.getLast().getPins()) {
            if (pinInstance.getType() == PinTemplate.Type.BONDFINGERPAD) {
                selection.add(dp, pinInstance);
            }
        }
    }

    /**
     * Personality and floorplan folder nodes select nothing. Every other type issues one Cp
     * command: bond fingers, bump pads, a floorplan's IO pins under dp, or pins by personality.
     * Device and substrate nodes take the personality branch with null and so select every pin on
     * same-substrate descendants. The view is refreshed after each node.
     */
    private void selectPorts(DevicePath dp, PortRefNode n) {
        if (n.getNodeType() == NodeType.PERSONALITYFOLDER) {
            return;
        }
        if (n.getNodeType() == NodeType.FLOORPLANFOLDER) {
            return;
        }
        if (n.getNodeType() == NodeType.BONDFINGERSFOLDER) {
            // select bond finger ports
            Cp.exec("%s.selectBondFingerPorts(\"%s\")", FixedFreePinSelection.class.getName(), dp.toString());
        } else if (n.getNodeType() == NodeType.BUMPSFOLDER) {
            // select die bump ports
            Cp.exec("Device.selectPadsOfType(\"%s\", PinTemplate.Type.%s, %s);", dp.toString(), PinTemplate.Type.BUMPPAD.name(), true);
        } else if (n.getNodeType() == NodeType.FLOORPLANS) {
            Floorplan fp = n.getFloorplan();

            Cp.exec("com.velvevik.orbit.ui.FixedFreePinSelection.selectPortsOnFloorplan(\"%s\", %s)",
                    fp.getKeyStr(), CpHelper.getCmdStr(dp));

        } else

        {
            // Only personality nodes carry a key, quoted so the command receives a string; other
            // nodes pass the literal null.
            String persKey = (n.getNodeType() == NodeType.PORTPERSONALITY)
                    ? String.format("\"%s\"", n.mPersonality.getKeyStr())
                    : "null";
            Cp.exec("%s.selectPortOnPersonality(\"%s\", %s)",
                    FixedFreePinSelection.class.getName(), dp.toString(), persKey);
        }
        OrbitIO.getApp().refreshCurrentView(true);
    }


    /**
     * Older form that passes no device path.
     */
    @Deprecated
    public static void selectPortsOnFloorplan(String floorPlanKey) {
        selectPortsOnFloorplan(floorPlanKey, null);
    }

    public static void selectPortsOnFloorplan(String floorPlanKey, DevicePath devPath) {
        // A null lookup result selects nothing, because of the null check in the Floorplan
        // overload.
        Floorplan fp = (Floorplan) OrbitIO.getCurDb().getByKeyStr(Floorplan.class, floorPlanKey);
        selectPortsOnFloorplan(fp, devPath);
    }

    /**
     * Adds every IO pin of the floorplan to the selection under devPath. An InvalidDataException
     * is logged and ends the loop, so pins already added stay selected.
     */
    public static void selectPortsOnFloorplan(Floorplan fp, DevicePath devPath) {
        if (fp == null) {
            return;
        }
        Selection s = Design.getSelection(fp.getDb());
        try {
            for (FloorplanPin fpPin : fp.getIOPins()) {
                fpPin.addToSelection(s, devPath);
            }
        } catch (Floorplan.InvalidDataException e) {
            ALog.logError(e);
        }
    }

    /**
     * Each non-null argument is used as given, and a null one falls back to the active
     * PortPairOpt's list. commonParent is folded over all A pin paths and then all B pin paths,
     * starting from null. If the result is null, or empty with no root, an info message is logged
     * and that value returned; otherwise it is returned wrapped in a new DevicePath.
     */
    public static DevicePath deriveLeastCommonDevicePath(List<HierPin> aList, List<HierPin> bList) {

        DevicePath common = null;
        List<HierPin> listA = null;
        List<HierPin> listB = null;
        PortPairOpt ppo = PortPairOpt.getActive(OrbitIO.getCurDb());

        if (aList != null) {
            listA = aList;
        }
        if (bList != null) {
            listB = bList;
        }
        if (listA == null && ppo != null) {
            listA = ppo.getAPorts();
        }
        if (listB == null && ppo != null) {
            listB = ppo.getBPorts();
        }
        if (listA != null) {
            for (HierPin dpp : listA) {
                common = dpp.getPath().commonParent(common);
            }
        }
        if (listB != null) {
            for (HierPin dpp : listB) {
                common = dpp.getPath().commonParent(common);
            }
        }
        if (common == null || (common.isEmpty() && common.getRoot() == null)) {
            ALog.logInfo("There is no common device path");
        } else {
            common = new DevicePath(common);
        }

        return common;
    }
}
