/*
 * Starts an OIO compare/merge, which runs in three stages. getAction supplies a Swing Action that
 * opens a modal dialog for the current Db. In that dialog the user picks an OIO file through a
 * chooser limited to OIO files in open mode. On OK, the dialog closes, and on the Swing thread an
 * OioDiffMerger is built from the Db and the chosen path. The merger imports the file and, only if
 * an updated template results, is handed to FileDiffMergeOptionUI.
 */
package com.velvevik.orbit.diff_merge.ui;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXFileChooser;
import com.velvevik.acl.jfxui.AJFXFileChooserControl;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.diff_merge.OioDiffMerger;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

/**
 * This class handles user configurable options to process the OioDiffMerger. This is the initial dialog box UI,
 * which lets the user choose the OIO file to use.
 */
public class OioDiffMergeUI extends AJFXDesignDialog {

    private static final String TITLE = "Compare/Merge OIO";

    /**
     * A new Action is built on each call. Its isEnabled reads OrbitIO.getCurDb() on every query,
     * so it is enabled only while a current Db exists.
     */
    public static Action getAction() {
        return new AbstractAction(TITLE) {

            @Override
            public void actionPerformed(ActionEvent e) {
                OioDiffMergeUI.createDialog(OrbitIO.getMainWindow(), OrbitIO.getCurDb());
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    /**
     * With a null Db no dialog is shown and null is returned, which matches the Action's enabled
     * check.
     */
    public static OioDiffMergeUI createDialog(Window owner, Db db) {
        if (db == null) {
            return null;
        }

        OioDiffMergeUI dlg = new OioDiffMergeUI(owner, db);
        dlg.setVisible(true);
        return dlg;
    }

    private OioDiffMergeUI(Window owner, Db db) {
        super(db, owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new OioDiffMergePanel();
    }

    private class OioDiffMergePanel extends AJFXPanel {
        private static final int PANEL_WIDTH = 500;
        private static final int PANEL_HEIGHT = 75;

        private AJFXFileChooserControl mFileChooser;

        public OioDiffMergePanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            final VBox pane = new VBox(10);

            final HBox updatedFileBox = new HBox(10);
            updatedFileBox.setAlignment(Pos.CENTER);

            final Label updatedFileLabel = new Label("Updated File");
            updatedFileLabel.setTooltip(new Tooltip("Specify an oio file for compare/merge."));
            HBox.setHgrow(updatedFileLabel, Priority.NEVER);
            updatedFileBox.getChildren().add(updatedFileLabel);

            mFileChooser = new AJFXFileChooserControl(OioDiffMergeUI.this);
            // A single OIO filter is added, and the save chooser is turned off, so the user picks
            // an existing file to read.
            mFileChooser.addChoosableFileFilter(AJFXFileChooser.OIO_FILE_FILTER);
            mFileChooser.setUseSaveChooser(false);
            HBox.setHgrow(mFileChooser, Priority.ALWAYS);
            updatedFileBox.getChildren().add(mFileChooser);

            pane.getChildren().add(updatedFileBox);

            final HBox okCancelHBox = new OkCancelHBox(OioDiffMergeUI.this, mOkHandler);
            pane.getChildren().add(okCancelHBox);

            return pane;
        }

        /**
         * The handler moves from the JavaFX thread to the Swing event thread. It closes this
         * dialog before importing, so the options dialog does not open on top of it.
         */
        EventHandler<javafx.event.ActionEvent> mOkHandler = e -> SwingUtilities.invokeLater(() -> {
            UIUtil.closeWindow(OioDiffMergeUI.this);
            mergeCompareOIO(OioDiffMergeUI.this.getDb(), mFileChooser.getPath());
        });

        /** Imports the OIO file (updated file) and, if it loads, opens the options dialog for
         * comparing it with the current DB design (base file).
         * @param db the current design
         * @param filePath path of the OIO file
         */
        private void mergeCompareOIO(Db db, String filePath) {
            // The merger pairs the current Db (the base) with the chosen file (the updated side).
            // importFile blocks the Swing thread until the import finishes.
            OioDiffMerger merger = new OioDiffMerger(db, filePath);
            merger.importFile(); // Blocking call
            // A null updated template means the import produced nothing to compare, so no further
            // dialog opens.
            if (merger.getUpdatedTemplate() != null) {
                // The owner is the main window, because this dialog has already been closed.
                FileDiffMergeOptionUI.createDialog(OrbitIO.getMainWindow(), merger);
            }
        }

    }

}
