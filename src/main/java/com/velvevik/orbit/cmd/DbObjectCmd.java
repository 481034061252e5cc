package com.velvevik.orbit.cmd;

import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;

/**
 * Commands on the selected database objects of any class.
 */
public class DbObjectCmd {

	private DbObjectCmd() {}

	/**
	 * Deletes every selected object of db; the number deleted.
	 */
	public static int deleteSelected(Db db) {
		return deleteSelected(db, DbObject.class);
	}

	/**
	 * Deletes the selected objects of db that are of class c (or a subclass); the number deleted.
	 * An object already deleted with an owner deleted before it is skipped.
	 */
	public static int deleteSelected(Db db, Class<? extends DbObject> c) {
		if (db == null) {
			return 0;
		}
		Selection sel = Selection.getCurrentSelectionForDb(db);
		List<? extends DbObject> objs = AUtil.arrayList(sel.get(c));
		int n = 0;
		for (DbObject o : objs) {
			if (o.getDb() == null) {
				continue;
			}
			o.deleteFromDb();
			n++;
		}
		sel.removeDeleted();
		ALog.logInfo("Deleted %d selected %s object(s).", n, c.getSimpleName());
		return n;
	}
}
