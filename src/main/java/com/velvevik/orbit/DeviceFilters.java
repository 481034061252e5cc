package com.velvevik.orbit;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;

/**
 * Filters for the devices offered in choosers and lists.
 */
public class DeviceFilters {

	@FunctionalInterface
	public interface DeviceFilter {
		boolean includeDevice(Device d);
	}

	private static boolean isType(Device d, DeviceTemplate.Type type) {
		return d != null && d.getTemplate() != null && d.getTemplate().getType() == type;
	}

	public static final DeviceFilter DEVICEFILTER_ALL = d -> true;

	//! devices whose template holds devices
	public static final DeviceFilter DEVICEFILTER_WITHCHILDREN = d -> d != null && d.hasChildren();

	public static final DeviceFilter FILTER_BUMP = d -> isType(d, DeviceTemplate.Type.BUMP);

	public static final DeviceFilter FILTER_PAD = d -> isType(d, DeviceTemplate.Type.PAD);

	//! devices that are not pin devices
	public static final DeviceFilter FILTER_NONPIN = d -> d != null && !d.isPin();

	//! substrate instances (dies, packages, boards …)
	public static final DeviceFilter FILTER_SUBSTRATE = d -> d != null && d.getIsSubstrate();

	private DeviceFilters() {
	}
}
