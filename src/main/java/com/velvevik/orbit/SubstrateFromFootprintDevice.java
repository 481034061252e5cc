package com.velvevik.orbit;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;

/**
 * Turns a footprint (a template whose pins are the landing pads of a part, e.g. a BGA footprint on
 * a board) into a substrate of its own: a new substrate with the default layers of the chosen
 * type, a template with a pin (and pad) for every footprint pin on the pin layer, and a device of
 * it placed over every footprint instance, its nets mapped to the nets the footprint pins reach.
 * The new device touches the footprint's contact layer through a ContactLayer.
 */
public class SubstrateFromFootprintDevice {

	//! what the new device touches: the footprint's pins, the substrate device holding the footprint, or nothing
	public enum ContactCreationOpt {
		Pins, Device, None
	}

	//! how the new nets are named: after the footprint pin's net, the net it maps to in the parent, or the pin
	public enum NetCreationOpt {
		Net, ParentNet, Pin
	}

	protected final Db mDb;
	protected final DeviceTemplate mFootprint;
	protected final DeviceTemplate.Type mType;
	protected final Layer mContactLayer;
	protected ContactCreationOpt mContactOpt = ContactCreationOpt.Pins;
	protected NetCreationOpt mNetOpt = NetCreationOpt.Net;
	protected boolean mAssignPinPersonalities = true;
	protected boolean mCreateFlipped = false;
	protected String mPinLayerName = null;

	protected SubstrateFromFootprintDevice(Db db, DeviceTemplate footprint, DeviceTemplate.Type type, Layer contactLayer) {
		mDb = db;
		mFootprint = footprint;
		mType = type;
		mContactLayer = contactLayer;
	}

	//! a maker for the footprint template (by key string), the new type and the footprint's contact layer (by name); null when one is missing
	public static SubstrateFromFootprintDevice create(Db db, String devTKey, DeviceTemplate.Type type, String contactLayer) {
		DeviceTemplate devT = db == null ? null : db.getByKeyStr(DeviceTemplate.class, devTKey);
		if (devT == null || devT.getSubstrate() == null) {
			ALog.logError("No footprint template '%s'.", devTKey);
			return null;
		}
		Layer l = devT.getSubstrate().getLayer(contactLayer);
		if (l == null) {
			ALog.logError("No layer '%s' in substrate '%s'.", contactLayer, devT.getSubstrate().getName());
			return null;
		}
		return new SubstrateFromFootprintDevice(db, devT, type == null ? DeviceTemplate.Type.PACKAGE : type, l);
	}

	public void setContactCreationOpt(ContactCreationOpt o) {
		mContactOpt = o == null ? ContactCreationOpt.None : o;
	}

	public void setNetCreationOpt(NetCreationOpt o) {
		mNetOpt = o == null ? NetCreationOpt.Net : o;
	}

	public void setAssignPinPersonalities(boolean b) {
		mAssignPinPersonalities = b;
	}

	//! the new device is placed flipped (mirrored) over the footprint
	public void setCreateFlipped(boolean b) {
		mCreateFlipped = b;
	}

	//! the layer of the new substrate that gets the pins (the first layer when not set)
	public void setPinCreationLayer(String name) {
		mPinLayerName = name;
	}

	private String netName(PinTemplate p) {
		Net net = p.getNet();
		switch (mNetOpt) {
		case Pin:
			return p.getName();
		case ParentNet: {
			List<Device> insts = com.velvevik.acl.AUtil.arrayList(mFootprint.getDeviceInstances());
			Net parent = (insts.size() == 1 && net != null) ? NetMap.getParentNet(insts.get(0), net) : null;
			if (parent != null)
				return parent.getName();
			break;
		}
		default:
			break;
		}
		return net == null ? p.getName() : net.getName();
	}

	//! the pad on the new substrate for a footprint pad: its shapes on the contact layer copied to layer l
	private PadTemplate copyPad(PadTemplate src, Substrate s, Layer l, AffineTransform flip, Map<PadTemplate, PadTemplate> done) {
		if (src == null)
			return null;
		PadTemplate pad = done.get(src);
		if (pad != null)
			return pad;
		pad = PadTemplate.create(mDb, s, PadTemplate.getUniqueName(mDb, s, src.getName()));
		for (LayerShape ls : src.getLayerShapes(mContactLayer)) {
			AGeom g = ls.getGeom();
			if (g != null)
				LayerShape.create(mDb, l, pad, flip == null ? g : g.transform(flip));
		}
		done.put(src, pad);
		return pad;
	}

	private PinTemplate.Type pinType() {
		return mType == DeviceTemplate.Type.DIE ? PinTemplate.Type.BUMPPAD : PinTemplate.Type.BALLPAD;
	}

	//! makes the substrate, template and devices; returns the new template, or null when nothing could be made
	public DeviceTemplate createSubstrate() {
		Substrate s = Substrate.create(mDb, mFootprint.getName(), true);
		if (s == null)
			return null;
		List<Layer> layers = s.createDefaultLayers(mType);
		Layer pinLayer = mPinLayerName == null ? null : s.getLayer(mPinLayerName);
		if (pinLayer == null && !layers.isEmpty())
			pinLayer = mCreateFlipped ? layers.get(layers.size() - 1) : layers.get(0);
		if (pinLayer == null) {
			ALog.logError("Substrate '%s' has no layer for the pins.", s.getName());
			return null;
		}

		DeviceTemplate t = DeviceTemplate.create(s, mFootprint.getName(), true);
		t.setType(mType);
		AffineTransform flip = mCreateFlipped ? AffineTransform.getScaleInstance(-1, 1) : null;
		AGeom bounds = mFootprint.getBounds(true);
		if (bounds != null)
			t.setBounds(flip == null ? bounds : bounds.transform(flip));

		// one pin per footprint pin, at the place that lands on it once the device is placed
		Map<PinTemplate, PinTemplate> pinOf = new HashMap<>();
		Map<PadTemplate, PadTemplate> pads = new HashMap<>();
		for (PinTemplate p : mFootprint.getPins()) {
			Net net = Net.getOrCreate(t, netName(p));
			PinTemplate np = PinTemplate.create(net, p.getName());
			if (np == null)
				continue;
			APoint2D loc = p.getLoc();
			np.setLoc(mCreateFlipped ? new APoint2D(-loc.getX(), loc.getY()) : loc);
			np.setRotate(mCreateFlipped ? -p.getRotate() : p.getRotate());
			np.setPadTemplate(copyPad(p.getPadTemplate(), s, pinLayer, flip, pads));
			np.setType(pinType());
			if (Term.get(t, net.getName()) == null)
				Term.create(net.getName(), net);
			pinOf.put(p, np);
		}

		// a device over every footprint instance
		for (Device fp : mFootprint.getDeviceInstances()) {
			DeviceTemplate parent = fp.getParent();
			Device d = Device.create(Device.getUniqueName(parent, t.getName()), t, parent);
			if (d == null)
				continue;
			d.setLoc(fp.getLoc());
			d.setRotate(fp.getRotate());
			d.setMirror(fp.getMirror() ^ mCreateFlipped);
			d.setFlipped(mCreateFlipped);
			d.setIsPlaced(true);
			for (Map.Entry<PinTemplate, PinTemplate> e : pinOf.entrySet()) {
				Net parentNet = e.getKey().getNet() == null ? null : NetMap.getParentNet(fp, e.getKey().getNet());
				if (parentNet != null && NetMap.getParentNet(d, e.getValue().getNet()) == null)
					NetMap.mapChildNet(d, e.getValue().getNet(), parentNet);
			}
			DevicePath fpPath = fp.getADevicePath();
			DevicePath dPath = d.getADevicePath();
			if (mContactOpt == ContactCreationOpt.Pins && fpPath != null && dPath != null) {
				ContactLayer.create(fpPath, mContactLayer, dPath, pinLayer);
			} else if (mContactOpt == ContactCreationOpt.Device && fpPath != null && dPath != null) {
				DevicePath sub = fpPath.pathToSubstrate();
				if (!sub.isEmpty())
					ContactLayer.create(sub, mContactLayer, dPath, pinLayer);
			}
			if (mAssignPinPersonalities)
				for (PinTemplate np : pinOf.values()) {
					PinInstance pi = PinInstance.getPinInstance(d, np);
					String name = Personalities.getDefaultPersonalityName(np.getNet().getName());
					Personality p = pi == null || name == null ? null
							: Personality.getOrCreate(parent, Personality.Type.PORT, name,
									np2 -> np2.setColor(Personalities.getDefaultPersonalityColor(np2)));
					if (p != null)
						pi.assignToPersonality(p);
				}
		}
		ALog.logInfo("Substrate '%s' with %d pins made from footprint '%s'.", s.getName(), pinOf.size(), mFootprint.getName());
		return t;
	}
}
