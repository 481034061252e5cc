package com.velvevik.acl.poly;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Polygon set operations on integer coordinates. Polygons are entered one by one
 * (beginPolygon, addPoint..., endPolygon), then combined with flatten, optionally cut into
 * pieces without holes with fragment, and read back with beginExtract, getNextPolygon and
 * getNextPoint.
 */
public class PolyFactory {

	/** The direction a polygon's points run in (y pointing up). */
	public enum PolyFlow {
		CW, CCW
	}

	/** Whether a polygon adds area (POSITIVE) or takes it away (NEGATIVE). */
	public enum PolySense {
		POSITIVE, NEGATIVE
	}

	/** Which overlap depths flatten keeps: ODD keeps the area covered an odd number of times. */
	public enum KeepDepth {
		ODD
	}

	/** What flatten does with parts of zero width: NONE drops them. */
	public enum KeepZeroWidth {
		NONE
	}

	protected static class Poly {
		final PolySense mSense;
		final List<long[]> mPoints = new ArrayList<>();

		Poly(PolySense sense) {
			mSense = sense;
		}
	}

	protected final List<Poly> mInput = new ArrayList<>();
	protected Poly mCurrent;
	protected List<List<long[]>> mResult = new ArrayList<>();
	protected int mExtractPoly = -1;
	protected List<long[]> mExtractPoints;
	protected int mExtractPoint;

	/**
	 * Starts a polygon; flow is the direction its points will be given in.
	 */
	public void beginPolygon(PolySense sense, PolyFlow flow) {
		mCurrent = new Poly(sense);
	}

	public void addPoint(long x, long y) {
		if (mCurrent == null) {
			throw new IllegalStateException("addPoint outside beginPolygon/endPolygon.");
		}
		mCurrent.mPoints.add(new long[] { x, y });
	}

	public void endPolygon() {
		if (mCurrent != null && mCurrent.mPoints.size() >= 3) {
			mInput.add(mCurrent);
		}
		mCurrent = null;
	}

	/**
	 * Combines the polygons entered so far into non-overlapping outlines (outer boundaries and
	 * holes) of the area kept by the depth rule.
	 */
	public void flatten(KeepDepth depth, KeepZeroWidth zeroWidth) {
		Area area = new Area();
		for (Poly p : mInput) {
			Path2D.Double path = new Path2D.Double();
			boolean first = true;
			for (long[] pt : p.mPoints) {
				if (first) {
					path.moveTo(pt[0], pt[1]);
					first = false;
				} else {
					path.lineTo(pt[0], pt[1]);
				}
			}
			path.closePath();
			// Parity ignores the sense: adding or removing one cover both flip odd and even.
			area.exclusiveOr(new Area(path));
		}
		mResult = outlines(area);
		mArea = area;
	}

	protected Area mArea = new Area();

	/**
	 * Cuts the flattened area into pieces without holes: vertical cuts at every x where a hole
	 * has a corner.
	 */
	public void fragment() {
		List<List<long[]>> outlines = outlines(mArea);
		if (outlines.isEmpty()) {
			mResult = outlines;
			return;
		}
		// The largest outline is an outer boundary; the ones turning the other way are holes.
		int outerSign = 0;
		double best = -1.0;
		for (List<long[]> o : outlines) {
			double a = signedArea(o);
			if (Math.abs(a) > best) {
				best = Math.abs(a);
				outerSign = a >= 0 ? 1 : -1;
			}
		}
		TreeSet<Long> cuts = new TreeSet<>();
		for (List<long[]> o : outlines) {
			if ((signedArea(o) >= 0 ? 1 : -1) != outerSign) {
				for (long[] pt : o) {
					cuts.add(pt[0]);
				}
			}
		}
		if (cuts.isEmpty()) {
			mResult = outlines;
			return;
		}
		Rectangle2D bb = mArea.getBounds2D();
		List<Double> xs = new ArrayList<>();
		xs.add(bb.getMinX() - 1.0);
		for (long x : cuts) {
			xs.add((double) x);
		}
		xs.add(bb.getMaxX() + 1.0);
		List<List<long[]>> pieces = new ArrayList<>();
		for (int i = 0; i + 1 < xs.size(); i++) {
			double x0 = xs.get(i);
			double x1 = xs.get(i + 1);
			if (x1 <= x0) {
				continue;
			}
			Area strip = new Area(new Rectangle2D.Double(x0, bb.getMinY() - 1.0, x1 - x0, bb.getHeight() + 2.0));
			strip.intersect(mArea);
			pieces.addAll(outlines(strip));
		}
		mResult = pieces;
	}

	/**
	 * Starts reading the result from its first polygon.
	 */
	public void beginExtract() {
		mExtractPoly = -1;
		mExtractPoints = null;
	}

	/**
	 * Moves to the next result polygon, its points running in the given direction.
	 *
	 * @return false when there are no more
	 */
	public boolean getNextPolygon(PolyFlow flow) {
		mExtractPoly++;
		if (mExtractPoly >= mResult.size()) {
			mExtractPoints = null;
			return false;
		}
		List<long[]> pts = new ArrayList<>(mResult.get(mExtractPoly));
		boolean ccw = signedArea(pts) > 0;
		if (ccw != (flow == PolyFlow.CCW)) {
			java.util.Collections.reverse(pts);
		}
		mExtractPoints = pts;
		mExtractPoint = 0;
		return true;
	}

	/**
	 * Fills p with the next point of the current polygon.
	 *
	 * @return false when the polygon has no more points
	 */
	public boolean getNextPoint(SimplePoint p) {
		if (mExtractPoints == null || mExtractPoint >= mExtractPoints.size()) {
			return false;
		}
		long[] pt = mExtractPoints.get(mExtractPoint++);
		p.set(pt[0], pt[1]);
		return true;
	}

	/** The closed outlines of an area with integer points, without repeated points. */
	protected static List<List<long[]>> outlines(Area area) {
		List<List<long[]>> res = new ArrayList<>();
		List<long[]> cur = null;
		double[] c = new double[6];
		for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				cur = new ArrayList<>();
				addPoint(cur, c[0], c[1]);
				break;
			case PathIterator.SEG_LINETO:
				addPoint(cur, c[0], c[1]);
				break;
			case PathIterator.SEG_QUADTO:
				addPoint(cur, c[2], c[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				addPoint(cur, c[4], c[5]);
				break;
			case PathIterator.SEG_CLOSE:
				if (cur != null) {
					if (cur.size() > 1 && same(cur.get(0), cur.get(cur.size() - 1))) {
						cur.remove(cur.size() - 1);
					}
					if (cur.size() >= 3 && signedArea(cur) != 0.0) {
						res.add(cur);
					}
				}
				cur = null;
				break;
			default:
				break;
			}
		}
		return res;
	}

	protected static void addPoint(List<long[]> pts, double x, double y) {
		long[] p = { Math.round(x), Math.round(y) };
		if (pts.isEmpty() || !same(pts.get(pts.size() - 1), p)) {
			pts.add(p);
		}
	}

	protected static boolean same(long[] a, long[] b) {
		return a[0] == b[0] && a[1] == b[1];
	}

	/** Twice the signed area: positive for counter-clockwise points (y up). */
	protected static double signedArea(List<long[]> pts) {
		double a = 0.0;
		for (int i = 0; i < pts.size(); i++) {
			long[] p = pts.get(i);
			long[] q = pts.get((i + 1) % pts.size());
			a += (double) p[0] * q[1] - (double) q[0] * p[1];
		}
		return a;
	}
}
