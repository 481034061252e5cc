package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;

/**
 * Maps a contact template (e.g. an interposer's contact device) to the reference template it
 * connects to. The map owns a copy device: an instance of the reference template placed inside
 * the contact template, which the contact tools align and give contact layers.
 */
public class DeviceMap extends DbObject {

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mContact;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mReference;
	@DbFieldDef.Hard
	protected Device mReferDevice;
	@DbFieldDef.Hard
	protected Device mCopyDevice;

	protected DeviceMap() {
	}

	public DeviceMap(DeviceTemplate contact, DeviceTemplate reference, Device referDevice, Device copyDevice) {
		mContact = contact;
		mReference = reference;
		mReferDevice = referDevice;
		mCopyDevice = copyDevice;
	}

	/**
	 * Maps the template keyed contactKey to the template keyed referenceKey, recording the device
	 * keyed referDeviceKey, and places a copy of the reference template in the contact template.
	 * Null when a template is missing or the map exists.
	 */
	public static DeviceMap create(Db db, String contactKey, String referenceKey, String referDeviceKey) {
		DeviceTemplate contact = db.getByKeyStr(DeviceTemplate.class, contactKey);
		DeviceTemplate reference = db.getByKeyStr(DeviceTemplate.class, referenceKey);
		Device referDevice = referDeviceKey == null ? null : db.getByKeyStr(Device.class, referDeviceKey);
		if (contact == null || reference == null) {
			ALog.logError("Template '%s' or '%s' not found, no device map created.", contactKey, referenceKey);
			return null;
		}
		if (get(db, contact, reference) != null) {
			ALog.logError("Template '%s' is already mapped to '%s'.", contact.getName(), reference.getName());
			return null;
		}
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Create Device Map")) {
			Device copy = Device.create(db, Device.getUniqueName(contact, reference.getName()), reference, contact);
			if (copy == null) {
				t.cancel();
				return null;
			}
			return db.add(new DeviceMap(contact, reference, referDevice, copy));
		}
	}

	public static DeviceMap get(Db db, DeviceTemplate contact, DeviceTemplate reference) {
		return db.getByKeyStr(DeviceMap.class, contact.getKeyStr() + PrimaryKey.KEY_SEP + reference.getKeyStr());
	}

	/** The maps whose contact template is dt. */
	public static List<DeviceMap> get(DeviceTemplate dt) {
		List<DeviceMap> l = new ArrayList<>();
		if (dt != null) {
			AUtil.addAll(l, dt.getRelated("DeviceMap-contact", DeviceMap.class));
		}
		return l;
	}

	/** Deletes the map of the templates keyed contactKey and referenceKey; false when there is none. */
	public static boolean delete(Db db, String contactKey, String referenceKey) {
		DeviceTemplate contact = db.getByKeyStr(DeviceTemplate.class, contactKey);
		DeviceTemplate reference = db.getByKeyStr(DeviceTemplate.class, referenceKey);
		DeviceMap dm = contact == null || reference == null ? null : get(db, contact, reference);
		if (dm == null) {
			return false;
		}
		dm.deleteFromDb();
		return true;
	}

	public static void deleteAll(Db db) {
		for (DeviceMap dm : db.getObjects(DeviceMap.class)) {
			if (dm.getDb() != null) {
				dm.deleteFromDb();
			}
		}
	}

	/** Deletes the map with its copy device. */
	@Override
	public boolean deleteFromDb() {
		Device copy = mCopyDevice;
		boolean removed = super.deleteFromDb();
		if (copy != null && copy.getDb() != null) {
			copy.deleteFromDb();
		}
		return removed;
	}

	public DeviceTemplate getContact() {
		return mContact;
	}

	public DeviceTemplate getReference() {
		return mReference;
	}

	public Device getReferDevice() {
		return mReferDevice;
	}

	public Device getCopyDevice() {
		return mCopyDevice;
	}
}
