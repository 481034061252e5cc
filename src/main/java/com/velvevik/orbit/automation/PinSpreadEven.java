/*
 * Removes a requested number of pins from a list at a regular stride, after ordering them by their
 * position relative to the device side they cluster toward. filter finds that side with getSide,
 * sets differential-pair pins aside so they are never omitted, sorts the rest with DistanceSorter,
 * drops every ratio-th pin until omitCount is reached, and then appends the differential-pair
 * pins. The constructor's identifier picks the sort direction: 0 orders pins starting at the edge,
 * any other value starts furthest from it.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PinSpreadEven implements PinSpreadOptimizer.PinSpreadAlgo {
	int mIdentifier = 0;
	public PinSpreadEven(int identifier) {
		mIdentifier = identifier;
    }
	public String name() {
		return "Even";
	}
	public String description() {
		return mIdentifier == 0? "Spread extra pins evenly starting from the edge" : "Spread extra pins evenly starting furthest from the edge";
	}

    /**
     * The input list itself is returned unchanged when omitCount is not in 1..size, when userData
     * is not a DevicePath, or when no side can be found.
     */
    public List<HierPin> filter(List<HierPin> originList, long omitCount, Object userData) {
        List<HierPin> filteredList = new ArrayList<HierPin>();
        List<HierPin> diffPairList = new ArrayList<HierPin>();
        List<HierPin> returnList = new ArrayList<HierPin>();
        long size = originList.size(); //cannot exceed int
        if(omitCount <= 0 || omitCount > size) {
            return originList;
        }
        if(!(userData instanceof DevicePath)) {
            return originList;
        }
        DevicePath devP = (DevicePath) userData;
        Device dev = devP.getDevice();
        ARect bb = dev.getBounds();
        String side = getSide(originList, bb);
        if(side==null) return originList;

        // Differential-pair pins skip the sort and the omission loop, and end up after all the
        // kept ordinary pins.
        for(HierPin p : originList) {
        	Net net = ((PinInstance) p.second).getNet();
    		Personality diffPairPers = Net.isDiffPair(net, devP);
    		if(diffPairPers==null) {
            	filteredList.add(p);
    		} else {
    			diffPairList.add(p);
    		}
        }
        // The sort order decides which pins land on the omitted positions.
        Collections.sort(filteredList, new DistanceSorter(mIdentifier, side));
        long sizeL = filteredList.size();
        // Worked example: 10 ordinary pins and omitCount 3 give ratio 3, so counts 2, 5 and 8
        // (every third pin) are dropped and 7 remain.
        int ratio  = (int) ((sizeL/omitCount));
		int omitted = 0;
		for(int count=0; count<sizeL; count++) {
			// The omitted == omitCount test stops dropping once the quota is met, even if later
			// positions are multiples of ratio.
			if( ratio==1 || (((count+1)%ratio != 0) || (omitted == omitCount) ) ) {
				returnList.add(filteredList.get(count));
			} else {
				omitted++;
			}
		}
		returnList.addAll(diffPairList);
        return  returnList;
    }
    /**
     * Averages the world locations of all pins with integer division and returns the bounding-box
     * edge ("W", "N", "S" or "E") nearest that average. It returns null only for a null or empty
     * list.
     */
    protected String getSide(List<HierPin> list, ARect box) {
        String retSide = null;
        long ptX =0, ptY=0, numPts=0;
        APoint2D avgLoc = null;
        if (null == list || list.isEmpty())
            return retSide;

        for (HierPin pin: list) {
            ptX += pin.getWorldLoc().getX();
            ptY += pin.getWorldLoc().getY();
            numPts++;
        }
        if (numPts > 0)
            avgLoc  = new APoint2D((ptX/numPts), (ptY/numPts));
        if (avgLoc != null) {
            // Edges are tested in the order W, N, S, E with a strict less-than, so on a tie the
            // edge tested earlier wins.
            retSide = "W";
            long dist = box.leftEdge().distance(avgLoc);
            if (box.topEdge().distance(avgLoc) < dist){
                dist = box.topEdge().distance(avgLoc);
                retSide = "N";
            }
            if (box.bottomEdge().distance(avgLoc) < dist){
                dist = box.bottomEdge().distance(avgLoc);
                retSide = "S";
            }
            if (box.rightEdge().distance(avgLoc) < dist){
                dist = box.rightEdge().distance(avgLoc);
                retSide = "E";
            }
        }
        return retSide;
    }

    /**
     * Orders pins by the coordinate that runs away from the chosen side, then by the other
     * coordinate as a tie-break. Identifier 0 puts the pin nearest the edge first, for example the
     * largest Y for "N". Any other value reverses that primary key only.
     */
    private static class DistanceSorter implements Comparator<HierPin> {
    	int identifier = 0;
    	String side = null;

        public DistanceSorter(int i, String s) {
        	identifier = i; side = s;
        }
        public int compare(HierPin p1, HierPin p2) {
            if (null == p1 || null == p2){ return -1; }
    
            APoint2D pinLoc1 = p1.getWorldLoc();
            APoint2D pinLoc2 = p2.getWorldLoc();

    		if(side.equals("N")) {
    			if(identifier==0) {
    				if(pinLoc1.getY()>pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()<pinLoc2.getY()) return 1;
    				if(pinLoc1.getX()<pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()>pinLoc2.getX()) return 1;
    			} else {
    				if(pinLoc1.getY()<pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()>pinLoc2.getY()) return 1;
    				if(pinLoc1.getX()<pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()>pinLoc2.getX()) return 1;
    			}
    		} else if(side.equals("S")) {
    			if(identifier==0) {
    				if(pinLoc1.getY()<pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()>pinLoc2.getY()) return 1;
    				if(pinLoc1.getX()<pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()>pinLoc2.getX()) return 1;
    			} else {
    				if(pinLoc1.getY()>pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()<pinLoc2.getY()) return 1;
    				if(pinLoc1.getX()<pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()>pinLoc2.getX()) return 1;
    			}
    		} else if(side.equals("E")) {
    			if(identifier==0) {
    				if(pinLoc1.getX()>pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()<pinLoc2.getX()) return 1;
    				if(pinLoc1.getY()>pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()<pinLoc2.getY()) return 1;
    			} else {
    				if(pinLoc1.getX()<pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()>pinLoc2.getX()) return 1;
    				if(pinLoc1.getY()>pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()<pinLoc2.getY()) return 1;
    			}
    		} else if(side.equals("W")) {
    			if(identifier==0) {
    				if(pinLoc1.getX()<pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()>pinLoc2.getX()) return 1;
    				if(pinLoc1.getY()>pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()<pinLoc2.getY()) return 1;
    			} else {
    				if(pinLoc1.getX()>pinLoc2.getX()) return -1;
    				if(pinLoc1.getX()<pinLoc2.getX()) return 1;
    				if(pinLoc1.getY()>pinLoc2.getY()) return -1;
    				if(pinLoc1.getY()<pinLoc2.getY()) return 1;
    			}
    		}

    		// Pins at the same location, or a side string other than the four handled, compare as
    		// equal.
    		return 0;
        }
    }
}
