/*
 * Uses the same dialog layout as the net rename tool, but lists the terms of a child device in the
 * left box. OK sends the bulk operation for BulkRenameTerm inside one database transaction
 * labelled "Bulk rename terms", then closes the window. Opening from a path string logs an error
 * and returns null if the path cannot be resolved.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkRenameTerm;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class BulkRenameTermUI extends BulkCreateUI<Term> {

	private static final String TITLE = "Bulk Rename Terms";

	public static BulkRenameTermUI showUI(Window owner, Db db,
			String childDevPathStr) {
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if (childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}
		return showUI(owner, childDevPath);
	}

	public static BulkRenameTermUI showUI(Window owner,
			DevicePath childDevPath) {
		BulkRenameTermUI dlg = new BulkRenameTermUI(owner, childDevPath);
		dlg.setVisible(true);
		return dlg;
	}

	protected BulkRenameTermUI(Window owner, DevicePath childDevPath) {
		super(owner, TITLE, childDevPath);
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new BulkRanameTermPanel();
	}

	protected class BulkRanameTermPanel extends BulkCreatePanel {

		protected BulkRanameTermPanel() {}

		@Override
		protected ItemBoxs.ObjItemBox<Term> newSelectedBox() {
			return new ItemBoxs.TermBox(BulkRenameTermUI.this.getChildDevPath(),
					ItemBoxs.ItemBoxType.SELET);
		}

		@Override
		protected ItemBoxs.NewNameBox newNewItemBox() {
			return new ItemBoxs.NewNameBox(BulkRenameTermUI.this.getChildDevPath());
		}

		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return e -> {
				// Posted to the Swing thread; the try-with-resources closes the transaction before
				// the window is closed. If an exception is thrown inside the try, closeWindow is
				// not reached.
				SwingUtilities.invokeLater(() -> {
					try (DbHistory.DbTransaction transaction =
							DbHistory.newDbTransaction(BulkRenameTermUI.this.getDb(),
									"Bulk rename terms")) {
						cpBulkCreate(BulkRenameTerm.class);
					}
					UIUtil.closeWindow(BulkRenameTermUI.this);
				});
			};
		}

	}

}
