/*
 * Handles a device that is itself a pin: its contact pins are those that pin maps link to the
 * template's first pin at every path where the device is placed. The contact pin list is computed
 * once and cached. Contact layers and pin maps are built lazily from the device's own single path
 * and kept in the base class fields. It reports no device paths, so the engine's dialog lists it
 * only under pins. Delete and align delegate to the shared ContactSync routines.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class ContactPinDevSync extends ContactSync {
    private final Device refDevPin;
    private List<HierInst<PinTemplate>> contactHierPins;

    public ContactPinDevSync(Device refDevPin) {
        super(refDevPin.getDb());
        this.refDevPin = refDevPin;
    }

    @Override
    public boolean hasContactObject() {
        return hasContactPin();
    }

    private boolean hasContactPin() {
        return !getContactHierPins().isEmpty();
    }

    @Override
    public List<DevicePath> getRefDevPaths() {
        return Collections.emptyList();
    }

    @Override
    public List<DevicePath> getContactDevPaths() {
        return Collections.emptyList();
    }

    @Override
    public List<HierInst<PinTemplate>> getRefHierPins() {
        // The template's first pin serves as the reference pin on every instance path of the
        // device.
        PinTemplate pin = refDevPin.getTemplate().getPin1();
        return refDevPin.getAllPaths().map(refDevPath -> HierInst.create(refDevPath, pin)).collect(Collectors.toList());
    }

    @Override
    public List<ContactLayer> getContactLayers() {
        if (contactLayers == null) {
            // A single device path built from the device gives the layers, cached in the protected
            // base field.
            contactLayers = AUtil.arrayList(ContactLayer.get(new DevicePath(refDevPin)));
        }
        return contactLayers;
    }

    @Override
    public List<PinMap> getPinMaps() {
        if (pinMaps == null) {
            // The pin maps are looked up between the device's path and the template of its own
            // pin, and the result is cached.
            pinMaps = AUtil.arrayList(PinMap.get(new DevicePath(refDevPin), refDevPin.getPin().getPinTemplate()));
        }
        return pinMaps;
    }

    @Override
    public List<HierInst<PinTemplate>> getContactHierPins() {
        if (contactHierPins == null) {
            PinTemplate pin = refDevPin.getTemplate().getPin1();
            // A template without a first pin returns an empty list and leaves the cache null, so
            // the check repeats on each call. hasContactObject is then false and the engine never
            // queues this sync.
            if (pin == null) {
                return Collections.emptyList();
            }
            // distinct removes a contact pin that is reached from several instance paths.
            contactHierPins = refDevPin.getAllPaths()
                    .flatMap(refDevPath -> PinMap.getContactPin(refDevPath, pin).stream())
                    .distinct()
                    .collect(Collectors.toList());
        }
        return contactHierPins;
    }

    @Override
    public void delete() {
        deleteContactPins();
    }

    @Override
    public void alignLoc() {
        alignContactPins();
    }

    @Override
    public boolean isRefOnA(PinMap pinMap) {
        // Uses identity: the reference is side A only when the map's device A is this exact device
        // object.
        return pinMap.getDeviceA() == refDevPin;
    }

    @Override
    public boolean isRefOnA(ContactLayer contactLayer) {
        return contactLayer.isContactWithPathA(new DevicePath(refDevPin));
    }
}
