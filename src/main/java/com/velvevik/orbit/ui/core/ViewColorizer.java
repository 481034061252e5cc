package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ADrawPatterns;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AColor;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The colours and visibility of every layer and kind of object, asked by all canvas drawing. A
 * colorizer belongs to one design (its path is the design path); settings for one device instance
 * live in an override colorizer for that path, and a path asks its overrides from the deepest up
 * before the base. Getters of a colour return null when the thing is not to be shown.
 */
public class ViewColorizer {

	public static final String SETTINGS_SECTION = "ViewColorizer";
	public static final String THEME_DEFAULT = "Default";
	public static final String THEME_INNOVUS = "Innovus";

	/**
	 * Groups of keys as the object tab of the view options lists them. OBJ_LAYER holds the layer
	 * keys, which are listed by substrate instead.
	 */
	public enum KeyType {
		OBJ_LAYER("Layers", null),
		CANVAS("Canvas", null),
		DEVICE("Devices", null),
		PIN("Pins", null),
		VIA("Vias", PIN),
		ROUTE("Routing", null),
		OTHER("Other Objects", null);

		protected final String mUserName;
		protected final KeyType mParent;

		KeyType(String userName, KeyType parent) {
			mUserName = userName;
			mParent = parent;
		}

		public String getUserName() {
			return mUserName;
		}

		public KeyType getParentType() {
			return mParent;
		}

		public List<KeyType> getChildren() {
			List<KeyType> ret = new ArrayList<>();
			for (KeyType t : values())
				if (t.mParent == this)
					ret.add(t);
			return ret;
		}
	}

	/**
	 * What a colour and a visibility are kept for. asString() names the key the same way in every
	 * colorizer (scripts and comparisons use it).
	 */
	public abstract static class Key {
		public abstract String asString();

		public abstract KeyType getType();

		public abstract String getDescription();

		@Override
		public String toString() {
			return asString();
		}
	}

	/**
	 * A kind of object; one shared instance per kind, with the default colour, pattern and
	 * visibility of the default theme.
	 */
	public static class ObjectKey extends Key {
		protected final String mName;
		protected final String mUserText;
		protected final KeyType mType;
		protected final Color mColor;
		protected final ADrawPatterns.PATTERN mPattern;
		protected final boolean mDisplay;

		protected ObjectKey(String name, String userText, KeyType type, Color color,
				ADrawPatterns.PATTERN pattern, boolean display) {
			mName = name;
			mUserText = userText;
			mType = type;
			mColor = color;
			mPattern = pattern;
			mDisplay = display;
		}

		@Override
		public String asString() {
			return mName;
		}

		@Override
		public KeyType getType() {
			return mType;
		}

		public String getUserText() {
			return mUserText;
		}

		@Override
		public String getDescription() {
			return mUserText;
		}

		public Color getDefaultColor() {
			return mColor;
		}

		public ADrawPatterns.PATTERN getDefaultPattern() {
			return mPattern;
		}

		public boolean getDefaultDisplay() {
			return mDisplay;
		}
	}

	/**
	 * The key of one layer. Equal for the same layer object, so a rename keeps the settings.
	 */
	public static class LayerKey extends Key {
		public static final String PREFIX = "LayerKey:";
		protected final Layer mLayer;

		public LayerKey(Layer layer) {
			mLayer = layer;
		}

		public Layer getLayer() {
			return mLayer;
		}

		@Override
		public String asString() {
			return PREFIX + mLayer.getKeyStr();
		}

		@Override
		public KeyType getType() {
			return KeyType.OBJ_LAYER;
		}

		@Override
		public String getDescription() {
			Substrate s = mLayer.getSubstrate();
			return s == null ? String.format("Layer '%s'", mLayer.getName())
					: String.format("Layer '%s' of '%s'", mLayer.getName(), s.getName());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof LayerKey && ((LayerKey) o).mLayer == mLayer;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mLayer);
		}
	}

	/** The colour and visibility of one key. */
	public static class DisplayInfo {
		protected APatternColor mColor;
		protected boolean mDisplay;

		public DisplayInfo(APatternColor color, boolean display) {
			mColor = color;
			mDisplay = display;
		}

		public DisplayInfo(DisplayInfo src) {
			this(src.mColor, src.mDisplay);
		}

		public APatternColor getColor() {
			return mColor;
		}

		public boolean getDisplay() {
			return mDisplay;
		}
	}

	/** The settings one colorizer holds itself, key by key, in the order they were made. */
	public static class DisplayInfoMap {
		protected final LinkedHashMap<Key, DisplayInfo> mMap = new LinkedHashMap<>();

		public DisplayInfoMap() {
		}

		public DisplayInfoMap(DisplayInfoMap src) {
			for (Map.Entry<Key, DisplayInfo> e : src.mMap.entrySet())
				mMap.put(e.getKey(), new DisplayInfo(e.getValue()));
		}

		public DisplayInfo get(Key key) {
			return mMap.get(key);
		}

		public APatternColor getColor(Key key) {
			DisplayInfo di = mMap.get(key);
			return di == null ? null : di.mColor;
		}

		public Boolean getDisplay(Key key) {
			DisplayInfo di = mMap.get(key);
			return di == null ? null : di.mDisplay;
		}

		public void put(Key key, DisplayInfo di) {
			mMap.put(key, di);
		}

		public DisplayInfo remove(Key key) {
			return mMap.remove(key);
		}

		public boolean containsKey(Key key) {
			return mMap.containsKey(key);
		}

		public Set<Key> keySet() {
			return Collections.unmodifiableSet(mMap.keySet());
		}
	}

	// ---- the kinds of object

	protected static final LinkedHashMap<String, ObjectKey> sObjectKeys = new LinkedHashMap<>();
	protected static final Map<KeyType, List<Key>> sKeyTypeMap = new EnumMap<>(KeyType.class);

	protected static ObjectKey key(String name, String userText, KeyType type, Color color,
			ADrawPatterns.PATTERN pattern, boolean display) {
		ObjectKey k = new ObjectKey(name, userText, type, color, pattern, display);
		sObjectKeys.put(name, k);
		sKeyTypeMap.computeIfAbsent(type, t -> new ArrayList<>()).add(k);
		return k;
	}

	public static final ObjectKey KDesignCanvas = key("DesignCanvas", "Canvas Background", KeyType.CANVAS,
			Color.WHITE, ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KOrigin = key("Origin", "Origin Marker", KeyType.CANVAS,
			Color.RED, ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KSymLine = key("SymmetryLine", "Symmetry Lines", KeyType.CANVAS,
			new Color(0, 128, 128), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KShowMe = key("ShowMe", "Show Me Lines", KeyType.CANVAS,
			new Color(255, 0, 255), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KDevice = key("Device", "Devices", KeyType.DEVICE,
			new Color(160, 160, 160), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KDeviceDie = key("DeviceDie", "Dies", KeyType.DEVICE,
			new Color(190, 190, 210), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KDevicePackageDie = key("DevicePackageDie", "Packaged Dies", KeyType.DEVICE,
			new Color(200, 190, 170), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KDevicePort = key("DevicePort", "Pins", KeyType.PIN,
			new Color(200, 120, 0), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KTerm = key("Term", "Terminals", KeyType.PIN,
			new Color(0, 150, 0), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KVia = key("Via", "Vias", KeyType.VIA,
			new Color(120, 120, 120), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KConnection = key("Connection", "Connections", KeyType.ROUTE,
			new Color(0, 0, 200), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KWire = key("Wire", "Wires", KeyType.ROUTE,
			new Color(0, 100, 200), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KBundle = key("Bundle", "Bundles", KeyType.ROUTE,
			new Color(150, 75, 0), ADrawPatterns.PATTERN.DIAGONAL_FWD, true);
	public static final ObjectKey KSchedConn = key("SchedConn", "Scheduled Connections", KeyType.ROUTE,
			new Color(255, 128, 0), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KMetal = key("Metal", "Metal", KeyType.ROUTE,
			new Color(100, 100, 100), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KObstacle = key("Obstacle", "Obstacles", KeyType.OTHER,
			new Color(128, 0, 0), ADrawPatterns.PATTERN.DIAGONAL_CROSS, true);
	public static final ObjectKey KText = key("Text", "Texts", KeyType.OTHER,
			Color.BLACK, ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KGrid = key("Grid", "Named Grids", KeyType.OTHER,
			new Color(180, 180, 180), ADrawPatterns.PATTERN.SOLID, true);
	public static final ObjectKey KInterface = key("Interface", "Interfaces", KeyType.OTHER,
			new Color(0, 160, 160), ADrawPatterns.PATTERN.SOLID, true);

	/** Colours for layers that have none of their own, chosen by layer order. */
	protected static final Color[] LAYER_PALETTE = {
			new Color(0, 0, 255), new Color(255, 0, 0), new Color(0, 160, 0), new Color(200, 0, 200),
			new Color(0, 170, 170), new Color(200, 150, 0), new Color(120, 60, 200), new Color(255, 110, 60)};

	public static final int DEFAULT_MIN_DRAW_SIZE = 2;

	// ---- flags: name = property name of the change event

	public static final String PROP_ShowDeviceNames = "ShowDeviceNames";
	public static final String PROP_ShowPinNames = "ShowPinNames";
	public static final String PROP_ShowPinNetNames = "ShowPinNetNames";
	public static final String PROP_ShowPinTopmostNetNames = "ShowPinTopmostNetNames";
	public static final String PROP_ShowCustomPinText = "ShowCustomPinText";
	public static final String PROP_CustomPinText = "CustomPinText";
	public static final String PROP_ShowDesignBounds = "ShowDesignBounds";
	public static final String PROP_ShowDiffPair = "ShowDiffPair";
	public static final String PROP_ShowFixedMarkers = "ShowFixedMarkers";
	public static final String PROP_ShowSynthMarkers = "ShowSynthMarkers";
	public static final String PROP_ShowRotationIndicators = "ShowRotationIndicators";
	public static final String PROP_ShowTextualTransform = "ShowTextualTransform";
	public static final String PROP_ShowWireVertices = "ShowWireVertices";
	public static final String PROP_HollowDevices = "HollowDevices";
	public static final String PROP_HollowPins = "HollowPins";
	public static final String PROP_HollowWires = "HollowWires";
	public static final String PROP_HollowMetals = "HollowMetals";
	public static final String PROP_HollowFloorplans = "HollowFloorplans";
	public static final String PROP_UseClassicTheme = "UseClassicTheme";
	public static final String PROP_UseSelectionColors = "UseSelectionColors";
	public static final String PROP_UseArrowCursorForSelectModes = "UseArrowCursorForSelectModes";
	public static final String PROP_MinDrawSize = "MinDrawSize";

	/** The boolean flags with their defaults, in the order the View Settings dialog shows them. */
	protected static final LinkedHashMap<String, Boolean> FLAG_DEFAULTS = new LinkedHashMap<>();
	static {
		FLAG_DEFAULTS.put(PROP_ShowDeviceNames, true);
		FLAG_DEFAULTS.put(PROP_ShowPinNames, false);
		FLAG_DEFAULTS.put(PROP_ShowPinNetNames, false);
		FLAG_DEFAULTS.put(PROP_ShowPinTopmostNetNames, false);
		FLAG_DEFAULTS.put(PROP_ShowCustomPinText, false);
		FLAG_DEFAULTS.put(PROP_ShowDesignBounds, true);
		FLAG_DEFAULTS.put(PROP_ShowDiffPair, false);
		FLAG_DEFAULTS.put(PROP_ShowFixedMarkers, true);
		FLAG_DEFAULTS.put(PROP_ShowSynthMarkers, true);
		FLAG_DEFAULTS.put(PROP_ShowRotationIndicators, true);
		FLAG_DEFAULTS.put(PROP_ShowTextualTransform, false);
		FLAG_DEFAULTS.put(PROP_ShowWireVertices, false);
		FLAG_DEFAULTS.put(PROP_HollowDevices, false);
		FLAG_DEFAULTS.put(PROP_HollowPins, false);
		FLAG_DEFAULTS.put(PROP_HollowWires, false);
		FLAG_DEFAULTS.put(PROP_HollowMetals, false);
		FLAG_DEFAULTS.put(PROP_HollowFloorplans, false);
		FLAG_DEFAULTS.put(PROP_UseSelectionColors, true);
		FLAG_DEFAULTS.put(PROP_UseArrowCursorForSelectModes, false);
	}

	protected static String sDefaultTheme = THEME_DEFAULT;

	// ---- state

	protected DevicePath mPath;
	protected ViewColorizer mParent;	// the base colorizer of an override, null for a base
	protected DisplayInfoMap mInfo = new DisplayInfoMap();
	protected LinkedHashMap<DevicePath, ViewColorizer> mOverrides = new LinkedHashMap<>();
	protected Map<String, Boolean> mFlags = new HashMap<>();
	protected String mCustomPinText = "";
	protected int mMinDrawSize = DEFAULT_MIN_DRAW_SIZE;
	protected boolean mUseClassicTheme = false;
	protected transient PropertyChangeSupport mChange = new PropertyChangeSupport(this);

	/**
	 * A colorizer for path with the defaults (the theme's, then the saved user defaults).
	 */
	public ViewColorizer(DevicePath path) {
		mPath = path;
		mFlags.putAll(FLAG_DEFAULTS);
		initThemeFlags();
		loadDefaults();
		for (ObjectKey k : sObjectKeys.values())
			getInfo(k, true);
	}

	/** Sets the flags the theme has other than the common defaults. */
	protected void initThemeFlags() {
	}

	/**
	 * A copy of src (its colours, visibility, overrides and flags) for path; src null gives the
	 * defaults. From a colorizer of another theme only its visibility and flags are taken, so the
	 * colours are this theme's.
	 */
	public ViewColorizer(DevicePath path, ViewColorizer src) {
		this(path);
		if (src != null && src.getClass() != getClass())
			copyVisibilityFrom(src);
		else if (src != null)
			copyFrom(src);
	}

	protected ViewColorizer(DevicePath path, ViewColorizer parent, boolean override) {
		mPath = path;
		mParent = parent;
	}

	protected void copyFrom(ViewColorizer src) {
		mInfo = new DisplayInfoMap(src.mInfo);
		mOverrides = new LinkedHashMap<>();
		for (Map.Entry<DevicePath, ViewColorizer> e : src.mOverrides.entrySet()) {
			ViewColorizer o = new ViewColorizer(e.getKey(), this, true);
			o.mInfo = new DisplayInfoMap(e.getValue().mInfo);
			mOverrides.put(e.getKey(), o);
		}
		mFlags = new HashMap<>(src.mFlags);
		mCustomPinText = src.mCustomPinText;
		mMinDrawSize = src.mMinDrawSize;
		mUseClassicTheme = src.mUseClassicTheme;
	}

	/**
	 * The colorizer a design starts with: of the default theme (setDefaultViewColorizer), with a
	 * key for every layer of db.
	 */
	public static ViewColorizer createViewColorizer(Db db, DevicePath path) {
		ViewColorizer vc = THEME_INNOVUS.equalsIgnoreCase(sDefaultTheme)
				? new InnovusViewColorizer(path, null) : new ViewColorizer(path);
		if (db != null)
			for (Layer l : db.getObjects(Layer.class))
				vc.getLayerKey(l, true);
		return vc;
	}

	/**
	 * Chooses the theme of the colorizers made from now on ("Innovus" or "Default"); a view
	 * switches an open design with the theme actions of its canvas.
	 */
	public static void setDefaultViewColorizer(String theme) {
		sDefaultTheme = THEME_INNOVUS.equalsIgnoreCase(theme) ? THEME_INNOVUS : THEME_DEFAULT;
	}

	public static String getDefaultTheme() {
		return sDefaultTheme;
	}

	/** The current design's colorizer, or a fresh one of the default theme when there is none. */
	public static ViewColorizer getDefaultColorizer() {
		ViewColorizer vc = OrbitIO.getCurColorizer();
		return vc != null ? vc : createViewColorizer(null, null);
	}

	/** Takes the visibility of every key and the flags of src, keeping this theme's colours. */
	protected void copyVisibilityFrom(ViewColorizer src) {
		for (Key k : src.mInfo.keySet()) {
			DisplayInfo di = getInfo(k, true);
			di.mDisplay = src.mInfo.get(k).mDisplay;
		}
		for (Map.Entry<DevicePath, ViewColorizer> e : src.mOverrides.entrySet()) {
			ViewColorizer o = getOverride(e.getKey(), true);
			for (Key k : e.getValue().mInfo.keySet())
				o.mInfo.put(k, new DisplayInfo(e.getValue().mInfo.get(k)));
		}
		mFlags = new HashMap<>(src.mFlags);
		mCustomPinText = src.mCustomPinText;
		mMinDrawSize = src.mMinDrawSize;
	}

	// ---- theme defaults (subclasses give other themes)

	protected DisplayInfo createDefaultInfo(ObjectKey key) {
		return new DisplayInfo(APatternColor.create(key.getDefaultColor(), key.getDefaultPattern()),
				key.getDefaultDisplay());
	}

	protected Color getDefaultLayerColor(Layer l) {
		if (l.getColor() != null)
			return l.getColor();
		return LAYER_PALETTE[Math.floorMod(l.getOrder(), LAYER_PALETTE.length)];
	}

	protected DisplayInfo createDefaultInfo(Layer l) {
		return new DisplayInfo(APatternColor.create(getDefaultLayerColor(l)), true);
	}

	// ---- saved defaults

	protected static String settingName(ObjectKey k, String what) {
		return k.asString() + "." + what;
	}

	protected static String themeSection(ViewColorizer vc) {
		return vc instanceof InnovusViewColorizer ? SETTINGS_SECTION + "." + THEME_INNOVUS : SETTINGS_SECTION;
	}

	/** Applies the user's saved defaults (saveAsDefaults) over the theme's. */
	protected void loadDefaults() {
		Settings s = Settings.getSettings(themeSection(this));
		for (ObjectKey k : sObjectKeys.values()) {
			String color = s.getSetting(settingName(k, "color"), (String) null);
			String pattern = s.getSetting(settingName(k, "pattern"), (String) null);
			String display = s.getSetting(settingName(k, "display"), (String) null);
			if (color == null && pattern == null && display == null)
				continue;
			DisplayInfo di = createDefaultInfo(k);
			if (color != null) {
				Color c = AColor.decode(color, null);
				if (c != null)
					di.mColor = APatternColor.copy(c, di.mColor);
			}
			if (pattern != null) {
				try {
					di.mColor = APatternColor.create(di.mColor.getColor(), ADrawPatterns.PATTERN.valueOf(pattern));
				} catch (IllegalArgumentException e) {
					ALog.logWarn("Unknown pattern '%s' in the saved view defaults of '%s'.", pattern, k.asString());
				}
			}
			if (display != null)
				di.mDisplay = Boolean.parseBoolean(display);
			mInfo.put(k, di);
		}
		for (String flag : FLAG_DEFAULTS.keySet()) {
			String v = s.getSetting(flag, (String) null);
			if (v != null)
				mFlags.put(flag, Boolean.parseBoolean(v));
		}
		mCustomPinText = s.getSetting(PROP_CustomPinText, mCustomPinText);
		String min = s.getSetting(PROP_MinDrawSize, (String) null);
		if (min != null) {
			try {
				mMinDrawSize = Integer.parseInt(min);
			} catch (NumberFormatException e) {
				ALog.logWarn("Bad minimum draw size '%s' in the saved view defaults.", min);
			}
		}
	}

	/**
	 * Saves the object colours, visibility and flags of this colorizer as the defaults of new
	 * colorizers of its theme.
	 */
	public void saveAsDefaults() {
		Settings s = Settings.getSettings(themeSection(this));
		for (ObjectKey k : sObjectKeys.values()) {
			DisplayInfo di = getInfo(k, true);
			s.putSetting(settingName(k, "color"), AColor.formatColor(di.mColor.getColor(), true));
			s.putSetting(settingName(k, "pattern"), di.mColor.getPattern().name());
			s.putSetting(settingName(k, "display"), Boolean.toString(di.mDisplay));
		}
		for (String flag : FLAG_DEFAULTS.keySet())
			s.putSetting(flag, Boolean.toString(getFlag(flag)));
		s.putSetting(PROP_CustomPinText, mCustomPinText == null ? "" : mCustomPinText);
		s.putSetting(PROP_MinDrawSize, Integer.toString(mMinDrawSize));
		if (!s.save())
			ALog.logError("Unable to save the view defaults.");
	}

	/** Forgets the saved defaults of every theme; new colorizers get the theme defaults again. */
	public static void resetDefaults() {
		for (String section : new String[] {SETTINGS_SECTION, SETTINGS_SECTION + "." + THEME_INNOVUS}) {
			Settings s = Settings.getSettings(section);
			s.removeAll(Settings.Type.User);
			s.save();
		}
	}

	// ---- keys

	public static Map<KeyType, List<Key>> getKeyTypeMap() {
		return Collections.unmodifiableMap(sKeyTypeMap);
	}

	/** The object keys (all but layers), in their fixed order. */
	public Iterable<Key> getColorKeys() {
		return new ArrayList<>(sObjectKeys.values());
	}

	/** The layer keys this colorizer holds settings for. */
	public Iterable<LayerKey> getLayerKeys() {
		List<LayerKey> ret = new ArrayList<>();
		for (Key k : mInfo.keySet())
			if (k instanceof LayerKey)
				ret.add((LayerKey) k);
		return ret;
	}

	/**
	 * The key of layer l in this colorizer; with create, made (with the defaults, or in an override
	 * with what the path shows now) when missing, else null when missing.
	 */
	public LayerKey getLayerKey(Layer l, boolean create) {
		if (l == null)
			return null;
		LayerKey k = new LayerKey(l);
		if (mInfo.containsKey(k))
			return k;
		if (!create)
			return null;
		getInfo(k, true);
		return k;
	}

	/** The key named s (its asString()) in db, or null. */
	public static Key findKey(Db db, String s) {
		if (s == null)
			return null;
		ObjectKey ok = sObjectKeys.get(s);
		if (ok != null)
			return ok;
		if (s.startsWith(LayerKey.PREFIX) && db != null) {
			Layer l = db.getByKeyStr(Layer.class, s.substring(LayerKey.PREFIX.length()));
			return l == null ? null : new LayerKey(l);
		}
		return null;
	}

	public String getDescription(Key key) {
		return key == null ? "" : key.getDescription();
	}

	public DisplayInfoMap getDisplayInfoMap() {
		return mInfo;
	}

	public DevicePath getPath() {
		return mPath;
	}

	// ---- overrides

	protected boolean isOwnPath(DevicePath path) {
		return path == null || path.isEmpty() || (mPath != null && path.equals(mPath));
	}

	/**
	 * The override colorizer of path (a device instance); with create, made when missing. For the
	 * colorizer's own path (or null) this colorizer.
	 */
	public ViewColorizer getOverride(DevicePath path, boolean create) {
		if (mParent != null)
			return path == null || path.equals(mPath) ? this : mParent.getOverride(path, create);
		if (isOwnPath(path))
			return this;
		ViewColorizer o = mOverrides.get(path);
		if (o == null && create) {
			o = new ViewColorizer(new DevicePath(path), this, true);
			mOverrides.put(o.mPath, o);
		}
		return o;
	}

	/** The colorizer whose settings are asked first for path: the deepest override, else this. */
	protected DisplayInfo resolve(DevicePath path, Key key) {
		if (mParent == null && path != null && !mOverrides.isEmpty()) {
			DevicePath p = path;
			while (p != null && !p.isEmpty()) {
				ViewColorizer o = mOverrides.get(p);
				if (o != null) {
					DisplayInfo di = o.mInfo.get(key);
					if (di != null)
						return di;
				}
				p = p.getParent();
			}
		}
		return getInfo(key, true);
	}

	/** This colorizer's own entry of key; with create, made from the defaults when missing. */
	protected DisplayInfo getInfo(Key key, boolean create) {
		DisplayInfo di = mInfo.get(key);
		if (di != null || !create)
			return di;
		if (mParent != null) {
			DisplayInfo inherited = mParent.resolve(mPath.getParent(), key);
			di = new DisplayInfo(inherited);
		}
		else if (key instanceof ObjectKey)
			di = createDefaultInfo((ObjectKey) key);
		else if (key instanceof LayerKey)
			di = createDefaultInfo(((LayerKey) key).getLayer());
		else
			return null;
		mInfo.put(key, di);
		return di;
	}

	/**
	 * Drops the setting of key at path, so that path shows what its parent shows. At the
	 * colorizer's own path the key goes back to its default.
	 */
	public void removeDisplayInfo(DevicePath path, Key key) {
		if (key == null)
			return;
		ViewColorizer o = getOverride(path, false);
		if (o == null)
			return;
		if (o.mInfo.remove(key) != null) {
			if (o.mParent != null && o.mInfo.keySet().isEmpty())
				mOverrides.remove(o.mPath);
			fireKeyChange(key);
		}
	}

	// ---- colour and visibility of keys

	/**
	 * The colour of key at path; null when it is not displayed there unless always.
	 */
	public APatternColor getColor(DevicePath path, Key key, boolean always) {
		if (key == null)
			return null;
		DisplayInfo di = resolve(path, key);
		if (di == null)
			return null;
		return (always || di.mDisplay) ? di.mColor : null;
	}

	public APatternColor getColor(DevicePath path, Key key) {
		return getColor(path, key, false);
	}

	/** The colour of key at path when it is displayed, else null. */
	public APatternColor findColor(DevicePath path, Key key) {
		return getColor(path, key, false);
	}

	public boolean getDisplay(DevicePath path, Key key) {
		if (key == null)
			return false;
		DisplayInfo di = resolve(path, key);
		return di != null && di.mDisplay;
	}

	public void setColor(DevicePath path, Key key, Color c) {
		if (key == null || c == null)
			return;
		ViewColorizer vc = getOverride(path, true);
		DisplayInfo di = vc.getInfo(key, true);
		di.mColor = APatternColor.copy(c, di.mColor);
		fireKeyChange("Color:", key);
	}

	public void setColor(DevicePath path, Key key, APatternColor c) {
		if (key == null || c == null)
			return;
		ViewColorizer vc = getOverride(path, true);
		vc.getInfo(key, true).mColor = c;
		fireKeyChange("Color:", key);
	}

	public void setDisplay(DevicePath path, Key key, boolean display) {
		if (key == null)
			return;
		ViewColorizer vc = getOverride(path, true);
		DisplayInfo di = vc.getInfo(key, true);
		if (di.mDisplay == display)
			return;
		di.mDisplay = display;
		fireKeyChange("Visible:", key);
	}

	/**
	 * Script form (the view options issue it): shows or hides the key named keyStr at the path
	 * pathStr ("/" for the design) in the current design's colorizer.
	 */
	public static boolean setDisplay(String pathStr, String keyStr, boolean display) {
		Db db = OrbitIO.getCurDb();
		ViewColorizer vc = DesignSettings.getViewColorizer(db);
		if (vc == null) {
			ALog.logError("No view colorizer: there is no current design.");
			return false;
		}
		Key key = findKey(db, keyStr);
		if (key == null) {
			ALog.logError("Unknown view key '%s'.", keyStr);
			return false;
		}
		DevicePath path = null;
		if (pathStr != null && !pathStr.isEmpty() && !pathStr.equals(String.valueOf(DevicePath.SEP))) {
			path = DevicePath.fromString(db, pathStr);
			if (path == null) {
				ALog.logError("Unknown device path '%s'.", pathStr);
				return false;
			}
		}
		vc.setDisplay(path, key, display);
		OrbitIO.refreshViewsOf(db);
		return true;
	}

	// ---- layers

	public APatternColor getColor(DevicePath path, Layer l, boolean always) {
		if (l == null)
			return null;
		return getColor(path, getLayerKey(l, true), always);
	}

	public APatternColor getColor(DevicePath path, Layer l) {
		return getColor(path, l, false);
	}

	public boolean getDisplay(DevicePath path, Layer l) {
		return l != null && getDisplay(path, getLayerKey(l, true));
	}

	public boolean getDisplay(Layer l) {
		return getDisplay(null, l);
	}

	public void setDisplay(Layer l, boolean display) {
		if (l != null)
			setDisplay(null, getLayerKey(l, true), display);
	}

	public boolean isVisible(DevicePath path, Layer l) {
		return getDisplay(path, l);
	}

	public LayerShape.Filter getVisibleShapesFilter(DevicePath path) {
		return ls -> ls != null && ls.getLayer() != null && getDisplay(path, ls.getLayer());
	}

	// ---- objects

	/** The key that colours the device at the end of path, by its type. */
	protected ObjectKey getDeviceKey(Device d) {
		DeviceTemplate.Type t = d == null ? null : d.getType();
		if (t == DeviceTemplate.Type.DIE)
			return KDeviceDie;
		if (t == DeviceTemplate.Type.PACKAGEDDIE)
			return KDevicePackageDie;
		return KDevice;
	}

	/** The colour of the device at the end of path, null when devices of its kind are hidden. */
	public APatternColor getColor(DevicePath path) {
		if (path == null)
			return null;
		return getColor(path, getDeviceKey(path.getDevice()), false);
	}

	public APatternColor getColor(Connection c) {
		return getColor(null, KConnection, false);
	}

	public APatternColor getColor(DevicePath path, Bundle b) {
		return getColor(path, KBundle, false);
	}

	public APatternColor getColor(DevicePath path, SchedConn sc) {
		return getColor(path, KSchedConn, false);
	}

	public APatternColor getColor(DevicePath path, NamedGrid ng) {
		return getColor(path, KGrid, false);
	}

	/** The wire's layer colour, null when wires or its layer are hidden. */
	public APatternColor getColor(DevicePath path, Wire w) {
		if (w == null || !getDisplay(path, KWire))
			return null;
		return getColor(path, w.getLayer(), false);
	}

	public APatternColor getColor(DevicePath path, Metal m) {
		if (m == null || !getDisplay(path, KMetal))
			return null;
		return getColor(path, m.getLayer(), false);
	}

	/** The layer colour in the obstacle pattern, null when obstacles or the layer are hidden. */
	public APatternColor getColor(DevicePath path, Obstacle o, Layer l) {
		APatternColor oc = getColor(path, KObstacle, false);
		APatternColor lc = getColor(path, l, false);
		if (oc == null || lc == null)
			return null;
		return APatternColor.copy(lc.getColor(), oc);
	}

	/** The colour of the pin's shapes on l, null when pins (vias for a via) or l are hidden. */
	public APatternColor getColor(DevicePath path, PinInstance pi, PinTemplate pt, Layer l) {
		if (pt == null && pi != null)
			pt = pi.getPinTemplate();
		Key kind = pt != null && pt.isVia() ? KVia : KDevicePort;
		if (!getDisplay(path, kind))
			return null;
		return getColor(path, l, false);
	}

	public APatternColor getColor(DevicePath path, PinTemplate pt, Layer l) {
		return getColor(path, null, pt, l);
	}

	public APatternColor getTermColor(DevicePath path) {
		return getColor(path, KTerm, false);
	}

	public APatternColor getOriginColor(DevicePath path) {
		return getColor(path, KOrigin, false);
	}

	public APatternColor getSymLineColor(DevicePath path) {
		return getColor(path, KSymLine, false);
	}

	public APatternColor getCanvasColor() {
		return getColor(null, KDesignCanvas, true);
	}

	public boolean isVisible(DevicePath path, Bundle b) {
		return getDisplay(path, KBundle);
	}

	public boolean isVisible(DevicePath path, Obstacle o) {
		if (!getDisplay(path, KObstacle))
			return false;
		for (LayerShape ls : o.getLayerShapes())
			if (ls.getLayer() != null && getDisplay(path, ls.getLayer()))
				return true;
		return false;
	}

	public boolean isVisible(DevicePath path, PortTemplate port, Layer l) {
		PinTemplate pt = port == null ? null : port.getPinTemplate();
		return getColor(path, null, pt, l) != null;
	}

	public boolean isVisible(DevicePath path, NetObject obj, Layer l) {
		Key kind = getObjectKey(obj);
		if (kind != null && !getDisplay(path, kind))
			return false;
		return getDisplay(path, l);
	}

	/** The key that shows or hides objects of obj's kind, null for a kind with none. */
	protected Key getObjectKey(DbObject obj) {
		if (obj instanceof Wire)
			return KWire;
		if (obj instanceof Metal)
			return KMetal;
		if (obj instanceof Bundle)
			return KBundle;
		if (obj instanceof Connection)
			return KConnection;
		if (obj instanceof SchedConn)
			return KSchedConn;
		if (obj instanceof NamedGrid)
			return KGrid;
		if (obj instanceof Obstacle)
			return KObstacle;
		if (obj instanceof Text)
			return KText;
		if (obj instanceof PinInstance || obj instanceof PortTemplate || obj instanceof PinTemplate)
			return KDevicePort;
		return null;
	}

	/**
	 * Whether obj, seen at path, is shown: its kind must be shown, and an object on layers needs
	 * one shown layer. A Device's path ends with the device.
	 */
	public boolean isVisible(DevicePath path, DbObject obj) {
		if (obj == null)
			return false;
		if (obj instanceof Layer)
			return getDisplay(path, (Layer) obj);
		if (obj instanceof Device) {
			Device d = (Device) obj;
			DevicePath dp = path;
			if (dp == null || dp.isEmpty() || dp.getDevice() != d)
				dp = dp == null ? new DevicePath(d) : new DevicePath(dp, d);
			return getColor(dp) != null;
		}
		if (obj instanceof PinInstance) {
			PinInstance pi = (PinInstance) obj;
			PinTemplate pt = pi.getPinTemplate();
			if (!getDisplay(path, pt != null && pt.isVia() ? KVia : KDevicePort))
				return false;
			List<Layer> layers = new ArrayList<>();
			pi.getLayersInUse().forEach(layers::add);
			return layers.isEmpty() || layers.stream().anyMatch(l -> getDisplay(path, l));
		}
		if (obj instanceof PortTemplate) {
			PortTemplate port = (PortTemplate) obj;
			PinTemplate pt = port.getPinTemplate();
			if (!getDisplay(path, pt != null && pt.isVia() ? KVia : KDevicePort))
				return false;
			List<Layer> layers = port.getLayers();
			return layers == null || layers.isEmpty() || layers.stream().anyMatch(l -> getDisplay(path, l));
		}
		if (obj instanceof LayerShape)
			return ((LayerShape) obj).getLayer() == null || getDisplay(path, ((LayerShape) obj).getLayer());
		if (obj instanceof Obstacle)
			return isVisible(path, (Obstacle) obj);
		if (obj instanceof Wire)
			return getColor(path, (Wire) obj) != null;
		if (obj instanceof Metal)
			return getColor(path, (Metal) obj) != null;
		if (obj instanceof Text) {
			Layer l = ((Text) obj).getLayer();
			return getDisplay(path, KText) && (l == null || getDisplay(path, l));
		}
		Key kind = getObjectKey(obj);
		return kind == null || getDisplay(path, kind);
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public boolean isVisible(HierInst hi) {
		return hi != null && isVisible(hi.getPath(), (DbObject) hi.getDbObject());
	}

	// ---- visible pins

	/**
	 * The shown instance of a pin nearest to worldLoc (at most maxDist away) under the root of
	 * path, other than pin itself and those in exclude; null when none is that close.
	 */
	public HierInst<PinInstance> getClosestInst(PinInstance pin, DevicePath path, APoint2D worldLoc,
			SelSet exclude, long maxDist) {
		HierInst<PinInstance> best = null;
		long bestDist = maxDist;
		for (PinInstance pi : pin.getDb().getObjects(PinInstance.class)) {
			if (pi == pin || (exclude != null && exclude.contains(pi)))
				continue;
			for (DevicePath p : pi.getDevice().getHierarchicalInstances()) {
				if (path != null && !path.isEmpty() && p.getRoot() != path.getRoot())
					continue;
				long d = pi.getWorldLoc(p).distance(worldLoc);
				if (d <= bestDist && isVisible(p, pi)) {
					bestDist = d;
					best = HierInst.create(p, pi);
				}
			}
		}
		return best;
	}

	/** Every shown pin instance of the design by its world location "x,y". */
	public HashMap<String, HierInst<PinInstance>> getAllPinLocsMap(Db db) {
		HashMap<String, HierInst<PinInstance>> ret = new HashMap<>();
		DeviceTemplate design = Design.getDesign(db, false);
		for (PinInstance pi : db.getObjects(PinInstance.class)) {
			for (DevicePath p : pi.getDevice().getHierarchicalInstances()) {
				if (design != null && p.getRoot() != design)
					continue;
				if (!isVisible(p, pi))
					continue;
				APoint2D loc = pi.getWorldLoc(p);
				ret.put(String.format("%d,%d", loc.getX(), loc.getY()), HierInst.create(p, pi));
			}
		}
		return ret;
	}

	// ---- custom pin text

	public String getCustomPinText() {
		return mCustomPinText;
	}

	public void setCustomPinText(String text) {
		String old = mCustomPinText;
		mCustomPinText = text == null ? "" : text;
		mChange.firePropertyChange(PROP_CustomPinText, old, mCustomPinText);
	}

	/**
	 * The custom pin text for one pin: the text of the View Settings with {pin}, {port}, {device},
	 * {net}, {type} and {field:NAME} (a field of the pin instance, else of its pin template)
	 * replaced; null when there is no custom text.
	 */
	public String getTextForPin(PortTemplate port, PinInstance pi, DevicePath path) {
		if (mCustomPinText == null || mCustomPinText.isEmpty() || pi == null)
			return null;
		PinTemplate pt = pi.getPinTemplate();
		Net net = pi.getNet();
		StringBuilder sb = new StringBuilder();
		String s = mCustomPinText;
		int i = 0;
		while (i < s.length()) {
			int open = s.indexOf('{', i);
			int close = open < 0 ? -1 : s.indexOf('}', open);
			if (close < 0) {
				sb.append(s, i, s.length());
				break;
			}
			sb.append(s, i, open);
			String tok = s.substring(open + 1, close);
			String val;
			switch (tok) {
				case "pin":
					val = pi.getName();
					break;
				case "port":
					val = port == null ? "" : Integer.toString(port.getPortNum());
					break;
				case "device":
					val = pi.getDevice() == null ? "" : pi.getDevice().getName();
					break;
				case "net":
					val = net == null ? "" : net.getName();
					break;
				case "type":
					val = pt == null || pt.getType() == null ? "" : pt.getType().name();
					break;
				default:
					if (tok.startsWith("field:")) {
						String name = tok.substring(6);
						val = pi.getStringValue(name);
						if (val == null && pt != null)
							val = pt.getStringValue(name);
						if (val == null)
							val = "";
					}
					else
						val = "{" + tok + "}";
			}
			sb.append(val == null ? "" : val);
			i = close + 1;
		}
		return sb.toString();
	}

	// ---- flags

	protected boolean getFlag(String name) {
		Boolean b = mFlags.get(name);
		if (b == null)
			b = FLAG_DEFAULTS.getOrDefault(name, false);
		return b;
	}

	protected void setFlag(String name, boolean v) {
		boolean old = getFlag(name);
		mFlags.put(name, v);
		mChange.firePropertyChange(name, old, v);
	}

	/** The boolean settings by name (the View Settings dialog lists them). */
	public static Set<String> getFlagNames() {
		return Collections.unmodifiableSet(FLAG_DEFAULTS.keySet());
	}

	public boolean getFlagValue(String name) {
		return getFlag(name);
	}

	public void setFlagValue(String name, boolean v) {
		setFlag(name, v);
	}

	public boolean getShowDeviceNames() { return getFlag(PROP_ShowDeviceNames); }
	public void setShowDeviceNames(boolean v) { setFlag(PROP_ShowDeviceNames, v); }
	public boolean getShowPinNames() { return getFlag(PROP_ShowPinNames); }
	public void setShowPinNames(boolean v) { setFlag(PROP_ShowPinNames, v); }
	public boolean getShowPinNetNames() { return getFlag(PROP_ShowPinNetNames); }
	public void setShowPinNetNames(boolean v) { setFlag(PROP_ShowPinNetNames, v); }
	public boolean getShowPinTopmostNetNames() { return getFlag(PROP_ShowPinTopmostNetNames); }
	public void setShowPinTopmostNetNames(boolean v) { setFlag(PROP_ShowPinTopmostNetNames, v); }
	public boolean getShowCustomPinText() { return getFlag(PROP_ShowCustomPinText); }
	public void setShowCustomPinText(boolean v) { setFlag(PROP_ShowCustomPinText, v); }
	public boolean getShowDesignBounds() { return getFlag(PROP_ShowDesignBounds); }
	public void setShowDesignBounds(boolean v) { setFlag(PROP_ShowDesignBounds, v); }
	public boolean getShowDiffPair() { return getFlag(PROP_ShowDiffPair); }
	public void setShowDiffPair(boolean v) { setFlag(PROP_ShowDiffPair, v); }
	public boolean getShowFixedMarkers() { return getFlag(PROP_ShowFixedMarkers); }
	public void setShowFixedMarkers(boolean v) { setFlag(PROP_ShowFixedMarkers, v); }
	public boolean getShowSynthMarkers() { return getFlag(PROP_ShowSynthMarkers); }
	public void setShowSynthMarkers(boolean v) { setFlag(PROP_ShowSynthMarkers, v); }
	public boolean getShowRotationIndicators() { return getFlag(PROP_ShowRotationIndicators); }
	public void setShowRotationIndicators(boolean v) { setFlag(PROP_ShowRotationIndicators, v); }
	public boolean getShowTextualTransfom() { return getFlag(PROP_ShowTextualTransform); }
	public void setShowTextualTransfom(boolean v) { setFlag(PROP_ShowTextualTransform, v); }
	public boolean getShowWireVertices() { return getFlag(PROP_ShowWireVertices); }
	public void setShowWireVertices(boolean v) { setFlag(PROP_ShowWireVertices, v); }
	public boolean getHollowDevices() { return getFlag(PROP_HollowDevices); }
	public void setHollowDevices(boolean v) { setFlag(PROP_HollowDevices, v); }
	public boolean getHollowPins() { return getFlag(PROP_HollowPins); }
	public void setHollowPins(boolean v) { setFlag(PROP_HollowPins, v); }
	public boolean getHollowWires() { return getFlag(PROP_HollowWires); }
	public void setHollowWires(boolean v) { setFlag(PROP_HollowWires, v); }
	public boolean getHollowMetals() { return getFlag(PROP_HollowMetals); }
	public void setHollowMetals(boolean v) { setFlag(PROP_HollowMetals, v); }
	public boolean getHollowFloorplans() { return getFlag(PROP_HollowFloorplans); }
	public void setHollowFloorplans(boolean v) { setFlag(PROP_HollowFloorplans, v); }
	public boolean getUseSelectionColors() { return getFlag(PROP_UseSelectionColors); }
	public void setUseSelectionColors(boolean v) { setFlag(PROP_UseSelectionColors, v); }
	public boolean getUseArrowCursorForSelectModes() { return getFlag(PROP_UseArrowCursorForSelectModes); }
	public void setUseArrowCursorForSelectModes(boolean v) { setFlag(PROP_UseArrowCursorForSelectModes, v); }

	/** Texts, scheduled connections and interfaces are shown with their object keys. */
	public boolean getShowTexts() { return getDisplay(null, KText); }
	public boolean getShowSchedConns() { return getDisplay(null, KSchedConn); }
	public boolean getShowInterfaces() { return getDisplay(null, KInterface); }

	public int getMinDrawSize() {
		return mMinDrawSize;
	}

	public void setMinDrawSize(int pixels) {
		int old = mMinDrawSize;
		mMinDrawSize = Math.max(0, pixels);
		mChange.firePropertyChange(PROP_MinDrawSize, old, mMinDrawSize);
	}

	public boolean getUseClassicTheme() {
		return mUseClassicTheme;
	}

	/**
	 * Marks the classic theme on or off. Turning it off puts the colours the classic theme sets
	 * (canvas, connections, devices) and the hollow drawing back to this theme's defaults.
	 */
	public void setUseClassicTheme(boolean classic) {
		boolean old = mUseClassicTheme;
		if (old && !classic) {
			for (ObjectKey k : new ObjectKey[] {KDesignCanvas, KConnection, KDeviceDie, KDevicePackageDie, KDevice}) {
				DisplayInfo di = getInfo(k, true);
				di.mColor = createDefaultInfo(k).mColor;
			}
			for (String f : new String[] {PROP_HollowPins, PROP_HollowWires, PROP_HollowFloorplans,
					PROP_HollowDevices, PROP_HollowMetals})
				mFlags.put(f, FLAG_DEFAULTS.get(f));
		}
		mUseClassicTheme = classic;
		mChange.firePropertyChange(PROP_UseClassicTheme, old, classic);
	}

	// ---- change events

	/**
	 * Listeners get the flag name, or "Color:"/"Visible:" followed by the key's asString() (e.g.
	 * "Visible:LayerKey:S1|M1").
	 */
	public void addChangeListener(PropertyChangeListener l) {
		getChangeSupport().addPropertyChangeListener(l);
	}

	public void removeChangeListener(PropertyChangeListener l) {
		getChangeSupport().removePropertyChangeListener(l);
	}

	protected PropertyChangeSupport getChangeSupport() {
		if (mParent != null)
			return mParent.getChangeSupport();
		return mChange;
	}

	protected void fireKeyChange(String what, Key key) {
		getChangeSupport().firePropertyChange(what + key.asString(), null, key);
	}

	protected void fireKeyChange(Key key) {
		fireKeyChange("Color:", key);
		fireKeyChange("Visible:", key);
	}

	// ---- database listeners

	protected static final Map<Db, Boolean> sListenedDbs = new WeakHashMap<>();

	/**
	 * Keeps layer colours in step with the layers: when a layer's colour field changes, the
	 * colorizer of its design takes the new colour.
	 */
	public static void registerDbListeners() {
		Db.addDbListener(new Db.DbListenerAdapter() {
			@Override
			public void dbCreated(Db db) {
				listenTo(db);
			}

			@Override
			public void dbLoaded(Db db) {
				listenTo(db);
			}
		});
	}

	protected static synchronized void listenTo(Db db) {
		if (db == null || sListenedDbs.containsKey(db))
			return;
		DbClass dbc = db.getDbClass(Layer.class);
		if (dbc == null)
			return;
		sListenedDbs.put(db, Boolean.TRUE);
		dbc.addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (change.getField() == null || !"color".equals(change.getField().getName()))
					return;
				Object nv = change.getNewValue();
				if (!(nv instanceof Color) || !(change.getDbObject() instanceof Layer))
					return;
				Layer l = (Layer) change.getDbObject();
				ViewColorizer vc = DesignSettings.getViewColorizer(l.getDb());
				if (vc != null)
					vc.setColor(null, vc.getLayerKey(l, true), (Color) nv);
			}
		}, DbClass.DbObjectEventType.getUpdated());
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", getClass().getSimpleName(), mPath == null ? "" : mPath.toString());
	}
}
