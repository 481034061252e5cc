package com.velvevik.acl.db.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.automation.pinMap.PinMapGenerator;

//!
//! The rules the routing and pin-map jobs rest on: a rule asked for through a route group's context
//! falls back to the design default; the pin map of two touching substrates pairs exactly the pins
//! that touch; a pin's personality is found again from the pin at its path.
//!
public class RulesSchemaTest {

	//! package PKG1 (template PKG, layer TOP) holding die DIE1 (template DIE, layer M1) at (1000, 0) turned 90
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
		final PadTemplate land = PadTemplate.create(db, pkgS, "LAND");

		Fixture() {
			LayerShape.create(db, dieM1, bump, new ARect(-5, -5, 5, 5));
			LayerShape.create(db, pkgTop, land, new ARect(-8, -8, 8, 8));
			die1.setLoc(new APoint2D(1000, 0));
			die1.setRotate(90f);
		}

		PinTemplate pin(DeviceTemplate t, PadTemplate pad, String name, long x, long y) {
			PinTemplate p = PinTemplate.create(Net.getOrCreate(t, name), name, pad, x, y);
			p.createPinInstances();
			return p;
		}

		DevicePath pkgPath() {
			return new DevicePath(pkg1);
		}

		DevicePath diePath() {
			return new DevicePath(pkgPath(), die1);
		}
	}

	@Nested
	class ConstraintLookup {
		@Test
		void aRuleAskedThroughItsContextFallsBackToTheDesignDefault() {
			Fixture f = new Fixture();
			Personality group = Personality.getOrCreate(f.pkg, Personality.Type.NET, "DDR");
			Personality other = Personality.getOrCreate(f.pkg, Personality.Type.NET, "CLK");
			assertNull(Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR), "nothing set anywhere");

			// the design default, set as the constraint editors do it (script form)
			Constraint.setConstraintValue(f.db, "Design", f.design.getKeyStr(), "WireClear", (Long) 20L);
			assertEquals(20L, Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR));
			assertSame(f.design, Constraint.getConstraint(f.db, group, Constraint.WIRE_CLEAR).getOwner());

			// a context of the group overrides the default; one that relates it to another group does not apply
			ConstraintContext cc = ConstraintContext.create(f.db, group, null, null, null, 1);
			ConstraintContext pair = ConstraintContext.create(f.db, group, other, null, null, 5);
			Constraint.getOrCreate(cc, Constraint.WIRE_CLEAR, 15L);
			Constraint.getOrCreate(pair, Constraint.WIRE_CLEAR, 5L);
			assertEquals(15L, Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR));
			assertEquals(20L, Constraint.getValue(f.db, other, Constraint.WIRE_CLEAR), "other group: design default");

			// the group's own rule wins; removing it falls back to the context, then the default
			Constraint.setConstraintValue(group, Constraint.WIRE_CLEAR, 12L);
			assertEquals(12L, Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR));
			assertTrue(Constraint.removeConstraint(f.db, group, "WireClear"));
			assertEquals(15L, Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR));
			cc.deleteFromDb();
			assertEquals(20L, Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR));
			assertNull(Constraint.getConstraint(group, Constraint.WIRE_CLEAR, false), "not inherited: only its own");

			// undo brings the deleted context and its rule back
			f.db.getHistory().undo();
			assertEquals(15L, Constraint.getValue(f.db, group, Constraint.WIRE_CLEAR));
		}
	}

	@Nested
	class PinMaps {
		@Test
		void thePinMapOfTwoTouchingSubstratesPairsThePinsThatTouch() {
			Fixture f = new Fixture();
			// die pin A at (10, 0) lands at (1000, -10); B at (50, 0) at (1000, -50)
			PinTemplate a = f.pin(f.die, f.bump, "A", 10, 0);
			PinTemplate b = f.pin(f.die, f.bump, "B", 50, 0);
			PinTemplate p = f.pin(f.pkg, f.land, "P", 1000, -10);
			PinTemplate q = f.pin(f.pkg, f.land, "Q", 1000, -300);

			ContactLayer cl = ContactLayer.create(f.diePath(), f.dieM1, f.pkgPath(), f.pkgTop);
			assertTrue(cl.isValid());
			assertSame(f.design, cl.getOwner(), "the template the pin paths start from");
			assertEquals(List.of(cl), AUtil.arrayList(ContactLayer.getValid(f.db)));

			PinMapGenerator.createPinMapFromPhysicalContact(f.db, cl);

			List<PinMap> maps = AUtil.arrayList(PinMap.get(cl));
			assertEquals(1, maps.size(), "only A and P touch");
			PinMap pm = maps.get(0);
			assertSame(a, pm.getPinA());
			assertSame(p, pm.getPinB());
			assertEquals(f.diePath(), pm.getPinAPath());
			assertEquals(f.pkgPath(), pm.getPinBPath());
			assertTrue(pm.isValid());
			assertEquals(List.of(pm), AUtil.arrayList(PinMap.get(f.diePath(), a)));
			assertFalse(PinMap.get(f.diePath(), b).hasNext());
			assertFalse(PinMap.get(f.pkgPath(), q).hasNext());

			// running again adds nothing
			PinMapGenerator.createPinMapFromPhysicalContact(f.db, cl);
			assertEquals(1, AUtil.arrayList(PinMap.get(cl)).size());
		}
	}

	@Nested
	class PersonalityAssignment {
		@Test
		void aPinsPersonalityIsFoundFromThePin() {
			Fixture f = new Fixture();
			PinTemplate a = f.pin(f.die, f.bump, "A", 10, 0);
			Device die2 = Device.create(f.db, "DIE2", f.die, f.pkg);
			a.createPinInstances();
			PinInstance a1 = PinInstance.getPinInstance(f.die1, a);
			PinInstance a2 = PinInstance.getPinInstance(die2, a);

			Personality signal = Personality.getOrCreate(f.pkg, Personality.Type.PORT, "signal");
			a1.assignToPersonality(signal);

			assertSame(signal, a1.getPersonality());
			assertNull(a2.getPersonality(), "the other die's pin is not in the group");
			assertEquals(List.of(signal), PersonalityMap.getPersonalityList(a, f.diePath()).second);
			assertTrue(PersonalityMap.getPersonalityList(a, new DevicePath(f.pkgPath(), die2)).second.isEmpty());
			assertEquals(1, signal.getObjects(PinInstance.class)
					.filter(hi -> hi.getDbObject() == a1 && hi.getPath().equals(new DevicePath(f.pkg, f.die1))).count());

			// deleting the group drops the assignment
			signal.deleteFromDb();
			assertNull(a1.getPersonality());
		}
	}
}
