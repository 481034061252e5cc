/*
 * Builds one substrate with a die template DIE that is placed twice, as U1 and U2, inside a
 * package PKG, and PKG is placed as P1 in the design. DIE's VDD is mapped to PKG's PVDD for both
 * instances. The test exports P1 as a CCT design file and searches the text for the place lines
 * and the net.
 */
package com.velvevik.orbit.CCTFile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.TestApp;

//!
//! "Export CCT File..." (design file): the placed dies are components at their micron location and
//! the package net joining their pins is a network net.
//!
public class CCTDesignExportTest {

	@Test
	void dsnHasPlacementAndNetwork(@TempDir File dir) throws Exception {
		Db db = TestApp.design();
		Substrate s = Substrate.create(db, "S1");
		Layer.create(s, "M1");
		Layer.create(s, "M2");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		die.setBounds(new ARect(0, 0, 1000000, 1000000));
		Net vdd = Net.create(die, "VDD");
		PinTemplate.create(vdd, "A1").setLoc(new APoint2D(100, 100));
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		pkg.setBounds(new ARect(0, 0, 5000000, 5000000));
		Device u1 = Device.create(db, "U1", die, pkg);
		// U1 at (1000, 1000) and U2 at (3000, 1000) are expected as "1 1" and "3 1" in the place
		// lines, the stored coordinates divided by 1000.
		u1.setLoc(new APoint2D(1000, 1000));
		Device u2 = Device.create(db, "U2", die, pkg);
		u2.setLoc(new APoint2D(3000, 1000));
		Device.create(db, "P1", pkg, Design.getDesign(db));
		Net pvdd = Net.create(pkg, "PVDD");
		// Both instances' VDD map onto PVDD, which is what puts both A1 pins into one network net.
		NetMap.mapChildNet(u1, vdd, pvdd);
		NetMap.mapChildNet(u2, vdd, pvdd);

		File f = new File(dir, "x.dsn");
		assertTrue(OrbitIO.exportCCTFile(f.getPath(), "P1", "DesignFile", false));
		String dsn = Files.readString(f.toPath());
		assertTrue(dsn.contains("(place P1/U1/ 1 1 front"), dsn);
		assertTrue(dsn.contains("(place P1/U2/ 3 1 front"), dsn);
		assertTrue(dsn.contains("(net PVDD"), dsn);
		// Whitespace runs are collapsed first, so the check holds however the exporter breaks the
		// pins list across lines.
		assertTrue(dsn.replaceAll("\\s+", " ").contains("(pins P1/U1/-A1:0 P1/U2/-A1:0)"), dsn);
	}
}
