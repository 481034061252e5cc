package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.util.ArrayList;

/**
 * A circular arc around a center, running counterclockwise from the start angle to the end
 * angle (degrees from +x). P0 is the start point, P1 the end point.
 */
public class AArc extends AGeom {
	private static final long serialVersionUID = 1L;

	/** Segments of the polygon form per full turn. */
	static final int POLY_STEPS_PER_TURN = 64;

	protected APoint2D mCenter;
	protected long mRadius;
	protected double mA0;
	protected double mA1;

	public AArc(APoint2D center, long radius, double startAngle, double endAngle) {
		mCenter = new APoint2D(center);
		mRadius = radius;
		mA0 = startAngle;
		mA1 = endAngle;
	}

	public AArc(AArc a) {
		this(a.mCenter, a.mRadius, a.mA0, a.mA1);
	}

	/**
	 * numPts points on the circle from start radians, sweep radians further, both ends included.
	 */
	public static ArrayList<APoint2D> genPoints(APoint2D center, long radius, double start, double sweep, int numPts) {
		ArrayList<APoint2D> ans = new ArrayList<>();
		for (int i = 0; i < numPts; i++) {
			double a = numPts == 1 ? start : start + sweep * i / (numPts - 1);
			ans.add(new APoint2D(center.getX() + radius * Math.cos(a), center.getY() + radius * Math.sin(a)));
		}
		return ans;
	}

	public APoint2D getCenter() {
		return mCenter;
	}

	public long getRadius() {
		return mRadius;
	}

	public double getStartAngle() {
		return mA0;
	}

	public double startA() {
		return mA0;
	}

	public double getEndAngle() {
		return mA1;
	}

	public void setStartAngle(double a) {
		mA0 = a;
	}

	public void setA1(double a) {
		mA1 = a;
	}

	public double getSweepAngle() {
		return mA1 - mA0;
	}

	APoint2D pointAt(double deg) {
		double r = Math.toRadians(deg);
		return new APoint2D(mCenter.getX() + mRadius * Math.cos(r), mCenter.getY() + mRadius * Math.sin(r));
	}

	public APoint2D getP0() {
		return pointAt(mA0);
	}

	public APoint2D getP1() {
		return pointAt(mA1);
	}

	public long getLength() {
		return Math.round(Math.abs(Math.toRadians(getSweepAngle())) * mRadius);
	}

	/**
	 * The arc split into pieces of at most 90 degrees, in order.
	 */
	public AArc[] breakInto90s() {
		double sweep = getSweepAngle();
		int n = Math.max(1, (int) Math.ceil(Math.abs(sweep) / 90.0 - 1e-9));
		AArc[] ans = new AArc[n];
		for (int i = 0; i < n; i++) {
			ans[i] = new AArc(mCenter, mRadius, mA0 + sweep * i / n, mA0 + sweep * (i + 1) / n);
		}
		return ans;
	}

	/**
	 * The cubic Bezier curve that follows an arc of up to 90 degrees; a line for a zero radius,
	 * null for a zero sweep.
	 */
	public AGeom approximateAsABezierCurve() {
		double sweep = Math.toRadians(getSweepAngle());
		if (sweep == 0) {
			return null;
		}
		if (mRadius == 0) {
			return new ALine(getP0(), getP1());
		}
		double k = 4.0 / 3.0 * Math.tan(sweep / 4) * mRadius;
		double a0 = Math.toRadians(mA0);
		double a1 = Math.toRadians(mA1);
		APoint2D p0 = getP0();
		APoint2D p1 = getP1();
		APoint2D c1 = new APoint2D(p0.getX() - k * Math.sin(a0), p0.getY() + k * Math.cos(a0));
		APoint2D c2 = new APoint2D(p1.getX() + k * Math.sin(a1), p1.getY() - k * Math.cos(a1));
		return new ABezierCurve(p0, c1, c2, p1);
	}

	/**
	 * The arc as an open chain of steps + 1 points.
	 */
	public APolyline toPolyLine(int steps) {
		APolyline p = new APolyline();
		for (int i = 0; i <= steps; i++) {
			p.addPoint(pointAt(mA0 + getSweepAngle() * i / steps));
		}
		return p;
	}

	/**
	 * The arc moved by t; a mirroring t reverses the direction, so start and end swap places.
	 */
	public AArc transformArc(AffineTransform t) {
		if (t == null) {
			return new AArc(this);
		}
		APoint2D c = mCenter.transform(t);
		double scale = Math.sqrt(Math.abs(t.getDeterminant()));
		APoint2D p0 = pointAt(mA0).transform(t);
		APoint2D p1 = pointAt(mA1).transform(t);
		double sweep = getSweepAngle();
		boolean mirror = t.getDeterminant() < 0;
		APoint2D s = mirror ? p1 : p0;
		double a0 = Math.toDegrees(Math.atan2(s.getY() - c.getY(), s.getX() - c.getX()));
		if (a0 < 0) {
			a0 += 360;
		}
		return new AArc(c, Math.round(mRadius * scale), a0, a0 + sweep);
	}

	int polySteps() {
		return Math.max(2, (int) Math.ceil(Math.abs(getSweepAngle()) / 360.0 * POLY_STEPS_PER_TURN));
	}

	@Override
	public ARect getBounds() {
		return toPolyLine(polySteps()).getBounds().expand(getP0()).expand(getP1());
	}

	@Override
	public AGeom transform(AffineTransform t) {
		return transformArc(t);
	}

	@Override
	public APolygon toPoly() {
		return toPolyLine(polySteps()).toPoly();
	}

	@Override
	public AArc copy() {
		return new AArc(this);
	}

	@Override
	public void moveBy(long dx, long dy) {
		mCenter = mCenter.add(dx, dy);
	}

	@Override
	public double getArea() {
		return 0;
	}

	@Override
	public Shape getAwtShape() {
		return new Arc2D.Double(mCenter.getX() - mRadius, mCenter.getY() - mRadius, 2.0 * mRadius, 2.0 * mRadius, -mA0, -getSweepAngle(), Arc2D.OPEN);
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%s, %dL, %s, %s)", AArc.class.getName(), mCenter.getAsStringArg(), mRadius, mA0, mA1);
	}

	@Override
	public String toString() {
		return "arc(" + mCenter + " r=" + mRadius + " " + mA0 + ".." + mA1 + ")";
	}
}
