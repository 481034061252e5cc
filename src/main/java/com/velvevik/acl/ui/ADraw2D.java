package com.velvevik.acl.ui;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * UTILITY/ADraw2D
 * <p>
 * Utility drawing method.
 */
public class ADraw2D {

    /**
     * Private empty constructor as all utility methods are static.
     */
    private ADraw2D() {
    }

    /**
     * Draws an arrow from p1 to p2
     *
     * @param g           Graphics to draw to
     * @param p1          Start point
     * @param p2          End point
     * @param headLen     Head drawing parameters. Length should be larger that the line width to draw a decent arrow
     */
    public static void drawArrow(Graphics2D g, Point2D p1, Point2D p2, int headLen) {
        // Casting to int truncates coordinates toward zero.
        drawArrow(g, (int)p1.getX(), (int)p1.getY(), (int)p2.getX(), (int)p2.getY(), headLen);
    }

    /**
     * Draws an 'L' shape
     *
     * @param g  Graphics to draw to
     * @param x1 start x
     * @param y1 start y
     * @param h  height
     * @param w  width
     */
    public static void drawL(Graphics2D g, int x1, int y1, int h, int w) {
        Path2D p = new Path2D.Double();
        p.moveTo(x1, y1);
        // Both legs start at the corner (x1, y1): one goes up by h in screen coordinates, the
        // other goes right by w.
        p.lineTo(x1, y1 - h);
        p.moveTo(x1, y1);
        p.lineTo(x1 + w, y1);
        g.draw(p);
    }

    /**
     * Draws an arrow from (x1,y1) to (x2,y2)
     *
     * @param g           Graphics to draw to
     * @param x1          Start x
     * @param y1          Start y
     * @param x2          End x
     * @param y2          End y
     * @param headLen     Head drawing parameters. Length should be larger that the line width to draw a decent arrow
     */
    public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, int headLen) {
        drawArrow(g, x1, y1, x2, y2, headLen, false);
    }

    /**
     * Draw a filled triangle with a vertical base
     *
     * @param g      Graphics to draw to
     * @param x      Start x
     * @param y      Start y
     * @param h      base length
     * @param v      triangle height
     * @param dir    positive to point right, otherwise left
     */
    public static void drawTriangle(Graphics2D g, int x, int y, int h, int v, int dir) {
        Polygon screenP = new Polygon();
        screenP.addPoint(x, y);
        // The base runs from (x, y) up to (x, y - h), and the apex sits at mid-height. For (0, 10)
        // with h=10, v=6, dir=1 the points are (0,10), (0,0) and (6,5).
        screenP.addPoint(x, y - h);
        if (dir > 0) {
            screenP.addPoint(x + v, y - h / 2);
        } else {
            screenP.addPoint(x - v, y - h / 2);
        }
        g.fillPolygon(screenP);
    }

    // Filled triangle with a horizontal base, pointing down for positive dir, otherwise up
    public static void drawTriangleVert(Graphics2D g, int x, int y, int h, int v, int dir) {
        Polygon screenP = new Polygon();
        screenP.addPoint(x, y);
        // The base runs from (x - h, y) to (x, y), and the apex sits at x - h/2.
        screenP.addPoint(x - h, y);
        if (dir > 0) {
            screenP.addPoint(x - h / 2, y + v);
        } else {
            screenP.addPoint(x - h / 2, y - v);
        }
        g.fillPolygon(screenP);
    }

    /**
     * Draws an arrow from (x1,y1) to (x2,y2)
     *
     * @param g           Graphics to draw to
     * @param x1          Start x
     * @param y1          Start y
     * @param x2          End x
     * @param y2          End y
     * @param headLen     Head drawing parameters. Length should be larger that the line width to draw a decent arrow
     * @param first       tells if arrow should show first tip
     */
    public static void drawArrow(Graphics2D g,
                                 int x1,
                                 int y1,
                                 int x2,
                                 int y2,
                                 int headLen,
                                 boolean first) {

        //Math elements of the arrow
        double dx = x1 - x2;
        double dy = y1 - y2;
        // The arguments are (dx, dy), so the angle is measured from the y axis. That is why sin
        // gives x offsets and cos gives y offsets. It points from the end back toward the start.
        double direction = Math.atan2(dx, dy);
        // Each barb is 30 degrees off the shaft.
        double da = Math.PI / 6;

        Path2D p = new Path2D.Double();
        p.moveTo(x1, y1);
        p.lineTo(x2, y2);
        // Only one head is drawn: at (x2, y2) when first is false, and at (x1, y1) when it is
        // true.
        if (!first) {
            double x3 = x2 + headLen * Math.sin(direction + da);
            double y3 = y2 + headLen * Math.cos(direction - da);
            double x4 = x2 + headLen * Math.sin(direction - da);
            double y4 = y2 + headLen * Math.cos(direction + da);
            p.lineTo(x3, y3);
            // Returns to the tip so the second barb is a separate stroke.
            p.moveTo(x2, y2);
            p.lineTo(x4, y4);
        } else {
            // Subtracting reverses the direction, so the barbs trail away from the start point
            // along the shaft.
            double x3 = x1 - headLen * Math.sin(direction + da);
            double y3 = y1 - headLen * Math.cos(direction - da);
            double x4 = x1 - headLen * Math.sin(direction - da);
            double y4 = y1 - headLen * Math.cos(direction + da);
            p.moveTo(x1, y1);
            p.lineTo(x3, y3);
            p.moveTo(x1, y1);
            p.lineTo(x4, y4);
        }
        g.draw(p);
    }
}
