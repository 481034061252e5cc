/*
 * Base for the contact sync strategies. Subclasses report reference and contact objects and cache
 * pin maps and contact layers in the protected fields, and this class turns those into deletions
 * and port fixes. Deleting walks the contact pins and removes the whole device when the pin's
 * device template is a pin, otherwise only the pin template. Aligning runs PinOffsetAutoFix on
 * each pin map and passes the non-reference side's path and port first. isRefOnA decides which
 * side of a map or layer is the reference.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.inter_substrate_checks.auto_fix.PinOffsetAutoFix;

import java.util.List;

abstract class ContactSync {

    protected Db mDb;
    /**
     * Lazily filled by subclasses; null means the value is not yet computed.
     */
    protected List<ContactLayer> contactLayers;
    protected List<PinMap> pinMaps;

    protected ContactSync(Db db) {
        mDb = db;
    }

    public abstract boolean hasContactObject();
    public abstract List<DevicePath> getRefDevPaths();
    public abstract List<DevicePath> getContactDevPaths();
    public abstract List<HierInst<PinTemplate>> getRefHierPins();
    public abstract List<HierInst<PinTemplate>> getContactHierPins();
    public abstract List<PinMap> getPinMaps();
    public abstract List<ContactLayer> getContactLayers();

    public abstract boolean isRefOnA(PinMap pinMap);
    public abstract boolean isRefOnA(ContactLayer contactLayer);

    public abstract void delete();
    public abstract void alignLoc();

    public int getContactPinSize() {
        return getContactHierPins().size();
    }

    protected void deleteContactPins() {
        for (HierInst<PinTemplate> hierPin : getContactHierPins()) {
            deleteContactPin(hierPin);
        }
    }

    protected void deleteContactPins(ContactLayer contactLayer) {
        boolean isRefOnA = isRefOnA(contactLayer);
        // Iterates over a list copy that AUtil.arrayList makes before any deletion starts.
        for (PinMap pinMap : AUtil.arrayList(PinMap.get(contactLayer))) {
            // Takes the pin on the side opposite the reference.
            HierInst<PinTemplate> hierPin = isRefOnA ? pinMap.getHierPinB() : pinMap.getHierPinA();
            deleteContactPin(hierPin);
        }
    }

    protected void alignContactPins() {
        for (PinMap pinMap : getPinMaps()) {
            alignContactPin(pinMap);
        }
    }

    protected void alignContactPins(ContactLayer contactLayer) {
        for (PinMap pinMap : PinMap.get(contactLayer)) {
            alignContactPin(pinMap);
        }
    }

    private void deleteContactPin(HierInst<PinTemplate> hierPin) {
        // Hierarchical pins that are no longer valid are skipped.
        if (!hierPin.isValid()) {
            return;
        }
        // When the pin lives in a pin device, the whole device is deleted instead of only the pin.
        if (isPinDevice(hierPin)) {
            hierPin.getPath().getDevice().deleteFromDb();
        } else {
            hierPin.getSecond().deleteFromDb();
        }
    }

    private void alignContactPin(PinMap pinMap) {
        PortTemplate portA = getPort(pinMap.getPinA());
        PortTemplate portB = getPort(pinMap.getPinB());
        // getPort returns null for zero ports or for more than one, so such maps are not aligned.
        if (portA == null || portB == null) {
            return;
        }
        PinOffsetAutoFix autoFix = new PinOffsetAutoFix(mDb, pinMap.getOwner());
        if (isRefOnA(pinMap))
            autoFix.fixHierPort(pinMap.getPinBPath(), portB, pinMap.getPinAPath(), portA);
        else
            autoFix.fixHierPort(pinMap.getPinAPath(), portA, pinMap.getPinBPath(), portB);
    }

    protected static PortTemplate getPort(PinTemplate pin) {
        // With zero ports the result is null, with one port it is that port, and when a second
        // port follows, the method logs and returns null.
        IterableIterator<PortTemplate> portItr = pin.getPortTemplates();
        PortTemplate port = null;
        while (portItr.hasNext()) {
            if (port != null) {
                ALog.logDebug("Pin '%s' has more than one port", pin.getKeyStr());
                return null;
            }
            port = portItr.next();
        }
        return port;
    }

    protected DevicePath getContactDevPath(ContactLayer cl) {
        // When the reference is on A, the contact device is on B, and the reverse.
        if (isRefOnA(cl)) {
            return cl.getDevicePathB();
        }
        return cl.getDevicePathA();
    }

    private static boolean isPinDevice(HierInst<PinTemplate> hierPin) {
        return hierPin.getPath().getDeviceTemplate().amIAPin();
    }
}
