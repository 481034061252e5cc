package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

/**
 * A wire of a device template: a path (with its width) on a layer, on a net of the template.
 * Its ends may name the pins they land on (pin A, pin B), each with the path from the wire's
 * template to the pin's device.
 */
public class Wire extends LayerNetObject {

	public enum Type {
		ROUTE, BOND
	}

	/**
	 * By template, net, layer, then by the points of the path: the same wires always sort the
	 * same way.
	 */
	public static final Comparator<Wire> StableComparator = Comparator
			.comparing((Wire w) -> w.getDeviceTemplate() == null ? "" : w.getDeviceTemplate().getKeyStr())
			.thenComparing(w -> w.getNet() == null ? "" : w.getNet().getName())
			.thenComparing(w -> w.getLayer() == null ? "" : w.getLayer().getName())
			.thenComparing(w -> w.getPath() == null ? "" : w.getPath().toString())
			.thenComparingLong(DbObject::getDbObjId);

	@DbFieldDef.Hard
	protected APath mPath;
	@DbFieldDef.Hard
	protected Type mType = Type.ROUTE;
	@DbFieldDef.Hard
	protected PinTemplate mPinA;
	@DbFieldDef.Hard
	protected StoredPath mPathA;
	@DbFieldDef.Hard
	protected PinTemplate mPinB;
	@DbFieldDef.Hard
	protected StoredPath mPathB;
	@DbFieldDef.Hard
	protected Bundle mBundle;

	protected Wire() {
	}

	public Wire(Net net, Layer layer, APath path) {
		super(net, layer);
		mPath = path;
	}

	public static Wire create(Net net, Layer layer, APath path) {
		return net.getDb().add(new Wire(net, layer, path));
	}

	// ---- fields

	public Substrate getSubstrate() {
		return mLayer == null ? null : mLayer.getSubstrate();
	}

	public APath getPath() {
		return mPath;
	}

	public void setPath(APath path) {
		setValue("path", path);
	}

	public long getWidth() {
		return mPath == null ? 0 : mPath.getWidth();
	}

	public void setWidth(long w) {
		APath p = mPath == null ? new APath() : mPath.copy();
		p.setWidth(w);
		setPath(p);
	}

	public long getLength() {
		return mPath == null ? 0 : mPath.getLength();
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type t) {
		setValue("type", t);
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public void setBundle(Bundle b) {
		setValue("bundle", b);
	}

	/**
	 * The wire has no name of its own; its key (the object id).
	 */
	public String getName() {
		return getKeyStr();
	}

	/**
	 * The end caps: round for a path with round ends, none otherwise.
	 */
	public Constraint.EndCapType getEndCapType() {
		return mPath != null && mPath.getExtStyle() == APath.ExtStyle.ROUND ? Constraint.EndCapType.ROUND
				: Constraint.EndCapType.NONE;
	}

	/**
	 * How far the wire extends past its end points by the rules of its layer: 0 for the ZERO
	 * extension model, the rule's length for SPECIAL; null when the layer has no such rule.
	 */
	public Long getExtension() {
		if (mLayer == null || getDb() == null) {
			return null;
		}
		String model = Constraint.getValue(getDb(), mLayer, Constraint.WIRE_EXTENSION_MODEL);
		if (model == null) {
			return null;
		}
		if (Constraint.WireExtensionModel.ZERO.name().equals(model)) {
			return 0L;
		}
		String len = Constraint.getValue(getDb(), mLayer, Constraint.WIRE_EXTENSION_LEN);
		try {
			return len == null ? null : Long.valueOf(len.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Gives the path round ends (ROUND) or plain ends (NONE).
	 */
	public void setEndCapType(Constraint.EndCapType t) {
		APath p = mPath == null ? new APath() : mPath.copy();
		p.setExtStyle(t == Constraint.EndCapType.ROUND ? APath.ExtStyle.ROUND : APath.ExtStyle.NONE);
		setPath(p);
	}

	// ---- geometry

	public ARect getBB() {
		return mPath == null ? null : mPath.getBounds();
	}

	public ARect getWorldBounds(DevicePath path) {
		ARect r = getBB();
		return r == null ? null : r.transform(path.getTransform());
	}

	@Override
	public IterableIterator<APair<Layer, AGeom>> getShapes() {
		List<APair<Layer, AGeom>> l = new ArrayList<>();
		l.add(APair.create(mLayer, mPath));
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * Drops redundant points (repeats and points on a straight line). Returns this wire.
	 */
	public Wire clean() {
		if (mPath != null) {
			setPath(mPath.cleanPath());
		}
		return this;
	}

	/**
	 * Drops a point that repeats the one before it.
	 */
	public void removeDuplicates() {
		if (mPath == null) {
			return;
		}
		APath p = mPath.copy();
		boolean changed = false;
		for (int i = p.getPointCount() - 1; i > 0; i--) {
			if (p.getPoint(i).equals(p.getPoint(i - 1))) {
				p.removePoint(i);
				changed = true;
			}
		}
		if (changed) {
			setPath(p);
		}
	}

	/**
	 * Inserts pt between the consecutive points a and b of the path; false when they are not
	 * consecutive points of it.
	 */
	public boolean insertPt(APoint2D a, APoint2D b, APoint2D pt) {
		if (mPath == null) {
			return false;
		}
		for (int i = 0; i + 1 < mPath.getPointCount(); i++) {
			APoint2D p0 = mPath.getPoint(i);
			APoint2D p1 = mPath.getPoint(i + 1);
			if ((p0.equals(a) && p1.equals(b)) || (p0.equals(b) && p1.equals(a))) {
				APath p = mPath.copy();
				p.insertPoint(i + 1, pt);
				setPath(p);
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether this wire comes closer than clearance to another of the wires on its layer that is
	 * on another net.
	 */
	public boolean overlapsWithOthers(LinkedList<Wire> wires, long clearance) {
		for (Wire w : wires) {
			if (w == this || w.getLayer() != mLayer || w.getNet() == mNet || w.getPath() == null || mPath == null) {
				continue;
			}
			long d = mPath.distanceToPath(w.getPath()) - (getWidth() + w.getWidth()) / 2;
			if (d < clearance) {
				return true;
			}
		}
		return false;
	}

	// ---- pins

	public void setPinA(StoredPath path, PinTemplate pin) {
		setValue("pathA", path);
		setValue("pinA", pin);
	}

	public void setPinA(HierInst<PinTemplate> pin) {
		setPinA(pin == null ? null : StoredPath.get(pin.getPath()), pin == null ? null : pin.getDbObject());
	}

	public void setPinB(HierInst<PinTemplate> pin) {
		setPinB(pin == null ? null : StoredPath.get(pin.getPath()), pin == null ? null : pin.getDbObject());
	}

	/**
	 * Moves the first point of the path to pin A's location and the last to pin B's (as the
	 * pins are placed now, in the wire's template).
	 */
	public void updateWirePath() {
		if (mPath == null || mPath.getPointCount() < 2) {
			return;
		}
		APath p = mPath.copy();
		HierInst<PinTemplate> a = getPinA();
		HierInst<PinTemplate> b = getPinB();
		if (a != null) {
			p.setFirst(a.getDbObject().getLoc().transform(a.getPath().getTransform()));
		}
		if (b != null) {
			p.setLast(b.getDbObject().getLoc().transform(b.getPath().getTransform()));
		}
		if (!p.equals(mPath)) {
			setPath(p);
		}
	}

	public void setPinB(StoredPath path, PinTemplate pin) {
		setValue("pathB", path);
		setValue("pinB", pin);
	}

	/**
	 * Ends the wire (first point) on a pin of its own template.
	 */
	public void setPortA(PinTemplate pin) {
		setPinA(pin == null ? null : StoredPath.get(mDeviceTemplate), pin);
	}

	public void setPortB(PinTemplate pin) {
		setPinB(pin == null ? null : StoredPath.get(mDeviceTemplate), pin);
	}

	/**
	 * Pin A with the path from the wire's template to its device; null when none.
	 */
	public HierInst<PinTemplate> getPinA() {
		return hierPin(mPathA, mPinA);
	}

	public HierInst<PinTemplate> getPinB() {
		return hierPin(mPathB, mPinB);
	}

	protected HierInst<PinTemplate> hierPin(StoredPath sp, PinTemplate pin) {
		if (pin == null || (sp == null && pin.getDeviceTemplate() != mDeviceTemplate)) {
			return null;
		}
		DevicePath p = sp == null ? new DevicePath(mDeviceTemplate) : sp.getDevicePath();
		return HierInst.create(p, pin);
	}

	public List<HierInst<PinTemplate>> getPins() {
		List<HierInst<PinTemplate>> l = new ArrayList<>();
		HierInst<PinTemplate> a = getPinA();
		if (a != null) {
			l.add(a);
		}
		HierInst<PinTemplate> b = getPinB();
		if (b != null) {
			l.add(b);
		}
		return l;
	}

	public HierInst<PortTemplate> getTouchPortA() {
		return touchPort(getPinA(), mPath == null ? null : mPath.getFirstPoint());
	}

	public HierInst<PortTemplate> getTouchPortB() {
		return touchPort(getPinB(), mPath == null ? null : mPath.getLastPoint());
	}

	//! the port of the pin nearest to end (in the wire's coordinates)
	protected HierInst<PortTemplate> touchPort(HierInst<PinTemplate> hp, APoint2D end) {
		if (hp == null) {
			return null;
		}
		ATransform t = hp.getPath().getTransform();
		PortTemplate best = null;
		long bestDist = Long.MAX_VALUE;
		for (PortTemplate p : hp.getDbObject().getPortTemplates()) {
			long d = end == null ? 0 : p.getBounds().transform(t).distance(end);
			if (d < bestDist) {
				best = p;
				bestDist = d;
			}
		}
		return best == null ? null : HierInst.create(hp.getPath(), best);
	}

	/**
	 * The via port of the wire's template that sits at the path's point vertexIdx, or null.
	 */
	public HierInst<PortTemplate> getViaPin(int vertexIdx) {
		if (mPath == null || vertexIdx < 0 || vertexIdx >= mPath.getPointCount() || mDeviceTemplate == null) {
			return null;
		}
		APoint2D pt = mPath.getPoint(vertexIdx);
		for (PinTemplate pin : mDeviceTemplate.getPins()) {
			if (pin.getType() != PinTemplate.Type.VIA) {
				continue;
			}
			for (PortTemplate port : pin.getPortTemplates()) {
				if (port.getLoc().equals(pt)) {
					return HierInst.create(new DevicePath(mDeviceTemplate), port);
				}
			}
		}
		return null;
	}

	/**
	 * The instance of the pin at an end of the wire, seen from root (a device of the wire's
	 * template): the end's path is followed down from root.
	 */
	protected static PinInstance endInstance(Device root, HierInst<PinTemplate> end) {
		if (end == null) {
			return null;
		}
		Device d = end.getPath().isEmpty() ? root : end.getPath().getLast();
		return PinInstance.getPinInstance(d, end.getDbObject());
	}

	/**
	 * The instance (seen from root, a device of the wire's template) of the first end pin of the
	 * type, or null.
	 */
	public PinInstance getConnectedPortOfType(Device root, PinTemplate.Type type) {
		for (HierInst<PinTemplate> end : getPins()) {
			if (end.getDbObject().getType() == type) {
				return endInstance(root, end);
			}
		}
		return null;
	}

	/**
	 * The instance at the other end from pin (both seen from root), or null.
	 */
	public PinInstance getOtherConnectedPort(Device root, PinInstance pin) {
		PinInstance a = endInstance(root, getPinA());
		PinInstance b = endInstance(root, getPinB());
		if (a == pin) {
			return b;
		}
		return b == pin ? a : null;
	}

	/**
	 * A straight wire of the width on layer from the port (at its path's location) to loc (a world
	 * point), made in the template of path and on the net the port's pin maps to there; pin B is
	 * the port's pin.
	 */
	public static Wire createStraightWireBetween(HierInst<PortTemplate> port, APoint2D loc, long width, Layer layer,
			DevicePath path) {
		ATransform toLocal = path.getTransform().inverse();
		APoint2D from = port.getDbObject().getLoc().transform(port.getPath().getTransform()).transform(toLocal);
		APoint2D to = loc.transform(toLocal);
		DeviceTemplate dt = path.getDeviceTemplate();
		DevicePath rel = port.getPath().getRelativePathFromAnchor(dt);
		Net net = NetMap.getNetAt(port.getDbObject().getNet(), rel, dt);
		if (net == null || net.getDeviceTemplate() != dt) {
			net = dt.getNetUnused();
		}
		Wire w = create(net, layer, new APath(width, from, to));
		if (rel != null) {
			w.setPinB(StoredPath.get(rel), port.getDbObject().getPinTemplate());
		}
		return w;
	}

	/**
	 * A wire joining the two pin instances (pin A on one, pin B on the other), or null.
	 */
	public static Wire connects(PinInstance a, PinInstance b) {
		for (Wire w : a.getPinTemplate().getConnectedWires()) {
			if ((ends(w.getPinA(), a) && ends(w.getPinB(), b)) || (ends(w.getPinA(), b) && ends(w.getPinB(), a))) {
				return w;
			}
		}
		return null;
	}

	protected static boolean ends(HierInst<PinTemplate> hp, PinInstance pi) {
		if (hp == null || hp.getDbObject() != pi.getPinTemplate()) {
			return false;
		}
		DevicePath p = hp.getPath();
		return p.isEmpty() ? pi.getDevice().getTemplate() == pi.getPinTemplate().getDeviceTemplate() : p.getLast() == pi.getDevice();
	}

	/**
	 * A wire on layer whose ends lie on the two pins (either way round), judged by geometry.
	 */
	public static Wire connectsGeom(HierPin a, HierPin b, Layer layer) {
		ARect ra = a.getWorldBounds();
		ARect rb = b.getWorldBounds();
		for (Wire w : layer.getWires()) {
			if (w.getPath() == null || w.getPath().getPointCount() < 2) {
				continue;
			}
			DevicePath p = a.getPath().copy();
			while (!p.isEmpty() && p.getDeviceTemplate() != w.getDeviceTemplate()) {
				p.removeLast();
			}
			if (p.getDeviceTemplate() != w.getDeviceTemplate()) {
				continue;
			}
			ATransform t = p.getTransform();
			APoint2D first = w.getPath().getFirstPoint().transform(t);
			APoint2D last = w.getPath().getLastPoint().transform(t);
			if ((ra.contains(first) && rb.contains(last)) || (ra.contains(last) && rb.contains(first))) {
				return w;
			}
		}
		return null;
	}

	/**
	 * Deletes the selected wires.
	 */
	public static int deleteSelected(Db db) {
		Selection s = Selection.getCurrentSelectionForDb(db);
		if (s == null) {
			return 0;
		}
		List<Wire> l = AUtil.arrayList(s.get(Wire.class));
		for (Wire w : l) {
			if (w.getDb() != null) {
				w.deleteFromDb();
			}
		}
		return l.size();
	}

	/**
	 * A copy in another template, on the net of the same name there (created when missing) and
	 * the same layer.
	 */
	public Wire copyTo(DeviceTemplate dt) {
		Net n = mNet == null ? dt.getNetUnused() : mNet.copyTo(dt);
		Wire w = create(n, mLayer, mPath == null ? null : mPath.copy());
		w.setType(mType);
		return w;
	}
}
