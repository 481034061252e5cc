package com.velvevik.acl.db;

import com.velvevik.acl.ALog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

//!
//! The undo history of a Db. Every change (field set, object added, object removed) made while
//! history is enabled is recorded in the open transaction; a change made with no transaction open
//! becomes a transaction of its own. A transaction enters the history with its first change, so an
//! empty one leaves no trace. Transactions nest: only the outermost close ends the undo step.
//!
public class DbHistory {
	//! oldest transactions are dropped beyond this count
	public static final int MAX_SIZE = 1000;

	public interface Listener {
		void startUndoRedo(boolean isRedo);

		void endUndoRedo(boolean isRedo);

		//! newUndone: how many transactions at the end are now undone
		void positionChanged(int newUndone);

		//! a transaction was added at the end
		void historyAdded();

		//! count > 0: that many undone transactions were dropped from the end; count < 0: -count
		//! transactions were dropped from the start
		void historyRemoved(int count);
	}

	public static class ListenerAdapter implements Listener {
		@Override
		public void startUndoRedo(boolean isRedo) {
		}

		@Override
		public void endUndoRedo(boolean isRedo) {
		}

		@Override
		public void positionChanged(int newUndone) {
		}

		@Override
		public void historyAdded() {
		}

		@Override
		public void historyRemoved(int count) {
		}
	}

	//! one recorded change
	public abstract static class ChangeEvent {
		protected final Db mDb;

		protected ChangeEvent(Db db) {
			mDb = db;
		}

		public abstract void undo();

		public abstract void redo();
	}

	static class FieldChange extends ChangeEvent {
		final DbObject mObj;
		final DbFieldDef mField;
		final Object mOld;
		Object mNew;

		FieldChange(Db db, DbObject obj, DbFieldDef field, Object oldVal, Object newVal) {
			super(db);
			mObj = obj;
			mField = field;
			mOld = oldVal;
			mNew = newVal;
		}

		@Override
		public void undo() {
			mDb.setFieldValue(mObj, mField, mOld, false);
		}

		@Override
		public void redo() {
			mDb.setFieldValue(mObj, mField, mNew, false);
		}

		@Override
		public String toString() {
			return String.format("Set %s '%s' %s: '%s' -> '%s'", mObj.getTypeName(), mObj.getKeyStr(),
					mField.getName(), mField.valueToString(mOld), mField.valueToString(mNew));
		}
	}

	static class ObjectCreate extends ChangeEvent {
		final DbObject mObj;
		final DbClass mDbClass;

		ObjectCreate(Db db, DbObject obj) {
			super(db);
			mObj = obj;
			mDbClass = obj.getDbClass();
		}

		@Override
		public void undo() {
			mDb.unlinkWithEvents(mObj);
		}

		@Override
		public void redo() {
			mDb.relink(mObj, mDbClass);
		}

		@Override
		public String toString() {
			return String.format("Create %s '%s'", mDbClass.getName(), mObj.getKeyStr());
		}
	}

	static class ObjectDelete extends ChangeEvent {
		final DbObject mObj;
		final DbClass mDbClass;

		ObjectDelete(Db db, DbObject obj, DbClass dbc) {
			super(db);
			mObj = obj;
			mDbClass = dbc;
		}

		@Override
		public void undo() {
			mDb.relink(mObj, mDbClass);
		}

		@Override
		public void redo() {
			mDb.unlinkWithEvents(mObj);
		}

		@Override
		public String toString() {
			return String.format("Delete %s '%s'", mDbClass.getName(), mObj.getKeyStr());
		}
	}

	//! a group of changes undone and redone together
	public static class Transaction {
		protected final String mName;
		protected final List<ChangeEvent> mEvents = new ArrayList<>();
		protected boolean mClosed;
		//! last field change per object and field, for compressed recording
		protected Map<List<Object>, FieldChange> mLastChange;

		public Transaction(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		public boolean getClosed() {
			return mClosed;
		}

		public int getEventCount() {
			return mEvents.size();
		}

		public List<ChangeEvent> getEvents() {
			return Collections.unmodifiableList(mEvents);
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	//!
	//! A handle on the open transaction; close() ends it (the outermost close ends the undo step),
	//! cancel() undoes what was changed since this handle was opened.
	//!
	public class DbTransaction implements AutoCloseable {
		protected final String mName;
		protected final int mStartIndex;
		protected final Transaction mStartTransaction;
		protected boolean mClosed;

		protected DbTransaction(String name) {
			mName = name;
			mStartTransaction = mCurrent;
			mStartIndex = (mCurrent == null) ? 0 : mCurrent.mEvents.size();
		}

		public String getName() {
			return mName;
		}

		public DbHistory getHistory() {
			return DbHistory.this;
		}

		@Override
		public void close() {
			if (mClosed)
				return;
			mClosed = true;
			closeLevel(this);
		}

		//! undoes the changes made since this transaction was opened, and closes it
		public void cancel() {
			if (mClosed)
				return;
			Transaction t = mCurrent;
			if (t != null) {
				int start = (t == mStartTransaction) ? mStartIndex : 0;
				boolean was = mInUndoRedo;
				mInUndoRedo = true;
				try {
					for (int i = t.mEvents.size() - 1; i >= start; i--)
						t.mEvents.remove(i).undo();
				} finally {
					mInUndoRedo = was;
				}
				t.mLastChange = null;
			}
			close();
		}
	}

	protected final Db mDb;
	protected final List<Transaction> mHistory = new ArrayList<>();
	protected int mUndone;
	//! the open (outermost) transaction, null when none
	protected Transaction mCurrent;
	protected int mDepth;
	protected boolean mInUndoRedo;
	protected boolean mCompressEvents;
	protected final Deque<DbTransaction> mCoalesce = new ArrayDeque<>();
	protected final List<Listener> mListeners = new CopyOnWriteArrayList<>();

	public DbHistory(Db db) {
		mDb = db;
	}

	public Db getDb() {
		return mDb;
	}

	//! opens a (possibly nested) transaction on db; the name is the undo step's name
	public static DbTransaction newDbTransaction(Db db, Object name) {
		if (db == null) {
			ALog.logWarn("Transaction '%s' without a database.", name);
			return new DbHistory(null).newDbTransaction(name);
		}
		return db.getHistory().newDbTransaction(name);
	}

	public DbTransaction newDbTransaction(Object name) {
		String n = String.valueOf(name);
		if (mDepth == 0)
			mCurrent = new Transaction(n);
		mDepth++;
		return new DbTransaction(n);
	}

	protected void closeLevel(DbTransaction t) {
		if (mDepth == 0)
			return;
		mDepth--;
		if (mDepth > 0)
			return;
		Transaction cur = mCurrent;
		mCurrent = null;
		if (cur == null)
			return;
		cur.mClosed = true;
		cur.mLastChange = null;
		if (cur.mEvents.isEmpty() && !mHistory.isEmpty() && mHistory.get(mHistory.size() - 1) == cur) {
			mHistory.remove(mHistory.size() - 1);
			fireRemoved(1);
		} else if (!cur.mEvents.isEmpty()) {
			firePosition();
			fireTriggers(cur, false);
		}
	}

	//! adds a change to the open transaction (or to a transaction of its own)
	void record(ChangeEvent e) {
		if (mInUndoRedo || mDb == null || !mDb.getHistoryEnabled())
			return;
		boolean own = (mCurrent == null);
		DbTransaction auto = own ? newDbTransaction(e.toString()) : null;
		try {
			Transaction t = mCurrent;
			if (t.mEvents.isEmpty())
				enter(t);
			if (mCompressEvents && e instanceof FieldChange) {
				FieldChange fc = (FieldChange) e;
				List<Object> k = List.of(new IdKey(fc.mObj), fc.mField);
				if (t.mLastChange == null)
					t.mLastChange = new HashMap<>();
				FieldChange prev = t.mLastChange.get(k);
				if (prev != null && !t.mEvents.isEmpty() && t.mEvents.get(t.mEvents.size() - 1) == prev) {
					prev.mNew = fc.mNew;
					return;
				}
				t.mLastChange.put(k, fc);
			}
			t.mEvents.add(e);
		} finally {
			if (auto != null)
				auto.close();
		}
	}

	//! identity key of an object for the compression map
	protected static final class IdKey {
		final Object mObj;

		IdKey(Object o) {
			mObj = o;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof IdKey) && ((IdKey) o).mObj == mObj;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(mObj);
		}
	}

	//! puts the transaction into the history, dropping what was undone
	protected void enter(Transaction t) {
		if (mHistory.contains(t))
			return;
		if (mUndone > 0) {
			int n = mUndone;
			mHistory.subList(mHistory.size() - n, mHistory.size()).clear();
			mUndone = 0;
			fireRemoved(n);
		}
		mHistory.add(t);
		for (Listener l : mListeners)
			l.historyAdded();
		if (mHistory.size() > MAX_SIZE) {
			int n = mHistory.size() - MAX_SIZE;
			mHistory.subList(0, n).clear();
			fireRemoved(-n);
		}
	}

	public boolean canUndo() {
		return !mInUndoRedo && !openWithChanges() && mHistory.size() - mUndone > 0;
	}

	public boolean canRedo() {
		return !mInUndoRedo && !openWithChanges() && mUndone > 0;
	}

	protected boolean openWithChanges() {
		return mCurrent != null && !mCurrent.mEvents.isEmpty();
	}

	//! undoes the last transaction; false when there is none (or a transaction with changes is open)
	public boolean undo() {
		if (!canUndo()) {
			if (openWithChanges())
				ALog.logWarn("Cannot undo while transaction '%s' is open.", mCurrent.getName());
			return false;
		}
		Transaction t = mHistory.get(mHistory.size() - mUndone - 1);
		for (Listener l : mListeners)
			l.startUndoRedo(false);
		mInUndoRedo = true;
		try {
			for (int i = t.mEvents.size() - 1; i >= 0; i--)
				t.mEvents.get(i).undo();
		} finally {
			mInUndoRedo = false;
			mUndone++;
			mDb.setDirty(true);
			for (Listener l : mListeners)
				l.endUndoRedo(false);
			firePosition();
		}
		fireTriggers(t, true);
		return true;
	}

	public boolean redo() {
		if (!canRedo())
			return false;
		Transaction t = mHistory.get(mHistory.size() - mUndone);
		for (Listener l : mListeners)
			l.startUndoRedo(true);
		mInUndoRedo = true;
		try {
			for (ChangeEvent e : t.mEvents)
				e.redo();
		} finally {
			mInUndoRedo = false;
			mUndone--;
			mDb.setDirty(true);
			for (Listener l : mListeners)
				l.endUndoRedo(true);
			firePosition();
		}
		fireTriggers(t, true);
		return true;
	}

	public boolean isInUndoRedo() {
		return mInUndoRedo;
	}

	public String getNextUndoName() {
		return (mHistory.size() - mUndone > 0) ? mHistory.get(mHistory.size() - mUndone - 1).getName() : null;
	}

	public String getNextRedoName() {
		return (mUndone > 0) ? mHistory.get(mHistory.size() - mUndone).getName() : null;
	}

	//! name of the open transaction, null when none is open
	public String getCurTransactionName() {
		return mCurrent == null ? null : mCurrent.getName();
	}

	public List<Transaction> getHistory() {
		return Collections.unmodifiableList(mHistory);
	}

	public int getSize() {
		return mHistory.size();
	}

	//! number of undone transactions at the end of the history
	public int getUndone() {
		return mUndone;
	}

	//! forgets the whole history (the open transaction, if any, stays open)
	public void reset() {
		int n = mHistory.size();
		mHistory.clear();
		mUndone = 0;
		if (mCurrent != null)
			mCurrent.mEvents.clear();
		if (n > 0)
			fireRemoved(-n);
		firePosition();
	}

	//! when on, repeated sets of one field in a transaction are kept as one change
	public void setCompressEvents(boolean compress) {
		mCompressEvents = compress;
	}

	public boolean getCompressEvents() {
		return mCompressEvents;
	}

	//! opens a transaction that groups the following commands until endTransactionCoalesce
	public void startTransactionCoalesce(String name) {
		mCoalesce.push(newDbTransaction(name));
	}

	public void endTransactionCoalesce() {
		if (mCoalesce.isEmpty()) {
			ALog.logWarn("endTransactionCoalesce without startTransactionCoalesce.");
			return;
		}
		mCoalesce.pop().close();
	}

	public boolean inTransactionCoalesce() {
		return !mCoalesce.isEmpty();
	}

	public void addListener(Listener l) {
		mListeners.add(l);
	}

	public void removeListener(Listener l) {
		mListeners.remove(l);
	}

	protected void fireTriggers(Transaction t, boolean undoRedo) {
		try {
			DbTrigger.fire(mDb, t, undoRedo);
		} catch (RuntimeException e) {
			ALog.logError(e, "Db trigger failed after '%s'.", t.getName());
		}
	}

	protected void fireRemoved(int count) {
		for (Listener l : mListeners)
			l.historyRemoved(count);
	}

	protected void firePosition() {
		for (Listener l : mListeners)
			l.positionChanged(mUndone);
	}
}
