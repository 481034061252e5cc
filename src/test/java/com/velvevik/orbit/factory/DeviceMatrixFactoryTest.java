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

	@Test
	void peripheralMatrixOneRing() {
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
		Device pattern = (Device) Cp.exec("_pattern = _dmf.createPeripheralMatrix(%d, %dL, %dL, %dL, %dL, %dL, %dL);", 1,
				-50000L, -50000L, -50000L, -50000L, 100000L, 100000L);

		assertEquals(40, AUtil.arrayList(pattern.getTemplate().getChildren()).size());
		assertEquals(new APoint2D(500000, 500000), pattern.getLoc());
	}
}
