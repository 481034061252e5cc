/*
 * Builds the side-panel section for a selected net, with a Name field, Use and Direction combos,
 * and the net's icon as the header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class NetPanel extends StackPanel
{
	private static final String TITLE = "Net";
	
	public NetPanel(Net net,StackLayout.LAYOUT l)
	{
		super(TITLE, l);
		mObject = net;
		
		initTextField("Name",net::getName);
		initComboField("Use", Net.Use.class,net::getUse);
		initComboField("Direction", Net.Direction.class,net::getDirection);
		
		addAllField();
		
		this.setGraphic( new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForNet(net))));
	}
}
