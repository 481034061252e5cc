/*
 * Hosts a flow workspace panel that fills the whole component and is offered as a dockable side
 * panel. Docking registration is tried when the class loads. registerDockingUI can be called again
 * later and does nothing once registration has succeeded or while the workspace is null. showFlow
 * hands a flow to the workspace and returns its result.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.action.CAction;

import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowIcons;
import com.velvevik.flowman.ui.FlowWorkspacePanel;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import javax.swing.JPanel;

public class FlowManPanel extends JPanel {
	public static final String NAME = "Flow Manager";
	private static boolean isRegistered = false;

	/**
	 * Places the dockable in a rectangle at the top-left of the base area, 20% wide and 75% high.
	 * It can be closed but not minimized.
	 */
	private static SingleCDockableFactory dockableFactory = (String id) -> {
		DefaultSingleCDockable dockable = new DefaultSingleCDockable(id, new CAction[0]);
		dockable.setLocation(CLocation.base().normalRectangle(0.0, 0.0, 0.2, 0.75));
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setCloseable(true);
		dockable.setMinimizable(false);
		dockable.setTitleIcon(UIUtil.getScaledIcon(FlowIcons.FLOW, 16, 16));
		return dockable;
	};

	public static void registerDockingUI() {
		if (isRegistered)
			return;
		OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
		if (ws == null)
			return;
		CControl dockControl = ws.getDockingController();
		dockControl.addSingleDockableFactory(FlowManPanel.class.getName(), dockableFactory);
		isRegistered = true;
	}

	static {
		// Runs when the class loads. If the workspace does not exist yet, registration is skipped
		// and has to be repeated through registerDockingUI.
		registerDockingUI();
	}

	protected OrbitIO mApp = null;
	protected FlowWorkspacePanel mFlowWorkspace = null;

	public FlowManPanel(OrbitIO app) {
		mApp = app;
		setName(NAME);

		GridBagManager layout = new GridBagManager(this);
		mFlowWorkspace = new FlowWorkspacePanel();
		layout.add(mFlowWorkspace, GridBagManager.FILLALL.noInsets());
	}

	/**
	 * Returns whatever openFlow reports for this flow.
	 */
	public boolean showFlow(Flow flow) {
		return mFlowWorkspace.openFlow(flow);
	}

}
