package com.velvevik.orbit.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.orbit.TestApp;

//!
//! The Part Factory dialog's statements: instantiating a template N times under the design, and
//! cloning a selected device (one without a device personality) N times, each with its pins.
//!
public class PartFactoryUITest {

	@Test
	void instantiateTemplateAndCloneSelected() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Design design = Design.getDesign(db);
		Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.createInstance(\"%s\",\"%s\",\"%s\",3)",
				u1.getTemplate().getKeyStr(), "cp", design.getKeyStr());
		assertEquals(4, AUtil.arrayList(design.getChildren()).size());

		Cp.exec("UserCommands.unselectAll()");
		Cp.exec("UserCommands.selectDevice(\"%s\", true)", u1.getKeyStr());
		Cp.exec("com.velvevik.orbit.ui.DeviceTemplateUI.cloneSelected (\"\",2)");
		assertEquals(6, AUtil.arrayList(design.getChildren()).size());
		for (Device d : design.getChildren()) {
			assertEquals(5, AUtil.arrayList(d.getPins()).size());
		}
	}
}
