/*
 * Animates a group of parallel segments being dragged along a single axis toward a target.
 * setSegmentsAndRange picks a leader segment nearest the drag start and fixes the axis from the
 * first segment's orientation; setTarget, or an alternate target set by offset, gives where to go.
 * While started, a 100 ms timer steps the current position toward the target, shrinking each step
 * until the partition accepts the move, and paintOverlay draws every segment shifted by the
 * current position minus the start. getOffsetToTargetWorld returns the masked, range-clamped
 * offset for the caller.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.APair;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

class PTMODMovingSegments implements PartitionToolModeOverlayDrawer {

    //
    // ****************************************
    // Constructors and Initializers
    // ****************************************
    PartitionToolMode mPTM;

    public static PTMODMovingSegments newInstance(PartitionToolMode ptm) {
        PTMODMovingSegments ms = new PTMODMovingSegments(ptm);
        return ms;
    }

    private PTMODMovingSegments(PartitionToolMode ptm) {
        mPTM = ptm;
    }

    /**
     * Picks the segment whose first point has the y closest to the given y; on an empty list it
     * returns null.
     */
    private Segment findNearestHorizontal(long y) {
        return mSegments.stream().min(
            (s1, s2) -> Long.compare(
                Math.abs(s1.getP0().getY() - y),
                Math.abs(s2.getP0().getY() - y))).orElse(null);
    }

    private Segment findNearestVertical(long x) {
        return mSegments.stream().min(
            (s1, s2) -> Long.compare(
                Math.abs(s1.getP0().getX() - x),
                Math.abs(s2.getP0().getX() - x))).orElse(null);
    }

    /**
     * Only the coordinate on the movement axis matters, since offsets are multiplied by
     * mOffsetXBase and mOffsetYBase.
     */
    public void setTarget(Point target) {
        mTarget = mPTM.getWorldPoint(target);
    }

    public void useAlternateTarget(boolean toUse) {
        mUseAltTarget = toUse;
    }

    boolean mUseAltTarget = false;
    APoint2D mAltTarget;

    /**
     * The alternate target is the move start shifted along the movement axis, e.g. a horizontal
     * group with offset 40 targets (start.x, start.y + 40); it is used only after
     * useAlternateTarget(true).
     */
    public void setAlternateTargetByOffset(long offset) {
        if (mSegments == null || mSegments.isEmpty()) {
            return;
        }
        if (mSegments.get(0).isHorizontal()) {
            mAltTarget = mMoveStart.add(0, offset);
        } else {
            mAltTarget = mMoveStart.add(offset, 0);
        }
    }

    /**
     * Must be called with a non-empty list before painting or timer moves, since it sets
     * mMoveStart, mMoveCurrent and mTarget; range holds the lowest and highest offset allowed.
     */
    public void setSegmentsAndRange(List<Segment> segments, Point start, APair<Long, Long> range) {
        assert (segments != null && !segments.isEmpty());
        mRange = range;
        mSegments = segments;
        APoint2D startWorld = mPTM.getWorldPoint(start);
        mLeader =
            segments.get(0).isHorizontal() ? findNearestHorizontal(startWorld.getY())
                : findNearestVertical(startWorld.getX());
        // Offsets are measured from the leader's first point, not from the click point, and the
        // target starts at the click so the first timer ticks move the leader toward it.
        mMoveStart = (mLeader.getP0());
        mMoveCurrent = mMoveStart;
        mTarget = startWorld;
        // Unit masks: a horizontal leader moves only in y (0, 1), a vertical one only in x (1, 0).
        if (mLeader.isHorizontal()) {
            mOffsetXBase = 0;
            mOffsetYBase = 1;
        } else {
            mOffsetXBase = 1;
            mOffsetYBase = 0;
        }
    }

    public List<Segment> getSegments() {
        return mSegments;
    }

    /**
     * Example: vertical group, start x 100, target x 250, range (-50, 120): x = 150 is clamped to
     * 120, while y = diff times 0 = 0 and skips clamping.
     */
    public APoint2D getOffsetToTargetWorld() {
        long x;
        long y;
        if (mUseAltTarget) {
            x = (mAltTarget.getX() - mMoveStart.getX()) * mOffsetXBase;
            y = (mAltTarget.getY() - mMoveStart.getY()) * mOffsetYBase;
        } else {
            x = (mTarget.getX() - mMoveStart.getX()) * mOffsetXBase;
            y = (mTarget.getY() - mMoveStart.getY()) * mOffsetYBase;
        }
        // A zero offset skips the clamp, so 0 is returned even if it lies outside the range.
        if (x != 0)
            x = Math.max(Math.min(x, mRange.second), mRange.first);
        if (y != 0)
            y = Math.max(Math.min(y, mRange.second), mRange.first);

        return new APoint2D(x, y);
    }

    APoint2D mMoveStart;
    APoint2D mMoveCurrent;
    APoint2D mTarget;
    APair<Long, Long> mRange;
    List<Segment> mSegments;
    Segment mLeader;
    long mOffsetXBase;
    long mOffsetYBase;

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
        mMoveStart = null;
        mMoveCurrent = null;
        mTarget = null;
        mLeader = null;
        mUseAltTarget = false;
        mSegments = null;
    }

    private boolean isReady() {
        return mSegments != null && !mSegments.isEmpty();
    }

    //
    // ****************************************
    // Rendering
    // ****************************************
    @Override
    public void paintOverlay(Graphics2D g, Rectangle bounds) {
        if (!isReady()) {
            return;
        }
        // Screen offset of the animated position from the start; the y length is negated to turn
        // world y into screen y direction.
        int offsetX = mPTM.getScreenLen(mMoveCurrent.getX() - mMoveStart.getX());
        int offsetY = -mPTM.getScreenLen(mMoveCurrent.getY() - mMoveStart.getY());
        // Cyclic gradients repeat every few pixels along a steep diagonal, giving the bars a
        // striped green and gray fill.
        GradientPaint gph =
            new GradientPaint(0, 0, Color.green, 5, 50, Color.gray, true);
        GradientPaint gpv =
            new GradientPaint(0, 0, Color.green, 50, 5, Color.gray, true);
        Paint oldPaint = g.getPaint();
        g.setPaint(gph);
        mSegments.stream()
            .filter(s -> s.isHorizontal())
            .forEach(s -> {
                ALine l = s.mSide;
                Point p0 = mPTM.getScreenPoint(l.getP0());
                p0.translate(offsetX, offsetY);
                Point p1 = mPTM.getScreenPoint(l.getP1());
                p1.translate(offsetX, offsetY);
                Rectangle rect = new Rectangle(p0);
                rect.add(p1);
                // The horizontal segment's rectangle has zero height, so growing by 2 on each side
                // makes a 4-pixel bar.
                rect.grow(0, 2);
                g.fill(rect);
            });
        g.setPaint(gpv);
        mSegments.stream()
            .filter(s -> s.isVertical())
            .forEach(s -> {
                ALine l = s.mSide;
                Point p0 = mPTM.getScreenPoint(l.getP0());
                p0.translate(offsetX, offsetY);
                Point p1 = mPTM.getScreenPoint(l.getP1());
                p1.translate(offsetX, offsetY);
                Rectangle rect = new Rectangle(p0);
                rect.add(p1);
                // Same for vertical segments, widened 2 pixels to each side.
                rect.grow(2, 0);
                g.fill(rect);
            });

        g.setPaint(oldPaint);
    }

    Timer mTimer;

    private void startTimer() {
        if (mTimer == null) {
            ActionListener taskPerformer = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (!isReady())
                        return;

                    // A null result means no step is possible or needed, so the segments stay
                    // where they are.
                    APoint2D potential = getNextPos();
                    if (potential == null)
                        return;
                    mMoveCurrent = potential;

                    mPTM.repaintOverlay(true);
                }
            };
            mTimer = new Timer(100, taskPerformer);
            mTimer.start();
        }
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
    }

    /**
     * Steps half the remaining distance plus one along the movement axis, halving the step until
     * canMove accepts the total offset from the start. Example: current at the start, target 10
     * away in x: try 6, then 3, then 1, and at 0 return null. The alternate target is returned
     * directly without a canMove check.
     */
    private APoint2D getNextPos() {
        if (mUseAltTarget) {
            return mAltTarget;
        }
        long xdiff = (mTarget.getX() - mMoveCurrent.getX()) * mOffsetXBase;
        long ydiff = (mTarget.getY() - mMoveCurrent.getY()) * mOffsetYBase;

        if (xdiff != 0) {
            long dxCurrent2Ref = mMoveCurrent.getX() - mMoveStart.getX();
            long dxTarget2Current = (xdiff / 2) + 1;
            while (!mPTM.getPartition().canMove(mSegments,
                dxTarget2Current + dxCurrent2Ref, 0)) {
                dxTarget2Current /= 2;
                // Reaching 0 ends the search; the caller then keeps the current position.
                if (dxTarget2Current == 0)
                    break;
            }
            return (dxTarget2Current == 0) ? null
                : new APoint2D(mMoveCurrent.getX() + dxTarget2Current, mMoveCurrent.getY());
        } else if (ydiff != 0) {
            long dyCurrent2Ref = mMoveCurrent.getY() - mMoveStart.getY();
            long dyTarget2Current = (ydiff / 2) + 1;
            while (!mPTM.getPartition().canMove(mSegments,
                0, dyTarget2Current + dyCurrent2Ref)) {
                dyTarget2Current /= 2;
                if (dyTarget2Current == 0)
                    break;
            }
            return (dyTarget2Current == 0) ? null
                : new APoint2D(mMoveCurrent.getX(), mMoveCurrent.getY() + dyTarget2Current);
        } else {
            return null;
        }
    }
}
