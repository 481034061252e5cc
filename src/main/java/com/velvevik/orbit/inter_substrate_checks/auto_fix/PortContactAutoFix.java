/*
 * Adds or removes ports on the contact pin that mirrors a reference device's pin across a contact
 * layer. The constructor picks one side of the contact layer, A or B, as the target and the other
 * as the reference, then resolves the pin from a path string. addContactPort finds or creates the
 * matching contact pin on the target's substrate. It maps the net by name, transforms the port's
 * location and rotation into the contact pin's frame, and attaches a pad template that this
 * instance creates or finds once and then reuses. deletePort removes the port, or the whole pin
 * device, and then clears invalid pin maps.
 */
package com.velvevik.orbit.inter_substrate_checks.auto_fix;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A class to handle auto fix for port contact connection.
 * It add ContactPort to the target DevicePath.
 */

public class PortContactAutoFix {

    private final Db mDb;
    private final ContactLayer mContactLayer;
    /**
     * Chooses which side of the contact layer is the target; every A/B choice below (paths,
     * layers, pin lists) flips on this one flag.
     */
    private final boolean mIsTargetPortA;
    private final DevicePath mTargetDevPath;
    private final DevicePath mReferenceDevPath;
    private final HierInst<PinTemplate> mHierPin;
    /**
     * Lazily cached inverse of the target path's transform, mapping root coordinates into the
     * target device.
     */
    private AffineTransform mTransfromRoot2TargetDev;
    /**
     * Cached pad template; once set, every contact port this instance adds shares it.
     */
    private PadTemplate mContactPadT;

    /**
     * PortContactAutoFix constructor for a required parameter.
     *
     * @param db A Db to look up the pin path in
     * @param contactLayer A ContactLayer to be check
     * @param isTargetPortA A boolean to check whether port A of contact layer is the target or not
     * @param pinPathStr A pinPath strKey
     * @param pinName A pin name
     */
    public PortContactAutoFix(Db db, ContactLayer contactLayer, boolean isTargetPortA,
                         String pinPathStr, String pinName) {
        mDb = db;
        mContactLayer = contactLayer;
        mIsTargetPortA = isTargetPortA;
        mTargetDevPath = isTargetPortA ? contactLayer.getDevicePathA() : contactLayer.getDevicePathB();
        mReferenceDevPath = isTargetPortA ? contactLayer.getDevicePathB() : contactLayer.getDevicePathA();

        // getHierPin logs a warning and returns null when the path or pin is missing; the assert
        // below checks this only when assertions are enabled.
        mHierPin = getHierPin(pinPathStr, pinName);
        assert mHierPin != null;
    }

    private HierInst<PinTemplate> getHierPin(String pinPathStr, String pinName) {
        // The path string is resolved relative to the contact layer's owner template.
        DevicePath devPath = DevicePath.fromString(mDb, pinPathStr, mContactLayer.getOwner());
        if(devPath == null) {
            ALog.logWarn("DevicePath, %s, do not exist.", pinPathStr);
            return null;
        }

        PinTemplate pinT = devPath.getDeviceTemplate().getPinByName(pinName);
        if(pinT == null) {
            ALog.logWarn("Pin, %s.%s, do not exist.", pinPathStr, pinName);
            return null;
        }

        return HierInst.create(devPath, pinT);
    }

    /**
     * Add ContactPort
     * @param portNum A integer to get the value of the port number from list of ports in the pin
     */
    public void addContactPort(int portNum) {
        // The port number indexes into the ports of the pin resolved in the constructor.
        addContactPort(mHierPin.getPath(), mHierPin.getSecond().getPortTemplate(portNum));
    }

    /**
     * Remove the DevicePort
     * @param portNum A integer to get the value of the port number from list of ports in the pin
     */
    public void deletePort(int portNum) {
        deletePort(mHierPin.getPath(), mHierPin.getSecond().getPortTemplate(portNum));
        // Runs over the whole Db after the deletion, because a removed pin or device may still be
        // referenced by pin maps.
        PinMap.deleteInvalid(mDb);
    }

    private void addContactPort(DevicePath devPath, PortTemplate port) {
        // Reuses any existing contact pin of this port's pin whose path lies on the target's
        // substrate; only when none matches is a new pin and pin map created.
        HierInst<PinTemplate> contactHierPin =
                PinMap.getContactPin(devPath, port.getPinTemplate()).stream()
                .filter(hierPin -> isTargetDevPath(hierPin.getPath())).findAny()
                .orElseGet(() -> createContactPin(devPath, port));

        PinTemplate contactPin = contactHierPin.getSecond();
        // The use is copied from the reference pin even when the contact pin already existed.
        contactPin.setUse(port.getPinTemplate().getUse());

        // Each call adds a new port to the contact pin; it does not replace an earlier one.
        PortTemplate contactPort = PortTemplate.create(contactPin);
        contactPort.setLoc(getPortLoc(port.getLoc(), devPath, contactHierPin.getPath()));
        contactPort.setPadTemplate(getContactPadTemplate(port));
        contactPort.setRotate(getRotInContactDev(devPath, port));
    }

    private APoint2D getPortLoc(APoint2D locInReferenceDev, DevicePath devPath, DevicePath portPath) {
        AffineTransform trans = getTransform2ContactDevPath(devPath, portPath);
        return locInReferenceDev.transform(trans);
    }

    private float getRotInContactDev(DevicePath devPath, PortTemplate port) {
        float rot = port.getRotate();
        float rotOfPortPath = devPath.getRot();
        float rotOfTargetDev = getTargetDevPath().getRot();
        // Sums the rotations, e.g. port 90, port path 180, target 90 gives 180, which normRot then
        // normalizes.
        rot = rot + rotOfPortPath - rotOfTargetDev;
        return ATransformUtil.normRot(rot);
    }

    private HierInst<PinTemplate> createContactPin(DevicePath devPath, PortTemplate port) {
        Net contactNet = getContactNet(devPath, port.getPinTemplate());
        PinTemplate pinT = port.getPinTemplate();
        // A port on a pin device takes the device instance's name; otherwise the reference pin's
        // own name is kept.
        String contactPinName = port.getDeviceTemplate().amIAPin() ? devPath.getDevice().getName() : pinT.getName();
        PinTemplate contactPin = PinTemplate.create(contactNet, contactPinName);
        PinMap.create(mContactLayer, pinT, devPath, contactPin, getTargetDevPath());
        return HierInst.create(getTargetDevPath(), contactPin);
    }

    private Net getContactNet(DevicePath devPath, PinTemplate pinT) {
        DeviceTemplate targetDevT = getTargetDevPath().getDeviceTemplate();
        // Follows the pin's net up to its topmost net, using the path relative to the reference
        // device's template.
        Net refNet = NetMap.getTopmostNet(pinT.getNet(),
                devPath.getRelativePathFromAnchor(getReferenceDevPath().getDeviceTemplate()));

        // An unused reference net maps to the target's unused net rather than being matched by
        // name.
        if(refNet.isUnused()) return targetDevT.getNetUnused();

        String contactNetName = refNet.getName();
        // Nets are matched by name, so reference pins on the same-named net share one contact net.
        Net contactNet = Net.getOrCreate(targetDevT, contactNetName);
        return contactNet;
    }

    private PadTemplate getContactPadTemplate(PortTemplate port) {
        if(mContactPadT == null) {
            mContactPadT = getOrCreateContactPadT(port);
        }
        return mContactPadT;
    }

    private PadTemplate getOrCreateContactPadT(PortTemplate port) {
        // Prefers a pad already used by any pin on the target side of the contact layer, so
        // separate instances agree on one pad.
        PadTemplate padT = getContactPadTemplateFromPinMap();
        if(padT == null) {
            padT = createContactPadT(port);
        }

        return padT;
    }

    private PadTemplate createContactPadT(PortTemplate port) {

        // The pad lives on the target layer's substrate; shapes are read from the reference layer
        // but recreated on the target layer.
        PadTemplate padT = PadTemplate.create(mDb, getTargetLayer().getSubstrate(), "ContactPad");
        List<AGeom> contactGeoms = port.getLayerShapesOnLayer(getReferenceLayer()).stream()
                .map(layerShape -> layerShape.getGeom())
                .collect(Collectors.toList());
        // With no shapes the pad is still returned, empty, after a warning.
        if(contactGeoms.size() == 0) {
            ALog.logWarn("No layer shape on the contact layer");
        } else {
            for(AGeom geom : contactGeoms) {
                LayerShape.create(getTargetLayer(), padT, geom);
            }
        }
        return padT;
    }

    private PadTemplate getContactPadTemplateFromPinMap() {
        IterableIterator<HierInst<PinTemplate>> contactPins = mIsTargetPortA ? mContactLayer.getPinOnContactLayerA() : mContactLayer.getPinOnContactLayerB();
        return contactPins.stream().map(hierPin -> hierPin.getSecond().getPadTemplate())
                .filter(padT -> padT!=null).findAny().orElse(null);
    }

    private AffineTransform getTransform2ContactDevPath(DevicePath devPath, DevicePath portPath) {
        AffineTransform xformPin2Owner = devPath.getTransform();
        // A point is mapped right to left: devPath's transform first, then root to target device,
        // then target device into the contact pin's path.
        AffineTransform xform2Contact = portPath.getRelativePathFromAnchor(getTargetDevPath().getDeviceTemplate()).getInverseTransform();
        xform2Contact.concatenate(getTransfromRoot2TargetDev());
        xform2Contact.concatenate(xformPin2Owner);
        return xform2Contact;
    }

    private AffineTransform getTransfromRoot2TargetDev() {
        if(mTransfromRoot2TargetDev == null) {
            mTransfromRoot2TargetDev = mTargetDevPath.getInverseTransform();
        }
        return mTransfromRoot2TargetDev;
    }

    private Layer getTargetLayer() {
        return mIsTargetPortA ? mContactLayer.getContactLayerA() : mContactLayer.getContactLayerB();
    }

    private Layer getReferenceLayer() {
        return mIsTargetPortA ? mContactLayer.getContactLayerB() : mContactLayer.getContactLayerA();
    }

    private DevicePath getReferenceDevPath() {
        assert mReferenceDevPath != null;
        return mReferenceDevPath;
    }

    private DevicePath getTargetDevPath() {
        assert mTargetDevPath != null;
        return mTargetDevPath;
    }

    private boolean isTargetDevPath(DevicePath devPath) {
        // Two paths match when they lead to the same substrate; when both have none, they also
        // match.
        DevicePath substrateDevPath = devPath.pathToSubstrate();
        DevicePath substrateTargetDevPath = mTargetDevPath.pathToSubstrate();

        if(substrateDevPath == null) {
            return substrateTargetDevPath == null ? true : false;
        }
        return substrateDevPath.equals(substrateTargetDevPath);
    }

    private void deletePort(DevicePath devPath, PortTemplate port) {
        // A port on a pin device is removed by deleting that whole device.
        if(devPath.getDeviceTemplate().amIAPin()) {
            devPath.getDevice().deleteFromDb();
        } else {
            PinTemplate pinT = port.getPinTemplate();
            port.deleteFromDb();
            // The pin is deleted only once its last port is gone.
            if(!pinT.getPortTemplates().hasNext()) {
                pinT.deleteFromDb();
            }
        }
    }
}
