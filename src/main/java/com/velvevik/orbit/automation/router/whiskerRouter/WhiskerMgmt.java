/*
 * Moves points on paths so that each path keeps a clearance distance along whisker lines that
 * radiate from objects. Whiskers and paths are registered first. apply then crosses every path
 * segment with every whisker, sorts each whisker's crossings by distance from its line's first
 * point, and pushes crossings that are too close outward along the whisker. Each push is only
 * recorded in replacePts or splitPts, and amendPaths writes the recorded points into the paths
 * before update runs for each path. These maps and the whisker lists persist in the object and are
 * never cleared.
 */
package com.velvevik.orbit.automation.router.whiskerRouter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;

public class WhiskerMgmt {

	LinkedList<Whisker> whiskers = new LinkedList<Whisker>();
	LinkedList<Path> paths = new LinkedList<Path>();

	/**
	 * Filled by the Whisker constructor itself, so relax can find the object a whisker belongs to.
	 */
	HashMap<Whisker, Object> whiskerToObject = new HashMap<Whisker, Object>();

	HashMap<Object, Path> objectToPath = new HashMap<Object, Path>();

	/**
	 * Moves of points that are already path vertices, matched by old point value when they are
	 * applied.
	 */
	HashMap<Path, LinkedList<NewPts>> replacePts = new HashMap<>();

	/**
	 * Points to insert inside a path segment, keyed by the uncut segment that the whisker crossed.
	 */
	HashMap<Path, HashMap<ALine, LinkedList<NewPts>>> splitPts = new HashMap<>();

	Function<Object, Long> getClearanceFn;

	/**
	 * The view argument is not used.
	 */
	public WhiskerMgmt(DesignView2D view) {

	}

	/**
	 * oldPt is null for insertions and seg is null for replacements, as moveIntersection builds
	 * them.
	 */
	static class NewPts {
		APoint2D oldPt;
		APoint2D newPt;
		ALine seg;

		public NewPts(APoint2D o, APoint2D n, ALine l) {
			oldPt = o;
			newPt = n;
			seg = l;
		}

	}

	class Whisker {

		protected ALine l;

		protected APoint2D start;
		protected double angle;

		LinkedList<Path> paths = new LinkedList<>();

		LinkedList<WhiskerIntersection> whiskerIntersections = new LinkedList<>();

		/**
		 * The angle is cached because pushIntersection compares against it for every crossing.
		 */
		public Whisker(ALine l, APoint2D start, Object o) {
			this.l = l;
			this.angle = l.getAngle();
			this.start = start;
			whiskerToObject.put(this, o);
		}
	}

	static class WhiskerIntersection {

		Whisker w;

		APoint2D p;

		Path path;

		ALine intersectSeg;

		public WhiskerIntersection(Whisker w, APoint2D p, Path path, ALine l) {
			this.w = w;
			this.p = p;
			this.path = path;
			this.intersectSeg = l;
		}

	}

	static class Path {

		protected APath p;
		protected Object o;

		public Path(APath p, Object o) {
			this.p = p;
			this.o = o;
		}
	}

	public void addWhisker(ALine l, APoint2D start, Object o) {
		whiskers.add(new Whisker(l, start, o));
	}

	public void addPath(APath p, Object o) {
		// Only the cleaned path is stored, so the crossings and segment lookups refer to it and
		// not to p.
		paths.add(new Path(p.cleanPath(), o));
	}

	public void apply(Function<Object, Long> getClearance, Function<APair<Object, APath>, Boolean> update) {

		this.getClearanceFn = getClearance;

		// Crossings must exist before sorting and relaxing. Each step reads what the previous one
		// built.
		paths.stream().forEach(p -> insertPath(p));

		whiskers.stream().parallel().forEach(
			this::sortIntersections );

		// This stream is not parallel, so the shared HashMaps are written from a single thread.
		whiskers.stream().forEach(this::relax);

		amendPaths();

		paths.stream().forEach(p -> update.apply(new APair(p.o, p.p)));
	}

	protected void amendPaths() {

		for (Map.Entry<Path, HashMap<ALine, LinkedList<NewPts>>> entry : splitPts.entrySet()) {

			Path path = entry.getKey();

			HashMap<ALine, LinkedList<NewPts>> segMap = entry.getValue();

			for (Map.Entry<ALine, LinkedList<NewPts>> segEntry : segMap.entrySet()) {

				ALine segLine = segEntry.getKey();

				LinkedList<NewPts> newPtsList = segEntry.getValue();

				APath dbPath = path.p;

				// The lookup uses the segment as it was before any insertion; -1 means the segment
				// is not in the path and its points are skipped.
				int startIndex = dbPath.getSegIndex(segLine);

				if (startIndex == -1) {
					ALog.logInfo("Segment does not match.");
					continue;
				}

				// New points are ordered by distance from the segment's start and placed right
				// after it, so they keep the segment's direction: with crossings 30 and 10 from
				// the start, the 10 point goes first.
				APoint2D startPt = dbPath.getPoint(startIndex);
				startIndex++;

				Collections.<NewPts>sort(newPtsList, new DistanceSorter(startPt));

				for (NewPts pt : newPtsList ) {
					dbPath.insertPoint(startIndex++, pt.newPt);
				}

			}

		}

		// Vertex replacements run after all insertions.
		for (Map.Entry<Path, LinkedList<NewPts>> entry : replacePts.entrySet()) {

			Path path = entry.getKey();

			LinkedList<NewPts> newPtsList = entry.getValue();

			for (NewPts rec : newPtsList) {
				path.p.replacePtWith(rec.oldPt, rec.newPt);
			}
		}

	}


	/**
	 * Returns the first recorded replacement for pt, or pt itself when the path has none.
	 */
	protected APoint2D getReplacePt(Path path, APoint2D pt) {

		APoint2D ret = pt;

		LinkedList<NewPts> list = replacePts.get(path);

		if ( list == null ) {
			return ret;
		}

		for (NewPts rec : list) {

			if (APoint2D.isEqualPoint(rec.oldPt, pt)) {
				return rec.newPt;
			}
		}

		return ret;
	}

	/**
	 * The components are rounded, so for s=100 at 90 degrees dx rounds to 0 and dy is 100.
	 */
	protected APoint2D movePointOnLine(ALine l, APoint2D p, long s) {

		double angle = l.getAngleInRadians();

		long dx = Math.round(Math.cos(angle) * s);
		long dy = Math.round(Math.sin(angle) * s);

		APoint2D pPrime = p.add(dx, dy);

		return pPrime;
	}


	protected int findSegmentOfIntersection(WhiskerIntersection wi) {

		return 0;
	}





	/**
	 * A crossing that is a path vertex becomes a replacement. Any other crossing becomes an
	 * insertion into the segment it crossed.
	 */
	protected void moveIntersection(WhiskerIntersection wi, APoint2D newPoint) {

		APoint2D oldPoint = wi.p;

		wi.p = newPoint;

		Path path = wi.path;

		NewPts np = null;
		LinkedList<NewPts> l = null;

		if ( path.p.containsPoint(oldPoint) ) {

			np = new NewPts(oldPoint, newPoint, null);

			l = replacePts.get(path);

			if ( l == null ) {
				l = new LinkedList<NewPts>();
				l.add(np);
				replacePts.put(path,  l);
			}
			else {

				l.add(np);
			}

		}

		else {
			np = new NewPts(null, newPoint, wi.intersectSeg);

			HashMap<ALine, LinkedList<NewPts>> hm = splitPts.get(path);

			if ( hm == null ) {

				l = new LinkedList<NewPts>();
				l.add(np);
				hm = new HashMap<ALine, LinkedList<NewPts>>();
				hm.put(wi.intersectSeg,  l);

				splitPts.put(path, hm);
			}
			else {
				l = hm.get(wi.intersectSeg);

				if (l == null) {
					l = new LinkedList<NewPts>();
					l.add(np);
					hm.put(wi.intersectSeg, l);
				}
				else {
					l.add(np);
				}
			}



		}

	}


	static class PrevState {

		APoint2D p;
		Object o;

		public PrevState(APoint2D p, Object o) {
			this.p = p;
			this.o = o;
		}
	}

	/**
	 * If the crossing is within the clearance of ps.p, it is pushed along the whisker until it
	 * sits exactly at the clearance. With a clearance of 50000 and a crossing 20000 ahead, it
	 * moves 30000. A crossing whose direction differs from the whisker angle by more than 1.0
	 * counts as behind, so at 20000 behind it moves 70000. A null clearance throws on unboxing.
	 */
	protected PrevState pushIntersection(WhiskerIntersection wi, PrevState ps ) {

		long thisDist = ps.p.distance(wi.p);
		Long minDist = getClearanceFn.apply(wi.path.o);

		double angle = ps.p.getAngle(wi.p);

		/* Intersection lies against the whisker direction. */
		if ( Math.abs(angle - wi.w.angle) > 1.0 ) {
			thisDist = -thisDist;
		}

		PrevState newState = null;

		if ( thisDist < minDist ) {
			Whisker w = wi.w;
			APoint2D newPoint = movePointOnLine(w.l, wi.p, minDist - thisDist);
			this.moveIntersection(wi, newPoint);
			newState = new PrevState(newPoint, wi.path.o);
		}

		else {
			newState = new PrevState(wi.p, wi.path.o);
		}



		return newState;

	}








	/**
	 * ps is never replaced, so every crossing, nearest first, is measured from the whisker start.
	 */
	protected Whisker relax(Whisker w) {

		PrevState ps = new PrevState(w.start, whiskerToObject.get(w));

		for (WhiskerIntersection wi : w.whiskerIntersections) {
			pushIntersection(wi, ps);
		}
		return w;
	}

	protected void insertPathSegmentIntoWhisker(Whisker w, Path path, ALine segment) {

		ALine wl = w.l;

		ALine segmentCopy = (ALine) segment.copy();

		// A copy is extended 2 units at each end, so a whisker that passes through a segment
		// endpoint still counts. The unchanged segment is stored so that amendPaths can find it in
		// the path.
		segmentCopy.extendEnds(2L);

		if (segmentCopy.intersects(wl)) {

			APoint2D pI = segmentCopy.getIntersectLines(wl);

			w.paths.add(path);
			w.whiskerIntersections.add(new WhiskerIntersection(w, pI, path, segment));

		}

		return;
	}

	protected void insertPathSegment(Path p, ALine segment) {

		// Each call touches only its own whisker's lists.
		whiskers.stream().parallel().forEach(whisker -> insertPathSegmentIntoWhisker(whisker, p, segment));
	}

	/**
	 * Extends the given line in place; no copy is made.
	 */
	protected ALine extendLine(ALine line) {
		line.extendEnds(2L);
		return line;
	}

	protected void insertPath(Path p) {

		p.p.getLines().stream().forEach(eLine -> insertPathSegment(p, eLine));

	}

	protected Whisker sortIntersections(Whisker w) {

		Collections.sort(w.whiskerIntersections, new WhiskerIntersectionSorter(w));

		return w;
	}

	public static class WhiskerIntersectionSorter implements Comparator<WhiskerIntersection> {
		Whisker w;

		public WhiskerIntersectionSorter(Whisker w) {
			this.w = w;
		}

		@Override
		public int compare(WhiskerIntersection w0, WhiskerIntersection w1) {

			return Long.compare(w0.p.distance(w.l.getP0()), w1.p.distance(w.l.getP0()));
		}
	}

	public static class DistanceSorter implements Comparator<NewPts> {

		APoint2D pt = null;

		public DistanceSorter(APoint2D segPt) {
			pt = segPt;
		}

		@Override
		public int compare(NewPts p1, NewPts p2) {
			return Long.compare(p1.newPt.distance(pt), p2.newPt.distance(pt));
		}
	}
}
