/*
 * Finds hierarchical pins that take part in more than one pin map. All pin maps on the inherited
 * contact layers are deduplicated, each map contributes its A-side and B-side pin, and the maps
 * are grouped per pin. A pin in exactly one map is validated, and a pin in several maps is a
 * violation that lists all of them. Each result then works out which side of the first map's
 * contact layer the pin sits on, and exposes that side's device path and layer. Violations here
 * never report themselves as fixed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PinCountMismatchCheck extends PinMapCheck.Check {

    public PinCountMismatchCheck(Db db) {
        super(db);
        mName = "Pin Count Mismatch";
        mCheckType = PinMapCheck.CheckType.PIN_COUNT_MISMATCH;
    }

    @Override
    public void execute() {
        checkAPortWithAWire();
        com.velvevik.acl.ALog.logDebug("Pin count mismatch checking complete.");
    }

    /** Group the pin maps by the hierarchical pins on both of their sides. A pin that appears in more than one
     * pin map is a pin count mismatch violation. */
    protected void checkAPortWithAWire() {
        // The distinct call keeps a map listed under two contact layers from counting twice
        // against its own pins. For example, maps M1 (p, q) and M2 (p, r) group to p -> [M1, M2],
        // q -> [M1] and r -> [M2], so p is a violation while q and r are validated.
        Map<HierInst<PinTemplate>, List<PinMap>> hierPin2PinMap = getContactLayers().stream()
                .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                .distinct()
                .flatMap(pm -> Stream.of(
                        APair.create(pm.getHierPinA(), pm),
                        APair.create(pm.getHierPinB(), pm)))
                .collect(Collectors.groupingBy(APair::getFirst,
                        Collectors.mapping(APair::getSecond, Collectors.toList())));

        for (Map.Entry<HierInst<PinTemplate>, List<PinMap>> entry : hierPin2PinMap.entrySet()) {
            HierInst<PinTemplate> hierPin = entry.getKey();
            List<PinMap> pinMaps = entry.getValue();
            // Every group holds at least one map, because groupingBy only creates keys it has
            // seen, so these two branches cover every entry.
            if (pinMaps.size() > 1) {
                // The pin is used by more than one PinMap.
                addPinCountMismatchResult(false, hierPin, pinMaps);
            } else if (pinMaps.size() == 1) {
                // The pin is used by exactly one PinMap.
                addPinCountMismatchResult(true, hierPin, pinMaps);
            }
        }
    }

    protected void addPinCountMismatchResult(boolean isValidated, HierInst<PinTemplate> hierPin, List<PinMap> pinMaps) {
        if (isValidated) {
            PinCountMismatchResult v = new PinCountMismatchResult(hierPin.getPath(), hierPin.getSecond(), pinMaps, true);
            mValidations.add(v);
        } else {
            PinCountMismatchViolation v = new PinCountMismatchViolation(hierPin.getPath(), hierPin.getSecond(), pinMaps);
            mViolations.add(v);
        }
    }

    public class PinCountMismatchResult implements PinMapCheck.CheckResult {
        DevicePath devPath;
        Layer layer;
        DevicePath pinPath;
        PinTemplate pin;
        List<PinMap> pinMaps;
        protected boolean isValidated;

        PinCountMismatchResult(DevicePath pinPath, PinTemplate pin, List<PinMap> pinMaps, boolean isValidated) {
            this.pinPath = pinPath;
            this.pin = pin;
            this.pinMaps = pinMaps;
            this.isValidated = isValidated;
            setContactDevPathAndLayer();
        }

        /**
         * Needs a non-empty pinMaps, which the grouping guarantees. Only the first pin map's
         * contact layer is consulted, and any pin whose substrate path differs from side B's is
         * placed on side A.
         */
        private void setContactDevPathAndLayer() {
            ContactLayer contactLayer = pinMaps.get(0).getContactLayer();
            if (isPinOnContactLayerPathB(contactLayer)) {
                devPath = contactLayer.getDevicePathB();
                layer = contactLayer.getContactLayerB();
            } else {
                devPath = contactLayer.getDevicePathA();
                layer = contactLayer.getContactLayerA();
            }
        }

        /**
         * Compares substrate paths rather than full paths, so a pin anywhere under side B's
         * substrate counts as side B. Two null substrate paths also count as a match.
         */
        private boolean isPinOnContactLayerPathB(ContactLayer contactLayer) {
            DevicePath substrateContactLayerPathB = contactLayer.getDevicePathB().pathToSubstrate();
            DevicePath pinPathToSubstrate = pinPath.pathToSubstrate();
            if (pinPathToSubstrate == null) {
                return substrateContactLayerPathB == null;
            } else {
                return pinPathToSubstrate.equals(substrateContactLayerPathB);
            }
        }

        @Override
        public String getText() {
            // Joins the device name and the pin name with a dot, for example U1.CLK.
            return String.format("%s.%s", pinPath.getDevice().getName(), pin.getName());
        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }

        public DevicePath getDevPath() {
            return devPath;
        }

        public Layer getLayer() {
            return layer;
        }

        public DevicePath getPinPath() {
            return pinPath;
        }

        /**
         * Re-expresses the pin path relative to the contact device's template. This works on any
         * result because the constructor always sets devPath.
         */
        public DevicePath getPinPathFromContactDev() {
            return pinPath.getRelativePathFromAnchor(devPath.getDeviceTemplate());
        }

        public PinTemplate getPin() {
            return pin;
        }

        public List<PinMap> getPinMaps() {
            return pinMaps;
        }
    }

    public class PinCountMismatchViolation extends PinCountMismatchResult implements PinMapCheck.Violation {
        PinCountMismatchViolation(DevicePath pinPath, PinTemplate pin, List<PinMap> pinMaps) {
            super(pinPath, pin, pinMaps, false);
        }

        @Override
        public boolean isFixed() {
            // A pin count mismatch is never reported as fixed.
            return false;
        }
    }
}
