/*
 * Builds interface DDR with a child DQ and key nets on a die's nets. The export test writes DDR to
 * a file with the statements the tree UI issues, deletes it and imports it back. It then compares
 * counts, colour, nets and floorplans. The clone test clones DDR twice through Interface.clone and
 * checks names, children and nets of the copies.
 */
package com.velvevik.orbit.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.TestApp;

//!
//! The Interface Editor's Export writes an interface file that its Import reads back (the tree,
//! counts, colours and key nets), and its Clone copies an interface beside itself.
//!
public class InterfaceExportCloneTest {

	/**
	 * The numbers 4 and 2 come back as getExpectedIOCount; CLK belongs to DDR, D0 and D1 to DQ.
	 */
	private static Interface ddr(Db db) {
		DeviceTemplate die = DeviceTemplate.create(Substrate.create(db, "DIE_S"), "DIE", false);
		Interface ddr = Interface.create(db, "DDR", null, 4, true);
		Interface dq = Interface.create(db, "DQ", ddr, 2, true);
		ddr.addNet(Net.create(die, "CLK"));
		dq.addNet(Net.create(die, "D0"));
		dq.addNet(Net.create(die, "D1"));
		return ddr;
	}

	@Test
	void exportedInterfacesImportBack() throws Exception {
		Db db = TestApp.design();
		Interface ddr = ddr(db);
		// This creates the DIE floorplan that the import must restore; the colour is read after
		// this call.
		ddr.getFloorplan(ddr.getNetsReferencedWRT(), true);
		int rgb = ddr.getColor().getRGB();
		File f = Files.createTempFile("intf", ".inf").toFile();

		// as InterfaceTreeUI.exportSelectedNodes issues them
		Cp.exec("Interface.openExport(%s);", Cp.getFileAsArgument(f.getPath()));
		Cp.exec("Interface.export(curDb(), \"%s\");", ddr.toStringPath());
		Cp.exec("Interface.closeExport();");
		// With DDR deleted, everything found afterwards can only come from the import.
		ddr.deleteSelfAndChildren();
		assertNull(Interface.find(db, "DDR"));
		Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfaces(%s)", Cp.getFileAsArgument(f));

		Interface top = Interface.find(db, "DDR");
		Interface dq = Interface.find(db, "DDR/DQ");
		assertNotNull(dq);
		assertEquals(4, top.getExpectedIOCount());
		assertEquals(rgb, top.getColor().getRGB());
		assertEquals(List.of("CLK"), top.getNets(false).stream().map(Net::getName).toList());
		// The nets are sorted because the test does not rely on the order of DQ's nets.
		assertEquals(List.of("D0", "D1"), dq.getNets(false).stream().map(Net::getName).sorted().toList());
		assertEquals(List.of("DIE"), top.getFloorplans().stream().map(fp -> fp.getDeviceTemplate().getName()).toList());
	}

	@Test
	void cloneCopiesBesideItselfWithChildrenOnRequest() {
		Db db = TestApp.design();
		Interface ddr = ddr(db);

		// as InterfaceCloneUI's Ok issues it
		Cp.exec("com.velvevik.acl.db.std.Interface.clone(curDb(), \"" + ddr.toStringPath() + "\", " + "2" + ", "
				+ Boolean.toString(true) + ");");
		Cp.exec("com.velvevik.acl.db.std.Interface.clone(curDb(), \"" + ddr.toStringPath() + "\", " + "1" + ", "
				+ Boolean.toString(false) + ");");

		for (String n : List.of("DDR_1", "DDR_2")) {
			Interface c = Interface.find(db, n);
			assertNotNull(c, n);
			assertEquals(4, c.getExpectedIOCount());
			assertEquals(2, Interface.find(db, n + "/DQ").getExpectedIOCount());
			// Clones get no key nets, and the original DQ keeps both of its nets.
			assertTrue(c.getNets(true).isEmpty(), "key nets stay with the original");
		}
		assertNotNull(Interface.find(db, "DDR_3"));
		// The copy made with false has no DQ child.
		assertNull(Interface.find(db, "DDR_3/DQ"));
		assertEquals(2, Interface.find(db, "DDR/DQ").getNets(false).size());
	}
}
