package com.velvevik.acl.db.std;

import java.util.Optional;

import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;

/**
 * A scheduled connection the routers are to make: from port A to port B, each at a path of
 * devices from the owning template. The owner is a route group (Personality), a Bundle or a
 * DeviceTemplate; the owning template is the owner itself, the personality's owner or the
 * bundle's template. Within a bundle the connections are ordered (order).
 */
public class SchedConn extends DbObject {
	@DbFieldDef.Hard(owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard
	protected StoredPath mPathA;
	@DbFieldDef.Hard
	protected PortTemplate mPortA;
	@DbFieldDef.Hard
	protected StoredPath mPathB;
	@DbFieldDef.Hard
	protected PortTemplate mPortB;
	//! position in the owning bundle's sequence
	@DbFieldDef.Hard
	protected int mOrder;

	public SchedConn() {
	}

	//! a copy (not in a db) with the same owner, ends and order
	public SchedConn(SchedConn other) {
		mOwner = other.mOwner;
		mPathA = other.mPathA;
		mPortA = other.mPortA;
		mPathB = other.mPathB;
		mPortB = other.mPortB;
		mOrder = other.mOrder;
	}

	//! a new connection in the owner's db (a null path with a null port leaves that end open)
	public static SchedConn create(DbObject owner, DevicePath pathA, PortTemplate portA, DevicePath pathB,
			PortTemplate portB) {
		SchedConn sc = new SchedConn();
		sc.mOwner = owner;
		DeviceTemplate t = sc.getOwningTemplate();
		sc.mPathA = (portA == null) ? null : StoredPath.get(t, pathA == null ? new DevicePath() : pathA);
		sc.mPortA = portA;
		sc.mPathB = (portB == null) ? null : StoredPath.get(t, pathB == null ? new DevicePath() : pathB);
		sc.mPortB = portB;
		return owner.getDb().add(sc);
	}

	// ---- owner

	public DbObject getOwner() {
		return mOwner;
	}

	public boolean setOwner(Personality p) {
		return setValue("owner", p);
	}

	public boolean setOwner(Bundle b) {
		return setValue("owner", b);
	}

	public boolean setOwner(DeviceTemplate t) {
		return setValue("owner", t);
	}

	//! the template the paths start from
	public DeviceTemplate getOwningTemplate() {
		if (mOwner instanceof DeviceTemplate)
			return (DeviceTemplate) mOwner;
		if (mOwner instanceof Personality)
			return ((Personality) mOwner).getOwner();
		if (mOwner instanceof Bundle)
			return ((Bundle) mOwner).getTemplate();
		return null;
	}

	//! a path from the design to an instance of the personality's owner template
	public static DevicePath getADevicePath(Personality p) {
		DeviceTemplate t = p.getOwner();
		for (DevicePath dp : t.getHierarchicalInstances())
			return dp;
		return new DevicePath();
	}

	public static DeviceTemplate getASubstrateDeviceTemplate(Personality p) {
		DevicePath dp = getADevicePath(p).pathToSubstrate();
		return (dp == null || dp.isEmpty()) ? p.getOwner() : dp.getDeviceTemplate();
	}

	// ---- ends

	public StoredPath getPathA() {
		return mPathA;
	}

	public StoredPath getPathB() {
		return mPathB;
	}

	public PortTemplate getPortA() {
		return mPortA;
	}

	public PortTemplate getPortB() {
		return mPortB;
	}

	//! the path from the owning template to port A's device (null when A is open)
	public DevicePath getDevicePathA() {
		return mPathA == null ? null : mPathA.getDevicePath();
	}

	public DevicePath getDevicePathB() {
		return mPathB == null ? null : mPathB.getDevicePath();
	}

	public boolean setPortA(DevicePath path, PortTemplate port) {
		return setValue("pathA", store(path)) && setValue("portA", port);
	}

	public boolean setPortB(DevicePath path, PortTemplate port) {
		return setValue("pathB", store(path)) && setValue("portB", port);
	}

	//! the stored form of a path from the owning template (the path's own anchor without an owner)
	protected StoredPath store(DevicePath path) {
		DeviceTemplate t = getOwningTemplate();
		if (path == null)
			path = new DevicePath(t);
		return StoredPath.get(t != null ? t : path.getRoot(), path);
	}

	public HierPort getHierPortA() {
		return mPortA == null ? null : new HierPort(getDevicePathA(), mPortA);
	}

	public HierPort getHierPortB() {
		return mPortB == null ? null : new HierPort(getDevicePathB(), mPortB);
	}

	//! the pin of the port on the last device of path; at an empty path a pin of the owning
	//! template itself (a router contact) is its instance on that template's device
	protected static HierPin hierPin(DevicePath path, PortTemplate port) {
		if (port == null || path == null)
			return null;
		PinTemplate pt = port.getPinTemplate();
		if (path.isEmpty() && path.getRoot() != null && path.getRoot() == pt.getDeviceTemplate()) {
			PinInstance pi = PinInstance.getPinInstance(path.getRoot().getAnInstance(), pt);
			if (pi != null)
				return new HierPin(path, pi);
		}
		return new HierPin(path, pt);
	}

	public HierPin getDPPA() {
		return hierPin(getDevicePathA(), mPortA);
	}

	public HierPin getDPPB() {
		return hierPin(getDevicePathB(), mPortB);
	}

	//! path A from the design through the first instance of the owning template
	public DevicePath getAnAbsolutePathA() {
		return absolute(getDevicePathA());
	}

	public DevicePath getAnAbsolutePathB() {
		return absolute(getDevicePathB());
	}

	protected DevicePath absolute(DevicePath rel) {
		DeviceTemplate t = getOwningTemplate();
		if (rel == null || t == null)
			return null;
		for (DevicePath inst : t.getHierarchicalInstances()) {
			DevicePath p = inst.copy();
			p.addAll(rel);
			return p;
		}
		return rel;
	}

	public HierPin getAbsDPPA() {
		return hierPin(getAnAbsolutePathA(), mPortA);
	}

	public HierPin getAbsDPPB() {
		return hierPin(getAnAbsolutePathB(), mPortB);
	}

	//! the net of port A's pin, or null
	public Net getNet() {
		return getNetA().orElse(null);
	}

	public Optional<Net> getNetA() {
		return Optional.ofNullable(mPortA == null ? null : mPortA.getPinTemplate().getNet());
	}

	public Optional<Net> getNetB() {
		return Optional.ofNullable(mPortB == null ? null : mPortB.getPinTemplate().getNet());
	}

	//! both ends have a port that still exists, seen at a valid path
	public boolean isValidBoth() {
		return isValidEnd(mPortA, getDevicePathA()) && isValidEnd(mPortB, getDevicePathB());
	}

	protected static boolean isValidEnd(PortTemplate port, DevicePath path) {
		return port != null && port.getDb() != null && path != null && path.isValid();
	}

	// ---- geometry (world coordinates at the first instance of the owning template)

	protected APoint2D getWorldLocA() {
		return mPortA == null ? null : mPortA.getWorldLoc(getAnAbsolutePathA());
	}

	protected APoint2D getWorldLocB() {
		return mPortB == null ? null : mPortB.getWorldLoc(getAnAbsolutePathB());
	}

	public ALine getLine() {
		APoint2D a = getWorldLocA(), b = getWorldLocB();
		return (a == null || b == null) ? null : new ALine(a, b);
	}

	/**
	 * Like getLine, but when pin A is a via, the line starts at the IO pad that the via serves: the
	 * first IO pad pin on the via's net in the same template, seen at the same path.
	 */
	public ALine getLineIncludingViaToIOPad() {
		APoint2D a = getWorldLocA(), b = getWorldLocB();
		if (a == null || b == null)
			return null;
		PinTemplate pinA = mPortA.getPinTemplate();
		if (pinA != null && pinA.isTypeOf(PinTemplate.Type.VIA) && pinA.getNet() != null) {
			for (PinTemplate p : pinA.getNet().getPins()) {
				if (p != pinA && p.isTypeOf(PinTemplate.Type.IOPAD)) {
					APoint2D pad = p.getWorldLoc(getAnAbsolutePathA());
					if (pad != null)
						a = pad;
					break;
				}
			}
		}
		return new ALine(a, b);
	}

	//! A to rake point fixed, to rake point free, to B (straight segments)
	public long getLength(APoint2D rakeFixed, APoint2D rakeFree) {
		APoint2D a = getWorldLocA(), b = getWorldLocB();
		if (a == null || b == null)
			return 0;
		if (rakeFixed == null || rakeFree == null)
			return Math.round(dist(a, b));
		return Math.round(dist(a, rakeFixed) + dist(rakeFixed, rakeFree) + dist(rakeFree, b));
	}

	protected static double dist(APoint2D p, APoint2D q) {
		return Math.hypot(p.getX() - q.getX(), p.getY() - q.getY());
	}

	//! the Manhattan distance between the two ends
	public long getWorstCaseLength() {
		APoint2D a = getWorldLocA(), b = getWorldLocB();
		if (a == null || b == null)
			return 0;
		return Math.abs(a.getX() - b.getX()) + Math.abs(a.getY() - b.getY());
	}

	// ---- editing

	//! takes the owner and both ends of other
	public void copy(SchedConn other) {
		setValue("owner", other.getOwner());
		setValue("pathA", other.getPathA());
		setValue("portA", other.getPortA());
		setValue("pathB", other.getPathB());
		setValue("portB", other.getPortB());
	}

	//! exchanges the B ends of the two connections
	public void swapB(SchedConn other) {
		StoredPath p = mPathB;
		PortTemplate t = mPortB;
		setValue("pathB", other.getPathB());
		setValue("portB", other.getPortB());
		other.setValue("pathB", p);
		other.setValue("portB", t);
	}

	//! exchanges the A ends of the two connections
	public void swapA(SchedConn other) {
		StoredPath p = mPathA;
		PortTemplate t = mPortA;
		setValue("pathA", other.getPathA());
		setValue("portA", other.getPortA());
		other.setValue("pathA", p);
		other.setValue("portA", t);
	}

	public int getOrder() {
		return mOrder;
	}

	@Override
	public String toString() {
		return String.format("%s/%s -> %s/%s", getDevicePathA(), mPortA == null ? "" : mPortA.getPinTemplate().getName(),
				getDevicePathB(), mPortB == null ? "" : mPortB.getPinTemplate().getName());
	}
}
