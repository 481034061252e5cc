/*
 * Opens a dialog that creates one term for each chosen net. The term's name comes from regexes
 * applied to the text shown for that net. showUI builds and shows the dialog, and the constructor
 * stores the net list before init(). On OK, the work moves to the Swing thread inside one
 * DbHistory transaction. Each surviving name becomes a Term.create command run through Cp, and the
 * window closes afterwards.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.util.List;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class UserNet2TermBulkCreateUI extends BulkCreateUI<Net> {

    private static final String TITLE = "Bulk Create Terms from Nets";
    /**
     * Nets offered in the selection box and walked in this order when OK runs.
     */
    private List<Net> mUserNets;

    public static UserNet2TermBulkCreateUI showUI(Window owner, DevicePath devPath, List<Net> userNets) {
        final UserNet2TermBulkCreateUI dlg = new UserNet2TermBulkCreateUI(owner, devPath, userNets);
        dlg.setVisible(true);
        return dlg;
    }

    protected UserNet2TermBulkCreateUI(Window owner, DevicePath devPath, List<Net> userNets) {
        super(owner, TITLE, devPath);
        mUserNets = userNets;
        // The net list is assigned before init(), because the box builder and OK handler read it.
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new UserNet2TermBulkCreatePanel();
    }

    protected class UserNet2TermBulkCreatePanel extends BulkCreateUI<Net>.BulkCreatePanel {

        protected UserNet2TermBulkCreatePanel() {
            super();
        }

        @Override
        protected ItemBoxs.ObjItemBox<Net> newSelectedBox() {
            return new ItemBoxs.NetBox(
                    getChildDevPath(),
                    ItemBoxs.ItemBoxType.SELET,
                    mUserNets
            );
        }

        @Override
        protected ItemBoxs.NewNameBox newNewItemBox() {
            return new ItemBoxs.NewNameBox(getChildDevPath());
        }

        @Override
        protected EventHandler<ActionEvent> getOkHandler() {
            // Queues the work from the JavaFX action onto the Swing event thread.
            return (e) -> SwingUtilities.invokeLater(() -> {
                try (
                        final DbHistory.DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk create nets from terms");
                ) {
                    // An invalid selector regex throws here, before any term is created, and
                    // closeWindow is never reached.
                    final Pattern selectorPattern = getSelectorPattern(getSelectorRegex(), getSelectorRegexFlags());
                    for (Net item : mUserNets) {
                        if (!isVisibleSelectedItem(item)) continue;

                        final String refStr = getSelectorShowedStr(item);
                        final String newName = getNewName(selectorPattern, refStr);
                        // A null or empty derived name means this net gets no term.
                        if (newName == null || newName.isEmpty()) continue;
                        cpCreateTerm(newName, item);
                    }
                }
                // Reached only when the loop and the transaction's close completed without an
                // exception.
                UIUtil.closeWindow(UserNet2TermBulkCreateUI.this);
            });
        }

        private String getNewName(Pattern selectorPattern, String refStr) {
            return BulkHelper.getNewName(selectorPattern, refStr, getNewNameRegex());
        }

        private Pattern getSelectorPattern(String regex, int regexFlags) {
            return Pattern.compile(regex, regexFlags);
        }

        private void cpCreateTerm(String name, Net net) {
            // escape the name so it stays a single string literal in the command
            final String quotedName = name.replace("\\", "\\\\").replace("\"", "\\\"");
            // Sends the escaped name in quotes and the net's object string from CpHelper. For
            // example, the name x\y is sent as "x\\y".
            Cp.exec("Term.create(\"%s\", %s)", quotedName, CpHelper.getObjCmdStr(net));
        }

    }

}
