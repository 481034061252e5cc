package com.velvevik.acl.geom;

/**
 * A point with double coordinates, for results between database units. Equal coordinates give
 * equal points, so it can key a map.
 */
public class APoint2DDouble {
	protected final double mX;
	protected final double mY;

	public APoint2DDouble(double x, double y) {
		mX = x;
		mY = y;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof APoint2DDouble)) {
			return false;
		}
		APoint2DDouble p = (APoint2DDouble) o;
		return Double.compare(mX, p.mX) == 0 && Double.compare(mY, p.mY) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(mX) * 31 + Double.hashCode(mY);
	}

	@Override
	public String toString() {
		return "(" + mX + "," + mY + ")";
	}
}
