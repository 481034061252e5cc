/*
 * Runs two RouterInterface commands through Cp.exec and checks the database afterwards. The first
 * builds one wire in the package template of U1 from pin 1 to pin 4 and expects
 * turnRoutesToSelectedConnections to replace it with one connection between those pins of U1,
 * which is also selected. The second nests die U1 in package P1, ties its two pins to the package
 * Bump pins, puts them in a flip-chip personality with a route layer, width and clearance, and
 * expects routeFCGroup to make one wire per bump on that layer and net.
 */
package com.velvevik.orbit.ui.wb_route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;
import com.velvevik.orbit.cmd.WireCommands;

//!
//! "Remove wires" of the route connection dialog: the wires of the substrate device's template
//! become connections between the device's pins, and those connections are selected.
//!
public class RouterInterfaceRemoveWiresTest {

	@Test
	void wiresOfTheSubstrateBecomeSelectedConnections() {
		Db db = TestApp.design();
		// The pin table from TestApp.pinCsv must contain pins named 1 and 4, which the wire ends
		// use below.
		Device u1 = TestApp.makeDevice("PkgT", "U1", "Sub1", "PACKAGE", TestApp.pinCsv());
		DeviceTemplate pkg = u1.getTemplate();
		Wire w = WireCommands.createWire(db, pkg.getKeyStr(), "N1", "Top");
		// Two points give a straight vertical wire from y 0 to 100000.
		WireCommands.addWirePoint(w, 0, 0);
		WireCommands.addWirePoint(w, 0, 100000);
		w.setPortA(pkg.getPinByName("1"));
		w.setPortB(pkg.getPinByName("4"));

		DevicePath dp = DevicePath.fromString(db, "U1");
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface." + "turnRoutesToSelectedConnections(\"%s\");", dp);

		// Counts wires in the whole database, so the wire must be removed, not only hidden from
		// the template.
		assertEquals(0, AUtil.linkedList(db.getObjects(Wire.class)).size());
		java.util.List<Connection> conns = AUtil.linkedList(db.getObjects(Connection.class));
		assertEquals(1, conns.size());
		String ends = conns.get(0).getDPPA() + " " + conns.get(0).getDPPB();
		// The A end must be pin 1 and the B end pin 4, the same order as the wire's ports, each
		// given as a path from U1 to the template pin.
		assertTrue(ends.startsWith("U1:") && ends.contains("PkgT|1 U1:") && ends.endsWith("PkgT|4"), ends);
		assertEquals(1, AUtil.linkedList(Design.getSelection(db).get(Connection.class)).size());
	}

	//! "Route Me" of a flip-chip group: each bump of the die is routed on the group's route layer
	//! from the package's "Bump" pin on its net to the other package pin on that net
	@Test
	void routeFlipChipGroup() throws Exception {
		Db db = TestApp.design();
		java.nio.file.Path pk = java.nio.file.Files.createTempFile("pk", ".csv");
		// Each net has one Bump pin at y 0 and one Ball pin at y -1500, so each bump has exactly
		// one other pin to route to.
		java.nio.file.Files.writeString(pk, "PIN_NAME,PIN_NUMBER,X,Y,NET_NAME\nBump1,Bump1,0,0,N1\n"
				+ "Bump2,Bump2,200,0,N2\nBall1,Ball1,0,-1500,N1\nBall2,Ball2,400,-1500,N2\n");
		Device p1 = TestApp.makeDevice("PkgT", "P1", "PkgSub", "PACKAGE", pk.toString(), "Top");
		java.nio.file.Path die = java.nio.file.Files.createTempFile("die", ".csv");
		// The die pins are numbered 1 and 2; the NetCmd.connect calls refer to them by those
		// numbers.
		java.nio.file.Files.writeString(die, "PIN_NAME,PIN_NUMBER,X,Y,NET_NAME\nD1,1,0,0,A1\nD2,2,200,0,A2\n");
		Device u1 = TestApp.makeDevice("DieA", "U1", "DieSub", "DIE", die.toString(), "Top");
		// After the move the die's path is P1/U1, the path the connect calls use.
		Cp.exec("com.velvevik.orbit.cmd.DeviceCommands.moveDeviceToNewParent(curDb(), DevicePath.fromString(curDb(), \"U1\"), DevicePath.fromString(curDb(), \"P1\"))");
		Cp.exec("com.velvevik.orbit.cmd.NetCmd.connect(\"P1/U1\", \"1\", \"P1\", \"Bump1\", \"N1\")");
		Cp.exec("com.velvevik.orbit.cmd.NetCmd.connect(\"P1/U1\", \"2\", \"P1\", \"Bump2\", \"N2\")");
		com.velvevik.acl.db.std.Personality p = com.velvevik.acl.db.std.Personality.getOrCreate(p1.getTemplate(),
				com.velvevik.acl.db.std.Personality.Type.FC, "FC1");
		// Every die pin of U1 goes into the personality, making up the group that is routed.
		for (com.velvevik.acl.db.std.PinInstance pi : u1.getPins()) {
			com.velvevik.acl.db.std.PersonalityMap.create(p, DevicePath.fromString(db, "U1"), pi);
		}
		com.velvevik.acl.db.std.Layer top = p1.getTemplate().getSubstrate().getLayer("Top");
		com.velvevik.acl.db.std.Constraint.setConstraint(p, com.velvevik.acl.db.std.Constraint.ROUTE_LAYER, top);
		com.velvevik.acl.db.std.Constraint.setConstraint(p, com.velvevik.acl.db.std.Constraint.WIRE_WIDTH, "10000");
		com.velvevik.acl.db.std.Constraint.setConstraint(p, com.velvevik.acl.db.std.Constraint.WIRE_CLEAR, 10000L);
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface.routeFCGroup(\"%s\", false)", p.getKeyStr());
		java.util.List<Wire> wires = AUtil.linkedList(db.getObjects(Wire.class));
		// Two wires, one for each bump.
		assertEquals(2, wires.size());
		for (Wire w : wires) {
			assertEquals(top, w.getLayer());
			assertTrue(w.getNet().getName().matches("N[12]"), w.getNet().toString());
		}
	}
}
