package com.velvevik.orbit;

import com.velvevik.acl.app.Settings;

/**
 * OrbitAddIn uses reflection.
 */
public class OrbitAddIn {
	/**
	 * "%%s" yields a literal %s, so the constant is "%s.Visible". For class com.x.Foo the setting
	 * name is "com.x.Foo.Visible".
	 */
	public static final String FMT_AI_VISIBLE = String.format("%%s.%s", "Visible");
	public static final String FMT_AI_ENABLED = String.format("%%s.%s", "Enabled");
	
	/**
	 * Check if the add-in is visiable and may be enabled.
	 * @param oi The add-in to be checked
	 * @return true if the add-in is visible
	 */
	public static boolean isVisible(OrbitIOInitializer oi) {
		String addInName = oi.getClass().getName();
		String settingName = String.format(FMT_AI_VISIBLE, addInName);
		// Read from the "AddIn" section. An add-in is visible unless a setting says otherwise, and
		// the stored value must be a Boolean to pass the cast.
		return (Boolean) Settings.get("AddIn", settingName, true);
	}

	/**
	 * Check if the add-in is enabled.
	 * @param oi The add-in to be checked
	 * @return true if the add-in is enabled
	 */
	public static boolean isEnabled(OrbitIOInitializer oi) {
		String addInName = oi.getClass().getName();
		String settingName = String.format(FMT_AI_ENABLED, addInName);
		// Unlike visibility, an add-in is disabled unless its setting is true.
		return (Boolean) Settings.get("AddIn", settingName, false);
	}

	/**
	 * Get the add-in's name.
	 * This will be the fully qualified class name.
	 * @param oi The add-in.
	 * @return The name.
	 */
	public static String getId(OrbitIOInitializer oi) {
		// The id is the class name, so all instances of one class share the same settings.
		return oi.getClass().getName();
	}

	/**
	 * Get the add-in's name.
	 * This will be the simply qualified class name.
	 * @param oi The add-in.
	 * @return The name.
	 */
	public static String getName(OrbitIOInitializer oi) {
		return oi.getClass().getSimpleName();
	}

	/**
	 * Get the add-in's name as defined by its creator or owner.
	 * This will default to the empty string if not set or not available.
	 * 
	 * This information is only available for adapters of OrbitIOInitializer such as OrbitApp.Plugin
	 * 
	 * @param oi The add-in.
	 * @return The name.
	 */
	public static String getUserName(OrbitIOInitializer oi) {
		// Non-plugin add-ins have no user name and get "".
		return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getName() : "";
	}

	/**
	 * Get the add-in's version as defined by its creator or owner.
	 * This will default to the empty string if not set or not available.
	 * 
	 * This information is only available for adapters of OrbitIOInitializer such as OrbitApp.Plugin
	 * 
	 * @param oi The add-in.
	 * @return The version.
	 */
	public static String getVersion(OrbitIOInitializer oi) {
		return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getVersion() : "";
	}

	/**
	 * Get the add-in's provider as defined by its creator or owner.
	 * This will default to the empty string if not set or not available.
	 * 
	 * This information is only available for adapters of OrbitIOInitializer such as OrbitApp.Plugin
	 * 
	 * @param oi The add-in.
	 * @return The provider.
	 */
	public static String getProvider(OrbitIOInitializer oi) {
		return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getProvider() : "";
	}

	/**
	 * Get the add-in's notes as defined by its creator or owner.
	 * This will default to the empty string if not set or not available.
	 * 
	 * This information is only available for adapters of OrbitIOInitializer such as OrbitApp.Plugin
	 * @param oi The add-in.
	 * @return The notes.
	 */
	public static String getNotes(OrbitIOInitializer oi) {
		return (oi instanceof OrbitApp.Plugin) ? ((OrbitApp.Plugin) oi).getNotes() : "";
	}

	/**
	 * Get a plugin description as defined by its creator or owner.
	 * @param oi the add-in
	 */
	public static String getDesc(OrbitIOInitializer oi) {
		// Example: "Plugin: com.x.Foo v1.2; Foo provided by Acme". An add-in that is not a plugin
		// gives "Addin: com.x.Foo".
		return (oi instanceof OrbitApp.Plugin) ? //
				String.format("Plugin: %s v%s; %s provided by %s", getId(oi), getVersion(oi), getUserName(oi), getProvider(oi)) //
				: String.format("Addin: %s", getId(oi));
	}
}
