package com.velvevik.acl.db.std;

/**
 * The scribe lane around a die: the extra width on each side of the template boundary. One per template.
 */
public class Scribe extends DieMargins {

	protected Scribe() {
	}

	public Scribe(DeviceTemplate dt, long north, long south, long east, long west) {
		super(dt, north, south, east, west);
	}

	/** Replaces the template's Scribe (if any) by one with these widths. */
	public static Scribe create(DeviceTemplate dt, long north, long south, long east, long west) {
		return replace(dt.getScribe(), new Scribe(dt, north, south, east, west));
	}
}
