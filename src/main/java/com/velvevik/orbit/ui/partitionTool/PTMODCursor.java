/*
 * Draws a dashed red crosshair through the last cursor point across the full overlay bounds, one
 * line horizontal and one vertical. Nothing is drawn until setCursorPoint supplies a point, and
 * stop clears it so an old crosshair cannot reappear on the next paint; start does nothing.
 */
package com.velvevik.orbit.ui.partitionTool;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

class PTMODCursor implements PartitionToolModeOverlayDrawer {

    //
    // ****************************************
    // Constructors and Initializers
    // ****************************************
    PartitionToolMode mPTM;

    public static PTMODCursor newInstance(PartitionToolMode ptm) {
        PTMODCursor drawer = new PTMODCursor(ptm);
        return drawer;
    }

    private PTMODCursor(PartitionToolMode ptm) {
        mPTM = ptm;
    }

    /**
     * Only stores the point; the owning mode must repaint the overlay for the new crosshair
     * position to show.
     */
    void setCursorPoint(Point p) {
        mCursorPoint = p;
    }

    private Point mCursorPoint;

    private boolean isReady() {
        return mCursorPoint != null;
    }

    @Override
    public void paintOverlay(Graphics2D g, Rectangle bounds) {
        if (!isReady()) {
            return;
        }

        int minx = (int) bounds.getMinX();
        int maxx = (int) bounds.getMaxX();
        int miny = (int) bounds.getMinY();
        int maxy = (int) bounds.getMaxY();

        // One-pixel butt-capped stroke with a 5-on, 3-off dash pattern starting at phase 0.
        BasicStroke stroke1Dash =
            new BasicStroke(
                1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 45,
                new float[] { 5, 3 }, 0);

        // ortho is fixed to true here, so the crosshair is drawn in red.
        boolean ortho = true;
        Color primary = ortho ? Color.RED : Color.MAGENTA;

        g.setStroke(stroke1Dash);
        g.setColor(primary);
        // The horizontal line runs from minx to maxx at the cursor's y, and the vertical line from
        // miny to maxy at its x.
        g.drawLine(minx, (int) mCursorPoint.getY(), maxx, (int) mCursorPoint.getY());
        g.drawLine((int) mCursorPoint.getX(), miny, (int) mCursorPoint.getX(), maxy);

    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        reset();
    }

    private void reset() {
        mCursorPoint = null;
    }
}
