package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.NetFilters;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * Some Net-related commands.
 */
public class NetCommands {

    /**
     * Classify an existing net as signal
     */
    public static boolean classifyAsSignal(Db db, String netKeyStr) {

        // The key string is resolved against this Db; if no Net matches, a warning is logged and
        // false is returned with nothing changed.
        Net net = db.getByKeyStr(Net.class, netKeyStr);
        if (net == null) {
            ALog.logWarn("Cannot find Net from '%s'", netKeyStr);
            return false;
        }

        return classifyAsSignal(net);
    }

    /**
     * Classify an existing net as signal
     */
    public static boolean classifyAsSignal(Net net) {

        // remove any power personality assignments
        PersonalityMap.getPersonalities(Personality.Type.NET, net)
                .forEach(pm -> {
                    // Only personality maps whose personality carries an IS_POWER constraint set
                    // to true are deleted; maps with no such constraint, or with it false, stay
                    // assigned.
                    Personality p = pm.getPersonality();
                    Constraint<Boolean> b = Constraint.getConstraint(p, Constraint.IS_POWER);
                    if (b != null && b.getValue()) {
                        pm.deleteFromDb();
                    }
                });

        // set signal use at net, pintemplate, and terminal level
        net.setUse(Net.Use.SIGNAL);

        // Use is set on the net, its pin templates and its terms, so that all three levels agree
        // on SIGNAL.
        for (PinTemplate pt : net.getPinTemplates()) {
            pt.setUse(PinTemplate.Use.SIGNAL);
        }

        for (Term term : net.getTerms()) {
            term.setUse(Term.Use.SIGNAL);
        }

        // Always true once a Net is supplied; nothing above reports failure.
        return true;
    }

    /**
     * Get or create the net personality for the given power net name on the given device template
     */
    public static Personality getPowerNetPersonality(DeviceTemplate devT, String powerNetName) {

        // look for existing or create new personality
        return Personality.getOrCreate(devT, Personality.Type.NET, powerNetName, newPers -> {
            // initialize new personalities
            newPers.setColor(AUtil.colorFromString(Personality.nextColor()));
            // add the power constraint to all newly created personalities
            Constraint.getOrCreate(newPers, Constraint.IS_POWER, true);
        });
    }

    /**
     * Classify an existing net as power
     */
    public static boolean classifyAsPower(Db db, String netKeyStr, String personalityKeyStr) {

        Net net = db.getByKeyStr(Net.class, netKeyStr);
        if (net == null) {
            ALog.logWarn("Cannot find Net from '%s'", netKeyStr);
            return false;
        }

        // Both keys must resolve before anything changes, so a bad personality key leaves a valid
        // net untouched.
        Personality personality = db.getByKeyStr(Personality.class, personalityKeyStr);
        if (personality == null) {
            ALog.logWarn("Cannot find Personality from '%s'", personalityKeyStr);
            return false;
        }

        return classifyAsPower(net, personality);
    }

    /**
     * Classify an existing net as power
     */
    public static boolean classifyAsPower(Net net, Personality personality) {

        // The two-argument form can be called directly, so nulls are rejected here and nothing is
        // modified.
        if (net == null || personality == null) {
            return false;
        }

        // force net to power use
        net.setUse(Net.Use.POWER);
        // assign net to the specified personality
        net.assignToPersonality(personality);

        // set pin template usage
        for (PinTemplate pt : net.getPinTemplates()) {
            // Pin templates and terms follow the net so that no level is left as SIGNAL or GROUND.
            pt.setUse(PinTemplate.Use.POWER);
        }

        // set term usage
        for (Term term : net.getTerms()) {
            term.setUse(Term.Use.POWER);
        }

        // True once both arguments are non-null; the result of assignToPersonality is not checked.
        return true;
    }

    /**
     * Classify an existing net as ground
     */
    public static boolean classifyAsGround(Db db, String netKeyStr, String personalityKeyStr) {

        Net net = db.getByKeyStr(Net.class, netKeyStr);
        if (net == null) {
            ALog.logWarn("Cannot find Net from '%s'", netKeyStr);
            return false;
        }

        // Both keys must resolve before anything changes, so a bad personality key leaves a valid
        // net untouched.
        Personality personality = db.getByKeyStr(Personality.class, personalityKeyStr);
        if (personality == null) {
            ALog.logWarn("Cannot find Personality from '%s'", personalityKeyStr);
            return false;
        }

        return classifyAsGround(net, personality);
    }

    /**
     * Classify an existing net as ground
     */
    public static boolean classifyAsGround(Net net, Personality personality) {

        // The two-argument form can be called directly, so nulls are rejected here and nothing is
        // modified.
        if (net == null || personality == null) {
            return false;
        }

        // force net to ground use
        net.setUse(Net.Use.GROUND);
        // assign net to the specified personality
        net.assignToPersonality(personality);

        // set pin template usage
        for (PinTemplate pt : net.getPinTemplates()) {
            pt.setUse(PinTemplate.Use.GROUND);
        }

        // set term usage
        for (Term term : net.getTerms()) {
            term.setUse(Term.Use.GROUND);
        }

        return true;
    }

    /**
     * Create net mapping between child and parents.
     */
    public static long bulkMap(Db db, String childDevKey,
            String parentRegex, int parentRegexFlags,
            String childRegex, int childRegexFlags,
            DeviceTemplate.NetFilter parentNetFilter,
            DeviceTemplate.NetFilter childNetFilter) {
        // Thin delegation; the returned count comes straight from NetMap.bulkMap.
        return NetMap.bulkMap(db,
                childDevKey, parentRegex, parentRegexFlags,
                childRegex, childRegexFlags,
                parentNetFilter, childNetFilter);
    }

    /**
     * Create parent nets from the device child's nets.
     */
    public static long bulkCreateParentNets(Db db, String childDevKey,
            DeviceTemplate.NetFilter childNetFilter,
            String childRegex, int childRegexFlags,
            String parentNameFmt) {
        return NetMap.bulkCreateParentNets(db, childDevKey, childNetFilter,
                childRegex, childRegexFlags, parentNameFmt);
    }

    /**
     * Create child nets from the parent.
     */
    public static long bulkCreateChildNets(Db db, String childDevKey,
            DeviceTemplate.NetFilter parentNetFilter,
            String parentRegex, int parentRegexFlags,
            String childNameFmt) {

        // load device
        Device devChild = db.getByKeyStr(Device.class, childDevKey);
        // An unknown child device key logs an error and returns 0, before any net is created or
        // mapped.
        if (devChild == null) {
            ALog.flogError("Invalid child device key specified '%s', no such child exists.", childDevKey);
            return 0L;
        }

        // load templates
        DeviceTemplate dtChild = devChild.getTemplate();
        DeviceTemplate dtParent = devChild.getParent();

        // get all nets, sorted by name
        List<Net> allParentNets = dtParent.getNets(parentNetFilter, false).stream()
                .sorted(Net.NameComparator)
                .collect(Collectors.toCollection(ArrayList::new));

        // get filtered nets
        NetFilters.RegexNetFilter parentRegexFilter = new NetFilters.RegexNetFilter(parentRegex, parentRegexFlags, false);
        // indicate filter should save values
        parentRegexFilter.setSaveCapturedValues(true);

        // Filtering runs after setSaveCapturedValues(true), so getCapturedValues below holds the
        // groups from this pass; the input was already sorted by name.
        List<Net> parentNets = NetFilters.filter(allParentNets, parentRegexFilter).stream()
                .collect(Collectors.toCollection(ArrayList::new));

        // get the captured groups
        List<List<String>> capturedVals = parentRegexFilter.getCapturedValues();

        // loop over captured values and create a net for each generated name.
        MutableLong mapped = new MutableLong(0L);
        // Only child nets that are both created and mapped are counted. For example, with 5
        // matching parent nets, one name already present on the child and one failed mapping, the
        // method returns 3.
        NetMap.generateNames(parentNets, childNameFmt, capturedVals, (parentNet, childNetName) -> {

            // check existing nets
            if (dtChild.getNet(childNetName) != null) {
                // report
                ALog.flogWarn("Net '%s' already exists on '%s', it is not being created and parent net '%s' is not being mapped.",
                        childNetName, dtChild.getName(), parentNet.getName());
                // cannot map
                return;
            }

            // create new
            Net newChildNet = Net.create(dtChild, childNetName);
            // A null from Net.create skips this name without counting it.
            if (newChildNet == null) {
                // report
                ALog.flogWarn("Unable to create Net '%s' on '%s', parent net '%s' is not being mapped.",
                        childNetName, dtChild.getName(), parentNet.getName());
                // cannot map
                return;
            }

            // map
            boolean result = NetMap.mapChildNet(devChild, newChildNet, parentNet);
            // When mapping fails, the newly created child net is not removed by this code.
            if (result) {
                // created and mapped successfully
                mapped.increment();
            } else {
                // report
                ALog.flogWarn("Error mapping child Net '%s' on '%s' to parent net '%s' on '%s'.",
                        childNetName, dtChild.getName(), parentNet.getName(), dtParent.getName());
            }
        });

        // return count of successfully mapped
        return mapped.longValue();
    }

    /**
     * Only static methods; instances are not meant to be created.
     */
    private NetCommands() {
        // noop
    }
}
