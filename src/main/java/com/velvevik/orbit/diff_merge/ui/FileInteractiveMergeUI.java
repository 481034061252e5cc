/*
 * Runs the second, interactive stage of a file compare/merge. If the merger found no differences,
 * showUI reports that, cleans up the merger and refreshes the original Db's views without opening
 * a window. Otherwise it opens this window, whose close listener performs the same cleanup and
 * refresh. verifyCloseUI asks the user to confirm and sets the close operation from the answer.
 */
package com.velvevik.orbit.diff_merge.ui;

import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.diff_merge.FileDiffMerger;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class FileInteractiveMergeUI extends InteractiveMergeUI {

    public static void showUI(Component owner, FileDiffMerger merger) {
        if (merger.getDiffs().isEmpty()) {
            JOptionPane.showMessageDialog(owner,
                    "No differences found.",
                    "Compare",
                    JOptionPane.INFORMATION_MESSAGE);
            merger.cleanupPostMerge();
            OrbitIO.refreshViewsOf(merger.getOrigDb());
        } else {
            new FileInteractiveMergeUI(owner, merger).setVisible(true);
        }

    }

    /**
     * Every window close, whether completed or abandoned, ends with cleanupPostMerge and a view
     * refresh.
     */
    public FileInteractiveMergeUI(Component owner, FileDiffMerger merger) {
        super(owner, merger);

        // For cleanup after performing the merger functions
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                merger.cleanupPostMerge();
                OrbitIO.refreshViewsOf(merger.getOrigDb());
            }
        });
    }

    @Override
    protected void verifyCloseUI() {
        int resp = JOptionPane.showConfirmDialog(this,
                "Complete merge?\n" +
                        "Any remaining changes will be discarded.",
                "Confirm Close",
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // OK sets DISPOSE_ON_CLOSE, and disposing fires windowClosed, which runs the cleanup.
        // Cancel, or dismissing the prompt (CLOSED_OPTION), sets DO_NOTHING_ON_CLOSE so the window
        // stays open.
        if (resp == JOptionPane.OK_OPTION) {
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        } else {
            setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }
    }

}
