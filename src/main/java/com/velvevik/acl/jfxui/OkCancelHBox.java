package com.velvevik.acl.jfxui;

import com.velvevik.acl.ui.UIUtil;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import javax.swing.SwingUtilities;

/**
 * The bottom row of a dialog: right-aligned OK and Cancel buttons. OK (also Enter) runs the
 * given handler, which decides whether the window closes; Cancel (also Escape) closes the Swing
 * window holding the panel, as its title bar close button does.
 */
public class OkCancelHBox extends HBox {

	public OkCancelHBox(Window owner, EventHandler<ActionEvent> okHandler) {
		super(5.0);
		Button okBtn = new Button("OK");
		okBtn.setDefaultButton(true);
		okBtn.setOnAction(okHandler);
		Button cancelBtn = new Button("Cancel");
		cancelBtn.setCancelButton(true);
		cancelBtn.setOnAction(e -> SwingUtilities.invokeLater(() -> UIUtil.closeWindow(owner)));
		getChildren().addAll(okBtn, cancelBtn);
		setAlignment(Pos.CENTER_RIGHT);
		setPadding(new Insets(5.0));
	}
}
