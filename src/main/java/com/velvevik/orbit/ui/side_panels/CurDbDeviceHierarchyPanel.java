/*
 * A side panel that shows the current database's device hierarchy as a tree and follows the
 * application's current database. A static factory builds its dockable frame, and
 * registerDockingUI registers that factory once with the workspace's docking controller, keyed by
 * the class name. Attaching the panel loads the app's current database and subscribes to changes,
 * and detaching unsubscribes and clears it. The overridden updateCurDbTo disposes the old tree
 * model and, when the database has a design, installs a fresh model rooted at a device hierarchy
 * node.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.tree.DbTreeModel;

import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreeModel;

public class CurDbDeviceHierarchyPanel extends DbExplorerPanel implements OrbitApp.CurrentDbListener {
	public static final String NAME = "Device Hierarchy";

	/**
	 * Set only after a registration succeeds, so a call made before a workspace exists can be
	 * retried later.
	 */
	private static boolean isRegistered = false;

	private static SingleCDockableFactory dockableFactory = id -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);

		// Places the frame at the bottom left in normalized coordinates: x 0, y 0.75, 0.2 of the
		// width and 0.25 of the height.
		dockable.setLocation(CLocation.base().normalRectangle(0, 0.75, 0.2, 0.25));
		dockable.setCloseable(false);
		dockable.setMinimizable(false);
		dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.LIBRARY_HIERARCHY, 16, 16));

		return dockable;
	};

	/**
	 * Returns at once when already registered, and returns without registering while the app has
	 * no workspace.
	 */
	public static void registerDockingUI() {
		if (isRegistered) {
			return;
		}

		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		if (ws == null) {
			return;
		}

		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(CurDbDeviceHierarchyPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	protected OrbitIO mApp = null;

	public CurDbDeviceHierarchyPanel(OrbitIO app, ExploreNetListener exploreNetListener) {
		super(NAME, false);
		mApp = app;
		this.setRelationDisplay(RELATION_DISPLAY.HIDE);
		this.setExploreNetListener(exploreNetListener);
	}

	@Override
	public void currentDbChanged(Db newDb) {
		setDb(newDb);
	}

	@Override
	public void updateCurDbTo(Db db) {
		mDb = db;
		// The previous model is disposed only when it is a DbTreeModel; any other model, or none,
		// is left alone.
		TreeModel tm = mTree.getModel();
		if (tm instanceof DbTreeModel) {
			DbTreeModel dbtm = (DbTreeModel) tm;
			dbtm.dispose();
		}

		if (db != null) {
			mTree.setRootVisible(false);
		}
		else {
			// With no database the tree is left without any model.
			mTree.setModel(null);
		}

		if (db != null) {

			// detach the tree UI while the model is replaced, then restore it
			TreeUI backupUI = mTree.getUI();
			mTree.setUI(null);

			// For a non-null database the root ends up visible, overriding the hidden root set
			// just above.
			mTree.setRootVisible(true);
			// Without a design no new model is built, and the tree's model is not replaced here.
			if (Design.getDesign(db) != null) {
				DbTreeModel dbtm = new DbTreeModel();
				DeviceHierarchyRootNode hrn = new DeviceHierarchyRootNode(null);
				hrn.setModel(dbtm);
				// The opening depth comes from a user preference, with -1 when it is unset; the
				// cast expects the stored value to be an Integer.
				int defaultOpenLevels = (Integer) Settings.getSettings("UserPreferences").getSetting("DfltHiearchyExplorerLevels", -1);
				hrn.setDefaultOpenLevels(defaultOpenLevels);
				dbtm.setRoot(hrn);
				mTree.setModel(dbtm);
			}

			mTree.setUI(backupUI);
		}

		// For a database, the search and selection-jump panels are pointed at the tree again; for
		// null, their search models are cleared instead.
		if (db != null) {
			mPnlSearch.setTree(mTree);
			mPnlSelJump.setTree(mTree);
		}
		else {
			mPnlSearch.getTreeSearchUI().setModel(null);
			mPnlSelJump.getTreeSearchUI().setModel(null);
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// Loads the current database before subscribing, so the tree is filled even if no change
		// event ever arrives.
		setDb(mApp.getCurrentDb());
		mApp.addCurrentDbListener(this);
	}

	@Override
	public void removeNotify() {
		// Undoes addNotify in reverse order: it stops listening first and then clears the
		// database.
		mApp.removeCurrentDbListener(this);
		setDb(null);
		super.removeNotify();
	}
}
