/*
 * Exports the open design as a JavaScript file that assigns one object literal to a variable named
 * design. It then copies viewer pages, scripts and stylesheets from the install directory next to
 * that file, and can open the copied page in a browser. dumpJSON drives the export: doStructure
 * writes a "structure" section of substrate devices and their layers, then doShapes writes a
 * "shapes" section as one flat array of drawable objects. All writers append fragments to one
 * shared FileWriter, so the sections must run in this order for braces and commas to balance.
 * Strings pass through escapeJs and colors through toHexColor before they are embedded.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ABrowserControl;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.PersonalityMappingMgmt;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.wb_route.RouteQueue;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class JSONExport {
	/**
	 * Every member is static, so no instance is ever needed.
	 */
	private JSONExport() {
	}

	/**
	 * The data file always gets this fixed name, while the copied viewer page is named after the
	 * design.
	 */
	static final String DesignFileName = "design.js";
	

	/**
	 * Writes pathToFiles/design.js, copies the viewer files into the same directory and, when
	 * launch is true, opens designName.html from there in the browser. The try-with-resources
	 * closes the writer even when a step throws, and an IOException from opening or writing is
	 * only logged.
	 */
	public static void dumpJSON(String pathToFiles, boolean launch,
			String designName) {
		try (FileWriter fw = new FileWriter(pathToFiles + "/" + DesignFileName)) {
			// Second handle on the same path, used only to find the export directory for moveFiles
			// and for the HTML copy.
			File file = new File(pathToFiles + "/" + DesignFileName);
			// Source viewer page, copied under the design's name: designName "board" gives
			// board.html beside design.js.
			File in = new File(AApp.getInstallDir(),
					"oem/javascript/index.html");
			File out = new File(file.getParent(), designName + ".html");
			// The absolute path is taken here so the browser gets the same target after the writes
			// and copies.
			String filePath = out.getAbsolutePath();
			Db db = OrbitIO.getCurDb();

			// The output is a script assignment rather than a bare JSON document; the matching
			// "};" is written only after the file copies.
			String line = "var design = {\n \t";
			fw.write(line);
			// Order matters: doStructure ends its section with "}," so the shapes section can
			// follow as the next property of the same object.
			doStructure(fw, db);
			doShapes(designName, file, fw);
			
			//Move files
			fw.flush();
			// Each copy failure is logged on its own and does not stop the export.
			moveFiles(file, in, out);
			
			fw.write("};");
			// The browser is pointed at the copied page, not at design.js.
			if (launch) {
				ABrowserControl.displayFile(filePath);
			}
		}
		catch (IOException e) {
			ALog.logError(e);
		}
	}

	/**
	 * Writes "structure":{"devices":[...]} with one entry for each substrate device reached from
	 * the design's top-level children. The trailing comma after the closing brace expects the
	 * shapes section to follow.
	 */
	protected static void doStructure(FileWriter fw, Db db) {
		Design currentDesign = Design.getDesign(db);
		
		try {
			fw.write("\"structure\":{");
			fw.write("\n\t\t\"devices\":[");

			boolean first = true;
			// A comma is written before every top-level child after the first, whatever
			// doThisDevice then writes for it.
			for (Device child : currentDesign.getChildren()) {
				if (!first)
					fw.write(",");
				first = false;
				doThisDevice(fw, child, 0);
			}

			fw.write("\t\t]\n");
			fw.write("\t},\n");
		}
		catch (IOException e) {}
	}

	/**
	 * Writes n tab characters; they only indent the output and carry no meaning for the data.
	 */
	protected static void tab(FileWriter fw, int n) throws IOException {
		for (int i = 0; i < n; i++) {
			fw.write("\t");
		}
	}



	/**
	 * Writes a JSON array with one object per layer of the device's substrate, top layer first.
	 * Each object holds the layer name, its color, and the label found on that layer together with
	 * its position and the substrate's bounding box.
	 */
	protected static void writeLayers(DevicePath path, FileWriter fw,
			Device device, int level) throws IOException {
		Substrate s = device.getSubstrate();
		fw.write("[");

		boolean first = true;
		Db db = device.getDb();
		for (Layer l : s.getLayers(Layer.TopFirstSort)) {
			// These are the values written when no Text object lies on the layer: an empty label,
			// zero position, zero font size and a zero substrate box.
			String text = "";
			Unit unit = Design.getUnit(db);
			double x = 0;
			double y = 0;
			double fontsize = 0;
			double subx = 0;
			double suby = 0;
			double subw = 0;
			double subh = 0;
			
			// get the layer color
			ViewColorizer colorizer = OrbitIO.getCurColorizer();
			APatternColor pcolor;
			// The colorizer resolves the color for this layer through the device path; a missing
			// pattern or color falls back to light gray.
			pcolor = colorizer.getColor(path, l);
			Color color = (pcolor == null) ? null : pcolor.getColor();
			if (color == null)
				color = Color.LIGHT_GRAY;
			
			// Scans every Text object in the database, not only those of this device. When several
			// lie on the layer, the last one visited wins, because each match overwrites the
			// previous values.
			for (Text t : db.getObjects(Text.class)) {
				if (t.getLayer() != null && (t.getLayer().equals(l))) {
					text = t.getText();
					// Removes anything between angle brackets, so "<b>VDD</b>" becomes "VDD"; the
					// result is escaped again when it is written.
					text = text.replaceAll("<[^>]*>", "");
					// The font size is fixed at 30 whenever a label is found.
					fontsize = 30;
					
					// The box comes from the label layer's substrate through one device path that
					// uses it. Left and bottom give the origin, and width and height use the same
					// Unit as the label position.
					Substrate s1 = t.getLayer().getSubstrate();
					subx = unit.toUser(s1.getADevicePathUsing().getBB().left());
					suby = unit.toUser(s1.getADevicePathUsing().getBB().bottom());
					subw = unit.toUser(s1.getADevicePathUsing().getBB().width());
					subh = unit.toUser(s1.getADevicePathUsing().getBB().height());

					x = unit.toUser(t.getLoc().getX());
					y = unit.toUser(t.getLoc().getY());
				}
				
			}
			// The comma goes before every layer object except the first, so the array never ends
			// with a trailing comma.
			if (!first)
				fw.write(",");
			first = false;
			tab(fw, level);
			fw.write("\n\t\t\t\t\t\t{\n\t\t\t\t\t\t\t\"name\":\""
					+ escapeJs(l.getName()) + "\",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"text_x\": " + x + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"text_y\": " + y + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"sub_x\": " + subx + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"sub_y\": " + suby + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"sub_w\": " + subw + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"sub_h\": " + subh + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"text_fontsize\": " + fontsize + ",\n");
			tab(fw, level);
			fw.write("\t\t\t\t\t\t\t\"layertext\": \"" + escapeJs(text) + "\",\n");
			tab(fw, level);
			// The color is written as '#' followed by six lowercase hex digits, e.g.
			// Color(255,0,0) gives "#ff0000".
			String line = String.format("\t\t\t\t\t\t\t\"color\": \"#%s\"\n\t\t\t\t\t\t}",
					toHexColor(color));
			tab(fw, level);
			fw.write(line);
		}
		// With no layers at all, this still produces an empty, well-formed array.
		fw.write("\n\t\t\t\t\t]");
	}

	/**
	 * Writes one object for a substrate device and then recurses into its children. Each object is
	 * closed before the recursion, so nested substrates become further siblings in the same flat
	 * devices array, in depth-first pre-order: substrate A holding substrate B yields [A, B]. The
	 * level argument only deepens the indentation.
	 */
	protected static void doThisDevice(FileWriter fw, Device parent, int level)
			throws IOException
	{
		// A non-substrate device writes nothing and its children are never visited, so descent
		// stops at the first device that is not a substrate.
		if (!parent.getIsSubstrate())
			return;

		tab(fw, level);
		fw.write("\n\t\t\t{");
		tab(fw, level + 1);
		fw.write("\n\t\t\t\t\"name\":\"" + escapeJs(parent.getSubstrate().getName())
				+ "\",");
		fw.write("\n\t\t\t\t\"layers\":");
		// Layers take the device's own path so the colorizer can resolve colors for this
		// placement.
		writeLayers(parent.getADevicePath(), fw, parent, level); /*
																 * [layer_1,
																 * layer_2,
																 * layer_3]
																 */
		fw.write("\n\t\t\t}");

		if (parent.hasChildren()) {
			for (Device child : parent.getChildren()) {
				// The separator is written only before substrate children, since only they produce
				// an object.
				if (child.getIsSubstrate())
					fw.write(",\n");
				doThisDevice(fw, child, level + 1);
			}

			tab(fw, level + 1);
		}
		fw.write("\n");
	}

	/**
	 * Copies the viewer page to the out file chosen by dumpJSON, then copies each viewer asset
	 * from the install directory's oem/javascript folder into the directory that holds design.js,
	 * keeping its file name. AUtil.copy reports failure by returning false. Each failure is logged
	 * and the next copy still runs, so one missing asset does not stop the rest. After the first
	 * copy, in and out are reused as scratch variables.
	 */
	protected static void moveFiles(File file, File in, File out) {
		
			// The first copy uses the pair from the caller: the viewer page renamed after the
			// design.
			if (!AUtil.copy(in, out))
				ALog.logError("Error copying '%s' to '%s'.", in, out);

			in = new File(AApp.getInstallDir(),
					"oem/javascript/drawDesign.js");
			// Every target lies in file.getParent(), the export directory.
			out = new File(file.getParent(), "drawDesign.js");
			if (!AUtil.copy(in, out))
				ALog.logError("Error copying '%s' to '%s'.", in, out);
			
			in = new File(AApp.getInstallDir(),
					"oem/javascript/first.css");
			out = new File(file.getParent(), "first.css");
			if (!AUtil.copy(in, out))
				ALog.logError("Error copying '%s' to '%s'.", in, out);
			
			in = new File(AApp.getInstallDir(),
					"oem/javascript/BootSideMenu.js");
			out = new File(file.getParent(), "BootSideMenu.js");
			if (!AUtil.copy(in, out))
				ALog.logError("Error copying '%s' to '%s'.", in, out);
			
			in = new File(AApp.getInstallDir(),
					"oem/javascript/layout-default.css");
			out = new File(file.getParent(), "layout-default.css");
			if (!AUtil.copy(in, out))
				ALog.logError("Error copying '%s' to '%s'.", in, out);
			
			in = new File(AApp.getInstallDir(),
					"oem/javascript/jquery.layout.js");
			out = new File(file.getParent(), "jquery.layout.js");
			if (!AUtil.copy(in, out))
				ALog.logError("Error copying '%s' to '%s'.", in, out);
			
				in = new File(AApp.getInstallDir(),
						"oem/javascript/jquery.js");
				out = new File(file.getParent(), "jquery.js");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/jquery-ui.js");
				out = new File(file.getParent(), "jquery-ui.js");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/BootSideMenu.css");
				out = new File(file.getParent(), "BootSideMenu.css");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/second.js");
				out = new File(file.getParent(), "second.js");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/third.js");
				out = new File(file.getParent(), "third.js");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/fabric.js");
				out = new File(file.getParent(), "fabric.js");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/ViewerHelp.html");
				out = new File(file.getParent(), "ViewerHelp.html");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/FileUploadHelp.html");
				out = new File(file.getParent(), "FileUploadHelp.html");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/ViewerDownload.php");
				out = new File(file.getParent(), "ViewerDownload.php");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				

				in = new File(AApp.getInstallDir(),
						"oem/javascript/FileUploadHelp.html");
				out = new File(file.getParent(), "FileUploadHelp.html");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/ViewerDownload.php");
				out = new File(file.getParent(), "ViewerDownload.php");
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/help.jpeg");
				out = new File(file.getParent(), "help.jpeg");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				in = new File(AApp.getInstallDir(),
						"oem/javascript/CollapsibleLists.js");
				out = new File(file.getParent(), "CollapsibleLists.js");
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
				
				if (!AUtil.copy(in, out))
					ALog.logError("Error copying '%s' to '%s'.", in, out);
	} //moveFiles

	/**
	 * Writes the "shapes" section: an "objects" array in which each drawable item is one object
	 * with a "type" such as device, obs, metal, wire, bundle, pin or rat. For each descendant
	 * device path it writes the device box, then its template's obstacles, metals, bundles, wires
	 * and pins, all moved into place by the path's transform. Ratlines for the whole database
	 * follow.
	 */
	protected static void doShapes(String designName,
			File file, FileWriter fw) {

		Db db = OrbitIO.getCurDb();
		Design currentDesign = Design.getDesign(db);
		Unit unit = currentDesign.getUnit();

		// The first flag is shared by all the loops below, so separators carry over between object
		// kinds; most objects check it to put a comma before themselves unless they open the
		// array.
		String line = "\"shapes\":{\n \t\t\"objects\": [\n";
		boolean first = true;

		try { // Start writing a objects array to the file
			fw.write(line);
			first = true;

			// Start writing devices to the objects array
			for (DevicePath childPath : currentDesign.getDescendantDevices()) {
				// The last device of the path is the placed device, and the path's template
				// supplies the obstacles, metals, bundles, wires and pins drawn for it.
				Device childDevice = childPath.getLast();
				DeviceTemplate dt = childPath.getDeviceTemplate();
				// get the bounding box of the device
				ARect deviceRect = childPath.getBB();
				double x0 = unit.toUser(deviceRect.left());
				double y0 = unit.toUser(deviceRect.bottom());
				double w = unit.toUser(deviceRect.width());
				double h = unit.toUser(deviceRect.height());
				String subName = childDevice.getSubstrate().getName();
				String name = childDevice.getName();
				// get the color of the device
				ViewColorizer colorizer = OrbitIO.getCurColorizer();
				APatternColor pcolor;
				// The device color comes from the current colorizer, with light gray when none is
				// given. The same color variable is then overwritten by the loops below.
				pcolor = colorizer.getColor(childPath);
				Color color = (pcolor == null) ? null : pcolor.getColor();
				if (color == null)
					color = Color.LIGHT_GRAY;

				// write down the device
				String devName = "device";
				String pinName = "pin";
				String obsName = "obs";
				
				// From here on first is false for the rest of this method, because this device
				// record is always written.
				if (!first)
					fw.write(",\n");
				else
					fw.write("\n");
				// Device record: position and size, color, device name, type "device", and the
				// substrate name under "Layer".
				line = String.format("\t\t\t{\n "
						+ "\t\t\t\t \"x\" : %f,\t\n"
						+ " \t\t\t\t \"y\" : %f, \n"
						+ " \t\t\t\t \"width\" : %f, \n"
						+ " \t\t\t\t \"height\" : %f, \n"
						+ " \t\t\t\t \"color\" : \"#%s\", \n"
						+ " \t\t\t\t \"name\" : \"%s\", \n"
						+ " \t\t\t\t \"type\" : \"%s\",\t\n"
						+ " \t\t\t\t \"Layer\" : \"%s\" \n "
						+ "\t\t\t}", x0, y0, w, h, Integer.toHexString(color.getRGB() & 0xffffff),
						escapeJs(name), devName, escapeJs(subName));
				fw.write(line);
				first = false;
				
				// Start drawing polygons
				AffineTransform t = childPath.getTransform();
				for( Obstacle obs : dt.getObstacles()) {
					for(LayerShape ls : obs.getLayerShapes() ) {
						Layer l = ls.getLayer();
						AGeom geom = ls.getGeom();
						//get shape color
						if (l != null){
							pcolor = colorizer.getColor(childPath, l);
							color = pcolor == null? null: pcolor.getColor();
						}
						if (color == null) 
							color = Color.ORANGE;
						
						// Any geometry is turned into a polygon here, so obstacle circles or paths
						// are written as point lists.
						APolygon polygon = geom.toPoly();
						ArrayList<Long> arrayX = new ArrayList<Long>();
						ArrayList<Long> arrayY = new ArrayList<Long>();
						// Coordinates stay as long values after the transform and are converted to
						// user units only while the string is built.
						for (APoint2D current : polygon.getPoints()) {
							APoint2D world = current.transform(t);
							long currentX = world.getX();
							arrayX.add(currentX);
							
							long currentY = world.getY();
							arrayY.add(currentY);
						} 
						String poly = "polygon", pointsForJson = "\"points\":[";
						// Builds "points":[{"x":a,"y":b},{"x":c,"y":d},...], closing the bracket
						// after the last point and putting a comma after every other one.
						for (int j = 0; j < arrayX.size(); j++) {
							String tempX = "{\"x\":", tempY = "\"y\":";
							pointsForJson += tempX + unit.toUser(arrayX.get(j)) + ",";
							pointsForJson += tempY + unit.toUser(arrayY.get(j)) + "}";
							if (j == arrayY.size() - 1)
								pointsForJson += "]";
							else
								pointsForJson += ",";
							}
						
						if (!first)
							fw.write(",\n");
						else
							fw.write("\n");
						// Obstacle record, typed "obs", with the polygon points built above.
						line = String.format("\t\t\t{\n "
								+ "\t\t\t\t \"color\" : \"#%s\",\n"
								+ " \t\t\t\t \"type\" : \"%s\",\n"
								+ " \t\t\t\t \"shape\" : \"%s\",\n"
								+ " \t\t\t\t %s \n \t\t\t}",
								toHexColor(color), obsName, poly, pointsForJson);
						fw.write(line);
						first = false;
					}
				}

				// Start drawing metals
				for( Metal metal : dt.getMetals()) {
					// The metal color comes only from the colorizer, and toHexColor writes a null
					// color as ffffff.
					pcolor = colorizer.getColor(childPath, metal);
					color = pcolor == null? null: pcolor.getColor();
					AGeom geom = metal.getGeom();
						
					APolygon polygon = geom.toPoly();
					ArrayList<Long> arrayX = new ArrayList<Long>();
					ArrayList<Long> arrayY = new ArrayList<Long>();
					for (APoint2D current : polygon.getPoints()) {
						APoint2D world = current.transform(t);
						long currentX = world.getX();
						arrayX.add(currentX);
							
						long currentY = world.getY();
						arrayY.add(currentY);
					} 
					String pointsForJson = "\"points\":[";
					for (int j = 0; j < arrayX.size(); j++) {
						String tempX = "{\"x\":", tempY = "\"y\":";
						pointsForJson += tempX + unit.toUser(arrayX.get(j)) + ",";
						pointsForJson += tempY + unit.toUser(arrayY.get(j)) + "}";
						if (j == arrayY.size() - 1)
							pointsForJson += "]";
						else
							pointsForJson += ",";
					}
					if (!first)
						fw.write(",\n");
					else
						fw.write("\n");
					line = String.format("\t\t\t{\n "
							+ "\t\t\t\t \"color\" : \"#%s\",\n"
							+ " \t\t\t\t \"type\" : \"%s\",\n"
							+ " \t\t\t\t \"shape\" : \"%s\",\n"
							+ " \t\t\t\t %s \n \t\t\t}",
							toHexColor(color), "metal", "polygon", pointsForJson);
					fw.write(line);
					first = false;
				}
				
				//Start drawing Bundles under device
				for (Bundle bundle : dt.getBundles()) {
					APath p = bundle.getPath();
					
					color = bundle.getColor();
					Long pathWidth = p.getWidth();
					
					ArrayList<Long> ptsArrayX = new ArrayList<Long>();
					ArrayList<Long> ptsArrayY = new ArrayList<Long>();
					for (APoint2D current : p.getPoints()) {
						APoint2D world = current.transform(t);
						
						long currentX = world.getX();
						ptsArrayX.add(currentX);
						
						long currentY = world.getY();
						ptsArrayY.add(currentY);
					  } 
					
					//list that holds rake pattern point coordinates
					ArrayList<APoint2D> list = bundle.getRakePattern(true);
					int i = 0, j;
					ArrayList<Long> snakeX = new ArrayList<Long>(), snakeY = new ArrayList<Long>();

					//Loop through schedConn list in bundle
					for (SchedConn sc : bundle.getSchedConn()) {
						if (sc.getDPPA() != null) {
							// if there is no route in bundle, fill in rake pattern lines and bundle
							if(RouteQueue.hasARouteFromBundle(bundle, sc.getDPPA()) == false) {
								
								//get the connected personality name
								Personality personality = PersonalityMappingMgmt.getConnectedPersonality (
										sc.getDPPA().getNet(), sc.getDPPA().getPath());
								// A connected personality's color wins; otherwise the bundle color
								// is used.
								if( personality != null ) {
									color = personality.getColor();
								} else {
									color = bundle.getColor();
								}
								// Builds a hierarchical reference from the endpoint's path and its
								// pin instance's template. An empty path means the pin belongs
								// directly to this device and is looked up on childDevice;
								// otherwise it is looked up through the hierarchy.
								HierInst<PinTemplate> hPinT = HierInst.create(sc.getDPPA().first,
										((PinInstance) sc.getDPPA().second).getPinTemplate() );
								PinInstance pin = hPinT.getPath().isEmpty() ?
										PinInstance.getPinInstance(childDevice, (PinTemplate) hPinT.getDbObject()) :
									PinInstance.getPinInstance(hPinT);
								
								// The assert fires only when assertions are enabled; the null
								// check below skips the connection either way, without advancing
								// i.
								assert(pin != null);
								
								if (null == pin) {
									continue;
								}
							
								HierPin hpAux = new HierPin( hPinT.getPath(), pin );
								
								// The line starts at the pin's world location and ends at the rake
								// point, and both pass through the device transform.
								APoint2D p0 = hpAux.getWorldLoc().transform(t);
								APoint2D p1 = list.get(i);
								p1 = p1.transform(t);
								
								snakeX.add(p0.getX());
								snakeX.add(p1.getX());
								
								snakeY.add(p0.getY());
								snakeY.add(p1.getY());
								
								i++;
								String pointsForJson = "\"points\":[";

								for (j = 0; j < snakeX.size(); j++) {
									String tempX = "{\"x\":", tempY = "\"y\":";
									pointsForJson += tempX + unit.toUser(snakeX.get(j)) + ",";
									pointsForJson += tempY + unit.toUser(snakeY.get(j)) + "}";
									if (j == snakeX.size() - 1)
										pointsForJson += "]";
									else
										pointsForJson += ",";
								}

								if (!first)
									fw.write(",\n");
								else
									fw.write("\n");
								// Rake lines use a fixed width of 20 and an empty net name.
								double lwidth = 20;
								line = String.format("\t\t\t{\n "
										+ "\t\t\t\t \"color\" : \"#%s\",\n"
										+ " \t\t\t\t \"type\" : \"%s\",\n"
										+ " \t\t\t\t \"net\" : \"%s\",\n"
										+ " \t\t\t\t \"width\" : \"%f\",\n"
										+ " \t\t\t\t %s \n \t\t\t}",
										toHexColor(color), "wire", "", lwidth, pointsForJson);
								fw.write(line);
								first = false;
								// Clearing the lists keeps each rake line at exactly two points.
								snakeX.clear();
								snakeY.clear();
							}
						}
					}
					
					// fill in bundle lines
					String pointsForJson = "\"points\":[";
					for (j = 0; j < ptsArrayX.size(); j++) {
						String tempX = "{\"x\":", tempY = "\"y\":";
						pointsForJson += tempX + unit.toUser(ptsArrayX.get(j)) + ",";
						pointsForJson += tempY + unit.toUser(ptsArrayY.get(j)) + "}";
						if (j == ptsArrayY.size() - 1)
							pointsForJson += "]";
						else
							pointsForJson += ",";
					}
					
					if (!first)
						fw.write(",\n");
					else
						fw.write("\n");
					// The color is reset to the bundle color, because the rake lines may have left
					// a personality color in it.
					color = bundle.getColor();
					line = String.format("\t\t\t{\n "
							+ "\t\t\t\t \"color\" : \"#%s\",\n"
							+ " \t\t\t\t \"type\" : \"%s\",\n"
							+ " \t\t\t\t \"width\" : \"%f\",\n"
							+ " \t\t\t\t %s \n \t\t\t}",
							toHexColor(color), "bundle", unit.toUser(pathWidth), pointsForJson);
					fw.write(line);
					first = false;

				}
				
				//Start drawing Bundles under device
				for (Bundle bundle : dt.getBundles()) {
					APath p = bundle.getPath();
					
					color = bundle.getColor();
					Long pathWidth = p.getWidth();
					
					ArrayList<Long> ptsArrayX = new ArrayList<Long>();
					ArrayList<Long> ptsArrayY = new ArrayList<Long>();
					for (APoint2D current : p.getPoints()) {
						APoint2D world = current.transform(t);
						
						long currentX = world.getX();
						ptsArrayX.add(currentX);
						
						long currentY = world.getY();
						ptsArrayY.add(currentY);
					  } 
					
					//list that holds rake pattern point coordinates
					ArrayList<APoint2D> list = bundle.getRakePattern(false);
					int i = 0, j;
					ArrayList<Long> snakeX = new ArrayList<Long>(), snakeY = new ArrayList<Long>();

					//Loop through schedConn list in bundle
					for (SchedConn sc : bundle.getSchedConn()) {
						if (sc.getDPPB() != null) {
							// if there is no route in bundle, fill in rake pattern lines and bundle
							if(RouteQueue.hasARouteFromBundle(bundle, sc.getDPPB()) == false) {
								
								//get the connected personality name
								Personality personality = PersonalityMappingMgmt.getConnectedPersonality (
										sc.getDPPB().getNet(), sc.getDPPB().getPath());
								if( personality != null ) {
									color = personality.getColor();
								} else {
									color = bundle.getColor();
								}
								HierInst<PinTemplate> hPinT = HierInst.create(sc.getDPPB().first,
										((PinInstance) sc.getDPPB().second).getPinTemplate() );
								PinInstance pin = hPinT.getPath().size() == 0 ?
										PinInstance.getPinInstance(childDevice, (PinTemplate) hPinT.getDbObject()) :
									PinInstance.getPinInstance(hPinT);
								
								assert(pin != null);
								
								if (null == pin) {
									continue;
								}
							
								HierPin hpAux = new HierPin( hPinT.getPath(), pin );
								
								APoint2D p0 = hpAux.getWorldLoc().transform(t);
								APoint2D p1 = list.get(i);
								p1 = p1.transform(t);
								
								snakeX.add(p0.getX());
								snakeX.add(p1.getX());
								
								snakeY.add(p0.getY());
								snakeY.add(p1.getY());
								
								i++;
								String pointsForJson = "\"points\":[";

								for (j = 0; j < snakeX.size(); j++) {
									String tempX = "{\"x\":", tempY = "\"y\":";
									pointsForJson += tempX + unit.toUser(snakeX.get(j)) + ",";
									pointsForJson += tempY + unit.toUser(snakeY.get(j)) + "}";
									if (j == snakeX.size() - 1)
										pointsForJson += "]";
									else
										pointsForJson += ",";
								}

								if (!first)
									fw.write(",\n");
								else
									fw.write("\n");
								double lwidth = 20;
								line = String.format("\t\t\t{\n "
										+ "\t\t\t\t \"color\" : \"#%s\",\n"
										+ " \t\t\t\t \"type\" : \"%s\",\n"
										+ " \t\t\t\t \"net\" : \"%s\",\n"
										+ " \t\t\t\t \"width\" : \"%f\",\n"
										+ " \t\t\t\t %s \n \t\t\t}",
										toHexColor(color), "wire", "", lwidth, pointsForJson);
									fw.write(line);
								first = false;
								snakeX.clear();
								snakeY.clear();
							}
						}
					}
					
					//Draw rake pattern sequence bars
					if(list.size() > 0) {
						long xSum = 0, ySum = 0, xSum1 = 0;
					
						for (APoint2D pt : list) {
							if(xSum < pt.getX()) {
								xSum = pt.getX();
							}
							ySum = pt.getY();
						}
					
						xSum1 = xSum;
						for (APoint2D pt : list){
							if (xSum1 > pt.getX()) {
								xSum1 = pt.getX();
							}
						}
					
						APoint2D midSeqBar = new APoint2D(xSum, ySum);
						midSeqBar = midSeqBar.transform(t);
						APoint2D midSeqBar1 = new APoint2D(xSum1, ySum);
						midSeqBar1 = midSeqBar1.transform(t);
					
						if(midSeqBar != null) {
							String pointsForJson = "\"points\":[";
							String tempX = "{\"x\":", tempY = "\"y\":";
							pointsForJson += tempX + unit.toUser(midSeqBar.getX()) + ",";
							pointsForJson += tempY + unit.toUser(midSeqBar.getY()) + "}";
							pointsForJson += ",";
							pointsForJson += tempX + unit.toUser(midSeqBar1.getX()) + ",";
							pointsForJson += tempY + unit.toUser(midSeqBar1.getY()) + "}";
							pointsForJson += "]";
					
							// The unconditional comma fits here, since the device record has
							// already opened the array.
							fw.write(",\n");
							double lwidth = 20;
							line = String.format("\t\t\t{\n "
									+ "\t\t\t\t \"color\" : \"#%s\",\n"
									+ " \t\t\t\t \"type\" : \"%s\",\n"
									+ " \t\t\t\t \"net\" : \"%s\",\n"
									+ " \t\t\t\t \"width\" : \"%f\",\n"
									+ " \t\t\t\t %s \n \t\t\t}",
									toHexColor(color), "wire", "", lwidth, pointsForJson);
							fw.write(line);
						}
					}
					
					// fill in bundle lines
					String pointsForJson = "\"points\":[";
					for (j = 0; j < ptsArrayX.size(); j++) {
						String tempX = "{\"x\":", tempY = "\"y\":";
						pointsForJson += tempX + unit.toUser(ptsArrayX.get(j)) + ",";
						pointsForJson += tempY + unit.toUser(ptsArrayY.get(j)) + "}";
						if (j == ptsArrayY.size() - 1)
							pointsForJson += "]";
						else
							pointsForJson += ",";
					}
					
					if (!first)
						fw.write(",\n");
					else
						fw.write("\n");
					// The color is reset to the bundle color again for the path record.
					color = bundle.getColor();
					line = String.format("\t\t\t{\n "
							+ "\t\t\t\t \"color\" : \"#%s\",\n"
							+ " \t\t\t\t \"type\" : \"%s\",\n"
							+ " \t\t\t\t \"width\" : \"%f\",\n"
							+ " \t\t\t\t %s \n \t\t\t}",
							toHexColor(color), "bundle", unit.toUser(pathWidth), pointsForJson);
					fw.write(line);
					first = false;

				}

				//write down wires
				for (Wire wire : dt.getWires()) {
					
					Layer l = wire.getLayer();
					// The wire color comes from the colorizer; a null color is written as white.
					pcolor = colorizer.getColor(childPath, wire);
					color = (pcolor == null) ? null : pcolor.getColor();
					// The net name is the topmost net that the wire's net maps to along this
					// device path.
					Net n = NetMap.getTopmostNet(wire.getNet(), childPath);
					String netName = n.getName();
					APath path = wire.getPath();
					// subName is reused for the wire's layer name, since the device record has
					// already used the substrate name.
					subName = l.getName();
					// width
					Long pathWidth = path.getWidth();
					
					ArrayList<Long> ptsArrayX = new ArrayList<Long>();
					ArrayList<Long> ptsArrayY = new ArrayList<Long>();
					
					for (APoint2D current : path.getPoints()) {
						APoint2D world = current.transform(t);
						
						long currentX = world.getX();
						ptsArrayX.add(currentX);
						
						long currentY = world.getY();
						ptsArrayY.add(currentY);
					  } 
					String pointsForJson = "\"points\":[";

					for (int j = 0; j < ptsArrayX.size(); j++) {
						String tempX = "{\"x\":", tempY = "\"y\":";
						pointsForJson += tempX + unit.toUser(ptsArrayX.get(j)) + ",";
						pointsForJson += tempY + unit.toUser(ptsArrayY.get(j)) + "}";
						if (j == ptsArrayY.size() - 1)
							pointsForJson += "]";
						else
							pointsForJson += ",";
					}
					if (!first)
						fw.write(",\n");
					else
						fw.write("\n");
					line = String.format("\t\t\t{\n "
							+ "\t\t\t\t \"color\" : \"#%s\",\n"
							+ " \t\t\t\t \"type\" : \"%s\",\n"
							+ " \t\t\t\t \"net\" : \"%s\",\n"
							+ " \t\t\t\t \"width\" : \"%f\",\t\n"
							+ " \t\t\t\t \"Layer\" : \"%s\",\n"
							+ " \t\t\t\t %s \n \t\t\t}",
							toHexColor(color), "wire", escapeJs(netName), unit.toUser(pathWidth),
							escapeJs(subName), pointsForJson);
					fw.write(line);
					first = false;
					}

				//write down pins
				for (PinTemplate pt : dt.getPins()) {
					// The placed device's instance of this pin template; its personality, if
					// present, fixes the color for all of the pin's pads.
					PinInstance pinInstance = childDevice.getPin(pt);
					Personality personality = pinInstance.getPersonality();
					color = null;
					if( personality != null )
						color = personality.getColor();
						
					Net n = NetMap.getTopmostNet(pt.getNet(), childPath);
					String netName = n.getName();
					pinName = pinInstance.getName();

					// A port contributes shapes only through its pad template, and ports without
					// one are skipped.
					for (PortTemplate portTemplate : pt.getPortTemplates()) {
						PadTemplate padTemplate = portTemplate
								.getPadTemplate();

						if (null == padTemplate) {
							continue;
						}

						for (LayerShape ls : padTemplate.getLayerShapes()) {
							Layer layer = ls.getLayer();

							// Once color is set, it stays for the remaining shapes of this pin, so
							// the colorizer is asked only until a first non-null color is found;
							// red is the fallback.
							if (color == null) {
								pcolor = colorizer
										.getColor(
												childPath, pt,
												layer);
								color = (pcolor == null) ? null
										: pcolor.getColor();
							}
							if (color == null)
								color = Color.red;

							// preConcatenate makes the combined transform apply the port transform
							// first and the device transform t second; without a port transform, t
							// alone is used.
							AffineTransform xform = portTemplate
									.getTransform();
							if (null != xform) {
								xform.preConcatenate(t);
							} else {
								xform = t;
							}

							AGeom geom = ls.getGeom();
							String layername = layer.getName();
							
							// Circles are written by center and radius from the transformed
							// bounding box: bounds with left 10, bottom 20 and width 4 give x 12,
							// y 22 and radius 2 in user units.
							if (geom instanceof ACircle) {
								ARect c = geom.transform(xform)
										.getBounds();
								
								x0 = unit.toUser(c.left());
								y0 = unit.toUser(c.bottom());
								w = unit.toUser(c.width());
								h = unit.toUser(c.height());

								String shapeCir = "circle";

								if (!first)
									fw.write(",\n");
								else
									fw.write("\n");
								line = String.format("\t\t\t{\n "
										+ "\t\t\t\t \"x\" : %f,\t\n"
										+ " \t\t\t\t \"y\" : %f, \n"
										+ " \t\t\t\t \"radius\" : %f, \n"
										+ " \t\t\t\t \"color\" : \"#%s\", \n"
										+ " \t\t\t\t \"opacity\" : \"%f\", \n"
										+ " \t\t\t\t \"shape\" : \"%s\", \n"
										+ " \t\t\t\t \"net\" : \"%s\", \n"
										+ " \t\t\t\t \"name\" : \"%s\", \n"
										+ " \t\t\t\t \"type\" : \"%s\", \n"
										+ " \t\t\t\t \"Layer\" : \"%s\" \n "
										+ "\t\t\t}",
										x0 + (w / 2), y0 + (h / 2), w / 2,
										toHexColor(color), color.getAlpha()/255.0,
										shapeCir, escapeJs(netName), escapeJs(pinName), "pin", escapeJs(layername));
								fw.write(line);

								first = false;
							
							} else if (geom instanceof APolygon) {
								// Polygons keep their own points, each moved by the combined
								// transform, rather than going through toPoly.
								APolygon p = (APolygon) geom;
								
								ArrayList<Long> pointsArrayX = new ArrayList<Long>();
								ArrayList<Long> pointsArrayY = new ArrayList<Long>();
								for (APoint2D current : p.getPoints()) {
									APoint2D world = current.transform(xform);
									
									long currentX = world.getX();
									pointsArrayX.add(currentX);
									
									long currentY = world.getY();
									pointsArrayY.add(currentY);
								  } 
								String poly = "polygon";
								String pointsForJson = "\"points\":[";
								for (int j = 0; j < pointsArrayX.size(); j++) {
									String tempX = "{\"x\":", tempY = "\"y\":";
									pointsForJson += tempX + unit.toUser(pointsArrayX.get(j)) + ",";
									pointsForJson += tempY + unit.toUser(pointsArrayY.get(j)) + "}";
									if (j == pointsArrayY.size() - 1)
										pointsForJson += "]";
									else
										pointsForJson += ",";
								}
								if (!first)
									fw.write(",\n");
								else
									fw.write("\n");
								line = String.format("\t\t\t{\n "
										+ "\t\t\t\t \"color\" : \"#%s\",\n"
										+ " \t\t\t\t \"type\" : \"%s\",\n"
										+ " \t\t\t\t \"net\" : \"%s\",\n"
										+ " \t\t\t\t \"name\" : \"%s\",\n"
										+ " \t\t\t\t \"shape\" : \"%s\", \n"
										+ " \t\t\t\t \"Layer\" : \"%s\",\n"
										+ " \t\t\t\t %s \n \t\t\t}",
										toHexColor(color), "pin", escapeJs(netName), escapeJs(pinName), poly, escapeJs(layername), pointsForJson);
								fw.write(line);
								first = false;
							
							} else {

								// Any other geometry is written as its transformed bounding box,
								// with shape "rectangle".
								ARect r = geom.transform(xform)
										.getBounds();
								x0 = unit.toUser(r.left());
								y0 = unit.toUser(r.bottom());
								w = unit.toUser(r.width());
								h = unit.toUser(r.height());
								name = pt.getName();
								String shapeRect = "rectangle";
								if (!first)
									fw.write(",\n");
								else
									fw.write("\n");
								line = String.format("\t\t\t{\n "
										+ "\t\t\t\t \"x\" : %f,\t\n"
										+ " \t\t\t\t \"y\" : %f, \n"
										+ " \t\t\t\t \"width\" : %f, \n"
										+ " \t\t\t\t \"height\" : %f, \n"
										+ " \t\t\t\t \"color\" : \"#%s\", \n"
										+ " \t\t\t\t \"opacity\" : \"%f\", \n"
										+ " \t\t\t\t \"shape\" : \"%s\", \n"
										+ " \t\t\t\t \"net\" : \"%s\", \n"
										+ " \t\t\t\t \"name\" : \"%s\", \n"
										+ " \t\t\t\t \"type\" : \"%s\", \n"
										+ " \t\t\t\t \"Layer\" : \"%s\" \n "
										+ "\t\t\t}",
										x0, y0, w, h, toHexColor(color),
										color.getAlpha()/255.0, shapeRect,
										escapeJs(netName), escapeJs(pinName), "pin", escapeJs(layername));
								fw.write(line);
								first = false;
							}
						}
					}
				}
			}

			//write down ratlines
			for (Connection c : db.getObjects(Connection.class)) {
				// Ratlines cover every Connection in the database once, after all devices. Their
				// colorizer comes from the current view's canvas, which requires that view to be a
				// DesignView2D.
				DesignCanvas2D dv2d = ((DesignView2D) OrbitIO.getCurView())
						.getCanvas();
				ViewColorizer colorizer = dv2d.getColorizer();
				APatternColor pcolor = colorizer.getColor(c);
				Color color = (pcolor == null) ? null : pcolor.getColor();
				// Connections with no color, or with no line further down, are left out.
				if (color == null)
					continue;
				Net n = c.getNet();
				ALine l = c.getLine();
				if (l == null)
					continue;
				// Endpoints are converted directly to user units, with no device transform
				// applied.
				double x0 = unit.toUser(l.getP0().getX());
				double y0 = unit.toUser(l.getP0().getY());
				double x1 = unit.toUser(l.getP1().getX());
				double y1 = unit.toUser(l.getP1().getY());
				if (!first)
					fw.write(",\n");
				else
					fw.write("\n");
				// Ratlines use a fixed width of 10, written as a number rather than a quoted
				// string.
				double lwidth = 10;
				line = String.format("\t\t\t{\n "
						+ "\t\t\t\t \"color\" : \"#%s\",\n"
						+ " \t\t\t\t \"type\" : \"%s\",\n"
						+ " \t\t\t\t \"net\" : \"%s\",\n"
						+ " \t\t\t\t \"width\" : %f,\n"
						+ " \t\t\t\t \"x0\" : %f,\n"
						+ " \t\t\t\t \"y0\" : %f,\n"
						+ " \t\t\t\t \"x1\" : %f,\n"
						+ " \t\t\t\t \"y1\" : %f \n \t\t\t}",
						toHexColor(color), "rat", escapeJs(n.getName()), lwidth, x0, y0, x1, y1);
				fw.write(line);
				first = false;

			}

			// Closes the objects array and the shapes object with no trailing comma, since
			// dumpJSON appends "};" after this.
			line = "\n\t\t\t]\n\t}\n";
			fw.write(line);
		} catch (IOException e) {
				}
	}

		 /**
		  * Returns six lowercase hex digits for a color, without a leading '#'.
		  */
		 protected static String toHexColor(Color color)
		 {
		 int rgb = 0x000000;
		
		 if (null != color) {
		 // Masking drops the alpha byte: Color(0,128,255) has RGB 0xFF0080FF, which becomes
		 // 0x0080FF and prints as "0080ff".
		 rgb = color.getRGB() & 0xFFFFFF;
		 } else {
		 // A null color is written as white.
		 rgb = 0xFFFFFF;
		 }
		
		 // %06x pads to six digits, so pure blue 0x0000FF prints as "0000ff" rather than "ff".
		 return String.format("%06x", rgb);
		 }

	/**
	 * Escapes text so it can sit inside a double-quoted JavaScript string in the output.
	 */
	private static String escapeJs(String s) {
		// A null input becomes the four characters "null" rather than causing a failure.
		String value = String.valueOf(s);
		// The extra 16 characters of capacity leave room for a few escapes before the builder has
		// to grow.
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '&'
						|| c == '\'' || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
 }
