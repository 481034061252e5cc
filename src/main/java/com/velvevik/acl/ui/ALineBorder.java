/*
 * Paints a solid border in one color whose thickness can differ per side, with the insets reported
 * to layout matching the painted widths.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class ALineBorder implements Border
{
	protected Insets mInsets;
	protected Color mColor;

	public ALineBorder(Color color, int top, int left, int bottom, int right)
	{
		mInsets = new Insets(top, left, bottom, right);
		mColor = color;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		final Color oldColor = g.getColor();
		g.setColor(mColor);

		// Sides with zero or negative thickness are skipped; each strip spans the full width or
		// height, so corners are painted by two strips. Example: top 2 on a 100-wide component
		// fills columns x to x+99 in rows y and y+1.
		if(mInsets.top > 0)
			g.fillRect(x, y, width, mInsets.top);
		if(mInsets.left > 0)
			g.fillRect(x, y, mInsets.left, height);
		if(mInsets.bottom > 0)
			g.fillRect(x, y+height-mInsets.bottom, width, mInsets.bottom);
		if(mInsets.right > 0)
			g.fillRect(x+width-mInsets.right, y, mInsets.right, height);

		g.setColor(oldColor);
	}

	@Override
	public Insets getBorderInsets(Component c) { return mInsets; }

	@Override
	public boolean isBorderOpaque() { return true; }

}
