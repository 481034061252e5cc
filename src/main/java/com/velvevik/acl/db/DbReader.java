package com.velvevik.acl.db;

import com.velvevik.acl.ALog;
import com.velvevik.acl.xml.AXSaxUtil;

import gnu.trove.list.array.TLongArrayList;

import java.io.BufferedInputStream;
import java.io.CharArrayWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//!
//! Reads a design file into a Db. The file is a ZIP holding "db.xml", or that XML itself:
//! <pre>
//! &lt;Db version="M.m" [scope.Class="key" ...] [du.dbuPerMicron="n"]&gt;
//!   &lt;Device id="12" name="U1" parent="7" template="5" loc="..."&gt;       one element per object,
//!     &lt;f n="notes"&gt;long text&lt;/f&gt;                                named after its DbClass
//!     &lt;soft n="tech.x" t="java.lang.Long"&gt;5&lt;/soft&gt;
//!   &lt;/Device&gt;
//! &lt;/Db&gt;
//! </pre>
//! "id" is the object's id in the file (the writer gives getDbObjId(), which the reader keeps). Every persisted hard field is an attribute holding its
//! string form (DbFieldDef.valueToString), or an &lt;f n=".."&gt; child for CData fields; a
//! reference holds the file id of the referenced object (a collection: the ids separated by
//! spaces); null values are left out. Soft values are &lt;soft n=".." t="value class"&gt; children
//! ("ref" attribute instead of text for a DbObject). References are resolved after the whole file
//! is read (deferredRelate), with the reader as the Db's active loader meanwhile.
//!
public class DbReader implements DbLoader.DbIdProvider {
	public static final String ZIP_ENTRY = "db.xml";
	public static final String ROOT = "Db";

	public interface StatusListener {
		void status(String desc);

		void status(float percent);
	}

	//!
	//! Handles the element of one object: onStart creates the object and reads its attributes;
	//! a subclass may skip an element by leaving mCurDbClass null.
	//!
	public class DbClassElementHandler extends AXSaxUtil.ElementHandler {
		protected DbClass mCurDbClass;
		protected DbObject mCurObj;
		protected long mCurId;

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			mCurDbClass = mDb.getDbClass(localName);
			if (mCurDbClass == null) {
				ALog.logWarn("Unknown class '%s' in '%s', skipped.", localName, mFilePath);
				return;
			}
			mCurObj = mCurDbClass.createInstance();
			String id = attr.getValue("id");
			mCurId = (id == null) ? 0 : Long.parseLong(id.trim());
			for (int i = 0; i < attr.getLength(); i++) {
				String n = attr.getQName(i);
				if (n.equals("id"))
					continue;
				DbFieldDef fd = mCurDbClass.getField(n);
				if (fd == null)
					fd = mCurDbClass.addSoftField(n, String.class);
				readValue(mCurObj, fd, attr.getValue(i));
			}
		}

		//! a child element: &lt;f n=".."&gt;text&lt;/f&gt; or &lt;soft n=".." t=".." [ref=".."]&gt;text&lt;/soft&gt;
		public void onChild(String name, Attributes attr, String text) {
			if (mCurObj == null)
				return;
			String n = attr.getValue("n");
			if (n == null)
				return;
			DbFieldDef fd = mCurDbClass.getField(n);
			if (name.equals("soft") && fd == null) {
				Class<?> t = String.class;
				String tn = attr.getValue("t");
				if (tn != null) {
					try {
						t = Class.forName(tn);
					} catch (ClassNotFoundException e) {
						ALog.logWarn("Unknown type '%s' of soft field '%s', read as text.", tn, n);
					}
				}
				fd = mCurDbClass.addSoftField(n, t);
			} else if (fd == null) {
				fd = mCurDbClass.addSoftField(n, String.class);
			}
			String ref = attr.getValue("ref");
			readValue(mCurObj, fd, ref != null ? ref : text);
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			if (mCurObj == null)
				return;
			DbObject o = mCurObj;
			mCurObj = null;
			// shouldImport is asked by addDbObject (OrbitDbReaderImport: after the Design is mapped)
			putSynthId(mCurId, o);
			mCurIdForAdd = mCurId;
			try {
				// the file id stands for the object addDbObject gives back (an existing one it was merged into)
				DbObject added = addDbObject(o);
				if (added == null)
					mSynthId2DbObj.remove(mCurId);
				else if (added != o)
					putSynthId(mCurId, added);
			} catch (RuntimeException e) {
				mSynthId2DbObj.remove(mCurId);
				ALog.logError(e, "Cannot add %s (id %d) from '%s'.", mCurDbClass.getName(), mCurId, mFilePath);
			} finally {
				mCurIdForAdd = null;
			}
		}
	}

	protected final Db mDb;
	protected String mFilePath;
	protected Db.Version mReadDbVersion;
	protected final Map<Long, DbObject> mSynthId2DbObj = new HashMap<>();
	protected final DeferredRelationSet mDeferredRelations = new DeferredRelationSet();
	protected final List<StatusListener> mStatusListeners = new CopyOnWriteArrayList<>();
	protected DbClassElementHandler mClassHandler;
	protected Long mCurIdForAdd;
	protected String mAbortMsg;
	protected long mObjCount;

	public DbReader(Db db) {
		mDb = db;
	}

	public Db getDb() {
		return mDb;
	}

	//! the version attribute of the file read last, null before
	public Db.Version getReadDbVersion() {
		return mReadDbVersion;
	}

	public void addStatusListener(StatusListener l) {
		mStatusListeners.add(l);
	}

	public void removeStatusListener(StatusListener l) {
		mStatusListeners.remove(l);
	}

	protected void status(String desc) {
		for (StatusListener l : mStatusListeners)
			l.status(desc);
	}

	protected void status(float percent) {
		for (StatusListener l : mStatusListeners)
			l.status(percent);
	}

	public DbClassElementHandler createDbClassElementHandler() {
		return new DbClassElementHandler();
	}

	//! reads the file (ZIP or XML) into the Db; false (errors logged) when it fails
	public boolean read(String path) {
		mFilePath = path;
		if (path == null) {
			ALog.logError("No file to read.");
			return false;
		}
		try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
			return read(is);
		} catch (IOException e) {
			ALog.logError(e, "Cannot read '%s'.", path);
			return false;
		}
	}

	public boolean read(InputStream in) {
		InputStream is = in.markSupported() ? in : new BufferedInputStream(in);
		mDb.setActiveLoader(this);
		boolean hist = mDb.getHistoryEnabled();
		boolean lis = mDb.getListenersEnabled();
		mDb.setHistoryEnabled(false);
		mDb.setListenersEnabled(false);
		boolean ok = false;
		try {
			status(String.format("Reading '%s'...", mFilePath == null ? "design" : mFilePath));
			InputStream xml = openXml(is);
			if (xml == null)
				return false;
			mClassHandler = createDbClassElementHandler();
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setNamespaceAware(false);
			f.newSAXParser().parse(xml, new Handler());
			if (mAbortMsg != null) {
				ALog.logError("%s", mAbortMsg);
				return false;
			}
			status("Resolving references...");
			processDeferredRelations();
			ok = complete();
		} catch (AbortException e) {
			ALog.logError("%s", mAbortMsg);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			ALog.logError(e, "Error reading '%s'.", mFilePath);
		} finally {
			mDb.setActiveLoader(null);
			mDb.setHistoryEnabled(hist);
			mDb.setListenersEnabled(lis);
			status(-1.0f);
			status((String) null);
		}
		if (ok) {
			mDb.getHistory().reset();
			mDb.setDirty(false);
			mDb.fireDbLoaded();
		}
		return ok;
	}

	//! the XML stream: the "db.xml" entry of a ZIP, or the stream itself
	protected InputStream openXml(InputStream is) throws IOException {
		is.mark(4);
		int b0 = is.read();
		int b1 = is.read();
		is.reset();
		if (b0 != 'P' || b1 != 'K')
			return is;
		ZipInputStream zis = new ZipInputStream(is);
		for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
			if (e.getName().equals(ZIP_ENTRY) || e.getName().endsWith("/" + ZIP_ENTRY))
				return zis;
		ALog.logError("'%s' holds no %s.", mFilePath, ZIP_ENTRY);
		return null;
	}

	protected static class AbortException extends SAXException {
		AbortException(String msg) {
			super(msg);
		}
	}

	//! stops reading with an error message (from startDbElement or a handler)
	protected void abort(String msg) {
		mAbortMsg = msg;
	}

	//! the root element: reads the version; subclasses handle scope and units and may abort
	protected void startDbElement(Attributes attr) {
		String v = attr.getValue("version");
		mReadDbVersion = Db.Version.parse(v);
		if (v != null && mReadDbVersion == null)
			ALog.logWarn("Invalid version '%s' in '%s'.", v, mFilePath);
	}

	//! reads one value (string form) into a field; references are deferred
	protected void readValue(DbObject obj, DbFieldDef fd, String val) {
		if (val == null)
			return;
		if (fd.isReference()) {
			for (String s : val.trim().split("\\s+")) {
				if (s.isEmpty())
					continue;
				try {
					addDeferredRelation(obj, fd, Long.parseLong(s));
				} catch (NumberFormatException e) {
					ALog.logWarn("Invalid reference '%s' in field '%s' of %s.", s, fd.getName(), fd.getDeclaringDbClass());
				}
			}
			return;
		}
		setField(obj, fd, val);
	}

	protected void putSynthId(long id, DbObject dbobj) {
		mSynthId2DbObj.put(id, dbobj);
	}

	//! the object read with file id id (or mapped to it), or null
	protected DbObject getSynthObjFromId(long id) {
		return mSynthId2DbObj.get(id);
	}

	//! true when a read object is to be kept
	protected boolean shouldImport(DbObject dbobj) {
		return true;
	}

	//! adds a read object to the Db
	protected DbObject addDbObject(DbObject dbo) {
		mObjCount++;
		if (mObjCount % 10000 == 0)
			status(String.format("Read %d objects...", mObjCount));
		return mDb.add(dbo);
	}

	//! sets a field from its string form (before the object is added)
	protected boolean setField(DbObject dbobj, DbFieldDef dbfd, String val) {
		Object v;
		try {
			v = dbfd.valueFromString(val, mDb);
		} catch (RuntimeException e) {
			ALog.logWarn("Invalid value '%s' for field '%s' of %s in '%s'.", val, dbfd.getName(),
					dbfd.getDeclaringDbClass(), mFilePath);
			return false;
		}
		return setFieldVal(dbobj, dbfd, v);
	}

	protected boolean setFieldVal(DbObject dbobj, DbFieldDef dbfd, Object val) {
		return dbobj.setValue(dbfd.getName(), val);
	}

	protected void addDeferredRelation(DbObject referrer, DbFieldDef field, long foreignId) {
		mDeferredRelations.add(referrer, field, foreignId);
	}

	//! work after the references are resolved, while the reader is still the loader; false fails the read
	protected boolean complete() {
		return true;
	}

	protected void processDeferredRelations() {
		for (DeferredRelationSet.CompressedDeferredRelation dr : mDeferredRelations.getAll())
			processDeferredRelation(dr);
	}

	protected void processDeferredRelation(DeferredRelationSet.CompressedDeferredRelation dr) {
		DbObject referrer = dr.getReferrer();
		if (referrer.getDb() != mDb)
			return;
		DbFieldDef fd = dr.getField();
		TLongArrayList ids = dr.getForeignIds();
		if (fd.getIsMulti()) {
			List<DbObject> objs = new ArrayList<>();
			for (int i = 0; i < ids.size(); i++) {
				DbObject o = getSynthObjFromId(ids.get(i));
				if (o != null)
					objs.add(o);
				else
					ALog.logWarn("%s '%s' field '%s' refers to missing id %d.", referrer.getTypeName(),
							referrer.getKeyStr(), fd.getName(), ids.get(i));
			}
			setFieldVal(referrer, fd, objs);
			return;
		}
		DbObject related = getSynthObjFromId(dr.getFirstForeignId());
		if (related == null) {
			ALog.logWarn("%s '%s' field '%s' refers to missing id %d.", referrer.getTypeName(), referrer.getKeyStr(),
					fd.getName(), dr.getFirstForeignId());
			return;
		}
		if (fd.getRelation() != null)
			deferredRelate(fd.getRelation(), referrer, related);
		else
			setFieldVal(referrer, fd, related);
	}

	//! sets the reference of referrer through the relation rd
	protected void deferredRelate(DbRelationDef rd, DbObject referrer, DbObject relatedObj) {
		rd.relate(referrer, relatedObj);
	}

	// ------------------------------------------------------------------ loader

	@Override
	public DbLoader.DbLoadingForeignKey getLoadingKeyVal(DbObject dbo, DbFieldDef keyField) {
		DbLoader.DbLoadingForeignKey k = getPendingKeyVal(dbo, keyField);
		return k != null ? k : new DbLoader.StringForeignKey(String.format("[null:%d]", dbo.getDbObjId()));
	}

	//! "[id:a,b,..]": all the file ids still pending for the field
	@Override
	public DbLoader.DbLoadingForeignKey getPendingKeyVal(DbObject dbo, DbFieldDef keyField) {
		TLongArrayList ids = mDeferredRelations.getForeignIdValues(dbo, keyField);
		if (ids == null || ids.isEmpty())
			return null;
		StringBuilder sb = new StringBuilder("[id:");
		for (int i = 0; i < ids.size(); i++)
			sb.append(i > 0 ? "," : "").append(ids.get(i));
		return new DbLoader.StringForeignKey(sb.append(']').toString());
	}

	@Override
	public Long getDbId(DbObject dbo) {
		return mCurIdForAdd;
	}

	// ------------------------------------------------------------------ SAX

	protected class Handler extends DefaultHandler {
		protected int mDepth;
		protected String mChildName;
		protected Attributes mChildAttr;
		protected StringBuilder mText;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attr) throws SAXException {
			if (mAbortMsg != null)
				throw new AbortException(mAbortMsg);
			mDepth++;
			String name = qName.isEmpty() ? localName : qName;
			if (mDepth == 1) {
				if (!name.equals(ROOT)) {
					abort(String.format("'%s' is not a design file (root element '%s').", mFilePath, name));
					throw new AbortException(mAbortMsg);
				}
				startDbElement(attr);
				if (mAbortMsg != null)
					throw new AbortException(mAbortMsg);
			} else if (mDepth == 2) {
				mClassHandler.mCurDbClass = null;
				mClassHandler.mCurObj = null;
				mClassHandler.onStart(uri, name, name, attr);
			} else if (mDepth == 3) {
				mChildName = name;
				mChildAttr = new org.xml.sax.helpers.AttributesImpl(attr);
				mText = new StringBuilder();
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (mDepth == 3 && mText != null)
				mText.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String name = qName.isEmpty() ? localName : qName;
			if (mDepth == 3) {
				mClassHandler.onChild(mChildName, mChildAttr, mText.toString());
				mText = null;
			} else if (mDepth == 2) {
				mClassHandler.onEnd(uri, name, name, null);
			}
			mDepth--;
			if (mAbortMsg != null)
				throw new AbortException(mAbortMsg);
		}
	}
}
