package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

/**
 * The root of a design: the template (without substrate) that holds the top-level devices, and
 * the design's distance unit. There is one Design per Db.
 */
public class Design extends DeviceTemplate {

	/** The template name of the design. */
	public static final String DESIGN_NAME = "<Design>";

	protected static String sDefaultUnitDistName = "micron";
	protected static long sDefaultUnitDistDbuCount = 1000L;
	protected static int sDefaultUnitDistDecimalPlaces = 3;
	protected static long sDefaultUnitDistDbuPerMicron = 1000L;

	@DbFieldDef.Hard
	protected String mUserName;
	@DbFieldDef.Hard
	protected String mUnitDistName;
	@DbFieldDef.Hard
	protected long mUnitDistDbuCount;
	@DbFieldDef.Hard
	protected int mUnitDistDecimalPlaces;
	@DbFieldDef.Hard
	protected long mUnitDistDbuPerMicron;

	protected transient ARect mExtent;
	protected transient long mExtentStamp = -1;

	protected Design() {
	}

	public Design(String unitName, long dbuCount, long dbuPerMicron, int decimalPlaces) {
		super(DESIGN_NAME, null);
		mType = Type.UNKNOWN;
		mUnitDistName = unitName;
		mUnitDistDbuCount = dbuCount;
		mUnitDistDbuPerMicron = dbuPerMicron;
		mUnitDistDecimalPlaces = decimalPlaces;
	}

	/** A design with the default distance unit. */
	public static Design create(Db db) {
		return create(db, getDefaultUnitDistName(), getDefaultUnitDistDbuCount(), getDefaultUnitDistDbuPerMicron(),
				getDefaultUnitDistDecimalPlaces());
	}

	/**
	 * A design whose distance unit is named unitName, is dbuCount database units long, shows
	 * decimalPlaces decimals, with dbuPerMicron database units per micron.
	 */
	public static Design create(Db db, String unitName, long dbuCount, long dbuPerMicron, int decimalPlaces) {
		if (getDesign(db, false) != null) {
			ALog.logError("The database already has a design.");
			return null;
		}
		return db.add(new Design(unitName, dbuCount, dbuPerMicron, decimalPlaces));
	}

	public static Design getDesign(Db db) {
		return getDesign(db, true);
	}

	/** The design of db; complain logs an error when db has none (no db: no error). */
	public static Design getDesign(Db db, boolean complain) {
		Design d = db == null ? null : AUtil.getIffOne(db.getObjects(Design.class));
		if (d == null && complain && db != null) {
			ALog.logError("No design found in the database.");
		}
		return d;
	}

	public static boolean getIsDesign(DeviceTemplate dt) {
		return dt instanceof Design;
	}

	@Override
	public boolean isDesign() {
		return true;
	}

	//! the user name; with none set, the database's name (its file's, or "Unsaved Design <id>")
	public String getUserName() {
		return mUserName != null || getDb() == null ? mUserName : getDb().getUserName();
	}

	/** The user name, or dflt when none is set. */
	public String getUserName(String dflt) {
		return mUserName == null || mUserName.isEmpty() ? dflt : mUserName;
	}

	public void setUserName(String name) {
		setValue("userName", name);
	}

	// ---- units

	public static Unit.Distance getDefaultUnitDist() {
		return new Unit.Distance(getDefaultUnitDistName(), getDefaultUnitDistDbuCount(),
				getDefaultUnitDistDecimalPlaces(), getDefaultUnitDistDbuPerMicron());
	}

	public static String getDefaultUnitDistName() {
		// the "App" settings (Preferences > Design, or -defDistUnit for the session) come first
		return Settings.get("App", "DefaultDistanceUnitName", sDefaultUnitDistName);
	}

	public static long getDefaultUnitDistDbuCount() {
		return Settings.get("App", "DefaultDistanceUnitDbuCount", sDefaultUnitDistDbuCount);
	}

	public static int getDefaultUnitDistDecimalPlaces() {
		return Settings.get("App", "DefaultDistanceUnitDecimals", sDefaultUnitDistDecimalPlaces);
	}

	public static long getDefaultUnitDistDbuPerMicron() {
		return Settings.get("App", "DefaultDistanceUnitDbuPerMicron", sDefaultUnitDistDbuPerMicron);
	}

	/** Sets the unit new designs get. */
	public static void setDefaultUnitDist(String name, long dbuCount, int decimalPlaces, long dbuPerMicron) {
		sDefaultUnitDistName = name;
		sDefaultUnitDistDbuCount = dbuCount;
		sDefaultUnitDistDecimalPlaces = decimalPlaces;
		sDefaultUnitDistDbuPerMicron = dbuPerMicron;
	}

	/** The design's distance unit. */
	public Unit.Distance getUnit() {
		if (mUnitDistDbuCount <= 0 || mUnitDistDbuPerMicron <= 0) {
			return getDefaultUnitDist();
		}
		return new Unit.Distance(mUnitDistName, mUnitDistDbuCount, mUnitDistDecimalPlaces, mUnitDistDbuPerMicron);
	}

	/** The distance unit of db's design, the default unit when there is no design. */
	public static Unit.Distance getUnit(Db db) {
		Design d = getDesign(db, false);
		return d == null ? getDefaultUnitDist() : d.getUnit();
	}

	public String getUnitDistName() {
		return getUnit().getUserName();
	}

	public long getUnitDistDbuCount() {
		return getUnit().getDbuCount();
	}

	public long getUnitDistDbuPerMicron() {
		return getUnit().getDbuPerMicron();
	}

	public static String getUnitDistName(Db db) {
		return getUnit(db).getUserName();
	}

	public static long getUnitDistDbuCount(Db db) {
		return getUnit(db).getDbuCount();
	}

	public static long getUnitDistDbuPerMicron(Db db) {
		return getUnit(db).getDbuPerMicron();
	}

	/** Database units per micron. */
	public long getInternalPerMicron() {
		return getUnit().getDbuPerMicron();
	}

	public static long getInternalPerMicron(Db db) {
		return getUnit(db).getDbuPerMicron();
	}

	/** Microns to database units (rounded) in db's unit. */
	public static long micronToInternal(Db db, double microns) {
		return Math.round(microns * getInternalPerMicron(db));
	}

	public static long micronToInternal(Db db, long microns) {
		return micronToInternal(db, (double) microns);
	}

	public static long micronToInternal(Db db, int microns) {
		return micronToInternal(db, (double) microns);
	}

	/** Database units to microns in db's unit. */
	public static double internalToMicron(Db db, long dbu) {
		return dbu / (double) getInternalPerMicron(db);
	}

	/** A value in the design's user unit to database units. */
	public long getInternal(double userValue) {
		return getUnit().fromUser(userValue);
	}

	public long getInternal(Double userValue) {
		return getInternal(userValue.doubleValue());
	}

	/** Database units to the design's user unit. */
	public double getUser(long dbu) {
		return getUnit().toUser(dbu);
	}

	public double getUser(Long dbu) {
		return getUser(dbu.longValue());
	}

	// ---- selection

	/** The current selection of db's design. */
	public static Selection getSelection(Db db) {
		return Selection.getCurrentSelectionForDb(db);
	}

	public Selection getCurSelection() {
		return Selection.getCurrentSelectionForDb(getDb());
	}

	/** Makes the current selection hold what s holds. */
	public void setCurSelection(Selection s) {
		Selection cur = getCurSelection();
		if (cur == s) {
			return;
		}
		cur.clear();
		cur.add(s);
	}

	// ---- contents

	/** The empty absolute path: the design itself; with no db (no design open) an empty path with no root. */
	public static DevicePath getDesignPath(Db db) {
		if (db == null)
			return new DevicePath();
		Design d = getDesign(db);
		return d == null ? null : new DevicePath(d);
	}

	/** The full paths of every device in the design, parents before children. */
	public List<DevicePath> getDescendantDevices() {
		return new ArrayList<>(new DevicePath(this).getDescendants());
	}

	/** The full paths of the devices whose placed box holds p, the deepest last. */
	public List<DevicePath> getDescendantDevicesList(APoint2D p) {
		List<DevicePath> l = new ArrayList<>();
		collectAt(new DevicePath(this), p, l);
		return l;
	}

	public List<DevicePath> getDescendantDevices(APoint2D p) {
		return getDescendantDevicesList(p);
	}

	/**
	 * The devices and ports under the world point p, each with the path of the device holding it (a
	 * device with its own path, ending at it).
	 */
	public List<HierInst<DbObject>> getObjectsAt(APoint2D p) {
		return getObjectsNear(p, 0);
	}

	/** As getObjectsAt, only the objects the filter lets through. */
	public List<HierInst<DbObject>> getObjectsAt(APoint2D p, Predicate<? super DbObject> filter) {
		return getObjectsNear(p, 0, filter);
	}

	/** As getObjectsNear, only the objects the filter lets through. */
	public List<HierInst<DbObject>> getObjectsNear(APoint2D p, long dist, Predicate<? super DbObject> filter) {
		List<HierInst<DbObject>> l = new ArrayList<>();
		for (HierInst<DbObject> hi : getObjectsNear(p, dist)) {
			if (filter == null || filter.test(hi.getDbObject())) {
				l.add(hi);
			}
		}
		return l;
	}

	/**
	 * The devices whose placed box, and the ports whose shapes (or location), come within dist of
	 * the world point p: a device with its own path (ending at it), a port with the path of the device
	 * whose template holds it. Parents come before their children.
	 */
	public List<HierInst<DbObject>> getObjectsNear(APoint2D p, long dist) {
		List<HierInst<DbObject>> res = new ArrayList<>();
		collectNear(new DevicePath(this), p, dist, res);
		return res;
	}

	protected static void collectNear(DevicePath path, APoint2D p, long dist, List<HierInst<DbObject>> res) {
		DeviceTemplate t = path.getDeviceTemplate();
		if (t == null) {
			return;
		}
		APoint2D local = path.isEmpty() ? p : path.getDeviceRelativePoint(p);
		ARect area = new ARect(local.getX() - dist, local.getY() - dist, local.getX() + dist, local.getY() + dist);
		for (PinTemplate pin : t.getPinSpatialIndex().intersects(area)) {
			for (PortTemplate port : pin.getPortTemplates()) {
				APoint2D loc = port.getLoc();
				ARect box = new ARect(loc.getX(), loc.getY(), loc.getX(), loc.getY());
				for (LayerShape ls : port.getLayerShapes()) {
					box.expand(ls.getGeom().transform(port.getLocalTransform()).getBounds());
				}
				if (box.intersects(area)) {
					res.add(new HierInst<>(path, port));
				}
			}
		}
		for (Device c : t.getChildSpatialIndex().intersects(area)) {
			DevicePath cp = path.withChild(c);
			res.add(new HierInst<>(cp, c));
			collectNear(cp, p, dist, res);
		}
	}

	protected static void collectAt(DevicePath path, APoint2D p, List<DevicePath> res) {
		DeviceTemplate t = path.getDeviceTemplate();
		if (t == null) {
			return;
		}
		APoint2D local = path.isEmpty() ? p : path.getDeviceRelativePoint(p);
		for (Device c : t.getChildSpatialIndex().intersects(new ARect(local.getX(), local.getY(), local.getX(), local.getY()))) {
			DevicePath cp = path.withChild(c);
			res.add(cp);
			collectAt(cp, p, res);
		}
	}

	/** The top-level devices. */
	public IterableIterator<Device> getRootDevices() {
		return getChildren();
	}

	/** Re-bins the top-level devices (after moves) and drops the cached extent. */
	public void binAllDevices() {
		invalidateChildIndex();
		invalidateExtent();
	}

	/** The box around everything placed in the design (its boundary when it has one). */
	public ARect getExtent() {
		long stamp = getContentStamp();
		if (mExtent == null || stamp != mExtentStamp) {
			ARect r = null;
			if (getBounds() != null) {
				r = new ARect(getBounds().getBounds());
			}
			for (Device d : getChildren()) {
				ARect b = d.getBB();
				r = r == null ? new ARect(b) : r.expand(b);
			}
			mExtent = r == null ? new ARect(0, 0, 0, 0) : r;
			mExtentStamp = stamp;
		}
		return mExtent;
	}

	public void invalidateExtent() {
		mExtent = null;
	}

	@Override
	protected void resetCache() {
		super.resetCache();
		invalidateExtent();
	}
}
