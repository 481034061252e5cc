package com.velvevik.acl.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.TestApp;
import com.velvevik.acl.geom.ARect;

//!
//! LEF then DEF by script: the macro becomes a template of the new substrate, the DEF components
//! are placed with their lower-left corner at the PLACED point, and the net pins are tied by term maps;
//! the die exported again (the Export DEF dialog's commands) writes each macro pin with its own
//! rect and the components where they were read.
//!
public class LefDefImportTest {

	static final String LEF = "VERSION 5.8 ;\nUNITS\n DATABASE MICRONS 1000 ;\nEND UNITS\n"
			+ "LAYER M1\n TYPE ROUTING ;\nEND M1\n"
			+ "MACRO X\n CLASS BLOCK ;\n SIZE 10 BY 10 ;\n"
			+ " PIN A\n DIRECTION INPUT ;\n PORT\n LAYER M1 ;\n RECT 0 0 1 1 ;\n END\n END A\n"
			+ " PIN Z\n DIRECTION OUTPUT ;\n PORT\n LAYER M1 ;\n RECT 9 9 10 10 ;\n END\n END Z\n"
			+ "END X\nEND LIBRARY\n";
	static final String DEF = "VERSION 5.8 ;\nDESIGN top ;\nUNITS DISTANCE MICRONS 1000 ;\n"
			+ "DIEAREA ( 0 0 ) ( 100000 100000 ) ;\n"
			+ "COMPONENTS 2 ;\n- u1 X + PLACED ( 10000 10000 ) N ;\n- u2 X + PLACED ( 50000 10000 ) N ;\nEND COMPONENTS\n"
			+ "NETS 1 ;\n- n1 ( u1 Z ) ( u2 A ) ;\nEND NETS\nEND DESIGN\n";

	@Test
	void lefMacrosAndDefPlacementAndNets(@TempDir File dir) throws Exception {
		File lef = new File(dir, "a.lef");
		File def = new File(dir, "top.def");
		Files.writeString(lef.toPath(), LEF);
		Files.writeString(def.toPath(), DEF);
		Db db = TestApp.design(); // the parser reaches the current design of the app

		LEFDEFParser ldp = new LEFDEFParser(db);
		ldp.setCreateSubstrate(true);
		ldp.setSubstrateName("S");
		ldp.setReadBlocks(true);
		ldp.setCreateDefaultNetNamesOnPins(true); // the LEF/DEF dialog's default
		assertTrue(ldp.parseLEF(lef.getPath()));
		DeviceTemplate x = DeviceTemplate.get(db, "S", "X");
		assertNotNull(x);
		assertEquals(new ARect(0, 0, 10000, 10000), x.getBB());
		assertEquals(2, x.getPinCount());

		ldp = new LEFDEFParser(db);
		ldp.setSubstrateName("S");
		ldp.setReadNets(true);
		assertTrue(ldp.parseDEF(def.getPath()));
		DeviceTemplate top = DeviceTemplate.get(db, "S", "top");
		assertEquals(new APoint2D(10000, 10000), top.getChild("u1").getLoc());
		assertEquals(new APoint2D(50000, 10000), top.getChild("u2").getLoc());
		Set<String> maps = new TreeSet<>();
		for (TermMap tm : db.getObjects(TermMap.class)) {
			maps.add(tm.toString());
		}
		assertEquals(Set.of("'Z' of 'u1' -> 'n1'", "'A' of 'u2' -> 'n1'"), maps);

		String out = new File(dir, "out.def").getPath();
		Cp.exec("OrbitIO.exportDEF(%s, \"top\", true, false, false, false, true, true, true)", Cp.getFileAsArgument(out));
		Cp.exec("_lo = com.velvevik.orbit.export.LEFOut.create(curDb())");
		for (int i = 0; i < 2; i++) { // writing leaves the pad shapes as they are
			Cp.exec("_lo.writeDescendantsWithSubstrates(\"top\", %s, false)", Cp.getFileAsArgument(out + ".lef"));
		}
		String lefOut = Files.readString(new File(out + ".lef").toPath()).replaceAll("\\s+", " ");
		assertTrue(lefOut.contains("PIN A DIRECTION INPUT ; USE SIGNAL ; PORT LAYER M1 ; RECT 0 0 1 1 ; END END A"), lefOut);
		assertTrue(lefOut.contains("PIN Z DIRECTION OUTPUT ; USE SIGNAL ; PORT LAYER M1 ; RECT 9 9 10 10 ; END END Z"), lefOut);
		assertTrue(Files.readString(new File(out).toPath()).contains("- u2 X + PLACED ( 50000 10000 ) N ;"));
	}
}
