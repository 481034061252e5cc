/*
 * Supplies the right-click entries for selected port templates. When at least one is selected, it
 * offers the same fanout-vias and fanout-bumps actions PinUI uses, built from the same selection
 * and click location; otherwise it returns an empty iterator.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;

import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JMenuItem;

public class PortUI
{
   private PortUI() {}

   public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory()
   {
      @Override
      public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldLoc) {
         DbClass portClass = db.getDbClass(PortTemplate.class);
         // Despite its name, this counts selected PortTemplate objects, not pins.
         int selPinCount = selection.getCount(portClass);
         LinkedList<Object> actions = new LinkedList<Object>();
         if (selPinCount > 0)
         {
            JMenuItem fanoutViaMenueitem = new JMenuItem(new PinUI.ActionFanoutVias(selection));
            actions.add(fanoutViaMenueitem);
            JMenuItem fanoutBumpMenueitem = new JMenuItem(new PinUI.ActionFanoutBumps(selection, worldLoc));
            actions.add(fanoutBumpMenueitem);
         }
         return actions.iterator();
      }

      @Override
      public String getGroupName() {
         return "Port Actions";
      }
   };
}
