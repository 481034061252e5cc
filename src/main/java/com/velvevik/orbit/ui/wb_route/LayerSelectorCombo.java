/*
 * Drop-down of one substrate's layers, listed in the reverse of Layer's natural sort order. Each
 * layer is drawn by name with a 16x16 colour swatch from the current colorizer, and a null item
 * reads "No Layer".
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.APatternColor;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

public class LayerSelectorCombo extends JComboBox<Layer>
{
	Substrate mSubstrate = null;

	public LayerSelectorCombo(Substrate s)
	{
		this.mSubstrate = s;
		updateLayerCombo(s);
		setRenderer(new LayerRenderer());
	}

	/**
	 * Copies the layers, sorts them by their natural ordering, reverses the result and appends
	 * each one. Existing items are not cleared, so calling this again adds duplicates.
	 */
	protected void updateLayerCombo(Substrate s) {
		ArrayList<Layer> sortedLayers = new ArrayList<>();
		for (Layer l : s.getLayers()) {
			sortedLayers.add(l);
		}
		Collections.sort(sortedLayers);
		Collections.reverse(sortedLayers);

		for (Layer l : sortedLayers)
			addItem(l);
	}

	class LayerRenderer extends DefaultListCellRenderer
	{
		LayerRenderer()
		{
		}

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if ((value instanceof Layer)) {
				Layer l = (Layer)value;
				setText(l.getName());

				ViewColorizer colorizer = OrbitIO.getCurColorizer();

				// A colour is looked up only when some device path uses the layer's substrate.
				// Without one, or without a colour, no icon is set.
				DevicePath path = l.getSubstrate().getADevicePathUsing();
				APatternColor color = path == null ? null : colorizer.getColor(path, l, true);
				if (color != null) {
					setIcon(new AColorIcon(16, 16, color.getColor()));
				}
			}
			if (value == null) {
				setText("No Layer");
			}

			return c;
		}
	}
}
