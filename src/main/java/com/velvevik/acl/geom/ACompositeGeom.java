/*
 * Models a shape as a list of child shapes whose union is the shape. Point and shape tests pass
 * when any child passes, bounds grow over all children, the AWT form is the union Area, and
 * distance takes the shortest child answer. The list constructor, copy and transform build new
 * children. addChild keeps the caller's object, getChildren hands out the live list, and moveBy
 * moves the children in place.
 */
package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

/**
 * A shape made of child shapes; it covers what any child covers.
 */
public class ACompositeGeom extends AGeom {
	private static final long serialVersionUID = 1L;

	protected ArrayList<AGeom> mChildren = new ArrayList<>();

	public ACompositeGeom() {
	}

	public ACompositeGeom(List<? extends AGeom> children) {
		for (AGeom g : children) {
			// Each child is copied so the new composite holds its own children; copy() relies on
			// this by passing its own list here.
			mChildren.add(g.copy());
		}
	}

	public void addChild(AGeom g) {
		mChildren.add(g);
	}

	public List<AGeom> getChildren() {
		return mChildren;
	}

	public int getChildCount() {
		return mChildren.size();
	}

	@Override
	public ARect getBounds() {
		ARect r = null;
		for (AGeom g : mChildren) {
			r = r == null ? g.getBounds() : r.expand(g.getBounds());
		}
		// With no children r stays null, and an empty ARect is returned instead of null.
		return r == null ? new ARect() : r;
	}

	@Override
	public ACompositeGeom transform(AffineTransform t) {
		ACompositeGeom c = new ACompositeGeom();
		for (AGeom g : mChildren) {
			c.mChildren.add(g.transform(t));
		}
		return c;
	}

	@Override
	public Shape getAwtShape() {
		Area a = new Area();
		for (AGeom g : mChildren) {
			a.add(new Area(g.getAwtShape()));
		}
		return a;
	}

	/**
	 * The outline of the largest piece of the union of the children.
	 */
	@Override
	public APolygon toPoly() {
		// A single child keeps its own polygon form rather than a flattened outline of the Area
		// union.
		if (mChildren.size() == 1) {
			return mChildren.get(0).toPoly();
		}
		// Curves are flattened to within 1.0; of two disjoint children only the larger closed
		// piece survives, and the bounds rectangle is used when no closed piece exists.
		APolygon p = AGeomUtil.largestOutline(getAwtShape(), 1.0);
		return p != null ? p : getBounds().toPoly();
	}

	@Override
	public boolean intersects(APoint2D p) {
		for (AGeom g : mChildren) {
			if (g.intersects(p)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean intersects(AGeom other) {
		for (AGeom g : mChildren) {
			if (g.intersects(other)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ALine distanceToPoint(APoint2D p, boolean toEdge) {
		ALine best = null;
		for (AGeom g : mChildren) {
			ALine l = g.distanceToPoint(p, toEdge);
			// Children answering null are skipped; the result is null when there are no children
			// or none answer.
			if (l != null && (best == null || l.getLengthD() < best.getLengthD())) {
				best = l;
			}
		}
		return best;
	}

	@Override
	public double getArea() {
		double a = 0;
		for (AGeom g : mChildren) {
			// Overlaps count once per child: two 10 by 10 squares sharing a 5 by 10 strip give 200
			// while their union covers 150.
			a += g.getArea();
		}
		return a;
	}

	/**
	 * The only child when there is just one, else a copy of this.
	 */
	@Override
	public AGeom copySimplestGeom() {
		if (mChildren.size() == 1) {
			return mChildren.get(0).copySimplestGeom();
		}
		return copy();
	}

	@Override
	public ACompositeGeom copy() {
		return new ACompositeGeom(mChildren);
	}

	@Override
	public void moveBy(long dx, long dy) {
		for (AGeom g : mChildren) {
			g.moveBy(dx, dy);
		}
	}

	@Override
	public String getAsStringArg() {
		StringBuilder sb = new StringBuilder();
		// Builds e.g. "new ...ACompositeGeom(java.util.Arrays.asList(new ...AGeom[] {a, b}))",
		// which rebuilds through the copying list constructor.
		sb.append("new ").append(ACompositeGeom.class.getName()).append("(java.util.Arrays.asList(new ").append(AGeom.class.getName()).append("[] {");
		for (int i = 0; i < mChildren.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(mChildren.get(i).getAsStringArg());
		}
		sb.append("}))");
		return sb.toString();
	}
}
