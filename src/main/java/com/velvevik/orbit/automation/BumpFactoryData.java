/*
 * Keeps one record of pattern settings per bump-pattern template in the design database.
 * getForTemplate finds the record by the template's key string and, when asked, adds a new one to
 * the template's Db. BumpFactory.goMatrix uses it that way to keep the bump personality of a
 * pattern it has just made. Getters read the fields directly, while every setter writes through
 * DbObject.setValue with a field-name string rather than by plain assignment. Only the constructor
 * that takes a template assigns a field itself.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;

/**
 * The parameters a bump pattern (bump cover cell) was made with, kept with its template so the
 * pattern can be edited and re-made: the kind of factory, the bump (a template, or a pad size,
 * shape and layer), the matrix (pitch, rows, columns, stagger), keep-outs and paddings, and for
 * ratio-driven patterns the ratio instructions. A BumpFactoryData made with the no-argument
 * constructor and never added to a Db is a plain holder of settings.
 */
public class BumpFactoryData extends DbObject {

	/**
	 * isPeripheral counts PERIPHERAL_MATRIX and PERIPHERAL_RINGS as edge patterns. CENTER_MATRIX,
	 * RATIO_DRIVEN and a null type give false, and a new constant is not peripheral unless
	 * isPeripheral is extended.
	 */
	public enum BumpFactoryType {
		CENTER_MATRIX, PERIPHERAL_MATRIX, PERIPHERAL_RINGS, RATIO_DRIVEN
	}

	/** Where a ratio instruction's bumps are drawn to. */
	public enum BumpBiasType {
		NONE, NEAR_SIGNAL, NEAR_POWER, CORE_EDGE, TOWARD_CORE, DIE_EDGE, TOWARD_DIE
	}

	/**
	 * This is the key of the record: getForTemplate looks the record up by the template's key
	 * string, so this field and that lookup must stay in agreement. It is assigned only in the
	 * template constructor; no setter changes it.
	 */
	@DbFieldDef.Hard(key = true, owner = true)
	protected DeviceTemplate mTemplate;
	@DbFieldDef.Hard
	protected BumpFactoryType mFactoryType;
	@DbFieldDef.Hard
	protected String mBumpBaseName;
	@DbFieldDef.Hard
	protected boolean mBumpNameIsScript;
	@DbFieldDef.Hard
	protected long mCornerKeepoutX;
	@DbFieldDef.Hard
	protected long mCornerKeepoutY;
	@DbFieldDef.Hard
	protected long mPaddingL;
	@DbFieldDef.Hard
	protected long mPaddingR;
	@DbFieldDef.Hard
	protected long mPaddingT;
	@DbFieldDef.Hard
	protected long mPaddingB;
	@DbFieldDef.Hard
	protected long mDx;
	@DbFieldDef.Hard
	protected long mDy;
	@DbFieldDef.Hard
	protected int mRows;
	@DbFieldDef.Hard
	protected int mCols;
	@DbFieldDef.Hard
	protected boolean mStagger;
	@DbFieldDef.Hard
	protected long mMinPitch;
	@DbFieldDef.Hard
	protected int mNumIO;
	@DbFieldDef.Hard
	protected long mWidth;
	@DbFieldDef.Hard
	protected long mHeight;
	@DbFieldDef.Hard
	protected long mXPitch;
	@DbFieldDef.Hard
	protected long mYPitch;
	@DbFieldDef.Hard
	protected String mRatioInstructions;
	@DbFieldDef.Hard
	protected long mLeftKeepout;
	@DbFieldDef.Hard
	protected long mRightKeepout;
	@DbFieldDef.Hard
	protected long mTopKeepout;
	@DbFieldDef.Hard
	protected long mBottomKeepout;
	@DbFieldDef.Hard
	protected long mEdgeClearL;
	@DbFieldDef.Hard
	protected long mEdgeClearR;
	@DbFieldDef.Hard
	protected long mEdgeClearT;
	@DbFieldDef.Hard
	protected long mEdgeClearB;
	@DbFieldDef.Hard
	protected long mShiftL;
	@DbFieldDef.Hard
	protected long mShiftR;
	@DbFieldDef.Hard
	protected long mShiftT;
	@DbFieldDef.Hard
	protected long mShiftB;
	@DbFieldDef.Hard
	protected float mRotateL;
	@DbFieldDef.Hard
	protected float mRotateR;
	@DbFieldDef.Hard
	protected float mRotateT;
	@DbFieldDef.Hard
	protected float mRotateB;
	@DbFieldDef.Hard
	protected DeviceTemplate mBumpTemplate;
	@DbFieldDef.Hard
	protected long mBumpSize;
	@DbFieldDef.Hard
	protected long mBumpSize2;
	@DbFieldDef.Hard
	protected Layer mLayer;
	@DbFieldDef.Hard
	protected PadTemplate.PadShapeStyle mPadStyle;
	@DbFieldDef.Hard
	protected PadTemplate mPadTemplate;
	@DbFieldDef.Hard
	protected String mPadTemplateName;
	@DbFieldDef.Hard
	protected String mPlaceableType;
	/**
	 * This is set by BumpFactory.goMatrix only when a personality name was given. Otherwise
	 * goMatrix creates no record at all, so a pattern made without a personality may have no
	 * BumpFactoryData.
	 */
	@DbFieldDef.Hard
	protected Personality mBumpPersonality;

	/**
	 * Leaves every field at its Java default (null, zero or false), the key template included, so
	 * getTemplate returns null for such a holder.
	 */
	public BumpFactoryData() {
	}

	/**
	 * Assigns the key directly rather than through setValue; getForTemplate hands the new object
	 * to Db.add straight after.
	 */
	public BumpFactoryData(DeviceTemplate template) {
		mTemplate = template;
	}

	/**
	 * The factory data of the pattern template t; with create, made (and added to t's Db) when t
	 * has none, else null then.
	 */
	public static BumpFactoryData getForTemplate(DeviceTemplate t, boolean create) {
		// A null template, or one that is not in a Db, yields null even when create is true.
		if (t == null || t.getDb() == null) {
			return null;
		}
		// The lookup uses t.getKeyStr(), which pairs with mTemplate being the key field; with
		// create false, a miss returns null.
		BumpFactoryData bfd = t.getDb().getByKeyStr(BumpFactoryData.class, t.getKeyStr());
		if (bfd == null && create) {
			// The object returned by add is kept and returned, so the caller gets the Db's
			// instance.
			bfd = t.getDb().add(new BumpFactoryData(t));
		}
		return bfd;
	}

	public DeviceTemplate getTemplate() {
		return mTemplate;
	}

	/** Whether the pattern is placed along the die's edges (peripheral matrix or rings). */
	public boolean isPeripheral() {
		// Reads mFactoryType directly, so a record whose type was never set answers false.
		return mFactoryType == BumpFactoryType.PERIPHERAL_MATRIX || mFactoryType == BumpFactoryType.PERIPHERAL_RINGS;
	}

	public BumpFactoryType getFactoryType() {
		return mFactoryType;
	}

	public void setFactoryType(BumpFactoryType v) {
		// Like every setter below, this one writes through setValue with the field's name minus
		// the m prefix and with a lower-case first letter (mFactoryType becomes "factoryType"). A
		// renamed field needs its string changed too.
		setValue("factoryType", v);
	}

	public String getBumpBaseName() {
		return mBumpBaseName;
	}

	public void setBumpBaseName(String v) {
		setValue("bumpBaseName", v);
	}

	public boolean getBumpNameIsScript() {
		return mBumpNameIsScript;
	}

	public void setBumpNameIsScript(boolean v) {
		setValue("bumpNameIsScript", v);
	}

	public long getCornerKeepoutX() {
		return mCornerKeepoutX;
	}

	public void setCornerKeepoutX(long v) {
		setValue("cornerKeepoutX", v);
	}

	public long getCornerKeepoutY() {
		return mCornerKeepoutY;
	}

	public void setCornerKeepoutY(long v) {
		setValue("cornerKeepoutY", v);
	}

	public void setPaddingL(long v) {
		setValue("paddingL", v);
	}

	public void setPaddingR(long v) {
		setValue("paddingR", v);
	}

	public void setPaddingT(long v) {
		setValue("paddingT", v);
	}

	public void setPaddingB(long v) {
		setValue("paddingB", v);
	}

	public long getDx() {
		return mDx;
	}

	public void setDx(long v) {
		setValue("dx", v);
	}

	public long getDy() {
		return mDy;
	}

	public void setDy(long v) {
		setValue("dy", v);
	}

	public int getRows() {
		return mRows;
	}

	/**
	 * None of these setters checks its value itself, so zero or negative rows, columns, pitches or
	 * sizes are passed on to setValue as given.
	 */
	public void setRows(int v) {
		setValue("rows", v);
	}

	public int getCols() {
		return mCols;
	}

	public void setCols(int v) {
		setValue("cols", v);
	}

	public boolean isStagger() {
		return mStagger;
	}

	public void setStagger(boolean v) {
		setValue("stagger", v);
	}

	public long getMinPitch() {
		return mMinPitch;
	}

	public void setMinPitch(long v) {
		setValue("minPitch", v);
	}

	public int getNumIO() {
		return mNumIO;
	}

	public void setNumIO(int v) {
		setValue("numIO", v);
	}

	public long getWidth() {
		return mWidth;
	}

	public void setWidth(long v) {
		setValue("width", v);
	}

	public long getHeight() {
		return mHeight;
	}

	public void setHeight(long v) {
		setValue("height", v);
	}

	public long getXPitch() {
		return mXPitch;
	}

	public void setXPitch(long v) {
		setValue("xPitch", v);
	}

	public long getYPitch() {
		return mYPitch;
	}

	public void setYPitch(long v) {
		setValue("yPitch", v);
	}

	public String getRatioInstructions() {
		return mRatioInstructions;
	}

	public void setRatioInstructions(String v) {
		setValue("ratioInstructions", v);
	}

	public long getLeftKeepout() {
		return mLeftKeepout;
	}

	public void setLeftKeepout(long v) {
		setValue("leftKeepout", v);
	}

	public long getRightKeepout() {
		return mRightKeepout;
	}

	public void setRightKeepout(long v) {
		setValue("rightKeepout", v);
	}

	public long getTopKeepout() {
		return mTopKeepout;
	}

	public void setTopKeepout(long v) {
		setValue("topKeepout", v);
	}

	public long getBottomKeepout() {
		return mBottomKeepout;
	}

	public void setBottomKeepout(long v) {
		setValue("bottomKeepout", v);
	}

	public void setEdgeClearL(long v) {
		setValue("edgeClearL", v);
	}

	public void setEdgeClearR(long v) {
		setValue("edgeClearR", v);
	}

	public void setEdgeClearT(long v) {
		setValue("edgeClearT", v);
	}

	public void setEdgeClearB(long v) {
		setValue("edgeClearB", v);
	}

	public void setShiftL(long v) {
		setValue("shiftL", v);
	}

	public void setShiftR(long v) {
		setValue("shiftR", v);
	}

	public void setShiftT(long v) {
		setValue("shiftT", v);
	}

	public void setShiftB(long v) {
		setValue("shiftB", v);
	}

	public void setRotateL(float v) {
		setValue("rotateL", v);
	}

	public void setRotateR(float v) {
		setValue("rotateR", v);
	}

	public void setRotateT(float v) {
		setValue("rotateT", v);
	}

	public void setRotateB(float v) {
		setValue("rotateB", v);
	}

	public DeviceTemplate getBumpTemplate() {
		return mBumpTemplate;
	}

	public void setBumpTemplate(DeviceTemplate v) {
		setValue("bumpTemplate", v);
	}

	public long getBumpSize() {
		return mBumpSize;
	}

	public void setBumpSize(long v) {
		setValue("bumpSize", v);
	}

	public long getBumpSize2() {
		return mBumpSize2;
	}

	public void setBumpSize2(long v) {
		setValue("bumpSize2", v);
	}

	public Layer getLayer() {
		return mLayer;
	}

	public void setLayer(Layer v) {
		setValue("layer", v);
	}

	public PadTemplate.PadShapeStyle getPadStyle() {
		return mPadStyle;
	}

	public void setPadStyle(PadTemplate.PadShapeStyle v) {
		setValue("padStyle", v);
	}

	public PadTemplate getPadTemplate() {
		return mPadTemplate;
	}

	public void setPadTemplate(PadTemplate v) {
		setValue("padTemplate", v);
	}

	public String getPadTemplateName() {
		return mPadTemplateName;
	}

	public void setPadTemplateName(String v) {
		setValue("padTemplateName", v);
	}

	public String getPlaceableType() {
		return mPlaceableType;
	}

	public void setPlaceableType(String v) {
		setValue("placeableType", v);
	}

	public Personality getBumpPersonality() {
		return mBumpPersonality;
	}

	/**
	 * Called by BumpFactory.goMatrix after the personality has been applied to every pin of every
	 * bump in the new pattern, inside the same transaction.
	 */
	public void setBumpPersonality(Personality v) {
		setValue("bumpPersonality", v);
	}
}
