package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.DevicePath;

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
