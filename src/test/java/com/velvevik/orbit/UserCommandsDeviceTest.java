package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.APoint2D;

//!
//! The device, net and connection commands as the dialogs issue them: a device made from a pin
//! CSV gets one pin per row; moving, rotating, renaming and deleting change the device and one
//! undo takes a wrapped command back; connecting a die pin to its package pin and showing the
//! connections rats every top net by a spanning tree per substrate plus one tie between them;
//! the selection commands select devices by name pattern and type and the pins of the selected;
//! renaming nets prefixes them, and setting a device's pins to unused clears its own pins.
//!
public class UserCommandsDeviceTest {

	@Test
	void moveRotateRenameDeleteAndUndo() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		assertNotNull(u1);
		assertEquals(5, AUtil.arrayList(u1.getPins()).size());

		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Edit Device")) {
			Cp.exec("UserCommands.moveDevice(\"%s\", %dL, %dL, %fF, %s, false, false, false, false, true, false)", "U1",
					500000L, 600000L, 90f, "false");
		}
		assertEquals(new APoint2D(500000, 600000), u1.getLoc());
		assertEquals(90f, u1.getRotate());
		assertTrue(db.getHistory().undo());
		assertEquals(new APoint2D(0, 0), u1.getLoc());
		assertEquals(0f, u1.getRotate());

		Cp.exec("UserCommands.rotate(\"%s\", 180)", u1.getKeyStr());
		assertEquals(180f, u1.getRotate());

		Cp.exec("UserCommands.unselectAll()");
		Cp.exec("UserCommands.selectDevice(\"%s\", true)", u1.getKeyStr());
		assertTrue(Selection.getCurrentSelectionForDb(db).contains(u1));

		Cp.exec("UserCommands.renameDevice(\"U1\", \"U9\")");
		assertEquals("U9", u1.getName());

		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Delete Device")) {
			Cp.exec("com.velvevik.orbit.ui.DeleteDeviceUI.deleteDevice(curDb(), \"%s\", false, false, false)",
					u1.getKeyStr());
		}
		assertFalse(u1.isInDb());
		assertTrue(db.getHistory().undo());
		assertEquals(1, AUtil.arrayList(Design.getDesign(db).getChildren()).size());
	}

	@Test
	void connectPinsAndShowConnections() {
		Db db = TestApp.design();
		String csv = TestApp.pinCsv();
		TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", csv);
		TestApp.makeDevice("PkgT", "P1", "Sub2", "PACKAGE", csv);
		Cp.exec("com.velvevik.orbit.cmd.DeviceCommands.moveDeviceToNewParent(curDb(), %s, %s)",
				"DevicePath.fromString(curDb(), \"U1\")", "DevicePath.fromString(curDb(), \"P1\")");
		assertNotNull(DevicePath.fromString(db, "P1/U1"));
		assertEquals(Boolean.TRUE, Cp.exec("com.velvevik.orbit.cmd.NetCmd.connect(\"P1/U1\", \"1\", \"P1\", \"1\", \"N1\")"));
		assertEquals(Boolean.TRUE, Cp.exec("com.velvevik.orbit.cmd.NetCmd.connect(\"P1/U1\", \"2\", \"P1\", \"5\", \"N2\")"));

		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Create Connections")) {
			Cp.exec("UserCommands.createConnections();");
		}
		// N1: P1 pins 1-4, U1 pins 1-4, one tie; N2: P1 pins 2-5, one tie to U1 pin 2
		assertEquals(5, db.getDbClass(Connection.class).getInstanceCount());

		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Remove Connections")) {
			Cp.exec("UserCommands.removeConnections();");
		}
		assertEquals(0, db.getDbClass(Connection.class).getInstanceCount());
		assertTrue(db.getHistory().undo());
		assertEquals(5, db.getDbClass(Connection.class).getInstanceCount());
	}

	@Test
	void selectDevicesByNameTypeAndTheirPins() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Cp.exec("com.velvevik.orbit.automation.BumpFactory bf = new com.velvevik.orbit.automation.BumpFactory();");
		Cp.exec("bf.setParentDevicePathString(\"U1\");");
		Cp.exec("bf.setBumpGroupTemplateName(\"BG\")");
		Cp.exec("bf.setBumpParams(50, \"Top\", \"Circle\")");
		Cp.exec("bf.setMatrixParams(150, 150, 4, 3, false, \"null\")");
		Cp.exec("bf.goMatrix(0, 0);");
		Selection sel = Selection.getCurrentSelectionForDb(db);

		Cp.exec("UserCommands.unselectAll()");
		Cp.exec("UserCommands.selectDevicesByName(\"U1\", DeviceTemplate.Type.BUMP, \"BG1\", true)");
		// BG1, BG10 and BG11 contain "BG1"
		assertEquals(3, AUtil.arrayList(sel.get(Device.class)).size());

		Cp.exec("UserCommands.unselectAll()");
		Cp.exec("UserCommands.selectDevicesOfType(\"U1\", DeviceTemplate.Type.BUMP)");
		assertEquals(12, AUtil.arrayList(sel.get(Device.class)).size());

		Cp.exec("UserCommands.unselectAll()");
		assertEquals(0, AUtil.arrayList(sel.get(Device.class)).size());
		Cp.exec("UserCommands.selectDevice(\"%s\", true)", u1.getKeyStr());
		Cp.exec("UserCommands.selectPinsOfSelectedDevices()");
		assertEquals(5, AUtil.arrayList(sel.get(com.velvevik.acl.db.std.PinInstance.class)).size());
	}

	@Test
	void renameNetsThenSetPinsToUnused() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", TestApp.pinCsv());
		Cp.exec("UserCommands.renameNets(\"%s\", \"%s\")", "U1", "D_");
		assertEquals("D_N1", u1.getTemplate().getPinByName("1").getNet().getName());
		// the pins of the device at the path itself are cleared, not only those below it
		Cp.exec("UserCommands.setPinsToUnused(\"%s\")", "U1");
		for (com.velvevik.acl.db.std.PinTemplate pt : u1.getTemplate().getPins()) {
			assertEquals("NetUnused", pt.getNet().getName());
		}
	}

	//! moving a device inside the die it sits in keeps it in that die (not in the package around)
	@Test
	void moveInsideOwnDieKeepsParent() {
		Db db = TestApp.design();
		DeviceTemplate pkg = DeviceTemplate.create(Substrate.create(db, "PS"), "PKG", false);
		pkg.setBounds(new ARect(0, 0, 1000000, 1000000));
		Substrate ds = Substrate.create(db, "DS");
		DeviceTemplate die = DeviceTemplate.create(ds, "DIE", false);
		die.setType(DeviceTemplate.Type.DIE);
		die.setBounds(new ARect(0, 0, 200000, 200000));
		Device.create(db, "P1", pkg, Design.getDesign(db));
		Device.create(db, "D1", die, pkg).setLoc(new APoint2D(100000, 100000));
		Device c1 = Device.create(db, "C1", DeviceTemplate.create(ds, "CELL", false), die);
		Cp.exec("UserCommands.moveDevice(\"P1/D1/C1\", 150000L, 150000L)");
		assertEquals(die, c1.getParent());
		assertEquals(new APoint2D(50000, 50000), c1.getLoc());
	}

	//! devices selected by script carry the path of the template they sit in, so they align; a
	//! path ending at the device (a canvas hit) is kept the same way
	@Test
	void scriptSelectedNestedDevicesAlign() {
		Db db = TestApp.design();
		DeviceTemplate pkg = DeviceTemplate.create(Substrate.create(db, "PS"), "PKG", false);
		DeviceTemplate die = DeviceTemplate.create(Substrate.create(db, "DS"), "DIE", false);
		die.setType(DeviceTemplate.Type.DIE);
		die.setBounds(new ARect(0, 0, 100000, 100000));
		Device.create(db, "P1", pkg, Design.getDesign(db)).setLoc(new APoint2D(300000, 300000));
		Device u1 = Device.create(db, "U1", die, pkg);
		Device u2 = Device.create(db, "U2", die, pkg);
		u1.setLoc(new APoint2D(100000, 100000));
		u2.setLoc(new APoint2D(400000, 250000));
		Cp.exec("UserCommands.selectDevicesOfType(\"P1\", DeviceTemplate.Type.DIE)");
		Selection sel = Selection.getCurrentSelectionForDb(db);
		assertTrue(sel.contains(DevicePath.fromString(db, "P1/U1"), u1));
		assertEquals("P1", sel.getSelectedPaths(u1).next().toString());
		Cp.exec("UserCommands.alignSelected(curDb(), true, \"left\", 400000L, 400000L)");
		assertEquals(new APoint2D(100000, 250000), u2.getLoc());
	}
}
