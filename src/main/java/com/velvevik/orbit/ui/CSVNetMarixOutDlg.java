/*
 * Asks for a save path and exports the net map matrix of the given device path to it as CSV,
 * returning false only when the chooser is not approved.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.netmap_matrix.NetMapMatrixOut;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.File;

public class CSVNetMarixOutDlg {
    private CSVNetMarixOutDlg() {
    }

    public static boolean showMe(DevicePath devPath) {
        AFileChooser fc = new AFileChooser();
        final AFileFilter filter = AFileFilter.CSV;

        fc.setDialogTitle("Export CSV Net Matrix");
        fc.setFileFilter(filter);

        int ret = fc.showSaveDialog(OrbitIO.getMainWindow());
        if (ret != AFileChooser.APPROVE_OPTION) {
            return false;
        }
        File file = fc.getSelectedFile();
        String filePath = file.getPath();

        // The extension is added only while the CSV filter is still chosen and the name has no
        // dot: "nets" becomes "nets.csv", while "nets.v2" stays as typed.
        if ((fc.getFileFilter() == filter) && (file.getName().contains(".") == false)) {
            filePath += ".csv";
        }
        NetMapMatrixOut.cpExportCSV(devPath,
                                    filePath);

        return true;
    }
}
