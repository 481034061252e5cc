package com.velvevik.acl.db.std;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;

/**
 * A layer of a substrate. Layers are stacked by their order: order 0 is the bottom layer, the
 * highest order the top layer. The height is the layer's thickness.
 */
public class Layer extends DbObject {

	public enum LayerType {
		Signal, Power, Mixed, Route, Jumper, Cut, Dielectric, MasterSlice, Overlap, Implant, Artwork, Unknown;

		/** Layers that carry wires. */
		public boolean isRoutable() {
			return this == Signal || this == Power || this == Mixed || this == Route || this == Jumper;
		}
	}

	/** Bottom layer first (ascending order). */
	public static final Comparator<Layer> OrderComparator = Comparator.comparingInt(Layer::getOrder)
			.thenComparing(Layer::getName, Comparator.nullsFirst(Comparator.naturalOrder()));
	public static final Comparator<Layer> BottomFirstSort = OrderComparator;
	/** Top layer first (descending order). */
	public static final Comparator<Layer> TopFirstSort = OrderComparator.reversed();

	@DbFieldDef.Hard(key = true, owner = true)
	protected Substrate mSubstrate;
	@DbFieldDef.Hard(key = true)
	protected String mName;
	@DbFieldDef.Hard
	protected LayerType mType = LayerType.Signal;
	@DbFieldDef.Hard
	protected int mOrder;
	@DbFieldDef.Hard(name = "thickness")
	protected long mHeight;
	@DbFieldDef.Hard
	protected long mWidth;
	@DbFieldDef.Hard
	protected Color mColor;
	@DbFieldDef.Hard
	protected double mResistance;
	@DbFieldDef.Hard
	protected double mCapacitance;
	@DbFieldDef.Hard
	protected String mMaterial;
	@DbFieldDef.Hard(name = "gdsLayerNumber")
	protected Integer mGDSLayerNumber;
	@DbFieldDef.Hard(name = "gdsLayerType")
	protected Integer mGDSLayerType;
	@DbFieldDef.Hard(name = "gdsTextNumber")
	protected Integer mGDSTextNumber;
	@DbFieldDef.Hard(name = "gdsTextType")
	protected Integer mGDSTextType;
	@DbFieldDef.Hard(name = "gdsTextUse")
	protected String mGDSTextUse;

	protected Layer() {
	}

	public Layer(Substrate s, String name) {
		this(s, name, 0, 0L, LayerType.Signal);
	}

	public Layer(Substrate s, String name, int order, long height, LayerType type) {
		mSubstrate = s;
		mName = name;
		mOrder = order;
		mHeight = height;
		mType = type == null ? LayerType.Signal : type;
	}

	/**
	 * A new layer on top of the substrate's layers. A null substrate gives a layer that is not in
	 * any database (used as a name holder by the layer mapping).
	 */
	public static Layer create(Substrate s, String name) {
		return create(s, name, s == null ? 0 : s.getLayerCount(), 0L, LayerType.Signal);
	}

	public static Layer create(Substrate s, String name, int order, long height) {
		return create(s, name, order, height, LayerType.Signal);
	}

	public static Layer create(Substrate s, String name, int order, long height, LayerType type) {
		Layer l = new Layer(s, name, order, height, type);
		if (s == null || s.getDb() == null) {
			return l;
		}
		if (get(s.getDb(), s, name) != null) {
			ALog.logError("Layer '%s' already exists in substrate '%s'.", name, s.getName());
			return null;
		}
		return s.getDb().add(l);
	}

	/** Script form: substrate by name, type by its enum name. */
	public static Layer create(Db db, String substrateName, String name, String type, long height, int order) {
		Substrate s = Substrate.getSubstrate(db, substrateName);
		if (s == null) {
			ALog.logError("Substrate '%s' does not exist, unable to create layer '%s'.", substrateName, name);
			return null;
		}
		return create(s, name, order, height, toLayerType(type));
	}

	public static Layer get(Db db, Substrate s, String name) {
		if (db == null || s == null || name == null) {
			return null;
		}
		return db.getByKeyStr(Layer.class, s.getKeyStr() + PrimaryKey.KEY_SEP + name);
	}

	public static Layer get(Db db, String substrateName, String name) {
		return get(db, Substrate.getSubstrate(db, substrateName), name);
	}

	/** The name itself when free in the substrate, else name_1, name_2 ... */
	public static String getUniqueName(Substrate s, String name) {
		String base = PrimaryKey.getValidField(name);
		if (s == null || s.getDb() == null) {
			return base;
		}
		String n = base;
		for (int i = 1; get(s.getDb(), s, n) != null; i++) {
			n = base + "_" + i;
		}
		return n;
	}

	protected static LayerType toLayerType(String type) {
		if (type == null || type.isEmpty()) {
			return LayerType.Signal;
		}
		for (LayerType t : LayerType.values()) {
			if (t.name().equalsIgnoreCase(type)) {
				return t;
			}
		}
		ALog.logWarn("Unknown layer type '%s', using %s.", type, LayerType.Unknown);
		return LayerType.Unknown;
	}

	public Substrate getSubstrate() {
		return mSubstrate;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		setValue("name", name);
	}

	public LayerType getType() {
		return mType;
	}

	public void setType(LayerType type) {
		setValue("type", type);
	}

	public void setType(String type) {
		setType(toLayerType(type));
	}

	public boolean isRoutable() {
		return mType != null && mType.isRoutable();
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		setValue("order", order);
	}

	public long getHeight() {
		return mHeight;
	}

	public void setHeight(long height) {
		setValue("thickness", height);
	}

	public long getWidth() {
		return mWidth;
	}

	public void setWidth(long width) {
		setValue("width", width);
	}

	/** The z of the layer's bottom within its substrate: the heights of the layers below it. */
	public long getZLoc() {
		if (mSubstrate == null) {
			return 0;
		}
		long z = 0;
		for (Layer l : mSubstrate.getLayers()) {
			if (l != this && OrderComparator.compare(l, this) < 0) {
				z += l.getHeight();
			}
		}
		return z;
	}

	public Color getColor() {
		return mColor;
	}

	public void setColor(Color c) {
		setValue("color", c);
	}

	public double getResistance() {
		return mResistance;
	}

	public void setResistance(double r) {
		setValue("resistance", r);
	}

	public double getCapacitance() {
		return mCapacitance;
	}

	public void setCapacitance(double c) {
		setValue("capacitance", c);
	}

	/** The conductivity (mho/m) of the layer's material, "" when unknown. */
	public String getConductivity() {
		return LayerMaterialTable.getConductivity(mMaterial);
	}

	/** The dielectric constant of the layer's material, "" when unknown. */
	public String getDielConst() {
		return LayerMaterialTable.getDielConst(mMaterial);
	}

	/** The loss tangent of the layer's material, "" when unknown. */
	public String getLossTangent() {
		return LayerMaterialTable.getLossTangent(mMaterial);
	}

	public String getMaterial() {
		return mMaterial;
	}

	public void setMaterial(String material) {
		setValue("material", material);
	}

	public Integer getGDSLayerNumber() {
		return mGDSLayerNumber;
	}

	public Integer getGDSLayerType() {
		return mGDSLayerType;
	}

	public Integer getGDSTextNumber() {
		return mGDSTextNumber;
	}

	public Integer getGDSTextType() {
		return mGDSTextType;
	}

	public String getGDSTextUse() {
		return mGDSTextUse;
	}

	public List<LayerShape> getLayerShapes() {
		return AUtil.arrayList(getRelated("LayerShape-layer", LayerShape.class));
	}

	public List<Wire> getWires() {
		return AUtil.arrayList(getRelated("Wire-layer", Wire.class));
	}

	public List<Metal> getMetals() {
		return AUtil.arrayList(getRelated("Metal-layer", Metal.class));
	}

	/**
	 * The device pins that have a shape on this layer: every placed pin of the templates of the
	 * layer's substrate, with the full path of its device.
	 */
	public ArrayList<HierPin> getDPPOnLayer() {
		ArrayList<HierPin> l = new ArrayList<>();
		if (mSubstrate == null) {
			return l;
		}
		for (DeviceTemplate dt : mSubstrate.getDeviceTemplates()) {
			for (PinTemplate pt : dt.getPins()) {
				if (!pt.hasShapesOnLayer(this)) {
					continue;
				}
				for (Device d : dt.getDeviceInstances()) {
					PinInstance pi = d.getPin(pt);
					if (pi == null) {
						continue;
					}
					for (DevicePath p : d.getHierarchicalInstances()) {
						l.add(new HierPin(p, pi));
					}
				}
			}
		}
		return l;
	}

	/**
	 * The type names of the objects that refer to this layer, e.g. "Wire, LayerShape", or null
	 * when nothing refers to it.
	 */
	public String getRelatedTypeString() {
		Set<String> types = new LinkedHashSet<>();
		getAllRelated().forEach(r -> types.add(r.getObj().getTypeName()));
		return types.isEmpty() ? null : String.join(", ", types);
	}

	/**
	 * Deletes the layer. With deleteRelated the objects that refer to it (shapes, wires, metals ...)
	 * are deleted too; otherwise their references are cleared.
	 */
	public void deleteFromDb(boolean deleteRelated) {
		if (deleteRelated) {
			List<DbObject> related = new ArrayList<>();
			getAllRelated().forEach(r -> related.add(r.getObj()));
			for (DbObject o : related) {
				if (o.getDb() != null) {
					o.deleteFromDb();
				}
			}
		}
		deleteFromDb();
	}

	/** Bottom-to-top order, then name. */
	public int compareTo(Layer l) {
		return OrderComparator.compare(this, l);
	}
}
