package com.velvevik.orbit.oio3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;

/**
 * A box of six quads. Built either centred on the origin with the full sizes dx, dy, dz, or
 * between two corners (x0, y0, z0) and (x1, y1, z1).
 */
public class Cube extends Shape3D {
	public Cube(Appearance appearance, double dx, double dy, double dz) {
		this(appearance, -dx / 2, -dy / 2, -dz / 2, dx / 2, dy / 2, dz / 2);
	}

	public Cube(Appearance appearance, double x0, double y0, double z0, double x1, double y1, double z1) {
		// Counter-clockwise seen from outside: bottom, top, front, back, left, right.
		double[] pts = {
				x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0,
				x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
				x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
				x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0,
				x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
				x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1 };
		QuadArray quads = new QuadArray(24, QuadArray.COORDINATES);
		quads.setCoordinates(0, pts);
		setGeometry(quads);
		setAppearance(appearance);
	}
}
