/*
 * Static entry points that each act on the first package device found among the current design's
 * descendant devices, by opening a dialog or running a command for it. getDevice,
 * getDeviceTemplate and getDeviceName repeat the same search and return null when no descendant
 * device path ends in a package. DeleteBoardRouting differs: it visits every descendant device,
 * not just the package. No state is kept; each call reads the current design from OrbitIO again.
 */
package com.pribefen.orbit.ballmapplanner;

import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairUI;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.BgaDieTxtIO;
import com.velvevik.orbit.export.ExportSymbolSpreadsheet;
import com.velvevik.orbit.ui.AssignPwrGndDlg;
import com.velvevik.orbit.ui.CSVNetlistInDlg;
import com.velvevik.orbit.ui.ExportNetsText;

import java.util.ArrayList;
import java.util.Collection;

public class BallMapPlanner {
	
	
	
	 public static void Autoassignpersonalities(){



		 String name = getDeviceName();

		 // The name, which starts with "/", is placed between double quotes inside the command
		 // text that Cp.exec runs.
		 Cp.exec("com.velvevik.orbit.ui.PersonalityUI.assignBallsToPersonalities(\"%s\");", name);


		}

		 public static   void ImportNetInterfaceFile(){




		 
		 String name = getDeviceName();

		 // The same dialog is opened by MapNets; the only difference is the second argument, true
		 // here and false there.
		 CSVNetlistInDlg.showMe(name,true);


		}

		 public static void CreateNetInterfaceFileTemplate (){

		
			 
			
			 Collection<DevicePath> dps = OrbitIO.getCurDesign().getDescendantDevices();
			 
			

			 	// Non-package devices hit continue, and the break after the first package means at
			 	// most one export dialog is shown.
			 	for (DevicePath d : dps) {
			 		
			 		if (d.getLast().isPackage()) 
			 			ExportNetsText.showMe(d.escapedString());
			 		else
			 			continue;
			 		break;
			 		
						
				}
			
				
		}

		 public static void MapNets(){


		 String name = getDeviceName();

		 CSVNetlistInDlg.showMe(name,false);

		}

		 public static void 	AssignPowerGround(){
			
			 DevicePath name = getDevice();
			
			 AssignPwrGndDlg.createDialog(OrbitIO.getMainWindow(), name).setVisible(true);;
			}

		 public static void 	CreateDiffPair(){
			 DeviceTemplate name = getDeviceTemplate();
			 
				// Unlike the other dialogs, this one receives the device template rather than the
				// device path or name.
				new DiffPairUI.DiffPairCreationUI(OrbitIO.getMainWindow(),name).setVisible(true);
				
				   
			 
			 
			 }



		 public static void 		BGABallMap(){
			 
			
     ExportSymbolSpreadsheet.showFor(getDevice().toString());
	
		}
		 public static void 		BGAText(){
			 // The Db of the found device path is passed along with its "/"-prefixed name.
			 BgaDieTxtIO.showExportUI(getDevice().getDb(),getDeviceName());	
			
		}
		 public static void     DeleteBoardRouting (){
			 Collection<DevicePath> devs_path = OrbitIO.getCurDesign().getDescendantDevices();
			  
			 for(DevicePath d:devs_path) {
		
				 DeviceTemplate dt = d.getDeviceTemplate();
				 ArrayList<Wire> lw = new ArrayList<>();
				 ArrayList<Metal> lm = new ArrayList<>();
				 
				  // Wires are copied into a list first and deleted from its end, so deleteFromDb
				  // never runs while the template's own wire collection is being iterated; metals
				  // below follow the same pattern.
				  for(Wire w : dt.getWires())
						   lw.add(w);
				  
				  
					  for (int i=lw.size()-1; i>=0; i--) {
			                Wire w =  lw.remove(i);
			                w.deleteFromDb();
		 
					  }


				  for(Metal m : dt.getMetals())
					   lm.add(m);
					  
					  for (int i=lm.size()-1;i>=0;i--) {
		 
					  Metal m = lm.remove(i);
					  m.deleteFromDb();
					  }
					  
			       // Views are refreshed once per device, inside the loop.
			       OrbitIO.refreshViewsOf(OrbitIO.getCurDb());
			 
			
		  }
		 
		}
		 
		 /**
		  * Returns the first descendant device path whose last element is a package, or null if
		  * none is.
		  */
		 public static DevicePath getDevice (){
			 
			 DevicePath name = null;
			 
			 for (DevicePath d : OrbitIO.getCurDesign().getDescendantDevices()) {
					if (d.getLast().isPackage() )
					{
						
					name =	d;
						break;
					}
					
				}

			 return name;
		 }

		 public static DeviceTemplate getDeviceTemplate (){
			 
			 DeviceTemplate name = null;
			 
			 for (DevicePath d : OrbitIO.getCurDesign().getDescendantDevices()) {
					if (d.getLast().isPackage() )
					{
						
					name = 	d.getDeviceTemplate();
						break;
					}
					
				}

			 return name;
		 }

		 
		 public static String getDeviceName (){
			 
			 String name = null;
			 
			 for (DevicePath d : OrbitIO.getCurDesign().getDescendantDevices()) {
					if (d.getLast().isPackage() )
					{
						
					// A device named U1 yields "/U1".
					name = "/"+	d.getDevice().getName();
						break;
					}
					
				}

			 return name;
		 }

}
