/*
 * Builds the side-panel section for a selected obstacle, showing only a Type combo over the
 * obstacle types.
 */
package com.velvevik.orbit.ui.side_panels.sel_option;

import com.velvevik.acl.db.std.Obstacle;

public class ObstaclePanel extends StackPanel
{
	private static final String TITLE = "Obstacle";
	
	public ObstaclePanel(Obstacle obs,StackLayout.LAYOUT l)
	{
		super(TITLE, l);
		
		mObject = obs;
				
		initComboField("Type",Obstacle.ObstacleType.class,obs::getType);
		
		addAllField();
	}
}
