/*
 * For one reference device, this gathers the contact layers on its top-level path and sorts them
 * into two kinds: layers where either side's template is an abstract contact device, which are
 * handled as whole contact devices, and all other layers, which are handled as contact pins. Each
 * getter fills its list on first call and returns that same list afterwards, so results reflect
 * the database at that first call. The `contactLayers` and `pinMaps` caches are inherited fields,
 * while the device-path and hierarchical-pin caches live here. `delete` and `alignLoc` walk the
 * same layers and pick the device or pin handling per layer, and alignment feeds up to three port
 * pairs into `AlignDeviceToFootprint`.
 */
package com.velvevik.orbit.automation.contact_sync;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.automation.align_device_footprint.AlignDeviceToFootprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ContactDevSync extends ContactSync {
    /**
     * Every `isRefOnA` check builds a fresh `DevicePath` from this device, and that path decides
     * which side of a contact layer counts as the reference side.
     */
    private final Device refDev;

    private List<DevicePath> contactDevPaths;
    private List<HierInst<PinTemplate>> contactHierPins;

    public ContactDevSync(Device refDev) {
        super(refDev.getDb());
        this.refDev = refDev;
    }

    @Override
    public boolean hasContactObject() {
        return hasContactDev();
    }

    private boolean hasContactDev() {
        // Calling this fills both the device-path cache and the hierarchical-pin cache as a side
        // effect.
        return !getContactDevPaths().isEmpty() || !getContactHierPins().isEmpty();
    }

    @Override
    public List<DevicePath> getRefDevPaths() {
        return AUtil.arrayList(refDev.getAllPaths());
    }

    @Override
    public List<DevicePath> getContactDevPaths() {
        if (contactDevPaths == null) {
            contactDevPaths = new ArrayList<>();

            for (ContactLayer contactLayer : getContactLayers()) {
                // Only abstract-contact layers contribute device paths here; the pin getter takes
                // exactly the complementary set, so each layer feeds only one of the two lists.
                if (!getIsAbstractContactDevice(contactLayer)) continue;

                // The contact side is always the side opposite the reference: when the reference
                // device is on A, the paths come from B, and the other way round.
                if (isRefOnA(contactLayer)) {
                    List<DevicePath> contactPaths = AUtil.arrayList(contactLayer.getDevicePathB().getAllFullPaths());
                    contactDevPaths.addAll(contactPaths);
                } else {
                    List<DevicePath> contactPaths = AUtil.arrayList(contactLayer.getDevicePathA().getAllFullPaths());
                    contactDevPaths.addAll(contactPaths);
                }
            }
        }

        return contactDevPaths;
    }

    @Override
    public List<HierInst<PinTemplate>> getRefHierPins() {
        return Collections.emptyList();
    }

    @Override
    public List<HierInst<PinTemplate>> getContactHierPins() {
        if (contactHierPins == null) {
            contactHierPins = new ArrayList<>();

            for (ContactLayer contactLayer : getContactLayers()) {
                if (getIsAbstractContactDevice(contactLayer)) continue;

                if (isRefOnA(contactLayer)) {
                    // `mapAndNonNull` drops pin maps whose B-side hierarchical pin is null, so the
                    // list can be shorter than the layer's pin-map count.
                    List<HierInst<PinTemplate>> contactPins = AUtil.arrayList(PinMap.get(contactLayer)
                            .mapAndNonNull(PinMap::getHierPinB));
                    contactHierPins.addAll(contactPins);
                } else {
                    List<HierInst<PinTemplate>> contactPins = AUtil.arrayList(PinMap.get(contactLayer)
                            .mapAndNonNull(PinMap::getHierPinA));
                    contactHierPins.addAll(contactPins);
                }
            }
        }

        return contactHierPins;
    }

    @Override
    public List<ContactLayer> getContactLayers() {
        if (contactLayers == null) {
            // Layers are looked up by the top-level path of the reference device, not by any
            // deeper instance path.
            contactLayers = AUtil.arrayList(ContactLayer.get(new DevicePath(refDev)));
        }

        return contactLayers;
    }

    @Override
    public List<PinMap> getPinMaps() {
        if (pinMaps == null) {
            // This flattens the pin maps of every cached layer, keeping them grouped in layer
            // order.
            pinMaps = AUtil.arrayList(AIterableItr.itr(getContactLayers()).flatMap(PinMap::get));
        }

        return pinMaps;
    }

    @Override
    public void delete() {
        for (ContactLayer cl : getContactLayers()) {
            // Unlike `alignLoc`, this does not skip invalid layers.
            if (getIsAbstractContactDevice(cl)) {
                deleteContactDevices(cl);
            } else {
                deleteContactPins(cl);
            }
        }
    }

    @Override
    public void alignLoc() {
        for (ContactLayer cl : getContactLayers()) {
            if (!cl.isValid()) continue;

            if (getIsAbstractContactDevice(cl)) {
                alignContactDevices(cl);
            } else {
                alignContactPins(cl);
            }
        }
    }

    private void deleteContactDevices(ContactLayer contactLayer) {
        DevicePath contactDevPath = getContactDevPath(contactLayer);
        DeviceTemplate contactDevT = contactDevPath.getDeviceTemplate();
        // All instances of the contact template are removed before the template itself, so the
        // deletion reaches every placement of that template, not only the one this layer points
        // at.
        contactDevT.deleteAllTemplateInsts();
        contactDevT.deleteFromDb();
    }

    private void alignContactDevices(ContactLayer cl) {
        AlignDeviceToFootprint autoMounting = new AlignDeviceToFootprint();
        DevicePath movedDevPath = getContactDevPath(cl);

        // For each pair, the contact side goes in first as the side to move and the reference side
        // second. For example, when the reference is on A, the call receives pin B's path and port
        // first, then pin A's.
        AlignDeviceToFootprint.MovedDevice mountedDevice = new AlignDeviceToFootprint.MovedDevice(movedDevPath);
        for (PinMap pm : getIdeaPinMap(cl)) {
            // Only the first port template of each pin is used.
            PortTemplate portA = pm.getPinA().getPortTemplates().next();
            PortTemplate portB = pm.getPinB().getPortTemplates().next();
            if (isRefOnA(cl)) {
                mountedDevice.addContactedPortPair(pm.getPinBPath(), portB, pm.getPinAPath(), portA);
            } else {
                mountedDevice.addContactedPortPair(pm.getPinAPath(), portA, pm.getPinBPath(), portB);
            }
        }

        autoMounting.addMovedDevice(mountedDevice);
        // Each call mounts exactly one contact device.
        autoMounting.autoMoveDevices();
    }

    /**
     * This picks at most three pin maps whose pins both have a port. The first two are accepted
     * unconditionally, even if they share a location. A later candidate is rejected only when its
     * transformed A-side location equals both earlier locations in x and y. With (0,0) and (0,0)
     * already taken, a third at (0,0) is skipped but one at (1,0) is kept; with (0,0) and (5,0)
     * taken, any third is kept.
     */
    private List<PinMap> getIdeaPinMap(ContactLayer cl) {
        List<PinMap> res = new ArrayList<>(3);

        APoint2D firstLoc = null;
        APoint2D secondLoc = null;

        IterableIterator<PinMap> clItr = PinMap.get(cl);
        for (PinMap pm : clItr) {
            PortTemplate portA = getPort(pm.getPinA());
            PortTemplate portB = getPort(pm.getPinB());
            if (portA == null || portB == null) continue;

            // The port's local location is mapped through pin A's path, so all comparisons happen
            // in a single coordinate frame.
            APoint2D pinALoc = pm.getPinAPath().transformPt(portA.getLoc());
            if (firstLoc == null) {
                firstLoc = pinALoc;
                res.add(pm);
            } else if (secondLoc == null) {
                secondLoc = pinALoc;
                res.add(pm);
            } else {
                if (pinALoc.getX() != firstLoc.getX() || pinALoc.getX() != secondLoc.getX() ||
                        pinALoc.getY() != firstLoc.getY() || pinALoc.getY() != secondLoc.getY()) {
                    res.add(pm);
                }
            }

            // Stopping at three matches the list's initial capacity and ends the scan early.
            if (res.size() == 3) break;
        }

        return res;
    }

    @Override
    public boolean isRefOnA(PinMap pinMap) {
        // Goes through the pin map's own contact layer, so the answer matches the `ContactLayer`
        // overload for that layer.
        return pinMap.getContactLayer().isContactWithPathA(new DevicePath(refDev));
    }

    @Override
    public boolean isRefOnA(ContactLayer contactLayer) {
        return contactLayer.isContactWithPathA(new DevicePath(refDev));
    }

    private boolean getIsAbstractContactDevice(ContactLayer contactLayer) {
        // A layer counts as an abstract-contact layer if either side's template is marked
        // abstract.
        return (contactLayer.getDeviceTemplateA().getIsAbstractContactDevice() || contactLayer.getDeviceTemplateB().getIsAbstractContactDevice());
    }

}
