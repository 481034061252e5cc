package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.PrimaryKey;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

/**
 * Joins a net of a child device's template (the child net) to a net of the template the device
 * is placed in (the parent net). A child net maps to at most one parent net per device; several
 * child nets (of one or more devices) may map to the same parent net.
 *
 * Paths: a "path" given with a net ends at a device whose template holds the net; walking up the
 * path maps the net to the nets of the templates above.
 */
public class NetMap extends DbObject {

	/**
	 * Receives each generated name with the net it was generated for.
	 */
	public interface GenerateNameNotification {
		void generate(Net refNet, String newName);
	}

	/**
	 * Receives each pair of matched nets.
	 */
	public interface MatchNetsNotification {
		void match(Net parentNet, Net childNet);

		void error(String msg);
	}

	@DbFieldDef.Hard(key = true, owner = true)
	protected Device mDevice;
	@DbFieldDef.Hard(key = true, owner = true)
	protected Net mChildNet;
	@DbFieldDef.Hard(owner = true)
	protected Net mParentNet;

	protected NetMap() {
	}

	public NetMap(Device device, Net childNet, Net parentNet) {
		mDevice = device;
		mChildNet = childNet;
		mParentNet = parentNet;
	}

	public Device getDevice() {
		return mDevice;
	}

	public Net getChildNet() {
		return mChildNet;
	}

	public Net getParentNet() {
		return mParentNet;
	}

	public boolean setParentNet(Net parentNet) {
		List<TermMap> l = getTermMaps(mParentNet);
		boolean ok = setValue("parentNet", parentNet);
		for (TermMap tm : l) { // the term maps of the child net's terms follow
			tm.setParentNet(parentNet);
		}
		return ok;
	}

	//! device's term maps that join a term of the child net to parentNet
	protected List<TermMap> getTermMaps(Net parentNet) {
		List<TermMap> l = new ArrayList<>();
		for (Term t : mChildNet.getTerms()) {
			TermMap tm = TermMap.getTermMap(mDevice, t);
			if (tm != null && tm.getParentNet() == parentNet) {
				l.add(tm);
			}
		}
		return l;
	}

	/**
	 * Deletes the net map with the term maps of the child net's terms into the same parent net.
	 */
	@Override
	public boolean deleteFromDb() {
		List<TermMap> l = getDb() == null ? List.of() : getTermMaps(mParentNet);
		boolean removed = super.deleteFromDb();
		l.forEach(TermMap::deleteFromDb);
		return removed;
	}

	// ---- single mappings

	/**
	 * Whether a net can take part in a mapping (not null, not an unused net).
	 */
	public static boolean isMappable(Net net) {
		return net != null && !net.isUnused();
	}

	/**
	 * Maps childNet (a net of device's template) to parentNet (a net of the template device is
	 * placed in), replacing the child net's earlier mapping in that device. False (logged) when
	 * a net is not mappable or of the wrong template.
	 */
	public static boolean mapChildNet(Device device, Net childNet, Net parentNet) {
		if (device == null || !isMappable(childNet) || !isMappable(parentNet)) {
			ALog.logWarn("Cannot map net '%s' to '%s'.", childNet, parentNet);
			return false;
		}
		if (childNet.getDeviceTemplate() != device.getTemplate() || parentNet.getDeviceTemplate() != device.getParent()) {
			ALog.logError("Net '%s' of device '%s' cannot map to net '%s': the templates do not match.",
					childNet.getKeyStr(), device.getKeyStr(), parentNet.getKeyStr());
			return false;
		}
		NetMap nm = getParentNetMap(device, childNet);
		if (nm != null) {
			return nm.getParentNet() == parentNet || nm.setParentNet(parentNet);
		}
		device.getDb().add(new NetMap(device, childNet, parentNet));
		return true;
	}

	/**
	 * Removes the mapping of childNet in device (only when it maps to parentNet, if that is
	 * given). False when there was none.
	 */
	public static boolean unmap(Device device, Net childNet, Net parentNet) {
		NetMap nm = getParentNetMap(device, childNet);
		if (nm == null || (parentNet != null && nm.getParentNet() != parentNet)) {
			return false;
		}
		nm.deleteFromDb();
		return true;
	}

	/**
	 * Removes the mapping of childNet in device, whatever it maps to.
	 */
	public static boolean unmap(Device device, Net childNet) {
		return unmap(device, childNet, null);
	}

	/**
	 * Removes the mapping of the child net (key childNetKey) in the device (key deviceKey).
	 * Returns the parent net it mapped to, or null when there was none.
	 */
	public static Net unmap(Db db, String deviceKey, String childNetKey) {
		Device d = db.getByKeyStr(Device.class, deviceKey);
		Net child = db.getByKeyStr(Net.class, childNetKey);
		NetMap nm = getParentNetMap(d, child);
		if (nm == null) {
			ALog.logWarn("Net '%s' is not mapped in device '%s'.", childNetKey, deviceKey);
			return null;
		}
		Net parent = nm.getParentNet();
		nm.deleteFromDb();
		return parent;
	}

	/**
	 * Removes the mapping of the child net named childNetName of the device (key deviceKey) to
	 * the parent net (key parentNetKey). False when there is no such mapping.
	 */
	public static boolean unmap(Db db, String deviceKey, String childNetName, String parentNetKey) {
		Device d = db.getByKeyStr(Device.class, deviceKey);
		if (d == null) {
			ALog.logWarn("There is no device '%s'.", deviceKey);
			return false;
		}
		Net child = Net.get(d.getTemplate(), childNetName);
		Net parent = db.getByKeyStr(Net.class, parentNetKey);
		return parent != null && unmap(d, child, parent);
	}

	/**
	 * Removes every mapping into the net (key parentNetKey). False when there was none.
	 */
	public static boolean unmapAllChildren(Db db, String parentNetKey) {
		Net parent = db.getByKeyStr(Net.class, parentNetKey);
		List<NetMap> l = AUtil.arrayList(getChildNets(parent));
		for (NetMap nm : l) {
			nm.deleteFromDb();
		}
		return !l.isEmpty();
	}

	public static NetMap getParentNetMap(Device device, Net childNet) {
		if (device == null || childNet == null || device.getDb() == null || childNet.getDb() == null) {
			return null;
		}
		return device.getDb().getByKeyStr(NetMap.class,
				device.getKeyStr() + PrimaryKey.KEY_SEP + childNet.getKeyStr());
	}

	/**
	 * The net of device's parent template that childNet is mapped to, or null.
	 */
	public static Net getParentNet(Device device, Net childNet) {
		NetMap nm = getParentNetMap(device, childNet);
		return nm == null ? null : nm.getParentNet();
	}

	/**
	 * The mappings into parentNet (from every device).
	 */
	public static IterableIterator<NetMap> getChildNets(Net parentNet) {
		if (parentNet == null || parentNet.getDb() == null) {
			return new AEmptyItr<>();
		}
		return parentNet.getRelated("NetMap-parentNet", NetMap.class);
	}

	/**
	 * The mappings of device's nets into parentNet.
	 */
	public static IterableIterator<NetMap> getChildNets(Device device, Net parentNet) {
		return getChildNets(parentNet).filter(nm -> nm.getDevice() == device);
	}

	/**
	 * The mappings of the nets of device.
	 */
	public static IterableIterator<NetMap> getParentMappings(Device device) {
		if (device == null || device.getDb() == null) {
			return new AEmptyItr<>();
		}
		return device.getRelated("NetMap-device", NetMap.class);
	}

	/**
	 * The mappings of childNet (one per device of its template at most).
	 */
	public static IterableIterator<NetMap> getParentMappings(Net childNet) {
		if (childNet == null || childNet.getDb() == null) {
			return new AEmptyItr<>();
		}
		return childNet.getRelated("NetMap-childNet", NetMap.class);
	}

	/**
	 * "child net (device) -> parent net" for messages.
	 */
	public static String getUserDesc(Net parentNet, Device device, Net childNet) {
		return String.format("'%s' of '%s' -> '%s'", childNet == null ? "?" : childNet.getName(),
				device == null ? "?" : device.getName(), parentNet == null ? "?" : parentNet.getName());
	}

	// ---- walking up a path

	/**
	 * The net reached by mapping net up the path as far as its mappings go.
	 */
	public static Net getTopmostNet(Net net, DevicePath path) {
		HierInst<Net> top = getTop(path, net);
		return top == null ? net : top.getDbObject();
	}

	/**
	 * The net reached by mapping net up the path, with the part of the path above it (the path
	 * to the device of the reached net's template).
	 */
	public static HierInst<Net> getTop(DevicePath path, Net net) {
		DevicePath p = path == null ? new DevicePath() : path.copy();
		Net n = net;
		while (n != null && !p.isEmpty()) {
			Device d = p.getLast();
			if (d.getTemplate() != n.getDeviceTemplate()) {
				break;
			}
			Net parent = getParentNet(d, n);
			if (parent == null) {
				break;
			}
			p.removeLast();
			n = parent;
		}
		return HierInst.create(p, n);
	}

	/**
	 * The net one level up (with the path above it), or null when net is not mapped there.
	 */
	public static HierInst<Net> getParent(DevicePath path, Net net) {
		if (path == null || path.isEmpty()) {
			return null;
		}
		Net parent = getParentNet(path.getLast(), net);
		if (parent == null) {
			return null;
		}
		DevicePath p = path.copy();
		p.removeLast();
		return HierInst.create(p, parent);
	}

	/**
	 * The net of template dt that net maps to up the path, or the highest net reached when the
	 * mappings stop below dt.
	 */
	public static Net getNetAt(Net net, DevicePath path, DeviceTemplate dt) {
		return getNetAt(net, path, dt, null);
	}

	/**
	 * As getNetAt(net, path, dt); the mappings walked are added to maps when it is given.
	 */
	public static Net getNetAt(Net net, DevicePath path, DeviceTemplate dt, List<NetMap> maps) {
		DevicePath p = path == null ? new DevicePath() : path.copy();
		Net n = net;
		while (n != null && n.getDeviceTemplate() != dt && !p.isEmpty()) {
			NetMap nm = getParentNetMap(p.getLast(), n);
			if (nm == null) {
				break;
			}
			if (maps != null) {
				maps.add(nm);
			}
			p.removeLast();
			n = nm.getParentNet();
		}
		return n;
	}

	/**
	 * The mappings from the topmost net down to net, the top first.
	 */
	public static List<NetMap> getPathFromTopNet(Net net, DevicePath path) {
		List<NetMap> l = new ArrayList<>();
		getNetAt(net, path, null, l);
		java.util.Collections.reverse(l);
		return l;
	}

	/**
	 * The net of the substrate template of the path (the template of the path's substrate
	 * device, or its root template when it has none) that net maps to, or null when it does not
	 * reach it.
	 */
	public static Net getSubstrateNet(Net net, DevicePath path) {
		return getSubstrateNet(net, path, true);
	}

	/**
	 * As getSubstrateNet(net, path); with exact false the highest net reached inside the
	 * substrate is returned when the mapping stops below the substrate template.
	 */
	public static Net getSubstrateNet(Net net, DevicePath path, boolean exact) {
		if (net == null) {
			return null;
		}
		if (path == null || path.isEmpty()) {
			return net;
		}
		DevicePath sp = path.pathToSubstrate();
		DeviceTemplate st = sp == null || sp.getDeviceTemplate() == null ? net.getDeviceTemplate() : sp.getDeviceTemplate();
		Net n = getNetAt(net, path, st);
		if (n != null && n.getDeviceTemplate() == st) {
			return n;
		}
		return exact ? null : n;
	}

	// ---- creating mappings along a path

	/**
	 * Maps net (of the template of the path's last device) up the whole path, following existing
	 * mappings; where a level has none, the net of the same name above is used (created when
	 * missing). Returns the net reached at the top of the path.
	 */
	public static Net mapThroughPath(DevicePath path, Net net) {
		return mapThroughPath(path, net, null, false);
	}

	/**
	 * Maps net up the whole path onto the nets named name (created when missing) on every
	 * level, replacing mappings that lead to nets of other names. Returns the top net.
	 */
	public static Net mapThroughPath(DevicePath path, Net net, String name) {
		return mapThroughPath(path, net, name, true);
	}

	/**
	 * Maps net up the whole path. On each level the parent net is the one named name (the child
	 * net's own name when null), created when missing; an existing mapping is followed, unless
	 * force is set and it leads to a net of another name, which is then replaced. Stops at an
	 * unused net. Returns the net reached.
	 */
	public static Net mapThroughPath(DevicePath path, Net net, String name, boolean force) {
		if (net == null) {
			return null;
		}
		if (path == null || path.isEmpty()) {
			return net;
		}
		Net n = net;
		for (int i = path.size() - 1; i >= 0; i--) {
			Device d = path.get(i);
			if (!isMappable(n)) {
				return n;
			}
			String pn = name != null ? name : n.getName();
			Net existing = getParentNet(d, n);
			if (existing != null && (!force || existing.getName().equals(pn))) {
				n = existing;
				continue;
			}
			Net parent = Net.getOrCreate(d.getParent(), pn);
			if (parent == null || !mapChildNet(d, n, parent)) {
				return n;
			}
			n = parent;
		}
		return n;
	}

	/**
	 * Puts the pin of pi on the net named name of its template (created when missing) and maps
	 * that net up the path (ending at pi's device) onto the nets named name. Returns the top net.
	 */
	public static Net mapThroughPath(DevicePath path, PinInstance pi, String name) {
		return mapThroughPath(path, pi.getPinTemplate(), name);
	}

	/**
	 * As mapThroughPath(path, pinInstance, name) for the pin template; with a null name an unused
	 * pin gets a net named after it and a used pin keeps its net.
	 */
	public static Net mapThroughPath(DevicePath path, PinTemplate pin, String name) {
		Net net = pin.getNet();
		if (!isMappable(net) || (name != null && !name.equals(net.getName()))) {
			net = Net.getOrCreate(pin.getDeviceTemplate(), name != null ? name : pin.getName());
			if (net == null) {
				return pin.getNet();
			}
			pin.setNet(net);
		}
		return mapThroughPath(path, net, name, true);
	}

	/**
	 * Maps net (at the end of relPath, a path from a top template) up to the top template, under
	 * the name name.
	 */
	public static Net mapToRoot(DevicePath relPath, Net net, String name) {
		return mapThroughPath(relPath, net, name, true);
	}

	/**
	 * Maps childNet (at the end of path) up the path to parentNet, a net of a template higher on
	 * the path. The levels in between use nets named like parentNet (created when missing), or
	 * follow existing mappings. False when parentNet's template is not on the path or an
	 * existing mapping leads elsewhere.
	 */
	public static boolean mapUpTo(DevicePath path, Net childNet, Net parentNet) {
		if (path == null || childNet == null || parentNet == null) {
			return false;
		}
		DeviceTemplate top = parentNet.getDeviceTemplate();
		int topIdx = -1;
		for (int i = path.size() - 1; i >= 0; i--) {
			if (path.get(i).getParent() == top) {
				topIdx = i;
				break;
			}
		}
		if (topIdx < 0) {
			ALog.logWarn("Net '%s' is not above '%s' on the path.", parentNet.getKeyStr(), childNet.getKeyStr());
			return false;
		}
		Net n = childNet;
		for (int i = path.size() - 1; i >= topIdx; i--) {
			Device d = path.get(i);
			Net parent = getParentNet(d, n);
			if (i == topIdx) {
				if (parent != null && parent != parentNet) {
					unmap(d, n, parent);
				}
				return parent == parentNet || mapChildNet(d, n, parentNet);
			}
			if (parent == null) {
				parent = Net.getOrCreate(d.getParent(), parentNet.getName());
				if (parent == null || !mapChildNet(d, n, parent)) {
					return false;
				}
			}
			n = parent;
		}
		return true;
	}

	/**
	 * Whether net is mapped across device: a net of device's template mapped up in it, or a net of
	 * the parent that a net of device maps into (WireBondExport asks this of package nets).
	 */
	public static boolean isMapped(Net net, Device device) {
		return getParentNet(device, net) != null || getChildNets(device, net).hasNext();
	}

	/**
	 * Whether net at path maps up to topNet.
	 */
	public static boolean isMapped(Net topNet, DevicePath path, Net net) {
		return topNet != null && getNetAt(net, path, topNet.getDeviceTemplate()) == topNet;
	}

	/**
	 * The net of the substrate template of the path that net maps to, with the path to it; with
	 * exact false the highest net reached (with its path) when the mapping stops below it, with
	 * exact true null then.
	 */
	public static HierInst<Net> getSubstrateInstNet(Net net, DevicePath path, boolean exact) {
		DevicePath p = path == null ? new DevicePath() : path.copy();
		DevicePath sp = p.pathToSubstrate();
		DeviceTemplate st = sp == null || sp.isEmpty() ? (net == null ? null : net.getDeviceTemplate()) : sp.getDeviceTemplate();
		Net n = net;
		while (n != null && n.getDeviceTemplate() != st && !p.isEmpty()) {
			Net parent = getParentNet(p.getLast(), n);
			if (parent == null) {
				break;
			}
			p.removeLast();
			n = parent;
		}
		if (n == null || (exact && n.getDeviceTemplate() != st)) {
			return null;
		}
		return HierInst.create(p, n);
	}

	/**
	 * The net of the last device of path b joined to from (a net with its path), with path b;
	 * null when none is.
	 */
	public static HierInst<Net> getNetOnDevice(HierInst<Net> from, DevicePath b) {
		for (HierInst<Net> hn : getConnectedNetHierarcy(from)) {
			if (hn.getPath().sameAs(b)) {
				return HierInst.create(b, hn.getDbObject());
			}
		}
		return null;
	}

	/**
	 * The nets mapped into net, directly or not, through device (the child nets of mappings in
	 * that device).
	 */
	public static Set<Net> getAllDescendantNetsAt(Net net, Device device) {
		Set<Net> s = new LinkedHashSet<>();
		for (NetMap nm : getDescendantNets(net)) {
			if (nm.getDevice() == device) {
				s.add(nm.getChildNet());
			}
		}
		return s;
	}

	/**
	 * Joins the pin at hPinT (its path ends at a device of the pin's template) to net, a net of
	 * the pin's template or of one above it on the path. The pin keeps or gets a net of its own
	 * (named after it) that is mapped up to net; with replace an earlier mapping of that net in
	 * the pin's device is dropped first.
	 */
	public static boolean resetNet(HierInst<? extends DbObject> hPinT, Net net, boolean replace) {
		DbObject o = hPinT.getDbObject();
		PinTemplate pin = o instanceof PinInstance ? ((PinInstance) o).getPinTemplate() : (PinTemplate) o;
		DevicePath path = hPinT.getPath();
		if (pin == null || net == null) {
			return false;
		}
		if (net.getDeviceTemplate() == pin.getDeviceTemplate()) {
			return pin.setNet(net);
		}
		Net pinNet = pin.getNet();
		if (!isMappable(pinNet)) {
			pinNet = Net.getOrCreate(pin.getDeviceTemplate(), pin.getName());
			if (pinNet == null || !pin.setNet(pinNet)) {
				return false;
			}
		}
		if (replace && path != null && !path.isEmpty()) {
			unmap(path.getLast(), pinNet, null);
		}
		return mapUpTo(path, pinNet, net);
	}

	// ---- going down

	/**
	 * Every mapping below net (into it, and into the nets mapped into it, and so on).
	 */
	public static IterableIterator<NetMap> getDescendantNets(Net net) {
		List<NetMap> l = new ArrayList<>();
		addDescendantMaps(net, l, new HashSet<>(), false);
		return new AIterableItr<>(l.iterator());
	}

	protected static void addDescendantMaps(Net net, List<NetMap> l, Set<NetMap> seen, boolean stopAtSubstrate) {
		for (NetMap nm : AUtil.arrayList(getChildNets(net))) {
			if (!seen.add(nm)) {
				continue;
			}
			l.add(nm);
			if (stopAtSubstrate && nm.getDevice() != null && nm.getDevice().getIsSubstrate()) {
				continue;
			}
			addDescendantMaps(nm.getChildNet(), l, seen, stopAtSubstrate);
		}
	}

	/**
	 * The nets below net (mapped into it, directly or not), not going into substrate instances
	 * (their nets are included, not those below them).
	 */
	public static Set<Net> getAllDescendantNetsStopAtSubstrateInstance(Net net) {
		List<NetMap> l = new ArrayList<>();
		addDescendantMaps(net, l, new HashSet<>(), true);
		Set<Net> s = new LinkedHashSet<>();
		for (NetMap nm : l) {
			s.add(nm.getChildNet());
		}
		return s;
	}

	/**
	 * net (at path) and the nets below it, each with its full path (path plus the devices
	 * below).
	 */
	public static IterableIterator<HierInst<Net>> getDescendantNetsWithPaths(DevicePath path, Net net) {
		List<HierInst<Net>> l = new ArrayList<>();
		DevicePath base = path == null ? new DevicePath() : path;
		for (HierInst<Net> hn : net.getDescendantNets()) {
			l.add(HierInst.create(base.copy().addPath(hn.getPath()), hn.getDbObject()));
		}
		return new AIterableItr<>(l.iterator());
	}

	/**
	 * All nets joined to net at path: its topmost net and everything mapped below that, with full
	 * paths.
	 */
	public static List<HierInst<Net>> getConnectedNetHierarcy(HierInst<Net> hierNet) {
		HierInst<Net> top = getTop(hierNet.getPath(), hierNet.getDbObject());
		return AUtil.arrayList(getDescendantNetsWithPaths(top.getPath(), top.getDbObject()));
	}

	public static List<HierInst<Net>> getConnectedNetHierarcy(DevicePath path, Net net) {
		return getConnectedNetHierarcy(HierInst.create(path == null ? new DevicePath() : path, net));
	}

	public static List<HierInst<PinTemplate>> getConnectedHierPins(HierInst<Net> hierNet) {
		return getConnectedHierPins(hierNet.getPath(), hierNet.getDbObject());
	}

	/**
	 * The net of template dt joined to net at path (through the mappings up and down), or null
	 * when none is.
	 */
	public static Net getConnectedNetsAt(Net net, DevicePath path, DeviceTemplate dt) {
		for (HierInst<Net> hn : getConnectedNetHierarcy(path, net)) {
			if (hn.getDbObject().getDeviceTemplate() == dt) {
				return hn.getDbObject();
			}
		}
		return null;
	}

	/**
	 * The mappings of all nets joined to net at path.
	 */
	public static List<NetMap> getConnectedNets(Net net, DevicePath path) {
		HierInst<Net> top = getTop(path, net);
		return AUtil.arrayList(getDescendantNets(top.getDbObject()));
	}

	/**
	 * The pins (with the full path to the device of their template; pins of the top template
	 * itself with the top path) of every net joined to net at path.
	 */
	public static List<HierInst<PinTemplate>> getConnectedHierPins(DevicePath path, Net net) {
		List<HierInst<PinTemplate>> l = new ArrayList<>();
		for (HierInst<Net> hn : getConnectedNetHierarcy(HierInst.create(path == null ? new DevicePath() : path, net))) {
			for (PinTemplate p : hn.getDbObject().getPinTemplates()) {
				l.add(HierInst.create(hn.getPath(), p));
			}
		}
		return l;
	}

	public static List<HierInst<PortTemplate>> getConnectedHierPorts(DevicePath path, Net net) {
		List<HierInst<PortTemplate>> l = new ArrayList<>();
		for (HierInst<PinTemplate> hp : getConnectedHierPins(path, net)) {
			for (PortTemplate p : hp.getDbObject().getPortTemplates()) {
				l.add(HierInst.create(hp.getPath(), p));
			}
		}
		return l;
	}

	/**
	 * The pin instances joined to net at path, with the path ending at each pin's device (pins of
	 * a template without a device on the path are left out).
	 */
	public static List<HierPin> getConnectedDevicePathPorts(Net net, DevicePath path) {
		List<HierPin> l = new ArrayList<>();
		for (HierInst<PinTemplate> hp : getConnectedHierPins(path, net)) {
			DevicePath p = hp.getPath();
			if (p.isEmpty()) {
				continue;
			}
			PinInstance pi = PinInstance.getPinInstance(p.getLast(), hp.getDbObject());
			if (pi != null) {
				l.add(new HierPin(p, pi));
			}
		}
		return l;
	}

	/**
	 * The number of pin instances joined to net at path, counting stops at max.
	 */
	public static int getConnectedDevicePathPortsCount(Net net, DevicePath path, int max) {
		int count = 0;
		for (HierInst<PinTemplate> hp : getConnectedHierPins(path, net)) {
			if (!hp.getPath().isEmpty() && PinInstance.getPinInstance(hp.getPath().getLast(), hp.getDbObject()) != null) {
				if (++count >= max) {
					break;
				}
			}
		}
		return count;
	}

	public static List<PinInstance> getConnectedPorts(Net net, DevicePath path) {
		List<PinInstance> l = new ArrayList<>();
		for (HierPin hp : getConnectedDevicePathPorts(net, path)) {
			l.add(hp.getPin());
		}
		return l;
	}

	/**
	 * Whether two nets (each at its path, the paths from the same root) are joined through their
	 * mappings.
	 */
	public static boolean isConnected(Net netA, DevicePath pathA, Net netB, DevicePath pathB) {
		HierInst<Net> a = getTop(pathA, netA);
		HierInst<Net> b = getTop(pathB, netB);
		return a.getDbObject() == b.getDbObject() && a.getPath().sameAs(b.getPath());
	}

	public static boolean isConnected(HierPin a, HierPin b) {
		return isConnected(a.getPin().getNet(), a.getPath(), b.getPin().getNet(), b.getPath());
	}

	/**
	 * Whether the nets joined to net at path hold any pin, wire or metal.
	 */
	public static boolean isMaterial(Net net, DevicePath path) {
		for (HierInst<Net> hn : getConnectedNetHierarcy(HierInst.create(path == null ? new DevicePath() : path, net))) {
			Net n = hn.getDbObject();
			if (n.getPinCount() > 0 || n.getWires().hasNext() || !n.getMetals().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes every net joined to net at path (but unused nets), with their mappings.
	 */
	public static void deleteAllConnected(Net net, DevicePath path) {
		for (HierInst<Net> hn : getConnectedNetHierarcy(HierInst.create(path == null ? new DevicePath() : path, net))) {
			Net n = hn.getDbObject();
			if (n.getDb() != null && !n.isUnused()) {
				n.deleteFromDb();
			}
		}
	}

	// ---- bulk operations

	/**
	 * For each net (with the captured values of the same index), the name made from fmt with
	 * "{i}" replaced by captured value i.
	 */
	public static void generateNames(List<Net> nets, String fmt, List<List<String>> captured,
			GenerateNameNotification notification) {
		for (int i = 0; i < nets.size(); i++) {
			List<String> values = captured != null && i < captured.size() ? captured.get(i) : null;
			notification.generate(nets.get(i), formatName(fmt, values));
		}
	}

	protected static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

	/**
	 * fmt with each "{i}" replaced by values.get(i) (values hold the whole match at 0, then the
	 * groups); with quote the values are quoted for use in a regular expression.
	 */
	protected static String formatName(String fmt, List<String> values) {
		return format(fmt, values, false);
	}

	protected static String format(String fmt, List<String> values, boolean quote) {
		Matcher m = PLACEHOLDER.matcher(fmt);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			int idx = Integer.parseInt(m.group(1));
			String v = values != null && idx < values.size() && values.get(idx) != null ? values.get(idx) : "";
			m.appendReplacement(sb, Matcher.quoteReplacement(quote ? Pattern.quote(v) : v));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	//! the whole match and the groups of name against p, or null when it does not match
	protected static List<String> capture(Pattern p, String name) {
		Matcher m = p.matcher(name == null ? "" : name);
		if (!m.matches()) {
			return null;
		}
		List<String> l = new ArrayList<>();
		for (int i = 0; i <= m.groupCount(); i++) {
			l.add(m.group(i));
		}
		return l;
	}

	/**
	 * For each parent net (with its captured values of the same index) the child nets whose name
	 * matches childRegex with "{i}" replaced by captured value i.
	 */
	public static void matchNets(List<Net> parentNets, List<Net> childNets, String childRegex, int flags,
			List<List<String>> captured, MatchNetsNotification notification) {
		for (int i = 0; i < parentNets.size(); i++) {
			List<String> values = captured != null && i < captured.size() ? captured.get(i) : null;
			String regex = format(childRegex, values, true);
			Pattern p;
			try {
				p = Pattern.compile(regex, flags);
			} catch (java.util.regex.PatternSyntaxException e) {
				notification.error(String.format("Invalid child net pattern '%s': %s", regex, e.getDescription()));
				return;
			}
			for (Net child : childNets) {
				if (capture(p, child.getName()) != null) {
					notification.match(parentNets.get(i), child);
				}
			}
		}
	}

	//! the nets of dt (not the unused net) passing filter, by name
	protected static List<Net> filteredNets(DeviceTemplate dt, DeviceTemplate.NetFilter filter) {
		List<Net> l = new ArrayList<>();
		for (Net n : dt.getNets(false)) {
			if (filter == null || filter.include(n)) {
				l.add(n);
			}
		}
		l.sort(Net.NameComparator);
		return l;
	}

	/**
	 * Maps nets of the child device (key childDevKey) to nets of its parent template: each
	 * parent net matching parentRegex (after parentFilter) is matched with the child nets (after
	 * childFilter) matching childRegex, its "{i}" replaced by the parent's captured value i.
	 * Returns the number of mappings made.
	 */
	public static long bulkMap(Db db, String childDevKey, String parentRegex, int parentRegexFlags, String childRegex,
			int childRegexFlags, DeviceTemplate.NetFilter parentNetFilter, DeviceTemplate.NetFilter childNetFilter) {
		Device dev = db.getByKeyStr(Device.class, childDevKey);
		if (dev == null) {
			ALog.logError("Invalid child device key specified '%s', no such child exists.", childDevKey);
			return 0L;
		}
		Pattern pp = Pattern.compile(parentRegex, parentRegexFlags);
		List<Net> parents = new ArrayList<>();
		List<List<String>> captured = new ArrayList<>();
		for (Net n : filteredNets(dev.getParent(), parentNetFilter)) {
			List<String> v = capture(pp, n.getName());
			if (v != null) {
				parents.add(n);
				captured.add(v);
			}
		}
		List<Net> children = filteredNets(dev.getTemplate(), childNetFilter);
		long[] count = {0};
		matchNets(parents, children, childRegex, childRegexFlags, captured, new MatchNetsNotification() {
			@Override
			public void match(Net parentNet, Net childNet) {
				if (mapChildNet(dev, childNet, parentNet)) {
					count[0]++;
				}
			}

			@Override
			public void error(String msg) {
				ALog.logError("%s", msg);
			}
		});
		return count[0];
	}

	/**
	 * For each net of the child device (key childDevKey) passing childNetFilter and matching
	 * childRegex, a parent net named by parentNameFmt ("{i}" = captured value i) is used (created
	 * when missing) and the child net mapped to it. Returns the number of mappings made.
	 */
	public static long bulkCreateParentNets(Db db, String childDevKey, DeviceTemplate.NetFilter childNetFilter,
			String childRegex, int childRegexFlags, String parentNameFmt) {
		Device dev = db.getByKeyStr(Device.class, childDevKey);
		if (dev == null) {
			ALog.logError("Invalid child device key specified '%s', no such child exists.", childDevKey);
			return 0L;
		}
		Pattern cp = Pattern.compile(childRegex, childRegexFlags);
		long count = 0;
		for (Net child : filteredNets(dev.getTemplate(), childNetFilter)) {
			List<String> v = capture(cp, child.getName());
			if (v == null) {
				continue;
			}
			String name = formatName(parentNameFmt, v);
			Net parent = Net.getOrCreate(dev.getParent(), name);
			if (parent != null && mapChildNet(dev, child, parent)) {
				count++;
			}
		}
		return count;
	}

	@Override
	public String toString() {
		return getUserDesc(mParentNet, mDevice, mChildNet);
	}
}
