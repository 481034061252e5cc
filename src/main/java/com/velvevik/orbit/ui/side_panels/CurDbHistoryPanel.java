/*
 * A side panel showing the undo history of the application's current database. It docks on the
 * west side through a factory that is registered with the workspace's docking controller when the
 * class loads. Attaching the panel loads the current database and subscribes to changes, and each
 * change passes the new database to setDb. Detaching unsubscribes and sets the database to null.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DbHistoryExplorerPanel;

public class CurDbHistoryPanel extends DbHistoryExplorerPanel implements OrbitApp.CurrentDbListener {
	public static final String NAME = "Undo History";

	private static boolean isRegistered = false;

	private static SingleCDockableFactory dockableFactory = id -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);

		dockable.setLocation(CLocation.base().normalWest(0.25));
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.HISTORY, 16, 16));

		return dockable;
	};

	public static void registerDockingUI() {
		if (isRegistered) {
			return;
		}

		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		if (ws == null) {
			return;
		}

		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(CurDbHistoryPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	static {
		// Runs on class load; with no workspace it returns unregistered, so a later call can
		// retry.
		registerDockingUI();
	}

	protected OrbitIO mApp = null;

	public CurDbHistoryPanel(OrbitIO app) {
		mApp = app;
		// The no-argument base constructor is used here, so the panel name is set explicitly.
		setName(NAME);
	}

	@Override
	public void currentDbChanged(Db newDb) {
		setDb(newDb);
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
