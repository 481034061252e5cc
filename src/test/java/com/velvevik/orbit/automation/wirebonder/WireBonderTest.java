package com.velvevik.orbit.automation.wirebonder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;

//!
//! "Bond Ring" of a finger ring: every die pad of the ring gets a bond finger on the package and a
//! bond wire on the wire-bond layer at least the minimum bond length long; "UnBond Ring" removes
//! the wires and fingers again. The fingers are bond-finger pads on package nets mapped into the
//! die, which is what "Wire Bond Export" writes out.
//!
public class WireBonderTest {

	static int countFingers(DeviceTemplate t) {
		int n = 0;
		for (PinTemplate pt : t.getPins()) {
			if (pt.getName().startsWith("BF_")) {
				n++;
			}
		}
		return n;
	}

	@Test
	void bondAndUnbondFingerRing() throws Exception {
		Db db = TestApp.design();
		Cp.exec("_deviceFactory = com.velvevik.orbit.factory.DeviceFactory.create(curDb())");
		Cp.exec("_deviceFactory.setSubstrateName(\"PkgSub\")");
		// five ball pads on Top below the die, for "Route Me" of the ring
		java.nio.file.Path balls = java.nio.file.Files.createTempFile("balls", ".csv");
		java.nio.file.Files.writeString(balls, "PIN_NAME,PIN_NUMBER,X,Y,NET_NAME\nC1,C1,-400,-800,\nC2,C2,-100,-800,\n"
				+ "C3,C3,200,-800,\nC4,C4,500,-800,\nC5,C5,800,-800,\n");
		Cp.exec("_deviceFactory.setInstantiateAsDevices(false)");
		Cp.exec("_deviceFactory.setPinFromTemplateName(null)");
		Cp.exec("_deviceFactory.setLayerName(\"Top\")");
		Cp.exec("_deviceFactory.setPinFile(%s)", Cp.getFileAsArgument(balls.toString()));
		Cp.exec("_deviceFactory.setPinParamPadTName(\"PadPkgT\")");
		Cp.exec("_deviceFactory.setPinSize(50.0)");
		Cp.exec("_deviceFactory.setWidth(%dL)", 2000000L);
		Cp.exec("_deviceFactory.setHeight(%dL)", 2000000L);
		Device p1 = (Device) Cp.exec("_deviceFactory.createDevice(\"PkgT\", \"P1\", DeviceTemplate.Type.PACKAGE)");
		Cp.exec("unset(\"_deviceFactory\")");
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Cp.exec("com.velvevik.orbit.cmd.DeviceCommands.moveDeviceToNewParent(curDb(), %s, %s)",
				"DevicePath.fromString(curDb(), \"U1\")", "DevicePath.fromString(curDb(), \"P1\")");
		Cp.exec("UserCommands.moveDevice(\"P1/U1\", -100000L, -50000L)");
		Substrate s = p1.getTemplate().getSubstrate();
		Layer wb = Layer.create(s, "WB", 5, 10000L);

		Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addWireBondRingDefinition(\"%s\",\"%s\")", "Ring1",
				p1.getTemplate().getKeyStr());
		Personality ring = Personality.getPersonality(p1.getTemplate(), Personality.Type.BONDRING, "Ring1").get();
		String[][] rules = { { "BondRingType", "\"FINGER\"" },
				{ "BondFingerLayer", "curDb().getByKeyStr(Layer.class, \"" + s.getLayer("Top").getKeyStr() + "\")" },
				{ "WireBondLayer", "curDb().getByKeyStr(Layer.class, \"" + wb.getKeyStr() + "\")" },
				{ "BondFingerLength", "200000L" }, { "BondFingerWidth", "50000L" }, { "BondMinLength", "100000L" },
				{ "BondFingerSeparation", "20000L" }, { "BondWireWidth", "25000L" },
				{ "BondFingerTierDist", "50000L" }, { "BondMinAngle", "0.0" }, { "WireWidth", "\"10000\"" },
				{ "WireClear", "10000L" } };
		for (String[] r : rules) {
			Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", %s)",
					ring.getDbClass().getName(), ring.getKeyStr(), r[0], r[1]);
		}
		Cp.exec("UserCommands.unselectAll()");
		String path = DevicePath.fromString(db, "P1/U1").escapedString();
		for (PinInstance pi : u1.getPins()) {
			Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)", pi.getDbClass().getName(),
					pi.getKeyStr(), "\"" + path + "\"", "true");
		}
		Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addSelectedPortsToStrategy(\"%s\")", ring.getKeyStr());
		assertEquals(5, PinInstance.getBondRingPinCount(ring));

		Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.bondRing(\"%s\")", ring.getKeyStr());
		int wires = 0;
		for (Wire w : db.getObjects(Wire.class)) {
			wires++;
			APoint2D a = w.getPath().getFirstPoint();
			APoint2D b = w.getPath().getLastPoint();
			assertTrue(a.distance(b) >= 100000 - 1, w.getPath().toString());
		}
		assertEquals(5, wires);
		assertEquals(5, countFingers(p1.getTemplate()));
		// what "Wire Bond Export" lists: finger pads whose package net maps into the die
		for (PinTemplate pt : p1.getTemplate().getPins()) {
			if (pt.getName().startsWith("BF_")) {
				assertEquals(PinTemplate.Type.BONDFINGERPAD, pt.getType());
				assertTrue(NetMap.isMapped(pt.getNet(), u1), pt.getName());
			}
		}

		// B5 "Route Me" of the ring: each finger is paired with a ball pad and routed on Top
		Cp.exec("com.velvevik.orbit.ui.wb_route.RouterInterface.routeGroupOfBondPadsToBalls(\"%s\", false)", ring.getKeyStr());
		java.util.List<Wire> routed = new java.util.ArrayList<>();
		for (Wire w : db.getObjects(Wire.class)) {
			if (w.getLayer() == s.getLayer("Top")) {
				routed.add(w);
			}
		}
		assertEquals(5, routed.size());
		routed.forEach(Wire::deleteFromDb);

		Cp.exec("com.velvevik.orbit.automation.wirebonder.WireBonder.unBondRing(\"%s\")", ring.getKeyStr());
		assertEquals(0, db.getDbClass(Wire.class).getInstanceCount());
		assertEquals(0, countFingers(p1.getTemplate()));
	}
}
