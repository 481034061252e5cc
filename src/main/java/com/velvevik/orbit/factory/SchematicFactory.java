package com.velvevik.orbit.factory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairUI;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class SchematicFactory {
	/**
	 * Generate a synthetic device based on a netlist that is local to a device
	 * within the current design (top level or subdesign)
	 * 
	 * @param parentPath: the path to the DevicePath where this device would
	 *                    reside
	 * @param dividerLen: the side length of the symbol in user units; the
	 *                    instances from the netlist are spaced equally within it
	 * @param netListFile: the filepath to the csv file representing the netlist
	 * @param name: the name of the schematic that will be generated
	 * @return the created schematic device, or null if the parent path does not
	 *         exist
	 */
	public static Device makeSchematicSymbol(String parentPath, Double dividerLen, String netListFile, String name,
			DeviceTemplate.Type partType, String hints) {
		Db db = OrbitIO.getCurDb();
		DevicePath devicePath = DevicePath.fromString(OrbitIO.getCurDb(), parentPath);
		if (devicePath == null) {
			ALog.logWarn("DevicePath '%s' does not exist", parentPath);
			return null;
		}
		DeviceTemplate parentTemplate = devicePath.getDeviceTemplate();

		// create substrate
		Substrate s = Substrate.create(db, name + "_substrate");
		s.createDefaultLayers(partType);
		// create device template
		DeviceTemplate schemTemplate = DeviceTemplate.create(s, name, true);
		Unit unit = Design.getUnit(db);
		long dim = unit.fromUser(dividerLen);
		// This is a square of side dim centered on the origin. An odd dim loses one unit to
		// integer halving.
		schemTemplate.setBounds(new ARect(-dim / 2, -dim / 2, dim / 2, dim / 2));
		schemTemplate.setType(partType);
		// create device
		Device schemDevice = Device.create(name, schemTemplate, parentTemplate);
		APoint2D p = getFreeLoc();
		// Because the bounds are centered, shifting by half a side puts the symbol's lower-left
		// corner on the free point.
		p = p.add(dim / 2, dim / 2);
		schemDevice.setLoc(p);

		// shared pad template
		PadTemplate padTemplate = PadTemplate.create(db, s, "schemPadTemplate");
		// One pad shape, dim/25 square, is shared by every port. For example, dim 1000 gives 40 by
		// 40.
		LayerShape.create(db, s.getTopLayer(), padTemplate, new ARect(-dim / 50, -dim / 50, dim / 50, dim / 50));

		// namely 4 headers, even if none of them are differential
		ArrayList<String> headers = new ArrayList<>();
		headers.add("netname");
		headers.add("instancename");
		headers.add("pinname");
		headers.add("macroname");
		String[] h = (headers != null) ? headers.toArray(new String[] {}) : null;
		CSVDOMParser parser = new CSVDOMParser(false, h);
		// Fields split on a comma or on any run of whitespace.
		parser.setDataSepExpression(",|\\s+");
		// A parse error skips the rest of this block without logging. The symbol is still finished
		// and returned.
		try {
			CSVDocument doc = CSVDocument.newInstance(h);
			doc.setPath(netListFile);
			doc = parser.parse(netListFile);

			LinkedList<PortTemplate> portTemplates = new LinkedList<>();

			for (int i = 0; i < doc.getItemCount(); i++) {
				// The first and last parsed items are never read as netlist rows, so a file with
				// fewer than three items adds no instances.
				if (i == 0 || i == doc.getItemCount() - 1)
					continue;
				String nName = doc.getItemValue(i, "netname");
				String pName = doc.getItemValue(i, "pinname");
				String dName = doc.getItemValue(i, "instancename");
				String pinName = dName + ":" + pName;

				// create the instance of the device template
				// create pin on instance
				Device instance = schemTemplate.getChild(dName);
				DeviceTemplate instanceTemplate = null;
				if (instance == null) {
					instanceTemplate = DeviceTemplate.create(s, dName, true);
					instanceTemplate.setBounds(new ARect(-dim / 2, -dim / 2, dim / 2, dim / 2));
					instanceTemplate.setType(DeviceTemplate.Type.PACKAGEDDIE);
					instance = Device.create(dName, instanceTemplate, schemTemplate);
					// do this after
					instance.setLoc(new APoint2D(0, 0));
				} else {
					instanceTemplate = instance.getTemplate();
				}

				Net childNet = instanceTemplate.getNet(nName);
				if (childNet == null) {
					childNet = instanceTemplate.createNet(nName);
				}
				PinTemplate pinTemplate = PinTemplate.create(childNet, pinName);
				PinInstance.create(db, pinName, instance, pinTemplate);

				// create port template on new pin
				PortTemplate portTemplate = PortTemplate.create(pinTemplate);
				portTemplate.setPadTemplate(padTemplate);
				portTemplate.setLoc(new APoint2D(0, 0));

				Net parentNet = schemTemplate.getNet(nName);
				if (parentNet == null) {
					parentNet = Net.create(schemTemplate, nName);

				}
				// Child nets map to the same-named net on the symbol, so equal net names connect
				// across instances.
				NetMap.mapChildNet(instance, childNet, parentNet);

				portTemplates.add(portTemplate);

			}

			// Now that all the nets have been added, we can size the instances according
			// to the number of pins
			// size within parent design
			int numChildren = schemTemplate.childCount();
			// Children get equal-width slots across the symbol. For example, dim 1000 with 4
			// children gives width 250 and centers at -375, -125, 125 and 375.
			long xWidth = dim / numChildren;
			long lastX = schemTemplate.getBB().left() + xWidth / 2;
			for (Device child : schemTemplate.getChildren()) {
				DeviceTemplate childTemplate = child.getTemplate();
				ARect r = new ARect(-xWidth / 2, -dim / 2, xWidth / 2, dim / 2);
				childTemplate.setBounds(r);
				child.setLoc(new APoint2D(lastX, 0));
				lastX += xWidth;

				LinkedList<Net> netsOnChild = new LinkedList<>();
				int numPins = 0;
				for (PinTemplate pinTemplate : childTemplate.getPins()) {
					Net net = pinTemplate.getNet();
					if (!netsOnChild.contains(net)) {
						netsOnChild.add(net);
					}
					numPins++;
				}
				// we want to sort the pins by net (differential pair located together)
				Collections.sort(netsOnChild);

				// Ports sit on x = 0 at equal spacing. For example, 3 pins in dim 1000 land at y
				// -250, 0 and 250.
				long yDiv = dim / (numPins + 1);
				long lastY = -dim / 2 + yDiv;

				for (Net n : netsOnChild) {
					for (PortTemplate portTemplate : n.getPortTemplates()) {
						portTemplate.setLoc(new APoint2D(0, lastY));
						lastY += yDiv;
					}
				}

			}

		} catch (CSVDOMParser.CSVDOMException e) {
		}

		DiffPairUI.createDiffPairs(db, schemTemplate.getKeyStr(), "N/P Suffixes", false);
		// The current view must be a DesignView2D, or the cast throws.
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		OrbitIO.getCurDesign().getCurSelection().clear();
		v.getCanvas().zoomFit();
		return schemDevice;
	}

	/**
	 * Returns a point right of the lower-right corner of all existing devices, a tenth of their
	 * combined width away. Returns the origin when the design has no devices.
	 */
	protected static APoint2D getFreeLoc() {
		ARect r = null;
		for (DevicePath p : Design.getDesign(OrbitIO.getCurDb()).getDescendantDevices()) {
			if (r == null)
				r = p.getBB();
			else
				r = r.expandBy(p.getBB());
		}
		if (r == null) {
			return new APoint2D(0, 0);
		}
		return r.getLR().add(r.width() / 10, 0);
	}

	/**
	 * A quick utility to write the top level of the design.
	 *
	 * @param filePath: String, Path to the file that will be written. 
	 */
	public static void writeTopLevelNetlist(String filePath) {
		// Writes a header of "net" and the top children, then one row per used top net. Each
		// child's cell holds its connected ports, separated by spaces.
		Db db = OrbitIO.getCurDb();
		// The file is created or truncated even when no nets are used, leaving it empty. Write
		// errors are only logged.
		try (FileWriter fw = new FileWriter(filePath)) {
			DeviceTemplate top = Design.getDesign(db);
			LinkedList<Net> topNets = new LinkedList<>();

			// collect the used top level nets
			for (Net n : top.getNets()) {
				if (!n.isUnused()) {
					topNets.add(n);
				}
			}

			Collections.sort(topNets);
			// collect the top level children
			LinkedList<Device> topChildren = new LinkedList<>();

			for (Device child : top.getChildren()) {
				topChildren.add(child);

			}
			if (topNets.size() > 0) {
				DevicePath topPath = new DevicePath();
				fw.write("net");

				for (Device topChild : topChildren) {

					fw.write(",");
					fw.write(topChild.getName());

				}
				fw.write("\n");

				for (Net topNet : topNets) {
					HashMap<Device, LinkedList<HierPin>> dtToHP = new HashMap<>();
					for (HierPin hp : NetMap.getConnectedDevicePathPorts(topNet, topPath)) {
						// Ports are grouped by the top-level device their path starts with.
						Device topDevice = ((DevicePath) hp.first).getFirst();
						LinkedList<HierPin> ports = dtToHP.get(topDevice);
						if (ports == null) {
							ports = new LinkedList<>();
							dtToHP.put(topDevice, ports);
						}
						ports.add(hp);
					}
					fw.write(topNet.getName() + ",");
					for (Device topChild : topChildren) {
						LinkedList<HierPin> ports = dtToHP.get(topChild);
						if (ports != null) {
							for (HierPin hp : ports) {
								fw.write(hp.toString() + " ");
							}
						}
						// Every child column gets a comma even without ports, so cells stay
						// aligned with the header and each row ends with a trailing comma.
						fw.write(",");
					}
					fw.write("\n");
				}
			} else {
				ALog.logWarn("There are not top level nets");
			}
			fw.flush();
		} catch (IOException e) {
			ALog.logWarn("Problem writing to %s ", filePath);
		}
	}
}
