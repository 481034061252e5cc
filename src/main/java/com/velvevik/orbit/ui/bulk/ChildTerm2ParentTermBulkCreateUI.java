/*
 * Opens a dialog that bulk-creates parent terms from terms on a child device path. Either showUI
 * overload builds and shows the dialog, and the string overload first resolves the path, returning
 * null if it fails. The panel's selection box lists each child term with two strings, the term and
 * its parent net, taken from BulkHelper getters. Its name box is bound to the parent path. On OK,
 * work moves to the Swing event thread and cpBulkCreate runs inside one database history
 * transaction with the selector's string getter. The dialog then closes.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.term.ChildTerm2ParentTermBulkCreate;

import java.awt.Window;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ChildTerm2ParentTermBulkCreateUI extends BulkCreateUI<Term> {
	private static final String TITLE = "Bulk Create Parent Terms";

	/**
	 * Logs an error and returns null when the string names no existing device path.
	 */
	public static ChildTerm2ParentTermBulkCreateUI showUI(Window owner, Db db, String childDevPathStr) {
		DevicePath childDevPath = DevicePath.fromString(db, childDevPathStr);
		if (childDevPath == null) {
			ALog.logError("DevicePath '%s' does not exist", childDevPathStr);
			return null;
		}
		return showUI(owner, childDevPath);
	}
	public static ChildTerm2ParentTermBulkCreateUI showUI(Window owner, DevicePath childDevPath) {
		ChildTerm2ParentTermBulkCreateUI dlg = new ChildTerm2ParentTermBulkCreateUI(owner, childDevPath);
		dlg.setVisible(true);
		return dlg;
	}

	protected ChildTerm2ParentTermBulkCreateUI(Window owner, DevicePath childDevPath) {
		super(owner, TITLE, childDevPath);
		// init is called only once the base constructor has run with the title and child path.
		init();
	}

	@Override
	protected AJFXPanel createJfxPanel() {
		return new ChildTerm2ParentTermBulkCreatePanel();
	}

	protected class ChildTerm2ParentTermBulkCreatePanel extends BulkCreatePanel {
		protected ChildTerm2ParentTermBulkCreatePanel() {
			super();
		}

		@Override
		protected ItemBoxs.ObjItemBox<Term> newSelectedBox() {
			// Show each term together with its parent net
			final ArrayList<BulkHelper.StringGetter<Term>> showedStrGetters = AUtil.arrayList(
					BulkHelper.TermStringGetter,
					BulkHelper.TermParentNetStringGetter
					);
			// The getter list sets which strings are shown for each term, in order: the term
			// first, then its parent net; the third argument is passed as null.
			final ItemBoxs.ObjItemBox<Term> tb = new ItemBoxs.TermBox(
					getChildDevPath(),
					ItemBoxs.ItemBoxType.SELET,
					null,
					showedStrGetters);
			return tb;
		}
		@Override
		protected ItemBoxs.NewNameBox newNewItemBox() {
			return new ItemBoxs.NewNameBox(ChildTerm2ParentTermBulkCreateUI.this.getParentDevPath());
		}
		@Override
		protected EventHandler<ActionEvent> getOkHandler() {
			return (event) -> {
				// Defers to the Swing event thread so the transaction and the window close run
				// there, not on the JavaFX thread.
				SwingUtilities.invokeLater(() -> {
					try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(getDb(), "Bulk create parent nets from child terms")) {
						// Unlike the parent-net dialog, this passes the selector's string getter
						// along with the creator class.
						cpBulkCreate(ChildTerm2ParentTermBulkCreate.class, getSelectorStringGetter());

					}

					// Runs only if cpBulkCreate returned normally and the transaction has closed.
					UIUtil.closeWindow(ChildTerm2ParentTermBulkCreateUI.this);
				});
			};
		}
	}

}
