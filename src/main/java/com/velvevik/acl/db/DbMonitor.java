package com.velvevik.acl.db;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The plumbing of the run-time monitors: each database created or loaded after start() is handed
 * to watch() once, and setActive(false) switches the monitor off while a tool does the work itself.
 */
public abstract class DbMonitor {
	protected final Map<Db, Boolean> mDbs = new WeakHashMap<>();
	protected boolean mActive = true;

	//! watches every database created or loaded from now on
	protected void start() {
		Db.addDbListener(new Db.DbListenerAdapter() {
			@Override
			public void dbCreated(Db db) {
				listen(db);
			}

			@Override
			public void dbLoaded(Db db) {
				listen(db);
			}
		});
	}

	protected synchronized void listen(Db db) {
		if (mDbs.put(db, true) == null)
			watch(db);
	}

	//! adds the monitor's listeners to db
	protected abstract void watch(Db db);

	public void setActive(boolean b) {
		mActive = b;
	}

	public boolean isActive() {
		return mActive;
	}

	//! whether changes to db are left alone: the monitor is off, or undo/redo restores them itself
	protected boolean skip(Db db) {
		return !mActive || db.getHistory().isInUndoRedo();
	}
}
