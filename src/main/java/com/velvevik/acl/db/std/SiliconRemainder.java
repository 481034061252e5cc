package com.velvevik.acl.db.std;

/**
 * The silicon left around a die after sawing: the extra width on each side. One per template.
 */
public class SiliconRemainder extends DieMargins {

	protected SiliconRemainder() {
	}

	public SiliconRemainder(DeviceTemplate dt, long north, long south, long east, long west) {
		super(dt, north, south, east, west);
	}

	/** Replaces the template's SiliconRemainder (if any) by one with these widths. */
	public static SiliconRemainder create(DeviceTemplate dt, long north, long south, long east, long west) {
		return replace(dt.getSiliconRemainder(), new SiliconRemainder(dt, north, south, east, west));
	}
}
