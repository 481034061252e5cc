package com.velvevik.orbit.db;

import com.velvevik.acl.AUtil;

import java.util.LinkedHashSet;
import java.util.Set;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbMonitor;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;

/**
 * Keeps the placement area of an interface (a DEVICE personality whose area is managed by its
 * device, Constraint.DEVICE_MANAGED, as the IO view makes them) on its holder device: when the
 * holder device (the device the personality's parent path ends at) is placed, moved, turned or
 * mirrored, or a device inside it is added, moved or removed, and when the personality gets its
 * holder, the personality's PLACE_AREA becomes the holder's box in the coordinates of the
 * personality's template. Not during undo/redo or while a design is read.
 */
public class InterfaceDeviceMonitor extends DbMonitor {
	protected static final Set<String> DEVICE_FIELDS = Set.of("loc", "rotate", "mirror", "flipped", "parent",
			"template");

	protected static InterfaceDeviceMonitor sMonitor;

	protected InterfaceDeviceMonitor() {
	}

	public static synchronized InterfaceDeviceMonitor init() {
		if (sMonitor != null)
			return sMonitor;
		InterfaceDeviceMonitor m = new InterfaceDeviceMonitor();
		m.start();
		sMonitor = m;
		return m;
	}

	public static InterfaceDeviceMonitor getMonitor() {
		return sMonitor;
	}

	@Override
	protected void watch(Db db) {
		db.getDbClass(Device.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void addedObject(DbClass.ObjectAdd add) {
				if (!skip(db))
					deviceChanged((Device) add.getDbObject(), null);
			}

			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (skip(db) || !DEVICE_FIELDS.contains(change.getField().getName()))
					return;
				Object old = change.getOldValue();
				deviceChanged((Device) change.getDbObject(),
						"parent".equals(change.getField().getName()) && old instanceof DeviceTemplate
								? (DeviceTemplate) old : null);
			}

			@Override
			public void removedObject(DbClass.ObjectRemove remove) {
				if (!skip(db))
					deviceChanged((Device) remove.getDbObject(), null);
			}
		}, DbClass.DbObjectEventType.getUpdated());
		db.getDbClass(Personality.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (skip(db) || !"parentPath".equals(change.getField().getName()))
					return;
				Personality p = (Personality) change.getDbObject();
				if (isManaged(p))
					update(p);
			}
		}, DbClass.DbObjectEventType.getUpdated());
	}

	@Override
	protected boolean skip(Db db) {
		return super.skip(db) || db.getActiveLoader() != null;
	}

	//! updates the interfaces whose holder is d, or holds d (or held it, in oldParent)
	protected void deviceChanged(Device d, DeviceTemplate oldParent) {
		Set<Device> holders = new LinkedHashSet<>();
		holders.add(d);
		for (DeviceTemplate t : new DeviceTemplate[] {d.getParent(), oldParent})
			if (t != null && t.getDb() != null)
				holders.addAll(AUtil.arrayList(t.getDeviceInstances()));
		Set<Personality> todo = new LinkedHashSet<>();
		for (Device h : holders) {
			if (h.getDb() == null)
				continue;
			for (StoredPath sp : h.getRelated("StoredPath-path", StoredPath.class))
				for (Personality p : sp.getRelated("Personality-parentPath", Personality.class))
					if (getHolder(p) == h && isManaged(p))
						todo.add(p);
		}
		for (Personality p : todo)
			update(p);
	}

	//! a DEVICE personality with a holder device that manages its area
	public static boolean isManaged(Personality p) {
		if (p.getType() != Personality.Type.DEVICE || p.getParentDevicePath() == null || p.getDb() == null)
			return false;
		Boolean dm = Constraint.getValue(p.getDb(), p, Constraint.DEVICE_MANAGED);
		return dm != null && dm;
	}

	//! the holder device of the interface (the last device of its parent path), or null
	public static Device getHolder(Personality p) {
		DevicePath pp = p.getParentDevicePath();
		if (pp == null || pp.isEmpty())
			return null;
		Device d = pp.getLast();
		return d.getDb() == null ? null : d;
	}

	/**
	 * Sets the interface's PLACE_AREA to its holder's box in the coordinates of the personality's
	 * template (unchanged when it is that already); returns the area, or null without a holder.
	 */
	public static ARect update(Personality p) {
		DevicePath pp = p.getParentDevicePath();
		Device holder = getHolder(p);
		if (holder == null)
			return null;
		DevicePath rel = pp.getRelativePathFromAnchor(p.getOwner());
		if (rel == null || rel.isEmpty())
			rel = pp;
		DevicePath above = rel.getParent();
		ARect area = holder.getBB();
		if (above != null && !above.isEmpty())
			area = area.transform(above.getTransform()).getBounds();
		ARect old = Constraint.getValue(p.getDb(), p, Constraint.PLACE_AREA);
		if (!area.equals(old))
			Constraint.getOrCreate(p, Constraint.PLACE_AREA, area);
		return area;
	}
}
