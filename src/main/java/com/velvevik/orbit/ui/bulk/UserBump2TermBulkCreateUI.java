/*
 * Opens a dialog that creates one term for each chosen bump device. The name of each term comes
 * from applying regexes to the text shown for that device. showUI builds the dialog and shows it.
 * The constructor stores the device list and the template-to-selection map before calling init().
 * The JavaFX panel supplies a selection box and a new-name box. On OK, the work moves to the Swing
 * thread, every creation runs inside one DbHistory transaction, and each term is made by executing
 * a formatted command string through Cp. The window closes after the transaction is closed.
 */
package com.velvevik.orbit.ui.bulk;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.jfxui.AJFXPanel;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.bump.BumpSelectedInfo;
import com.velvevik.orbit.term.BulkHelper;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.Window;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import javax.swing.SwingUtilities;

public class UserBump2TermBulkCreateUI extends BulkCreateUI<Device> {

    private static final String TITLE = "Bulk Create Terms from Bumps";
    /**
     * Devices offered in the selection box and walked in this order when OK runs.
     */
    private final List<Device> mUserItems;
    /**
     * Lets a template map to a chosen term. Templates without an entry fall back to the template's
     * own term.
     */
    private final Map<DeviceTemplate, BumpSelectedInfo> mBumpDevT2SelectedInfo;

    public static UserBump2TermBulkCreateUI showUI(
            Window owner,
            DevicePath devPath, List<Device> userItems,
            Map<DeviceTemplate, BumpSelectedInfo> bumpDevT2SelectedInfo
    ) {
        final UserBump2TermBulkCreateUI dlg = new UserBump2TermBulkCreateUI(
                owner,
                devPath, userItems,
                bumpDevT2SelectedInfo
        );
        dlg.setVisible(true);
        return dlg;
    }

    protected UserBump2TermBulkCreateUI(
            Window owner,
            DevicePath devPath, List<Device> userItems,
            Map<DeviceTemplate, BumpSelectedInfo> bumpDevT2SelectedInfo
    ) {
        super(owner, TITLE, devPath);
        mUserItems = userItems;
        mBumpDevT2SelectedInfo = bumpDevT2SelectedInfo;
        // Both fields are assigned before init(), because the panel's box builder and OK handler
        // read them.
        init();
    }

    @Override
    protected AJFXPanel createJfxPanel() {
        return new UserNet2TermBulkCreatePanel();
    }

    protected class UserNet2TermBulkCreatePanel extends BulkCreateUI<Device>.BulkCreatePanel {

        protected UserNet2TermBulkCreatePanel() {
            super();
        }

        @Override
        protected ItemBoxs.ObjItemBox<Device> newSelectedBox() {
            // The selection box shows each device through these two getters, in this order.
            final List<BulkHelper.StringGetter<Device>> stringGetters = AUtil.arrayList(
                    BulkHelper.BumpStringGetter,
                    BulkHelper.BumpNetStringGetter
            );
            return new ItemBoxs.BumpBox(
                    getChildDevPath(),
                    ItemBoxs.ItemBoxType.SELET,
                    mUserItems,
                    stringGetters
            );
        }

        @Override
        protected ItemBoxs.NewNameBox newNewItemBox() {
            return new ItemBoxs.NewNameBox(getChildDevPath());
        }

        @Override
        protected EventHandler<ActionEvent> getOkHandler() {
            // The JavaFX action is queued onto the Swing event thread, so the commands and the
            // window close run there rather than on the FX thread.
            return (e) -> SwingUtilities.invokeLater(() -> {
                try (
                        final DbHistory.DbTransaction transaction = DbHistory.newDbTransaction(getDb(), "Bulk create nets from terms");
                ) {
                    // Compiled once per OK press. An invalid selector regex throws here, before
                    // any term is created, and the close call below is never reached.
                    final Pattern selectorPattern = getSelectorPattern(getSelectorRegex(), getSelectorRegexFlags());
                    for (Device item : mUserItems) {
                        // Skips any item that isVisibleSelectedItem rejects, so those devices get
                        // no term.
                        if (!isVisibleSelectedItem(item)) continue;

                        final String refStr = getSelectorShowedStr(item);
                        final String newName = getNewName(selectorPattern, refStr);
                        // A null or empty derived name means no term for this device; the loop
                        // goes on with the next one.
                        if (newName == null || newName.isEmpty()) continue;
                        cpCreateTerm(newName, item);
                    }
                }
                // Runs only if the transaction block finished without throwing.
                UIUtil.closeWindow(UserBump2TermBulkCreateUI.this);
            });
        }

        private String getNewName(Pattern selectorPattern, String refStr) {
            return BulkHelper.getNewName(selectorPattern, refStr, getNewNameRegex());
        }

        private Pattern getSelectorPattern(String regex, int regexFlags) {
            return Pattern.compile(regex, regexFlags);
        }

        private void cpCreateTerm(String name, Device bumpDev) {
            final DeviceTemplate bumpDevT = bumpDev.getTemplate();
            final BumpSelectedInfo bumpSelectedInfo = mBumpDevT2SelectedInfo.get(bumpDevT);
            // If the device's template has an entry in the map, that entry's term is used. For
            // example, template T mapped to info with term X gives X, while an unmapped T gives
            // T.getTerm().
            final Term bumpTerm = bumpSelectedInfo == null? bumpDevT.getTerm(): bumpSelectedInfo.getTerm();
            // escape the name so it stays a single string literal in the command
            final String quotedName = name.replace("\\", "\\\\").replace("\"", "\\\"");
            // The command gets the device and term as object strings from CpHelper, plus the
            // escaped name inside quotes. For example, the name a"b is sent as "a\"b".
            Cp.exec(
                    "com.velvevik.orbit.term.Bump2Term.execute(%s, %s, \"%s\")",
                    CpHelper.getObjCmdStr(bumpDev),
                    CpHelper.getObjCmdStr(bumpTerm),
                    quotedName
            );
        }

    }

}
