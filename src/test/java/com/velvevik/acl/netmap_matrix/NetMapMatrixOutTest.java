/*
 * Builds a package holding one die whose two nets both map into the package's VDD, while the
 * package's GND has no mapped net. The test then exports the net matrix from the placed package
 * and reads back the CSV rows.
 */
package com.velvevik.acl.netmap_matrix;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;

//!
//! The net matrix export follows the net maps from each net of the top device down through
//! the devices placed in it.
//!
public class NetMapMatrixOutTest {

	@Test
	void matrixListsTheChildNetsMappedIntoEachTopNet(@TempDir File dir) throws Exception {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "S");
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		Device pkg1 = Device.create(db, "PKG1", pkg, design);
		// DIE1 is placed inside the PKG template, and PKG1, a PKG, is placed in the design, giving
		// the path PKG1/DIE1.
		Device die1 = Device.create(db, "DIE1", die, pkg);
		Net vdd = Net.create(pkg, "VDD");
		Net.create(pkg, "GND");
		Net v1 = Net.create(die, "V1");
		Net v2 = Net.create(die, "V2");
		// Mapping both die nets into VDD makes VDD's matrix cell list two child nets.
		NetMap.mapChildNet(die1, v1, vdd);
		NetMap.mapChildNet(die1, v2, vdd);

		NetMapMatrixOut out = new NetMapMatrixOut(db);
		out.setTopDevPath(new DevicePath(pkg1).escapedString());
		File f = new File(dir, "matrix.csv");
		out.exportCSV(f.getPath());

		List<String> lines = Files.readAllLines(f.toPath());
		// The first row names the top device and then each device path below it.
		assertEquals("PKG1,PKG1/DIE1", lines.get(0));
		// GND has no mapped child net, so its cell is empty.
		assertEquals("GND,", lines.get(2));
		// Both mapped die nets share one cell, separated by spaces.
		assertEquals("VDD, V1 V2", lines.get(3));
	}
}
