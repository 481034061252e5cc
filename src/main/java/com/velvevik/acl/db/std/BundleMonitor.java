package com.velvevik.acl.db.std;

import java.util.Set;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbMonitor;

/**
 * Keeps bundles consistent with the design: when a device that a bundle's connections start or
 * end in is moved, turned or mirrored, or when a pin they use is moved, the bundle's rake points
 * (laid out for the old pin positions) are dropped and the bundle listeners are told. The bundle
 * tools switch the monitor off while they move things themselves. Inactive during undo/redo.
 */
public class BundleMonitor extends DbMonitor {
	protected static final Set<String> DEVICE_FIELDS = Set.of("loc", "rotate", "mirror", "flipped");

	protected BundleMonitor() {
	}

	public static BundleMonitor init() {
		BundleMonitor m = new BundleMonitor();
		m.start();
		return m;
	}

	@Override
	protected void watch(Db db) {
		db.getDbClass(Device.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (skip(db) || !DEVICE_FIELDS.contains(change.getField().getName()))
					return;
				deviceChanged((Device) change.getDbObject());
			}
		}, DbClass.DbObjectEventType.getUpdated());
		db.getDbClass(PinTemplate.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (skip(db) || !"loc".equals(change.getField().getName()))
					return;
				pinChanged((PinTemplate) change.getDbObject());
			}
		}, DbClass.DbObjectEventType.getUpdated());
	}

	protected void deviceChanged(Device d) {
		for (Bundle b : d.getDb().getObjects(Bundle.class))
			if (b.getTemplate() == d.getParent() && uses(b, d))
				reset(b);
	}

	protected void pinChanged(PinTemplate p) {
		for (Bundle b : p.getDb().getObjects(Bundle.class))
			for (SchedConn sc : b.getSchedConn())
				if ((sc.getPortA() != null && sc.getPortA().getPinTemplate() == p)
						|| (sc.getPortB() != null && sc.getPortB().getPinTemplate() == p)) {
					reset(b);
					break;
				}
	}

	//! a connection of b starts or ends below device d
	protected static boolean uses(Bundle b, Device d) {
		for (SchedConn sc : b.getSchedConn()) {
			if (sc.getDevicePathA() != null && sc.getDevicePathA().contains(d))
				return true;
			if (sc.getDevicePathB() != null && sc.getDevicePathB().contains(d))
				return true;
		}
		return false;
	}

	protected static void reset(Bundle b) {
		if (b.getFixedRakePtsList() == null && b.getFreeRakePtsList() == null)
			return;
		b.setRakePts(null, null);
		Bundle.bundleChanged("monitor");
	}
}
