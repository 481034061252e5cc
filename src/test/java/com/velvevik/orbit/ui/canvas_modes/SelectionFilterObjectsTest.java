/*
 * Checks that the Selection Filter panel's object names and the registered selectors' user names
 * are the same set. It then drives a net selection by area through the panel's Cp statements on a
 * die with two pins, and checks that only the net of the pin inside the rectangle is selected.
 */
package com.velvevik.orbit.ui.canvas_modes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.TestApp;

//!
//! The Selection Filter panel: it orders its object buttons by mObjectNames, so each registered
//! selector must have a place there and each place a selector; a choice selects through the
//! statements the panel issues.
//!
class SelectionFilterObjectsTest {

	@Test
	void everyObjectButtonHasOneSelector() {
		List<String> registered = new ArrayList<>();
		// These are the user names of all selectors in the default registry.
		for (Selector.Descriptor<?> d : Selector.Registry.getDefault().getDescriptors())
			registered.add(d.getUserName());
		List<String> names = new ArrayList<>();
		for (String n : InteractiveSelectionUI.SelectionPanel.mObjectNames)
			if (!n.isEmpty())
				names.add(n);
		// Sorting ignores order, but a duplicate or a missing name on either side makes the lists
		// differ.
		assertEquals(names.stream().sorted().toList(), registered.stream().sorted().toList());
	}

	@Test
	void netButtonSelectsTheNetsOfThePinsInTheArea() {
		Db db = TestApp.design();
		Design design = Design.getDesign(db);
		Substrate s = Substrate.create(db, "S1");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		die.setBounds(new ARect(0, 0, 1000000, 1000000));
		// A1 on VDD sits near the origin, and A2 on SIG sits 900000 away along x.
		PinTemplate.create(Net.create(die, "VDD"), "A1").setLoc(new APoint2D(100, 100));
		PinTemplate.create(Net.create(die, "SIG"), "A2").setLoc(new APoint2D(900000, 100));
		Device.create(db, "U1", die, design);

		// Criteria are cleared first, so filters left over from earlier statements cannot narrow
		// this selection.
		Cp.exec("Selection.clearAllCriteria()");
		Cp.exec("Selection.setMode(\"Replace\")");
		Cp.exec("Selection.setDbClass(\"Net\")");
		Cp.exec("Selection.setSelector(\"Net\")");
		Cp.exec("Selection.setAreaMode(\"Touch\")");
		Cp.exec("Selection.setCurFilterOperatorName(\"Equals\")");
		// The test expects this small rectangle to touch only A1's pin, so only VDD qualifies.
		Cp.exec("Selection.setRect(0L, 0L, 1000L, 1000L)");
		// select() returns the number of objects selected.
		assertEquals(1, Cp.exec("Selection.select()"));
		assertEquals(1, design.getCurSelection().getCount(Net.class));
		assertEquals("VDD", ((Net) design.getCurSelection().getAllHierInsts().next().getDbObject()).getName());
	}
}
