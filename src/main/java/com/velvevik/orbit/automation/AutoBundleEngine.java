/*
 * Runs a batch of queued bundling instructions, each linking an interface's ports on a fixed
 * device path to ports on a free device path. Callers queue instructions with add and then call
 * go. For each instruction, go resets pin markings and removes any earlier bundle or floorplan
 * pins. It then selects the fixed and free pins, tags them with a per-instruction bit, builds one
 * cluster per instruction and runs the port-pair optimizer over all clusters. Afterwards the tags
 * are cleared, and each instruction whose hints contain bundle=true is turned into a routed bundle
 * through the interactive bundle creator. A comma-separated hint string of name=value pairs tunes
 * each instruction.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.router.InteractiveBundleCreator;
import com.velvevik.orbit.ui.AutoBundleDlg;
import com.velvevik.orbit.ui.FixedFreePinSelection;
import com.velvevik.orbit.ui.PersonalityUI;
import com.velvevik.orbit.util.PinUtil;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class AutoBundleEngine {

    /**
     * Key of the per-pin value that holds a BigInteger bit mask; bit n set means the pin was
     * selected for the instruction whose id is n.
     */
    public static final String fldInstruction = "autobundle.instruction";

    /**
     * Immutable record of one queued job; id is the instruction's position in the list when it was
     * added, and it is also its bit index in pin masks.
     */
    protected static class Instruction {

        protected final int order;
        protected final boolean allowSteal;
        protected final String wireWidth;
        protected final String wireClr;
        protected final String fromPath;
        protected final String toPath;
        protected final String fromInterface;
        protected final String toPersonality;
        protected final String hints;
        protected final long id;

        public Instruction(int order, boolean allowSteal, String wWidth, String wClr,
                           String fromPath, String toPath, String fromInterface, String toPersonality,
                           String hints, long id) {
            this.order = order;
            this.allowSteal = allowSteal;
            wireWidth = wWidth;
            wireClr = wClr;
            this.fromPath = fromPath;
            this.toPath = toPath;
            this.fromInterface = fromInterface;
            this.toPersonality = toPersonality;
            this.hints = hints;
            this.id = id;
        }
    }

    /**
     * Queued jobs in insertion order; go clears this list at the end, so each queued batch runs
     * once.
     */
    protected LinkedList<Instruction> instructions = new LinkedList<Instruction>();
    /**
     * Maps instruction id to cluster; createClusterMap fills it and doOptimize hands it to the
     * optimizer as its extra-pins map, keeping instruction order.
     */
    protected LinkedHashMap<Long, PortPairOpt.ClusterClass> mClusterMap = new LinkedHashMap<Long, PortPairOpt.ClusterClass>();

    /**
     * order - the order in which jobs will be run
     * allowSteal - this job can steal other jobs' assigned free pins. Does not ensure it will happen.
     * wWidth - user string, i.e. with units
     * wClr - user string
     * fromPath - hier path string
     * toPath - hier path string
     * from - interface name
     * to - personality name, can be "Any"
     * hints - additional hints
     */
    public void add(int order, boolean allowSteal, String wWidth, String wClr,
                    String fromPath, String toPath, String from, String to, String hints) {
        // The id is the list size before adding, so ids run 0, 1, 2 within a batch and start again
        // at 0 after go clears the list.
        instructions.add(new Instruction(order, allowSteal, wWidth, wClr,
                                         fromPath, toPath, from, to,
                                         hints, instructions.size()));
    }

    public LinkedList<Instruction> getInstructions() {
        return instructions;
    }

    /**
     * Every pin that received a bit during this run, so clearMarkedPins can reset exactly those
     * pins afterwards.
     */
    protected HashSet<PinInstance> markedPins = new HashSet<PinInstance>();

    /**
     * Initialize the auto bundle function.
     * Clears the active optimizer and resets the instruction value of the pins
     * on the free-side devices to zero.
     */
    public void init() {

        // Uses the optimizer active on the current database, or a fresh one when none is active,
        // and clears it before a new run.
        PortPairOpt ppo = PortPairOpt.getActive(OrbitIO.getCurDb());
        if (ppo == null) {
            ppo = new PortPairOpt();
        }
        ppo.clear();

        // A set, so several instructions that target the same free device reset its pins only
        // once; to paths that do not resolve are skipped.
        HashSet<DevicePath> freeCandidates = new HashSet<DevicePath>();
        for (Instruction instruction: getInstructions()) {
            DevicePath dp = DevicePath.fromString(OrbitIO.getCurDb(), instruction.toPath);
            if (dp == null) {
                continue;
            }
            freeCandidates.add(dp);
        }
        for (DevicePath dp: freeCandidates) {
            Substrate s = dp.getSubstrate();
            // Only children on the same substrate as the free device path have their pins reset to
            // zero.
            for (DevicePath child: dp.getChildren()) {
                if (child.getSubstrate() != s) {
                    continue;
                }
                for (PinInstance pi: child.getDevice().getPins()) {
                    PinUtil.setBigIntValue(pi, AutoBundleEngine.fldInstruction, BigInteger.ZERO);
                }
            }
        }
    }

    /**
     * Setup environment and go!
     */
    public void go() {
        LinkedList<APair<Long, PortPairOpt.ClusterClass>>  clusterList = new LinkedList<APair<Long, PortPairOpt.ClusterClass>>();

        // init runs before the empty check, so pins are reset even when nothing is queued.
        init();

        Db db = OrbitIO.getCurDb();

        if (getInstructions().size() == 0) {
            ALog.logInfo("Nothing to bundle");
            return;
        }

        markedPins.clear();

        for (Instruction instruction: getInstructions()) {

            // Both device paths and the interface are resolved again for each instruction; the
            // floorplan lookups here and below pass false.
            DevicePath fromPath = DevicePath.fromString(db, instruction.fromPath);
            DeviceTemplate fromTemplate = fromPath.getDeviceTemplate();
            DevicePath toPath = DevicePath.fromString(db, instruction.toPath);
            DeviceTemplate toTemplate = toPath.getDeviceTemplate();

            Interface iFace = Interface.getOrCreate(db, instruction.fromInterface);
            Floorplan floorplan = iFace.getFloorplan(fromTemplate, false);

            // If a bundle already exists for this interface and target, remove its floorplan pins,
            // set its free pins to unused and delete it.
            Bundle curBundle = Bundle.getBundle(db, floorplan.getMyInterface().toStringPath(), toTemplate);
            // Each command string has the bundle's key string formatted in, and the delete command
            // runs last, after the floorplan pins and free pins were handled through that key.
            if (curBundle != null) {
                Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.removeFloorplanPins" +
                            " (curDb(), \"%s\")",
                        curBundle.getKeyStr());
                Cp.exec("com.velvevik.orbit.automation.router.InteractiveBundleCreator.commandSetFreePinsToUnused" +
                            " (\"%s\")",
                        curBundle.getKeyStr());
                Cp.exec("Bundle.deleteFromDb (curDb(), \"%s\")",
                        curBundle.getKeyStr());
            } else {
                // No bundle to remove; remove any pins left on the "to" floorplan.
                Floorplan fp = iFace.getFloorplan(toTemplate, false);
                if (fp != null) {
                    // The first script command binds fp to the floorplan found by key string and
                    // the second removes its pins, so the two calls must stay in this order.
                    Cp.exec("fp = (Floorplan) OrbitIO.getCurDb().getDbClass(\"Floorplan\")" +
                                ".getInstanceByKeyStr(\"%s\");", fp.getKeyStr());
                    Cp.exec("fp.removePins(%b);", true);
                }
            }

            // Create our Fixed (from) instance
            OrbitIO.getCurDesign().getCurSelection().clear();
            // Selects the interface's ports on the fixed device; the center of the floorplan
            // hull's bounding box at that path becomes avgLoc, the fixed side's location in the
            // cluster.
            FixedFreePinSelection.selectPortsOnFloorplan(floorplan, fromPath);
            AGeom geom = floorplan.getHull(fromPath, false);
            APoint2D avgLoc = geom.getBounds().center();
            PortPairOpt.OptimizerAlgo optAlgo = decodeOptAlgo(instruction.hints);
            // The fixed ports are still selected at this point, so markSelectedPins gives them
            // this instruction's bit before the selection is cleared.
            FixedFreePinSelection.retrieveSelectedPathObjectsOnA(true);

            // Mark selected fixed pins
            markSelectedPins(instruction.id);
            // clear selection
            OrbitIO.getCurDesign().getCurSelection().clear();

            // READ Personality & Decode the "to" side...
            Personality freePersonality = null;
            // "Any" leaves the personality null for selectPortOnPersonality; any other name is
            // fetched or created as a PORT personality on the to template.
            if (!instruction.toPersonality.equals("Any")) {
                freePersonality = PersonalityUI.getOrMakePersonality(
                    Personality.Type.PORT, toTemplate, instruction.toPersonality);
            }

            FixedFreePinSelection.selectPortOnPersonality(toPath, freePersonality);

            // Unselect ports outside the preferred octant.
            String preferredOctant = decodeToSide(instruction.hints);
            // Without a prefToSide hint no octant filtering happens; "DEFAULT" is also ignored
            // inside removeWrongSidePins.
            if (preferredOctant != null) {
                removeWrongSidePins(preferredOctant);
            }

            // Mark selected pins
            FixedFreePinSelection.retrieveSelectedPathObjectsOnB(true);
            // Free-side pins that passed the octant filter get the same bit as the fixed pins, so
            // one mask ties both sides of an instruction together.
            markSelectedPins(instruction.id);

            // Record a cluster for this instruction
            Interface iFaceTo = Interface.getOrCreate(db, instruction.fromInterface);
            // Example: hints "extraPins=4,prefToSide=N" give extraPins 4 and side "N"; signal pins
            // are the floorplan's IO count and diffPairs the number of pairs found on the fixed
            // path.
            long extraPins = decodeExtraPins(instruction.hints);
            long diffPairs = floorplan.getMyInterface().getNumDiffPairs(floorplan, fromPath).size();
            String diffPairAlgo = decodeDiffPair(instruction.hints);

            // The cluster carries the optAlgo decoded from hints, which setOptimizerAlgo may
            // replace with CLOSESTPIN.
            clusterList.add(new APair<Long, PortPairOpt.ClusterClass>(instruction.id, new PortPairOpt.ClusterClass(
                iFaceTo, avgLoc, floorplan.getIOs().size(),
                extraPins, diffPairs, preferredOctant, instruction.order, diffPairAlgo, optAlgo)));
        }

        // Clusters whose side is not shared with another cluster use the closest-pin algorithm.
        setOptimizerAlgo(clusterList);

        // The optimizer works on the copies in mClusterMap, not on the list entries.
        createClusterMap(clusterList);

        doOptimize();

        // Runs after optimize, so the masks are present while it runs, and before bundling, so no
        // pin keeps a value from this run.
        clearMarkedPins();

        // Bundle encoded instructions only
        for (Instruction instruction: getInstructions()) {
            // Only the exact lowercase value "true" turns bundling on; the hint name itself is
            // matched ignoring case.
            String bundle = getHintValue(instruction.hints, "bundle");
            if (bundle != null && bundle.equals("true")) {
                ALog.logInfo("Bundling " + instruction.fromInterface + "...");
                autoBundle(instruction);
            }
        }

        // Clearing makes the next add start at id 0 again.
        instructions.clear();
    }

    /**
     * If a cluster's side is unique, set CLOSESTPIN.
     * @param clusterList - clusters
     */

    protected void setOptimizerAlgo(LinkedList<APair<Long, PortPairOpt.ClusterClass>> clusterList) {
        // Each cluster is compared with every other cluster by instruction id; the inner loop
        // stops at the first match, so numOccur is only 0 or 1. Example: with sides N, N, E, the
        // two N clusters find each other, while the E cluster finds none and is switched to
        // CLOSESTPIN, replacing any optAlgo hint.
        if (clusterList == null) {
            return;
        }
        for (APair<Long, PortPairOpt.ClusterClass> p: clusterList) {
            Long curInst = p.first;
            PortPairOpt.ClusterClass cluster = p.second;
            String side = cluster.getSide();
            int numOccur = 0;
            for (APair<Long, PortPairOpt.ClusterClass> p1: clusterList) {
                Long curInst1 = p1.first;
                PortPairOpt.ClusterClass cluster1 = p1.second;
                String side1 = cluster1.getSide();
                // Skipping the same id keeps a cluster from matching itself.
                if (!curInst.equals(curInst1)) {
                    if (side.equals(side1)) {
                        numOccur++;
                        break;
                    }
                }
            }
            if (numOccur == 0) {
                p.second.setOptAlgo(PortPairOpt.OptimizerAlgo.CLOSESTPIN);
            }
        }
    }

    /**
     * Create or recreate the map from instruction id to a copy of its cluster.
     *
     * @param list - instruction ids and their clusters
     */
    protected void createClusterMap(LinkedList<APair<Long, PortPairOpt.ClusterClass>> list) {
        // Clearing first lets a later call replace the map rather than merge into it.
        mClusterMap.clear();
        for (APair<Long, PortPairOpt.ClusterClass> item : list) {
            PortPairOpt.ClusterClass c = item.second;
            Interface intf = c.getInterface();
            APoint2D avgLoc = c.getAvgLoc();
            long signalPins = c.getSignalPins();
            long extraPins = c.getExtraPins();
            long diffPairs = c.getDiffPairs();
            String side = c.getSide();
            PortPairOpt.OptimizerAlgo optAlgo = c.getOptimizerAlgo();
            String diffPairAlgo = c.getDiffPairAlgo();
            int order = c.getOrder();
            // A new ClusterClass is built from the getter values, so map entries are separate
            // objects from the list entries, with the same field values.
            PortPairOpt.ClusterClass newClass = new PortPairOpt.ClusterClass(intf, avgLoc, signalPins, extraPins, diffPairs, side, order,
                diffPairAlgo, optAlgo);
            mClusterMap.put(item.first, newClass);
        }
    }

    /**
     * Generate 4 points that link the bundle source and device source.
     *
     * @param instruction - the instruction being bundled
     * @param ibr         - the bundle creator holding the spread result
     * @return start and end points. p0,p1 fromPath, p2,p3, toPath.
     */
    protected LinkedList<APoint2D> getEndPoints(
        Instruction instruction, InteractiveBundleCreator ibr) {
        // Stays empty when the creator has no from or to rectangle; autoBundle then cancels the
        // bundle.
        LinkedList<APoint2D> list = new LinkedList<APoint2D>();

        Db db = OrbitIO.getCurDb();

        // The escape side is prefFromSide, falling back to prefToSide; a missing or unrecognized
        // value takes the North branch.
        String escapeSide = decodeFromSide(instruction.hints);

        ARect fromRectWorld = ibr.getFromRect();
        ARect toRectWorld = ibr.getToRect();

        if ((fromRectWorld == null) ||
            (toRectWorld == null)) {
            // case where pins are not spread
            return list;
        }

        DevicePath fromPath = DevicePath.fromString(db, instruction.fromPath);
        // The fixed-side start sits just outside the device's local bounding box, while its
        // position along that edge comes from the center of the spread rectangle.
        ARect fromDeviceWorldRect =
            fromPath.getLocalBB();

        Bundle bundle = ibr.getBundle();
        long traceWidth = bundle.getWireWidth();

        APoint2D p0 = new APoint2D();
        APoint2D p1 = new APoint2D();
        APoint2D p2 = new APoint2D();
        APoint2D p3 = new APoint2D();

        // Each branch puts p0 one trace width past the device edge, p1 ten widths further out, p3
        // one width past the to rectangle and p2 ten widths past it. Example for S with width 20,
        // device bottom 1000, fromRect centerX 500, toRect top 200 and centerX 300: p0 (500,980),
        // p1 (500,780), p2 (300,400), p3 (300,220).
        if (AutoBundleDlg.EscapeSides.S.name().equals(escapeSide)) {
            p0.setX(fromRectWorld.centerX());
            p0.setY(fromDeviceWorldRect.bottom() - traceWidth);
            p1.setX(p0.getX());
            p1.setY(p0.getY() - traceWidth * 10);
            p2.setX(toRectWorld.centerX());
            p2.setY(toRectWorld.top() + traceWidth * 10);
            p3.setX(p2.getX());
            p3.setY(toRectWorld.top() + traceWidth);
        } else if (AutoBundleDlg.EscapeSides.E.name().equals(escapeSide)) {
            p0.setX(fromDeviceWorldRect.right() + traceWidth);
            p0.setY(fromRectWorld.centerY());
            p1.setX(p0.getX() + traceWidth * 10);
            p1.setY(p0.getY());
            p2.setX(toRectWorld.left() - traceWidth * 10);
            p2.setY(toRectWorld.centerY());
            p3.setX(toRectWorld.left() - traceWidth);
            p3.setY(toRectWorld.centerY());
        } else if (AutoBundleDlg.EscapeSides.N.name().equals(escapeSide)) {
            p0.setX(fromRectWorld.centerX());
            p0.setY(fromDeviceWorldRect.top() + traceWidth);
            p1.setX(p0.getX());
            p1.setY(p0.getY() + traceWidth * 10);
            p2.setX(toRectWorld.centerX());
            p2.setY(toRectWorld.bottom() - traceWidth * 10);
            p3.setX(p2.getX());
            p3.setY(toRectWorld.bottom() - traceWidth);
        } else if (AutoBundleDlg.EscapeSides.W.name().equals(escapeSide)) {
            p0.setX(fromDeviceWorldRect.left() - traceWidth);
            p0.setY(fromRectWorld.centerY());
            p1.setX(p0.getX() - traceWidth * 10);
            p1.setY(p0.getY());
            p2.setX(toRectWorld.right() + traceWidth * 10);
            p2.setY(toRectWorld.centerY());
            p3.setX(toRectWorld.right() + traceWidth);
            p3.setY(toRectWorld.centerY());
        } else {
            // Default to North
            p0.setX(fromRectWorld.centerX());
            p0.setY(fromDeviceWorldRect.top() + traceWidth);
            p1.setX(p0.getX());
            p1.setY(p0.getY() + traceWidth * 10);
            p2.setX(toRectWorld.centerX());
            p2.setY(toRectWorld.bottom() - traceWidth * 10);
            p3.setX(p2.getX());
            p3.setY(toRectWorld.bottom() - traceWidth);
        }

        // The order p0 to p3 is the order in which autoBundle appends the segments.
        list.add(p0);
        list.add(p1);
        list.add(p2);
        list.add(p3);

        return list;
    }

    /**
     * Use the ibUI to do do the spread pin assignments.
     * After the spreading is done,
     * add the segs at the endpoints.
     *
     * @param instruction - the instruction to process
     */
    protected void autoBundle(Instruction instruction) {

        Db db = OrbitIO.getCurDb();
        Unit unit = Design.getUnit(db);
        DevicePath fromPath = DevicePath.fromString(db, instruction.fromPath);
        DeviceTemplate fromTemplate = fromPath.getDeviceTemplate();
        Interface intrface = Interface.getOrCreate(db, instruction.fromInterface);
        Floorplan fromFloorplan = intrface.getFloorplan(fromTemplate, false);
        DevicePath toPath = DevicePath.fromString(OrbitIO.getCurDb(), instruction.toPath);
        DeviceTemplate toTemplate = toPath.getDeviceTemplate();
        Floorplan toFloorplan = intrface.getFloorplan(toTemplate, false);

        UserCommands.unselectAll();
        // Create our Fixed (from) instance
        OrbitIO.getCurDesign().getCurSelection().clear();
        FixedFreePinSelection.selectPortsOnFloorplan(fromFloorplan, fromPath);
        FixedFreePinSelection.retrieveSelectedPathObjectsOnA();

        OrbitIO.getCurDesign().getCurSelection().clear();
        // Create our Free (to) instance
        FixedFreePinSelection.selectPortsOnFloorplan(toFloorplan, toPath);
        FixedFreePinSelection.retrieveSelectedPathObjectsOnB();

        OrbitIO.getApp().refreshCurrentView(true);

        InteractiveBundleCreator ibr = InteractiveBundleCreator.show();

        long wWidth = unit.fromUserString(instruction.wireWidth);
        long wClr = unit.fromUserString(instruction.wireClr);

        // Fall back to a default width and clearance.
        if (wWidth <= 0) {
            // A width or clearance that parses to zero or less is replaced by "20", read in the
            // design's unit.
            wWidth = unit.fromUserString("20");
        }
        if (wClr <= 0) {
            wClr = unit.fromUserString("20");
        }
        ibr.setConstraints(wWidth, wClr, "FortyFive");
        ibr.setOptimizeFreeEndFlag(true);

        ibr.setColorHint(intrface.getColor());
        ibr.setNameHint(intrface.toStringPath());
        ibr.setInterfaceHint(intrface);
        ibr.setSpreadAlgo(decodeSpreadAlgo(instruction.hints));
        // The extraPins hint becomes the spread pin count, which is 0 when the hint is absent.
        ibr.setSpreadPins(decodeExtraPins(instruction.hints));

        String diffPairAlgo = decodeDiffPair(instruction.hints);
        ibr.setOptAlgorithm(diffPairAlgo);

        ibr.setSpreadUserData(toPath);

        ibr.start(null, "AutoCreate");

        Bundle bundle = ibr.getBundle();
        // A null bundle after start leaves nothing to commit or cancel.
        if (bundle != null) {
            String keyStr = bundle.getKeyStr();
            LinkedList<APoint2D> ps = getEndPoints(instruction, ibr);
            // Each endpoint is appended as a segment to the bundle by its key and the bundle is
            // then committed; an empty point list cancels the bundle being created.
            if (ps.size() > 0) {
                for (APoint2D p : ps) {
                    InteractiveBundleCreator.addSegment(keyStr, p.getX(), p.getY());
                }
                ibr.commit();
            } else {
                ibr.cancelCreatingBundle();
            }
        }
    }

    /**
     * Remove the pins not on the correct octant.
     */
    protected void removeWrongSidePins(String preferredOctant) {
        HashSet<PinInstance> toBeRemoved = new HashSet<PinInstance>();

        // "DEFAULT" keeps every selected pin.
        if (preferredOctant.equals("DEFAULT")) {
            return;
        }

        // collect selected pins whose octant doesn't match.
        Selection s = OrbitIO.getCurDesign().getCurSelection();
        // A pin is dropped if any of its selected paths lies in a non-matching octant, judged by
        // the substrate octant of the first port template of the pin's template.
        for (PinInstance pi : s.get(PinInstance.class)) {
            for (DevicePath dp : s.getSelectedPaths(pi)) {
                HierPort hp = new HierPort(dp, pi.getPinTemplate().getFirstPortTemplate());
                int thisOct = hp.getSubstrateOctantOfPin();
                if (!octantsMatch(thisOct, preferredOctant)) {
                    toBeRemoved.add(pi);
                }
            }
        }

        // Removal happens after the scan, so the selection is not changed while it is being
        // iterated.
        for (PinInstance pi : toBeRemoved) {
            s.remove(pi);
        }
    }

    protected void clearMarkedPins() {
        for (PinInstance pi : markedPins) {
            // Writes null for every pin marked in this run; pins zeroed by init but never selected
            // keep zero.
            PinUtil.setBigIntValue(pi, AutoBundleEngine.fldInstruction, null);
        }
    }

    /**
     * Set the bit for the instruction id in the instruction value of each selected pin.
     */
    protected void markSelectedPins(long id) {
        Selection s = OrbitIO.getCurDesign().getCurSelection();
        for (PinInstance pi : s.get(PinInstance.class)) {
            // Example: a pin holding 1 (instruction 0) marked for id 2 gets setBit 4, and the OR
            // gives 5, bits 0 and 2. A null value counts as zero, and the id is cast to int for
            // setBit.
            BigInteger val = BigInteger.ZERO;
            val = val.setBit((int) id);
            BigInteger curVal =
                (BigInteger) pi.getValue(AutoBundleEngine.fldInstruction);
            if (curVal == null) {
                curVal = BigInteger.ZERO;
            }
            val = val.or(curVal);
            PinUtil.setBigIntValue(pi, AutoBundleEngine.fldInstruction, val);
            markedPins.add(pi);
        }
    }

    protected void doOptimize() {

        OrbitIO.getCurDesign().getCurSelection().clear();

        PortPairOpt ppo = PortPairOpt.getActive(OrbitIO.getCurDb());
        if (ppo == null) {
            ppo = new PortPairOpt();
        }

        // Configures this run: the connect function named sameInstruction, from-side ports treated
        // one by one, floorplans created on the free side, and the cluster map passed as extra
        // pins.
        ppo.setCanConnectFunction("sameInstruction");
        PortPairOpt.setRemoveNetMappingOnToSide(false);
        PortPairOpt.setTreatFromAsIndividuals(true);
        ppo.setUseOnlyUsedPortsOnFixedSide(false);
        ppo.setCreateFloorplansOnFreeSide(true);
        ppo.setExtraPinsMap(mClusterMap);
        // Only the first instruction's allowSteal decides whether the free side is limited to
        // unused ports; go returns earlier when the list is empty, so getFirst always finds an
        // element here.
        ppo.setUseOnlyUnusedPortsOnFreeSide(!getInstructions().getFirst().allowSteal);
        ppo.setSortByInstruction(true);
        ppo.optimize(false);
    }

    /**
     * compass can be the string representation of 4 cardinals and their corners.
     *
     * @param oct     - octant of the pin
     * @param compass - preferred side
     * @return - true if the octant lies on the given side
     */
    protected boolean octantsMatch(int oct, String compass) {

        // The eight octants pair up: each of the 4 cardinals and 4 corners covers two adjacent
        // octants, for example E is 7 and 0, NE is 0 and 1. Any other string matches nothing, so
        // removeWrongSidePins would drop every selected pin.
        if (compass.equals("E")) {
            return oct == 0 || oct == 7;
        } else if (compass.equals("N")) {
            return oct == 1 || oct == 2;
        } else if (compass.equals("W")) {
            return oct == 3 || oct == 4;
        } else if (compass.equals("S")) {
            return oct == 5 || oct == 6;
        } else if (compass.equals("NE")) {
            return oct == 0 || oct == 1;
        } else if (compass.equals("NW")) {
            return oct == 3 || oct == 2;
        } else if (compass.equals("SW")) {
            return oct == 4 || oct == 5;
        } else if (compass.equals("SE")) {
            return oct == 7 || oct == 6;
        }
        return false;
    }

    protected String getHintValue(String hintList, String hintName) {
        // Names are compared ignoring case, both parts are trimmed, entries without "=" are
        // skipped and the first match wins. Example: "extraPins = 4, bundle=true" with name
        // "EXTRAPINS" gives "4"; only the first "=" splits, so "a=b=c" gives "b=c".
        String[] hints = hintList.split(",");
        for (int i = 0; i < hints.length; i++) {
            String hint = hints[i];
            int delimpos = hint.indexOf("=");
            if (delimpos >= 0) {
                String hName = hint.substring(0, delimpos).trim();
                String hVal = hint.substring(delimpos + 1, hint.length()).trim();
                if (hName.compareToIgnoreCase(hintName) == 0) {
                    return hVal;
                }
            }
        }
        return null;
    }

    protected PinSpreadOptimizer.PinSpreadAlgo decodeSpreadAlgo(String hintList) {
        // An absent hint gives null; otherwise the name is looked up in the spread registry.
        String spreadAlgo = getHintValue(hintList, "spreadAlgo");
        PinSpreadOptimizer.PinSpreadAlgo psa = null;
        if (spreadAlgo != null) {
            psa = PinSpreadOptimizer.PinSpreadRegistry.getPinSpreadAlgo(spreadAlgo);
        }
        return psa;
    }

    protected PortPairOpt.OptimizerAlgo decodeOptAlgo(String hintList) {
        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other text; an absent hint gives null.
        String opt = getHintValue(hintList, "optAlgo");
        PortPairOpt.OptimizerAlgo optAlgo = null;
        if (opt != null) {
            optAlgo = PortPairOpt.OptimizerAlgo.valueOf(opt);
        }
        return optAlgo;
    }

    protected long decodeExtraPins(String hintList) {
        long pinCount = 0;
        // An absent hint gives 0; non-numeric text makes parseLong throw NumberFormatException.
        String extraPins = getHintValue(hintList, "extraPins");
        if (extraPins != null) {
            pinCount = Long.parseLong(extraPins);
        }
        return pinCount;
    }

    protected String decodeDiffPair(String hintList) {
        // An absent hint falls back to the initial diff-pair algorithm that DiffPairFinder gives
        // for the current database.
        String align = getHintValue(hintList, "diffPair");
        if (align == null) {
            align = DiffPairFinder.getInitialDiffPairAlgo(OrbitIO.getCurDb(), null, DiffPairFinder.CostFunctionCatalog);
        }
        return align;
    }

    protected String decodeFromSide(String hintList) {
        String fromSide = getHintValue(hintList, "prefFromSide");
        if (fromSide == null) {
            fromSide = getHintValue(hintList, "prefToSide");
        }
        return fromSide;
    }

    protected String decodeToSide(String hintList) {
        // The same value drives free-side octant filtering, the cluster side and, when
        // prefFromSide is absent, the escape side in getEndPoints.
        String toSide = getHintValue(hintList, "prefToSide");
        return toSide;
    }
}
