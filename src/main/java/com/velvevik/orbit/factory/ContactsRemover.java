/*
 * Removes one side of a contact layer: either the pins it maps on side A or B, or the device on
 * that side together with the contact. The side is fixed at construction in mIsDeleteDevPathA and
 * mDeleteDevPath, which every later step reads. deleteContactDevice first rebuilds the design: for
 * each full contact path pair it copies a device into the parent on the chosen side, remaps its
 * nets and may recreate a contact layer. Only then does it delete this contact layer and the
 * chosen device.
 */
package com.velvevik.orbit.factory;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.util.OrbitValidator;

import java.awt.geom.AffineTransform;

public class ContactsRemover {
	private Db mDb;
	private ContactLayer mContactLayer;
	private boolean mIsDeleteDevPathA;
	private DevicePath mDeleteDevPath;

	public ContactsRemover(Db db, String contactLayerKeyStr,
			boolean isDeleteDevPathA) {
		this(db, (ContactLayer) db.getByKeyStr(ContactLayer.class,
				contactLayerKeyStr), isDeleteDevPathA);
	}

	public ContactsRemover(Db db, ContactLayer contactLayer,
			boolean isDeleteDevPathA) {
		this.mDb = db;
		this.mContactLayer = contactLayer;
		this.mIsDeleteDevPathA = isDeleteDevPathA;
		// Side A or B is resolved once here, so the removed template stays known even after the
		// contact layer is deleted.
		this.mDeleteDevPath = isDeleteDevPathA ? contactLayer.getDevicePathA()
				: contactLayer.getDevicePathB();
	}

	public void deleteContactPins() {
		for (PinMap pinMap : AUtil.arrayList(PinMap.get(mContactLayer))) {
			// Deleting one pin device can invalidate other pin maps of the same pin, so each map
			// is rechecked before use.
			if (!pinMap.isValid()) { // already deleted through another pin map
										// of the same pin
				continue;
			}
			if (mIsDeleteDevPathA) {
				deletePin(pinMap.getPinAPath(), pinMap.getPinA());
			} else {
				deletePin(pinMap.getPinBPath(), pinMap.getPinB());
			}
		}
		// Pin maps left invalid by the deletions above are purged in one pass at the end.
		PinMap.deleteInvalid(mDb);
	}

	private void deletePin(DevicePath pinPath, PinTemplate pin) {
		assert OrbitValidator.validateHierInst(pinPath, pin);
		// A valid path ending at a pin removes that device instance; otherwise the pin template
		// itself is removed.
		if (pinPath != null && pinPath.isValid() && pinPath.isPin()) {
			pinPath.getDevice().deleteFromDb();
		} else {
			pin.deleteFromDb();
		}
	}

	// delete devicePathA if mIsDeleteDevPathA else delete devicePathB
	public void deleteContactDevice() {
		// The design must be rebuilt while the contact layer and the device to delete still exist,
		// since updateDesign reads both.
		updateDesign();
		deleteDevice();
	}

	private void updateDesign() {
		mContactLayer.getContactFullPaths().stream().forEach(fullPaths -> {
			updateDesign(fullPaths.getFirst(), fullPaths.getSecond());
		});
		mContactLayer.deleteFromDb();
	}

	private void updateDesign(DevicePath devPathA, DevicePath devPathB) {
		boolean createNewContactLayer = false;
		if (mIsDeleteDevPathA) {
			DevicePath parentDevPathA = devPathA.getParent();
			DevicePath parentSubstratePath = parentDevPathA.pathToSubstrate();
			// A new contact layer is only made when the parent resolves to the same substrate path
			// as the child, so the contact stays on one substrate.
			if (parentSubstratePath != null
					&& parentSubstratePath.equals(devPathA.pathToSubstrate())) {
				createNewContactLayer = true;
			}
			devPathA = parentDevPathA;
		} else {
			DevicePath parentDevPathB = devPathB.getParent();
			DevicePath parentSubstratePath = parentDevPathB.pathToSubstrate();
			if (parentSubstratePath != null
					&& parentSubstratePath.equals(devPathB.pathToSubstrate())) {
				createNewContactLayer = true;
			}
			devPathB = parentDevPathB;
		}

		// Both paths now point one level up on the removed side; if the other side contains the
		// template being deleted, its device is copied under that parent instead of just
		// reconnecting.
		if (!mIsDeleteDevPathA
				&& devPathA.containsDeviceTemplate(mDeleteDevPath
						.getDeviceTemplate())) {
			updateDesign(devPathA, devPathB, true, createNewContactLayer);
		} else if (mIsDeleteDevPathA
				&& devPathB.containsDeviceTemplate(mDeleteDevPath
						.getDeviceTemplate())) {
			updateDesign(devPathB, devPathA, false, createNewContactLayer);
		} else {
			if (createNewContactLayer) {
				Layer layerA = mContactLayer.getContactLayerA();
				Layer layerB = mContactLayer.getContactLayerB();
				ContactLayer.create(devPathA, layerA, devPathB, layerB);
			}
		}
	}

	private void updateDesign(DevicePath fromDevPath,
			DevicePath toParentDevPath, boolean isUpdateDevPathA,
			boolean createNewContactLayer) {
		DevicePath newDevPath = copyDev(fromDevPath, toParentDevPath);
		updateNetMaps(fromDevPath, toParentDevPath.getDeviceTemplate(),
				newDevPath.getDevice());
		if (createNewContactLayer) {
			updateContactLayer(newDevPath, toParentDevPath, isUpdateDevPathA);
		}
	}

	private DevicePath copyDev(DevicePath fromDevPath,
			DevicePath toParentDevPath) {
		DeviceTemplate toParentDevT = toParentDevPath.getDeviceTemplate();

		Device fromDev = fromDevPath.getDevice();
		Device curChildWithName = toParentDevT.getChild(fromDev.getName());
		// A same-named child that is an instance of the template being deleted gets the suffix
		// "_removing", so the copy keeps its name without clashing.
		if (curChildWithName != null
				&& curChildWithName.getTemplate() == mDeleteDevPath
						.getDeviceTemplate()) {
			curChildWithName.setName(String.format("%s_removing",
					curChildWithName.getName()));
		}
		Device newDev = fromDevPath.getDevice().copyTo(toParentDevT, false);
		newDev.setLoc(getNewDevLoc(fromDevPath, toParentDevPath));
		newDev.setRotate(getNewDevRot(fromDevPath, toParentDevPath));
		newDev.setMirror(getNewDevMirror(fromDevPath, toParentDevPath));
		return new DevicePath(toParentDevPath, newDev);
	}

	private APoint2D getNewDevLoc(DevicePath fromDevPath, DevicePath toDevPath) {
		APoint2D oldLoc = fromDevPath.getLoc();
		// The inverse transform maps the old absolute location into the new parent's coordinates.
		AffineTransform trans2NewParent = toDevPath.getInverseTransform();
		return oldLoc.transform(trans2NewParent);
	}

	private float getNewDevRot(DevicePath fromDevPath, DevicePath toDevPath) {
		float oldRot = fromDevPath.getRot();
		// Rotation becomes relative to the new parent, e.g. 270 - 90 = 180; Java's % keeps the
		// sign, so 90 - 270 gives -180.
		return (oldRot - toDevPath.getRot()) % 360.0f;
	}

	private boolean getNewDevMirror(DevicePath fromDevPath,
			DevicePath toParentDevPath) {
		// XOR cancels a mirror already applied by the parent, e.g. mirrored child under mirrored
		// parent gives false.
		return fromDevPath.getMirror() ^ toParentDevPath.getMirror();
	}

	private void updateNetMaps(DevicePath fromDevPath,
			DeviceTemplate newParentDevT, Device newDev) {
		for (Net net : fromDevPath.getDeviceTemplate().getNets()) {
			Net rootNet = NetMap.getNetAt(net, fromDevPath, newParentDevT);
			// Only nets that resolve to a net owned by the new parent can be mapped to the copied
			// device.
			if (rootNet.getDeviceTemplate() == newParentDevT) {
				NetMap.mapChildNet(newDev, net, rootNet);
			}
		}
	}

	private void updateContactLayer(DevicePath newDevPath,
			DevicePath toParentDevPath, boolean isUpdateDevPathA) {
		DevicePath devPathA = isUpdateDevPathA ? newDevPath : toParentDevPath;
		DevicePath devPathB = isUpdateDevPathA ? toParentDevPath : newDevPath;
		Layer layerA = mContactLayer.getContactLayerA();
		Layer layerB = mContactLayer.getContactLayerB();
		ContactLayer.create(devPathA, layerA, devPathB, layerB);
	}

	private void deleteDevice() {
		// An empty path means the template itself is removed: all its instances go, and the
		// template only when it was created as an ORBITIO_CONTACT.
		if (mDeleteDevPath.isEmpty()) {
			DeviceTemplate deleteDevT = mDeleteDevPath.getDeviceTemplate();
			deleteDevT.deleteAllTemplateInsts();
			if (deleteDevT.getSourceType() == DeviceTemplate.SourceType.ORBITIO_CONTACT) {
				deleteDevT.deleteFromDb();
			}
		} else {
			mDeleteDevPath.getDevice().deleteFromDb();
		}
	}
}
