package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * An icon with a smaller decoration (e.g. a "modified" mark) painted over one of its corners,
 * edges or its center. The size is that of the main icon.
 */
public class ADecoratedIcon implements Icon {

	public enum POSX {
		LEFT, CENTER, RIGHT
	}

	public enum POSY {
		TOP, CENTER, BOTTOM
	}

	protected final Icon mIcon;
	protected final Icon mDecoration;
	protected final POSX mPosX;
	protected final POSY mPosY;

	/** The decoration goes to the bottom right corner. */
	public ADecoratedIcon(Icon icon, Icon decoration) {
		this(icon, decoration, POSX.RIGHT, POSY.BOTTOM);
	}

	public ADecoratedIcon(Icon icon, Icon decoration, POSX posX, POSY posY) {
		mIcon = icon;
		mDecoration = decoration;
		mPosX = posX;
		mPosY = posY;
	}

	public Icon getIcon() {
		return mIcon;
	}

	public Icon getDecoration() {
		return mDecoration;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (mIcon != null)
			mIcon.paintIcon(c, g, x, y);
		if (mDecoration == null)
			return;
		int w = getIconWidth(), h = getIconHeight();
		int dw = mDecoration.getIconWidth(), dh = mDecoration.getIconHeight();
		int dx = mPosX == POSX.LEFT ? 0 : mPosX == POSX.CENTER ? (w - dw) / 2 : w - dw;
		int dy = mPosY == POSY.TOP ? 0 : mPosY == POSY.CENTER ? (h - dh) / 2 : h - dh;
		mDecoration.paintIcon(c, g, x + dx, y + dy);
	}

	@Override
	public int getIconWidth() {
		return mIcon != null ? mIcon.getIconWidth() : mDecoration == null ? 0 : mDecoration.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return mIcon != null ? mIcon.getIconHeight() : mDecoration == null ? 0 : mDecoration.getIconHeight();
	}
}
