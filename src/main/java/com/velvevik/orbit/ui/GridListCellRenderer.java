/*
 * Renders list entries that are named grids as a label of the grid's name, pitch and origin. Any
 * other value keeps the default renderer's text.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.Unit;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.geom.AGrid;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a named grid as its name with pitch and origin in the user unit, e.g.
 * "G1  (0.1 x 0.1 @ 0, 0 um)".
 */
public class GridListCellRenderer extends DefaultListCellRenderer {
	protected final Unit mUnit;

	public GridListCellRenderer(Unit unit) {
		mUnit = unit;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The default renderer still sets colours, border and toString text. Only NamedGrid values
		// get their text replaced afterwards.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value instanceof NamedGrid) {
			NamedGrid ng = (NamedGrid) value;
			setText(getText(ng));
		}
		return this;
	}

	/**
	 * There are three forms: the name alone when the grid is null, raw database units when there
	 * is no unit, e.g. "G1  (100 x 100 @ 0, 0)", and otherwise values converted by the unit with
	 * its name appended.
	 */
	protected String getText(NamedGrid ng) {
		AGrid g = ng.getGrid();
		if (g == null)
			return ng.getName();
		if (mUnit == null)
			return String.format("%s  (%d x %d @ %d, %d)", ng.getName(), g.getDeltaX(), g.getDeltaY(),
					g.getOrignX(), g.getOrignY());
		return String.format("%s  (%s x %s @ %s, %s %s)", ng.getName(), mUnit.toUserStr(g.getDeltaX()),
				mUnit.toUserStr(g.getDeltaY()), mUnit.toUserStr(g.getOrignX()), mUnit.toUserStr(g.getOrignY()),
				mUnit.getUserName());
	}
}
