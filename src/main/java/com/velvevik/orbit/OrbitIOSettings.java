package com.velvevik.orbit;

import java.awt.Color;

import com.velvevik.acl.db.std.PinTemplate;

/**
 * Choices and defaults of OrbitIO's preferences.
 */
public class OrbitIOSettings {

	/**
	 * The directory the application starts in (App setting "GUIStartDir").
	 */
	public enum AppStartDir {
		CWD, USERHOME, SPECIFIED
	}

	/**
	 * What is written on a pin whose net is unused or unconnected (NetDisplay settings).
	 */
	public enum NetDisplayTextOpt {
		Hide("Hide"), StaticText("Static Text"), TopmostNetName("Topmost Net Name");

		private final String mUserName;

		NetDisplayTextOpt(String userName) {
			mUserName = userName;
		}

		@Override
		public String toString() {
			return mUserName;
		}
	}

	public static final Color ND_NETUNUSED_COLOR_DFLT = Color.GRAY;
	public static final Color ND_UNCONNECTED_COLOR_DFLT = Color.RED;

	/**
	 * Pin types that selecting pins by default leaves out (UserPreferences
	 * "DefaultSelectIgnorePinTypes").
	 */
	public static final PinTemplate.Type[] DEFAULT_SELECT_IGNORE_PIN_TYPES_DEFAULT = { PinTemplate.Type.VIA,
			PinTemplate.Type.TOPOLOGYPOINT, PinTemplate.Type.WIREEND };
}
