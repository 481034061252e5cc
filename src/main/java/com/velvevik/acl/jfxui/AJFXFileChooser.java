package com.velvevik.acl.jfxui;

import java.awt.Window;
import java.io.File;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * A JavaFX file chooser with the calls of Swing's JFileChooser. JavaFX cannot parent its chooser
 * to a Swing window, so the owner passed to the show methods only names the window the chooser is
 * opened for; the chooser opens unowned. Call the show methods on the JavaFX thread.
 */
public class AJFXFileChooser {

	public static final ExtensionFilter CSV_FILE_FILTER = new ExtensionFilter("CSV Files (*.csv)", "*.csv");
	public static final ExtensionFilter OIO_FILE_FILTER = new ExtensionFilter("OrbitIO Designs (*.oio)", "*.oio");

	private final FileChooser mChooser = new FileChooser();

	public AJFXFileChooser(String title) {
		mChooser.setTitle(title);
	}

	/** The first filter added is the one selected when the chooser opens. */
	public void addChoosableFileFilter(ExtensionFilter filter) {
		mChooser.getExtensionFilters().add(filter);
	}

	/** The directory the chooser opens in; null or a missing directory leaves the default. */
	void setInitialDirectory(File dir) {
		mChooser.setInitialDirectory(dir != null && dir.isDirectory() ? dir : null);
	}

	/** The chosen existing file, or null when cancelled. */
	public File showOpenDialog(Window owner) {
		return mChooser.showOpenDialog(null);
	}

	/** The chosen file to write, or null when cancelled. */
	public File showSaveDialog(Window owner) {
		return mChooser.showSaveDialog(null);
	}
}
