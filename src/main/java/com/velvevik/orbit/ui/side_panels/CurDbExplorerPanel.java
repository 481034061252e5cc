/*
 * A side panel that shows the full explorer tree of the application's current database and keeps
 * it in step with that database. Its dockable factory docks it on the west side. The factory is
 * registered with the workspace's docking controller when the class first loads, and any later
 * call retries until registration succeeds. Attaching the panel loads the current database and
 * subscribes to changes, and detaching unsubscribes and clears it. After the base explorer builds
 * its tree, updateCurDbTo sets each device hierarchy child of the database root to open zero
 * levels.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.tree.DbTreeNode;

import javax.swing.tree.TreeModel;

public class CurDbExplorerPanel extends DbExplorerPanel implements OrbitApp.CurrentDbListener {
	public static final String NAME = "Design Explorer";

	private static boolean isRegistered = false;

	private static SingleCDockableFactory dockableFactory = id -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);

		// Docks along the west edge and takes a quarter of the width.
		dockable.setLocation(CLocation.base().normalWest(0.25));
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.FOLDER_DESIGN_COG, 16, 16));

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
		dockControl.addSingleDockableFactory(CurDbExplorerPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	static {
		// Runs on class load; with no workspace yet the flag stays false, and a later explicit
		// call can register.
		registerDockingUI();
	}

	protected OrbitIO mApp = null;

	public CurDbExplorerPanel(OrbitIO app, ExploreNetListener exploreNetListener) {
		super(NAME, false);
		mApp = app;
		this.setExploreNetListener(exploreNetListener);
	}

	@Override
	public void currentDbChanged(Db newDb) {
		setDb(newDb);
	}

	@Override
	public void updateCurDbTo(Db db) {
		super.updateCurDbTo(db);

		TreeModel model = mTree.getModel();

		// keep the device hierarchy collapsed in this explorer
		if (model != null) {
			final Object rootNode = model.getRoot();
			// Only a DatabaseNode root is searched, and only its direct children; deeper hierarchy
			// nodes keep their own setting.
			if (rootNode instanceof DatabaseNode) {
				DatabaseNode dn = (DatabaseNode) rootNode;
				for (DbTreeNode n : AUtil.getIterable(dn.children())) {
					if (n instanceof DeviceHierarchyRootNode) {
						DeviceHierarchyRootNode hrn = (DeviceHierarchyRootNode) n;
						// Zero open levels, whereas the device hierarchy panel reads its depth
						// from user preferences.
						hrn.setDefaultOpenLevels(0);
					}
				}
			}
		}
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
