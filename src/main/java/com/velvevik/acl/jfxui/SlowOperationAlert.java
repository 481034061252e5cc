package com.velvevik.acl.jfxui;

import java.awt.Window;
import java.util.Optional;

import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * Asks before an operation that opens a window for each of many items.
 */
public class SlowOperationAlert {

	private static final String TITLE = "Slow Operation";

	/**
	 * Warns that num windows are about to open. The caller goes on only when the result is
	 * ButtonType.OK.
	 */
	public static Optional<ButtonType> showLargeNumUIAlert(Window owner, int num) {
		String header = String.format("This will open %d windows and may take a while.", num);
		return AJFXAlerts.show(AlertType.CONFIRMATION, owner, TITLE, header, "Do you want to continue?");
	}
}
