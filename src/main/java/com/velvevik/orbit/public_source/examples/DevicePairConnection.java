package com.velvevik.orbit.public_source.examples;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Finds the topmost nets shared between the subtrees under two device paths.
 */
public class DevicePairConnection {

	//Class to hold the pair of HierPorts that share a common net
	static class PortPair extends APair<HierPort,HierPort> {

		public PortPair(HierPort first, HierPort second) {
			super(first, second);
		}
		
	}
	
	/**
	 * Tests to see if a connection exists between two devices 
	 * Tests to see if their is at least one common net between devices
	 * @param a - First device to check the connection
	 * @param b - Second device to check connection
	 * @return true if there is at least one common net between them 
	 */
	public static boolean areConnected( DevicePath a, DevicePath b) {
		//True flag identifies to leave the GetPortPairs after one common net is found
		List<PortPair> result = getPortPairs(a, b,true);
		// The list is empty exactly when no topmost net is shared; justFirst only shortens the
		// scan.
		return (!result.isEmpty());
	}
	
	/**
	 * Finds all the common connections between two devices
	 * @param a - First device
	 * @param b - Second device
	 * @return List of PortPairs which is a list of pair of HierPorts which has
	 * the common HierPorts for first and last device and HierPort is a reference to the 
	 * position of the Port in a DevicePath.
	 */
	public static LinkedList<PortPair> getPortPairs( DevicePath a,  DevicePath b) {
		return getPortPairs(a,b,false);
	}
		
	private static LinkedList<PortPair> getPortPairs( 
							 DevicePath a, 
							 DevicePath b, 
							 boolean justFirst) {
		
		LinkedList<PortPair> result = new LinkedList<PortPair>();
		
		// Get the topmost net corresponding to pin
		//Store it in HashMap of<Net,HierPort> , then for each 
		// pin in second device -> get net -> get topmost net -> lookup in hashmap -> if found create PortPair 
		// and add to result
		
		//HashMap that handles HierPorts corresponding first Device
		HashMap<Net,HierPort> netToHierPort = new HashMap<Net,HierPort>();
		
		//Store the topmost nets in a HashSet
		HashSet<Net> topNets = new HashSet<Net>();
		
		//iterate through the descendants
		for(DevicePath from:a.getDescendants()) {
			
			List<PinTemplate>  pinTemplateList =  
				com.velvevik.acl.AUtil.arrayList(from.getLast().getTemplate().getPins());
		
			//Iterate through corresponding pins
			for(PinTemplate pinTemplateA: pinTemplateList) {
				
				//Get the topmost net and record a HierPort for it the first time it is seen
				Net topNet = NetMap.getTopmostNet(pinTemplateA.getNet(), a);
				//add the Port-Port pairs to the HashMap
				if (!topNets.contains(topNet)) {
					// Only the port of the first pin seen on each topmost net is kept; later pins
					// on that net are ignored.
					topNets.add(topNet);
					PortTemplate portTemplate = pinTemplateA.getFirstPortTemplate();
					netToHierPort.put(topNet, new HierPort(a,portTemplate));					
				}
			}
			
		}
		
		//iterate through the descendants of the second device
		for(DevicePath to:b.getDescendants()) {
			
			List<PinTemplate>  pinTemplateList =  
							com.velvevik.acl.AUtil.arrayList(to.getLast().getTemplate().getPins());
			
			//iterate through pins
			for(PinTemplate pinTemplateB: pinTemplateList) {
				
				Net topNet = NetMap.getTopmostNet(pinTemplateB.getNet(), b);
				
				//If the topmost net exists in Hashmap then it is a common net 
				//for both the DevicePaths and hence create a Port-Port pair 
				//and finally add this to the result
				if (topNets.contains(topNet)) {
					// Removing the net pairs each shared net at most once, even when several pins
					// of b reach it. The result holds one PortPair per shared net.
					topNets.remove(topNet);
					HierPort hpa = netToHierPort.get(topNet);
					HierPort hpb = new HierPort(b,pinTemplateB.getFirstPortTemplate());
					PortPair portPair = new PortPair(hpa,hpb);					
					result.add(portPair);
					
					//When only the first connection is wanted, stop scanning
					//the pins of this descendant
					if(justFirst) 
						break;
				}
			}
		}
		return result;
	}

	
	/**
	 * @param a - First device
	 * @param b - Second device
	 * @return Number of line crossings between the two devices
	 */
	public static int crossings(DevicePath a, DevicePath b) {
		//Cross is the number of line crossings between two devives
		int cross = 0;
		
		LinkedList<PortPair> result = getPortPairs(a,b);
	
		// An ArrayList gives constant-time get(i) in the nested loops below; LinkedList.get(i)
		// walks the list on every call.
		ArrayList<PortPair> list = new ArrayList<PortPair>();
		
		//Each added element should be indexed
		list.addAll(result);
		
		//Initial Outer loop 
		for(int i=0;i<list.size();i++) {
			//Get line between
			ALine iLine = new ALine(list.get(i).first.getWorldLoc(),list.get(i).second.getWorldLoc());

			//Inner loop
			for(int j=i+1;j<list.size();j++){
				//Get second line
				ALine jLine = new ALine(list.get(j).first.getWorldLoc(),list.get(j).second.getWorldLoc());
				//if the two lines intersect then update the cross value
				if (iLine.intersects(jLine)) cross++;
			}
		}
		// Each unordered pair of lines is tested once, so k port pairs give at most k*(k-1)/2
		// crossings.
		return cross;
	}
	
}
