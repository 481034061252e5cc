/*
 * Builds placement chromosomes for a genetic optimizer from the devices under a parent device path
 * or from the current selection, and writes the best result back onto those devices. Each device
 * becomes a Component whose connected pins carry precomputed coordinates for rotations of 0, 90,
 * 180 and 270, plus an index into a sorted list of shared net names. The runs either start a
 * controller thread and return at once, or evolve in the caller and then append a stats line to a
 * log file. Static tables hold spacing gaps, net weights, name ids and named device collections;
 * getCCGap and getCToEdgeGap read the gap tables. Helpers also build synthetic grid and chain
 * designs, and score the chain's left-to-right order.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Holds only static methods and static state; the private constructor keeps it from being
 * instantiated.
 */
public class AutoPlace {
    private AutoPlace() {
    }

    /**
     * Resolves the path against the current database and returns null, with a warning, if it does
     * not exist. One starter chromosome gets a component for every child, in getChildren order,
     * without the sorting, shuffling or fixed-element count that pathToComponentList applies. The
     * population is maxPopulation deep copies of it. The optimizer is returned as soon as the
     * controller thread starts, so evolution goes on in the background after the call returns.
     */
    public static AGeneticOptimizer optimizeGenetically(String devicePathString, long seconds, int maxPopulation) {
        Db db = OrbitIO.getCurDb();
        DevicePath devicePath = DevicePath.fromEscapedString(db, devicePathString);
        if (devicePath == null) {
            ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
            return null;
        }
        PlacementChromosomes.GreedyComponentListChromosome starter = new PlacementChromosomes.GreedyComponentListChromosome();

        AGeneticOptimizer ago = new AGeneticOptimizer(true, true);
        Device parent = devicePath.getDevice();
        ARect parentBB = parent.getBB();
        long parentHeight = parentBB.height();
        long parentWidth = parentBB.width();
        // Sorted names of the nets shared by two or more ports; toComponent uses each name's
        // position in it as the net's index.
        ArrayList<String> hashSet = generateHashSet(devicePath.getChildren());
        APoint2D parentLL = parent.getLoc();
        APoint2D parentAnchorPoint = parentBB.getLL();
        // Offsets here are absolute distances between the device location and its bounding-box
        // lower left; for example, location (10,20) and lower left (4,25) give 6 and 5.
        long parentOffsetX = Math.abs(parentLL.getX() - parentAnchorPoint.getX());
        long parentOffsetY = Math.abs(parentLL.getY() - parentAnchorPoint.getY());
        for (DevicePath child : devicePath.getChildren()) {
            Device c = child.getDevice();
            starter.add(toComponent(devicePath, c, parentHeight, parentWidth, parentOffsetX, parentOffsetY, hashSet));
        }
        // With maxPopulation at zero or below, no chromosome is added.
        for (int i = 0; i < maxPopulation; i++) {
            ago.addChromosome(starter.deepCopy(), null);
        }

        // Evolution runs in its own thread for the given number of seconds
        AGeneticOptimizationControllerThread evolveThread = new AGeneticOptimizationControllerThread(ago, seconds, OrbitIO.getCurDb().toString());
        // The listener is added through a static method on every call, and its stats body is
        // empty.
        AGeneticOptimizer.addLoadListener(new myUpdateListener());
        evolveThread.start();
        return ago;
    }

    /**
     * Receives optimizer progress (percent, done flag, text) and ignores it.
     */
    static class myUpdateListener
            implements AGeneticOptimizer.GeneticOptimizerStatusListener {
        @Override
        public void stats(int percent, boolean done, String data) {
        }
    }

    /**
     * Despite the name, returns a sorted list of unique names, not a set. For each net of each
     * child, the name of its topmost net is kept when the connected-port count is above one. The
     * contains check keeps duplicates out; for example, names b, a, b give [a, b]. Sorting makes
     * each name's index depend only on the set of names, not on child order.
     */
    public static ArrayList<String> generateHashSet(IterableIterator<DevicePath> paths) {
        ArrayList<String> netList = new ArrayList<>();
        for (DevicePath child : paths) {
            Device d = child.getDevice();
            for (Net net : d.getNets()) {
                //NetMap.getTopmostNet returns the top-most net connected to this net
                Net n = NetMap.getTopmostNet(net, child);
                //Counts the number of pins that are connected to this net
                int count = NetMap.getConnectedDevicePathPortsCount(net, child, 2);

                // A net reaching a single port connects nothing to route, so it gets no index;
                // taking the topmost net's name merges the views of one net seen from several
                // children.
                if (count > 1) {
                    String netName = n.getName();
                    if (!netList.contains(netName)) {
                        netList.add(netName);
                    }
                }

            }
        }
        Collections.sort(netList);
        return netList;
    }

    /**
     * Turns one child device into a Component. Only pins whose net reaches more than one port are
     * kept. Each Pin carries its local location, its coordinates for the other three rotations,
     * its net name and index, and the net count. A fixed device's position is shifted by the
     * parent offsets; a free device keeps its raw lower-left corner.
     */
    public static Component toComponent(
            DevicePath path,
            Device d, long parentHeight,
            long parentWidth,
            long parentOffsetX,
            long parentOffsetY,
            ArrayList<String> hashSet) {
        ARect boundingBox = d.getBB();
        //height, width, Xpos, Ypos are with respect to the item being moved with rotation 0
        long height = boundingBox.height();
        long width = boundingBox.width();
        long x = boundingBox.getLL().getX();
        long y = boundingBox.getLL().getY();
        // left and oldLeft start equal, like bottom and oldBottom, so the rotation formulas below
        // reduce to distances measured from the original box edges.
        long left = x;
        long oldLeft = x;
        long bottom = y;
        long oldBottom = y;
        long oldHeight = height;
        long oldWidth = width;
        ArrayList<Pin> pinList = new ArrayList<>();
        //creates a path to the device - required for connected net pins
        DevicePath fullPath = path.withChild(d);

        for (PinInstance myPin : d.getPins()) {
            APoint2D pinLoc = myPin.getLocalLoc();
            Net n = NetMap.getTopmostNet(myPin.getNet(), fullPath);
            int count = NetMap.getConnectedDevicePathPortsCount(myPin.getNet(), fullPath, 2);

            if (count > 1) {
                //The pin offset is utilized to find coordinates of the pin for the different angles of rotation
                // The lower left of the boundingBox is the reference point for everything within the device
                long x180 = left + Math.abs(oldLeft + oldWidth - pinLoc.getX());
                long y180 = bottom + Math.abs((oldBottom + oldHeight) - pinLoc.getY());

                // After a quarter turn about the box centre, width and height swap, so the lower
                // left moves to left+w/2-h/2 and bottom+h/2-w/2. With the same 10x4 box that is
                // (3,-3). Pin (2,1) then gives x90 = 3+1 = 4 and y90 = -3+8 = 5.
                long left90 = left + width / 2 - height / 2;
                long bottom90 = bottom + height / 2 - width / 2;
                long x90 = left90 + Math.abs(oldBottom - pinLoc.getY());
                long y90 = bottom90 + Math.abs(oldLeft + oldWidth - pinLoc.getX());

                // With the same numbers, x270 = 3+(4-1) = 6 and y270 = -3+(2-0) = -1, the mirror
                // image of the 90 case through the centre (5,2).
                long x270 = left90 + Math.abs((oldBottom + oldHeight) - pinLoc.getY());
                long y270 = bottom90 + Math.abs(oldLeft - pinLoc.getX());
                // indexOf gives -1 when the pin's net name is not in the list passed in.
                pinList.add(
                        new Pin(
                                pinLoc.getX(),
                                pinLoc.getY(),
                                x90,
                                y90,
                                x180,
                                y180,
                                x270,
                                y270,

                                n.getName(),
                                hashSet.indexOf(n.getName()),
                                hashSet.size()));
            }
        }
        int listSize = pinList.size();
        // The array length equals the number of kept pins and may be zero.
        Pin[] pins = new Pin[listSize];

        for (int i = 0; i < listSize; i++) {
            pins[i] = pinList.get(i);
        }

        APoint2D anchorPoint = d.getLoc();
        // Vector from the box centre to the device location; for example, location (10,20) with
        // centre (5,2) gives (5,18).
        long centerToAnchorPointX = anchorPoint.getX() - boundingBox.centerX();
        long centerToAnchorPointY = anchorPoint.getY() - boundingBox.centerY();
        // Both branches pass the current rotation twice and copy the fixed and placed flags as
        // they are at this moment; only the x and y passed in differ.
        if (d.getIsFixed()) {
            return new Component(
                    d.getName(),
                    height, width, x - parentOffsetX, y - parentOffsetY,
                    d.getRotate(),
                    d.getRotate(),
                    d.getMirror(),
                    pins,
                    d.getIsFixed(),
                    d.getIsPlaced(),
                    d,
                    parentHeight,
                    parentWidth,
                    parentOffsetX,
                    parentOffsetY,
                    centerToAnchorPointX,
                    centerToAnchorPointY
            );
        } else {
            return new Component(
                    d.getName(),
                    height, width, x, y,
                    d.getRotate(),
                    d.getRotate(),
                    d.getMirror(),
                    pins,
                    d.getIsFixed(),
                    d.getIsPlaced(),
                    d,
                    parentHeight,
                    parentWidth,
                    parentOffsetX,
                    parentOffsetY,
                    centerToAnchorPointX,
                    centerToAnchorPointY
            );
        }
    }

    /**
     * Returns null, with a warning, for an unknown path. Otherwise it orders the children by area,
     * shuffles them, and keeps the first maxIndividualSize as components. Every device is marked
     * not fixed, and those past the limit are also marked unplaced. Each component is built before
     * its device is unfixed, so it keeps the device's earlier fixed flag. Fixed components go to
     * the front, and their count is stored on the chromosome.
     */
    public static PlacementChromosomes.GreedyComponentListChromosome pathToComponentList(String devicePathString,
                                                                                         int maxIndividualSize) {
        Db db = OrbitIO.getCurDb();
        // create Device Path to get all children (devices)
        DevicePath devicePath = DevicePath.fromEscapedString(db, devicePathString);
        if (devicePath == null) {
            ALog.logWarn("ComponentPath '%s' does not exist", devicePathString);
            return null;
        }
        Device parent = devicePath.getDevice();
        ARect parentBB = parent.getBB();
        long parentHeight = parentBB.height();
        long parentWidth = parentBB.width();
        //Arraylist of nets
        ArrayList<String> hashSet = generateHashSet(devicePath.getChildren());
        APoint2D parentLL = parent.getLoc();
        APoint2D parentAnchorPoint = parentBB.getLL();
        // Unlike optimizeGenetically, these offsets are signed and measured as lower left minus
        // location; location (10,20) with lower left (4,25) gives -6 and 5.
        long parentOffsetX = parentAnchorPoint.getX() - parentLL.getX();
        long parentOffsetY = parentAnchorPoint.getY() - parentLL.getY();
        // Component/Pins are used as placement objects
        PlacementChromosomes.GreedyComponentListChromosome individual = new PlacementChromosomes.GreedyComponentListChromosome();

        //count is used to truncate the placement of many items
        int most = maxIndividualSize;
        int countFixedElements = 0;

        /* Items are sorted by area from smallest to largest, then shuffled. */
        LinkedList<DevicePath> sorted = new LinkedList<>();

        for (DevicePath child : devicePath.getChildren()) {
            sorted.add(child);
        }

        //sorted by size
        Collections.sort(sorted, new Comparator<DevicePath>() {
            public int compare(final DevicePath c1, final DevicePath c2) {
                final Double a1 = c1.getDevice().getBB().getArea();
                final Double a2 = c2.getDevice().getBB().getArea();

                if (Math.abs(a1 - a2) > 1000) {
                    return a1.compareTo(a2);
                } else {
                    return c1.compareTo(c2);
                }
            }
        });

        // Performs as many random swaps as there are entries; a swap that picks the same index
        // twice changes nothing. On a LinkedList each get and set walks the list.
        for (int i = 0; i < sorted.size(); i++) {
            //swap two randomly chosen entries
            final int p1 = (int) Math.floor(Math.random() * sorted.size());
            final int p2 = (int) Math.floor(Math.random() * sorted.size());
            final DevicePath temp = sorted.get(p1);
            sorted.set(p1, sorted.get(p2));
            sorted.set(p2, temp);
        }

        for (DevicePath child : sorted) {
            Device c = child.getDevice();
            Component myComp = toComponent(devicePath, c, parentHeight, parentWidth, parentOffsetX, parentOffsetY, hashSet);

            // most starts at the limit and drops once per device, so the first maxIndividualSize
            // devices in shuffled order are taken; a limit of zero or less takes none.
            if (most > 0) {
                c.setIsFixed(false);
                individual.add(myComp);
                if (myComp.getIsFixed()) {
                    countFixedElements++;
                }
            } else {
                c.setIsFixed(false);
                c.setIsPlaced(false);
            }
            most--;
        }

        // Runs after the placed flags above have changed on the devices.
        devicePath.getLast().manageMyUnplacedQ();
        // The reversed Boolean comparison puts true first, so [free, fixed] becomes [fixed, free],
        // and the first countFixedElements entries are the fixed ones.
        individual.sort(new Comparator<Component>() {
            public int compare(final Component c1, final Component c2) {
                return Boolean.valueOf(c2.getIsFixed()).compareTo(Boolean.valueOf(c1.getIsFixed()));
            }
        });
        individual.setFixedElements(countFixedElements);

        return individual;
    }

    /**
     * Same construction as pathToComponentList, but the devices come from the current selection
     * and the parent is the parent of the first selected device. The net list still covers all of
     * that parent's children. Fixed flags on devices are left unchanged, and only devices past the
     * limit are marked unplaced. An empty selection logs an error and returns null.
     */
    public static PlacementChromosomes.GreedyComponentListChromosome pathToComponentList2(int maxIndividualSize) {


        //The selection is used to find the items
        Selection s = Design.getSelection(OrbitIO.getCurDb());

        //Create a new list of all the selected devices
        ArrayList<Device> children = new ArrayList<>();

        for (Device device : s.get(Device.class)) {
            children.add(device);
        }

        LinkedList<DevicePath> toBePlaced = new LinkedList<>();
        children.stream().forEach(d -> toBePlaced.add(d.getADevicePath()));
        if (children.isEmpty()) {
            ALog.logError("No selected device.");
            return null;
        }
        // That parent's box, offsets and net list are used for every selected device.
        DevicePath devicePath = children.get(0).getAParentDevice().getADevicePath();

        if (devicePath == null) {
            ALog.logWarn("ComponentPath does not exist");
            return null;
        }

        Device parent = devicePath.getDevice();
        ARect parentBB = parent.getBB();
        long parentHeight = parentBB.height();
        long parentWidth = parentBB.width();
        //Arraylist of nets
        ArrayList<String> hashSet = generateHashSet(devicePath.getChildren());
        APoint2D parentLL = parent.getLoc();
        APoint2D parentAnchorPoint = parentBB.getLL();
        long parentOffsetX = parentAnchorPoint.getX() - parentLL.getX();
        long parentOffsetY = parentAnchorPoint.getY() - parentLL.getY();
        // Component/Pins are used as placement objects
        PlacementChromosomes.GreedyComponentListChromosome individual = new PlacementChromosomes.GreedyComponentListChromosome();

        //count is used to truncate the placement of many items
        int most = maxIndividualSize;
        int countFixedElements = 0;

        /* Items are sorted by area from smallest to largest, then shuffled. */
        LinkedList<DevicePath> sorted = new LinkedList<>();

        for (Device child : children) {
            sorted.add(child.getADevicePath());
        }

        //sorted by size
        Collections.sort(sorted, new Comparator<DevicePath>() {
            public int compare(final DevicePath c1, final DevicePath c2) {
                final Double a1 = c1.getDevice().getBB().getArea();
                final Double a2 = c2.getDevice().getBB().getArea();

                if (Math.abs(a1 - a2) > 1000) {
                    return a1.compareTo(a2);
                } else {
                    return c1.compareTo(c2);
                }
            }
        });

        for (int i = 0; i < sorted.size(); i++) {
            //swap two randomly chosen entries
            final int p1 = (int) Math.floor(Math.random() * sorted.size());
            final int p2 = (int) Math.floor(Math.random() * sorted.size());
            final DevicePath temp = sorted.get(p1);
            sorted.set(p1, sorted.get(p2));
            sorted.set(p2, temp);
        }

        for (DevicePath child : sorted) {
            Device c = child.getDevice();
            Component myComp = toComponent(devicePath, c, parentHeight, parentWidth, parentOffsetX, parentOffsetY, hashSet);

            if (most > 0) {
                individual.add(myComp);
                if (myComp.getIsFixed()) {
                    countFixedElements++;
                }
            } else {
                c.setIsPlaced(false);
            }
            most--;
        }

        devicePath.getLast().manageMyUnplacedQ();
        individual.sort(new Comparator<Component>() {
            public int compare(final Component c1, final Component c2) {
                return Boolean.valueOf(c2.getIsFixed()).compareTo(Boolean.valueOf(c1.getIsFixed()));
            }
        });
        individual.setFixedElements(countFixedElements);

        return individual;
    }

    /**
     * Builds a chromosome from the path, logs its fitness, then writes each component's mirror,
     * rotation and location back to its device and refreshes the view. The path is resolved again
     * for each component only so it can be logged. A null chromosome logs an error and changes
     * nothing.
     */
    public static void test(String devicePath, int size) {
        PlacementChromosomes.GreedyComponentListChromosome starter = pathToComponentList(devicePath, size);
        if (starter == null) {
            ALog.logError("Cannot get correct chromosome from '%s'", devicePath);
            return;
        }

        ALog.logDebug("fitness = " + Objects.toString(starter.fitness()));
        Db db = OrbitIO.getCurDb();
        for (Component c : starter) {
            Device d = (Device) c.getObject();
            DevicePath devicePath2real = DevicePath.fromEscapedString(db, devicePath);
            ALog.logDebug(devicePath2real.getString());
            APoint2D x = d.getBB().getLL();

            ALog.logDebug("parentOffsetX = " + c.getXAnchorPoint());
            ALog.logDebug("parentOffsetY = " + c.getYAnchorPoint());
            ALog.logDebug("centerToAnchorPointX= " + c.getXAnchorPoint());
            ALog.logDebug("centerToAnchorPointY = " + c.getYAnchorPoint());

            d.setMirror(c.getMirror());
            d.setRotate(c.getRotate());
            // The device location is the component's anchor point plus the parent offset stored on
            // it, the same rule placeFromIndividual uses.
            d.setLoc(new APoint2D(c.getXAnchorPoint() + c.getParentOffsetX(), c.getYAnchorPoint() + c.getParentOffsetY()));

            ALog.logDebug("testx = " + x);
            ALog.logDebug("name = " + d.getName());
            ALog.logDebug("rotate = " + d.getRotate());
        }

        OrbitIO.getApp().refreshCurrentView(true);
    }

    /**
     * Scores the current selection as laid out now. Integer.MAX_VALUE as the limit takes every
     * selected device, so none is marked unplaced.
     */
    public static double curFitness() {
        PlacementChromosomes.GreedyComponentListChromosome chromosome = AutoPlace.pathToComponentList2(Integer.MAX_VALUE);
        double fitness = chromosome.curFitness();
        ALog.logInfo("Current fitness: " + fitness);
        return fitness;
    }

    /**
     * Runs in the calling thread: it evolves for the given seconds, places the best individual,
     * refreshes the view and appends a stats line. Components are capped at 1000. If the
     * chromosome cannot be built, the optimizer is returned with no population and nothing is
     * written.
     */
    public static AGeneticOptimizer testOrder(String devicePathString, String logFile, long seconds, int maxPopulation) {
        AGeneticOptimizer ago = new AGeneticOptimizer(true, true);
        ago.setMaxPopulation(maxPopulation);
        PlacementChromosomes.GreedyComponentListChromosome myChromosome = pathToComponentList(devicePathString, 1000);
        if (myChromosome == null) {
            ALog.logError("Cannot get correct chromosome from '%s'", devicePathString);
            return ago;
        }
        for (int i = 0; i < maxPopulation; i++) {
            ago.addChromosome(myChromosome.deepCopy(), null);
        }

        ago.evolveForTime(seconds);
        PlacementChromosomes.GreedyComponentListChromosome best = (PlacementChromosomes.GreedyComponentListChromosome) ago.getBestIndividual();
        AutoPlace.placeFromIndividual(best);
        OrbitIO.getApp().refreshCurrentView(true);
        writeStatsFile(logFile, devicePathString, seconds, maxPopulation, ago);
        return ago;

    }

    //global vars for keeping track of weights
    static long baseCCGap = 0;
    /**
     * Default edge gap in database units, set by setGaps and returned by getCToEdgeGap.
     */
    static long baseCEdgeGap = 0;
    /**
     * Net name to weight, filled by setNetWeight and emptied by clearConstraints and
     * clearNetWeights.
     */
    static HashMap<String, Double> net2Weight = new HashMap<>();
    /**
     * Per-pair component gap overrides, keyed by getUniqueKey ids and read by getCCGap.
     */
    static HashMap<APair<Integer, Integer>, Long> gapSpacings = new HashMap<>();
    /**
     * Integer id for each component name, in first-seen order; it grows whenever getUniqueKey
     * meets a new name.
     */
    static HashMap<String, Integer> name2int = new HashMap<>();

    /**
     * Named sets of full device paths saved by collectSelected.
     */
    static HashMap<String, HashSet<DevicePath>> collections = new HashMap<>();

    /**
     * Stores one full path for each selected path of each selected device, so a device selected in
     * two instances gives two entries. A collection saved under the same name replaces the earlier
     * one.
     */
    public static void collectSelected(String collectionName) {
        Selection selection = Design.getSelection(OrbitIO.getCurDb());

        HashSet<DevicePath> collection = new HashSet<>();
        for (Device obj : selection.get(Device.class)) {
            for (DevicePath dp : selection.getSelectedPaths(obj)) {
                DevicePath fullPath = dp.withChild(obj);
                collection.add(fullPath);
            }
        }
        collections.put(collectionName, collection);
    }

    /**
     * An unknown name logs a warning and leaves the selection as it was. Otherwise the selection
     * is cleared and refilled with the last element of each stored path.
     */
    public static void selectCollection(String collectionName) {
        HashSet<DevicePath> collection = collections.get(collectionName);
        if (collection == null) {
            ALog.logWarn("Collection " + collectionName + " does not exist");
            return;
        }
        Selection selection = Design.getSelection(OrbitIO.getCurDb());
        selection.clear();

        for (DevicePath dp : collection) {
            selection.add(dp.getLast());
        }
    }

    /**
     * Resets the base gaps and net weights but keeps the per-pair gaps and name ids;
     * clearNetWeights clears those.
     */
    public static void clearConstraints() {
        baseCCGap = 0;
        baseCEdgeGap = 0;
        net2Weight.clear();
    }

    /**
     * Converts user units to database units with the current design's unit and keeps that unit in
     * sUnit.
     */
    public static void setGaps(double uGap, double uGapEdge) {
        sUnit = Design.getUnit(OrbitIO.getCurDb());
        baseCCGap = sUnit.fromUser(uGap);
        baseCEdgeGap = sUnit.fromUser(uGapEdge);
    }

    public static void setGapsTable(String c1, String c2, double uGap) {
        Db db = OrbitIO.getCurDb();
        Design currentDesign = Design.getDesign(db);
        sUnit = currentDesign.getUnit();
        APair<Integer, Integer> key = getUniqueKey(c1, c2);
        gapSpacings.put(key, sUnit.fromUser(uGap));
    }

    /**
     * Order-independent key for a name pair: each name gets an id on first use, and the smaller id
     * comes first. Starting empty, (R1, C2) assigns 0 and 1 and gives (0,1), and (C2, R1) also
     * gives (0,1). The same name twice gives (i,i).
     */
    static APair<Integer, Integer> getUniqueKey(String name1, String name2) {
        Integer i1 = name2int.get(name1);
        if (i1 == null) { // we don't have this yet. add a new entry
            i1 = name2int.size();
            name2int.put(name1, i1);
        }
        Integer i2 = name2int.get(name2);
        if (i2 == null) { // we don't have this yet. add a new entry
            i2 = name2int.size();
            name2int.put(name2, i2);
        }
        if (i1 < i2) {
            return new APair<>(i1, i2);
        }
        return new APair<>(i2, i1);
    }

    /**
     * Returns the pair's override if one was set, otherwise baseCCGap. The lookup also registers
     * any new names in name2int.
     */
    public static long getCCGap(Component c1, Component c2) {
        APair<Integer, Integer> key = getUniqueKey(c1.getName(), c2.getName());
        Long gap = gapSpacings.get(key);
        return (gap == null) ? baseCCGap : gap.longValue();
    }

    /**
     * Returns the base edge gap for every component; it is 0 until setGaps is called and again
     * after clearConstraints.
     */
    public static long getCToEdgeGap(Component c) {
        return baseCEdgeGap;
    }

    /**
     * Unlike clearConstraints, this also drops the pair gaps and name ids, but it keeps the base
     * gaps.
     */
    public static void clearNetWeights() {
        net2Weight.clear();
        gapSpacings.clear();
        name2int.clear();
    }

    /**
     * The regular expression must match the whole net name, because it uses matches(). It is tried
     * against every Net in the database, and nets with a null name are skipped. An invalid pattern
     * makes Pattern.compile throw PatternSyntaxException.
     */
    public static void setNetWeight(String netPattern, double weight) {
        Db db = OrbitIO.getCurDb();
        Pattern pattern = Pattern.compile(netPattern);
        for (Net n : db.getObjects(Net.class)) {
            String name = n.getName();
            if (name != null && pattern.matcher(name).matches()) {
                net2Weight.put(name, weight);
                ALog.logInfo(name + " weight set to " + weight);
            }
        }
    }

    public static void getNetWeight(String netName) {
    }

    /**
     * Appends one comma-separated line with the date, path, seconds, population, best score,
     * reproduction rate and processor count. The file is opened in append mode and closed by
     * try-with-resources; an IOException is logged, not thrown.
     */
    public static void writeStatsFile(String logFile, String devicePathString, long seconds, int maxPopulation, AGeneticOptimizer ago) {
        try ( FileWriter fw = new FileWriter(new File(logFile), true)){
            ZonedDateTime timeStamp = ZonedDateTime.now();
            // The short localized format follows the default locale.
            String date = timeStamp.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT));

            String buffer = date + "," + devicePathString + "," + seconds + "," + maxPopulation + "," + ago.getBestScore() + "," + ago.getReproductionRate() + "," + Runtime.getRuntime().availableProcessors() + "\n";
            fw.write(buffer);
            fw.flush();
        } catch (IOException e) {
            ALog.logError(e);
        }

    }

    /**
     * Copies mirror, rotation and fixed flag to each component's device and sets its location to
     * the anchor point plus the parent offset. This brings back the fixed flags that
     * pathToComponentList cleared on the devices it included.
     */
    public static void placeFromIndividual(PlacementChromosomes.GreedyComponentListChromosome ind) {
        for (Component c : ind) {
            Device d = (Device) c.getObject();

            d.setMirror(c.getMirror());
            d.setRotate(c.getRotate());
            d.setLoc(new APoint2D(c.getXAnchorPoint() + c.getParentOffsetX(), c.getYAnchorPoint() + c.getParentOffsetY()));
            d.setIsFixed(c.getIsFixed());
        }
    }

    /**
     * Counts neighbours link i and link i+1 whose x location strictly increases. A perfect
     * left-to-right chain scores numLinks-1; for example, x values 0, 10 and 5 score 1.
     */
    public static int checkLinkDesign(int numLinks) {
        Db db = OrbitIO.getCurDb();
        int score = 0;

        for (int i = 0; i < numLinks - 1; i++) {
            Device d0 = Device.getADeviceByName(db, "link" + i);
            Device d1 = Device.getADeviceByName(db, "link" + (i + 1));
            if (d0.getLoc().getX() < d1.getLoc().getX()) {
                score++;
            }
        }
        return score;

    }

    /**
     * Makes a cell template with top, right, bottom and left pins at its edge midpoints, then
     * places rows by cols cells at the origin. Each cell creates its own top and right nets. Its
     * bottom pin joins the top net of the cell in row r-1, and its left pin joins the right net of
     * the cell in column c-1. For example, cell d.1.2 joins n.t.0.2 and n.r.1.1. In row 0 and
     * column 0, Net.get returns null, so those pins stay unconnected.
     */
    public static void makeCellDesign(String parentPath, int rows, int cols) {
        Db db = OrbitIO.getCurDb();
        Unit unit = Design.getUnit(db);
        long pinSize = unit.fromUser(100.0);
        long devSize = unit.fromUser(1000.0);
        long devHalfSize = devSize / 2;
        DevicePath devicePath = DevicePath.fromEscapedString(db, parentPath);
        if (devicePath == null) {
            ALog.logWarn("DevicePath '%s' does not exist", parentPath);
            return;
        }
        DeviceTemplate parentTemplate = devicePath.getDeviceTemplate();
        Substrate s = parentTemplate.getSubstrate();
        Layer l = s.getTopLayer();

        // Both rectangles are centred on the origin, so the pins at plus or minus half the device
        // size sit on the device edges.
        ARect pinRect = new ARect(-pinSize / 2, -pinSize / 2, pinSize / 2, pinSize / 2);
        ARect deviceRect = new ARect(-devSize / 2, -devSize / 2, devSize / 2, devSize / 2);

        DeviceTemplate dt = DeviceTemplate.create(s, "cellT", true);
        Net nT = Net.create(dt, "netT");
        Net nR = Net.create(dt, "netR");
        Net nB = Net.create(dt, "netB");
        Net nL = Net.create(dt, "netL");
        PinTemplate pt0 = PinTemplate.create(nT, "pinT");
        PinTemplate pt1 = PinTemplate.create(nR, "pinR");
        PinTemplate pt2 = PinTemplate.create(nB, "pinB");
        PinTemplate pt3 = PinTemplate.create(nL, "pinL");
        PadTemplate pt = PadTemplate.create(db, s, "padtempalte");
        LayerShape.create(l, pt, pinRect);
        pt0.setPadTemplate(pt);
        pt1.setPadTemplate(pt);
        pt2.setPadTemplate(pt);
        pt3.setPadTemplate(pt);

        pt0.setLoc(new APoint2D(0, devHalfSize));
        pt1.setLoc(new APoint2D(devHalfSize, 0));
        pt2.setLoc(new APoint2D(0, -devHalfSize));
        pt3.setLoc(new APoint2D(-devHalfSize, 0));
        dt.setBounds(deviceRect);

        // Every cell starts at (0,0), stacked on top of the others, before any placement.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Device d = Device.create("d." + r + "." + c, dt, parentTemplate);
                DevicePath fullPath = devicePath.withChild(d);
                d.setLoc(new APoint2D(0, 0));

                Net n0 = Net.create(parentTemplate, "n.t." + r + "." + c);
                Net n1 = Net.create(parentTemplate, "n.r." + r + "." + c);
                NetMap.mapUpTo(fullPath, d.getPin(pt0).getNet(), n0);
                NetMap.mapUpTo(fullPath, d.getPin(pt1).getNet(), n1);

                Net n2 = Net.get(parentTemplate, "n.t." + (r - 1) + "." + c);
                if (n2 != null) {
                    NetMap.mapUpTo(fullPath, d.getPin(pt2).getNet(), n2);
                }

                Net n3 = Net.get(parentTemplate, "n.r." + r + "." + (c - 1));
                if (n3 != null) {
                    NetMap.mapUpTo(fullPath, d.getPin(pt3).getNet(), n3);
                }
            }
        }
    }

    /**
     * Unit cached by setGaps and setGapsTable for converting user values.
     */
    private static Unit sUnit;

    /**
     * Makes a chain of numLinks devices, each devSize wide and pinSize tall, with the in pin at
     * the left end and the out pin at the right end. Link i's out net becomes net i, and its in
     * net joins net i-1 of the link before it. checkLinkDesign scores the order of this chain.
     */
    public static void makeLinkDesign(String parentPath, int numLinks) {
        Db db = OrbitIO.getCurDb();
        Unit unit = Design.getUnit(db);
        long pinSize = unit.fromUser(1500.0);
        long devSize = unit.fromUser(15000.0);

        DevicePath devicePath = DevicePath.fromEscapedString(db, parentPath);
        if (devicePath == null) {
            ALog.logWarn("DevicePath '%s' does not exist", parentPath);
            return;
        }
        DeviceTemplate parentTemplate = devicePath.getDeviceTemplate();
        Substrate s = parentTemplate.getSubstrate();
        Layer l = s.getTopLayer();

        ARect pinRect = new ARect(0, 0, pinSize, pinSize);
        ARect deviceRect = new ARect(0, 0, devSize, pinSize);

        DeviceTemplate dt = DeviceTemplate.create(s, "ALINK", true);
        Net inNet = Net.create(dt, "in");
        Net outNet = Net.create(dt, "out");
        PinTemplate pt0 = PinTemplate.create(inNet, "in");
        PinTemplate pt1 = PinTemplate.create(outNet, "out");
        PadTemplate pt = PadTemplate.create(db, s, "padtempalte");
        LayerShape.create(l, pt, pinRect);
        pt0.setPadTemplate(pt);
        pt1.setPadTemplate(pt);

        pt0.setLoc(new APoint2D(0, 0));
        pt1.setLoc(new APoint2D(devSize - pinSize, 0));
        dt.setBounds(deviceRect);

        Device lastDevice = null;
        for (int i = 0; i < numLinks; i++) {
            Device d = Device.create("link" + i, dt, parentTemplate);
            if (i == 0) {
                // link0 goes to a raw database coordinate away from the rest; the other links
                // stack at x 0, one pinSize apart in y.
                d.setLoc(new APoint2D(100000, 100000));
            } else {
                d.setLoc(new APoint2D(0, i * pinSize));
            }

            Net n1 = Net.create(parentTemplate, "net" + i);

            DevicePath fullPath = devicePath.withChild(d);

            // Mapping uses the pin template's net inside the device template, together with this
            // device's full path.
            NetMap.mapUpTo(fullPath, pt1.getNet(), n1);

            if (lastDevice != null) {
                Net n0 = parentTemplate.getNet("net" + (i - 1));
                NetMap.mapUpTo(fullPath, pt0.getNet(), n0);
            }
            lastDevice = d;
        }
    }

}
