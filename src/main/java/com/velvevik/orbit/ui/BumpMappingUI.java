/*
 * Provides a menu action that asks the user for a save path and exports a bump mapping file for
 * the current database. The export is not called directly. It runs as a series of script commands
 * through Cp, which create a temporary _bmExport object, call its export method with the chosen
 * path, and then unset it.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AReflection;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.BumpMappingExport;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

/**
 * The BumpMappingUI lets a user export a bump mapping file for the
 * current database.
 */
public class BumpMappingUI {

	public static Action getAction(DevicePath path) {
		return new AbstractAction("Export Bump Mapping") {

			/** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
			@Override
			public void actionPerformed(ActionEvent e) {
				showUI();
			}

			/** @see javax.swing.AbstractAction#isEnabled() */
			@Override
			public boolean isEnabled() {
				// The action is enabled only while a current database is open. The path argument
				// is not used.
				return super.isEnabled() && OrbitApp.getCurDb() != null;
			}
		};
	}

	public static void showUI() {
		AFileChooser fc = new AFileChooser();
		AFileFilter fileFilter = new AFileFilter("bm",
				"Bump Mapping");
		fc.addChoosableFileFilter(fileFilter);
		fc.setFileFilter(fileFilter);

		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

		fc.setMultiSelectionEnabled(false);

		fc.setDialogTitle("Export Bump Mapping file");

		// Cancelling or closing the dialog returns without exporting.
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File fcFilePath = fc.getSelectedFile();

		if (fcFilePath == null) {
			return;
		}

		String fileName = fcFilePath.getPath();

		exportBumpMapping(fileName);
	}
	
	private static void exportBumpMapping(String fileName) {
		// Unsetting _bmExport before and after the export leaves no exporter in the script
		// environment between runs.
		Cp.exec("unset(\"_bmExport\");");
		Cp.exec("_bmExport = new %s(OrbitIO.getCurDb());",
				AReflection.getJavaClassName(BumpMappingExport.class));
		// The file name is passed through Cp.getFileAsArgument so that the script receives it as
		// an argument.
		Cp.exec("_bmExport.export(%s);", Cp.getFileAsArgument(fileName));
		Cp.exec("unset(\"_bmExport\");");
	}

	private BumpMappingUI() {
	}

}
