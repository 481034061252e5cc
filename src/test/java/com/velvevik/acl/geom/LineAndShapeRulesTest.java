/*
 * Checks the geometry rules of ALine, APath and APolygon: whether lines meet or properly cross,
 * where a perpendicular lands on a segment, the band a path of a given width covers, and what lies
 * inside a polygon.
 */
package com.velvevik.acl.geom;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Crossing and distance rules the routers and checks count on.
 */
class LineAndShapeRulesTest {

	@Test
	void sharedEndIntersectsButDoesNotCross() {
		ALine a = new ALine(0, 0, 10, 10);
		ALine b = new ALine(10, 10, 20, 0);
		ALine c = new ALine(0, 10, 10, 0);
		assertTrue(a.intersects(b));
		// The only shared point of a and b is (10,10), an end of both, so they intersect but do
		// not cross.
		assertFalse(a.crossIntersects(b));
		assertTrue(a.crossIntersects(c));
		// Line a is y = x and line c is y = 10 - x, so they meet where x = 10 - x, at (5,5).
		assertEquals(new APoint2D(5, 5), a.getIntersectLines(c));
		// The line y = x + 1 runs parallel to a, so there is no intersection point.
		assertNull(a.getIntersectLines(new ALine(0, 1, 10, 11)));
	}

	@Test
	void distanceToPointEndsOnTheSegment() {
		ALine seg = new ALine(0, 0, 100, 0);
		// The perpendicular from (30,40) lands at (30,0) on the segment and is 40 long.
		ALine d = seg.distanceToPoint(new APoint2D(30, 40));
		assertEquals(new APoint2D(30, 0), d.getP1());
		assertEquals(40, d.getLength());
		// The point (130,40) lies past the end (100,0), so the distance is measured to that end:
		// sqrt(30² + 40²) = 50.
		assertEquals(50, seg.distance(new APoint2D(130, 40)));
		assertEquals(0.0, new ALine(0, 0, 0, 10).getAngle() - 90.0, 1e-9);
	}

	@Test
	void pathCoversItsWidthAndPolygonItsInside() {
		APath p = new APath(10, new APoint2D(0, 0), new APoint2D(100, 0));
		// A width of 10 covers 5 on each side of the centre line, so y = 5 is on the edge and y =
		// 6 is outside.
		assertTrue(p.intersects(new APoint2D(50, 5)));
		assertFalse(p.intersects(new APoint2D(50, 6)));
		assertTrue(p.intersects(new APoint2D(104, 0)), "square ends reach half the width past the end");
		p.setStyle(APath.ExtStyle.NONE);
		assertFalse(p.intersects(new APoint2D(104, 0)));

		APolygon tri = new APolygon(new APoint2D[] { new APoint2D(0, 0), new APoint2D(10, 0), new APoint2D(0, 10) });
		assertTrue(tri.pointInside(new APoint2D(2, 2)));
		assertTrue(tri.pointInside(new APoint2D(5, 5)), "on an edge");
		assertFalse(tri.pointInside(new APoint2D(6, 6)));
		// The right triangle has legs of 10, so its area is 10 * 10 / 2 = 50.
		assertEquals(50.0, tri.getArea(), 1e-9);
		// The hypotenuse is x + y = 10, so the corner (5,5) touches it and the corner (6,6) lies
		// beyond it.
		assertTrue(tri.intersects(new ARect(5, 5, 20, 20)));
		assertFalse(tri.intersects(new ARect(6, 6, 20, 20)));
	}
}
