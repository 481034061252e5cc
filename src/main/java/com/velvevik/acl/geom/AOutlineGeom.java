/*
 * Describes a closed region built from an ordered list of segment shapes. toPoly turns the
 * segments into one point chain, sampling arcs and curves with the shared step count. getAwtShape
 * joins the segment shapes into a single closed Java2D path. getBounds merges the bounds of all
 * segments. transform and copy return new outlines; moveBy changes this one.
 */
package com.velvevik.acl.geom;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A closed region whose outline is a chain of segments (lines, polylines, arcs, Bezier curves),
 * each starting where the previous one ends.
 */
public class AOutlineGeom extends AGeom {
	private static final long serialVersionUID = 1L;

	protected ArrayList<AGeom> mSegments = new ArrayList<>();
	/**
	 * Step count passed to toPolyLine for arcs and Bezier curves in segmentPoints; copy and
	 * transform carry it over.
	 */
	protected int mArcToPolyResolution = 32;

	public AOutlineGeom() {
	}

	public void addSegment(AGeom g) {
		mSegments.add(g);
	}

	/**
	 * Returns the live list, so edits made through it change this outline.
	 */
	public List<AGeom> getChildren() {
		return mSegments;
	}

	public int getChildCount() {
		return mSegments.size();
	}

	/**
	 * Sets the number of polygon steps an arc becomes in toPoly; returns the old value.
	 */
	public int setArcToPolyResultion(int steps) {
		int old = mArcToPolyResolution;
		mArcToPolyResolution = steps;
		return old;
	}

	/**
	 * Turns one segment into its points in order: both ends of a line, every polyline point,
	 * sampled arcs and curves, and the polygon points of any other shape.
	 */
	List<APoint2D> segmentPoints(AGeom g) {
		List<APoint2D> pts = new ArrayList<>();
		if (g instanceof ALine) {
			pts.add(((ALine) g).getP0());
			pts.add(((ALine) g).getP1());
		} else if (g instanceof APolyline) {
			for (APoint2D p : ((APolyline) g).getPoints()) {
				pts.add(p);
			}
		} else if (g instanceof AArc) {
			for (APoint2D p : ((AArc) g).toPolyLine(mArcToPolyResolution).getPoints()) {
				pts.add(p);
			}
		} else if (g instanceof ABezierCurve) {
			for (APoint2D p : ((ABezierCurve) g).toPolyLine(mArcToPolyResolution).getPoints()) {
				pts.add(p);
			}
		} else {
			pts.addAll(g.toPoly().getPointList());
		}
		return pts;
	}

	/**
	 * The outline's points in order, arcs and curves in steps.
	 */
	@Override
	public APolygon toPoly() {
		APolygon p = new APolygon();
		for (AGeom g : mSegments) {
			for (APoint2D pt : segmentPoints(g)) {
				// Skips a point equal to the previous one, so a joint shared by two segments
				// appears once; lines (0,0)-(5,0) and (5,0)-(5,5) give three points, not four.
				if (p.getPointCount() == 0 || !p.getLastPoint().equals(pt)) {
					p.addPoint(pt);
				}
			}
		}
		return p;
	}

	@Override
	public Shape getAwtShape() {
		Path2D.Double path = new Path2D.Double();
		for (AGeom g : mSegments) {
			// With connect set to true, each shape continues from the current point instead of
			// starting a new subpath; closePath then links the last end back to the first start.
			path.append(g.getAwtShape(), true);
		}
		path.closePath();
		return path;
	}

	@Override
	public ARect getBounds() {
		ARect r = null;
		for (AGeom g : mSegments) {
			r = r == null ? g.getBounds() : r.expand(g.getBounds());
		}
		// With no segments, an empty ARect is returned instead of null.
		return r == null ? new ARect() : r;
	}

	@Override
	public AOutlineGeom transform(AffineTransform t) {
		AOutlineGeom o = new AOutlineGeom();
		o.mArcToPolyResolution = mArcToPolyResolution;
		for (AGeom g : mSegments) {
			o.mSegments.add(g.transform(t));
		}
		return o;
	}

	@Override
	public AOutlineGeom copy() {
		AOutlineGeom o = new AOutlineGeom();
		o.mArcToPolyResolution = mArcToPolyResolution;
		for (AGeom g : mSegments) {
			o.mSegments.add(g.copy());
		}
		return o;
	}

	@Override
	public void moveBy(long dx, long dy) {
		// Moves the existing segment objects in place, whereas transform and copy build new ones.
		for (AGeom g : mSegments) {
			g.moveBy(dx, dy);
		}
	}

	@Override
	public String getAsStringArg() {
		return toPoly().getAsStringArg();
	}
}
