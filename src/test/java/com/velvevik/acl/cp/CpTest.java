package com.velvevik.acl.cp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.app.Settings;
import com.velvevik.orbit.ui.core.GuiCommandLine;

class CpTest {

	@TempDir
	Path mConfDir;

	/**
	 * A command typed on the main window's command line runs in the command interpreter, goes to
	 * the command log, and is kept in the command line's saved history.
	 */
	@Test
	void typedCommandRunsIsRecordedAndKept() throws Exception {
		System.setProperty(Settings.PROP_USER_CONF_DIR, mConfDir.toString());
		Cp cp = new Cp();
		Cp.setCp(cp);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		cp.setRecordOutput(log);

		GuiCommandLine cmdLine = new GuiCommandLine(cp);
		String cmd = "answer = Math.max(6 * 7, 3)";
		type(cmdLine, cmd);

		assertEquals(42, cp.getInterpreterValue("answer"));
		assertEquals(cmd + ";", log.toString(StandardCharsets.UTF_8).trim());
		File saved = new File(mConfDir.toFile(), Settings.getSettings("GuiCommandLine").getSettingsFileName());
		assertTrue(Files.readString(saved.toPath()).contains(cmd));
	}

	/**
	 * A typed command that fails is reported and marked in the command log; the command line
	 * keeps working and the next command runs.
	 */
	@Test
	void failedCommandIsMarkedAndShellGoesOn() throws Exception {
		System.setProperty(Settings.PROP_USER_CONF_DIR, mConfDir.toString());
		Cp cp = new Cp();
		Cp.setCp(cp);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		cp.setRecordOutput(log);

		GuiCommandLine cmdLine = new GuiCommandLine(cp);
		type(cmdLine, "noSuchThing.run()");
		type(cmdLine, "after = 1 + 1");

		assertEquals(2, cp.getInterpreterValue("after"));
		String[] lines = log.toString(StandardCharsets.UTF_8).split("\\R");
		assertEquals("noSuchThing.run();", lines[0]);
		assertTrue(lines[1].startsWith("// "));
		assertEquals("after = 1 + 1;", lines[lines.length - 1]);
	}

	private static void type(GuiCommandLine cmdLine, String cmd) {
		JComboBox<?> combo = (JComboBox<?>) cmdLine.getComponent(0);
		combo.getEditor().setItem(cmd);
		Component editor = combo.getEditor().getEditorComponent();
		KeyEvent enter = new KeyEvent(editor, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED,
				'\n');
		for (KeyListener kl : editor.getKeyListeners()) {
			kl.keyTyped(enter);
		}
	}
}
