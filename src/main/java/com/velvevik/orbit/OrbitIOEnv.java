package com.velvevik.orbit;

import java.util.List;
import java.util.Map;

import com.velvevik.acl.app.AAppEnv;

/**
 * OrbitIO's environment switches, on top of those of every application.
 */
public class OrbitIOEnv extends AAppEnv {

	public static final Env UI_THEME_DARK = new Env("UI_THEME_DARK",
			"Use the dark look and feel for the main window.", CATEGORY.UI, TYPE.BOOLEAN, EFFECTIVE.RESTART,
			false);

	public static final Env UI_DISABLE_START_PAGE = new Env("UI_DISABLE_START_PAGE",
			"Do not show the start page in the design area.", CATEGORY.UI, TYPE.BOOLEAN, EFFECTIVE.RESTART,
			false);

	public static final Env UI_EXTENDED = new Env("UI_EXTENDED",
			"Show the extended (experimental) menus and actions.", CATEGORY.UI, TYPE.BOOLEAN, EFFECTIVE.RESTART,
			true);

	public static final Env DISPLAY_CONN_CURVE = new Env("DISPLAY_CONN_CURVE",
			"Draw connections as curves instead of straight lines.", CATEGORY.DISPLAY, TYPE.BOOLEAN,
			EFFECTIVE.NEW_VIEW, false);

	public static final Env DB_CONSTRAINT_MGR = new Env("DB_CONSTRAINT_MGR",
			"Enable the constraint manager.", CATEGORY.DB, TYPE.BOOLEAN, EFFECTIVE.IMMEDIATE, true);

	/**
	 * @return Every switch of OrbitIO by category. Declared here so that calling it loads this
	 *         class and with it OrbitIO's switches.
	 */
	public static Map<CATEGORY, List<Env>> getScheme() {
		return AAppEnv.getScheme();
	}
}
