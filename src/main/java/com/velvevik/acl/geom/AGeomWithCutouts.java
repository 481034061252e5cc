/*
 * Represents an outer shape minus one cutout shape, where a null cutout means no hole. Bounds and
 * the polygon form come from the outer shape alone, while the AWT shape subtracts the cutout and
 * the area subtracts its area, floored at zero. Point tests drop only the inside of the hole, so
 * the cutout's edge still belongs to the shape. copy, transform and moveBy handle both parts
 * together; the constructor and getters share the given objects.
 */
package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

/**
 * An outer shape with holes: it covers what the outer shape covers and the cutout does not.
 * Points on the edge of a hole still belong to the shape.
 */
public class AGeomWithCutouts extends AGeom {
	private static final long serialVersionUID = 1L;

	protected AGeom mOuter;
	protected AGeom mCutout;

	public AGeomWithCutouts(AGeom outer, AGeom cutout) {
		mOuter = outer;
		mCutout = cutout;
	}

	public AGeom getOuter() {
		return mOuter;
	}

	public AGeom getCutout() {
		return mCutout;
	}

	boolean inHole(APoint2D p) {
		if (mCutout == null || !mCutout.intersects(p)) {
			return false;
		}
		// With toEdge true the line runs to the nearest cutout edge point, so length zero means p
		// is on the edge and is kept; a null line counts as inside the hole.
		ALine l = mCutout.distanceToPoint(p, true);
		return l == null || l.getLengthD() > 0;
	}

	@Override
	public boolean intersects(APoint2D p) {
		return mOuter.intersects(p) && !inHole(p);
	}

	@Override
	public boolean intersects(AGeom g) {
		if (!mOuter.intersects(g)) {
			return false;
		}
		if (mCutout == null) {
			return true;
		}
		// The Area intersection catches any overlap with real area.
		Area a = new Area(getAwtShape());
		a.intersect(new Area(g.getAwtShape()));
		if (!a.isEmpty()) {
			return true;
		}
		// a shape with no area inside, or one touching an edge only
		return !inHole(g.getBounds().center()) || mOuter.distance(g, true) == 0;
	}

	@Override
	public ARect getBounds() {
		return mOuter.getBounds();
	}

	@Override
	public AGeomWithCutouts transform(AffineTransform t) {
		return new AGeomWithCutouts(mOuter.transform(t), mCutout == null ? null : mCutout.transform(t));
	}

	@Override
	public APolygon toPoly() {
		// The hole is left out here, so generic answers built on toPoly treat it as filled.
		return mOuter.toPoly();
	}

	@Override
	public Shape getAwtShape() {
		Area a = new Area(mOuter.getAwtShape());
		if (mCutout != null) {
			a.subtract(new Area(mCutout.getAwtShape()));
		}
		return a;
	}

	@Override
	public double getArea() {
		// Outer area 100 with a cutout of 30 gives 70; the max keeps a larger cutout from giving a
		// negative area.
		return Math.max(0, mOuter.getArea() - (mCutout == null ? 0 : mCutout.getArea()));
	}

	@Override
	public AGeom copySimplestGeom() {
		// Without a hole the shape reduces to the outer shape's simplest form.
		return mCutout == null ? mOuter.copySimplestGeom() : copy();
	}

	@Override
	public AGeomWithCutouts copy() {
		return new AGeomWithCutouts(mOuter.copy(), mCutout == null ? null : mCutout.copy());
	}

	@Override
	public void moveBy(long dx, long dy) {
		mOuter.moveBy(dx, dy);
		if (mCutout != null) {
			mCutout.moveBy(dx, dy);
		}
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%s, %s)", AGeomWithCutouts.class.getName(), mOuter.getAsStringArg(),
				mCutout == null ? "null" : mCutout.getAsStringArg());
	}
}
