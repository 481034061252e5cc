/*
 * Compares, for every pin map found on the inherited contact layers, the names of the nets at its
 * two substrate instances. A match is recorded as a validated result and a mismatch as a
 * violation, both in the inherited lists. A violation later re-runs the same comparison to tell
 * whether it has been fixed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinMap;

import java.util.List;
import java.util.stream.Collectors;

public class DesignNetNameCheck extends PinMapCheck.Check {

    public DesignNetNameCheck(Db db) {
        super(db);
        mName = "Design Net Name";
        mCheckType = PinMapCheck.CheckType.DESIGN_NET_NAME;
    }

    @Override
    public void execute() {
        checkNetName();
        ALog.logDebug("Design net name checking complete.");
    }

    /** Get pin maps to check net names. */
    protected void checkNetName() {
        // Pin maps are flattened without deduplication, so a map listed under two contact layers
        // is judged and recorded twice.
        List<PinMap> pinMaps = getContactLayers().stream()
                .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                .collect(Collectors.toList());

        for (PinMap pinMap : pinMaps) {
            if (isDesignNetNameMatch(pinMap)) {
                mValidations.add(new DesignNetNameResult(pinMap, true));
            } else {
                mViolations.add(new DesignNetNameViolation(pinMap));
            }
        }
    }

    public class DesignNetNameResult implements PinMapCheck.CheckResult {
        PinMap pinMap;
        protected boolean isValidated;

        DesignNetNameResult(PinMap pinMap, boolean isValidated) {
            this.pinMap = pinMap;
            this.isValidated = isValidated;
        }

        public PinMap getPinMap() {
            return pinMap;
        }

        @Override
        public String getText() {
            return pinMap.toString();
        }

        @Override
        public boolean isValidated() {
            return isValidated;
        }
    }

    public class DesignNetNameViolation extends DesignNetNameResult implements PinMapCheck.Violation {

        DesignNetNameViolation(PinMap pinMap) {
            super(pinMap, false);
        }

        @Override
        public boolean isFixed() {
            // Re-evaluates the live pin map, so renaming a net can turn this violation into fixed
            // without re-running the check.
            return isDesignNetNameMatch(pinMap);
        }
    }

    /**
     * Both nets missing counts as a match, and exactly one missing counts as a mismatch. Names
     * compare case-sensitively, so VDD against vdd is a mismatch.
     */
    private static boolean isDesignNetNameMatch(PinMap pinMap) {
        Net netA = pinMap.getNetAtSubstrateInstA();
        Net netB = pinMap.getNetAtSubstrateInstB();
        if (netA == null && netB == null) return true;
        if (netA == null || netB == null) return false;

        String netNameA = netA.getName();
        String netNameB = netB.getName();
        return netNameA.equals(netNameB);
    }

}
