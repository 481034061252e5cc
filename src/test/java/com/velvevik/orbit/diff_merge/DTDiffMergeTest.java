/*
 * Builds two device templates that differ in known ways, places a device of each, runs
 * DTDiffMerge.compare on the pair and matches its messages as strings. The first test changes pin
 * location, net name, pin count and device position at once; the second differs only in one pin
 * location. In the first test the messages are sorted before comparison, so only their set is
 * checked.
 */
package com.velvevik.orbit.diff_merge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

//!
//! Comparing two placed dies: the updated one has another template (pin D2 moved and on net B2,
//! pin D3 missing) and sits elsewhere.
//!
public class DTDiffMergeTest {

	@Test
	void deviceCompareListsEachDifference() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "DIE_S");
		Layer m1 = Layer.create(s, "M1", 0, 5L);
		PadTemplate pad = PadTemplate.create(db, s, "BUMPPAD");
		// A square pad from -20000 to 20000 on each axis, shared by all pins of both templates.
		LayerShape.create(db, m1, pad, new ARect(-20000, -20000, 20000, 20000));
		DeviceTemplate v1 = DeviceTemplate.create(s, "DIE", false);
		PinTemplate.create(Net.getOrCreate(v1, "A"), "D1", pad, 0, 0);
		PinTemplate.create(Net.getOrCreate(v1, "B"), "D2", pad, 50000, 0);
		// D3 also sits on net B and exists only in the original template.
		PinTemplate.create(Net.getOrCreate(v1, "B"), "D3", pad, 400000, 0);
		DeviceTemplate v2 = DeviceTemplate.create(s, "DIE_V2", false);
		PinTemplate.create(Net.getOrCreate(v2, "A"), "D1", pad, 0, 0);
		// D2 moves from x 50000 to 55000, which gives the port-moved message.
		PinTemplate.create(Net.getOrCreate(v2, "B"), "D2", pad, 55000, 0);
		// getOrCreate returns the B net that D2 was just put on, so the rename makes D2's net B2
		// and leaves DIE_V2 with no net B.
		Net.getOrCreate(v2, "B").setName("B2");
		Device orig = Device.create(db, "DIE1", v1, design);
		// Only the original is moved; the updated device stays at (0, 0), the position the moved
		// message reports.
		orig.setLoc(new APoint2D(1000000, 0));
		Device upd = Device.create(db, "DIE2", v2, design);

		DTDiffMerge dm = new DTDiffMerge(orig, upd);
		dm.compare();
		// The expected strings show that even the added net is reported against the original
		// template name DIE.
		List<String> diffs = dm.getDiffs().stream().map(Object::toString).sorted().collect(Collectors.toList());
		assertEquals(List.of(
				"Device 'DIE1' template was changed from 'DIE' to 'DIE_V2'.",
				"Device 'DIE1' was moved from (1000000,0) to (0,0).",
				"Net 'B' was removed from device template 'DIE'.",
				"Net 'B2' was added to the device template 'DIE'.",
				"Pin 'D2' net was changed from 'B' to 'B2' for DeviceTemplate 'DIE'.",
				"Pin 'D3' on net 'B' was removed from device template 'DIE'.",
				"Port 0 of pin 'D2' on net 'B' was moved from (50000,0) to (55000,0) for DeviceTemplate 'DIE'."),
				diffs);
	}

	//! templates on two substrates (as after an OIO merge import) whose pins use equal pads
	@Test
	void padsOfTwoSubstratesCompareByShape() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Device[] d = new Device[2];
		// Each pass creates its own substrate, pad, layer and template with the same names and pad
		// shape; only the pin y differs, 0 then 1000.
		for (int i = 0; i < 2; i++) {
			Substrate s = Substrate.create(db, "S" + i);
			PadTemplate pad = PadTemplate.create(db, s, "BUMPPAD");
			LayerShape.create(db, Layer.create(s, "M1", 0, 5L), pad, new ARect(-20000, -20000, 20000, 20000));
			DeviceTemplate t = DeviceTemplate.create(s, "DIE", false);
			PinTemplate.create(Net.getOrCreate(t, "A"), "D1", pad, 0, i * 1000);
			d[i] = Device.create(db, "U" + i, t, design);
		}
		DTDiffMerge dm = new DTDiffMerge(d[0], d[1]);
		dm.compare();
		assertEquals(List.of("Port 0 of pin 'D1' on net 'A' was moved from (0,0) to (0,1000) for DeviceTemplate 'DIE'."),
				dm.getDiffs().stream().map(Object::toString).collect(Collectors.toList()));
	}
}
