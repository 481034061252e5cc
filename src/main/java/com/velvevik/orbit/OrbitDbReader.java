package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbReader;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an Orbit design file (.oio) into a Db: checks the file's database version against
 * {@link OrbitApp#DBVERSION} and converts files of older versions, reads the scope of a partial
 * file (one DeviceTemplate or Device) and keeps the version read per Db.
 */
public class OrbitDbReader extends DbReader {
	/** The version this build reads and writes. */
	public static final Db.Version DBVERSION = OrbitApp.DBVERSION;
	/** Files up to this version have no bounds on their DeviceTemplates. */
	public static final Db.Version DBVERSION_DOT20 = new Db.Version(0, 20);

	public static final String SCOPE_PREFIX = "scope.";
	public static final String DU_PREFIX = "du.";

	/**
	 * The scope of a file: the class of the single item it holds ("DeviceTemplate", "Device"), or
	 * null for a whole design, and every scope attribute without its prefix.
	 */
	public static class Scope {
		protected final String mScope;
		protected final Map<String, String> mProps;

		public Scope(String scope, Map<String, String> props) {
			mScope = scope;
			mProps = props;
		}

		public String getScope() {
			return mScope;
		}

		public Map<String, String> getProps() {
			return mProps;
		}
	}

	/**
	 * The conversions a file of an older version goes through, in version order; each runs on the
	 * Db once the file is read and its references are resolved.
	 */
	public static class ConversionChain {
		protected final List<String> mDescs = new ArrayList<>();
		protected final List<Consumer<Db>> mSteps = new ArrayList<>();

		public ConversionChain add(String desc, Consumer<Db> step) {
			mDescs.add(desc);
			mSteps.add(step);
			return this;
		}

		public boolean isEmpty() {
			return mSteps.isEmpty();
		}

		public void convert(Db db) {
			for (int i = 0; i < mSteps.size(); i++) {
				ALog.logInfo("Converting database: %s.", mDescs.get(i));
				mSteps.get(i).accept(db);
			}
		}
	}

	/** Handler that also tells the reader the class of the element being read. */
	public class DbClassElementHandler extends DbReader.DbClassElementHandler {
		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			OrbitDbReader.this.mCurDbClass = mCurDbClass;
		}
	}

	protected static final Map<Db, Db.Version> sLastReadVersion = Collections.synchronizedMap(new WeakHashMap<>());

	protected final boolean mNewDb;
	protected boolean mConvertOld;
	protected DbClass mCurDbClass;
	protected ConversionChain mConversionChain;

	/**
	 * @param db the Db to read into
	 * @param newDb true when db is empty and takes the whole file; false when the file is read
	 *            into a Db that already holds a design (the file's Design is then the existing one)
	 */
	public OrbitDbReader(Db db, boolean newDb) {
		super(db);
		mNewDb = newDb;
	}

	/** The version of the file read last into db, or null. */
	public static Db.Version getLastReadVersion(Db db) {
		return sLastReadVersion.get(db);
	}

	/** "M.m" as a version, or null. */
	public static Db.Version parseDbVersion(String version) {
		return Db.Version.parse(version);
	}

	/** The scope of a design file, read from its root element only; null when it can't be read. */
	public static Scope readScope(String path) {
		Map<String, String> props = new LinkedHashMap<>();
		SAXException stop = new SAXException("root read");
		try (InputStream is = new BufferedInputStream(new FileInputStream(path))) {
			InputStream xml = openXmlStream(is);
			if (xml == null) {
				ALog.logError("'%s' holds no %s.", path, ZIP_ENTRY);
				return null;
			}
			SAXParserFactory.newInstance().newSAXParser().parse(xml, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attr)
						throws SAXException {
					for (int i = 0; i < attr.getLength(); i++) {
						String n = attr.getQName(i);
						if (n.startsWith(SCOPE_PREFIX))
							props.put(n.substring(SCOPE_PREFIX.length()), attr.getValue(i));
					}
					throw stop;
				}
			});
		} catch (SAXException e) {
			if (e != stop) {
				ALog.logError(e, "Cannot read '%s'.", path);
				return null;
			}
		} catch (Exception e) {
			ALog.logError(e, "Cannot read '%s'.", path);
			return null;
		}
		String scope = null;
		if (props.containsKey("Device"))
			scope = "Device";
		else if (props.containsKey("DeviceTemplate"))
			scope = "DeviceTemplate";
		else if (!props.isEmpty())
			scope = props.keySet().iterator().next();
		return new Scope(scope, props);
	}

	//! the "db.xml" entry of a ZIP, or the stream itself; null when the ZIP holds none
	protected static InputStream openXmlStream(InputStream is) throws IOException {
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
		return null;
	}

	/** With true, an importer converts files of other versions (see OrbitDbReaderImport). */
	public void setConvertOld(boolean b) {
		mConvertOld = b;
	}

	@Override
	public boolean read(InputStream in) {
		boolean ok = super.read(in);
		// a file merged into a design changes it
		if (ok && !mNewDb)
			mDb.setDirty(true);
		return ok;
	}

	@Override
	public DbReader.DbClassElementHandler createDbClassElementHandler() {
		return new DbClassElementHandler();
	}

	@Override
	protected void startDbElement(Attributes attr) {
		super.startDbElement(attr);
		processScope(attr);
		if (mReadDbVersion == null) {
			abort(String.format("'%s' has no valid database version.", mFilePath));
			return;
		}
		sLastReadVersion.put(mDb, mReadDbVersion);
		if (!validateDbVersion(false) || !preReadDb(mDb))
			abort(String.format("Unable to read '%s'.", mFilePath));
	}

	/** Scope attributes of the root element; a whole design ignores them. */
	protected void processScope(Attributes attr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < attr.getLength(); i++)
			if (attr.getQName(i).startsWith(SCOPE_PREFIX))
				sb.append(sb.length() == 0 ? "" : "; ").append(String.format("%s '%s'",
						attr.getQName(i).substring(SCOPE_PREFIX.length()), attr.getValue(i)));
		if (sb.length() > 0)
			ALog.logInfo("'%s' holds %s.", mFilePath, sb);
	}

	/**
	 * False (error logged) when the file has no valid version or a newer one than this build's;
	 * with requireCurrent also for an older one.
	 */
	public boolean validateDbVersion(boolean requireCurrent) {
		if (mReadDbVersion == null) {
			ALog.logError("'%s' has no valid database version.", mFilePath);
			return false;
		}
		int c = mReadDbVersion.compareTo(DBVERSION);
		if (c > 0) {
			ALog.logError("'%s' has database version %s, newer than this program's %s.", mFilePath, mReadDbVersion,
					DBVERSION);
			return false;
		}
		if (c < 0 && requireCurrent) {
			ALog.logError("'%s' has database version %s, the current version %s is required.", mFilePath,
					mReadDbVersion, DBVERSION);
			return false;
		}
		return true;
	}

	/** Sets up the conversions from the version read to the current one. */
	public boolean preReadDb(Db db) {
		return preReadDb(createConversionChain(mReadDbVersion), db);
	}

	/** Reads with the given conversions (an empty chain reads the file as it is). */
	public boolean preReadDb(ConversionChain chain, Db db) {
		mConversionChain = chain;
		if (!chain.isEmpty())
			ALog.logInfo("Converting '%s' from database version %s to %s.", mFilePath, mReadDbVersion, DBVERSION);
		return true;
	}

	/** The conversions a file of version from needs. */
	public static ConversionChain createConversionChain(Db.Version from) {
		ConversionChain chain = new ConversionChain();
		if (from == null || from.compareTo(DBVERSION) >= 0)
			return chain;
		if (from.compareTo(DBVERSION_DOT20) <= 0)
			chain.add("bounds of DeviceTemplates from their contents", OrbitDbReader::deriveTemplateBounds);
		return chain;
	}

	protected static void deriveTemplateBounds(Db db) {
		for (DeviceTemplate dt : db.getObjects(DeviceTemplate.class)) {
			if (dt instanceof Design || dt.getBounds() != null)
				continue;
			dt.deriveContentBounds(true).ifPresent(dt::setBounds);
		}
	}

	@Override
	protected DbObject addDbObject(DbObject dbo) {
		if (!mNewDb && dbo instanceof Design) {
			Design existing = Design.getDesign(mDb, false);
			if (existing != null) {
				if (mCurIdForAdd != null)
					putSynthId(mCurIdForAdd, existing);
				return existing;
			}
		}
		return super.addDbObject(dbo);
	}

	@Override
	protected boolean complete() {
		if (!super.complete())
			return false;
		if (mConversionChain != null)
			mConversionChain.convert(mDb);
		return true;
	}
}
