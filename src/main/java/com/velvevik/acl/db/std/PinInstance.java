package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.db.Selection.SelSet;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * A pin template as it appears in one device of its template. Its net is the pin template's net
 * (a net of the device's template); NetMaps carry it to the nets above. An instance may override
 * the pin's name, carries a pin number, a fixed flag, who set its net, and belongs to
 * personalities (port groups, bond rings, route groups).
 */
public class PinInstance extends DbObject {

	/**
	 * Who last set the net of the pin.
	 */
	public enum NetSetterType {
		UNKNOWN, INTERACTIVE_USER, CONNECTION_OPT, CSV, DECORATOR, IOVIEWSETTER, VERILOG
	}

	/**
	 * By location in the parent template: x, then y.
	 */
	public static final Comparator<PinInstance> CompareLocation = Comparator
			.comparingLong((PinInstance p) -> p.getLoc().getX()).thenComparingLong(p -> p.getLoc().getY());

	protected static final Set<Personality.Type> ROUTE_TYPES = Set.of(Personality.Type.RDL, Personality.Type.DIEESCAPE,
			Personality.Type.FC, Personality.Type.PckFree, Personality.Type.PCBFree, Personality.Type.PCBFixed);

	@DbFieldDef.Hard(key = true, owner = true)
	protected Device mDevice;
	@DbFieldDef.Hard(key = true, owner = true)
	protected PinTemplate mPinTemplate;
	//! the instance's own name, null when it shows the pin template's name
	@DbFieldDef.Hard
	protected String mName;
	@DbFieldDef.Hard
	protected int mPinNum;
	@DbFieldDef.Hard
	protected boolean mFixed;
	@DbFieldDef.Hard
	protected NetSetterType mNetSetterType;
	//! a pin (e.g. a via or contact of another device) joined to this one from outside its device
	@DbFieldDef.Hard
	protected PinInstance mExternallyConnectedTo;
	@DbFieldDef.Hard(persist = false)
	protected PinInstance mCopiedFrom;
	//! the BONDRING personality (bond ring definition) the pin is wire bonded in, at most one
	@DbFieldDef.Hard
	protected Personality mBondRingPersonality;

	protected PinInstance() {
	}

	public PinInstance(String name, Device device, PinTemplate pinTemplate) {
		mDevice = device;
		mPinTemplate = pinTemplate;
		mName = name == null || (pinTemplate != null && name.equals(pinTemplate.getName())) ? null : name;
	}

	public static PinInstance create(Db db, String name, Device device, PinTemplate pinTemplate) {
		PinInstance pi = getPinInstance(device, pinTemplate);
		if (pi != null) {
			return pi;
		}
		return db.add(new PinInstance(name, device, pinTemplate));
	}

	/**
	 * The instance of pinTemplate in device (made when a pin of the device's template has none yet, as
	 * for a pin added after the device), or null.
	 */
	public static PinInstance getPinInstance(Device device, PinTemplate pinTemplate) {
		if (device == null || pinTemplate == null || device.getDb() == null || pinTemplate.getDb() == null) {
			return null;
		}
		PinInstance pi = device.getDb().getByKeyStr(PinInstance.class,
				device.getKeyStr() + PrimaryKey.KEY_SEP + pinTemplate.getKeyStr());
		if (pi == null && pinTemplate.getDeviceTemplate() == device.getTemplate()) {
			pi = device.getDb().add(new PinInstance(null, device, pinTemplate));
		}
		return pi;
	}

	/**
	 * The instance of the pin template in the last device of the path.
	 */
	public static PinInstance getPinInstance(HierInst<? extends DbObject> hPinT) {
		return getPinInstance(hPinT, false);
	}

	/**
	 * As getPinInstance(hPinT); with create a missing instance is made.
	 */
	public static PinInstance getPinInstance(HierInst<? extends DbObject> hPinT, boolean create) {
		if (hPinT == null || hPinT.getPath() == null || hPinT.getPath().isEmpty()) {
			return null;
		}
		DbObject o = hPinT.getDbObject();
		if (o instanceof PinInstance) {
			return (PinInstance) o;
		}
		PinTemplate pt = o instanceof PortTemplate ? ((PortTemplate) o).getPinTemplate() : (PinTemplate) o;
		Device d = hPinT.getPath().getLast();
		PinInstance pi = getPinInstance(d, pt);
		if (pi == null && create && pt != null && d.getTemplate() == pt.getDeviceTemplate()) {
			pi = create(d.getDb(), pt.getName(), d, pt);
		}
		return pi;
	}

	/**
	 * The selected pin instances, keeping only the first of those that share a pin template.
	 */
	public static SelSet removePinsWithDuplicatePinTemplates(SelSet in) {
		SelSet out = new SelSet();
		Set<PinTemplate> seen = new HashSet<>();
		for (APair<DevicePath, DbObject> e : in.getElements()) {
			if (e.second instanceof PinInstance && !seen.add(((PinInstance) e.second).getPinTemplate())) {
				continue;
			}
			out.add(e.first, e.second);
		}
		return out;
	}

	// ---- fields

	public Device getDevice() {
		return mDevice;
	}

	public PinTemplate getPinTemplate() {
		return mPinTemplate;
	}

	/**
	 * The template of the pin (and of the device).
	 */
	public DeviceTemplate getDeviceTemplate() {
		return mPinTemplate == null ? null : mPinTemplate.getDeviceTemplate();
	}

	/**
	 * The instance's name when it has one, else the pin template's.
	 */
	public String getName() {
		return mName != null ? mName : mPinTemplate == null ? null : mPinTemplate.getName();
	}

	public String getPinInstanceName() {
		return mName;
	}

	/**
	 * Gives the instance its own name; null, "" or the template's name removes it.
	 */
	public void setPinInstanceName(String name) {
		if (name == null || name.isEmpty() || (mPinTemplate != null && name.equals(mPinTemplate.getName()))) {
			clrName();
		} else {
			setValue("name", name);
		}
	}

	public void clrName() {
		setValue("name", null);
	}

	public int getPinNum() {
		return mPinNum;
	}

	public void setPinNum(int n) {
		setValue("pinNum", n);
	}

	public boolean fixed() {
		return mFixed;
	}

	public void fixed(boolean b) {
		setValue("fixed", b);
	}

	public NetSetterType getNetSetterType() {
		return mNetSetterType;
	}

	public void setNetSetterType(NetSetterType t) {
		setValue("netSetterType", t);
	}

	public PinTemplate.Type getType() {
		return mPinTemplate == null ? null : mPinTemplate.getType();
	}

	public boolean isWireEnd() {
		return getType() == PinTemplate.Type.WIREEND;
	}

	public PadTemplate getPadTemplate() {
		return mPinTemplate == null ? null : mPinTemplate.getPadTemplate();
	}

	public Substrate getSubstrate() {
		return mPinTemplate == null ? null : mPinTemplate.getSubstrate();
	}

	/**
	 * The substrate of the pad of the pin's first port (the pin's substrate without pad).
	 */
	public Substrate getPortSubstrate() {
		PadTemplate pad = getPadTemplate();
		return pad != null ? pad.getSubstrate() : getSubstrate();
	}

	// ---- net

	public Net getNet() {
		return mPinTemplate == null ? null : mPinTemplate.getNet();
	}

	/**
	 * Puts the pin (the pin template, so every instance) on net, a net of the device's template.
	 */
	public boolean setNet(Net net) {
		return mPinTemplate != null && mPinTemplate.setNet(net);
	}

	public boolean isOnUsedNet() {
		Net n = getNet();
		return n != null && !n.isUnused();
	}

	/**
	 * Gives the pin a net named netName from its template up to template stop: the pin's net
	 * (made when it is unused) and, on each level of a path of the device up to stop, a net of
	 * that name mapped from below.
	 */
	public Net setNetFromHereToTemplate(String netName, DeviceTemplate stop) {
		Net net = getNet();
		if (!NetMap.isMappable(net) || !net.getName().equals(netName)) {
			Net n = Net.getOrCreate(getDeviceTemplate(), netName);
			if (n == null) {
				return null;
			}
			setNet(n);
			net = n;
		}
		for (DevicePath p : mDevice.getHierarchicalInstances()) {
			DevicePath rel = stop == null ? p : p.getRelativePathFromAnchor(stop);
			if (rel == null) {
				continue;
			}
			return NetMap.mapThroughPath(rel, net, netName, true);
		}
		return net;
	}

	// ---- geometry

	/**
	 * Pad coordinates of the first port to the coordinates of the template the device sits in.
	 */
	public ATransform getLocalTransform() {
		return mPinTemplate.getLocalTransform().within(mDevice.getTransform());
	}

	/**
	 * The pin's location in the template the device is placed in.
	 */
	public APoint2D getLoc() {
		return getLocalLoc().transform(mDevice.getTransform());
	}

	/**
	 * The pin's location in its own template.
	 */
	public APoint2D getLocalLoc() {
		return mPinTemplate.getLoc();
	}

	public float getRotate() {
		return getLocalTransform().getRotate();
	}

	/**
	 * The transform from pad coordinates to the world of the path (the path ends at this pin's
	 * device).
	 */
	public ATransform getWorldTransform(DevicePath path) {
		return mPinTemplate.getLocalTransform().within(path.getTransform());
	}

	public APoint2D getWorldLoc(DevicePath path) {
		return mPinTemplate.getLoc().transform(path.getTransform());
	}

	/**
	 * The side of the device's parent (its die, in world orientation) that the pin is nearest to;
	 * the path ends at this pin's device.
	 */
	public AGeomUtil.CompassDir getSide(DevicePath path) {
		return getDevice().getParentWorldBB(path).closestSide(getWorldLoc(path));
	}

	public float getWorldRotation(DevicePath path) {
		return getWorldTransform(path).getRotate();
	}

	/**
	 * The bounds of the pin's ports in the world of the path.
	 */
	public ARect getWorldBounds(DevicePath path) {
		return mPinTemplate.getBounds().transform(path.getTransform());
	}

	/**
	 * The world bounds through the full path from the root: the path itself when it is absolute.
	 */
	public ARect getWorldTopLevelBounds(DevicePath path) {
		return getWorldBounds(path);
	}

	public APoint2D getWorldCenterLoc(DevicePath path) {
		return getWorldBounds(path).center();
	}

	/**
	 * The pin's largest shape (any layer) placed in the world of the path; null without shapes.
	 */
	public AGeom getWorldShape(DevicePath path) {
		return getWorldShapeOnLayer(path, null);
	}

	/**
	 * The pin's largest shape on the layer (any layer when null), placed by its port in the world
	 * of the path (ending at this pin's device); null without shapes.
	 */
	public AGeom getWorldShapeOnLayer(DevicePath path, Layer layer) {
		AGeom best = null;
		double bestArea = -1;
		for (PortTemplate p : mPinTemplate.getPortTemplates()) {
			APair<LayerShape, Double> b = p.getLargestGeom(layer);
			if (b != null && b.second > bestArea && b.first.getGeom() != null) {
				bestArea = b.second;
				best = b.first.getGeom().transform(p.getLocalTransform());
			}
		}
		return best == null || path == null ? best : best.transform(path.getTransform());
	}

	public boolean hasShapeOnLayer(Layer layer) {
		return mPinTemplate.getShapesOnLayer(layer).hasNext();
	}

	public Stream<Layer> getLayersInUse() {
		return mPinTemplate.getLayersInUse();
	}

	public AGeom getSubstrateShapeOnLayer(DevicePath path, Layer layer) {
		for (PortTemplate p : mPinTemplate.getPortTemplates()) {
			for (LayerShape ls : p.getLayerShapes(layer)) {
				if (ls.getGeom() != null) {
					AGeom g = ls.getGeom().transform(p.getLocalTransform());
					// into the frame of the substrate the pin sits in: only the part of the path below
					// its substrate instance counts (the whole path when it holds none)
					return path == null ? g : g.transform(path.getRelativePath(path.pathToSubstrate()).getTransform());
				}
			}
		}
		return null;
	}

	/**
	 * The instance nearest to worldLoc (within maxDist) among the pins of the design under the
	 * root of path, other than this one and those in exclude; null when none is that close.
	 */
	public HierInst<PinInstance> getClosestInst(DevicePath path, APoint2D worldLoc, SelSet exclude, long maxDist) {
		HierInst<PinInstance> best = null;
		long bestDist = maxDist;
		for (PinInstance pi : getDb().getObjects(PinInstance.class)) {
			if (pi == this || (exclude != null && exclude.contains(pi))) {
				continue;
			}
			for (DevicePath p : pi.getDevice().getHierarchicalInstances()) {
				if (path != null && !path.isEmpty() && p.getRoot() != path.getRoot()) {
					continue;
				}
				long d = pi.getWorldLoc(p).distance(worldLoc);
				if (d <= bestDist) {
					bestDist = d;
					best = HierInst.create(p, pi);
				}
			}
		}
		return best;
	}

	/**
	 * Adds to l (a new list when null) the paths of the packages holding the pins joined to this
	 * one (seen at ref, the path to this pin's device), each once.
	 */
	public List<DevicePath> addConnectedPackagesToList(DevicePath ref, List<DevicePath> l) {
		if (l == null) {
			l = new ArrayList<>();
		}
		DevicePath path = ref == null ? new DevicePath(mDevice)
				: ref.isEmpty() || ref.getLast() != mDevice ? ref.withChild(mDevice) : ref;
		for (com.velvevik.orbit.HierPin hp : NetMap.getConnectedDevicePathPorts(getNet(), path)) {
			DevicePath pkg = hp.getPath().pathToLowestPackage();
			if (pkg == null || pkg.isEmpty()) {
				continue;
			}
			boolean present = false;
			for (DevicePath p : l) {
				present |= p.sameAs(pkg);
			}
			if (!present) {
				l.add(pkg);
			}
		}
		return l;
	}

	// ---- wires and connections

	/**
	 * The wires ending on this pin instance: wires of the pin's own template, and wires of
	 * templates above whose end path leads to this instance's device. With allInstances every
	 * wire ending on the pin template counts.
	 */
	public Stream<Wire> getConnectedWires(boolean allInstances) {
		return mPinTemplate.getConnectedWires().stream().filter(w -> allInstances || Wire.ends(w.getPinA(), this)
				|| Wire.ends(w.getPinB(), this));
	}

	public Wire getBundleWire(Bundle b) {
		for (Wire w : mPinTemplate.getConnectedWires()) {
			if (w.getBundle() == b) {
				return w;
			}
		}
		return null;
	}

	public List<Connection> getConnections() {
		List<Connection> l = new ArrayList<>();
		for (Connection c : getDb().getObjects(Connection.class)) {
			if (c.getPortA() == this || c.getPortB() == this) {
				l.add(c);
			}
		}
		return l;
	}

	/**
	 * The pins (vias, contacts of other devices) joined to this one from outside.
	 */
	public List<PinInstance> getExternallyConnected() {
		return AUtil.arrayList(getRelated("PinInstance-externallyConnectedTo", PinInstance.class));
	}

	public PinInstance getFirstExternallyConnected() {
		IterableIterator<PinInstance> it = getRelated("PinInstance-externallyConnectedTo", PinInstance.class);
		return it.hasNext() ? it.next() : null;
	}

	/**
	 * Records that child (e.g. a via pin) is joined to this pin from outside.
	 */
	public void setChildExternallyConnected(PinInstance child) {
		child.setValue("externallyConnectedTo", this);
	}

	public void setCopiedFrom(PinInstance from) {
		setValue("copiedFrom", from);
	}

	public PinInstance getCopiedFrom() {
		return mCopiedFrom;
	}

	// ---- personalities

	public List<PersonalityMap> getPersonalityMaps() {
		return PersonalityMap.getPersonalityMaps(this).collect(Collectors.toList());
	}

	/**
	 * The first PORT personality of the pin, or null.
	 */
	public Personality getPersonality() {
		return PersonalityMap.getPersonalities(Personality.Type.PORT, this).map(PersonalityMap::getPersonality)
				.findFirst().orElse(null);
	}

	/**
	 * The names of the pin's personalities, comma separated; with quote each in quotes, with
	 * portOnly only PORT personalities.
	 */
	public String getPersonalitiesString(boolean quote, boolean portOnly) {
		Set<String> names = new LinkedHashSet<>();
		PersonalityMap.getPersonalityMaps(this).map(PersonalityMap::getPersonality)
				.filter(p -> !portOnly || p.getType() == Personality.Type.PORT)
				.forEach(p -> names.add(quote ? "'" + p.getName() + "'" : p.getName()));
		return String.join(", ", names);
	}

	/**
	 * Puts the pin in the PORT personality p (leaving its other PORT personalities).
	 */
	public PersonalityMap assignToPersonality(Personality p) {
		if (p == null) {
			return null; // no personality given: the pin keeps what it has
		}
		Personality.removeAll(p.getType(), this);
		return PersonalityMap.assignToPersonality(this, p, false);
	}

	/**
	 * Leaves the other personalities of p's type and joins p.
	 */
	public PersonalityMap moveToPersonality(Personality p) {
		return assignToPersonality(p);
	}

	public void unAssignFromPersonality() {
		PersonalityMap.unAssignFromPersonality(this);
	}

	public void unAssignFromPersonality(Personality p) {
		PersonalityMap.unAssignFromPersonality(p, this);
	}

	public static boolean setPersonalityConstraints(Personality p, long ratio, boolean allowSwap) {
		Constraint.getOrCreate(p, Constraint.PORT_ASSIGN_RATIO, ratio).setValue(ratio);
		Constraint.getOrCreate(p, Constraint.ALLOW_SWAPPING, allowSwap).setValue(allowSwap);
		return true;
	}

	public Personality getBondRingPersonality() {
		return mBondRingPersonality;
	}

	public boolean belongsToRing(Personality p) {
		return mBondRingPersonality == p;
	}

	/**
	 * The other BONDRING personality (owned by the same template as p) the pin is in, or null.
	 */
	public Personality belongsToAnotherPersonalityOnSameDeviceTemplateAs(Personality p) {
		Personality o = mBondRingPersonality;
		return (o != null && o != p && o.getOwner() == p.getOwner()) ? o : null;
	}

	public boolean assignToBondRingDefinition(Personality p) {
		return setValue("bondRingPersonality", p);
	}

	public void unAssignToBondRingDefinition(Personality p) {
		if (mBondRingPersonality == p)
			setValue("bondRingPersonality", null);
	}

	/**
	 * The route group (RDL, die escape, flip chip, package or board route personality) of the
	 * pin, or null.
	 */
	public Personality getRouteGroup() {
		Personality rg = PersonalityMap.getPersonalityMaps(this).map(PersonalityMap::getPersonality)
				.filter(p -> ROUTE_TYPES.contains(p.getType())).findFirst().orElse(null);
		if (rg == null) // a bond finger routes in the ring it was made for (mapped on its template)
			rg = PersonalityMap.getPersonalities(Personality.Type.BONDRING, getPinTemplate())
					.map(PersonalityMap::getPersonality).findFirst().orElse(null);
		return rg;
	}

	/**
	 * Moves the pin into route group p (out of its other route groups).
	 */
	public PersonalityMap assignToRouteDefinition(Personality p) {
		removeFromRouteDefinition();
		return PersonalityMap.assignToPersonality(this, p, false);
	}

	public void removeFromRouteDefinition() {
		PersonalityMap.getPersonalityMaps(this).filter(pm -> ROUTE_TYPES.contains(pm.getPersonality().getType()))
				.collect(Collectors.toList()).forEach(PersonalityMap::deleteFromDb);
	}

	public static List<PinInstance> getBondRingPins(Personality p) {
		List<PinInstance> l = new ArrayList<>();
		p.getRelated("PinInstance-bondRingPersonality", PinInstance.class).forEach(l::add);
		return l;
	}

	public static int getBondRingPinCount(Personality p) {
		return getBondRingPins(p).size();
	}

	public static List<PinInstance> getRoutePins(Personality p) {
		return getMemberPins(p);
	}

	public static int getRoutePinCount(Personality p) {
		return getMemberPins(p).size();
	}

	protected static List<PinInstance> getMemberPins(Personality p) {
		List<PinInstance> l = new ArrayList<>();
		for (PersonalityMap pm : p.getRelated("PersonalityMap-personality", PersonalityMap.class)) {
			if (pm.getObject() instanceof PinInstance) {
				l.add((PinInstance) pm.getObject());
			}
		}
		return l;
	}

	@Override
	public String toString() {
		return getKeyStr();
	}
}
