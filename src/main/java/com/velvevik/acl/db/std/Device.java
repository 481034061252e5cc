package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;

/**
 * An instance of a template placed in a parent template: mirrored first (x to -x), then rotated
 * by getRotate() degrees, then moved to getLoc() (see ATransform). Keyed by (parent, name).
 */
public class Device extends DbObject {

	/** Where a device came from. */
	public enum SourceType {
		UNKNOWN, USER, DECORATOR, DIESPREADSHEET
	}

	/** How the pins of a replaced template are matched to the new one. */
	public enum PinMapOptions {
		NOMAPPING, BYNETNAME, BYPINCONNECTION, BYPPINLOCATION
	}

	/** Which face of a die its bumps are on, as seen in its parent. */
	public enum BumpDir {
		BUMP_NONE, BUMP_UP, BUMP_DOWN, BUMP_BOTH
	}

	/** Alphanumeric order of the names ("U2" before "U10"). */
	public static final Comparator<Device> CompareName = (a, b) -> AAlphaNumComp.comp(a.getName(), b.getName());

	public static final Comparator<Device> CompareTypeAndName = Comparator
			.comparing((Device d) -> d.getType(), Comparator.nullsLast(DeviceTemplate.Type.ComparePriority))
			.thenComparing(CompareName);

	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mParent;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard(owner = true)
	protected DeviceTemplate mTemplate;
	@DbFieldDef.Hard
	protected APoint2D mLoc = new APoint2D(0, 0);
	@DbFieldDef.Hard
	protected float mRotate;
	@DbFieldDef.Hard
	protected boolean mMirror;
	@DbFieldDef.Hard
	protected boolean mFlipped;
	@DbFieldDef.Hard
	protected long mZLoc;
	@DbFieldDef.Hard
	protected boolean mIsFixed;
	@DbFieldDef.Hard
	protected boolean mIsPlaced = true;
	@DbFieldDef.Hard
	protected boolean mIsOverlay;
	@DbFieldDef.Hard
	protected boolean mSynthesized;
	@DbFieldDef.Hard
	protected String mSide;
	@DbFieldDef.Hard
	protected String mShortName;
	@DbFieldDef.Hard
	protected Layer mMountLayer;
	@DbFieldDef.Hard
	protected Layer mMyMountLayer;
	@DbFieldDef.Hard
	protected AGeom mContactGeom;
	@DbFieldDef.Hard
	protected int mMajorSlot;
	@DbFieldDef.Hard
	protected int mMinorSlot;
	@DbFieldDef.Hard
	protected Long mPlacementGroup;
	@DbFieldDef.Hard
	protected SourceType mSourceType;
	@DbFieldDef.Hard(persist = false)
	protected boolean mMarked;

	protected Device() {
	}

	public Device(String name, DeviceTemplate parent, DeviceTemplate template) {
		mName = name;
		mParent = parent;
		mTemplate = template;
	}

	/** A device in the template of parentDevice (the design when parentDevice is null). */
	public Device(String name, Device parentDevice, DeviceTemplate template) {
		this(name, parentDevice == null ? null : parentDevice.getTemplate(), template);
	}

	// ---- create / get / delete

	/** A device of template t placed at (0,0) in parent; null (error logged) when the name is taken. */
	public static Device create(Db db, String name, DeviceTemplate t, DeviceTemplate parent) {
		if (parent == null) {
			parent = Design.getDesign(db);
		}
		if (get(db, name, parent) != null) {
			ALog.logError("Device '%s' already exists in '%s'.", name, parent.getName());
			return null;
		}
		if (t != null && t.containsTemplate(parent)) {
			ALog.logError("Device '%s' of template '%s' cannot be placed in '%s': the template contains it.", name,
					t.getName(), parent.getName());
			return null;
		}
		// Unlike the constructor (whose callers add the pins themselves), a created device gets an
		// instance of each pin of its template.
		Device d = db.add(new Device(name, parent, t));
		if (d != null) {
			d.addUnusedPins();
		}
		return d;
	}

	public static Device create(String name, DeviceTemplate t, DeviceTemplate parent) {
		return create(parent.getDb(), name, t, parent);
	}

	public static Device get(Db db, String name, DeviceTemplate parent) {
		if (db == null || parent == null || name == null) {
			return null;
		}
		return db.getByKeyStr(Device.class, parent.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	public static Device getInstance(DeviceTemplate parent, String name) {
		return parent == null ? null : get(parent.getDb(), name, parent);
	}

	public static Device getChildDevice(DeviceTemplate parent, String name) {
		return getInstance(parent, name);
	}

	/**
	 * The child named childName of the template parentTemplateName of substrate s; a null
	 * substrate means the design.
	 */
	public static Device getChildDevice(Db db, Substrate s, String parentTemplateName, String childName) {
		DeviceTemplate parent = s == null ? Design.getDesign(db, false) : DeviceTemplate.getDeviceTemplate(s, parentTemplateName);
		return getInstance(parent, childName);
	}

	/** Every device named name (in any parent). */
	public static List<Device> getDevicesNamed(Db db, String name) {
		List<Device> l = new ArrayList<>();
		for (Device d : db.getObjects(Device.class)) {
			if (d.getName().equals(name)) {
				l.add(d);
			}
		}
		return l;
	}

	public static Device getADeviceByName(Db db, String name) {
		List<Device> l = getDevicesNamed(db, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The name itself when free in parent, else name_1, name_2 ... */
	public static String getUniqueName(DeviceTemplate parent, String name) {
		String base = PrimaryKey.getValidField(name);
		String n = base;
		for (int i = 1; getInstance(parent, n) != null; i++) {
			n = base + "_" + i;
		}
		return n;
	}

	/** Copies the device named name of the template keyed parentKey into the template keyed destKey. */
	public static Device copy(Db db, String parentKey, String name, String destKey) {
		DeviceTemplate parent = db.getByKeyStr(DeviceTemplate.class, parentKey);
		DeviceTemplate dest = db.getByKeyStr(DeviceTemplate.class, destKey);
		Device d = getInstance(parent, name);
		if (d == null || dest == null) {
			ALog.logError("Device '%s' in '%s' or destination '%s' not found.", name, parentKey, destKey);
			return null;
		}
		return d.copyTo(dest, true);
	}

	/** Copies the device at the path named pathString (current design) into its own parent, under a unique name. */
	public static Device copy(String pathString) {
		DevicePath p = DevicePath.fromString(OrbitApp.getCurDb(), pathString);
		if (p == null || p.isEmpty()) {
			ALog.logError("'%s' is not a device path.", pathString);
			return null;
		}
		Device d = p.getLast();
		return d.copyTo(d.getParent(), true);
	}

	/**
	 * Puts the device keyed deviceKey (current design) at the world point (x, y) as seen through
	 * its new parent path named parentPath.
	 */
	public static void reparentPosition(String deviceKey, String parentPath, long x, long y) {
		Db db = OrbitApp.getCurDb();
		Device d = db == null ? null : db.getByKeyStr(Device.class, deviceKey);
		DevicePath p = DevicePath.fromString(db, parentPath);
		if (d == null || p == null) {
			ALog.logError("Device '%s' or path '%s' not found.", deviceKey, parentPath);
			return;
		}
		d.setLoc(new APoint2D(x, y).transform(p.getTransform().inverse()));
	}

	/** Moves the device named name of the template keyed parentKey into the template keyed destKey. */
	public static Device move(Db db, String parentKey, String name, String destKey, boolean keepWorld) {
		DeviceTemplate parent = db.getByKeyStr(DeviceTemplate.class, parentKey);
		DeviceTemplate dest = db.getByKeyStr(DeviceTemplate.class, destKey);
		Device d = getInstance(parent, name);
		if (d == null || dest == null) {
			ALog.logError("Device '%s' in '%s' or destination '%s' not found.", name, parentKey, destKey);
			return null;
		}
		return d.setParent(dest) ? d : null;
	}

	/**
	 * A copy of this device (template, placement, flags and soft values) in dest, under this name
	 * or, when taken, a unique one. With uniqueName=false a taken name fails.
	 */
	public Device copyTo(DeviceTemplate dest, boolean uniqueName) {
		String n = uniqueName ? getUniqueName(dest, mName) : mName;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(dest.getDb(), "Copy Device")) {
			Device d = create(dest.getDb(), n, mTemplate, dest);
			if (d == null) {
				t.cancel();
				return null;
			}
			d.setTransform(getTransform());
			d.setFlipped(mFlipped);
			d.setZLoc(mZLoc);
			d.setIsFixed(mIsFixed);
			d.setIsPlaced(mIsPlaced);
			d.setIsOverlay(mIsOverlay);
			d.setSynthesized(mSynthesized);
			d.setSide(mSide);
			d.setShortName(mShortName);
			d.setMajorSlot(mMajorSlot);
			d.setMinorSlot(mMinorSlot);
			d.setSourceType(mSourceType);
			if (mMountLayer != null && dest.getSubstrate() == mParent.getSubstrate()) {
				d.setMountLayer(mMountLayer);
			}
			d.setMyMountLayer(mMyMountLayer);
			d.setContactGeom(mContactGeom);
			for (String s : getSoftValueNames()) {
				d.setValue(s, getValue(s));
			}
			return d;
		}
	}

	public void deleteFromDb(boolean deleteTemplateIfUnused) {
		deleteFromDb(deleteTemplateIfUnused, false);
	}

	/**
	 * Deletes the device; deleteTemplateIfUnused also deletes its template when no other device
	 * uses it, and deleteSubstrateIfUnused then its substrate when that has no template left.
	 */
	public void deleteFromDb(boolean deleteTemplateIfUnused, boolean deleteSubstrateIfUnused) {
		DeviceTemplate t = mTemplate;
		deleteFromDb();
		if (deleteTemplateIfUnused && t != null && t.getDb() != null && t.hasNoDeviceInstance() && !(t instanceof Design)) {
			Substrate s = t.getSubstrate();
			t.deleteFromDb();
			if (deleteSubstrateIfUnused && s != null && s.getDb() != null && s.getDeviceTemplateCount() == 0) {
				s.deleteFromDb();
			}
		}
	}

	// ---- fields

	public DeviceTemplate getParent() {
		return mParent;
	}

	/** Moves the device into parent, keeping its local placement; false when refused. */
	public boolean setParent(DeviceTemplate parent) {
		if (parent == mParent) {
			return true;
		}
		if (parent == null || (mTemplate != null && mTemplate.containsTemplate(parent))) {
			ALog.logError("Device '%s' cannot be placed in '%s'.", mName, parent == null ? null : parent.getName());
			return false;
		}
		return setValue("parent", parent);
	}

	/**
	 * Moves the device into the template of parentDevice. With keepWorld, and parentDevice placed
	 * in the same template as this device, the placement is changed so the device stays where it
	 * is. makeUnique renames the device when its name is taken in the new parent.
	 */
	public boolean setParent(Device parentDevice, boolean keepWorld, boolean makeUnique) {
		if (parentDevice == this) {
			return false;
		}
		DeviceTemplate dest = parentDevice == null ? Design.getDesign(getDb()) : parentDevice.getTemplate();
		ATransform newT = null;
		if (keepWorld && parentDevice != null && parentDevice.getParent() == mParent) {
			newT = new ATransform(parentDevice.getTransform().inverse());
			newT.concatenate(getTransform());
		}
		if (makeUnique && getInstance(dest, mName) != null) {
			setName(getUniqueName(dest, mName));
		}
		if (!setParent(dest)) {
			return false;
		}
		if (newT != null) {
			setTransform(newT);
		}
		return true;
	}

	public boolean setParent(Device parentDevice, boolean keepWorld) {
		return setParent(parentDevice, keepWorld, false);
	}

	/** Script form: the device keyed deviceKey into the template keyed parentKey. */
	public static boolean setParent(Db db, String deviceKey, String parentKey) {
		Device d = db.getByKeyStr(Device.class, deviceKey);
		DeviceTemplate p = db.getByKeyStr(DeviceTemplate.class, parentKey);
		return d != null && d.setParent(p);
	}

	public String getName() {
		return mName;
	}

	/** "parent template/name", to tell devices of the same name apart. */
	public String getQualifiedName() {
		return mParent == null ? mName : mParent.getQualifiedName() + "/" + mName;
	}

	public boolean setName(String name) {
		return setValue("name", name);
	}

	public DeviceTemplate getTemplate() {
		return mTemplate;
	}

	public void setTemplate(DeviceTemplate t) {
		setValue("template", t);
	}

	/**
	 * Makes the device an instance of t: the pin instances of pins t does not have (by name) are
	 * deleted, the missing ones added.
	 */
	public void replaceTemplate(DeviceTemplate t) {
		if (t == mTemplate) {
			return;
		}
		for (PinInstance pi : getPins()) {
			PinTemplate pt = pi.getPinTemplate();
			if (pt == null || t.getPinByName(pt.getName()) == null) {
				pi.deleteFromDb();
			}
		}
		setTemplate(t);
		for (PinInstance pi : getPins()) {
			PinTemplate pt = pi.getPinTemplate();
			if (pt != null && pt.getDeviceTemplate() != t) {
				pi.setValue("pinTemplate", t.getPinByName(pt.getName()));
			}
		}
		addUnusedPins();
	}

	public DeviceTemplate.Type getType() {
		return mTemplate == null ? null : mTemplate.getType();
	}

	public DeviceTemplate.Type getDeviceType() {
		return getType();
	}

	/** The substrate of the device's template. */
	public Substrate getSubstrate() {
		return mTemplate == null ? null : mTemplate.getSubstrate();
	}

	/** Whether the device starts a new substrate: its template is on another substrate than its parent. */
	public boolean getIsSubstrate() {
		if (mTemplate == null || mParent == null || mTemplate.getSubstrate() == null) {
			return false;
		}
		return mTemplate.getSubstrate() != mParent.getSubstrate();
	}

	public boolean getIsSubstrate(boolean checkType) {
		return getIsSubstrate();
	}

	public boolean getIsDefinitelyNotSubstrate() {
		return !getIsSubstrate();
	}

	public boolean isDie() {
		return getType() == DeviceTemplate.Type.DIE;
	}

	public boolean isPackage() {
		return getType() == DeviceTemplate.Type.PACKAGE;
	}

	public boolean isBoard() {
		return getType() == DeviceTemplate.Type.BOARD;
	}

	public boolean isBump() {
		return getType() == DeviceTemplate.Type.BUMP;
	}

	public boolean isGroup() {
		return getType() == DeviceTemplate.Type.GROUP;
	}

	public boolean isTypeOf(DeviceTemplate.Type t) {
		return getType() == t;
	}

	public boolean isPersonality() {
		return getType() == DeviceTemplate.Type.PERSONALITY;
	}

	/** An I/O driver: an instance of a pad (I/O cell) template. */
	public boolean isDriver() {
		return getType() == DeviceTemplate.Type.PAD;
	}

	/** A device that stands for one pin (pad, bump, bond finger). */
	public boolean isPin() {
		return mTemplate != null && mTemplate.amIAPin();
	}

	public long getZLoc() {
		return mZLoc;
	}

	public void setZLoc(long z) {
		setValue("zLoc", z);
	}

	public boolean getIsFixed() {
		return mIsFixed;
	}

	public void setIsFixed(boolean b) {
		setValue("isFixed", b);
	}

	public boolean getIsPlaced() {
		return mIsPlaced;
	}

	public void setIsPlaced(boolean b) {
		setValue("isPlaced", b);
	}

	public boolean getIsOverlay() {
		return mIsOverlay;
	}

	public void setIsOverlay(boolean b) {
		setValue("isOverlay", b);
	}

	public boolean getSynthesized() {
		return mSynthesized;
	}

	public void setSynthesized(boolean b) {
		setValue("synthesized", b);
	}

	public boolean getMarked() {
		return mMarked;
	}

	public void setMarked(boolean b) {
		setValue("marked", b);
	}

	public String getSide() {
		return mSide;
	}

	public void setSide(String side) {
		setValue("side", side);
	}

	public String getShortName() {
		return mShortName == null ? mName : mShortName;
	}

	public void setShortName(String n) {
		setValue("shortName", n);
	}

	/** The layer of the parent's substrate the device is mounted on (null when not set). */
	public Layer getMountLayer() {
		return mMountLayer;
	}

	/** The layer of the device's own substrate that faces the mount layer (null when not set). */
	public Layer getMyMountLayer() {
		return mMyMountLayer;
	}

	public void setMyMountLayer(Layer l) {
		setValue("myMountLayer", l);
	}

	/** The shape of the contacts between the device and its mount layer (null: as the bumps are). */
	public AGeom getContactGeom() {
		return mContactGeom == null ? null : mContactGeom.copy();
	}

	public void setContactGeom(AGeom g) {
		setValue("contactGeom", g == null ? null : g.copy());
	}

	/**
	 * The offsets of a device in a group along its side ("gap") and inward ("inset"), stored as
	 * user-unit values, in database units.
	 */
	public APoint2D getGapInset() {
		return new APoint2D(softDistance("gap"), softDistance("inset"));
	}

	protected long softDistance(String name) {
		Object v = getValue(name);
		if (v == null) {
			return 0;
		}
		double user;
		if (v instanceof Number) {
			user = ((Number) v).doubleValue();
		} else {
			try {
				user = Double.parseDouble(v.toString().trim());
			} catch (NumberFormatException e) {
				ALog.logWarn("Device '%s' has a %s of '%s' that is not a number.", mName, name, v);
				return 0;
			}
		}
		return Design.getUnit(getDb()).fromUser(user);
	}

	public void setMountLayer(Layer l) {
		setValue("mountLayer", l);
	}

	public int getMajorSlot() {
		return mMajorSlot;
	}

	public void setMajorSlot(int i) {
		setValue("majorSlot", i);
	}

	public int getMinorSlot() {
		return mMinorSlot;
	}

	public void setMinorSlot(int i) {
		setValue("minorSlot", i);
	}

	public Long getPlacementGroup() {
		return mPlacementGroup;
	}

	public void setPlacementGroup(Long g) {
		setValue("placementGroup", g);
	}

	public SourceType getSourceType() {
		return mSourceType;
	}

	public void setSourceType(SourceType t) {
		setValue("sourceType", t);
	}

	// ---- placement

	public APoint2D getLoc() {
		return mLoc == null ? new APoint2D(0, 0) : mLoc.copy();
	}

	public long getLocX() {
		return getLoc().getX();
	}

	public long getLocY() {
		return getLoc().getY();
	}

	/** Places the device origin at p in its parent (a null p puts it at 0,0). */
	public void setLoc(APoint2D p) {
		setValue("loc", p == null ? new APoint2D(0, 0) : p.copy());
	}

	public void moveTo(long x, long y) {
		setLoc(new APoint2D(x, y));
	}

	public void moveTo(APoint2D p) {
		setLoc(p);
	}

	public void moveBy(long dx, long dy) {
		setLoc(getLoc().add(dx, dy));
	}

	public void moveBy(APoint2D d) {
		moveBy(d.getX(), d.getY());
	}

	/**
	 * Moves the device by delta given in the frame that the last device of ref moves in (the
	 * template holding it), as when that device and this one, placed below it, move together.
	 */
	public void moveBy(DevicePath ref, APoint2D delta) {
		if (ref == null || ref.isEmpty()) {
			moveBy(delta);
			return;
		}
		DevicePath parentPath = ref.getDeviceTemplate() == mParent ? ref : null;
		if (parentPath == null) {
			for (DevicePath p : ref.getDescendants()) {
				if (p.getDeviceTemplate() == mParent) {
					parentPath = p;
					break;
				}
			}
		}
		if (parentPath == null) {
			moveBy(delta);
			return;
		}
		ATransform rel = new ATransform(ref.getParent().getTransform().inverse());
		rel.concatenate(parentPath.getTransform());
		ATransform inv = rel.inverse();
		APoint2D a = new APoint2D(0, 0).transform(inv);
		APoint2D b = delta.transform(inv);
		moveBy(b.getX() - a.getX(), b.getY() - a.getY());
	}

	/** Degrees, in [0, 360). */
	public float getRotate() {
		return mRotate;
	}

	/**
	 * Turns the device counterclockwise by deg degrees, the angle between two vectors as
	 * AlignDeviceToFootprint measures it; the rotation itself counts clockwise.
	 */
	public void rotBy(float deg) {
		setRotate(mRotate - deg);
	}

	public void setRotate(float rot) {
		float r = rot % 360f;
		if (r < 0) {
			r += 360f;
		}
		setValue("rotate", r);
	}

	public boolean getMirror() {
		return mMirror;
	}

	public void setMirror(boolean m) {
		setValue("mirror", m);
	}

	/** Whether the device is placed upside down (on the bottom side of its parent). */
	public boolean getFlipped() {
		return mFlipped;
	}

	public void setFlipped(boolean f) {
		setValue("flipped", f);
	}

	public boolean isOnBottomSide() {
		return mFlipped;
	}

	/** Turns the device over onto the bottom side: flipped, and mirrored relative to before. */
	public void placeOnBottomSide() {
		if (!mFlipped) {
			setFlipped(true);
			setMirror(!mMirror);
		}
	}

	public void placeOnTopSide() {
		if (mFlipped) {
			setFlipped(false);
			setMirror(!mMirror);
		}
	}

	/** The orientation as one of the eight default transforms. */
	public DeviceTemplate.DefTransform getMyDefTransform() {
		return DeviceTemplate.DefTransform.getDefTransform(mRotate, mMirror);
	}

	/** Template coordinates to parent coordinates: mirror, rotate, then move to getLoc(). */
	public ATransform getTransform() {
		return new ATransform(getLoc(), mRotate, mMirror);
	}

	/** Sets location, rotation and mirror from t. */
	public void setTransform(ATransform t) {
		setLoc(t.getLoc());
		setRotate(t.getRotate());
		setMirror(t.getMirror());
	}

	/** The device's own placement in its parent (the same as getTransform). */
	public ATransform getLocalTransformMatrix() {
		return getTransform();
	}

	/** The origin of the device's own frame, in that frame (its template's 0,0). */
	public APoint2D getLocalOrigin() {
		return new APoint2D(0, 0);
	}

	/** The template's boundary in template coordinates. */
	public AGeom getUntransformedShape() {
		return mTemplate == null ? null : mTemplate.getBounds(true);
	}

	/** The template's boundary placed in the parent. */
	public AGeom getTransformedShape() {
		AGeom g = getUntransformedShape();
		return g == null ? null : g.transform(getTransform());
	}

	/** The template's bounding box, in template coordinates. */
	protected ARect getTemplateBB() {
		return mTemplate == null ? new ARect(0, 0, 0, 0) : new ARect(mTemplate.getBB());
	}

	/** The bounding box of the placed device in its parent's (local) coordinates, as getBB. */
	public ARect getLocalBB() {
		return getBB();
	}

	/** The bounding box of the placed device, in parent coordinates. */
	public ARect getBB() {
		ARect r = getTemplateBB();
		return r.transform(getTransform());
	}

	public ARect getBounds() {
		return getBB();
	}

	public ARect getExtent() {
		return getBB();
	}

	/** The center of the placed box, in parent coordinates. */
	public APoint2D center() {
		return getBB().center();
	}

	/** From the device origin (getLoc) to its center, in parent coordinates. */
	public APoint2D getCenterOffset() {
		return center().sub(getLoc());
	}

	/** Moves the device so its center is at p. */
	public void putCenterAt(APoint2D p) {
		setLoc(p.sub(getCenterOffset()));
	}

	public void moveCenterTo(long x, long y) {
		putCenterAt(new APoint2D(x, y));
	}

	/** A point given in the parent's frame, in this device's template frame. */
	public APoint2D toLocal(APoint2D parentPoint) {
		return parentPoint.transform(getTransform().inverse());
	}

	/** A point of this device's template frame, in the parent's frame. */
	public APoint2D toParent(APoint2D localPoint) {
		return localPoint.transform(getTransform());
	}

	/** The degrees to turn something facing from so that it faces to (compass directions, clockwise). */
	public static float rotationDelta(com.velvevik.acl.geom.AGeomUtil.CompassDir from, com.velvevik.acl.geom.AGeomUtil.CompassDir to) {
		float d = compassAngle(to) - compassAngle(from);
		d %= 360f;
		return d < 0 ? d + 360f : d;
	}

	protected static float compassAngle(com.velvevik.acl.geom.AGeomUtil.CompassDir d) {
		switch (d.name().charAt(0)) {
		case 'E':
			return 90f;
		case 'S':
			return 180f;
		case 'W':
			return 270f;
		default:
			return 0f;
		}
	}

	/** The next free name base1, base2 ... in parent (arrays of devices are numbered from 1). */
	public static String getNextArrayName(DeviceTemplate parent, String base) {
		for (int i = 1;; i++) {
			String n = base + i;
			if (getInstance(parent, n) == null) {
				return n;
			}
		}
	}

	/** The next name of the generator that is free in parent. */
	public static String getNextArrayName(DeviceTemplate parent, com.velvevik.acl.edaMgrs.NameGenerator ng) {
		String n = ng.next();
		while (getInstance(parent, n) != null) {
			n = ng.next();
		}
		return n;
	}

	/**
	 * A checksum of the placement (template, location, rotation, mirror), to notice when a
	 * device was changed.
	 */
	public long calcCRC() {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		String s = String.format("%s|%s|%d|%d|%s|%b|%b", mName, mTemplate == null ? "" : mTemplate.getKeyStr(),
				getLoc().getX(), getLoc().getY(), Float.toString(mRotate), mMirror, mFlipped);
		crc.update(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return crc.getValue();
	}

	public boolean hasSoftValue(String name) {
		for (String n : getSoftValueNames()) {
			if (n.equals(name)) {
				return true;
			}
		}
		return false;
	}

	// ---- paths and world placement

	/** A full path (from the design) to this device; a path from its parent when it is not placed in the design. */
	public DevicePath getADevicePath() {
		DevicePath p = new DevicePath(this);
		DevicePath full = p.getAFullPath();
		return full != null ? full : p;
	}

	/** Every full path to this device (one per placement of its parents). */
	public Stream<DevicePath> getAllPaths() {
		return AUtil.arrayList(new DevicePath(this).getAllFullPaths()).stream();
	}

	public IterableIterator<DevicePath> getHierarchicalInstances() {
		return new DevicePath(this).getAllFullPaths();
	}

	/** Moves the device at path ("A/B/C") so that its bounds centre on the bounds of its parent template. */
	public static boolean centerOnParent(String path) {
		Device d = fromPath(OrbitApp.getCurDb(), path);
		if (d == null || d.getParent() == null) {
			ALog.logError("Invalid device path '%s'.", path);
			return false;
		}
		APoint2D to = d.getParent().getBB().center();
		APoint2D at = d.getBB().center();
		d.moveBy(to.getX() - at.getX(), to.getY() - at.getY());
		return true;
	}

	/** The last device of the path named s ("A/B/C" from the design). */
	public static Device fromPath(Db db, String s) {
		DevicePath p = DevicePath.fromString(db, s);
		return p == null || p.isEmpty() ? null : p.getLast();
	}

	/**
	 * Template to world coordinates for this device reached through path, which is either the
	 * path of this device or the path of its parent.
	 */
	public ATransform getWorldTransform(DevicePath path) {
		DevicePath parentPath = path;
		if (path != null && !path.isEmpty() && path.getLast() == this) {
			parentPath = path.getParent();
		}
		ATransform t = parentPath == null ? new ATransform() : parentPath.getTransform();
		t.concatenate(getTransform());
		return t;
	}

	public APoint2D getWorldLoc(DevicePath path) {
		return getWorldTransform(path).getLoc();
	}

	public float getWorldRotation(DevicePath path) {
		return getWorldTransform(path).getRotate();
	}

	public boolean getWorldMirror(DevicePath path) {
		return getWorldTransform(path).getMirror();
	}

	public ARect getWorldBound(DevicePath path) {
		return getTemplateBB().transform(getWorldTransform(path));
	}

	/** The box around this device in every place it is used in the design. */
	public ARect getAllWorldBounds() {
		ARect r = null;
		for (DevicePath p : getHierarchicalInstances()) {
			ARect b = p.getBB();
			if (b != null) {
				r = r == null ? new ARect(b) : r.expand(b);
			}
		}
		return r == null ? getBB() : r;
	}

	/** The path of this device's parent, from path that ends either at this device or at its parent. */
	protected DevicePath parentPathOf(DevicePath path) {
		if (path != null && !path.isEmpty() && path.getLast() == this) {
			return path.getParent();
		}
		return path == null ? new DevicePath(mParent) : path;
	}

	/**
	 * Whether the bump pads of the template sit on the top or the bottom layer of its substrate
	 * (or both); with considerFlip a flipped device shows them the other way up.
	 */
	public BumpDir bumpDirection(boolean considerFlip) {
		Substrate s = getSubstrate();
		if (s == null || mTemplate == null) {
			return BumpDir.BUMP_NONE;
		}
		Layer top = s.getTopLayer();
		Layer bottom = s.getBottomLayer();
		boolean up = false;
		boolean down = false;
		for (PinTemplate p : mTemplate.getPins()) {
			if (p.getType() != PinTemplate.Type.BUMPPAD) {
				continue;
			}
			for (com.velvevik.acl.APair<Layer, AGeom> shape : p.getShapes()) {
				up |= shape.first == top;
				down |= shape.first == bottom && bottom != top;
			}
		}
		if (considerFlip && mFlipped) {
			boolean t = up;
			up = down;
			down = t;
		}
		return up && down ? BumpDir.BUMP_BOTH : up ? BumpDir.BUMP_UP : down ? BumpDir.BUMP_DOWN : BumpDir.BUMP_NONE;
	}

	// ---- groups

	/**
	 * Puts devices (children of one template) under a new device of a new GROUP template named
	 * after name, placed in their parent or, when given, in the template of parentDevice. The
	 * group device sits at the origin, so the devices keep their local placement.
	 */
	public static Device group(List<Device> devices, String name, Device parentDevice) {
		if (devices == null || devices.isEmpty()) {
			return null;
		}
		Device first = devices.get(0);
		Db db = first.getDb();
		DeviceTemplate parent = parentDevice == null ? first.getParent() : parentDevice.getTemplate();
		Substrate s = parent.getSubstrate() != null ? parent.getSubstrate() : first.getSubstrate();
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Group Devices")) {
			DeviceTemplate gt = DeviceTemplate.create(s, name, true);
			gt.setType(DeviceTemplate.Type.GROUP);
			Device g = create(db, getUniqueName(parent, name), gt, parent);
			if (g == null) {
				t.cancel();
				return null;
			}
			for (Device d : devices) {
				if (getInstance(gt, d.getName()) != null) {
					d.setName(getUniqueName(gt, d.getName()));
				}
				d.setParent(gt);
			}
			return g;
		}
	}

	public static Device group(List<Device> devices, String name) {
		return group(devices, name, null);
	}

	/**
	 * Moves the children of the group device at the end of path up into the group's parent, where
	 * they keep their place, and deletes the group device (and its template when unused).
	 */
	public static void unGroup(DevicePath path) {
		Device g = path == null || path.isEmpty() ? null : path.getLast();
		// a personality holder groups its member devices as well
		if (g == null || (g.getType() != DeviceTemplate.Type.GROUP && g.getType() != DeviceTemplate.Type.PERSONALITY)) {
			ALog.logWarn("'%s' is not a group device.", path);
			return;
		}
		DeviceTemplate parent = g.getParent();
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(g.getDb(), "Ungroup")) {
			ATransform gt = g.getTransform();
			for (Device c : g.getChildren()) {
				ATransform ct = new ATransform(gt);
				ct.concatenate(c.getTransform());
				if (getInstance(parent, c.getName()) != null) {
					c.setName(getUniqueName(parent, c.getName()));
				}
				c.setParent(parent);
				c.setTransform(ct);
			}
			g.deleteFromDb(true);
		}
	}

	// ---- placement in the parent

	/**
	 * The substrate device under the world center of the device at devicePath that it could be
	 * placed in (the deepest one; dies only with dieOk), or null when there is none.
	 */
	public static DevicePath potentialNewSubstrateAt(DevicePath devicePath, boolean dieOk) {
		Device d = devicePath.getLast();
		Design design = Design.getDesign(d.getDb(), false);
		if (design == null) {
			return null;
		}
		APoint2D c = devicePath.getBB().center();
		DevicePath best = null;
		for (DevicePath p : design.getDescendantDevicesList(c)) {
			Device cand = p.getLast();
			// dieOk decides whether the device may move into a die; the die it sits in stays a
			// candidate, so a move inside its own die does not pull it out.
			if (p.contains(d) || !cand.getIsSubstrate()
					|| (!dieOk && cand.isDie() && !p.equals(devicePath.getParent()))) {
				continue;
			}
			if (d.getTemplate() != null && d.getTemplate().containsTemplate(cand.getTemplate())) {
				continue;
			}
			if (best == null || p.size() > best.size()) {
				best = p;
			}
		}
		return best;
	}

	/** The free space around the last device of dp in its parent. */
	public static com.velvevik.orbit.Neighborhood closestNeighbor(DevicePath dp) {
		return new com.velvevik.orbit.Neighborhood(dp);
	}

	/**
	 * Closes small gaps to the neighbours of the last device of dp: a gap to a sibling (or the
	 * parent edge) smaller than a tenth of the device's size that way is closed, west before east
	 * and south before north.
	 */
	public static void alignMeToNeighborhood(DevicePath dp) {
		Device d = dp.getLast();
		com.velvevik.orbit.Neighborhood n = closestNeighbor(dp);
		ARect bb = d.getBB();
		long tx = bb.width() / 10;
		long ty = bb.height() / 10;
		long w = n.getDist(AGeomUtil.CompassDir.W);
		long e = n.getDist(AGeomUtil.CompassDir.E);
		long so = n.getDist(AGeomUtil.CompassDir.S);
		long no = n.getDist(AGeomUtil.CompassDir.N);
		long dx = w > 0 && w <= tx ? -w : e > 0 && e <= tx ? e : 0;
		long dy = so > 0 && so <= ty ? -so : no > 0 && no <= ty ? no : 0;
		if (dx != 0 || dy != 0) {
			d.moveBy(dx, dy);
		}
	}

	/**
	 * Whether the substrate device at the end of path still lies inside its parent's boundary;
	 * with warn a device that does not is reported.
	 */
	public static boolean checkContactOfSubstrateInstance(DevicePath path, boolean warn) {
		Device d = path.getLast();
		if (d == null || !d.getIsSubstrate() || d.getParent() == null || d.getParent() instanceof Design
				|| d.getParent().getBounds() == null) {
			return true;
		}
		boolean inside = d.getParent().getBB().contains(d.getBB());
		if (!inside && warn) {
			ALog.logWarn("Substrate device '%s' is not inside its parent '%s', it has lost contact with it.", path,
					d.getParent().getName());
		}
		return inside;
	}

	/** Adds to l (once each) the dies connected by net to the pins of this device at path. */
	public List<DevicePath> addConnectedDiesToList(DevicePath path, List<DevicePath> l) {
		if (l == null) {
			l = new ArrayList<>();
		}
		DevicePath me = path == null ? new DevicePath(this)
				: path.isEmpty() || path.getLast() != this ? path.withChild(this) : path;
		for (PinInstance pi : getPins()) {
			if (pi.getNet() == null || pi.getNet().isUnused()) {
				continue;
			}
			for (HierPin hp : NetMap.getConnectedDevicePathPorts(pi.getNet(), me)) {
				DevicePath die = hp.getPath().pathToLowestDie();
				if (die == null || die.isEmpty()) {
					continue;
				}
				boolean present = false;
				for (DevicePath p : l) {
					present |= p.sameAs(die);
				}
				if (!present) {
					l.add(die);
				}
			}
		}
		return l;
	}

	/**
	 * The driver below ref whose pins share the topmost net of net (a net of the device at
	 * pinPath) and whose center is nearest worldLoc, or null.
	 */
	public static HierInst<Device> getClosestDriverOnDie(DevicePath ref, DevicePath pinPath, Net net, APoint2D worldLoc) {
		if (ref == null || net == null) {
			return null;
		}
		Net top = NetMap.getTopmostNet(net, pinPath);
		HierInst<Device> best = null;
		long bestDist = Long.MAX_VALUE;
		for (DevicePath dp : ref.getDescendants(false)) {
			Device d = dp.getLast();
			if (!d.isDriver()) {
				continue;
			}
			boolean connected = false;
			for (PinInstance pi : d.getPins()) {
				connected |= pi.getNet() != null && NetMap.getTopmostNet(pi.getNet(), dp) == top;
			}
			if (!connected) {
				continue;
			}
			long dist = d.getLoc(dp, "IOpad center").distance(worldLoc);
			if (dist < bestDist) {
				bestDist = dist;
				best = HierInst.create(dp, d);
			}
		}
		return best;
	}

	/** Moves the device to the right of everything else in its parent, bottoms aligned. */
	public void moveToClearArea() {
		ARect others = mParent == null || mParent.getBounds() == null ? null : new ARect(mParent.getBounds().getBounds());
		for (Device c : mParent == null ? new ArrayList<Device>() : mParent.getChildren()) {
			if (c != this) {
				others = others == null ? new ARect(c.getBB()) : others.expand(c.getBB());
			}
		}
		if (others == null) {
			return;
		}
		ARect mine = getBB();
		long gap = Math.max(mine.width(), mine.height()) / 10;
		moveBy(others.right() + gap - mine.left(), others.bottom() - mine.bottom());
	}

	/**
	 * Lines up the unplaced children of this device's template in a row above the placed
	 * contents, left to right in name order.
	 */
	public void manageMyUnplacedQ() {
		if (mTemplate != null) {
			manageUnplacedQ(mTemplate);
		}
	}

	protected static void manageUnplacedQ(DeviceTemplate t) {
		List<Device> unplaced = new ArrayList<>();
		ARect placed = t.getBounds() == null ? null : new ARect(t.getBounds().getBounds());
		for (Device c : t.getChildren()) {
			if (c.getIsPlaced()) {
				placed = placed == null ? new ARect(c.getBB()) : placed.expand(c.getBB());
			} else {
				unplaced.add(c);
			}
		}
		if (unplaced.isEmpty()) {
			return;
		}
		long x = placed == null ? 0 : placed.left();
		long y = placed == null ? 0 : placed.top() + Math.max(placed.height() / 20, 1);
		for (Device c : unplaced) {
			ARect bb = c.getBB();
			c.moveBy(x - bb.left(), y - bb.bottom());
			x += bb.width() + Math.max(bb.width() / 10, 1);
		}
	}

	/** Lines up the unplaced devices of the current design (see manageMyUnplacedQ). */
	public static void manageAllUnplaceQs() {
		manageAllUnplaceQs(OrbitApp.getCurDb());
	}

	/** Lines up the unplaced devices of every template of db (see manageMyUnplacedQ). */
	public static void manageAllUnplaceQs(Db db) {
		if (db == null) {
			return;
		}
		for (DeviceTemplate t : db.getObjects(DeviceTemplate.class)) {
			manageUnplacedQ(t);
		}
	}

	/** Runs manageAllUnplaceQs(db) once the current event is done. */
	public static void scheduleManageAllUnplaceQs(Db db) {
		javax.swing.SwingUtilities.invokeLater(() -> {
			if (!db.closed()) {
				try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Arrange Unplaced")) {
					manageAllUnplaceQs(db);
				}
			}
		});
	}

	// ---- I/O drivers (pads placed along the sides of their die)

	/** Orders driver instances along a side: by x (xAsRef) or y, then by closeness to the reference stable coordinate. */
	public static class DriverSort implements Comparator<HierInst<Device>> {
		protected final boolean mIncreasing;
		protected final boolean mXAsRef;
		protected final long mRefStableCoord;

		public DriverSort(boolean increasing, boolean xAsRef, long refStableCoord) {
			mIncreasing = increasing;
			mXAsRef = xAsRef;
			mRefStableCoord = refStableCoord;
		}

		@Override
		public int compare(HierInst<Device> a, HierInst<Device> b) {
			APoint2D ca = a.getPath().getBB().center();
			APoint2D cb = b.getPath().getBB().center();
			int c = mXAsRef ? Long.compare(ca.getX(), cb.getX()) : Long.compare(ca.getY(), cb.getY());
			if (!mIncreasing) {
				c = -c;
			}
			if (c != 0) {
				return c;
			}
			long sa = Math.abs((mXAsRef ? ca.getY() : ca.getX()) - mRefStableCoord);
			long sb = Math.abs((mXAsRef ? cb.getY() : cb.getX()) - mRefStableCoord);
			return Long.compare(sa, sb);
		}
	}

	/** Lowest z location first. */
	public static class ZSorter implements Comparator<Device> {
		@Override
		public int compare(Device a, Device b) {
			return Long.compare(a.getZLoc(), b.getZLoc());
		}
	}

	/**
	 * The world point of the device that originLoc names: "IOpad center" (and any other name) is
	 * the center of the placed device.
	 */
	public APoint2D getLoc(DevicePath path, String originLoc) {
		return getTemplateBB().transform(getWorldTransform(path)).center();
	}

	/** The world box of the die (the parent template) the driver sits in. */
	protected ARect getParentWorldBB(DevicePath path) {
		DevicePath pp = parentPathOf(path);
		ARect r = pp.isEmpty() ? mParent.getBB().transform(pp.getTransform()) : pp.getBB();
		return r == null ? new ARect(0, 0, 0, 0) : r;
	}

	/** The side of its die (in world orientation) the driver is nearest to. */
	public AGeomUtil.CompassDir driverSide(DevicePath path, String originLoc) {
		return getParentWorldBB(path).closestSide(getLoc(path, originLoc));
	}

	/**
	 * The die side nearest loc; with horizontal only N or S are chosen, without only E or W.
	 */
	public AGeomUtil.CompassDir driverSideNearLoc(DevicePath path, String originLoc, APoint2D loc, boolean horizontal) {
		ARect die = getParentWorldBB(path);
		if (horizontal) {
			return Math.abs(die.top() - loc.getY()) <= Math.abs(loc.getY() - die.bottom()) ? AGeomUtil.CompassDir.N
					: AGeomUtil.CompassDir.S;
		}
		return Math.abs(die.right() - loc.getX()) <= Math.abs(loc.getX() - die.left()) ? AGeomUtil.CompassDir.E
				: AGeomUtil.CompassDir.W;
	}

	/** The distance from the die edge on side to the driver's originLoc point, measured inward. */
	public long driverStableCoordOffset(DevicePath path, AGeomUtil.CompassDir side, String originLoc) {
		ARect die = getParentWorldBB(path);
		APoint2D p = getLoc(path, originLoc);
		switch (side) {
		case N:
			return die.top() - p.getY();
		case S:
			return p.getY() - die.bottom();
		case E:
			return die.right() - p.getX();
		default:
			return p.getX() - die.left();
		}
	}

	/** loc with its coordinate across side set to stable inside the die edge on that side. */
	public APoint2D adjustDriverLocationForStableCoordOffset(DevicePath path, AGeomUtil.CompassDir side, String originLoc,
			APoint2D loc, long stable) {
		ARect die = getParentWorldBB(path);
		switch (side) {
		case N:
			return new APoint2D(loc.getX(), die.top() - stable);
		case S:
			return new APoint2D(loc.getX(), die.bottom() + stable);
		case E:
			return new APoint2D(die.right() - stable, loc.getY());
		default:
			return new APoint2D(die.left() + stable, loc.getY());
		}
	}

	/** Whether the placed driver lies inside its die. */
	public boolean driverInsideParentDie(DevicePath path) {
		return getParentWorldBB(path).contains(getTemplateBB().transform(getWorldTransform(path)));
	}

	/**
	 * Places the device so that its originLoc point is at the world point loc, with world
	 * rotation rot and mirror.
	 */
	public void setPosition(DevicePath path, APoint2D loc, String originLoc, float rot, boolean mirror) {
		setWorldOrientation(path, rot, mirror);
		ATransform parentInv = parentPathOf(path).getTransform().inverse();
		APoint2D target = loc.transform(parentInv);
		APoint2D now = getTemplateBB().transform(getTransform()).center();
		moveBy(target.getX() - now.getX(), target.getY() - now.getY());
	}

	/** Places the device at path with its origin at the world point loc, world rotation rot and mirror. */
	public static void setPos(DevicePath path, APoint2D loc, float rot, boolean mirror) {
		Device d = path.getLast();
		d.setWorldOrientation(path, rot, mirror);
		d.setLoc(loc.transform(d.parentPathOf(path).getTransform().inverse()));
	}

	/** Sets rotation and mirror so that in the world the device is turned by rot and mirrored as asked. */
	protected void setWorldOrientation(DevicePath path, float rot, boolean mirror) {
		ATransform parent = parentPathOf(path).getTransform();
		ATransform parentLinear = new ATransform(0, 0, parent.getRotate(), parent.getMirror());
		ATransform local = parentLinear.inverse();
		local.concatenate(new ATransform(0, 0, rot, mirror));
		setRotate(local.getRotate());
		setMirror(local.getMirror());
	}

	/** The other drivers of the die at parentPath whose pins are on the same die net as this driver's pins. */
	public List<Device> getSameNetDrivers(DevicePath parentPath) {
		List<Device> l = new ArrayList<>();
		java.util.Set<Net> nets = new java.util.HashSet<>();
		for (PinInstance pi : getPins()) {
			if (pi.getNet() != null && !pi.getNet().isUnused()) {
				nets.add(pi.getNet());
			}
		}
		if (nets.isEmpty() || mParent == null) {
			return l;
		}
		for (Device d : mParent.getChildren()) {
			if (d == this || !d.isDriver()) {
				continue;
			}
			for (PinInstance pi : d.getPins()) {
				if (nets.contains(pi.getNet())) {
					l.add(d);
					break;
				}
			}
		}
		return l;
	}

	/** A world point in the template coordinates of the last device of devPath. */
	public static APoint2D getALocRelativeToMeFromWorld(DevicePath devPath, APoint2D world) {
		return devPath.getDeviceRelativePoint(world);
	}

	/** The rotation of the last device of childPath relative to the substrate it sits on. */
	public static float getRotRelativeToSubstrate(DevicePath childPath) {
		DevicePath sub = childPath.pathToSubstrate();
		DevicePath rel = sub == null ? null : childPath.getRelativePath(sub);
		return rel == null ? childPath.getRot() : rel.getRot();
	}

	/** The children binned by their placed boxes, in this device's template coordinates. */
	public com.velvevik.acl.topology.SpatialIndex2D<Device> getChildSpatialIndex() {
		return mTemplate == null ? new com.velvevik.acl.topology.Binner<>() : mTemplate.getChildSpatialIndex();
	}

	/** The template's metal shapes binned by their boxes, in this device's template coordinates. */
	public com.velvevik.acl.topology.SpatialIndex2D<Metal> getMetalSpatialIndex() {
		return mTemplate == null ? new com.velvevik.acl.topology.Binner<>() : mTemplate.getMetalSpatialIndex();
	}

	/** The template's pins binned by their port boxes, in this device's template coordinates. */
	public com.velvevik.acl.topology.SpatialIndex2D<PinTemplate> getPinSpatialIndex() {
		return mTemplate == null ? new com.velvevik.acl.topology.Binner<>() : mTemplate.getPinSpatialIndex();
	}

	// ---- children

	public IterableIterator<Device> getChildren() {
		return mTemplate == null ? AIterableItr.itr(new ArrayList<Device>().iterator()) : mTemplate.getChildren();
	}

	public boolean hasChildren() {
		return mTemplate != null && mTemplate.childCount() > 0;
	}

	/** Every device below this one (children, their children ...), depth first. */
	public List<Device> getDescendants() {
		List<Device> l = new ArrayList<>();
		for (Device c : getChildren()) {
			l.add(c);
			l.addAll(c.getDescendants());
		}
		return l;
	}

	public List<Device> meAndDescendants() {
		List<Device> l = new ArrayList<>();
		l.add(this);
		l.addAll(getDescendants());
		return l;
	}

	public boolean hasChild(Device d) {
		return d != null && mTemplate != null && d.getParent() == mTemplate;
	}

	/** Whether a child of this device is an I/O pad (a driver). */
	public boolean anyChildrenAreIOPads() {
		for (Device c : getChildren()) {
			if (c.isDriver()) {
				return true;
			}
		}
		return false;
	}

	/** The devices below this one whose template is of type t (with deep, at every level). */
	public List<Device> getDescendantsOfType(DeviceTemplate.Type t, boolean deep) {
		List<Device> l = new ArrayList<>();
		for (Device c : deep ? getDescendants() : getChildren()) {
			if (c.getType() == t) {
				l.add(c);
			}
		}
		return l;
	}

	public boolean isMyDescendant(Device d) {
		return getDescendants().contains(d);
	}

	/** A device whose template is this device's parent (any, when the parent is placed several times). */
	public Device getAParentDevice() {
		return mParent == null ? null : mParent.getAnInstance();
	}

	// ---- pins, nets, terms

	public IterableIterator<PinInstance> getPins() {
		List<PinInstance> l = AUtil.arrayList(getRelated("PinInstance-device", PinInstance.class));
		l.sort(DbObject.CompareKeyStr);
		return AIterableItr.itr((Iterable<PinInstance>) l);
	}

	/**
	 * The instance of pt in this device. PinTemplate.create makes no instances: a pin added to the
	 * template after the device was placed gets its instance here (as DeviceFactory.addArrayToPackage
	 * expects), or through PinInstance.create by callers that add it themselves.
	 */
	public PinInstance getPin(PinTemplate pt) {
		for (PinInstance pi : getRelated("PinInstance-device", PinInstance.class)) {
			if (pi.getPinTemplate() == pt) {
				return pi;
			}
		}
		return PinInstance.getPinInstance(this, pt);
	}

	public PinInstance getAssociatedPinInstance(PinTemplate pt) {
		return getPin(pt);
	}

	public PinInstance getPinByName(String name) {
		for (PinInstance pi : getRelated("PinInstance-device", PinInstance.class)) {
			if (pi.getPinTemplate() != null && name.equals(pi.getPinTemplate().getName())) {
				return pi;
			}
		}
		return null;
	}

	/** The pin of a one-pin device (pad, bump): its first pin. */
	public PinInstance getPin() {
		return getPins().findFirst().orElse(null);
	}

	public PinInstance getAnyPin() {
		return getPin();
	}

	/** The net of a one-pin device's pin. */
	public Net getNet() {
		PinInstance p = getPin();
		return p == null ? null : p.getNet();
	}

	/** Creates the pin instances of the template's pins that this device does not have yet. */
	public void addUnusedPins() {
		if (mTemplate == null) {
			return;
		}
		for (PinTemplate pt : mTemplate.getPins()) {
			if (getPin(pt) == null) {
				PinInstance.create(getDb(), pt.getName(), this, pt);
			}
		}
	}

	/** The nets of the device's template. */
	public IterableIterator<Net> getNets() {
		return mTemplate == null ? AIterableItr.itr(new ArrayList<Net>().iterator()) : mTemplate.getNets();
	}

	public IterableIterator<Term> getTerms() {
		return mTemplate == null ? AIterableItr.itr(new ArrayList<Term>().iterator()) : mTemplate.getTerms();
	}

	public Term getTerm() {
		return mTemplate == null ? null : mTemplate.getTerm();
	}

	public Term getTerm(String name) {
		return mTemplate == null ? null : mTemplate.getTerm(name);
	}

	/** The connections (flight lines) that end at a pin of this device. */
	public List<Connection> getConnections() {
		java.util.Set<Connection> set = new java.util.LinkedHashSet<>();
		for (PinInstance pi : getPins()) {
			set.addAll(AUtil.arrayList(pi.getRelated("Connection-pinA", Connection.class)));
			set.addAll(AUtil.arrayList(pi.getRelated("Connection-pinB", Connection.class)));
		}
		return new ArrayList<>(set);
	}

	/**
	 * The pin the driver is located by (originLoc "IOpad center": its I/O pad pin, else its first
	 * pin), with the path of this device; null when it has no pin.
	 */
	public HierPin getHierPin(DevicePath path, String originLoc) {
		PinInstance pin = null;
		for (PinInstance pi : getPins()) {
			if (pi.getPinTemplate() != null && pi.getPinTemplate().getType() == PinTemplate.Type.IOPAD) {
				pin = pi;
				break;
			}
		}
		if (pin == null) {
			pin = getPin();
		}
		if (pin == null) {
			return null;
		}
		DevicePath p = path != null && !path.isEmpty() && path.getLast() == this ? path : parentPathOf(path).withChild(this);
		return new HierPin(p, pin);
	}

	/**
	 * A copy of this device as an instance of template t in parent (both possibly of another
	 * database): same name, placement, flags and soft values; the mount layers are found by name
	 * in the new substrates. With deleteMe this device is deleted afterwards.
	 */
	public Device reincarnateTo(DeviceTemplate t, DeviceTemplate parent, boolean deleteMe) {
		Db db = parent.getDb();
		Device d = get(db, mName, parent);
		if (d == null) {
			d = create(db, mName, t, parent);
		} else if (d.getTemplate() != t) {
			d.replaceTemplate(t);
		}
		if (d == null) {
			return null;
		}
		d.setTransform(getTransform());
		d.setFlipped(mFlipped);
		d.setZLoc(mZLoc);
		d.setIsFixed(mIsFixed);
		d.setIsPlaced(mIsPlaced);
		d.setIsOverlay(mIsOverlay);
		d.setSynthesized(mSynthesized);
		d.setSide(mSide);
		d.setShortName(mShortName);
		d.setSourceType(mSourceType);
		d.setContactGeom(mContactGeom);
		if (mMountLayer != null && parent.getSubstrate() != null) {
			d.setMountLayer(parent.getSubstrate().getLayer(mMountLayer.getName()));
		}
		if (mMyMountLayer != null && t.getSubstrate() != null) {
			d.setMyMountLayer(t.getSubstrate().getLayer(mMyMountLayer.getName()));
		}
		for (String n : getSoftValueNames()) {
			d.setValue(n, getValue(n));
		}
		if (deleteMe && d != this) {
			deleteFromDb();
		}
		return d;
	}

	/** The term map of the device's only term (see getTerm), null when it has none. */
	public TermMap getTermMap() {
		Term t = getTerm();
		return t == null ? null : TermMap.getTermMap(this, t);
	}

	/** The texts attached to this device. */
	public Stream<Text> getTexts() {
		return AUtil.arrayList(getRelated("Text-owner", Text.class)).stream();
	}

	/** The pins of this device's template and of every device below it, with paths from its template. */
	public List<DeviceTemplate.DescendantPin> getDescendantPins() {
		return mTemplate == null ? new ArrayList<>() : mTemplate.getDescendantPins();
	}

	/** The pins of this device on net n (a net of its template). */
	public List<PinInstance> getPinsForNet(Net n) {
		List<PinInstance> l = new ArrayList<>();
		for (PinInstance pi : getPins()) {
			if (pi.getPinTemplate() != null && pi.getPinTemplate().getNet() == n) {
				l.add(pi);
			}
		}
		return l;
	}

	/** The pins whose template is a wire bond pad. */
	public List<PinInstance> getWireBondPins() {
		List<PinInstance> l = new ArrayList<>();
		for (PinInstance pi : getPins()) {
			if (pi.getPinTemplate() != null && pi.getPinTemplate().getType() == PinTemplate.Type.WIREBONDPAD) {
				l.add(pi);
			}
		}
		return l;
	}

	/** The device personality (power domain, group ...) the device is mapped to, null when none. */
	public Personality getPersonality() {
		return PersonalityMap.getPersonalities(Personality.Type.DEVICE, this).map(PersonalityMap::getPersonality)
				.findFirst().orElse(null);
	}

	public void assignToPersonality(Personality p) {
		assignToPersonality(p, true);
	}

	/**
	 * Maps the device into personality p; exclusive first removes its maps into other personalities
	 * of the same type. A device already in p is left as it is. A null p (as DeviceTemplateUI's
	 * clone passes for a device without one) assigns nothing.
	 */
	public void assignToPersonality(Personality p, boolean exclusive) {
		if (p == null) {
			return;
		}
		if (exclusive) {
			for (PersonalityMap pm : PersonalityMap.getPersonalities(p.getType(), this).collect(java.util.stream.Collectors.toList())) {
				if (pm.getPersonality() != p && pm.getDb() != null) {
					pm.deleteFromDb();
				}
			}
		}
		if (PersonalityMap.getPersonalityMaps(this, p).findAny().isEmpty()) {
			// The map keeps the full path of the instance the device sits in (e.g. "P1/U1" for an IO
			// cell of die U1): the die spreadsheet import finds a die's members by that path.
			DevicePath in = getADevicePath();
			if (in.size() > 1 && in.getRoot() != null) {
				getDb().add(new PersonalityMap(p, StoredPath.get(in.getSubPath(0, in.size() - 1)), this));
			} else {
				PersonalityMap.create(p, new DevicePath(mTemplate), this);
			}
		}
	}

	/** The dimension lines drawn for this device. */
	public Stream<Dimensions> getDimensions() {
		return AUtil.arrayList(getRelated("Dimensions-owner", Dimensions.class)).stream();
	}

	/** Logs the device placement (debug aid). */
	public void zDumpToLog(String title) {
		ALog.logInfo("%s: device %s template %s at %s rot %s mirror %b flipped %b", title, getKeyStr(),
				mTemplate == null ? null : mTemplate.getKeyStr(), getLoc(), mRotate, mMirror, mFlipped);
	}
}
