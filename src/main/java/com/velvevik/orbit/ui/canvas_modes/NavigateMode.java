/*
 * Canvas mode that reports a left click as a shift-middle click, so the view's handlers pan with
 * the left button, and leaves other buttons unchanged.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class NavigateMode extends AbstractViewMode {
	public NavigateMode () {
	}

	public static final String MODE_KEY = "NavigateMode";
	public static final String MODE_NAME = "Navigate";

	/**
	 * Each event is wrapped so handlers see the remapped button. isShiftDown checks the real
	 * button through super, because getButton no longer reports BUTTON1.
	 */
	@Override protected DesignView2D.MouseAction createMouseAction (MouseEvent me) {
		return new DesignView2D.MouseAction (me) {
			@Override public int getButton () {
				int b = super.getButton ();
				// Treat left button as center button.
				if (b==MouseEvent.BUTTON1) return MouseEvent.BUTTON2;
				return b;
			}
			@Override public boolean isShiftDown () {
				// Treat left button as shift-center ~ pan by default.
				if (super.getButton ()==MouseEvent.BUTTON1) return true;
				return super.isShiftDown ();
			}
		};
	}

	@Override public String getName() { return MODE_NAME; }

	@Override public Cursor getCursor() { return UIUtil.createCursor(OrbitIcons.NAVIGATE); }
}
