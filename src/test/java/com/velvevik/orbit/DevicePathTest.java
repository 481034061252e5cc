package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.AffineTransform;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;

//!
//! Device paths as the commands and the canvas use them: a path string names a device from the
//! design down and is given back by the path; a pin is placed through every device of its path.
//!
public class DevicePathTest {

	//! a design holding package PKG1, which holds die DIE1 (rotated 90, mirrored), which holds U3
	static class Fixture {
		final Db db = new Db(new Db.Version(1, 0));
		final Design design = Design.create(db);
		final Substrate sub = Substrate.create(db, "S1");
		final DeviceTemplate pkgT = DeviceTemplate.create(sub, "PKG", false);
		final DeviceTemplate dieT = DeviceTemplate.create(sub, "DIE", false);
		final DeviceTemplate cellT = DeviceTemplate.create(sub, "CELL", false);
		final Device pkg = Device.create("PKG1", pkgT, design);
		final Device die = Device.create("DIE1", dieT, pkgT);
		final Device u3 = Device.create("U3", cellT, dieT);
		final PinTemplate pin;

		Fixture() {
			die.setLoc(new APoint2D(1000, 0));
			die.setRotate(90f);
			die.setMirror(true);
			u3.setLoc(new APoint2D(100, 50));
			pin = PinTemplate.create(Net.create(cellT, "N1"), "P1");
			pin.setLoc(new APoint2D(10, 20));
		}
	}

	@Nested
	class PathStrings {
		@Test
		void aPathStringNamesTheDeviceAndComesBack() {
			Fixture f = new Fixture();
			DevicePath p = DevicePath.fromString(f.db, "PKG1/DIE1/U3");
			assertSame(f.u3, p.getLast());
			assertTrue(p.getIsAbsolute());
			assertEquals("PKG1/DIE1/U3", p.toString());
			assertEquals(p, DevicePath.fromString(f.db, p.toString()));
			assertNull(DevicePath.fromString(f.db, "PKG1/NOPE"));
			assertTrue(DevicePath.fromString(f.db, "").isDesign());
		}

		@Test
		void theEscapedFormKeepsOddNamesAndTheRootOfARelativePath() {
			Fixture f = new Fixture();
			f.u3.setName("U\"3/a\\b");
			DevicePath abs = new DevicePath(f.design).withChild(f.pkg).withChild(f.die).withChild(f.u3);
			String esc = abs.escapedString();
			assertFalse(esc.contains("\"") || esc.contains("\\"), esc);
			assertEquals(abs, DevicePath.fromEscapedString(f.db, esc));

			DevicePath rel = abs.getRelativePath(f.pkgT);
			assertFalse(rel.getIsAbsolute());
			assertEquals(rel, DevicePath.fromEscapedString(f.db, rel.escapedString()));
			assertEquals(abs, rel.getAFullPath());
		}

		//! the IO view resolves a block's path string below the die (IOView.getDevicePathFromString)
		@Test
		void aFullPathStringBelowItsOwnStartIsTakenOnce() {
			Fixture f = new Fixture();
			DevicePath pkg = DevicePath.fromString(f.db, "PKG1");
			assertEquals(DevicePath.fromString(f.db, "PKG1/DIE1/U3"), pkg.addPath(".PKG1/DIE1/U3"));
			assertEquals(DevicePath.fromString(f.db, "PKG1/DIE1/U3"), pkg.addPath(".DIE1/U3"));
		}
	}

	@Nested
	class Placement {
		@Test
		void aPinSeenThroughARotatedMirroredParentIsWhereTheCanvasDrawsIt() {
			Fixture f = new Fixture();
			DevicePath p = DevicePath.fromString(f.db, "PKG1/DIE1/U3");
			HierPin hp = HierPin.forPinT(p, f.pin);

			// U3 puts the pin at (110, 70) in DIE; DIE mirrors it to (-110, 70), turns it a quarter
			// clockwise to (70, 110) and moves it by (1000, 0).
			assertEquals(new APoint2D(1070, 110), hp.getWorldLoc());

			// The device drawer's chain: each device's local matrix after its parent's.
			AffineTransform drawn = new AffineTransform();
			for (Device d : p)
				drawn.concatenate(d.getLocalTransformMatrix());
			assertEquals(f.pin.getLoc().transform(drawn), hp.getWorldLoc());

			assertTrue(p.getMirror());
			assertEquals(new APoint2D(10, 20), p.getDeviceRelativePoint(hp.getWorldLoc()));
		}

		//! the IO view moves a side interface and its cells back by the same delta, given in the
		//! frame the interface moves in (IOView.normalizeInterfaceLL): the cells stay put
		@Test
		void aCellMovedBackInItsTurnedParentsOwnFrameStaysPut() {
			Fixture f = new Fixture();
			HierPin hp = HierPin.forPinT(DevicePath.fromString(f.db, "PKG1/DIE1/U3"), f.pin);
			APoint2D before = hp.getWorldLoc();
			f.die.moveBy(30, 40);
			f.u3.moveBy(DevicePath.fromString(f.db, "PKG1/DIE1"), new APoint2D(-30, -40));
			assertEquals(before, HierPin.forPinT(DevicePath.fromString(f.db, "PKG1/DIE1/U3"), f.pin).getWorldLoc());
		}
	}

	@Nested
	class BallNames {
		//! the row letters the ball map and die exports write (JedecAlphabet.getNth)
		@Test
		void ballRowsSkipTheLettersJedecSkips() {
			assertEquals("H", JedecAlphabet.getNth(7));
			assertEquals("J", JedecAlphabet.getNth(8));
			assertEquals("Y", JedecAlphabet.getNth(19));
			assertEquals("AA", JedecAlphabet.getNth(20));
			assertEquals("BA", JedecAlphabet.getNth(40));
		}
	}
}
