/*
 * Builds the side-panel section for a selected pin template, with a Name field, Direction, Type
 * and Use combos, and the pin template icon as the header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class PinTemplatePanel extends StackPanel
{
	private static final String TITLE = "Pin Template";
	
	public PinTemplatePanel(PinTemplate pt,StackLayout.LAYOUT l)
	{
		super(TITLE, l);

		mObject = pt;
		
		// Starts expanded, as the port template panel also does.
		setExpanded(true);
		initTextField("Name",pt::getName);
		initComboField("Direction",PinTemplate.Direction.class,pt::getDirection);
		initComboField("Type",PinTemplate.Type.class,pt::getType);
		initComboField("Use",PinTemplate.Use.class,pt::getUse);
		
		addAllField();
		
		this.setGraphic( new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForPinTemplate(pt))));
	}
}
