package com.velvevik.acl.db;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

//!
//! A relation between the objects of a left class and the objects its reference field fieldL
//! points to (the right side). It is named "<LeftClass>-<field>", e.g. "Device-template". The right
//! class is null for a run-time reference (a field typed DbObject). The relation keeps the reverse
//! index, so the objects referring to a right object are found without a search.
//!
public class DbRelationDef implements Comparable<DbRelationDef> {
	public static final int RELATING = 1;
	public static final int RELATED = 2;
	public static final int UNRELATING = 4;
	public static final int UNRELATED = 8;
	//! the events after a change (related and unrelated)
	public static final int RELATION_UPDATED = RELATED | UNRELATED;

	public interface DbRelationListener {
		//! before right is set as the reference of left; the result is not used
		boolean relating(RelationChange change);

		void related(RelationChange change);

		//! before left stops referring to right; the result is not used
		boolean unrelating(RelationChange change);

		void unrelated(RelationChange change);
	}

	public static class DbRelationAdapter implements DbRelationListener {
		@Override
		public boolean relating(RelationChange change) {
			return true;
		}

		@Override
		public void related(RelationChange change) {
		}

		@Override
		public boolean unrelating(RelationChange change) {
			return true;
		}

		@Override
		public void unrelated(RelationChange change) {
		}
	}

	public static class RelationChange {
		protected final DbRelationDef mRelation;
		protected final DbObject mLeft;
		protected final DbObject mRight;

		public RelationChange(DbRelationDef rel, DbObject left, DbObject right) {
			mRelation = rel;
			mLeft = left;
			mRight = right;
		}

		public DbRelationDef getRelation() {
			return mRelation;
		}

		//! the referring object
		public DbObject getLeft() {
			return mLeft;
		}

		//! the referenced object
		public DbObject getRight() {
			return mRight;
		}

		//! the referring object
		public DbObject getDbObject() {
			return mLeft;
		}

		@Override
		public String toString() {
			return String.format("%s: %s -> %s", mRelation.getName(), mLeft, mRight);
		}
	}

	protected static class ListenerEntry {
		final DbRelationListener mListener;
		final int mMask;

		ListenerEntry(DbRelationListener l, int mask) {
			mListener = l;
			mMask = mask;
		}
	}

	protected final String mName;
	protected final DbClass mDbClassL;
	protected final DbFieldDef mFieldL;
	protected final DbClass mDbClassR;
	//! right object to the left objects referring to it
	protected final Map<DbObject, LinkedHashSet<DbObject>> mRight2Left = new HashMap<>();
	protected final List<ListenerEntry> mListeners = new CopyOnWriteArrayList<>();

	DbRelationDef(DbClass classL, DbFieldDef fieldL, DbClass classR) {
		mDbClassL = classL;
		mFieldL = fieldL;
		mDbClassR = classR;
		mName = classL.getName() + "-" + fieldL.getName();
	}

	public String getName() {
		return mName;
	}

	public DbClass getDbClassL() {
		return mDbClassL;
	}

	//! the right class, or null for a run-time reference
	public DbClass getDbClassR() {
		return mDbClassR;
	}

	public DbFieldDef getFieldL() {
		return mFieldL;
	}

	public Db getDb() {
		return mDbClassL.getDb();
	}

	//! true when the field can point to objects of class c
	boolean canReference(Class<?> c) {
		return mFieldL.getRefClass().isAssignableFrom(c);
	}

	//! the object left refers to (zero or one)
	public IterableIterator<DbObject> getRelated(DbObject left) {
		return getRelated(left, true);
	}

	//! isLeft: dbo is the referring object, the result is what it refers to; otherwise dbo is the
	//! referenced object and the result is the objects referring to it
	public IterableIterator<DbObject> getRelated(DbObject dbo, boolean isLeft) {
		return AIterableItr.itr(getRelatedList(dbo, isLeft).iterator());
	}

	public <T> IterableIterator<T> getRelated(DbObject dbo, boolean isLeft, Class<T> c) {
		List<T> l = new ArrayList<>();
		for (DbObject o : getRelatedList(dbo, isLeft))
			if (c.isInstance(o))
				l.add(c.cast(o));
		return AIterableItr.itr(l.iterator());
	}

	public int getRelatedCount(DbObject dbo, boolean isLeft) {
		if (isLeft)
			return getRelatedList(dbo, true).size();
		LinkedHashSet<DbObject> s = mRight2Left.get(dbo);
		return s == null ? 0 : s.size();
	}

	protected List<DbObject> getRelatedList(DbObject dbo, boolean isLeft) {
		if (isLeft) {
			if (!mDbClassL.getJavaClass().isInstance(dbo))
				return Collections.emptyList();
			return asObjects(mFieldL.getRaw(dbo));
		}
		LinkedHashSet<DbObject> s = mRight2Left.get(dbo);
		return s == null ? Collections.emptyList() : new ArrayList<>(s);
	}

	//! makes left refer to right through the field (undoable); a collection field gets right added
	public boolean relate(DbObject left, DbObject right) {
		if (!mFieldL.getIsMulti())
			return left.setValue(mFieldL.getName(), right);
		List<DbObject> l = new ArrayList<>(asObjects(mFieldL.getRaw(left)));
		if (l.contains(right))
			return true;
		l.add(right);
		return left.setValue(mFieldL.getName(), l);
	}

	//! makes left stop referring to right (undoable)
	public boolean unrelate(DbObject left, DbObject right) {
		if (!mFieldL.getIsMulti())
			return mFieldL.getRaw(left) != right || left.setValue(mFieldL.getName(), null);
		List<DbObject> l = new ArrayList<>(asObjects(mFieldL.getRaw(left)));
		if (!l.remove(right))
			return true;
		return left.setValue(mFieldL.getName(), l);
	}

	public void addRelationListener(DbRelationListener l, int events) {
		mListeners.add(new ListenerEntry(l, events));
	}

	public void removeRelationListener(DbRelationListener l, int events) {
		for (ListenerEntry e : mListeners) {
			if (e.mListener == l && e.mMask == events) {
				mListeners.remove(e);
				return;
			}
		}
		for (ListenerEntry e : mListeners) {
			if (e.mListener == l) {
				mListeners.remove(e);
				return;
			}
		}
	}

	//! the objects a field value refers to (a single object or the DbObjects of a collection)
	static List<DbObject> asObjects(Object v) {
		if (v instanceof DbObject)
			return Collections.singletonList((DbObject) v);
		if (v instanceof Collection) {
			List<DbObject> l = new ArrayList<>();
			for (Object o : (Collection<?>) v)
				if (o instanceof DbObject && !l.contains(o))
					l.add((DbObject) o);
			return l;
		}
		return Collections.emptyList();
	}

	//! index update when the field of left changes from oldVal to newVal
	void update(DbObject left, Object oldVal, Object newVal) {
		if (oldVal == newVal)
			return;
		List<DbObject> oldR = asObjects(oldVal);
		List<DbObject> newR = asObjects(newVal);
		for (DbObject r : oldR) {
			if (newR.contains(r))
				continue;
			RelationChange c = new RelationChange(this, left, r);
			fire(UNRELATING, c);
			LinkedHashSet<DbObject> s = mRight2Left.get(r);
			if (s != null) {
				s.remove(left);
				if (s.isEmpty())
					mRight2Left.remove(r);
			}
			fire(UNRELATED, c);
		}
		for (DbObject r : newR) {
			if (oldR.contains(r))
				continue;
			RelationChange c = new RelationChange(this, left, r);
			fire(RELATING, c);
			mRight2Left.computeIfAbsent(r, k -> new LinkedHashSet<>()).add(left);
			fire(RELATED, c);
		}
	}

	protected void fire(int type, RelationChange c) {
		Db db = getDb();
		if (mListeners.isEmpty() || (db != null && !db.getListenersEnabled()))
			return;
		for (ListenerEntry e : mListeners) {
			if ((e.mMask & type) == 0)
				continue;
			try {
				switch (type) {
				case RELATING:
					e.mListener.relating(c);
					break;
				case RELATED:
					e.mListener.related(c);
					break;
				case UNRELATING:
					e.mListener.unrelating(c);
					break;
				default:
					e.mListener.unrelated(c);
					break;
				}
			} catch (RuntimeException ex) {
				ALog.logError(ex, "Relation listener failed on %s.", c);
			}
		}
	}

	//! by name
	@Override
	public int compareTo(DbRelationDef o) {
		return mName.compareTo(o.mName);
	}

	@Override
	public String toString() {
		return mName;
	}
}
