package com.velvevik.acl.db.std;

import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;

/**
 * Widths added on each side of a die template's boundary (the base of Scribe, SealRing and SiliconRemainder).
 * One of each kind per template.
 */
public abstract class DieMargins extends DbObject {

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mDeviceTemplate;
	@DbFieldDef.Hard
	protected long mNorth;
	@DbFieldDef.Hard
	protected long mSouth;
	@DbFieldDef.Hard
	protected long mEast;
	@DbFieldDef.Hard
	protected long mWest;

	protected DieMargins() {
	}

	protected DieMargins(DeviceTemplate dt, long north, long south, long east, long west) {
		mDeviceTemplate = dt;
		mNorth = north;
		mSouth = south;
		mEast = east;
		mWest = west;
	}

	//! deletes the template's old margins of this kind (if any) and adds the new ones
	protected static <T extends DieMargins> T replace(DieMargins old, T margins) {
		if (old != null) {
			old.deleteFromDb();
		}
		return margins.getDeviceTemplate().getDb().add(margins);
	}

	public DeviceTemplate getDeviceTemplate() {
		return mDeviceTemplate;
	}

	public long getNorth() {
		return mNorth;
	}

	public long getSouth() {
		return mSouth;
	}

	public long getEast() {
		return mEast;
	}

	public long getWest() {
		return mWest;
	}
}
