/*
 * Builds and runs routing jobs for the scheduled connections of the personalities added with
 * addPersonality, on the die chosen by setDiePath. route gathers the usable connections and makes
 * or reuses a via at each end. Each connection becomes either one route on the primary layer or,
 * under a layer-use strategy other than JustPrimary, two legs: a secondary-layer leg from the IO
 * pad to a via near the bump, and a primary-layer leg from that via to the bump.
 * routeThisLayerIteratively routes one layer with a PrettyRouter over several passes, moving
 * failed routes to the front each time and keeping the best order, and routeTheseLayers feeds it
 * from a layer-to-connection map. The fields diePath and routeOnPath are shared state: setDiePath
 * must run first, and the via helpers overwrite diePath, which the router then receives as its
 * parent.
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
import com.velvevik.acl.db.std.Constraint.FinishingFunction;
import com.velvevik.acl.db.std.Constraint.LayerUseStrategy;
import com.velvevik.acl.db.std.Constraint.RouteAngle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DevicePathPortPair;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.router.PrettyRouter;
import com.velvevik.orbit.automation.router.PrettyRouter.RouteType;
import com.velvevik.orbit.automation.router.SingleLayerRouter;
import com.velvevik.orbit.automation.router.SingleLayerRouter.RouteInformation;
import com.velvevik.orbit.automation.router.Topstacle;
import com.velvevik.orbit.factory.RDLViaPlacementFactory;
import com.velvevik.orbit.factory.ViaFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Set;
import java.util.stream.Collectors;

public class PackageRouterInterface {

	public static void setViaStyle(int s) {
		viaStyle = s;
	}

	static int viaStyle;
	/**
	 * Keys are resolved with Personality.getByKeyStr and visited in insertion order by route and
	 * getViaStrategy; adding a key twice makes route collect that personality's connections twice.
	 */
	LinkedList<String> personalityKeys = new LinkedList<>();

	public void addPersonality(String key) {
		personalityKeys.add(key);
	}

	/**
	 * Both fields start as the same path in setDiePath. routeOnPath stays fixed and supplies the
	 * router's template and obstacles. diePath is rewritten by makeMainRDLVia and getOrMakeAVia to
	 * the lowest die of the last pin they handled, and that value is what the router gets as its
	 * parent.
	 */
	DevicePath diePath = null;
	DevicePath routeOnPath = null;

	/**
	 * Must be called before route, because routeThisLayerIteratively dereferences routeOnPath.
	 */
	public void setDiePath(String path) {
		diePath = DevicePath.fromString(OrbitIO.getCurDb(), path); // this sets the active die.. useful for a variety of
																	// functions below.
		routeOnPath = diePath;
	}

	/**
	 * Returns the strategy of the first qualifying connection, in personality order and then
	 * getSchedConns order. A connection qualifies when it has both ports, is not ignored by
	 * RouteQueue, and has a rule set on port A's pin. Later connections are never examined, and
	 * null comes back when none qualifies.
	 */
	protected Constraint.LayerUseStrategy getViaStrategy() {
		Db db = OrbitIO.getCurDb();
		for (String pString : personalityKeys) {
			Personality p = Personality.getByKeyStr(db, pString);

			// Unlike route, this copy is not sorted, so the first qualifying connection follows
			// the personality's own order.
			LinkedList<SchedConn> orderedConnections = new LinkedList<>();
			for (SchedConn sc : p.getSchedConns())
				orderedConnections.add(sc);

			for (SchedConn sc : orderedConnections) { // loop over my connections (assume no greaterthanone connections,
														// but that's ok, we wouldn't route them anyway.)
				if (sc.getPortA() == null || sc.getPortB() == null)
					continue;
				if (RouteQueue.getIgnore(sc))
					continue;

				RuleSet ruleSet = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());

				if (ruleSet == null)
					continue;

				// The value is cast directly, so the LAYER_USE_STRATEGY constraint must hold a
				// LayerUseStrategy or null.
				return ((Constraint.LayerUseStrategy) RuleSetMgr.getConstraintValue(ruleSet,
						Constraint.LAYER_USE_STRATEGY, null));

			}
		}
		return null;
	}

	public static int RDL_MAX_PASS = 10;

	public void route() {
		ArrayList<RouteInformation> secondaryLayerRoutes = new ArrayList<>();
		ArrayList<RouteInformation> primaryLayerRoutes = new ArrayList<>();
		RDLViaPlacementFactory rvpf = new RDLViaPlacementFactory();
		// The factory is kept and later handed to makeMainRDLVia, which uses it to place each
		// bump-side via.
		rvpf.start(); // now we nuke all of the vias connected to rdl, so that the routing happens from IO
						// pad directly

		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db);
		LinkedList<SchedConn> validSchedConn = new LinkedList<>();
		Substrate substrate = null;
		for (String pString : personalityKeys) {
			Personality p = Personality.getByKeyStr(db, pString);
			LinkedList<SchedConn> orderedConnections = new LinkedList<>();
			for (SchedConn sc : p.getSchedConns())
				orderedConnections.add(sc);

			// The sorted order becomes the initial order of the route lists that the passes in
			// routeThisLayerIteratively start from.
			java.util.Collections.sort(orderedConnections, new RouteQueue.SchedConnRouterSorter(false)); // reverse order!

			for (SchedConn sc : orderedConnections) { // loop over my connections (assume no greaterthanone connections,
														// but that's ok, we wouldn't route them anyway.)
				if (sc.getPortA() == null || sc.getPortB() == null)
					continue;
				if (RouteQueue.getIgnore(sc))
					continue;

				// Connections whose net is marked unused are dropped before any via is made for
				// them.
				if (sc.getHierPortA().getPinTemplate().getNet().isUnused())
					continue;

				RuleSet thisRs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());

				if (thisRs == null) // no rule set, don't worry about wiring it up
					continue;

				validSchedConn.add(sc);
				// The substrate of the first personality that contributes a valid connection is
				// used to rebase every connection below, including those of later personalities.
				if (substrate == null)
					substrate = p.getOwner().getSubstrate();
			}
		}
		int ith = 0;
		// These hold values from the last connection processed, with layers updated only when
		// non-null. The final routing calls use them for every route of a layer, so routes with
		// different rule sets all get the last one's angle and finishing function.
		RuleSet aRuleSet = null;
		Layer aPrimaryLayer = null;
		Layer aSecondaryLayer = null;
		for (SchedConn sc : validSchedConn) {
			++ith;
			// Only port A's device path is rebased relative to the substrate; port B is used as
			// given.
			HierPin relativeFrom = sc.getDPPA(); // get the map of the original
			DevicePath rPath = (DevicePath) relativeFrom.first;
			rPath = rPath.pathToParent(substrate);
			relativeFrom = new HierPin(rPath, relativeFrom.getPin());

			RuleSet mainRuleSet = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
			aRuleSet = mainRuleSet;

			Layer primaryLayer = ((Layer) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.ROUTE_LAYER, null));
			Layer secondaryLayer = ((Layer) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.SEC_ROUTE_LAYER, null));

			if (primaryLayer != null)
				aPrimaryLayer = primaryLayer; // get these from the .drc file. should make this smarter. assume a single
												// layer transition.
			if (secondaryLayer != null)
				aSecondaryLayer = secondaryLayer;

			Constraint.LayerUseStrategy lus = (LayerUseStrategy) RuleSetMgr
					.getConstraintValue(mainRuleSet, Constraint.LAYER_USE_STRATEGY, null);
			// A null strategy also falls to the else branch, so only a non-null strategy other
			// than JustPrimary splits the connection into two legs.
			if ((lus != null) && !lus.equals(Constraint.LayerUseStrategy.JustPrimary)) {

				// think about which port is the primary port. It doesn't matter, really.
				DevicePathPortPair dppp = new DevicePathPortPair(relativeFrom, sc.getDPPB());
				RouteInformation primaryRI = new RouteInformation();
				primaryRI.setRuleSet(mainRuleSet);
				AExpression expr = (AExpression) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_WIDTH,
						primaryLayer);
				// The WIRE_WIDTH constraint must exist for the layer, since expr is dereferenced;
				// its evaluated string is converted with the design unit.
				primaryRI.setWidth(unit.fromUserString((String) expr.evaluate()));

				// get secondary ri
				RouteInformation secondaryRI = new SingleLayerRouter.RouteInformation();
				secondaryRI.setRuleSet(mainRuleSet);
				expr = (AExpression) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_WIDTH, secondaryLayer);
				secondaryRI.setWidth(unit.fromUserString((String) expr.evaluate()));

				// The IO-pad end sits on the secondary layer: makeIoPadVia reuses the pad or an
				// existing via if either has a shape there, and otherwise creates a via.
				HierPin viaOnIOPad = makeIoPadVia(dppp.getDPPA(), secondaryLayer, secondaryRI.getWidth());

				secondaryRI.setFrom(Topstacle.fromDevicePathPort(viaOnIOPad, secondaryLayer));
				secondaryRI.getFrom().setShape(viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(secondaryLayer));

				// The bump-side via joins both legs, so it is sized for the wider one; for
				// example, widths 20 and 15 give 20.
				long maxWidth = Math.max(primaryRI.getWidth(), secondaryRI.getWidth());
				HierPin viaOnBump = makeMainRDLVia(rvpf, lus, dppp.getDPPB(), secondaryLayer, primaryLayer,
						dppp.getDPPA(), maxWidth); // this one should be assym if using double via.
				// No leg has been queued yet, so skipping here leaves the connection out of both
				// layers' routing.
				if (viaOnBump == null) {
					ALog.logWarn("Could not find a via location for " + sc.getPathA().toString() + " -> "
							+ sc.getPathB().toString());
					continue;
				}

				secondaryRI.setTo(Topstacle.fromDevicePathPort(viaOnBump, secondaryLayer));
				secondaryRI.getTo().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(secondaryLayer));
				secondaryRI.setClear((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_CLEAR,
						secondaryLayer));
				Long traceToPad = ((Long) RuleSetMgr.getConstraintValue(mainRuleSet,
						Constraint.DEF_TRACE_TO_BUMP_CLEAR, secondaryLayer));
				secondaryRI.setTraceToPad(traceToPad == null ? 0 : traceToPad); // assume zero if not defined.
				secondaryRI.setMaxWidth((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.MAX_WIRE_WIDTH,
						secondaryLayer));
				secondaryRI.setPinExitLength(0L);
				secondaryRI.setConn(sc);
				if (sc != null && RouteQueue.getIgnore(sc))
					secondaryRI.setIgnore(true);
				// Secondary and primary legs go into separate lists and are routed later as
				// separate layers.
				secondaryLayerRoutes.add(secondaryRI);

				// also route from via on bump to the bump.
				primaryRI.setFrom(Topstacle.fromDevicePathPort(viaOnBump, secondaryLayer));
				primaryRI.getFrom().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));
				HierPin theBump = dppp.getDPPB();
				primaryRI.setTo(Topstacle.fromDevicePathPort(theBump, primaryLayer));
				primaryRI.getTo().setShape(theBump.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));
				primaryRI.setClear((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_CLEAR,
						primaryLayer));
				traceToPad = ((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR,
						primaryLayer));
				primaryRI.setTraceToPad(traceToPad == null ? 0 : traceToPad); // assume zero if not defined.
				primaryRI.setMaxWidth((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.MAX_WIRE_WIDTH,
						primaryLayer));
				primaryRI.setPinExitLength(0L);
				primaryRI.setConn(sc);
				if (sc != null && RouteQueue.getIgnore(sc))
					primaryRI.setIgnore(true);
				primaryLayerRoutes.add(primaryRI);

			} else {

				// Single-layer case: both ends are resolved on the primary layer by getOrMakeAVia,
				// which also rewrites the diePath field for each pin.
				DevicePathPortPair dppp = new DevicePathPortPair(relativeFrom, sc.getDPPB());
				RouteInformation ri = new RouteInformation();

				ri.setRuleSet(mainRuleSet);
				AExpression expr = (AExpression) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_WIDTH,
						primaryLayer);

				ri.setWidth(unit.fromUserString((String) expr.evaluate()));
				HierPin viaOnIOPad = getOrMakeAVia(dppp.getDPPA(), primaryLayer, true, ri.getWidth());

				ri.setFrom(Topstacle.fromDevicePathPort(viaOnIOPad, primaryLayer));
				ri.getFrom().setShape(viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));

				HierPin viaOnBump = getOrMakeAVia(dppp.getDPPB(), primaryLayer, false, ri.getWidth());

				ri.setTo(Topstacle.fromDevicePathPort(viaOnBump, primaryLayer));
				ri.getTo().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(primaryLayer));
				ri.setClear((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.WIRE_CLEAR, primaryLayer));
				Long traceToPad = ((Long) RuleSetMgr.getConstraintValue(mainRuleSet,
						Constraint.DEF_TRACE_TO_BUMP_CLEAR, primaryLayer));
				ri.setTraceToPad(traceToPad == null ? 0 : traceToPad); // assume zero if not defined.
				ri.setMaxWidth((Long) RuleSetMgr.getConstraintValue(mainRuleSet, Constraint.MAX_WIRE_WIDTH,
						primaryLayer));
				ri.setPinExitLength(0L);
				ri.setConn(sc);
				if (sc != null && RouteQueue.getIgnore(sc))
					ri.setIgnore(true);
				primaryLayerRoutes.add(ri);

			}
		}

		// The primary layer is always routed first. The secondary layer is routed only if at least
		// one two-leg connection got a via near its bump.
		routeThisLayerIteratively(primaryLayerRoutes, aPrimaryLayer, aRuleSet);
		if (secondaryLayerRoutes.size() > 0)
			routeThisLayerIteratively(secondaryLayerRoutes, aSecondaryLayer, aRuleSet);

	}

	protected int failures(ArrayList<RouteInformation> ris) {
		// Counts routes whose success flag is false; an empty list gives 0.
		int failures = 0;
		for (RouteInformation ri : ris)
			if (!ri.getSucess())
				failures++;
		return failures;
	}

	/*
	 * Moves the failed routes to the front, keeping the relative order of both groups.
	 */
	protected ArrayList<RouteInformation> permuteFailures(ArrayList<RouteInformation> ris) {
		// Builds a new list and leaves ris unchanged; for example, [A ok, B failed, C ok, D
		// failed] becomes [B, D, A, C].
		ArrayList<RouteInformation> copy = new ArrayList<>();
		ArrayList<RouteInformation> permuted = new ArrayList<>();
		copy.addAll(ris);

		for (int i = 0; i < ris.size(); ++i) {
			RouteInformation ri = copy.get(i);
			if (!ri.getSucess())
				permuted.add(ri);
		}
		for (int i = 0; i < ris.size(); ++i) {
			RouteInformation ri = copy.get(i);
			if (ri.getSucess())
				permuted.add(ri);

		}

		return permuted;
	}

	/**
	 * For each layer key, builds one single-layer route per connection, rebasing port A to that
	 * layer's substrate and resolving both ends with getOrMakeAVia. The rule set of the last
	 * connection across all layers is then passed for every layer.
	 */
	protected void routeTheseLayers(AHashCollection<Layer, SchedConn> layerToSC) {
		// Collects, per connection, only the ends that resolved to a via instance rather than to
		// the original pin.
		AHashCollection<SchedConn, HierPin> schedConnToVias = new AHashCollection();
		Db db = OrbitIO.getCurDb();
		Unit unit = Design.getUnit(db);
		AHashArray<Layer, RouteInformation> layerToRI = new AHashArray();
		RuleSet aRuleSet = null;
		for (Layer l : layerToSC.keySet()) {
			for (SchedConn sc : (LinkedList<SchedConn>) (LinkedList) layerToSC.get(l)) {
				Substrate s = l.getSubstrate();
				HierPin relativeFrom = sc.getDPPA();
				DevicePath rPath = (DevicePath) relativeFrom.first;
				rPath = rPath.pathToParent(s);
				relativeFrom = new HierPin(rPath, relativeFrom.getPin());

				DevicePathPortPair dppp = new DevicePathPortPair(relativeFrom, sc.getDPPB());
				RouteInformation ri = new RouteInformation();
				RuleSet ruleSet = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
				ri.setRuleSet(ruleSet);
				aRuleSet = ruleSet;
				AExpression expr = (AExpression) RuleSetMgr.getConstraintValue(ruleSet, Constraint.WIRE_WIDTH, l);
				ri.setWidth(unit.fromUserString((String) expr.evaluate()));

				HierPin viaOnIOPad = getOrMakeAVia(dppp.getDPPA(), l, true, ri.getWidth());
				if (((PinInstance) (viaOnIOPad.second)).getType().equals(PinTemplate.Type.VIA))
					schedConnToVias.add(sc, viaOnIOPad);

				ri.setFrom(Topstacle.fromDevicePathPort(viaOnIOPad, l));
				ri.getFrom().setShape(viaOnIOPad.getPinTemplate().getBoundsOfLargestGeom(l));

				HierPin viaOnBump = getOrMakeAVia(dppp.getDPPB(), l, false, ri.getWidth());
				if (((PinInstance) (viaOnBump.second)).getType().equals(PinTemplate.Type.VIA))
					schedConnToVias.add(sc, viaOnBump);

				ri.setTo(Topstacle.fromDevicePathPort(viaOnBump, l));
				ri.getTo().setShape(viaOnBump.getPinTemplate().getBoundsOfLargestGeom(l));
				ri.setClear((Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.WIRE_CLEAR, l));
				Long traceToPad = ((Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.DEF_TRACE_TO_BUMP_CLEAR,
						l));
				ri.setTraceToPad(traceToPad == null ? 0 : traceToPad); // assume zero if not defined.
				ri.setMaxWidth((Long) RuleSetMgr.getConstraintValue(ruleSet, Constraint.MAX_WIRE_WIDTH, l));
				ri.setPinExitLength(0L);
				ri.setConn(sc);
				if (sc != null && RouteQueue.getIgnore(sc))
					ri.setIgnore(true);
				layerToRI.add(l, ri);
			}
		}

		// Layers are routed one after another, and each call begins with
		// PrettyRouter.clearAllPrettyRouters.
		for (Layer l : layerToRI.keySet())
			routeThisLayerIteratively((ArrayList) layerToRI.get(l), l, aRuleSet);
	}

	/**
	 * Orders routes by ascending length(); for example, lengths 300 and 120 put the 120 route
	 * first, and equal lengths compare as 0.
	 */
	public static class RISorter implements Comparator<RouteInformation> {
		@Override
		public int compare(RouteInformation rI0, RouteInformation rI1) {
			return Long.compare(rI0.length(), rI1.length());

		}
	}

	/**
	 *
	 * @param toBeRouted
	 *            : the routes will hopefully be placed on l
	 * @param l
	 * @return the number of failures.
	 */
	protected int routeThisLayerIteratively(ArrayList<RouteInformation> toBeRouted, Layer l, RuleSet aRuleSet) {
		Db db = l.getDb();
		PrettyRouter.clearAllPrettyRouters();

		// The router is built for the template at the end of routeOnPath, so setDiePath must have
		// run.
		PrettyRouter pr = PrettyRouter.getPrettyRouter(routeOnPath.getLast().getTemplate(), l, true);

		ArrayList<Topstacle> obstacles = new ArrayList<>();
		RouterInterface.extractObstacles(obstacles, routeOnPath, l);

		pr.setDB(db);
		// diePath is whatever the via helpers last left in the field, which need not be the path
		// given to setDiePath.
		pr.setParent(diePath);
		pr.setLayer(l);
		pr.setObstacles(obstacles);
		pr.debugView();
		pr.setToBeRouted(toBeRouted);

		// Angle and finishing function come from the single rule set passed in and apply to every
		// route on this layer.
		RouteAngle angle = ((RouteAngle) RuleSetMgr.getConstraintValue(aRuleSet, Constraint.ROUTE_ANGLE, l));
		FinishingFunction ff = ((FinishingFunction) RuleSetMgr.getConstraintValue(aRuleSet,
				Constraint.FINISHING_FUNCTION, l));

		pr.setAngle(angle);
		pr.setFinishingFunction(ff);
		pr.setRouteType(RouteType.RDL);

		Integer failures = null;
		Integer bestFailures = null;
		int bestPass = 0;
		ArrayList<RouteInformation> bestOrder = new ArrayList<>();

		int pass = 1;
		Stopwatch stopWatch = new Stopwatch();
		// The first pass always runs because failures starts null; more passes follow while
		// failures remain and pass is at most RDL_MAX_PASS.
		while ((failures == null) || ((failures > 0) && (pass <= RDL_MAX_PASS))) {

			pr.globalRoute(true);
			failures = failures(toBeRouted);

			// remember the best.
			if ((bestFailures == null) || (failures < bestFailures)) {
				bestFailures = failures;
				bestOrder.clear();
				bestOrder.addAll(toBeRouted);
				bestPass = pass;
			}

			ALog.logInfo("Layer: " + l.getName() + " Route Pass " + pass + " Attempted: " + toBeRouted.size()
					+ " Failures: " + failures);

			// Routes are cleared and reordered only when another pass will follow, so after the
			// last pass the router still holds that pass's routes.
			if ((failures > 0) && (pass + 1 <= RDL_MAX_PASS)) {
				pr.clearRoutes();
				toBeRouted = permuteFailures(toBeRouted);
				pr.setToBeRouted(toBeRouted);
			}
			++pass;
		}

		// The best order is routed again only when failures remain and the best pass was not the
		// last one. For example, with RDL_MAX_PASS 10 and failure counts of 3, then 1, then 2 for
		// passes 3 to 10, the loop exits with pass 11; bestPass is 2, so pass 2's order is routed
		// again.
		if ((bestFailures > 0) && ((pass - 1) != bestPass)) // if I present failures, re-rout the best, otherwise why
															// bother.
		{
			pr.clearRoutes();
			ALog.logInfo("Returning to pass " + bestPass);
			toBeRouted = bestOrder;
			pr.setToBeRouted(toBeRouted);
			pr.globalRoute(true);

			failures = failures(toBeRouted);

			pass = bestPass;
			ALog.logInfo("Layer: " + l.getName() + " Route Pass " + pass + " Attempted: " + toBeRouted.size()
					+ " Failures: " + failures);
		}

		// Detailed routing runs once, on whichever global result the router now holds.
		pr.detailRoute();

		// this is more for later. it would be smart to get the uncrossings and etc here.

		int i = 0;
		// Each connection's RouteQueue priority becomes its index in the final order, starting at
		// 0.
		for (RouteInformation ri : toBeRouted)
			RouteQueue.setPriority((SchedConn) ri.getConn(), i++);

		Selection selection = Design.getSelection(db);
		Selection.clearSelection();

		UserCommands.removeConnections();
		// Failed routes become Connections between the owners of their from and to topstacles and
		// are added to the cleared selection; successful routes have their rule set attached to
		// the routed wire instead.
		for (RouteInformation ri : toBeRouted) {
			if (!ri.getSucess()) {

				Connection c = Connection.create(db, (HierPin) ri.getFrom().getOwner(),
						(HierPin) ri.getTo().getOwner());
				selection.add(c);
				++failures; // this ensures that we have an accurate failure count, even if the wire routed on mu.
			} else {
				RuleSetMgr.setMyRuleSet(ri.getRuleSet(), ri.getWire()); // don't create a missing connection.
			}
		}

		double totalLength = 0;
		{
			// Sums each successful wire's path length after passing it through
			// Design.micronToInternal.
			for (RouteInformation ri : toBeRouted) {
				if (ri.getSucess())
					totalLength += Design.micronToInternal(db, ri.getWire().getPath().getLength());
			}
		}
		ALog.logInfo("Total Trace Length: " + totalLength);

		// The stopwatch covers everything from just before the first pass through detailed routing
		// and result recording.
		stopWatch.stop();
		ALog.logInfo("Route time: " + stopWatch.formatTime(stopWatch.elapsed()));
		OrbitIO.getApp().refreshCurrentView(true);

		return failures;
	}

	/*
	 * better be the one that it is connected to. could be an argument about a strateg later on.
	 */
	public static HierPin makeIoPadVia(HierPin pin, Layer l, Long defaultWidth) {
		// There are three cases. With no external child and no shape on l, a via is made under the
		// pad's lowest die and linked as the child. With no external child but a shape on l, the
		// pad itself is returned. With an existing child, that child is returned if it has a shape
		// on l; otherwise a new via is made and linked. The method is static and uses a local die
		// path, so the diePath field is untouched.
		PinInstance pinInstance = (PinInstance) (pin.second);
		DevicePath devicePath = (DevicePath) pin.first;
		DevicePath diePath = devicePath.pathToLowestDie();
		if (pinInstance.getFirstExternallyConnected() == null) { // must not have a via already connected
			if (!pinInstance.hasShapeOnLayer(l)) {
				HierPin dppIOPad = new HierPin(devicePath, pinInstance); // make it relative to the die path.
				HierPin via = ViaFactory.instantiateAVia(diePath, dppIOPad, l, null, null, defaultWidth);
				pinInstance.setChildExternallyConnected(via.getPin());
				return via;
			}

			HierPin dppIOPad = new HierPin(devicePath, pinInstance); // make it relative to the die path.
			return dppIOPad;
		} else {
			HierPin via = new HierPin(diePath, ((PinInstance) (pin.second)).getFirstExternallyConnected());
			if (((PinInstance) (via.second)).hasShapeOnLayer(l)) {
				return via;
			} else {
				HierPin dppIOPad = new HierPin(devicePath, pinInstance); // make it relative to the die path.
				via = ViaFactory.instantiateAVia(diePath, dppIOPad, l, null, null, defaultWidth);
				pinInstance.setChildExternallyConnected(via.getPin());
				return via;
			}
		}
	}

	/**
	 * Returns a via joining pLayer and sLayer for the bump. An existing external child that
	 * already uses both layers is reused. Otherwise a new via is made, placed by
	 * rvpf.findRDLViaLoc relative to the bump and ioPort with a fixed 4.0 micron argument, and
	 * linked as the bump's child. Returns null when no location is found.
	 */
	protected HierPin makeMainRDLVia(RDLViaPlacementFactory rvpf, Constraint.LayerUseStrategy vs, HierPin bump,
			Layer sLayer, Layer pLayer, HierPin ioPort, long defaultWidth) {
		PinInstance pinInstance = (PinInstance) (bump.second);
		DevicePath devicePath = (DevicePath) bump.first; // this is not going to return the die_path. think about this.
															// In fact it is the path to the other side, which should
															// be the die.
		diePath = devicePath.pathToLowestDie();
		PinInstance pi = ((PinInstance) (bump.second)).getFirstExternallyConnected();
		if (pi != null) {
			Set<Layer> ls = (Set<Layer>) pi.getLayersInUse().collect(Collectors.toSet()); // that had a via
			// The existing child must use both layers; one that touches only one of them is not
			// reused, and a new via is built.
			if (ls.contains(sLayer) && ls.contains(pLayer))
				return new HierPin(diePath, pi);
		}

		HierPin dppBumpPad = new HierPin(devicePath, pinInstance);
		HierPin via = ViaFactory.instantiateAVia(diePath, dppBumpPad, pLayer, sLayer, null, defaultWidth);

		// now we find a location to put the via.
		PinTemplate viaTemplate = via.getPinTemplate();
		APoint2D bumpLoc = rvpf.findRDLViaLoc(via, bump, ioPort, Design.micronToInternal(pinInstance.getDb(), 4.0)); // hard
																														// coded
																														// value.
		if (bumpLoc == null)
			return null;

		// The location goes on the via's template before linking, and the returned HierPin is read
		// back from the bump's first external child under diePath.
		viaTemplate.setLoc(bumpLoc);
		pinInstance.setChildExternallyConnected(via.getPin());
		via = new HierPin(diePath, ((PinInstance) (bump.second)).getFirstExternallyConnected());
		return via; // via's out of dppBUMP
	}

	/**
	 * Unlike makeIoPadVia, an existing external child is returned whatever layers it has. A via is
	 * made only when the pin has neither a child nor a shape on l, and the pin itself comes back
	 * only when it has a shape on l and no child. Overwrites the diePath field.
	 */
	protected HierPin getOrMakeAVia(HierPin pin, Layer l, boolean forIOpad, Long defaultWidth) {
		PinInstance pinInstance = (PinInstance) (pin.second);
		DevicePath devicePath = (DevicePath) pin.first;
		diePath = devicePath.pathToLowestDie();

		if (pinInstance.getFirstExternallyConnected() == null) { // must not have a via already connected
			if (!pinInstance.hasShapeOnLayer(l)) {
				HierPin dppIOPad = new HierPin(devicePath, pinInstance); // make it relative to the die path.
				HierPin via = ViaFactory.instantiateAVia(diePath, dppIOPad, l, null, null, defaultWidth);
				pinInstance.setChildExternallyConnected(via.getPin());
			}
		}
		if (pinInstance.getFirstExternallyConnected() != null) {
			HierPin via = new HierPin(diePath, ((PinInstance) (pin.second)).getFirstExternallyConnected());
			return via;
		} else {
			return pin;
		}
	}

}
