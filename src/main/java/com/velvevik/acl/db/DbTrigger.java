package com.velvevik.acl.db;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

//!
//! Calls a consumer once per finished undo step (transaction) of the current Db that contains a
//! change it watches: objects of a class added, modified or deleted, or given fields of a class
//! set. Undo and redo of such a step trigger it too (unless a field watch asked otherwise).
//!
public class DbTrigger {

	public enum ObjEvent {
		Add, Mod, Del
	}

	//!
	//! The finished transaction as the trigger saw it.
	//!
	public static class Txn {
		protected final Db mDb;
		protected final String mName;
		protected final boolean mUndoRedo;
		protected final List<DbObject> mObjects;

		Txn(Db db, String name, boolean undoRedo, List<DbObject> objects) {
			mDb = db;
			mName = name;
			mUndoRedo = undoRedo;
			mObjects = objects;
		}

		public Db getDb() {
			return mDb;
		}

		//! the transaction's name
		public String getName() {
			return mName;
		}

		//! true when the step was undone or redone
		public boolean isUndoRedo() {
			return mUndoRedo;
		}

		//! the watched objects the step changed
		public List<DbObject> getObjects() {
			return Collections.unmodifiableList(mObjects);
		}
	}

	protected static class ObjWatch {
		final Class<? extends DbObject> mClass;
		final EnumSet<ObjEvent> mEvents;

		ObjWatch(Class<? extends DbObject> c, EnumSet<ObjEvent> events) {
			mClass = c;
			mEvents = events;
		}
	}

	protected static class FieldWatch {
		final boolean mOnUndoRedo;
		final Class<? extends DbObject> mClass;
		final Set<String> mFields;

		FieldWatch(boolean onUndoRedo, Class<? extends DbObject> c, Set<String> fields) {
			mOnUndoRedo = onUndoRedo;
			mClass = c;
			mFields = fields;
		}
	}

	protected static final List<WeakReference<DbTrigger>> sTriggers = new CopyOnWriteArrayList<>();

	protected final Consumer<Txn> mConsumer;
	protected final Supplier<Db> mDbSupplier;
	protected final List<ObjWatch> mObjWatches = new ArrayList<>();
	protected final List<FieldWatch> mFieldWatches = new ArrayList<>();
	protected boolean mActive = true;

	protected DbTrigger(Consumer<Txn> consumer, Supplier<Db> dbSupplier) {
		mConsumer = consumer;
		mDbSupplier = dbSupplier;
	}

	//! a trigger calling consumer for the Db dbSupplier gives (null: every Db)
	public static DbTrigger create(Consumer<Txn> consumer, Supplier<Db> dbSupplier) {
		DbTrigger t = new DbTrigger(consumer, dbSupplier);
		sTriggers.add(new WeakReference<>(t));
		return t;
	}

	//! watches objects of class c (and subclasses) for the events
	public DbTrigger objectChange(Class<? extends DbObject> c, ObjEvent... events) {
		EnumSet<ObjEvent> s = EnumSet.noneOf(ObjEvent.class);
		Collections.addAll(s, events);
		mObjWatches.add(new ObjWatch(c, s));
		return this;
	}

	//! watches the named fields of class c; onUndoRedo: also when such a change is undone or redone
	public DbTrigger fieldChange(boolean onUndoRedo, Class<? extends DbObject> c, String... fields) {
		Set<String> s = new HashSet<>();
		Collections.addAll(s, fields);
		mFieldWatches.add(new FieldWatch(onUndoRedo, c, s));
		return this;
	}

	public boolean getActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	//! called by DbHistory when a transaction ends, or after an undo or redo of one
	static void fire(Db db, DbHistory.Transaction t, boolean undoRedo) {
		for (WeakReference<DbTrigger> r : sTriggers) {
			DbTrigger trig = r.get();
			if (trig == null) {
				sTriggers.remove(r);
				continue;
			}
			trig.check(db, t, undoRedo);
		}
	}

	protected void check(Db db, DbHistory.Transaction t, boolean undoRedo) {
		if (!mActive || (mDbSupplier != null && mDbSupplier.get() != db))
			return;
		List<DbObject> hit = new ArrayList<>();
		for (DbHistory.ChangeEvent e : t.getEvents()) {
			DbObject o = matches(e, undoRedo);
			if (o != null && !hit.contains(o))
				hit.add(o);
		}
		if (!hit.isEmpty())
			mConsumer.accept(new Txn(db, t.getName(), undoRedo, hit));
	}

	protected DbObject matches(DbHistory.ChangeEvent e, boolean undoRedo) {
		DbObject o;
		ObjEvent type;
		if (e instanceof DbHistory.ObjectCreate) {
			o = ((DbHistory.ObjectCreate) e).mObj;
			type = ObjEvent.Add;
		} else if (e instanceof DbHistory.ObjectDelete) {
			o = ((DbHistory.ObjectDelete) e).mObj;
			type = ObjEvent.Del;
		} else if (e instanceof DbHistory.FieldChange) {
			DbHistory.FieldChange fc = (DbHistory.FieldChange) e;
			o = fc.mObj;
			type = ObjEvent.Mod;
			for (FieldWatch w : mFieldWatches)
				if (w.mClass.isInstance(o) && w.mFields.contains(fc.mField.getName()) && (!undoRedo || w.mOnUndoRedo))
					return o;
		} else {
			return null;
		}
		for (ObjWatch w : mObjWatches)
			if (w.mClass.isInstance(o) && w.mEvents.contains(type))
				return o;
		return null;
	}
}
