package com.velvevik.acl.jfxui;

import javafx.geometry.Orientation;
import javafx.scene.control.Separator;

/**
 * Separators for the JavaFX panels.
 */
public class Separators {

	/** A vertical line between groups of toolbar buttons, no taller than a button. */
	public static Separator newToolbarSeparator() {
		Separator separator = new Separator(Orientation.VERTICAL);
		separator.setMaxHeight(20.0);
		return separator;
	}
}
