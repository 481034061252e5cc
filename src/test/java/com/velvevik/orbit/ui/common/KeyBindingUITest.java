package com.velvevik.orbit.ui.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.app.Settings;
import com.velvevik.orbit.ui.core.OrbitHotkey;

/**
 * The key bindings list of the start page shows what the hotkey table (conf/hotkey/OrbitHotkey.csv)
 * binds on the canvas: each bound command once, with the key the canvas reacts to.
 */
class KeyBindingUITest {
	@TempDir
	Path mConfDir;

	@Test
	void everyCanvasBindingOfTheHotkeyTableIsListedWithItsKey() {
		System.setProperty(Settings.PROP_USER_CONF_DIR, mConfDir.toString());
		List<KeyBindingUI.Binding> bindings = KeyBindingUI.getBindings(null);

		KeyStroke zoomIn = OrbitHotkey.getKeyStroke(OrbitHotkey.CMD_ZOOM_IN);
		assertNotNull(zoomIn, "the hotkey table binds Zoom In");
		assertTrue(bindings.stream().anyMatch(b -> b.mCommand.equals(OrbitHotkey.CMD_ZOOM_IN)
				&& b.mKey.equals(KeyBindingUI.getKeyText(zoomIn))), "Zoom In is listed with its key");

		for (KeyBindingUI.Binding b : bindings) {
			assertEquals(KeyBindingUI.SOURCE_CANVAS, b.mSource);
			KeyStroke ks = OrbitHotkey.getKeyStroke(b.mCommand);
			assertNotNull(ks, b.mCommand);
			assertEquals(KeyBindingUI.getKeyText(ks), b.mKey);
			assertEquals(1, bindings.stream().filter(o -> o.mCommand.equals(b.mCommand)).count(), b.mCommand);
		}
	}
}
