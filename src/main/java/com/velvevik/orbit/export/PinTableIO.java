/*
 * Exports the IOPad pins under a die device path to a 14-column CSV table, and imports edited rows
 * back onto the same pins. Export gathers the IOPad descendant pins and sorts them. For each pin
 * it resolves the first connected bump, the bank (nearest PERSONALITY ancestor), the interface
 * net, the die net and the package net, then writes one row. Import skips leading blank and #
 * lines and takes the next line as the header. It then uses column 12 to find each pin and copies
 * columns 6 to 9 into four user fields. Pins move between the two as path/net/pin text, written by
 * formatHierPin and parsed by getHierPin.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;

public class PinTableIO
{
	/**
	 * Names of the pin instance fields that the export reads into columns 6 to 9 and the import
	 * writes back from those same columns.
	 */
	public static final String FLDNAME_CHIPPADFUNC = "ChipPadFunction";
	public static final String FLDNAME_USERMEMFUNC = "UserMemoryFunction";
	public static final String FLDNAME_USERDIFFFUNC = "UserDifferentialFunction";
	public static final String FLDNAME_NOTENUMBER = "NoteNumber";

	/**
	 * Returns false and logs an error when the path text does not resolve in db; otherwise returns
	 * the exporter's result.
	 */
	public static boolean exportCsv(Db db, String devicePath, String filePath)
	{
		DevicePath devPath = DevicePath.fromString(db, devicePath);
		if (devPath == null)
		{
			ALog.logError("Invalid device path '%s' specified to PinTableIO.exportCsv().", devicePath);
			return false;
		}

		Exporter exporter = new Exporter(filePath);
		return exporter.exportCsv(devPath);
	}

	/**
	 * Uses the same path check as exportCsv. The result tells whether the file could be opened and
	 * closed, not whether any row matched a pin.
	 */
	public static boolean importCsv(Db db, String devicePath, String filePath)
	{
		DevicePath devPath = DevicePath.fromString(db, devicePath);
		if (devPath == null)
		{
			ALog.logError("Invalid device path '%s' specified to PinTableIO.importCsv().", devicePath);
			return false;
		}

		Importer importer = new Importer(filePath);
		return importer.importCsv(devPath);
	}

	/**
	 * Holds one output file path; each exportCsv call opens it anew through FileWriter, which
	 * truncates existing content, and replaces mCsvOut.
	 */
	public static class Exporter
	{
		protected String mFilePath;

		protected CsvIo.CsvOut mCsvOut;

		public Exporter(String filePath)
		{
			mFilePath = filePath;
		}

		/**
		 * Returns false only when the file cannot be opened or closed; missing bumps, banks or
		 * nets give warnings and empty cells rather than failure.
		 */
		public boolean exportCsv(DevicePath devicePath)
		{
			FileWriter fw;
			try
			{
				fw = new FileWriter(mFilePath);
			}
			catch (IOException e)
			{
				ALog.logError(e, "Error opening output file '%s'.", mFilePath);
				return false;
			}

			mCsvOut = new CsvIo.CsvOut(fw);

			// Collect the IOPads within the die's device hierarchy
			LinkedList<DeviceTemplate.DescendantPin> ioPads = new LinkedList<>();
			for (DeviceTemplate.DescendantPin hpin : devicePath.getLast().getDescendantPins())
			{
				if (hpin.getPinTemplate().getType() == PinTemplate.Type.IOPAD)
					ioPads.add(hpin);
			}
			// Sorting fixes the row order by the pins' natural ordering instead of the order in
			// which the hierarchy yielded them.
			Collections.sort(ioPads);

			// Write the header
			mCsvOut.write(new String[] {
					"Bank Number", "Bump ID", "Bump X", "Bump Y", "Template Name",
					"OrbitIO Pin Net Name", "Chip Pad Function", "User Memory Function", "User Differential Function",
					"Note Number", "Die  Net Name", "Package Net Name", "IOPad", "Bump"});

			// Iterate over the IOPads
			Unit unit = Design.getUnit(devicePath.getDb());
			ALog.logInfo("Exporting %d IOPads...", ioPads.size());
			for (DeviceTemplate.DescendantPin ioPad : ioPads)
			{
				String strIoPad = PinTableIO.formatHierPin(ioPad);
				Net dieNet = ioPad.getTopMostNet();
				// Only a net owned by the die's own template is reported; if the topmost net
				// belongs to another template, the Die Net Name cell stays empty.
				if (dieNet.getDeviceTemplate() != devicePath.getDeviceTemplate())
				{
					ALog.logWarn("The net '%s' on IOPad '%s' is not mapped to the die device.", ioPad.getPinTemplate().getNet(), strIoPad);
					dieNet = null;
				}

				// Identify the associated Bump (the first one found is used)
				HierInst<PinTemplate> bump = null;
				// The first BUMPPAD pin connected to the IOPad's net is kept; on meeting a second
				// one the loop warns and stops, so later bumps are neither counted nor used.
				for (HierInst<PinTemplate> candidate : NetMap.getConnectedHierPins(ioPad.getDevicePath(), ioPad.getPinTemplate().getNet()))
				{
					if (candidate.getDbObject().getType() != PinTemplate.Type.BUMPPAD)
						continue;
					if (bump != null)
					{
						ALog.logWarn("The IOPad '%s' is connected to multiple Bumps.", strIoPad);
						break;
					}
					bump = candidate;
				}
				if (bump == null)
					ALog.logWarn("The IOPad '%s' is not connected to a Bump.", strIoPad);
				// The bump's local location is mapped through its hierarchy path's transform
				// before the design unit formats the X and Y cells.
				APoint2D bumpLoc = (bump == null) ? null
						: bump.getDbObject().getLoc().transform(bump.getPath().getTransform());

				// Identify the Bank this IOPad will be in (interface containing the macro which contains the path containing this pin)
				DevicePath macroDevice = ioPad.getDevicePath();
				// The bank is the nearest PERSONALITY ancestor of the pin's device path; the name
				// of that path's last element becomes the Bank Number cell.
				DevicePath interfaceDevice = ioPad.getDevicePath().anscestorOfType(DeviceTemplate.Type.PERSONALITY);
				if (interfaceDevice == null)
					ALog.logWarn("Unable to determine bank (interface) for IOPad '%s'.", strIoPad);

				// Identify the OrbitIO pin/net on the interface this IOPad exposes
				Net interfaceNet = (interfaceDevice == null) ? null
						: NetMap.getNetAt(ioPad.getPinTemplate().getNet(), ioPad.getDevicePath(), interfaceDevice.getDeviceTemplate());

				// Identify the associated Package Net
				Net packageNet = null;
				{
					// The package net is looked up along the full path from the top of devicePath
					// down to the pin, and is dropped unless it belongs to the lowest package
					// template; with no package on the path the cell is empty.
					DevicePath pkg = devicePath.pathToLowestPackage();
					if (pkg != null)
					{
						DevicePath fullPath = devicePath.addPath(ioPad.getDevicePath());
						packageNet = NetMap.getNetAt(ioPad.getPinTemplate().getNet(), fullPath, pkg.getDeviceTemplate());
						if (packageNet.getDeviceTemplate() != pkg.getDeviceTemplate())
							packageNet = null;
					}
				}

				// Extract useful fields from the objects where necessary
				String bankNumber = (interfaceDevice == null) ? "" : interfaceDevice.getLast().getName();
				String bumpId = (bump == null) ? "" : bump.getDbObject().getName(); // Bump ID
				String bumpX = ((bumpLoc == null) ? "" : unit.toUserStr(bumpLoc.getX())); // Bump X
				String bumpY = ((bumpLoc == null) ? "" : unit.toUserStr(bumpLoc.getY())); // Bump Y
				String templateName = macroDevice.getDeviceTemplate().getName(); // Template Name
				String oioPinNetName = ((interfaceNet == null) ? "" : interfaceNet.getName()); // OrbitIO Pin Net Name
				PinInstance pinInst = ioPad.getPinInstance();
				String chipPadFunc = pinInst.getStringValue(FLDNAME_CHIPPADFUNC); // Chip Pad Function
				String userMemoryFunc = pinInst.getStringValue(FLDNAME_USERMEMFUNC); // User Memory Function
				String userDifferentialFunc = pinInst.getStringValue(FLDNAME_USERDIFFFUNC); // User Differential Function
				String noteNumber = pinInst.getStringValue(FLDNAME_NOTENUMBER); // Note Number
				String dieNetName = ((dieNet == null) ? "" : dieNet.getName()); // Die Net Name
				String packageNetName = ((packageNet == null) ? "" : packageNet.getName());
				String strBump = formatHierPin(bump);

				// Column positions must match the Importer, which reads indexes 6 to 9 and 12; for
				// example, the IOPad text lands at index 12, after the die and package net names
				// at 10 and 11.
				mCsvOut.writeLine(bankNumber, bumpId, bumpX, bumpY, templateName, oioPinNetName, chipPadFunc,
						userMemoryFunc, userDifferentialFunc, noteNumber, dieNetName, packageNetName, strIoPad, strBump);
			}
			ALog.logInfo("Export complete.");

			try
			{
				// A close failure returns false even though every row has already been handed to
				// the writer.
				mCsvOut.close();
			}
			catch (IOException e)
			{
				ALog.logError(e, "Error closing output file.");
				return false;
			}

			return true;
		}
	}

	/**
	 * Produces the path/net/pin text that getHierPin splits apart again; a null pin gives an empty
	 * string, so a row without a bump gets an empty Bump cell.
	 */
	public static String formatHierPin(HierInst<PinTemplate> hp)
	{
		return (hp == null) ? ""
				: String.format("%s/%s/%s",
				hp.first,
				((PinTemplate) hp.second).getNet().getName(),
				((PinTemplate) hp.second).getName());
	}

	/**
	 * Parses path/net/pin text relative to context. At the first part that fails it logs an error
	 * and returns null, and the text needs at least two slashes.
	 */
	public static HierInst<PinTemplate> getHierPin(DevicePath context, String strPinPath)
	{
		// Decode the hierarchical net style representation of the pin (i.e.: <path>/<net>/<pinT>)
		String spec = "" + strPinPath;
		int finalSep = spec.lastIndexOf('/');
		// A trailing slash would leave an empty name, so it is rejected in the same way as a
		// missing slash.
		if (finalSep < 0 || finalSep == spec.length() - 1)
		{
			ALog.logError("Invalid pin specification '%s'.", strPinPath);
			return null;
		}
		// For example, a/b/VDD/P1: the last slash yields pin P1, the next one yields net VDD, and
		// the path a/b is left over.
		String pinTName = spec.substring(finalSep + 1);
		spec = spec.substring(0, finalSep);
		finalSep = spec.lastIndexOf('/');
		if (finalSep < 0 || finalSep == spec.length() - 1)
		{
			ALog.logError("Invalid pin specification '%s'.", strPinPath);
			return null;
		}
		String netName = spec.substring(finalSep + 1);
		String strPath = spec.substring(0, finalSep);

		// Decode the path
		DevicePath path = DevicePath.fromString(context.getDb(), strPath, context.getDeviceTemplate());
		if (path == null)
		{
			ALog.logError("The device path '%s' was not found while getting pin '%s'.", strPath, strPinPath);
			return null;
		}

		// Look up the net by name
		Net net = path.getDeviceTemplate().getNet(netName);
		if (net == null)
		{
			ALog.logError("The Net '%s' was not found while getting pin '%s'.", netName, strPinPath);
			return null;
		}

		// Look up the PinTemplate on the net by name
		PinTemplate pinT = net.getPinTemplate(pinTName);
		if (pinT == null)
		{
			ALog.logError("The PinTemplate '%s' was not found while getting pin '%s'.", pinTName, strPinPath);
			return null;
		}

		return HierInst.create(path, pinT);
	}

	/**
	 * Holds one input path; each importCsv call reopens it and assigns mCsvIn.
	 */
	public static class Importer
	{
		protected String mFilePath;

		protected CsvIo.CsvIn mCsvIn;

		public Importer(String filePath)
		{
			mFilePath = filePath;
		}

		public boolean importCsv(DevicePath devicePath)
		{
			FileReader fr;
			try
			{
				fr = new FileReader(mFilePath);
			}
			catch (IOException e)
			{
				ALog.logError(e, "Error opening input file '%s'.", mFilePath);
				return false;
			}

			mCsvIn = new CsvIo.CsvIn(fr);

			ALog.logInfo("Reading file...");

			// Read until we find the header line
			String[] line = mCsvIn.readLine();
			while (line != null)
			{
				// Skip blank lines and comment lines
				if (line.length == 1 && line[0].trim().length() == 0 || line.length > 0 && line[0].startsWith("#"))
				{
					line = mCsvIn.readLine();
					continue;
				}

				// Stop at the header line
				break;
			}

			// Apply data to each of the IOPads
			line = mCsvIn.readLine();
			while (line != null)
			{
				// Ignore blank lines
				if (line.length == 1 && line[0].trim().length() == 0)
				{
					line = mCsvIn.readLine();
					continue;
				}

				// We need at least the 13th column (index=12) which specifies the IOPad
				if (line.length < 13)
				{
					ALog.logWarn("No IOPad specified on line %d, the line is being igored.", mCsvIn.getCurLineNum());
					line = mCsvIn.readLine();
					continue;
				}

				String strIoPad = line[12].trim();
				HierInst<PinTemplate> hIoPadT = PinTableIO.getHierPin(devicePath, strIoPad);
				// A pin string that fails to parse has already been logged by getHierPin, and the
				// row is skipped without a further message.
				if (hIoPadT != null)
				{
					// The user fields are stored on the pin instance of this template within the
					// last device of the resolved path.
					PinInstance ioPad = PinInstance.getPinInstance(hIoPadT.getPath().getLast(), hIoPadT.getDbObject());
					updateUserField(ioPad, strIoPad, FLDNAME_CHIPPADFUNC, line[6].trim());
					updateUserField(ioPad, strIoPad, FLDNAME_USERMEMFUNC, line[7].trim());
					updateUserField(ioPad, strIoPad, FLDNAME_USERDIFFFUNC, line[8].trim());
					updateUserField(ioPad, strIoPad, FLDNAME_NOTENUMBER, line[9].trim());
				}

				line = mCsvIn.readLine();
			}

			ALog.logInfo("Import complete.");

			try
			{
				mCsvIn.close();
			}
			catch (IOException e)
			{
				ALog.logWarn(e, "Error closing input file.");
				// A close failure makes the whole import return false even though every field
				// update has already been applied.
				return false;
			}

			return true;
		}

		/**
		 * Returns true only when the field changed. An empty new value means unset, so clearing a
		 * cell removes the field rather than storing empty text; for example, a current value 'A'
		 * with new value '' becomes null, differs from 'A', and the field is unset.
		 */
		protected boolean updateUserField(DbObject dbo, String dboDesc, String fieldName, String newVal)
		{
			if (newVal != null && newVal.length() == 0)
				newVal = null;

			String curVal = dbo.getStringValue(fieldName);
			// Unchanged values return here, before any write or log.
			if (AUtil.equals(curVal, newVal))
				return false;

			if (newVal == null)
				dbo.unsetSoftValue(fieldName);
			else
				dbo.setValue(fieldName, newVal);

			// A null description suppresses the info log while the change is still applied.
			if (dboDesc != null)
				ALog.logInfo("Updated %s field %s from '%s' to '%s'.", dboDesc, fieldName, curVal, newVal);

			return true;
		}
	}
}
