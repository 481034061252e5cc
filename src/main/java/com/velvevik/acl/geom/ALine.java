package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;

/**
 * A segment from P0 to P1. Angles are in degrees counterclockwise from +x, 0 up to 360.
 * intersects(ALine) counts touching ends; crossIntersects only a crossing inside both segments.
 */
public class ALine extends AGeom implements Comparable<ALine> {
	private static final long serialVersionUID = 1L;

	protected APoint2D mP0;
	protected APoint2D mP1;

	public ALine() {
		mP0 = new APoint2D();
		mP1 = new APoint2D();
	}

	public ALine(APoint2D p0, APoint2D p1) {
		mP0 = new APoint2D(p0);
		mP1 = new APoint2D(p1);
	}

	public ALine(long x0, long y0, long x1, long y1) {
		mP0 = new APoint2D(x0, y0);
		mP1 = new APoint2D(x1, y1);
	}

	public ALine(ALine l) {
		this(l.mP0, l.mP1);
	}

	public APoint2D getP0() {
		return mP0;
	}

	public APoint2D getP1() {
		return mP1;
	}

	public APoint2D getFirstPoint() {
		return mP0;
	}

	public APoint2D getLastPoint() {
		return mP1;
	}

	public void setP0(long x, long y) {
		mP0 = new APoint2D(x, y);
	}

	public void setP1(long x, long y) {
		mP1 = new APoint2D(x, y);
	}

	public void setP0(APoint2D p) {
		mP0 = new APoint2D(p);
	}

	public void setP1(APoint2D p) {
		mP1 = new APoint2D(p);
	}

	public void set(ALine l) {
		mP0 = new APoint2D(l.mP0);
		mP1 = new APoint2D(l.mP1);
	}

	public long dX() {
		return mP1.getX() - mP0.getX();
	}

	public long dY() {
		return mP1.getY() - mP0.getY();
	}

	public long getLength() {
		return Math.round(getLengthD());
	}

	public double getLengthD() {
		return Math.hypot(dX(), dY());
	}

	public long manhattanLength() {
		return Math.abs(dX()) + Math.abs(dY());
	}

	public double getAngle() {
		double a = Math.toDegrees(getAngleInRadians());
		return a < 0 ? a + 360 : a;
	}

	public double getAngleInRadians() {
		return Math.atan2(dY(), dX());
	}

	public boolean isHorizontal() {
		return mP0.getY() == mP1.getY();
	}

	public boolean isVertical() {
		return mP0.getX() == mP1.getX();
	}

	public boolean isOrthogonal() {
		return isHorizontal() || isVertical();
	}

	public APoint2D center() {
		return new APoint2D(Math.floorDiv(mP0.getX() + mP1.getX(), 2), Math.floorDiv(mP0.getY() + mP1.getY(), 2));
	}

	/**
	 * Exchanges P0 and P1 in place.
	 */
	public void swap() {
		APoint2D t = mP0;
		mP0 = mP1;
		mP1 = t;
	}

	/**
	 * A new line running the other way.
	 */
	public ALine reverse() {
		return new ALine(mP1, mP0);
	}

	/**
	 * Cross product of the two direction vectors: positive when l turns counterclockwise from
	 * this one.
	 */
	public double cross(ALine l) {
		return (double) dX() * l.dY() - (double) dY() * l.dX();
	}

	// ---- points along the line ----

	/**
	 * The point d along the line from P0 toward P1.
	 */
	public APoint2D fromP1(long d) {
		double len = getLengthD();
		if (len == 0) {
			return new APoint2D(mP0);
		}
		return new APoint2D(mP0.getX() + dX() * d / len, mP0.getY() + dY() * d / len);
	}

	/**
	 * The first d of the line, from P0.
	 */
	public ALine extract(long d) {
		return new ALine(mP0, fromP1(d));
	}

	/**
	 * Moves both ends outward along the line by d, in place.
	 */
	public void extendEnds(long d) {
		double len = getLengthD();
		if (len == 0) {
			return;
		}
		double ux = dX() / len;
		double uy = dY() / len;
		mP0 = new APoint2D(mP0.getX() - ux * d, mP0.getY() - uy * d);
		mP1 = new APoint2D(mP1.getX() + ux * d, mP1.getY() + uy * d);
	}

	/**
	 * Moves P1 by d along the larger of the two axes, away from P0.
	 */
	public void extendP1ByOrtho(long d) {
		if (Math.abs(dX()) >= Math.abs(dY())) {
			mP1 = new APoint2D(mP1.getX() + (dX() < 0 ? -d : d), mP1.getY());
		} else {
			mP1 = new APoint2D(mP1.getX(), mP1.getY() + (dY() < 0 ? -d : d));
		}
	}

	/**
	 * A new line with d0 taken off the P0 end and d1 off the P1 end.
	 */
	public ALine shrink(long d0, long d1) {
		double len = getLengthD();
		if (len == 0) {
			return new ALine(this);
		}
		double ux = dX() / len;
		double uy = dY() / len;
		return new ALine(new APoint2D(mP0.getX() + ux * d0, mP0.getY() + uy * d0),
				new APoint2D(mP1.getX() - ux * d1, mP1.getY() - uy * d1));
	}

	/**
	 * A new line with the same center, percent of this length long.
	 */
	public ALine shrink(double percent) {
		double f = percent / 100.0;
		double cx = (mP0.getX() + mP1.getX()) / 2.0;
		double cy = (mP0.getY() + mP1.getY()) / 2.0;
		return new ALine(new APoint2D(cx - dX() * f / 2, cy - dY() * f / 2), new APoint2D(cx + dX() * f / 2, cy + dY() * f / 2));
	}

	/**
	 * A line from P0 halfway between the two unit directions, as long as this line.
	 */
	public ALine bisector(ALine l) {
		double len0 = getLengthD();
		double len1 = l.getLengthD();
		double ux = 0, uy = 0;
		if (len0 > 0) {
			ux += dX() / len0;
			uy += dY() / len0;
		}
		if (len1 > 0) {
			ux += l.dX() / len1;
			uy += l.dY() / len1;
		}
		return new ALine(mP0, new APoint2D(mP0.getX() + ux / 2 * len0, mP0.getY() + uy / 2 * len0));
	}

	// ---- intercepts ----

	/**
	 * x of the (unbounded) line at height y; P0's x for a horizontal line.
	 */
	public long xIntercept(long y) {
		if (dY() == 0) {
			return mP0.getX();
		}
		return Math.round(mP0.getX() + (double) dX() * (y - mP0.getY()) / dY());
	}

	public long yIntercept(long x) {
		if (dX() == 0) {
			return mP0.getY();
		}
		return Math.round(mP0.getY() + (double) dY() * (x - mP0.getX()) / dX());
	}

	public long xInterceptOfVector(long y) {
		return xIntercept(y);
	}

	public long yInterceptOfVector(long x) {
		return yIntercept(x);
	}

	public boolean xInOrOn(long x) {
		return x >= Math.min(mP0.getX(), mP1.getX()) && x <= Math.max(mP0.getX(), mP1.getX());
	}

	public boolean yInOrOn(long y) {
		return y >= Math.min(mP0.getY(), mP1.getY()) && y <= Math.max(mP0.getY(), mP1.getY());
	}

	/**
	 * The x ranges of the two lines overlap or touch.
	 */
	public boolean xShadows(ALine l) {
		return Math.max(minX(), l.minX()) <= Math.min(maxX(), l.maxX());
	}

	public boolean yShadows(ALine l) {
		return Math.max(minY(), l.minY()) <= Math.min(maxY(), l.maxY());
	}

	/**
	 * How far p lies left or right of the line's x range; 0 inside it.
	 */
	public long xAway(APoint2D p) {
		if (p.getX() < minX()) {
			return minX() - p.getX();
		}
		if (p.getX() > maxX()) {
			return p.getX() - maxX();
		}
		return 0;
	}

	public long yAway(APoint2D p) {
		if (p.getY() < minY()) {
			return minY() - p.getY();
		}
		if (p.getY() > maxY()) {
			return p.getY() - maxY();
		}
		return 0;
	}

	long minX() {
		return Math.min(mP0.getX(), mP1.getX());
	}

	long maxX() {
		return Math.max(mP0.getX(), mP1.getX());
	}

	long minY() {
		return Math.min(mP0.getY(), mP1.getY());
	}

	long maxY() {
		return Math.max(mP0.getY(), mP1.getY());
	}

	// ---- nearest points and distances ----

	/**
	 * The point of the line nearest p, on the segment when clamp is true, else on the unbounded
	 * line.
	 */
	public APoint2DDouble closestOnLineTo(APoint2D p, boolean clamp) {
		double len2 = (double) dX() * dX() + (double) dY() * dY();
		if (len2 == 0) {
			return new APoint2DDouble(mP0.getX(), mP0.getY());
		}
		double t = ((p.getX() - mP0.getX()) * (double) dX() + (p.getY() - mP0.getY()) * (double) dY()) / len2;
		if (clamp) {
			t = Math.max(0, Math.min(1, t));
		}
		return new APoint2DDouble(mP0.getX() + t * dX(), mP0.getY() + t * dY());
	}

	/**
	 * The line from p (P0) to the nearest point of this line (P1); clamp as in closestOnLineTo.
	 */
	public ALine shortest(APoint2D p, boolean clamp) {
		APoint2DDouble c = closestOnLineTo(p, clamp);
		return new ALine(new APoint2D(p), new APoint2D(c.getX(), c.getY()));
	}

	/**
	 * The line from p (P0) to the nearest point of the segment (P1).
	 */
	public ALine distanceToPoint(APoint2D p) {
		return shortest(p, true);
	}

	/**
	 * As distanceToPoint(p); onSegment false measures to the unbounded line.
	 */
	@Override
	public ALine distanceToPoint(APoint2D p, boolean onSegment) {
		return shortest(p, onSegment);
	}

	public long distance(APoint2D p) {
		return shortest(p, true).getLength();
	}

	/**
	 * The shortest line from this segment (P0) to l (P1); zero length where they meet.
	 */
	public ALine shortestTo(ALine l) {
		if (intersects(l)) {
			APoint2D p = getIntersectLines(l);
			if (p == null) {
				p = l.intersects(mP0) ? mP0 : l.intersects(mP1) ? mP1 : intersects(l.mP0) ? l.mP0 : l.mP1;
			}
			return new ALine(p, p);
		}
		ALine best = l.shortest(mP0, true);
		ALine c = l.shortest(mP1, true);
		if (c.getLengthD() < best.getLengthD()) {
			best = c;
		}
		c = shortest(l.mP0, true).reverse();
		if (c.getLengthD() < best.getLengthD()) {
			best = c;
		}
		c = shortest(l.mP1, true).reverse();
		if (c.getLengthD() < best.getLengthD()) {
			best = c;
		}
		return best;
	}

	/**
	 * The gap between the two segments, 0 where they meet.
	 */
	public long distance(ALine l) {
		return shortestTo(l).getLength();
	}

	/**
	 * The point of this segment nearest the segment l.
	 */
	public APoint2D pointOnMeClosestToLine(ALine l) {
		return shortestTo(l).getP0();
	}

	/**
	 * The point d along the segment from (x0,y0) toward (x1,y1), each coordinate rounded as
	 * asked.
	 */
	public static APoint2D getPointOnSegment(long x0, long y0, long x1, long y1, long d, ACircle.RoundDirection round) {
		double len = Math.hypot(x1 - x0, y1 - y0);
		if (len == 0) {
			return new APoint2D(x0, y0);
		}
		return new APoint2D(round.round(x0 + (x1 - x0) * d / len), round.round(y0 + (y1 - y0) * d / len));
	}

	/**
	 * True when the segments (x0,y0)-(x1,y1) and (x2,y2)-(x3,y3) share a point.
	 */
	public static boolean linesIntersect(long x0, long y0, long x1, long y1, long x2, long y2, long x3, long y3) {
		return new ALine(x0, y0, x1, y1).intersects(new ALine(x2, y2, x3, y3));
	}

	/**
	 * The rectangle around the segment reaching d past it on every side.
	 */
	public APolygon inflate(long d) {
		return new APath(2 * d, mP0, mP1).getPoly(0);
	}

	// ---- intersection ----

	static int orient(APoint2D a, APoint2D b, APoint2D c) {
		double v = (double) (b.getX() - a.getX()) * (c.getY() - a.getY()) - (double) (b.getY() - a.getY()) * (c.getX() - a.getX());
		return v > 0 ? 1 : (v < 0 ? -1 : 0);
	}

	static boolean onSeg(APoint2D a, APoint2D b, APoint2D p) {
		return p.getX() >= Math.min(a.getX(), b.getX()) && p.getX() <= Math.max(a.getX(), b.getX())
				&& p.getY() >= Math.min(a.getY(), b.getY()) && p.getY() <= Math.max(a.getY(), b.getY());
	}

	/**
	 * True when the segments share a point, touching ends included.
	 */
	public boolean intersects(ALine l) {
		int o1 = orient(mP0, mP1, l.mP0);
		int o2 = orient(mP0, mP1, l.mP1);
		int o3 = orient(l.mP0, l.mP1, mP0);
		int o4 = orient(l.mP0, l.mP1, mP1);
		if (o1 != o2 && o3 != o4) {
			return true;
		}
		return (o1 == 0 && onSeg(mP0, mP1, l.mP0)) || (o2 == 0 && onSeg(mP0, mP1, l.mP1))
				|| (o3 == 0 && onSeg(l.mP0, l.mP1, mP0)) || (o4 == 0 && onSeg(l.mP0, l.mP1, mP1));
	}

	/**
	 * True only when the segments cross at one point inside both; touching or overlapping
	 * segments do not count.
	 */
	public boolean crossIntersects(ALine l) {
		int o1 = orient(mP0, mP1, l.mP0);
		int o2 = orient(mP0, mP1, l.mP1);
		int o3 = orient(l.mP0, l.mP1, mP0);
		int o4 = orient(l.mP0, l.mP1, mP1);
		return o1 * o2 < 0 && o3 * o4 < 0;
	}

	/**
	 * Where the unbounded lines meet, or null when they are parallel.
	 */
	public APoint2D getIntersectLines(ALine l) {
		double d = cross(l);
		if (d == 0) {
			return null;
		}
		double t = ((double) (l.mP0.getX() - mP0.getX()) * l.dY() - (double) (l.mP0.getY() - mP0.getY()) * l.dX()) / d;
		return new APoint2D(mP0.getX() + t * dX(), mP0.getY() + t * dY());
	}

	@Override
	public boolean intersects(APoint2D p) {
		return orient(mP0, mP1, p) == 0 && onSeg(mP0, mP1, p);
	}

	@Override
	public boolean intersects(ARect r) {
		if (r.contains(mP0) || r.contains(mP1)) {
			return true;
		}
		return intersects(r.leftEdge()) || intersects(r.rightEdge()) || intersects(r.bottomEdge()) || intersects(r.topEdge());
	}

	/**
	 * True when the line meets the center line of the path.
	 */
	public boolean intersects(APath p) {
		for (ALine l : p.getLines()) {
			if (intersects(l)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean intersects(AGeom g) {
		if (g instanceof ALine) {
			return intersects((ALine) g);
		}
		if (g instanceof ARect) {
			return intersects((ARect) g);
		}
		return super.intersects(g);
	}

	// ---- AGeom ----

	public APath toPath(int width) {
		return new APath(width, new APoint2D[] { mP0, mP1 });
	}

	@Override
	public ARect getBounds() {
		return new ARect(mP0, mP1);
	}

	@Override
	public ALine transform(AffineTransform t) {
		return new ALine(mP0.transform(t), mP1.transform(t));
	}

	@Override
	public APolygon toPoly() {
		return new APolygon(new APoint2D[] { mP0, mP1 });
	}

	@Override
	public ALine copy() {
		return new ALine(this);
	}

	@Override
	public void moveBy(long dx, long dy) {
		mP0 = mP0.add(dx, dy);
		mP1 = mP1.add(dx, dy);
	}

	public void moveBy(double dx, double dy) {
		moveBy(Math.round(dx), Math.round(dy));
	}

	@Override
	public double getArea() {
		return 0;
	}

	@Override
	public Shape getAwtShape() {
		return new Line2D.Double(mP0.getX(), mP0.getY(), mP1.getX(), mP1.getY());
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%dL, %dL, %dL, %dL)", ALine.class.getName(), mP0.getX(), mP0.getY(), mP1.getX(), mP1.getY());
	}

	@Override
	public int compareTo(ALine o) {
		int c = mP0.compareTo(o.mP0);
		return c != 0 ? c : mP1.compareTo(o.mP1);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ALine)) {
			return false;
		}
		ALine l = (ALine) o;
		return mP0.equals(l.mP0) && mP1.equals(l.mP1);
	}

	@Override
	public int hashCode() {
		return mP0.hashCode() * 31 + mP1.hashCode();
	}

	@Override
	public String toString() {
		return mP0 + "-" + mP1;
	}
}
