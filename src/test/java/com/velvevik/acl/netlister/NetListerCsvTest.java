/*
 * Writes a CSV netlist from one design and reads it into a second, separately built design that
 * has the same hierarchy but no package net. The two designs are compared through the net that the
 * die pin resolves to from the top.
 */
package com.velvevik.acl.netlister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;

//!
//! The CSV netlist: the pins of the dies mapped into a package net are written under that net,
//! and reading the file into a design without nets maps the same pins again.
//!
public class NetListerCsvTest {

	/**
	 * Builds the shared hierarchy. Two dies, U1 and U2, sit in the PKG template, and P1, a PKG,
	 * sits in the design. The DIE template has one net, VDD, with pin A1. Each call builds a fresh
	 * Db, so the import starts without PVDD or its maps.
	 */
	static Db makeDesign() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "S1");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		PinTemplate.create(Net.create(die, "VDD"), "A1");
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		Device.create(db, "U1", die, pkg);
		Device.create(db, "U2", die, pkg);
		Device.create(db, "P1", pkg, design);
		return db;
	}

	@Test
	void exportedNetlistImportsToTheSameMapping(@TempDir File dir) throws Exception {
		Db db = makeDesign();
		DeviceTemplate pkg = DeviceTemplate.get(db, "S1", "PKG");
		Net pvdd = Net.create(pkg, "PVDD");
		Net vdd = DeviceTemplate.get(db, "S1", "DIE").getNet("VDD");
		// Both dies map their VDD into the same package net, so one CSV row holds the pins of both
		// dies.
		NetMap.mapChildNet(Device.get(db, "U1", pkg), vdd, pvdd);
		NetMap.mapChildNet(Device.get(db, "U2", pkg), vdd, pvdd);

		File f = new File(dir, "n.csv");
		new NetLister(db).exportCSV("P1", f.getPath(), 1, false, false, false);
		List<String> lines = Files.readAllLines(f.toPath());
		// After the header, each row holds a net name followed by pairs of device path and pin.
		assertEquals(List.of("Net,DevicePath,Pins,...", "PVDD,U1,A1,U2,A1"), lines);

		Db db2 = makeDesign();
		new NetLister(db2).importCSV("P1", f.getPath(), false);
		DeviceTemplate pkg2 = DeviceTemplate.get(db2, "S1", "PKG");
		// The second design had no PVDD, so this net exists only if the import created it.
		Net top = pkg2.getNet("PVDD");
		Device u2 = Device.get(db2, "U2", pkg2);
		PinTemplate a1 = DeviceTemplate.get(db2, "S1", "DIE").getPinByName("A1");
		// This is the path P1/U2 from the design. Resolving the die's VDD upward along it must
		// reach the imported PVDD, which shows the map was rebuilt.
		assertSame(top, NetMap.getTopmostNet(a1.getNet(), new DevicePath(new DevicePath(Device.get(db2, "P1", Design.getDesign(db2))), u2)));
	}
}
