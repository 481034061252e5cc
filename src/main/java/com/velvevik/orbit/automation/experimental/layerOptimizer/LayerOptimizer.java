/*
 * Builds a starting layer assignment for a design's connections, runs a time-limited genetic
 * optimization over it and writes the winning layers back. testMe drives this: it gathers signal
 * layers, places each significant connection, or each differential pair as one item, on a random
 * signal layer, then calls go and copies each item's layer into its connections' "layer" values.
 * selectLayeredConnections can then select every connection holding such a value.
 */
package com.velvevik.orbit.automation.experimental.layerOptimizer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.HashSet;

/** takes a "starter population", sets up params for ga, and assigns winning layers back to topology */
public class LayerOptimizer<O, L> {

    AGeneticOptimizer mAgo;





    public AGeneticOptimizer go(final int time, final int maxPopulation, final ConnectionList<O, L> starter) {
        // Replaces any earlier optimizer in mAgo; the starter goes in as a deep copy, so the
        // caller's list is not the object handed over.
        mAgo = new AGeneticOptimizer(true, true);
        mAgo.setMaxPopulation(maxPopulation);
        mAgo.addChromosome(starter.deepCopy(), null);
        mAgo.evolveForTime(time);


        return mAgo;

    }


    public static boolean isConnectionSignificant(final Connection c) {
        final ARect r1 = c.getDPPA().getWorldBounds();
        final ARect r2 = c.getDPPB().getWorldBounds();
        // A connection whose two ends have overlapping world bounds is not worth placing; any
        // other is significant.
        if (r1.intersects(r2)) {
            return false;
        }
        return true;

    }

    public static void selectLayeredConnections() {
        final Db db = OrbitIO.getCurDb();
        final Selection s = Design.getSelection(db);
        for (final Connection c : db.getObjects(Connection.class)) {
            final Object o = c.getValue("layer");
            // Any non-null layer value counts, whatever its type.
            if (o != null) {
                s.add(c);
            }
        }
    }


    public static void testMe(final String devicePathString, final int sec, final int maxPopulation) {
        int numSingles = 0;
        int numDiffPairs = 0;
        int numAbsent = 0;


        final Db db = OrbitIO.getCurDb();
        final DevicePath devicePath = DevicePath.fromString(db, devicePathString);
        if (null == devicePath) {
            ALog.logError("'%s' is not a valid device path", devicePathString);
            return;
        }

        final LayerOptimizer<Connection, Layer> lo = new LayerOptimizer<Connection, Layer>();
        final HashSet<Layer> validLayers = new HashSet<Layer>();
        // Only signal layers are candidates; this one set goes to every connection and is the pool
        // for random starts.
        for (final Layer l : db.getObjects(Layer.class)) {
            if (l.getType().equals(Layer.LayerType.Signal))
                validLayers.add(l);

        }

        ArrayList<Layer> randomLayers = new ArrayList<Layer>();
        randomLayers = AUtil.arrayList(validLayers);

        final ConnectionList<Connection, Layer> starter = new ConnectionList<Connection, Layer>();
        final HashSet<Connection> seen = new HashSet<Connection>();
        for (final Connection c : db.getObjects(Connection.class)) {

            // seen holds mate connections already placed with their pair, so they are not placed
            // again alone; overlapping-end connections are skipped.
            if (seen.contains(c) || !isConnectionSignificant(c)) {
                continue;
            }

            final Net net = NetMap.getTopmostNet(c.getNet(), c.getPathA());
            final String name = net.getName();
            ALog.logInfo(name);
            // Logs the name a second time when the net belongs to another device template than the
            // target device.
            if (net.getDeviceTemplate() != devicePath.getDevice().getTemplate()) {
                ALog.logInfo(name);
            }



            final Net mate = Net.getDiffPairMate(net, devicePath);
            Connection mateConnection = null;

            if (mate != null) {
                // Takes the first significant connection on any pin of the mate net; the inner
                // break ends the pin's scan, the outer one ends the pin loop.
                final Iterable<HierInst<PinTemplate>> h = NetMap.getConnectedHierPins(devicePath, mate);

                for (final HierInst<PinTemplate> hp : h) {
                    final PinInstance pi = PinInstance.getPinInstance(hp);
                    for (final Connection testConnection : pi.getConnections()) {
                        if (isConnectionSignificant(testConnection)) {
                            mateConnection = testConnection;
                            break;
                        }
                    }
                    if (mateConnection != null)
                        break;
                }
                // Both halves of a pair travel as one item, c as reference and the mate as
                // altReference, so they get the same layer. A pair without a significant mate
                // connection is counted absent and left out.
                if (mateConnection != null) {
                    final ALine line = c.getLine();
                    final Layer randomLayer = randomLayers.get((int) (Math.random() * randomLayers.size()));
                    starter.addConnection(line.getP0(), line.getP1(), randomLayer, validLayers, c, mateConnection);
                    numDiffPairs++;
                    seen.add(mateConnection);
                } else {
                    numAbsent++;
                }
            } else {

                final ALine line = c.getLine();
                final Layer randomLayer = randomLayers.get((int) (Math.random() * randomLayers.size()));
                starter.addConnection(line.getP0(), line.getP1(), randomLayer, validLayers, c, null);
                numSingles++;

            }
        }


        ALog.logInfo("singles: " + numSingles + " diff pairs: " + numDiffPairs + " absent: " + numAbsent);
        // Stores the starting crossing count, which deepCopy carries into the seed.
        starter.fitness = starter.fitness();
        final AGeneticOptimizer go = lo.go(sec, maxPopulation, starter);
        final ConnectionList<Connection, Layer> best = (ConnectionList<Connection, Layer>) go.getBestIndividual();
        // Counts are rebuilt from the winner; absent stays zero because only placed items are
        // walked.
        numSingles = 0;
        numDiffPairs = 0;
        numAbsent = 0;
        for (int i = 0; i < best.size(); i++) {
            final Layer l = best.get(i).layer;
            for (final AbstractConnection<Connection, Layer> ac : best.get(i).connections) {
                final Connection c = ac.reference;
                c.setValue("layer", l);
                final Connection c1 = ac.altReference;
                if (c1 != null) {
                    numDiffPairs++;
                    c1.setValue("layer", l);
                } else {
                    numSingles++;
                }

            }
        }
        ALog.logInfo("singles: " + numSingles + " diff pairs: " + numDiffPairs + " absent: " + numAbsent);
    }

}
