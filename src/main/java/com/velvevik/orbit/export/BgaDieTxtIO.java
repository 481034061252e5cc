/*
 * Turns a pin table in a text or CSV file into a new device in the Db, and writes a device's pins
 * back out as text. Importer reads header lines, a column-name line, pin rows and an optional
 * padstack block in one pass. As it reads, it builds nets, terms, pad templates and pins, so its
 * steps must run in the order importFile calls them. Exporter walks the device hierarchy, collects
 * ports, and writes each header and pin line from scripts held by an ExportFormat loaded from
 * BgaDieTxtIO.xml. Export options sit in static fields that the setters fill and that Exporter and
 * ExportPinData read during exportDevice; ImportUI and ExportUI gather those options from the
 * user.
 */
package com.velvevik.orbit.export;

import au.com.bytecode.opencsv.CSVParser;

import bsh.EvalError;
import bsh.Interpreter;

import com.velvevik.acl.AFile;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.dbui.render.DeviceTemplateTypeListRenderer;
import com.velvevik.acl.dbui.render.SubstrateListRenderer;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFileChooserControl;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.JedecAlphabet;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.factory.DeviceConflictHelper;
import com.velvevik.orbit.factory.DeviceFactory;
import com.velvevik.orbit.ui.DevicePathChooser;
import com.velvevik.orbit.ui.DieExtentsUI;
import com.velvevik.orbit.ui.common.PinTypeSelector;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.wb_route.PadStackDlg;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.commons.collections15.multimap.MultiHashMap;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * The BgaDieTxtIO class is used to Import and Export Device objects of type {@link com.velvevik.acl.db.std.DeviceTemplate.Type#DIE}
 * or {@link com.velvevik.acl.db.std.DeviceTemplate.Type#PACKAGE} as a table of pins in a text or CSV file.  The export formats are
 * configured in the file `BgaDieTxtIO.xml`.
 * <p>
 * An import file may start with header records (e.g. Units, Name, RefDes, Origin, Rotation, Pad Layer, Dimensions, Extents),
 * followed by a line of column names and one line per pin. Coordinates may be absolute or relative to the origin of the device.
 * <p>
 * The {@link #createImporter(Db, DeviceTemplate.Type, PinTemplate.Type, Double)} method creates an {@link Importer} which
 * can be configured before reading a file.
 * <p>
 * To export a Device to a single text file, the {@link #exportDevice(Db, String, String)} function should be called. 
 * <p>
 * To import a Device from a text file, the {@link #importDevice(Db, String, String)} function should be called.
 * <p>
 * Using the UI interface is as simple as:
 * <ul>
 * <li>{@link #showExportUI(Db, String)} to export a Device from the database as Text
 * <li>{@link #showImportUI(com.velvevik.acl.db.std.DeviceTemplate.Type, String)} to import a device from a text file into the Database
 * </ul>
 */
public class BgaDieTxtIO {

    /** The {@code txt} file extension */
    public static final String TXT_FILE_EXT = "txt";

    /** The {@code csv} file extension */
    public static final String CSV_FILE_EXT = "csv";

    /** Cannot create a BgaDieTxtIO */
    private BgaDieTxtIO() {
    }
    
    /** The file filter to be used for supported file types */
    public static final AFileFilter SUPPORTED_FILE_FILTER = new AFileFilter(new String[]{TXT_FILE_EXT, CSV_FILE_EXT},
                                                                                                                                                "Text and CSV files");

    /** The file filter to be used for Text Files */
    public static final AFileFilter TXT_FILE_FILTER = AFileFilter.TXT;

    /** The file filter to be used for CSV files */
    public static final AFileFilter CSV_FILE_FILTER = AFileFilter.CSV;

    /**
     * Matches one parenthesised pair of signed decimals separated by whitespace, with x in group 1
     * and y in group 2; for "(-1.5 20)" the groups are "-1.5" and "20". A leading dot such as ".5"
     * matches, while a number ending in a bare dot such as "5." does not.
     */
    public static final String PATTERN_COORD = "\\(([-+]?\\d*\\.?\\d+)\\s+([-+]?\\d*\\.?\\d+)\\)";
    /**
     * Nests two coordinate pairs inside one more pair of parentheses, so the text must read like
     * "((0 0) (100 80))"; the four groups are x1, y1, x2 and y2 in that order.
     */
    public static final String PATTERN_TWO_COORDS = String.format("\\(%s\\s+%s\\)", PATTERN_COORD, PATTERN_COORD);

    // For file export only.
    protected static String sExportPadstackName = null; 
    /**
     * These two markers bracket the padstack block that writeFileTail writes; readPins and
     * readPadstack compare them against the whole raw line, so any surrounding spaces prevent a
     * match.
     */
    protected static final String BEGIN_PADSTACKS = "Begin padstacks:";
    protected static final String END_PADSTACKS = "End padstacks.";
    /**
     * Stands in for a blank net-name cell on import, and any net whose name equals it, ignoring
     * case, is given Net.Use.NC and receives no term.
     */
    protected static final String PINUSE_NC = "NC";

    /**
     * Sets the name of the {@link PadTemplate} used for exported pins.
     *@param name The name of the {@link PadTemplate} used for exported pins.
     */
    public static void setExportPadstackName( String name ) {
        // Read when each ExportPinData is built; null makes every pin export the name of its own
        // PadTemplate instead of one shared name.
        sExportPadstackName = name;
    }

    // For file export only.
    protected static boolean sCoordsRelCenter = false;
    /**
     * Passed into the ExportInfo by exportDevice; when true, pins are named from their row and
     * column in the port matrix and the duplicate-name warning in writePins is skipped.
     */
    protected static boolean sMatrixRenamePins = false;
    /**
     * Consulted by getOriginOffset: while false, no offset is computed and exported pin locations
     * are not shifted.
     */
    public static void setCoordsRelCenter( boolean b ) {
        sCoordsRelCenter = b;
    }
    public static void setMatrixRenamePins( boolean b ) {
        sMatrixRenamePins = b;
    }

    
    /**
     * Holds a key such as "DIE:name"; getExportFormatOrDefault uses it when non-empty and falls
     * back to the default format of the device type when it is null, empty or unknown.
     */
    protected static String sExportFormat = null;
    /**
     * Sets the key of the format used for exporting the device. 
     *@param key The key of the export format, of the form {@code TYPE:name}
     *@see #getExportFormats(com.velvevik.acl.db.std.DeviceTemplate.Type)
     *@see ExportFormat#getKey()
     *@see ExportFormat#getName()
     */
    public static void setExportFormat( String key ) {
        sExportFormat = key;
    }
    
    /**
     * When non-null this array overrides the per-type defaults in Exporter.getPinTypes and so
     * decides which pins, padstacks and pad layer the export uses.
     */
    protected static PinTemplate.Type [] sExportPinTypes = null;
    /**
     * Controls the list of pin types to export.
     *@param types A list of PinTemplate Types to be exported
     *@see PinTemplate#getType()
     */
    public static void setExportPinTypes( PinTemplate.Type... types ) {
        // Calling this with no arguments stores an empty array rather than null, and an empty set
        // of types makes getHPortToExport reject every pin.
        sExportPinTypes = types;
    }



    /**
     * Shows the import dialog.
     */
    public static ImportUI showImportUI() {
        // Opens the dialog with the device type left at its first entry, the null "<From File>"
        // choice, and no file.
        return showImportUI(null);
    }

    /**
     * Shows the import dialog with a preselected device type.
     *@param deviceType The Type of device to be imported, if null then read it from the file.
     *@see DeviceTemplate.Type 
     */
    public static ImportUI showImportUI(DeviceTemplate.Type deviceType) {
       return showImportUI(deviceType, null);
    }

    /**
     * Shows the import dialog with a preselected device type and file.
     *@param deviceType The Type of device to be imported, if null then read it from the file.
     * @param filePath the path to the import file, if null then don't set one 
     *@see DeviceTemplate.Type 
     */
    public static ImportUI showImportUI(DeviceTemplate.Type deviceType, String filePath) {
        // Each preset is applied only when non-null, and before setVisible, so the dialog opens
        // already showing it.
        ImportUI iui = new ImportUI(OrbitIO.getMainWindow());
        if (deviceType!=null)
            iui.setDeviceType( deviceType );
        if (filePath!=null)
            iui.setFilePath( filePath );
        iui.setVisible( true );
        return iui;
    }

    /**
     * Shows the export dialog for a device.
     *@param db The Db
     * @param devicePath the path to the device to be exported.
     */
    public static ExportUI showExportUI( Db db, String devicePath ) {
        // Without a Db the user gets an error message box and no dialog; null is returned so
        // callers can tell.
        if (db==null) {
            javax.swing.JOptionPane.showMessageDialog(OrbitIO.getMainWindow(), "No open design.", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            return null;
        }
        ExportUI eui = new ExportUI(OrbitIO.getMainWindow(), OrbitIO.getCurDb(), devicePath);
        eui.setVisible(true);
        return eui;
    }

    /**
     * Exports a device to a text file.
     *@param db The Db
     * @param devicePath the path to the device to be exported.
     * @param filePath the complete path to the file to be written with the text information
     */
    public static void exportDevice(Db db, String devicePath, String filePath) {
        // A fresh Exporter per call keeps the writer, chosen format, interpreter and line count of
        // one export apart from every other.
        Exporter exporter = new Exporter(db);
        exporter.exportDevice(devicePath, filePath);
    }

    /**
     * Imports a device from a text file.
     *@param db The Db
     * @param parentDevicePath the path to the parent of the imported device.
     * @param filePath the complete path to the file to be imported
     * @param dtType the type of device to do the import as
     * @param ptType the type of pin to do the import as
     * @param padSize the pad size in user units, may be {@code null}
     */
    public static void importDevice(Db db, String parentDevicePath, String filePath, DeviceTemplate.Type dtType, PinTemplate.Type ptType, Double padSize) {
        // createImporter returns null only when db is null, after logging; in that case nothing is
        // read.
        Importer importer = createImporter( db, dtType, ptType, padSize );
        if (importer!=null)
            importer.importFile(parentDevicePath, filePath);
    }

    /**
     * Creates an Importer for the given database.
     * <p>
     * If a pad size is given, a circular pad is used for ball pads (or packages of unspecified pin type)
     * and a square pad otherwise.
     * @param db the database to import into
     * @param dtType the device type, or {@code null} to read it from the file
     * @param ptType the pin type, or {@code null} to derive it from the device type
     * @param padSize the pad size in user units, or {@code null}
     * @return the Importer, or {@code null} if no database was given
     */
    public static Importer createImporter(Db db, DeviceTemplate.Type dtType, PinTemplate.Type ptType, Double padSize ) {
        
        // Without a Db there is nothing to import into; the error is logged and the caller gets
        // null.
        if (db == null) {
            ALog.logError("An existing design must be provided for import.");
            return null;
        }
        
        Importer importer = new Importer(db);
        
        if (dtType != null)
            importer.setImportDeviceType(dtType);
        if (ptType != null)
            importer.setImportPinType(ptType);
        if (padSize != null) {
            // d starts as the truncated user value and stays that way only when the Db has no
            // Design; otherwise the design unit converts the user size to internal units.
            long d = padSize.longValue();
            Design design = Design.getDesign(db);
            if (design!=null) {
                Unit u = design.getUnit();
                d = u.fromUser(padSize);
            }
            AGeom padShape = null;
            // A circle is chosen for ball pads, or for packages when no pin type is given;
            // everything else, including both types null, gets a square. Worked example: d = 51
            // gives ARect(-25, -25, 25, 25) through integer division, a 50-wide square, while the
            // circle receives Math.round(25.5) = 26.
            if (ptType==PinTemplate.Type.BALLPAD || (ptType==null && dtType==DeviceTemplate.Type.PACKAGE))
                padShape = new ACircle(0,0, Math.round(d/2.));
            else
                padShape = new ARect(-d/2,-d/2, d/2, d/2);
            // The shape is used later for each padstack the file names that is not already present
            // in the substrate.
            importer.setImportPadShape( padShape );
        }
        return importer;
    }
    

    /**
     * Imports a die from a text file.
     *@param db The Db
     * @param parentDevicePath the path to the parent of the imported device.
     * @param filePath the complete path to the file to be imported
     * @param bumpSize the bump size in user units
     */
    public static void importDie( Db db, String parentDevicePath, String filePath, double bumpSize ) {
        // bumpSize is boxed to a non-null Double, so this path always sets a pad shape; DIE with
        // BUMPPAD makes createImporter choose a square pad.
        importDevice(db, parentDevicePath, filePath, DeviceTemplate.Type.DIE, PinTemplate.Type.BUMPPAD, bumpSize);
    }
    
    /**
     * Imports a BGA from a text file.
     *@param db The Db
     * @param parentDevicePath the path to the parent of the imported device.
     * @param filePath the complete path to the file to be imported
     * @param ballSize the ball size in user units
     */
    public static void importBga( Db db, String parentDevicePath, String filePath, double ballSize ) {
        // A BALLPAD pin type makes createImporter build a circular pad from ballSize.
        importDevice(db, parentDevicePath, filePath, DeviceTemplate.Type.PACKAGE, PinTemplate.Type.BALLPAD, ballSize);
    }

    /**
     * Imports a device described by the specified file. The type of device is determined from
     * the file: it is a {@link DeviceTemplate.Type#DIE} if the file has a DieType or DieOrient header,
     * otherwise {@link DeviceTemplate.Type#PACKAGE}. If the file specifies
     * a Pad Layer then an attempt is made to find it in the design. If the layer cannot be
     * found it is created. If the file does not specify the pad layer, it gets set to "Bump" for
     * {@link DeviceTemplate.Type#DIE} devices and "Ball" for {@link DeviceTemplate.Type#PACKAGE} devices.
     * 
     *@param db The Db into which to import the device.
     * @param parentDevicePath the path to the parent of the imported device.
     * @param filePath the complete path to the file to be imported.
     */
    public static void importDevice(Db db, String parentDevicePath, String filePath) {
        // With all three options null, the device type comes from the headers and no pad shape is
        // set. Any padstack the file names that the substrate lacks then stops the import with a
        // NullPointerException from getOrCreatePadT.
        importDevice(db, parentDevicePath, filePath, null, null, null);
    }
    
    /**
     * Imports a device described by the specified file, like {@link #importDevice(Db, String, String)}.
     * 
     *@param db The Db into which to import the device.
     * @param parentDevicePath the path to the parent of the imported device.
     * @param filePath the complete path to the file to be imported.
     * @param padSize a size in user units of the pad to be created
     * and used for the padstack in this import process.
     */
     public static void importDevice(Db db, String parentDevicePath, String filePath, double padSize) {
        // Both types are null here, so createImporter builds a square pad of padSize whatever the
        // file turns out to describe.
        importDevice(db, parentDevicePath, filePath, null, null, padSize);
    }


    /**
     * Reads a Die or BGA pin table from a text or CSV file and creates the corresponding Device.
     */
    public static class Importer {

        /**
         * State for an import; getDevTName and getDevName fill the names only while they are null,
         * so names found by one importFile call stay set for a later call on the same Importer.
         */
        protected Db mDb;
        /**
         * Filled from the Name header or the file's base name unless already set; solveNewParent
         * also passes it to the conflict helper as the preferred template name.
         */
        protected String mImportDeviceTemplateName = null;
        protected String mImportDeviceName = null;
        /**
         * Null means the type is deduced from the headers; createDevice stores the result here,
         * and setPinType, createLayer and setDevBound read it afterwards.
         */
        protected DeviceTemplate.Type mImportDeviceType = null;
        protected PinTemplate.Type mImportPinType = null;
        /**
         * Geometry for padstacks the file names but the substrate lacks; while it is null such
         * padstacks make getOrCreatePadT throw.
         */
        protected AGeom mImportPadShape = null;
        protected Substrate mSubstrate = null;
        /**
         * When true, pin locations and Extents are moved by the negated device location, which
         * setDevLoc has already taken from the Origin header.
         */
        protected boolean mImportCoordAbs = false;
        /**
         * Applied to pin locations, device bounds and edited padstack shapes; createDevT stores 1
         * - mScale as the template's shrink amount.
         */
        protected double mScale = 1.0;
        /**
         * When true, each pad template still in mCreatedPadTemplates after the pins are read opens
         * in PadStackDlg and is then scaled by mScale.
         */
        protected boolean mForcedEditPadStack = false;
        /**
         * When true and preSolve reports that solving is needed, solveNewParent queues an
         * interactive solve on the event thread.
         */
        protected boolean mInquireConflictDevice = true;
        /**
         * Overrides the parent from the path when placing the device and solving conflicts; the
         * device is still first created under the path's template.
         */
        protected Device mNewParent = null;
        protected boolean mInstantiateAsDevices = false;
        /**
         * Keyed by the padstack name from the file. Holds pad templates this import created or
         * copied; setPadstack removes one once it gets a geometry, and readPins passes the rest to
         * editPadStack.
         */
        protected HashMap<String, PadTemplate> mCreatedPadTemplates = new HashMap<>();

        protected File mFile;
        protected LineNumberReader mReader = null;
        /**
         * The raw, untrimmed last line read by readCsv, kept for messages and for matching the
         * padstack markers exactly.
         */
        protected String mReaderCurrentLineContent = null;
        protected CSVParser mCsvParser = null;
        /**
         * True only when the file extension equals csv; it picks the parser separator and enables
         * the commented column-line check in readHeaders.
         */
        protected boolean mCommaSep = false;
        /**
         * Set by getUnit inside createDevice; parseHdrPoint, parseHdrRect and pin coordinate
         * parsing all use it, so none of them may run before createDevice.
         */
        protected Unit mFileUnit = null;
        protected Layer mPadLayer = null;
        /**
         * Grows with each pin's stored, scaled port location in Pin style and stays null in Device
         * style; setDevBound uses it to decide whether a die's Dimensions rectangle is centred.
         */
        protected ARect mPinLocBounds = null;

        /**
         * Canonical column names in lower case; ReadPinParameter matches them against the file's
         * column-name line ignoring case.
         */
        protected static final String COL_NAME_PIN_NUMBER = "pin number";
        protected static final String COL_NAME_NET_NAME = "net name";
        protected static final String COL_NAME_PADSTACK = "padstack";
        protected static final String COL_NAME_X_COORD = "x coord";
        protected static final String COL_NAME_Y_COORD = "y coord";
        protected static final String COL_NAME_ROTATION = "rotation";
        protected static final String COL_NAME_PINUSE = "pin use";
        protected static final String COL_NAME_PINNAME = "pin name";

        /**
         * Keys of a padstack line such as NAME:P1|SHAPE:RECTANGLE|WIDTH:50|HEIGHT:30, as
         * layerShapeFormat writes them; createDict keeps their case, so they must appear in upper
         * case.
         */
        protected static final String DICT_NAME = "NAME";
        protected static final String DICT_SHAPE = "SHAPE";
        protected static final String DICT_WIDTH = "WIDTH";
        protected static final String DICT_HEIGHT = "HEIGHT";
        protected static final String DICT_DIMENSION = "DIMENSION";
        protected static final String DICT_DIAMETER = "DIAMETER";

        /**
         * CIRCLE, OCTAGON and RECTANGLE are compared ignoring case by dimCreator.
         */
        protected static final String SHAPE_CIRCLE = "CIRCLE";
        protected static final String SHAPE_OCTAGON = "OCTAGON";
        protected static final String SHAPE_RECTANGLE = "RECTANGLE";
        protected static final String SHAPE_EMPTY = "EMPTY";

        /** Alternative column names mapped to the canonical column names */
        protected static final Map<String, String> mAliasToColName = new HashMap<>();
        static {
            // The alias lookup in readColNames is exact, so only these lower-case spellings are
            // replaced; a header such as "Net" stays as is and then matches no canonical column,
            // leaving every net cell empty.
            mAliasToColName.put( "pinnumber", COL_NAME_PIN_NUMBER );
            mAliasToColName.put( "net", COL_NAME_NET_NAME );
            mAliasToColName.put( "x", COL_NAME_X_COORD );
        }

        public Importer(Db db) {
            mDb = db;
        }

        /**
         * An unknown key only logs an error and leaves mSubstrate as it was, so createSubstrate
         * later makes a new substrate named after the device.
         */
        public void setSubstrate( String substrateKeyStr ) {
            Substrate s = (Substrate) mDb.getByKeyStr( Substrate.class, substrateKeyStr );
            if (s==null) {
                String msg = String.format( "The substrate '%s' does not exist, a new substrate will be created for the import.", substrateKeyStr );
                ALog.logError( new IllegalArgumentException(msg), msg );
            } else {
                ALog.logInfo( "Importing device into substrate '%s'.", substrateKeyStr );
                mSubstrate = s;
            }
        }

        public void setImportDeviceType( DeviceTemplate.Type type ) {
            mImportDeviceType = type;
        }

        public void setImportPinType( PinTemplate.Type type ) {
            mImportPinType = type;
        }

        public void setImportPadShape( AGeom geom ) {
            mImportPadShape = geom;
        }

        public void setImportCoordAbs( boolean isAbosolute ) {
            mImportCoordAbs = isAbosolute;
        }

        /**
         * Sets the scale factor; a negative value is taken as the inverse of the factor.
         */
        public void setScale( double factor ) {
            // Example: -4 becomes 0.25 and -0.5 becomes 2; zero and positive values are stored
            // unchanged.
            if (factor < 0.0)
                factor = -(1.0 / factor);
            mScale = factor;
        }

        public void setForcedEditPadStack( boolean forcedEditPadStack ) {
            mForcedEditPadStack = forcedEditPadStack;
        }

        public void setInquireConflictDevice( boolean inquireConflictDevice ) {
            mInquireConflictDevice = inquireConflictDevice;
        }

        /**
         * An unknown key stores null, and importFile then keeps the parent from the path.
         */
        public void setNewParent( String keyStr ) {
            mNewParent = (Device) mDb.getByKeyStr( Device.class, keyStr );
        }

        public void setInstAsDevice( boolean instantiateAsDevices ) {
            mInstantiateAsDevices = instantiateAsDevices;
        }

        /**
         * Reads the file and creates the device below the given parent.
         * @param parentDevicePath the path to the parent device
         * @param filePath the path to the file to be read
         * @return the created device, may be {@code null} on error
         */
        public Device importFile( String parentDevicePath, String filePath ) {
            // Steps run in a fixed order: the path is checked before the file opens, headers come
            // before names, substrate and device, the device is located before pins are read so
            // absolute coordinates can be shifted, and bounds follow the pins because they use the
            // pin bounds. An IllegalArgumentException, NumberFormatException included, an
            // InternalError or an IOException is logged and ends the import, returning whatever
            // device exists; the reader is closed either way.
            Device newDevice = null;
            try {
                DevicePath dpParent = getDPath( parentDevicePath );
                getFileAndParsers( filePath );
                HashMap<String, String> headers = readHeaders( mReader );
                HashMap<String, String> lcHeaders = getLowerCaseMap( headers );
                getDevTName( lcHeaders );
                getDevName( lcHeaders );
                createSubstrate( lcHeaders );
                newDevice = createDevice( dpParent.getDeviceTemplate(), lcHeaders );
                moveToParent( newDevice, dpParent.getDevice() );
                // The original-case headers are stored here, so template values keep the file's
                // spelling, while every lookup above uses the lower-cased copy.
                setHeaderValue( newDevice.getTemplate(), headers );
                setDevLoc( newDevice, lcHeaders );
                // readColNames consumes the first non-blank line after the headers; readPins then
                // reads every remaining line.
                readPins( newDevice, readColNames() );
                setDevBound( newDevice, lcHeaders );
                // Runs last so the conflict helper sees the finished device with its pins and
                // bounds.
                solveNewParent( newDevice, dpParent.getDevice() );
            } catch (IllegalArgumentException | InternalError | IOException e) {
                ALog.logError( e, "%s", e.getMessage() );
                // A pin row without a pin number or coordinates, or with an unknown pin use, also
                // lands here and ends reading at that row, leaving the pins read so far in place.
                return newDevice;
            } finally {
                closeReader();
            }
            return newDevice;
        }

        private void moveToParent( Device newDevice, Device parent ) {
            Device newParent = mNewParent==null ? parent : mNewParent;
            newDevice.setParent( newParent, true );
        }

        private void solveNewParent( Device newDevice, Device parent ) {
            Device newParent = mNewParent==null ? parent : mNewParent;
            // The preferred names are those from the headers or the file name; preSolve always
            // runs, but the interactive solve is only queued when inquiry is on, and invokeLater
            // makes it run after importFile has returned.
            DeviceConflictHelper ihelper = DeviceConflictHelper.create( newParent, newDevice );
            ihelper.setPreferedTempltName( mImportDeviceTemplateName );
            ihelper.setPreferedInstName( mImportDeviceName );
            boolean needSolve = ihelper.preSolve();
            if (mInquireConflictDevice && needSolve) {
                EventQueue.invokeLater( () -> {
                        ihelper.setMode( DeviceConflictHelper.Mode.INQUIRE );
                        ihelper.solve();
                    });
            }
        }

        private DevicePath getDPath( String strPath ) {
            // A path that does not resolve throws before any file is opened; the design path is
            // swapped for a DevicePath built from the Design object.
            DevicePath dpParent = DevicePath.fromString( mDb, strPath );
            if (dpParent==null)
                throw new IllegalArgumentException( String.format( "The path '%s' does not exist in the specified database. The file was not read.", strPath ) );
            return dpParent.isDesign() ? new DevicePath( Design.getDesign(mDb) ) : dpParent;
        }

        private void getFileAndParsers( String filePath ) throws FileNotFoundException {
            mFile = new File( filePath );
            // canRead is also false for a missing file, which gives the FileNotFoundException that
            // importFile logs.
            if (!mFile.canRead())
                throw new FileNotFoundException( String.format( "Unable to read from specified input file '%s', please check that the file path is correct and the file is readable.", filePath ) );
            // Example: pins.csv is parsed with ',' and pins.txt, or any other extension, with a
            // tab.
            mCommaSep = AFile.getExtension( mFile ).equals( CSV_FILE_EXT );
            mCsvParser = mCommaSep ? new CSVParser(',') : new CSVParser('\t');
            mReader = new LineNumberReader( new FileReader(filePath) );
        }

        private HashMap<String, String> getLowerCaseMap( HashMap<String, String> headers ) {
            // Keys are lower-cased so header lookups ignore case; if two headers differ only in
            // case, which value survives depends on HashMap iteration order.
            HashMap<String, String> lcHeaders = new HashMap<>();
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey()!=null)
                    lcHeaders.put( e.getKey().toLowerCase(), e.getValue() );
            }
            return lcHeaders;
        }

        private void getDevTName( HashMap<String, String> lcHeaders ) {
            if (mImportDeviceTemplateName==null) {
                // Priority: a name already set, then the Name header, then the file name without
                // extension, e.g. die_a for die_a.txt.
                String devTemplateName = lcHeaders.get( "name" );
                mImportDeviceTemplateName = devTemplateName!=null ? devTemplateName : FilenameUtils.getBaseName( mFile.getName() );
            }
        }

        private void getDevName( HashMap<String, String> lcHeaders ) {
            if (mImportDeviceName==null) {
                // Falls back to the template name when there is no RefDes header.
                String devName = lcHeaders.get( "refdes" );
                mImportDeviceName = devName!=null ? devName : mImportDeviceTemplateName;
            }
        }

        private void createSubstrate( HashMap<String, String> lcHeaders ) {
            // A substrate chosen through setSubstrate is used as is, and no default layers are
            // created for it.
            if (mSubstrate!=null)
                return;
            String substrateName = mImportDeviceName + "_Substrate";
            // The new substrate is named after the device, e.g. U1_Substrate for RefDes U1; the
            // third argument is true when a substrate of that name already exists. A null result
            // raises an InternalError, which importFile catches.
            mSubstrate = Substrate.create( mDb, substrateName, Substrate.getSubstrate(mDb, substrateName)!=null );
            if (mSubstrate==null)
                throw new InternalError( "Unable to create a new Substrate for the import." );
            mSubstrate.setSourceType( DeviceTemplate.SourceType.DIEBGATXT );
            DeviceTemplate.Type deviceType = mImportDeviceType;
            if (mImportDeviceType==null)
                deviceType = deduceDeviceType( lcHeaders );
            // Default layers are made for the explicit type or, when none was set, for the type
            // deduced from the headers; mImportDeviceType itself is only filled later in
            // createDevice.
            DeviceFactory.createDefaultLayers( deviceType.name(), mSubstrate.getName(), mDb );
        }

        /** A file with a DieType or DieOrient header describes a die, otherwise a package. */
        private DeviceTemplate.Type deduceDeviceType( HashMap<String, String> lcHeaders ) {
            String dieOrient = lcHeaders.get( "dieorient" );
            String dieType = lcHeaders.get( "dietype" );
            // Only the presence of the header counts, so even an empty "DieType:" line makes the
            // device a DIE.
            return dieType==null && dieOrient==null ? DeviceTemplate.Type.PACKAGE : DeviceTemplate.Type.DIE;
        }

        private void setHeaderValue( DeviceTemplate template, HashMap<String, String> headers ) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String val = e.getValue();
                // Spaces in keys become underscores under the TxtFile.Hdr. prefix, e.g. "Pad
                // Layer" is stored as TxtFile.Hdr.Pad_Layer; writeDefaultFileHeader later reads
                // TxtFile.Hdr.DEF_Design the same way.
                String key = e.getKey().replace( " ", "_" );
                template.setValue( "TxtFile.Hdr." + key, val );
            }
        }

        private void setDevLoc( Device newDevice, HashMap<String, String> lcHeaders ) {
            APoint2D ptOrigin = getOrigin( lcHeaders );
            // A missing or malformed Origin leaves the device location unchanged.
            if (ptOrigin!=null)
                newDevice.setLoc( ptOrigin );
            String rotation = lcHeaders.get( "rotation" );
            // The rotation text is parsed as a float; a bad value throws NumberFormatException,
            // which importFile catches as an IllegalArgumentException.
            if (rotation!=null)
                newDevice.setRotate( Float.parseFloat(rotation) );
            String dieOrient = lcHeaders.get( "dieorient" );
            // ChipDown, in any case, sets both mirror and flip; the exporter writes ChipDown back
            // when both flags are set.
            if (dieOrient!=null && dieOrient.equalsIgnoreCase( "ChipDown" )) {
                newDevice.setMirror( true );
                newDevice.setFlipped( true );
            }
        }

        private void setDevBound( Device device, HashMap<String, String> lcHeaders ) {
            ARect bound = null;
            String extents = lcHeaders.get( "extents" );
            String dimensions = lcHeaders.get( "dimensions" );
            DeviceTemplate template = device.getTemplate();
            // Extents take precedence over Dimensions and are shifted like pins when coordinates
            // are absolute.
            if (extents!=null) {
                bound = getTranformedCoord( parseHdrRect(extents), device );
            } else if (dimensions!=null) {
                APoint2D ptDim = parseHdrPoint( dimensions );
                if (ptDim!=null) {
                    // Worked example: Dimensions (100 80) first gives (0,0)-(100,80). A non-die is
                    // then centred to (-50,-40)-(50,40). A die is centred only when pin bounds
                    // exist and do not fit in the first rectangle: pins from (-40,-30) to (40,30)
                    // cause centring, pins from (10,10) to (90,70) do not.
                    bound = new ARect( 0L, 0L, ptDim.getX(), ptDim.getY() );
                    // center the bounds unless a die's pins already lie within the LL-based bounds
                    if (mImportDeviceType!=DeviceTemplate.Type.DIE
                        || mPinLocBounds!=null && !bound.contains(mPinLocBounds))
                        bound.moveBy( -ptDim.getX() / 2L, -ptDim.getY() / 2L );
                }
            }
            // With neither header present, or with a Dimensions value that does not parse, the
            // template's derived content bounds are used instead.
            if (bound==null)
                bound = (ARect) template.deriveContentBounds( true ).orElse( null );
            // Bounds are scaled by mScale with the origin taken as zero before they are stored on
            // the template.
            if (bound!=null)
                template.setBounds( getScaledCoord(bound, device, mScale, false) );
        }

        private APoint2D getOrigin( HashMap<String, String> lcHeaders ) {
            APoint2D ptOrigin = null;
            String strOrigin = lcHeaders.get( "origin" );
            if (strOrigin!=null)
                ptOrigin = parseHdrPoint( strOrigin );
            return ptOrigin;
        }

        private void closeReader() {
            if (mReader==null)
                return;
            // The reader is set to null only after a successful close, so a repeated call after
            // success does nothing.
            try {
                mReader.close();
                mReader = null;
            } catch (IOException ioe) {
                ALog.logWarn( ioe, "Unable to close file '%s'.", mFile.getPath() );
            }
        }

        /**
         * Reads the "name: value" header lines at the start of the file. The reader is left
         * positioned at the first line that is not a header.
         */
        protected HashMap<String, String> readHeaders( LineNumberReader lnr ) throws IOException {
            HashMap<String, String> headers = new HashMap<>();
            while (true) {
                // Each line is marked before it is read so the first non-header line can be pushed
                // back with reset; that line must fit within the 4096-character mark limit.
                lnr.mark( 4096 );
                String line = lnr.readLine();
                // A file that ends before any column-name line is rejected as a whole.
                if (line==null)
                    throw new IllegalArgumentException( String.format( "Unexpected end of file while reading headers from '%s'.", mFile.getPath() ) );
                // Blank lines are skipped only before the first header; a blank line after a
                // header has no colon and so ends the header section, as in files written by
                // writeDefaultFileHeader.
                line = line.trim();
                // skip leading blank lines
                if (line.isEmpty() && headers.isEmpty())
                    continue;
                // Lines starting with # are comments, except in a CSV file where a # line of
                // comma-separated word characters, such as "#pinnumber,net,x", is pushed back as
                // the column-name line. "#Pin Number,Net" contains spaces and is skipped like any
                // comment.
                if (line.startsWith("#")) {
                    // a commented list of column names ends the headers of a CSV file
                    if (mCommaSep && line.matches( "^#((\\w+),)+(\\w+)" )) {
                        lnr.reset();
                        return headers;
                    }
                    continue;
                }
                // strip quotes enclosing the whole line
                if (line.length()>1 && line.startsWith("\"") && line.endsWith("\"")
                    && !line.substring(1, line.length() - 1).contains("\""))
                    line = line.substring( 1, line.length() - 1 );
                // A line wholly enclosed in quotes with no inner quote is unquoted first. The
                // split stops at the first colon, so "Origin: (1 2)" gives key Origin and value
                // "(1 2)", and later colons stay in the value.
                String [] vals = line.split( ":", 2 );
                // A Units line written with a comma instead of a colon, like "Units,microns", is
                // still accepted as a header.
                if (vals.length!=2 && line.matches( "^[Uu]nits,.*" ))
                    vals = line.split( ",", 2 );
                // The first line with no separator is taken as the column-name line and pushed
                // back; a column-name line that contains a colon would be stored as a header
                // instead.
                if (vals.length!=2) {
                    lnr.reset();
                    return headers;
                }
                // Keys and values are trimmed; a repeated key keeps its last value.
                headers.put( vals[0].trim(), vals[1].trim() );
            }
        }

        protected LinkedList<String> readColNames() throws IOException {
            String [] vals = readCsv();
            LinkedList<String> colNames = new LinkedList<>();
            // At end of file an empty list is returned, and readPins then has nothing left to
            // read.
            if (vals==null) {
                ALog.logError( "Unexpected end of file while reading column names from '%s'.", mFile.getPath() );
                return colNames;
            }
            for (String val : vals) {
                val = val.trim();
                // A leading # is stripped, which lets the commented column line that readHeaders
                // pushed back serve as the column names.
                if (val.startsWith("#"))
                    val = val.substring(1);
                String canonicalName = mAliasToColName.get( val );
                if (canonicalName!=null)
                    val = canonicalName;
                colNames.add( val );
            }
            return colNames;
        }

        /**
         * Gives access to the values of the current pin line by column.
         */
        private class ReadPinParameter {
            /**
             * One instance serves every pin row: the column indexes are fixed from the column-name
             * line, and setVals swaps in each new row.
             */
            private Device mDevice;
            private String [] vals = null;
            private int pinNumCol;
            private int pinNameCol;
            private int netNameCol;
            private int padStackCol;
            private int xCoordCol;
            private int yCoordCol;
            private int rotCol;
            private int pinUseCol;

            public ReadPinParameter( Device device, List<String> colNames ) {
                mDevice = device;
                // A column that is absent gets index -1, for which getColVal returns an empty
                // string.
                pinNumCol = getColName( COL_NAME_PIN_NUMBER, colNames );
                netNameCol = getColName( COL_NAME_NET_NAME, colNames );
                padStackCol = getColName( COL_NAME_PADSTACK, colNames );
                xCoordCol = getColName( COL_NAME_X_COORD, colNames );
                yCoordCol = getColName( COL_NAME_Y_COORD, colNames );
                rotCol = getColName( COL_NAME_ROTATION, colNames );
                pinUseCol = getColName( COL_NAME_PINUSE, colNames );
                pinNameCol = getColName( COL_NAME_PINNAME, colNames );
            }

            public void setVals( String [] vals ) {
                this.vals = vals;
            }

            public Device getDevice() {
                return mDevice;
            }

            public String getNetName() {
                String netName = getColVal( vals, netNameCol );
                // A blank net cell becomes NC, so the name handed on is never empty.
                if (netName.isBlank())
                    netName = PINUSE_NC;
                return netName;
            }

            public String getRotVal() {
                return getColVal( vals, rotCol );
            }

            public String getPinNum() {
                String val = getColVal( vals, pinNumCol );
                // A missing pin number throws, which ends the import at this row through the catch
                // in importFile.
                if (val.isBlank())
                    throw new IllegalArgumentException( String.format( "No 'Pin Number' specified in line %d, ignoring.", getCurLineNo() ) );
                return val;
            }

            public String getPinName() {
                String pinName = getColVal( vals, pinNameCol );
                // Without a pin name, the net name, possibly NC, names the term.
                if (pinName.equals(""))
                    return getNetName();
                return pinName;
            }

            public AllegroPinUseMapper.AllegroPinUse getPinUse() {
                String useString = getColVal( vals, pinUseCol );
                AllegroPinUseMapper.AllegroPinUse val;
                try {
                    // A blank cell yields null and so UNSPEC; otherwise the text must equal an
                    // AllegroPinUse constant exactly, so "POWER" is accepted and "power" is
                    // rejected.
                    val = AllegroPinUseMapper.getAllegroPinUseBy( useString );
                } catch (Exception e) {
                    throw new IllegalArgumentException( String.format( "Unsupported Pin Use: %s in line %d, ignoring.", useString, getCurLineNo() ) );
                }
                if (val==null)
                    return AllegroPinUseMapper.AllegroPinUse.UNSPEC;
                return val;
            }

            public String getPadStackName() {
                return getColVal( vals, padStackCol );
            }

            public String getCoorX() {
                String val = getColVal( vals, xCoordCol );
                // A missing coordinate throws rather than defaulting to 0.
                if (val.isBlank())
                    throw new IllegalArgumentException( String.format( "No 'X Coord' specified in line %d, ignoring.", getCurLineNo() ) );
                return val;
            }

            public String getCoorY() {
                String val = getColVal( vals, yCoordCol );
                if (val.isBlank())
                    throw new IllegalArgumentException( String.format( "No 'Y Coord' specified in line %d, ignoring.", getCurLineNo() ) );
                return val;
            }

            private int getColName( String colName, List<String> colNames ) {
                // The first column matching ignoring case wins; any duplicate after it is never
                // read.
                for (int i=0; i<colNames.size(); ++i) {
                    if (colNames.get(i).equalsIgnoreCase( colName ))
                        return i;
                }
                return -1;
            }

            private String getColVal( String [] vals, int col ) {
                // Short rows and absent columns both read as an empty string; present values are
                // trimmed.
                return col>=0 && col<=vals.length - 1 ? vals[col].trim() : "";
            }
        }

        protected void readPins( Device device, LinkedList<String> colNames ) throws IOException {
            ReadPinParameter param = new ReadPinParameter( device, colNames );
            // seenFirstPin lets empty parsed rows be skipped only before the first pin.
            boolean seenFirstPin = false;
            for (String [] vals = readCsv(); vals!=null; vals = readCsv()) {
                if (vals.length==0 && !seenFirstPin)
                    continue;
                // Rows with fewer than three values are not pins: the Begin padstacks marker
                // switches to readPadstack, and anything else, such as the two prose lines
                // writeFileTail writes, is logged and skipped.
                if (vals.length<3) {
                    if (getCurLineContent().equals( BEGIN_PADSTACKS ))
                        readPadstack();
                    else
                        ALog.flogWarn( "Ignore Line %d: An unexpected number of values was found in '%s' of '%s'.", getCurLineNo(), getCurLineContent(), mFile.getPath() );
                } else {
                    // Each row with three or more values is one pin and is built immediately.
                    seenFirstPin = true;
                    param.setVals( vals );
                    instantiate( param );
                }
            }
            // Only pad templates that got no geometry from a padstack line remain here to be
            // reported and, when forced, edited.
            for (PadTemplate pt : mCreatedPadTemplates.values())
                editPadStack( pt, device );
        }

        private void readPadstack() throws IOException {
            for (String [] vals = readCsv(); vals!=null; vals = readCsv()) {
                // Reading stops at the End padstacks marker or at end of file; for every other
                // line the last parsed value is taken as the padstack description.
                if (getCurLineContent().equals( END_PADSTACKS ))
                    return;
                setPadstack( vals[vals.length - 1] );
            }
        }

        /**
         * Sets the geometry of a created padstack from a line of the form
         * {@code PADSTACK: NAME:x|SHAPE:y|WIDTH:w|...}.
         */
        private void setPadstack( String instr ) {
            // Splits on single spaces, so "PADSTACK: NAME:P1|SHAPE:CIRCLE|WIDTH:50|HEIGHT:50"
            // gives two parts; a name or value containing a space gives more and the line is
            // ignored.
            String [] splitHead = instr.split( " " );
            if (splitHead.length!=2) {
                ALog.flogWarn( "Ignore Line %d: An unexpected format was found in '%s' of '%s'.", getCurLineNo(), getCurLineContent(), mFile.getPath() );
                return;
            }
            String [] para = splitHead[splitHead.length - 1].split( "\\|" );
            Map<String, String> dict = createDict( para );
            // Only padstacks created or copied during this import are updated; names that only
            // exist in the substrate are left alone.
            PadTemplate pt = mCreatedPadTemplates.get( dict.get(DICT_NAME) );
            if (pt==null)
                return;
            // DIMENSION is derived before the shape is tested, so it is already in the map for the
            // geometry step.
            dimCreator( dict );
            Cp.exec( "_padstack = %s;", CpHelper.getObjCmdStr(pt) );
            Cp.exec( "_layer = %s;", CpHelper.getObjCmdStr(mPadLayer) );
            String shape = dict.get( DICT_SHAPE );
            // A shape of Empty, in exactly that case, leaves the pad template as it is and keeps
            // it in mCreatedPadTemplates.
            if (!shape.equals( "Empty" )) {
                String dim = dict.get( DICT_DIMENSION );
                if (dim==null) {
                    ALog.logWarn( "Could not create geometry on on layer " + mPadLayer.getName() );
                    return;
                }
                // When no DIMENSION exists or createGeom fails, the method returns before any
                // shape is replaced and the template stays listed for editPadStack.
                if (!PadStackDlg.GeomNameTranslator.createGeom( shape, dim )) {
                    ALog.logWarn( "Could not create geometry on on layer " + mPadLayer.getName() );
                    return;
                }
                Cp.exec( "_padstack.removeLayerShapes(_layer);" );
                Cp.exec( "com.velvevik.acl.db.std.LayerShape.create(curDb(), _layer, _padstack, _geom);" );
                // Once the geometry commands are issued the name is dropped, so editPadStack
                // neither reports nor edits it.
                mCreatedPadTemplates.remove( dict.get(DICT_NAME) );
            }
        }

        private Map<String, String> createDict( String [] para ) {
            HashMap<String, String> ret = new HashMap<>();
            for (String pair : para) {
                // Each pair splits on colons; a pair with no colon or with more than one is logged
                // and skipped, and a repeated key keeps its last value.
                String [] keyValue = pair.split( "\\:" );
                if (keyValue.length!=2) {
                    ALog.flogWarn( "Ignore Line %d: An unexpected format was found in '%s' of '%s'.", getCurLineNo(), getCurLineContent(), mFile.getPath() );
                } else {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    ret.put( key, value );
                }
            }
            return ret;
        }

        /** Builds the DIMENSION entry expected by the geometry creation from the shape's size entries. */
        private void dimCreator( Map<String, String> dict ) {
            String shape = dict.get( DICT_SHAPE );
            // Circles and octagons take DIAMETER, or WIDTH when there is none; the exporter writes
            // circles with WIDTH and HEIGHT and octagons with DIAMETER, and both forms are read
            // back here.
            if (shape.equalsIgnoreCase( SHAPE_CIRCLE ) || shape.equalsIgnoreCase( SHAPE_OCTAGON )) {
                if (dict.get( DICT_DIAMETER )==null)
                    dict.put( DICT_DIMENSION, dict.get(DICT_WIDTH) );
                else
                    dict.put( DICT_DIMENSION, dict.get(DICT_DIAMETER) );
            } else if (shape.equalsIgnoreCase( SHAPE_RECTANGLE )) {
                // Rectangles join width and height with a space, e.g. WIDTH:50 and HEIGHT:30 give
                // "50 30"; other shapes get no DIMENSION and setPadstack logs a warning.
                dict.put( DICT_DIMENSION, dict.get(DICT_WIDTH) + " " + dict.get(DICT_HEIGHT) );
            }
        }

        private void instantiate( ReadPinParameter param ) {
            // The Pin Style choice decides whether a row becomes a pin of the imported template or
            // a child device.
            if (mInstantiateAsDevices)
                instantiateAsDevice( param );
            else
                instantiateAsPin( param );
        }

        /**
         * In Device style the row's padstack name also names a small device template holding one
         * pin, so rows sharing a padstack share that template; the child device is named after the
         * pin number.
         */
        private void instantiateAsDevice( ReadPinParameter param ) {
            Net net = createAndMapNet( param.getDevice(), param.getNetName(), param.getPinUse() );
            PadTemplate padTemplate = getOrCreatePadT( param.getDevice(), param.getPadStackName() );
            DeviceTemplate pinDevT = getOrCreateDevicePinT( padTemplate, net, param.getPadStackName() );
            Device device = createDevicePin( param, pinDevT );
            // The child's inner pin net is tied to the imported template's net of the same name,
            // unless that net is the unused net.
            if (!net.isUnused())
                mapNetUpByName( device, device.getPinByName("pin").getNet(), net.getName() );
        }

        /**
         * Order matters: the net is created and mapped before the term that uses it, and the pin
         * template must exist before its label and instances.
         */
        private void instantiateAsPin( ReadPinParameter param ) {
            Net net = createAndMapNet( param.getDevice(), param.getNetName(), param.getPinUse() );
            Term term = createTerm( net, param.getPinName(), param.getPinUse(), param.getDevice().getTemplate() );
            PadTemplate padTemplate = getOrCreatePadT( param.getDevice(), param.getPadStackName() );
            PinTemplate pinTemplate = createPinT( param, net, padTemplate );
            setPinLabel( pinTemplate, term );
            createPin( param, pinTemplate );
        }

        private void setPinUse( PinTemplate pt, AllegroPinUseMapper.AllegroPinUse use ) {
            // Example: TRI sets use TRI and direction OUT; BI sets SIGNAL and INOUT.
            pt.setUse( AllegroPinUseMapper.getOrbitPinUseBy(use) );
            pt.setDirection( AllegroPinUseMapper.getOrbitPinDirBy(use) );
        }

        private void setNetUse( Net net, AllegroPinUseMapper.AllegroPinUse use ) {
            if (net.isUnused())
                return;
            // Unused nets keep their use; a net named NC is marked NC whatever the row's pin use
            // says. Every row on a net sets the use again, so the last row wins.
            if (net.getName().equalsIgnoreCase( PINUSE_NC )) {
                net.setUse( Net.Use.NC );
                return;
            }
            net.setUse( AllegroPinUseMapper.getOrbitNetUseBy(use) );
        }

        private void setNetDir( Net net, AllegroPinUseMapper.AllegroPinUse use ) {
            // Unused and NC nets keep their direction; on any other net each row overwrites the
            // direction.
            if (!net.isUnused() && !net.isNC())
                net.setDirection( AllegroPinUseMapper.getOrbitNetDirBy(use) );
        }

        private void setTermUse( Term term, AllegroPinUseMapper.AllegroPinUse pinUSE ) {
            term.setUse( AllegroPinUseMapper.getOrbitTermUseBy(pinUSE) );
        }

        private void setTermType( Term term, AllegroPinUseMapper.AllegroPinUse pinUSE ) {
            term.setType( AllegroPinUseMapper.getOrbitTermTypeBy(pinUSE) );
        }

        private void setPinLabel( PinTemplate pin, Term term ) {
            // A null term, as createTerm returns for NC or unnamed pins, is stored as the label's
            // term.
            PinLabel pinLabel = PinLabel.get( pin );
            pinLabel.setTerm( term );
        }

        private Net createAndMapNet( Device device, String netName ) {
            // Gets or creates the net in the imported template, then ties it to the parent's net
            // of the same name.
            Net net = createNet( device.getTemplate(), netName );
            mapNetUpByName( device, net, net.getName() );
            return net;
        }

        private Net createAndMapNet( Device device, String netName, AllegroPinUseMapper.AllegroPinUse use ) {
            Net net = createAndMapNet( device, netName );
            // Use and direction are applied after the mapping; the two-argument createAndMapNet
            // alone leaves them as they were.
            setNetUse( net, use );
            setNetDir( net, use );
            return net;
        }

        private Term createTerm( Net net, String termName, AllegroPinUseMapper.AllegroPinUse use, DeviceTemplate devT ) {
            // No term is made for the unused net, for NC nets or for a blank name.
            if (net.isUnused())
                return null;
            if (termName.isBlank() || net.isNC())
                return null;
            Term term = devT.getTerm( termName );
            // An existing term of that name is reused unchanged, so its use and type come from the
            // first row that named it.
            if (term==null) {
                term = Term.create( termName, net );
                setTermUse( term, use );
                setTermType( term, use );
            }
            return term;
        }

        private Net createNet( DeviceTemplate template, String netName ) {
            // An empty name maps to the template's unused net; any other name is looked up and
            // created on first use.
            if (netName.isEmpty())
                return template.getNetUnused();
            Net net = template.getNet( netName );
            if (net==null)
                net = template.createNet( netName );
            return net;
        }

        /** Maps the net to the parent's net of the same name if it is not mapped yet. */
        private void mapNetUpByName( Device device, Net net, String parentNetName ) {
            // Unused and NC nets are never mapped; a net already tied to a parent net keeps that
            // mapping.
            if (net.isUnused() || net.isNC())
                return;
            DeviceTemplate parentTemplate = device.getParent();
            Net parentNet = NetMap.getParentNet( device, net );
            if (parentNet==null) {
                parentNet = parentTemplate.getNet( parentNetName );
                // The parent net is whatever the parent template holds under the same name, and
                // isMappable decides whether the mapping is made.
                if (NetMap.isMappable( parentNet ))
                    NetMap.mapChildNet( device, net, parentNet );
            }
        }

        private DeviceTemplate getOrCreateDevicePinT( PadTemplate padT, Net net, String name ) {
            // Lookup is by padstack name in the pad template's substrate, so a template made for
            // an earlier row is reused.
            DeviceTemplate devT = DeviceTemplate.getDeviceTemplate( padT.getSubstrate(), name );
            if (devT==null)
                devT = createDevicePinT( padT, net, name );
            return devT;
        }

        private PadTemplate getOrCreatePadT( Device device, String padStackName ) {
            Db db = device.getDb();
            // Lookup order: pad templates from this import, then the device's substrate, then a
            // new one from mImportPadShape named after the padstack, or PadTemplate when the cell
            // is blank. If all fail, a NullPointerException is thrown, which importFile does not
            // catch.
            PadTemplate padTemplate = mCreatedPadTemplates.get( padStackName );
            if (padTemplate==null)
                padTemplate = getPadT( device, padStackName );
            if (padTemplate==null && mImportPadShape!=null) {
                padTemplate = PadTemplate.create( db, mPadLayer.getSubstrate(), padStackName.isEmpty() ? "PadTemplate" : padStackName );
                LayerShape.create( db, mPadLayer, padTemplate, mImportPadShape );
                // New pad templates are remembered so later rows reuse them and readPins can
                // report them.
                mCreatedPadTemplates.put( padStackName, padTemplate );
            }
            if (padTemplate==null)
                throw new NullPointerException();
            return padTemplate;
        }

        private PadTemplate getPadT( Device device, String padStackName ) {
            PadTemplate padTemplate = PadTemplate.get( device.getDb(), device.getSubstrate(), padStackName );
            return padTemplate==null ? null : copyPadTIfDifferentSubstrate( padTemplate, device );
        }

        private PadTemplate copyPadTIfDifferentSubstrate( PadTemplate origPadT, Device device ) {
            // When the copy is a different object it is stored under the original name, so later
            // rows reuse it and it is reported as new.
            PadTemplate newPadT = origPadT.copyToOtherSubstrate( device.getSubstrate() );
            if (newPadT!=origPadT)
                mCreatedPadTemplates.put( origPadT.getName(), newPadT );
            return newPadT;
        }

        private DeviceTemplate createDevicePinT( PadTemplate padT, Net net, String name ) {
            // The template holds one net called pad with one pin called pin of type BUMPPAD; its
            // bounds come from the first entry getLargestGeom returns for the pad template, and
            // its type is BUMP.
            DeviceTemplate devT = DeviceTemplate.create( padT.getSubstrate(), name, true );
            Net pinNet = Net.getOrCreate( devT, "pad" );
            PinTemplate pinT = PinTemplate.create( pinNet, "pin" );
            pinT.setPadTemplate( padT );
            pinT.setType( PinTemplate.Type.BUMPPAD );
            devT.setBounds( ((LayerShape) padT.getLargestGeom(null).getFirst()).getGeom().getBounds() );
            devT.setType( DeviceTemplate.Type.BUMP );
            return devT;
        }

        private PinTemplate createPinT( ReadPinParameter param, Net net, PadTemplate padTemplate ) {
            // The pin is named by the pin number; its port carries the pad template, location and
            // rotation.
            PinTemplate pinTemplate = PinTemplate.create( net, param.getPinNum() );
            PortTemplate portTemplate = PortTemplate.create( pinTemplate );
            portTemplate.setPadTemplate( padTemplate );
            setPinType( pinTemplate );
            setPinUse( pinTemplate, param.getPinUse() );
            // The location is converted with the file unit, shifted for absolute files, then
            // scaled before it is stored on the port.
            setPortLoc( portTemplate, getTransformedCoord(param.getCoorX(), param.getCoorY(), param.getDevice()) );
            // setPinBound reads the stored, already scaled port location.
            setPinBound( portTemplate.getLoc() );
            setPortRot( portTemplate, param.getRotVal() );
            return pinTemplate;
        }

        private Device createDevicePin( ReadPinParameter param, DeviceTemplate pinDevT ) {
            DeviceTemplate parentDevT = param.getDevice().getTemplate();
            // A unique name is derived from the pin number within the imported template; a null
            // result from Device.create ends the import with an IllegalArgumentException.
            String devicePinName = Device.getUniqueName( parentDevT, param.getPinNum() );
            Device devicePin = Device.create( mDb, devicePinName, pinDevT, parentDevT );
            if (devicePin==null)
                throw new IllegalArgumentException( String.format( "Unable to create Device '%s' with template '%s' as a child of '%s'.", devicePinName, pinDevT, parentDevT.getName() ) );
            devicePin.setParent( parentDevT );
            devicePin.setIsPlaced( true );
            setPinLoc( devicePin, getTransformedCoord(param.getCoorX(), param.getCoorY(), param.getDevice()) );
            setPinRot( devicePin, param.getRotVal() );
            return devicePin;
        }

        private List<PinInstance> createPin( ReadPinParameter param, PinTemplate pinTemplate ) {
            List<PinInstance> pins = new LinkedList<>();
            // One pin instance is made for every device getDeviceInstances lists for the imported
            // template.
            for (Device devInst : param.getDevice().getTemplate().getDeviceInstances()) {
                PinInstance pin = PinInstance.create( param.getDevice().getDb(), param.getPinNum(), devInst, pinTemplate );
                pins.add( pin );
            }
            return pins;
        }

        private void setPinType( PinTemplate pinTemplate ) {
            // An explicit pin type wins; otherwise it follows mImportDeviceType, which
            // createDevice has set by this point.
            PinTemplate.Type pinType = mImportPinType==null ? derivePinTypeFromDeviceType(mImportDeviceType) : mImportPinType;
            pinTemplate.setType( pinType );
        }

        private void setPortLoc( PortTemplate portTemplate, APoint2D loc ) {
            portTemplate.setLoc( getScaledCoord(loc, mScale) );
        }

        private void setPinLoc( Device device, APoint2D loc ) {
            device.setLoc( getScaledCoord(loc, mScale) );
        }

        private void setPinBound( APoint2D loc ) {
            // The first location gives a zero-size rectangle that later locations expand.
            if (mPinLocBounds==null)
                mPinLocBounds = new ARect( loc, loc );
            else
                mPinLocBounds.expand( loc );
        }

        private void setPortRot( PortTemplate portTemplate, String rotVal ) {
            // An empty rotation cell leaves rotation as it is; a bad number throws
            // NumberFormatException, which importFile catches.
            if (!rotVal.isEmpty()) {
                float rot = Float.parseFloat( rotVal );
                portTemplate.setRotate( rot );
            }
        }

        private void setPinRot( Device device, String rotVal ) {
            // Same rule as setPortRot, applied to the child device in Device style.
            if (!rotVal.isEmpty()) {
                float rot = Float.parseFloat( rotVal );
                device.setRotate( rot );
            }
        }

        private PinTemplate.Type derivePinTypeFromDeviceType( DeviceTemplate.Type deviceType ) {
            // DIE gives BUMPPAD, PACKAGE and PACKAGEDDIE give BALLPAD, and any other type gives
            // UNKNOWN.
            PinTemplate.Type pinType;
            switch (deviceType) {
            case DIE:
                pinType = PinTemplate.Type.BUMPPAD;
                break;
            case PACKAGE:
            case PACKAGEDDIE:
                pinType = PinTemplate.Type.BALLPAD;
                break;
            default:
                pinType = PinTemplate.Type.UNKNOWN;
                break;
            }
            return pinType;
        }

        private void editPadStack( PadTemplate padT, Device device ) {
            ALog.logInfo( "New PadStack %s is added.", padT.asString() );
            // Without forcing, new pad templates are only logged. With forcing, the dialog opens
            // for each, and afterwards its shapes are scaled; e.g. mScale 0.8 turns a 50-wide
            // shape into a 40-wide one.
            if (mForcedEditPadStack) {
                PadStackDlg.createDialog( OrbitIO.getMainWindow(), new DevicePath(device), padT );
                if (mScale!=1.0) {
                    AffineTransform scale = AffineTransform.getScaleInstance( mScale, mScale );
                    padT.getLayerShapes().stream().forEach( ls -> ls.setGeom( ls.getGeom().transform(scale) ) );
                }
            }
        }

        private APoint2D getTransformedCoord( String strX, String strY, Device device ) {
            if (strX.length()==0)
                ALog.logWarn( "No X Coord specified in line %d, using 0.", getCurLineNo() );
            if (strY.length()==0)
                ALog.logWarn( "No Y Coord specified in line %d, using 0.", getCurLineNo() );
            // Both strings are converted with the file unit before the absolute-coordinate shift
            // is applied.
            Long x = mFileUnit.fromUserString( strX );
            Long y = mFileUnit.fromUserString( strY );
            return getTranformedCoord( new APoint2D(x.longValue(), y.longValue()), device );
        }

        /** Converts absolute coordinates to coordinates relative to the device location. */
        private <T> T getTranformedCoord( T obj, Device device ) {
            // Relative files get the object back unchanged. Absolute files move it in place by the
            // negated device location, e.g. a pin at (1200, 700) on a device at (1000, 500)
            // becomes (200, 200). Types other than APoint2D and ARect are rejected.
            if (mImportCoordAbs) {
                APoint2D invTranlation = device.getLoc().multiply( -1.0 );
                if (obj instanceof APoint2D) {
                    ((APoint2D) obj).moveBy( invTranlation );
                } else if (obj instanceof ARect) {
                    ((ARect) obj).moveBy( invTranlation );
                } else {
                    throw new IllegalArgumentException( String.format( "Type %s is not supported", obj.getClass().getName() ) );
                }
            }
            return obj;
        }

        private APoint2D getScaledCoord( APoint2D obj, double factor ) {
            // A factor of exactly 1.0 returns the same point without scaling.
            if (factor==1.0)
                return obj;
            return obj.multiply( factor );
        }

        private ARect getScaledCoord( ARect obj, Device device, double factor, boolean isAbsolute ) {
            // A factor of exactly 1.0 returns the rectangle untouched; otherwise the rectangle
            // passed in is itself scaled and moved.
            if (factor==1.0)
                return obj;
            APoint2D origin = isAbsolute ? device.getLoc() : APoint2D.Zero();
            APoint2D middle = obj.center().add( origin ).multiply( 0.5 );
            obj.scale( factor );
            obj.moveCenterTo( middle );
            return obj;
        }

        protected int getCurLineNo() {
            // LineNumberReader counts line ends read, so after a readLine this is the 1-based
            // number of that line.
            return mReader.getLineNumber();
        }

        protected String getCurLineContent() {
            return mReaderCurrentLineContent;
        }

        /**
         * Reads and parses the next non-blank line.
         * @return the values of the line, or {@code null} at the end of the file
         */
        protected String [] readCsv() throws IOException {
            String line = null;
            // Lines that are empty after trimming are skipped; the raw line is saved for
            // getCurLineContent before it is trimmed.
            while (line==null || line.length()==0) {
                mReaderCurrentLineContent = mReader.readLine();
                line = mReaderCurrentLineContent;
                if (line==null)
                    return null;
                line = line.trim();
            }
            // Because the line is trimmed first, empty tab-separated fields at its start are
            // dropped before parsing, which shifts the remaining values left.
            return mCsvParser.parseLine( line );
        }

        private Device createDevice( DeviceTemplate parent, HashMap<String, String> lcHeaders ) {
            // A null parent template makes the import fail, while a missing Design only means
            // defaults are used for the unit.
            if (parent==null)
                throw new IllegalArgumentException( "No parent specified to BgaDieTxtIO.createDevice()." );
            Db db = parent.getDb();
            Design design = Design.getDesign( db );
            if (design==null)
                ALog.logWarn( "No design found in database, defaults will be used where needed." );
            DeviceTemplate template = createDevT();
            // Template and device get temporary unique names; solveNewParent later passes the
            // preferred names to the conflict helper.
            Device device = createDev( parent, template );
            // The type is settled before getUnit and createLayer, and createLayer picks its
            // default layer name from it.
            if (mImportDeviceType==null)
                mImportDeviceType = deduceDeviceType( lcHeaders );
            template.setType( mImportDeviceType );
            getUnit( design, lcHeaders );
            createLayer( lcHeaders );
            return device;
        }

        private DeviceTemplate createDevT() {
            // A null template ends the import with an IllegalArgumentException naming the intended
            // template.
            DeviceTemplate template = DeviceTemplate.create( mSubstrate, DeviceConflictHelper.getUniqueTempNameForDevT(mSubstrate), false );
            if (template==null)
                throw new IllegalArgumentException( String.format( "Unable to create DeviceTemplate '%s'.", mImportDeviceTemplateName ) );
            template.setSourceType( DeviceTemplate.SourceType.DIEBGATXT );
            template.setSourceFile( mFile.getAbsolutePath() );
            template.setSourceFileModifiedTime( new File(mFile.getPath()).lastModified() );
            template.setValue( "BgaDieTxtIO.importTimestamp", System.currentTimeMillis() );
            // Example: mScale 0.75 stores 0.25, which the exporter divides back out with 1 / (1 -
            // 0.25).
            template.setShrinkAmount( 1.0 - mScale );
            return template;
        }

        private Device createDev( DeviceTemplate parent, DeviceTemplate template ) {
            return Device.create( DeviceConflictHelper.getUniqueTempNameForDev(parent), template, parent );
        }

        private void getUnit( Design design, HashMap<String, String> lcHeaders ) {
            // The design unit, or the default unit when there is no Design, is the fallback.
            Unit designUnit = design==null ? Design.getDefaultUnitDist() : design.getUnit();
            String units = lcHeaders.get( "units" );
            if (units!=null && !units.isEmpty()) {
                String [] sa = units.split( "," );
                // Only the text before the first comma counts, e.g. "microns, 3 decimal places"
                // gives microns. The prefix test on the design unit's user name accepts plurals,
                // so microns fits a unit named micron.
                String fileUnitName = sa[0].toLowerCase();
                if (fileUnitName.startsWith( designUnit.getUserName().toLowerCase() )) {
                    mFileUnit = designUnit;
                } else if (fileUnitName.equals( "millimeters" )) {
                    long designDbuPerMicron = design==null ? Design.getDefaultUnitDistDbuPerMicron() : design.getInternalPerMicron();
                    mFileUnit = new Unit( "millimeters", designDbuPerMicron * 1000L );
                } else {
                    mFileUnit = designUnit;
                    ALog.logWarn( "Unknown units '%s' specified in input file, defaulting to design unit %s.", sa[0], mFileUnit.getUserName() );
                }
            } else {
                mFileUnit = designUnit;
                ALog.logWarn( "No units specified in input file, defaulting to %s.", mFileUnit.getUserName() );
            }
        }

        private void createLayer( HashMap<String, String> lcHeaders ) {
            String padLayer = lcHeaders.get( "pad layer" );
            if (padLayer==null) {
                // Without a Pad Layer header the layer is Bump for DIE, Ball for PACKAGE and Pad
                // for any other type.
                if (mImportDeviceType==DeviceTemplate.Type.DIE)
                    padLayer = "Bump";
                else if (mImportDeviceType==DeviceTemplate.Type.PACKAGE)
                    padLayer = "Ball";
                else
                    padLayer = "Pad";
            }
            // The layer is looked up in the import substrate and created there when it is missing.
            mPadLayer = Layer.get( mDb, mSubstrate, padLayer );
            if (mPadLayer==null) {
                ALog.logInfo( "Pad layer '%s' not found, it is being created.", padLayer );
                mPadLayer = Layer.create( mSubstrate, padLayer );
            }
        }

        protected APoint2D parseHdrPoint( String str ) {
            Scanner scanner = new Scanner( str );
            // findInLine searches anywhere in the value, so text around the pair is allowed; the
            // two numbers, e.g. from "(12.5 -3)", are then read in the file unit.
            if (scanner.findInLine( PATTERN_COORD )==null) {
                ALog.logError( "Invalid format at line %d, expected '(x.xx y.yy)', found '%s'.", getCurLineNo(), str );
                scanner.close();
                return null;
            }
            MatchResult result = scanner.match();
            String strX = result.group(1);
            String strY = result.group(2);
            scanner.close();
            long x = mFileUnit.fromUserString( strX );
            long y = mFileUnit.fromUserString( strY );
            return new APoint2D( x, y );
        }

        protected ARect parseHdrRect( String str ) {
            Scanner scanner = new Scanner( str );
            // The two pairs must be wrapped in outer parentheses as PATTERN_TWO_COORDS requires,
            // e.g. "((0 0) (100 80))"; on mismatch an error is logged and null returned.
            if (scanner.findInLine( PATTERN_TWO_COORDS )==null) {
                ALog.logError( "Invalid format at line %d, expected '(x.xx y.yy) (x.xx y.yy)', found '%s'.", getCurLineNo(), str );
                scanner.close();
                return null;
            }
            MatchResult result = scanner.match();
            String strX1 = result.group(1);
            String strY1 = result.group(2);
            String strX2 = result.group(3);
            String strY2 = result.group(4);
            scanner.close();
            long x1 = mFileUnit.fromUserString( strX1 );
            long y1 = mFileUnit.fromUserString( strY1 );
            long x2 = mFileUnit.fromUserString( strX2 );
            long y2 = mFileUnit.fromUserString( strY2 );
            return new ARect( x1, y1, x2, y2 );
        }

        protected long userToDb( String u ) {
            // Both conversions need mFileUnit, which is set only once createDevice has run; a
            // non-numeric string throws NumberFormatException.
            double d = Double.parseDouble( u );
            return mFileUnit.fromUser( d );
        }

        protected String dbToUser( long l ) {
            return mFileUnit.toUserStr( l );
        }
    }


    /**
     * Functions to assist Exporting Devices.
     * @see #exportDevice(Db, String, String)
     */
    public static class Exporter {

        /**
         * Used to preset the pin type choices in ExportUI: dies and packages get their own lists,
         * and any other type gets both lists combined.
         */
        public static Stream<PinTemplate.Type> getDefaultPinTypes( DeviceTemplate.Type dt ) {
            switch (dt) {
            case DIE: return AStream.of( PinTemplate.Type.BUMPPAD, PinTemplate.Type.IOPAD, PinTemplate.Type.WIREBONDPAD, PinTemplate.Type.TSV, PinTemplate.Type.CONTACT );
            case PACKAGE: return AStream.of( PinTemplate.Type.BALLPAD, PinTemplate.Type.BONDFINGERPAD, PinTemplate.Type.CONTACT );
            default:
                return AStream.of( PinTemplate.Type.BUMPPAD, PinTemplate.Type.IOPAD, PinTemplate.Type.WIREBONDPAD, PinTemplate.Type.TSV, PinTemplate.Type.BALLPAD, PinTemplate.Type.BONDFINGERPAD, PinTemplate.Type.CONTACT );
            }
        }

        public static String determinePinName( PinInstance pinInst ) {
            // When the pin's device template answers true to amIAPin, the owning device's name is
            // exported instead of the pin's own name.
            return pinInst.getDeviceTemplate().amIAPin() ? pinInst.getDevice().getName() : pinInst.getName();
        }

        protected PrintWriter mOut = null;
        protected Db mDb;
        protected Design mDesign;
        protected Unit mUnit;
        /**
         * Counts only pin lines whose script returned a String; writePins resets it at the start.
         */
        protected long mLinesPrinted;
        /**
         * One child interpreter per Exporter; variables set on it, such as exportInfo, remain set
         * for the scripts evaluated after them.
         */
        protected Interpreter mInterpreter = null;
        protected ExportFormat mExportFormat = null;
        
        /**
         * Maintains the Db and Design associated with this Exporter
         * @param db
         */ 
        public Exporter(Db db) {
            mDb = db;
            mDesign = Design.getDesign( db );
            // mUnit is null without a Design; header(String, APoint2D) and ExportPinData then
            // write raw internal numbers.
            mUnit = mDesign==null ? null : mDesign.getUnit();
            mInterpreter = Cp.getCp().createChildInterpreter();    
        }

        public void exportDevice( String devicePath, String filePath ) {
            // The checks run in order, and each failure only logs and returns before any file is
            // touched.
            if (mDb==null) {
                ALog.logError("No database was specified before calling exportDevice().");
                return;
            }
            if (mDesign==null) {
                ALog.logError("There is no Design in the specified database for exportDevice().");
                return;
            }

            DevicePath path = DevicePath.fromString( mDb, devicePath );
            if (path==null) {
                ALog.logError("The device path '%s' is invalid.", devicePath);
                return;
            }
       
            try {
                // getExportFormatOrDefault logs its own error before throwing, so the catch only
                // needs to stop.
                mExportFormat = getExportFormatOrDefault( devicePath, filePath, path );
            } catch (IllegalArgumentException e) {
                return;
            }

            File outputFile = new File(filePath);
            try {
                // PrintWriter on a File creates the file or truncates an existing one.
                mOut = new PrintWriter( outputFile );
            } catch (FileNotFoundException fnfe) {
                ALog.logError(fnfe, "Unable to write to output file '%s'.", filePath);
                return;
            }


            PinTemplate.Type [] pinTypes = getPinTypes( path.getDevice() );
            ExportInfo exportInfo = new ExportInfo( path, outputFile, pinTypes, BgaDieTxtIO.sMatrixRenamePins );
            // Write order is file header, pin header, one line per pin, then the padstack block;
            // readHeaders and readPins expect this layout on import.
            writeFileHeader( exportInfo );
            writePinHeaders();
            writePins( exportInfo );
            writeFileTail( exportInfo );

            ALog.logInfo("Wrote %d pins to file '%s'.", mLinesPrinted, filePath);
            mOut.close();
        }

         private PinTemplate.Type [] getPinTypes(Device device) {

             // The static override wins; otherwise a DIE exports BUMPPAD pins, a PACKAGE exports
             // BALLPAD pins, and any other type gets null, which getHPortToExport and
             // determinePadLayer treat as every type.
             boolean isDie = device.getTemplate().getType() == DeviceTemplate.Type.DIE;
             boolean isPkg = device.getTemplate().getType() == DeviceTemplate.Type.PACKAGE;

            PinTemplate.Type [] pinTypes = null;
            if (BgaDieTxtIO.sExportPinTypes != null)
                pinTypes = BgaDieTxtIO.sExportPinTypes;
            else if (isDie)
                pinTypes = new PinTemplate.Type[]{ PinTemplate.Type.BUMPPAD} ;
            else if (isPkg)
                pinTypes = new PinTemplate.Type[] {PinTemplate.Type.BALLPAD};
            return pinTypes;
        }

         private ExportFormat getExportFormatOrDefault( String devicePath, String filePath, DevicePath path ) {
            ExportFormat format = null;
            // A key is looked up among the formats of both sections; a failed lookup is logged and
            // the default of the exported template's type is tried instead.
            if ( sExportFormat!=null && sExportFormat.length()>0) {
                format = getExportFormat(sExportFormat); 
                if (format == null)
                    ALog.logWarn( "Unable to get BgaDieTxtIO export format '%s'.", sExportFormat );
            }
            if (format==null)
                format = getDefaultExportFormat(path.getDeviceTemplate().getType());
            
            // With no format at all the export stops; exportDevice catches the
            // IllegalArgumentException thrown here.
            if (format==null) {
                ALog.logError( "No default export format could be found for type '%s'. Export aborted." );
                throw new IllegalArgumentException();
            }
            
            ALog.logInfo( "Exporting '%s' to file '%s' using format '%s'.", devicePath, filePath, format.getKey() );
            return format;
        }

        /**
         * Write a single text (String) data as a header item.
         * @param name
         * @param data
         */
        protected void header( String name, String data ) {
            // Writes "name: data" on its own line, the form readHeaders splits at the first colon.
            mOut.format( "%s: %s", name, data );
            mOut.println( );
        }

        protected void header( String name, APoint2D pt ) {
            // Values go through mUnit.toUser when there is a unit, and are printed in the "(x y)"
            // form that PATTERN_COORD reads back.
            String x = mUnit==null ? Long.toString(pt.getX()) : ""+mUnit.toUser(pt.getX());
            String y = mUnit==null ? Long.toString(pt.getY()) : ""+mUnit.toUser(pt.getY());
            mOut.format( "%s: (%s %s)", name, x, y );
            mOut.println( );
        }
        
        protected void writeFileHeader( ExportInfo exportData ) {
            String script = mExportFormat.getFileHeader(); 
            // An empty or missing header script falls back to writeDefaultFileHeader.
            if (script==null || script.isEmpty()) {
                writeDefaultFileHeader( exportData );
                return;
            }
            try {
                // exportInfo is set before the script so it can refer to the export; only a String
                // result is written, exactly as returned.
                mInterpreter.set( "exportInfo", exportData );
                Object o = Cp.eval(mInterpreter, script, true);
                if (o instanceof String)
                    mOut.println((String)o);
                else {
                    ALog.logError("The Header statement of the BgaDieTxtIO.ExportFormat '%s' returned an invalid file header of type %s. No file header is being output.", o.getClass().getName() );
                }
                
            } catch (EvalError e) {
                ALog.logError(e, "The Header statement of the BgaDieTxtIO.ExportFormat '%s' generated an error. No file header is being output.");
            }
        }

        /**
         * Print detailed information about the Padstack shapes in use in the Device being exported.
         */
        protected void writeFileTail( ExportInfo exportData ) {
            // Two blank lines and two prose lines precede the marker; on import the prose lines
            // have fewer than three values and are logged as ignored.
            mOut.println();
            mOut.println();
            mOut.println( "The following section defines padstack information for pins of this symbol." );
            mOut.println( "Pad layer will be determined at the time of import." );
            mOut.println( BEGIN_PADSTACKS );
            writePadstacks( exportData );
            mOut.println( END_PADSTACKS );
        }

        protected void writePadstacks( ExportInfo exportData ) {
            DevicePath path = exportData.getExportDevicePath();
            // Only the pins directly on the exported template are scanned; each pad template is
            // written once, listing just its shapes on the export pad layer.
            HashSet<PadTemplate> padSet = new HashSet<>();
            HashSet<PinTemplate.Type> typeSet = new HashSet<>();
            AUtil.getIterable( exportData.getPinTypes() ).forEach( type -> typeSet.add(type) );
            path.getDeviceTemplate().getPins().forEach( pinT -> {
                    if (typeSet.contains( pinT.getType() )) {
                        PadTemplate padT = pinT.getPadTemplate();
                        if ( !padSet.contains(padT) ) {
                            ALog.flogInfo("Write Padstack: %s", padT);
                            padT.getLayerShapes( exportData.getPadLayer()).forEach( ls -> writeLayerShape( padT.getName(), ls) );
                            padSet.add( padT );
                        }
                    }
                } );
        }

        protected void writeLayerShape( String padstackName, LayerShape ls ) {
            AGeom geom = ls.getGeom();
            if (geom instanceof ACircle) {
                // Circles write their D value as both WIDTH and HEIGHT, octagons twice the radius
                // as DIAMETER, rectangles width and height; any other geometry is only warned
                // about.
                mOut.println( layerShapeFormat( padstackName, "CIRCLE", mUnit.toUserStr(((ACircle)geom).getD()), mUnit.toUserStr( ((ACircle)geom).getD() ) , null) );
            } else if (geom instanceof AOctagon) {
                mOut.println( layerShapeFormat( padstackName, "OCTAGON", null, null, mUnit.toUserStr( ((AOctagon)geom).radius() * 2 ) ) );
            } else if (geom instanceof ARect) {
                mOut.println( layerShapeFormat( padstackName, "RECTANGLE", mUnit.toUserStr( ((ARect)geom).width() ), mUnit.toUserStr( ((ARect)geom).height() ), null ) );
            } else {
                ALog.flogWarn( "Unsupport layer shape: %s in Padstacks: %s", ls.toString(), padstackName);
            }
        }

        protected String layerShapeFormat( String padstackName, String shape, String w, String h, String d ) {
            StringBuilder ret = new StringBuilder();
            // Example: name P1, shape CIRCLE, w and h 50 give "PADSTACK:
            // NAME:P1|SHAPE:CIRCLE|WIDTH:50|HEIGHT:50". The only space follows PADSTACK:, which
            // setPadstack relies on when it splits.
            ret.append("PADSTACK: ");
            ret.append( String.format( "NAME:%s", padstackName ) );
            ret.append( String.format( "|SHAPE:%s", shape ) );
            if(w != null)
                ret.append( String.format( "|WIDTH:%s", w ) );
            if(h != null)
                ret.append( String.format( "|HEIGHT:%s", h ) );
            if(d != null)
                ret.append( String.format( "|DIAMETER:%s", d ) );
            return ret.toString();
        }

        protected void writeDefaultFileHeader( ExportInfo exportData ) {
            DeviceTemplate template = exportData.getExportDeviceTemplate();
            Device device = exportData.getExportDevice();
            // Dimensions are scaled back up by the shrink amount so the file holds the size before
            // shrinking.
            APoint2D dimensions = getDimensionWIthShrink( template );
            header( "File", exportData.getOutputFile().getPath());
            header( "Date", new Date().toString());
            header( "Units", "microns, 3 decimal places");
            header( "Name", template.getName());
            if (device!=null)
                header("RefDes", device.getName());
            // Origin and Rotation come from the device path; Rotation uses "%2f", so 90 is written
            // as "90.000000".
            header( "Origin", exportData.getExportDevicePath().getOrigin() );
            header( "Rotation", String.format( "%2f", exportData.getExportDevicePath().getRot() ) );
            if (exportData.getPadLayerName()!=null)
                header( "Pad Layer", exportData.getPadLayerName() );
            header( "Dimensions", dimensions );
            // Die headers follow only for DIE and PACKAGEDDIE exports; either DieOrient or DieType
            // makes deduceDeviceType choose DIE on re-import.
            if (exportData.isDie() || exportData.isPackageDie()) {
                String def = null;
                // The DEF source is the template's source file for LEFDEF imports, or the DEF
                // Design header kept from an earlier text import.
                switch (template.getSourceType()) {
                case LEFDEF: def = template.getSourceFile(); break;
                case DIEBGATXT: def = template.getStringValue("TxtFile.Hdr.DEF_Design"); break;
                default: 
                    break;
                }
                if (def != null)
                    header( "DEF Design:", def );
                
                Layer mountLayer = device == null ? null : device.getMountLayer();
                if (mountLayer!=null) {
                    // With a mount layer, an order above zero means ChipUp; without one, mirror
                    // and flip together mean ChipDown, matching setDevLoc on import. Without a
                    // device neither header is written.
                    header( "DieOrient", mountLayer.getOrder()>0?"ChipUp":"ChipDown");
                    header( "DieType", "FlipChip" );
                } else if (device!=null) {
                    header( "DieOrient", (device.getMirror() && device.getFlipped()) ? "ChipDown" : "ChipUp");
                    header( "DieType", "FlipChip" );
                }
            }
            // The blank line ends the header section for readHeaders.
            mOut.println();
        }

        private APoint2D getDimensionWIthShrink( DeviceTemplate template ) {
            ARect r = template.getBB();
            double shrinkAmount = template.getShrinkAmount();
            APoint2D dimensions;
            // Example: width 750 with shrink 0.25 gives round(750 / 0.75) = 1000; a zero shrink
            // keeps the size.
            if (shrinkAmount==0.0) {
                dimensions = new APoint2D(r.width(), r.height() );
            } else {
                dimensions = new APoint2D(Math.round( r.width() * (1./(1.-shrinkAmount)) ), Math.round( r.height() * (1./(1.-shrinkAmount)) ) );
            }
            return dimensions;
        }
        
        protected void writePinHeaders() {
            String script = mExportFormat.getPinHeader(); 
            try {
                // exportInfo is not set here, so the script sees it only if an earlier script set
                // it on this interpreter.
                Object o = Cp.eval(mInterpreter, script, true);
                if (o instanceof String)
                    mOut.println((String)o);                
                else {
                    String msg = o==null ? "'null'" : String.format("of type %s", o.getClass().getName() );
                    ALog.logError("The PinHeader statement of the BgaDieTxtIO.ExportFormat '%s' returned an invalid pin header %s. No pin header is being output.", msg);
                }                
            } catch (EvalError e) {
                ALog.logError(e, "The PinHeader statement of the BgaDieTxtIO.ExportFormat '%s' generated an error. No pin header is being output.");
                return;
            }
        }

        /**
         * Print information about the pins at each level of the device hierarchy.
         */
        protected void writePins( ExportInfo exportData ) {
            LinkedList<HierPort> hPorts = getHPortToExport( exportData );

            // Matrix names are computed only when asked for, and ball lookup runs only for die
            // exports; otherwise the maps are null and each pin gets an empty name and no ball.
            HashMap<HierPort, String> diePin2Name = exportData.doMatrixRename() ? getMatrixRenameMap(hPorts) : null;
            HashMap<HierPort, HierPort> dieBumpToPkgBall = exportData.isDie() ? getBumpToBallMap(hPorts) : null;

            mLinesPrinted = 0;

            // Map of pin name to list of pins that have that name
            MultiHashMap<String, HierPort> names = new MultiHashMap<>();


            for( HierPort hp : hPorts ) {
                // Every pin's exported name is collected so names used more than once can be
                // reported.
                names.put( determinePinName(hp.getPin()), hp );
                
                // One ExportPinData per port is built and handed to the pin script.
                ExportPinData curPinData = new ExportPinData(exportData, hp, mUnit, dieBumpToPkgBall!=null ? dieBumpToPkgBall.get(hp) : null, diePin2Name!=null ? diePin2Name.get(hp) : "");

                writePinData( exportData, curPinData );

            }

            // With matrix renaming the duplicate check is skipped.
            if (!exportData.doMatrixRename())
            for (Map.Entry<String, Collection<HierPort>> entry : names.entrySet()) {
                // Example: two ports both named A1 produce one warning listing both paths.
                if (entry.getValue().size() <= 1)
                    continue;
                // More than one pin of a particular name.
                String pins = entry.getValue().stream().map( (hp) -> hp.first.toString() ).collect(Collectors.joining(", ") );
                ALog.logWarn("Pin name '%s' is duplicated in these paths: %s", entry.getKey(), pins );
            }
        }

        private void writePinData( ExportInfo exportData, ExportPinData curPinData ) {
            String script = mExportFormat.getPinDetail(); 
            try {
                // exportInfo and curPin are set again for every pin before the script runs; only
                // String results are written and counted.
                mInterpreter.set( "exportInfo", exportData );
                mInterpreter.set( "curPin", curPinData );
                Object o = Cp.eval(mInterpreter, script, true);
                if (o instanceof String) {
                    mOut.println((String)o);
                    mLinesPrinted++;
                } else {
                    String msg = o==null ? "'null'" : String.format("of type %s", o.getClass().getName() );
                    ALog.logError("The PinDetail statement of the BgaDieTxtIO.ExportFormat '%s'  returned invalid pin detail output %s. No pin detail is being output for %s.", msg, curPinData.getUserDesc());
                }                
            } catch (EvalError e) {
                ALog.logError(e, "The PinHeader statement of the BgaDieTxtIO.ExportFormat '%s' generated an error. No pin header is being output.");
                return;
            }
        }

        private HashMap<HierPort, HierPort> getBumpToBallMap(LinkedList<HierPort> hPorts) {
            HashMap<HierPort, HierPort> dieBumpToPkgBall = new HashMap<HierPort, HierPort>();
            boolean thereIsAPackage = true;
            if (!hPorts.isEmpty()) {
                // Only the first port's path is tested for a package above it; without one the map
                // stays empty and every pin gets a null ball. An empty port list leaves it empty
                // too.
                DevicePath testPath = hPorts.get(0).getPath();
                DevicePath packagePath = testPath.pathToLowestPackage();
                if (packagePath==null || packagePath.isEmpty())
                    thereIsAPackage = false;
            }
            if (thereIsAPackage) {
                findConnectedPackageBalls( hPorts, dieBumpToPkgBall);
            }
            return dieBumpToPkgBall;
        }

        private HashMap<HierPort, String> getMatrixRenameMap(LinkedList<HierPort> hPorts) {
            HashMap<HierPort, String> diePin2Name = new HashMap<>();
            // Rows and columns come from HierPort.matrixPorts; each name is
            // JedecAlphabet.getNth(rowIdx) followed by the zero-based column index, e.g. getNth(2)
            // then 5 for row 2, column 5. Empty cells are skipped.
            HierPort [][] matrix = HierPort.matrixPorts( hPorts, null );
            for (int rowIdx=0; rowIdx<matrix.length; ++rowIdx) {
                HierPort [] col = matrix[rowIdx];
                for (int colIdx=0; colIdx<col.length; ++colIdx) {
                    HierPort hp = col[colIdx];
                    if (hp!=null) {
                        String pinName = JedecAlphabet.getNth(rowIdx)+colIdx;
                        diePin2Name.put(hp, pinName);
                    }
                }
            }
            return diePin2Name;
        }

        private LinkedList<HierPort> getHPortToExport(ExportInfo exportData) {
            // Walk the hierarchy and create list of pins on this device or children.
            DevicePath startPath = exportData.getExportDevicePath();
            // Only devices on the exported device's substrate count, so pins of other substrates
            // below it are left out.
            Substrate subst = startPath.getDevice().getSubstrate();
            PinTemplate.Type [] pinTypes = exportData.getPinTypes();
            Set<PinTemplate.Type> setPinTypes = pinTypes==null ? null : new HashSet<>(Arrays.asList(pinTypes));
            LinkedList<HierPort> hPorts = new LinkedList<HierPort>();
            for( DevicePath path : startPath.getDescendants(true) ) {
                // Filter pins on the die of interest 
                if (path.getDevice().getSubstrate() != subst)
                    continue;
                
                for( PinTemplate pin : path.getDeviceTemplate().getPins() ) {
                    // Only export pins of the given type
                    if (setPinTypes != null && !setPinTypes.contains(pin.getType()))
                        continue;

                    // Each port template of a matching pin becomes its own HierPort, and the list
                    // is sorted by HierPort's natural ordering.
                    for( PortTemplate pt : pin.getPortTemplates() )
                        hPorts.add( new HierPort(path, pt) ); // Descendants - make the pin relative to the startPath

                }
            }
            Collections.sort( hPorts );
            return hPorts;
        }
        
        protected void findConnectedPackageBalls(LinkedList<HierPort> hPorts, HashMap<HierPort, HierPort> bumpToBall) {
            // Map Net to first pin found on that Net
            HashMap<Net, HierPort> netToBall = new HashMap<Net, HierPort>();
            // Bumps are grouped by their topmost net: the first bump on a net searches for a ball
            // and caches the result, which may be null, and later bumps on that net reuse it.
            for( HierPort bump : hPorts ) {
                Net n = bump.getTopMostNet();
                if (netToBall.containsKey(n)) {
                    bumpToBall.put( bump, netToBall.get( n ) );
                } else {
                    HierPort ball = null;
                    for( HierPin candidate : NetMap.getConnectedDevicePathPorts( bump.getNet(), bump.getPath() ) ) {
                        // The first connected BALLPAD port found is taken as the ball.
                        if (candidate.getPinTemplate().getType() == PinTemplate.Type.BALLPAD) {
                            ball = new HierPort(candidate.getPath(), candidate.getPinTemplate().getFirstPortTemplate());
                            bumpToBall.put( bump, ball );
                            break;
                        }
                    }
                    if (ball==null) {
                        // Without a ball, but with a topmost net on a PACKAGE template, a HierPort
                        // with the bump's path and no port stands in for the ball.
                        Net packageNet = NetMap.getTopmostNet( bump.getNet(), bump.getPath() );
                        if (packageNet.getDeviceTemplate().getType() == DeviceTemplate.Type.PACKAGE) {
                            ball = new HierPort(bump.getPath(), null); // a HierPort pointing to the parent
                            bumpToBall.put( bump, ball );
                            netToBall.put(n, ball);
                        }
                    }
                    netToBall.put(n, ball);
                }
            }
        }

    }
    
    /**
     * UI for importing Devices from a text file.
     * @see DeviceTemplate.Type
     * @see BgaDieTxtIO
     */
    public static class ImportUI extends DbDialog {

        /**
         * Given as the pad size when the OK action builds the createImporter command; with the pin
         * type left null, createImporter makes it a circle for PACKAGE and a square otherwise.
         */
        static final String DEFAULT_PAD_SIZE = "50";
        
        /** The name of the text file to be read */
        protected AFileChooserControl mFileChooser;
        /** The combo box indicating the type of Device being imported */
        protected JComboBox< DeviceTemplate.Type > mCboDevType;
        /** The process shrink scale factor of the imported device */
        protected JTextField mTxtScale;
        /** The Substrate the imported device will be placed into */
        protected JComboBox< Substrate > mCboSubstrate;
        /** if set Pin or Device **/
        protected JComboBox< PinStyle > mCboPinStyle;

        /** The radio buttons indicating coordinates in the text file are absolute or relative to the origin of the device to be imported */
        protected JRadioButton mRbAbsolute, mRbRelative;

        /** Reparenting */
        protected JButton mBtnReparent;
        /**
         * Parent chosen with the Parent Device button; null keeps the design as parent.
         */
        protected DevicePath mRoot;

        /**
         * PIN makes pins on the imported template, DEVICE makes one child device per row.
         */
        protected enum PinStyle {
            PIN("Pin"),
            DEVICE("Device");

            private String name;
            
            PinStyle( String name ) {
                this.name = name;
            }
            
            public String toString() {
               return name; 
            }            
        }

        /**
         * Layout runs top to bottom: file chooser, an options group with coordinate mode, device
         * type, substrate, pin style, parent and shrink, then OK and Cancel.
         */
        public ImportUI(java.awt.Window owner) {
            super(OrbitIO.getCurDb(), owner, "Import BGA or Die Txt");
  
            GridBagManager l = GridBagManager.layout((Container) getContentPane());

            //
            // Source File
            //
            {
                l.pushFillX("Source");
                l.add("File:");
                mFileChooser = (AFileChooserControl) l.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
                mFileChooser.setChoosableFileFilter( SUPPORTED_FILE_FILTER );
                mFileChooser.addChoosableFileFilter(CSV_FILE_FILTER);
                mFileChooser.addChoosableFileFilter( TXT_FILE_FILTER );
                l.popNl();
            }

            //
            // Options
            //
            {
                l.pushFill("Options");
                {
                    l.add("Coordinates:");
                    JPanel rbPanel = new JPanel();
                    l.add( rbPanel, GridBagManager.LEFT );
                    {
                        GridBagManager lRb = GridBagManager.layout( rbPanel );
                        mRbAbsolute = (JRadioButton) lRb.add( new JRadioButton("Absolute", false) );
                        // Relative is selected by default, which the OK action turns into
                        // setImportCoordAbs(false).
                        mRbRelative = (JRadioButton) lRb.add( new JRadioButton("Relative", true), GridBagManager.LEFT );
                        mRbAbsolute.setToolTipText("Indicates that the X/Y coordinates for pin locations in the database file are relative to the origin of the design.");
                        mRbRelative.setToolTipText("Indicates that the X/Y coordinates for pin locations in the database file are relative to the origin of the symbol.");
                        ButtonGroup coordGroup = new ButtonGroup();
                        coordGroup.add( mRbAbsolute );
                        coordGroup.add( mRbRelative );
                    }
                }
                l.newline();
                
                l.add("Device Type:");
                // The null entry shows as <From File> and leaves the type to deduceDeviceType.
                DeviceTemplate.Type [] deviceTypes = new DeviceTemplate.Type[]{ null, DeviceTemplate.Type.PACKAGE, DeviceTemplate.Type.DIE};
                mCboDevType = (JComboBox) l.add( new JComboBox(deviceTypes), GridBagManager.FILLX );
                mCboDevType.setRenderer( new DeviceTemplateTypeListRenderer("<From File>") );
                mCboDevType.setToolTipText("Die if DieType and DieOrient are not empty");
                l.newline();
                
                l.add("Substrate:");
                mCboSubstrate = (JComboBox) l.add( new JComboBox(), GridBagManager.FILLX );
                updateAvailableSubstrates();
                mCboSubstrate.setRenderer(new SubstrateListRenderer());
                l.newline();

                l.add("Pin Style:");
                mCboPinStyle = (JComboBox) l.add( new JComboBox(PinStyle.values()), GridBagManager.FILLX );
                l.newline();
                
                l.add( "Parent Device:" );
                mBtnReparent = (JButton)l.add( new JButton("<Design>"), GridBagManager.FILLX );
                mBtnReparent.setHorizontalAlignment( JButton.LEFT );
                mBtnReparent.setForeground( Color.BLUE );
                mBtnReparent.setBackground( Color.WHITE );
                mBtnReparent.setOpaque( true );
                mBtnReparent.addActionListener( mReparentSelector );
                l.newline();
                
                l.add( "Process shrink:" );
                // The shrink field starts at 1.0, meaning no scaling.
                mTxtScale = (JTextField)l.add( new JTextField( "1.0", 10 ), GridBagManager.LEFT );                    
                mTxtScale.setToolTipText( "The scale factor for the device (e.g., 0.75 to scale to 75%)" );
                
                l.popNl();

                // The parent button copies the size and border of the shrink field.
                mBtnReparent.setPreferredSize( mTxtScale.getPreferredSize() );
                mBtnReparent.setBorder( mTxtScale.getBorder() );
            }
            
            //
            // OK | Cancel
            //
            l.pushFillXRemainX();
            l.addFillX();
            JButton btnOK = (JButton) l.add(new JButton("OK"));
            btnOK.addActionListener(mOkListener);
            JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
            l.pop();

            setMinimumSize(getPreferredSize());
            
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);
            
            pack();

            UIUtil.center(this);
        }
        
        /**
         * Sets the Type of device to be imported.
         *@param type The Type of device to be imported.
         * @see DeviceTemplate.Type 
         */
        public void setDeviceType( DeviceTemplate.Type type ) {
            mCboDevType.setSelectedItem( type );
        }

        public void setFilePath( String filePath ) {
            mFileChooser.getTextField().setText( filePath );
        }

        // -----------------------------------------------------------------
        // Populate Substrates
        // -----------------------------------------------------------------

        protected void updateAvailableSubstrates() {            
            // The leading null entry stands for a new substrate; an earlier selection is restored
            // when there was one.
            Object origSel = mCboSubstrate.getSelectedItem(); // restore selection
            mCboSubstrate.removeAllItems();
            mCboSubstrate.addItem(null);
            mCboSubstrate.setSelectedIndex(0);
            Db db = OrbitIO.getCurDb();
            LinkedList<Substrate> substrates = AUtil.linkedList( db.getObjects(Substrate.class) );
            Collections.sort(substrates);
            for (Substrate s : substrates)
                mCboSubstrate.addItem(s);
            if (origSel!=null)
                mCboSubstrate.setSelectedItem( origSel );
            else
                mCboSubstrate.setSelectedIndex(0);
        }

        //
        // -----------------------------------------------------------------
        // Action: Reparent selection
        // -----------------------------------------------------------------
        //

        private ActionListener mReparentSelector = (ae) -> {
            // A cancelled chooser returns null and leaves the current parent and button text.
            mRoot = DevicePathChooser.Dialog.createDialog(ImportUI.this, mDb);
            if (mRoot!=null) {
                mBtnReparent.setIcon( DbExplorerPanel.getIconForTemplate( mRoot.getDeviceTemplate() ) );
                mBtnReparent.setText( "<html>"+mRoot.getDevice().getName()+"</html>" );
            }
        };

        private boolean isInstAsDevice( ) {
            return mCboPinStyle.getSelectedItem() == PinStyle.DEVICE;
        }
        // -----------------------------------------------------------------
        // OK
        // -----------------------------------------------------------------
        /**
         * Checks the validity of the parameters in the dialog.
         * @return true if the parameters are valid
         */
        private boolean validateParams() {
            boolean ret = true;
            try {
                // The file must exist and the shrink text must parse as a number; any failure
                // makes the OK action return.
                AFieldValidator.validateFileExists(mFileChooser.getTextField());
                AFieldValidator.validateDouble( mTxtScale );
            } catch (AFieldValidator.AFieldValidationException e) {
                ret = false;
            }
            return ret;
        }


        private ActionListener mOkListener = (ae) -> {
                if (!validateParams())
                    return;
                // The selected type is written as DeviceTemplate.Type.NAME, or null for <From
                // File>, into the command text.
                String deviceTemplateType = "null";
                if (mCboDevType.getSelectedItem() instanceof DeviceTemplate.Type) {
                    DeviceTemplate.Type type = (DeviceTemplate.Type) mCboDevType.getSelectedItem();
                    deviceTemplateType = String.format( "DeviceTemplate.Type.%s", type.name() );
                }
                Db db = OrbitIO.getCurDb();
                // Without a current Db a new design is created first, and the Db is read again.
                if (db==null) {
                    OrbitIO.getApp().createDesign();
                }
                db = OrbitIO.getCurDb();
                DbHistory history = db.getHistory();
                // All import commands are issued inside one transaction named Import BGA/Die Txt,
                // closed by try-with-resources.
                try (DbHistory.DbTransaction transaction = history.newDbTransaction("Import BGA/Die Txt")) {
                    // The same unset command is given again in the finally block.
                    Cp.exec("unset(\"_txtImporter\")");
                    Cp.exec("_txtImporter = com.velvevik.orbit.export.BgaDieTxtIO.createImporter(curDb(), %s, null, %s)", deviceTemplateType, DEFAULT_PAD_SIZE);
                    
                    if (Cp.getCp().getInterpreterValue("_txtImporter")==null) {
                        ALog.logError("Import failed, unablte to create BgaDieTxtIO.Importer. This appears to be a program bug. Please contact support for help.");
                        return;
                    }
                    
                    Substrate substrate = (Substrate)mCboSubstrate.getSelectedItem();
                    if (substrate!=null) {
                        Cp.exec( "_txtImporter.setSubstrate(\"%s\")", substrate.getKeyStr() );
                    }
                    Cp.exec( "_txtImporter.setImportCoordAbs(%b)", mRbAbsolute.isSelected() );                                                         
                    
                    double scale = AFieldValidator.getDouble( mTxtScale, 1.0 );
                    // Only 0 < scale <= 1 is accepted, e.g. 0.75; 1.2 or 0 throws a validation
                    // exception that the catch below absorbs.
                    if (scale <= 0 || scale > 1.0)
                        throw AFieldValidator.createException( null, "Process shrink amount should be between 0 to 1." , null, null);
                    
                    Cp.exec( "_txtImporter.setScale(%f)", scale );                                                     
                    Cp.exec( false, "_txtImporter.setForcedEditPadStack(true)" );
                    Cp.exec( "_txtImporter.setInquireConflictDevice(false);" );
                    Cp.exec( false, "_txtImporter.setInquireConflictDevice(true);" );
                    
                    if (mRoot!=null) {
                        // A chosen parent is passed by key string to setNewParent.
                        Cp.exec( "_txtImporter.setNewParent(\"%s\")", mRoot.getDevice().getKeyStr() );
                    }
                    
                    Cp.exec( "_txtImporter.setInstAsDevice(%b)", isInstAsDevice() );
                    
                    // The path "/" and the file argument from Cp.getFileAsArgument go into the
                    // importFile text; a null Device result is logged and the dialog stays open.
                    Device device = (Device)Cp.exec( "_txtImporter.importFile(\"/\", %s)", Cp.getFileAsArgument(mFileChooser.getPath()));
                    if (device==null) {
                        ALog.logError( "Device is not created!" );
                    } else {
                        // show die layer definition dialog in UI thread                  
                        EventQueue.invokeLater( () -> {
                                // The die extents dialog is queued on the event thread, so it
                                // opens after this dialog closes and the view is fitted.
                                if (device.isDie()) {
                                    DieExtentsUI.showDialog( device );                                
                                }
                            });
                        
                        UIUtil.closeWindow(ImportUI.this);
                        OrbitIO.getApp().zoomFitCurrentView();
                    }
                } catch (AFieldValidator.AFieldValidationException e) {
                    // invalid input, the import is abandoned
                } finally {
                    Cp.exec("unset(\"_txtImporter\")");
                }
            };

    } 

    /**
     * UI for Exporting Device information as Text to a specified device of type {@link DeviceTemplate.Type#DIE}
     * or {@link DeviceTemplate.Type#PACKAGE}.
     */
    public static class ExportUI extends ADialog {
        
        /**
         * Settings section and key pattern used to remember the last format per type, e.g.
         * LastUsedConfig-DIE.
         */
        public static final String SETTING_SECTION = "BgaDieTxtIO-Export";        
        public static final String SETTING_LASTUSED_CONFIG = "LastUsedConfig-%s";

        protected Db mDb;
        protected JTextField mTxtDevicePath;
        protected AFileChooserControl mFileChooser;
        protected JComboBox<ExportFormat> mCboFormat;
        protected JTextField mTxtPadstackName;
        protected JCheckBox mCbCoordRelCenter;
        protected JCheckBox mCbMatrixRenamePins;
        protected JTextField mScaleFactor;
        protected PinTypeSelector mPinTypeSelector;

        /**
         * UI function so that the user can specify the text file to be created for a Device.
         *@param owner The owner window.
         *@param db The database within which the device to be exported exists.
         *@param devicePath The path to the {@link Device} to be exported.
         *@see DevicePath#fromString(Db, String)
         *@see BgaDieTxtIO#exportDevice(Db, String, String)
         */
        public ExportUI(java.awt.Window owner, Db db, String devicePath ) {
            super(owner, "Export Device Text");
            mDb = db;
            
            // Validate and determine Device Type
            DevicePath dp = DevicePath.fromString(db,  devicePath);
            // A PACKAGEDDIE is offered die formats; a missing template or any type other than DIE
            // or PACKAGE stops the constructor with an IllegalArgumentException.
            DeviceTemplate devT = dp==null ? null : dp.getDeviceTemplate();
            DeviceTemplate.Type type = DeviceTemplate.Type.UNKNOWN;
            if (devT != null) {
                type = devT.getType();
                if (type == DeviceTemplate.Type.PACKAGEDDIE)
                    type = DeviceTemplate.Type.DIE;
            } 
            switch (type) {
            case DIE: setTitle( "Export Die Text" ); break;
            case PACKAGE: setTitle( "Export BGA Text" ); break;
            default:
                throw new IllegalArgumentException( "Device type is unsupported." );
            }

            final Settings settings = Settings.getSettings(SETTING_SECTION);

            // ----------------------------------------------------------------------
            // Build the UI
            // ----------------------------------------------------------------------

            GridBagManager l = GridBagManager.layout((Container) getContentPane());

            // name of device to be exported
            l.add("Device:");
            mTxtDevicePath = (JTextField) l.add(new JTextField(30), GridBagManager.LEFT_REMAINX);
            mTxtDevicePath.setMinimumSize(getPreferredSize());
            mTxtDevicePath.setEditable(false);
            mTxtDevicePath.setText(devicePath);
            l.newline();

            // name of file to be written
            l.add("File:");
            mFileChooser = (AFileChooserControl) l.add(new AFileChooserControl(), GridBagManager.FILLX_REMAINX);
            mFileChooser.setUseSaveChooser( true );
            mFileChooser.setChoosableFileFilter( TXT_FILE_FILTER );
            l.newline();

            // output options
            l.push("Output Options", GridBagManager.FILLX_REMAINX);

            // Format
            l.add( "Format:" );
            // The offered formats come from the configuration section for this type.
            ExportFormat [] exportFormats = getExportFormats(type).toArray( new ExportFormat[0] );
            mCboFormat = (JComboBox<ExportFormat>) l.addNl( new JComboBox<ExportFormat>( exportFormats ), GridBagManager.LEFT_REMAINX );
            mCboFormat.setRenderer(new DefaultListCellRenderer() {
                    @Override
                    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                        super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                        if (value instanceof ExportFormat) {
                            ExportFormat ef = (ExportFormat)value;
                            // Entries show as "name (TYPE)" with the description as tooltip.
                            this.setText( String.format( "%s (%s)", ef.getName(), ef.getDeviceType().name() ) );
                            this.setToolTipText( String.format( "<html>%s</html>", ef.getDesc() ) );
                        }
                        return this;
                    }
                } );
            mCboFormat.addActionListener( ae -> {
                    Object o = mCboFormat.getSelectedItem();
                    if (o instanceof ExportFormat) {
                        ExportFormat ef = (ExportFormat)o;
                        mCboFormat.setToolTipText( ef.getDesc() );
                    } else
                        mCboFormat.setToolTipText(null);
                });
            // Default Configuration
            String lastUsedCfgSettingName = String.format(SETTING_LASTUSED_CONFIG, type.name());
            String dfltCfg =  (String)settings.getSetting(lastUsedCfgSettingName, "");
            // The remembered name wins and ends the loop; until then each format flagged default
            // is selected in turn.
            for (ExportFormat fmt : exportFormats) {
                if (dfltCfg!=null && !dfltCfg.isEmpty() && dfltCfg.equals(fmt.getName())) {
                    mCboFormat.setSelectedItem((ExportFormat) fmt);
                    break;
                } else if (fmt.getDefault())
                mCboFormat.setSelectedItem((ExportFormat) fmt);
            }


            l.add( "Export pins of type:" );
            // Pin type choices start from Exporter.getDefaultPinTypes for the type.
            mPinTypeSelector = (PinTypeSelector)l.add( new PinTypeSelector( Exporter.getDefaultPinTypes( type ).collect( Collectors.toSet() ) ), GridBagManager.FILLX );
            l.newline();
            
            // Override padstack name
            l.pushFillXRemainX();
            JCheckBox cbSetPsName = (JCheckBox)l.add( new JCheckBox("Override padstack name:") );
            mTxtPadstackName = (JTextField)l.add(new JTextField(20), GridBagManager.FILLX );
            mTxtPadstackName.setEnabled( false );
            l.popNl();
            
            // coords relative to center
            mCbCoordRelCenter = (JCheckBox)l.add( new JCheckBox("Coordinates relative to device center"), GridBagManager.LEFT_REMAINX );
            l.newline();

            // change the Die Pin names to follow a grid pattern
            mCbMatrixRenamePins = (JCheckBox)l.add( new JCheckBox("Matrix rename descendant pins"), GridBagManager.LEFT_REMAINX );
            // Matrix renaming is only offered for dies.
            mCbMatrixRenamePins.setVisible( type == DeviceTemplate.Type.DIE );
            l.newline();

            // shrink amount
            l.add("Process Shrink :", GridBagManager.LEFT);
            mScaleFactor = new JTextField("1.0", 4);
            mScaleFactor.setToolTipText("The scale factor for the device (e.g., 0.75 to scale to 1/0.75 * 100%)");
            l.add(mScaleFactor, GridBagManager.LEFT);
            l.popNl();

            l.addFillY();

            // OK | Cancel
            l.pushFillXRemainX();
            l.addFillX();
            {
                JButton btnOK = (JButton) l.add(new JButton("OK"));
                JButton btnCancel = (JButton) l.add(new JButton("Cancel"));
                l.pop();
             
                cbSetPsName.setSelected( false );
                cbSetPsName.addActionListener( ae -> {
                        mTxtPadstackName.setEnabled( cbSetPsName.isSelected() );
                    });
             
                mFileChooser.getTextField().requestFocus();

                // The chosen format name is saved before ok() runs its checks, so it is remembered
                // even when validation fails.
                btnOK.addActionListener( ae -> {
                        Object o = mCboFormat.getSelectedItem();
                        if (o instanceof ExportFormat) {
                            settings.putSetting(lastUsedCfgSettingName, ((ExportFormat)o).getName());
                            settings.save();
                        }
                        ok();
                    });
             
                // Reached only with a DIE or PACKAGE template, so devT is set here.
                Objects.requireNonNull(devT);
                // The field shows 1 minus the template's shrink, e.g. 0.75 for a shrink of 0.25.
                double scale = (1.0-devT.getShrinkAmount());
                mScaleFactor.setText( AUtil.doubleToString(scale, 1) );
             
                UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOK);
             
                pack();
                setMinimumSize( getMinimumSize() );
             
                UIUtil.center(this);
            }
        }

        // -----------------------------------------------------------------
        // Parameter Validation
        // -----------------------------------------------------------------

        /**
         * Checks the validity of the parameters in the dialog.
         */
        protected boolean validateParams() {
            boolean isValid = true;

            String devicePathStr = mTxtDevicePath.getText();
            DevicePath devPath = DevicePath.fromString( mDb, devicePathStr );
            try {
                // Checks run in order and the first failure stops the rest: device path, writable
                // file, padstack name when overridden, then shrink number.
                if (devPath==null)
                    throw AFieldValidator.createException(null, "Device", null, mTxtDevicePath);
                AFieldValidator.validateFileWritable(mFileChooser.getTextField());
                if (mTxtPadstackName.isEnabled())
                    AFieldValidator.validateText(mTxtPadstackName);
                AFieldValidator.validateDouble( mScaleFactor );
            } catch (AFieldValidator.AFieldValidationException e) {
                isValid = false;
            }
            
            return isValid;
        }
        
        /**
         * Called when the OK button is clicked to check the parameters and 
         * export the device.
         */
        protected void ok() {
            String filePath = mFileChooser.getPath().trim();
            if (filePath.length()>0) {
                File f = new File( filePath );
                // A file name without a dot gets .txt, e.g. out becomes out.txt, and the field is
                // updated to match; out.csv is kept as is.
                if (!f.getName().contains(".")) {
                    filePath = filePath + ".txt";
                    mFileChooser.getTextField().setText( filePath );
                }
            }
            
            if (!validateParams())
                return;

            DevicePath devPath = DevicePath.fromString( mDb, mTxtDevicePath.getText() );
            DeviceTemplate dt = devPath.getDeviceTemplate();
            // Shrink is 1 minus the field, e.g. 0.75 gives 0.25; the template is only changed when
            // that differs from its stored value.
            double shrink = 1.0 - AFieldValidator.getDouble(mScaleFactor, 1.0);
            if (shrink != dt.getShrinkAmount())
                Cp.exec( "DeviceTemplate.setShrinkAmount(\"%s\", \"%s\", %f)", dt.getName(), dt.getSubstrate().getName(), shrink );
            
            // Each static setter call is formatted into text ahead of the exportDevice call;
            // nothing in this class resets those static fields afterwards.
            Cp.exec( "com.velvevik.orbit.export.BgaDieTxtIO.setExportPadstackName(%s)", mTxtPadstackName.isEnabled() ? String.format("\"%s\"",mTxtPadstackName.getText()) : "null" );
            Cp.exec( "com.velvevik.orbit.export.BgaDieTxtIO.setCoordsRelCenter(%b)", mCbCoordRelCenter.isSelected() );
            Cp.exec( "com.velvevik.orbit.export.BgaDieTxtIO.setMatrixRenamePins(%b)", mCbMatrixRenamePins.isSelected() );
            Cp.exec( "com.velvevik.orbit.export.BgaDieTxtIO.setExportFormat(\"%s\")", ((ExportFormat)mCboFormat.getSelectedItem()).getKey() );
            // Selected types are joined as PinTemplate.Type.X entries; an empty selection gives an
            // empty array and no pin is exported.
            String pinTypes = mPinTypeSelector.getSelectedTypes().stream().map( (pt) -> String.format("PinTemplate.Type.%s", pt.name()) ).collect( Collectors.joining(", ") );
            Cp.exec( "com.velvevik.orbit.export.BgaDieTxtIO.setExportPinTypes(new PinTemplate.Type[] {%s})", pinTypes );
            Cp.exec( "com.velvevik.orbit.export.BgaDieTxtIO.exportDevice(curDb(), \"%s\", %s)", mTxtDevicePath.getText(), Cp.getFileAsArgument(filePath) );
            UIUtil.closeWindow(ExportUI.this);
        }
    }

    /**
     * Describes a text export format as read from the BgaDieTxtIO.xml configuration file.
     */
    public static class ExportFormat  {

        /**
         * UNKNOWN until the constructor or a section tag sets the type.
         */
        protected DeviceTemplate.Type mDeviceType = DeviceTemplate.Type.UNKNOWN;
        protected String mName;
        protected String mDesc;
        protected String mFileHeader;
        protected String mPinHeader;
        protected String mPinDetail;
        /**
         * Set by getExportFormats when the name matches a section's default attribute.
         */
        protected boolean mDefault = false;
        
        public static ExportFormat fromXml( DeviceTemplate.Type deviceType, Element e ) {     
            String name = e.getAttribute("name");
            String desc = AXDomUtil.getTextContent(e, "Description");
            String fileHeader = AXDomUtil.getTextContent(e, "FileHeader");
            String header = AXDomUtil.getTextContent(e, "PinHeader");
            String detail = AXDomUtil.getTextContent(e, "PinDetail");
            // Formats without a name attribute are skipped and logged with their XML.
            if (name==null || name.length()==0) {
                ALog.logError("Found XML OutputFormat element with no name. It is being ignored. The content of the element is:\n%s", AXDomUtil.serialize(e));
                return null;
            }

            return new ExportFormat( deviceType, name, desc, fileHeader, header, detail );
        }

        /**
         * Maintains information used for text file pin output.
         * @see #getExportFormats(com.velvevik.acl.db.std.DeviceTemplate.Type) 
         * @param deviceType the device type of the format
         * @param name the name of the format
         * @param desc the description of the format
         * @param fileHeader the script producing the file header
         * @param pinHeader the script producing the pin header
         * @param detail the script producing the line of each pin
         */
        public ExportFormat( DeviceTemplate.Type deviceType, String name, String desc, String fileHeader, String pinHeader, String detail ) {
            mDeviceType = deviceType;
            mName = name;
            mDesc = desc;
            mFileHeader = fileHeader;
            mPinHeader = pinHeader;
            mPinDetail = detail;
        }
        /**
         * Gets the Device Type of this output style used for export.
         *@return The Device Type of this output style used for export.
         */
        public DeviceTemplate.Type getDeviceType() {
            return mDeviceType;
        }

        /**
         * Sets the Device Type of this output style.
         *@param type The Device Type of this output style.
         */
        public void setDeviceType(DeviceTemplate.Type type) {
            mDeviceType = type;
        }

        /**
         * Gets the name of this output style.
         *@return The name of the output style.
         */
        public String getName() {
            return mName;
        }

        /**
         * Sets the name of this output style.
         *@param name The name of the output style.
         */
        public void setName(String name) {
            mName = name;
        }

        public String getDesc() {
            return mDesc;
        }

        public void setDesc(String desc) {
            mDesc = desc;
        }
        
        public String getFileHeader() {
            return mFileHeader;
        }

        public void setFileHeader(String fileHeader) {
            mFileHeader = fileHeader;
        }

        public String getPinHeader() {
            return mPinHeader;
        }

        public void setPinHeader(String header) {
            mPinHeader = header;
        }

        public String getPinDetail() {
            return mPinDetail;
        }

        public void setPinDetail(String detail) {
            mPinDetail = detail;
        }

        public boolean getDefault( ) {
            return mDefault;
        }
        
        public void setDefault( boolean b ) {
            mDefault = b;
        }
        /**
         * Returns the preference key string which consist of deviceType and name.
         */
        public String getKey( ) {
            // Example: a DIE format named Std gives DIE:Std, the key setExportFormat stores and
            // getExportFormat matches.
            return String.format("%s:%s", mDeviceType.name(), mName );
        }
 
    }
    
    public static List<ExportFormat> getExportFormats(DeviceTemplate.Type deviceType) {
        // Returns null when the configuration file is not found.
        File file = Settings.findConfigFile("BgaDieTxtIO.xml");
        if (file == null) {
            ALog.logError("Unable to find BgaDieTxtIO.xml configuration file.");
            return null;
        }
            
        //Report the actual file location of what was found
        try {
            ALog.logDebug("Using output configuration from '%s'.", file.getCanonicalPath());
        } catch (IOException e) {
            ALog.logDebug("Using output configuration from '%s'.", file.getAbsolutePath());
        }
        
        // DIE reads the DieExport sections, PACKAGE the BgaExport sections, and any other type or
        // null reads both, DieExport first.
        Element doc = AXDomUtil.getDocumentElement(file);
        // {<DieExport>, <BgaExport>}
        Iterable<Element> sections = 
                deviceType == DeviceTemplate.Type.DIE ? AXDomUtil.getChildElems(doc, "DieExport")
              : deviceType == DeviceTemplate.Type.PACKAGE ? AXDomUtil.getChildElems(doc, "BgaExport")
              : AggregateIterator.itr(AXDomUtil.getChildElems(doc, "DieExport"), AXDomUtil.getChildElems(doc, "BgaExport"));

        LinkedList<ExportFormat> res = new LinkedList<>();
        String defFmtName = null;
        for (Element elSection : sections) {
            String curTag = elSection.getTagName();
            DeviceTemplate.Type curType = DeviceTemplate.Type.UNKNOWN;
            // Each format's type comes from its section's tag, not from the requested type.
            if (curTag.equalsIgnoreCase("DieExport"))
                curType = DeviceTemplate.Type.DIE; 
            else if (curTag.equalsIgnoreCase("BgaExport"))
                curType = DeviceTemplate.Type.PACKAGE; 
            
            // The first non-empty default attribute is kept for all later sections, and formats
            // with that name are flagged default.
            if (defFmtName == null || defFmtName.isEmpty())
                defFmtName = elSection.getAttribute("default");
               
            for (Element elOutFmt : AXDomUtil.getChildElems(elSection, "OutputFormat")) {
                ExportFormat tef = ExportFormat.fromXml( curType, elOutFmt );
                if (tef==null)
                    continue;
                if (defFmtName != null && defFmtName.length()>0 && tef.getName().equals(defFmtName))
                        tef.setDefault(true);
                res.add(tef);
            }
        }

        return res;
    }

    public static ExportFormat getExportFormat( String key ) {
        if (key==null)
            return null;
        // Searches the formats of both sections for an exact key match.
        for (ExportFormat ef : getExportFormats(null)) {
            if (key.equals( ef.getKey() ))
                return ef;
        }
        return null;
    }

    public static ExportFormat getDefaultExportFormat( DeviceTemplate.Type type ) {
        // A format flagged default wins, else the first format, else null; the configuration is
        // read once for each pass.
        for (ExportFormat ef : getExportFormats(type) )
            if (ef.getDefault())
                return ef;

        Optional<ExportFormat> ef = getExportFormats(type).stream().findFirst();
        if (ef.isPresent())
            return ef.get();
        return null;
    }
    
    public static APoint2D getOriginOffset( DevicePath startPath ) {
        // Only computed when coordinates are to be relative to the centre.
        if (!sCoordsRelCenter) {  
            return null;
        }
        
        // Find the Substrate of the exported die.
        Substrate substrate = startPath.getSubstrate();
        if (substrate==null)
            return null;
        
        // Path to the substrate
        DevicePath dpSubstrate = startPath.pathToParent(substrate);        
        if (dpSubstrate==null)
            return null;
        
        // Get the DeviceTemplate of the substrate and its LL origin
        DeviceTemplate dtSubstrate = dpSubstrate.getFirst().getTemplate();
        if (dtSubstrate==null)
            return null;
        
        ARect bbSubstrate = dtSubstrate.getBB();
        if (bbSubstrate==null)
            return null;

        // origin relative to center
        bbSubstrate.moveLLTo(APoint2D.Zero());
        APoint2D originOffset = bbSubstrate.center().sub( new APoint2D() );
        
        double shrinkAmount = dtSubstrate.getShrinkAmount();
        // A non-zero shrink scales the offset up by 1 / (1 - shrink), e.g. 0.2 gives a factor of
        // 1.25.
        if (shrinkAmount != 0) {
            java.awt.geom.AffineTransform t = new AffineTransform( );
            t.scale( 1. / (1. - shrinkAmount), 1. / (1. - shrinkAmount) );

            originOffset.transform( t );
        }

        // A zero offset is returned as null so callers skip the subtraction.
        if (originOffset.getX()==0 && originOffset.getY()==0)
            originOffset = null;

        return originOffset;
    }
    
    /**
     * Bundles what the scripts receive as exportInfo: the export path, output file, pin types and
     * rename flag.
     */
    public static class ExportInfo {
        protected DevicePath mDPath;
        protected File mFile;
        protected PinTemplate.Type [] mPinTypes;
        protected boolean mMatrixRename;
        /**
         * Without the rename flag, pins keep their own names.
         */
        protected ExportInfo( DevicePath exportDevice, File outputFile, PinTemplate.Type [] pinTypes ) {
            mDPath = exportDevice;
            mFile = outputFile;
            mPinTypes = pinTypes;
            mMatrixRename = false;
        }
        protected ExportInfo( DevicePath exportDevice, File outputFile, PinTemplate.Type [] pinTypes, boolean matrixRename) {
            mDPath = exportDevice;
            mFile = outputFile;
            mPinTypes = pinTypes;
            mMatrixRename = matrixRename;
        }
        public File getOutputFile() {
            return mFile;
        }
        public DevicePath getExportDevicePath() {
            return mDPath;
        }
        public DeviceTemplate getExportDeviceTemplate() {
            return mDPath.getDeviceTemplate();
        }
        public Device getExportDevice() {
            return mDPath.getDevice();
        }
        public DeviceTemplate.Type getExportDeviceType() {
            return getExportDeviceTemplate().getType();
        }
        public PinTemplate.Type [] getPinTypes() {
            return mPinTypes;
        }
        public String getPadLayerName() {
            return getPadLayer() == null ? null : getPadLayer().getName();
        }
        public Layer getPadLayer() {
            // Recomputed on every call by walking the descendants again.
            return determinePadLayer( mDPath, getPinTypes() );
        }
        public boolean doMatrixRename() {
            return mMatrixRename;
        }
        public boolean isDie() {
            return getExportDeviceTemplate().isDie(); 
        }
        public boolean isPackage() {
            return getExportDeviceTemplate().isPackage(); 
        }
        public boolean isPackageDie() {
            return getExportDeviceType() == DeviceTemplate.Type.PACKAGEDDIE; 
        }
        /**
         * Returns the first layer in use by the first pin instance of a matching type found among
         * the descendants; null types match every pin.
         */
        protected static Layer determinePadLayer(DevicePath startPath, PinTemplate.Type [] pinTypes) {
            Set<PinTemplate.Type> pinTypeSet = pinTypes==null ? null : new HashSet<>( Arrays.asList(pinTypes) );
            for( DevicePath path : startPath.getDescendants(true) ) {
                for( PinInstance pin : path.getLast().getPins() ) {
                    if (pinTypeSet!=null && !pinTypeSet.contains( pin.getType() ))
                        continue;
                    
                    Optional<Layer> ls = pin.getLayersInUse().findFirst();
                    if (ls.isPresent())
                        return ls.get();
                }
            }
            return null;
        }
    }
    
    public static class ExportPinData {
        
        /**
         * Up to six decimals without trailing zeros, e.g. 90.0 becomes 90 and 12.3456789 becomes
         * 12.345679.
         */
        protected static final DecimalFormat FMT_ROTATE = new DecimalFormat("#.######");

        /**
         * Public final fields, readable by the pin script through curPin.
         */
        public final HierPort hierarchicalPin;
        public final Unit unit;
        public final APoint2D originOffset;
        public final HierPort connectedBall;

        public final DevicePath devicePath;
        public final Device device;
        public final DeviceTemplate deviceTemplate;
        public final DeviceTemplate.Type deviceType;
        public final PinInstance pinInstance;
        public final PinTemplate pinTemplate;
        public final APoint2D location;
        public final Net net;
        public final Net substNet;
        public final String termName;
        public final String allegroPinUse;
        public final String name;
        public final String x;
        public final String y;
        public final String rot;
        public final String netName;
        public final String substNetName;
        public final String padstackName;
        public final String deviceName;
        public final Net packageNet;
        public final String matrixPinName;
        public final String packageNetName;
        
        public ExportPinData( ExportInfo exportData, HierPort hierarchicalPin, Unit unit, HierPort connectedBall, String pinName ) {
            DevicePath startPath = exportData.getExportDevicePath();
            this.hierarchicalPin = hierarchicalPin;
            this.unit = unit;
            // The offset is recomputed for each pin from the export path.
            this.originOffset = BgaDieTxtIO.getOriginOffset( startPath  );
            this.connectedBall = connectedBall;
            this.matrixPinName = pinName;

            devicePath = hierarchicalPin.getPath();
            device = devicePath.getLast();
            deviceTemplate = device.getTemplate();
            deviceType = deviceTemplate.getType();
            pinInstance = hierarchicalPin.getPin();
            pinTemplate = pinInstance.getPinTemplate();

            name = Exporter.determinePinName( pinInstance );
            deviceName = device.getName();
            
            // The pin's use and direction are mapped back to an AllegroPinUse name, e.g. SIGNAL
            // with IN gives IN.
            allegroPinUse = ""+AllegroPinUseMapper.getAllegroPinUseBy(pinTemplate);
            
            Term term = PinLabel.get(pinTemplate).getTerm();
            if (term!=null)
                termName = term.getName();
            else
                termName = "";

            // Pin location on die (locations reported relative to the Die in text files)
            // With scale shrinking, a die's actual substrate is smaller than in original domain.
            // In order to consider this shrink, we need to scale up master's substrate to compute full domain pin positions.
            // After finding the scaled up position we should downgrade it for the export.
            // This calculation is done by 'getSubstrateLocWithShrink' method

            APoint2D pinSubLoc = getSubstrateLocWithShrink(hierarchicalPin, startPath);
            //Subtract off the origin of the exported device if needed
            if (originOffset!=null)
                pinSubLoc = pinSubLoc.sub( originOffset );
            // The location is the pin on the substrate with shrink undone, minus the centre offset
            // when relative-to-centre is on.
            this.location = pinSubLoc; // pin loc on substrate
            // Without a unit the raw internal number is written.
            x = unit==null ? Long.toString(location.getX()) : ""+unit.toUser(location.getX());
            y = unit==null ? Long.toString(location.getY()) : ""+unit.toUser(location.getY());

            rot = FMT_ROTATE.format( hierarchicalPin.getSubstrateRotate()  ); 

            // The static padstack name, when set, replaces every pin's own pad template name.
            padstackName = BgaDieTxtIO.sExportPadstackName!=null ? BgaDieTxtIO.sExportPadstackName : pinInstance.getPadTemplate().getName();


            net = pinTemplate.getNet();
            netName = net==null ? "" : net.getName();
            
            // Get the substrate net, which is the first net up the parent chain to the substrate
            DeviceTemplate exportDevT = startPath.getDeviceTemplate();
            Net substrateNet = NetMap.getNetAt( hierarchicalPin.getNet(), hierarchicalPin.getPath(), exportDevT );
            // A net that resolves to a template other than the exported one is replaced by the
            // exported template's unused net.
            if (substrateNet!=null && substrateNet.getDeviceTemplate()!=exportDevT)
                substrateNet = exportDevT.getNetUnused();
            this.substNet = substrateNet;
            substNetName = substNet==null ? "" : substNet.getName();

            // Package net fields are filled only for die exports and stay empty when no ball was
            // found; for other exports both are null.
            if (exportData.isDie()) {
                Net pkgNet = null;
                String pkgNetName = "";
                if (connectedBall!=null) {
                    // break path walking up at substrate and walking down again along same path
                    DevicePath packagePath = connectedBall.getPath().pathToSubstrate();
                    if (packagePath!=null) {
                        // The net is followed from the pin's path to the template at the head of
                        // the ball's path to its substrate.
                        pkgNet = NetMap.getNetAt( hierarchicalPin.getNet(), (DevicePath)hierarchicalPin.first, packagePath.getFirst().getTemplate());
                        if (pkgNet!=null)
                            pkgNetName = pkgNet.getName();
                    }
                }
                packageNet = pkgNet;
                packageNetName = pkgNetName;
            } else {
                packageNet = null;
                packageNetName = null;
            }
        }

        /**
         * Used in error messages: the pin's path followed by the pin name.
         */
        public String getUserDesc() {
            return String.format("%s pin %s", hierarchicalPin.getPath().toString(), hierarchicalPin.getPin().getName());
        }

        public APoint2D getSubstrateLocWithShrink(HierPort hPort, DevicePath startPath) {
            // The pin's path relative to the export start begins with the substrate element, whose
            // template shrink is read before that element is removed; the rest of the path locates
            // the port.
            DevicePath dp = ((DevicePath)hPort.first).pathToParent(startPath);
            DeviceTemplate substrateTemplate = dp.getFirst().getTemplate();
            double shrinkAmount = substrateTemplate.getShrinkAmount();
            dp.removeFirst();
            if (shrinkAmount == 0.0){
                return hPort.second.getWorldLoc(dp);
            } else {
                java.awt.geom.AffineTransform t = new AffineTransform();
                // Example: shrink 0.25 gives a scale of 1 / 0.75, about 1.333, to undo the shrink.
                t.scale( 1./ (1.-shrinkAmount), 1./ (1.-shrinkAmount) );
                return hPort.second.getWorldLocWithShrink(dp, t);
            }
        }
    }
    

    /**
     * Maps between Allegro pin use values and the Orbit pin, net and term uses, directions and types.
     * @see #getAllegroPinUseBy(PinTemplate)
     * @see PinTemplate#setDirection(com.velvevik.acl.db.std.PinTemplate.Direction)
     * @see PinTemplate#setUse(com.velvevik.acl.db.std.PinTemplate.Use)
     */
    public static class AllegroPinUseMapper {
      
        /**
         * A Pin Use cell must spell one of these exactly.
         */
        public static enum AllegroPinUse {
            UNSPEC, POWER, GROUND, NC, IN, OUT, BI, TRI, OCA, OCL
        }

        public static PinTemplate.Use getOrbitPinUseBy(AllegroPinUse use) {
            // Null, UNSPEC, IN, OUT and BI are plain signals; POWER, GROUND, NC, TRI, OCA and OCL
            // map to the PinTemplate.Use of the same name.
            if (use == null
                || use == AllegroPinUse.UNSPEC
                || use == AllegroPinUse.IN
                || use == AllegroPinUse.OUT
                || use == AllegroPinUse.BI)
                return PinTemplate.Use.SIGNAL;
            return PinTemplate.Use.valueOf(use.name());
        }

        public static PinTemplate.Direction getOrbitPinDirBy(AllegroPinUse use) {
            // IN maps to IN; OUT, TRI, OCA and OCL to OUT; anything else, including BI, POWER and
            // null, to INOUT.
            if (use == AllegroPinUse.IN) 
                return PinTemplate.Direction.IN;
            if (   use == AllegroPinUse.OUT
                || use == AllegroPinUse.TRI
                || use == AllegroPinUse.OCA
                || use == AllegroPinUse.OCL)
                return PinTemplate.Direction.OUT;
            return PinTemplate.Direction.INOUT;
        }
        
        public static Net.Use getOrbitNetUseBy(AllegroPinUse use) {
            // TRI, OCA and OCL become signal nets; other uses take the Net.Use named like the pin
            // use, e.g. POWER stays POWER.
            if (   use == AllegroPinUse.TRI
                || use == AllegroPinUse.OCA
                || use == AllegroPinUse.OCL)
                return Net.Use.SIGNAL;
            return Net.Use.valueOf(getOrbitPinUseBy(use).name());
        }
        
        public static Net.Direction getOrbitNetDirBy(AllegroPinUse use) {
            // The net direction is the Net.Direction named like the pin direction.
            return Net.Direction.valueOf(getOrbitPinDirBy(use).name());
        }

        public static Term.Use getOrbitTermUseBy(AllegroPinUse use) {
            // NC terms count as signals; others follow the net use.
            if (use == AllegroPinUse.NC)
                return Term.Use.SIGNAL;
            return Term.Use.valueOf(getOrbitNetUseBy(use).name());
        }

        public static Term.Type getOrbitTermTypeBy(AllegroPinUse use) {
            // Term types are IN, OUT or INOUT, named like the pin direction.
            return Term.Type.valueOf(getOrbitPinDirBy(use).name());
        }

        public static AllegroPinUse getAllegroPinUseBy(String use) {
            // Blank text means no use; other text must equal a constant name exactly, or valueOf
            // throws IllegalArgumentException.
            if(use.isBlank())
                return null;
            return AllegroPinUse.valueOf(use);
        }

        public static AllegroPinUse getAllegroPinUseBy(PinTemplate pinT) {
            PinTemplate.Use use = pinT.getUse();
            PinTemplate.Direction dir = pinT.getDirection();
            // Reverse mapping for export. Round trip: TRI comes back as TRI and BI as BI, but a
            // blank import use, stored as SIGNAL with INOUT, exports as BI.
            if (   use == PinTemplate.Use.GROUND
                || use == PinTemplate.Use.NC
                || use == PinTemplate.Use.OCA
                || use == PinTemplate.Use.OCL
                || use == PinTemplate.Use.TRI
                || use == PinTemplate.Use.POWER) {
                
                return AllegroPinUse.valueOf(use.name());
            } else if (use == PinTemplate.Use.SIGNAL) {
                if (dir == PinTemplate.Direction.IN) {
                    return AllegroPinUse.IN;
                } else if (dir == PinTemplate.Direction.OUT) {
                    return AllegroPinUse.OUT;
                } else if (dir == PinTemplate.Direction.INOUT) {
                    return AllegroPinUse.BI;
                }
            }
            // Unspecified
            return AllegroPinUse.UNSPEC;
        }
    }
}
