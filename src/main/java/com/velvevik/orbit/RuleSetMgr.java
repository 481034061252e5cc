package com.velvevik.orbit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;

/**
 * Which rule set applies to an object, and the rules of a set. A pin, wire or connection carries
 * its rule set in the soft field "ruleSet"; a template's own rule set is the top-level set whose
 * context is the template. A rule for one layer lives in a child set of the rule set whose context
 * is that layer; reading it falls back to the set itself (and its parents).
 */
public class RuleSetMgr {

	public static final String RULESET_FIELD = "ruleSet";

	/**
	 * A column group of the constraint manager: inner groups hold children, a leaf holds the
	 * descriptor of one rule.
	 */
	public static class ConstraintGroup {
		protected final String mName;
		protected final List<ConstraintGroup> mChildren = new ArrayList<>();
		protected final Constraint.Descriptor<?> mConstraints;

		public ConstraintGroup(String name) {
			mName = name;
			mConstraints = null;
		}

		public ConstraintGroup(Constraint.Descriptor<?> desc) {
			mName = desc.getDesc();
			mConstraints = desc;
		}

		public String getName() {
			return mName;
		}

		public List<ConstraintGroup> getChildren() {
			return mChildren;
		}

		//! the rule of a leaf; null for a group
		public Constraint.Descriptor<?> getConstraints() {
			return mConstraints;
		}

		protected ConstraintGroup add(ConstraintGroup g) {
			mChildren.add(g);
			return this;
		}

		protected ConstraintGroup add(String name, Constraint.Descriptor<?>... descs) {
			ConstraintGroup g = new ConstraintGroup(name);
			for (Constraint.Descriptor<?> d : descs)
				g.add(new ConstraintGroup(d));
			return add(g);
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	private static final Color[] PALETTE = { new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c),
			new Color(0xd62728), new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f),
			new Color(0xbcbd22), new Color(0x17becf) };
	private static int sNextColor = 0;

	private RuleSetMgr() {
	}

	//! the next colour for a new rule set (cycling through a palette)
	public static synchronized Color nextColor() {
		Color c = PALETTE[sNextColor % PALETTE.length];
		sNextColor++;
		return c;
	}

	// ---------------------------------------------------------------- assignment

	private static RuleSet getAssigned(DbObject o) {
		if (o == null || o.getDb() == null)
			return null;
		Object v = o.getValue(RULESET_FIELD);
		return v instanceof RuleSet ? (RuleSet) v : null;
	}

	private static void setAssigned(RuleSet rs, DbObject o) {
		if (o == null)
			return;
		if (rs == null)
			o.unsetSoftValue(RULESET_FIELD);
		else
			o.setValue(RULESET_FIELD, rs);
	}

	//! the template's own rule set: the top-level set whose context is the template
	public static RuleSet getMyRuleSet(DeviceTemplate devT) {
		if (devT == null || devT.getSubstrate() == null)
			return null;
		for (RuleSet rs : RuleSet.getRuleSets(devT.getSubstrate()))
			if (rs.getContext() == devT && rs.getParent() == null)
				return rs;
		return getAssigned(devT);
	}

	public static RuleSet getMyRuleSet(PinInstance pin) {
		return getAssigned(pin);
	}

	public static RuleSet getMyRuleSet(Wire w) {
		return getAssigned(w);
	}

	//! the connection's own rule set, else that of the pin at its end A
	public static RuleSet getMyRuleSet(SchedConn sc) {
		RuleSet rs = getAssigned(sc);
		if (rs == null && sc != null && sc.getHierPortA() != null)
			rs = getAssigned(sc.getHierPortA().getPin());
		return rs;
	}

	public static RuleSet getMyRuleSet(DbObject o) {
		if (o instanceof DeviceTemplate)
			return getMyRuleSet((DeviceTemplate) o);
		if (o instanceof SchedConn)
			return getMyRuleSet((SchedConn) o);
		return getAssigned(o);
	}

	//! assigns rs to the pin (rs null: removes the assignment)
	public static void setMyRuleSet(RuleSet rs, PinInstance pin) {
		setAssigned(rs, pin);
	}

	public static void setMyRuleSet(RuleSet rs, Wire w) {
		setAssigned(rs, w);
	}

	// ---------------------------------------------------------------- sets of templates, nets and layers

	static final String SELF_PREFIX = "RS_SELF_";

	private static String setName(String kind, String name) {
		return "RS_" + kind + "_" + name;
	}

	private static List<RuleSet> allRuleSets(DbObject o) {
		List<RuleSet> res = new ArrayList<>();
		if (o == null || o.getDb() == null)
			return res;
		for (RuleSet rs : o.getDb().getObjects(RuleSet.class))
			res.add(rs);
		return res;
	}

	//! the template's own rule set, created when missing
	public static RuleSet getOrCreateMyRuleSet(DeviceTemplate devT) {
		RuleSet rs = getMyRuleSet(devT);
		if (rs == null && devT != null && devT.getSubstrate() != null) {
			rs = RuleSet.create(devT.getSubstrate(), null, devT, SELF_PREFIX + devT.getName(), RuleSet.RULECLASS.PHYSICAL);
			rs.setColor(nextColor());
		}
		return rs;
	}

	//! gives every template that is placed as a substrate its own rule set
	public static void prepareRuleSet(Db db) {
		if (db == null)
			return;
		java.util.Set<DeviceTemplate> done = new java.util.HashSet<>();
		for (Device d : db.getObjects(Device.class))
			if (d.getIsSubstrate() && done.add(d.getTemplate()))
				getOrCreateMyRuleSet(d.getTemplate());
	}

	//! a named set of rule class rc of the template, inheriting from the template's own set
	public static RuleSet create(DeviceTemplate devT, RuleSet.RULECLASS rc, String name) {
		if (devT == null || rc == null || name == null || name.isEmpty()) {
			ALog.logError("A rule set needs a template, a rule class and a name.");
			return null;
		}
		RuleSet own = getOrCreateMyRuleSet(devT);
		if (own == null) {
			ALog.logError("Template '%s' has no substrate for a rule set.", devT.getName());
			return null;
		}
		for (RuleSet rs : getRuleSets(devT, rc))
			if (rs.getName().equals(setName(rc.name(), name))) {
				ALog.logWarn("Rule set '%s' exists already.", name);
				return rs;
			}
		RuleSet rs = RuleSet.create(devT.getSubstrate(), own, devT, setName(rc.name(), name), rc);
		rs.setColor(nextColor());
		return rs;
	}

	//! the named sets of rule class rc of the template, by name
	public static List<RuleSet> getRuleSets(DeviceTemplate devT, RuleSet.RULECLASS rc) {
		List<RuleSet> res = new ArrayList<>();
		for (RuleSet rs : allRuleSets(devT))
			if (rs.getContext() == devT && rs.getParent() != null && (rc == null || rs.getRuleClass() == rc))
				res.add(rs);
		res.sort((a, b) -> a.getName().compareTo(b.getName()));
		return res;
	}

	//! the set of o's own rules of class rc (a template's own set for a template), or null
	public static RuleSet getRuleSet(DbObject o, RuleSet.RULECLASS rc) {
		if (o instanceof DeviceTemplate)
			return getMyRuleSet((DeviceTemplate) o);
		for (RuleSet rs : allRuleSets(o))
			if (rs.getContext() == o && (rc == null || rs.getRuleClass() == rc))
				return rs;
		return null;
	}

	public static RuleSet getRuleSet(Net net, RuleSet.RULECLASS rc) {
		return getRuleSet((DbObject) net, rc);
	}

	//! the set of the net's own rules, inheriting from refRs
	public static RuleSet ccreate(Net net, RuleSet refRs) {
		if (net == null || refRs == null)
			return null;
		RuleSet rs = RuleSet.create(refRs.getSubstrate(), refRs, net, setName("NET", net.getName()), refRs.getRuleClass());
		rs.setColor(refRs.getColor());
		return rs;
	}

	//! the set of the layer's rules under refRs (found or created)
	public static RuleSet create(Layer l, RuleSet refRs) {
		if (l == null || refRs == null)
			return null;
		return getOrCreateLayerRuleSet(refRs, l);
	}

	//! the rules of o (a net) now come from parentRs
	public static boolean setReferencedSet(RuleSet parentRs, DbObject o) {
		if (parentRs == null || !(o instanceof Net)) {
			ALog.logWarn("Only a net can be given a referenced rule set.");
			return false;
		}
		RuleSet rs = getRuleSet(o, parentRs.getRuleClass());
		if (rs == null)
			return ccreate((Net) o, parentRs) != null;
		return rs.getParent() == parentRs || rs.setValue("parent", parentRs);
	}

	// ---------------------------------------------------------------- rules

	public static List<RuleSet> getChildRuleSets(RuleSet rs) {
		return rs == null ? Collections.emptyList() : rs.getChildren();
	}

	//! the child set of rs for layer l, or null
	public static RuleSet getLayerRuleSet(RuleSet rs, Layer l) {
		if (rs == null || l == null)
			return null;
		for (RuleSet c : rs.getChildren())
			if (c.getContext() == l)
				return c;
		return null;
	}

	private static RuleSet getOrCreateLayerRuleSet(RuleSet rs, Layer l) {
		RuleSet c = getLayerRuleSet(rs, l);
		if (c == null)
			c = RuleSet.create(rs.getSubstrate(), rs, l, l.getName(), rs.getRuleClass());
		return c;
	}

	//! the rule of rs (its own or inherited), or null
	public static <T> Constraint<T> getConstraint(RuleSet rs, Constraint.Descriptor<T> desc) {
		return rs == null ? null : Constraint.getConstraint(rs.getDb(), rs, desc);
	}

	//! the value of the rule for layer l (the layer's set first, then rs), else the rule's default
	public static <T> T getConstraintValue(RuleSet rs, Constraint.Descriptor<T> desc, Layer l) {
		if (rs == null || desc == null)
			return null;
		RuleSet lrs = getLayerRuleSet(rs, l);
		if (lrs != null) {
			Constraint<T> c = Constraint.getConstraint(lrs, desc);
			if (c != null)
				return c.getValue();
		}
		return Constraint.getValue(rs.getDb(), rs, desc);
	}

	//! sets the rule on rs, or for layer l on the layer's child set (created when missing)
	public static <T> Constraint<T> setConstraintValue(RuleSet rs, Constraint.Descriptor<T> desc, Layer l, Object value) {
		if (rs == null || desc == null)
			return null;
		RuleSet owner = l == null ? rs : getOrCreateLayerRuleSet(rs, l);
		return Constraint.setConstraint(owner, desc, value);
	}

	//! script form (the rule set dialogs): rule set and layer by key string (no layer: the set's own
	//! rule), the rule by name, the value as the rule's type or its string form
	@SuppressWarnings("unchecked")
	public static Constraint<?> setConstraintValue(String rsKey, String descName, String layerKey, Object value) {
		Db db = OrbitIO.getCurDb();
		RuleSet rs = db.getByKeyStr(RuleSet.class, rsKey);
		Constraint.Descriptor<Object> desc = (Constraint.Descriptor<Object>) Constraint.getDescriptor(descName);
		if (rs == null || desc == null) {
			ALog.logError("No rule set '%s' or rule '%s'.", rsKey, descName);
			return null;
		}
		return setConstraintValue(rs, desc, layerKey == null ? null : db.getByKeyStr(Layer.class, layerKey), value);
	}

	//! removes the route and secondary route layer of rs
	public static void clrRoutingLayers(RuleSet rs) {
		if (rs == null)
			return;
		Constraint.removeConstraint(rs.getDb(), rs, Constraint.ROUTE_LAYER.getName());
		Constraint.removeConstraint(rs.getDb(), rs, Constraint.SEC_ROUTE_LAYER.getName());
	}

	//! l becomes the route layer of rs, or its secondary route layer when the route layer is set
	public static void addRoutingLayer(RuleSet rs, Layer l) {
		if (rs == null || l == null)
			return;
		List<Layer> layers = RuleSet.getRoutingLayers(rs);
		if (layers.contains(l))
			return;
		if (Constraint.getConstraint(rs, Constraint.ROUTE_LAYER) == null)
			Constraint.setConstraintValue(rs, Constraint.ROUTE_LAYER, l);
		else if (Constraint.getConstraint(rs, Constraint.SEC_ROUTE_LAYER) == null)
			Constraint.setConstraintValue(rs, Constraint.SEC_ROUTE_LAYER, l);
		else
			ALog.logWarn("Rule set '%s' has two routing layers already; '%s' not added.", rs.getName(), l.getName());
	}

	// ---------------------------------------------------------------- constraint manager columns

	//! the column groups of the constraint manager for a rule class
	public static ConstraintGroup getConstraintGroup(RuleSet.RULECLASS rc) {
		ConstraintGroup root = new ConstraintGroup(rc == null ? "" : rc.getUserName());
		if (rc == null)
			return root;
		switch (rc) {
		case PHYSICAL:
			root.add("Layers", Constraint.ROUTE_LAYER, Constraint.SEC_ROUTE_LAYER, Constraint.BUMP_LAYER,
					Constraint.BUMP_CONTACT_LAYER);
			root.add("Wire Width", Constraint.WIRE_WIDTH, Constraint.MIN_WIRE_WIDTH, Constraint.MAX_WIRE_WIDTH);
			root.add("Routing", Constraint.ROUTE_ANGLE, Constraint.PIN_EXIT_LENGTH, Constraint.PADSTACK);
			root.add("Vias", Constraint.VIA_DIAMETER, Constraint.BUMP_VIA_DIAMETER);
			break;
		case SPACING:
			root.add("Wire", Constraint.WIRE_CLEAR, Constraint.MIN_WIRE_CLEAR, Constraint.MAX_WIRE_CLEAR);
			root.add("Bump", Constraint.DEF_TRACE_TO_BUMP_CLEAR, Constraint.BUMP_TO_BUMP_CLEAR);
			root.add("Via", Constraint.VIA_CLEAR, Constraint.VIA_MIN_DISTANCE_FROM_BALL,
					Constraint.VIA_MAX_DISTANCE_FROM_BALL, Constraint.BUMP_VIA_CLEAR,
					Constraint.BUMP_VIA_MIN_DISTANCE_FROM_BUMP);
			root.add("Device", Constraint.DEVICE_TO_DEVICE_CLEAR, Constraint.DEVICE_TO_PARENT_CLEAR);
			break;
		case ELECTRICAL:
			root.add("Net", Constraint.NET_MATCHLENGTH, Constraint.IS_POWER, Constraint.ALLOW_SWAPPING);
			break;
		case PROPERTY:
			root.add("Strategy", Constraint.ROUTE_STRATEGY, Constraint.CONNECT_STRATEGY,
					Constraint.LAYER_USE_STRATEGY, Constraint.MAX_WIRE_PER_PIN, Constraint.FINISHING_FUNCTION);
			root.add("Wire Extension", Constraint.WIRE_EXTENSION_MODEL, Constraint.WIRE_EXTENSION_LEN);
			break;
		default:
			break;
		}
		return root;
	}
}
