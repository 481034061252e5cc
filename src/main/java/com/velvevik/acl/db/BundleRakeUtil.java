package com.velvevik.acl.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.AbstractPin;

/**
 * The rake of a bundle end: the points where the bundle's wires fan out to their pins. They lie on
 * the "sequence bar", a line through the bundle's end across the bundle's path, one wire pitch
 * (wire width plus clearance, times the side's expansion) apart.
 */
public class BundleRakeUtil {

	private BundleRakeUtil() {
	}

	protected static double pitch(Bundle b, boolean isFixed, boolean minWidth) {
		double p = b.getWireWidth() + b.getWireClr();
		if (!minWidth)
			p *= isFixed ? b.getFixedExpansion() : b.getFreeExpansion();
		return Math.max(1, p);
	}

	//! the unit vector across the bundle at its end (towards the pins' side when the path says nothing)
	protected static double[] across(Bundle b, boolean isFixed, APoint2D end, List<APoint2D> pinLocs) {
		APath path = b.getPath();
		double dx = 0, dy = 0;
		if (path != null && path.getPointCount() >= 2) {
			List<APoint2D> pts = path.getPointList();
			APoint2D p0 = isFixed ? pts.get(0) : pts.get(pts.size() - 1);
			APoint2D p1 = isFixed ? pts.get(1) : pts.get(pts.size() - 2);
			dx = p1.getX() - p0.getX();
			dy = p1.getY() - p0.getY();
		} else if (end != null && pinLocs != null && !pinLocs.isEmpty()) {
			APoint2D c = centroid(pinLocs);
			dx = end.getX() - c.getX();
			dy = end.getY() - c.getY();
		}
		double len = Math.hypot(dx, dy);
		if (len == 0)
			return new double[] {1, 0};
		return new double[] {-dy / len, dx / len};
	}

	protected static APoint2D centroid(List<APoint2D> pts) {
		double x = 0, y = 0;
		for (APoint2D p : pts) {
			x += p.getX();
			y += p.getY();
		}
		return new APoint2D(x / pts.size(), y / pts.size());
	}

	protected static ArrayList<APoint2D> locs(List<AbstractPin> pins) {
		ArrayList<APoint2D> l = new ArrayList<>();
		for (AbstractPin p : pins)
			if (p != null && p.loc != null)
				l.add(p.loc);
		return l;
	}

	/**
	 * The sequence bar at end: across the bundle, centred on end, as long as the rake of the pins
	 * (one pitch per gap).
	 */
	public static ALine getSeqBar(Bundle b, boolean isFixed, APoint2D end, ArrayList<APoint2D> pinLocs) {
		int n = Math.max(2, pinLocs == null ? 0 : pinLocs.size());
		double half = pitch(b, isFixed, false) * (n - 1) / 2.0;
		double[] d = across(b, isFixed, end, pinLocs);
		return new ALine(new APoint2D(end.getX() - d[0] * half, end.getY() - d[1] * half),
				new APoint2D(end.getX() + d[0] * half, end.getY() + d[1] * half));
	}

	/**
	 * Rake points for pins in the given order, one pitch apart along bar (from its start). They are
	 * centred on the middle of the bar (the path's end) with pathCenter, else on the projection of
	 * the pins' centre onto the bar.
	 */
	public static ArrayList<APoint2D> derivePatternBySequence(Bundle b, ArrayList<AbstractPin> pins, boolean isFixed,
			ALine bar, boolean minRakeWidth, boolean pathCenter) {
		return slots(b, isFixed, bar, pins.size(), minRakeWidth, pathCenter ? null : locs(pins));
	}

	//! n points one pitch apart along bar, centred on its middle or on the projection of the centre of locs
	protected static ArrayList<APoint2D> slots(Bundle b, boolean isFixed, ALine bar, int n, boolean minWidth,
			List<APoint2D> locs) {
		ArrayList<APoint2D> l = new ArrayList<>();
		if (n == 0)
			return l;
		APoint2D p0 = bar.getP0(), p1 = bar.getP1();
		double dx = p1.getX() - p0.getX(), dy = p1.getY() - p0.getY();
		double len = Math.hypot(dx, dy);
		double ux = len == 0 ? 1 : dx / len, uy = len == 0 ? 0 : dy / len;
		double cx = (p0.getX() + p1.getX()) / 2.0, cy = (p0.getY() + p1.getY()) / 2.0;
		if (locs != null && !locs.isEmpty()) {
			APoint2D c = centroid(locs);
			double t = (c.getX() - cx) * ux + (c.getY() - cy) * uy;
			cx += t * ux;
			cy += t * uy;
		}
		double pitch = pitch(b, isFixed, minWidth);
		double start = -pitch * (n - 1) / 2.0;
		for (int i = 0; i < n; i++) {
			double t = start + i * pitch;
			l.add(new APoint2D(cx + t * ux, cy + t * uy));
		}
		return l;
	}

	/**
	 * Rake points that do not cross: the slots of the bar through center (the bundle's end) are
	 * given to the pins in the order of their locations along the bar. The result is in the order
	 * of pins (pinLocs[i] is the location of pins[i]).
	 */
	public static ArrayList<APoint2D> deriveOptimizedPattern(Bundle b, boolean isFixed, ArrayList<APoint2D> pinLocs,
			ArrayList<AbstractPin> pins, APoint2D bundleLoc, APoint2D center) {
		APoint2D c = (center != null) ? center : bundleLoc;
		ArrayList<APoint2D> locs = (pinLocs != null && pinLocs.size() == pins.size()) ? pinLocs : locs(pins);
		int n = locs.size();
		ArrayList<APoint2D> result = new ArrayList<>();
		if (n == 0 || c == null)
			return result;
		ALine bar = getSeqBar(b, isFixed, c, locs);
		APoint2D p0 = bar.getP0(), p1 = bar.getP1();
		double dx = p1.getX() - p0.getX(), dy = p1.getY() - p0.getY();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < n; i++)
			order.add(i);
		order.sort(Comparator.comparingDouble(i -> locs.get(i).getX() * dx + locs.get(i).getY() * dy));
		ArrayList<APoint2D> slots = slots(b, isFixed, bar, n, false, null);
		APoint2D[] byPin = new APoint2D[n];
		for (int k = 0; k < n; k++)
			byPin[order.get(k)] = slots.get(k);
		for (APoint2D p : byPin)
			result.add(p);
		return result;
	}
}
