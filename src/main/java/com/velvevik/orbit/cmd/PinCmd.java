package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;

/**
 * Script commands that rename pins: the pin template's name, and the name a single pin instance
 * shows instead of it (its override).
 */
public class PinCmd {

	private PinCmd() {
	}

	/** Renames the pin template; false when it is missing or the name is taken. */
	public static boolean setPinTemplateName(Db db, String pinTemplateKey, String name) {
		PinTemplate pt = db.getByKeyStr(PinTemplate.class, pinTemplateKey);
		if (pt == null) {
			ALog.logError("No pin template '%s'.", pinTemplateKey);
			return false;
		}
		pt.setName(name);
		return name.equals(pt.getName());
	}

	/** Sets the instance's own name; "" removes the override so the template's name shows. */
	public static boolean setPinInstanceName(Db db, String pinInstanceKey, String name) {
		PinInstance pi = db.getByKeyStr(PinInstance.class, pinInstanceKey);
		if (pi == null) {
			ALog.logError("No pin instance '%s'.", pinInstanceKey);
			return false;
		}
		pi.setPinInstanceName(name);
		return true;
	}

	/** Removes the name override of every instance of the pin template; returns how many had one. */
	public static int removeAllInstNames(Db db, String pinTemplateKey) {
		PinTemplate pt = db.getByKeyStr(PinTemplate.class, pinTemplateKey);
		if (pt == null) {
			ALog.logError("No pin template '%s'.", pinTemplateKey);
			return 0;
		}
		int n = 0;
		for (PinInstance pi : pt.getPinInstances()) {
			if (pi.getPinInstanceName() != null) {
				pi.clrName();
				n++;
			}
		}
		return n;
	}
}
