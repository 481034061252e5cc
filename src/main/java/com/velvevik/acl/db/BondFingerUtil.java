package com.velvevik.acl.db;

import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.orbit.DevicePath;

/**
 * Bond fingers: pins of the bond-to (package) template that a bond wire (a Wire of type BOND)
 * joins to a die pad. The wire's pin A is a wire-end pin whose instance on the bond-to device is
 * externally connected to the die pad; its pin B is the finger. A finger's ring, quadrant, metal
 * ring and grouping ("gravity": the finger an island of fingers gathers around) are soft fields
 * of the finger.
 */
public class BondFingerUtil {
	public static final String RING = "bf.ring";
	public static final String QUAD = "bf.quad";
	public static final String METAL = "bf.metal";
	public static final String GRAVITY = "bf.gravity";
	public static final String I_AM_GRAVITY = "bf.iAmGravity";
	public static final String FOLLOW_WIRE = "bf.followWire";

	private BondFingerUtil() {
	}

	//! a new finger pin named name in owner (on owner's unused net) with one port of pad at the origin
	public static PinTemplate create(String name, PadTemplate pad, DeviceTemplate owner) {
		PinTemplate bf = PinTemplate.create(owner.getNetUnused(), name, pad, 0, 0);
		bf.setType(PinTemplate.Type.BONDFINGERPAD);
		// the bonder maps nets and hangs wires on the finger of each instance of the owner
		bf.createPinInstances();
		return bf;
	}

	//! the bond wire ending at finger bf, or null
	public static Wire getWireBond(PinTemplate bf) {
		if (bf == null)
			return null;
		for (Wire w : bf.getRelated("Wire-pinB", Wire.class))
			if (w.getType() == Wire.Type.BOND)
				return w;
		return null;
	}

	//! the finger in template bondTo that a bond wire joins to the die pad, or null
	public static PinTemplate getConnectedBF(DeviceTemplate bondTo, PinInstance diePad) {
		if (diePad == null)
			return null;
		PinInstance wireEnd = diePad.getValue("externallyConnectedTo", PinInstance.class);
		if (wireEnd == null)
			return null;
		for (Wire w : wireEnd.getPinTemplate().getRelated("Wire-pinA", Wire.class)) {
			if (w.getType() != Wire.Type.BOND || (bondTo != null && w.getDeviceTemplate() != bondTo))
				continue;
			if (w.getPinB() != null)
				return w.getPinB().second;
		}
		return null;
	}

	//! the die pad the bond wire of finger bf (at bfPath) starts from, or null
	public static PinInstance getConnectedDiePad(DevicePath bfPath, PinTemplate bf) {
		Wire w = getWireBond(bf);
		if (w == null || w.getPinA() == null || w.getPinA().second == null)
			return null;
		PinInstance found = null;
		for (PinInstance wireEnd : w.getPinA().second.getPinInstances()) {
			PinInstance pad = wireEnd.getFirstExternallyConnected();
			if (pad == null)
				continue;
			if (bfPath == null || bfPath.isEmpty() || wireEnd.getDevice() == bfPath.getLast())
				return pad;
			if (found == null)
				found = pad;
		}
		return found;
	}

	//! some pin of t has a bond wire
	public static boolean hasBondFingers(DeviceTemplate t) {
		for (PinTemplate p : t.getPins())
			if (getWireBond(p) != null)
				return true;
		return false;
	}

	public static void setPersonality(PinTemplate bf, Personality p) {
		PersonalityMap.assignToPersonality(bf, p, false);
	}

	public static int getRing(PinTemplate bf) {
		Integer r = bf.getValue(RING, Integer.class);
		return r == null ? 0 : r;
	}

	public static void setRing(PinTemplate bf, int ring) {
		bf.setValue(RING, ring);
	}

	public static int getQuad(PinTemplate bf) {
		Integer q = bf.getValue(QUAD, Integer.class);
		return q == null ? 0 : q;
	}

	public static void setQuad(PinTemplate bf, int quad) {
		bf.setValue(QUAD, quad);
	}

	public static Metal getMetal(PinTemplate bf) {
		return bf.getValue(METAL, Metal.class);
	}

	public static void setMetal(PinTemplate bf, Metal m) {
		if (m == null)
			bf.unsetSoftValue(METAL);
		else
			bf.setValue(METAL, m);
	}

	public static boolean onMetal(PinTemplate bf) {
		return getMetal(bf) != null;
	}

	public static PinTemplate getGravity(PinTemplate bf) {
		return bf.getValue(GRAVITY, PinTemplate.class);
	}

	public static void setGravity(PinTemplate bf, PinTemplate gravity) {
		bf.setValue(GRAVITY, gravity);
	}

	public static boolean getIAmGravity(PinTemplate bf) {
		return Boolean.TRUE.equals(bf.getValue(I_AM_GRAVITY, Boolean.class));
	}

	public static void setIAmGravity(PinTemplate bf, boolean b) {
		bf.setValue(I_AM_GRAVITY, b);
	}

	public static boolean getFollowWire(PinTemplate bf) {
		return Boolean.TRUE.equals(bf.getValue(FOLLOW_WIRE, Boolean.class));
	}

	public static void setFollowWire(PinTemplate bf, boolean b) {
		bf.setValue(FOLLOW_WIRE, b);
	}
}
