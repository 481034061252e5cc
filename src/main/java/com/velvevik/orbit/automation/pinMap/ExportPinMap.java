/*
 * Writes the pin maps of a design's contact layers to CSV files, one file per contact layer. The
 * public export chooses the layers and a file name for each, then passes each layer to a private
 * writer. That writer emits comment lines with design and contact-layer info, then the column
 * header, then one row per pin map. Each row holds a pin path, pin name, term name and net name
 * for side A and then for side B, which matches the eight columns of PinMapConfigHeader. A
 * per-instance cache records whether pins of a device template are reported by their device's
 * name.
 */
package com.velvevik.orbit.automation.pinMap;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

public class ExportPinMap {

	private final Db mDb;

	// If null, then all valid contact-layers
	private List<ContactLayer> mContactLayers;

	/**
	 * Caches the usePinDeviceName decision per device template, so each template is inspected once
	 * per exporter; nothing in the class removes entries.
	 */
	private HashMap<DeviceTemplate, Boolean> mIsPinDeviceName = new HashMap<>();

	/* ********* *
	 * Construct *
	 * ********* */

	public ExportPinMap(Db db) {
		mDb = db;
	}

	/**
	 * The list is created on the first call, so until then every valid contact layer of the
	 * database is exported. Adding the same layer twice writes its file twice.
	 */
	public void addContactLayer(ContactLayer contactLayer) {
		if (mContactLayers == null) {
			mContactLayers = new LinkedList<>();
		}
		mContactLayers.add(contactLayer);
	}

	/* ****** *
	 * Export *
	 * ****** */

	public void exportPinMapCsv(String fileName) {
		// replace strips every ".csv" occurrence, not only a trailing one: "out.csv" gives "out",
		// and "a.csv.bak" gives "a.bak".
		String baseFileName = fileName.replace(".csv", "");

		// Only a single explicitly added layer keeps the plain name, for example "out.csv". In
		// every other case each layer gets a suffixed file, even when the database has just one
		// valid layer: "out.csv" with simple string "L1" becomes "out_L1.csv".
		if (mContactLayers != null && mContactLayers.size() == 1) {
			String clFileName = String.format("%s.csv", baseFileName);
			exportPinMapCsv(mContactLayers.get(0), clFileName);
		} else {
			getContactLayers().forEach(contactLayer -> {
				String clFileName = String.format("%s_%s.csv", baseFileName, contactLayer.getSimpleString());
				exportPinMapCsv(contactLayer, clFileName);
			});
		}
	}

	/* *************** *
	 * Private Methods *
	 * *************** */

	private void exportPinMapCsv(ContactLayer contactLayer, String fileName) {
		// The writer is closed by try-with-resources. Any exception from opening or writing is
		// logged and swallowed, so one failing layer does not stop the loop over the remaining
		// layers.
		try (ACsvWriter out = ACsvWriter.open(fileName)) {
			writePinMapCsv(contactLayer, out);
			ALog.logInfo("Export pinMap csv for %s complete.", contactLayer.toString());
		} catch (Exception excep) {
			ALog.logError(excep, "There was an unexpected exception while writing file.");
		}
	}

	/**
	 * Sections are written in file order: design comments, contact-layer comments, column header,
	 * then data rows.
	 */
	private void writePinMapCsv(ContactLayer contactLayer, ACsvWriter csvWriter) {
		writeDesignInfo(csvWriter);
		writeContactLayerInfo(contactLayer, csvWriter);
		writeHeader(csvWriter);
        writePinMap(contactLayer, csvWriter);
	}

	private void writeDesignInfo(ACsvWriter csvWriter) {

		assert mDb != null && csvWriter != null;

		// Line 1. App info
        // Line 2. The Build info
        // Line 3. The current user name
        // Line 4. The current date.
        // Line 5. Source design path
        csvWriter.row(String.format("#. %s version %s", OrbitIO.getApp().getName(true), OrbitIO.getApp().getVersion()));
        csvWriter.row(String.format("#. Build: %s (%s)", ABuildInfo.getVersion(), ABuildInfo.getTimestamp()));
        csvWriter.row(String.format("#. User: %s", System.getProperty("user.name")));
        csvWriter.row(String.format("#. Time: %s", new Date()));

        String file = mDb.getCanonicalPath();
        // A null canonical path means the design has not been saved to a file yet.
        csvWriter.row(String.format("#. Source design: %s", file != null ? file : "<Unsaved Design>"));

        csvWriter.row("#.");
	}

	private void writeContactLayerInfo(ContactLayer contactLayer, ACsvWriter csvWriter) {
		// Contact dev info
        csvWriter.row("#. Contact layer:");

        String layerAName = contactLayer.getContactLayerA().getName();
        String layerBName = contactLayer.getContactLayerB().getName();

        // Each contact path pair produces three comment lines: the A path with layer A's name, the
        // B path with layer B's name, and a "#." separator.
        contactLayer.getContactFullPaths().forEach(pathPair -> {
            csvWriter.row(String.format("#.\t DevicePath A: %s, Layer: %s", pathPair.getFirst(), layerAName));
            csvWriter.row(String.format("#.\t DevicePath B: %s, Layer: %s", pathPair.getSecond(), layerBName));
            csvWriter.row("#.");
        });
	}

	private void writeHeader(ACsvWriter csvWriter) {
		csvWriter.header(PinMapConfiguration.PinMapConfigHeader.getHeader());
	}

    /**
     * Rows follow PinMap's natural ordering rather than the order PinMap.get returns. Each pin map
     * writes four columns for side A and four for side B, in header order, and endRow then closes
     * the row.
     */
    private void writePinMap(ContactLayer contactLayer, ACsvWriter csvWriter) {
        PinMap.get(contactLayer).stream().sorted().forEach(pinMap -> {
            writePin(csvWriter, pinMap.getPinAPathFromContactDev(), pinMap.getPinA());
            writeTerm(csvWriter, pinMap.getPinAPathFromContactDev(), pinMap.getPinA());
            writeNet(csvWriter, pinMap.getNetAtContactDevA());

            writePin(csvWriter, pinMap.getPinBPathFromContactDev(), pinMap.getPinB());
            writeTerm(csvWriter, pinMap.getPinBPathFromContactDev(), pinMap.getPinB());
            writeNet(csvWriter, pinMap.getNetAtContactDevB());

            csvWriter.endRow();
        });
    }

	/**
	 * When the pin's own device is a single-pin pin device, the path column holds the device's
	 * parent path and the pin column the device name. Otherwise it holds the full pin path and the
	 * pin template's name.
	 */
	private void writePin(ACsvWriter csvWriter, DevicePath pinPath, PinTemplate pinT) {
		if (usePinDeviceName(pinPath)) {
			csvWriter.colData(pinPath.getParent().toString());
			csvWriter.colData(pinPath.getDevice().getName());
		} else {
			csvWriter.colData(pinPath.toString());
			csvWriter.colData(pinT.getName());
		}
	}

	/**
	 * Prefers the term attached to an existing pin label. Failing that, it reduces the pin's
	 * topmost nets from TermMap to one net with AUtil.getIffOne, then reduces that net's terms the
	 * same way. A null at either step leaves the cell empty.
	 */
	private void writeTerm(ACsvWriter csvWriter, DevicePath pinPath, PinTemplate pinT) {
		PinLabel pinLabel = PinLabel.get(pinPath, pinT, false);
		if (pinLabel != null && pinLabel.getTerm() != null) {
			csvWriter.colData(pinLabel.getTerm().getName());
		} else {
			Net rootNet = AUtil
										.getIffOne(TermMap.getTopMostNet(pinT.getNet(), pinPath));
			Term term = rootNet == null ? null : AUtil.getIffOne(rootNet.getTerms());
			String termStr = term == null ? "" : term.getName();
			csvWriter.colData(termStr);
		}
	}

	/**
	 * An empty path never uses the device name. Otherwise the answer depends only on the path's
	 * device template: true when amIAPin holds and AUtil.exactlyOne accepts its pins. Both
	 * outcomes are cached.
	 */
	private boolean usePinDeviceName(DevicePath pinPath) {
		if (pinPath.isEmpty()) {
			return false;
		}

		DeviceTemplate devT = pinPath.getDeviceTemplate();

		// Look up
		Boolean isPinDeviceName = mIsPinDeviceName.get(devT);
		if (isPinDeviceName != null) {
			return isPinDeviceName;
		}

		// Decide
		if (devT.amIAPin() && AUtil.exactlyOne(devT.getPins())) {
			mIsPinDeviceName.put(devT, true);
			return true;
		} else {
			mIsPinDeviceName.put(devT, false);
			return false;
		}
	}

	private void writeNet(ACsvWriter csvWriter, Net netAtContactDev) {
        // A missing net, or one marked unused, becomes an empty cell, so the row keeps its eight
        // columns.
        String netStr = (netAtContactDev == null || netAtContactDev.isUnused()) ? "" : netAtContactDev.getName();
		csvWriter.colData(netStr);
	}

	private Stream<ContactLayer> getContactLayers() {
		if (mContactLayers == null) {
			return ContactLayer.getValid(mDb).stream();
		}
		return mContactLayers.stream();
	}

}
