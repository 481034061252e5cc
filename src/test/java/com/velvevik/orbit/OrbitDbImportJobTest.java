/*
 * Drives the .oio jobs. makeDesign builds a design in which the bounded DIE template is placed,
 * turned, in PKG. Each test writes all or part of that design to the temporary folder and reads it
 * back in one of several ways: OrbitDbReader, OrbitDbReaderImport, the ImportDbUI.importDb script
 * command, the template-folder reader, or the folder converter. The tests whose calls pass no Db
 * start with TestApp.design().
 */
package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pribefen.orbit.OrbitDbUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbCompare;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.ui.OrbitLibrarySerializerUI;

//!
//! The .oio jobs run from a script: a placed design with template bounds is saved and opened
//! equal, and a template exported on its own merges into another design with its bounds, twice
//! (the second copy renamed); one template, then one device, picked from a design file (the
//! import dialog's command) comes with what it needs and nothing else; a folder of template files
//! replaces the same-named templates of a die's substrate; a folder of old files is upgraded.
//!
public class OrbitDbImportJobTest {

	@TempDir
	Path mDir;

	static Db makeDesign() {
		Db db = new Db(OrbitApp.DBVERSION);
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "S1");
		Layer.create(s, "M1");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		// Only DIE gets bounds here, so bounds on PKG after an upgrade come from the conversion.
		die.setBounds(new ARect(0, 0, 1000, 800));
		PinTemplate.create(Net.create(die, "VDD"), "A1").setLoc(new APoint2D(100, 100));
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		Device u1 = Device.create(db, "U1", die, pkg);
		u1.setLoc(new APoint2D(2000, 2000));
		u1.setRotate(90f);
		Device.create(db, "P1", pkg, design);
		return db;
	}

	@Test
	void designAndTemplateFilesKeepBoundsAndPlacement() {
		Db db = makeDesign();
		String f = mDir.resolve("d.oio").toString();
		assertTrue(OrbitIOWriter.write(db, f, true));
		Db read = new Db(OrbitApp.DBVERSION);
		assertTrue(new OrbitDbReader(read, true).read(f));
		assertEquals(new ARect(0, 0, 1000, 800), DeviceTemplate.get(read, "S1", "DIE").getBounds());
		assertTrue(new DbCompare(db, read, null).compare());

		String t = mDir.resolve("die.oio").toString();
		assertTrue(OrbitIOWriter.write(DeviceTemplate.get(db, "S1", "DIE"), t, true));
		Db tgt = new Db(OrbitApp.DBVERSION);
		Design.create(tgt, "micron", 1000L, 1000L, 3);
		Layer.create(Substrate.create(tgt, "S2"), "M1");
		// Each pass uses a fresh importer with the same map; with KeepDup the second DIE is kept
		// under the name DIE_1 instead of replacing the first.
		for (int i = 0; i < 2; i++) {
			OrbitDbReaderImport dbr = new OrbitDbReaderImport(tgt);
			dbr.addSubstrateMap("S1", "S2");
			dbr.setConflictingTemplateOption(OrbitDbReaderImport.ConflictOpt.KeepDup);
			assertTrue(dbr.read(t));
		}
		DeviceTemplate copy = DeviceTemplate.get(tgt, "S2", "DIE_1");
		assertNotNull(copy);
		// The renamed copy keeps DIE's bounds and its single pin A1.
		assertEquals(new ARect(0, 0, 1000, 800), copy.getBounds());
		assertEquals(1, copy.getPinCount());
	}

	@Test
	void pickedItemImportsWithWhatItNeeds() {
		String f = mDir.resolve("src.oio").toString();
		assertTrue(OrbitIOWriter.write(makeDesign(), f, true));
		Db tgt = TestApp.design();
		// The two %s slots take the item's type and its key, which is the substrate and names
		// joined by "|".
		String cmd = "com.velvevik.orbit.ui.ImportDbUI.importDb(" + Cp.getFileAsArgument(f) + ", \"%s\", \"%s\")";
		assertTrue((Boolean) Cp.exec(String.format(cmd, "DeviceTemplate", "S1|DIE")));
		assertEquals(1, DeviceTemplate.get(tgt, "S1", "DIE").getPinCount());
		// Importing DIE alone brings in no PKG.
		assertNull(DeviceTemplate.get(tgt, "S1", "PKG"));
		// The device key gives substrate, parent template and device name; U1 arrives as a
		// top-level device whose template carries its one pin.
		assertTrue((Boolean) Cp.exec(String.format(cmd, "Device", "S1|PKG|U1")));
		Device u1 = Device.get(tgt, "U1", Design.getDesign(tgt));
		assertEquals(1, u1.getTemplate().getPinCount());
		// The device import creates no renamed substrate S1_1 holding PKG.
		assertNull(DeviceTemplate.get(tgt, "S1_1", "PKG"));
	}

	@Test
	void folderOfTemplatesReplacesSameNamed() {
		assertTrue(OrbitIOWriter.write(DeviceTemplate.get(makeDesign(), "S1", "DIE"), mDir.resolve("die.oio").toString(), true));
		Db tgt = TestApp.design();
		DeviceTemplate die = DeviceTemplate.create(Substrate.create(tgt, "L"), "DIE", false);
		// The folder holds only die.oio; its DIE is read into the substrate named by die's key,
		// and since the names match, the empty DIE is replaced, not copied to DIE_1.
		OrbitLibrarySerializerUI.readDirectoryOfTemplates(mDir.toString(), die.getKeyStr());
		assertEquals(1, DeviceTemplate.get(tgt, "L", "DIE").getPinCount());
		assertNull(DeviceTemplate.get(tgt, "L", "DIE_1"));
	}

	@Test
	void folderOfOldFilesIsUpgraded() throws Exception {
		// The extension is upper-case, so the converter must pick up .OIO files as well as .oio.
		Path f = mDir.resolve("old.OIO");
		assertTrue(OrbitIOWriter.write(makeDesign(), f.toString(), false));
		Files.writeString(f, Files.readString(f).replace("<Db version=\"" + OrbitApp.DBVERSION + "\"", "<Db version=\"0.20\""));
		TestApp.get();
		assertTrue(OrbitDbUtil.convertAllToLatestDbVersion(mDir.toString()));
		Db read = new Db(OrbitApp.DBVERSION);
		assertTrue(new OrbitDbReader(read, true).read(f.toString()));
		assertEquals(OrbitApp.DBVERSION, OrbitDbReader.getLastReadVersion(read));
		// After conversion the file reads at the current version, and PKG, which makeDesign leaves
		// without bounds, now has them.
		assertNotNull(DeviceTemplate.get(read, "S1", "PKG").getBounds());
	}
}
