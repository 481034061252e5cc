/*
 * Brings wire paths into spacing with the pins they pass by treating each pin as a source of
 * springs. Wires become flexible topological objects, and pin outlines become rigid edge objects.
 * From each pin, whiskers are cast at steps of half the minimum angle, and the wires each whisker
 * crosses are collected nearest first. Each crossing gets a spring whose length is the separation
 * it needs. Each crossed wire's path is then rebuilt with a point at every spring position, and
 * those points are pushed outward along the whisker until each one clears the previous one. The
 * pretty router must be set before makeDRCCompliant runs. SpringSet keeps shared state that
 * relaxSprings2 resets for each pin.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.AVector;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class SpringRouter {

	/**
	 * Eight directions 45 degrees apart, counterclockwise from Right. snap reads a direction as
	 * which axes to round and which way to round them, so a diagonal rounds both X and Y.
	 */
	public enum PushDir {
		Right, UpRight, Up, UpLeft, Left, DnLeft, Dn, DnRight, Unknown
	};

	/**
	 * Result of pinToWireRelation. findIntersections drops Connected wires, and
	 * createSpringsForWhisker uses the relation to pick the first spring's clearance.
	 */
	public enum ObstacleRelation {
		DifferentNet, SameNet, Connected
	}

	/**
	 * Whiskers are spaced mMinAngle / 2 degrees apart. A value of 45 also lets octagonal pins keep
	 * their octagon edges instead of their bounding rectangle.
	 */
	double mMinAngle = 90;

	/**
	 * Pins taken from the ends of channels. It is a set so that a pin shared by several channels
	 * is processed once.
	 */
	HashSet<Topstacle> topstacleSet = new HashSet<Topstacle>();
	/**
	 * Every topological object, wires and pin edges alike. After pin conversion it is ordered top
	 * down by UniqueGeomSorter.
	 */
	ArrayList<TopologicalObject> mTopologicalSet = new ArrayList<TopologicalObject>();
	/**
	 * Wire-backed objects only, sorted by the first point of their path. These are the only
	 * objects whose paths get rewritten.
	 */
	ArrayList<TopologicalObject> mFlexibleTopologicalSet = new ArrayList<TopologicalObject>();
	/**
	 * Pin edge objects, built from pin bounds or octagon sides.
	 */
	ArrayList<TopologicalObject> mRigidTopologicalSet = new ArrayList<TopologicalObject>();
	/**
	 * Maps each wire to the object created for it.
	 */
	HashMap<DbObject, TopologicalObject> mDbToMo = new HashMap<DbObject, TopologicalObject>();

	/**
	 * Stays null until determineGrid runs. snap tolerates null, but inGridAll and
	 * getIntersectionOfPathAndFN use the grid directly, so determineGrid must come first.
	 */
	AGrid snapGrid = null;
	protected PrettyRouter pr;
	int debugCounter = 0;

	/**
	 * The angle is truncated to an int, so 45.9 counts as 45. Only 0 through 315 in steps of 45
	 * have a case; any other value, including 360 or a negative angle, falls through to Up.
	 */
	protected PushDir fromAngle(double angle) {
		int degrees = (int) angle;
		switch (degrees) {
		case 0:
			return PushDir.Right;
		case 45:
			return PushDir.UpRight;
		case 90:
			return PushDir.Up;
		case 135:
			return PushDir.UpLeft;
		case 180:
			return PushDir.Left;
		case 225:
			return PushDir.DnLeft;
		case 270:
			return PushDir.Dn;
		case 315:
			return PushDir.DnRight;
		}
		return PushDir.Up;
	}

	// snap all path points based on angle
	protected void snapPath(APath p, double angle) {
		// Every point is rounded in the same direction, so all points of the path move toward the
		// same side of the grid.
		PushDir dir = fromAngle(angle);
		for (int i = 0; i < p.getPointCount(); i++) {
			p.setPoint(i, snap(p.getPoint(i), dir));
		}
	}

	protected boolean isUp(PushDir dir) {
		if (dir == PushDir.Up || dir == PushDir.UpLeft
				|| dir == PushDir.UpRight)
			return true;
		return false;
	}

	protected boolean isDn(PushDir dir) {
		if (dir == PushDir.Dn || dir == PushDir.DnLeft || dir == PushDir.DnRight)
			return true;
		return false;
	}

	protected boolean isLeft(PushDir dir) {
		return (dir == PushDir.Left || dir == PushDir.UpLeft || dir == PushDir.DnLeft);
	}

	protected boolean isRight(PushDir dir) {
		return (dir == PushDir.Right || dir == PushDir.UpRight || dir == PushDir.DnRight);
	}

	// move-up, move-dn move-left, and move-right to are method to snap
	protected APoint2D snap(APoint2D p, PushDir dir) {
		// The result is a new point, so the caller's point is never changed. With no grid it is
		// returned unmoved.
		APoint2D newP = new APoint2D(p);
		if (snapGrid == null)
			return newP;
		// The four checks are independent. For UpRight both the up and right branches run, so Y
		// and X are each rounded by an offset from AGridUtil.snapDS, and Unknown matches none of
		// them.
		if (isUp(dir)) {
			long dy = AGridUtil.snapDS(p.getY(), snapGrid.getOrignY(),
					snapGrid.getDeltaY(), true);
			newP = newP.add(0, dy);
		}
		if (isDn(dir)) {
			long dy = AGridUtil.snapDS(p.getY(), snapGrid.getOrignY(),
					snapGrid.getDeltaY(), false);
			newP = newP.add(0, dy);
		}
		if (isRight(dir)) {
			long dx = AGridUtil.snapDS(p.getX(), snapGrid.getOrignX(),
					snapGrid.getDeltaX(), true);
			newP = newP.add(dx, 0);
		}
		if (isLeft(dir)) {
			long dx = AGridUtil.snapDS(p.getX(), snapGrid.getOrignX(),
					snapGrid.getDeltaX(), false);
			newP = newP.add(dx, 0);
		}
		return newP;
	}

	public void setMinAngle(double angle) {
		mMinAngle = angle;
	}

	public void setPrettyRouter(PrettyRouter pr) {
		this.pr = pr;
	}

	/**
	 * The order matters. The grid is needed for snapping, conversion fills the sets the springs
	 * read, and the final step writes each working path back to its wire.
	 */
	public void makeDRCCompliant() {
		determineGrid();
		// capture all information.
		convertDbToTopologicalObjects();

		/* make all angles meet a minimum angle requirement */
		relaxSprings2();
		// Go turn all the objects back into DbObjects
		convertTopologicalObjectsToDb();
		return;
	}

	/**
	 * idx is the start index of the path segment that was hit. intersection is the crossing point,
	 * snapped to the grid.
	 */
	static class IntersectionIndex {
		APoint2D intersection = null;
		int idx = -1;
	}

	/*
	 * adjust path so that it goes from pFrom cuts through a rectangle
	 */
	protected boolean adjustInRegion(APath p, FloodableNode from,
			FloodableNode to) {

		// Finds where the path crosses the span of each node. If either crossing is missing, the
		// path is left as it is.
		IntersectionIndex pFrom = getIntersectionOfPathAndFN(p, from);
		IntersectionIndex pTo = getIntersectionOfPathAndFN(p, to);
		// no adjustment suported of the intersection point does not exist
		if (pFrom == null || pTo == null) {
			return false;
		}

		// no adjustment is needed if the intersection points already have a
		// direct line between each other
		ALine l = new ALine(pFrom.intersection, pTo.intersection);
		// An axis-aligned link between the two crossings needs no corner.
		if (l.isHorizontal() || l.isVertical()) {
			return false;
		}

		Topstacle anchor;
		anchor = pr.anchor(from, to);

		APoint2D center = anchor.getPoint();

		// option one get p1.X and p2.Y
		APoint2D option0 = new APoint2D(pFrom.intersection.getX(),
				pTo.intersection.getY());
		// option0 and option1 are the other two corners of the box spanned by the crossings. Going
		// from (0,0) to (10,20), option0 is (0,20) and option1 is (10,0).
		APoint2D option1 = new APoint2D(pTo.intersection.getX(),
				pFrom.intersection.getY());

		// choose whichever is farthest from the anchor and insert
		// a point at that corner
		long d0 = center.distance(option0);
		long d1 = center.distance(option1);
		// The corner farther from the anchor wins, and a tie picks option1. It is inserted after
		// the start of the segment crossing the second node, followed by that crossing point.
		if (d0 > d1) {
			p.insertPoint(pTo.idx + 1, option0);
			p.insertPoint(pTo.idx + 2, pTo.intersection);
		} else {
			p.insertPoint(pTo.idx + 1, option1);
			p.insertPoint(pTo.idx + 2, pTo.intersection);
		}
		return true;
	}

	/*
	 * return intersection point if exists between path and FN null otherwise
	 */
	protected IntersectionIndex getIntersectionOfPathAndFN(APath p,
			FloodableNode fn) {
		// Returns the first segment in path order that meets the span, not the nearest crossing.
		// Both lines are lengthened by 2 so that near-misses from rounding still count.
		IntersectionIndex returnPt = new IntersectionIndex();
		ALine fnLine = new ALine(fn.span);
		fnLine.extendEnds(2);
		for (int i = 0; i < p.getPointCount() - 1; i++) {
			ALine l = new ALine(p.getPoint(i), p.getPoint(i + 1));
			l.extendEnds(2);
			if (l.intersects(fnLine)) {
				returnPt.idx = i;
				APoint2D s = l.getIntersectLines(fnLine);
				// Snap back to the grid, since finding the intersection point
				// can
				// put it on a bad value
				long x = AGridUtil.snap(s.getX(), snapGrid.getOrignX(),
						snapGrid.getDeltaX());
				long y = AGridUtil.snap(s.getY(), snapGrid.getOrignY(),
						snapGrid.getDeltaY());
				returnPt.intersection = new APoint2D(x, y);
				return returnPt;
			}
		}
		return null;
	}

	/**
	 * Grid snapping runs first so that the orthogonal pass sees the snapped coordinates.
	 */
	protected void cleanAll() {
		inGridAll();
		orthoAll();
	}

	protected void inGridAll() {
		for (TopologicalObject w : mFlexibleTopologicalSet) {
			APath path = w.current;
			APath newPath = new APath();
			for (int i = 0; i < path.getPointCount(); i++) {
				newPath.addPoint(snapGrid.snapToGrid(path.getPoint(i)));
			}
			// cleanPath is applied after snapping because snapping can make neighbouring points
			// coincide.
			w.current = newPath.cleanPath();
		}
	}

	protected void orthoAll() {
		for (TopologicalObject w : mFlexibleTopologicalSet) {
			APath path = w.current;
			APath newPath = new APath();
			for (int i = 0; i < path.getPointCount() - 1; i++) {
				newPath.addPoint(path.getPoint(i));
				long dx = path.getPoint(i + 1).xDistance(path.getPoint(i));
				long dy = path.getPoint(i + 1).yDistance(path.getPoint(i));
				// Exact 45-degree steps (equal nonzero |dx| and |dy|) are kept. Any other step
				// gets a corner at (next x, this y): (0,0) to (10,5) gains (10,0). A horizontal or
				// vertical step gets a corner equal to one of its own ends.
				if (Math.abs(dx) != Math.abs(dy) || dx == 0 || dy == 0)
					newPath.addPoint(path.getPoint(i + 1).getX(), path
							.getPoint(i).getY());
			}
			// The loop only adds the start of each segment, so the final point is appended here.
			newPath.addPoint(path.getLastPoint());
			w.current = newPath;
		}
	}

	protected void determineGrid() {
		// Uses the manufacturing grid of the substrate of the last parent in the pretty router, if
		// one is defined, and otherwise a fixed default grid.
		NamedGrid ngGrid = NamedGrid.get(pr.mParent.getLast().getSubstrate(),
				"Manufacturing Grid");
		if (ngGrid != null) {
			snapGrid = ngGrid.getGrid();
		} else {
			snapGrid = new AGrid(5, 5, 0, 0);
		}
	}

	protected void convertTopologicalObjectsToDb() {
		for (int i = 0; i < mTopologicalSet.size(); i++) {
			TopologicalObject iMO = mTopologicalSet.get(i);
			// Pin edge objects have no wire and are skipped.
			if (iMO.w == null)
				continue;
			// The working path is built without a width, so the wire's current width is copied
			// onto it before the wire takes it over.
			long w = iMO.w.getPath().getWidth();
			iMO.current.setWidth(w);

			iMO.w.setPath(iMO.current);
		}
	}

	/**
	 * Locates a spring's point inside a wire's rebuilt path. relaxSprings fills it in, and the
	 * pushing code moves the point through it.
	 */
	static class PathIndex {
		APath path;
		int index;
	}

	/**
	 * d is the distance from the whisker start, index is the segment that was hit, and dFromVertex
	 * is the distance from that segment's start point. Sorting uses only d.
	 */
	static class SortedIntersection implements Comparable<SortedIntersection> {
		long dFromVertex;
		long d;
		int index;
		TopologicalObject t;
		PathIndex pathIndex = new PathIndex();

		public SortedIntersection(long d, TopologicalObject t) {
			this.d = d;
			this.t = t;
		}

		public SortedIntersection(long d, TopologicalObject t, int index,
				long dFromVertex) {
			this.d = d;
			this.t = t;
			this.index = index;
			this.dFromVertex = dFromVertex;
		}

		public int compareTo(SortedIntersection o) {
			return Long.compare(this.d, o.d);
		}
	}

	protected LinkedList<SortedIntersection> cleanIntersections(
			LinkedList<SortedIntersection> intersections) {
		// Keeps one entry per object. Each object is placed where it first appears, so an input
		// sorted by d stays nearest first.
		LinkedList<SortedIntersection> clean = new LinkedList<SortedIntersection>();
		HashSet<TopologicalObject> processed = new HashSet<TopologicalObject>();
		for (int i = 0; i < intersections.size(); i++) {
			if (processed.contains(intersections.get(i).t))
				continue;

			processed.add(intersections.get(i).t);
			int best = i;
			for (int j = i + i; j < intersections.size(); j++) {
				if (intersections.get(i).t.equals(intersections.get(j).t)) {
					if (intersections.get(j).d < intersections.get(best).d)
						best = j;
				}
			}
			clean.add(intersections.get(best));
		}
		return clean;
	}

	/**
	 * A cone around a whisker, opened by cAngle and split evenly to each side.
	 */
	protected class Frontier {
		protected ALine whisker;
		protected ALine startSection;
		protected ALine endSection;
		// the starting displacement line
		protected ALine startSectionExpanded;
		// the ending displacement line
		protected ALine endSectionExpanded;
		protected APath frontier;
		protected double cAngle; // closed angle
		protected LinkedList<SortedIntersection> flexibleList = new LinkedList<SortedIntersection>();
		protected LinkedList<PushNode> pushNodes = new LinkedList<PushNode>();
		protected TopologicalObject from;

		public Frontier(ALine whisker, double angle, APath frontier) {
			this.whisker = whisker;
			this.frontier = frontier;
			cAngle = angle;
			double whiskerAngle = whisker.getAngle();
			// For a whisker at 90 with cAngle 90, the start section points at 45 and the end
			// section at 135.
			double startAngle = whiskerAngle - cAngle / 2;
			double endAngle = startAngle + cAngle;
			startSection = new ALine();
			endSection = new ALine();
			// the sections are the whisker rotated by half the closed angle
			// to either side
			startSection = whisker.getP0().makeVector(whisker.getLength(),
					startAngle);

			endSection = whisker.getP0().makeVector(whisker.getLength(),
					endAngle);

			// Each side is moved 500 units at right angles to startAngle, the start side toward
			// startAngle - 90 and the end side toward startAngle + 90.
			AVector push0 = new AVector(500, Math.toRadians(startAngle - 90));
			startSectionExpanded = new ALine(startSection);
			startSectionExpanded.moveBy(push0.getX(), push0.getY());
			AVector push1 = new AVector(500, Math.toRadians(startAngle + 90));
			endSectionExpanded = new ALine(endSection);
			endSectionExpanded.moveBy(push1.getX(), push1.getY());
		}

		public double angle() {
			return whisker.getAngle();
		}

		public void setFlexibleList(LinkedList<SortedIntersection> intersections) {
			// flexibleList becomes the list passed in, which getFlexibleFrontier later reads.
			flexibleList = intersections;
			LinkedList<SortedIntersection> clean = new LinkedList<SortedIntersection>();
			HashSet<TopologicalObject> processed = new HashSet<TopologicalObject>();
			for (int i = 0; i < intersections.size(); i++) {
				if (processed.contains(intersections.get(i).t))
					continue;

				processed.add(intersections.get(i).t);
				int best = i;
				for (int j = i + i; j < intersections.size(); j++) {
					if (intersections.get(i).t.equals(intersections.get(j).t)) {
						if (intersections.get(j).d < intersections.get(best).d)
							best = j;
					}
				}
				clean.add(intersections.get(best));
			}
		}

		public LinkedList<TopologicalObject> getFlexibleFrontier() {
			LinkedList<TopologicalObject> list = new LinkedList<TopologicalObject>();
			// Objects are returned in the same order as flexibleList.
			for (SortedIntersection intersection : this.flexibleList) {
				list.add(intersection.t);
			}
			return list;
		}
	}

	static class PushSet extends LinkedList<TopologicalObject> {

	}

	/**
	 * Pairs an object that may be pushed with the frontier cone it is pushed within.
	 */
	protected class PushNode {
		protected TopologicalObject t;
		protected Frontier frontierTri;

		public PushNode(TopologicalObject t, Frontier frontierTri) {
			this.t = t;
			this.frontierTri = frontierTri;
		}

		protected APath extractInfluentialSection() {
			if (!t.flexible)
				return t.original;
			return t.original;

		}

		protected class AreaPusher {
			Frontier frontierArea;

		}

		protected APath maxPath(Frontier frontier, APath above, APath below,
				double angle) {
			// Rotating by 90 - angle about the pin point turns the push direction straight up. At
			// angle 0 the rightward push becomes upward, PathUtil.moveAbove works in that frame,
			// and the inverse rotation maps the result back. frontier.from must refer to a pin
			// object.
			AffineTransform t = new AffineTransform();
			AffineTransform t0 = new AffineTransform();
			long cx = frontier.from.t.point.getX();
			long cy = frontier.from.t.point.getY();
			double incrAngle = 90 - angle;
			t.setToRotation(Math.toRadians(incrAngle), cx, cy);
			t0.setToRotation(Math.toRadians(-incrAngle), cx, cy);
			APath aboveT = above.transform(t);
			APath belowT = below.transform(t);
			APath pushedPath = PathUtil.moveAbove(aboveT, belowT);
			return pushedPath.transform(t0);
		}

		class Plunger {

			APath face;
			ALine l0;
			ALine l1;
			ALine test0;
			ALine test1;

			public void develop(APath source, APoint2D c, double angle) {
				// The copy keeps the transforms from touching the caller's path.
				this.face = source.copy();

				AffineTransform t = new AffineTransform();
				AffineTransform t0 = new AffineTransform();
				long cx = c.getX();
				long cy = c.getY();

				// The same rotation as in maxPath, about c, so that the face's push direction
				// points up.
				double incrAngle = 90 - angle;
				t.setToRotation(Math.toRadians(incrAngle), cx, cy);
				t0.setToRotation(Math.toRadians(-incrAngle), cx, cy);

				// Transform path to unit angle.
				APath faceT = face.transform(t);
				// rotate end points
				if (faceT.getFirstPoint().getX() > faceT.getLastPoint().getX()) {
					// The ends are snapped up-left and up-right on the grid in the rotated frame.
					// The l lines rise vertically from c's height to those ends, and the test
					// lines run from c to them.
					APoint2D p1 = snap(faceT.getFirstPoint(), PushDir.UpLeft);
					APoint2D p0 = snap(faceT.getLastPoint(), PushDir.UpRight);
					l0 = new ALine(p1.getX(), cy, p1.getX(), p1.getY());
					l1 = new ALine(p0.getX(), cy, p0.getX(), p0.getY());
					test0 = new ALine(cx, cy, p1.getX(), p1.getY());
					test1 = new ALine(cx, cy, p0.getX(), p0.getY());
				} else {
					APoint2D p0 = snap(faceT.getFirstPoint(), PushDir.UpLeft);
					APoint2D p1 = snap(faceT.getLastPoint(), PushDir.UpRight);
					l0 = new ALine(p0.getX(), cy, p0.getX(), p0.getY());
					l1 = new ALine(p1.getX(), cy, p1.getX(), p1.getY());
					test0 = new ALine(cx, cy, p0.getX(), p0.getY());
					test1 = new ALine(cx, cy, p1.getX(), p1.getY());
				}
				APoint2D p0 = snap(faceT.getFirstPoint(), PushDir.UpLeft);
				APoint2D p1 = snap(faceT.getLastPoint(), PushDir.UpRight);
				l0 = new ALine(p0.getX(), cy, p0.getX(), p0.getY());
				l1 = new ALine(p1.getX(), cy, p1.getX(), p1.getY());
				// rotate back to original
				l0 = l0.transform(t0);
				l1 = l1.transform(t0);
				test0 = test0.transform(t0);
				test1 = test1.transform(t0);
			}
		}
	}

	/*
	 * Define whether the pinside can be compared to the object signature. For
	 * example, if the pin and object and part of the same net, it cannot be
	 * relied upon
	 */
	protected ObstacleRelation pinToWireRelation(Topstacle topstacle,
			TopologicalObject wireT) {

		// The checks run in order. A missing pin, a net that is not the same Net object, a wire
		// with no path, or a pin with no point all give DifferentNet. A pin point equal to the
		// path's first or last point gives Connected, and anything else gives SameNet.
		if (topstacle == null)
			return ObstacleRelation.DifferentNet;
		if (topstacle.net != wireT.net)
			return ObstacleRelation.DifferentNet;
		// From here on wireT must be backed by a wire, so only wire objects may be passed in.
		Wire w = wireT.w;
		if (w.getPath() == null)
			return ObstacleRelation.DifferentNet;
		if (topstacle.point == null)
			return ObstacleRelation.DifferentNet;
		if (topstacle.point.equals(w.getPath().getFirstPoint()))
			return ObstacleRelation.Connected;
		if (topstacle.point.equals(w.getPath().getLastPoint()))
			return ObstacleRelation.Connected;
		return ObstacleRelation.SameNet;
	}

	protected void convertWiresToTopologicalObjects() {
		for (Wire w : pr.mWiretoLastFn.keySet()) {
			// Each wire is cleaned before its path is copied, so the object starts from the
			// cleaned geometry.
			w.clean();
			TopologicalObject tObject = new TopologicalObject();
			// Path may be null, if the wire is an arc. Construction for now
			// needs to fail.
			tObject.original = w.getPath().copy();
			tObject.net = w.getNet();
			tObject.flexible = true;
			// Sets current to a copy of original, so that later edits to current leave original
			// unchanged.
			tObject.close();
			tObject.w = w;
			mFlexibleTopologicalSet.add(tObject);
			mTopologicalSet.add(tObject);
			mDbToMo.put(w, tObject);
		}

		// Sort by the first point of each path.
		Collections.sort(mFlexibleTopologicalSet, new PathSorter());
	}

	public static class PathSorter implements Comparator<TopologicalObject> {

		public int compare(TopologicalObject o1, TopologicalObject o2) {
			APath p0 = o1.original;
			APath p1 = o2.original;
			// Orders by the first point of the original path, using the point's own comparison.
			return p0.getFirstPoint().compareTo(p1.getFirstPoint());
		}
	}

	protected void convertPinsToTopologicalObjects() {
		for (FloodableNode fn : pr.mFloodableNodes) {
			if (!fn.isChannel)
				continue;
			// A channel's endpoints are cast to Topstacle, so any other endpoint type fails with
			// ClassCastException.
			topstacleSet.add((Topstacle) fn.mChannel.getP1());
			topstacleSet.add((Topstacle) fn.mChannel.getP2());
		}

		for (Topstacle topstacle : topstacleSet) {
			Net n = topstacle.net;
			// Pins with no net give no edge objects, but they stay in topstacleSet and still cast
			// whiskers later.
			if (n == null)
				continue;
			ARect r = topstacle.getBounds();
			boolean useRectangle = true;
			// The octagon shape is used only when mMinAngle is 45 and the pin is an octagon, or a
			// polygon of at least 8 points with square bounds.
			if (mMinAngle == 45) {
				if (topstacle.getShape() instanceof AOctagon) {
					useRectangle = false;
				} else {
					APolygon poly = topstacle.getShape().toPoly();
					if (poly.getPointCount() >= 8
							&& r.width() == r.height())
						useRectangle = false;
				}
			}

			if (useRectangle) {
				for (int i = 0; i < 4; i++) {
					TopologicalObject tObject = new TopologicalObject();
					tObject.net = n;
					tObject.c = r.center();
					tObject.flexible = false;
					tObject.t = topstacle;

					// angleFace is the outward direction of each edge: right 0, top 90, left 180,
					// bottom 270.
					if (i == 0) {
						tObject.original = r.rightEdge().toPath(0);
						tObject.angleFace = 0;
					} else if (i == 1) {
						tObject.original = r.topEdge().toPath(0);
						tObject.angleFace = 90;
					} else if (i == 2) {
						tObject.original = r.leftEdge().toPath(0);
						tObject.angleFace = 180;
					} else if (i == 3) {
						tObject.original = r.bottomEdge().toPath(0);
						tObject.angleFace = 270;
					}
					tObject.close();

					mTopologicalSet.add(tObject);
					mRigidTopologicalSet.add(tObject);
				}
			} else {
				// The octagon radius is half the bound width, which equals the height on the
				// polygon path. It is centred on the bound centre.
				long radius = r.width() / 2;

				AOctagon oct = new AOctagon(radius);
				oct.moveCenterTo(r.center());

				for (ALine side : oct.getLines()) {
					TopologicalObject tObject = new TopologicalObject();
					tObject.net = n;
					tObject.c = r.center();
					tObject.flexible = false;
					tObject.t = topstacle;
					tObject.original = side.toPath(0);

					double normal = side.getAngle();
					// The outward face is the side's direction minus 90, brought into [0, 360). A
					// side at 45 gives -45, which becomes 315.
					tObject.angleFace = normal - 90;
					if (tObject.angleFace < 0) {
						tObject.angleFace = tObject.angleFace + 360;
					}
					tObject.close();

					mTopologicalSet.add(tObject);
					mRigidTopologicalSet.add(tObject);

				}

			}
		}
		// Sort the top down for convenience.
		Collections.sort(mTopologicalSet, new UniqueGeomSorter());
	}

	protected LinkedList<SortedIntersection> findIntersections(
			Topstacle pin, ALine whisker) {
		LinkedList<SortedIntersection> intersections = new LinkedList<SortedIntersection>();

		for (TopologicalObject wireObject : mFlexibleTopologicalSet) {
			// Make sure the objects do not connect to the pin at all.
			if (pinToWireRelation(pin, wireObject) == ObstacleRelation.Connected)
				continue;
			// Works on the current path, so wires already reshaped by an earlier pin are measured
			// as they are now.
			APath p = wireObject.current;
			Long minD = null;
			int minIndex = 0;
			long minDistFromVertex = -1;
			// Check each of the line segments for the intersection
			for (int i = 0; i < p.getPointCount() - 1; i++) {
				ALine lOfpath = new ALine(p.getPoint(i), p.getPoint(i + 1));
				// Extend lines by 2 so that numeric precision issues do
				// not get in the way.
				lOfpath.extendEnds(2);
				// Among all segments of this wire, only the crossing nearest the whisker start is
				// kept. Ties keep the lower segment index.
				if (whisker.intersects(lOfpath)) {
					APoint2D intersection = whisker.getIntersectLines(lOfpath);
					long d = Math.abs(whisker.getP0().distance(intersection));
					if (minD == null || d < minD) {
						minD = d;
						minIndex = i;
						minDistFromVertex = intersection.distance(p.getPoint(i));
					}
				}
			}
			// If it intersected, then dump it in out cleaning list.
			if (minD != null) {
				intersections.add(new SortedIntersection(minD, wireObject,
						minIndex, minDistFromVertex));
			}
		}
		// Sort by distance and keep only the nearest intersection per object.
		Collections.sort(intersections);
		return cleanIntersections(intersections);
	}

	/**
	 * Maps a wire object to the spring sets whose whiskers cross it. relaxSprings2 clears it for
	 * every pin, so relaxSprings only sees the current pin's springs.
	 */
	AHashCollection<TopologicalObject, SpringSet> wireToSpring = new AHashCollection<TopologicalObject, SpringSet>();
	/**
	 * Collects every spring set for each pin across all pins. A whisker with no crossings adds a
	 * null entry.
	 */
	AHashCollection<Topstacle, SpringSet> topToSpring = new AHashCollection<Topstacle, SpringSet>();

	/**
	 * Returns the crossing with the first polygon edge in getLines order that meets the lengthened
	 * line, which is not necessarily the nearest one. Returns null if no edge is crossed.
	 */
	protected APoint2D surface(APolygon p, ALine l) {
		ALine v = new ALine(l);
		v.extendEnds(2);
		for (ALine pLine : p.getLines()) {
			pLine.extendEnds(2);
			if (pLine.intersects(v))
				return pLine.getIntersectLines(v);
		}
		return null;
	}

	protected SpringSet createSpringsForWhisker(Topstacle topstacle,
			ALine whisker, long distanceToSurface, double angle) {

		LinkedList<SortedIntersection> intersections = findIntersections(
				topstacle,
				whisker);
		if (intersections.size() == 0)
			return null;
		SpringSet ms = SpringSet.create(whisker, topstacle);
		// Length to is the clearance +halfwidth for the first object. The
		// first object intersection is at the pin, by definition.

		Wire lastWire = null;
		for (SortedIntersection si : intersections) {
			Wire w = si.t.w;

			long c0 = 0;
			long c1 = 0;
			// On the first crossing lastWire is null, so r0 depends on how the lookup treats a
			// null key. When it yields nothing, c0 stays 0.
			SingleLayerRouter.RouteInformation r0 = pr.mWireToRouteInformation
					.get(lastWire);
			if (r0 != null)
				c0 = r0.getClear();
			SingleLayerRouter.RouteInformation r1 = pr.mWireToRouteInformation
					.get(w);
			if (r1 != null)
				c1 = r1.getClear();

			long clr = 0;
			// If first pin, then the obstacle can be a pin or object,
			// so compute
			// the clearnace based on clearance to the "current" object
			if (r0 == null) {

				// The first object needs to move to the last one, not the
				// current
				// one.
				ObstacleRelation r = pinToWireRelation(topstacle, si.t);
				if (r == ObstacleRelation.Connected) {
					ALog.logInfo("Problem");

				} else if (r == ObstacleRelation.SameNet) {
					clr = c1;
				} else {
					clr = Math.max(c1, c0);
				}
			} else {
				clr = Math.max(c1, c0);
			}

			// Add clearances
			long separation = w.getWidth() / 2;
			if (lastWire != null)
				separation += (lastWire.getWidth() / 2);
			separation += clr;
			// Compute orthogonal clearance if needed.
			if (angle % 90 != 0) {
				// For diagonal whiskers the distance is divided by cos 22.5 and truncated, so 20
				// becomes 21.
				separation = (long) (separation / Math.cos(Math.toRadians(22.5)));
			}

			// If this is the first springm then add the clearance to the pin
			// shape.

			if (lastWire == null) {
				// Only the first spring also spans the gap from the whisker start out to the pin
				// surface.
				separation += distanceToSurface;
			}
			// Now we know the orthogonal clearance to test.
			ms.addSpring(separation, null, si);
			// Every crossed wire records this set, which is how relaxSprings finds its springs.
			wireToSpring.add(si.t, ms);
			lastWire = w;
		}
		return ms;
	}

	public static class FloodableNodeSorter implements
			Comparator<FloodableNode> {

		/**
		 * Orders by the span line's own comparison.
		 */
		public int compare(FloodableNode o1, FloodableNode o2) {
			ALine p0 = o1.span;
			ALine p1 = o2.span;
			return p0.compareTo(p1);
		}
	}

	protected void developSpringForThisPin(Topstacle topstacle) {
		ARect bound = topstacle.getBounds();
		// Find the max length we need to consider. The shape of our
		// Maximum influence is bounded by the length spline running from
		// the "center" of the topstacle to the furthest contact
		// along each whisker
		ArrayList<FloodableNode> fns = pr.topstacleToFloodableNodes(topstacle);
		// Sort the floodable nodes into order
		Collections.sort(fns, new FloodableNodeSorter());

		// Whisker reach is the farthest node crossing from the pin point, plus 2. A pin whose
		// nodes report no crossings gets no whiskers.
		long maxLength = 0;
		for (FloodableNode fn : fns) {
			for (APoint2D intersection : pr.intersectionPoints(fn)) {
				long length = topstacle.point.distance(intersection) + 2;
				maxLength = Math.max(length, maxLength);
			}
		}
		if (maxLength == 0)
			return;

		// With mMinAngle 90 this casts 8 whiskers at 0, 45, ..., 315. With 45 the step is 22.5 and
		// 16 whiskers are cast.
		for (double angle = 0; angle < 360; angle += mMinAngle / 2) {
			APoint2D start = new APoint2D(topstacle.point);
			// To create a nicer spline, move the beginning point over a bit
			// if we are at a angled whisker to create a nicer spring.
			long min = Math.min(bound.width(), bound.height());
			min = min / 2;
			// Diagonal whiskers start inside the matching corner, moved in by half the smaller
			// side. For bounds 0..20 by 0..10, the 45 whisker starts at (15,5). Only exact
			// multiples of 45 are moved this way.
			if (angle == 45) {
				start.setX(bound.getUR().getX() - min);
				start.setY(bound.getUR().getY() - min);
			} else if (angle == 135) {
				start.setX(bound.getUL().getX() + min);
				start.setY(bound.getUL().getY() - min);
			} else if (angle == 225) {
				start.setX(bound.getLL().getX() + min);
				start.setY(bound.getLL().getY() + min);
			} else if (angle == 315) {
				start.setX(bound.getLR().getX() - min);
				start.setY(bound.getLR().getY() + min);
			}

			long distanceToEdge = topstacle.getBounds().height() / 2;
			// The extra half height lets a whisker that starts off-centre still reach the farthest
			// crossing.
			ALine whisker = start.makeVector(maxLength + distanceToEdge, angle);
			APoint2D onSurface = surface(topstacle.getShape().toPoly(), whisker);

			// Skip whisker if it does not intersect. One
			// case could be a large pin connected to a small via. the small via
			// could lie in a notch in the bigger pin and never be needed for
			// evaluation.
			if (onSurface == null)
				continue;
			// The gap from the whisker start to where it leaves the pin shape is added to the
			// first spring.
			long distanceToSurface = whisker.getP0().distance(onSurface);

			// Create all the springs for this angle
			SpringSet ss = createSpringsForWhisker(topstacle,
					whisker,
					distanceToSurface, angle);
			topToSpring.add(topstacle, ss);

		}
	}

	static class Info implements Comparable<Info> {
		SortedIntersection si;
		SpringSet springSet;
		Spring spring;
		boolean ok;

		/**
		 * Orders springs along a wire, first by segment index and then by distance from that
		 * segment's start.
		 */
		public int compareTo(Info o) {
			if (o.si.index == si.index) {
				if (o.si.dFromVertex > si.dFromVertex)
					return -1;
				return 1;
			}
			return si.index - o.si.index;
		}

		public String toString() {
			return "" + springSet.id;
		}
	}

	private boolean relaxThisSpring(SpringSet ss, boolean exact,
			boolean debug) {
		// The exact and debug flags do not change the result, which comes from
		// pushAwayFromThisSpring.
		return pushAwayFromThisSpring(ss, debug);

	}

	private boolean pushAwayFromThisSpring(SpringSet ss, boolean debug) {
		ALine span = new ALine(ss.l);
		boolean changed = false;
		long previousRequired = 0;
		// Springs are walked in order from the whisker start outward. Each point must lie at least
		// the running total of required slack from the whisker start.
		for (Spring spring : ss.springs) {
			SortedIntersection si = (SortedIntersection) spring.o;
			int thisWireIndex = si.pathIndex.index;
			// A spring sitting on the first or last point of its path is skipped and adds no
			// slack, so wire endpoints never move.
			if (thisWireIndex == 0)
				continue;

			// The last point of the path is not moved.
			if (thisWireIndex == si.pathIndex.path.getPointCount() - 1)
				continue;
			previousRequired += spring.minSlackFromLast();
			long distanceFromStart = 0;
			APoint2D curPoint = si.pathIndex.path.getPoint(thisWireIndex);
			// Length from the beginning of the line to our point.
			distanceFromStart = Math.abs(curPoint.distance(span.getP0()));
			// A point that is too close moves to span.fromP1(required). Otherwise the required
			// total resets to the point's actual distance. With slacks 12 then 8 and points at 10
			// and 25, the first moves to 12, the second needs 20 and stays, and the total becomes
			// 25.
			if (distanceFromStart < previousRequired) {
				APoint2D newPoint = span.fromP1(previousRequired);
				si.pathIndex.path.setPoint(thisWireIndex, newPoint);
				distanceFromStart = previousRequired;
				changed = true;
			}
			previousRequired = distanceFromStart;
		}
		return changed;
	}

	protected Spring getNeighbor(Spring s, int offset) {
		SortedIntersection si = (SortedIntersection) s.o;
		PathIndex pi = si.pathIndex;
		APath myPath = pi.path;
		// Searches every spring set for a spring whose point lies offset places away on the same
		// path object. Returns null when there is none.
		int neighborIndex = pi.index + offset;
		for (SpringSet as : SpringSet.world) {
			if (as.id == 16 && s.springSet.id ==44) {
				ALog.logInfo("");
			}
			for (Spring aspring : as.springs) {
				SortedIntersection asi = (SortedIntersection) aspring.o;
				PathIndex api = asi.pathIndex;
				if (api.path.equals(myPath) && api.index == neighborIndex)
					return aspring;
			}
		}
		return null;
	}

	protected Long getMyExcess(Spring s) {
		SpringSet ss = s.springSet;
		ALine l = ss.l;
		// Walks the set from the whisker start, remembering the previous spring's point. The
		// excess is the gap to that point minus the required slack, so a negative value means too
		// close. Returns null when s is not in its own set.
		APoint2D lastSpringPos = l.getP0();
		for (Spring as : ss.springs) {
			SortedIntersection si = (SortedIntersection) as.o;
			if (as.equals(s)) {
				PathIndex pi = si.pathIndex;
				long slackToLast = pi.path.getPoint(pi.index).distance(
						lastSpringPos);
				long excess = slackToLast - s.minSlackFromLast();
				return excess;
			}
			lastSpringPos = si.pathIndex.path
					.getPoint(si.pathIndex.index);
		}
		return null;
	}

	protected void relaxSprings2() {
		LinkedList<Topstacle> sortedTopstacles = new LinkedList<Topstacle>();
		sortedTopstacles.addAll(topstacleSet);
		// Springs are generated pin by pin, in order of decreasing x.
		Collections.sort(sortedTopstacles, new TopstacleSorter());
		for (int pass = 0; pass < 1; pass++) {
			int t = 0;
			for (Topstacle topstacle : sortedTopstacles) {
				// Spring state is reset so that relaxSprings sees only the springs of the pin
				// being processed.
				SpringSet.restart();
				wireToSpring.clear();
				developSpringForThisPin(topstacle);
				// Now we need to move the flexible points such that they access
				// against the set of rules.
				relaxSprings(t);
				t++;
			}
		}
	}

	protected void relaxSprings(int t) {
		// appyl the knowledge of current springs to the obstacle wires
		for (TopologicalObject wTop : mFlexibleTopologicalSet) {
			LinkedList<Info> springIntersections = new LinkedList<Info>();
			// Wires not crossed by any of this pin's whiskers are left unchanged.
			if (wireToSpring.get(wTop) == null)
				continue;
			for (SpringSet springSet : wireToSpring.get(wTop)) {
				for (Spring spring : springSet.springs) {
					SortedIntersection si = (SortedIntersection) spring.o;
					// A set holds springs for every wire its whisker crosses, so only this wire's
					// springs are taken.
					if (si.t == wTop) {
						Info info = new Info();
						info.si = si;
						info.springSet = springSet;
						info.spring = spring;
						springIntersections.add(info);
						spring.draw(pr, si.d, "" + springSet.id);
					}
				}
			}
			Collections.sort(springIntersections);
			APath xfer = new APath();
			// Add the original start of the wire
			int firstIndex = springIntersections.getFirst().si.index;
			int lastIndex = springIntersections.getLast().si.index;
			APath pre = new APath();
			for (int index = 0; index <= firstIndex; index++) {
				pre.addPoint(wTop.current.getPoint(index));
			}
			APath post = new APath();
			for (int index = lastIndex + 1; index < wTop.current.getPointCount(); index++) {
				post.addPoint(wTop.current.getPoint(index));
			}

			xfer.addAll(pre);
			int thisIndex = xfer.getSize();
			// Add in all of the intersection points, in order, from nearest to
			// farthest.
			for (Info intersectionInfo : springIntersections) {
				// Each spring point is placed at its crossing distance along the whisker.
				APoint2D newPoint = intersectionInfo.springSet
						.pointFromStart(intersectionInfo.si.d);
				intersectionInfo.spring.setCur(intersectionInfo.si.d);
				xfer.addPoint(newPoint);
				// Pointing the spring at the new path is what lets pushAwayFromThisSpring move the
				// actual wire point.
				intersectionInfo.si.pathIndex.path = xfer;
				intersectionInfo.si.pathIndex.index = thisIndex;
				thisIndex++;
			}

			xfer.addAll(post);
			wTop.current = xfer;
		}

		// Now go through each spring set, set by set, and relax the constraints
		SpringSet.sort();
		for (SpringSet ss : SpringSet.world) {
			relaxThisSpring(ss, true, true);
		}
	}

	protected void convertDbToTopologicalObjects() {
		convertWiresToTopologicalObjects();
		convertPinsToTopologicalObjects();
	}

	protected static APath movePath(APath p, ALine v) {
		return null;
	}

	/**
	 * original is the geometry taken from a wire or a pin edge, and current is the working copy
	 * rewritten by the springs. close must follow every assignment of original. For pin edges, c
	 * is the pin centre, t the pin, and angleFace the outward direction in degrees.
	 */
	protected static class TopologicalObject implements
			Comparable<TopologicalObject> {
		Frontier frontier = null;
		boolean flexible = false;
		double angleFace = 0;
		APath original = null;
		APath current = null;
		APath save = null;
		APoint2D c = null;
		Net net = null;
		Wire w = null;
		Topstacle t = null;
		int changes = 0;

		public void close() {
			current = original.copy();
		}

		public void setFrontier(Frontier frontierArea) {
			this.frontier = frontierArea;
		}

		public Frontier getFrontier() {
			return frontier;
		}

		/**
		 * Compares by the sum of the first and last points of the original path.
		 */
		public int compareTo(TopologicalObject o) {
			return original.getFirstPoint().add(original.getLastPoint())
					.compareTo(
							o.original.getFirstPoint().add(
									o.original.getLastPoint()));
		}
	}

	public class UniqueGeomSorter implements Comparator<TopologicalObject> {

		/**
		 * Orders by the first point, largest y first, then largest x first.
		 */
		public int compare(TopologicalObject m0, TopologicalObject m1) {

			if (m0.original.getFirstPoint().getY() < m1.original
					.getFirstPoint().getY())
				return 1;
			if (m0.original.getFirstPoint().getY() > m1.original
					.getFirstPoint().getY())
				return -1;

			if (m0.original.getFirstPoint().getX() < m1.original
					.getFirstPoint().getX())
				return 1;
			if (m0.original.getFirstPoint().getX() > m1.original
					.getFirstPoint().getX())
				return -1;

			return 0;
		}
	}

	public class TopstacleSorter implements Comparator<Topstacle> {

		/**
		 * Orders pins by largest x first. Equal x counts as equal, so the sort keeps their input
		 * order.
		 */
		public int compare(Topstacle m0, Topstacle m1) {

			if (m0.point.getX() < m1.point.getX())
				return 1;
			if (m0.point.getX() > m1.point.getX())
				return -1;
			return 0;
		}
	}
}
