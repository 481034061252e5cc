/*
 * Builds the hierarchy, plants one fault for each of four checks, runs them through one DRC.Engine
 * and counts what each check reports. execute returns the total over all added checks: 1 grid + 2
 * pitch + 1 clearance + 1 interconnect = 5.
 */
package com.velvevik.orbit.drc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.drc.checks.BumpCheck;
import com.velvevik.orbit.drc.checks.BumpToBumpCheck;
import com.velvevik.orbit.drc.checks.DeviceGridCheck;
import com.velvevik.orbit.drc.checks.LayerInterconnectCheck;

//!
//! The DRC engine on a package holding a die with three bumps: B1 and B2 are 50 um apart,
//! B3 is off the 10 um manufacturing grid, and a die wire of another net runs 1.6 um from B1's pad.
//!
public class DRCEngineTest {

	@Test
	void checksFindThePlantedViolations() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate pkgS = Substrate.create(db, "PKG_S");
		Substrate dieS = Substrate.create(db, "DIE_S");
		Layer m1 = Layer.create(dieS, "M1", 0, 5L);
		DeviceTemplate pkg = DeviceTemplate.create(pkgS, "PKG", false);
		DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
		die.setType(DeviceTemplate.Type.DIE);
		die.setBounds(new ARect(-100000, -100000, 600000, 100000));
		Device.create(db, "PKG1", pkg, design);
		// DIE1 sits at x 1000000 inside PKG1; the bumps below are placed relative to the die.
		Device.create(db, "DIE1", die, pkg).setLoc(new APoint2D(1000000, 0));
		PadTemplate pad = PadTemplate.create(db, dieS, "BUMPPAD");
		LayerShape.create(db, m1, pad, new ARect(-20000, -20000, 20000, 20000));
		DeviceTemplate bump = DeviceTemplate.create(dieS, "BUMP", false);
		bump.setType(DeviceTemplate.Type.BUMP);
		PinTemplate p = PinTemplate.create(bump.getNetUnused(), "P", pad, 0, 0);
		p.setType(PinTemplate.Type.BUMPPAD);
		Device.create(db, "B1", bump, die).setLoc(new APoint2D(0, 0));
		Device.create(db, "B2", bump, die).setLoc(new APoint2D(50000, 0));
		// B3 is 3000 units, 3 um, off in y, not a multiple of the 10 um grid. B1 and B2 are 50 um
		// apart, well under the 190 um minimum pitch set below.
		Device.create(db, "B3", bump, die).setLoc(new APoint2D(400000, 3000));
		p.createPinInstances();
		NamedGrid.create(dieS, "Manufacturing Grid", 10.0, 10.0, 0.0, 0.0, 5);
		// The clearance is given in microns and converted to database units with micronToInternal.
		Constraint.setConstraintValue(dieS, Constraint.BUMP_TO_BUMP_CLEAR, Design.micronToInternal(db, 120));
		// The wire runs along x + y = 43000 with width 1000. B1's pad corner (20000, 20000) has x
		// + y = 40000, so it is 3000/√2 ≈ 2121 from the centre line. Minus half the width, 500,
		// that leaves about 1621, or 1.6 um.
		Wire.create(Net.getOrCreate(die, "C"), m1, new APath(1000L, new APoint2D(-43000, 86000), new APoint2D(25000, 18000)));

		DRC.Engine engine = new DRC.Engine(db);
		DeviceGridCheck grid = new DeviceGridCheck();
		BumpToBumpCheck pitch = new BumpToBumpCheck();
		pitch.setOptMinPitch(190);
		BumpCheck clear = new BumpCheck();
		LayerInterconnectCheck inter = new LayerInterconnectCheck();
		// Trace-to-trace is turned off, so only pad-to-trace findings count for this check.
		inter.setOptTraceToTrace(false);
		engine.addCheck(grid);
		engine.addCheck(pitch);
		engine.addCheck(clear);
		engine.addCheck(inter);

		assertEquals(5, engine.execute());
		assertEquals("B3", grid.getViolations().getFirst().getName());
		// the close pair is seen from both of its bumps
		assertEquals(2, pitch.getViolations().size());
		assertEquals(1, clear.getViolations().size(), "B1-B2 is closer than the 120 um bump clearance");
		// pad-to-trace in the die's frame: only B1's pad is nearer than the 2 um default clearance
		assertEquals(1, inter.getViolations().size());
	}
}
