package com.velvevik.orbit.util;

import com.velvevik.acl.AValidator;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;

/**
 * Argument checks for objects seen at device paths. Each returns true, or throws
 * IllegalArgumentException when the arguments do not fit together (so it can stand in an assert).
 */
public class OrbitValidator extends AValidator {

	private OrbitValidator() {
	}

	private static boolean check(boolean ok, String fmt, Object... args) {
		if (!ok)
			throw new IllegalArgumentException(String.format(fmt, args));
		return true;
	}

	private static void validatePath(DevicePath path) {
		validateNotNull(path);
		check(path.isValid(), "Device path '%s' is not valid.", path);
	}

	//! the pin is a pin of the last device of the path
	public static boolean validateHierInst(DevicePath path, PinInstance pin) {
		validatePath(path);
		validateNotNull(pin);
		return check(!path.isEmpty() && pin.getDevice() == path.getLast(), "Pin '%s' is not on the device of path '%s'.",
				pin.getName(), path);
	}

	//! the pin template belongs to the template at the end of the path
	public static boolean validateHierInst(DevicePath path, PinTemplate pin) {
		validatePath(path);
		validateNotNull(pin);
		return check(pin.getDeviceTemplate() == path.getDeviceTemplate(),
				"Pin template '%s' is not in the template of path '%s'.", pin.getName(), path);
	}

	//! the port's pin belongs to the template at the end of the path
	public static boolean validateHierInst(DevicePath path, PortTemplate port) {
		validatePath(path);
		validateNotNull(port);
		return check(port.getDeviceTemplate() == path.getDeviceTemplate(),
				"Port '%s' is not in the template of path '%s'.", port, path);
	}

	//! the term (when given) belongs to the template
	public static boolean validateOwner(DeviceTemplate owner, Term term) {
		validateNotNull(owner);
		return check(term == null || term.getDeviceTemplate() == owner, "Term '%s' does not belong to '%s'.",
				term == null ? null : term.getName(), owner.getName());
	}
}
