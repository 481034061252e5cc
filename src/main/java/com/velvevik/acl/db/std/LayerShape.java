package com.velvevik.acl.db.std;

import java.awt.geom.AffineTransform;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbFieldHandler;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;

/**
 * A shape on one layer, owned by a pad template or an obstacle. The geometry is in the owner's
 * coordinates.
 */
public class LayerShape extends DbObject {

	/**
	 * Chooses layer shapes, e.g. those on one layer.
	 */
	public interface Filter extends Predicate<LayerShape> {
		boolean include(LayerShape ls);

		@Override
		default boolean test(LayerShape ls) {
			return include(ls);
		}
	}

	/**
	 * The string form of a geometry field: the geometry class name, a colon, then its JSON.
	 */
	public static class GeomHandler implements DbFieldHandler {
		protected static final Gson sGson = new Gson();

		@Override
		public String toString(Object value) {
			return value == null ? null : value.getClass().getName() + ":" + sGson.toJson(value);
		}

		@Override
		public Object fromString(String str) {
			if (str == null || str.isEmpty()) {
				return null;
			}
			int i = str.indexOf(':');
			try {
				return sGson.fromJson(str.substring(i + 1), Class.forName(str.substring(0, i)));
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Unknown geometry type in '" + str + "'.", e);
			}
		}
	}

	@DbFieldDef.Hard(owner = true)
	protected DbObject mOwner;
	@DbFieldDef.Hard(owner = true)
	protected Layer mLayer;
	@DbFieldDef.Hard(handler = GeomHandler.class)
	protected AGeom mGeom;

	protected LayerShape() {
	}

	public LayerShape(Layer layer, DbObject owner, AGeom geom) {
		mLayer = layer;
		mOwner = owner;
		mGeom = geom;
	}

	/**
	 * A new shape, added to db; with a null db it is made but not added (the caller adds it once
	 * it has an owner).
	 */
	public static LayerShape create(Db db, Layer layer, DbObject owner, AGeom geom) {
		LayerShape ls = new LayerShape(layer, owner, geom);
		return db == null ? ls : db.add(ls);
	}

	/**
	 * A new shape, added to the database of the layer (or of the owner).
	 */
	public static LayerShape create(Layer layer, DbObject owner, AGeom geom) {
		Db db = layer != null && layer.getDb() != null ? layer.getDb() : owner.getDb();
		return create(db, layer, owner, geom);
	}

	public DbObject getOwner() {
		return mOwner;
	}

	public void setOwner(DbObject owner) {
		setValue("owner", owner);
	}

	public void setOwner(PadTemplate owner) {
		setValue("owner", owner);
	}

	public Layer getLayer() {
		return mLayer;
	}

	public void setLayer(Layer layer) {
		setValue("layer", layer);
	}

	public AGeom getGeom() {
		return mGeom;
	}

	public void setGeom(AGeom geom) {
		setValue("geom", geom);
	}

	public void setGeom(ARect geom) {
		setValue("geom", geom);
	}

	public ARect getBounds() {
		return mGeom == null ? null : mGeom.getBounds();
	}

	/**
	 * Replaces the geometry by its transformed copy.
	 */
	public void transform(AffineTransform t) {
		if (mGeom != null) {
			setGeom(mGeom.transform(t));
		}
	}

	/**
	 * The shape an attachment (wire, bond) should land on when the pad has several; set with the
	 * soft field "preferredAttachment".
	 */
	public boolean isPreferredAttachment() {
		return Boolean.TRUE.equals(getValue("preferredAttachment", Boolean.class));
	}
}
