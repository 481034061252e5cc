package com.velvevik.orbit;

import com.velvevik.acl.db.std.Net;

/**
 * A net seen at a device path: first is the path of the device whose template holds the net.
 */
public class HierNet extends HierInst<Net> {

	public HierNet(DevicePath path, Net net) {
		super(path, net);
	}

	public Net getNet() {
		return second;
	}
}
