package com.velvevik.orbit;

import java.util.Comparator;

import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;

/**
 * A pin template seen at a device path: first is the path of the device whose template holds the
 * pin, second the PinTemplate.
 */
public class HierPinT extends HierInst<PinTemplate> {

	//! by world location, x first, then y
	public static final Comparator<HierPinT> CompareLocation = (a, b) -> {
		APoint2D pa = a.getWorldLoc();
		APoint2D pb = b.getWorldLoc();
		if (pa == null || pb == null)
			return pa == null ? (pb == null ? 0 : -1) : 1;
		return pa.compareTo(pb);
	};

	public HierPinT(DevicePath path, PinTemplate pin) {
		super(path, pin);
	}

	public HierPinT(DevicePath path, PinInstance pin) {
		super(path, pin == null ? null : pin.getPinTemplate());
	}

	public PinTemplate getPin() {
		return second;
	}

	public Net getNet() {
		return second == null ? null : second.getNet();
	}

	//! the net the pin's net maps to in the substrate template above it
	public Net getSubstrateNet() {
		return NetMap.getSubstrateNet(getNet(), first);
	}

	public APoint2D getWorldLoc() {
		if (second == null || second.getLoc() == null)
			return null;
		return first == null ? second.getLoc().copy() : first.transformPt(second.getLoc());
	}
}
