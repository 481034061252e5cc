/*
 * Gathers device pins into named groups and scores the groups by bounding-box perimeter. A pin
 * goes under its topmost net's name, or under "Personality_" plus the personality name when that
 * personality's swapping constraint is true, and power-net pins are left out. Active devices
 * should be added before background ones, since background pins join only net groups that already
 * exist. removeSingularities drops groups of zero or one pin, and getTotalNetArea returns the
 * square root of the summed squared perimeters.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class NetCoster {
	public static class PortList extends ArrayList<HierPin> {
		
	}
	
	public static class NetOrPersonalityList extends ArrayList<String> {
		
	}
	
	/**
	 * Keys are net names or personality group names; each list holds the pins collected under that
	 * key.
	 */
	protected HashMap<String,PortList> mNameToPorts=new HashMap<>();
	/**
	 * Paths whose pins were already gathered, so adding a path twice does not duplicate its pins.
	 */
	protected HashSet<DevicePath> mActiveDevices=new HashSet<>();
	protected DevicePath mBackgroundDevice=null;
	
	/**
	 * Only placed pins with a world location count, and a group with none adds nothing. E.g.
	 * groups with perimeters 3 and 4 give sqrt(9+16)=5.
	 */
	public double getTotalNetArea() {
		double area=0;
		
		for (PortList pl:mNameToPorts.values()) {
			ARect plRect=null;
			for (HierPin dpp:pl) {
				if (!dpp.getPath().getLast().getIsPlaced()) continue;
				APoint2D p=dpp.getWorldLoc();
				if (p==null) continue;
				
				ARect r=new ARect(p,p);
				if (plRect==null) {
					plRect=new ARect(r);
					continue;
				}
				plRect.expand(r);
			}
			
			if (plRect!=null) {
				area+=Math.pow(plRect.perimeter(),2.0);
			}
		}
		
		return Math.sqrt(area);
	}
	
	protected void addNet(HierPin dpp,String name) {
		// The power check comes before the group lookup, so a power net never creates an empty
		// group.
		if (Net.isPowerNet(dpp.getNet(),dpp.getPath())) return;
		
		PortList pl=mNameToPorts.get(name);
		if (pl==null) {
			pl=new PortList();
			mNameToPorts.put(name, pl);
		}
		
		pl.add(dpp);
	}

	protected void addPorts(DevicePath dp,boolean background) {
		Device d=dp.getLast();
		for (PinInstance port:d.getPins()) {
			Personality personality=port.getPersonality();
			if (personality!=null) {
				// Swappable pins are grouped by personality whether or not the device is
				// background, and skip net grouping.
				Constraint<Boolean> s=Constraint.getConstraint(personality.getDb(), personality, Constraint.ALLOW_SWAPPING);
				if ((s!=null) && s.getValue()) {					
					addNet(new HierPin(dp,port),"Personality_"+personality.getName());
					continue;
				}									
			}
			
			Net portNet=port.getNet();
			Net n=NetMap.getTopmostNet(portNet, dp);
			if (!n.isUnused()) {
				// Background pins join only groups that already exist.
				if (background) {
					if (mNameToPorts.containsKey(n.getName())) {
						addNet(new HierPin(dp,port),n.getName());
					}
				}
				else {
					addNet(new HierPin(dp,port),n.getName());						
				}
			}
		}			
	}
	
	public void addBackground(DevicePath dp) {
		mBackgroundDevice=dp;
		addDevice(dp,true);
	}
	
	/**
	 * Handles the path itself and each path from getChildren.
	 */
	public void addDevice(DevicePath dp,boolean background) {
		if (!mActiveDevices.contains(dp)) {
			addPorts(dp,background);		
			mActiveDevices.add(dp);
		}
		

		for (DevicePath cPath:dp.getChildren()) {
			if (!mActiveDevices.contains(cPath)) {
				addPorts(cPath,background);				
				mActiveDevices.add(cPath);
			}
		}
	}
		
	/**
	 * Names are collected first because removing entries while iterating the key set would throw.
	 */
	public void removeSingularities() {
		ArrayList<String> toBeRemoved=new ArrayList<>();
		for (String n:mNameToPorts.keySet()) {
			PortList pl=mNameToPorts.get(n);
			if (pl.size()<=1) {
				toBeRemoved.add(n);
			}
		}
		
		for (String n:toBeRemoved) {
			mNameToPorts.remove(n);
		}
	}
	
	public String getTableString() {
		StringBuilder s=new StringBuilder();
		
		// Emits one "name,count" line per group in HashMap order, which is unspecified.
		for (Map.Entry<String,PortList> e:mNameToPorts.entrySet()) {
			PortList pl=e.getValue();
			s.append(e.getKey()+","+pl.size()+"\n");
		}
		
		return s.toString();
	}
	
	
}
