package com.velvevik.acl.jfxui;

import java.awt.Window;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * JavaFX alerts for dialogs that live in Swing windows. Each is shown over its Swing owner and
 * waits for the user; call them on the JavaFX thread.
 */
public class AJFXAlerts {

	/** An error message with an OK button. A null content shows only the header. */
	public static void showErrorAlert(Window owner, String title, String header, String content) {
		show(AlertType.ERROR, owner, title, header, content);
	}

	/**
	 * Asks with OK and Cancel. The result is ButtonType.OK only when the user chose OK; closing
	 * the alert gives Cancel or an empty result.
	 */
	public static Optional<ButtonType> showConfirmationAlert(Window owner, String title, String header, String content) {
		return show(AlertType.CONFIRMATION, owner, title, header, content);
	}

	static Optional<ButtonType> show(AlertType type, Window owner, String title, String header, String content) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		alert.setHeaderText(header);
		alert.setContentText(content);
		JFXUtil.tryToAddTitleIcon(alert);
		JFXUtil.placeDialogPos(alert, owner);
		return alert.showAndWait();
	}
}
