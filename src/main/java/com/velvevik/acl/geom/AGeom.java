package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.List;

import com.velvevik.acl.Unit;

/**
 * The common type of all shapes. The generic answers here work on the polygon form (toPoly);
 * subclasses answer directly where they can.
 */
public abstract class AGeom implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract ARect getBounds();

	/**
	 * A transformed copy; this shape is unchanged.
	 */
	public abstract AGeom transform(AffineTransform t);

	public abstract APolygon toPoly();

	public abstract AGeom copy();

	public abstract void moveBy(long dx, long dy);

	/**
	 * Moves the shape so the center of its bounds is at (x, y).
	 */
	public void moveCenterTo(long x, long y) {
		APoint2D c = getBounds().center();
		moveBy(x - c.getX(), y - c.getY());
	}

	/**
	 * The BeanShell expression that creates an equal shape.
	 */
	public abstract String getAsStringArg();

	/**
	 * The short lower-case type name: "rect", "circle", "polygon", "path", ...
	 */
	public String getName() {
		return getName(getClass());
	}

	public static String getName(Class<? extends AGeom> type) {
		String n = type.getSimpleName();
		if (n.startsWith("A") && n.length() > 1) {
			n = n.substring(1);
		}
		return n.toLowerCase();
	}

	/**
	 * The type name as shown to users, e.g. "Rect".
	 */
	public String getUserName() {
		String n = getClass().getSimpleName();
		return n.startsWith("A") && n.length() > 1 ? n.substring(1) : n;
	}

	public String getAsString() {
		return toString();
	}

	/**
	 * The shape itself where it is a plain shape; composite kinds answer with a simpler one.
	 */
	public AGeom copySimplestGeom() {
		return copy();
	}

	public double getArea() {
		return Math.abs(toPoly().getSignedArea());
	}

	public Shape getAwtShape() {
		return toPoly().getAwtShape();
	}

	/**
	 * Inside or on the outline.
	 */
	public boolean intersects(APoint2D p) {
		if (!getBounds().contains(p)) {
			return false;
		}
		return toPoly().pointInside(p);
	}

	public boolean intersects(ARect r) {
		return intersects((AGeom) r);
	}

	/**
	 * True when the two shapes share a point: outlines that cross or touch, or one inside the
	 * other.
	 */
	public boolean intersects(AGeom g) {
		if (g == null || !getBounds().intersects(g.getBounds())) {
			return false;
		}
		if (g instanceof ACircle || g instanceof ACompositeGeom || g instanceof AGeomWithCutouts) {
			// these answer exactly from their own side
			return g.intersects(this);
		}
		return polysIntersect(toPoly(), g.toPoly());
	}

	static boolean polysIntersect(APolygon a, APolygon b) {
		List<ALine> sa = a.getLines();
		List<ALine> sb = b.getLines();
		for (ALine la : sa) {
			for (ALine lb : sb) {
				if (la.intersects(lb)) {
					return true;
				}
			}
		}
		if (a.getPointCount() > 0 && b.pointInside(a.getPoint(0))) {
			return true;
		}
		return b.getPointCount() > 0 && a.pointInside(b.getPoint(0));
	}

	/**
	 * The shortest line from p (its P0) to this shape (its P1). With toEdge false a point inside
	 * gives a zero-length line at p; with toEdge true the line goes to the nearest outline point.
	 */
	public ALine distanceToPoint(APoint2D p, boolean toEdge) {
		if (!toEdge && intersects(p)) {
			return new ALine(p.copy(), p.copy());
		}
		ALine best = null;
		for (ALine seg : toPoly().getLines()) {
			ALine l = seg.shortest(p, true);
			if (best == null || l.getLengthD() < best.getLengthD()) {
				best = l;
			}
		}
		if (best == null) {
			return null;
		}
		return best;
	}

	/**
	 * The shortest line from this shape (P0) to g (P1); zero length at a shared point when they
	 * intersect.
	 */
	public ALine distanceTo(AGeom g) {
		if (intersects(g)) {
			ARect common = new ARect(Math.max(getBounds().left(), g.getBounds().left()),
					Math.max(getBounds().bottom(), g.getBounds().bottom()),
					Math.min(getBounds().right(), g.getBounds().right()),
					Math.min(getBounds().top(), g.getBounds().top()));
			APoint2D c = common.center();
			return new ALine(c, c.copy());
		}
		return outlineDistance(g);
	}

	ALine outlineDistance(AGeom g) {
		ALine best = null;
		List<ALine> others = g.toPoly().getLines();
		for (ALine a : toPoly().getLines()) {
			for (ALine b : others) {
				ALine l = a.shortestTo(b);
				if (best == null || l.getLengthD() < best.getLengthD()) {
					best = l;
				}
			}
		}
		return best;
	}

	/**
	 * The gap between the shapes; with toEdge false, 0 when they intersect.
	 */
	public long distance(AGeom g, boolean toEdge) {
		ALine l = toEdge ? outlineDistance(g) : distanceTo(g);
		return l == null ? 0 : l.getLength();
	}

	/**
	 * The type name and bounds in the user units of u.
	 */
	public String toString(Unit u) {
		return getName() + getBounds().toString(u);
	}

	@Override
	public String toString() {
		return getName() + getBounds().toString();
	}
}
