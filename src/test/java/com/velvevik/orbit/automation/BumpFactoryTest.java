package com.velvevik.orbit.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.TestApp;

//!
//! The bump feasibility wizard's statements: a 4 x 3 matrix of 150 um pitch is centred on the
//! pattern origin, its bumps carry the chosen personality, and each IO pad of the die is scheduled
//! to the nearest bump still free; the RDL and escape routes route, and the test package goes.
//!
public class BumpFactoryTest {

	@Test
	void matrixThenScheduleIOPadsToNearestBumps() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		for (PinTemplate pt : u1.getTemplate().getPins()) {
			pt.setType(PinTemplate.Type.IOPAD);
		}
		// a die large enough to hold the pattern
		u1.getTemplate().setBounds(new ARect(-1000000, -1000000, 1000000, 1000000));
		Cp.exec("com.velvevik.orbit.automation.BumpFactory bf = new com.velvevik.orbit.automation.BumpFactory();");
		Cp.exec("bf.setParentDevicePathString(\"%s\");", "U1");
		Cp.exec("bf.setBumpGroupTemplateName(\"%s\")", "BG");
		Cp.exec("bf.setBumpParams(%s, \"%s\", \"%s\")", "50", "Top", "Circle");
		Cp.exec("bf.setMatrixParams(%s, %s, %s, %s, %s, \"%s\")", "150", "150", "4", "3", false, "VDD");
		Device group = (Device) Cp.exec("bf.goMatrix(0, 0);");
		assertNotNull(group);
		Device first = group.getTemplate().getChild("BG0");
		assertEquals(12, AUtil.arrayList(group.getTemplate().getChildren()).size());
		assertEquals(new APoint2D(-225000, -150000), first.getLoc());
		PinInstance pin = first.getPins().next();
		assertEquals("VDD", pin.getPersonality().getName());

		Cp.exec("bf.usePersonalities (%b)", false);
		Cp.exec("bf.clrActivePersonalities()");
		assertEquals(5, Cp.exec("bf.scheduleFromDieIOtoBump()"));
		// pad 3 at (200, 0) um goes to the bump at (225, 0) um
		SchedConn toPad3 = null;
		for (SchedConn sc : db.getObjects(SchedConn.class)) {
			if (sc.toString().startsWith("U1/3 ")) {
				toPad3 = sc;
			}
		}
		assertNotNull(toPad3);
		assertEquals("U1/3 -> U1/BG/BG7/Pin", toPad3.toString());

		// the die's own pads are reached through U1, so the RDL router routes them
		Cp.exec("bf.rdlRoute (\"%s\", \"%s\", \"%s\")", "10", "10", "Top");
		assertEquals(5, db.getObjects(Wire.class).size());

		// Package Escape Route tab: a fresh bf, Just Schedule, Route, Remove Test Package
		Cp.exec("com.velvevik.orbit.automation.BumpFactory bf = new com.velvevik.orbit.automation.BumpFactory();");
		Cp.exec("bf.setParentDevicePathString(\"%s\");", "U1");
		Cp.exec("bf.setBumpGroupTemplateName(\"%s\")", "BG");
		Cp.exec("bf.usePersonalities(%b)", false);
		Cp.exec("bf.clrActivePersonalities()");
		assertEquals(5, Cp.exec("bf.escapeRouteBumps (\"%s\", \"%s\", \"%s\", true)", 10, 10, 40));
		assertNotNull(u1.getTemplate().getChild("BG_TermPackage"));
		assertEquals(5, db.getObjects(Wire.class).size());
		Cp.exec("bf.escapeRouteBumps (\"%s\", \"%s\", \"%s\", false)", 10, 10, 40);
		assertEquals(10, db.getObjects(Wire.class).size());
		Cp.exec("bf.removeTermPackage();");
		assertNull(u1.getTemplate().getChild("BG_TermPackage"));
		assertEquals(5, db.getObjects(Wire.class).size());
		assertEquals(5, db.getObjects(SchedConn.class).size());

		// B3 from the Route Queue: an RDL route group of the same connections, routed on the die's template path
		com.velvevik.acl.db.std.DeviceTemplate dt = u1.getTemplate();
		com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addRDLRouteGroupDefintionForDevTemp(dt.getKeyStr(), "RG");
		com.velvevik.acl.db.std.Personality rg = com.velvevik.acl.db.std.Personality.getByKeyStr(db, dt.getKeyStr() + "|RDL|RG");
		for (SchedConn sc : AUtil.linkedList(db.getObjects(SchedConn.class))) {
			SchedConn.create(rg, sc.getDevicePathA().getRelativePathFromAnchor(dt), sc.getPortA(),
					sc.getDevicePathB().getRelativePathFromAnchor(dt), sc.getPortB());
		}
		for (Wire w : AUtil.linkedList(db.getObjects(Wire.class))) {
			w.deleteFromDb();
		}
		Cp.exec("router =  new com.velvevik.orbit.ui.wb_route.RDLRouterInterface ();");
		Cp.exec("router.addPersonality (\"%s\");", rg.getKeyStr());
		Cp.exec("router.setRoutingPath (\"%s\");", new com.velvevik.orbit.DevicePath(dt).escapedString());
		Cp.exec("router.route();");
		assertEquals(5, db.getObjects(Wire.class).size());
	}
}
