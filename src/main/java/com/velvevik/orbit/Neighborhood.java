package com.velvevik.orbit;

import java.util.EnumMap;
import java.util.Map;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.AGeomUtil.CompassDir;
import com.velvevik.acl.geom.ARect;

/**
 * The free space around a device in its parent: for each compass direction the gap from the
 * device's box to the nearest sibling box lying that way (sharing some of the device's extent
 * across), or to the edge of the parent's box when no sibling lies that way.
 */
public class Neighborhood {

	protected final Map<CompassDir, Long> mDist = new EnumMap<>(CompassDir.class);
	protected final Map<CompassDir, Device> mNeighbor = new EnumMap<>(CompassDir.class);

	//! the neighborhood of the last device of dp
	public Neighborhood(DevicePath dp) {
		Device d = dp == null ? null : dp.getLast();
		DeviceTemplate parent = d == null ? null : d.getParent();
		if (d == null || parent == null) {
			for (CompassDir c : CompassDir.values())
				mDist.put(c, 0L);
			return;
		}
		ARect bb = d.getBB();
		ARect pbb = parent.getBB();
		for (CompassDir c : CompassDir.values())
			mDist.put(c, pbb == null ? 0L : Math.max(0, edgeGap(bb, pbb, c)));
		for (Device s : parent.getChildren()) {
			if (s == d)
				continue;
			ARect sb = s.getBB();
			for (CompassDir c : CompassDir.values()) {
				Long gap = gap(bb, sb, c);
				if (gap != null && (!mNeighbor.containsKey(c) || gap < mDist.get(c))) {
					mDist.put(c, gap);
					mNeighbor.put(c, s);
				}
			}
		}
	}

	private static long edgeGap(ARect bb, ARect pbb, CompassDir c) {
		switch (c) {
		case E: return pbb.right() - bb.right();
		case W: return bb.left() - pbb.left();
		case N: return pbb.top() - bb.top();
		default: return bb.bottom() - pbb.bottom();
		}
	}

	//! the gap to sb when it lies in direction c of bb, else null
	private static Long gap(ARect bb, ARect sb, CompassDir c) {
		boolean overlapY = sb.bottom() < bb.top() && sb.top() > bb.bottom();
		boolean overlapX = sb.left() < bb.right() && sb.right() > bb.left();
		switch (c) {
		case E: return overlapY && sb.left() >= bb.right() ? sb.left() - bb.right() : null;
		case W: return overlapY && sb.right() <= bb.left() ? bb.left() - sb.right() : null;
		case N: return overlapX && sb.bottom() >= bb.top() ? sb.bottom() - bb.top() : null;
		default: return overlapX && sb.top() <= bb.bottom() ? bb.bottom() - sb.top() : null;
		}
	}

	//! the free distance in direction c
	public long getDist(CompassDir c) {
		Long d = mDist.get(c);
		return d == null ? 0 : d;
	}

	//! the nearest sibling in direction c, or null when the parent's edge is nearest
	public Device getNeighbor(CompassDir c) {
		return mNeighbor.get(c);
	}
}
