package com.velvevik.orbit.iov;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

public class IOConnectionUtil {

	/**
	 * Get the OVERLAY (cover cell) instance that occlude the specified IO Cell instance
	 * @param ioCellPath
	 * 			Path of an instance of an IO device
	 * @return
	 * 			Path of the cover cell instance or null if not found
	 */
	public static DevicePath getCoverCellForIOCell(DevicePath ioCellPath)
	{
		DevicePath interfacePath = ioCellPath.getParent() ;
		// A path with no parent has no interface level to search, so there is no cover cell.
		if (interfacePath == null)
			return null ;

		// Get the center of the IO cell
		ARect ioRect = ioCellPath.getBB() ;
		APoint2D ioCenter = ioRect.center() ;
		DevicePath coverPath = null ;
		for (DevicePath candidatePath : interfacePath.getDescendants())
		{
			Device candidate = candidatePath.getLast() ;
			if (candidate.getIsOverlay())
			{
				ARect coverRect = candidatePath.getBB() ;
				if (coverRect.contains(ioCenter))
				{
					if (coverPath == null)
						coverPath = candidatePath ;
					else
						ALog.logWarn("More than on cover cell occludes " + ioCellPath.toString());
				}
			}
		}
		return coverPath ;
	}
	
	public static DevicePath getCoverCellForIOCell(String ioCellPathString)
	{
		DevicePath ioCellPath = DevicePath.fromString(OrbitIO.getCurDb(), ioCellPathString) ;
		if (ioCellPath == null) 
			return null ;
		DevicePath ret = getCoverCellForIOCell(ioCellPath);
		if (ret != null)
			ALog.logInfo(ret.getString());
		return ret ;
	} 
	
	/**
	 * A null db falls back to the current database.
	 */
	public static void mapIOPinsToCoverCell(Db db, String startPath) {
		if (db == null) {
			db = OrbitIO.getCurDb();
		}
		DevicePath path = DevicePath.fromString(db, startPath);
		mapIOPinsToCoverCell(path);
	}
	
	
	public static void mapIOPinsToCoverCell(DevicePath startPath) {
		if (startPath == null || startPath.isEmpty()) {
			ALog.logError("A startPath Device must be specified.");
			return;
		}
		// Find our parent die.
		DevicePath diePath = startPath ;
		// Walk up from the start path until a DIE template is reached. An empty path means no die
		// was found above the start path.
		while (!diePath.isEmpty() && diePath.getDeviceTemplate().getType() != DeviceTemplate.Type.DIE)
		{
			diePath = diePath.getParent() ;
		}
		if (diePath.isEmpty()) {
			ALog.logWarn("Did not find Die device in specified starting path '%s', will map Nets to starting path.", startPath.toString());
			diePath = startPath;			
		}
		
		Device curDevice ;
		DevicePath relPathToDie , curPath ;
		PinTemplate curPinTempl ;
		// The cover cell is looked up once per device, on its first IOPAD pin. If none is found,
		// the break skips every remaining pin of that device.
		for (DevicePath dp : startPath.getDescendants())
		{
			curPath = dp ;
			// Path from the current device path to the die level
			relPathToDie = curPath.getRelativePath(diePath.getDeviceTemplate());
			curDevice = curPath.getDevice() ;
			DevicePath coverPath = null;
			Device coverDev = null;
			DevicePath relPathCoverToDie = null;
			for (PinInstance curPin : curDevice.getPins())
			{
				curPinTempl = curPin.getPinTemplate() ;
				if (curPinTempl.getType() != PinTemplate.Type.IOPAD)
					continue ;
				// There is at least one IOPAD pin instance, find the cover cell device once
				if (coverPath == null)
				{
					coverPath = IOConnectionUtil.getCoverCellForIOCell(curPath) ;
					if (coverPath == null)
					{
						// Did not find a cover cell for this device (non-pad device) bail out.
						ALog.logWarn("Can not find cover cell for device '%s', not setting Nets or connecting pins for the device.", curPath) ;
						break ;
					}
					coverDev = coverPath.getDevice() ;
					// Path from the cover cell device to the die level
					relPathCoverToDie = coverPath.getRelativePath(diePath.getDeviceTemplate()) ;
				}
				
				// coverDev is always set here, because the block above either assigns it or breaks
				// out of the loop.
				PinInstance coverPin = coverDev.getPinByName(curPin.getName());
				if (coverPin == null)
				{
					// Couldn't find corresponding pin on coverCell, report a warning and go to next pin
					ALog.logWarn("Cover pin not found for device '%s' pin '%s', no Net will be set or cover pin connected.", curPath, curPin.getName()) ;
					continue ;
				}
				// Make sure the pins are on a Net
				Net net = curDevice.getTemplate().getNet(curPin.getName()) ;
				if (net == null)
				{
					net = curDevice.getTemplate().createNet(curPin.getName());
				}
				if (curPin.getNet() != net)
					curPin.setNet(net);
				// And create the net at the die level
				String parentNetName = String.format("%s_%s", curDevice.getName(), curPin.getName()) ;
				NetMap.mapThroughPath(relPathToDie, net, parentNetName) ;
				
				// Now do the same for the cover cell
				String coverNetName = coverPin.getName() ;			
				Net coverNet = coverPin.getDeviceTemplate().getNet(coverNetName) ;
				if (coverNet == null)
					coverNet = coverPin.getDeviceTemplate().createNet(coverNetName) ;
				if (coverPin.getNet() != coverNet)
					coverPin.setNet(coverNet) ;
				NetMap.mapThroughPath(relPathCoverToDie, coverNet, parentNetName) ;
				// Report on the mapping we just did
				ALog.logInfo("Connecting " + relPathToDie.toString() + " " + curPin.getName() +
												" to " + relPathCoverToDie.toString() + " " + coverPin.getName() +
												" with net " + parentNetName) ;
			}
		}
	}
}
