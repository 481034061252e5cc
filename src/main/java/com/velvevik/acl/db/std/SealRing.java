package com.velvevik.acl.db.std;

/**
 * The seal ring around a die: the extra width on each side, outside the scribe. One per template.
 */
public class SealRing extends DieMargins {

	protected SealRing() {
	}

	public SealRing(DeviceTemplate dt, long north, long south, long east, long west) {
		super(dt, north, south, east, west);
	}

	/** Replaces the template's SealRing (if any) by one with these widths. */
	public static SealRing create(DeviceTemplate dt, long north, long south, long east, long west) {
		return replace(dt.getSealRing(), new SealRing(dt, north, south, east, west));
	}
}
