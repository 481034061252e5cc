/*
 * Asks for an output file for a device's net export and runs OrbitIO.exportCSVNetlist through Cp.
 * A checkbox chooses between net names only and nets with their interfaces. The chooser, options
 * panel and filters are static fields because the checkbox listener reads them to switch the
 * chooser between the CSV and text filters. The checkbox state and the last path for each mode are
 * remembered in the App settings.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class ExportNetsText {

    /**
     * Set afresh by every showMe call and read by the options panel's listener.
     */
    static AFileChooser fc = null;
    static ExportNetsTextOptionsPanel options = null;
    static AFileFilter csvFilter = null;
    static AFileFilter txtFilter = null;

    private static class ExportNetsTextOptionsPanel extends JPanel {

        JCheckBox mIncIntfHier;

        public ExportNetsTextOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Export options"));
            GridBagManager layout = new GridBagManager(this);
            mIncIntfHier = new JCheckBox("include interface hierarchy");
            // setFileFilterAction is a field initializer, so it already holds its listener when
            // this constructor body runs.
            mIncIntfHier.addActionListener(setFileFilterAction);
            layout.add(mIncIntfHier, GridBagManager.LEFT_REMAINX.noInsets());
            mIncIntfHier.setToolTipText("<html>Disabled switch will output only net names. <br>" +
                    " Enabled will output interfaces in second column <br></html>");
            layout.newline();

            layout.addFillY();

        }


        ActionListener setFileFilterAction = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AFileFilter filter;
                // Checked means CSV with interfaces in a second column; unchecked means a plain
                // text list of net names. The filter fields are filled lazily because showMe sets
                // only the one for its starting mode.
                if (options.isIncIntfHier()) {
                    if (csvFilter == null)
                        csvFilter = AFileFilter.CSV;
                    filter = csvFilter;
                } else {
                    if (txtFilter == null)
                        txtFilter = AFileFilter.TXT;
                    filter = txtFilter;
                }
                fc.setFileFilter(filter);
            }
        };

        public void addNotify() {
            super.addNotify();
        }

        public boolean isIncIntfHier() {
            return mIncIntfHier.isSelected();
        }

        public void setIncIntfHier(boolean val) {
            mIncIntfHier.setSelected(val);
        }
    }


    public static boolean showMe(String devicePathString) {
        fc = new AFileChooser();
        options = new ExportNetsTextOptionsPanel();
        fc.setAccessory(options);
        AFileFilter filter;

        // setSelected does not fire the action listener, so the matching filter is chosen
        // explicitly below.
        options.setIncIntfHier(((Boolean) Settings.get("App", "ExportNetsTxtIncIntf", true)));

        if (options.isIncIntfHier()) {
            csvFilter = filter = AFileFilter.CSV;

            // Each mode remembers its own last path; an empty stored path leaves the chooser's
            // default selection untouched.
            if (!((String) Settings.get("App", "ExportNetsCSV", "")).isEmpty())
                fc.setSelectedFile(new File(((String) Settings.get("App", "ExportNetsCSV", ""))));
        } else {
            txtFilter = filter = AFileFilter.TXT;

            if (!((String) Settings.get("App", "ExportNetsTxt", "")).isEmpty()) {
                fc.setSelectedFile(new File(((String) Settings.get("App", "ExportNetsTxt", ""))));
            }

        }

        fc.setFileFilter(filter);
        fc.setDialogTitle("Export Net-Interface Map");
        if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        File file = fc.getSelectedFile();
        String path = file.getPath();

        // The extension follows the checkbox: 'nets' becomes 'nets.csv' when interfaces are
        // included and 'nets.txt' otherwise.
        if (fc.getFileFilter() == filter && !file.getName().contains("."))
            path += (options.isIncIntfHier() ? ".csv" : ".txt");

        Cp.exec("OrbitIO.exportCSVNetlist(%s, \"%s\", %b)", Cp.getFileAsArgument(path), devicePathString, options.isIncIntfHier());

        // These settings are written only after approval and after the export command has been
        // issued.
        if (options.isIncIntfHier())
            Settings.set("App", "ExportNetsCSV", path);
        else
            Settings.set("App", "ExportNetsTxt", path);

        Settings.set("App", "ExportNetsTxtIncIntf", options.isIncIntfHier());

        Settings.save("App");


        return true;
    }


}
