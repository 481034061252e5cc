/*
 * Exports part of a device database as LEF text. A caller picks a DevicePath and a WriteMode.
 * write() first works out the database units per micron and the scale from internal units to
 * microns. It then writes one technology file for each descendant substrate, holding the prelude,
 * units and layers, and one macro file for the eligible descendant templates; synthesized
 * templates go to a separate "_syn" file instead. Every output file goes through open(), which
 * replaces the file and writes a header, then through the print helpers that append to the shared
 * mOut writer, then through close(). Macro geometry is shifted by minus the template's
 * bounding-box lower-left corner, then scaled and rounded to at most three decimals.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AclInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.parsers.LEFDEFSyntax;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This implements DB exporter to save DB to LEF file.
 */
@SuppressWarnings("unused")
public class LEFOut {
    /**
     * Factory equivalent to the constructor; the given database is used for key lookups and for
     * the internal-units-per-micron scale.
     */
    public static LEFOut create(Db db) {
        return new LEFOut(db);
    }

    /**
     * Other paths read OrbitApp.getCurDb() directly: path resolution in
     * writeDescendantsWithSubstrates and the OVERLAP layer search. Only template lookup and
     * scaling use this field.
     */
    public LEFOut(Db db) {
        mDb = db;
    }

    public LEFOut() {
        // Binds to whatever database is current when the exporter is constructed, not when it
        // writes.
        this(OrbitApp.getCurDb());
    }

    /**
     * Set the file to write to.
     *
     * @param filePath the file to write to.
     */
    public void setFile(String filePath) {
        // Only writeDescendants relies on this; the write* entry points overwrite mFile with names
        // derived from their own fileName argument.
        mFile = new File(filePath);
    }

    /**
     * Write the given DeviceTemplate and all its descendants to file previously set by calling setFile().
     *
     * @param devTKey the key to the DeviceTemplate to start with
     */
    @Deprecated
    public void writeDescendants(String devTKey) {
        // A null database is treated like a missing key, so both cases log the same error and
        // write nothing.
        DeviceTemplate devT = mDb == null ? null : (DeviceTemplate) mDb.getByKeyStr(DeviceTemplate.class, devTKey);
        if (devT == null) {
            ALog.logError("No DeviceTemplate with key '%s' found in database '%s'.", devTKey, mDb);
            return;
        }
        // open() has already logged the I/O error, so a silent return is enough here.
        if (!open()) {
            return;
        }
        try {
            // Each template reached through any descendant path is written once, in the natural
            // order of DeviceTemplate, and only if canWriteToLEF accepts it.
            devT.getDescendantOnSubstrate().stream().map(DevicePath::getDeviceTemplate).distinct()
                    .filter(this::canWriteToLEF).sorted().forEach(this::writeTemplate);
        } finally {
            // The finally block closes the writer even if writing a template throws.
            close();
        }
    }

    public void writeDescendantsWithSubstrates(String devicePath, String fileName) {
        // Synthesized templates are left out unless the three-argument overload is called with
        // true.
        writeDescendantsWithSubstrates(devicePath, fileName, false);
    }

    public void writeDescendantsWithSubstrates(String devicePath, String fileName, boolean includeSynthesized) {
        // The path string is resolved against the current application database, not against mDb.
        DevicePath dp = DevicePath.fromString(OrbitApp.getCurDb(), devicePath);
        write(dp, fileName, WriteMode.WITHSUBSTRATE);
        if (includeSynthesized)
            write(dp, fileName, WriteMode.SYNTHESIZED_ONLY);
    }

    public enum WriteMode {
        SYNTHESIZED_ONLY,
        WITHSUBSTRATE
    }

    private void preLEFWrite(DevicePath dp) {
        // Must run before any output: mBestDbuPerMicron feeds DATABASE MICRONS and
        // MANUFACTURINGGRID, and mDistanceScale feeds every scaled coordinate.
        mBestDbuPerMicron = ImportExportUtils.getBestDbuPerMicron(dp.getDeviceTemplate(),
                DEFOut.LEFDEF_VALID_DBUPERMICRON);
        // Internal units to microns; with 1000 internal units per micron the factor is 0.001, so a
        // stored 2500 becomes 2.5.
        mDistanceScale = 1.0 / (Design.getInternalPerMicron(mDb));
    }

    private double scale(long v) {
        return mDistanceScale * (double)v;
    }

    private double scale(double v) {
        return mDistanceScale * v;
    }

    /**
     * With a scale of 0.001, 2500 becomes 2.5 and prints as "2.5".
     */
    private String scaleAndRoundFormat(long v) {
        double d = scale(v);
        return roundFormat(d);
    }

    private String scaleAndRoundFormat(double v) {
        double d = scale(v);
        return roundFormat(d);
    }

    private String roundFormat(double value) {
        // "#.###" keeps at most three decimals and drops trailing zeros; with HALF_UP, 1.2345
        // gives "1.235" and 2.0 gives "2".
        DecimalFormat df = new DecimalFormat("#.###");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    /**
     * Empty counterpart of preLEFWrite, called after every write.
     */
    private void postLEFWrite(DevicePath dp) { }

    public void write(DevicePath dp, String fileName, WriteMode mode) {
        preLEFWrite(dp);
        switch (mode) {
            case SYNTHESIZED_ONLY:
                writeModeSynthesized(dp, fileName);
                break;

            case WITHSUBSTRATE:
                writeModeWithSubstrates(dp, fileName);
                break;

            // Reached only for a mode outside the two current constants; it logs and writes
            // nothing.
            default:
                ALog.logInfo("Unrecognized LEFOut.write mode: '%s'.", mode);
                break;
        }
        postLEFWrite(dp);
    }

    /**
     * Write the given DevicePath and its descendants to the given file.
     *
     * @param dp       the DevicePath to start with
     * @param fileName a String for the file to write to
     * @param mode     "synthesized" or "withSubstrate"
     */
    @Deprecated
    public void write(DevicePath dp, String fileName, String mode) {
        // Maps the legacy strings to WriteMode. Any other string is logged and throws
        // IllegalArgumentException before preLEFWrite runs, so no file is touched.
        WriteMode writeMode;
        switch (mode) {
            case "synthesized" :
                writeMode = WriteMode.SYNTHESIZED_ONLY;
                break;

            case "withSubstrate":
                writeMode = WriteMode.WITHSUBSTRATE;
                break;

            default:
                ALog.logError("Unrecognized LEFOut.write mode: '%s'.", mode);
                throw new IllegalArgumentException();
        }
        write(dp, fileName, writeMode);
    }

    private boolean canWriteToLEF(DeviceTemplate t) {
        // Templates that came from LEF/DEF always qualify whatever their type; any other template
        // needs one of the listed types, so COVER, RING and ENDCAP qualify only through the LEFDEF
        // source.
        if (t.getSourceType() == DeviceTemplate.SourceType.LEFDEF) {
            return true;
        }
        DeviceTemplate.Type type = t.getType();

        return type == DeviceTemplate.Type.DIE ||
            type == DeviceTemplate.Type.PACKAGE ||
            type == DeviceTemplate.Type.INTERPOSER ||
            type == DeviceTemplate.Type.PACKAGEDDIE ||
            type == DeviceTemplate.Type.BLOCK ||
            type == DeviceTemplate.Type.PAD ||
            type == DeviceTemplate.Type.CORE ||
            type == DeviceTemplate.Type.MACRO ||
            type == DeviceTemplate.Type.HARDMACRO ||
            type == DeviceTemplate.Type.SOFTMACRO ||
            type == DeviceTemplate.Type.BUMP ||
            type == DeviceTemplate.Type.STDCELL;
    }

    private boolean canWriteToLEFNonSynthesized(DeviceTemplate t) {
        return !t.getIsSynthesized() && canWriteToLEF(t);
    }

    private boolean canWriteToLEFSynthesized(DeviceTemplate t) {
        return t.getIsSynthesized() && canWriteToLEF(t);
    }

    private String getTechLEFFilename(String fileName, String substrateName) {
        // "out.lef" with substrate "M1" gives "out_M1_sub.lef".
        return insertSuffix(fileName, "_" + substrateName, "_sub");
    }

    private String getSynLEFFilename(String fileName) {
        // "out.lef" gives "out_syn.lef".
        return insertSuffix(fileName, "_syn");
    }

    private String insertSuffix(String fileName, String... suffix) {
        // Suffixes go before the last dot; a name without a dot gets them at the end, so "out"
        // with "_syn" gives "out_syn".
        int extIndex = fileName.lastIndexOf('.');
        String ext = extIndex > -1 ? fileName.substring(extIndex) : "";
        String fileNoExtName = extIndex > -1 ? fileName.substring(0, extIndex) : fileName;
        for (String s : suffix)
            fileNoExtName = fileNoExtName + s;
        return fileNoExtName + ext;
    }

    public void writeModeSynthesized(DevicePath dp, String fileName) {
        mFile = new File(getSynLEFFilename(fileName));
        if (!open()) {
            return;
        }
        // The prelude uses the path's own substrate; if that is null, the UNITS block is left out.
        writePrelude(dp.getSubstrate());
        // DIE templates are excluded here even when synthesized. Unlike writeTemplates this stream
        // is unsorted, so templates appear in descendant order.
        dp.getDeviceTemplate().getDescendantOnSubstrate().stream().map(DevicePath::getDeviceTemplate).distinct()
                .filter(this::canWriteToLEFSynthesized).filter(devT -> devT.getType() != DeviceTemplate.Type.DIE).forEach(this::writeTemplate);
        close();
    }

    /**
     * The macro file uses fileName unchanged; substrate and synthesized files get derived names.
     */
    protected void writeTemplates(DevicePath dp, String fileName) {
        mFile = new File(fileName);
        if (!open()) {
            return;
        }
        try {
            writePrelude(dp.getSubstrate());
            dp.getDeviceTemplate().getDescendantOnSubstrate().stream().map(DevicePath::getDeviceTemplate).distinct()
                    .filter(this::canWriteToLEFNonSynthesized).sorted().forEach(this::writeTemplate);
        } finally {
            close();
        }
    }

    public void writeModeWithSubstrates(DevicePath dp, String fileName) {
        Substrate.getDescendantSubstrates(dp).stream()
                .forEach(s -> {
                    String subFilename = getTechLEFFilename(fileName, s.getName());
                    mFile = new File(subFilename);
                    if (!open()) {
                        return;
                    }
                    writeSubstrate(s);
                    close();
                });
        // Runs after every substrate file is closed, because all of them share the single mOut
        // writer.
        writeTemplates(dp, fileName);
    }






    /**
     * Open the file for writing. Print the general information.
     *
     * @return true if successful, false otherwise
     */
    protected boolean open() {
        // mFile must be set first. Any existing file is deleted and then created fresh, and a
        // timestamped comment header is written before the caller's content.
        try {
            if (mFile.delete()) {
                ALog.logDebug("Delete file '%s'", mFile);
            }
            mOut = new BufferedWriter(new FileWriter(mFile));
            Date now = new Date();
            String buffer = "#\n# Writen by OrbitIO on " + now.toString() + "\n#\n";
            print(buffer);
            return true;
        } catch (IOException e) {
            ALog.logError(e, "Error: LEF Export: %s.", e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Close the file.
     *
     * @return true if successful, false otherwise
     */
    protected boolean close() {
        // Requires a successful open(); closing also flushes everything buffered by print().
        try {
            mOut.close();
            return true;
        } catch (IOException e) {
            ALog.logError(e, "Error: LEF Export close: %s.", e.getLocalizedMessage());
            return false;
        }
    }


    protected void writeUnits(Substrate s) {
        // Every unit is fixed at 1 except DATABASE MICRONS, which uses the value chosen in
        // preLEFWrite.
        println("UNITS");
        println("  DATABASE MICRONS %d ;", mBestDbuPerMicron);
        println("  TIME NANOSECONDS 1 ;");
        println("  CAPACITANCE PICOFARADS 1 ;");
        println("  RESISTANCE OHMS 1 ;");
        println("  POWER MILLIWATTS 1 ;");
        println("  CURRENT MILLIAMPS 1 ;");
        println("  VOLTAGE VOLTS 1 ;");
        println("  FREQUENCY MEGAHERTZ 1 ;");
        println("END UNITS");
        println("");
    }

    protected void writePropertyDefinitions(Substrate s) {
        List<String> liststr = getPropertyDefinitions(s);
        // A PROPERTYDEFINITIONS block is printed only when at least one entry exists.
        if (!liststr.isEmpty()) {
            println("PROPERTYDEFINITIONS");
            for (String str : liststr) {
                println(str);
            }
            println("END PROPERTYDEFINITIONS");
        }
    }
    @SuppressWarnings("unchecked")
    private List<String> getPropertyDefinitions(Substrate s) {
        // The substrate value may hold a single definition string or a list of them; a null
        // substrate or a missing value yields an empty list.
        Object pds = s == null ? null : s.getValue("LEF58.PROPERTYDEFINITIONS");
        if (pds != null) {
            if (pds.getClass() == String.class) {
                return List.of((String)pds);
            }
            return (List<String>)pds;
        }
        return Collections.emptyList();
    }

    /**
     * Write the file preamble.
     */
    protected void writePrelude(Substrate s) {
        // Fixed header: LEF 5.8, square bus-bit brackets, a slash as hierarchy divider, and
        // Euclidean clearance.
        println("VERSION 5.8 ;");
        println("BUSBITCHARS \"[]\" ;");
        println("DIVIDERCHAR \"/\" ;");
        println("CLEARANCEMEASURE EUCLIDEAN ;");
        writePropertyDefinitions(s);
        println("");
        if (s != null)
            writeUnits(s);
        // The grid is one database unit in microns, printed with %f; 1000 units per micron gives
        // "0.001000".
        println("MANUFACTURINGGRID %f ;", 1.0 / mBestDbuPerMicron);
        println("USEMINSPACING OBS OFF ;");
        println("");
    }

    protected void writeSubstrate(Substrate s) {
        writePrelude(s);
        writeLayers(s);
    }

    @SuppressWarnings("unchecked")
    protected void writeLayers(Substrate s) {
        // Bottom-first order sets the order in which LAYER blocks appear, so any alternating
        // directions start at the lowest routing layer.
        List<Layer> layers = (List<Layer>) s.getLayers(Layer.BottomFirstSort).stream().collect(Collectors.toList());
        // Directions are invented only when no layer carries one. The counter is then reset, so
        // the first routing layer is HORIZONTAL, the next VERTICAL, and so on.
        boolean fakeDirection = layers.stream().allMatch(l -> l.getValue("direction") == null);
        if (fakeDirection)
            mAlternateDirection = 0;
        layers.stream().forEach(l -> writeLayer(l, fakeDirection));
    }

    private boolean isLayerAllowedInLEF(Layer l) {
        // Only these types produce a LAYER block; every other type is skipped entirely by
        // writeLayer.
        Layer.LayerType type = l.getType();
        return type == Layer.LayerType.Cut || type == Layer.LayerType.Route || type == Layer.LayerType.Signal
                || type == Layer.LayerType.Overlap || type == Layer.LayerType.MasterSlice;
    }

    private void writeCutLayer(Layer l) {
        println("TYPE CUT ;");
        // Spacing is stored as a Long in internal units and is scaled before printing.
        Long spacing = (Long) l.getValue("spacing");
        if (null != spacing) {
            println("SPACING " + scaleAndRoundFormat(spacing) + " ;");
        }
        println("WIDTH " + scaleAndRoundFormat(l.getWidth()) + " ;");
    }

    private void writeImplantLayer(Layer l) {
        println("TYPE IMPLANT ;");
        double w = scale(l.getWidth());
        // A zero width is replaced by 0.1 micron so that a WIDTH value is always nonzero.
        if (w == 0)
            w = 0.1;
        println("WIDTH " + roundFormat(w) + " ;");
        Long spacing = (Long) l.getValue("spacing");
        if (null != spacing) {
            println("SPACING " + scaleAndRoundFormat(spacing) + " ;");
        }
    }

    private void writeMasterSliceOrOverlapLayer(Layer l) {
        println(l.getType() == Layer.LayerType.MasterSlice ? "TYPE MASTERSLICE ;" : "TYPE OVERLAP ;");
    }

    private String toNoScientificNotation(Double v) {
        // %f always prints six decimals and never an exponent, so 2.5E-4 prints as "0.000250".
        return String.format("%f", v);
    }

    /**
     * Indexed by the parity of mAlternateDirection when directions are invented.
     */
    static final String[] kLayerDirections = { "HORIZONTAL", "VERTICAL" };
    /**
     * Advanced only by routing layers, since writeRoutingLayerDirection is called only from
     * writeRoutingLayer.
     */
    int mAlternateDirection;

    private void writeRoutingLayerDirection(Layer l, boolean fakeDirection) {
        String direction =
           fakeDirection
                ? kLayerDirections[mAlternateDirection++ & 0x01]
                : (String) l.getValue("direction");
        // Reached when directions are not invented but this layer has none; it falls back to
        // HORIZONTAL.
        if (null == direction) {
            direction = "HORIZONTAL";
        }
        println("DIRECTION " + direction + " ;");
    }

    private void writeRoutingLayerPitch(Layer l) {
        // Pitch values are Doubles written as stored, without mDistanceScale, unlike width and
        // spacing; pitch2 is printed only if pitch1 exists.
        Double pitch1 = (Double) l.getValue("pitch1");
        if (pitch1 != null) {
            print("PITCH " + toNoScientificNotation(pitch1));
            Double pitch2 = (Double) l.getValue("pitch2");
            if (pitch2 != null) {
                print(" " + toNoScientificNotation(pitch2));
            }
            println(" ;");
        } else {
            // Missing pitch triggers a warning and a fixed default of 0.56.
            double kPitch = 0.56;
            ALog.logWarn("[LAYER] No pitch information for '%s'! Default %f.", l.getName(), kPitch);
            println("PITCH " + Double.toString(kPitch) + " ;");
        }
    }

    private void writeRoutingLayerWidth(Layer l) {
        // A zero width becomes "WIDTH 0.1", matching the implant fallback.
        if (l.getWidth() == 0L) {
            println("WIDTH 0.1 ;");
        } else {
            println("WIDTH " + scaleAndRoundFormat(l.getWidth()) + " ;");
        }
    }

    private void writeRoutingLayerSpacing(Layer l) {
        Long spacing = (Long) l.getValue("spacing");
        if (null != spacing) {
            println("SPACING " + scaleAndRoundFormat(spacing) + " ;");
        } else {
            // Missing spacing triggers a warning and a fixed default of 0.23, also unscaled.
            double kSpacing = 0.23;
            ALog.logWarn("[LAYER] No spacing information for '%s'! Default %f.", l.getName(), kSpacing);
            println("SPACING " + Double.toString(kSpacing) + " ;");
        }
    }

    @SuppressWarnings("unchecked")
    private void writeRoutingLayerWireExtension(Layer l) {
        // ZERO writes 0. SPECIAL writes the parsed length constraint, or 0 when that constraint is
        // absent. If the length constraint exists but holds null, nothing is written, and any
        // other model also writes nothing.
        Constraint<String> wem = (Constraint<String>)Constraint.getConstraint(l, Constraint.getDescriptor("Wire Extension Model"));
        if (null != wem) {
            String extensionModel = (String) wem.getValue();
            if (extensionModel.equals(Constraint.WireExtensionModel.ZERO.name())) {
                println("WIREEXTENSION 0 ;");
            } else if (extensionModel.equals(Constraint.WireExtensionModel.SPECIAL.name())) {
                Constraint<String> wel = (Constraint<String>)Constraint.getConstraint(l, Constraint.getDescriptor("Wire Extension Length"));
                if (null != wel) {
                    String length = (String) wel.getValue();
                    if (null != length) {
                        println("WIREEXTENSION " + toNoScientificNotation(Double.parseDouble(length)) + " ;");
                    }
                } else {
                    println("WIREEXTENSION 0 ;");
                }
            }
        }
    }

    private void writeRoutingLayer(Layer l, boolean fakeDirection) {
        println("TYPE ROUTING ;");
        writeRoutingLayerDirection(l, fakeDirection);
        writeRoutingLayerPitch(l);
        writeRoutingLayerWidth(l);
        writeRoutingLayerSpacing(l);
        writeRoutingLayerWireExtension(l);
        // Resistance and capacitance are printed as stored, without distance scaling.
        println("RESISTANCE RPERSQ " + toNoScientificNotation(l.getResistance()) + " ;");
        println("CAPACITANCE CPERSQDIST " + toNoScientificNotation(l.getCapacitance()) + " ;");
    }

    @SuppressWarnings("unchecked")
    protected void writeLayerProperty(Layer l) {
        // The value is used as a list of strings, and each entry becomes its own PROPERTY line.
        Object prop = l.getValue("LEFDEF.PROPERTY");
        if (prop != null) {
            List<String> str = (List<String>) prop;
            if (!str.isEmpty()) {
                for (String s : str) {
                    println("PROPERTY " + s + " ;");
                }
            }
        }
    }

    /**
     * Write the layer information of the substrate.
     *
     */
    protected void writeLayer(Layer l, boolean fakeDirection) {
        if (!isLayerAllowedInLEF(l)) {
            return;
        }
        // Each block opens with LAYER and closes with END and the same name; type-specific
        // statements come first and properties last.
        println("LAYER " + l.getName());
        switch (l.getType()) {
            case Cut:
                writeCutLayer(l);
                break;
            case Overlap: // fall through
            case MasterSlice:
                writeMasterSliceOrOverlapLayer(l);
                break;
            case Signal: // fall through
            case Route:
                writeRoutingLayer(l, fakeDirection);
                break;
            case Implant:
                writeImplantLayer(l);
                break;
            default:
                // Unhandled allowed types still get an empty LAYER block; the exception is only
                // logged in debug mode.
                if (AclInfo.getDebugMode()) {
                    ALog.logDebug(new UnsupportedOperationException(), "Unsupport: Layer Type");
                }
                break;
        }
        writeLayerProperty(l);
        println("END " + l.getName());
        println("");
    }

    /**
     * Write foreign
     *
     */
    protected void writeTemplateForeign(DeviceTemplate t) {
        // FOREIGN is written only for a non-empty name. The point is added if stored, and the
        // orientation only when a point is also present.
        Object o = t.getValue("LEFDEF.FOREIGN");
        if (null != o) {
            String nameStr = (String)o;
            if (!nameStr.isEmpty()) {
                // get foreign point and orientation
                String ptStr = "";
                String orientStr = "";
                o =  t.getValue("LEFDEF.FOREIGN.PT");
                if (null != o) {
                    APoint2D pt = (APoint2D)o;
                    // The point is scaled like other coordinates. The trailing space lets the line
                    // read "FOREIGN name x y orient ;", or "FOREIGN name  ;" without a point.
                    ptStr = scaleAndRoundFormat(pt.getX()) + " " + scaleAndRoundFormat(pt.getY()) + " ";
                    o = t.getValue("LEFDEF.FOREIGN.ORIENT");
                    if (null != o) {
                        orientStr = (String)o;
                    }
                }
                println("FOREIGN " + nameStr + " " + ptStr + orientStr + " ;");
            }
        }
    }

    /**
     * Write the DeviceTemplate information.
     *
     */
    protected void writeTemplate(DeviceTemplate t) {
        // Macro order is: class, foreign, origin, size, symmetry, pins, obstacles, and then the
        // synthetic outline obstruction.
        println("MACRO " + t.getName());
        println(getMacroType(t));
        writeTemplateForeign(t);
        println("ORIGIN 0.000 0.000 ;");
        AGeom shape = t.getBounds();
        ARect bb = t.getBB();
        // The bounding-box lower-left is treated as the macro origin; SIZE is the box width and
        // height in microns.
        APoint2D offset = bb.getLL();
        println("SIZE " + scaleAndRoundFormat(bb.width()) + " BY " + scaleAndRoundFormat(bb.height()) + " ;");
        println("SYMMETRY X Y R90 ;");
        // Ports subtract this offset from their location, so pin geometry ends up relative to the
        // lower-left corner.
        t.getNets().forEach(n -> writeTerm(n, offset));
        // Obstacles are moved by the negated corner instead; a lower-left of (100,200) gives a
        // move of (-100,-200).
        APoint2D obsOffset = APoint2D.Zero().sub(offset);
        t.getObstacles().forEach(obs -> writeObs(obs, obsOffset));
        // A non-rectangular outline is also written as an obstruction on the OVERLAP layer, so the
        // true shape appears in the LEF.
        if (!(shape instanceof ARect)) {
            writeSynthObs(shape, obsOffset);
        }
        println("END " + t.getName() + "\n");
    }

    @Deprecated
    protected void writeNet(Net n, APoint2D offset) {
        // Legacy form that writes one PIN block per non-topology pin template, named after the
        // template; writeTerm is used instead.
        n.getPinTemplates().stream().filter(pinT -> pinT.getType() != PinTemplate.Type.TOPOLOGYPOINT).forEach(pinT -> {
            println("PIN " + pinT.getName());
            pinT.getPortTemplates().forEach(port -> writePort(port, offset));
            println("END " + pinT.getName());
        });
    }

    private void writeTerm(Net n, APoint2D offset) {
        // One PIN block per term of the net, named after the term; every block holds the ports of
        // all the net's pin templates, so a net with two terms repeats the same ports.
        n.getTerms().stream().forEach(term -> {
            println("PIN " + term.getName());
            writeTermAttrs(term);
            writeNetPins(n, offset);
            println("END " + term.getName());
        });
    }

    private void writeTermAttrs(Term term) {
        // Direction and use are mapped to LEF keywords by LEFDEFSyntax.
        println("DIRECTION " + LEFDEFSyntax.PinDirection.getPinDirection(term.getType()) + " ;");
        println("USE " + LEFDEFSyntax.PinUse.getPinUse(term.getUse()) + " ;");
    }

    private void writeNetPins(Net n, APoint2D offset) {
        // Topology points are not physical pins and are left out.
        n.getPinTemplates().stream().filter(pinT -> pinT.getType() != PinTemplate.Type.TOPOLOGYPOINT)
                .forEach(pinT -> pinT.getPortTemplates().forEach(port -> writePort(port, offset)));
    }

    protected void writePort(PortTemplate port, APoint2D offset) {
        println("PORT");
        PadTemplate padT = port.getPadTemplate();
        if (padT == null) {
            return;
        }
        // Port location relative to the macro corner; a location of (150,250) with a lower-left of
        // (100,200) gives (50,50), and each pad shape is moved by that.
        APoint2D p = port.getLoc().sub(offset);
        padT.getLayerShapes().forEach(ls -> writeLayerShape(ls, p));
        println("END");
    }

    protected void writeLayerShape(LayerShape ls, APoint2D loc) {
        AGeom geom = ls.getGeom();
        // Each shape is preceded by a LAYER statement, so every shape carries its own layer even
        // inside one PORT.
        println("LAYER  " + ls.getLayer().getName() + " ;");
        writeGeom(geom, loc);
    }

    protected void writeGeom(AGeom geom, APoint2D offset) {
        if (geom instanceof ACircle) {
            ACircle circle = (ACircle) geom;
            // The copy is shifted and turned into an 8-point polygon, so the stored circle stays
            // untouched and LEF, which has no circles, gets a polygon.
            ACircle zeroCircle = circle.copy();
            zeroCircle.moveBy(offset);
            APolygon poly = zeroCircle.toPoly(8);
            print("POLYGON");
            for (APoint2D pts : poly.getPoints()) {
                double x = pts.getX();
                double y = pts.getY();
                print(" " + scaleAndRoundFormat(x) + " " + scaleAndRoundFormat(y));
            }
            println(" ;");
        } else if (geom instanceof APolygon) {
            APolygon transP = ((APolygon) geom).toPoly();
            // Vertices are moved by the offset in internal units, then each one is scaled
            // separately.
            transP.moveBy(offset.getX(), offset.getY());
            print("POLYGON");
            for (APoint2D pts : transP.getPoints()) {
                double x = pts.getX();
                double y = pts.getY();
                print(" " + scaleAndRoundFormat(x) + " " + scaleAndRoundFormat(y));
            }
            println(" ;");
        } else if (geom instanceof ARect) {
            ARect boundRect = (ARect) geom;
            // Normalizing makes getLL and getUR the true minimum and maximum corners before RECT
            // is printed.
            boundRect = boundRect.normalize();
            APoint2D c = new APoint2D(offset);
            boundRect.moveBy(c.getX(), c.getY());
            APoint2D ll = boundRect.getLL();
            APoint2D ur = boundRect.getUR();
            println("RECT " + scaleAndRoundFormat(ll.getX()) + " " + scaleAndRoundFormat(ll.getY()) + " "
                    + scaleAndRoundFormat(ur.getX()) + " " + scaleAndRoundFormat(ur.getY()) + " ;");
        } else {
            // Try converting to a polygon, fall back to the bounding box
            try {
                // Other shapes are converted to a polygon. If that throws, the bounding rectangle
                // is written instead, which stops at the ARect branch.
                APolygon p = geom.toPoly();
                writeGeom(p, offset);
            } catch (Exception e) {
                ALog.flogWarn(e, "LEFOut: Cannot process the shape '%s'. Use bound box instead of.", geom);
                writeGeom(geom.getBounds(), offset);
            }
        }
    }

    protected void writeObs(Obstacle obs, APoint2D offset) {
        if (obs == null) {
            return;
        }
        // Each layer shape gets its own OBS block, so one obstacle can produce several blocks.
        obs.getLayerShapes().forEach(ls -> {
            println("OBS");
            println("LAYER %s ;", ls.getLayer().getName());
            AGeom g = ls.getGeom();
            writeGeom(g, offset);
            println("END");
        });
    }

    private String getLayerWithSameUppercaseName(String nameInUppercase) {
        // Searches the layers of every substrate in the current database case-insensitively and
        // returns the first match in its stored spelling, or null if none is found.
        return (String) Substrate.getSubstrates(OrbitApp.getCurDb()).stream()
                .flatMap(s -> s.getLayers().stream())
                .map(Layer::getName)
                .filter(n -> n.equalsIgnoreCase(nameInUppercase))
                .findAny().orElse(null);
    }
    protected void writeSynthObs(AGeom geom, APoint2D loc) {
        if (geom == null)
            return;
        println("OBS");
        // The database's own spelling is used so the name matches a defined layer; without a match
        // the literal "OVERLAP" is written.
        String overlapLayerName = getLayerWithSameUppercaseName("OVERLAP");
        if (overlapLayerName == null)
            println("LAYER OVERLAP ;");
        else println("LAYER %s ;", overlapLayerName);
        writeGeom(geom, loc);
        println("END");
    }

    /**
     * Output stream writer.
     *
     * @param fmt  the format
     * @param args the arguments
     * @return true if successful, false otherwise
     */
    protected boolean println(String fmt, Object... args) {
        // Adds a newline to the format, so arguments are still substituted by String.format.
        return print(fmt + "\n", args);
    }

    /**
     * Output stream writer.
     *
     * @param fmt  the format
     * @param args the arguments
     * @return true if successful, false otherwise
     */
    protected boolean print(String fmt, Object... args) {
        try {
            // The whole text goes through String.format; an IOException is swallowed and reported
            // only as false.
            mOut.write(String.format(fmt, args));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected String getMacroType(DeviceTemplate t) {
        // Any type not named here, including DIE, PACKAGE, STDCELL and MACRO, is written as CLASS
        // PAD.
        if (t.getType().equals(DeviceTemplate.Type.COVER)) {
            return "CLASS COVER ;";
        } else if (t.getType().equals(DeviceTemplate.Type.BUMP)) {
            return "CLASS COVER BUMP ;";
        } else if (t.getType().equals(DeviceTemplate.Type.BLOCK)) {
            return "CLASS BLOCK ;";
        } else if (t.getType().equals(DeviceTemplate.Type.RING))
            return "CLASS RING ;";
        else if (t.getType().equals(DeviceTemplate.Type.CORE))
            return "CLASS CORE ;";
        else if (t.getType().equals(DeviceTemplate.Type.ENDCAP))
            return "CLASS ENDCAP ;";
        else if (t.getType() == DeviceTemplate.Type.HARDMACRO)
            return "CLASS BLOCK BLACKBOX ;";
        else if (t.getType() == DeviceTemplate.Type.SOFTMACRO)
            return "CLASS BLOCK SOFT ;";
        else
            return "CLASS PAD ;";
    }

    /**
     * Source of template lookups and of the internal-units-per-micron scale.
     */
    protected Db mDb;
    protected File mFile;
    /**
     * Shared by every print call; it is valid only between a successful open() and close().
     */
    protected BufferedWriter mOut;
    /**
     * Set in preLEFWrite; until then it is 0, and every scaled value prints as 0.
     */
    private double mDistanceScale;
    /**
     * Chosen per export from the root template; drives UNITS and MANUFACTURINGGRID.
     */
    private int mBestDbuPerMicron;
}
