package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AExpression;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.automation.router.Topstacle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Routes the escape of bundles on a single layer: every scheduled connection of the given route
 * group personalities (or a given list of connections) becomes a wire from pin to pin on its route
 * layer, under the routing path. Routes that fail are tried again with the failed ones first (up
 * to MAX_PASS passes) and the best pass is kept.
 */
public class BundleEscapeInterface {

	public static int MAX_PASS = 5;

	protected final List<String> mPersonalityKeys = new LinkedList<>();
	protected DevicePath mRoutingPath = null;

	public void addPersonality(String key) {
		mPersonalityKeys.add(key);
	}

	/** The path (plain or escaped form) of the device whose template gets the wires. */
	public void setRoutingPath(String path) {
		Db db = OrbitIO.getCurDb();
		mRoutingPath = DevicePath.fromString(db, path);
		if (mRoutingPath == null)
			mRoutingPath = DevicePath.fromEscapedString(db, path);
		if (mRoutingPath == null)
			ALog.logError("Unknown routing path '%s'.", path);
	}

	public DevicePath getRoutingPath() {
		return mRoutingPath;
	}

	//! the route queue's "Feasibility Route" (script "router.route();"), without animation
	public int route() {
		return route(false);
	}

	/**
	 * Routes the scheduled connections of the personalities with the rules of their pins' rule
	 * sets (route layer, wire width, clearances, angle). Returns the number of connections left
	 * unrouted (every one when nothing could be routed at all).
	 */
	public int route(boolean animate) {
		Db db = OrbitIO.getCurDb();
		if (db == null || mRoutingPath == null) {
			ALog.logError("No routing path: nothing routed.");
			return Integer.MAX_VALUE;
		}
		Unit unit = Design.getUnit(db);
		Map<Layer, ArrayList<SingleLayerRouter.RouteInformation>> byLayer = new LinkedHashMap<>();
		Map<Layer, RuleSet> ruleSets = new LinkedHashMap<>();
		int skipped = 0;
		for (String key : mPersonalityKeys) {
			Personality p = Personality.getByKeyStr(db, key);
			if (p == null) {
				ALog.logWarn("No personality '%s'.", key);
				continue;
			}
			List<SchedConn> conns = new ArrayList<>();
			for (SchedConn sc : p.getSchedConns())
				conns.add(sc);
			Collections.sort(conns, new RouteQueue.SchedConnRouterSorter(false));
			for (SchedConn sc : conns) {
				if (sc.getPortA() == null || sc.getPortB() == null || RouteQueue.getIgnore(sc) || !sc.isValidBoth())
					continue;
				RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
				Layer l = rs == null ? null : (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null);
				if (l == null) {
					skipped++;
					continue;
				}
				AExpression expr = (AExpression) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_WIDTH, l);
				Long width = expr == null ? null : unit.fromUserString(String.valueOf(expr.evaluate()));
				Long clear = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_CLEAR, l);
				Long toPad = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.DEF_TRACE_TO_BUMP_CLEAR, l);
				SingleLayerRouter.RouteInformation ri = createRoute(sc, sc.getDPPA(), sc.getDPPB(), l,
						width == null ? 0 : width, clear == null ? 0 : clear, toPad == null ? 0 : toPad);
				if (ri == null) {
					skipped++;
					continue;
				}
				ri.setRuleSet(rs);
				Long maxWidth = (Long) RuleSetMgr.getConstraintValue(rs, Constraint.MAX_WIRE_WIDTH, l);
				if (maxWidth != null)
					ri.setMaxWidth(maxWidth);
				byLayer.computeIfAbsent(l, k -> new ArrayList<>()).add(ri);
				ruleSets.put(l, rs);
			}
		}
		int failures = skipped;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Route Bundle Escape")) {
			for (Map.Entry<Layer, ArrayList<SingleLayerRouter.RouteInformation>> e : byLayer.entrySet()) {
				failures += routeLayer(e.getValue(), e.getKey(), ruleSets.get(e.getKey()), true);
				// the route queue counts a bundle's wires by the bundle they were routed for
				for (SingleLayerRouter.RouteInformation ri : e.getValue())
					if (ri.getSucess() && ri.getWire() != null && ri.getWire().getDb() != null)
						ri.getWire().setBundle(Bundle.getBundle((Personality) ((SchedConn) ri.getConn()).getOwner()));
			}
		}
		OrbitIO.getApp().refreshCurrentView(true);
		return failures;
	}

	/**
	 * Routes the given connections (each with its layer; layerName, when given, names the layer of
	 * all of them on the routing path's substrate) with the given wire width and clearances (dbu).
	 * Without addToDb the routes are only tried and the design is left as it was. Returns the
	 * number of connections that could not be routed.
	 */
	public int routeConns(LinkedList<APair<DbObject, Layer>> connections, String layerName, long wireBumpClearance,
			long wireWireClearance, long wireWidth, boolean makePretty, boolean addToDb) {
		Db db = OrbitIO.getCurDb();
		if (db == null || mRoutingPath == null) {
			ALog.logError("No routing path: nothing routed.");
			return connections.size();
		}
		Layer named = null;
		if (layerName != null) {
			Substrate s = mRoutingPath.getSubstrate();
			named = s == null ? null : s.getLayer(layerName);
			if (named == null) {
				ALog.logError("No layer '%s' on the routing substrate.", layerName);
				return connections.size();
			}
		}
		Map<Layer, ArrayList<SingleLayerRouter.RouteInformation>> byLayer = new LinkedHashMap<>();
		int skipped = 0;
		for (APair<DbObject, Layer> pair : connections) {
			Layer l = named != null ? named : pair.second;
			if (!(pair.first instanceof Connection) || l == null) {
				skipped++;
				continue;
			}
			Connection c = (Connection) pair.first;
			SingleLayerRouter.RouteInformation ri = createRoute(c, c.getDPPA(), c.getDPPB(), l, wireWidth,
					wireWireClearance, wireBumpClearance);
			if (ri == null) {
				skipped++;
				continue;
			}
			byLayer.computeIfAbsent(l, k -> new ArrayList<>()).add(ri);
		}
		int failures = skipped;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Route Connections")) {
			for (Map.Entry<Layer, ArrayList<SingleLayerRouter.RouteInformation>> e : byLayer.entrySet())
				failures += routeLayer(e.getValue(), e.getKey(), null, makePretty);
			if (!addToDb)
				t.cancel();
		}
		if (!addToDb)
			PrettyRouter.clearAllPrettyRouters();
		OrbitIO.getApp().refreshCurrentView(true);
		ALog.logInfo("Routed %d of %d connections.", connections.size() - failures, connections.size());
		return failures;
	}

	/** The route from a to b on l, null (logged) when a pin has no shape on l. */
	protected SingleLayerRouter.RouteInformation createRoute(DbObject conn, HierPin a, HierPin b, Layer l, long width,
			long clear, long traceToPad) {
		if (a == null || b == null)
			return null;
		SingleLayerRouter.RouteInformation ri = new SingleLayerRouter.RouteInformation();
		ri.setConn(conn);
		ri.setNet(b.getSubstrateNetOrNull() != null ? b.getSubstrateNetOrNull() : a.getSubstrateNetOrNull());
		ri.setWidth(width);
		ri.setClear(clear);
		ri.setTraceToPad(traceToPad);
		ri.setPinExitLength(0L);
		ri.setFrom(Topstacle.fromDevicePathPort(a, l));
		ri.setTo(Topstacle.fromDevicePathPort(b, l));
		ARect fromShape = a.getSubstrateBounds(l);
		ARect toShape = b.getSubstrateBounds(l);
		if (fromShape == null || toShape == null) {
			ALog.logWarn("Connection %s -> %s has a pin without a shape on layer '%s'.", a, b, l.getName());
			return null;
		}
		ri.getFrom().setShape(fromShape);
		ri.getTo().setShape(toShape);
		return ri;
	}

	protected static int countFailures(List<SingleLayerRouter.RouteInformation> ris) {
		int n = 0;
		for (SingleLayerRouter.RouteInformation ri : ris)
			if (!ri.getSucess())
				n++;
		return n;
	}

	/**
	 * Routes toBeRouted on l, moving the failed routes first after each pass and keeping the
	 * order of the best pass; returns the failures of that pass.
	 */
	protected int routeLayer(ArrayList<SingleLayerRouter.RouteInformation> toBeRouted, Layer l, RuleSet rs,
			boolean makePretty) {
		PrettyRouter.clearAllPrettyRouters();
		PrettyRouter pr = PrettyRouter.getPrettyRouter(mRoutingPath.getDeviceTemplate(), l, true);
		ArrayList<Topstacle> obstacles = new ArrayList<>();
		RouterInterface.extractObstacles(obstacles, mRoutingPath, l);
		// extractObstacles takes the devices below an empty (template) path, not the template's
		// own pins: the bundle's contact pads
		Device inst = mRoutingPath.isEmpty() ? mRoutingPath.getDeviceTemplate().getAnInstance() : null;
		if (inst != null)
			for (PinTemplate pt : mRoutingPath.getDeviceTemplate().getPins()) {
				AGeom g = pt.getSubstrateShapeOnLayer(mRoutingPath, l);
				if (g == null)
					continue;
				Topstacle t = Topstacle.fromDevicePathPort(new HierPin(mRoutingPath, inst.getPin(pt)), l);
				t.setShape(g);
				obstacles.add(t);
			}
		pr.setDB(l.getDb());
		pr.setParent(mRoutingPath);
		pr.setLayer(l);
		pr.setObstacles(obstacles);
		if (rs != null) {
			pr.setAngle((Constraint.RouteAngle) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_ANGLE, l));
			pr.setFinishingFunction(
					(Constraint.FinishingFunction) RuleSetMgr.getConstraintValue(rs, Constraint.FINISHING_FUNCTION, l));
		}
		else
			pr.setAngle(Constraint.ROUTE_ANGLE.getDefault());
		pr.setRouteType(PrettyRouter.RouteType.RDL);
		pr.setToBeRouted(toBeRouted);

		int best = Integer.MAX_VALUE;
		ArrayList<SingleLayerRouter.RouteInformation> bestOrder = new ArrayList<>(toBeRouted);
		int bestPass = 0;
		int pass;
		for (pass = 1; pass <= MAX_PASS; pass++) {
			pr.globalRoute(true);
			int failures = countFailures(toBeRouted);
			ALog.logInfo("Layer %s pass %d: %d routes, %d failures", l.getName(), pass, toBeRouted.size(), failures);
			if (failures < best) {
				best = failures;
				bestOrder = new ArrayList<>(toBeRouted);
				bestPass = pass;
			}
			if (failures == 0 || pass == MAX_PASS)
				break;
			pr.clearRoutes();
			ArrayList<SingleLayerRouter.RouteInformation> next = new ArrayList<>();
			for (SingleLayerRouter.RouteInformation ri : toBeRouted)
				if (!ri.getSucess())
					next.add(ri);
			for (SingleLayerRouter.RouteInformation ri : toBeRouted)
				if (ri.getSucess())
					next.add(ri);
			toBeRouted = next;
			pr.setToBeRouted(toBeRouted);
		}
		if (bestPass != pass && best > 0) {
			pr.clearRoutes();
			toBeRouted = bestOrder;
			pr.setToBeRouted(toBeRouted);
			pr.globalRoute(true);
			best = countFailures(toBeRouted);
		}
		if (rs != null)
			for (SingleLayerRouter.RouteInformation ri : toBeRouted)
				if (ri.getSucess())
					RuleSetMgr.setMyRuleSet(rs, ri.getWire());
		if (makePretty)
			pr.detailRoute();
		return best;
	}
}
