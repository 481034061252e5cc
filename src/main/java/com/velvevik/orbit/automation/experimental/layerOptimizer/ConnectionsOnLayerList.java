/*
 * Pairs one layer with the connections currently assigned to it; printing gives the layer and the
 * count.
 */
package com.velvevik.orbit.automation.experimental.layerOptimizer;

import java.util.LinkedList;

public class ConnectionsOnLayerList<O, L> {
    L layer;
    LinkedList<AbstractConnection<O, L>> connections;

    @Override
    public String toString() {
        final int size = connections.size();
        return layer.toString() + " " + size;
    }


}
