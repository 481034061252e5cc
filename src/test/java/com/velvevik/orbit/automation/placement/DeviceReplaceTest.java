/*
 * Builds a package with a VDD net and two capacitor templates. The old template CAP_A has pin "1"
 * on net P, and the new CAP_B has pin "1" on its unused net. C1 is placed at (500, 300) turned 90
 * degrees with P mapped to VDD, while C2 is placed unconnected. The replace maps pins by
 * connection, keeps the original location, removes the old device and its template once unused,
 * and runs quietly.
 */
package com.velvevik.orbit.automation.placement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;

//!
//! Replacing a device (Replace Device dialog, IO view blocks): the replacement takes the old
//! device's place and orientation, its pins reach the parent nets the same-named old pins
//! reached, and the old device and its template, now unused, are gone.
//!
public class DeviceReplaceTest {

	@Test
	void replacementTakesPlaceAndConnections() {
		Db db = new Db(new Db.Version(1, 0));
		Design design = Design.create(db, "micron", 1000L, 1000L, 3);
		Substrate s = Substrate.create(db, "PKG_S");
		DeviceTemplate pkg = DeviceTemplate.create(s, "PKG", false);
		Device.create(db, "PKG1", pkg, design);
		Net vdd = Net.create(pkg, "VDD");

		DeviceTemplate oldT = DeviceTemplate.create(s, "CAP_A", false);
		PinTemplate oldPin = PinTemplate.create(Net.create(oldT, "P"), "1");
		oldPin.createPinInstances();
		DeviceTemplate newT = DeviceTemplate.create(s, "CAP_B", false);
		// The new pin starts on the template's unused net, so any link to VDD afterwards can only
		// come from the pin mapping done by the replace.
		PinTemplate newPin = PinTemplate.create(newT.getNetUnused(), "1");

		Device oldDev = Device.create(db, "C1", oldT, pkg);
		oldDev.setLoc(new APoint2D(500, 300));
		oldDev.setRotate(90f);
		assertTrue(NetMap.mapChildNet(oldDev, oldPin.getNet(), vdd));
		Device newDev = Device.create(db, "C2", newT, pkg);

		DeviceReplace dr = DeviceReplace.create();
		dr.setMapOption(Device.PinMapOptions.BYPINCONNECTION);
		dr.setRelocateDevice(DeviceReplace.Reloc.ORIG);
		dr.setRemoveOldDevice(true);
		dr.setDeleteTemplateIfUnused(true);
		dr.setQuiet(true);
		// The replace takes both devices by key string and returns true on success.
		assertTrue(dr.replace(db, oldDev.getKeyStr(), newDev.getKeyStr()));

		assertEquals(new APoint2D(500, 300), newDev.getLoc());
		assertEquals(90f, newDev.getRotate());
		assertSame(vdd, NetMap.getParentNet(newDev, newPin.getNet()));
		// A null database on the old device and template shows they were deleted.
		assertNull(oldDev.getDb());
		assertNull(oldT.getDb());
	}
}
