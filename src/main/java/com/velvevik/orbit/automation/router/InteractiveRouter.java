/*
 * Switches the current view into its "EditRouteMode" mode, puts that mode into interactive-router
 * mode and registers this object as its wire creator. The mouse callbacks only snap positions; no
 * segments are created.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.route_edit.EditRouteMode;
import com.velvevik.orbit.ui.route_edit.InteractiveWireCreator;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

public class InteractiveRouter extends InteractiveWireCreator {

	public void start() {
		// The current view must be a DesignView2D that has an "EditRouteMode" mode, otherwise the
		// cast or the call on erm fails.
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		DesignView2D.ViewMode vm = v.getMode("EditRouteMode");
		EditRouteMode erm = (EditRouteMode) vm;
		
		
		// The router flag is set before the mode is activated, and the route is started only after
		// the mode is active.
		erm.setInteractiveRouterMode();
		v.setMode(erm);

		erm.startRoute(this);
		
	}

	@Override
	public boolean install(EditRouteMode erm) {
		mParent = erm;
		// Clears any anchor left from an earlier use, so a new route does not continue from an old
		// point.
		mAnchor = null;

		return true;
	}

	@Override
	public LinkedList<Component> getContextMenu(Point loc) {
		// Built once and cached; later calls return the same list whatever the location.
		if (mContextMenu == null) {

			mContextMenu = new LinkedList<Component>();
			mContextMenu.add(new JSeparator());

			mContextMenu.add(new JMenuItem(new AbstractAction(
			"Complete Wire Mode") {
				@Override
				public void actionPerformed(ActionEvent e) {
				}
			}));
			mContextMenu.add(new JMenuItem(new AbstractAction(
			"Hop Wire Mode") {
				@Override
				public void actionPerformed(ActionEvent e) {
				}
			}));


		}
		return mContextMenu;
	}

	@Override
	public APoint2D mouseMoved(APoint2D oldLoc, APoint2D newLoc) {
		// Snaps the point, repaints the parent overlay and returns the snapped point for the
		// caller to use.
		newLoc = snap(newLoc);
		mParent.repaintOverlay();
		return newLoc;
	}

	@Override
	public APoint2D mouseClicked(int button, APoint2D location) {
		location = snap(location);
		return location;
	}

	@Override
	public boolean createSegment(APoint2D loc) {	
		return false;

	}

	@Override
	public void paintOverlay(Graphics2D g, Rectangle bounds) {
	}
}
