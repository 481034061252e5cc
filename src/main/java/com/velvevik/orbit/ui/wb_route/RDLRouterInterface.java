/*
 * Builds and runs redistribution-layer routes between IO pads and bumps for the connections of the
 * chosen personalities. A caller first registers personality keys and a routing path, then calls
 * route(), which filters the scheduled connections, creates or reuses vias on pads and bumps,
 * fills RouteInformation records and hands them per layer to routeThisLayerIteratively. That
 * method repeats global routing with failed routes moved to the front, keeps the best pass, then
 * detail routes, records rule sets and priorities, and turns the unrouted connections into
 * selected connections. The via helpers share the diePath field with the router setup, so they
 * overwrite the parent path that later routing passes use.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AExpression;
import com.velvevik.acl.AHashArray;
import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.Stopwatch;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DevicePathPortPair;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.automation.router.Topstacle;
import com.velvevik.orbit.factory.RDLViaPlacementFactory;
import com.velvevik.orbit.factory.ViaFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

public class RDLRouterInterface {
  static int viaStyle;
  // Maximum number of global route passes per layer
  public static int RDL_MAX_PASS = 10;
  
  public static void setViaStyle(int s) {
    viaStyle = s;
  }
  
  /**
   * Keys are visited in the order added; adding the same key twice collects its connections twice
   * in route().
   */
  LinkedList<String> personalityKeys = new LinkedList<String>(); 
  public void addPersonality(String key) {
    personalityKeys.add(key);
  }
  
  /**
   * Set by setRoutingPath, then overwritten by makeMainRDLVia and getOrMakeAVia with the lowest
   * die of the pin they handle, and read as the router parent in routeThisLayerIteratively.
   */
  DevicePath diePath = null;
  
  public void setDiePath(String path) {
    setRoutingPath(path);
  }
  
  /**
   * Tries the plain path form first and the escaped form only if that yields null; routeOnPath
   * keeps this result even after the via helpers replace diePath, so obstacles and the router
   * template always come from the path given here.
   */
  public void setRoutingPath(String path) {
    diePath =  DevicePath.fromString(OrbitIO.getCurDb(), path);
    if (diePath == null)
      diePath =  DevicePath.fromEscapedString(OrbitIO.getCurDb(), path);
    routeOnPath = diePath;
  }
  
  DevicePath routeOnPath = null;
  
  
  /**
   * Returns the layer-use strategy of the first connection, in personality-key order and unsorted,
   * that has both ports, is not ignored and has a rule set for port A's pin; null if no connection
   * qualifies.
   */
  protected Constraint.LayerUseStrategy getViaStrategy() {
    Db db = OrbitIO.getCurDb();
    for (String pString : personalityKeys) {
      Personality p = Personality.getByKeyStr(db, pString);
      LinkedList<SchedConn> orderedConnections = new LinkedList<SchedConn>();
      for (SchedConn sc : p.getSchedConns()) {
        orderedConnections.add(sc);
      }
      for (SchedConn sc : orderedConnections) {
        if (sc.getPortA() == null)
          continue;
        if (sc.getPortB() == null)
          continue;
        if (RouteQueue.getIgnore(sc))
          continue;
        RuleSet ruleSet = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
        if (ruleSet == null)
          continue;
        return (Constraint.LayerUseStrategy) RuleSetMgr.getConstraintValue(ruleSet, Constraint.LAYER_USE_STRATEGY, null);
      }
    }
    return null;
  }
  
  /**
   * Needs setRoutingPath first, because routeThisLayerIteratively reads routeOnPath and the via
   * helpers read diePath.
   */
  public void route() {
    
    ArrayList<SingleLayerRouter.RouteInformation> secondaryLayerRoutes = new ArrayList<SingleLayerRouter.RouteInformation>();
    ArrayList<SingleLayerRouter.RouteInformation> primaryLayerRoutes = new ArrayList<SingleLayerRouter.RouteInformation>();
    RDLViaPlacementFactory rvpf = new RDLViaPlacementFactory();
    // The placement factory is started once here and shared by every makeMainRDLVia call below, so
    // all bump vias of this run are placed through the same instance.
    rvpf.start();
    
    Db db = OrbitIO.getCurDb();
    Unit unit = Design.getUnit(db);
    LinkedList<SchedConn> validSchedConn = new LinkedList<>();

    // Collect the routable connections of all personalities
    for (String pString : personalityKeys) {
      Personality p = Personality.getByKeyStr(db, pString);
      // We want a deterministic pass, therefore, we insure a sorted order
      LinkedList<SchedConn> orderedConnections = new LinkedList<SchedConn>();
      for (SchedConn sc : p.getSchedConns()) {
        orderedConnections.add(sc);
      }
      // Connections are sorted per personality only; the personalities themselves keep their key
      // order.
      Collections.sort(orderedConnections, new RouteQueue.SchedConnRouterSorter(false));
      for (SchedConn sc : orderedConnections) {
        if (sc.getPortA() == null) 
          continue;
        if (sc.getPortB() == null)
          continue;
        if (RouteQueue.getIgnore(sc))
          continue;
        if (!sc.isValidBoth())
          continue;
        // Connections whose port-A net is marked unused are skipped, as are those whose port-A pin
        // has no rule set, so every connection kept has a rule set for the second loop.
        if (sc.getHierPortA().getPinTemplate().getNet().isUnused()) 
          continue;
        RuleSet thisRs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
        if (thisRs == null)
          continue;
        validSchedConn.add(sc);
      }
    }
    
    
    int ith = 0;
    RuleSet aRuleSet = null;
    Layer aPrimaryLayer = null;
    Layer aSecondaryLayer = null;
    for (SchedConn sc : validSchedConn) {
      ith++;
      
      RuleSet mainRuleSet =  RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin()); 
      // aRuleSet, aPrimaryLayer and aSecondaryLayer end up holding the last non-null values seen,
      // and one layer pass below uses them for all collected routes, even if connections name
      // different layers.
      aRuleSet = mainRuleSet;
      Layer primaryLayer = (Layer) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.ROUTE_LAYER, null);
      Layer secondaryLayer = (Layer) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.SEC_ROUTE_LAYER, null);
      if (primaryLayer != null)
        aPrimaryLayer = primaryLayer;
      if (secondaryLayer != null)
        aSecondaryLayer = secondaryLayer;
      Constraint.LayerUseStrategy lus = (Constraint.LayerUseStrategy) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.LAYER_USE_STRATEGY, null);
      // A null strategy or JustPrimary gives one route on the primary layer; any other strategy
      // gives two routes, pad via to bump via on the secondary layer, then bump via to bump on the
      // primary layer.
      if (lus != null && !lus.equals(Constraint.LayerUseStrategy.JustPrimary)) {
        // RDL (a via)
        DevicePathPortPair dppp = new DevicePathPortPair(sc.getDPPA(), sc.getDPPB());

        SingleLayerRouter.RouteInformation primaryRI = new SingleLayerRouter.RouteInformation();
        primaryRI.setRuleSet(mainRuleSet);
        Net substrateNet = dppp.getDPPB().getSubstrateNet();
        primaryRI.setNet(substrateNet);
        AExpression expr = (AExpression)RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_WIDTH, primaryLayer);
        // The WIRE_WIDTH expression for the layer evaluates to a user-unit string, which the
        // design unit converts to internal units.
        primaryRI.setWidth(unit.fromUserString( (String) (expr.evaluate()) ));

        
        SingleLayerRouter.RouteInformation secondaryRI = new SingleLayerRouter.RouteInformation();
        secondaryRI.setRuleSet(mainRuleSet);
        expr = (AExpression)RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_WIDTH, secondaryLayer);
        secondaryRI.setWidth(unit.fromUserString( (String) (expr.evaluate()) ));
        secondaryRI.setNet(substrateNet);

        // The pad via joins the secondary and primary layers and is sized to the secondary wire
        // width.
        HierPin viaOnIOPad = makeIoPadVia(dppp.getDPPA(), secondaryLayer, primaryLayer, secondaryRI.getWidth());
        secondaryRI.setFrom( Topstacle.fromDevicePathPort(viaOnIOPad, secondaryLayer) );
        secondaryRI.getFrom().setShape(viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(secondaryLayer));
        
        // The via on the bump has to fit the wider of both wires
        long maxWidth = Math.max(primaryRI.getWidth(), secondaryRI.getWidth());
        HierPin viaOnBump = makeMainRDLVia(rvpf, lus, dppp.getDPPB(), secondaryLayer, primaryLayer, dppp.getDPPA(), maxWidth);
        if (viaOnBump == null) {
          // Either already connected (bad net list?) or it simply cannot be done
          ALog.logWarn("Could not find a via location for " + sc.getPathA().toString() + " -> " + sc.getPathB().toString());
              continue;
        }
        secondaryRI.setTo(Topstacle.fromDevicePathPort(viaOnBump, secondaryLayer));
        secondaryRI.getTo().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(secondaryLayer));
        secondaryRI.setClear((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_CLEAR, secondaryLayer));
        Long traceToPad = (Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR, secondaryLayer);
        // A missing trace-to-bump clearance counts as 0.
        secondaryRI.setTraceToPad( traceToPad == null ? 0 : traceToPad );
        secondaryRI.setMaxWidth((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.MAX_WIRE_WIDTH, secondaryLayer));
        secondaryRI.setPinExitLength(0L);
        secondaryRI.setConn(sc);
        if (sc!=null && RouteQueue.getIgnore(sc))
          secondaryRI.setIgnore(true);
        secondaryLayerRoutes.add(secondaryRI);

        
        // Primary layer route from the via on the bump to the bump itself
        primaryRI.setFrom(Topstacle.fromDevicePathPort(viaOnBump, secondaryLayer));
        // The start point is the bump via, but its shape is taken from the via's geometry on the
        // primary layer, where this wire runs.
        primaryRI.getFrom().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));
        HierPin theBump = dppp.getDPPB();
        primaryRI.setTo(Topstacle.fromDevicePathPort(theBump, primaryLayer));
        primaryRI.getTo().setShape(theBump.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));
        primaryRI.setClear((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_CLEAR, primaryLayer));
        traceToPad = (Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR, primaryLayer);
        primaryRI.setTraceToPad( traceToPad == null ? 0 : traceToPad );
        primaryRI.setMaxWidth((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.MAX_WIRE_WIDTH, primaryLayer));
        primaryRI.setPinExitLength(0L);
        primaryRI.setConn(sc);
        if (sc!=null && RouteQueue.getIgnore(sc))
          primaryRI.setIgnore(true);
        
        primaryLayerRoutes.add(primaryRI);
      }
      else {
        // No RDL
        DevicePathPortPair dppp = new DevicePathPortPair(sc.getDPPA(), sc.getDPPB());
        SingleLayerRouter.RouteInformation ri = new SingleLayerRouter.RouteInformation();
        ri.setRuleSet(mainRuleSet);
        AExpression expr = (AExpression)RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_WIDTH, primaryLayer);
        ri.setWidth(unit.fromUserString( (String) (expr.evaluate()) ));

        Net substrateNet = dppp.getDPPB().getSubstrateNet();
        ri.setNet(substrateNet);

        // The forIOpad flag does not change how getOrMakeAVia chooses the via.
        HierPin viaOnIOPad = getOrMakeAVia(dppp.getDPPA(), primaryLayer, true, ri.getWidth());
        ri.setFrom( Topstacle.fromDevicePathPort(viaOnIOPad, primaryLayer) );
        ARect r = viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(primaryLayer);
        // Without geometry on the primary layer the connection is skipped with a warning and gets
        // no route on any layer.
        if (r == null) {
          r = viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(primaryLayer);
          ALog.logWarn("Pin '%s' does not have geometry on layer '%s'", viaOnIOPad.getPin().getName(), primaryLayer == null ? "[null]" : primaryLayer.getName());
          continue;
        }

        ri.getFrom().setShape(r);

        // If the bump already has a shape on the layer and no externally connected pin, this
        // returns the bump itself and the wire ends on the bump.
        HierPin viaOnBump = getOrMakeAVia(dppp.getDPPB(), primaryLayer, false, ri.getWidth()); 
        ri.setTo(Topstacle.fromDevicePathPort(viaOnBump, primaryLayer));
        ri.getTo().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));
        ri.setClear((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_CLEAR, primaryLayer));
        Long traceToPad = (Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR, primaryLayer);
        ri.setTraceToPad( traceToPad == null ? 0 : traceToPad );
        ri.setMaxWidth((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.MAX_WIRE_WIDTH, primaryLayer));
        ri.setPinExitLength(0L);
        ri.setConn(sc);
        if (sc!=null && RouteQueue.getIgnore(sc))
          ri.setIgnore(true);
        primaryLayerRoutes.add(ri);
      }
    }
    // Null when no connection survived filtering or none had a ROUTE_LAYER value; in that case
    // nothing is routed.
    if (aPrimaryLayer == null)
      return; // no routes
    
    // iterate and permute routes in an attempt to connect most routes
    routeThisLayerIteratively(primaryLayerRoutes, aPrimaryLayer, aRuleSet);
    // The primary layer is routed first; the secondary pass runs only when at least one connection
    // took the two-layer path.
    if (!secondaryLayerRoutes.isEmpty()) {
      routeThisLayerIteratively(secondaryLayerRoutes, aSecondaryLayer, aRuleSet);
    }
  }
  
  /**
   * Counts records whose success flag is false, so an empty list or one where everything routed
   * gives 0.
   */
  protected int failures(ArrayList<SingleLayerRouter.RouteInformation> ris) {
    int failures = 0;
    for (SingleLayerRouter.RouteInformation ri : ris) {
      if (ri.getSucess() == false)
        failures ++;
    }
    return failures;
  }
  
  /**
   * Failed routes come first, then successful ones, each group in its original relative order.
   * Example: [A ok, B fail, C ok, D fail] becomes [B, D, A, C]. The input list is left as it was.
   */
  protected ArrayList<SingleLayerRouter.RouteInformation> permuteFailures(ArrayList<SingleLayerRouter.RouteInformation> ris) {
    ArrayList<SingleLayerRouter.RouteInformation> copy = new ArrayList<SingleLayerRouter.RouteInformation>();
    ArrayList<SingleLayerRouter.RouteInformation> permuted = new ArrayList<SingleLayerRouter.RouteInformation>();
    copy.addAll(ris);
    for (int i = 0; i < ris.size(); i++) {
      SingleLayerRouter.RouteInformation ri = copy.get(i);
      if (ri.getSucess() == false) {
        permuted.add(ri);
      }
    }
    for (int i = 0; i < ris.size(); i++) {
      SingleLayerRouter.RouteInformation ri = copy.get(i);
      if (ri.getSucess() == true) {
        permuted.add(ri);
      }
    }
    return permuted;
  }
  
  /**
   * Routes each layer on its own, with the connections already grouped by layer; unlike route(),
   * this needs no layer-use strategy and creates no RDL bump vias.
   */
  protected void routeTheseLayers(AHashCollection<Layer, SchedConn> layerToSC) {
    
    AHashCollection<SchedConn, HierPin> schedConnToVias = new AHashCollection<SchedConn, HierPin>();
    
    Db db = OrbitIO.getCurDb();
    Unit unit = Design.getUnit(db);
    
    AHashArray<Layer, SingleLayerRouter.RouteInformation> layerToRI = new AHashArray<Layer, SingleLayerRouter.RouteInformation>();

    RuleSet aRuleSet = null;
    
    for (Layer l : layerToSC.keySet()) {
      // Create the SingleLayerRouter.RouteInformation set
      for (SchedConn sc : (LinkedList<SchedConn>)layerToSC.get(l)) {
        Substrate s = l.getSubstrate();
        HierPin relativeFrom = sc.getDPPA();
        // Port A's device path is shortened to its parent within the layer's substrate, so the
        // start pin is addressed relative to the substrate that owns layer l.
        DevicePath rPath = (DevicePath)(relativeFrom.first);
        rPath = rPath.pathToParent(s);
        relativeFrom = new HierPin(rPath, relativeFrom.getPin());
        
        DevicePathPortPair dppp = new DevicePathPortPair(relativeFrom, sc.getDPPB());
        SingleLayerRouter.RouteInformation ri = new SingleLayerRouter.RouteInformation();
        RuleSet ruleSet =  RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin()); 
        ri.setRuleSet(ruleSet);
        aRuleSet = ruleSet;
        AExpression expr = (AExpression)RuleSetMgr.getConstraintValue(ruleSet, Constraint.WIRE_WIDTH, l);
        ri.setWidth(unit.fromUserString( (String) (expr.evaluate()) ));
        HierPin viaOnIOPad = getOrMakeAVia(dppp.getDPPA(), l, true, ri.getWidth());
        // Only pins of type VIA are recorded per connection; pads returned unchanged by
        // getOrMakeAVia are not.
        if (((PinInstance)(viaOnIOPad.second)).getType().equals(PinTemplate.Type.VIA)) {
          schedConnToVias.add(sc, viaOnIOPad);
        }
        ri.setFrom(Topstacle.fromDevicePathPort(viaOnIOPad, l));
        ri.getFrom().setShape(viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(l));
        
        HierPin viaOnBump = getOrMakeAVia(dppp.getDPPB(), l, false, ri.getWidth()); 
        if (((PinInstance)(viaOnBump.second)).getType().equals(PinTemplate.Type.VIA)) {
          schedConnToVias.add(sc, viaOnBump);
        }
        ri.setTo(Topstacle.fromDevicePathPort(viaOnBump, l));
        ri.getTo().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(l));
        ri.setClear((Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.WIRE_CLEAR, l));
        Long traceToPad = (Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR, l);
        ri.setTraceToPad( traceToPad == null ? 0 : traceToPad );
        ri.setMaxWidth((Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.MAX_WIRE_WIDTH, l));
        ri.setPinExitLength(0L);
        ri.setConn(sc);
        if (sc!=null && RouteQueue.getIgnore(sc))
          ri.setIgnore(true);
        layerToRI.add(l, ri);
      }
    }

    for (Layer l : layerToRI.keySet()) {
      // Every layer is routed with the rule set of the last connection processed, which supplies
      // angle and finishing function for all layers.
      routeThisLayerIteratively(layerToRI.get(l), l, aRuleSet);
    }
  }
  
  /**
   * Orders routes by ascending length, shortest first.
   */
  public static class RISorter implements Comparator<SingleLayerRouter.RouteInformation> {
    @Override
    public int compare(SingleLayerRouter.RouteInformation left, SingleLayerRouter.RouteInformation right) {
      return Long.compare(left.length(), right.length());
    }
  }
  
  /**
   * Runs on one layer: the router is built from routeOnPath's device template with obstacles taken
   * from that path, and its parent is the current diePath. The return value is the failures count
   * after the loop at the end of the method.
   */
  protected int routeThisLayerIteratively(ArrayList<SingleLayerRouter.RouteInformation> toBeRouted, Layer l, RuleSet aRuleSet) {
    Db db = l.getDb();
    // All cached routers are cleared first, so the router fetched next starts without routes or
    // state from another layer.
    PrettyRouter.clearAllPrettyRouters();
    PrettyRouter pr = PrettyRouter.getPrettyRouter(routeOnPath.getDeviceTemplate(), l, true);
    ArrayList<Topstacle> obstacles = new ArrayList<Topstacle>();
    RouterInterface.extractObstacles(obstacles, routeOnPath, l);
    pr.setDB(db);

    pr.setParent(diePath);
    pr.setLayer(l);
    pr.setObstacles(obstacles);

    pr.debugView();
    pr.setToBeRouted(toBeRouted);
    
    // Angle and finishing function come from the single rule set passed in and apply to every
    // route on this layer.
    Constraint.RouteAngle angle = (Constraint.RouteAngle)RuleSetMgr.getConstraintValue(aRuleSet, Constraint.ROUTE_ANGLE, l);
    Constraint.FinishingFunction ff = (Constraint.FinishingFunction) RuleSetMgr.getConstraintValue(aRuleSet, Constraint.FINISHING_FUNCTION, l);
    pr.setAngle(angle);
    pr.setFinishingFunction(ff);
    
    pr.setRouteType(PrettyRouter.RouteType.RDL);
    
    Integer failures = null;
    Integer bestFailures = null;
    int bestPass = 0;
    ArrayList<SingleLayerRouter.RouteInformation> bestOrder = new ArrayList<SingleLayerRouter.RouteInformation>();
    int pass = 1;
    Stopwatch stopWatch = new Stopwatch();
    // Route everything possible, then retry with the failures moved to the front,
    // remembering the order of the best pass
    while (failures == null || ((failures > 0) && (pass<=RDL_MAX_PASS))) {
      pr.globalRoute(true);
      failures = failures(toBeRouted);
      // Only a strictly lower failure count replaces the best, so on ties the earliest pass is
      // kept.
      if (bestFailures == null || failures < bestFailures) {
        bestFailures = failures;
        bestOrder.clear();
        bestOrder.addAll(toBeRouted);
        bestPass = pass;
      }
      ALog.logInfo("Layer: " + l.getName() + " Route Pass " + pass + " Attempted: " + toBeRouted.size() + " Failures: " + failures);
      // On the last allowed pass the routes are not cleared, so the routes of that pass stay in
      // the router. Example with RDL_MAX_PASS 10: pass 10 skips this block, pass becomes 11 and
      // the loop ends.
      if ((failures > 0) && ( (pass + 1) <= RDL_MAX_PASS)) { 
        
        // Permute failed routes to the front for the next pass
        pr.clearRoutes();
        toBeRouted = permuteFailures(toBeRouted);
        pr.setToBeRouted(toBeRouted);
      }
      pass++;
    }
    
    // pass - 1 is the last pass run; if that pass was the best, its routes are still in place,
    // otherwise the routes are cleared and the order saved at the best pass is routed again.
    if (bestFailures > 0 && ((pass - 1) != bestPass)) {
      pr.clearRoutes();
      ALog.logInfo("Returning to pass " + bestPass);
      toBeRouted = bestOrder;
      pr.setToBeRouted(toBeRouted);
      pr.globalRoute(true);
      failures = failures(toBeRouted);
      pass = bestPass;
      ALog.logInfo("Layer: " + l.getName() + " Route Pass " + pass + " Attempted: " + toBeRouted.size() + " Failures: " + failures);
    }
    
    // Record successful wires in rulestore
    for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
      if (ri.getSucess()) { 
        RuleSetMgr.setMyRuleSet(ri.getRuleSet(), ri.getWire());
      }
    } 
    
    // Detail routing runs on whatever global routes the router holds at this point, either the
    // last pass or the replayed best pass.
    pr.detailRoute();

    // Set the connection priorities the way we left them ranked
    {
      // Each connection's priority is its index in the order last routed, starting at 0.
      int i = 0;
      for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
        RouteQueue.setPriority((SchedConn)ri.getConn(), i++);
      }
    }

    // Record successful wires in rulestore, failures become selected connections
    Selection selection = Design.getSelection(db);
    // Clears the selection and removes the existing connections before creating new ones, so
    // afterwards only this layer's unrouted connections are selected.
    Selection.clearSelection();
    UserCommands.removeConnections();
    for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
      if (!ri.getSucess()) {
        // Create a connection carrying the info as regular rats
        Connection c = Connection.create(db, (HierPin) ri.getFrom().getOwner(), (HierPin) ri.getTo().getOwner());
        selection.add(c);
        failures ++;
      }
      else {
        RuleSetMgr.setMyRuleSet(ri.getRuleSet(), ri.getWire());
      }
    }

    double totalLength = 0;
    for (SingleLayerRouter.RouteInformation ri : toBeRouted) {
      if (ri.getSucess())
        totalLength += (double) Design.micronToInternal(db, ri.getWire().getPath().getLength());
    }
    ALog.logInfo("Total Trace Length: " + totalLength);
    
    stopWatch.stop();
    ALog.logInfo("Route time: " + Stopwatch.formatTime(stopWatch.elapsed()));
    OrbitIO.getApp().refreshCurrentView(true);
    return failures;
  }
  
  /*
   * Objects can be in three states
   * 
   * (1) externallyConnected and placed exactly right (no vias)
   * (2) externally connected and placed wrong
   * (3) not_externally_connected and no vias placed
   * 
   * We need a via, if no via exists but if one "should" exist and is in (2)
   * we need a form of via.
   * 
   * If in (3) then create the via
   * 
   */
  public static HierPin makeIoPadVia(HierPin pin, Layer lTo, Layer lFrom, Long defaultWidth) {
    // Needs lFrom only when a new via is placed for case (3); when the existing via lacks lTo, the
    // extra via is made with lTo alone.
    PinInstance pinInstance = (PinInstance)pin.second;
    DevicePath devicePath = (DevicePath)(pin.first);
    DevicePath diePath = devicePath.pathToLowestDie();
    if (pinInstance.getFirstExternallyConnected() == null) {
      // Pin is not externally connected -- case (3)
      // place a via
      if (!pinInstance.hasShapeOnLayer(lTo)) {
        HierPin dppIOPad = new HierPin(devicePath, pinInstance); 
        HierPin via = ViaFactory.instantiateAVia(diePath, dppIOPad, lTo, lFrom, null, defaultWidth);
        // Recording the via as the pad's externally connected child means a later call sees the
        // pad as connected and reuses or extends it.
        pinInstance.setChildExternallyConnected(via.getPin());
        return via;
      }
      // pin already has a shape on the layer, but was not "externallyConnected()"
      HierPin dppIOPad = new HierPin(devicePath, pinInstance);
      // The pad itself is returned because it already has a shape on lTo.
      return dppIOPad;
    }
    HierPin via = new HierPin(diePath, ((PinInstance)(pin.second)).getFirstExternallyConnected());
    if (((PinInstance)via.second).hasShapeOnLayer(lTo))
      return via;
    // The connected via is not on the target layer, add another via on the pad
    HierPin dppIOPad = new HierPin(devicePath, pinInstance);
    via = ViaFactory.instantiateAVia(diePath, dppIOPad, lTo, null, null, defaultWidth);
    pinInstance.setChildExternallyConnected(via.getPin());
    return via;
  }

  // Only returns null if no via location could be found
  protected HierPin makeMainRDLVia(RDLViaPlacementFactory rvpf, Constraint.LayerUseStrategy vs, HierPin bump, Layer sLayer, Layer pLayer, HierPin ioPort, long defaultWidth) {
    // Returns the existing externally connected pin only if it uses both the secondary and the
    // primary layer; otherwise a new via is built on the primary and secondary layers.
    PinInstance pinInstance = (PinInstance)bump.second;
    DevicePath devicePath = (DevicePath)(bump.first);
    // This replaces the shared diePath with the bump's lowest die, which routeThisLayerIteratively
    // later uses as the router parent.
    diePath = devicePath.pathToLowestDie();
    
    PinInstance pi = ((PinInstance)(bump.second)).getFirstExternallyConnected();
    if (pi != null) {
      Set<Layer> ls = pi.getLayersInUse().collect(Collectors.toSet());
      if (ls.contains(sLayer) && ls.contains(pLayer)) {
        // The externally connected pin is already a via on both layers
        return new HierPin(diePath, pi); 
      }
    }
    // bump is not externally connected or connected is not placed correctly;

    // Make a via 
    HierPin dppBumpPad = new HierPin(devicePath, pinInstance); 
    HierPin via = ViaFactory.instantiateAVia(diePath, dppBumpPad, pLayer, sLayer, null, defaultWidth);

    PinTemplate viaTemplate = via.getPinTemplate();
    // The location search is given 4 microns converted to internal units; the via is moved there
    // only when a location is found.
    APoint2D bumpLoc = rvpf.findRDLViaLoc(via, bump, ioPort, Design.micronToInternal(pinInstance.getDb(),4));
    if (bumpLoc == null) {
      return null;
    }
    viaTemplate.setLoc(bumpLoc);
    
    pinInstance.setChildExternallyConnected(via.getPin());
    
    // The result is read back through the bump's externally connected pin, so it is rooted at
    // diePath.
    via = new HierPin(diePath, ((PinInstance)(bump.second)).getFirstExternallyConnected());
    return via;
  }
  
  protected HierPin getOrMakeAVia(HierPin pin, Layer l, boolean forIOpad, Long defaultWidth) {
    PinInstance pinInstance = (PinInstance)pin.second;
    DevicePath devicePath = (DevicePath)(pin.first);
    // diePath must already be set, by setRoutingPath or an earlier via helper, because its root is
    // read before it is replaced with the pin's lowest die; a null root returns null without
    // creating a via.
    DeviceTemplate dieTemplate = diePath.getRoot();    
    if (dieTemplate == null)
      return null;
    diePath = new DevicePath(devicePath.getAFullPath().pathToLowestDie().getLast());

    PinInstance potentialVia = pinInstance.getFirstExternallyConnected();
    if (potentialVia == null) {
      if (!pinInstance.hasShapeOnLayer(l)) {
        // Pin is not externally connected place via
        HierPin dppIOPad = new HierPin(devicePath, pinInstance); 
        HierPin via = ViaFactory.instantiateAVia(diePath, dppIOPad, l, null, null, defaultWidth);
        PinInstance viaPin = via.getPin();
        pinInstance.setChildExternallyConnected(viaPin);
        potentialVia = viaPin;
      }
    }
    if (potentialVia != null) {
      // An existing or new via is used only if its port substrate is the same object as the pin's;
      // otherwise, or when the pin already has a shape on the layer, the original pin is returned.
      if (potentialVia.getPortSubstrate() == pinInstance.getPortSubstrate())
        return new HierPin(diePath, potentialVia);
    }
    // Otherwise route from the pin itself
    return pin;    
  }
}
