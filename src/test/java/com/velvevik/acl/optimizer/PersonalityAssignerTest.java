/*
 * Creates an eight-pin package device with two PORT personalities whose assignment ratios are 3
 * and 1. It selects every pin of U1 through script commands and then runs the assigner on the
 * substrate. Afterwards it counts the pins each personality received and measures how far apart
 * the two power pins ended up.
 */
package com.velvevik.acl.optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;

//!
//! "Distribute Selected Pins...": the selected pins are shared between the personalities of the
//! substrate by their assignment ratios (3:1 over 8 pins gives 6 and 2), and the pins of the
//! small personality are spread as far apart as the pins allow.
//!
public class PersonalityAssignerTest {

	@Test
	void distributeByRatioAndSpreadTheSmallOne(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("pins8.csv");
		// There are two rows of four pins, 100 apart in x and 100 apart in y. The corner pins are
		// (0,0) and (300,100).
		Files.writeString(csv, "PIN_NAME,PIN_NUMBER,X,Y\nA1,1,0,0\nA2,2,100,0\nA3,3,200,0\nA4,4,300,0\n"
				+ "B1,5,0,100\nB2,6,100,100\nB3,7,200,100\nB4,8,300,100\n");
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("PkgT", "U1", "Sub1", "PACKAGE", csv.toString());
		DeviceTemplate dt = u1.getTemplate();
		Personality sig = Personality.getOrCreate(dt, Personality.Type.PORT, "SIG");
		Personality pwr = Personality.getOrCreate(dt, Personality.Type.PORT, "PWR");
		// With a ratio of 3:1 over 8 pins, the assigner hands out 8 * 3/4 = 6 and 8 * 1/4 = 2.
		Constraint.getOrCreate(sig, Constraint.PORT_ASSIGN_RATIO, 3L);
		Constraint.getOrCreate(pwr, Constraint.PORT_ASSIGN_RATIO, 1L);
		// The selection is cleared first, so the assigner sees only U1's pins.
		Cp.exec("UserCommands.unselectAll()");
		String path = DevicePath.fromString(db, "U1").escapedString();
		for (PinInstance pi : u1.getPins()) {
			// Each pin is selected by its class name, its key and the escaped path of U1.
			Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)", pi.getDbClass().getName(),
					pi.getKeyStr(), "\"" + path + "\"", "true");
		}

		Cp.exec("com.velvevik.acl.optimizer.PersonalityAssigner.assignSelectedRandomly(\"%s\")",
				dt.getSubstrate().getName());

		List<APoint2D> power = new ArrayList<>();
		int signal = 0;
		for (PinInstance pi : u1.getPins()) {
			if (pi.getPersonality() == pwr) {
				power.add(pi.getPinTemplate().getLoc());
			} else if (pi.getPersonality() == sig) {
				signal++;
			}
		}
		assertEquals(6, signal);
		// The two pins sit on opposite corners: sqrt(300000² + 100000²) ≈ 316228. So the stored
		// locations come out at 1000 per CSV unit.
		assertEquals(2, power.size());
		// opposite corners of the 300 x 100 um array
		assertEquals(316228L, Math.round(power.get(0).distance(power.get(1))));
	}
}
