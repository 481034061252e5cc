package com.velvevik.acl.db.std;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.orbit.OrbitIO;

/**
 * A named set of routing rules (Constraints owned by the set) of a substrate. A set may have a
 * parent set (rules not set here come from the parent) and a context it applies to (a template,
 * a net or a layer); its class groups it in the constraint manager.
 */
public class RuleSet extends DbObject {

	public enum RULECLASS {
		ELECTRICAL("Electrical"), PHYSICAL("Physical"), SPACING("Spacing"), PROPERTY("Property");

		private final String mUserName;

		RULECLASS(String userName) {
			mUserName = userName;
		}

		public String getUserName() {
			return mUserName;
		}
	}

	@DbFieldDef.Hard(key = true, owner = true)
	protected Substrate mSubstrate;
	@DbFieldDef.Hard(key = true, owner = true)
	protected RuleSet mParent;
	@DbFieldDef.Hard(key = true, owner = true)
	protected DbObject mContext;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected RULECLASS mRuleClass;
	@DbFieldDef.Hard
	protected Color mColor;

	protected RuleSet() {
	}

	public RuleSet(Substrate substrate, RuleSet parent, DbObject context, String name, RULECLASS ruleClass) {
		mSubstrate = substrate;
		mParent = parent;
		mContext = context;
		mName = name;
		mRuleClass = ruleClass;
	}

	public static RuleSet create(Substrate substrate, RuleSet parent, DbObject context, String name,
			RULECLASS ruleClass) {
		return substrate.getDb().add(new RuleSet(substrate, parent, context, name, ruleClass));
	}

	//! script form: a top-level set of the substrate (by key string) of the current design
	public static RuleSet create(String name, String substrateKey) {
		Db db = OrbitIO.getCurDb();
		Substrate s = db.getByKeyStr(Substrate.class, substrateKey);
		if (s == null) {
			ALog.logError("No substrate '%s' for rule set '%s'.", substrateKey, name);
			return null;
		}
		RuleSet rs = get(db, name, s);
		return (rs != null) ? rs : create(s, null, null, name, null);
	}

	//! the top-level set of that name on substrate, or null
	public static RuleSet get(Db db, String name, Substrate substrate) {
		if (substrate == null)
			return null;
		String key = substrate.getKeyStr() + PrimaryKey.KEY_SEP + PrimaryKey.KEY_SEP + PrimaryKey.KEY_SEP + name;
		return db.getByKeyStr(RuleSet.class, key);
	}

	public static RuleSet get(String name, String substrateKey) {
		Db db = OrbitIO.getCurDb();
		return get(db, name, db.getByKeyStr(Substrate.class, substrateKey));
	}

	public static List<RuleSet> getRuleSets(Substrate substrate) {
		return AUtil.arrayList(substrate.getRelated("RuleSet-substrate", RuleSet.class));
	}

	//! the route layer and, when set, the secondary route layer of the set (primary first)
	public static List<Layer> getRoutingLayers(RuleSet rs) {
		List<Layer> l = new ArrayList<>();
		Layer p = Constraint.getValue(rs.getDb(), rs, Constraint.ROUTE_LAYER);
		Layer s = Constraint.getValue(rs.getDb(), rs, Constraint.SEC_ROUTE_LAYER);
		if (p != null)
			l.add(p);
		if (s != null && s != p)
			l.add(s);
		return l;
	}

	public String getName() {
		return mName;
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	public RuleSet getParent() {
		return mParent;
	}

	public boolean isTopLevel() {
		return mParent == null;
	}

	//! what the set applies to (a template, a net, a layer), or null
	public DbObject getContext() {
		return mContext;
	}

	public RULECLASS getRuleClass() {
		return mRuleClass;
	}

	public List<RuleSet> getChildren() {
		return AUtil.arrayList(getRelated("RuleSet-parent", RuleSet.class));
	}

	//! deletes the rules of this set and of its layer sets (the rule set dialog writes them anew)
	public void clearConstraints() {
		for (RuleSet c : getChildren())
			c.clearConstraints();
		for (Constraint<?> c : Constraint.getConstraints(this))
			c.deleteFromDb();
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color c) {
		setValue("color", c);
	}

	public void setColor(String c) {
		setColor(AUtil.colorFromString(c));
	}

	@Override
	public String toString() {
		return mName;
	}
}
