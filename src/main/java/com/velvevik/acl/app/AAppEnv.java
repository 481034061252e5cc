package com.velvevik.acl.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.velvevik.acl.ALog;

/**
 * The application's environment switches ("env"): named values that turn features on or choose
 * options. The switches that are set live in the user env file, one "NAME=value" line each; a
 * switch that is absent, or set to "false", is off.
 */
public class AAppEnv {

	public enum CATEGORY {
		UI("User Interface"), DISPLAY("Display"), DB("Database"), MISC("Miscellaneous");

		private final String mDesc;

		CATEGORY(String desc) {
			mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}
	}

	/**
	 * When a changed switch takes effect.
	 */
	public enum EFFECTIVE {
		IMMEDIATE("Now"), NEW_VIEW("New View"), RESTART("Restart");

		private final String mDesc;

		EFFECTIVE(String desc) {
			mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}
	}

	public enum TYPE {
		BOOLEAN, STRING, OPTION
	}

	/**
	 * One switch. Every switch registers itself, so {@link #getScheme()} lists it.
	 */
	public static class Env {
		protected final String mName;
		protected final String mDesc;
		protected final CATEGORY mCategory;
		protected final TYPE mType;
		protected final EFFECTIVE mEffective;
		protected final List<String> mOptions;
		protected final boolean mDebug;

		public Env(String name, String desc, CATEGORY category, TYPE type, EFFECTIVE effective, boolean debug,
				String... options) {
			mName = name;
			mDesc = desc;
			mCategory = category;
			mType = type;
			mEffective = effective;
			mDebug = debug;
			mOptions = Collections.unmodifiableList(Arrays.asList(options));
			synchronized (sEnvs) {
				sEnvs.add(this);
			}
		}

		public String getName() {
			return mName;
		}

		public String getDesc() {
			return mDesc;
		}

		public CATEGORY getCategory() {
			return mCategory;
		}

		public TYPE getType() {
			return mType;
		}

		public EFFECTIVE getEffective() {
			return mEffective;
		}

		/**
		 * @return The choices of an OPTION switch.
		 */
		public List<String> getOptions() {
			return mOptions;
		}

		/**
		 * @return True for switches shown only in debug mode.
		 */
		public boolean getDebug() {
			return mDebug;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	protected static final List<Env> sEnvs = new ArrayList<>();

	public static final Env UI_I18N = new Env("UI_I18N",
			"Translate the user interface with the language packs in the config directory's i18n folder.",
			CATEGORY.UI, TYPE.BOOLEAN, EFFECTIVE.RESTART, false);

	public static final Env UI_THEME_INNOVUS = new Env("UI_THEME_INNOVUS",
			"Use the Innovus look: its colors, cursors and status bar, and force its add-in on.", CATEGORY.UI,
			TYPE.BOOLEAN, EFFECTIVE.RESTART, false);

	/**
	 * @return Every registered switch by category, in category order.
	 */
	public static Map<CATEGORY, List<Env>> getScheme() {
		Map<CATEGORY, List<Env>> scheme = new LinkedHashMap<>();
		for (CATEGORY c : CATEGORY.values()) {
			scheme.put(c, new ArrayList<>());
		}
		synchronized (sEnvs) {
			for (Env e : sEnvs) {
				scheme.get(e.getCategory()).add(e);
			}
		}
		scheme.values().removeIf(List::isEmpty);
		return scheme;
	}

	/**
	 * @return The switches stored in an env file, by name; empty when the file does not exist.
	 */
	public static Map<String, String> load(File envFile) {
		Map<String, String> env = new TreeMap<>();
		if (envFile == null || !envFile.isFile()) {
			return env;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(envFile)) {
			p.load(in);
		} catch (IOException e) {
			ALog.logError(e, "Unable to read env file '%s'.", envFile.getPath());
			return env;
		}
		for (String name : p.stringPropertyNames()) {
			env.put(name, p.getProperty(name));
		}
		return env;
	}

	/**
	 * Writes the switches to the env file, replacing its content.
	 */
	public static boolean save(File envFile, Map<String, String> env) {
		File dir = envFile.getAbsoluteFile().getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			ALog.logError("Unable to create directory '%s' for env file.", dir.getPath());
			return false;
		}
		Properties p = new Properties();
		p.putAll(env);
		try (OutputStream out = new FileOutputStream(envFile)) {
			p.store(out, "Environment switches: NAME=value, one a line. A missing switch is off.");
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Unable to write env file '%s'.", envFile.getPath());
			return false;
		}
	}

	/**
	 * Applies edits to the env file: a null, false or empty value removes the switch, true sets
	 * it to "true", anything else is stored as text.
	 */
	public static boolean saveChange(File envFile, Map<Env, Object> change) {
		Map<String, String> env = load(envFile);
		for (Map.Entry<Env, Object> e : change.entrySet()) {
			if (e.getKey() == null) {
				continue;
			}
			String name = e.getKey().getName();
			Object v = e.getValue();
			if (v == null || Boolean.FALSE.equals(v) || v.toString().isEmpty()) {
				env.remove(name);
			} else {
				env.put(name, v.toString());
			}
		}
		return save(envFile, env);
	}
}
