package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Attachment;
import com.velvevik.orbit.OrbitApp;

/**
 * Script commands for the external files (type + URI) attached to database objects. The owner is
 * named by its class name and key string in the current database.
 */
public class ExternalAttachment {

	private ExternalAttachment() {
	}

	protected static DbObject getOwner(String ownerClass, String ownerKey) {
		Db db = OrbitApp.getCurDb();
		if (db == null) {
			ALog.logError("There is no current database.");
			return null;
		}
		DbObject owner = db.get(ownerClass, ownerKey);
		if (owner == null) {
			ALog.logError("No %s '%s' in the current database.", ownerClass, ownerKey);
		}
		return owner;
	}

	/** Attaches the file; false when the owner is missing or it already has this attachment. */
	public static boolean add(String ownerClass, String ownerKey, String type, String uri) {
		DbObject owner = getOwner(ownerClass, ownerKey);
		if (owner == null) {
			return false;
		}
		if (Attachment.lookup(owner, type, uri) != null) {
			ALog.logWarn("%s '%s' already has the attachment '%s' (%s).", ownerClass, ownerKey, type, uri);
			return false;
		}
		Attachment.create(owner, type, uri);
		return true;
	}

	/** Removes the attachment; false when there is none. */
	public static boolean remove(String ownerClass, String ownerKey, String type, String uri) {
		DbObject owner = getOwner(ownerClass, ownerKey);
		Attachment a = owner == null ? null : Attachment.lookup(owner, type, uri);
		if (a == null) {
			ALog.logWarn("No attachment '%s' (%s) on %s '%s'.", type, uri, ownerClass, ownerKey);
			return false;
		}
		a.deleteFromDb();
		return true;
	}

	/** Opens the attached file with the desktop's program for it. */
	public static void show(String ownerClass, String ownerKey, String type, String uri) {
		DbObject owner = getOwner(ownerClass, ownerKey);
		Attachment a = owner == null ? null : Attachment.lookup(owner, type, uri);
		if (a == null) {
			ALog.logWarn("No attachment '%s' (%s) on %s '%s'.", type, uri, ownerClass, ownerKey);
			return;
		}
		a.open();
	}
}
