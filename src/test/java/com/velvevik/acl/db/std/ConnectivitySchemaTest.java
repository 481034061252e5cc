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
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

//!
//! The connectivity rules the jobs rest on: a pin sits on a net of its template and shows in
//! every device of that template; net maps carry a net up through the placed devices; pins,
//! wires and connections join pins on layers; power and differential-pair nets are recognised.
//!
public class ConnectivitySchemaTest {

	//! a design holding package PKG1 (template PKG) with die DIE1 (template DIE) rotated inside it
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
		final PadTemplate diePad = PadTemplate.create(db, dieS, "BUMP");
		final PadTemplate ballPad = PadTemplate.create(db, pkgS, "BALL");

		Fixture() {
			LayerShape.create(db, dieM1, diePad, new ARect(-5, -5, 5, 5));
			LayerShape.create(db, pkgTop, ballPad, new ARect(-10, -10, 10, 10));
			die1.setLoc(new APoint2D(1000, 0));
			die1.setRotate(90f);
		}

		PinTemplate diePin(String net, String name, long x, long y) {
			Net n = net == null ? die.getNetUnused() : Net.getOrCreate(die, net);
			PinTemplate p = PinTemplate.create(n, name, diePad, x, y);
			p.createPinInstances();
			return p;
		}

		DevicePath diePath() {
			return new DevicePath(new DevicePath(pkg1), die1);
		}
	}

	@Nested
	class PinsAndNets {
		@Test
		void pinSitsOnATemplateNetAndShowsInEveryDevice() {
			Fixture f = new Fixture();
			PinTemplate a = f.diePin(null, "A", 10, 0);
			assertTrue(a.getNet().isUnused());
			assertSame(f.die, a.getDeviceTemplate());
			assertSame(a, f.die.getPinByName("A"));
			assertEquals("A_1", PinTemplate.create(a.getNet(), "A").getName(), "pin names stay unique in a template");

			PinInstance pi = PinInstance.getPinInstance(f.die1, a);
			assertNotNull(pi);
			Device die2 = Device.create(f.db, "DIE2", f.die, f.pkg);
			a.createPinInstances();
			assertNotNull(PinInstance.getPinInstance(die2, a));

			// a pin instance's net is its pin template's net
			Net sig = Net.create(f.die, "SIG");
			assertTrue(pi.setNet(sig));
			assertSame(sig, a.getNet());
			assertSame(sig, PinInstance.getPinInstance(die2, a).getNet());
			assertEquals(List.of(a), AUtil.arrayList(sig.getPinTemplates()));

			// deleting a net puts its pins back on the unused net
			sig.deleteFromDb();
			assertSame(f.die.getNetUnused(), a.getNet());
			assertSame(pi, PinInstance.getPinInstance(f.die1, a));
		}

		@Test
		void pinLocationFollowsItsPortAndTheDevicePlacement() {
			Fixture f = new Fixture();
			PinTemplate a = f.diePin("N1", "A", 10, 0);
			assertEquals(1, a.getPortTemplateCount());
			assertSame(f.diePad, a.getPadTemplate());
			assertEquals(new ARect(5, -5, 15, 5), a.getBounds());

			PinInstance pi = PinInstance.getPinInstance(f.die1, a);
			// DIE1 is turned a quarter clockwise at (1000, 0): (10, 0) lands at (1000, -10)
			assertEquals(new APoint2D(1000, -10), pi.getLoc());
			assertEquals(new APoint2D(1000, -10), pi.getWorldLoc(f.diePath()));
			assertEquals(new ARect(995, -15, 1005, -5), pi.getWorldBounds(f.diePath()));

			a.setLoc(new APoint2D(0, 20));
			assertEquals(new APoint2D(1020, 0), pi.getLoc());
		}
	}

	@Nested
	class NetHierarchy {
		@Test
		void netMapsCarryADieNetUpToThePackage() {
			Fixture f = new Fixture();
			PinTemplate a = f.diePin(null, "A", 10, 0);
			PinInstance pi = PinInstance.getPinInstance(f.die1, a);
			DevicePath path = f.diePath();

			f.db.getHistory().reset();
			Net top;
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(f.db, "Map")) {
				top = NetMap.mapThroughPath(path, pi, "VDD");
			}
			// the unused pin got a net of its own, mapped through DIE1 and PKG1 up to the design
			assertEquals("VDD", a.getNet().getName());
			assertSame(f.die, a.getNet().getDeviceTemplate());
			Net pkgNet = NetMap.getParentNet(f.die1, a.getNet());
			assertNotNull(pkgNet);
			assertSame(f.pkg, pkgNet.getDeviceTemplate());
			assertSame(f.design, top.getDeviceTemplate());
			assertSame(top, NetMap.getTopmostNet(a.getNet(), path));
			assertSame(pkgNet, NetMap.getNetAt(a.getNet(), path, f.pkg));

			// seen from the top, the die pin is joined to the net
			List<HierPin> pins = NetMap.getConnectedDevicePathPorts(top, new DevicePath(f.design));
			assertEquals(1, pins.size());
			assertSame(pi, pins.get(0).getPin());
			assertEquals(path, pins.get(0).getPath());

			// a child net can only map to a net of the template its device is placed in
			assertFalse(NetMap.mapChildNet(f.die1, a.getNet(), top));

			// deleting the package net drops its mappings; undo brings them back
			try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(f.db, "Delete")) {
				pkgNet.deleteFromDb();
			}
			assertNull(NetMap.getParentNet(f.die1, a.getNet()));
			assertSame(a.getNet(), NetMap.getTopmostNet(a.getNet(), path));
			f.db.getHistory().undo();
			assertSame(pkgNet, NetMap.getParentNet(f.die1, a.getNet()));
			assertSame(top, NetMap.getTopmostNet(a.getNet(), path));
		}

		@Test
		void twoDiePinsMappedToOnePackageNetAreConnected() {
			Fixture f = new Fixture();
			PinTemplate a = f.diePin("A", "A", 10, 0);
			PinTemplate b = f.diePin("B", "B", -10, 0);
			Net gnd = Net.create(f.pkg, "GND");
			assertTrue(NetMap.mapChildNet(f.die1, a.getNet(), gnd));
			assertTrue(NetMap.mapUpTo(f.diePath(), b.getNet(), gnd));

			assertTrue(NetMap.isConnected(a.getNet(), f.diePath(), b.getNet(), f.diePath()));
			assertEquals(2, NetMap.getConnectedDevicePathPortsCount(a.getNet(), f.diePath(), 5));
			assertEquals(List.of("A", "B"), gnd.getDescendantNets().stream().skip(1)
					.map(h -> h.getDbObject().getName()).sorted().collect(Collectors.toList()));

			// a term of the die mapped into the package net joins it as well
			Term t = Term.create(a.getNet());
			assertTrue(TermMap.mapChildTerm(f.die1, t, gnd));
			assertSame(gnd, TermMap.getParentNet(f.die1, t));
			assertEquals(List.of(gnd), List.copyOf(TermMap.getTopMostNet(t, new DevicePath(f.die1))));

			// the term map and the net map of the term's net move together (DEF merge remaps the net)
			Net vss = Net.create(f.pkg, "VSS");
			assertTrue(NetMap.mapChildNet(f.die1, a.getNet(), vss));
			assertSame(vss, TermMap.getParentNet(f.die1, t));
			assertTrue(TermMap.unmap(f.die1, t));
			assertNull(NetMap.getParentNet(f.die1, a.getNet()));
		}
	}

	@Nested
	class Wiring {
		@Test
		void wireAndConnectionJoinTwoPins() {
			Fixture f = new Fixture();
			Net n = Net.create(f.pkg, "S1");
			PinTemplate ball = PinTemplate.create(n, "B1", f.ballPad, 0, 0);
			PinTemplate finger = PinTemplate.create(n, "F1", f.ballPad, 300, 0);
			ball.createPinInstances();
			finger.createPinInstances();

			Wire w = Wire.create(n, f.pkgTop, new APath(10, new APoint2D(0, 0), new APoint2D(300, 0)));
			w.setPinA(StoredPath.get(f.pkg), ball);
			w.setPinB(StoredPath.get(f.pkg), finger);
			assertEquals(List.of(w), ball.getConnectedWires());
			assertEquals(List.of(w), AUtil.arrayList(n.getWires()));
			assertEquals(300L, w.getLength());
			PinInstance pa = PinInstance.getPinInstance(f.pkg1, ball);
			PinInstance pb = PinInstance.getPinInstance(f.pkg1, finger);
			assertSame(w, Wire.connects(pa, pb));

			// moving a pin and refitting the wire keeps it on the pins
			finger.setLoc(new APoint2D(300, 50));
			w.updateWirePath();
			assertEquals(new APoint2D(300, 50), w.getPath().getLastPoint());

			// a connection between the two pin instances draws from pin to pin in the world
			Connection c = Connection.create(f.db, new HierPin(new DevicePath(f.pkg1), pa),
					new HierPin(new DevicePath(f.pkg1), pb));
			assertSame(n, c.getNet());
			assertEquals(new APoint2D(0, 0), c.getLine().getP0());
			assertEquals(new APoint2D(300, 50), c.getLine().getP1());

			// deleting a pin deletes the connections to it; wires only lose the pin
			finger.deleteFromDb();
			assertNull(c.getDb());
			assertNotNull(w.getDb());
			assertNull(w.getPinB());
		}
	}

	@Nested
	class NetRules {
		@Test
		void powerAndDiffPairNetsAreRecognised() {
			Fixture f = new Fixture();
			Net vdd = Net.create(f.pkg, "VDD");
			Net p = Net.create(f.pkg, "D_P");
			Net m = Net.create(f.pkg, "D_N");
			assertFalse(Net.isPowerNet(vdd));
			vdd.setUse(Net.Use.GROUND);
			assertTrue(Net.isPowerNet(vdd));

			Personality pwr = Personality.getOrCreate(f.pkg, Personality.Type.NET, "PWR");
			Constraint.getOrCreate(pwr, Constraint.IS_POWER, true);
			p.assignToPersonality(pwr);
			assertTrue(Net.isPowerNet(p));

			Personality pair = Personality.createDiffPair("DP", f.pkg);
			p.assignToPersonality(pair);
			m.assignToPersonality(pair);
			assertSame(pair, Net.isDiffPair(p));
			assertSame(m, Net.getDiffPairMate(p, new DevicePath(f.pkg1)));

			// a die net mapped into a pair net belongs to the pair too
			PinTemplate a = f.diePin("X", "X", 0, 0);
			NetMap.mapChildNet(f.die1, a.getNet(), p);
			assertSame(pair, Net.isDiffPair(a.getNet(), f.diePath()));
			assertNull(Net.isDiffPair(a.getNet()));
		}
	}
}
