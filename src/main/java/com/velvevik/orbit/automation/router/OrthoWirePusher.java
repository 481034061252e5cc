/*
 * Pushes routed wires apart so they keep clearance from pads and from neighbouring wires along the
 * router's channels, then tidies the jogs this creates. createTopologicalObjects wraps each routed
 * wire as a flexible TopologicalObject. Each channel-end topstacle that has a net becomes four
 * rigid edge objects, which share the ordered wire lists (neighborhoods) of that topstacle's
 * channels. Geometry work runs on normalized copies of paths that run left to right, and each
 * object's current path holds the result. monotonicPush drives the sequence, alternating push and
 * pull rounds with jog filters, and finally writes every wire's current path back to its Wire.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class OrthoWirePusher {
	public boolean justVertical=true;
	/**
	 * How push reshapes an offending pushee segment: EntireSegment shifts the whole segment,
	 * FirstEndOfSegement lifts it from its start point to the end of the pusher's x range, and
	 * Notch lifts only the part inside the pusher's x range.
	 */
	public enum PushType { EntireSegment, FirstEndOfSegement, Notch};
	/**
	 * All wire and pad-edge objects; sorted at the end of createTopologicalObjects, and that order
	 * decides which pad each push pass handles first.
	 */
	ArrayList<TopologicalObject> mTopologicalSet = new ArrayList<TopologicalObject>();
	/**
	 * Only the wire objects, in the order the router's wire map yields them; the jog filters and
	 * the net-name push helpers iterate this list.
	 */
	ArrayList<TopologicalObject> mFlexibleTopologicalSet = new ArrayList<TopologicalObject>();
	ArrayList<TopologicalObject> mRigidTopologicalSet = new ArrayList<TopologicalObject>();
	/**
	 * Maps each Wire to its flexible object so that channel wire maps can be turned into
	 * neighborhood members; pad edges are never entered.
	 */
	HashMap<DbObject, TopologicalObject> mDbToMo = new HashMap<DbObject, TopologicalObject>();


	/**
	 * Router whose floodable nodes, channels, wire map, clearance rules and debug overlay this
	 * class reads.
	 */
	protected PrettyRouter pr;
	protected boolean compactMode = false;
	int debugCounter = 0;
	public void setCompactMode(boolean mode) {
		compactMode=mode;
	}
	public OrthoWirePusher(PrettyRouter pr){
		this.pr=pr;
	}
	public void setPrettyRouter(PrettyRouter pr) {
		this.pr=pr;
	}

	/**
	 * Pairs a wire object with its distance from a whisker's start, so that Collections.sort lists
	 * wires nearest first.
	 */
	static class SortedIntersection implements Comparable<SortedIntersection> {
		long d;
		TopologicalObject t;
		public SortedIntersection(long d,TopologicalObject t) {
			this.d=d;this.t=t;
		}
		@Override
		public int compareTo(SortedIntersection o) {
			return Long.compare(d, o.d);
		}
	}
	/**
	 * Whisker cast from one pad edge, that edge's path, and the wires the whisker crosses, nearest
	 * first.
	 */
	protected static class FrontierArea {
		protected ALine whisker;
		protected APath frontier;
		protected LinkedList<TopologicalObject> flexibleList = new LinkedList<TopologicalObject>();
		protected TopologicalObject from;
		public FrontierArea(ALine whisker, APath frontier) {
			this.whisker = whisker;
			this.frontier = frontier;
		}
		public double angle() {
			return whisker.getAngle();
		}
		/**
		 * Keeps the order of the given list, so callers sort the intersections before passing them
		 * in.
		 */
		public void setFlexibleList(LinkedList<SortedIntersection> intersections) {
			for(SortedIntersection intersection : intersections) {
				flexibleList.add(intersection.t);
			}
		}
	}
	/**
	 * Gives each rigid edge object one FrontierArea: a whisker cast from its topstacle's point in
	 * the direction of angleFace, and the wires whose routed path crosses that whisker, ordered by
	 * distance from the point.
	 */
	protected void developOrderedNearFlexibleObjects(){
		LinkedList<TopologicalObject> flexible = new LinkedList<TopologicalObject>();
		LinkedList<TopologicalObject> rigid = new LinkedList<TopologicalObject>();
		for(TopologicalObject t:mTopologicalSet){
			if(t.flexible)
				flexible.add(t);
			else
				rigid.add(t);
		}
		HashSet<Topstacle> topstacles = new HashSet<Topstacle>();
		for(FloodableNode fn:pr.mFloodableNodes){
			if(fn.isChannel) {
				topstacles.add((Topstacle)fn.mChannel.getP1());
				topstacles.add((Topstacle)fn.mChannel.getP2());
			}
		}
		for(TopologicalObject pin:rigid){
			Topstacle topstacle=pin.t;
			ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(topstacle);
			// Whisker length is the longest floodable node touching this topstacle, so it reaches
			// across every adjacent channel; it stays 0 when the topstacle has none.
			long maxLength=0;
			for(FloodableNode fn:fns){
				long length=fn.getLength();
				maxLength=Math.max(length,maxLength);
			}
			double incAngle = 90;
			if(pin.t.toString().contains("Bump8")){
			}
			// Only the step equal to angleFace runs, so each rectangle edge (0, 90, 180 or 270)
			// gets exactly one whisker.
			for(double angle=0;angle<360;angle+=incAngle){
				if(pin.angleFace != angle)
					continue;
				LinkedList<SortedIntersection> intersections = new LinkedList<SortedIntersection>();
				ALine whisker = topstacle.point.makeVector(maxLength,angle);
				FrontierArea frontierArea = new FrontierArea(whisker,pin.original);
				for(TopologicalObject wireObject : flexible) {
					Wire w = wireObject.w;
					APath p = w.getPath();
					// Tests the Wire's own path, not the object's current trace; each line is
					// extended by 2 at both ends so that a whisker through a corner still counts,
					// and the break records only the first crossing line, so each wire appears at
					// most once.
					for(ALine l: p.getLines()){
						l.extendEnds(2);
						if(whisker.intersects(l)) {
							APoint2D intersection=whisker.getIntersectLines(l);
							// Distance from the topstacle point to the crossing; e.g. a whisker
							// from (0,0) meeting a wire line at (0,750) stores 750.
							long d=Math.abs(whisker.getP0().distance(intersection));
							intersections.add(new SortedIntersection(d,wireObject));
							break;
						}					
					}
				}
				Collections.sort(intersections);
				frontierArea.setFlexibleList(intersections);
				pin.addFrontierArea(frontierArea);
			}
		}
	}
	/**
	 * Probe from a topstacle that ends at a crossed wire line, together with that wire and the
	 * index of the crossed line in its path.
	 */
	class Whisker {
		protected double angle;
		protected ALine l;
		protected Wire w;
		int segment;
		/**
		 * Paints the probe in blue on the router's overlay.
		 */
		public void draw(){
			pr.overlay.drawPath(l.toPath(1), Color.blue);
			
		}
		public Whisker(double angle,ALine l,Wire w, int segment) {
			super();
			this.angle = angle;
			this.l = l;
			this.w = w;
			this.segment=segment;
		}
		public double getAngle() {
			return angle;
		}
		public void setAngle(double angle) {
			this.angle = angle;
		}
		public ALine getL() {
			return l;
		}
		public void setL(ALine l) {
			this.l = l;
		}
		public Wire getW() {
			return w;
		}
		public void setW(Wire w) {
			this.w = w;
		}
		public int getSegment() {
			return segment;
		}
		public void setSegment(int segment) {
			this.segment = segment;
		}
	}
	/**
	 * Whisker probes collected for one topstacle.
	 */
	static class Whiskers {
		protected LinkedList<Whisker> whiskers=new LinkedList<Whisker>();
		public void add(Whisker w) {
			whiskers.add(w);
		}
		
	}
	/**
	 * Filled by generateWhiskers: each channel-end topstacle mapped to the probes cast from it.
	 */
	HashMap<Topstacle,Whiskers> t2w = new HashMap<Topstacle,Whiskers>();
	AHashCollection<Wire,Whisker> wire2whisker = new AHashCollection<Wire,Whisker>();
	/**
	 * Casts probes in the four axis directions from every channel-end topstacle, and records and
	 * draws a Whisker for each wire line a probe crosses, after clearing the overlay.
	 */
	protected void generateWhiskers(){
		pr.overlay.deletePaths();
		LinkedList<TopologicalObject> flexible = new LinkedList<TopologicalObject>();
		LinkedList<TopologicalObject> rigid = new LinkedList<TopologicalObject>();
		for(TopologicalObject t:mTopologicalSet){
			if(t.flexible)
				flexible.add(t);
			else
				rigid.add(t);
		}
		HashSet<Topstacle> topstacles = new HashSet<Topstacle>();
		for(FloodableNode fn:pr.mFloodableNodes){
			if(fn.isChannel) {
				topstacles.add((Topstacle)fn.mChannel.getP1());
				topstacles.add((Topstacle)fn.mChannel.getP2());
			}
		}
		for(Topstacle pin:topstacles){
			ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(pin);
			Whiskers ws = new Whiskers();
			t2w.put(pin, ws);
			long maxLength=0;
			for(FloodableNode fn:fns){
				long length=fn.getLength();
				maxLength=Math.max(length,maxLength);
			}
			double incAngle = 90;
			for(double angle=0;angle<360;angle+=incAngle){
				ALine probe = pin.point.makeVector(maxLength,angle);
				for(TopologicalObject wireObject : flexible) {
					Wire w = wireObject.w;
					APath p = w.getPath();
					// Index of the line within the wire's path; it advances for every line,
					// whether crossed or not.
					int segment=0;
					for(ALine l: p.getLines()){
						l.extendEnds(2);
						if(probe.intersects(l)) {
							APoint2D intersection=probe.getIntersectLines(l);
							// Shortening the probe to this crossing means that a later line only
							// registers if it crosses nearer to the topstacle.
							probe.setP1(intersection);
							Whisker whisker = new Whisker(angle,probe,w,segment);
							ws.add(whisker);
							whisker.draw();
						}					
						segment++;
					}
				}
			}
		}
	}
	protected LinkedList<Whisker> getSortedWhiskers(Wire w) {
		LinkedList<Whisker> ret = new LinkedList<OrthoWirePusher.Whisker>();
		return ret;
	}
	/**
	 * Builds the push model: one flexible object per routed wire, then four rigid edge objects per
	 * channel-end topstacle with a net, each carrying that topstacle's neighborhoods.
	 */
	protected void createTopologicalObjects() {
		for(Wire w : pr.mWiretoLastFn.keySet()){
			w.clean();
			TopologicalObject tObject = new TopologicalObject();
			tObject.original=w.getPath().copy();
			
			// Orientation comes from the chord between the path's endpoints; e.g. ends (0,0) and
			// (500,200) give dx 500 > dy 200, so horizontal, while equal dx and dy count as
			// vertical.
			long dx = Math.abs(tObject.original.getFirstPoint().getX()-tObject.original.getLastPoint().getX());
			long dy = Math.abs(tObject.original.getFirstPoint().getY()-tObject.original.getLastPoint().getY());
			tObject.horizontal = dx > dy;
			tObject.net=w.getNet();
			tObject.flexible=true;
			// Clearance from the router's rule for this wire; pushes later take the larger of the
			// two objects' clearances.
			tObject.clr=pr.getRI(w).getClear();
			if(tObject.clr==0) {
			}
			// close copies original into current; pushes and filters then rewrite current, while
			// original keeps the shape from before the push.
			tObject.close();
			tObject.w=w;
			mFlexibleTopologicalSet.add(tObject);
			mTopologicalSet.add(tObject);
			mDbToMo.put(w, tObject);
		}
		
		// Only topstacles at the end of at least one channel get edge objects.
		HashSet<Topstacle> topstacles = new HashSet<Topstacle>();
		for(FloodableNode fn:pr.mFloodableNodes){
			if(fn.isChannel) {
				topstacles.add((Topstacle)fn.mChannel.getP1());
				topstacles.add((Topstacle)fn.mChannel.getP2());
			}
		}
		for(Topstacle topstacle:topstacles){
			Net n = topstacle.net;
			// Skipping topstacles without a net guarantees every edge object a net for the
			// same-net checks in the push loop.
			if(n==null)
				continue;
			
			
			// Rectangular shapes mark their edge objects iAmOrtho; pushAllFlexibleObjectsR skips
			// the others when its everything flag is false.
			boolean iAmOrtho=false;
			if(topstacle.getShape() instanceof ARect) {
				iAmOrtho=true;
			}
			
			ArrayList<Neighborhood> neighborhoods = new ArrayList<Neighborhood>();
			ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(topstacle);
			// One neighborhood per channel at this topstacle, starting with that channel's wires
			// in wire-map order.
			for(FloodableNode fn:fns){
				Neighborhood nh=new Neighborhood();
				for(WireMap wm : fn.wireMaps){
					Wire wire = wm.wire;
					TopologicalObject mo = mDbToMo.get(wire);
					nh.add(mo);
				}
				// When this topstacle is the channel's P2 the list is reversed, so the order does
				// not depend on which end of the channel this topstacle is.
				if(fn.mChannel.getP2()==topstacle)
					Collections.reverse(nh);
				Topstacle otherTopstacle;
				if(fn.mChannel.getP1()==topstacle)
					otherTopstacle=(Topstacle)fn.mChannel.getP2();
				else
					otherTopstacle=(Topstacle)fn.mChannel.getP1();
				// For each channel of the far topstacle, one wire is appended: the first wire-map
				// entry when the far topstacle is that channel's P1, else the last entry,
				// mirroring the reversal rule above.
				ArrayList<FloodableNode> fnOthers = pr.topstacleToFloodableNodes(otherTopstacle);
				for(FloodableNode fnOther:fnOthers) {
					Wire nextWire=null;
					if(fnOther.wireMaps.size()>0) {
						if(fnOther.mChannel.getP1()==otherTopstacle) {
							nextWire = fnOther.wireMaps.get(0).wire;
						} else {
							nextWire = fnOther.wireMaps.get(fnOther.wireMaps.size()-1).wire;
						}
					}
					if(nextWire!=null) {
						TopologicalObject mo = mDbToMo.get(nextWire);
						nh.add(mo);
					}
				}
				
				neighborhoods.add(nh);
			}
			
			

			// Four edge objects per topstacle, one for each side of its bounding rectangle; all of
			// them share the same neighborhoods list and store the rectangle's center as c.
			ARect r = topstacle.getBounds();
			boolean useRectangle = true;
			if(useRectangle) {
				for(int i=0;i<4;++i){
					TopologicalObject tObject = new TopologicalObject();
					tObject.neighborhoods=neighborhoods;
					tObject.net=n;
					
				 
					tObject.c = r.center();
					tObject.flexible=false;
					
					tObject.clr=0;
					tObject.iAmOrtho=iAmOrtho;
					tObject.t=(Topstacle) topstacle;
			
					// angleFace is the edge's outward direction in degrees (right 0, top 90, left
					// 180, bottom 270); right and left edges are vertical, top and bottom
					// horizontal.
					if(i==0){
						tObject.original=r.rightEdge().toPath(0);
						tObject.angleFace=0;
						tObject.horizontal=false;
					}else if(i==1) {
						tObject.original=r.topEdge().toPath(0);
						tObject.angleFace=90;
						tObject.horizontal=true;
					}else if(i==2) {
						tObject.original=r.leftEdge().toPath(0);
						tObject.angleFace=180;
						tObject.horizontal=false;
					}else if(i==3) {
						tObject.original=r.bottomEdge().toPath(0);
						tObject.angleFace=270;
						tObject.horizontal=true;
					}
					tObject.close();
					mTopologicalSet.add(tObject);
					mRigidTopologicalSet.add(tObject);
				}
			} else {
				long radius = r.width()/2;
				AOctagon oct = new AOctagon(radius);
				oct.moveCenterTo(r.center());
				for(ALine side:oct.getLines()){
					TopologicalObject tObject = new TopologicalObject();
					tObject.neighborhoods=neighborhoods;
					tObject.net=n;
					tObject.c = r.center();
					tObject.flexible=false;
					
					tObject.clr=0;
					tObject.iAmOrtho=iAmOrtho;
					tObject.t=(Topstacle) topstacle;
					
					
					tObject.original=side.toPath(0);
					double normal=side.getAngle();
					tObject.angleFace=normal-90;
					tObject.horizontal=normal==90||normal==180;
					tObject.close();
					mTopologicalSet.add(tObject);
					mRigidTopologicalSet.add(tObject);
				}
			}
		}
		// Sorted only after both wires and edges are in the set.
		Collections.sort(mTopologicalSet,new HorizontalMonotonicSorter());
	}
	/**
	 * Lifts the part of segment index..index+1 of a normalized path that lies within the pusher's
	 * x range [s0, s1] by offset, inserting corner points to form a notch. It returns the index of
	 * the last point it inserted, -1 when the ranges only touch, or the last point index when a
	 * fixed path end lies in range.
	 */
	protected int moveSegment(APath path,int index,long offset,long s0,long s1){ //bounded range
		
		boolean pAFixed=false;
		boolean pBFixed=false;
		// A segment touching a path end gets that end point duplicated so the end itself never
		// moves; for the first segment this shifts the working segment to index 1.
		if(index==0){
			path.insertPoint(0, new APoint2D(path.getPoint(0)));
			index++;
			pAFixed=true;
		}else if(index==path.getPointCount()-2) {
			path.insertPoint(path.getPointCount()-1, new APoint2D(path.getPoint(path.getPointCount()-1)));
			pBFixed=true;
		}
		
		int insertPoint = index+1;
		
		APoint2D pA = path.getPoint(index);
		APoint2D pB = path.getPoint(index+1);
		// A segment that starts where the pusher ends, or ends where it starts, only touches it;
		// -1 tells the caller nothing moved.
		if(pA.getX()==s1)
			return -1;
		if(pB.getX()==s0)
			return -1;
		long right = Math.max(s0, s1);
		long left = Math.min(s0, s1);

		// A duplicated end inside the pusher range cannot be lifted; returning the last point
		// index makes the caller stop scanning this path.
		if(pAFixed && pA.getX()>=left && pA.getX()<=right)
			return path.getPointCount()-1;
		if(pBFixed && pB.getX()>=left && pB.getX()<=right)
			return path.getPointCount()-1;
		
		// E.g. pA (0,0), pB (100,0), s0 30, s1 60 and offset 10 insert (30,0), (30,10), (60,10)
		// and (60,0), so only x 30..60 is raised.
		APoint2D p0 = new APoint2D(Math.max(pA.getX(),left),pA.getY());//align	
		if(left > pA.getX())
			path.insertPoint(insertPoint++,p0);
		APoint2D p1 = new APoint2D(p0.getX(),p0.getY() + offset);
		path.insertPoint(insertPoint++,p1);
		APoint2D p2 = new APoint2D(Math.min(pB.getX(),right),p1.getY());	
		path.insertPoint(insertPoint++,p2);
		if(right < pB.getX()) {
			APoint2D p3 = new APoint2D(p2.getX(),pB.getY());
			path.insertPoint(insertPoint++,p3);
		}
		return insertPoint-1;
	}
	/**
	 * Shifts both points of the segment by offset in y; a duplicated path end stays put, so a
	 * vertical jog joins it to the moved segment. Returns the (possibly shifted) segment index.
	 */
	protected int moveSegmentFull(APath path,int index,long offset) {
		if(index==0) {
			path.insertPoint(0, new APoint2D(path.getPoint(0)));
			index++;
		} else if(index==path.getPointCount()-2) {
			path.insertPoint(path.getPointCount()-1, new APoint2D(path.getPoint(path.getPointCount()-1)));
		}
		int insertPoint = index+1;
		APoint2D pA = path.getPoint(index);
		pA=pA.add(0, offset);
		APoint2D pB = path.getPoint(index+1);
		pB=pB.add(0, offset);
		path.setPoint(index,pA);
		path.setPoint(index+1,pB);
		return insertPoint-1;
	}
	/**
	 * Like moveSegment, but the lift starts at pA itself rather than at the pusher's left edge, so
	 * everything from the segment start to min(pB.x, right) is raised.
	 */
	protected int moveSegmentOneEnd(APath path,int index,long offset,long s0,long s1) { //bounded range
		boolean pAFixed=false;
		boolean pBFixed=false;
		if(index==0){
			path.insertPoint(0, new APoint2D(path.getPoint(0)));
			index++;
			pAFixed=true;
		}else if(index==path.getPointCount()-2) {
			path.insertPoint(path.getPointCount()-1, new APoint2D(path.getPoint(path.getPointCount()-1)));
			pBFixed=true;
		}
		int insertPoint = index+1;
		
		APoint2D pA = path.getPoint(index);
		APoint2D pB = path.getPoint(index+1);
		if(pA.getX()==s1)
			return -1;
		if(pB.getX()==s0)
			return -1;
		long right = Math.max(s0, s1);
		long left = Math.min(s0, s1);

		if(pAFixed && pA.getX()>=left && pA.getX()<=right)
			return path.getPointCount()-1;
		if(pBFixed && pB.getX()>=left && pB.getX()<=right)
			return path.getPointCount()-1;
		
		APoint2D p1 = new APoint2D(pA.getX(),pA.getY() + offset);
		path.insertPoint(insertPoint++,p1);
		APoint2D p2 = new APoint2D(Math.min(pB.getX(),right),p1.getY());	
		path.insertPoint(insertPoint++,p2);
		if(right < pB.getX()) {
			APoint2D p3 = new APoint2D(p2.getX(),pB.getY());
			path.insertPoint(insertPoint++,p3);
		}
		return insertPoint-1;
	}
	/**
	 * Turns a path into a left-to-right, mostly horizontal copy and remembers the rotate and
	 * reverse flags needed to turn results back; use one normalizer per path and call
	 * normalizePath first.
	 */
	protected static class PathNormalizer {
		APath incoming;
		boolean rotate=false;
		boolean reverse=false;
		AffineTransform t = new AffineTransform();
		public APath normalizePath(APath in){
			// dx and dy run from the first to the last point; when |dx| equals |dy| the vertical
			// branch is taken.
			long dx = in.getLastPoint().getX() - in.getFirstPoint().getX();
			long dy = in.getLastPoint().getY() - in.getFirstPoint().getY();
			if (Math.abs(dx) > Math.abs(dy)){ // horizontal case, only the direction may need reversing.
				if(dx>0)
					return in.copy();
				reverse=true;
				APath ret = in.copy();
				ret.reverse();
				return ret;
			}else { // vertical case, rotate it to horizontal case.
				// A vertical path is rotated, and also reversed when its last point is not above
				// its first; e.g. (0,0) to (10,100) gives dy 100 > |dx| 10, so only rotate is set.
				if(dy > 0) {
					rotate=true;
					APath ret = in.copy();
					ret.rotate90();
					return ret;
				} else {
					rotate=true;
					reverse=true;
					APath ret = in.copy();
					ret.rotate90();
					ret.reverse();
					return ret;
				}
			}
			
		}
		/**
		 * A point has no direction, so only the rotation flag applies.
		 */
		public APoint2D pointNormalizer(APoint2D pIn){
			if(rotate)
				return pIn.rotate90();
			else
				return pIn;
		}
		/**
		 * Applies rotate90 and reverse according to the flags that normalizePath set on this same
		 * normalizer.
		 */
		public APath deNormalizePath(APath path) {
			APath ret =path.copy();
			if(rotate)
				ret.rotate90();
			if(reverse)
				ret.reverse();
			return ret;
		}
	}
	protected ArrayList<TopologicalObject> obstacleToOrderedWires(TopologicalObject obstacle){
		return null;
	}
	/**
	 * Wire objects along one channel, in the order built by createTopologicalObjects;
	 * pushAllFlexibleObjectsR walks each one starting from a pad edge.
	 */
	protected static class Neighborhood extends ArrayList<TopologicalObject>{}
	protected static class PushFrontier {
		double angle;
		LinkedList<TopologicalObject> tos = new LinkedList<TopologicalObject>();
	}
	/**
	 * Normalized x ranges where Notch pushes lifted this object, stored with the smaller end
	 * first; influenceFilter keeps only horizontal segments whose span matches one of them
	 * exactly.
	 */
	protected class InfluencedSegs {
		ArrayList<InfluencedSeg> influencedSegs = new ArrayList<InfluencedSeg>();
		public void add(long s0, long s1) {
			InfluencedSeg is = new InfluencedSeg();
			is.p0=Math.min(s0, s1);
			is.p1=Math.max(s0, s1);
			influencedSegs.add(is);
		}
		
	}
	protected static class InfluencedSeg {
		long p0,p1;
	}
	/**
	 * One wire or one pad edge in the push model; flexible says whether push may reshape it, and
	 * ordering compares endpoint sums.
	 */
	protected class TopologicalObject implements Comparable<TopologicalObject>{
		LinkedList<FrontierArea> frontierAreas= new LinkedList<FrontierArea>();
		ArrayList<Neighborhood> neighborhoods=new ArrayList<Neighborhood>();
		InfluencedSegs influencedSegs = new InfluencedSegs();
		boolean horizontal=false;
		boolean flexible = false;
		boolean iAmOrtho=false;
		double angleFace=0; //used for intersections
		long clr;
		public APath original=null; //before push
		
		APath current=null; //after push
		APoint2D c=null; //center 
		Net net=null;
		Wire w=null;
		Topstacle t=null;
		/**
		 * Incremented each time a push changes this object's current path.
		 */
		int changes=0;
		public void close() {
			current=original.copy();
		}
		public void addFrontierArea(FrontierArea frontierArea){
			frontierAreas.add(frontierArea);
		}
		public ArrayList<TopologicalObject> newNeighborHood(){
			Neighborhood n=new Neighborhood();
			neighborhoods.add(n);
			return n;
		}
		public ArrayList<Neighborhood> getNeighborhoods() {
			return neighborhoods;
		}
		/**
		 * True when both objects have the same orientation and their original endpoint chords
		 * overlap along that axis, x for horizontal and y for vertical, after each chord is
		 * ordered low to high.
		 */
		public boolean overlaps(TopologicalObject other){
			if(horizontal != other.horizontal)
				return false;
			if(horizontal){
				ALine thisLine = new ALine(original.getFirstPoint(),original.getLastPoint());
				ALine otherLine = new ALine(other.original.getFirstPoint(),other.original.getLastPoint());
				if(thisLine.getP0().getX() > thisLine.getP1().getX())
					thisLine.swap();
				if(otherLine.getP0().getX() > otherLine.getP1().getX())
					otherLine.swap();
				return thisLine.xShadows(otherLine);
			}else{
				ALine thisLine = new ALine(original.getFirstPoint(),original.getLastPoint());
				ALine otherLine = new ALine(other.original.getFirstPoint(),other.original.getLastPoint());
				if(thisLine.getP0().getY() > thisLine.getP1().getY())
					thisLine.swap();
				if(otherLine.getP0().getY() > otherLine.getP1().getY())
					otherLine.swap();
				return thisLine.yShadows(otherLine);
			}
		}
		/**
		 * Decides whether this object lies above the other in normalized space by sampling x
		 * positions: every point of a flexible path, or the center of a rigid edge.
		 */
		public boolean amIAbove(TopologicalObject other){
			if(horizontal != other.horizontal){
				ALog.logInfo("route problem 1");
			}
			PathNormalizer pnThis = new PathNormalizer();
			PathNormalizer pnOther= new PathNormalizer();
			APath thisNorm = pnThis.normalizePath(original);
			APath otherNorm = pnOther.normalizePath(other.original);
			ArrayList<Long> xs = new ArrayList<Long>();
			// Normalized center of a rigid side; below, it replaces that side's path height.
			APoint2D cNorm = new APoint2D();
			if(flexible) {
				for (APoint2D p : thisNorm.getPoints()) {
					xs.add(p.getX());
				}
			} else {
				cNorm = pnThis.pointNormalizer(c);
				xs.add(cNorm.getX());
			}
			if(other.flexible) {
				for (APoint2D p : otherNorm.getPoints()) {
					xs.add(p.getX());
				}
			} else {
				cNorm = pnOther.pointNormalizer(other.c);
				xs.add(cNorm.getX());
			}
			// The first sampled x where both paths have a height and those heights differ decides;
			// e.g. heights 5 against 3 give true, and with no such x the answer is false.
			for(Long x:xs) {
				Long yOfOther=null;
				Long yOfThis=null;
				yOfOther=otherNorm.getMaxYAt(x);
				yOfThis=thisNorm.getMaxYAt(x);
				if(yOfOther != null && yOfThis != null) {
					if(!other.flexible) {
						yOfOther=cNorm.getY();
					}
					if(!flexible) {
						yOfThis=cNorm.getY();
					}
					if(yOfThis > yOfOther) {
						return true;
					} if(yOfThis<yOfOther) {
						return false;
					}
				}
			}
			return false;
		}
		
		/**
		 * Moves other away from this object until each horizontal segment of other that overlaps
		 * one of this object's segments in x is at least clr away on the side chosen by positive.
		 * It rewrites other.current and returns whether anything changed.
		 */
		public boolean push(TopologicalObject other,boolean positive,long clr,PushType pushType){
			
			//create two normalized horizontal forms to operate on.
			PathNormalizer pnThis = new PathNormalizer();
			PathNormalizer pnOther= new PathNormalizer();
			APath thisNorm = pnThis.normalizePath(current);
			APath otherNorm = pnOther.normalizePath(other.current);
			
			boolean changed = false;
			for(int i = 0; i < thisNorm.getPointCount()-1;++i){
				ALine pusherLine = new ALine(thisNorm.getPoint(i),thisNorm.getPoint(i+1));
				if(pusherLine.getLength() == 0)
					continue;
				// Extending the pusher by clr at both ends applies the clearance around its
				// corners too.
				pusherLine.extendEnds(clr);
				for (int j = 0; j < otherNorm.getPointCount()-1; ++j) {
					ALine pusheeLine = new ALine(otherNorm.getPoint(j), otherNorm.getPoint(j+1));
					if(pusheeLine.getLength() == 0)
						continue;
					if (pusherLine.xShadows(pusheeLine) && pusheeLine.isHorizontal()){
						long dist = 0;
						// dist is the gap measured in the push direction from the y of the pusher
						// segment's first point, so a pushee on the wrong side gives a negative
						// gap.
						if(positive)  { //positive possible
							dist = pusheeLine.getP0().getY() - pusherLine.getP0().getY();
						} else { //negative possible
							dist = pusherLine.getP0().getY() - pusheeLine.getP0().getY(); 
						}
						
						// E.g. pusher at y 0, clr 10, positive: a pushee at y 3 gives dist 3 and
						// amount 7, and one at y -5 gives dist -5 and amount 15, so both end at y
						// 10.
						if(dist < clr) {
							long amount = clr-dist;
							if(positive)
								amount = Math.abs(amount);
							else
								amount = -Math.abs(amount);
							if(pushType.equals(PushType.FirstEndOfSegement)){
								long s0=pusherLine.getP0().getX();
								long s1=pusherLine.getP1().getX();
								int newJ =moveSegmentOneEnd(otherNorm, j,amount,s0,s1);
								// newJ is the last index written; setting j to newJ-1 lets the
								// loop increment resume at the segment after the inserted points,
								// while -1 means nothing moved.
								if(newJ>0) {
									j=newJ-1;
									changed=true;
								}
							} else if(pushType.equals(PushType.Notch)) {
								long s0=pusherLine.getP0().getX();
								long s1=pusherLine.getP1().getX();
								int newJ =moveSegment(otherNorm, j,amount,s0,s1);
								if(newJ>0) {
									j=newJ-1;
									changed=true;
									// The pusher span is recorded in normalized x for
									// influenceFilter.
									other.influencedSegs.add(s0, s1);
								}
							} else if(pushType.equals(PushType.EntireSegment)){
								moveSegmentFull(otherNorm, j,amount);
								changed=true;
							}
						}
					}
				}
				
			}
			// removeVSpikes and cleanPath tidy the normalized path before it is turned back and
			// stored as other.current; this object's own path is never changed.
			if(changed){
				otherNorm.removeVSpikes();
				otherNorm=otherNorm.cleanPath();
				other.current=pnOther.deNormalizePath(otherNorm);
				other.changes++;
			}
			return changed;
		}
		/**
		 * Compares the sums of the first and last points of original (twice the chord midpoint)
		 * using APoint2D's own ordering.
		 */
		@Override
		public int compareTo(TopologicalObject o) {
			return 
			original.getFirstPoint().add(original.getLastPoint()).
				compareTo(o.original.getFirstPoint().add(o.original.getLastPoint()));
		}
	}
	/**
	 * Replaces each wire's current path with a fresh two-point path between its endpoints, passed
	 * to PathUtil.dogLeg for segment 0 to 1; the width is kept.
	 */
	public void createSimpleTraces(){
		for(int i=0;i<mTopologicalSet.size();++i) {
			TopologicalObject iMO = mTopologicalSet.get(i);
			if(!iMO.flexible)
				continue;
			APath path= new APath();
			path.addPoint(iMO.original.getFirstPoint());
			path.addPoint(iMO.original.getLastPoint());
			path.setWidth(iMO.original.getWidth());
			PathUtil.dogLeg(path, 0, 1);
			iMO.current=path;
		}

	}
	/**
	 * Replaces each wire's current path with a four-point path that runs from its first point
	 * across to x 0, along x 0 to the last point's y, then to the last point.
	 */
	public void createLowBoundTraces(){
		for(int i=0;i<mTopologicalSet.size();++i) {
			TopologicalObject iMO = mTopologicalSet.get(i);
			if(!iMO.flexible)
				continue;
			APath path= new APath();
			path.addPoint(iMO.original.getFirstPoint());
			path.addPoint(0,iMO.original.getFirstPoint().getY());
			path.addPoint(0,iMO.original.getLastPoint().getY());
			path.addPoint(iMO.original.getLastPoint());
			path.setWidth(iMO.original.getWidth());
			iMO.current=path;
		}

	}
	/**
	 * Collapses every vertical, horizontal, vertical run whose horizontal leg is at most cutOff
	 * long into a single vertical, rescanning after each change until none is left.
	 */
	public void highPassFilter(long cutOff) {
		for(TopologicalObject iMO : mFlexibleTopologicalSet){
			PathNormalizer pn = new PathNormalizer();
			APath path = pn.normalizePath(iMO.current);
			boolean changedAtAll=false;
			// Starting at 1 keeps the first segment out of every pattern; i stops at count-4, so
			// p3 can be the path's last point.
			for(int i=1; i < path.getPointCount()-3;++i) {
				boolean changedThisPass=false;
				APoint2D p0= new APoint2D(path.getPoint(i));
				APoint2D p1 = new APoint2D(path.getPoint(i+1));
				APoint2D p2= new APoint2D(path.getPoint(i+2));
				APoint2D p3 = new APoint2D(path.getPoint(i+3));
				//pattern: vertical, short horizontal (length <= cutOff), vertical
				ALine l1 = new ALine(p0,p1);
				if(!l1.isVertical())
					continue;
				ALine l2 = new ALine(p1,p2);
				if(!l2.isHorizontal())
					continue;
				if(Math.abs(l2.getLength()) > cutOff)
					continue;
				ALine l3 = new ALine(p2,p3);
				if(!l3.isVertical())
					continue;
				changedThisPass=true;
				changedAtAll=true;
				// E.g. p0 (10,0), p1 (10,5), p2 (14,5), p3 (14,20): p3 is higher, so the vertical
				// from p0 runs to (10,20) and the second vertical is dropped; otherwise p0 slides
				// to x 14 and the first vertical goes.
				if(p3.getY() > p0.getY()) {
					p1.setY(p3.getY());
					path.removePointAt(i+1);
					path.removePointAt(i+1);
					path.setPoint(i+1, p1);
				} else {
					p0.setX(p2.getX());
					path.removePointAt(i+1);
					path.removePointAt(i+1);
					path.setPoint(i, p0);
				}
				// After a collapse the indices after i have shifted, so the scan restarts and the
				// increment brings i back to 1.
				if(changedThisPass) //start all over at index 1.
					i=0;
			}
			if(changedAtAll)
				iMO.current=pn.deNormalizePath(path);
		}
	}
	/**
	 * Flattens bumps where a rising vertical (positive dY) and a falling one (negative dY) are
	 * joined by a horizontal of any length, using the same collapse as highPassFilter.
	 */
	public void verticalJogFilter() {	
		for(TopologicalObject iMO : mFlexibleTopologicalSet){
			PathNormalizer pn = new PathNormalizer();
			APath path = pn.normalizePath(iMO.current);
			boolean changedAtAll=false;
			// The bound count-4 keeps p3 off the path's last point.
			for(int i=1; i < path.getPointCount()-4;++i) {
				boolean changedThisPass=false;
				APoint2D p0= new APoint2D(path.getPoint(i));
				APoint2D p1 = new APoint2D(path.getPoint(i+1));
				APoint2D p2= new APoint2D(path.getPoint(i+2));
				APoint2D p3 = new APoint2D(path.getPoint(i+3));
				//pattern: vertical up, horizontal, vertical down
				ALine l1 = new ALine(p0,p1);
				if(!l1.isVertical())
					continue;
				if(!(l1.dY()>0))
					continue;
				
				ALine l2 = new ALine(p1,p2);
				if(!l2.isHorizontal())
					continue;
				ALine l3 = new ALine(p2,p3);
				if(!l3.isVertical())
					continue;
				if(!(l3.dY()<0))
					continue;
				changedThisPass=true;
				changedAtAll=true;
				// E.g. p0 (0,0), p1 (0,10), p2 (5,10), p3 (5,4): p3 is higher than p0, so the bump
				// is cut down to height 4 from x 0.
				if(p3.getY() > p0.getY()) {
					p1.setY(p3.getY());
					path.removePointAt(i+1);
					path.removePointAt(i+1);
					path.setPoint(i+1, p1);
				} else {
					p0.setX(p2.getX());
					path.removePointAt(i+1);
					path.removePointAt(i+1);
					path.setPoint(i, p0);
				}
				if(changedThisPass) //start all over at index 1.
					i=0;

			}
			if(changedAtAll)
				iMO.current=pn.deNormalizePath(path);
		}
	}
	/**
	 * Merges two falling verticals (both negative dY) joined by a horizontal into one vertical at
	 * p0's x, rescanning after each merge.
	 */
	public void stairFilter() {
		for(TopologicalObject iMO : mFlexibleTopologicalSet){
			PathNormalizer pn = new PathNormalizer();
			APath path = pn.normalizePath(iMO.current);
			boolean changedAtAll=false;
			for(int i=1; i < path.getPointCount()-4;++i) {
				boolean changedThisPass=false;
				APoint2D p0= new APoint2D(path.getPoint(i));
				APoint2D p1 = new APoint2D(path.getPoint(i+1));
				APoint2D p2= new APoint2D(path.getPoint(i+2));
				APoint2D p3 = new APoint2D(path.getPoint(i+3));
				//pattern: vertical down, horizontal, vertical down
				ALine l1 = new ALine(p0,p1);
				if(!l1.isVertical())
					continue;
				if(!(l1.dY()<0))
					continue;
				
				ALine l2 = new ALine(p1,p2);
				if(!l2.isHorizontal())
					continue;
				ALine l3 = new ALine(p2,p3);
				if(!l3.isVertical())
					continue;
				if(!(l3.dY()<0))
					continue;
				changedThisPass=true;
				changedAtAll=true;
				// E.g. p0 (0,30), p1 (0,20), p2 (8,20), p3 (8,10) become p0 then (0,10), so the
				// step at x 8 disappears.
				p3.setX(p0.getX());
				path.removePointAt(i+1);
				path.removePointAt(i+1);
				path.setPoint(i+1, p3);
				// Restarting at -1 lets the next scan begin at point 0, one point earlier than the
				// first scan.
				if(changedThisPass) //start all over at index 0.
					i=-1;
			}
			if(changedAtAll)
				iMO.current=pn.deNormalizePath(path);
		}
	}
	/**
	 * Flattens each interior horizontal segment whose x span was not recorded by a Notch push,
	 * moving it back to the height of the point before it.
	 */
	protected void influenceFilter() {
		for(TopologicalObject iMO : mFlexibleTopologicalSet){
			PathNormalizer pn = new PathNormalizer();
			APath path = pn.normalizePath(iMO.current);
			InfluencedSegs iSegs = iMO.influencedSegs;
			for(int i=1; i < path.getPointCount()-2;++i) {
				APoint2D p0= new APoint2D(path.getPoint(i));
				APoint2D p1 = new APoint2D(path.getPoint(i+1));
				ALine l1 = new ALine(p0,p1);
				if(!l1.isHorizontal())
					continue;
				boolean influenced=false;
				if(l1.dX()<0) 
					l1.swap();
				for(InfluencedSeg iseg:iSegs.influencedSegs) {
					if(iseg.p0 == l1.getP0().getX() && iseg.p1 == l1.getP1().getX() ) {
						influenced=true;
						break;
					}
				}
				// E.g. (0,0), (10,0), (10,5), (20,5), (20,0), (30,0): an unrecorded span 10..20 at
				// i 2 turns points 2 and 3 into (10,0) and (20,0), removing the notch.
				if(!influenced) {
					path.setPoint(i,new APoint2D(path.getPoint(i-1)));
					path.setPoint(i+1, new APoint2D(path.getPoint(i+1).getX(),path.getPoint(i).getY()));
				}
			} 
			// current is replaced even when nothing was flattened.
			iMO.current=pn.deNormalizePath(path);
			
		}
	}
	/**
	 * Runs the whole pipeline; the order matters, because the objects and neighborhoods must exist
	 * before the traces are reset and any push runs.
	 */
	public void monotonicPush(){
		createTopologicalObjects();
		createSimpleTraces();
		developOrderedNearFlexibleObjects();
		
		// Each round pushes wires upward away from every pad edge and pad wire, then pulls them
		// downward; every loop runs once.
		for(int i=0;i<1;++i){	
			pushAllFlexibleObjectsR(true,PushType.Notch,"Pushing",true);
			pushAllFlexibleObjectsR(false,PushType.Notch,"Pushing",true);
		}

		// Between rounds, horizontal jogs up to the cut-off length are collapsed: 12000, then
		// 50000, then 12000 again.
		highPassFilter(12000);

		for(int i=0;i<1;++i){	
			pushAllFlexibleObjectsR(true,PushType.Notch,"Pushing",true);
			pushAllFlexibleObjectsR(false,PushType.Notch,"Pushing",true);
		}

		highPassFilter(50000);

		for(int i=0;i<1;++i){	
			pushAllFlexibleObjectsR(true,PushType.Notch,"Pushing",true);
			pushAllFlexibleObjectsR(false,PushType.Notch,"Pushing",true);
		}
		highPassFilter(12000);

		for(int i=0;i<1;++i){	
			pushAllFlexibleObjectsR(true,PushType.Notch,"Pushing",true);
			pushAllFlexibleObjectsR(false,PushType.Notch,"Pushing",true);
		}
		
		// Only wire objects have w set, so pad edges are skipped and each wire receives its final
		// current path.
		for(int i=0;i<mTopologicalSet.size();++i){
			TopologicalObject iMO = mTopologicalSet.get(i);
			if(iMO.w==null)
				continue;
			iMO.w.setPath(iMO.current);
		}
	}
	/**
	 * Pushes each wire of net netWire away from every object of net netPad, which may include
	 * wires, in the direction given by above, using Notch pushes.
	 */
	protected void pushThisWireOnOtherSideOfRigid(String netWire,String netPad,boolean above) {
		for(TopologicalObject wire : mFlexibleTopologicalSet) {
			if(wire.net.getName().equals(netWire)){
			
				for(TopologicalObject obstacle: mTopologicalSet) {
					if(obstacle.net.getName().equals(netPad)){
						// Clearance is the larger rule plus half of each width; e.g. rules 100 and
						// 150 with widths 200 and 300 give 150 + 100 + 150 = 400.
						long clr=Math.max(wire.clr, obstacle.clr);
						clr+= wire.original.getWidth()/2;
						clr+= obstacle.original.getWidth()/2;
						obstacle.push(wire, above, clr,PushType.Notch);
					}
				}
			}
		}
	}
	/**
	 * Overrides the orientation of every wire of a net, which changes how overlaps compares it and
	 * which axis it is tested along.
	 */
	protected void wireIs(String netFlexibleWire, boolean horizontal) {
		for(TopologicalObject wire : mFlexibleTopologicalSet) {
			if(wire.net.getName().equals(netFlexibleWire)){
				wire.horizontal=horizontal;
			}
		}
	}
	/**
	 * Pushes wires of net netFlexibleWire away from wires of net netRigidWire, both taken from the
	 * flexible set, with the same clearance formula as the push passes.
	 */
	protected void pushThisWireOnOtherSideOfWire(String netFlexibleWire,String netRigidWire,boolean above) {
		// only push when the wire is already on the requested side of the obstacle.
		for(TopologicalObject wire : mFlexibleTopologicalSet) {
			if(wire.net.getName().equals(netFlexibleWire)){
				for(TopologicalObject obstacle: mFlexibleTopologicalSet) {
					if(obstacle.net.getName().equals(netRigidWire)){
						if( (above && wire.amIAbove(obstacle) ) ||
								(!above && obstacle.amIAbove(wire))
								){
							long clr=Math.max(wire.clr, obstacle.clr);
							clr+= wire.original.getWidth()/2;
							clr+= obstacle.original.getWidth()/2;
							obstacle.push(wire, above, clr,PushType.Notch);
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the first wire object on net n in flexible-set order, or null when the net has no
	 * wire.
	 */
	protected TopologicalObject netToMonotonicWire(Net n) {
		for(TopologicalObject wire : mFlexibleTopologicalSet) {
			if(wire.net.equals(n))
				return wire;
		}
		return null;
	}
	protected void pushAway(TopologicalObject pinFacet) {
		for(Neighborhood neighborhood : pinFacet.neighborhoods) {
			TopologicalObject lastRigidObject=pinFacet;
			for(TopologicalObject flexibleObject : neighborhood){
				if(flexibleObject.net.equals(lastRigidObject.net)) {
					lastRigidObject=flexibleObject;
				}
			}
		}
	}
	protected void pushAwayAll() {
		for(TopologicalObject padObject : mTopologicalSet) {
			if(padObject.flexible)
				continue;
			pushAway(padObject);
		}
	}
	/**
	 * For each pad edge, walks every neighborhood as a chain from a head object, pushing each
	 * following wire clear of the current head in the direction given by up. The entireSegments
	 * value is handed to push as the push type.
	 */
	protected void pushAllFlexibleObjectsR(boolean up,PushType entireSegments,String phase,boolean everything) {
		for(TopologicalObject padObject : mTopologicalSet) {
			if(padObject.flexible || (!everything && !padObject.iAmOrtho) )
				continue;
			if(padObject.t.id.contains("368__289")) 
				;
			// The pad's own wire, or null when its net has no wire object.
			TopologicalObject wireAttachedToPad = netToMonotonicWire(padObject.net);
			
			for(Neighborhood neighborhood : padObject.neighborhoods) {
				// Two passes per neighborhood: the chain starts first at the pad edge, then at the
				// pad's own wire; the second pass is skipped when there is no such wire.
				for(int rigidObjectClass=0;rigidObjectClass < 2;rigidObjectClass++) {
					TopologicalObject lastRigidObject;
					if(rigidObjectClass==0)
						lastRigidObject=padObject;
					else
						lastRigidObject=wireAttachedToPad;
					if(lastRigidObject == null)
						continue;
					for(TopologicalObject flexibleObject : neighborhood){
					// A wire on the head's net needs no clearance from it and simply becomes the
					// new head.
					if(flexibleObject.net.equals(lastRigidObject.net)) {
						lastRigidObject=flexibleObject;
					} else {
						long clr=Math.max(flexibleObject.clr, lastRigidObject.clr);
						clr+=lastRigidObject.original.getWidth()/2;
						clr+=flexibleObject.original.getWidth()/2;
						// Only wires whose extent overlaps the head are pushed, and only when
						// already on the side being pushed toward; each overlapping wire then
						// becomes the next head, so clearance cascades along the neighborhood.
						if(flexibleObject.overlaps(lastRigidObject))
						{
							if(up){
								if(flexibleObject.amIAbove(lastRigidObject)){
									lastRigidObject.push(flexibleObject, up, clr, entireSegments);
								}
							} else { //pull
								if(lastRigidObject.amIAbove(flexibleObject)){
									lastRigidObject.push(flexibleObject, up, clr, entireSegments);
								} 
							}
							lastRigidObject=flexibleObject;
						}
					}
				}}
			}
		}
	}


	/**
	 * Orders only vertical objects against each other, with the larger first-point Y first; any
	 * pair involving a horizontal object compares as equal.
	 */
	public static class HorizontalMonotonicSorter implements Comparator<TopologicalObject> {
		@Override
		public int compare(TopologicalObject m0, TopologicalObject m1) {
			if(m0.horizontal != m1.horizontal)
				return 0;
			if(m0.horizontal)
				return 0;
			if(m0.original.getFirstPoint().getY() < m1.original.getFirstPoint().getY()) {
				return 1;
			}
			if(m0.original.getFirstPoint().getY() > m1.original.getFirstPoint().getY()) {
				return -1;
			}
			return 0;
		}
	}

	
}
