package com.velvevik.orbit.ui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.app.Settings;

/**
 * The hotkey table is read through CSVDOMParser: comment lines are skipped, column names are
 * matched without case and spaces ("Binding Key 2" is a "bindingkey" column), quoted cells keep
 * their commas, and a row without a command is ignored.
 */
class OrbitHotkeyTest {

	@Test
	void hotkeyTableIsReadByColumnName(@TempDir Path confDir) throws Exception {
		File dir = new File(confDir.toFile(), "hotkey");
		dir.mkdirs();
		Files.write(new File(dir, "OrbitHotkey.csv").toPath(), String.join("\n",
				"# Orbit hotkeys",
				"COMMAND, Binding Key 1, Binding Key 2",
				"Zoom In, ctrl EQUALS,",
				"\"Clear ShowMe\",,shift ESCAPE",
				"# Zoom Out, ctrl MINUS",
				", ctrl Q,",
				"").getBytes(StandardCharsets.UTF_8));
		System.setProperty(Settings.PROP_USER_CONF_DIR, confDir.toString());
		// the table is read once per run; read this one
		OrbitHotkey.sHotKey = null;

		assertEquals(KeyStroke.getKeyStroke("ctrl EQUALS"), OrbitHotkey.getKeyStroke(OrbitHotkey.CMD_ZOOM_IN));
		assertEquals("shift ESCAPE", OrbitHotkey.getKeyStrokeStr(OrbitHotkey.CMD_CLEAR_SHOWME));
		assertNull(OrbitHotkey.getKeyStroke(OrbitHotkey.CMD_ZOOM_OUT));
		OrbitHotkey.sHotKey = null;
	}
}
