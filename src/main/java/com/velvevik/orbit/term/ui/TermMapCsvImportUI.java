/*
 * Shows a dialog in which the user picks CSV files or directories and chooses whether missing nets
 * and terms may be created, then imports term maps into a device template. On OK, all chosen paths
 * are processed inside one database transaction; for each path the command processor builds a
 * TermMapCsvImport for the template, passes it the checkbox value and calls importCsv. That
 * importer reads every row of each CSV, or of each CSV file in a chosen directory, and maps a
 * child device term to a parent net. The dialog closes once the transaction is closed.
 */
package com.velvevik.orbit.term.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * UI tool to import term map CSV files specified by the user into the database.
 *
 */
public class TermMapCsvImportUI extends DbDialog
{
    // Static methods
    public static Action getAction(Device dev)
    {
        return getAction(dev.getTemplate());
    }

    public static Action getAction(DeviceTemplate devT)
    {
        return new AbstractAction("Import Term Map")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The dialog is owned by the application's main window.
                TermMapCsvImportUI.showUI(OrbitIO.getMainWindow(), devT);
            }

            @Override
            public boolean isEnabled()
            {
                // The action is enabled only while a database is current.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    public static void showUI(Window owner, DeviceTemplate devT)
    {
        TermMapCsvImportUI dlg = new TermMapCsvImportUI(owner, devT);
        dlg.setVisible(true);
    }

    // Constants
    private static final String TITLE = "Import Term Map";

    // Private attribute(s)
    private final DeviceTemplate mDevT;
    private AFileChooserControl mFileChooserControl;
    private ExportOptionsPanel mExportOptionsPnl;

    // Private Constructor
    private TermMapCsvImportUI(Window owner, DeviceTemplate devPath)
    {
        // DOCUMENT_MODAL blocks input to the other windows that share this dialog's top-level
        // owner while it is open.
        super(devPath.getDb(), owner, TITLE, Dialog.ModalityType.DOCUMENT_MODAL);

        mDevT = devPath;

        initUI();
    }

    // Private UI initializer
    private void initUI()
    {
        GridBagManager l = GridBagManager.layout(this);

        l.pushFill("Source");
        l.add("File:");
        mFileChooserControl = l.add(new AFileChooserControl(), GridBagManager.FILLX);
        mFileChooserControl.addChoosableFileFilter(AFileFilter.CSV);
        mFileChooserControl.setMultiple(true);
        // A directory is accepted because TermMapCsvImport.importCsv then processes every CSV file
        // directly inside it.
        mFileChooserControl.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        l.newline();
        l.popNl();

        mExportOptionsPnl = new ExportOptionsPanel();
        l.pushFillX("Options");
        l.add(mExportOptionsPnl, GridBagManager.FILLALL_REMAINX);
        l.pop();

        l.newline();
        l.pushFillXRemainX();
        l.addFillX();
        JButton btnOk = l.add(new JButton("OK"));
        btnOk.addActionListener(getOkActionListener());
        JButton btnCancel = l.add(new JButton("Cancel"));
        // Escape closes the dialog through the Cancel button, and OK is set up as the default
        // button.
        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        l.pop();

        pack();
        setMinimumSize(getMinimumSize());
        UIUtil.center(this);
    }

    private ActionListener getOkActionListener()
    {
        return (e) ->
        {
            // One transaction wraps all chosen paths, so the whole import of several files forms a
            // single history step.
            try (
                    DbHistory.DbTransaction dbT = DbHistory
                            .newDbTransaction(getDb(), TITLE))
            {
                for (String path : mFileChooserControl.getPaths())
                {
                    // A fresh importer is built for each path, so every file starts from the
                    // current checkbox value with no state left from the last one.
                    Cp.exec("unset(\"_termMapCsvImport\");");
                    Cp.exec("_termMapCsvImport = new com.velvevik.orbit.term.TermMapCsvImport(%s);",
                            CpHelper.getObjCmdStr(mDevT));
                    // The flag is set before importCsv because it is read while the rows are
                    // processed: when false, a missing net or term is logged as an error and that
                    // row is skipped.
                    Cp.exec("_termMapCsvImport.setIsCreateNonExist(%b)", mExportOptionsPnl.isCreateNonExist());
                    Cp.exec("_termMapCsvImport.importCsv(%s);", Cp.getFileAsArgument(path));
                    Cp.exec("unset(\"_termMapCsvImport\");");
                }
            }
            // The window closes after the transaction ends, even if no paths were chosen.
            UIUtil.closeWindow(this);
        };
    }

    // Import options panel
    private static class ExportOptionsPanel extends JPanel
    {
        private JCheckBox mCreateNonExist;

        public ExportOptionsPanel()
        {
            GridBagManager l = new GridBagManager(this);

            mCreateNonExist = l.add(new JCheckBox("Create non-existent nets/terms"), GridBagManager.LEFT.noInsets());
            // Checked by default, which matches the importer's own default of creating missing
            // nets and terms.
            mCreateNonExist.setSelected(true);
            l.newline();
            l.addFillX();


            // The panel's minimum size is fixed at its preferred size so the checkbox is never cut
            // off.
            setMinimumSize(getPreferredSize());
        }

        public boolean isCreateNonExist()
        {
            // Read at OK time, so changes made right up to pressing OK take effect.
            return mCreateNonExist.isSelected();
        }
    }
}
