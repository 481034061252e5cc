package com.velvevik.orbit.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.TestApp;

//!
//! The bump pattern placement statements: a one-ring peripheral matrix of 100 um pitch on a
//! 1000 um die with -50 um edge clearance has 11 x 11 grid places of which the 40 on the border
//! get bumps; the pattern device sits at the die's centre.
//!
public class DeviceMatrixFactoryTest {

	//! a 1000 um die D1 and the pattern dialog's factory statements for it (bumps "B", 40 um circles)
	private static void dieAndFactory() {
		TestApp.design();
		Cp.exec("_deviceFactory = com.velvevik.orbit.factory.DeviceFactory.create(curDb())");
		Cp.exec("_deviceFactory.setSubstrateName(\"DieSub\")");
		Cp.exec("_deviceFactory.setWidth(%dL)", 1000000L);
		Cp.exec("_deviceFactory.setHeight(%dL)", 1000000L);
		Device die = (Device) Cp.exec("_deviceFactory.createDevice(\"DieT\", \"D1\", DeviceTemplate.Type.DIE)");
		Cp.exec("unset(\"_deviceFactory\")");
		DeviceTemplate dt = die.getTemplate();

		Cp.exec("_dmf = new %s(curDb(), \"%s\");", DeviceMatrixFactory.class.getName(), dt.getKeyStr());
		Cp.exec("_pf = new com.velvevik.orbit.automation.placement.PlaceableDevice.DeviceFromParametersFactory(%s, %s, \"bpad\", \"bump\");",
				"curDb().getByKeyStr(Substrate.class, \"" + dt.getSubstrate().getKeyStr() + "\")",
				"new com.velvevik.orbit.automation.placement.LayerShapeParameters(PadTemplate.PadShapeStyle.createShape("
						+ "PadTemplate.PadShapeStyle.Circle, new Object[] { 40000L }), \"Top\")");
		Cp.exec("_dmf.setPlaceableFactory(_pf);");
		Cp.exec("_dmf.setBumpBaseName(\"%s\");", "B");
		Cp.exec("_dmf.setBumpNameIsScript(%b);", false);
		Cp.exec("_dmf.setStagger(%b);", false);
	}

	@Test
	void peripheralMatrixOneRing() {
		dieAndFactory();
		Device pattern = (Device) Cp.exec("_pattern = _dmf.createPeripheralMatrix(%d, %dL, %dL, %dL, %dL, %dL, %dL);", 1,
				-50000L, -50000L, -50000L, -50000L, 100000L, 100000L);

		assertEquals(40, AUtil.arrayList(pattern.getTemplate().getChildren()).size());
		assertEquals(new APoint2D(500000, 500000), pattern.getLoc());
	}

	//! Bump Pattern Placement, ratio driven: 20 signal bumps plus one VDD and one VSS bump per 4
	@Test
	void ratioDriven() {
		dieAndFactory();
		Cp.exec("_dmf.setCustomName(\"%s\");", "DieT_RatioDriven");
		Cp.exec("_dmf.setNumIO(%d);", 20);
		Cp.exec("_dmf.setWidth(%dL);", 1000000L);
		Cp.exec("_dmf.setHeight(%dL);", 1000000L);
		Cp.exec("_dmf.setMinPitch(%dL);", 100000L);
		Cp.exec("_dmf.setXPitch(%dL);", 100000L);
		Cp.exec("_dmf.setYPitch(%dL);", 100000L);
		Cp.exec("_dmf.setRatioInstructions(\"%s\");", "<RatioData><RatioData net='VDD' ratio='4' netType='POWER' bias='NONE'/>"
				+ "<RatioData net='VSS' ratio='4' netType='GROUND' bias='NONE'/></RatioData>");
		Cp.exec("_dmf.setOptimize(%b);", false);
		Cp.exec("com.velvevik.orbit.automation.BumpRatioOptimizer.registerStandardPatterns();");
		Device pattern = (Device) Cp.exec("_pattern = _dmf.createRatioDriven();");
		assertEquals("DieT_RatioDriven", pattern.getName());
		assertEquals(30, AUtil.arrayList(pattern.getTemplate().getChildren()).size());
	}

	//! Create Package wizard: pins added by addArrayToPackage after the package is placed get their
	//! instances on the placed device.
	@Test
	void createPackageWizardArrayAndRing() {
		TestApp.design();
		Cp.exec("_s = Substrate.create(curDb(), \"PkgSub\"); Layer.create(_s, \"TOP\");");
		Device p = (Device) Cp.exec("com.velvevik.orbit.factory.DeviceFactory.startPackage(_s, \"PT\", \"P\", %dL, %dL);",
				20000000L, 20000000L);
		String add = "com.velvevik.orbit.factory.DeviceFactory.addArrayToPackage(curDb(), \"%s\", %dL, %dL, %dL, %dL, %dL, %dL, "
				+ "\"Circle\", 500000L, 500000L, %dL, false, (float) 0.0);";
		Cp.exec(add, p.getKeyStr(), -9500000L, -9500000L, 1000000L, 1000000L, 20L, 20L, 2L);
		Cp.exec(add, p.getKeyStr(), -2000000L, -2000000L, 1000000L, 1000000L, 5L, 5L, 0L);
		Cp.exec("_MatrixrenamePackPins = com.velvevik.orbit.util.MatrixRenamePins.create(curDb(), \"%s\");",
				p.getTemplate().getKeyStr());
		Cp.exec("_MatrixrenamePackPins.rename(false, \"%s\");", "NW");
		// 20 x 20 two-ring frame (144) and a 5 x 5 centre array
		assertEquals(169, AUtil.arrayList(p.getTemplate().getPins()).size());
		assertEquals(169, AUtil.arrayList(p.getPins()).size());
	}
}
