package com.velvevik.acl.db;

import java.util.regex.Pattern;

import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.orbit.DevicePath;

/**
 * Tells power and ground nets from signals: by the net's use, else by the use of the net it maps
 * to at the top of path, else by a NET personality marked IS_POWER holding either, else by the
 * usual supply names (VDD…, VCC…, PWR…, VSS…, GND…).
 */
public class NetClassifier {
	protected static final Pattern GROUND_NAME = Pattern.compile("(?i)^(gnd|vss|agnd|dgnd|avss|dvss).*");
	protected static final Pattern POWER_NAME = Pattern.compile("(?i)^(vdd|vcc|pwr|avdd|dvdd|vddq|vpp).*");

	private NetClassifier() {
	}

	protected static Net top(Net net, DevicePath path) {
		Net t = (path == null) ? null : NetMap.getTopmostNet(net, path);
		return t == null ? net : t;
	}

	public static boolean isGroundNet(Net net, DevicePath path) {
		if (net == null)
			return false;
		Net t = top(net, path);
		if (net.getUse() == Net.Use.GROUND || t.getUse() == Net.Use.GROUND)
			return true;
		if (net.getUse() == Net.Use.POWER || t.getUse() == Net.Use.POWER)
			return false;
		return GROUND_NAME.matcher(net.getName()).matches() || GROUND_NAME.matcher(t.getName()).matches();
	}

	public static boolean isPowerGroundNet(Net net, DevicePath path) {
		if (net == null || net.isUnused())
			return false;
		Net t = top(net, path);
		for (Net n : new Net[] {net, t}) {
			if (n.getUse() == Net.Use.POWER || n.getUse() == Net.Use.GROUND)
				return true;
			boolean power = PersonalityMap.getPersonalityMaps(n).map(PersonalityMap::getPersonality)
					.filter(p -> p.getType() == Personality.Type.NET)
					.anyMatch(p -> Boolean.TRUE.equals(Constraint.getValue(n.getDb(), p, Constraint.IS_POWER)));
			if (power)
				return true;
		}
		for (Net n : new Net[] {net, t})
			if (GROUND_NAME.matcher(n.getName()).matches() || POWER_NAME.matcher(n.getName()).matches())
				return true;
		return false;
	}
}
