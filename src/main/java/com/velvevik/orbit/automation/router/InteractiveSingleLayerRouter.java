/*
 * Activates the view's "EditRouteMode" mode and hands it this router for single-layer wiring.
 * Installing the router builds its option menu and constrains drawing to 45-degree angles. Mouse
 * moves are snapped and the last point is remembered. segment creation is always accepted.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.route_edit.EditRouteMode;
import com.velvevik.orbit.ui.route_edit.InteractiveWireCreator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JSeparator;

public class InteractiveSingleLayerRouter extends InteractiveWireCreator {

	JCheckBoxMenuItem mFollowMode;
	APoint2D mLastLoc;
	Graphics2D mGraphics;

	/**
	 * The personality argument is not read. The current view must be a DesignView2D with an
	 * "EditRouteMode" mode.
	 */
	public void start(Personality personality) {
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		DesignView2D.ViewMode vm = v.getMode("EditRouteMode");
		EditRouteMode erm = (EditRouteMode) vm;
		v.setMode(erm);

		// Clears any anchor before starting, so the new route does not begin from an old point.
		mAnchor = null;
		erm.startSingleLayerRouter(this);

	}

	@Override
	public boolean install(EditRouteMode erm) {
		mParent = erm;
		mAnchor = null;

		// Must run before the first getContextMenu call, which adds mFollowMode to the cached
		// menu.
		createOptionMenus();

		constrainAngle45();

		return true;
	}

	protected void createOptionMenus() {
		mFollowMode = new JCheckBoxMenuItem(new AbstractAction(
				"Channel Vision") {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

	}

	@Override
	public LinkedList<Component> getContextMenu(Point loc) {
		// Built once and cached, so the menu keeps the mFollowMode item created at install time.
		if (mContextMenu == null) {

			mContextMenu = new LinkedList<Component>();
			mContextMenu.add(new JSeparator());

			mContextMenu.add(mFollowMode);
			mContextMenu.add(new JSeparator());
		}
		return mContextMenu;
	}

	@Override
	public APoint2D mouseMoved(APoint2D oldLoc, APoint2D newLoc) {
		newLoc = snap(newLoc);
		// Stores a copy rather than newLoc itself, so later changes to the returned point do not
		// alter mLastLoc.
		mLastLoc = new APoint2D(newLoc);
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
		return true;

	}

	@Override
	public void paintOverlay(Graphics2D g, Rectangle bounds) {

		mGraphics = g;

		Color colorOld = g.getColor();
		Color color;

		Stroke strokeOld = g.getStroke();

		// The wire width is in world units and is converted to screen pixels for the stroke. The
		// color is opaque orange, RGB (255,140,0).
		int screenWidth = mParent.getScreenLen(mWidth);
		Stroke stroke = new BasicStroke(screenWidth, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND);
		color = new Color(255, 0x8c, 0, 255);
		g.setColor(color);
		g.setStroke(stroke);

		// Restores the caller's stroke, paint mode and color so that later overlay drawing is
		// unaffected.
		g.setStroke(strokeOld);
		g.setPaintMode();
		g.setColor(colorOld);

	}

}
