package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/** A popup menu, and the wiring that shows a menu on a component's popup trigger. */
public class AContextMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	/** Shows a menu for a popup trigger at (x, y) on c. */
	public interface MenuProvider {
		void showMenu(Component c, int x, int y);
	}

	public AContextMenu() {
	}

	/**
	 * Calls provider on c's popup trigger (press on some platforms, release on others).
	 */
	public static MouseAdapter install(Component c, final MenuProvider provider) {
		MouseAdapter ma = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				check(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				check(e);
			}

			private void check(MouseEvent e) {
				if (e.isPopupTrigger()) {
					provider.showMenu(e.getComponent(), e.getX(), e.getY());
					e.consume();
				}
			}
		};
		c.addMouseListener(ma);
		return ma;
	}
}
