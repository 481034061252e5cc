package com.velvevik.orbit.verilog;

import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.HashMap;

// This class is used to read specific information (about modules and pins)
// from the call tree once trace has had an opportunity to parse module, pin and line
// numbers into the call tree.

public class CallTreeProbeNetSetter implements CallTreeProbe {

	/**
	 * Records the first path by which each device was reached. Reaching the same device by another
	 * path is reported in ividp, and the net is not mapped again.
	 */
	HashMap<Device, String> mDevice2LogicalPath = new HashMap<>();

	protected DevicePath mParentPath;
	
	static CallTreeProbeNetSetter ASingleton;
	
	public CallTreeProbeNetSetter(DevicePath parentPath) {
		mParentPath = parentPath;
		
	}
	
	public static CallTreeProbeNetSetter getSingleton() {
		return ASingleton;
	}

	// -----------------------------------
	ArrayList<LogicalCorrelationDescription> ivnd = new ArrayList<>();
	ArrayList<LogicalCorrelationDescription> ivhnd = new ArrayList<>();
	ArrayList<LogicalCorrelationDescription> nvid = new ArrayList<>();
	ArrayList<LogicalCorrelationDescription> ivid = new ArrayList<>();
	ArrayList<LogicalCorrelationDescription> ividp = new ArrayList<>();

	protected boolean mSynMissing = false;

	// ---------------------
	public void begin(boolean synMissing) {
		mSynMissing = synMissing;
		// Registers this probe for getSingleton. The singleton is null until begin is first
		// called, and afterwards it is the last probe begun.
		ASingleton = this;
	}

	// ---------------------
	// Called after all the instances in all templates have been processed by
	// trace
	public void finish() {
		DevicePath dp;

		// For all devices under the design device
		// - means that no verilog module matched it.
		for (DevicePath dpit : OrbitIO.getCurDesign().getDescendantDevices()) {
			dp = dpit;
			Device device = dp.getLast(); // Get the device
			// Make sure that the instance is in the mapset
			if (!mDevice2LogicalPath.containsKey(device)) {
				LogicalCorrelationDescription cd = new LogicalCorrelationDescription();
				cd.name = device.getName();
				cd.setDescription(dp.toString());
				cd.setType(LogicalCorrelationDescription.Type.NVID);
			
				nvid.add(cd);
			}
		}
	}

	// -------------------------------------------
	// ----------------------- This is called by the CallTree trace.
	@Override
	public void visit(Object o, String nodeName, String portName, String netName, String path, boolean leaf) {
		// Casting null is allowed, so the null check below still catches the case with no device.
		Device device = (Device) o;
		if (o == null) { 
			// No device instance to associate with the call tree node.
			// Glean info:
			// Module name, location in file.
			LogicalCorrelationDescription cd = new LogicalCorrelationDescription();
			cd.name = nodeName;
			cd.description = nodeName + " " + portName + " " + path + " " + netName;
			if (leaf) { // Last node in the chain
				// ivnd keeps one entry per node name, and later duplicates are dropped.
				if (contains(ivnd,nodeName)) {
					return;
				}
				cd.setType(LogicalCorrelationDescription.Type.IVND);
				ivnd.add(cd);
			} else {
				// Once the list holds more than 1000 entries, new ones are dropped, so it stops at
				// 1001.
				if (ivhnd.size() > 1000)
					return;
				if(contains(ivhnd,nodeName)) return;
				cd.setType(LogicalCorrelationDescription.Type.IVHND);
				ivhnd.add(cd);
			}

			return;
		}

		// Keep track of all devices traversed, so one can find which devices
		// didn't get mapped to verilog.
		if (mDevice2LogicalPath.containsKey(device) && !mDevice2LogicalPath.get(device).equals(path)) {
			// Already seen under another path
			LogicalCorrelationDescription cd = find(ividp,device.getName());
			if (cd != null) {
				cd.setDescription(cd.getDescription()+"<br>"+path + " " + netName);
			} else {
				cd = new LogicalCorrelationDescription();
				cd.name = device.getName();
				cd.description = "found multiple instances <br>" +path + " " + netName;
				cd.setType(LogicalCorrelationDescription.Type.IVIDP);
				ividp.add(cd);
			}
			return;
		}
		mDevice2LogicalPath.put(device, path);

		// Map the netName onto the device (from CallTree)
		DeviceTemplate dt = device.getTemplate();
		PinTemplate dtp = dt.getPinByName(portName);
		if (dtp == null) {
			// Devices with a PERSONALITY template are skipped silently when the pin is missing,
			// instead of being reported.
			if(device.getTemplate().getType()==DeviceTemplate.Type.PERSONALITY)
				return;
			LogicalCorrelationDescription cd = new LogicalCorrelationDescription();
			cd.name = device.getName();
			cd.description = "Can't find pin " + portName+" on device "+device.getADevicePath();
			cd.setType(LogicalCorrelationDescription.Type.IVIDP);
			ividp.add(cd);
			return;
		}
		PinInstance port = device.getAssociatedPinInstance(dtp);
		if (port == null) {
			if(device.getTemplate().getType()==DeviceTemplate.Type.PERSONALITY)
				return;
			LogicalCorrelationDescription cd = new LogicalCorrelationDescription();
			cd.name = device.getName();
			cd.description = "Cant find pin " + portName+" on device "+device.getADevicePath();
			cd.setType(LogicalCorrelationDescription.Type.IVIDP);
			ividp.add(cd);
			return;
		}
		DevicePath apath = device.getADevicePath();
		// The net is mapped along the device's path first, and only then is the pin marked as set
		// from Verilog.
		NetMap.mapThroughPath(apath, port.getNet(), netName);
		port.setNetSetterType(PinInstance.NetSetterType.VERILOG);

		// One ivid entry is added per mapped pin, named by the net.
		LogicalCorrelationDescription cd = new LogicalCorrelationDescription();
		cd.name = netName;
		cd.description = "<br>" + path + " " + portName;
		ivid.add(cd);
		cd.setType(LogicalCorrelationDescription.Type.IVID);

	}

	public ArrayList<LogicalCorrelationDescription> getIvid() {
		return ivid;
	}

	public ArrayList<LogicalCorrelationDescription> getIvidp() {
		return ividp;
	}

	public ArrayList<LogicalCorrelationDescription> getIvnd() {
		return ivnd;
	}

	public ArrayList<LogicalCorrelationDescription> getIvhnd() {
		return ivhnd;
	}

	public ArrayList<LogicalCorrelationDescription> getNvid() {
		return nvid;
	}

	protected LogicalCorrelationDescription find(ArrayList<LogicalCorrelationDescription> list, String name) {
		for (LogicalCorrelationDescription vcd : list) {
			if (vcd.getName().equals(name)) {
				return vcd;
			}
		}
		return null;
	}

	protected boolean contains(ArrayList<LogicalCorrelationDescription> list, String name) {
		if(find(list,name)!=null)
			return true;
		return false;
	}

}
