/*
 * Exercises the std database schema through nested JUnit groups, each test building its own
 * database, so no state passes between tests and they run in any order. The tests move from unit
 * conversion through layer order and stacking heights to naming, lookup, deletion with undo,
 * template copy and finally placement. For placement, location, rotation and mirror combine into a
 * transform, and the device, its device path and the spatial index must all agree on the same
 * world positions.
 */
package com.velvevik.acl.db.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

//!
//! The design rules the jobs rest on: units through the Design, the substrate's layer stack,
//! unique names and create/get/delete of templates and devices, copying a template, and the
//! placement (move, rotate, mirror) that gives the locations the canvas draws.
//!
public class DesignSchemaTest {

	/**
	 * Units mirror the Units test's argument order: micron is the user unit, with 1000 internal
	 * units per user unit and 1000 per micron.
	 */
	static Db newDesignDb() {
		Db db = new Db(new Db.Version(1, 0));
		Design.create(db, "micron", 1000L, 1000L, 3);
		return db;
	}

	@Nested
	class Units {
		@Test
		void designHoldsTheDistanceUnit() {
			Db db = new Db(new Db.Version(1, 0));
			// 25400 internal units per mil and 1000 per micron.
			Design d = Design.create(db, "mil", 25400L, 1000L, 4);
			assertSame(d, Design.getDesign(db));
			// A second Design is refused with null, and the first stays in place.
			assertNull(Design.create(db), "one design per database");
			// Micron input goes through the per-micron factor, 2.5 * 1000 = 2500; user values go
			// through the per-mil factor, 2.0 * 25400 = 50800.
			assertEquals(2500L, Design.micronToInternal(db, 2.5));
			assertEquals(1000.0, Design.getInternalPerMicron(db));
			assertEquals(1.0, Design.getUnit(db).toUser(25400L), 1e-9);
			assertEquals(50800L, d.getInternal(2.0));
			assertEquals("mil", Design.getUnitDistName(db));
		}
	}

	@Nested
	class SubstrateStack {
		@Test
		void layersStackByOrderAndNamesStayUnique() {
			Db db = newDesignDb();
			Substrate s = Substrate.create(db, "PKG_S");
			// A taken name gives null unless the unique flag is passed, which appends a suffix.
			assertNull(Substrate.create(db, "PKG_S"));
			assertEquals("PKG_S_1", Substrate.create(db, "PKG_S", true).getName());

			// Orders 0, 2 and 1 with thicknesses 100, 50 and 200; Mid is made by substrate name
			// and takes a layer type.
			Layer bottom = Layer.create(s, "Bottom", 0, 100L);
			Layer top = Layer.create(s, "Top", 2, 50L);
			Layer mid = Layer.create(db, "PKG_S", "Mid", "Dielectric", 200L, 1);
			assertNull(Layer.create(s, "Top"));
			assertEquals("Top_1", Layer.getUniqueName(s, "Top"));

			assertSame(top, s.getTopLayer());
			assertSame(bottom, s.getBottomLayer());
			// TopFirstSort lists the highest order first.
			assertEquals(List.of(top, mid, bottom), AUtil.arrayList(s.getLayers(Layer.TopFirstSort)));
			assertEquals(Layer.LayerType.Dielectric, mid.getType());
			assertSame(mid, Layer.get(db, "PKG_S", "Mid"));
			// Top sits on Bottom and Mid: 100 + 200 = 300.
			assertEquals(300L, top.getZLoc());

			s.normalizeThickness(false);
			// Height sums all three thicknesses: 100 + 200 + 50 = 350.
			assertEquals(350L, s.getHeight());

			bottom.deleteFromDb();
			// After Bottom goes, renumbering closes the gap: Mid 1 to 0, Top 2 to 1.
			s.validateLayerOrder();
			assertEquals(0, mid.getOrder());
			assertEquals(1, top.getOrder());
		}

		@Test
		void substrateDevicesStackByTheirZLocation() {
			Db db = newDesignDb();
			Design design = Design.getDesign(db);
			Substrate pkgS = Substrate.create(db, "PKG_S");
			Substrate dieS = Substrate.create(db, "DIE_S");
			DeviceTemplate pkg = DeviceTemplate.create(pkgS, "PKG", false);
			DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
			DeviceTemplate cap = DeviceTemplate.create(pkgS, "CAP", false);
			Device pkg1 = Device.create(db, "PKG1", pkg, design);
			Device die1 = Device.create(db, "DIE1", die, pkg);
			Device cap1 = Device.create(db, "C1", cap, pkg);
			pkg1.setZLoc(100L);
			Substrate.setZLoc(die1, 250L);

			// CAP's template is on PKG_S as well, yet cap1 does not count as a substrate instance;
			// only pkg1 and die1 do.
			assertTrue(pkg1.getIsSubstrate());
			assertTrue(die1.getIsSubstrate());
			assertFalse(cap1.getIsSubstrate());
			List<DevicePath> stack = Substrate.getSubstrateInstances(db);
			assertEquals(2, stack.size());
			// Descending order puts the highest substrate first.
			stack.sort(Substrate.ZOrderDescendingComparator);
			assertSame(die1, stack.get(0).getLast());
			// The path's Z adds up along it: pkg1 at 100 plus die1 at 250 gives 350.
			assertEquals(350L, Substrate.getZLoc(stack.get(0)));
			assertEquals(List.of(die1), dieS.getInstances());
		}
	}

	@Nested
	class TemplatesAndDevices {
		@Test
		void createGetDeleteWithUniqueNames() {
			Db db = newDesignDb();
			Design design = Design.getDesign(db);
			Substrate s = Substrate.create(db, "S");
			DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
			// As with substrates, a duplicate template name gives null and the unique flag gives a
			// suffixed name.
			assertNull(DeviceTemplate.create(s, "DIE", false));
			assertEquals("DIE_1", DeviceTemplate.create(s, "DIE", true).getName());
			assertSame(die, DeviceTemplate.get(db, "S", "DIE"));
			// The Design itself is found as a template under its fixed name with no substrate
			// name.
			assertSame(design, DeviceTemplate.get(db, (String) null, Design.DESIGN_NAME));

			Device u1 = Device.create(db, "U1", die, design);
			assertNull(Device.create(db, "U1", die, design));
			// The unique name skips the taken U1.
			assertEquals("U1_1", Device.getUniqueName(design, "U1"));
			assertSame(u1, Device.get(db, "U1", design));
			assertSame(u1, design.getChild("U1"));
			assertEquals(List.of(u1), AUtil.arrayList(die.getDeviceInstances()));
			// Placing the Design inside DIE, while DIE is already placed in the Design, would make
			// a cycle, so the create gives null.
			assertNull(Device.create(db, "LOOP", design, die), "a template cannot hold a device of its parent");

			// Clearing history first leaves the delete as the only undo step.
			db.getHistory().reset();
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Delete die")) {
				die.deleteFromDb();
			}
			// A deleted object no longer reports a database.
			assertNull(u1.getDb(), "instances go with their template");
			assertFalse(design.getRootDevices().hasNext());
			db.getHistory().undo();
			assertSame(u1, design.getChild("U1"));
		}

		@Test
		void copyTemplateCopiesBoundsAndChildren() {
			Db db = newDesignDb();
			Substrate s = Substrate.create(db, "S");
			DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
			DeviceTemplate ball = DeviceTemplate.create(s, "BALL", false);
			pkg.setBounds(new ARect(0, 0, 1000, 800));
			pkg.setType(DeviceTemplate.Type.PACKAGE);
			Device b1 = Device.create(db, "B1", ball, pkg);
			b1.setLoc(new APoint2D(100, 200));
			b1.setRotate(90f);

			// Arguments are the source name, the new name and the substrate name.
			DeviceTemplate copy = DeviceTemplate.copyTemplate(db, "PKG", "PKG2", "S");
			assertNotNull(copy);
			assertSame(copy, DeviceTemplate.getDeviceTemplate(s, "PKG2"));
			assertEquals(DeviceTemplate.Type.PACKAGE, copy.getType());
			// The copy keeps type and bounds, and its child B1 keeps the original's template,
			// location and rotation.
			assertEquals(new ARect(0, 0, 1000, 800), copy.getBB());
			Device c1 = copy.getChild("B1");
			assertNotNull(c1);
			assertSame(ball, c1.getTemplate());
			assertEquals(new APoint2D(100, 200), c1.getLoc());
			assertEquals(90f, c1.getRotate());
			// Copying again to an existing name gives null.
			assertNull(DeviceTemplate.copyTemplate(db, "PKG", "PKG2", "S"), "the new name must be free");
		}
	}

	@Nested
	class Placement {
		@Test
		void rotatedMirroredDeviceGivesWorldLocations() {
			Db db = newDesignDb();
			Design design = Design.getDesign(db);
			Substrate s = Substrate.create(db, "S");
			DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
			die.setBounds(new ARect(0, 0, 100, 50));
			Device d = Device.create(db, "D1", die, design);
			d.setLoc(new APoint2D(1000, 0));
			// Rotation is taken modulo a full turn: 450 - 360 = 90.
			d.setRotate(450f);
			d.setMirror(true);
			assertEquals(90f, d.getRotate());

			// mirror (x to -x), then a quarter turn clockwise, then the move: (10, 0) -> (1000, 10)
			APoint2D pinLoc = new APoint2D(10, 0);
			assertEquals(new APoint2D(1000, 10), pinLoc.transform(d.getTransform()));
			// The corners of (0, 0, 100, 50), mirrored then turned, span x 0..50 and y 0..100;
			// moved by (1000, 0) this gives the box, whose centre is (1025, 50).
			assertEquals(new ARect(1000, 0, 1050, 100), d.getBB());
			assertEquals(new APoint2D(1025, 50), d.center());

			// the canvas draws through the device path: the same placement, from the design down
			DevicePath p = d.getADevicePath();
			// A device placed straight in the Design has a one-element path.
			assertEquals(List.of(d), p);
			assertEquals(new APoint2D(1000, 10), pinLoc.transform(p.getTransform()));
			assertEquals(d.getBB(), p.getBB());

			d.putCenterAt(new APoint2D(0, 0));
			// Centring at the origin moves the location by (0, 0) - (1025, 50): (1000, 0) becomes
			// (-25, -50).
			assertEquals(new APoint2D(-25, -50), d.getLoc());
		}

		@Test
		void nestedPlacementAndOriginShiftKeepWorldPositions() {
			Db db = newDesignDb();
			Design design = Design.getDesign(db);
			Substrate s = Substrate.create(db, "S");
			DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
			DeviceTemplate ball = DeviceTemplate.create(s, "BALL", false);
			pkg.setBounds(new ARect(0, 0, 400, 200));
			ball.setBounds(new ARect(-5, -5, 5, 5));
			Device pkg1 = Device.create(db, "PKG1", pkg, design);
			pkg1.setLoc(new APoint2D(1000, 1000));
			pkg1.setRotate(180f);
			Device b1 = Device.create(db, "B1", ball, pkg);
			b1.setLoc(new APoint2D(100, 50));

			DevicePath ballPath = b1.getADevicePath();
			assertEquals(List.of(pkg1, b1), ballPath);
			// (100, 50) turned 180 is (-100, -50); adding pkg1's (1000, 1000) gives (900, 950).
			assertEquals(new APoint2D(900, 950), b1.getWorldLoc(ballPath));

			// Moving PKG's origin to its old point (200, 100) shifts bounds and children by (-200,
			// -100). pkg1 moves to (200, 100) turned 180 plus (1000, 1000) = (800, 900), so world
			// positions stay fixed.
			pkg.shiftOrigin(200, 100);
			assertEquals(new ARect(-200, -100, 200, 100), pkg.getBB());
			assertEquals(new APoint2D(-100, -50), b1.getLoc());
			assertEquals(new APoint2D(800, 900), pkg1.getLoc());
			assertEquals(new APoint2D(900, 950), b1.getWorldLoc(b1.getADevicePath()));

			// Descendant paths print their device names joined by slashes.
			List<String> names = design.getDescendantDevices().stream().map(DevicePath::toString).collect(Collectors.toList());
			assertEquals(List.of("PKG1", "PKG1/B1"), names);
			// pkg1 covers x 600..1000 and y 800..1000 after the shift, which contains the query
			// box.
			assertEquals(List.of(pkg1), design.getChildSpatialIndex().intersects(new ARect(900, 900, 901, 901)).stream()
					.collect(Collectors.toList()));
		}
	
		@Test
		void groupAndUngroupKeepWorldPlacement() {
			Db db = newDesignDb();
			Design design = Design.getDesign(db);
			Substrate s = Substrate.create(db, "S");
			DeviceTemplate pad = DeviceTemplate.create(s, "PAD", false);
			pad.setBounds(new ARect(0, 0, 10, 10));
			Device p1 = Device.create(db, "P1", pad, design);
			Device p2 = Device.create(db, "P2", pad, design);
			p1.setLoc(new APoint2D(100, 0));
			p2.setLoc(new APoint2D(200, 0));
			p2.setRotate(90f);

			// The group's template becomes the parent of both pads, and G alone is left at the
			// design root.
			Device g = Device.group(List.of(p1, p2), "G");
			assertEquals(DeviceTemplate.Type.GROUP, g.getType());
			assertSame(g.getTemplate(), p1.getParent());
			assertEquals(List.of(g), AUtil.arrayList(design.getRootDevices()));
			g.setLoc(new APoint2D(0, 1000));
			// p2's world location is its (200, 0) inside the group plus the group's (0, 1000).
			assertEquals(new APoint2D(200, 1000), p2.getWorldLoc(p2.getADevicePath()));

			// Ungrouping folds the group's placement into each child, so p2 keeps its world
			// location and its 90 degree turn; the group device is deleted.
			Device.unGroup(g.getADevicePath());
			assertNull(g.getDb());
			assertSame(design, p2.getParent());
			assertEquals(new APoint2D(200, 1000), p2.getLoc());
			assertEquals(90f, p2.getRotate());
			assertEquals(2, design.getRootDevices().count());
		}
	}
}
