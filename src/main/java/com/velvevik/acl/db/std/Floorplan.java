package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPinT;

/**
 * The pins an interface plans on one template (a substrate's template): its FloorplanPins, its
 * IO personalities (the pin personalities that count as IOs, mapped to the floorplan by
 * PersonalityMaps) and the ratios wanted between personalities.
 */
public class Floorplan extends DbObject {

	//! the IO count cannot be computed: the floorplan has no IO personality and does not count pins without one
	public static class InvalidDataException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidDataException(String msg) {
			super(msg);
		}
	}

	protected static List<DbObject> sHighlighted;

	@DbFieldDef.Hard(key = true, owner = true)
	protected Interface mMyInterface;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mDeviceTemplate;
	@DbFieldDef.Hard
	protected boolean mIncludeNoneInIOPersonalityList;
	@DbFieldDef.Hard
	protected long mExtraPins;
	@DbFieldDef.Hard
	protected String mAlignmentAlgo;

	protected Floorplan() {
	}

	public Floorplan(Interface intf, DeviceTemplate template) {
		mMyInterface = intf;
		mDeviceTemplate = template;
	}

	public static Floorplan create(Interface intf, DeviceTemplate template) {
		Floorplan fp = get(intf, template);
		return (fp != null) ? fp : intf.getDb().add(new Floorplan(intf, template));
	}

	public static Floorplan get(Interface intf, DeviceTemplate template) {
		if (intf == null || template == null || intf.getDb() == null)
			return null;
		return intf.getDb().getByKeyStr(Floorplan.class, intf.getKeyStr() + PrimaryKey.KEY_SEP + template.getKeyStr());
	}

	//! the floorplans of intf and of its descendants on template (intf's first)
	public static LinkedList<Floorplan> selfAndChildren(Interface intf, LinkedList<Floorplan> into, DeviceTemplate template) {
		LinkedList<Floorplan> l = (into == null) ? new LinkedList<>() : into;
		Floorplan fp = get(intf, template);
		if (fp != null)
			l.add(fp);
		for (Interface c : intf.getChildren())
			selfAndChildren(c, l, template);
		return l;
	}

	//! every floorplan on a template of substrate
	public static LinkedList<Floorplan> deriveAllFloorplans(Db db, Substrate substrate) {
		LinkedList<Floorplan> l = new LinkedList<>();
		for (Floorplan fp : db.getObjects(Floorplan.class))
			if (fp.getDeviceTemplate() != null && fp.getDeviceTemplate().getSubstrate() == substrate)
				l.add(fp);
		return l;
	}

	// ---- highlight (one interface or floorplan at a time, drawn by the canvas)

	//! true when the highlight changed
	public static boolean setHighlightedObject(DbObject obj) {
		List<DbObject> old = sHighlighted;
		sHighlighted = (obj == null) ? null : List.of(obj);
		return old == null ? sHighlighted != null : !old.equals(sHighlighted);
	}

	public static List<DbObject> getHighlightedObjectList() {
		return sHighlighted;
	}

	static boolean isHighlighted(DbObject o) {
		return sHighlighted != null && sHighlighted.contains(o);
	}

	public boolean getIsHighlighted() {
		return isHighlighted(this);
	}

	// ---- script commands

	public static boolean setIncludeNoneInIOPersonalityList(Db db, String key, boolean include) {
		return setIncludeNoneInIOPersonalityList(db, key, include, false);
	}

	//! with descendants, the floorplans of the descendant interfaces on the same template too
	public static boolean setIncludeNoneInIOPersonalityList(Db db, String key, boolean include, boolean descendants) {
		Floorplan fp = db.getByKeyStr(Floorplan.class, key);
		if (fp == null) {
			ALog.logError("No floorplan '%s'.", key);
			return false;
		}
		List<Floorplan> l = descendants ? selfAndChildren(fp.getMyInterface(), null, fp.getDeviceTemplate())
				: List.of(fp);
		for (Floorplan f : l)
			f.setIncludeNoneInIOPersonalityList(include);
		return true;
	}

	public static boolean removeAllPins(Db db, String key, boolean descendants) {
		Floorplan fp = db.getByKeyStr(Floorplan.class, key);
		if (fp == null)
			return false;
		fp.removePins(true, descendants);
		return true;
	}

	/**
	 * Applies the default IO personalities and ratios (settings "Floorplans": regexes
	 * IOPinPersonalityRegex0…, ratio specs IOPinPersonalityRatio0…) to every floorplan: PORT
	 * personalities of the floorplan's template whose name matches become IO personalities (an
	 * empty regex counts pins without personality), and each spec adds its ratio when missing.
	 */
	public static void updateDefaultIOPersonalitiesAndRatios(Db db) {
		Settings settings = Settings.getSettings("Floorplans");
		List<String> regexes = new ArrayList<>();
		for (int i = 0;; ++i) {
			String s = settings.getSettingOfClass(String.format("IOPinPersonalityRegex%d", i), String.class);
			if (s == null)
				break;
			regexes.add(s);
		}
		List<DbObjectRatio.RatioSpec> specs = new ArrayList<>();
		for (int i = 0;; ++i) {
			String s = settings.getSettingOfClass(String.format("IOPinPersonalityRatio%d", i), String.class);
			if (s == null)
				break;
			DbObjectRatio.RatioSpec rs = DbObjectRatio.RatioSpec.fromString(s);
			if (rs != null)
				specs.add(rs);
		}
		for (Floorplan fp : db.getObjects(Floorplan.class)) {
			List<Personality> ports = new ArrayList<>();
			Personality.getPersonalities(fp.getDeviceTemplate(), Personality.Type.PORT).forEach(ports::add);
			for (String r : regexes) {
				if (r.isEmpty()) {
					fp.setIncludeNoneInIOPersonalityList(true);
					continue;
				}
				for (Personality p : ports)
					if (matches(r, p.getName()) && !fp.getIOPersonalities().contains(p))
						PersonalityMap.create(p, null, fp);
			}
			for (DbObjectRatio.RatioSpec rs : specs) {
				Personality a = rs.getRegexA().isEmpty() ? null
						: ports.stream().filter(p -> matches(rs.getRegexA(), p.getName())).findFirst().orElse(null);
				Personality b = rs.getRegexB().isEmpty() ? null
						: ports.stream().filter(p -> matches(rs.getRegexB(), p.getName())).findFirst().orElse(null);
				if ((a == null && !rs.getRegexA().isEmpty()) || (b == null && !rs.getRegexB().isEmpty()))
					continue;
				if (fp.find(a, b) == null)
					DbObjectRatio.create(fp, a, b, rs.getCountA(), rs.getCountB(), rs.getTolerance());
			}
		}
	}

	protected static boolean matches(String regex, String s) {
		try {
			return Pattern.matches(regex, s);
		} catch (PatternSyntaxException e) {
			ALog.logWarn("Invalid personality regex '%s'.", regex);
			return false;
		}
	}

	// ---- accessors

	public Interface getMyInterface() {
		return mMyInterface;
	}

	public DeviceTemplate getDeviceTemplate() {
		return mDeviceTemplate;
	}

	public Substrate getSubstrate() {
		return mDeviceTemplate == null ? null : mDeviceTemplate.getSubstrate();
	}

	public String getName() {
		return mDeviceTemplate == null ? "" : mDeviceTemplate.getName();
	}

	public String info() {
		return String.format("Floorplan '%s' of interface '%s': %d pins (%d with descendants), IO count %s",
				getName(), mMyInterface.toStringPath(), getNumFloorplanPins(false), getNumFloorplanPins(true),
				getIOCountStr(true));
	}

	public long getExtraPins() {
		return mExtraPins;
	}

	public void setExtraPins(long n) {
		setValue("extraPins", n);
	}

	public String getAlignmentAlgo() {
		return mAlignmentAlgo;
	}

	public void setAlignmentAlgo(String algo) {
		setValue("alignmentAlgo", algo);
	}

	public boolean getIncludeNoneInIOPersonalityList() {
		return mIncludeNoneInIOPersonalityList;
	}

	public void setIncludeNoneInIOPersonalityList(boolean b) {
		setValue("includeNoneInIOPersonalityList", b);
	}

	// ---- tree of floorplans (follows the interface tree on the same template)

	public Floorplan getParentFloorplan() {
		Interface p = mMyInterface.getParent();
		return (p == null) ? null : get(p, mDeviceTemplate);
	}

	public Floorplan getRootFloorplan() {
		Floorplan fp = this;
		for (Floorplan p = getParentFloorplan(); p != null; p = p.getParentFloorplan())
			fp = p;
		return fp;
	}

	public List<Floorplan> getChildFloorplans() {
		List<Floorplan> l = new ArrayList<>();
		for (Interface c : mMyInterface.getChildren()) {
			Floorplan fp = get(c, mDeviceTemplate);
			if (fp != null)
				l.add(fp);
		}
		return l;
	}

	public boolean hasChildren() {
		return !getChildFloorplans().isEmpty();
	}

	//! the floorplan (this one or, with descendants, a descendant's) holding pin, else null
	public Floorplan contains(FloorplanPin pin, boolean descendants, boolean self) {
		if (pin == null)
			return null;
		if (self && pin.getOwner() == this)
			return this;
		if (descendants)
			for (Floorplan c : getChildFloorplans()) {
				Floorplan f = c.contains(pin, true, true);
				if (f != null)
					return f;
			}
		return null;
	}

	public boolean isInThisOrParentOrHasNoParent(FloorplanPin pin) {
		for (Floorplan f = this; f != null; f = f.getParentFloorplan())
			if (pin.getOwner() == f)
				return true;
		return getParentFloorplan() == null;
	}

	//! pin belongs to a sibling floorplan (same parent) or below one
	public boolean isInSiblingOrDescendantsOfSibling(FloorplanPin pin) {
		Floorplan parent = getParentFloorplan();
		if (parent == null)
			return false;
		for (Floorplan sib : parent.getChildFloorplans())
			if (sib != this && sib.contains(pin, true, true) != null)
				return true;
		return false;
	}

	public Floorplan getDescendantFloorplanForNet(Net net, boolean self) {
		if (self && mMyInterface.hasNet(net))
			return this;
		for (Floorplan c : getChildFloorplans()) {
			Floorplan f = c.getDescendantFloorplanForNet(net, true);
			if (f != null)
				return f;
		}
		return null;
	}

	//! pins at path (from the design) are inside an instance of the floorplan's template
	public boolean canBeIn(DevicePath path) {
		return path != null && mDeviceTemplate != null && path.getRelativePathFromAnchor(mDeviceTemplate) != null;
	}

	// ---- pins

	public List<FloorplanPin> getPins() {
		return AUtil.arrayList(getRelated("FloorplanPin-owner", FloorplanPin.class));
	}

	public int getPinCount() {
		return getRelatedCount("FloorplanPin-owner", false);
	}

	public LinkedList<FloorplanPin> getAllDescendantPins(boolean self) {
		LinkedList<FloorplanPin> l = new LinkedList<>();
		if (self)
			l.addAll(getPins());
		for (Floorplan c : getChildFloorplans())
			l.addAll(c.getAllDescendantPins(true));
		return l;
	}

	public LinkedList<FloorplanPin> getAllDescendantPins() {
		return getAllDescendantPins(true);
	}

	public int getNumFloorplanPins(boolean descendants) {
		return descendants ? getAllDescendantPins(true).size() : getPinCount();
	}

	public int getNumFloorplanPins() {
		return getNumFloorplanPins(false);
	}

	public int getNumParentFloorplanPins(boolean descendants) {
		Floorplan p = getParentFloorplan();
		return (p == null) ? 0 : p.getNumFloorplanPins(descendants);
	}

	//! adds the pin (its device at relPath from the template), moving it here from another floorplan
	public FloorplanPin addPin(StoredPath relPath, PinInstance pin) {
		DevicePath rel = relPath == null ? new DevicePath() : relPath.getDevicePath();
		if (!rel.isEmpty() && rel.getLast() != pin.getDevice())
			rel.add(pin.getDevice());
		return FloorplanPin.create(this, FloorplanPin.store(this, rel), pin.getPinTemplate());
	}

	//! adds pins given at their paths from the design
	public void addHierPinT(List<HierPinT> pins) {
		for (HierPinT hp : pins) {
			DevicePath rel = hp.getPath().getRelativePathFromAnchor(mDeviceTemplate);
			if (rel == null) {
				ALog.logWarn("Pin '%s' is not inside '%s', not added to floorplan.", hp, getName());
				continue;
			}
			FloorplanPin.create(this, FloorplanPin.store(this, rel), hp.getDbObject());
		}
	}

	public void removePins(boolean log) {
		removePins(log, false);
	}

	//! deletes the pins (with descendants, those of the descendant floorplans too)
	public void removePins(boolean log, boolean descendants) {
		List<FloorplanPin> l = descendants ? getAllDescendantPins(true) : getPins();
		for (FloorplanPin fpp : l)
			fpp.deleteFromDb();
		if (log)
			ALog.logInfo("Removed %d pins from floorplan '%s' of interface '%s'.", l.size(), getName(),
					mMyInterface.toStringPath());
	}

	//! moves this floorplan's pins (with descendants, theirs too) to the parent floorplan
	public void movePinsToParent(boolean descendants) {
		Floorplan p = getParentFloorplan();
		if (p == null)
			return;
		for (FloorplanPin fpp : descendants ? getAllDescendantPins(true) : getPins())
			fpp.setOwner(p);
	}

	// ---- IO personalities and counts

	//! the pin personalities that count as IOs here
	public LinkedList<Personality> getIOPersonalities() {
		LinkedList<Personality> l = new LinkedList<>();
		PersonalityMap.getPersonalityMaps(this).forEach(pm -> {
			if (!l.contains(pm.getPersonality()))
				l.add(pm.getPersonality());
		});
		return l;
	}

	//! the PORT personalities of the pin
	protected static List<Personality> getPinPersonalities(FloorplanPin fpp) {
		List<Personality> l = new ArrayList<>();
		PinInstance pi = fpp.getAnInstance();
		DbObject o = (pi != null) ? pi : fpp.getPinTemplate();
		PersonalityMap.getPersonalityMaps(o).forEach(pm -> {
			if (pm.getPersonality().getType() == Personality.Type.PORT && !l.contains(pm.getPersonality()))
				l.add(pm.getPersonality());
		});
		return l;
	}

	protected boolean isIO(FloorplanPin fpp, List<Personality> ioPers) {
		List<Personality> l = getPinPersonalities(fpp);
		if (l.isEmpty())
			return mIncludeNoneInIOPersonalityList;
		for (Personality p : l)
			if (ioPers.contains(p))
				return true;
		return false;
	}

	protected void checkIOData() {
		if (!mIncludeNoneInIOPersonalityList && getIOPersonalities().isEmpty())
			throw new InvalidDataException(String.format("Floorplan '%s' of interface '%s' has no IO personality.",
					getName(), mMyInterface.toStringPath()));
	}

	//! the IO pins of this floorplan and its descendants
	public List<FloorplanPin> getIOs() {
		checkIOData();
		List<Personality> io = getIOPersonalities();
		List<FloorplanPin> l = new ArrayList<>();
		for (FloorplanPin fpp : getAllDescendantPins(true))
			if (isIO(fpp, io))
				l.add(fpp);
		return l;
	}

	//! the IO pins of this floorplan only
	public List<FloorplanPin> getIOPins() {
		checkIOData();
		List<Personality> io = getIOPersonalities();
		List<FloorplanPin> l = new ArrayList<>();
		for (FloorplanPin fpp : getPins())
			if (isIO(fpp, io))
				l.add(fpp);
		return l;
	}

	public int getIOCount(boolean descendants) {
		return descendants ? getIOs().size() : getIOPins().size();
	}

	public int getIOCount() {
		return getIOCount(true);
	}

	public String getIOCountStr(boolean descendants) {
		try {
			return Integer.toString(getIOCount(descendants));
		} catch (InvalidDataException e) {
			return "?";
		}
	}

	public String getIOCountStr() {
		return getIOCountStr(true);
	}

	public List<Personality> getPersonalitiesOfPins() {
		List<Personality> l = new ArrayList<>();
		for (FloorplanPin fpp : getAllDescendantPins(true))
			for (Personality p : getPinPersonalities(fpp))
				if (!l.contains(p))
					l.add(p);
		return l;
	}

	//! pins (with descendants) of personality p; null counts pins without personality
	public List<FloorplanPin> getPinsWithPersonality(Personality p) {
		List<FloorplanPin> l = new ArrayList<>();
		for (FloorplanPin fpp : getAllDescendantPins(true)) {
			List<Personality> pers = getPinPersonalities(fpp);
			if (p == null ? pers.isEmpty() : pers.contains(p))
				l.add(fpp);
		}
		return l;
	}

	public int getPersonalityCount(Personality p) {
		return getPinsWithPersonality(p).size();
	}

	public List<DbObjectRatio> getPersonalityRatios() {
		return AUtil.arrayList(getRelated("DbObjectRatio-owner", DbObjectRatio.class));
	}

	public DbObjectRatio getPersonalityRatio(int i) {
		List<DbObjectRatio> l = getPersonalityRatios();
		return (i >= 0 && i < l.size()) ? l.get(i) : null;
	}

	public int numPersonailityRatios() {
		return getPersonalityRatios().size();
	}

	//! the ratio between a and b in either order
	public DbObjectRatio find(Personality a, Personality b) {
		for (DbObjectRatio r : getPersonalityRatios())
			if ((r.getDbObject1() == a && r.getDbObject2() == b) || (r.getDbObject1() == b && r.getDbObject2() == a))
				return r;
		return null;
	}

	// ---- geometry

	//! world locations of the pins (with descendants) at the template instance devPath
	public List<APoint2D> getPinLocations(DevicePath devPath, boolean includeNonIoPins) {
		List<APoint2D> pts = new ArrayList<>();
		List<FloorplanPin> pins;
		try {
			pins = includeNonIoPins ? getAllDescendantPins(true) : getIOs();
		} catch (InvalidDataException e) {
			pins = getAllDescendantPins(true);
		}
		for (FloorplanPin fpp : pins) {
			DevicePath abs = devPath.copy();
			abs.addAll(fpp.getRelPath());
			APoint2D p = fpp.getPinTemplate().getWorldLoc(abs);
			if (p != null)
				pts.add(p);
		}
		return pts;
	}

	//! the hull of the pins at the template instance devPath, or null without pins
	public AGeom getHull(DevicePath devPath, boolean includeNonIoPins) {
		List<APoint2D> pts = getPinLocations(devPath, includeNonIoPins);
		if (pts.isEmpty())
			return null;
		if (pts.size() < 3) {
			ARect r = new ARect(pts.get(0), pts.get(pts.size() - 1));
			return r;
		}
		return APolygon.makePrettyHull(pts);
	}

	//! the box of the hull at the template instance dp, or null
	public ARect getBounds(DevicePath dp) {
		AGeom g = getHull(dp, true);
		return g == null ? null : g.getBounds();
	}

	//! the instance of the template whose box centre is nearest (x, y)
	public DevicePath getADevicePathNear(double x, double y) {
		DevicePath best = null;
		double bestD = Double.MAX_VALUE;
		for (DevicePath p : mDeviceTemplate.getHierarchicalInstances()) {
			ARect bb = p.getBB();
			if (bb == null)
				continue;
			APoint2D c = bb.center();
			double d = Math.hypot(c.getX() - x, c.getY() - y);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}

	public DevicePath getADevicePathNear(int x, int y) {
		return getADevicePathNear((double) x, (double) y);
	}

	@Override
	public String toString() {
		return getName();
	}
}
