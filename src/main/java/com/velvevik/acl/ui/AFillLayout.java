/*
 * Gives every child of the container the whole area inside its insets, stacking the children on
 * top of each other. Preferred and minimum sizes are the largest width and largest height over the
 * visible children, plus the insets. No per-component state is kept, so the add and remove
 * callbacks do nothing.
 */
package com.velvevik.acl.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Every visible child fills the whole container (inside its insets); the sizes are the
 * largest of the children's.
 */
public class AFillLayout implements LayoutManager {

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return size(parent, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return size(parent, false);
	}

	private Dimension size(Container parent, boolean preferred) {
		// Holding the AWT tree lock keeps the child list and the sizes fixed during the pass.
		synchronized (parent.getTreeLock()) {
			int w = 0, h = 0;
			for (Component c : parent.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
				// Width and height are maximised separately: children of 100x20 and 40x60 give
				// 100x60 before insets.
				w = Math.max(w, d.width);
				h = Math.max(h, d.height);
			}
			Insets in = parent.getInsets();
			return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
		}
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int w = parent.getWidth() - in.left - in.right;
			int h = parent.getHeight() - in.top - in.bottom;
			// Invisible children are given bounds too. A container smaller than its insets gives a
			// negative w or h, which is clamped to 0.
			for (Component c : parent.getComponents())
				c.setBounds(in.left, in.top, Math.max(0, w), Math.max(0, h));
		}
	}
}
