package com.velvevik.acl.jfxui;

import java.awt.Window;
import java.util.Optional;

import javafx.scene.control.TextInputDialog;

/**
 * A JavaFX dialog asking for one line of text, shown over a Swing owner.
 */
public class AJFXTextInputDialog extends TextInputDialog {

	/**
	 * Shows the dialog and waits. The result holds the entered text when the user chose OK, and is
	 * empty when the dialog was cancelled or closed. Call it on the JavaFX thread.
	 *
	 * @param content the label in front of the text field
	 */
	public static Optional<String> showDlg(Window owner, String title, String header, String content) {
		AJFXTextInputDialog dlg = new AJFXTextInputDialog();
		dlg.setTitle(title);
		dlg.setHeaderText(header);
		dlg.setContentText(content);
		JFXUtil.tryToAddTitleIcon(dlg);
		JFXUtil.placeDialogPos(dlg, owner);
		return dlg.showAndWait();
	}
}
