package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.APatternColor;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.OrbitHotkey;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.SingleCDockable;

//!
//! The GUI start (-gui): the main window gets the menu bar of conf/OrbitGuiWS.xml, the docked
//! "Designs" panel holding the start page, the command panel and the side panels.
//!
public class OrbitGuiStartTest {

	@TempDir
	static Path sDir;

	static AApp sApp;
	static Cp sCp;
	static OrbitIO sGui;
	static OrbitGuiWS sWs;

	//! one GUI app for the class (a second start in the same JVM does not show its window)
	@BeforeAll
	static void start() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		sApp = AApp.getApp();
		sCp = Cp.getCp();
		Cp.setCp(new Cp());
		System.setProperty(Settings.PROP_USER_CONF_DIR, sDir.resolve("conf").toString());
		sDir.resolve("conf").toFile().mkdirs();
		Settings.set("App", "AcceptedLicense", 2012.1d);
		OrbitIO.sLogFileBaseName = sDir.resolve("OrbitIO").toString();
		sGui = OrbitIO.createApp(new String[] { "-gui", "-noMsgLog" });
		for (int i = 0; i < 400 && !showing(sGui.getWorkspace()); i++)
			Thread.sleep(50);
		sWs = sGui.getWorkspace();
		EventQueue.invokeAndWait(() -> {
		});
	}

	@AfterAll
	static void restore() throws Exception {
		// hidden, not closed: closing the main window exits the program
		if (sWs != null && sWs.getMainFrame() != null)
			EventQueue.invokeAndWait(() -> sWs.getMainFrame().setVisible(false));
		if (sCp != null) {
			AApp.setApp(sApp);
			Cp.setCp(sCp);
		}
	}

	@Test
	void mainWindowShowsMenusDockedPanelsAndStartPage() throws Exception {
		assertNotNull(sWs);

		JFrame frame = sWs.getMainFrame();
		assertTrue(frame.isShowing());
		JMenuBar mb = frame.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < mb.getMenuCount(); i++)
			if (mb.getMenu(i) != null) // the logo is no menu
				menus.add(mb.getMenu(i).getText());
		assertTrue(menus.containsAll(List.of("File", "Edit", "View", "Design", "Help")), menus.toString());

		CControl dock = sWs.getDockingController();
		SingleCDockable designs = dock.getSingleDockable(OrbitGuiWS.class.getName() + "$OrbitViewMgr");
		assertTrue(designs.isVisible());
		assertEquals("Start Page", ((javax.swing.JTabbedPane) findTabs(((bibliothek.gui.dock.common.DefaultSingleCDockable) designs).getContentPane())).getTitleAt(0));
		assertTrue(dock.getSingleDockable(OrbitGuiWS.class.getName() + ".MessagePanel").isVisible());
		assertTrue(dock.getSingleDockable("com.velvevik.orbit.ui.side_panels.ViewOptionsPanel").isVisible());
	}

	//! the "Theme" drop-down of the Designs dock: from the Innovus theme, Classic Dark gives a black
	//! canvas with the plain layer colours and Classic White a white one
	@Test
	void classicThemesAfterInnovusTakeTheirOwnColours() throws Exception {
		EventQueue.invokeAndWait(() -> {
			Cp.exec("OrbitIO.createDesign(\"t\", \"micron\", 1000L, 1000L, 3)");
			Layer top = Layer.create(Substrate.create(OrbitIO.getCurDb(), "S"), "TOP");
			DesignCanvas2D c = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
			DevicePath root = Design.getDesignPath(OrbitIO.getCurDb());
			APatternColor plain = c.getColorizer().getColor(root, top);

			Cp.exec("com.velvevik.orbit.ui.core.DesignCanvas2D.applyInnovusTheme()");
			Cp.exec("com.velvevik.orbit.ui.core.DesignCanvas2D.applyClassicTheme()");
			assertTrue(c.getColorizer().getUseClassicTheme());
			assertEquals(Color.BLACK, c.getColorizer().findColor(root, ViewColorizer.KDesignCanvas).getColor());
			assertEquals(plain, c.getColorizer().getColor(root, top));

			Cp.exec("com.velvevik.orbit.ui.core.DesignCanvas2D.applyDefaultTheme()");
			assertFalse(c.getColorizer().getUseClassicTheme());
			assertEquals(Color.WHITE, c.getColorizer().findColor(root, ViewColorizer.KDesignCanvas).getColor());
		});
	}

	//! a design canvas key reaches its action: none is a key the docking framework takes first
	//! (its dockable selector took Ctrl+Shift+E), and View Settings has its key
	@Test
	void canvasHotkeysAreNotTakenByTheDockingFramework() throws Exception {
		EventQueue.invokeAndWait(() -> {
			Cp.exec("OrbitIO.createDesign(\"k\", \"micron\", 1000L, 1000L, 3)");
			javax.swing.InputMap im = ((DesignView2D) OrbitIO.getCurView()).getCanvas().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			assertEquals("View Settings", im.get(OrbitHotkey.getKeyStroke(OrbitHotkey.CMD_EDIT_VIEWSETTINGS)));
			bibliothek.gui.dock.util.DockProperties p = sWs.getDockingController().getController().getProperties();
			for (bibliothek.gui.dock.util.PropertyKey<javax.swing.KeyStroke> k : List.of(bibliothek.gui.dock.control.DockableSelector.INIT_SELECTION,
					CControl.KEY_MAXIMIZE_CHANGE, CControl.KEY_GOTO_NORMALIZED, CControl.KEY_GOTO_EXTERNALIZED, CControl.KEY_CLOSE))
				assertEquals(null, p.get(k) == null ? null : im.get(p.get(k)), k.toString());
		});
	}

	//! no current design (the last one closing) with Interactive Select on: its option panel is
	//! rebuilt on the empty path, it once failed on a null one
	@Test
	void interactiveSelectPanelIsRebuiltWithNoDesign() throws Exception {
		EventQueue.invokeAndWait(() -> {
			Cp.exec("OrbitIO.createDesign(\"s\", \"micron\", 1000L, 1000L, 3)");
			sWs.getAction("StartInteractiveSelectMode").actionPerformed(null);
			String id = sGui.getDbId(OrbitIO.getCurDb());
			sGui.setCurrentDb((String) null);
			sGui.setCurrentDb(id);
		});
	}

	static boolean showing(OrbitGuiWS ws) {
		return ws != null && ws.getMainFrame() != null && ws.getMainFrame().isShowing();
	}

	static java.awt.Component findTabs(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof javax.swing.JTabbedPane)
				return child;
			java.awt.Component t = child instanceof java.awt.Container ? findTabs((java.awt.Container) child) : null;
			if (t != null)
				return t;
		}
		return null;
	}
}
