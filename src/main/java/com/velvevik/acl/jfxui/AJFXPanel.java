package com.velvevik.acl.jfxui;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Parent;
import javafx.scene.Scene;

/**
 * A Swing component showing a JavaFX scene. Subclasses build the scene in initSceneGraph, which
 * init() runs on the JavaFX thread; everything a subclass's initSceneGraph reads must be set
 * before init() is called.
 */
@SuppressWarnings("serial")
public abstract class AJFXPanel extends JFXPanel {

	static {
		// Closing the last window that shows JavaFX content must not end the JavaFX runtime:
		// later dialogs of the program show JavaFX content again.
		Platform.setImplicitExit(false);
	}

	/** The root of this panel's scene; called once, on the JavaFX thread. */
	protected abstract Parent initSceneGraph();

	/**
	 * Builds the scene on the JavaFX thread. When called from another thread the build is queued,
	 * so work queued later with Platform.runLater sees the finished scene.
	 */
	public void init() {
		JFXUtil.runOnFxThread(() -> setScene(new Scene(initSceneGraph())));
	}
}
