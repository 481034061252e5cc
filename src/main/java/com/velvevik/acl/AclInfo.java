package com.velvevik.acl;

/**
 * Library wide settings. Debug mode is on when set with setAclDebugMode or when the property
 * (or environment variable) "acl.debug" is "true".
 */
public class AclInfo {
	protected static volatile boolean sDebugMode = Boolean.parseBoolean(
			System.getProperty("acl.debug", System.getenv("acl.debug") == null ? "false" : System.getenv("acl.debug")));

	public static boolean getDebugMode() {
		return sDebugMode;
	}

	public static void setAclDebugMode(boolean on) {
		sDebugMode = on;
	}
}
