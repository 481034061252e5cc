package com.velvevik.orbit.automation;

import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps bundles in step while pins are moved, added to or removed from floorplans: the bundle
 * connection (SchedConn) of a pin follows the pin, is added to the bundle of the pin's new
 * floorplan's interface, or is removed. Call startBundleMove, then the pin changes, then
 * endBundleMove, which renumbers the touched bundles and tells the bundle listeners.
 */
public class BundleMover {

	protected final Set<Bundle> mTouched = new LinkedHashSet<>();
	protected boolean mActive = false;

	public void startBundleMove() {
		mTouched.clear();
		mActive = true;
	}

	public void endBundleMove() {
		for (Bundle b : mTouched) {
			if (b.getDb() != null) {
				Bundle.fixUpBundle(b);
				b.update();
			}
		}
		if (!mTouched.isEmpty()) {
			Bundle.bundleChanged("BundleMover");
		}
		mTouched.clear();
		mActive = false;
	}

	/** Moves the bundle ends at the old pin (a pin at oldPath) to the new pin at newPath. */
	public void moveBundlePin(DevicePath oldPath, PinInstance oldPin, DevicePath newPath, PinInstance newPin) {
		HierPin from = new HierPin(oldPath, oldPin);
		PortTemplate port = newPin.getPinTemplate().getFirstPortTemplate();
		for (Bundle b : Bundle.bundlesUsingHierPin(from)) {
			Bundle.SwapInfo si = Bundle.deriveInvolved(b.getDb(), b, from, from);
			SchedConn sc = si.getSc1();
			DevicePath rel = newPath.getRelativePathFromAnchor(b.getTemplate());
			if (sc == null || rel == null || port == null) {
				continue;
			}
			if (Boolean.TRUE.equals(si.getFixedSideInvolved())) {
				sc.setPortA(rel, port);
			} else {
				sc.setPortB(rel, port);
			}
			mTouched.add(b);
		}
	}

	/** Removes the bundle connections that end at the pin. */
	public void removePinFromBundle(DevicePath path, PinInstance pin) {
		HierPin hp = new HierPin(path, pin);
		for (Bundle b : Bundle.bundlesUsingHierPin(hp)) {
			SchedConn sc = Bundle.deriveInvolved(b.getDb(), b, hp, hp).getSc1();
			if (sc != null) {
				sc.deleteFromDb();
				mTouched.add(b);
			}
		}
	}

	/**
	 * Adds a connection from the pin (its fixed end; the free end open) to the bundle of the
	 * floorplan's interface that is on the pin's path, when there is one and the pin is not in it.
	 */
	public void addPinToBundle(DevicePath path, PinInstance pin, Floorplan floorplan) {
		HierPin hp = new HierPin(path, pin);
		PortTemplate port = pin.getPinTemplate().getFirstPortTemplate();
		if (port == null || floorplan == null) {
			return;
		}
		for (Bundle b : pin.getDb().getObjects(Bundle.class)) {
			if (b.getInterface() == null || b.getInterface() != floorplan.getMyInterface()) {
				continue;
			}
			DevicePath rel = path.getRelativePathFromAnchor(b.getTemplate());
			if (rel == null) {
				continue;
			}
			if (Bundle.deriveInvolved(b.getDb(), b, hp, hp).getSc1() == null) {
				SchedConn sc = SchedConn.create(b, rel, port, null, null);
				Bundle.setInOrder(sc, b.getSchedConnCount() - 1);
				mTouched.add(b);
			}
			return;
		}
	}
}
