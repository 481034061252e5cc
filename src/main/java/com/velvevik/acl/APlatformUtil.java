/*
 * Identifies the host operating system and the address width of the Java runtime from system
 * properties.
 */
package com.velvevik.acl;

import java.util.Locale;

public class APlatformUtil {

	/** The width of the Java runtime's addresses. */
	public enum DataModel {
		_32, _64, UNKNOWN
	}

	protected static String osName() {
		// Lower-cased with the root locale so the prefix tests match "Windows Server" as "windows
		// server" under any default locale.
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	public static boolean isWindowsPlatform() {
		return osName().startsWith("windows");
	}

	public static boolean isMacPlatform() {
		return osName().startsWith("mac");
	}

	public static boolean isLinuxPlatform() {
		return osName().startsWith("linux");
	}

	/**
	 * The operating system and architecture, e.g. "linux-amd64" or "windows-amd64".
	 */
	public static String getPlatformId() {
		String os = isWindowsPlatform() ? "windows" : isMacPlatform() ? "macos" : isLinuxPlatform() ? "linux" : osName().replace(' ', '_');
		return os + "-" + System.getProperty("os.arch", "unknown").toLowerCase(Locale.ROOT);
	}

	public static DataModel getDataModel() {
		String model = System.getProperty("sun.arch.data.model", "");
		if (model.equals("32")) {
			return DataModel._32;
		}
		if (model.equals("64")) {
			return DataModel._64;
		}
		// When that property is missing or holds something else, os.arch decides: "amd64" or
		// "aarch64" gives _64, while "x86" gives UNKNOWN, not _32.
		return System.getProperty("os.arch", "").contains("64") ? DataModel._64 : DataModel.UNKNOWN;
	}
}
