package com.velvevik.acl.db.std;

import com.velvevik.acl.db.DbFieldDef;

/**
 * A net object of a device template drawn on one layer (a wire or a piece of metal): it belongs to
 * the template of its net.
 */
public abstract class LayerNetObject extends NetObject {

	@DbFieldDef.Hard(owner = true)
	protected DeviceTemplate mDeviceTemplate;
	@DbFieldDef.Hard(owner = true)
	protected Net mNet;
	@DbFieldDef.Hard(owner = true)
	protected Layer mLayer;

	protected LayerNetObject() {
	}

	protected LayerNetObject(Net net, Layer layer) {
		mNet = net;
		mDeviceTemplate = net == null ? null : net.getDeviceTemplate();
		mLayer = layer;
	}

	@Override
	public Net getNet() {
		return mNet;
	}

	/**
	 * Moves the object to another net; it follows the net's template.
	 */
	public boolean setNet(Net net) {
		if (net != null && net.getDeviceTemplate() != mDeviceTemplate) {
			setValue("deviceTemplate", net.getDeviceTemplate());
		}
		return setValue("net", net);
	}

	@Override
	public DeviceTemplate getDeviceTemplate() {
		return mDeviceTemplate;
	}

	public Layer getLayer() {
		return mLayer;
	}

	public void setLayer(Layer layer) {
		setValue("layer", layer);
	}
}
