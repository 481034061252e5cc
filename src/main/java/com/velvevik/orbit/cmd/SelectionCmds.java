package com.velvevik.orbit.cmd;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Objects;

/**
 * Selection commands. In a selection a device sits with the path of the template it is placed
 * in, a pin instance with the path ending at its device.
 */
public class SelectionCmds {

	private SelectionCmds() {
	}

	protected static DevicePath getPath(Db db, String pathStr) {
		DevicePath path = db == null ? null : DevicePath.fromString(db, pathStr);
		if (path == null || path.getLast() == null) {
			ALog.logError("Invalid device path '%s'.", pathStr);
			return null;
		}
		return path;
	}

	/** Selects the IO pads (the pins of type IOPAD) of the device at start; returns how many. */
	public static int selectMostLikelyIOPorts(Db db, String start) {
		DevicePath path = getPath(db, start);
		if (path == null) {
			return 0;
		}
		Selection sel = Selection.getCurrentSelectionForDb(db);
		int n = 0;
		for (PinTemplate pt : path.getDeviceTemplate().getIOPorts()) {
			PinInstance pi = PinInstance.getPinInstance(path.getLast(), pt);
			if (pi != null) {
				sel.add(path, pi);
				n++;
			}
		}
		return n;
	}

	/** Selects the drivers (I/O cells) placed in the die at start; returns how many. */
	public static int selectDriversOfDie(Db db, String start) {
		DevicePath path = getPath(db, start);
		if (path == null) {
			return 0;
		}
		Selection sel = Selection.getCurrentSelectionForDb(db);
		int n = 0;
		for (Device d : path.getDeviceTemplate().getChildren()) {
			if (d.isDriver()) {
				sel.add(path, d);
				n++;
			}
		}
		return n;
	}

	/**
	 * Adds to dst the drivers at or below diePath that the connections selected in src end on:
	 * the driver holding the end pin, or else a driver that the end pin's net reaches.
	 */
	public static int selectDriversConnectedToSelectedConnections(Selection src, Selection dst, DevicePath diePath) {
		int n = 0;
		for (Connection c : AUtil.linkedList(src.get(Connection.class))) {
			for (HierPin hp : new HierPin[] { c.getPins().getFirst(), c.getPins().getSecond() }) {
				DevicePath p = hp == null ? null : hp.getPath();
				if (p == null || p.isEmpty()) {
					continue;
				}
				DevicePath drv = p.getLast().isDriver() ? p : p.getSameNetDriver(diePath);
				if (drv != null && (diePath == null || diePath.isStartOf(drv)) && dst.add(drv.getParent(), drv.getLast())) {
					n++;
				}
			}
		}
		return n;
	}

	/** Adds to dst every device placed beside a device selected in src with the same template. */
	public static void selectDevicesLikeSelected(Selection src, Selection dst) {
		for (HierInst<Device> hi : AUtil.linkedList(src.getSelectedHierInsts(Device.class))) {
			Device dev = hi.getDbObject();
			DeviceTemplate parent = dev.getParent();
			if (parent == null) {
				continue;
			}
			for (Device d : parent.getChildren()) {
				if (d.getTemplate() == dev.getTemplate()) {
					dst.add(hi.getPath(), d);
				}
			}
		}
	}

	/**
	 * Adds to dst every pin on the same device as a pin selected in src that is defined like it:
	 * the same type and pad template.
	 */
	public static void selectPortLikeSelected(Selection src, Selection dst) {
		for (HierInst<PinInstance> hi : AUtil.linkedList(src.getSelectedHierInsts(PinInstance.class))) {
			PinInstance ref = hi.getDbObject();
			for (PinInstance pi : AUtil.linkedList(ref.getDevice().getPins())) {
				if (isLike(pi.getPinTemplate(), ref.getPinTemplate())) {
					dst.add(hi.getPath(), pi);
				}
			}
		}
		for (HierInst<PinTemplate> hi : AUtil.linkedList(src.getSelectedHierInsts(PinTemplate.class))) {
			PinTemplate ref = hi.getDbObject();
			for (PinTemplate pt : ref.getDeviceTemplate().getPins()) {
				if (isLike(pt, ref)) {
					dst.add(hi.getPath(), pt);
				}
			}
		}
	}

	protected static boolean isLike(PinTemplate a, PinTemplate b) {
		return a.getType() == b.getType() && Objects.equals(a.getPadTemplate(), b.getPadTemplate());
	}

	/** Selects the end pins of the selected connections at or below the device at devicePath. */
	public static int selectPinsOnDeviceWithConnections(Db db, DevicePath devicePath) {
		return selectConnectionPins(db, devicePath, false);
	}

	/** Selects the end pins of the selected connections on exactly the device at devicePath. */
	public static int selectPinsAtDeviceWithConnections(Db db, DevicePath devicePath) {
		return selectConnectionPins(db, devicePath, true);
	}

	protected static int selectConnectionPins(Db db, DevicePath devicePath, boolean exact) {
		Selection sel = Selection.getCurrentSelectionForDb(db);
		int n = 0;
		for (Connection c : AUtil.linkedList(sel.get(Connection.class))) {
			for (HierPin hp : new HierPin[] { c.getPins().getFirst(), c.getPins().getSecond() }) {
				if (hp == null || hp.getDbObject() == null) {
					continue;
				}
				boolean match = exact ? AUtil.equals(devicePath, hp.getPath()) : devicePath.isStartOf(hp.getPath());
				if (match && sel.add(hp.getPath(), hp.getDbObject())) {
					n++;
				}
			}
		}
		return n;
	}

	/**
	 * Writes the current selection as a script of Selection.setSelected commands, which
	 * importSelection runs to select the same objects again.
	 */
	public static boolean exportSelection(String filePath) {
		Db db = com.velvevik.orbit.OrbitApp.getCurDb();
		if (db == null) {
			ALog.logError("There is no current database.");
			return false;
		}
		Selection sel = Selection.getCurrentSelectionForDb(db);
		try (PrintWriter out = new PrintWriter(new File(filePath), "UTF-8")) {
			int n = 0;
			for (HierInst<DbObject> hi : sel.getAllHierInsts()) {
				DbObject o = hi.getDbObject();
				DevicePath p = hi.getPath();
				out.printf("com.velvevik.acl.db.Selection.setSelected(\"%s\", \"%s\", %s, true);%n",
						escape(o.getDbClass().getName()), escape(o.getKeyStr()),
						p == null ? "null" : "\"" + escape(p.escapedString()) + "\"");
				n++;
			}
			ALog.logInfo("%d selected objects written to '%s'.", n, filePath);
			return true;
		} catch (IOException e) {
			ALog.logError(e, "Unable to write '%s'.", filePath);
			return false;
		}
	}

	/** Runs a selection script written by exportSelection. */
	public static boolean importSelection(String filePath) {
		try {
			Cp.source(filePath);
			return true;
		} catch (Exception e) {
			ALog.logError(e, "Unable to import the selection '%s'.", filePath);
			return false;
		}
	}

	protected static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
