/*
 * Starts the application from the command line and then owns the set of open designs for the
 * session. createApp rewrites old-style arguments, parses them with Apache Commons CLI, applies
 * reset, system properties and environment, and then calls setupApp. setupApp runs two phases:
 * license acceptance, product choice and init, then runtime rules, add-ins, startup scripts,
 * command-line sources and design files. Both phases run on the Swing event thread when a GUI is
 * used, and inline otherwise. Open designs are tracked in mOpenDbs and mPath2Db, keyed by
 * canonical path, and are shown through the optional workspace mWs. Static import and export
 * wrappers read the current database and are meant to be called as command-processor statements.
 */
package com.velvevik.orbit;

import com.pribefen.orbit.OrbitSession;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.AFile;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMemStatus;
import com.velvevik.acl.APair;
import com.velvevik.acl.APlatformUtil;
import com.velvevik.acl.AServiceLoader;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.MutableInteger;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.cp.CpConsole;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbLoader;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbReader;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.BondFingerMonitor;
import com.velvevik.acl.db.std.BundleMonitor;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.dbui.MovingSetMonitor;
import com.velvevik.acl.netlister.NetLister;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AQueryUser;
import com.velvevik.acl.ui.AclResources;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.OrbitUIEventQueue;
import com.velvevik.acl.ui.Splash;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.waitcursor.WaitCursorEventQueue;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.automation.DevicePinMappingTable;
import com.velvevik.orbit.automation.NetTable;
import com.velvevik.orbit.cmd.SelectionCmds;
import com.velvevik.orbit.export.AIFExport;
import com.velvevik.orbit.export.AIFIn;
import com.velvevik.orbit.export.DEFOut;
import com.velvevik.orbit.export.DiePadSpreadsheetSerializer;
import com.velvevik.orbit.export.NetLengthOut;
import com.velvevik.orbit.serial.UpdXmlReader;
import com.velvevik.orbit.spd2000.Spd2000;
import com.velvevik.orbit.ui.ProductSelector;
import com.velvevik.orbit.ui.canvas_modes.InspectMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.help.HelpToolTips;
import com.velvevik.orbit.ui.settings.AddInsPanel;
import com.velvevik.orbit.updio.UpdToDbProcessor;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Single application object for a run. The package-private constructor registers it as the global
 * app, so the static getters below return null until createApp has built it.
 */
public final class OrbitIO extends OrbitApp {

	/**
	 * Format with one %s for the file path. It is shared by the import methods that need a current
	 * database.
	 */
	private static final String LOG_IMPORT_FAIL = "Cannot import '%s', there is no current database.";
	public static final AFileFilter OIO_FILE_FILTER = AclResources.OIO_FILE_FILTER;
	public static final AFileFilter SCRIPT_FILE_FILTER = AclResources.SCRIPT_FILE_FILTER;
	/**
	 * Initializers that installFeatures runs before any service-loaded add-in. The array is empty
	 * here, but the field is a non-final protected static, so it can be replaced before startup.
	 */
	protected static OrbitIOInitializer[] PreregisteredInitializers = new OrbitIOInitializer[] {};

	static {
		// Runs when the class loads, before this class creates any Swing component, so
		// Metal-themed widgets use plain rather than bold fonts.
		System.setProperty("swing.boldMetal", "false");
	}

	/**
	 * Handlers are registered under an action string such as Action_Open. getFileHandler calls
	 * canHandle first and returns the first handler that accepts the file.
	 */
	public interface FileHandler {
		boolean canHandle(String action, File f);
		boolean handle(String action, File f);
	}
	
	/**
	 * Setting name of the graphics acceleration warning counter.
	 */
	public static final String SETTING_GFX_ACCEL_WARN_COUNTER = "GfxAccelWarnCounter";

	/**
	 * Set false at the start of setupApp and true only after phase two has run every script and
	 * opened every design file.
	 */
	protected static boolean sInitializationComplete = false;
	/**
	 * Cached by getLogFile on first use, so every log file of the session shares one base name.
	 */
	protected static String sLogFileBaseName = null;
	/**
	 * Session number used in log names. createLogFile and init raise it when an existing log file
	 * cannot be deleted, and both then use the same s<N> infix.
	 */
	protected static int sSessionId = 1;
	/**
	 * Stays null until phase two of setupApp creates it, so the three monitor getters below are
	 * valid only after startup reaches that point.
	 */
	protected static OrbitRunTimeRules sRunTimeRules = null;

	public static MovingSetMonitor getMovingSetMonitor() {
		return sRunTimeRules.getMovingSetMonitor();
	}
	
	public static BundleMonitor getBundleMonitor() {
		return sRunTimeRules.getBundleMonitor();
	}
	
	public static BondFingerMonitor getBondFingerMonitor() {
		return sRunTimeRules.getBondFingerMonitor();
	}
	
	/**
	 * Process exit codes passed to System.exit by the startup, license and exit paths.
	 */
	protected static final int RETCODE_NORMAL = 0;
	protected static final int RETCODE_PARSE_ARGS_FAILED = 1;
	protected static final int RETCODE_SOURCE_EXIT = 250;
	protected static final int RETCODE_LICENSE_SYSTEM_FAILED = 251;
	protected static final int RETCODE_LICENSE_CONNECTION_LOST = 252;
	protected static final int RETCODE_LICENSE_FIND_UNABLE = 253;
	protected static final int RETCODE_LICENSE_CHECKOUT_UNABLE = 254;
	protected static final int RETCODE_LICENSE_CREATE_UNABLE = 255;

	/**
	 * Option names are used both to build the Options and, for defDistUnit, by upgradeArgs when it
	 * matches the old colon syntax.
	 */
	protected static final String CLARG_VERSION = "version";
	protected static final String CLARG_PRODUCT = "product";
	protected static final String CLARG_RESET = "reset";
	protected static final String CLARG_HELP = "help";
	protected static final String CLARG_HELP_SHORT = "h";
	protected static final String CLARG_CMD = "cmd";
	protected static final String CLARG_SOURCE = "source";
	protected static final String CLARG_SOURCE_EXIT = "sourceAndExit";
	protected static final String CLARG_GUI = "gui";
	protected static final String CLARG_HIDE = "hide";
	protected static final String CLARG_CONSOLE = "console";
	protected static final String CLARG_BATCH = "batch";
	protected static final String CLARG_NO_MSGLOG = "noMsgLog";
	protected static final String CLARG_DEBUG = "debug";
	protected static final String CLARG_ENV = "E";
	protected static final String CLARG_PROPERTY = "D";
	public static final String CLARG_DEFAULT_DISTANCE_UNIT = "defDistUnit";

	/**
	 * Lowercases the -reset values and keeps only all, gui and test, logging a warning for each
	 * other value. Precedence is all, then test, then gui. When no recognized value remains, the
	 * final branch runs, so a bare -reset acts like -reset gui.
	 */
	protected static void resetConfig(Collection<String> args) {
		final String OPT_ALL = "all";
		final String OPT_GUI = "gui";
		final String OPT_TEST = "test";
		Set<String> resetArgs = args.stream().map(String::toLowerCase).filter(arg -> {
			switch (arg) {
			case OPT_ALL:
			case OPT_GUI:
			case OPT_TEST:
				return true;
			}
			ALog.logWarn("Unrecognized option '%s' passed to command line 'reset' option, it is being ignored.", arg);
			return false;
		}).collect(Collectors.toSet());
		File configDir = Settings.getUserConfDir();
		// Deletes the whole user configuration directory, including startup scripts and custom
		// commands, and logs failures at warn level.
		if (resetArgs.contains(OPT_ALL)) {
			ALog.logInfo("'-reset all' specified on command line, resetting all user settings.");
			if (configDir.isDirectory()) {
				AFile.deleteDirectory(configDir, Optional.of(ALog.LVL_WARN));
			}
		} else if (resetArgs.contains(OPT_TEST)) {
			// Removes the user environment file and the App/AppConfigDir setting, and leaves the
			// GUI layout files alone.
			AUtil.deleteFile(getUserEnvFile());
			Settings.remove("App", "AppConfigDir", null);
		} else {
			ALog.logInfo("GUI reset specified on command line, resetting GUI settings.");
			File f = new File(configDir, "DockingLayout.xml");
			// The isFile check skips files that are already absent. Only a file that exists and
			// cannot be deleted produces the warning.
			if (f.isFile() && !f.delete()) {
				ALog.logWarn("Unable to delete GUI settings file '%s'.", f.getAbsolutePath());
			}
			f = new File(configDir, "GUISettings.xml");
			if (f.isFile() && !f.delete()) {
				ALog.logWarn("Unable to delete GUI settings file '%s'.", f.getAbsolutePath());
			}
		}
	}

	/**
	 * Prints the build information to standard output. createApp exits with code 0 right after
	 * this for -version.
	 */
	protected static void showVersion(OrbitIO app) {
		System.out.println(app.getBuildInfo());
	}

	/**
	 * Deletes an existing message log before reuse. If the file cannot be deleted, sSessionId is
	 * raised and a new name is tried. Example: OrbitIO.msg.log cannot be removed, so sSessionId
	 * becomes 2 and the log is OrbitIO.s2.msg.log. The loop ends once a name does not exist.
	 */
	protected static ALog.ALogFile createLogFile() {
		File lf = getLogFile("msg");
		while (lf.exists()) {
			try {
				Files.delete(lf.toPath());
			} catch (Exception e) {
				// eat it
			}
			if (lf.exists()) {
				lf = getLogFile(String.format("s%d.%s", ++sSessionId, "msg"));
			}
		}
		return new ALog.ALogFile(lf);
	}

	/**
	 * Builds the full option set. A new option must be built and also added in the second block,
	 * or the parser rejects it.
	 */
	protected static Options getArgsOptions() {

		Options options = new Options();

		//////////////////////////////////////////
		// Part 1: Add new option
		//////////////////////////////////////////
		Option help = Option.builder(CLARG_HELP_SHORT).longOpt(CLARG_HELP).desc("Print options description.").build();

		// The colon value separator matches the legacy -cmd:statement form that upgradeArgs splits
		// apart.
		Option cmd = Option.builder(CLARG_CMD).hasArg(true).argName("java-statement").valueSeparator(':')
				.desc("Specify a command to execute at startup.").build();

		Option source = Option.builder(CLARG_SOURCE).hasArg(true).argName("file-path").valueSeparator(':')
				.desc("Specify a file to source at startup.").build();

		Option sourceAndExit = Option.builder(CLARG_SOURCE_EXIT).hasArg(true).argName("file-path").valueSeparator(':')
				.desc("Specify a file to source at startup and then exit the application.").build();

		Option gui = Option.builder(CLARG_GUI).hasArg(false).desc("Start the application GUI.").build();

		Option hide = Option.builder(CLARG_HIDE).hasArg(false).desc("Start the application GUI but hide it.").build();

		Option console = Option.builder(CLARG_CONSOLE).hasArg(false).desc("Start the application console.").build();

		Option batch = Option.builder(CLARG_BATCH).hasArg(false).desc("Do not start a gui or the console.").build();

		Option version = Option.builder(CLARG_VERSION).hasArg(false)
				.desc("Print the application version to stdout and exit.").build();

		// The optional argument lets -reset appear alone. resetConfig then treats it like gui.
		Option reset = Option
				.builder(CLARG_RESET).argName("[gui|all]").hasArg(true).optionalArg(true).desc(
						"Reset saved user preferences. If no argument or the \"gui\" argument is specified, only delete the ui settings files DockingLayout.xml and GUISettings.xml. If \"all\" is specified, delete ALL files stored in {userhome}/.OrbitIO\" including custom startup scripts (startup.bsh) and custom user commands.")
				.build();
		
		// Takes four values. upgradeArgs also turns the old -defDistUnit:a,b,c,d form into four
		// separate arguments.
		Option defDistUnit = Option.builder(CLARG_DEFAULT_DISTANCE_UNIT).hasArg(true)
			.argName("name> <dbuPerUnit> <dbuPerMicron> <decimalPlaces").numberOfArgs(4).valueSeparator(':')
				.desc("Set default distance unit used for new designs for the session. Where: <name>: The name of the distance unit. <dbuPerUnit>: The number of internal units per named unit. <dbuPerMicron>: The number of internal units per micron. <decimalPlaces>: The maximum number of decimal places used when displaying or outputting.")
				.build();

		Option product = Option.builder(CLARG_PRODUCT).hasArg().argName("name").numberOfArgs(1)
				.desc("Specify a product name.").build();

		Option noMsgLog = Option.builder(CLARG_NO_MSGLOG).hasArg(false).desc("Turn off log to file.").build();
		
		Option debug = Option.builder(CLARG_DEBUG).hasArg(false).desc("Enable debug mode").build();

		// -E and -D take key=value pairs through the default '=' separator and are read back with
		// getOptionProperties in setupEnv and setupProperty.
		Option env = Option.builder(CLARG_ENV).numberOfArgs(2).valueSeparator().desc("Set Orbit's env").argName("var=value").build();
		Option java = Option
				.builder(CLARG_PROPERTY).numberOfArgs(2).valueSeparator().desc("Java Property. Set value for given property.").argName("property=value").build();


		//////////////////////////////////////////
		// Part 2: Add new option to options
		//////////////////////////////////////////
		options.addOption(help);
		options.addOption(cmd);
		options.addOption(source);
		options.addOption(sourceAndExit);
		options.addOption(gui);
		options.addOption(hide);
		options.addOption(console);
		options.addOption(batch);
		options.addOption(version);
		options.addOption(reset);
		options.addOption(defDistUnit);
		options.addOption(product);
		options.addOption(noMsgLog);
		options.addOption(debug);
		options.addOption(env);
		options.addOption(java);
		
		return options;
	}

	/**
	 * Prints a short usage line and then a DESCRIPTION section, with the options in sorted order
	 * and each description wrapped under its flags.
	 */
	public static void showCommandLineInterfaceHelp() {
		Options options = getArgsOptions();

		System.out.println("open design usage: ./orbitio [OPTIONS] [OIO-FILE+]\n");

		PrintWriter pw = new PrintWriter(System.out);

		HelpFormatter formatter = new HelpFormatter();
		formatter.printUsage(pw, 80, "./orbitio", options);

		ArrayList<Option> sortedOptions = new ArrayList<Option>(options.getOptions());
		// Options are sorted by their toString text so the description list has a stable order,
		// independent of the order the Options collection returns.
		sortedOptions.sort((x, y) -> {
			return x.toString().compareTo(y.toString());
		});

		pw.println("\nDESCRIPTION");
		Iterator optionIterator = sortedOptions.iterator();
		while (optionIterator.hasNext()) {
			Option option = (Option) optionIterator.next();
			pw.print(" ");
			// An option without a short name prints only its --long form. Otherwise the short form
			// is printed, followed by the long form when there is one.
			if (option.getOpt() == null) {
				pw.print(" --");
				pw.print(option.getLongOpt());
			} else {
				pw.print("-");
				pw.print(option.getOpt());
				if (option.hasLongOpt()) {
					pw.append(",");
					pw.append("--");
					pw.append(option.getLongOpt());
				}
			}
			// An argument is shown as <name>, or <arg> when no name is set. An empty name prints
			// only a space.
			if (option.hasArg()) {
				String argName = option.getArgName();
				if (argName != null && argName.length() == 0) {
					pw.print(" ");
				} else {
					pw.print(" ");
					pw.print("<");
					pw.print(argName != null ? option.getArgName() : "arg");
					pw.print(">");
				}
			}
			pw.println();
			pw.print("        ");
			// The description is indented 8 columns and wrapped at 72, so lines fit the 80-column
			// usage width.
			formatter.setDescPadding(8);
			formatter.printWrapped(pw, 72, 8, option.getDescription());
			pw.println();
		}
		// PrintWriter(OutputStream) does not flush automatically, so without this the help text
		// could remain buffered and never appear.
		pw.flush();
	}

	/**
	 * Rewrites legacy -opt:value arguments into GNU form. Example: -source:run.bsh becomes -source
	 * run.bsh, and -defDistUnit:um,1000,1000,3 becomes -defDistUnit um 1000 1000 3. The split
	 * limit of 2 keeps later colons, so -cmd:a:b becomes -cmd a:b. Arguments that do not start
	 * with '-' are kept as they are.
	 */
	protected static String[] upgradeArgs(String[] oldArgs) {
		ArrayList<String> gnuArgs = new ArrayList<String>();
		boolean anyChanged = false;
		for (String arg : oldArgs) {
			if (!arg.startsWith("-")) {
				// This is a trailing OIO file, no checking is necessary.
				gnuArgs.add(arg);
			} else {
				String[] s = arg.split(":", 2);
				if (s.length == 0 || s[0].length() == 0) {
					// This will never happen.
					ALog.logError("Invalid argument '%s'.", arg);
					System.exit(RETCODE_PARSE_ARGS_FAILED);
				}
				gnuArgs.add(s[0]);
				if (s.length > 1) {
					if (s[0].equals("-" + CLARG_DEFAULT_DISTANCE_UNIT)) {
						gnuArgs.addAll(AUtil.arrayList(s[1].split(",")));
					} else {
						gnuArgs.add(s[1]);
					}
					anyChanged = true;
				}
			}
		}
		// The rewritten command line is logged only when at least one argument contained a colon.
		if (anyChanged) {
			ALog.logWarn("Upgrade Arguments: %s", String.join(" ", gnuArgs));
		}
		return gnuArgs.toArray(new String[gnuArgs.size()]);
	}

	/**
	 * Applies the base environment first, then each -E pair. A value of exactly "false" unsets the
	 * variable, so -E FOO=false removes FOO. Any other value is set. The result is saved only when
	 * -E was given.
	 */
	protected static void setupEnv(OrbitIO app, CommandLine line) {
		OrbitApp.setupEnv(app);
		if (!line.hasOption(CLARG_ENV)) {
			return;
		}
		Properties props = line.getOptionProperties(CLARG_ENV);
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			if ("false".equals(e.getValue() + "")) {
				app.unsetEnv((String) e.getKey());
			} else {
				app.setEnv((String) e.getKey(), e.getValue() + "");				
			}
		}
		app.saveEnv();
	}

	/**
	 * Copies each -D key=value into the system properties. createApp calls this before setupEnv
	 * and setupApp, so later startup code sees the values.
	 */
	protected static void setupProperty(CommandLine line) {
		if (!line.hasOption(CLARG_PROPERTY)) {
			return;
		}
		Properties props = line.getOptionProperties(CLARG_PROPERTY);
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			System.setProperty(e.getKey() + "", e.getValue() + "");
		}
	}
	
	/**
	 * The license dialog is skipped only for the single release string checked here. Every other
	 * release shows it.
	 */
	private static boolean shouldShowLicenseAgreement() {
		return !ABuildInfo.getRelease().equals("17.4");
	}

	/**
	 * Log capture is attached first so startup messages reach the file. Mode choice: -hide implies
	 * a GUI. With none of -gui, -console or -batch, a -cmd argument selects the console, and
	 * otherwise the GUI is used. -batch alone starts neither.
	 */
	private static void setupApp(OrbitIO app, CommandLine line) {
		sInitializationComplete = false;
		ALog.ALogFile logFile = null;
		if (!line.hasOption(CLARG_NO_MSGLOG)) {
			logFile = createLogFile();
			ALog.getDefaultLogger().addObserver(logFile);
		}

		String[] cmd = line.getOptionValues(CLARG_CMD);
		String[] sources = line.getOptionValues(CLARG_SOURCE);
		String[] sourcesAndExit = line.getOptionValues(CLARG_SOURCE_EXIT);
		boolean hideGUI = line.hasOption(CLARG_HIDE);
		boolean batch = line.hasOption(CLARG_BATCH);
		boolean useGui = hideGUI || line.hasOption(CLARG_GUI);
		boolean useConsole = line.hasOption(CLARG_CONSOLE);
		if (!useGui && !useConsole && !batch) {
			if (cmd != null) {
				useConsole = true;
			} else {
				useGui = true;
			}
		}

		if (useGui) {
			// Checked before any phase runs, so a missing GUI dependency is reported before Swing
			// work begins.
			OrbitLibChecker.validateGuiLibDependency();
		}

		// Final copies are needed because the lambdas below capture these values, and useGui and
		// useConsole were reassigned above.
		final boolean startGui = useGui;
		final boolean startConsole = useConsole;

		ALog.ALogFile finalLogFile = logFile;
		// Phase one runs on the event thread in GUI mode, because it shows the splash and dialogs,
		// and inline in console or batch mode.
		Runnable phase1 = () -> {
			if (startGui) {
				UIUtil.enableSelectAllWhenTextFieldsGainFocus();
			}
			String strProduct = line.getOptionValue(CLARG_PRODUCT);
			// The accepted license level is stored as a double. Any value below 2012.1, including
			// the default 0.0, triggers the agreement. A decline returns from phase one, so init
			// and phase two never run.
			double versionAccepted = (double) Settings.get("App", "AcceptedLicense", 0.0d);
			if (versionAccepted < 2012.1) {
				if (shouldShowLicenseAgreement() && !showLicense(startGui)) {
					return;
				}
				Settings.set("App", "AcceptedLicense", 2012.1d);
				Settings.save("App");
			}
			if (startGui && !hideGUI) {
				app.showSplash();
			}
			Product product = null;
			// The -product value is matched case-insensitively against each Product's toString. An
			// unmatched name leaves product null and falls through to the license query.
			if (strProduct != null && strProduct.length() > 0) {
				for (Product p : Product.values()) {
					if (p.toString().equalsIgnoreCase(strProduct)) {
						product = p;
						break;
					}
				}
			}
			if (product == null) {
				app.setSplashMessage("Determining available products");
				LinkedList<Product> availProducts = new LinkedList<Product>();
				ALog.logDebug("Querying license system for available product licenses.");
				// The license session is created and stored only on this path, together with the
				// heartbeat-failure action. When -product names a valid product, no session is
				// created here.
				LSession lsess = LSession.getSession(getAppLVersion());
				app.setLSession(lsess);
				lsess.registerHeartbeatFailureAction(app.mHeartbeatFailedAction);
				try {
					// With a single Product value, no license query is made and that product is
					// used.
					if (Product.values().length == 1) {
						availProducts.add(Product.values()[0]);
					} else {
						for (Product p : Product.values()) {
							if (lsess.checkAvailable(p.mFeature)) {
								availProducts.add(p);
							}
						}
					}
				} catch (Exception e) {
					if (availProducts.isEmpty()) {
						Product prod = Product.values()[0];
						availProducts.add(prod);
						ALog.logWarn(e, "Unable to retrieve available product licenses. The default product '%s' (%s) will be used. You can use the '-product:' command-line flag to specify an alternate product and to avoid this warning.",
								prod.getDisplayName(), prod.mFeature);
					}
					ALog.logWarn(e, "Unable to retrieve all available product licenses, some available products may not have been found. You can use the '-product:' command-line flag to specify a specific product and to avoid this warning.");
				}
				app.setSplashMessage(null);
				// No product exits with the find-unable code. One product is taken directly.
				// Several products open the selector, and a negative selection (cancel) exits with
				// code 0.
				if (availProducts.isEmpty()) {
					String msg = "No product licenses available.";
					ALog.logError(msg);
					if (app.mSplash != null) {
						JOptionPane.showMessageDialog(app.mSplash, msg, "License Error", JOptionPane.ERROR_MESSAGE);
					}
					System.exit(RETCODE_LICENSE_FIND_UNABLE);
				} else if (availProducts.size() == 1) {
					product = availProducts.get(0);
				} else {
					int sel = ProductSelector.select(availProducts, app.mSplash);
					if (sel < 0) {
						System.exit(0);
					}
					product = availProducts.get(sel);
				}
			}
			// product is non-null here, because every branch above either assigns it or exits.
			app.setSplashMessage(String.format("Loading %s", product.getDisplayName()));
			ALog.logInfo("Starting product '%s' running on %s.", product.toString(), APlatformUtil.getPlatformId());
			// The data-model property can be missing or blank, which gives "unknown". Otherwise it
			// reads like "64-bit".
			Object dataModel = System.getProperty("sun.arch.data.model");
			dataModel = (dataModel == null || dataModel.toString().trim().isEmpty()) ? "unknown"
					: dataModel.toString() + "-bit";
			ALog.logInfo("Using %s runtime and %s maximum memory.", dataModel, AMemStatus.getMaxMem());
			// init must run before startGui, because it sets the product, working directory,
			// command processor environment and command log that the workspace uses.
			app.init(product, finalLogFile, startGui);
			Cp cp = app.getCp();
			if (startGui) {
				app.setSplashMessage("Loading workspace");
				app.startGui(hideGUI);
			}

			// A local copy for capture by the phase-two lambda.
			boolean startConsole2 = startConsole;
			// Loads rules, features, add-ins and scripts, then opens design files. In the order
			// below, startup.bsh, the custom start script, -cmd statements, -source files and
			// -sourceAndExit files run before any trailing design file is opened.
			Runnable phase2 = () -> {
				app.disposeSplash();
				ALog.logInfo("%s version %s build %s (%s)", app.getName(true), app.getVersion(),
						ABuildInfo.getVersion(), ABuildInfo.getTimestamp());
				ALog.logInfo("User config directory: %s", Settings.getUserConfDir());
				if (app.mDefaultLogFile != null && app.mDefaultLogFile.getFile() != null) {
					ALog.logInfo("Logging messages to: %s",
							new File(app.mDefaultLogFile.getFile().getAbsolutePath()));
				}
				if (app.mCommandLogFile != null) {
					ALog.logInfo("Logging commands to: %s", new File(app.mCommandLogFile.getAbsolutePath()));
				}
				if (line.hasOption(CLARG_DEFAULT_DISTANCE_UNIT)) {
					setDefaultDistUnitFromCmdLineArg(AUtil.arrayList(line.getOptionValues(CLARG_DEFAULT_DISTANCE_UNIT)));
				}
				// Created here, before features and add-ins initialize, so they can use the
				// moving-set, bundle and bond-finger monitors.
				sRunTimeRules = new OrbitRunTimeRules();
				sRunTimeRules.initRules();
				// Preregistered initializers run before service-loaded add-ins and legacy plugin
				// classes.
				app.installFeatures();
				app.loadPlugins();
				if (startGui) {
					app.setSplashMessage("Loading workspace i18n");
					app.postGuiI18n();
				}

				// Format of the source() statement passed to the command processor. startup.bsh is
				// used only when readable, and the custom start script only when its environment
				// variable is set.
				String sourceCmd = "source(\"%s\")";
				File startupScript = new File(app.getConfigDir(), "startup.bsh");
				if (startupScript.canRead()) {
					cp.doCmd(false, sourceCmd, startupScript.getAbsoluteFile());
				}
				File customStartScript;
				if ((customStartScript = app.getCustomStartScript()) != null) {
					cp.doCmd(false, sourceCmd, customStartScript.getAbsoluteFile());
				}
				app.setupInitCmd(cmd);
				if (sources != null) {
					for (String source : sources) {
						Cp.exec(sourceCmd, source);
					}
				}
				// Each file is sourced even if an earlier one throws. Logging is also guarded, so
				// the exit with code 250 is still reached when the logger fails.
				if (sourcesAndExit != null) {
					for (String source : sourcesAndExit) {
						try {
							Cp.exec(sourceCmd, source);
						} catch (Throwable t) {
							try {
								ALog.logError(t, "Caught Throwable during Cp.source('%s').", source);
							} catch (Throwable e) {
							}
						}
					}
					try {
						ALog.logInfo("Exiting application due to 'sourceAndExit' command line argument.");
					} catch (Throwable e) {
					}
					System.exit(RETCODE_SOURCE_EXIT);
				}

				String[] designInput;
				// Trailing positional arguments are design files. Each is opened through Cp.exec,
				// so the open is recorded as a command. On Windows, an existing file also sets the
				// app working directory from its absolute path.
				if ((designInput = line.getArgs()) != null) {
					for (String file : designInput) {
						Cp.exec("OrbitIO.openDesign(%s);", Cp.getFileAsArgument(new File(file)));
						File designFile;
						if (APlatformUtil.isWindowsPlatform() && (designFile = new File(file)).exists()) {
							app.setAppCwd(designFile.getAbsolutePath());
						}
					}
				}
				// Marked complete only after all scripts and files above. The console starts last,
				// so it reads input only after initialization.
				sInitializationComplete = true;
				if (startConsole2) {
					app.startConsole();
				}

			};
			// In GUI mode this runs on the event thread, and invokeLater queues phase two behind
			// pending GUI events, such as showing the workspace. Otherwise it runs inline.
			if (EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(phase2);
			} else {
				phase2.run();
			}
		};
		if (startGui) {
			EventQueue.invokeLater(phase1);
		} else {
			phase1.run();
		}
	}

	/**
	 * setup init command and check if current db have a unclosed txn.
	 */
	private void setupInitCmd(String[] cmd) {
		// Runs the -cmd statements in order through the command processor. If the current design's
		// last history transaction is still open afterwards, a warning is logged.
		if (cmd == null) {
			return;
		}
		for (String c : cmd) {
			mCp.doCmd(c);
		}
		Db db = getCurDb();
		if (db != null) {
			DbHistory history;
			List<DbHistory.Transaction> txns;
			if (!(txns = (history = db.getHistory()).getHistory()).isEmpty()
					&& !txns.get(txns.size() - 1).getClosed()) {
				ALog.logWarn("Detect illegal transaction state");
			}
		}
	}

	/**
	 * Entry point. All work is in createApp.
	 */
	public static void main(String[] args) {
		createApp(args);
	}
	
	/**
	 * Display and format locales are set to en-US before parsing, so formatted numbers and dates
	 * do not depend on the host locale. -help and -version exit with code 0 before any reset or
	 * setup. In GUI mode the returned app may still be initializing, because phase one is queued
	 * on the event thread.
	 */
	static OrbitIO createApp(String[] args) {
		Locale.setDefault(Locale.Category.DISPLAY, new Locale("en", "us"));
		Locale.setDefault(Locale.Category.FORMAT, new Locale("en", "us"));
		OrbitIO app = new OrbitIO();
		DefaultParser parser = new DefaultParser();
		try {
			args = upgradeArgs(args);
			CommandLine line = parser.parse(getArgsOptions(), args);
			if (line.hasOption(CLARG_DEBUG)) {
				AclInfo.setAclDebugMode(true);
				ALog.logInfo("Starting Debug Mode");
			}
			if (line.hasOption(CLARG_HELP)) {
				showCommandLineInterfaceHelp();
				System.exit(0);
			}
			if (line.hasOption(CLARG_VERSION)) {
				showVersion(app);
				System.exit(0);
			}
			if (line.hasOption(CLARG_RESET)) {
				resetConfig(AUtil.arrayList(line.getOptionValues(CLARG_RESET)));
			}
			setupProperty(line);
			setupEnv(app, line);
			setupApp(app, line);
		} catch (ParseException exp) {
			// The parser's reason goes to standard error, and the process exits with
			// RETCODE_PARSE_ARGS_FAILED.
			System.err.println("Reason: " + exp.getMessage());
			System.exit(RETCODE_PARSE_ARGS_FAILED);
		}
		return app;
	}

	/**
	 * Logs the failure. When a splash is shown, it adds the license system's message in an error
	 * dialog. It then exits with RETCODE_LICENSE_CREATE_UNABLE.
	 */
	private void exitLicenseSessFail() {
		String msg = "Unable to create a licensing session.";
		ALog.logError(msg);
		if (mSplash != null) {
			try {
				msg = String.format("%s%n%n%s", msg, LSession.getMessage());
			} catch (Throwable e) {
			}
			String m = String.format("%s", msg);
			JOptionPane.showMessageDialog(mSplash, m, "License Error", JOptionPane.ERROR_MESSAGE);
		}
		System.exit(RETCODE_LICENSE_CREATE_UNABLE);
	}

	/**
	 * True only after phase two of setupApp has finished.
	 */
	public static boolean getInitializationComplete() {
		return sInitializationComplete;
	}

	/**
	 * The base name is computed once per session. Without SessionUniqueLogFiles it is the simple
	 * class name, giving OrbitIO.<type>.log. With it, OrbitIO.<timestamp>.<type>.log is tried,
	 * then -1, -2 and so on are appended until createNewFile succeeds. An IOException falls back
	 * to the plain name and ends the loop. Names are relative, so files land in the process
	 * working directory.
	 */
	public static File getLogFile(String type) {
		SimpleDateFormat ts = new SimpleDateFormat("yyyyMMddHHmmss");
		String appName = OrbitIO.class.getSimpleName();
		if (sLogFileBaseName == null) {
			boolean sessionLogs = ((boolean) Settings.get("App", "SessionUniqueLogFiles", false));
			if (!sessionLogs) {
				sLogFileBaseName = String.format(appName);
			} else {
				String vinf = ts.format(new Date());
				int i = 0;
				while (sLogFileBaseName == null) {
					Object suf = i <= 0 ? "" : "-" + i;
					String base = String.format("%s.%s%s", OrbitIO.class.getSimpleName(), vinf, suf);
					File testFile = new File(formatLogFile(base, type));
					boolean created = false;
					try {
						created = testFile.createNewFile();
					} catch (IOException e) {
						sLogFileBaseName = String.format(appName);
						ALog.logError(e, "Unable to create base log file name. Using '%s'.", sLogFileBaseName);
					}
					if (created) {
						sLogFileBaseName = base;
					}
					++i;
				}
			}
		}
		return new File(formatLogFile(sLogFileBaseName, type));
	}

	/**
	 * Example: base OrbitIO with type s2.cmd gives OrbitIO.s2.cmd.log.
	 */
	protected static String formatLogFile(String base, String type) {
		return String.format("%s.%s.log", base, type);
	}

	/**
	 * Returns null when the registered app is not an OrbitIO.
	 */
	public static Window getMainWindow() {
		OrbitIO app = getApp();
		return app == null ? null : app.getMainWin();
	}

	public static OrbitIO getOrbitIO() {
		return getApp();
	}

	/**
	 * OrbitApp holds a single registered app. This returns null when that app is some other
	 * OrbitApp subclass.
	 */
	public static OrbitIO getApp() {
		OrbitApp app = OrbitApp.getApp();
		return app instanceof OrbitIO ? (OrbitIO) app : null;
	}

	public static AAppView getCurView() {
		OrbitIO io = getOrbitIO();
		return io == null ? null : (AAppView) io.getCurrentView();
	}

	/**
	 * Looks up the colorizer in the design settings of the current database.
	 */
	public static ViewColorizer getCurColorizer() {
		Db db = getCurDb();
		return DesignSettings.getViewColorizer(db);
	}

	/**
	 * Refreshes the views of the object's own database.
	 */
	public static void refreshViewsOf(DbObject dbo) {
		if (dbo == null) {
			// should not be so
			return;
		}
		refreshViewsOf(dbo.getDb());
	}

	/**
	 * A null db means the current database. The method returns quietly when there is no database,
	 * app or workspace. Only a DesignView2D canvas is refreshed.
	 */
	public static void refreshViewsOf(Db db) {
		if (db == null) {
			db = getCurDb();
		}
		if (db == null) {
			return;
		}
		OrbitIO oio = getOrbitIO();
		if (oio == null) {
			return;
		}
		OrbitGuiWS gws = (OrbitGuiWS) oio.getWorkspace();
		if (gws == null) {
			return;
		}
		AAppView v = gws.getView(db);
		if (v instanceof DesignView2D) {
			((DesignView2D) v).getCanvas().refresh();
		}
	}

	/**
	 * Unlike refreshViewsOf, a null db does nothing here instead of falling back to the current
	 * database.
	 */
	public static void zoomFitViewsOf(Db db) {
		if (db == null) {
			return;
		}
		OrbitIO oio = getOrbitIO();
		if (oio == null) {
			return;
		}
		OrbitGuiWS gws = (OrbitGuiWS) oio.getWorkspace();
		if (gws == null) {
			return;
		}
		AAppView v = gws.getView(db);
		if (v instanceof DesignView2D) {
			((DesignView2D) v).getCanvas().zoomFit();
		}
	}

	/**
	 * Exits with code 0 when there is no workspace or when the workspace agrees to close.
	 * Otherwise it returns false and the application keeps running.
	 */
	public static boolean exit() {
		OrbitIO app = getOrbitIO();
		if (app == null) {
			return false;
		}
		if (app.mWs == null || app.mWs.close()) {
			System.exit(RETCODE_NORMAL);
			return true;
		}
		return false;
	}

	/**
	 * Reads the whole agreement through a read-only memory map decoded as UTF-8. A missing or
	 * unreadable file returns false, which makes phase one stop before init.
	 */
	public static boolean showLicense(boolean gui) {
		File file = getLicenseFile();
		if (!file.isFile() || !file.canRead()) {
			ALog.logError("Unable to find license agreement '%s'.", file.getPath());
			return false;
		}
		boolean accepted = false;
		String text = null;
		try (FileInputStream stream = new FileInputStream(file);) {
			FileChannel fc = stream.getChannel();
			MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			text = StandardCharsets.UTF_8.decode(bb).toString();
		} catch (Exception e) {
			ALog.logError(e, "Error reading license agreement '%s'.", file.getPath());
			return false;
		}
		String msg = "Do you accept all the terms of the preceding agreement? If you choose No, the application will close.";
		// The modal dialog sets the result only from the accept button. Closing the window or
		// pressing Escape (mapped to decline) leaves it false.
		if (gui) {
			JDialog dlg = new JDialog();
			dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			OrbitIO app = getApp();
			String title = String.format("%s License Agreement", app == null ? "" : app.getName());
			dlg.setTitle(title);
			GridBagManager l = GridBagManager.layout(dlg);
			JTextPane txt = new JTextPane();
			txt.setText(text);
			txt.setEditable(false);
			txt.setCaretPosition(0);
			l.addNl(new JScrollPane(txt), GridBagManager.FILLALL_REMAINX);
			JTextArea taMsg = new JTextArea(msg);
			taMsg.setLineWrap(true);
			taMsg.setWrapStyleWord(true);
			taMsg.setFocusable(false);
			taMsg.setEditable(false);
			taMsg.setOpaque(false);
			l.addNl(taMsg, GridBagManager.FILLX_REMAINX);
			l.addFillX();
			final JButton btnOK = (JButton) l.add(new JButton("Yes, I Accept"));
			JButton btnCancel = (JButton) l.add(new JButton("No, I Decline"));
			final MutableBoolean result = new MutableBoolean(false);
			btnOK.addActionListener((ActionEvent e) -> {
				result.setValue(true);
				UIUtil.closeWindow(dlg);
			});
			dlg.setMinimumSize(new Dimension(400, 300));
			dlg.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			// The dialog is capped at 66% of the screen in each direction. Example: on a 1920x1080
			// screen, the limit is 1267x712, and a smaller preferred size is kept as it is.
			Dimension dimMaxSize = new Dimension((int) (screenSize.width * 0.66), (int) (screenSize.height * 0.66));
			Dimension prefSize = dlg.getPreferredSize();
			prefSize = new Dimension(Math.min(dimMaxSize.width, prefSize.width),
					Math.min(dimMaxSize.height, prefSize.height));
			dlg.setPreferredSize(prefSize);
			dlg.setSize(prefSize);
			UIUtil.enableEscapeClose(dlg, btnCancel);
			UIUtil.center(dlg);
			// setVisible blocks for an application-modal dialog until it closes, so result holds
			// the user's choice when it is read after dispose.
			dlg.setVisible(true);
			dlg.dispose();
			if (result.getValue()) {
				accepted = true;
			}
		} else {
			// In console mode the text is printed and the question is asked with two choices. Only
			// answer index 0 accepts, and a null answer declines.
			System.out.println(text);
			Integer respose = AQueryUser.ask(Boolean.valueOf(false), "License", msg, -1,
					new String[] { "Yes, I Accept", "No, I Decline" }, 0);
			if (respose != null && respose.intValue() == 0) {
				accepted = true;
			}
		}
		return accepted;
	}

	/**
	 * Paths are resolved against the installation directory, not the working directory.
	 */
	public static File getIconFile() {
		return new File(AApp.getInstallDir(), "res/img/icon32.png");
	}

	public static File getLicenseFile() {
		return new File(AApp.getInstallDir(), "docs/license/OrbitIOLicense.txt");
	}

	/**
	 * Registers this instance as the global app, so static lookups such as getApp find it from
	 * here on.
	 */
	OrbitIO() {
		setApp(this);
	}

	/**
	 * splashSettings defines what splash associates with the user interface for a
	 * given release name.
	 */
	private final Map<String, SplashSetting> splashSettingByRelease = Map.of(//
			"17.2", new SplashSetting("res/img/OrbitIOSplash.png", false), //
			"17.4", new SplashSetting("res/img/OrbitIO_174.jpg", true));
	
	/**
	 * Collection of customizeable display splash elements.
	 */
	protected Splash mSplash = null;
	
	/**
	 * Stays null in console and batch modes. Most view and save methods check it and change
	 * behavior when it is null.
	 */
	protected OrbitGuiWS mWs = null;
	
	/**
	 * When set, closing the main window does not run exit(), so the session continues in the
	 * console.
	 */
	protected CpConsole mConsole = null;

	/**
	 * Saves the open designs and exits the application when the license
	 * heartbeat fails.
	 */
	protected Action mHeartbeatFailedAction = new AbstractAction("Save and Exit") {
		{
			// Tooltip text for the action offered when the license heartbeat fails.
			putValue(Action.SHORT_DESCRIPTION, "Save all unsaved designs and then exit the application.");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Handles the current design over and over until none is left, or until the first
			// design handled becomes current again and cannot be closed. Clean designs are closed.
			// Dirty ones are saved through the GUI dialog, or without a GUI to their own path or a
			// new file. The process exits with the connection-lost code only when no design
			// remains.
			Db first = null;
			for (Db db = OrbitApp.getCurDb(); db != null && db != first; db = OrbitApp.getCurDb()) {
				if (first == null) {
					first = db;
				}
				if (!db.getDirty()) {
					closeCurrentDesign();
				} else if (mWs != null) {
					MutableInteger userResponse = new MutableInteger();
					if (mWs.saveDesignAs(userResponse)) {
						closeCurrentDesign();
					} else if (userResponse.getValue() == 1) {
						String msg = String.format("Do you want to close '%s' without saving your changes?",
								db.getUserName());
						int response = JOptionPane.showConfirmDialog(getMainWindow(), msg, "Discard Changes?",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
						if (response == JOptionPane.YES_OPTION) {
							OrbitApp.getCurDb().setDirty(false);
							closeCurrentDesign();
						}
					}
				} else {
					String path = db.getCanonicalPath();
					// A design that was never saved gets a new relative file name. Example: a
					// design named Top is saved as Top.oio, or Top1.oio, Top2.oio and so on if
					// those exist.
					if (path == null) {
						// pick a file name derived from the design name that does not exist yet
						File f = null;
						int i = 0;
						while (f == null || f.exists()) {
							f = new File(String.format("%s%s.%s", db.getUserName(), i == 0 ? "" : Integer.valueOf(i),
									"oio"));
							i++;
						}
						ALog.logInfo("Saving unsaved design '%s' as '%s'.", db.getUserName(), f.getAbsolutePath());
						// Saved through Cp.exec so the command is recorded. The design is closed
						// only when the command returns Boolean true.
						Object o = Cp.exec("OrbitIO.saveCurrentDesignAs(\"%s\")", f.getAbsolutePath());
						if (o instanceof Boolean && (Boolean) o) {
							closeCurrentDesign();
						} else {
							ALog.logWarn("Unexpected return from OrbitIO.saveCurrentDesignAs: %s", "" + o);
						}
					} else {
						Cp.exec("OrbitIO.saveCurrentDesignAs(\"%s\")", path);
					}
				}
			}
			if (OrbitApp.getCurDb() == null) {
				System.exit(RETCODE_LICENSE_CONNECTION_LOST);
			} else {
				ALog.logError("Exit aborted, there are still open designs.");
			}
		}
	};

	protected Splash showSplash() {
		if (mSplash != null) {
			return mSplash;
		}
		String buildVersion = String.format("Build %s", ABuildInfo.getVersion());
		String releaseVersion = ABuildInfo.getRelease();
		SplashSetting splashSetting = splashSettingByRelease.get(releaseVersion);
		if (splashSetting == null) {
			splashSetting = splashSettingByRelease.get("17.4");
		}
		File imagePath = new File(AApp.getInstallDir(), splashSetting.imagePath);
		File iconPath = getIconFile();

		mSplash = new Splash("OrbitIO", "", releaseVersion, buildVersion, imagePath, iconPath, splashSetting.imageOnly);
		mSplash.setCopyright(releaseVersion.equals("17.4") ? "" : getCopyright());
		mSplash.setAppVersionColor(new Color(0x606060));
		mSplash.setBuildVersionColor(Color.DARK_GRAY);
		mSplash.setMsgColor(Color.GRAY);
		mSplash.setInsetSize(16);
		mSplash.setVisible(true);
		return mSplash;
	}

	/**
	 * Does nothing when no splash is shown, such as in console mode or with -hide.
	 */
	protected void setSplashMessage(String msg) {
		if (mSplash != null) {
			mSplash.setMessage(msg);
		}
	}

	/**
	 * Clearing the field makes later setSplashMessage calls no-ops and lets showSplash create a
	 * new splash.
	 */
	protected void disposeSplash() {
		if (mSplash == null) {
			return;
		}
		mSplash.dispose();
		mSplash = null;
	}

	/**
	 * Stores the product, message log and GUI flag, then sets the working directory from the
	 * GUIStartDir preference. The default is the process directory, and SPECIFIED falls back to
	 * user.dir when no path is stored.
	 */
	protected void init(Product product, ALog.ALogFile logFile, boolean allowGui) {
		mDefaultLogFile = logFile;
		mProduct = product;
		mAllowGui = allowGui;
		Settings appSettings = Settings.getSettings("App");
		OrbitIOSettings.AppStartDir startDirPref = (OrbitIOSettings.AppStartDir) appSettings.getSetting("GUIStartDir",
				OrbitIOSettings.AppStartDir.CWD);
		switch (startDirPref) {
		case CWD:
			setAppCwd(System.getProperty("user.dir"));
			break;
		case USERHOME:
			setAppCwd(System.getProperty("user.home"));
			break;
		case SPECIFIED:
			setAppCwd((String) appSettings
					.getSetting("GUIStartDirSpecified", System.getProperty("user.dir")));
			break;
		default:
			break;
		}
		// The command processor environment is set up before its record output is attached below.
		initCpEnv();
		// The command log follows the session number. Example: with sSessionId 2 it is
		// OrbitIO.s2.cmd.log. When the number is still 1 and OrbitIO.cmd.log exists but cannot be
		// deleted, the number is raised until a free name is found.
		String recordFileType = "cmd";
		if (sSessionId > 1) {
			recordFileType = String.format("s%d.%s", sSessionId, recordFileType);
		}
		File cpRecordFile = getLogFile(recordFileType);
		if (sSessionId == 1) {
			while (cpRecordFile.exists()) {
				try {
					cpRecordFile.delete();
				} catch (Throwable e) {
				}
				if (cpRecordFile.exists()) {
					cpRecordFile = getLogFile(String.format("s%d.%s", ++sSessionId, recordFileType));
				}
			}
		}
		FileOutputStream cmdLogFile;
		try {
			// Opened without append, so the file is truncated. It starts with a build-info header
			// line, and then the command processor records every command into it. The header uses
			// the platform default charset. If the file cannot be opened, no command log is kept
			// and only an error is logged.
			cmdLogFile = new FileOutputStream(cpRecordFile, false);
			try {
				String cmdLogHdr = String.format("// %s%s", getBuildInfo(), System.getProperty("line.separator"));
				cmdLogFile.write(cmdLogHdr.getBytes());
			} catch (IOException e) {
			}
			mCp.setRecordOutput(cmdLogFile);
			mCommandLogFile = cpRecordFile;
		} catch (FileNotFoundException e) {
			ALog.logError(e, "Unable to open log file '%s'.", cpRecordFile.getPath());
		}
		mLVersion = getAppLVersion();
		// Applies only when init is called with a null product. setupApp passes a resolved
		// product.
		if (mProduct == null) {
			mProduct = Product.SystemPlanner;
			ALog.logInfo("No product specified, defaulting to %s.", mProduct.toString());
		}
		String tokenName = mProduct.mFeature;

		initAutoCommandHistory();
		initProfilers();
		// The macOS integration class is loaded by reflection, so it is needed only on that
		// platform. Every failure is logged at debug level and startup continues.
		if (isOSX() && allowGui) {
			try {
				Class<?> clsOrbitOsx = Class.forName("com.velvevik.orbit.platform.osx.OrbitOSX");
				Method mthdInit = clsOrbitOsx.getMethod("init", (Class[]) null);
				mthdInit.invoke(null, (Object[]) null);
			} catch (ClassNotFoundException | SecurityException e) {
				ALog.logDebug(e, "Unable to load OrbitIO OS X intialization class.");
			} catch (NoSuchMethodException e) {
				ALog.logDebug(e, "Unable to initialize OrbitIO OS X integration.");
			} catch (IllegalArgumentException e) {
				ALog.logDebug(e, "Argument error initializing OrbitIO OS X integration.");
			} catch (IllegalAccessException e) {
				ALog.logDebug(e, "Access error initializing OrbitIO OS X integration.");
			} catch (InvocationTargetException e) {
				ALog.logDebug(e, "Invocation error initializing OrbitIO OS X integration.");
			} catch (Throwable t) {
				ALog.logDebug(t, "Unknown error initializing OrbitIO OS X integration.");
			}

		}
		// The database change monitor starts unless the OrbitIO.disableDbChangeMonitor system
		// property reads as true.
		if (!ABoolean.of(System.getProperty("OrbitIO.disableDbChangeMonitor"))) {
			initDbChangeMonitor();
		}
	}

	/**
	 * Gives each preregistered initializer this app. Their return values are not checked.
	 */
	private void installFeatures() {
		for (OrbitIOInitializer oioi : PreregisteredInitializers) {
			oioi.initialize(this);
		}
	}

	/**
	 * Starts an interactive console that sends its input to this app's command processor.
	 */
	private void startConsole() {
		mConsole = new CpConsole(mCp);
		mConsole.start();
	}

	/**
	 * If the workspace and frame already exist, they are only shown and focused. Otherwise the
	 * look and feel is applied before the workspace is built, so its components use it. With hide,
	 * the frame is created and registered as the main window but not shown.
	 */
	private void startGui(boolean hide) {
		if (mWs != null && mWs.getMainFrame() != null) {
			mWs.getMainFrame().setVisible(true);
			mWs.getMainFrame().requestFocus();
			return;
		}
		Settings s = Settings.getSettings("UserPreferences");
		String laf = (String) s.getSettingOfClass("LookAndFeel", String.class);
		if (laf != null && laf.length() > 0) {
			UIUtil.setLookAndFeel(laf);
		}
		mWs = new OrbitGuiWS(this);
		mWs.init();
		if (!hide) {
			mWs.getMainFrame().setVisible(true);
		}
		setMainWin(mWs.getMainFrame());
		getMainWin().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// With a console running, closing the main window leaves the process alive.
				// Without one, it runs the exit() command.
				if (mConsole != null) {
					return;
				}
				mCp.doCmd("exit()");
			}
		});
		
		// On Linux without the AutoWaitCursor class property, a plain UI queue is used. Otherwise
		// a wait-cursor queue is used. Pushing it onto the system queue routes all later AWT
		// events through it.
		OrbitUIEventQueue eventQueue = APlatformUtil.isLinuxPlatform() && !AUtil.getClassPropBool(OrbitIO.class, "AutoWaitCursor") ? new OrbitUIEventQueue() : new WaitCursorEventQueue(200);
		ALog.logDebug("Installing UI event queue of type '%s'.", eventQueue.getClass().getName());
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(eventQueue);
		HelpToolTips.setMenuTipsEnabled(true);
		
		if (APlatformUtil.isWindowsPlatform()) {
			// On Windows, dialogs are forced to the front unless the environment variable named
			// after ADialog disables it.
			if (ABoolean.fromString(AUtil.getEnv(ADialog.class.getName() + ".DisableForceToFront"))) {
				ALog.logInfo("ADialog.ForceToFront disabled.");
			} else {
				ADialog.setForceToFront(true);
			}
		}
		
		String d3d;
		// With Direct3D turned off on Windows, a per-platform counter starting at -3 rises once
		// per startup and stops at 100. Trace: startups one to three reach -2 to 0 and only log.
		// Startup four reaches 1 and shows the dialog. Startups five to eleven reach 2 to 8 and
		// log. From startup twelve onward nothing is reported.
		if (APlatformUtil.isWindowsPlatform() && (d3d = System.getProperty("sun.java2d.d3d")) != null && d3d.equals("false")) {
			String platform = APlatformUtil.getPlatformId();
			int warnCounter = (int) Settings.get(platform, OrbitIO.SETTING_GFX_ACCEL_WARN_COUNTER, -3);
			if (warnCounter < 100) {
				++warnCounter;
				Settings.set(platform, OrbitIO.SETTING_GFX_ACCEL_WARN_COUNTER, warnCounter);
				Settings.save(platform);
			}
			String msg = String.format(
					"Graphics hardware acceleration is currently disabled. It can be enabled via \n"
							+ "Tools > Preferences > General > JVM Startup > Enable grahics acceleration. \n"
							+ "\nEnabling acceleration can dramitically increase drawing performance but \n"
							+ "may also cause display issues. Please verify that your display drivers are \n"
							+ "up to date. \n" + "\nMore information is available at: \n"
							+ "http://www.oracle.com/technetwork/java/javase/java2d-142140.html");
			if (warnCounter == 1) {
				OrbitApp.logAndDisplayWarningDialog(
						msg,	"Graphics Hardware Acceleration Disabled");
			} else if (warnCounter < 9) {
				ALog.logWarn(msg);
			}
		}
	}

	/**
	 * Skipped when the frame is hidden or absent, so -hide sessions do not run GUI i18n.
	 */
	void postGuiI18n() {
		if (mWs != null && mWs.getMainFrame() != null && mWs.getMainFrame().isVisible()) {
			mWs.startGuiI18n();
		}
	}

	/**
	 * Builds a JSON object with product, version, build and build time under OrbitIO, plus the
	 * config directory. It adds one entry per enabled add-in, keyed by its id. The Classpath
	 * array, split on the platform path separator, is added only in development mode.
	 */
	public JsonObject getAppInfoJson() {
		JsonObject jo = new JsonObject();
		JsonObject joOrbit = new JsonObject();
			joOrbit.add("Product", new JsonPrimitive(getProductName()));
			joOrbit.add("Version", new JsonPrimitive(getVersion()));
			joOrbit.add("Build", new JsonPrimitive(getBuildVersion()));
			joOrbit.add("BuildTime", new JsonPrimitive(getBuildTimestamp().toString()));
			jo.add("OrbitIO", joOrbit);
		jo.add("ConfigDir", new JsonPrimitive("" + Settings.getUserConfDir()));
		
		JsonObject addInInfo = new JsonObject();
		Function<OrbitIOInitializer, JsonElement> getAddInInfo = (OrbitIOInitializer addIn) -> {
			JsonObject joAddIn = new JsonObject();
			joAddIn.add("name", new JsonPrimitive(OrbitAddIn.getName(addIn)));
			joAddIn.add("userName", new JsonPrimitive(OrbitAddIn.getUserName(addIn)));
			joAddIn.add("provider", new JsonPrimitive(OrbitAddIn.getProvider(addIn)));
			joAddIn.add("version", new JsonPrimitive(OrbitAddIn.getVersion(addIn)));
			joAddIn.add("notes", new JsonPrimitive(OrbitAddIn.getNotes(addIn)));
			return joAddIn;
		};
		getAddIns()
			.filter(OrbitAddIn::isEnabled)
			.forEach(addIn -> addInInfo.add(OrbitAddIn.getId(addIn), getAddInInfo.apply(addIn)));
		jo.add("AddIns", addInInfo);
		if (isDevMode()) {
			JsonArray classPath = new JsonArray();
			Arrays.asList(System.getProperty("java.class.path").split(System.getProperty("path.separator"))).stream().forEach(classPath::add);
			jo.add("Classpath", classPath);
		}
		return jo;
	}

	public Optional<Design> createDesign() {
		// Runs through Cp.exec so that design creation is recorded as a command. The statement
		// calls the five-argument overload with the default distance unit, and that overload opens
		// the design in a view when a GUI exists.
		return (Optional<Design>) Cp.exec("OrbitIO.createDesign(null, \"%s\", %dL, %dL, %d)", 
				Design.getDefaultUnitDistName(), 
				Design.getDefaultUnitDistDbuCount(), 
				Design.getDefaultUnitDistDbuPerMicron(), 
				Design.getDefaultUnitDistDecimalPlaces());
	}

	public Optional<Design> createDesign(String userName) {
		// Like the overload above, but with a design name. The name is placed inside the quoted
		// statement as it is.
		return (Optional<Design>) Cp.exec("OrbitIO.createDesign(\"%s\", \"%s\", %dL, %dL, %d)", 
				userName, 
				Design.getDefaultUnitDistName(), 
				Design.getDefaultUnitDistDbuCount(), 
				Design.getDefaultUnitDistDbuPerMicron(), 
				Design.getDefaultUnitDistDecimalPlaces());
	}

	public Optional<Design> createDesign(String userName, String distUnitName, long distUnitDbuCount, long distUnitDbuPerMicron, int distUnitDecimalPlaces) {
		// Always passes guiMode true.
		return createDesign(userName, distUnitName, distUnitDbuCount, distUnitDbuPerMicron, distUnitDecimalPlaces, true);
	}
	
	/**
	 * @param userName Name for created design.
	 * @param distUnitName Custom distance unit name.
	 * @param distUnitDbuCount The number of dbus per distance unit. Specify 0 for default.
	 * @param distUnitDbuPerMicron The number of dbus per micron. Specify 0 for default.
	 * @param distUnitDecimalPlaces The number of decimal places used when displaying or outputting values.
	 * @param guiMode When true and a workspace exists, the design is opened in a view; otherwise it becomes the current design.
	 * @return The created design.
	 */
	public Optional<Design> createDesign(String userName, String distUnitName, long distUnitDbuCount, long distUnitDbuPerMicron, int distUnitDecimalPlaces, boolean guiMode) {
		// Requires command recording to be active, which is checked only when assertions are
		// enabled. A temporary loader supplies null ids and keys while the Design object is built,
		// and is removed afterwards. The history is then reset, so creating the design cannot be
		// undone. A zero for either dbu value selects the default unit.
		assert Cp.getCp().isCmdRecording();
		Db db = createDb();
		db.setActiveLoader(new DbLoader.DbIdProvider() {
			@Override
			public DbLoader.DbLoadingForeignKey getLoadingKeyVal(DbObject dbo, DbFieldDef keyField) {
				assert dbo instanceof Design;
				return null;
			}

			@Override
			public Long getDbId(DbObject dbo) {
				return null;
			}
		});
		mOpenDbs.add(db);
		Design design;
		if (distUnitDbuCount != 0 && distUnitDbuPerMicron != 0) {
			design = Design.create(db, distUnitName, distUnitDbuCount, distUnitDbuPerMicron, distUnitDecimalPlaces);
		} else {
			design = Design.create(db);
		}
		if (userName != null) {
			design.setUserName(userName);
		}
		db.setActiveLoader(null);
		db.getHistory().reset();
		// With a workspace, the design opens in a view. Otherwise it becomes the current database
		// directly.
		if (guiMode && mWs != null) {
			mWs.openView(db);
		} else {
			mCurrentDb = db;
		}
		return Optional.ofNullable(design);
	}

	/**
	 * Closes mCurrentDb. A null current database returns quietly through closeDesign.
	 */
	public void closeCurrentDesign() {
		closeDesign(mCurrentDb);
	}

	public boolean closeDesign(String dbid) {
		return closeDesign(getDbById(dbid));
	}

	/**
	 * With a workspace, a result of 0 from closeViews stops here and returns false, keeping the
	 * design open. A tracked design is then removed from the open list, its path is unlocked in
	 * the shared session, and its path entry is dropped. An untracked design returns false.
	 */
	public boolean closeDesign(Db db) {
		if (db == null) {
			return false;
		}
		if (mWs != null) {
			if (mWs.closeViews(db) == 0) {
				return false;
			}
		}
		if (mOpenDbs.contains(db)) {
			mOpenDbs.remove(db);
			String path = db.getCanonicalPath();
			OrbitSession.shared().unlock(path);
			mPath2Db.remove(path);
			return true;
		}
		return false;
	}

	/**
	 * Sets the workspace property that asks about saving on exit to false for this close, so no
	 * save prompt appears, and then restores the prior value. An unset property is restored as
	 * "true". The design is removed from both maps even if closeDesign returned early.
	 */
	public void forceCloseDesign(Db db) {
		String envName = OrbitGuiWS.class.getName() + ".queryUserToSaveOnExit";
		String strQrySave = System.getProperty(envName);
		if (strQrySave == null) {
			strQrySave = "true";
		}
		System.setProperty(envName, "false");
		closeDesign(db);
		mOpenDbs.remove(db);
		mPath2Db.remove(db.getCanonicalPath());
		System.setProperty(envName, strQrySave);
	}

	public void forceCloseAllDesigns() {
		// Iterates over a copy, because forceCloseDesign removes entries from the open-design list
		// during the loop.
		for (Db db : (ArrayList<Db>) (ArrayList) AUtil.arrayList(getOpenDBs().iterator())) {
			forceCloseDesign(db);
		}
	}

	/**
	 * Needs a workspace, since mWs is dereferenced. The design is dropped from the open list and
	 * path map only when the closed view was its last view.
	 */
	public void closeCurrentView() {
		AAppView dbv = mWs.getCurrentView();
		Db db;
		db = dbv == null ? null : (Db) dbv.getDb();
		if (!mWs.closeCurrentView()) {
			return;
		}
		if (db != null && mWs.getView(db) == null) {
			// view is the last view on db
			mOpenDbs.remove(db);
			mPath2Db.remove(db.getCanonicalPath());
		}
	}

	/**
	 * Same as closeCurrentView, but for a given view. Returns false when the workspace does not
	 * close the view.
	 */
	public boolean closeView(AAppView v) {
		Db db;
		db = v == null ? null : (Db) v.getDb();
		if (!mWs.closeView(v)) {
			return false;
		}
		if (db != null && mWs.getView(db) == null) {
			// view is the last view on db
			mOpenDbs.remove(db);
			mPath2Db.remove(db.getCanonicalPath());
		}
		return true;
	}

	/**
	 * A design with a file is saved to that path. A design that was never saved needs the
	 * workspace's save-as dialog, and without a GUI it is left unsaved with a warning. A failed
	 * save also shows a warning dialog.
	 */
	public boolean saveCurrentDesign() {
		Db db = (Db) getCurrentDb();
		if (db == null) {
			ALog.logWarn("There is no current design to save.");
			return false;
		}
		boolean result = false;
		String path = db.getCanonicalPath();
		if (path != null) {
			result = saveCurrentDesignAs(path);
		} else {
			if (mWs == null) {
				ALog.logWarn("The current design '%s' has never been saved and no UI is available to query user for target file, it is not being saved.",
						getDbId(db));
				return false;
			}
			result = mWs.saveDesignAs();
		}
		if (result) {
			ALog.logInfo("Design '%s' saved.", db.getFile());
		} else {
			OrbitApp.logAndDisplayWarningDialog(String.format("Saving '%s' failed, check messages for details.", getDbId(db)), "Save Failed");
		}
		return result;
	}

	public boolean saveCurrentDesignAs(String path) {
		return saveCurrentDesignAs(path, true);
	}

	/**
	 * On success, clears the dirty flag and moves the path-map entry from the old file's canonical
	 * path to the new one, so later opens of either path resolve correctly.
	 */
	public boolean saveCurrentDesignAs(String path, boolean optimizeWrite) {
		Db db = (Db) getCurrentDb();
		if (db == null) {
			return false;
		}
		File oldFile = db.getFile();
		if (OrbitIOWriter.write(db, path, optimizeWrite)) {
			db.setDirty(false);
			if (oldFile != null) {
				mPath2Db.remove(AUtil.getCanonicalPath(oldFile));
			}
			mPath2Db.put(AUtil.getCanonicalPath(db.getFile()), db);
			return true;
		}
		return false;
	}

	/**
	 * Returns true when the design was opened or was already open, and activates it.
	 */
	public boolean openDesign(String path) {
		return openDesign(path, true) != null;
	}

	/**
	 * Paths are compared in canonical form. An already-open design is only activated and returned.
	 * A failed session lock only prints a warning, and the design still opens. The status listener
	 * is removed on both the failure and success paths, so the progress display is cleared.
	 */
	public Db openDesign(String path, boolean activate) {
		assert Cp.getCp().isCmdRecording();
		String cPath = AUtil.getCanonicalPath(new File(path));
		if (mPath2Db.containsKey(cPath)) {
			// it's already open, make it active
			Db curDb = (Db) mPath2Db.get(cPath);
			if (mWs != null) {
				AAppView v = mWs.getView(curDb);
				mWs.activateView(v);
			} else {
				setCurDb(curDb);
			}
			return curDb;
		}
		if (!OrbitSession.shared().lock(path)) {
			OrbitSession.printReadWarningMessage(path);
		}
		// path has already been resolved
		path = cPath;
		File openFile = new File(path);
		ALog.logInfo("Opening '%s'...", openFile);
		Db db = createDb();
		db.setFile(openFile);
		OrbitDbReader dbr = new OrbitDbReader(db, true);
		DbReadListener listener = new DbReadListener(dbr);
		// On a failed read, the design's file is cleared, the path leaves the recent-files list,
		// and null is returned without registering the design.
		if (!dbr.read(path)) {
			// failure
			db.setFile(null);
			if (mWs != null) {
				mWs.removeMRU(openFile);
			}
			listener.remove();
			return null;
		}
		// Registered under the canonical path, and the file chooser starts in the design's folder.
		// The dirty flag is cleared last, after activation, so the freshly read design starts
		// unmodified.
		mOpenDbs.add(db);
		mPath2Db.put(AUtil.getCanonicalPath(db.getFile()), db);
		AFileChooser.setUserDir(db.getFile());
		if (activate) {
			if (mWs != null) {
				mWs.openView(db);
			} else {
				mCurrentDb = db;
			}
		}
		listener.remove();
		ALog.logInfo("'%s' opened.", openFile);
		db.setDirty(false);
		return db;
	}

	/**
	 * Reads the file into the current database with the reader flag set to false, unlike
	 * openDesign. On success it bins all devices of the design. The dirty flag is not reset.
	 */
	public boolean importDesign(String path) {
		Db db = (Db) getCurDb();
		if (db == null) {
			ALog.logError(LOG_IMPORT_FAIL, path);
			return false;
		}
		ALog.logInfo("Importing '%s'...", path);
		OrbitDbReader dbr = new OrbitDbReader(db, false);
		DbReadListener listener = new DbReadListener(dbr);
		if (!dbr.read(path)) {
			// failure
			listener.remove();
			return false;
		}
		Design d = Design.getDesign(db);
		d.binAllDevices();
		listener.remove();
		ALog.logInfo("'%s' imported.", path);
		return true;
	}

	/**
	 * The path comes from an environment value named after the workspace class. Returns null when
	 * that value is unset.
	 */
	protected File getCustomStartScript() {
		String customStart = AUtil.getEnv(OrbitGuiWS.class.getName() + ".startScript");
		if (customStart == null) {
			return null;
		}
		return new File(customStart);
	}

	/**
	 * null clears the current database. An id that is already current does nothing, and an id that
	 * is not open logs a warning.
	 */
	public void setCurrentDb(String dbid) {
		if (dbid == null) {
			setCurDb(null);
			return;
		}
		if (mCurrentDb != null && getDbId(mCurrentDb).equals(dbid)) {
			// already current
			return;
		}
		Db db = getDbById(dbid);
		if (db != null) {
			// it's already open, make it active
			setCurDb(db);
		} else {
			ALog.logWarn("Db '%s' is not currently open.", dbid);
		}
	}

	/**
	 * An exact id match wins. Otherwise an id holds an index and a path, and the design returned
	 * is the open design whose path is the index-th match. Example: index 1 with two designs on
	 * one file skips the first and returns the second. Unsaved-design ids have no canonical path,
	 * so they match only exactly.
	 */
	public Db getDbById(String dbid) {
		APair parsedId = parseDbId(dbid);
		String filePath = (String) parsedId.second;
		File file = new File(filePath);
		String canonicalPath = filePath.matches("\\*UnsavedDesign:[0-9]*\\*") ? null : AUtil.getCanonicalPath(file);
		for (Db db : getOpenDBs()) {
			String curId = getDbId(db);
			APair curParsedId = parseDbId(curId);
			if (curId.equals(dbid)) {
				return db;
			}
			if (!((String) curParsedId.second).equals(canonicalPath)) {
				continue;
			}
			if (((Integer) parsedId.first) == 0) {
				return db;
			}
			APair aPair=parsedId;
			Integer n = (Integer) aPair.first;
			aPair.first=--n;
			Integer first = (Integer) aPair.first;
		}
		return null;
	}

	@Override
	public OrbitGuiWS getWorkspace() {
		return mWs;
	}

	public static OrbitGuiWS getGuiWorkspace() {
		OrbitIO oio = getApp();
		return oio == null ? null : (OrbitGuiWS) oio.getWorkspace();
	}

	public static ObjectActionRegistry getGuiActionRegistry() {
		OrbitGuiWS ws = getGuiWorkspace();
		return ws == null ? null : ws.getObjectActionRegistry();
	}

	/**
	 * True as soon as one open design is dirty.
	 */
	public boolean hasUnsavedData() {
		for (Db db : getOpenDBs()) {
			if (!db.getDirty()) {
				continue;
			}
			return true;
		}
		return false;

	}

	public void zoomFitCurrentView() {
		if (mWs != null) {
			mWs.zoomFitCurrentView();
		}
	}

	/**
	 * Works only for a DesignView2D. Both sizes must be positive to render at that size. The image
	 * gets a 20-pixel strip at the bottom with a white 16-point caption, which by default names
	 * the user and time. Example: an 800x600 view gives an 800x620 image, with the text baseline
	 * at y 616.
	 */
	protected BufferedImage snapShotImage(String comment) {
		return snapShotImage(comment, -1, -1);
	}

	protected BufferedImage snapShotImage(String comment, int width, int height) {
		BufferedImage bImage = null;
		Image image = null;
		AAppView ov = (AAppView) getCurView();
		if (!(ov instanceof DesignView2D)) {
			ALog.logWarn("Unable to snapshot current view %s.", ov == null ? "null" : ov.getClass().getName());
			return null;
		}
		DesignView2D v = (DesignView2D) ov;

		Date now = new Date();

		boolean sizeUp = (width > 0) && (height > 0);

		DesignCanvas2D d2d = (DesignCanvas2D) v.getCanvas();
		if (d2d == null) {
			return null;
		}
		if (sizeUp) {
			image = d2d.getImage(false, width, height);
		} else {
			image = d2d.getImage();
		}
		if (image == null) {
			return null;
		}
		bImage = new BufferedImage(image.getWidth(null), image.getHeight(null) + 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		Font exFont = new Font("TimesRoman", Font.PLAIN, 16);
		g.setFont(exFont);
		g.setColor(Color.white);
		Object buffer = (comment != null && !comment.isEmpty()) ? comment
				: "SnapShot by OrbitIO " + System.getProperty("user.name") + " on " + now.toString();
		g.drawString((String) buffer, 0, bImage.getHeight(null) - 4);
		g.dispose();
		return bImage;

	}

	/**
	 * Writes the snapshot as PNG to the caller's stream and then lets the workspace record its own
	 * snapshot. The stream is not closed here.
	 */
	public void snapShotCurrentView(OutputStream out, String comment) {
		BufferedImage bImage = snapShotImage(comment);
		try {
			ImageIO.write(bImage, "png", out);
		} catch (IOException e) {
			ALog.logError(e, "Error: Snapshot");
		}
		if (mWs != null) {
			mWs.snapShotCurrentView();
		}
	}

	public void snapShotCurrentView(String fileName, String comment) {
		snapShotCurrentView(fileName, comment, -1, -1);
	}

	/**
	 * Like the stream version, but writes to a file. Width and height of -1 keep the view's
	 * current size.
	 */
	public void snapShotCurrentView(String fileName, String comment, int width, int height) {
		BufferedImage bImage = snapShotImage(comment, width, height);
		File outFile = new File(fileName);
		try {
			ImageIO.write(bImage, "png", outFile);
		} catch (IOException e) {
			ALog.logError(e, "Error: SnapShot");
		}
		if (mWs != null) {
			mWs.snapShotCurrentView();
		}
	}

	@Override
	public void refreshCurrentView(boolean now) {
		if (mWs != null) {
			mWs.refreshCurrentView(now);
		}
	}

	public AAppView getCurrentView() {
		if (mWs == null) {
			return null;
		}
		return mWs.getCurrentView();
	}

	public void refreshAllViews() {
		if (mWs == null) {
			return;
		}
		for (Db db : getOpenDBs()) {
			refreshViewsOf(db);
		}
	}

	/**
	 * Returns null when the current database has no colorizer.
	 */
	public Selection.Filter getVisibleItemFilter() {
		ViewColorizer colorizer = getCurColorizer();
		if (colorizer == null) {
			return null;
		}
		return new Selectors.VisibleItemFilter(colorizer);
	}

	/**
	 * The stack trace is used only to name this method in the message about an unsupported view.
	 * The point lookup itself is done by the view's InspectMode.
	 */
	public void showInfoForUserPt(double x, double y) {
		AAppView v = getCurrentView();
		if (v == null) {
			ALog.logInfo("There is no current view.");
			return;
		}
		if (!(v instanceof DesignView2D)) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			String methodDesc = String.format("%s.%s", ste.getClassName(), ste.getMethodName());
			ALog.logInfo("The current view (%s) is not supported by %s.", v.getClass().getSimpleName(), methodDesc);
			return;
		}
		DesignView2D dv = (DesignView2D) v;
		InspectMode modeInspect = (InspectMode) dv.getMode("InspectMode");
		modeInspect.showInfoForUserPt(x, y);
	}

	/**
	 * A fresh service-loader stream of every discovered initializer, enabled or not.
	 */
	public Stream<OrbitIOInitializer> getAddIns() {
		return AServiceLoader.load(OrbitIOInitializer.class).stream();
	}

	/**
	 * The UI theme environment flag forces one add-in on and saves that choice. The enabled set
	 * holds group 1 of each setting name that matches the add-ins panel pattern and whose value is
	 * true. Discovered initializers outside the set are skipped. A failure in one initializer is
	 * logged without stopping the others.
	 */
	private void loadPlugins() {
		// load plugins from user preferences
		Settings addInPrefs = Settings.getSettings("AddIn");
		
		if (hasEnv(AAppEnv.UI_THEME_INNOVUS)) {
			addInPrefs.putSetting("com.pribefen.orbit.pi.innovus.InnovusPI.Enabled", true);
			addInPrefs.save();
		}
		HashSet<String> enabledAddIns = new HashSet<String>();
		for (String settingName : addInPrefs.getSettingNames(null)) {
			Matcher matcher = AddInsPanel.PATTERN_AI_ENABLED.matcher(settingName);
			if (matcher.matches() && Boolean.TRUE.equals(addInPrefs.getSetting(settingName, false))) {
				enabledAddIns.add(matcher.group(1));
			}
		}
		
		try {
			for (OrbitIOInitializer initializer : AServiceLoader.load(OrbitIOInitializer.class)) {
				String name = initializer.getClass().getName();
				if (!enabledAddIns.contains(name)) {
					ALog.logDebug("Discovered add in '%s' is disabled, it is not being initialized.", name);
					continue;
				}
				try {
					if (initializer.initialize(this)) {
						ALog.logDebug("Initialized '%s'.", name);
					} else {
						ALog.logError("Failed to initialize '%s'.", name);
					}
				} catch (Exception e) {
					ALog.logError(e, "Exception initializing '%s'.", name);
				} catch (Error e) {
					ALog.logError(e, "Error initializing '%s'.", name);

				}
			}
		} catch (Exception e) {
			ALog.logError(e, "Exception loading OrbitIOInitializerS.");
		} catch (Error e) {
			ALog.logError(e, "Error loading OrbitIOInitializerS.");
		}
		// load plugins from preference settings
		Settings piSettings = Settings.getSettings("Plugin");
		// Legacy plugins are read as PluginClass0, PluginClass1 and so on, stopping at the first
		// missing index. Example: with 0, 1 and 3 set, PluginClass3 is never loaded.
		int i = 0;
		String c;
		while ((c = (String) piSettings.getSettingOfClass("PluginClass" + i, String.class)) != null) {
			loadPlugin(c);
			++i;
		}
	}

	/**
	 * Class.forName also initializes the class, so a plugin can register itself from a static
	 * initializer. Only a missing class is caught, as a warning.
	 */
	protected void loadPlugin(String className) {
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			ALog.logWarn(e, "The plugin '%s' could not be found on the application's classpath.", className);
		}
	}

	/**
	 * portFilters stores all of the PortFilters defined for the application.
	 */
	private PortFilters mPortFilters = null;

	/**
	 * netFilters stores all of the NetFilters define for the application.
	 */
	private NetFilters mNetFilters = null;

	/**
	 * Created lazily on first request and kept for the rest of the app's life. The same holds for
	 * the net filters below.
	 */
	public PortFilters getPortFilters() {
		if (mPortFilters == null) {
			mPortFilters = new PortFilters();
		}
		return mPortFilters;
	}

	public NetFilters getNetFilters() {
		if (mNetFilters == null) {
			mNetFilters = new NetFilters();
		}
		return mNetFilters;
	}

	/**
	 * @return The default net filter named in the user preferences.
	 */
	public DeviceTemplate.NetFilter getDefaultNetFilter() {
		// The filter name comes from the user preferences, and defaults to the name of the
		// built-in DEFAULT filter.
		String name = (String) Settings.get("UserPreferences", "DefaultNetFilter",
				NetFilters.DEFAULT.getName());
		return getNetFilters().getFilter(name);
	}

	/**
	 * Handlers for opening/importing/saving various files formats
	 */
	protected LinkedListMultimap<String, FileHandler> mActionToFileHandler = LinkedListMultimap.create();
	/**
	 * Action key under which handlers for opening files are registered.
	 */
	public static final String Action_Open = "Open";

	/**
	 * A handler already registered under the same action is not added again. Insertion order is
	 * kept.
	 */
	public void registerFileHandler(String action, FileHandler fh) {
		if (!mActionToFileHandler.containsEntry(action, fh)) {
			mActionToFileHandler.put(action, fh);
		}
	}

	public boolean deregisterFileHandler(String action, FileHandler fh) {
		return mActionToFileHandler.remove(action, fh);
	}

	/**
	 * Yields handlers in reverse registration order, latest first, while getFileHandler searches
	 * in registration order.
	 */
	public Iterator<FileHandler> getFileHandlers(String action) {
		return Lists.reverse(mActionToFileHandler.get(action)).iterator();
	}

	/**
	 * Returns the earliest-registered handler whose canHandle accepts the file, or null when none
	 * does.
	 */
	public FileHandler getFileHandler(String action, File f) {
		for (FileHandler fh : mActionToFileHandler.get(action)) {
			if (!fh.canHandle(action, f)) {
				continue;
			}
			return fh;
		}
		return null;
	}

	public static interface Plugin extends OrbitApp.Plugin {
	}

	public void registerPlugin(Plugin pi) {
		super.registerPlugin(pi);
	}

	/**
	 * Selects pads in the current database from the start value, refreshes its views and logs the
	 * count.
	 */
	public static void selectMostLikelyIOPorts(String start) {
		Db db = getCurDb();
		int c = SelectionCmds.selectMostLikelyIOPorts(db, start);
		refreshViewsOf(db);
		ALog.logInfo("%d IO pads were selected.", c);
	}

	/**
	 * Same pattern as above, for the drivers of a die.
	 */
	public static void selectDriversOfDie(String start) {
		Db db = getCurDb();
		int c = SelectionCmds.selectDriversOfDie(db, start);
		refreshViewsOf(db);
		ALog.logInfo("%d IO drivers were selected", c);
	}

	/**
	 * Returns false when the serializer cannot be created for lack of a license. The import itself
	 * reports no result, so reaching it returns true.
	 */
	public static boolean importDieSpreadsheet(String filePath, String devicePathString) {
		Db db = getCurDb();
		if (db == null) {
			ALog.logError(LOG_IMPORT_FAIL, filePath);
			return false;
		}
		DevicePath devicePath = DevicePath.fromString(getCurDb(), devicePathString);
		DiePadSpreadsheetSerializer ps;
		try {
			ps = new DiePadSpreadsheetSerializer();
		} catch (LSession.NoLicenseException e) {
			return false;
		}
		ps.importDie(filePath, devicePath);
		return true;
	}

	/**
	 * A missing database or device is reported as one error. A missing license returns false.
	 */
	public static boolean exportDieSpreadsheet(String filePath, String devicePathString) {
		Db db = getCurDb();
		DevicePath devicePath = db == null ? null : DevicePath.fromString(db, devicePathString);
		if (devicePath == null) {
			ALog.logError("Cannot export '%s', no device '%s' in the current database.", filePath, devicePathString);
			return false;
		}
		try {
			new DiePadSpreadsheetSerializer().exportDie(filePath, devicePath);
		} catch (LSession.NoLicenseException e) {
			return false;
		}
		return true;
	}

	/**
	 * Writes a CCT file of the given type ("DesignFile", "RouteFile", "WireFile", "DoFile",
	 * "DofFile") for the device: all used nets, or with selectedOnly only the selected nets and
	 * the nets of the selected wires. Route and wire files are written by the session writer, whose
	 * network_out holds the routed wires.
	 */
	public static boolean exportCCTFile(String filePath, String devicePathString, String fileType, boolean selectedOnly) {
		Db db = getCurDb();
		DevicePath devicePath = db == null ? null : DevicePath.fromString(db, devicePathString);
		if (devicePath == null) {
			ALog.logError("Cannot export '%s', no device '%s' in the current database.", filePath, devicePathString);
			return false;
		}
		// Enum.valueOf throws for any type name not defined in CCTFile.FileType.
		CCTFile.FileType type = CCTFile.FileType.valueOf(fileType);
		if (type == CCTFile.FileType.RouteFile || type == CCTFile.FileType.WireFile) {
			type = CCTFile.FileType.SessionFile;
		}
		// The export is set up through static CCTFileCommands fields, which setParams fills from
		// this database and device. The selected-only case then narrows the net set in place.
		CCTFileCommands.mDb = db;
		CCTFileCommands.mDevicePath = devicePath;
		CCTFileCommands.setParams();
		if (selectedOnly) {
			Selection sel = Design.getSelection(db);
			// Keeps selected nets plus the nets that own selected wires. Every other net is
			// removed from the export set.
			Set<Net> nets = new HashSet<>(AUtil.linkedList(sel.get(Net.class)));
			sel.get(Wire.class).forEach(w -> nets.add(w.getNet()));
			CCTFileCommands.mSelectedNets.retainAll(nets);
		}
		CCTFile cct = new CCTFile();
		cct.setMassageNames(false);
		cct.deriveMaps(devicePath, CCTFileCommands.mSelectedNets, CCTFileCommands.mSelectedBundles,
				CCTFileCommands.mAllLayers, CCTFileCommands.mSelectedPinPairs);
		cct.setConfiguration(null, CCTFileCommands.mConstraints, CCTFile.ViaPattern.Spiral, 0.4, true, false, true);
		return cct.write(new File(filePath), devicePath, type);
	}

	/** Reads a CCT route ("RouteFile") or wire ("WireFile") file back as wires of the device. */
	public static boolean importCCTFile(String filePath, String devicePathString, String fileType) {
		Db db = getCurDb();
		if (db == null) {
			ALog.logError(LOG_IMPORT_FAIL, filePath);
			return false;
		}
		// The views are refreshed even when the import fails. The method returns the result flag
		// of the import.
		boolean ok = new CCTFile().importFile(new File(filePath), devicePathString, CCTFile.FileType.valueOf(fileType)).result;
		refreshViewsOf(db);
		return ok;
	}

	public static boolean exportCSVNetlist(String filePath, String devicePathString, int depth,
			boolean onlySelectedDevices, boolean absolutePaths) {
		// Passes false for selected ports only and for creating default nets.
		return exportCSVNetlist(filePath, devicePathString, depth, onlySelectedDevices, false, absolutePaths, false);
	}

	public static boolean exportCSVNetlist(String filePath, String devicePathString, int depth,
			boolean onlySelectedDevices, boolean onlySelectedPorts, boolean absolutePaths, boolean createDefaultNets) {
		Db db = getCurDb();
		if (db == null) {
			ALog.logError(LOG_IMPORT_FAIL, filePath);
			return false;
		}
		// Default nets are created through a recorded command before the export, so they become
		// part of the design.
		if (createDefaultNets) {
			Cp.exec("createDefaultNets(\"%s\")", devicePathString);
		}
		// After the database check, the method reports true no matter what the export does.
		NetLister.cpExportCSV(devicePathString, filePath, depth, onlySelectedDevices, onlySelectedPorts, absolutePaths);
		return true;
	}

	public static void exportCSVNetlist(String filePath, String devicePathString, boolean includeInterfaces,
			boolean includeNetDirection) {
		Db db = getCurDb();
		if (db == null) {
			ALog.logError("Cannot export '%s', there is no current database.", filePath);
			return;
		}
		// This overload reads an escaped device path and does not report success.
		DevicePath devicePath = DevicePath.fromEscapedString(db, devicePathString);
		NetLister.exportCSV(devicePath, filePath, includeInterfaces, includeNetDirection);
	}

	public static void exportCSVNetlist(String filePath, String devicePathString, boolean includeInterfaces) {
		exportCSVNetlist(filePath, devicePathString, includeInterfaces, false);
	}

	/**
	 * Defaults to leaving I/O pins out of the floorplan.
	 */
	public static boolean importCSVNetlist(String filePath, String devicePathString, boolean netsOnly) {
		return importCSVNetlist(filePath, devicePathString, netsOnly, false);
	}

	public static boolean importCSVNetlist(String filePath, String devicePathString, boolean netsOnly,
			boolean includeIOPinsInFloorplan) {
		Db db = getCurDb();
		if (db == null) {
			ALog.logError(LOG_IMPORT_FAIL, filePath);
			return false;
		}
		DevicePath devicePath = DevicePath.fromString(getCurDb(), devicePathString);
		NetLister nlo = new NetLister();
		// A device that does not exist only produces a warning, and the method still returns true.
		if (devicePath != null) {
			nlo.importCSV(devicePathString, filePath, netsOnly, includeIOPinsInFloorplan);
		} else {
			ALog.logWarn("The device " + devicePathString + " does not exist");
		}
		return true;
	}

	public static boolean importAIF(String filePath) {
		return AIFIn.importAIF(filePath);
	}

	public static boolean importAIF(String filePath, boolean justPackage) {
		return AIFIn.importAIF(filePath, justPackage);
	}

	public static boolean exportAIF(String filePath, String devicePathString) {
		// Defaults to a non-WYSIWYG export with sorted die pads.
		return exportAIF(filePath, devicePathString, false, true);
	}

	public static boolean exportAIF(String filePath, String devicePathString, boolean isWYSIWYG, boolean sortDiePads) {
		return AIFExport.exportAIF(filePath, devicePathString, isWYSIWYG, sortDiePads);
	}

	public static boolean exportDEF(String filePath, String devicePathString, boolean exportNets, boolean exportSyn,
			boolean forTesting) {
		// Each shorter overload adds one default. DEF output names are overwritten, the pin
		// section is off, and wires and vias are both written.
		return exportDEF(filePath, devicePathString, exportNets, exportSyn, forTesting, true);
	}

	public static boolean exportDEF(String filePath, String devicePathString, boolean exportNets, boolean exportSyn,
			boolean forTesting, boolean overwriteDefOutNames) {
		return exportDEF(filePath, devicePathString, exportNets, exportSyn, forTesting, overwriteDefOutNames, false);
	}

	
	public static boolean exportDEF(String filePath, String devicePathString, boolean exportNets, boolean exportSyn,
			boolean forTesting, boolean overwriteDefOutNames, boolean writePinSection) {
		return exportDEF(filePath, devicePathString, exportNets, exportSyn, forTesting, overwriteDefOutNames, writePinSection, true, true);
	}
	
	/**
	 * Write DEF file for a specified root device.
	 * 
	 * @param filePath
	 *            The output DEF file path.
	 * @param devicePathString
	 *            The root device of DEF file.
	 * @param exportNets
	 *            Whether export net section.
	 * @param exportSyn
	 *            Whether export pin section in placed style.
	 * @param forTesting
	 *            Whether for testing.
	 * @param overwriteDefOutNames
	 *            Whether DEF output names are overwritten.
	 * @param writePinSection
	 *            Whether export pin section.
	 * @param writeWires
	 *            Whether export individual delineated connections use traces.
	 * @param writeVias
	 *            Whether export individual delineated connections using via.
	 * @return The result of this operation.
	 */
	public static boolean exportDEF(String filePath, String devicePathString, boolean exportNets, boolean exportSyn,
			boolean forTesting, boolean overwriteDefOutNames, boolean writePinSection, boolean writeWires, boolean writeVias) {
		// Sets writer options and resolves the root device in the current database. Reaching the
		// end returns true.
		DEFOut w = new DEFOut();
		w.setOverwriteDefOutNames(overwriteDefOutNames);
		w.setWritePinSection(writePinSection);
		w.setWriteWires(writeWires);
		w.setWriteVias(writeVias);
		DevicePath devicePath = DevicePath.fromString(getCurDb(), devicePathString);
		ALog.logInfo("Exporting %s DEF to %s...", devicePathString, filePath);
		w.write(devicePath, exportSyn, exportNets, filePath, forTesting);
		ALog.logInfo("Export %s DEF complete", devicePathString);
		return true;
	}

	/**
	 * The writer chooses the nets, limited to selected ones when justSelected is set, and may show
	 * the file when done.
	 */
	public static void exportNetLength(String filePath, boolean justSelected, boolean showFile) {
		NetLengthOut w = new NetLengthOut();
		w.write(filePath, justSelected, showFile);
	}

	public static void exportNetMapping(String filePath, String devicePath, String[] childDevicePath,
			boolean producePicture, boolean isOpenHtmlImmediately) {
		// Defaults to HTML output.
		exportNetMapping(filePath, devicePath, childDevicePath, producePicture, isOpenHtmlImmediately, true);
	}

	/**
	 * The parent device and each child of interest are set before doneWithInterestingChildren. A
	 * null parent path returns without output. The result is opened in the browser when requested,
	 * for CSV output too.
	 */
	public static void exportNetMapping(String filePath, String devicePath, String[] childDevicePath,
			boolean producePicture, boolean isOpenHtmlImmediately, boolean html) {
		Db db = getCurDb();
		NetTable netTable = new NetTable();

		DevicePath path = DevicePath.fromString(db, devicePath);
		if (path == null) {
			return;
		}
		netTable.setParent(path);
		for (String p : childDevicePath) {
			netTable.addChildOfInterest(DevicePath.fromString(db, p));
		}
		netTable.doneWithInterestingChildren();
		netTable.setSumOfRectForDevice(path);
		if (html) {
			netTable.generateHTML(filePath, producePicture);
		} else {
			netTable.generateCSV(filePath);
		}
		if (isOpenHtmlImmediately) {
			ABrowserControl.displayFile(filePath);
		}
	}

	public static void exportDevicePinMapping(String filePath, String devicePath, String[] childDevicePath,
			boolean exportSeparateDeviceName) {
		Db db = getCurDb();
		DevicePath path = DevicePath.fromString(db, devicePath);
		if (path == null) {
			return;
		}
		DevicePinMappingTable devicePinMappingTable = new DevicePinMappingTable(path);

		// Sorts the caller's array in place. Each child then adds every one of its descendants, so
		// the table rows follow the sorted child names.
		Arrays.sort(childDevicePath);
		for (String child : childDevicePath) {
			for (DevicePath p : DevicePath.fromString(db, child).getDescendants()) {
				devicePinMappingTable.addChildOfInterest(p);
			}
		}
		devicePinMappingTable.generateCSV(filePath, exportSeparateDeviceName);
	}

	public static boolean importUpdXml(String filePath) {
		return UpdXmlReader.importUpdXml(filePath);
	}

	public static boolean importUpd(String filePath, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type templateType) {
		return importUpd(filePath, rootDeviceName, deviceTemplatePrefix, templateType, true);
	}

	public static boolean importUpd(String filePath, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type templateType, boolean readWires) {
		return UpdToDbProcessor.importUpd(filePath, rootDeviceName, deviceTemplatePrefix, templateType, readWires);
	}

	public static boolean importSpd(String filePath, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type templateType, String substrateKeyStr) {
		// Passes "false" for both ignore flags.
		return importSpd(filePath, rootDeviceName, deviceTemplatePrefix, templateType, substrateKeyStr, "false", "false");
	}

	public static boolean importSpd(String filePath, String rootDeviceName, String deviceTemplatePrefix,
			DeviceTemplate.Type templateType, String substrateKeyStr, String isIgnoreLayerPrefix, String isIgnoreDielectric) {
		// The flag strings are parsed with Boolean.parseBoolean, so any value other than a
		// case-insensitive "true" means false. Reaching the end returns true.
		Spd2000.importFile(filePath, rootDeviceName, deviceTemplatePrefix, templateType, true, true, substrateKeyStr, Boolean.parseBoolean(isIgnoreLayerPrefix), Boolean.parseBoolean(isIgnoreDielectric));
		return true;
	}

	/**
	 * Values are joined with commas and split again, so both -defDistUnit um 1000 1000 3 and a
	 * single um,1000,1000,3 give four fields. Any other count, or a value that does not parse,
	 * logs a warning and sets nothing. The values are stored as session settings, so they last
	 * only for this run.
	 */
	protected static void setDefaultDistUnitFromCmdLineArg(List<String> argParams) {
		String expectedParams = String.format("The expected paramters are:\n"
				+ " -%s:name,dbuPerUnit,dbuPerMicron,decimalPlaces\n"
				+ "  where:\n    name: The name of the distance unit.\n    dbuPerUnit: The number of internal units per named unit (long).\n"
				+ "    dbuPerMicron: Tthe number of internal units per micron (long).\n"
				+ "    decimalPlaces: the maximum number of decimal places when displaying or outputting values (integer).", CLARG_DEFAULT_DISTANCE_UNIT);
		String paramsStr = argParams == null ? null : argParams.stream().collect(Collectors.joining(","));
		List<String> params = paramsStr == null ? List.of() : Arrays.asList(paramsStr.split(","));
		if (params.size() != 4) {
			ALog.logWarn("Invalid paramaters specfied '%s', default distance unit not set. %s", paramsStr, expectedParams);
			return;
		}
		String name = params.get(0);
		Long dbuCount = AUtil.parseLong(params.get(1));
		if (dbuCount == null) {
			ALog.logWarn("Invalid long specified for dbuPerUnit, default distance unit not set. %s", expectedParams);
			return;
		}
		Long dbuPerMicron = AUtil.parseLong(params.get(2));
		if (dbuPerMicron == null) {
			ALog.logWarn("Invalid long specified for dbuPerMicron setting of default distance unit. %s", expectedParams);
			return;
		}
		Integer decimalPlaces = AUtil.parseInt(params.get(3));
		if (decimalPlaces == null) {
			ALog.logWarn("Invalid integer specified for decimalPlaces setting of default distance unit. %s", expectedParams);
			return;
		}
		ALog.logInfo("Setting default distance unit from command line '-%s' specification.\n  " + "Unit name: '%s', dbuPerUnit: %d, dbuPerMicron: %d, decimalPlaces: %d", CLARG_DEFAULT_DISTANCE_UNIT, name, dbuCount, dbuPerMicron, decimalPlaces);
		Settings s = Settings.getSettings("App");
		s.putSetting("DefaultDistanceUnitName", name, Settings.Type.Session);
		s.putSetting("DefaultDistanceUnitDbuCount", dbuCount, Settings.Type.Session);
		s.putSetting("DefaultDistanceUnitDbuPerMicron", dbuPerMicron, Settings.Type.Session);
		s.putSetting("DefaultDistanceUnitDecimals", decimalPlaces, Settings.Type.Session);
	}
	
	/**
	 * Shows reader progress in the workspace status bar. It registers with the reader in the
	 * constructor. remove clears the text, sets progress to -1 and then unregisters. Without a
	 * workspace, updates are ignored.
	 */
	protected class DbReadListener implements DbReader.StatusListener {

		protected DbReader mReader = null;

		public DbReadListener(DbReader reader) {
			mReader = reader;
			mReader.addStatusListener(this);
		}

		public void remove() {
			status(null);
			status(-1.0f);
			mReader.removeStatusListener(this);
		}

		@Override
		public void status(String desc) {
			if (mWs != null) {
				mWs.setStatus(desc);
			}
		}

		@Override
		public void status(float percent) {
			if (mWs != null) {
				mWs.setStatus(percent);
			}
		}

	}
	
	/**
	 * Splash image path relative to the install directory, plus whether the splash shows only the
	 * image.
	 */
	private static class SplashSetting {
		String imagePath;
		boolean imageOnly;

		SplashSetting(String imagePath, boolean imageOnly) {
			this.imagePath = imagePath;
			this.imageOnly = imageOnly;
		}
	}
}
