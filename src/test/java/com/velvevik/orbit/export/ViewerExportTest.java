/*
 * Builds die U1 with one pin and a square pad, placed at 1000000, 0 in world. One test runs the
 * browser-viewer export through a Cp statement and parses design.js as JSON. The other asks
 * BabylonFile for pins inside world rectangles. Neither test uses the returned Db, since the
 * export statement and getPins take no database argument.
 */
package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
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
import com.velvevik.orbit.TestApp;

//!
//! The viewer exports of die U1 (400 x 300 at 1000, 0; pin A1 with pad at 100, 200): the browser
//! viewer (design.js must be one well-formed object literal, the page copied beside it under the
//! design's name) and the pins the 3-D view gathers from a world area.
//!
public class ViewerExportTest {

	static Db design() {
		Db db = TestApp.design();
		Substrate s = Substrate.create(db, "PKG");
		Layer top = Layer.create(s, "TOP");
		DeviceTemplate t = DeviceTemplate.create(s, "DIE", false);
		// The viewer reports this 400000 width as 400.0 and the 1000000 location as 1000.0, a
		// factor of 1000.
		t.setBounds(new ARect(0, 0, 400000, 300000));
		PadTemplate pad = PadTemplate.create(db, s, "SQ");
		// The square pad, 50000 on a side, is centred on the pin.
		LayerShape.create(db, top, pad, new ARect(-25000, -25000, 25000, 25000));
		PinTemplate a1 = PinTemplate.create(Net.create(t, "VDD"), "A1");
		// With U1 at 1000000, 0 this pin lies at 1100000, 200000 in world.
		a1.setLoc(new APoint2D(100000, 200000));
		a1.setPadTemplate(pad);
		Device.create(db, "U1", t, null).setLoc(new APoint2D(1000000, 0));
		return db;
	}

	@Test
	void dumpJsonWritesViewer(@TempDir Path dir) throws Exception {
		design();
		// The last argument names the page, which is expected as ex.html.
		Cp.exec("com.velvevik.orbit.export.JSONExport.dumpJSON(\"" + dir + "\", false, \"ex\")");
		String js = Files.readString(dir.resolve("design.js")).trim();
		assertTrue(js.startsWith("var design = ") && js.endsWith(";"), js);
		// The prefix "var design = " is 13 characters long; with it and the trailing semicolon cut
		// off, the rest must parse as one object.
		JsonObject d = JsonParser.parseString(js.substring(13, js.length() - 1)).getAsJsonObject();
		JsonObject u1 = d.getAsJsonObject("shapes").getAsJsonArray("objects").get(0).getAsJsonObject();
		assertEquals("U1", u1.get("name").getAsString());
		assertEquals(1000.0, u1.get("x").getAsDouble());
		assertEquals(400.0, u1.get("width").getAsDouble());
		assertTrue(new File(dir.toFile(), "ex.html").isFile());
	}

	@Test
	void view3DFindsPinsInWorld() {
		design();
		// The first rectangle surrounds the pin's world point, the second its template point; only
		// the first finds it, so the search works in world coordinates.
		assertEquals(1, BabylonFile.getPins(new ARect(1090000, 190000, 1110000, 210000)).count());
		assertEquals(0, BabylonFile.getPins(new ARect(90000, 190000, 110000, 210000)).count());
	}
}
