package com.velvevik.acl.jfxui;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

/**
 * Key combinations shared by the JavaFX panels, matching the program's menu accelerators.
 */
public class AJFXKeyCombination {

	/** Ctrl+Z (Cmd+Z on macOS). */
	public static final KeyCombination UNDO = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN);
}
