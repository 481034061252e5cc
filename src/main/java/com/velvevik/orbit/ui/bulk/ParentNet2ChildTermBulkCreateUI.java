/*
 * Shows a bulk-create dialog opened on a child device, in which the user selects nets of the
 * parent device and gives a naming rule for items created in the child device. On OK it runs the
 * ParentNet2ChildTermBulkCreate operation. The string overload of showUI resolves the child path
 * first and returns null after logging an error if it does not exist. The OK handler defers to the
 * Swing event thread, wraps the operation in a single database history transaction and closes the
 * dialog afterwards.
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
import com.velvevik.orbit.term.ParentNet2ChildTermBulkCreate;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ItemBoxType;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NetBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.NewNameBox;
import com.velvevik.orbit.ui.bulk.ItemBoxs.ObjItemBox;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class ParentNet2ChildTermBulkCreateUI extends BulkCreateUI<Net> {
		
	private static final String TITLE = "Bulk Create From Parent Nets";
	
	public static ParentNet2ChildTermBulkCreateUI showUI(Window owner, Db db, String childDevPathStr) {
		// get child path
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if(childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}		
		// show UI
		return showUI(owner, childDevPath);
	}
	
	public static ParentNet2ChildTermBulkCreateUI showUI(Window owner, DevicePath childDevPath) {
		// construct the dialog
		ParentNet2ChildTermBulkCreateUI dlg = new ParentNet2ChildTermBulkCreateUI(owner, childDevPath);
		// show the dialog
		dlg.setVisible(true);
		// return the dialog
		return dlg;
	}
	
	protected ParentNet2ChildTermBulkCreateUI(Window owner, DevicePath childDevPath) {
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
		protected ObjItemBox<Net> newSelectedBox() {
			// Selection draws from the parent device, while the new-name box below works against
			// the child device; this split is what makes the operation cross from parent nets to
			// child items.
			return new NetBox(getParentDevPath(), ItemBoxType.SELET);
		}

		@Override
		protected NewNameBox newNewItemBox() {
			return new NewNameBox(getChildDevPath());
		}
		
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				// Runs later on the Swing event thread rather than on the JavaFX thread that
				// delivered the button event.
				SwingUtilities.invokeLater(() -> {						
					// try-with-resources closes the transaction even if cpBulkCreate throws, but
					// in that case the window is not closed.
					try (DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk create parent nets from child terms")) {
						cpBulkCreate(ParentNet2ChildTermBulkCreate.class);
					}
					
					UIUtil.closeWindow(ParentNet2ChildTermBulkCreateUI.this);
				});
			};
		}
	}	
}
