package com.velvevik.orbit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.app.AAppGuiWS;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.lic.LSession;

/**
 * The OrbitIO application without its window: the product, the open designs and the current one,
 * the command processor with OrbitIO's script commands, the environment switches and the
 * session's logs.
 */
public abstract class OrbitApp extends AApp {

	/** Version of the design database this build reads and writes. */
	public static final Db.Version DBVERSION = new Db.Version(1, 0);

	public static final String APP_NAME = "OrbitIO";
	public static final String ENV_FILE_NAME = APP_NAME + ".env";
	public static final String COMMAND_HISTORY_FILE = "CommandHistory.bsh";
	public static final String PROP_DEV_MODE = "OrbitIO.devMode";
	public static final String PROP_PROTOTYPE_MODE = "OrbitIO.prototypeMode";
	public static final String PROP_SUPPRESS_WARNING_DIALOGS = "OrbitIO.suppressWarningDialogs";

	/**
	 * The products that can be run; each is licensed by its feature.
	 */
	public enum Product {
		SystemPlanner("System Planner", "OrbitIO_SystemPlanner", "SystemPlanner");

		public final String mFeature;
		private final String mDisplayName;
		private final String mConfigName;

		Product(String displayName, String feature, String configName) {
			mDisplayName = displayName;
			mFeature = feature;
			mConfigName = configName;
		}

		public String getDisplayName() {
			return mDisplayName;
		}

		/**
		 * @return The prefix of the product's workspace configuration "&lt;name&gt;WS.xml".
		 */
		public String getConfigName() {
			return mConfigName;
		}
	}

	/**
	 * An extension that registers itself ({@link #registerPlugin(Plugin)}) and describes itself.
	 */
	public interface Plugin extends OrbitIOInitializer {
		String getName();

		String getVersion();

		String getProvider();

		String getNotes();
	}

	/**
	 * Told when another design becomes the current one.
	 */
	public interface CurrentDbListener {
		void currentDbChanged(Db newDb);
	}

	/**
	 * While open, changes made to designs outside of recorded commands are not warned about.
	 */
	public static final class ChangeWarningSilencer implements AutoCloseable {
		private boolean mClosed = false;

		private ChangeWarningSilencer() {
			synchronized (OrbitApp.class) {
				++sChangeWarningSilence;
			}
		}

		@Override
		public void close() {
			if (mClosed) {
				return;
			}
			mClosed = true;
			synchronized (OrbitApp.class) {
				--sChangeWarningSilence;
			}
			OrbitApp app = getApp();
			if (app != null) {
				app.rebaselineDbChanges();
			}
		}
	}

	protected static int sChangeWarningSilence = 0;
	protected static final Pattern DBID_COUNT = Pattern.compile("^(.*)\\[(\\d+)\\]$");

	protected Cp mCp = null;
	protected Product mProduct = null;
	protected LSession mLSession = null;
	protected String mLVersion = null;
	protected boolean mAllowGui = false;
	protected ALog.ALogFile mDefaultLogFile = null;
	protected File mCommandLogFile = null;
	protected String mAppCwd = System.getProperty("user.dir");

	protected Db mCurrentDb = null;
	protected final List<Db> mOpenDbs = new ArrayList<>();
	protected final Map<String, Db> mPath2Db = new HashMap<>();
	protected final List<CurrentDbListener> mCurrentDbListeners = new ArrayList<>();
	protected final List<Plugin> mPlugins = new ArrayList<>();

	/** History size of each design at the end of the last recorded command. */
	protected final Map<Db, Integer> mDbHistorySizes = new WeakHashMap<>();

	public static OrbitApp getApp() {
		AApp app = AApp.getApp();
		return app instanceof OrbitApp ? (OrbitApp) app : null;
	}

	public abstract AAppGuiWS getWorkspace();

	public abstract void refreshCurrentView(boolean now);

	public void refreshCurrentView() {
		refreshCurrentView(false);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Identity and build

	@Override
	public String getName() {
		return getName(false);
	}

	@Override
	public String getName(boolean fullName) {
		if (fullName && mProduct != null) {
			return String.format("%s %s", APP_NAME, mProduct.getDisplayName());
		}
		return APP_NAME;
	}

	/**
	 * @return The product release, for example "17.2".
	 */
	@Override
	public String getVersion() {
		return ABuildInfo.getRelease();
	}

	public String getBuildVersion() {
		return ABuildInfo.getVersion();
	}

	public Date getBuildTimestamp() {
		return ABuildInfo.getTimestamp();
	}

	/**
	 * @return One line naming the application, release, build and build time.
	 */
	public String getBuildInfo() {
		return String.format("%s %s build %s (%s)", getName(true), getVersion(), getBuildVersion(),
				getBuildTimestamp());
	}

	public String getCopyright() {
		return String.format("Copyright (c) 2012-%tY Velvevik. All rights reserved.", getBuildTimestamp());
	}

	/**
	 * @return A description of the running application: build, product, Java, system and the
	 *         directories and logs in use.
	 */
	public String getAppInfo() {
		StringBuilder sb = new StringBuilder();
		String nl = System.lineSeparator();
		sb.append(getBuildInfo()).append(nl);
		sb.append("Product: ").append(getProductName()).append(nl);
		sb.append("Java: ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(")").append(nl);
		sb.append("System: ").append(System.getProperty("os.name")).append(' ')
				.append(System.getProperty("os.version")).append(' ').append(System.getProperty("os.arch"))
				.append(nl);
		sb.append("Install directory: ").append(getInstallDir()).append(nl);
		sb.append("User config directory: ").append(Settings.getUserConfDir()).append(nl);
		if (mDefaultLogFile != null && mDefaultLogFile.getFile() != null) {
			sb.append("Message log: ").append(mDefaultLogFile.getFile().getAbsolutePath()).append(nl);
		}
		if (mCommandLogFile != null) {
			sb.append("Command log: ").append(mCommandLogFile.getAbsolutePath()).append(nl);
		}
		return sb.toString();
	}

	public Product getProduct() {
		return mProduct;
	}

	public String getProductName() {
		return mProduct == null ? "" : mProduct.getDisplayName();
	}

	/**
	 * @return The version the license system is asked for.
	 */
	public static String getAppLVersion() {
		return ABuildInfo.getRelease();
	}

	public void setLSession(LSession lsess) {
		mLSession = lsess;
	}

	/**
	 * @return True when running from a source checkout (or with -DOrbitIO.devMode=true).
	 */
	public static boolean isDevMode() {
		return Boolean.getBoolean(PROP_DEV_MODE) || new File(getInstallDir(), "pom.xml").isFile();
	}

	/**
	 * @return True when prototype features are on (-DOrbitIO.prototypeMode=true).
	 */
	public static boolean isPrototypeMode() {
		return Boolean.getBoolean(PROP_PROTOTYPE_MODE);
	}

	/**
	 * @return The user's directory of settings, startup.bsh and command history.
	 */
	public File getConfigDir() {
		return Settings.getUserConfDir();
	}

	public ALog.ALogFile getDefaultLogFile() {
		return mDefaultLogFile;
	}

	public File getCmdLogFile() {
		return mCommandLogFile;
	}

	/**
	 * Sets the directory that relative paths of commands and scripts start from.
	 */
	public void setAppCwd(String dir) {
		if (dir == null) {
			return;
		}
		File d = new File(dir);
		mAppCwd = (d.isDirectory() ? d : d.getAbsoluteFile().getParentFile()).getAbsolutePath();
		if (mCp != null) {
			mCp.setInterpreterValue("bsh.cwd", mAppCwd);
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Environment switches

	/**
	 * @return The user's env file in the user config directory.
	 */
	public static File getUserEnvFile() {
		return new File(Settings.getUserConfDir(), ENV_FILE_NAME);
	}

	/**
	 * Writes an env file with no switch set.
	 */
	public static void createDefaultEnv() {
		AAppEnv.save(getUserEnvFile(), new HashMap<>());
	}

	/**
	 * Loads the app's switches from the user env file, creating the file when missing.
	 */
	public static void setupEnv(OrbitApp app) {
		File f = getUserEnvFile();
		if (!f.isFile()) {
			createDefaultEnv();
		}
		app.mEnv.clear();
		app.mEnv.putAll(AAppEnv.load(f));
	}

	/**
	 * Writes the app's switches to the user env file.
	 */
	public boolean saveEnv() {
		return AAppEnv.save(getUserEnvFile(), mEnv);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Command processor

	public Cp getCp() {
		return mCp;
	}

	/**
	 * Takes the command processor, binds this application to the script name "OrbitIO" (so
	 * scripts call "OrbitIO.openDesign(...)") and defines OrbitIO's script commands curDb(),
	 * curDesign(), curSelection() and exit().
	 */
	protected void initCpEnv() {
		if (mCp == null) {
			mCp = Cp.getCp();
		}
		Cp.setCp(mCp);
		mCp.setInterpreterValue("bsh.cwd", mAppCwd);
		mCp.setInterpreterValue(APP_NAME, this);
		String env = String.join("\n", //
				"import com.velvevik.acl.*;", //
				"import com.velvevik.acl.app.*;", //
				"import com.velvevik.acl.cp.*;", //
				"import com.velvevik.acl.db.*;", //
				"import com.velvevik.acl.db.std.*;", //
				"import com.velvevik.acl.geom.*;", //
				"import com.velvevik.orbit.*;", //
				"import com.velvevik.orbit.cmd.*;", //
				"import com.velvevik.orbit.iov.*;", //
				"import com.velvevik.orbit.ui.*;", //
				"curDb() { return com.velvevik.orbit.OrbitApp.getCurDb(); }", //
				"curDesign() { return com.velvevik.orbit.OrbitApp.getCurDesign(); }", //
				"curSelection() { d = com.velvevik.orbit.OrbitApp.getCurDesign(); return d == null ? null : d.getCurSelection(); }", //
				"exportDiePackageMapping(diePath, file) { com.velvevik.orbit.export.DiePackageNetMapping.exportCSV(diePath, file); }", //
				"NetMapExportCsv(file, exportNetUnused) { return com.velvevik.orbit.cmd.NetCmd.exportNetMapCsv(curDb(), file, exportNetUnused); }", //
				"createDefaultNets(path) { return com.velvevik.orbit.cmd.NetCmd.createDefaultNets(path, false); }", //
				"createDefaultNets(path, onlyIOPads) { return com.velvevik.orbit.cmd.NetCmd.createDefaultNets(path, onlyIOPads); }", //
				"exit() { com.velvevik.orbit.OrbitIO.exit(); }");
		mCp.eval(env);
	}

	/**
	 * Appends every recorded command to the command history in the user config directory,
	 * which keeps the last "App.CommandHistorySize" commands (default 1000) across sessions.
	 */
	protected void initAutoCommandHistory() {
		File hist = new File(getConfigDir(), COMMAND_HISTORY_FILE);
		int max = Settings.get("App", "CommandHistorySize", 1000);
		if (hist.isFile()) {
			try {
				List<String> lines = Files.readAllLines(hist.toPath());
				if (lines.size() > max) {
					Files.write(hist.toPath(), lines.subList(lines.size() - max, lines.size()));
				}
			} catch (IOException e) {
				ALog.logWarn(e, "Unable to trim the command history '%s'.", hist.getPath());
			}
		}
		mCp.addListener(new Cp.Listener() {
			@Override
			public void cmdStart(String cmd, boolean record) {
				if (!record) {
					return;
				}
				try {
					Files.write(hist.toPath(), (cmd.replace('\n', ' ') + System.lineSeparator())
							.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
							StandardOpenOption.APPEND);
				} catch (IOException e) {
					ALog.logDebug(e, "Unable to add to the command history '%s'.", hist.getPath());
				}
			}

			@Override
			public void cmdEnd(String cmd, boolean record) {
			}
		});
	}

	/**
	 * Reports slow commands: a recorded command taking longer than "App.SlowCommandMillis"
	 * (default 5000) is logged with its time; in debug mode every command's time is.
	 */
	protected void initProfilers() {
		long slowMs = Settings.get("App", "SlowCommandMillis", 5000L);
		mCp.addListener(new Cp.Listener() {
			private long mStart = 0;

			@Override
			public void cmdStart(String cmd, boolean record) {
				mStart = System.nanoTime();
			}

			@Override
			public void cmdEnd(String cmd, boolean record) {
				long ms = (System.nanoTime() - mStart) / 1000000L;
				if (ms >= slowMs) {
					ALog.logInfo("Command took %.1f s: %s", ms / 1000.0, cmd);
				} else {
					ALog.logDebug("Command took %d ms: %s", ms, cmd);
				}
			}
		});
	}

	// ////////////////////////////////////////////////////////////////////////
	// Design change monitor

	/**
	 * Warns when a design changed between recorded commands: such a change is not in the command
	 * log, so replaying the log does not repeat it. {@link #suppressDbChangeMonitorWarnings()}
	 * silences the warning for changes made on purpose outside commands.
	 */
	protected void initDbChangeMonitor() {
		mCp.addListener(new Cp.Listener() {
			@Override
			public void cmdStart(String cmd, boolean record) {
				checkDbChanges();
			}

			@Override
			public void cmdEnd(String cmd, boolean record) {
				rebaselineDbChanges();
			}
		});
	}

	protected synchronized void checkDbChanges() {
		boolean silenced;
		synchronized (OrbitApp.class) {
			silenced = sChangeWarningSilence > 0;
		}
		for (Db db : getOpenDBs()) {
			Integer before = mDbHistorySizes.get(db);
			int now = db.getHistory().getSize();
			if (before != null && before != now && !silenced) {
				ALog.logWarn("Design '%s' was changed outside of a recorded command; the command log will not repeat that change.",
						db.getUserName());
			}
			mDbHistorySizes.put(db, now);
		}
	}

	protected synchronized void rebaselineDbChanges() {
		for (Db db : getOpenDBs()) {
			mDbHistorySizes.put(db, db.getHistory().getSize());
		}
	}

	public static ChangeWarningSilencer suppressDbChangeMonitorWarnings() {
		return new ChangeWarningSilencer();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Designs

	/**
	 * @return A new, empty design database of this build's version.
	 */
	public static Db createDb() {
		return new Db(DBVERSION);
	}

	/**
	 * @return What gives the current design whenever asked.
	 */
	public Supplier<Db> getDbSupplier() {
		return this::getCurrentDb;
	}

	public static Db getCurDb() {
		OrbitApp app = getApp();
		return app == null ? null : app.getCurrentDb();
	}

	public static Design getCurDesign() {
		Db db = getCurDb();
		return db == null ? null : Design.getDesign(db);
	}

	public Db getCurrentDb() {
		// Without a workspace no view change follows the close of the current design, so the
		// last opened design still open (or none) becomes the current one.
		if (mCurrentDb != null && !mOpenDbs.contains(mCurrentDb) && getWorkspace() == null) {
			setCurDb(mOpenDbs.isEmpty() ? null : mOpenDbs.get(mOpenDbs.size() - 1));
		}
		return mCurrentDb;
	}

	/**
	 * Makes the design the current one and tells the listeners.
	 */
	public void setCurDb(Db db) {
		if (db == mCurrentDb) {
			return;
		}
		mCurrentDb = db;
		for (CurrentDbListener l : new ArrayList<>(mCurrentDbListeners)) {
			l.currentDbChanged(db);
		}
	}

	public void addCurrentDbListener(CurrentDbListener l) {
		if (l != null && !mCurrentDbListeners.contains(l)) {
			mCurrentDbListeners.add(l);
		}
	}

	public void removeCurrentDbListener(CurrentDbListener l) {
		mCurrentDbListeners.remove(l);
	}

	/**
	 * @return The open designs, in the order they were opened.
	 */
	public List<Db> getOpenDBs() {
		return new ArrayList<>(mOpenDbs);
	}

	/**
	 * @return The open design read from that file, or null.
	 */
	public Db getDb(String path) {
		if (path == null) {
			return null;
		}
		return mPath2Db.get(AUtil.getCanonicalPath(new File(path)));
	}

	public Db getDesign(String path) {
		return getDb(path);
	}

	/**
	 * @return The id of an open design: its canonical path, with "[n]" added for the n-th other
	 *         open design of the same file, or "*UnsavedDesign:&lt;id&gt;*" for one never saved.
	 */
	public String getDbId(Db db) {
		String path = db.getCanonicalPath();
		if (path == null) {
			return String.format("*UnsavedDesign:%s*", db.getId());
		}
		int n = 0;
		for (Db other : mOpenDbs) {
			if (other == db) {
				break;
			}
			if (path.equals(other.getCanonicalPath())) {
				++n;
			}
		}
		return n == 0 ? path : String.format("%s[%d]", path, n);
	}

	/**
	 * @return The count and the path of a design id ({@link #getDbId(Db)}).
	 */
	public static APair<Integer, String> parseDbId(String dbid) {
		Matcher m = DBID_COUNT.matcher(dbid);
		if (m.matches()) {
			return new APair<>(Integer.valueOf(m.group(2)), m.group(1));
		}
		return new APair<>(0, dbid);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Plugins

	/**
	 * Adds a plugin and initializes it.
	 */
	public void registerPlugin(Plugin pi) {
		if (pi == null || mPlugins.contains(pi)) {
			return;
		}
		mPlugins.add(pi);
		ALog.logInfo("Registering plugin %s %s by %s.", pi.getName(), pi.getVersion(), pi.getProvider());
		if (this instanceof OrbitIO && !pi.initialize((OrbitIO) this)) {
			ALog.logError("Failed to initialize plugin '%s'.", pi.getName());
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Dialogs

	/**
	 * @return True when warning dialogs are not shown: without a GUI, or with
	 *         -DOrbitIO.suppressWarningDialogs=true.
	 */
	public static boolean suppressWaringDialogs() {
		OrbitApp app = getApp();
		return Boolean.getBoolean(PROP_SUPPRESS_WARNING_DIALOGS) || app == null || !app.mAllowGui;
	}

	/**
	 * Logs the warning and, with a main window, shows it.
	 */
	public static void logAndDisplayWarningDialog(String msg, String title) {
		ALog.logWarn("%s", msg);
		OrbitApp app = getApp();
		if (app != null && app.getMainWin() != null && !suppressWaringDialogs()) {
			JOptionPane.showMessageDialog(app.getMainWin(), msg, title, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * @return The JOptionPane answer; YES_OPTION without a main window.
	 */
	public static int showConfirmDialog(String msg, String title, int messageType, int optionType) {
		OrbitApp app = getApp();
		if (app == null || app.getMainWin() == null) {
			ALog.logInfo("%s: %s (answered yes, there is no window to ask in)", title, msg);
			return JOptionPane.YES_OPTION;
		}
		return JOptionPane.showConfirmDialog(app.getMainWin(), msg, title, optionType, messageType);
	}

	public static int showWarningConfirmDialog(String msg, String title) {
		return showConfirmDialog(msg, title, JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION);
	}

	/**
	 * @return The chosen option, null when the dialog is closed; the initial option without a
	 *         main window.
	 */
	public static <T> T showWarningConfirmDialog(String msg, String title, T[] options, T initial) {
		OrbitApp app = getApp();
		if (app == null || app.getMainWin() == null) {
			return initial;
		}
		int i = JOptionPane.showOptionDialog(app.getMainWin(), msg, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE, null, options, initial);
		return i < 0 || i >= options.length ? null : options[i];
	}
}
