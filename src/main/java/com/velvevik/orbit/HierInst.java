package com.velvevik.orbit;

import java.awt.geom.AffineTransform;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PortTemplate;

/**
 * An object seen at a device path: first is the path of the device whose template holds the object
 * (for a Device: the path of the template it is placed in, so path + object names the instance;
 * Selection keeps it so), second the object. The hits of Design.getObjectsAt/Near give a Device
 * its own path instead (getPathWithoutObject takes either). Equal when path and object are equal.
 */
public class HierInst<T extends DbObject> extends APair<DevicePath, T> implements Comparable<HierInst<?>> {

	public HierInst(DevicePath path, T obj) {
		super(path, obj);
	}

	public HierInst(HierInst<? extends T> src) {
		super(src.first, src.second);
	}

	public static <T extends DbObject> HierInst<T> create(DevicePath path, T obj) {
		return new HierInst<>(path, obj);
	}

	//! o as a HierInst; null when it is none
	@SuppressWarnings("rawtypes")
	public static HierInst cast(Object o) {
		return o instanceof HierInst ? (HierInst) o : null;
	}

	public DevicePath getPath() {
		return first;
	}

	public T getDbObject() {
		return second;
	}

	public HierInst<T> copy() {
		return new HierInst<>(first == null ? null : first.copy(), second);
	}

	//! the path without the object itself: a Device's path ends at the device, the others are kept
	public DevicePath getPathWithoutObject() {
		if (first != null && second instanceof Device && !first.isEmpty() && first.getLast() == second)
			return first.getParent();
		return first;
	}

	//! coordinates of the template at the end of the path to root coordinates
	public AffineTransform getPathTransform() {
		return first == null ? new AffineTransform() : first.getTransform();
	}

	public PortTemplate getPortTemplate() {
		return second instanceof PortTemplate ? (PortTemplate) second : null;
	}

	//! the object and every device of the path are still in the database
	public boolean isValid() {
		return first != null && second != null && second.getDb() != null && first.isValid();
	}

	public Db getDb() {
		if (second != null && second.getDb() != null)
			return second.getDb();
		return first == null ? null : first.getDb();
	}

	//! a script expression that rebuilds this instance
	public String toCpString() {
		return String.format("%s.create(%s, %s)", HierInst.class.getName(), pathCpString(first), objCpString(second));
	}

	protected static String pathCpString(DevicePath p) {
		return p == null ? "null"
				: String.format("%s.fromEscapedString(curDb(), \"%s\")", DevicePath.class.getName(), p.escapedString());
	}

	protected static String objCpString(DbObject o) {
		return o == null ? "null"
				: String.format("curDb().getByKeyStr(%s.class, \"%s\")", o.getClass().getName(),
						o.getKeyStr().replace("\\", "\\\\").replace("\"", "\\\""));
	}

	//! by path, then by object (type, then key)
	@Override
	public int compareTo(HierInst<?> o) {
		if (o == this)
			return 0;
		if (o == null)
			return 1;
		int c = first == null || o.first == null ? (first == o.first ? 0 : first == null ? -1 : 1) : first.compareTo(o.first);
		if (c != 0)
			return c;
		if (second == null || o.second == null)
			return second == o.second ? 0 : second == null ? -1 : 1;
		return second.compareTo(o.second);
	}

	@Override
	public String toString() {
		return String.format("%s:%s", first == null ? "" : first.toString(), second);
	}
}
