/*
 * Imports net, pin or device personalities from a CSV file into the current database for the given
 * device path. The accessory panel offers one personality kind through radio buttons, plus two
 * settings, and its selections are read after the open dialog is approved. The import runs inside
 * a DbHistory transaction. Within it, Cp.exec gets a lambda that builds and configures a
 * PersonalityCSVIn and imports directly, together with a command string. Further command strings
 * then repeat the same setup and import through the _personalityIn variable. The database explorer
 * is refreshed after the transaction block closes.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.PersonalityCSVIn;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CSVPersonalityInDlg {

    /**
     * No instances are made; showMe is the only entry point.
     */
    private CSVPersonalityInDlg() {
    }

    /**
     * Once the three radio buttons join the ButtonGroup, exactly one is selected at a time,
     * starting with Net. "Refer to parent net name" is enabled only while Net is chosen.
     */
    private static class ImportOptionsPanel extends JPanel {
        JRadioButton mImportNetPersonality;
        JRadioButton mImportPinPersonality;
        JRadioButton mImportDevicePersonality;
        JCheckBox mReferToParentNet;
        JCheckBox mRemoveExistingPersonalities;

        public ImportOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Import Options"));
            GridBagManager layout = GridBagManager.layout(this);
            
            // Personality
            layout.pushFillX("Personality");

            mImportNetPersonality = (JRadioButton)layout.add(new JRadioButton("Net"), GridBagManager.LEFT);
            mImportNetPersonality.setToolTipText("If selected, net personalities will be imported.");
            mImportNetPersonality.setSelected(true);
            // The listener uses mReferToParentNet, which is assigned further down. This works
            // because the lambda reads the field only on a click, after the constructor has
            // finished.
            mImportNetPersonality.addActionListener(e -> {
                if (mImportNetPersonality.isSelected()) {
                    mReferToParentNet.setEnabled(true);
                }
            });
            layout.addFillX();
            layout.newline();

            mImportPinPersonality = (JRadioButton)layout.add(new JRadioButton("Pin"), GridBagManager.LEFT);
            mImportPinPersonality.setToolTipText("If selected, pin personalities will be imported.");
            mImportPinPersonality.setSelected(false);
            // Disabling the checkbox leaves its ticked state unchanged, and getReferToParentNet
            // reads isSelected. So a tick set while Net was chosen is still reported after
            // switching to Pin or Device.
            mImportPinPersonality.addActionListener(e -> {
                if (mImportPinPersonality.isSelected()) {
                    mReferToParentNet.setEnabled(false);
                }
            });
            layout.addFillX();
            layout.newline();

            mImportDevicePersonality = (JRadioButton)layout.add(new JRadioButton("Device"), GridBagManager.LEFT);
            mImportDevicePersonality.setToolTipText("If selected, device personalities will be imported.");
            mImportDevicePersonality.setSelected(false);
            mImportDevicePersonality.addActionListener(e -> {
                if (mImportDevicePersonality.isSelected()) {
                    mReferToParentNet.setEnabled(false);
                }
            });
            layout.addFillX();

            layout.pop();
            layout.newline();

            ButtonGroup group = new ButtonGroup();
            group.add(mImportNetPersonality);
            group.add(mImportDevicePersonality);
            group.add(mImportPinPersonality);

            // Settings
            layout.pushFillX("Settings");

            mReferToParentNet = (JCheckBox)layout.add(new JCheckBox("Refer to parent net name"), GridBagManager.LEFT);
            mReferToParentNet.setToolTipText("If selected, personalities will be classified by parent net name.");
            mReferToParentNet.setEnabled(true);
            layout.newline();

            // Clean import starts ticked, so existing personalities are removed unless the user
            // clears it.
            mRemoveExistingPersonalities = (JCheckBox)layout.add(new JCheckBox("Clean import"), GridBagManager.LEFT);
            mRemoveExistingPersonalities.setToolTipText("If selected, all existing personalities will be removed before import.");
            mRemoveExistingPersonalities.setEnabled(true);
            mRemoveExistingPersonalities.setSelected(true);
            layout.addFillX();
            layout.newline();

            layout.pop();
        }
        
        boolean getImportNetPersonality() {
            return mImportNetPersonality.isSelected();
        }

        boolean getImportPinPersonality() {
            return mImportPinPersonality.isSelected();
        }

        boolean getImportDevicePersonality() {
            return mImportDevicePersonality.isSelected();
        }

        boolean getReferToParentNet() {
            return mReferToParentNet.isSelected();
        }

        boolean getCleanImport() {
            return mRemoveExistingPersonalities.isSelected();
        }
    }

    public static boolean showMe(String devicePathString) {
        AFileChooser fc = new AFileChooser();
        AFileFilter filter = AFileFilter.CSV;
        ImportOptionsPanel options = new CSVPersonalityInDlg.ImportOptionsPanel();
        fc.setAccessory(options);
        fc.setFileFilter(filter);
        fc.setDialogTitle("Import CSV Personalities");
        if (fc.showOpenDialog(OrbitIO.getMainWindow()) == AFileChooser.APPROVE_OPTION) {
            // Auto-append .csv if no extension is found and the filter is CSV
            File f = fc.getSelectedFile();
            String path = f.getPath();
            // As in the netlist dialogs, ".csv" is appended only while the CSV filter is active
            // and the file name has no dot.
            if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
                path = path + ".csv";
            }
            
            // try-with-resources closes the transaction when the block exits, including when an
            // import command throws. The import's changes are therefore grouped under the
            // transaction named "Import Personalities CSV".
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Import Personalities CSV")) {
                Cp.exec("unset(\"_personalityIn\")");
                // path is reassigned above, so it is not effectively final; this copy lets the
                // lambda capture it.
                String path_ = path;
                // The lambda sets all five options explicitly from the panel and imports into
                // OrbitIO.getCurDb(). The string beside it only creates the _personalityIn object.
                Cp.exec(()->{
                    PersonalityCSVIn _personalityIn = new PersonalityCSVIn();
                    _personalityIn.setImportNetPersonalities(options.getImportNetPersonality());
                    _personalityIn.setImportPinPersonalities(options.getImportPinPersonality());
                    _personalityIn.setImportDevicePersonalities(options.getImportDevicePersonality());
                    _personalityIn.setByParentNetName(options.getReferToParentNet());
                    _personalityIn.setRemoveExistingPersonalities(options.getCleanImport());
            
                    _personalityIn.importCSV(OrbitIO.getCurDb(), path_, devicePathString);
                }, "_personalityIn = new com.velvevik.orbit.export.PersonalityCSVIn()");
                // Only options that are true emit a setter command; a false option adds nothing to
                // the command sequence.
                if (options.getImportNetPersonality()) {
                    Cp.exec("_personalityIn.setImportNetPersonalities(true)");
                }
                if (options.getImportPinPersonality()) {
                    Cp.exec("_personalityIn.setImportPinPersonalities(true)");
                }
                if (options.getImportDevicePersonality()) {
                    Cp.exec("_personalityIn.setImportDevicePersonalities(true)");
                }
                if (options.getReferToParentNet()) {
                    Cp.exec("_personalityIn.setByParentNetName(true)");
                }
                if (options.getCleanImport()) {
                    Cp.exec("_personalityIn.setRemoveExistingPersonalities(true)");
                }
                // The file path goes through Cp.getFileAsArgument, whereas the device path is
                // placed inside quotes as given.
                Cp.exec("_personalityIn.importCSV(curDb(), %s, \"%s\")", Cp.getFileAsArgument(path), devicePathString);
                // This unset matches the one before the import, so _personalityIn is bound only
                // for the span of this import.
                Cp.exec("unset(\"_personalityIn\")");
            }
            
            DbExplorerPanel.refreshAll();
            return true;
        } else {
            return false;
        }
    }
}
