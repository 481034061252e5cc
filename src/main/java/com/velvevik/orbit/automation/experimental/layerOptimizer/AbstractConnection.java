/*
 * Holds one candidate wire for layer assignment: its end points, current layer, allowed layers and
 * up to two caller objects it stands for, plus a crossing count used for ordering.
 */
package com.velvevik.orbit.automation.experimental.layerOptimizer;

import com.velvevik.acl.geom.APoint2D;

import java.util.HashSet;

/** for experimental layer optimization */

public class AbstractConnection<O, L> implements Comparable<AbstractConnection<O, L>> {


    protected APoint2D a0;
    protected APoint2D b0;
    L layer;
    O reference;
    O altReference;
    HashSet<L> validLayers;  // do we need this?
    int intersections;  // number of later connections on the same layer this one crosses

    public AbstractConnection(final APoint2D a0, final APoint2D b0, final L layer, final HashSet<L> validLayers,
            final O reference, final O altReference) {
        super();
        this.intersections = 0;
        this.a0 = a0;
        this.b0 = b0;
        this.layer = layer;
        this.reference = reference;
        this.altReference = altReference;
        // Each connection gets its own set, so later changes to the caller's set do not show here.
        this.validLayers = new HashSet<L>(validLayers);
    }

    @Override
    public int compareTo(AbstractConnection<O, L> ac) {
        // Negative when this connection has more crossings than ac, so sorting puts the
        // most-crossed first.
        final int ret = ac.intersections - intersections;
        return ret;
    }


}
