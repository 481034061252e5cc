/*
 * Static commands that keep an interface's floorplan pins in step with the design. They find pins
 * reachable from the interface's nets, from the current selection or from a geometric area, then
 * add or remove them as floorplan pins while a BundleMover tracks the bundle changes. init
 * registers a Db listener that collects newly added NetMap objects while history is being
 * recorded. A deferred runnable then re-runs pin assignment, in one history transaction, for every
 * interface connected to their parent nets. Other entry points resolve interfaces and floorplans
 * from key strings, evaluate geometry text with a script interpreter, log net conflicts between
 * top-level interfaces, and split a floorplan into child interfaces by pin personality.
 */
package com.velvevik.orbit;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.automation.BundleMover;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.ui.PersonalityUI;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class InterfaceCmds {

    /**
     * Private, so the class is used only through its static members.
     */
    private InterfaceCmds() {
    }

    /**
     * Add pins existing in an interface as floorplan pins if they don't already have an existing floorplan.
     */
    public static void assignExistingPinsToFloorplanForAllDecendents(Interface intf) {
        // Passes includeIOPads as false, so IOPAD and UNKNOWN pins are skipped along with the
        // always-excluded types.
        assignExistingPinsToFloorplanForAllDecendents(intf, false);
    }

    /**
     * Add pins existing in an interface as floorplan pins if they don't already have an existing floorplan.
     */
    public static void assignExistingPinsToFloorplanForAllDecendents(Interface intf, boolean includeIOPads) {
        // Handles this interface before recursing depth-first into each child. A parent's
        // floorplan pins therefore already exist when its children run, and the ancestor check in
        // the assigning overload decides whether a child may add its own.
        assignExistingPinsToFloorplan(intf, includeIOPads);

        for (Interface cur : intf.getChildren()) {
            assignExistingPinsToFloorplanForAllDecendents(cur, includeIOPads);
        }
    }

    /**
     * Add pins existing in an interface as floorplan pins if they don't already have an existing floorplan.
     */
    public static void assignExistingPinsToFloorplan(Interface intf) {
        // Passes includeIOPads as false, so IOPAD and UNKNOWN pins are not assigned.
        assignExistingPinsToFloorplan(intf, false);
    }

    /**
     * Add pins existing in an interface as floorplan pins if they don't already have an existing floorplan.
     */
    public static void assignExistingPinsToFloorplan(Interface intf, boolean includeIOPads) {
        // Leaves the personality lists of the floorplans unchanged.
        assignExistingPinsToFloorplan(intf, includeIOPads, false);
    }

    /**
     * Resolves the interface by key string and does nothing when the key names no Interface; the
     * deferred NetMap update calls this overload.
     */
    public static void assignExistingPinsToFloorplan(Db db, String intfKeyStr, boolean includeIOPads, boolean updatePersonalityList) {
        Interface intf = db.getByKeyStr(Interface.class, intfKeyStr);
        if (intf != null) {
            assignExistingPinsToFloorplan(intf, includeIOPads, updatePersonalityList);
        }
    }

    /**
     * For each net of the interface, selects that net's pins, then offers every eligible pin
     * instance path to every floorplan of the interface that can hold it. A path that already has
     * a floorplan pin is left alone unless the ancestor case below applies.
     */
    public static void assignExistingPinsToFloorplan(Interface intf, boolean includeIOPads, boolean updatePersonalityList) {
        for (Net net : intf.getNets(false)) {
            // A fresh Selection for each net keeps pins found for earlier nets from being
            // processed again.
            Selection s = new Selection(intf.getDb());
            NetCmd.selectNetPins(net, true, s, net.getDeviceTemplate());

            for (Floorplan floorplan : intf.getFloorplans()) {
                for (PinInstance pinInstance : s.get(PinInstance.class)) {
                    // Wire ends, vias, topology points and contacts are never assigned. IOPAD and
                    // UNKNOWN pins pass only when includeIOPads is true; for example, an IOPAD pin
                    // is skipped on the default call but added when includeIOPads is true.
                    if ((includeIOPads || (pinInstance.getType() != PinTemplate.Type.IOPAD && pinInstance.getType() != PinTemplate.Type.UNKNOWN)) && (pinInstance.getType() != PinTemplate.Type.WIREEND && pinInstance.getType() != PinTemplate.Type.VIA && pinInstance.getType() != PinTemplate.Type.TOPOLOGYPOINT && pinInstance.getType() != PinTemplate.Type.CONTACT)) {
                        // One pin instance can be selected along several device paths, and each
                        // path becomes a separate floorplan pin candidate.
                        for (DevicePath path : s.getSelectedPaths(pinInstance)) {
                            if (!floorplan.canBeIn(path)) {
                                continue;
                            }

                            FloorplanPin existingPin = FloorplanPin.find(pinInstance.getPinTemplate(), path);
                            // Adds the pin when no floorplan pin exists for this template and
                            // path. It also adds one when this interface has a parent and the
                            // existing pin's owning interface passes isInAncestorOf(intf). In
                            // every other case the existing assignment is kept.
                            if (existingPin == null || (intf.getParent() != null && existingPin.getOwner().getMyInterface().isInAncestorOf(intf))) {
                                floorplan.getMyInterface().addPinToFloorplan(floorplan, path, pinInstance, null);
                                // Personality lists are updated only for pins that were actually
                                // added.
                                if (updatePersonalityList) {
                                    addPersonalityFromPinInstanceIfNecessary(pinInstance, floorplan);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes the floorplan's PORT personality list cover this pin. Each personality found on the
     * pin's maps is added if missing. If no map carries a personality, the floorplan's NONE option
     * is switched on instead.
     */
    public static void addPersonalityFromPinInstanceIfNecessary(PinInstance pinInstance, Floorplan floorplan) {
        boolean found = false;
        for (PersonalityMap pm : pinInstance.getPersonalityMaps()) {
            if (pm.getPersonality() != null) {
                found = true;
                // Compares personalities by identity; a count below one means the floorplan's PORT
                // list does not yet hold this personality.
                if (PersonalityMap.getPersonalities(Personality.Type.PORT, floorplan).filter(curpm -> curpm.getPersonality() == pm.getPersonality()).count() < 1) {
                    ALog.logInfo("Adding personality '" + pm.getPersonality().getName() + "' to floorplan '" + floorplan.getName() + "'s personality list for interface '" + floorplan.getMyInterface().getName());
                    PersonalityUI.addFloorplanToPersonality(floorplan, pm.getPersonality(), false);
                }
            }

        }

        // found stays false when the pin has no personality maps or every map's personality is
        // null. The flag is set only if it is not already on, so repeated calls log once.
        if (!found && !floorplan.getIncludeNoneInIOPersonalityList()) {
            ALog.logInfo("Added <NONE> to floorplan '" + floorplan.getName() + "'s personality list for interface '" + floorplan.getMyInterface().getName());
            Floorplan.setIncludeNoneInIOPersonalityList(floorplan.getDb(), floorplan.getKeyStr(), true, false);
        }
    }

    public static void selectFloorplanPins(Selection s, Floorplan floorplan) {
        selectFloorplanPins(s, floorplan, null);
    }

    /**
     * Adds every hierarchical instance of each descendant floorplan pin's template whose path ends
     * with that floorplan pin's device path. A non-null limitPath further keeps only instances
     * whose path starts with limitPath; null keeps them all.
     */
    public static void selectFloorplanPins(Selection s, Floorplan floorplan, DevicePath limitPath) {
        for (FloorplanPin fpPin : floorplan.getAllDescendantPins()) {
            DevicePath devPath = fpPin.getDevicePath();
            for (HierPin hierPin : fpPin.getPinTemplate().getHierarchicalInstances()) {
                if (devPath.isEndOf(hierPin.first)) {
                    if (limitPath == null || limitPath.isStartOf(hierPin.first)) {
                        s.add(hierPin.first, hierPin.second);
                    }
                }
            }
        }
    }

    public static void selectFloorplanIOPins(Selection s, Floorplan floorplan) {
        selectFloorplanIOPins(s, floorplan, null);
    }

    /**
     * Same matching as selectFloorplanPins, but it starts from the floorplan's IOs instead of all
     * descendant pins.
     */
    public static void selectFloorplanIOPins(Selection s, Floorplan floorplan, DevicePath limitPath) {
        for (FloorplanPin fpPin : floorplan.getIOs()) {
            DevicePath devPath = fpPin.getDevicePath();
            for (HierPin hierPin : fpPin.getPinTemplate().getHierarchicalInstances()) {
                if (devPath.isEndOf(hierPin.first)) {
                    if (limitPath == null || limitPath.isStartOf(hierPin.first)) {
                        s.add(hierPin.first, hierPin.second);
                    }
                }
            }
        }
    }

    /**
     * Resolves both objects from strings without null checks. An unresolved floorplan makes the
     * call throw once any pin passes the type filter.
     */
    public static void associateSelectedPinsWithFloorplan(Db db, String interfaceStr, String floorplanStr, boolean removeMode) {
        Interface intf = Interface.find(db, interfaceStr);
        Floorplan fp = db.getByKeyStr(Floorplan.class, floorplanStr);
        associateSelectedPinsWithFloorplan(intf, fp, removeMode);
    }

    /**
     * Applies the current selection to a floorplan. In add mode each eligible pin path not already
     * owned by this floorplan is added. In remove mode the selection is first cut down to pins
     * already in the floorplan, or in any of the interface's floorplans when floorplan is null,
     * and those are removed.
     */
    public static void associateSelectedPinsWithFloorplan(Interface intf, Floorplan floorplan, boolean removeMode) {
        Selection constrainingSelection = null;
        Selection s = OrbitIO.getCurDesign().getCurSelection();

        // Works on a copy filled from the current selection, so the intersection below leaves the
        // user's selection untouched.
        Selection resultSelection = new Selection(s.getDb());
        resultSelection.clearData(false);
        resultSelection.add(s);

        if (removeMode) {
            constrainingSelection = new Selection(s.getDb());
            if (floorplan != null) {
                selectFloorplanPins(constrainingSelection, floorplan);
            } else {
                for (Floorplan curFloorplan : intf.getFloorplans()) {
                    selectFloorplanPins(constrainingSelection, curFloorplan);
                }
            }
        }

        // constrainingSelection is non-null only in remove mode.
        if (constrainingSelection != null) {
            resultSelection.intersect(constrainingSelection);
        }

        BundleMover bundleMover = new BundleMover();
        // Every add and remove below happens between startBundleMove and endBundleMove, so
        // BundleMover sees them as one move.
        bundleMover.startBundleMove();
        for (PinInstance pinInstance : resultSelection.get(PinInstance.class)) {
            // Remove mode takes every pin type. Add mode skips wire ends, UNKNOWN, IO pads, vias
            // and topology points; unlike assignExistingPinsToFloorplan, it accepts contacts.
            if (removeMode || (pinInstance.getType() != PinTemplate.Type.WIREEND && pinInstance.getType() != PinTemplate.Type.UNKNOWN && pinInstance.getType() != PinTemplate.Type.IOPAD && pinInstance.getType() != PinTemplate.Type.VIA && pinInstance.getType() != PinTemplate.Type.TOPOLOGYPOINT)) {
                // floorplan must be non-null from here on. A null floorplan is accepted only when
                // no pin reaches this point.
                Objects.requireNonNull(floorplan);
                for (DevicePath path : resultSelection.getSelectedPaths(pinInstance)) {
                    if (!floorplan.canBeIn(path)) {
                        continue;
                    }

                    // In add mode a path is skipped only when its existing floorplan pin is owned
                    // by this same floorplan; a missing pin or a pin owned by another floorplan
                    // goes on.
                    if (removeMode || FloorplanPin.find(pinInstance.getPinTemplate(), path) == null || FloorplanPin.find(pinInstance.getPinTemplate(), path).getOwner() != floorplan) {
                        if (removeMode) {
                            bundleMover.removePinFromBundle(path, pinInstance);
                            floorplan.getMyInterface().removePinFromFloorplan(floorplan, path, pinInstance);
                        } else {
                            FloorplanPin curPinAssignment = FloorplanPin.find(pinInstance.getPinTemplate(), path);
                            // A pin leaving a floorplan with a different root floorplan is first
                            // taken out of its old bundle. A move within the same root tree is
                            // only an add.
                            if (curPinAssignment != null && curPinAssignment.getRootFloorplan() != floorplan.getRootFloorplan()) {
                                bundleMover.removePinFromBundle(path, pinInstance);
                            }

                            bundleMover.addPinToBundle(path, pinInstance, floorplan);
                            floorplan.getMyInterface().addPinToFloorplan(floorplan, path, pinInstance);
                        }
                    }
                }
            }
        }
        bundleMover.endBundleMove();

    }

    /**
     * Evaluates the text in a child BeanShell interpreter after importing the geometry package, so
     * its class names can be used unqualified. Returns null when the result is not an AGeom or
     * evaluation fails; the EvalError is logged, not thrown.
     */
    public static AGeom geomFromStr(String geomStr) {
        AGeom worldGeom = null;
        Interpreter interpreter = Cp.getCp().createChildInterpreter();
        try {
            interpreter.eval("import com.velvevik.acl.geom.*;");
            Object evaluated = interpreter.eval(geomStr);
            if (evaluated instanceof AGeom) {
                worldGeom = (AGeom) evaluated;
            }

        } catch (EvalError e) {
            ALog.logError(e);
        }
        return worldGeom;
    }


    /**
     * String entry point. A geometry string that yields no AGeom makes the call return null
     * without changing anything.
     */
    public static String associatePinsWithFloorplan(Db db, String interfaceStr, String floorplanStr, String geomStr, String areaMode, boolean removeMode, boolean outlineOnlyMode, String limitSubstrateStr, boolean useIOPads) {
        Interface intf = Interface.find(db, interfaceStr);
        Floorplan fp = db.getByKeyStr(Floorplan.class, floorplanStr);
        AGeom worldGeom = geomFromStr(geomStr);
        return associatePinsWithFloorplan(intf, fp, worldGeom, areaMode, removeMode, outlineOnlyMode, limitSubstrateStr, useIOPads);
    }

    public static String associatePinsWithFloorplan(Db db, String interfaceStr, String floorplanStr, String geomStr, String areaMode, boolean removeMode, boolean outlineOnlyMode, String limitSubstrateStr) {
        Interface intf = Interface.find(db, interfaceStr);
        Floorplan fp = db.getByKeyStr(Floorplan.class, floorplanStr);
        AGeom worldGeom = geomFromStr(geomStr);
        return associatePinsWithFloorplan(intf, fp, worldGeom, areaMode, removeMode, outlineOnlyMode, limitSubstrateStr);
    }

    public static String associatePinsWithFloorplan(Interface intf, Floorplan floorplan, AGeom worldGeom, String areaMode, boolean removeMode, boolean outlineOnlyMode, String limitSubstrateStr) {
        // Passes useIOPads as false, so IO pads are not added.
        return associatePinsWithFloorplan(intf, floorplan, worldGeom, areaMode, removeMode, outlineOnlyMode, limitSubstrateStr, false);
    }

    /**
     * Selects pins in an area through the shared selection criteria, then adds them to or removes
     * them from the floorplan. Returns a message for the user, or null when there is nothing to
     * report.
     */
    public static String associatePinsWithFloorplan(Interface intf, Floorplan floorplan, AGeom worldGeom, String areaMode, boolean removeMode, boolean outlineOnlyMode, String limitSubstrateStr, boolean useIOPads) {
        // A null geometry returns before the selection or criteria are touched.
        if (worldGeom == null) {
            return null;
        }

        Selection sel = OrbitIO.getCurDesign().getCurSelection();
        // Copy of the user's selection, put back at the end so the area selection does not replace
        // it.
        Selection originalSelection = new Selection(sel.getDb());
        originalSelection.clearData(false);
        originalSelection.add(sel);

        // Selection criteria are static and shared, so settings from earlier selections are
        // cleared before new ones are set.
        Selection.clearAllCriteria();

        // Remove mode fills the current selection with the pins already in the floorplan, or in
        // all the interface's floorplans, and uses Intersect, so the area keeps only assigned
        // pins. Add mode uses Replace, so only pins in the area remain.
        if (removeMode) {
            if (floorplan != null) {
                selectFloorplanPins(sel, floorplan);
            } else {
                for (Floorplan curFloorplan : intf.getFloorplans()) {
                    selectFloorplanPins(sel, curFloorplan);
                }
            }
            Selection.getSelectionCriteria().setMode("Intersect");
        } else {
            Selection.getSelectionCriteria().setMode("Replace");
        }

        Selection.getSelectionCriteria().setPointSelectsSingleItem(false);
        if (limitSubstrateStr != null) {
            Selection.getSelectionCriteria().setLimitToSubstrate(limitSubstrateStr);
        }
        // Outline-only mode forces Touch whatever areaMode was passed.
        if (outlineOnlyMode) {
            Selection.getSelectionCriteria().setAreaMode(Selection.AreaMode.Touch.toString());
        } else {
            Selection.getSelectionCriteria().setAreaMode(areaMode);
        }
        Selection.getSelectionCriteria().setReferenceClass(PinInstance.class.getName());

        ARect worldRect = null;
        APolygon worldPoly = null;
        // Any geometry that is not an ARect is cast to APolygon, so other AGeom subtypes throw
        // ClassCastException here.
        if (worldGeom instanceof ARect) {
            worldRect = (ARect) worldGeom;
        } else {
            worldPoly = (APolygon) worldGeom;
        }

        if (worldRect != null) {
            Selection.getSelectionCriteria().setSelArea(worldRect);
        } else {
            Selection.getSelectionCriteria().setSelArea(worldPoly);
        }

        // Runs the selection with these criteria; the loop below reads its result from sel.
        Selection.select();

        int count = 0;
        int numAlreadyAssigned = 0; //Number of pins already associated with a different floorplan

        // User preference listing extra pin types that add mode skips on top of the fixed list.
        HashSet<PinTemplate.Type> ignorePinTypes = AUtil.hashSet(Settings.get("UserPreferences", "DefaultSelectIgnorePinTypes", OrbitIOSettings.DEFAULT_SELECT_IGNORE_PIN_TYPES_DEFAULT));

        BundleMover bundleMover = new BundleMover();

        for (PinInstance pinInstance : sel.get(PinInstance.class)) {
            // Remove mode processes every pin type found in the area.
            if (!removeMode && (pinInstance.getType() == PinTemplate.Type.WIREEND || (!useIOPads && pinInstance.getType() == PinTemplate.Type.IOPAD) || pinInstance.getType() == PinTemplate.Type.UNKNOWN || pinInstance.getType() == PinTemplate.Type.VIA || pinInstance.getType() == PinTemplate.Type.TOPOLOGYPOINT || ignorePinTypes.contains(pinInstance.getType()))) {
                continue;
            }

            for (DevicePath path : sel.getSelectedPaths(pinInstance)) {
                FloorplanPin curPinAssignment = FloorplanPin.find(pinInstance.getPinTemplate(), path);
                Interface curInterface = curPinAssignment == null ? null : curPinAssignment.getOwner().getMyInterface();
                // In add mode, a path already owned by this interface is skipped and not counted.
                if (!removeMode && curInterface == intf) {
                    continue;
                }
                // Replaces the owner with intf.hasAncestor(owner), so only an owner that resolves
                // through intf's ancestry stays non-null.
                if (curInterface != null) {
                    curInterface = intf.hasAncestor(curInterface);
                }
                // An add onto a pin whose owner did not resolve through intf's ancestry is
                // refused. It is counted in numAlreadyAssigned for the message and left where it
                // is.
                if (!removeMode && curPinAssignment != null && curInterface == null) {
                    numAlreadyAssigned++;
                    continue;
                }

                ++count;

                // Both branches use floorplan, so it must be non-null whenever a pin gets this
                // far.
                if (removeMode) {
                    bundleMover.removePinFromBundle(path, pinInstance);
                    floorplan.getMyInterface().removePinFromFloorplan(floorplan, path, pinInstance);
                } else {
                    bundleMover.addPinToBundle(path, pinInstance, floorplan);
                    floorplan.getMyInterface().addPinToFloorplan(floorplan, path, pinInstance);
                }
            }
        }
        // After adding, nets are assigned to the interface's pins once per call rather than once
        // per pin.
        if (!removeMode) {
            floorplan.getMyInterface().autoAssignNetsToPins();
        }
        bundleMover.endBundleMove();

        // Example: two refused pins give the plural message. The zero-count messages below
        // override it, so three refused pins with nothing added under a substrate limit report
        // only the substrate message.
        String msg = null;
        if (numAlreadyAssigned == 1) {
            msg = "One pin is aleady assigned to a floorplan. Cannot re-assign it until it is removed from its current floorplan.";
        } else if (numAlreadyAssigned > 0) {
            msg = numAlreadyAssigned + " pin(s) are aleady assigned to a floorplan. Cannot re-assign them until they are removed from their current floorplan.";
        }

        if (count == 0 && removeMode) {
            msg = "No pins found " + (areaMode.equals(Selection.AreaMode.Touch.toString()) ? "touching" : "inside") + " this " + (floorplan == null ? "Interface" : "Floorplan");
        } else if (count == 0 && limitSubstrateStr != null) {
            msg = "No pins found on substrate '" + limitSubstrateStr + "' " + (areaMode.equals(Selection.AreaMode.Touch.toString()) ? "touching" : "inside") + " this area.";
        }

        // Restores the saved selection on a normal return. The shared criteria keep the values set
        // above.
        OrbitIO.getCurDesign().setCurSelection(originalSelection);

        return msg;
    }

    /**
     * Logs net conflicts among top-level interfaces, meaning interfaces with no parent. A net
     * already claimed by an earlier interface is one conflict. Otherwise each net is also mapped
     * to its topmost net along the interface's instance paths, and a topmost net already claimed
     * by a different interface is another. Example: if A and B both list net n, processing B
     * counts one conflict.
     */
    public static void checkKeyNets(Db db) {
        int count = 0;
        HashMap<Net, Interface> allIntfNets = new HashMap<>();
        HashMap<Net, Interface> allTopmostNets = new HashMap<>();
        for (Interface intf : db.getObjects(Interface.class)) {
            if (intf.getParent() != null) {
                continue;
            }
            List<Net> nets = intf.getNets(true);
            for (Net net : nets) {
                Interface other = allIntfNets.get(net);
                if (other != null) {
                    ++count;
                    ALog.logInfo("Conflict found for net '" + net.getName() + "' interfaces '" + other.getName() + "' and '" + intf.getName() + "'");
                    // For a duplicated net, topmost nets are only recorded if still unclaimed;
                    // they are not counted. This branch walks getHierarchicalInstances, while the
                    // main branch walks getInstancePaths.
                    for (DevicePath path : intf.getNetsReferencedWRT().getHierarchicalInstances()) {
                        Net topNet = NetMap.getTopmostNet(net, path);
                        Interface cur = allTopmostNets.get(topNet);
                        if (cur == null) {
                            allTopmostNets.put(topNet, intf);
                        }
                    }
                    continue;
                }
                allIntfNets.put(net, intf);
                for (DevicePath path : intf.getNetsReferencedWRT().getInstancePaths()) {
                    Net topNet = NetMap.getTopmostNet(net, path);
                    Interface cur = allTopmostNets.get(topNet);
                    if (cur != null && cur != intf) {
                        ++count;
                        ALog.logInfo("Conflict found for top net '" + topNet.getName() + "' interfaces '" + cur.getName() + "' and '" + intf.getName() + "' (Net='" + net.getName() + "')");
                    } else if (cur == null) {
                        allTopmostNets.put(topNet, intf);
                    }
                }
            }
        }
        ALog.logInfo(count + " net conflicts found");
    }


    /**
     * Must run before Dbs are created so each new Db gets the NetMap listener. The NetMap DbClass
     * is added if missing so the listener has a class to attach to, and only ADDED events are
     * watched.
     */
    public static void init() {
        Db.addDbListener(new Db.DbListenerAdapter() {
            public void dbCreated(Db db) {
                DbClass dbc = db.getDbClass(NetMap.class);
                if (dbc == null) {
                    dbc = db.addDbClass(NetMap.class);
                }
                DbClass.DbObjectEventType[] eventsNM = {DbClass.DbObjectEventType.ADDED};
                dbc.addObjectListener(mNetMapListener, eventsNM);
            }

            public void dbClosing(Db db) {
                // Drops any pending NetMaps when a Db closes.
                changedNetMaps = null;
            }
        });
    }

    /**
     * NetMaps added since the last update; null means nothing is pending, and the list is created
     * lazily on the first addition.
     */
    private static List<NetMap> changedNetMaps = null;
    protected static DbClass.DbObjectListener mNetMapListener = new DbClass.DbObjectAdapter() {
        public void addedObject(DbClass.ObjectAdd add) {
            // Additions made while the Db is not recording history are ignored.
            if (add.getDb().isRecordingHistory()) {
                if (changedNetMaps == null) {
                    changedNetMaps = new LinkedList<>();
                }
                if (add.getDbObject() instanceof NetMap) {
                    changedNetMaps.add((NetMap) add.getDbObject());
                }
                // Scheduling happens even when the added object is not a NetMap; the update then
                // finds nothing to do.
                scheduleUpdateForChangedMapping();
            }
        }
    };

    /**
     * True while an update is pending, so a burst of additions schedules only one deferred run;
     * the runnable resets it after it finishes.
     */
    protected static boolean updateForChangedMapping = false;

    protected static void scheduleUpdateForChangedMapping() {
        if (!updateForChangedMapping) {
            updateForChangedMapping = true;
            Runnable runnable = () -> {
                updateForChangedMapping();
                updateForChangedMapping = false;
            };

            // On the event dispatch thread the run is queued after the current event; on other
            // threads it waits for the Cp idle callback.
            if (EventQueue.isDispatchThread()) {
                EventQueue.invokeLater(runnable);
            } else {
                Cp.getCp().onIdle(runnable);
            }
        }
    }

    /**
     * Drops pending NetMaps that left their Db or have no parent net, then uses the Db of the
     * first survivor for all of them. Every interface connected to any survivor's parent net has
     * its pins reassigned with personality lists updated, grouped in one history transaction.
     */
    protected static void updateForChangedMapping() {
        if (changedNetMaps == null || changedNetMaps.isEmpty()) {
            changedNetMaps = null;
            return;
        }

        changedNetMaps = changedNetMaps.stream().filter(netMap -> netMap.getDb() != null && netMap.getParentNet() != null).collect(Collectors.toList());
        if (changedNetMaps.isEmpty()) {
            changedNetMaps = null;
            return;
        }

        Db db = changedNetMaps.get(0).getDb();
        if (db != null && !db.closed()) {
            if (db.getObjectCount(Interface.class) == 0) {
                return;
            }

            DbHistory history = db.getHistory();

            // GUI setting, false by default, that decides whether IO pads are reassigned as well.
            boolean mUseIOPads = Settings.get("GUI", "SelectFloorplanUseIOPads", false);

            try (DbHistory.DbTransaction transaction = history.newDbTransaction("Update Interface for Net Mapping")) {
                for (Interface intf : db.getObjects(Interface.class)) {
                    boolean needUpdate = false;
                    for (NetMap netMap : changedNetMaps) {
                        if (intf.connectedTo(netMap.getParentNet())) {
                            needUpdate = true;
                            break;
                        }
                    }

                    if (needUpdate) {
                        // Db change monitor warnings are suppressed only while each interface is
                        // reassigned; try-with-resources restores them.
                        try (OrbitApp.ChangeWarningSilencer cm = OrbitApp.suppressDbChangeMonitorWarnings()) {
                            assignExistingPinsToFloorplan(db, intf.getKeyStr(), mUseIOPads, true);
                        }
                    }
                }
            }
        } else {
            // A closed or missing Db discards the pending list.
            changedNetMaps.clear();
        }
    }

    /**
     * Reassigns pins for every interface, including IO pads and personality list updates, without
     * opening a history transaction.
     */
    public static void updateFloorplanPins(Db db) {
        for (Interface intf : db.getObjects(Interface.class)) {
            assignExistingPinsToFloorplan(intf, true, true);
        }
    }

    /**
     * Looks up the interface by its ancestry string and does nothing when it is not found.
     */
    public static void setInterfaceValue(Db db, String ancestry, String name, int IOcount) {
        Interface intf = Interface.find(db, ancestry);
        if (intf != null) {
            intf.setName(name);
            intf.setExpectedIOCount(IOcount);
        }
    }

    public static void setInterfaceParent(Db db, String child, String parent) {
        Interface parentIntf = Interface.find(db, parent);
        // Only the child must resolve; an unresolved parent string passes null to setParent.
        Interface childIntf = Interface.find(db, child);
        if (childIntf != null) {
            childIntf.setParent(parentIntf);
        }
    }

    /**
     * Partition one floorplan into a set of floorplans by personality list, moving pins to
     * the subgroup based on personality. This places the partitioned pins into a new sub-interface
     * under the owning floorplan's interface, and creates floorplans for each existing device
     * template with pins in the interface.
     */
    public static void partitionFloorplanByPinPersonality(Db db, String floorplanKeyStr) {
        Floorplan baseFp = db.getByKeyStr(Floorplan.class, floorplanKeyStr);
        if (baseFp == null) {
            ALog.flogError("Invalid floorplan from '%s'", floorplanKeyStr);
            return;
        }

        // Group the pins by their personality, then place each group's pins into a sub-interface
        Map<Optional<Personality>, List<FloorplanPin>> group =
                baseFp.getPins().stream()
                        .collect(Collectors.groupingBy(fpPin -> Optional.ofNullable(fpPin.getFirstPersonality())));

        Interface intf = baseFp.getMyInterface();
        for (Map.Entry<Optional<Personality>, List<FloorplanPin>> e : group.entrySet()) {
            Personality p = e.getKey().orElse(null);
            // Pins with no first personality stay in the base floorplan and get no sub-interface.
            if (p == null) {
                continue;
            }
            List<FloorplanPin> pins = e.getValue();
            // The child name is the interface name, an underscore and the personality name; for
            // example "io" and "clk" give "io_clk". An existing child of that name is reused, so
            // repeated runs add to the same sub-interface.
            String name = intf.getName() + "_" + p.getName();
            Interface gIntf = intf.findChild(name);

            if (gIntf == null) {
                gIntf = Interface.create(intf.getDb(), name, intf, pins.size(), true);
            }

            for (FloorplanPin pin : pins) {
                // Pins whose net does not lead to one of the interface's key nets are skipped.
                Net keyNet = intf.connectedToKeyNet(pin.getNet());
                if (keyNet == null) {
                    continue;
                }

                List<FloorplanPin> moveFPins = pin.getSiblingFloorplanPins();
                moveFPins.add(pin);

                // Keyed by device template, so when several sibling pins share a template only the
                // last one's path and pin template are kept; insertion order follows the first
                // occurrence of each template.
                Map<DeviceTemplate, HierInst<PinTemplate>> moveFPinMap = new LinkedHashMap<>();
                for (FloorplanPin fpp : moveFPins) {
                    DeviceTemplate devT = fpp.getOwner().getDeviceTemplate();
                    moveFPinMap.put(devT, HierInst.create(fpp.getRelPath(), fpp.getPinTemplate()));
                }

                // The key net is added to the sub-interface before its pins are placed.
                gIntf.addNet(keyNet);

                for (Map.Entry<DeviceTemplate, HierInst<PinTemplate>> placedEntry : moveFPinMap.entrySet()) {
                    // One floorplan pin is created per device template in that template's
                    // floorplan of the sub-interface, using the relative path and pin template
                    // captured above.
                    Floorplan fp = gIntf.getFloorplan(placedEntry.getKey(), true);
                    FloorplanPin placed = FloorplanPin.create(fp, StoredPath.get(placedEntry.getValue().getPath()), placedEntry.getValue().getDbObject());
                    // Checked only when the JVM runs with assertions enabled.
                    assert placed != null;
                }
            }
        }
    }


}
