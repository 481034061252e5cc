/*
 * Sets session settings once for the whole class, starts the two monitors, then checks what they
 * do when floorplans, port personalities and interface holder devices are created or changed. The
 * tests only create or edit objects and read back the results; the monitors do the rest in
 * reaction to database changes. The settings are session values shared by the process, so they are
 * written before init and written back to null after all tests.
 */
package com.velvevik.orbit.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

//!
//! The run-time rules OrbitRunTimeRules starts: floorplans take the default IO personalities of
//! the settings, and an interface device carries its personality's placement area.
//!
public class RunTimeMonitorsTest {

	/**
	 * Setting keys for the default IO name pattern and the default ratio, written in start and
	 * cleared in stop.
	 */
	static final String REGEX = "IOPinPersonalityRegex0";
	static final String RATIO = "IOPinPersonalityRatio0";

	@BeforeAll
	static void start() {
		Settings s = Settings.getSettings(FloorplanPersonalityMonitor.SETTING_SECTION);
		s.putSetting(REGEX, "IO_.*", Settings.Type.Session);
		// The ratio asks for 2 of IO_A to 1 of IO_B with a tolerance of 0.1, between personalities
		// whose names match IO_A and IO_B.
		s.putSetting(RATIO, "{\"regexA\":\"IO_A\",\"regexB\":\"IO_B\",\"countA\":2,\"countB\":1,\"tolerance\":0.1}",
				Settings.Type.Session);
		// The settings are written before both monitors are started.
		FloorplanPersonalityMonitor.init();
		InterfaceDeviceMonitor.init();
	}

	@AfterAll
	static void stop() {
		Settings s = Settings.getSettings(FloorplanPersonalityMonitor.SETTING_SECTION);
		// Writing null back keeps later test classes from running with these patterns.
		s.putSetting(REGEX, null, Settings.Type.Session);
		s.putSetting(RATIO, null, Settings.Type.Session);
	}

	static class Fixture {
		final Db db = new Db(new Db.Version(1, 0));
		final Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		final Substrate dieS = Substrate.create(db, "DIE_S");
		final DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
		final Device die1 = Device.create(db, "DIE1", die, design);

		/**
		 * Creates a PORT personality of the given name on the DIE template.
		 */
		Personality port(String name) {
			return Personality.create(die, Personality.Type.PORT, name).get();
		}
	}

	@Nested
	class Floorplans {
		@Test
		void aNewFloorplanTakesTheMatchingPortPersonalitiesAndRatios() {
			Fixture f = new Fixture();
			Personality a = f.port("IO_A");
			Personality b = f.port("IO_B");
			f.port("PWR");
			Interface intf = Interface.create(f.db, "DDR", null, -1, true);

			// IO_A and IO_B match IO_.* and PWR does not. The list is sorted by name because its
			// order is not part of what is checked.
			Floorplan fp = Floorplan.create(intf, f.die);
			assertEquals(List.of(a, b), fp.getIOPersonalities().stream().sorted((x, y) -> x.getName().compareTo(y.getName()))
					.collect(java.util.stream.Collectors.toList()));
			assertNotNull(fp.find(a, b), "the default ratio between IO_A and IO_B");
		}

		@Test
		void aPortPersonalityNamedLikeAnIOJoinsTheFloorplans() {
			Fixture f = new Fixture();
			Interface intf = Interface.create(f.db, "DDR", null, -1, true);
			Floorplan fp = Floorplan.create(intf, f.die);
			Personality pwr = f.port("PWR");
			assertTrue(fp.getIOPersonalities().isEmpty());

			// A personality created after the floorplan joins it, and so does PWR once renamed to
			// IO_PWR, which now matches the pattern.
			Personality c = f.port("IO_C");
			assertEquals(List.of(c), fp.getIOPersonalities());
			pwr.setName("IO_PWR");
			assertTrue(fp.getIOPersonalities().contains(pwr));
		}
	}

	@Nested
	class InterfaceDevices {
		@Test
		void theAreaOfAnInterfaceFollowsItsHolderDevice() {
			Fixture f = new Fixture();
			DeviceTemplate cell = DeviceTemplate.create(f.dieS, "CELL", false);
			cell.setBounds(new ARect(0, 0, 10, 10));
			Device c1 = Device.create(f.db, "C1", cell, f.die);
			Personality intf = Personality.create(f.die, Personality.Type.DEVICE, "BANK0").get();
			PersonalityMap.assignToPersonality(c1, intf, false);
			// With DEVICE_MANAGED on, the personality's PLACE_AREA is kept in step with its holder
			// device.
			Constraint.setConstraintValue(intf, Constraint.DEVICE_MANAGED, true);

			Device holder;
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(f.db, "Interface")) {
				// createParent builds the holder device BANK0 in the die inside a transaction.
				holder = intf.createParent(new DevicePath(f.die), "BANK0");
			}
			assertEquals(holder.getBB(), Constraint.getValue(f.db, intf, Constraint.PLACE_AREA));

			holder.setLoc(new APoint2D(500, 0));
			// After moving the holder to x 500 the area is a 10 by 10 box, like the cell's bounds,
			// starting at (500, 0).
			assertEquals(new ARect(500, 0, 510, 10), Constraint.getValue(f.db, intf, Constraint.PLACE_AREA));
		}
	}
}
