package com.velvevik.acl.ui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import com.velvevik.acl.ALog;

/**
 * An ImageIcon that is always usable: an image that cannot be loaded is logged and replaced by
 * a blank 16x16 image, so sizes and painting never fail.
 */
public class AImageIcon extends ImageIcon {
	private static final long serialVersionUID = 1L;

	public AImageIcon(String path) {
		super(path, path);
		checkLoaded(path);
	}

	public AImageIcon(URL url) {
		super(url, url == null ? null : url.toString());
		checkLoaded(url);
	}

	public AImageIcon(Image image) {
		super(image);
		checkLoaded(image);
	}

	public AImageIcon(ImageIcon icon) {
		this(icon.getImage());
		setDescription(icon.getDescription());
	}

	private void checkLoaded(Object source) {
		if (getImage() == null || getImageLoadStatus() == java.awt.MediaTracker.ERRORED || getIconWidth() <= 0
				|| getIconHeight() <= 0) {
			ALog.logWarn("Unable to load image '%s'.", source);
			setImage(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
		}
	}
}
