/*
 * Offers a Swing action and a save dialog that export the term map of a device template to one CSV
 * file. After a single file is chosen, exportTermMapCsv runs command-processor statements that
 * fetch the template by key string, construct a term map exporter and call exportCsv with the
 * chosen path.
 */
package com.velvevik.orbit.term.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class TermMapCsvExportUI
{
    // Static methods
    public static Action getAction(Device dev)
    {
        // A device action works on the template of that device.
        return getAction(dev.getTemplate());
    }

    public static Action getAction(DeviceTemplate devT)
    {
        return new AbstractAction("Export Term Map")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TermMapCsvExportUI.showUI(devT);
            }

            @Override
            public boolean isEnabled()
            {
                // Disabled when no database is current.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    public static void showUI(DeviceTemplate devT)
    {
        AFileChooser fc = new AFileChooser();
        fc.addChoosableFileFilter(AFileFilter.CSV);
        fc.setFileFilter(AFileFilter.CSV);
        // Only one plain file can be chosen since the export writes a single CSV.
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Export TermMap Csv");

        if (fc.showSaveDialog(OrbitIO.getMainWindow())
                != JFileChooser.APPROVE_OPTION)
        {
            // Cancelling the chooser ends the export without writing anything.
            return;
        }

        File fcFilePath = fc.getSelectedFile();
        if (fcFilePath == null)
        {
            // A missing selection also ends without export.
            return;
        }
        String fileName = fcFilePath.getPath();

        exportTermMapCsv(devT, fileName);

    }

    // Private Constructor
    private TermMapCsvExportUI()
    {
    }

    // Private Method
    private static void exportTermMapCsv(DeviceTemplate devT, String fileName)
    {
        Cp.exec("unset(\"_termMapCsvExport\");");
        // Looking the template up by key string gives the script the object from the current
        // database.
        Cp.exec("_devT = curDb().getByKeyStr(DeviceTemplate.class, \"%s\");", devT.getKeyStr());
        Cp.exec("_termMapCsvExport = new com.velvevik.orbit.term.TermMapCsvExport(_devT);");
        Cp.exec("_termMapCsvExport.exportCsv(%s);", Cp.getFileAsArgument(fileName));
        // The exporter variable is cleared before and after the export so runs do not share state.
        Cp.exec("unset(\"_termMapCsvExport\");;");
    }
}
