package com.velvevik.acl.db.std;

import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;

/**
 * The silicon left around a die after sawing: the extra width on each side. One per template.
 */
public class SiliconRemainder extends DbObject {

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

	protected SiliconRemainder() {
	}

	public SiliconRemainder(DeviceTemplate dt, long north, long south, long east, long west) {
		mDeviceTemplate = dt;
		mNorth = north;
		mSouth = south;
		mEast = east;
		mWest = west;
	}

	/** Replaces the template's SiliconRemainder (if any) by one with these widths. */
	public static SiliconRemainder create(DeviceTemplate dt, long north, long south, long east, long west) {
		SiliconRemainder old = dt.getSiliconRemainder();
		if (old != null) {
			old.deleteFromDb();
		}
		return dt.getDb().add(new SiliconRemainder(dt, north, south, east, west));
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
