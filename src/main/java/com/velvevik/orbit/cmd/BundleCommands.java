/*
 * Static helpers that edit bundles and keep their schedule connections and route groups
 * consistent, plus lookup, export and layer commands. Path edits all follow one pattern: copy the
 * bundle's path, change the copy, and hand it back through setPath. Moving or deleting an end
 * vertex first clears that end: it runs the deleteStrategy command for the side's route group and
 * deletes the side's contacts. After a pin swap, updatePotentialBundleOnSwap repoints the affected
 * ports and calls updatePerSchedConn to rewrite route-group connections. It then calls
 * updateBundleAfterSwap, which floods nets and removes router wires whose two ends now sit on
 * different nets.
 */
package com.velvevik.orbit.cmd;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.RouterMgmt;
import com.velvevik.orbit.automation.router.InteractiveBundleCreator;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.util.PinUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class BundleCommands {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private BundleCommands() {
    }

    /**
     * Builds a square of half-width delta around (x, y), e.g. x=100, y=50, delta=5 gives 95..105
     * by 45..55, and collects bundles touching it. When devicePath is given, only bundles on
     * exactly that path count. The survivors are reduced pairwise with getBetter. Returns null for
     * a missing db, an unparsable path or no hit.
     */
    public static HierInst<Bundle> findBundleAtLoc(DesignView2D view, long x, long y, long delta, String devicePath) {
        Db db = view.getDb();
        if (db == null) {
            // Trips only when assertions are enabled; otherwise execution falls through to the
            // null return.
            assert (false);

            return null;
        }

        DevicePath dpath = null;
        if (devicePath != null) {
            dpath = DevicePath.fromString(db, devicePath);
            if (dpath == null) {
                ALog.logWarn("Path '%s' specified to WireCommands.findWireAtLoc() is invalid.",
                        devicePath);

                return null;
            }
        }

        ARect rect = new ARect(x - delta, y - delta, x + delta, y + delta);

        Selectors.BundleSelector selector = new Selectors.BundleSelector(SelectionContext.create(db));
        HierInst<DbObject> bestChoice = null;

        Iterable<HierInst<DbObject>> bundles = selector.getMatching(rect, Selection.AreaMode.Touch,
                null, null);
        for (HierInst<DbObject> hw :
                bundles) {
            if (dpath != null && !dpath.equals(hw.getPath())) {
                continue;
            }

            if (bestChoice == null) {
                bestChoice = hw;
            } else {
                // The new candidate is passed first and the running winner second, so with ties
                // the result depends on getBetter's own rule.
                bestChoice = selector.getBetter(hw, bestChoice, null);
            }
        }

        if (bestChoice == null) {
            return null;
        }

        // Rewraps the winning object as a typed HierInst on the same path, relying on the bundle
        // selector yielding Bundle objects.
        return new HierInst<Bundle>(bestChoice.getPath(), (Bundle) bestChoice.getDbObject());
    }

    public static void addBundlePoint(Bundle bundle, long x, long y) {
        // The path from getPath is not changed directly; a copy is modified and set back, as in
        // every path edit here.
        APath path = bundle.getPath().copy();
        path.addPoint(x, y);
        bundle.setPath(path);
    }

    public static void insertBundleVertex(Bundle bundle, int vertexIndex, long x, long y) {
        APath path = bundle.getPath().copy();
        // The new point lands at vertexIndex and later points shift up by one.
        path.insertPoint(vertexIndex, new APoint2D(x, y));
        bundle.setPath(path);
    }

    /**
     * Index 0 is treated as the fixed end and the last index as the free end. Moving either one
     * first runs deleteStrategy for that side's route group and deletes that side's contacts. On a
     * one-point path both cleanups run. With 4 points, index 3 triggers the free-side cleanup and
     * indexes 1 or 2 only move the point.
     */
    public static void moveBundleVertex(Bundle bundle, int vertexIndex, long x, long y) {
        if (vertexIndex == 0) {
            Personality routeGroup = bundle.getRouteGroup();
            if (routeGroup != null) {
                // The route group's key string is substituted into the command text and executed
                // through Cp.
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.deleteStrategy (\"%s\")",
                        routeGroup.getKeyStr());
            }

            deleteFixedContacts(bundle);
        }
        if (vertexIndex == (bundle.getPath().getPointCount() - 1)) {
            Personality routeGroup = bundle.getRouteGroupFree();
            if (routeGroup != null) {
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.deleteStrategy (\"%s\")",
                        routeGroup.getKeyStr());
            }

            deleteFreeContacts(bundle);
        }

        APath path = bundle.getPath().copy();
        path.setPoint(vertexIndex, new APoint2D(x, y));
        bundle.setPath(path);
    }

    public static void deleteFreeContacts(Bundle bundle) {
        // Contacts are gathered into a separate list first, so the loop does not walk a collection
        // that deleteFromDb may alter.
        LinkedList<PinTemplate> toBeDeletedContacts = new LinkedList(bundle.getFreeContacts());
        for (PinTemplate pt : toBeDeletedContacts) {
            pt.deleteFromDb();
        }
    }

    public static void deleteFixedContacts(Bundle bundle) {
        LinkedList<PinTemplate> toBeDeletedContacts = new LinkedList(bundle.getFixedContacts());
        for (PinTemplate pt : toBeDeletedContacts) {
            pt.deleteFromDb();
        }
    }

    /**
     * Same end handling as moveBundleVertex. The last-index test uses the point count before
     * removal, so deleting the final point still clears the free side.
     */
    public static void deleteBundleVertex(Bundle bundle, int vertexIndex) {
        if (vertexIndex == 0) {
            Personality routeGroup = bundle.getRouteGroup();
            if (routeGroup != null) {
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.deleteStrategy (\"%s\")",
                        routeGroup.getKeyStr());
            }

            deleteFixedContacts(bundle);
        }
        if (vertexIndex == (bundle.getPath().getPointCount() - 1)) {
            Personality routeGroup = bundle.getRouteGroupFree();
            if (routeGroup != null) {
                Cp.exec(
                        "com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.deleteStrategy (\"%s\")",
                        routeGroup.getKeyStr());
            }

            deleteFreeContacts(bundle);
        }

        APath path = bundle.getPath().copy();
        path.removePointAt(vertexIndex);
        bundle.setPath(path);
    }

    /**
     * Looks the bundle up by name inside the device template of the given path. It counts schedule
     * connections whose isValidBoth is true, e.g. 5 connections with 3 valid gives 3. Returns -1
     * with a warning when the path or the bundle cannot be found.
     */
    public static int completeCount(String devicePathString, String bundleName) {
        Db db = OrbitIO.getCurDb();

        DevicePath devicePath = DevicePath.fromString(db, devicePathString);
        if (devicePath == null) {
            ALog.logWarn("DevicePath '%s' does not exist", devicePathString);

            return -1;
        }

        DeviceTemplate deviceTemplate = devicePath.getDeviceTemplate();

        Bundle b = Bundle.getBundle(db, bundleName, deviceTemplate);
        if (b == null) {
            ALog.logWarn("Bundle '%s' does not exist", bundleName);

            return -1;
        }

        int numCompleted = 0;
        for (SchedConn sc : b.getSchedConn()) {
            if (sc.isValidBoth()) {
                ++numCompleted;
            }
        }

        return numCompleted;
    }

    // update bundle connections to tie all connected nets in the schedConns
    public static void updateBundleConnections(boolean via) {
        Db db = OrbitIO.getCurDb();
        Design design = Design.getDesign(db);
        // Set when the selection holds at least one bundle; an empty selection falls back to
        // processing every bundle in the db.
        boolean selected = false;
        Selection s = design.getCurSelection();
        for (Bundle b : s.get(Bundle.class)) {
            // Passing true keeps port A fixed and rewrites port B in updateBundleAfterSwap.
            updateBundleAfterSwap(b, true);
            selected = true;
        }
        if (!selected) {

            for (Bundle b : db.getObjects(Bundle.class)) {
                updateBundleAfterSwap(b, true);
            }
        }

        // With via set, each VIA pin template is flooded from its pin instance so its net reaches
        // everything it touches.
        if(via){
            for(PinTemplate pT: db.getObjects(PinTemplate.class)){
                if(!pT.getType().equals(PinTemplate.Type.VIA)){
                    continue;
                }

                DeviceTemplate dT = pT.getDeviceTemplate();

                // Uses the first present user of the via's template to get a concrete device path.
                // Vias whose path is null, empty, or whose device does not use this template are
                // skipped.
                DevicePath dP = dT.getPathToPresentUser().getFirst().getADevicePath();

                if(dP == null || dP.isEmpty() || dP.getDevice().getTemplate() != pT.getDeviceTemplate()){
                    continue;
                }

                PinInstance pI = pT.getPinInstance(dP);
                HierPin hPin = new HierPin(dP,pI);
                HierInst<Net> hNet = new HierInst<>(dP,pI.getNet());

                PinUtil.floodNet(hPin,hNet);
            }
        }

        // Nets are gathered first and deleted afterwards, so the db's object collection is not
        // changed while it is being iterated.
        LinkedList<Net> listNets = new LinkedList<>();
        for(Net n: db.getObjects(Net.class)){
            // Only nets whose name contains NewNet_ and that have no pins are removed.
            if(n.getName().contains("NewNet_")&&n.getPinCount() == 0){
                listNets.add(n);
            }
        }

        for(Net n:listNets){
            n.deleteFromDb();
        }
    }

    /**
     * Chooses the fixed route group when fixedSide is true, otherwise the free one. Connections
     * missing either port are skipped. Only the A side is rewritten. A connection whose A pin
     * equals pin1 is repointed to pin2's path and first port template, and pin2 becomes pin1 in
     * the same way. Other connections are left as they are.
     */
    public static void updatePerSchedConn(Bundle b,HierPin pin1,HierPin pin2, boolean fixedSide) {
        Personality personality;

        personality = fixedSide ? b.getRouteGroup() : b.getRouteGroupFree();

        if (personality == null) {
            return;
        }

        for (SchedConn routeSC : personality.getSchedConns()) {
            if (routeSC.getPortB() == null || routeSC.getPortA() == null) {
                continue;
            }

            if (routeSC.getDPPA().equals(pin1)) {
                routeSC.setPortA(pin2.getPath(), pin2.getPinTemplate().getFirstPortTemplate());
            } else if (routeSC.getDPPA().equals(pin2)) {
                routeSC.setPortA(pin1.getPath(), pin1.getPinTemplate().getFirstPortTemplate());
            }
        }
    }

    /**
     * The first loop records the current A and B ports of each bundle connection, keyed by pin,
     * and floods nets from each end. It then rewrites port B when isFixedGood is true, otherwise
     * port A, using the recorded ports. The second loop walks the fixed (side 0) and free (side 1)
     * route groups. It removes wires for connections whose ends no longer share a net, then resets
     * port A from the recorded maps.
     */
    public static void updateBundleAfterSwap(Bundle b, boolean isFixedGood) {
        HashMap<HierPin, HierPort> mapPortA = new HashMap<HierPin, HierPort>();
        HashMap<HierPin, HierPort> mapPortB = new HashMap<HierPin, HierPort>();

        // first collect the corresponding Ports
        for (SchedConn sc : b.getSchedConn()) {
            // Connections without a port A contribute nothing: no map entries, no flooding, no
            // rewrite.
            if (sc.getPortA() == null) {
                continue;
            }

            HierPort aPort = new HierPort(sc.getDPPA().first,
                    ((PinInstance) sc.getDPPA().second).getPinTemplate().getFirstPortTemplate());
            mapPortA.put(sc.getDPPA(), aPort);

            HierPort bPort = null;

            if (sc.getPortB() != null) {
                bPort = new HierPort(sc.getDPPB().first,
                        ((PinInstance) sc.getDPPB().second).getPinTemplate().getFirstPortTemplate());

                mapPortB.put(sc.getDPPB(), bPort);
            }

            DevicePath DP = null;
            // An A pin with an empty device path is flooded using the device path of one of its
            // absolute paths instead.
            DP = sc.getDPPA().first.isEmpty() ? sc.getAnAbsolutePathA().getDevicePath() :
                    sc.getDPPA().first;

            PinUtil.floodNet(sc.getDPPA(), new HierInst<Net>(DP, sc.getDPPA().getNet()));

            if (sc.getPortB() != null && sc.getDPPB() != null) {
                // Same substitution for the B side, tested here through size() == 0.
                DP = sc.getDPPB().first.size() == 0 ? sc.getAnAbsolutePathB().getDevicePath() :
                        sc.getDPPB().first;

                PinUtil.floodNet(sc.getDPPB(), new HierInst<Net>(DP, sc.getDPPB().getNet()));
            }

            // fix the other side of the schedconn
            if (isFixedGood) {
                if (sc.getPortB() != null && bPort != null) {
                    sc.setPortB(bPort.getPath(), bPort.getDPort());
                }
            } else {
                if (aPort != null) {
                    sc.setPortA(aPort.getPath(), aPort.getDPort());
                }
            }
        }

        // set the temp sideA and sideB
        for (int side = 0; side < 2; side++) {

            Personality personality;
            personality = side == 0 ? b.getRouteGroup() : b.getRouteGroupFree();

            if (personality == null) {
                continue;
            }
            for (SchedConn routeSC : personality.getSchedConns()) {

                if (routeSC.getPortB() == null || routeSC.getPortA() == null) {
                    continue;
                }
                // Both end nets are mapped into the bundle's template, so the two sides are
                // compared in one context.
                Net fromSide = NetMap.getNetAt(routeSC.getDPPA().getNet(), routeSC.getDPPA().getPath(), b.getTemplate());
                Net toSide = NetMap.getNetAt(routeSC.getDPPB().getNet(), routeSC.getDPPB().getPath(), b.getTemplate());

                // Nets are compared by reference. A mismatch deletes the route wires and vias for
                // this A pin on the current side.
                if (fromSide != toSide) {
                    deleteWires(b, side == 0, true, routeSC.getDPPA());
                }

                if (side == 0) {

                    HierPort hp = mapPortA.get(routeSC.getDPPA());

                    if (hp != null) {
                        routeSC.setPortA(hp.first, hp.second);
                    }

                } else {

                    // The free side looks up the B map using the route connection's A pin as key.
                    HierPort hp = mapPortB.get(routeSC.getDPPA());

                    if (hp != null) {
                        routeSC.setPortA(hp.first, hp.second);
                    }
                }
            }

        }


    }

    /**
     * Inserts a copy of the point at the same index, so the vertex appears twice, e.g. [A,B,C] at
     * index 1 becomes [A,B,B,C].
     */
    public static void duplicateBundleVertex(Bundle bundle, int vertexIndex) {
        APath path = bundle.getPath().copy();
        path.insertPoint(vertexIndex, path.getPoint(vertexIndex).copy());
        bundle.setPath(path);
    }

    /**
     * Chooses the fixed or free route group and returns if there is none. When thisOne is
     * non-null, only connections whose A pin equals it are processed. Wires from both ends are
     * gathered through getRoutes. Only wires still in the db that addedByRouter accepts are
     * deleted.
     */
    public static void deleteWires(Bundle b, boolean isFixed, boolean removeVias, HierPin thisOne) {
        Personality personality = null;
        if (isFixed) {
            personality = b.getRouteGroup();
        } else {
            personality = b.getRouteGroupFree();
        }

        if (personality == null) {
            return;
        }

        // The set drops a wire found from both ends. The via list can repeat entries, so each is
        // checked with getDb before use.
        HashSet<Wire> toBeDeletedWires = new HashSet<Wire>();
        LinkedList<PinTemplate> toBeDeletedVias = new LinkedList<PinTemplate>();

        for (SchedConn sc : personality.getSchedConns()) {
            if (thisOne != null) {
                if (!thisOne.equals(sc.getDPPA())) {
                    continue;
                }

            }
            HierPin from = sc.getDPPA();
            // The A pin is first mapped to its wire end within the bundle template before routes
            // are looked up; the B pin is used as given.
            from = PinUtil.getWireEnd(from, b.getTemplate());


            LinkedList<Wire> wiresA = getRoutes(from, sc.getOwningTemplate(), b);
            LinkedList<Wire> wiresB = new LinkedList<Wire>();
            toBeDeletedWires.addAll(wiresA);

            if (sc.getDPPB() != null) {
                wiresB = getRoutes(sc.getDPPB(), sc.getOwningTemplate(), b);
                toBeDeletedWires.addAll(wiresB);
            }

            // Pin templates at both ends of every gathered wire become via candidates. Their
            // deletion is still filtered by creator tags below.
            if (removeVias) {
                for (Wire wA : wiresA) {

                    HierInst<PinTemplate> hPt = wA.getPinA();

                    if (hPt != null && hPt.second != null) {
                        toBeDeletedVias.add(hPt.second);
                    }

                    hPt = wA.getPinB();

                    if (hPt != null && hPt.second != null) {
                        toBeDeletedVias.add(hPt.second);
                    }
                }

                for (Wire wB : wiresB) {
                    HierInst<PinTemplate> hPt = wB.getPinA();

                    if (hPt != null && hPt.second != null) {
                        toBeDeletedVias.add(hPt.second);
                    }

                    hPt = wB.getPinB();

                    if (hPt != null && hPt.second != null) {
                        toBeDeletedVias.add(hPt.second);
                    }
                }
            }
        }

        for (Wire w : toBeDeletedWires) {
            if (w.getDb() != null && addedByRouter(w, b)) {
                w.deleteFromDb();
            }
        }

        for (PinTemplate via : toBeDeletedVias) {
            if (via.getDb() != null) {

                String creator = null;
                // The layer shapes are listed up front because some are deleted inside the loop.
                // Only shapes tagged with Creator "router" are removed.
                for(LayerShape ls: AUtil.linkedList(via.getPadTemplate().getLayerShapes())) {
                    creator = (String)ls.getValue("Creator");
                    if (creator != null && creator.equals("router")) {
                        ls.deleteFromDb();
                    }
                }

                // The pin itself is deleted only if it is a VIA whose creatorProcess is "router".
                if (via.getType() == PinTemplate.Type.VIA) {
                    creator = (String)via.getValue("creatorProcess");
                    if (creator != null && creator.equals("router")) {
                        via.deleteFromDb();
                    }
                }
            }
        }
    }


    /**
     * For each bundle in the db, first deletes the bundle wires of both swapped pins. It then asks
     * Bundle.deriveInvolved how many of the bundle's connections the swap touches, with both pins
     * made relative to the bundle template's anchor. Two involved connections exchange their A or
     * B ports. One involved connection has its matching end repointed to the other pin. Every
     * handled case ends with updateBundleAfterSwap(b, true).
     */
    public static void updatePotentialBundleOnSwap(HierPin pin1, HierPin pin2) {

        Db db = ((PinInstance) pin1.second).getDb();
        for (Bundle b : db.getObjects(Bundle.class)) {

            Wire w = ((PinInstance) pin1.second).getBundleWire(b);
            if (w != null) {
                w.deleteFromDb();
            }
            w = ((PinInstance) pin2.second).getBundleWire(b);
            if (w != null) {
                w.deleteFromDb();
            }


            Bundle.SwapInfo si = Bundle.deriveInvolved(db, b, pin1, pin2);
            HierPin rp1 = new HierPin(pin1.first.getRelativePathFromAnchor(b.getTemplate()), (PinInstance) pin1.second);
            HierPin rp2 = new HierPin(pin2.first.getRelativePathFromAnchor(b.getTemplate()), (PinInstance) pin2.second);

            if (si.getInvolved() == 2) {

                // Boolean.TRUE.equals treats a null answer as not fixed, so null takes the swapB
                // branch.
                if (Boolean.TRUE.equals(si.getFixedSideInvolved())) {
                    si.getSc1().swapA(si.getSc2());
                    updatePerSchedConn(b, rp1, rp2, true);

                    updateBundleAfterSwap(b, true);
                } else {
                    si.getSc1().swapB(si.getSc2());
                    updatePerSchedConn(b, rp1, rp2, false);

                    updateBundleAfterSwap(b, true);
                }
            } else if (si.getInvolved() == 1) {

                // Checked in order B=rp1, B=rp2, A=rp1, A=rp2, and the first match wins. B matches
                // update the free route group and A matches update the fixed one.
                if (si.getSc1().getDPPB().equals(rp1)) {
                    si.getSc1().setPortB(rp2.getPath(), pin2.getPinTemplate().getFirstPortTemplate());
                    updatePerSchedConn(b, rp1, rp2, false);
                    updateBundleAfterSwap(b, true);
                } else if (si.getSc1().getDPPB().equals(rp2)) {
                    si.getSc1().setPortB(rp1.getPath(), pin1.getPinTemplate().getFirstPortTemplate());
                    updatePerSchedConn(b, rp1, rp2, false);
                    updateBundleAfterSwap(b, true);
                } else if (si.getSc1().getDPPA().equals(rp1)) {
                    si.getSc1().setPortA(rp2.getPath(), pin2.getPinTemplate().getFirstPortTemplate());
                    updatePerSchedConn(b, rp1, rp2, true);
                    updateBundleAfterSwap(b, true);
                } else if (si.getSc1().getDPPA().equals(rp2)) {
                    si.getSc1().setPortA(rp1.getPath(), pin1.getPinTemplate().getFirstPortTemplate());
                    updatePerSchedConn(b, rp1, rp2, true);
                    updateBundleAfterSwap(b, true);
                }
            }
        }
    }
    
    /**
     * Returns a List of Routes that are connected to the original pin. The original
     * pin is mapped to the specified DeviceTemplate before searching for the connected
     * Routes.
     *
     * @param originalHierPin The original pin to search for the connected Routes
     * @param routingTemplate A DeviceTemplate for mapping the original pin
     * @param bundle DB object
     *
     * @return A List<Wire> containing the connected Routes
     */

    public static LinkedList<Wire> getRoutes(HierPin originalHierPin,
                                             DeviceTemplate routingTemplate,
                                             Bundle bundle) {
        // The result is wrapped in a new LinkedList, so callers can add to or change it.
        return new LinkedList<>(RouterMgmt.getRoutes(originalHierPin, routingTemplate, bundle));
    }

    public static boolean addedByRouter(Wire w, Bundle bundle) {
        return RouterMgmt.addedByRouter(w, bundle);
    }

    /**
     * For every bundle, obtains the creator dialog through show() and runs the untangle step
     * before the free-end optimization. show() is called once per bundle.
     */
    public static void UntangleAndOptimizeBundles(Db db) {
        for (Bundle b : AUtil.linkedList(db.getObjects(Bundle.class))) {
            InteractiveBundleCreator ibr = InteractiveBundleCreator.show();
            ibr.untangleStart(b); //untangle start
            ibr.optimizeFreeEnd(b); //optimize finish
        }
    }

    /**
     * Writes one block per bundle, sorted by BundleNameSorter. Each block has the name and key,
     * then " Schedule Connections" with one "ax ay bx by" line of world coordinates per
     * connection. Then come the fixed and free rake points, one "x y" line each. The writer is
     * closed by try-with-resources, and an IOException is logged, not thrown.
     */
    public static void writeAllBundleCoords(String fileName) {


        try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {

            String s = null;

            // write each bundle's properties
            ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
            for (Bundle b : AUtil.linkedList(OrbitIO.getCurDb().getObjects(Bundle.class))) {
                bundleList.add(b);
            }

            Collections.sort(bundleList, new BundleNameSorter());
            for (Bundle bundle : bundleList) {

                // Null entries are skipped rather than written.
                if (bundle == null) {
                    continue;
                }

                //write bundle name and key
                s = String.format("\n%s %s\n", bundle.getName(), bundle.getKeyStr());
                out.write(s);

                // write the schedule connection port locations
                out.write("\n Schedule Connections\n");

                for (SchedConn sc : bundle.getSchedConn()) {

                    s = String.format(" %d %d %d %d\n",
                            sc.getHierPortA().getWorldLoc().getX(),
                            sc.getHierPortA().getWorldLoc().getY(),
                            sc.getHierPortB().getWorldLoc().getX(),
                            sc.getHierPortB().getWorldLoc().getY());
                    out.write(s);
                }

                // write the fixed side rake patterns
                out.write("\n Fixed Rake Patterns\n");
                // getRakePattern(true) supplies the points listed under the fixed heading; false,
                // below, supplies the free ones.
                ArrayList<APoint2D> rpFixed = bundle.getRakePattern(true);
                for (APoint2D fixedRake : rpFixed) {
                    s = String.format(" %d %d\n",
                        fixedRake.getX(), fixedRake.getY());
                        out.write(s);
                }

                // write the free side rake patterns
                out.write("\n Free Rake Patterns\n");
                ArrayList<APoint2D> rpFree = bundle.getRakePattern(false);
                for (APoint2D freeRake : rpFree) {
                    s = String.format(" %d %d\n",
                        freeRake.getX(), freeRake.getY());
                        out.write(s);
                }
            }

        } catch (IOException e) {
                ALog.logError(e, "Problem writing to " + fileName);
        }
    }
    /**
     * Orders bundles by name with AAlphaNumComp and falls back to the key string when names
     * compare equal, so bundles with the same name still sort in a fixed order.
     */
    public  static class BundleNameSorter
    implements Comparator<Bundle> {
        @Override
        public int compare(Bundle b0, Bundle b1) {
            AAlphaNumComp c = AAlphaNumComp.get();

            int nameCmp = c.compare(b0.getName(), b1.getName());
            if (nameCmp != 0) {
                return nameCmp;
            }

            return c.compare(b0.getKeyStr(), b1.getKeyStr());
        }
    }

    /**
     * Each selected bundle is raked twice, with true and then false. Unselected bundles are
     * untouched.
     */
    public static void rakeSelectedBundlesByRouteLayers() {
        Selection s = Design.getSelection(OrbitApp.getCurDb());
        for (Bundle b : s.get(Bundle.class)) {
            b.rakeBundleByRouteLayer(true);
            b.rakeBundleByRouteLayer(false);
        }
    }

    /**
     * Returns false with a warning when no bundle has that key; otherwise clears its layers and
     * returns true.
     */
    public static boolean clearBundleLayer(Db db, String bundleKeyStr) {
        Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null) {
            ALog.logWarn("Can not find bundle from '%s', ignore clear layers in use.", bundleKeyStr);
            return false;
        }
        bundle.clearLayers();
        return true;
    }

    /**
     * Both the bundle key and the layer key must resolve. If either lookup fails, a warning is
     * logged, nothing is added, and false is returned.
     */
    public static boolean addBundleLayer(Db db, String bundleKeyStr, String layerKeyStr) {
        Bundle bundle = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);
        if (bundle == null) {
            ALog.logWarn("Can not find bundle from '%s', ignore add layer '%s'.", bundleKeyStr,
                    layerKeyStr);
            return false;
        }

        Layer layer = (Layer) db.getByKeyStr(Layer.class, layerKeyStr);
        if (layer == null) {
            ALog.logWarn(
                    "Can not find layer from '%s', ignore add layer for bundle '%s'.",
                    layerKeyStr, bundle);
            return false;
        }

        bundle.addLayer(layer);
        return true;
    }
}
