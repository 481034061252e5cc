/*
 * Serves as a genetic-algorithm chromosome that groups connections by layer, one entry per layer.
 * addConnection fills it, mutate moves one random connection to a random layer in a deep copy, and
 * fitness counts crossing pairs on each layer while writing each connection's own count back. mate
 * just hands back the other parent, and the fitness field is set from outside and carried over by
 * deepCopy.
 */
package com.velvevik.orbit.automation.experimental.layerOptimizer;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.optimizer.genetic.Chromosome;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;

/** for optimization */
public class ConnectionList<O, L> extends ArrayList<ConnectionsOnLayerList<O, L>> implements Chromosome {

    double fitness;


    @Override
    public void updateCondition(String owner, long time) {

    }

    @Override
    public String toString() {
        // Concatenates each layer's text after a leading space with no separator, so layers
        // printing as A and B with 3 and 5 connections give " A 3B 5".
        final String result = stream().map(col -> col.toString()).reduce(" ",
                (accum, curCount) -> accum + curCount);
        return result;
    }


    protected LinkedList<AbstractConnection<O, L>> getLayerList(final L l) {
        // Finds the layer with equals; if none matches, an empty entry is appended, so entries
        // follow the order layers were first used.
        final Optional<ConnectionsOnLayerList<O, L>> any = stream().filter(col -> col.layer.equals(l)).findFirst();
        if (any.isPresent())
            return any.get().connections;
        else {
            final ConnectionsOnLayerList<O, L> cl = new ConnectionsOnLayerList<O, L>();
            cl.layer = l;
            cl.connections = new LinkedList<AbstractConnection<O, L>>();
            add(cl);
            return cl.connections;
        }
    }



    public void addConnection(final APoint2D a0, final APoint2D b0, final L layer, final HashSet<L> validLayers,
            final O reference, final O altReference) {
        final AbstractConnection<O, L> ac = new AbstractConnection<O, L>(a0, b0, layer, validLayers, reference,
                altReference);
        getLayerList(layer).add(ac);
    }


    @Override
    public void endOfEpoch() {
        // don't sort, just sort individual layers...

    }


    @Override
    public ConnectionList<O, L> mutate() {
        // Works on a copy so this chromosome is unchanged; from and to may be the same layer,
        // which just moves the connection to the end of its list.
        final ConnectionList<O, L> mutant = deepCopy();
        final int numLayers = mutant.size();
        final int randomFromLayer = (int) (Math.random() * numLayers);
        final int randomToLayer = (int) (Math.random() * numLayers);
        final int randomFromIndex = (int) (Math.random() * mutant.get(randomFromLayer).connections.size());

        final AbstractConnection<O, L> movingConnection = mutant.get(randomFromLayer).connections.get(randomFromIndex);
        mutant.get(randomFromLayer).connections.remove(randomFromIndex);
        // chop out something at random. choose random index for layer indexes in ConnectionList

        // append to the receiving layer
        mutant.get(randomToLayer).connections.add(movingConnection);
        // Reads the layer from this list at the same index, which holds the same value because
        // deepCopy keeps the entry order.
        movingConnection.layer = get(randomToLayer).layer;
        return mutant;
    }


    @Override
    public Chromosome mate(Chromosome c) {
        // No crossover: the result is the other chromosome itself.
        Chromosome result = null;
        result = c;  // no sense spending so much on this.
        return result;
    }


    @Override
    public ConnectionList<O, L> deepCopy() {  // slow.
        final ConnectionList<O, L> clone = new ConnectionList<O, L>();
        final int numLayers = size();

        for (int i = 0; i < numLayers; i++)  {
            final ConnectionsOnLayerList<O, L> list = get(i);
            final ConnectionsOnLayerList<O, L> coll = new ConnectionsOnLayerList<O, L>();
            coll.layer = list.layer;
            coll.connections = new LinkedList<AbstractConnection<O, L>>();
            clone.add(coll);
            for (final AbstractConnection<O, L> ac : list.connections) {
                // Points and references are shared with the original, and each copy starts with
                // zero crossings until fitness runs again.
                final AbstractConnection<O, L> copy = new AbstractConnection<O, L>(ac.a0, ac.b0, ac.layer, ac.validLayers,
                        ac.reference, ac.altReference);
                coll.connections.add(copy);
            }
        }
        clone.fitness = fitness;

        return clone;
    }


    @Override
    public double fitness() {
      // Connections on different layers never count against each other.
      final int totalOnAllLayers =  stream().parallel().map(l -> totalIntersectionsOnLayer(l.connections)).reduce(0,
              (accum, curCount) -> accum + curCount);
      return totalOnAllLayers;

    }


    protected int totalIntersectionsOnLayer(final LinkedList<AbstractConnection<O, L>> listForThislayer) {
        int sum = 0;
        final int len = listForThislayer.size();
        final ArrayList<AbstractConnection<O, L>> array = AUtil.arrayList(listForThislayer);
        // Each pair is tested once, with j after i. If the first of three connections crosses both
        // others and they don't cross, sum is 2 and the stored counts are 2, 0 and 0.
        for (int i = 0; i < len; i++) {
            int thisConnectionSum = 0;
            for (int j = i + 1; j < len; j++) {
                final boolean intersection = intersects(array.get(i), array.get(j));
                if (intersection) {
                    sum++;
                    thisConnectionSum++;
                }
            }
            // store per connection..
            array.get(i).intersections = thisConnectionSum;
        }
        return sum;
    }




    @Override
    public int length() {
        return 0;
    }


    boolean intersects(final AbstractConnection<O, L> a, final AbstractConnection<O, L> b)  {
        // Treats each connection as the straight segment between its two points.
        final ALine al = new ALine(a.a0, a.b0);
        final ALine bl = new ALine(b.a0, b.b0);
        return al.crossIntersects(bl);

    }


}
