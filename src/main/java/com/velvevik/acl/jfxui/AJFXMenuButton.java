package com.velvevik.acl.jfxui;

import javafx.scene.control.MenuButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A JavaFX menu button. Built from an image and one string it shows only the image, and the
 * string becomes its tooltip.
 */
public class AJFXMenuButton extends MenuButton {

	private boolean mTransparentBorder;
	private boolean mTransparentBackground;

	public AJFXMenuButton() {
		super();
	}

	/** Without an image the button shows the tooltip text instead, so it is never blank. */
	public AJFXMenuButton(Image image, String tooltip) {
		this(image, image == null ? tooltip : null, tooltip);
	}

	/** Shows image and text; a null tooltip sets none. */
	public AJFXMenuButton(Image image, String text, String tooltip) {
		super(text, image == null ? null : new ImageView(image));
		if (tooltip != null && !tooltip.isEmpty())
			setTooltip(new Tooltip(tooltip));
	}

	/** Hides the button's outline; the body still shows hover and press. */
	public void transparentBorder() {
		mTransparentBorder = true;
		setStyle(JFXUtil.transparentStyle(mTransparentBorder, mTransparentBackground));
	}

	/** Hides the button's body too, leaving only its graphic, text and arrow. */
	public void transparentBackground() {
		mTransparentBackground = true;
		setStyle(JFXUtil.transparentStyle(mTransparentBorder, mTransparentBackground));
	}
}
