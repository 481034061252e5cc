/*
 * Shows a bulk dialog in which the user selects terms of one device and enters a naming rule, then
 * runs the Term2NetBulkCreate operation on OK. The string overload of showUI resolves the device
 * path first and returns null after logging an error when the path does not exist. The OK handler
 * switches to the Swing event thread, runs the operation inside one database history transaction
 * and closes the dialog afterwards.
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
import com.velvevik.orbit.term.Term2NetBulkCreate;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ItemBoxType;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NewNameBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ObjItemBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.TermBox;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class Term2NetBulkCreateUI extends BulkCreateUI<Term> {
	
	private static final String TITLE = "Bulk Rename Terms";

	public static Term2NetBulkCreateUI showUI(Window owner, Db db, String childDevPathStr) {
		// get child path
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if(childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}	
		// show UI
		return showUI(owner, childDevPath);
	}

	public static Term2NetBulkCreateUI showUI(Window owner, DevicePath childDevPath) {
		// construct the dialog
		Term2NetBulkCreateUI dlg = new Term2NetBulkCreateUI(owner, childDevPath);
		// show the dialog
		dlg.setVisible(true);
		// return the dialog
		return dlg;
	}
	
	protected Term2NetBulkCreateUI(Window owner, DevicePath childDevPath) {
		super(owner, TITLE, childDevPath);
		// initialize UI
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new BulkTerm2NetPanel();
	}
	
	protected class BulkTerm2NetPanel extends BulkCreatePanel {

		@Override
		protected ObjItemBox<Term> newSelectedBox() {
			// Selected terms and new names both use the child device path, so the operation stays
			// within a single device.
			return new TermBox(getChildDevPath(), ItemBoxType.SELET);
		}

		@Override
		protected NewNameBox newNewItemBox() {
			return new NewNameBox(getChildDevPath());
		}
		
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				// invokeLater moves the work from the JavaFX thread that fired the button to the
				// Swing event thread.
				SwingUtilities.invokeLater(() -> {						
					// The transaction is closed whether cpBulkCreate returns or throws; a throw
					// skips the window close below.
					try (DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk create nets from terms")) {
						cpBulkCreate(Term2NetBulkCreate.class);
					}
					
					UIUtil.closeWindow(Term2NetBulkCreateUI.this);
				});
			};
		}
	}
}
