/*
 * A document-modal dialog that generates pin maps from physical contacts and then runs pin map
 * checks. The top panel holds the Create NetMaps option; below it sits the checking options panel
 * from PinMapCheckOptionUI, built with this dialog's database. Pressing OK requests generation
 * using the checkbox value, then runs the checks configured in the checking panel, then closes the
 * dialog and logs completion. The menu action is enabled only while a current database exists.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckOptionUI;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class PinMapGeneratorUI extends DbDialog {
    protected PinMapOptionsPanel mPinMapOptionsPnl;

    protected PinMapCheckOptionUI.CheckingOptionsPanel mCheckingOptionsPanel;

    public static Action getAction() {

        return new AbstractAction("Generate PinMaps") {
            @Override public void actionPerformed(ActionEvent e) {
                showUI(OrbitIO.getMainWindow());
            }

            @Override
            public boolean isEnabled() {
                return super.isEnabled() && OrbitIO.getCurDb() != null;
            }
        };
    }

    public static void showUI(Window owner) {
        PinMapGeneratorUI dlg = new PinMapGeneratorUI(owner);
        dlg.setVisible(true);
    }

    public PinMapGeneratorUI(Window owner) {
        // DOCUMENT_MODAL blocks input to the other windows of the owner's document while the
        // dialog is open.
        super(OrbitIO.getApp().getCurrentDb(), owner, "Generate PinMaps", Dialog.ModalityType.DOCUMENT_MODAL);

        GridBagManager l = GridBagManager.layout(this);

        // PinMap Options Panel
        mPinMapOptionsPnl = new PinMapOptionsPanel();
        l.add(mPinMapOptionsPnl, GridBagManager.FILLALL_REMAINX);
        l.newline();

        // Checking Options Panel
        mCheckingOptionsPanel = new PinMapCheckOptionUI.CheckingOptionsPanel(mDb, this);

        l.add(mCheckingOptionsPanel, GridBagManager.FILLALL_REMAINX);
        l.newline();

        // The OK and Cancel buttons are added between pushFillXRemainX and pop, with a horizontal
        // filler before them that puts them after empty space on their row.
        l.pushFillXRemainX();
        l.addFillX();
        {
            JButton btnOk = l.add(new JButton("OK"));
            btnOk.addActionListener(mOkHandler);
            JButton btnCancel = l.add(new JButton("Cancel"));
            l.pop();
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        }

        pack();
        setMinimumSize(getMinimumSize());
        UIUtil.center(this);
    }

    /**
     * Instance field initializers run before the rest of the constructor body, so this listener
     * already exists when the constructor attaches it to the OK button.
     */
    protected ActionListener mOkHandler = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            generatePinMaps();
            checkPinMaps();

            // Execution Complete
            UIUtil.closeWindow(PinMapGeneratorUI.this);
            // The completion message is logged after the window has been closed.
            ALog.logInfo("Generating port mapping from physical contact complete.");
        }

        protected void generatePinMaps() {
            PinMapCheckOptionUI.cpGeneratePinMaps(mPinMapOptionsPnl.createNetMap());
        }

        protected void checkPinMaps() {
            PinMapCheckOptionUI.cpExecuteChecking(mDb, mCheckingOptionsPanel);
        }
    };

    protected static class PinMapOptionsPanel extends JPanel {
        protected JCheckBox mCreateNetMap;

        public PinMapOptionsPanel() {
            this.setBorder(BorderFactory.createTitledBorder("PinMap Options"));

            GridBagManager l = new GridBagManager(this);
            mCreateNetMap = l.add(new JCheckBox("Create NetMaps and parent nets"), GridBagManager.LEFT.noInsets());
            mCreateNetMap.setSelected(true);
            mCreateNetMap.setToolTipText("Create a net mapping for two contact pins.");
            l.newline();

            l.addFillX();
            // The minimum size is pinned to the preferred size so the panel does not shrink below
            // the checkbox.
            setMinimumSize(getPreferredSize());
        }

        public boolean createNetMap() {
            return mCreateNetMap.isSelected();
        }
    }
}
