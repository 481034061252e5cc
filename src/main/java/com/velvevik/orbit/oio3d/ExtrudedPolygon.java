/*
 * Builds a prism-like Shape3D from a flat polygon given as interleaved x,y pairs. It makes a
 * bottom cap at z 0, quad side walls up to height dz and a top cap at dz. GeometryInfo
 * triangulates each cap, which is a single contour, and NormalGenerator gives it normals. All
 * parts share one appearance.
 */
package com.velvevik.orbit.oio3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.Appearance;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;

public class ExtrudedPolygon extends Shape3D {
	public ExtrudedPolygon(Appearance appearance, double[] xys, double dz) {
		setPickable(false);
		setCollidable(false);

		// With an odd-length array the last value is ignored.
		int ptCount = xys.length / 2;
		double z0 = 0;
		double z1 = z0 + dz;

		boolean fill = true;
		if (fill) {
			GeometryInfo bottom = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			double[] bpts = new double[ptCount * 3];
			for (int i = 0; i < ptCount; i++) {
				// Vertices are written in reverse order, so the bottom winds opposite to the top
				// and faces -Z. For example, with ptCount 3, point 0 lands at offset 6 and point 2
				// at offset 0.
				bpts[(ptCount - 1) * 3 - i * 3 + 0] = xys[i * 2 + 0];
				bpts[(ptCount - 1) * 3 - i * 3 + 1] = xys[i * 2 + 1];
				bpts[(ptCount - 1) * 3 - i * 3 + 2] = z0;
			}
			bottom.setCoordinates(bpts);
			bottom.setStripCounts(new int[] { ptCount });
			bottom.setContourCounts(new int[] { 1 });
			new NormalGenerator().generateNormals(bottom);
			addGeometry(bottom.getGeometryArray());
		} else if (dz == 0) {
			LineStripArray lines = new LineStripArray(ptCount + 1,
					LineStripArray.COORDINATES | LineStripArray.BY_REFERENCE,
					new int[] { ptCount + 1 });
			double[] pts = new double[(ptCount + 1) * 3];
			for (int i = 0; i < ptCount; i++) {
				pts[i * 3 + 0] = xys[i * 2 + 0];
				pts[i * 3 + 1] = xys[i * 2 + 1];
				pts[i * 3 + 2] = z0;
			}
			pts[ptCount * 3 + 0] = pts[0];
			pts[ptCount * 3 + 1] = pts[1];
			pts[ptCount * 3 + 2] = pts[2];
			lines.setCoordRefDouble(pts);
			addGeometry(lines);
		}

		// A flat polygon with dz 0 gets no walls.
		if (dz != 0) {
			QuadArray sides = new QuadArray(ptCount * 4,
					QuadArray.COORDINATES | QuadArray.BY_REFERENCE);
			double[] pts = new double[ptCount * 4 * 3];
			for (int i = 0; i < ptCount; i++) {
				double x0 = xys[i * 2 + 0];
				double y0 = xys[i * 2 + 1];
				// The last edge wraps back to the first point, which closes the outline.
				double x1 = (i == (ptCount - 1)) ? xys[0] : xys[(i + 1) * 2 + 0];
				double y1 = (i == (ptCount - 1)) ? xys[1] : xys[(i + 1) * 2 + 1];

				// Twelve doubles per edge: the two bottom corners in order, then the two top
				// corners in reverse, which keeps each quad's vertices in a loop.
				pts[i * 12 + 0] = x0;
				pts[i * 12 + 1] = y0;
				pts[i * 12 + 2] = z0;
				pts[i * 12 + 3] = x1;
				pts[i * 12 + 4] = y1;
				pts[i * 12 + 5] = z0;
				pts[i * 12 + 6] = x1;
				pts[i * 12 + 7] = y1;
				pts[i * 12 + 8] = z1;
				pts[i * 12 + 9] = x0;
				pts[i * 12 + 10] = y0;
				pts[i * 12 + 11] = z1;
			}
			sides.setCoordRefDouble(pts);
			addGeometry(sides);

		}

		if (fill) {
			// Top:
			GeometryInfo top = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
			double[] tpts = new double[ptCount * 3];
			for (int i = 0; i < ptCount; i++) {
				tpts[i * 3 + 0] = xys[i * 2 + 0];
				tpts[i * 3 + 1] = xys[i * 2 + 1];
				tpts[i * 3 + 2] = z1;
			}
			top.setCoordinates(tpts);
			top.setStripCounts(new int[] { ptCount });
			top.setContourCounts(new int[] { 1 });
			new NormalGenerator().generateNormals(top);
			addGeometry(top.getGeometryArray());
		}

		setAppearance(appearance);
	}
}
