package com.velvevik.orbit.util;

import java.math.BigInteger;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

/**
 * Pin helpers: putting what a pin touches on the pin's net, the pin a bundle starts at, and
 * number marks on pins.
 */
public class PinUtil {

	private PinUtil() {
	}

	/**
	 * Puts everything physically connected to pin template pin (at pinPath) on net: wires, metal
	 * and pins of the same template take the net; the nets of touched pins of child devices are
	 * mapped to it. netPath is the path whose template holds net; only objects of that template
	 * change.
	 */
	public static void floodNet(DevicePath pinPath, PinTemplate pin, DevicePath netPath, Net net) {
		if (pin == null || net == null)
			return;
		for (HierInst<NetObject> hi : PhysicalNetUtil.getPhysConnected(HierInst.create(pinPath, (NetObject) pin), true)) {
			NetObject o = hi.getDbObject();
			boolean sameTemplate = hi.getPath() == null ? netPath == null : hi.getPath().equals(netPath);
			if (sameTemplate) {
				if (o.getNet() == net)
					continue;
				if (o instanceof Wire)
					((Wire) o).setNet(net);
				else if (o instanceof Metal)
					((Metal) o).setNet(net);
				else if (o instanceof PinTemplate)
					((PinTemplate) o).setNet(net);
			} else if (o instanceof PinTemplate && hi.getPath() != null && netPath != null
					&& hi.getPath().size() == netPath.size() + 1 && hi.getPath().getParent().equals(netPath)) {
				Device child = hi.getPath().getLast();
				Net childNet = o.getNet();
				if (childNet != null && NetMap.getParentNet(child, childNet) != net)
					NetMap.mapChildNet(child, childNet, net);
			}
		}
	}

	//! floodNet for the pin of hPin and the net of hNet
	public static void floodNet(HierPin hPin, HierInst<Net> hNet) {
		if (hPin == null || hNet == null)
			return;
		floodNet(hPin.getPath(), hPin.getPinTemplate(), hNet.getPath(), hNet.getDbObject());
	}

	private static boolean isRealPin(PinTemplate p) {
		return p.getType() != PinTemplate.Type.VIA && p.getType() != PinTemplate.Type.WIREEND
				&& p.getType() != PinTemplate.Type.TOPOLOGYPOINT;
	}

	/**
	 * The pin a bundle attaches to for hp: the pin itself, or for a via or wire end (when
	 * followPhysical) the first real pin it is physically connected to.
	 */
	public static HierInst<PinTemplate> getBundlePin(HierPin hp, boolean followPhysical) {
		if (hp == null)
			return null;
		PinTemplate pt = hp.getPinTemplate();
		HierInst<PinTemplate> own = HierInst.create(hp.getPath(), pt);
		if (!followPhysical || pt == null || isRealPin(pt))
			return own;
		for (HierInst<NetObject> hi : PhysicalNetUtil.getPhysConnected(HierInst.create(hp.getPath(), (NetObject) pt), true))
			if (hi.getDbObject() instanceof PinTemplate && isRealPin((PinTemplate) hi.getDbObject()))
				return HierInst.create(hi.getPath(), (PinTemplate) hi.getDbObject());
		return own;
	}

	/**
	 * The wire end pin of template t at the place of pin from (t being a template on from's path):
	 * the WIREEND pin of t whose location is from's location; from itself when t holds the pin or
	 * has no such wire end.
	 */
	public static HierPin getWireEnd(HierPin from, DeviceTemplate t) {
		if (from == null || t == null || from.getPath() == null)
			return from;
		PinTemplate own = from.getPinTemplate();
		if (own != null && own.getDeviceTemplate() == t)
			return from;
		DevicePath tp = from.getPath().pathTo(t);
		APoint2D loc = from.getWorldLoc();
		if (tp == null || loc == null)
			return from;
		for (PinTemplate pt : t.getPins())
			if (pt.getType() == PinTemplate.Type.WIREEND && pt.getLoc() != null && loc.equals(tp.transformPt(pt.getLoc())))
				return HierPin.forPinT(tp, pt);
		return from;
	}

	//! sets (value null: removes) a number mark on the pin; the mark is not saved with the design
	public static void setBigIntValue(PinInstance pin, String field, BigInteger value) {
		if (pin == null || field == null)
			return;
		if (value == null) {
			pin.unsetSoftValue(field);
			return;
		}
		if (pin.getDbClass() != null)
			pin.getDbClass().addSoftField(field, BigInteger.class, false);
		pin.setValue(field, value);
	}
}
