/*
 * Builds a die template (a square from -500000 to 500000) instanced as U1 inside package P1. It
 * writes an IOView CSV with two GPIO rows on the bottom side and one PWR row on the left, and
 * imports it for "P1/U1". The checks are on the bounding boxes of the GPIO_holder and PWR_holder
 * devices created in the die template.
 */
package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.TestApp;

//!
//! "Import IOView CSV..." on a die placed in a package: each personality's pads are grouped in a
//! holder that is placed inside the die on the row's side.
//!
public class DiePadSpreadsheetTest {

	@Test
	void holdersArePlacedOnTheirSides(@TempDir File dir) throws Exception {
		Db db = TestApp.design();
		Substrate s = Substrate.create(db, "S1");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		die.setType(DeviceTemplate.Type.DIE);
		// The holders' edges are compared against these bounds, so -500000 is the die's bottom and
		// left edge.
		die.setBounds(new ARect(-500000, -500000, 500000, 500000));
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		pkg.setBounds(new ARect(-2000000, -2000000, 2000000, 2000000));
		Device.create(db, "U1", die, pkg);
		Device.create(db, "P1", pkg, Design.getDesign(db));
		File f = new File(dir, "io.csv");
		// Height is 80 in every row, and the asserts expect it as 80000 database units.
		Files.writeString(f.toPath(), "Personality,CellInstanceName,TemplateName,Width,Height,Side,PinName\n"
				+ "GPIO,IO1,,50,80,bottom,P\nGPIO,IO2,,50,80,bottom,P\nPWR,IO3,,50,80,left,P\n");

		assertTrue(OrbitIO.importDieSpreadsheet(f.getPath(), "P1/U1"));
		ARect gpio = Device.get(db, "GPIO_holder", die).getBB();
		// The bottom holder is flush with the die's bottom edge and is one cell height deep.
		assertEquals(-500000, gpio.bottom(), gpio.toString());
		assertEquals(80000, gpio.height(), gpio.toString());
		ARect pwr = Device.get(db, "PWR_holder", die).getBB();
		// On the left side the cell height runs along x, so it becomes the holder's width.
		assertEquals(-500000, pwr.left(), pwr.toString());
		assertEquals(80000, pwr.width(), pwr.toString());
	}
}
