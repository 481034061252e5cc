/*
 * Builds the side-panel section for a selected layer: a Name field and a layer-type combo, with no
 * header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Layer;

public class LayerPanel extends StackPanel
{
	private static final String TITLE = "Layer";
	
	public LayerPanel(Layer layer, StackLayout.LAYOUT l)
	{
		super(TITLE, l);
		mObject = layer;
		
		initTextField("Name",layer::getName);
		initComboField("Type",Layer.LayerType.class,layer::getType);
		
		addAllField();
	}
}
