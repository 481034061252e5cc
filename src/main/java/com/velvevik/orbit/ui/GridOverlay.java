/*
 * Draws a dot for each grid point over a 2D design view. Setting a different device path or grid
 * triggers a repaint. paintComponent draws only when both are set and the grid is valid, and skips
 * drawing when the grid maps to fewer than 5 screen pixels per step. It then clips to the overlap
 * of the view bounds and the device path's bounding box. drawGrid walks that region in world
 * coordinates, plotting one pixel per point in XOR mode and giving the device origin its own
 * color.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class GridOverlay extends JComponent
{
    public static final Color GRID_COLOR = Color.GRAY.brighter();
    /**
     * XOR partner color: in XOR mode, drawing the same pixel twice restores what was under it.
     */
    public static final Color GRID_COLOR_XOR = Color.BLACK;
    /**
     * Used only for the grid point that equals the device origin, so the origin stands out from
     * the other dots.
     */
    public static final Color GRID_COLOR_ORIGIN = GRID_COLOR.brighter();

    protected DesignView2D mView;
    protected DevicePath mDevicePath;
    protected NamedGrid mGrid;

    public GridOverlay(DesignView2D view, DevicePath path, NamedGrid grid)
    {
        mView = view;
        mDevicePath = path;
        mGrid = grid;
    }

    public void setDevicePath(DevicePath path)
    {
        // Reference comparison: passing the same path object again causes no repaint.
        if (mDevicePath != path) {
            mDevicePath = path;
            repaint();
        }
    }

    public DevicePath getDevicePath()
    {
        return mDevicePath;
    }

    public void setGrid(NamedGrid grid)
    {
        if (mGrid != grid) {
            mGrid = grid;
            repaint();
        }
    }

    public NamedGrid getGrid()
    {
        return mGrid;
    }

    protected @Override
    void paintComponent(Graphics graphics)
    {
        super.paintComponent(graphics);

        // A non-2D Graphics trips the assertion when assertions are enabled and otherwise just
        // skips painting.
        if (!(graphics instanceof Graphics2D)) {
            assert false;
            return;
        }

        Graphics2D g = (Graphics2D) graphics;

        if (mGrid == null || mDevicePath == null || !mGrid.isValid()) {
            return;
        }

        DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
        // The grid is transformed to screen units so that its spacing can be compared with pixel
        // distances.
        AGrid screenGrid = mGrid.getGrid().transform(xform.getWorldToScreenTransform());

        // Example: a world pitch that maps to 4 screen pixels is below 5, so nothing is drawn
        // rather than a near solid fill of dots.
        final int minGridSpacing = 5;
        if (screenGrid == null || screenGrid.getDeltaX() < minGridSpacing
                || screenGrid.getDeltaY() < minGridSpacing) {
            return;
        }

        ARect viewBounds = mView.getViewBounds();
        ARect deviceBounds = mDevicePath.getBB();
        // Skips painting entirely when the device lies wholly outside the visible area.
        if (!deviceBounds.intersects(viewBounds)) {
            return;
        }

        ARect bounds = viewBounds.intersection(mDevicePath.getBB());

        drawGrid(g, bounds, mDevicePath.getOrigin(), xform);
    }

    protected void drawGrid(Graphics2D g, ARect bounds, APoint2D origin,
            DesignCanvas2D.XForm xform)
    {
        AGrid grid = mGrid.getGrid();
        // The snapped lower-left corner gives a grid-aligned start that may lie below or left of
        // bounds; the inner checks skip those points.
        APoint2D ll = grid.snapToGrid(bounds.getLL());

        Color oldColor = g.getColor();
        g.setColor(GRID_COLOR);
        g.setXORMode(GRID_COLOR_XOR);

        // Example: with bottom 12, pitch 10 and a snapped start of 10, row 10 is stepped over and
        // rows 20, 30 and so on below top are drawn.
        for (long y = ll.getY(); y < bounds.top(); y += grid.getDeltaY()) {
            if (y >= bounds.bottom()) {
                for (long x = ll.getX(); x < bounds.right(); x += grid.getDeltaX()) {
                    if (x >= bounds.left()) {
                        // Only the exact origin point switches color, and the color is reset right
                        // after so the following points use GRID_COLOR again.
                        if (x == origin.getX() && y == origin.getY()) {
                            g.setColor(GRID_COLOR_ORIGIN);
                        }
                        int sx = xform.getScreenX(x);
                        int sy = xform.getScreenY(y);
                        // A zero-length line plots a single pixel.
                        g.drawLine(sx, sy, sx, sy);
                        if (x == origin.getX() && y == origin.getY()) {
                            g.setColor(GRID_COLOR);
                        }
                    }
                }
            }
        }

        // Restores the caller's color and leaves XOR mode so later painting with g is unaffected.
        g.setColor(oldColor);
        g.setPaintMode();
    }
}
