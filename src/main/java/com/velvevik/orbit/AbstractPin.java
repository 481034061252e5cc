package com.velvevik.orbit;

import java.util.Comparator;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.APoint2D;

/**
 * A pin as the bundle and pair finders see it: a location, the pin it stands for (null for a point
 * of a pattern), the personality it must match and an index the caller may use.
 */
public class AbstractPin {

	//! by the text of the pin (its path and name), then by location
	public static final Comparator<AbstractPin> CompareString = (a, b) -> {
		int c = String.valueOf(a.pin).compareTo(String.valueOf(b.pin));
		if (c != 0)
			return c;
		if (a.loc == null || b.loc == null)
			return a.loc == null ? (b.loc == null ? 0 : -1) : 1;
		return a.loc.compareTo(b.loc);
	};

	public HierPin pin;
	public APoint2D loc;
	public Personality personality;
	public int index = -1;

	//! the pin at its world location
	public AbstractPin(HierPin pin) {
		this.pin = pin;
		this.loc = pin == null ? null : pin.getWorldLoc();
	}

	//! the pin seen from template common: its path made relative to common, its location in common's coordinates
	public AbstractPin(HierPin pin, DeviceTemplate common) {
		DevicePath rel = (pin == null || pin.getPath() == null || common == null) ? null
				: pin.getPath().getRelativePathFromAnchor(common);
		this.pin = rel == null ? pin : new HierPin(rel, (PinInstance) pin.second);
		this.loc = this.pin == null ? null : this.pin.getWorldLoc();
	}

	//! a pattern point that a pin of personality p should take
	public AbstractPin(APoint2D loc, Personality p) {
		this.loc = loc;
		this.personality = p;
	}

	@Override
	public String toString() {
		return String.format("AbstractPin(%s @ %s)", pin, loc);
	}
}
