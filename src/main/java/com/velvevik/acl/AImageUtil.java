package com.velvevik.acl;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class AImageUtil {

	/**
	 * The image of an ImageIcon, or the icon painted into a new image.
	 */
	public static Image getImage(Icon icon) {
		if (icon instanceof ImageIcon && ((ImageIcon) icon).getImage() != null) {
			return ((ImageIcon) icon).getImage();
		}
		BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return img;
	}
}
