package com.velvevik.orbit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

//!
//! "Make personality parent" groups a personality's IO cells under a holder; the IOView, the
//! interface drawer and the driver optimizer take such a holder for an interface only when its
//! template is of type PERSONALITY.
//!
public class PersonalityParentTest {

	@Test
	void holderOfAPersonalityIsAnInterface() {
		Db db = TestApp.design();
		Substrate s = Substrate.create(db, "DIE_S");
		DeviceTemplate die = DeviceTemplate.create(s, "DIE", false);
		die.setType(DeviceTemplate.Type.DIE);
		die.setBounds(new ARect(0, 0, 1000000, 1000000));
		DeviceTemplate pad = DeviceTemplate.create(s, "IOPAD", false);
		pad.setType(DeviceTemplate.Type.PAD);
		pad.setBounds(new ARect(0, 0, 50000, 100000));
		Device io1 = Device.create(db, "IO1", pad, die);
		Device io2 = Device.create(db, "IO2", pad, die);
		io2.setLoc(new APoint2D(100000, 0));
		Personality p = Personality.create(die, Personality.Type.DEVICE, "BOTTOM_IF").orElseThrow();
		io1.assignToPersonality(p);
		io2.assignToPersonality(p);

		UserCommands.makePersonalityParent("BOTTOM_IF");

		Device holder = io1.getParent().getDeviceInstances().next();
		assertTrue(holder.isPersonality(), "holder template type is " + holder.getType());
		assertEquals(die, holder.getParent());
		assertEquals(holder.getTemplate(), io2.getParent());
	}
}
