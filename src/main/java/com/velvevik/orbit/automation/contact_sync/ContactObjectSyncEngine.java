/*
 * Collects database objects whose contact counterparts must be deleted or realigned, then applies
 * both kinds of work. addToSyncDelete and addToSyncLoc wrap a Device, PinTemplate or PinInstance
 * in a ContactSync subtype and queue it only if it reports a contact object at that moment.
 * execute runs delete before alignLoc. Unless quiet, each step first shows a confirmation dialog
 * listing up to ten contact devices and pins, and on a result of 0 runs all its queued work inside
 * one named database transaction. Neither queue is cleared after it runs.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class ContactObjectSyncEngine {
    private static final String WARNING_DIALOG_TITLE = "Sync Contact Object";
    /**
     * Caps how many list entries each dialog section (devices, pins) shows; one entry can still
     * print several lines, one per full path.
     */
    private static final int MAX_SHOW_NUM = 10;

    private final Db mDb;
    /**
     * Syncs whose contact objects are removed by delete; filled only by addToSyncDelete.
     */
    private List<ContactSync> mSyncDelete = new LinkedList<>();
    private List<ContactSync> mSyncLoc = new LinkedList<>();

    public ContactObjectSyncEngine(Db db) {
        mDb = db;
    }

    public void addToSyncDelete(DbObject obj) {
        ContactSync contactSync = createContactSync(obj);
        if (contactSync != null && contactSync.hasContactObject()) {
            mSyncDelete.add(contactSync);
        }
    }

    public void addToSyncLoc(DbObject obj) {
        ContactSync contactSync = createContactSync(obj);
        if (contactSync != null && contactSync.hasContactObject()) {
            mSyncLoc.add(contactSync);
        }
    }

    /**
     * Picks the sync strategy: a device that is a pin gets ContactPinDevSync, any other device
     * ContactDevSync, a pin template ContactPinSync, and a pin instance ContactPinSync on its
     * template. Any other object, including null, yields null, which the add methods ignore.
     */
    private ContactSync createContactSync(DbObject obj) {
        ContactSync contactSync = null;
        if (obj instanceof Device) {
            Device devObj = (Device) obj;
            if (devObj.isPin()) {
                contactSync = new ContactPinDevSync(devObj);
            } else {
                contactSync = new ContactDevSync(devObj);
            }
        } else if (obj instanceof PinTemplate) {
            contactSync = new ContactPinSync((PinTemplate) obj);
        } else if (obj instanceof PinInstance) {
            contactSync = new ContactPinSync(((PinInstance) obj).getPinTemplate());
        }
        return contactSync;
    }

    public void execute() {
        // Dialogs are suppressed when there is no GUI workspace.
        execute(OrbitIO.getGuiWorkspace() == null);
    }

    public void execute(boolean quiet) {
        // Deletion always runs before alignment, and each has its own dialog and transaction.
        delete(quiet);
        alignLoc(quiet);
    }

    public void delete() {
        // This overload always asks for confirmation, even without a GUI workspace.
        delete(false);
    }

    public void delete(boolean quiet) {
        if (!isToDeleteExist()) {
            return;
        }
        // op starts at 0, so quiet mode behaves as if the dialog had returned 0; any other dialog
        // result skips the work.
        int op = 0;
        if (!quiet) {
            op = showWarningOptionDialog("Delete", mSyncDelete);
        }
        if (op == 0) {
            // All queued deletions share one transaction named "Delete contact", and
            // try-with-resources closes it even if a delete throws.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Delete contact")) {
                mSyncDelete.forEach(ContactSync::delete);
            }
        }
    }

    public void alignLoc(boolean quiet) {
        // Returns without a dialog when no queued entry has a contact object, which includes an
        // empty queue.
        if (!isToAlignExist()) {
            return;
        }
        int op = 0;
        if (!quiet) {
            op = showWarningOptionDialog("Align", mSyncLoc);
        }
        if (op == 0) {
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mDb, "Align contact")) {
                mSyncLoc.forEach(ContactSync::alignLoc);
            }
        }
    }

    private boolean isToDeleteExist() {
        return isToDoExist(mSyncDelete);
    }

    private boolean isToAlignExist() {
        return isToDoExist(mSyncLoc);
    }

    /**
     * Stops at the first entry reporting a contact object; an empty list gives false.
     */
    private boolean isToDoExist(List<ContactSync> csList) {
        for (ContactSync cs : csList) {
            if (cs.hasContactObject()) {
                return true;
            }
        }
        return false;
    }

    private int showWarningOptionDialog(String actionStr, List<ContactSync> csList) {
        String message = getWarningMassage(actionStr, csList);
        return OrbitApp.showWarningConfirmDialog(message, WARNING_DIALOG_TITLE);
    }

    /**
     * Builds an HTML message such as "Delete contact objects?" followed by the device section and
     * then the pin section; an empty section adds nothing.
     */
    private String getWarningMassage(String actionStr, List<ContactSync> csList) {
        return String.format("<html>" +
                        "%s contact objects?<br/>" +
                        "%s" +
                        "%s" +
                        "</html>",
                actionStr,
                getContactDevInfoStr(csList),
                getContactPinInfoStr(csList));
    }

    private String getContactDevInfoStr(List<ContactSync> csList) {
        List<DevicePath> contactDevPaths = getContactDevPaths(csList);
        if (contactDevPaths.isEmpty()) {
            return "";
        }
        String infoStr = "Contact Device:<br/>";
        // num counts entries, not printed paths. With 12 entries, the loop breaks after the tenth
        // and "and more ..." is appended. num reaches MAX_SHOW_NUM whenever there are at least ten
        // entries.
        int num = 0;
        for (DevicePath devPath : contactDevPaths) {
            for (DevicePath fulldevPath : devPath.getAllFullPaths()) {
                infoStr = String.format("%s &nbsp&nbsp %s <br/>", infoStr, fulldevPath.getString());
            }
            if (++num == MAX_SHOW_NUM) {
                break;
            }
        }
        if (num == MAX_SHOW_NUM) {
            infoStr = String.format("%s &nbsp&nbsp and more ...<br/>", infoStr);
        }
        return infoStr;
    }

    private String getContactPinInfoStr(List<ContactSync> csList) {
        List<HierInst<PinTemplate>> contactHierPins = getContactHierPins(csList);
        if (contactHierPins.isEmpty()) {
            return "";
        }
        String infoStr = "Contact Pin:<br/>";
        int num = 0;
        for (HierInst<PinTemplate> hierPin : contactHierPins) {
            for (DevicePath devPath : hierPin.getPath().getAllFullPaths()) {
                // Each full path of the pin's instance path is printed as path.pinName.
                infoStr = String.format("%s &nbsp&nbsp %s.%s <br/>", infoStr, devPath, hierPin.getSecond().getName());
            }
            if (++num == MAX_SHOW_NUM) {
                break;
            }
        }
        if (num == MAX_SHOW_NUM) {
            infoStr = String.format("%s &nbsp&nbsp and more ...<br/>", infoStr);
        }
        return infoStr;
    }

    private List<DevicePath> getContactDevPaths(List<ContactSync> csList) {
        // Flattens every sync's device paths in queue order and keeps duplicates that occur across
        // syncs.
        return csList.stream().flatMap(sync -> sync.getContactDevPaths().stream()).collect(Collectors.toList());
    }

    private List<HierInst<PinTemplate>> getContactHierPins(List<ContactSync> csList) {
        return csList.stream().flatMap(sync -> sync.getContactHierPins().stream()).collect(Collectors.toList());
    }
}
