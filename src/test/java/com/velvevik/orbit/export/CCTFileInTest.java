/*
 * Builds one package device, PKG1, whose net S1 already holds a width-5 wire. It writes a route
 * file that routes S1 and a net NOPE, then reads the file through CCTFileIn for the path of PKG1.
 * The checks cover S1's wires, the created-wire count and the list of unknown nets. The result
 * shows that world points lose only PKG1's offset of 1000, 0: the file's 1100 0 comes back as 100,
 * 0.
 */
package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.CCTFile.CCTFile;

//!
//! "Import CCT File..." with a route file: each routed wire comes back as a wire of its net on
//! its layer in the device's template, its world points moved back into the template, and
//! replaces the wires the net had.
//!
public class CCTFileInTest {

	@Test
	void routedWiresComeBackIntoTheTemplate(@TempDir Path dir) throws Exception {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "PKG_S");
		Layer top = Layer.create(s, "TOP", 1, 20L);
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		Device pkg1 = Device.create(db, "PKG1", pkg, design);
		// This offset is what the reader must subtract; a device at the origin would not tell
		// world and template points apart.
		pkg1.setLoc(new APoint2D(1000, 0));
		Net s1 = Net.create(pkg, "S1");
		// This width-5 wire must be gone after the read, so the single-wire check below proves the
		// replacement.
		Wire.create(s1, top, new com.velvevik.acl.geom.APath(5, new APoint2D(0, 0), new APoint2D(9, 9)));

		File rte = dir.resolve("pkg.rte").toFile();
		// PKG's template has no net NOPE, so its path must create nothing and be reported instead.
		Files.writeString(rte.toPath(), String.join("\n",
				"# routed",
				"(routes PKG1",
				"  (resolution UM 1000)",
				"  (network_out",
				"    (net S1",
				"      (wire (path TOP 10 1100 0 1100 100 1200 100)))",
				"    (net NOPE",
				"      (wire (path TOP 10 0 0 1 1)))))"));

		CCTFileIn in = new CCTFileIn();
		// The read still returns true although one net in the file is unknown.
		assertTrue(in.read(rte, new DevicePath(design, pkg1), CCTFile.FileType.RouteFile, new CCTFile()));

		List<Wire> wires = AUtil.linkedList(s1.getWires());
		assertEquals(1, wires.size());
		Wire w = wires.get(0);
		assertSame(top, w.getLayer());
		// The width 10 is taken from the path's second field.
		assertEquals(10L, w.getPath().getWidth());
		assertEquals(List.of(new APoint2D(100, 0), new APoint2D(100, 100), new APoint2D(200, 100)),
				AUtil.linkedList(w.getPath().getPoints()));
		// Only S1's path counts, because NOPE produced no wire.
		assertEquals(1, in.getWiresCreated());
		assertEquals(List.of("NOPE"), List.copyOf(in.getUnknownNets()));
	}
}
