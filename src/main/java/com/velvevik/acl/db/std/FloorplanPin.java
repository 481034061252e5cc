package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

/**
 * A pin planned in a floorplan: a pin template at a path of devices from the floorplan's
 * template (empty for a pin of the template itself), with the key net it is to carry.
 */
public class FloorplanPin extends DbObject {

	//! by location of the pin in its template, then by key string
	public static final Comparator<FloorplanPin> CompareLocation = (a, b) -> {
		APoint2D la = a.getLocalLoc(), lb = b.getLocalLoc();
		int c = Long.compare(la.getX(), lb.getX());
		if (c == 0)
			c = Long.compare(la.getY(), lb.getY());
		return c != 0 ? c : a.getKeyStr().compareTo(b.getKeyStr());
	};

	@DbFieldDef.Hard(key = true, owner = true)
	protected PinTemplate mPinTemplate;
	@DbFieldDef.Hard(key = true)
	protected StoredPath mRelPath;
	@DbFieldDef.Hard(owner = true)
	protected Floorplan mOwner;
	@DbFieldDef.Hard
	protected Net mNet;

	protected FloorplanPin() {
	}

	public FloorplanPin(Floorplan owner, StoredPath relPath, PinTemplate pin) {
		mOwner = owner;
		mRelPath = relPath;
		mPinTemplate = pin;
	}

	//! the stored form of a path from the floorplan's template
	protected static StoredPath store(Floorplan owner, DevicePath rel) {
		return StoredPath.get(owner.getDeviceTemplate(), rel == null ? new DevicePath() : rel);
	}

	public static FloorplanPin create(Floorplan owner, StoredPath relPath, PinTemplate pin) {
		if (relPath == null)
			relPath = store(owner, null);
		FloorplanPin old = findRel(pin, relPath.getDevicePath());
		if (old != null) {
			old.setOwner(owner);
			return old;
		}
		return owner.getDb().add(new FloorplanPin(owner, relPath, pin));
	}

	protected static FloorplanPin findRel(PinTemplate pin, DevicePath rel) {
		for (FloorplanPin fpp : pin.getRelated("FloorplanPin-pinTemplate", FloorplanPin.class))
			if (PersonalityMap.samePath(rel, fpp.getRelPath()))
				return fpp;
		return null;
	}

	//! the floorplan pin of pin seen at path (the path of the pin's device from the design), or null
	public static FloorplanPin find(PinTemplate pin, DevicePath path) {
		if (pin == null || path == null)
			return null;
		for (FloorplanPin fpp : pin.getRelated("FloorplanPin-pinTemplate", FloorplanPin.class)) {
			DeviceTemplate t = fpp.getOwner().getDeviceTemplate();
			DevicePath rel = (t == pin.getDeviceTemplate() && path.isEmpty()) ? new DevicePath()
					: path.getRelativePathFromAnchor(t);
			if (rel != null && PersonalityMap.samePath(rel, fpp.getRelPath()))
				return fpp;
		}
		return null;
	}

	public Floorplan getOwner() {
		return mOwner;
	}

	public boolean setOwner(Floorplan owner) {
		return setValue("owner", owner);
	}

	public Interface getMyInterface() {
		return mOwner.getMyInterface();
	}

	public Floorplan getRootFloorplan() {
		return mOwner.getRootFloorplan();
	}

	public PinTemplate getPinTemplate() {
		return mPinTemplate;
	}

	//! the path from the floorplan's template to the pin's device
	public DevicePath getRelPath() {
		return (mRelPath == null) ? new DevicePath(mOwner.getDeviceTemplate()) : mRelPath.getDevicePath();
	}

	public DevicePath getDevicePath() {
		return getRelPath();
	}

	public Net getNet() {
		return mNet;
	}

	public boolean setNet(Net net) {
		return setValue("net", net);
	}

	//! the pin's device instance of the pin (null for a pin of the floorplan's template itself)
	public PinInstance getAnInstance() {
		DevicePath p = getRelPath();
		return p.isEmpty() ? null : p.getLast().getPin(mPinTemplate);
	}

	public List<PinInstance> getPinInstances() {
		List<PinInstance> l = new ArrayList<>();
		PinInstance pi = getAnInstance();
		if (pi != null)
			l.add(pi);
		return l;
	}

	//! the pin at the first instance of the floorplan's template
	public HierPin getAHierPin() {
		for (DevicePath inst : mOwner.getDeviceTemplate().getHierarchicalInstances()) {
			DevicePath abs = inst.copy();
			abs.addAll(getRelPath());
			return new HierPin(abs, mPinTemplate);
		}
		return null;
	}

	//! the pin's net mapped up to the floorplan's template
	public Net getSubstrateNet() {
		Net net = mPinTemplate.getNet();
		DevicePath rel = getRelPath();
		for (int i = rel.size() - 1; i >= 0 && net != null; i--)
			net = NetMap.getParentNet(rel.get(i), net);
		return net;
	}

	//! the distinct topmost nets of the pin over the instances of the floorplan's template
	public List<HierInst<Net>> getTopNet() {
		List<HierInst<Net>> l = new ArrayList<>();
		Net sub = getSubstrateNet();
		if (sub == null)
			return l;
		List<Net> seen = new ArrayList<>();
		for (DevicePath inst : mOwner.getDeviceTemplate().getHierarchicalInstances()) {
			Net top = NetMap.getTopmostNet(sub, inst);
			if (top != null && !seen.contains(top)) {
				seen.add(top);
				l.add(new HierInst<>(new DevicePath(Design.getDesign(getDb())), top));
			}
		}
		return l;
	}

	//! the substrate net's name, with " + (count)" when a cell holds several pins
	public String getNetNameWithCount(int count) {
		Net n = getSubstrateNet();
		String name = (n == null) ? "" : n.getName();
		return count > 1 ? name + " + (" + count + ")" : name;
	}

	//! the floorplan pins of the same key net in the interface's other floorplans
	public List<FloorplanPin> getSiblingFloorplanPins() {
		List<FloorplanPin> l = new ArrayList<>();
		if (mNet == null)
			return l;
		for (Floorplan fp : getMyInterface().getFloorplans())
			for (FloorplanPin fpp : fp.getPins())
				if (fpp != this && fpp.getNet() == mNet)
					l.add(fpp);
		return l;
	}

	//! this floorplan pin now stands for pin seen at path (the pin device's path from the design)
	public boolean reassignTo(PinInstance pin, DevicePath path) {
		DevicePath rel = path.getRelativePathFromAnchor(mOwner.getDeviceTemplate());
		if (rel == null)
			return false;
		return setValue("pinTemplate", pin.getPinTemplate()) && setValue("relPath", store(mOwner, rel));
	}

	//! selects the pin at the instance of the floorplan's template at devPath
	public void addToSelection(Selection s, DevicePath devPath) {
		DevicePath abs = devPath.copy();
		abs.addAll(getRelPath());
		PinInstance pi = getAnInstance();
		if (pi != null)
			s.add(abs, pi);
		else
			s.add(abs, mPinTemplate);
	}

	//! the first PORT personality of the pin, or null
	public Personality getFirstPersonality() {
		List<Personality> l = Floorplan.getPinPersonalities(this);
		return l.isEmpty() ? null : l.get(0);
	}

	//! moves the pin to intf's floorplan on the same template (created when missing)
	public boolean moveToInterface(Interface intf) {
		return setOwner(intf.getFloorplan(mOwner.getDeviceTemplate(), true));
	}

	protected APoint2D getLocalLoc() {
		APoint2D p = mPinTemplate.getLoc();
		DevicePath rel = getRelPath();
		return rel.isEmpty() ? p : rel.transformPt(p);
	}
}
