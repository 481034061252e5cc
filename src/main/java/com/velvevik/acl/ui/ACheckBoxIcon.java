/*
 * Paints a 13-pixel square check box whose state is fixed at construction: a check mark, a filled
 * inner square or an empty box. The shared Y, N and YN instances hold one state each.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A small check box drawn as an icon, for trees and lists: checked (Y), unchecked (N) or mixed
 * (YN).
 */
public class ACheckBoxIcon implements Icon {

	public enum State {
		YES, NO, MIXED
	}

	public static final ACheckBoxIcon Y = new ACheckBoxIcon(State.YES);
	public static final ACheckBoxIcon N = new ACheckBoxIcon(State.NO);
	public static final ACheckBoxIcon YN = new ACheckBoxIcon(State.MIXED);

	protected static final int SIZE = 13;

	protected final State mState;

	public ACheckBoxIcon(State state) {
		mState = state;
	}

	public State getState() {
		return mState;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		// Drawing happens on a copy of the graphics, so the stroke and antialiasing changes stay
		// off the caller's context; the finally disposes the copy even if painting throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// A null component counts as enabled. A disabled one uses the look and feel's disabled
			// text color when it is defined, else gray.
			boolean enabled = c == null || c.isEnabled();
			g2.setColor(Color.WHITE);
			g2.fillRect(x, y, SIZE - 1, SIZE - 1);
			Color fg = enabled ? Color.DARK_GRAY : Color.GRAY;
			Color disabled = UIManager.getColor("CheckBox.disabledText");
			if (!enabled && disabled != null)
				fg = disabled;
			g2.setColor(fg);
			g2.drawRect(x, y, SIZE - 1, SIZE - 1);
			if (mState == State.YES) {
				g2.setStroke(new java.awt.BasicStroke(2f));
				g2.drawLine(x + 3, y + 6, x + 5, y + 9);
				g2.drawLine(x + 5, y + 9, x + 10, y + 3);
			} else if (mState == State.MIXED) {
				// The mixed mark is a 7x7 square (SIZE - 6) starting 3 pixels in from the border's
				// corner.
				g2.fillRect(x + 3, y + 3, SIZE - 6, SIZE - 6);
			}
		} finally {
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
