/*
 * Builds and holds routing constraints for one device: width, clearance and differential-pair
 * rules, kept as a list of CCTConstraint entries plus a map from each diff-pair net to the
 * constraint both nets share. The list is filled in one of three ways: loadDefault creates a PCB
 * entry and one NET entry per used net, processLine (driven by loadFromCsv) reads one entry per
 * CSV line, and setConstraintsFromCsv builds GROUP and GROUP_GROUP entries that carry per-layer
 * sub-constraints. getConstraints fills the defaults lazily when the list is empty. setConstraints
 * and setDiffPairConstraints then overwrite values in bulk, and writeToCsv dumps the list.
 */
package com.velvevik.orbit.CCTFile;

import com.google.common.base.Enums;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.stream.Collectors;

public class CCTFileConstraints {

    protected Db mDb = null;
    protected Device mDevice;
    protected DevicePath mDevicePath;
    protected DeviceTemplate mDeviceTemplate;
    /**
     * Ordered entries returned by getConstraints and written by writeToCsv; it can mix PCB, NET,
     * UNKNOWN, GROUP and GROUP_GROUP entries depending on how it was loaded.
     */
    protected LinkedList<CCTConstraint> mNetList = new LinkedList<>();
    // Net <-> CCTConstraint mapping for diff pairs; both nets of a pair share one constraint
    public final Map<Net, CCTConstraint> mDiffPairMap = new HashMap<>();

    /**
     * Empty means unset, so a fresh constraint reports hasValue false and getValue falls back to
     * 20.0 until a value is assigned.
     */
    static final OptionalDouble CONS_DEFAULT_WIDTH = OptionalDouble.empty();
    static final OptionalDouble CONS_DEFAULT_CLEARANCE = OptionalDouble.empty();

    /**
     * Constant names double as input rule names: setConstraintsFromCsv and isStringValueRule match
     * text against them case-sensitively, so renaming a constant changes which rule names are
     * accepted; the allRules constructor also lists them in this declaration order.
     */
    public static enum ConstraintId {width,  // trace width
                      clearance,
                      diffpair_line_width,
                      neck_down_gap,
                      neck_down_width,
                      edge_primary_gap,
                      max_uncoupled_length,
                      phase_tolerance_length,
                      region};
    public static enum RuleType {PCB, NET, CLASS, LAYER, GROUP, GROUP_GROUP, UNKNOWN};

    // a pair of ConstraintId and OptionalDouble
    public static class ConstraintType {
        /**
         * Fixed at construction; setRule, setWidth and setAllClearance locate an entry by this id.
         */
        protected ConstraintId id;
        protected OptionalDouble value = OptionalDouble.empty();
        /**
         * Filled only for ids that RuleValueInterpreter treats as string rules (region); numeric
         * entries leave it empty.
         */
        protected Optional<String> stringValue = Optional.empty();

        /**
         * Private, so only code inside CCTFileConstraints can create entries; outside callers get
         * them through CCTConstraint lists or copy.
         */
        private ConstraintType(ConstraintId id, OptionalDouble value) {
            this.id = id;
            this.value = value;
        }

        private ConstraintType(ConstraintId id, OptionalDouble value,
                        Optional<String> stringValue) {
            this.id = id;
            this.value = value;
            this.stringValue = stringValue;
        }

        /**
         * CCTConstraint constructors copy the static templates so setValue on one constraint never
         * alters the templates or other constraints; the Optional fields are immutable and can be
         * shared.
         */
        public ConstraintType copy() {
            return new ConstraintType(id, value, stringValue);
        }

        public void setValue(double val) {
           this.value = OptionalDouble.of(val);
        }

        /**
         * Callers that must tell "unset" from a real 20.0 should test hasValue first, because an
         * unset entry returns the default after logging a warning.
         */
        public double getValue() {
            final double defaultValue = 20.0; // used when no value is set, with a warning
            if (value.isEmpty()) {
                ALog.flogWarn("CCTFileConstraint: use default constraint value %f for %s",
                    defaultValue, getName());
                return defaultValue;
            }
            return this.value.getAsDouble();
        }

        public boolean hasValue() {
            return this.value.isPresent();
        }

        public Optional<String> getStringValue() {
            return this.stringValue;
        }

        public void setStringValue(String v) {
            this.stringValue = Optional.of(v);
        }

        public String getName() {
            return this.id.name();
        }

        public ConstraintId getId() {
            return this.id;
        }
    }

    /**
     * Static helpers that decide whether a raw rule value is kept as text or parsed as a number;
     * region is the only text rule.
     */
    public static class RuleValueInterpreter {
        protected static final ConstraintId[] STRING_RULES = { ConstraintId.region };
        protected static final Set<ConstraintId> STRING_RULE_SET =
                    new HashSet<>(Arrays.asList(STRING_RULES));

        private RuleValueInterpreter() {
        }

        public static boolean isStringValueConstraint(ConstraintId id) {
            return STRING_RULE_SET.contains(id);
        }

        /**
         * Example: "region" gives true, "width" gives false, and an unknown or differently cased
         * name such as "Region" gives false because getIfPresent finds no constant.
         */
        public static boolean isStringValueRule(String rule) {
            Optional<ConstraintId> id = Enums.getIfPresent(ConstraintId.class, rule).toJavaUtil();
            if (id.isPresent()) {
                return isStringValueConstraint(id.get());
            }
            return false;
        }

        /**
         * String rules always yield empty here; otherwise "0.15" gives 0.15, while "abc" logs a
         * warning and yields empty so the caller can skip it.
         */
        public static OptionalDouble getDoubleValue(ConstraintId id, String value) {
            if (isStringValueConstraint(id)) {
                return OptionalDouble.empty();
            }

            try {
                Double v = Double.valueOf(value);
                return OptionalDouble.of(v.doubleValue());
            } catch (NumberFormatException e) {
                ALog.logWarn("Unsupported rule value " + value + "for rule name: " + id.name());
                return OptionalDouble.empty();
            }
        }

        /**
         * Mirror of getDoubleValue: only string rules return the raw text unchanged.
         */
        public static Optional<String> getStringValue(ConstraintId id, String value) {
            if (isStringValueConstraint(id)) {
                return Optional.of(value);
            }
            return Optional.empty();
        }

    }

    // foundation definitions
    private static ConstraintType[] mConsList = new ConstraintType[] {
        new ConstraintType(ConstraintId.width, CONS_DEFAULT_WIDTH),
        new ConstraintType(ConstraintId.clearance, CONS_DEFAULT_CLEARANCE),
    };

    /**
     * Template for CLASS (diff-pair) constraints; positions 0, 1 and 2 hold line width, neck-down
     * gap and neck-down width, and none of them counts as a clearance id.
     */
    private static ConstraintType[] mDiffPairCons = new ConstraintType[] {
        new ConstraintType(ConstraintId.diffpair_line_width, CONS_DEFAULT_WIDTH),
        new ConstraintType(ConstraintId.neck_down_gap, CONS_DEFAULT_CLEARANCE),
        new ConstraintType(ConstraintId.neck_down_width, CONS_DEFAULT_CLEARANCE),
    };

    /**
     * Every id in mConsList except width, which today is just clearance; it depends on mConsList
     * being declared above it so that array is already built when this static initializer runs.
     */
    private static final Set<ConstraintId> mClearanceRuleId = new HashSet<>(
                Arrays.stream(mConsList).
                       map(ct->ct.getId()).
                       filter(id->!id.equals(ConstraintId.width)).
                       collect(Collectors.toList()));

    /**
     * True only for ids listed in mConsList other than width; diff-pair ids and region are not
     * clearance ids.
     */
    public static boolean isClearanceTypeId(ConstraintId id) {
        return mClearanceRuleId.contains(id);
    }

    /**
     * Inner, not static, so each entry belongs to an enclosing CCTFileConstraints instance; its
     * rule array and type decide which positions mean what.
     */
    public class CCTConstraint {
        protected RuleType mType;    //rule type, see RuleType
        protected String mName;   // name, reference name or layer name
        protected ConstraintType[] mList;   //variable list of rules
        protected String[] mMembers = new String [0]; // groups names

        /**
         * Layer name to a LAYER sub-constraint holding all rule ids, filled by setLayeredRule.
         */
        public final Map<String, CCTConstraint> mLayerRuleMap = new HashMap<>();

        /**
         * UNKNOWN with the width/clearance list; processLine sets the real type after
         * construction.
         */
        public CCTConstraint() {
            this(RuleType.UNKNOWN);
        }

        /**
         * CLASS gets the three diff-pair entries and every other type gets width then clearance,
         * so the meaning of an index passed to hasRule or getRule depends on the type.
         */
        public CCTConstraint(RuleType type) {
            mType = type;
            if (type == RuleType.CLASS) {
                mList = Arrays.stream(mDiffPairCons).
                            map(ConstraintType::copy).
                            collect(Collectors.toList()).toArray(new ConstraintType[0]);
            } else {
                mList = Arrays.stream(mConsList).
                            map(ConstraintType::copy).
                            collect(Collectors.toList()).toArray(new ConstraintType[0]);
            }
        }

        /**
         * With allRules the list is replaced by one empty entry per ConstraintId, so here index
         * equals ordinal: width at 0, clearance at 1, region at 8.
         */
        public CCTConstraint(RuleType type, boolean allRules) {
            this(type);
            if (allRules) {
                // one entry for every ConstraintId
                mList = Arrays.stream(ConstraintId.values()).
                               map(id->new ConstraintType(id, OptionalDouble.empty())).
                               collect(Collectors.toList()).toArray(new ConstraintType[0]);
            }
        }

        /**
         * Every entry is set, clearance as well as width, to the same value; a null Double fails
         * on unboxing with NullPointerException.
         */
        public CCTConstraint(RuleType type, Double defaultValue) {
            this(type);

            // set all rules with default value
            for(ConstraintType ct: mList) {
                ct.setValue(defaultValue);
            }
        }

        // group rule
        public CCTConstraint(String grpName, List<String> members) {
            this(RuleType.GROUP);
            mName = grpName;
            // Member net names stored as an array; GROUP_GROUP entries instead keep the second
            // group name here.
            mMembers = members.toArray(new String[0]);
        }

        // group to group rule
        public CCTConstraint(String grp1, String grp2) {
            this(RuleType.GROUP_GROUP);
            mName = grp1;
            mMembers = new String[] { grp2 };
        }

        public String getName() {
            return mName;
        }
        public void setName(String name) {
            mName = name;
        }

        public RuleType getType() {
            return mType;
        }
        public void setType( RuleType t ) {
            mType = t;
        }

        /**
         * Returns the live array, so setting values on its entries changes this constraint.
         */
        public ConstraintType[] getClearances() {
            return mList;
        }

        public String[] getMembers() {
            return mMembers;
        }

        public Map<String, CCTConstraint> getLayerRule() {
            return mLayerRuleMap;
        }

        /**
         * Indexes by array position, not by ConstraintId; for the default list 0 is width and 1 is
         * clearance, and an index past the end throws ArrayIndexOutOfBoundsException.
         */
        public boolean hasRule(int id) {
          return mList[id].hasValue();
        }

        /**
         * Same position rule as hasRule; an unset entry yields the 20.0 default with a warning.
         */
        public double getRule(int id) {
            return mList[id].getValue();
        }

        /**
         * Sets whichever entry sits at that position, width included, despite the method name.
         */
        public void setClearance(int id, double value) {
            mList[id].setValue(value);
        }

        /**
         * For each layer, reuses that layer's sub-constraint if present or creates one with all
         * rules, so calls for different ids build up on one entry per layer. Clearance ids go
         * through setAllClearance and others through setRule. Example: {"TOP"="0.2"} with
         * clearance sets TOP's clearance to 0.2; a clearance text that does not parse gives an
         * empty OptionalDouble and getAsDouble throws NoSuchElementException.
         */
        public void setLayeredRule(
                            Map<String, String> data,
                            ConstraintId id) {
                data.forEach( (layer, rawValue)-> {
                    // need to initialize cct with all rules
                    CCTConstraint cct = mLayerRuleMap.getOrDefault(layer, new CCTConstraint(RuleType.LAYER,true));
                    if (isClearanceTypeId(id)) {
                        OptionalDouble v = RuleValueInterpreter.getDoubleValue(id, rawValue);
                        cct.setAllClearance(v.getAsDouble()); // assume the value is numeric
                    } else {
                        cct.setRule(id, rawValue);
                    }

                    // The name is the layer key; storing the entry back is what registers a newly
                    // created sub-constraint.
                    cct.setName(layer);
                    mLayerRuleMap.put(layer, cct);
                });
        }

        /**
         * Touches only ids in mClearanceRuleId, so width stays as it is, and on a CLASS list
         * nothing changes.
         */
        public void setAllClearance(Double value) {
            for (ConstraintType ct: mList) {
                if (mClearanceRuleId.contains(ct.getId())) {
                    ct.setValue(value);
                }
            }
        }

        /**
         * Changes every entry with a matching id; a numeric text that fails to parse leaves the
         * old value after a warning, and an id absent from this list (region on a two-entry list)
         * changes nothing.
         */
        public void setRule(ConstraintId id, String value) {
            for (ConstraintType ct:mList) {
                if (ct.getId() == id) {
                    if (RuleValueInterpreter.isStringValueConstraint(id)) {
                        RuleValueInterpreter.getStringValue(id, value)
                            .ifPresent(ct::setStringValue);
                    } else {
                         RuleValueInterpreter.getDoubleValue(id, value)
                            .ifPresent(ct::setValue);
                    }
                }
            }
        }

        /**
         * Sets only the first width entry; CLASS lists have none, so there it does nothing.
         */
        public void setWidth(Double value) {
            for (ConstraintType ct: mList) {
                if (ct.getId() == ConstraintId.width) {
                    ct.setValue(value);
                    break;
                }
            }
        }

        public ConstraintType[] getList() {
            return mList;
        }

    }

    /**
     * The device template reached through the path supplies the nets that loadDefault walks.
     */
    public CCTFileConstraints(DevicePath devPath) {
        mDb = devPath.getDb();
        mDevicePath = devPath;
        mDevice = mDevicePath.getLast();
        mDeviceTemplate = mDevicePath.getDeviceTemplate();
    }

    // interfaces to report constraints
    public  LinkedList<CCTConstraint> getConstraints() {
        // Lazy fill: defaults are built only when nothing has been loaded, and the returned list
        // is the live one.
        if (mNetList.isEmpty()) {
            loadDefault();
        }
        return mNetList;
    };

    /**
     * Live map, filled only by loadDefault; both nets of a pair map to the same object.
     */
    public  Map<Net, CCTConstraint> getDiffPairConstraints() {
        return mDiffPairMap;
    }

    /**
     * Order matters: groups are created first so the clearance and rule steps can find them in
     * grpMap, and the base rule comes last. Every group named in the clearance or rule maps must
     * also be a key of class2Nets, otherwise grpMap.get returns null and the call throws
     * NullPointerException.
     */
    public void setConstraintsFromCsv(
                    Map<String, List<String>> class2Nets,
                    Map<String, Map<String, Map<String, String>>> class2LayeredRule,
                    Map<APair<String, String>, Map<String, String>> classes2LayeredClearance,
                    APair<OptionalDouble,OptionalDouble>baseRule
                    )
    {
        HashMap<String, CCTConstraint> grpMap = new HashMap<>();
        HashMap<APair<String, String>, CCTConstraint> grp2grpMap = new HashMap<>();

        // One GROUP entry per class, appended to mNetList in the map's iteration order.
        class2Nets.forEach((grp, members) -> {
            // process basic rule
            CCTConstraint cct = new CCTConstraint(grp, members);
            grpMap.put(grp, cct);
            mNetList.add(cct);
        });

        // set group to group clearance
        classes2LayeredClearance.forEach((key, val) -> {
            // A pair naming the same group twice sets clearance on that group's own layer rules
            // instead of creating a group-to-group entry.
            if (key.first.equals(key.second)) { // intra-group
                grpMap.get(key.first).setLayeredRule(val, ConstraintId.clearance);
            } else {
                // reused cons object for group to group
                CCTConstraint cct = grp2grpMap.get(key);
                // Only the first occurrence of a key creates and appends a GROUP_GROUP entry;
                // later layered values for the same key build up on it.
                if (cct == null) {
                    cct = new CCTConstraint(key.first, key.second);
                    mNetList.add(cct);
                    grp2grpMap.put(key, cct);
                }
                cct.setLayeredRule(val, ConstraintId.clearance);
            }
        });

        class2LayeredRule.forEach((grp, val) -> {
            val.forEach((name, rules) -> {
                // Example: "width" applies to the group's layers, while "Width" or "foo" logs a
                // warning and is skipped.
                Optional<ConstraintId> ruleType = Enums.getIfPresent(ConstraintId.class, name).toJavaUtil();
                if (ruleType.isPresent()) {
                   grpMap.get(grp).setLayeredRule(rules, ruleType.get());
                } else {
                   ALog.logWarn("Rule " + name + " is not supported" );
                }
            });
        });

        // Both base values must be present, and only entries already named "PCB" get them; this
        // method itself creates no PCB entry.
        if (baseRule.first.isPresent() && baseRule.second.isPresent()) {
            // as soon as we have basic rule, put the global rules in pcb cons
            mNetList.stream().filter(cons->cons.getName().equals("PCB")).forEach(
                cct -> {
                    cct.setWidth(baseRule.first.getAsDouble());
                    cct.setAllClearance(baseRule.second.getAsDouble());
                });
        }

    }

    /**
     * Every entry's width id gets width and every other id, diff-pair or region included, gets
     * clearance; layer sub-constraints are not touched.
     */
    public void setConstraints(double width, double clearance) {
        mNetList.stream().forEach(
            cct -> {
                for (ConstraintType ct: cct.mList) {
                    if (ct.id.equals(ConstraintId.width))
                        ct.setValue(width);
                    else
                        ct.setValue(clearance);
                }
            }
        );
    }

    /**
     * Each shared constraint is reached once per net of its pair, so it is set twice with the same
     * values; ids outside the three diff-pair ids are ignored.
     */
    public void setDiffPairConstraints(double width, double neckGap, double neckWidth) {
        mDiffPairMap.values().stream().forEach(
            cct -> {
                for (ConstraintType ct: cct.mList) {
                    if (ct.id.equals(ConstraintId.diffpair_line_width))
                        ct.setValue(width);
                    else if (ct.id.equals(ConstraintId.neck_down_gap))
                        ct.setValue(neckGap);
                    else if (ct.id.equals(ConstraintId.neck_down_width))
                        ct.setValue(neckWidth);
                }
            }
        );
    }

    /**
     * Clears the list, puts the PCB entry first, then appends one NET entry per used net in the
     * template's net order.
     */
    public void loadDefault() {
        mNetList.clear();
        CCTConstraint cons = new CCTConstraint(RuleType.PCB);
        cons.setName("PCB");
        mNetList.add(cons);

        for (Net net : mDeviceTemplate.getNets() ) {
            if (net.isUnused()) {
                continue;
            }
            CCTConstraint c = new CCTConstraint(RuleType.NET);
            c.setName(net.getName());
            mNetList.add(c);
        }

        // Second pass links diff pairs: for nets P and N that are mates, visiting P stores one
        // CLASS constraint under both; visiting N then finds P already a key and skips. Only the
        // visited net's unused flag is checked, not the mate's.
        for (Net net : mDeviceTemplate.getNets() ) {
            Net mate = Net.getDiffPairMate(net, mDevicePath);
            if (!net.isUnused()) {
                if (mate == null || mDiffPairMap.containsKey(mate)) {
                    continue;
                }
                CCTConstraint c = new CCTConstraint(RuleType.CLASS);
                mDiffPairMap.put(net, c);
                mDiffPairMap.put(mate, c);
            }
        }
    }

    /**
     * Returns silently when no current Db is open, and logs an error for an empty path.
     */
    public void loadFromCsv(String filePath) {
        Db db = OrbitIO.getCurDb();
        if (db == null) {
            return;
        }

        if (filePath == null || filePath.isEmpty()) {
            ALog.logError("Input file is invalid");
            return;
        }
        File inputFile = new File(filePath);

        // Cleared only after the checks pass, so a bad path keeps the old entries; a read error
        // part way through leaves the lines read so far, and a non-numeric value throws
        // NumberFormatException out of processLine.
        mNetList.clear();
        try (BufferedReader input = new BufferedReader(new FileReader(inputFile))) {
            String curLine = input.readLine();
            while (curLine != null) {
                processLine(curLine);
                curLine = input.readLine();
            }
            ALog.logInfo("Constraints updated from file %s.", filePath);
        } catch (IOException e) {
            ALog.logError(e, "Cannot read constraint csv file.");
        }
    }

    // line format: NetName[0], constraint.name[1], constraint.value[2], constraint.value[3], ...
    protected void processLine(String line) {
        // split drops trailing empty fields: "a,PCB," gives two tokens, and "," gives none.
        String[] tokens = line.split(",");
        int numTokens = tokens.length;
        if (numTokens == 0) {
            return;
        }
        // The first field only has to be non-empty; the entry's name comes from the second field.
        String str = tokens[0];
        if (str.isEmpty()) {
            return;
        }

        // An UNKNOWN entry has just width and clearance, so "x,PCB,0.1,0.2" sets width 0.1 and
        // clearance 0.2, while a third value overruns the array.
        CCTConstraint cons = new CCTConstraint();
        for (int num = 1;num < numTokens; num++) {
            String value = tokens[num];
            if (num == 1) {
                if (value.equals("PCB")) {
                    cons.setType(RuleType.PCB);
                } else {
                    cons.setType( RuleType.NET);
                }
                cons.setName(value);
            } else {
                cons.mList[num - 2].setValue( Double.parseDouble(value) );
            }
        }
        mNetList.add(cons);
    }

    /**
     * Each line is the entry name followed by every rule value in OptionalDouble text form, e.g.
     * "OptionalDouble[0.1]" or "OptionalDouble.empty", each followed by a comma.
     */
    public void writeToCsv(String filePath) {
        Db db = OrbitIO.getCurDb();
        PrintStream out = null;
        if (db == null) {
            return;
        }

        if (filePath == null || filePath.isEmpty()) {
            ALog.logError("Target file is invalid");
            return;
        }

        try {
            out = new PrintStream(filePath);
        } catch (FileNotFoundException e) {
            ALog.logError(e, "Cannot open '%s'", filePath);
            return;
        }

        for (CCTConstraint cons : mNetList) {
            StringBuilder line = new StringBuilder();
            line.append(cons.getName());
            line.append(",");

            for ( ConstraintType ct : cons.mList) {
                line.append(ct.value);
                line.append(",");
            }
            out.println(line);
        }
        out.close();
        ALog.logInfo("Constraints written to file %s.", filePath);
    }
}
