/*
 * Draws the cut-line overlay: an indicator line with arrowheads between two snapped cursor
 * locations and, when a cut line is set, a blue line with a white dashed stripe whose world
 * endpoints are mapped to the screen. setReferencePoints stores the two locations and the line,
 * then asks the mode to repaint. start launches a Swing timer that every 300 ms moves the dash
 * phase between 0 and 1 and repaints, so the dashes appear to march; stop halts the timer and
 * clears every reference. setShow(false) suppresses painting and timer repaints without clearing
 * the locations.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;

import javax.swing.Timer;

class PTMODCutLine implements PartitionToolModeOverlayDrawer {

    //
    // ****************************************
    // Constructors and Initializers
    // ****************************************
    PartitionToolMode mPTM;

    public static PTMODCutLine newInstance(PartitionToolMode ptm) {
        PTMODCutLine drawer = new PTMODCutLine(ptm);
        return drawer;
    }

    private PTMODCutLine(PartitionToolMode ptm) {
        mPTM = ptm;
    }

    /**
     * Read by isReady together with both references, so false hides the whole overlay and also
     * halts the dash animation.
     */
    private boolean mShow = true;

    public void setShow(boolean bShow) {
        mShow = bShow;
    }

    public void setReferencePoints(ALine cutLine, PartitionToolMode.CursorLoc a, PartitionToolMode.CursorLoc b) {
        mCutLine = cutLine;
        mRefA = a;
        mRefB = b;
        mPTM.repaintOverlay();
    }

    private PartitionToolMode.CursorLoc mRefA;
    private PartitionToolMode.CursorLoc mRefB;
    private ALine mCutLine;

    //
    // ****************************************
    // Rendering
    // ****************************************
    @Override
    public void paintOverlay(Graphics2D g, Rectangle bounds) {
        if (!isReady()) {
            // A hidden or incomplete overlay discards the cut line, so after setShow(true) no cut
            // line is drawn until setReferencePoints supplies one again.
            mCutLine = null;
            return;
        }
        DesignView2D view = mPTM.getView();
        Point start = mRefA.getSnapScreen();
        Point end = mRefB.getSnapScreen();
        AffineTransform oldTransform = g.getTransform();

        BasicStroke strokeIndicatorLine =
            new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        BasicStroke strokeThinLine =
            new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        BasicStroke strokeThickLine =
            new BasicStroke(5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        // The dash phase is mDashStart, which the timer flips between 0 and 1, shifting the 3-on,
        // 3-off pattern by one pixel per tick.
        BasicStroke strokeThinDash =
            new BasicStroke(
                3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 45,
                new float[] { 3, 3 }, mDashStart);

        // Angle comes from the snapped world points; it is negated when rotating about each
        // endpoint so the arrows, drawn with west and east orientation, line up with the
        // indicator.
        double angle = mRefA.getSnap().getAngleRadians(mRefB.getSnap());
        
        Color cutLineBg = Color.blue;
        Color cutLineFg = Color.white;
        Color indicatorLineBg = Color.darkGray;
        Color indicatorLineFg = Color.gray;

        // indicator
        g.setPaintMode();
        // The indicator is drawn twice: a 3-pixel dark gray pass with arrows acts as an outline,
        // then a 1-pixel gray pass with arrows goes on top of it.
        g.setStroke(strokeThinLine);
        g.setColor(indicatorLineBg);
        g.drawLine(start.x, start.y, end.x, end.y);
        
        // Each arrow gets its own rotation about its own endpoint, and the saved transform is
        // restored right after so the next rotation does not stack on this one.
        g.rotate(-angle, start.x, start.y);
        DesignCanvas2D.drawArrow(view, g, start, AGeomUtil.Orient.W, null, g.getColor());
        g.setTransform(oldTransform);
        
        g.rotate(-angle, end.x, end.y);
        DesignCanvas2D.drawArrow(view, g, end, AGeomUtil.Orient.E, null, g.getColor());
        g.setTransform(oldTransform);

        g.setStroke(strokeIndicatorLine);
        g.setColor(indicatorLineFg);
        g.drawLine(start.x, start.y, end.x, end.y);
        
        g.rotate(-angle, start.x, start.y);
        DesignCanvas2D.drawArrow(view, g, start, AGeomUtil.Orient.W, null, g.getColor());
        g.setTransform(oldTransform);
        
        g.rotate(-angle, end.x, end.y);
        DesignCanvas2D.drawArrow(view, g, end, AGeomUtil.Orient.E, null, g.getColor());
        g.setTransform(oldTransform);

        // cut line
        if (mCutLine != null) {
            APoint2D p0 = mCutLine.getFirstPoint();
            APoint2D p1 = mCutLine.getLastPoint();
            // The cut line is held in world coordinates and converted with the canvas transform on
            // every paint.
            Point scrnP0 = mPTM.getView().getCanvas().getXForm().getScreenPt(p0);
            Point scrnP1 = mPTM.getView().getCanvas().getXForm().getScreenPt(p1);
            int x1 = (int) scrnP0.getX();
            int y1 = (int) scrnP0.getY();
            int x2 = (int) scrnP1.getX();
            int y2 = (int) scrnP1.getY();
            // A 5-pixel blue base under a 3-pixel white dashed stroke gives a striped line whose
            // dashes shift with mDashStart.
            g.setStroke(strokeThickLine);
            g.setColor(cutLineBg);
            g.drawLine(x1, y1, x2, y2);
            g.setStroke(strokeThinDash);
            g.setColor(cutLineFg);
            g.drawLine(x1, y1, x2, y2);
        }
    }

    private boolean isReady() {
        return (mRefA != null) && (mRefB != null) && mShow;
    }

    @Override
    public void start() {
        startTimer();
    }

    @Override
    public void stop() {
        stopTimer();
        reset();
    }

    private void reset() {
        mRefA = null;
        mRefB = null;
        mCutLine = null;
    }

    //
    // ****************************************
    // Animation
    // ****************************************

    Timer mTimer;
    int mDashStart;

    private void startTimer() {
        // The null check keeps repeated start calls from creating a second timer.
        if (mTimer == null) {
            mDashStart = 0;
            ActionListener taskPerformer = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Ticks while hidden or without both references change nothing and request no
                    // repaint.
                    if (!isReady())
                        return;

                    // Cycles the phase 0, 1, 0, 1: incrementing past 1 resets it to 0.
                    if (++mDashStart > 1) {
                        mDashStart = 0;
                    }

                    mPTM.repaintOverlay(true);
                }
            };
            mTimer = new Timer(300, taskPerformer);
            mTimer.start();
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.stop();
            // Nulling the timer lets a later start create a fresh one.
            mTimer = null;
        }
    }
}
