/*
 * Holds a list of segments of one orientation together with the coordinate span [mMin, mMax] they
 * cover. Groups are sorted by mMin with compare and then passed to merge. merge walks the sorted
 * list and folds each group whose span overlaps the current one into it, growing the span. It
 * starts a new group otherwise. Mixing orientations is logged as an error and asserted against.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;

import java.util.LinkedList;
import java.util.List;

class SegmentGroup {
    List<Segment> mSegments;

    // mIsHorizontal is stored explicitly, instead of asking the Segment.
    boolean mIsHorizontal;

    // my min and max of all horizontal/vertical segments in the group
    long mMin;
    long mMax;

    SegmentGroup(List<Segment> segs, APair<Long, Long> minMax) {
        mSegments = segs;
        mMin = minMax.first;
        mMax = minMax.second;

        // segs must be non-empty; orientation comes from the first segment.
        mIsHorizontal = mSegments.get(0).isHorizontal();
    }

    List<Segment> getSegments() {
        return mSegments;
    }

    boolean isHorizontal() {
        return mIsHorizontal;
    }

    private void checkOrientation(SegmentGroup other) {
        if (isHorizontal() != other.isHorizontal()) {
            ALog.logError("Operating on differently oriented segment groups! Should always operate on same-oriented groups!");
            assert(false);
        }
    }

    long getX() {
        // Both coordinates come from the first segment's first point.
        return mSegments.get(0).getFirstPoint().getX();
    }
    long getY() {
        return mSegments.get(0).getFirstPoint().getY();
    }

    // Compares the min value of each SegmentGroup
    static int compare(SegmentGroup sg1, SegmentGroup sg2) {
        sg1.checkOrientation(sg2);

        return Long.compare(sg1.mMin, sg2.mMin);
    }

    boolean overlaps(SegmentGroup other) {
        checkOrientation(other);

        // Closed spans, so groups that only touch at an end still overlap.
        if (mMin <= other.mMin) {
            return other.mMin <= mMax;
        } else {
            return mMin <= other.mMax;
        }
    }

    /**
     * Input must be sorted by mMin. Spans [0,3], [2,5], [7,8] merge to [0,5], [7,8]. An empty list
     * returns an empty list.
     */
    static List<SegmentGroup> merge(List<SegmentGroup> sortedList) {
        List<SegmentGroup> merged = new LinkedList<>();
        SegmentGroup group = null;
        for (SegmentGroup sg : sortedList) {
            if (group == null) {
                group = sg;
            } else {
                if (group.overlaps(sg)) {
                    // This mutates the earlier group in place, so merged shares objects with
                    // sortedList.
                    group.add(sg);
                } else {
                    merged.add(group);
                    group = sg;
                }
            }
        }
        if (group != null) { // concerns on sortedList.isEmpty()
            merged.add(group);
        }
        return merged;
    }

    void add(SegmentGroup other) {
        checkOrientation(other);
        // Appends into the list given to the constructor, so the caller's list grows too.
        mSegments.addAll(other.mSegments);
        mMin = Math.min(mMin, other.mMin);
        mMax = Math.max(mMax, other.mMax);
    }
}
