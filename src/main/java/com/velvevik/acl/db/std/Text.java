package com.velvevik.acl.db.std;

import java.awt.Color;
import java.awt.Font;
import java.util.Comparator;
import java.util.List;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * A text label drawn on a layer of a template or of a device. Its location and rotation are
 * relative to the owner.
 */
public class Text extends DbObject {

	/** How the text is placed: scaled into the owner's bounds, placed with the cursor, or at an offset. */
	public enum PlacementType {
		FitToSize, Cursor, Manual
	}

	public static final String DEFAULT_FONT = Font.SANS_SERIF;
	public static final int DEFAULT_SIZE = 12;

	public static final Comparator<Text> NameComparator = Comparator.comparing(t -> t.getText() == null ? "" : t.getText());

	@DbFieldDef.Hard(owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard
	protected Layer mLayer;
	@DbFieldDef.Hard(cData = true)
	protected String mText;
	@DbFieldDef.Hard
	protected APoint2D mLoc = new APoint2D(0, 0);
	@DbFieldDef.Hard
	protected float mRotate;
	@DbFieldDef.Hard
	protected boolean mMirror;
	@DbFieldDef.Hard
	protected long mHeight;
	@DbFieldDef.Hard
	protected String mFontFace;
	@DbFieldDef.Hard
	protected Color mColor;
	@DbFieldDef.Hard
	protected boolean mBold;
	@DbFieldDef.Hard
	protected boolean mItalic;
	@DbFieldDef.Hard
	protected int mSize = DEFAULT_SIZE;
	@DbFieldDef.Hard
	protected PlacementType mPlaceType = PlacementType.Manual;
	/** display cache, not part of the design */
	protected transient ARect mLastBoundsDisplayed;

	protected Text() {
	}

	public Text(DbObject owner, Layer layer, String text) {
		mOwner = owner;
		mLayer = layer;
		mText = text;
	}

	public static Text create(DeviceTemplate dt, String text) {
		return create(dt, null, text);
	}

	public static Text create(DeviceTemplate dt, Layer layer, String text) {
		return dt.getDb().add(new Text(dt, layer, text));
	}

	/**
	 * Script form: a text owned by the "Device" or "DeviceTemplate" keyed ownerKey, on the layer
	 * layerName of the substrate keyed substrateKey; placeType 0 fits it to the owner, 1 places
	 * it with the cursor, 2 at the offset (x, y).
	 */
	public static Text create(Db db, String ownerType, String ownerKey, String substrateKey, String layerName, String text,
			String font, int rgb, boolean bold, boolean italic, boolean mirror, double rotate, long x, long y, int size,
			int placeType) {
		DbObject owner = "Device".equals(ownerType) ? db.getByKeyStr(Device.class, ownerKey)
				: db.getByKeyStr(DeviceTemplate.class, ownerKey);
		if (owner == null) {
			ALog.logError("%s '%s' not found, the text is not created.", ownerType, ownerKey);
			return null;
		}
		Layer layer = Layer.get(db, Substrate.getSubstrate(db, substrateKey), layerName);
		Text t = new Text(owner, layer, text);
		t.mFontFace = font;
		t.mColor = new Color(rgb, true);
		t.mBold = bold;
		t.mItalic = italic;
		t.mMirror = mirror;
		t.mRotate = (float) rotate;
		t.mLoc = new APoint2D(x, y);
		t.mSize = size;
		PlacementType[] types = PlacementType.values();
		t.mPlaceType = placeType >= 0 && placeType < types.length ? types[placeType] : PlacementType.Manual;
		return db.add(t);
	}

	/** The texts of owner, sorted by order. */
	public static List<Text> getTexts(DbObject owner, Comparator<Text> order) {
		List<Text> l = AUtil.arrayList(owner.getRelated("Text-owner", Text.class));
		if (order != null) {
			l.sort(order);
		}
		return l;
	}

	/** The text without HTML tags ("<b>A</b>" gives "A"); null stays null. */
	public static String removeHtml(String s) {
		return s == null ? null : s.replaceAll("<[^>]*>", "");
	}

	public static Color getColor(Text t) {
		return t.mColor;
	}

	public static String getFontFace(Text t) {
		return t.mFontFace == null ? DEFAULT_FONT : t.mFontFace;
	}

	public static int getSize(Text t) {
		return t.mSize <= 0 ? DEFAULT_SIZE : t.mSize;
	}

	public static boolean isBold(Text t) {
		return t.mBold;
	}

	public static boolean isItalic(Text t) {
		return t.mItalic;
	}

	/** The font of the text: its face, bold/italic style and size. */
	public static Font getFont(Text t) {
		int style = Font.PLAIN;
		if (t.mBold) {
			style |= Font.BOLD;
		}
		if (t.mItalic) {
			style |= Font.ITALIC;
		}
		return new Font(getFontFace(t), style, getSize(t));
	}

	public DbObject getOwner() {
		return mOwner;
	}

	public Layer getLayer() {
		return mLayer;
	}

	public void setLayer(Layer l) {
		setValue("layer", l);
	}

	public String getText() {
		return mText;
	}

	public void setText(String s) {
		setValue("text", s);
	}

	public APoint2D getLoc() {
		return mLoc == null ? new APoint2D(0, 0) : mLoc;
	}

	public void setLoc(APoint2D p) {
		setValue("loc", p == null ? new APoint2D(0, 0) : p.copy());
	}

	public float getRotate() {
		return mRotate;
	}

	public void setRotate(float r) {
		setValue("rotate", r);
	}

	public boolean getMirror() {
		return mMirror;
	}

	public void setMirror(boolean m) {
		setValue("mirror", m);
	}

	public long getHeight() {
		return mHeight;
	}

	public void setHeight(long h) {
		setValue("height", h);
	}

	public PlacementType getPlaceType() {
		return mPlaceType;
	}

	public void setPlaceType(PlacementType t) {
		setValue("placeType", t);
	}

	/** The size the text last took on the canvas, in database units (0 x 0 before it was drawn). */
	public ARect getLastBoundsDisplayed() {
		return mLastBoundsDisplayed;
	}

	public void setLastBoundsDisplayed(long width, long height) {
		mLastBoundsDisplayed = new ARect(0, 0, width, height);
	}
}
