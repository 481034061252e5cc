/*
 * A dialog for renaming the nets of a child device: the left box selects nets by regex and the
 * right box holds the new names. OK sends the bulk operation for BulkRenameNet inside one named
 * database transaction, then closes the dialog. The string overload resolves the path first; if it
 * cannot, it logs an error and returns null.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkRenameNet;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class BulkRenameNetUI extends BulkCreateUI<Net> {

	private static final String TITLE = "Bulk Rename Nets";

	/**
	 * Returns null and opens nothing when the path string does not resolve to a DevicePath.
	 */
	public static BulkRenameNetUI showUI(Window owner, Db db,
			String childDevPathStr) {
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if (childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}
		return showUI(owner, childDevPath);
	}

	public static BulkRenameNetUI showUI(Window owner,
			DevicePath childDevPath) {
		BulkRenameNetUI dlg = new BulkRenameNetUI(owner, childDevPath);
		dlg.setVisible(true);
		return dlg;
	}

	protected BulkRenameNetUI(Window owner, DevicePath childDevPath) {
		super(owner, TITLE, childDevPath);
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new BulkRanameNetPanel();
	}

	protected class BulkRanameNetPanel extends BulkCreatePanel {

		protected BulkRanameNetPanel() {}

		@Override
		protected ItemBoxs.ObjItemBox<Net> newSelectedBox() {
			return new ItemBoxs.NetBox(BulkRenameNetUI.this.getChildDevPath(),
					ItemBoxs.ItemBoxType.SELET);
		}

		@Override
		protected ItemBoxs.NewNameBox newNewItemBox() {
			return new ItemBoxs.NewNameBox(BulkRenameNetUI.this.getChildDevPath());
		}

		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				// The OK event fires on the JavaFX thread, and the work is posted to the Swing
				// event thread. The transaction is closed by the try block before the window is
				// closed.
				SwingUtilities.invokeLater(() -> {
					try (DbHistory.DbTransaction transaction =
							DbHistory.newDbTransaction(BulkRenameNetUI.this.getDb(),
									"Bulk rename nets")) {
						cpBulkCreate(BulkRenameNet.class);
					}
					UIUtil.closeWindow(BulkRenameNetUI.this);
				});
			};
		}

	}

}
