/*
 * Shows a bulk-create dialog in which the user selects nets of one device and enters a naming
 * rule, then runs the Net2TermBulkCreate operation when OK is pressed. The string overload of
 * showUI first resolves the device path; an unknown path is logged as an error and yields null,
 * and no dialog is shown. The OK handler hands the work to the Swing event thread, runs it inside
 * one database history transaction and then closes the dialog.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.Net2TermBulkCreate;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ItemBoxType;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NetBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NewNameBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ObjItemBox;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class Net2TermBulkCreateUI extends BulkCreateUI<Net> {
	
	private static final String TITLE = "Bulk Create Terms from Nets";

	public static Net2TermBulkCreateUI showUI(Window owner, Db db, String devPathStr) {
		// get dev path by string
		DevicePath devPath = DevicePath.fromString(db, devPathStr);
		if(devPath == null) {
			ALog.logError("DevicePath '%s' does not exist", devPathStr);
			return null;
		}
		// show UI
		return showUI(owner, devPath);
	}

	public static Net2TermBulkCreateUI showUI(Window owner, DevicePath devPath) {
		// construct the dialog
		Net2TermBulkCreateUI dlg = new Net2TermBulkCreateUI(owner, devPath);
		// show the dialog
		dlg.setVisible(true);
		// return the dialog
		return dlg;
	}
	
	protected Net2TermBulkCreateUI(Window owner, DevicePath devPath) {
		super(owner, TITLE, devPath);
		// initialize UI
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new Net2TermBulkCreatePanel();
	}
	
	protected class Net2TermBulkCreatePanel extends BulkCreatePanel {

		@Override
		protected ObjItemBox<Net> newSelectedBox() {
			// Both the selection list and the new-name box use the child device path, so the
			// picked nets and the new names belong to the same device.
			return new NetBox(getChildDevPath(), ItemBoxType.SELET);
		}

		@Override
		protected NewNameBox newNewItemBox() {
			return new NewNameBox(getChildDevPath());
		}
		
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				// The handler fires on the JavaFX thread; invokeLater moves the database work and
				// the window close onto the Swing event thread.
				SwingUtilities.invokeLater(() -> {						
					// The transaction is closed when the block ends, even if cpBulkCreate throws;
					// the dialog is closed only after a normal finish.
					try (DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk create nets from terms")) {
						cpBulkCreate(Net2TermBulkCreate.class);
					}
					
					UIUtil.closeWindow(Net2TermBulkCreateUI.this);
				});
			};
		}
	}

}
