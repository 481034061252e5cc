package com.velvevik.orbit;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;

/**
 * The convex hull around the world locations of a set of pins.
 */
public class HierPinHull {

	protected final List<APoint2D> mPoints = new ArrayList<>();

	public HierPinHull() {
	}

	public void add(HierPinT pin) {
		APoint2D p = pin == null ? null : pin.getWorldLoc();
		if (p != null)
			mPoints.add(p);
	}

	//! the hull through xform, or null when no pin was added
	public AGeom getGeom(AffineTransform xform) {
		APolygon hull = APolygon.makePrettyHull(mPoints);
		if (hull == null)
			return null;
		return xform == null ? hull : hull.transform(xform);
	}
}
