package com.velvevik.orbit.ui;

import java.awt.Component;

import javax.swing.JList;

import com.velvevik.acl.db.std.Layer;

/**
 * The layer renderer of LayerUI ("3: M1" with the layer's view colour) for the lists and combo
 * boxes of this package that name it directly. A proposed layer that is in no database yet (as
 * Substrate.getDefaultLayers gives) has no view colour and shows its text only.
 */
public class LayerListCellRenderer extends LayerUI.LayerListCellRenderer {

	public static LayerListCellRenderer create() {
		return new LayerListCellRenderer();
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (value instanceof Layer && ((Layer) value).getDb() == null) {
			Layer layer = (Layer) value;
			super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
			setIcon(null);
			setText(String.format("%d: %s", layer.getOrder(), layer.getName()));
			return this;
		}
		return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
}
