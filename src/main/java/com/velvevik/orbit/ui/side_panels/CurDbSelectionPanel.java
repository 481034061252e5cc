/*
 * A side panel showing selection status for the application's current database, following it
 * through the current-database listener like the other side panels. Its dockable title icon is
 * built from two overlays: a selection icon at the top left of a transparent 16x16 square, and
 * notifyIcon at the bottom right. Each time the base class updates its notify message, the icon is
 * rebuilt and pushed to both the dockable and the dock toolbar.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADecoratedIcon;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DbSelectionPanel;

import java.awt.Color;

import javax.swing.Icon;

public class CurDbSelectionPanel extends DbSelectionPanel implements OrbitApp.CurrentDbListener {
	public static final String NAME = "Selection Status";

	private static boolean isRegistered = false;

	private static SingleCDockableFactory dockableFactory = id -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);

		// Normalized placement at x 0.7 and y 0.75, 0.1 wide and 0.25 high.
		dockable.setLocation(CLocation.base().normalRectangle(0.7, 0.75, 0.1, 0.25));
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setCloseable(true);
		dockable.setMinimizable(false);

		dockable.setTitleIcon(getIcon());

		return dockable;
	};

	/**
	 * Builds a new icon on every call, so the result reflects the current value of notifyIcon.
	 */
	private static Icon getIcon() {
		// A fully transparent 16x16 base sets the area that the two overlays sit on.
		Icon bg = new AColorIcon(16, 16, new Color(0, 0, 0, 0));
		Icon select = UIUtil.getScaledIcon(OrbitIcons.SELECT, 14, 14);
		Icon main = new ADecoratedIcon(bg, select, ADecoratedIcon.POSX.LEFT, ADecoratedIcon.POSY.TOP);
		return new ADecoratedIcon(main, notifyIcon, ADecoratedIcon.POSX.RIGHT, ADecoratedIcon.POSY.BOTTOM);
	}

	public static void registerDockingUI() {
		if (isRegistered) {
			return;
		}

		// Returns without registering while the app has no workspace.
		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		if (ws == null) {
			return;
		}

		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(CurDbSelectionPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	protected OrbitIO mApp = null;

	public CurDbSelectionPanel(OrbitIO app) {
		super();

		mApp = app;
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

	@Override
	protected void updateNotifyMessage(Selection s) {
		// The base update runs first, so the icon rebuilt below sees the new notification state.
		super.updateNotifyMessage(s);
		// update my docking icon.
		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		if (ws != null) {
			// Looks up the dockable by class name, the same key the factory is registered under.
			DefaultSingleCDockable d = ws.getSingleDockable(getClass().getName());
			Icon newIcon = getIcon();
			d.setTitleIcon(newIcon);
			// The dock toolbar is given the new icon separately from the dockable itself.
			ws.getDockToolBar().updateTitleIcon(d, newIcon);
		}
	}
}
