package com.velvevik.acl.jfxui;

import com.velvevik.acl.ALog;

import java.awt.Desktop;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import javax.swing.Icon;

/**
 * A JavaFX button. Built from an image it shows only the image, and the text becomes its tooltip.
 */
public class AJFXButton extends Button {

	private boolean mTransparentBorder;
	private boolean mTransparentBackground;

	/** An "OK" button that is the scene's default button and runs handler. */
	public static AJFXButton createOkBtn(EventHandler<ActionEvent> handler) {
		AJFXButton btn = new AJFXButton("OK");
		btn.setDefaultButton(true);
		btn.setOnAction(handler);
		return btn;
	}

	/** A "?" button that opens url in the system browser. */
	public static AJFXButton createHelpButton(String url, String tooltip) {
		AJFXButton btn = new AJFXButton("?");
		btn.setTooltip(tooltip);
		btn.setOnAction(e -> new Thread(() -> {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception ex) {
				ALog.logError(ex, "Cannot open '%s' in a browser.", url);
			}
		}, "Help browser").start());
		return btn;
	}

	public AJFXButton(String text) {
		super(text);
	}

	/** Without an image the button shows the tooltip text instead, so it is never blank. */
	public AJFXButton(Image image, String tooltip) {
		super(image == null ? tooltip : null, image == null ? null : new ImageView(image));
		setTooltip(tooltip);
	}

	public AJFXButton(Icon icon, String tooltip) {
		this(JFXUtil.getFxImage(icon), tooltip);
	}

	/** A null or empty text removes the tooltip. */
	public void setTooltip(String text) {
		setTooltip(text == null || text.isEmpty() ? null : new Tooltip(text));
	}

	/** Hides the button's outline; the body still shows hover and press. */
	public void transparentBorder() {
		mTransparentBorder = true;
		setStyle(JFXUtil.transparentStyle(mTransparentBorder, mTransparentBackground));
	}

	/** Hides the button's body too, leaving only its graphic and text. */
	public void transparentBackground() {
		mTransparentBackground = true;
		setStyle(JFXUtil.transparentStyle(mTransparentBorder, mTransparentBackground));
	}
}
