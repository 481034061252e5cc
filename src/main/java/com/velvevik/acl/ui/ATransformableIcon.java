package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An image icon drawn mirrored (optionally) and rotated about its center by a multiple of 90
 * degrees (other angles are drawn too, clipped to the icon).
 */
public class ATransformableIcon implements Icon {

	protected ImageIcon mIcon;
	/** Rotation in degrees, counter clockwise as on screen. */
	protected float mRot = 0f;
	/** Mirrored left-right (before the rotation). */
	protected boolean mMirror = false;

	public ATransformableIcon() {
	}

	public void setImageIcon(ImageIcon icon) {
		mIcon = icon;
	}

	public ImageIcon getImageIcon() {
		return mIcon;
	}

	public void setIconRot(float degrees) {
		mRot = degrees;
	}

	public float getIconRot() {
		return mRot;
	}

	/** Whether the image is mirrored (left-right) before it is rotated. */
	public void setIconMirror(boolean mirror) {
		mMirror = mirror;
	}

	private boolean isQuarterTurned() {
		long q = Math.round(mRot / 90.0);
		return Math.abs(mRot - q * 90.0) < 1e-3 && (q & 1) != 0;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (mIcon == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			int w = getIconWidth(), h = getIconHeight();
			g2.translate(x + w / 2.0, y + h / 2.0);
			g2.rotate(-Math.toRadians(mRot));
			if (mMirror)
				g2.scale(-1, 1);
			g2.translate(-mIcon.getIconWidth() / 2.0, -mIcon.getIconHeight() / 2.0);
			mIcon.paintIcon(c, g2, 0, 0);
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		if (mIcon == null)
			return 0;
		return isQuarterTurned() ? mIcon.getIconHeight() : mIcon.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		if (mIcon == null)
			return 0;
		return isQuarterTurned() ? mIcon.getIconWidth() : mIcon.getIconHeight();
	}
}
