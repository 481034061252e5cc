package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

/**
 * A pin of a device template, named uniquely in it. It sits on a net of its template (the
 * template's unused net when it is not connected) and is placed by one or more ports; location, rotation, mirror and pad of the
 * pin are those of its first port. Every device of the template shows the pin as a PinInstance.
 */
public class PinTemplate extends NetObject {

	public enum Type {
		UNKNOWN("Unknown"), IOPAD("IO Pad"), BUMPPAD("Bump Pad"), BALLPAD("Ball Pad"), WIREBONDPAD("Wire Bond Pad"),
		BONDFINGERPAD("Bond Finger Pad"), VIA("Via"), CONTACT("Contact"), TSV("TSV"), WIREEND("Wire End"),
		TOPOLOGYPOINT("Topology Point"), CORE("Core"), A("A"), B("B");

		protected final String mUserName;

		Type(String userName) {
			mUserName = userName;
		}

		/** The singular name shown to the user, e.g. "Bump Pad". */
		public String getUserName() {
			return mUserName;
		}
	}

	public enum Direction {
		UNKNOWN, IN, OUT, INOUT, FEEDTHRU
	}

	public enum Use {
		UNKNOWN, SIGNAL, POWER, GROUND, ANALOG, CLOCK, NC, TRI, OCA, OCL
	}

	public static final String SettingSection = "PinTemplate";
	public static final Use DfltUse = Use.SIGNAL;
	public static final Direction DfltDir = Direction.INOUT;

	/**
	 * By the name of the device template, then by pin name.
	 */
	public static final Comparator<PinTemplate> CompareByDevTAndName = (a, b) -> {
		DeviceTemplate da = a.getDeviceTemplate();
		DeviceTemplate db = b.getDeviceTemplate();
		int c = AAlphaNumComp.comp(da == null ? "" : da.getName(), db == null ? "" : db.getName());
		return c != 0 ? c : AAlphaNumComp.comp(a.getName(), b.getName());
	};

	protected static Use sDefaultUse;
	protected static Direction sDefaultDir;

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mParent;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected Net mNet;
	@DbFieldDef.Hard
	protected Type mType = Type.UNKNOWN;
	@DbFieldDef.Hard
	protected Direction mDirection;
	@DbFieldDef.Hard
	protected Use mUse;
	@DbFieldDef.Hard
	protected String mUserFunction;
	@DbFieldDef.Hard
	protected boolean mIsDynamic;
	@DbFieldDef.Hard
	protected boolean mIsVirtual;
	@DbFieldDef.Hard
	protected boolean mIsPin1;
	@DbFieldDef.Hard
	protected boolean mIsSynthesized;
	//! the pin (of a descendant device, at connectedPinPath) this one stands for
	@DbFieldDef.Hard
	protected PinTemplate mConnectedPin;
	@DbFieldDef.Hard
	protected String mConnectedPinPath;

	//! floorplan pin owners to restore after a temporary move, by device path
	protected transient Map<DevicePath, Floorplan> mOriginalPinOwners;

	protected PinTemplate() {
		mUse = getDefaultUse();
		mDirection = getDefaultDirection();
	}

	public PinTemplate(String name, Net net) {
		this();
		mName = name;
		mNet = net;
		mParent = net == null ? null : net.getDeviceTemplate();
	}

	/**
	 * A new pin named name on the net, in the net's device template (name_1, name_2 ... when the
	 * template has a pin of that name).
	 */
	public static PinTemplate create(Net net, String name) {
		return net.getDb().add(new PinTemplate(getUniqueName(net.getDeviceTemplate(), name), net));
	}

	/**
	 * A new pin named prefix + name.
	 */
	public static PinTemplate create(Net net, String prefix, String name) {
		return create(net, (prefix == null ? "" : prefix) + name);
	}

	/**
	 * A new pin with one port using the pad at (x, y).
	 */
	public static PinTemplate create(Net net, String name, PadTemplate pad, long x, long y) {
		PinTemplate p = create(net, name);
		PortTemplate.create(p, new APoint2D(x, y), 0f, false, pad);
		return p;
	}

	public static PinTemplate get(DeviceTemplate dt, String name) {
		if (dt == null || dt.getDb() == null || name == null) {
			return null;
		}
		return dt.getDb().getByKeyStr(PinTemplate.class, dt.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	/**
	 * name when the template has no pin of that name, otherwise name_1, name_2 ...
	 */
	public static String getUniqueName(DeviceTemplate dt, String name) {
		name = PrimaryKey.getValidField(name == null ? "" : name);
		String n = name;
		for (int i = 1; get(dt, n) != null; i++) {
			n = name + "_" + i;
		}
		return n;
	}

	public static Use getDefaultUse() {
		if (sDefaultUse == null) {
			updatePreferenceSettings();
		}
		return sDefaultUse;
	}

	public static Direction getDefaultDirection() {
		if (sDefaultDir == null) {
			updatePreferenceSettings();
		}
		return sDefaultDir;
	}

	/**
	 * Re-reads the use and direction given to new pins from the settings.
	 */
	public static void updatePreferenceSettings() {
		sDefaultUse = toEnum(Use.class, Settings.get(SettingSection, "DefaultUse", DfltUse), DfltUse);
		sDefaultDir = toEnum(Direction.class, Settings.get(SettingSection, "DefaultDirection", DfltDir), DfltDir);
	}

	protected static <E extends Enum<E>> E toEnum(Class<E> c, Object v, E dflt) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		if (v != null) {
			try {
				return Enum.valueOf(c, v.toString());
			} catch (IllegalArgumentException e) {
				ALog.logWarn("Unknown %s '%s' in the settings.", c.getSimpleName(), v);
			}
		}
		return dflt;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		setValue("name", name);
	}

	@Override
	public Net getNet() {
		return mNet;
	}

	/**
	 * Moves the pin to another net (of its device template).
	 */
	public boolean setNet(Net net) {
		return setValue("net", net);
	}

	/**
	 * Moves the pin to another net; with checkTemplate a net of another device template is
	 * refused (false, logged).
	 */
	public boolean setNet(Net net, boolean checkTemplate) {
		if (checkTemplate && net != null && net.getDeviceTemplate() != mParent) {
			ALog.logError("Net '%s' is not in the template of pin '%s'.", net.getKeyStr(), getKeyStr());
			return false;
		}
		return setNet(net);
	}

	/**
	 * Puts the pin on the unused net of its template.
	 */
	public boolean removeNet() {
		DeviceTemplate dt = getDeviceTemplate();
		return dt != null && setNet(dt.getNetUnused());
	}

	@Override
	public DeviceTemplate getDeviceTemplate() {
		return mParent;
	}

	public DeviceTemplate getParent() {
		return mParent;
	}

	public Substrate getSubstrate() {
		DeviceTemplate dt = getDeviceTemplate();
		return dt == null ? null : dt.getSubstrate();
	}

	public Type getType() {
		return mType;
	}

	public void setType(Type type) {
		setValue("type", type);
	}

	public boolean isTypeOf(Type t) {
		return mType == t;
	}

	public boolean isVia() {
		return mType == Type.VIA;
	}

	public Direction getDirection() {
		return mDirection;
	}

	public void setDirection(Direction d) {
		setValue("direction", d);
	}

	public Use getUse() {
		return mUse;
	}

	public void setUse(Use u) {
		setValue("use", u);
	}

	public String getUserFunction() {
		return mUserFunction == null ? "" : mUserFunction;
	}

	public void setUserFunction(String f) {
		setValue("userFunction", f);
	}

	public boolean getIsDynamic() {
		return mIsDynamic;
	}

	public void setIsDynamic(boolean b) {
		setValue("isDynamic", b);
	}

	public boolean getIsVirtual() {
		return mIsVirtual;
	}

	public void setIsVirtual(boolean b) {
		setValue("isVirtual", b);
	}

	public boolean isPin1() {
		return mIsPin1;
	}

	public void setIsPin1(boolean b) {
		setValue("isPin1", b);
	}

	public boolean getIsSynthesized() {
		return mIsSynthesized;
	}

	public void setIsSynthesized(boolean b) {
		setValue("isSynthesized", b);
	}

	// ---- ports

	/**
	 * The ports by port number.
	 */
	public IterableIterator<PortTemplate> getPortTemplates() {
		return getRelated("PortTemplate-pinTemplate", PortTemplate.class).sorted(PortTemplate.CompareByPortNum);
	}

	public int getPortTemplateCount() {
		return getRelatedCount("PortTemplate-pinTemplate", false);
	}

	public boolean hasMultiplePorts() {
		return getPortTemplateCount() > 1;
	}

	public PortTemplate getPortTemplate(int portNum) {
		for (PortTemplate p : getRelated("PortTemplate-pinTemplate", PortTemplate.class)) {
			if (p.getPortNum() == portNum) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The port with the lowest number, or null for a pin without ports.
	 */
	public PortTemplate getFirstPortTemplate() {
		PortTemplate first = null;
		for (PortTemplate p : getRelated("PortTemplate-pinTemplate", PortTemplate.class)) {
			if (first == null || p.getPortNum() < first.getPortNum()) {
				first = p;
			}
		}
		return first;
	}

	protected PortTemplate getOrCreateFirstPort() {
		PortTemplate p = getFirstPortTemplate();
		return p != null ? p : PortTemplate.create(this);
	}

	public APoint2D getLoc() {
		PortTemplate p = getFirstPortTemplate();
		return p == null ? new APoint2D() : p.getLoc();
	}

	public void setLoc(APoint2D loc) {
		getOrCreateFirstPort().setLoc(loc);
	}

	public float getRotate() {
		PortTemplate p = getFirstPortTemplate();
		return p == null ? 0f : p.getRotate();
	}

	public void setRotate(float rotate) {
		getOrCreateFirstPort().setRotate(rotate);
	}

	public void setRotate(Long rotate) {
		setRotate(rotate == null ? 0f : rotate.floatValue());
	}

	public boolean getMirror() {
		PortTemplate p = getFirstPortTemplate();
		return p != null && p.getMirror();
	}

	public void setMirror(boolean mirror) {
		getOrCreateFirstPort().setMirror(mirror);
	}

	public void setMirror(Boolean mirror) {
		setMirror(Boolean.TRUE.equals(mirror));
	}

	public PadTemplate getPadTemplate() {
		PortTemplate p = getFirstPortTemplate();
		return p == null ? null : p.getPadTemplate();
	}

	public void setPadTemplate(PadTemplate pad) {
		getOrCreateFirstPort().setPadTemplate(pad);
	}

	/**
	 * Pad coordinates of the first port to template coordinates.
	 */
	public ATransform getLocalTransform() {
		PortTemplate p = getFirstPortTemplate();
		return p == null ? new ATransform() : p.getLocalTransform();
	}

	/**
	 * Moves every port.
	 */
	public void moveBy(long dx, long dy) {
		for (PortTemplate p : getPortTemplates()) {
			p.moveBy(dx, dy);
		}
	}

	public void moveBy(APoint2D d) {
		moveBy(d.getX(), d.getY());
	}

	public APoint2D getWorldLoc(DevicePath path) {
		return getLoc().transform(path.getTransform());
	}

	/**
	 * The bounds of all ports in template coordinates; the location alone without ports.
	 */
	public ARect getBounds() {
		ARect r = null;
		for (PortTemplate p : getRelated("PortTemplate-pinTemplate", PortTemplate.class)) {
			r = r == null ? p.getBounds().copy() : r.expand(p.getBounds());
		}
		return r != null ? r : new ARect(getLoc(), getLoc());
	}

	/**
	 * The bounds (template coordinates) of the pad shapes on the layer over all ports; null when
	 * the pin has none there.
	 */
	public ARect getBounds(Layer layer) {
		ARect r = null;
		for (AGeom g : getGeometriesOnLayer(layer)) {
			r = r == null ? g.getBounds().copy() : r.expand(g.getBounds());
		}
		return r;
	}

	public boolean intersects(AGeom g) {
		for (PortTemplate p : getRelated("PortTemplate-pinTemplate", PortTemplate.class)) {
			if (p.intersects(g)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The pad shapes of all ports (in pad coordinates).
	 */
	public IterableIterator<LayerShape> getLayerShapes() {
		return new AIterableItr<>(getPortTemplates().stream().flatMap(p -> p.getLayerShapes().stream()).iterator());
	}

	public IterableIterator<LayerShape> getShapesOnLayer(Layer layer) {
		return new AIterableItr<>(getPortTemplates().stream().flatMap(p -> p.getLayerShapes(layer).stream()).iterator());
	}

	/**
	 * The shapes on the layer placed by their ports, in template coordinates.
	 */
	public List<AGeom> getGeometriesOnLayer(Layer layer) {
		List<AGeom> l = new ArrayList<>();
		for (PortTemplate p : getPortTemplates()) {
			ATransform t = p.getLocalTransform();
			for (LayerShape ls : p.getLayerShapes(layer)) {
				if (ls.getGeom() != null) {
					l.add(ls.getGeom().transform(t));
				}
			}
		}
		return l;
	}

	@Override
	public IterableIterator<APair<Layer, AGeom>> getShapes() {
		List<APair<Layer, AGeom>> l = new ArrayList<>();
		for (PortTemplate p : getPortTemplates()) {
			ATransform t = p.getLocalTransform();
			for (LayerShape ls : p.getLayerShapes()) {
				l.add(APair.create(ls.getLayer(), ls.getGeom() == null ? null : ls.getGeom().transform(t)));
			}
		}
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * The first shape on the layer, in the coordinates of the template at the path's anchor (path
	 * to a device of this pin's template), or null.
	 */
	public AGeom getSubstrateShapeOnLayer(DevicePath path, Layer layer) {
		for (AGeom g : getGeometriesOnLayer(layer)) {
			return path == null ? g : g.transform(path.getTransform());
		}
		return null;
	}

	public boolean hasShapesOnLayer(Layer layer) {
		return getShapesOnLayer(layer).hasNext();
	}

	/**
	 * The largest pad shape (by area) on the layer (any layer when null) over all ports, with its
	 * area; null without shapes.
	 */
	public APair<LayerShape, Double> getLargestGeom(Layer layer) {
		APair<LayerShape, Double> best = null;
		for (PortTemplate p : getPortTemplates()) {
			APair<LayerShape, Double> b = p.getLargestGeom(layer);
			if (b != null && (best == null || b.second > best.second)) {
				best = b;
			}
		}
		return best;
	}

	/**
	 * The bounds (in template coordinates) of the largest shape on the layer, placed by its port;
	 * null without shapes.
	 */
	public ARect getBoundsOfLargestGeom(Layer layer) {
		ARect best = null;
		double bestArea = -1;
		for (PortTemplate p : getPortTemplates()) {
			APair<LayerShape, Double> b = p.getLargestGeom(layer);
			if (b != null && b.second > bestArea && b.first.getGeom() != null) {
				bestArea = b.second;
				best = b.first.getGeom().transform(p.getLocalTransform()).getBounds();
			}
		}
		return best;
	}

	/**
	 * The bounds of the pin in the world of the path (a path to a device of this template).
	 */
	public AGeom getWorldBoundsForDP(DevicePath path) {
		return getBounds().transform(path.getTransform());
	}

	/**
	 * The layers the pads of the ports have shapes on.
	 */
	public Stream<Layer> getLayersInUse() {
		return getPortTemplates().stream().flatMap(p -> p.getLayers().stream()).distinct();
	}

	/**
	 * Moves the shapes on layer from to layer to, in the pads of all ports.
	 */
	public void moveLayerShape(Layer from, Layer to) {
		for (LayerShape ls : AUtil.arrayList(getLayerShapes())) {
			if (ls.getLayer() == from) {
				ls.setLayer(to);
			}
		}
	}

	// ---- instances

	public IterableIterator<PinInstance> getPinInstances() {
		return getRelated("PinInstance-pinTemplate", PinInstance.class);
	}

	/**
	 * The instance of this pin in the last device of the path.
	 */
	public PinInstance getPinInstance(DevicePath path) {
		Device d = path == null ? null : path.getLast();
		return d == null ? null : PinInstance.getPinInstance(d, this);
	}

	/**
	 * Every instance of this pin in the design, with the full path to its device.
	 */
	public List<HierPin> getHierarchicalInstances() {
		List<HierPin> l = new ArrayList<>();
		for (PinInstance pi : getPinInstances()) {
			for (DevicePath p : pi.getDevice().getHierarchicalInstances()) {
				l.add(new HierPin(p, pi));
			}
		}
		return l;
	}

	/**
	 * Gives every device of the template an instance of this pin (where it has none).
	 */
	public void createPinInstances() {
		DeviceTemplate dt = getDeviceTemplate();
		if (dt == null) {
			return;
		}
		for (Device d : AUtil.arrayList(dt.getRelated("Device-template", Device.class))) {
			if (PinInstance.getPinInstance(d, this) == null) {
				PinInstance.create(getDb(), mName, d, this);
			}
		}
	}

	/**
	 * The wires that end on this pin.
	 */
	public List<Wire> getConnectedWires() {
		List<Wire> l = AUtil.arrayList(getRelated("Wire-pinA", Wire.class));
		for (Wire w : getRelated("Wire-pinB", Wire.class)) {
			if (!l.contains(w)) {
				l.add(w);
			}
		}
		return l;
	}

	// ---- link to a descendant pin

	/**
	 * Links this pin to the pin pinT of a descendant, at path (relative to this pin's template).
	 */
	public void setConnectedPin(DevicePath path, PinTemplate pinT) {
		setValue("connectedPin", pinT);
		setValue("connectedPinPath", path == null ? null : path.escapedString());
	}

	public Optional<DeviceTemplate.DescendantPin> getConnectedPin() {
		if (mConnectedPin == null || mConnectedPin.getDb() == null || mConnectedPinPath == null) {
			return Optional.empty();
		}
		DevicePath path = DevicePath.fromEscapedString(getDb(), mConnectedPinPath);
		return path == null ? Optional.empty() : Optional.of(new DeviceTemplate.DescendantPin(path, mConnectedPin));
	}

	// ---- floorplan pins

	public FloorplanPin findFloorplanPin(DevicePath path) {
		return FloorplanPin.find(this, path);
	}

	/**
	 * Remembers the floorplan that owns this pin's floorplan pin at path, before a temporary move.
	 * The first owner stored for a path is kept.
	 */
	public void storeOriginalPinOwner(Floorplan owner, DevicePath path) {
		if (mOriginalPinOwners == null) {
			mOriginalPinOwners = new LinkedHashMap<>();
		}
		mOriginalPinOwners.putIfAbsent(path, owner);
	}

	/**
	 * Gives the floorplan pins back to the owners stored before a temporary move.
	 */
	public void restoreOriginalPinOwners() {
		if (mOriginalPinOwners == null) {
			return;
		}
		for (Map.Entry<DevicePath, Floorplan> e : mOriginalPinOwners.entrySet()) {
			FloorplanPin fp = findFloorplanPin(e.getKey());
			if (fp != null && fp.getOwner() != e.getValue()) {
				fp.setOwner(e.getValue());
			}
		}
		mOriginalPinOwners = null;
	}

	// ---- nets through the hierarchy

	/**
	 * Maps this pin's net up the path (ending at a device of this pin's template) as far as
	 * template top (the whole path when null) onto the nets named netName, created when missing
	 * (see NetMap.mapThroughPath).
	 */
	public Net mapNetUpPath(DevicePath path, DeviceTemplate top, String netName) {
		return mapNetUpPath(path, top, netName, false);
	}

	/**
	 * As mapNetUpPath(path, top, netName); with keepExisting the mappings the net already has are
	 * followed instead of being replaced by ones onto nets named netName.
	 */
	public Net mapNetUpPath(DevicePath path, DeviceTemplate top, String netName, boolean keepExisting) {
		DevicePath p = path;
		if (top != null) {
			p = path.copy();
			while (!p.isEmpty() && p.getFirst().getParent() != top) {
				p.removeFirst();
			}
		}
		return NetMap.mapThroughPath(p, mNet, netName, !keepExisting);
	}

	/**
	 * A copy of this pin (attributes, ports) in another template, on the net of the same name
	 * there (created when missing; the unused net for an unused pin). Pads are shared when the
	 * templates are on the same substrate and copied otherwise.
	 */
	public PinTemplate copyTo(DeviceTemplate dt) {
		Net net = mNet == null || mNet.isUnused() ? dt.getNetUnused() : Net.getOrCreate(dt, mNet.getName());
		PinTemplate copy = create(net, mName);
		copy.setType(mType);
		copy.setDirection(mDirection);
		copy.setUse(mUse);
		copy.setValue("userFunction", mUserFunction);
		copy.setIsVirtual(mIsVirtual);
		copy.setIsDynamic(mIsDynamic);
		copy.setIsPin1(mIsPin1);
		copy.setIsSynthesized(mIsSynthesized);
		for (String n : AUtil.arrayList(getSoftValueNames())) {
			copy.setValue(n, getValue(n));
		}
		for (PortTemplate p : getPortTemplates()) {
			PadTemplate pad = p.getPadTemplate();
			if (pad != null && dt.getSubstrate() != null && pad.getSubstrate() != dt.getSubstrate()) {
				pad = pad.copyToSubstrate(dt.getSubstrate());
			}
			PortTemplate.create(copy, p.getLoc(), p.getRotate(), p.getMirror(), pad);
		}
		copy.createPinInstances();
		return copy;
	}

	@Override
	public String toString() {
		return getKeyStr();
	}
}
