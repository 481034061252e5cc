package com.velvevik.acl.db.std;

import java.util.Comparator;

import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.orbit.DevicePath;

/**
 * One place of a pin: a pad template put at a location, rotation and mirror in the pin's device
 * template. A pin has one or more ports, numbered from 0.
 */
public class PortTemplate extends DbObject {

	public static final Comparator<PortTemplate> CompareByPortNum = Comparator.comparingInt(PortTemplate::getPortNum);

	@DbFieldDef.Hard(key = true, owner = true)
	protected PinTemplate mPinTemplate;
	@DbFieldDef.Hard(key = true)
	protected int mPortNum;
	@DbFieldDef.Hard
	protected PadTemplate mPadTemplate;
	@DbFieldDef.Hard
	protected APoint2D mLoc = new APoint2D();
	@DbFieldDef.Hard
	protected float mRotate;
	@DbFieldDef.Hard
	protected boolean mMirror;

	protected PortTemplate() {
	}

	public PortTemplate(PinTemplate pinTemplate, int portNum) {
		mPinTemplate = pinTemplate;
		mPortNum = portNum;
	}

	/**
	 * A new port of the pin, numbered one past its highest port, at the origin without pad.
	 */
	public static PortTemplate create(PinTemplate pinTemplate) {
		int num = 0;
		for (PortTemplate p : pinTemplate.getRelated("PortTemplate-pinTemplate", PortTemplate.class)) {
			num = Math.max(num, p.getPortNum() + 1);
		}
		return pinTemplate.getDb().add(new PortTemplate(pinTemplate, num));
	}

	public static PortTemplate create(PinTemplate pinTemplate, APoint2D loc, float rotate, boolean mirror,
			PadTemplate padTemplate) {
		PortTemplate p = create(pinTemplate);
		p.setLoc(loc);
		p.setRotate(rotate);
		p.setMirror(mirror);
		p.setPadTemplate(padTemplate);
		return p;
	}

	/**
	 * A copy of this port (location, rotation, mirror, pad) as a new port of another pin.
	 */
	public PortTemplate copyTo(PinTemplate pinTemplate) {
		return create(pinTemplate, mLoc, mRotate, mMirror, mPadTemplate);
	}

	public PinTemplate getPinTemplate() {
		return mPinTemplate;
	}

	public int getPortNum() {
		return mPortNum;
	}

	public Net getNet() {
		return mPinTemplate == null ? null : mPinTemplate.getNet();
	}

	public DeviceTemplate getDeviceTemplate() {
		return mPinTemplate == null ? null : mPinTemplate.getDeviceTemplate();
	}

	/**
	 * Renumbers the port (false when the pin has a port of that number).
	 */
	public boolean setPortNum(int n) {
		return setValue("portNum", n);
	}

	public PadTemplate getPadTemplate() {
		return mPadTemplate;
	}

	public void setPadTemplate(PadTemplate padTemplate) {
		setValue("padTemplate", padTemplate);
	}

	public APoint2D getLoc() {
		return mLoc;
	}

	public void setLoc(APoint2D loc) {
		setValue("loc", loc == null ? new APoint2D() : new APoint2D(loc));
	}

	public float getRotate() {
		return mRotate;
	}

	public void setRotate(float rotate) {
		setValue("rotate", AGeomUtil.normDeg(rotate));
	}

	public boolean getMirror() {
		return mMirror;
	}

	public void setMirror(boolean mirror) {
		setValue("mirror", mirror);
	}

	public void moveBy(long dx, long dy) {
		setLoc(mLoc.add(dx, dy));
	}

	public void moveBy(APoint2D d) {
		moveBy(d.getX(), d.getY());
	}

	/**
	 * Pad coordinates to the coordinates of the pin's device template.
	 */
	public ATransform getLocalTransform() {
		return new ATransform(mLoc, mRotate, mMirror);
	}

	public ATransform getTransform() {
		return getLocalTransform();
	}

	/**
	 * Pad coordinates to the world of the path (a path to a device of the pin's template).
	 */
	public ATransform getTransform(DevicePath path) {
		return getLocalTransform().within(path.getTransform());
	}

	/**
	 * The rotation of the port in the world of the path (path to the pin's device).
	 */
	public float getAggregateRotate(DevicePath path) {
		return getLocalTransform().within(path.getTransform()).getRotate();
	}

	public APoint2D getWorldLoc(DevicePath path) {
		return mLoc.transform(path.getTransform());
	}

	/** The world location through path, then scaled by shrink (a transform about the world origin). */
	public APoint2D getWorldLocWithShrink(DevicePath path, java.awt.geom.AffineTransform shrink) {
		return getWorldLoc(path).transform(shrink);
	}

	public IterableIterator<LayerShape> getLayerShapes() {
		return mPadTemplate == null ? new AEmptyItr<>() : mPadTemplate.getLayerShapes();
	}

	public IterableIterator<LayerShape> getLayerShapes(Layer layer) {
		return mPadTemplate == null ? new AEmptyItr<>() : mPadTemplate.getLayerShapes(layer);
	}

	public IterableIterator<LayerShape> getLayerShapesOnLayer(Layer layer) {
		return getLayerShapes(layer);
	}

	public IterableIterator<LayerShape> getLayerShapesFiltered(LayerShape.Filter filter) {
		return getLayerShapes().filter(filter);
	}

	/**
	 * The pad's shapes on the layer (all when null) placed by the port, in template coordinates.
	 */
	public IterableIterator<AGeom> getShapesOnLayer(Layer layer) {
		ATransform t = getLocalTransform();
		return getLayerShapes(layer).mapAndNonNull(ls -> ls.getGeom() == null ? null : ls.getGeom().transform(t));
	}

	/**
	 * The pad's shapes on the layer (all when null), in pad coordinates.
	 */
	public java.util.List<AGeom> getGeometriesOnLayer(Layer layer) {
		return getLayerShapes(layer).mapAndNonNull(LayerShape::getGeom).collect(java.util.stream.Collectors.toList());
	}

	/**
	 * The wires of the pin's template with a path point at the port's location, each with the
	 * index of that point.
	 */
	public java.util.List<APair<Wire, Integer>> getConnectedWires() {
		java.util.List<APair<Wire, Integer>> l = new java.util.ArrayList<>();
		DeviceTemplate dt = getDeviceTemplate();
		if (dt == null) {
			return l;
		}
		for (Wire w : dt.getWires()) {
			if (w.getPath() == null) {
				continue;
			}
			for (int i = 0; i < w.getPath().getPointCount(); i++) {
				if (w.getPath().getPoint(i).equals(mLoc)) {
					l.add(APair.create(w, i));
					break;
				}
			}
		}
		return l;
	}

	public java.util.List<Layer> getLayers() {
		return mPadTemplate == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(mPadTemplate.getLayers());
	}

	public APair<LayerShape, Double> getLargestGeom(Layer layer) {
		return mPadTemplate == null ? null : mPadTemplate.getLargestGeom(layer);
	}

	/**
	 * The bounds of the pad's shapes on the layer (all layers when null) in the device template's
	 * coordinates; the location alone when there are no shapes.
	 */
	//! the pad's bounds on layer (all layers: null) around the port; null when the pad has no shape
	//! on that layer (PortContactCheck counts such a port as not in contact)
	public ARect getBounds(Layer layer) {
		ARect r = mPadTemplate == null ? null : mPadTemplate.getBounds(layer);
		if (r == null) {
			return layer != null && mPadTemplate != null ? null : new ARect(mLoc, mLoc);
		}
		return r.transform(getLocalTransform());
	}

	public ARect getBounds() {
		return getBounds(null);
	}

	/**
	 * From the location to the center of the bounds, in template coordinates.
	 */
	public APoint2D getCenterOffset() {
		return getBounds().center().sub(mLoc);
	}

	public APoint2D getCenterLoc(DevicePath path) {
		return getCenterLoc(path, null);
	}

	/**
	 * The world center of the pad shapes on the layer (all when null) through the path.
	 */
	public APoint2D getCenterLoc(DevicePath path, Layer layer) {
		return getBounds(layer).transform(path.getTransform()).center();
	}

	/**
	 * Whether a pad shape (in template coordinates) touches the geometry.
	 */
	public boolean intersects(AGeom g) {
		ATransform t = getLocalTransform();
		for (LayerShape ls : getLayerShapes()) {
			if (ls.getGeom() != null && ls.getGeom().transform(t).intersects(g)) {
				return true;
			}
		}
		return false;
	}
}
