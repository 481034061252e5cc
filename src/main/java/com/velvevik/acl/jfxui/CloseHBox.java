package com.velvevik.acl.jfxui;

import com.velvevik.acl.ui.UIUtil;

import java.awt.Window;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import javax.swing.SwingUtilities;

/**
 * The bottom row of an editor dialog: one right-aligned Close button that closes the Swing window
 * holding the panel, as its title bar close button does. Escape presses it.
 */
public class CloseHBox extends HBox {

	public CloseHBox(Window owner) {
		super(5.0);
		Button closeBtn = new Button("Close");
		closeBtn.setCancelButton(true);
		closeBtn.setOnAction(e -> SwingUtilities.invokeLater(() -> UIUtil.closeWindow(owner)));
		getChildren().add(closeBtn);
		setAlignment(Pos.CENTER_RIGHT);
		setPadding(new Insets(5.0));
	}
}
