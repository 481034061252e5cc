package com.velvevik.acl.db.std;

import java.awt.Color;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.APoint2D;

/**
 * A dimension line drawn on a layer for a device: either the device's own width and height
 * (Device) or a free line between two stored points (FreeStyle).
 */
public class Dimensions extends DbObject {

	public enum DimensionsType {
		Device, FreeStyle
	}

	/** The font size that stands for "best fit". */
	public static final int DEFAULT_SIZE = 24;

	public static final Comparator<Dimensions> NameComparator = Comparator.comparing(d -> d.getId() == null ? "" : d.getId());

	@DbFieldDef.Hard(owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard
	protected Layer mLayer;
	@DbFieldDef.Hard
	protected String mId;
	@DbFieldDef.Hard
	protected DimensionsType mDimensionsType = DimensionsType.Device;
	@DbFieldDef.Hard
	protected int mSize = DEFAULT_SIZE;
	@DbFieldDef.Hard
	protected Color mColor;
	@DbFieldDef.Hard
	protected APoint2D mStart;
	@DbFieldDef.Hard
	protected APoint2D mEnd;

	protected Dimensions() {
	}

	public Dimensions(DbObject owner, Layer layer, String id, DimensionsType type) {
		mOwner = owner;
		mLayer = layer;
		mId = id;
		mDimensionsType = type;
	}

	/**
	 * Script form: a dimension of the "Device" (or "DeviceTemplate") keyed ownerKey on the layer
	 * layerName of the substrate keyed substrateKey; type 0 is Device, 1 FreeStyle; points (may
	 * be null) are the ends of a free line.
	 */
	public static Dimensions create(Db db, String ownerType, String ownerKey, String substrateKey, String layerName,
			APair<APoint2D, APoint2D> points, int type, String id, int size, int rgb) {
		DbObject owner = "Device".equals(ownerType) ? db.getByKeyStr(Device.class, ownerKey)
				: db.getByKeyStr(DeviceTemplate.class, ownerKey);
		if (owner == null) {
			ALog.logError("%s '%s' not found, the dimension is not created.", ownerType, ownerKey);
			return null;
		}
		Layer layer = Layer.get(db, Substrate.getSubstrate(db, substrateKey), layerName);
		Dimensions d = new Dimensions(owner, layer, id, type == 0 ? DimensionsType.Device : DimensionsType.FreeStyle);
		d.mSize = size;
		d.mColor = new Color(rgb, true);
		if (points != null) {
			d.mStart = points.first;
			d.mEnd = points.second;
		}
		return db.add(d);
	}

	/** The dimensions of owner, sorted by order. */
	public static List<Dimensions> getDimensions(DbObject owner, Comparator<Dimensions> order) {
		List<Dimensions> l = AUtil.arrayList(owner.getRelated("Dimensions-owner", Dimensions.class));
		return order == null ? l : l.stream().sorted(order).collect(Collectors.toList());
	}

	/** The text without HTML tags; null stays null. */
	public static String removeHtml(String s) {
		return Text.removeHtml(s);
	}

	public static Color getColor(Dimensions d) {
		return d.mColor;
	}

	public static int getSize(Dimensions d) {
		return d.mSize;
	}

	public DbObject getOwner() {
		return mOwner;
	}

	public Layer getLayer() {
		return mLayer;
	}

	public String getId() {
		return mId;
	}

	public DimensionsType getDimensionsType() {
		return mDimensionsType;
	}

	/** The ends of a free line, null when not set. */
	public APair<APoint2D, APoint2D> getPoints() {
		return mStart == null || mEnd == null ? null : APair.create(mStart, mEnd);
	}

	public void setPoints(long x1, long y1, long x2, long y2) {
		setValue("start", new APoint2D(x1, y1));
		setValue("end", new APoint2D(x2, y2));
	}
}
