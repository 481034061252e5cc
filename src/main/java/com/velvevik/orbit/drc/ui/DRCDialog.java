package com.velvevik.orbit.drc.ui;

import com.velvevik.acl.AProgress;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.drc.DRC;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * The main DRC dialog which is shown when people run DRCs.
 *
 */
public class DRCDialog extends DbDialog {

    /**
     * Show the UI with the current Db.
     * @return a reference to the DRCDialog that was created, or null if there was an error.
     */
    public static DRCDialog showUi() {
        return showUi(null);
    }

    /**
     * Show the UI with the given Db.
     *
     * @param layout the {@link Db} to create the UI for, or null if the current Db
     * should be used.
     * @return a reference to the DRCDialog that was created, or null if there was an error.
     */
    public static DRCDialog showUi(Db layout) {
        if (layout == null)
            layout = OrbitIO.getCurDb();
        // With neither a given nor a current Db, no dialog is created.
        if (layout == null)
            return null;
        DRCDialog drcDialog = new DRCDialog(OrbitIO.getMainWindow(), layout);
        drcDialog.setVisible(true);
        return drcDialog;
    }



    protected DRCOptions mDrcOptions = null;
    protected DRCDisplay mDrcDisplay = null;
    protected JProgressBar mProgressBar = null;
    protected JComponent mButtonRowFiller;

    /**
     * Construct a new DRCDialog which has results already available
     *
     * @param owner the owner window
     * @param layout the Db to check
     * @param checks the Checks to display information for
     */
    public DRCDialog(Window owner, Db layout, DRC.Checks checks) {
        super(layout, owner, "Check Rules");
        init(checks);
    }

    /**
     * Construct a new DRCDialog which has no results, and only displays the check options.
     * @param owner the owner window
     * @param layout the Db to check
     */
    public DRCDialog(Window owner, Db layout) {
        this(owner, layout, null);
    }

    protected void init(DRC.Checks checks) {
        GridBagManager layout = GridBagManager.layout((Container) getContentPane());
        // Exactly one of mDrcDisplay and mDrcOptions is set, and that choice decides which mode
        // the dialog is in.
        if (checks != null) {
            mDrcDisplay = layout.add(new DRCDisplay(mDb, checks), GridBagManager.FILLALL_REMAINX);
        } else {
            mDrcOptions = layout.add(new DRCOptions(mDb), GridBagManager.FILLALL_REMAINX);
        }
        layout.newline();
        layout.pushFillX();
            mProgressBar = layout.add(new JProgressBar(), GridBagManager.FILLX);
            mProgressBar.setVisible(false);

            // The filler and the progress bar share one row, and setProgressVisible() shows
            // exactly one of them.
            mButtonRowFiller = layout.addFillX();
            JButton btnOk = layout.add(new JButton("Run"));
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runChecks();
                }
            });
            JButton btnClose = layout.add(new JButton("Close"));
        layout.pop();
        UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnOk);
        pack();
        UIUtil.center(this);
    }



    protected void setProgressVisible(boolean visible) {
        mProgressBar.setVisible(visible);
        // hide the fixed spacer when displaying the progress bar.
        mButtonRowFiller.setVisible(!visible);
        // The layout is redone now rather than queued, for the same reason as the immediate
        // painting in setProgress(): this thread stays busy until the checks finish.
        mProgressBar.getParent().doLayout();
    }

    protected void runChecks() {
        DRC.Engine drcEngine = new DRC.Engine(mDb);

        // Only options-mode dialogs run anything. In a results dialog mDrcOptions is null and Run
        // does nothing, as it also does when apply() returns false.
        if (mDrcOptions != null && mDrcOptions.apply()) {
            // Apply options
            drcEngine.isJustSelected(mDrcOptions.mToggleChecks1.isSelected());


            // Add all selected checks.
            for (DRCOptions.CheckListItem cli : mDrcOptions.getChecks()) {
                if (!cli.getIsSelected())
                    continue;

                DRC.Check check = cli.getCheck();
                drcEngine.addCheck(check);
            }

            if (drcEngine.getChecks().size() == 0) {
                JOptionPane.showMessageDialog(this, "No checks selected, nothing to do.", "Check Rules", JOptionPane.WARNING_MESSAGE);
                return;
            }

            ProgressTracker progressTracker = new ProgressTracker(drcEngine);
            progressTracker.start();

            long violations = drcEngine.execute();

            // Restore all the widgets so the code below works properly.
            progressTracker.end();

            if (violations == 0) {
                JOptionPane.showMessageDialog(OrbitIO.getMainWindow(), "No violations found in the selected checks.", "Complete", JOptionPane.INFORMATION_MESSAGE);
            } else {
                // show progress while the results display is prepared.
                setProgressVisible(true);
                setProgress(100, "Preparing results display...");

                // Results open in a separate dialog while this options dialog stays open, so
                // checks can be re-run.
                DRCDialog drcDialog = new DRCDialog(OrbitIO.getMainWindow(), mDb, drcEngine.getChecks());
                drcDialog.setVisible(true);

                setProgressVisible(false);
            }
        }
    }

    protected class ProgressTracker implements DRC.EngineListener, AProgress.Listener {
        protected DRC.Engine mEngine;
        protected HashMap<DRC.Check, Integer> mCheck2CompletePct = new HashMap<DRC.Check, Integer>();
        protected String mCurProgressMsg = null;

        public ProgressTracker(DRC.Engine engine) {
            mEngine = engine;
        }

        public void start() {
            for (DRC.Check check : mEngine.getChecks()) {
                if (check instanceof AProgress.Provider)
                    ((AProgress.Provider)check).addProgressListener(this);
                // Every check starts at 0 so the average counts checks that have not yet run. With
                // four checks and only the first finished, the bar shows 25.
                mCheck2CompletePct.put(check, 0);
            }

            setProgressVisible(true);
            mEngine.addListener(this);
        }

        public void end() {
            mEngine.removeListener(this);
            setProgressVisible(false);
        }

        public void notifyCheckStart(DRC.Check check) {
            mCheck2CompletePct.put(check, 0);
            mCurProgressMsg = "Running " + check.getName() + ".";
            updateProgress();
        }

        public void notifyCheckEnd(DRC.Check check) {
            mCheck2CompletePct.put(check, 100);
            mCurProgressMsg = check.getName() + " complete.";
            updateProgress();
        }

        public void progressUpdate(AProgress.Provider src, int percent, String message) {
            // The cast holds because start() registers this listener only on checks that are also
            // AProgress.Provider.
            mCheck2CompletePct.put((DRC.Check) src, percent);
            mCurProgressMsg = message;
            updateProgress();
        }

        protected void updateProgress() {
            int complete = 0;
            for (int c : mCheck2CompletePct.values())
                complete += c;
            // Average of the per-check percentages. For example, three checks at 100, 50 and 0
            // give 150 / 3 = 50. The map is never empty here, because start() seeds every check
            // and runChecks() returns before tracking when no check is selected.
            complete /= mCheck2CompletePct.size();
            setProgress(complete, mCurProgressMsg);
        }
    }

    protected void setProgress(int percent, String msg) {
        mProgressBar.setValue(percent);
        // A null or empty message hides the bar's text instead of showing a blank string.
        if (msg == null || msg.length() < 1) {
            mProgressBar.setStringPainted(false);
        } else {
            mProgressBar.setStringPainted(true);
            mProgressBar.setString(msg);
        }
        // execute() runs on the thread that handled the Run click, so queued repaints would not
        // happen until every check has finished. Painting immediately is what makes progress
        // visible during the run.
        mProgressBar.paintImmediately(mProgressBar.getVisibleRect());
    }
}
