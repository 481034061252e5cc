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
		Device u1 = TestApp.makeDevice("PkgT", "U1", "Sub1", "PACKAGE", TestApp.pinCsv());
		DeviceTemplate pkg = u1.getTemplate();
		Wire w = WireCommands.createWire(db, pkg.getKeyStr(), "N1", "Top");
		WireCommands.addWirePoint(w, 0, 0);
		WireCommands.addWirePoint(w, 0, 100000);
		w.setPortA(pkg.getPinByName("1"));
		w.setPortB(pkg.getPinByName("4"));

		DevicePath dp = DevicePath.fromString(db, "U1");
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface." + "turnRoutesToSelectedConnections(\"%s\");", dp);

		assertEquals(0, AUtil.linkedList(db.getObjects(Wire.class)).size());
		java.util.List<Connection> conns = AUtil.linkedList(db.getObjects(Connection.class));
		assertEquals(1, conns.size());
		String ends = conns.get(0).getDPPA() + " " + conns.get(0).getDPPB();
		assertTrue(ends.startsWith("U1:") && ends.contains("PkgT|1 U1:") && ends.endsWith("PkgT|4"), ends);
		assertEquals(1, AUtil.linkedList(Design.getSelection(db).get(Connection.class)).size());
	}
}
