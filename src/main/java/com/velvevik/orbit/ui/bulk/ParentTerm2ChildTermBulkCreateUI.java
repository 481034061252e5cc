/*
 * Shows a bulk-create dialog opened on a child device, in which the user selects terms of the
 * parent device and gives a naming rule for the items to create in the child device. OK runs the
 * ParentTerm2ChildTermBulkCreate operation. The string overload of showUI resolves the child path
 * and, for an unknown path, logs an error and returns null without a dialog. The OK handler moves
 * to the Swing event thread, runs the operation inside one database history transaction and then
 * closes the dialog.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.ParentTerm2ChildTermBulkCreate;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ItemBoxType;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NewNameBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ObjItemBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.TermBox;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class ParentTerm2ChildTermBulkCreateUI extends BulkCreateUI<Term> {
	
	private static final String TITLE = "Bulk Create From Parent Terms";
	
	public static ParentTerm2ChildTermBulkCreateUI showUI(Window owner, Db db, String childDevPathStr) {
		// get child path
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if(childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}
		
		// show UI
		return showUI(owner, childDevPath);
	}

	public static ParentTerm2ChildTermBulkCreateUI showUI(Window owner, DevicePath childDevPath) {
		// construct the dialog
		ParentTerm2ChildTermBulkCreateUI dlg = new ParentTerm2ChildTermBulkCreateUI(owner, childDevPath);
		// show the dialog
		dlg.setVisible(true);
		// return the dialog
		return dlg;
	}
	
	protected ParentTerm2ChildTermBulkCreateUI(Window owner, DevicePath childDevPath) {
		super(owner, TITLE, childDevPath);
		// initialize UI
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new ChildTerm2ParentNetBulkCreatePanel();
	}
	
	protected class ChildTerm2ParentNetBulkCreatePanel extends BulkCreatePanel {

		@Override
		protected ObjItemBox<Term> newSelectedBox() {
			// Terms to copy from are listed from the parent device; new names are checked against
			// the child device in newNewItemBox.
			return new TermBox(getParentDevPath(), ItemBoxType.SELET);
		}

		@Override
		protected NewNameBox newNewItemBox() {
			return new NewNameBox(getChildDevPath());
		}
		
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				// The JavaFX button event is handed to the Swing event thread so that the database
				// work and the closing of the Swing window happen there.
				SwingUtilities.invokeLater(() -> {						
					// Closing the transaction in try-with-resources ends it even when cpBulkCreate
					// throws; only a normal finish reaches the window close.
					try (DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk create parent nets from child terms")) {
						cpBulkCreate(ParentTerm2ChildTermBulkCreate.class);
					}
					
					UIUtil.closeWindow(ParentTerm2ChildTermBulkCreateUI.this);
				});
			};
		}
	}	
}
