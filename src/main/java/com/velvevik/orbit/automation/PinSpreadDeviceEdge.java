/*
 * Removes a given number of pins from a list, chosen by their distance to the nearest edge of the
 * bounding box of the device in userData. Pins whose net is a differential pair are kept aside and
 * appended at the end. With identifier 0 the pins nearest an edge are removed; with any other
 * value the pins farthest from every edge are removed.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PinSpreadDeviceEdge implements PinSpreadOptimizer.PinSpreadAlgo
{
	int mIdentifier = 0;
	
	public PinSpreadDeviceEdge(int identifier)
	{
		mIdentifier = identifier;
	}
	
	@Override
	public String name()
	{
		return (mIdentifier == 0) ? "Closest to Edge" : "Furthest From Edge";
	}

	@Override
	public String description()
	{
		return (mIdentifier == 0) ? "Spread extra pins closest to edge" : "Spread signal pins closest to edge";
	}

	@Override
	public List<HierPin> filter(List<HierPin> originList, long omitCount, Object userData)
	{
		List<HierPin> diffPairList = new ArrayList<HierPin>();
		List<HierPin> filteredList = new ArrayList<HierPin>();
		
		// An omitCount outside 1 to size, or userData that is not a DevicePath, returns the input
		// list itself unchanged.
		if((omitCount <= 0) || (omitCount > originList.size()))
		{
			return originList;
		}
		
		if (!(userData instanceof DevicePath))
			return originList;

		DevicePath devP = (DevicePath) userData;
		
		Device dev = devP.getDevice();
		ARect bb = dev.getBounds();

		// Filter out differential pins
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
		
		// Sort by distance to the nearest device edge
		Collections.sort(filteredList,new DistanceSorter(bb, mIdentifier));
		
		// Get rid of omitted extra pins from List 
		filteredList.subList(0, Math.min((int)omitCount, filteredList.size())).clear();
		
		// Append back the differential pair pins
		filteredList.addAll(diffPairList);
		// The removal is clamped to the non-diff count: 5 pins with 2 diff pins and omitCount 4
		// remove all 3 non-diff pins and return only the 2 diff pins.
		return filteredList;
	}
	
	private static class DistanceSorter implements Comparator<HierPin>
	{
		ARect box = null;
		int identifier=0;
		public DistanceSorter(ARect b, int i)
		{
			this.box = b;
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
				// Each pin's key is its smallest distance to any of the box's four edges.
				long dist1 = box.leftEdge().distance(pinLoc1);
				dist1 = Math.min(dist1, box.topEdge().distance(pinLoc1));
				dist1 = Math.min(dist1, box.rightEdge().distance(pinLoc1));
				dist1 = Math.min(dist1, box.bottomEdge().distance(pinLoc1));

				long dist2 = box.leftEdge().distance(pinLoc2);
				dist2 = Math.min(dist2, box.topEdge().distance(pinLoc2));
				dist2 = Math.min(dist2, box.rightEdge().distance(pinLoc2));
				dist2 = Math.min(dist2, box.bottomEdge().distance(pinLoc2));
				
				// 0 sorts smaller distances first and any other value sorts them last; equal
				// distances return 0.
				if(dist1 < dist2)
					return (identifier == 0) ? -1 : 1;
				else if (dist1 > dist2)
					return (identifier == 0) ? 1 : -1;
				else
					return 0;
			}
		}
	}
}
