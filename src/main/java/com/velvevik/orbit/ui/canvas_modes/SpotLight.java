/*
 * Dims part of the canvas with translucent black, leaving lit shapes cut out. The static methods
 * dim a given area, or a dark rectangle minus one light, in a single call. An instance keeps its
 * light shapes and caches the screen area, rebuilding it only when the transform changes or a
 * light is added.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.AColor;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.LinkedList;

public class SpotLight {
	protected AGeom mDark = null;
	protected LinkedList<AGeom> mLight = new LinkedList<>();
	protected DesignCanvas2D.XForm mLastXForm = null;
	protected Area mLastArea = null;
	public static final Color DIM_OVERLAY_COLOR = AColor.withAlpha (Color.BLACK, 192); // less transparent

	public static void spotlight (Graphics2D g, Area area) {
		// The old color is restored afterwards, so later painting keeps its color.
		Color oldColor = g.getColor ();
		g.setColor (DIM_OVERLAY_COLOR);
		g.fill (area);
		g.setColor (oldColor);
	}
	public static void spotlight (Graphics2D g, ARect dark, AGeom light, DesignCanvas2D.XForm xform) {// The camera, for example, defines the world-screen-xform.
		Rectangle d = xform.getScreenRect(dark);
		Area area = new Area (d);
		// With a null light, the whole dark rectangle is dimmed.
		if (light!=null) {
			Area area1 = new Area (xform.getScreenShape(light));
			area.subtract (area1);
		}
		spotlight (g, area);
	}
	public SpotLight () {this (null);}
	public SpotLight (AGeom dark) {
		mDark = dark;
	}
	public void addLight (AGeom geom) {
		mLight.add (geom);
		// Clearing the cached transform makes the next draw rebuild the area with this light
		// included.
		mLastXForm = null;
	}
	public void draw (DesignCanvas2D.XForm xform, Graphics2D g) {
		// Clear if world/screen transform has changed.
		if (mLastXForm==null || !mLastXForm.equals(xform)) {
			mLastXForm = xform;
			// Calculate Area
			AGeom dark = (mDark!=null) ? mDark : mLastXForm.getWorld ();
			mLastArea = new Area  (mLastXForm.getScreenShape(dark));// define the area to dim
			for (AGeom geom : mLight) {
				mLastArea.subtract (new Area(mLastXForm.getScreenShape(geom)));// clear where the lights lie
			}
		}
		spotlight (g, mLastArea);
	}
}
