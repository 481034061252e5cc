package com.velvevik.orbit.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;

//!
//! Device context-menu entries: "Move Device to Parent Center" and Edit Device's type change
//! (the dialog passes its combo item, a DeviceTemplate.Type, as the type name).
//!
public class DeviceContextActionsTest {

	@Test
	void centerOnParentAndChangeType() {
		TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Cp.exec("UserCommands.moveDevice(\"U1\", 300000L, -200000L)");
		new DeviceUI.ActionCenterDevice(DevicePath.fromString(u1.getDb(), "U1")).actionPerformed(null);
		assertEquals(u1.getParent().getBB().center(), u1.getBB().center());

		Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.changeDeviceTemplate(\"%s\", \"%s\")", "U1",
				DeviceTemplate.Type.PACKAGE);
		assertEquals(DeviceTemplate.Type.PACKAGE, u1.getTemplate().getType());
	}
}
