/*
 * Checks, for every pin map on the inherited contact layers, that the nets at its two contact
 * devices have the same name. Matches become validated results and mismatches become violations,
 * each appended to the lists inherited from the base check. A violation recomputes the comparison
 * on demand to report whether it has been fixed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinMap;

import java.util.List;
import java.util.stream.Collectors;

public class LocalNetNameCheck extends PinMapCheck.Check {

    public LocalNetNameCheck(Db db) {
        super(db);
        mName = "Local Net Name";
        mCheckType = PinMapCheck.CheckType.LOCAL_NET_NAME;
    }

    @Override
    public void execute() {
        checkLocalNetName();
        ALog.logDebug("Local net name checking complete.");
    }

    /** Get pin maps to check local net names. */
    protected void checkLocalNetName() {
        // Pin maps are not deduplicated, so a map listed under several contact layers yields one
        // result per listing.
        List<PinMap> pinMaps = getContactLayers().stream()
                .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                .collect(Collectors.toList());

        for (PinMap pinMap : pinMaps) {
            boolean isNetMatch = isLocalNetNameMatch(pinMap);
            if (isNetMatch) {
                mValidations.add(new LocalNetNameResult(pinMap, true));
            } else {
                mViolations.add(new LocalNetNameViolation(pinMap));
            }
        }
    }

    public class LocalNetNameResult implements PinMapCheck.CheckResult {
        PinMap pinMap;
        protected boolean isValidated;

        LocalNetNameResult(PinMap pinMap, boolean isValidated) {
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

    public class LocalNetNameViolation extends LocalNetNameResult implements PinMapCheck.Violation {

        LocalNetNameViolation(PinMap pinMap) {
            super(pinMap, false);
        }

        @Override
        public boolean isFixed() {
            // Reads the current nets again, so a rename made after the run is reflected here.
            return isLocalNetNameMatch(pinMap);
        }
    }

    /**
     * Reads the nets at the contact devices, not at the substrate instances. No net on either side
     * counts as a match, and a net on only one side is a mismatch. Otherwise the names must be
     * equal, case included.
     */
    private static boolean isLocalNetNameMatch(PinMap pinMap) {
        Net netA = pinMap.getNetAtContactDevA();
        Net netB = pinMap.getNetAtContactDevB();
        if (netA == null && netB == null) return true;
        if (netA == null || netB == null) return false;

        String netNameA = netA.getName();
        String netNameB = netB.getName();
        return netNameA.equals(netNameB);
    }

}
