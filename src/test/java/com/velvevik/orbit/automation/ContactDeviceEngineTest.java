package com.velvevik.orbit.automation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.orbit.TestApp;

//!
//! The contact device manager's "All in One" ends with the pin-map check, whose XML report goes
//! to checkContactDevice.xml in the temporary folder.
//!
public class ContactDeviceEngineTest {

	@Test
	void allInOneWritesTheCheckReport() {
		TestApp.design();
		TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		File report = new File(System.getProperty("java.io.tmpdir"), "checkContactDevice.xml");
		report.delete();
		Cp.exec("com.velvevik.orbit.automation.ContactDeviceEngine.allInOne(curDb())");
		assertTrue(report.length() > 0);
	}
}
