package com.velvevik.acl.db.std;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.NetClassifier;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * A named group of objects of one template (pins, nets, devices, bond fingers, route groups …)
 * with a colour. Members are PersonalityMaps (object + path relative to the owner template);
 * rules (placement area, assignment ratio, route layer …) are Constraints owned by the group.
 */
public class Personality extends DbObject {

	public enum Type {
		PORT, NET, DEVICE, BONDRING, RDL, DIEESCAPE, FC, PckFree, PCBFree, PCBFixed, LAYER
	}

	protected static final Color[] PALETTE = {new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c),
			new Color(0xd62728), new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f),
			new Color(0xbcbd22), new Color(0x17becf), new Color(0xaec7e8), new Color(0xffbb78), new Color(0x98df8a),
			new Color(0xff9896), new Color(0xc5b0d5), new Color(0xc49c94)};
	protected static int sNextColor = 0;

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mOwner;
	@DbFieldDef.Hard(key = true)
	protected Type mType;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected Color mColor;
	@DbFieldDef.Hard
	protected boolean mSynthesizedByTool;
	//! the holder device made by createParent (path from the owner)
	@DbFieldDef.Hard
	protected StoredPath mParentPath;

	public Personality() {
	}

	public Personality(DeviceTemplate owner, Type type, String name, Color color) {
		mOwner = owner;
		mType = type;
		mName = name;
		mColor = color;
	}

	//! a personality to add to the db, with the next palette colour
	public Personality(DeviceTemplate owner, Type type, String name) {
		this(owner, type, name, nextAwtColor());
	}

	//! on the first template of substrate s
	public Personality(String name, Type type, Substrate s) {
		this(s.getSubstrateTemplates().iterator().next(), type, name);
	}

	// ---- lookups

	public static String getKeyStr(DeviceTemplate owner, Type type, String name) {
		return owner.getKeyStr() + PrimaryKey.KEY_SEP + type.name() + PrimaryKey.KEY_SEP + name;
	}

	public static Personality getByKeyStr(Db db, String key) {
		return db.getByKeyStr(Personality.class, key);
	}

	public static Optional<Personality> getPersonality(DeviceTemplate owner, Type type, String name) {
		if (owner == null || owner.getDb() == null || type == null || name == null)
			return Optional.empty();
		return Optional.ofNullable(getByKeyStr(owner.getDb(), getKeyStr(owner, type, name)));
	}

	//! the personality of type and name on a template of substrate s, or null
	public static Personality getPersonality(Substrate s, Type type, String name) {
		if (s == null)
			return null;
		for (DeviceTemplate t : s.getSubstrateTemplates()) {
			Optional<Personality> p = getPersonality(t, type, name);
			if (p.isPresent())
				return p.get();
		}
		return null;
	}

	public static Stream<Personality> getPersonalities(DeviceTemplate owner) {
		if (owner == null)
			return Stream.empty();
		return owner.getRelated("Personality-owner", Personality.class).stream();
	}

	public static Stream<Personality> getPersonalities(DeviceTemplate owner, Type type) {
		return getPersonalities(owner).filter(p -> p.getType() == type);
	}

	public static Stream<Personality> getPersonalities(DeviceTemplate owner, String name) {
		return getPersonalities(owner).filter(p -> p.getName().equals(name));
	}

	//! the personalities of type of every template along path (the root first), each with its path
	public static Stream<HierInst<Personality>> getPersonalities(DevicePath path, Type type) {
		List<HierInst<Personality>> l = new ArrayList<>();
		DeviceTemplate root = path.getRoot();
		DevicePath prefix = new DevicePath(root);
		getPersonalities(root, type).forEach(p -> l.add(new HierInst<>(prefix.copy(), p)));
		for (int i = 0; i < path.size(); i++) {
			Device d = path.get(i);
			prefix.add(d);
			DevicePath at = prefix.copy();
			getPersonalities(d.getTemplate(), type).forEach(p -> l.add(new HierInst<>(at, p)));
		}
		return l.stream();
	}

	//! the personality of type and name of the nearest template along path (the last device first)
	public static Optional<Personality> getSubstratePersonality(DevicePath path, Type type, String name) {
		for (int i = path.size() - 1; i >= 0; i--) {
			Optional<Personality> p = getPersonality(path.get(i).getTemplate(), type, name);
			if (p.isPresent())
				return p;
		}
		return getPersonality(path.getRoot(), type, name);
	}

	//! name, or name<sep>1, name<sep>2 … whichever is free in owner for type
	public static String getUniqueName(DeviceTemplate owner, Type type, String name, String sep) {
		String n = name;
		for (int i = 1; getPersonality(owner, type, n).isPresent(); i++)
			n = name + sep + i;
		return n;
	}

	public static String getUniqueName(DeviceTemplate owner, Type type, String name) {
		return getUniqueName(owner, type, name, "_");
	}

	// ---- create / delete

	//! a new personality, or empty when one of that type and name exists in owner
	public static Optional<Personality> create(DeviceTemplate owner, Type type, String name) {
		if (!PrimaryKey.isValidField(name)) {
			ALog.logError("Invalid personality name '%s'.", name);
			return Optional.empty();
		}
		if (getPersonality(owner, type, name).isPresent())
			return Optional.empty();
		return Optional.of(owner.getDb().add(new Personality(owner, type, name, nextAwtColor())));
	}

	//! the existing personality (passed to existing) or a new one (passed to created)
	public static Personality getOrCreate(DeviceTemplate owner, Type type, String name, Consumer<Personality> created,
			Consumer<Personality> existing) {
		Optional<Personality> p = getPersonality(owner, type, name);
		if (p.isPresent()) {
			if (existing != null)
				existing.accept(p.get());
			return p.get();
		}
		return getOrCreate(owner, type, name, created);
	}

	public static Personality getOrCreate(DeviceTemplate owner, Type type, String name) {
		return getOrCreate(owner, type, name, null);
	}

	//! the existing personality, or a new one passed to init
	public static Personality getOrCreate(DeviceTemplate owner, Type type, String name, Consumer<Personality> init) {
		Optional<Personality> p = getPersonality(owner, type, name);
		if (p.isPresent())
			return p.get();
		Optional<Personality> n = create(owner, type, name);
		if (n.isPresent() && init != null)
			init.accept(n.get());
		return n.orElse(null);
	}

	//! a NET group whose nets are routed with matched length
	public static Personality createDiffPair(String name, DeviceTemplate owner) {
		Personality p = getOrCreate(owner, Type.NET, name);
		if (p != null)
			Constraint.getOrCreate(p, Constraint.NET_MATCHLENGTH, true);
		return p;
	}

	public static void removeAll(Db db) {
		for (Personality p : db.getObjects(Personality.class))
			p.deleteFromDb();
	}

	//! drops pin from every personality of type
	public static void removeAll(Type type, PinInstance pin) {
		PersonalityMap.getPersonalityMaps(pin).filter(pm -> pm.getPersonality().getType() == type)
				.forEach(PersonalityMap::deleteFromDb);
	}

	//! a copy (type, name, colour, rules) in another template; null when the name is taken there
	public Personality copy(DeviceTemplate owner) {
		Optional<Personality> p = create(owner, mType, mName);
		if (p.isEmpty())
			return null;
		p.get().setColor(mColor);
		copyConstraints(this, p.get());
		return p.get();
	}

	public static void copyConstraints(Personality from, Personality to) {
		Constraint.copyConstraints(from, to);
	}

	public static <T> void copyConstraint(Db db, Personality from, Personality to, Constraint.Descriptor<T> desc) {
		Constraint<T> c = Constraint.getConstraint(db, from, desc);
		if (c != null)
			Constraint.getOrCreate(to, desc, c.getValue());
	}

	// ---- colours

	//! the next colour of the palette (cycling)
	public static synchronized Color nextAwtColor() {
		Color c = PALETTE[Math.floorMod(sNextColor, PALETTE.length)];
		sNextColor++;
		return c;
	}

	//! the next colour of the palette as text for AUtil.colorFromString
	public static String nextColor() {
		return AUtil.colorToString(nextAwtColor());
	}

	public static synchronized void resetColor() {
		sNextColor = 0;
	}

	//! the palette continues at colour index i
	public static synchronized void setColor(int i) {
		sNextColor = i;
	}

	//! a stable palette colour for a hash, as text for AUtil.colorFromString
	public static String colorFromHash(int hash) {
		return AUtil.colorToString(PALETTE[Math.floorMod(hash, PALETTE.length)]);
	}

	// ---- accessors

	public DeviceTemplate getOwner() {
		return mOwner;
	}

	public Type getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		return setValue("name", name);
	}

	public boolean setType(Type type) {
		return setValue("type", type);
	}

	//! a member pin's net is a power or ground net
	public boolean doesPinPersonalityHavePowerNets() {
		return getObjects(PinInstance.class)
				.anyMatch(hi -> NetClassifier.isPowerGroundNet(hi.getDbObject().getNet(), hi.getPath()));
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color c) {
		setValue("color", c);
	}

	public boolean isSynthesizedByTool() {
		return mSynthesizedByTool;
	}

	public void setSynthesizedByTool(boolean b) {
		setValue("synthesizedByTool", b);
	}

	public boolean isDiffPairPersonality() {
		return mType == Type.NET && Boolean.TRUE.equals(Constraint.getValue(getDb(), this, Constraint.NET_MATCHLENGTH));
	}

	// ---- members

	public Stream<PersonalityMap> getPersonalityMaps() {
		return getRelated("PersonalityMap-personality", PersonalityMap.class).stream();
	}

	//! every member with its path from the owner
	public Stream<HierInst<DbObject>> getObjects() {
		return getPersonalityMaps().map(pm -> new HierInst<>(pm.getDevicePath(), pm.getObject()));
	}

	@SuppressWarnings("unchecked")
	public <T extends DbObject> Stream<HierInst<T>> getObjects(Class<T> c) {
		return getPersonalityMaps().filter(pm -> c.isInstance(pm.getObject()))
				.map(pm -> new HierInst<>(pm.getDevicePath(), (T) pm.getObject()));
	}

	//! adds pin (at relPath from the owner) to this personality unless it is there already
	public PersonalityMap apply(DevicePath relPath, PinInstance pin) {
		Optional<PersonalityMap> pm = PersonalityMap.get(this, relPath, pin);
		return pm.isPresent() ? pm.get() : PersonalityMap.create(this, relPath, pin);
	}

	public IterableIterator<SchedConn> getSchedConns() {
		return getRelated("SchedConn-owner", SchedConn.class);
	}

	public int getSchedConnCount() {
		return getRelatedCount("SchedConn-owner", false);
	}

	// ---- placement area and holder (DEVICE personalities)

	protected List<Device> getMemberDevices() {
		List<Device> l = new ArrayList<>();
		getObjects(Device.class).forEach(hi -> l.add(hi.getDbObject()));
		return l;
	}

	//! sets the placement area to the bounding box of the member devices
	public ARect synthesizeAreaFromDevices() {
		ARect bb = null;
		for (Device d : getMemberDevices()) {
			ARect b = d.getBB();
			if (b == null)
				continue;
			bb = (bb == null) ? new ARect(b) : bb.expand(b);
		}
		if (bb != null)
			Constraint.getOrCreate(this, Constraint.PLACE_AREA, bb);
		return bb;
	}

	/**
	 * Moves the member devices into the placement area: in rows from the area's lower left, left
	 * to right, a new row above the tallest device of the last one when the area is full.
	 */
	public void arrangeDevicesInArea() {
		ARect area = Constraint.getValue(getDb(), this, Constraint.PLACE_AREA);
		if (area == null)
			return;
		long x = area.left(), y = area.bottom(), rowHeight = 0;
		for (Device d : getMemberDevices()) {
			ARect bb = d.getBB();
			if (bb == null)
				continue;
			if (x > area.left() && x + bb.width() > area.right()) {
				x = area.left();
				y += rowHeight;
				rowHeight = 0;
			}
			APoint2D loc = d.getLoc();
			d.setLoc(new APoint2D(loc.getX() + x - bb.left(), loc.getY() + y - bb.bottom()));
			x += bb.width();
			rowHeight = Math.max(rowHeight, bb.height());
		}
	}

	/**
	 * Puts the member devices under a new holder device (template "&lt;name&gt;_holder") placed in
	 * the template at parentPath (the owner when null). The holder's path is remembered.
	 */
	public Device createParent(DevicePath parentPath) {
		return createParent(parentPath, mName + "_holder");
	}

	public Device createParent(DevicePath parentPath, String name) {
		DeviceTemplate in = (parentPath == null || parentPath.isEmpty()) ? mOwner : parentPath.getDeviceTemplate();
		Substrate s = in.getSubstrate();
		DeviceTemplate t = DeviceTemplate.create(s, DeviceTemplate.getUniqueName(s, name), false);
		t.setType(DeviceTemplate.Type.PERSONALITY); // the holder is what the IOView and the drivers take for an interface
		Device holder = Device.create(getDb(), name, t, in);
		for (Device d : getMemberDevices())
			d.setParent(holder, true, true);
		DevicePath p = (parentPath == null) ? new DevicePath(mOwner) : parentPath.copy();
		p.add(holder);
		setValue("parentPath", StoredPath.get(p.getRoot(), p));
		return holder;
	}

	public DevicePath getParentDevicePath() {
		return (mParentPath == null) ? null : mParentPath.getDevicePath();
	}

	//! grows the placement area to hold every member device
	public void encompassChildDevices() {
		ARect area = Constraint.getValue(getDb(), this, Constraint.PLACE_AREA);
		for (Device d : getMemberDevices()) {
			ARect b = d.getBB();
			if (b != null)
				area = (area == null) ? new ARect(b) : area.expandBy(b);
		}
		if (area != null)
			Constraint.getOrCreate(this, Constraint.PLACE_AREA, area);
	}

	@Override
	public String toString() {
		return mName;
	}
}
