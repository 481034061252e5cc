package com.velvevik.orbit.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.TestApp;

//!
//! Net classification as the net panel issues it: "Classify As Ground" gives the net, its pins
//! and terms the GROUND use and the net a power personality, in one undo step; "Classify As
//! Signal" drops the power personality again.
//!
public class NetCommandsTest {

	@Test
	void classifyGroundThenSignal() {
		Db db = TestApp.design();
		DeviceTemplate dt = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv()).getTemplate();
		Net vss = Net.get(dt, "VSS");
		try (DbHistory.DbTransaction t = db.getHistory().newDbTransaction("Classify As a Ground Net")) {
			Personality p = (Personality) Cp.exec("_powerNetPersonality = %s.getPowerNetPersonality(\"%s\", \"%s\")",
					"com.velvevik.orbit.ui.NetUI", dt.getKeyStr(), "VSS");
			Cp.exec("%s.classifyAsGround(curDb(), \"%s\", \"%s\")", NetCommands.class.getName(), vss.getKeyStr(),
					p.getKeyStr());
			Cp.exec("unset(\"_powerNetPersonality\")");
		}
		assertEquals(Net.Use.GROUND, vss.getUse());
		for (PinTemplate pt : vss.getPinTemplates()) {
			assertEquals(PinTemplate.Use.GROUND, pt.getUse());
		}
		assertEquals(1, PersonalityMap.getPersonalities(Personality.Type.NET, vss).count());

		assertTrue(db.getHistory().undo());
		assertEquals(Net.Use.SIGNAL, vss.getUse());
		assertEquals(0, PersonalityMap.getPersonalities(Personality.Type.NET, vss).count());
		assertTrue(db.getHistory().redo());

		Cp.exec("%s.classifyAsSignal(curDb(), \"%s\")", NetCommands.class.getName(), vss.getKeyStr());
		assertEquals(Net.Use.SIGNAL, vss.getUse());
		assertEquals(0, PersonalityMap.getPersonalities(Personality.Type.NET, vss).count());
	}
}
