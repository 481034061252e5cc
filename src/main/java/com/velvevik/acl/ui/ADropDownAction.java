/*
 * Builds an arrow-icon action that opens a popup menu just below an anchor component.
 * makeButton(menu, anchor) wraps that action in a narrow button that copies the anchor's border,
 * fill and rollover and matches its height.
 */
package com.velvevik.acl.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * The action of a small arrow button beside another button: it opens a menu under that
 * button.
 */
public class ADropDownAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/** A small downward triangle. */
	public static final Icon ARROW_ICON = new Icon() {
		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The arrow uses the look and feel's button text color, disabled or not, and falls
			// back to dark gray when that key is undefined.
			Color fg = c != null && !c.isEnabled() ? UIManager.getColor("Button.disabledText") : UIManager.getColor("Button.foreground");
			g.setColor(fg != null ? fg : Color.DARK_GRAY);
			// The triangle is 7 wide: its top edge runs from x to x+7 at y+1, with the tip at
			// (x+3, y+5).
			g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y + 1, y + 1, y + 5 }, 3);
		}

		@Override
		public int getIconWidth() {
			return 7;
		}

		@Override
		public int getIconHeight() {
			return 6;
		}
	};

	protected final JPopupMenu mMenu;
	protected final Component mAnchor;

	public ADropDownAction(JPopupMenu menu, Component anchor) {
		super("", ARROW_ICON);
		mMenu = menu;
		mAnchor = anchor;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// A null or hidden anchor falls back to the component that fired the event. A y offset
		// equal to its height puts the menu's top at its bottom edge.
		Component at = mAnchor != null && mAnchor.isShowing() ? mAnchor : (Component) e.getSource();
		mMenu.show(at, 0, at.getHeight());
	}

	/** A narrow arrow button showing menu under anchor. */
	public static JButton makeButton(JPopupMenu menu, AbstractButton anchor) {
		return makeButton(new ADropDownAction(menu, anchor), anchor);
	}

	/** A narrow button for action, as high as anchor, to sit right of it. */
	public static JButton makeButton(Action action, final AbstractButton anchor) {
		JButton btn = new JButton(action) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				// Only the height is raised to the anchor's preferred height, so the button stays
				// narrow but lines up with the anchor.
				Dimension d = super.getPreferredSize();
				if (anchor != null)
					d.height = Math.max(d.height, anchor.getPreferredSize().height);
				return d;
			}
		};
		btn.setMargin(new Insets(1, 1, 1, 1));
		btn.setFocusable(false);
		if (anchor != null) {
			btn.setBorderPainted(anchor.isBorderPainted());
			btn.setContentAreaFilled(anchor.isContentAreaFilled());
			btn.setRolloverEnabled(anchor.isRolloverEnabled());
			// The anchor's tooltip is copied only when the action gave the button none.
			if (btn.getToolTipText() == null)
				btn.setToolTipText(anchor.getToolTipText());
		}
		return btn;
	}
}
