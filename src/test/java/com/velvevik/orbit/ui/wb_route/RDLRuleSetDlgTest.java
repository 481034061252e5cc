/*
 * Drives rule-set changes only through Cp.exec script strings, the statements the dialog issues,
 * and reads the results back in Java with RuleSetMgr.getConstraintValue. The order follows the
 * dialog: create and fetch the set, write a clearance, clear all constraints and confirm it is
 * gone, clear route layers, then set both route layers and the width and clearance for layer Top.
 * The script variable rs is assigned in one exec and read in later ones, so the calls rely on a
 * shared interpreter state.
 */
package com.velvevik.orbit.ui.wb_route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.TestApp;

//!
//! "Manage RDL Rule Sets", OK in create mode: the statements the dialog issues make the rule set,
//! clear it, and set its route layers and the per-layer width and clearance.
//!
public class RDLRuleSetDlgTest {

	@Test
	void createRuleSetWithLayerRules() {
		Substrate s = Substrate.create(TestApp.design(), "Sub");
		Layer top = Layer.create(s, "Top");
		String sk = s.getKeyStr();
		// The set is created under the substrate's key string; the Java RuleSet.get below must
		// find the same object.
		Cp.exec("com.velvevik.acl.db.std.RuleSet.create (\"%s\", \"%s\");", "RS1", sk);
		Cp.exec("rs = com.velvevik.acl.db.std.RuleSet.get (\"%s\", \"%s\");", "RS1", sk);
		RuleSet rs = RuleSet.get("RS1", sk);
		// The (Long) cast in the script makes the clearance a Long, matching the 8000L compared at
		// the end.
		Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", (Long) %dL)", rs.getKeyStr(),
				"WireClear", top.getKeyStr(), 7000L);
		Cp.exec("rs.clearConstraints();");
		// Proves clearConstraints removed the 7000 clearance written just before.
		assertNull(RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_CLEAR, top));
		Cp.exec("com.velvevik.orbit.RuleSetMgr.clrRoutingLayers(rs);");
		// Layer-independent constraints pass null for the layer and give the layer by its key
		// string as the value.
		Cp.exec("com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", rs.getKeyStr(), "RouteLayer", top.getKeyStr());
		Cp.exec("com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", rs.getKeyStr(), "SecRouteLayer", top.getKeyStr());
		// The width is written as the string "12", which is why it is compared through toString.
		Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")", rs.getKeyStr(), "WireWidth", top.getKeyStr(), "12");
		Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", (Long) %dL)", rs.getKeyStr(),
				"WireClear", top.getKeyStr(), 8000L);
		assertEquals(top, RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null));
		assertEquals(top, RuleSetMgr.getConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, null));
		assertEquals("12", RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_WIDTH, top).toString());
		assertEquals(8000L, RuleSetMgr.getConstraintValue(rs, Constraint.WIRE_CLEAR, top));
	}
}
