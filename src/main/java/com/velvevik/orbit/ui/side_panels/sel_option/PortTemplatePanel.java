/*
 * Builds the side-panel section for a selected port template, showing its location, with the
 * port's icon as the header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class PortTemplatePanel extends StackPanel
{	
	private static final String TITLE = "Port Template";
	
	public PortTemplatePanel(PortTemplate port,StackLayout.LAYOUT l)
	{
		super(TITLE, l);		
		mObject = port;
		
		setExpanded(true);
		// X and Y are read from the port's location point each time the lambda runs, in the unit
		// of the port's own database.
		initNumericField("Loc X","LocX",Design.getUnit(port.getDb()), () -> { return port.getLoc().getX(); } );
		initNumericField("Loc Y","LocY",Design.getUnit(port.getDb()), () -> { return port.getLoc().getY(); } );
		
		addAllField();
		
		this.setGraphic( new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForDbObject(port))));
	}
}
