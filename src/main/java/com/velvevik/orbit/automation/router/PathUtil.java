package com.velvevik.orbit.automation.router;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PathUtil {

	protected enum State {
		Pusher, Pushee, Unknown
	}

	protected enum PointType {
		Pusher, Intersection, Pushee
	}

	/**
	 * For a point with angle, from vertical. Intended for use with polar sort
	 * - angle should be set to absolute angle versus 0.
	 * 
	 */
	protected static class ClassifiedPoint {
		APoint2D p;
		PointType type;
		double angle; // Will be calculated by polar sort

		public ClassifiedPoint(APoint2D p, PointType t) {
			this.p = new APoint2D(p);
			type = t;
		}
	}

	/**
	 * Orders points by angle around c, measured from the direction toward the path's first point;
	 * on equal angles the nearer point comes first. compare also stores each point's absolute
	 * angle in its angle field.
	 */
	public static class PolarSort implements Comparator<ClassifiedPoint> {

		APoint2D c;
		double startAngle;

		PolarSort(APoint2D c, APath p) {
			this.c = c;
			ALine l = new ALine(c, p.getFirstPoint());
			double s = l.getAngle();
			l = new ALine(c, p.getLastPoint());
			double e = l.getAngle();
			startAngle = Math.min(e, s);
			startAngle = s;
		}

		@Override
		public int compare(ClassifiedPoint o1, ClassifiedPoint o2) {
			ALine l1 = new ALine(c, o1.p);
			ALine l2 = new ALine(c, o2.p);
			Double a1 = l1.getAngle(); // Get angle
			o1.angle = l1.getAngle();
			a1 = a1 - startAngle;
			// Differences beyond 180 degrees are folded. With start 350 and a point at 10, -340
			// becomes 20; with start 10 and a point at 300, 290 becomes 70.
			if (Math.abs(a1) > 180.0) // Reduce to arc of circle
				if (a1 < 0)
					a1 += 360;
				else
					a1 = 360 - a1;
			Double a2 = l2.getAngle();
			o2.angle = l2.getAngle();
			a2 = a2 - startAngle;
			if (Math.abs(a2) > 180.0) // Reduce to arc of circle
				if (a2 < 0)
					a2 += 360;
				else
					a2 = 360 - a2;
			if (a1 < a2)
				return -1;
			else if (a1 > a2)
				return 1;
			else {
				Long d1 = l1.getLength();
				Long d2 = l2.getLength();
				return d1.compareTo(d2);
			}
		}

	}

	/**
	 * Walks the points and crossings of ref and pusher in angular order around center, keeping
	 * whichever lies farther from center along each ray. Intersections are always kept. The result
	 * is then reversed if needed so it starts at the end nearer ref's first point; an empty result
	 * is returned as is.
	 */
	public static APath maxSet(APath ref, APath pusher, APoint2D center) {
		APath result = new APath();
		ArrayList<ClassifiedPoint> horizon = new ArrayList<ClassifiedPoint>();

		// Add the pusher points
		for (int i = 0; i < pusher.getPointCount(); i++)
			horizon.add(new ClassifiedPoint(pusher.getPoint(i),
					PointType.Pusher));

		// Add the intersections
		ArrayList<APoint2D> ints = pusher.getIntersectionPoints(ref);
		for (int i = 0; i < ints.size(); i++)
			horizon.add(new ClassifiedPoint(ints.get(i),
					PointType.Intersection));

		// Add the pushee points
		for (int i = 0; i < ref.getPointCount(); i++)
			horizon.add(new ClassifiedPoint(ref.getPoint(i), PointType.Pushee));

		// Run through the points, assigning ones to add to the result into
		// result.
		Collections.sort(horizon, new PolarSort(center, pusher));
		for (ClassifiedPoint horizonPt : horizon) {
			ALine v = new ALine(center, horizonPt.p);
			v.extendEnds(2); // Make it poke just a little bit outside the box
			if (horizonPt.type == PointType.Intersection)
				result.addPoint(horizonPt.p);
			else if (horizonPt.type == PointType.Pusher) {
				// A pusher vertex is kept only where its ray meets ref nearer to center than the
				// vertex itself.
				if (v.intersects(ref)) {
					APoint2D pOfPushee = ref.getIntersectionPoint(v);
					if (center.distance(pOfPushee) < center
							.distance(horizonPt.p))
						result.addPoint(horizonPt.p);
				}
			} else { // Pushee
					 // Construct scratch point far away, in same angle
				long maxRadius = center.distance(pusher.getFirstPoint()) * 2;
				ALine v2 = new ALine(center, horizonPt.p);
				ALine v3 = center.makeVector(maxRadius, v2.getAngle());
				APoint2D pointOnPusher = pusher.getIntersectionPoint(v3);
				if (pointOnPusher != null) {
					if (center.distance(pointOnPusher) > center
							.distance(horizonPt.p))
						result.addPoint(pointOnPusher);
					else
						result.addPoint(horizonPt.p);
				} else
					result.addPoint(horizonPt.p);
			}
		}
		// Reverse, if necessary
		if (result.getPointCount() > 0
				&& result.getFirstPoint().distance(ref.getFirstPoint()) > result
						.getLastPoint().distance(ref.getFirstPoint()))
			result.reverse();
		return result;
	}

	/**
	 * A brute force approach to creating the set of pushed points. Duplicates
	 * an algorithm used for sampling path sections elsewhere.
	 */
	public static APath maxSet1(APath ref, APath pusher, APoint2D center) {
		State state = State.Unknown;
		APath result = ref.copy();
		// TODO: Eliminate repeat points? Needed?
		for (APoint2D pOnPusher : pusher.getPoints()) {
			// Scratch pad to process the point
			ALine v = new ALine(center, pOnPusher);
			v.extendEnds(2);
			if (v.intersects(ref)) {
				int index = ref.getIntersectionIndex(v);
				APoint2D p = ref.getIntersectionPoint(v);
				result.insertPoint(index, p);
				state = State.Pusher;
			} else {
				// No Intersection - this is the new bit!
				state = State.Pushee;
			}
		}
		// Reverse, if necessary
		if (result.getPointCount() > 0
				&& result.getFirstPoint().distance(ref.getFirstPoint()) > result
						.getLastPoint().distance(ref.getFirstPoint()))
			result.reverse();
		return result;
	}

	/**
	 * Requires ref to be non-empty. Works left to right on a copy of ref, and restores ref's own
	 * direction at the end.
	 */
	public static APath moveAbove(APath ref, APath below) {
		/*
		 * This routine builds a new path from the set of points defined by below
		 * and ref. Take the x measurements from both, and return a path with
		 * those points that reflects that is at least a y of below
		 * 
		 * Existing points are included, because there could be adjacent stubs
		 * that are very short. Intersection points are included for the same
		 * reason.
		 */
		ArrayList<Long> xs = new ArrayList<Long>();
		APath original = ref.copy();
		boolean reversed = false;
		if (original.getFirstPoint().getX() > original.getLastPoint().getX()) {
			original.reverse();
			reversed = true;
		}
		APath result = new APath(ref.getWidth());

		// Collect the x's
		// Collect the x's on the below side
		for (int i = 0; i < below.getPointCount(); i++) {
			long x = below.getPoint(i).getX();
			// contains keeps each x once, across all three sources.
			if (!xs.contains(x))
				xs.add(x);
		}
		// And on the ref side once they intersect below
		ArrayList<APoint2D> ints = PathSection.IFact.intersections(below,
				original);
		for (int i = 0; i < ints.size(); i++) {
			long x = ints.get(i).getX();
			if (!xs.contains(x))
				xs.add(x);
		}

		// Collect all then the original side points
		for (int i = 0; i < original.getPointCount(); i++) {
			APoint2D aPoint = original.getPoint(i);
			if (!xs.contains(aPoint.getX()))
				xs.add(aPoint.getX());
		}

		// Collate the top of ref, below
		Collections.sort(xs);
		// At each x, the lowest y of ref is raised to below's highest y where below is higher. An
		// x with no ref coverage is skipped, so the result spans only ref's x range.
		for (Long x : xs) {
			Long yOfOriginal = original.getMinYAt(x);
			Long yOfBelow = below.getMaxYAt(x);

			if (yOfOriginal == null) {
				// Nothing to do here - there's no coverage
				continue;
			} else if (yOfBelow == null) {
				// Nothing below - do nothing
				result.addPoint(new APoint2D(x, yOfOriginal));
			} else if (yOfBelow > yOfOriginal) {
				// Below is above - move it
				result.addPoint(new APoint2D(x, yOfBelow));
			} else {
				// Original is fine - keep it
				result.addPoint(new APoint2D(x, yOfOriginal));
			}
		}

		if (reversed)
			result.reverse();

		return result;
	}

	/**
	 * Like moveAbove, but it follows ref's highest y at each x.
	 */
	public static APath maxY(APath ref, APath below) {
		APath original = ref.copy();
		boolean reverse = false;
		if (original.getFirstPoint().getX() > original.getLastPoint().getX()) {
			original.reverse();
			reverse = true;
		}
		ArrayList<Long> xs = new ArrayList<Long>();
		for (int i = 0; i < below.getPointCount(); i++) {
			long x = below.getPoint(i).getX();
			if (!xs.contains(x))
				xs.add(x);
		}

		// The crossings come from ref as given; reversing original does not change its point set.
		ArrayList<APoint2D> ints = below.getIntersectionPoints(ref);
		for (int i = 0; i < ints.size(); i++) {
			long x = ints.get(i).getX();
			if (!xs.contains(x))
				xs.add(x);
		}

		// Collect all then the original side points
		for (int i = 0; i < ref.getPointCount(); i++) {
			long x = ref.getPoint(i).getX();
			if (!xs.contains(x))
				xs.add(x);
		}

		Collections.sort(xs);
		APath result = new APath(ref.getWidth());
		boolean madeAChange = false;
		// Collate the top of ref, below
		for (long x : xs) {
			Long yOriginal = original.getMaxYAt(x);
			Long yOfBelow = below.getMaxYAt(x);
			if (yOriginal == null) {
				// No coverage of the original at this x - skip it
			} else if (yOfBelow == null) {
				result.addPoint(new APoint2D(x, yOriginal));
			} else if (yOfBelow > yOriginal) {
				madeAChange = true;
				result.addPoint(new APoint2D(x, yOfBelow));
			} else {
				// Hairy case - we have points on the below side of us.
				// This handles the case where segments of the pushee are
				// slanted and above points of the pusher
				for (APoint2D p : original.getPoints()) {
					if ((p.getX() == x)
							&& ((p.getY() >= (long) yOfBelow))) {
						boolean atIntersection = false;
						for (APoint2D xTest : ints) {
							if (xTest.getX() == x) {
								atIntersection = true;
								break;
							} 
						}
						if (atIntersection)
							result.addPoint(x, below.getMaxYAt(x));
						result.addPoint(new APoint2D(p));
					}
				}
			}
		}

		// When below was never strictly higher, the copy of ref is returned in ref's own direction
		// instead of the rebuilt path.
		if (!madeAChange) {
			if (reverse)
				original.reverse();
			return original;
		}
		if (reverse)
			result.reverse();
		return result;

	}

	/**
	 * Requires at least two points. Inserts one corner at index 1, made by shifting point 1 by dy
	 * along y. A first leg that is already horizontal or vertical is left unchanged.
	 */
	public static void oneBend(APath p) {
		APoint2D p0 = p.getPoint(1);
		APoint2D p1 = p.getPoint(0);
		long dx = p1.xDistance(p0);
		long dy = p1.yDistance(p0);
		if (dx == 0 || dy == 0)
			return;
		APoint2D p01 = p0.add(new APoint2D(0, dy));
		p.insertPoint(1, p01);
	}

	/**
	 * Inserts two corners after index0. The larger of |dx| and |dy| is halved (integer division,
	 * so 7 gives 3) and the whole smaller offset is applied at that midpoint; equal offsets take
	 * the second branch. Points after index0, including index1 when it is greater, shift up by
	 * two.
	 */
	public static void dogLeg(APath p, int index0, int index1) {
		APoint2D p0 = p.getPoint(index0);
		APoint2D p1 = p.getPoint(index1);
		long dx = p1.xDistance(p0);
		long dy = p1.yDistance(p0);
		APoint2D p01, p02;

		if (dx == 0 || dy == 0)
			return;
		if (Math.abs(dx) > Math.abs(dy)) {
			p01 = p0.add(new APoint2D(dx / 2, 0));
			p02 = p01.add(new APoint2D(0, dy));
		} else {
			p01 = p0.add(new APoint2D(0, dy / 2));
			p02 = p01.add(new APoint2D(dx, 0));
		}
		p.insertPoint(index0 + 1, p01);
		p.insertPoint(index0 + 2, p02);
	}
}
