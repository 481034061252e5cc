package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ADrawPatterns;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.orbit.DevicePath;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * The second theme, in the look of a place-and-route tool: a black canvas, outlined devices and
 * bright layer colours with fill patterns. Built from another colorizer it keeps that one's
 * visibility and flags but takes its own colours.
 */
public class InnovusViewColorizer extends ViewColorizer {

	protected static final Map<ObjectKey, Color> OBJECT_COLORS = new HashMap<>();
	static {
		OBJECT_COLORS.put(KDesignCanvas, Color.BLACK);
		OBJECT_COLORS.put(KOrigin, Color.WHITE);
		OBJECT_COLORS.put(KSymLine, new Color(0, 200, 200));
		OBJECT_COLORS.put(KShowMe, Color.YELLOW);
		OBJECT_COLORS.put(KDevice, new Color(110, 110, 140));
		OBJECT_COLORS.put(KDeviceDie, new Color(90, 90, 120));
		OBJECT_COLORS.put(KDevicePackageDie, new Color(120, 100, 80));
		OBJECT_COLORS.put(KDevicePort, new Color(255, 170, 0));
		OBJECT_COLORS.put(KTerm, new Color(0, 255, 0));
		OBJECT_COLORS.put(KVia, new Color(200, 200, 200));
		OBJECT_COLORS.put(KConnection, Color.WHITE);
		OBJECT_COLORS.put(KWire, new Color(0, 180, 255));
		OBJECT_COLORS.put(KBundle, new Color(255, 128, 0));
		OBJECT_COLORS.put(KSchedConn, new Color(255, 255, 0));
		OBJECT_COLORS.put(KMetal, new Color(160, 160, 160));
		OBJECT_COLORS.put(KObstacle, new Color(255, 80, 80));
		OBJECT_COLORS.put(KText, Color.WHITE);
		OBJECT_COLORS.put(KGrid, new Color(70, 70, 70));
		OBJECT_COLORS.put(KInterface, new Color(0, 255, 200));
	}

	/** Layer colours by layer order, each with its own fill pattern. */
	protected static final Color[] INNOVUS_LAYER_COLORS = {
			new Color(0, 0, 255), new Color(255, 0, 0), new Color(0, 255, 0), new Color(255, 255, 0),
			new Color(0, 255, 255), new Color(255, 0, 255), new Color(255, 160, 0), new Color(160, 100, 255)};
	protected static final ADrawPatterns.PATTERN[] INNOVUS_LAYER_PATTERNS = {
			ADrawPatterns.PATTERN.DIAGONAL_FWD, ADrawPatterns.PATTERN.DIAGONAL_BACK,
			ADrawPatterns.PATTERN.DOTS, ADrawPatterns.PATTERN.DIAGONAL_CROSS, ADrawPatterns.PATTERN.HORIZONTAL,
			ADrawPatterns.PATTERN.VERTICAL, ADrawPatterns.PATTERN.GRID, ADrawPatterns.PATTERN.BRICK};

	public InnovusViewColorizer(DevicePath path) {
		super(path);
	}

	@Override
	protected void initThemeFlags() {
		mFlags.put(PROP_HollowDevices, true);
	}

	/**
	 * The Innovus colours with the visibility, flags and custom text of src (null: the defaults).
	 */
	public InnovusViewColorizer(DevicePath path, ViewColorizer src) {
		this(path);
		if (src != null) {
			copyVisibilityFrom(src);
			mFlags.put(PROP_HollowDevices, true);
		}
	}

	@Override
	protected DisplayInfo createDefaultInfo(ObjectKey key) {
		Color c = OBJECT_COLORS.getOrDefault(key, key.getDefaultColor());
		return new DisplayInfo(APatternColor.create(c, key.getDefaultPattern()), key.getDefaultDisplay());
	}

	@Override
	protected DisplayInfo createDefaultInfo(Layer l) {
		int i = Math.floorMod(l.getOrder(), INNOVUS_LAYER_COLORS.length);
		return new DisplayInfo(APatternColor.create(INNOVUS_LAYER_COLORS[i], INNOVUS_LAYER_PATTERNS[i]), true);
	}
}
