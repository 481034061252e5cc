/*
 * Commands that set layer color and visibility through the ViewColorizer that LayerUI provides for
 * a Db. A color change updates both the Layer and its colorizer entry. Visibility can be set on
 * the base colorizer or on an override for one DevicePath. A newly created override entry takes
 * the layer's color from the base colorizer.
 */
package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AValidator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.LayerUI;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Color;

/**
 * Layer related commands
 * 
 *
 */

public class LayerCommands {
	
	private LayerCommands() {}
	
	/**
	 * Returns silently when there is no current Db or no colorizer. The parsed color is written
	 * both to the Layer and to the colorizer under the layer's key.
	 */
	public static void setLayerColor(String layerKeyStr, String colorStr) {
		Db curDb = OrbitIO.getCurDb();
		if (curDb == null) {
			return;
		}
		ViewColorizer colorizer = getViewColorizer(curDb);
		if (colorizer == null) {
			return;
		}
		Layer l = (Layer) curDb.getByKeyStr(Layer.class, layerKeyStr);
		ViewColorizer.Key key = colorizer.getLayerKey(l, true);
		Color c = AUtil.colorFromString(colorStr);
		l.setColor(c);
		colorizer.setColor(null, key, c);
	}
	
	/**
	 * Set all Layers to Visible or Invisible
	 */
	public static void setAllLayersVisible(Db db, boolean visible) {
		// Only layers whose visibility differs from the requested value are changed.
		AValidator.validateNotNull(db);
		for ( Layer l : db.getObjects(Layer.class) ) {
			if ( getLayerVisible(l) != visible )
				setLayerVisible(l, visible);
		}
	}

	/**
	 * Set a Layer to Visible/Invisible
	 */
	public static void setLayerVisible(Layer l, boolean visible) {
		setLayerVisible(l, visible, null);
	}
	
	/**
	 * With a null path the base colorizer is changed; with a path, the override for that path is
	 * fetched or created.
	 */
	public static void setLayerVisible(Layer l, boolean visible, DevicePath dp) {
		AValidator.validateNotNull(l);
		ViewColorizer colorizer = getViewColorizer(l.getDb());
		if (colorizer == null) {
			ALog.logWarn("Cannot set layer visibility because colorizer was not found.");
			return;
		}
		ViewColorizer overColorizer = colorizer;
		if (dp != null) {
			overColorizer = colorizer.getOverride(dp, true);
		}
		APatternColor inheritColor = null;
		// If an override is added, preserve the color of the underlying overrides.
		if ( overColorizer.getLayerKey(l, false) == null )
			inheritColor = colorizer.getColor(null, l);
		ViewColorizer.LayerKey key = overColorizer.getLayerKey(l, true);
		assert key != null;
		overColorizer.setDisplay(null, key, visible);
		if ( inheritColor != null ) {
			overColorizer.setColor(null, key, inheritColor.getColor());
		}
	}
	
	private static boolean getLayerVisible(Layer l) {
		return LayerUI.getLayerVisible(l);
	}

	private static ViewColorizer getViewColorizer(Db db) {
		return LayerUI.getViewColorizer(db);
	}
	

}
