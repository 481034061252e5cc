/*
 * Shows a CSV save dialog with an accessory panel where the user picks a substrate device from a
 * tree and ticks substrate devices under it, then runs a pin-mapping export as a formatted script
 * call through Cp.exec. The options panel builds its substrate tree once from the current
 * database's design, selects the first substrate and refills the checkbox list whenever the tree
 * selection changes. initi reads the file, the selected substrate, the ticked devices and the
 * separate-name flag only after showSaveDialog returns with approval.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AStream;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AList;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.NetTable;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DevicePinMappingDlg extends AFileChooser {

	final static AFileFilter CVS_FILE_FILTER = AFileFilter.CSV;

	/**
	 * All the work happens in initi, which blocks in showSaveDialog until the user confirms or
	 * cancels.
	 */
	public static void showMe(String devicePathString) {
		DevicePinMappingDlg fc = new DevicePinMappingDlg();
		fc.setFileFilter(CVS_FILE_FILTER);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle("Export Device Pin Mapping");
		fc.initi(devicePathString);
	}

	protected void initi(String devicePathString) {
		PinMappingExportOptionsPanel options = new PinMappingExportOptionsPanel();
		setAccessory(options);
		int returnVal = showSaveDialog(OrbitIO.getMainWindow());
		if (returnVal != JFileChooser.APPROVE_OPTION)
			return;
		File f = getSelectedFile();
		String filepath = f.getPath();
		// The test uses contains, not endsWith: "pins" becomes "pins.csv", while "pins.csv.bak" is
		// left unchanged.
		if (!f.getName().contains(".csv"))
			filepath = filepath + ".csv";
		// Without a substrate selected in the tree nothing is exported.
		DevicePath pathExport = options.getSelectedDevicePath();
		if (pathExport == null) {
			return;
		}
		String childParam = toStringArrayParam(options.getSelectedChildDevices().iterator());

		// The template receives the file argument, the caller's device path string in quotes, the
		// ticked devices as a String array literal and the checkbox state as true or false.
		Cp.exec("OrbitIO.exportDevicePinMapping(%s, \"%s\", %s, %s);", 
				Cp.getFileAsArgument(filepath), devicePathString, childParam, options.exportSeparateDeviceName());
	}

	/**
	 * Builds an array literal from each element's toString: items a and b give new String[]
	 * {"a","b"}, and an empty iterator gives new String[] {}.
	 */
	protected String toStringArrayParam(Iterator<?> i) {
		StringBuilder param = new StringBuilder("new String[] {");
		boolean firstItem = true;
		while (i.hasNext()) {
			if (!firstItem) {
				param.append(",");
			} else {
				firstItem = false;
			}
			param.append("\"" + i.next().toString() + "\"");
		}
		param.append("}");
		return param.toString();
	}

	protected class PinMappingExportOptionsPanel extends JPanel {
		protected JCheckBox mSeparateDeviceName;
		/**
		 * The hidden root holds a plain label; every other node holds a SimpleDevicePathName,
		 * which the renderer and getSelectedDevicePath rely on.
		 */
		protected DefaultMutableTreeNode mRoot = new DefaultMutableTreeNode("Substrates");
		protected JTree mSubstrateTree = new JTree(mRoot);
		protected AList<AList.AListItem> mChildDevices = new AList<AList.AListItem>();

		protected TreeSelectionListener mTreeListener = new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				createChildNodes();
			}
		};

		/**
		 * Keeps the superclass's label and selection look and only sets the icon for the template
		 * of the path's last device.
		 */
		protected class IconRender extends DefaultTreeCellRenderer {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

				Object o = node.getUserObject();
				if (o instanceof SimpleDevicePathName) {
					SimpleDevicePathName nodeInfo = (SimpleDevicePathName)o;
					Icon icon = DbExplorerPanel.getIconForTemplate(nodeInfo.mDevicepath.getLast().getTemplate());
					this.setIcon(icon);
				}
				return this;
			}
		}

		public PinMappingExportOptionsPanel() {
			init();
		}

		public DevicePath getSelectedDevicePath() {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)mSubstrateTree.getLastSelectedPathComponent();
			if (node == null) {
				return null; // Nothing is selected.
			}

			// Every node below the hidden root carries a SimpleDevicePathName, so the cast holds
			// for any selectable node.
			SimpleDevicePathName n = (SimpleDevicePathName)node.getUserObject();
			return n.mDevicepath;
		}

		/**
		 * Returns the paths of the ticked entries in list order; each entry's key is the Device
		 * stored by createChildNodes.
		 */
		public List<DevicePath> getSelectedChildDevices() {
			LinkedList<DevicePath> ds = new LinkedList<DevicePath>();
			ListModel<AList.AListItem> m = mChildDevices.getModel();
			for (int i=0; i < m.getSize(); i++) {
				AList.AListItem item = m.getElementAt(i);
				if (item.getIsSelected()) {
					Device d = (Device)item.getKey();
					ds.add(d.getADevicePath());
				}
			}
			return ds;
		}

		/**
		 * The nodes are built and expanded and the first substrate is selected before the listener
		 * is added, so that first selection triggers nothing, and createChildNodes is called
		 * explicitly at the end to fill the list for it.
		 */
		protected void init() {
			mSubstrateTree.setCellRenderer(new IconRender());
			createNodes(mRoot, null);
			expandAll(new TreePath(mRoot));
			if (mRoot.getChildCount() > 0) {
				DefaultMutableTreeNode n = (DefaultMutableTreeNode)mRoot.getFirstChild();
				mSubstrateTree.setSelectionPath(new TreePath(n.getPath()));
			}
			mSubstrateTree.setRootVisible(false);
			mSubstrateTree.addTreeSelectionListener(mTreeListener);

			GridBagManager l = new GridBagManager(this);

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

			mSeparateDeviceName = new JCheckBox("Separate Device Name");
			l.add(mSeparateDeviceName);
			l.newline();

			createChildNodes();
		}

		/**
		 * Recurses depth-first and expands each node after its children, so every branch of the
		 * substrate tree ends up expanded.
		 */
		protected void expandAll(TreePath parent) {
			TreeNode node = (TreeNode)parent.getLastPathComponent();
			if (node.getChildCount() >= 0) {
				Enumeration<?> e = node.children();
				while (e.hasMoreElements()) {
					TreeNode n = (TreeNode) e.nextElement();
					TreePath path = parent.pathByAddingChild(n);
					expandAll(path);
				}
			}
			mSubstrateTree.expandPath(parent);
		}

		protected class SimpleDevicePathName {
			protected DevicePath mDevicepath;

			SimpleDevicePathName(DevicePath path) {
				mDevicepath = path;
			}

			@Override
			public String toString() {
				if (mDevicepath == null) {
					return null;
				}
				String name = mDevicepath.toString();
				int i = name.lastIndexOf("/");
				return name.substring(i+1);
			}
		}

		/**
		 * A null device starts from the design's root devices in sorted order; otherwise a node is
		 * added for the device and its children are recursed into. Only substrates are followed,
		 * so a substrate under a non-substrate parent never appears.
		 */
		protected void createNodes(DefaultMutableTreeNode root, Device device) {
			Db db = OrbitIO.getApp().getCurrentDb();
			if (device == null) {
				Design  design = Design.getDesign(db);
				design.getRootDevices().stream()
						.sorted()
						.forEach(d -> {
							if (NetTable.isSubstrate(d)) createNodes(root, d);
						});
			} else {
				SimpleDevicePathName name = new SimpleDevicePathName(device.getADevicePath());
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
				root.add(node);
				device.getChildren().stream()
						.filter(cd -> NetTable.isSubstrate(cd))
						.sorted()
						.forEach(cd -> createNodes(node, cd));
			}
		}

		
		/**
		 * Refills the checkbox list with every substrate among the selected device's
		 * getDescendants, sorted and ticked by default; with no selection the list is left empty.
		 */
		protected void createChildNodes() {
			mChildDevices.removeAll();

			DevicePath path = getSelectedDevicePath();
			if (path == null) {
				return;
			}
			Vector<AList.AListItem> v = new Vector<AList.AListItem>();
			AStream.of(path.getLast().getDescendants())
				.filter(NetTable::isSubstrate)
				.sorted()
				.forEach(d -> {
					Icon icon = DbExplorerPanel.getIconForTemplate(d.getTemplate());
					AList.AListItem i = new AList.AListItem(d.getName(), icon, d);
					i.setIsSelected(true);
					v.add(i);
				});
					
			// updateUI after setListData redraws the list with the new items.
			mChildDevices.setListData(v);
			mChildDevices.updateUI();
		}

		/**
		 * This flag becomes the last argument of the export call.
		 */
		public boolean exportSeparateDeviceName() {
			return mSeparateDeviceName.isSelected();
		}
	}
}
