/*
 * Opens a bulk-map dialog that pairs nets of the parent device, in the selection box, with terms
 * of the child device, in the match box. Both showUI overloads end in the DevicePath variant,
 * which builds the dialog and shows it. The panel inherits regex matching from BulkMapPanel; its
 * OK action runs BulkMapNetTerm through cpBulkMap inside a database transaction and then closes
 * the dialog.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkMapNetTerm;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class BulkMapNetTermUI extends BulkMapUI<Net, Term> {
    private static final String TITLE = "Bulk Map";
    
    public static BulkMapNetTermUI showUI(Window owner, Db db, String childDevPathStr) {
        DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
        // An unresolvable path string logs an error and returns null without showing a dialog.
        if(childDevPath == null) {
            ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
            return null;
        }
        
        return showUI(owner, childDevPath);
    }
    public static BulkMapNetTermUI showUI(Window owner, DevicePath childDevPath) {
        BulkMapNetTermUI dlg = new BulkMapNetTermUI(owner, childDevPath);
        dlg.setVisible(true);
        
        return dlg;
    }
    
    protected BulkMapNetTermUI(Window owner, DevicePath childDevPath) {
        super(owner, TITLE, childDevPath);
        
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new BulkMapNetTermPanel();
    }
    
    protected class BulkMapNetTermPanel extends BulkMapPanel {
        protected BulkMapNetTermPanel() {
            super();
        }

        @Override
        protected ItemBoxs.ObjItemBox<Net> newSelectedBox() {
            // Nets come from the parent path, while the matched terms below come from the child
            // path.
            return new ItemBoxs.NetBox(getParentDevPath(),
                    ItemBoxs.ItemBoxType.SELET);
        }



        @Override
        protected ItemBoxs.ObjItemBox<Term> newMatchedBox() {
            return new ItemBoxs.TermBox(getChildDevPath(),
                    ItemBoxs.ItemBoxType.MATCH);
        }
        
        @Override
        protected EventHandler<ActionEvent> getOkHandler() {
            // The work is deferred to the Swing event thread. Try-with-resources closes the
            // transaction before the window closes. If cpBulkMap throws, the transaction is still
            // closed, but closeWindow is skipped and the dialog stays open.
            return e -> SwingUtilities.invokeLater(() -> {
                try(DbHistory.DbTransaction transaction = DbHistory.newDbTransaction(BulkMapNetTermUI.this.getDb(), "Bulk map child terms to parent nets")) {
                    cpBulkMap(BulkMapNetTerm.class);
                }
                UIUtil.closeWindow(BulkMapNetTermUI.this);
            });
        }
    }
}
