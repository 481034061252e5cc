/*
 * Adds via and bump fan-out menu items to the view's context actions when the selection contains
 * at least one layer shape.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.geom.APoint2D;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JMenuItem;

public class LayerShapeUI {
	private LayerShapeUI() {}

	public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory() {
		@Override
		public Iterator<Object> getActions(Db db,
				Selection selection, APoint2D worldLoc) {
			DbClass portClass = db.getDbClass(LayerShape.class);
			int selPinCount = selection.getCount(portClass);
			LinkedList<Object> actions = new LinkedList<Object>();

			// With no layer shapes selected the iterator is empty, so nothing is added to the
			// menu.
			if ( 0 < selPinCount ) {
				JMenuItem fanoutViaMenueitem = new JMenuItem(new PinUI.ActionFanoutVias(selection));
				actions.add(fanoutViaMenueitem);

				JMenuItem fanoutBumpMenueitem = new JMenuItem(new PinUI.ActionFanoutBumps(selection,worldLoc) );
				actions.add(fanoutBumpMenueitem);
			}

			return actions.iterator();
		}

		@Override
		public String getGroupName() {
			// Group label under which these actions are listed.
			return "Layer Shape Actions";
		}
	};
}
