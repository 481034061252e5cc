/*
 * A cubic Bezier curve held as four points, each wrapped in a new APoint2D when the curve is
 * built, moved or transformed. pointAt evaluates the curve in Bernstein form, and toPolyLine
 * samples it at evenly spaced parameters. The bounds and the polygon form both come from a
 * POLY_STEPS sampling, so they follow the sampled points rather than the exact curve.
 */
package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;

/**
 * A cubic Bezier curve from start to end with control points C1 and C2.
 */
public class ABezierCurve extends AGeom {
	private static final long serialVersionUID = 1L;

	/** Segments of the polyline form. */
	static final int POLY_STEPS = 16;

	protected APoint2D mStart;
	protected APoint2D mC1;
	protected APoint2D mC2;
	protected APoint2D mEnd;

	public ABezierCurve(APoint2D start, APoint2D c1, APoint2D c2, APoint2D end) {
		mStart = new APoint2D(start);
		mC1 = new APoint2D(c1);
		mC2 = new APoint2D(c2);
		mEnd = new APoint2D(end);
	}

	public APoint2D getStart() {
		return mStart;
	}

	public APoint2D getC1() {
		return mC1;
	}

	public APoint2D getC2() {
		return mC2;
	}

	public APoint2D getEnd() {
		return mEnd;
	}

	public ABezierCurve transformBezierCurve(AffineTransform t) {
		// An affine map keeps the Bezier form, so mapping the four points maps the whole curve
		// exactly.
		return new ABezierCurve(mStart.transform(t), mC1.transform(t), mC2.transform(t), mEnd.transform(t));
	}

	/**
	 * Bernstein weights sum to 1: t = 0 gives the start, t = 1 the end, and t = 0.5 weighs the
	 * four points 1/8, 3/8, 3/8, 1/8.
	 */
	APoint2D pointAt(double t) {
		double u = 1 - t;
		double a = u * u * u, b = 3 * u * u * t, c = 3 * u * t * t, d = t * t * t;
		return new APoint2D(a * mStart.getX() + b * mC1.getX() + c * mC2.getX() + d * mEnd.getX(),
				a * mStart.getY() + b * mC1.getY() + c * mC2.getY() + d * mEnd.getY());
	}

	/**
	 * The curve as an open chain of points.
	 */
	public APolyline toPolyLine(int steps) {
		APolyline p = new APolyline();
		for (int i = 0; i <= steps; i++) {
			// The cast makes the division fractional; integer division would put every point but
			// the last at the start.
			p.addPoint(pointAt((double) i / steps));
		}
		return p;
	}

	@Override
	public Shape getAwtShape() {
		return new CubicCurve2D.Double(mStart.getX(), mStart.getY(), mC1.getX(), mC1.getY(), mC2.getX(), mC2.getY(), mEnd.getX(), mEnd.getY());
	}

	@Override
	public ARect getBounds() {
		// The box encloses the 17 sampled points, not the control points, so it tracks the curve,
		// not its control polygon.
		return toPolyLine(POLY_STEPS).getBounds();
	}

	@Override
	public AGeom transform(AffineTransform t) {
		return transformBezierCurve(t);
	}

	@Override
	public APolygon toPoly() {
		return toPolyLine(POLY_STEPS).toPoly();
	}

	@Override
	public ABezierCurve copy() {
		return new ABezierCurve(mStart, mC1, mC2, mEnd);
	}

	@Override
	public void moveBy(long dx, long dy) {
		mStart = mStart.add(dx, dy);
		mC1 = mC1.add(dx, dy);
		mC2 = mC2.add(dx, dy);
		mEnd = mEnd.add(dx, dy);
	}

	@Override
	public double getArea() {
		// An open curve encloses no area.
		return 0;
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%s, %s, %s, %s)", ABezierCurve.class.getName(), mStart.getAsStringArg(), mC1.getAsStringArg(),
				mC2.getAsStringArg(), mEnd.getAsStringArg());
	}
}
