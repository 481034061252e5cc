/*
 * design() builds the whole test hierarchy in a database from TestApp.design() and is also reused
 * by BgaDieTxtIOTest. Each test then runs one exporter and searches its output for one expected
 * line or fragment. Several exporters take only a device path such as P1/U1 and no Db, so those
 * tests call design() without keeping its result.
 */
package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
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
import com.velvevik.orbit.CCTFileCommands;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.TestApp;

//!
//! Package P1 (balls A1, A2 on PVDD, PSIG) holding die U1 whose bump device B1 (template BMP) sits
//! at (100, 0) on die net VDD (both substrates have a "Top" layer): the ball map, bump location,
//! power config, die-package net map and CCT session/route exports.
//!
public class BumpAndBallExportTest {

	static Db design() {
		Db db = TestApp.design();
		// Both substrates get a layer named Top, which the CCT test relies on to see one of them
		// renamed.
		Substrate ps = Substrate.create(db, "PS"), ds = Substrate.create(db, "DS");
		PadTemplate ball = PadTemplate.create(db, ps, "BALL");
		// The ball pad is a square from -200000 to 200000 on the package's Top layer.
		LayerShape.create(db, Layer.create(ps, "Top"), ball, new ARect(-200000, -200000, 200000, 200000));
		Layer dTop = Layer.create(ds, "Top");
		DeviceTemplate pkg = DeviceTemplate.create(ps, "PKG", false);
		pkg.setType(DeviceTemplate.Type.PACKAGE);
		// Each row is pin name, net name and x; A1 lands at x 0 and A2 at x 1000000.
		for (String[] b : new String[][] { { "A1", "PVDD", "0" }, { "A2", "PSIG", "1000000" } }) {
			PinTemplate p = PinTemplate.create(Net.create(pkg, b[1]), b[0]);
			p.setType(PinTemplate.Type.BALLPAD);
			p.setPadTemplate(ball);
			p.setLoc(new APoint2D(Long.parseLong(b[2]), 0));
		}
		DeviceTemplate die = DeviceTemplate.create(ds, "DIE", false);
		die.setType(DeviceTemplate.Type.DIE);
		DeviceTemplate bmp = DeviceTemplate.create(ds, "BMP", false);
		bmp.setType(DeviceTemplate.Type.BUMP);
		// The bump template has one pin P on its own net N, which is mapped up to die net VDD
		// below.
		PinTemplate bp = PinTemplate.create(Net.create(bmp, "N"), "P");
		PadTemplate pad = PadTemplate.create(db, ds, "PAD");
		LayerShape.create(db, dTop, pad, new ARect(-10000, -10000, 10000, 10000));
		bp.setPadTemplate(pad);
		Device b1 = Device.create(db, "B1", bmp, die);
		// These 100000 units come out as 100.000000 in the bump location export.
		b1.setLoc(new APoint2D(100000, 0));
		Net vdd = Net.create(die, "VDD");
		vdd.setUse(Net.Use.POWER);
		// Chain of maps: bump net N on B1 goes to die net VDD, then VDD on U1 goes to package net
		// PVDD.
		NetMap.mapChildNet(b1, bp.getNet(), vdd);
		Device u1 = Device.create(db, "U1", die, pkg);
		NetMap.mapChildNet(u1, vdd, pkg.getNet("PVDD"));
		// P1 is the package device placed in the design, the root of the P1 and P1/U1 paths the
		// exporters are given.
		Device.create(db, "P1", pkg, Design.getDesign(db));
		return db;
	}

	@Test
	void ballMapText(@TempDir File dir) throws Exception {
		Db db = design();
		File f = new File(dir, "bm.txt");
		BallMapOut.write(db, "P1", f.getPath(), "Ball Map Text");
		String s = Files.readString(f.toPath());
		// Each ball row is tab separated, carrying the ball's name twice and then its net.
		assertTrue(s.contains("A1\tA1\tPVDD"), s);
		assertTrue(s.contains("A2\tA2\tPSIG"), s);
	}

	@Test
	void bumpLocation(@TempDir File dir) throws Exception {
		design();
		File f = new File(dir, "bl.txt");
		BumpLocExport.export(f.getPath(), "P1/U1");
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(1, lines.size(), lines.toString());
		// The line begins with the bump's name, template, micron position, pin, die net VDD and
		// layer Top.
		assertTrue(lines.get(0).startsWith("B1 BMP 100.000000 0.000000 N 1 VDD Top"), lines.get(0));
	}

	@Test
	void diePackageMapping(@TempDir File dir) throws Exception {
		design();
		File f = new File(dir, "dp.csv");
		DiePackageNetMapping.exportCSV("P1/U1", f.getPath());
		// The row joins die net VDD to package net PVDD through device U1.
		assertTrue(Files.readAllLines(f.toPath()).contains("VDD, ,PVDD, ,<U1> "));
	}

	@Test
	void cctSessionAndRouteFilesWithTwoTops(@TempDir File dir) throws Exception {
		Db db = design();
		File ses = new File(dir, "a.ses"), rte = new File(dir, "a.rte");
		assertTrue(CCTFileCommands.writeSession(db, "P1", ses.getPath()));
		assertTrue(OrbitIO.exportCCTFile(rte.getPath(), "P1", "RouteFile", false));
		for (File f : new File[] { ses, rte }) {
			String s = Files.readString(f.toPath()).replaceAll("\\s+", " ");
			// The die's Top keeps its name while the package's Top becomes Top1. Whitespace is
			// collapsed first, so the match does not depend on line layout.
			assertTrue(s.contains("(rect Top -10000") && s.contains("(rect Top1 -200000"), s);
		}
	}

	@Test
	void powerConfigNamesTheContact(@TempDir File dir) throws Exception {
		Db db = design();
		// ContactLayer links layer Top of P1/U1 to layer Top of P1, and the power config export
		// names that contact.
		ContactLayer.create(db, "P1/U1", "Top", "P1", "Top");
		File f = new File(dir, "pc.txt");
		new PowerConfigExport().export(f.getPath());
		assertTrue(Files.readAllLines(f.toPath()).contains("#. Contact layer P1/U1(Top)-P1(Top)"));
	}
}
