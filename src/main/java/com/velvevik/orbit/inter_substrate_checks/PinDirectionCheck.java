/*
 * Flags pin maps whose two pins share the direction IN or the direction OUT. Each pin map on the
 * inherited contact layers becomes a violation for IN-IN or OUT-OUT and a validated result for
 * every other pairing. A violation re-reads the pin directions to report whether it is fixed.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;

import java.util.List;
import java.util.stream.Collectors;

public class PinDirectionCheck extends PinMapCheck.Check  {

    public PinDirectionCheck(Db db) {
        super(db);
        mName = "Pin Direction";
        mCheckType = PinMapCheck.CheckType.PIN_DIRECTION;
    }

    @Override
    public void execute() {
        checkPinsHaveOppositeDirection();
        ALog.logDebug("Pin direction checking complete.");
    }

    /** Get pin maps to check if each map has opposite pin directions. */
    protected void checkPinsHaveOppositeDirection() {
        // There is no deduplication across contact layers, so a shared map gives one result per
        // listing.
        List<PinMap> pinMaps = getContactLayers().stream()
                .flatMap(contactLayer -> PinMap.get(contactLayer).stream())
                .collect(Collectors.toList());

        for (PinMap pinMap : pinMaps) {
            PinTemplate.Direction pinADirection = pinMap.getPinA().getDirection();
            PinTemplate.Direction pinBDirection = pinMap.getPinB().getDirection();
            // Only IN-IN and OUT-OUT fail. IN-OUT passes, and so does any pairing where a pin's
            // direction is neither IN nor OUT, even when both pins share that direction.
            if ((pinADirection == PinTemplate.Direction.IN && pinBDirection == PinTemplate.Direction.IN)
                    || (pinADirection == PinTemplate.Direction.OUT && pinBDirection == PinTemplate.Direction.OUT)) {
                PinDirectionViolation violation = new PinDirectionViolation(pinMap);
                mViolations.add(violation);
            } else {
                PinDirectionResult validation = new PinDirectionResult(pinMap, true);
                mValidations.add(validation);
            }
        }
    }

    public class PinDirectionResult implements PinMapCheck.CheckResult {
        PinMap pinMap;
        protected boolean isValidated;

        PinDirectionResult(PinMap pinMap, boolean isValidated) {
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

    public class PinDirectionViolation extends PinDirectionResult implements PinMapCheck.Violation {
        PinDirectionViolation(PinMap pinMap) {
            super(pinMap, false);
        }

        @Override
        public boolean isFixed() {
            PinTemplate.Direction pinADirection = pinMap.getPinA().getDirection();
            PinTemplate.Direction pinBDirection = pinMap.getPinB().getDirection();
            // This is the negation of the violation test by De Morgan's law, so it is true exactly
            // when the pair is no longer IN-IN or OUT-OUT.
            return (pinADirection != PinTemplate.Direction.IN || pinBDirection != PinTemplate.Direction.IN)
                    && (pinADirection != PinTemplate.Direction.OUT || pinBDirection != PinTemplate.Direction.OUT);
        }
    }
}
