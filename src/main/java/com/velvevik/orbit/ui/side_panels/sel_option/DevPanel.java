/*
 * Builds the side-panel section for a selected device, showing its name, location, rotation and
 * mirror and flip flags as fields, with the device icon as the header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class DevPanel extends StackPanel
{
	private static final String TITLE = "Device";
	
	public DevPanel(Device dev, StackLayout.LAYOUT l)
	{
		super(TITLE, l);
		
		mObject = dev;
		
		initTextField("Name",dev::getName);
		// Location fields use the design unit of the device's own database; rotation passes no
		// unit.
		initNumericField("Loc X","LocX",Design.getUnit(dev.getDb()),dev::getLocX);
		initNumericField("Loc Y","LocY",Design.getUnit(dev.getDb()),dev::getLocY);
		initNumericField("Rotate","Rotate",null,dev::getRotate);
		initBooleanField("Mirror",dev.getDbClass().getField("mirror").getDescription(),"Mirror",dev::getMirror);
		initBooleanField("Flip",dev.getDbClass().getField("flipped").getDescription(),"Flipped",dev::getFlipped);
		
		addAllField();
		
		this.setGraphic( new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForDevice(dev))));
	}

}
