/*
 * Runs the inherited minimum-die-size layout without first clearing any gaps, returning false when
 * no view is attached.
 */
package com.velvevik.orbit.iov;

class LayoutManagerMinimumDieSize extends AbstractLayoutManager {


    @Override
    public boolean layout(boolean allowCornerOverlap) {
        // Without a view there is nothing to lay out, so report failure.
        if(getIOV() == null) {
            return false;
        }

        layoutMinimumDieSize(allowCornerOverlap);
        return true;
    }
}
