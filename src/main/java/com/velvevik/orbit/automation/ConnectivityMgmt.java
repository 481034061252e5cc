package com.velvevik.orbit.automation;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;

import java.util.EnumSet;
import java.util.Set;

/**
 * Connectivity helpers: which pins connect a substrate to the outside, and taking a pin off its
 * net.
 */
public class ConnectivityMgmt {

	/** Pin types that make contact with another substrate (bumps, balls, bond pads, contacts). */
	protected static final Set<PinTemplate.Type> EXTERNAL_TYPES = EnumSet.of(PinTemplate.Type.BUMPPAD,
			PinTemplate.Type.BALLPAD, PinTemplate.Type.WIREBONDPAD, PinTemplate.Type.BONDFINGERPAD,
			PinTemplate.Type.CONTACT, PinTemplate.Type.TSV);

	private ConnectivityMgmt() {
	}

	public static boolean isExternalPin(PinTemplate pin) {
		return pin != null && EXTERNAL_TYPES.contains(pin.getType());
	}

	/**
	 * Puts the pin on its template's unused net. The net it leaves, when no pin and no child net
	 * is left on it, is also unmapped from its parent net in the device at the end of path.
	 */
	public static void unHookPin(DevicePath path, PinTemplate pin) {
		if (pin == null) {
			return;
		}
		DeviceTemplate dt = pin.getDeviceTemplate();
		Net old = pin.getNet();
		Net unused = dt.getNetUnused();
		if (old == unused) {
			return;
		}
		pin.setNet(unused);
		Device d = path == null || path.isEmpty() ? null : path.getLast();
		if (old != null && d != null && d.getTemplate() == dt && AUtil.count(old.getPinTemplates()) == 0
				&& AUtil.count(NetMap.getChildNets(old)) == 0) {
			NetMap.unmap(d, old);
		}
	}
}
