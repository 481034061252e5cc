package com.velvevik.acl.app;

import java.awt.Window;
import java.io.File;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AMultiMap;

/**
 * Base of an application: the application singleton, its main window, its install directory and
 * its environment switches ({@link AAppEnv}).
 */
public class AApp {

	/** System property naming the install directory; the start script sets it. */
	public static final String PROP_INSTALL_DIR = "orbit.installDir";

	protected static AApp sApp = null;
	protected static File sInstallDir = null;

	protected Window mMainWin = null;

	/** The environment switches that are set, by name. */
	protected final Map<String, String> mEnv = new TreeMap<>();

	public static AApp getApp() {
		return sApp;
	}

	public static void setApp(AApp app) {
		sApp = app;
	}

	/**
	 * @return The install directory: the "orbit.installDir" system property, else the folder
	 *         holding the application's classes (the checkout for "target/classes"), else the
	 *         working directory.
	 */
	public static synchronized File getInstallDir() {
		if (sInstallDir != null) {
			return sInstallDir;
		}
		String prop = System.getProperty(PROP_INSTALL_DIR);
		if (prop != null && !prop.isBlank()) {
			sInstallDir = new File(prop).getAbsoluteFile();
			return sInstallDir;
		}
		File dir = null;
		try {
			File code = new File(AApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// target/classes or a jar in target/ or lib/: the install is two levels up or one.
			File parent = code.getParentFile();
			if (code.isDirectory() && parent != null && parent.getName().equals("target")) {
				dir = parent.getParentFile();
			} else if (code.isFile() && parent != null) {
				dir = parent.getName().equals("lib") || parent.getName().equals("target") ? parent.getParentFile()
						: parent;
			}
		} catch (URISyntaxException | SecurityException | NullPointerException e) {
			ALog.logDebug(e, "Unable to locate the application's code.");
		}
		if (dir == null) {
			dir = new File(System.getProperty("user.dir"));
		}
		sInstallDir = dir.getAbsoluteFile();
		return sInstallDir;
	}

	public static boolean isOSX() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Parses "name=value" arguments; a bare "name" (leading dashes dropped) counts as
	 * "name=true". A later value of a name replaces an earlier one.
	 */
	public static Map<String, String> parseCmdLineArgs(String[] args) {
		Map<String, String> result = new LinkedHashMap<>();
		if (args == null) {
			return result;
		}
		for (String arg : args) {
			String[] nv = splitArg(arg);
			if (nv != null) {
				result.put(nv[0], nv[1]);
			}
		}
		return result;
	}

	/**
	 * Like {@link #parseCmdLineArgs(String[])}, but a name given several times keeps every value.
	 */
	public static AMultiMap<String, String> parseCmdLineArgsEx(String[] args) {
		AMultiMap<String, String> result = new AMultiMap<>();
		if (args == null) {
			return result;
		}
		for (String arg : args) {
			String[] nv = splitArg(arg);
			if (nv != null) {
				result.put(nv[0], nv[1]);
			}
		}
		return result;
	}

	protected static String[] splitArg(String arg) {
		if (arg == null) {
			return null;
		}
		String a = arg.trim();
		while (a.startsWith("-")) {
			a = a.substring(1);
		}
		if (a.isEmpty()) {
			return null;
		}
		int eq = a.indexOf('=');
		if (eq < 0) {
			return new String[] { a, "true" };
		}
		return new String[] { a.substring(0, eq), a.substring(eq + 1) };
	}

	public Window getMainWin() {
		return mMainWin;
	}

	public void setMainWin(Window w) {
		mMainWin = w;
	}

	public String getName() {
		return getName(false);
	}

	public String getName(boolean fullName) {
		return getClass().getSimpleName();
	}

	public String getVersion() {
		return ABuildInfo.getVersion();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Environment switches

	/**
	 * @return True when the switch is set to anything but "false".
	 */
	public boolean hasEnv(String name) {
		String v = mEnv.get(name);
		return v != null && !v.equalsIgnoreCase("false");
	}

	public boolean hasEnv(AAppEnv.Env env) {
		return env != null && hasEnv(env.getName());
	}

	/**
	 * @return The value of the switch, or null when it is not set.
	 */
	public String getEnv(String name) {
		return mEnv.get(name);
	}

	public String getEnv(AAppEnv.Env env) {
		return env == null ? null : getEnv(env.getName());
	}

	public void setEnv(String name, String value) {
		if (value == null) {
			unsetEnv(name);
		} else {
			mEnv.put(name, value);
		}
	}

	public void unsetEnv(String name) {
		mEnv.remove(name);
	}
}
