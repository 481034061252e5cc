/*
 * Provides menu actions and dialogs to import, export and compare pin mapping CSV files. Each
 * action is enabled only while a current database exists, and it calls the matching show method.
 * Import and compare each let the user pick a single CSV file and pass it to a PinMapConfiguration
 * command that is sent to Cp.exec as text. Export delegates to PinMapExportUI, created without a
 * contact-layer list. The UiType enum supplies the labels that the actions and dialogs share.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class PinMapConfigurationUI {

    /**
     * Each label serves both as an action name and as a chooser title; PinMapExportUI reuses
     * EXPORT for its own dialog title.
     */
    public static enum UiType {
        IMPORT("Import Pin Mapping CSV"),
        EXPORT("Export Pin Mapping CSV"),
        COMPARE("Compare Pin Mapping");

        private String typeStr;

        UiType(String typeStr) {
            this.typeStr = typeStr;
        }

        public String getName() {
            return typeStr;
        }
    }

    public static Action getImportAction() {
        return new AbstractAction(UiType.IMPORT.getName()) {
            @Override public void actionPerformed(ActionEvent e) {
                importShowUI();
            }
            @Override
            public boolean isEnabled() {
                // The enabled state is computed each time it is queried, from the normal flag
                // together with whether a database is open, so no setEnabled calls are needed when
                // the database changes.
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
         };
    }

    public static Action getExportAction() {
        return new AbstractAction(UiType.EXPORT.getName()) {
            @Override public void actionPerformed(ActionEvent e) {
                exportShowUI();
            }
            @Override
            public boolean isEnabled() {
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    public static Action getCompareAction() {
    	return new AbstractAction(UiType.COMPARE.getName()) {
    		@Override public void actionPerformed(ActionEvent e) {
    			compareShowUI();
    		}
    		@Override
    		public boolean isEnabled() {
    			return super.isEnabled() && OrbitIO.getCurDb() != null;
    		}
		};
    }

    public static void importShowUI() {
        AFileChooser fc = new AFileChooser();
        fc.addChoosableFileFilter(AFileFilter.CSV);
        fc.setFileFilter(AFileFilter.CSV);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);

        // The options panel is shown inside the open dialog as an accessory beside the file list.
        ImportOptionsPanel exportOptionsPnl = new ImportOptionsPanel();
        fc.setAccessory(exportOptionsPnl);
        fc.setDialogTitle(UiType.IMPORT.getName());
        if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File fRuleFile = fc.getSelectedFile();
        // This guards against an approved dialog that returns no selection; in that case no
        // command is issued.
        if (fRuleFile == null) {
            return;
        }
        // The command is built as a string, and Cp.getFileAsArgument renders the chosen file as
        // the call's argument.
        Cp.exec("com.velvevik.orbit.automation.pinMap.PinMapConfiguration.importPinMapCsv(%s);",
                Cp.getFileAsArgument(fRuleFile));
    }

    public static void exportShowUI() {
        PinMapExportUI ui = new PinMapExportUI();
        ui.showUI();
    }

    public static void compareShowUI() {
        AFileChooser fc = new AFileChooser();
        fc.addChoosableFileFilter(AFileFilter.CSV);
        fc.setFileFilter(AFileFilter.CSV);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setMultiSelectionEnabled(false);

        fc.setDialogTitle(UiType.COMPARE.getName());
        // showDialog is used instead of showOpenDialog so the approve button reads "Compare
        // PinMaps".
        if (fc.showDialog(OrbitIO.getMainWindow(), "Compare PinMaps") != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File fRuleFile = fc.getSelectedFile();
        if (fRuleFile == null) {
            return;
        }
        Cp.exec("com.velvevik.orbit.automation.pinMap.PinMapConfiguration.comparePinMapCsv(%s);",
                Cp.getFileAsArgument(fRuleFile));
    }

    // Import Options (Create Net Map, ...) Panel that can be added as accessory to AFileChooser
    protected static class ImportOptionsPanel extends JPanel {
        /**
         * The box starts selected, and createNetMaps() reports its state at the time of the call.
         */
        protected JCheckBox createNetMaps;
        public ImportOptionsPanel() {
            this.setBorder(BorderFactory.createTitledBorder("Import options"));
            GridBagManager l = new GridBagManager(this);
            createNetMaps = l.add(new JCheckBox("Create NetMaps"), GridBagManager.LEFT.noInsets());
            createNetMaps.setSelected(true);
            l.newline();

            // Add filler at the bottom
            l.addFillY();
        }

        public boolean createNetMaps() {
            return createNetMaps.isSelected();
        }

    }

}
