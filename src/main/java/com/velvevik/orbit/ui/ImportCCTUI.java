/*
 * Lets the user pick a CCT file and import it into a device path through the command processor.
 * showMe opens a file chooser with an options accessory, whose file-type combo box swaps the
 * chooser's extension filter. After the dialog is approved, the chosen filter's description
 * decides the file type name and a default extension. An OrbitIO.importCCTFile command then runs
 * with the path, the device path string and that type.
 */
package com.velvevik.orbit.ui;

import static com.velvevik.acl.ui.GridBagManager.LEFT;
import static com.velvevik.acl.ui.GridBagManager.LEFT_REMAINX;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.AComboBox;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.CCTFile.CCTFile.FileType;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportCCTUI
{
    private static class ImportCCTOptionsPanel
        extends JPanel
    {
        AComboBox<String> mFileType;

        AFileChooser mFc;

        AFileFilter mFilter = new AFileFilter("rte", "Route Files");

        public ImportCCTOptionsPanel(AFileChooser fc)
        {
            mFc = fc;

            setBorder(BorderFactory.createTitledBorder("Import options"));

            GridBagManager l = new GridBagManager(this);

            JLabel la = new JLabel("File Type:");
            l.add(la, LEFT);

            mFileType = new AComboBox<String>();
            l.add(mFileType, LEFT_REMAINX.noInsets());
            l.newline();
            int n = FileType.values().length;
            FileType[] s = FileType.values();
            // Starts at index 1, so the first FileType constant is never offered.
            for (int i = 1; i < n; i++)
                mFileType.addItem(s[i].name());

            mFileType.addActionListener(new FileTypeSelect());
            // mFilter already holds the route filter, so the chooser starts on Route Files to
            // match this selection.
            mFileType.setSelectedItem(FileType.RouteFile.name());
            mFc.setFileFilter(mFilter);

            l.newline();
            l.addFillY();
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
        }

        protected class FileTypeSelect
                implements ActionListener
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Compares the selected name with constant names as strings; any name other than
                // DesignFile or WireFile falls back to the route filter.
                if (mFileType.getSelectedItem().equals("DesignFile"))
                    mFilter = new AFileFilter("dsn", "Design Files");
                else if (mFileType.getSelectedItem().equals("WireFile"))
                    mFilter = new AFileFilter("wir", "Wire Files");
                else
                    mFilter = new AFileFilter("rte", "Route Files");

                mFc.setFileFilter(mFilter);
            }
        }
    }

    /**
     * Returns false when the dialog is cancelled and true once the import command is issued; the
     * outcome of the import itself is not reported.
     */
    public static boolean showMe(String devicePathString)
    {
        AFileChooser fc = new AFileChooser();

        ImportCCTOptionsPanel options = new ImportCCTOptionsPanel(fc);
        fc.setAccessory(options);

        if (fc.showOpenDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
            return false;

        String fileType = "DesignFile";
        String ext = ".dsn";
        // Relies on the descriptions set by the accessory: "Route Files" contains Route and "Wire
        // Files" contains Wire; any other description keeps the DesignFile default.
        if (fc.getFileFilter().getDescription().contains("Route")) {
            fileType = "RouteFile";
            ext = ".rte";
        } else if (fc.getFileFilter().getDescription().contains("Wire")) {
            fileType = "WireFile";
            ext = ".wir";
        }

        File f = fc.getSelectedFile();
        String path = f.getPath();
        // Example: choosing "board" with the Wire filter gives "board.wir", while "board.txt" is
        // kept as typed because its name already has a dot.
        if (!f.getName().contains("."))
            path += ext;

        Cp.exec("OrbitIO.importCCTFile(%s, \"%s\", \"%s\")", Cp.getFileAsArgument(path),
                devicePathString, fileType);

        return true;
    }
}
