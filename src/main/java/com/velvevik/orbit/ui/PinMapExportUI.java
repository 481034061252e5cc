/*
 * Asks for a destination CSV and exports pin maps, either all of them or only those for a given
 * list of contact layers. A null list selects exportAllPinMaps, which issues a single
 * PinMapConfiguration command. A list instead builds a temporary ExportPinMap script variable,
 * adds each layer to it by key, exports, and then unsets the variable.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;

public class PinMapExportUI
{
	/**
	 * A null list means export everything; an empty list still takes the contact-layer path, with
	 * no layers added.
	 */
	List<ContactLayer> mContactLayers;

	public PinMapExportUI() {
		this(null);
	}

	public PinMapExportUI(List<ContactLayer> contactLayers) {
		mContactLayers = contactLayers;
	}

	public void showUI()
	{
	    AFileChooser fc = new AFileChooser();
	    fc.addChoosableFileFilter(AFileFilter.CSV);
	    fc.setFileFilter(AFileFilter.CSV);
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc.setMultiSelectionEnabled(false);

	    fc.setDialogTitle(PinMapConfigurationUI.UiType.EXPORT.getName());
	    if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
	        return;
	    }
	    File fRuleFile = fc.getSelectedFile();
	    if (fRuleFile == null) {
	        return;
	    }
	    String fileName = fRuleFile.getPath();
	    if (mContactLayers == null) {
		    exportAllPinMaps(fileName);
	    } else {
	    	cpExportPinMapOnContactLayers(fileName);
	    }
	}

	private void exportAllPinMaps(String fileName) {
		Cp.exec("com.velvevik.orbit.automation.pinMap.PinMapConfiguration.exportPinMapCsv(%s);",
		        Cp.getFileAsArgument(fileName));
	}

	private void cpExportPinMapOnContactLayers(String fileName) {
		// Unsetting first clears any variable left from an earlier run, and the final unset leaves
		// none behind; the variable is shared across these calls, so their order matters.
		Cp.exec("unset(\"_exportPinMap\");");
		Cp.exec("_exportPinMap = new com.velvevik.orbit.automation.pinMap.ExportPinMap(curDb());");
		for (ContactLayer contactLayer : mContactLayers) {
			// Each layer is referenced through an expression that resolves its key string in
			// curDb() when the command runs.
			String contactLayerStr = String.format("curDb().getByKeyStr(ContactLayer.class, \"%s\")",
			        contactLayer.getKeyStr());
			Cp.exec("_exportPinMap.addContactLayer(%s);", contactLayerStr);
		}
		Cp.exec("_exportPinMap.exportPinMapCsv(%s)", Cp.getFileAsArgument(fileName));
		Cp.exec("unset(\"_exportPinMap\");");
	}
}
