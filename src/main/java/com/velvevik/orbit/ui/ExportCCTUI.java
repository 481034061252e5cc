/*
 * Asks for a save location for a CCT export, where the accessory panel chooses one of the
 * CCTFile.FileType names and a selected-only flag. The panel holds the chooser and swaps the
 * chooser's file filter whenever the type combo changes, so the active filter carries the chosen
 * type. After approval, showMe recovers the file type and extension from that filter's description
 * and appends the extension when the name has none. It then issues OrbitIO.exportCCTFile through
 * Cp.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ExportCCTUI {

    /**
     * Keeps a reference to the owning chooser so that a type change can replace its active filter.
     */
    private static class ExportCCTOptionsPanel extends JPanel {

        JCheckBox mSelectedOnly;

        AComboBox<String> mFileType;


        AFileChooser mFc;

        /**
         * The initial filter is the design-file one; later type changes replace this field.
         */
        AFileFilter mFilter = new AFileFilter("dsn", "Design Files");

        public ExportCCTOptionsPanel(AFileChooser fc) {
            mFc = fc;
            setBorder(BorderFactory.createTitledBorder("Export options"));
            GridBagManager l = new GridBagManager(this);

            JLabel la = new JLabel("File Type:");
            l.add(la, GridBagManager.LEFT);

            mFileType = new AComboBox<String>();
            l.add(mFileType, GridBagManager.LEFT_REMAINX.noInsets());
            l.newline();

            // The combo holds the enum constant names as strings, in declaration order.
            int n = CCTFile.FileType.values().length;
            CCTFile.FileType[] s = CCTFile.FileType.values();
            for (int i = 0; i < n; ++i) {
                mFileType.addItem(s[i].name());
            }
            mFileType.addActionListener(new FileTypeSelect());
            mFileType.setSelectedItem(CCTFile.FileType.DesignFile);

            // The chooser starts on the .dsn filter whatever the combo shows.
            mFc.setFileFilter(mFilter);

            mSelectedOnly = new JCheckBox("Selected Only");
            l.add(mSelectedOnly, GridBagManager.LEFT_REMAINX.noInsets());
            mSelectedOnly.setToolTipText(
                    "<html>" +
                            "Disabled switch will output all wires <br>" +
                            " Enabled will  output selected wires only " +
                            "</html>");
            l.newline();
            l.addFillY();
        }

        @Override
        public void addNotify() {
            super.addNotify();
        }

        protected class FileTypeSelect implements ActionListener {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Maps the name to a filter: "DesignFile" gives dsn, "WireFile" gives wir, and any
                // other name gives rte. A new filter object is built on each change.
                if (mFileType.getSelectedItem().equals("DesignFile"))
                    mFilter = new AFileFilter("dsn", "Design Files");
                else if (mFileType.getSelectedItem().equals("WireFile"))
                    mFilter = new AFileFilter("wir", "Wire Files");
                else
                    mFilter = new AFileFilter("rte", "Route Files");
                mFc.setFileFilter(mFilter);
            }
        }

        public boolean isSelectedOnly() {
            return mSelectedOnly.isSelected();
        }
    }

    public static boolean showMe(String devicePathString) {
        AFileChooser fc = new AFileChooser();

        // Export options
        ExportCCTOptionsPanel options = new ExportCCTOptionsPanel(fc);
        fc.setAccessory(options);

        if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
            return false;

        String fileType = "DesignFile";
        String ext = ".dsn";
        // The description decides the type, and "Route" is checked first. "Route Files" gives
        // RouteFile/.rte, "Wire Files" gives WireFile/.wir, and anything else, including another
        // filter picked by the user, falls back to DesignFile/.dsn.
        if (fc.getFileFilter().getDescription().contains("Route")) {
            fileType = "RouteFile";
            ext = ".rte";
        } else if (fc.getFileFilter().getDescription().contains("Wire")) {
            fileType = "WireFile";
            ext = ".wir";
        }
        File f = fc.getSelectedFile();
        String path = f.getPath();
        // The extension is appended whenever the name has no dot, whichever filter is active.
        // "net" saved under the wire filter becomes "net.wir".
        if (!f.getName().contains("."))
            path += ext;

        Cp.exec("OrbitIO.exportCCTFile(%s, \"%s\", \"%s\", %s)", Cp.getFileAsArgument(path), devicePathString,
                fileType, options.isSelectedOnly());

        return true;
    }
}
