/*
 * Exports a CSV table of the bump and wirebond pads found on registered device paths. Callers
 * register paths with addChildOfInterest, and generateCSV then collects one HierPort per port of
 * each matching pin. It writes a header whose number of device-name columns depends on the deepest
 * die/interposer nesting, then one row per port. All output goes through the shared mFileWriter,
 * which generateCSV opens and closes itself.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DevicePinMappingTable {
	
	protected DevicePath parent;
	/**
	 * Kept free of duplicates by addChildOfInterest; the order of insertion sets the order of rows
	 * in the CSV.
	 */
	protected List<DevicePath> interestingChildren = new ArrayList<DevicePath>();
	protected List<HierPort> interestingPort = new ArrayList<HierPort>();
	protected FileWriter mFileWriter;
	protected String mFileName;
	/**
	 * Largest count of DIE or INTERPOSER devices on any registered path; setInterestingPort only
	 * ever raises it.
	 */
	protected int mNumDeviceName;
	
	public DevicePinMappingTable(DevicePath devicePath) {
		parent = devicePath;
	}
	
	public void addChildOfInterest(DevicePath dp) {
		if (interestingChildren.contains(dp))
			return;
		interestingChildren.add(dp);
	}
	
	public void generateCSV(String fileName, boolean exportSeparateDeviceName) {
		mFileName = fileName;
		if (fileName == null)
			return;
		File file = new File(fileName);
		try {
			mFileWriter = new FileWriter(file);
		} catch (IOException e) {
			ALog.logError("Can not open %s", fileName);
			return;
		}
		// Must run before writeHeader, because the header width in separate-name mode depends on
		// mNumDeviceName.
		setInterestingPort();
		writeHeader(exportSeparateDeviceName);
		for (HierPort hPort: interestingPort) {
			DevicePath dp = hPort.first;
			PinInstance pin = hPort.getPin();
			// get group name, die name, pin name, padstack name, rotation, xcoord, ycoord, Ball Number, Ball Net Name
			// Group
			DevicePath groupPath = new DevicePath();
			DevicePath devicePath = new DevicePath();
			DevicePath rotPath = new DevicePath();
			// Splits the path by device type. For G1/D1/S1/D2/X, with G1 a group and D1 and D2
			// dies, groupPath is G1 and devicePath is D1/D2. rotPath is emptied at each die or
			// interposer, so it keeps only X, the devices below the innermost one.
			for (Device d: dp) {
				DeviceTemplate.Type type = d.getDeviceType();
				rotPath.add(d);
				if (type == DeviceTemplate.Type.GROUP)
					groupPath.add(d);
				else if (type == DeviceTemplate.Type.DIE || type == DeviceTemplate.Type.INTERPOSER) {
					devicePath.add(d);
					rotPath.clear();
				}
			}
			// Removes only the first "/" so the path does not start with a separator in its cell.
			writeCSV(groupPath.getString().replaceFirst("/", "") + ",");
			// Device Path
			if (!exportSeparateDeviceName) {
				writeCSV(devicePath.getString().replaceFirst("/", "") + ",");
			} else {
				// Pads with empty cells up to mNumDeviceName so that every row lines up with the
				// "Device Name i" header columns.
				for (int i = 0; i != mNumDeviceName; i++) {
					if (i < devicePath.size())
						writeCSV(devicePath.get(i).getName() + ",");
					else
						writeCSV(",");
				}
			}
			// Device Pin
			if (pin.getDeviceTemplate().getType() != DeviceTemplate.Type.BUMP)
				writeCSV(pin.getName() + ",");
			else 
				writeCSV(pin.getDevice().getName() + ",");
			// Padstack Name
			PadTemplate padT = pin.getPadTemplate();
			writeCSV(padT.getName() + ",");
			// Rotation
			float rotation = ((PortTemplate)hPort.second).getAggregateRotate(rotPath);
			writeCSV(rotation + ",");
			// World Coordinate 
			APoint2D loc = pin.getWorldLoc(dp);
			// Commas are removed from the unit string so that a grouped number cannot split into
			// extra CSV cells.
			String xCoord = OrbitIO.getCurView().getUnit().toUserStr(loc.getX()).replace(",", "");
			String yCoord = OrbitIO.getCurView().getUnit().toUserStr(loc.getY()).replace(",", "");
			writeCSV(xCoord + ",");
			writeCSV(yCoord + ",");
			// Ball Number
			HierInst<Net> hierNet = NetMap.getTop(dp, pin.getNet());
			Net n = hierNet.getDbObject();
			Device d = hierNet.getPath().getDevice();
			// All ballpad pin names on the topmost net go into one cell, separated by spaces and
			// in alphanumeric name order.
			n.getPinInstances(d).stream().sorted(ALPHA_NUMERIC_ORDER).forEach(p -> {
				if (p.getType() == PinTemplate.Type.BALLPAD)
					writeCSV(p.getName() + " " );
			});
			writeCSV(",");
			// Ball Net Name
			if (n.getDeviceTemplate().getType() == DeviceTemplate.Type.PACKAGE)
				writeCSV(n.getName());
			// Each row ends with an extra ", " before the newline.
			writeCSV(", \n");
		}
		try {
			mFileWriter.close();
		} catch (IOException e) {
			ALog.logError("Can not close file %s.", fileName);
			// On a close failure the export-success message is not logged.
			return;
		}
		ALog.logInfo("Export Device Pin Mapping table to %s.", fileName);
	}
	
	private void writeHeader(boolean exportSeparateDeviceName) {
		ArrayList<String> mHeader = new ArrayList<String>();
		mHeader.add("Group Name");
		if (!exportSeparateDeviceName)
			mHeader.add("Device Name");
		else {
			for (int i = 1; i <= mNumDeviceName; i++) {
				mHeader.add("Device Name " + i);
			}
		}
		mHeader.add("Pin Number");
		mHeader.add("Padstack");
		mHeader.add("Rotation");
		mHeader.add("X COORD");
		mHeader.add("Y COORD");
		mHeader.add("Ball Number");
		mHeader.add("Ball Net Name");
		for (String header: mHeader) {
			writeCSV(header + ",");
		}
		writeCSV("\n");
	}
		
	private void setInterestingPort() {
		for (DevicePath dp: interestingChildren) {
			Device device = dp.getLast();
			device.getPins().stream().filter(pin -> (pin.getPinTemplate().getType() == PinTemplate.Type.BUMPPAD
					|| pin.getPinTemplate().getType() == PinTemplate.Type.WIREBONDPAD)).sorted(ALPHA_NUMERIC_ORDER).forEach(pin -> {
				int count = 0;
				for (Device d: dp) {
					DeviceTemplate.Type type = d.getDeviceType();
					if (type == DeviceTemplate.Type.DIE || type == DeviceTemplate.Type.INTERPOSER)
						count++;
				}
				// Keeps the maximum nesting depth over all paths, so the header has room for the
				// deepest one.
				mNumDeviceName = count > mNumDeviceName ? count : mNumDeviceName;
				pin.getPinTemplate().getPortTemplates().stream().forEach(port -> interestingPort.add(new HierPort(dp, port)));
			});
		}
	}
	
	protected void writeCSV(String s) {
		try {
			mFileWriter.write(s);
		} catch (IOException e) {
			// Write errors are only logged, so the export continues with later cells.
			ALog.logError("Can not write to %s.", mFileName);
		}
	}
	
	/**
	 * Orders pins by name using the library's alphanumeric comparator.
	 */
	private static final Comparator<PinInstance> ALPHA_NUMERIC_ORDER = (PinInstance p1, PinInstance p2) -> {
		AAlphaNumComp c = AAlphaNumComp.get();
		return c.compare(p1.getName(), p2.getName());
	};
}
