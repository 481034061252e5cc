package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;

/**
 * A path of devices kept in the database: the template it starts in (the anchor) and the devices
 * from there down. There is one StoredPath per anchor and device list; get() finds or makes it.
 * Deleting a device on the path deletes the path.
 */
public class StoredPath extends DbObject {

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mAnchor;
	@DbFieldDef.Hard(key = true, owner = true)
	protected List<Device> mPath = new ArrayList<>();

	protected StoredPath() {
	}

	public StoredPath(DeviceTemplate anchor, List<Device> path) {
		mAnchor = anchor;
		mPath = new ArrayList<>(path);
	}

	/**
	 * The stored path of anchor and devices, created when missing.
	 */
	public static StoredPath get(DeviceTemplate anchor, List<Device> devices) {
		if (anchor == null || anchor.getDb() == null) {
			ALog.logError("A stored path needs the template it starts in.");
			return null;
		}
		Db db = anchor.getDb();
		DbClass dbc = db.getDbClass(StoredPath.class);
		List<Device> l = new ArrayList<>(devices);
		DbObject o = dbc.getInstanceByKey(new Object[] {anchor, l});
		if (o != null) {
			return (StoredPath) o;
		}
		return db.add(new StoredPath(anchor, l));
	}

	/**
	 * The stored form of path (anchored at the template holding its first device).
	 */
	public static StoredPath get(DevicePath path) {
		List<Device> l = new ArrayList<>();
		for (int i = 0; i < path.size(); i++) {
			l.add(path.get(i));
		}
		return get(path.getRoot(), l);
	}

	/**
	 * The path of the one device, anchored at its parent template.
	 */
	public static StoredPath get(Device d) {
		return get(d.getParent(), Collections.singletonList(d));
	}

	/**
	 * The empty path at template anchor.
	 */
	public static StoredPath get(DeviceTemplate anchor) {
		return get(anchor, Collections.emptyList());
	}

	/**
	 * The part of path below anchor (a template on the path), stored; null when anchor is not on
	 * the path.
	 */
	public static StoredPath getRelativeFromAnchor(DevicePath path, DeviceTemplate anchor) {
		DevicePath rel = path.getRelativePathFromAnchor(anchor);
		if (rel == null) {
			return null;
		}
		List<Device> l = new ArrayList<>();
		for (int i = 0; i < rel.size(); i++) {
			l.add(rel.get(i));
		}
		return get(anchor, l);
	}

	public DeviceTemplate getAnchor() {
		return mAnchor;
	}

	public List<Device> getPath() {
		return Collections.unmodifiableList(mPath);
	}

	public int getLength() {
		return mPath.size();
	}

	public DeviceTemplate getRootTemplate() {
		return mAnchor;
	}

	/**
	 * The last device of the path, or null for an empty path.
	 */
	public Device getDevice() {
		return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
	}

	public DevicePath getDevicePath() {
		DevicePath p = new DevicePath(mAnchor);
		for (Device d : mPath) {
			p.add(d);
		}
		return p;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(mAnchor == null ? "" : mAnchor.getName());
		for (Device d : mPath) {
			sb.append('/').append(d.getName());
		}
		return sb.toString();
	}
}
