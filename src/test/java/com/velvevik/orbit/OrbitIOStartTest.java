/*
 * The tests start the application through OrbitIO.createApp with command-line arguments, with its
 * user config directory and log base name pointed into a JUnit temp dir. They then check the
 * files, settings, interpreter variables and designs that startup leaves behind. The fields
 * capture global state when the instance is built, and restore() puts it back after each test, so
 * tests can swap the app, command processor, streams and properties freely. start() sets what
 * createApp reads before it is called. The two dialog and flow tests skip themselves on a headless
 * JVM.
 */
package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowStep;

//!
//! The program's start: the command-line options, startup.bsh, the logs, the licence prompt, the
//! console and the design script API, each run through OrbitIO.createApp as main() runs it.
//!
public class OrbitIOStartTest {

	@TempDir
	Path mDir;

	/**
	 * JUnit builds a new instance for each test method by default, so these hold the global state
	 * from just before the current test.
	 */
	final InputStream mStdIn = System.in;
	final PrintStream mStdOut = System.out;
	final AApp mApp = AApp.getApp();
	final Cp mCp = Cp.getCp();
	final OrbitRunTimeRules mRules = OrbitIO.sRunTimeRules;
	final String mLogBase = OrbitIO.sLogFileBaseName;
	final int mSessionId = OrbitIO.sSessionId;
	final String mConfDir = System.getProperty(Settings.PROP_USER_CONF_DIR);

	@AfterEach
	void restore() {
		OrbitIO app = OrbitIO.getApp();
		// Only an app a test started is torn down: its designs are force-closed and its log file
		// stops observing the shared default logger, so later tests' messages don't go to this
		// test's temp dir.
		if (app != null && app != mApp) {
			app.forceCloseAllDesigns();
			ALog.getDefaultLogger().removeObserver(app.getDefaultLogFile());
		}
		AApp.setApp(mApp);
		Cp.setCp(mCp);
		OrbitIO.sRunTimeRules = mRules;
		OrbitIO.sLogFileBaseName = mLogBase;
		OrbitIO.sSessionId = mSessionId;
		System.setIn(mStdIn);
		System.setOut(mStdOut);
		// System.setProperty rejects a null value, so a property that was absent must be cleared
		// instead.
		if (mConfDir == null) {
			System.clearProperty(Settings.PROP_USER_CONF_DIR);
		} else {
			System.setProperty(Settings.PROP_USER_CONF_DIR, mConfDir);
		}
		// Removes the session-scoped default distance unit, which -defDistUnit can set, so later
		// designs in the same JVM don't pick up another test's unit.
		Settings s = Settings.getSettings("App");
		for (String n : new String[] { "DefaultDistanceUnitName", "DefaultDistanceUnitDbuCount",
				"DefaultDistanceUnitDbuPerMicron", "DefaultDistanceUnitDecimals" }) {
			s.removeSetting(n, Settings.Type.Session);
		}
	}

	File conf() {
		return mDir.resolve("conf").toFile();
	}

	//! starts in the temp config dir with the licence accepted and the logs in the temp dir, with
	//! a command processor of its own
	OrbitIO start(String... args) {
		// A fresh command processor keeps interpreter variables from earlier tests out of this
		// one.
		Cp.setCp(new Cp());
		System.setProperty(Settings.PROP_USER_CONF_DIR, conf().getPath());
		conf().mkdirs();
		// With the licence already accepted, createApp doesn't stop to prompt on stdin.
		Settings.set("App", "AcceptedLicense", 2012.1d);
		OrbitIO.sLogFileBaseName = mDir.resolve("OrbitIO").toString();
		OrbitIO.sSessionId = 1;
		return OrbitIO.createApp(args);
	}

	@Test
	void helpListsEveryOption() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		OrbitIO.showCommandLineInterfaceHelp();
		String help = out.toString(StandardCharsets.UTF_8);
		for (String opt : new String[] { "-batch", "-cmd <java-statement>", "-console", "-D <property=value>",
				"-defDistUnit <name> <dbuPerUnit> <dbuPerMicron> <decimalPlaces>", "-E <var=value>", "-h,--help",
				"-reset <[gui|all]>", "-sourceAndExit <file-path>", "-version" }) {
			// Each option must stand on a line of its own after one space, so a mention inside
			// another option's description doesn't count.
			assertTrue(help.contains("\n " + opt + "\n"), opt);
		}
	}

	@Test
	void resetWithoutArgumentDeletesOnlyGuiSettings() throws Exception {
		conf().mkdirs();
		File layout = new File(conf(), "DockingLayout.xml");
		File gui = new File(conf(), "GUISettings.xml");
		File startup = new File(conf(), "startup.bsh");
		for (File f : new File[] { layout, gui, startup }) {
			Files.writeString(f.toPath(), "");
		}
		// -reset with no argument: the docking layout and GUI settings go, but startup.bsh
		// survives.
		start("-batch", "-noMsgLog", "-reset");
		assertFalse(layout.exists());
		assertFalse(gui.exists());
		assertTrue(startup.exists());
	}

	@Test
	void propertiesAndEnvAreSetAndEnvSaved() throws Exception {
		// UI_I18N is set with -E like MY_SWITCH but must not be written to the saved env file.
		OrbitIO app = start("-batch", "-noMsgLog", "-D", "orbit.test.prop=42", "-E", "MY_SWITCH=on", "-E",
				"UI_I18N=false");
		assertEquals("42", System.getProperty("orbit.test.prop"));
		assertTrue(app.hasEnv("MY_SWITCH"));
		String env = Files.readString(OrbitApp.getUserEnvFile().toPath());
		assertTrue(env.contains("MY_SWITCH=on"));
		assertFalse(env.contains("UI_I18N"));
	}

	@Test
	void startupScriptRunsBeforeCommandsWhichAreLogged() throws Exception {
		conf().mkdirs();
		Files.writeString(new File(conf(), "startup.bsh").toPath(), "fromStartup = 20;");
		File script = mDir.resolve("s.bsh").toFile();
		Files.writeString(script.toPath(), "fromSource = fromCmd * 2;");
		File custom = mDir.resolve("c.bsh").toFile();
		Files.writeString(custom.toPath(), "fromStartup++;");
		// The result checks the order: startup.bsh sets 20, the custom start script makes it 21,
		// -cmd copies 21 into fromCmd, and -source doubles it to 42; any other order gives another
		// value or an undefined variable.
		start("-batch", "-E", "com.velvevik.orbit.ui.core.OrbitGuiWS.startScript=" + custom.getPath(), "-cmd",
				"fromCmd = fromStartup", "-source", script.getPath());
		assertEquals(42, Cp.getCp().getInterpreterValue("fromSource"));

		// Log names are sLogFileBaseName plus ".cmd.log" or ".msg.log"; the cmd log gets the
		// trailing semicolon added to the -cmd statement.
		String cmdLog = Files.readString(mDir.resolve("OrbitIO.cmd.log"));
		assertTrue(cmdLog.startsWith("// OrbitIO System Planner"));
		assertTrue(cmdLog.contains("fromCmd = fromStartup;"));
		String msgLog = Files.readString(mDir.resolve("OrbitIO.msg.log"));
		assertTrue(msgLog.contains("User config directory: " + conf().getPath()));
	}

	@Test
	void oldStyleDistanceUnitIsUsedForNewDesigns() {
		// The older colon form packs the four values with commas: unit name mil, 25400 dbu per
		// mil, 1000 dbu per micron, 2 decimal places.
		start("-batch", "-noMsgLog", "-defDistUnit:mil,25400,1000,2", "-cmd", "OrbitIO.createDesign()");
		Design d = OrbitApp.getCurDesign();
		assertEquals("mil", d.getUnit().getUserName());
		assertEquals(25400L, d.getUnit().getDbuCount());
	}

	@Test
	void declinedLicenceLeavesAppUnstartedAcceptedIsKept() {
		System.setProperty(Settings.PROP_USER_CONF_DIR, conf().getPath());
		Settings.getSettings("App").removeSetting("AcceptedLicense");
		OrbitIO.sLogFileBaseName = mDir.resolve("OrbitIO").toString();
		// Swallows the licence text printed to the console.
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));

		Cp.setCp(new Cp());
		// Answering 2 declines: createApp returns an app without a command processor, the -cmd
		// statement doesn't run and no acceptance is stored; answering 1 then stores 2012.1.
		System.setIn(new ByteArrayInputStream("2\n".getBytes()));
		OrbitIO app = OrbitIO.createApp(new String[] { "-batch", "-noMsgLog", "-cmd", "ranAfterDecline = true" });
		assertNull(app.getCp());
		assertEquals(0.0d, Settings.get("App", "AcceptedLicense", 0.0d));

		System.setIn(new ByteArrayInputStream("1\n".getBytes()));
		app = OrbitIO.createApp(new String[] { "-batch", "-noMsgLog" });
		assertNotNull(app.getCp());
		assertEquals(2012.1d, Settings.get("App", "AcceptedLicense", 0.0d));
	}

	@Test
	void consoleRunsTypedCommands() throws Exception {
		// the input never ends: at its end the console exits the application
		LinkedBlockingQueue<Integer> typing = new LinkedBlockingQueue<>();
		// A stream that blocks while the queue is empty, so the console's reader waits as a
		// terminal would instead of seeing end of input.
		System.setIn(new InputStream() {
			@Override
			public int read() throws IOException {
				try {
					return typing.take();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = 0;
				// Blocks only for the first byte, then takes whatever is already queued without
				// waiting, so a typed line reaches the console at once instead of stalling until
				// len bytes arrive.
				b[off + n++] = (byte) read();
				for (Integer c; n < len && (c = typing.poll()) != null;) {
					b[off + n++] = c.byteValue();
				}
				return n;
			}
		});
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		start("-console", "-noMsgLog");
		// The statement is split over two lines, so it runs only if the console keeps reading
		// until the statement is complete.
		for (byte c : "typed = OrbitIO.createDesign(\n\"typed\").get().getUserName();\n".getBytes()) {
			typing.add((int) c);
		}
		// Waits up to 100 times 50 ms, about five seconds, for the console thread to run the
		// statement.
		for (int i = 0; i < 100 && Cp.getCp().getInterpreterValue("typed") == null; i++) {
			Thread.sleep(50);
		}
		assertEquals("typed", Cp.getCp().getInterpreterValue("typed"));
	}

	@Test
	void designsAreSavedClosedAndOpenedFromTheCommandLine() throws Exception {
		String path = mDir.resolve("a.oio").toString();
		OrbitIO app = start("-batch", "-noMsgLog");
		Cp.exec("OrbitIO.createDesign(\"a\", \"micron\", 1000L, 1000L, 3)");
		Cp.exec("OrbitIO.createDesign(\"b\", \"micron\", 1000L, 1000L, 3)");
		Db b = OrbitApp.getCurDb();
		// Saving "b", the current design, returns TRUE and clears its dirty flag; closing it then
		// makes "a" current.
		assertEquals(Boolean.TRUE, Cp.exec("OrbitIO.saveCurrentDesignAs(%s)", Cp.getFileAsArgument(new File(path))));
		assertFalse(b.getDirty());
		Cp.exec("OrbitIO.closeCurrentDesign()");
		assertEquals("a", OrbitApp.getCurDesign().getUserName());

		// A bare path argument is opened as a design, and the opened Db remembers that file.
		app = start("-batch", "-noMsgLog", path);
		Db opened = OrbitApp.getCurDb();
		assertEquals(new File(path), opened.getFile());
		assertEquals("b", Design.getDesign(opened).getUserName());
		// The id the app gives an open Db must map back to the same Db.
		assertEquals(opened, app.getDbById(app.getDbId(opened)));
	}

	@Test
	void declineButtonClosesLicenceDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// showLicense runs on the event dispatch thread through a FutureTask, so this thread can
		// look for its dialog and later read the answer with a timeout.
		FutureTask<Boolean> answer = new FutureTask<>(() -> OrbitIO.showLicense(true));
		EventQueue.invokeLater(answer);
		JButton decline = null;
		for (int i = 0; i < 100 && decline == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				decline = w.isShowing() ? findButton(w, "No, I Decline") : decline;
			}
		}
		assertNotNull(decline);
		// The click also goes through the event queue; declining must make showLicense return
		// false.
		EventQueue.invokeLater(decline::doClick);
		assertFalse(answer.get(5, TimeUnit.SECONDS));
	}

	/**
	 * Depth-first search of the component tree; returns the first JButton whose text matches
	 * exactly, or null.
	 */
	static JButton findButton(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) {
				return (JButton) child;
			}
			JButton b = child instanceof Container ? findButton((Container) child, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	@Test
	void flowLoadsAndItsStepRunsWithTheLibraryScript() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		start("-batch", "-noMsgLog");
		String step = "<step name='Make' type='com.velvevik.flowman.ScriptedFlowStep'><script>"
				+ "OrbitIO.createDesign(designName());</script></step>";
		File flowFile = mDir.resolve("t.flow").toFile();
		Files.writeString(flowFile.toPath(), "<flow name='T'><scriptLibrary>designName() { return \"fromFlow\"; }"
				+ "</scriptLibrary><prereq><script>true</script></prereq>" + step + "</flow>");
		Flow flow = Flow.readFlow(flowFile.toURI().toURL());
		FlowStep make = flow.getSteps().next();
		flow.invoke(make);
		// An empty task waited for on the event queue lets events queued before it run first, so
		// work the step posted there is finished before the check.
		EventQueue.invokeAndWait(() -> {
		});
		assertEquals("fromFlow", OrbitApp.getCurDesign().getUserName());

		// With a prerequisite script that yields false, readFlow returns null instead of a flow.
		Files.writeString(flowFile.toPath(), "<flow name='T'><prereq><script>false</script></prereq>" + step + "</flow>");
		assertNull(Flow.readFlow(flowFile.toURI().toURL()));
	}
}
