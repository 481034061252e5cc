/*
 * Builds a minimal database by hand: a DIE template placed under the design and an IOCELL template
 * placed as U1 inside the die, both on one substrate. Net A of the die carries term A. The cell's
 * PAD net is mapped onto A, while net X stays unmapped. Labelling must therefore make exactly one
 * label, on PAD, carrying term A.
 */
package com.velvevik.orbit.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;

//!
//! "Labeling Terms": in each template placed as a substrate, the pins on that substrate whose
//! net reaches one of the template's terms are labelled with that term; other pins get none.
//!
public class PinLabelTermFactoryTest {

	@Test
	void pinsOnATermsNetAreLabelledWithIt() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate dieS = Substrate.create(db, "DIE_S");
		DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
		DeviceTemplate cell = DeviceTemplate.create(dieS, "IOCELL", false);
		Device.create(db, "DIE1", die, design);
		Device u1 = Device.create(db, "U1", cell, die);

		Net a = Net.create(die, "A");
		Term ta = Term.create("A", a);
		PinTemplate pad = PinTemplate.create(Net.create(cell, "PAD"), "PAD");
		PinTemplate other = PinTemplate.create(Net.create(cell, "X"), "X");
		pad.createPinInstances();
		other.createPinInstances();
		// This mapping is what links the cell pin PAD to the die's term; without it no pin would
		// be labelled and the count below would be 0.
		assertTrue(NetMap.mapChildNet(u1, pad.getNet(), a));

		// The return value is the number of labels created across the database.
		assertEquals(1, PinLabelTermFactory.labelAllSubstrateInsts(db));

		// Labels are looked up by the die template and the device path from the die down to U1.
		DevicePath toU1 = new DevicePath(die, u1);
		assertSame(ta, PinLabel.get(die, toU1, pad, false).getTerm());
		assertNull(PinLabel.get(die, toU1, other, false));
	}
}
