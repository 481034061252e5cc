/*
 * Renders Layer entries by name, with a 16 by 16 color swatch from the current colorizer for some
 * device path that uses the layer's substrate; a null entry shows "No Layer".
 */
package com.velvevik.acl.dbui.render;

import com.velvevik.acl.APatternColor;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LayerListRenderer extends DefaultListCellRenderer {
	@Override public Component getListCellRendererComponent(JList<?> list, 
			Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
		
		if(value instanceof Layer) {
			Layer l = (Layer)value;
			setText(l.getName());
			
			ViewColorizer colorizer = OrbitIO.getCurColorizer();
			
			DevicePath path = l.getSubstrate().getADevicePathUsing();
			
			// When no device path uses the substrate, no color is looked up and no swatch is set.
			APatternColor color = 
					(path == null)? null : colorizer.getColor(path, l, true);
			
			if(color != null)
				setIcon(new AColorIcon(16, 16, color.getColor()));
		} else if(value == null) {
			setText("No Layer");
		} else {
			assert false;
		}

		return this;
	}
	
}
