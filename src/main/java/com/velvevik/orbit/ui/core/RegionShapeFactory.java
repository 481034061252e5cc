/*
 * Converts geometry objects into Java2D shapes in screen coordinates for drawing regions. The
 * general getShape dispatches on the concrete geometry type to a typed overload, which applies the
 * object transform and maps the result through the screen XForm. Composite and cutout geometries
 * recurse back through the general getShape for their parts. Shapes whose bounds miss the visible
 * buffer area come back as null, and circles or rectangles only a pixel or two across are reduced
 * to one-pixel or box shapes so they stay visible.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ABezierCurve;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ACompositeGeom;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomWithCutouts;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.APolyline;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignCanvas2D.XForm;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Indicates the geom is regarded as a region with correspondent attribute in specific layer
 *
 */
public class RegionShapeFactory {

    /**
     * Uses the current DesignView2D canvas's buffer bounds when that view is active, and otherwise
     * the XForm's screen rectangle; the result is the region used for culling.
     */
    public static Rectangle2D getBufferView(XForm screenXform) {
        Rectangle2D bufferBound;
        AAppView curView = OrbitIO.getCurView();
        if (curView instanceof DesignView2D) {
            DesignCanvas2D c2d = (DesignCanvas2D) ((DesignView2D) curView).getCanvas();
            bufferBound = c2d.getBufferBounds();
        } else {
            bufferBound = screenXform.getScreen();
        }
        return bufferBound;
    }

    /**
     * @param xform view tran * obj xform
     */
    public static Shape getShape(XForm screenXform, AGeom geom, AffineTransform xform, boolean outlineOnly) {
        if (geom == null) {
            return null;
        }
        Shape ans = null;
        // The first matching type in this chain decides which overload handles the geometry.
        if (geom instanceof ACircle) {
            ans = getShape(screenXform, (ACircle) geom, xform, outlineOnly);
        } else if (geom instanceof ARect) {
            // Rotations by right angles keep the rectangle axis-aligned, so only the
            // general-rotation bit sends it down the polygon path.
            if (xform != null && 0 != (xform.getType() & AffineTransform.TYPE_GENERAL_ROTATION)) {
                // the rectangle is rotated by a non-right angle, so use polygon to present it
                ans = getShape(screenXform, geom.toPoly(), xform, outlineOnly);
            } else {
                ans = getShape(screenXform, (ARect) geom, xform, outlineOnly);
            }
        } else if (geom instanceof ALine) {
            ans = getShape(screenXform, (ALine) geom, xform);
        } else if (geom instanceof APolyline) {
            ans = getShape(screenXform, (APolyline) geom, xform);
        } else if (geom instanceof AArc) {
            ans = getShape(screenXform, (AArc) geom, xform);
        } else if (geom instanceof APath) {
            ans = getShape(screenXform, (APath) geom, xform);
        } else if (geom instanceof APolygon) {
            ans = getShape(screenXform, (APolygon) geom, xform, outlineOnly);
        } else if (geom instanceof AOutlineGeom) {
            ans = getShape(screenXform, (AOutlineGeom) geom, xform, outlineOnly);

        } else if (geom instanceof ACompositeGeom) {
            ans = getShape(screenXform, (ACompositeGeom) geom, xform, outlineOnly);
        } else if (geom instanceof AGeomWithCutouts) {
            ans = getShape(screenXform, (AGeomWithCutouts) geom, xform, outlineOnly);
        } else {
            // An unsupported type logs a warning with a stack trace and leaves the result null.
            ALog.logWarn(new Exception(), "Something draw failed at %s\n", geom);
        }
        if (ans != null) {
            Rectangle2D screenView = getBufferView(screenXform);
            // Uses the shape's integer bounds; a shape lying wholly outside the buffer yields
            // null, so callers receive null for both unsupported and off-screen geometry.
            if (!screenView.intersects(ans.getBounds())) {
                return null;
            }
        }
        return ans;
    }

    public static Shape getShape(XForm screenXform, ACircle geom, AffineTransform xform, boolean outlineOnly) {
        // A radius under one screen pixel becomes a 1x1 square at the transformed centre. A radius
        // of at least 1 but under 2 pixels is drawn as the circle's bounding rectangle through the
        // ARect overload.
        if (screenXform.getScreenLength(geom.getR()) < 1) {

            APoint2D c = geom.getC().transform(xform);

            Point scrPoint = screenXform.getScreenPt(c);

            return new Rectangle2D.Double(scrPoint.x, scrPoint.y, 1, 1);

        } else if (screenXform.getScreenLength(geom.getR()) < 2) {
            ARect bounds = geom.getBounds();
            return getShape(screenXform, bounds, xform, outlineOnly);
        }

        geom = geom.transform(xform);
        ARect bounds = geom.getBounds();
        // The diameter is converted to a screen distance, and the ellipse is placed at the screen
        // point of the transformed bounds' upper-left corner.
        int scrDiameter = screenXform.toScreenDist(geom.getD());


        Point scrPoint = screenXform.getScreenPt(bounds.getUL());
        return new Ellipse2D.Double(scrPoint.getX(), scrPoint.getY(), scrDiameter, scrDiameter);

    }

    public static Shape getShape(XForm screenXform, APolygon geom, AffineTransform xform, boolean outlineOnly) {
        // In outline mode, the result is the union of the shapes ShapeFactory builds for each edge
        // rather than the filled polygon.
        if (outlineOnly) {
            Area area = new Area();

            for (ALine line : geom.getSegments()) {
                Shape shape = ShapeFactory.getShapeAsPolygon(screenXform, line, xform);
                area.add(new Area(shape));
            }
            return area;
        }
        return screenXform.getScreenPolygon(geom.transform(xform));
    }

    public static Shape getShape(XForm screenXform, ARect geom, AffineTransform xform, boolean outlineOnly) {
        // The shorter side decides the case. If it spans at most one screen pixel, a box is drawn
        // at the transformed bounds with each side at least 1 pixel; for example, a side of 40
        // pixels and a side of 0.3 pixels gives a 40x1 rectangle.
        long d = Math.min(geom.width(), geom.height());
        if (screenXform.getScreenLength(d) <= 1) {
            geom = geom.transform(xform).getBounds();
            Point scrPoint = screenXform.getScreenPt(geom.getUL());
            return new Rectangle2D.Double(
                    scrPoint.x, scrPoint.y,
                    Math.max(1, screenXform.getScreenLength(geom.width())),
                    Math.max(1, screenXform.getScreenLength(geom.height())));
        }
        return ShapeFactory.getShape(screenXform, geom, xform, outlineOnly);
    }

    public static Shape getShape(XForm screenXform, ALine geom, AffineTransform xform) {
        Shape ans = screenXform.getScreenLine(geom.transform(xform));
        return ans;
    }

    public static GeneralPath getShape(XForm screenXform, APolyline geom, AffineTransform xform) {
        return ShapeFactory.getShape(screenXform, geom, xform);
    }

    public static Shape getShape(XForm screenXform, AArc geom, AffineTransform xform) {
        return screenXform.getScreenArc(geom.transformArc(xform));
    }

    public static GeneralPath getShape(XForm screenXform, APath geom, AffineTransform xform) {

        return ShapeFactory.getShape(screenXform, geom, xform);
    }

    public static Shape getShape(XForm screenXform, AOutlineGeom geom, AffineTransform xform, boolean outlineOnly) {
        geom = geom.transform(xform);
        // The capacity of four entries per child is only a starting size, since Path2D grows as
        // needed.
        Path2D.Double screenPath = new Path2D.Double(Path2D.WIND_NON_ZERO, (int) geom.getChildCount() * 4);
        AGeom g;
        {
            // Stays true until a piece has been added and is passed to each addToPath2D call;
            // children of any type not listed here are skipped.
            boolean first = true;
            for (Object obj : geom.getChildren()) {
                g = (AGeom) obj;
                if (g instanceof ALine) {
                    ShapeFactory.addToPath2D(screenPath, screenXform, (ALine) g, first);
                    first = false;
                } else if (g instanceof APolyline) {
                    ShapeFactory.addToPath2D(screenPath, screenXform, (APolyline) g, first);
                    first = false;
                } else if (g instanceof AArc) {
                    AArc[] arcs = ((AArc) g).breakInto90s();
                    for (int i = 0; i < arcs.length; i++) {
                        // approximate each 90 degree piece with a bezier curve

                        AGeom curve = arcs[i].approximateAsABezierCurve();
                        // An approximation may come back as a line rather than a curve; a null one
                        // is skipped and leaves first unchanged.
                        if (curve != null) {
                            if (curve instanceof ABezierCurve) {
                                ShapeFactory.addToPath2D(screenPath, screenXform, (ABezierCurve) curve, first);
                            } else {
                                ShapeFactory.addToPath2D(screenPath, screenXform, (ALine) curve, first);
                            }
                            first = false;
                        }
                    }

                } else if (g instanceof ABezierCurve) {
                    ShapeFactory.addToPath2D(screenPath, screenXform, (ABezierCurve) g, first);
                    first = false;
                }

            }
        }

        return screenPath;
    }

    public static java.awt.geom.Area getShape(XForm screenXform, ACompositeGeom geom, AffineTransform xform, boolean outlineOnly) {
        AGeom g;
        ACompositeGeom cg = (ACompositeGeom) geom;
        Rectangle2D rect = getBufferView(screenXform);
        // The whole composite is culled first by its transformed bounding box, so an off-screen
        // composite returns an empty Area without visiting its children.
        if (!screenXform.getScreenRect(geom.getBounds().transform(xform).getBounds()).intersects(rect)) {
            return new Area();
        }
        // Children are appended without connecting them, so each remains a separate subpath under
        // the non-zero winding rule.
        Path2D path = new Path2D.Float(Path2D.WIND_NON_ZERO, 1 << 20); // initial capacity for 1M segments
        assert rect != null;
        for (Object obj : cg.getChildren()) {
            g = (AGeom) obj;
            Shape shape = getShape(screenXform, g, xform, outlineOnly);
            if (shape != null) {
                // Children whose bounds miss the buffer are left out of the path.
                if (rect.intersects(shape.getBounds2D())) {
                    path.append(shape, false);
                }
            }
        }
        // Building an Area from the path merges overlapping children into one region.
        return new Area(path);

    }

    public static Area getShape(XForm screenXform, AGeomWithCutouts geom, AffineTransform xform, boolean outlineOnly) {

        // If the outer shape is null, whether unsupported or off-screen, the result is an empty
        // Area.
        Shape outer = getShape(screenXform, (AGeom) (geom.getOuter()), xform, outlineOnly);
        if (outer == null) {
            return new Area();
        }
        java.awt.geom.Area ans = new Area(outer);
        if (geom.getCutout() != null) {
            Shape inner = getShape(screenXform, (AGeom) (geom.getCutout()), xform, outlineOnly);
            // The cutout is subtracted only when it exists and yields a shape; an off-screen
            // cutout leaves the outer area whole.
            if (inner != null) {
                ans.subtract(new Area(inner));
            }
        }
        return ans;
    }
}
