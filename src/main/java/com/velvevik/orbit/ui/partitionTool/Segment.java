/*
 * Represents an undirected segment by storing a line and its reverse, so equality, hashing and
 * containment ignore direction. Overlap tests only succeed for two horizontal lines with the same
 * y or two vertical lines with the same x; each line is reduced to a low/high interval on the
 * shared axis and the intervals are compared. newSegmentsFromSortedJoints collects the distinct
 * endpoints of a group of overlapping segments and sorts them by x then y.
 * segmentsFromAny2NeighboringPoints then turns each consecutive pair of those points into a new
 * segment. xorJoin merges two same-orientation segments that share an endpoint.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Segment {
	// Get all sides of this segment
	public Stream<ALine> getSides() {
		// Yields both directions, so each physical segment appears twice.
		return Stream.of(mSide, mTwinSide);
	}

	// The side as given, and the same side in the reverse direction.
	ALine mSide;
	ALine mTwinSide;

	/**
	 * Every constructor builds the twin by swapping the endpoints; equals, hashCode and contains
	 * rely on that pair.
	 */
	public Segment(APoint2D p1, APoint2D p2) {
		mSide = new ALine(p1, p2);
		mTwinSide = new ALine(p2, p1);
	}

	public Segment(ALine l) {
		mSide = l;
		mTwinSide = new ALine(l.getLastPoint(), l.getFirstPoint());
	}

	public Segment(long x1, long y1, long x2, long y2) {
		mSide = new ALine(x1, y1, x2, y2);
		mTwinSide = new ALine(x2, y2, x1, y1);
	}

	public boolean contains(ALine side) {
		// Matches the given line in either direction.
		return mSide.equals(side) || mTwinSide.equals(side);
	}

	public APoint2D getFirstPoint() {
		return mSide.getFirstPoint();
	}
	public APoint2D getLastPoint() {
		return mSide.getLastPoint();
	}

	public APoint2D getP0() { return mSide.getFirstPoint(); }
	public APoint2D getP1() { return mSide.getLastPoint(); }

	public boolean endsWith(APoint2D pt) {
		return getFirstPoint().equals(pt) || getLastPoint().equals(pt);
	}

	public boolean isHorizontal() {
		return mSide.isHorizontal();
	}

	public boolean isVertical() {
		return mSide.isVertical();
	}

	public boolean sameOrientation(Segment other) {
		return (mSide.isHorizontal() && other.mSide.isHorizontal()) || (mSide.isVertical() && other.mSide.isVertical());
	}

	/**
	 * Each ALine is tested against this segment's given side only.
	 */
	public boolean isOrientedOverlappedWithAny(List<ALine> others) {
		return others.stream().anyMatch(this::overlapsAndSameOrientation);
	}

	public boolean overlapsAndSameOrientation(Segment other) {
		return overlapsAndSameOrientation(mSide, other.mSide);
	}

	public boolean overlapsAndSameOrientation(ALine otherSide) {
		return overlapsAndSameOrientation(mSide, otherSide);
	}

    private boolean horizontalLinesWithSameY(ALine l0, ALine l1) {
        // Only the first points' y values are compared once both lines are horizontal.
        return l0.isHorizontal() && l1.isHorizontal() && l0.getFirstPoint().getY() == l1.getFirstPoint().getY();
    }

    private boolean verticalLinesWithSameX(ALine l0, ALine l1) {
        return l0.isVertical() && l1.isVertical() && l0.getFirstPoint().getX() == l1.getFirstPoint().getX();
    }

	private boolean overlapsAndSameOrientation(ALine l0, ALine l1) {
		if (horizontalLinesWithSameY(l0, l1)) {
			return overlaps(l0.getFirstPoint().getX(), l0.getLastPoint().getX(),
							l1.getFirstPoint().getX(), l1.getLastPoint().getX());
		} else if (verticalLinesWithSameX(l0, l1)) {
			return overlaps(l0.getFirstPoint().getY(), l0.getLastPoint().getY(),
							l1.getFirstPoint().getY(), l1.getLastPoint().getY());
		}
		return false;
	}

	/**
	 * Sorts each pair into low/high so line direction doesn't matter, then tests closed intervals;
	 * touching ends count, e.g. [0,5] and [5,9] gives 5 <= 5, true.
	 */
	private boolean overlaps(long l1, long h1, long l2, long h2) {
		long t = l1;
		l1 = Math.min(t, h1);
		h1 = Math.max(t, h1);

		t = l2;
		l2 = Math.min(t, h2);
		h2 = Math.max(t, h2);

		// Whichever interval starts later must start no later than the other one ends.
		if (l2 >= l1) {
			return l2 <= h1;
		} else {
			return l1 <= h2;
		}
	}

	public boolean overlapsByMoreThan1Point(Segment other) {
		ALine l0 = mSide;
		ALine l1 = other.mSide;

		// Consider if each segment is just a point!
		if (l0.getFirstPoint().equals(l0.getLastPoint()) || l1.getFirstPoint().equals(l1.getLastPoint())) {
			return false;
		}

		if (l0.isHorizontal() && l1.isHorizontal()) {
			if (l0.getFirstPoint().getY() == l1.getFirstPoint().getY()) {
				return overlapsByMoreThan1Point(l0.getFirstPoint().getX(), l0.getLastPoint().getX(),
						  						l1.getFirstPoint().getX(), l1.getLastPoint().getX());
			}
		} else if (l0.isVertical() && l1.isVertical()) {
			if (l0.getFirstPoint().getX() == l1.getFirstPoint().getX()) {
				return overlapsByMoreThan1Point(l0.getFirstPoint().getY(), l0.getLastPoint().getY(),
												l1.getFirstPoint().getY(), l1.getLastPoint().getY());
			}
		}
		return false;
	}

	/**
	 * Same as overlaps but strict: [0,5] and [5,9] gives 5 < 5, false, while [0,5] and [3,9] gives
	 * 3 < 5, true.
	 */
	private boolean overlapsByMoreThan1Point(long l1, long h1, long l2, long h2) {
		long t = l1;
		l1 = Math.min(t, h1);
		h1 = Math.max(t, h1);

		t = l2;
		l2 = Math.min(t, h2);
		h2 = Math.max(t, h2);

		if (l2 >= l1) {
			return l2 < h1;
		} else {
			return l1 < h2;
		}
	}


	/**
	 * joints must be non-empty, since get(0) throws otherwise. For [A,B,C] the loop builds (A,A),
	 * (A,B), (B,C). distinct() then drops duplicates in either direction.
	 */
	public static List<Segment> segmentsFromAny2NeighboringPoints(List<APoint2D> joints) {
		List<Segment> newSegments = new LinkedList<>();
		APoint2D beginPoint = joints.get(0);
		for (APoint2D p: joints) {
			newSegments.add(new Segment(beginPoint, p));
			beginPoint = p;
		}
		// first segment is bogus
		newSegments.remove(0);
		return newSegments.stream().distinct().collect(Collectors.toList());
	}


	// A group of overlapped segments is divided into several segments by end points.
	public static List<Segment> newSegmentsFromSortedJoints(List<Segment> overlappedSegments) {
		// Get a sorted joint list
		List<APoint2D> joints = overlappedSegments
				.stream()
				.flatMap(os -> Stream.of(os.getFirstPoint(), os.getLastPoint()))
				.distinct()
				.sorted((p1, p2) -> {
					// Orders by x, then by y for equal x, so points on one horizontal or vertical
					// line come out in order along it.
					return p1.getX() == p2.getX() ? Long.compare(p1.getY(), p2.getY()) : Long.compare(p1.getX(), p2.getX());
				})
				.collect(Collectors.toList());

		return segmentsFromAny2NeighboringPoints(joints);
	}

	/**
	 * Returns false for a point that isn't an endpoint. Any segment that isn't horizontal is
	 * compared by y.
	 */
	boolean isAtSmallerEnd(APoint2D p) {
		if (!(p.equals(getP0()) || p.equals(getP1()))) {
			return false;
		}

		if (isHorizontal()) {
			return p.getX() <= getP0().getX() && p.getX() <= getP1().getX();
		} else {
			return p.getY() <= getP0().getY() && p.getY() <= getP1().getY();
		}
	}

	/**
	 * Returns the segment between the two endpoints that aren't shared, e.g. (0,0)-(2,0) and
	 * (2,0)-(5,0) give (0,0)-(5,0). It returns null when no endpoint is shared and throws on
	 * differing orientation.
	 */
	public Segment xorJoin(Segment other) {
		if (! sameOrientation(other)) {
			throw new IllegalArgumentException("The two segments must be of the same orientation!");
		}

		APoint2D b0 = getFirstPoint();
		APoint2D e0 = getLastPoint();
		APoint2D b1 = other.getFirstPoint();
		APoint2D e1 = other.getLastPoint();
		if (b0.equals(b1)) {
			return new Segment(e0, e1);
		} else if (b0.equals(e1)) {
			return new Segment(e0, b1);
		} else if (e0.equals(b1)) {
			return new Segment(b0, e1);
		} else if (e0.equals(e1)) {
			return new Segment(b0, b1);
		}
		return null;
	}

	/**
	 * Unlike xorJoin, differing orientation gives null instead of an exception.
	 */
	public Segment join(Segment s1) {
		if (sameOrientation(s1)) {
			return xorJoin(s1);
		}
		return null;
	}

	/**
	 * Orders by x+y of P0, then by x+y of P1; P0 (1,2) weighs 3. Unequal segments with equal
	 * weights also give 0.
	 */
	public int compareTo(Segment o) {
		if (equals(o)) {
			return 0;
		}

		long w0 = getP0().getX() + getP0().getY();
		long w1 = getP1().getX() + getP1().getY();
		long ow0 = o.getP0().getX() + o.getP0().getY();
		long ow1 = o.getP1().getX() + o.getP1().getY();

		if (w0 == ow0) {
			return Long.compare(w1, ow1);
		} else {
			return Long.compare(w0, ow0);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof Segment)) {
			return false;
		}

		Segment other = (Segment) obj;
		ALine otherLine = other.mSide;
		// The other's given side is checked against both of ours, so A-B equals B-A.
		return mSide.equals(otherLine) || mTwinSide.equals(otherLine);
	}

	@Override
	public int hashCode() {
		// The sum is the same for A-B and B-A because the two sides swap, which keeps it
		// consistent with equals.
		return mSide.hashCode() + mTwinSide.hashCode();
	}

	@Override
	public String toString() {
		return String.format("Segment[%s - %s]", getP0(), getP1());
	}
}
