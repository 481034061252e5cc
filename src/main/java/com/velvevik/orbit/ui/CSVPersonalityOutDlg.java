/*
 * Exports net, pin or device personalities of the given device to a CSV file, with the kind chosen
 * by three radio buttons in the save dialog's accessory panel. After approval the export runs
 * inside a DbHistory transaction named "Export Personalities CSV", using the same pattern as the
 * import dialog. Cp.exec gets a lambda that builds a PersonalityCSVOut, sets all three flags and
 * exports, together with a command string. Further command strings then repeat the setup on
 * _personalityOut. The explorer is refreshed once the transaction closes, and cancelling returns
 * false with nothing run.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.PersonalityCSVOut;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CSVPersonalityOutDlg {

    private CSVPersonalityOutDlg() {
    }

    /**
     * The ButtonGroup keeps exactly one kind selected, Net at start, so exactly one getter returns
     * true.
     */
    private static class ExportOptionsPanel extends JPanel {
        JRadioButton mExportNetPersonality;
        JRadioButton mExportPinPersonality;
        JRadioButton mExportDevicePersonality;

        public ExportOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Export Options"));
            GridBagManager layout = GridBagManager.layout(this);

            // Personality
            layout.pushFillX("Personality");

            mExportNetPersonality = (JRadioButton)layout.add(new JRadioButton("Net"), GridBagManager.LEFT);
            mExportNetPersonality.setToolTipText("If selected, net personalities will be exported.");
            mExportNetPersonality.setSelected(true);
            layout.addFillX();
            layout.newline();

            mExportPinPersonality = (JRadioButton)layout.add(new JRadioButton("Pin"), GridBagManager.LEFT);
            mExportPinPersonality.setToolTipText("If selected, pin personalities will be exported.");
            mExportPinPersonality.setSelected(false);
            layout.addFillX();
            layout.newline();

            mExportDevicePersonality = (JRadioButton)layout.add(new JRadioButton("Device"), GridBagManager.LEFT);
            mExportDevicePersonality.setToolTipText("If selected, device personalities will be exported.");
            mExportDevicePersonality.setSelected(false);
            layout.addFillX();

            layout.pop();
            layout.newline();
            
            ButtonGroup group = new ButtonGroup();
            group.add(mExportNetPersonality);
            group.add(mExportDevicePersonality);
            group.add(mExportPinPersonality);
        }

        boolean getExportNetPersonality() {
            return mExportNetPersonality.isSelected();
        }

        boolean getExportPinPersonality() {
            return mExportPinPersonality.isSelected();
        }

        boolean getExportDevicePersonality() {
            return mExportDevicePersonality.isSelected();
        }
    }

    public static boolean showMe(String devicePathString) {
        AFileChooser fc = new AFileChooser();
        ExportOptionsPanel options = new CSVPersonalityOutDlg.ExportOptionsPanel();
        fc.setAccessory(options);
        AFileFilter filter = AFileFilter.CSV;
        fc.setFileFilter(filter);
        fc.setDialogTitle("Export CSV Personalities");
        if (fc.showSaveDialog(OrbitIO.getMainWindow()) == AFileChooser.APPROVE_OPTION) {
            File f = fc.getSelectedFile();
            // No extension is appended here, so the path is used exactly as typed or chosen. Since
            // path is never reassigned, it is effectively final and the lambda below captures it
            // directly.
            String path = f.getPath();

            // The transaction is closed at block exit even when an export command throws.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Export Personalities CSV")) {
                // _personalityOut is unset before and after the export, so it is bound only while
                // this export runs.
                Cp.exec("unset(\"_personalityOut\")");
                Cp.exec(()->{
                    PersonalityCSVOut _personalityOut = new PersonalityCSVOut();
                    _personalityOut.setExportNetPersonalities(options.getExportNetPersonality());
                    _personalityOut.setExportPinPersonalities(options.getExportPinPersonality());
                    _personalityOut.setExportDevicePersonalities(options.getExportDevicePersonality());
            
                    _personalityOut.exportCSV(OrbitIO.getCurDb(), path, devicePathString);
                }, "_personalityOut = new com.velvevik.orbit.export.PersonalityCSVOut()");
                // Only the selected kind emits a setter command; the two unselected kinds emit
                // none.
                if (options.getExportNetPersonality()) {
                    Cp.exec("_personalityOut.setExportNetPersonalities(true)");
                }
                if (options.getExportPinPersonality()) {
                    Cp.exec("_personalityOut.setExportPinPersonalities(true)");
                }
                if (options.getExportDevicePersonality()) {
                    Cp.exec("_personalityOut.setExportDevicePersonalities(true)");
                }
                // The file path is formatted by Cp.getFileAsArgument, while the device path is
                // inserted between quotes as given.
                Cp.exec("_personalityOut.exportCSV(curDb(), %s, \"%s\")", Cp.getFileAsArgument(path), devicePathString);
                Cp.exec("unset(\"_personalityOut\")");
            }

            DbExplorerPanel.refreshAll();
            return true;
        } else {
            return false;
        }
    }
}
