/*
 * Moves device placement data between the open design and files: writeDeviceCSV writes the columns
 * path, x, y, rotation, dtHeight and mountedOnLayer that readDeviceCSV reads back and applies, and
 * doExperiment replays a numbered series of such files. makePicture realizes a chromosome, saves
 * the canvas as a JPEG and appends its score to a label CSV, using the static scoresSeen set to
 * skip repeated scores within one study. changeTemplate resizes a device template to a square and
 * places its pins around the edges in net-name order, using PinSorter. Most entry points look up a
 * device by its path string and log a warning when the path does not resolve.
 */
package com.velvevik.orbit.automation.experimental;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.OrbitIOWriter;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.iov.IOView;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

public class APUtils
{
	private APUtils() {}

	/**
	 * Orders pin instances by the name of the parent net of each pin's net; pins whose parent net
	 * is null tie with each other and come before every named net.
	 */
	static public class PinSorter implements Comparator<HierInst<PinTemplate>>
	{
		@Override
		public	int		compare(HierInst<PinTemplate> pt0, HierInst<PinTemplate> pt1)
		{
			Net	top0 = NetMap.getParentNet(pt0.first.getLast(), pt0.second.getNet());
			Net top1 = NetMap.getParentNet(pt1.first.getLast(), pt1.second.getNet());
			// pins without a parent net sort first
			if(top0 == null) {
				return top1 == null ? 0 : -1;
			} else if(top1 == null) {
				return 1;
			} else {
				return top0.getName().compareTo(top1.getName());
			}
		}
	}

	public static void doExperiment(String path){
		int epoch = 0;
		OrbitIO.getCurDesign().getCurSelection().clear();
		// Replays snapshots /tmp/design.0.csv through /tmp/design.149.csv in order, reconnecting
		// and redrawing after each one, with a 100 ms pause so each step stays visible.
		for(epoch = 0; epoch < 150; epoch++){
			readDeviceCSV("/tmp/design." + epoch + ".csv");
			UserCommands.createConnections();
			OrbitIO.getApp().refreshCurrentView(true);
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
			}
		}
		ALog.logInfo("Experiment complete");
	}

	// scores already pictured in the current study
	static HashSet<Double> scoresSeen = new HashSet<Double>();

	/**
	 * Pictures only the first chromosome seen with a given score; index 0 starts a new study.
	 */
	public static void makePicture(GreedyCluster.GreedyComponentListChromosome gcl, String directoryName, long index, double score, int placed) {

		String imageName = "study." + index + ".jpg";

		String thisFileName = null;
		if (directoryName == null || directoryName.length() == 0)
			thisFileName = imageName;
		else
			thisFileName = directoryName + java.io.File.separator + imageName;

		// Index 0 clears the seen scores and also opens labelmap.csv without append, so a new
		// study replaces the earlier label file while later indices add to it.
		if(index == 0){
			scoresSeen.clear();
		}
		// Returns before touching the selection or any file. For example, scores 4.5 at index 0
		// and 4.5 at index 3 write only study.0.jpg.
		if(scoresSeen.contains(score)){
			return;
		} else {
			scoresSeen.add(score);
		}
		String csvFileName = null;
		if (directoryName == null || directoryName.length() == 0)
			csvFileName = "labelmap.csv";
		else
			csvFileName = directoryName + java.io.File.separator + "labelmap.csv";

		// Copies the current selection and clears it before the snapshot; the loop at the end
		// restores it even when writing failed, because the catch only logs.
		java.util.List<com.velvevik.acl.db.DbObject> backup =
				(List) OrbitIO.getCurDesign().getCurSelection().getAll().stream()
						.collect(java.util.stream.Collectors.toList());
		OrbitIO.getCurDesign().getCurSelection().clear();
		try (java.io.FileWriter stats = new java.io.FileWriter(csvFileName, index != 0)) {
			GreedyCluster.realizeBest(gcl);
			UserCommands.createConnections();
			OrbitIO.getApp().refreshCurrentView(true);
			DesignView2D v = (DesignView2D) OrbitIO.getCurView();
			Image image = v.getCanvas().getImage();

			// Drawing into a TYPE_INT_RGB buffer drops any alpha channel, so the JPEG writer gets
			// a plain three-channel image.
			BufferedImage bImage = new BufferedImage(image.getWidth(null),
					image.getHeight(null), BufferedImage.TYPE_INT_RGB);
			Graphics g = bImage.createGraphics();
			g.drawImage(image, 0, 0, null);
			File outputfile = new File(thisFileName);
			ImageIO.write(bImage, "jpg", outputfile);
			// Each label row pairs the image file name, without its directory, with the score.
			stats.write(imageName + "," + score + "\n");
			stats.flush();
		} catch (java.io.IOException e1) {
			ALog.logError(e1);
		}

		for(DbObject dbo : backup){
			OrbitIO.getCurDesign().getCurSelection().add(dbo);
		}
	}

	private static java.io.FileWriter createCSVFile(String filePath) {
		java.io.FileWriter fileWriter = null;
		try {
			fileWriter = new java.io.FileWriter(new java.io.File(filePath));
			return fileWriter;
		}
		catch (java.io.IOException e) {
			ALog.logError("Can not open " + filePath + " for writing");
			return null;
		}
	}


	/**
	 * Applies each CSV row to the device named in its path column, changing height, location,
	 * rotation and mount layer only when the value differs from the current one.
	 */
	public static void readDeviceCSV (String filePath) {
		Db db = OrbitIO.getCurDb();
		CSVDocument csvDoc = null;

		if (filePath != null) {
			// Creates a new DOM parser for CSV files.
			CSVDOMParser parser = new CSVDOMParser(true, null);

			// Sets the CSV data separator.
			parser.setDataSepExpression(",");

			try {
				// Parses the CSV document file.
				csvDoc = parser.parse(filePath);
			}
			catch (CSVDOMParser.CSVDOMException e) {
				ALog.logError(e, "Error parsing input file '%s'.", filePath);
				return;
			}
		}

		// A null path leaves csvDoc null, so nothing is read.
		if (csvDoc == null)
			return;

		int line = 0;

		try {
			// A NumberFormatException ends the whole loop; rows before the bad one stay applied.
			for (line = 0; line < csvDoc.getItemCount(); line++) {

				DevicePath devicePath = DevicePath.fromString(db, csvDoc.getItemValue(line, "path"));

				if (devicePath == null) {
					ALog.logError("Unknown device path: %s", csvDoc.getItemValue(line, "path"));
				}
				else {
					Device d = devicePath.getLast();
					DeviceTemplate dt = d.getTemplate();
					String heightStr = csvDoc.getItemValue(line, "dtHeight");
					// The literal text null means the column had no value, as writeDeviceCSV
					// writes for a missing height or mount layer, and the update is skipped.
					if (!heightStr.equals("null")) {
						long height = Long.parseLong(csvDoc.getItemValue(line, "dtHeight"));
						if (dt.getValue("height") == null || (long) dt.getValue("height") != height) {
							dt.setValue("height", height);
							ALog.logDebug("Updated device template height %s", dt.getName());
						}
					}

					long locx = Long.parseLong(csvDoc.getItemValue(line, "x"));
					long locy = Long.parseLong(csvDoc.getItemValue(line, "y"));
					float rot = Float.parseFloat(csvDoc.getItemValue(line, "rotation"));

					if ( d.getLoc().getX() != locx || d.getLoc().getY() != locy ) {
						d.setLoc(new APoint2D(locx, locy));
					}

					if ( d.getRotate() != rot ) {
						d.setRotate(rot);
					}

					String mountedOn = csvDoc.getItemValue(line, "mountedOnLayer");
					if (!mountedOn.equals("null")) {
						Layer layer = Layer.get(db, d.getParent().getSubstrate(), mountedOn);
						if (layer != null) {
							if (!layer.equals(d.getMountLayer())) {
								d.setMountLayer(layer);
							}
						}
						else {
							ALog.logWarn("Unknown mountedOnLayer: %s", mountedOn);
						}
					}
				}
			}
		}
		catch (java.lang.NumberFormatException e) {
			ALog.logError("Invalid string format: %s on line %d ", e.getMessage(), line + 2);
		}
	}

	/**
	 * Writes one row per child of the given device path in the column layout readDeviceCSV
	 * expects; a failed row is logged and the rest are still written.
	 */
	public static void writeDeviceCSV(String devicePathString, String filePath) {
		Db db = OrbitIO.getCurDb();
		if(db == null){
			ALog.logError("No database is open");
			return;
		}
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if(devicePath == null){
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		FileWriter fileWriter = createCSVFile(filePath);
		if(fileWriter == null){
			return;
		}
		try {
			fileWriter.write("path,x,y,rotation,dtHeight,mountedOnLayer\n");
		} catch (IOException e) {
			ALog.logError(e);
		}
		for(DevicePath child : devicePath.getChildren()){
			Device d = child.getLast();
			DeviceTemplate dt = d.getTemplate();
			try {
				fileWriter.write(String.format("%s,%d,%d,%f,%d,%s\n",
						child,
						d.getLoc().getX(),
						d.getLoc().getY(),
						d.getRotate(),
						dt.getValue("height"),
						d.getMountLayer() == null ? null : d.getMountLayer().getName()
						));
			} catch (IOException e) {
				ALog.logError(e);
			}
		}
		try {
			fileWriter.close();
		} catch (IOException e) {
			ALog.logError(e);
		}
	}

	/**
	 * Resizes the template to 30000 by 30000 user units, gives every pin a shared 300-unit square
	 * pad centred on the pin, and lays the pins around the edges.
	 */
	public static void changeTemplate(String devicePathString){
		Db db = OrbitIO.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if(devicePath == null){
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		DeviceTemplate dt = devicePath.getDeviceTemplate();
		Unit unit = Design.getUnit(db);
		long w = unit.fromUser(30000.0);
		long h = unit.fromUser(30000.0);
		ARect newBounds = new ARect(0, 0, w, h);
		dt.setBounds(newBounds);

		int idx = 0;

		long pinSize = unit.fromUser(300.0);
		PadTemplate padTemplate = PadTemplate.create(db, dt.getSubstrate(), "p");
		Layer topLayer = dt.getSubstrate().getTopLayer();
		ARect pinRect = new ARect(-pinSize / 2, -pinSize / 2, pinSize / 2, pinSize / 2);

		LayerShape.create(topLayer, padTemplate, pinRect);

		// Each edge takes 51 pins spaced w/52 apart, so none sits on a corner. If w were 52000,
		// spacing is 1000: idx 0 is at (1000, 0), idx 51 at (52000, 1000), idx 102 at (1000,
		// 52000) and idx 153 at (0, 1000).
		long perSide = 51;

		long spacing = w / (perSide + 1);

		LinkedList<HierInst<PinTemplate>> sorted = new LinkedList<>();
		for(PinTemplate pt : dt.getPins()){
			HierInst<PinTemplate> hp = new HierInst<>(devicePath, pt);
			sorted.add(hp);
		}

		// Sorting by parent net name keeps pins of the same net next to each other along the
		// edges.
		Collections.sort(sorted, new APUtils.PinSorter());

		// distribute the sorted pins around the four edges of the bounds
		for(HierInst<PinTemplate> hppt : sorted){
			PinTemplate pt = hppt.second;
			APoint2D loc;
			if(idx < perSide){
				loc = new APoint2D(spacing + idx * spacing, 0);
			} else if(idx < perSide * 2) {
				loc = new APoint2D(w, spacing + (idx - perSide) * spacing);
			} else if(idx < perSide * 3) {
				// Top-edge pins run left to right like the bottom edge; pins past index 203 keep
				// stepping up the left edge beyond h.
				loc = new APoint2D(spacing + (idx - perSide * 2) * spacing, h);
			} else {
				loc = new APoint2D(0, spacing + (idx - perSide * 3) * spacing);
			}
			pt.setLoc(loc);
			pt.setPadTemplate(padTemplate);
			idx++;
		}
		IOView.buildIOViewFromCanvasUser();
		OrbitIO.getApp().refreshCurrentView(false);
	}

	public static void clone(String devicePathString, String libPath) {
		Db db = OrbitIO.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if(devicePath == null){
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		// The device is written to the library before the renames, so the written copy keeps the
		// old names.
		OrbitIOWriter.write(devicePath.getLast(), libPath, true);
		devicePath.getLast().setName(devicePath.getLast().getName() + ".1");
		// The template name is built from the already renamed device, so a device named U1 becomes
		// U1.1 and its template U1.1.1.
		devicePath.getDeviceTemplate().setName(devicePath.getLast().getName() + ".1");
	}

	public static void selectAllChildren(String devicePathString){
		Db db = OrbitIO.getCurDb();
		DevicePath devicePath = DevicePath.fromString(db, devicePathString);
		if(devicePath == null){
			ALog.logWarn("DevicePath '%s' does not exist", devicePathString);
			return;
		}
		Selection s = Design.getSelection(db);
		// Adds each child's device to the design selection without clearing what was selected
		// before.
		for(DevicePath dp : devicePath.getChildren()){
			s.add(dp.getLast());
		}
		OrbitIO.getApp().refreshCurrentView(false);
	}
}
