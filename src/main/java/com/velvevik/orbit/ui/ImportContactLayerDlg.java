/*
 * Imports contact layer pairings from a CSV file into the current design. The menu Action is
 * enabled only while a design is open. showUI picks a single CSV file and runs importContactLayer
 * through the command processor. That method checks a four-column header, then creates a
 * ContactLayer per data row and builds a pin map from each layer created.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.pinMap.PinMapGenerator;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ImportContactLayerDlg
{
    /**
     * Header the CSV must carry; data rows are read as columns 0 to 3 in this order.
     */
    protected static final String[] CONTACT_CONFIGURATION_FILE_HEADER = { "DevicePath A",
            "Contact Layer A", "DevicePath B", "Contact Layer B" };

    public static Action getAction()
    {
        return new AbstractAction("Import Contact Layer") {
            public @Override
            void actionPerformed(ActionEvent e)
            {
                showUI();
            }

            public @Override
            boolean isEnabled()
            {
                // Rechecked each time Swing queries it, so the action follows whether a design is
                // currently open.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    // Open a file dialog to choose a contact layer configuration from a csv file.
    public static void showUI()
    {
        AFileChooser fc = new AFileChooser();
        fc.addChoosableFileFilter(AFileFilter.CSV);
        fc.setFileFilter(AFileFilter.CSV);
        fc.setFileSelectionMode(AFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Import CSV Contact Layer");

        if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION) {
            return;
        }

        File fRuleFile = fc.getSelectedFile();
        if (fRuleFile == null) {
            return;
        }

        // The import runs as a command-processor text command with the file passed as an argument
        // rather than as a direct call.
        Cp.exec("com.velvevik.orbit.ui.ImportContactLayerDlg.importContactLayer(%s);",
                Cp.getFileAsArgument(fRuleFile));
    }

    public static void importContactLayer(String filePath)
    {
        Db db = OrbitIO.getCurDb();
        if (db == null) {
            ALog.logWarn("Open an orbit design before runing this command.");
            return;
        }

        // try-with-resources closes the reader on every exit, including the header-mismatch
        // return.
        try (ACsvReader csvReader = ACsvReader.open(filePath)) {
            csvReader.setSkipToHeader(true);
            if (!csvReader.validateHeader(CONTACT_CONFIGURATION_FILE_HEADER)) {
                ALog.logError("Unexpected header in input file %s.", filePath);
                ALog.logError("Header should be %s", Arrays.toString(CONTACT_CONFIGURATION_FILE_HEADER));
                return;
            }

            // Rows whose first cell is null or starts with # are skipped; when ContactLayer.create
            // returns null, no pin map is built for that row.
            csvReader.getRows().stream()
                .filter(row -> row[0] != null)
                .filter(row -> !row[0].startsWith("#"))
                .forEach(row -> {
                    ContactLayer contactLayer = ContactLayer.create(db, row[0], row[1], row[2],
                            row[3]);
                    if (contactLayer != null) {
                        ALog.logInfo("Set contact layer %s", contactLayer.toString());
                        PinMapGenerator.createPinMapFromPhysicalContact(db, contactLayer);
                    }
                });
        }
    }

    /**
     * Private constructor: the class offers only static members.
     */
    private ImportContactLayerDlg()
    {
    }

}
