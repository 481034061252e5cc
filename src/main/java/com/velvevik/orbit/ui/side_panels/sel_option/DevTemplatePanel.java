/*
 * Builds the side-panel section for a selected device template, showing its name and a Type combo,
 * with the template icon as the header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class DevTemplatePanel extends StackPanel
{
	private static final String TITLE = "Device Template";
	
	public DevTemplatePanel(DeviceTemplate dt,StackLayout.LAYOUT l)
	{
		super(TITLE, l);
		mObject = dt;
		
		initTextField("Name",dt::getName);
		
		// A Design is also a DeviceTemplate, but it gets no Type combo; only other templates show
		// one.
		if(! (dt instanceof Design))
			initComboField("Type", DeviceTemplate.Type.class, dt::getType);
		
		addAllField();		
		
		this.setGraphic( new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForTemplate(dt))));
	}
}
