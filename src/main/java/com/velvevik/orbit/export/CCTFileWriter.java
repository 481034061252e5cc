/*
 * Writes parenthesised CCT text through a fixed-width line buffer into a PrintWriter. init must
 * run first to size the buffer and open the file; startElement and startElementNewLine open a
 * scope and deepen the indent, the put methods append space-separated tokens, closeElement appends
 * ')' and lowers the indent, and flush then close finish the file. putString owns the shared state
 * mLine, mColumn and mIndent and starts a new line before a token would reach CCT_MAX_COLUMNS.
 * writeShape maps geometry types onto circle, path, rect, polygon and qarc elements and turns
 * other shapes into polygons before writing them.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.geom.AArc;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.AOutlineGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.function.Function;

public class CCTFileWriter {
    public static final int CCT_MAX_COLUMNS = 100;

    // Use this environment variable to set the resolution to transform arcs to polygon.
    public static final String ENVVAR_DEFAULT_ARC_TO_POLY_RESOLUTION = "OIO_CCT_FILE_WRITER_ARC2POLY_RES";

    // Default arc resolution is the environment value or declared value.
    public static int DEFAULT_ARC_TO_POLY_RESOLUTION = Optional.ofNullable(System.getenv(ENVVAR_DEFAULT_ARC_TO_POLY_RESOLUTION)).map(val -> AUtil.parseInt(val))
            .orElse(32);

    // Use this static variable to set the arc2poly resolution for all instances of this class.
    public static int sArc2PolyResolution = DEFAULT_ARC_TO_POLY_RESOLUTION;

    public enum Directive {
        No_Space, Space, Start
    }

    /**
     * mIndent is the open-scope depth and also the column where a fresh line starts; mColumn is
     * the next free slot in mLine.
     */
    int mIndent, mColumn, mMaxColumns;
    char[] mLine;

    PrintWriter mOut = null;

    public boolean init(File cctF) {

        mMaxColumns = CCT_MAX_COLUMNS;
        // The buffer holds exactly one output line of CCT_MAX_COLUMNS characters.
        mLine = new char[mMaxColumns];

        try {
            mOut = new PrintWriter(cctF);
        } catch (FileNotFoundException fnfe) {
            ALog.logError(fnfe, "Error opening output file '%s'.", cctF.getAbsolutePath());
            return false;
        }

        return true;
    }

    public void close() {
        mOut.close();
    }

    /** Start a name scope with an opening parenthesis. */
    public void startElement(String text) {
        putString(text, Directive.Start);
    }

    /** Start a name scope on a new line. */
    public void startElementNewLine(String text) {
        // Prints any pending content first, so the new scope always begins on its own line,
        // indented one column per open scope.
        printString();
        Arrays.fill(mLine, ' ');
        putString(text, Directive.Start);
    }

    /** Close an open name scope. */
    public void closeElement() {
        putString(")", Directive.No_Space);
        // The indent drops after the paren is placed, so a ')' that forces a wrap still lands at
        // the inner scope's indent.
        mIndent--;
    }

    /** Update the indent and column and puts a ( as necessary. */
    protected void putString(String text, Directive space) {
        int extra = 0;
        int strLen = text.length();

        if (space == Directive.Space) {
            extra = 1;
        } else if (space == Directive.Start) {
            extra = 2;
        }

        // Wraps before writing when the token and its separators would reach the last column.
        if (mColumn + strLen + extra >= mMaxColumns) {
            printString();
        }
        // No leading space at the start of a line or for a No_Space token such as ')'.
        if (mColumn != mIndent && space != Directive.No_Space) {
            mLine[mColumn++] = ' ';
            extra--;
        }
        if (space == Directive.Start) {
            mLine[mColumn++] = '(';
            extra--;
            mIndent++;
        }
        // A token still too long after wrapping is printed on its own line, unbuffered, and the
        // buffer restarts at the indent.
        if (mColumn + strLen + extra >= mMaxColumns) {
            printString();
            mOut.println(text);
            resetLine();
        } else {
            for (int i = 0; i < text.length(); i++) {
                mLine[mColumn + i] = text.charAt(i);
            }
            mColumn += strLen;
        }
    }

    /**
     * Prints the pending line to the output stream.
     **/
    public void flush() {
        printString();
    }

    /**
     * Prints the current line if it has content and resets the line to the current indent.
     */
    private void printString() {
        // Prints the whole buffer, so every line written here is CCT_MAX_COLUMNS characters long,
        // padded with blanks.
        if (mColumn != mIndent) {
            mOut.println(mLine);
            Arrays.fill(mLine, ' ');
        }
        resetLine();
    }

    /** writes a string with a preceding space */
    public void putFieldName(String text) {
        putString(text, Directive.Space);
    }

    /** writes a string with a preceding space */
    public void putElement(String text) {

        // We need to wrap the string in single quotes if it has spaces, parenthesis
        if (text.contains(" ") || text.contains("(") || text.contains(")")) {
            text = String.format("\'%s\'", text);
        }

        putString(text, Directive.Space);
    }

    /**
     * Writes a long value with a preceding space.
     */
    public void putLong(long value) {
        String text = String.format("%d", value);
        putString(text, Directive.Space);
    }

    /**
     * Writes a float value with a preceding space.
     */
    public void putFloat(float value) {
        // %f always gives six fraction digits, e.g. 1.5 becomes 1.500000.
        String text = String.format("%f", value);
        putString(text, Directive.Space);
    }

    /**
     * Writes a double value with a preceding space.
     */
    public void putDouble(double value) {
        // The default DecimalFormat follows the default locale, using its grouping and at most
        // three fraction digits, e.g. 1234.5678 becomes 1,234.568 in an English locale.
        DecimalFormat df = new DecimalFormat();
        String text = df.format(value);
        putString(text, Directive.Space);
    }

    private void resetLine() {
        for (int i = 0; i < mIndent; i++) {
            mLine[i] = ' ';
        }
        mColumn = mIndent;
    }

    /**
     * Writes a small nested sample to a fixed local path, showing the indentation and the quoting
     * of values that contain spaces.
     */
    public static void testCCTWriter() {
        CCTFileWriter cctW = new CCTFileWriter();
        File cctFile = new File("d:\\new.txt");

        cctW.init(cctFile);

        cctW.startElement("World");
        cctW.putElement(OrbitIO.getCurDb().toString());

        cctW.startElementNewLine("Places");

        cctW.startElementNewLine("Bali");
        cctW.putElement("cool");
        cctW.closeElement();

        cctW.startElementNewLine("Belize");
        cctW.putElement("yo cool");
        cctW.closeElement();

        cctW.startElementNewLine("Toronto");
        cctW.putElement("very bad");
        cctW.closeElement();

        cctW.closeElement();
        cctW.closeElement();

        cctW.flush();
        cctW.close();
    }

    /**
     * Remembers each fallback message already logged so a shape type is reported once per writer.
     */
    protected HashSet<String> mShapeMsgsOutput = new HashSet<>();
    protected boolean mArc2PolyMsgOutput = false;

    /**
     * Writes an AGeom as a shape using the specified layer name and unit conversion function.
     * @param geom the geometry
     * @param layerName the layer to put it on
     * @param unitConversion unit converter function from Long to String
     */
    public void writeShape(AGeom geom, String layerName, Function<Long, String> unitConversion) {
        // Branches are tested in order and the first instanceof match wins, so a subclass of a
        // type tested later is written by the earlier branch.
        if (geom instanceof ACircle) {
            ACircle c = (ACircle) geom;

            startElementNewLine("circle");
            putElement(layerName);
            // A circle is written as its diameter followed by the centre's x and y.
            putElement(unitConversion.apply(c.getD()));
            putElement(unitConversion.apply(c.getC().getX()));
            putElement(unitConversion.apply(c.getC().getY()));
            closeElement();

        } else if (geom instanceof ALine) {

            ALine line = (ALine) geom;
            startElementNewLine("path");
            putElement(layerName);
            // A line carries no width of its own, so it is written as a two-point path with a
            // fixed width of 1000000 passed through the unit converter.
            putElement(unitConversion.apply(1000000L));
            putElement(unitConversion.apply(line.getP0().getX()));
            putElement(unitConversion.apply(line.getP0().getY()));
            putElement(unitConversion.apply(line.getP1().getX()));
            putElement(unitConversion.apply(line.getP1().getY()));
            closeElement();

        } else if (geom instanceof ARect) {
            ARect r = (ARect) geom;

            startElementNewLine("rect");
            putElement(layerName);
            putElement(unitConversion.apply(r.getLL().getX()));
            putElement(unitConversion.apply(r.getLL().getY()));
            putElement(unitConversion.apply(r.getUR().getX()));
            putElement(unitConversion.apply(r.getUR().getY()));
            closeElement();

        } else if (geom instanceof APath) {

            APath path = (APath) geom;

            startElementNewLine("path");
            putElement(layerName);
            putElement(unitConversion.apply(path.getWidth()));

            path.getPoints().stream().forEach(pt -> {
                putElement(unitConversion.apply(pt.getX()));
                putElement(unitConversion.apply(pt.getY()));
            });

            closeElement();

        } else if (geom instanceof APolygon) {
            APolygon poly = (APolygon) geom;

            startElementNewLine("polygon");
            putElement(layerName);
            // Polygons are written with a zero width before their points.
            putElement(unitConversion.apply(0L));

            for (APoint2D p : poly.getPoints()) {
                putElement(unitConversion.apply(p.getX()));
                putElement(unitConversion.apply(p.getY()));
            }
            closeElement();
        }

        else if (geom instanceof AArc) {

            AArc arc = (AArc) geom;
            startElementNewLine("qarc");
            putElement(layerName);
            putElement(unitConversion.apply(1000000L));
            // The qarc lists P1, then P0, then the centre, each as an x and y pair.
            putElement(unitConversion.apply(arc.getP1().getX()));
            putElement(unitConversion.apply(arc.getP1().getY()));
            putElement(unitConversion.apply(arc.getP0().getX()));
            putElement(unitConversion.apply(arc.getP0().getY()));
            putElement(unitConversion.apply(arc.getCenter().getX()));
            putElement(unitConversion.apply(arc.getCenter().getY()));
            closeElement();
        }

        else if (geom instanceof AOutlineGeom) {

            if (!mArc2PolyMsgOutput) {
                ALog.logInfo("Converting AOutlineGeom to polygon, arcs will be estimated with %d points.", sArc2PolyResolution);
                mArc2PolyMsgOutput = true;
            }

            AOutlineGeom og = (AOutlineGeom) geom;
            // The shape's own arc resolution is swapped for the shared one only while it converts
            // to a polygon, then restored so the geometry object keeps its setting.
            int oldResolution = ((AOutlineGeom) geom).setArcToPolyResultion(sArc2PolyResolution);
            APolygon poly = geom.toPoly();
            writeShape(poly, layerName, unitConversion);
            og.setArcToPolyResultion(oldResolution);

        } else {

            String msg = String.format("Using polygon for shapes of type: %s", geom.getClass().getName());
            if (!mShapeMsgsOutput.contains(msg)) {
                ALog.logInfo(msg);
                mShapeMsgsOutput.add(msg);
            }
            // Other shapes are converted to polygons and written through the polygon branch by the
            // recursive call.
            APolygon poly = geom.toPoly();
            writeShape(poly, layerName, unitConversion);
        }

    }


}
