package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class ZoomRegionMode extends AbstractViewMode {
	public ZoomRegionMode () {
	}

	public static final String MODE_KEY = "ZoomRegionMode";
	public static final String MODE_NAME = "Zoom Region";

	@Override protected DesignView2D.MouseAction createMouseAction (MouseEvent me) {
		//
		//	Return a MouseAction controlled by a MouseEvent
		//
		return new DesignView2D.MouseAction (me) {
			// A left drag acts as a control-center drag, which zooms to a region.
			@Override public int getButton () { // defined in terms of delegated event
				int b = super.getButton ();
				// Treat left button as center button.
				if (b==MouseEvent.BUTTON1) return MouseEvent.BUTTON2;
				return b;
			}
			@Override public boolean isControlDown () {
				// Treat left button as control-center ~ zoom region by default.
				if (super.getButton ()==MouseEvent.BUTTON1) return true;
				return super.isControlDown ();
			}
		};
	}

	@Override public String getName() { return MODE_NAME; }

	@Override public Cursor getCursor() { return UIUtil.createCursor(OrbitIcons.ZOOM_REGION); }
}
