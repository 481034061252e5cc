/*
 * Shows an open dialog with an import-options accessory and, on approval, runs three Cp commands
 * in order. The first two set the parent-net and top-net auto-create flags from the checkboxes,
 * and the third imports the chosen CSV file. The flags are set before importCsv, so the import
 * command runs with the user's current choices. Returns false on cancel and true once the commands
 * have been issued.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class NetMappingImportUI
{
    public static boolean showMe()
    {
        AFileChooser fc = new AFileChooser();

        NetMappingImportUI.ImportOptionsPanel options = new NetMappingImportUI.ImportOptionsPanel();
        fc.setDialogTitle("Import CSV Net Mapping");
        fc.setAccessory(options);
        fc.setFileFilter(AFileFilter.CSV);

        // Any result other than approval, such as cancel, returns false and issues no commands.
        if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
        {
            return false;
        }

        File f = fc.getSelectedFile();
        String path = f.getPath();
        // Adds ".csv" only when the file name has no dot: "map" becomes "map.csv", while "map.txt"
        // stays as it is.
        if (!f.getName().contains("."))
        {
            path += ".csv";
        }
        
        // Both setters run every time, so each import uses the flags chosen in this dialog rather
        // than values left from an earlier run.
        Cp.exec("com.velvevik.orbit.export.NetMapImport.setAutoCreateParentNets(%s)", options.autoCreateParentNets());
        Cp.exec("com.velvevik.orbit.export.NetMapImport.setAutoCreateTopNets(%s)", options.autoCreateTopNets());
        Cp.exec("com.velvevik.orbit.export.NetMapImport.importCsv(%s)", Cp.getFileAsArgument(path));
        return true;
    }

    /**
     * Accessory panel with two auto-create options, both checked by default. The dialog reads them
     * through the two getters after it closes.
     */
    private static class ImportOptionsPanel extends JPanel
    {
        JCheckBox mAutoCreateParentNets;
        JCheckBox mAutoCreateTopNets;

        public ImportOptionsPanel()
        {
            setBorder(BorderFactory.createTitledBorder("Import options"));
            GridBagManager l = new GridBagManager(this);

            mAutoCreateParentNets = new JCheckBox("Auto create parent nets");
            mAutoCreateParentNets.setToolTipText(
                "<html>If a parent net is specified and it does not exist,"
                +"the parent net will be created and the reference net will be mapped to it.</html>");
            mAutoCreateParentNets.setSelected(true);
            l.add(mAutoCreateParentNets, GridBagManager.LEFT_REMAINX.noInsets());
            l.newline();
            
            mAutoCreateTopNets = new JCheckBox("Auto create top nets");
            mAutoCreateTopNets.setToolTipText(
                "<html>If a top net is specified and it does not exist,"
                +"the top net will be created and the reference net will be mapped to it.</html>");
            mAutoCreateTopNets.setSelected(true);
            l.add(mAutoCreateTopNets, GridBagManager.LEFT_REMAINX.noInsets());
            l.newline();

            // Takes up the remaining vertical space so the checkboxes stay at the top of the
            // accessory.
            l.addFillY();
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
        }

        public boolean autoCreateParentNets()
        {
            return mAutoCreateParentNets.isSelected();
        }
        
        public boolean autoCreateTopNets()
        {
            return mAutoCreateTopNets.isSelected();
        }
    }
}
