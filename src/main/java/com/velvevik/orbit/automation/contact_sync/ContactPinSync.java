/*
 * Handles a pin template: its contact pins are found through pin maps from every hierarchical
 * instance of the pin's device template. Pin maps come directly from the pin, and contact layers
 * are derived from those maps. Each list is computed once and cached. Delete and align use the
 * shared routines in ContactSync.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

class ContactPinSync extends ContactSync {
    private final PinTemplate refPin;
    private List<HierInst<PinTemplate>> contactHierPins;

    public ContactPinSync(PinTemplate refPin) {
        super(refPin.getDb());
        this.refPin = refPin;
    }

    @Override
    public boolean hasContactObject() {
        return !getContactHierPins().isEmpty();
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
    public List<DevicePath> getRefDevPaths() {
        return Collections.emptyList();
    }

    @Override
    public List<DevicePath> getContactDevPaths() {
        return Collections.emptyList();
    }

    @Override
    public List<HierInst<PinTemplate>> getRefHierPins() {
        // Creates one hierarchical pin per instance of the owning device template; mapAndNonNull
        // drops instances whose mapping is null.
        return AUtil.arrayList(refPin.getDeviceTemplate().getHierarchicalInstances().mapAndNonNull(devPath -> HierInst.create(devPath, refPin)));
    }

    @Override
    public List<ContactLayer> getContactLayers() {
        if (contactLayers == null) {
            // A layer shared by several of the pin's maps appears only once.
            contactLayers = getPinMaps().stream()
                    .map(PinMap::getContactLayer)
                    .distinct()
                    .collect(Collectors.toList());
        }
        return contactLayers;
    }

    @Override
    public List<PinMap> getPinMaps() {
        if (pinMaps == null) {
            pinMaps = AUtil.arrayList(PinMap.get(refPin));
        }
        return pinMaps;
    }

    @Override
    public List<HierInst<PinTemplate>> getContactHierPins() {
        if (contactHierPins == null) {
            // distinct keeps a contact pin that is reachable from several instances only once.
            contactHierPins = AUtil.arrayList(refPin.getDeviceTemplate().getHierarchicalInstances()
                    .flatMap(devPath -> PinMap.getContactPin(devPath, refPin))
                    .distinct());
        }
        return contactHierPins;
    }

    @Override
    public boolean isRefOnA(PinMap pinMap) {
        return pinMap.getPinA() == refPin;
    }

    @Override
    public boolean isRefOnA(ContactLayer contactLayer) {
        // The reference is side A when the layer's A template is the pin's own device template. A
        // layer joining two instances of that same template therefore always counts as A.
        return contactLayer.getDeviceTemplateA() == refPin.getDeviceTemplate();
    }
}
