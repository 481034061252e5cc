/*
 * Paints the tree's row backgrounds before the standard painting. When the tree is opaque, the
 * clipped area is cleared first. Each visible row that is the drop target or selected is then
 * filled across the full component width. BasicTreeUI finally draws handles, lines and the
 * transparent cells on top.
 */
package com.velvevik.orbit.iov;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Tree look of the IO view: the cells are transparent, so this paints the rows behind them, a
 * selected row and the row under a drag across the whole width of the tree.
 */
public class IOViewTreeUI extends BasicTreeUI {

	protected static final Color DROP_COLOR = new Color(255, 230, 150);

	protected final JTree mTree;

	public IOViewTreeUI(JTree tree) {
		mTree = tree;
	}

	protected Color getSelectionColor() {
		Color c = UIManager.getColor("Tree.selectionBackground");
		// Falls back to a fixed light blue when the look and feel defines no selection background.
		return c == null ? new Color(184, 207, 229) : c;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			clip = new Rectangle(0, 0, c.getWidth(), c.getHeight());
		if (c.isOpaque()) {
			g.setColor(c.getBackground() == null ? Color.WHITE : c.getBackground());
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		}

		TreePath dropPath = null;
		JTree.DropLocation drop = mTree.getDropLocation();
		if (drop != null)
			dropPath = drop.getPath();

		// Rows are looked up by y only. The clip's top and bottom edges bound the loop, and a
		// negative first row means there are no rows to paint.
		int first = mTree.getClosestRowForLocation(0, clip.y);
		int last = mTree.getClosestRowForLocation(0, clip.y + clip.height);
		if (first >= 0) {
			for (int row = first; row <= last; row++) {
				TreePath path = getPathForRow(mTree, row);
				Rectangle b = getPathBounds(mTree, path);
				if (path == null || b == null)
					continue;
				Color fill = null;
				// The drop target is tested before selection, so a selected row under a drag shows
				// the drop colour.
				if (dropPath != null && dropPath.equals(path))
					fill = DROP_COLOR;
				else if (mTree.isRowSelected(row))
					fill = getSelectionColor();
				if (fill != null) {
					g.setColor(fill);
					// Filling from x 0 to the component width, not just the cell bounds b, gives
					// full-width row bars.
					g.fillRect(0, b.y, c.getWidth(), b.height);
				}
			}
		}
		// Runs last so the cells and handles are drawn over the fills.
		super.paint(g, c);
	}
}
