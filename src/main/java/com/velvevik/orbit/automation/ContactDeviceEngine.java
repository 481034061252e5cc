/*
 * Pairs devices with matching reference devices, creates device maps for them, aligns each contact
 * device onto its reference and records which layers touch, then runs a pin-map check and opens
 * its XML report. allInOne drives the whole flow: recommendReference filters candidates with
 * sizeMatchWithTolerance, pinNameMatch and placeableType, and autoAlignDevice and autoContactLayer
 * act on the map that is created. findContactLayer picks the touching layer pair from the pads of
 * non-via pins. Two nested classes move device-map lists in and out of comma-separated files and
 * write a list of the design's top devices.
 */
package com.velvevik.orbit.automation;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceMap;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class ContactDeviceEngine {

	public static void allInOne(Db db) {
		ALog.logInfo("Contact Device All-in-One Starting ...");
		// Invalid contact layers are removed before any new maps are made, so the later check does
		// not report stale ones.
		ContactLayer.deleteInvalid(db);

		// Templates already mapped; once a device's template is in this set, other instances of
		// that template are skipped, so each template gets at most one map per run.
		HashSet<DeviceTemplate> done = new HashSet<>();
		// The device list is copied before the loop, so devices added while it runs are not
		// visited.
		for(Device dev: db.getObjects(Device.class).stream().collect(Collectors.toList())) {
			if(done.contains(dev.getTemplate())){ continue; }
			List<Device> c = ContactDeviceEngine
					.recommendReference(db, dev, true, true, true)
					.stream().filter(d ->d.getADevicePath().size()==1)
					.collect(Collectors.toList());
			// A map is made only when exactly one top-level candidate remains; zero or several
			// candidates leave the device unmapped.
			if(c.size()==1) {
				Device referDev = c.get(0);
				DeviceMap dm = DeviceMap.create(db, dev.getTemplate().getKeyStr(), referDev.getTemplate().getKeyStr(), dev.getKeyStr());
				if(dm!=null) {
					ALog.logInfo("Contact Device %s -- %s", dev.getTemplate().getName(), referDev.getTemplate().getName());
					done.add(dev.getTemplate());
					// Alignment runs on the map's copy device before the contact layer is chosen;
					// a false return from autoAlignDevice is ignored and the layer is still set.
					autoAlignDevice(dev, dm.getCopyDevice());
					autoContactLayer(dm);
				}
			}
		}
		
		// start check
		String checkFileName = new File(System.getProperty("java.io.tmpdir"), "checkContactDevice.xml").getPath();
		// The script variable is cleared before and after the check so a value left from an
		// earlier run cannot be reused.
		Cp.exec("unset(\"_portMapCheck\");");
		Cp.exec("_portMapCheck = com.velvevik.orbit.inter_substrate_checks.PinMapCheck" + 
				".executeChecking(%b, %b, %b, %b, %b, %b, %d);", true, true, true, true, true, true, 0);
		Cp.exec("_portMapCheck.exportResultXML(\"%s\")", checkFileName);
		Cp.exec("unset(\"_portMapCheck\");");
		ABrowserControl.displayFile(checkFileName);
	}


	/**
	 * Returns the touching pair as (layer of A, layer of B), or null when either device has no
	 * layer shared by all of its qualifying pads. With several shared layers it takes A's
	 * highest-order layer and B's lowest-order one; a flipped device takes the opposite end.
	 * Example: A shares orders {1,2,3} and B shares {5,6}, neither flipped, so the result is
	 * (order 3, order 5); if A is flipped it becomes (order 1, order 5).
	 */
	public static APair<Layer,Layer> findContactLayer(Device deviceA, Device deviceB) {

		Set<Layer> la = null;
		Set<Layer> lb = null;

		for(PinTemplate pt: deviceA.getTemplate().getPins().stream().filter(pt->pt.getType()!=PinTemplate.Type.VIA).collect(Collectors.toList())) {
			// Pins whose pad is used by more than one port template do not narrow the layer set.
			if (pt.getPortTemplateCount() > 1L){
				continue;
			}
			Set<Layer> s = pt.getPadTemplate().getLayers();
			// The first qualifying pin seeds the set, and retainAll then keeps only the layers
			// that every later pin's pad also has.
			if (la == null) {
				la = s;
			} else {
				la.retainAll(s);
			}
		}

		for (PinTemplate pt: deviceB.getTemplate().getPins().stream().filter(pt->pt.getType()!=PinTemplate.Type.VIA).collect(Collectors.toList())) {
			if (pt.getPortTemplateCount() > 1L){
				continue;
			}
			Set<Layer> s = pt.getPadTemplate().getLayers();
			if (lb == null) {
				lb = s;
			} else {
				lb.retainAll(s);
			}
		}

		// A device whose non-via pins all have several port templates leaves its set null, so it
		// has no contact layer.
		if(la == null || la.size() == 0 || lb == null || lb.size() == 0 ) {
			return null;
		}

		if(la.size() == 1 && lb.size() == 1) {
			return new APair<Layer, Layer>(la.iterator().next(), lb.iterator().next());
		}


		Layer mnla = la.iterator().next();
		Layer mxla = mnla;
		Layer mnlb = lb.iterator().next();
		Layer mxlb = mnlb;

		for(Layer l: la) {
			if(l.getOrder() < mnla.getOrder()) {
				mnla = l;
			}
			if(l.getOrder() > mxla.getOrder()) {
				mxla = l;
			}
		}
		for(Layer l: lb) {
			if(l.getOrder() < mnlb.getOrder()) {
				mnlb = l;
			}
			if(l.getOrder() > mxlb.getOrder()) {
				mxlb = l;
			}
		}

		if(deviceA.getFlipped()) {
			mxla = mnla;
		}
		if(deviceB.getFlipped()) {
			mnlb = mxlb;
		}
		return new APair<Layer, Layer>(mxla, mnlb);
	}
	
	public static void autoContactLayer(DeviceMap dm) {
		// The reference copy sits under the contact device, so the parent is side A and the copy
		// is side B.
		Device deviceA = dm.getCopyDevice().getAParentDevice();
		Device deviceB = dm.getCopyDevice();
		String devicePathAStr = deviceA.getADevicePath().toString();
		String devicePathBStr = deviceB.getADevicePath().toString();
		
		// A contact layer needs two distinct device paths; equal paths are logged and nothing is
		// created.
		if(devicePathAStr.equals(devicePathBStr)) {
			ALog.logError("Cannot set a contact layer with the same devicePath. Need to choose two different devicePaths.");
			return;
		}
		APair<Layer, Layer>  player = findContactLayer(deviceA, deviceB);
		if(player == null) {
			ALog.logError("Cannot find contact layers. Please check all pins on the common layer.");
			return;
		}
		Layer layerA = player.first;
		Layer layerB = player.second;
		String layerAName = layerA.getName();
		String layerBName = layerB.getName();

		ContactLayer cl = ContactLayer.create(OrbitIO.getCurDb(), devicePathAStr, layerAName, devicePathBStr, layerBName);

		if(cl != null) {
			ALog.logInfo("Auto Contact Layer (%s %s) - (%s %s)", 
					dm.getContact().getName(), layerA.getName(),
					dm.getReference().getName(), layerB.getName());
		}
	}

	public static void autoDbContactLayer(Db db) {
		// Fills in a contact layer only for maps that have none yet between the copy's parent path
		// and the copy's own path, leaving existing ones untouched.
		for(DeviceMap dm: db.getObjects(DeviceMap.class)) {
			Device copyDevice = dm.getCopyDevice();
			DevicePath copyDP = copyDevice.getADevicePath();
			DevicePath contactDP = copyDevice.getADevicePath();
			contactDP.removeLast();

			var cl = ContactLayer.get(contactDP, copyDP).stream().findFirst().orElse(null);
			if(cl == null) {
				autoContactLayer(dm);
			}
		}
	}
	
	
	/**
	 * Moves contactDev so that matching ports line up with referDev, using a script object that
	 * takes port pairs. Returns false without moving when the two templates do not have the same
	 * sorted non-via pin names or have fewer than two such pins.
	 */
	public static boolean autoAlignDevice(Device contactDev, Device referDev)
	{
		// Align contactDev to referDev

		// step1: find port pair as reference points
		DeviceTemplate contactDT = contactDev.getTemplate();
		DeviceTemplate referDT = referDev.getTemplate();
		
		ArrayList<PinTemplate> sa = new ArrayList<>();
		ArrayList<PinTemplate> sb = new ArrayList<>();
		
		contactDT.getPins().stream().filter(pt->pt.getType()!=PinTemplate.Type.VIA).forEach(pt->sa.add(pt));
		referDT.getPins().stream().filter(pt->pt.getType()!=PinTemplate.Type.VIA).forEach(pt->sb.add(pt));

		// at least two pins
		if ( sa.size()<2 || sa.size() != sb.size() ) {
			return false;
		}
		// Both lists are sorted by name so equal indexes refer to pins of the same name in both
		// templates.
		Collections.sort(sa, (x,y) -> x.getName().compareTo( y.getName()));
		Collections.sort(sb, (x,y) -> x.getName().compareTo( y.getName()));
		
		for (int i=0; i<sa.size(); i++) {
			if(! sa.get(i).getName().equals(sb.get(i).getName())) {
				return false;
			}
		}
		
		ArrayList<APair<PortTemplate, PortTemplate>> pts = new ArrayList<>();

		//check two non-shared port template
		for(int i=0; i<sa.size() && pts.size()<2; i++) {
			long countA = sa.get(i).getPortTemplateCount();
			long countB = sb.get(i).getPortTemplateCount();
			if(countA ==1 && countB ==1) {
				pts.add(new APair(sa.get(i).getFirstPortTemplate(), sb.get(i).getFirstPortTemplate()));
			}
		}
		
		//find the third non-shared port template, and is not colinear to other two
		for(int i=0; i<sa.size(); i++) {
			long countA = sa.get(i).getPortTemplateCount();
			long countB = sb.get(i).getPortTemplateCount();
			if( countA==1 || countB==1) {
				APair<PortTemplate, PortTemplate> p = new APair(sa.get(i).getFirstPortTemplate(), sb.get(i).getFirstPortTemplate());
				APoint2D pa = pts.get(0).first.getLoc();
				APoint2D pb = pts.get(1).first.getLoc();
				APoint2D pc = p.first.getLoc();
				if(! APoint2D.isColinear(pa, pb, pc)) {
					pts.add(p);
					break;
				}
			}
		}
		//move contactDev to align with referDev

		Cp.exec("_mountedDevice = new com.pribefen.orbit.pi.systemLevelVerilog.align_device_footprint"+
				".AlignDeviceToFootprint.MovedDevice(\"%s\")" , referDev.getADevicePath().toString());

		// Each pair is passed as reference path and port first, then contact path and port; the
		// port templates are looked up again by key inside the script.
		for(APair<PortTemplate, PortTemplate> p : pts) {
			String portAGetByKeyStr = String.format("curDb().getByKeyStr(PortTemplate.class, \"%s\")", p.first.getKeyStr());
			String portBGetByKeyStr = String.format("curDb().getByKeyStr(PortTemplate.class, \"%s\")", p.second.getKeyStr());
			Cp.exec("_mountedDevice.addContactedPortPair(\"%s\", %s, \"%s\", %s);",
					referDev.getADevicePath().toString(), portBGetByKeyStr,
					contactDev.getADevicePath().toString(), portAGetByKeyStr);
		}
		// The move happens only after every pair is added, and the script variable is then
		// cleared.
		Cp.exec("_mountedDevice.moveDevice();");
		Cp.exec("unset(\"_mountedDevice\");");
		OrbitIO.getApp().refreshCurrentView(false);
		return true;
	}

	/**
	 * True when b's width and height are each within fraction p of a's, either as given or with b
	 * rotated 90 degrees. Example: a is 100 by 50 and p is 0.05, so width must lie in 95..105 and
	 * height in 47.5..52.5; b at 104 by 49 passes directly, and b at 50 by 100 passes through the
	 * rotated test.
	 */
	public static boolean sizeMatchWithTolerance(ARect a, ARect b, double p) {
		assert(p >= 0 && p <= 1);
		long aw = a.width(); long ah = a.height();
		long bw = b.width(); long bh = b.height();

		if( aw*(1-p) <= bw && bw <= aw*(1+p) && ah*(1-p) <= bh && bh <= ah *(1+p)) {
			return true;
		}
		if( aw*(1-p) <= bh && bh <= aw*(1+p) && ah*(1-p) <= bw && bw <= ah *(1+p)) {
			return true;
		}
		return false;
	}

	/**
	 * True when both templates have the same set of non-via pin names; duplicate names count once,
	 * and pin counts are not compared.
	 */
	public static boolean pinNameMatch(DeviceTemplate aDT, DeviceTemplate bDT) {
		HashSet<String> sa = new HashSet<>();
		HashSet<String> sb = new HashSet<>();
		aDT.getPins().stream().filter(pt->pt.getType()!=PinTemplate.Type.VIA).forEach(pt->sa.add(pt.getName()));
		bDT.getPins().stream().filter(pt->pt.getType()!=PinTemplate.Type.VIA).forEach(pt->sb.add(pt.getName()));

		if (sa.size()!=sb.size()) {
			return false;
		}
		return sa.containsAll(sb);
	}

	/**
	 * Only BOARD on PACKAGE or PACKAGEDDIE, PACKAGE on DIE and DIE on INTERPOSER are accepted;
	 * every other pairing returns false.
	 */
	public static boolean placeableType(DeviceTemplate.Type contactDesignType, DeviceTemplate.Type referDesignType) {
		//contactDev := BOARD
		if(contactDesignType == DeviceTemplate.Type.BOARD) {
			if(referDesignType == DeviceTemplate.Type.PACKAGE) {
				return true;
			}
			else if(referDesignType == DeviceTemplate.Type.PACKAGEDDIE) {
				return true;
			}
		}
		//contactDev := PACKAGE
		else if(contactDesignType ==  DeviceTemplate.Type.PACKAGE) {
			if(referDesignType == DeviceTemplate.Type.DIE) {
				return true;
			}
		}
		//contactDev := DIE
		else if(contactDesignType ==  DeviceTemplate.Type.DIE) {
			if(referDesignType == DeviceTemplate.Type.INTERPOSER) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects top-level instances of other templates that pass each enabled test: equal template
	 * name, bounding boxes within 5 percent, and equal pin name sets. Templates with no instance
	 * are skipped.
	 */
	public static List<Device> recommendReference(Db db, Device contactDev, boolean checkBoundingBox, boolean checkDeviceTemplateName, boolean checkPinName) {
		ArrayList<Device> ret = new ArrayList<>();
		DeviceTemplate contactDT = contactDev.getTemplate();
		ARect contactBB = contactDT.getBB();
		DevicePath contactDP = contactDev.getADevicePath();

		for(DeviceTemplate refDT: db.getObjects(DeviceTemplate.class)) {
			if(refDT.equals(contactDT)) continue;
			if(refDT.getAnInstance() == null) continue;
			if(checkDeviceTemplateName && !refDT.getName().equals(contactDT.getName())) continue;
			ARect refBB = refDT.getBB();
			if(checkBoundingBox && ! sizeMatchWithTolerance(contactBB, refBB, 0.05)) continue;
			if(checkPinName && ! pinNameMatch(contactDT, refDT)) continue;
			for(Device d : refDT.getDeviceInstances()) {
				// Candidates under the same top device as contactDev are skipped, as are nested
				// ones.
				if(contactDP.getFirst() == d.getADevicePath().getFirst()) continue;
				if(d.getADevicePath().size()>1) continue;

				// Placement is judged by the type of contactDev's top-level device, not by the
				// type of contactDev's own template.
				if(! placeableType(contactDP.getFirst().getTemplate().getType(), refDT.getType())) continue;
				ret.add(d);
			}
		}
		return ret;
	}

	// contact device list import/export as csv
	public static class ContactDeviceCSVManager {
		/**
		 * Column order used for both export and import.
		 */
		public static String[] getHeader() {
			return new String[]{"ContactDevice", "ReferDevice", "ContactLayer", "ReferLayer"};
		}

		public static CSVDocument openCSVFile( final String filePath ) {
			ALog.logInfo( "Open CSV %s ...", filePath );

			CSVDocument doc;

			try {
				// Fields are split on commas; a parse failure is logged and null is returned to
				// the caller.
				final CSVDOMParser parser = new CSVDOMParser( true, null );
				parser.setDataSepExpression( "," );

				doc = parser.parse( filePath );
			} catch ( final CSVDOMParser.CSVDOMException e ) {
				ALog.logDebug(e);
				ALog.logError( "Problems reading " + filePath );
				return null;
			}

			ALog.logInfo( "Read Contact Devices CSV from: %s", filePath );

			return doc;
		}

		/**
		 * Adds one device map and contact layer for each CSV row; clean deletes all existing maps
		 * first. Columns are read by position through the file's header, so the file must follow
		 * getHeader's column order.
		 */
		public static void importContactDeviceList(Db db, String filePath, boolean clean) {

			CSVDocument csv = openCSVFile(filePath);

			if ( null == db ) {
				ALog.logError("Cannot add contact devices, no current database.");
				return;
			}

			if ( null == csv ) {
				ALog.logError("Cannot add contact devices, no csv file");
				return;
			}

			// History and listeners stay off for the whole bulk load and are turned back on in
			// finally, even after an exception.
			db.setHistoryEnabled(false);
			db.setListenersEnabled(false);

			try {
				if(clean) {
					DeviceMap.deleteAll(db);
				}

				String[] header = csv.getAttributeNames();
				for(int i=0;i < csv.getItemCount(); i++) {
					final String contactDTKeyStr = csv.getItemValue(i, header[0]);
					final String referDTKeyStr = csv.getItemValue(i, header[1]);
					final String contactLayerStr = csv.getItemValue(i, header[2]);
					final String referLayerStr = csv.getItemValue(i, header[3]);

					DeviceTemplate referDT = db.getByKeyStr(DeviceTemplate.class, referDTKeyStr );

					// Rows naming an unknown reference template are logged with a 1-based row
					// number and skipped; the rest of the file still loads.
					if(null == referDT) {
						ALog.logInfo("Could not create contact map, item %d: %s,%s,%s,%s. No reference device template found.",
								i+1, contactDTKeyStr, referDTKeyStr, contactLayerStr, referLayerStr);
						continue;
					}

					// The map is attached to the first instance found of the reference template.
					Device referDev = referDT.getAnInstance();
					DeviceMap dm = DeviceMap.create(db, contactDTKeyStr, referDTKeyStr, referDev.getKeyStr());

					if(dm == null) {
						ALog.logInfo("Could not create contact map, item %d: %s,%s,%s,%s.",
								i+1, contactDTKeyStr, referDTKeyStr, contactLayerStr, referLayerStr);
					} else {
						Device deviceA = dm.getCopyDevice().getAParentDevice();
						Device deviceB = dm.getCopyDevice();
						String devicePathAStr = deviceA.getADevicePath().toString();
						String devicePathBStr = deviceB.getADevicePath().toString();
						String layerAName = contactLayerStr;
						String layerBName = referLayerStr;

						ContactLayer cl = ContactLayer.create(db, devicePathAStr, layerAName, devicePathBStr, layerBName);
						if(cl == null) {
							ALog.logInfo("Cannot create contact layer, item %d: %s,%s,%s,%s",
									i+1, contactDTKeyStr, referDTKeyStr, contactLayerStr, referLayerStr);
						}
					}
				}
			}
			catch (final Exception e ) {
				ALog.logError( e, "Unexpected exception during data load.");
			} finally {
				db.setListenersEnabled(true);
				db.setHistoryEnabled(true);
			}
		}

		/**
		 * Writes the header, then one row per device map with its contact and reference template
		 * keys and its contact layer names. Maps without a contact layer get two empty fields, so
		 * every row has four columns. If the database has no DeviceMap class, only the header is
		 * written.
		 */
		public static void exportContactDeviceList(Db db, String filePath) {
			File file = new File(filePath);

			try(FileWriter fileWriter = new FileWriter( file )){

				String header = StringUtils.join(getHeader(), ",");
				fileWriter.write(header);
				fileWriter.write("\n");

				DbClass contactDeviceClass = db.getDbClass( "DeviceMap" );
				if(contactDeviceClass != null) {

					for ( final DeviceMap dm : AUtil.linkedList(db.getObjects(DeviceMap.class)) ) {
						final StringBuilder sb = new StringBuilder();
						final DevicePath copyDP = dm.getCopyDevice().getADevicePath();
						final DevicePath contactDP = dm.getCopyDevice().getADevicePath();
						contactDP.removeLast();
						var cl = ContactLayer.get(contactDP, copyDP).stream().findFirst().orElse(null);

						sb.append(dm.getContact().getKeyStr());
						sb.append(",");
						sb.append(dm.getReference().getKeyStr());
						if(cl!=null) {
							sb.append(",");
							sb.append(cl.getContactLayerA().getName());
							sb.append(",");
							sb.append(cl.getContactLayerB().getName());
						}
						else {
							sb.append(",");
							sb.append(",");
						}
						fileWriter.write(sb.toString());
						fileWriter.write("\n");
					}
				}
			}
			catch(IOException e) {
				ALog.logError("Something wrong during writting %s", filePath);
			}
		}

	}

	public static class UnicornAPI{
		/**
		 * Returns null after logging if the file cannot be opened, and callers must stop on null.
		 */
		private static FileWriter createCSVFile(String filePath) {

			try {
				FileWriter fileWriter = new FileWriter( new File(filePath) );
				return fileWriter;
			} catch (IOException e) {
				ALog.logError("Can not open " + filePath + " for writing");
				return null;
			}
		}

		private static void closeCSVFile(FileWriter fileWriter, String filePath) {
			try {
				fileWriter.close();
				ALog.logInfo("Wrote to CSV file: " + filePath);
			} catch (IOException e) {
				ALog.logError(e, "Problems when closing");
			}
		}

		/**
		 * Writes one row per child device of the current design, giving the device, template and
		 * substrate names and the template key.
		 */
		public static void writeTopDeivceTemplateCSV(String filePath) {

			Db db = OrbitIO.getCurDb();
			if (db == null) {
				ALog.logError("No database is open");
				return;
			}

			FileWriter fileWriter = createCSVFile(filePath);
			if(fileWriter==null) {
				return;
			}
			try {
				fileWriter.write("device_name,template_name,substrate_name,template_key\n");

			} catch (IOException e) {
				ALog.logError(e);
			}
			Design design = OrbitIO.getCurDesign();
			Stream<Device> devs = design.getChildren().stream();
			// A write error on one device is logged and the loop goes on with the next one.
			devs.forEach(dev->{
				try {
					fileWriter.write(String.format("%s,%s,%s,%s\n", dev.getName(), dev.getTemplate().getName(), 
							dev.getSubstrate().getName(), dev.getTemplate().getKeyStr()));
				} catch (IOException e) {
					ALog.logError(e);				
				}
			});

			// The writer is closed even when earlier writes failed, since those errors are only
			// logged.
			closeCSVFile(fileWriter, filePath);
		}

	}
}
