/*
 * Removes a given number of pins from a list according to their distance from the average location
 * of the pins. Pins whose net is a differential pair are set aside, never removed and appended at
 * the end. With identifier 0 the nearest pins are removed; with any other value the farthest pins
 * are removed.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PinSpreadCenter implements PinSpreadOptimizer.PinSpreadAlgo
{
	/**
	 * 0 selects the "near" wording and the nearest-first order; any other value selects the "far"
	 * wording and the farthest-first order.
	 */
	int mIdentifier = 0;
	
	public PinSpreadCenter(int identifier)
	{
		this.mIdentifier = identifier;
	}
	
	@Override
	public String name()
	{
		return (mIdentifier == 0) ? "Near Center" : "Far From Center";
	}

	@Override
	public String description()
	{
		return (mIdentifier == 0) ? "Spread extra pins in center of floorplan" : "Spread signal pins in center of floorplan";
	}

	@Override
	public List<HierPin> filter(List<HierPin> originList, long omitCount, Object userData)
	{
		List<HierPin> diffPairList = new ArrayList<HierPin>();
		List<HierPin> filteredList = new ArrayList<HierPin>();
		
		// An omitCount outside 1 to size returns the input list itself, not a copy.
		if((omitCount <= 0) || (omitCount > originList.size()))
		{
			return originList;
		}
		
		// Retrieve average location as center
		long sumX=0,sumY=0,numPins=0;
		for(HierPin p: originList)
		{
			if(p != null)
			{
				sumX += p.getWorldLoc().getX();
				sumY += p.getWorldLoc().getY();
				numPins++;
			}
		}
		// Integer division truncates: x values 1 and 2 give 3/2 = 1.
		APoint2D avgLoc = new APoint2D(sumX/numPins,sumY/numPins);

		// Filter out differential pins
		DevicePath devP = (DevicePath)userData;
		// userData is cast to DevicePath without a check, so any other type throws
		// ClassCastException here.
		for(HierPin p: originList)
		{
			Net net = p.second.getNet();
			Personality diffPairPers = Net.isDiffPair(net, devP);
			if(null == diffPairPers)
			{
				filteredList.add(p);
			}
			else
			{
				diffPairList.add(p);
			}
		}
		
		// Sort by location relative to center
		Collections.sort(filteredList,new DistanceSorter(avgLoc, mIdentifier));
		
		// Get rid of omitted extra pins from List 
		int validOmit = (omitCount >= filteredList.size()) ? 0 : (int)omitCount;
		// If omitCount is at least the number of non-diff pins, nothing is removed: 5 pins with 2
		// diff pins and omitCount 3 leave 3 non-diff pins, and 3 >= 3 removes 0.
		filteredList.subList(0, validOmit).clear();
		
		// Append back the differential pair pins
		filteredList.addAll(diffPairList);
		// The result holds the remaining non-diff pins in sorted order, followed by the diff pins
		// in their original order.
		return filteredList;
	}
	
	private static class DistanceSorter implements Comparator<HierPin>
	{
		APoint2D avgLoc=null;
		int identifier=0;
		public DistanceSorter(APoint2D loc, int i)
		{
			this.avgLoc = loc;
			this.identifier = i;
		}
		@Override
		public int compare(HierPin p1, HierPin p2)
		{
			if((p1 == null) || (p2==null))
				return -1;
			else
			{
				APoint2D pinLoc1 = p1.getWorldLoc();
				APoint2D pinLoc2 = p2.getWorldLoc();
				// Uses <=, so equal distances are treated as the first pin being closer and this
				// never returns 0.
				if(pinLoc1.distance(avgLoc) <= pinLoc2.distance(avgLoc))
					return (identifier == 0) ? -1 : 1;
				else
					return (identifier == 0) ? 1 : -1;
			}
		}
	}
}
