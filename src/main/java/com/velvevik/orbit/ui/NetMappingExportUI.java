/*
 * Shows a save dialog with an export-options accessory and, on approval, runs the net mapping CSV
 * export as a Cp command with the chosen path and the NetUnused flag.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class NetMappingExportUI
{
    public static boolean showMe()
    {
        AFileChooser fc = new AFileChooser();

        NetMappingExportUI.ExportOptionsPanel options = new NetMappingExportUI.ExportOptionsPanel();
        fc.setDialogTitle("Export CSV Net Mapping");
        fc.setAccessory(options);
        fc.setFileFilter(AFileFilter.CSV);

        // Any result other than approval, such as cancel, returns false and exports nothing.
        if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
        {
            return false;
        }

        File f = fc.getSelectedFile();
        String path = f.getPath();
        // Adds ".csv" only when the file name has no dot at all: "nets" becomes "nets.csv", while
        // "nets.txt" stays as it is.
        if (!f.getName().contains("."))
        {
            path += ".csv";
        }
        ALog.logInfo("Exporting Net Assignment to %s", path);
        // The checkbox value is read after the dialog has closed, so it reflects the user's final
        // choice.
        Cp.exec("NetMapExportCsv(%s, %s)", Cp.getFileAsArgument(path),
            options.exportNetUnused());
        return true;
    }

    /**
     * Accessory panel with one checkbox, unchecked by default.
     */
    private static class ExportOptionsPanel extends JPanel
    {
        JCheckBox mExportNetUnused;

        public ExportOptionsPanel()
        {
            setBorder(BorderFactory.createTitledBorder("Export options"));
            GridBagManager l = new GridBagManager(this);

            mExportNetUnused = new JCheckBox("Export NetUnused");
            mExportNetUnused.setSelected(false);
            l.add(mExportNetUnused, GridBagManager.LEFT_REMAINX.noInsets());
            l.newline();

            l.addFillY();
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
        }

        public boolean exportNetUnused()
        {
            return mExportNetUnused.isSelected();
        }
    }
}
