package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;

//!
//! OrbitTest.assertSame (the regression runner's compare, with no ignore patterns) passes a
//! design against itself and fails it against a copy with one more net.
//!
public class OrbitTestAssertSameTest {

	@Test
	void assertSameComparesSavedDesigns(@TempDir Path tmp) {
		TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		String a = tmp.resolve("a.oio").toString(), b = tmp.resolve("b.oio").toString();
		Cp.exec("OrbitIO.saveCurrentDesignAs(%s)", Cp.getFileAsArgument(a));
		Net.getOrCreate(u1.getTemplate(), "EXTRA");
		Cp.exec("OrbitIO.saveCurrentDesignAs(%s)", Cp.getFileAsArgument(b));
		assertEquals(true, Cp.exec("OrbitTest.assertSame(%s, %s)", Cp.getFileAsArgument(a), Cp.getFileAsArgument(a)));
		assertEquals(false, Cp.exec("OrbitTest.assertSame(%s, %s)", Cp.getFileAsArgument(a), Cp.getFileAsArgument(b)));
	}
}
