/*
 * Asks the user for a save path and writes each bond-ring personality of the substrate's device
 * templates to one of two CSV files, one for finger rings and one for metal rings.
 * createFileChooser configures the chooser and hands off to initi. initi shows the save dialog,
 * derives both file names and calls exportFile. exportFile opens both writers into fields, writes
 * the header rows, then writes one row per personality. writeHeader and print use those writer
 * fields, so they work only after exportFile has opened them.
 */
package com.velvevik.orbit.ui.wb_route;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFileChooser;

public class WbExportDefFileChooser extends AFileChooser {

	static final AFileFilter CVS_FILE_FILTER = AFileFilter.CSV;
	static final String NO_LAYER = "<No Layer>";

	public static void createFileChooser(Window owner, String title, Substrate substrate) {
		WbExportDefFileChooser fc = new WbExportDefFileChooser();
		fc.setFileFilter(CVS_FILE_FILTER);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle(title);
		fc.initi(owner, substrate);
	}

	protected Substrate mSubstrate;
	protected String mFingerFileName;
	protected String mMetalFileName;
	protected Window mOwner;
	protected FileWriter mFingerWriter;
	protected FileWriter mMetalWriter;

	protected CSVDocument mCSVDocument;

	private void initi(Window owner, Substrate substrate) {
		mOwner = owner;
		mSubstrate = substrate;
		int retVal = showSaveDialog(owner);
		if (retVal != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File f = getSelectedFile();
		if (f == null) {
			return;
		}

		String fileName = f.getPath();
		// Every ".csv" in the path is removed before the suffixes are added, so "out/ring.csv" and
		// "out/ring" both give "out/ring_Finger.csv" and "out/ring_Metal.csv".
		fileName = fileName.replace(".csv", "");
		mFingerFileName = fileName + "_Finger.csv";
		mMetalFileName = fileName + "_Metal.csv";
		exportFile();
	}

	private void exportFile() {
		Db db = OrbitIO.getCurDb();
		try {
			// If either file cannot be opened, a warning is logged and nothing is written.
			mFingerWriter = new FileWriter(new File(mFingerFileName));
			mMetalWriter = new FileWriter(new File(mMetalFileName));
		} catch (IOException e) {
			ALog.logWarn("problem opening");
			return;
		}

		writeHeader();
		for (var devTemp : mSubstrate.getDeviceTemplates()) {
			Personality.getPersonalities(devTemp, Personality.Type.BONDRING).forEach(personality -> {
				var ringType = (Constraint.RingType) Constraint.getValue(db, personality, Constraint.BONDRING_TYPE);
				// Any ring type other than FINGER, including a missing value, sends the row to the
				// metal file and uses the metal column list.
				var writer = (ringType != Constraint.RingType.FINGER) ? mMetalWriter : mFingerWriter;
				var header = (ringType != Constraint.RingType.FINGER) ? mMetalHeader : mFingerHeader;
				String name = personality.getName();
				// The row starts with the bare name, and each later field is preceded by a comma,
				// so fields line up one to one with the header columns.
				print(writer, name);
				for (var desc : header) {
					var classType = desc.getType();
					if (classType == Long.class) {
						var val = (Long) Constraint.getValue(db, personality, desc);
						// Long constraints are stored values converted to the current view's user
						// units; commas are stripped so a formatted value such as "1,250" stays
						// one CSV field as "1250".
						var sVal = OrbitIO.getCurView().getUnit().toUserStr(val);
						sVal = sVal.replaceAll(",", "");
						print(writer, "," + sVal);
					}
					else if (classType == Double.class) {
						var Val = (Double) Constraint.getValue(db, personality, desc);
						var sVal = Double.toString(Val);
						sVal = sVal.replaceAll(",", "");
						print(writer, "," + sVal);

					} else if (classType == Layer.class) {

						Layer layer = (Layer) Constraint.getValue(db, personality, desc);
						// An unset layer is written as the NO_LAYER text, which the importer turns
						// back into a null layer.
						String sVal = (layer != null) ? layer.getName() : NO_LAYER;
						print(writer, "," + sVal);
					} else {
						print(writer, "," + Constraint.getValue(db, personality, desc));
					}
				}
				print(writer, "\n");
			});
		}
		try {
			mFingerWriter.close();
			mMetalWriter.close();
		} catch (IOException e) {
			ALog.logError(e, "Problems closing");
		}
	}


	/**
	 * Each header row is "Name," then each descriptor's description followed by a comma, so the
	 * row ends with a trailing comma.
	 */
	protected void writeHeader() {
		print(mFingerWriter, "Name,");
		for (var desc : mFingerHeader) {
			print(mFingerWriter, desc.getDesc());
			print(mFingerWriter, ",");
		}
		print(mFingerWriter, "\n");
		print(mMetalWriter, "Name,");
		for (var desc : mMetalHeader) {
			print(mMetalWriter, desc.getDesc());
			print(mMetalWriter, ",");
		}
		print(mMetalWriter, "\n");

	}

	/**
	 * Write failures are logged and returned as false rather than thrown, so the export goes on
	 * with the next field.
	 */
	protected boolean print(FileWriter writer, String s) {
		try {
			writer.write(s);
		} catch (IOException e) {
			ALog.logError(e, "Problems writing");
			return false;
		}
		return true;
	}

	/**
	 * Fourteen finger columns plus the name make the 15 columns the importer uses to recognise a
	 * finger file; the order here sets the column order.
	 */
	final static Constraint.DescriptorList mFingerHeader = Constraint.DescriptorList.of(Constraint.RING_GEOM,
			Constraint.BOND_SIDE, Constraint.BONDFINGER_WIDTH, Constraint.BONDFINGER_LENGTH,
			Constraint.BONDFINGER_TIER_DIST, Constraint.BONDFINGER_ANGLE, Constraint.BONDMAX_LENGTH,
			Constraint.BONDMIN_LENGTH, Constraint.BONDFINGER_SEPARATION, Constraint.BONDWIRE_TO_BONDWIRE_CLR,
			Constraint.BONDMIN_ANGLE, Constraint.BONDWIRE_WIDTH, Constraint.WIREBOND_LAYER, Constraint.BONDFINGER_LAYER);
	/**
	 * Eight metal columns plus the name give the 9 columns the importer treats as a metal file.
	 */
	final static Constraint.DescriptorList mMetalHeader = Constraint.DescriptorList.of(Constraint.METALRING_WIDTH,
			Constraint.METALRING_DIST, Constraint.BONDFINGER_SEPARATION, Constraint.BONDWIRE_TO_BONDWIRE_CLR,
			Constraint.BONDMIN_ANGLE, Constraint.BONDWIRE_WIDTH, Constraint.WIREBOND_LAYER, Constraint.BONDFINGER_LAYER);
}
