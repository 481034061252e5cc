package com.velvevik.orbit.ui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.TestApp;

class DesignLastZoomTest {

	//! the canvas reads the last zoom of a new design, then configures and sets its field (DesignCanvas2D)
	@Test
	void lastZoomFieldExistsAfterTheCanvasReadsIt() {
		Db db = TestApp.design();
		Design design = Design.getDesign(db, false);
		String fld = DesignCanvas2D.FLDNAME_LASTZOOM;
		assertNull(design.getValue(fld, ARect.class));
		assertNotNull(design.getDbClass().getField(fld));
		ARect r = new ARect(0, 0, 5000, 4000);
		design.setValue(fld, r);
		assertEquals(r, design.getValue(fld, ARect.class));
	}
}
