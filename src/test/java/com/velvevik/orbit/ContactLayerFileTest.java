/*
 * Builds a package substrate and a die substrate, places DIE1 in PKG and PKG1 in the design, and
 * joins PKG's TOP layer to DIE's M1 through a contact layer whose two sides are the paths PKG1 and
 * PKG1/DIE1. The design is saved, then reopened through the OrbitIO.openDesign script command. The
 * test checks the stored paths, the contact layer's second side, and a full comparison with the
 * original.
 */
package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbCompare;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;

//!
//! A design whose contact layer joins a package and the die inside it holds two stored paths with
//! the same anchor (PKG1, PKG1/DIE1); opened again, both sides of the contact layer are back.
//!
public class ContactLayerFileTest {

	@Test
	void contactLayerKeepsBothSidesWhenReopened(@TempDir Path tmp) {
		Db db = TestApp.design();
		Substrate pkgS = Substrate.create(db, "PKG_S");
		Substrate dieS = Substrate.create(db, "DIE_S");
		Layer top = Layer.create(pkgS, "TOP", 1, 20L);
		Layer m1 = Layer.create(dieS, "M1", 0, 5L);
		DeviceTemplate pkg = DeviceTemplate.create(pkgS, "PKG", false);
		DeviceTemplate die = DeviceTemplate.create(dieS, "DIE", false);
		Device pkg1 = Device.create(db, "PKG1", pkg, Design.getDesign(db));
		Device die1 = Device.create(db, "DIE1", die, pkg);
		DevicePath pkgPath = new DevicePath(pkg1);
		// The second path is built on pkgPath, so both stored paths start at PKG1.
		ContactLayer.create(pkgPath, top, new DevicePath(pkgPath, die1), m1);

		String f = tmp.resolve("cl.oio").toString();
		assertTrue(OrbitIOWriter.write(db, f, true));
		Db read = (Db) Cp.exec("OrbitIO.openDesign(\"%s\", false)", f);
		assertNotNull(read);
		// Exactly two stored paths must come back, one for each side of the contact layer.
		assertEquals(2, read.getObjectCount(StoredPath.class));
		ContactLayer cl = (ContactLayer) read.getDbClass(ContactLayer.class).getInstances().next();
		assertEquals("PKG1/DIE1", cl.getDevicePathB().toString());
		assertTrue(cl.isValid());
		assertTrue(new DbCompare(db, read, null).compare());
	}
}
