package com.velvevik.orbit.automation.router;

import com.velvevik.acl.ALog;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;

import java.util.ArrayList;

/**
 * Splits a path into pre, mid and post pieces around the stretch between two crossing lines. The
 * fields start as empty paths, but the factory methods below may set mid and post to null when
 * fewer crossings are found.
 */
public class PathSection {

	protected APath pre = new APath();
	protected APath mid = new APath();
	protected APath post = new APath();

	public PathSection() {

	}

	public PathSection(APath pre, APath mid, APath post) {
		this.pre = pre;
		this.mid = mid;
		this.post = post;
	}

	public APath getPre() {
		return pre;
	}

	public void setPre(APath pre) {
		this.pre = pre;
	}

	public APath getMid() {
		return mid;
	}

	public void setMid(APath mid) {
		this.mid = mid;
	}

	public APath getPost() {
		return post;
	}

	public void setPost(APath post) {
		this.post = post;
	}

	/**
	 * Drops a point that pre or post shares with an end of mid. Requires pre non-null and mid
	 * non-empty; pre and post are never reduced below one point.
	 */
	public void removeDuplicateConnectingPts() {
		if (mid == null)
			return;
		if (pre.getPointCount() > 1
				&& pre.getPoint(pre.getPointCount() - 1).equals(
						mid.getPoint(0)))
			pre.removeLast();
		if (post != null && post.getPointCount() > 1
				&& post.getPoint(0).equals(
						mid.getPoint(mid.getPointCount() - 1)))
			post.removeFirst();
	}

	/**
	 * Concatenates pre, mid and post in that order. A null mid or post is skipped, but pre must be
	 * non-null.
	 */
	public APath assemble() {
		APath ret = new APath();
		for (APoint2D p : pre.getPoints())
			ret.addPoint(p);
		if (mid != null)
			for (APoint2D p : mid.getPoints())
				ret.addPoint(p);
		if (post != null)
			for (APoint2D p : post.getPoints())
				ret.addPoint(p);
		ret = ret.cleanPath();
		return ret;
	}

	public static class PathSectionStatus {
		protected PathSection pathSection;
		protected boolean reversed;

		public PathSection getPathSection() {
			return pathSection;
		}

		public void setPathSection(PathSection pathSection) {
			this.pathSection = pathSection;
		}

		public boolean isReversed() {
			return reversed;
		}

		public void setReversed(boolean reversed) {
			this.reversed = reversed;
		}

		public PathSectionStatus(PathSection pathSection, boolean reversed) {
			this.pathSection = pathSection;
			this.reversed = reversed;
		}
	}

	public static class IFact {
		/**
		 * Every helper below extends lines by this amount before testing, because findIntersection
		 * rejects any point outside either segment.
		 */
		static long LINEEXTENT = 2;
		
		static public ArrayList<APoint2D> intersections(APath pathA, APath pathB) {
			ArrayList<APoint2D> ints = new ArrayList<APoint2D>();
			for (ALine lineA : pathA.getLines()) {
				lineA.extendEnds(LINEEXTENT);
				for (ALine lineB: pathB.getLines()) {
					lineB.extendEnds(LINEEXTENT);
					APoint2D pInt = findIntersection(lineA, lineB);
					if (pInt != null)
						ints.add(pInt);
				}
			}
			return ints;
		}
		
		/**
		 * Stops once max hits are collected. A null max returns every hit, in the order of path's
		 * lines.
		 */
		static ArrayList<APoint2D> intersections(APath path, ALine segment, Integer max) {
			ArrayList<APoint2D> ints = new ArrayList<APoint2D>();
			ALine line = new ALine(segment);
			line.extendEnds(LINEEXTENT);
			for (ALine pathLine : path.getLines()) {
				pathLine.extendEnds(LINEEXTENT);
				APoint2D pInt = findIntersection(line, pathLine);
				if (pInt != null) {
					ints.add(pInt);
					if (max != null)
						if (ints.size() >= max)
							return ints;
				}
			}
			return ints;
		}
		
		static boolean intersects(APath path, ALine segment) {
			ALine line = new ALine(segment);
			line.extendEnds(LINEEXTENT);
			for (ALine pathLine : path.getLines()) {
				pathLine.extendEnds(LINEEXTENT);
				if (findIntersection(line, pathLine) != null)
					return true;
			}
			return false;
		}

		/**
		 * Extends new ALine objects built from l1 and l2 rather than the arguments themselves.
		 */
		static APoint2D intersection(ALine l1, ALine l2) {
			ALine line1 = new ALine(l1);
			ALine line2 = new ALine(l2);
			line1.extendEnds(LINEEXTENT);
			line2.extendEnds(LINEEXTENT);
			return findIntersection(line1, line2);
		}

		public static APoint2D findIntersection(ALine l1, ALine l2) {
			return findIntersection(l1.getP0(), l1.getP1(), l2.getP0(),
					l2.getP1());
		}

		// Intersection of segments p1-p2 and p3-p4, or null if they are
		// parallel or the intersection lies outside either segment.
		public static APoint2D findIntersection(APoint2D p1, APoint2D p2,
				APoint2D p3, APoint2D p4) {
			double xD1, yD1, xD2, yD2, yD3, xD3;

			xD1 = p2.getX() - p1.getX();
			xD2 = p4.getX() - p3.getX();
			yD1 = p2.getY() - p1.getY();
			yD2 = p4.getY() - p3.getY();
			xD3 = p1.getX() - p3.getX();
			yD3 = p1.getY() - p3.getY();

			double len1, len2, dot, deg;

			len1 = Math.sqrt(xD1 * xD1 + yD1 * yD1);
			len2 = Math.sqrt(xD2 * xD2 + yD2 * yD2);

			dot = (xD1 * xD2 + yD1 * yD2);

			// deg is the cosine of the angle between the segments. Exactly 1 or -1 means parallel
			// or collinear, so there is no single crossing.
			deg = dot / (len1 * len2);

			if (Math.abs(deg) == 1)
				return null;

			double ua, ub, div;
			APoint2D pt = new APoint2D(0, 0);

			div = (yD2 * xD1) - (xD2 * yD1);

			// ua is the fraction along p1-p2 at which the crossing lies. For p1=(0,0), p2=(10,0),
			// p3=(5,-5), p4=(5,5): div=100 and ua=0.5, giving (5,0).
			ua = ((xD2 * yD3) - (yD2 * xD3)) / div;
			ub = ((xD1 * yD3) - (yD1 * xD3)) / div;

			// Coordinates are rounded to whole units, and the on-segment test below runs on the
			// rounded point.
			pt.setX(Math.round(p1.getX() + ua * xD1));
			pt.setY(Math.round(p1.getY() + ua * yD1));

			xD1 = pt.getX() - p1.getX();
			xD2 = pt.getX() - p2.getX();
			yD1 = pt.getY() - p1.getY();
			yD2 = pt.getY() - p2.getY();

			double segmentLen1 = Math.sqrt(xD1 * xD1 + yD1 * yD1)
					+ Math.sqrt(xD2 * xD2 + yD2 * yD2);

			xD1 = pt.getX() - p3.getX();
			xD2 = pt.getX() - p4.getX();
			yD1 = pt.getY() - p3.getY();
			yD2 = pt.getY() - p4.getY();

			double segmentLen2 = Math.sqrt(xD1 * xD1 + yD1 * yD1)
					+ Math.sqrt(xD2 * xD2 + yD2 * yD2);

			// A point lies on a segment when its distances to both ends add up to the segment
			// length, within .01. In the example above the sums are 5+5=10 for both segments, so
			// (5,0) is returned.
			if (Math.abs(len1 - segmentLen1) > .01
					|| Math.abs(len2 - segmentLen2) > .01)
				return null;

			return pt;
		}
	}

	/**
	 * Splits path at its crossings with l1 and l2. When only one of them crosses, the second cut
	 * is the ceiling joining their P1 ends, or else the floor joining their P0 ends. With no
	 * crossing, the whole path goes in pre, and mid and post are null.
	 */
	public static PathSection createPathSection2(APath path, ALine l1, ALine l2) {

		PathSection aps = new PathSection();
		APath pre = new APath();
		APath mid = new APath();
		APath post = new APath();
		int intersections;
		boolean intSecond;
		boolean intFirst;
		ALine first = null;
		ALine second = null;
		ALine ceiling = new ALine(l1.getP1(), l2.getP1());
		ALine floor = new ALine(l1.getP0(), l2.getP0());
		boolean intersectCeiling = false;
		APoint2D ceilingIntersection = null;
		APoint2D c1 = null;

		// Get the two lines that cross over the path
		ALine la = new ALine(l1);
		ALine lb = new ALine(l2);

		if (IFact.intersects(path, la))
			first = new ALine(la);
		if (IFact.intersects(path, lb))
			if (first == null)
				first = new ALine(lb);
			else
				second = new ALine(lb);
		// intersectCeiling is set here even if the ceiling turns out not to be crossed.
		if (second == null) { // We have only one - how about ceiling or floor?
			intersectCeiling = true;
			if (IFact.intersects(path, ceiling)) {
				ArrayList<APoint2D> points = IFact.intersections(path, ceiling,
						null);
				// The last hit, in the order of path's lines, is the only ceiling hit the walk
				// below will accept.
				c1 = points.get(points.size() - 1);
				ceilingIntersection = c1;
				second = ceiling;
			}
		}
		if (second == null) // Still nothing - try the floor.
			if (IFact.intersects(path, floor))
				second = floor;

		// If there are no intersections, we're done - return the path in Pre.
		if (first == null)
			intersections = 0;
		else if (second == null)
			intersections = 1;
		else
			intersections = 2;

		if (intersections == 0) {
			aps.pre = path;
			aps.mid = null;
			aps.post = null;
			return aps;
		}

		if (intersections == 2) {
			// When the pair is swapped, the ceiling-hit filter is dropped and any crossing with
			// the new second line is accepted.
			if (!path.intersectsInOrder(first, second)) {
				ALine temp = new ALine(first);
				first = second;
				second = temp;
				ceilingIntersection = null;
			} else if (intersectCeiling)
				ceilingIntersection = c1;
		}

		// Start walking the path!
		APoint2D p1 = null;
		APoint2D p2 = null;

		int pts = path.getPointCount();
		intFirst = false;
		intSecond = false;
		int intCounted = 0;
		// pre takes each segment's start vertex before that segment is tested, so a crossing on it
		// lands after the vertex. post gets start vertices only once both crossings are counted.
		for (int cPt = 0; cPt < (pts - 1); cPt++) {
			// Construct a local line
			ALine l = new ALine(path.getPoint(cPt), path.getPoint(cPt + 1));

			// Check for intersections
			if (intCounted == 0)
				pre.addPoint(path.getPoint(cPt)); // Only add if we haven't
													// encountered an
													// intersection yet
			else if (intCounted >= 2)
				post.addPoint(path.getPoint(cPt)); // OK, we already hit the
													// second.

			// First segment/ceiling intersection?
			p1 = IFact.intersection(l, first);

			if (p1 != null && !intFirst) {
				if (!APoint2D.isEqualPoint(pre.getLastPoint(), p1))
					pre.addPoint(p1);
				mid.addPoint(p1);
				intCounted++;
				intFirst = true;
			}

			// Second segment/ceiling intersection?
			if (second != null)
				p2 = IFact.intersection(l, second);

			// Got one, and (it's the expected ceiling or this isn't a ceiling),
			// and it's not intersecting the same edge
			if ((second != null)
					&& (p2 != null)
					&& (!intSecond)
					&& ((ceilingIntersection != null && p2
							.equals(ceilingIntersection)) || (ceilingIntersection == null))
					&& (!p2.equals(p1))) {

				// p2 must differ from this segment's crossing with first, so one point where both
				// lines meet is not counted twice.
				if (!APoint2D.isEqualPoint(post.getLastPoint(), p2))
					post.addPoint(p2);
				mid.addPoint(p2);
				intCounted++;
				intSecond = true;
			}
			// Between the crossings, each segment's end vertex belongs to mid. If both crossings
			// fall on one segment, intCounted goes from 0 to 2 in one pass and mid holds only the
			// two crossing points.
			if (intCounted == 1)
				mid.addPoint(path.getPoint(cPt + 1));
		}

		// A mismatch is only logged; the split below still uses the earlier count.
		if (intCounted != intersections)
			ALog.logInfo("Problem");

		if (intersections == 1) {
			mid.addPoint(path.getPoint(pts - 1));
			aps.setPre(pre);
			aps.setMid(mid);
			aps.setPost(null);
		} else if (intersections == 2) {
			// The loop adds only start vertices to post, so the path's last vertex is appended
			// here.
			post.addPoint(path.getPoint(pts - 1));
			aps.setPre(pre);
			aps.setMid(mid);
			aps.setPost(post);
		}
		return aps;
	}
	

	/**
	 * Same three-way split, using extended copies of l1 and l2 and ALine's own intersection
	 * methods. When only one crossing is found, the crossing with the ceiling joining the P1 ends
	 * decides where the path is cut.
	 */
	public static PathSection createPathSection(APath path, ALine l1, ALine l2) {
		PathSection aps = new PathSection();
		APath pre = new APath();
		APath mid = new APath();
		APath post = new APath();

		ALine first;
		ALine second;

		// Make sure they're in order - order may differ if this is a ceiling
		// intersection.
		if (path.intersectsInOrder(l1, l2)) {
			first = new ALine(l1);
			second = new ALine(l2);
		} else {
			first = new ALine(l2);
			second = new ALine(l1);
		}

		// Construct ceiling line
		ALine ceiling = new ALine(l1.getP1(), l2.getP1());
		ceiling.extendEnds(2);

		int cIntersectIndexOnPre = 0;
		int cIntersectIndexOnMid = 0;

		// Start walking the path!
		APoint2D p1 = null;
		APoint2D p2 = null;
		APoint2D cP = null;

		int pts = path.getPointCount();
		int intersections = 0;

		first.extendEnds(2);
		second.extendEnds(2);
		
		boolean iFirst = false, iSecond = false;

		for (int cPt = 0; cPt < (pts - 1); cPt++) {
			// Construct a local line
			ALine l = new ALine(path.getPoint(cPt), path.getPoint(cPt + 1));
			l.extendEnds(2);

			// Check for intersections
			if (intersections == 0)
				pre.addPoint(path.getPoint(cPt));
			else if (intersections >= 2)
				post.addPoint(path.getPoint(cPt));

			// Check for ceiling intersection
			if (l.intersects(ceiling)) {
				// If several segments cross the ceiling, the last one wins. The indices record how
				// many points pre and mid held at that moment, which includes the crossing
				// segment's start vertex.
				cP = l.getIntersectLines(ceiling);
				cIntersectIndexOnPre = pre.getPointCount();
				cIntersectIndexOnMid = mid.getPointCount();
			}

			// First segment/ceiling intersection?
			if (l.intersects(first)&& !iFirst) {
				p1 = l.getIntersectLines(first);

				if (!APoint2D.isEqualPoint(pre.getLastPoint(), p1))
					pre.addPoint(p1);

				mid.addPoint(p1);
				intersections++;
				iFirst = true;
			}

			// Second segment/ceiling intersection?
			if (l.intersects(second)&& !iSecond) {
				p2 = l.getIntersectLines(second);

				if (!APoint2D.isEqualPoint(post.getLastPoint(), p2))
					post.addPoint(p2);

				mid.addPoint(p2);
				intersections++;
				iSecond = true;
			}
			if (intersections == 1)
				mid.addPoint(path.getPoint(cPt + 1));
		}

		// If it's intersected once only, we really just have triggered the
		// ceiling either in Pre or Mid.
		// We need to split the portion off.
		if (intersections == 1) {
			// Did have a ceiling intersection?
			if (cP == null) {
				aps.setMid(null);
			} else {
				// Here the ceiling is met after first: mid is cut at cP and everything after it
				// moves to post.
				if (path.intersectsInOrder(first, ceiling)) {
					// Didn't make it through the ceiling - have to back up a
					// bit.
					aps.setPre(pre);
					// Push last points - could be last piece, could be
					// everything from ceiling to end.
					post.addPoint(cP);
					for (int ptIndex = cIntersectIndexOnMid; ptIndex < mid
							.getPointCount(); ptIndex++)
						post.addPoint(mid.getPoint(ptIndex));
					aps.setPost(post);
					// Pare mid back to ceiling.
					APath newMid = new APath();
					newMid.addPoint(mid.getFirstPoint());
					for (int ptIndex = 0; ptIndex < cIntersectIndexOnMid; ptIndex++)
						newMid.addPoint(mid.getPoint(ptIndex));
					newMid.addPoint(cP);
					aps.setMid(newMid);
				} else {
					// Ceiling intercepted a segment on the pre side - need to
					// pull the ceiling intersection to the pre side
					APath newPre = new APath();
					// Example: the ceiling is crossed on segment 2-3 before any first crossing.
					// pre then held vertices 0, 1 and 2, so the index is 3 and newPre is v0, v1,
					// v2, cP.
					for (int ptIndex = 0; ptIndex < cIntersectIndexOnPre; ptIndex++)
						newPre.addPoint(pre.getPoint(ptIndex));
					newPre.addPoint(cP);
					aps.setPre(newPre);
					// The rest of pre, from the ceiling on, becomes the mid
					APath newMid = new APath();
					newMid.addPoint(cP);
					for (int ptIndex = cIntersectIndexOnPre; ptIndex < pre
							.getPointCount(); ptIndex++)
						newMid.addPoint(pre.getPoint(ptIndex));
					aps.setMid(newMid);
					// The old mid becomes the post
					aps.setPost(mid);
				}
			}
		} else if (intersections == 2) {
			post.addPoint(path.getPoint(pts - 1));
			aps.setPre(pre);
			aps.setMid(mid);
			aps.setPost(post);
		} else {
			// No crossing: the whole path goes in pre.
			aps.setPre(path);
			aps.setMid(null);
			aps.setPost(null);
		}

		return aps;
	}

	protected enum SectionState {
		Pre, Mid, Post
	};
}
