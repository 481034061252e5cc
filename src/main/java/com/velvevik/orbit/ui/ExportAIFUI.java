/*
 * Asks for a save location for an AIF export of a device, with an accessory panel offering a
 * WYSIWYG switch and die-pad sorting. When the user approves, it may add an ".aif" extension. It
 * then issues OrbitIO.exportAIF through Cp with the file, the device path string and both flags.
 * showMe returns false if the user cancels and true once the command has been issued.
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
import javax.swing.JFileChooser;
import javax.swing.JPanel;

public class ExportAIFUI {
    /**
     * A chooser accessory whose checkbox states are read only after the save dialog closes.
     */
    private static class ExportAIFOptionsPanel extends JPanel {
        JCheckBox mWYSIWYG;
        JCheckBox mSortDiePads;

        public ExportAIFOptionsPanel() {
            setBorder(BorderFactory.createTitledBorder("Export options"));
            GridBagManager l = new GridBagManager(this);

            mWYSIWYG = new JCheckBox("WYSIWYG");
            l.add(mWYSIWYG, GridBagManager.LEFT_REMAINX.noInsets());
            mWYSIWYG.setToolTipText(
                    "<html>" +
                            "Disabled switch will output the AIF of the Package <br>" +
                            "(or Die) in it's 0 rotation, non-mirrored orientation. <br>" +
                            " Enabled will  output theAIF of the Package (or Die) <br>" +
                            " as is in OIO... this will be the AIF default 0 rotation, <br>" +
                            "non-mirrored orientation" +
                            "</html>");
            l.newline();

            mSortDiePads = new JCheckBox("Sort Die Pads");
            l.add(mSortDiePads, GridBagManager.LEFT_REMAINX.noInsets());
            mSortDiePads.setToolTipText("Radially sort (CCW) the die pads, die pads will be renumbered");
            l.newline();

            // Defaults: die-pad sorting is on and WYSIWYG is off.
            mSortDiePads.setSelected(true);

            l.addFillY();
        }

        @Override
        public void addNotify() {
            super.addNotify();
        }

        public boolean isWYSIWYG() {
            return mWYSIWYG.isSelected();
        }

        public boolean sortDiePads() {
            return mSortDiePads.isSelected();
        }
    }

    public static boolean showMe(String devicePathString) {
        AFileChooser fc = new AFileChooser();
        AFileFilter filter = new AFileFilter("aif", "AIF Files");
        fc.setFileFilter(filter);

        // Export options
        ExportAIFOptionsPanel options = new ExportAIFOptionsPanel();
        fc.setAccessory(options);

        fc.setDialogTitle("Export AIF");

        if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
            return false;

        File f = fc.getSelectedFile();
        String path = f.getPath();
        // The extension is added only while the AIF filter is still selected and the name has no
        // dot. "board" becomes "board.aif", while "board.v2" and names saved under another filter
        // are left unchanged.
        if (fc.getFileFilter() == filter && !f.getName().contains("."))
            path += ".aif";

        // The path string is quoted into the command, and the two booleans are written as bare
        // true/false literals.
        Cp.exec("OrbitIO.exportAIF(%s, \"%s\", %s, %s)", Cp.getFileAsArgument(path), devicePathString,
                options.isWYSIWYG(), options.sortDiePads());

        return true;
    }
}
