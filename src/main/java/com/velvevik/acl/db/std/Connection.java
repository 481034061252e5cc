package com.velvevik.acl.db.std;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.ABezierCurve;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

/**
 * A connection (a fly line) to be made between two pin instances, each with the path from the
 * design to its device. A dynamic connection is not stored: it follows a moving end (A), placed
 * by the transform set with setDynamictransform.
 */
public class Connection extends DbObject {

	//! where the moving ends of dynamic connections are shown
	protected static AffineTransform sDynamicTransform;

	@DbFieldDef.Hard(owner = true)
	protected PinInstance mPinA;
	@DbFieldDef.Hard(owner = true)
	protected StoredPath mPathA;
	@DbFieldDef.Hard(owner = true)
	protected PinInstance mPinB;
	@DbFieldDef.Hard(owner = true)
	protected StoredPath mPathB;
	@DbFieldDef.Hard(persist = false)
	protected boolean mDynamic;

	//! the ends as given (a dynamic connection is never in the Db)
	protected transient HierPin mHierA;
	protected transient HierPin mHierB;

	protected Connection() {
	}

	public Connection(HierPin a, HierPin b, boolean dynamic) {
		mHierA = a;
		mHierB = b;
		mDynamic = dynamic;
		mPinA = a.getPin();
		mPinB = b.getPin();
		if (!dynamic) {
			mPathA = StoredPath.get(a.getPath());
			mPathB = StoredPath.get(b.getPath());
		}
	}

	public static Connection create(Db db, HierPin a, HierPin b) {
		return db.add(new Connection(a, b, false));
	}

	/**
	 * Deletes every connection of the design.
	 */
	public static void removeAll(Db db) {
		for (Connection c : db.getObjects(Connection.class)) {
			c.deleteFromDb();
		}
	}

	/**
	 * Where the moving end of dynamic connections is shown: their pin's world location through
	 * this transform.
	 */
	public static void setDynamictransform(AffineTransform t) {
		sDynamicTransform = t;
	}

	// ---- ends

	/**
	 * End A: its pin instance with the path to the pin's device.
	 */
	public HierPin getDPPA() {
		return end(mHierA, mPathA, mPinA);
	}

	public HierPin getDPPB() {
		return end(mHierB, mPathB, mPinB);
	}

	protected static HierPin end(HierPin given, StoredPath sp, PinInstance pin) {
		if (sp != null && sp.getDb() != null) {
			return new HierPin(sp.getDevicePath(), pin);
		}
		return given != null ? given : new HierPin(new DevicePath(), pin);
	}

	public APair<HierPin, HierPin> getPins() {
		return APair.create(getDPPA(), getDPPB());
	}

	public PinInstance getPortA() {
		return mPinA;
	}

	public PinInstance getPortB() {
		return mPinB;
	}

	public DevicePath getPathA() {
		return getDPPA().getPath();
	}

	public DevicePath getPathB() {
		return getDPPB().getPath();
	}

	public Net getNet() {
		return mPinA == null ? null : mPinA.getNet();
	}

	// ---- geometry

	public ALine getLine() {
		APoint2D a = getDPPA().getWorldLoc();
		if (mDynamic && sDynamicTransform != null) {
			a = a.transform(sDynamicTransform);
		}
		return new ALine(a, getDPPB().getWorldLoc());
	}

	public ARect getRect() {
		ALine l = getLine();
		return new ARect(l.getP0(), l.getP1()).normalize();
	}

	public ARect getBounds() {
		return getRect();
	}

	/**
	 * The line as a curve bowed to the side, its control points at a third and two thirds of
	 * the way, offset by a quarter of its length.
	 */
	public ABezierCurve getBezierCurve() {
		ALine l = getLine();
		APoint2D p0 = l.getP0();
		APoint2D p1 = l.getP1();
		long dx = p1.getX() - p0.getX();
		long dy = p1.getY() - p0.getY();
		APoint2D n = new APoint2D(-dy / 4, dx / 4);
		APoint2D c1 = new APoint2D(p0.getX() + dx / 3 + n.getX(), p0.getY() + dy / 3 + n.getY());
		APoint2D c2 = new APoint2D(p0.getX() + 2 * dx / 3 + n.getX(), p0.getY() + 2 * dy / 3 + n.getY());
		return new ABezierCurve(p0, c1, c2, p1);
	}

	// ---- drivers

	protected static boolean isDriver(HierPin hp) {
		return hp != null && hp.getPin() != null && hp.getPin().getDevice().isDriver();
	}

	protected static boolean under(HierPin hp, DevicePath ref) {
		return ref == null || ref.isEmpty() || ref.contains(hp.getPath());
	}

	/**
	 * The end on a driver device (below ref when given), or null.
	 */
	public HierPin getDriverEnd(DevicePath ref) {
		HierPin[] ends = getDriverAndOther(ref);
		return ends == null ? null : ends[0];
	}

	//! {driver end, other end}, or null without a driver end
	protected HierPin[] getDriverAndOther(DevicePath ref) {
		HierPin a = getDPPA();
		HierPin b = getDPPB();
		if (isDriver(a) && under(a, ref)) {
			return new HierPin[] {a, b};
		}
		if (isDriver(b) && under(b, ref)) {
			return new HierPin[] {b, a};
		}
		return null;
	}

	/**
	 * The end opposite the driver end, or null when there is no driver end.
	 */
	public HierPin getNonDriverEnd(DevicePath ref) {
		HierPin[] ends = getDriverAndOther(ref);
		return ends == null ? null : ends[1];
	}

	/**
	 * Whether an end lies in a die or a package (a device of that kind on its path).
	 */
	public boolean hasEndOnDieOrPackage(DevicePath ref) {
		for (HierPin hp : new HierPin[] {getDPPA(), getDPPB()}) {
			for (Device d : hp.getPath()) {
				if (d.isDie() || d.isPackage()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds the paths of the end devices that are drivers (with drivers) or packages (with
	 * packages) to l (a new list when null), once each.
	 */
	public List<DevicePath> addDriversOrPackagesToList(List<DevicePath> l, boolean drivers, boolean packages) {
		if (l == null) {
			l = new ArrayList<>();
		}
		for (HierPin hp : new HierPin[] {getDPPA(), getDPPB()}) {
			if (hp.getPath().isEmpty()) {
				continue;
			}
			Device d = hp.getPath().getLast();
			if ((drivers && d.isDriver()) || (packages && d.isPackage())) {
				boolean present = false;
				for (DevicePath p : l) {
					present |= p.sameAs(hp.getPath());
				}
				if (!present) {
					l.add(hp.getPath().copy());
				}
			}
		}
		return l;
	}

	public List<DevicePath> addDriversAndPackagesToList(List<DevicePath> l) {
		return addDriversOrPackagesToList(l, true, true);
	}

	/**
	 * The driver devices at an end of the connections, each with the path to the device holding
	 * it.
	 */
	public static Set<HierInst<Device>> driversListedInConnections(Set<Connection> connections) {
		Set<HierInst<Device>> s = new LinkedHashSet<>();
		for (Connection c : connections) {
			HierPin d = c.getDriverEnd(null);
			if (d != null) {
				DevicePath p = d.getPath().copy();
				Device dev = p.removeLast();
				s.add(HierInst.create(p, dev));
			}
		}
		return s;
	}

	/**
	 * The device paths at the other end of connections that have a driver end, once each.
	 */
	public static List<DevicePath> devicePathsConnectedToDrivers(Set<Connection> connections) {
		List<DevicePath> l = new ArrayList<>();
		for (Connection c : connections) {
			HierPin o = c.getNonDriverEnd(null);
			if (o == null || o.getPath().isEmpty()) {
				continue;
			}
			boolean present = false;
			for (DevicePath p : l) {
				present |= p.sameAs(o.getPath());
			}
			if (!present) {
				l.add(o.getPath().copy());
			}
		}
		return l;
	}

	/**
	 * "Connection pinA (device) - pinB (device)" for lists.
	 */
	public String getDesc() {
		return String.format("Connection %s (%s) - %s (%s)", mPinA == null ? "?" : mPinA.getName(),
				mPinA == null ? "?" : mPinA.getDevice().getName(), mPinB == null ? "?" : mPinB.getName(),
				mPinB == null ? "?" : mPinB.getDevice().getName());
	}

	/**
	 * "pathA pinA -> pathB pinB".
	 */
	public String toFullString() {
		return String.format("%s %s -> %s %s", getDPPA().getPath().escapedString(), mPinA == null ? "?" : mPinA.getName(),
				getDPPB().getPath().escapedString(), mPinB == null ? "?" : mPinB.getName());
	}

	@Override
	public String toString() {
		return toFullString();
	}
}
