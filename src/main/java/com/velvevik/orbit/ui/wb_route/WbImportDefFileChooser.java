/*
 * Imports ring definition CSV files picked by the user and applies each row to the substrate's
 * package device templates. initi shows an open dialog that allows several files and runs
 * importFile on each. importFile parses the file, classifies it as finger or metal by its column
 * count, then calls loadCSVFile for every row. Every change is made through Cp.exec command
 * strings built from the shared fields mCSVDocument and mBondRingType, which are set before the
 * row loop runs.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JFileChooser;

public class WbImportDefFileChooser extends AFileChooser {

	public static void createFileChooser(Window owner, String title, Substrate substrate) {
		WbImportDefFileChooser fc = new WbImportDefFileChooser();
		fc.setFileFilter(CVS_FILE_FILTER);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(true);
		fc.setDialogTitle(title);
		fc.initi(owner, substrate);
	}

	static public enum BondRingType {
		FINGER, METAL
	}

	static final AFileFilter CVS_FILE_FILTER = AFileFilter.CSV;
	static final String NO_LAYER = "<No Layer>";
	/**
	 * The 14 finger descriptors plus the name column; the metal count is likewise its 8
	 * descriptors plus the name.
	 */
	static final int FINGER_HEADER_SIZE = 15;
	static final int METAL_HEADER_SIZE = 9;


	protected BondRingType mBondRingType;
	protected Substrate mSubstrate;
	protected String mFileName;
	protected File mFile;
	protected FileWriter mFileWriter;

	protected CSVDocument mCSVDocument;

	private void initi(Window owner, Substrate substrate) {
		mSubstrate = substrate;
		int retVal = showOpenDialog(owner);
		if (retVal != JFileChooser.APPROVE_OPTION) {
			return;
		}

		// Files are imported one after another through the shared fields; a null entry stops the
		// remaining files as well.
		for (var f : getSelectedFiles()) {
			if (f == null) {
				return;
			}
			mFileName = f.getPath();
			importFile();
		}
	}

	protected void importFile() {
		mCSVDocument = readCSVFile();
		if (mCSVDocument == null) {
			return;
		}

		// The file kind is chosen only by column count: 15 columns means finger, 9 means metal,
		// and any other count logs an error and skips the file.
		if (mCSVDocument.getAttributeNames().length == FINGER_HEADER_SIZE) {
			ALog.logInfo("Import Ring (Finger) Definition");
			mBondRingType = BondRingType.FINGER;
		}
		else if (mCSVDocument.getAttributeNames().length == METAL_HEADER_SIZE) {
			ALog.logInfo("Import Ring (Metal) Definition");
			mBondRingType = BondRingType.METAL;
		
		} else {
			ALog.logError("Wrong input csv format");
			return;
		}
		
		for (int i = 0; i != mCSVDocument.getItemCount(); i++) {
			loadCSVFile(i);
		}
	}

	/**
	 * Only PACKAGE templates are touched. The second loop relies on the first having created a
	 * personality of that name; a template where the lookup finds none is skipped without a
	 * message.
	 */
	private void loadCSVFile(int itemIndex) {
		Db db = OrbitIO.getCurDb();
		for (var devTemp : mSubstrate.getDeviceTemplates()) {
			if (devTemp.getType() != DeviceTemplate.Type.PACKAGE)
				continue;

			// The name goes inside a quoted literal of the command, so it is escaped first.
			Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.addWireBondRingDefinition(\"%s\",\"%s\")",
					escapeStringArg(mCSVDocument.getItemValue(itemIndex, "name")), devTemp.getKeyStr());
		}

		for (var devTemp : mSubstrate.getDeviceTemplates()) {
			if (devTemp.getType() != DeviceTemplate.Type.PACKAGE)
				continue;

			var pOpt = Personality.getPersonality(devTemp, Personality.Type.BONDRING,
					mCSVDocument.getItemValue(itemIndex, "name"));

			if (pOpt.isPresent()) {
				var personality = pOpt.get();
				setConstraintValue(itemIndex, db, personality);
			}
		}
	}

	protected void setConstraintValue(int itemIndex, Db db, Personality personality) {
		var strRingType = (mBondRingType != BondRingType.FINGER) ? "METAL" : "FINGER";
		var mHeader = (mBondRingType != BondRingType.FINGER) ? mMetalHeader : mFingerHeader;
		Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\",\"%s\",\"BondRingType\",\"%s\")",
				personality.getDbClass().getName(), personality.getKeyStr(), strRingType);

		for (var desc : mHeader) {
			var classType = desc.getType();
			// Columns are found by the descriptor's description in lower case with spaces removed,
			// so a description such as "Finger Width" is looked up as "fingerwidth".
			var attriName = desc.getDesc().toLowerCase().replace(" ", "");
			var sVal = mCSVDocument.getItemValue(itemIndex, attriName);
			// A missing column stops this personality; the ring type and the columns before it
			// have already been applied.
			if (sVal == null) {
				ALog.logError("Wrong csv input format.");
				return;
			}

			if (classType == Double.class) {
				// A non-numeric value makes Double.valueOf throw NumberFormatException, which
				// nothing here catches. %f writes six decimals, so 0.1234567 becomes 0.123457.
				var dVal = Double.valueOf(sVal);
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", (Double) %f)",
						personality.getDbClass().getName(), personality.getKeyStr(), desc.getName(), dVal);
			} else if (classType == Long.class) {
				// Long columns hold user-unit numbers, and fromUser converts them back to stored
				// integers, the reverse of the exporter's toUserStr.
				var dVal = Double.valueOf(sVal);
				var lVal = OrbitIO.getCurView().getUnit().fromUser(dVal);
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", (Long) %dL)",
						personality.getDbClass().getName(), personality.getKeyStr(), desc.getName(), lVal);
			} else if (classType.isEnum()) {
				// Enum text is upper-cased, so lower or mixed case in the file gives the same
				// command text.
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", \"%s\")",
						personality.getDbClass().getName(), personality.getKeyStr(), desc.getName(),
						escapeStringArg(sVal.toUpperCase()));
			} else if (classType == Layer.class) {
				// The NO_LAYER text becomes an unquoted null argument; any other text is looked up
				// as a layer of the substrate and passed by its quoted key.
				var layerVal = sVal.equals(WbExportDefFileChooser.NO_LAYER) ? "null"
						: String.format("\"%s\"", Layer.get(db, mSubstrate, sVal).getKeyStr());
				Cp.exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(\"%s\", \"%s\", \"%s\", %s)",
						personality.getDbClass().getName(), personality.getKeyStr(), desc.getName(), layerVal);
			} else {
				assert(false);
			}
		}
	}

	/**
	 * Backslashes are doubled first, so the backslashes added for quotes and line breaks are not
	 * doubled again; for example a"b becomes a\"b. A null input is returned as null.
	 */
	private static String escapeStringArg(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * The document returned is the parser's result; a parse failure is logged and returns null,
	 * which makes importFile skip the file.
	 */
	private CSVDocument readCSVFile() {
		CSVDocument ruleDoc = null;
		String[] headers = null;
		try {
			ruleDoc = CSVDocument.newInstance(headers);
			CSVDOMParser parser = new CSVDOMParser(true, null);
			parser.setDataSepExpression(",");
			ruleDoc.setPath(mFileName);
			ruleDoc = parser.parse(mFileName);
		} catch (CSVDOMParser.CSVDOMException e) {
			ALog.logError("Problems reading " + mFileName);
			return null;
		}

		ALog.logInfo("Read Wire bond constraint definition from: %s", mFileName);
		return ruleDoc;
	}

	/**
	 * Must keep the exporter's descriptors and order, since columns are found by description and
	 * the counts decide the file kind.
	 */
	final static Constraint.DescriptorList mFingerHeader = Constraint.DescriptorList.of(Constraint.RING_GEOM,
			Constraint.BOND_SIDE, Constraint.BONDFINGER_WIDTH, Constraint.BONDFINGER_LENGTH,
			Constraint.BONDFINGER_TIER_DIST, Constraint.BONDFINGER_ANGLE, Constraint.BONDMAX_LENGTH,
			Constraint.BONDMIN_LENGTH, Constraint.BONDFINGER_SEPARATION, Constraint.BONDWIRE_TO_BONDWIRE_CLR,
			Constraint.BONDMIN_ANGLE, Constraint.BONDWIRE_WIDTH, Constraint.WIREBOND_LAYER, Constraint.BONDFINGER_LAYER);
	final static Constraint.DescriptorList mMetalHeader = Constraint.DescriptorList.of(Constraint.METALRING_WIDTH,
			Constraint.METALRING_DIST, Constraint.BONDFINGER_SEPARATION, Constraint.BONDWIRE_TO_BONDWIRE_CLR,
			Constraint.BONDMIN_ANGLE, Constraint.BONDWIRE_WIDTH, Constraint.WIREBOND_LAYER, Constraint.BONDFINGER_LAYER);


}
