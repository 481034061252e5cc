package com.velvevik.acl.jfxui;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

import javax.swing.Icon;

/**
 * Helpers joining JavaFX content to the Swing program around it.
 */
public class JFXUtil {

	/**
	 * The Swing icon painted into a JavaFX image of the same size. A null icon, or one without
	 * area, gives null (an ImageView then shows nothing).
	 */
	public static javafx.scene.image.Image getFxImage(Icon icon) {
		if (icon == null || icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
			return null;
		BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		try {
			icon.paintIcon(null, g, 0, 0);
		} finally {
			g.dispose();
		}
		return SwingFXUtils.toFXImage(img, null);
	}

	/**
	 * Gives the dialog the icon of the program's main window, when a shown frame has one. A dialog
	 * whose window does not exist yet is left as it is.
	 */
	public static void tryToAddTitleIcon(Dialog<?> dlg) {
		if (dlg.getDialogPane().getScene() == null || !(dlg.getDialogPane().getScene().getWindow() instanceof Stage))
			return;
		Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
		for (Frame f : Frame.getFrames()) {
			List<Image> icons = f.getIconImages();
			if (!f.isDisplayable() || icons.isEmpty())
				continue;
			Image icon = icons.get(0);
			BufferedImage img = new BufferedImage(Math.max(1, icon.getWidth(null)), Math.max(1, icon.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			try {
				g.drawImage(icon, 0, 0, null);
			} finally {
				g.dispose();
			}
			stage.getIcons().add(SwingFXUtils.toFXImage(img, null));
			return;
		}
	}

	/**
	 * A JavaFX dialog cannot be owned by a Swing window, so it is kept above the Swing windows
	 * (a modal Swing owner would otherwise cover it) and centered over owner once it has its size.
	 * With a null or hidden owner the dialog keeps JavaFX's own placement.
	 */
	public static void placeDialogPos(Dialog<?> dlg, Window owner) {
		if (owner == null)
			return;
		if (dlg.getDialogPane().getScene() != null && dlg.getDialogPane().getScene().getWindow() instanceof Stage)
			((Stage) dlg.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
		dlg.setOnShown(e -> {
			if (!owner.isShowing())
				return;
			Rectangle b = owner.getBounds();
			// The dialog's own size is not known yet when it is shown; its pane's is.
			dlg.setX(b.getCenterX() - dlg.getDialogPane().getWidth() / 2);
			dlg.setY(b.getCenterY() - dlg.getDialogPane().getHeight() / 2);
		});
	}

	/** Runs r on the JavaFX thread: at once when called there, otherwise queued. */
	static void runOnFxThread(Runnable r) {
		if (Platform.isFxApplicationThread())
			r.run();
		else
			Platform.runLater(r);
	}

	/**
	 * Style for buttons and menu buttons of the default (Modena) skin: the outline layers are made
	 * transparent, and with background also the body, so only the graphic and text remain.
	 */
	static String transparentStyle(boolean border, boolean background) {
		if (background)
			return "-fx-background-color: transparent;";
		if (border)
			return "-fx-background-color: transparent, transparent, transparent, -fx-body-color;";
		return "";
	}
}
