package com.velvevik.acl.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

import com.velvevik.acl.Unit;

/**
 * A point in database units. Arithmetic (add, sub, multiply, transform, rotate90) returns new
 * points; moveBy and the setters change this one.
 */
public class APoint2D implements Comparable<APoint2D>, Serializable {
	private static final long serialVersionUID = 1L;

	protected long mX;
	protected long mY;

	public APoint2D() {
	}

	public APoint2D(long x, long y) {
		mX = x;
		mY = y;
	}

	public APoint2D(double x, double y) {
		mX = Math.round(x);
		mY = Math.round(y);
	}

	public APoint2D(APoint2D p) {
		mX = p.mX;
		mY = p.mY;
	}

	public APoint2D(Point2D p) {
		this(p.getX(), p.getY());
	}

	public static APoint2D Zero() {
		return new APoint2D(0, 0);
	}

	public long getX() {
		return mX;
	}

	public long getY() {
		return mY;
	}

	public void setX(long x) {
		mX = x;
	}

	public void setY(long y) {
		mY = y;
	}

	public void setX(Long x) {
		mX = x;
	}

	public void setY(Long y) {
		mY = y;
	}

	public void setLoc(long x, long y) {
		mX = x;
		mY = y;
	}

	public void setLoc(APoint2D p) {
		mX = p.mX;
		mY = p.mY;
	}

	public APoint2D copy() {
		return new APoint2D(this);
	}

	public boolean isOrigin() {
		return mX == 0 && mY == 0;
	}

	public APoint2D add(APoint2D p) {
		return new APoint2D(mX + p.mX, mY + p.mY);
	}

	public APoint2D add(long dx, long dy) {
		return new APoint2D(mX + dx, mY + dy);
	}

	public APoint2D sub(APoint2D p) {
		return new APoint2D(mX - p.mX, mY - p.mY);
	}

	public APoint2D add(AVector v) {
		return new APoint2D(mX + v.getX(), mY + v.getY());
	}

	public APoint2D sub(AVector v) {
		return new APoint2D(mX - v.getX(), mY - v.getY());
	}

	public APoint2D multiply(double f) {
		return new APoint2D(mX * f, mY * f);
	}

	public APoint2D multiply(long f) {
		return new APoint2D(mX * f, mY * f);
	}

	public void moveBy(long dx, long dy) {
		mX += dx;
		mY += dy;
	}

	public void moveBy(APoint2D d) {
		moveBy(d.mX, d.mY);
	}

	/**
	 * Turned 90 degrees counterclockwise about the origin: (x,y) gives (-y,x).
	 */
	public APoint2D rotate90() {
		return new APoint2D(-mY, mX);
	}

	public APoint2D transform(AffineTransform t) {
		if (t == null) {
			return copy();
		}
		Point2D.Double p = new Point2D.Double(mX, mY);
		t.transform(p, p);
		return new APoint2D(p.x, p.y);
	}

	public long distance(APoint2D p) {
		return Math.round(Math.hypot(p.mX - mX, p.mY - mY));
	}

	public long distance(long x, long y) {
		return Math.round(Math.hypot(x - mX, y - mY));
	}

	public long manhattanDistance(APoint2D p) {
		return Math.abs(p.mX - mX) + Math.abs(p.mY - mY);
	}

	/**
	 * Signed: this x minus p's x.
	 */
	public long xDistance(APoint2D p) {
		return mX - p.mX;
	}

	public long yDistance(APoint2D p) {
		return mY - p.mY;
	}

	/**
	 * Direction from this point to p, in degrees counterclockwise from +x, 0 up to 360.
	 */
	public double getAngle(APoint2D p) {
		double a = Math.toDegrees(getAngleRadians(p));
		return a < 0 ? a + 360 : a;
	}

	public double getAngleRadians(APoint2D p) {
		return Math.atan2(p.mY - mY, p.mX - mX);
	}

	/**
	 * Sector of this point seen from p: 0 east, 1 north, 2 west, 3 south, each 90 degrees wide
	 * and centred on its axis.
	 */
	public int getQuadrant(APoint2D p) {
		double a = p.getAngle(this);
		return (int) (Math.floor((a + 45) / 90)) % 4;
	}

	/**
	 * The segment of the given length from this point along angle degrees.
	 */
	public ALine makeVector(long length, double angle) {
		double r = Math.toRadians(angle);
		return new ALine(copy(), new APoint2D(mX + length * Math.cos(r), mY + length * Math.sin(r)));
	}

	public ALine makeVector(long length, Double angle) {
		return makeVector(length, angle.doubleValue());
	}

	public boolean horiz(APoint2D p) {
		return mY == p.mY;
	}

	public boolean vert(APoint2D p) {
		return mX == p.mX;
	}

	/**
	 * The point nearest this one that lies on the horizontal or vertical line through p.
	 */
	public APoint2D closestOrthogonal(APoint2D p) {
		if (Math.abs(mX - p.mX) >= Math.abs(mY - p.mY)) {
			return new APoint2D(mX, p.mY);
		}
		return new APoint2D(p.mX, mY);
	}

	/**
	 * True when this point lies on the infinite line through a and b.
	 */
	public boolean colinear(APoint2D a, APoint2D b) {
		return isColinear(a, b, this);
	}

	public static boolean isColinear(APoint2D a, APoint2D b, APoint2D c) {
		double cross = (double) (b.mX - a.mX) * (c.mY - a.mY) - (double) (b.mY - a.mY) * (c.mX - a.mX);
		return cross == 0;
	}

	/**
	 * Twice the signed area of the triangle a, b, c: positive when c lies left of the line from a
	 * to b (counterclockwise turn), negative right of it, 0 on it.
	 */
	public static double winding(APoint2D a, APoint2D b, APoint2D c) {
		return (double) (b.mX - a.mX) * (c.mY - a.mY) - (double) (b.mY - a.mY) * (c.mX - a.mX);
	}

	/**
	 * Whichever of a and b is nearer this point (a on a tie).
	 */
	public APoint2D closest(APoint2D a, APoint2D b) {
		return distanceSq(b) < distanceSq(a) ? b : a;
	}

	double distanceSq(APoint2D p) {
		double dx = p.mX - mX;
		double dy = p.mY - mY;
		return dx * dx + dy * dy;
	}

	public boolean inside(ARect r) {
		return r.contains(this);
	}

	public static boolean isEqualPoint(APoint2D a, APoint2D b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.equals(b);
	}

	public String getAsStringArg() {
		return String.format("new %s(%dL, %dL)", APoint2D.class.getName(), mX, mY);
	}

	public static String getAsStringArg(APoint2D p) {
		return p == null ? "null" : p.getAsStringArg();
	}

	public Point2D.Double toPoint2D() {
		return new Point2D.Double(mX, mY);
	}

	@Override
	public int compareTo(APoint2D o) {
		int c = Long.compare(mX, o.mX);
		return c != 0 ? c : Long.compare(mY, o.mY);
	}

	/**
	 * Equal as shown in unit u: both coordinates give the same user-unit text (so differences
	 * below the unit's displayed precision do not count). A null u compares exactly.
	 */
	public boolean equals(APoint2D p, Unit u) {
		if (p == null) {
			return false;
		}
		if (u == null) {
			return equals(p);
		}
		return u.toUserStr(mX).equals(u.toUserStr(p.mX)) && u.toUserStr(mY).equals(u.toUserStr(p.mY));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof APoint2D)) {
			return false;
		}
		APoint2D p = (APoint2D) o;
		return mX == p.mX && mY == p.mY;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mX) * 31 + Long.hashCode(mY);
	}

	/**
	 * The point in the user units of u; in database units when u is null (the diff records
	 * format their locations through a unit that nothing may have set).
	 */
	public String toString(Unit u) {
		if (u == null)
			return toString();
		return "(" + u.toUserStr(mX) + ", " + u.toUserStr(mY) + ")";
	}

	@Override
	public String toString() {
		return "(" + mX + "," + mY + ")";
	}
}
