/*
 * Groups bond-finger pins into islands and then moves each island's pins into a stacked row. Pins
 * are first grouped by sharing the same Net object. Pins whose ring differs from the island's
 * first pin are split out into islands by ring. Islands are then split repeatedly, by distance
 * from the pin nearest the island's lower-left corner and by the per-island cap. The candidates
 * list, the island list and the pin-to-island map are fields kept between calls, and the map is
 * never cleared, so a pin already grouped by an earlier call is skipped.
 */
package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BondFingerGrouper
{
    /**
     * An island is an ordered list of pins; after sorting, its first pin is the anchor that
     * distances are measured from and that the others are stacked on.
     */
    class Island extends ArrayList<PinTemplate>
    {
    }

    protected ArrayList<PinTemplate> candidates = new ArrayList<PinTemplate>();
    protected ArrayList<Island> workingIslands = new ArrayList<Island>();
    /**
     * Maps each pin to the island it was first put in, so that groupBySameNet places each pin in
     * at most one island.
     */
    protected HashMap<PinTemplate, Island> mDevToIsland = new HashMap<PinTemplate, Island>();
    protected long maxDs;
    protected long maxPerIsland;

    public ArrayList<Island> getIslands()
    {
        return workingIslands;
    }

    public void makePhysicalIslands(ArrayList<PinTemplate> dpList, int maxPerIsland, long maxDs)
    {
        candidates = dpList;
        this.maxDs = maxDs;
        this.maxPerIsland = maxPerIsland;
        // A cap of 0 or 1 allows no grouping, so the method returns before any island is built and
        // the existing island list is left as it is.
        if (maxPerIsland <= 1)
            return;
        for (PinTemplate dp : candidates)
        {
            Island island = groupBySameNet(dp);
            // groupBySameNet returns an empty island for a pin that already has one, and the size
            // check drops these.
            if (!workingIslands.contains(island) && island != null && island.size() > 0)
                workingIslands.add(island);
        }
        // The split-off islands are collected in a separate list and appended after the loop,
        // because the original islands lose the moved pins while being walked.
        ArrayList<Island> newIslands = splitIslandsBasedOnRing(workingIslands);
        for (Island ni : newIslands)
        {
            workingIslands.add(ni);
        }
        // Stacking happens only after all splits are done, so each island's first pin is the one
        // sorted nearest its lower-left corner.
        optimizeIslands();
        for (Island island : workingIslands)
        {
            moveToCenter(island);
        }
    }

    protected ArrayList<Island> splitIslandsBasedOnRing(ArrayList<Island> islands)
    {
        ArrayList<Island> newIslands = new ArrayList<Island>();
        for (Island island : islands)
        {
            ArrayList<Island> thisSplit = new ArrayList<Island>();
            thisSplit = splitIslandBasedOnRing(island);
            for (Island ni : thisSplit)
            {
                newIslands.add(ni);
            }
        }
        return newIslands;
    }

    /**
     * The first pin's ring becomes the base. Each pin on another ring joins the new island whose
     * first pin has that ring, or starts a new one. For example, rings 1,2,1,3 leave the two
     * ring-1 pins in place and return the islands [ring 2] and [ring 3].
     */
    protected ArrayList<Island> splitIslandBasedOnRing(Island island)
    {
        Integer baseRing = null;
        ArrayList<Island> newIslands = new ArrayList<Island>();
        for (PinTemplate bf : island)
        {
            int thisRing = BondFingerUtil.getRing(bf);
            if (baseRing == null)
                baseRing = thisRing;
            if (baseRing.intValue() != thisRing)
            {
                // found different ring...
                boolean foundASimilarIsland = false;
                for (Island candidate : newIslands)
                {
                    if (BondFingerUtil.getRing(candidate.get(0)) == thisRing)
                    {
                        foundASimilarIsland = true;
                        candidate.add(bf);
                        break;
                    }
                }
                if (!foundASimilarIsland)
                {
                    // nope, add a new one
                    Island newIsland = new Island();
                    newIslands.add(newIsland);
                    newIsland.add(bf);
                }
            }
        }
        // Moved pins are removed only after the scan, since removing them inside the for-each loop
        // would break the iteration.
        for (Island i : newIslands)
            for (PinTemplate dp : i)
                island.remove(dp);
        return newIslands;
    }

    protected void optimizeIslands()
    {
        boolean changed = true;
        // Repeats until a full pass produces no new island. splitIsland never moves the anchor, so
        // each split makes its source island smaller.
        while (changed)
        {
            ArrayList<Island> createdIslands = new ArrayList<Island>();
            changed = false;
            for (Island island : workingIslands)
            {
                if (island.size() == 1)
                {
                    continue;
                }
                sortIsland(island);
            }
            validate();
            for (Island island : workingIslands)
            {
                if (island.size() == 1)
                {
                    continue;
                }
                Island newIsland = splitIsland(island);
                if (newIsland.size() > 0)
                {
                    changed = true;
                    createdIslands.add(newIsland);
                }
            }
            validate();
            // New islands are added after the pass so that workingIslands is not changed while it
            // is being iterated. They are sorted and split on the next pass.
            for (Island island : createdIslands)
            {
                workingIslands.add(island);
            }
            validate();
        }
    }

    boolean islandHas(Island island, String name)
    {
        for (PinTemplate dp : island)
        {
            if (dp.getName().contains(name))
                return true;
        }
        return false;
    }

    /**
     * Counts the pins in all islands whose name contains a fixed marker, and returns false when
     * more than one is found.
     */
    boolean validate()
    {
        int count = 0;
        for (Island island : workingIslands)
        {
            for (PinTemplate dp : island)
            {
                if (dp.getName().contains("q2r0i87"))
                {
                    count++;
                }
            }
        }
        if (count > 1)
        {
            return false;
        }
        return true;
    }

    /**
     * Sorts the island, then moves out every pin that is not within maxDs of the anchor, and every
     * pin at a sorted position at or beyond the cap. For example, with a cap of 3 and sorted
     * [a,b,c,d,e] where c is far from a, the new island is [c,d,e] and [a,b] stays. The cap is
     * counted on positions before removal, so fewer than the cap may remain.
     */
    protected Island splitIsland(Island island)
    {
        Island newIsland = new Island();
        sortIsland(island);
        PinTemplate anchor = island.get(0);
        for (int i = 1; i < island.size(); i++)
        {
            PinTemplate d = island.get(i);
            if (!canBeInIsland(anchor, d))
            {
                newIsland.add(d);
            }
        }
        for (int i = (int) maxPerIsland; i < island.size(); i++)
        {
            if (!newIsland.contains(island.get(i)))
                newIsland.add(island.get(i));
        }
        for (PinTemplate d : newIsland)
        {
            island.remove(d);
        }
        return newIsland;
    }

    protected void sortIsland(Island island)
    {
        APoint2D ll = islandLL(island);
        // Sorts in place by the distance of each pin's center from the corner, so the pin nearest
        // the lower-left comes first.
        Collections.sort(island, new distFromPtSorter(ll));
    }

    protected boolean canBeInIsland(PinTemplate anchor, PinTemplate other)
    {
        // Compares center-to-center distance, and the limit is strict: a distance equal to maxDs
        // does not fit.
        long d1 = Math.abs(anchor.getBounds().center().distance(other.getBounds().center()));
        if (d1 < maxDs)
            return true;
        return false;
    }

    /**
     * Returns the lower-left corner of the union of all pin bounds. The island must not be empty,
     * because r stays null otherwise.
     */
    protected APoint2D islandLL(Island island)
    {
        ARect r = null;
        for (PinTemplate dp : island)
        {
            if (r == null)
                r = new ARect(dp.getBounds());
            else
                r.expand(dp.getBounds());
        }
        return new APoint2D(r.getLL());
    }

    /**
     * Makes the first pin the gravity pin. Each other pin is moved onto its center and then offset
     * by i times the first pin's height, upward when the pin is wider than tall, otherwise by its
     * width to the side. For example, with a first pin 100 wide and 20 tall at (0,0), pin 2
     * centered at (50,70) moves by (-50,-30) to (0,40).
     */
    protected void moveToCenter(Island island)
    {
        if (island.size() <= 1)
            return;
        long dx = 0;
        long dy = 0;
        APoint2D center = island.get(0).getBounds().center();
        ARect bounds = island.get(0).getBounds();
        if (bounds.width() > bounds.height())
            dy = bounds.height();
        else
            dx = bounds.width();
        PinTemplate islandGravity = island.get(0);
        BondFingerUtil.setIAmGravity(islandGravity, true);
        ArrayList<PinTemplate> list = new ArrayList<PinTemplate>();
        list.add(islandGravity);
        for (int i = 1; i < island.size(); i++)
        {
            APoint2D ds = island.get(i).getBounds().center().sub(center);
            PinTemplate bf = island.get(i);
            bf.moveBy(-ds.getX() + dx * i, -ds.getY() + dy * i);
            BondFingerUtil.setGravity(bf, islandGravity);
            list.add(island.get(i));
        }
    }

    protected Net net(PinTemplate dp)
    {
        return dp.getNet();
    }

    /**
     * Pins are matched by Net reference, not by name. The scan covers all candidates, so grouping
     * n pins costs O(n²) comparisons.
     */
    protected Island groupBySameNet(PinTemplate center)
    {
        Island island = new Island();
        if (mDevToIsland.get(center) != null)
            return island;
        island.add(center);
        mDevToIsland.put(center, island);
        for (PinTemplate dp : candidates)
        {
            if (dp == center)
                continue;
            if (mDevToIsland.get(dp) != null)
                continue;
            if (net(dp) != net(center))
                continue;
            // Logs a grouping only when the net name contains a fixed substring; this has no
            // effect on the result.
            if (net(dp).getName().contains("GND24"))
            {
                ALog.logInfo("Grouping " + net(dp).getName() + " " + net(center).getName());
            }
            island.add(dp);
            mDevToIsland.put(dp, island);
        }
        return island;
    }

    /**
     * Orders pins by the distance of their bounds' center from a fixed point, nearest first.
     */
    public static class distFromPtSorter implements Comparator<PinTemplate>
    {
        APoint2D mLL;

        public distFromPtSorter(APoint2D ll)
        {
            mLL = ll;
        }

        @Override
        public int compare(PinTemplate p1, PinTemplate p2)
        {
            long d1 = Math.abs(mLL.distance(p1.getBounds().center()));
            long d2 = Math.abs(mLL.distance(p2.getBounds().center()));
            return Long.compare(d1, d2);
        }
    }
}
