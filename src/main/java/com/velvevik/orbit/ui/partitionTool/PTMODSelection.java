/*
 * Holds a list of cursor locations for a PartitionToolMode and outlines the shapes they are
 * snapped to with a red-and-white cyclic gradient that swaps colors on a timer. setSelection
 * stores the list and repaints. paintOverlay maps each snapped shape through its device path
 * transform, inflates lines and draws the result with drawScreenShape. start launches a Swing
 * timer that advances a counter and repaints while the selection is non-empty; stop halts the
 * timer and drops the selection.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.ALog;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.orbit.DevicePath;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;

class PTMODSelection implements PartitionToolModeOverlayDrawer
{

    PartitionToolMode mPTM;

    public static PTMODSelection newInstance(final PartitionToolMode ptm)
    {
        PTMODSelection drawer = new PTMODSelection(ptm);
        return drawer;
    }

    private PTMODSelection(PartitionToolMode ptm)
    {
        mPTM = ptm;
    }

    ///////////setSelection CursorLoc ///////////     ///////////
    List<PartitionToolMode.CursorLoc> mSelection;

    /**
     * The list is stored by reference, so later changes by the caller show in the next paint;
     * passing null clears the selection.
     */
    public void setSelection(final List<PartitionToolMode.CursorLoc> selection)
    {
        if (selection != null)
        {
            try {
                // Only nulls pass the filter, and findAny throws NullPointerException when the
                // element it selects is null, so the catch runs just when the list holds a null;
                // the list is still stored afterwards.
                selection.stream().filter(cl -> cl == null).findAny();
            } catch(NullPointerException npe){
                ALog.logError("Selection %s has null element!", selection);
                assert false;
            }
        }
        mSelection = selection;
        mPTM.repaintOverlay();
    }

    private boolean isReady()
    {
        return mSelection != null && !mSelection.isEmpty();
    }

    ////////////////////////

    @Override
    public void paintOverlay(final Graphics2D g, final Rectangle bounds)
    {
        if (!isReady())
            return;

        final Paint oldPaint = g.getPaint();

        // The low bit of mCount picks the color order: counts 0 and 2 start white, counts 1 and 3
        // start red, so each tick swaps the colors.
        final Color c1 = (mCount & 0x1) == 1 ? Color.red : Color.white;
        final Color c2 = (mCount & 0x1) == 1 ? Color.white : Color.red;
        // A cyclic gradient from (0,0) to (2,2) repeats about every 2 pixels along the diagonal of
        // anything drawn with it.
        final GradientPaint gradient = new GradientPaint(0.0f, 0.0f, c1, 2.0f, 2.0f, c2, true);
        g.setPaint(gradient);

        for (final PartitionToolMode.CursorLoc cl : mSelection)
        {
            // Nulls are skipped here as well, because setSelection only logs them and keeps the
            // list.
            if (cl == null)
            {
                ALog.logWarn("PTMODSelection should not have null!", mSelection);
                continue;
            }
            final PartitionToolMode.SnapObject snapObj = cl.getSnappedToObj();
            if (snapObj == null)
                continue;

            final AGeom geom = snapObj.getShape();
            if (geom == null)
                continue;

            // transform
            final DevicePath dp = snapObj.getDevicePath();
            // Shapes with no device path are used as they are; otherwise they are mapped through
            // the path's transform before screen conversion.
            AGeom transformedGeom = dp == null ? geom : geom.transform(dp.getTransform());
            if (transformedGeom instanceof ALine)
            {
                // inflate it
                transformedGeom = ((ALine) transformedGeom).inflate(4l);
            }
            drawScreenShape(g, transformedGeom, mPTM);
        }
        // Restores the caller's paint so that later drawing on the same Graphics2D is not striped.
        g.setPaint(oldPaint);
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
        mSelection = null;
    }

    Timer mTimer;
    int mCount;
    final int kMaxCount = 4;

    private void startTimer()
    {
        if (mTimer == null)
        {
            mCount = 0;
            ActionListener taskPerformer = new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent evt)
                {
                    if (!isReady())
                        return;
                    // mCount cycles 0, 1, 2, 3, 0; paintOverlay reads only its low bit.
                    if (++mCount >= kMaxCount)
                        mCount = 0;
                    mPTM.repaintOverlay(true);
                }
            };
            // Fires every k5sec (500) milliseconds on the Swing event thread.
            mTimer = new Timer(k5sec, taskPerformer);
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
