/*
 * Paints a fixed-size filled rounded rectangle with the number centered in white bold text. The
 * font comes from the component (or from the Graphics) and shrinks until the text fits. setNumber
 * only changes the value, so the caller must repaint.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/** A rounded badge showing a number, e.g. a count beside a list entry. */
public class ANumberIcon implements Icon {

	protected int mNumber;
	protected final int mWidth;
	protected final int mHeight;

	public ANumberIcon(int number, int width, int height) {
		mNumber = number;
		mWidth = width;
		mHeight = height;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int number) {
		mNumber = number;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Drawing on a copy, disposed in finally, keeps the hints, color and font from leaking
		// into the caller's Graphics.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(new Color(0x4A6FA5));
			// The corner arc is half the height.
			g2.fillRoundRect(x, y, mWidth, mHeight, mHeight / 2, mHeight / 2);
			String s = Integer.toString(mNumber);
			Font f = (c != null ? c.getFont() : g2.getFont());
			if (f == null)
				f = new Font(Font.SANS_SERIF, Font.BOLD, 10);
			// The text starts 4 points smaller than the badge height, but never below 6.
			f = f.deriveFont(Font.BOLD, Math.max(6f, mHeight - 4f));
			FontMetrics fm = g2.getFontMetrics(f);
			// Shrinks 1 point at a time until the text fits within mWidth - 2 or the size reaches
			// 6; a long number can still overflow at 6.
			while (fm.stringWidth(s) > mWidth - 2 && f.getSize2D() > 6f) {
				f = f.deriveFont(f.getSize2D() - 1f);
				fm = g2.getFontMetrics(f);
			}
			g2.setFont(f);
			g2.setColor(Color.WHITE);
			int tx = x + (mWidth - fm.stringWidth(s)) / 2;
			// The top offset centers the line box vertically, and adding the ascent turns it into
			// the baseline.
			int ty = y + (mHeight - fm.getHeight()) / 2 + fm.getAscent();
			g2.drawString(s, tx, ty);
		} finally {
			g2.dispose();
		}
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
