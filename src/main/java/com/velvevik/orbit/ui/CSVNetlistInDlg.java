/*
 * Lets the user pick a netlist file to import and choose whether IO pins are assigned to
 * floorplans. It then issues a formatted OrbitIO.importCSVNetlist command through Cp.exec. The
 * options panel is the file chooser's accessory, so its checkbox is read only after the open
 * dialog is approved. The netsOnly flag sets the default extension and is also passed to the
 * import command, and DbExplorerPanel is refreshed afterwards.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CSVNetlistInDlg {
    
    private static class ImportOptionsPanel extends JPanel {
        JCheckBox mAssignIOPinsToFloorplans;
        
        public ImportOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Import CSV Netlist"));
            GridBagManager layout = new GridBagManager(this);
            mAssignIOPinsToFloorplans = new JCheckBox("Assign IO Pins to Floorplans");
            layout.add(mAssignIOPinsToFloorplans, GridBagManager.LEFT_REMAINX.noInsets());
        }

        @Override
        public void addNotify() {
            super.addNotify();
        }

        public boolean getAssignIOPinsToFloorplan() {
             return mAssignIOPinsToFloorplans.isSelected();
        }
    }
    
    /**
     * Returns true after the import command has been issued, or false when the dialog is cancelled
     * and nothing runs.
     */
    public static boolean showMe(String devicePathString, boolean netsOnly) {
        AFileChooser fc = new AFileChooser();
        AFileFilter filter = netsOnly ? AFileFilter.TXT : AFileFilter.CSV;
        ImportOptionsPanel options = new CSVNetlistInDlg.ImportOptionsPanel();
        fc.setAccessory(options);
        fc.setFileFilter(filter);

        // With netsOnly the chooser starts on the TXT filter, but the CSV filter is then added and
        // made current, so the dialog opens showing CSV.
        if (netsOnly) {
            AFileFilter ffCsv = AFileFilter.CSV;
            fc.addChoosableFileFilter(ffCsv);
            fc.setFileFilter(ffCsv);
        }
        if (fc.showOpenDialog(OrbitIO.getMainWindow()) == AFileChooser.APPROVE_OPTION) {
            String ext = netsOnly ? ".txt" : ".csv"; 
            // Auto-append .ext if no extension is found.
            File f = fc.getSelectedFile();
            String path = f.getPath();
            // Only the file name is checked for a dot, so "/proj/a.b/nets" becomes
            // "/proj/a.b/nets.txt" when netsOnly, while "nets.v2" is kept as typed. The appended
            // extension depends on netsOnly, not on the active filter.
            if(!f.getName().contains(".")) {
                path = path + ext;
            }
            boolean assignIOPinsToFP = options.getAssignIOPinsToFloorplan();
            
            Cp.exec("OrbitIO.importCSVNetlist(%s, \"%s\", %b, %b)", Cp.getFileAsArgument(path), devicePathString, netsOnly, assignIOPinsToFP);
            DbExplorerPanel.refreshAll();
            return true;
        } else {
            return false;
        }
    }

}
