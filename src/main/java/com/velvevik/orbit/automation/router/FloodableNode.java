/*
 * Represents a node of the router's flood graph. A node either sits on a channel between two
 * Topstacle endpoints or stands alone at a point. Ids come from a static counter that resetID sets
 * back to zero. Wires passing through are kept as an ordered list of WireMap entries, each linking
 * to its previous and next node. Each added wire raises the load total by its width and the load
 * count by one, and deriveLoad turns these into an occupancy estimate for a further route. span is
 * filled in by updateSpan and is read by getLength, getCapacity and optimumPoint, so it must be
 * derived before those are called.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.HierPin;

import java.util.ArrayList;
import java.util.LinkedList;

public class FloodableNode implements Comparable<FloodableNode> {
	static int floodableNodeId = 0;
	final int mId;
	boolean isChannel = false;
	SingleLayerRouter.Channel mChannel;
	/**
	 * Node position, used only for ordering in compareTo.
	 */
	APoint2D mP;
	
	protected int mNumLoads = 0;
	protected long mLoad = 0;
	Topstacle special = null;
	ALine span = null;
	boolean mStartBlocked = false;
	boolean mEndBlocked = false;
	boolean mBothBlocked = false;
	boolean mHardWireBetween = false;
	boolean endsAreMatchedPairs = false;
	/**
	 * Increased by one for each end that is a contact pin, on every span derivation; it is never
	 * reset in this class.
	 */
	int numEndsAreBumps = 0;
	boolean routeable = true;

	LinkedList<Wire> startWires = new LinkedList<Wire>();
	LinkedList<Wire> endWires = new LinkedList<Wire>();
	
	ArrayList<WireMap> wireMaps = new ArrayList<WireMap>();
	
	public FloodableNode(SingleLayerRouter.Channel c, APoint2D 	p)
	{
		// Ids increase across all nodes until resetID runs, so the first node after a reset gets
		// id 0.
		mId = floodableNodeId++;
		// Field initializers have already created the wire lists, so clearing them here is valid.
		clearBlocked();
		this.mP = new APoint2D(p);
		this.mChannel = c;
		if (c != null) {
			this.isChannel = true;
		} else {
			this.isChannel = false;
		}
	}
	
	public static void resetID() {
		floodableNodeId = 0;
	}
	
	public void updateSpan() {
		span = deriveSpan();
	}
	
	public boolean getIsChannel() {
		return isChannel;
	}
	
	public SingleLayerRouter.Channel getChannel() {
		return mChannel;
	}
	
	/**
	 * Returns null for non-channel nodes.
	 */
	protected ALine deriveSpan() {
		if (!isChannel) {
			return null;
		}
		if (((Topstacle)mChannel.getP1()).owner instanceof HierPin) 
		{
			HierPin dpp = (HierPin)((Topstacle)mChannel.getP1()).owner;
			if (dpp.getPin().getType().equals(PinTemplate.Type.CONTACT)) 
			{
				numEndsAreBumps++;
			}
		}
		if (((Topstacle)mChannel.getP2()).owner instanceof HierPin) 
		{
			HierPin dpp = (HierPin)((Topstacle)mChannel.getP2()).owner;
			if (dpp.getPin().getType().equals(PinTemplate.Type.CONTACT)) 
			{
				numEndsAreBumps++;
			}
		}
		
		AGeom shape1 = ((Topstacle)mChannel.getP1()).shape;
		AGeom shape2 = ((Topstacle)mChannel.getP2()).shape;
		// A missing endpoint shape is replaced by a zero-radius circle at the channel vertex, so
		// minSpan always receives two shapes.
		if (shape1 == null) {
			shape1 = new ACircle(mChannel.getV1(), 0L);
		}
		if (shape2 == null) {
			shape2 = new ACircle(mChannel.getV2(), 0L);
		}
		ALine span = AGeomUtil.minSpan(mChannel.getV1(), mChannel.getV2(), shape1, shape2);
		// If minSpan finds no span, the full vertex-to-vertex line is used instead.
		if (span == null) {
			span = new ALine(mChannel.getV1(), mChannel.getV2());
		}
		return span;
	}
	
	/**
	 * The wire must already be on this node; otherwise the index is -1 and the list lookup throws.
	 */
	public boolean wireLocked(Wire w) {
		int index = getWireIndex(w);
		return wireMaps.get(index).locked;
	}
	
	public void setWireLocked(Wire w) {
		int index = getWireIndex(w);
		wireMaps.get(index).locked = true;
	}
	
	public boolean hasWire(Wire w) {
		int index = getWireIndex(w);
		if (index >= 0) return true;
		return false;
	}
	
	public long getLength() {
		return span.getLength();
	}
	
	public long getCapacity() {
		return span.getLength();
	}
	
	public void clearBlocked() {
		mStartBlocked = false;
		mEndBlocked = false;
		mBothBlocked = false;
		startWires.clear();
		endWires.clear();
	}
	
	public int numWires() {
		return wireMaps.size();
	}
	
	public FloodableNode next(Wire w) {
		int index = getWireIndex(w);
		if (index >= 0) {
			return wireMaps.get(index).next;
		}
		return null;
	}
	
	public FloodableNode prev(Wire w) {
		int index = getWireIndex(w);
		if (index >= 0) {
			return wireMaps.get(index).prev;
		}
		return null;
	}
	
	/**
	 * Matches by reference rather than equals, and returns -1 when the wire is absent.
	 */
	public int getWireIndex(Wire w) {
		for (int i = 0; i < wireMaps.size(); i++) {
			if (wireMaps.get(i).wire == w) {
				return i;
			}
		}
		return -1;
	}
	
	public ArrayList<Wire> getWires() {
		return getWires(false);
	}
	
	public ArrayList<Wire> getWires(boolean reverse) {
		ArrayList<Wire> ret = new ArrayList<Wire>();
		if (reverse) {
			for (int i = wireMaps.size() - 1; i >= 0; i--) {
				ret.add(wireMaps.get(i).wire);
			}
		} else {
			for (int i = 0; i < wireMaps.size(); i++) {
				ret.add(wireMaps.get(i).wire);
			}
		}
		return ret;
	}
	
	/**
	 * Current load minus one average wire for each blocked end, plus room for the new route. For
	 * example, load 30 over 3 wires gives an average of 10; with both ends blocked that leaves 10.
	 * Adding more=1 with traceToPad 4 gives 18, width 5 gives 23, and clearance 2 times 3 wires
	 * gives 29. The average uses integer division.
	 */
	public long deriveLoad(SingleLayerRouter.RouteInformation ri, int more) {
		long avgLoad = 0;
		long curLoad = 0;
	
		curLoad = mLoad;
        if (mNumLoads > 0) {
        	avgLoad = (mLoad / mNumLoads);
        }

        if (mStartBlocked) {
        	curLoad -= avgLoad;
        }
        if (mEndBlocked) {
        	curLoad -= avgLoad;
        }
         
        if (more == 1) {
        	curLoad += 2L * ri.getTraceToPad();
        }
        
        curLoad += ri.getWidth();
        
        if (mNumLoads > 0) {
        	curLoad += mNumLoads * ri.getClear();
        }
        return curLoad;
	}
	
	protected String printNode() {
		SingleLayerRouter.Channel c = mChannel;
		if (c == null) {
			return "";
		}
		return mId + " " + ((Topstacle)mChannel.getP1()).toString() + "->" + ((Topstacle)mChannel.getP2()).toString();
	}
	
	@Override
	public String toString() {
		return printNode();
	}
	
	public void addWire(Wire w, int index, FloodableNode prev, FloodableNode next, APoint2D p) {
		if (mId == 65) {
			ALog.logInfo("");
		}
		WireMap wm = new WireMap();
		wm.wire = w;
		wm.point = new APoint2D(p);
		wm.prev = prev;
		wm.next = next;
		// The entry is recorded only when index is between 0 and the list size, but the load
		// totals below are still updated.
		if (index <= wireMaps.size()) {
			wireMaps.add(index, wm);
		}
		mLoad += w.getWidth();
		mNumLoads++;
	}
	
	@Override
	public int compareTo(FloodableNode other) {
		// Orders by x, then by y. For example, (3,5) against (3,2) has an x difference of 0 and a
		// y difference of 3, so it returns 1.
		long compare = mP.getX() - other.mP.getX();
		if (compare == 0) {
			compare = mP.getY() - other.mP.getY();
		}
		if (compare > 0) {
			return 1;
		} else if (compare < 0) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public ALine line(Topstacle from) {
		APoint2D p1 = mChannel.getV1();
		APoint2D p2 = mChannel.getV2();
		ALine r = new ALine (p1, p2);
		// Reversed when from is the channel's P2 (compared by reference), so the line starts at
		// from.
		if (mChannel.getP2() == from) {
			r.swap();
		}
		return r;
	}
	
	public ALine line() {
		APoint2D p1 = mChannel.getV1();
		APoint2D p2 = mChannel.getV2();
		ALine r = new ALine (p1, p2);
		return r;
	}
	
	/**
	 * Shrinks the span at both ends by clearance plus half the width (clearance 3 and width 8 trim
	 * 7 from each end). It returns the point where the shrunk span crosses the bisector, or
	 * otherwise the end nearer to it, with ties going to P1.
	 */
	public APoint2D optimumPoint(ALine bisector, SingleLayerRouter.RouteInformation ri) {
		ALine l = new ALine(span);
		l = l.shrink(ri.getClear() + ri.getWidth() / 2L, ri.getClear() + ri.getWidth() / 2L);
		if (l.crossIntersects(bisector)) {
			APoint2D p = l.getIntersectLines(bisector);
			return p;
		} else {
			long p0Dist = bisector.distance(l.getP0());
			long p1Dist = bisector.distance(l.getP1());
			APoint2D p;
			if (p0Dist < p1Dist) {
				p = l.getP0();
			} else {
				p = l.getP1();
			}
			return p;
		}
	}
}
