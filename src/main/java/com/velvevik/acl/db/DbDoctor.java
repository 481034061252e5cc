package com.velvevik.acl.db;

import java.util.ArrayList;

//!
//! Repairs of the derived data of a Db.
//!
public class DbDoctor {

	//!
	//! Rebuilds the key-string and relation indexes from the field values and lets every object
	//! drop its own caches (DbObject.resetCache).
	//!
	public static void resetCache(Db db) {
		if (db == null)
			return;
		for (DbRelationDef r : db.getRelationList())
			r.mRight2Left.clear();
		for (DbClass dbc : new ArrayList<>(db.mClasses.values()))
			for (DbObject o : dbc.mInstances)
				o.mKeyStr = null;
		for (DbClass dbc : new ArrayList<>(db.mClasses.values())) {
			dbc.mKeyIndex.clear();
			for (DbObject o : dbc.mInstances) {
				o.mKeyStr = dbc.computeKeyStr(o, null, null);
				if (dbc.hasKeyFields())
					dbc.mKeyIndex.put(o.mKeyStr, o);
				for (DbRelationDef r : dbc.mRelations)
					for (DbObject right : DbRelationDef.asObjects(r.getFieldL().getRaw(o)))
						r.mRight2Left.computeIfAbsent(right, k -> new java.util.LinkedHashSet<>()).add(o);
			}
		}
		for (DbClass dbc : new ArrayList<>(db.mClasses.values()))
			for (DbObject o : new ArrayList<>(dbc.mInstances))
				o.resetCache();
	}
}
