package com.velvevik.acl.db.std;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;

/**
 * An external file attached to a database object (a data sheet, a drawing ...), of a user given
 * type. Deleted with its owner.
 */
public class Attachment extends DbObject {

	@DbFieldDef.Hard(owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard
	protected String mType;
	@DbFieldDef.Hard
	protected String mUri;

	protected Attachment() {
	}

	public Attachment(DbObject owner, String type, String uri) {
		mOwner = owner;
		mType = type;
		mUri = uri;
	}

	public static Attachment create(DbObject owner, String type, String uri) {
		return owner.getDb().add(new Attachment(owner, type, uri));
	}

	/** The attachments of owner. */
	public static IterableIterator<Attachment> getAttachments(DbObject owner) {
		if (owner == null) {
			return AIterableItr.itr(java.util.Collections.<Attachment>emptyIterator());
		}
		return owner.getRelated("Attachment-owner", Attachment.class);
	}

	/** The attachment of owner with this type and URI, or null. */
	public static Attachment lookup(DbObject owner, String type, String uri) {
		for (Attachment a : getAttachments(owner)) {
			if (java.util.Objects.equals(a.mType, type) && java.util.Objects.equals(a.mUri, uri)) {
				return a;
			}
		}
		return null;
	}

	public DbObject getOwner() {
		return mOwner;
	}

	public String getType() {
		return mType;
	}

	/** The file's URI, null when none is set or it does not parse. */
	public URI getURI() {
		if (mUri == null || mUri.isEmpty()) {
			return null;
		}
		try {
			return new URI(mUri);
		} catch (URISyntaxException e) {
			ALog.logWarn("Attachment '%s' has an invalid URI '%s'.", mType, mUri);
			return null;
		}
	}

	/** Opens the attached file with the desktop's program for it. */
	public void open() {
		URI uri = getURI();
		if (uri == null) {
			return;
		}
		try {
			Desktop.getDesktop().browse(uri);
		} catch (Exception e) {
			ALog.logError(e, "Unable to open attachment '%s'.", uri);
		}
	}
}
