/*
 * Shows devices in a Swing tree under one root template, in one of two modes: a whole design's
 * device hierarchy, or a single chain taken from a DevicePath. Model holds a RootNode. RootNode
 * and DeviceNode build their children in populateChildren, which the lazy node base class uses.
 * getTreePath walks down the nodes to turn a DevicePath into a TreePath, and getSelectedDevicePath
 * turns the selection back into a DevicePath. A popup trigger first selects the row under the
 * pointer and then passes the coordinates to an optional handler. The full-design mode also
 * doubles the preferred width.
 */
package com.velvevik.orbit.ui.common;

import com.google.common.collect.Lists;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Only one node can be selected at a time. The Design constructor expands just the first level,
 * while the DevicePath constructor expands the whole chain it shows.
 */
public class DeviceTree extends JTree {
    /**
     * Called with the event's coordinates in tree space, after the row at that point has been
     * selected.
     */
    public interface PopupMenuHandler {
        void handlePopup(int x, int y);
    }

    protected PopupMenuHandler mPopupMenuHandler = null;

    public DeviceTree(Design d) {
        super(new Model(d));
        init();
        UIUtil.expandTreeLevels(this, 1);
    }

    public DeviceTree(DevicePath path) {
        super(new Model(path));
        init();
        UIUtil.expandTreeAll(this);
    }

    /**
     * mMouseListener is already set when this runs, because field initializers run after the super
     * constructor returns and before the constructor body calls init.
     */
    protected void init() {
        setCellRenderer(new CellRenderer());
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(
            TreeSelectionModel.SINGLE_TREE_SELECTION);
        addMouseListener(mMouseListener);
    }

    public Model getModel() {
        return (Model) super.getModel();
    }

    /**
     * Returns null when the path's root template is not the very same object as the tree's root.
     * Otherwise each device asks the current last node for a matching child, and the walk stops
     * with null at the first device that has none. For example, a path [A, B] gives Root, then
     * node A, then node B.
     */
    public TreePath getTreePath(DevicePath path) {
        // first verify that the root of path is the same as the root of
        // mRoot
        if (path.getRoot() != getModel().getRoot().getRoot()) {
            return null;
        }
        TreePath tp = new TreePath(getModel().getRoot());
        for (Device d : path) {
            AbstractNode n = (AbstractNode) tp.getLastPathComponent();
            DeviceNode childNode = n.getChild(d);
            if (childNode == null)
                return null;
            tp = tp.pathByAddingChild(childNode);
        }
        return tp;
    }

    public Model getDeviceTreeModel() {
        return getModel();
    }

    // model
    public static class Model extends ATreeModel {
        public Model(Design d) {
            setRoot(new RootNode(this, d));
        }

        public Model(DevicePath path) {
            setRoot(new RootNode(this, path));
        }

        public RootNode getRoot() {
            return (RootNode) super.getRoot();
        }
    }

    /**
     * tp is null when the path does not match this tree's root or devices.
     */
    public void setSelectedDevicePath(DevicePath path) {
        TreePath tp = getTreePath(path);
        setSelectionPath(tp);
    }

    /**
     * Returns null when nothing is selected. Component 0 is cast to RootNode to seed the path, and
     * later DeviceNode components add their devices in order; any other node type is skipped.
     */
    public DevicePath getSelectedDevicePath() {
        TreePath tp = getSelectionPath();
        if (tp == null)
            return null;
        DevicePath res =
            new DevicePath(((RootNode) tp.getPathComponent(0)).mRoot);
        for (int i = 1; i < tp.getPathCount(); i++) {
            Object o = tp.getPathComponent(i);
            if (o instanceof DeviceNode)
                res.add(((DeviceNode) o).mDevice);
        }
        return res;
    }

    // cell renderer
    public static class CellRenderer extends ATreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean sel, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, null, sel, expanded, leaf,
                row, hasFocus);

            AbstractNode node = (AbstractNode) value;
            setText(node.getText());
            setIcon(node.getIcon());
            setToolTipText(node.getToolTipText());
            return this;
        }
    }

    // nodes
    /**
     * Base class for JTree nodes
     */
    public static abstract class AbstractNode extends ALazyTreeNode {
        public AbstractNode(Model model) {
            super(model);
        }

        public AbstractNode(ATreeNode parent) {
            super(parent);
        }

        public Model getTreeModel() {
            return (Model) super.getTreeModel();
        }

        public abstract String getToolTipText();

        /**
         * A node is a leaf exactly when its child count is zero.
         */
        public boolean isLeaf() {
            return getChildCount() == 0;
        }

        /**
         * Get child node corresponding to passed in Device
         * 
         * @param d
         *        Device
         * @return child Device Node or null if not found
         * 
         */
        public DeviceNode getChild(Device d) {
            // Populates first so that mChildren is filled. Matching is by object identity, and
            // children that are not DeviceNodes are ignored.
            populateChildrenAsNeeded();
            for (ATreeNode n : mChildren) {
                if (n instanceof DeviceNode) {
                    if (((DeviceNode) n).getDevice() == d)
                        return (DeviceNode) n;
                }
            }
            return null;
        }
    }

    /**
     * With no mPath, its children are the root template's devices. With a path, it has a single
     * DeviceNode that carries the whole path.
     */
    public static class RootNode extends AbstractNode {
        DeviceTemplate mRoot;
        DevicePath mPath = null;

        public RootNode(Model model, DeviceTemplate root) {
            super(model);
            mRoot = root;
        }

        public RootNode(Model model, DevicePath path) {
            super(model);
            mRoot = path.getRoot();
            mPath = path;
        }

        public DeviceTemplate getRoot() {
            return mRoot;
        }

        public Icon getIcon() {
            return DbExplorerPanel.getIconForTemplate(mRoot);
        }

        public String getText() {
            return mRoot.getName();
        }

        public String getToolTipText() {
            // A Design shows its database description. Any other template shows "DeviceTemplate: "
            // followed by its name.
            if (mRoot instanceof Design)
                return mRoot.getDb().getDescription(true);

            return String.format("DeviceTemplate: %s", mRoot.getName());
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren() {
            ArrayList<AbstractNode> children = Lists.newArrayList();
            if (mPath != null) {
                children.add(new DeviceNode(this, mPath));
            } else {
                for (Device d : mRoot.getChildren()) {
                    children.add(new DeviceNode(this, d));
                }
            }
            return children;
        }
    }

    /**
     * In path mode a node stands for the first device of its remaining path, and its only child
     * takes the subpath from index 1. For example, [A, B, C] gives node A, then B holding [B, C],
     * then C holding [C], which has no children. In design mode the children are the device's own
     * children.
     */
    public static class DeviceNode extends AbstractNode {
        Device mDevice;
        DevicePath mPath = null;

        public DeviceNode(AbstractNode parent, Device device) {
            super(parent);
            mDevice = device;
        }

        public DeviceNode(AbstractNode parent, DevicePath path) {
            super(parent);
            // An empty path leaves the device null, so getText and getToolTipText return null.
            mDevice = path.isEmpty() ? null : path.getFirst();
            mPath = path;
        }

        public Device getDevice() {
            return mDevice;
        }

        public Icon getIcon() {
            return DbExplorerPanel.getIconForDevice(getDevice());
        }

        public String getText() {
            Device d = getDevice();
            return d == null ? null : d.getName();
        }

        public String getToolTipText() {
            Device d = getDevice();
            return d == null ? null : String.format("%s (%s)", d.getName(),
                d.getTemplate().getName());
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren() {
            ArrayList<AbstractNode> children = Lists.newArrayList();
            if (mPath != null) {
                // A path of size 1 is the last link in the chain and adds no child.
                if (mPath.size() > 1)
                    children.add(new DeviceNode(this,
                        mPath.getSubPath(1, mPath.size())));
            } else {
                // Design mode relies on mDevice being non-null.
                for (Device d : mDevice.getChildren()) {
                    children.add(new DeviceNode(this, d));
                }
            }
            return children;
        }
    }

    /**
     * Labels a group of bond fingers by optional ring and quad. Its only children are the ones
     * appended through addChild. The factory methods are instance methods of this inner class.
     */
    public class BondFingersNode extends AbstractNode {
        public static final String NodeName = "Bond Fingers";

        public BondFingersNode topNode(ATreeNode parent) {
            return new BondFingersNode(parent, null, null);
        }

        public BondFingersNode forRing(ATreeNode parent, int ring) {
            return new BondFingersNode(parent, ring, null);
        }

        public BondFingersNode forQuad(ATreeNode parent, int quad) {
            return new BondFingersNode(parent, null, quad);
        }

        public BondFingersNode forRingQuad(ATreeNode parent, int ring, int quad) {
            return new BondFingersNode(parent, ring, quad);
        }

        /**
         * Integer.MIN_VALUE marks "not set", so a ring or quad equal to it is treated as absent.
         */
        protected int mRing = Integer.MIN_VALUE;
        protected int mQuad = Integer.MIN_VALUE;

        protected BondFingersNode(ATreeNode parent, Integer ring, Integer quad) {
            super(parent);
            if (ring != null)
                mRing = ring;
            if (quad != null)
                mQuad = quad;
        }

        /**
         * Local child list that can be appended at runtime
         */
        protected ArrayList<ATreeNode> mLocalChildren = Lists.newArrayList();

        public void addChild(ATreeNode child) {
            mLocalChildren.add(child);
        }

        @Override
        public Icon getIcon() {
            return DBEResources.ICON_BONDFINGERS;
        }

        @Override
        public String getText() {
            // Each set part is joined with " " separators. For ring 2 with no quad, the text is
            // built only from "Ring 2". With neither part set, the text falls back to NodeName.
            String t = "";
            if (mRing != Integer.MIN_VALUE) {
                t = AUtil.appendTextWithSep(t, " ", "Ring " + mRing);
            }
            if (mQuad != Integer.MIN_VALUE) {
                t = AUtil.appendTextWithSep(t, " ",
                    AGeomUtil.quadToSideString(mQuad));
            }
            if (t.length() == 0)
                t = NodeName;
            return t;
        }

        @Override
        public String getToolTipText() {
            return null;
        }

        @Override
        public ArrayList<? extends ATreeNode> populateChildren() {
            // no initial children
            return mLocalChildren;
        }
    }

    public void setPopupMenuHandler(PopupMenuHandler h) {
        mPopupMenuHandler = h;
    }

    /**
     * Checks press, release and click because Swing raises the popup trigger on different events
     * on different platforms.
     */
    protected MouseListener mMouseListener = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu(e);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu(e);
            }
        }
    };

    /**
     * Selecting the row first lets the handler read getSelectedDevicePath for the node that was
     * clicked.
     */
    protected void popupMenu(MouseEvent e) {
        // select the node first
        int row = getRowForLocation(e.getX(), e.getY());
        setSelectionRow(row);
        if (mPopupMenuHandler != null)
            mPopupMenuHandler.handlePopup(e.getX(), e.getY());
    }

    /**
     * Only the width is changed, through getPreferredWidth. The height stays as the base computes
     * it.
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        if (d != null)
            d = new Dimension(getPreferredWidth(d.width), d.height);
        return d;
    }

    /**
     * For example, a default width of 150 becomes 300 in full-design mode and stays 150 in path
     * mode.
     */
    protected int getPreferredWidth(int defWidth) {
        // if root is RootNode with null path, return 2 * defWidth
        Object root = getModel().getRoot();
        if ((root instanceof RootNode) && (((RootNode) root).mPath == null))
            return 2 * defWidth;
        return defWidth;
    }

}
