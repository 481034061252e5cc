/*
 * Holds one via-generation rule of a substrate, keyed by the substrate and a name. It stores the
 * two routing layers, the cut layer and the rule's numbers. Every setter passes the field's name,
 * without its "m" prefix, to setValue instead of assigning the field. The paired accessors take a
 * boolean first: true selects the value for layer A and false the one for layer B. create adds a
 * new rule to the substrate's database, and get finds an existing one by rebuilding its key
 * string.
 */
package com.velvevik.acl.db.std;

import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * A LEF VIARULE ... GENERATE rule of a substrate: how vias between two routing layers (A and B)
 * through a cut layer are made (enclosures, widths, cut size and spacing).
 */
public class ViaRuleGenerate extends DbObject {

	/**
	 * The substrate and the name together form the primary key, which get rebuilds to find the
	 * rule again.
	 */
	@DbFieldDef.Hard(key = true, owner = true)
	protected Substrate mSubstrate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected boolean mIsDefault;
	@DbFieldDef.Hard(owner = true)
	protected Layer mLayerA;
	@DbFieldDef.Hard(owner = true)
	protected Layer mLayerB;
	@DbFieldDef.Hard(owner = true)
	protected Layer mLayerCut;
	@DbFieldDef.Hard
	protected long mOverhang1A;
	@DbFieldDef.Hard
	protected long mOverhang2A;
	@DbFieldDef.Hard
	protected long mOverhang1B;
	@DbFieldDef.Hard
	protected long mOverhang2B;
	@DbFieldDef.Hard
	protected long mMinWidthA;
	@DbFieldDef.Hard
	protected long mMaxWidthA;
	@DbFieldDef.Hard
	protected long mMinWidthB;
	@DbFieldDef.Hard
	protected long mMaxWidthB;
	@DbFieldDef.Hard
	protected ARect mCutRect;
	@DbFieldDef.Hard
	protected APoint2D mCutSpacing;
	@DbFieldDef.Hard
	protected double mResistancePerCut;

	protected ViaRuleGenerate() {
	}

	public ViaRuleGenerate(Substrate s, String name) {
		mSubstrate = s;
		mName = name;
	}

	/**
	 * The new rule goes into the substrate's database, and what add returns is handed back to the
	 * caller.
	 */
	public static ViaRuleGenerate create(Substrate s, String name) {
		return s.getDb().add(new ViaRuleGenerate(s, name));
	}

	/**
	 * Returns null without any lookup when the substrate, its database or the name is missing.
	 */
	public static ViaRuleGenerate get(Substrate s, String name) {
		if (s == null || s.getDb() == null || name == null) {
			return null;
		}
		// The key string is the substrate's key, then PrimaryKey.KEY_SEP, then the name; for a
		// substrate keyed "S1" and the rule "R", that is "S1" + KEY_SEP + "R".
		return s.getDb().getByKeyStr(ViaRuleGenerate.class, s.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	public String getName() {
		return mName;
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	public boolean getIsDefault() {
		return mIsDefault;
	}

	public void setIsDefault(boolean b) {
		setValue("isDefault", b);
	}

	public Layer getLayerA() {
		return mLayerA;
	}

	public void setLayerA(Layer l) {
		setValue("layerA", l);
	}

	public Layer getLayerB() {
		return mLayerB;
	}

	public void setLayerB(Layer l) {
		setValue("layerB", l);
	}

	/**
	 * Sets layer A (first) or layer B.
	 */
	public void setLayer(boolean first, Layer l) {
		// The flag only picks the field name, so setLayer(true, l) does exactly what setLayerA(l)
		// does.
		setValue(first ? "layerA" : "layerB", l);
	}

	public Layer getLayerCut() {
		return mLayerCut;
	}

	public void setLayerCut(Layer l) {
		setValue("layerCut", l);
	}

	/**
	 * Each layer has two overhangs, 1 and 2; with first false, these setters and getters work on
	 * the B fields.
	 */
	public void setOverhang1(boolean first, long v) {
		setValue(first ? "overhang1A" : "overhang1B", v);
	}

	public void setOverhang2(boolean first, long v) {
		setValue(first ? "overhang2A" : "overhang2B", v);
	}

	public long getOverhang1(boolean first) {
		return first ? mOverhang1A : mOverhang1B;
	}

	public long getOverhang2(boolean first) {
		return first ? mOverhang2A : mOverhang2B;
	}

	public void setMinWidth(boolean first, long v) {
		setValue(first ? "minWidthA" : "minWidthB", v);
	}

	public void setMaxWidth(boolean first, long v) {
		setValue(first ? "maxWidthA" : "maxWidthB", v);
	}

	public long getMinWidth(boolean first) {
		return first ? mMinWidthA : mMinWidthB;
	}

	public long getMaxWidth(boolean first) {
		return first ? mMaxWidthA : mMaxWidthB;
	}

	/**
	 * Returns the stored rectangle itself, so edits to it skip setValue; store changes with
	 * setCutRect.
	 */
	public ARect getCutRect() {
		return mCutRect;
	}

	public void setCutRect(ARect r) {
		// A null rectangle is passed on unchanged, which clears the cut rectangle, because copy
		// can't be called on null.
		setValue("cutRect", r == null ? null : r.copy());
	}

	public APoint2D getCutSpacing() {
		return mCutSpacing;
	}

	public void setCutSpacing(APoint2D p) {
		// Like setCutRect, a null spacing clears the field; otherwise a new point built from p is
		// stored.
		setValue("cutSpacing", p == null ? null : new APoint2D(p));
	}

	public double getResistancePerCut() {
		return mResistancePerCut;
	}

	public void setResistancePerCut(double r) {
		setValue("resistancePerCut", r);
	}
}
