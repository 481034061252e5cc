package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * An icon filled with one color: a width x height rectangle, or (size constructor) a disk, or a
 * colored square of colorSize centered on a background.
 */
public class AColorIcon implements Icon {

	protected final int mWidth;
	protected final int mHeight;
	/** Size of the colored square inside the icon; 0 fills the whole icon. */
	protected final int mColorSize;
	protected final boolean mRound;
	protected Color mColor;
	protected Color mBorderColor = Color.DARK_GRAY;
	protected Color mBackground = null;
	protected boolean mWhiteBackground = true;

	public AColorIcon(int width, int height, Color color) {
		this(width, height, 0, false, color);
	}

	/** border null draws no border. */
	public AColorIcon(int width, int height, Color color, Color border) {
		this(width, height, 0, false, color);
		mBorderColor = border;
	}

	/** A square of colorSize in color, centered on background. */
	public AColorIcon(int width, int height, int colorSize, Color color, Color background) {
		this(width, height, colorSize, false, color);
		mBackground = background;
	}

	/** A disk of diameter size. */
	public AColorIcon(int size, Color color) {
		this(size, size, 0, true, color);
	}

	protected AColorIcon(int width, int height, int colorSize, boolean round, Color color) {
		mWidth = width;
		mHeight = height;
		mColorSize = colorSize;
		mRound = round;
		mColor = color;
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color color) {
		mColor = color;
	}

	public void setBorderColor(Color color) {
		mBorderColor = color;
	}

	/** Whether a translucent color is shown over white (true) or over what is behind the icon. */
	public void setWhiteBackground(boolean white) {
		mWhiteBackground = white;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (mWidth <= 0 || mHeight <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if (mBackground != null) {
				g2.setColor(mBackground);
				g2.fillRect(x, y, mWidth, mHeight);
			}
			int w = mWidth, h = mHeight, ox = x, oy = y;
			if (mColorSize > 0) {
				w = Math.min(mColorSize, mWidth);
				h = Math.min(mColorSize, mHeight);
				ox = x + (mWidth - w) / 2;
				oy = y + (mHeight - h) / 2;
			}
			if (mColor != null) {
				if (mWhiteBackground && mColor.getAlpha() < 255 && mColor.getAlpha() > 0) {
					g2.setColor(Color.WHITE);
					fill(g2, ox, oy, w, h);
				}
				g2.setColor(mColor);
				fill(g2, ox, oy, w, h);
			}
			if (mBorderColor != null) {
				g2.setColor(mBorderColor);
				if (mRound)
					g2.drawOval(ox, oy, w - 1, h - 1);
				else
					g2.drawRect(ox, oy, w - 1, h - 1);
			}
		} finally {
			g2.dispose();
		}
	}

	private void fill(Graphics2D g2, int x, int y, int w, int h) {
		if (mRound)
			g2.fillOval(x, y, w, h);
		else
			g2.fillRect(x, y, w, h);
	}

	@Override
	public int getIconWidth() {
		return mWidth;
	}

	@Override
	public int getIconHeight() {
		return mHeight;
	}
}
