/*
 * Opens a bulk-map dialog that pairs terms of the parent device with terms of the child device.
 * Both sides use TermBox and differ only in device path and box type. showUI accepts either a path
 * string or a DevicePath. On OK, BulkMapTermTerm runs through cpBulkMap inside a single database
 * transaction, after which the dialog closes.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkMapTermTerm;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class BulkMapTermTermUI extends BulkMapUI<Term, Term> {
    private static final String TITLE = "Bulk Map";
    
    public static BulkMapTermTermUI showUI(Window owner, Db db, String childDevPathStr) {
        DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
        // If the path string does not resolve, an error is logged and null is returned, so callers
        // must check the result.
        if(childDevPath == null) {
            ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
            return null;
        }
        
        return showUI(owner, childDevPath);
    }
    public static BulkMapTermTermUI showUI(Window owner, DevicePath childDevPath) {
        BulkMapTermTermUI dlg = new BulkMapTermTermUI(owner, childDevPath);
        dlg.setVisible(true);
        
        return dlg;
    }
    
    protected BulkMapTermTermUI(Window owner, DevicePath childDevPath) {
        super(owner, TITLE, childDevPath);
        
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new BulkMapTermTermPanel();
    }
    
    protected class BulkMapTermTermPanel extends BulkMapPanel {
        protected BulkMapTermTermPanel() {
            super();
        }

        @Override
        protected ItemBoxs.ObjItemBox<Term> newSelectedBox() {
            // The selection side reads the parent path; the matched side below reads the child
            // path.
            return new ItemBoxs.TermBox(getParentDevPath(),
                    ItemBoxs.ItemBoxType.SELET);
        }



        @Override
        protected ItemBoxs.ObjItemBox<Term> newMatchedBox() {
            return new ItemBoxs.TermBox(getChildDevPath(),
                    ItemBoxs.ItemBoxType.MATCH);
        }

        @Override
        protected EventHandler<ActionEvent> getOkHandler() {
            // The mapping runs later on the Swing event thread, not in the JavaFX handler itself.
            // The transaction, labelled for the undo history, is closed before the window. An
            // exception from cpBulkMap skips closeWindow.
            return e -> SwingUtilities.invokeLater(() -> {
                try(DbHistory.DbTransaction transaction = DbHistory.newDbTransaction(BulkMapTermTermUI.this.getDb(), "Bulk map from parent terms to child terms")) {
                    cpBulkMap(BulkMapTermTerm.class);
                }
                UIUtil.closeWindow(BulkMapTermTermUI.this);
            });
        }
    }
}
