/*
 * Works on the design from makeDesign in three nested groups. RoundTrip writes it zipped and plain
 * and reads each file back. PartialImport writes one template or one device and merges it into
 * another Db through OrbitDbReaderImport. OldVersion rewrites the version attribute of a saved
 * file to test rejection and conversion. Every file goes into the per-test temporary folder
 * through path. DbCompare judges equality, and readScope reports what a file holds: null for a
 * whole design, or a type name with properties for a part.
 */
package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbCompare;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;

//!
//! The design file: a design saved and opened again is the same object by object; a file holding
//! one template or device merges into another design; a file of an older version is converted.
//!
public class OrbitDbFileTest {

	/**
	 * JUnit fills this with a fresh temporary folder for each test, so file names may repeat
	 * across tests.
	 */
	@TempDir
	Path mDir;

	//! substrate S1 (layers M1, M2); template DIE (net VDD, pins A1 A2); PKG holds die U1; the
	//! design holds package P1 and net GND; DIE has a personality and a constraint
	static Db makeDesign() {
		Db db = new Db(OrbitApp.DBVERSION);
		Design design = Design.create(db);
		Substrate s = Substrate.create(db, "S1");
		Layer.create(s, "M1");
		Layer.create(s, "M2");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		Net vdd = Net.create(die, "VDD");
		PinTemplate.create(vdd, "A1").setLoc(new APoint2D(100, 200));
		PinTemplate.create(vdd, "A2").setLoc(new APoint2D(300, 400));
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		Device.create(db, "U1", die, pkg);
		Device.create(db, "P1", pkg, design);
		Net.create(design, "GND");
		Personality.create(die, Personality.Type.NET, "Core");
		Constraint.setConstraintValue(die, Constraint.WIRE_CLEAR, 20L);
		return db;
	}

	String path(String name) {
		return mDir.resolve(name).toString();
	}

	@Nested
	class RoundTrip {
		@Test
		void savedDesignOpensEqual() {
			Db db = makeDesign();
			// Both storage forms are checked, and the file names dtrue.oio and dfalse.oio keep
			// them apart.
			for (boolean zip : new boolean[] {true, false}) {
				String f = path("d" + zip + ".oio");
				assertTrue(OrbitIOWriter.write(db, f, zip));
				// Writing sets the Db's file to the path just written.
				assertEquals(new File(f), db.getFile());
				Db read = new Db(OrbitApp.DBVERSION);
				assertTrue(new OrbitDbReader(read, true).read(f));
				assertTrue(new DbCompare(db, read, null).compare());
				assertEquals(OrbitApp.DBVERSION, OrbitDbReader.getLastReadVersion(read));
				// A whole-design file has no scope, while part files report their type.
				assertNull(OrbitDbReader.readScope(f).getScope());
			}
		}
	}

	@Nested
	class PartialImport {
		@Test
		void templateFileMergesIntoOtherDesign() {
			Db src = makeDesign();
			String f = path("die.oio");
			assertTrue(OrbitIOWriter.write(DeviceTemplate.get(src, "S1", "DIE"), f, true));
			OrbitDbReader.Scope scope = OrbitDbReader.readScope(f);
			assertEquals("DeviceTemplate", scope.getScope());
			// The file names its source substrate S1, which is the key used in addSubstrateMap
			// below.
			assertEquals("S1", scope.getProps().get("Substrate"));

			Db tgt = new Db(OrbitApp.DBVERSION);
			Design.create(tgt);
			Substrate s2 = Substrate.create(tgt, "S2");
			Layer.create(s2, "M1");
			OrbitDbReaderImport dbr = new OrbitDbReaderImport(tgt);
			// With S1 mapped to S2, DIE lands in S2, and the checks below find no substrate S1 in
			// the target.
			dbr.addSubstrateMap("S1", "S2");
			assertTrue(dbr.read(f));

			DeviceTemplate die = DeviceTemplate.get(tgt, "S2", "DIE");
			assertNotNull(die);
			assertEquals(2, die.getPinCount());
			// PKG is not part of the template file; the target keeps its single design and ends
			// with two layers where it started with one.
			assertNull(DeviceTemplate.get(tgt, "S2", "PKG"));
			assertNull(Substrate.getSubstrate(tgt, "S1"));
			assertEquals(1, tgt.getObjectCount(Design.class));
			assertEquals(2, tgt.getObjectCount(Layer.class));
		}

		@Test
		void deviceFileBecomesTopLevelDevice() {
			Db src = makeDesign();
			DeviceTemplate pkg = DeviceTemplate.get(src, "S1", "PKG");
			String f = path("u1.oio");
			// In the source, U1 lives inside PKG, and it is written unzipped.
			assertTrue(OrbitIOWriter.write(Device.get(src, "U1", pkg), f, false));
			assertEquals("Device", OrbitDbReader.readScope(f).getScope());

			Db tgt = makeDesign();
			// The target already holds U1 inside PKG; the import adds a second U1 directly under
			// the design, with template DIE, and leaves the first in place.
			assertTrue(new OrbitDbReaderImport(tgt).read(f));
			Device u1 = Device.get(tgt, "U1", Design.getDesign(tgt));
			assertNotNull(u1);
			assertEquals("DIE", u1.getTemplate().getName());
			assertSame(Design.getDesign(tgt), u1.getParent());
			assertNotNull(Device.get(tgt, "U1", DeviceTemplate.get(tgt, "S1", "PKG")));
		}
	}

	@Nested
	class OldVersion {
		@Test
		void oldFileIsConverted() throws Exception {
			Db db = makeDesign();
			// makeDesign sets no bounds, so bounds found on DIE after conversion come from the
			// conversion.
			assertNull(DeviceTemplate.get(db, "S1", "DIE").getBounds());
			String f = path("cur.oio");
			assertTrue(OrbitIOWriter.write(db, f, false));
			String xml = Files.readString(Path.of(f), StandardCharsets.UTF_8);
			Path old = mDir.resolve("old.oio");
			// The replace acts only if the Db tag starts exactly with its version attribute;
			// old.oio is then the current file with that attribute set to 0.20.
			Files.writeString(old, xml.replace("<Db version=\"" + OrbitApp.DBVERSION + "\"", "<Db version=\"0.20\""),
					StandardCharsets.UTF_8);

			Db read = new Db(OrbitApp.DBVERSION);
			// This reads the unchanged current file, which still has no bounds on DIE.
			assertTrue(new OrbitDbReader(read, true).read(f));
			assertNull(DeviceTemplate.get(read, "S1", "DIE").getBounds());

			Db tgt = new Db(OrbitApp.DBVERSION);
			Design.create(tgt);
			// With default settings the import refuses a file of another version.
			assertFalse(new OrbitDbReaderImport(tgt).read(old.toString()));

			OrbitDbReaderImport dbr = new OrbitDbReaderImport(tgt);
			// With both flags set the read succeeds and records 0.20 as the last read version.
			dbr.setConvertOld(true);
			dbr.setAllowDifferentVersion(true);
			assertTrue(dbr.read(old.toString()));
			assertEquals(new Db.Version(0, 20), OrbitDbReader.getLastReadVersion(tgt));
			assertNotNull(DeviceTemplate.get(tgt, "S1", "DIE").getBounds());

			Files.writeString(old, xml.replace("<Db version=\"" + OrbitApp.DBVERSION + "\"", "<Db version=\"99.0\""),
					StandardCharsets.UTF_8);
			// A file claiming version 99.0 is refused by the plain reader.
			assertFalse(new OrbitDbReader(new Db(OrbitApp.DBVERSION), true).read(old.toString()));
		}
	}
}
