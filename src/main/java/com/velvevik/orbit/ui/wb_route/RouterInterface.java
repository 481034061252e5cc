/*
 * Static entry points for the package routing commands. Each looks up a route group (a
 * Personality) by key string in the current Db, reads its constraints, pairs up pins and wraps
 * each pair in a RouteInformation. routeConnections then collects pin-shape obstacles through
 * extractObstacles, sorts the list with RouteSorter if asked, runs a PrettyRouter global route and
 * an optional detail route, and shows each failed route as a selected Connection. Smaller helpers
 * toggle layer display, delete or convert existing wires, and mark or reorder route lists by
 * crossings, diff pairs or an order file. The class holds no state of its own; everything lives in
 * the Db, the current view and the lists passed in.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DevicePathPortPair;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.automation.router.Topstacle;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public class RouterInterface {
    /**
     * The private constructor keeps this a holder of static methods only.
     */
    private RouterInterface() {}

    /**
     * Orderings that routeConnections can apply through RouteSorter; AsIs skips sorting. AsIs and
     * ConnectionCrossing have no branch in RouteSorter.compare, which returns 0 for every pair
     * there, and Collections.sort is stable, so the list keeps its order.
     */
    public enum SortType {
        AsIs,
        ShortToLong,
        LongToShort,
        Conflict,
        Efficiency,
        ConnectionCrossing,
        DistanceFromParentEdge,
        DistanceFromDieEdge,
        Experimental
    }

    /**
     * With on true, makes every layer of the route group's substrate visible. With on false, hides
     * every layer except the group's ROUTE_LAYER, whose display state is left as it was. Returns
     * quietly when the personality or its substrate is missing, and changes nothing when the group
     * has no ROUTE_LAYER constraint.
     */
    public static void routeVision(String personalityKey, boolean on) {
        Db db = OrbitIO.getCurDb();

        Personality p = Personality.getByKeyStr(db, personalityKey);
        if (p == null) {
            ALog.logWarn("Can not find route group definition");
        }
        // Guarding p here means a missing group only produces the warning above and then the
        // return below, never a dereference of null.
        Substrate s = (p == null) ? null : p.getOwner().getSubstrate();

        if (s == null) {
            return;
        }

        String routeLayerString = null;
        Constraint<Layer> l = (Constraint<Layer>) Constraint.getConstraint(db, p, Constraint.ROUTE_LAYER);
        if (l != null) {
            routeLayerString = l.getValue().getName();
            // Resolving the layer by name on this substrate gives its own Layer object, because
            // the loop below compares layers by identity.
            Layer routeLayer = s.getLayer(routeLayerString);
            // The cast requires the current view to be a DesignView2D; any other view type throws
            // ClassCastException.
            DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView()).getCanvas();
            ViewColorizer colorizer = dv2d.getColorizer();
            Iterator<Layer> layerIter = s.getLayers(null).iterator();
            while (layerIter.hasNext()) {
                Layer thisLayer = layerIter.next();
                ViewColorizer.LayerKey lk = colorizer.getLayerKey( thisLayer, true );
                // No branch ever hides the route layer, so switching off leaves it as the only
                // layer whose visibility is untouched.
                if (on) {
                    colorizer.setDisplay(null, lk, true);
                }
                else if (thisLayer != routeLayer) {
                    colorizer.setDisplay(null, lk,false);
                }
            }
            // Without this refresh the display flags change but the canvas keeps showing the old
            // layers.
            OrbitIO.getApp().refreshCurrentView( true );
        }
    } // routeVision()

    /**
     * Without a restriction, the parent template's bounding box decides which obstacles are kept.
     */
    public static void extractObstacles(List<Topstacle> result, DevicePath parentPath,
                                        Layer routeLayer) {
        extractObstacles(result, parentPath, routeLayer, null);
    }

    /**
     * Appends to result, without clearing it, one Topstacle for each pin of each descendant device
     * that has a shape on routeLayer and lies on the same substrate as parentPath. A pin is kept
     * only when the centre of its shape's bounding box lies inside bounds. Example: with bounds x
     * 0..100, a shape spanning x 90..120 has its centre at 105 and is dropped even though part of
     * it lies inside.
     */
    public static void extractObstacles(List<Topstacle> result, DevicePath parentPath,
                                        Layer routeLayer, ARect restrictedBounds) {

        ARect bounds = parentPath.getDeviceTemplate().getBB();
        if (restrictedBounds != null) {
            bounds = restrictedBounds;
        }
        Substrate s = parentPath.getSubstrate();
        for (DevicePath cdp : parentPath.getDescendants()) {
            // Descendants placed on a different substrate are skipped; they cannot block routing
            // on this one.
            if (cdp.getSubstrate() != s) {
                continue;
            }
            // Rebasing the path onto the parent template puts shapes in the parent's coordinates,
            // which are the coordinates of the bounds test and of the router.
            cdp = cdp.getRelativePathFromAnchor(parentPath.getDeviceTemplate());
            DeviceTemplate child = cdp.getDeviceTemplate();

            for (PinTemplate dPort : child.getPins()) {
                AGeom g = dPort.getSubstrateShapeOnLayer(cdp, routeLayer);
                if (g != null) {
                    final PinInstance pi;
                    // When the rebased path ends without a device instance, the pin is taken from
                    // whichever instance getAnInstance returns, so the HierPin still has a
                    // concrete PinInstance.
                    if (cdp.getDevice() != null) {
                        pi = cdp.getDevice().getPin(dPort);
                    } else {
                        pi = child.getAnInstance().getPin(dPort);
                    }
                    Topstacle topstacle = Topstacle.fromDevicePathPort(new HierPin(cdp, pi), routeLayer);
                    // The shape is replaced by the on-layer geometry computed along the rebased
                    // path, so the obstacle sits where the router will see it.
                    topstacle.setShape(g);
                    if (bounds.contains(topstacle.getShape().getBounds().center())) {
                        result.add(topstacle);
                    }

                }
            }
        } //for each sub device

    } // extractObstacles()

    /**
     * Overload that delegates with makePretty set to true, so a detail route always follows the
     * global route.
     */
    public static PrettyRouter routeConnections(ArrayList<SingleLayerRouter.RouteInformation> toBeRouted,
                                                DevicePath parentPath, Layer routeLayer,
                                                long width, long clear,
                                                Constraint.RouteAngle angle, Constraint.RouteStrategy strategy,
                                                NamedGrid grid,
                                                boolean animate, boolean justShowConnections,
                                                SortType st, boolean useThinWire, ARect dieRect, PrettyRouter.RouteType rt) {
        return RouterInterface.routeConnections(toBeRouted, parentPath, routeLayer, angle, strategy,
                                                grid,
                                                animate, justShowConnections,
                                                st, useThinWire, dieRect, true, rt);
    }

    /**
     * Builds obstacles over the whole parent template and obtains a PrettyRouter for the parent's
     * template and layer. It configures the router, sorts toBeRouted in place unless st is AsIs,
     * and hands the list over. Unless justShowConnections is set, it runs a global route and
     * optionally a detail route, then replaces the selection with connections for the failed
     * routes. The router is returned in both cases so callers can inspect it.
     */
    public static PrettyRouter routeConnections(ArrayList<SingleLayerRouter.RouteInformation> toBeRouted,
                                                DevicePath parentPath, Layer routeLayer,
                                                Constraint.RouteAngle angle, Constraint.RouteStrategy strategy,
                                                NamedGrid grid,
                                                boolean animate, boolean justShowConnections,
                                                SortType st, boolean useThinWire, ARect dieRect,
                                                boolean makePretty, PrettyRouter.RouteType rt) {
        Db db = OrbitIO.getCurDb();
        ArrayList<Topstacle> obstacles = new ArrayList<>();
        // Passing null bounds makes extractObstacles use the parent template's full bounding box.
        RouterInterface.extractObstacles(obstacles, parentPath, routeLayer, null);
        PrettyRouter pr = PrettyRouter.getPrettyRouter(parentPath.getLast().getTemplate(), routeLayer, true);
        pr.setDB(db);
        pr.setParent(parentPath);
        pr.setLayer(routeLayer);
        pr.setObstacles(obstacles);
        pr.debugView();
        // The route group used for priority sorting comes from the first route's from pin. This
        // requires a non-empty list whose from owner is a HierPin; both callers here only get this
        // far with at least one route.
        Personality p = ((HierPin) toBeRouted.get(0).getFrom().getOwner()).getPin().getRouteGroup();

        // Sorting comes before setToBeRouted so the router receives the sorted order. Because the
        // sort is in place, the caller's list reflects it too.
        if (st != SortType.AsIs) {
            Collections.sort(toBeRouted, new RouteSorter(p, st, dieRect));
        }

        pr.setToBeRouted( toBeRouted );
        pr.setAngle( angle );
        pr.setRouteType(rt);

        // In show-only mode the router is configured but nothing is routed, and the selection and
        // view stay as they were.
        if (!justShowConnections) {
            pr.globalRoute( true );

            if (makePretty) {
                pr.detailRoute();
            }

            // show every failed route as a selected connection
            Selection selection = Design.getSelection(db);
            // Clearing the selection and removing connections first means that, afterwards, the
            // selection holds only this run's failed routes.
            Selection.clearSelection();
            UserCommands.removeConnections();
            for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
                // Each route the router marked unsuccessful becomes a new Connection between its
                // two HierPin owners, so the user sees what still needs routing.
                if (!ri.getSucess()) {
                    Connection c = Connection.create(db, (HierPin) ri.getFrom().getOwner(),
                                                     (HierPin) ri.getTo().getOwner());
                    selection.add(c);
                }

            }

            OrbitIO.getApp().refreshCurrentView(true);
            return pr;
        }
        return pr;
    } //routeConnections()

    /**
     * Deletes every Wire in the Db that lies on the first layer of the pad template of the group's
     * first bond-ring pin. Wires on that layer are removed whatever template they belong to, and
     * wires on other layers stay. Nothing happens when the group, its bond-ring pins or the pad
     * template are missing.
     */
    public static void routeUnGroupOfBondPadsToBalls(String personalityKey) {
        Db db = OrbitIO.getCurDb();
        Personality p = Personality.getByKeyStr(db, personalityKey);
        ArrayList<Wire> toBeRemovedWires = new ArrayList<>();
        if (p == null) {
            ALog.logWarn("Can not find route group definition");
        }
        PinInstance port = null;
        if(p != null)
            port = PinInstance.getBondRingPins(p).stream().findFirst().orElse(null);
        if (port == null) {
            return;
        }
        PinTemplate dtp = port.getPinTemplate();
        PadTemplate pt = dtp.getPadTemplate();
        Layer routeLayer = null;
        if (pt != null) {
            routeLayer = pt.getLayers().stream().findFirst().orElse(null);

            for (Wire w: db.getObjects(Wire.class)) {
                if (w.getLayer() == routeLayer) {
                   toBeRemovedWires.add(w);
                }
            }
            // Wires are collected first and deleted in a second loop, so deleteFromDb never runs
            // while db.getObjects is being iterated.
            for (Wire w: toBeRemovedWires) {
                w.deleteFromDb();
            }
            OrbitIO.getApp().refreshCurrentView(true);
        }
    } //routeUnGroupOfBondPadsToBalls()

    /**
     * Turns the wires of the template of the substrate device at devicePath into connections and
     * selects them (the "remove wires" action of the route connection dialog).
     */
    public static void turnRoutesToSelectedConnections(String devicePath) {
        // Collects every Wire whose template is the last device's template on the given path. It
        // hands them to ConnectionCommands.replaceWiresWithConnections and puts the returned
        // connections into a freshly cleared selection.
        Db db = OrbitIO.getCurDb();
        DevicePath dp = DevicePath.fromString(db, devicePath);
        // A path string that does not resolve, or a path without a last device, yields a null
        // template, and the method stops after the warning.
        DeviceTemplate dt = dp == null || dp.getLast() == null ? null : dp.getLast().getTemplate();
        if (dt == null) {
            ALog.logWarn("Can not find substrate %s", devicePath);
            return;
        }
        List<Wire> wires = new ArrayList<>();
        for (Wire w : db.getObjects(Wire.class)) {
            if (w.getDeviceTemplate() == dt) {
                wires.add(w);
            }
        }
        Selection selection = Design.getSelection(db);
        Selection.clearSelection();
        for (Connection c : com.velvevik.orbit.cmd.ConnectionCommands.replaceWiresWithConnections(db, wires)) {
            selection.add(c);
        }
        OrbitIO.getApp().refreshCurrentView(true);
    }

    // determine number of crossing connections for all ri's
    public static void determineConnectionCrossings(ArrayList<SingleLayerRouter.RouteInformation> list) {

        // Checks every unordered pair once. Each intersecting pair adds 1 to both counters, so a
        // route that crosses three others gains 3. The counters are added to, not reset, by this
        // method.
        int size = list.size();

        // brute force: loop through all combinations and check intersection
        for (int i = 0; i < size-1; i++) {
            for (int j = i + 1; j < size; j++) {
                ALine lI = list.get(i).line();
                ALine lJ = list.get(j).line();
                if (lI.intersects(lJ)) {
                    list.get(i).setNumConnectionsICross(list.get(i).getNumConnectionsICross()+1);
                    list.get(j).setNumConnectionsICross(list.get(j).getNumConnectionsICross()+1);
                }
            }
        }
    }

    /**
     * Clears each route's diff-pair mark, then sets it to the Personality of the route's from-end
     * net when that personality's NET_MATCHLENGTH constraint is true. Routes whose nets share that
     * personality end up with the same object, which moveDiffPairsClose and the
     * DistanceFromDieEdge sort compare.
     */
    public static void determineDiffPairs(ArrayList<SingleLayerRouter.RouteInformation> list) {

        final int size = list.size();
        Db db = OrbitIO.getCurDb();

        for (int i = 0; i < size; i++) {

            // Clearing first removes marks left by an earlier call, for nets whose constraint no
            // longer holds.
            list.get(i).setDiffPair(null);

            Net n = list.get(i).getFrom().getNet();
            Personality p = n.getPersonality();

            if (p != null) {
                Constraint<Boolean> ml = (Constraint<Boolean>) Constraint.getConstraint(db, p, Constraint.NET_MATCHLENGTH);
                if (ml != null) {
                    boolean mlv = ml.getValue();
                    if (mlv) {
                        list.get(i).setDiffPair(p);
                    }
                }
            }
        }
    }

    /**
     * Moves the next later route with the same diff-pair object directly behind each marked route.
     * Example: [A(p), B, C(p), D] at i=0 finds C at j=2, removes it to give [A, B, D], inserts it
     * at 1 to give [A, C, B, D], and the extra increment makes the next pass start at B, past the
     * moved partner.
     */
    public static void moveDiffPairsClose(ArrayList<SingleLayerRouter.RouteInformation> list) {
        final int size = list.size();

        for (int i = 0; i < size; i++) {
            if (list.get(i).getDiffPair() != null) {
                for (int j = i+1; j < size; j++) {
                    if (list.get(j).getDiffPair() == list.get(i).getDiffPair()) {
                        SingleLayerRouter.RouteInformation rj = list.get(j);
                        list.remove(j);
                        list.add(i+1, rj);
                        // assumption: there can only be two nets in a diff pair
                        i++;
                        break;
                    }
                }
            }
        }
    }


    /**
     * Reads the group's routing constraints over defaults and finds the substrate's device path.
     * It builds bond-finger to ball-pad pairs, either through a PortPairOpt assignment (FREE
     * strategy) or by matching each finger to the single ball pad on its top net. Each pair then
     * becomes a RouteInformation routed ShortToLong as PACKAGEWB. Returns early with only a log
     * when the group, the fingers or the route layer are missing.
     */
    public static void routeGroupOfBondPadsToBalls(String personalityKey, boolean justShowConnections) {
        final Db db = OrbitIO.getCurDb();
        final Personality p = Personality.getByKeyStr(db, personalityKey);
        if (p == null) {
            ALog.logError("Can not find route group definition");
            return;
        }

        // Defaults used when a constraint is absent: pin exit length 0, any angle, GlobalRoute,
        // FREE connection, no grid and no animation.
        Long width = Constraint.getRouteWidth(null, null, p);
        long clr = (long) Constraint.getValue(db, p, Constraint.WIRE_CLEAR);
        long pinExitLength = 0;
        Constraint.RouteAngle angle = Constraint.RouteAngle.Any;
        Constraint.RouteStrategy strategy = Constraint.RouteStrategy.GlobalRoute;
        Constraint.ConnectToStrategy connectStrategy = Constraint.ConnectToStrategy.FREE;
        NamedGrid grid = null;
        boolean animate = false;

        DeviceTemplate devTemp = p.getOwner();
        final DevicePath parentPath = determinePathOfSubstrate(devTemp);
        // Each constraint that is present overrides its default; absent ones leave the value from
        // above.
        if (devTemp != null) {
            Long w = Constraint.getRouteWidth(null, null, p);
            if (w != null) {
                width = w;
            }
            Constraint<Long> c = (Constraint<Long>) Constraint.getConstraint(db, p, Constraint.WIRE_CLEAR);
            if (c != null) {
                clr = c.getValue();
            }
            Constraint<Constraint.RouteAngle> a = (Constraint<Constraint.RouteAngle>) Constraint.getConstraint(db, p, Constraint.ROUTE_ANGLE);
            if (a != null) {
                angle = a.getValue();
            }

            c = (Constraint<Long>) Constraint.getConstraint(db, p, Constraint.PIN_EXIT_LENGTH);
            if (c != null) {
                pinExitLength = c.getValue();
            }

            Constraint<Constraint.RouteStrategy> rs = (Constraint<Constraint.RouteStrategy>) Constraint.getConstraint(db, p, Constraint.ROUTE_STRATEGY);
            if (rs != null) {
                strategy = rs.getValue();
            }

            Constraint<NamedGrid> rg = (Constraint<NamedGrid>) Constraint.getConstraint(db, p, Constraint.ROUTING_GRID);
            if (rg != null) {
                grid =  rg.getValue();
            }

            Constraint<Boolean> ra = (Constraint<Boolean>) Constraint.getConstraint(db, p, Constraint.ANIMATION);
            if (ra != null) {
                animate =  ra.getValue();
            }

            Constraint<Constraint.ConnectToStrategy> cs = (Constraint<Constraint.ConnectToStrategy>) Constraint.getConstraint(db, p, Constraint.CONNECT_STRATEGY);
            if (cs != null) {
                connectStrategy = cs.getValue();
            }
        }

        Layer routeLayer = null;
        List<DevicePathPortPair> created = null;

        ArrayList<SingleLayerRouter.RouteInformation> toBeRouted = new ArrayList<>();

        // FREE lets the optimizer choose which finger goes to which ball pad, instead of matching
        // by net.
        if (connectStrategy == Constraint.ConnectToStrategy.FREE) {
            // create combinations by assigning nets
            PortPairOpt ppo = new PortPairOpt();
            ArrayList<HierPin> aPorts = new ArrayList<>();
            ArrayList<HierPin> bPorts = new ArrayList<>();
            ArrayList<Personality> pinPersonalityOfBFs = new ArrayList<>();

            // Fingers whose gravity is a different finger are skipped, so a finger joins only when
            // it has no gravity or is its own gravity.
            for (PinInstance port : PinInstance.getBondRingPins(p)) {
                PinTemplate bf = BondFingerUtil.getConnectedBF(parentPath.getDeviceTemplate(), port);
                if (BondFingerUtil.getGravity(bf) == null || BondFingerUtil.getGravity(bf) == bf) {
                    // The finger's PinInstance is looked up along its template's present-user
                    // path, which is the instance that later becomes the route's from end.
                    PinInstance bfp = bf.getPinInstance(bf.getDeviceTemplate().getPathToPresentUser());
                    Personality pbfp = bfp.getPersonality();
                    if (!pinPersonalityOfBFs.contains(pbfp)) {
                        pinPersonalityOfBFs.add(pbfp);
                    }
                    aPorts.add(new HierPin(null, bfp));
                }
            }

            ALog.logInfo(aPorts.size() + " Bond fingers being requested to connect");
            if (aPorts.isEmpty()) {
                return;
            }

            // The route layer comes from the first finger alone, through
            // determineLayerOfBondFinger; without a layer there is nothing to route.
            routeLayer = determineLayerOfBondFinger(aPorts.get(0).getPin());
            if (routeLayer == null) {
                return;
            }
            ppo.setAPorts(aPorts);
            // Ball-pad candidates are the substrate device's pins that are not bond-finger pads
            // and have bounds on the route layer.
            for (PinInstance dp : parentPath.getLast().getPins()) {
                if ((dp.getType() == PinTemplate.Type.BONDFINGERPAD) || (dp.getPinTemplate().getBounds(routeLayer) == null)) {
                    continue;
                }
                bPorts.add(new HierPin(null, dp));
            }

            ALog.logInfo(bPorts.size() + " Candidate Ball Pads Found");

            ppo.setBPorts(bPorts);
            ppo.setFilter(false);

            // assign fills the optimizer's created list with the chosen A-to-B pairs, where A is a
            // finger and B a ball pad.
            ppo.assign();

            created = ppo.getCreated();
            ALog.logInfo(created.size() + " Routes being requested");

        } else {
            // Non-FREE strategies pair fingers with ball pads by net, with no optimizer.
            created = new ArrayList<>();

            for (PinInstance port : PinInstance.getBondRingPins(p)) {
                PinTemplate bf = BondFingerUtil.getConnectedBF(parentPath.getLast().getTemplate(), port);
                // Bond-ring pins with no connected finger produce no route in this branch.
                if (bf == null) {
                    continue;
                }
                if (BondFingerUtil.getGravity(bf) == null || BondFingerUtil.getGravity(bf) == bf) {
                    PinInstance bfp = bf.getPinInstance(bf.getDeviceTemplate().getPathToPresentUser());

                    // The first finger reached fixes the route layer for the whole group.
                    if (routeLayer == null) {
                        routeLayer = determineLayerOfBondFinger(bfp);
                    }
                    if (bfp == null) {
                        continue;
                    }
                    // The finger's net is lifted to its topmost net through the present-user path,
                    // so it can be compared by identity with each ball pad's topmost net.
                    Net topNet = NetMap.getTopmostNet(bfp.getNet(), bf.getDeviceTemplate().getPathToPresentUser());

                    // only a single ball pad on the same top net is taken as the partner
                    PinInstance candidate = null;
                    // A pair is made only when exactly one ball pad shares the finger's top net. A
                    // second match resets the candidate and stops the scan, so a net reaching
                    // three ball pads gives no route for that finger.
                    for (PinInstance dp : parentPath.getLast().getPins()) {
                        if ((dp.getType() == PinTemplate.Type.BONDFINGERPAD) || (dp.getPinTemplate().getBounds(routeLayer) == null)) {
                            continue;
                        }
                        Net topNetDp = NetMap.getTopmostNet(dp.getNet(), dp.getDevice().getADevicePath());
                        if (topNetDp == topNet) {
                            if (candidate != null) {
                                candidate = null;
                                break;
                            } else {
                                candidate = dp;
                            }
                        }
                    }
                    if (candidate != null) {
                        // The finger end uses a copy of parentPath, while the ball end shares
                        // parentPath itself.
                        DevicePath bfPath = new DevicePath(parentPath);
                        DevicePathPortPair dpp = new DevicePathPortPair(new HierPin(bfPath, bfp), new HierPin(parentPath, candidate));
                        created.add(dpp);
                    }
                }
            }
        }
        // With no pairs, nothing is routed and the view is left untouched.
        if (!(created.isEmpty())) {
            for (DevicePathPortPair dpp : created) {
                SingleLayerRouter.RouteInformation ri = new SingleLayerRouter.RouteInformation();
                // The A side (finger) becomes the from end and the B side (ball pad) the to end;
                // the route's net is taken from the from end.
                ri.setFrom(Topstacle.fromDevicePathPort(dpp.getDPPA().getPath(), dpp.getDPPA().getPin()));
                ri.setTo(Topstacle.fromDevicePathPort(dpp.getDPPB().getPath(), dpp.getDPPB().getPin()));
                ri.setNet(ri.getFrom().getNet());
                ri.setWidth(width);
                ri.setClear(clr);
                ri.setPinExitLength(pinExitLength);
                toBeRouted.add(ri);
            }

            // ShortToLong uses RouteQueue priorities first and then length, with no die rectangle
            // and thin wire off.
            routeConnections(toBeRouted, parentPath, routeLayer, width, clr, angle, strategy, grid, animate, justShowConnections,
                    SortType.ShortToLong, false, null, PrettyRouter.RouteType.PACKAGEWB);

        }
    } //routeGroupOfBondPadsToBalls()

    /**
     * Flip-chip routing. The route layer, width and clearance constraints must all be present,
     * otherwise nothing is routed and nothing further is logged. For each route pin (bump), it
     * gathers the connected pins of the substrate template that have geometry on the route layer.
     * A bump with exactly two such pins gives a pair whose from end is a pin named with "Bump".
     * Routes are sorted DistanceFromDieEdge against the bounding box of the last bump's lowest
     * die. The method always returns null.
     */
    public static PrettyRouter routeFCGroup(String personalityKey, boolean justShowConnections) {
        Db db = OrbitIO.getCurDb();
        Personality p = Personality.getByKeyStr(db, personalityKey);
        if (p == null) {
            // A missing group only warns here; the null owner check below then returns null.
            ALog.logWarn("Can not find route group definition");
        }

        Long width;
        long clr;
        Constraint.RouteAngle angle = Constraint.RouteAngle.Any;
        Constraint.RouteStrategy strategy = Constraint.RouteStrategy.GlobalRoute;
        NamedGrid grid = null;
        boolean animate = false;

        DeviceTemplate t = (p == null) ? null : p.getOwner();

        if (t == null) {
            return null;
        }
        DevicePath parentPath = RouterInterface.determinePathOfSubstrate(t);

        String routeLayerString = null;
        Constraint<Layer> l = (Constraint<Layer>) Constraint.getConstraint(db, p, Constraint.ROUTE_LAYER);
        if (l != null) {
            routeLayerString = l.getValue().getName();
            // The layer named by the constraint is resolved on the group owner's substrate, so its
            // identity matches that substrate's shapes.
            Layer routeLayer = t.getSubstrate().getLayer(routeLayerString);
            Long w = Constraint.getRouteWidth(null, null, p);
            if (w != null) {
                width = w;
                Constraint<Long> c = (Constraint<Long>) Constraint.getConstraint(db, p, Constraint.WIRE_CLEAR);
                if (c != null) {
                    clr = c.getValue();
                    Constraint<Constraint.RouteAngle> a = (Constraint<Constraint.RouteAngle>) Constraint.getConstraint(db, p, Constraint.ROUTE_ANGLE);
                    if (a != null) {
                        angle = a.getValue();
                    }

                    Constraint<Constraint.RouteStrategy> rs = (Constraint<Constraint.RouteStrategy>) Constraint.getConstraint(db, p, Constraint.ROUTE_STRATEGY);
                    if (rs != null) {
                        strategy = rs.getValue();
                    }

                    Constraint<NamedGrid> rg = (Constraint<NamedGrid>) Constraint.getConstraint(db, p, Constraint.ROUTING_GRID);
                    if (rg != null) {
                        grid =  rg.getValue();
                    }

                    Constraint<Boolean> ra = (Constraint<Boolean>) Constraint.getConstraint(db, p, Constraint.ANIMATION);
                    if (ra != null) {
                        animate =  ra.getValue();
                    }

                    ArrayList<DevicePathPortPair> created = new ArrayList<>();
                    ArrayList<SingleLayerRouter.RouteInformation> toBeRouted = new ArrayList<>();
                    // Maps each bump to every qualifying pin it connects to. The later cast
                    // expects get to return a LinkedList.
                    AHashCollection<PinInstance, PinInstance> routeList = new AHashCollection<>();

                    DevicePath diePath = null;
                    for (PinInstance bump : PinInstance.getRoutePins(p)) {
                        DevicePath bumpPath = bump.getDevice().getADevicePath();
                        // diePath is overwritten for each bump, so the die of the last bump
                        // iterated supplies the die rectangle.
                        diePath = bumpPath.pathToLowestDie();
                        for (PinInstance candidate : NetMap.getConnectedPorts(bump.getNet(), bumpPath)) {
                            PinTemplate dtp = candidate.getPinTemplate();
                            // Only pins of the substrate template itself, with bounds on the route
                            // layer, can be route ends.
                            if ((dtp.getDeviceTemplate() == parentPath.getDeviceTemplate()) && (candidate.getPinTemplate().getBounds(routeLayer)!=null)) {
                                routeList.add(bump, candidate);
                            }
                        }
                    }
                    for (PinInstance bump: routeList.keySet()) {
                        LinkedList<PinInstance> ports = (LinkedList<PinInstance>) routeList.get(bump);
                        // Exactly two substrate pins are needed. A bump reaching one or three pins
                        // is logged and skipped.
                        if (ports.size() != 2) {
                            ALog.logInfo("There are " + ports.size() + " connected to " + bump.getName() + " and will be ignored");
                            continue;
                        } else if (ports.get(0).getName().contains("Bump")) {
                            created.add(new DevicePathPortPair(new HierPin(parentPath, ports.get(0)), new HierPin(parentPath, ports.get(1))));
                            continue;
                        } else if (ports.get(1).getName().contains("Bump")) {
                            created.add(new DevicePathPortPair(new HierPin(parentPath, ports.get(1)), new HierPin(parentPath, ports.get(0))));
                            continue;
                        } else {
                            ALog.logInfo("no bump via found");
                        }
                    }

                    if (created.size() > 0) {
                        for (DevicePathPortPair dppp: created) {
                            DevicePath devicePathA = dppp.getDPPA().getPath();
                            DevicePath devicePathB = dppp.getDPPB().getPath();
                            SingleLayerRouter.RouteInformation ri = new SingleLayerRouter.RouteInformation();
                            ri.setFrom(Topstacle.fromDevicePathPort(devicePathA, dppp.getDPPA().getPin()));
                            // Both end shapes are set explicitly to the pin's geometry on the
                            // route layer along each end's path. The cast expects the HierPin to
                            // hold a PinInstance.
                            ri.getFrom().setShape(((PinInstance) dppp.getDPPA().getPin()).getSubstrateShapeOnLayer(devicePathA, routeLayer));
                            ri.setTo(Topstacle.fromDevicePathPort(devicePathB, dppp.getDPPB().getPin()));
                            ri.getTo().setShape(((PinInstance) dppp.getDPPB().getPin()).getSubstrateShapeOnLayer(devicePathB, routeLayer));
                            ri.setNet(ri.getFrom().getNet());
                            ri.setWidth(width);
                            ri.setClear(clr);
                            // Flip-chip routes use a pin exit length of 0 whatever the constraints
                            // say.
                            ri.setPinExitLength(0);
                            toBeRouted.add(ri);
                        }

                        // diePath is set here, because a pair can only exist if the bump loop ran
                        // at least once.
                        ARect dieRect = diePath.getBB();
                        // Thin wire is turned on for these routes, and the returned router is not
                        // kept.
                        RouterInterface.routeConnections(toBeRouted, parentPath, routeLayer, width, clr, angle, strategy, grid, animate, justShowConnections, SortType.DistanceFromDieEdge, true, dieRect, PrettyRouter.RouteType.PACKAGEFC);
                    }
                }
            }
        }
        return null;
    } //routeFCGroup()


    /// ROUTER SORTING CRITERIA ///

    /**
     * Connection sorters should have a predictable and deterministic rule by which connections are ordered and
     * governed.  In the case of morphing connections greedy sorters may no longer be sensible... but they can
     * determine a routing order.
     */
    public static class ConnectionSorter implements Comparator<Connection> {

        /**
         * Orders connections by the left edge of their rectangle ascending, then by bottom
         * ascending. Example: left 10, bottom 5 against left 10, bottom 2 puts the second first;
         * equal left and bottom give 0.
         */
        public int compare(Connection c0, Connection c1) {
            if (c0.getRect().left() < c1.getRect().left()) {
                return -1;
            } else if (c0.getRect().left() > c1.getRect().left()) {
                return 1;
            } else if (c0.getRect().bottom() < c1.getRect().bottom()) {
                return -1;
            } else if (c0.getRect().bottom() > c1.getRect().bottom()) {
                return 1;
            }
            return 0;
        }
    } // C O N N E C T I O N     S O R T E R

    /**
     * Comparator for RouteInformation whose rule is chosen by the SortType. The die rectangle is
     * used only by DistanceFromDieEdge, and the personality only by ShortToLong's priority check.
     */
    public static class RouteSorter implements Comparator<SingleLayerRouter.RouteInformation> {
        SortType mT;
        ARect mDieRect = null;
        Personality mPersonality;

        public RouteSorter(Personality p, SortType t, ARect dieRect) {
            mPersonality = p;
            mT = t;
            mDieRect = dieRect;
        }

        /**
         * Each sort type has its own chain of tests. When all tests in a chain tie, control falls
         * through the remaining type checks, which do not match, to the final return 0.
         */
        public int compare(SingleLayerRouter.RouteInformation rI0, SingleLayerRouter.RouteInformation rI1) {

            // experimental sort picks nice angles, shorter first, then by location
            if (mT == SortType.Experimental) {

                ALine l0 = rI0.line();
                ALine l1 = rI1.line();

                long dx0 = Math.abs(l0.dX());
                long dx1 = Math.abs(l1.dX());

                // A route counts as straight when its line's angle differs from 90 by less than
                // 15; for example 80 counts and 75 does not.
                boolean l0Straight = Math.abs(l0.getAngle() - 90) < 15;
                boolean l1Straight = Math.abs(l1.getAngle() - 90) < 15;

                if (l0Straight && !l1Straight) { // prioritize straight lines
                    return -1;
                }
                if (l1Straight && !l0Straight) {
                    return 1;
                }

                // Among routes of equal straightness, the smaller absolute horizontal span comes
                // first; for example a dX of 3 beats a dX of 40.
                if (dx0 < dx1) { // prioritize straight lines
                    return -1;
                }
                if (dx1 < dx0) {
                    return 1;
                }

                if (rI0.length() < rI1.length()) { // prioritize shorter first
                    return -1;
                }
                if (rI1.length() < rI0.length()) {
                    return 1;
                }

                // Break ties if the routes are the same length
                if (rI0.getFrom().getPoint().getX() < rI1.getFrom().getPoint().getX()) {
                    return -1;
                } else if (rI0.getFrom().getPoint().getX() > rI1.getFrom().getPoint().getX()) {
                    return 1;
                } else if (rI0.getFrom().getPoint().getY() < rI1.getFrom().getPoint().getY()) {
                    return -1;
                } else if (rI0.getFrom().getPoint().getY() > rI1.getFrom().getPoint().getY()) {
                    return 1;
                }
            }

            if (mT == SortType.DistanceFromDieEdge) { // sort by distance from die edge (lesser->greater)
                // order nets that are closest to die edge (break ties by length).

                ALine l0 = rI0.line();
                ALine l1 = rI1.line();

                // Order of tests: diff-pair routes first, then straight lines, then the from pin's
                // distance to the die rectangle edge, then length, then the from point's x and y.
                final boolean l0Straight = Math.abs(l0.getAngle() - 90) < 15;
                final boolean l1Straight = Math.abs(l1.getAngle() - 90) < 15;

                if ((rI0.getDiffPair() != null) && (rI1.getDiffPair() == null)) {
                    return -1;
                }
                if ((rI0.getDiffPair() == null) && (rI1.getDiffPair() != null)) {
                    return 1;
                }

                if (l0Straight && !l1Straight) { // prioritize straight lines
                    return -1;
                }
                if (l1Straight && !l0Straight) {
                    return 1;
                }

                HierPin from0 = (HierPin) rI0.getFrom().getOwner();
                HierPin from1 = (HierPin) rI1.getFrom().getOwner();

                // The distance is measured from the from pin to the edge of mDieRect. Example:
                // distances 50 and 200 put the first route ahead.
                final long d0 = from0.getMinDistToSubstrateEdge(mDieRect);
                final long d1 = from1.getMinDistToSubstrateEdge(mDieRect);
                if (d0 < d1) {
                    return -1;
                }
                if (d1 < d0) {
                    return 1;
                }

                if (rI0.length() < rI1.length()) {
                    return -1;
                }
                if (rI1.length() < rI0.length()) {
                    return 1;
                }

                // Kludge to break ties if the routes are the same length
                if (rI0.getFrom().getPoint().getX() < rI1.getFrom().getPoint().getX()) {
                    return -1;
                }
                if (rI0.getFrom().getPoint().getX() > rI1.getFrom().getPoint().getX()) {
                    return 1;
                }
                if (rI0.getFrom().getPoint().getY() < rI1.getFrom().getPoint().getY()) {
                    return -1;
                }
                if (rI0.getFrom().getPoint().getY() > rI1.getFrom().getPoint().getY()) {
                    return 1;
                }
            }
            // Same idea without the diff-pair and straightness tests; distance is measured to the
            // pin's own substrate edge because no rectangle is passed.
            if (mT == SortType.DistanceFromParentEdge) { // sort by distance from parent edge (lesser->greater)
                // order nets that are closest to the parent substrate edge first (break ties by length).
                HierPin from0 = (HierPin) rI0.getFrom().getOwner();
                HierPin from1 = (HierPin) rI1.getFrom().getOwner();
                final long d0 = from0.getMinDistToSubstrateEdge();
                final long d1 = from1.getMinDistToSubstrateEdge();
                if (d0 < d1) {
                    return -1;
                }
                if (d1 < d0) {
                    return 1;
                }
                if (rI0.length() < rI1.length()) {
                    return -1;
                }
                if (rI1.length() < rI0.length()) {
                    return 1;
                }
                // Kludge to break ties if the routes are the same length
                if (rI0.getFrom().getPoint().getX() < rI1.getFrom().getPoint().getX()) {
                    return -1;
                }
                if (rI0.getFrom().getPoint().getX() > rI1.getFrom().getPoint().getX()) {
                    return 1;
                }
                if (rI0.getFrom().getPoint().getY() < rI1.getFrom().getPoint().getY()) {
                    return -1;
                }
                if (rI0.getFrom().getPoint().getY() > rI1.getFrom().getPoint().getY()) {
                    return 1;
                }
            }
            if (mT == SortType.ShortToLong) { // sort by distance (short to long)
                // comparePriority returns only -1, 0 or 1, so when it is 0 the chain goes on to
                // length and then position.
                final int p0 = comparePriority(mPersonality, rI0, rI1);
                if (p0 == -1) {
                    return -1;
                } else if (p0 == 1) {
                    return 1;
                }
                if (rI0.length() < rI1.length()) {
                    return -1;
                }
                if (rI1.length() < rI0.length()) {
                    return 1;
                }
                // Kludge to break ties if the routes are the same length
                if (rI0.getFrom().getPoint().getX() < rI1.getFrom().getPoint().getX()) {
                    return -1;
                }
                if (rI0.getFrom().getPoint().getX() > rI1.getFrom().getPoint().getX()) {
                    return 1;
                }
                if (rI0.getFrom().getPoint().getY() < rI1.getFrom().getPoint().getY()) {
                    return -1;
                } else if (rI0.getFrom().getPoint().getY() > rI1.getFrom().getPoint().getY()) {
                    return 1;
                }
            } else if (mT == SortType.LongToShort) { // sort by distance (long to short)
                // Lengths are reversed here, but ties still fall back to ascending x and then y of
                // the from point.
                if (rI0.length() < rI1.length()) {
                    return 1;
                }
                if (rI1.length() < rI0.length()) {
                    return -1;
                }
                // Kludge to break ties if the routes are the same length
                if (rI0.getFrom().getPoint().getX() < rI1.getFrom().getPoint().getX()) {
                    return -1;
                }
                if (rI0.getFrom().getPoint().getX() > rI1.getFrom().getPoint().getX()) {
                    return 1;
                }
                if (rI0.getFrom().getPoint().getY() < rI1.getFrom().getPoint().getY()) {
                    return -1;
                } else if (rI0.getFrom().getPoint().getY() > rI1.getFrom().getPoint().getY()) {
                    return 1;
                }
            } else if (mT == SortType.Conflict) {
                // Failed routes sort ahead of successful ones; two routes with the same status
                // compare equal, and the stable sort keeps their order.
                if ((!rI0.getSucess()) && rI1.getSucess()) {
                    return -1;
                }
                if (rI0.getSucess() && (!rI1.getSucess())) {
                    return 1;
                }
            } else if (mT == SortType.Efficiency) {
                if ((!rI0.getSucess()) && rI1.getSucess()) {
                    return -1;
                }
                if (rI0.getSucess() && (!rI1.getSucess())) {
                    return 1;
                }
                // After failures, routes go in ascending efficiency; for example 0.4 comes before
                // 0.9.
                final double ddiff = rI0.getEfficiency() - rI1.getEfficiency();
                if (ddiff > 0) {
                    return 1;
                } else if (ddiff < 0) {
                    return -1;
                }
            }
            return 0;
        }
    } // R O U T E     S O R T E R


    // if p0's priority value is greater than p1's, return 1
    // if it is smaller, return -1
    // a route with a priority comes before one without (-1 / 1)
    // if both have none or they are equal, return 0
    static int comparePriority(Personality p,
                               SingleLayerRouter.RouteInformation r0,
                               SingleLayerRouter.RouteInformation r1) {
        // Priorities come from RouteQueue for each route's two ends; null means no priority. The >
        // tests unbox the Integer values, so equal values give 0 and are never compared by
        // identity. Example: 2 against null gives -1; 1 against 3 gives -1.
        final Integer p0 = RouteQueue.getPriority(p, r0.getFrom().toDevicePathPort(), r0.getTo().toDevicePathPort());
        final Integer p1 = RouteQueue.getPriority(p, r1.getFrom().toDevicePathPort(), r1.getTo().toDevicePathPort());
        if ((p0 != null) && (p1 != null)) {
            if (p0 > p1) {
                return 1;
            } else {
                if (p1 > p0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        } else if ((p0 != null) && (p1 == null)) {
            return -1;
        } else if ((p1 != null) && (p0 == null)) {
            return 1;
        } else {
            return 0;
        }
    } // compare priority


    //// AUXILIARY FUNCTIONS ////


    /**
     * Given a temporary make-shift path, find another port in the network that may match the one in question.
     * This is used so that we can "match" connections in the case they get sorted or deconflicted.
     *
     * @param path             Path of one end of the connection
     * @param dp               Device path of other end of path.
     * @param n                Net of path, has to match.
     * @param portIgnoreInPath Can't match to another connection in the path
     * @return Matching port
     */
    private static PinInstance findMatchPortInPath(APath path, DevicePath dp, Net n, PinInstance portIgnoreInPath) {
        // Only interior points of the path can match, so a path of two points or fewer gives null.
        // For a 4-point path, indices 1 and 2 are checked against the world location of each
        // connected pin of n, except portIgnoreInPath. The first exact match is returned.
        int count = path.getPointCount();
        if (count <= 2) {
            return null;
        }

        for (PinInstance p : NetMap.getConnectedPorts(n, dp)) {
            if (p == portIgnoreInPath) {
                continue;
            }
            // The world location is computed along one device path of the pin's device, so the
            // match uses that path's coordinates.
            DevicePath pdp = ((Device) p.getDevice()).getADevicePath();
            APoint2D loc = p.getWorldLoc(pdp);

            for (int i = 1; i < count - 1; i++) {
                if (loc.equals(path.getPoint(i))) {
                    return p;
                }
            }
        }
        return null;
    } // find matching port in path

    /**
     * Takes the first instance of the template flagged as substrate, then the first descendant
     * path of the current design that ends at that device. Returns null when no such path is
     * found.
     */
    protected static DevicePath determinePathOfSubstrate(DeviceTemplate devTemp) {
        Device parentDevice = null;
        for (Device d : devTemp.getDeviceInstances()) {
            if (d.getIsSubstrate()) {
                //can only have one
                parentDevice = d;
                break;
            }
        }

        DevicePath parentPath = null;
        for (DevicePath path : OrbitIO.getCurDesign().getDescendantDevices()) {
            if (path.getLast() == parentDevice) {
                parentPath = path;
                break;
            }
        }
        return parentPath;
    } // get device path of substrate

    protected static Layer determineLayerOfBondFinger(PinInstance aPort) {
        Layer layer = null;
        PinTemplate dtp = aPort.getPinTemplate();
        PadTemplate pt = dtp.getPadTemplate();
        if (pt != null) {
            // Every layer shape overwrites layer, so the last listed shape's layer is returned; a
            // missing pad template or an empty shape list gives null.
            for (LayerShape ls : pt.getLayerShapes()) {
                layer = ls.getLayer();
            }
        }
        return layer;
    } // determine layer of bond finger


    // write order so that we can "cheat" and use better order
    protected static void writeOrder(ArrayList<SingleLayerRouter.RouteInformation> toBeRouted) {
        // Writes the from-end net name of each route, one per line in current list order, to
        // orderOut.txt in the working directory, replacing any earlier file.
        try (PrintStream p = new PrintStream(new FileOutputStream( "orderOut.txt"))) {
            for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
                p.println(ri.getFrom().getNet().getName());
            }
        }
        catch ( IOException e ) {
            // Write failures are only logged; the caller is not told.
            ALog.logError(e);
        }

    } // writeOrder

    // read back in the "better" order and re-sort
    protected static ArrayList<SingleLayerRouter.RouteInformation> readOrder( ArrayList<SingleLayerRouter.RouteInformation> toBeRouted ) {
        // Reorders toBeRouted in place, following the order of net names in orderIn.txt, and
        // returns the same list. For each line, the first route with that net is moved to the
        // current read position, and the position advances even when no route matched. Reading
        // stops at end of file or once every position has been passed. Example: [A, B, C] with
        // lines C then A gives [C, A, B]. A missing or unreadable file is logged and leaves the
        // list as it was.
        try ( BufferedReader myInput = new BufferedReader(new InputStreamReader(new FileInputStream( "orderIn.txt" ) )) ) {
            String netName;
            int readPos = 0;

            // currently simple stable sort based on the order of this file.
            // this only sorts nets and has to be extended for diff pairs
            while ( (netName = myInput.readLine() ) != null && (readPos < toBeRouted.size()))
            {
                // move the first route of netName to the current read position
                for (int i=0; i < toBeRouted.size(); i++) {
                    if ( toBeRouted.get(i).getFrom().getNet().getName().equals( netName )) {
                        SingleLayerRouter.RouteInformation riTemp = toBeRouted.get(i);
                        toBeRouted.remove(i);
                        toBeRouted.add(readPos, riTemp);
                        break;
                    }
                }
                readPos ++;
            }
        }
        catch ( IOException e ) {
            ALog.logError(e);
        }

        return toBeRouted;
    }

} //public class RouterInterface
