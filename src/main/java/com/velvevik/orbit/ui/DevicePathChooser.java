/*
 * Lets the user pick a device path from a tree built from the database's design, where the design
 * is the hidden root and devices nest beneath it, each level filled through an optional device
 * filter. Panel owns the tree and its model. It turns the tree selection into a DevicePath of the
 * devices on the selected branch and forwards selection changes, activation by double-click or
 * Enter, and popup triggers to registered listeners, but only while the panel is displayed. Dialog
 * wraps a Panel restricted by the substrate filter in a modal window and returns the last selected
 * path, or null after Cancel.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeLeaf;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Only holds the chooser types; the private constructor keeps it from being instantiated.
 */
public class DevicePathChooser {
    public static class Dialog extends ADialog {
        DevicePath mRoot = null;

        /**
         * Blocks until the dialog is closed, because the constructor shows it modally; the result
         * is whatever mRoot held at that point, which is null after Cancel or when nothing was
         * selected.
         */
        public static DevicePath createDialog(Window owner, Db db)
        {
            Dialog dlg = new Dialog(owner, db);

            return dlg.mRoot;
        }

        private Dialog(Window owner, Db db)
        {
            super(owner, "Select Root");

            // Overriding fireDeviceSelected captures every selection change, including a cleared
            // selection that arrives as null, so mRoot follows the tree selection while the dialog
            // is open.
            Panel chooser = new Panel(db, DeviceFilters.FILTER_SUBSTRATE) {
                @Override
                protected void fireDeviceSelected(DevicePath p) {
                    super.fireDeviceSelected(p);
                    mRoot = p;
                }
            };

            GridBagManager l = GridBagManager.layout(getContentPane());
            JScrollPane scrollPane = new JScrollPane(chooser, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            l.add(scrollPane, GridBagManager.FILLALL);

            l.newline();

            l.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
            JButton btnOK = l.add(new JButton("OK"));
            JButton btnCancel = l.add(new JButton("Cancel"));
            btnOK.addActionListener(mOkListener);
            // Cancel only clears the result; this listener does not close the window itself.
            btnCancel.addActionListener(e -> {
                mRoot = null;
            });
            
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);

            // Sizing and centering must come before setVisible, because setVisible(true) on a
            // modal dialog does not return until the dialog is closed.
            pack();
            setMinimumSize(getPreferredSize());
            UIUtil.center(this);
            setModal(true);
            setVisible(true);
        }

        /**
         * OK keeps mRoot as the current selection and only closes the window.
         */
        private ActionListener mOkListener = ae -> UIUtil.closeWindow(Dialog.this);
    }

    public static class Panel extends JPanel {
        protected static final String[] FilterProps = { "name", "template", "personality"};

        protected Db mDb = null;

        protected DeviceTree mDeviceTree;

        /**
         * The tree is created over this same model instance, so updateAllDevices replacing its
         * root changes what the tree shows.
         */
        protected ATreeModel mTreeModel = new ATreeModel();

        /** Build a panel without a device filter. */
        public Panel(Db db)
        {
            mDb = db;

            initializePanel();
        }

        public Panel(Db db, DeviceFilters.DeviceFilter deviceFilter)
        {
            mDb = db;

            initializePanel(deviceFilter);
        }
        
        protected void initializePanel()
        {
            initializePanel(null);
        }

        /**
         * The filter is stored on the tree before the first updateAllDevices so the initial nodes
         * are already filtered; a null filter includes every device.
         */
        protected void initializePanel(DeviceFilters.DeviceFilter deviceFilter)
        {
            GridBagManager l = new GridBagManager(this);

            mDeviceTree = new DeviceTree(mTreeModel);
            mDeviceTree.setDeviceFilter(deviceFilter);

            JScrollPane spDeviceList = new JScrollPane(mDeviceTree);
            l.add(spDeviceList, GridBagManager.FILLALL_REMAINX.noInsets());

            // The design node itself is hidden, so its devices appear as the top-level rows.
            mDeviceTree.setRootVisible(false);

            updateAllDevices();
        }

        /**
         * Listeners are attached here and detached in removeNotify, so the panel reacts to input
         * only while it is part of a displayable hierarchy.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();

            mDeviceTree.addMouseListener(mDeviceMouseListener);

            TreeSelectionModel tsm = mDeviceTree.getSelectionModel();
            // Single selection keeps getSelectedPath down to one branch.
            tsm.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            tsm.addTreeSelectionListener(mTreeSelectionListener);

            mDeviceTree.addKeyListener(mKeyListener);
        }

        @Override
        public void removeNotify()
        {
            mDeviceTree.removeKeyListener(mKeyListener);

            mDeviceTree.getSelectionModel().removeTreeSelectionListener(mTreeSelectionListener);
            mDeviceTree.removeMouseListener(mDeviceMouseListener);

            super.removeNotify();
        }

        public void setDb(Db db)
        {
            mDb = db;

            updateAllDevices();
        }

        /**
         * Nodes read the filter only when they populate, so the tree is rebuilt to make the new
         * filter apply to nodes already created.
         */
        public void setDeviceFilter(DeviceFilters.DeviceFilter deviceFilter)
        {
            mDeviceTree.setDeviceFilter(deviceFilter);
            
            updateAllDevices();
        }

        /**
         * Descends from the model root one level per device, matching children by object identity
         * rather than equals, and stops at the first device it cannot find; the deepest matched
         * node is selected. For A/B/C where B has no child C, B is selected; if A is not found,
         * the selection is just the hidden root.
         */
        public void setSelectedPath(DevicePath devPath) {
            TreeNode curNode = (TreeNode)mTreeModel.getRoot();
            TreePath treePath = new TreePath(curNode);

            DevicePath findPath = new DevicePath(devPath);
            // findPath shrinks by one device at each matched level; the loop ends when it is empty
            // or a level has no match.
            while (!findPath.isEmpty()) {
                boolean find = false;
                Enumeration<TreeNode> e = (Enumeration<TreeNode>) curNode.children();
                while (e.hasMoreElements()) {
                    TreeNode childNode = e.nextElement();
                    if (!(childNode instanceof DeviceTree.DeviceNode)) {
                        continue;
                    }
                    DeviceTree.DeviceNode deviceNode = (DeviceTree.DeviceNode)childNode;
                    if (deviceNode.getDevice() != findPath.getFirst()) {
                        continue;
                    }
                    curNode = childNode;
                    findPath.removeFirst();
                    treePath = treePath.pathByAddingChild(childNode);
                    find = true;
                    break;
                }

                // No match at this level, so the prefix found so far is kept.
                if (!find) {
                    break;
                }
            }
            
            mDeviceTree.setSelectionPath(treePath);
            mDeviceTree.scrollPathToVisible(treePath);
        }

        /**
         * Maps the selected branch to its devices from top to bottom, skipping the design node and
         * any non-device node, so selecting a top-level device gives a one-element path.
         */
        public DevicePath getSelectedPath()
        {
            TreeSelectionModel tsm = mDeviceTree.getSelectionModel();
            TreePath tp = tsm.getSelectionPath();
            if (tp == null) {
                return null;    // nothing selected.
            }

            DevicePath result = new DevicePath();
            for (Object n : tp.getPath()) {
                if (n instanceof DeviceTree.DeviceNode) {
                    result.add(((DeviceTree.DeviceNode)n).getDevice());
                }
            }

            return result;
        }
        
        /**
         * With no design the root becomes a single text leaf and no device can be chosen.
         */
        public void updateAllDevices()
        {
            Design design = Design.getDesign(mDb);

            if (design == null) {
                mTreeModel.setRoot(new ATreeLeaf(mTreeModel) {
                    public String getText()
                    {
                        return "No Design in database";
                    }
                });
                return;
            }

            mTreeModel.setRoot(mDeviceTree.new DesignNode(mTreeModel, design));

            // The preference defaults to -1 when unset; only positive values or -1 lead to
            // expandHierLevels, so 0 and other negative values leave the tree unexpanded.
            int defaultOpenLevels = (Integer) Settings.getSettings("UserPreferences").getSetting("DfltHiearchyExplorerLevels", -1);
            if (defaultOpenLevels > 0 || defaultOpenLevels == -1) {
                DbExplorerPanel.expandHierLevels(mDeviceTree, new TreePath(mTreeModel.getRoot()), defaultOpenLevels);
            }
        }

        /**
         * LinkedHashSet ignores a second add of the same listener and notifies in registration
         * order.
         */
        protected java.util.LinkedHashSet<ChooserListener> mChooserListeners = new java.util.LinkedHashSet<ChooserListener>();
        protected java.util.LinkedHashSet<ContextMenuListener> mDeviceContextMenuListeners = new java.util.LinkedHashSet<ContextMenuListener>();

        public void addChooserListener(ChooserListener l)
        {
            mChooserListeners.add(l);
        }

        public void removeChooserListener(ChooserListener l)
        {
            mChooserListeners.remove(l);
        }

        protected void fireDeviceActivated(DevicePath p)
        {
            for (ChooserListener l : mChooserListeners) {
                l.pathActivated(p);
            }
        }


        protected void fireDeviceSelected(DevicePath p)
        {
            for (ChooserListener l : mChooserListeners) {
                l.pathSelected(p);
            }
        }
        
        public void addContextMenuListener(ContextMenuListener l)
        {
            mDeviceContextMenuListeners.add(l);
        }

        public void removeContextMenuListener(ContextMenuListener l)
        {
            mDeviceContextMenuListeners.remove(l);
        }

        protected void fireDevicePopup(DevicePath path, MouseEvent e)
        {
            for (ContextMenuListener l : mDeviceContextMenuListeners) {
                l.pathShowPopup(path, e);
            }
        }

        ////////////////////////////////////////////////////////
        // Event listeners

        protected MouseListener mDeviceMouseListener = new MouseAdapter() {

            // Activation needs a selection; the first click of a double-click normally selects the
            // row in a JTree.
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2 && getSelectedPath() != null) {
                    fireDeviceActivated(getSelectedPath());
                }
            }

            // The popup trigger is tested on both press and release because platforms differ in
            // which of the two events reports isPopupTrigger.
            @Override
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            protected void maybeShowPopup(MouseEvent e)
            {
                if (e.isPopupTrigger()) {
                    // The path passed on comes from the current selection, not from the row under
                    // the mouse, and is null when nothing is selected.
                    fireDevicePopup(getSelectedPath(), e);
                }
            }
        };

        /**
         * A cleared selection reaches listeners as a null path.
         */
        protected TreeSelectionListener mTreeSelectionListener = e -> fireDeviceSelected(getSelectedPath());

        protected KeyListener mKeyListener = new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedPath() != null) {
                    fireDeviceActivated(getSelectedPath());
                }
            }
        };

        public static interface ChooserListener
        {
            public void pathSelected(DevicePath p);
            public void pathActivated(DevicePath p);
        }

        public static interface ContextMenuListener
        {
            public void pathShowPopup(DevicePath p, MouseEvent me);
        }
    }

    /**
     * Nodes are inner classes, so whenever populateChildren runs they read this tree's current
     * mDeviceFilter.
     */
    public static class DeviceTree extends ATree
    {
        protected DeviceFilters.DeviceFilter mDeviceFilter;

        public DeviceTree(ATreeModel model)
        {
            super(model);

            setShowsRootHandles(true);
        }

        public void setDeviceFilter(DeviceFilters.DeviceFilter deviceFilter)
        {
            mDeviceFilter = deviceFilter;
        }

        public class DesignNode extends ALazyTreeNode
        {
            protected Design mDesign;

            public DesignNode(ATreeModel model, Design design)
            {
                super(model);

                mDesign = design;
            }

            /**
             * Only the design's top-level devices become children; a device rejected by the filter
             * is dropped together with its whole subtree, since its children are never populated.
             */
            @Override
            public ArrayList<? extends ATreeNode> populateChildren()
            {
                ArrayList<DeviceNode> children = new ArrayList<DeviceNode>();
                for (Device child : mDesign.getChildren()) {
                    if (mDeviceFilter != null && !mDeviceFilter.includeDevice(child))
                        continue;

                    children.add(new DeviceNode(this, child));
                }
                return children;
            }

            @Override
            public String getText()
            {
                return mDesign.getUserName();
            }
        }

        public class DeviceNode extends ALazyTreeNode implements DbExplorerPanel.HasDevice
        {
            protected Device mDevice;

            public DeviceNode(ATreeNode parent, Device device)
            {
                super(parent);
                mDevice = device;
            }

            /**
             * The same filtering is applied one level down, so each level is filtered when it
             * populates.
             */
            @Override
            public ArrayList<? extends ATreeNode> populateChildren()
            {
                ArrayList<DeviceNode> children = new ArrayList<DeviceNode>();
                for (Device child : mDevice.getChildren()) {
                    if (mDeviceFilter != null && !mDeviceFilter.includeDevice(child))
                        continue;

                    children.add(new DeviceNode(this, child));
                }
                return children;
            }

            @Override
            public String getText()
            {
                return mDevice.getName();
            }

            @Override
            public Icon getIcon()
            {
                return DbExplorerPanel.getIconForDevice(mDevice);
            }

            /**
             * setSelectedPath compares this device by identity against the path it is asked to
             * select.
             */
            @Override
            public Device getDevice()
            {
                return mDevice;
            }
        }
    }

    private DevicePathChooser()
    {
    }
}
