/*
 * Shows a save dialog for a Verilog file with the options panel from ExportVerilogUI2. It then
 * drives the export entirely through script lines that build a VerilogExport in the variable _ve,
 * configure it, write the device and unset the variable.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.VerilogExport;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Asks the user for a Verilog file and export options, saves the options to the settings and runs the export.
 */
@Deprecated
public class ExportVerilogUI {

	public static boolean showFor(String strDevicePath) {

		AFileChooser fc = new AFileChooser();
					
		fc.setDialogTitle("Export Verilog");
		AFileFilter filter = AFileFilter.VERILOG;
		fc.setFileFilter(filter);
		ExportVerilogUI2.ExportOptionsPanel options = new ExportVerilogUI2.ExportOptionsPanel();
		// Settings are loaded before the dialog opens and saved back only when it is approved.
		options.loadSettings();
		fc.setAccessory(options);
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		options.saveSettings();
		File file = fc.getSelectedFile();
		String path = file.getPath();
		if (fc.getFileFilter() == filter && !file.getName().contains(".")) {
			path += ".v";
		}

		// Clears any _ve left from an earlier run before it is created again.
		Cp.exec("unset(\"_ve\")");
		Cp.exec("_ve = new com.velvevik.orbit.export.VerilogExport(curDb(), %s)", Cp.getFileAsArgument(path));

		// A setter line is sent only for the choices tested here. The pin-name option is
		// considered only when LEF-defined leaves are left out, and each port mode only when it is
		// not NetsMappedUp.
		if (!options.exportLeafDefsLef()) {
			Cp.exec("_ve.setExportLefDefinedLeafs(false)");

			if (options.exportPinNamesForUndefinedLefLeafInstances())
				Cp.exec("_ve.setUnexportedLeafModuleInstancesUsePinNames(true)");
		}

		if (options.exportDefOutNames())
			Cp.exec("_ve.setUseDefOutNames(true)");

		if (options.exportUseNetUnusedForUnconnected())
			Cp.exec("_ve.setUseNetUnusedForUnconnectedPorts(true)");

		if (options.getExportAsPortsTop() != VerilogExport.ExportAsPorts.NetsMappedUp)
			Cp.exec("_ve.setExportAsPortsTop(com.velvevik.orbit.export.VerilogExport.ExportAsPorts.%s)", options.getExportAsPortsTop().name());

		if (options.getExportAsPorts() != VerilogExport.ExportAsPorts.NetsMappedUp)
			Cp.exec("_ve.setExportAsPorts(com.velvevik.orbit.export.VerilogExport.ExportAsPorts.%s)", options.getExportAsPorts().name());

		Cp.exec("_ve.write(\"%s\")", strDevicePath);
		Cp.exec("unset(\"_ve\")");

		return true;
	}
}
