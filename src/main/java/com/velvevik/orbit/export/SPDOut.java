/*
 * Writes the current design database to a SPEED2000 text file. exportSpd first gathers the
 * substrate names to export, then writes a header and a package section holding the layer stack
 * with shapes and patches, nodes, traces and pad stacks, followed by partial-circuit and
 * connection blocks. Nodes must be written before traces and connections, because both look up
 * node names in mNodeNameMap, which writeNode fills. One counter, mKeyIndex, supplies numeric
 * suffixes for shapes, generated node and pin names, and traces. Names of the form node!!pin::net
 * are split by parseTokens.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.spd2000.SpdDBProcessor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class SPDOut {

	protected Db mDb = null;
	/**
	 * Shared running counter that makes shape, node, pin and trace names unique; it is only ever
	 * incremented, so a second export on the same instance continues the numbering.
	 */
	protected long mKeyIndex = 0;

	protected FileWriter mWriter = null;
	protected String mRootSubstrateName = null;
	protected boolean mRecursiveSubstrate = true;
	protected SpdDBProcessor.SpdUnit mSpdUnit = null;

	/**
	 * Names of the substrates being exported; every writer skips objects whose substrate is not in
	 * this set, and it is rebuilt on each export.
	 */
	protected HashSet<String> mSubstrates = new HashSet<>();
	/**
	 * Maps a pin instance key to its node name; filled by writeNode and read by writeTrace and
	 * writeComponent, so those lookups return null for pins writeNode never reached.
	 */
	protected HashMap<String, String> mNodeNameMap = new HashMap<>();
	/**
	 * Layer key to its de-duplicated name, filled by writeLayer and consulted by getLayerName.
	 */
	protected HashMap<String, String> mRenamedLayers = new HashMap<>();
	
	public SPDOut(boolean recursiveSubstrate) {
		mDb = OrbitIO.getCurDb();
		mRecursiveSubstrate = recursiveSubstrate;
		mSpdUnit = new SpdDBProcessor.SpdUnit(mDb);
	}
	
	/**
	 * Leaves mSubstrates empty when the root name does not resolve, which makes exportSpd return
	 * false.
	 */
	protected void getExportSubstrates(final String substrate) {
		mSubstrates.clear();
		
		// root
		if (Substrate.getSubstrate(mDb, substrate) == null) {
			return;
		}
		mSubstrates.add(substrate);
		
		// In recursive mode, adds the substrate of every device placed on the root substrate and
		// of all its descendants.
		if (mRecursiveSubstrate) {
			for (Device d : getSubstrateDevices(substrate)) {
				HashSet<String> subs = new HashSet<>();
				getMeAndChildSubstrate(d, subs);
				mSubstrates.addAll(subs);
			}
		}
	}
	
	/**
	 * Depth-first walk that adds this device's substrate name and those of all its descendants to
	 * the given set.
	 */
	protected void getMeAndChildSubstrate(final Device device, HashSet<String> substrates) {
		substrates.add(device.getSubstrate().getName());
		for (Device d : device.getChildren()) {
			getMeAndChildSubstrate(d, substrates);
		}
	}
	
	/**
	 * Returns true only if the substrate exists and the whole file was written; any IOException is
	 * logged and reported as false.
	 */
	public boolean exportSpd(final String fileName, final String substrate) {
		getExportSubstrates(substrate);
		if (mSubstrates.isEmpty()) {
			return false;
		}
		
		mRootSubstrateName = substrate;
		try {
			// Any existing file is removed first so the output holds only this export.
			Files.deleteIfExists(Paths.get(fileName));
			File file = new File(fileName);
			mWriter = new FileWriter(file);
			
			writeHeader();
			writePackage();
			mWriter.flush();
			mWriter.close();
		}
		catch(IOException e) {
			ALog.logError(e.getMessage());
			return false;
		}

		return true;
	}
	
	protected void writeHeader() throws IOException {
		final String title = "Title - SPEED2000 file for version 2000.09 translated from ORBitIO file.\n\n";
		final String trans = ".Transient Timesteps = 100 Viewstep = 10 DC = No Window = Yes\n\n";
		assert (mWriter != null);
		
		mWriter.write(title);
		mWriter.write(trans);
	}
	
	protected void writePackage() throws IOException {
		final int meshx = 60;
		final int meshy = 60;
		
		assert (!mSubstrates.isEmpty());
		
		// The package is named after the first device found on the root substrate; with no such
		// device only the header is written.
		ArrayList<Device> devs = getSubstrateDevices(mRootSubstrateName);
		if (devs.isEmpty()) {
			return;
		}
		
		mWriter.write(String.format(".Mesh  Pkg = %s Mesh_X = %d  Mesh_Y = %d%n%n", devs.get(0).getName(), meshx, meshy));
		mWriter.write(String.format(".package %s%n", devs.get(0).getName()));
		writeLayer();
		
		// writeNode runs before writeTrace for each device, so the trace can resolve its start and
		// end pins through mNodeNameMap.
		for (Device device : devs) {
			writeNode(device);
			writeTrace(device);
		}
		
		writePadStack();
		mWriter.write(".EndPackage\n");
		
		for (Device device : devs) {
			writeCircuit(device);
		}
		
		mWriter.write(".End\n");
	}
	
	/**
	 * Writes the layer stack plus a Shape and a Patch line per metal in the exported substrates.
	 * Layer renaming happens first, so the shape and patch lines below already see unique names.
	 */
	protected void writeLayer() throws IOException {
		final String defThickness = "3.56e-002mm";

		HashSet<String> ls = new HashSet<>();
		ArrayList<Layer> ll = new ArrayList<>();
		
		// Substrate blocks follow HashSet iteration order, not the order substrates were added.
		for (String sname : mSubstrates) {
			Substrate ss = Substrate.getSubstrate(mDb, sname);
			ArrayList<Layer> tmp = new ArrayList<>();
			for (Layer l : ss.getLayers()) {
				if (l.getOrder() < 0) {
					// skip layers with negative order
					continue;
				}
				String n = l.getName();

				// make duplicated layer names unique by appending an index
				for (int i = 0; ls.contains(n); n = l.getName() + (i++)) {}
				if (!n.equals(l.getName())) {
					mRenamedLayers.put(l.getKeyStr(), n);
				}
				ls.add(n);
				tmp.add(l);
			}
			// sorted in reverse order
			Collections.sort(tmp, Collections.reverseOrder());
			
			ll.addAll(tmp);
		}
		
		// shapes
		for (Metal m : mDb.getObjects(Metal.class)) {
			Layer l = m.getLayer();
			if (!mSubstrates.contains(l.getSubstrate().getName())) {
				continue;
			}
			
			String name = "Shape$" + getLayerName(l);
			mWriter.write(".Shape " + name + "\n");
			
			// The geometry keyword is split from its values at the first space so the key index
			// and layer name can be inserted after it; for example "Box 1mm 2mm" on layer M1 with
			// counter 3 becomes "Box3::M1+ 1mm 2mm".
			String s1 = toSpdGeomString(m.getGeom());
			int i = s1.indexOf(' ');
			// An unsupported geometry yields an empty string, so indexOf returns -1 and no
			// geometry line is written.
			if (i <= 0) {
				continue;
			}
			String s2 = (mKeyIndex++) + "::" + getLayerName(l) + "+";
			mWriter.write(s1.substring(0, i) + s2 + s1.substring(i) + "\n");
		}

		// layers
		boolean firstMedium = true; // no medium before the first layer
		int i = 0;
		for (Layer l : ll) {
			if (!firstMedium) {
				i += 2;
				mWriter.write("Medium$"+i+" Thickness = "+defThickness);
				mWriter.write("\n");
			}
			else {
				firstMedium = false;
			}

			String dt = "signal"; // TODO: guess layer type

			mWriter.write(getSpdLayerName(l, dt));
			if (l.getWidth() > 0) {
				// Width and height are converted through the SPD unit helper; a non-positive
				// height falls back to the default thickness.
				mWriter.write(" Width = "+String.format("%emm", internalUnitToSpd(l.getWidth())));
			}
			
			if (l.getHeight() > 0) {
				mWriter.write(" Thickness = "+String.format("%emm", internalUnitToSpd(l.getHeight())));
			}
			else {
				mWriter.write(" Thickness = "+defThickness);
			}
			mWriter.write("\n");
		}
		
		// patch
		for (Metal m : mDb.getObjects(Metal.class)) {
			Layer l = m.getLayer();
			if (!mSubstrates.contains(l.getSubstrate().getName())) {
				continue;
			}

			// Patch names use the lower-cased layer name with any signal$, plane$ or medium$
			// prefix removed.
			String ln = getShortLayerName(l);
			mWriter.write("Patch$"+ln + " Shape = Shape$"+ln+"\n" + "+\t Layer = " + getSpdLayerName(l, "signal") + "\n");
		}
		
		mWriter.write("\n");
	}
	
	/**
	 * Returns the unique name of the layer.
	 */
	protected String getLayerName(final Layer layer) {
		// An empty stored name is treated like a missing one and falls back to the layer's own
		// name.
		String n = mRenamedLayers.get(layer.getKeyStr());
		if (n == null || n.isEmpty()) {
			n = layer.getName();
		}
		
		return n;
	}
	
	// spd ".node" 
	protected void writeNode(Device device) throws IOException {
		if (!mSubstrates.contains(device.getSubstrate().getName())) {
			return;
		}
		// The device origin is added to each pin location to place nodes in package coordinates.
		DevicePath surrogate = device.getADevicePath();
		final APoint2D devLoc = surrogate.getOrigin();
		
		for (PinInstance p : device.getPins()) {
			String nodeName = mNodeNameMap.get(p.getKeyStr());
			// A pin already given a node name is not written again, so each pin appears at most
			// once even if reached through several parents.
			if (nodeName != null) {
				continue;
			}
			PinTemplate dpt = p.getPinTemplate();
			PadTemplate pt = dpt.getPadTemplate();
			APoint2D loc = p.getLoc();
			
			// Every node of a device is placed on the top layer of that device's substrate, with a
			// "signal$" prefix.
			Layer l = device.getSubstrate().getTopLayer();
			String lsName = getSpdLayerName(l, "signal");
			
			nodeName = getNodeName(p);
			mNodeNameMap.put(p.getKeyStr(), nodeName);
			
			String n = String.format("%s x = %emm y = %emm Layer = %s PadStack = %s%n",
					nodeName, 
					internalUnitToSpd(loc.getX() + devLoc.getX()), 
					internalUnitToSpd(loc.getY() + devLoc.getY()), 
					lsName,
					pt.getName());
			mWriter.write(n);
		}

		// Children are visited too; each one is checked against the exported substrates on entry.
		for (Device d : device.getChildren()) {
			writeNode(d);
		}
	}
	
	// spd ".trace"
	protected void writeTrace(final Device device) throws IOException {
		// Scans every wire in the exported substrates. A trace is written only when both path ends
		// match pin locations of this device's own pins exactly; pins of its children are not
		// searched.
		for (Wire w : mDb.getObjects(Wire.class)) {
			if (!mSubstrates.contains(w.getLayer().getSubstrate().getName())) {
				continue;
			}
			APath path = w.getPath();
			PinInstance portStart = getPortByLoc(device, path.getFirstPoint());
			PinInstance portEnd = getPortByLoc(device, path.getLastPoint());
			
			if (portStart == null || portEnd == null) {
				continue;
			}

			String n = String.format("%s StartingNode = %s EndingNode = %s Width = %emm%n", 
					getTraceName(w), 
					mNodeNameMap.get(portStart.getKeyStr()), 
					mNodeNameMap.get(portEnd.getKeyStr()), 
					internalUnitToSpd(path.getWidth()));
			mWriter.write(n);
		}
	}
	
	protected void writePadStack() throws IOException {
		// Writes every pad template in the database, without filtering by substrate.
		for (PadTemplate pt : mDb.getObjects(PadTemplate.class)) {
			mWriter.write(".PadStackDef "+pt.getName()+"\n");
			
			for (LayerShape ls : pt.getLayerShapes()) {
				Layer l = ls.getLayer();
				mWriter.write(".PadDef "+getSpdLayerName(l, "signal")+"\n");
				mWriter.write("Regular "+toSpdGeomString(ls.getGeom())+"\n");
				mWriter.write(".EndPadDef\n");
			}
			mWriter.write(".EndPadStackDef\n\n");
		}
	}
	
	// circuit
	protected void writeCircuit(final Device devParent) throws IOException {
		// partial circuit
		HashSet<String> partials = new HashSet<>();
		writePartialCkt(devParent, partials);
		
		writeComponent(devParent.getName(), devParent, partials);
	}
	
	protected String getExtNodeString(final Device device) {
		int pinCnt = 0;
		StringBuilder builder = new StringBuilder();
		for (PinInstance port : device.getPins()) {
			// Starts a continuation line ("\n+\t") after every 15 pins, so the 16th pin begins a
			// new line.
			if (pinCnt > 0 && (pinCnt%15) == 0) {
				builder.append("\n+\t");
			}
			pinCnt++;
			PinTemplate tp = port.getPinTemplate();
			ArrayList<String> tokens = parseTokens(tp.getName(), new String[]{"!!", "::"});
			// Index 1 is the text after "!!"; when it is empty the part before the first delimiter
			// is used instead.
			String pinName = tokens.get(1);
			if (pinName == null || pinName.isEmpty()) {
				pinName = tokens.get(0);
			}
			builder.append(pinName + " ");
		}
		
		return builder.toString();
	}
	
	/**
	 * Depth-first; each device template gets one empty .PartialCkt, named on its first occurrence,
	 * with external nodes taken from that first device's pins.
	 */
	protected void writePartialCkt(final Device device, HashSet<String> partials) throws IOException {
		for (Device d : device.getChildren()) {
			if (!mSubstrates.contains(d.getSubstrate().getName())) {
				continue;
			}
			String dtName = d.getTemplate().getName();
			String dtKey = d.getTemplate().getKeyStr();
			if (partials.contains(dtKey)) {
				continue;
			}
			
			String extNodes = getExtNodeString(d);
			partials.add(dtKey);
			
			mWriter.write(".PartialCkt "+ dtName +" ExtNode = " + extNodes + "\n");
			mWriter.write(".EndPartialCkt\n\n");
			writePartialCkt(d, partials);
		}
	}
	
	/**
	 * pkgName stays the root device name through the recursion, so every pin is tied to a node of
	 * that package.
	 */
	protected void writeComponent(final String pkgName, final Device devParent, HashSet<String> partials) throws IOException {
		for (Device d : devParent.getChildren()) {
			if (!mSubstrates.contains(d.getSubstrate().getName())) {
				continue;
			}
			
			// only devices whose template has a partial circuit
			DeviceTemplate dt = d.getTemplate();
			if (!partials.contains(dt.getKeyStr())) {
				continue;
			}
			mWriter.write(".Connect  " + d.getName() + " " + dt.getName() + "\n");

			for (PinInstance p : d.getPins()) {
				ArrayList<String> tokens = parseTokens(p.getPinTemplate().getName(), 
						new String[]{"!!", "::"});
				String pinName = tokens.get(1);
				if (pinName == null || pinName.isEmpty()) {
					pinName = tokens.get(0);
				}
				mWriter.write(pinName + " " + pkgName + "."+mNodeNameMap.get(p.getKeyStr()) + "\n");
			}
			mWriter.write(".EndC\n\n");
			
			writeComponent(pkgName, d, partials);
		}
	}
	
	/**
	 * Circles emit only the radius and boxes only width and height; any other type is logged and
	 * gives an empty string.
	 */
	protected String toSpdGeomString(final AGeom geom) {
		String n = "";
		if (geom instanceof APolygon) {
			APolygon g = (APolygon)geom;
			n = "Polygon ";
			int i = 0;
			for (APoint2D p : g.getPoints()) {
				// Starts a continuation line after every 8 points.
				if (i > 0 && (i%8) == 0) {
					n += "\n+\t";
				}
				i++;
				n += String.format("%emm", internalUnitToSpd(p.getX())) + " ";
				n += String.format("%emm", internalUnitToSpd(p.getY())) + " ";
			}
			
			n += "\n";
		}
		else if (geom instanceof ACircle) {
			ACircle c = (ACircle)geom;
			n = "Circle " + String.format("%emm", internalUnitToSpd(c.getR()));
		}
		else if (geom instanceof ARect) {
			ARect r = (ARect)geom;
			n = "Box ";
			n += (String.format("%emm", internalUnitToSpd(r.width())) + " ");
			n += String.format("%emm", internalUnitToSpd(r.height()));
		}
		else {
			ALog.logError(new Exception(), "Unsupported geometry type %s", geom.getClass().getSimpleName());
		}
		
		return n;
	}
	
	/**
	 * Lower-cases the name and prefixes it unless it already starts with the prefix: "TOP" becomes
	 * "signal$top", while "Signal$Top" becomes "signal$top" with no second prefix.
	 */
	protected String getSpdLayerName(final Layer layer, String preFix) {
		String n = getLayerName(layer).toLowerCase();
		preFix = preFix.toLowerCase();
		preFix += "$";
		if (n.startsWith(preFix)) {
			return n;
		}
		return (preFix + n);
	}
	
	protected String getShortLayerName(final Layer layer) {
		String[] layerPreFix = {"signal$", "plane$", "medium$"};
		String ln = getLayerName(layer).toLowerCase();
		for (int i = 0; i < layerPreFix.length; i++) {
			if (ln.startsWith(layerPreFix[i])) {
				ln = ln.substring(layerPreFix[i].length());
				break;
			}
		}
		
		return ln;
	}

	
	/**
	 * Builds names like "node1!!pin1::gnd". A first part that is not longer than 4 characters or
	 * does not start with "node" becomes the pin name and is replaced by a counter-based node, so
	 * "U1!!3::vcc" becomes "Node7!!u1::<net>" when the counter is 7.
	 */
	protected String getNodeName(final PinInstance port) {
		String n = mNodeNameMap.get(port.getKeyStr());
		if (n != null) {
			return n;
		}
		
		// node name = node1!!pin1::gnd
		// ==> nodename = node1, pinname = pin1, netname = gnd
		ArrayList<String> tokens = parseTokens(port.getName(), new String[]{"!!", "::"});
		String nodeName = tokens.get(0);
		String pinName = tokens.get(1);
		String netName = tokens.get(2);
		
		if (nodeName == null) {
			return null;
		}

		nodeName = nodeName.toLowerCase();
		if (nodeName.length() <= 4 || !nodeName.startsWith("node")) {
			pinName = nodeName;
			nodeName = "Node"+(mKeyIndex++);
		}
		if (pinName == null || pinName.isEmpty()) {
			pinName = ""+(mKeyIndex++);
		}
		
		// The net part is always replaced by the topmost net reachable through the device path,
		// whatever name the port carried.
		Net topNet = NetMap.getTopmostNet(port.getNet(), port.getDevice().getADevicePath());
		if (netName == null || !netName.equals(topNet.getName())) {
			netName = topNet.getName();
		}
		
		n = nodeName + "!!" + pinName + "::" + netName;

		return n;
	}

	protected double internalUnitToSpd(double v) {
		return mSpdUnit.internalToSpd(v, "m", "m");
	}
	
	protected String getTraceName(final Wire wire) {
		return("Trace"+(mKeyIndex++)+"::"+wire.getNet().getName());
	}

	/**
	 * Compares coordinates with exact double equality; a point that is off by any amount matches
	 * no pin.
	 */
	protected PinInstance getPortByLoc(Device device, APoint2D point) {
		for (PinInstance p : device.getPins()) {
			APoint2D loc = p.getLoc();
			if (loc.getX() == point.getX() && loc.getY() == point.getY()) {
				return p;
			}
		}
		return null;
	}
	
	// substrate devices that use the substrate sName
	protected ArrayList<Device> getSubstrateDevices(final String sName) {
		ArrayList<Device> devices = new ArrayList<>();
		
		Substrate substrate = Substrate.getSubstrate(mDb, sName);
		
		// Collects devices flagged as substrates whose substrate is the same object found by name;
		// an unknown name yields an empty list.
		for (Device d : mDb.getObjects(Device.class)) {
			if (!d.getIsSubstrate()) {
				continue;
			}
			Substrate s = d.getSubstrate();
			if (s != null && s == substrate) {
				devices.add(d);
			}
		}

		return devices;
	}
	
	// ex. parse node1!!pin1::gnd
	// ==> nodename = node1, pinname = pin1, netname = gnd
	protected ArrayList<String> parseTokens(final String str, final String[] delimiters) {
		ArrayList<String> tokens = new ArrayList<>(); 
		ArrayList<Integer> pos = new ArrayList<>(); 
		
		// put default empty
		tokens.add("");
		for (int i = 0; str != null && i < delimiters.length; i++) {
			pos.add(str.indexOf(delimiters[i]));
		}

		int minPos = Integer.MAX_VALUE;
		for (int i = 0; i < pos.size(); i++) {
			// skip not found
			int startPos = pos.get(i);
			if (startPos < 0) {
				tokens.add("");
				continue;
			}
			// first index
			if (minPos > startPos) {
				minPos = startPos;
			}
			
			int endPos = str.length();
			for (int k : pos) {
				if (k > startPos && k < endPos) {
					endPos = k;
				}
			}

			if (startPos + delimiters[i].length() == str.length()) {
				tokens.add("");
				continue;
			}
			
			String token = str.substring(startPos + delimiters[i].length(), endPos);
			tokens.add(token);
		}
		// With no delimiter found, the whole string is the first token.
		tokens.set(0, (minPos == Integer.MAX_VALUE) ? str : str.substring(0, minPos));
		
		return tokens;
	}
}
