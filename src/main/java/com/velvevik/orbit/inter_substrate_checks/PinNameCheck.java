/*
 * Checks that the two pins joined by each pin map carry the same name. Every pin map on the
 * selected contact layers becomes exactly one validation or one violation. A violation re-tests
 * the names whenever it is asked whether it is fixed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.util.List;
import java.util.stream.Collectors;

public class PinNameCheck extends PinMapCheck.Check
{
    public PinNameCheck(Db db)
    {
        super(db);
        mName = "Pin Name";
        mCheckType = PinMapCheck.CheckType.PIN_NAME;
    }

    public void execute()
    {
        checkPinName();
        ALog.logDebug("Pin name checking complete.");
    }

    protected void checkPinName()
    {
        // Flattens the pin maps of all selected contact layers into one list.
        List<PinMap> pinMaps = getContactLayers().stream()
            .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
            .collect(Collectors.toList());

        for (PinMap pinMap : pinMaps) {
            if (isPinNameMatch(pinMap))
                mValidations.add(new PinNameResult(pinMap, true));
            else
                mViolations.add(new PinNameViolation(pinMap));
        }
    }

    public class PinNameResult implements PinMapCheck.CheckResult
    {
        PinMap pinMap;
        protected boolean isValidated;

        PinNameResult(PinMap pinMap, boolean isValidated)
        {
            this.pinMap = pinMap;
            this.isValidated = isValidated;
        }
        public PinMap getPinMap() { return pinMap; }
        public String getText() { return pinMap.toString(); }
        public boolean isValidated() { return isValidated; }
    }

    public class PinNameViolation extends PinNameResult implements PinMapCheck.Violation
    {
        PinNameViolation(PinMap pinMap) { super(pinMap, false); }
        /**
         * Evaluated on each call, so renaming either pin after the run can make this return true.
         */
        public boolean isFixed()
        {
            return isPinNameMatch(pinMap);
        }
    }

    private static boolean isPinNameMatch(PinMap pinMap)
    {
        String pinNameA = getPinName(pinMap.getHierPinA());
        String pinNameB = getPinName(pinMap.getHierPinB());
        return pinNameA.equals(pinNameB);
    }
    /**
     * Uses the device name from the path when the path is non-empty and isPin is true, and
     * otherwise falls back to the pin template's own name.
     */
    private static String getPinName(HierInst<PinTemplate> hierPin)
    {
        DevicePath pinPath = hierPin.getPath();
        if (!pinPath.isEmpty() && pinPath.isPin())
            return pinPath.getDevice().getName();
        return ((PinTemplate)hierPin.getDbObject()).getName();
    }
}
