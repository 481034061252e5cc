/*
 * Builds one small hierarchy in a fresh Db per test and drives three command classes against it by
 * key string or name, then checks the database afterwards. SelectionCmds reads the device tree and
 * writes the db's current selection. PinCmd edits names on pin templates and their instances.
 * NetCmd walks the net maps to write a CSV file. Each test makes its own Fixture, so no state is
 * shared between them.
 */
package com.velvevik.orbit.cmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;

//!
//! Die context-menu selections, pin renames and the net-assignment export: "Select Drivers of
//! Die" selects the I/O cells placed in the die; a pin instance's own name overrides its
//! template's until all overrides are removed; NetMapExportCsv writes one row per mapped net.
//!
public class SelectionAndPinCmdsTest {

	/**
	 * Die template DIE is placed in the design as DIE1 and holds two IOCELL devices and one CAP
	 * device, all on one substrate. Only IOCELL has a pin: PAD, on its net PAD.
	 */
	static class Fixture {
		final Db db = new Db(new Db.Version(1, 0));
		final Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		final Substrate s = Substrate.create(db, "DIE_S");
		final DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		final DeviceTemplate io = DeviceTemplate.create(s, "IOCELL", false);
		final DeviceTemplate cap = DeviceTemplate.create(s, "CAP", false);
		final Device die1 = Device.create(db, "DIE1", die, design);
		final Device u1 = Device.create(db, "U1", io, die);
		final Device u2 = Device.create(db, "U2", io, die);
		final Device c1 = Device.create(db, "C1", cap, die);
		final PinTemplate pad = PinTemplate.create(Net.create(io, "PAD"), "PAD");

		/**
		 * Setting IOCELL to the PAD type is what lets its devices count as drivers.
		 * createPinInstances gives U1 and U2 each an instance of PAD for the rename test.
		 */
		Fixture() {
			io.setType(DeviceTemplate.Type.PAD);
			pad.createPinInstances();
		}
	}

	@Test
	void driversOfDieAreItsIOCells() {
		Fixture f = new Fixture();
		// The 2 counts U1 and U2; C1 is of a template left at its default type.
		assertEquals(2, SelectionCmds.selectDriversOfDie(f.db, "DIE1"));
		Selection sel = Selection.getCurrentSelectionForDb(f.db);
		assertTrue(sel.contains(f.u1));
		assertTrue(sel.contains(f.u2));
		assertFalse(sel.contains(f.c1));
	}

	@Test
	void instanceNameOverridesUntilRemoved() {
		Fixture f = new Fixture();
		PinInstance onU1 = PinInstance.getPinInstance(f.u1, f.pad);
		assertTrue(PinCmd.setPinInstanceName(f.db, onU1.getKeyStr(), "IO_A"));
		assertTrue(PinCmd.setPinTemplateName(f.db, f.pad.getKeyStr(), "P"));
		assertEquals("IO_A", onU1.getName());
		assertEquals("P", PinInstance.getPinInstance(f.u2, f.pad).getName());

		// Only U1's instance had its own name, so exactly one override is removed, and its name
		// then falls back to the template's P.
		assertEquals(1, PinCmd.removeAllInstNames(f.db, f.pad.getKeyStr()));
		assertNull(onU1.getPinInstanceName());
		assertEquals("P", onU1.getName());
	}

	@Test
	void netMapExportWritesMappedNets(@TempDir Path dir) throws Exception {
		Fixture f = new Fixture();
		Net a = Net.create(f.die, "A");
		assertTrue(NetMap.mapChildNet(f.u1, f.pad.getNet(), a));
		Path csv = dir.resolve("nets.csv");
		assertTrue(NetCmd.exportNetMapCsv(f.db, csv.toString(), false));

		List<String> lines = Files.readAllLines(csv);
		// One header line plus one row, for the single mapping of U1's PAD net onto die net A.
		assertEquals(2, lines.size());
		String row = lines.get(1);
		assertTrue(row.startsWith("\"" + new DevicePath(f.design, f.die1).withChild(f.u1) + "\",\"PAD\",\"A\""), row);
		// The last column is PAD again, the same text as the child net.
		assertTrue(row.endsWith(",\"PAD\""), row);
	}
}
