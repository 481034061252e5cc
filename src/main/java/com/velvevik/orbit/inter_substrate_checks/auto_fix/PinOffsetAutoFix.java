package com.velvevik.orbit.inter_substrate_checks.auto_fix;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.util.OrbitValidator;

import java.awt.geom.AffineTransform;

/**
 * A class to handle auto fix for DC connection.
 * It moves the first pin to the location of the second pin.
 */
public class PinOffsetAutoFix {

    private Db mDb;
    private DeviceTemplate mOwner;

    /**
     * PinOffsetAutoFix constructor for Database and owner DeviceTemplate strKey.
     *
     * @param db A Db to look up the DevicePath in
     * @param ownerKeyStr A DeviceTemplate strKey of the DevicePath
     */
    public PinOffsetAutoFix(Db db, String ownerKeyStr) {
        this(db, (DeviceTemplate)db.getByKeyStr(DeviceTemplate.class, ownerKeyStr));
    }

    /**
     * PinOffsetAutoFix constructor for Database and owner DeviceTemplate.
     *
     * @param db A Db to look up the DevicePath in
     * @param owner A DeviceTemplate
     */
    public PinOffsetAutoFix(Db db, DeviceTemplate owner) {
        mDb = db;
        mOwner = owner;
    }

    /**
     * Fix the DC pin from the targetDevice to the refDevice
     *
     * @param targetDevPathStr A DevicePath to the target Device
     * @param targetPinName A Pin name to the target Device
     * @param targetPortNum A Port number to the target Device
     * @param refDevPathStr A DevicePath to the reference Device
     * @param refPinName A Pin name to the reference Device
     * @param refPortNum A Port number to the reference Device
     */
    public void fixHierPort(String targetDevPathStr, String targetPinName, int targetPortNum,
            String refDevPathStr, String refPinName, int refPortNum) {
        HierInst<PortTemplate> targetHierPort = getHierPort(targetDevPathStr, targetPinName, targetPortNum);
        HierInst<PortTemplate> refHierPort = getHierPort(refDevPathStr, refPinName, refPortNum);
        // Each lookup has already logged why it failed, so a missing side moves nothing.
        if(targetHierPort == null || refHierPort == null) {
            return;
        }
        movePort(targetHierPort, refHierPort);
    }

    /**
     * Fix the DC pin from the targetDevice to the refDevice
     *
     * @param targetDevPath A DevicePath to the target Device
     * @param targetPort A Port to the target Device
     * @param refDevPath A DevicePath to the reference Device
     * @param refPort A Port to the reference Device
     */
    public void fixHierPort(DevicePath targetDevPath, PortTemplate targetPort,
            DevicePath refDevPath, PortTemplate refPort) {
        // This overload does no lookup and logs nothing, so arguments that do not form a valid
        // path and port are caught only here.
        OrbitValidator.validateHierInst(targetDevPath, targetPort);
        OrbitValidator.validateHierInst(refDevPath, refPort);

        movePort(HierInst.create(targetDevPath, targetPort), HierInst.create(refDevPath, refPort));
    }

    private HierInst<PortTemplate> getHierPort(String devPathStr, String pinName, int portNum) {
        DevicePath devPath = DevicePath.fromString(mDb, devPathStr, mOwner);
        if(devPath == null) {
            ALog.logWarn("DevicePath, %s, do not exist.", devPathStr);
            return null;
        }

        PinTemplate pinT = devPath.getDeviceTemplate().getPinByName(pinName);
        if(pinT == null) {
            ALog.logWarn("Pin, %s.%s, do not exist.", devPathStr, pinName);
            return null;
        }

        PortTemplate port = pinT.getPortTemplate(portNum);
        if(port == null) {
            ALog.logWarn("Port, %s.%s.%s, do not exist.", devPathStr, pinName, portNum);
            return null;
        }

        return HierInst.create(devPath, port);
    }

    private void movePort(HierInst<PortTemplate> targetHierPort, HierInst<PortTemplate> refHierPort) {
        // The reference center is taken in root coordinates and then mapped into the target's
        // frame.
        APoint2D refWorldLoc = refHierPort.getSecond().getCenterLoc(refHierPort.getPath());
        // A target whose device template is a pin is fixed by moving the whole device instance;
        // otherwise only the port moves inside its device template.
        if(isDevicePin(targetHierPort)) {
            moveDevPinToLoc(targetHierPort, refWorldLoc);
        } else {
            movePortToLoc(targetHierPort, refWorldLoc);
        }
    }

    private boolean isDevicePin(HierInst<PortTemplate> hierPort) {
        return hierPort.getPath().getDeviceTemplate().amIAPin();
    }

    private void moveDevPinToLoc(HierInst<PortTemplate> targetHierPort, APoint2D refWorldLoc) {
        // A device's location is in its parent's coordinates, so the parent's inverse is used, not
        // the device path's own.
        AffineTransform xform = targetHierPort.getPath().getParent().getInverseTransform();
        APoint2D devCenterLoc = refWorldLoc.transform(xform);
        Device dev = targetHierPort.getPath().getDevice();
        // setLoc takes the device origin, not its center, so the center offset is subtracted: a
        // center of (10,5) with offset (2,1) gives loc (8,4).
        APoint2D devLoc = devCenterLoc.sub(dev.getCenterOffset());
        dev.setLoc(devLoc);
    }

    private void movePortToLoc(HierInst<PortTemplate> targetHierPort, APoint2D refWorldLoc) {
        // A port's location is in its own device template's frame, so the full target path is
        // inverted.
        AffineTransform xform = targetHierPort.getPath().getInverseTransform();
        APoint2D portCenterLoc = refWorldLoc.transform(xform);
        PortTemplate port = targetHierPort.getSecond();
        APoint2D portLoc = portCenterLoc.sub(port.getCenterOffset());
        port.setLoc(portLoc);
    }

}
