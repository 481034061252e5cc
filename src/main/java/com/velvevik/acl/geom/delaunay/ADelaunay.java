/*
 * Collects sites keyed by point, then triangulates them by Bowyer-Watson and hands each edge to
 * the subclass's outputEdge. triangulate() takes and clears the site map first, so each call works
 * only on sites added since the last. Points are moved to their bounds' center and scaled by the
 * larger span, then inserted one by one into a large enclosing triangle. Triangles whose
 * circumcircle holds the new point are removed and the hole refilled with triangles to that point.
 * Edges touching the enclosing corners are dropped, and each remaining edge is reported once,
 * lower site index first.
 */
package com.velvevik.acl.geom.delaunay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velvevik.acl.geom.APoint2D;

/**
 * Delaunay triangulation of sites (points with an owner each). triangulate() reports every
 * edge once through outputEdge and then starts a new, empty site list. Of several sites at the
 * same point only the first is used.
 */
public abstract class ADelaunay<T> {

	protected Map<APoint2D, T> mSites = new LinkedHashMap<>();

	public void addSite(APoint2D p, T owner) {
		mSites.putIfAbsent(new APoint2D(p), owner);
	}

	public int getSiteCount() {
		return mSites.size();
	}

	/**
	 * Called once for each edge of the triangulation.
	 */
	public abstract void outputEdge(T object0, T object1, APoint2D v0, APoint2D v1);

	static final class Tri {
		final int a, b, c;
		final double cx, cy, r2;

		Tri(int a, int b, int c, double[] x, double[] y) {
			this.a = a;
			this.b = b;
			this.c = c;
			double ax = x[a], ay = y[a], bx = x[b], by = y[b], qx = x[c], qy = y[c];
			// d is zero when the three points are collinear; such a triangle gets an infinite
			// radius, so every later point counts as inside it and it gets replaced.
			double d = 2 * (ax * (by - qy) + bx * (qy - ay) + qx * (ay - by));
			if (d == 0) {
				cx = cy = 0;
				r2 = Double.POSITIVE_INFINITY;
			} else {
				double a2 = ax * ax + ay * ay, b2 = bx * bx + by * by, c2 = qx * qx + qy * qy;
				cx = (a2 * (by - qy) + b2 * (qy - ay) + c2 * (ay - by)) / d;
				cy = (a2 * (qx - bx) + b2 * (ax - qx) + c2 * (bx - ax)) / d;
				r2 = (ax - cx) * (ax - cx) + (ay - cy) * (ay - cy);
			}
		}

		boolean inCircle(double px, double py) {
			if (r2 == Double.POSITIVE_INFINITY) {
				return true;
			}
			double dx = px - cx, dy = py - cy;
			// The small relative tolerance makes points on the circle count as inside.
			return dx * dx + dy * dy < r2 * (1 + 1e-12);
		}
	}

	static long edgeKey(int i, int j) {
		// Orders the pair so both directions share one key, smaller index in the high 32 bits:
		// (3,7) and (7,3) both give 3<<32|7.
		return i < j ? ((long) i << 32) | j : ((long) j << 32) | i;
	}

	/**
	 * Triangulates the sites added since the last call (Bowyer-Watson) and reports the edges.
	 */
	public void triangulate() {
		List<APoint2D> pts = new ArrayList<>(mSites.keySet());
		List<T> owners = new ArrayList<>(mSites.values());
		mSites = new LinkedHashMap<>();
		int n = pts.size();
		if (n < 2) {
			return;
		}
		// Two sites need no triangles: the one edge joins them.
		if (n == 2) {
			outputEdge(owners.get(0), owners.get(1), pts.get(0), pts.get(1));
			return;
		}
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (APoint2D p : pts) {
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
		}
		double mx = (minX + maxX) / 2, my = (minY + maxY) / 2;
		// Dividing by the larger span, at least 1, maps sites into about [-0.5, 0.5], far inside
		// the enclosing corners at 100.
		double span = Math.max(Math.max(maxX - minX, maxY - minY), 1);
		double[] x = new double[n + 3];
		double[] y = new double[n + 3];
		for (int i = 0; i < n; i++) {
			x[i] = (pts.get(i).getX() - mx) / span;
			y[i] = (pts.get(i).getY() - my) / span;
		}
		// a triangle far around all sites
		x[n] = -100;
		y[n] = -100;
		x[n + 1] = 100;
		y[n + 1] = -100;
		x[n + 2] = 0;
		y[n + 2] = 100;
		List<Tri> tris = new ArrayList<>();
		tris.add(new Tri(n, n + 1, n + 2, x, y));
		for (int i = 0; i < n; i++) {
			List<Tri> bad = new ArrayList<>();
			for (Tri t : tris) {
				if (t.inCircle(x[i], y[i])) {
					bad.add(t);
				}
			}
			Map<Long, int[]> boundary = new LinkedHashMap<>();
			for (Tri t : bad) {
				int[][] es = { { t.a, t.b }, { t.b, t.c }, { t.c, t.a } };
				for (int[] e : es) {
					long k = edgeKey(e[0], e[1]);
					// An edge shared by two removed triangles is seen twice and dropped the second
					// time, so only the outline of the hole remains.
					if (boundary.remove(k) == null) {
						boundary.put(k, e);
					}
				}
			}
			tris.removeAll(bad);
			for (int[] e : boundary.values()) {
				tris.add(new Tri(e[0], e[1], i, x, y));
			}
		}
		Set<Long> done = new HashSet<>();
		for (Tri t : tris) {
			int[][] es = { { t.a, t.b }, { t.b, t.c }, { t.c, t.a } };
			for (int[] e : es) {
				// Indices n and above are enclosing corners; done skips an edge already reported
				// from its neighbouring triangle.
				if (e[0] >= n || e[1] >= n || !done.add(edgeKey(e[0], e[1]))) {
					continue;
				}
				int i = Math.min(e[0], e[1]);
				int j = Math.max(e[0], e[1]);
				outputEdge(owners.get(i), owners.get(j), pts.get(i), pts.get(j));
			}
		}
	}
}
