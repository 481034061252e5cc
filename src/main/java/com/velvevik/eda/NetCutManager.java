package com.velvevik.eda;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * I am a set of nets in which all ports are static, or a net in which all ports are dynamic.
 * 
 * 
 * I keep track of static parents and dynamic connections.
 * 
 * 
 * I have zero or more connections
 * that have one and only one dynamic port and one or more static ports that drive
 * that dynamic port.  Dynamic ports look for the closest static port.
 * 
 *
 */

public class NetCutManager {
	
	/**
	 * The static ports collected for one dynamic port.
	 */
	protected static class PortsOnANet {
		ArrayList<HierPin> dpps = new ArrayList<HierPin>();
	}
	
	/**
	 * The count of dynamic ports. dynSide and staticSide are parallel lists indexed 0 to mArity-1.
	 */
	private int mArity=0;
	protected ArrayList<HierPin> dynSide = new ArrayList<HierPin>();
	protected ArrayList<PortsOnANet> staticSide = new ArrayList<PortsOnANet>();

	/**
	 * Dynamic device paths, given directly or derived from the selection.
	 */
	protected ArrayList<DevicePath> dynamicPaths = new ArrayList<DevicePath>();
	
	/**
	 * Selection of dynamic pins and devices
	 */
	protected Selection.SelSet selSet = null;

	
	/**
	 * 
	 * @param selSet2 - selection of dynamic pins and devices
	 */
	public void addDynamicForSelSet(Selection.SelSet selSet2) {
		// When set, this takes priority: paths given through addDynamicDevicePath are then not
		// expanded into descendants.
		selSet = selSet2;
	}
	

	/**
	 * 
	 * @param dp - a dynamic device path
	 */
	public void addDynamicDevicePath(DevicePath dp) {
		dynamicPaths.add(dp);
	}
	
	
	/**
	 * Pick out static nets, dynamic nets, and gather dynamic connection set.
	 */
	public void deriveNetCutSet() {
		
		// The crossing Nets can be ignored, as they are anchored by a static device
		// attached to an external port. The only time this is not true is an uncommon
		// situation of static hierarchical directly attached to dynamic leaf nets.
		// The crossing test excludes these absurd designs.		
		HashSet<Net> crossingNets = new HashSet<Net>();	
		HashSet<Net> doesNotCrossNets = new HashSet<Net>();
		
		// Collect all the dynamic paths.
		ArrayList<DevicePath> dynamicDescendents = new ArrayList<DevicePath>();
		if(selSet != null) {
			for(Selection.SelObj so : selSet.values()) {
				IterableIterator<DevicePath> I1 = so.getPaths();
				while(I1.hasNext()) {
					DevicePath curPath = I1.next();
					// For a selected pin on a selPath check the connectivity.
					if(so.getDbObject() instanceof PinInstance) {
						this.processPin(crossingNets, doesNotCrossNets,
										dynamicDescendents,
										curPath, (PinInstance) so.getDbObject());
					} else if(so.getDbObject() instanceof Device) {
						// Possible issue if the selPath's instancePath is a family member
						// and ask what it mimics.
						curPath = new DevicePath(curPath, (Device) so.getDbObject());
						dynamicPaths.add(curPath);
						for (DevicePath dpDescendent : curPath.getDescendants()) {
							dynamicDescendents.add(dpDescendent);	
						}
					}
				}
			}
		} else {
			// Collect the descendants of the given dynamic paths.
			for(DevicePath dpDynamicParent: dynamicPaths) {				
		 		for (DevicePath dpDescendent : dpDynamicParent.getDescendants()) {
					dynamicDescendents.add(dpDescendent);	
				}
			}
		} 
		
		
		// Process every pin of every dynamic descendant.
		for (DevicePath dpDescendent : dynamicDescendents) {
			Device dDynamic = dpDescendent.getLast();
			for(PinInstance dp: dDynamic.getPins()) {
				this.processPin(crossingNets, doesNotCrossNets, dynamicDescendents, dpDescendent, dp);
			}
		}	
		
		return;
			
	}





	private void processPin(HashSet<Net> crossingNets,
							HashSet<Net> doesNotCrossNets,
							ArrayList<DevicePath> dynamicDescendents,
							DevicePath dpDescendent, PinInstance dp) {

		// Set once a static port on this net has been found
		boolean foundOnStaticSide = false;
		HierPin dpp = new HierPin(dpDescendent, dp);
		Net topNet = dpp.getTopMostNet();
		if(topNet.isUnused()) return;		           // Do not process unconnected pins. 

		// Nets are keyed by their top-most net, so a net reached through several pins or levels is
		// decided only by the first pin that reaches it.
		if(doesNotCrossNets.contains(topNet)) return;
		if(crossingNets.contains(topNet)) return;

		// A public routines that restricts processing to the DevicePaths that the net support.
		int staticIndex=0;
		List<HierPin> connectedPorts = NetMap.getConnectedDevicePathPorts(dpp.getNet(), dpDescendent);
		for (HierPin candidateDevicePathPort : connectedPorts) {
			// Ports on dynamic devices, on the pin's own device, wire ends and virtual pins are
			// skipped. What remains are static ports.
			if(dynamicDescendents.contains(candidateDevicePathPort.getPath())) continue;
			if(candidateDevicePathPort.getPath().equals(dpDescendent)) continue;
			if(candidateDevicePathPort.getPin().getType() == PinTemplate.Type.WIREEND) continue;	
			if(candidateDevicePathPort.getPinTemplate().getIsVirtual()) continue;
			// The dynamic entry is created only on the first static port found, so a net with no
			// static port never gets an index.
			if(!foundOnStaticSide) {				
				// What is the static index it might be cleaner to read if
				// add static side was split in two so that I do not have to keep track
				// of an index that can fail asserts.
				staticIndex = addDynSide(dpp);
			}
			foundOnStaticSide = true;
			addStaticSide(candidateDevicePathPort,staticIndex);
		}

		// Save results.	
		if(foundOnStaticSide) {
			crossingNets.add(topNet);
		} else {
			doesNotCrossNets.add(topNet);
		}
			
	}
	
	/**
	 * To make nets from my connection set I need java net objects.
	 * @param offset
	 * @return
	 */	
	public ArrayList<Connection> getClosestConnectionSet(APoint2D offset) {

		int size = this.mArity;
		ArrayList<Connection> connList = new ArrayList<Connection>();
		
		for(int i = 0; i < size; i++) { 
			// One Connection per dynamic port, linking it to its nearest static port. Each index
			// was created together with at least one static port.
			Connection c = new Connection(this.getIthDynamic(i), this.closestStatic(offset, i), true);
			connList.add(c);
		}
		return connList;

	}
	


	protected int addDynSide(HierPin dPort) {
		// Since the list size always equals mArity, this appends.
		dynSide.add(mArity, dPort);
		staticSide.add(new PortsOnANet());
		mArity++;
		return mArity-1;
	}
	


	protected int size() {
		return mArity;
	}


	protected void addStaticSide(HierPin sPort, int staticIndex) {
		ArrayList<HierPin> points = staticSide.get(staticIndex).dpps;
		points.add(sPort);
	}


	protected HierPin getIthDynamic(int ith) {
		return dynSide.get(ith);
	}


	protected HierPin closestStatic(APoint2D offset, int ith) {
		
		// TODO Use distance squared predicate.
		
		APoint2D dynXY = new APoint2D();
		dynXY.setLoc(dynSide.get(ith).getWorldLoc());
		if(offset != null) {
			// The offset shifts the dynamic port's location before distances are measured. Null
			// means no shift.
			dynXY = dynXY.add(offset);
		}
		
		ArrayList<HierPin> sPorts = staticSide.get(ith).dpps;
		int candidates = sPorts.size();
		boolean foundOne = false;
		int bestIndex=0;
		long bestDist=0;
		long dist;
		for(int i=0; i < candidates; i++ ) {	
			dist = dynXY.distance(sPorts.get(i).getWorldLoc());
			// i == 0 seeds the best distance. On ties the earlier port is kept.
			if(i==0 ||  Math.abs(dist) < bestDist) {
				bestDist = Math.abs(dist);
				bestIndex = i;
				foundOne = true;
			}
		}
		if(foundOne) return sPorts.get(bestIndex);
		return null;	
	}
	
	
	/**
	 * Convenience entry point: one dynamic path, no selection and no offset.
	 */
	public static ArrayList<Connection> deriveClosestConnectionsSet(DevicePath dp) {
	    NetCutManager ncs = new NetCutManager();
		ncs.addDynamicDevicePath(dp);
		ncs.deriveNetCutSet();
		return ncs.getClosestConnectionSet(null);
	}


}
