package com.velvevik.acl.db;

import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//!
//! The references read from a file before the objects they point to exist: per referring object
//! and field, the file ids of the referenced objects. They are resolved when the whole file is
//! read.
//!
public class DeferredRelationSet {

	//! the pending references of one field of one object
	public static class CompressedDeferredRelation {
		protected final DbObject mReferrer;
		protected final DbFieldDef mField;
		protected final TLongArrayList mForeignIds = new TLongArrayList(1);

		public CompressedDeferredRelation(DbObject referrer, DbFieldDef field) {
			mReferrer = referrer;
			mField = field;
		}

		public DbObject getReferrer() {
			return mReferrer;
		}

		public DbFieldDef getField() {
			return mField;
		}

		public TLongArrayList getForeignIds() {
			return mForeignIds;
		}

		public long getFirstForeignId() {
			return mForeignIds.isEmpty() ? 0 : mForeignIds.get(0);
		}
	}

	protected final Map<DbObject, LinkedHashMap<DbFieldDef, CompressedDeferredRelation>> mByObj =
			new IdentityHashMap<>();
	protected final List<CompressedDeferredRelation> mAll = new ArrayList<>();

	public void add(DbObject referrer, DbFieldDef field, long foreignId) {
		LinkedHashMap<DbFieldDef, CompressedDeferredRelation> m =
				mByObj.computeIfAbsent(referrer, k -> new LinkedHashMap<>());
		CompressedDeferredRelation dr = m.get(field);
		if (dr == null) {
			dr = new CompressedDeferredRelation(referrer, field);
			m.put(field, dr);
			mAll.add(dr);
		}
		dr.mForeignIds.add(foreignId);
	}

	//! the file ids the field of referrer points to, empty when none is pending
	public TLongArrayList getForeignIdValues(DbObject referrer, DbFieldDef field) {
		Map<DbFieldDef, CompressedDeferredRelation> m = mByObj.get(referrer);
		CompressedDeferredRelation dr = (m == null) ? null : m.get(field);
		return dr == null ? new TLongArrayList() : dr.mForeignIds;
	}

	//! the pending references in reading order
	public List<CompressedDeferredRelation> getAll() {
		return new ArrayList<>(mAll);
	}

	public int size() {
		return mAll.size();
	}

	public void clear() {
		mByObj.clear();
		mAll.clear();
	}
}
