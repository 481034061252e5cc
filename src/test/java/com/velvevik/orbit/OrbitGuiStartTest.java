package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.SingleCDockable;

//!
//! The GUI start (-gui): the main window gets the menu bar of conf/OrbitGuiWS.xml, the docked
//! "Designs" panel holding the start page, the command panel and the side panels.
//!
public class OrbitGuiStartTest {

	@TempDir
	Path mDir;

	final AApp mApp = AApp.getApp();
	final Cp mCp = Cp.getCp();
	OrbitGuiWS mWs;

	@AfterEach
	void restore() throws Exception {
		// hidden, not closed: closing the main window exits the program
		if (mWs != null && mWs.getMainFrame() != null)
			EventQueue.invokeAndWait(() -> mWs.getMainFrame().setVisible(false));
		AApp.setApp(mApp);
		Cp.setCp(mCp);
	}

	@Test
	void mainWindowShowsMenusDockedPanelsAndStartPage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Cp.setCp(new Cp());
		System.setProperty(Settings.PROP_USER_CONF_DIR, mDir.resolve("conf").toString());
		mDir.resolve("conf").toFile().mkdirs();
		Settings.set("App", "AcceptedLicense", 2012.1d);
		OrbitIO.sLogFileBaseName = mDir.resolve("OrbitIO").toString();
		OrbitIO app = OrbitIO.createApp(new String[] { "-gui", "-noMsgLog" });
		for (int i = 0; i < 400 && !showing(app.getWorkspace()); i++)
			Thread.sleep(50);
		mWs = app.getWorkspace();
		assertNotNull(mWs);
		EventQueue.invokeAndWait(() -> {
		});

		JFrame frame = mWs.getMainFrame();
		assertTrue(frame.isShowing());
		JMenuBar mb = frame.getJMenuBar();
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < mb.getMenuCount(); i++)
			if (mb.getMenu(i) != null) // the logo is no menu
				menus.add(mb.getMenu(i).getText());
		assertTrue(menus.containsAll(List.of("File", "Edit", "View", "Design", "Help")), menus.toString());

		CControl dock = mWs.getDockingController();
		SingleCDockable designs = dock.getSingleDockable(OrbitGuiWS.class.getName() + "$OrbitViewMgr");
		assertTrue(designs.isVisible());
		assertEquals("Start Page", ((javax.swing.JTabbedPane) findTabs(((bibliothek.gui.dock.common.DefaultSingleCDockable) designs).getContentPane())).getTitleAt(0));
		assertTrue(dock.getSingleDockable(OrbitGuiWS.class.getName() + ".MessagePanel").isVisible());
		assertTrue(dock.getSingleDockable("com.velvevik.orbit.ui.side_panels.ViewOptionsPanel").isVisible());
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
