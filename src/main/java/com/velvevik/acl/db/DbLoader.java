package com.velvevik.acl.db;

//!
//! A loader fills a Db in bulk (file reader, importers). While it is active (Db.setActiveLoader)
//! objects are added before the objects they reference: a key field that still holds null is then
//! asked from the loader, so the added object gets a unique key until the reference is set.
//!
public interface DbLoader {

	//! stand-in for the value of key field keyField of dbo while it is still null, or null
	DbLoadingForeignKey getLoadingKeyVal(DbObject dbo, DbFieldDef keyField);

	//! stand-in for the value of key field keyField of dbo while its references are still pending
	//! (asked for an empty list), or null when none are pending
	default DbLoadingForeignKey getPendingKeyVal(DbObject dbo, DbFieldDef keyField) {
		return null;
	}

	//!
	//! A loader that also gives the ids of the objects it adds (the ids stored in the file).
	//!
	public interface DbIdProvider extends DbLoader {
		//! id for dbo, or null to let the Db choose one
		Long getDbId(DbObject dbo);
	}

	//!
	//! Placeholder for a reference key field that is not resolved yet.
	//!
	public interface DbLoadingForeignKey {
		//! the text used for the field in the key string
		String getKeyStr();
	}

	public static class StringForeignKey implements DbLoadingForeignKey {
		protected final String mKeyStr;

		public StringForeignKey(String keyStr) {
			mKeyStr = keyStr;
		}

		@Override
		public String getKeyStr() {
			return mKeyStr;
		}

		@Override
		public String toString() {
			return mKeyStr;
		}
	}
}
