/*
 * Runs the connection engine on a small package-and-die design and checks which pins it joins.
 * Each test builds a Fixture, adds pins with nets, runs the engine and compares the resulting
 * Connection objects as sorted name pairs or by their device paths. Die pins reach package nets
 * only through the net mapping that diePin sets up. The tests cover the choice of pins, the tree
 * shape, reruns after edits and the single undo step.
 */
package com.velvevik.acl.edaMgrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

//!
//! The connection engine behind "Create Connections", "Connect Pins" and the alignment commands:
//! the pins of one net are joined through the hierarchy, and only they.
//!
public class HConnEngineTest {

	//! package PKG1 (template PKG) with die DIE1 (template DIE) inside it, moved to (1000, 0)
	static class Fixture {
		final Db db = new Db(new Db.Version(1, 0));
		final Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		final Substrate pkgS = Substrate.create(db, "PKG_S");
		final Substrate dieS = Substrate.create(db, "DIE_S");
		final Layer pkgTop = Layer.create(pkgS, "TOP", 1, 20L);
		final Layer dieM1 = Layer.create(dieS, "M1", 0, 5L);
		final DeviceTemplate pkg = DeviceTemplate.create(pkgS, "PKG", false);
		final DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
		final Device pkg1 = Device.create(db, "PKG1", pkg, design);
		final Device die1 = Device.create(db, "DIE1", die, pkg);
		final PadTemplate bump = PadTemplate.create(db, dieS, "BUMP");
		final PadTemplate ball = PadTemplate.create(db, pkgS, "BALL");

		Fixture() {
			// Each pad gets a square shape on its substrate's layer: 10 wide for the bump, 20 for
			// the ball.
			LayerShape.create(db, dieM1, bump, new ARect(-5, -5, 5, 5));
			LayerShape.create(db, pkgTop, ball, new ARect(-10, -10, 10, 10));
			die1.setLoc(new APoint2D(1000, 0));
		}

		PinTemplate pin(DeviceTemplate t, PadTemplate pad, String net, String name, long x, long y) {
			// With no net name the pin goes on the template's unused net, which the engine never
			// joins.
			Net n = net == null ? t.getNetUnused() : Net.getOrCreate(t, net);
			PinTemplate p = PinTemplate.create(n, name, pad, x, y);
			// Pin instances are made at once, so every pin exists on the placed devices before the
			// engine runs.
			p.createPinInstances();
			return p;
		}

		//! a die pin on die net `net`, mapped up to the package net of the same name
		PinTemplate diePin(String net, String name, long x, long y) {
			PinTemplate p = pin(die, bump, net, name, x, y);
			// Without this mapping a die pin shares no net with any package pin and gets no
			// connection.
			NetMap.mapChildNet(die1, p.getNet(), Net.getOrCreate(pkg, net));
			return p;
		}

		PinTemplate ballPin(String net, String name, long x, long y) {
			return pin(pkg, ball, net, name, x, y);
		}

		int create() {
			// Returns how many connections this run added: a rerun with nothing changed returns 0.
			return new HConnEngine(db).createConnections();
		}

		List<Connection> connections() {
			return AUtil.arrayList(db.getObjects(Connection.class));
		}

		//! each connection as "pinA-pinB" with the names sorted
		Set<String> pairs() {
			Set<String> s = new HashSet<>();
			for (Connection c : connections()) {
				String a = c.getPortA().getName();
				String b = c.getPortB().getName();
				// Sorting the two names makes the pair the same whichever end is A.
				s.add(a.compareTo(b) < 0 ? a + "-" + b : b + "-" + a);
			}
			return s;
		}
	}

	@Nested
	class PinsOfOneNet {
		@Test
		void aDiePinIsConnectedToThePackagePinOfItsNet() {
			Fixture f = new Fixture();
			f.diePin("SIG", "D1", 0, 0);
			f.ballPin("SIG", "B1", 0, 0);
			f.ballPin("OTHER", "B2", 1000, 0);
			f.pin(f.die, f.bump, null, "FREE", 0, 10);

			// Only D1 and B1 share SIG: B2 is alone on OTHER and FREE is on the unused net.
			assertEquals(1, f.create());
			assertEquals(Set.of("B1-D1"), f.pairs());

			Connection c = f.connections().get(0);
			DevicePath diePath = new DevicePath(new DevicePath(f.pkg1), f.die1);
			// Either end may be A, so the die end is picked by name.
			DevicePath end = c.getPortA().getName().equals("D1") ? c.getPathA() : c.getPathB();
			assertEquals(diePath, end, "the die end is seen through the package");
			// drawn from pin to pin in world coordinates
			assertTrue(Set.of(new APoint2D(1000, 0), new APoint2D(0, 0))
					.containsAll(List.of(c.getLine().getP0(), c.getLine().getP1())));
		}

		@Test
		void pinsOfANetAreJoinedByTheShortestTree() {
			Fixture f = new Fixture();
			f.ballPin("GND", "G1", 0, 0);
			f.ballPin("GND", "G2", 100, 0);
			f.ballPin("GND", "G3", 1000, 0);
			f.ballPin("VDD", "V1", 50, 0);

			assertEquals(2, f.create());
			// The tree takes G1-G2 (100) and G2-G3 (900) rather than G1-G3 (1000); V1 is skipped
			// although it lies between them.
			assertEquals(Set.of("G1-G2", "G2-G3"), f.pairs());
		}

		@Test
		void pinsMappedUpFromTwoDiesMeetThroughThePackageNet() {
			Fixture f = new Fixture();
			Device die2 = Device.create(f.db, "DIE2", f.die, f.pkg);
			die2.setLoc(new APoint2D(3000, 0));
			PinTemplate d = f.diePin("CLK", "D1", 0, 0);
			// Both dies map the one pin D1 to CLK, so the single connection runs between the two
			// die instances.
			NetMap.mapChildNet(die2, d.getNet(), Net.getOrCreate(f.pkg, "CLK"));

			assertEquals(1, f.create());
			Connection c = f.connections().get(0);
			assertEquals(Set.of(f.die1, die2), Set.of(c.getPathA().getLast(), c.getPathB().getLast()));
		}
	}

	@Nested
	class Rebuilding {
		@Test
		void runningAgainKeepsTheConnectionsAndRestoresDeletedOnes() {
			Fixture f = new Fixture();
			f.diePin("SIG", "D1", 0, 0);
			f.ballPin("SIG", "B1", 0, 0);
			f.ballPin("SIG", "B2", 500, 0);
			assertEquals(2, f.create());
			List<Connection> first = f.connections();

			// A rerun adds nothing and keeps the same objects.
			assertEquals(0, f.create());
			assertEquals(first, f.connections());

			first.get(0).deleteFromDb();
			// Only the deleted connection is rebuilt.
			assertEquals(1, f.create());
			assertEquals(2, f.connections().size());
		}

		@Test
		void aPinThatLeavesTheNetLosesItsConnection() {
			Fixture f = new Fixture();
			f.ballPin("SIG", "B1", 0, 0);
			PinTemplate b2 = f.ballPin("SIG", "B2", 500, 0);
			f.create();
			assertEquals(Set.of("B1-B2"), f.pairs());

			// Moving B2 to the unused net leaves SIG with one pin, and the rerun removes the old
			// connection.
			b2.setNet(f.pkg.getNetUnused());
			f.create();
			assertTrue(f.connections().isEmpty());
		}

		@Test
		void creatingTheConnectionsIsOneUndoStep() {
			Fixture f = new Fixture();
			f.ballPin("SIG", "B1", 0, 0);
			f.ballPin("SIG", "B2", 500, 0);
			f.ballPin("SIG", "B3", 900, 0);
			// Clearing history first means the transaction is then the only undo step.
			f.db.getHistory().reset();
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(f.db, "Create Connections")) {
				f.create();
			}
			assertEquals(2, f.connections().size());
			f.db.getHistory().undo();
			assertTrue(f.connections().isEmpty());
			assertFalse(f.db.getHistory().canUndo());
		}
	}
}
