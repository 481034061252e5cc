package com.velvevik.orbit.verilog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.TestApp;
import com.velvevik.orbit.export.VerilogExport;

//!
//! A two-module Verilog file gives a template per module, the instances as devices, the ports
//! and wires as nets (with direction, a bus bit by bit) and each named connection as a term map.
//!
public class VerilogImportTest {

	static final String V = "module inv(a, y);\n input a;\n output y;\nendmodule\n"
			+ "module top(in, out, bus);\n input in;\n output out;\n input [1:0] bus;\n wire n1;\n"
			+ " inv u1(.a(in), .y(n1));\n inv u2(.a(n1), .y(out));\nendmodule\n";

	@Test
	void modulesBecomeTemplatesDevicesAndNets(@TempDir File dir) throws Exception {
		File f = new File(dir, "d.v");
		Files.writeString(f.toPath(), V);
		Db db = new Db(new Db.Version(1, 0));
		Design.create(db, "micron", 1000L, 1000L, 3);
		assertTrue(Verilog.importFiles(new String[] {f.getPath()}, db, null));

		Substrate s = db.getObjects(Substrate.class).iterator().next();
		DeviceTemplate inv = DeviceTemplate.getDeviceTemplate(s, "inv");
		DeviceTemplate top = DeviceTemplate.getDeviceTemplate(s, "top");
		assertNotNull(inv);
		assertSame(inv, top.getChild("u1").getTemplate());
		assertSame(inv, top.getChild("u2").getTemplate());
		assertEquals(Net.Direction.OUT, inv.getNet("y").getDirection());
		assertNotNull(top.getNet("bus[1]"));
		assertNotNull(top.getNet("n1"));
		Set<String> maps = new TreeSet<>();
		for (TermMap tm : db.getObjects(TermMap.class)) {
			maps.add(tm.toString());
		}
		assertEquals(Set.of("'a' of 'u1' -> 'in'", "'y' of 'u1' -> 'n1'", "'a' of 'u2' -> 'n1'", "'y' of 'u2' -> 'out'"),
				maps);

		// a syntax error is reported and nothing is imported
		Files.writeString(f.toPath(), "module m (a;\nendmodule\n");
		assertFalse(Verilog.importFiles(new String[] {f.getPath()}, db, null));
	}

	static Set<String> termMaps(Db db) {
		Set<String> maps = new TreeSet<>();
		for (TermMap tm : db.getObjects(TermMap.class)) {
			maps.add(tm.toString());
		}
		return maps;
	}

	//! exported again (the top placed in the design, its nets with terms as ports), the netlist
	//! reads back with the same connections: a term map also maps its term's net
	@Test
	void importedNetlistExportsItsConnections(@TempDir File dir) throws Exception {
		File f = new File(dir, "d.v");
		File o = new File(dir, "o.v");
		Files.writeString(f.toPath(), V);
		Db db = TestApp.design();
		assertTrue(Verilog.importFiles(new String[] {f.getPath()}, db, "V"));
		Device.create(db, "T", DeviceTemplate.get(db, "V", "top"), Design.getDesign(db));
		VerilogExport ve = new VerilogExport(db, o.getPath());
		ve.setExportAsPortsTop(VerilogExport.ExportAsPorts.NetsWithExternalPorts);
		assertTrue(ve.write("T"));

		Db db2 = new Db(new Db.Version(1, 0));
		Design.create(db2, "micron", 1000L, 1000L, 3);
		assertTrue(Verilog.importFiles(new String[] {o.getPath()}, db2, null));
		assertEquals(4, termMaps(db).size());
		assertEquals(termMaps(db), termMaps(db2), Files.readString(o.toPath()));
	}
}
