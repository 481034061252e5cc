/*
 * Defines what an overlay painted by a PartitionToolMode provides: painting into given bounds,
 * start and stop hooks, and shared Swing timer delays in milliseconds. Default helpers convert
 * geometry to screen coordinates through the mode and either stroke it or fill it, depending on
 * the concrete shape type. Static helpers stretch a line until it spans a bounding rectangle,
 * using slope-intercept math for sloped lines.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.APolyline;
import com.velvevik.acl.geom.ARect;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

interface PartitionToolModeOverlayDrawer
{


    /**
     * Interface fields are implicitly public static final.
     */
    final int k1sec = 300;
    final int k0p1sec = 100;
    final int k7sec = 700;
    final int k5sec = 500;

    void paintOverlay(final Graphics2D g, final Rectangle bounds);

    void start();
    void stop();

    /**
     * The type checks run in order and the first match wins; a shape matching none of them,
     * including null, is not drawn.
     */
    default void drawScreenShape(final Graphics2D g, final AGeom geom, final PartitionToolMode ptm)
    {
        if (geom instanceof ARect)
            g.draw(ptm.getScreenRect((ARect)geom));
        else if (geom instanceof AOctagon) // note Octagon must come before Polygon
            g.drawPolygon(ptm.getScreenPolygon((APolygon) geom));
        else if (geom instanceof APolyline)
            ((APolyline)geom).getSegments().stream().forEach(seg -> {
                // Each segment is drawn on its own, so the polyline stays open rather than closing
                // back to its first point.
                final Point start = ptm.getScreenPoint(seg.getP0());
                final Point end = ptm.getScreenPoint(seg.getP1());
                g.drawLine(start.x, start.y, end.x, end.y);
            });
        else if (geom instanceof APolygon)
        {   /// A polygon with only 2 vertices is drawn as a line.
            final Polygon poly = ptm.getScreenPolygon((APolygon) geom);
            if (poly.npoints == 2)
                g.drawLine(poly.xpoints[0], poly.ypoints[0], poly.xpoints[1], poly.ypoints[1]);
            else
                g.drawPolygon(poly);
        }
        else if (geom instanceof ACircle)
            g.draw(ptm.getScreenCircle((ACircle)geom));
    }

    /**
     * Uses the same dispatch as drawScreenShape, but polylines and two-point polygons have no
     * area, so they are stroked instead of filled.
     */
    default void fillScreenShape(final Graphics2D g, final AGeom geom, final PartitionToolMode ptm)
    {
        if (geom instanceof ARect)
            g.fill(ptm.getScreenRect((ARect)geom));
        else if (geom instanceof AOctagon) // Octagon must before Polygon
            g.fillPolygon(ptm.getScreenPolygon((APolygon) geom));
        else if (geom instanceof APolyline)
            ((APolyline)geom).getSegments().stream().forEach(seg -> {
                final Point start = ptm.getScreenPoint(seg.getP0());
                final Point end = ptm.getScreenPoint(seg.getP1());
                g.drawLine(start.x, start.y, end.x, end.y);
            });
        else if (geom instanceof APolygon)
        {
            final Polygon poly = ptm.getScreenPolygon((APolygon) geom);
            if (poly.npoints == 2)
                g.drawLine(poly.xpoints[0], poly.ypoints[0], poly.xpoints[1], poly.ypoints[1]);
            else
                g.fillPolygon(poly);
        }
        else if (geom instanceof ACircle)
            g.fill(ptm.getScreenCircle((ACircle)geom));
    }

    ///////////////////////////////
    static ALine extendsTo(final ALine l, ARect bounds)
    {
        assert bounds != null;
        // The LL and UR of the normalized rectangle serve below as the lower and upper clamp
        // limits.
        bounds = bounds.normalize();
        // Corners are cast to int and then widened to long, so any fractional part of the bounds
        // is truncated.
        final Point bll = new Point((int)bounds.getLL().getX(), (int)bounds.getLL().getY());
        final long bllx = (long)bll.getX();
        final long blly = (long)bll.getY();
        final Point bur = new Point((int)bounds.getUR().getX(), (int)bounds.getUR().getY());
        final long burx = (long)bur.getX();
        final long bury = (long)bur.getY();

        // Horizontal and vertical lines are handled apart from sloped ones; a vertical line would
        // divide by zero in the slope below.
        if (l.isHorizontal())
            return new ALine(bllx, l.getP0().getY(), burx, l.getP0().getY());
        else if (l.isVertical())
            return new ALine(l.getP0().getX(), blly, l.getP0().getX(), bury);
        else {
            final double y2 = l.getP1().getY(), y1 = l.getP0().getY(), x2 = l.getP1().getX(), x1 = l.getP0().getX();
            // Slope m and intercept c of y = m*x + c through the two end points.
            final double m = (y2 - y1)/(x2 - x1);
            final double c = y2 - (m * x2);

            // y at each vertical edge is clamped into the y range, then x is solved back from it.
            // Example: with m = 1, c = 0 and bounds (0,0)-(10,5), the left end is (0,0), the right
            // y of 10 clamps to 5, and x = 5 gives the end point (5,5).
            final long lly = Math.min( Math.max(getYFromLine(m, c, bllx), blly), bury);
            final long llx = getXFromLine(m, c, lly);
            final long ury = Math.min( Math.max(getYFromLine(m, c, burx), blly), bury);
            final long urx = getXFromLine(m, c, ury);

            return new ALine(llx, lly, urx, ury);
        }
    }
//////// math
    static long getXFromLine(double m, double c, long y)
    {
        // The long cast truncates toward zero; this inverts getYFromLine.
        return (long) ((y - c)/m);
    }

    static long getYFromLine(double m, double c, long x)
    {
        return (long) ((m * x) + c);
    }
}
