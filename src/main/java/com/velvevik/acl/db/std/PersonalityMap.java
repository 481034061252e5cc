package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * One member of a personality: an object (pin instance, net, device, floorplan …) at a path of
 * devices from the personality's owner template.
 */
public class PersonalityMap extends DbObject {
	@DbFieldDef.Hard(key = true, owner = true)
	protected Personality mPersonality;
	@DbFieldDef.Hard(key = true)
	protected StoredPath mPath;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DbObject mObject;

	protected PersonalityMap() {
	}

	//! the same devices in the same order (whatever template each path is anchored at)
	static boolean samePath(List<Device> a, List<Device> b) {
		if (a == null || b == null || a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
			if (a.get(i) != b.get(i))
				return false;
		return true;
	}

	public PersonalityMap(Personality personality, StoredPath path, DbObject object) {
		mPersonality = personality;
		mPath = path;
		mObject = object;
	}

	public static PersonalityMap create(Personality personality, DevicePath relPath, DbObject object) {
		StoredPath sp = StoredPath.get(personality.getOwner(), relPath == null ? new DevicePath() : relPath);
		return personality.getDb().add(new PersonalityMap(personality, sp, object));
	}

	//! script form: personality by key, path (escaped string form, from the owner) and object by class and key
	public static PersonalityMap create(Db db, String personalityKey, String relPath, Class<? extends DbObject> c,
			String objectKey) {
		Personality p = Personality.getByKeyStr(db, personalityKey);
		DbObject o = db.getByKeyStr(c, objectKey);
		if (p == null || o == null) {
			ALog.logError("No personality '%s' or %s '%s'.", personalityKey, c.getSimpleName(), objectKey);
			return null;
		}
		DevicePath rel = (relPath == null || relPath.isEmpty()) ? new DevicePath(p.getOwner())
				: DevicePath.fromString(db, relPath, p.getOwner());
		if (rel == null) {
			ALog.logError("Invalid path '%s' below '%s'.", relPath, p.getOwner().getName());
			return null;
		}
		Optional<PersonalityMap> old = get(p, rel, o);
		return old.isPresent() ? old.get() : create(p, rel, o);
	}

	public static Optional<PersonalityMap> get(Personality personality, StoredPath path, DbObject object) {
		return getPersonalityMaps(object, personality).filter(pm -> pm.getPath() == path).findFirst();
	}

	public static Optional<PersonalityMap> get(Personality personality, DevicePath relPath, DbObject object) {
		DevicePath p = (relPath == null) ? new DevicePath() : relPath;
		return getPersonalityMaps(object, personality).filter(pm -> samePath(p, pm.getDevicePath())).findFirst();
	}

	public Personality getPersonality() {
		return mPersonality;
	}

	public StoredPath getPath() {
		return mPath;
	}

	//! the path from the personality's owner to the object's device
	public DevicePath getDevicePath() {
		return (mPath == null) ? new DevicePath() : mPath.getDevicePath();
	}

	public DbObject getObject() {
		return mObject;
	}

	public boolean setObject(DbObject object) {
		return setValue("object", object);
	}

	public boolean setPath(StoredPath path) {
		return setValue("path", path);
	}

	// ---- maps of an object

	public static Stream<PersonalityMap> getPersonalityMaps(DbObject object) {
		if (object == null)
			return Stream.empty();
		return object.getRelated("PersonalityMap-object", PersonalityMap.class).stream();
	}

	public static <T extends DbObject> Stream<PersonalityMap> getPersonalityMaps(T object, Personality personality) {
		return getPersonalityMaps(object).filter(pm -> pm.getPersonality() == personality);
	}

	//! the maps of object into personalities of type
	public static Stream<PersonalityMap> getPersonalities(Personality.Type type, DbObject object) {
		return getPersonalityMaps(object).filter(pm -> pm.getPersonality().getType() == type);
	}

	//! the maps of object seen at path (its device's path, from the design or from a template above)
	public static Stream<PersonalityMap> getPersonalities(Personality.Type type, DbObject object, DevicePath path) {
		return getPersonalities(type, object).filter(pm -> isAt(pm, path));
	}

	//! the maps of the object of hi seen at its path
	public static Stream<PersonalityMap> getPersonalities(HierInst<? extends DbObject> hi) {
		return getPersonalityMaps(hi.getDbObject()).filter(pm -> isAt(pm, hi.getPath()));
	}

	//! the map's path is the part of path below the personality's owner
	protected static boolean isAt(PersonalityMap pm, DevicePath path) {
		if (path == null)
			return true;
		DeviceTemplate owner = pm.getPersonality().getOwner();
		DevicePath rel = (path.getRoot() == owner) ? path : path.getRelativePathFromAnchor(owner);
		return rel != null && samePath(rel, pm.getDevicePath());
	}

	//! the two pins (each at the path of its device) have the same PORT personalities (by name)
	public static boolean personalitiesMatch(DevicePath pathA, PinTemplate a, DevicePath pathB, PinTemplate b) {
		return portNames(pathA, a).equals(portNames(pathB, b));
	}

	protected static java.util.Set<String> portNames(DevicePath path, PinTemplate pin) {
		DbObject o = (path == null || path.isEmpty()) ? pin : PinInstance.getPinInstance(path.getLast(), pin);
		java.util.Set<String> s = new java.util.TreeSet<>();
		if (o != null)
			getPersonalities(Personality.Type.PORT, o, path).forEach(pm -> s.add(pm.getPersonality().getName()));
		return s;
	}

	/**
	 * For each source (path, pin instance) gives the destination pin the source's PORT personalities
	 * (with overwrite the destination's own are dropped first). False when a destination is outside
	 * a personality's owner.
	 */
	public static boolean copyPersonalities(Map<APair<DevicePath, DbObject>, HierInst<PinInstance>> srcAndDst,
			boolean overwrite) {
		boolean ok = true;
		for (Map.Entry<APair<DevicePath, DbObject>, HierInst<PinInstance>> e : srcAndDst.entrySet()) {
			HierInst<PinInstance> dst = e.getValue();
			if (dst == null || dst.getDbObject() == null)
				continue;
			List<PersonalityMap> src = getPersonalities(Personality.Type.PORT, e.getKey().second, e.getKey().first)
					.collect(Collectors.toList());
			if (overwrite)
				getPersonalities(Personality.Type.PORT, dst.getDbObject(), dst.getPath()).collect(Collectors.toList())
						.forEach(PersonalityMap::deleteFromDb);
			for (PersonalityMap pm : src) {
				Personality p = pm.getPersonality();
				DevicePath rel = dst.getPath().getRelativePathFromAnchor(p.getOwner());
				if (rel == null) {
					ok = false;
					continue;
				}
				if (get(p, rel, dst.getDbObject()).isEmpty())
					create(p, rel, dst.getDbObject());
			}
		}
		return ok;
	}

	public static List<Personality> getPersonalityList(DbObject object) {
		return getPersonalityMaps(object).map(PersonalityMap::getPersonality).distinct().collect(Collectors.toList());
	}

	public static List<String> getPersonalityNames(DbObject object) {
		return getPersonalityMaps(object).map(pm -> pm.getPersonality().getName()).distinct()
				.collect(Collectors.toList());
	}

	/**
	 * The personalities of the pin seen at the absolute path dp (ending at the pin's device): those
	 * whose map path is the end of dp from the personality's owner. First is false when dp does not
	 * name an instance of the pin.
	 */
	public static APair<Boolean, List<Personality>> getPersonalityList(PinTemplate pin, DevicePath dp) {
		List<Personality> l = new ArrayList<>();
		if (dp == null || dp.isEmpty() || dp.getLast().getTemplate() != pin.getDeviceTemplate())
			return new APair<>(false, l);
		PinInstance pi = dp.getLast().getPin(pin);
		if (pi == null)
			return new APair<>(false, l);
		getPersonalityMaps(pi).forEach(pm -> {
			DevicePath rel = dp.getRelativePathFromAnchor(pm.getPersonality().getOwner());
			if (rel != null && samePath(rel, pm.getDevicePath()) && !l.contains(pm.getPersonality()))
				l.add(pm.getPersonality());
		});
		return new APair<>(true, l);
	}

	// ---- assignment

	//! a path from owner to the device holding object (empty for objects of owner itself), or null
	public static DevicePath getPathFromOwner(DbObject object, DeviceTemplate owner) {
		Device d = null;
		if (object instanceof Device)
			d = (Device) object;
		else if (object instanceof PinInstance)
			d = ((PinInstance) object).getDevice();
		if (d == null)
			return new DevicePath(owner);
		for (DevicePath hp : d.getHierarchicalInstances()) {
			DevicePath rel = hp.getRelativePathFromAnchor(owner);
			if (rel != null)
				return rel;
		}
		return null;
	}

	//! maps object into personality (dropping its other maps first with removeExisting)
	public static PersonalityMap assignToPersonality(DbObject object, Personality personality, boolean removeExisting) {
		if (removeExisting)
			unAssignFromPersonality(object);
		DevicePath rel = getPathFromOwner(object, personality.getOwner());
		if (rel == null) {
			ALog.logWarn("'%s' is not inside '%s', not added to personality '%s'.", object,
					personality.getOwner(), personality.getName());
			return null;
		}
		Optional<PersonalityMap> pm = get(personality, rel, object);
		return pm.isPresent() ? pm.get() : create(personality, rel, object);
	}

	public static void unAssignFromPersonality(DbObject object) {
		getPersonalityMaps(object).forEach(PersonalityMap::deleteFromDb);
	}

	public static void unAssignFromPersonality(Personality personality, DbObject object) {
		removePersonalityMaps(object, personality);
	}

	//! deletes object's maps into personality; true when there were any
	public static boolean removePersonalityMaps(DbObject object, Personality personality) {
		List<PersonalityMap> l = getPersonalityMaps(object, personality).collect(Collectors.toList());
		l.forEach(PersonalityMap::deleteFromDb);
		return !l.isEmpty();
	}

	public static void deleteAllPersonalityMapsRelatedTo(DbObject object) {
		unAssignFromPersonality(object);
	}

	/**
	 * Gives to the personalities of from; with overwrite, to's own maps are dropped first. Each new
	 * map keeps the personality and takes the path from the owner to to (the path of from's map
	 * when to is not below a device).
	 */
	public static void copyPersonalities(DbObject from, DevicePath fromPath, DbObject to, DevicePath toPath,
			boolean overwrite) {
		if (overwrite)
			unAssignFromPersonality(to);
		for (PersonalityMap pm : getPersonalityMaps(from).collect(Collectors.toList())) {
			Personality p = pm.getPersonality();
			DevicePath rel = getPathFromOwner(to, p.getOwner());
			if (rel == null || (rel.isEmpty() && !pm.getDevicePath().isEmpty()))
				rel = pm.getDevicePath();
			if (rel != null && get(p, rel, to).isEmpty())
				create(p, rel, to);
		}
	}
}
