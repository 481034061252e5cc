/*
 * Opens a dialog that bulk-creates parent nets from terms on a child device path. Either showUI
 * overload builds the dialog and makes it visible, and the string overload first resolves the
 * path. The embedded JavaFX panel supplies a term selection box bound to the child path and a name
 * box bound to the parent path. Its OK handler moves to the Swing event thread, runs the creation
 * inside one database history transaction, and then closes the dialog.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.ChildTerm2ParentNetBulkCreate;

import java.awt.Window;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ChildTerm2ParentNetBulkCreateUI extends BulkCreateUI<Term> {
	private static final String TITLE = "Bulk Create Parent Nets";

	/**
	 * Logs an error and returns null when the string does not resolve to a device path, so callers
	 * must check for null before using the dialog.
	 */
	public static ChildTerm2ParentNetBulkCreateUI showUI(Window owner, Db db, String childDevPathStr) {
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if (childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}
		return showUI(owner, childDevPath);
	}
	public static ChildTerm2ParentNetBulkCreateUI showUI(Window owner, DevicePath childDevPath) {
		ChildTerm2ParentNetBulkCreateUI dlg = new ChildTerm2ParentNetBulkCreateUI(owner, childDevPath);
		dlg.setVisible(true);
		return dlg;
	}

	protected ChildTerm2ParentNetBulkCreateUI(Window owner, DevicePath childDevPath) {
		super(owner, TITLE, childDevPath);

		// init runs only after the base constructor has received the owner, title and child path.
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new ChildTerm2ParentNetBulkCreatePanel();
	}

	protected class ChildTerm2ParentNetBulkCreatePanel extends BulkCreatePanel {
		protected ChildTerm2ParentNetBulkCreatePanel() {
			super();
		}

		@Override
		protected ItemBoxs.ObjItemBox<Term> newSelectedBox() {
			final ItemBoxs.ObjItemBox<Term> tb = new ItemBoxs.TermBox(getChildDevPath(), ItemBoxs.ItemBoxType.SELET);
			return tb;
		}
		@Override
		protected ItemBoxs.NewNameBox newNewItemBox() {
			return new ItemBoxs.NewNameBox(ChildTerm2ParentNetBulkCreateUI.this.getParentDevPath());
		}
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return (event) -> {
				// Hands the work from the JavaFX action thread to the Swing event thread, where
				// the transaction and window close also happen.
				SwingUtilities.invokeLater(() -> {
					// Try-with-resources closes the transaction when the block ends; if
					// cpBulkCreate throws, the window close below is skipped.
					try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(getDb(), "Bulk create parent nets from child terms")) {
						cpBulkCreate(ChildTerm2ParentNetBulkCreate.class);

					}

					// Reached only after the transaction has been closed.
					UIUtil.closeWindow(ChildTerm2ParentNetBulkCreateUI.this);
				});
			};
		}
	}

}
