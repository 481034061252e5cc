/*
 * Chooses a location for an RDL via that connects an IO pad and a bump. findRDLViaLoc takes the
 * pad's side of the die from IOView.determineQuadrant and builds a seed point on that edge of the
 * pad, halfway between the pad and the bump along that edge, then pushes it outward. It then walks
 * a grid of candidates around the seed, nearest first, and returns the first one where the via
 * fits the die and stays clear of pads and layer shapes. The nth counter is shared between calls
 * so that successive vias are staggered across rows, and start() resets it.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.iov.IOView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;

public class RDLViaPlacementFactory {
    /**
     * Counts calls since start(). findRDLViaLoc increments it before use, so with 3 rows the
     * offsets come out as 2, 3, 1, 2, and so on.
     */
    int nth = 0;

    public void start() {
        this.nth = 0;
    }

    static class PointSorter implements Comparator<APoint2D> {
        APoint2D anchor;

        public PointSorter(APoint2D anchor) {
            this.anchor = new APoint2D(anchor);
        }

        @Override
        public int compare(APoint2D first, APoint2D second) {
            long firstDist = first.distance(this.anchor);
            long secondDist = second.distance(this.anchor);

            return Long.compare(firstDist, secondDist);
        }
    }

    static int RDL_VIA_NUM_LAMBDA = 100;
    static double RDL_VIA_LAMBDA_FACTOR = 1.0;
    /**
     * Returns the seed followed by a numLamda by numLamda grid whose pitch is the via width. For
     * example, a width of 10 gives points from seed−500 to seed+490 on each axis, 10001 points in
     * all.
     */
    protected LinkedList<APoint2D> pointGenerator(APoint2D seed, HierPin via, HierPin bump, HierPin ioPad) {
        LinkedList<APoint2D> pts = new LinkedList<>();
        pts.add(seed);

        ARect r = via.getWorldBounds();
        long lambda = (long) (r.width() * RDL_VIA_LAMBDA_FACTOR);
        int numLamda = RDL_VIA_NUM_LAMBDA;
        long x = seed.getX() - lambda * numLamda / 2;
        long y = seed.getY() - lambda * numLamda / 2;

        for (int row = 0; row < numLamda; row++) {
            // x is reset on each row, while y advances only once per row.
            x = seed.getX() - lambda * numLamda / 2;
            for (int col = 0; col < numLamda; col++) {
                pts.add(new APoint2D(x,y));
                x += lambda;
            }
            y += lambda;
        }
        // Sort most likely locations by distance to original seed
        Collections.sort(pts, new PointSorter(seed));

        return pts;
    }

    static int RDL_VIA_LOC_ROWS = 3;
    static boolean RDL_VIA_ALLOW_IN_IO = false;

    public APoint2D findRDLViaLoc(HierPin via, HierPin bump, HierPin ioPad, long clr) {
        ++this.nth;

        ARect r = via.getWorldBounds();
        // The step used to push the seed away from the pad edge is twice the via width.
        long lamda = r.width() * 2;

        int rows = RDL_VIA_LOC_ROWS;

        DevicePath die = via.getPath();

        ARect dieR = die.getDeviceTemplate().getBB();

        APoint2D loc;
        int side = IOView.determineQuadrant(ioPad.getPath(), die);

        if (side == 0) {
            loc = new APoint2D(ioPad.getPath().getBB().left(),
                    (ioPad.getSubstrateLoc().getY() + bump.getSubstrateLoc().getY()) / 2);
            // With rows=3 and nth=1 the offset is 2, so the seed moves out by 4 via widths.
            int offset = this.nth % rows + 1;
            loc.setX(loc.getX() - lamda * offset);
        } else if (side == 1) {
            loc = new APoint2D((ioPad.getSubstrateLoc().getX() + bump.getSubstrateLoc().getX()) / 2,
                    ioPad.getPath().getBB().bottom());
            int offset = this.nth % rows + 1;
            loc.setY(loc.getY() - lamda * offset);
        } else if (side == 2) {
            loc = new APoint2D(ioPad.getPath().getBB().right(),
                    (ioPad.getSubstrateLoc().getY() + bump.getSubstrateLoc().getY()) / 2);
            int offset = this.nth % rows + 1;
            loc.setX(loc.getX() + lamda * offset);
        } else {
            loc = new APoint2D((ioPad.getSubstrateLoc().getX() + bump.getSubstrateLoc().getX()) / 2,
                    ioPad.getPath().getBB().top());
            int offset = this.nth % rows + 1;
            loc.setY(loc.getY() + lamda * offset);
        }

        LinkedList<APoint2D> pts = pointGenerator(loc, via, bump, ioPad);
        // Only shapes on the via pad's own layers are checked for collisions.
        Set<Layer> layers = ((PinInstance) via.second).getPinTemplate().getPadTemplate().getLayers();

        for (APoint2D c : pts) {
            // The single rectangle r is re-centred on each candidate, so every test uses the via's
            // size at that candidate point.
            r.moveCenterTo(c);
            // A candidate whose via rectangle is not inside or on the die bounding box is skipped.
            if (!dieR.inOrOnRect(r))
                continue;
            boolean safe = true;

            for (DevicePath d : die.getDescendants()) {

                // While RDL_VIA_ALLOW_IN_IO is false, overlapping any PAD descendant rejects the
                // candidate.
                if (!RDL_VIA_ALLOW_IN_IO)
                    if (d.getDeviceTemplate().getType().equals(DeviceTemplate.Type.PAD) && d.getBB().intersects(r))
                        safe = false;
                if (!safe)
                    break;

                // The candidate is mapped into the descendant's local frame and grown by clr on
                // all four sides before the shape lookup.
                ARect newR = r.transform(d.getInverseTransform()).getBounds();
                newR.expandBy(clr, clr, clr, clr);

                for (Layer layer : layers) {
                    if (d.getDeviceTemplate().getIntersects(layer, newR).stream().anyMatch(Objects::nonNull))
                        safe = false;
                    if (!safe)
                        break;
                }

                if (!safe)
                    break;
            }
            if (safe)
                return c.transform(die.getInverseTransform());
        }
        return null;
    }
}
