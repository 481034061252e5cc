/*
 * Shows a save dialog for a CSV netlist of the given device, with an accessory panel of five
 * checkboxes that shape the export. After approval the path gets ".csv" if needed, and the
 * checkbox states become a depth and three flags for NetLister.cpExportCSV. The optional
 * default-net creation runs first through Cp.exec, so its nets exist before the netlist is
 * written. Cancelling runs nothing and returns false.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.netlister.NetLister;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class CSVNetlistOutDlg {

    /**
     * Holds one checkbox per export option, all unticked at start. Each accessor just reports
     * isSelected, so the values are taken when showMe reads them after approval.
     */
    private static class ExportOptionsPanel extends JPanel {
        JCheckBox mExportRecursive;
        JCheckBox mExportOnlySelected;
        JCheckBox mExportPortsOnlySelected;
        JCheckBox mExportAbsolutePathNames;
        JCheckBox mInlcudeUnusedNet;

        public ExportOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Export options"));
            GridBagManager layout = new GridBagManager(this);
            mExportRecursive = new JCheckBox("Export all levels below");
            mExportRecursive
                .setToolTipText("<html>By default only pins at the level of the device selected<br>"
                    + "and one level below will be generated.</html>");
            layout.add(mExportRecursive, GridBagManager.LEFT_REMAINX.noInsets());
            layout.newline();
            mExportOnlySelected = new JCheckBox("Export only pins of selected devices");
            mExportOnlySelected.setToolTipText("<html>Only export pins of devices that are selected.</html>");
            layout.add(mExportOnlySelected, GridBagManager.LEFT_REMAINX.noInsets());
            layout.newline();
            mExportPortsOnlySelected = new JCheckBox("Export only nets of selected pins");
            mExportPortsOnlySelected.setToolTipText("<html>Only export nets of pins that are selected.</html>");
            layout.add(mExportPortsOnlySelected, GridBagManager.LEFT_REMAINX.noInsets());
            layout.newline();
            mExportAbsolutePathNames = new JCheckBox("Export full path names");
            mExportAbsolutePathNames
                .setToolTipText("<html>Generate full path names in the netlist.<br>"
                    + "By default relative path names will be used,<br>"
                    + "which is useful for reuse on different designs.</html>");
            layout.add(mExportAbsolutePathNames, GridBagManager.LEFT_REMAINX.noInsets());
            layout.newline();
            // This option drives the separate createDefaultNets command in showMe rather than a
            // flag passed to the exporter.
            mInlcudeUnusedNet = new JCheckBox("Create default nets on all pins prior to export");
            mInlcudeUnusedNet.setToolTipText("<html>Nets will be created and mapped all the way to the specified level.</html>");
            layout.add(mInlcudeUnusedNet, GridBagManager.LEFT_REMAINX.noInsets());
            layout.newline();
            layout.addFillY();
        }

        @Override
        public void addNotify() {
            super.addNotify();
        }

        public boolean exportRecursive() {
            return mExportRecursive.isSelected();
        }

        public boolean exportOnlySelected() {
            return mExportOnlySelected.isSelected();
        }

        public boolean exportOnlySelectedPorts() {
            return mExportPortsOnlySelected.isSelected();
        }

        public boolean exportAbsolute() {
            return mExportAbsolutePathNames.isSelected();
        }
        public boolean exportUnused() {
            return mInlcudeUnusedNet.isSelected();
        }

    }

    public static boolean showMe(String devicePathString) {
        AFileChooser fc = new AFileChooser();
        AFileFilter filter = AFileFilter.CSV;
        ExportOptionsPanel options = new CSVNetlistOutDlg.ExportOptionsPanel();
        fc.setDialogTitle("Export CSV Net List");
        fc.setAccessory(options);
        fc.setFileFilter(filter);

        if (fc.showSaveDialog(OrbitIO.getMainWindow()) == AFileChooser.APPROVE_OPTION) {
            // Auto-append .csv if no extension is found and the filter is CSV.
            File f = fc.getSelectedFile();
            String path = f.getPath();
            // The filter is compared by reference, so ".csv" is appended only while the CSV filter
            // object set above is still active and the name has no dot. For example "out" becomes
            // "out.csv", while "out.txt" stays as typed.
            if ((fc.getFileFilter() == filter) && !f.getName().contains(".")) {
                path = path + ".csv";
            }
            // Depth is 1 by default, matching the tooltip's level of the device plus one below;
            // ticking "Export all levels below" passes -1 instead.
            int depth = 1;
            if (options.exportRecursive()) {
                depth = -1;
            }
            // Issued before cpExportCSV so the default nets already exist when the netlist is
            // written.
            if (options.exportUnused()) {
                Cp.exec("createDefaultNets(\"%s\")", devicePathString);
            }
            // The three trailing flags are passed in this order: only selected devices, only
            // selected pins, absolute path names.
            NetLister.cpExportCSV(devicePathString, path, depth, options.exportOnlySelected(),
                options.exportOnlySelectedPorts(), options.exportAbsolute());
            return true;
        } else {
            return false;
        }
    }
}
