/*
 * Draws a horizontal separator line with a bold title before it. With a null or empty title it
 * acts as a plain JSeparator. The preferred size and the painting both use the bold font from
 * titleFont, so the measured size fits the drawn text and a short run of line.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JSeparator;
import javax.swing.UIManager;

/**
 * A horizontal separator with a title at its left, for menus and panels:
 * "Title ----------".
 */
public class ASeparator extends JSeparator {
	private static final long serialVersionUID = 1L;

	protected String mText;

	public ASeparator(String text) {
		super(HORIZONTAL);
		mText = text;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
		revalidate();
		repaint();
	}

	/**
	 * The component font in bold, or the look and feel's label font when the component has none;
	 * null only when both are missing.
	 */
	private Font titleFont() {
		Font f = getFont();
		if (f == null)
			f = UIManager.getFont("Label.font");
		return f == null ? null : f.deriveFont(Font.BOLD);
	}

	@Override
	public Dimension getPreferredSize() {
		if (mText == null || mText.isEmpty())
			return super.getPreferredSize();
		Font f = titleFont();
		FontMetrics fm = getFontMetrics(f);
		Insets in = getInsets();
		// The extra 24 px covers the 4 px before the text, the 6 px gap and the 2 px right margin,
		// leaving at least 12 px of line; e.g. text 50 px wide in a 16 px font with no insets
		// gives 74 by 20.
		return new Dimension(fm.stringWidth(mText) + 24 + in.left + in.right, fm.getHeight() + 4 + in.top + in.bottom);
	}

	@Override
	public Dimension getMinimumSize() {
		// Minimum equals preferred so a layout cannot squeeze the title out.
		return getPreferredSize();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (mText == null || mText.isEmpty()) {
			super.paintComponent(g);
			return;
		}
		// A copy of the graphics, so the hint, font and color changes here do not leak to later
		// painting; it is disposed in the finally block.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font f = titleFont();
			g2.setFont(f);
			FontMetrics fm = g2.getFontMetrics();
			Insets in = getInsets();
			int h = getHeight() - in.top - in.bottom;
			// The text box is centred vertically within the insets, and the baseline lies one
			// ascent below its top.
			int ty = in.top + (h - fm.getHeight()) / 2 + fm.getAscent();
			Color fg = getForeground() != null ? getForeground() : Color.DARK_GRAY;
			g2.setColor(fg);
			int x = in.left + 4;
			g2.drawString(mText, x, ty);
			// The line starts 6 px after the text, at mid height, and runs to 2 px short of the
			// right inset.
			int lx = x + fm.stringWidth(mText) + 6;
			int ly = in.top + h / 2;
			g2.setColor(UIManager.getColor("Separator.foreground") != null ? UIManager.getColor("Separator.foreground") : Color.GRAY);
			g2.drawLine(lx, ly, getWidth() - in.right - 2, ly);
		} finally {
			g2.dispose();
		}
	}
}
