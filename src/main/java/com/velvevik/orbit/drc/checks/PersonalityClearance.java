/*
 * Finds pins of one port personality of a device template that have no pin of a second personality
 * within a given distance, selects them, and writes a CSV of their nearest distances. codeTest
 * resolves the device path and collects the PinInstance members of both personalities as HierPins.
 * It filters the first list through getMaxDistanceHierPin, replaces the current selection with the
 * survivors, refreshes a new canvas and calls generateCSV. Distances pass between user units and
 * database units through the current database's Unit.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class PersonalityClearance {

     /**
      * Holds only static methods, so it is never instantiated.
      */
     private PersonalityClearance() {}
     
     public static List<HierPin> codeTest(String devicePathString, String personalityA, String personalityB, 
         double dist, String filename) throws FileNotFoundException
     {
         Db db = OrbitIO.getCurDb();
         DevicePath devicePath = DevicePath.fromString(db, devicePathString);
         if ( devicePath == null ) {
             ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
             return null;
         }
         
         DeviceTemplate devicetemplate = devicePath.getDeviceTemplate();
         
         // If a personality name is not found, the freshly constructed Personality is used in its
         // place.
         Personality pA = new Personality();
         Personality pB = new Personality();
         Optional<Personality> optA = Personality.getPersonality(devicetemplate, Personality.Type.PORT, personalityA);
         if(optA.isPresent())
         {
        	 pA = optA.get();
         }
         Optional<Personality> optB = Personality.getPersonality(devicetemplate, Personality.Type.PORT, personalityB);
         if(optB.isPresent())
         {
        	 pB = optB.get();
         }
         
         List<HierPin> hA = new LinkedList<HierPin>();
         List<HierPin> hB = new LinkedList<HierPin>();
         
         pA.getObjects().forEach(obj -> {
                 // Only PinInstance members are kept, each paired with the device path from the
                 // first element of its entry.
                 if (obj.getSecond() instanceof PinInstance) {
                     HierPin hp = new HierPin(obj.getFirst(), (PinInstance)obj.getSecond());
                     hA.add(hp);
                 }
             });
         pB.getObjects().forEach(obj -> {
                 if (obj.getSecond() instanceof PinInstance) {
                     HierPin hp = new HierPin(obj.getFirst(), (PinInstance)obj.getSecond());
                     hB.add(hp);
                 }
             });
         
         //Perform a search on how close two or more component pins are making sure the pins are not within desired distance
         
         List<HierPin> c = getMaxDistanceHierPin(hA, hB, dist);
         
         //Select every component that will be violating the distance constraint
         Selection sel = Selection.getCurrentSelectionForDb(db);
         // Clearing first means only pins from the filtered list end up selected.
         sel.clear();
         for(HierPin hierPin : c)
         {
        	sel.add(hierPin.getFirst(), hierPin.getDbObject());
         }
         
         DesignCanvas2D dc = new DesignCanvas2D(db);
         dc.refresh();
         // The CSV receives the filtered pins and the full second list, so each row's distance is
         // to the nearest pin of the second personality.
         generateCSV(filename, c, hB);
         // Null is returned only when the device path cannot be resolved; otherwise this is hA
         // itself, shortened in place.
         return c;
     }
     
     public static void generateCSV(String filename, List<HierPin> sources, List<HierPin> targets) throws FileNotFoundException
     {
         // The file is created or overwritten, and FileNotFoundException propagates to the caller.
         PrintWriter pw = new PrintWriter(new File(filename));
         StringBuilder sb = new StringBuilder();
         sb.append("Pin Name");
         sb.append(", ");
         sb.append("Actual Distance");
         sb.append("\n");
         
         Unit unit = Design.getUnit(OrbitIO.getCurDb());
         for(int i = 0; i < sources.size(); i++)
         {
        	 sb.append(sources.get(i).toString());
        	 sb.append(", ");
        	 // The running minimum starts at Long.MAX_VALUE and stays there when targets is empty;
        	 // separations of 5, 3 and 7 leave 3.
        	 long temp = Long.MAX_VALUE;
        	 for(int j = 0; j < targets.size(); j++)
        	 {
        		 long separation = Math.abs(sources.get(i).dist(targets.get(j)));
        		 if(temp > separation)
        		 {
        			 temp = separation;
        		 }
        	 }
        	 double x = unit.toUser(temp);
        	 sb.append(Double.toString(x));
        	 sb.append("\n");
        	 
         }
         
         pw.write(sb.toString());
         pw.close();
     }
     
     private static List<HierPin> getMaxDistanceHierPin(List<HierPin> listA, List<HierPin> listB,double dist)
     {
         Db db = OrbitIO.getCurDb();
         Unit unit = Design.getUnit(db);
         // The user distance is converted once to database units, so every comparison below is in
         // those units.
         long x = unit.fromUser(dist);
    	 // With either list empty nothing is filtered and a new empty list is returned.
    	 if(listA.isEmpty() || listB.isEmpty())
    	 {
    		 return new LinkedList<HierPin>();
    	 }
    	 int Asize = listA.size();
    	 // On a hit, element i is removed and i decremented. The loop update then restores i and
    	 // re-reads the size: with three pins and index 0 removed, i goes to -1, then back to 0,
    	 // with Asize 2.
    	 for(int i = 0; i < Asize; i++, Asize = listA.size())
    	 {
    	    for(int j = 0; j < listB.size(); j++)
    	    {
        		long separation = Math.abs(listB.get(j).dist(listA.get(i)));
        		// The test uses <=, so a pin exactly at the limit counts as too close and is
        		// removed.
        		if(separation <= x)
        		{
        			listA.remove(i);
        			i--;
        			break;
        		}
    	    }
    	 }
    	 return listA;
     }


}
