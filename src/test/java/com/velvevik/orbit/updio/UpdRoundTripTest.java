/*
 * Builds a package holding two instances of one die in a first design, writes it with UpdWriter,
 * then imports the file into a second design under device R and checks the structure that comes
 * back.
 */
package com.velvevik.orbit.updio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.TestApp;

//!
//! A design exported as UPD reads back: package P1 holding dies U1 and U2 comes back as components
//! P1, P1/U1 and P1/U2 of the root template, with the die pins.
//!
public class UpdRoundTripTest {

	@Test
	void savedUpdImports(@TempDir Path tmp) {
		Db db = TestApp.design();
		Substrate s = Substrate.create(db, "S1");
		Layer.create(s, "M1", 0, 20L);
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		die.setBounds(new ARect(0, 0, 1000000, 1000000));
		die.setType(DeviceTemplate.Type.DIE);
		// Each die pin is on its own net, so the die template has exactly two pins.
		PinTemplate.create(Net.create(die, "VDD"), "A1").setLoc(new APoint2D(100, 100));
		PinTemplate.create(Net.create(die, "SIG"), "A2").setLoc(new APoint2D(900, 100));
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		pkg.setBounds(new ARect(0, 0, 5000000, 5000000));
		pkg.setType(DeviceTemplate.Type.PACKAGE);
		Device.create(db, "U1", die, pkg);
		// U2 is placed at x 3000000, inside the package's 5000000 bounds.
		Device.create(db, "U2", die, pkg).setLoc(new APoint2D(3000000, 0));
		// P1 is the only device placed directly in the design.
		Device.create(db, "P1", pkg, Design.getDesign(db));

		String f = tmp.resolve("d.upd").toString();
		assertTrue(UpdWriter.save(db, f));

		// Every lookup after this uses db2, so the import must write into the design created here.
		Db db2 = TestApp.design();
		assertTrue(OrbitIO.importUpd(f, "R", "", null));
		Device r = Device.get(db2, "R", Design.getDesign(db2));
		assertNotNull(r);
		DeviceTemplate rt = r.getTemplate();
		// The imported template is flat: three children named by path, P1, P1/U1 and P1/U2.
		assertEquals(3, AUtil.arrayList(rt.getChildren()).size());
		Device u2 = rt.getChild("P1/U2");
		assertNotNull(u2);
		assertEquals(2, u2.getTemplate().getPinCount());
	}
}
