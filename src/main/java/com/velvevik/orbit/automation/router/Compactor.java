/*
 * Moves free horizontal wire segments upward toward the nearest blocking segment above them, one
 * move per pass. setObjects must be called first: it records rigid objects as fixed segments and
 * flexible paths as free segments in hSegments. compact then repeats up to 100 passes; each pass
 * rebuilds the free segments from their current paths, sorts all segments by height, and moves at
 * most one free segment. A move rewrites that segment's two points in the owning object's path, so
 * the next rebuild sees the new geometry.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;

import java.util.ArrayList;
import java.util.Collections;

public class Compactor {
	ArrayList<OrthoWirePusher.TopologicalObject> rigidObjects = new ArrayList<>();
	ArrayList<OrthoWirePusher.TopologicalObject> flexibleObjects = new ArrayList<>();
	ArrayList<Segment> hSegments = new ArrayList<>();
	ArrayList<Segment> vSegments = new ArrayList<>();
	
	/**
	 * One horizontal span: s0 and s1 are the x extent in ascending order, z is its y, and index is
	 * the number of the line in the owner's path that it came from.
	 */
	class Segment implements Comparable<Segment> {
		long s0, s1, z;
		boolean fixed;
		OrthoWirePusher.TopologicalObject t;
		int index;
		
		public Segment(long x0, long x1, long y, boolean fixed, 
				OrthoWirePusher.TopologicalObject t) {
			this.s0 = Math.min(x0, x1);
			this.s1 = Math.max(x0, x1);
			this.z = y;
			this.fixed = fixed;
			this.t = t;
		}
		
		public void setIndex(int i) {
			this.index = i;
		}
		
		public ALine toLine() {
			return new ALine(s0, z, s1, z);
		}
		
		/**
		 * Orders segments by height only, so sorting hSegments puts the lowest segments first.
		 */
		@Override
		public int compareTo(Segment o) {
			return Long.compare(this.z, o.z);
		}
		
		public boolean xShadows(Segment o) {
			ALine thisLine = toLine();
			ALine oLine = o.toLine();
			if (thisLine.xShadows(oLine)) {
				return true;
			}
			return false;
		}
		
		public boolean yShadows(Segment o) {
			ALine thisLine = toLine();
			ALine oLine = o.toLine();
			if (thisLine.yShadows(oLine)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Despite its name, it scans hSegments with yShadows and looks above when positive, otherwise
	 * below. It then targets the same offset as compactHorizontalSegmentUp and rewrites the path
	 * the same way.
	 */
	protected boolean compactVerticalSegment(Segment s, boolean positive) {
		Segment closestAbove = null;
		Long closestDist = null; 
		
		for (Segment other : hSegments) {
			if (other.yShadows(s)) {
				if (positive && other.z > s.z || !positive && s.z > other.z) {
					// Fixed segments of the segment's own net do not block it, while any segment
					// of another net does.
					if (other.t.net != s.t.net || !other.fixed) {
						long dist = Math.abs(other.z - s.z);
						if (closestAbove == null || dist < closestDist) {
							closestAbove = other;
							closestDist = dist;
						}
					}
				}
			}
		}
		
		if (closestAbove == null) {
			return false;
		}
	
		APath p = s.t.current;
		int index = s.index;
		long newY = closestAbove.z;
		newY -= s.t.w.getWidth() / 2;
		newY -= s.t.clr;
		if (newY == s.z) {
			return false;
		}
		if (index == 0) {
			p.insertPoint(0, new APoint2D(p.getPoint(0)));
			index++;
		}
		if (index == p.getPointCount() - 1) {
			p.addPoint(new APoint2D(p.getLastPoint()));
		}
		APoint2D newp0 = new APoint2D(s.s0, newY);
		APoint2D newp1 = new APoint2D(s.s1, newY);
		if (p.getPoint(index).getX() == s.s0) {
			// normal x0-x1 order
			p.setPoint(index, newp0);
			p.setPoint(index + 1, newp1);
		} else {
			p.setPoint(index, newp1);
			p.setPoint(index + 1, newp0);
		}
		
		return true;
	}
	
	/**
	 * Returns true only if the path was changed.
	 */
	protected boolean compactHorizontalSegmentUp(Segment s) {
		Segment closestAbove = null;
		Long closestDist = null; 
		
		for (Segment other : hSegments) {
			if (other.xShadows(s)) {
				if (other.z > s.z) {
					if (other.t.net != s.t.net || !other.fixed) {
						long dist = other.z - s.z;
						if (closestAbove == null || dist < closestDist) {
							closestAbove = other;
							closestDist = dist;
						}
					}
				}
			}
		}
		
		if (closestAbove == null) {
			return false;
		}
	
		APath p = s.t.current;
		int index = s.index;
		// The segment's centre is placed half its width plus its clearance below the blocker; for
		// example, blocker z 1000, width 20 and clearance 5 give a new y of 985.
		long newY = closestAbove.z;
		newY -= s.t.w.getWidth() / 2;
		newY -= s.t.clr;
		if (newY == s.z) {
			return false;
		}
		// A copy of the first point is inserted so the path's start keeps its position, and the
		// line index shifts by one to follow it.
		if (index == 0) {
			p.insertPoint(0, new APoint2D(p.getPoint(0)));
			index++;
		}
		if (index == p.getPointCount() - 1) {
			p.addPoint(new APoint2D(p.getLastPoint()));
		}
		APoint2D newp0 = new APoint2D(s.s0, newY);
		APoint2D newp1 = new APoint2D(s.s1, newY);
		// Keeps the path's direction: if it runs right to left at this point, the new points are
		// written in reversed order.
		if (p.getPoint(index).getX() == s.s0) {
			// normal x0-x1 order
			p.setPoint(index, newp0);
			p.setPoint(index + 1, newp1);
		} else {
			p.setPoint(index, newp1);
			p.setPoint(index + 1, newp0);
		}
		
		return true;
	}
	
	public void compact() {
		int maxPass = 100;
		for (int pass = 0; pass < maxPass; pass++) {
			rebuildAll();
			
			int free = 0;
			for (Segment s: hSegments) {
				if (s.fixed) continue;
				// In pass p only the first p+1 free segments, from lowest up, may be tried. The
				// loop stops after the first successful move, because that move changes the path
				// and makes the segment list stale until the next rebuild.
				if (free <= pass && compactHorizontalSegmentUp(s)) break;
				free ++;
			}
		}
	}
	
	protected void rebuild(OrthoWirePusher.TopologicalObject tw) {
		remove(tw);
		addFlexible(tw);
	}

	/**
	 * Matches are gathered first and removed afterwards, so hSegments is not changed while it is
	 * being iterated.
	 */
	protected void remove(OrthoWirePusher.TopologicalObject to) {
		ArrayList<Segment> toBeRemoved = new ArrayList<>();
		for (Segment s : hSegments) {
			if (s.t.equals(to)) {
				toBeRemoved.add(s);
			}
		}
		for (Segment r : toBeRemoved) {
			hSegments.remove(r);
		}
	}

	protected void rebuildAll() {
		for (OrthoWirePusher.TopologicalObject tw : flexibleObjects) {
			remove(tw);
			addFlexible(tw);
		}
		// don't worry about vSegments for now since compacting is done
		// only in Y for now
		Collections.sort(hSegments);
	}

	public void setObjects(ArrayList<OrthoWirePusher.TopologicalObject> rigid,
			ArrayList<OrthoWirePusher.TopologicalObject> flexible) {
		this.rigidObjects.clear();
		this.flexibleObjects.clear();
		
		for (OrthoWirePusher.TopologicalObject tw : rigid) {
			rigidObjects.add(tw);
			// Only rigid objects facing 90 or 270 become segments. Each is taken as a straight
			// span from its first to its last point, at the y of its first point.
			if (tw.angleFace == 90 || tw.angleFace == 270) {
				Segment s = new Segment(tw.current.getFirstPoint().getX(), tw.current.getLastPoint().getX(), 
						tw.current.getFirstPoint().getY(),
						true, tw);
				hSegments.add(s);
			}
		}
		
		for (OrthoWirePusher.TopologicalObject tw : flexible) {
			flexibleObjects.add(tw);
			addFlexible(tw);
		}
	}
	
	protected void addFlexible(OrthoWirePusher.TopologicalObject tw) {
		APath p = tw.current;
		long pDx = p.getDx();
		long pDy = p.getDy();
		// Horizontal lines are collected only from paths that run mostly vertically.
		if (Math.abs(pDy) > Math.abs(pDx)) {
			// only include the x direction wires
			int index = 0;
			for (ALine l : p.getLines()) {
				if (l.isHorizontal()) {
					Segment s = new Segment(l.getP0().getX(), l.getP1().getX(), 
							l.getP0().getY(), false, tw);
					s.index = index;
					hSegments.add(s);
				}
				index ++;
			}
		}
	}

	
}
