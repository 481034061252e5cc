/*
 * Exports every ContactLayer in the open design to a CSV file. getAction supplies a menu action
 * that is enabled only while a design is open. showUI asks for the file and then runs
 * exportContactLayer through a Cp command rather than calling it directly. exportContactLayer
 * checks for a Db and hands it to ExportContactLayer, which writes comment rows describing the
 * design, a header shared with the import dialog, and then one row per contact-layer pair.
 * Failures are logged, not thrown.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

public class ExportContactLayerDlg
{

    //---------------------------------------------
    // Functions related to export contact layer
    //---------------------------------------------
    static final String[] CONTACT_CONFIGURATION_FILE_HEADER = ImportContactLayerDlg.CONTACT_CONFIGURATION_FILE_HEADER;

    /**
     * Get the export contact config action.
     *
     * @return non-null action
     */
    public static Action getAction()
    {
        return new AbstractAction("Export Contact Layer")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                showUI();
            }

            @Override
            public boolean isEnabled()
            {
                // The enabled state is computed on each query, so it follows whether a design is
                // currently open.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    /**
     * Show UI.
     */
    public static void showUI()
    {
        AFileChooser fc = new AFileChooser();

        fc.addChoosableFileFilter(AFileFilter.CSV);
        fc.setFileFilter(AFileFilter.CSV);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);
        fc.setDialogTitle("Export CSV Contact Layer");

        if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
            return;

        File fRuleFile = fc.getSelectedFile();

        if (fRuleFile == null)
            return;

        // No extension is added here, so the file is written under exactly the chosen name.
        Cp.exec("com.velvevik.orbit.ui.ExportContactLayerDlg.exportContactLayer(%s);",
            Cp.getFileAsArgument(fRuleFile));
    }

    public static void exportContactLayer(String filePath)
    {
        Db db = OrbitIO.getCurDb();
        // Needed because this method can be reached from a Cp command even when no design is open.
        if (db == null)
        {
            ALog.logWarn("Open an orbit design before runing this command.");
            return;
        }

        ExportContactLayer export = new ExportContactLayer(db);

        export.writeContactLayerCsv(filePath);
    }

    static class ExportContactLayer
    {
        private Db mDb;

        private ACsvWriter mCsvWriter;

        ExportContactLayer(Db db)
        {
            mDb = db;
        }

        private void writeContactLayerCsv(String filePath)
        {
            // We assume the Db is non-null.
            assert mDb != null;

            // Try-with-resources closes the writer on success or failure. The field copy lets the
            // helper methods share it, and the order is design info, then the header, then the
            // data rows.
            try (ACsvWriter csvWriter = ACsvWriter.open(filePath))
            {
                mCsvWriter = csvWriter;

                writeDesignInfo();
                writeTopHeader();
                writeContactLayer();

                ALog.logInfo("Top module configuration file output complete.");
            } catch (Exception excep)
            {
                // Any exception is logged here and swallowed, so the caller gets no sign that the
                // export failed.
                ALog.logError(excep, "There was an unexpected exception while writing configuration file.");
            }
        }

        private void writeDesignInfo()
        {
            mCsvWriter.row(new String[]
            {
                String.format("#. %s version %s", OrbitIO.getApp().getName(true), OrbitIO.getApp().getVersion())
            });
            mCsvWriter.row(new String[]
            {String.format("#. Build: %s (%s)", ABuildInfo.getVersion(), ABuildInfo.getTimestamp())
            });
            mCsvWriter.row(new String[]
            {
                String.format("#. User: %s", System.getProperty("user.name"))
            });
            mCsvWriter.row(new String[]
            {
                String.format("#. Time: %s", new Date())
            });
            // The source path is read from OrbitIO's current design. An unsaved design prints
            // "<Unsaved Design>".
            String file = OrbitIO.getCurDb().getCanonicalPath();
            mCsvWriter.row(new String[]
            {
                String.format("#. Source design: %s", (file != null ? file : "<Unsaved Design>"))
            });
            mCsvWriter.endRow();
        }

        private void writeTopHeader()
        {
            mCsvWriter.header(ExportContactLayerDlg.CONTACT_CONFIGURATION_FILE_HEADER);
        }

        private void writeContactLayer()
        {
            // Each pair writes four cells in header order (device path A, layer A, device path B,
            // layer B) and then ends the row.
            mDb.getObjects(ContactLayer.class).forEach(contactLayer ->
            {
                mCsvWriter.colData(contactLayer.getDevicePathA().getAFullPath().toString());
                mCsvWriter.colData(contactLayer.getContactLayerA().getName());
                mCsvWriter.colData(contactLayer.getDevicePathB().getAFullPath().toString());
                mCsvWriter.colData(contactLayer.getContactLayerB().getName());
                mCsvWriter.endRow();
            });
        }
    }
}
