/*
 * Reads CSV rows that each name a device path, a net in that device's template, an optional parent
 * net, an optional top device path and top net, and a list of pin names. Each row assigns the
 * listed pins to the net and then maps the net up the hierarchy. importCsv drives each row.
 * parsePorts resolves pin names, processParentNet maps the net to a net of the containing
 * template, and processTopNet maps from a device path up to a net of the top device. The two
 * static flags are shared by every import and decide whether a missing parent or top net is
 * created or that mapping is skipped with an error. A faulty row is logged and skipped; it does
 * not stop the import.
 */
package com.velvevik.orbit.export;

import au.com.bytecode.opencsv.CSVReader;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The NetMapImport class is responsible for importing
 * net maps from a CSV file.
 * 
 */
public class NetMapImport {
	/**
	 * Static, so a setting stays in force for all later imports until changed.
	 */
	protected static boolean mAutoCreateParentNets = false;
	protected static boolean mAutoCreateTopNets = false;

	/**
	 * Indicates whether the importer shall automatically create
	 * a parent net if it does not exist.
	 * If mAutoCreateParentNets is false and the parent net does
	 * not exist, no map is created and an error is logged.
	 * @param b true to create missing parent nets
	 */
	public static void setAutoCreateParentNets(boolean b) {
		mAutoCreateParentNets = b;
	}
	
	/**
	 * Indicates whether the importer shall automatically create
	 * a top net if it does not exist.
	 * If mAutoCreateTopNets is false and the top net does
	 * not exist, no map is created and an error is logged.
	 * @param b true to create missing top nets
	 */	
	public static void setAutoCreateTopNets(boolean b) {
		mAutoCreateTopNets = b;
	}

	/**
	 * Writes into the database that OrbitIO reports as current. Columns are: 0 device path, 1 net,
	 * 2 parent net, 3 top device path, 4 top net, 5 pins.
	 */
	public static void importCsv(String filePath) throws IOException {
		Db db = OrbitIO.getCurDb();
		FileReader fr = new FileReader(filePath);

		try (CSVReader reader = new CSVReader(fr)) {

			ALog.logInfo("Importing net assignments from '%s'.",
					filePath);
			
			String[] line;

			for (int lineNumber = 0; (line = reader.readNext()) != null; lineNumber++) {
	
				if (line.length == 0
						|| (line.length == 1 && line[0].trim().length() == 0)) {
					// Ignore empty lines.
					continue;
				}
	
				String msgCtx = String.format("line %d", lineNumber);
				
				// get trims cells and turns blank cells into null, so a whitespace-only first cell
				// counts as missing.
				String devicePath = get(line, 0);
	
				if (devicePath == null) {
					ALog.flogError("No DevicePath specified, %s is being ignored.",
							msgCtx);
					continue;
				}
	
				if (devicePath.startsWith("#")) { // Comment
					continue;
				}
	
				String netName = get(line, 1);
				String parentNetName = get(line, 2);
				String topDevicePath = get(line, 3);
				String topNetName = get(line, 4);
				String portNames = get(line, 5);
	
				DevicePath refDevPath = DevicePath.fromString(db, devicePath);
				if (refDevPath == null) {
					ALog.flogError("Invalid DevicePath '%s', %s is being ignored.",
							devicePath, msgCtx);
					continue;
				}
	
				Device refDev = refDevPath.getLast();
				if (refDev == null) {
					ALog.flogError("'%s' does not specify a device, %s is being ignored.",
							devicePath, msgCtx);
					continue;
				}
				DeviceTemplate refDt = refDev.getTemplate();
	
				// Unknown pin names are logged and dropped, so ports may hold fewer entries than
				// the column lists.
				List<PinTemplate> ports = parsePorts(refDev, portNames, msgCtx);
	
				Net refNet = null;
				
				// A net name that the template lacks is always created, unlike parent and top
				// nets, which depend on the auto-create flags.
				if (netName != null) {
					refNet = refDt.getNet(netName);
					if (refNet == null) {
						refNet = refDt.createNet(netName);
					}
				} else {
					if (ports.isEmpty()) {
						ALog.flogError("No net or pin specified in %s, the line is being ignored.",
								msgCtx);							
						continue;
					} else {
						// With no net name, the net already attached to the first listed pin is
						// used. For example, in the row "U1,,,,,A B" pin B is moved onto A's net.
						refNet = ports.get(0).getNet();
					}
				}
	
				for (PinTemplate port : ports) {
					port.setNet(refNet);
				}
	
				// If the parent mapping succeeds, the top mapping starts one level up from the
				// parent net. Otherwise it starts from this device's own net.
				Net parentNet = processParentNet(
					refDev, refNet, parentNetName, msgCtx);
				if (parentNet != null) {
					processTopNet(refDevPath.getParent(),
						parentNet, topDevicePath, topNetName, msgCtx);
				} else {
					processTopNet(refDevPath, refNet, 
						topDevicePath, topNetName, msgCtx);						
				}
			}
		}
	}

	protected static Net processParentNet(Device refDev, Net refNet,
			String parentNetName, String msgCtx) {
		DeviceTemplate parentDt = refDev.getParent();

		// A blank parent name means no parent mapping; returning null sends the top mapping
		// through refNet instead.
		if (parentNetName == null || parentNetName.length() == 0) {
			return null;
		}
		
		if (parentDt == null) {
			ALog.flogError("Device '%s' does not have a parent, "
				+ "parent net '%s' is being ignored in %s.",
				refDev.getName(), parentNetName, msgCtx);
			return null;
		}
		
		Net parentNet = parentDt.getNet(parentNetName);
		if (parentNet == null) {
			if (!mAutoCreateParentNets) {
				ALog.flogError("Device '%s' parent does not have a net '%s',"
					+ " the parent net is being ignored in %s.",
					refDev.getName(), parentNetName, msgCtx);
				return null;
			}
			parentNet = parentDt.createNet(parentNetName);
		}

		// On failure the parent net may already have been created, but null is returned, so the
		// top mapping starts from refNet.
		if (!NetMap.mapChildNet(refDev, refNet, parentNet)) {
			ALog.flogError("Creating the parent net map failed %s.", msgCtx);
			return null;
		}

		return parentNet;
	}

	protected static void processTopNet(DevicePath refDevPath, 
		Net refNet, String topDevicePath, String topNetName, String msgCtx) {
		
		// Top mapping needs both columns; a row with only one of them silently skips it.
		if (topDevicePath == null || topDevicePath.length() == 0
		|| topNetName == null || topNetName.length() == 0) {
			return;
		}

		DevicePath topPath = DevicePath.fromString(refNet.getDb(), topDevicePath);
		if (topPath == null) {
			ALog.flogError("The top device path '%s' specified in %s is invalid, "
				+ "no mapping to"
				+ "the top net will be done.",
				topDevicePath, msgCtx);
			return;
		}
		
		DeviceTemplate topDt = topPath.getDeviceTemplate();
		if (topDt == null) {
			ALog.flogError("Unable to get the top device tempate "
				+ "for '%s' specified in %s, "
				+ "no mapping to the top net will be done.",
				topDevicePath, msgCtx);
			// With assertions enabled this throws AssertionError; otherwise the error is logged
			// and the mapping skipped.
			assert false;
			return;
		}

		Net topNet = topDt.getNet(topNetName);
		
		if (topNet == null) {
			if (!mAutoCreateTopNets) {
				ALog.flogError("The device '%s' does not have a net '%s' "
					+ "as specified in %s, "
					+ "no mapping to the top net will be done.",
					topDevicePath, topNetName, msgCtx);
				return;				
			}
			// Created only in the template of the top device path, never in intermediate
			// templates.
			topNet = topDt.createNet(topNetName);
		}

		NetMap.mapUpTo(refDevPath, refNet, topNet);
	}

	/**
	 * Splits on single whitespace characters and keeps the list order and any duplicates. Names
	 * are looked up in the device's template, so the result holds pin templates, not pin
	 * instances.
	 */
	public static List<PinTemplate> parsePorts(Device device, 
		String portList, String msgCtx) {
		
		List<PinTemplate> ports = new LinkedList<>();
		
		if (portList == null || portList.isEmpty()) {
			return ports;
		}
		DeviceTemplate dt = device.getTemplate();
		
		for (String p : portList.split("\\s")) {
			p = p.trim();
			PinTemplate dtp = dt.getPinByName(p);
			if (dtp == null) {
				ALog.flogError("'%s' does not specify a valid pin on device '%s' in %s, "
					+ "it is being ignored.",
					p, device.getName(), msgCtx);
				continue;
			}
			ports.add(dtp);
		}
		
		return ports;
	}

	/**
	 * Returns the trimmed cell, or null when the column is past the end of the row or the cell is
	 * blank. For example, get(["U1", " "], 1) and get(["U1"], 3) both return null.
	 */
	public static String get(String[] line, int column) {
		if (column >= line.length) {
			return null;
		}
		String s = line[column];
		s = s.trim();
		if (s.length() == 0) {
			s = null;
		}
		return s;
	}

	/**
	 * Only static use is intended; there is no per-import state.
	 */
	private NetMapImport() {
	}
}
