package com.velvevik.orbit.iov;

/*
MDD means MinimumDieDimension
MDD will assure the die dimension will be minimum for all IOVB reached
minimum die dimension...
 */
class LayoutManagerMinimumDieSizeClearIOCellGapPersonalityGap extends AbstractLayoutManager{

    @Override
    public boolean layout(boolean allowCornerOverlap) {
        if(getIOV() == null) {
            return false;
        }

        // Both gaps are cleared before the layout so it runs without them.
        clearIOCellGap();
        clearPersonalityGap();
        layoutMinimumDieSize(allowCornerOverlap);
        return true;
    }
}
