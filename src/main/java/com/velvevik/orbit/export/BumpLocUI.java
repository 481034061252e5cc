/*
 * Builds the menu action and the dialog for bump-location export. The action opens a dialog that
 * asks for an output text file. OK runs BumpLocExport.export through a Cp.exec command string
 * inside a database transaction named after the title, then closes the dialog; Cancel or Escape
 * closes it without exporting.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

public class BumpLocUI {

    public static final String EXPORT_BUMP_TITLE = "Export Bump location...";

    public static Action getAction(DevicePath path) {
        return new AbstractAction(EXPORT_BUMP_TITLE) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showBumpLocOutDlg(path);
            }
            @Override
            public boolean isEnabled() {
                // The action is enabled only while a database is open.
                return super.isEnabled() && OrbitApp.getCurDb() != null;
            }
        };
    }

    public static void showBumpLocOutDlg(DevicePath path) {
        DbDialog dlg = new DbDialog(path.getDb(), OrbitIO.getMainWindow(), EXPORT_BUMP_TITLE);
        GridBagManager l = GridBagManager.layout(dlg.getContentPane());
        l.pushFillX("Source");
        l.add("File:");
        AFileChooserControl fc = l.add(new AFileChooserControl(), GridBagManager.FILLX);
        fc.setUseSaveChooser(true);
        fc.addChoosableFileFilter(AFileFilter.TXT);
        l.popNl();

        l.pushFillX();
        l.addFillX();
        JButton btnOk = l.add(new JButton("OK"));
        btnOk.addActionListener(e -> {
            // The export runs inside a transaction because finding pin layers writes values onto
            // pin labels.
            try (DbHistory.DbTransaction txn = DbHistory.newDbTransaction(OrbitIO.getCurDb(), EXPORT_BUMP_TITLE)) {
                // The device path is escaped so that it survives as a quoted string argument, and
                // the file path is converted by Cp.getFileAsArgument.
                Cp.exec("com.velvevik.orbit.export.BumpLocExport.export(%s, \"%s\")", Cp.getFileAsArgument(fc.getPath()), path.escapedString());
            }
            UIUtil.closeWindow(dlg);
        });
        JButton btnCancel = l.add(new JButton("Cancel"));
        l.popNl();
        l.pushFillY();
        l.pop();
        UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
        UIUtil.center(dlg);
        dlg.setVisible(true);
    }
}
