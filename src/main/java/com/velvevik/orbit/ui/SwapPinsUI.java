/*
 * Swaps the nets of two selected free pin instances in the current design through a Cp script
 * call, may also swap their contact pins, and then refreshes. The action ActionSwapPinNets is
 * enabled only when isValidForSelectedPins finds exactly two free pins of the same type. Running
 * the action swaps with the contact-pin check turned on and then refreshes connections or the
 * view. The public swapSelectedPins() swaps without the check or the refresh. Instance swaps and
 * contact-pin swaps both end in the four-argument cpSwapPins, which passes device paths and pin
 * template names as text.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SwapPinsUI {

    private SwapPinsUI() {
    }

    public static class ActionSwapPinNets extends AbstractAction {

        public ActionSwapPinNets() {
            super(SWAP_SELECTED_PINS_ACTIONNAME);
            // Stores a shorter label under a custom key alongside the action name.
            putValue("ButtonText", SWAP_SELECTED_PINS_BUTTONNAME);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a current design, nothing is swapped or refreshed.
            Design design = OrbitIO.getCurDesign();
            if (design == null)
                return;
            swapSelectedPins(true);
            refreshView();
        }

        @Override
        public boolean isEnabled() {
            // Evaluated from the current selection on each call, so the enabled state follows
            // selection changes.
            return super.isEnabled() && OrbitIO.getCurDb() != null && isValidForSelectedPins(true);
        }
    }

    public static final String SWAP_SELECTED_PINS_ACTIONNAME = "SwapSelectedPins";
    public static final String SWAP_SELECTED_PINS_BUTTONNAME = "Swap Nets";

    public static Action getSwapSelectedPinsAction() {
        return new ActionSwapPinNets();
    }

    public static void swapSelectedPins() {
        swapSelectedPins(false);
    }

    private static void swapSelectedPins(boolean checkContactPins) {

        // Only pins that are not fixed count; limit(3) is enough to tell exactly two from more
        // than two. Example: four free pins selected gives three here, and the swap is refused.
        List<HierInst<PinInstance>> selPins = OrbitIO.getCurDesign().getCurSelection().getSelectedHierInsts(PinInstance.class).stream().filter(hPin -> !hPin.getDbObject().fixed()).limit(3).collect(Collectors.toList());
        // Pin types aren't compared here; that check is in isValidForSelectedPins, which the
        // action consults through isEnabled.
        if (selPins.size() != 2) {
            ALog.logInfo("Select exactly two free pins");
            return;
        }
        // Grab the first two available free pins ... get the pins
        HierInst<PinInstance> selPinA = selPins.get(0);
        HierInst<PinInstance> selPinB = selPins.get(1);

        // Instance nets are swapped first; the contact-pin check then may ask to swap the contact
        // pins too.
        cpSwapPins(selPinA, selPinB);

        if (checkContactPins)
            checkContactPins(selPinA, selPinB);
    }

    private static void checkContactPins(HierInst<PinInstance> selPinA, HierInst<PinInstance> selPinB) {
        // Get the associated contact pins. Might be 0 or more.
        List<HierInst<PinTemplate>> contactPinAs = AUtil.arrayList(PinMap.getContactPin(selPinA));
        List<HierInst<PinTemplate>> contactPinBs = AUtil.arrayList(PinMap.getContactPin(selPinB));

        // No contact pins.
        if (contactPinAs.isEmpty() || contactPinBs.isEmpty())
            return;
        else if (contactPinAs.size() > 1 || contactPinBs.size() > 1) {
            // More than one contact pin on either side only logs at debug level and swaps nothing
            // further; no contact pin on either side returns silently.
            ALog.logDebug("Swap contact pins failed. There exist multiple contact pins for the selected pins.");
        } else {
            assert contactPinAs.size() == 1 && contactPinBs.size() == 1;
            // There is only one contact pin on each side.
            HierInst<PinTemplate> contactPinA = contactPinAs.get(0);
            HierInst<PinTemplate> contactPinB = contactPinBs.get(0);
            showOptionsUI(contactPinA, contactPinB);
            return;
        }
    }

    private static void showOptionsUI(HierInst<PinTemplate> contactPinA, HierInst<PinTemplate> contactPinB) {
        // op starts at 0, so with no main window or with warning dialogs suppressed, the contact
        // pins are swapped without asking; with the dialog shown, only a result of 0 swaps.
        int op = 0;
        if (AApp.getApp().getMainWin() != null && !OrbitApp.suppressWaringDialogs()) {
            String message = "Swap contact pins of selected pins?";
            op = OrbitApp.showWarningConfirmDialog(message, "Swap Pins");
        }
        if (op == 0) {
            swapPins(contactPinA, contactPinB);
        }
    }

    private static void cpSwapPins(HierInst<PinInstance> pinInstA, HierInst<PinInstance> pinInstB) {
        // A pin instance is identified by its device path plus its pin template.
        cpSwapPins(pinInstA.getPath(), pinInstA.getDbObject().getPinTemplate(), pinInstB.getPath(), pinInstB.getDbObject().getPinTemplate());
    }

    private static void swapPins(HierInst<PinTemplate> contactPinA, HierInst<PinTemplate> contactPinB) {
        cpSwapPins(contactPinA.getPath(), contactPinA.getDbObject(), contactPinB.getPath(), contactPinB.getDbObject());
    }

    private static void cpSwapPins(DevicePath devPathA, PinTemplate pinTA, DevicePath devPathB, PinTemplate pinTB) {
        // Objects are passed as text, as full device paths and pin template names, and the script
        // call resolves them against curDb().
        Cp.exec("com.velvevik.orbit.util.SwapPins.swapPins(curDb(), \"%s\", \"%s\", \"%s\", \"%s\")", devPathA.getAFullPath(), pinTA.getName(), devPathB.getAFullPath(), pinTB.getName());
    }

    private static void refreshView() {
        Db db = OrbitIO.getCurDb();
        // When any Connection objects exist, connections are rebuilt through
        // UserCommands.createConnections inside a named transaction; otherwise only the current
        // view is refreshed.
        if (db.getObjectCount(Connection.class) > 0) {
            DbHistory history = db.getHistory();
            try (DbHistory.DbTransaction transaction = history.newDbTransaction("Refresh Connection After Swap Nets")) {
                Cp.exec("%s.createConnections()", UserCommands.class.getName());
            }
        } else {
            OrbitIO.getApp().refreshCurrentView(false);
        }
    }

    public static boolean isValidForSelectedPins(boolean checkContactPins) {
        // Uses the same free-pin selection as swapSelectedPins, and the two pins must also have
        // equal types. Example: one fixed pin and two free pins of the same type selected yields
        // true.
        List<HierInst<PinInstance>> selPins = OrbitIO.getCurDesign().getCurSelection().getSelectedHierInsts(PinInstance.class).stream().filter(hPin -> !hPin.getDbObject().fixed()).limit(3).collect(Collectors.toList());
        if (selPins.size() != 2) {
            return false;
        }
        // Grab the first two available free pins ... get the pins
        HierInst<PinInstance> selPinA = selPins.get(0);
        HierInst<PinInstance> selPinB = selPins.get(1);
        return selPinA.getDbObject().getType() == selPinB.getDbObject().getType();
    }
}
