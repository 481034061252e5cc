package com.velvevik.acl.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Which edges count: intersects and contains(point) include the edges, contains(rect) needs the
 * other rectangle strictly inside. Placement clearances rest on this (grow by clearance - 1, then
 * contains / intersects), as do the pad overlap checks (shrink by 1 so touching is no overlap).
 */
class RectRulesTest {

	@Test
	void touchingCountsAsIntersectingButNotAsOverlap() {
		ARect a = new ARect(0, 0, 10, 10);
		ARect b = new ARect(10, 0, 20, 10);
		assertTrue(a.intersects(b));
		assertFalse(a.overlaps(b));
		assertFalse(a.expandBy(-1L).intersects(b.expandBy(-1L)));
		assertTrue(a.contains(new APoint2D(10, 5)));
		assertFalse(a.contains(new APoint2D(11, 5)));
	}

	@Test
	void clearanceCheckByGrowingOneLess() {
		ARect parent = new ARect(0, 0, 100, 100);
		long clearance = 5;
		ARect atClearance = new ARect(5, 5, 20, 20);
		ARect tooClose = new ARect(4, 5, 20, 20);

		ARect chk = new ARect(atClearance);
		chk.grow(clearance - 1);
		assertTrue(parent.contains(chk));
		chk = new ARect(tooClose);
		chk.grow(clearance - 1);
		assertFalse(parent.contains(chk));
		assertTrue(parent.inOrOnRect(chk));

		ARect neighbour = new ARect(25, 5, 40, 20);
		chk = new ARect(atClearance);
		chk.grow(clearance - 1);
		assertFalse(chk.intersects(neighbour));
		chk = new ARect(6, 5, 21, 20);
		chk.grow(clearance - 1);
		assertTrue(chk.intersects(neighbour));
	}

	@Test
	void unionOfBoundsStartsFromAFaultyRect() {
		ARect none = List.<ARect>of().stream().collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);
		assertFalse(none.isNormal());
		ARect u = List.of(new ARect(0, 0, 1, 1), new ARect(5, -3, 6, 2)).stream()
				.collect(ARect::createAFaultyRect, ARect::expand, ARect::expand);
		assertEquals(new ARect(0, -3, 6, 2), u);
	}

	@Test
	void expandByEdgesChangesInPlaceOtherFormsCopy() {
		ARect r = new ARect(-100, 0, 100, 10);
		r.expandBy(10, 1, 2, 3);
		assertEquals(new ARect(-110, -1, 102, 13), r);
		ARect g = r.expandBy(5L);
		assertEquals(new ARect(-110, -1, 102, 13), r);
		assertEquals(new ARect(-115, -6, 107, 18), g);
	}
}
