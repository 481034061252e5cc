package com.velvevik.orbit;

import java.awt.geom.AffineTransform;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * A pad shape of a port seen at a device path (the path of the device that holds the port's pin).
 */
public class HierPortShape extends HierShape<PortTemplate> {

	public HierPortShape(DevicePath path, PortTemplate port, LayerShape shape) {
		super(path, port, shape);
	}

	public DevicePath getDevicePath() {
		return first;
	}

	public Device getDevice() {
		return first == null ? null : first.getDevice();
	}

	public PortTemplate getPortTemplate() {
		return mOwner;
	}

	public PinTemplate getPinTemplate() {
		return mOwner == null ? null : mOwner.getPinTemplate();
	}

	public PinInstance getPinInstance() {
		PinTemplate pt = getPinTemplate();
		Device d = getDevice();
		return (pt == null || d == null) ? null : PinInstance.getPinInstance(d, pt);
	}

	public Net getNet() {
		PinInstance pi = getPinInstance();
		if (pi != null)
			return pi.getNet();
		PinTemplate pt = getPinTemplate();
		return pt == null ? null : pt.getNet();
	}

	public Layer getLayer() {
		return second == null ? null : second.getLayer();
	}

	//! the shape in pad coordinates
	public AGeom getGeom() {
		return second == null ? null : second.getGeom();
	}

	//! pad coordinates to root coordinates: path transform after the port's placement
	public AffineTransform getAggregateShapeTransform() {
		AffineTransform t = first == null ? new AffineTransform() : first.getTransform();
		if (mOwner != null)
			t.concatenate(mOwner.getLocalTransform());
		return t;
	}

	//! the shape in root coordinates
	public AGeom getTransformedGeom() {
		AGeom g = getGeom();
		return g == null ? null : g.transform(getAggregateShapeTransform());
	}

	public ARect getWorldBB() {
		AGeom g = getTransformedGeom();
		return g == null ? null : g.getBounds();
	}

	public APoint2D getCenter() {
		ARect r = getWorldBB();
		return r == null ? null : r.center();
	}
}
