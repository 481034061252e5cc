/*
 * Highlights the shape that the current focus location is snapped to, filling it with red in XOR
 * mode against green. setFocus stores a new location and repaints only when it differs from the
 * old one. paintOverlay draws nothing without a focus, a snapped object or a shape, and applies
 * the object's device path transform when one is present. stop clears the focus.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.geom.AGeom;
import com.velvevik.orbit.DevicePath;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

class PTMODFocus implements PartitionToolModeOverlayDrawer {

    //
    // ****************************************
    // Constructors and Initializers
    // ****************************************
    PartitionToolMode mPTM;

    public static PTMODFocus newInstance(PartitionToolMode ptm) {
        PTMODFocus drawer = new PTMODFocus(ptm);
        return drawer;
    }

    private PTMODFocus(PartitionToolMode ptm) {
        mPTM = ptm;
    }

    /**
     * Passing null while a focus is set clears it and repaints; passing null while none is set
     * does nothing.
     */
    public void setFocus(PartitionToolMode.CursorLoc c) {
        // repaint only when the focus changes
        if ((mFocus == null && c != null)
            || (mFocus != null && (!mFocus.equals(c)))) {
            mFocus = c;
            mPTM.repaintOverlay();
        }
    }

    private PartitionToolMode.CursorLoc mFocus;

    private boolean isReady() {
        return mFocus != null;
    }

    @Override
    public void paintOverlay(Graphics2D g, Rectangle bounds) {
        if (!isReady()) {
            return;
        }
        PartitionToolMode.SnapObject snapObj = mFocus.getSnappedToObj();
        if (snapObj == null) {
            return;
        }
        AGeom shape = snapObj.getShape();
        if (shape == null) {
            return;
        }

        DevicePath dp = snapObj.getDevicePath();
        // With no device path the shape is filled as stored; otherwise it is first moved by the
        // path's transform.
        AGeom transformedShape = (dp == null) ? shape : shape.transform(dp.getTransform());

        g.setColor(Color.red);
        // XOR mode combines each drawn pixel with red and green, so the fill changes whatever
        // color lies under it instead of covering it.
        g.setXORMode(Color.green);
        fillScreenShape(g, transformedShape, mPTM);
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        reset();
    }

    private void reset() {
        mFocus = null;
    }
}
