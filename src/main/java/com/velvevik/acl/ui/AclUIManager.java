package com.velvevik.acl.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.UIManager;

/**
 * Appearance settings of the acl UI that are not Swing defaults (e.g. "JFX.Theme" for the
 * JavaFX parts). Each value is also put into UIManager, so Swing code can read it there.
 */
public class AclUIManager {

	protected static final Map<String, String> sValues = new ConcurrentHashMap<>();

	private AclUIManager() {
	}

	/** Sets key to value; null removes it. */
	public static void put(String key, String value) {
		if (value == null)
			sValues.remove(key);
		else
			sValues.put(key, value);
		UIManager.put(key, value);
	}

	public static String get(String key) {
		return sValues.get(key);
	}

	public static String get(String key, String dflt) {
		String v = sValues.get(key);
		return v == null ? dflt : v;
	}
}
