package com.velvevik.acl.transformers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.TestApp;

//!
//! Arranging the selected devices against a target: abut to the top puts the selected device's
//! bottom edge on the target's top edge; align left puts the left edges together.
//!
public class AbutAndAlignTest {

	@Test
	void abutTopThenAlignLeft() {
		TestApp.design();
		String csv = TestApp.pinCsv();
		Device u1 = TestApp.makeDevice("DieT", "U1", "Sub1", "DIE", csv);
		Device u2 = TestApp.makeDevice("DieT2", "U2", "Sub2", "DIE", csv);
		ARect target = u1.getBB();
		long w = u2.getBB().width();
		long h = u2.getBB().height();
		Cp.exec("UserCommands.unselectAll()");
		Cp.exec("UserCommands.selectDevice(\"%s\", true)", u2.getKeyStr());

		Cp.exec("com.velvevik.acl.transformers.Abutter.abutSelectedTo(\"%s\", \"%s\")", "top", "U1");
		assertEquals(target.top(), u2.getBB().bottom());

		Cp.exec("com.velvevik.acl.transformers.Aligner.alignSelectedTo(%s, %s)",
				"com.velvevik.acl.transformers.Aligner.toEnum(\"left\")", "DevicePath.fromString(curDb(), \"U1\")");
		assertEquals(new ARect(target.left(), target.top(), target.left() + w, target.top() + h), u2.getBB());
		assertEquals(target, u1.getBB());
	}
}
