/*
 * Collects the merge targets for a FileDiffMerger in a modal dialog, then starts the compare.
 * createDialog builds and shows the dialog, and createJfxPanel supplies a panel holding a checkbox
 * tree of device paths rooted at the merger's original template. The OK handler copies the root
 * and device selections into the merger, runs compare and, on success, passes the merger to
 * FileInteractiveMergeUI. The shared mIsCloseNormal flag tells the window listener whether that
 * hand-off happened; if it did not, the listener cleans up the merger and refreshes the views of
 * the original Db.
 */
package com.velvevik.orbit.diff_merge.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.jfxui.AJFXDesignDialog;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.jfxui.OkCancelHBox;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DeviceFilters;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.diff_merge.FileDiffMerger;
import com.velvevik.orbit.jfxui.DevicePathCheckBoxTreeChooser;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.SwingUtilities;

/**
 * This class handles user configurable options to process the FileDiffMerger.
 *
 * The following are the stages after the user chooses a file to compare.
 * This is the first stage, which gives the user the option to specify any
 * additional criteria needed for the merge. When finished, the second stage,
 * FileInteractiveMergeUI, is launched to let the user do the actual
 * compare/merge.
 */
public class FileDiffMergeOptionUI extends AJFXDesignDialog {
    private static final String TITLE = "Compare/Merge";

    /**
     * A null merger returns null; assert false makes this fail fast when assertions are enabled
     * and otherwise lets it return null quietly.
     */
    public static FileDiffMergeOptionUI createDialog(Window owner, FileDiffMerger merger) {
        if (merger == null) {
            assert false;
            return null;
        }

        FileDiffMergeOptionUI dlg = new FileDiffMergeOptionUI(owner, merger);
        dlg.setVisible(true);
        return dlg;
    }

    /**
     * Only the OK handler sets this, and it does so before closing. Cancel or closing the window
     * leaves it false, so the listener performs the cleanup.
     */
    private boolean mIsCloseNormal = false;

    private final FileDiffMerger mMerger;
    private FileDiffMergeOptionPanel mDiffMergeOptionPanel;

    protected FileDiffMergeOptionUI(Window owner, FileDiffMerger merger) {
        // The dialog is bound to the merger's original Db, which is the same Db refreshed on
        // cleanup.
        super(merger.getOrigDb(), owner, TITLE, Dialog.ModalityType.APPLICATION_MODAL);
        mMerger = merger;
        init();

        // For cleanup after performing the merger functions
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (mIsCloseNormal) { // If closed normally, then skip below..
                    return;
                }
                // This runs only when the dialog closes without OK. It discards the merger's work
                // state, then refreshes views so they show the Db after cleanup.
                mMerger.cleanupPostMerge();
                OrbitIO.refreshViewsOf(merger.getOrigDb());
            }
        });
    }

    protected FileDiffMerger getMerger() {
        return mMerger;
    }

    /**
     * This delegates to the panel and works only after createJfxPanel has assigned
     * mDiffMergeOptionPanel. Before that the field is null.
     */
    protected Set<Device> getSelectedDevices() {
        return mDiffMergeOptionPanel.getSelectedDevices();
    }

    protected boolean isRootSelected() {
        return mDiffMergeOptionPanel.isRootSelected();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        // The panel is kept in a field so getSelectedDevices and isRootSelected can reach its
        // tree.
        mDiffMergeOptionPanel = new FileDiffMergeOptionPanel();
        return mDiffMergeOptionPanel;
    }

    private class FileDiffMergeOptionPanel extends AJFXPanel {

        private static final int PANEL_WIDTH = 300;
        private static final int PANEL_HEIGHT = 400;

        private DevicePathCheckBoxTreeChooser mDevicePathCheckBoxTreeView;

        public FileDiffMergeOptionPanel() {
            setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));
        }

        @Override
        protected Parent initSceneGraph() {
            final VBox pane = new VBox(5);

            final Label targetLabel = new Label("Target:");
            VBox.setVgrow(targetLabel, Priority.NEVER);
            pane.getChildren().add(targetLabel);

            // The tree starts at the original template and is filtered with FILTER_NONPIN.
            // setExpanded(false) then starts it collapsed.
            mDevicePathCheckBoxTreeView = new DevicePathCheckBoxTreeChooser(
                    new DevicePath(mMerger.getOriginalTemplate()),
                    DeviceFilters.FILTER_NONPIN);
            mDevicePathCheckBoxTreeView.setExpanded(false);
            VBox.setVgrow(mDevicePathCheckBoxTreeView, Priority.ALWAYS);
            pane.getChildren().add(mDevicePathCheckBoxTreeView);

            final HBox okCancelHBox = new OkCancelHBox(FileDiffMergeOptionUI.this, mOkHandler);
            pane.getChildren().add(okCancelHBox);

            return pane;
        }

        /**
         * JavaFX fires this handler on its application thread, so the merge work is queued onto
         * the Swing event thread with invokeLater. The flag must be set before closeWindow so that
         * windowClosed sees it and skips cleanup. From that point the merger's lifetime belongs to
         * the next stage.
         */
        EventHandler<ActionEvent> mOkHandler = e -> SwingUtilities.invokeLater(() -> {
            mIsCloseNormal = true; // Close normally, therefore skip document clean up
            UIUtil.closeWindow(FileDiffMergeOptionUI.this);
            // The selections are read from the tree after the window is closed, because the
            // panel's fields still hold the chooser.
            mMerger.setIsCompareRootDeviceTemplate(mDevicePathCheckBoxTreeView.isRootSelected());
            mMerger.setTargetDevices(mDevicePathCheckBoxTreeView.getSelectedDevices());
            // compare runs on the Swing thread. Only a true result opens the interactive stage,
            // owned by this dialog's owner. A false result just logs.
            if (mMerger.compare()) {
                ALog.flogInfo("Compare complete.");
                FileInteractiveMergeUI.showUI(FileDiffMergeOptionUI.this.getOwner(), mMerger);
            } else {
                ALog.flogError("Compare failed.");
            }

        });

        private Set<Device> getSelectedDevices() {
            return mDevicePathCheckBoxTreeView.getSelectedDevices();
        }

        private boolean isRootSelected() {
            return mDevicePathCheckBoxTreeView.isRootSelected();
        }

    }

}
