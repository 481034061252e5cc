package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.automation.router.BundleRoutePrep;

import java.awt.Color;
import java.util.HashMap;

/**
 * Sweeps a bundle for routability, and predicts the optimal setting for the nominal routing value
 */
public class BundleRouteSweep {

	/**
	 * States of the width search in sweep.
	 */
	public enum SweepState { Increasing, GoingBack, AllDone }
	
	/**
	 * Binary search for the maximum routable trace width
	 * @param path A device path to the shapes to sweep for
	 * @param bundle The bundle whose routability is tested
	 * @param ruleName The name of the rule to create and use to test routability
	 * @param isFixed Whether the bond wires should have fixed routing, or whether or not
	 * free routing should be allowed.
	 * @param min The minimum value to try
	 * @param max The maximum value to try
	 * @param incr Step size (not used by the search)
	 * @param topLayer True for the top layer, false otherwise
	 * @return The maximum value found that yielded 100% routability
	 */
	public double sweep(DevicePath path, Bundle bundle, String ruleName, boolean isFixed,
			Double min, Double max, Double incr, boolean topLayer) {
		
		//Prepare for routing, making our personalities and such.
		BundleRoutePrep.prepareForRouting(bundle.getDb(), bundle.getKeyStr(), isFixed, false);

		// The fixed or free route group is chosen by isFixed. Its SchedConns are the ones tested.
		Personality personality=null;

		if(isFixed) {
			personality=bundle.getRouteGroup();
		}
		else {
			personality=bundle.getRouteGroupFree();
		}

		DeviceTemplate dt = bundle.getTemplate();
		Substrate s = dt.getSubstrate();
		// An existing rule set with this name on the substrate is reused. Otherwise a new one is
		// created and colored blue.
		RuleSet rs = RuleSet.get(ruleName, s.getKeyStr());

		if(RuleSet.get(ruleName, s.getKeyStr()) == null) {
			rs = RuleSet.create(ruleName, s.getKeyStr());
			rs.setColor(Color.blue);
		}

		Layer l = s.getTopLayer();
		if(!topLayer) {
			l = s.getBottomLayer();
		}

		//Set up rules and get predictions
		addRulesToObjects(rs, personality);
		// The search starts by routing at min itself.
		SweepState sweepState=SweepState.Increasing;
		double nom = min;

		while(true) {
			// Rules are rewritten on every pass, so each route uses the current nom.
			setRules(rs, l, nom);

			//Route with rules
			int failures = routeWithRules(personality, path);

			if(sweepState.equals(SweepState.GoingBack)) {
				//Return our result
				return nom;
			}
			
			//Determine next step
			if(failures == 0) {
				min = nom;
			}
			else {
				max = nom;
			}
			
			// This is a midpoint rounded down to an integer. Example: min 10, max 20. 10 routes,
			// so the next try is 15. 15 fails, so 12. 12 routes, so 13. 13 routes, so 14. 14
			// fails, so max becomes 14 and the midpoint is 13. 13 equals min, so 13 is returned.
			double newNom = min + (max - min) / 2.0;
			
			//Round down to nearest integer value
			newNom = Math.floor(newNom);
			
			//Continue or exit sweep
			if (newNom == nom || newNom == min.doubleValue()) {
				// Stops once the midpoint can no longer move. max itself is never routed, so with
				// min below max the result is at most max minus 1.
				return min;
			}

			nom = newNom;
		}
	}

	/**
	 * Routes the personality, and returns the number of routing failures.
	 * @param p The wireBond personality
	 * @param path A device path to be passed to the router
	 * @return The number of failures
	 */
	protected int routeWithRules(Personality p, DevicePath path) {
		// The personality is unrouted first, so every attempt starts from an unrouted state.
		WbFcFeasibilityUI.unRouteRDLPersonality(p.getKeyStr(), true);

		BundleEscapeInterface router = new BundleEscapeInterface();
		router.addPersonality(p.getKeyStr());
		router.setRoutingPath(path.escapedString());

		int failures = router.route(false);

		return failures;
	}

	/**
	 * Sets the rules with a given nominal value
	 */
	protected void setRules(RuleSet rs, Layer l, Double nom) {
		// nom is in user units. The two clearance values are passed through unit.fromUser.
		Unit unit = Design.getUnit(rs.getDb());

		RuleSetMgr.setConstraintValue(rs, Constraint.ROUTE_LAYER, null, l);

		RuleSetMgr.setConstraintValue(rs, Constraint.WIRE_WIDTH, null, nom);
		RuleSetMgr.setConstraintValue(rs, Constraint.WIRE_CLEAR, null, unit.fromUser(nom));
		RuleSetMgr.setConstraintValue(rs, Constraint.DEF_TRACE_TO_BUMP_CLEAR, null, unit.fromUser(nom));

		RuleSetMgr.setConstraintValue(rs, Constraint.PADSTACK, l, "Default");

		// All routing layers are cleared before one is added, so routing is confined to layer l.
		RuleSetMgr.clrRoutingLayers(rs);
		RuleSetMgr.addRoutingLayer(rs, l);
	}

	/**
	 * Adds the ruleset rs to all SchedConns in p
	 */
	protected void addRulesToObjects(RuleSet rs, Personality p) {
		// Only connections whose A-side port is complete are added, keyed by that port's pin.
		for (SchedConn scto : p.getSchedConns()) {
			if (scto.getHierPortA().complete()) {
				RouteQueue.addToRuleSet(rs.getKeyStr(), scto.getHierPortA().getPin().getKeyStr());
			}
		}
	}

	/**
	 * This is for testing purposes; it takes a device path string, sweeps every valid
	 * bundle of that device for the maximum fixed and free trace width it can route,
	 * and logs the results.
	 * @param pathString
	 */
	public static void testMe(String pathString) {
		// The fixed search spans 10 to 20 and the free search spans 10 to 200, both on the top
		// layer. Log order follows HashMap iteration, which is unspecified.
		Db db = OrbitIO.getCurDb();

		DevicePath dp = DevicePath.fromString(db, pathString);

		if(dp == null) {
			ALog.logError("'%s' is not a valid device path", pathString);
			return;
		}

		HashMap < Bundle, APair < Double, Double >> max = new HashMap < Bundle, APair < Double, Double >> ();

		BundleRouteSweep brs1 = new BundleRouteSweep();

		for (Bundle b: dp.getDeviceTemplate().getBundles()) {
			// Bundles that fail validate are neither swept nor logged.
			if(!b.validate()) continue;

			double fixed = brs1.sweep(dp, b, b.getName() + "_fixed", true, 10d, 20d, 1.d, true);
			double free = brs1.sweep(dp, b, b.getName() + "_free", false, 10d, 200d, 1.d, true);

			max.put(b, new APair < Double, Double > (fixed, free));
		}

		// The view is refreshed once, after all sweeps have run.
		OrbitIO.getApp().refreshCurrentView(false);

		for (Bundle b: max.keySet()) {
			APair < Double, Double > fixedFree = max.get(b);

			ALog.logInfo("Bundle: " + b.getName() + " Fixed: " + fixedFree.first.toString() + " Free: " + fixedFree.second.toString());
		}
	}
}
