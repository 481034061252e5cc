package com.velvevik.acl.db.std;

import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

/**
 * Two pins that touch across a contact layer: pin A (side A of the contact layer) at its path
 * from the design, and pin B (side B) at its path.
 */
public class PinMap extends DbObject {
	@DbFieldDef.Hard(key = true, owner = true)
	protected ContactLayer mContactLayer;
	@DbFieldDef.Hard(key = true)
	protected StoredPath mPinAPath;
	@DbFieldDef.Hard(key = true)
	protected PinTemplate mPinA;
	@DbFieldDef.Hard(key = true)
	protected StoredPath mPinBPath;
	@DbFieldDef.Hard(key = true)
	protected PinTemplate mPinB;

	protected PinMap() {
	}

	public PinMap(ContactLayer cl, PinTemplate pinA, StoredPath pathA, PinTemplate pinB, StoredPath pathB) {
		mContactLayer = cl;
		mPinA = pinA;
		mPinAPath = pathA;
		mPinB = pinB;
		mPinBPath = pathB;
	}

	//! the map of the two pins on cl (existing or new)
	public static PinMap create(ContactLayer cl, PinTemplate pinA, DevicePath pathA, PinTemplate pinB,
			DevicePath pathB) {
		for (PinMap pm : get(cl))
			if (pm.getPinA() == pinA && pm.getPinB() == pinB && PersonalityMap.samePath(pathA, pm.getPinAPath())
					&& PersonalityMap.samePath(pathB, pm.getPinBPath()))
				return pm;
		return cl.getDb().add(new PinMap(cl, pinA, StoredPath.get(pathA), pinB, StoredPath.get(pathB)));
	}

	public static IterableIterator<PinMap> get(ContactLayer cl) {
		return cl.getRelated("PinMap-contactLayer", PinMap.class);
	}

	//! the maps of pin on either side
	public static IterableIterator<PinMap> get(PinTemplate pin) {
		return pin.getDb().getObjects(PinMap.class).filter(pm -> pm.getPinA() == pin || pm.getPinB() == pin);
	}

	//! the maps of pin seen at path (the path of the pin's device from the design)
	public static IterableIterator<PinMap> get(DevicePath path, PinTemplate pin) {
		return get(pin).filter(pm -> (pm.getPinA() == pin && PersonalityMap.samePath(path, pm.getPinAPath()))
				|| (pm.getPinB() == pin && PersonalityMap.samePath(path, pm.getPinBPath())));
	}

	//! the pins that pin (at path, its device's path from the design) touches through pin maps
	public static IterableIterator<HierInst<PinTemplate>> getContactPin(DevicePath path, PinTemplate pin) {
		return get(path, pin).map(pm -> (pm.getPinA() == pin && PersonalityMap.samePath(path, pm.getPinAPath()))
				? pm.getHierPinB() : pm.getHierPinA());
	}

	public static IterableIterator<HierInst<PinTemplate>> getContactPin(HierInst<PinInstance> pin) {
		return getContactPin(pin.getPath(), pin.getDbObject().getPinTemplate());
	}

	public static IterableIterator<PinMap> getValid(Db db) {
		return db.getObjects(PinMap.class).filter(PinMap::isValid);
	}

	public static void deleteInvalid(Db db) {
		for (PinMap pm : db.getObjects(PinMap.class))
			if (!pm.isValid())
				pm.deleteFromDb();
	}

	//! deletes every pin map of the current design
	public static void deleteAll() {
		Db db = OrbitIO.getCurDb();
		if (db != null)
			for (PinMap pm : db.getObjects(PinMap.class))
				pm.deleteFromDb();
	}

	//! both pins exist and are still seen at their paths, and the contact layer is valid
	public boolean isValid() {
		if (getDb() == null || mContactLayer == null || !mContactLayer.isValid())
			return false;
		return isValidSide(mPinA, getPinAPath()) && isValidSide(mPinB, getPinBPath());
	}

	protected static boolean isValidSide(PinTemplate pin, DevicePath path) {
		return pin != null && pin.getDb() != null && path != null && path.isValid()
				&& path.getDeviceTemplate() == pin.getDeviceTemplate();
	}

	public ContactLayer getContactLayer() {
		return mContactLayer;
	}

	//! the template holding both sides of the contact layer
	public DeviceTemplate getOwner() {
		return mContactLayer.getOwner();
	}

	public Layer getContactLayerA() {
		return mContactLayer.getContactLayerA();
	}

	public Layer getContactLayerB() {
		return mContactLayer.getContactLayerB();
	}

	public PinTemplate getPinA() {
		return mPinA;
	}

	public PinTemplate getPinB() {
		return mPinB;
	}

	public DevicePath getPinAPath() {
		return mPinAPath == null ? null : mPinAPath.getDevicePath();
	}

	public DevicePath getPinBPath() {
		return mPinBPath == null ? null : mPinBPath.getDevicePath();
	}

	public HierInst<PinTemplate> getHierPinA() {
		return new HierInst<>(getPinAPath(), mPinA);
	}

	public HierInst<PinTemplate> getHierPinB() {
		return new HierInst<>(getPinBPath(), mPinB);
	}

	//! the device pin A belongs to
	public Device getDeviceA() {
		DevicePath p = getPinAPath();
		return (p == null || p.isEmpty()) ? null : p.getLast();
	}

	public Device getDeviceB() {
		DevicePath p = getPinBPath();
		return (p == null || p.isEmpty()) ? null : p.getLast();
	}

	//! the path of the contact device of side A (from the design)
	public DevicePath getContactDevPathA() {
		return mContactLayer.getDevicePathA();
	}

	public DevicePath getContactDevPathB() {
		return mContactLayer.getDevicePathB();
	}

	public DevicePath getPinAPathFromContactDev() {
		return getPinAPath().getRelativePath(getContactDevPathA());
	}

	public DevicePath getPinBPathFromContactDev() {
		return getPinBPath().getRelativePath(getContactDevPathB());
	}

	//! the pin's net mapped up from its device to the device at the end of upTo (a prefix of pinPath)
	protected static Net mapNetUp(PinTemplate pin, DevicePath pinPath, DevicePath upTo) {
		Net net = pin.getNet();
		if (net == null || pinPath == null || upTo == null)
			return null;
		for (int i = pinPath.size() - 1; i >= upTo.size() && net != null; i--)
			net = NetMap.getParentNet(pinPath.get(i), net);
		return net;
	}

	//! pin A's net in the template of side A's contact device
	public Net getNetAtContactDevA() {
		return mapNetUp(mPinA, getPinAPath(), getContactDevPathA());
	}

	public Net getNetAtContactDevB() {
		return mapNetUp(mPinB, getPinBPath(), getContactDevPathB());
	}

	//! pin A's net in the template of the substrate instance it sits in
	public Net getNetAtSubstrateInstA() {
		DevicePath p = getPinAPath();
		return mapNetUp(mPinA, p, p.pathToSubstrate());
	}

	public Net getNetAtSubstrateInstB() {
		DevicePath p = getPinBPath();
		return mapNetUp(mPinB, p, p.pathToSubstrate());
	}

	public HierInst<Net> getHierNetA() {
		return new HierInst<>(getContactDevPathA(), getNetAtContactDevA());
	}

	public HierInst<Net> getHierNetB() {
		return new HierInst<>(getContactDevPathB(), getNetAtContactDevB());
	}

	//! the two pins' nets map up to one net of the contact layer's owner
	public boolean hasNetMapping() {
		DevicePath common = getContactDevPathA().commonAnscestor(getContactDevPathB());
		Net a = mapNetUp(mPinA, getPinAPath(), common);
		Net b = mapNetUp(mPinB, getPinBPath(), common);
		return a != null && a == b;
	}

	/**
	 * Connects the two contact devices' nets through one net of the owner: the net one side already
	 * maps to, else a new net named after side A's net. Unused nets are mapped only with
	 * handleNetUnused. Returns false when nothing could be mapped.
	 */
	public boolean createNetMapping() {
		return createNetMapping(false);
	}

	public boolean createNetMapping(boolean handleNetUnused) {
		if (hasNetMapping())
			return true;
		Net netA = getNetAtContactDevA(), netB = getNetAtContactDevB();
		if (netA == null || netB == null)
			return false;
		if (!handleNetUnused && (netA.isUnused() || netB.isUnused()))
			return false;
		DevicePath pathA = getContactDevPathA(), pathB = getContactDevPathB();
		DevicePath common = pathA.commonAnscestor(pathB);
		Net parentA = mapNetUp(mPinA, getPinAPath(), common);
		Net parentB = mapNetUp(mPinB, getPinBPath(), common);
		Net target = (parentA != null) ? parentA : parentB;
		if (target == null)
			target = NetMap.mapThroughPath(pathA.getRelativePath(common), netA, netA.getName());
		else if (parentA == null)
			NetMap.mapUpTo(pathA.getRelativePath(common), netA, target);
		if (target == null)
			return false;
		if (parentB == null)
			NetMap.mapUpTo(pathB.getRelativePath(common), netB, target);
		return hasNetMapping();
	}

	@Override
	public String toString() {
		return String.format("%s/%s <-> %s/%s", getPinAPath(), mPinA == null ? "" : mPinA.getName(), getPinBPath(),
				mPinB == null ? "" : mPinB.getName());
	}
}
