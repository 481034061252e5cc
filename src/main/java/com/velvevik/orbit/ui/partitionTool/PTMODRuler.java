/*
 * Keeps two reference points for a ruler overlay of a PartitionToolMode and runs a Swing timer
 * that flips a dash phase between 0 and 1, asking the mode to repaint on each tick. Ticks do
 * nothing unless both points are set and showing is on. start creates the timer once. stop halts
 * the timer, drops it and clears the points, so a later start builds a fresh timer with phase 0.
 */
package com.velvevik.orbit.ui.partitionTool;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class PTMODRuler implements PartitionToolModeOverlayDrawer
{

    PartitionToolMode mPTM;

    public static PTMODRuler newInstance(final PartitionToolMode ptm)
    {
        PTMODRuler ruler = new PTMODRuler(ptm);
        return ruler;
    }

    private PTMODRuler(PartitionToolMode ptm)
    {
        mPTM = ptm;
    }

    ///////// show or not
    private boolean mShow = true;

    public void setShow(boolean bShow)
    {
        mShow = bShow;
    }

    ///////////reference points
    private PartitionToolMode.CursorLoc mRefA;
    private PartitionToolMode.CursorLoc mRefB;

    /**
     * Either point may be null, which makes isReady false so timer ticks stop repainting; the
     * overlay is repainted at once in both cases.
     */
    public void setReferencePoints(final PartitionToolMode.CursorLoc a, final PartitionToolMode.CursorLoc b)
    {
        mRefA = a;
        mRefB = b;
        mPTM.repaintOverlay();
    }

    // if both points are set, and ruler is show...
    private boolean isReady()
    {
        return mRefA != null && mRefB != null && mShow;
    }

    @Override
    public void paintOverlay(final Graphics2D g, final Rectangle bounds)
    {
    }

    @Override
    public void start()
    {
        startTimer();
    }

    @Override
    public void stop()
    {
        stopTimer();
        reset();
    }

    private void reset()
    {
        mRefA = null;
        mRefB = null;

    }

    Timer mTimer;
    int mDashStart;

    private void startTimer()
    {
        // A second start while the timer runs keeps the existing timer and its current phase.
        if (mTimer == null)
        {
            mDashStart = 0;
            ActionListener taskPerformer = new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent evt)
                {
                    if (!isReady())
                        return;
                    // The phase goes 0, 1, 0, 1: from 1 the increment gives 2, which is reset to
                    // 0.
                    if (++mDashStart > 1)
                        mDashStart = 0;
                    mPTM.repaintOverlay(true);
                }
            };
            // Ticks every k1sec (300) milliseconds on the Swing event thread.
            mTimer = new Timer(k1sec, taskPerformer);
            mTimer.start();
        }
    }

    private void stopTimer()
    {
        if (mTimer != null)
        {
           mTimer.stop();
           mTimer = null;
        }
    }

}
