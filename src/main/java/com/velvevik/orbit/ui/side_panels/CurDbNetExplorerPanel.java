/*
 * A side panel that browses the nets of the application's current database under two fixed
 * branches: one for nets grouped by device template and one for design nets in the net hierarchy.
 * After the base explorer builds its model, updateCurDbTo swaps in a hidden NetExplorerRootNode
 * whose children are built on demand and kept in two fields. gotoNet uses those fields to build a
 * tree path to a net, optionally through a device instance path, then selects and reveals it. A
 * context-menu checkbox toggles pin display, stored as a client property, and refreshes the tree.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.tree.DbTreeModel;
import com.velvevik.tools.dbexplorer.tree.DbTreeNode;
import com.velvevik.tools.dbexplorer.tree.JitDbTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

public class CurDbNetExplorerPanel extends DbExplorerPanel implements OrbitApp.CurrentDbListener {
	public static final String NAME = "Net Explorer";
	/**
	 * Client property key; its presence, not its value, means pins are shown.
	 */
	public static final String CLIENTPROP_SHOWNETPORTS = "ShowNetPorts";

	private static boolean isRegistered = false;

	private static SingleCDockableFactory dockableFactory = id -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);

		dockable.setLocation(CLocation.base().normalWest(0.25));
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setTitleIcon(UIUtil.getScaledIcon(DBEResources.ICON_DESIGNNETS, 16, 16));

		return dockable;
	};

	public static void registerDockingUI() {
		if (isRegistered) {
			return;
		}

		OrbitGuiWS ws = OrbitIO.getGuiWorkspace();
		if (ws == null) {
			return;
		}

		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(CurDbNetExplorerPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	static {
		// Registers on class load; without a workspace the flag stays false and a later call can
		// retry.
		registerDockingUI();
	}

	protected OrbitIO mApp = null;

	public CurDbNetExplorerPanel(OrbitIO app, ExploreNetListener listener) {
		super(NAME, false);
		mApp = app;
		this.setExploreNetListener(listener);
	}

	@Override
	public void currentDbChanged(Db newDb) {
		setDb(newDb);
	}

	@Override
	public void updateCurDbTo(Db db) {
		super.updateCurDbTo(db);

		if (db != null) {
			// The cast expects the base explorer to have left a DbTreeModel in place for a
			// non-null database.
			DbTreeModel m = (DbTreeModel) mTree.getModel();
			DbTreeNode root = new NetExplorerRootNode(m);
			m.setRoot(root);
			mTree.setRootVisible(false);
		}
	}

	public class NetExplorerRootNode extends JitDbTreeNode {

		public NetExplorerRootNode(DbTreeModel m) {
			super(m);
		}

		/**
		 * Builds both branches on each call and stores them in the panel's fields, which gotoNet
		 * reads; those fields are null until this runs.
		 */
		@Override
		public void populateChildren() {
			ArrayList<DbTreeNode> children = new ArrayList<>();
			children.add(mDeviceTemplatesNetsNode = new DeviceTemplatesNetsNode(this));
			children.add(mNetHierarchyDesignNetsNode = new NetHierarchyDesignNetsNode(this));

			mChildren = children;
		}

		@Override
		public String getText() {
			return "Net Explorer Root Node";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			// the hidden root is not rendered
		}

		/**
		 * Any two net explorer roots are equivalent, because the node holds no data to compare.
		 */
		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof NetExplorerRootNode;
		}

	}

	protected DeviceTemplatesNetsNode mDeviceTemplatesNetsNode;
	protected NetHierarchyDesignNetsNode mNetHierarchyDesignNetsNode;

	/**
	 * Builds the path as root, branch, optional template node, top net node, then one node per net
	 * map step. For example, three maps whose first has a parent net give the top net node and
	 * three descendants. If the first map has no parent, the net is its own top and that map is
	 * skipped, which leaves two.
	 */
	public void gotoNet(DevicePath devicePath, Net net) {
		// Lets setSelectionPath expand any collapsed ancestors of the target.
		mTree.setExpandsSelectedPaths(true);
		TreePath targetPath = null;

		if (devicePath != null) {
			List<NetMap> path = NetMap.getPathFromTopNet(net, devicePath);
			// path.get(0) requires getPathFromTopNet to return a non-empty list.
			Net top = path.get(0).getParentNet();
			if (top == null) {
				// no parent net: the net itself is the top net
				top = net;
			}
			LinkedList<DbTreeNode> treePath = new LinkedList<>();

			treePath.add((DbTreeNode) mTree.getModel().getRoot());
			// A top net without a device template is looked up under the net hierarchy branch;
			// otherwise it is found under its template's node.
			if (top.getDeviceTemplate() == null) {
				treePath.add(mNetHierarchyDesignNetsNode);
				treePath.add(mNetHierarchyDesignNetsNode.getChildFor(top));
			}
			else {
				treePath.add(mDeviceTemplatesNetsNode);
				DeviceTemplate dt = top.getDeviceTemplate();
				DeviceTemplateNetsNode dtnn = mDeviceTemplatesNetsNode.getChildFor(dt);
				treePath.add(dtnn);
				treePath.add(dtnn.getChildFor(top, null));
			}

			assert treePath.getLast() != null;

			// if the top net is the net itself it is already in the path,
			// so skip the first entry in that case.

			int start = path.get(0).getParentNet() == null ? 1 : 0;

			for (int i = start; i < path.size(); i++) {
				NetMap nm = path.get(i);
				// Every node after the top net node is expected to be a NetHierarchyNode.
				NetHierarchyNode curLastNode = (NetHierarchyNode) treePath.getLast();
				// Each step descends by the mapped child net together with the device that maps
				// it.
				NetHierarchyNode nhn = curLastNode.getChildFor(nm.getChildNet(), nm.getDevice());
				if (nhn != null) {
					treePath.add(nhn);
					continue;
				}
				// A missing child ends the walk; with assertions disabled, the path stops at the
				// last node found.
				assert false;
				break;
			}
			targetPath = new TreePath(treePath.toArray());
		}
		else {
			// Without a device path the net is found directly under its template's node; if that
			// template has no node, targetPath stays null.
			DeviceTemplate dt = net.getDeviceTemplate();
			DeviceTemplateNetsNode dtnn = mDeviceTemplatesNetsNode.getChildFor(dt);
			if (dtnn != null) {
				NetHierarchyNode netNode = dtnn.getChildFor(net, null);
				Object[] p = { mTree.getModel().getRoot(), mDeviceTemplatesNetsNode, dtnn, netNode };
				targetPath = new TreePath(p);
			}
		}

		// A null target clears the selection, as JTree does for a null path.
		mTree.setSelectionPath(targetPath);
		mTree.scrollPathToVisible(targetPath);
	}

	@Override
	protected LinkedList<JMenuItem> createContextMenu() {
		LinkedList<JMenuItem> items = super.createContextMenu();
		// Inserted at index 1, just after the base menu's first item; this needs the base list to
		// hold at least one item.
		items.add(1, mMenuItemShowPorts);
		return items;
	}

	/**
	 * The checked state is read once when the panel is built, and each click flips the panel's pin
	 * setting.
	 */
	protected JMenuItem mMenuItemShowPorts = new JCheckBoxMenuItem() {
		{
			setText("Show pins");
			setSelected(getShowNetPorts());
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setShowNetPorts(!getShowNetPorts());
				}
			});
		}
	};

	public boolean getShowNetPorts() {
		return getClientProperty(CLIENTPROP_SHOWNETPORTS) != null;
	}

	public void setShowNetPorts(boolean b) {
		// Does nothing when the value is unchanged, which avoids a needless full refresh.
		if (getShowNetPorts() == b) {
			return;
		}
		// Stores true or removes the property, because putting null removes a client property.
		putClientProperty(CLIENTPROP_SHOWNETPORTS, b ? true : null);
		refreshAll();
	}

	@Override
	public void addNotify() {
		super.addNotify();

		setDb(mApp.getCurrentDb());
		mApp.addCurrentDbListener(this);
	}

	@Override
	public void removeNotify() {
		mApp.removeCurrentDbListener(this);
		setDb(null);
		super.removeNotify();
	}
}
