/*
 * A canvas view mode for the router. install sets a new instance as the view's mode. installMode
 * records the view's prior mode before the base class runs. Every mouse handler passes straight to
 * the base class. The mode also keeps a world-unit cursor point, which is stored only when it
 * changes.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Cursor;

public class RouteQueueDisplayMode extends AbstractViewMode {
	public static final String MODE_NAME = "RouteQueueDisplayMode";

	/**
	 * Taken from the view in installMode before super.installMode runs, so it holds the mode that
	 * was active before this one.
	 */
	protected DesignView2D.ViewMode mPriorViewMode = null;

	protected RouteQueueDisplayMode() {
	}

	/**
	 * A null view returns null and changes nothing; otherwise the fresh mode is set on the view
	 * and also returned.
	 */
	public static RouteQueueDisplayMode install(DesignView2D view) {
		if (view == null)
			return null;
		RouteQueueDisplayMode rqdm = new RouteQueueDisplayMode();
		view.setMode(rqdm);
		return rqdm;
	}

	protected APoint2D mCursorPt = null;

	@Override
	public String getName() {
		return MODE_NAME;
	}

	@Override
	public Cursor getCursor() {
		return null;
	}

	@Override
	public void installMode(DesignView2D view) {
		mPriorViewMode = view.getPriorMode();
		super.installMode(view);
	}

	@Override
	public void uninstallMode() {
		super.uninstallMode();
	}

	protected void setCursorLoc(APoint2D worldLoc) {
		if (APoint2D.isEqualPoint(mCursorPt, worldLoc))
			return;

		mCursorPt = worldLoc;
	}

	@Override
	public void mouseClicked(DesignView2D.MouseAction e) {
		super.mouseClicked(e);
	}

	@Override
	public void mouseDragged(DesignView2D.MouseAction e) {
		super.mouseDragged(e);
	}

	@Override
	public void mouseEntered(DesignView2D.MouseAction e) {

		super.mouseEntered(e);
	}

	@Override
	public void mouseExited(DesignView2D.MouseAction e) {

		super.mouseExited(e);
	}

	@Override
	public void mouseMoved(DesignView2D.MouseAction e) {
		super.mouseMoved(e);
	}

	@Override
	public void mousePressed(DesignView2D.MouseAction e) {

		super.mousePressed(e);
	}

	@Override
	public void mouseReleased(DesignView2D.MouseAction e) {

		super.mouseReleased(e);
	}
}
