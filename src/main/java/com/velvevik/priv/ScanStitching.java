package com.velvevik.priv;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.iov.IOViewDlg;
import com.velvevik.orbit.ui.PersonalityUI;

import java.util.ArrayList;

public class ScanStitching {


	
	// ----------------------------------------------- doItNow  ---------------------------------------------//
	// This is the starter of ScanStitching. User enters Die device path.
	// ----------------------------------------------- doItNow  ---------------------------------------------//
	public static void doItNow(String diePathString) {
		ScanStitching ss = new ScanStitching();
		
		// The I/O view is created for this die before go runs, because go reads its device order
		// from IOView.getDevicesInSequence().
		IOViewDlg.create(OrbitIO.getMainWindow(), OrbitIO.getCurView(), diePathString);
		ss.go(diePathString);
		
		Db db = OrbitIO.getCurDb();
		// This runs after all three passes, once the renaming and unmapping are done.
		Net.deleteImmaterialNets(db, true);
	}
	
	
	// ----------------------------------------------- go  ---------------------------------------------//
	// This is the main starter for ScanStitching
	// ----------------------------------------------- go  ---------------------------------------------//	
	public void go(String diePathString) {
	

			
		Db db = OrbitIO.getCurDb();
		DevicePath diePath = DevicePath.fromString(db, diePathString);
		if (diePath == null) {
			ALog.logWarn(diePath + " does not exist");
		}		

		// ----------------------------------------------- go  ---------------------------------------------//		
		ALog.logInfo("Executing ScanStitching: stitches the TDO-TDI of BSCAN chain, TDO-TDI of IO UDR chain, renames to SCAN muxing netnames");


		// ----------------------------------------------- create personalities -----------------------------------//
		// Create two personalities: "Bscan" and "ioudr"
 		
		DeviceTemplate devTemp = diePath.getLast().getTemplate();

		String bs_name = "bscan";
		String us_name = "ioudr";	
			
		Personality p_bs = Personality.getOrCreate(devTemp, Personality.Type.NET, bs_name);
		Personality p_us = Personality.getOrCreate(devTemp, Personality.Type.NET, us_name);
	
		// The personalities' nets are cleared before stitching, so each run assigns only the nets
		// it maps now.
		PersonalityUI.removeNetsFromPersonality(p_bs.getKeyStr()); 
		PersonalityUI.removeNetsFromPersonality(p_us.getKeyStr());	
		// ----------------------------------------------- stitch BSCAN chain -----------------------------------//

		// BSCAN
		ArrayList<DevicePath> orderedDevices_bscan = deriveOrderedDevices(diePath, "bscan");
		ALog.logInfo("");
		ALog.logInfo("BSCAN IO Cell Sequence");
		ALog.logInfo("======================");
		printDevices(orderedDevices_bscan);
		stitchDevices(orderedDevices_bscan, p_bs, "bscan");


		// ----------------------------------------------- stitch IO UDR chain -----------------------------------//
		// IO_UDR
		
		ArrayList<DevicePath> orderedDevices_ioudr = deriveOrderedDevices(diePath, "ioudr");
		ALog.logInfo("IO_UDR IO Cell Sequence");
		ALog.logInfo("=======================");
		printDevices(orderedDevices_ioudr);
		stitchDevices(orderedDevices_ioudr, p_us, "ioudr");

		
		
		// The SCAN pass renames and ties nets but assigns nothing to a personality.
		ArrayList<DevicePath> orderedDevices_scan = deriveOrderedDevices(diePath, "scan");
		ALog.logInfo("SCAN Muxing IO Cell Sequence");
		ALog.logInfo("============================");
		renameScanNetsToBussed(orderedDevices_scan);
 	
		ALog.logInfo("DONE Executing ScanStiching");		
	}
	

	
	
	// ----------------------------------------------- stitchDevices ---------------------------------------------//
	// This function does the stitching
	// ---------------------------------------------  stitchDevices  ---------------------------------------------//
	

	protected void stitchDevices(ArrayList <DevicePath> list, Personality p, String Chain) {
		// The list must start at the TDI cell, which deriveOrderedDevices ensures by rotating the
		// sequence. The last entry (TDO) is never visited by the loop, which stops at length-2.
		DevicePath tdiPath = list.get(0);
		Device tdi = tdiPath.getLast();
		DeviceTemplate tdiT = tdi.getTemplate();
		
		//identify CIN pin of the first DevicePath in the list (TDI)
		PinTemplate p_CIN = tdiT.getPinByName("CIN");
		
		String ciName = "null";
		String InterfaceName = tdiPath.getParent().getLast().getName();
		String lastInterfaceName = InterfaceName;
		String lastNetName = "ci_TDI_CIN"; 
		DevicePath lastPath = tdiPath;

 
		// This renames ci_TDI to ciw_TDI for PathFinder ... if path has an Lcore interface instance, for modularization
		String devicepath = tdiPath.getString();		
		// A path through an LCore instance uses the "ciw_" name instead of "ci_".
		if (devicepath.contains("LCore")){
			ciName = "ciw_TDI_CIN";
			lastNetName = ciName;
		}

		
		NetMap.mapThroughPath(tdiPath, p_CIN.getNet(), lastNetName);
		p_CIN.getNet().assignToPersonality(p, tdiPath);
			
		int length = list.size();
		int i = 0;
 		Net lastNet = null;
 		
 		// variable num is used for when 2 or more adjacent devices belong to the same interface. When 2 devices belonging to the same interface
 		// have one or more spacer devices in bewtween them they are given separate numbers
		int num = 1;							
		

		
		String chainName = "null";
		String TDI_PinName = "null";
		String TDO_PinName = "null";
		String finalTDONetnameToCore= "null";
		String finalTDONetnameToCoreEmbedded = "null";
		
		if ("bscan".equals(Chain)) {
			chainName = "bs_chain_";
			TDI_PinName = "BSCAN_TDI";
			TDO_PinName = "BSCAN_TDO";
			finalTDONetnameToCore = "ji_tdo_bscan_last";
			finalTDONetnameToCoreEmbedded = "jiw_tdo_bscan_last";
		}
		else if ("ioudr".equals(Chain)){
			chainName = "us_chain_";
			TDI_PinName = "IO_UDR_TDI";
			TDO_PinName = "IO_UDR_TDO";	
			finalTDONetnameToCore = "ji_tdo_ioudr_last";
			finalTDONetnameToCoreEmbedded = "jiw_tdo_ioudr_last";
		}
			
		// OK now for rest of the sequence
		for (i=1; i<(length-1); i++) {
			tdiPath = list.get(i);
			InterfaceName = tdiPath.getParent().getLast().getName();
			Net tdiNet = tdiPath.getLast().getTemplate().getPinByName(TDI_PinName).getNet();
			
			// Is it in the same interface as the parent?
			
			// FIXME: we really need to change the netname as we enter and leave the interface 
 
			DevicePath tdiPath2 = new DevicePath(tdiPath);
			// Names inside an interface are mapped on the path without its first instance. An
			// LCore instance is dropped as well, so the name is created below those levels.
			tdiPath2.removeFirst();
			
			// Also drop the LCore interface instance from the path if there is one
			String devicepath2 = tdiPath2.getString();		
			if (devicepath2.contains("LCore")){
				tdiPath2.removeFirst();
				}
			
			// A cell whose parent instance matches the previous cell's stays inside the same
			// interface, so its TDI net is named on the shorter path only, and num counts its
			// position. For example, two cells in "IOA" after an edge give "bs_chain_1_IOA" then
			// "bs_chain_2_IOA".
			if (lastPath.getParent().equals(tdiPath.getParent())) {

				NetMap.mapThroughPath(tdiPath2, tdiNet, lastNetName);
				tdiNet.assignToPersonality(p, tdiPath2);
				num ++ ;
			}
			else {
				//reset num to 1 and make it clear this device is on the edge of IO interface
				num = 1;
				
				// The CIN name is kept for the first crossing after the TDI cell. Any later
				// crossing gets an edge name such as "bs_chain_IOA_to_IOB".
				if (lastNetName.endsWith("_TDI_CIN") || lastNetName.contains("_tdo_bscan_last") || lastNetName.contains("_tdo_ioudr_last")) {
					// first device of IO interface
				}
				else {
					lastNetName = chainName + lastInterfaceName + "_to_" + InterfaceName;
				}
				String interfaceChainInName="null";
				if ("bscan".equals(Chain)) {
					interfaceChainInName = "bs_chain_TDI";
				}
				else {
					interfaceChainInName = "us_chain_TDI";
				}
				String interfaceChainOutName="null";
				if ("bscan".equals(Chain)) {
					interfaceChainOutName = "bs_chain_TDO";
				}
				else {
					interfaceChainOutName = "us_chain_TDO";
				}
				// On an interface edge, the new cell's TDI net is named bs_chain_TDI or
				// us_chain_TDI below the parent's template and lastNetName above it. The previous
				// cell's TDO gets the matching TDO name on the same upper net, which joins the two
				// interfaces through one net.
				mapThroughPathSplitNameAtTemplate(tdiPath, tdiNet, tdiPath.getParent().getDeviceTemplate(), interfaceChainInName, lastNetName);
			
				if (lastNet != null) {
					mapThroughPathSplitNameAtTemplate(lastPath, lastNet, lastPath.getParent().getDeviceTemplate(), interfaceChainOutName, lastNetName);
				}
				tdiNet.assignToPersonality(p, tdiPath);
			}
			// This name becomes the current cell's TDO net name. The next cell's TDI is mapped to
			// the same name on the next pass, and that shared name is what chains the two cells.
			lastNetName = chainName + num + "_" + InterfaceName; 
			
			Net tdoNet = tdiPath.getLast().getTemplate().getPinByName(TDO_PinName).getNet();
			
			NetMap.mapThroughPath(tdiPath2, tdoNet, lastNetName);
			tdoNet.assignToPersonality(p, tdiPath2);
			lastPath = tdiPath;
			lastNet = tdoNet;
			lastInterfaceName = InterfaceName;
		}
		
		// handle last PinName (second to the last device in sequence)
		tdiPath = list.get(length-2);
		Device tdo = tdiPath.getLast();
		DeviceTemplate tdoT = tdo.getTemplate();
		//identify TDO pin of that device
		p_CIN = tdoT.getPinByName(TDO_PinName);
		
		String JTAGchainToCore = "null";
		 
		// Use the embedded name for the final TDO net if path has an Lcore interface instance, for modularization
		String devicepath3 = tdiPath.getString();
		if (devicepath3.contains("LCore")){
			JTAGchainToCore = finalTDONetnameToCoreEmbedded; 
		}
		else {
			JTAGchainToCore = finalTDONetnameToCore;
		}

		NetMap.mapThroughPath(tdiPath, p_CIN.getNet(), JTAGchainToCore);
		NetMap.mapThroughPath(lastPath, lastNet, JTAGchainToCore);	
		p_CIN.getNet().assignToPersonality(p, tdiPath);
	}
	

	
	// ------------------------------------- printDevices ---------------------------------------------------//
	// This function simply prints the sequence of devices. 
	// ------------------------------------- printDevices ---------------------------------------------------//
	
		
	protected void printDevices(ArrayList <DevicePath> list) {
		DevicePath dp;
		Device d;
		DeviceTemplate t;
		String i_str = "null";
		String devicepath ="null";
		for (int i =0; i<list.size(); i ++){
 
			dp = list.get(i);
			d = dp.getLast();
			t = d.getTemplate();
					
			// print device number
			i_str = " " + i;
			
			// Print devicepath
			devicepath = list.get(i).toString();
			
			// Print DeviceTemplate name
			String devTemplate = t.getName();
			
			
 
				 
				// Each line gives index, device path and template name, separated by commas.
				ALog.logInfo(i_str + "," + devicepath + "," + devTemplate);
			}
		ALog.logInfo("");
					
	}
	
	// ------------------ MapThroughPathSplit netname at DeviceTemplate function starts --------------------//
	// This function splits the netname between two neighbouring instances of the same 
	// interface and names them netname_from & netname_to
	// ------------------ mapThroughPathSplitNameAtTemplate function starts --------------------------------//	
	
	protected boolean mapThroughPathSplitNameAtTemplate(DevicePath fullPath, Net bottomNet, 
			DeviceTemplate dt, String lowerName, String upperName) {
		// belowPath starts at the first instance whose template is dt. abovePath ends at the last
		// such instance. If dt is absent from the path, nothing is mapped and false is returned.
		DevicePath belowPath = fullPath.copy();
		while (belowPath != null && !belowPath.isEmpty()
				&& belowPath.getFirst().getTemplate() != dt) {
			belowPath.removeFirst(); // find the path below the template
		}
		if (belowPath == null || belowPath.isEmpty())
			return false; // may happen if the fullPath has no relationship, or only the parent relationship with the belowTemplate
		else {
			DevicePath abovePath = fullPath.copy();
			while (abovePath != null && !abovePath.isEmpty()
					&& abovePath.getLast().getTemplate() != dt) {
				abovePath.removeLast(); // find the path above the template
			}
			if (abovePath == null || abovePath.isEmpty())
				return false; // may happen if the fullPath has no relationship, or only the parent relationship with the belowTemplate
			
			Device belowDevice = belowPath.getFirst();
			DeviceTemplate belowDT = belowDevice.getTemplate();
			// map from the bottom 'belowNet' to the template's Net, named 'belowName' from parent's perspective
    		NetMap.mapThroughPath(belowPath, bottomNet, lowerName);
			
    		// create a Net named 'upperName' from child's perspective
    		Net topNet = fullPath.getFirst().getTemplate().getNet(upperName);
			// The upper net is created on the top template when it does not exist yet.
			if (topNet == null)
				topNet = Net.create(fullPath.getFirst().getTemplate(), upperName); // create the top-level net named 'upperName' from child's perspective
    		
			// find the Net from parent's perspective (by name)
			Net belowNet = belowDT.getNet(lowerName); 
			// map the Net of the inputOverallNet from child's and parent's perspectives
			
			NetMap.mapThroughPath(abovePath, belowNet, upperName); 
			
			return true;
		}
	}

	
	
	// ------------------------------------- importantDevice? funtion starts  -------------------------------//
	// This function checks if the device is an important device
	// ------------------------------------- importantDevice function starts --------------------------------//		


    protected boolean importantDevice(DevicePath candidate, String chain) {


		// if the devicepath does not contain the .TDI or .TDO it is a spacer
		Device d = candidate.getLast();
		DeviceTemplate dt = d.getTemplate();
		
	 
		if ("bscan".equals(chain)) {
			// need to find IO devices as they will have TDI and TDO Pins
			boolean hasBSCAN_TDI = dt.getPinByName("BSCAN_TDI") != null;
			boolean hasBSCAN_TDO = dt.getPinByName("BSCAN_TDO") != null;
			if (hasBSCAN_TDI && hasBSCAN_TDO) {
				// Populate list of IO Devices
 			 
					if (d.getName().equals("TMS"))
						return false;
					if (d.getName().equals("TCK"))
						return false;
					if (d.getName().equals("TRSTB"))
						return false;
					if (d.getName().contains("TAP_SEL"))   /* sometimes a smarter TAP */
 						return false;
					return true;
				}
			 return false;	
			}
   
		if ("ioudr".equals(chain)) {
				// need to find IO devices as they will have TDI and TDO Pins
				boolean hasIOUDR_TDI = dt.getPinByName("IO_UDR_TDI") != null;
				boolean hasIOUDR_TDO = dt.getPinByName("IO_UDR_TDO") != null;
				if (hasIOUDR_TDI && hasIOUDR_TDO) {
					// Populate list of IO Devices
					 
						if (d.getName().equals("TMS"))
							return false;
						if (d.getName().equals("TCK"))
							return false;
						if (d.getName().equals("TRSTB"))
							return false;
						if (d.getName().contains("TAP_SEL"))  /* sometimes a smarter TAP */
							 		return false;
						return true;
				 }
				return false;
			}
		
		
		if ("scan".equals(chain)) {
			// need to find IO devices & MABCs as they will have SCAN_IN & SCAN_OUT pins  or top_SCAN_IN elements on an array Pin
			boolean hasSCAN_IN = dt.getPinByName("SCAN_IN") != null;
			boolean hasSCAN_OUT = dt.getPinByName("SCAN_OUT") != null;
			String PinName="";
			for (PinTemplate pinTemplate : dt.getPins()) {
				//any top_SCAN_IN pin marks a MABC-like device
				PinName = pinTemplate.getName();
				
				// Any pin whose name contains top_SCAN_IN makes the device count for scan. This is
				// checked before the TAP-name exclusions, so those do not apply to such devices.
				if(PinName.contains("top_SCAN_IN")){
					return true;
					
				} 
			}	
			
				
			if (hasSCAN_IN && hasSCAN_OUT) {
				// Populate list of IO Devices
					if (d.getName().equals("TMS"))
						return false;
					if (d.getName().equals("TCK"))
						return false;
					if (d.getName().equals("TRSTB"))
						return false;
					if (d.getName().equals("TDI"))
						return false;
					if (d.getName().equals("TDO"))
						return false;									
					if (d.getName().contains("TAP_SEL"))  /* sometimes a smarter TAP */
						 		return false;
					return true;
			 }
			return false;
		}		
			// A chain name other than bscan, ioudr or scan accepts every device.
			return true;	
		}
	

	// ------------------------------------- deriveOrderedDevices -------------------------------------------//
	// This function defines the location of TDI & TDO in the sequence
	// ------------------------------------- deriveOrderedDevices function starts ----------------------------//  

		protected ArrayList <DevicePath> deriveOrderedDevices(DevicePath diePath, String chain) {	
				// This function defines the location of TDI & TDO in the sequence
		 
			ArrayList <DevicePath> temp = new ArrayList <DevicePath>();
			ArrayList <DevicePath> orderedDevices = new ArrayList <DevicePath>();
			
			
		 		
				// generate the list
				for (DevicePath candidate: IOView.getDevicesInSequence()) {
					if (importantDevice(candidate, chain)) {
						temp.add(candidate);
					}
				}

				int tdiLoc = -1;
				int tdoLoc = -1;
		
				// find locations
				int length = temp.size();
				// If several devices are named TDI or TDO, the last one found wins.
				for (int i = 0; i < length; i++) {
					DevicePath candidate = temp.get(i);
					if (candidate.getLast().getName().equals("TDI"))
						tdiLoc = i;
					if (candidate.getLast().getName().equals("TDO"))
						tdoLoc = i;
				}

				ALog.logWarn("");
				ALog.logWarn("ScanStitching: Mode= " + chain + " : Total Device Length = " + length + " : TDI_location=" + tdiLoc
				+ " :TDO_location=" + tdoLoc);
		

  				
			// For bscan, TDI must come immediately after TDO (tdiLoc == tdoLoc + 1). Otherwise an
			// empty list is returned. The ioudr chain skips these checks and rotates using
			// whatever positions were found.
			if ("bscan".equals(chain)) {
				if (tdiLoc < 0) {
					ALog.logWarn("Could not find TDI");
					return orderedDevices;
				}
			

			if (tdoLoc < 0) {
				ALog.logWarn("Could not find TDO");
				return orderedDevices;
			}
			if (tdoLoc > tdiLoc) {
				ALog.logError("TDO is placed after TDI in the sequence; TDI should be placed immediately after TDO");
				return orderedDevices;
			}
			if (tdiLoc > tdoLoc + 1) {
				ALog.logError("Aside from spacers, there should not be devices between TDI & TDO and TDI should be placed immediately after TDO");
				return orderedDevices;
			}

			}
		
			if ("bscan".equals(chain) || "ioudr".equals(chain)) {
			// reorder to start at TDI and wrap around to TDO
			for (int i = tdiLoc; i < length; i++)
				orderedDevices.add(temp.get(i));
		
			for (int i = 0; i < tdiLoc; i++)
				orderedDevices.add(temp.get(i));
			}

			
			if ("scan".equals(chain)){
				// do not care about TDI or TDO location
				for (int i = 0; i < length; i++)
				orderedDevices.add(temp.get(i));
 			}
			
			return orderedDevices;
			}
			
		 // This section renames the individual SCAN net names to SCAN muxing netnames		
		 
		protected void  renameScanNetsToBussed(ArrayList <DevicePath> scanlist) {
	
			// order is SCAN_IN, SCAN_OUT, SCAN_DIR, SO_SEL"
			int length = scanlist.size();
			int i=0;
			int m=0;
			int count_user_defined_scan_in=0;
			int count_user_defined_scan_out=0;
			int count_SCAN_EN_MUXED = 0;
			int noMabcScanPins=0;
			
			DevicePath scanPath_SCAN_EN_MUXED = scanlist.get(i);


			// scan through all devices and remove  User Defined Scan devices & SCAN_EN_MUXED

 			for (i=0;i<length;i+=1)
			{ 
				// identify Mabcs and devices to ignore.
					 				
				DevicePath scanPath = scanlist.get(i);
				Device scan_device = scanPath.getLast();
				DeviceTemplate scanTemplate = scan_device.getTemplate();

				boolean isMabc =false;
				//for every Pin, cycle through the elements
				String PinName = "";
				for (PinTemplate pinTemplate : scanTemplate.getPins()) {
					
					//count the top_SCAN_DIR pins of a MABC-like device
					PinName = pinTemplate.getName();
					 
					// In this pass, a device is treated as MABC-like if it has top_SCAN_DIR pins.
					// Their count over all devices feeds the summary, and these devices are left
					// in the list.
					if(PinName.contains("top_SCAN_DIR")){
						isMabc = true; 
  						noMabcScanPins +=1 ;
					}					
				}
 
				if (!isMabc) {				
				// identify the netname so you can change it
				// FIXME: Check if the signal is the same as IO_UDR Signal?
 
					PinTemplate pt_SCAN_IN = scanTemplate.getPinByName("SCAN_IN");
					PinTemplate pt_SCAN_OUT = scanTemplate.getPinByName("SCAN_OUT");
					String PinName_SCAN_IN = pt_SCAN_IN.getName();
					String PinName_SCAN_OUT = pt_SCAN_OUT.getName();
 					
 					
					Net currentTopNet = NetMap.getTopmostNet(pt_SCAN_IN.getNet(), scanPath);
					String SCAN_IN_netname = currentTopNet.getName();
					
					PinTemplate pt_SCAN_DIR = scanTemplate.getPinByName("SCAN_DIR");
					Net currentTopNet_SCAN_DIR = NetMap.getTopmostNet(pt_SCAN_DIR.getNet(), scanPath);
					String SCAN_DIR_netname = currentTopNet_SCAN_DIR.getName();

					PinTemplate pt_SO_SEL = scanTemplate.getPinByName("SO_SEL");
					Net currentTopNet_SO_SEL = NetMap.getTopmostNet(pt_SO_SEL.getNet(), scanPath);
					String SO_SEL_netname = currentTopNet_SO_SEL.getName();
 					
					
					// The mode is read from the topmost net names. SCAN_DIR containing "tie1" with
					// SO_SEL containing "tie0" means input only. The reverse means output only. If
					// only one of the two matches, a warning is logged and the device stays in the
					// list.
					boolean scan_input_mode = SCAN_DIR_netname.contains("tie1") && SO_SEL_netname.contains("tie0");
					boolean scan_output_mode = SCAN_DIR_netname.contains("tie0") && SO_SEL_netname.contains("tie1");
					boolean scan_error1 = SCAN_DIR_netname.contains("tie0") && !SO_SEL_netname.contains("tie1");
					boolean scan_error2 = !SCAN_DIR_netname.contains("tie0") && SO_SEL_netname.contains("tie1");
					
 
					// The device whose SCAN_IN net name contains SCAN_EN_MUXED is removed from the
					// caller's list. The index steps back so the element shifted into slot i is
					// not skipped.
					if (SCAN_IN_netname.contains("SCAN_EN_MUXED")) {
						count_SCAN_EN_MUXED ++;						
						scanPath_SCAN_EN_MUXED = scanlist.get(i);						
						scanlist.remove(i);	
						length = scanlist.size();
						// decrease the counter because the length of the scanlist has been reduced and
						// i+=1 at the top 
						i=i-1;
						ALog.logInfo("ScanStitching: SCAN_EN_MUXED found at ="+scanPath_SCAN_EN_MUXED+" : length = "+ length+" : i = "+i);
					} 
					else if (scan_input_mode || scan_output_mode ){
 
	    					if (scan_input_mode) {
	    						ALog.logInfo("ScanStitching: User-Defined SCAN IN  found at ="+scanlist.get(i)+" and connecting "+ PinName_SCAN_OUT+"to tie0");
	    						count_user_defined_scan_in += 1;
	    						
	    						// An input-only device gets its SCAN_OUT tied to tie0 and leaves
	    						// the bussed list.
	    						NetMap.mapThroughPath(scanPath, pt_SCAN_OUT.getNet(), "tie0");
	    						
	    					}
	    					if (scan_output_mode) {
	    						count_user_defined_scan_out += 1;
	    						
	    						// An output-only device has SCAN_IN unmapped from its parent net,
	    						// which leaves it open. It also leaves the bussed list.
	    						Net parentNet = NetMap.getParentNet(scan_device, pt_SCAN_IN.getNet());	    						
	    						if (parentNet!=null && 
	    								NetMap.unmap(scan_device, pt_SCAN_IN.getNet(), parentNet)) {
	    							ALog.logInfo("ScanStitching: User-Defined SCAN OUT found at = "+scanlist.get(i)+" and  disconnecting "+PinName_SCAN_IN+" ==> OPEN");							
	    							}
	    						}
	    						scanlist.remove(i);	
	    						length = scanlist.size();
	    						// decrease the counter because the length of the scanlist has been reduced and i+=1 at the top
	    						i=i-1;						
  					} 
					else if (scan_error1 || scan_error2 ){
						ALog.logWarn("ScanStitching: User Error in defining SCAN_DIR/SO_SEL at ="+scanlist.get(i));
					}
			
    					
					
    					
    		  }
 
				
			} // end of for loop which removes all the devices with user hardcoded SCAN_DIR
			
			// The tie and unmap changes above are already applied when these checks return early.
			// Stitching continues only with exactly one SCAN_EN_MUXED device.
			if (count_SCAN_EN_MUXED == 0){
				ALog.logError("ScanStitching: There is no 'SCAN_EN_MUXED' in any of the 'SCAN_IN' pins <-- You need to add it : ScanList Length ="+length);
				return;
			}
			else if (count_SCAN_EN_MUXED > 1) {
				ALog.logError("ScanStitching: There is more than 1 'SCAN_EN_MUXED' on the 'SCAN_IN' pins <-- You need to just have one : ScanList Length ="+length);
				return;				
			}
			else if (count_SCAN_EN_MUXED == 1) {
				// tie the SCAN_OUT to tie0, SCAN_DIR to tie1, SO_SEL to tie 0
				ALog.logInfo("ScanStitching: Found 'SCAN_EN_MUXED' at Device = "+scanPath_SCAN_EN_MUXED+" : ScanList Length ="+length);
				 ALog.logInfo("");
				 
				Device SEM_device = scanPath_SCAN_EN_MUXED.getLast();
  				DeviceTemplate SEMTemplate = SEM_device.getTemplate();
				
  				String SEM_SCAN_DIR_netname = "tie1"; 
  				String SEM_SO_SEL_netname = "tie0"; 
				String SEM_SCAN_OUT_netname = "tie0"; 
				
				PinTemplate pt_SEM_SCAN_DIR = SEMTemplate.getPinByName("SCAN_DIR");
 				PinTemplate pt_SEM_SCAN_SO_SEL = SEMTemplate.getPinByName("SO_SEL");
 				PinTemplate pt_SEM_SCAN_OUT = SEMTemplate.getPinByName("SCAN_OUT");
 				
 				// The SCAN_EN_MUXED device is fixed in input mode: SCAN_DIR to tie1, SO_SEL to
 				// tie0, SCAN_OUT to tie0.
 				NetMap.mapThroughPath(scanPath_SCAN_EN_MUXED, pt_SEM_SCAN_DIR.getNet(), SEM_SCAN_DIR_netname);
 				NetMap.mapThroughPath(scanPath_SCAN_EN_MUXED, pt_SEM_SCAN_SO_SEL.getNet(), SEM_SO_SEL_netname);
 				NetMap.mapThroughPath(scanPath_SCAN_EN_MUXED, pt_SEM_SCAN_OUT.getNet(), SEM_SCAN_OUT_netname);
 				
			
			}
		
			// FIXME: Make sure that the Chain Doesn't begin or end at a hard-tied pin/net
			length = scanlist.size();
			ALog.logInfo("ScanStitching: New Bussed Scan List length after removing devices = "+ length);
			ALog.logInfo("");
			int count_embed = 0;
			int count_top=0;
			int count_mabc=0;
			int count_mabc_user_defined_scan_in = 0;
			int count_mabc_user_defined_scan_out = 0;
			int count_mabc_user_defined = 0;
   			for (i=0;i<length;i+=1)
			{
				DevicePath scanPath = scanlist.get(i);
				DevicePath new_scanPath = new DevicePath (scanPath);
				Device scan_device = scanPath.getLast();
				DeviceTemplate scanTemplate = scan_device.getTemplate();
				int noMabcScanPinsOnCurrentDevice =0;	
				boolean isMabc =false;
				
				 
				String PinName = "";
				for (PinTemplate pinTemplate : scanTemplate.getPins()) {
					
					//count the top_SCAN_IN pins of a MABC-like device
					PinName = pinTemplate.getName();

					// In this pass, a device is MABC-like if it has top_SCAN_IN pins. Their count
					// sets how many indexed top_SCAN_DIR/OUT/IN pins are read below, from [0]
					// upward.
					if(PinName.contains("top_SCAN_IN")){
						isMabc = true; 
  						noMabcScanPinsOnCurrentDevice +=1 ;
					}
					
				}

				String newNetName_SCAN_IN = "null";
				String newNetName_SCAN_OUT = "null";
				String newNetName_SCAN_DIR = "null";
				String newNetName_SCAN_SO_SEL = "null";
				
				// Embedded and top devices have separate index counters. For example, LCore,
				// LCore, top gives siw_SCAN_IN[0], siw_SCAN_IN[1], si_SCAN_IN[0]. The LCore
				// instance is dropped so the bussed name is created below it.
				if (new_scanPath.getString().contains("LCore") && !isMabc ){
					new_scanPath.removeFirst();

					// embedded SCAN IO Device
  					newNetName_SCAN_IN = "siw_SCAN_IN["+count_embed+"]";
 					newNetName_SCAN_OUT = "sow_SCAN_OUT["+count_embed+"]"; 					
 					newNetName_SCAN_DIR = "sow_SCAN_DIR["+count_embed+"]";  
 					newNetName_SCAN_SO_SEL = "sow_SCAN_SO_SEL["+count_embed+"]";
	
					ALog.logInfo("ScanStitching: Embedded SCAN Chain "+count_embed+" "+scanlist.get(i).toString());
 					count_embed +=1;
					}
				else if (!isMabc) {
					// top level SCAN IO Device
					
 					newNetName_SCAN_IN = "si_SCAN_IN["+count_top+"]";
  					newNetName_SCAN_OUT = "so_SCAN_OUT["+count_top+"]";
 					newNetName_SCAN_DIR = "so_SCAN_DIR["+count_top+"]";  
					newNetName_SCAN_SO_SEL = "so_SCAN_SO_SEL["+count_top+"]";

 					ALog.logInfo("ScanStitching: TOP SCAN Chain "+count_top+" "+scanlist.get(i).toString());
  					count_top +=1;
					}
				else if (isMabc){
					
					/*FIXME: for the future; top_SCAN_IN can instead be CHAIN_IN*/
 					
					//PMxx device
					ALog.logInfo("ScanStitching: Mabc Device in Chain "+count_mabc+" "+scanlist.get(i).toString());					
					for (m=0; m < noMabcScanPinsOnCurrentDevice; m+=1){
							// check whether top_SCAN_DIR[m] is hard tied to tie1_ or tie0_
						   
						    // need to check top_SCAN_OUT[] & top_SCAN_IN[];
						    // FIXME: an alternative way to check this is to check if si is net_name or if so is global_net_name
						    // FIXME: it needs to be checked when netnames for SCAN_IN & SCAN_OUT are added.						
	  							
  							PinTemplate p_PM_SCAN_DIR = scanTemplate.getPinByName("top_SCAN_DIR["+m+"]");
 							Net currentTopNet_PM_SCAN_DIR = NetMap.getTopmostNet(p_PM_SCAN_DIR.getNet(), scanPath);
 							String PM_SCAN_DIR_netname = currentTopNet_PM_SCAN_DIR.getName();
							
 							
 							
							PinTemplate p_PM_SCAN_OUT = scanTemplate.getPinByName("top_SCAN_OUT["+m+"]"); 
 							PinTemplate p_PM_SCAN_IN = scanTemplate.getPinByName("top_SCAN_IN["+m+"]");  
 							
 							// Remove instance of LCore in Devicepath, because global names for SCAN count from TOP of PMxx
 							if (new_scanPath.getString().contains("LCore")){
 								new_scanPath.removeFirst();
 							}
  							// Unlike the plain devices, MABC tie detection uses the "tie1_" /
  							// "tie0_" prefixes. Input channels get top_SCAN_OUT[m] tied to tie0.
  							// Output channels get top_SCAN_IN[m] unmapped.
  							if (PM_SCAN_DIR_netname.startsWith("tie1_")) {
	    						ALog.logInfo("ScanStitching: User-Defined MABC SCAN IN  found at ="+scanlist.get(i)
	    								+"["+m+"] and connecting top_SCAN_OUT["+m+ "] to tie0");
	    						count_mabc_user_defined_scan_in += 1;
	    						
	    						NetMap.mapThroughPath(new_scanPath, p_PM_SCAN_OUT.getNet(), "tie0");    							    						
	    					}
  							else if (PM_SCAN_DIR_netname.startsWith("tie0_") ) {
	    						count_mabc_user_defined_scan_out += 1;
	    						
	    						Net parentNet = NetMap.getParentNet(scan_device, p_PM_SCAN_IN.getNet());
  							
	    						if (NetMap.unmap(scan_device, p_PM_SCAN_IN.getNet(), parentNet)) {
	    							ALog.logInfo("ScanStitching: User-Defined MABC SCAN OUT found at = "+scanlist.get(i)
	    									+ "["+m+"] and  disconnecting top_SCAN_IN["+m+"] ==> OPEN");							
	    							}
	    					}
  							else {  								
  								// top_SCAN_DIR is not hard tied to tie0_ or tie1_
  								// NO-OP
  								count_mabc_user_defined +=1;
  								
  							}
   					 		
  						}
  					
					count_mabc +=1;
					
				}
				 
				
 				// Only non-MABC devices get bussed names. MABC channels are just tied, opened or
 				// counted.
 				if (!isMabc) {
					// top level SCAN IO Device & embedded SCAN IO Devices
		  			PinTemplate p_SCAN_IN = scanTemplate.getPinByName("SCAN_IN");
		  			PinTemplate p_SCAN_OUT = scanTemplate.getPinByName("SCAN_OUT"); 
		  			PinTemplate p_SCAN_DIR = scanTemplate.getPinByName("SCAN_DIR");
		  			PinTemplate p_SCAN_SO_SEL = scanTemplate.getPinByName("SO_SEL");     		
	  				
	  				NetMap.mapThroughPath(new_scanPath, p_SCAN_IN.getNet(), newNetName_SCAN_IN);
	  				NetMap.mapThroughPath(new_scanPath, p_SCAN_OUT.getNet(), newNetName_SCAN_OUT);
	     			NetMap.mapThroughPath(new_scanPath, p_SCAN_DIR.getNet(), newNetName_SCAN_DIR);
	    			NetMap.mapThroughPath(new_scanPath, p_SCAN_SO_SEL.getNet(), newNetName_SCAN_SO_SEL);
 				}
		 			
				

    		} // end of for loop to name nets on SCAN_IN ad SCAN_OUT      
			
			int count_possible_scan_devices = 0;
			int count_TAP_Signals = 0;
			 
			// These summary counts come from the full device sequence, not from the filtered scan
			// list.
			for (DevicePath devicepath: IOView.getDevicesInSequence()) {
 				Device d = devicepath.getLast();
 				DeviceTemplate dt = d.getTemplate();
				boolean hasSCAN_IN = dt.getPinByName("SCAN_IN") != null;
				boolean hasSCAN_OUT = dt.getPinByName("SCAN_OUT") != null;
				
				if ((hasSCAN_IN && hasSCAN_OUT)) {
					count_possible_scan_devices += 1;
				}
				if ((d.getName().equals("TMS") || 
					d.getName().equals("TCK") || 
					d.getName().equals("TRSTB"))  || (d.getName().equals("TDI"))   || (d.getName().equals("TDO")) )  {
					count_TAP_Signals ++;
				} else if (d.getName().contains("TAP_SEL")) {
					
					count_TAP_Signals ++;
				}
			}
			ALog.logInfo("");
			ALog.logInfo("ScanStitching: SCAN Sharing Summary:");
			ALog.logInfo("====================================");
			ALog.logInfo("Possible total Scan Devices without PMxx like block ----------------------->> "+ count_possible_scan_devices);
			ALog.logInfo("   Embedded Scan Devices (SCAN_DIR/SO_SEL not hard tied)                    = "+count_embed);
			ALog.logInfo("   Top Scan Devices      (SCAN_DIR/SO_SEL not hard tied)                    = "+count_top);
			ALog.logInfo("   User Defined Scan Sharing Input only Devices (SCAN_DIR=tie1;SO_SEL=tie0) = "+ count_user_defined_scan_in);
			ALog.logInfo("   User Defined Scan Sharing Output only Devices(SCAN_DIR=tie0;SO_SEL=tie1) = "+ count_user_defined_scan_out);
			ALog.logInfo("   Excluded from Scan chains: SCAN_EN_MUXED (must be excatly 1)             = "+ count_SCAN_EN_MUXED);
			ALog.logInfo("   Excluded from Scan chains: TCK,TMS,TRSTB,TDI,TDO and possibly TAP_SEL    = "+ count_TAP_Signals );
						
			ALog.logInfo("");
			ALog.logInfo("Possible total Scan Devices within PMxx like blocks (MABC/DDR/etc) -------->> "+noMabcScanPins);  		
			ALog.logInfo("   User Defined PMxx Scan Input Devices  (top_SCAN_DIR=tie1)                = "+count_mabc_user_defined_scan_in);
			ALog.logInfo("   User Defined PMxx Scan Output Devices (top_SCAN_DIR=tie0)                = "+count_mabc_user_defined_scan_out);
			ALog.logInfo("   User Defined PMxx Scan Devices (top_SCAN_DIR not hard tied)              = "+count_mabc_user_defined);		
			ALog.logInfo("");
			ALog.logInfo("======================================================================================");
			return;
		}
}
