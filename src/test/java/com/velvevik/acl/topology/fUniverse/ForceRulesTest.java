package com.velvevik.acl.topology.fUniverse;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.geom.ARect;

/**
 * The force universe's springs: a clearance spring pushes its ends apart only while they are too
 * close; an enclosure pushes a particle back toward its rectangle only once it is outside.
 */
class ForceRulesTest {

	@Test
	void clearanceSpringPushesApartOnlyWhenTooClose() {
		AParticle<String, String> a = new AParticle<>("a", 0, 0, 0, 1, 1, 1, true);
		AParticle<String, String> b = new AParticle<>("b", 0, 100, 0, 1, 1, 1, true);
		ClearanceSpring<String, String> s = new ClearanceSpring<>(150, 0, a, b, 0);
		a.springs().add(s);
		b.springs().add(s);
		assertTrue(a.forceVector().getY() < 0, "a is pushed away from b");
		assertTrue(b.forceVector().getY() > 0, "b is pushed away from a");

		b.p.y = 200;
		assertTrue(a.forceVector().isZeroLength());
	}

	@Test
	void enclosurePushesBackOnlyFromOutside() {
		AParticle<String, String> a = new AParticle<>("a", 10, 10, 0, 1, 1, 1, true);
		RectEnclosureSpring<String, String> box = new RectEnclosureSpring<>(new ARect(0, 0, 10, 10), a);
		assertTrue(box.forceVector(a).isZeroLength(), "on the edge");
		a.p.x = 11;
		a.p.y = -1;
		AForceVector v = box.forceVector(a);
		assertEquals(-1.0, v.getX());
		assertEquals(1.0, v.getY());
	}
}
