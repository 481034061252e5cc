/*
 * Checks how placement transforms act: the mirror is applied first, then a clockwise rotation,
 * then the offset. It also checks that a child placement composes with its parent's placement and
 * that an inverse undoes it. The remaining checks cover normalizing rotations, mapping a compass
 * side to a rotation and back, and transforming points, rects, paths and circles.
 */
package com.velvevik.acl.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.ATransformUtil;

/**
 * Placement transforms: mirror (x to -x) first, then rotation in degrees clockwise, then the
 * offset; an inverse undoes a placement; shapes come back as the same kind.
 */
class TransformRulesTest {

	@Test
	void rotationTurnsClockwiseAfterMirrorThenOffsets() {
		AffineTransform t = ATransformUtil.createTransform(100L, 0L, 90f, false);
		// Turning 90 degrees clockwise sends (x,y) to (y,-x), so (10,0) becomes (0,-10), and the
		// offset then gives (100,-10).
		assertEquals(new APoint2D(100, -10), new APoint2D(10, 0).transform(t));

		AffineTransform m = ATransformUtil.createTransform(100L, 0L, 90f, true);
		// The mirror turns (10,0) into (-10,0), the clockwise turn gives (0,10), and the offset
		// gives (100,10).
		assertEquals(new APoint2D(100, 10), new APoint2D(10, 0).transform(m));
	}

	@Test
	void placementsComposeAndInvert() {
		ATransform child = ATransformUtil.createTransform(10L, 0L, 90f, false);
		ATransform parent = ATransformUtil.createTransform(0L, 0L, 90f, true);
		ATransform world = child.within(parent);
		// inside a mirrored parent a clockwise turn runs counterclockwise: 90 - 90 = 0
		assertEquals(0f, world.getRotate(), 0.001);
		assertTrue(world.getMirror());
		// The child's (10,0) offset is mirrored to (-10,0) and then turned by the parent, so the
		// child's origin lands at (0,10).
		assertEquals(new APoint2D(-10, 0).transform(ATransformUtil.createTransform(0L, 0L, 90f, false)), new APoint2D(0, 0).transform(world));

		APoint2D p = new APoint2D(7, 3);
		// Applying the inverse after the composed placement must return the original point
		// exactly.
		APoint2D back = p.transform(world).transform(ATransformUtil.inverse(world));
		assertEquals(p, back);

		ATransform t = new ATransform();
		t.setLoc(5, 6);
		t.setRotate(270);
		t.setMirror(true);
		assertEquals(270f, t.getRotate(), 0.001);
		assertTrue(t.getMirror());
		assertEquals(new APoint2D(5, 6), t.getLoc());
		// A rotation of -90 degrees is brought into range as 270.
		assertEquals(270f, ATransformUtil.normRot(-90f), 0.001);
	}

	@Test
	void sideRotationsRoundTrip() {
		// an item standing on the south side is unrotated; W, N, E follow clockwise
		assertEquals(90f, AGeomUtil.CompassDir.W.getDirRotation());
		for (AGeomUtil.CompassDir side : AGeomUtil.CompassDir.values()) {
			// Each side's rotation must map back to that same side.
			assertEquals(side, AGeomUtil.getEminatingDir(side.getDirRotation()));
		}
		// A rotation of -270 normalizes to 90, which is W's rotation.
		assertEquals(AGeomUtil.CompassDir.W, AGeomUtil.getEminatingDir(-270f));
	}

	@Test
	void shapesKeepTheirKindUnderTransform() {
		AffineTransform quarter = ATransformUtil.createTransform(0L, 0L, 90f, false);
		// A clockwise quarter turn sends the corner (40,10) to (10,-40), so the 40 x 10 rect
		// becomes the 10 x 40 rect from (0,-40) to (10,0).
		ARect r = new ARect(0, 0, 40, 10).transform(quarter);
		assertEquals(10, r.width());
		assertEquals(40, r.height());
		assertEquals(new ARect(0, -40, 10, 0), r);

		APath path = new APath(6, new APoint2D(0, 0), new APoint2D(100, 0));
		// A translation moves the points of the path but keeps its width.
		APath moved = path.transform(AffineTransform.getTranslateInstance(5, 5));
		assertEquals(6, moved.getWidth());
		assertEquals(new APoint2D(105, 5), moved.getLastPoint());
		assertEquals(new APoint2D(100, 0), path.getLastPoint(), "the original path is unchanged");

		ACircle c = new ACircle(10, 0, 5).transform(quarter);
		// The centre moves from (10,0) to (0,-10), and the radius stays 5.
		assertEquals(new APoint2D(0, -10), c.getC());
		assertEquals(5, c.getR());
	}
}
