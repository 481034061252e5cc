package com.velvevik.acl.db;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//!
//! One open design: its DbClasses and relations, its objects (by class, key string and id), its
//! file, dirty flag, undo history and listeners.
//!
public class Db {

	//! package searched for a schema class named by getDbClass(String)
	public static final String SCHEMA_PACKAGE = "com.velvevik.acl.db.std";

	public static class Version implements Comparable<Version> {
		protected static final Pattern PATTERN = Pattern.compile("\\s*(\\d+)\\.(\\d+)\\s*");
		protected final int mMajor;
		protected final int mMinor;

		public Version(int major, int minor) {
			mMajor = major;
			mMinor = minor;
		}

		//! "M.m", or null when the text is no version
		public static Version parse(String s) {
			if (s == null)
				return null;
			Matcher m = PATTERN.matcher(s);
			if (!m.matches())
				return null;
			return new Version(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
		}

		public int getMajor() {
			return mMajor;
		}

		public int getMinor() {
			return mMinor;
		}

		@Override
		public int compareTo(Version o) {
			return (mMajor != o.mMajor) ? Integer.compare(mMajor, o.mMajor) : Integer.compare(mMinor, o.mMinor);
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Version) && ((Version) o).mMajor == mMajor && ((Version) o).mMinor == mMinor;
		}

		@Override
		public int hashCode() {
			return mMajor * 1000 + mMinor;
		}

		@Override
		public String toString() {
			return mMajor + "." + mMinor;
		}
	}

	//!
	//! Listener to every Db: created, loaded (by a reader or after a new design is made), closing,
	//! and object listeners switched on or off.
	//!
	public interface DbListener {
		void dbCreated(Db db);

		void dbLoaded(Db db);

		void dbClosing(Db db);

		void dbObjectListenerStateChange(Db db, boolean listenersEnabled);
	}

	public static class DbListenerAdapter implements DbListener {
		@Override
		public void dbCreated(Db db) {
		}

		@Override
		public void dbLoaded(Db db) {
		}

		@Override
		public void dbClosing(Db db) {
		}

		@Override
		public void dbObjectListenerStateChange(Db db, boolean listenersEnabled) {
		}
	}

	protected static final List<DbListener> sListeners = new CopyOnWriteArrayList<>();
	protected static int sNextDbId = 1;

	protected final int mId;
	protected Version mVersion;
	protected File mFile;
	protected String mUserName;
	protected boolean mDirty;
	protected boolean mClosed;
	protected boolean mHistoryEnabled = true;
	protected boolean mListenersEnabled = true;
	protected DbLoader mActiveLoader;
	protected long mNextObjId = 1;
	protected final DbHistory mHistory;
	protected final LinkedHashMap<Class<?>, DbClass> mClasses = new LinkedHashMap<>();
	protected final HashMap<String, DbClass> mClassByName = new HashMap<>();
	protected final LinkedHashMap<String, DbRelationDef> mRelations = new LinkedHashMap<>();
	protected final HashMap<Long, DbObject> mObjById = new HashMap<>();

	protected Db() {
		this(null);
	}

	public Db(Version version) {
		synchronized (Db.class) {
			mId = sNextDbId++;
		}
		mVersion = version;
		mHistory = new DbHistory(this);
		for (DbListener l : sListeners) {
			try {
				l.dbCreated(this);
			} catch (RuntimeException e) {
				ALog.logError(e, "Db listener failed.");
			}
		}
	}

	public static void addDbListener(DbListener l) {
		sListeners.add(l);
	}

	public static void removeDbListener(DbListener l) {
		sListeners.remove(l);
	}

	//! the id the next Db gets (a temporary Db gives its id back this way)
	public static synchronized void setNextDbId(int id) {
		sNextDbId = id;
	}

	public int getId() {
		return mId;
	}

	public Version getVersion() {
		return mVersion;
	}

	public void setVersion(Version v) {
		mVersion = v;
	}

	// ------------------------------------------------------------------ classes and relations

	//! the class of Java class c (registered on first use); null when c is not a concrete DbObject class
	@SuppressWarnings("unchecked")
	public synchronized DbClass getDbClass(Class<?> c) {
		if (c == null)
			return null;
		DbClass dbc = mClasses.get(c);
		if (dbc == null && DbObject.class.isAssignableFrom(c) && DbClass.isConcrete(c))
			dbc = addDbClass((Class<? extends DbObject>) c);
		return dbc;
	}

	//! the class by its simple name (or full Java name), registering a schema class on first use
	@SuppressWarnings("unchecked")
	public synchronized DbClass getDbClass(String name) {
		if (name == null)
			return null;
		DbClass dbc = mClassByName.get(name);
		if (dbc != null)
			return dbc;
		String javaName = name.contains(".") ? name : SCHEMA_PACKAGE + "." + name;
		try {
			Class<?> c = Class.forName(javaName);
			if (DbObject.class.isAssignableFrom(c) && DbClass.isConcrete(c))
				return getDbClass((Class<? extends DbObject>) c);
		} catch (ClassNotFoundException e) {
			// not a schema class
		}
		return null;
	}

	public synchronized DbClass addDbClass(Class<? extends DbObject> c) {
		DbClass dbc = mClasses.get(c);
		if (dbc != null)
			return dbc;
		dbc = new DbClass(this, c);
		mClasses.put(c, dbc);
		mClassByName.put(dbc.getName(), dbc);
		mClassByName.put(c.getName(), dbc);
		dbc.initRelations();
		return dbc;
	}

	public IterableIterator<DbClass> getDbClasses() {
		return AIterableItr.itr(new ArrayList<>(mClasses.values()).iterator());
	}

	void addRelation(DbRelationDef rel) {
		mRelations.put(rel.getName(), rel);
	}

	List<DbRelationDef> getRelationList() {
		return new ArrayList<>(mRelations.values());
	}

	//! the relation "<Class>-<field>", registering the class when needed
	public DbRelationDef getRelation(String name) {
		DbRelationDef r = mRelations.get(name);
		if (r == null && name != null) {
			int i = name.indexOf('-');
			if (i > 0 && getDbClass(name.substring(0, i)) != null)
				r = mRelations.get(name);
		}
		return r;
	}

	public IterableIterator<DbRelationDef> getRelations() {
		return AIterableItr.itr(getRelationList().iterator());
	}

	// ------------------------------------------------------------------ objects

	//! every object of class c (and of its subclasses)
	public <T extends DbObject> IterableIterator<T> getObjects(Class<T> c) {
		return AIterableItr.itr(getObjectList(c).iterator());
	}

	//! the objects of class c (and of its subclasses) whose field fieldName equals value
	public <T extends DbObject> IterableIterator<T> getObjects(Class<T> c, String fieldName, Object value) {
		return getObjects(c).filter(o -> java.util.Objects.equals(o.getValue(fieldName), value));
	}

	protected synchronized <T extends DbObject> List<T> getObjectList(Class<T> c) {
		List<T> l = new ArrayList<>();
		for (DbClass dbc : new ArrayList<>(mClasses.values()))
			if (c.isAssignableFrom(dbc.getJavaClass()))
				for (DbObject o : dbc.mInstances)
					l.add(c.cast(o));
		return l;
	}

	public <T extends DbObject> int getObjectCount(Class<T> c) {
		int n = 0;
		for (DbClass dbc : mClasses.values())
			if (c.isAssignableFrom(dbc.getJavaClass()))
				n += dbc.getInstanceCount();
		return n;
	}

	//! every object in the Db
	public IterableIterator<DbObject> getAllObjects() {
		return AIterableItr.itr(new ArrayList<>(mObjById.values()).iterator());
	}

	public <T extends DbObject> T getByKeyStr(Class<T> c, String keyStr) {
		if (keyStr == null || c == null)
			return null;
		DbClass dbc = getDbClass(c);
		if (dbc != null) {
			DbObject o = dbc.getInstanceByKeyStr(keyStr);
			if (o != null)
				return c.cast(o);
		}
		for (DbClass sub : new ArrayList<>(mClasses.values())) {
			if (sub != dbc && c.isAssignableFrom(sub.getJavaClass())) {
				DbObject o = sub.getInstanceByKeyStr(keyStr);
				if (o != null)
					return c.cast(o);
			}
		}
		return null;
	}

	//! the object of the named class with that key string, or null
	public DbObject get(String className, String keyStr) {
		DbClass dbc = getDbClass(className);
		return dbc == null ? null : dbc.getInstanceByKeyStr(keyStr);
	}

	//! the object of class c with that key string, or dflt
	public <T extends DbObject> T get(Class<T> c, String keyStr, T dflt) {
		T o = getByKeyStr(c, keyStr);
		return o == null ? dflt : o;
	}

	public DbObject getObjectById(long id) {
		return mObjById.get(id);
	}

	public long getNextObjId() {
		return mNextObjId;
	}

	public void setNextObjId(long id) {
		mNextObjId = id;
	}

	//!
	//! Adds an object (and makes it undoable). Its key must be unique in its class; an
	//! IllegalArgumentException is thrown otherwise.
	//!
	public synchronized <T extends DbObject> T add(T obj) {
		if (obj.mDb == this)
			return obj;
		if (obj.mDb != null)
			throw new IllegalArgumentException(String.format("%s is in another database.", obj));
		checkOpen();
		DbClass dbc = getDbClass(obj.getClass());
		if (dbc == null)
			throw new IllegalArgumentException("Not a concrete DbObject class: " + obj.getClass().getName());
		Long id = null;
		if (mActiveLoader instanceof DbLoader.DbIdProvider)
			id = ((DbLoader.DbIdProvider) mActiveLoader).getDbId(obj);
		if (id == null || mObjById.containsKey(id))
			id = mNextObjId;
		obj.mDbObjId = id;
		if (id >= mNextObjId)
			mNextObjId = id + 1;
		if (obj.mSoftValues != null)
			for (java.util.Map.Entry<String, Object> e : obj.mSoftValues.entrySet())
				if (dbc.getField(e.getKey()) == null)
					dbc.addSoftField(e.getKey(), e.getValue().getClass());
		String key = dbc.computeKeyStr(obj, null, null);
		if (dbc.hasKeyFields() && !dbc.canIndex(obj, key))
			throw new IllegalArgumentException(String.format("A %s with key '%s' already exists.", dbc.getName(), key));
		dbc.fire(new DbClass.ObjectAdd(dbc, obj, DbClass.DbObjectEventType.ADDING));
		link(obj, dbc, key);
		mHistory.record(new DbHistory.ObjectCreate(this, obj));
		changed(obj);
		dbc.fire(new DbClass.ObjectAdd(dbc, obj, DbClass.DbObjectEventType.ADDED));
		return obj;
	}

	//! puts obj into the indexes (also when an undo brings it back)
	void link(DbObject obj, DbClass dbc, String key) {
		obj.mDb = this;
		obj.mDbClass = dbc;
		obj.mKeyStr = key;
		mObjById.put(obj.mDbObjId, obj);
		dbc.addInstance(obj, key);
		for (DbRelationDef r : dbc.mRelations) {
			Object v = r.getFieldL().getRaw(obj);
			if (v != null)
				r.update(obj, null, v);
		}
	}

	//!
	//! Removes an object: the objects it owns are deleted first (through their deleteFromDb),
	//! other references to it are set to null; all of it is one undo step.
	//!
	public synchronized void remove(DbObject obj) {
		if (obj.mDb != this)
			return;
		try (DbHistory.DbTransaction t = mHistory.newDbTransaction("Delete " + obj.asString())) {
			removeCascade(obj);
		}
	}

	protected void removeCascade(DbObject obj) {
		DbClass dbc = obj.mDbClass;
		dbc.fire(new DbClass.ObjectRemove(dbc, obj, DbClass.DbObjectEventType.REMOVING));
		if (obj.mDb != this)
			return;
		for (DbRelationDef r : getRelationList()) {
			if (!r.canReference(obj.getClass()))
				continue;
			for (DbObject referrer : r.getRelatedList(obj, false)) {
				if (referrer.mDb != this)
					continue;
				if (r.getFieldL().getIsOwner())
					referrer.deleteFromDb();
				else
					r.unrelate(referrer, obj);
			}
		}
		if (obj.mDb != this)
			return;
		unlink(obj);
		mHistory.record(new DbHistory.ObjectDelete(this, obj, dbc));
		mDirty = true;
		dbc.fire(new DbClass.ObjectRemove(dbc, obj, DbClass.DbObjectEventType.REMOVED));
	}

	//! takes obj out of the indexes; its field values stay, so an undo can put it back
	void unlink(DbObject obj) {
		DbClass dbc = obj.mDbClass;
		for (DbRelationDef r : dbc.mRelations) {
			Object v = r.getFieldL().getRaw(obj);
			if (v != null)
				r.update(obj, v, null);
		}
		dbc.removeInstance(obj);
		mObjById.remove(obj.mDbObjId);
		obj.mDb = null;
		obj.mDbClass = null;
		obj.mKeyStr = null;
	}

	//! brings back a removed object (undo of a delete, redo of a create)
	void relink(DbObject obj, DbClass dbc) {
		dbc.fire(new DbClass.ObjectAdd(dbc, obj, DbClass.DbObjectEventType.ADDING));
		String key = dbc.computeKeyStr(obj, null, null);
		link(obj, dbc, key);
		mDirty = true;
		dbc.fire(new DbClass.ObjectAdd(dbc, obj, DbClass.DbObjectEventType.ADDED));
	}

	//! removes an object with no cascade (undo of a create)
	void unlinkWithEvents(DbObject obj) {
		DbClass dbc = obj.mDbClass;
		if (dbc == null)
			return;
		dbc.fire(new DbClass.ObjectRemove(dbc, obj, DbClass.DbObjectEventType.REMOVING));
		unlink(obj);
		mDirty = true;
		dbc.fire(new DbClass.ObjectRemove(dbc, obj, DbClass.DbObjectEventType.REMOVED));
	}

	//! setValue of an object in this Db
	synchronized boolean setFieldValue(DbObject obj, String name, Object value) {
		DbClass dbc = obj.mDbClass;
		DbFieldDef fd = dbc.getField(name);
		if (fd == null) {
			if (value == null)
				return true;
			if (!DbFieldDef.isValidFieldName(name)) {
				ALog.logError("Invalid field name '%s'.", name);
				return false;
			}
			fd = dbc.addSoftField(name, value.getClass());
		}
		Object v;
		try {
			v = fd.coerce(value, this);
		} catch (RuntimeException e) {
			ALog.logError(e, "Cannot set field '%s' of %s '%s' to '%s'.", name, dbc.getName(), obj.getKeyStr(), value);
			return false;
		}
		return setFieldValue(obj, fd, v, true);
	}

	//! sets the value with events, key and relation updates; record: add it to the history
	synchronized boolean setFieldValue(DbObject obj, DbFieldDef fd, Object v, boolean record) {
		Object old = fd.getRaw(obj);
		if (Objects.equals(old, v))
			return true;
		DbClass dbc = obj.mDbClass;
		String newKey = null;
		if (fd.getIsKey()) {
			newKey = dbc.computeKeyStr(obj, fd, v);
			if (!dbc.canIndex(obj, newKey)) {
				ALog.logError("A %s with key '%s' already exists.", dbc.getName(), newKey);
				return false;
			}
		}
		dbc.fire(new DbClass.ObjectChange(dbc, obj, DbClass.DbObjectEventType.CHANGING, fd, old, v));
		fd.setRaw(obj, v);
		if (record && !fd.getCache())
			mHistory.record(new DbHistory.FieldChange(this, obj, fd, old, v));
		if (newKey != null)
			rekey(obj);
		if (fd.getRelation() != null)
			fd.getRelation().update(obj, old, v);
		if (fd.getCache())
			obj.mLastModified = System.currentTimeMillis();
		else
			changed(obj);
		dbc.fire(new DbClass.ObjectChange(dbc, obj, DbClass.DbObjectEventType.CHANGED, fd, old, v));
		return true;
	}

	//! recomputes the key of obj and of the objects whose key includes obj
	protected void rekey(DbObject obj) {
		DbClass dbc = obj.mDbClass;
		if (dbc == null || !dbc.hasKeyFields())
			return;
		String oldKey = obj.mKeyStr;
		String newKey = dbc.computeKeyStr(obj, null, null);
		if (newKey.equals(oldKey))
			return;
		dbc.reindex(obj, oldKey, newKey);
		obj.mKeyStr = newKey;
		for (DbRelationDef r : getRelationList()) {
			if (!r.getFieldL().getIsKey() || !r.canReference(obj.getClass()))
				continue;
			for (DbObject o : r.getRelatedList(obj, false))
				rekey(o);
		}
	}

	protected void changed(DbObject obj) {
		obj.mLastModified = System.currentTimeMillis();
		mDirty = true;
	}

	protected void checkOpen() {
		if (mClosed)
			throw new IllegalStateException("The database is closed.");
	}

	// ------------------------------------------------------------------ loading

	public void setActiveLoader(DbLoader loader) {
		mActiveLoader = loader;
		if (loader == null) {
			for (DbClass dbc : new ArrayList<>(mClasses.values()))
				for (DbObject o : new ArrayList<>(dbc.mInstances))
					rekey(o);
		}
	}

	public DbLoader getActiveLoader() {
		return mActiveLoader;
	}

	//! tells the Db listeners that the Db is loaded (called by readers and after a design is made)
	public void fireDbLoaded() {
		for (DbListener l : sListeners) {
			try {
				l.dbLoaded(this);
			} catch (RuntimeException e) {
				ALog.logError(e, "Db listener failed.");
			}
		}
	}

	// ------------------------------------------------------------------ state

	public File getFile() {
		return mFile;
	}

	public void setFile(File f) {
		mFile = f;
	}

	//! canonical path of the file, or null when the Db has no file
	public String getCanonicalPath() {
		if (mFile == null)
			return null;
		try {
			return mFile.getCanonicalPath();
		} catch (IOException e) {
			return mFile.getAbsolutePath();
		}
	}

	//! name shown to users: set by setUserName, else the file name without extension, else
	//! "Unsaved Design <id>"
	public String getUserName() {
		if (mUserName != null)
			return mUserName;
		if (mFile != null) {
			String n = mFile.getName();
			int i = n.lastIndexOf('.');
			return i > 0 ? n.substring(0, i) : n;
		}
		return "Unsaved Design " + mId;
	}

	public void setUserName(String name) {
		mUserName = name;
	}

	//! the user name, with the file path when full
	public String getDescription(boolean full) {
		if (full && mFile != null)
			return String.format("%s (%s)", getUserName(), getCanonicalPath());
		return getUserName();
	}

	public boolean getDirty() {
		return mDirty;
	}

	public void setDirty(boolean dirty) {
		mDirty = dirty;
	}

	public DbHistory getHistory() {
		return mHistory;
	}

	public boolean getHistoryEnabled() {
		return mHistoryEnabled;
	}

	public void setHistoryEnabled(boolean enabled) {
		mHistoryEnabled = enabled;
	}

	//! true when changes are being recorded (history on and no undo or redo running)
	public boolean isRecordingHistory() {
		return mHistoryEnabled && !mHistory.isInUndoRedo();
	}

	public boolean getListenersEnabled() {
		return mListenersEnabled;
	}

	public void setListenersEnabled(boolean enabled) {
		if (mListenersEnabled == enabled)
			return;
		mListenersEnabled = enabled;
		for (DbListener l : sListeners) {
			try {
				l.dbObjectListenerStateChange(this, enabled);
			} catch (RuntimeException e) {
				ALog.logError(e, "Db listener failed.");
			}
		}
	}

	public boolean closed() {
		return mClosed;
	}

	//! tells the Db listeners the Db is closing and marks it closed
	public void close() {
		if (mClosed)
			return;
		for (DbListener l : sListeners) {
			try {
				l.dbClosing(this);
			} catch (RuntimeException e) {
				ALog.logError(e, "Db listener failed.");
			}
		}
		mClosed = true;
	}

	@Override
	public String toString() {
		return getDescription(false);
	}
}
