package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.TestApp;

//!
//! "Import CSV Pins..." then "Export CSV Pins...": each row becomes a pin on its net with its
//! PIN_NAME as term, and pins sharing a net are all written back with their own names.
//!
public class PortCsvRoundTripTest {

	@Test
	void importedPinsExportWithTheirNames(@TempDir File dir) throws Exception {
		Db db = TestApp.design();
		DeviceTemplate die = DeviceTemplate.create(Substrate.create(db, "S1"), "DIE", false);
		Device.create(db, "U1", die, Design.getDesign(db));
		File in = new File(dir, "in.csv");
		Files.writeString(in.toPath(), "PIN_NUMBER,PIN_NAME,X,Y,NET_NAME\n1,A,0,0,N1\n2,B,100,0,N2\n3,C,200,0,N1\n");

		PortCSVIn pin = new PortCSVIn(in.getPath(), "U1");
		pin.setMode(PortCSVIn.Mode.MERGE);
		pin.importPinList();
		assertEquals(3, die.getPinCount());
		assertEquals("N1", die.getPinByName("3").getNet().getName());

		File out = new File(dir, "out.csv");
		assertTrue(PortCSVOut.writeNow(out.getPath(), "U1"));
		List<String> rows = Files.readAllLines(out.toPath()).stream().filter(l -> !l.startsWith("#"))
				.collect(Collectors.toList());
		assertEquals("1,A,SIGNAL,INOUT,0.0,0.0,,,N1,false,,", rows.get(1));
		assertEquals("3,C,SIGNAL,INOUT,200.0,0.0,,,N1,false,,", rows.get(3));
	}
}
