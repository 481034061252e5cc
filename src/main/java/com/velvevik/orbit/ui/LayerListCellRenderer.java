package com.velvevik.orbit.ui;

/**
 * The layer renderer of LayerUI ("3: M1" with the layer's view colour) for the lists and combo
 * boxes of this package that name it directly.
 */
public class LayerListCellRenderer extends LayerUI.LayerListCellRenderer {

	public static LayerListCellRenderer create() {
		return new LayerListCellRenderer();
	}
}
