/*
 * Draws every segment of the partition given to setPartition as a thin bar filled with a cyclic
 * white-to-black gradient, thickened across its axis. When the static _debugPartition flag is on
 * it instead draws the segments in their natural sort order, each labeled in red with its index at
 * its midpoint. start runs a 700 ms timer that toggles a flag and repaints while a partition is
 * set; stop halts it and drops the partition.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.ALine;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.Timer;

class PTMODPartition implements PartitionToolModeOverlayDrawer {

    //
    // ****************************************
    // Constructors and Initializers
    // ****************************************
    PartitionToolMode mPTM;

    public static PTMODPartition newInstance(PartitionToolMode ptm) {
        PTMODPartition drawer = new PTMODPartition(ptm);
        return drawer;
    }

    private PTMODPartition(PartitionToolMode ptm) {
        mPTM = ptm;
    }

    /**
     * Stores the partition and repaints at once; passing null hides the overlay because isReady
     * then fails.
     */
    public void setPartition(PartitionTool pt) {
        mPartition = pt;
        mPTM.repaintOverlay();
    }

    private PartitionTool mPartition;

    private boolean isReady() {
        return mPartition != null;
    }

    /**
     * Static, so it switches every instance at once; when true paintOverlay hands off to
     * debugPaintOverlay.
     */
    public static boolean _debugPartition = false;

    //
    // ****************************************
    // Animation
    // ****************************************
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
        mPartition = null;
    }

    //
    // ****************************************
    // Rendering
    // ****************************************
    private void debugPaintOverlay(Graphics2D g, Rectangle bounds) {
        Paint oldPaint = g.getPaint();
        GradientPaint gp =
            new GradientPaint(0, 0, Color.white, 4, 4, Color.black,
                true);
        Color gps = Color.red;
        // Sorting a copy with Segment.compareTo makes each printed index the segment's rank in
        // that order, not its place in the partition's list.
        List<Segment> segments =
            this.mPartition.getSegments()
                .stream()
                .sorted(
                    (s1, s2) -> s1.compareTo(s2))
                .collect(Collectors.toList());
        // Indexes run over the partition's list size, which matches the sorted copy's size.
        IntStream
            .range(0, mPartition.getSegments().size())
            .forEach(
                i -> {
                    Segment s = segments.get(i);
                    ALine l = s.mSide;
                    Point p0 = mPTM.getScreenPoint(l.getP0());
                    Point p1 = mPTM.getScreenPoint(l.getP1());
                    Rectangle rect = new Rectangle(p0);
                    rect.add(p1);
                    if (s.isHorizontal()) {
                        // One pixel on each side gives a 2-pixel bar across the segment's axis.
                        rect.grow(0, 1);
                    } else {
                        rect.grow(1, 0);
                    }
                    g.setPaint(gp);
                    g.fill(rect);
                    g.setPaint(gps);
                    // The label sits at the midpoint of the screen endpoints, e.g. (10, 40) and
                    // (50, 40) put it at (30, 40).
                    g.drawString(String.format("%d", i), (float) (p0.getX() + p1.getX()) / 2,
                        (float) (p0.getY() + p1.getY()) / 2);
                });
        g.setPaint(oldPaint);
    }

    @Override
    public void paintOverlay(Graphics2D g, Rectangle bounds) {
        if (!isReady())
            return;
        if (_debugPartition) {
            debugPaintOverlay(g, bounds);
            return;
        }
        Paint oldPaint = g.getPaint();
        // The cyclic gradient repeats over a 4 by 4 pixel diagonal, so the bars appear striped.
        GradientPaint gph =
            new GradientPaint(0, 0, Color.white, 4, 4, Color.black,
                true);
        GradientPaint gpv =
            new GradientPaint(0, 0, Color.white, 4, 4, Color.black,
                true);
        g.setPaint(gph);
        mPartition.getSegments()
            .stream()
            .filter(s -> s.isHorizontal())
            .forEach(
                s -> {
                    ALine l = s.mSide;
                    Point p0 = mPTM.getScreenPoint(l.getP0());
                    Point p1 = mPTM.getScreenPoint(l.getP1());
                    Rectangle rect = new Rectangle(p0);
                    rect.add(p1);
                    // Horizontal segments have zero height, so growing by 1 above and below makes
                    // a 2-pixel bar.
                    rect.grow(0, 1);
                    g.fill(rect);
        });
        g.setPaint(gpv);
        mPartition.getSegments()
            .stream()
            .filter(s -> s.isVertical())
            .forEach(
                s -> {
                    ALine l = s.mSide;
                    Point p0 = mPTM.getScreenPoint(l.getP0());
                    Point p1 = mPTM.getScreenPoint(l.getP1());
                    Rectangle rect = new Rectangle(p0);
                    rect.add(p1);
                    rect.grow(1, 0);
                    g.fill(rect);
        });
        g.setPaint(oldPaint);
    }

    //
    // ****************************************
    // Animation
    // ****************************************
    Timer mTimer;
    boolean mUseColor1;

    private void startTimer() {
        if (mTimer == null) {
            // The flag starts true each time a new timer is created.
            mUseColor1 = true;
            ActionListener taskPerformer = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Ticks with no partition set neither toggle the flag nor repaint.
                    if (!isReady())
                        return;

                    mUseColor1 = !mUseColor1;
                    mPTM.repaintOverlay(true);
                }
            };
            mTimer = new Timer(700, taskPerformer);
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
