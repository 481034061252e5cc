package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.APoint2D;

//!
//! "Fanout Vias..." east: each selected pin gets a via one pad radius plus the pin-via space plus
//! the via radius to its east, joined by a wire of the line width; a via that would fall outside
//! the substrate is left out.
//!
public class UserCommandsFanoutTest {

	@Test
	void fanoutEastOfSelectedPins() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("PkgT", "U1", "Sub1", "PACKAGE", TestApp.pinCsv());
		Substrate s = u1.getTemplate().getSubstrate();
		Layer bottom = s.getLayer("Bottom");
		Layer top = s.getLayer("Top");
		PadTemplate via = PadTemplate.create(db, s, "VIA1");
		LayerShape.create(db, top, via, new ACircle(new APoint2D(0, 0), 10000L));
		LayerShape.create(db, bottom, via, new ACircle(new APoint2D(0, 0), 10000L));

		Cp.exec("UserCommands.unselectAll()");
		String path = DevicePath.fromString(db, "U1").escapedString();
		for (PinInstance pi : u1.getPins()) {
			Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)", pi.getDbClass().getName(),
					pi.getKeyStr(), "\"" + path + "\"", "true");
		}
		Cp.exec("UserCommands.createFanoutsForSelected(curDb(), %s, %s, \"%s\", \"%s\", \"%s\", \"%s\", %d, %d, %d);",
				"true", "true", bottom.getKeyStr(), top.getKeyStr(), via.getKeyStr(), "E", 5000L, 30000L, 0L);

		// pins at x = 0 and 100 um fan out; those at x = 200 um would put the via off the package
		List<String> wires = new ArrayList<>();
		for (Wire w : db.getObjects(Wire.class)) {
			wires.add(w.getPath().toString());
		}
		assertEquals(4, wires.size());
		assertTrue(wires.contains("path(w=5000)[(100000,0), (150000,0)]"), wires.toString());
	}
}
