/*
 * A dockable options panel whose content is replaced as a whole: load swaps whatever it held for
 * one panel centered in a border layout, and clear empties it. The dockable factory places the
 * panel in the top-right corner. It is registered once with the workspace's docking controller,
 * and an error is logged when no workspace exists.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class CurModeOptionPanel extends JPanel {
	public static final String NAME = "Options";

	private static boolean isRegistered = false;

	private static SingleCDockableFactory dockableFactory = id -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);

		// Top right in normalized coordinates: x 0.8, y 0, 0.2 wide and 0.2 high.
		dockable.setLocation(CLocation.base().normalRectangle(0.8, 0, 0.2, 0.2));
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.COG, 16, 16));

		return dockable;
	};

	public static void registerDockingUI() {
		if (isRegistered) {
			return;
		}

		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		if (ws == null) {
			ALog.logError("Fail");
			return;
		}

		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(CurModeOptionPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	protected OrbitIO mApp;

	public CurModeOptionPanel(OrbitIO app) {
		setName(NAME);
		mApp = app;
	}

	/**
	 * Removes the old content first and sets a fresh BorderLayout on each call; a null panel
	 * leaves this panel empty.
	 */
	public void load(JPanel panel) {
		removeAll();
		setLayout(new BorderLayout());
		if (panel != null) {
			add(panel, BorderLayout.CENTER);
		}
	}

	/**
	 * Unlike load, keeps the current layout and adds nothing.
	 */
	public void clear() {
		removeAll();
	}
}
