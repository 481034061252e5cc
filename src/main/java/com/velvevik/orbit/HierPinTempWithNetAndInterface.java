package com.velvevik.orbit;

import java.util.List;

import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinTemplate;

/**
 * A pin template at a device path with the net it had and the interface it belonged to, recorded
 * before pins are moved so the nets can be put back.
 */
public class HierPinTempWithNetAndInterface extends HierPinT {

	protected Net mNet;
	protected Interface mInterface;

	public HierPinTempWithNetAndInterface(DevicePath path, PinTemplate pin, Net net, Interface intf) {
		super(path, pin);
		mNet = net;
		mInterface = intf;
	}

	public PinTemplate getPinTemplate() {
		return second;
	}

	//! the recorded net
	@Override
	public Net getNet() {
		return mNet;
	}

	public void setNet(Net net) {
		mNet = net;
	}

	public Interface getInterface() {
		return mInterface;
	}

	//! the entry for the same pin template at the same path, or null
	public static HierPinTempWithNetAndInterface find(List<HierPinTempWithNetAndInterface> list, HierPinT pin) {
		if (list == null || pin == null)
			return null;
		for (HierPinTempWithNetAndInterface e : list)
			if (e.second == pin.second && java.util.Objects.equals(e.first, pin.first))
				return e;
		return null;
	}

	//! the entry whose recorded net is net, or null
	public static HierPinTempWithNetAndInterface find(List<HierPinTempWithNetAndInterface> list, Net net) {
		if (list == null || net == null)
			return null;
		for (HierPinTempWithNetAndInterface e : list)
			if (e.mNet == net)
				return e;
		return null;
	}
}
