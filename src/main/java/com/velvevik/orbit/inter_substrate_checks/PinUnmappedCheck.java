/*
 * Finds pins on either side of a contact layer that overlap the opposite device yet appear in no
 * pin map. Pins that any pin map uses are gathered first, then each side's unmatched pins are
 * tested against the other side's device extent. Each hit becomes a violation holding only its own
 * side, and every existing pin map becomes a validation. Both kinds are wrapped in
 * ReferencePinMap, and the null side tells the accessors and isFixed which side a violation
 * belongs to.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PinUnmappedCheck extends PinMapCheck.Check
{
    public PinUnmappedCheck(Db db)
    {
        super(db);
        mName = "Pin Unmapped";
        mCheckType = PinMapCheck.CheckType.PIN_UNMAPPED;
    }

    @Override
    public void execute()
    {
        checkUnmappedPinOnContactLayer();
        ALog.logDebug("Pin unmapped checking complete.");
    }

    protected void checkUnmappedPinOnContactLayer()
    {
        // Collects every pin used on either side of any pin map on any selected layer, so a pin
        // mapped on one layer counts as mapped on all of them.
        Set<HierInst<PinTemplate>> pinMapPins = getContactLayers().stream()
                .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                .flatMap(pm -> Stream.of(pm.getHierPinA(), pm.getHierPinB()))
                .distinct()
                .collect(Collectors.toSet());

        // An unmapped A-side pin is reported only if its world bounds overlap the extent of device
        // B, and B-side pins are tested against device A; pins outside the opposite device are
        // ignored.
        getContactLayers().forEach(contactLayer -> {
            contactLayer.getPinOnContactLayerA().stream()
                    .filter(dPin -> !pinMapPins.contains(dPin))
                    .filter(dPin -> isPinIntersectDevice(contactLayer.getDevicePathB(), dPin))
                    .forEach(dPin -> addUnmapPinResult(contactLayer, dPin, true));
            contactLayer.getPinOnContactLayerB().stream()
                    .filter(dPin -> !pinMapPins.contains(dPin))
                    .filter(dPin -> isPinIntersectDevice(contactLayer.getDevicePathA(), dPin))
                    .forEach(dPin -> addUnmapPinResult(contactLayer, dPin, false));
        });
        // Validations come from the pin maps themselves, not from the pins tested above, so the
        // two lists are built from different sets.
        getContactLayers().forEach(contactLayer -> {
            PinMap.get(contactLayer).stream().forEach(pm -> addMapPinResult(pm));
        });
    }

    protected boolean isPinIntersectDevice(DevicePath devPath, HierInst<PinTemplate> hierPin)
    {
        AGeom devGeom = devPath.getExtent();
        AGeom pinGeom = hierPin.getSecond().getWorldBoundsForDP(hierPin.getPath());
        return devGeom.intersects(pinGeom);
    }

    protected void addUnmapPinResult(ContactLayer contactLayer, HierInst<PinTemplate> dPin, boolean isPinA)
    {
        ReferencePinMap refPinMap = null;
        // Fills only the side that holds the unmapped pin and leaves the other side null.
        if (isPinA)
            refPinMap = new ReferencePinMap(contactLayer, dPin.getPath(), dPin.getSecond(), null, null);
        else
            refPinMap = new ReferencePinMap(contactLayer, null, null, dPin.getPath(), dPin.getSecond());
        PinUnmappedViolation v = new PinUnmappedViolation(refPinMap);
        mViolations.add(v);
    }

    protected void addMapPinResult(PinMap pinMap)
    {
        ReferencePinMap refPinMap = new ReferencePinMap(pinMap.getContactLayer(), pinMap.getPinAPath(), pinMap.getPinA(), pinMap.getPinBPath(), pinMap.getPinB());
        PinUnmappedResult v = new PinUnmappedResult(refPinMap, true);
        mValidations.add(v);
    }

    /**
     * Plain holder for one or both sides of a pin pairing; either side may be null.
     */
    public static class ReferencePinMap
    {
        ContactLayer contactLayer;
        DevicePath pinPathA;
        PinTemplate pinA;
        DevicePath pinPathB;
        PinTemplate pinB;

        public ReferencePinMap(ContactLayer contactLayer, DevicePath pinPathA, PinTemplate pinA, DevicePath pinPathB, PinTemplate pinB)
        {
            this.contactLayer = contactLayer;
            this.pinPathA = pinPathA;
            this.pinA = pinA;
            this.pinPathB = pinPathB;
            this.pinB = pinB;
        }
        public ContactLayer getContactLayer() { return contactLayer; }
        public DevicePath getPinPathA() { return pinPathA; }
        public PinTemplate getPinA() { return pinA; }
        public DevicePath getPinPathB() { return pinPathB; }
        public PinTemplate getPinB() { return pinB; }
    }

    public class PinUnmappedResult implements PinMapCheck.CheckResult
    {
        ReferencePinMap refPinMap;
        String text;
        protected boolean isValidated;

        PinUnmappedResult(ReferencePinMap refPinMap, boolean isValidated)
        {
            this.refPinMap = refPinMap;
            this.isValidated = isValidated;
        }
        /**
         * Returns pin A's name when present and otherwise pin B's; a validation has both sides
         * set, so it shows A's name.
         */
        public String getText()
        {
            if (refPinMap.getPinA() != null)
                text = String.format("%s", refPinMap.getPinA().getName());
            else
                text = String.format("%s", refPinMap.getPinB().getName());
            return text;
        }
        public boolean isValidated() { return isValidated; }
        /**
         * These read side A only, so for a B-side violation both return null.
         */
        public DevicePath getPinPath() { return refPinMap.getPinPathA(); }
        public PinTemplate getPin() { return refPinMap.getPinA(); }
        public ContactLayer getContactLayer() { return refPinMap.getContactLayer(); }
        public boolean isPinA() { return refPinMap.getPinA() != null; }

        public DevicePath getDevPathA() { return refPinMap.getContactLayer().getDevicePathA(); }
        public Layer getLayerA() { return refPinMap.getContactLayer().getContactLayerA(); }
        public DevicePath getPinPathA() { return refPinMap.getPinPathA(); }
        /**
         * A null path, or one already rooted at device A's template, is returned unchanged;
         * otherwise the path is re-anchored at that template.
         */
        public DevicePath getPinPathAFromContactDev()
        {
            DevicePath pinPathA = getPinPathA();
            if ((pinPathA == null) || (pinPathA.getRoot() == getDevPathA().getDeviceTemplate()))
                return pinPathA;
            return pinPathA.getRelativePathFromAnchor(getDevPathA().getDeviceTemplate());
        }
        public PinTemplate getPinTA() { return refPinMap.getPinA(); }

        public DevicePath getDevPathB() { return refPinMap.getContactLayer().getDevicePathB(); }
        public Layer getLayerB() { return refPinMap.getContactLayer().getContactLayerB(); }
        public DevicePath getPinPathB() { return refPinMap.getPinPathB(); }
        /**
         * Mirrors getPinPathAFromContactDev for side B.
         */
        public DevicePath getPinPathBFromContactDev()
        {
            DevicePath pinPathB = getPinPathB();
            if ((pinPathB == null) || (pinPathB.getRoot() == getDevPathB().getDeviceTemplate()))
                return pinPathB;
            return pinPathB.getRelativePathFromAnchor(getDevPathB().getDeviceTemplate());
        }
        public PinTemplate getPinTB() { return refPinMap.getPinB(); }
    }
    public class PinUnmappedViolation extends PinUnmappedResult implements PinMapCheck.Violation
    {
        PinUnmappedViolation(ReferencePinMap refPinMap) { super(refPinMap, false); }
        /**
         * A deleted pin (no database) or an invalid path counts as fixed. Otherwise the violation
         * is fixed only when a pin map for that pin and path exists on this same contact layer,
         * which is narrower than the any-layer test used in checkUnmappedPinOnContactLayer.
         */
        public boolean isFixed()
        {
            if (refPinMap.getPinA() != null) {
                if (refPinMap.getPinA().getDb() == null || !refPinMap.getPinPathA().isValid())
                    return true;
                return PinMap.get(refPinMap.getPinPathA(), refPinMap.getPinA())
                        .stream()
                        .anyMatch(pm -> pm.getContactLayer() == refPinMap.getContactLayer());
            }
            else if (refPinMap.getPinB() != null) {
                if (refPinMap.getPinB().getDb() == null || !refPinMap.getPinPathB().isValid())
                    return true;
                return PinMap.get(refPinMap.getPinPathB(), refPinMap.getPinB())
                        .stream()
                        .anyMatch(pm -> pm.getContactLayer() == refPinMap.getContactLayer());
            }
            // no pin on either side
            return true;
        }
    }
}
