package com.velvevik.orbit.iov;

/*
MDD means MinimumDieDimension
MDD will assure the die dimension will be minimum for all IOVB reached
minimum die dimension...
 */
class LayoutManagerMinimumDieSizeClearIOCellGap extends AbstractLayoutManager{

    @Override
    public boolean layout(boolean allowCornerOverlap) {
        if(getIOV() == null) {
            return false;
        }

        // The IO cell gap is cleared first so the layout runs without it.
        clearIOCellGap();

        layoutMinimumDieSize(allowCornerOverlap);
        return true;
    }
}
