/*
 * Shows the change events of one database transaction in a non-modal, fixed-size dialog. show
 * builds a TransactionDialog, and its JavaFX panel renders each event's toString as one row of a
 * scrolling list.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;

import java.awt.Dimension;
import java.awt.Window;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;

/**
 * UI utility/convenience methods for Transaction(s).
 */
public class DbTransactionUI {
    /** Private constructor to prevent instantiation. */
    private DbTransactionUI() {
    }

    /**
     * Show a dialog to the user showing transaction detail/info.
     */
    public static void show(Db db, Window owner, DbHistory.Transaction transaction) {
        TransactionDialog dialog = new TransactionDialog(
            db,
            owner,
            "Transaction Detail",
            transaction);
        dialog.setVisible(true);
    }

    // =============================================================================================
    /**
     * Non-modal dialog showing change event info for a given transaction.
     */
    public static class TransactionDialog extends AJFXDesignDialog {

        public TransactionDialog(Db db, Window owner, String title, DbHistory.Transaction transaction) {
            super(db, owner, title);
            // The transaction is stored before init(), so it is already set if init() builds the
            // panel whose scene graph reads mTransaction.
            mTransaction = transaction;
            init();
            // Non-modal, so the user can keep working in the main window while the detail stays
            // open.
            setModal(false);
            setResizable(false);
        }

        @Override
        protected AJFXPanel createJfxPanel() {
            return new CMainPanel();
        }

        protected DbHistory.Transaction mTransaction;

        // =========================================================================================
        /**
         * Dialog panel containing the transaction event log.
         */
        private class CMainPanel extends AJFXPanel {

            private static final int PANEL_WIDTH = 800;
            private static final int PANEL_HEIGHT = 600;

            public CMainPanel() {  
                setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
            }

            @Override
            protected Parent initSceneGraph() {
                // Assemble the JFX 'scene graph'.

                final VBox centerContainer = new VBox();

                final ListView<String> eventList = new ListView<>();
                final ObservableList<String> items = FXCollections.observableArrayList();
                // One row per change event, in the order getEvents returns them; a transaction
                // with no events shows an empty list.
                for (DbHistory.ChangeEvent e : mTransaction.getEvents()) {
                    items.add(e.toString());
                }
                eventList.setItems(items);

                final ScrollPane scrollPane = new ScrollPane();
                scrollPane.setContent(eventList);
                // Fitting the scroll pane to both dimensions stretches the list to fill the 800 by
                // 600 panel.
                scrollPane.setFitToWidth(true);
                scrollPane.setFitToHeight(true);

                centerContainer.getChildren().add(scrollPane);

                return centerContainer;
            }
        }
    }
}
