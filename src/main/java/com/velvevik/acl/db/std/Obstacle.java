package com.velvevik.acl.db.std;

import java.util.Comparator;
import java.util.List;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;

/**
 * An area of a device template kept free of placement or routing: one or more layer shapes
 * (in template coordinates) owned by the obstacle.
 */
public class Obstacle extends DbObject {

	public enum ObstacleType {
		Placement, Routing, DefBlockageLayer, DefBlockagePlacement
	}

	@DbFieldDef.Hard(owner = true)
	protected DeviceTemplate mDeviceTemplate;
	@DbFieldDef.Hard
	protected ObstacleType mType;
	//! a number from the source (e.g. the line of a DEF blockage)
	@DbFieldDef.Hard
	protected long mId;

	protected Obstacle() {
	}

	public Obstacle(DeviceTemplate dt, ObstacleType type) {
		mDeviceTemplate = dt;
		mType = type;
	}

	public static Obstacle create(DeviceTemplate dt, ObstacleType type) {
		return dt.getDb().add(new Obstacle(dt, type));
	}

	public static Obstacle create(Db db, ObstacleType type, DeviceTemplate dt) {
		return db.add(new Obstacle(dt, type));
	}

	public DeviceTemplate getDeviceTemplate() {
		return mDeviceTemplate;
	}

	public Substrate getSubstrate() {
		return mDeviceTemplate == null ? null : mDeviceTemplate.getSubstrate();
	}

	public ObstacleType getType() {
		return mType;
	}

	public void setType(ObstacleType t) {
		setValue("type", t);
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		setValue("id", id);
	}

	/**
	 * The type as text ("Routing", "Placement" ...).
	 */
	@Override
	public String getTypeName() {
		return mType == null ? "Obstacle" : mType.name();
	}

	/**
	 * The shapes, in creation order.
	 */
	public IterableIterator<LayerShape> getLayerShapes() {
		return getRelated("LayerShape-owner", LayerShape.class).sorted(Comparator.comparingLong(DbObject::getDbObjId));
	}

	public int getShapeCount() {
		return getRelatedCount("LayerShape-owner", false);
	}

	/**
	 * Shape i in creation order.
	 */
	public LayerShape getShape(int i) {
		List<LayerShape> l = AUtil.arrayList(getLayerShapes());
		return i >= 0 && i < l.size() ? l.get(i) : null;
	}

	public LayerShape addLayerShape(Db db, Layer layer, AGeom geom) {
		return LayerShape.create(db, layer, this, geom);
	}

	public LayerShape addLayerShape(Layer layer, AGeom geom) {
		return LayerShape.create(getDb(), layer, this, geom);
	}

	/**
	 * Makes the obstacle the owner of ls.
	 */
	public LayerShape addLayerShape(LayerShape ls) {
		if (ls.getDb() == null) {
			ls.setValue("owner", this);
			return getDb().add(ls);
		}
		ls.setOwner(this);
		return ls;
	}

	public ARect getBounds() {
		ARect r = null;
		for (LayerShape ls : getLayerShapes()) {
			ARect b = ls.getBounds();
			if (b != null) {
				r = r == null ? b.copy() : r.expand(b);
			}
		}
		return r;
	}

	/**
	 * The center of the bounds of the shapes, or null without shapes.
	 */
	public APoint2D getCenter() {
		ARect r = getBounds();
		return r == null ? null : r.center();
	}

	public String getDesc() {
		return String.format("%s obstacle %d of '%s' (%d shapes)", getTypeName(), mId,
				mDeviceTemplate == null ? "?" : mDeviceTemplate.getName(), getShapeCount());
	}

	/**
	 * As getDesc, with the center in the unit u.
	 */
	public String getDesc(Unit u) {
		APoint2D c = getCenter();
		return c == null ? getDesc() : String.format("%s at %s", getDesc(), c.toString(u));
	}

	/**
	 * A copy (type, id, shapes on the same layers) in another template.
	 */
	public Obstacle copyTo(DeviceTemplate dt) {
		Obstacle o = create(dt, mType);
		o.setId(mId);
		for (LayerShape ls : getLayerShapes()) {
			o.addLayerShape(ls.getLayer(), ls.getGeom() == null ? null : ls.getGeom().copy());
		}
		return o;
	}
}
