package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.List;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;

/**
 * A piece of metal (a plane or shape of copper) on a layer of a device template, on one of its
 * nets.
 */
public class Metal extends LayerNetObject {

	@DbFieldDef.Hard(handler = LayerShape.GeomHandler.class)
	protected AGeom mGeom;

	protected Metal() {
	}

	public Metal(Layer layer, Net net) {
		this(net, layer, null);
	}

	public Metal(Net net, Layer layer, AGeom geom) {
		super(net, layer);
		mGeom = geom;
	}

	public static Metal create(Net net, Layer layer, AGeom geom) {
		return net.getDb().add(new Metal(net, layer, geom));
	}

	public AGeom getGeom() {
		return mGeom;
	}

	public void setGeom(AGeom geom) {
		setValue("geom", geom);
	}

	public ARect getBB() {
		return mGeom == null ? null : mGeom.getBounds();
	}

	@Override
	public IterableIterator<APair<Layer, AGeom>> getShapes() {
		List<APair<Layer, AGeom>> l = new ArrayList<>();
		l.add(APair.create(mLayer, mGeom));
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * A copy in another template, on the net of the same name there (created when missing).
	 */
	public Metal copyTo(DeviceTemplate dt) {
		Net n = mNet == null ? dt.getNetUnused() : mNet.copyTo(dt);
		return create(n, mLayer, mGeom == null ? null : mGeom.copy());
	}
}
