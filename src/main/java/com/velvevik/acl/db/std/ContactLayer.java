package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * Two stacked substrate instances that touch: the device at path A touches the device at path B,
 * layer A of the first against layer B of the second. Paths are from the design; the owner is
 * the template of their common ancestor. Pins of both sides that overlap on the contact layers
 * are paired by PinMaps.
 */
public class ContactLayer extends DbObject {

	//! template types whose instances are offered as contact devices
	public static final Set<DeviceTemplate.Type> DEFAULT_CONTACT_TYPE = EnumSet.of(DeviceTemplate.Type.DIE,
			DeviceTemplate.Type.PACKAGE, DeviceTemplate.Type.PACKAGEDDIE, DeviceTemplate.Type.INTERPOSER,
			DeviceTemplate.Type.BOARD);

	//! by key string, so the order does not change while objects are edited
	public static final Comparator<ContactLayer> StableComparator = Comparator.comparing(ContactLayer::getKeyStr);

	@DbFieldDef.Hard(key = true)
	protected StoredPath mDevicePathA;
	@DbFieldDef.Hard(key = true, owner = true)
	protected Layer mContactLayerA;
	@DbFieldDef.Hard(key = true)
	protected StoredPath mDevicePathB;
	@DbFieldDef.Hard(key = true, owner = true)
	protected Layer mContactLayerB;
	//! gap between the two contact layers
	@DbFieldDef.Hard
	protected long mHeight;

	protected ContactLayer() {
	}

	public ContactLayer(StoredPath pathA, Layer layerA, StoredPath pathB, Layer layerB) {
		mDevicePathA = pathA;
		mContactLayerA = layerA;
		mDevicePathB = pathB;
		mContactLayerB = layerB;
	}

	public static ContactLayer create(DevicePath pathA, Layer layerA, DevicePath pathB, Layer layerB) {
		ContactLayer cl = get(pathA, layerA, pathB, layerB);
		if (cl != null)
			return cl;
		return layerA.getDb().add(new ContactLayer(StoredPath.get(pathA), layerA, StoredPath.get(pathB), layerB));
	}

	//! script form: paths in their string form, layers by name on the substrate of each path
	public static ContactLayer create(Db db, String pathA, String layerA, String pathB, String layerB) {
		DevicePath a = DevicePath.fromString(db, pathA);
		DevicePath b = DevicePath.fromString(db, pathB);
		if (a == null || b == null) {
			ALog.logError("Invalid contact device path '%s' or '%s'.", pathA, pathB);
			return null;
		}
		Layer la = findLayer(a, layerA);
		Layer lb = findLayer(b, layerB);
		if (la == null || lb == null) {
			ALog.logError("No layer '%s' on '%s' or no layer '%s' on '%s'.", layerA, pathA, layerB, pathB);
			return null;
		}
		return create(a, la, b, lb);
	}

	protected static Layer findLayer(DevicePath path, String name) {
		Substrate s = path.getDeviceTemplate().getSubstrate();
		if (s == null)
			return null;
		for (Layer l : s.getLayers())
			if (l.getName().equals(name))
				return l;
		return null;
	}

	public static ContactLayer get(DevicePath pathA, Layer layerA, DevicePath pathB, Layer layerB) {
		for (ContactLayer cl : layerA.getRelated("ContactLayer-contactLayerA", ContactLayer.class))
			if (cl.getContactLayerB() == layerB && PersonalityMap.samePath(pathA, cl.getDevicePathA())
					&& PersonalityMap.samePath(pathB, cl.getDevicePathB()))
				return cl;
		return null;
	}

	//! the contact layers between the two paths, in either order
	public static List<ContactLayer> get(DevicePath pathA, DevicePath pathB) {
		List<ContactLayer> l = new ArrayList<>();
		for (ContactLayer cl : pathA.getDb().getObjects(ContactLayer.class)) {
			if (!cl.isValid())
				continue;
			DevicePath a = cl.getDevicePathA(), b = cl.getDevicePathB();
			if ((PersonalityMap.samePath(pathA, a) && PersonalityMap.samePath(pathB, b))
					|| (PersonalityMap.samePath(pathA, b) && PersonalityMap.samePath(pathB, a)))
				l.add(cl);
		}
		return l;
	}

	//! the valid contact layers with path as either side
	public static List<ContactLayer> get(DevicePath path) {
		List<ContactLayer> l = new ArrayList<>();
		for (ContactLayer cl : getValid(path.getDb()))
			if (cl.isContacted(path))
				l.add(cl);
		return l;
	}

	//! a valid contact layer has path as a side
	public static boolean hasContact(DevicePath path) {
		return path != null && path.getDb() != null && !get(path).isEmpty();
	}

	public static IterableIterator<ContactLayer> getValid(Db db) {
		return db.getObjects(ContactLayer.class).filter(ContactLayer::isValid);
	}

	public static void deleteInvalid(Db db) {
		for (ContactLayer cl : db.getObjects(ContactLayer.class))
			if (!cl.isValid())
				cl.deleteFromDb();
	}

	//! both paths still lead to devices and each layer belongs to its side's substrate
	public boolean isValid() {
		if (getDb() == null || mDevicePathA == null || mDevicePathB == null || mContactLayerA == null
				|| mContactLayerB == null)
			return false;
		DevicePath a = getDevicePathA(), b = getDevicePathB();
		if (a == null || b == null || !a.isValid() || !b.isValid() || a.isEmpty() || b.isEmpty())
			return false;
		return a.getDeviceTemplate().getSubstrate() == mContactLayerA.getSubstrate()
				&& b.getDeviceTemplate().getSubstrate() == mContactLayerB.getSubstrate();
	}

	public DevicePath getDevicePathA() {
		return mDevicePathA == null ? null : mDevicePathA.getDevicePath();
	}

	public DevicePath getDevicePathB() {
		return mDevicePathB == null ? null : mDevicePathB.getDevicePath();
	}

	public Layer getContactLayerA() {
		return mContactLayerA;
	}

	public Layer getContactLayerB() {
		return mContactLayerB;
	}

	public Device getDeviceA() {
		return getDevicePathA().getLast();
	}

	public Device getDeviceB() {
		return getDevicePathB().getLast();
	}

	public DeviceTemplate getDeviceTemplateA() {
		return getDevicePathA().getDeviceTemplate();
	}

	public DeviceTemplate getDeviceTemplateB() {
		return getDevicePathB().getDeviceTemplate();
	}

	//! the template of the substrate instance side A sits in
	public DeviceTemplate getSubstrateDeviceTemplateA() {
		return getDevicePathA().getSubstrateDeviceTemplate();
	}

	public DeviceTemplate getSubstrateDeviceTemplateB() {
		return getDevicePathB().getSubstrateDeviceTemplate();
	}

	//! the template both device paths start from: the check results and auto-fixes give pin paths
	//! relative to it (HierInst paths of getPinOnContactLayerA/B, PortContactAutoFix's path strings)
	public DeviceTemplate getOwner() {
		DeviceTemplate root = getDevicePathA().getRoot();
		return root != null ? root : Design.getDesign(getDb());
	}

	public long getHeight() {
		return mHeight;
	}

	public void setHeight(long h) {
		setValue("height", h);
	}

	public boolean isContactWithPathA(DevicePath path) {
		return PersonalityMap.samePath(path, getDevicePathA());
	}

	public boolean isContacted(DevicePath path) {
		return PersonalityMap.samePath(path, getDevicePathA()) || PersonalityMap.samePath(path, getDevicePathB());
	}

	/**
	 * The two paths for every instance of the owner: the stored pair with the owner's instance path
	 * replaced by each of its hierarchical instances.
	 */
	public List<APair<DevicePath, DevicePath>> getContactFullPaths() {
		List<APair<DevicePath, DevicePath>> l = new ArrayList<>();
		DevicePath a = getDevicePathA(), b = getDevicePathB();
		DevicePath common = a.commonAnscestor(b);
		if (common == null || common.isEmpty()) {
			l.add(new APair<>(a, b));
			return l;
		}
		DevicePath relA = a.getRelativePath(common), relB = b.getRelativePath(common);
		for (DevicePath inst : common.getDeviceTemplate().getHierarchicalInstances()) {
			DevicePath fa = inst.copy();
			fa.addAll(relA);
			DevicePath fb = inst.copy();
			fb.addAll(relB);
			l.add(new APair<>(fa, fb));
		}
		return l;
	}

	//! the side's device and its descendants (paths from the design)
	protected static List<DevicePath> getSidePaths(DevicePath side) {
		List<DevicePath> l = new ArrayList<>();
		l.add(side);
		l.addAll(side.getDescendants(false));
		return l;
	}

	protected static IterableIterator<HierInst<PinTemplate>> getPinsOnLayer(DevicePath side, Layer layer) {
		List<HierInst<PinTemplate>> l = new ArrayList<>();
		if (side == null)
			return AIterableItr.itr(l.iterator());
		for (DevicePath dp : getSidePaths(side))
			for (PinTemplate p : dp.getDeviceTemplate().getPins())
				if (p.getShapesOnLayer(layer).hasNext())
					l.add(new HierInst<>(dp, p));
		return AIterableItr.itr(l.iterator());
	}

	protected static IterableIterator<HierInst<PortTemplate>> getPortsOnLayer(DevicePath side, Layer layer) {
		List<HierInst<PortTemplate>> l = new ArrayList<>();
		if (side == null)
			return AIterableItr.itr(l.iterator());
		for (DevicePath dp : getSidePaths(side))
			for (PinTemplate p : dp.getDeviceTemplate().getPins())
				for (PortTemplate pt : p.getPortTemplates())
					if (pt.getLayerShapesOnLayer(layer).hasNext())
						l.add(new HierInst<>(dp, pt));
		return AIterableItr.itr(l.iterator());
	}

	//! side A's pins (with their paths from the design) that have shapes on contact layer A
	public IterableIterator<HierInst<PinTemplate>> getPinOnContactLayerA() {
		return getPinsOnLayer(getDevicePathA(), mContactLayerA);
	}

	public IterableIterator<HierInst<PinTemplate>> getPinOnContactLayerB() {
		return getPinsOnLayer(getDevicePathB(), mContactLayerB);
	}

	public IterableIterator<HierInst<PortTemplate>> getPortOnContactLayerA() {
		return getPortsOnLayer(getDevicePathA(), mContactLayerA);
	}

	public IterableIterator<HierInst<PortTemplate>> getPortOnContactLayerB() {
		return getPortsOnLayer(getDevicePathB(), mContactLayerB);
	}

	//! the reference pin map file the pin-map checks compare against (soft field), or null
	public String getRefPinMapCsv() {
		return getValue("ReferenceCompareFile", String.class);
	}

	//! sets (null: clears) the reference pin map file
	public void setRefPinMapCsv(String path) {
		setValue("ReferenceCompareFile", path);
	}

	public String getSimpleString() {
		return String.format("%s_%s__%s_%s", getDevicePathA().getLast().getName(), mContactLayerA.getName(),
				getDevicePathB().getLast().getName(), mContactLayerB.getName());
	}

	@Override
	public String toString() {
		return String.format("%s:%s - %s:%s", getDevicePathA(), mContactLayerA == null ? "" : mContactLayerA.getName(),
				getDevicePathB(), mContactLayerB == null ? "" : mContactLayerB.getName());
	}
}
