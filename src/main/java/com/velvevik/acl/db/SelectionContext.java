package com.velvevik.acl.db;

import com.velvevik.acl.db.std.Substrate;

//!
//! What a selector searches: the Db, optionally one substrate only, and whether net filters also
//! match the nets mapped (connected) to a net.
//!
public class SelectionContext {
	protected final Db mDb;
	protected Substrate mSubstrate;
	protected boolean mNetFiltersMatchMapped;

	protected SelectionContext(Db db) {
		mDb = db;
	}

	public static SelectionContext create(Db db) {
		return new SelectionContext(db);
	}

	public Db getDb() {
		return mDb;
	}

	//! true while the Db is open
	public boolean isValid() {
		return mDb != null && !mDb.closed();
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	//! limits the search to one substrate; null: all
	public void setSubstrate(Substrate substrate) {
		mSubstrate = substrate;
	}

	public boolean getNetFiltersMatchMapped() {
		return mNetFiltersMatchMapped;
	}

	public void setNetFiltersMatchMapped(boolean b) {
		mNetFiltersMatchMapped = b;
	}
}
