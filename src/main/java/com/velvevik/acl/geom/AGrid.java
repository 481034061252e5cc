package com.velvevik.acl.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

import com.velvevik.acl.AGridUtil;

/**
 * A rectangular grid: points origin + (i * deltaX, j * deltaY). A delta of 0 or less leaves
 * that axis free.
 */
public class AGrid implements Serializable {
	private static final long serialVersionUID = 1L;

	protected long mDeltaX = 1;
	protected long mDeltaY = 1;
	protected long mOriginX;
	protected long mOriginY;

	public AGrid() {
	}

	public AGrid(long deltaX, long deltaY, long originX, long originY) {
		mDeltaX = deltaX;
		mDeltaY = deltaY;
		mOriginX = originX;
		mOriginY = originY;
	}

	public AGrid(AGrid g) {
		this(g.mDeltaX, g.mDeltaY, g.mOriginX, g.mOriginY);
	}

	public long getDeltaX() {
		return mDeltaX;
	}

	public long getDeltaY() {
		return mDeltaY;
	}

	public long getOrignX() {
		return mOriginX;
	}

	public long getOrignY() {
		return mOriginY;
	}

	public void setDelta(long dx, long dy) {
		mDeltaX = dx;
		mDeltaY = dy;
	}

	public void setOrigin(long x, long y) {
		mOriginX = x;
		mOriginY = y;
	}

	public boolean isOnGrid(APoint2D p) {
		return snapToGrid(p).equals(p);
	}

	/**
	 * The nearest grid point.
	 */
	public APoint2D snapToGrid(APoint2D p) {
		return new APoint2D(AGridUtil.snap(p.getX(), mOriginX, mDeltaX), AGridUtil.snap(p.getY(), mOriginY, mDeltaY));
	}

	/**
	 * The nearest grid point inside bounds (edges included); with null bounds the nearest grid
	 * point. When no grid line of an axis falls inside bounds, that coordinate is clamped to
	 * bounds instead.
	 */
	public APoint2D snapToGrid(APoint2D p, ARect bounds) {
		APoint2D s = snapToGrid(p);
		if (bounds == null) {
			return s;
		}
		return new APoint2D(inside(s.getX(), bounds.left(), bounds.right(), mOriginX, mDeltaX),
				inside(s.getY(), bounds.bottom(), bounds.top(), mOriginY, mDeltaY));
	}

	static long inside(long v, long lo, long hi, long origin, long delta) {
		if (v >= lo && v <= hi) {
			return v;
		}
		if (delta <= 0) {
			return Math.max(lo, Math.min(hi, v));
		}
		long g = v < lo ? origin + Math.floorDiv(lo - origin + delta - 1, delta) * delta
				: origin + Math.floorDiv(hi - origin, delta) * delta;
		return (g >= lo && g <= hi) ? g : Math.max(lo, Math.min(hi, v));
	}

	/**
	 * This grid seen through xf (e.g. a world-to-screen transform): origin mapped, deltas scaled
	 * (swapped by a quarter turn) and rounded. null when xf does not map the grid onto an
	 * axis-parallel grid (rotation other than a multiple of 90 degrees, shear).
	 */
	public AGrid transform(AffineTransform xf) {
		Point2D o = xf.transform(new Point2D.Double(mOriginX, mOriginY), null);
		Point2D dx = xf.deltaTransform(new Point2D.Double(Math.max(mDeltaX, 0), 0), null);
		Point2D dy = xf.deltaTransform(new Point2D.Double(0, Math.max(mDeltaY, 0)), null);
		double eps = 1e-9;
		boolean straight = Math.abs(dx.getY()) < eps && Math.abs(dy.getX()) < eps;
		boolean turned = Math.abs(dx.getX()) < eps && Math.abs(dy.getY()) < eps;
		if (!straight && !turned) {
			return null;
		}
		double ndx = straight ? Math.abs(dx.getX()) : Math.abs(dy.getX());
		double ndy = straight ? Math.abs(dy.getY()) : Math.abs(dx.getY());
		return new AGrid(Math.round(ndx), Math.round(ndy), Math.round(o.getX()), Math.round(o.getY()));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AGrid)) {
			return false;
		}
		AGrid g = (AGrid) o;
		return mDeltaX == g.mDeltaX && mDeltaY == g.mDeltaY && mOriginX == g.mOriginX && mOriginY == g.mOriginY;
	}

	@Override
	public int hashCode() {
		return (int) (mDeltaX * 31 + mDeltaY * 17 + mOriginX * 7 + mOriginY);
	}

	@Override
	public String toString() {
		return "grid(" + mDeltaX + "," + mDeltaY + " @" + mOriginX + "," + mOriginY + ")";
	}
}
