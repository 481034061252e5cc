/*
 * Shows a modal list of choices and returns the one the user picked, or null. `show` builds the
 * dialog, lets an optional initializer adjust it, and then blocks in `setVisible` until the window
 * closes. The OK button and a double-click on an item share the `OK` listener, which sets
 * `mUserSaidOkeyDokey` and closes the window. `show` reads that flag and the list's selection only
 * after the window has closed.
 */
package com.velvevik.acl.ui.dlg;

import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/** A simple selection dialog */
public class SelectFromListDlg<T> extends ADialog {

    /**
     * Struct for supplying various default/initial settings for the dialog.
     */
    public interface Initializer<T> {
        void init(SelectFromListDlg<T> dlg);
    }

    /**
     * Returns null when the user did not accept. It also returns null when OK was pressed on an
     * empty list, because nothing is selected then.
     */
    public static <T> T show(Component owner, String title, List<T> list, Initializer<T> init) {
        SelectFromListDlg<T> dlg = new SelectFromListDlg<T>(owner, title, list);
        if (init != null) {
            init.init(dlg);
        }
        // The dialog is application-modal, so this call returns only after the window closes, when
        // the accept flag is final.
        dlg.setVisible(true);
        if (dlg.getUserAccepted()) {
            return dlg.getList().getSelectedValue();
        }
        return null;
    }

    /**
     * Only the `OK` listener sets this to true, and nothing resets it.
     */
    protected boolean mUserSaidOkeyDokey = false;

    /** Construct a dialog with the given owner, title, and list of choices. */
    public SelectFromListDlg(Component owner, String title, List<T> choices) {
        // "Select" is only a fallback title; `init` replaces it whenever a title is given.
        super(owner, "Select", Dialog.ModalityType.APPLICATION_MODAL);
        init(title, choices);
    }

    @SuppressWarnings("unchecked")
    protected void init(String title, List<T> choices) {
        if (title != null) {
            setTitle(title);
        }
        setRecallBounds(false);
        GridBagManager gbm = GridBagManager.layout(this);
        // `toArray` yields an `Object[]`; the cast passes at runtime because `T[]` erases to
        // `Object[]`.
        T[] choiceArray = (T[]) choices.toArray();
        mList = new JList<T>(choiceArray);
        JScrollPane sp = new JScrollPane(mList);
        mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Additional listener so that double-click might mimic 'ok'
        mList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // `locationToIndex` gives -1 when the list has no cells, so a double-click on an
                // empty list does not accept.
                if (e.getClickCount() == 2 && mList.locationToIndex(e.getPoint()) != -1) {
                    // The listener ignores its event, so passing null is harmless.
                    OK.actionPerformed(null);
                }
            }
        });
        gbm.add(sp, GridBagManager.FILLALL);
        gbm.newline();
        gbm.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
        JButton btnOk = new JButton("OK");
        gbm.add(btnOk);
        btnOk.addActionListener(OK);
        JButton btnCancel = new JButton("Cancel");
        gbm.add(btnCancel);
        gbm.pop();
        // Preselects the first item so that OK without a click returns it; this does nothing when
        // the list is empty.
        mList.setSelectedIndex(0);
        // so we can escape with the keyboard.
        UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
        pack();
        UIUtil.center(this);
    }

    protected JList<T> mList;

    // the selection is read from the list itself
    public JList<T> getList() {
        return mList;
    }

    // "Did they actually press OK?"
    public boolean getUserAccepted() {
        return mUserSaidOkeyDokey;
    }

    // used internally
    protected ActionListener OK = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The flag is set before closing so that `show` sees it once `setVisible` returns.
            mUserSaidOkeyDokey = true;
            UIUtil.closeWindow(SelectFromListDlg.this);
        }
    };
}
