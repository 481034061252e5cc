/*
 * A filled disk given by a center and a long radius, with polygon approximations, point and shape
 * hit tests, closest-point queries and affine transforms. RoundDirection offers three ways to turn
 * a computed double into a database unit.
 */
package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

/**
 * A circle (a filled disk) around center C with radius R.
 */
public class ACircle extends AGeom {
	private static final long serialVersionUID = 1L;

	/**
	 * How a computed coordinate is rounded to database units.
	 */
	public enum RoundDirection {
		CLOSEST, DOWN, UP;

		/**
		 * For 2.5: CLOSEST gives 3, DOWN 2, UP 3; for -2.5: CLOSEST gives -2, DOWN -3, UP -2.
		 */
		public long round(double v) {
			switch (this) {
				case DOWN:
					return (long) Math.floor(v);
				case UP:
					return (long) Math.ceil(v);
				default:
					return Math.round(v);
			}
		}
	}

	/** Number of sides of the polygon form. */
	public static final int DEFAULT_POLY_SIDES = 32;

	protected APoint2D mC;
	protected long mR;

	public ACircle() {
		mC = new APoint2D();
	}

	public ACircle(long x, long y, long r) {
		mC = new APoint2D(x, y);
		mR = r;
	}

	public ACircle(APoint2D c, long r) {
		mC = new APoint2D(c);
		mR = r;
	}

	public ACircle(ACircle c) {
		this(c.mC, c.mR);
	}

	public APoint2D getC() {
		return mC;
	}

	public void setC(APoint2D c) {
		mC = new APoint2D(c);
	}

	public void setCenter(long x, long y) {
		mC = new APoint2D(x, y);
	}

	public long getR() {
		return mR;
	}

	public void setR(long r) {
		mR = r;
	}

	public long getD() {
		return 2 * mR;
	}

	/**
	 * The regular polygon with n vertices on the circle, counterclockwise from angle 0.
	 */
	public APolygon toPoly(int n) {
		APolygon p = new APolygon();
		for (int i = 0; i < n; i++) {
			// Vertex i lies at angle 2πi/n; with n = 4 and R = 10 about the origin, the vertices
			// lie at (10,0), (0,10), (-10,0) and (0,-10).
			double a = 2 * Math.PI * i / n;
			p.addPoint(new APoint2D(mC.getX() + mR * Math.cos(a), mC.getY() + mR * Math.sin(a)));
		}
		return p;
	}

	/**
	 * As toPoly(n), with the first vertex repeated at the end.
	 */
	public APolygon toClosedPoly(int n) {
		APolygon p = toPoly(n);
		// For n ≤ 0, toPoly returns no points, so there is nothing to repeat.
		if (p.getPointCount() > 0) {
			p.addPoint(p.getPoint(0));
		}
		return p;
	}

	@Override
	public APolygon toPoly() {
		return toPoly(DEFAULT_POLY_SIDES);
	}

	@Override
	public boolean intersects(APoint2D p) {
		double dx = p.getX() - mC.getX();
		double dy = p.getY() - mC.getY();
		// Squared distances avoid a sqrt; casting before the multiply keeps R² out of long
		// arithmetic.
		return dx * dx + dy * dy <= (double) mR * mR;
	}

	@Override
	public boolean intersects(AGeom g) {
		if (g instanceof ACircle) {
			ACircle c = (ACircle) g;
			// Circles meet when their centers are no farther apart than the sum of the radii;
			// radii 3 and 4 with centers 7 apart just touch.
			return Math.hypot(c.mC.getX() - mC.getX(), c.mC.getY() - mC.getY()) <= mR + c.mR;
		}
		if (g instanceof ARect) {
			return ((ARect) g).distance(mC) <= mR;
		}
		// For other shapes: reject on disjoint boxes, accept when g holds the center, else test
		// g's nearest edge point against R.
		if (g == null || !getBounds().intersects(g.getBounds())) {
			return false;
		}
		if (g.intersects(mC)) {
			return true;
		}
		ALine l = g.distanceToPoint(mC, true);
		return l != null && l.getLengthD() <= mR;
	}

	@Override
	public ALine distanceToPoint(APoint2D p, boolean toEdge) {
		double d = Math.hypot(p.getX() - mC.getX(), p.getY() - mC.getY());
		if (!toEdge && d <= mR) {
			return new ALine(p, p);
		}
		// At the center every direction is equally close, so the +x point is taken.
		if (d == 0) {
			return new ALine(p, new APoint2D(mC.getX() + mR, mC.getY()));
		}
		// Scales p − C onto the circle: C (0,0), R 5, p (10,0) gives f = 0.5 and the point (5,0).
		double f = mR / d;
		return new ALine(p, new APoint2D(mC.getX() + (p.getX() - mC.getX()) * f, mC.getY() + (p.getY() - mC.getY()) * f));
	}

	@Override
	public ARect getBounds() {
		return new ARect(mC.getX() - mR, mC.getY() - mR, mC.getX() + mR, mC.getY() + mR);
	}

	/**
	 * The center transformed; the radius scaled by the transform's scale.
	 */
	@Override
	public ACircle transform(AffineTransform t) {
		if (t == null) {
			return copy();
		}
		// A uniform scale s has determinant s², so the radius is multiplied by s; a scale of 2
		// doubles it.
		double scale = Math.sqrt(Math.abs(t.getDeterminant()));
		return new ACircle(mC.transform(t), Math.round(mR * scale));
	}

	@Override
	public ACircle copy() {
		return new ACircle(this);
	}

	@Override
	public void moveBy(long dx, long dy) {
		mC = mC.add(dx, dy);
	}

	public void moveBy(APoint2D d) {
		moveBy(d.getX(), d.getY());
	}

	@Override
	public double getArea() {
		return Math.PI * mR * mR;
	}

	@Override
	public Shape getAwtShape() {
		return new Ellipse2D.Double(mC.getX() - mR, mC.getY() - mR, 2.0 * mR, 2.0 * mR);
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%dL, %dL, %dL)", ACircle.class.getName(), mC.getX(), mC.getY(), mR);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ACircle)) {
			return false;
		}
		ACircle c = (ACircle) o;
		return mR == c.mR && mC.equals(c.mC);
	}

	@Override
	public int hashCode() {
		return mC.hashCode() * 31 + Long.hashCode(mR);
	}

	@Override
	public String toString() {
		return "circle(" + mC + " r=" + mR + ")";
	}
}
