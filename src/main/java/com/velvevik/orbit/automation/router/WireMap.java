package com.velvevik.orbit.automation.router;

import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;

// each wire part (channel/floornode) keeps track of the ends of the wire it is
// connected to 
public class WireMap {
	/**
	 * All links start null and flags false until set elsewhere.
	 */
	FloodableNode prev = null;
	FloodableNode next = null;
	Wire wire = null;
	APoint2D point = null;
	// if one connection directly ended at the pad chain
	boolean padEntry = false;
	
	boolean locked = false;
}
