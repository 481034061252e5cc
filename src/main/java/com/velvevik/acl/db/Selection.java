package com.velvevik.acl.db;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

//!
//! The objects selected in a Db, grouped by DbClass. An object is selected either as itself (no
//! path) or as instances (one entry per DevicePath it is seen through). Each Db has one current
//! selection (getCurrentSelectionForDb); other Selections are scratch sets. Changes can be undone
//! with Selection.undo()/redo() (one step per DbHistory transaction, or per call outside one).
//!
public class Selection {

	//! how a new set of matches combines with the selection
	public enum Mode {
		Replace, Add, Remove, Toggle, Intersect;

		public static Mode fromString(String s) {
			for (Mode m : values())
				if (m.name().equalsIgnoreCase(s))
					return m;
			return null;
		}
	}

	//! an area selects what it touches or only what it contains
	public enum AreaMode {
		Touch, Contain;

		public static AreaMode fromString(String s) {
			for (AreaMode m : values())
				if (m.name().equalsIgnoreCase(s))
					return m;
			return null;
		}
	}

	//! accepts or rejects a candidate instance during a selection
	public interface Filter {
		boolean accept(HierInst<? extends DbObject> hi);
	}

	public static class Filters {
		//! a filter accepting what every filter accepts (null filters are skipped)
		public static Filter aggregate(Iterable<? extends Filter> filters) {
			List<Filter> l = new ArrayList<>();
			if (filters != null)
				for (Filter f : filters)
					if (f != null)
						l.add(f);
			return hi -> {
				for (Filter f : l)
					if (!f.accept(hi))
						return false;
				return true;
			};
		}
	}

	public interface SelectionListener {
		//! the selection changed; the argument maps each class to its selected set
		void selectionChanged(HashMap<DbClass, SelSet> selSetMap);
	}

	//!
	//! One selected object and the paths it is selected through (a null path: the object itself).
	//! A Device is kept with the path of its parent (the template it is placed in), as the
	//! readers of a selection extend it by the device; a path ending at the device is cut back.
	//!
	public static class SelObj {
		protected final DbObject mObj;
		protected final LinkedHashSet<DevicePath> mPaths = new LinkedHashSet<>();

		public SelObj(DbObject obj) {
			mObj = obj;
		}

		public DbObject getDbObject() {
			return mObj;
		}

		//! copies of the paths (callers extend the paths they get, e.g. ObjectCopyOrMoveUI)
		public IterableIterator<DevicePath> getPaths() {
			List<DevicePath> l = new ArrayList<>();
			for (DevicePath p : mPaths)
				l.add(p == null ? null : p.copy());
			return AIterableItr.itr(l.iterator());
		}

		public IterableIterator<HierInst<DbObject>> getInsts() {
			List<HierInst<DbObject>> l = new ArrayList<>();
			for (DevicePath p : mPaths)
				l.add(HierInst.create(p, mObj));
			return AIterableItr.itr(l.iterator());
		}
	}

	//! the path kept for obj seen at path: for a Device seen at a path ending at it, its parent path
	protected static DevicePath selPath(DevicePath path, DbObject obj) {
		return (path != null && obj instanceof Device && path.getLast() == obj) ? path.getParent() : path;
	}

	//! the path an object selected without one gets: for a Device a full path of the template it
	//! is placed in, for a PinInstance one of its device; null for other objects
	public static DevicePath getNaturalPath(DbObject obj) {
		if (obj instanceof Device && ((Device) obj).getParent() != null)
			return new DevicePath(((Device) obj).getParent()).getAFullPath();
		if (obj instanceof PinInstance && ((PinInstance) obj).getDevice() != null) {
			Device d = ((PinInstance) obj).getDevice();
			DevicePath p = getNaturalPath(d);
			return p == null ? null : p.withChild(d);
		}
		return null;
	}

	//!
	//! A set of (path, object) pairs, kept in insertion order.
	//!
	public static class SelSet {
		protected final LinkedHashMap<DbObject, SelObj> mObjs = new LinkedHashMap<>();

		public SelSet() {
		}

		public SelSet(SelSet src) {
			for (SelObj so : src.mObjs.values())
				for (DevicePath p : so.mPaths)
					add(p, so.mObj);
		}

		//! true when the pair was not in the set
		public boolean add(DevicePath path, DbObject obj) {
			SelObj so = mObjs.computeIfAbsent(obj, SelObj::new);
			return so.mPaths.add(selPath(path, obj));
		}

		public boolean add(DbObject obj) {
			return add(null, obj);
		}

		public boolean add(HierInst<? extends DbObject> hi) {
			return add(hi.first, hi.second);
		}

		public boolean remove(DevicePath path, DbObject obj) {
			SelObj so = mObjs.get(obj);
			if (so == null || !so.mPaths.remove(selPath(path, obj)))
				return false;
			if (so.mPaths.isEmpty())
				mObjs.remove(obj);
			return true;
		}

		//! removes the object with all its paths
		public boolean remove(DbObject obj) {
			return mObjs.remove(obj) != null;
		}

		public boolean contains(DbObject obj) {
			return mObjs.containsKey(obj);
		}

		public boolean contains(DevicePath path, DbObject obj) {
			SelObj so = mObjs.get(obj);
			return so != null && so.mPaths.contains(selPath(path, obj));
		}

		public SelObj get(DbObject obj) {
			return mObjs.get(obj);
		}

		public void clear() {
			mObjs.clear();
		}

		public boolean isEmpty() {
			return mObjs.isEmpty();
		}

		//! number of (path, object) pairs
		public int size() {
			int n = 0;
			for (SelObj so : mObjs.values())
				n += so.mPaths.size();
			return n;
		}

		public int getObjectCount() {
			return mObjs.size();
		}

		public SelSet copy() {
			return new SelSet(this);
		}

		public IterableIterator<APair<DevicePath, DbObject>> getElements() {
			List<APair<DevicePath, DbObject>> l = new ArrayList<>();
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths)
					l.add(new APair<>(p, so.mObj));
			return AIterableItr.itr(l.iterator());
		}

		public IterableIterator<HierInst<DbObject>> getHierInsts() {
			List<HierInst<DbObject>> l = new ArrayList<>();
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths)
					l.add(HierInst.create(p, so.mObj));
			return AIterableItr.itr(l.iterator());
		}

		public IterableIterator<DbObject> getDbObjects() {
			return AIterableItr.itr(new ArrayList<>(mObjs.keySet()).iterator());
		}

		public IterableIterator<SelObj> values() {
			return AIterableItr.itr(new ArrayList<>(mObjs.values()).iterator());
		}

		//! the distinct non-null paths
		public IterableIterator<DevicePath> getDevicePaths() {
			LinkedHashSet<DevicePath> s = new LinkedHashSet<>();
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths)
					if (p != null)
						s.add(p);
			return new AIterableItr<>(s.iterator());
		}

		//! the path shared by every element, or null when they differ (or the set is empty)
		public DevicePath getDevicePathIfOnlyOne() {
			DevicePath only = null;
			boolean first = true;
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths) {
					if (first) {
						only = p;
						first = false;
					} else if (!Objects.equals(only, p))
						return null;
				}
			return only;
		}

		//! the deepest path that is a parent of every element's path, or null
		public DevicePath getCommonParentDevicePath() {
			DevicePath common = null;
			boolean first = true;
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths) {
					if (p == null)
						return null;
					if (first) {
						common = p.copy();
						first = false;
					} else {
						common = common.commonParent(p);
						if (common == null)
							return null;
					}
				}
			return common;
		}

		//! the via pins of the set, one per pin template (the first one met)
		public SelSet getPinsWithoutDuplicateVias() {
			SelSet res = new SelSet();
			Set<Object> templates = new java.util.HashSet<>();
			for (SelObj so : mObjs.values()) {
				if (!(so.mObj instanceof PinInstance))
					continue;
				PinInstance pi = (PinInstance) so.mObj;
				if (!Selectors.VIA_PIN_TYPE.contains(pi.getType()))
					continue;
				if (!templates.add(new DbHistory.IdKey(pi.getPinTemplate())))
					continue;
				for (DevicePath p : so.mPaths)
					res.add(p, pi);
			}
			return res;
		}

		//! bounding box of the elements in the coordinates of their paths, or null when empty
		public ARect getBB() {
			ARect bb = null;
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths) {
					if (p == null)
						continue;
					ARect r = p.getBBOfChildObj(so.mObj, false);
					if (r == null)
						continue;
					bb = (bb == null) ? r.copy() : bb.expand(r);
				}
			return bb;
		}

		//!
		//! A copy in which every relative path is replaced by a full path from the design; where
		//! a relative path has several full paths, the one whose instance contains loc (else the
		//! first) is used.
		//!
		public SelSet ensureAllPathsAreAbsolute(APoint2D loc) {
			SelSet res = new SelSet();
			for (SelObj so : mObjs.values())
				for (DevicePath p : so.mPaths) {
					if (p == null || p.getIsAbsolute()) {
						res.add(p, so.mObj);
						continue;
					}
					DevicePath chosen = null;
					for (DevicePath full : AUtil.linkedList(p.getAllFullPaths())) {
						if (chosen == null)
							chosen = full;
						ARect r = (loc == null) ? null : full.getBBOfChildObj(so.mObj, false);
						if (r != null && r.contains(loc)) {
							chosen = full;
							break;
						}
					}
					res.add(chosen == null ? p : chosen, so.mObj);
				}
			return res;
		}

		@Override
		public String toString() {
			return String.format("SelSet(%d)", size());
		}
	}

	//! one snapshot of a selection, for selection undo
	protected static class Snapshot {
		final LinkedHashMap<DbClass, SelSet> mSets = new LinkedHashMap<>();
	}

	protected static final Map<Db, Selection> sCurrent = new WeakHashMap<>();
	protected static Selection sLastChanged;
	protected static SelectionCriteria sCriteria;
	protected static final List<APoint2D> sPolygon = new ArrayList<>();
	protected static final int MAX_UNDO = 50;

	protected final Db mDb;
	protected final LinkedHashMap<DbClass, SelSet> mSets = new LinkedHashMap<>();
	protected final List<SelectionListener> mListeners = new CopyOnWriteArrayList<>();
	protected final Deque<Snapshot> mUndo = new ArrayDeque<>();
	protected final Deque<Snapshot> mRedo = new ArrayDeque<>();
	//! the transaction the last undo snapshot was taken in
	protected Object mSnapshotTxn;
	protected boolean mRecordUndo;

	public Selection(Db db) {
		mDb = db;
	}

	//! the current selection of db (created on first use)
	public static Selection getCurrentSelectionForDb(Db db) {
		return getCurrentSelectionForDb(db, true);
	}

	public static synchronized Selection getCurrentSelectionForDb(Db db, boolean create) {
		if (db == null)
			return null;
		Selection s = sCurrent.get(db);
		if (s == null && create) {
			s = new Selection(db);
			s.mRecordUndo = true;
			sCurrent.put(db, s);
		}
		return s;
	}

	//! a set holding one (path, object) pair
	public static SelSet getSelSet(DevicePath path, DbObject obj) {
		SelSet s = new SelSet();
		s.add(path, obj);
		return s;
	}

	//! prunes the selections when objects are removed from their Db
	public static void register() {
		Db.addDbListener(new Db.DbListenerAdapter() {
			@Override
			public void dbClosing(Db db) {
				synchronized (Selection.class) {
					sCurrent.remove(db);
				}
			}
		});
	}

	public Db getDb() {
		return mDb;
	}

	// ------------------------------------------------------------------ changes

	protected SelSet setOf(DbObject obj) {
		DbClass dbc = obj.getDbClass();
		if (dbc == null)
			dbc = mDb.getDbClass(obj.getClass());
		return mSets.computeIfAbsent(dbc, k -> new SelSet());
	}

	//! records the state for Selection.undo before the first change of a step
	protected void beforeChange() {
		sLastChanged = this;
		if (!mRecordUndo)
			return;
		Object txn = mDb.getHistory().getCurTransactionName() == null ? null : mDb.getHistory().mCurrent;
		if (txn != null && txn == mSnapshotTxn)
			return;
		mSnapshotTxn = txn;
		mUndo.push(snapshot());
		while (mUndo.size() > MAX_UNDO)
			mUndo.removeLast();
		mRedo.clear();
	}

	protected Snapshot snapshot() {
		Snapshot s = new Snapshot();
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			if (!e.getValue().isEmpty())
				s.mSets.put(e.getKey(), e.getValue().copy());
		return s;
	}

	protected void restore(Snapshot s) {
		mSets.clear();
		for (Map.Entry<DbClass, SelSet> e : s.mSets.entrySet())
			mSets.put(e.getKey(), e.getValue().copy());
		fireSelectionChanged();
	}

	//! adds obj at its natural path (getNaturalPath)
	public boolean add(DbObject obj) {
		return add(getNaturalPath(obj), obj);
	}

	public boolean add(DevicePath path, DbObject obj) {
		if (obj == null || contains(path, obj))
			return false;
		beforeChange();
		setOf(obj).add(path, obj);
		fireSelectionChanged();
		return true;
	}

	public boolean add(HierInst<? extends DbObject> hi) {
		return add(hi.first, hi.second);
	}

	//! adds every element of another selection
	public void add(Selection s) {
		beforeChange();
		for (Map.Entry<DbClass, SelSet> e : s.mSets.entrySet())
			for (SelObj so : e.getValue().mObjs.values())
				for (DevicePath p : so.mPaths)
					mSets.computeIfAbsent(e.getKey(), k -> new SelSet()).add(p, so.mObj);
		fireSelectionChanged();
	}

	//! removes the object with all its paths
	public boolean remove(DbObject obj) {
		if (obj == null || !contains(obj))
			return false;
		beforeChange();
		setOf(obj).remove(obj);
		fireSelectionChanged();
		return true;
	}

	public boolean remove(DevicePath path, DbObject obj) {
		if (obj == null || !contains(path, obj))
			return false;
		beforeChange();
		setOf(obj).remove(path, obj);
		fireSelectionChanged();
		return true;
	}

	public boolean remove(HierInst<? extends DbObject> hi) {
		return remove(hi.first, hi.second);
	}

	//! keeps only the elements also in s
	public void intersect(Selection s) {
		beforeChange();
		for (SelSet set : mSets.values())
			for (APair<DevicePath, DbObject> e : AUtil.linkedList(set.getElements()))
				if (!s.contains(e.first, e.second))
					set.remove(e.first, e.second);
		fireSelectionChanged();
	}

	public void clear() {
		if (getCountTotal() == 0)
			return;
		beforeChange();
		mSets.clear();
		fireSelectionChanged();
	}

	//! empties the current design's selection
	public static void clearSelection() {
		Db db = OrbitApp.getCurDb();
		Selection s = db == null ? null : getCurrentSelectionForDb(db, false);
		if (s != null)
			s.clear();
	}

	//! empties the selection; notify: tell the listeners
	public void clearData(boolean notify) {
		mSets.clear();
		if (notify)
			fireSelectionChanged();
	}

	//! a scratch copy (no listeners, no undo)
	public Selection copy() {
		Selection s = new Selection(mDb);
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			s.mSets.put(e.getKey(), e.getValue().copy());
		return s;
	}

	//! drops the elements whose object is no longer in the Db
	public void removeDeleted() {
		boolean changed = false;
		for (SelSet set : mSets.values())
			for (DbObject o : AUtil.linkedList(set.getDbObjects()))
				if (o.getDb() != mDb) {
					set.remove(o);
					changed = true;
				}
		if (changed)
			fireSelectionChanged();
	}

	// ------------------------------------------------------------------ queries

	public boolean contains(DbObject obj) {
		SelSet s = getSetFor(obj);
		return s != null && s.contains(obj);
	}

	public boolean contains(DevicePath path, DbObject obj) {
		SelSet s = getSetFor(obj);
		return s != null && s.contains(path, obj);
	}

	public boolean contains(HierInst<? extends DbObject> hi) {
		return contains(hi.first, hi.second);
	}

	//! true when every element of class type in s is in this selection
	public <T extends DbObject> boolean contains(Selection s, Class<T> type) {
		for (HierInst<T> hi : s.getSelectedHierInsts(type))
			if (!contains(hi.first, hi.second))
				return false;
		return true;
	}

	protected SelSet getSetFor(DbObject obj) {
		if (obj == null)
			return null;
		DbClass dbc = obj.getDbClass();
		if (dbc == null)
			dbc = mDb.getDbClass(obj.getClass());
		return mSets.get(dbc);
	}

	//! the selected objects of class c (and its subclasses)
	public <T extends DbObject> IterableIterator<T> get(Class<T> c) {
		List<T> l = new ArrayList<>();
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			if (c.isAssignableFrom(e.getKey().getJavaClass()))
				for (DbObject o : e.getValue().mObjs.keySet())
					l.add(c.cast(o));
		return AIterableItr.itr(l.iterator());
	}

	public IterableIterator<DbObject> get(DbClass dbc) {
		SelSet s = mSets.get(dbc);
		List<DbObject> l = (s == null) ? new ArrayList<>() : new ArrayList<>(s.mObjs.keySet());
		return AIterableItr.itr(l.iterator());
	}

	public IterableIterator<DbObject> getAll() {
		List<DbObject> l = new ArrayList<>();
		for (SelSet s : mSets.values())
			l.addAll(s.mObjs.keySet());
		return AIterableItr.itr(l.iterator());
	}

	//! every selected object with a copy of each path it is selected through (callers extend the
	//! paths they get, e.g. InteractiveSelModePnl)
	public IterableIterator<HierInst<DbObject>> getAllHierInsts() {
		List<HierInst<DbObject>> l = new ArrayList<>();
		for (SelSet s : mSets.values())
			for (SelObj so : s.mObjs.values())
				for (DevicePath p : so.mPaths)
					l.add(HierInst.create(p == null ? null : p.copy(), so.mObj));
		return AIterableItr.itr(l.iterator());
	}

	public <T extends DbObject> IterableIterator<HierInst<T>> getSelectedHierInsts(Class<T> c) {
		List<HierInst<T>> l = new ArrayList<>();
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			if (c.isAssignableFrom(e.getKey().getJavaClass()))
				for (SelObj so : e.getValue().mObjs.values())
					for (DevicePath p : so.mPaths)
						l.add(HierInst.create(p == null ? null : p.copy(), c.cast(so.mObj)));
		return AIterableItr.itr(l.iterator());
	}

	//! the paths obj is selected through (a null entry: selected as itself)
	public IterableIterator<DevicePath> getSelectedPaths(DbObject obj) {
		SelSet s = getSetFor(obj);
		SelObj so = (s == null) ? null : s.get(obj);
		return so == null ? AIterableItr.itr(new ArrayList<DevicePath>().iterator()) : so.getPaths();
	}

	//! the selection entry of obj, or an empty one
	public SelObj getSelected(DbObject obj) {
		SelSet s = getSetFor(obj);
		SelObj so = (s == null) ? null : s.get(obj);
		return so == null ? new SelObj(obj) : so;
	}

	//! the classes with selected objects
	public IterableIterator<DbClass> getClasses() {
		List<DbClass> l = new ArrayList<>();
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			if (!e.getValue().isEmpty())
				l.add(e.getKey());
		return AIterableItr.itr(l.iterator());
	}

	//! the selected set of a class (empty when none); changing it changes the selection silently
	public SelSet getSelSet(DbClass dbc) {
		return mSets.computeIfAbsent(dbc, k -> new SelSet());
	}

	public SelSet getSelSet(Class<? extends DbObject> c) {
		return getSelSet(mDb.getDbClass(c));
	}

	//! number of selected objects of class c (and its subclasses)
	public <T extends DbObject> int getCount(Class<T> c) {
		int n = 0;
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			if (c.isAssignableFrom(e.getKey().getJavaClass()))
				n += e.getValue().getObjectCount();
		return n;
	}

	public int getCount(DbClass dbc) {
		SelSet s = mSets.get(dbc);
		return s == null ? 0 : s.getObjectCount();
	}

	//! number of selected objects
	public int getCountTotal() {
		int n = 0;
		for (SelSet s : mSets.values())
			n += s.getObjectCount();
		return n;
	}

	//! number of selected (path, object) pairs
	public int getCountInst() {
		int n = 0;
		for (SelSet s : mSets.values())
			n += s.size();
		return n;
	}

	// ------------------------------------------------------------------ selected devices

	//! the selected device instances, nearest to pt first (distance from their world bounds)
	//! (with the stored paths, so callers tell instances apart by path identity, as alignSelected)
	public List<HierInst<Device>> closestTo(APoint2D pt) {
		List<HierInst<Device>> l = new ArrayList<>();
		for (Map.Entry<DbClass, SelSet> e : mSets.entrySet())
			if (Device.class.isAssignableFrom(e.getKey().getJavaClass()))
				for (SelObj so : e.getValue().mObjs.values())
					for (DevicePath p : so.mPaths)
						l.add(HierInst.create(p, (Device) so.mObj));
		Map<HierInst<Device>, Long> dist = new java.util.IdentityHashMap<>();
		for (HierInst<Device> hi : l) {
			ARect b = hi.second.getWorldBound(hi.first);
			dist.put(hi, b == null ? Long.MAX_VALUE : b.distance(pt));
		}
		l.sort((a, b) -> Long.compare(dist.get(a), dist.get(b)));
		return l;
	}

	//! the selected device instance nearest to pt (only drivers: onlyDrivers), or null
	public HierInst<Device> getClosestDevice(APoint2D pt, boolean onlyDrivers) {
		for (HierInst<Device> hi : closestTo(pt))
			if (!onlyDrivers || hi.second.isDriver())
				return hi;
		return null;
	}

	public HierInst<Device> getClosestDriver(APoint2D pt) {
		return getClosestDevice(pt, true);
	}

	//! number of selected device instances that are drivers
	public int numberOfDevicesAreDrivers() {
		int n = 0;
		for (HierInst<Device> hi : getSelectedHierInsts(Device.class))
			if (hi.second.isDriver())
				n++;
		return n;
	}

	// ------------------------------------------------------------------ selected connections

	protected static boolean isDriverEnd(HierPin hp) {
		return hp != null && hp.getPin() != null && hp.getPin().getDevice() != null && hp.getPin().getDevice().isDriver();
	}

	protected static boolean isBallOrBumpEnd(HierPin hp) {
		if (hp == null || hp.getPin() == null)
			return false;
		PinTemplate.Type t = hp.getPin().getType();
		return t == PinTemplate.Type.BALLPAD || t == PinTemplate.Type.BUMPPAD;
	}

	//! the driver end of a connection between a driver and a ball or bump, else null
	protected static HierPin getDriverToBallOrBumpDriverEnd(Connection c) {
		APair<HierPin, HierPin> pins = c.getPins();
		if (pins == null)
			return null;
		if (isDriverEnd(pins.first) && isBallOrBumpEnd(pins.second))
			return pins.first;
		if (isDriverEnd(pins.second) && isBallOrBumpEnd(pins.first))
			return pins.second;
		return null;
	}

	//! true when path starts with prefix (prefix null: always)
	protected static boolean startsWith(DevicePath path, DevicePath prefix) {
		if (prefix == null)
			return true;
		if (path == null || path.size() < prefix.size())
			return false;
		for (int i = 0; i < prefix.size(); i++)
			if (path.get(i) != prefix.get(i))
				return false;
		return true;
	}

	//! the selected connections that join a driver to a ball or bump
	public Set<Connection> connectionsOfDriversBallsOrBumps() {
		Set<Connection> res = new java.util.LinkedHashSet<>();
		for (Connection c : get(Connection.class))
			if (getDriverToBallOrBumpDriverEnd(c) != null)
				res.add(c);
		return res;
	}

	public int numberOfConnectionsIncludedBetweenDriversBallsOrBumps() {
		return connectionsOfDriversBallsOrBumps().size();
	}

	//! number of those connections whose driver end lies under devPath
	public int numberOfConnectionsEndingOnDieDriver(DevicePath devPath) {
		int n = 0;
		for (Connection c : connectionsOfDriversBallsOrBumps())
			if (startsWith(getDriverToBallOrBumpDriverEnd(c).getPath(), devPath))
				n++;
		return n;
	}

	//! number of those connections whose ball or bump end lies under devPath
	public int numberOfConnectionsEndingOnPackagePin(DevicePath devPath) {
		int n = 0;
		for (Connection c : connectionsOfDriversBallsOrBumps()) {
			APair<HierPin, HierPin> pins = c.getPins();
			HierPin other = (getDriverToBallOrBumpDriverEnd(c) == pins.first) ? pins.second : pins.first;
			if (startsWith(other.getPath(), devPath))
				n++;
		}
		return n;
	}

	//!
	//! The connections whose driver (as seen from refPath) lies at (x, y), or all of them when no
	//! driver is there.
	//!
	public static Set<Connection> filterConnectionsIncludeDriverNear(Set<Connection> connections, long x, long y,
			DevicePath refPath) {
		APoint2D pt = new APoint2D(x, y);
		Set<Connection> res = new java.util.LinkedHashSet<>();
		for (Connection c : connections) {
			HierPin d = c.getDriverEnd(refPath);
			if (d == null || d.getPin() == null)
				continue;
			Device dev = d.getPin().getDevice();
			ARect b = dev.getWorldBound(d.getPath());
			if (b != null && b.contains(pt))
				res.add(c);
		}
		return res.isEmpty() ? connections : res;
	}

	// ------------------------------------------------------------------ listeners

	public void addSelectionListener(SelectionListener l) {
		mListeners.add(l);
	}

	public void removeSelectionListener(SelectionListener l) {
		mListeners.remove(l);
	}

	public void fireSelectionChanged() {
		if (mListeners.isEmpty())
			return;
		HashMap<DbClass, SelSet> map = new HashMap<>(mSets);
		for (SelectionListener l : mListeners) {
			try {
				l.selectionChanged(map);
			} catch (RuntimeException e) {
				ALog.logError(e, "Selection listener failed.");
			}
		}
	}

	// ------------------------------------------------------------------ selection undo

	protected static Selection getUndoTarget(Db db) {
		if (db != null)
			return getCurrentSelectionForDb(db, false);
		return sLastChanged;
	}

	public static boolean undoSelectionAvailable(Db db) {
		Selection s = getUndoTarget(db);
		return s != null && !s.mUndo.isEmpty();
	}

	public static boolean redoSelectionAvailable(Db db) {
		Selection s = getUndoTarget(db);
		return s != null && !s.mRedo.isEmpty();
	}

	//! undoes the last change of the current design's selection
	public static boolean undo() {
		Selection s = getUndoTarget(OrbitApp.getCurDb());
		if (s == null || s.mUndo.isEmpty())
			return false;
		s.mRedo.push(s.snapshot());
		s.restore(s.mUndo.pop());
		s.mSnapshotTxn = null;
		return true;
	}

	public static boolean redo() {
		Selection s = getUndoTarget(OrbitApp.getCurDb());
		if (s == null || s.mRedo.isEmpty())
			return false;
		s.mUndo.push(s.snapshot());
		s.restore(s.mRedo.pop());
		s.mSnapshotTxn = null;
		return true;
	}

	// ------------------------------------------------------------------ criteria-driven selection

	//! the criteria Selection.select() uses
	public static synchronized SelectionCriteria getSelectionCriteria() {
		if (sCriteria == null)
			sCriteria = new SelectionCriteria();
		return sCriteria;
	}

	//! resets the criteria of Selection.select()
	public static synchronized void clearAllCriteria() {
		sCriteria = new SelectionCriteria();
		sPolygon.clear();
	}

	//!
	//! Selects, in the current design, what the criteria's selector finds in the criteria's area,
	//! combined with the selection by the criteria's mode.
	//!
	public static int select() {
		Db db = OrbitApp.getCurDb();
		if (db == null) {
			ALog.logError("No database.");
			return 0;
		}
		SelectionCriteria c = getSelectionCriteria();
		SelectionContext ctx = SelectionContext.create(db);
		ctx.setNetFiltersMatchMapped(c.getNetFilterConsidersConnectedNets());
		if (c.getLimitToSubstrate() != null)
			ctx.setSubstrate(db.getByKeyStr(com.velvevik.acl.db.std.Substrate.class, c.getLimitToSubstrate()));
		Selector<?> selector = c.getSelectorDesciptor().createSelector(ctx);
		List<HierInst<? extends DbObject>> found = new ArrayList<>();
		for (HierInst<? extends DbObject> hi : selector.getMatching(c.getSelArea(), c.getAreaMode(),
				c.getPropertyFilters(), Filters.aggregate(c.getFilters())))
			found.add(hi);
		Selection sel = getCurrentSelectionForDb(db);
		sel.apply(c.getMode(), found);
		return found.size();
	}

	// the script commands that fill the criteria of Selection.select()

	public static void setMode(String mode) {
		getSelectionCriteria().setMode(mode);
	}

	public static void setCurModifierName(String name) {
		getSelectionCriteria().setModifier(name);
	}

	public static void setLimitToSubstrate(String substrateKey) {
		getSelectionCriteria().setLimitToSubstrate(substrateKey);
	}

	public static void addFilter(Filter f) {
		getSelectionCriteria().addFilter(f);
	}

	//! a property filter: the property must have one of the values
	public static void addFilter(String prop, String... values) {
		for (String v : values)
			getSelectionCriteria().addPropertyFilter(prop, v);
	}

	public static void setFilterConnectedNets(boolean b) {
		getSelectionCriteria().setNetFilterConsidersConnectedNets(b);
	}

	public static void setSingleItem(boolean b) {
		getSelectionCriteria().setPointSelectsSingleItem(b);
	}

	//! the class of the selected objects (Java name)
	public static void setDbClass(String className) {
		getSelectionCriteria().setReferenceClass(className);
	}

	public static void setSelector(String selectorName) {
		getSelectionCriteria().setSelectorName(selectorName);
	}

	public static void setAreaMode(String mode) {
		getSelectionCriteria().setAreaMode(mode);
	}

	public static void setCurFilterOperatorName(String op) {
		getSelectionCriteria().setPropertyFilterOperator(op);
	}

	public static void setRect(long left, long bottom, long right, long top) {
		sPolygon.clear();
		getSelectionCriteria().setSelArea(new ARect(left, bottom, right, top));
	}

	//! adds a point of the selection polygon; first starts a new polygon
	public static void setPolygonPoint(long x, long y, boolean first) {
		if (first)
			sPolygon.clear();
		sPolygon.add(new APoint2D(x, y));
		getSelectionCriteria().setSelArea(new APolygon(new ArrayList<>(sPolygon)));
	}

	//! selects or deselects an object of the current design (path: escaped DevicePath or null)
	public static boolean setSelected(String className, String keyStr, String escapedPath, boolean selected) {
		Db db = OrbitApp.getCurDb();
		DbObject o = (db == null) ? null : db.get(className, keyStr);
		if (o == null) {
			ALog.logError("No %s '%s'.", className, keyStr);
			return false;
		}
		DevicePath path = (escapedPath == null) ? null : DevicePath.fromEscapedString(db, escapedPath);
		Selection sel = getCurrentSelectionForDb(db);
		return selected ? sel.add(path, o) : sel.remove(path, o);
	}

	//! selects or deselects an object of this selection's Db by class name and key
	public boolean setSelected(String className, String keyStr, boolean selected) {
		DbObject o = mDb.get(className, keyStr);
		if (o == null) {
			ALog.logError("No %s '%s'.", className, keyStr);
			return false;
		}
		return selected ? add(o) : remove(o);
	}

	//! combines found with the selection by mode
	public void apply(Mode mode, Collection<? extends HierInst<? extends DbObject>> found) {
		beforeChange();
		switch (mode == null ? Mode.Replace : mode) {
		case Replace:
			mSets.clear();
			for (HierInst<? extends DbObject> hi : found)
				setOf(hi.second).add(hi.first, hi.second);
			break;
		case Add:
			for (HierInst<? extends DbObject> hi : found)
				setOf(hi.second).add(hi.first, hi.second);
			break;
		case Remove:
			for (HierInst<? extends DbObject> hi : found)
				setOf(hi.second).remove(hi.first, hi.second);
			break;
		case Toggle:
			for (HierInst<? extends DbObject> hi : found) {
				SelSet s = setOf(hi.second);
				if (!s.remove(hi.first, hi.second))
					s.add(hi.first, hi.second);
			}
			break;
		default:
			Set<List<Object>> keep = new java.util.HashSet<>();
			for (HierInst<? extends DbObject> hi : found)
				keep.add(java.util.Arrays.asList(hi.first, new DbHistory.IdKey(hi.second)));
			for (SelSet s : mSets.values())
				for (APair<DevicePath, DbObject> e : AUtil.linkedList(s.getElements()))
					if (!keep.contains(java.util.Arrays.asList(e.first, new DbHistory.IdKey(e.second))))
						s.remove(e.first, e.second);
			break;
		}
		fireSelectionChanged();
	}

	//! replaces the current design's selection by one instance (a click)
	public static void selectClick(HierInst<? extends DbObject> hi) {
		Db db = (hi.second == null) ? null : hi.second.getDb();
		Selection sel = getCurrentSelectionForDb(db == null ? OrbitApp.getCurDb() : db);
		if (sel != null)
			sel.apply(Mode.Replace, List.of(hi));
	}

	//! names of the modes a selection of the given object type offers
	public static IterableIterator<String> getModifiers(String objType) {
		List<String> l = new ArrayList<>();
		for (Mode m : Mode.values())
			l.add(m.name());
		return AIterableItr.itr(l.iterator());
	}

	public static String getDefaultModifier(String objType) {
		return Mode.Replace.name();
	}

	//! comparison operators of property filters
	public static IterableIterator<String> getOperators() {
		return AIterableItr.itr(SelectionCriteria.OPERATORS.iterator());
	}

	@Override
	public String toString() {
		return String.format("Selection for '%s'", mDb == null ? "" : mDb.getDescription(false));
	}
}
