/*
 * Shows a save dialog with an accessory panel of two export options, then runs the IOView CSV
 * export through Cp. The synthesized-template flag is sent first as its own command, so the export
 * issued after it sees that setting. The export gets the chosen path and the pad-nets-only flag.
 * showMe returns false if the user cancels the dialog and true once both commands have been
 * issued.
 */
package com.velvevik.orbit.iov;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

// User interface for IOCSV export

public class ExportIOCSVDlg {

    /**
     * Accessory panel shown inside the file chooser; "Just Pad Nets" starts unchecked and
     * "Synthesized Templates" starts checked.
     */
    private static class ExportOptionsPanel extends JPanel {

        JCheckBox justMain;
        JCheckBox saveSynthesizedTemplate;

        public ExportOptionsPanel() {

            setBorder(BorderFactory.createTitledBorder("Export options"));

            GridBagManager l = new GridBagManager(this);

            justMain = new JCheckBox("Just Pad Nets");
            l.add(justMain, GridBagManager.LEFT_REMAINX.noInsets());
            justMain.setToolTipText("<html> write just the nets associated with the IOPorts of the device </html>");

            l.newline();

            saveSynthesizedTemplate = new JCheckBox("Synthesized Templates");
            saveSynthesizedTemplate.setSelected(true);
            l.add(saveSynthesizedTemplate, GridBagManager.LEFT_REMAINX.noInsets());
            saveSynthesizedTemplate.setToolTipText("<html> write templates which are synthesized by IOView </html>");

            l.newline();
            l.addFillY();

        }

        @Override
        public void addNotify() {

            super.addNotify();

        }

        public boolean isJustMain() {

            return justMain.isSelected();

        }

        
        boolean isSaveSynthesizedTemplate() {

			return saveSynthesizedTemplate.isSelected();
		}
    
		
		

    }
    public static boolean showMe() {

        AFileChooser fc = new AFileChooser();

        AFileFilter filter = AFileFilter.CSV;

        fc.setFileFilter(filter);

        ExportOptionsPanel options = new ExportOptionsPanel();

        fc.setAccessory(options);

        if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
            return false;

        File f = fc.getSelectedFile();

        String path = f.getPath();

        // ".csv" is appended only while the CSV filter is still selected and the name has no dot,
        // so "pins" becomes "pins.csv" while "pins.txt" and "v1.2" stay unchanged.
        if (fc.getFileFilter() == filter) {

            if (!f.getName().contains(".")) {

                path += ".csv";
            }
        }
        // Each Cp.exec pairs the direct call with an equivalent command string formatted from the
        // same option values.
        Cp.exec(() -> IOViewSerializer.setSaveSynthesizedTemplateForExportCSV(options.isSaveSynthesizedTemplate()),
                "com.velvevik.orbit.iov.IOViewSerializer.setSaveSynthesizedTemplateForExportCSV (%b);",
                options.isSaveSynthesizedTemplate());
        // The lambda needs an effectively final copy, because path may be reassigned above when
        // the extension is appended.
        String path_ = path;

        Cp.exec(() -> IOViewSerializer.exportCSV(path_, options.isJustMain()),
                "com.velvevik.orbit.iov.IOViewSerializer.exportCSV (%s, %b);", Cp.getFileAsArgument(path),
                options.isJustMain());

        return true;
    }
}
