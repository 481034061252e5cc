package com.velvevik.acl.geom;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.velvevik.acl.AIterableItr;

/**
 * A wire shape: a center line through its points, drawn width wide. The ends reach past the end
 * points by half the width for SQUARE and ROUND extension (ROUND rounds them), not at all for
 * NONE. transform() and copy() give new paths; the point edits change this one.
 */
public class APath extends AGeom {
	private static final long serialVersionUID = 1L;

	public enum ExtStyle {
		NONE, SQUARE, ROUND
	}

	public enum StrokeType {
		DEFAULT, OCTAGON
	}

	protected ArrayList<APoint2D> mPoints = new ArrayList<>();
	protected long mWidth;
	protected ExtStyle mExtStyle = ExtStyle.SQUARE;
	protected StrokeType mStrokeType = StrokeType.DEFAULT;

	public APath() {
	}

	public APath(long width) {
		mWidth = width;
	}

	public APath(long width, APoint2D... pts) {
		mWidth = width;
		for (APoint2D p : pts) {
			mPoints.add(new APoint2D(p));
		}
	}

	public APath(long width, ExtStyle style, APoint2D... pts) {
		this(width, pts);
		mExtStyle = style;
	}

	public APath(long width, Collection<APoint2D> pts) {
		mWidth = width;
		for (APoint2D p : pts) {
			mPoints.add(new APoint2D(p));
		}
	}

	public APath(Collection<APoint2D> pts) {
		this(0, pts);
	}

	public APath(APath p) {
		mWidth = p.mWidth;
		mExtStyle = p.mExtStyle;
		mStrokeType = p.mStrokeType;
		for (APoint2D pt : p.mPoints) {
			mPoints.add(new APoint2D(pt));
		}
	}

	/**
	 * The shape as a path: a path is copied, a line becomes a zero-width path and anything else
	 * the zero-width path around its polygon outline.
	 */
	public static APath convertToPath(AGeom g) {
		if (g == null) {
			return null;
		}
		if (g instanceof APath) {
			return ((APath) g).copy();
		}
		if (g instanceof ALine) {
			return ((ALine) g).toPath(0);
		}
		return g.toPoly().toPath();
	}

	// ---- attributes ----

	public long getWidth() {
		return mWidth;
	}

	public void setWidth(long w) {
		mWidth = w;
	}

	public ExtStyle getExtStyle() {
		return mExtStyle;
	}

	public void setStyle(ExtStyle s) {
		mExtStyle = s;
	}

	public void setExtStyle(ExtStyle s) {
		mExtStyle = s;
	}

	public StrokeType getStrokeType() {
		return mStrokeType;
	}

	public void setStrokeType(StrokeType t) {
		mStrokeType = t;
	}

	// ---- points ----

	public int getPointCount() {
		return mPoints.size();
	}

	public int getSize() {
		return mPoints.size();
	}

	public int maxPtIdx() {
		return mPoints.size() - 1;
	}

	public APoint2D getPoint(int i) {
		return mPoints.get(i);
	}

	public APoint2D getFirstPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(0);
	}

	public APoint2D getLastPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
	}

	/**
	 * The point before index i, or null at the start.
	 */
	public APoint2D getPointBefore(int i) {
		return i > 0 && i <= mPoints.size() ? mPoints.get(i - 1) : null;
	}

	public APoint2D getPointAfter(int i) {
		return i >= -1 && i + 1 < mPoints.size() ? mPoints.get(i + 1) : null;
	}

	public AIterableItr<APoint2D> getPoints() {
		return new AIterableItr<APoint2D>(mPoints.iterator());
	}

	/**
	 * A copy of the point list.
	 */
	public List<APoint2D> getPointList() {
		return new ArrayList<>(mPoints);
	}

	/**
	 * The path's own point list; changing it changes the path.
	 */
	public ArrayList<APoint2D> getPointsArray() {
		return mPoints;
	}

	/**
	 * Every index whose point equals p.
	 */
	public List<Integer> getIndicesOf(APoint2D p) {
		List<Integer> ans = new ArrayList<>();
		for (int i = 0; i < mPoints.size(); i++) {
			if (mPoints.get(i).equals(p)) {
				ans.add(i);
			}
		}
		return ans;
	}

	public boolean containsPoint(APoint2D p) {
		return mPoints.contains(p);
	}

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

	/**
	 * Appends the points of p.
	 */
	public void addAll(APath p) {
		addPoints(p.mPoints);
	}

	public void setFirst(APoint2D p) {
		mPoints.set(0, new APoint2D(p));
	}

	public void setLast(APoint2D p) {
		mPoints.set(mPoints.size() - 1, new APoint2D(p));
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

	/** Replaces the points start..end (both included) by the points of section. */
	public void replaceSectionPath(int start, int end, APath section) {
		List<APoint2D> pts = new ArrayList<>();
		for (APoint2D p : section.mPoints)
			pts.add(new APoint2D(p));
		mPoints.subList(start, end + 1).clear();
		mPoints.addAll(start, pts);
	}

	public void removePointAt(int i) {
		mPoints.remove(i);
	}

	public void removeFirst() {
		if (!mPoints.isEmpty()) {
			mPoints.remove(0);
		}
	}

	public void removeLast() {
		if (!mPoints.isEmpty()) {
			mPoints.remove(mPoints.size() - 1);
		}
	}

	public void removeAllPoints() {
		mPoints.clear();
	}

	/**
	 * Removes the first point equal to p.
	 */
	public boolean removePt(APoint2D p) {
		return mPoints.remove(p);
	}

	/**
	 * Replaces the first point equal to oldPt; false when there is none.
	 */
	public boolean replacePtWith(APoint2D oldPt, APoint2D newPt) {
		int i = mPoints.indexOf(oldPt);
		if (i < 0) {
			return false;
		}
		mPoints.set(i, new APoint2D(newPt));
		return true;
	}

	/**
	 * Reverses the point order in place.
	 */
	public void reverse() {
		java.util.Collections.reverse(mPoints);
	}

	/**
	 * Turns every point 90 degrees counterclockwise about the origin, in place.
	 */
	public void rotate90() {
		for (int i = 0; i < mPoints.size(); i++) {
			mPoints.set(i, mPoints.get(i).rotate90());
		}
	}

	public void movePathBy(AVector v) {
		moveBy(Math.round(v.getX()), Math.round(v.getY()));
	}

	public long getDx() {
		return mPoints.isEmpty() ? 0 : getLastPoint().getX() - getFirstPoint().getX();
	}

	public long getDy() {
		return mPoints.isEmpty() ? 0 : getLastPoint().getY() - getFirstPoint().getY();
	}

	// ---- cleaning ----

	static ArrayList<APoint2D> withoutRedundant(List<APoint2D> in) {
		ArrayList<APoint2D> pts = new ArrayList<>();
		for (APoint2D p : in) {
			if (!pts.isEmpty() && pts.get(pts.size() - 1).equals(p)) {
				continue;
			}
			while (pts.size() >= 2 && APoint2D.isColinear(pts.get(pts.size() - 2), pts.get(pts.size() - 1), p)
					&& ALine.onSeg(pts.get(pts.size() - 2), p, pts.get(pts.size() - 1))) {
				pts.remove(pts.size() - 1);
			}
			pts.add(p);
		}
		return pts;
	}

	/**
	 * Drops repeated points and points in the middle of a straight run, in place.
	 */
	public void removeRedundantPoints() {
		mPoints = withoutRedundant(mPoints);
	}

	/**
	 * A copy without repeated points and without points in the middle of a straight run.
	 */
	public APath cleanPath() {
		APath p = copy();
		p.removeRedundantPoints();
		return p;
	}

	/**
	 * Removes spikes in place: a point where the path runs back along the line it came on.
	 */
	public void removeVSpikes() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 1; i + 1 < mPoints.size(); i++) {
				APoint2D a = mPoints.get(i - 1);
				APoint2D b = mPoints.get(i);
				APoint2D c = mPoints.get(i + 1);
				if (APoint2D.isColinear(a, b, c) && !b.equals(a) && !b.equals(c)) {
					double dot = (double) (b.getX() - a.getX()) * (c.getX() - b.getX()) + (double) (b.getY() - a.getY()) * (c.getY() - b.getY());
					if (dot < 0) {
						mPoints.remove(i);
						changed = true;
						break;
					}
				}
			}
		}
	}

	// ---- segments ----

	public List<ALine> getLines() {
		List<ALine> ans = new ArrayList<>();
		for (int i = 0; i + 1 < mPoints.size(); i++) {
			ans.add(new ALine(mPoints.get(i), mPoints.get(i + 1)));
		}
		return ans;
	}

	public AIterableItr<ALine> getSegments() {
		return new AIterableItr<ALine>(getLines().iterator());
	}

	/**
	 * The last segment, or null with fewer than two points.
	 */
	public ALine getLastSegment() {
		int n = mPoints.size();
		return n < 2 ? null : new ALine(mPoints.get(n - 2), mPoints.get(n - 1));
	}

	/**
	 * Index of the segment (its start point) equal to seg in either direction, or -1.
	 */
	public int getSegIndex(ALine seg) {
		for (int i = 0; i + 1 < mPoints.size(); i++) {
			ALine l = new ALine(mPoints.get(i), mPoints.get(i + 1));
			if (l.equals(seg) || l.reverse().equals(seg)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The routing angle of the path: 90 when every segment is horizontal or vertical, 45 when
	 * every segment runs at a multiple of 45 degrees, otherwise 0 (any angle).
	 */
	public int angle() {
		boolean ortho = true;
		for (ALine l : getLines()) {
			long dx = Math.abs(l.dX());
			long dy = Math.abs(l.dY());
			if (dx == 0 || dy == 0) {
				continue;
			}
			ortho = false;
			if (dx != dy) {
				return 0;
			}
		}
		return ortho ? 90 : 45;
	}

	public long getLength() {
		double len = 0;
		for (ALine l : getLines()) {
			len += l.getLengthD();
		}
		return Math.round(len);
	}

	/**
	 * The point halfway along the centre line (the only point of a one-point path, null when
	 * empty).
	 */
	public APoint2D getCentralPoint() {
		if (mPoints.isEmpty()) {
			return null;
		}
		double rest = getLength() / 2.0;
		for (ALine l : getLines()) {
			double len = l.getLengthD();
			if (rest <= len && len > 0) {
				double f = rest / len;
				APoint2D p0 = l.getP0();
				APoint2D p1 = l.getP1();
				return new APoint2D(Math.round(p0.getX() + f * (p1.getX() - p0.getX())),
						Math.round(p0.getY() + f * (p1.getY() - p0.getY())));
			}
			rest -= len;
		}
		return getLastPoint();
	}

	/**
	 * The longest segment whose transformed line lies at least partly in view, untransformed; null
	 * when none is in view.
	 */
	public ALine getLongestSegment(ARect view, AffineTransform t) {
		ALine best = null;
		for (ALine l : getLines()) {
			ALine w = l.transform(t);
			if (view != null && !w.intersects(view)) {
				continue;
			}
			if (best == null || l.getLengthD() > best.getLengthD()) {
				best = l;
			}
		}
		return best;
	}

	/**
	 * The area one segment covers: the rectangle width wide along segment i, reaching half the
	 * width past both its ends.
	 */
	public APolygon getPoly(int i) {
		ALine l = new ALine(mPoints.get(i), mPoints.get(i + 1));
		double len = l.getLengthD();
		double h = mWidth / 2.0;
		double ux = len == 0 ? 1 : l.dX() / len;
		double uy = len == 0 ? 0 : l.dY() / len;
		double ax = l.getP0().getX() - ux * h, ay = l.getP0().getY() - uy * h;
		double bx = l.getP1().getX() + ux * h, by = l.getP1().getY() + uy * h;
		APolygon p = new APolygon();
		p.addPoint(new APoint2D(ax + uy * h, ay - ux * h));
		p.addPoint(new APoint2D(bx + uy * h, by - ux * h));
		p.addPoint(new APoint2D(bx - uy * h, by + ux * h));
		p.addPoint(new APoint2D(ax - uy * h, ay + ux * h));
		return p;
	}

	/**
	 * The largest y of the center line at x, or null when no segment spans x.
	 */
	public Long getMaxYAt(long x) {
		Long ans = null;
		for (ALine l : getLines()) {
			if (!l.xInOrOn(x)) {
				continue;
			}
			long y = l.isVertical() ? l.maxY() : l.yIntercept(x);
			if (ans == null || y > ans) {
				ans = y;
			}
		}
		return ans;
	}

	public Long getMinYAt(long x) {
		Long ans = null;
		for (ALine l : getLines()) {
			if (!l.xInOrOn(x)) {
				continue;
			}
			long y = l.isVertical() ? l.minY() : l.yIntercept(x);
			if (ans == null || y < ans) {
				ans = y;
			}
		}
		return ans;
	}

	public Long getMaxYAt(Long x) {
		return getMaxYAt(x.longValue());
	}

	public Long getMinYAt(Long x) {
		return getMinYAt(x.longValue());
	}

	// ---- intersections of center lines ----

	/**
	 * Index of the first segment (its start point) that meets l, or -1.
	 */
	public int getIntersectionIndex(ALine l) {
		List<ALine> lines = getLines();
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).intersects(l)) {
				return i;
			}
		}
		return -1;
	}

	public ALine getAIntersectionLine(ALine l) {
		int i = getIntersectionIndex(l);
		return i < 0 ? null : getLines().get(i);
	}

	/**
	 * The first point, along the path, where it meets l; null when it does not.
	 */
	public APoint2D getIntersectionPoint(ALine l) {
		int i = getIntersectionIndex(l);
		if (i < 0) {
			return null;
		}
		return crossing(getLines().get(i), l);
	}

	static APoint2D crossing(ALine seg, ALine l) {
		APoint2D p = seg.getIntersectLines(l);
		if (p != null) {
			return p;
		}
		return seg.shortestTo(l).getP0();
	}

	/**
	 * Every point where the center lines of the two paths meet, in the order of this path.
	 */
	public ArrayList<APoint2D> getIntersectionPoints(APath other) {
		ArrayList<APoint2D> ans = new ArrayList<>();
		for (ALine a : getLines()) {
			for (ALine b : other.getLines()) {
				if (a.intersects(b)) {
					APoint2D p = crossing(a, b);
					if (!ans.contains(p)) {
						ans.add(p);
					}
				}
			}
		}
		return ans;
	}

	/**
	 * True when the center lines cross (touching alone does not count).
	 */
	public boolean centersCrossIntersect(APath other) {
		for (ALine a : getLines()) {
			for (ALine b : other.getLines()) {
				if (a.crossIntersects(b)) {
					return true;
				}
			}
		}
		return false;
	}

	double paramOf(ALine l) {
		List<ALine> lines = getLines();
		for (int i = 0; i < lines.size(); i++) {
			ALine s = lines.get(i);
			if (s.intersects(l)) {
				APoint2D p = crossing(s, l);
				double len = s.getLengthD();
				return i + (len == 0 ? 0 : s.getP0().distance(p) / len);
			}
		}
		return -1;
	}

	/**
	 * True when the path meets l1 and then, further along, l2.
	 */
	public boolean intersectsInOrder(ALine l1, ALine l2) {
		double a = paramOf(l1);
		double b = paramOf(l2);
		return a >= 0 && b >= 0 && a <= b;
	}

	APoint2D pointAt(double param) {
		int i = (int) Math.floor(param);
		if (i >= mPoints.size() - 1) {
			return new APoint2D(getLastPoint());
		}
		double t = param - i;
		APoint2D a = mPoints.get(i);
		APoint2D b = mPoints.get(i + 1);
		return new APoint2D(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY()));
	}

	APath subPath(double from, double to) {
		APath p = new APath(mWidth);
		p.mExtStyle = mExtStyle;
		p.mStrokeType = mStrokeType;
		p.addPoint(pointAt(from));
		for (int i = (int) Math.floor(from) + 1; i < to && i < mPoints.size(); i++) {
			p.addPoint(mPoints.get(i));
		}
		p.addPoint(pointAt(to));
		return p;
	}

	/**
	 * The part of the path from where it meets from to where it meets to, running through the
	 * point where it meets mid; null when it misses any of the three.
	 */
	public APath slice(ALine from, ALine mid, ALine to) {
		double a = paramOf(from);
		double m = paramOf(mid);
		double b = paramOf(to);
		if (a < 0 || m < 0 || b < 0) {
			return null;
		}
		if (a > b) {
			double t = a;
			a = b;
			b = t;
			APath p = (m >= a && m <= b) ? subPath(a, b) : null;
			if (p != null) {
				p.reverse();
			}
			return p;
		}
		return (m >= a && m <= b) ? subPath(a, b) : null;
	}

	/**
	 * Sense of the loop through the points back to the first: 1 clockwise, -1 counterclockwise,
	 * 0 with no area.
	 */
	public int windingNumber() {
		double a = 0;
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			APoint2D p = mPoints.get(i);
			APoint2D q = mPoints.get((i + 1) % n);
			a += (double) p.getX() * q.getY() - (double) q.getX() * p.getY();
		}
		return a < 0 ? 1 : (a > 0 ? -1 : 0);
	}

	// ---- distances ----

	/**
	 * From p (P0) to the nearest point of the center line (P1); null for a path without points.
	 */
	public ALine distanceToCenterLine(APoint2D p) {
		if (mPoints.isEmpty()) {
			return null;
		}
		if (mPoints.size() == 1) {
			return new ALine(p, mPoints.get(0));
		}
		ALine best = null;
		for (ALine l : getLines()) {
			ALine s = l.shortest(p, true);
			if (best == null || s.getLengthD() < best.getLengthD()) {
				best = s;
			}
		}
		return best;
	}

	/**
	 * Edge distance from p to the wire: center-line distance less half the width, at least 0.
	 */
	public long distance(APoint2D p) {
		ALine l = distanceToCenterLine(p);
		return l == null ? 0 : Math.max(0, l.getLength() - mWidth / 2);
	}

	/**
	 * Edge-to-edge gap between the two wires, 0 when they touch or overlap.
	 */
	public long distanceToPath(APath other) {
		if (mPoints.isEmpty() || other.mPoints.isEmpty()) {
			return 0;
		}
		List<ALine> a = mPoints.size() == 1 ? List.of(new ALine(mPoints.get(0), mPoints.get(0))) : getLines();
		List<ALine> b = other.mPoints.size() == 1 ? List.of(new ALine(other.mPoints.get(0), other.mPoints.get(0))) : other.getLines();
		double best = Double.MAX_VALUE;
		for (ALine la : a) {
			for (ALine lb : b) {
				best = Math.min(best, la.shortestTo(lb).getLengthD());
			}
		}
		return Math.max(0, Math.round(best - mWidth / 2.0 - other.mWidth / 2.0));
	}

	// ---- AGeom ----

	/**
	 * Inside the wire or on its edge.
	 */
	@Override
	public boolean intersects(APoint2D p) {
		if (mPoints.isEmpty()) {
			return false;
		}
		double h = mWidth / 2.0;
		if (mPoints.size() == 1) {
			return mExtStyle == ExtStyle.ROUND ? p.distance(mPoints.get(0)) <= h
					: mExtStyle == ExtStyle.NONE ? p.equals(mPoints.get(0))
							: Math.abs(p.getX() - mPoints.get(0).getX()) <= h && Math.abs(p.getY() - mPoints.get(0).getY()) <= h;
		}
		List<ALine> lines = getLines();
		for (int i = 0; i < lines.size(); i++) {
			ALine l = lines.get(i);
			if (l.shortest(p, true).getLengthD() > h * 1.5 + 1) {
				continue;
			}
			double len = l.getLengthD();
			if (len == 0) {
				if (p.distance(l.getP0()) <= h) {
					return true;
				}
				continue;
			}
			double ux = l.dX() / len, uy = l.dY() / len;
			double vx = p.getX() - l.getP0().getX(), vy = p.getY() - l.getP0().getY();
			double along = vx * ux + vy * uy;
			double across = Math.abs(-vx * uy + vy * ux);
			double ext0 = (i == 0 && mExtStyle == ExtStyle.NONE) ? 0 : h;
			double ext1 = (i == lines.size() - 1 && mExtStyle == ExtStyle.NONE) ? 0 : h;
			boolean roundEnds = mExtStyle == ExtStyle.ROUND;
			if (across <= h && along >= -ext0 && along <= len + ext1) {
				if (!roundEnds || (along >= 0 && along <= len)) {
					return true;
				}
			}
			if (roundEnds && (p.distance(l.getP0()) <= h || p.distance(l.getP1()) <= h)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ARect getBounds() {
		if (mPoints.isEmpty()) {
			return new ARect();
		}
		ARect r = new ARect(mPoints.get(0), mPoints.get(0));
		for (APoint2D p : mPoints) {
			r.expand(p);
		}
		return r.grow(mWidth / 2);
	}

	Path2D.Double centerLine() {
		Path2D.Double path = new Path2D.Double();
		for (APoint2D p : mPoints) {
			if (path.getCurrentPoint() == null) {
				path.moveTo(p.getX(), p.getY());
			} else {
				path.lineTo(p.getX(), p.getY());
			}
		}
		return path;
	}

	/**
	 * The outline of the wire (its center line when the width is 0).
	 */
	@Override
	public Shape getAwtShape() {
		if (mWidth <= 0) {
			return centerLine();
		}
		int cap = mExtStyle == ExtStyle.NONE ? BasicStroke.CAP_BUTT : mExtStyle == ExtStyle.ROUND ? BasicStroke.CAP_ROUND : BasicStroke.CAP_SQUARE;
		int join = mStrokeType == StrokeType.OCTAGON ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_ROUND;
		Path2D.Double line = centerLine();
		if (mPoints.size() == 1) {
			line.lineTo(mPoints.get(0).getX(), mPoints.get(0).getY());
		}
		return new BasicStroke(mWidth, cap, join).createStrokedShape(line);
	}

	/**
	 * The outline polygon of the wire; for width 0 the open chain of the points.
	 */
	@Override
	public APolygon toPoly() {
		if (mWidth <= 0 || mPoints.isEmpty()) {
			APolygon p = new APolygon(mPoints);
			p.completeAsPolyline();
			return p;
		}
		Area area = new Area(getAwtShape());
		PathIterator it = area.getPathIterator(null, Math.max(1.0, mWidth / 20.0));
		double[] c = new double[6];
		APolygon best = null;
		APolygon cur = null;
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				cur = new APolygon();
				cur.addPoint(new APoint2D(c[0], c[1]));
			} else if (type == PathIterator.SEG_LINETO && cur != null) {
				APoint2D p = new APoint2D(c[0], c[1]);
				if (!p.equals(cur.getLastPoint())) {
					cur.addPoint(p);
				}
			} else if (type == PathIterator.SEG_CLOSE && cur != null) {
				if (best == null || cur.getArea() > best.getArea()) {
					best = cur;
				}
				cur = null;
			}
			it.next();
		}
		if (cur != null && (best == null || cur.getArea() > best.getArea())) {
			best = cur;
		}
		return best != null ? best : new APolygon(mPoints);
	}

	@Override
	public APath transform(AffineTransform t) {
		APath p = new APath(this);
		if (t != null) {
			for (int i = 0; i < p.mPoints.size(); i++) {
				p.mPoints.set(i, p.mPoints.get(i).transform(t));
			}
			double scale = Math.sqrt(Math.abs(t.getDeterminant()));
			if (scale != 1.0) {
				p.mWidth = Math.round(mWidth * scale);
			}
		}
		return p;
	}

	@Override
	public APath copy() {
		return new APath(this);
	}

	@Override
	public void moveBy(long dx, long dy) {
		for (APoint2D p : mPoints) {
			p.moveBy(dx, dy);
		}
	}

	@Override
	public double getArea() {
		return mWidth <= 0 ? 0 : toPoly().getArea();
	}

	@Override
	public String getAsStringArg() {
		StringBuilder sb = new StringBuilder();
		sb.append("new ").append(APath.class.getName()).append("(").append(mWidth).append("L, ");
		if (mExtStyle != ExtStyle.SQUARE) {
			sb.append(ExtStyle.class.getCanonicalName()).append('.').append(mExtStyle.name()).append(", ");
		}
		sb.append("new ").append(APoint2D.class.getName()).append("[] {");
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
		if (!(o instanceof APath)) {
			return false;
		}
		APath p = (APath) o;
		return mWidth == p.mWidth && mExtStyle == p.mExtStyle && mStrokeType == p.mStrokeType && mPoints.equals(p.mPoints);
	}

	@Override
	public int hashCode() {
		return mPoints.hashCode() * 31 + Long.hashCode(mWidth);
	}

	@Override
	public String toString() {
		return "path(w=" + mWidth + ")" + mPoints;
	}
}
