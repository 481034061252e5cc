package com.velvevik.orbit.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.TestApp;
import com.velvevik.acl.geom.ARect;

//!
//! An AIF die: the die becomes a centred die template placed in the design, each NETLIST row a
//! pad pin at its micron position on its net.
//!
public class AIFInTest {

	static final String AIF = "[DATABASE]\nTYPE=AIF\nVERSION=2.0\nUNITS=UM\n\n"
			+ "[DIE]\nNAME=D\nWIDTH=1000\nHEIGHT=1000\nCENTER=0,0\n\n"
			+ "[PADS]\nPAD1=RECT 50 50\n\n"
			+ "[NETLIST]\nVDD 1 PAD1 -400 400\nSIG 2 PAD1 400 400\nGND 3 PAD1 400 -400\n";

	@Test
	void dieWithPadsOnNets(@TempDir File dir) throws Exception {
		File f = new File(dir, "d.aif");
		Files.writeString(f.toPath(), AIF);
		Db db = TestApp.design(); // the reader reaches the current design of the app
		Design design = Design.getDesign(db);
		new AIFIn().read(db, f.getPath());

		Device d = design.getChild("D");
		assertNotNull(d);
		DeviceTemplate t = d.getTemplate();
		assertEquals(DeviceTemplate.Type.DIE, t.getType());
		assertEquals(new ARect(-500000, -500000, 500000, 500000), t.getBB());
		assertEquals(3, t.getPinCount());
		PinTemplate p2 = t.getPinByName("2");
		assertEquals(new APoint2D(400000, 400000), p2.getLoc());
		assertEquals("SIG", p2.getNet().getName());
		assertEquals("VDD", t.getPinByName("1").getNet().getName());
	}
}
