package com.velvevik.orbit.public_source.canvas_info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.TestApp;

class CanvasInfoUtilTest {

	//! the canvas hover, move and inspect modes pick the deepest device under the point and see it
	//! through the path that ends at it (the path Inspect prints as the device's name)
	@Test
	void theItemUnderThePointIsTheDeepestDeviceSeenThroughItsOwnPath() {
		Db db = TestApp.design();
		Substrate s = Substrate.create(db, "S");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		die.setBounds(new ARect(0, 0, 400000, 300000));
		DeviceTemplate cellT = DeviceTemplate.create(s, "IOC", false);
		cellT.setBounds(new ARect(0, 0, 40000, 40000));
		Device cell = Device.create("C", cellT, die);
		cell.setLoc(new APoint2D(100000, 0));
		Design design = Design.getDesign(db);
		Device.create("U", die, design).setLoc(new APoint2D(1000000, 0));

		HierInst<DbObject> hi = CanvasInfoUtil.getItemAt(design, new APoint2D(1110000, 10000));
		assertSame(cell, hi.getDbObject());
		assertEquals("U/C", hi.getPath().toString());
	}
}
