package com.velvevik.orbit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbReader;
import com.velvevik.acl.db.DbRelationDef;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.xml.sax.Attributes;

/**
 * An Orbit db reader that reads and keeps a subset of specified class data. Filtering can be used to create smaller DBs to be used with PCM.
 * This class can be used as a model for other more subset readers like: OrbitDbReaderBoard that excludes packages substrates and devices.
 */
public class OrbitDbReaderFiltered extends OrbitDbReader {

	/**
	 * Read a DB file for the hierarchy classes only, usually to be used for PCM.
	 * Thus, return a reduced DB.
	 * @param filePath name of Orbit DB to read
	 * @return a reduced Orbit DB
	 */
	public static Db readHierarchy(String filePath) {
		// Keeps only Design, Substrate, DeviceTemplate, Device and Layer.
		return readFiltered(filePath, CLASSES_HIERARCHY);
	}

	/**
	 * Read a DB file for the given classes only.
	 * Thus, return a reduced DB.
	 * @param filePath name of Orbit DB to read
	 * @param classes names of classes to keep in the DB
	 * @return a reduced Orbit DB
	 */
	public static Db readFiltered(String filePath, String[] classes) {
		ALog.logInfo("Parsing '%s'...", filePath);
		Db db = OrbitIO.createDb();
		DbReader dbr = new OrbitDbReaderFiltered(db, classes);
		// On a failed read, returns null and the partial db is discarded.
		if (!dbr.read(filePath))
			return null;
		db.setFile(new File(filePath));
		return db;
	}

	protected static final String[] CLASSES_HIERARCHY = new String[] // 
	{ "Design", "Substrate", "DeviceTemplate", "Device", "Layer" };

	/**
	 * Default filter. A null class list in the constructor keeps it, while a non-null list
	 * replaces it entirely.
	 */
	protected HashSet<String> mClassFilter = new HashSet<String>(Arrays.asList(CLASSES_HIERARCHY));

	/**
	 * Constructor for OrbitDbReaderFiltered.
	 * @param db reduced parent database where the instance gets added
	 * @param classNames names of classes to keep in the DB
	 */
	public OrbitDbReaderFiltered(Db db, String[] classNames) {
		super(db, true);
		if (classNames != null)
			mClassFilter = new HashSet<String>(Arrays.asList(classNames));
	}

	@Override
	public DbReader.DbClassElementHandler createDbClassElementHandler() {
		return new DbClassElementHandler() {
			@Override
			public void onStart(String namespaceURI, String localName, String name, Attributes attr) {
				// Exact, case-sensitive match on the element's local name. Other classes leave no
				// current class.
				if (mClassFilter.contains(localName))
					super.onStart(namespaceURI, localName, name, attr);
				else
					mCurDbClass = null;
			}
		};
	}

	/**
	 * Scope attributes are ignored for filtered reads.
	 */
	protected void processScope(Attributes attr) {
		// intentionally does not call super
	}

	@Override
	protected void addDeferredRelation(DbObject referrer, DbFieldDef field, long foreignId) {
		DbRelationDef relDef = field.getRelation();
		if (relDef == null)
			return;
		// Relations are queued only when their target class is kept. Relations without a
		// definition are dropped.
		String rightClass = field.getRelation().getDbClassR().getName();
		if (mClassFilter.contains(rightClass))
			super.addDeferredRelation(referrer, field, foreignId);
	}

	@Override
	protected boolean complete() {
		return true; // skip all relations post process
	};

}
