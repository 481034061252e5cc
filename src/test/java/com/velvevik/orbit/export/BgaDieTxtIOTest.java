package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.APoint2D;

//!
//! "Export Text..." of a package, then the text import of that file (the import dialog's
//! statements): the new package has the same balls on the same nets at the same places.
//!
public class BgaDieTxtIOTest {

	@Test
	void exportedPackageImportsBack(@TempDir File dir) throws Exception {
		Db db = BumpAndBallExportTest.design();
		File f = new File(dir, "p.txt");
		BgaDieTxtIO.exportDevice(db, "P1", f.getPath());

		Db db2 = com.velvevik.orbit.TestApp.design();
		Device d = BgaDieTxtIO.createImporter(db2, DeviceTemplate.Type.PACKAGE, null, 50.0).importFile("/", f.getPath());
		DeviceTemplate t = d.getTemplate();
		assertEquals(2, t.getPinCount());
		assertEquals("PSIG", t.getPinByName("A2").getNet().getName());
		assertEquals(new APoint2D(1000000, 0), t.getPinByName("A2").getLoc());
	}
}
