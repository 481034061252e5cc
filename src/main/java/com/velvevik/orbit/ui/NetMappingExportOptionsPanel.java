/*
 * Builds the options panel for a net mapping export, where the user picks a substrate device from
 * a tree and ticks which of its related substrate devices to include. The tree is built once, in
 * init, from the current database's design: it keeps only devices that pass NetTable::isSubstrate
 * and sorts them at each level. Each change of tree selection rebuilds the checkbox list from the
 * selected device's descendants. Radio buttons choose CSV or HTML output, and choosing CSV
 * disables the snapshot option. The public getters read the current widget state when the caller
 * needs it.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AStream;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.NetTable;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class NetMappingExportOptionsPanel extends JPanel
{
    /**
     * Hidden root of the tree, since init calls setRootVisible(false). Its user object is a plain
     * string, while every node below it holds a SimpleDevicePathName.
     */
    protected DefaultMutableTreeNode    mRoot           = new DefaultMutableTreeNode(
                                                                "Substrates");
    protected JTree                     mSubstrateTree  = new JTree(mRoot);
    /**
     * Checkbox list whose item keys are Device objects; getSelectedChildDevices relies on this
     * when it casts each key back to Device.
     */
    protected AList<AList.AListItem>    mChildDevices   = new AList<>();

    protected JCheckBox                 mProducePicture = new JCheckBox(
                                                                "Save snapshot picture");
    protected JCheckBox                 mOpenHtml       = new JCheckBox(
                                                                "Open report when complete");

    protected JRadioButton              mCSV            = new JRadioButton(
                                                                "CSV");
    protected JRadioButton              mHTML           = new JRadioButton(
                                                                "HTML");

    /**
     * Rebuilds the child list on every selection change. init registers it only after setting the
     * initial selection, so that first selection does not trigger it.
     */
    protected TreeSelectionListener     mTreeListener   = e -> createChildNodes();

    /**
     * Lets the default renderer set text and state first, then swaps in a template icon only for
     * device nodes; other nodes keep the default icon.
     */
    protected class IconRender extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel, boolean expanded, boolean leaf, int row,
            boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
                row, hasFocus);

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object o = node.getUserObject();
            if (o instanceof SimpleDevicePathName)
            {
                SimpleDevicePathName nodeInfo = (SimpleDevicePathName) o;
                Icon icon = DbExplorerPanel
                    .getIconForTemplate(nodeInfo.mDevicepath.getLast()
                        .getTemplate());
                setIcon(icon);
            }
            return this;
        }
    }

    public NetMappingExportOptionsPanel()
    {
        init();
    }

    public boolean isProducePicture()
    {
        return mProducePicture.isSelected();
    }

    public boolean isOpenHtmlImmediately()
    {
        return mOpenHtml.isSelected();
    }

    /**
     * Returns null when nothing is selected; otherwise returns the path stored in the selected
     * node's SimpleDevicePathName.
     */
    public DevicePath getSelectedDevicePath()
    {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) mSubstrateTree
            .getLastSelectedPathComponent();
        if (node == null)
        {
            return null;
        }
        SimpleDevicePathName n = (SimpleDevicePathName) node.getUserObject();
        return n.mDevicepath;
    }

    /**
     * Collects the paths of only the checked items, in list order, and returns an empty list when
     * none are checked.
     */
    public List<DevicePath> getSelectedChildDevices()
    {
        LinkedList<DevicePath> ds = new LinkedList<>();
        ListModel<AList.AListItem> m = mChildDevices.getModel();
        for (int i = 0; i < m.getSize(); i++)
        {
            AList.AListItem item = m.getElementAt(i);
            if (item.getIsSelected())
            {
                Device d = (Device) item.getKey();
                ds.add(d.getADevicePath());
            }
        }
        return ds;
    }

    /**
     * The order of steps matters: fill and expand the tree, select its first device, attach the
     * listener, lay out the widgets, fill the child list, and finally pick the default format.
     */
    protected void init()
    {
        mSubstrateTree.setCellRenderer(new IconRender());

        mProducePicture.setSelected(true);
        mOpenHtml.setSelected(true);

        // A null device makes createNodes start from the design's root devices.
        createNodes(mRoot, null);
        expandAll(new TreePath(mRoot));

        // With no substrate devices the tree is empty, so nothing is selected and the child list
        // stays empty.
        if (mRoot.getChildCount() > 0)
        {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) mRoot
                .getFirstChild();
            mSubstrateTree.setSelectionPath(new TreePath(n.getPath()));
        }

        mSubstrateTree.setRootVisible(false);
        mSubstrateTree.addTreeSelectionListener(mTreeListener);

        GridBagManager l = new GridBagManager(this);
        l.pushFill("Output Format");

        l.add(mCSV);
        l.add(mHTML);

        // Groups the two buttons so that selecting one clears the other.
        UIUtil.groupButtons(new AbstractButton[] { mCSV, mHTML });

        // mFormatChanged is a field initializer, so it is already assigned here even though it is
        // declared further down: field initializers run before the constructor body.
        mCSV.addActionListener(mFormatChanged);
        mHTML.addActionListener(mFormatChanged);

        l.popNl();

        l.pushFill("Substrate device");
        JScrollPane spSub = new JScrollPane(mSubstrateTree);
        spSub.setPreferredSize(new Dimension(200, 150));
        l.add(spSub, GridBagManager.FILLALL);
        l.popNl();

        l.pushFill("Direct child devices :");
        l.newline();
        mChildDevices.setShowCheckBoxes(true);
        JScrollPane spChild = new JScrollPane(mChildDevices);
        spChild.setPreferredSize(new Dimension(200, 150));
        l.add(spChild, GridBagManager.FILLALL);
        l.popNl();

        l.add(mProducePicture, GridBagManager.FILLX);

        l.newline();
        l.add(mOpenHtml, GridBagManager.FILLX);
        l.newline();

        // Called directly because the listener was not attached when the first device was
        // selected.
        createChildNodes();

        // setSelected does not fire an ActionEvent, so mFormatChanged does not run here; the
        // snapshot checkbox stays enabled, which matches the HTML choice.
        mHTML.setSelected(true);

    }

    public boolean isSelectedHTML()
    {
        return mHTML.isSelected();
    }

    /**
     * Enables the snapshot checkbox only when CSV is not the selected format.
     */
    protected ActionListener mFormatChanged = new ActionListener()
                                            {
                                                @Override
                                                public void actionPerformed(
                                                    ActionEvent e)
                                                {
                                                    if (mCSV.isSelected())
                                                    {
                                                        mProducePicture
                                                            .setEnabled(false);
                                                    }
                                                    else
                                                    {
                                                        mProducePicture
                                                            .setEnabled(true);
                                                    }
                                                }
                                            };

    /**
     * Works depth first, expanding each child's subtree before the parent path itself, so every
     * node in the tree ends up expanded.
     */
    protected void expandAll(TreePath parent)
    {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0)
        {
            Enumeration<?> e = node.children();
            while (e.hasMoreElements())
            {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(path);
            }
        }
        mSubstrateTree.expandPath(parent);
    }

    /**
     * Tree node payload that keeps the full device path but shows only its last segment.
     */
    protected class SimpleDevicePathName
    {
        protected DevicePath mDevicepath;

        SimpleDevicePathName(DevicePath path)
        {
            mDevicepath = path;
        }

        @Override
        public String toString()
        {
            if (mDevicepath == null)
            {
                return "";
            }
            String name = mDevicepath.toString();
            // For "top/sub/chip", i is 8 and the label is "chip". When there is no "/", i is -1
            // and substring(0) returns the whole name.
            int i = name.lastIndexOf("/");
            return name.substring(i + 1);
        }
    }

    /**
     * Adds a node for the device under root and recurses into its substrate children. A null
     * device means the call starts at the top level.
     */
    protected void createNodes(DefaultMutableTreeNode root, Device device)
    {
        Db db = OrbitIO.getApp().getCurrentDb();
        if (device == null)
        {
            Design design = Design.getDesign(db);
            // Top-level entries are added directly under root, sorted by natural order.
            design.getRootDevices().stream().filter(NetTable::isSubstrate)
                .sorted().forEach(d -> createNodes(root, d));
        }
        else
        {
            SimpleDevicePathName name = new SimpleDevicePathName(
                device.getADevicePath());
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
            root.add(node);

            // Children that fail isSubstrate are skipped together with their whole subtree, even
            // when deeper devices are substrates.
            device.getChildren().stream().filter(NetTable::isSubstrate)
                .sorted().forEach(cd -> createNodes(node, cd));
        }
    }

    /**
     * Clears the list, then, if a device is selected, fills it with that device's sorted substrate
     * descendants. Each item has the device's name, its template icon and the Device as key.
     */
    protected void createChildNodes()
    {
        mChildDevices.removeAll();
        DevicePath path = getSelectedDevicePath();
        if (path == null)
        {
            return;
        }
        Vector<AList.AListItem> v = new Vector<>();
        AStream.of(path.getLast().getDescendants()).filter(NetTable::isSubstrate).sorted().forEach(d -> {
            Icon icon = DbExplorerPanel
                    .getIconForTemplate(d.getTemplate());
            AList.AListItem i = new AList.AListItem(d.getName(), icon, d);
            // Every device starts checked, so by default all listed devices are included.
            i.setIsSelected(true);
            v.add(i);
        });
        mChildDevices.setListData(v);
        // Refreshes the list's look after its data is replaced.
        mChildDevices.updateUI();

    }
}
