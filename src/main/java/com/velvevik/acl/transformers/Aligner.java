/*
 * Aligns selected devices to a target device. toEnum parses an edge or center name, and
 * alignSelectedTo moves each selected device other than the target along one axis so that the same
 * edge or center matches the target's, then rebins all devices.
 */
package com.velvevik.acl.transformers;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

public class Aligner {
	
	public enum AlignBy {
		TOP, RIGHT, BOTTOM, LEFT, CENTERX, CENTERY
	}

	private Aligner() {}
	
	/**
	 * Matching ignores case; an unknown name logs a warning and returns null.
	 */
	public static AlignBy toEnum(String alignByString) {
		if (alignByString.compareToIgnoreCase("top")==0)
			return AlignBy.TOP;
		else if (alignByString.compareToIgnoreCase("bottom")==0)
			return AlignBy.BOTTOM;
		else if (alignByString.compareToIgnoreCase("left")==0)
			return AlignBy.LEFT;
		else if (alignByString.compareToIgnoreCase("right")==0)
			return AlignBy.RIGHT;
		else if (alignByString.compareToIgnoreCase("centerx")==0)
			return AlignBy.CENTERX;
		else if (alignByString.compareToIgnoreCase("centery")==0)
			return AlignBy.CENTERY;
		else
			ALog.logWarn("Unknow align type " + alignByString);
		return null;
	}
	
	
	/**
	 * Unlike abutting, the matched edge is the same one on both devices. For example, with LEFT, a
	 * target left of 100 and a device left of 250, the device moves by -150.
	 */
	public static void alignSelectedTo(AlignBy by, DevicePath targetPath) {
		Db db = OrbitIO.getCurDb();
        ARect targetBB = targetPath.getBB();
        Design design = Design.getDesign(db);
        Selection s = design.getCurSelection();
        
        for (DbObject o : s.getAll()) {
        	// Non-device objects in the selection are skipped.
        	if (o instanceof Device == false) continue;
        	Device d  = (Device)o;
            // Don't move the target device
            if (d == targetPath.getLast()) continue;
            switch (by) {
                case TOP:
                    d.moveBy(0, targetBB.top() - d.getBB().getUR().getY());
                    break;
                case BOTTOM:
                    d.moveBy(0, targetBB.bottom() - d.getBB().getLL().getY());
                    break;
                case LEFT:
                    d.moveBy(targetBB.left() - d.getBB().getLL().getX(), 0);
                    break;
                case RIGHT:
                    d.moveBy(targetBB.right() - d.getBB().getUR().getX(), 0);
                    break;
                case CENTERX:
                	d.moveBy(targetBB.centerX()-d.getBB().centerX(),0);
                	break;
                case CENTERY:
                	d.moveBy(0, targetBB.centerY()-d.getBB().centerY());
                	break;
            }
        }
        // Called once after every selected device has moved.
        design.binAllDevices();
	}

}
