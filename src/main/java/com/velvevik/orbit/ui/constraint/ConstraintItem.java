/*
 * Wraps one database object (a layer, device template or net) together with a device template and
 * a rule class, and reads and writes that object's constraint values and its referenced rule set.
 * Reads go through RuleSetMgr lookups. Writes are sent as Cp.exec command strings that name
 * objects through CpHelper. For a net or layer, the object's own rule set sits under a referenced
 * rule set belonging to a device template. getReferencedSet finds that set, and getOrCreateRuleSet
 * finds or creates the object's own set. Referenced sets are shown by a readable name cut from the
 * rule set name, and setReferencedSet maps that name back to a rule set.
 */
package com.velvevik.orbit.ui.constraint;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.util.ArrayList;
import java.util.List;

public class ConstraintItem {
    /**
     * Placeholder entry at the head of the referenced-set options, and the string returned when no
     * referenced set exists.
     */
    protected static final String NULL_RULESET_NAME = "DEFAULT";

    /**
     * Template the item is shown under, not necessarily mDbObject. Layers take their referenced
     * set from it, and the option list and name lookup use it. It may be null, which the option
     * list and static lookup handle.
     */
    protected final DeviceTemplate mDevT;
    protected final DbObject mDbObject;
    /**
     * Rule class used in every rule set lookup and creation made by this item.
     */
    protected final RuleSet.RULECLASS mRuleClz;

    public ConstraintItem(DeviceTemplate devT, DbObject object, RuleSet.RULECLASS ruleClass) {
        mDevT = devT;
        mDbObject = object;
        mRuleClz = ruleClass;
    }

    public DbObject getDbObject() {
        return mDbObject;
    }

    public String getTypeName() {
        // A null object, or one whose getDb() is null, is reported as invalid before any type
        // test.
        if (mDbObject == null || mDbObject.getDb() == null) {
            return "<invalid>";
        }
        else if (mDbObject instanceof Layer) {
            return "layer";
        }
        else if (mDbObject instanceof DeviceTemplate) {
            return "template";
        }
        else if (mDbObject instanceof Net) {
            return "net";
        }
        return "?";
    }

    public String getObjetName() {
        if (mDbObject == null || mDbObject.getDb() == null) {
            return "<invalid>";
        }
        else if (mDbObject instanceof Layer) {
            return ((Layer) mDbObject).getName();
        }
        else if (mDbObject instanceof DeviceTemplate) {
            return ((DeviceTemplate) mDbObject).getName();
        }
        else if (mDbObject instanceof Net) {
            return ((Net) mDbObject).getName();
        }
        return "?";
    }

    /**
     * Looks in the object's own rule set first and falls back to the referenced set, so an
     * inherited value still shows when there is no override. Returns null when neither set exists,
     * when the constraint is absent, or when its value is null. Otherwise it returns the value's
     * string form.
     */
    public String getConstraintValue(Constraint.Descriptor<?> constraints) {
        RuleSet rs = RuleSetMgr.getRuleSet(mDbObject, mRuleClz);
        if (rs == null) {
            rs = getReferencedSet();
        }

        if (rs == null) {
            return null;
        }

        Constraint<?> c = RuleSetMgr.getConstraint(rs, constraints);
        if (c == null) {
            return null;
        }

        Object value = c.getValue();
        if (value != null) {
            return value + "";
        }
        return null;
    }

    /**
     * Checks only the object's own rule set, with no fallback to the referenced set. A value that
     * is only inherited therefore counts as not overridden.
     */
    public boolean isOverrideConstraintValue(Constraint.Descriptor<?> constraints) {
        RuleSet rs = RuleSetMgr.getRuleSet(mDbObject, mRuleClz);
        if (rs == null) {
            return false;
        }

        Db db = mDbObject.getDb();
        Constraint<?> c = Constraint.getConstraint(db, rs, constraints);
        return c != null;
    }

    /**
     * Picks the rule set that edits go into. A device template uses its own set. A net uses its
     * own set for the rule class, created with ccreate under the referenced set when missing. A
     * layer reuses the child of the referenced set whose context is that layer, or creates one
     * with create. Returns null for other types and whenever there is no referenced set.
     */
    private RuleSet getOrCreateRuleSet() {
        if (mDbObject instanceof DeviceTemplate) {
            DeviceTemplate devT = (DeviceTemplate) mDbObject;
            return RuleSetMgr.getMyRuleSet(devT);
        }
        else if (mDbObject instanceof Net) {
            Net net = (Net) mDbObject;
            RuleSet refRs = getReferencedSet();
            if (refRs == null) {
                return null;
            }
            RuleSet overrideRs = RuleSetMgr.getRuleSet(net, mRuleClz);
            if (overrideRs == null) {
                overrideRs = (RuleSet) Cp.exec("com.velvevik.orbit.RuleSetMgr.ccreate(%s, %s)", CpHelper.getObjCmdStr(net),
                                CpHelper.getObjCmdStr(refRs));
            }
            return overrideRs;
        }
        else if (mDbObject instanceof Layer) {
            Layer l = (Layer) mDbObject;
            RuleSet refRs = getReferencedSet();
            if (refRs == null) {
                return null;
            }
            for (RuleSet childRs : RuleSetMgr.getChildRuleSets(refRs)) {
                if (childRs.getContext() == l) {
                    return childRs;
                }
            }
            return (RuleSet) Cp.exec("com.velvevik.orbit.RuleSetMgr.create(%s, %s)", CpHelper.getObjCmdStr(l),
                            CpHelper.getObjCmdStr(refRs));
        }
        return null;
    }

    /**
     * Returns false when no target set can be found or created.
     */
    public boolean setConstraintValue(Constraint.Descriptor<?> constraints, String value) {
        RuleSet rs = getOrCreateRuleSet();
        if (rs == null) {
            ALog.logWarn("Cannot find target rule set.");
            return false;
        }

        // A null or empty value removes the constraint from the target set instead of writing an
        // empty one.
        if (value == null || value.isEmpty()) {
            // null or empty string, it's going to unset the rule.
            return (Boolean) Cp.exec("com.velvevik.acl.db.std.Constraint.removeConstraint(curDb(), %s, \"%s\")",
                            CpHelper.getObjCmdStr(rs), constraints.getName());
        }
        else {
            // Identifies the target set by its db class name and key string. The user text sits
            // inside double quotes in the command, so it is escaped first. Any non-null result
            // counts as success.
            Constraint<?> res = (Constraint<?>) Cp
                            .exec("com.velvevik.acl.db.std.Constraint.setConstraintValue(curDb(), \"%s\", \"%s\", \"%s\", \"%s\")",
                                            rs.getDbClass().getName(), rs.getKeyStr(), constraints.getName(),
                                            toCmdStringContent(value));

            if (res == null) {
                return false;
            }
            return true;
        }
    }


    /**
     * Puts a backslash before each backslash and double quote and copies every other character.
     * For example, a"b\c becomes a\"b\\c, which can sit inside a double-quoted command argument.
     */
    private static String toCmdStringContent(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\\' || ch == '"') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static String getReadableReferencedName(RuleSet rs) {
        assert rs.getContext() instanceof DeviceTemplate;
        String name = rs.getName();
        // keep the part after the second '_'
        int index = name.indexOf('_', name.indexOf('_') + 1) + 1;
        name = name.substring(index);
        return name;
    }

    /**
     * Maps a readable name back to the first rule set of the template and class whose readable
     * name equals it. Returns null for a null template or when nothing matches.
     */
    private static RuleSet getReferencedSet(RuleSet.RULECLASS ruleType, DeviceTemplate devT, String name) {
        if (devT == null) {
            return null;
        }

        for (RuleSet rs : RuleSetMgr.getRuleSets(devT, ruleType)) {
            if (getReadableReferencedName(rs).equals(name)) {
                return rs;
            }
        }
        return null;
    }

    /**
     * Normally lists the placeholder followed by the readable name of every rule set the template
     * holds for this class. For a layer, the referenced set is the template's own set, so if that
     * set exists the list is replaced by its single name.
     */
    public List<String> getReferencedSetOptionList() {
        List<String> list = new ArrayList<>();
        list.add(NULL_RULESET_NAME);

        if (mDevT == null) {
            return list;
        }

        if (mDbObject instanceof Layer) {
            RuleSet rs = RuleSetMgr.getMyRuleSet(mDevT);
            if (rs != null) {
                list.clear();
                list.add(getReadableReferencedName(rs));
            }
            return list;
        }

        for (RuleSet rs : RuleSetMgr.getRuleSets(mDevT, mRuleClz)) {
            list.add(getReadableReferencedName(rs));
        }
        return list;
    }

    // if it's a net, return a referenced ruleset (maybe void)
    // if it's device template, return the self ruleset
    public RuleSet getReferencedSet() {
        // A layer ignores its own object and uses the item's template's own set. Other object
        // types log a warning carrying an exception, for a stack trace, and fall through to null.
        if (mDbObject instanceof DeviceTemplate) {
            return RuleSetMgr.getMyRuleSet(mDbObject);
        }
        else if (mDbObject instanceof Net) {
            RuleSet rs = RuleSetMgr.getRuleSet(mDbObject, mRuleClz);
            if (rs == null) {
                return null;
            }
            return rs.getParent();
        }
        else if (mDbObject instanceof Layer) {
            return RuleSetMgr.getMyRuleSet(mDevT);
        }
        else {
            ALog.logWarn(new Exception("Unsupport"), "Unsupport referenced");
        }
        return null;
    }

    /**
     * With no referenced set this returns the placeholder, which is the value at the head of the
     * option list.
     */
    public String getReferencedSetString() {
        RuleSet rs = getReferencedSet();
        if (rs != null) {
            assert rs.getContext() instanceof DeviceTemplate;
        }
        return rs == null ? NULL_RULESET_NAME : getReadableReferencedName(rs);
    }

    /**
     * The name is resolved against mDevT and mRuleClz. An unknown name returns false without
     * running any command. Otherwise the command runs inside a transaction on the parent set's db,
     * labelled "Assign Referenced Set", which try-with-resources closes.
     */
    public boolean setReferencedSet(String name) {
        RuleSet parentRs = getReferencedSet(mRuleClz, mDevT, name);
        if (parentRs == null) {
            return false;
        }
        try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(parentRs.getDb(), "Assign Referenced Set")) {
            return (Boolean) Cp.exec("com.velvevik.orbit.RuleSetMgr.setReferencedSet(%s, %s)",
                            CpHelper.getObjCmdStr(parentRs), CpHelper.getObjCmdStr(mDbObject));
        }
    }

    public boolean isDeviceTemplate() {
        return mDbObject instanceof DeviceTemplate;
    }

    /**
     * Only nets can be grouped.
     */
    public boolean canGroup() {
        return mDbObject instanceof Net;
    }
}
