/*
 * Asks the user for a single directory and exports bump files for the current database into it
 * through Cp interpreter commands.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.CelsiusBumpFilesExport;

import java.io.File;

import javax.swing.JFileChooser;

public class CelsiusBumpFilesUI {
	
	/**
	 * Show ui
	 */
	public static void showUI() {
		final AFileChooser fc = new AFileChooser();
		fc.setFileFilter(AFileFilter.DIRECTORY);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle("Export Bump files"); //@@ST-Loc
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File fcFilePath = fc.getSelectedFile();
		// A null selection also ends the method without exporting.
		if(fcFilePath == null) return;
		String fileName = fcFilePath.getPath();
		exportBumpFiles(fileName);
	}
	
	/**
	 * Export bump files
	 */
	private static void exportBumpFiles(String fileName) {
		// The exporter is held in a temporary interpreter variable that is unset both before it is
		// created and after the export.
		Cp.exec("unset(\"_bmpExport\");");
		Cp.exec("_bmpExport = new %s(OrbitIO.getCurDb());",  AReflection.getJavaClassName(CelsiusBumpFilesExport.class));
		Cp.exec("_bmpExport.export(%s);", Cp.getFileAsArgument(fileName));
		Cp.exec("unset(\"_bmpExport\");");
	}
	

}

/* EOF */
