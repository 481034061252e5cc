package com.velvevik.orbit.automation.placement;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Replaces a device by another one placed in the same parent template: the replacement is
 * optionally moved to where the old device is, its nets are connected to the parent nets the old
 * device was connected to (by net name, by pin name or by pin location), it may take over the old
 * template's child devices, and the old device, its template and its substrate may be deleted.
 *
 * Set the options, then call {@link #replace(Device, Device)}.
 */
public class DeviceReplace {

	/** How the replacement is relocated. */
	public enum Reloc {
		/** Where it is. */
		NONE,
		/** Location, rotation, mirror and flip of the original device. */
		ORIG,
		/** Centred where the original's bounds are, with its rotation, mirror and flip. */
		SIMILAR
	}

	protected Device.PinMapOptions mMapOption = Device.PinMapOptions.BYPINCONNECTION;
	protected Reloc mReloc = Reloc.NONE;
	protected boolean mRemoveOldDevice = true;
	protected boolean mDeleteTemplateIfUnused = false;
	protected boolean mDeleteSubstrateIfUnused = false;
	protected boolean mInheritOldChildren = false;
	protected boolean mQuiet = false;
	/** Old layer name to new layer name, for matching pins by location. */
	protected final Map<String, String> mMatchLayers = new HashMap<>();

	protected DeviceReplace() {
	}

	public static DeviceReplace create() {
		return new DeviceReplace();
	}

	public void setMapOption(Device.PinMapOptions o) {
		mMapOption = o == null ? Device.PinMapOptions.NOMAPPING : o;
	}

	/** Pairs of layer names: old layer, new layer, old layer, new layer, ... */
	public void setMatchLayers(String... oldNewPairs) {
		mMatchLayers.clear();
		for (int i = 0; i + 1 < oldNewPairs.length; i += 2) {
			mMatchLayers.put(oldNewPairs[i], oldNewPairs[i + 1]);
		}
	}

	public void setRelocateDevice(Reloc r) {
		mReloc = r == null ? Reloc.NONE : r;
	}

	public void setRemoveOldDevice(boolean b) {
		mRemoveOldDevice = b;
	}

	public void setDeleteTemplateIfUnused(boolean b) {
		mDeleteTemplateIfUnused = b;
	}

	public void setDeleteSubstrateIfUnused(boolean b) {
		mDeleteSubstrateIfUnused = b;
	}

	public void setInheritOldChildren(boolean b) {
		mInheritOldChildren = b;
	}

	public void setQuiet(boolean b) {
		mQuiet = b;
	}

	/** Replaces the device with key oldKey by the device with key newKey. */
	public boolean replace(Db db, String oldKey, String newKey) {
		Device oldDev = db.getByKeyStr(Device.class, oldKey);
		Device newDev = db.getByKeyStr(Device.class, newKey);
		if (oldDev == null || newDev == null) {
			ALog.logError("No device '%s'.", oldDev == null ? oldKey : newKey);
			return false;
		}
		return replace(oldDev, newDev);
	}

	public boolean replace(Device oldDev, Device newDev) {
		if (oldDev == newDev) {
			ALog.logError("A device cannot replace itself ('%s').", oldDev.getName());
			return false;
		}
		if (oldDev.getParent() != newDev.getParent()) {
			ALog.logError("'%s' and '%s' are not placed in the same template.", oldDev.getName(), newDev.getName());
			return false;
		}
		Db db = oldDev.getDb();
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Replace Device")) {
			relocate(oldDev, newDev);
			int mapped = mapNets(oldDev, newDev);
			if (mInheritOldChildren && oldDev.getTemplate() != newDev.getTemplate()) {
				inheritChildren(oldDev.getTemplate(), newDev.getTemplate());
			}
			DeviceTemplate oldT = oldDev.getTemplate();
			Substrate oldS = oldT == null ? null : oldT.getSubstrate();
			String oldName = oldDev.getName();
			if (mRemoveOldDevice) {
				oldDev.deleteFromDb();
				if (mDeleteTemplateIfUnused && oldT != null && oldT != newDev.getTemplate()
						&& oldT.getDeviceInstanceCount() == 0) {
					oldT.deleteFromDb();
					if (mDeleteSubstrateIfUnused && oldS != null && oldS != newDev.getSubstrate()
							&& oldS.getDeviceTemplates().stream().allMatch(dt -> dt.getDeviceInstanceCount() == 0)) {
						oldS.deleteFromDb();
					}
				}
			}
			if (!mQuiet) {
				ALog.logInfo("'%s' replaced by '%s', %d nets connected.", oldName, newDev.getName(), mapped);
			}
		}
		return true;
	}

	protected void relocate(Device oldDev, Device newDev) {
		if (mReloc == Reloc.NONE) {
			return;
		}
		newDev.setRotate(oldDev.getRotate());
		newDev.setMirror(oldDev.getMirror());
		newDev.setFlipped(oldDev.getFlipped());
		newDev.setLoc(oldDev.getLoc());
		if (mReloc == Reloc.SIMILAR) {
			// Same orientation, then shifted so both bounding boxes share their centre.
			APoint2D shift = oldDev.getBB().center().sub(newDev.getBB().center());
			newDev.setLoc(newDev.getLoc().add(shift.getX(), shift.getY()));
		}
	}

	/** Connects the new device's nets to the parent nets of the old one; returns how many. */
	protected int mapNets(Device oldDev, Device newDev) {
		int n = 0;
		switch (mMapOption) {
		case BYNETNAME:
			for (Net net : newDev.getTemplate().getNets()) {
				Net oldNet = oldDev.getTemplate().getNet(net.getName());
				Net parent = oldNet == null ? null : NetMap.getParentNet(oldDev, oldNet);
				if (parent != null && NetMap.mapChildNet(newDev, net, parent)) {
					n++;
				}
			}
			break;
		case BYPINCONNECTION:
			for (PinTemplate pin : newDev.getTemplate().getPins()) {
				PinTemplate oldPin = oldDev.getTemplate().getPinByName(pin.getName());
				if (oldPin != null && mapPin(oldDev, oldPin, newDev, pin)) {
					n++;
				}
			}
			break;
		case BYPPINLOCATION:
			List<PinInstance> oldPins = oldDev.getPins().stream().toList();
			for (PinInstance pi : newDev.getPins()) {
				for (PinInstance oldPi : oldPins) {
					if (Objects.equals(pi.getLoc(), oldPi.getLoc()) && layersMatch(oldPi.getPinTemplate(), pi.getPinTemplate())
							&& mapPin(oldDev, oldPi.getPinTemplate(), newDev, pi.getPinTemplate())) {
						n++;
						break;
					}
				}
			}
			break;
		default:
			break;
		}
		return n;
	}

	/** Whether the pins are on matching layers (always, when no layers are matched). */
	protected boolean layersMatch(PinTemplate oldPin, PinTemplate newPin) {
		if (mMatchLayers.isEmpty()) {
			return true;
		}
		return oldPin.getLayersInUse().map(Layer::getName).map(mMatchLayers::get).filter(Objects::nonNull)
				.anyMatch(name -> newPin.getLayersInUse().anyMatch(l -> l.getName().equals(name)));
	}

	/**
	 * Puts newPin on a net of its own template (the one it has, or one named like the old pin's
	 * net) and maps that net to the parent net of oldPin in the old device.
	 */
	protected boolean mapPin(Device oldDev, PinTemplate oldPin, Device newDev, PinTemplate newPin) {
		Net oldNet = oldPin.getNet();
		Net parent = oldNet == null ? null : NetMap.getParentNet(oldDev, oldNet);
		if (parent == null) {
			return false;
		}
		Net net = newPin.getNet();
		if (net == null || !NetMap.isMappable(net)) {
			net = Net.getOrCreate(newPin.getDeviceTemplate(), oldNet.getName());
			if (net == null || !newPin.setNet(net)) {
				return false;
			}
		}
		return NetMap.mapChildNet(newDev, net, parent);
	}

	/** Moves the child devices of the old template into the new one, at the same places. */
	protected void inheritChildren(DeviceTemplate oldT, DeviceTemplate newT) {
		for (Device child : oldT.getChildren()) {
			if (child.getTemplate() == newT) {
				continue;
			}
			String name = Device.getUniqueName(newT, child.getName());
			Device copy = Device.create(child.getDb(), name, child.getTemplate(), newT);
			copy.setTransform(child.getTransform());
			child.deleteFromDb();
		}
	}
}
