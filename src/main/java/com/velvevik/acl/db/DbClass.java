/*
 * Holds what one Db knows about one schema class: its fields, key fields, relations, instances and
 * object listeners. Hard fields are found by reflection on annotated Java fields, and the lists
 * are cached per Java class across every Db; soft fields are added later by name. Each instance
 * gets a key string, built from its key field values or, with no key fields, from its hex object
 * id, and mKeyIndex maps that string back to the object. Db.addDbClass registers the class in its
 * maps before calling initRelations, so a class that refers to itself, or a cycle of classes,
 * finds the entry already there instead of recursing. fire sends object events to the listeners
 * registered for that event type.
 */
package com.velvevik.acl.db;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

//!
//! A class of objects in one Db: the Java class, its fields (hard fields declared with
//! @DbFieldDef.Hard, soft fields added at run time), its key fields, its relations, its instances
//! (indexed by key string) and the listeners to its object events.
//!
public class DbClass implements Comparable<DbClass> {

	public enum DbObjectEventType {
		ADDING, ADDED, CHANGING, CHANGED, REMOVING, REMOVED;

		//! the events after a change: added, changed, removed
		public static DbObjectEventType[] getUpdated() {
			// Returns a new array on each call, so a caller may change it without affecting
			// others.
			return new DbObjectEventType[] {ADDED, CHANGED, REMOVED};
		}
	}

	//!
	//! Listener to the objects of a class. The "...ing" calls come before the change; their result
	//! is not used.
	//!
	public interface DbObjectListener {
		boolean addingObject(ObjectAdd add);

		void addedObject(ObjectAdd add);

		boolean changingObject(ObjectChange change);

		void changedObject(ObjectChange change);

		boolean removingObject(ObjectRemove remove);

		void removedObject(ObjectRemove remove);
	}

	/**
	 * Returns true from every "...ing" method and does nothing on the others, so a subclass
	 * overrides only the calls it needs.
	 */
	public static class DbObjectAdapter implements DbObjectListener {
		@Override
		public boolean addingObject(ObjectAdd add) {
			return true;
		}

		@Override
		public void addedObject(ObjectAdd add) {
		}

		@Override
		public boolean changingObject(ObjectChange change) {
			return true;
		}

		@Override
		public void changedObject(ObjectChange change) {
		}

		@Override
		public boolean removingObject(ObjectRemove remove) {
			return true;
		}

		@Override
		public void removedObject(ObjectRemove remove) {
		}
	}

	public abstract static class DbObjectEvent {
		protected final DbClass mDbClass;
		protected final DbObject mDbObject;
		protected final DbObjectEventType mType;

		protected DbObjectEvent(DbClass dbc, DbObject dbo, DbObjectEventType type) {
			mDbClass = dbc;
			mDbObject = dbo;
			mType = type;
		}

		public DbObject getDbObject() {
			return mDbObject;
		}

		/**
		 * Returns the same object as getDbObject.
		 */
		public DbObject getObject() {
			return mDbObject;
		}

		public DbClass getDbClass() {
			return mDbClass;
		}

		public Db getDb() {
			return mDbClass.getDb();
		}

		public DbObjectEventType getType() {
			return mType;
		}

		@Override
		public String toString() {
			return String.format("%s %s '%s'", mType, mDbClass.getName(), mDbObject.getKeyStr());
		}
	}

	public static class ObjectAdd extends DbObjectEvent {
		public ObjectAdd(DbClass dbc, DbObject dbo, DbObjectEventType type) {
			super(dbc, dbo, type);
		}
	}

	public static class ObjectRemove extends DbObjectEvent {
		public ObjectRemove(DbClass dbc, DbObject dbo, DbObjectEventType type) {
			super(dbc, dbo, type);
		}
	}

	/**
	 * Db.setFieldValue fires one of these with CHANGING before the raw value is stored and another
	 * with CHANGED after; the new value has already been coerced.
	 */
	public static class ObjectChange extends DbObjectEvent {
		protected final DbFieldDef mField;
		protected final Object mOldValue;
		protected final Object mNewValue;

		public ObjectChange(DbClass dbc, DbObject dbo, DbObjectEventType type, DbFieldDef field,
				Object oldValue, Object newValue) {
			super(dbc, dbo, type);
			mField = field;
			mOldValue = oldValue;
			mNewValue = newValue;
		}

		public DbFieldDef getField() {
			return mField;
		}

		public Object getOldValue() {
			return mOldValue;
		}

		public Object getNewValue() {
			return mNewValue;
		}

		@Override
		public String toString() {
			return String.format("%s %s '%s' field '%s'", mType, mDbClass.getName(), mDbObject.getKeyStr(),
					mField.getName());
		}
	}

	//! Java class to its hard fields (superclass fields first)
	protected static final Map<Class<?>, List<Field>> sHardFields = new ConcurrentHashMap<>();

	protected final Db mDb;
	protected final Class<? extends DbObject> mJavaClass;
	protected final String mName;
	/**
	 * Insertion order: hard fields in superclass-first declaration order, then soft fields in the
	 * order they were added.
	 */
	protected final LinkedHashMap<String, DbFieldDef> mFields = new LinkedHashMap<>();
	/**
	 * The order of this list is the order of the parts of the key string.
	 */
	protected final List<DbFieldDef> mKeyFields = new ArrayList<>();
	//! relations this class is the left side of
	protected final List<DbRelationDef> mRelations = new ArrayList<>();
	/**
	 * Keeps the order in which instances were added; getInstances iterates over a copy.
	 */
	protected final LinkedHashSet<DbObject> mInstances = new LinkedHashSet<>();
	/**
	 * Filled only when the class has key fields; keyless objects are found through the Db's id
	 * map.
	 */
	protected final HashMap<String, DbObject> mKeyIndex = new HashMap<>();
	/**
	 * Each list is created on first registration. Copy-on-write lets a listener add or remove
	 * listeners while fire iterates without a ConcurrentModificationException.
	 */
	protected final EnumMap<DbObjectEventType, List<DbObjectListener>> mListeners =
			new EnumMap<>(DbObjectEventType.class);

	DbClass(Db db, Class<? extends DbObject> javaClass) {
		mDb = db;
		mJavaClass = javaClass;
		mName = javaClass.getSimpleName();
		for (Field f : getHardJavaFields(javaClass)) {
			DbFieldDef fd = new DbFieldDef(this, f);
			mFields.put(fd.getName(), fd);
			if (fd.getIsKey())
				mKeyFields.add(fd);
		}
	}

	//! creates the relations of the reference fields (registering the referenced classes)
	void initRelations() {
		for (DbFieldDef fd : mFields.values()) {
			if (!fd.isReference())
				continue;
			DbClass classR = null;
			// classR stays null when the referenced type is abstract or an interface; that
			// relation then counts as run-time typed in getRuntimeRefRelations.
			if (isConcrete(fd.getRefClass()))
				classR = mDb.getDbClass(fd.getRefClass().asSubclass(DbObject.class));
			DbRelationDef rel = new DbRelationDef(this, fd, classR);
			fd.setRelation(rel);
			mRelations.add(rel);
			mDb.addRelation(rel);
		}
	}

	static boolean isConcrete(Class<?> c) {
		// DbObject itself is excluded even though it is a class.
		return c != DbObject.class && !c.isInterface() && !Modifier.isAbstract(c.getModifiers());
	}

	//! the hard fields of a schema class, superclass fields first
	static List<Field> getHardJavaFields(Class<?> c) {
		// Computed once per Java class and shared by every Db. For B extends A extends DbObject,
		// the chain is [A, B], so A's fields come first; DbObject and Object are never scanned.
		return sHardFields.computeIfAbsent(c, k -> {
			LinkedList<Class<?>> chain = new LinkedList<>();
			for (Class<?> x = k; x != null && x != DbObject.class && x != Object.class; x = x.getSuperclass())
				chain.addFirst(x);
			List<Field> l = new ArrayList<>();
			for (Class<?> x : chain)
				for (Field f : x.getDeclaredFields())
					if (DbFieldDef.isHardField(f)) {
						// Lets the field definitions read and write private fields.
						f.setAccessible(true);
						l.add(f);
					}
			return Collections.unmodifiableList(l);
		});
	}

	public Db getDb() {
		return mDb;
	}

	public Class<? extends DbObject> getJavaClass() {
		return mJavaClass;
	}

	public String getName() {
		return mName;
	}

	public DbFieldDef getField(String name) {
		return mFields.get(name);
	}

	public IterableIterator<DbFieldDef> getFields() {
		return AIterableItr.itr(new ArrayList<>(mFields.values()).iterator());
	}

	public IterableIterator<DbFieldDef> getKeyFields() {
		return AIterableItr.itr(new ArrayList<>(mKeyFields).iterator());
	}

	public boolean hasKeyFields() {
		return !mKeyFields.isEmpty();
	}

	//! adds a soft field (persisted) or returns the field of that name
	public DbFieldDef addSoftField(String name, Class<?> fieldClass) {
		return addSoftField(name, fieldClass, true);
	}

	public DbFieldDef addSoftField(String name, Class<?> fieldClass, boolean persist) {
		DbFieldDef fd = mFields.get(name);
		// An existing field is returned as it is, even if the class or persist flag asked for
		// differs; only new names are validated.
		if (fd != null)
			return fd;
		if (!DbFieldDef.isValidFieldName(name))
			throw new IllegalArgumentException(String.format("Invalid field name '%s'.", name));
		fd = new DbFieldDef(this, name, fieldClass, persist);
		mFields.put(name, fd);
		return fd;
	}

	//! relations whose left side is this class
	public IterableIterator<DbRelationDef> getRelations() {
		return AIterableItr.itr(new ArrayList<>(mRelations).iterator());
	}

	//! relations whose declared right class is this class (or a superclass of it)
	public IterableIterator<DbRelationDef> getRightSideRelations() {
		List<DbRelationDef> l = new ArrayList<>();
		// Scans every relation of the Db on each call.
		for (DbRelationDef r : mDb.getRelationList())
			if (r.getDbClassR() != null && r.canReference(mJavaClass))
				l.add(r);
		return AIterableItr.itr(l.iterator());
	}

	//! relations of run-time type (no declared right class) that can refer to this class
	public IterableIterator<DbRelationDef> getRuntimeRefRelations() {
		List<DbRelationDef> l = new ArrayList<>();
		for (DbRelationDef r : mDb.getRelationList())
			if (r.getDbClassR() == null && r.canReference(mJavaClass))
				l.add(r);
		return AIterableItr.itr(l.iterator());
	}

	//! a new object of this class, not yet added to the Db
	public DbObject createInstance() {
		try {
			java.lang.reflect.Constructor<? extends DbObject> c = mJavaClass.getDeclaredConstructor();
			// Allows a private no-argument constructor.
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(String.format("Cannot create a %s (it needs a constructor without arguments).",
					mName), e);
		}
	}

	public IterableIterator<DbObject> getInstances() {
		return AIterableItr.itr(new ArrayList<>(mInstances).iterator());
	}

	public int getInstanceCount() {
		return mInstances.size();
	}

	public DbObject getInstanceByKeyStr(String keyStr) {
		if (keyStr == null)
			return null;
		// For keyless classes the key string is the object id in hex, so "ff" finds id 255. The
		// class check returns null when the id belongs to another class.
		if (!hasKeyFields()) {
			try {
				DbObject o = mDb.getObjectById(Long.parseLong(keyStr, 16));
				return (o != null && o.getDbClass() == this) ? o : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return mKeyIndex.get(keyStr);
	}

	//! the object whose key fields hold these values (in key field order)
	public DbObject getInstanceByKey(Object[] keyValues) {
		// The key is looked up only when the count of values matches the count of key fields.
		if (keyValues == null || keyValues.length != mKeyFields.size())
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keyValues.length; i++) {
			if (i > 0)
				sb.append(PrimaryKey.KEY_SEP);
			String s = mKeyFields.get(i).keyToString(keyValues[i]);
			// Writes null as an empty string, as computeKeyStr does, so both methods build the
			// same string.
			sb.append(s == null ? "" : s);
		}
		return getInstanceByKeyStr(sb.toString());
	}

	public DbObject getInstanceByPrimaryKey(PrimaryKey key) {
		return key == null ? null : getInstanceByKeyStr(key.getKeyStr());
	}

	public PrimaryKey getPrimaryKey(DbObject dbo) {
		return new PrimaryKey(this, computeKeyStr(dbo, null, null));
	}

	//! the primary key dbo would have with the field set to value
	public PrimaryKey getPrimaryKey(DbObject dbo, DbFieldDef field, Object value) {
		return new PrimaryKey(this, computeKeyStr(dbo, field, value));
	}

	//! key string of dbo, with field replaced by value when field is not null
	String computeKeyStr(DbObject dbo, DbFieldDef field, Object value) {
		if (mKeyFields.isEmpty())
			return Long.toHexString(dbo.getDbObjId());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mKeyFields.size(); i++) {
			DbFieldDef kf = mKeyFields.get(i);
			if (i > 0)
				sb.append(PrimaryKey.KEY_SEP);
			// With a field given, Db.setFieldValue can compute the new key and check it with
			// canIndex before the value is stored.
			Object v = (kf == field) ? value : kf.getRaw(dbo);
			DbLoader loader = mDb.getActiveLoader();
			// During loading, a reference not yet resolved is null. The loader supplies the
			// referenced object's key instead, so the key is right from the start;
			// Db.setActiveLoader(null) then rekeys every object.
			if (v == null && kf.isReference() && loader != null) {
				v = loader.getLoadingKeyVal(dbo, kf);
			} else if (v instanceof Collection && ((Collection<?>) v).isEmpty() && kf.isReference() && loader != null) {
				// a list still empty while its references are pending
				DbLoader.DbLoadingForeignKey lk = loader.getPendingKeyVal(dbo, kf);
				if (lk != null)
					v = lk;
			}
			String s = (v instanceof DbLoader.DbLoadingForeignKey) ? ((DbLoader.DbLoadingForeignKey) v).getKeyStr()
					: kf.keyToString(v);
			// With key fields name and owner holding "P1" and an owner keyed "U2", the result is
			// "P1", KEY_SEP, "U2".
			sb.append(s == null ? "" : s);
		}
		return sb.toString();
	}

	//! false when keyStr is the key of another object of this class
	boolean canIndex(DbObject dbo, String keyStr) {
		DbObject other = mKeyIndex.get(keyStr);
		// An object may keep its own key, so storing an unchanged key value passes.
		return other == null || other == dbo;
	}

	void addInstance(DbObject dbo, String keyStr) {
		mInstances.add(dbo);
		// Keyless classes are never put in the key index.
		if (hasKeyFields())
			mKeyIndex.put(keyStr, dbo);
	}

	void removeInstance(DbObject dbo) {
		mInstances.remove(dbo);
		String k = dbo.mKeyStr;
		// Removes the entry only if it still points to this object, so a key since taken by
		// another object is kept.
		if (k != null && mKeyIndex.get(k) == dbo)
			mKeyIndex.remove(k);
	}

	void reindex(DbObject dbo, String oldKey, String newKey) {
		if (!hasKeyFields())
			return;
		// Same guard as removeInstance: a stale old key owned by another object is left alone.
		if (oldKey != null && mKeyIndex.get(oldKey) == dbo)
			mKeyIndex.remove(oldKey);
		mKeyIndex.put(newKey, dbo);
	}

	public void addObjectListener(DbObjectListener l, DbObjectEventType... types) {
		// Registers per event type. Adding the same listener twice for a type makes it be called
		// twice.
		for (DbObjectEventType t : types)
			mListeners.computeIfAbsent(t, k -> new CopyOnWriteArrayList<>()).add(l);
	}

	public void removeObjectListener(DbObjectListener l, DbObjectEventType... types) {
		for (DbObjectEventType t : types) {
			List<DbObjectListener> ls = mListeners.get(t);
			if (ls != null)
				ls.remove(l);
		}
	}

	void fire(DbObjectEvent e) {
		// While listeners are off, events are dropped, not queued.
		if (!mDb.getListenersEnabled())
			return;
		List<DbObjectListener> ls = mListeners.get(e.getType());
		if (ls == null || ls.isEmpty())
			return;
		for (DbObjectListener l : ls) {
			// A failing listener is logged and skipped; the rest still run and the change itself
			// goes ahead.
			try {
				switch (e.getType()) {
				case ADDING:
					l.addingObject((ObjectAdd) e);
					break;
				case ADDED:
					l.addedObject((ObjectAdd) e);
					break;
				case CHANGING:
					l.changingObject((ObjectChange) e);
					break;
				case CHANGED:
					l.changedObject((ObjectChange) e);
					break;
				case REMOVING:
					l.removingObject((ObjectRemove) e);
					break;
				// Handles REMOVED, the only type not matched above.
				default:
					l.removedObject((ObjectRemove) e);
					break;
				}
			} catch (RuntimeException ex) {
				ALog.logError(ex, "Object listener failed on %s.", e);
			}
		}
	}

	//! by name
	@Override
	public int compareTo(DbClass o) {
		// Compares only simple names, so classes in different packages with the same simple name
		// compare as equal.
		return mName.compareTo(o.mName);
	}

	@Override
	public String toString() {
		return mName;
	}
}
