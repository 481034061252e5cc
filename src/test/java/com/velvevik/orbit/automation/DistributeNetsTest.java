package com.velvevik.orbit.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;

//!
//! "Assign Power/Ground" in checkerboard style over the selected pins of a 4 x 2 array: the
//! nets alternate along each row and each row starts one net later, and every pin joins the
//! power personality of its net.
//!
public class DistributeNetsTest {

	@Test
	void checkerboardOverSelectedPins(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("pins8.csv");
		Files.writeString(csv, "PIN_NAME,PIN_NUMBER,X,Y\nA1,1,0,0\nA2,2,100,0\nA3,3,200,0\nA4,4,300,0\n"
				+ "B1,5,0,100\nB2,6,100,100\nB3,7,200,100\nB4,8,300,100\n");
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("BgaT", "U1", "Sub1", "PACKAGE", csv.toString());
		Cp.exec("UserCommands.unselectAll()");
		String path = DevicePath.fromString(db, "U1").escapedString();
		for (PinInstance pi : u1.getPins()) {
			Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)", pi.getDbClass().getName(),
					pi.getKeyStr(), "\"" + path + "\"", "true");
		}
		Cp.exec("com.velvevik.orbit.automation.DistributeNets.go(\"%s\",\"%s\",\"%s\",\"%s\");", path, "VDD, VSS",
				DistributeNets.DISTRIBUTE_STYLE.CHECKERBOARD.getKeyStr(),
				DistributeNets.DISTRIBUTE_SOURCE.SELECTED.getKeyStr());

		StringBuilder nets = new StringBuilder();
		for (PinInstance pi : u1.getPins()) {
			nets.append(pi.getNet().getName()).append(' ');
			assertEquals(pi.getNet().getName(), pi.getPersonality().getName());
		}
		// pins 1-4 are the bottom row, 5-8 the top row (which starts with the first net)
		assertEquals("VSS VDD VSS VDD VDD VSS VDD VSS ", nets.toString());
	}
}
