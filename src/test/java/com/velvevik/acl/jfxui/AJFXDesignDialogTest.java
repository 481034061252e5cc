package com.velvevik.acl.jfxui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.orbit.ui.DbTransactionUI;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ListView;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

//!
//! A JavaFX design dialog, seen through the transaction detail dialog: it is bound to its Db,
//! sized to its panel's preferred size, and its scene is built from what the dialog held before
//! init() (one list row per change event of the transaction).
//!
public class AJFXDesignDialogTest {

	public static class TItem extends DbObject {
		@DbFieldDef.Hard(key = true)
		protected String mName;
		@DbFieldDef.Hard
		protected long mWidth;

		protected TItem() {
		}

		public TItem(String name) {
			mName = name;
		}
	}

	@Test
	public void transactionDialogShowsOneRowPerChangeEvent() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Db db = new Db(new Db.Version(1, 0));
		TItem a = db.add(new TItem("A"));
		db.getHistory().reset();
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Edit")) {
			a.setValue("width", 5L);
			db.add(new TItem("B"));
		}
		List<DbHistory.Transaction> history = db.getHistory().getHistory();
		DbHistory.Transaction transaction = history.get(history.size() - 1);
		List<String> expected = new ArrayList<>();
		transaction.getEvents().forEach(e -> expected.add(e.toString()));
		assertFalse(expected.isEmpty());

		DbTransactionUI.TransactionDialog[] dlg = new DbTransactionUI.TransactionDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new DbTransactionUI.TransactionDialog(db, null, "Transaction Detail", transaction);
			// Bounds saved by an earlier run must not replace the packed size.
			dlg[0].setRecallBounds(false);
			dlg[0].setVisible(true);
		});
		try {
			assertSame(db, dlg[0].getDb());
			AJFXPanel[] panel = new AJFXPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = (AJFXPanel) dlg[0].getContentPane().getComponent(0));
			assertEquals(new Dimension(800, 600), panel[0].getSize());

			// The scene was queued on the JavaFX thread by init(); work queued after it sees it.
			List<String> rows = new ArrayList<>();
			CountDownLatch done = new CountDownLatch(1);
			Object[] list = new Object[1];
			Platform.runLater(() -> {
				try {
					list[0] = panel[0].getScene().getRoot().lookup(".list-view");
					if (list[0] instanceof ListView)
						((ListView<?>) list[0]).getItems().forEach(i -> rows.add(String.valueOf(i)));
				} finally {
					done.countDown();
				}
			});
			assertTrue(done.await(20, TimeUnit.SECONDS), "the JavaFX thread never ran");
			assertNotNull(list[0], "the scene has no list");
			assertEquals(expected, rows);
		} finally {
			SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		}
	}
}
