/*
 * Builds a package device U1 from the test pin file plus a bump pad template, selects every pin of
 * U1 and runs BumpFanout inside one history transaction with every filter set to let all shapes
 * through. It then checks each new bump pad pin against the pin it was made for. Each bump must
 * use the chosen pad, sit at the same location and share the same net, and there must be five
 * bumps in all.
 */
package com.velvevik.orbit.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.TestApp;

//!
//! "Bumps for All Layer Shapes" with bump pins: every selected pin gets a bump pad pin of the
//! chosen pad at the centre of its shape on the start layer, on the pin's net.
//!
public class BumpFanoutTest {

	@Test
	void bumpPinOnEachSelectedPin() {
		Db db = TestApp.design();
		Device u1 = TestApp.makeDevice("PkgT", "U1", "Sub1", "PACKAGE", TestApp.pinCsv());
		Substrate s = u1.getTemplate().getSubstrate();
		Layer bottom = s.getLayer("Bottom");
		// The bump pad is a circle of radius 8000 database units, centred on the pad's origin, on
		// layer Top.
		PadTemplate bump = PadTemplate.create(db, s, "BUMPPAD");
		LayerShape.create(db, s.getLayer("Top"), bump, new ACircle(new APoint2D(0, 0), 8000L));
		Cp.exec("UserCommands.unselectAll()");
		String path = DevicePath.fromString(db, "U1").escapedString();
		for (PinInstance pi : u1.getPins()) {
			// The selection is keyed by each pin instance's class name and key string under U1's
			// escaped device path; BumpFanout's "PIN" mode takes its pins from this selection.
			Cp.exec("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, %s)", pi.getDbClass().getName(),
					pi.getKeyStr(), "\"" + path + "\"", "true");
		}
		// The creation and the bundle fix-up are recorded under one transaction named "Bump
		// Fanout", and the try block closes it when done.
		try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(db, "Bump Fanout")) {
			Cp.exec("_bumpFactory = new com.velvevik.orbit.automation.BumpFanout(curDb(), \"%s\", \"%s\", \"%s\");", "PIN",
					bump.getKeyStr(), bottom.getKeyStr());
			Cp.exec("_bumpFactory.setIncludeUnassignedPins(%b);", true);
			Cp.exec("_bumpFactory.setIncludeAllInstances(%b);", false);
			Cp.exec("_bumpFactory.setAutoGenNet(%b);", false);
			Cp.exec("_bumpFactory.setRotate(%ff);", 0f);
			Cp.exec("_bumpFactory.setMirror(%b);", false);
			Cp.exec("_bumpFactory.setNamePrefix(\"%s\");", "BMP_");
			// With the ">=" operator and width and height limits of 0, no shape is too small, so
			// every selected pin's shape qualifies.
			Cp.exec("_bumpFactory.setShapeSizeFilterOp(\"%s\")", ">=");
			Cp.exec("_bumpFactory.setShapeWidthFilter(%dL)", 0L);
			Cp.exec("_bumpFactory.setShapeHeightFilter(%dL)", 0L);
			Cp.exec("_bumpFactory.setBumpAlignment(%s.%s)", BumpFanout.BumpAlignment.class.getName(),
					BumpFanout.BumpAlignment.CENTER2CENTER.name());
			Cp.exec("_bumpFactory.setMinBumpBumpPitch(%dL)", 0L);
			Cp.exec("_bumpFactory.setRefWorldLoc(%s)", (Object) null);
			Cp.exec("_bumpFactory.createBump();");
			// Unsetting the script variable keeps this factory from leaking into later scripts run
			// on the same interpreter.
			Cp.exec("unset(\"_bumpFactory\");");
			Cp.exec("Bundle.fixUpBundles(OrbitIO.getCurDb())");
		}

		int bumps = 0;
		for (PinTemplate pt : u1.getTemplate().getPins()) {
			if (pt.getType() == PinTemplate.Type.BUMPPAD) {
				bumps++;
				assertEquals(bump, pt.getPadTemplate());
				// A bump pin is named after its base pin plus "_1", so bump "3_1" maps back to pin
				// "3"; the regex strips only a trailing "_1".
				PinTemplate under = u1.getTemplate().getPinByName(pt.getName().replaceAll("_1$", ""));
				assertEquals(under.getLoc(), pt.getLoc());
				assertEquals(under.getNet(), pt.getNet());
			}
		}
		// Only pins of type BUMPPAD are counted, so the original pins do not add to this total.
		assertEquals(5, bumps);
	}
}
