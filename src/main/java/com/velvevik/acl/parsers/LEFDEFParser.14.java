package com.velvevik.acl.parsers;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;

import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleToLongFunction;

public class LEFDEFParser extends TokenParser {

    public static class MalformedLEFDEFException extends Exception {
        private final String mDetailedMessage;

        public MalformedLEFDEFException(String message) {
            mDetailedMessage = message;
        }

        /**
         * The format follows String.format rules, so a literal '%' must be written "%%". A call
         * with a single string and no args goes to the other constructor and is not formatted.
         */
        public MalformedLEFDEFException(String format, Object... args) {
            this(String.format(format, args));
        }

        @Override
        public String getMessage() {
            // Neither constructor passes a message to Exception, so super.getMessage() is null
            // here and the detail message is returned on its own.
            String msg = super.getMessage();
            if (msg == null || msg.isEmpty())
                return mDetailedMessage;
            else
                return mDetailedMessage + msg;
        }
    }

    interface ParserLEFDEFStatement {
        boolean perform() throws MalformedLEFDEFException;
    }

    private Db mDb;

    /**
     * Number of DEF database units per DEF unit, used when converting DEF values to internal units.
     */
    protected double mDefDbuPerDefUnit = 1.0;
    private Device mCurrentDie;
    private String mDesignName = null;

    private long mInternalToMicron;
    private Substrate mSubstrate;
    private int mLayerOrder = 0;

    protected double mScaleFactor = 1.0;
    /**
     * Objects waiting for scaleCreatedObjects; they stay listed until it runs with a factor other
     * than 1.0.
     */
    protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<>();
    protected LinkedList<DeviceTemplate> mUnscaledDeviceTemplates = new LinkedList<>();

    /**
     * Types of a property value.
     */
    // The constant names must match the capitalised DEF keywords, see fromDefKeyword.
    public enum PropertyType {
        String, Real, Integer;

        /**
         * Normalises to one upper-case letter followed by lower case so valueOf matches the
         * constant names; a one-character keyword is just upper-cased. An unknown keyword gives
         * null instead of an exception, and a null keyword throws NullPointerException.
         */
        public static PropertyType fromDefKeyword(String defKeyword) {
            // E.g., STRING -> String, strING -> String
            if (defKeyword.length() <= 1) {
                defKeyword = defKeyword.toUpperCase();
            } else {
                defKeyword = defKeyword.substring(0, 1).toUpperCase() + defKeyword.substring(1).toLowerCase();
            }
            try {
                return valueOf(defKeyword);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }
    }

    LinkedList<PropertyValue> deferredDesignProperties = new LinkedList<>();

    Map<APair<String, String>, DefPropertyDescriptor> propertyDescriptors = new HashMap<>();

    /**
     * Two states are needed to indicate the returning state of parsing.
     *
     */
    enum PARSING_CONTROL {
        DONE, MORE
    };

    /**
     * Defines a callable.
     */
    @FunctionalInterface
    interface Dispatch {
        /**
         * @return Parsing control signal. There are two values, DONE and MORE.
         */
        PARSING_CONTROL run() throws MalformedLEFDEFException;
    }

    /**
     * The final location is ll plus the offset ll minus the local bounding box lower-left, with
     * that offset divided by mScaleFactor and truncated toward zero. E.g. ll (100, 50), bb
     * lower-left (20, 10), scale 2.0: offset (80, 40) becomes (40, 20), giving (140, 70); at scale
     * 1.0 it gives (180, 90).
     */
    protected void putDevLLAt(Device d, APoint2D ll) {
        d.setLoc(ll);
        ARect bb = d.getLocalBB();
        long xOff = ll.getX() - bb.getLL().getX();
        long yOff = ll.getY() - bb.getLL().getY();
        if (mScaleFactor != 1.0) {
            xOff = (long) (xOff / mScaleFactor);
            yOff = (long) (yOff / mScaleFactor);
        }
        APoint2D newPos = new APoint2D(ll.getX() + xOff, ll.getY() + yOff);
        d.setLoc(newPos);
    }

    /**
     * Get or create the layer with name layerName.
     *
     * @param layerName
     * @return
     */
    private Layer getLayer(String layerName) throws MalformedLEFDEFException {
        // A missing layer is created with the next mLayerOrder and a width of 2 microns.
        // mLayerOrder advances only on creation, so orders follow first use; a failed creation
        // raises MalformedLEFDEFException.
        Layer l = mSubstrate.getLayer(layerName);
        if (l == null) {
            l = Layer.create(mSubstrate, layerName, mLayerOrder++, Design.micronToInternal(mDb, 2.0));
            if (l == null) {
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to create layer: " + layerName));
            }
        }

        return l;
    }

    /**
     * Holds information for iteration.
     */
    private class StepPattern {
        long numX, numY;
        long spaceX, spaceY;

        StepPattern(long numX, long numY, long spaceX, long spaceY) {
            this.numX = numX;
            this.numY = numY;
            this.spaceX = spaceX;
            this.spaceY = spaceY;
        }
    }

    /**
     * Helper class to convert geometry shapes to LayerShape.
     */
    private class LayerGeometryShape {
        final Class<? extends AGeom> type;
        final List<APoint2D> pts;
        final StepPattern stepPattern;

        LayerGeometryShape(Class<? extends AGeom> type, List<APoint2D> pts, StepPattern stepPattern) {
            this.type = type;
            this.pts = pts;
            this.stepPattern = stepPattern;
        }

        public List<APoint2D> getPts() {
            return pts;
        };

        public StepPattern getStepPattern(StepPattern pattern) {
            return stepPattern;
        }

        public LayerShape convertToLayerShape(Layer layer, long width) throws MalformedLEFDEFException {
            if (type.equals(APolygon.class)) {
                APolygon poly = new APolygon(pts);
                return LayerShape.create(null, layer, null, poly);
            } else if (type.equals(APath.class)) {
                APath path = new APath(width, pts);
                return LayerShape.create(null, layer, null, path);
            } else if (type.equals(ARect.class)) {
                // Only the first two points are used; fewer than two makes List.get throw
                // IndexOutOfBoundsException.
                ARect rect = ARect.create(pts.get(0), pts.get(1));
                return LayerShape.create(null, layer, null, rect);
            }

            throw new MalformedLEFDEFException(fmtErrMsg("Unrecognized geometry type:" + type));
        }
    }

    /**
     * Helper class to convert geometry vias to LayerShape.
     *
     */
    private static class LayerGeometryVia {

        private final String viaName;
        private final APoint2D pt;
        private final StepPattern stepPattern;

        LayerGeometryVia(String viaName, APoint2D pt, StepPattern stepPattern) {
            this.viaName = viaName;
            this.pt = pt;
            this.stepPattern = stepPattern;
        }

        public APoint2D getPt() {
            return pt;
        }

        public StepPattern getStepPattern() {
            return stepPattern;
        }

        /**
         * Always returns null after the warning, so vias yield no LayerShape; convertToLayerShapes
         * drops null results.
         */
        public LayerShape convertToLayerShape(Layer layer, long width) {
            vWarn("VIA in PORT of MACRO PIN is not supported yet. VIA name: '%s'.", viaName);
            return null;
        }

    }

    private class LayerGeometry {

        final String layerName;

        /**
         * Private and throwing, so every LayerGeometry is built with its settings.
         */
        private LayerGeometry() {
            throw new IllegalArgumentException("Need to use the other constructor!");
        }

        private final List<LayerGeometryShape> mShapes = new LinkedList<>();
        private final List<LayerGeometryVia> mVias = new LinkedList<>();
        final boolean exceptPGNet;
        final long minSpacing;
        final long designRuleWidth;
        final long width;

        public boolean isEmpty() {
            return mShapes.isEmpty() && mVias.isEmpty();
        }

        LayerGeometry(boolean exceptPGNet, long minSpacing, long designRuleWidth, long width, String layerName) {
            this.exceptPGNet = exceptPGNet;
            this.minSpacing = minSpacing;
            this.designRuleWidth = designRuleWidth;
            this.width = width;
            this.layerName = layerName;
        }

        public String getLayerName() {
            return layerName;
        }

        public List<LayerGeometryShape> getShapes() {
            return mShapes;
        }

        public List<LayerGeometryVia> getVias() {
            return mVias;
        }

        public boolean getExceptPGNet() {
            return exceptPGNet;
        }

        public double getMinSpacing() {
            return minSpacing;
        }

        public double getDesignRuleWidth() {
            return designRuleWidth;
        }

        public double getWidth() {
            return width;
        }

        public void addShape(LayerGeometryShape shape) {
            mShapes.add(shape);
        }

        public void addVia(LayerGeometryVia via) {
            mVias.add(via);
        }

        public List<LayerShape> convertToLayerShapes(Layer layer) throws MalformedLEFDEFException {
            List<LayerShape> shapes = new LinkedList<LayerShape>();
            // Without an explicit width, fall back to the layer's width.
            long w = width <= 0 ? layer.getWidth() : width;
            for (LayerGeometryShape s : mShapes) {
                LayerShape ls = s.convertToLayerShape(layer, w);
                if (ls != null) {
                    shapes.add(ls);
                }
            }
            for (LayerGeometryVia v : mVias) {
                LayerShape ls = v.convertToLayerShape(layer, w);
                if (ls != null) {
                    shapes.add(ls);
                }
            }
            return shapes;
        }
    }

    /**
     * Reads LAYER and VIA geometry statements.
     *
     * <pre>
     * [{PATH | RECT | POLYGON} float float ... ;]...
     * [VIA float float vianame DO numX BY numY STEP spaceX spaceY ;]...
     * </pre>
     *
     */
    private class ReaderLayerGeometries implements ParserLEFDEFStatement {
        Map<String, Dispatch> dispatch;

        private ReaderLayerGeometries() {
            dispatch = Map.ofEntries(Map.entry("PATH", (Dispatch) this::ePath), Map.entry("RECT", (Dispatch) this::eRect),
                    Map.entry("POLYGON", (Dispatch) this::ePolygon));
        }

        boolean exceptPGNet = false;

        private void eExceptPGNet() {
            exceptPGNet = true;
        }

        double minSpacing = Double.NaN;

        private void eSpacing() {
            minSpacing = eDouble();
        }

        double designRuleWidth = Double.NaN;

        private void eDesignRuleWidth() {
            designRuleWidth = eDouble();
        }

        double width = Double.NaN;

        private void eWidth() throws MalformedLEFDEFException {
            width = eDouble();
            expect(CHAR_SEMI);
        }

        /**
         * Order: optional mask, optional ITERATE, the points, then the DO ... STEP pattern only
         * when ITERATE was given. The shape goes into the statement's single LayerGeometry,
         * created on first use.
         */
        private PARSING_CONTROL ePath() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            List<APoint2D> pts = aLEFPoints(LEFDEFParser.this::lefToDB);
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryShape shape = new LayerGeometryShape(APath.class, pts, sp);
            lg.addShape(shape);
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eRect() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            List<APoint2D> pts = aLEFPoints(LEFDEFParser.this::lefToDB);
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryShape shape = new LayerGeometryShape(ARect.class, pts, sp);
            lg.addShape(shape);
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            List<APoint2D> pts = aLEFPoints(LEFDEFParser.this::lefToDB);
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryShape shape = new LayerGeometryShape(APolygon.class, pts, sp);
            lg.addShape(shape);
            return PARSING_CONTROL.MORE;
        }

        List<LayerGeometry> layerGeometries = null;

        public List<LayerGeometry> getLayerGeometries() {
            return layerGeometries;
        }

        LayerGeometry layerGeometry = null;
        String mLayerName;

        private LayerGeometry getLayerGeometry() {
            if (layerGeometry == null) {
                // Unset spacing, rule width and width are NaN, and Math.round of NaN is 0, so each
                // becomes 0 here; convertToLayerShapes then treats a width of 0 as "use the
                // layer's width". The values are taken when the first shape or via of the
                // statement is read, which is after the LAYER header and WIDTH are parsed.
                layerGeometry = new LayerGeometry(exceptPGNet, lefToDB(minSpacing), lefToDB(designRuleWidth),
                        lefToDB(width), mLayerName);
            }
            return layerGeometry;
        }

        /**
         * DO numX BY numY STEP spaceX spaceY
         */
        private StepPattern getStepPattern() throws MalformedLEFDEFException {
            expect(LEFDEFSyntax.KW_DO);
            Long numX = aLong();
            expect(LEFDEFSyntax.KW_BY);
            Long numY = aLong();
            expect(LEFDEFSyntax.KW_STEP);
            Double spaceX = aDouble();
            Double spaceY = aDouble();
            if (numX == null || numY == null || spaceX == null || spaceY == null) {
                throw new MalformedLEFDEFException(
                        fmtErrMsg("Failed to parse stepPattern", "DO numX BY numY STEP spaceX spaceY"));
            }
            return new StepPattern(numX, numY, lefToDB(spaceX), lefToDB(spaceY));
        }

        private void parserObjectLevel() throws MalformedLEFDEFException {
            for (PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE; parsingLevel == PARSING_CONTROL.MORE;) {
                parsingLevel = parseAttributeLevel();
            }
        }

        /**
         * Keywords are matched case-insensitively by upper-casing the peeked token. An unknown
         * keyword ends the object level without being consumed, so the caller sees it next.
         */
        private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
            String keyword = peekString().toUpperCase();
            Dispatch r = dispatch.get(keyword);
            if (r == null) {
                return PARSING_CONTROL.DONE;
            }
            read(); // consume the keyword accepted.
            return r.run();
        }

        /**
         * Each pass resets the per-statement state, then reads one LAYER or VIA statement. The
         * first token that is neither ends the list and returns true; accept only advances on a
         * match, so that token is left unconsumed.
         */
        @Override
        public boolean perform() throws MalformedLEFDEFException {
            layerGeometries = new LinkedList<>();
            while (true) {
                prepareForNewLayerGeometry();
                if (accept(LEFDEFSyntax.KW_LAYER)) {
                    eLayer();
                } else if (accept(LEFDEFSyntax.KW_VIA)) {
                    eVia();
                } else {
                    return true;
                }
            }
        }

        private void prepareForNewLayerGeometry() {
            mLayerName = null;
            exceptPGNet = false;
            designRuleWidth = Double.NaN;
            minSpacing = Double.NaN;
            width = Double.NaN;
            layerGeometry = null;
        }

        /**
         * Order matters: name, optional EXCEPTPGNET, at most one of SPACING or DESIGNRULEWIDTH,
         * the ';', an optional WIDTH statement with its own ';', then the shapes. A LAYER with no
         * shapes adds nothing, because layerGeometry is only created by a shape.
         */
        private void eLayer() throws MalformedLEFDEFException {
            mLayerName = read();
            if (accept(LEFDEFSyntax.KW_EXCEPTPGNET)) {
                eExceptPGNet();
            }
            if (accept(LEFDEFSyntax.KW_SPACING)) {
                eSpacing();
            } else if (accept(LEFDEFSyntax.KW_DESIGNRULEWIDTH)) {
                eDesignRuleWidth();
            }
            expect(CHAR_SEMI);
            if (accept(LEFDEFSyntax.KW_WIDTH)) {
                eWidth();
            }
            parserObjectLevel();
            if (layerGeometry != null) {
                layerGeometries.add(layerGeometry);
            }
        }

        /**
         * Runs right after perform reset the state, so this LayerGeometry has a null layer name
         * and no spacing, rule width or width. Each VIA statement adds its own entry.
         */
        private void eVia() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            APoint2D pt = aLEFPoint(LEFDEFParser.this::lefToDB);
            String viaName = read();
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryVia via = new LayerGeometryVia(viaName, pt, sp);
            lg.addVia(via);
            expect(CHAR_SEMI);
            if (layerGeometry != null) {
                layerGeometries.add(layerGeometry);
            }
        }

        /**
         * Transforming LEF point to internal point for the sake of the unit difference.
         *
         * @return
         * @throws MalformedLEFDEFException
         */
        private List<APoint2D> aLEFPoints(DoubleToLongFunction unitConvert) throws MalformedLEFDEFException {
            List<APoint2D> pts = new LinkedList<>();
            // Ends at a ';', which is consumed, or when no x value can be read; in the latter case
            // the points collected so far are returned and no ';' is required.
            while (!accept(CHAR_SEMI)) {
                APoint2D pt = aLEFPoint(unitConvert);
                if (pt == null) {
                    return pts;
                } else {
                    pts.add(pt);
                }
            }
            return pts;
        }

        private APoint2D aLEFPoint(DoubleToLongFunction unitConvert) throws MalformedLEFDEFException {
            Double dX = aDouble();
            if (dX == null)
                return null;

            Double dY = aDouble();

            if (dY == null)
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to find y of a point"));

            long x = unitConvert.applyAsLong(dX);
            long y = unitConvert.applyAsLong(dY);

            return new APoint2D(x, y);
        }
    }

    /**
     * Fewer than two points raises MalformedLEFDEFException.
     */
    private APolygon eDEFPolygon() throws MalformedLEFDEFException {
        List<APoint2D> pts = aDEFPoints();
        if (pts.size() < 2) {
            throw new MalformedLEFDEFException(fmtErrMsg("Polygon has less than 2 points"));
        }
        return new APolygon(pts);
    }

    /**
     * Skips everything up to and including the matching ENDEXT.
     */
    private void eDEFBeginExt() throws MalformedLEFDEFException {
        if (!after(LEFDEFSyntax.KW_ENDEXT)) {
            throw new MalformedLEFDEFException(fmtErrMsg("Failed to find matching ENDEXT for BEGINEXT"));
        }
    }

    /**
     * Skips everything up to and including the next ';'.
     */
    private PARSING_CONTROL tillLEFEOS() throws MalformedLEFDEFException {
        if (!after(CHAR_SEMI)) {
            throw new MalformedLEFDEFException("Failed to find ';'. Near line %d.", Long.valueOf(mCurLine));
        }
        return PARSING_CONTROL.MORE;
    }

    /**
     *
     * @param lefv
     * @return internal unit of APL kernel.
     */
    private long lefToDB(double lefv) {
        // Converts LEF microns to internal units, rounding half up; e.g. 0.5 with
        // mInternalToMicron 1000 gives 500.
        return Math.round(lefv * mInternalToMicron);
    }

    /**
     * Unlike lefToDB, the value is also divided by mDefDbuPerDefUnit.
     *
     * @param lefdefV
     * @return
     */
    private long toDB(double lefdefV) {
        // E.g. a DEF value of 4000 with 2000 database units per DEF unit and mInternalToMicron
        // 1000 gives 2000.
        return Math.round(lefdefV * mInternalToMicron / mDefDbuPerDefUnit);
    }

    private long toDEFUnit(double dbV) {
        // Inverse of toDB: with the same factors, 2000 internal units give 4000.
        return Math.round(dbV * mDefDbuPerDefUnit / mInternalToMicron);
    }

    /**
     * Scales the pending layer shapes and device templates by mScaleFactor and clears the pending lists.
     */
    protected void scaleCreatedObjects() {
        // With a factor of 1.0 nothing is transformed and the pending lists are kept. Otherwise
        // each pending object is scaled about the origin and the lists are emptied, so a later
        // call never scales the same object twice.
        if (mScaleFactor == 1.0)
            return;
        AffineTransform x = AffineTransform.getScaleInstance(mScaleFactor, mScaleFactor);
        for (LayerShape ls : mUnscaledLayerShapes) {
            ls.transform(x);
        }
        mUnscaledLayerShapes.clear();
        for (DeviceTemplate dt : mUnscaledDeviceTemplates) {
            dt.transform(x);
        }
        mUnscaledDeviceTemplates.clear();
    }

    /**
     * Update to a new TokenInfo.
     */
    private void next() {
        mTokenInfo = popTokenInfo();
    }

    /**
     * Throws when neither stop character is found, so this overload never leaves mTokenInfo null.
     */
    private void next(char stop1, char stop2) throws MalformedLEFDEFException {
        mTokenInfo = popStopCharInfo(stop1, stop2);
        if (mTokenInfo == null)
            throw new MalformedLEFDEFException(
                    fmtErrMsg(String.format("Failed to find either '%c' or '%c'.", stop1, stop2)));
    }

    private boolean isEOF() {
        return mTokenInfo == null;
    }

    /**
     * Using String for case sensitive comparison.
     *
     * @param caseSensitiveSymbol
     */
    private boolean accept(String caseSensitiveSymbol) {
        if (mTokenInfo.accept(caseSensitiveSymbol)) {
            next();
            return true;
        }
        return false;
    }

    private ParserDEFPropertyDefinitions parserDEFPropertyDefinitions = new ParserDEFPropertyDefinitions();

    private static final char CHAR_PLUS = '+';
    private static final char CHAR_SEMI = ';';
    private static final char CHAR_DASH = '-';

    /**
     * The current token information.
     */
    TokenParser.TokenInfo mTokenInfo;

    private boolean mFixedMask;

    private class ParserDEFPropertyDefinitions implements ParserLEFDEFStatement {


        @Override
        public boolean perform() throws MalformedLEFDEFException {
            // Each PROPERTYDEFINITIONS section replaces the descriptor map, dropping definitions
            // from an earlier section; deferredDesignProperties is not cleared.
            propertyDescriptors = new HashMap<>();

            while (true) {
                if (accept(LEFDEFSyntax.KW_END)) {
                    expect(LEFDEFSyntax.KW_PROPERTYDEFINITIONS);
                    return true;
                }
                String objectType = read(); // e.g., DESIGN
                PropertyValue pv = parsePropertyDefinition(objectType);
                // Only DESIGN definitions that carry an inline value are deferred; the object type
                // comparison is case-sensitive.
                if (objectType.equals("DESIGN") && pv != null) {
                    deferredDesignProperties.add(pv);
                }
            }

        }

        private PropertyValue parsePropertyDefinition(String objectType) throws MalformedLEFDEFException {
            String propName = read();
            String propType = read(); // e.g., STRING
            PropertyType pt = PropertyType.fromDefKeyword(propType);
            if (pt == null) {
                throw new MalformedLEFDEFException(fmtErrMsg("Unsupported property type: " + propType));
            }
            double min = Double.NaN;
            double max = Double.NaN;
            // Without RANGE, min and max stay NaN.
            if (accept(LEFDEFSyntax.KW_RANGE)) {
                min = eDouble();
                max = eDouble();

            }
            DefPropertyDescriptor pd = new DefPropertyDescriptor(objectType, propName, pt, min, max);
            // A later definition with the same object type and name replaces the earlier
            // descriptor.
            propertyDescriptors.put(new APair<>(objectType, propName), pd);
            // The value is optional: if ';' does not follow, exactly one token is read as the
            // value and ';' must come after it. Unlike parseProperty, this value keeps any quotes.
            if (!accept(CHAR_SEMI)) {
                String val = read();
                expect(CHAR_SEMI);
                PropertyValue pv = new PropertyValue(pd, val);
                return pv;
            }

            return null;
        }

    };

    private DefPropertyDescriptor getPropDefn(String objType, String propName) {
        APair<String,String> key = new APair<>(objType,  propName);
        // An undefined property gets a String descriptor that is stored in the map, so the debug
        // message appears once per object type and name.
        DefPropertyDescriptor rv = propertyDescriptors.computeIfAbsent(key, newkey -> {
            vDebug("Unsupport: Missing property definition for '%s'.", propName);
            return new DefPropertyDescriptor(objType, propName, PropertyType.String);
        });
        return rv;
    }

    /**
     * Reads "name value ;" and strips quotes from the value.
     */
    private PropertyValue parseProperty(String objType) throws MalformedLEFDEFException {
            String name = read();
            String val = read();
            val = removeQuotes(val);
            expect(CHAR_SEMI);
            return new PropertyValue(getPropDefn(objType, name), val);
    }

    private String getDesignName() throws MalformedLEFDEFException {
        mDesignName = read();
        expect(CHAR_SEMI);
        return mDesignName;
    }

    /**
     * The design name must be followed by ';' before the top device is fetched or created.
     */
    private void eDesign() throws MalformedLEFDEFException {
        getDesignName();
        mCurrentDie = getOrCreateTopDevice();
    }



}
