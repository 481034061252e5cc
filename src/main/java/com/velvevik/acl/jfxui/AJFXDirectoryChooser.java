package com.velvevik.acl.jfxui;

import java.awt.Window;
import java.io.File;

import javafx.stage.DirectoryChooser;

/**
 * A JavaFX directory chooser opened for a Swing window. As with AJFXFileChooser the chooser opens
 * unowned. Call showDialog on the JavaFX thread.
 */
public class AJFXDirectoryChooser {

	private final DirectoryChooser mChooser = new DirectoryChooser();

	public AJFXDirectoryChooser(String title) {
		mChooser.setTitle(title);
	}

	/** The chosen directory, or null when cancelled. */
	public File showDialog(Window owner) {
		return mChooser.showDialog(null);
	}
}
