package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.FileWriter;
import java.io.IOException;
import java.util.stream.Collectors;

/**
 * Net commands: selecting nets and the pins on them, mapping nets between a device and its
 * parent, and connecting pins by a net.
 *
 * In a selection a net or pin template sits with the path of the device whose template holds it
 * (empty at the top), and a pin instance with the path ending at its device.
 */
public class NetCmd {

	private NetCmd() {
	}

	protected static Selection curSelection() {
		return Selection.getCurrentSelectionForDb(OrbitApp.getCurDb());
	}

	protected static void select(Selection s, DevicePath path, DbObject obj, boolean add) {
		if (add) {
			s.add(path, obj);
		} else {
			s.remove(path, obj);
		}
	}

	/** Adds the nets of the selected pins to the current selection. */
	public static void selectNetOfSelectedPorts() {
		Selection s = curSelection();
		for (HierInst<PinInstance> hi : AUtil.linkedList(s.getSelectedHierInsts(PinInstance.class))) {
			PinInstance pi = hi.getDbObject();
			DevicePath path = hi.getPath();
			if (path == null || path.isEmpty() || path.getLast() != pi.getDevice()) {
				path = path == null ? new DevicePath() : path.withChild(pi.getDevice());
			}
			if (pi.getNet() != null) {
				s.add(path, pi.getNet());
			}
		}
		for (HierInst<PinTemplate> hi : AUtil.linkedList(s.getSelectedHierInsts(PinTemplate.class))) {
			if (hi.getDbObject().getNet() != null) {
				s.add(hi.getPath(), hi.getDbObject().getNet());
			}
		}
	}

	/** Adds the net to (add) or removes it from the current selection. */
	public static void selectNet(Net n, boolean add) {
		if (n == null) {
			return;
		}
		selectNet(n, add, Selection.getCurrentSelectionForDb(n.getDb()));
	}

	public static void selectNet(Net n, boolean add, Selection s) {
		if (n == null) {
			return;
		}
		select(s, null, n, add);
	}

	public static void selectNet(HierInst<Net> n, boolean add, Selection s) {
		if (n == null) {
			return;
		}
		select(s, n.getPath(), n.getDbObject(), add);
	}

	public static void selectNet(String keyStr, boolean add) {
		Net n = getNet(keyStr);
		if (n != null) {
			selectNet(n, add);
		}
	}

	/** Selects the net when it is not selected, else deselects it. */
	public static void selectNetToggle(String keyStr) {
		Net n = getNet(keyStr);
		if (n != null) {
			Selection s = Selection.getCurrentSelectionForDb(n.getDb());
			selectNet(n, !s.contains(n), s);
		}
	}

	protected static Net getNet(String keyStr) {
		Db db = OrbitApp.getCurDb();
		Net n = db == null ? null : db.getByKeyStr(Net.class, keyStr);
		if (n == null) {
			ALog.logError("No net '%s'.", keyStr);
		}
		return n;
	}

	/**
	 * Selects (add) or deselects the pins of net, a net of dt seen at the top of dt, and the pins
	 * of the child nets mapped to it down the hierarchy.
	 */
	public static void selectNetPins(Net net, boolean add, Selection s, DeviceTemplate dt) {
		if (net == null) {
			return;
		}
		DevicePath root = dt == null ? new DevicePath() : new DevicePath(dt);
		selectDescendantPins(s, HierInst.create(root, net), add);
	}

	/** Selects (add) or deselects the pins on the net instance itself. */
	public static int selectPins(Selection s, HierInst<Net> net, boolean add) {
		DevicePath path = net.getPath() == null ? new DevicePath() : net.getPath();
		int n = 0;
		for (PinTemplate pt : AUtil.linkedList(net.getDbObject().getPinTemplates())) {
			if (path.isEmpty()) {
				select(s, path, pt, add);
				n++;
			} else {
				PinInstance pi = PinInstance.getPinInstance(path.getLast(), pt);
				if (pi != null) {
					select(s, path, pi, add);
					n++;
				}
			}
		}
		return n;
	}

	/** Selects (add) or deselects the pins on the net instance and on every net mapped below it. */
	public static int selectDescendantPins(Selection s, HierInst<Net> net, boolean add) {
		DevicePath path = net.getPath() == null ? new DevicePath() : net.getPath();
		int n = selectPins(s, net, add);
		for (NetMap nm : AUtil.linkedList(NetMap.getChildNets(net.getDbObject()))) {
			n += selectDescendantPins(s, HierInst.create(path.withChild(nm.getDevice()), nm.getChildNet()), add);
		}
		return n;
	}

	/**
	 * Selects (add) or deselects the pins of every net joined to this one by net mapping: the
	 * pins below the topmost net it maps up to along its path.
	 */
	public static int selectAssociatedPins(Selection s, HierInst<Net> net, boolean add) {
		DevicePath path = net.getPath() == null ? new DevicePath() : net.getPath();
		HierInst<Net> top = NetMap.getTop(path, net.getDbObject());
		return selectDescendantPins(s, top == null ? net : top, add);
	}

	/** Removes the mappings of the child nets of the selected nets; returns how many. */
	public static int upmapChildrenOfSelected(Db db) {
		int n = 0;
		for (Net net : AUtil.linkedList(Selection.getCurrentSelectionForDb(db).get(Net.class))) {
			for (NetMap nm : AUtil.linkedList(NetMap.getChildNets(net))) {
				nm.deleteFromDb();
				n++;
			}
		}
		ALog.logInfo("%d child net mappings removed.", n);
		return n;
	}

	/** Maps childNet of childDevice to parentNet as a recorded command. */
	public static boolean recordMapNet(Device childDevice, Net childNet, Net parentNet) {
		Object r = Cp.exec("com.velvevik.acl.db.std.NetMap.mapChildNet(%s, %s, %s)", CpHelper.getObjCmdStr(childDevice),
				CpHelper.getObjCmdStr(childNet), CpHelper.getObjCmdStr(parentNet));
		return Boolean.TRUE.equals(r);
	}

	/**
	 * Joins the pin fromPortName of the device at fromPathName and the pin toPortName of the device
	 * at toPathName by the net netName of their closest common template: an unused pin is put on a
	 * net of that name in its template, and each pin's net is mapped up to the common net.
	 */
	public static boolean connect(String fromPathName, String fromPortName, String toPathName, String toPortName,
			String netName) {
		Db db = OrbitApp.getCurDb();
		DevicePath from = getPath(db, fromPathName);
		DevicePath to = getPath(db, toPathName);
		if (from == null || to == null) {
			return false;
		}
		PinTemplate pinA = getPin(from, fromPortName);
		PinTemplate pinB = getPin(to, toPortName);
		if (pinA == null || pinB == null) {
			return false;
		}
		DevicePath common = from.commonParent(to);
		DeviceTemplate topT = common == null || common.isEmpty() ? from.getRoot() : common.getDeviceTemplate();
		Net top = Net.getOrCreate(topT, netName);
		return mapPinUp(from, pinA, top, netName) & mapPinUp(to, pinB, top, netName);
	}

	protected static boolean mapPinUp(DevicePath path, PinTemplate pin, Net top, String netName) {
		Net net = pin.getNet();
		if (pin.getDeviceTemplate() == top.getDeviceTemplate()) {
			return pin.setNet(top);
		}
		if (net == null || !NetMap.isMappable(net)) {
			net = Net.getOrCreate(pin.getDeviceTemplate(), netName);
			pin.setNet(net);
		}
		return NetMap.mapUpTo(path, net, top);
	}

	/** Puts the pin portName of the device at pathName on the net netName of its template. */
	public static boolean reAssignNet(String pathName, String portName, String netName) {
		Db db = OrbitApp.getCurDb();
		DevicePath path = getPath(db, pathName);
		PinTemplate pin = path == null ? null : getPin(path, portName);
		if (pin == null) {
			return false;
		}
		Net net = Net.getOrCreate(pin.getDeviceTemplate(), netName);
		return net != null && pin.setNet(net);
	}

	protected static DevicePath getPath(Db db, String pathName) {
		DevicePath path = db == null ? null : DevicePath.fromString(db, pathName);
		if (path == null) {
			ALog.logError("Invalid device path '%s'.", pathName);
		}
		return path;
	}

	protected static PinTemplate getPin(DevicePath path, String name) {
		PinTemplate pin = path.getDeviceTemplate().getPinByName(name);
		if (pin == null) {
			ALog.logError("No pin '%s' on '%s'.", name, path);
		}
		return pin;
	}

	/**
	 * Gives every pin on the substrate of the device at devicePath (its template's pins and those
	 * of the devices below it; with onlyIOPads only IO pads) that is not yet connected a net of
	 * its own, named after the pin (below the top: "device_pin"), and maps it up the whole path.
	 * Returns the number of pins connected.
	 */
	public static int createDefaultNets(String devicePath, boolean onlyIOPads) {
		Db db = OrbitApp.getCurDb();
		DevicePath path = getPath(db, devicePath);
		if (path == null) {
			return 0;
		}
		DeviceTemplate dt = path.getDeviceTemplate();
		int n = 0;
		try (DbHistory.DbTransaction t = DbHistory.newDbTransaction(db, "Create Default Nets")) {
			for (HierInst<PinTemplate> hp : dt.getPinsAndDescendants(true)) {
				PinTemplate pin = hp.getDbObject();
				PinTemplate.Type type = pin.getType();
				if ((onlyIOPads && type != PinTemplate.Type.IOPAD) || type == PinTemplate.Type.WIREEND
						|| type == PinTemplate.Type.TOPOLOGYPOINT) {
					continue;
				}
				DevicePath rel = hp.getPath();
				boolean top = rel.isEmpty();
				Net net = pin.getNet();
				if (NetMap.isMappable(net) && (top || NetMap.getParentNet(rel.getLast(), net) != null)) {
					continue;
				}
				if (!NetMap.isMappable(net)) {
					net = Net.getOrCreate(pin.getDeviceTemplate(), pin.getName());
					if (net == null || !pin.setNet(net)) {
						continue;
					}
				}
				String name = top ? pin.getName() : rel.getLast().getName() + "_" + pin.getName();
				NetMap.mapThroughPath(new DevicePath(path, rel), net, name);
				n++;
			}
		}
		ALog.logInfo("Default nets created for %d pins of '%s'.", n, devicePath);
		return n;
	}

	/**
	 * Writes the net mapping of the design as CSV in the form NetMapImport reads: one row per
	 * mapped net of each device (device path, net, parent net, top device path, top net, the net's
	 * pins separated by spaces); with exportNetUnused also the pins on each unused net.
	 */
	public static boolean exportNetMapCsv(Db db, String filePath, boolean exportNetUnused) {
		if (db == null) {
			ALog.logError("Cannot export '%s', there is no current database.", filePath);
			return false;
		}
		int rows = 0;
		try (CSVWriter w = new CSVWriter(new FileWriter(filePath))) {
			w.writeNext(new String[] { "#DevicePath", "Net", "ParentNet", "TopDevicePath", "TopNet", "Pins" });
			for (DevicePath dp : Design.getDesignPath(db).getDescendants()) {
				Device d = dp.getLast();
				if (d == null || d.getTemplate() == null) {
					continue;
				}
				for (Net net : d.getTemplate().getNets()) {
					String pins = AUtil.linkedList(net.getPinTemplates()).stream().map(PinTemplate::getName)
							.collect(Collectors.joining(" "));
					if (net.isUnused()) {
						if (exportNetUnused && !pins.isEmpty()) {
							w.writeNext(new String[] { dp.toString(), net.getName(), "", "", "", pins });
							rows++;
						}
						continue;
					}
					Net parent = NetMap.getParentNet(d, net);
					if (parent == null) {
						continue;
					}
					HierInst<Net> top = NetMap.getTop(dp, net);
					boolean hasTop = top != null && top.getPath() != null && !top.getPath().isEmpty();
					w.writeNext(new String[] { dp.toString(), net.getName(), parent.getName(),
							hasTop ? top.getPath().toString() : "", hasTop ? top.getDbObject().getName() : "", pins });
					rows++;
				}
			}
		} catch (IOException e) {
			ALog.logError(e, "Unable to write '%s'.", filePath);
			return false;
		}
		ALog.logInfo("%d net assignments written to '%s'.", rows, filePath);
		return true;
	}
}
