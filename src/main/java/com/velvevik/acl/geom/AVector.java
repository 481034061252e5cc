package com.velvevik.acl.geom;

/**
 * A direction with a length, in double database units.
 */
public class AVector {
	protected double mX;
	protected double mY;

	/**
	 * The vector from (x0,y0) to (x1,y1).
	 */
	public AVector(double x0, double y0, double x1, double y1) {
		mX = x1 - x0;
		mY = y1 - y0;
	}

	public AVector(APoint2D from, APoint2D to) {
		this(from.getX(), from.getY(), to.getX(), to.getY());
	}

	/**
	 * The vector from P0 to P1.
	 */
	public AVector(ALine l) {
		this(l.getP0(), l.getP1());
	}

	/**
	 * length long, at angle radians counterclockwise from +x.
	 */
	public AVector(double length, double angle) {
		mX = length * Math.cos(angle);
		mY = length * Math.sin(angle);
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}

	/**
	 * Radians counterclockwise from +x, -pi to pi.
	 */
	public double angle() {
		return Math.atan2(mY, mX);
	}

	public double length() {
		return Math.hypot(mX, mY);
	}

	/**
	 * Positive when v turns counterclockwise from this one.
	 */
	public double cross(AVector v) {
		return mX * v.mY - mY * v.mX;
	}

	public double dot(AVector v) {
		return mX * v.mX + mY * v.mY;
	}

	@Override
	public String toString() {
		return "<" + mX + "," + mY + ">";
	}
}
