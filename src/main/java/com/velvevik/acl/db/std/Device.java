package com.velvevik.acl.db.std;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.geom.ATransform;
import com.velvevik.orbit.DevicePath;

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
		return db.add(new Device(name, parent, t));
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
		if (parentDevice == null || parentDevice == this) {
			return false;
		}
		DeviceTemplate dest = parentDevice.getTemplate();
		ATransform newT = null;
		if (keepWorld && parentDevice.getParent() == mParent) {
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

	/** The layer of the parent the device is mounted on: the stored one, else the parent substrate's top layer (bottom when flipped). */
	public Layer getMountLayer() {
		if (mMountLayer != null) {
			return mMountLayer;
		}
		Substrate s = mParent == null ? null : mParent.getSubstrate();
		if (s == null) {
			return null;
		}
		return mFlipped ? s.getBottomLayer() : s.getTopLayer();
	}

	/** The mount layer stored on the device (null when the default applies). */
	public Layer getMyMountLayer() {
		return mMountLayer;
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

	/** Degrees, in [0, 360). */
	public float getRotate() {
		return mRotate;
	}

	/** Turns the device by deg degrees more. */
	public void rotBy(float deg) {
		setRotate(mRotate + deg);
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
	public ARect getLocalBB() {
		return mTemplate == null ? new ARect(0, 0, 0, 0) : new ARect(mTemplate.getBB());
	}

	/** The bounding box of the placed device, in parent coordinates. */
	public ARect getBB() {
		ARect r = getLocalBB();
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
	public List<DevicePath> getAllPaths() {
		return AUtil.arrayList(new DevicePath(this).getAllFullPaths());
	}

	public List<DevicePath> getHierarchicalInstances() {
		return getAllPaths();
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
		return getLocalBB().transform(getWorldTransform(path));
	}

	/** The box around this device in every place it is used in the design. */
	public ARect getAllWorldBounds() {
		ARect r = null;
		for (DevicePath p : getAllPaths()) {
			ARect b = p.getBB();
			if (b != null) {
				r = r == null ? new ARect(b) : r.expand(b);
			}
		}
		return r == null ? getBB() : r;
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

	/** The template's pins binned by their port boxes, in this device's template coordinates. */
	public com.velvevik.acl.topology.SpatialIndex2D<PinTemplate> getPinSpatialIndex() {
		return mTemplate == null ? new com.velvevik.acl.topology.Binner<>() : mTemplate.getPinSpatialIndex();
	}

	// ---- children

	public List<Device> getChildren() {
		return mTemplate == null ? new ArrayList<>() : mTemplate.getChildren();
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

	public List<PinInstance> getPins() {
		List<PinInstance> l = AUtil.arrayList(getRelated("PinInstance-device", PinInstance.class));
		l.sort(DbObject.CompareKeyStr);
		return l;
	}

	public PinInstance getPin(PinTemplate pt) {
		for (PinInstance pi : getRelated("PinInstance-device", PinInstance.class)) {
			if (pi.getPinTemplate() == pt) {
				return pi;
			}
		}
		return null;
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
		List<PinInstance> l = getPins();
		return l.isEmpty() ? null : l.get(0);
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
	public List<Net> getNets() {
		return mTemplate == null ? new ArrayList<>() : mTemplate.getNets();
	}

	public List<Term> getTerms() {
		return mTemplate == null ? new ArrayList<>() : mTemplate.getTerms();
	}

	public Term getTerm() {
		return mTemplate == null ? null : mTemplate.getTerm();
	}

	public Term getTerm(String name) {
		return mTemplate == null ? null : mTemplate.getTerm(name);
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
	 * of the same type. A device already in p is left as it is.
	 */
	public void assignToPersonality(Personality p, boolean exclusive) {
		if (exclusive) {
			for (PersonalityMap pm : PersonalityMap.getPersonalities(p.getType(), this).collect(java.util.stream.Collectors.toList())) {
				if (pm.getPersonality() != p && pm.getDb() != null) {
					pm.deleteFromDb();
				}
			}
		}
		if (PersonalityMap.getPersonalityMaps(this, p).findAny().isEmpty()) {
			PersonalityMap.create(p, new DevicePath(mTemplate), this);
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
