package com.velvevik.acl.db;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

//!
//! Base class of every object stored in a Db. A schema class declares its hard fields with
//! @DbFieldDef.Hard and changes them only through setValue (so that undo, events, keys and
//! relations follow). Soft fields are set and read by name.
//!
public abstract class DbObject implements Comparable<DbObject> {

	//! orders objects by key string
	public static final Comparator<DbObject> CompareKeyStr = (a, b) -> {
		String ka = a.getKeyStr();
		String kb = b.getKeyStr();
		if (ka == null || kb == null)
			return (ka == null) ? ((kb == null) ? 0 : -1) : 1;
		return ka.compareTo(kb);
	};

	//!
	//! One reference to this object: the referring object and the relation.
	//!
	public static class RelObj<T extends DbObject> {
		protected final T mObj;
		protected final DbRelationDef mRel;
		protected final DbObject mRelated;

		public RelObj(T obj, DbRelationDef rel, DbObject related) {
			mObj = obj;
			mRel = rel;
			mRelated = related;
		}

		//! the referring object
		public T getObj() {
			return mObj;
		}

		public DbRelationDef getRel() {
			return mRel;
		}

		//! the referenced object
		public DbObject getRelated() {
			return mRelated;
		}

		//! makes the referring object refer to newRelated instead (undoable)
		public boolean replaceRelated(DbObject newRelated) {
			if (!mRel.getFieldL().getIsMulti())
				return mObj.setValue(mRel.getFieldL().getName(), newRelated);
			List<DbObject> l = new ArrayList<>(DbRelationDef.asObjects(mRel.getFieldL().getRaw(mObj)));
			int i = l.indexOf(mRelated);
			if (i < 0)
				return false;
			l.set(i, newRelated);
			return mObj.setValue(mRel.getFieldL().getName(), l);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof RelObj))
				return false;
			RelObj<?> r = (RelObj<?>) o;
			return r.mObj == mObj && r.mRel == mRel && r.mRelated == mRelated;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mObj) * 31 + System.identityHashCode(mRel);
		}

		@Override
		public String toString() {
			return String.format("%s via %s", mObj, mRel);
		}
	}

	Db mDb;
	DbClass mDbClass;
	long mDbObjId;
	//! the key string while in a Db
	String mKeyStr;
	Map<String, Object> mSoftValues;
	long mLastModified;

	protected DbObject() {
	}

	public Db getDb() {
		return mDb;
	}

	//! the class of the object in its Db, or null when the object is not in a Db
	public DbClass getDbClass() {
		return mDbClass;
	}

	public long getDbObjId() {
		return mDbObjId;
	}

	//! time (ms) of the last change made while in a Db, 0 if none
	public long getLastModified() {
		return mLastModified;
	}

	public String getTypeName() {
		return mDbClass != null ? mDbClass.getName() : getClass().getSimpleName();
	}

	public String getKeyStr() {
		if (mKeyStr != null)
			return mKeyStr;
		DbClass dbc = mDbClass;
		if (dbc == null)
			return computeDetachedKeyStr();
		return dbc.computeKeyStr(this, null, null);
	}

	public PrimaryKey getPrimaryKey() {
		return new PrimaryKey(mDbClass, getKeyStr());
	}

	protected String computeDetachedKeyStr() {
		StringBuilder sb = new StringBuilder();
		boolean any = false;
		for (Field f : DbClass.getHardJavaFields(getClass())) {
			DbFieldDef.Hard a = f.getAnnotation(DbFieldDef.Hard.class);
			if (!a.key())
				continue;
			if (any)
				sb.append(PrimaryKey.KEY_SEP);
			any = true;
			try {
				String s = DbFieldDef.getStringValue(f.get(this));
				sb.append(s == null ? "" : s);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return any ? sb.toString() : Long.toHexString(mDbObjId);
	}

	public boolean isInDb() {
		return mDb != null;
	}

	//! the definition of a field, also for an object not in a Db (then soft fields are unknown)
	protected DbFieldDef getFieldDef(String name) {
		return mDbClass != null ? mDbClass.getField(name) : null;
	}

	//! the value of a hard or soft field, null for an unknown field
	public Object getValue(String name) {
		if (mDbClass != null) {
			DbFieldDef fd = mDbClass.getField(name);
			return fd == null ? null : fd.getRaw(this);
		}
		Field f = findHardJavaField(name);
		if (f != null) {
			try {
				return f.get(this);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return getSoftValue(name);
	}

	//! the value as a c (a String: its string form; a number: converted; a String value: parsed);
	//! the result may be typed as a subtype of c (e.g. a Set asked for as a Collection). In a Db a
	//! name that is no field yet is declared as a soft field of type c (callers then configure it
	//! through getDbClass().getField(name) before the first set).
	@SuppressWarnings("unchecked")
	public <T> T getValue(String name, Class<? super T> c) {
		if (mDbClass != null && mDbClass.getField(name) == null && DbFieldDef.isValidFieldName(name))
			mDbClass.addSoftField(name, c);
		Object v = getValue(name);
		if (v == null)
			return null;
		if (c.isInstance(v))
			return (T) v;
		if (c == String.class)
			return (T) getStringValue(name);
		Class<?> bc = DbFieldDef.boxed(c);
		if (v instanceof Number && Number.class.isAssignableFrom(bc))
			return (T) DbFieldDef.convertNumber((Number) v, bc);
		if (v instanceof String)
			return (T) DbFieldDef.fromStringBasic((String) v, c, c, mDb);
		throw new ClassCastException(String.format("Field '%s' of %s holds a %s, not a %s.", name,
				getTypeName(), v.getClass().getSimpleName(), c.getSimpleName()));
	}

	Object getFieldValue(DbFieldDef fd) {
		return fd.getRaw(this);
	}

	//! the string form of a field value (as in the design file), null when unset
	public String getStringValue(String name) {
		DbFieldDef fd = getFieldDef(name);
		if (fd != null)
			return fd.getStringValue(this);
		return DbFieldDef.getStringValue(getValue(name));
	}

	//!
	//! Sets a hard or soft field; a name that is no field yet becomes a soft field of the value's
	//! type. In a Db the change is recorded for undo, fires the object events and updates keys and
	//! relations. Returns false (with an error logged) when the value is refused.
	//!
	public boolean setValue(String name, Object value) {
		if (mDb != null)
			return mDb.setFieldValue(this, name, value);
		Field f = findHardJavaField(name);
		try {
			if (f != null) {
				Object v = value;
				if (v == null && f.getType().isPrimitive())
					v = DbFieldDef.defaultPrimitive(f.getType());
				else if (v instanceof Number && !f.getType().isInstance(v)
						&& Number.class.isAssignableFrom(DbFieldDef.boxed(f.getType())))
					v = DbFieldDef.convertNumber((Number) v, DbFieldDef.boxed(f.getType()));
				f.set(this, v);
				return true;
			}
		} catch (IllegalAccessException | IllegalArgumentException e) {
			ALog.logError(e, "Cannot set field '%s' of %s.", name, getTypeName());
			return false;
		}
		if (!DbFieldDef.isValidFieldName(name)) {
			ALog.logError("Invalid field name '%s'.", name);
			return false;
		}
		putSoftValue(name, value);
		return true;
	}

	//! removes a soft value (undoable in a Db)
	public boolean unsetSoftValue(String name) {
		if (mSoftValues == null || !mSoftValues.containsKey(name))
			return true;
		return setValue(name, null);
	}

	public Object getSoftValue(String name) {
		return mSoftValues == null ? null : mSoftValues.get(name);
	}

	//! names of the soft values set on this object
	public IterableIterator<String> getSoftValueNames() {
		List<String> l = (mSoftValues == null) ? new ArrayList<>() : new ArrayList<>(mSoftValues.keySet());
		return AIterableItr.itr(l.iterator());
	}

	void putSoftValue(String name, Object value) {
		if (value == null) {
			if (mSoftValues != null)
				mSoftValues.remove(name);
			return;
		}
		if (mSoftValues == null)
			mSoftValues = new LinkedHashMap<>();
		mSoftValues.put(name, value);
	}

	protected Field findHardJavaField(String name) {
		for (Field f : DbClass.getHardJavaFields(getClass()))
			if (DbFieldDef.getHardFieldName(f).equals(name))
				return f;
		return null;
	}

	//! the objects referring to this one through the named relation
	public <T> IterableIterator<T> getRelated(String relName, Class<T> c) {
		DbRelationDef rel = (mDb == null) ? null : mDb.getRelation(relName);
		if (rel == null)
			return AIterableItr.itr(new ArrayList<T>().iterator());
		return rel.getRelated(this, false, c);
	}

	//! number of related objects through the named relation (isLeft: this is the referring object)
	public int getRelatedCount(String relName, boolean isLeft) {
		DbRelationDef rel = (mDb == null) ? null : mDb.getRelation(relName);
		return rel == null ? 0 : rel.getRelatedCount(this, isLeft);
	}

	//! every reference to this object, one entry per referring object and relation
	public Stream<RelObj<?>> getAllRelated() {
		if (mDb == null || mDbClass == null)
			return Stream.empty();
		List<RelObj<?>> l = new ArrayList<>();
		for (DbRelationDef r : mDb.getRelationList()) {
			if (!r.canReference(getClass()))
				continue;
			for (DbObject o : r.getRelatedList(this, false))
				l.add(new RelObj<>(o, r, this));
		}
		return l.stream();
	}

	//!
	//! Removes the object from its Db (undoable). Objects owned by it (a reference field declared
	//! owner=true) are deleted with it; other references to it are set to null. Returns whether it
	//! was removed.
	//!
	public boolean deleteFromDb() {
		Db db = mDb;
		if (db == null)
			return false;
		db.remove(this);
		return mDb == null;
	}

	//! drops cached derived data (spatial indexes and the like); DbDoctor.resetCache calls it
	protected void resetCache() {
	}

	//! "Type 'key'"
	public String asString() {
		return String.format("%s '%s'", getTypeName(), getKeyStr());
	}

	//! alphanumeric order of the key strings ("U2" before "U10")
	public int compareAlphaNumericTo(DbObject o) {
		return AAlphaNumComp.comp(getKeyStr(), o.getKeyStr());
	}

	@Override
	public int compareTo(DbObject o) {
		int c = getTypeName().compareTo(o.getTypeName());
		return c != 0 ? c : CompareKeyStr.compare(this, o);
	}

	@Override
	public String toString() {
		return getKeyStr();
	}
}
