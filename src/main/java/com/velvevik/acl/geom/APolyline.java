/*
 * Keeps an ordered list of its own point copies and derives everything from it. Segments join each
 * point to the next, bounds grow from the first point, and the AWT path, polygon and source-style
 * string walk the list in order. Constructors, addPoint and copy store copies of the given points,
 * but getPoint and getPoints hand out the stored objects, so changes to them, like moveBy, act on
 * this polyline.
 */
package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.velvevik.acl.AIterableItr;

/**
 * An open chain of points: the segments between neighbours, no closing segment, no inside.
 */
public class APolyline extends AGeom {
	private static final long serialVersionUID = 1L;

	protected ArrayList<APoint2D> mPoints = new ArrayList<>();

	public APolyline() {
	}

	public APolyline(Collection<APoint2D> pts) {
		for (APoint2D p : pts) {
			mPoints.add(new APoint2D(p));
		}
	}

	public APolyline(APoint2D[] pts) {
		for (APoint2D p : pts) {
			mPoints.add(new APoint2D(p));
		}
	}

	public void addPoint(APoint2D p) {
		mPoints.add(new APoint2D(p));
	}

	public void addPoint(long x, long y) {
		mPoints.add(new APoint2D(x, y));
	}

	/**
	 * Returns the stored point, not a copy, so moving it moves this vertex; an index outside 0 to
	 * getPointCount()-1 throws IndexOutOfBoundsException.
	 */
	public APoint2D getPoint(int i) {
		return mPoints.get(i);
	}

	public int getPointCount() {
		return mPoints.size();
	}

	/**
	 * Gives null, not an exception, when there are no points.
	 */
	public APoint2D getFirstPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(0);
	}

	public APoint2D getLastPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
	}

	public AIterableItr<APoint2D> getPoints() {
		return new AIterableItr<APoint2D>(mPoints.iterator());
	}

	public AIterableItr<ALine> getSegments() {
		return new AIterableItr<ALine>(getLines().iterator());
	}

	/**
	 * Pairs each point with the next: 4 points give 3 segments, and 0 or 1 point give an empty
	 * list; nothing joins the last point back to the first.
	 */
	public List<ALine> getLines() {
		List<ALine> ans = new ArrayList<>();
		for (int i = 0; i + 1 < mPoints.size(); i++) {
			ans.add(new ALine(mPoints.get(i), mPoints.get(i + 1)));
		}
		return ans;
	}

	@Override
	public ARect getBounds() {
		// With no points the default ARect, all edges 0, is returned.
		if (mPoints.isEmpty()) {
			return new ARect();
		}
		// Starting on the first point rather than an empty rectangle keeps the origin out: points
		// (5,5) and (9,7) give [5,5 9,7].
		ARect r = new ARect(mPoints.get(0), mPoints.get(0));
		for (APoint2D p : mPoints) {
			r.expand(p);
		}
		return r;
	}

	@Override
	public APolyline transform(AffineTransform t) {
		APolyline p = new APolyline();
		for (APoint2D pt : mPoints) {
			p.mPoints.add(pt.transform(t));
		}
		return p;
	}

	/**
	 * The points as a polygon that keeps the open form (see APolygon.completeAsPolyline).
	 */
	@Override
	public APolygon toPoly() {
		APolygon p = new APolygon(mPoints);
		p.completeAsPolyline();
		return p;
	}

	@Override
	public APolyline copy() {
		// The constructor copies each point, so the copy and this polyline move independently.
		return new APolyline(mPoints);
	}

	@Override
	public void moveBy(long dx, long dy) {
		for (APoint2D p : mPoints) {
			p.moveBy(dx, dy);
		}
	}

	@Override
	public double getArea() {
		return 0;
	}

	@Override
	public Shape getAwtShape() {
		Path2D.Double path = new Path2D.Double();
		for (APoint2D p : mPoints) {
			// The path has no current point until the first moveTo, so the first point starts it
			// and each later one adds a line; no points give an empty path.
			if (path.getCurrentPoint() == null) {
				path.moveTo(p.getX(), p.getY());
			} else {
				path.lineTo(p.getX(), p.getY());
			}
		}
		return path;
	}

	@Override
	public String getAsStringArg() {
		StringBuilder sb = new StringBuilder();
		// Builds Java source text that recreates the polyline, points joined by ", " inside an
		// APoint2D array.
		sb.append("new ").append(APolyline.class.getName()).append("(new ").append(APoint2D.class.getName()).append("[] {");
		for (int i = 0; i < mPoints.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(mPoints.get(i).getAsStringArg());
		}
		sb.append("})");
		return sb.toString();
	}
}
