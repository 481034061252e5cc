/*
 * Places objects along a guide that is either an arc or a straight line, using one coordinate axis
 * as each object's position: Y when the quad is even and X when it is odd. Objects are registered
 * with addObject, and relax sorts them by position and moves them so their half-width clearances
 * meet the minimum separation. When they cannot fit, relax spreads them at equal steps instead.
 * getLoc then turns a stored position into a 2D point, with fOfs supplying the other coordinate.
 * geom must be called before any of the guide-reading methods, since every branch casts the guide
 * to AArc or ALine.
 */
package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the guide, the object list and the spreading settings; all methods change or read that
 * shared state, so one instance serves one guide.
 */
public class GuideSpreader
{
    AGeom mGuide;
    int mQuad;
    /**
     * Null means not yet computed; once set, getStart returns this value even if geom is called
     * again later.
     */
    Long mStart = null;
    /**
     * Cached in the same way as mStart, by getEnd.
     */
    Long mEnd = null;

    /**
     * One placed object, with its caller-supplied handle, its position along the axis and its
     * extent.
     */
    static class BFInfo
    {
        Object obj;

        /**
         * Coordinate on the quad's axis, X or Y, that relax rewrites and getLoc reads.
         */
        long s;

        /**
         * Full extent along the axis; clearance code counts width / 2 on each side, so an odd
         * width of 5 counts as 2 per side.
         */
        long width;

        APoint2D otherEnd;
    }

    /**
     * Chooses how relaxLine moves objects; relaxLine switches this to EVEN itself whenever the
     * widths plus separations exceed the guide length, and the field keeps that value.
     */
    public enum OnUnderLoad
    {
        MINMOVEMENT,
        EVEN
    }

    /**
     * Kept in insertion order until relax sorts it by position; duplicates are allowed.
     */
    ArrayList<BFInfo> mBFList = new ArrayList<BFInfo>();

    long mMinSep = 0;

    OnUnderLoad mOnUnderLoad = OnUnderLoad.MINMOVEMENT;

    public void onUnderLoad(OnUnderLoad oul)
    {
        mOnUnderLoad = oul;
    }

    public void geom(AGeom guide, int quad)
    {
        mGuide = guide;
        mQuad = quad;
    }

    public void minSep(long minSep)
    {
        mMinSep = minSep;
    }

    /**
     * Returns P0's Y for an even quad and P0's X for an odd one; a negative odd quad gives -1 from
     * % 2 and also takes the X branch.
     */
    public long getStart()
    {
        if ( mStart != null )
            return mStart;

        if ( mGuide instanceof AArc ) {
            AArc arc = (AArc) mGuide;
            if ( ( mQuad % 2 ) == 0 )
                mStart = arc.getP0().getY();
            else
                mStart = arc.getP0().getX();
        }
        else {
            ALine line = (ALine) mGuide;
            if ( ( mQuad % 2 ) == 0 )
                mStart = line.getP0().getY();
            else
                mStart = line.getP0().getX();
        }
        return mStart;
    }

    public long getEnd()
    {
        if ( mEnd != null )
            return mEnd;

        if ( mGuide instanceof AArc ) {
            AArc arc = (AArc) mGuide;
            if ( ( mQuad % 2 ) == 0 )
                mEnd = arc.getP1().getY();
            else
                mEnd = arc.getP1().getX();
        }
        else {
            ALine line = (ALine) mGuide;
            if ( ( mQuad % 2 ) == 0 )
                mEnd = line.getP1().getY();
            else
                mEnd = line.getP1().getX();
        }
        return mEnd;
    }

    /**
     * For an arc, the angle is interpolated linearly by how far s lies between P0 and P1 on the
     * axis. With s halfway, a is the mean of the start and end angles, and the result is the
     * center plus radius times cos a (or sin a). For a line it returns P0's other coordinate
     * whatever s is.
     */
    public long fOfs(long s)
    {

        if ( mGuide instanceof AArc ) {
            AArc arc = (AArc) mGuide;
            if ( ( mQuad % 2 ) == 0 ) {
                APoint2D p0 = arc.getP0();
                APoint2D p1 = arc.getP1();
                long dy = p1.getY() - p0.getY();
                double dp = (double) ( s - p0.getY() ) / dy;
                double a = ( arc.getEndAngle() - arc.getStartAngle() ) * dp + arc.getStartAngle();
                long x = arc.getCenter().getX() + (long) ( arc.getRadius() * Math.cos(Math.toRadians(a)) );
                return x;
            }
            else {
                APoint2D p0 = arc.getP0();
                APoint2D p1 = arc.getP1();
                long dx = p1.getX() - p0.getX();
                double dp = (double) ( s - p0.getX() ) / dx;
                double a = ( arc.getEndAngle() - arc.getStartAngle() ) * dp + arc.getStartAngle();
                long y = arc.getCenter().getY() + (long) ( arc.getRadius() * Math.sin(Math.toRadians(a)) );
                return y;
            }
        }
        else {
            ALine l = (ALine) mGuide;
            if ( ( mQuad % 2 ) == 0 )
                return l.getP0().getX();
            else
                return l.getP0().getY();
        }
    }

    /**
     * The position s is taken as given; nothing orders or separates the objects until relax runs.
     */
    public void addObject(Object obj, long s, long width, APoint2D other)
    {
        BFInfo bfi = new BFInfo();
        mBFList.add(bfi);
        bfi.obj = obj;
        bfi.s = s;
        bfi.otherEnd = other;
        bfi.width = width;
    }

    /**
     * Matches by reference, so the first entry added with that object wins; returns null for an
     * object never added.
     */
    public APoint2D getLoc(Object o)
    {
        for ( int i = 0; i < this.mBFList.size(); i++ ) {
            if ( mBFList.get(i).obj == o ) {
                long s = mBFList.get(i).s;
                if ( ( mQuad % 2 ) == 0 )
                    return new APoint2D(fOfs(s), s);
                return new APoint2D(s, fOfs(s));
            }
        }
        return null;
    }

    /**
     * Sorting first is required because the clearance and push methods treat neighbours by list
     * index as neighbours along the guide.
     */
    public boolean relax()
    {
        if ( mBFList.size() == 0 )
            return false;
        Collections.sort(this.mBFList, new LineSorter());
        return relaxLine();
    }

    protected long getGuideLength()
    {
        if ( this.mGuide instanceof AArc )
            return ( (AArc) mGuide ).getLength();
        return ( (ALine) mGuide ).getLength();
    }

    /**
     * Always returns true once reached; only an empty list makes relax return false.
     */
    protected boolean relaxLine()
    {
        long length = this.getGuideLength();
        int numObj = this.mBFList.size();
        long spaceRequired = 0;
        for ( int i = 0; i < numObj; i++ )
            spaceRequired += this.mBFList.get(i).width;
        // Space needed is all widths plus one minimum gap before each object and one after the
        // last: widths 10 and 20 with minSep 5 need 30 + 15 = 45.
        spaceRequired += mMinSep * numObj + mMinSep;
        if ( length < spaceRequired )
            mOnUnderLoad = OnUnderLoad.EVEN;

        if ( mOnUnderLoad == OnUnderLoad.MINMOVEMENT )
            relaxLineABit();
        else {
            long slack = length - spaceRequired;
            // Leftover length is shared over the n + 1 gaps. With length 100 and the example
            // above, slack is 55 and sep is 5 + 55 / 3 = 23. Under load the slack is negative, so
            // sep shrinks below minSep.
            long sep = mMinSep + slack / ( numObj + 1 );
            long start = this.getStart() + sep;
            // With start S, the first object lands at S + 23, and the next at S + 23 + 23 + 10 / 2
            // = S + 51.
            for ( BFInfo o : mBFList ) {
                o.s = start;
                start += sep;
                start += o.width / 2;
            }

        }
        return true;
    }

    /**
     * The per-step gaps telescope, so this equals the position at index minus the guide start.
     */
    protected long beforeSlack(int index)
    {
        long lastS = this.getStart();
        long slack = 0;
        for ( int i = 0; i <= index; i++ ) {
            slack += mBFList.get(i).s - lastS;
            lastS = mBFList.get(i).s;
        }
        return slack;
    }

    /**
     * This also telescopes, to the guide end minus the position at index.
     */
    protected long afterSlack(int index)
    {
        long lastS = this.getEnd();
        long slack = 0;
        for ( int i = mBFList.size() - 1; i >= index; i-- ) {
            slack += lastS - mBFList.get(i).s;
            lastS = mBFList.get(i).s;
        }
        return slack;
    }

    /**
     * Compares centre-to-centre gaps, widths ignored, including the gap from the start to the
     * first object and from the last object to the end.
     */
    protected boolean atMinSep()
    {
        long lastS = this.getStart();
        for ( int i = 0; i < mBFList.size(); i++ ) {
            long slack = mBFList.get(i).s - lastS;
            if ( slack < this.mMinSep )
                return false;
            lastS = mBFList.get(i).s;
        }
        if ( this.getEnd() - lastS < mMinSep )
            return false;
        return true;
    }

    /**
     * Edge-to-edge gap before object i. An index of 0 measures from the guide start, and an index
     * equal to the list size measures from the last object to the guide end. beforeClr(i) equals
     * afterClr(i - 1).
     */
    protected long beforeClr(int i)
    {
        int last = this.mBFList.size();
        if ( i == last )
            return this.getEnd() - this.mBFList.get(last - 1).s - this.mBFList.get(last - 1).width / 2;
        if ( i == 0 )
            return this.mBFList.get(i).s - this.getStart() - this.mBFList.get(i).width / 2;
        return this.mBFList.get(i).s - this.mBFList.get(i - 1).s - this.mBFList.get(i).width / 2
            - this.mBFList.get(i - 1).width / 2;
    }

    /**
     * Edge-to-edge gap after object i. An index of -1 measures from the guide start to the first
     * object, and the last index measures to the guide end.
     */
    protected long afterClr(int i)
    {
        int last = this.mBFList.size();
        if ( i == -1 )
            return this.mBFList.get(0).s - this.getStart() - this.mBFList.get(0).width / 2;
        if ( i == last - 1 )
            return this.getEnd() - this.mBFList.get(i).s - this.mBFList.get(i).width / 2;
        return this.mBFList.get(i + 1).s - this.mBFList.get(i).s - this.mBFList.get(i).width / 2
            - this.mBFList.get(i + 1).width / 2;
    }

    /**
     * Moves object i forward by ds, first pushing the next object by the shortfall. For example,
     * with clearance 3, ds 4 and minSep 2, the next object moves by 3. Returns false when the push
     * chain reaches the last object without room.
     */
    protected boolean pushAfter(int i, long ds)
    {
        boolean canDo = true;
        long currentAfter = afterClr(i);
        if ( currentAfter < ds + mMinSep ) {
            if ( i < mBFList.size() - 1 )
                canDo = pushAfter(i + 1, ds + mMinSep - currentAfter);
            else
                canDo = false;
        }
        // The move happens even when the chain failed, and the centre is clamped to the guide end.
        this.mBFList.get(i).s += ds;
        if ( mBFList.get(i).s > getEnd() )
            mBFList.get(i).s = getEnd();
        return canDo;
    }

    /**
     * Mirror of pushAfter, moving toward the start and clamping to the guide start.
     */
    protected boolean pushBefore(int i, long ds)
    {
        boolean canDo = true;
        long currentBefore = beforeClr(i);
        if ( currentBefore < ds + mMinSep ) {
            if ( i > 0 )
                canDo = pushBefore(i - 1, ds + mMinSep - currentBefore);
            else
                canDo = false;
        }
        mBFList.get(i).s -= ds;
        if ( mBFList.get(i).s < getStart() )
            mBFList.get(i).s = getStart();
        return canDo;
    }

    /**
     * Tries three passes in turn, and each later pass starts from whatever earlier passes moved,
     * because failed pushes still move objects.
     */
    protected boolean relaxLineABit()
    {
        boolean canDoAfter = true;
        boolean canDoBefore = true;
        // With more than two objects it first works outward from the middle. With five objects,
        // center is 2, so the gaps before 3, 2 and 1 push objects 2, 1 and 0 back, and the gaps
        // after 2 and 3 push objects 3 and 4 forward.
        if ( this.mBFList.size() > 2 ) {
            boolean canDoCenter = true;
            int center = this.mBFList.size() / 2;
            for ( int i = center + 1; i > 0 && canDoCenter; i-- ) {
                if ( beforeClr(i) < mMinSep ) {
                    if ( !pushBefore(i - 1, this.mMinSep - beforeClr(i)) )
                        canDoCenter = false;
                }
            }
            for ( int i = center; i < this.mBFList.size() - 1 && canDoAfter; i++ ) {
                if ( afterClr(i) < mMinSep ) {
                    if ( !pushAfter(i + 1, this.mMinSep - afterClr(i)) )
                        canDoCenter = false;
                }
            }
            if ( canDoCenter )
                return true;
        }

        // Forward sweep from the guide start, where index -1 is the start-to-first gap, pushing
        // each following object ahead.
        for ( int i = -1; i < this.mBFList.size() - 1 && canDoAfter; i++ ) {
            if ( afterClr(i) < mMinSep ) {
                if ( !pushAfter(i + 1, this.mMinSep - afterClr(i)) )
                    canDoAfter = false;
            }
        }
        if ( canDoAfter )
            return true;

        // Backward sweep from the guide end, where index size is the last-to-end gap, pushing each
        // preceding object back.
        for ( int i = mBFList.size(); i > 0 && canDoBefore; i-- ) {
            if ( beforeClr(i) < mMinSep ) {
                if ( !pushBefore(i - 1, this.mMinSep - beforeClr(i)) )
                    canDoBefore = false;
            }
        }
        if ( canDoBefore ) {
            return true;
        }
        canDoAfter = true;
        // Couldn't move anything to satisfy things - just spread it out.
        this.mBFList.get(0).s = this.getStart() + this.mMinSep;
        // Last pass: the first object has just been reset to start plus minSep, and the forward
        // sweep runs again from there.
        for ( int i = -1; i < this.mBFList.size() - 1 && canDoAfter; i++ ) {
            if ( afterClr(i) < mMinSep ) {
                if ( !pushAfter(i + 1, this.mMinSep - afterClr(i)) )
                    canDoAfter = false;
            }
        }
        if ( canDoAfter ) {
            return true;
        }

        return false;
    }

    /**
     * Orders by ascending position; Long.compare avoids the overflow a subtraction could cause.
     */
    public static class LineSorter implements Comparator<BFInfo>
    {
        @Override
        public int compare(BFInfo o1, BFInfo o2)
        {
            return Long.compare(o1.s, o2.s);
        }
    }
}
