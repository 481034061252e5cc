package com.velvevik.acl.db.std;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * A net of a device template: it joins the template's pins, terms, wires and metal. A NetMap joins
 * a net of a child device's template to a net of the parent template. Every template has an
 * unused net that holds the pins connected to nothing.
 */
public class Net extends DbObject {

	public enum Use {
		UNKNOWN, SIGNAL, POWER, GROUND, NC;

		/**
		 * The net use matching a term use.
		 */
		public static Use get(Term.Use use) {
			if (use == null) {
				return UNKNOWN;
			}
			switch (use) {
			case POWER:
				return POWER;
			case GROUND:
				return GROUND;
			case UNKNOWN:
				return UNKNOWN;
			default:
				return SIGNAL;
			}
		}
	}

	public enum Direction {
		UNKNOWN, IN, OUT, INOUT;

		/**
		 * The net direction matching a term type.
		 */
		public static Direction get(Term.Type type) {
			if (type == null) {
				return UNKNOWN;
			}
			switch (type) {
			case IN:
				return IN;
			case OUT:
				return OUT;
			case INOUT:
				return INOUT;
			default:
				return UNKNOWN;
			}
		}
	}

	/**
	 * Alphanumeric by name, then by template.
	 */
	public static final Comparator<Net> NameComparator = (a, b) -> {
		int c = AAlphaNumComp.comp(a.getName(), b.getName());
		return c != 0 ? c : DbObject.CompareKeyStr.compare(a, b);
	};

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mDeviceTemplate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected Use mUse = Use.SIGNAL;
	@DbFieldDef.Hard
	protected Direction mDirection = Direction.INOUT;
	@DbFieldDef.Hard
	protected Color mColor;

	protected Net() {
	}

	public Net(DeviceTemplate dt, String name) {
		mDeviceTemplate = dt;
		mName = name;
	}

	/**
	 * A new net; null (logged) when the name is invalid or taken in the template.
	 */
	public static Net create(DeviceTemplate dt, String name) {
		if (!PrimaryKey.isValidField(name) || name.isEmpty()) {
			ALog.logError("Invalid net name '%s'.", name);
			return null;
		}
		if (get(dt, name) != null) {
			ALog.logWarn("Net '%s' already exists in '%s'.", name, dt.getName());
			return null;
		}
		return dt.getDb().add(new Net(dt, name));
	}

	/**
	 * A new net in the template named dtName on the substrate named substrateName (null for the
	 * design); null (logged) when there is no such template.
	 */
	public static Net create(Db db, String dtName, String name, String substrateName) {
		DeviceTemplate dt = DeviceTemplate.get(db, substrateName, dtName);
		if (dt == null) {
			ALog.logError("There is no device template '%s' on substrate '%s'.", dtName, substrateName);
			return null;
		}
		return create(dt, name);
	}

	public static Net get(DeviceTemplate dt, String name) {
		if (dt == null || dt.getDb() == null || name == null) {
			return null;
		}
		return dt.getDb().getByKeyStr(Net.class, dt.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	public static Net getOrCreate(DeviceTemplate dt, String name) {
		Net n = get(dt, name);
		return n != null ? n : create(dt, name);
	}

	/**
	 * The next name of the generator.
	 */
	public static String findAUniqueNetName(NameGenerator ng) {
		return ng.next();
	}

	/**
	 * The next name of the generator that no net of the template has.
	 */
	public static String findAUniqueNetName(DeviceTemplate dt, NameGenerator ng) {
		String n = ng.next();
		while (get(dt, n) != null) {
			n = ng.next();
		}
		return n;
	}

	public static boolean isNullOrUnusedNet(Net net) {
		return net == null || net.isUnused();
	}

	// ---- fields

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		return setValue("name", name);
	}

	public DeviceTemplate getDeviceTemplate() {
		return mDeviceTemplate;
	}

	public boolean setDeviceTemplate(DeviceTemplate dt) {
		return setValue("deviceTemplate", dt);
	}

	public Substrate getSubstrate() {
		return mDeviceTemplate == null ? null : mDeviceTemplate.getSubstrate();
	}

	public Use getUse() {
		return mUse;
	}

	public void setUse(Use use) {
		setValue("use", use);
	}

	public Direction getDirection() {
		return mDirection;
	}

	public void setDirection(Direction d) {
		setValue("direction", d);
	}

	public static String getDirectionFieldName() {
		return "direction";
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color c) {
		setValue("color", c);
	}

	/**
	 * The net of the template's pins that are connected to nothing.
	 */
	public boolean isUnused() {
		return DeviceTemplate.NET_UNUSED_NAME.equals(mName);
	}

	public boolean isNC() {
		return mUse == Use.NC;
	}

	public int compareByNameTo(Net other) {
		return NameComparator.compare(this, other);
	}

	/**
	 * "template/net".
	 */
	public String getFullPathName() {
		return (mDeviceTemplate == null ? "" : mDeviceTemplate.getName() + "/") + mName;
	}

	/**
	 * The interface holding this net or, failing that, the first net it maps to up the path (a
	 * path to a device of this net's template); null when none does.
	 */
	public Interface getInterface(DevicePath path) {
		DevicePath p = path == null ? new DevicePath() : path.copy();
		Net n = this;
		while (n != null) {
			Interface i = Interface.findInterface(getDb(), n);
			if (i != null) {
				return i;
			}
			if (p.isEmpty()) {
				break;
			}
			Net parent = NetMap.getParentNet(p.getLast(), n);
			p.removeLast();
			n = parent;
		}
		return null;
	}

	// ---- contents

	public IterableIterator<PinTemplate> getPinTemplates() {
		return getRelated("PinTemplate-net", PinTemplate.class);
	}

	public IterableIterator<PinTemplate> getPins() {
		return getPinTemplates();
	}

	public int getPinCount() {
		return getRelatedCount("PinTemplate-net", false);
	}

	public PinTemplate getPinTemplate(String name) {
		for (PinTemplate p : getPinTemplates()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The pin of this net named name, or else the template's pin of that name; null when neither.
	 */
	public PinTemplate getPortByName(String name) {
		PinTemplate p = getPinTemplate(name);
		return p != null ? p : PinTemplate.get(mDeviceTemplate, name);
	}

	public List<PortTemplate> getPortTemplates() {
		List<PortTemplate> l = new ArrayList<>();
		for (PinTemplate p : getPinTemplates()) {
			p.getPortTemplates().forEach(l::add);
		}
		return l;
	}

	/**
	 * The instances (in every device of the template) of the pins on this net.
	 */
	public IterableIterator<PinInstance> getPinInstances() {
		return new AIterableItr<>(getPinTemplates().stream().flatMap(p -> p.getPinInstances().stream()).iterator());
	}

	/**
	 * The instances in device d (a device of this net's template) of the pins on this net.
	 */
	public List<PinInstance> getPinInstances(Device d) {
		List<PinInstance> l = new ArrayList<>();
		for (PinTemplate p : getPinTemplates()) {
			PinInstance pi = PinInstance.getPinInstance(d, p);
			if (pi != null) {
				l.add(pi);
			}
		}
		return l;
	}

	public IterableIterator<Term> getTerms() {
		return getRelated("Term-net", Term.class);
	}

	public int getTermsCount() {
		return getRelatedCount("Term-net", false);
	}

	public IterableIterator<Wire> getWires() {
		return getRelated("Wire-net", Wire.class);
	}

	public List<Metal> getMetals() {
		return AUtil.arrayList(getRelated("Metal-net", Metal.class));
	}

	public List<AGeom> getMetalShapesOnLayer(Layer layer) {
		List<AGeom> l = new ArrayList<>();
		for (Metal m : getRelated("Metal-net", Metal.class)) {
			if (m.getLayer() == layer && m.getGeom() != null) {
				l.add(m.getGeom());
			}
		}
		return l;
	}

	/**
	 * The pins, wires and metal of the net.
	 */
	public IterableIterator<NetObject> getContents() {
		List<NetObject> l = new ArrayList<>();
		getPinTemplates().forEach(l::add);
		getWires().forEach(l::add);
		getRelated("Metal-net", Metal.class).forEach(l::add);
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * The contents of this net (empty path) and of every net mapped into it from below, each with
	 * the path (from this net's template) to the device whose template holds it.
	 */
	public IterableIterator<HierInst<NetObject>> getDescendantContents() {
		List<HierInst<NetObject>> l = new ArrayList<>();
		for (HierInst<Net> hn : getDescendantNets()) {
			for (NetObject o : hn.getDbObject().getContents()) {
				l.add(HierInst.create(hn.getPath(), o));
			}
		}
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * The pins of this net and of the nets mapped into it from below, with their paths.
	 */
	public IterableIterator<HierInst<PinTemplate>> getDescendantPins() {
		List<HierInst<PinTemplate>> l = new ArrayList<>();
		for (HierInst<Net> hn : getDescendantNets()) {
			for (PinTemplate p : hn.getDbObject().getPinTemplates()) {
				l.add(HierInst.create(hn.getPath(), p));
			}
		}
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * This net (empty path) and every net mapped into it from below, with the path from this
	 * net's template to the device whose template holds it.
	 */
	public List<HierInst<Net>> getDescendantNets() {
		List<HierInst<Net>> l = new ArrayList<>();
		addDescendantNets(new DevicePath(), this, l, new HashSet<>());
		return l;
	}

	protected static void addDescendantNets(DevicePath path, Net net, List<HierInst<Net>> l, Set<NetMap> seen) {
		l.add(HierInst.create(path, net));
		for (NetMap nm : NetMap.getChildNets(net)) {
			if (seen.add(nm) && nm.getDevice() != null && nm.getChildNet() != null) {
				DevicePath p = path.copy();
				p.add(nm.getDevice());
				addDescendantNets(p, nm.getChildNet(), l, seen);
			}
		}
	}

	// ---- attributes

	/**
	 * Gives other this net's use, direction and colour.
	 */
	public void copyAttributeTo(Net other) {
		other.setUse(mUse);
		other.setDirection(mDirection);
		if (mColor != null) {
			other.setColor(mColor);
		}
	}

	/**
	 * Takes the use and direction of another net.
	 */
	public void syncAttribute(Net other) {
		if (other != null) {
			setUse(other.getUse());
			setDirection(other.getDirection());
		}
	}

	/**
	 * Takes the use and direction of a term.
	 */
	public void syncAttribute(Term term) {
		if (term != null) {
			setUse(Use.get(term.getUse()));
			setDirection(Direction.get(term.getType()));
		}
	}

	/**
	 * A net of the same name (and attributes) in another template; the existing one when there
	 * is one.
	 */
	public Net copyTo(DeviceTemplate dt) {
		if (isUnused()) {
			return dt.getNetUnused();
		}
		Net n = getOrCreate(dt, mName);
		if (n != null) {
			copyAttributeTo(n);
		}
		return n;
	}

	// ---- moving and deleting

	/**
	 * Moves pins, terms, wires, metal and the net maps of this net to net to (of the same
	 * template). A mapping of a child net that to already has is dropped. False when to is
	 * missing or of another template.
	 */
	public boolean moveContents(Net to) {
		if (to == this) {
			return true;
		}
		if (to == null) {
			return false;
		}
		if (to.getDeviceTemplate() != mDeviceTemplate) {
			ALog.logError("Cannot move the contents of net '%s' to '%s' of another template.", getKeyStr(), to.getKeyStr());
			return false;
		}
		for (PinTemplate p : AUtil.arrayList(getPinTemplates())) {
			p.setNet(to);
		}
		for (Term t : AUtil.arrayList(getTerms())) {
			t.setNet(to);
		}
		for (Wire w : AUtil.arrayList(getWires())) {
			w.setNet(to);
		}
		for (Metal m : AUtil.arrayList(getRelated("Metal-net", Metal.class))) {
			m.setNet(to);
		}
		// nets of child devices mapped into this one now map into to
		for (NetMap nm : AUtil.arrayList(NetMap.getChildNets(this))) {
			nm.setParentNet(to);
		}
		// where this net is mapped up, to takes its place unless to is already mapped there
		for (NetMap nm : AUtil.arrayList(NetMap.getParentMappings(this))) {
			if (NetMap.getParentNet(nm.getDevice(), to) == null) {
				NetMap.mapChildNet(nm.getDevice(), to, nm.getParentNet());
			}
			nm.deleteFromDb();
		}
		for (TermMap tm : AUtil.arrayList(TermMap.getTermMaps(this))) {
			tm.setParentNet(to);
		}
		return true;
	}

	/**
	 * Moves the contents to the net named toName of the same template; with delete this net is
	 * deleted afterwards. False (logged) when there is no such net.
	 */
	public boolean moveContents(String toName, boolean delete) {
		Net to = get(mDeviceTemplate, toName);
		if (to == null) {
			ALog.logError("There is no net '%s' in '%s'.", toName, mDeviceTemplate.getName());
			return false;
		}
		moveContents(to);
		if (delete && to != this) {
			deleteFromDb();
		}
		return true;
	}

	/**
	 * Moves everything of other into this net and deletes other.
	 */
	public void mergeAndDelete(Net other) {
		if (other == null || other == this) {
			return;
		}
		other.moveContents(this);
		other.deleteFromDb();
	}

	/**
	 * Deletes the net. Its pins go to the template's unused net (they are not deleted); terms,
	 * wires, metal and net maps of the net go with it.
	 */
	@Override
	public boolean deleteFromDb() {
		if (getDb() != null && !isUnused() && mDeviceTemplate != null && mDeviceTemplate.getDb() != null
				&& getPinCount() > 0) {
			Net unused = mDeviceTemplate.getNetUnused();
			for (PinTemplate p : AUtil.arrayList(getPinTemplates())) {
				p.setNet(unused);
			}
		}
		return super.deleteFromDb();
	}

	/**
	 * Whether the net holds nothing: no pins, terms, wires or metal, and no net of a child device
	 * maps into it.
	 */
	public boolean isImmaterial() {
		return getPinCount() == 0 && getTermsCount() == 0 && getRelatedCount("Wire-net", false) == 0
				&& getRelatedCount("Metal-net", false) == 0 && !NetMap.getChildNets(this).hasNext()
				&& !TermMap.getTermMaps(this).hasNext();
	}

	/**
	 * Deletes the nets (but the unused nets) that hold nothing. With repeat, nets left holding
	 * nothing by those deletions are deleted too, until none is left.
	 */
	public static int deleteImmaterialNets(Db db, boolean repeat) {
		int count = 0;
		boolean again = true;
		while (again) {
			again = false;
			for (Net n : db.getObjects(Net.class)) {
				if (n.getDb() != null && !n.isUnused() && n.isImmaterial()) {
					n.deleteFromDb();
					count++;
					again = repeat;
				}
			}
		}
		ALog.logInfo("Deleted %d nets without contents.", count);
		return count;
	}

	/**
	 * The nets (but the unused nets) that reach at most one pin, counting the pins of the nets
	 * mapped into them from below.
	 */
	public static List<Net> findDanglingNets(Db db) {
		List<Net> l = new ArrayList<>();
		for (Net n : db.getObjects(Net.class)) {
			if (n.isUnused() || NetMap.getParentMappings(n).hasNext()) {
				continue;
			}
			if (AUtil.count(n.getDescendantPins()) <= 1) {
				l.add(n);
			}
		}
		return l;
	}

	// ---- personalities

	/**
	 * The first NET personality the net belongs to, or null.
	 */
	public Personality getPersonality() {
		return PersonalityMap.getPersonalities(Personality.Type.NET, this).map(PersonalityMap::getPersonality)
				.findFirst().orElse(null);
	}

	public PersonalityMap assignToPersonality(Personality p) {
		return assignToPersonality(p, null, false);
	}

	public PersonalityMap assignToPersonality(Personality p, DevicePath path) {
		return assignToPersonality(p, path, false);
	}

	/**
	 * Adds the net to the personality; path (ending at a device of this net's template, null for
	 * all instances) gives the instance from the personality's owner. With replace the net leaves
	 * its other personalities first.
	 */
	public PersonalityMap assignToPersonality(Personality p, DevicePath path, boolean replace) {
		if (p == null) {
			return null;
		}
		if (replace) {
			PersonalityMap.unAssignFromPersonality(this);
		}
		DevicePath rel = new DevicePath();
		if (path != null && p.getOwner() != mDeviceTemplate) {
			DevicePath r = path.getRelativePathFromAnchor(p.getOwner());
			if (r != null) {
				rel = r;
			}
		}
		DevicePath relPath = rel;
		return PersonalityMap.get(p, relPath, this).orElseGet(() -> PersonalityMap.create(p, relPath, this));
	}

	/**
	 * Leaves every other NET personality and joins p.
	 */
	public void moveToPersonality(Personality p) {
		PersonalityMap.getPersonalities(Personality.Type.NET, this).filter(pm -> pm.getPersonality() != p)
				.collect(Collectors.toList()).forEach(PersonalityMap::deleteFromDb);
		assignToPersonality(p);
	}

	/**
	 * Sets the match-length (diff pair) and power rules of a net personality.
	 */
	public static void setPersonalityConstraints(Personality p, boolean matchLength, boolean power) {
		Constraint.getOrCreate(p, Constraint.NET_MATCHLENGTH, matchLength).setValue(matchLength);
		Constraint.getOrCreate(p, Constraint.IS_POWER, power).setValue(power);
	}

	protected static boolean isTrue(Personality p, Constraint.Descriptor<Boolean> desc) {
		Constraint<Boolean> c = Constraint.getConstraint(p, desc);
		return c != null && Boolean.TRUE.equals(c.getValue());
	}

	/**
	 * A power (or ground) net: its use says so, or it is in a net personality with the power
	 * rule.
	 */
	public static boolean isPowerNet(Net net) {
		if (net == null) {
			return false;
		}
		if (net.getUse() == Use.POWER || net.getUse() == Use.GROUND) {
			return true;
		}
		return PersonalityMap.getPersonalities(Personality.Type.NET, net)
				.anyMatch(pm -> isTrue(pm.getPersonality(), Constraint.IS_POWER));
	}

	/**
	 * Whether net, or a net it maps to up the path, is a power net.
	 */
	public static boolean isPowerNet(Net net, DevicePath path) {
		DevicePath p = path == null ? new DevicePath() : path.copy();
		Net n = net;
		while (n != null) {
			if (isPowerNet(n)) {
				return true;
			}
			if (p.isEmpty()) {
				break;
			}
			Net parent = NetMap.getParentNet(p.getLast(), n);
			p.removeLast();
			n = parent;
		}
		return false;
	}

	public static boolean isPowerNet(HierInst<Net> hierNet) {
		return hierNet != null && isPowerNet(hierNet.getDbObject(), hierNet.getPath());
	}

	/**
	 * The differential pair (a net personality with the match-length rule) the net is in, or null.
	 */
	public static Personality isDiffPair(Net net) {
		if (net == null) {
			return null;
		}
		return PersonalityMap.getPersonalities(Personality.Type.NET, net).map(PersonalityMap::getPersonality)
				.filter(p -> isTrue(p, Constraint.NET_MATCHLENGTH)).findFirst().orElse(null);
	}

	/**
	 * The differential pair of the net seen at path (ending at a device of the net's template):
	 * the net's own pair, or the pair of the first net it is mapped to up the path. Pairs stored
	 * for one instance count only on that instance.
	 */
	public static Personality isDiffPair(Net net, DevicePath path) {
		PersonalityMap pm = findDiffPairMap(net, path);
		return pm == null ? null : pm.getPersonality();
	}

	protected static PersonalityMap findDiffPairMap(Net net, DevicePath path) {
		DevicePath p = path == null ? new DevicePath() : path.copy();
		Net n = net;
		while (n != null) {
			for (PersonalityMap pm : PersonalityMap.getPersonalities(Personality.Type.NET, n).collect(Collectors.toList())) {
				if (!isTrue(pm.getPersonality(), Constraint.NET_MATCHLENGTH)) {
					continue;
				}
				DevicePath mapPath = pm.getDevicePath();
				if (mapPath.isEmpty() || p.isEmpty()) {
					return pm;
				}
				DevicePath rel = p.getRelativePathFromAnchor(pm.getPersonality().getOwner());
				if (rel != null && rel.sameAs(mapPath)) {
					return pm;
				}
			}
			if (p.isEmpty()) {
				break;
			}
			Net parent = NetMap.getParentNet(p.getLast(), n);
			p.removeLast();
			n = parent;
		}
		return null;
	}

	/**
	 * The other net of the differential pair of the net at path, or null.
	 */
	public static Net getDiffPairMate(Net net, DevicePath path) {
		PersonalityMap pm = findDiffPairMap(net, path);
		if (pm == null) {
			return null;
		}
		DbObject member = pm.getObject();
		for (PersonalityMap other : pm.getPersonality().getRelated("PersonalityMap-personality", PersonalityMap.class)) {
			if (other != pm && other.getObject() instanceof Net && other.getObject() != member) {
				return (Net) other.getObject();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getKeyStr();
	}
}
