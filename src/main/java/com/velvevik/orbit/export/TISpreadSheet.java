/*
 * Imports a floorplan CSV spreadsheet into the current database, either as a die made of IO pad
 * devices or as a package made of ball-pad pins. Each static readCSV entry point builds an
 * instance and calls read(), which opens the file and sends it to the die or package reader
 * depending on mDeviceType. Both readers map header names to column indexes in mHeaders, cache
 * every data row in mCSVContents and set mAbsPositionProvided. They then let PinLocationUI fill in
 * incomplete rows and build one pin or device per row, with mCurrentRow acting as the shared
 * cursor that getFieldValue reads. Die devices are then placed from absolute x_ctr/y_ctr values,
 * or by packing group devices along the die sides from group-relative offsets, using the creation
 * order kept in mCreatedDevices.
 */
package com.velvevik.orbit.export;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.PartFactory;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Reads an IC Floorplan spread sheet
 */
public class TISpreadSheet {
	protected Db mDb;
	/**
	 * Lower-cased header text mapped to its column index, filled from the first CSV row; because
	 * keys are lower-cased, getFieldIndex lookups ignore case.
	 */
	protected HashMap<String, Integer> mHeaders;
	/**
	 * Row currently being turned into a device or pin; getFieldValue reads only this row, so it
	 * must be set before calling addDevice, addBallPad or the create methods.
	 */
	protected String[] mCurrentRow;
	/**
	 * The die or package that receives every created pin, group and IO device; when it is already
	 * set, createDie and createPackage return at once without building a new part.
	 */
	protected Device mDevice = null;
	protected String mFilePath;
	// --------------------------------------------------
	// Die Pad information
	// --------------------------------------------------
	/**
	 * the center to center pitch of the pads
	 */
	protected long mPadPitch;
	/**
	 * pad width
	 */
	protected long mPadWidth;
	/**
	 * pad height
	 */
	protected long mPadHeight;
	/**
	 * die width
	 */
	protected long mDieWidth;
	/**
	 * die height
	 */
	protected long mDieHeight;
	/**
	 * pad shape style
	 */
	protected PadTemplate.PadShapeStyle mPadStyle = PadTemplate.PadShapeStyle.Square;

	/**
	 * part type: DIE/PACKAGE
	 */
	protected DeviceTemplate.Type mDeviceType = DeviceTemplate.Type.DIE;
	/**
	 * Absolute position given ?
	 */
	protected boolean mAbsPositionProvided = false;
	/**
	 * Template and instance names handed to PartFactory when a new die or package is built; the
	 * constructor that takes an existing DevicePath leaves them unset.
	 */
	protected String mBaseDieTemplateName;
	protected String mBaseDieInstanceName;
	// --------------------------------------------------
	// the spread sheet contents cache
	// --------------------------------------------------
	protected ArrayList<String[]> mCSVContents = new ArrayList<String[]>();
	/**
	 * Group and IO devices in creation order; a group's entry is added before the entry of its
	 * first child because createGroupParent runs before the child device is registered.
	 */
	protected ArrayList<CSVDeviceInfo> mCreatedDevices = new ArrayList<CSVDeviceInfo>();

	/**
	 * Builds a new die (the default device type) with the given sizes, which are converted to
	 * internal units, then reads the file into it.
	 */
	public static boolean readCSV(String filePath, String baseDieTemplateName, String baseDieInstanceName, double padWidth,
			double padHeight, double dieWidth, double dieHeight, double padPitch) {
		TISpreadSheet ss = new TISpreadSheet(filePath, baseDieTemplateName, baseDieInstanceName, padWidth, padHeight, dieWidth,
				dieHeight, padPitch);
		return ss.read();
	}

	public static boolean readCSV(String filePath, String baseDieTemplateName, String baseDieInstanceName, double padWidth,
			double padHeight, double dieWidth, double dieHeight, double padPitch, String padShapeStyle,
			String deviceType) {
		TISpreadSheet ss = new TISpreadSheet(filePath, baseDieTemplateName, baseDieInstanceName, padWidth, padHeight, dieWidth,
				dieHeight, padPitch, padShapeStyle, deviceType);
		return ss.read();
	}

	/**
	 * Resolves diePath as a path string against the current database and imports into that
	 * existing die instead of creating one.
	 */
	public static boolean readCSV(String filePath, String diePath, double padWidth, double padHeight) {
		assert diePath != null;

		DevicePath dp = DevicePath.fromString(OrbitIO.getCurDb(), diePath);
		assert dp != null;
		TISpreadSheet ss = new TISpreadSheet(filePath, dp, padWidth, padHeight);
		return ss.read();
	}

	public static boolean readCSV(String filePath, DevicePath diePath, double padWidth, double padHeight) {
		assert diePath != null;
		TISpreadSheet ss = new TISpreadSheet(filePath, diePath, padWidth, padHeight);
		return ss.read();
	}

	/**
	 * Ties a created device to the CSV row it came from, and marks whether it is a group
	 * container, so the placement passes can tell groups from IO pads.
	 */
	protected class CSVDeviceInfo {
		protected long mCSVRow;
		protected boolean mIsGroupDevice;
		protected Device mDevice;

		public CSVDeviceInfo(long row, boolean isGroupDevice, Device device) {
			mCSVRow = row;
			mIsGroupDevice = isGroupDevice;
			mDevice = device;
		}
	}

	/**
	 * C'tor for TISpreadSheet
	 */
	protected TISpreadSheet(String filePath, DevicePath diePath, double padWidth, double padHeight) {
		// The die size comes from the existing template's bounding box, and mPadPitch and the base
		// names stay at their defaults; because mDevice is set here, createDie reuses this device.
		assert (diePath != null) && !diePath.isEmpty();
		mDb = diePath.getLast().getDb();
		mDevice = diePath.getLast();
		ARect bb = mDevice.getTemplate().getBB();

		mFilePath = filePath;

		Design cd = Design.getDesign(mDb);
		mPadWidth = cd.getInternal(padWidth);
		mPadHeight = cd.getInternal(padHeight);
		mDieWidth = bb.width();
		mDieHeight = bb.height();
	}

	protected TISpreadSheet(String filePath, String baseDieTemplateName, String baseDieInstanceName, double cellWidth,
			double cellHeight, double dieWidth, double dieHeight, double padPitch) {
		init(filePath, baseDieTemplateName, baseDieInstanceName, cellWidth, cellHeight, dieWidth, dieHeight, padPitch);
	}

	protected TISpreadSheet(String filePath, String baseDieTemplateName, String baseDieInstanceName, double cellWidth,
			double cellHeight, double dieWidth, double dieHeight, double padPitch, String padShapeStyle, String deviceType) {
		init(filePath, baseDieTemplateName, baseDieInstanceName, cellWidth, cellHeight, dieWidth, dieHeight, padPitch);
		// Both strings must match enum constant names exactly, since valueOf throws
		// IllegalArgumentException otherwise; choosing PACKAGE sends read() down the ball-pad
		// path.
		mPadStyle = PadTemplate.PadShapeStyle.valueOf(padShapeStyle);
		mDeviceType = DeviceTemplate.Type.valueOf(deviceType);
	}

	/**
	 * Shared by the name-based constructors: it binds to the current database and converts every
	 * size from design units to internal long units through Design.getInternal.
	 */
	private void init(String filePath, String baseDieTemplateName, String baseDieInstanceName, double cellWidth,
			double cellHeight, double dieWidth, double dieHeight, double padPitch) {
		mDb = OrbitIO.getCurDb();
		mFilePath = filePath;
		mBaseDieTemplateName = baseDieTemplateName;
		mBaseDieInstanceName = baseDieInstanceName;

		Design cd = Design.getDesign(mDb);
		mPadWidth = cd.getInternal(cellWidth);
		mPadHeight = cd.getInternal(cellHeight);
		mDieWidth = cd.getInternal(dieWidth);
		mDieHeight = cd.getInternal(dieHeight);
		mPadPitch = cd.getInternal(padPitch);
	}

	/**
	 * Reads the file
	 */
	protected boolean read() {
		// A missing file is logged and reported as false before any part is created.
		File file = new File(mFilePath);
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			ALog.logError(e, "Unable to read '%s'.", mFilePath);
			return false;
		}
		return readCsv(fis);
	}

	/**
	 * Reads the spread sheet as a package or a die depending on the device type
	 */
	protected boolean readCsv(FileInputStream fis) {
		// Only PACKAGE takes the ball-pad path; DIE and any other type are read as a die.
		if (mDeviceType == DeviceTemplate.Type.PACKAGE) {
			return readPackageCsv(fis);
		} else {
			return readDieCsv(fis);
		}
	}

	/**
	 * Builds or reuses the package first, then reads the whole file into memory before creating
	 * anything, so that PinLocationUI can edit rows before they are used.
	 */
	protected boolean readPackageCsv(FileInputStream fis) {
		if (!createPackage())
			return false;

		CSVReader reader = new CSVReader(new InputStreamReader(fis));
		String[] row;
		String[] columns;

		try {
			int badRows = 0;
			int goodRows = 0;
			// The first row must be the header; every later row is data and is indexed through
			// mHeaders.
			columns = reader.readNext(); // first row is the headers
			mHeaders = new HashMap<String, Integer>();

			for (int i = 0; i < columns.length; i++) {
				mHeaders.put(columns[i].toLowerCase(), i);
			}

			int colLocX = getFieldIndex("x_ctr");
			int colLocY = getFieldIndex("y_ctr");
			// A single row with both x_ctr and y_ctr filled switches the whole file into
			// absolute-position mode, after which getInvalidRows flags every row that lacks either
			// value.
			while ((row = reader.readNext()) != null) {
				mCSVContents.add(row);

				if ((colLocX >= 0) && (colLocY >= 0)) {
					// if there is data there then
					// abs positions was provided
					if (!row[colLocX].isEmpty() && !row[colLocY].isEmpty()) {
						mAbsPositionProvided = true;
					}
				}
			}

			reader.close();
			fis.close();

			// Rows edited in the dialog are changed in place in mCSVContents, so the creation loop
			// below sees the corrected values.
			if (!validateData()) {
				return false;
			}

			// Ball pads can only be placed at absolute coordinates, so a file with no x_ctr/y_ctr
			// data creates no pins and returns false.
			if (!mAbsPositionProvided)
				return false;

			// Scan back thru and create the instances
			for (int i = 0; i < mCSVContents.size(); i++) {
				mCurrentRow = mCSVContents.get(i);

				// The loop index is the 0-based data row, excluding the header, and it appears in
				// warning messages.
				boolean status = addBallPad(i);
				if (!status) {
					badRows++;
				} else {
					goodRows++;
				}
			}

			OrbitIO app = OrbitIO.getApp();
			app.getWorkspace().refreshCurrentView(false);
			DbExplorerPanel.refreshAll();

			// The good and bad counts depend only on what addBallPad returned for each row.
			ALog.logInfo("There were " + goodRows + " device(s) read and " + badRows
					+ " device(s) ignored because of problems");

		} catch (IOException e) {
			ALog.logError(e, "Error reading input file.");
			return false;
		}

		return true;
	}

	/**
	 * Reads the Spread Sheet
	 * 
	 * @return TRUE if successful
	 */
	protected boolean readDieCsv(FileInputStream fis) {
		// Same read, validate and create sequence as readPackageCsv, except that rows become IO
		// devices and are placed afterwards.
		if (!createDie()) {
			return false;
		}

		CSVReader reader = new CSVReader(new InputStreamReader(fis));
		String[] row;
		String[] columns;

		try {
			int badRows = 0;
			int goodRows = 0;
			columns = reader.readNext(); // first row is the headers
			mHeaders = new HashMap<String, Integer>();

			for (int i = 0; i < columns.length; i++) {
				mHeaders.put(columns[i].toLowerCase(), i);
			}

			int colLocX = getFieldIndex("x_ctr");
			int colLocY = getFieldIndex("y_ctr");
			while ((row = reader.readNext()) != null) {
				mCSVContents.add(row);

				if ((colLocX >= 0) && (colLocY >= 0)) {
					// if there is data there then
					// abs positions was provided
					if (!row[colLocX].isEmpty() && !row[colLocY].isEmpty()) {
						mAbsPositionProvided = true;
					}
				}
			}

			reader.close();
			fis.close();

			if (!validateData()) {
				return false;
			}

			// Scan back thru and create the devices
			for (int i = 0; i < mCSVContents.size(); i++) {
				mCurrentRow = mCSVContents.get(i);

				// addDevice always returns true, so rows that createIODevice skipped are still
				// counted as good here.
				boolean status = addDevice(i);
				if (!status) {
					badRows++;
				} else {
					goodRows++;
				}
			}

			// Placement runs only after every row has produced its devices, because group sizes
			// depend on all of their children.
			if (mAbsPositionProvided) {
				locateDevicesGivenAbsolutePositions();
			} else {
				locateDevices();
			}

			OrbitIO app = OrbitIO.getApp();
			app.getWorkspace().refreshCurrentView(false);
			DbExplorerPanel.refreshAll();

			ALog.logInfo("There were " + goodRows + " device(s) read and " + badRows
					+ " device(s) ignored because of problems");
		} catch (IOException e) {
			ALog.logError(e, "Error reading input file.");
			return false;
		}
		return true;
	}

	/**
	 * Lets the user complete invalid rows
	 * 
	 * @return FALSE if the user canceled
	 */
	protected boolean validateData() {
		// The rows checked depend on mAbsPositionProvided, so this must run after the whole file
		// has been scanned.
		ArrayList<Integer> invalidRows = getInvalidRows();

		if (invalidRows.size() > 0) {
			// The dialog is modal, so this call blocks until the user presses Ok with every
			// required cell filled, or cancels.
			PinLocationUI ui = new PinLocationUI(mDb, OrbitIO.getMainWindow(), "", invalidRows);
			ui.setVisible(true);
			return !ui.mIsCanceled;
		}

		return true;
	}

	/**
	 * Returns 0-based indexes into mCSVContents. It expects the checked columns to exist in the
	 * header and in every row.
	 */
	protected ArrayList<Integer> getInvalidRows() {
		ArrayList<Integer> invalidRows = new ArrayList<Integer>();

		int[] checkCols;
		// In absolute mode only x_ctr and y_ctr are required. Otherwise a row with a blank group
		// needs nothing more, while a grouped row needs both group-relative offsets.
		if (mAbsPositionProvided) {
			checkCols = new int[] { getFieldIndex("x_ctr"), getFieldIndex("y_ctr") };
		} else {
			checkCols = new int[] { getFieldIndex("group"), getFieldIndex("group rel. x"), getFieldIndex("group rel. y") };
		}

		for (int i = 0; i < mCSVContents.size(); i++) {
			String[] vs = mCSVContents.get(i);
			for (int j = 0; j < checkCols.length; j++) {
				String v = vs[checkCols[j]];
				if (mAbsPositionProvided) {
					if ((v == null) || v.isEmpty()) {
						invalidRows.add(i);
						break;
					}
				} else {
					// The group column comes first in checkCols, so a blank group ends the check
					// for that row before the offsets are looked at; for example, row 3 with group
					// "" and no offsets is still valid.
					if (j == 0) {
						// Group column(allows blank)
						if ((v == null) || v.isEmpty()) {
							break;
						}
					} else {
						if ((v == null) || v.isEmpty()) {
							invalidRows.add(i);
							break;
						}
					}
				}
			}
		}
		return invalidRows;
	}

	/**
	 * Creates the die that the ball pads should be created under.
	 */
	protected boolean createPackage() {
		if (mDevice != null) {
			return true;
		}

		mDevice = PartFactory.makePackage(mBaseDieTemplateName, mBaseDieInstanceName, false, mDieWidth, mDieHeight, 0, 0, 0, 0,
				0, 0, 0, 0, AGeomUtil.CompassCorners.NE, 0);
		// The template bounds are centred on the origin; for example, a 1000 by 800 part gets
		// (-500,-400,500,400), and placing the instance at (0,0) makes template and world
		// coordinates the same.
		if (mDevice != null) {
			// override the local bounding box with the die width and height.
			mDevice.getTemplate().setBounds(
					new ARect(-mDieWidth / 2, -mDieHeight / 2, mDieWidth / 2, mDieHeight / 2));

			// place the instance at the origin.
			mDevice.setLoc(new APoint2D(0, 0));
			return true;
		}

		return false;
	}

	protected boolean addBallPad(int csvRow) {
		// Spaces are stripped from names, and getFieldValue returns "" for a missing column or
		// cell, so the isEmpty checks below cover both cases.
		String pinName = correctName(getFieldValue("pin"));
		String netName = correctName(getFieldValue("net"));

		// A pin with no net is attached to a shared net named NetUnused.
		if (netName.isEmpty()) {
			netName = "NetUnused";
		}

		if (pinName.isEmpty()) {
			ALog.logWarn("Ignore row %d because of the empty pin name.", csvRow);
			return false;
		}

		String pinLocX = getFieldValue("x_ctr");
		String pinLocY = getFieldValue("y_ctr");

		Device parent = mDevice;
		DeviceTemplate dt = parent.getTemplate();
		long x = 0;
		long y = 0;

		// Coordinates are used only when both are present; otherwise the pin stays at (0,0).
		if (!pinLocX.isEmpty() && !pinLocY.isEmpty()) {
			Design cd = Design.getDesign(mDb);
			x = pinLocX.isEmpty() ? 0 : cd.getInternal(Double.parseDouble(pinLocX));
			y = pinLocY.isEmpty() ? 0 : cd.getInternal(Double.parseDouble(pinLocY));
		}

		// Ball pads are circles whose diameter is the pad width; mPadHeight is not used here.
		long rad = mPadWidth / 2;

		Db db = parent.getDb();
		// The package substrate must provide a layer named BallLayer, or else the row is rejected.
		Layer l = parent.getSubstrate().getLayer("BallLayer");

		if (l == null)
			return false;

		// The net belongs to the top of the device hierarchy,
		// so there is no need to map the net down the hierarchy.
		Net n = Net.getOrCreate(dt, netName);
		assert n != null : "Could not get net " + netName;

		if (!pinName.isEmpty()) {
			// Pad templates are shared by radius; for example, a pad width of 500 gives radius 250
			// and the name PAD_250, so every ball with that width reuses one circle shape.
			String padName = "PAD_" + Long.toString(rad);
			PadTemplate pt = null;

			pt = PadTemplate.get(db, l.getSubstrate(), padName);
			if (pt == null) {
				pt = PadTemplate.create(db, l.getSubstrate(), padName);
				ACircle cpad = new ACircle(new APoint2D(0, 0), rad);
				LayerShape.create(db, l, pt, cpad);
			}

			// Create the pad pin
			PinTemplate dtp = PinTemplate.create(n, pinName);
			// The pin is created on the net of the package template and positioned in that
			// template's coordinates.
			dtp.setType(PinTemplate.Type.BALLPAD);
			dtp.setPadTemplate(pt);
			dtp.setLoc(new APoint2D(x, y));

			// Now map this net up the hierarchy if necessary for the next level.
			if (!n.isUnused() && ((NetMap.getParentNet(parent, n)) == null)) {
				Net.getOrCreate(parent.getTemplate(), netName);
			}
		}

		return true;
	}

	protected boolean createDie() {
		if (mDevice != null) {
			return true;
		}

		// PartFactory receives zeros for its other layout arguments, and only the die size comes
		// from the caller.
		mDevice = PartFactory.makeDie(mBaseDieTemplateName, mBaseDieInstanceName, mDieWidth, mDieHeight, 0, 0, 0, 0, 0, 0);
		if (mDevice != null) {
			// override the local bounding box with the die width and height.
			mDevice.getTemplate().setBounds(
					new ARect(-mDieWidth / 2, -mDieHeight / 2, mDieWidth / 2, mDieHeight / 2));

			// place the instance at the origin.
			mDevice.setLoc(new APoint2D(0, 0));
			return true;
		}

		return false;
	}

	/**
	 * Adds a device based on a line in the spread sheet
	 * 
	 * @param row - row index of the spread sheet
	 * @return TRUE if successful
	 */
	protected boolean addDevice(int row) {
		// The created device, or null for a row with an empty pin name, is ignored here.
		createIODevice(row);
		return true;
	}

	/**
	 * Returns the index of the field
	 * 
	 * @param field - field name
	 * @return index, -1 if not found
	 */
	protected int getFieldIndex(String field) {
		// The field name is lower-cased to match the lower-cased header keys.
		Integer i = mHeaders.get(field.toLowerCase());
		return i == null ? -1 : i;
	}

	/**
	 * Returns the field value of the current row
	 * 
	 * @param field - field name
	 * @return value
	 */
	protected String getFieldValue(String field) {
		int i = getFieldIndex(field);
		// Short rows are allowed: a column index beyond the row's length gives "" instead of an
		// exception.
		if ((i >= 0) && (i < mCurrentRow.length)) {
			String result = mCurrentRow[i];

			if ((result == null) || result.isEmpty()) {
				return "";
			} else {
				return result;
			}
		}

		return "";
	}

	/**
	 * Creates a device to mark the beginning of a group device
	 * 
	 * @param csvRow - row in the spreadsheet
	 * @return device
	 */
	protected Device createGroupParent(long csvRow) {
		// Returns null for ungrouped rows, and the caller then hangs the IO device directly under
		// the die.
		String groupName = correctName(getFieldValue("group"));

		if ((groupName == null) || groupName.isEmpty()) {
			return null;
		}

		String sideName = getFieldValue("side");
		sideName = getSideName(sideName);

		// A group is found by its path below the die, so the first row that names it creates it
		// and later rows reuse it without registering it again.
		String path = mDevice.getADevicePath().toString() + '/' + groupName;
		DevicePath dp = DevicePath.fromString(mDb, path);

		if (dp != null) {
			Device d = dp.getLast();
			String oldSide = d.getSide();

			// The side recorded when the group was created is kept; a later row that names another
			// side only produces a warning.
			if (!oldSide.equalsIgnoreCase(sideName)) {
				ALog.logWarn("The group %s is referenced with both %s and %s on row %d", groupName,
						oldSide, sideName, csvRow);
			}

			return d;
		}

		// Create a new template - the template name is the group name plus
		// _template
		String tpName = groupName + "_template";
		// The template is named group name plus _template and is reused if it already exists on
		// the substrate.
		DeviceTemplate dt = DeviceTemplate.getDeviceTemplate(mDevice.getSubstrate(), tpName);

		// Possible the template was created elsewhere
		if (dt == null) {
			dt = DeviceTemplate.create(mDevice.getSubstrate(), tpName, false);
		}

		// Create the device
		Device d = Device.create(mDb, groupName, dt, mDevice.getTemplate());
		// The group gets no location here; locateDevices sets it and asserts that it was still
		// null.
		d.setValue("side", sideName);
		mCreatedDevices.add(new CSVDeviceInfo(csvRow, true, d));
		return d;
	}

	/**
	 * Creates an IO device
	 * 
	 * @param csvRow - row in the spread sheet
	 * @return device
	 */
	protected Device createIODevice(long csvRow) {
		String ioDevName = correctName(getFieldValue("pin"));
		// an IOPin has only one pin with the same name,
		// so the IO device is named the same as its pin
		String pinName = ioDevName;
		String netName = correctName(getFieldValue("net"));

		if (netName.isEmpty()) {
			netName = "NetUnused";
		}

		if (ioDevName.isEmpty()) {
			ALog.logWarn("Ignore row %d because of the empty pin name.", csvRow);
			return null;
		}

		String typeName = getFieldValue("type");
		String sideName = getFieldValue("side");
		String groupOffsetX = getFieldValue("group rel. x");
		String groupOffsetY = getFieldValue("group rel. y");
		String pinLocX = getFieldValue("x_ctr");
		String pinLocY = getFieldValue("y_ctr");
		String diffPair = getFieldValue("diffpair");

		// The group parent is resolved first, so a new group is registered in mCreatedDevices
		// ahead of this IO device.
		Device parent = createGroupParent(csvRow);
		if (parent == null) {
			parent = mDevice;
		}

		// Builds a single-pin IO pad template sized by mPadWidth and mPadHeight and named after
		// the pin; its net named netName is used below.
		DeviceTemplate dt = PartFactory.makeIOPadTemplate(parent, mPadWidth, mPadHeight, pinName, false, netName, false, null);

		Device d = new Device(ioDevName, parent.getTemplate(), dt);
		mDb.add(d);

		// Group offsets are stored as raw strings under gap and inset; locateDevices parses them
		// into internal units and then clears them.
		if (!groupOffsetX.isEmpty()) {
			d.setValue("gap", groupOffsetX);
		}

		if (!groupOffsetY.isEmpty()) {
			d.setValue("inset", groupOffsetY);
		}

		// Registered before its location is known; a null location marks the device for placement
		// by locateDevices or for a default point in absolute mode.
		mCreatedDevices.add(new CSVDeviceInfo(csvRow, false, d));

		if (!sideName.isEmpty()) {
			d.setValue("side", getSideName(sideName));
		}

		// Absolute coordinates are converted to internal units and taken as relative to the parent
		// template, which may be a group; in that case they are rebased later by
		// locateDevicesGivenAbsolutePositions.
		if (!pinLocX.isEmpty() && !pinLocY.isEmpty()) {
			Design cd = Design.getDesign(mDb);
			long x = pinLocX.isEmpty() ? 0 : cd.getInternal(Double.parseDouble(pinLocX));
			long y = pinLocY.isEmpty() ? 0 : cd.getInternal(Double.parseDouble(pinLocY));
			d.setLoc(new APoint2D(x, y));
		} else {
			d.setLoc(null);
		}

		// Create the pin
		Net thisNet = null;
		if (!pinName.isEmpty()) {
			Net n = dt.getNet(netName);
			thisNet = n;

			// The pin instance links this device to the pin template of the same name on the pad
			// template's net.
			PinInstance dp = PinInstance.create(mDb, pinName, d, n.getPinTemplate(pinName));
			PinTemplate dtp = dp.getPinTemplate();
			dtp.setType(PinTemplate.Type.WIREBONDPAD);

			// Assign a pin number
			String pinNumString = pinName.substring(pinName.indexOf('.') + 1);
			// The pin number is the text after the first '.', or the whole name if there is no
			// dot; for example, "IO.12" gives 12. Text that is not numeric throws
			// NumberFormatException.
			int pinNum = Integer.parseInt(pinNumString);
			dp.setPinNum(pinNum);

			// Only map the net up the hierarchy if necessary
			if (!n.isUnused() && ((NetMap.getParentNet(d, n)) == null)) {

				// need to map net up at very least to the chip template
				Device[] parents = new Device[2];
				// The chain is either group then die, or die followed by null, and the loop stops
				// at the null.
				parents[0] = parent;
				if (parent != mDevice) {
					parents[1] = mDevice;
				}

				// This may step up to multiple levels of the hierarchy.
				Device childDevice = d;
				Net childNet = n;
				// Each step maps the child's net to a net with the same name in the next template
				// up; for example, an IO device in group G maps its net into G's template and then
				// into the die's template.
				for (Device pd : parents) {
					if (pd == null) {
						break;
					}

					Net parentNet = Net.getOrCreate(pd.getTemplate(), netName);
					NetMap.mapChildNet(childDevice, childNet, parentNet);
					childDevice = pd;
					childNet = parentNet;
				}
			}
		}

		if (!typeName.isEmpty()) {
			// Pins of the same type share one PORT personality per template; the colour callback
			// runs only when the personality is newly created, and a colour string that cannot be
			// parsed leaves the default colour.
			Personality pinPersonality = Personality.getOrCreate(d.getTemplate(), Personality.Type.PORT, typeName,
					p -> {
						Color c = AUtil.colorFromString(Personality.nextColor());
						if (c != null)
							p.setColor(c);
					});
			for (PinInstance dp : d.getPins()) {
				dp.assignToPersonality(pinPersonality);
			}
		}

		// net differential pair
		if (!diffPair.isEmpty()) {
			// Differential pairs are recorded only for a used net, and they are assigned through
			// the device path die, then group if any, then the IO device.
			if (thisNet != null && !thisNet.isUnused()) {
				Personality netPersonality = Personality.createDiffPair(diffPair,
						d.getTemplate());
				DevicePath dp = new DevicePath(mDevice);
				if ((parent != null) && (parent != d))
					dp.add(parent);
				dp.add(d);
				thisNet.assignToPersonality(netPersonality, dp);
			}
		}

		return d;
	}

	/**
	 * Locates the devices using the supplied absolute position
	 */
	protected void locateDevicesGivenAbsolutePositions() {
		// Used in absolute mode: IO devices already hold absolute coordinates, and only group
		// containers need to be sized and positioned around their children.
		ArrayList<Device> groupsCreated = new ArrayList<Device>();
		int i;

		// first set absolute positions of the IO instance relative to the die.
		for (i = 0; i < mCreatedDevices.size(); i++) {
			CSVDeviceInfo cdi = mCreatedDevices.get(i);

			// create a default loc position
			if (cdi.mDevice.getLoc() == null) {
				// Devices without coordinates, including every group, get a default location so
				// that the bounds computations below have a position to use.
				cdi.mDevice.setLoc(new APoint2D());
			}

			// track the groups created.
			if (cdi.mIsGroupDevice) {
				groupsCreated.add(cdi.mDevice);
			}
		}

		// loop thru the groups and group the children into a closed area.
		for (Device parent : groupsCreated) {
			// The group box is the union of the children's bounds; for example, children at
			// (0,0,10,10) and (20,0,30,10) give r = (0,0,30,10).
			ARect r = new ARect();
			boolean first = true;

			for (Device child : parent.getChildren()) {
				if (first) {
					r = new ARect(child.getBounds());
					first = false;
				} else {
					r.expand(child.getBounds());
				}
			}

			// create a bounding box for the group
			ARect macroBounds = new ARect(-r.width() / 2, -r.height() / 2, r.width() / 2, r.height() / 2);
			// With that r, the group is placed at the centre (15,5) and its template bounds become
			// (-15,-5,15,5).
			parent.setLoc(r.center());
			APoint2D parentLoc = new APoint2D(parent.getLoc());

			parent.getTemplate().setBounds(macroBounds);

			// now loop thru the children and reset the child instance location
			// to be a child of the new parent child instance.

			for (Device child : parent.getChildren()) {
				// adjust the location of the child instances
				// to the new group device parent.
				APoint2D absLoc = new APoint2D(child.getLoc());
				// Converts each child from absolute to group-relative coordinates; a child at
				// (5,5) becomes (-10,0). The child is then fixed in place.
				child.setLoc(absLoc.sub(parentLoc));
				child.setIsFixed(true);
			}
		}
	}

	/**
	 * Where the next group goes on one die side, together with the signs used to step along the
	 * side and to offset inward by half a group size.
	 */
	protected class SideLocParam {
		protected APoint2D mLoc;
		protected int mStepX;
		protected int mStepY;
		protected int mOffsetX;
		protected int mOffsetY;

		public SideLocParam(APoint2D loc, int stepX, int stepY, int offsetX, int offsetY) {
			mLoc = new APoint2D(loc);
			mStepX = stepX;
			mStepY = stepY;
			mOffsetX = offsetX;
			mOffsetY = offsetY;
		}
	}

	/**
	 * Locates the devices
	 */
	protected void locateDevices() {
		Design cd = Design.getDesign(mDb);

		HashMap<String, SideLocParam> loc = new HashMap<String, SideLocParam>();
		ARect bbDie = mDevice.getLocalBB();
		// Left starts at the upper-left corner and steps in negative y, right at lower-right
		// stepping positive y, top at upper-right stepping negative x, and bottom at lower-left
		// stepping positive x.
		loc.put("left", new SideLocParam(bbDie.getUL(), 0, -1, 1, -1));
		loc.put("right", new SideLocParam(bbDie.getLR(), 0, 1, -1, 1));
		loc.put("top", new SideLocParam(bbDie.getUR(), -1, 0, -1, -1));
		loc.put("bottom", new SideLocParam(bbDie.getLL(), 1, 0, 1, 1));

		for (int i = 0; i < mCreatedDevices.size(); i++) {
			CSVDeviceInfo cdi = mCreatedDevices.get(i);
			// Only group entries are placed in this pass; their children get positions relative to
			// the group.
			if (cdi.mIsGroupDevice) {
				// calculate the size of the group device's instance.
				// Assume that the children are next to this in the list.
				Device d = cdi.mDevice;
				String side = d.getSide();
				// The side must be one of left, right, top or bottom, as produced by getSideName,
				// or else get returns null.
				SideLocParam sideLocParam = loc.get(side);
				APoint2D sideLoc = sideLocParam.mLoc;
				AffineTransform t = getTransform(side);
				ARect bound = new ARect(0, 0, mPadWidth, mPadHeight);

				boolean group = false;
				ArrayList<Device> cds = new ArrayList<Device>();
				// Scans every later entry, not just neighbouring ones, so children from later rows
				// that reuse an earlier group are collected too.
				for (int j = i + 1; j < mCreatedDevices.size(); j++) {
					Device child = mCreatedDevices.get(j).mDevice;

					// Make sure it is a child of the current group device
					if (child.getParent() == d.getTemplate()) {
						group = true;
						cds.add(child);

						// group relative offsets of the child
						String sx = (String) child.getValue("gap");
						// Offsets are rotated by the side's rotation and their bounding box size
						// is used; for example, gap 20 and inset 30 on the left side (90 degrees)
						// give pt = (30,20).
						String sy = (String) child.getValue("inset");
						long x = (sx == null) ? 0 : cd.getInternal(Double.parseDouble(sx));
						long y = (sy == null) ? 0 : cd.getInternal(Double.parseDouble(sy));
						ARect bb = new ARect(0, 0, x, y).transform(t).getBounds();
						APoint2D pt = new APoint2D(bb.width(), bb.height());

						APoint2D cl = new APoint2D(pt);
						// The child's centre is its offset plus half a pad, so a zero offset puts
						// the pad's corner at the group origin.
						cl.moveBy(mPadWidth / 2, mPadHeight / 2);
						child.setLoc(cl);
						child.setValue("gap", null);
						child.setValue("inset", null);

						// The group box grows to cover the far corner of each pad, and it starts
						// as one pad at (0,0).
						pt.moveBy(mPadWidth, mPadHeight);
						bound.expand(pt);
					}
				}

				long w = bound.width();
				long h = bound.height();
				// Recentres the box while keeping its width; for example, w = 7 gives -3..4,
				// because integer division truncates -7/2 to -3.
				bound = new ARect(-w / 2, -h / 2, w - w / 2, h - h / 2);

				if (group) {
					d.getTemplate().setBounds(bound);

					// Children are shifted by the same half-size, so they keep their places in the
					// recentred box.
					for (Device cdd : cds) {
						APoint2D l = cdd.getLoc();
						l.moveBy(-w / 2, -h / 2);
						cdd.setLoc(l);
					}
				}

				// Now calculate the location of this particular device
				bound = bound.transform(t).getBounds();
				// Group devices get no location until this point, so this catches a group that was
				// placed twice.
				assert d.getLoc() == null;
				APoint2D dl = new APoint2D(sideLoc);

				// The group centre is moved inward from the current side point by half of its
				// rotated size, with the signs taken from the side's offset values.
				dl.moveBy(bound.width() / 2 * sideLocParam.mOffsetX, bound.height() / 2 * sideLocParam.mOffsetY);
				d.setLoc(dl);

				// Next pad location
				sideLoc.moveBy(bound.width() * sideLocParam.mStepX, bound.height() * sideLocParam.mStepY);
				// Advances the shared side point by the rotated group size, so the next group on
				// that side sits next to this one.
				sideLocParam.mLoc = new APoint2D(sideLoc);
				// The rotation matches the transform used for the offsets, so the group's contents
				// face the die edge.
				d.setRotate(getSideRotate(side));
			}
		}
	}

	/**
	 * Corrects a name - removes blanks
	 * 
	 * @param name - name to correct
	 * @return corrected name
	 */
	protected String correctName(String name) {
		String result = null;
		if (name != null) {
			// Only space characters are removed; null stays null.
			result = name.replaceAll(" ", "");
		}

		return result;
	}

	/**
	 * Returns the rotate value to use for the instance on the given side.
	 * 
	 * @param side side name
	 * @return rotate
	 */
	protected int getSideRotate(String side) {
		// Bottom, and any other name, gets no rotation.
		if (side.equalsIgnoreCase("left")) {
			return 90;
		}

		else if (side.equalsIgnoreCase("top")) {
			return 180;
		}

		else if (side.equalsIgnoreCase("right")) {
			return 270;
		}

		return 0;
	}

	protected AffineTransform getTransform(String side) {
		// A pure rotation about the origin, with no translation or mirror, used to turn offsets
		// and bounds into the side's orientation.
		return ATransformUtil.createTransform(0, 0, getSideRotate(side), false);
	}

	/**
	 * Sorts devices based on the side - vertically for left and right, horizontally for top and bottom
	 * 
	 * @param devices List of devices to sort
	 * @param side side name to sort on
	 */
	protected void sortDevices(ArrayList<DevicePath> devices, String side) {
		// Sides other than the four listed leave the list in its current order.
		if (side.equals("left") || side.equals("right")) {
			Collections.sort(devices, new DevicePath.DevicePathSortV());
		} else if (side.equals("top") || side.equals("bottom")) {
			Collections.sort(devices, new DevicePath.DevicePathSortH());
		}
	}

	/**
	 * Returns the side name from the input
	 * 
	 * @param side returns the side name based on the input - one of n, e, s, or w
	 * @return name
	 */
	protected String getSideName(String side) {
		String result = null;

		// Compass letters are matched case-insensitively: e is right, w is left, n is top and s is
		// bottom. Anything else fails the assertion when assertions are on and otherwise returns
		// null.
		if (side.equalsIgnoreCase("e")) {
			result = "right";
		} else if (side.equalsIgnoreCase("w")) {
			result = "left";
		} else if (side.equalsIgnoreCase("n")) {
			result = "top";
		} else if (side.equalsIgnoreCase("s")) {
			result = "bottom";
		} else {
			assert false;
		}

		return result;
	}

	/**
	 * Modal editor over mCSVContents; edits go straight into the cached rows, so what the importer
	 * reads and what saveToCSV writes are both the edited data.
	 */
	protected class PinLocationUI extends DbDialog {
		protected ArrayList<Integer> mInvalidRows;
		/**
		 * Set only by the Cancel button; validateData returns its negation once the modal dialog
		 * returns.
		 */
		protected boolean mIsCanceled = false;
		/**
		 * CSV index of the selected row, or -1 when nothing is selected; the show-all toggle uses
		 * it to restore the selection.
		 */
		protected int mCurrentCSVRow = -1;
		protected JTable mTable = new JTable(new MyTableModel());
		protected JCheckBox mShowAllData = new JCheckBox("Display all rows");
		protected JButton mBtnSave = new JButton("Save");
		protected JButton mBtnOk = new JButton("Ok");
		protected JButton mBtnCancel = new JButton("Cancel");
		private MyTableCellRender mCellRender = new MyTableCellRender();

		class MyTableCellRender extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int col) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						col);
				MyTableModel model = (MyTableModel) table.getModel();

				// Required cells that are empty are drawn white on blue, or on green when
				// selected.
				if (!model.isValidData(row, col)) {
					c.setBackground(isSelected ? Color.GREEN : Color.blue);
					c.setForeground(Color.white);
				} else {
					c.setBackground(isSelected ? Color.orange : Color.white);
					c.setForeground(Color.black);
				}

				return c;
			}
		}

		class MyTableModel extends AbstractTableModel {
			/**
			 * The first column set is used in absolute mode and the second in group-relative mode;
			 * Row is the CSV index, and the other names are looked up in mHeaders.
			 */
			private final String[][] columnNames = {
					{ "Row", "Pin", "x_ctr", "y_ctr", "DiffPair" },
					{ "Row", "Pin", "DiffPair", "Group rel. x", "Group rel. y" }
			};

			/*
			 * (non-Javadoc)
			 * @see javax.swing.table.TableModel#getColumnCount()
			 */
			@Override
			public int getColumnCount() {
				if (mAbsPositionProvided)
					return columnNames[0].length;
				else
					return columnNames[1].length;
			}

			/*
			 * (non-Javadoc)
			 * @see javax.swing.table.TableModel#getRowCount()
			 */
			@Override
			public int getRowCount() {
				// Shows either every cached row or only the rows flagged invalid, depending on the
				// checkbox; getCSVRow maps between the two.
				if (mShowAllData.isSelected())
					return mCSVContents.size();
				else
					return mInvalidRows.size();
			}

			/*
			 * (non-Javadoc)
			 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
			 */
			@Override
			public String getColumnName(int col) {
				if (mAbsPositionProvided)
					return columnNames[0][col];
				else
					return columnNames[1][col];
			}

			/*
			 * (non-Javadoc)
			 * @see javax.swing.table.TableModel#getValueAt(int, int)
			 */
			@Override
			public Object getValueAt(int row, int col) {
				// The Row column shows the 0-based CSV index, not the table position, so it stays
				// stable when the view changes.
				int csvRow = getCSVRow(row);
				String colName = getColumnName(col);
				if (colName.equalsIgnoreCase("row")) {
					return Integer.toString(csvRow);
				} else {
					int i = getFieldIndex(colName);
					String[] v = mCSVContents.get(csvRow);
					// A header missing from a short row reads as "", and numeric columns then give
					// null, which marks the cell as invalid.
					String s = (i < v.length) ? v[i] : "";
					if (isNumericCol(colName)) {
						if (s == null || s.isEmpty()) {
							return null;
						} else {
							return Double.parseDouble(s);
						}
					} else {
						return s;
					}
				}
			}

			/*
			 * (non-Javadoc)
			 * @see
			 * javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
			 */
			@Override
			public void setValueAt(Object value, int row, int col) {
				// Assumes every edited column exists in the header, since its index is used
				// directly.
				int csvRow = getCSVRow(row);
				String colName = getColumnName(col);
				int i = getFieldIndex(colName);
				String[] v = mCSVContents.get(csvRow);
				// Short rows are padded with "" up to the edited column before writing, so later
				// reads find the value.
				if (i >= v.length) {
					v = reSizeValues(v, i + 1);
					mCSVContents.set(csvRow, v);
				}
				if (isNumericCol(colName)) {
					// Numbers are stored back as Double.toString text, and clearing a cell stores
					// null.
					v[i] = (value == null) ? null : Double.toString((Double) value);
				} else {
					v[i] = (String) value;
				}
				// Ok is enabled again after every edit, based on the whole visible table.
				mBtnOk.setEnabled(isValid());
			}

			/*
			 * (non-Javadoc)
			 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
			 */
			@Override
			public Class<?> getColumnClass(int c) {
				String colName = getColumnName(c);

				if (isNumericCol(colName)) {
					return Double.class;
				} else {
					return String.class;
				}
			}

			/*
			 * (non-Javadoc)
			 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
			 */
			@Override
			public boolean isCellEditable(int row, int col) {
				// row & pin can't be edited
				return col >= 2;
			}

			/**
			 * Only required cells can be invalid, and a required cell is invalid only while
			 * getValueAt returns null for it.
			 */
			public boolean isValidData(int row, int col) {
				String colName = getColumnName(col);

				if (!isAllowSpaceValue(row, colName)) {
					if (getValueAt(row, col) == null) {
						return false;
					}
				}

				return true;
			}

			/**
			 * Checks only the rows currently shown, which in the default view are the rows flagged
			 * by getInvalidRows.
			 */
			public boolean isValid() {
				for (int row = 0; row < getRowCount(); row++) {
					for (int col = 0; col < getColumnCount(); col++) {
						if (!isValidData(row, col))
							return false;
					}
				}
				return true;
			}

			protected boolean isNumericCol(String colName) {
				return colName.equalsIgnoreCase("x_ctr")
						|| colName.equalsIgnoreCase("y_ctr")
						|| colName.equalsIgnoreCase("Group rel. x")
						|| colName.equalsIgnoreCase("Group rel. y");
			}

			/**
			 * Copies v and pads it with "" to the new size; for example, a row of 3 values resized
			 * to 5 ends with two "" entries.
			 */
			protected String[] reSizeValues(String[] v, int size) {
				ArrayList<String> av = new ArrayList<String>(size);
				for (String s : v) {
					av.add(s);
				}
				while (av.size() < size) {
					av.add("");
				}
				v = new String[size];
				av.toArray(v);
				return v;
			}

			/**
			 * Mirrors getInvalidRows: absolute mode requires x_ctr and y_ctr, while relative mode
			 * requires the group offsets only when the row's group cell is filled.
			 */
			protected boolean isAllowSpaceValue(int row, String colName) {
				if (mAbsPositionProvided) {
					return !colName.equalsIgnoreCase("x_ctr")
							&& !colName.equalsIgnoreCase("y_ctr");
				} else {
					// Assumes a group column exists, since its index is used directly on the row.
					int r = getCSVRow(row);
					int gr = getFieldIndex("group");
					String group = mCSVContents.get(r)[gr];

					if (group == null || group.isEmpty()) {
						return true;
					}

					return !colName.equalsIgnoreCase("Group rel. x")
							&& !colName.equalsIgnoreCase("Group rel. y");
				}
			}
		}

		/**
		 * Constructor
		 */
		public PinLocationUI(Db db, Component owner, String title, ArrayList<Integer> invalidRows) {
			super(db, owner, title);
			mInvalidRows = invalidRows;
			init();
			// Runs on the event queue after construction, so Ok starts enabled only if the table
			// is already valid.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					MyTableModel model = (MyTableModel) mTable.getModel();
					mBtnOk.setEnabled(model.isValid());
				}
			});
		}

		protected boolean saveToCSV(String filePath) {
			CSVWriter writer = null;
			try {
				writer = new CSVWriter(new FileWriter(filePath));
				// write header
				String[] line = new String[mHeaders.size()];
				// Rebuilds the header by finding the key stored at each index, so the saved header
				// is lower-cased; for example, "Pin,Net" is written back as "pin,net".
				for (int i = 0; i < mHeaders.size(); i++) {
					for (Map.Entry<String, Integer> e : mHeaders.entrySet()) {
						if (e.getValue() == i) {
							line[i] = e.getKey();
						}
					}
				}
				// The edited rows are written after the header, including any that were padded by
				// setValueAt.
				writer.writeNext(line);

				for (String[] vs : mCSVContents)
					writer.writeNext(vs);
				writer.close();
				ALog.logInfo("Save the file %s succeed.", filePath);
				return true;
			} catch (IOException e) {
				ALog.logError(e, "Unable to write '%s'.", filePath);
				return false;
			}
		}

		/**
		 * Table positions map to CSV indexes directly when all rows are shown, and through
		 * mInvalidRows otherwise; -1 means no selection.
		 */
		protected int getCSVRow(int row) {
			if (row < 0)
				return -1;
			else {
				int csvRow = row;
				if (!mShowAllData.isSelected()) {
					csvRow = mInvalidRows.get(row);
				}
				return csvRow;
			}
		}

		protected void selectRow(int csvRow) {
			int i = 0;
			// Finds the table row whose Row column matches; with a negative csvRow, the first row
			// is selected.
			if (csvRow >= 0) {
				for (i = 0; i < mTable.getRowCount(); i++) {
					if (Integer.parseInt((String) mTable.getValueAt(i, 0)) == csvRow)
						break;
				}
			}

			// A CSV row not in the current view leaves i equal to the row count, so nothing is
			// selected.
			if ((i >= 0) && (i < mTable.getRowCount())) {
				Rectangle r = mTable.getCellRect(i, 0, true);
				mTable.scrollRectToVisible(r);
				mTable.setRowSelectionInterval(i, i);
			}
		}

		/**
		 * Initializes the dialog
		 */
		protected void init() {

			for (int i = 0; i < mTable.getColumnCount(); i++) {
				mTable.getColumnModel().getColumn(i)
						.setCellRenderer(mCellRender);
			}

			mTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent e) {
					mCurrentCSVRow = getCSVRow(mTable.getSelectedRow());
				}
			});

			// Starts with the first row selected, so mCurrentCSVRow is set before any toggle.
			if (mTable.getRowCount() > 0) {
				Rectangle r = mTable.getCellRect(0, 0, true);
				mTable.scrollRectToVisible(r);
				mTable.setRowSelectionInterval(0, 0);
			}

			setTitle("Floorplan SpreadSheet reader");

			GridBagManager l = new GridBagManager(getContentPane());
			l.pushFill();
			l.add(new JLabel("Following parameters should be specified:"), GridBagManager.LEFT);
			l.newline();
			JScrollPane spCanva = new JScrollPane(mTable);
			spCanva.setPreferredSize(new Dimension(455, 455));
			l.add(spCanva, GridBagManager.FILLALL);
			l.pop();
			l.newline();
			l.pushFillX();
			l.add(mShowAllData, GridBagManager.LEFT);
			l.addFillX();
			l.add(mBtnSave, GridBagManager.RIGHT);
			l.add(mBtnOk, GridBagManager.RIGHT);
			l.add(mBtnCancel, GridBagManager.RIGHT_REMAINX);
			l.newline();
			l.pop();
			pack();
			UIUtil.center(this);
			mBtnCancel.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Only records the choice; validateData checks it after the modal dialog has
					// closed.
					mIsCanceled = true;
				}
			});
			// Ok closes the dialog only when every required visible cell is filled.
			mBtnOk.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					MyTableModel model = (MyTableModel) mTable.getModel();
					if (model.isValid())
						UIUtil.closeWindow(PinLocationUI.this);
				}
			});
			mBtnSave.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Overwrites the input file with the current header and rows.
					saveToCSV(mFilePath);
				}
			});
			mShowAllData.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Recomputing the list drops rows that have since been fixed from the
					// invalid-only view.
					mInvalidRows = getInvalidRows();
					AbstractTableModel model = (AbstractTableModel) mTable.getModel();
					// fireTableDataChanged clears the selection, and the selection listener then
					// sets mCurrentCSVRow to -1, so the value is saved before the call and
					// restored after it.
					int csvRow = mCurrentCSVRow;
					model.fireTableDataChanged();
					mCurrentCSVRow = csvRow;
					selectRow(mCurrentCSVRow);
				}
			});
			UIUtil.enableDefaultBtn(this, mBtnOk);
			UIUtil.enableEscapeClose(this, mBtnCancel);
			setResizable(true);
			// Being modal makes setVisible in validateData block until the dialog closes.
			setModal(true);
		}
	}
}
