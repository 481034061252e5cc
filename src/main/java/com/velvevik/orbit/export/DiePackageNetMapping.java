/*
 * Carries net assignments between a die and the package above it through a CSV of current and new
 * names. exportCSV walks every descendant of the die path, collects each distinct die-level net
 * reached from a bump pin together with the names of the devices containing those pins, and writes
 * one line per net: die net, blank, package net or NC, blank, interface names. importCSV reads
 * that layout back. A filled-in new die name renames the die net, or merges it when the name
 * already exists. A filled-in new package name either creates and maps a package net when the
 * current one is NC, or renames or merges the package net. Edits run as Cp.exec scripts with names
 * escaped by scriptString; mapping calls NetMap directly.
 */
package com.velvevik.orbit.export;

import au.com.bytecode.opencsv.CSVReader;

import com.velvevik.acl.AHashCollection;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DiePackageNetMapping {

	/**
	* Import the specified CSV into the design using NetMap
	*/		
	public static void importCSV(String diePathString, String filePath) throws FileNotFoundException {
		// Returns silently when no database is open.
		Db db = OrbitIO.getCurDb();
		if (db == null) { return; }
		DevicePath diePath = DevicePath.fromString(db, diePathString);
		// An empty path is rejected because the package template is taken from the path's parent.
		if ((diePath == null) || diePath.isEmpty()) {
			ALog.logError("The specified top device path '%s' is invalid.", diePath);
			return;
		}
		FileReader fr = new FileReader(filePath);

		try (CSVReader reader = new CSVReader(fr)) {
			ALog.logInfo("Importing net assignments from '%s'.", filePath);

			DeviceTemplate dieTemplate = diePath.getDeviceTemplate();
			DeviceTemplate packageTemplate = diePath.getParent().getDeviceTemplate();
			String[] fields;
			int lineNo = 0;	
			while((fields = reader.readNext()) != null	) {
				String msgCtx;
				// Blank records are skipped but still counted, so lineNo is the zero-based record
				// index used in warnings.
				if ((fields.length == 0) || ((fields.length == 1) && (fields[0].trim().length() == 0))) { lineNo += 1; continue; }

				msgCtx = String.format("line %d", lineNo);
				String dieCur = get(fields, 0);
				// Skips rows whose first cell starts with '#', such as the two header lines
				// exportCSV writes.
				if ((dieCur == null) || dieCur.startsWith("#")) { lineNo += 1; continue; }
				String dieNew = get(fields, 1);
				String packageCur = get(fields, 2);
				String packageNew = get(fields, 3);

				if ((dieNew != null) && !dieNew.isEmpty() && !dieCur.equals(dieNew)) {
					Net curDieNet = dieTemplate.getNet(dieCur);
					if (curDieNet == null) {
						ALog.logWarn(msgCtx + " There is no net on the die called " + dieCur);
						lineNo += 1;
						continue;
					} else {
						boolean renamed = true;
						// If the new name is free the net is renamed; otherwise its contents move
						// into the existing net. For example, row "A, B" renames A to B, or merges
						// A into B when B already exists.
						if (dieTemplate.getNet(dieNew) == null) {
							// The net is addressed by its key string; scriptString escapes the
							// name so it stays inside the quoted script literal.
							Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").setName(\"%s\")", curDieNet.getKeyStr(), scriptString(dieNew));
							if (renamed) { ALog.logInfo("Net '%s' renamed into Net '%s' on die.", dieCur, dieNew); }
						} else {
							Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").moveContents(\"%s\", true)", curDieNet.getKeyStr(), scriptString(dieNew));
							if (renamed) { ALog.logInfo("Net '%s' merged into Net '%s' on die.", dieCur, dieNew); }
						}
					}
				}
				if ((packageNew != null) && !packageNew.isEmpty() && (packageCur !=null) && !packageCur.equals(packageNew)) {
					// NC is what exportCSV writes for a die net with no package net, so this
					// branch makes the package net if needed and then maps the die net up to it.
					if (packageCur.equals("NC")) {
						if (packageTemplate.getNet(packageNew) == null) {
							Cp.exec("curDb().getByKeyStr(DeviceTemplate.class, \"%s\").createNet(\"%s\")", packageTemplate.getKeyStr(), scriptString(packageNew));
						}
						// This row's die change has already been applied, so the die net is looked
						// up under its new name.
						if ((dieNew != null) && !dieNew.isEmpty() && !dieCur.equals(dieNew)) {
							dieCur = dieNew;
						}		
						Net curDieNet = dieTemplate.getNet(dieCur);
						if (curDieNet != null) {
							NetMap.mapThroughPath(diePath, curDieNet, packageNew);
							ALog.logInfo("Mapping net "+dieCur+" to the package on net "+packageNew);
						} else {
							ALog.logWarn("Attempting to connect net "+dieCur+" to the package. But it does not exist on the die");
						}
					} else {
						Net curPackageNet = packageTemplate.getNet(packageCur);
						if (curPackageNet == null) {
							ALog.logWarn(msgCtx + " There is no net on the package called " + packageCur);
						} else {
							boolean renamed = true;
							if (packageTemplate.getNet(packageNew) == null) {
								Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").setName(\"%s\")", curPackageNet.getKeyStr(), scriptString(packageNew));
								if (renamed) { ALog.logInfo("Net '%s' renamed into Net '%s'. on the Package", packageCur, packageNew); }
							} else {
								Cp.exec("curDb().getByKeyStr(Net.class, \"%s\").moveContents(\"%s\", true)", curPackageNet.getKeyStr(), scriptString(packageNew));
								if (renamed) { ALog.logInfo("Net '%s' merged into Net '%s'. on the Package", packageCur, packageNew); }
							}
						}
					}
				}	
				lineNo += 1;
			} // while
		}
		catch (IOException e) {
			// Reading stops at the first I/O error; changes from earlier rows remain.
			ALog.flogError("Error when reading the csv file '%s'", filePath);
		}
	}
	
	/**
	 * @return True if this pin is a bump.
	 */
	protected static boolean pinABump(PinInstance pin) {
		// True when the pin's template is a bump pad, or when the template owning that pin
		// template is of COVER or BUMP type.
		PinTemplate pt = pin.getPinTemplate();
		DeviceTemplate dt = pt.getDeviceTemplate();
		return (pin.getPinTemplate().getType().equals(PinTemplate.Type.BUMPPAD)
				|| dt.getType().equals(DeviceTemplate.Type.COVER)
				|| dt.getType().equals(DeviceTemplate.Type.BUMP));
	}
	
	
	public static void exportCSV(String diePathString, String filePath) throws FileNotFoundException {
		Db db = OrbitIO.getCurDb();
		if (db == null) { return; }
		DevicePath diePath = DevicePath.fromString(db, diePathString);
		if ((diePath == null) || diePath.isEmpty()) {
			ALog.logError("The specified top device path '%s' is invalid.", diePath);
			return;
		}
		// Creates or truncates the target file; both header lines start with '#', so importCSV
		// skips them.
		PrintStream out = new PrintStream(filePath);
		
		//Hard code header
		String header = "#" + diePath.toString();
		out.println(header);		
		String columns = "#Die Bump Current, Die Bump New, Package Ball Current, Package Ball New, Interfaces";
		out.println(columns);
		
		List<Net> nets = new LinkedList<Net>();
		AHashCollection<Net, String> netToInterfaceNames = new AHashCollection<Net,String>();
		//Traverse through path at the leaf level
		for (DevicePath child : diePath.getDescendants()) {
			// For each pin
			for (PinInstance pin : child.getLast().getPins()) {
				// Only deal with the bumps
				if (!pinABump(pin)) { continue; }
				// Get the path below the die (the die may sit in a package)
				DevicePath pathToDie = child.getRelativePath(diePath.getDeviceTemplate());
				// Get the net at the die level
				Net n = NetMap.getTopmostNet(pin.getNet(), pathToDie);
				// Add the net to the list
				if (!nets.contains(n)) {
					// If this net is on the wrong die (Package miss matches Die)
					if (!n.getDeviceTemplate().equals(diePath.getDeviceTemplate())) {
						// A net whose template is not the die's is logged and the pin skipped, so
						// no interface is recorded for it either.
						ALog.logInfo("Net " + n.getName() + " is on a bump but not on the die");
						continue;
					}
					nets.add(n);
				}
				if (n.getName().equals("VSS")) {
					ALog.logInfo("");
				}
				// The interface is the last device of the child's parent path, the device that
				// contains the pin's device.
				String interfaceName = child.getParent().getLast().getName();
				// Linear scan keeps each interface name once per net.
				boolean found = false;
				for (String currentInterfaceName: netToInterfaceNames.getCollection(n)) {
					if (currentInterfaceName.equals(interfaceName)) {
						found = true;
						break;
					}
				}
				if (!found) {
					netToInterfaceNames.add(n, interfaceName);
				}
			}
		}
		
		// Sorted by Net's natural ordering so output order does not depend on traversal order.
		Collections.sort(nets);
		int netCount = 0;
		for (Net net : nets) {
			// A null parent net means no package net is connected, written as NC.
			Net parentNet = NetMap.getParentNet(diePath.getLast(), net);
			// A net A with package net P and interfaces I1, I2 gives "A, ,P, ,<I1> <I2> ". The
			// blank new-name cells trim to null in importCSV, so reimporting an unedited export
			// changes nothing.
			String line = net.getName()+", ,";
			if (parentNet != null) {
				line = line + parentNet.getName()+", ,";
			} else {
				line = line + "NC, ,";
			}
			for (String interfaceName : (LinkedList<String>) (LinkedList) netToInterfaceNames.get(net)) {
				line = line + "<"+interfaceName+"> ";
			}
			out.println(line);
			netCount += 1;
		}
		ALog.logInfo(netCount+" net written to "+filePath);
		out.close();
	}
	
	/**
	 * Escapes backslash, double quote, CR and LF; for example a"b becomes a\"b.
	 */
	private static String scriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns null for a missing column or a cell that is blank after trimming; otherwise the
	 * trimmed text, so " x " gives "x".
	 */
	private static String get(String[] line, int column) {
		if (column >= line.length) { return null; }
		String s = line[column];
		s = s.trim();
		if (s.length() == 0) { s = null; }
		return s;
	}
}
