/*
 * A canvas mode for adding pins to a port personality, shown with a crosshair cursor. When the
 * EnableSpotlights user preference is on, the constructor records a spotlight around the bounding
 * box of each hierarchical instance of the personality's owning device template. paintOverlay
 * draws those lights after the base overlay, using the canvas transform. The lights are collected
 * only once, so instances created after the mode starts are not lit.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_modes.SpotLight;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class AddPinsToPersonalityMode extends AbstractViewMode {

	
	protected Personality mPersonality;
	/**
	 * Stays null when spotlights are disabled; every use checks for null first.
	 */
	protected SpotLight mSpotLight = null;
	
	public AddPinsToPersonalityMode(Personality p) {
		// Make sure this is a port personality
		assert p.getType() == Personality.Type.PORT;
		mPersonality = p;
		
		if ((Boolean) Settings.get("UserPreferences", "EnableSpotlights", false)) {
			mSpotLight = new SpotLight();
		}
		
		// Get all instances of this DT and put target lights around them
		DeviceTemplate dt = mPersonality.getOwner();
		for (DevicePath dpath : dt.getHierarchicalInstances()) {
			if (mSpotLight != null) mSpotLight.addLight(dpath.getBB());
		}
	}
	
	@Override
	protected void installedMode() {
		
	}

	@Override
	public Cursor getCursor() {
		return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	}

	@Override
	public String getName() {
		return "Add Pins to Personality";
	}
	
	@Override
	protected void paintOverlay(Graphics2D g, Rectangle bounds) {
		super.paintOverlay(g, bounds);
		
		// The transform maps the recorded bounding boxes onto the current canvas view.
		DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
		
		if (mSpotLight != null) {
			mSpotLight.draw(xform, g);
		}
		
	}

}
