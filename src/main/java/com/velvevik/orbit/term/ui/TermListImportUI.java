/*
 * Offers a Swing action and an open dialog that import term lists from CSV files into a device
 * template. The chooser accepts several files and directories at once, and each chosen path is
 * imported separately. For every path importTermList runs the same command-processor sequence:
 * clear the helper variable, look up the template by its key string, build an importer for it,
 * call importCsv with the path and clear the variable again.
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

public class TermListImportUI
{
    // Static methods
    public static Action getAction(Device dev)
    {
        // A device action imports into the device's template.
        return getAction(dev.getTemplate());
    }

    public static Action getAction(DeviceTemplate devT)
    {
        return new AbstractAction("Import Term List")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                TermListImportUI.showUI(devT);
            }

            @Override
            public boolean isEnabled()
            {
                // The action is enabled only while a database is current.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    public static void showUI(DeviceTemplate devT)
    {
        AFileChooser fc = new AFileChooser();
        fc.addChoosableFileFilter(AFileFilter.CSV);
        fc.setFileFilter(AFileFilter.CSV);
        // Directories as well as files can be picked, and each is handed to the importer unchanged
        // as a path.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setMultiSelectionEnabled(true);
        fc.setDialogTitle("Import Term List");

        if (fc.showOpenDialog(OrbitIO.getMainWindow())
                != JFileChooser.APPROVE_OPTION)
        {
            return;
        }

        File[] fcFilesPath = fc.getSelectedFiles();
        if (fcFilesPath == null)
        {
            // No selection means nothing to import.
            return;
        }

        // Paths are imported one after another, and each import is its own complete command
        // sequence.
        for (File file : fcFilesPath)
        {
            String fileName = file.getPath();
            importTermList(devT, fileName);
        }
    }

    // Private Constructor
    private TermListImportUI()
    {
    }

    // Private Method
    private static void importTermList(DeviceTemplate devT, String fileName)
    {
        Cp.exec("unset(\"_termListImport\");");
        // The template is found again inside the command processor by its key string.
        Cp.exec("_devT = curDb().getByKeyStr(DeviceTemplate.class, \"%s\");", devT.getKeyStr());
        Cp.exec("_termListImport = new com.velvevik.orbit.term.TermListImport(_devT);");
        Cp.exec("_termListImport.importCsv(%s);", Cp.getFileAsArgument(fileName));
        // Clearing the variable afterwards leaves no importer behind for the next path.
        Cp.exec("unset(\"_termListImport\");");
    }
}
