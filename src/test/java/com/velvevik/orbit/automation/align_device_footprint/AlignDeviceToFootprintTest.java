/*
 * Places two copies of one die template: U1 is moved, and U2 is moved and turned by 90 degrees. U2
 * is then registered as the moved device with two contacted port pairs, pin 1 to pin 1 and pin 3
 * to pin 3. Because both devices share a template, two matched pins fix both the turn and the
 * offset. U2 must therefore end with zero rotation at U1's location.
 */
package com.velvevik.orbit.automation.align_device_footprint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.TestApp;

//!
//! "Align device to footprints": U2, turned by 90 degrees and moved away, is turned back and moved
//! so that its pins 1 and 3 meet U1's pins 1 and 3.
//!
public class AlignDeviceToFootprintTest {

	/**
	 * Returns a script expression that fetches the first port template of the named pin by its key
	 * string, so the script receives the port object itself.
	 */
	static String port(DeviceTemplate t, String pin) {
		return String.format("curDb().getByKeyStr(PortTemplate.class, \"%s\")",
				t.getPinByName(pin).getFirstPortTemplate().getKeyStr());
	}

	@Test
	void movedDeviceMeetsTheFootprint() {
		TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Device u2 = TestApp.makeDevice("DieT", "U2", "Sub1", "DIE", TestApp.pinCsv());
		Cp.exec("UserCommands.moveDevice(\"U1\", -500000L, 100000L)");
		Cp.exec("UserCommands.moveDevice(\"U2\", 300000L, 200000L, 90.0f, false)");

		Cp.exec("_autoMounting = new com.velvevik.orbit.automation.align_device_footprint.AlignDeviceToFootprint();");
		Cp.exec("_mountedDevice = new com.velvevik.orbit.automation.align_device_footprint.AlignDeviceToFootprint.MovedDevice(\"%s\")", "U2");
		for (String pin : new String[] { "1", "3" }) {
			Cp.exec("_mountedDevice.addContactedPortPair(\"%s\", %s, \"%s\", %s);", "U2", port(u2.getTemplate(), pin), "U1",
					port(u1.getTemplate(), pin));
		}
		Cp.exec("_autoMounting.addMovedDevice(_mountedDevice);");
		Cp.exec("_autoMounting.autoMoveDevices();");
		// Rotation is compared within 0.01 degrees to allow for float rounding.
		assertEquals(0f, u2.getRotate(), 0.01);
		assertEquals(u1.getLoc(), u2.getLoc());
	}
}
