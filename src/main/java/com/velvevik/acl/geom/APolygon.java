package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.velvevik.acl.AIterableItr;

/**
 * A polygon given by its vertices. The closing edge from the last vertex back to the first is
 * implied; a last vertex equal to the first is allowed and adds no edge. After
 * completeAsPolyline() the shape is the open chain of its vertices only: no closing edge and no
 * inside.
 */
public class APolygon extends AGeom {
	private static final long serialVersionUID = 1L;

	protected ArrayList<APoint2D> mPoints = new ArrayList<>();
	protected boolean mPolyline = false;

	public APolygon() {
	}

	public APolygon(APoint2D[] pts) {
		for (APoint2D p : pts) {
			mPoints.add(new APoint2D(p));
		}
	}

	public APolygon(Collection<APoint2D> pts) {
		for (APoint2D p : pts) {
			mPoints.add(new APoint2D(p));
		}
	}

	public APolygon(ARect r) {
		this(r.getPoints());
	}

	public APolygon(APolygon p) {
		this(p.mPoints);
		mPolyline = p.mPolyline;
	}

	// ---- points ----

	public void addPoint(APoint2D p) {
		mPoints.add(new APoint2D(p));
	}

	public void addPoint(long x, long y) {
		mPoints.add(new APoint2D(x, y));
	}

	public void addPoints(Collection<APoint2D> pts) {
		for (APoint2D p : pts) {
			addPoint(p);
		}
	}

	public void insertPoint(int i, APoint2D p) {
		mPoints.add(i, new APoint2D(p));
	}

	public void setPoint(int i, APoint2D p) {
		mPoints.set(i, new APoint2D(p));
	}

	public void removePoint(int i) {
		mPoints.remove(i);
	}

	public APoint2D getPoint(int i) {
		return mPoints.get(i);
	}

	public int getPointCount() {
		return mPoints.size();
	}

	public APoint2D getFirstPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(0);
	}

	public APoint2D getLastPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
	}

	public AIterableItr<APoint2D> getPoints() {
		return new AIterableItr<APoint2D>(mPoints.iterator());
	}

	public List<APoint2D> getPointList() {
		return Collections.unmodifiableList(mPoints);
	}

	/**
	 * x0, y0, x1, y1, ... of the vertices.
	 */
	public double[] getPointsFloat() {
		double[] ans = new double[mPoints.size() * 2];
		for (int i = 0; i < mPoints.size(); i++) {
			ans[2 * i] = mPoints.get(i).getX();
			ans[2 * i + 1] = mPoints.get(i).getY();
		}
		return ans;
	}

	public boolean isPolyline() {
		return mPolyline;
	}

	/**
	 * From now on the shape is the open chain of its vertices.
	 */
	public void completeAsPolyline() {
		mPolyline = true;
	}

	boolean isClosedByRepeat() {
		return mPoints.size() > 1 && mPoints.get(0).equals(mPoints.get(mPoints.size() - 1));
	}

	/**
	 * A copy without a last vertex that repeats the first.
	 */
	public APolygon makeOpen() {
		APolygon p = new APolygon(this);
		if (p.isClosedByRepeat()) {
			p.mPoints.remove(p.mPoints.size() - 1);
		}
		return p;
	}

	/**
	 * The edges in order, the closing edge last (none for a polyline).
	 */
	public AIterableItr<ALine> getSegments() {
		return new AIterableItr<ALine>(getLines().iterator());
	}

	/**
	 * The edges as a list, in the order of getSegments.
	 */
	public List<ALine> getLines() {
		List<ALine> ans = new ArrayList<>();
		int n = mPoints.size();
		if (n == 1) {
			ans.add(new ALine(mPoints.get(0), mPoints.get(0)));
			return ans;
		}
		for (int i = 0; i + 1 < n; i++) {
			ans.add(new ALine(mPoints.get(i), mPoints.get(i + 1)));
		}
		if (!mPolyline && n > 2 && !isClosedByRepeat()) {
			ans.add(new ALine(mPoints.get(n - 1), mPoints.get(0)));
		}
		return ans;
	}

	/**
	 * Drops vertices equal to the one before them, and a last vertex equal to the first.
	 */
	public void removeDuplicatePoints() {
		ArrayList<APoint2D> pts = new ArrayList<>();
		for (APoint2D p : mPoints) {
			if (pts.isEmpty() || !pts.get(pts.size() - 1).equals(p)) {
				pts.add(p);
			}
		}
		if (pts.size() > 1 && pts.get(0).equals(pts.get(pts.size() - 1))) {
			pts.remove(pts.size() - 1);
		}
		mPoints = pts;
	}

	/**
	 * Drops repeated vertices and vertices in the middle of a straight run.
	 */
	public void removeRedundantPoints() {
		ArrayList<APoint2D> pts = new ArrayList<>();
		for (APoint2D p : mPoints) {
			if (!pts.isEmpty() && pts.get(pts.size() - 1).equals(p)) {
				continue;
			}
			while (pts.size() >= 2 && APoint2D.isColinear(pts.get(pts.size() - 2), pts.get(pts.size() - 1), p)
					&& ALine.onSeg(pts.get(pts.size() - 2), p, pts.get(pts.size() - 1))) {
				pts.remove(pts.size() - 1);
			}
			pts.add(p);
		}
		mPoints = pts;
	}

	/**
	 * Moves the last vertex so the last edge is horizontal or vertical, whichever is nearer.
	 */
	public void restrictLastSegmentVertHoriz() {
		int n = mPoints.size();
		if (n < 2) {
			return;
		}
		mPoints.set(n - 1, mPoints.get(n - 1).closestOrthogonal(mPoints.get(n - 2)));
	}

	// ---- area and inside ----

	/**
	 * Shoelace area, positive for counterclockwise vertices.
	 */
	public double getSignedArea() {
		if (mPolyline) {
			return 0;
		}
		double a = 0;
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			APoint2D p = mPoints.get(i);
			APoint2D q = mPoints.get((i + 1) % n);
			a += (double) p.getX() * q.getY() - (double) q.getX() * p.getY();
		}
		return a / 2;
	}

	@Override
	public double getArea() {
		return Math.abs(getSignedArea());
	}

	/**
	 * Inside or on an edge (for a polyline: on the chain).
	 */
	public boolean pointInside(APoint2D p) {
		for (ALine l : getLines()) {
			if (l.intersects(p)) {
				return true;
			}
		}
		if (mPolyline || mPoints.size() < 3) {
			return false;
		}
		boolean in = false;
		int n = mPoints.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			APoint2D a = mPoints.get(i);
			APoint2D b = mPoints.get(j);
			if ((a.getY() > p.getY()) != (b.getY() > p.getY())) {
				double x = a.getX() + (double) (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY());
				if (p.getX() < x) {
					in = !in;
				}
			}
		}
		return in;
	}

	@Override
	public boolean intersects(APoint2D p) {
		return getBounds().contains(p) && pointInside(p);
	}

	public boolean intersects(APolygon p) {
		return intersects((AGeom) p);
	}

	public long distance(APoint2D p) {
		ALine l = distanceToPoint(p, false);
		return l == null ? 0 : l.getLength();
	}

	// ---- moving ----

	@Override
	public void moveBy(long dx, long dy) {
		for (APoint2D p : mPoints) {
			p.moveBy(dx, dy);
		}
	}

	public void moveCenterTo(APoint2D p) {
		moveCenterTo(p.getX(), p.getY());
	}

	/**
	 * The convex hull of the points, counterclockwise, or null for no points.
	 */
	public static APolygon makePrettyHull(List<APoint2D> pts) {
		if (pts == null || pts.isEmpty()) {
			return null;
		}
		ArrayList<APoint2D> s = new ArrayList<>(pts);
		Collections.sort(s);
		ArrayList<APoint2D> hull = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			int start = hull.size();
			for (APoint2D p : s) {
				while (hull.size() >= start + 2 && ALine.orient(hull.get(hull.size() - 2), hull.get(hull.size() - 1), p) <= 0) {
					hull.remove(hull.size() - 1);
				}
				hull.add(p);
			}
			hull.remove(hull.size() - 1);
			Collections.reverse(s);
		}
		if (hull.isEmpty()) {
			hull.add(s.get(0));
		}
		return new APolygon(hull);
	}

	/**
	 * The outline as a zero-width path that returns to the first vertex.
	 */
	public APath toPath() {
		APath p = new APath(0);
		for (APoint2D pt : mPoints) {
			p.addPoint(pt);
		}
		if (!mPolyline && !mPoints.isEmpty() && !isClosedByRepeat()) {
			p.addPoint(mPoints.get(0));
		}
		return p;
	}

	// ---- AGeom ----

	@Override
	public ARect getBounds() {
		if (mPoints.isEmpty()) {
			return new ARect();
		}
		ARect r = new ARect(mPoints.get(0), mPoints.get(0));
		for (APoint2D p : mPoints) {
			r.expand(p);
		}
		return r;
	}

	@Override
	public APolygon transform(AffineTransform t) {
		APolygon p = new APolygon();
		p.mPolyline = mPolyline;
		for (APoint2D pt : mPoints) {
			p.mPoints.add(pt.transform(t));
		}
		return p;
	}

	@Override
	public APolygon toPoly() {
		return new APolygon(this);
	}

	@Override
	public APolygon copy() {
		return new APolygon(this);
	}

	@Override
	public Shape getAwtShape() {
		Path2D.Double path = new Path2D.Double();
		for (APoint2D p : mPoints) {
			if (path.getCurrentPoint() == null) {
				path.moveTo(p.getX(), p.getY());
			} else {
				path.lineTo(p.getX(), p.getY());
			}
		}
		if (!mPolyline && !mPoints.isEmpty()) {
			path.closePath();
		}
		return path;
	}

	@Override
	public String getAsStringArg() {
		StringBuilder sb = new StringBuilder();
		sb.append("new ").append(APolygon.class.getName()).append("(new ").append(APoint2D.class.getName()).append("[] {");
		for (int i = 0; i < mPoints.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(mPoints.get(i).getAsStringArg());
		}
		sb.append("})");
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof APolygon) || o.getClass() != getClass()) {
			return false;
		}
		APolygon p = (APolygon) o;
		return mPolyline == p.mPolyline && mPoints.equals(p.mPoints);
	}

	@Override
	public int hashCode() {
		return mPoints.hashCode();
	}

	@Override
	public String toString() {
		return "polygon" + mPoints;
	}
}
