package com.velvevik.acl.app;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.google.gson.Gson;
import com.velvevik.acl.ALog;

/**
 * A named section of settings. Each section has three layers: the application defaults shipped
 * in the install's config directory ({@link Type#App}), the user's saved values in the user
 * config directory ({@link Type#User}) and values that last only for this run
 * ({@link Type#Session}). A lookup tries Session, then User, then App, then the caller's
 * default. A section is stored in the file "&lt;name&gt;Settings.xml".
 */
public class Settings {

	public enum Type {
		App, User, Session
	}

	/** System property that moves the user config directory (tests use it). */
	public static final String PROP_USER_CONF_DIR = "orbit.userConfDir";
	public static final String USER_CONF_DIR_NAME = ".OrbitIO";

	protected static final String EL_ROOT = "Settings";
	protected static final String EL_SETTING = "Setting";
	protected static final String ATTR_NAME = "name";
	protected static final String ATTR_CLASS = "class";

	protected static final Map<String, Settings> sSettings = new LinkedHashMap<>();
	protected static final Gson sGson = new Gson();
	protected static boolean sSaveOnExitInstalled = false;

	protected final String mName;
	protected final EnumMap<Type, LinkedHashMap<String, Object>> mValues = new EnumMap<>(Type.class);
	protected boolean mDirty = false;

	protected Settings(String name) {
		mName = name;
		for (Type t : Type.values()) {
			mValues.put(t, new LinkedHashMap<>());
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Directories and config files

	/**
	 * @return The directory holding the user's settings, startup.bsh and logs of settings
	 *         ("~/.OrbitIO"). It is created when missing.
	 */
	public static File getUserConfDir() {
		String prop = System.getProperty(PROP_USER_CONF_DIR);
		File dir = prop != null && !prop.isBlank() ? new File(prop)
				: new File(System.getProperty("user.home"), USER_CONF_DIR_NAME);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			ALog.logWarn("Unable to create the user config directory '%s'.", dir.getPath());
		}
		return dir;
	}

	/**
	 * @return The application config directory: the "AppConfigDir" setting when set, otherwise
	 *         "conf" in the install directory.
	 */
	public static File getConfDir() {
		String dir = getSettings("App").getSettingOfClass("AppConfigDir", String.class);
		if (dir != null && !dir.isBlank()) {
			return new File(dir);
		}
		return new File(AApp.getInstallDir(), "conf");
	}

	/**
	 * @return The named file or directory in the application config directory (it need not
	 *         exist).
	 */
	public static File getConfFile(String name) {
		return new File(getConfDir(), name);
	}

	/**
	 * @return The directories searched for config files, in order: the user config directory,
	 *         the application config directory, the install directory and the install's
	 *         resource folder.
	 */
	protected static List<File> getConfigSearchPath(boolean includeUser) {
		LinkedHashSet<File> dirs = new LinkedHashSet<>();
		if (includeUser) {
			dirs.add(getUserConfDir().getAbsoluteFile());
		}
		dirs.add(getConfDir().getAbsoluteFile());
		File install = AApp.getInstallDir().getAbsoluteFile();
		dirs.add(install);
		dirs.add(new File(install, "src/main/resources"));
		return new ArrayList<>(dirs);
	}

	/**
	 * @return Every readable file of that name in the config search path, the user's first.
	 */
	public static List<File> findConfigFiles(String name) {
		List<File> files = new ArrayList<>();
		File f = new File(name);
		if (f.isAbsolute()) {
			if (f.isFile()) {
				files.add(f);
			}
			return files;
		}
		for (File dir : getConfigSearchPath(true)) {
			f = new File(dir, name);
			if (f.isFile() && f.canRead()) {
				files.add(f);
			}
		}
		return files;
	}

	/**
	 * @return The first file of that name in the config search path (user config directory, then
	 *         the install), or null when there is none.
	 */
	public static File findConfigFile(String name) {
		List<File> files = findConfigFiles(name);
		return files.isEmpty() ? null : files.get(0);
	}

	/**
	 * @return Where a config file of that name is kept for a layer: in the user config directory
	 *         for User, in the application config directory for App; null for Session or no name.
	 *         The file need not exist.
	 */
	public static File getConfigFileLoc(String name, Type type) {
		if (name == null || name.isBlank()) {
			return null;
		}
		switch (type) {
		case User:
			return new File(getUserConfDir(), name);
		case App:
			return new File(getConfDir(), name);
		default:
			return null;
		}
	}

	/**
	 * @return The example file of that name from the install's "examples" directory, else from the
	 *         config search path, or null.
	 */
	public static File findExampleFile(String name) {
		File f = new File(new File(AApp.getInstallDir(), "examples"), name);
		if (f.isFile()) {
			return f;
		}
		return findConfigFile(name);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Sections

	/**
	 * @return The section of that name, read from its files on first use.
	 */
	public static synchronized Settings getSettings(String name) {
		Settings s = sSettings.get(name);
		if (s == null) {
			s = new Settings(name);
			sSettings.put(name, s);
			s.load();
			installSaveOnExit();
		}
		return s;
	}

	/**
	 * Unsaved user settings are written when the program ends.
	 */
	protected static void installSaveOnExit() {
		if (sSaveOnExitInstalled) {
			return;
		}
		sSaveOnExitInstalled = true;
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			List<Settings> all;
			synchronized (Settings.class) {
				all = new ArrayList<>(sSettings.values());
			}
			for (Settings s : all) {
				if (s.mDirty) {
					s.save();
				}
			}
		}, "SettingsSaveOnExit"));
	}

	public static <T> T get(String section, String name, T dflt) {
		return getSettings(section).getSetting(name, dflt);
	}

	/**
	 * @return The value of a section's setting if it is of that class, else null.
	 */
	public static <T> T getSettingOfClass(String section, String name, Class<T> cls) {
		return getSettings(section).getSettingOfClass(name, cls);
	}

	public static void set(String section, String name, Object value) {
		getSettings(section).putSetting(name, value);
	}

	/**
	 * Removes a setting from one layer, or from the user and session layers when type is null.
	 */
	public static void remove(String section, String name, Type type) {
		Settings s = getSettings(section);
		if (type == null) {
			s.removeSetting(name);
		} else {
			s.removeSetting(name, type);
		}
	}

	public static boolean save(String section) {
		return getSettings(section).save();
	}

	public String getName() {
		return mName;
	}

	public String getSettingsFileName() {
		return mName + "Settings.xml";
	}

	protected File getUserFile() {
		return new File(getUserConfDir(), getSettingsFileName());
	}

	protected void load() {
		// Application defaults come from the install, never from the user directory.
		for (File dir : getConfigSearchPath(false)) {
			File f = new File(dir, getSettingsFileName());
			if (f.isFile()) {
				readFile(Type.App, f);
				break;
			}
		}
		File uf = getUserFile();
		if (uf.isFile()) {
			readFile(Type.User, uf);
		}
		mDirty = false;
	}

	protected void readFile(Type type, File f) {
		try (InputStream in = new FileInputStream(f)) {
			read(type, in);
		} catch (Exception e) {
			ALog.logWarn(e, "Unable to read settings file '%s'.", f.getPath());
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Values

	/**
	 * @return The value from the session, user or application layer, or dflt. A stored value of
	 *         another type than dflt gives dflt (numbers are converted).
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T getSetting(String name, T dflt) {
		Object v = lookup(name);
		if (v == null) {
			return dflt;
		}
		if (dflt == null) {
			return (T) v;
		}
		Class<?> want = dflt instanceof Enum ? ((Enum<?>) dflt).getDeclaringClass() : dflt.getClass();
		if (want.isInstance(v)) {
			return (T) v;
		}
		if (v instanceof Number && dflt instanceof Number) {
			Object n = convertNumber((Number) v, want);
			if (n != null) {
				return (T) n;
			}
		}
		if (v instanceof String && !(dflt instanceof String)) {
			Object parsed = decode(want.getName(), (String) v);
			if (want.isInstance(parsed)) {
				return (T) parsed;
			}
		}
		return dflt;
	}

	/**
	 * @return The value if it is of that class, else null.
	 */
	public synchronized <T> T getSettingOfClass(String name, Class<T> cls) {
		Object v = lookup(name);
		return cls.isInstance(v) ? cls.cast(v) : null;
	}

	/**
	 * @return The value of one layer if it is of that class, else null.
	 */
	public synchronized <T> T getSettingOfClass(String name, Type type, Class<T> cls) {
		Object v = mValues.get(type).get(name);
		return cls.isInstance(v) ? cls.cast(v) : null;
	}

	protected Object lookup(String name) {
		for (Type t : new Type[] { Type.Session, Type.User, Type.App }) {
			Object v = mValues.get(t).get(name);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	protected static Object convertNumber(Number n, Class<?> cls) {
		if (cls == Integer.class) {
			return n.intValue();
		} else if (cls == Long.class) {
			return n.longValue();
		} else if (cls == Double.class) {
			return n.doubleValue();
		} else if (cls == Float.class) {
			return n.floatValue();
		} else if (cls == Short.class) {
			return n.shortValue();
		} else if (cls == Byte.class) {
			return n.byteValue();
		}
		return null;
	}

	/**
	 * Stores a user setting; a null value removes it.
	 */
	public void putSetting(String name, Object value) {
		putSetting(name, value, Type.User);
	}

	public synchronized void putSetting(String name, Object value, Type type) {
		if (value == null) {
			removeSetting(name, type);
			return;
		}
		mValues.get(type).put(name, value);
		if (type == Type.User) {
			mDirty = true;
		}
	}

	/**
	 * Removes the setting from the user and session layers; the application default stays.
	 */
	public synchronized void removeSetting(String name) {
		removeSetting(name, Type.Session);
		removeSetting(name, Type.User);
	}

	public synchronized void removeSetting(String name, Type type) {
		if (mValues.get(type).remove(name) != null && type == Type.User) {
			mDirty = true;
		}
	}

	public synchronized void removeAll(Type type) {
		if (!mValues.get(type).isEmpty() && type == Type.User) {
			mDirty = true;
		}
		mValues.get(type).clear();
	}

	/**
	 * @return The names of the settings in one layer, or in all layers when type is null.
	 */
	public synchronized Set<String> getSettingNames(Type type) {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (Type t : Type.values()) {
			if (type == null || type == t) {
				names.addAll(mValues.get(t).keySet());
			}
		}
		return Collections.unmodifiableSet(names);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Storage

	/**
	 * Writes the user layer to the section's file in the user config directory.
	 */
	public synchronized boolean save() {
		File f = getUserFile();
		File dir = f.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			ALog.logError("Unable to create settings directory '%s'.", dir.getPath());
			return false;
		}
		try (OutputStream out = new FileOutputStream(f)) {
			save(Type.User, out);
			mDirty = false;
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Unable to save settings file '%s'.", f.getPath());
			return false;
		}
	}

	/**
	 * Writes one layer to its file: User to the user config directory, App to the application
	 * config directory. Session settings are never written.
	 */
	public synchronized boolean save(Type type) {
		if (type == Type.User) {
			return save();
		}
		File f = getConfigFileLoc(getSettingsFileName(), type);
		if (f == null) {
			ALog.logWarn("Settings '%s' of type %s are not saved.", mName, type);
			return false;
		}
		File dir = f.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			ALog.logError("Unable to create settings directory '%s'.", dir.getPath());
			return false;
		}
		try (OutputStream out = new FileOutputStream(f)) {
			save(type, out);
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Unable to save settings file '%s'.", f.getPath());
			return false;
		}
	}

	/**
	 * Writes one layer as XML to the stream, which is left open.
	 */
	public synchronized void save(Type type, OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(EL_ROOT);
			root.setAttribute(ATTR_NAME, mName);
			doc.appendChild(root);
			for (Map.Entry<String, Object> e : mValues.get(type).entrySet()) {
				Element el = doc.createElement(EL_SETTING);
				el.setAttribute(ATTR_NAME, e.getKey());
				Object v = e.getValue();
				Class<?> cls = v instanceof Enum ? ((Enum<?>) v).getDeclaringClass() : v.getClass();
				el.setAttribute(ATTR_CLASS, cls.getName());
				el.setTextContent(encode(v));
				root.appendChild(el);
			}
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(String.format("Unable to write settings '%s'.", mName), e);
		}
	}

	/**
	 * Reads settings XML from the stream into one layer, adding to what it holds.
	 */
	public synchronized void read(Type type, InputStream in) throws IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(String.format("Invalid settings for '%s'.", mName), e);
		}
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (!(n instanceof Element) || !EL_SETTING.equals(n.getNodeName())) {
				continue;
			}
			Element el = (Element) n;
			String name = el.getAttribute(ATTR_NAME);
			Object v = decode(el.getAttribute(ATTR_CLASS), el.getTextContent());
			if (v == null) {
				ALog.logWarn("Setting '%s.%s' of class '%s' could not be read, it is ignored.", mName, name,
						el.getAttribute(ATTR_CLASS));
				continue;
			}
			mValues.get(type).put(name, v);
		}
		if (type == Type.User) {
			mDirty = true;
		}
	}

	protected static String encode(Object v) {
		if (v instanceof String || v instanceof Boolean || v instanceof Number || v instanceof Character) {
			return v.toString();
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		if (v instanceof Rectangle) {
			Rectangle r = (Rectangle) v;
			return String.format("%d,%d,%d,%d", r.x, r.y, r.width, r.height);
		}
		return sGson.toJson(v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static Object decode(String clsName, String text) {
		try {
			Class<?> cls = clsName == null || clsName.isEmpty() ? String.class
					: Class.forName(clsName, false, Settings.class.getClassLoader());
			if (cls == String.class) {
				return text;
			} else if (cls == Boolean.class) {
				return Boolean.valueOf(text.trim());
			} else if (cls == Integer.class) {
				return Integer.valueOf(text.trim());
			} else if (cls == Long.class) {
				return Long.valueOf(text.trim());
			} else if (cls == Double.class) {
				return Double.valueOf(text.trim());
			} else if (cls == Float.class) {
				return Float.valueOf(text.trim());
			} else if (cls == Short.class) {
				return Short.valueOf(text.trim());
			} else if (cls == Byte.class) {
				return Byte.valueOf(text.trim());
			} else if (cls == Character.class) {
				return text.isEmpty() ? null : text.charAt(0);
			} else if (cls.isEnum()) {
				return Enum.valueOf((Class<Enum>) cls, text.trim());
			} else if (cls == Rectangle.class) {
				String[] p = text.trim().split(",");
				return new Rectangle(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
						Integer.parseInt(p[2].trim()), Integer.parseInt(p[3].trim()));
			}
			return sGson.fromJson(text, cls);
		} catch (Exception e) {
			ALog.logDebug(e, "Unable to decode setting value of class '%s'.", clsName);
			return null;
		}
	}
}
