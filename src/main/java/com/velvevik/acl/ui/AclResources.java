/*
 * Holds shared file filters for design and script files, plus icons that are loaded once, when the
 * class initializes, through getIcon.
 */
package com.velvevik.acl.ui;

import javax.swing.Icon;

import com.velvevik.acl.AFileFilter;

/**
 * Shared icons and file filters. Icons are loaded from res/ beside this class; a missing one
 * is blank.
 */
public class AclResources {

	public static final AFileFilter OIO_FILE_FILTER = new AFileFilter("oio", "OrbitIO Designs");
	public static final AFileFilter SCRIPT_FILE_FILTER = new AFileFilter("ojs", "OrbitIO Scripts");
	public static final AFileFilter ALL_SCRIPT_FILE_FILTER = new AFileFilter(new String[] { "ojs", "bsh", "tjs" },
			"All Scripts");

	/**
	 * These are built on first use of the class, so each image is read once and every user shares
	 * the same Icon instance.
	 */
	public static final Icon ICON_ORBIT = getIcon("iconOrbit.png");
	public static final Icon ICON_UNKNOWN = getIcon("iconUnknown.png");
	public static final Icon ICON_COLLAPSE = getIcon("iconCollapse.png");
	public static final Icon ICON_LOG_FILE = getIcon("iconLogFile.png");
	public static final Icon ICON_OJS_FILE = getIcon("iconOjsFile.png");

	private AclResources() {
	}

	public static Icon getIcon(String name) {
		// Public, so other code can load further images from the same res/ folder.
		return UIUtil.getIcon(AclResources.class, "res/" + name);
	}
}
