package com.velvevik.orbit;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.orbit.ui.core.ViewColorizer;

/**
 * Settings that belong to one open design but are not part of its data: the view colorizer (key
 * "ViewColorizer") and flags of dialogs. They live as long as the design is open and are not undone.
 */
public class DesignSettings {

	public static final String VIEW_COLORIZER = "ViewColorizer";

	private static final Map<Design, Map<String, Object>> sSettings = new WeakHashMap<>();

	private DesignSettings() {
	}

	//! the value of key for design when it is of class c, else null
	public static synchronized <T> T get(Design design, String key, Class<T> c) {
		if (design == null || key == null)
			return null;
		Map<String, Object> m = sSettings.get(design);
		Object v = m == null ? null : m.get(key);
		return c.isInstance(v) ? c.cast(v) : null;
	}

	//! the value of key for design, or dflt when it has none
	public static <T> T get(Design design, String key, Class<T> c, T dflt) {
		T v = get(design, key, c);
		return v == null ? dflt : v;
	}

	//! sets (value null: removes) the value of key for design
	public static synchronized void set(Design design, String key, Object value) {
		if (design == null || key == null)
			return;
		Map<String, Object> m = sSettings.computeIfAbsent(design, d -> new HashMap<>());
		if (value == null)
			m.remove(key);
		else
			m.put(key, value);
	}

	/**
	 * The view colorizer of the design of db; made (for the design path) and stored the first time
	 * it is asked for. Null when db is null or has no design.
	 */
	public static ViewColorizer getViewColorizer(Db db) {
		if (db == null)
			return null;
		Design design = Design.getDesign(db, false);
		if (design == null)
			return null;
		ViewColorizer vc = get(design, VIEW_COLORIZER, ViewColorizer.class);
		if (vc == null) {
			vc = ViewColorizer.createViewColorizer(db, Design.getDesignPath(db));
			set(design, VIEW_COLORIZER, vc);
		}
		return vc;
	}
}
