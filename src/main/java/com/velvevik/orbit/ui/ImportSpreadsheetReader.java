/*
 * Reads a spreadsheet saved as XML workbook markup and builds a ball-pad package from it in a Db.
 * A SAX handler tree mirrors the workbook nesting (Workbook, Worksheet, Table, Row and Column,
 * Cell, Data, plus Style and Interior) and fills the inherited worksheet and style maps. Static
 * fields remember the row, cell and style that are currently open. After parsing, createDb builds
 * the substrate, layer, device template, device and a round pad template sized from the grid
 * extent. createPins then turns each cell of the current worksheet into a net, pin template and
 * pin instance on a pitch grid, and read runs these three steps in that order.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbLoader;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.xml.AXSaxUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.io.CharArrayWriter;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class ImportSpreadsheetReader extends SymbolSpreadsheet {
	/**
	 * Static, so all reader instances share it; RowHandler sets it and CellHandler appends cells
	 * to it, so a Cell is read in the context of the Row opened before it.
	 */
	static WorksheetRow mWorksheetRow = null;
	/**
	 * Cell opened most recently; DataHandler writes its type and text into it.
	 */
	static WorksheetCell mWorksheetCell = null;
	/**
	 * Style opened most recently; InteriorHandler adds its colour to this one, so an Interior must
	 * come after its Style.
	 */
	static Style mStyle = null;

	public static final String TAG_WORKBOOK = "Workbook";
	public static final String TAG_WORKSHEET = "Worksheet";
	public static final String TAG_TABLE = "Table";
	public static final String TAG_ROW = "Row";
	public static final String TAG_COLUMN = "Column";
	public static final String TAG_CELL = "Cell";
	public static final String TAG_DATA = "Data";
	public static final String TAG_STYLE = "Styles/Style";
	public static final String TAG_FONT = "Font";
	public static final String TAG_BORDER = "Border";
	public static final String TAG_ALIGNMENT = "Alignment";
	public static final String TAG_INTERIOR = "Interior";
	public static final String NONAME = "NoName";

	protected final Db mDb;
	protected final File mInputFile;
	/**
	 * Chooses the meaning of a cell's first text line: "Pin Name" makes it the pin name, and any
	 * other value makes it the net name.
	 */
	protected final String mPText;
	/**
	 * Chooses the meaning of the second text line: "Pin Name" or "Net Name"; any other value
	 * leaves that line unused.
	 */
	protected final String mSText;
	protected final String mColorSource;
	/**
	 * Diameter and pitch stay as text here; Double.parseDouble in createDb and createPins reads
	 * them, so non-numeric text fails there and not in the constructor.
	 */
	protected final String mDiameter;
	protected final String mPitch;
	/**
	 * Multiplies the unit factor in createDb and is stored on the substrate only when it differs
	 * from 1.
	 */
	protected double mScale = 1;
	protected Layer mLayer = null;
	protected Substrate mSubstrate = null;
	protected DeviceTemplate mDeviceTemplate = null;
	protected Device mDevice = null;
	protected PadTemplate mPadTemplate = null;
	/**
	 * Highest row and column ss:Index values seen while parsing, duplicates included; createDb
	 * sizes the template bounds from them.
	 */
	protected long mRowMax = 0l;
	protected long mColMax = 0l;
	/**
	 * Static, and set only while parseFile runs.
	 */
	protected static AXSaxUtil.SaxParser mParser = null;
	protected Unit mUnit = null;

	public ImportSpreadsheetReader(Db db, File inputFile, String pText, String sText, String colSource, String diameter, String pitch) {
		mDb = db;
		mInputFile = inputFile;
		mPText = pText;
		mSText = sText;
		mColorSource = colSource;
		mDiameter = diameter;
		mPitch = pitch;	
	}

	public ImportSpreadsheetReader(Db db, String inputFilePath, String pText, String sText, String colSource, String diameter, String pitch) {
		this(db, new File(inputFilePath), pText, sText, colSource, diameter, pitch);
	}

	/**
	 * Returns false without touching the database when the Db or the file is missing. Otherwise it
	 * returns true, and any exception from the three steps propagates after the finally block has
	 * restored the loader, listeners and history.
	 */
	public boolean read() {
		if (null == mDb) {
			ALog.logError("No database specified as spreadsheet read target.");
			return false;
		}
		if (null == mInputFile) {
			ALog.logError("No input file specified as spreadsheet read source.");
			return false;
		}
		// A loader that resolves no foreign keys stays active while objects are created, and
		// history and listeners stay off until the whole build is done.
		mDb.setActiveLoader(new DbLoader() {
			@Override
			public DbLoader.DbLoadingForeignKey getLoadingKeyVal(DbObject dbo, DbFieldDef keyField) {
				return null;
			}
		});
		mDb.setHistoryEnabled(false);
		mDb.setListenersEnabled(false);
		try {
			parseFile();
			createDb();
			createPins();
			ALog.logInfo("Spreadsheet read of '%s' complete.", mInputFile.getAbsolutePath());
			// Display refresh and zoom-to-fit run only when the application has a workspace.
			if (null != OrbitIO.getApp().getWorkspace()) {
				ALog.logInfo("Refreshing display...");
				DbExplorerPanel.refreshAll();
				OrbitIO.zoomFitViewsOf(mDb);
				ALog.logInfo("Done.");
			}
		} finally {
			mDb.setActiveLoader(null);
			mDb.setListenersEnabled(true);
			mDb.setHistoryEnabled(true);
		}
		return true;
	}

	public void parseFile() {	
		mParser = new AXSaxUtil.SaxParser();
		// Each inner handler registers its own child elements in its constructor, so this tree
		// together with those constructors decides which nested elements are read.
		AXSaxUtil.ElementHandler rootH = mParser.setRootHandler(new AXSaxUtil.ElementHandler());
		AXSaxUtil.ElementHandler workBookHandler = new AXSaxUtil.ElementHandler();
		workBookHandler.handle(TAG_WORKSHEET, new WorksheetHandler());
		workBookHandler.handle(TAG_STYLE, new StyleHandler());
		rootH.handle(TAG_WORKBOOK, workBookHandler);
		mParser.parse(mInputFile);
		mParser = null;
	}

	protected void createDb() {
		// The unit factor is scale times the design's internal units per micron, divided by 1000;
		// with 1000 internal units per micron and scale 1 it is 1.
		mUnit = new Unit("SpreadsheetUnit", mScale * Design.getInternalPerMicron(mDb) / 1e3);
		// Make substrate
		mSubstrate = Substrate.create(mDb, "Spreadsheet", true);
		mSubstrate.setSourceFile(mInputFile.getAbsolutePath());
		mSubstrate.setSourceFileModifiedTime(mInputFile.lastModified());
		mSubstrate.setSourceType(DeviceTemplate.SourceType.SPREADSHEET);
		if (mScale != 1.0) {
			mSubstrate.setScale(mScale);
		}
		// Make layer
		mLayer = Layer.create(mSubstrate, "TOP");

		// Make device template
		mDeviceTemplate = DeviceTemplate.create(mSubstrate, "NoName", true);
		mDeviceTemplate.setType(DeviceTemplate.Type.PACKAGE);
		mDeviceTemplate.setSourceType(DeviceTemplate.SourceType.SPREADSHEET);
		mDeviceTemplate.setSourceFile(mInputFile.getAbsolutePath());
		// Pitch text is parsed as a double and truncated, so "100.7" gives 100. Bounds reach one
		// pitch past the highest index: pitch 100, mRowMax 3 and mColMax 4 give a rectangle from
		// (0,0) to (400,500).
		long pitch = (long)Double.parseDouble(mPitch);
		mDeviceTemplate.setBounds(new ARect(0, 0, pitch + mRowMax*pitch, pitch + mColMax*pitch));

		// Make device at design
		DeviceTemplate parent = Design.getDesign(mDb);
		String uniqueDevName = Device.getUniqueName(parent, NONAME); 
		mDevice = Device.create(mDb, uniqueDevName, mDeviceTemplate, parent);
		mDevice.setLoc(new APoint2D(0,0));

		// Create a default pad template
		String startPadName = "SPad";
		// Appends the counter each time the name is taken, so the candidates grow as SPad, SPad0,
		// SPad01, SPad012 until one is free.
		for (int i = 0; null != PadTemplate.get(mDb, mLayer.getSubstrate(), startPadName); ++i) {
			startPadName = startPadName + i;
		}
		mPadTemplate = PadTemplate.create(mDb, mLayer.getSubstrate(), startPadName);
		// Radius is half the diameter, truncated: "25" gives 12.
		long radius = (long) (0.5 * Double.parseDouble(mDiameter));
		LayerShape.create(mDb, mLayer, mPadTemplate, new ACircle(0, 0, radius));
	}

	protected void createPins() {		

		// Reads only mWorksheet, which WorksheetHandler replaces at each Worksheet start, so the
		// pins come from the last worksheet in the file.
		for (Map.Entry<Long, WorksheetRow> row : mWorksheet.rows.entrySet()) {
			WorksheetRow wsRow = row.getValue();
			for (WorksheetCell cell : wsRow.cells) {				
				// Splits the cell text at each \n or \r; parts[0] is read according to mPText and
				// parts[1] according to mSText.
				String[] parts = cell.data.split("\\n|\\r");
				// These defaults hold when no setting names that field: with mPText "Pin Name" and
				// any other mSText, every pin joins "NetUnused".
				String pinName = "A";
				String netName = "NetUnused";
				if (mPText.equals("Pin Name")) {
					pinName = parts[0];
				} else {
					netName = parts[0];
				}
				if (mSText.equals("Pin Name")) {
					pinName = parts[1];
				} else if(mSText.equals("Net Name")) {
					netName = parts[1];
				}
				// Nets are shared by name within the template, so cells with the same net text
				// join one net.
				Net net = mDeviceTemplate.getNet(netName);
				if (null == net) {
					net = Net.create(mDeviceTemplate, netName);						
				}
				PinTemplate pinTemplate = PinTemplate.create(net, pinName);
				pinTemplate.setPadTemplate(mPadTemplate);
				pinTemplate.setType(PinTemplate.Type.BALLPAD);
				long pitch = (long)Double.parseDouble(mPitch);
				// Row number sets x and column number sets y: row 2, column 5 at pitch 100 lands
				// at (200, 500).
				pinTemplate.setLoc(new APoint2D(wsRow.rowNum * pitch, cell.colNum * pitch));
				// Each cell yields one pin template and one pin instance on mDevice, both with the
				// same name.
				PinInstance pinInstance = new PinInstance(pinTemplate.getName(), mDevice, pinTemplate);
				mDb.add(pinInstance);				
			}
		}
	}

	class StyleHandler extends AXSaxUtil.ElementHandler {		
		StyleHandler() {
			handle(TAG_INTERIOR, new InteriorHandler());
		}
		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			// Events whose names are both empty still reach the base handler but register no
			// style.
			if (localName.isEmpty() && qName.isEmpty()) {
				return;
			}

			String id = attr.getValue("ss:ID");
			String name = attr.getValue("ss:Name");					
			// A later Style with the same ss:ID replaces the earlier one in mStyles.
			mStyle = new Style(id, name, "");
			if (mStyles == null) {
				mStyles = new HashMap<String, Style>();
			}
			mStyles.put(id, mStyle);
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}

	class InteriorHandler extends AXSaxUtil.ElementHandler {		

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			if (localName.isEmpty() && qName.isEmpty()) {
				return;
			}

			String color = attr.getValue("ss:Color");
			mStyle.createInterior("ss:Color", color);
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}


	class WorksheetHandler extends AXSaxUtil.ElementHandler {
		WorksheetHandler() {
			handle(TAG_TABLE, new TableHandler());
		}

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			if(localName.isEmpty() && qName.isEmpty()) {
				return;
			}
			// Worksheets are keyed by ss:Name, so a repeated name replaces the earlier entry in
			// mWorksheets, and mWorksheet points at the newest one.
			String wsName = attr.getValue("ss:Name");
			mWorksheet = new Worksheet(wsName);
			mWorksheets.put(wsName, mWorksheet);
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}

	class TableHandler extends AXSaxUtil.ElementHandler {
		TableHandler() {
			handle(TAG_COLUMN, new ColHandler());
			handle(TAG_ROW, new RowHandler());
		}

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
		}		
	
		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}

	class ColHandler extends AXSaxUtil.ElementHandler {
		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			String colIndex = attr.getValue("ss:Index");
			// A Column without ss:Index makes Long.parseLong throw NumberFormatException, which
			// ends the parse.
			long iNum = Long.parseLong(colIndex);
			mColMax = Long.max(iNum, mColMax);
			String colWidth = attr.getValue("ss:Width");
			WorksheetCol wsCol = mWorksheet.cols.get(iNum);
			// The first Column with a given index is kept; later ones with the same index only
			// raise mColMax.
			if (null != wsCol) {
				ALog.logInfo("Duplicate column index %s found in file. It will be discarded.", colIndex);
				return;
			}
			wsCol = new WorksheetCol(iNum, colWidth, "0", "");
			mWorksheet.cols.put(iNum, wsCol);
		}
	
		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}

	class RowHandler extends AXSaxUtil.ElementHandler {
		RowHandler() {
			handle(TAG_CELL, new CellHandler());
		}
		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			String rowIndex = attr.getValue("ss:Index");
			long iNum = Long.parseLong(rowIndex);
			mRowMax = Long.max(iNum, mRowMax);
			// On a duplicate index, mWorksheetRow is left pointing at the existing row, so the
			// cells of the repeated Row are added to the first one.
			mWorksheetRow = mWorksheet.rows.get(iNum);
			if (null != mWorksheetRow) {
				ALog.logInfo("Duplicate row index %s found in file. It will be discarded.", rowIndex);
				return;
			}
			// Apart from ss:Index, the Row's own attributes are not read; the new row gets fixed
			// values.
			mWorksheetRow = new WorksheetRow(iNum, "60", "0", "");
			mWorksheet.rows.put(iNum, mWorksheetRow);
		}
		
		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}

	class CellHandler extends AXSaxUtil.ElementHandler {
		CellHandler() {
			handle(TAG_DATA, new DataHandler());
		}

		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			String styleId = attr.getValue("ss:StyleID");
			String colIndex = attr.getValue("ss:Index");			
			// Every Cell needs an explicit ss:Index, because the column number comes only from
			// that attribute and not from the cell's position.
			long iNum = Long.parseLong(colIndex);
			mColMax = Long.max(iNum, mColMax);

			// The row number is copied from mWorksheetRow.
			mWorksheetCell = new WorksheetCell(mWorksheetRow.rowNum, iNum, styleId, "", "", "");
			mWorksheetRow.cells.add(mWorksheetCell);
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
		}
	}

	class DataHandler extends AXSaxUtil.ElementHandler {
		@Override
		public void onStart(String namespaceURI, String localName, String qName, Attributes attr) {
			super.onStart(namespaceURI, localName, qName, attr);
			String type = attr.getValue("ss:Type");
			// The type is taken when the element starts; the text arrives only in onEnd.
			mWorksheetCell.type = type;
		}

		@Override
		public void onEnd(String namespaceURI, String localName, String qName, CharArrayWriter data) {
			super.onEnd(namespaceURI, localName, qName, data);
			// Stores the Data element's accumulated character data as the cell text that
			// createPins splits.
			mWorksheetCell.data = data.toString();
		}
	}

}
