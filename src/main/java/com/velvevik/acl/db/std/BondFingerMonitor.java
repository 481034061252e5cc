package com.velvevik.acl.db.std;

import com.velvevik.acl.db.BondFingerUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbMonitor;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;

/**
 * Keeps bond wires and their fingers together: when a finger moves, its bond wire's finger end
 * moves with it; when a bond wire's path changes, a finger set to follow the wire turns to the
 * wire's angle (as the wire bonder places it). Inactive during undo/redo, which restores both.
 */
public class BondFingerMonitor extends DbMonitor {
	protected boolean mUpdating;

	protected BondFingerMonitor() {
	}

	public static BondFingerMonitor init() {
		BondFingerMonitor m = new BondFingerMonitor();
		m.start();
		return m;
	}

	@Override
	protected void watch(Db db) {
		db.getDbClass(PinTemplate.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (skip(db) || !"loc".equals(change.getField().getName()))
					return;
				fingerMoved((PinTemplate) change.getDbObject());
			}
		}, DbClass.DbObjectEventType.getUpdated());
		db.getDbClass(Wire.class).addObjectListener(new DbClass.DbObjectAdapter() {
			@Override
			public void changedObject(DbClass.ObjectChange change) {
				if (skip(db) || !"path".equals(change.getField().getName()))
					return;
				wireChanged((Wire) change.getDbObject());
			}
		}, DbClass.DbObjectEventType.getUpdated());
	}

	@Override
	protected boolean skip(Db db) {
		return super.skip(db) || mUpdating;
	}

	protected void fingerMoved(PinTemplate bf) {
		Wire w = BondFingerUtil.getWireBond(bf);
		APoint2D loc = bf.getLoc();
		if (w == null || w.getPath() == null || loc == null || loc.equals(w.getPath().getLastPoint()))
			return;
		APath p = new APath(w.getPath());
		p.setLast(new APoint2D(loc));
		mUpdating = true;
		try {
			w.setPath(p);
			turn(bf, p);
		} finally {
			mUpdating = false;
		}
	}

	protected void wireChanged(Wire w) {
		if (w.getType() != Wire.Type.BOND || w.getPinB() == null || w.getPath() == null)
			return;
		PinTemplate bf = w.getPinB().second;
		if (bf == null)
			return;
		mUpdating = true;
		try {
			turn(bf, w.getPath());
		} finally {
			mUpdating = false;
		}
	}

	//! a following finger takes the rotation of the wire from die to finger (0 = north-bound)
	protected static void turn(PinTemplate bf, APath wirePath) {
		if (!BondFingerUtil.getFollowWire(bf) || wirePath.getPointCount() < 2)
			return;
		ALine line = new ALine(wirePath.getFirstPoint(), wirePath.getLastPoint());
		float rot = (float) ((450 - line.getAngle()) % 360);
		if (rot != bf.getRotate())
			bf.setRotate(rot);
	}
}
