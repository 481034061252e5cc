package com.velvevik.orbit.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.TestApp;

//!
//! "Auto Bundle between (2)": ten nets joining two dies of a package (at least the minimum of 8
//! rats) become one bundle holding all ten connections in order with uncrossed rakes, and one
//! undo removes it. "Edit Rake Pattern" with Rake Center moves the bundle's end to its rake.
//! "Swap Fix-Free End" makes U2's pins the fixed ends and runs the path the other way.
//!
public class AutoBundleNetEngineTest {

	@TempDir
	Path mDir;

	//! a package with two dies whose pins 1-10 are joined pin by pin, bundled by the context-menu
	//! action "Auto Bundle between (2)"
	Bundle autoBundle(Db db) throws Exception {
		return autoBundle(db, null);
	}

	//! as above; with a layer the dies sit in the package's substrate with their pads on that layer
	Bundle autoBundle(Db db, String layer) throws Exception {
		StringBuilder csv = new StringBuilder("PIN_NAME,PIN_NUMBER,X,Y,NET_NAME\n");
		for (int i = 1; i <= 10; i++) {
			csv.append(String.format("P%d,%d,%d,0,S%d%n", i, i, (i - 1) * 50, i));
		}
		Path pins = mDir.resolve("pins10.csv");
		Files.writeString(pins, csv);
		Cp.exec("_deviceFactory = com.velvevik.orbit.factory.DeviceFactory.create(curDb())");
		Cp.exec("_deviceFactory.setSubstrateName(\"PkgSub\")");
		Cp.exec("_deviceFactory.setWidth(%dL)", 3000000L);
		Cp.exec("_deviceFactory.setHeight(%dL)", 3000000L);
		Cp.exec("_deviceFactory.createDevice(\"PkgT\", \"P1\", DeviceTemplate.Type.PACKAGE)");
		Cp.exec("unset(\"_deviceFactory\")");
		Device u1 = TestApp.makeDevice("DieA", "U1", layer == null ? "SubA" : "P1_Substrate", "DIE", pins.toString(), layer);
		Device u2 = TestApp.makeDevice("DieB", "U2", layer == null ? "SubB" : "P1_Substrate", "DIE", pins.toString(), layer);
		for (String u : new String[] { "U1", "U2" }) {
			Cp.exec("com.velvevik.orbit.cmd.DeviceCommands.moveDeviceToNewParent(curDb(), %s, %s)",
					"DevicePath.fromString(curDb(), \"" + u + "\")", "DevicePath.fromString(curDb(), \"P1\")");
		}
		Cp.exec("UserCommands.moveDevice(\"P1/U1\", -1000000L, -1000000L)");
		Cp.exec("UserCommands.moveDevice(\"P1/U2\", 500000L, 800000L)");
		for (int i = 1; i <= 10; i++) {
			Cp.exec("com.velvevik.orbit.cmd.NetCmd.connect(\"P1/U1\", \"%d\", \"P1/U2\", \"%d\", \"S%d\")", i, i, i);
		}
		Cp.exec("UserCommands.createConnections();");

		int made = AutoBundleNetUI.go(u1.getKeyStr(), u2.getKeyStr());
		assertEquals(1, made);
		return db.getObjects(Bundle.class).next();
	}

	@Test
	void bundleBetweenTwoDies() throws Exception {
		Db db = TestApp.design();
		Bundle b = autoBundle(db);
		assertEquals(10, b.getSchedConnCount());
		// the best rake leaves no crossing at either end; every connection has its own place
		assertEquals(0, b.crosses(true));
		assertEquals(0, b.crosses(false));
		assertEquals(10, b.getSchedConn().stream().map(sc -> sc.getOrder()).distinct().count());
		db.getHistory().undo();
		assertEquals(0, db.getDbClass(Bundle.class).getInstanceCount());
	}

	@Test
	void swapFixAndFreeEnd() throws Exception {
		Db db = TestApp.design();
		Bundle b = autoBundle(db);
		com.velvevik.acl.geom.APoint2D end = b.getPath().getLastPoint();
		Cp.exec("Bundle.swapSide(curDb(), \"%s\")", b.getKeyStr());
		assertEquals(end, b.getPath().getFirstPoint());
		for (com.velvevik.acl.db.std.SchedConn sc : b.getSchedConn()) {
			assertEquals("U2", sc.getDPPA().getPath().getLast().getName());
			assertEquals("U1", sc.getDPPB().getPath().getLast().getName());
		}
	}

	@Test
	void rakeFreeEndOnRakeCenter() throws Exception {
		Db db = TestApp.design();
		Bundle b = autoBundle(db);
		Cp.exec("com.velvevik.orbit.automation.router.BundleRakeFactory.rake(OrbitIO.getCurDb(), \"%s\", %b, \"%s\", %b, \"%s\")",
				b.getKeyStr(), false, "Left Side", false, "Rake Center");
		java.util.List<com.velvevik.acl.geom.APoint2D> rake = b.getRakePattern(false);
		assertEquals(10, rake.size());
		long x = 0, y = 0;
		for (com.velvevik.acl.geom.APoint2D p : rake) {
			x += p.getX();
			y += p.getY();
		}
		// the free end moves from the path's corner to the middle of the rake in front of die U2
		assertEquals(new com.velvevik.acl.geom.APoint2D(x / 10, y / 10), b.getPath().getLastPoint());
		assertEquals(new com.velvevik.acl.geom.APoint2D(725000, 800000), b.getPath().getLastPoint());
	}

	//! Route Queue "Optimize" without swapping: die pins and contact pads pair by their package net
	@Test
	void optimizeWithoutSwap() throws Exception {
		Db db = TestApp.design();
		Bundle b = autoBundle(db, "Top");
		Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(),  \"%s\", %b, false);", b.getKeyStr(), true);
		String pk = b.getRouteGroup().getKeyStr();
		Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.updateBundleRouteContacts (\"%s\", %b, \"%s\");", b.getKeyStr(), true, pk);
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRoutePersonalizerHash (OrbitIO.getCurDb().getByKeyStr(Personality.class, \"%s\"), new com.velvevik.orbit.ui.wb_route.DieEscapePersonalizer());", pk);
		java.util.List<com.velvevik.acl.db.std.SchedConn> before = com.velvevik.acl.AUtil.linkedList(b.getRouteGroup().getSchedConns());
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.optimizeWithoutSwap (\"%s\");", pk);
		assertEquals(10, b.getRouteGroup().getSchedConnCount());
		for (com.velvevik.acl.db.std.SchedConn sc : b.getRouteGroup().getSchedConns()) {
			org.junit.jupiter.api.Assertions.assertFalse(before.contains(sc));
			assertEquals(sc.getHierPortA().getSubstrateNet(), sc.getHierPortB().getSubstrateNet());
		}
	}

	//! Route Queue "Feasibility Route" of the fixed side, with a rule set routing 10 um wires on Top
	@Test
	void feasibilityRouteFixedSide() throws Exception {
		Db db = TestApp.design();
		Bundle b = autoBundle(db, "Top");
		for (int i = 0; i < 2; i++) { // a second use keeps the queue
			Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(),  \"%s\", %b, false);", b.getKeyStr(), true);
		}
		assertEquals(10, b.getRouteGroup().getSchedConnCount());
		String pk = b.getRouteGroup().getKeyStr();
		com.velvevik.acl.db.std.Layer top = b.getRouteGroup().getSchedConns().iterator().next().getDPPB().getPinTemplate().getSubstrate().getLayer("Top");
		Cp.exec("com.velvevik.acl.db.std.RuleSet.create (\"%s\", \"%s\");", "RS1", top.getSubstrate().getKeyStr());
		String rs = top.getSubstrate().getKeyStr() + "|||RS1";
		Cp.exec("com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", null, \"%s\");", rs, "RouteLayer", top.getKeyStr());
		Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")", rs, "WireWidth", top.getKeyStr(), "10");
		Cp.exec("cstr = com.velvevik.orbit.RuleSetMgr.setConstraintValue(\"%s\", \"%s\", \"%s\", (Long) %dL)", rs, "WireClear", top.getKeyStr(), 10000L);
		for (com.velvevik.acl.db.std.SchedConn sc : b.getRouteGroup().getSchedConns()) {
			Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");", rs, sc.getHierPortA().getPin().getKeyStr());
		}
		// the button's statements
		Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.unRouteRDLPersonality(\"%s\", %b );", pk, false);
		Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.updateBundleRouteContacts (\"%s\", %b, \"%s\");", b.getKeyStr(), true, pk);
		Cp.exec("router =  new com.velvevik.orbit.ui.wb_route.BundleEscapeInterface ();");
		Cp.exec("router.addPersonality (\"%s\");", pk);
		Cp.exec("router.setRoutingPath (\"%s\");", new com.velvevik.orbit.DevicePath(
				com.velvevik.acl.db.std.SchedConn.getADevicePath(b.getRouteGroup()).getDeviceTemplate()).escapedString());
		assertEquals(0, Cp.exec("router.route();"));
		assertEquals(10, db.getObjects(com.velvevik.acl.db.std.Wire.class).size());
		// the queue finds each connection's wire
		assertEquals(1, com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.getRoutes(b.getRouteGroup().getSchedConns().iterator().next()).size());
	}
}
