/*
 * Builds the side-panel section for a selected design: a Name text field read through the design's
 * user name, with the design's template icon as the header graphic.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.jfxui.JFXUtil;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import javafx.scene.image.ImageView;

public class DesignPanel extends StackPanel
{
	private static final String TITLE = "Design";
	
	public DesignPanel(Design design, StackLayout.LAYOUT l)
	{
		super(TITLE, l);
		
		mObject = design;
		
		initTextField("Name","UserName",() -> { return design.getUserName("Design"); } );
		
		addAllField();
		
		this.setGraphic( new ImageView(JFXUtil.getFxImage(DbExplorerPanel.getIconForTemplate(design))));
	}

}
