/*
 * Computes candidate placement sites for devices inside a rectangular area. A Distributor is a
 * list of sites tied to the area shrunk by a clearance: LocDistributor holds grid points and drops
 * those hit by obstacle areas, while EdgeDistributor holds three sites per edge of the area and
 * adds four edges for each obstacle. A SiteSearcher holds one distributor, which setDistributor
 * must set before addObstacleArea is called. EdgeSites.placeAtSite moves a device so that its
 * bounding box lines up with a chosen site.
 */
package com.velvevik.acl.optimizer;

import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

// optimizer> site search

public class SiteSearcher
{
    long mD2D;
    long mD2B;
    protected Distributor<?> mDistributor;

    public void setClr(long d2d, long d2b)
    {
        mD2D = d2d;
        mD2B = d2b;
    }

    /**
     * The location distributor holds a number of candidate locations where a
     * component can be placed. Locations that fall inside an obstacle area
     * are removed.
     */
    public static class LocDistributor extends Distributor<APoint2D>
    {

        public LocDistributor(ARect area, long deviceToBoundClearance)
        {
            super(area,deviceToBoundClearance);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void addObstacleArea(ARect obstacleArea, long devToObstacleClearance)
        {
            ARect bound = new ARect(obstacleArea);
            // An obstacle that does not meet the shrunk area removes nothing, even if it covers
            // grid points lying outside that area.
            if (!mArea.intersects(bound))
                return;

            int i,size = size();
            // The index advances only when nothing is removed, because remove(i) shifts the next
            // point into slot i; size follows the shrinking list.
            for (i=0;i<size;)
            {
                if (bound.intersects(get(i)))
                {
                    remove(i);
                    size--;
                }
                else
                    i++;
            }

        }

    }

    /**
     * A set of locations (low end, middle, high end) on one edge where a
     * component can be placed.
     */
    public static class EdgeSites
    {
        protected APoint2D[] mLoc;
        protected boolean mVertical,mAlignLowEdge;

        /**
         * The sites are the low end, midpoint and high end of the edge, ordered by coordinate
         * whichever end the line starts at. An edge whose two x coordinates are equal counts as
         * vertical, and any other edge as horizontal.
         */
        protected EdgeSites(ALine edge, boolean alignLowEdge,int sitesPerEdge)
        {
            assert sitesPerEdge == 3; // no other value implemented

            mLoc = new APoint2D[sitesPerEdge];
            mAlignLowEdge = alignLowEdge;

            APoint2D start = edge.getP0();
            APoint2D end = edge.getP1();
            mVertical = (start.getX() == end.getX());
            if (mVertical)
            {
                mLoc[0] = new APoint2D(start.getX(),Math.min(start.getY(), end.getY()));
                mLoc[1] = new APoint2D(start.getX(),(start.getY()+end.getY())/2);
                mLoc[2] = new APoint2D(start.getX(),Math.max(start.getY(), end.getY()));
            }
            else
            {
                mLoc[0] = new APoint2D(Math.min(start.getX(), end.getX()),start.getY());
                mLoc[1] = new APoint2D((start.getX()+end.getX())/2,start.getY());
                mLoc[2] = new APoint2D(Math.max(start.getX(), end.getX()),start.getY());
            }
        }

        public APoint2D getSite(int index)
        {
            return mLoc[index];
        }

        /**
         * Returns the move that places a box at the site. Across the edge, alignLowEdge puts the
         * box's low side sep past the edge; otherwise its high side ends sep before the edge.
         * Along the edge, index 0 aligns the box's low end, 1 its center and 2 its high end.
         * Example: a vertical edge at x=100 with low-edge alignment, box left 90 and sep 5 gives
         * 100-90+5=15, so the left side ends at 105.
         */
        private APoint2D getAdjustSite(ARect bound, int index, long sep)
        {
            long x=0,y=0;

            if (mVertical)
            {
                if (mAlignLowEdge)
                    x = (mLoc[index].getX()-bound.left()+sep);
                else
                    x = (mLoc[index].getX()-bound.right()-sep);
                if (index == 0)
                    y = (mLoc[index].getY()-bound.bottom());
                else if (index == 1)
                    y = (mLoc[index].getY()-bound.centerY());
                else
                    y = (mLoc[index].getY()-bound.top());
            }
            else
            {
                if (mAlignLowEdge)
                    y = (mLoc[index].getY()-bound.bottom()+sep);
                else
                    y = (mLoc[index].getY()-bound.top()-sep);
                if (index == 0)
                    x = (mLoc[index].getX()-bound.left());
                else if (index == 1)
                    x = (mLoc[index].getX()-bound.centerX());
                else
                    x = (mLoc[index].getX()-bound.right());
            }

            return new APoint2D(x,y);
        }

        /**
         * The index must be 0 to 2. The site is mapped through the inverse of parentPath's
         * transform before it becomes the location. The bounding box is taken only after that,
         * from the path without its first element, so the alignment offset is measured from the
         * new position.
         */
        public void placeAtSite(DevicePath dp, DevicePath parentPath, int index, long sep)
        {
            Device device = dp.getLast();
            APoint2D p = new APoint2D(mLoc[index]);
            AffineTransform t = parentPath.getTransform();
            AffineTransform tI = ATransformUtil.inverse(t);
            APoint2D transP = p.transform(tI);
            device.setLoc(transP);

            DevicePath relative = new DevicePath(dp);
            relative.removeFirst();
            ARect bound = relative.getBB();
            APoint2D offset = getAdjustSite(bound, index, sep);
            device.moveBy(offset.getX(), offset.getY());
        }
    }

    /**
     * Distribute devices on the edges of a {@link SiteSearcher}'s area and of
     * its obstacle areas. A set of candidate locations is defined on each edge.
     */
    public static class EdgeDistributor extends Distributor<EdgeSites>
    {
        protected int mSitesPerEdge;

        public EdgeDistributor(ARect area, long deviceToBoundClearance)
        {
            super(area,deviceToBoundClearance);
            mSitesPerEdge = 3;

            // The area's bottom and left edges align the device's low side and its top and right
            // edges its high side, so devices land on the inner side of the shrunk area.
            ALine l = mArea.bottomEdge();
            addEdgeSites(l, true);
            l = mArea.leftEdge();
            addEdgeSites(l, true);
            l = mArea.topEdge();
            addEdgeSites(l, false);
            l = mArea.rightEdge();
            addEdgeSites(l, false);
        }

        public int getTotalSize()
        {
            // Each entry holds mSitesPerEdge sites; e.g. the four area edges plus one obstacle
            // give 8 entries and 24 sites.
            return size()*mSitesPerEdge;
        }

        public int getSitesPerEdge()
        {
            return mSitesPerEdge;
        }

        @Override
        public void addObstacleArea(ARect obstacleArea, long devToObstacleClearance)
        {
            ARect bound = new ARect(obstacleArea);
            // Alignment is the reverse of the area's edges, which puts devices on the outer side
            // of the obstacle.
            ALine l = bound.bottomEdge();
            addEdgeSites(l, false);
            l = bound.leftEdge();
            addEdgeSites(l, false);
            l = bound.topEdge();
            addEdgeSites(l, true);
            l = bound.rightEdge();
            addEdgeSites(l, true);
        }

        private void addEdgeSites(ALine edge, boolean alignLowEdge)
        {
            EdgeSites sites = new EdgeSites(edge,alignLowEdge,mSitesPerEdge);
            add(sites);
        }

    }

    /**
     * A list of sites that also keeps the area, passed through grow with the negated clearance;
     * each subclass decides how an obstacle changes the list.
     */
    protected static abstract class Distributor<T> extends ArrayList<T>
    {
        ARect mArea;

        public Distributor(ARect area, long deviceToBoundClearance)
        {
            mArea = new ARect(area);
            mArea.grow(-deviceToBoundClearance);

        }

        abstract void addObstacleArea(ARect obstacleArea, long devToObstacleClearance);

    }

    public void setDistributor(Distributor<?> distributor)
    {
        mDistributor = distributor;
    }

    public LocDistributor getLocDistributor()
    {
        // Returns null when no distributor is set or the current one is of the other kind.
        return mDistributor instanceof LocDistributor ? (LocDistributor)mDistributor : null;
    }

    public EdgeDistributor getEdgeDistributor()
    {
        return mDistributor instanceof EdgeDistributor ? (EdgeDistributor)mDistributor : null;
    }

    public void addObstacleArea(ARect area, long clearance)
    {
        // setDistributor must be called first; without a distributor this throws
        // NullPointerException.
        mDistributor.addObstacleArea(area, clearance);
    }

    /**
     * Create an even distributor of sites.
     * @param area the area to place the sites in
     * @param percentage grid spacing as a percentage of the area's width and height
     * @return the distributor holding the grid sites
     */
    public static LocDistributor createEvenDistributor(ARect area, long deviceToBoundClearance, long percentage)
    {
        LocDistributor d = new LocDistributor(area, deviceToBoundClearance);
        long xInc,yInc,x,y,nSites;
        // The grid starts at the bottom-left corner of the area as given, not the shrunk one, with
        // 100/percentage points per axis. E.g. width 200, height 100 and percentage 25 give steps
        // of 50 and 25 and a 4 by 4 grid of 16 points, with x at 0, 50, 100 and 150 from the left.
        // A percentage that does not divide 100, such as 30, covers only part of the area, and
        // zero throws ArithmeticException.
        xInc = area.width()*percentage/100;
        yInc = area.height()*percentage/100;
        nSites = 100/percentage;

        y = area.bottom();
        for (int i=0;i<nSites;i++)
        {
            x = area.left();
            for (int j=0;j<nSites;j++)
            {
                d.add(new APoint2D(x,y));
                x += xInc;
            }
            y += yInc;
        }
        return d;
    }

    public static EdgeDistributor createObstacleEdgeDistributor(ARect area, long deviceToBoundClearance)
    {
        // Starts with sites on the four edges of the shrunk area only; obstacle edges are added
        // later through addObstacleArea.
        EdgeDistributor d = new EdgeDistributor(area, deviceToBoundClearance);
        return d;
    }
}
