package com.velvevik.acl.db.std;

import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.AGeom;

/**
 * An object of a device template that belongs to a net and has shapes on layers: pins, wires,
 * metal.
 */
public abstract class NetObject extends DbObject {

	public abstract Net getNet();

	/**
	 * The shapes of the object with their layers, in the coordinates of its device template.
	 */
	public abstract IterableIterator<APair<Layer, AGeom>> getShapes();

	public DeviceTemplate getDeviceTemplate() {
		Net n = getNet();
		return n == null ? null : n.getDeviceTemplate();
	}
}
