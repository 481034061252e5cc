package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import com.velvevik.acl.Unit;

/**
 * Axis-aligned rectangle in database units, kept as left, bottom, right, top (y grows upward).
 * contains(APoint2D) and intersects(...) include the edges; contains(ARect) needs the other
 * rectangle strictly inside, touching no edge (inOrOnRect allows touching).
 */
public class ARect extends AGeom implements Comparable<ARect> {
	private static final long serialVersionUID = 1L;

	protected long mLeft;
	protected long mBottom;
	protected long mRight;
	protected long mTop;

	public ARect() {
	}

	public ARect(long x0, long y0, long x1, long y1) {
		setBounds(x0, y0, x1, y1);
	}

	public ARect(APoint2D p0, APoint2D p1) {
		this(p0.getX(), p0.getY(), p1.getX(), p1.getY());
	}

	public ARect(ARect r) {
		mLeft = r.mLeft;
		mBottom = r.mBottom;
		mRight = r.mRight;
		mTop = r.mTop;
	}

	public static ARect create(long x0, long y0, long x1, long y1) {
		return new ARect(x0, y0, x1, y1);
	}

	public static ARect create(APoint2D p0, APoint2D p1) {
		return new ARect(p0, p1);
	}

	public static ARect zero() {
		return new ARect(0, 0, 0, 0);
	}

	/**
	 * An inverted rectangle (left above right, bottom above top) that the first expand turns into
	 * the expanded item. isNormal() is false until then.
	 */
	public static ARect createAFaultyRect() {
		ARect r = new ARect();
		r.mLeft = Long.MAX_VALUE;
		r.mBottom = Long.MAX_VALUE;
		r.mRight = Long.MIN_VALUE;
		r.mTop = Long.MIN_VALUE;
		return r;
	}

	public boolean isNormal() {
		return mLeft <= mRight && mBottom <= mTop;
	}

	/**
	 * A copy with reversed edges swapped; this rect is left as it is (LEFOut moves the result of a
	 * shape's rect).
	 */
	public ARect normalize() {
		return new ARect(Math.min(mLeft, mRight), Math.min(mBottom, mTop), Math.max(mLeft, mRight),
				Math.max(mBottom, mTop));
	}

	public void setBounds(long x0, long y0, long x1, long y1) {
		mLeft = Math.min(x0, x1);
		mRight = Math.max(x0, x1);
		mBottom = Math.min(y0, y1);
		mTop = Math.max(y0, y1);
	}

	public void setBounds(ARect r) {
		mLeft = r.mLeft;
		mBottom = r.mBottom;
		mRight = r.mRight;
		mTop = r.mTop;
	}

	public long left() {
		return mLeft;
	}

	public long right() {
		return mRight;
	}

	public long bottom() {
		return mBottom;
	}

	public long top() {
		return mTop;
	}

	public void left(long v) {
		mLeft = v;
	}

	public void right(long v) {
		mRight = v;
	}

	public void bottom(long v) {
		mBottom = v;
	}

	public void top(long v) {
		mTop = v;
	}

	public void setLeft(long v) {
		mLeft = v;
	}

	public void setRight(long v) {
		mRight = v;
	}

	public void setBottom(long v) {
		mBottom = v;
	}

	public void setTop(long v) {
		mTop = v;
	}

	public long width() {
		return mRight - mLeft;
	}

	public long height() {
		return mTop - mBottom;
	}

	/**
	 * Keeps the lower-left corner.
	 */
	public void setWidth(long w) {
		mRight = mLeft + w;
	}

	public void setHeight(long h) {
		mTop = mBottom + h;
	}

	public void setSize(long w, long h) {
		setWidth(w);
		setHeight(h);
	}

	public long area() {
		return width() * height();
	}

	@Override
	public double getArea() {
		return (double) width() * height();
	}

	public boolean isPoint() {
		return mLeft == mRight && mBottom == mTop;
	}

	public boolean hasArea() {
		return width() > 0 && height() > 0;
	}

	public long perimeter() {
		return 2 * (width() + height());
	}

	public APoint2D getLL() {
		return new APoint2D(mLeft, mBottom);
	}

	public APoint2D getLR() {
		return new APoint2D(mRight, mBottom);
	}

	public APoint2D getUR() {
		return new APoint2D(mRight, mTop);
	}

	public APoint2D getUL() {
		return new APoint2D(mLeft, mTop);
	}

	public void setLL(long x, long y) {
		mLeft = x;
		mBottom = y;
	}

	public void setLL(APoint2D p) {
		setLL(p.getX(), p.getY());
	}

	public void setUR(long x, long y) {
		mRight = x;
		mTop = y;
	}

	public void setUR(APoint2D p) {
		setUR(p.getX(), p.getY());
	}

	public long centerX() {
		return Math.floorDiv(mLeft + mRight, 2);
	}

	public long centerY() {
		return Math.floorDiv(mBottom + mTop, 2);
	}

	public APoint2D center() {
		return new APoint2D(centerX(), centerY());
	}

	/**
	 * Corners counterclockwise from the lower left.
	 */
	public APoint2D[] getPoints() {
		return new APoint2D[] { getLL(), getLR(), getUR(), getUL() };
	}

	public ALine leftEdge() {
		return new ALine(getLL(), getUL());
	}

	public ALine rightEdge() {
		return new ALine(getLR(), getUR());
	}

	public ALine bottomEdge() {
		return new ALine(getLL(), getLR());
	}

	public ALine topEdge() {
		return new ALine(getUL(), getUR());
	}

	public ALine getLeftLine() {
		return leftEdge();
	}

	public ALine getRightLine() {
		return rightEdge();
	}

	public ALine getBottomLine() {
		return bottomEdge();
	}

	public ALine getTopLine() {
		return topEdge();
	}

	/**
	 * The band along the top edge, percent of the height high.
	 */
	public ARect topPart(int percent) {
		long h = height() * percent / 100;
		return new ARect(mLeft, mTop - h, mRight, mTop);
	}

	public ARect botPart(int percent) {
		long h = height() * percent / 100;
		return new ARect(mLeft, mBottom, mRight, mBottom + h);
	}

	public ARect leftPart(int percent) {
		long w = width() * percent / 100;
		return new ARect(mLeft, mBottom, mLeft + w, mTop);
	}

	public ARect rightPart(int percent) {
		long w = width() * percent / 100;
		return new ARect(mRight - w, mBottom, mRight, mTop);
	}

	// ---- containment and overlap ----

	public boolean contains(long x, long y) {
		return x >= mLeft && x <= mRight && y >= mBottom && y <= mTop;
	}

	public boolean contains(APoint2D p) {
		return contains(p.getX(), p.getY());
	}

	/**
	 * r lies strictly inside, touching none of these edges.
	 */
	public boolean contains(ARect r) {
		return r.mLeft > mLeft && r.mRight < mRight && r.mBottom > mBottom && r.mTop < mTop;
	}

	/**
	 * r lies inside or on these edges.
	 */
	public boolean inOrOnRect(ARect r) {
		return r.mLeft >= mLeft && r.mRight <= mRight && r.mBottom >= mBottom && r.mTop <= mTop;
	}

	/**
	 * True when the rectangles share any point, edges included.
	 */
	public boolean intersects(ARect r) {
		return r.mLeft <= mRight && r.mRight >= mLeft && r.mBottom <= mTop && r.mTop >= mBottom;
	}

	@Override
	public boolean intersects(APoint2D p) {
		return contains(p);
	}

	@Override
	public boolean intersects(AGeom g) {
		if (g instanceof ARect) {
			return intersects((ARect) g);
		}
		return super.intersects(g);
	}

	/**
	 * The common part of the two rectangles (a line or point where they only touch), or null
	 * when they do not meet.
	 */
	public ARect intersection(ARect r) {
		if (!intersects(r)) {
			return null;
		}
		return new ARect(Math.max(mLeft, r.mLeft), Math.max(mBottom, r.mBottom), Math.min(mRight, r.mRight), Math.min(mTop, r.mTop));
	}

	/**
	 * True when the interiors overlap; touching edges do not count.
	 */
	public boolean overlaps(ARect r) {
		return hOverlaps(r) && vOverlaps(r);
	}

	public boolean hOverlaps(ARect r) {
		return r.mLeft < mRight && r.mRight > mLeft;
	}

	public boolean vOverlaps(ARect r) {
		return r.mBottom < mTop && r.mTop > mBottom;
	}

	// ---- distances ----

	/**
	 * 0 inside or on the rectangle, else the distance to the nearest edge point.
	 */
	public long distance(APoint2D p) {
		long dx = Math.max(Math.max(mLeft - p.getX(), p.getX() - mRight), 0);
		long dy = Math.max(Math.max(mBottom - p.getY(), p.getY() - mTop), 0);
		return Math.round(Math.hypot(dx, dy));
	}

	/**
	 * The gap between the rectangles, 0 when they touch or overlap.
	 */
	public Long distanceTo(ARect r) {
		long dx = Math.max(Math.max(r.mLeft - mRight, mLeft - r.mRight), 0);
		long dy = Math.max(Math.max(r.mBottom - mTop, mBottom - r.mTop), 0);
		return Math.round(Math.hypot(dx, dy));
	}

	/**
	 * The shortest line from this rectangle to r, or null when they touch or overlap.
	 */
	public ALine distanceToRect(ARect r) {
		if (intersects(r)) {
			return null;
		}
		long x0, x1, y0, y1;
		if (r.mLeft > mRight) {
			x0 = mRight;
			x1 = r.mLeft;
		} else if (r.mRight < mLeft) {
			x0 = mLeft;
			x1 = r.mRight;
		} else {
			x0 = x1 = (Math.max(mLeft, r.mLeft) + Math.min(mRight, r.mRight)) / 2;
		}
		if (r.mBottom > mTop) {
			y0 = mTop;
			y1 = r.mBottom;
		} else if (r.mTop < mBottom) {
			y0 = mBottom;
			y1 = r.mTop;
		} else {
			y0 = y1 = (Math.max(mBottom, r.mBottom) + Math.min(mTop, r.mTop)) / 2;
		}
		return new ALine(x0, y0, x1, y1);
	}

	/**
	 * The smallest gap between an edge of this rectangle and the same edge of r.
	 */
	public long minEdgeDist(ARect r) {
		long d = Math.abs(r.mLeft - mLeft);
		d = Math.min(d, Math.abs(mRight - r.mRight));
		d = Math.min(d, Math.abs(r.mBottom - mBottom));
		d = Math.min(d, Math.abs(mTop - r.mTop));
		return d;
	}

	/**
	 * The line that measures minEdgeDist, drawn across from this rectangle's edge to r's edge
	 * through r's center; reversed (from r to this) when fromOther is true.
	 */
	public ALine minEdgeLine(ARect r, boolean fromOther) {
		long d = minEdgeDist(r);
		ALine l;
		if (Math.abs(r.mLeft - mLeft) == d) {
			l = new ALine(mLeft, r.centerY(), r.mLeft, r.centerY());
		} else if (Math.abs(mRight - r.mRight) == d) {
			l = new ALine(mRight, r.centerY(), r.mRight, r.centerY());
		} else if (Math.abs(r.mBottom - mBottom) == d) {
			l = new ALine(r.centerX(), mBottom, r.centerX(), r.mBottom);
		} else {
			l = new ALine(r.centerX(), mTop, r.centerX(), r.mTop);
		}
		if (fromOther) {
			l.swap();
		}
		return l;
	}

	/**
	 * The side whose edge is nearest p.
	 */
	public AGeomUtil.CompassDir closestSide(APoint2D p) {
		long dW = Math.abs(p.getX() - mLeft);
		long dE = Math.abs(mRight - p.getX());
		long dS = Math.abs(p.getY() - mBottom);
		long dN = Math.abs(mTop - p.getY());
		long min = Math.min(Math.min(dW, dE), Math.min(dS, dN));
		if (min == dN) {
			return AGeomUtil.CompassDir.N;
		}
		if (min == dE) {
			return AGeomUtil.CompassDir.E;
		}
		if (min == dS) {
			return AGeomUtil.CompassDir.S;
		}
		return AGeomUtil.CompassDir.W;
	}

	// ---- changing size and place ----

	/**
	 * Grows this rectangle to hold p.
	 */
	public ARect expand(APoint2D p) {
		mLeft = Math.min(mLeft, p.getX());
		mRight = Math.max(mRight, p.getX());
		mBottom = Math.min(mBottom, p.getY());
		mTop = Math.max(mTop, p.getY());
		return this;
	}

	/**
	 * Grows this rectangle to hold r; a null or faulty r changes nothing.
	 */
	public ARect expand(ARect r) {
		if (r == null || !r.isNormal()) {
			return this;
		}
		mLeft = Math.min(mLeft, r.mLeft);
		mRight = Math.max(mRight, r.mRight);
		mBottom = Math.min(mBottom, r.mBottom);
		mTop = Math.max(mTop, r.mTop);
		return this;
	}

	/**
	 * Adds a margin of fraction times the size, half on each side, about the same center: 0.1
	 * makes a 100 by 50 rectangle 110 by 55.
	 */
	public ARect expand(double fraction) {
		return changeSizeBy(fraction);
	}

	/**
	 * Width and height each grow by fraction of themselves, keeping the center.
	 */
	public ARect changeSizeBy(double fraction) {
		long dw = Math.round(width() * fraction / 2);
		long dh = Math.round(height() * fraction / 2);
		mLeft -= dw;
		mRight += dw;
		mBottom -= dh;
		mTop += dh;
		return this;
	}

	/**
	 * Moves every edge outward by d (inward when d is negative).
	 */
	public ARect grow(long d) {
		mLeft -= d;
		mBottom -= d;
		mRight += d;
		mTop += d;
		return this;
	}

	/**
	 * Scales width and height about the center.
	 */
	public ARect scale(double factor) {
		APoint2D c = center();
		long w = Math.round(width() * factor);
		long h = Math.round(height() * factor);
		mLeft = c.getX() - w / 2;
		mRight = mLeft + w;
		mBottom = c.getY() - h / 2;
		mTop = mBottom + h;
		return this;
	}

	/**
	 * A new rectangle with every edge moved out by d.
	 */
	public ARect expandBy(long d) {
		return new ARect(this).grow(d);
	}

	/**
	 * A new rectangle grown by dx on left and right and dy on bottom and top.
	 */
	public ARect expandBy(long dx, long dy) {
		ARect r = new ARect(this);
		r.mLeft -= dx;
		r.mRight += dx;
		r.mBottom -= dy;
		r.mTop += dy;
		return r;
	}

	/**
	 * Moves each edge outward in place by its own amount and returns this.
	 */
	public ARect expandBy(long left, long bottom, long right, long top) {
		mLeft -= left;
		mBottom -= bottom;
		mRight += right;
		mTop += top;
		return this;
	}

	/**
	 * A new rectangle holding both; a null r gives a copy of this.
	 */
	public ARect union(ARect r) {
		return expandBy(r);
	}

	/**
	 * A new rectangle holding both; a null r gives a copy of this.
	 */
	public ARect expandBy(ARect r) {
		return new ARect(this).expand(r);
	}

	@Override
	public void moveBy(long dx, long dy) {
		mLeft += dx;
		mRight += dx;
		mBottom += dy;
		mTop += dy;
	}

	public void moveBy(APoint2D d) {
		moveBy(d.getX(), d.getY());
	}

	/**
	 * Moves the rectangle so its lower-left corner is at p.
	 */
	public void moveLLTo(APoint2D p) {
		moveBy(p.getX() - mLeft, p.getY() - mBottom);
	}

	/**
	 * A copy moved by d.
	 */
	public ARect offset(APoint2D d) {
		ARect r = new ARect(this);
		r.moveBy(d.getX(), d.getY());
		return r;
	}

	@Override
	public void moveCenterTo(long x, long y) {
		moveBy(x - centerX(), y - centerY());
	}

	public void moveCenterTo(APoint2D p) {
		moveCenterTo(p.getX(), p.getY());
	}

	// ---- AGeom ----

	@Override
	public ARect getBounds() {
		return new ARect(this);
	}

	@Override
	public ARect copy() {
		return new ARect(this);
	}

	@Override
	public APolygon toPoly() {
		return new APolygon(getPoints());
	}

	@Override
	public Shape getAwtShape() {
		return new Rectangle2D.Double(mLeft, mBottom, width(), height());
	}

	/**
	 * The bounds of the transformed corners: exact for translations, quarter turns, mirrors and
	 * scaling. For other turns use toPoly().transform(t) to keep the true corners.
	 */
	@Override
	public ARect transform(AffineTransform t) {
		if (t == null) {
			return copy();
		}
		ARect r = null;
		for (APoint2D p : getPoints()) {
			APoint2D q = p.transform(t);
			r = r == null ? new ARect(q, q) : r.expand(q);
		}
		return r;
	}

	@Override
	public String getAsStringArg() {
		return String.format("new %s(%dL, %dL, %dL, %dL)", ARect.class.getName(), mLeft, mBottom, mRight, mTop);
	}

	@Override
	public int compareTo(ARect o) {
		int c = getLL().compareTo(o.getLL());
		return c != 0 ? c : getUR().compareTo(o.getUR());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ARect) || o.getClass() != getClass()) {
			return false;
		}
		ARect r = (ARect) o;
		return mLeft == r.mLeft && mBottom == r.mBottom && mRight == r.mRight && mTop == r.mTop;
	}

	@Override
	public int hashCode() {
		return (int) (31 * (31 * (31 * mLeft + mBottom) + mRight) + mTop);
	}

	public String toString(Unit u) {
		if (u == null)
			return toString();
		return "[" + u.toUserStr(mLeft) + ", " + u.toUserStr(mBottom) + " " + u.toUserStr(mRight) + ", " + u.toUserStr(mTop) + "]";
	}

	@Override
	public String toString() {
		return "[" + mLeft + "," + mBottom + " " + mRight + "," + mTop + "]";
	}
}
