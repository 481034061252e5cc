/*
 * Moves selected devices flush against one side of a target device. abutSelectedTo parses the side
 * name and resolves the target path, then AbutToSelected shifts each selected device other than
 * the target along a single axis so its opposite edge meets the target's edge, and rebins all
 * devices once at the end.
 */
package com.velvevik.acl.transformers;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

public class Abutter {
    public enum AbutTo {
		TOP, RIGHT, BOTTOM, LEFT
	}
    
	private Abutter() {}
	
	/**
	 * Matching ignores case; an unknown name logs a warning and yields null, which abutSelectedTo
	 * treats as nothing to do.
	 */
	public static AbutTo toEnum(String alignByString) {
		if (alignByString.compareToIgnoreCase("top")==0)
			return AbutTo.TOP;
		else if (alignByString.compareToIgnoreCase("bottom")==0)
			return AbutTo.BOTTOM;
		else if (alignByString.compareToIgnoreCase("left")==0)
			return AbutTo.LEFT;
		else if (alignByString.compareToIgnoreCase("right")==0)
			return AbutTo.RIGHT;
		else
			ALog.logWarn("Unknow abut type " + alignByString);
		return null;
	}
	
	public static void abutSelectedTo(String to, String devicePathString) {
		DevicePath dp = DevicePath.fromString(OrbitIO.getCurDb(), devicePathString);
		AbutTo toEnum = toEnum(to);
		if (toEnum!=null)
			AbutToSelected(toEnum, dp);
	}
	
	public static void AbutToSelected(AbutTo to, DevicePath dp) {
		Db db = OrbitIO.getCurDb();
        ARect targetBB = dp.getBB();
        Design design = Design.getDesign(db);
        Selection s = design.getCurSelection();
        
        // For example, with TOP, a target top of 500 and a device bottom of 200, the device moves
        // up 300 and sits directly above the target.
        for (Device d : s.get(Device.class)) {
            // Don't move the target device
            if (d == dp.getLast()) continue;
            switch (to) {
                case TOP:
                    d.moveBy(0, targetBB.top() - d.getBB().getLL().getY());
                    break;
                case BOTTOM:
                    d.moveBy(0, targetBB.bottom() - d.getBB().getUR().getY());
                    break;
                case LEFT:
                    d.moveBy(targetBB.left() - d.getBB().getUR().getX(), 0);
                    break;
                case RIGHT:
                    d.moveBy(targetBB.right() - d.getBB().getLL().getX(), 0);
                    break;
            }
        }
        // Runs once after all moves rather than once per device.
        design.binAllDevices();
	}

}
