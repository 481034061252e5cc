package com.velvevik.orbit;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * The point of an object that coordinates are given for: its origin, a corner or the center of its
 * placed box, or a point the user types. getRefX/getRefY are the offset from the object's origin to
 * that point (in the parent's coordinates); toRefX/toRefY turn a coordinate of the reference point
 * back into the origin coordinate.
 */
public class ReferencePoint {

	public enum Reference {
		ORIG("Origin"),
		LL("Lower Left"),
		LR("Lower Right"),
		UL("Upper Left"),
		UR("Upper Right"),
		CENTER("Center"),
		XY("X/Y");

		private final String mDesc;

		Reference(String desc) {
			mDesc = desc;
		}

		public String getDesc() {
			return mDesc;
		}

		@Override
		public String toString() {
			return mDesc;
		}
	}

	protected Reference mRef = Reference.ORIG;
	protected DbObject mDbObj;
	protected APoint2D mRefPoint = new APoint2D();

	public ReferencePoint() {
	}

	public Reference getRef() {
		return mRef;
	}

	public void setRef(Reference ref) {
		mRef = ref == null ? Reference.ORIG : ref;
	}

	public void setDbObj(DbObject obj) {
		mDbObj = obj;
	}

	public void setDbObj(Device d) {
		mDbObj = d;
	}

	//! the offset used by the XY reference
	public void setRefPoint(APoint2D p) {
		mRefPoint = p == null ? new APoint2D() : new APoint2D(p);
	}

	private APoint2D getOffset() {
		if (mRef == Reference.XY)
			return mRefPoint;
		if (mRef == Reference.ORIG || mDbObj == null)
			return new APoint2D();
		ARect bb;
		APoint2D origin;
		if (mDbObj instanceof Device) {
			Device d = (Device) mDbObj;
			bb = d.getBB();
			origin = d.getLoc();
		} else if (mDbObj instanceof PinTemplate) {
			PinTemplate pt = (PinTemplate) mDbObj;
			bb = pt.getBounds();
			origin = pt.getLoc();
		} else {
			return new APoint2D();
		}
		if (bb == null || origin == null)
			return new APoint2D();
		APoint2D p;
		switch (mRef) {
		case LL: p = new APoint2D(bb.left(), bb.bottom()); break;
		case LR: p = new APoint2D(bb.right(), bb.bottom()); break;
		case UL: p = new APoint2D(bb.left(), bb.top()); break;
		case UR: p = new APoint2D(bb.right(), bb.top()); break;
		case CENTER: p = bb.center(); break;
		default: p = origin; break;
		}
		return p.sub(origin);
	}

	public long getRefX() {
		return getOffset().getX();
	}

	public long getRefY() {
		return getOffset().getY();
	}

	//! the origin x for a reference point at x
	public long toRefX(long x) {
		return x - getRefX();
	}

	public long toRefX(Long x) {
		return toRefX(x == null ? 0L : x.longValue());
	}

	public long toRefY(long y) {
		return y - getRefY();
	}

	public long toRefY(Long y) {
		return toRefY(y == null ? 0L : y.longValue());
	}
}
