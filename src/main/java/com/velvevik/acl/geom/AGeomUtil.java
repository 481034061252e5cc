package com.velvevik.acl.geom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.velvevik.acl.APair;

/**
 * Geometry helpers. Sides and quadrants are numbered counterclockwise from east: 0 east
 * (right), 1 north (top), 2 west (left), 3 south (bottom). Device rotations are degrees
 * clockwise.
 */
public class AGeomUtil {

	/**
	 * The four sides, counterclockwise from east.
	 */
	public enum CompassDir {
		E, N, W, S;

		public CompassDir opposite() {
			return values()[(ordinal() + 2) % 4];
		}

		/**
		 * The next side counterclockwise.
		 */
		public CompassDir next() {
			return values()[(ordinal() + 1) % 4];
		}

		public CompassDir prev() {
			return values()[(ordinal() + 3) % 4];
		}

		public boolean isHorizontal() {
			return this == N || this == S;
		}

		public boolean isVertical() {
			return this == E || this == W;
		}

		/**
		 * The quadrant number of this side.
		 */
		public int getQuad() {
			return ordinal();
		}

		public static CompassDir fromQuad(int quad) {
			return values()[Math.floorMod(quad, 4)];
		}

		/**
		 * Clockwise rotation in degrees that turns an item standing on the south side (its
		 * bottom toward the outside) to stand on this side: S 0, W 90, N 180, E 270.
		 */
		public float getDirRotation() {
			switch (this) {
				case W:
					return 90f;
				case N:
					return 180f;
				case E:
					return 270f;
				default:
					return 0f;
			}
		}

		/**
		 * The outward direction in degrees counterclockwise from +x: E 0, N 90, W 180, S 270.
		 */
		public double getAngle() {
			return ordinal() * 90.0;
		}
	}

	/**
	 * LEF/DEF orientations: the direction the item's north faces, F for mirrored. Also used as
	 * arrow directions (E, W).
	 */
	public enum Orient {
		N(0f, false), E(90f, false), S(180f, false), W(270f, false), FN(0f, true), FW(90f, true), FS(180f, true), FE(270f, true);

		private final float mRotation;
		private final boolean mMirror;

		Orient(float rotation, boolean mirror) {
			mRotation = rotation;
			mMirror = mirror;
		}

		/**
		 * Degrees clockwise.
		 */
		public float getOrientRotation() {
			return mRotation;
		}

		public boolean getOrientMirror() {
			return mMirror;
		}
	}

	/**
	 * The four sides of a rectangle, counterclockwise from the right.
	 */
	public enum Side {
		Right, Top, Left, Bottom;

		public CompassDir toCompassDir() {
			return CompassDir.values()[ordinal()];
		}
	}

	/**
	 * Corners of a rectangle.
	 */
	public enum CompassCorners {
		NE, NW, SW, SE
	}

	/**
	 * Reference points of a rectangle (its lower left, center, ...).
	 */
	public enum AboutPt {
		LL, LR, UR, UL, CENTER;

		public APoint2D of(ARect r) {
			switch (this) {
				case LL:
					return r.getLL();
				case LR:
					return r.getLR();
				case UR:
					return r.getUR();
				case UL:
					return r.getUL();
				default:
					return r.center();
			}
		}
	}

	private AGeomUtil() {
	}

	/**
	 * The side an item stands on when turned rot degrees clockwise from standing on the south
	 * side, to the nearest quarter turn: 0 S, 90 W, 180 N, 270 E (the inverse of
	 * CompassDir.getDirRotation).
	 */
	public static CompassDir getEminatingDir(float rot) {
		int q = Math.round(normDeg(rot) / 90f) % 4;
		switch (q) {
			case 1:
				return CompassDir.W;
			case 2:
				return CompassDir.N;
			case 3:
				return CompassDir.E;
			default:
				return CompassDir.S;
		}
	}

	/**
	 * The angle in [0, 360).
	 */
	public static double normDeg(double a) {
		double r = a % 360.0;
		return r < 0 ? r + 360.0 : r;
	}

	public static float normDeg(float a) {
		float r = a % 360f;
		return r < 0 ? r + 360f : r;
	}

	/**
	 * The multiple of step nearest angle; normalized into [0, 360) when normalize is true.
	 */
	public static double closestAngle(double angle, double step, boolean normalize) {
		double a = Math.round(angle / step) * step;
		return normalize ? normDeg(a) : a;
	}

	/**
	 * Side of the rectangle nearest p, by the rectangle's diagonals: 0 right, 1 top, 2 left, 3
	 * bottom.
	 */
	public static int getQuadrant(APoint2D p, ARect r) {
		double hw = Math.max(r.width() / 2.0, 1e-9);
		double hh = Math.max(r.height() / 2.0, 1e-9);
		double dx = (p.getX() - (r.left() + r.right()) / 2.0) / hw;
		double dy = (p.getY() - (r.bottom() + r.top()) / 2.0) / hh;
		if (Math.abs(dx) >= Math.abs(dy)) {
			return dx >= 0 ? 0 : 2;
		}
		return dy >= 0 ? 1 : 3;
	}

	public static String quadToSideString(int quad) {
		switch (Math.floorMod(quad, 4)) {
			case 0:
				return "Right";
			case 1:
				return "Top";
			case 2:
				return "Left";
			default:
				return "Bottom";
		}
	}

	/**
	 * The 45-degree sector of the line's direction, counterclockwise from east: 0 for
	 * [0, 45), 1 for [45, 90), ... 7 for [315, 360).
	 */
	public static int getOctant(ALine v) {
		return ((int) Math.floor(normDeg(v.getAngle()) / 45.0)) % 8;
	}

	/**
	 * How far the step from a to b turns away from the outward direction c to a, in degrees
	 * (0 straight outward, 180 straight back toward c).
	 */
	public static double againstTheGrainCost(APoint2D c, APoint2D a, APoint2D b) {
		double ox = a.getX() - c.getX(), oy = a.getY() - c.getY();
		double sx = b.getX() - a.getX(), sy = b.getY() - a.getY();
		double lo = Math.hypot(ox, oy), ls = Math.hypot(sx, sy);
		if (lo == 0 || ls == 0) {
			return 0;
		}
		double cos = Math.max(-1, Math.min(1, (ox * sx + oy * sy) / (lo * ls)));
		return Math.toDegrees(Math.acos(cos));
	}

	/**
	 * againstTheGrainCost as a percentage of 180 degrees.
	 */
	public static double againstTheGrainPercent(APoint2D c, APoint2D a, APoint2D b) {
		return againstTheGrainCost(c, a, b) / 180.0 * 100.0;
	}

	/**
	 * Rotation (degrees clockwise) and mirror for an orientation name: LEF/DEF names (N, W, S, E,
	 * FN, FW, FS, FE), R0/R90/R180/R270 (counterclockwise, as in layout tools) with an optional
	 * MX or MY, or a plain clockwise angle. Null when the name is not understood.
	 */
	public static APair<Float, Boolean> getActualOrient(String orient) {
		if (orient == null) {
			return null;
		}
		String o = orient.trim().toUpperCase();
		switch (o) {
			case "N":
				return new APair<>(0f, false);
			case "W":
				return new APair<>(270f, false);
			case "S":
				return new APair<>(180f, false);
			case "E":
				return new APair<>(90f, false);
			case "FN":
				return new APair<>(0f, true);
			case "FW":
				return new APair<>(90f, true);
			case "FS":
				return new APair<>(180f, true);
			case "FE":
				return new APair<>(270f, true);
			default:
				break;
		}
		boolean mirrorY = false;
		boolean mirrorX = false;
		if (o.startsWith("MX")) {
			mirrorX = true;
			o = o.substring(2);
		} else if (o.startsWith("MY")) {
			mirrorY = true;
			o = o.substring(2);
		}
		float ccw = 0f;
		try {
			if (o.startsWith("R")) {
				ccw = Float.parseFloat(o.substring(1));
			} else if (!o.isEmpty()) {
				if (mirrorX || mirrorY) {
					return null;
				}
				return new APair<>(normDeg(Float.parseFloat(o)), false);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		if (mirrorX) {
			// a mirror about the x axis is a mirror about the y axis turned 180 degrees
			ccw += 180f;
		}
		return new APair<>(normDeg(-ccw), mirrorX || mirrorY);
	}

	/**
	 * The LEF/DEF name of a rotation (degrees clockwise, a multiple of 90) and mirror; the inverse
	 * of getActualOrient.
	 */
	public static String getStringOrient(float rotate, boolean mirror) {
		int r = Math.round(normDeg(rotate) / 90f) % 4;
		String[] plain = { "N", "E", "S", "W" };
		String[] flipped = { "FN", "FW", "FS", "FE" };
		return mirror ? flipped[r] : plain[r];
	}

	/**
	 * The shortest line from c (P0) to the outline of poly (P1); null when c lies inside poly.
	 */
	public static ALine minSpan(APoint2D c, APolygon poly) {
		if (poly.pointInside(c)) {
			return null;
		}
		return poly.distanceToPoint(c, true);
	}

	/**
	 * Parameter t (0 at a, 1 at b) of the crossings of segment a-b with the outline of shape.
	 */
	static List<Double> crossings(APoint2D a, APoint2D b, AGeom shape) {
		List<Double> ts = new ArrayList<>();
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double len2 = dx * dx + dy * dy;
		if (len2 == 0 || shape == null) {
			return ts;
		}
		if (shape instanceof ACircle) {
			ACircle c = (ACircle) shape;
			double fx = a.getX() - c.getC().getX(), fy = a.getY() - c.getC().getY();
			double r = c.getR();
			double bq = 2 * (fx * dx + fy * dy);
			double cq = fx * fx + fy * fy - r * r;
			double disc = bq * bq - 4 * len2 * cq;
			if (disc >= 0 && r > 0) {
				double sq = Math.sqrt(disc);
				for (double t : new double[] { (-bq - sq) / (2 * len2), (-bq + sq) / (2 * len2) }) {
					if (t >= 0 && t <= 1) {
						ts.add(t);
					}
				}
			}
			return ts;
		}
		ALine seg = new ALine(a, b);
		for (ALine edge : shape.toPoly().getLines()) {
			if (seg.intersects(edge)) {
				APoint2D p = APath.crossing(seg, edge);
				ts.add(((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len2);
			}
		}
		return ts;
	}

	/**
	 * The part of the segment a-b outside both shapes: from where it last leaves shapeA (the
	 * shape around a; a itself when it never crosses its outline) to where it first meets
	 * shapeB (b when it never does). Null when the two shapes leave no gap on the segment.
	 */
	public static ALine minSpan(APoint2D a, APoint2D b, AGeom shapeA, AGeom shapeB) {
		double t0 = 0;
		for (double t : crossings(a, b, shapeA)) {
			t0 = Math.max(t0, t);
		}
		double t1 = 1;
		for (double t : crossings(a, b, shapeB)) {
			t1 = Math.min(t1, t);
		}
		if (t0 > t1) {
			return null;
		}
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		APoint2D p0 = t0 == 0 ? new APoint2D(a) : new APoint2D(a.getX() + t0 * dx, a.getY() + t0 * dy);
		APoint2D p1 = t1 == 1 ? new APoint2D(b) : new APoint2D(a.getX() + t1 * dx, a.getY() + t1 * dy);
		return new ALine(p0, p1);
	}

	/**
	 * Moves geom in place so the center of its bounds is at the origin; returns that center.
	 */
	public static APoint2D normalizeOrigin(AGeom geom) {
		APoint2D c = geom.getBounds().center();
		geom.moveBy(-c.getX(), -c.getY());
		return c;
	}

	/**
	 * A size by size icon showing the outline of a shape of the given type.
	 */
	public static Icon getIconForGeom(Class<? extends AGeom> type, int size, Color color) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(color == null ? Color.BLACK : color);
		g.setStroke(new BasicStroke(1f));
		long m = 1;
		long s = size - 2;
		AGeom geom;
		if (ACircle.class.isAssignableFrom(type)) {
			geom = new ACircle(m + s / 2, m + s / 2, s / 2);
		} else if (AOctagon.class.isAssignableFrom(type)) {
			geom = new AOctagon(s / 2, new APoint2D(m + s / 2, m + s / 2));
		} else if (APath.class.isAssignableFrom(type)) {
			geom = new APath(Math.max(2, s / 4), new APoint2D(m + 1, m + s - 2), new APoint2D(m + s / 2, m + s / 2), new APoint2D(m + s - 2, m + s / 2));
		} else if (ALine.class.isAssignableFrom(type)) {
			geom = new ALine(m, m + s, m + s, m);
		} else if (APolygon.class.isAssignableFrom(type)) {
			geom = new APolygon(new APoint2D[] { new APoint2D(m, m), new APoint2D(m + s, m), new APoint2D(m + s, m + s / 2),
					new APoint2D(m + s / 2, m + s / 2), new APoint2D(m + s / 2, m + s), new APoint2D(m, m + s) });
		} else {
			geom = new ARect(m, m + s / 4, m + s, m + s - s / 4);
		}
		// database y grows upward, image y downward
		AffineTransform flip = new AffineTransform(1, 0, 0, -1, 0, size - 1);
		g.draw(flip.createTransformedShape(geom.getAwtShape()));
		g.dispose();
		return new ImageIcon(img);
	}

	/**
	 * The closed piece of shape with the largest area, as a polygon; null when there is none.
	 */
	static APolygon largestOutline(Shape shape, double flatness) {
		PathIterator it = shape.getPathIterator(null, flatness);
		double[] c = new double[6];
		APolygon best = null;
		APolygon cur = null;
		while (!it.isDone()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				if (cur != null && (best == null || cur.getArea() > best.getArea())) {
					best = cur;
				}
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
		return best;
	}
}
