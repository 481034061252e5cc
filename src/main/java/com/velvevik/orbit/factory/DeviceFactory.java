/*
 * Builds synthesized devices in a design database: a DeviceTemplate on a substrate, a placed
 * Device under the design or a chosen parent, and the pad templates and pins that go with it. The
 * instance side works as a builder: callers fill the fields through the setters and then call
 * createDevice. createDevice reads and checks an optional CSV pin file, finds or creates a
 * substrate, sizes a boundary, creates the template and device, and hands one PinData per pin to a
 * CreatePinFactory. The static helpers work on the current database: startPackage and makePackage
 * build package templates, with makePackage also laying out a JEDEC-named ball grid, and
 * addArrayToPackage adds a pitched pad array to an existing device. The preferred-name fields and
 * the per-row field strings are instance state rewritten during each createDevice.
 */
package com.velvevik.orbit.factory;

import com.google.common.collect.Streams;
import com.velvevik.acl.ABoolean;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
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
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.CreatePinFactory;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.export.PortCSVIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.commons.io.input.BOMInputStream;
import org.javatuples.Pair;
import org.w3c.dom.Element;

public class DeviceFactory {
    /**
     * Column names looked up in every CSV row through getItemValue; only the four in
     * PIN_FILE_HEADER must be present for the file to be accepted, and the rest are read when a
     * row is turned into a pin.
     */
    private static final String FIELD_X = "X"; // Name of the header row field for X
    private static final String FIELD_Y = "Y"; // Name of the header row field for Y
    private static final String FIELD_PIN_NAME = "PIN_NAME";
    private static final String FIELD_NET_NAME = "NET_NAME";
    private static final String FIELD_PIN_NUMBER = "PIN_NUMBER";
    private static final String FIELD_PIN_USE = "PIN_USE";
    private static final String FIELD_PIN_DIRECTION = "PIN_DIRECTION";
    private static final String FIELD_PIN_PERSONALITY = "PIN_PERSONALITY";
    private static final String FIELD_PADSTACK = "PADSTACK";
    private static final String FIELD_DIFFPAIR = "DIFFPAIR";
    private static final String FIELD_FIXED = "FIXED";
    /**
     * Read only by the PinData built in createDeviceFromCSVRow, which substitutes defaults when
     * these cells are blank.
     */
    private static final String FIELD_DEVICE_PIN_DEVT = "DEVICE_PIN_TEMPLATE";
    private static final String FIELD_DEVICE_PIN_TERM = "DEVICE_PIN_TERM";
    /**
     * getCsvDoc rejects any file whose header fails validateHeader against these columns; it then
     * returns null, and createDevice goes on as if no rows had been given.
     */
    private static final String[] PIN_FILE_HEADER = {FIELD_X, FIELD_Y, FIELD_PIN_NAME, FIELD_PIN_NUMBER};

    /**
     * Static, so it applies to every factory instance; setPreferredNames reads it to choose
     * between prefixed template names with "_0"-style device suffixes and plain names with
     * "1"-style suffixes.
     */
    public static boolean useOldNamingForDeviceTemplateAndPadTemplate = false;  //default with new naming scheme

    /**
     * The design and unit are resolved once from db here, so later changes to the design's unit
     * are not seen by this factory.
     */
    public static DeviceFactory create(Db db) { return new DeviceFactory(db); }

    /**
     * @return Database containing DeviceTemplates
     */
    protected Db getTemplateDb() {
        // When non-null, getDefaultPad searches this database first, and createDevice builds a new
        // pad template from the source template's bounds instead of reusing that template's own
        // pad.
        return templateDb;
    }

    /**
     * Sets the database from which templates will be sought.
     */
    public void setTemplateDb(Db db) {
        // Must be set before createDevice for the template-database paths to be taken; null by
        // default.
        templateDb = db;
    }

    // PARAMETERS Used for Creating Devices
    protected Db mDb;
    /**
     * Null unless setTemplateDb is called.
     */
    protected Db templateDb;

    protected Design mDesign;
    /**
     * Converts user values from setters and CSV cells to internal longs; when the database has no
     * design, the default distance unit is used instead.
     */
    protected Unit mUnit;

    /**
     * Chooses how mPinFromTemplateName is resolved (a DeviceTemplate when true, a PadTemplate when
     * false) and whether CreatePinFactory builds BUMP or PIN pins.
     */
    protected boolean mInstantiateAsDevices = true;

    protected String mSubstrateName = null;
    /**
     * Internal units. When both are positive getBoundary uses them as given; otherwise getBoundary
     * overwrites them with the computed size, so a later createDevice on the same factory reuses
     * that size.
     */
    protected long mWidth = 0;
    protected long mHeight = 0;
    /**
     * Name of the substrate layer that receives pad shapes; when it is not found on a freshly
     * created substrate, the top layer is used, or the bottom layer for PACKAGE.
     */
    protected String mLayerName = null;
    protected String mPinFilePath = null;
    /**
     * When non-null, pad geometry comes from an existing template of this name rather than from
     * mPadShape and the pin sizes.
     */
    protected String mPinFromTemplateName = null;
    /**
     * Used by the new naming scheme as the pad template name and, when set, by
     * getDevicePinTemplate as the fallback DeviceTemplate name.
     */
    protected String mPinParamPadTName = null;
    protected String mPinParamDevTName = null;
    /**
     * Internal units; createDevice replaces a null with 0 and makes a null mPinSizeB equal to
     * mPinSize, so the pad shape is then symmetric.
     */
    protected Long mPinSize = null;
    protected Long mPinSizeB = null;
    /**
     * Null means every created pin gets rotation 0.
     */
    protected Float mPinRot = null;
    protected PadTemplate.PadShapeStyle mPadShape = PadTemplate.PadShapeStyle.Circle;
    protected HashMap<PadTemplate, DeviceTemplate> mPadtoDevT = new HashMap<>();

    /**
     * When null, createDevice places the new device under mDesign.
     */
    protected DeviceTemplate mParentDevice;

    /**
     * Design.getDesign may return null; in that case mUnit falls back to the default distance
     * unit, but createDevice still needs a design or a parent set through setParentDevice.
     */
    public DeviceFactory(Db db) {
        mDb = db;
        mDesign = Design.getDesign(mDb);
        mUnit=(mDesign!=null)?mDesign.getUnit():Design.getDefaultUnitDist();
    }

    public void setInstantiateAsDevices(boolean flag) {
        mInstantiateAsDevices = flag;
    }

    public boolean getInstantiateAsDevices() {
        return mInstantiateAsDevices;
    }

    public void setSubstrateName(String name) {
        mSubstrateName = name;
    }

    public void setWidth(long w) {
        mWidth = w;
    }

    public void setHeight(long h) {
        mHeight = h;
    }

    public void setLayerName(String name) {
        mLayerName = name;
    }

    public void setPinSize(long size) {
        mPinSize = size;
    }

    public void setPinSizeB(long size) {
        mPinSizeB = size;
    }

    public void setPinRotation(float rot) {
        mPinRot = rot;
    }

    public void setPadShape(PadTemplate.PadShapeStyle shape) {
        mPadShape = shape;
    }

    public void setPinFile(String filePath) {
        mPinFilePath = filePath;
    }

    /**
     * Takes user units, unlike setPinSize(long), which takes internal units; with no unit the
     * value is simply truncated to a long.
     */
    public void setPinSize(double userSize) {
        mPinSize = (mUnit==null)?(long)userSize:mUnit.fromUser(userSize);
    }

    // A DeviceTemplate into which newly created Devices will be placed.
    public void setParentDevice(String deviceTemplateKeyStr) {
        // On a failed lookup the error is logged and any previously set parent stays in effect.
        DeviceTemplate dev = (DeviceTemplate) mDb.getByKeyStr(DeviceTemplate.class, deviceTemplateKeyStr);
        if( dev==null ) {
            ALog.logError( "Cannot find device from '%s'", deviceTemplateKeyStr);
            return;
        }
        mParentDevice = dev;
    }

    public void setDeviceTemplateName(String name){
        setPinFromTemplateName(name);
    }

    public void setPinFromTemplateName(String name) {
        mPinFromTemplateName = name;
    }

    public void setPinParamPadTName(String pinParamPadTName) {
        mPinParamPadTName = pinParamPadTName;
    }

    public void setPinParamDevTName(String pinParamDevTName) {
        mPinParamDevTName = pinParamDevTName;
    }

    /**
     * Builds the name used under the old naming scheme, for example BOARD with "U1" gives
     * "Brd_UserComponent_U1"; CORE and MACRO share the "Macro_UserComponent_" prefix, and any type
     * not listed is logged and raises IllegalArgumentException.
     */
    private String getOldStyleDeviceTemplateName(String name,DeviceTemplate.Type type){
        String templateName;
        switch (type) {
            case BOARD:
                templateName="Brd_UserComponent_" +name;
                break;
            case PACKAGE:
                templateName = "Pkg_UserComponent_" + name;
                break;
            case INTERPOSER:
                templateName="Inter_UserComponent_" +name;
                break;
            case DIE:
                templateName="Die_UserComponent_" +name;
                break;
            case CORE:
            case MACRO:
                templateName="Macro_UserComponent_" +name;
                break;
            case COVER:
                templateName="Cover_UserComponent_" +name;
                break;
            case PACKAGEDDIE:
                templateName="Comp_UserComponent_" +name;
                break;
            case PAD:
                templateName="Pad_" +name;
                break;
            case BUMP:
                templateName="Bump_" +name;
                break;
            case PERSONALITY:
                templateName="Personality_" +name;
                break;
            case GROUP:
                templateName="Group_" +name;
                break;
            default:
                String msg=String.format("Do not support device template type : %s",type.toString());
                ALog.logError(msg);
                throw new IllegalArgumentException(msg);
        }
        return templateName;
    }

    /**
     * Once true, the three-argument createDevice no longer calls setPreferredNames, so the
     * substrate and pad names derived from the first device name stay in use on later calls unless
     * createDevice(name, type) runs again.
     */
    boolean mDoneSetPreferredNames=false;
    String mPreferredSubstrateName;
    String mPreferredDeviceTemplateName;
    BiFunction<String,String,String> mPreferredPadTemplateName;
    int  mPreferredDeviceNameStartIndex;
    String mPreferredDeviceNameMiddle;

    /**
     * Example with name "Chip" and type DIE: the old scheme gives template
     * "Die_UserComponent_Chip", pad templates "PadTemplate_<device name>" and duplicate device
     * names "Chip_0", "Chip_1"; the new scheme gives template "Chip", pad template
     * mPinParamPadTName or the template name, and duplicates "Chip1", "Chip2". Both set the
     * substrate base name "Chip_Substrate".
     */
    private void setPreferredNames(String name, DeviceTemplate.Type type) {
        if( useOldNamingForDeviceTemplateAndPadTemplate ) {
            mPreferredDeviceTemplateName = getOldStyleDeviceTemplateName(name,type);
            mPreferredPadTemplateName = (deviceTemplateName, deviceName) ->"PadTemplate_"+deviceName;
            mPreferredDeviceNameStartIndex=0;
            mPreferredDeviceNameMiddle="_";
        } else {
            mPreferredDeviceTemplateName = name;
            // The lambda reads mPinParamPadTName when it is applied in createDevice, not when it
            // is built here, so a later setPinParamPadTName still takes effect.
            mPreferredPadTemplateName = (deviceTemplateName, deviceName) ->(mPinParamPadTName!=null)?mPinParamPadTName:deviceTemplateName;
            mPreferredDeviceNameStartIndex=1;
            mPreferredDeviceNameMiddle=null;
        }
        // Only a base name; getOrCreateSubstrate makes it unique with Substrate.getUniqueName
        // before creating the substrate.
        mPreferredSubstrateName =name+"_Substrate";
        mDoneSetPreferredNames=true;
    }

    /**
     * Uses the same name for the device and as the base of the template name, and always refreshes
     * the preferred names before delegating.
     */
    public Device createDevice( String name, DeviceTemplate.Type type ) {
        setPreferredNames(name,type);
        String deviceTemplateName=mPreferredDeviceTemplateName;  //use preferred Name{v1}|| older scheme {v0}
        return createDevice(deviceTemplateName, name, type);
    }

    /**
     * Returns null without logging when the path is null or empty; returns null after logging when
     * the file cannot be opened, fails to parse, or has an unexpected header.
     */
    private CSVDocument getCsvDoc(String pinFilePath){
        CSVDocument csvDoc = null;

        // Read Pin File if provided
        if( pinFilePath!=null && !pinFilePath.isEmpty() ) {
            // BOMInputStream wraps the file stream so that a byte order mark at the start does not
            // become part of the first header name.
            BOMInputStream fis = null;
            try {
                // BOMInputStream skips a leading byte order mark
                fis = new BOMInputStream( new FileInputStream(new File(pinFilePath)) );
            } catch( FileNotFoundException e ) {
                ALog.logError(e, "Unable to read '%s'.", pinFilePath);
                return null;
            }

            // The parser is set to split fields on commas before parsing.
            CSVDOMParser parser = new CSVDOMParser(true, null);

            parser.setDataSepExpression(",");
            try {
                csvDoc = parser.parse(fis);
                // The path is stored on the document so that later warnings and the template's
                // source file can refer to it.
                csvDoc.setPath(pinFilePath);
            } catch( CSVDOMParser.CSVDOMException e ) {
                ALog.logError(e, "Error parsing input file '%s'.", pinFilePath);
                return null;
            }

            // validateHeader is asked of the parser after the parse, so the header is checked
            // against the columns read from this file.
            if( parser.validateHeader(PIN_FILE_HEADER) != true ) {
                ALog.logError("Unexpected header in input file %s.", pinFilePath);
                ALog.logError("Header should be %s", Arrays.toString(PIN_FILE_HEADER));
                return null;
            }
        }  //end of if(pinfile)

        return csvDoc;
    }

    // XY bounding box of the pin locations; null if a row has invalid coordinates
    private ARect getPinBoundBox(CSVDocument csvDoc){
        // The box grows through expand with each pin point; when there is no document, or no row
        // has coordinates, it is returned in the state createAFaultyRect gave it.
        ARect box = ARect.createAFaultyRect();
        if( csvDoc != null ) {
            int line = 0;
            // XY-bbox of the pin components
            long x,y;
            // Rows are indexed from 0; the warnings report index plus one as the line.
            for( line=0; line<csvDoc.getItemCount(); line++ ) {
                String sx = csvDoc.getItemValue(line, FIELD_X);
                String sy = csvDoc.getItemValue(line, FIELD_Y);

                // Only rows with both X and Y empty are skipped; if just one is empty,
                // parseDouble("") throws, the warning is shown and null is returned, which makes
                // createDevice return null.
                if( sx.isEmpty()!=true || sy.isEmpty()!=true ) {
                    try {
                        // CSV coordinates are user values converted to internal units, matching
                        // the values the PinData getters return later.
                        x = mUnit.fromUser(Double.parseDouble(sx));
                        y=mUnit.fromUser(Double.parseDouble(sy));
                        box.expand(new APoint2D(x, y));
                    } catch( NumberFormatException e ) {
                        // something wrong between expected X and Y field
                        logAndShowWarningForMissingXY(e, csvDoc.getPath(), line + 1);
                        // null signals bad coordinates to createDevice, which stops without
                        // creating anything.
                        return null;
                    }
                }
            }
        } //end CSVdoc!=null

        return box;
    }

    /**
     * Logs and also shows a warning dialog; callers decide whether to stop or go on with a default
     * value.
     */
    private void logAndShowWarningForMissingXY(NumberFormatException e, String pinFilePath, int line) {
        String msg=String.format("Invalid string format : %s on line %d %n",e.getMessage(),line);
        msg+=String.format("Expect fileds of 'x' and 'y' from file '%s'",pinFilePath);
        OrbitApp.logAndDisplayWarningDialog(msg,"Invalid CSV Row. Skip.");
    }

    /**
     * Used by getPinNum when a row has an empty PIN_NUMBER cell.
     */
    private void logAndShowWarningForMissingField(String field, String pinFilePath, int line) {
        String msg=String.format("Missing field: %s on line %d %n",field,line);
        msg+=String.format("In file '%s'",pinFilePath);
        OrbitApp.logAndDisplayWarningDialog(msg,"Invalid CSV File Content");
    }

    /**
     * Returns the substrate together with whether it was created here; the named lookup runs only
     * for a non-empty mSubstrateName, and when it fails a new substrate is made from
     * mPreferredSubstrateName, so setPreferredNames must already have run.
     */
    private Pair<Substrate,Boolean> getOrCreateSubstrate(DeviceTemplate.Type type){
        // find substrate if Provided
        boolean substrateCreated = false;
        Substrate s = null;
        // A name that matches no substrate is not an error: a new substrate is created instead.
        if( mSubstrateName!=null && mSubstrateName.isEmpty()==false ) {
            s = Substrate.getSubstrate(mDb, mSubstrateName);
        }

        // If Substrate not specified, create one
        if( s==null ) {
            // mSubstrateName is overwritten with the new unique name, so a later createDevice on
            // this factory finds and reuses this substrate instead of creating another.
            substrateCreated = true;
            mSubstrateName = Substrate.getUniqueName( mDb, mPreferredSubstrateName);
            s=Substrate.create(mDb,mSubstrateName);
            // Default layers are created right away so that createDevice can pick a top or bottom
            // layer when mLayerName is not on the new substrate.
            createDefaultLayers(type, s, mDb, mUnit);
            s.setSourceType(DeviceTemplate.SourceType.USER);
        }
        return new Pair(s,substrateCreated);
    }

    /**
     * Returns the template boundary in internal units; explicit width and height win, otherwise it
     * is taken from a source template or from the pin shapes, with a 5 by 5 user-unit fallback.
     */
    private ARect getBoundary(DeviceTemplate devTmplt,AGeom padGeom,PadTemplate defaultPadT,
                              boolean pinInfoFromTemplate,CSVDocument csvDoc,ARect pinBoundBox,
                              DeviceTemplate.Type type,Substrate s) {
        // Fallback used when no branch below replaces it, for example in pad-template mode with a
        // template database set, where no boundary source is tried.
        ARect r = new ARect(0, 0, mUnit.fromUser(5.0), mUnit.fromUser(5.0));

        // Define Boundary as specified
        if( mWidth > 0 && mHeight > 0 ) {
            // With explicit size, the lower-left corner sits at the origin only when the pins have
            // no negative coordinates and the type is not PACKAGE or INTERPOSER; otherwise the
            // rectangle is centered, so width 101 and height 50 give (-50,-25) to (51,25).
            if( (pinBoundBox.left()>=0 && pinBoundBox.bottom()>=0 )
                    && (type != DeviceTemplate.Type.PACKAGE && type != DeviceTemplate.Type.INTERPOSER) ) {
                r = new ARect(0, 0, mWidth, mHeight);
            } else {
                // centered on the origin
                r = new ARect(-mWidth / 2, -mHeight / 2, mWidth - mWidth / 2, mHeight - mHeight / 2);
            }
        } else {
            // Compute boundary from the template or the pins
            if( devTmplt != null ) {
                // The order decides the source: a device-template source gives its bounds; a
                // pad-template source without pad geometry places that pad's shape at each CSV
                // pin; with no template name the shapes come from PADSTACK or mPadShape.
                ARect baseBounds=devTmplt.getBounds(true).getBounds();
                r=baseBounds;
            }else if( padGeom ==null && defaultPadT!=null && defaultPadT.getBB(null)!=null ){
                // Passing defaultPadT makes every row use that pad's bounds and ignore the
                // PADSTACK column.
                r=computeBoundByCsv(csvDoc,s,defaultPadT);
            }else if( pinInfoFromTemplate!=true && mPadShape!=null ){  //needs calculation
                // A null pad template makes computeBoundByCsv choose a shape per row from PADSTACK
                // or mPadShape.
                r=computeBoundByCsv(csvDoc,s,null);
            }
            // Create a default 5um*5um pseudo boundary if there is no area
            if( !r.hasArea()) {
                // Covers an empty CSV, a CSV whose coordinates failed to parse, or a source
                // template with zero-size bounds.
                r.setWidth(mUnit.fromUser(5.0));
                r.setHeight(mUnit.fromUser(5.0));
            }

            // remember the width and height
            mWidth = r.width();
            // Saving the result makes later calls on this factory take the explicit-size branch
            // above.
            mHeight = r.height();
        }
        return r;
    }

    /**
     * Returns the union of each pin's shape bounds moved to the pin location; for example shape
     * bounds (-5,-5,5,5) at pin (100,200) contribute (95,195,105,205).
     */
    private ARect computeBoundByCsv(CSVDocument csvDoc,Substrate s,PadTemplate defaultPadT){
        if (csvDoc==null) return new ARect();
        ARect bound = null;

        for (int line = 0; line < csvDoc.getItemCount(); line++) {
            String pad = csvDoc.getItemValue(line, FIELD_PADSTACK);
            String sx = csvDoc.getItemValue(line, FIELD_X);
            String sy = csvDoc.getItemValue(line, FIELD_Y);

            long x, y;
            try {
                x = mUnit.fromUser(Double.parseDouble(sx));
                y = mUnit.fromUser(Double.parseDouble(sy));
            } catch (NumberFormatException e) {
                // exception missing field here
                logAndShowWarningForMissingXY(e, csvDoc.getPath(), line + 1);
                // One bad coordinate makes the whole result an empty rectangle, which getBoundary
                // then turns into the 5 by 5 fallback.
                return new ARect();  //return empty Rect
            }

            AGeom placeShape=null;
            // A given default pad overrides the PADSTACK column for every row.
            if (defaultPadT!=null){
                placeShape=defaultPadT.getBounds(null);
            }else {
                if (pad.isBlank()) {
                    placeShape = PadTemplate.PadShapeStyle.createShape(mPadShape, new Object[]{mPinSize, mPinSizeB});
                } else {
                    // Use the shape of the named pad if it exists
                    PadTemplate padT = PadTemplate.get(mDb, s, pad);
                    // A named pad that is not yet on the substrate is measured with the mPadShape
                    // shape, the same shape getPadTemplate later gives to the pad it creates under
                    // that name.
                    if (padT != null) {
                        placeShape = padT.getBounds(null);
                    } else {
                        placeShape = PadTemplate.PadShapeStyle.createShape(mPadShape, new Object[]{mPinSize, mPinSizeB});
                    }
                }
            }
            // Without a shape the pin still counts as a zero-size rectangle at its location.
            ARect placeBound=new ARect(x,y,x,y);
            if (placeShape!=null) {
                placeBound = placeShape.getBounds();
                // place the shape on the pin location
                placeBound.moveBy(x,y);
            }
            // The first row's rectangle becomes the accumulator itself and is grown in place by
            // expand for every later row.
            if(bound ==null){
                bound =placeBound;
            } else {
                bound.expand(placeBound);  //consume the bigger
            }
        }

        return (bound==null)? new ARect():bound;
    }

    /**
     * Looks for the pad named by mPinFromTemplateName on s, in the template database when one is
     * set, else in mDb; then it tries every substrate of mDb in turn and stops at the first match.
     */
    private PadTemplate getDefaultPad(Substrate s){
        // Make a single PadTemplate for placement at the location of each pin.
        PadTemplate defFromPadT = null;

        // check this substrate for template
        if(getTemplateDb()!=null){
            // Only substrate s is searched in the template database; the wider search below uses
            // mDb alone.
            defFromPadT=PadTemplate.get(getTemplateDb(),s,mPinFromTemplateName);
        }else {
            defFromPadT = PadTemplate.get(mDb, s, mPinFromTemplateName);
        }

        // check other Substrates for this template
        if( defFromPadT==null ) {
            for( Substrate tryS : mDb.getObjects(Substrate.class) ) {
                defFromPadT = PadTemplate.get(mDb, tryS, mPinFromTemplateName);
                if( defFromPadT!=null ) break;
            }
        }

        if( defFromPadT==null ) {
            return null; // reported by the caller
        } else if( defFromPadT.getSubstrate()!=s ) {
            // copy the pad template to new Substrate
            ALog.flogWarn("Copy Pad '%s' from '%s' to '%s'", this.mPinFromTemplateName, defFromPadT.getSubstrate(), s);
            // A pad found on another substrate is copied onto s and the copy is returned, so the
            // pins reference a pad on their own substrate.
            defFromPadT = defFromPadT.copyToSubstrate(s);
        }
        return defFromPadT;
    }

    /**
     * Builds the template and device, then the pads and pins; returns null when coordinates are
     * bad, a named source template is missing, or the source has no geometry. Returns after the
     * template and device are created leave those objects in the database.
     */
    public Device createDevice( String deviceTempltName, String deviceName, DeviceTemplate.Type type ) {
        if(!mDoneSetPreferredNames){
            setPreferredNames(deviceName,type);
        }
        // Read Pin File and get Bbox if provided
        CSVDocument csvDoc = getCsvDoc(mPinFilePath);
        // null here means a coordinate failed to parse, and the warning has already been shown.
        ARect pinBoundBox = getPinBoundBox(csvDoc);  //create BoundingBox based on Pin Locations
        if (pinBoundBox==null) return null;  //already reported

        // Default pin sizes are fixed here because the boundary and pad shape code below pass
        // mPinSize and mPinSizeB to createShape.
        if( mPinSize == null ) {
            mPinSize = Long.valueOf(0);
        }
        if( mPinSizeB == null ) {
            mPinSizeB = mPinSize;
        }
        // find substrate if provided, otherwise create one
        Pair<Substrate,Boolean> subsInfo=getOrCreateSubstrate(type);
        // The created flag controls both the layer fallback below and the "PseudoCopyOf_" pad copy
        // made later.
        boolean substrateCreated=subsInfo.getValue1();
        Substrate s=subsInfo.getValue0();

        Layer l = null;
        l = s.getLayer(mLayerName);
        // Only a newly created substrate gets a fallback layer; PACKAGE uses the bottom layer and
        // every other type the top layer.
        if( substrateCreated && l==null ) {
            l = (type.equals(DeviceTemplate.Type.PACKAGE))?
                    s.getBottomLayer():s.getTopLayer();
        }

        // Template mode: pin pad geometry comes from mPinFromTemplateName instead of mPadShape.
        boolean pinInfoFromTemplate=mPinFromTemplateName!=null;
        AGeom padGeom= null;
        PadTemplate defFromPadT = null;
        DeviceTemplate defFromDevT=null;
        if(pinInfoFromTemplate) {
            // In device-template mode the source template is looked up on substrate s only.
            if( mInstantiateAsDevices ) {
                defFromDevT = DeviceTemplate.getDeviceTemplate(s,mPinFromTemplateName);
                if( defFromDevT==null ) {
                    ALog.logError("There is no DeviceTemplate named '%s'.", mPinFromTemplateName);
                    return null;
                }
                // With a template database, a pad template named like the new device template is
                // created on s, and the source template's bounds become its shape on layer l.
                if(getTemplateDb()!=null){
                    padGeom =defFromDevT.getBounds(true);
                    defFromPadT=PadTemplate.create(mDb,s,deviceTempltName);
                    LayerShape.create(mDb,l,defFromPadT,padGeom);
                }
            }else {
                // In pad-template mode a missing pad stops creation before any template or device
                // exists.
                defFromPadT=getDefaultPad(s);
                if(defFromPadT==null){
                    ALog.flogError("There is no PadTemplate named '%s' in any substrate",mPinFromTemplateName);
                    return null;
                }
            }
        }//end Template

        // In device-template mode the source template's bounds become the new template's boundary.
        ARect r=getBoundary(defFromDevT,padGeom,defFromPadT,pinInfoFromTemplate,csvDoc,pinBoundBox,type,s);
        // Add Device Template
        DeviceTemplate devT = DeviceTemplate.create(s,deviceTempltName,true);
        devT.setBounds(r);  //significant to Device Placement
        devT.setIsSynthesized(true);
        devT.setType(type);

        // A loaded CSV marks the template as spreadsheet-sourced and records the file path and its
        // last-modified time; any other case is marked as user-created.
        if( csvDoc !=null && csvDoc.getPath()!=null){
            devT.setSourceType(DeviceTemplate.SourceType.SPREADSHEET);
            devT.setSourceFile(csvDoc.getPath());
            File file = new File(csvDoc.getPath());
            devT.setSourceFileModifiedTime(file.lastModified());
        } else {
            devT.setSourceType(DeviceTemplate.SourceType.USER);
        }

        // Add Device to Design by default or to the provided parent DeviceTemplate
        DeviceTemplate parentDevice=(mParentDevice==null)?mDesign:mParentDevice;

        // Insure unique name
        deviceName=insureUniqueDeviceName(parentDevice,deviceName,mPreferredDeviceNameStartIndex,mPreferredDeviceNameMiddle);

        // The parent is mParentDevice when set and the design otherwise, and the name has already
        // been made unique under that parent using the preferred suffix style.
        Device device = Device.create(deviceName, devT, parentDevice);

        // The device starts at the origin on the top side; moveToClearArea runs only at the end of
        // the pin branch, so a pinless device stays at the origin.
        device.setLoc(new APoint2D(0, 0));
        device.setIsPlaced(true);
        device.placeOnTopSide();
        device.setSynthesized(true);

        // Without a pin file only BUMP devices get pins
        if( type != DeviceTemplate.Type.BUMP && mPinFilePath == null ) {
            // A pin file path that failed to load still counts as provided here, and the device
            // then gets the single "PAD" pin that is used when there is no CSV.
            return device;
        }

        // Create Pad and Pins
        {
            APair<LayerShape,Double> result=null;
            PadTemplate largestGeoPad=null;
            // The pad used by every pin comes from the source template's pins, from the named pad
            // template, or from a new pad built from mPadShape.
            if( pinInfoFromTemplate ){

                if( mInstantiateAsDevices ) {
                    if(defFromDevT==null){
                        return null;
                    }
                    // findLast keeps the pad of the last pin in iteration order whose pad has any
                    // geometry; it is not chosen by size.
                    Stream<PadTemplate> geoms=defFromDevT.getPins().stream().map(PinTemplate::getPadTemplate).filter(Objects::nonNull).filter(p->p.getLargestGeom(null)!=null);
                    largestGeoPad = Streams.findLast(geoms).orElse(null);
                    if (largestGeoPad==null){
                        ALog.logError("There is no geometry on DeviceTemplate '%s'.",defFromDevT);
                        return null;
                    }
                    result=largestGeoPad.getLargestGeom(null);
                    // Without a template database, the source template's own pad is reused; with
                    // one, the pad built from the source bounds earlier is kept.
                    if(getTemplateDb()==null){
                        defFromPadT=largestGeoPad;
                    }
                }else {
                    if(defFromPadT==null){
                        return null;
                    }
                    result = defFromPadT.getLargestGeom(null);
                }
                if( result==null ){
                    ALog.logError("There is no geometry on PadTemplate '%s'.", mPinFromTemplateName);
                    return null;
                }
                // On a new substrate the largest geometry is copied into a new
                // "PseudoCopyOf_<name>" pad on layer l, and that pad replaces the one chosen
                // above.
                if( substrateCreated ) {
                    String padTname = "PseudoCopyOf_" + mPinFromTemplateName;
                    defFromPadT = PadTemplate.create(mDb, s, padTname);
                    LayerShape.create(mDb, l, defFromPadT, result.first.getGeom());

                }
            }else {
                // The pad name comes from the naming scheme, for example "PadTemplate_U1" under
                // the old scheme for device "U1".
                String padTname=mPreferredPadTemplateName.apply(deviceTempltName,deviceName);
                defFromPadT = PadTemplate.create(mDb, s, padTname);
                padGeom = PadTemplate.PadShapeStyle.createShape(mPadShape, new Object[]{mPinSize, mPinSizeB});
                // Geometry on Pad
                LayerShape.create(mDb, l, defFromPadT, padGeom);
            }

            // Create the pins with pin number and name
            CreatePinFactory pinF =new CreatePinFactory();
            // Device-template mode builds BUMP pins; every other case builds plain PIN pins.
            if( mInstantiateAsDevices ) {
                pinF.setType(CreatePinFactory.Type.BUMP);
            } else {
                pinF.setType(CreatePinFactory.Type.PIN);
            }

            // A path whose file failed to load also reaches this branch, because csvDoc is null.
            if( csvDoc==null ) {  // only one pin is created if there is no csv file
                createDeviceWithOnePin(defFromPadT, device, pinF);
            } else {
                createDeviceWithCSV(csvDoc, defFromPadT, device, l, pinF);
            }
            // The PinData objects added above read their values from the CSV each time a getter is
            // called, not when they were added.
            pinF.createPins(); // Make the DeviceTemplate

            // Remove the PadTemplate if no pin uses it
            if( defFromPadT.getPortTemplates().hasNext() != true ) {
                // The shared pad is deleted when no port template uses it, for example when every
                // CSV row names its own PADSTACK.
                defFromPadT.deleteFromDb();
            }

            // Called after pins exist, so their geometry is part of the device being moved.
            device.moveToClearArea();
        }

        return device;
    }

    /**
     * Adds one pin named "PAD" at the template origin, with signal use and in-out direction on the
     * given pad; the same string serves as pin number, term name and net name.
     */
    private void createDeviceWithOnePin(PadTemplate defaultPadT, Device parent, CreatePinFactory pinF){
        String pinName = "PAD";
        pinF.addPin(new CreatePinFactory.PinData() {

            @Override
            public Net.Use getNetUse() {
                return Net.Use.SIGNAL;
            }

            @Override
            public Net.Direction getNetDir() {
                return Net.Direction.INOUT;
            }

            @Override
            public Term.Use getTermUse() {
                return Term.Use.SIGNAL;
            }

            @Override
            public Term.Type getTermType() {
                return Term.Type.INOUT;
            }

            @Override
            public PinTemplate.Use getPinUse() {
                return PinTemplate.Use.SIGNAL;
            }

            @Override
            public PinTemplate.Direction getPinDir() {
                return PinTemplate.Direction.INOUT;
            }

            @Override
            public Device getDev() {
                return parent;
            }

            @Override
            public DeviceTemplate getDevT() {
                return parent.getTemplate();
            }

            @Override
            public Db getDb() {
                return mDb;
            }

            @Override
            public Unit getUnit() {
                // Reads the unit from the database at call time rather than using the mUnit field
                // held by this factory.
                return Design.getUnit(mDb);
            }

            @Override
            public String getPinNum() {
                return pinName;
            }

            @Override
            public String getTermName() {
                return pinName;
            }

            @Override
            public String getNetName() {
                return pinName;
            }

            @Override
            public String getPinPersonality() {
                return null;
            }

            @Override
            public String getPadTemplate() {
                return defaultPadT.getName();
            }

            @Override
            public String getDiffPair() {
                return null;
            }

            @Override
            public boolean getFixed() {
                return false;
            }

            @Override
            public long getX() {
                return 0;
            }

            @Override
            public long getY() {
                return 0;
            }

            @Override
            public float getRotate() {
                // Rotation uses mPinRot when set and 0 otherwise, the same rule
                // createDeviceWithCSV applies to every row.
                return (float) (mPinRot==null?0.0:mPinRot);
            }

            @Override
            public String getDevicePinTemplate() {
                return null;
            }

            @Override
            public String getDevicePinTerm() {
                return null;
            }

        });
    }

    /**
     * Stores the despaced cells of one row in the field* strings, overwriting the previous row,
     * and returns false only when X, Y, PIN_NAME, PIN_NUMBER, PADSTACK and DIFFPAIR are all empty.
     */
    private boolean readRow(CSVDocument csvDoc,int rowIndex){
        fieldX =AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_X));
        fieldY = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_Y));
        fieldPinName = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_PIN_NAME));
        fieldPinUse = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_PIN_USE));
        fieldPinDirection = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_PIN_DIRECTION));
        fieldNetName = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_NET_NAME));
        fieldPinNumber = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_PIN_NUMBER));
        fieldPadStack = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_PADSTACK));
        fieldDiffPair = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_DIFFPAIR));
        fieldFixed = AUtil.deSpace(csvDoc.getItemValue(rowIndex, FIELD_FIXED));
        boolean valid=true;

        // PIN_USE, PIN_DIRECTION, NET_NAME and FIXED are not checked, so a row holding only a net
        // name is skipped.
        if(!fieldX.isEmpty() || !fieldY.isEmpty() || !fieldPinName.isEmpty()
                || !fieldPinNumber.isEmpty() || !fieldPadStack.isEmpty() || !fieldDiffPair.isEmpty()) {
            // row has content
        }else {
            // Skip the empty row
            valid=false;
        }
        return valid;
    }
    /**
     * Written by readRow for the current row; the PinData getters read the CSV cells directly
     * rather than these fields.
     */
    String fieldX;
    String fieldY;
    String fieldPinName;
    String fieldPinUse;
    String fieldPinDirection;
    String fieldNetName;
    String fieldPinNumber;
    String fieldPadStack;
    String fieldDiffPair;
    String fieldFixed;

    /**
     * Adds a pin whose PinData reads this row's cells on every getter call, so values are not
     * despaced and any PadTemplate a getter creates appears only when that getter is called.
     */
    private void createDeviceFromCSVRow(CSVDocument csvDoc, int rowIndex, PadTemplate defaultPadT,
                                        Device parent,float rotation,DeviceTemplate parentDevT,Layer l,CreatePinFactory pinF){
        pinF.addPin(new CreatePinFactory.PinData() {

            @Override
            public Net.Use getNetUse() {
                // The raw PIN_USE and PIN_DIRECTION cells are mapped by PortCSVIn into the net,
                // term and pin enums.
                return PortCSVIn.getNetUseBy(csvDoc.getItemValue(rowIndex, FIELD_PIN_USE));
            }

            @Override
            public Net.Direction getNetDir() {
                return PortCSVIn.getNetDirBy(csvDoc.getItemValue(rowIndex, FIELD_PIN_DIRECTION));
            }

            @Override
            public Term.Use getTermUse() {
                return PortCSVIn.getTermUseBy(csvDoc.getItemValue(rowIndex, FIELD_PIN_USE));
            }

            @Override
            public Term.Type getTermType() {
                return PortCSVIn.getTermTypeBy(csvDoc.getItemValue(rowIndex, FIELD_PIN_DIRECTION));
            }

            @Override
            public PinTemplate.Use getPinUse() {
                return PortCSVIn.getPinUseBy(csvDoc.getItemValue(rowIndex, FIELD_PIN_USE));
            }

            @Override
            public PinTemplate.Direction getPinDir() {
                return PortCSVIn.getPinDirBy(csvDoc.getItemValue(rowIndex, FIELD_PIN_DIRECTION));
            }

            @Override
            public Device getDev() {
                return parent;
            }

            @Override
            public DeviceTemplate getDevT() {
                return parentDevT;
            }

            @Override
            public Db getDb() {
                return mDb;
            }

            @Override
            public Unit getUnit() {
                return mUnit;
            }

            @Override
            public String getPinNum() {
                // PIN_NUMBER is required; an empty cell shows a warning and yields a null pin
                // number.
                String pinNum=csvDoc.getItemValue(rowIndex, FIELD_PIN_NUMBER); //required
                if(pinNum.isEmpty()){
                    logAndShowWarningForMissingField("PIN_NUMBER", csvDoc.getPath(), rowIndex + 1);
                    return null;
                }
                return pinNum;
            }

            @Override
            public String getTermName() {
                return csvDoc.getItemValue(rowIndex, FIELD_PIN_NAME);
            }

            @Override
            public String getNetName() {
                // An empty NET_NAME falls back to PIN_NAME, so a row with PIN_NAME "VDD" and no
                // net name joins net "VDD".
                return csvDoc.getItemValue(rowIndex, FIELD_NET_NAME).isEmpty()?
                        csvDoc.getItemValue(rowIndex, FIELD_PIN_NAME):csvDoc.getItemValue(rowIndex, FIELD_NET_NAME);
            }

            @Override
            public String getPinPersonality() {
                return csvDoc.getItemValue(rowIndex, FIELD_PIN_PERSONALITY);
            }

            @Override
            public String getPadTemplate() {
                // Use the provided PadTemplate when available, otherwise use default
                if(!csvDoc.getItemValue(rowIndex, FIELD_PADSTACK).isBlank()) {
                    // A PADSTACK name not yet on the template's substrate is created with the
                    // current mPadShape and sizes on layer l; later rows naming it find it through
                    // PadTemplate.get.
                    PadTemplate pt = PadTemplate.get(getDb(), getDevT().getSubstrate(), csvDoc.getItemValue(rowIndex, FIELD_PADSTACK));
                    if( pt==null ) {
                        // Just build a PadTemplate using the current pin dimensions
                        pt = PadTemplate.create(getDb(), getDevT().getSubstrate(), csvDoc.getItemValue(rowIndex, FIELD_PADSTACK));
                        LayerShape.create(getDb(), l, pt,
                                PadTemplate.PadShapeStyle.createShape(mPadShape,new Object[]{mPinSize,mPinSizeB}));
                    }
                    return pt.getName();
                }else {
                    return defaultPadT.getName();
                }
            }

            @Override
            public boolean getFixed() {
                // The FIXED cell is parsed by ABoolean.fromString.
                return ABoolean.fromString(csvDoc.getItemValue(rowIndex, FIELD_FIXED));
            }

            @Override
            public long getX() {
                // A bad coordinate shows a warning and yields 0 rather than skipping the pin; for
                // example a row with a PIN_NAME but empty X and Y passes readRow and lands at 0.
                long x = 0;
                try {
                    x = mUnit.fromUser(Double.parseDouble(csvDoc.getItemValue(rowIndex, FIELD_X)));
                } catch (NumberFormatException e) {
                    logAndShowWarningForMissingXY(e, csvDoc.getPath(), rowIndex + 1);
                }
                return x;
            }

            @Override
            public long getY() {
                long y = 0;
                try {
                    y = mUnit.fromUser(Double.parseDouble(csvDoc.getItemValue(rowIndex, FIELD_Y)));
                } catch (NumberFormatException e) {
                    logAndShowWarningForMissingXY(e, csvDoc.getPath(), rowIndex + 1);
                }
                return y;
            }

            @Override
            public float getRotate() {
                return rotation;
            }

            @Override
            public String getDiffPair(){
                return csvDoc.getItemValue(rowIndex, FIELD_DIFFPAIR);
            }

            @Override
            public String getDevicePinTemplate() {
                // A blank DEVICE_PIN_TEMPLATE falls back to the PADSTACK pad's name (which may
                // create that pad), then to mPinParamDevTName, then to "Bump".
                if( csvDoc.getItemValue(rowIndex, FIELD_DEVICE_PIN_DEVT)==null||csvDoc.getItemValue(rowIndex, FIELD_DEVICE_PIN_DEVT).isBlank() ){
                    if(!csvDoc.getItemValue(rowIndex, FIELD_PADSTACK).isBlank()) {
                        return getPadTemplate();
                    }else{
                        return (mPinParamDevTName!=null)?mPinParamDevTName:"Bump";  //"Bump" is the default DeviceTemplate name
                    }
                }
                return csvDoc.getItemValue(rowIndex, FIELD_DEVICE_PIN_DEVT);
            }

            @Override
            public String getDevicePinTerm() {
                // A blank DEVICE_PIN_TERM defaults to the term name "pin".
                if( csvDoc.getItemValue(rowIndex, FIELD_DEVICE_PIN_TERM)==null||csvDoc.getItemValue(rowIndex, FIELD_DEVICE_PIN_TERM).isBlank() ){
                    return "pin";
                }
                return csvDoc.getItemValue(rowIndex, FIELD_DEVICE_PIN_TERM);
            }

        });
    }

    /**
     * Adds one pin per non-empty row, all with the same rotation; an exception stops the remaining
     * rows and is logged, and pins added before it stay queued.
     */
    private void createDeviceWithCSV(CSVDocument csvDoc, PadTemplate defaultPadT, Device parent, Layer l,CreatePinFactory pinF){
        float rotation = (float) (mPinRot==null?0.0:mPinRot);
        DeviceTemplate parentDevT = parent.getTemplate();
        // Add one pin per non-empty row
        try {
            for (int row = 0; row < csvDoc.getItemCount(); row++) {
                if( readRow(csvDoc, row) != true ) {
                    // The logged row number is the 0-based index, one less than the line used in
                    // the warning dialogs.
                    ALog.flogInfo("Skip line %d", row);
                    continue;
                }

                createDeviceFromCSVRow(csvDoc,row,defaultPadT,parent,rotation,parentDevT,l,pinF);
            }
        } catch(Exception e) {
            ALog.logError(e, "Exception:'%s' when reading '%s'.", e.getMessage(), csvDoc.getPath());
        }
    }

    /**
     * typeName must match a DeviceTemplate.Type constant exactly, or valueOf throws
     * IllegalArgumentException.
     */
    static public Layer createDefaultLayers(String typeName, String substrateName, Db db) {
        Unit unit=Design.getUnit(db);
        return createDefaultLayers(DeviceTemplate.Type.valueOf(typeName), Substrate.getSubstrate(db, substrateName), db, unit);
    }

    /**
     * Returns the configured layer description for the given name from
     * Substrate.getDefaultLayerConfig.
     */
    @Deprecated
    static public Element getDefaultConfigData(String name) {
        return  Substrate.getDefaultLayerConfig(name);
    }

    /**
     * Without a layer configuration, creates signal layers "Top" (index 1) and "Bottom" (index 0),
     * 150 user units each, and a 300 µm height; with one, creates one signal layer per Layer
     * element, indexed from 0 in document order. Returns the bottom layer for PACKAGE and the top
     * layer otherwise.
     */
    @Deprecated
    static public Layer createDefaultLayers(DeviceTemplate.Type type, Substrate s, Db db, Unit unit) {
        Layer l = null;

        s.setSourceType(DeviceTemplate.SourceType.USER);
        Element e=Substrate.getDefaultLayerConfig(type.name());
        // The configuration is looked up by the type's enum name, for example "DIE".
        if( e == null ) {
            // two signal layers and the substrate height
            Layer.create(s, "Top", 1, unit.fromUser(150.0), Layer.LayerType.Signal);
            Layer.create(s, "Bottom", 0, unit.fromUser(150.0), Layer.LayerType.Signal);
            s.setHeight(Design.micronToInternal(db, 300.0));
        } else {
            // Create the layers as described by the configuration file
            int i = 0;
            // Each layer is 50 user units thick; the substrate height is set separately below in
            // microns.
            for( Element el : AXDomUtil.getChildElems(e, "Layer") ) {
                String lName = el.getAttribute("name");
                Layer.create(s, lName, i++, unit.fromUser(50.0), Layer.LayerType.Signal);
            }

            // Every branch of the switch sets 50 µm per layer, so four configured layers give a
            // 200 µm height.
            long aLayerThickness=50;  //this argument unit is micron
            switch(type){
                case DIE:
                    aLayerThickness=50;
                    break;
                case PACKAGE:
                    aLayerThickness=50;
                    break;
                default:
                    aLayerThickness=50;
                    break;
            }
            s.setHeight(Design.micronToInternal(db, i*aLayerThickness));  //no grading by default
        }

        l = s.getTopLayer();
        if( type.equals(DeviceTemplate.Type.PACKAGE) ) {
            l = s.getBottomLayer();
        }
        return l;
    }

    /**
     * Tries the name first and then appends counters from startIndex until devT has no child of
     * that name; for example "U1" with start 0 and middle "_" gives "U1_0", then "U1_1".
     */
    private String insureUniqueDeviceName(DeviceTemplate devT,String name,int startIndex,String middle) {
        String deviceName=name;
        int i=startIndex;
        while( devT.getChild(deviceName)!=null ) {
            deviceName = (middle!=null && !middle.isEmpty())?String.format("%s%s%d",name,middle,i):String.format("%s%d",name,i);
            i++;
        }
        return deviceName;
    }

    /**
     * User-unit counterpart of setPinSizeB(long); with no unit the value is just truncated to a
     * long.
     */
    public void setPinSizeB(double userSize) {
        mPinSizeB = (mUnit==null)?(long)userSize:mUnit.fromUser(userSize);
    }

    /**
     * Works on the database from OrbitIO.getCurDb rather than a factory instance: makes a uniquely
     * named substrate 200 µm high with either three default layers or the configured "package"
     * layers, then delegates the template and device creation.
     */
    static public Device startPackage(String baseTemplateName, String baseInstanceName, long w, long h) {
        //Create new Package DeviceTemplate with name starting with baseTemplateName
        Db db = OrbitIO.getCurDb();
        Design currentDesign = Design.getDesign(db);
        Unit unit=currentDesign.getUnit();

        String substrateName = Substrate.getUniqueName(db,baseTemplateName + "_Substrate");
        Substrate s = Substrate.create(db, substrateName);
        s.setSourceType(DeviceTemplate.SourceType.USER);
        s.setHeight(Design.micronToInternal(db, 200.0));

        Layer lBall = null;

        s.setSourceType(DeviceTemplate.SourceType.USER);
        Element e = Substrate.getDefaultLayerConfig("package");
        if( e==null ) {
            // Index 0 is BallLayer; WireBondLayer is a Jumper layer and the other two are Signal
            // layers.
            Layer.create(s, "WireBondLayer", 2, unit.fromUser(25.0)).setType(Layer.LayerType.Jumper);
            Layer.create(s, "BondFingerLayer", 1, unit.fromUser(50.0)).setType(Layer.LayerType.Signal);
            lBall = Layer.create(s, "BallLayer", 0, unit.fromUser(50.0));
            lBall.setType(Layer.LayerType.Signal);
        } else {
            // Create the layers as described by the configuration file
            int i = 0;
            for( Element el : AXDomUtil.getChildElems(e, "Layer") ) {
                String lName = el.getAttribute("name");
                Layer.create(s, lName, i++, unit.fromUser(50.0), Layer.LayerType.Signal);
            }
            // A configured layer stack replaces the 200 µm height with 50 µm per layer.
            s.setHeight(Design.micronToInternal(db, i*50));
            lBall = s.getBottomLayer();
        }

        return startPackage(s,baseTemplateName,baseInstanceName,w,h );
    }

    /**
     * Template and device names get a numeric suffix starting at 0 until free, so "Pkg" becomes
     * "Pkg0", then "Pkg1"; the template bounds are centered on the origin and the device is placed
     * at the origin under the design.
     */
    static public Device startPackage(Substrate s,String baseTemplateName, String baseInstanceName, long w, long h) {
        //Create new Package DeviceTemplate with name starting with baseTemplateName
        Db db = OrbitIO.getCurDb();
        Design currentDesign = Design.getDesign(db);

        String templateName=baseTemplateName;
        int i=0;
        boolean changedName=false;
        while( DeviceTemplate.getDeviceTemplate(s,templateName)!=null ) {
            templateName = baseTemplateName+(i++);
            changedName=true;
        }

        DeviceTemplate t = new DeviceTemplate(templateName, s);
        // The odd leftover goes to the positive side, so w 101 gives -50 to 51.
        ARect r = new ARect(-w / 2, -h / 2, w - w / 2, h - h / 2); //centered on the origin
        t.setBounds(r);
        t.setSourceType(DeviceTemplate.SourceType.USER);
        t.setIsSynthesized(true);
        t.setType(DeviceTemplate.Type.PACKAGE);

        db.add(t);

        String deviceName=baseInstanceName;
        i=0;
        changedName=false;
        while( Device.getChildDevice(currentDesign,deviceName)!=null ) {
            deviceName = baseInstanceName+(i++);
            changedName=true;
        }
        if( changedName ) {
            ALog.logInfo("Package name changed to " + deviceName);
        }

        Device d = new Device(deviceName, currentDesign, t);
        d.setLoc(new APoint2D(0,0));
        d.setIsPlaced(true);
        d.setSynthesized(true);
        db.add(d);
        return d;
    }

    /**
     * Same as the full overload with rotation 0.
     */
    static public void addArrayToPackage(Db db,String deviceKeyStr, long llX, long llY, long pitchX, long pitchY,
                                         long xCount, long yCount, String shapeStr, long pinSize, long pinSizeB, long numRings,
                                         boolean stagger) {
        addArrayToPackage (db, deviceKeyStr, llX, llY, pitchX, pitchY,
                xCount, yCount, shapeStr, pinSize, pinSizeB, numRings,
                stagger, 0.0F);
    }

    /**
     * Adds a grid of BALLPAD pin templates to the device's template on net "NetUnused", all
     * sharing one new pad "PadTemplate_<device name>" on the bottom layer; pins are numbered on
     * from the current pin count.
     */
    static public void addArrayToPackage(Db db,String deviceKeyStr, long llX, long llY, long pitchX, long pitchY,
                                         long xCount, long yCount, String shapeStr, long pinSize, long pinSizeB, long numRings,
                                         boolean stagger, float rotation) {
        Device device = (Device) db.getByKeyStr(Device.class, deviceKeyStr);
        // Pin names continue the template's numbering, so with 10 existing pins the new ones are
        // "10", "11" and so on.
        long pinNum = device.getTemplate().getPinCount();

        // New pins are put on the unused net
        Net unusedNet=Net.getOrCreate(device.getTemplate(), "NetUnused");

        PadTemplate padT = PadTemplate.create(db, device.getSubstrate(), "PadTemplate_" + device.getName());

        AGeom padGeom = null;  //ARect, AOctagon or ACircle

        // "Square" gives a pinSize square and "Rect" a pinSize by pinSizeB rectangle, both
        // centered on the origin; "Octagon" uses AOctagon(pinSize / 2), and any other string gives
        // a circle built with pinSize / 2.
        if( shapeStr.equals("Square") )		{
            ARect spad = new ARect(0, 0, pinSize, pinSize);
            spad.moveCenterTo(0,0);
            padGeom = spad;
        }else if( shapeStr.equals("Octagon") )		{
            padGeom = new AOctagon(pinSize / 2);
        }else if( shapeStr.equals("Rect") )		{
            ARect rpad = new ARect(0, 0, pinSize, pinSizeB);
            rpad.moveCenterTo(0,0);
            padGeom = rpad;
        }else		{
            padGeom = new ACircle(0,0, pinSize / 2);
        }

        Layer lBall = device.getSubstrate().getBottomLayer();
        LayerShape.create(db, lBall, padT, padGeom);

        // With numRings above 0 only positions within numRings of an edge are kept; for xCount 10
        // and numRings 2, columns 0, 1, 8 and 9 keep every row.
        long maxRingX = xCount - numRings;
        long maxRingY = yCount - numRings;
        long x = llX;
        long y = llY;
        for( int i=0; i<xCount; i++) {
            // With stagger, odd columns start one pitch higher than even columns.
            y = llY + (stagger &&  i%2!=0? pitchY:0);
            for( int j=0; j<yCount; j++ ) {
                // With stagger, odd columns test the ring rule one row further along to match
                // their raised start.
                int jActual=j+(stagger&&  i%2==1?1:0);
                if( numRings<=0 ||
                        (  i<numRings || i>=maxRingX || jActual < numRings || jActual>=maxRingY ) ) {
                    String pinName = Long.toString(pinNum++);
                    PinTemplate dtp = PinTemplate.create(unusedNet, pinName);
                    dtp.setPadTemplate(padT);
                    dtp.setLoc(new APoint2D(x, y));
                    dtp.setType(PinTemplate.Type.BALLPAD);
                    if(rotation!=0){
                        dtp.setRotate(rotation);
                    }
                    device.getPin(dtp);
                }
                y += pitchY;
                // With stagger each step advances two pitches and j by two, so pins fall on
                // alternating rows; with yCount 5, even columns get rows 0, 2 and 4 while odd
                // columns stop after two pins when j reaches 3.
                if( stagger ) {
                    // All odd rows have fewer entries
                    y += pitchY;
                    j++;
                    if( i%2==1 && j==yCount-2 ) break;
                }
            }
            x += pitchX;
        }
    }

    // @Param  boolean byNumber means pitch will be calculated based on the number of columns
    //        and rows. If false, a positive pitch must be specified or the boundary
    //        size must be specified.
    static public Device makePackage(String baseTemplateName,
                                     String baseInstanceName,
                                     boolean byNumber,
                                     long w,long h,int numRows,int numCols,int rings,int centerRows,int centerCols,
                                     long pinSize,long pinDx,long pinDy,	 AGeomUtil.CompassCorners pinStart,
                                     Integer perimeter){
        // Same as the full overload with the five-layer stack turned off.
        return makePackage(baseTemplateName,baseInstanceName,byNumber,w,h,numRows,numCols,rings,centerRows,centerCols,pinSize,pinDx,pinDy,pinStart,perimeter,false);
    }

    /**
     * Builds a new substrate, a centered PACKAGE template and a device at the origin, then, when a
     * row or column count is given, places circular BALLPAD pins named like "A1" on net
     * "NetUnused", keeping only outer rings and an optional center block. Returns the device even
     * when pin creation stops early.
     */
    static public Device makePackage(String baseTemplateName,
                                     String baseInstanceName,
                                     boolean byNumber,
                                     long w,long h,int numRows,int numCols,int rings,int centerRows,int centerCols,
                                     long pinSize,long pinDx,long pinDy,	 AGeomUtil.CompassCorners pinStart,
                                     Integer perimeter,boolean fc) {

        // Number of pins created
        int pinCount=0;

        //Create new Package DeviceTemplate with name starting with baseTemplateName

        Db db = OrbitIO.getCurDb();
        Design currentDesign = Design.getDesign(db);
        Unit unit=currentDesign.getUnit();
        String substrateName = Substrate.getUniqueName(db,baseTemplateName + "_Substrate");
        Substrate s = Substrate.create(db, substrateName);
        s.setSourceType(DeviceTemplate.SourceType.USER);
        s.setHeight(Design.micronToInternal(db, 200.0));

        Layer lBall = null;


        // The fc stack has five layers of 10 µm each, with BallLayer at index 0, and the substrate
        // height stays at 200 µm.
        if( fc ) { //flip chip
            Layer.create(s, "Bump", 4, Design.micronToInternal(db, 10.0));
            Layer.create(s, "Route1", 3, Design.micronToInternal(db, 10.0));
            Layer.create(s, "Route2", 2, Design.micronToInternal(db, 10.0));
            Layer.create(s, "Route3", 1, Design.micronToInternal(db, 10.0));
            lBall = Layer.create(s, "BallLayer", 0, Design.micronToInternal(db, 10.0));
        }else{ // wire bond
            s.setSourceType(DeviceTemplate.SourceType.USER);
            Element e = Substrate.getDefaultLayerConfig("package");
            if( e==null ) {
                Layer.create(s, "WireBondLayer", 2, unit.fromUser(25.0)).setType(Layer.LayerType.Jumper);
                Layer.create(s, "BondFingerLayer", 1, unit.fromUser(50.0)).setType(Layer.LayerType.Signal);
                lBall = Layer.create(s, "BallLayer", 0, unit.fromUser(50.0));
                lBall.setType(Layer.LayerType.Signal);
            } else {
                // Create the layers as described by the configuration file
                int i = 0;
                for( Element el : AXDomUtil.getChildElems(e, "Layer") ) {
                    String lName = el.getAttribute("name");
                    Layer.create(s, lName, i++, unit.fromUser(50.0), Layer.LayerType.Signal);
                }
                s.setHeight(Design.micronToInternal(db, i*50.0));
                lBall = s.getBottomLayer();
            }
        }

        String templateName=baseTemplateName;
        int i=0;
        boolean changedName=false;
        while( DeviceTemplate.getDeviceTemplate(s,templateName)!=null ) {
            templateName = baseTemplateName+(i++);
            changedName=true;
        }

        DeviceTemplate t = new DeviceTemplate(templateName, s);
        ARect r = new ARect(-w / 2, -h / 2, w - w / 2, h - h / 2); //centered on the origin
        t.setBounds(r);
        t.setSourceType(DeviceTemplate.SourceType.USER);
        t.setIsSynthesized(true);
        t.setType(DeviceTemplate.Type.PACKAGE);

        db.add(t);

        String deviceName=baseInstanceName;
        i=0;
        changedName=false;
        while( Device.getChildDevice(currentDesign,deviceName)!=null ) {
            deviceName = baseInstanceName+(i++);
            changedName=true;
        }
        if( changedName ) {
            ALog.logInfo("Package name changed to " + deviceName);
        }

        Device d = new Device(deviceName, currentDesign, t);
        d.setLoc(new APoint2D(0,0));
        d.setIsPlaced(true);
        d.setSynthesized(true);
        db.add(d);

        // One pad, named after pinSize, on the ball layer is shared by every pin of the grid.
        PadTemplate pt = PadTemplate.create(db,d.getSubstrate(),"PackagePadTemplate"+Long.toString(pinSize));
        ACircle cpad = new ACircle(0,0,pinSize);
        LayerShape.create(db,lBall,pt,cpad);

        long dx; //x-pitch
        long dy; //y-pitch
        long edgeX; //left edge to center of 1st ball
        long edgeY; //bottom edge to center of 1st ball

        // With both counts zero the device is returned without pins.
        if( numRows!=0 || numCols!= 0 ){
            // Create a grid of BALL Pins if pitch is known or calculable.
            if(byNumber) {
                // By count the pitch divides the size into count plus one gaps and is rounded to
                // whole user units; for example w 10000 and 9 columns give dx 1000 before
                // rounding.
                dx = w / (numCols + 1);
                dy = h / (numRows + 1);
                dx= unit.fromUser((long)unit.toUser(dx)); //round to whole user units
                dy= unit.fromUser((long)unit.toUser(dy));
                if( perimeter==null ) {
                    edgeX = dx;
                    edgeY = dy;
                }else{  // Use user specified 'perimeter'
                    edgeX = perimeter;
                    edgeY = perimeter;
                }
                ALog.logInfo("Ball spacing: " + (dx/Design.micronToInternal(db, 1.0)) + " by " + (dy/Design.micronToInternal(db, 1.0)));
            }else {
                // By pitch the counts are derived; for example w 10000 and pinDx 800 give 12
                // columns and edgeX (10000 - 11*800) / 2 = 600, centering the grid.
                if( pinDx==0 || pinDy==0 ) return d; // Pitch cannot be implicit.
                if( perimeter==null ) {
                    numRows = (int)(h / pinDy); //fit numRows of pinDy at same pitch
                    numCols = (int)(w / pinDx); //fit numCols of pinDx at same pitch

                    dx = pinDx;
                    dy = pinDy;

                    edgeX = (w - ((numCols - 1)*dx))/2; //center the grid
                    edgeY = (h - ((numRows - 1)*dy))/2;
                }
                else { //perimeter and pitch known, numRows & numCols derived from them

                    // With a perimeter, for example h 10000, perimeter 1000, pinSize 200 and pinDy
                    // 800, rows = (10000 - 900*2) / 800 = 10 and edgeY = 1200.
                    numRows = (int)((h-((perimeter-(pinSize/2))*2)) / pinDy); //fit numRows of pinDy within perimeter
                    numCols = (int)((w-((perimeter-(pinSize/2))*2)) / pinDx); //fit numCols of pinDx within perimeter

                    dx = pinDx;
                    dy = pinDy;
                    edgeX = perimeter + pinSize;
                    edgeY = perimeter + pinSize;
                }
                ALog.logInfo("There are " + numRows + " rows and " + numCols + " columns");

            }

            // rings of -1 skips both checks; otherwise two rings per axis plus the center block
            // must fit, so rings 2 and centerCols 3 need at least 7 columns.
            if( rings >= 0 && numCols < ((rings*2)+centerCols) ) {
                ALog.logError("Column count is less than %d needed to create %d rings and %d center columns.",
                        rings*2+centerCols, rings, centerCols);
                return d;
            }
            if( rings >= 0 && numRows < ((rings*2)+centerRows) ) {
                ALog.logError("Row count is less than %d needed to create %d rings and %d center rows.",
                        rings*2+centerRows, rings, centerRows);
                return d;
            }

            // The first pin sits edgeX and edgeY in from the chosen corner, and the signs of dx
            // and dy make the walk head toward the opposite corner; any other pinStart returns the
            // device without pins.
            long startX; // x at the start of every row
            long x; // iterates over columns
            long y; // iterates over rows

            // 'pinStart' is the corner of the first pin
            if( pinStart==AGeomUtil.CompassCorners.NW ) {

                dy = -dy; // stepping down
                x=startX=(-w/2)+edgeX;
                y = h-(h/2)-edgeY;

            }else if( pinStart==AGeomUtil.CompassCorners.NE ) {
                dx = -dx;
                dy = -dy; // stepping down & left
                x=startX= w-(w/2)-edgeX;
                y = h-(h/2)-edgeY;

            }else if( pinStart==AGeomUtil.CompassCorners.SE ) {
                dx = -dx; // stepping left
                x=startX= w-(w/2)-edgeX;
                y = -(h/2)+edgeY;

            }else if( pinStart==AGeomUtil.CompassCorners.SW ) {
                x=startX=(-w/2)+edgeX;
                y = -(h/2)+edgeY;

            } else { // invalid "pinStart" position
                return d;
            }

            // By count the grid is shifted so its middle lands on the origin; for example SW with
            // w 10000, 9 columns, dx 1000 and perimeter 500 gives startX -4500 and an offset of
            // -500, so the first column moves to -4000.
            if(byNumber){
                // Offset the origin to make the matrix centered.
                long offset = startX + dx * (numCols/2 - 1);
                if(numCols%2 == 0)
                    offset += dx/2;
                else
                    offset += dx;
                x -= offset;
                startX-=offset;

                // The row offset is measured from the current y, the first row's position, because
                // no separate start value is kept for rows.
                offset = y + dy * (numRows/2 - 1);
                if(numRows%2 == 0)
                    offset += dy/2;
                else
                    offset += dy;
                y -= offset;
            }

            String pinName;
            // New pins are put on the unused net
            Net unusedNet=Net.getOrCreate(t, "NetUnused");

            // JEDEC row letters (no I, O, Q, S, X, Z)
            String jedecAlphabet = "ABCDEFGHJKLMNPRTUVWY";
            // Twenty letters, so a new row prefix is needed after every twenty rows.
            long alphabetLen = jedecAlphabet.length();

            String rowBase = ""; // prefix for row labels after the alphabet is used up
            String rowString = "";
            int rowChar = 0; // index of the current row letter

            // rows and columns (1-based, inclusive) of the center block
            int[] centerRang = (rings < 0)? null: new int[]{
                    ((numRows-centerRows+1)/2)+1
                    ,((numRows-centerRows+1)/2)+centerRows
                    ,((numCols-centerCols+1)/2)+1
                    ,((numCols-centerCols+1)/2)+centerCols};

            // The center block spans the middle rows and columns, for example numRows 10 and
            // centerRows 2 give rows 5 to 6; when the remaining count is odd, center pins are
            // shifted half a pitch, and the entries are applied to y and x in that order.
            long[] centerOffset = new long[]{
                    ((numRows-centerRows)%2 == 0)? 0:dy/2
                    ,((numCols-centerCols)%2 == 0)? 0:dx/2};

            //Iterate over rows which make the alphabetical part of the pin name
            for(int row=1; row<=numRows; row++ ) {

                rowString = rowBase + jedecAlphabet.charAt(rowChar);

                boolean centerPort = false;
                //Iterate over columns which make the numeric part of the pin name
                for(int col=1; col<=numCols; col++ ) {
                    // Ring number counts from 1 at the outer edge; in a 10 by 10 grid, row 3 and
                    // column 9 lie in ring min(3, 2) = 2.
                    int thisOuterRow  = Math.min(  row, (numRows - row + 1))
                            ,thisOuterCol  = Math.min(  col, (numCols - col + 1))
                            ,thisOuterRing = Math.min(thisOuterRow,thisOuterCol);

                    // rings -1 keeps every position and rings 0 keeps only the center block,
                    // because ring numbers start at 1.
                    if( centerRang==null
                            || ( row< centerRang[0] || row> centerRang[1] || col< centerRang[2] || col> centerRang[3])  ) {
                        centerPort=false;
                    }else{
                        centerPort=true;  // inside the center block
                    }
                    // Create the pin only if it is within the rings or the center block
                    if( rings == -1 || (thisOuterRing <= rings || centerPort ) ) {

                        // For example the third letter and column 7 give "C7".
                        pinName = rowString + Integer.toString(col); // JEDEC name e.g. "A1"
                        PinTemplate dtp = PinTemplate.create(unusedNet, pinName);
                        dtp.setPadTemplate(pt);
                        if( centerPort ){
                            dtp.setLoc(new APoint2D(x-centerOffset[1] ,y-centerOffset[0] ));
                        }else{
                            dtp.setLoc(new APoint2D(x, y)); // center of PadT
                        }
                        dtp.setType(PinTemplate.Type.BALLPAD);

                        // Each pin also gets a PinInstance on the device with the same name as the
                        // pin.
                        PinInstance dp = PinInstance.getPinInstance(d, dtp);
                        dp.setPinInstanceName(pinName);
                        pinCount++;
                    }//end if in ring

                    x+=dx; // advance to next column
                }//end column loop

                // next row letter
                rowChar++;
                // After twenty rows the prefix becomes the letter at index row / 20 - 1, so row 21
                // is "AA" and row 41 is "BA".
                if( rowChar>=alphabetLen ) {
                    rowChar=0; // restart the alphabet with a new prefix

                    int index= (int)(row / alphabetLen) - 1;
                    if (index>=jedecAlphabet.length()){
                        rowBase=""+row;
                    }else {
                        rowBase = "" + jedecAlphabet.charAt(index);
                    }
                }

                // x restarts at the first column, which the centering step may have shifted, and y
                // moves one signed pitch.
                x = startX; // back to the first column
                y+=dy; // advance to next row

            } //end row loop

            // The count covers only positions kept by the ring and center rules.
            ALog.logInfo("%d pins were created",pinCount);
        }
        return d;
    }
}
