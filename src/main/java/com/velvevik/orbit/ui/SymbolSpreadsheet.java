/*
 * In-memory model for a symbol-pin spreadsheet. A Worksheet holds rows, columns, pin records and
 * two name-to-integer lists, rows hold cells, and Style collects borders and key/value attribute
 * pairs under an id, name and parent. None of these types computes anything; they only store what
 * their constructors and create methods receive. Rows and columns sit in TreeMaps keyed by number,
 * so they come out in order. The protected static fields hold one current worksheet name,
 * worksheet and device path, plus maps of worksheets and styles, all shared by every user of the
 * class.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APair;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.orbit.DevicePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SymbolSpreadsheet {

    public static final String EXCEL_DATA_NONE = "None";
    public static final String EXCEL_DATA_FIELD_PIN_NAME = "Pin Name";
    public static final String EXCEL_DATA_FIELD_NET_NAME = "Net Name";

    public static final String EXCEL_DATA_COLOR_SOURCE_PERSONALITY = "Personalities";
    public static final String EXCEL_DATA_COLOR_SOURCE_INTERFACE = "Interfaces/Personalities";

    // Members
    protected static String mWorksheetName = null;
    /**
     * Static, so it is shared by every caller and kept between uses until reassigned.
     */
    protected static DevicePath mDevicePath = null;
    protected static Worksheet mWorksheet = null;
    /**
     * Both maps are HashMaps keyed by string, so their iteration order isn't defined.
     */
    protected static Map<String, Worksheet> mWorksheets = new HashMap<String, Worksheet>();
    protected static Map<String, Style> mStyles = new HashMap<String, Style>();


    /**
     * Row object for Spreadsheet
     */
    public static class WorksheetRow {
        /**
         * Height, autoHeight and style are kept as strings, not numbers, and stored exactly as
         * given.
         */
        public long rowNum = 0;
        public String height = "";
        public String autoHeight = "";
        public String style = "";
        /**
         * Cells are kept in insertion order; nothing stops two cells from having the same column.
         */
        public ArrayList<WorksheetCell> cells = new ArrayList<WorksheetCell>();

        /**
         * WorksheetRow constructor
         * 
         * @param row
         * @param height
         * @param autoHeight
         * @param style
         */
        public WorksheetRow(long row,
                String height,
                String autoHeight,
                String style) {
            this.rowNum = row;
            this.height = height;
            this.autoHeight = autoHeight;
            this.style = style;
        }
    } // class WorksheetRow


    /**
     * Column object for Spreadsheet
     */
    public static class WorksheetCol {
        /**
         * Same shape as WorksheetRow, but for columns, with width values held as strings.
         */
        public long colNum = 0;
        public String width = "";
        public String autoWidth = "";
        public String style = "";

        /**
         * WorksheetCol constructor
         * 
         * @param col
         * @param width
         * @param autoWidth
         * @param style
         */
        public WorksheetCol(long col,
                String width,
                String autoWidth,
                String style) {
            this.colNum = col;
            this.width = width;
            this.autoWidth = autoWidth;
            this.style = style;
        }
    } // class WorksheetCol

    /**
     * Cell object for Spreadsheet
     */
    public static class WorksheetCell {
        /**
         * Position is final, so a cell can't be moved; style, type, data and formula stay
         * writable.
         */
        public final long rowNum;
        public final long colNum;
        public String style;
        public String type;
        public String data;
        public String formula;

        /**
         * WorksheetCell constructor
         * 
         * @param row
         * @param col
         * @param style
         * @param type
         * @param data
         * @param formula
         */
        public WorksheetCell(long row,
                long col,
                String style,
                String type,
                String data,
                String formula) {
            this.rowNum = row;
            this.colNum = col;
            this.style = style;
            this.type = type;
            this.data = data;
            this.formula = formula;
        }
    } // class WorksheetCell

    /**
     * Worksheet object for Spreadsheet
     */
    public static class Worksheet {
        public String name = "";
        /**
         * numRows and numCols are plain counters, not derived from rows or cols, so code that adds
         * rows or columns must keep them in step.
         */
        public int numRows = 0;
        public int numCols = 0;
        /**
         * Keyed by number, so rows and columns iterate in ascending order whatever the insertion
         * order, and putting an existing number replaces that entry. Example: rows added as 3, 1,
         * 2 iterate as 1, 2, 3.
         */
        public TreeMap<Long, WorksheetRow> rows = new TreeMap<Long, WorksheetRow>();
        public TreeMap<Long, WorksheetCol> cols = new TreeMap<Long, WorksheetCol>();
        /**
         * Sorted by name; a repeated name replaces its integer rather than adding an entry.
         */
        public TreeMap<String, Integer> personalitiesList = new TreeMap<String, Integer>();
        public TreeMap<String, Integer> interfacesList = new TreeMap<String, Integer>();
        /**
         * Pin records in insertion order, not sorted by position.
         */
        public ArrayList<PinInfo> pinsList = new ArrayList<PinInfo>();

        /**
         * Worksheet constructor
         * 
         * @param name
         */
        public Worksheet(String name) {
            // A new worksheet starts with zero counts and empty collections.
            this.name = name;
            numRows = 0;
            numCols = 0;
            rows.clear();
            cols.clear();
            personalitiesList.clear();
            interfacesList.clear();
            pinsList.clear();
        }

        /**
         * PinInfo object for Spreadsheet
         */
        public static class PinInfo {
            /**
             * One pin's record: its template, grid position, location, net name, two part strings
             * and a DbObject in perOrIntf; every field is public and writable.
             */
            public PinTemplate pin = null;
            public String netName = null;
            public String part1Str = null;
            public String part2Str = null;
            public long rowNum = 0;
            public long colNum = 0;
            public long xLoc = 0;
            public long yLoc = 0;
            public DbObject perOrIntf = null;

            /**
             * PinInfo constructor
             * 
             * @param pin
             * @param row
             * @param col
             * @param x
             * @param y
             * @param perOrIntf
             * @param netName
             * @param part1Str
             * @param part2Str
             */
            public PinInfo(PinTemplate pin,
                    long row,
                    long col,
                    long x,
                    long y,
                    DbObject perOrIntf,
                    String netName,
                    String part1Str,
                    String part2Str) {
                // The constructor's parameter order (row, col, x, y, perOrIntf, netName, part1Str,
                // part2Str) differs from the field order, and neighbouring long or String
                // parameters can be swapped without a compile error.
                this.pin = pin;
                this.rowNum = row;
                this.colNum = col;
                this.xLoc = x;
                this.yLoc = y;
                this.perOrIntf = perOrIntf;
                this.netName = netName;
                this.part1Str = part1Str;
                this.part2Str = part2Str;
            }
        } // class PinInfo
    } // class Worksheet

    /**
     * Style Border object for Spreadsheet
     */
    public static class StyleBorder {
        /**
         * All four border attributes are final strings, fixed at construction.
         */
        public final String position;
        public final String color;
        public final String lineStyle;
        public final String weight;

        /**
         * StyleBorder constructor
         * 
         * @param position
         * @param color
         * @param lineStyle
         * @param weight
         */
        public StyleBorder(String position,
                String color,
                String lineStyle,
                String weight) {
            this.position = position;
            this.color = color;
            this.lineStyle = lineStyle;
            this.weight = weight;
        }
    }

    /**
     * Style object for Spreadsheet
     */
    public static class Style {
        /**
         * id, name and parent are fixed at construction; the lists are final references whose
         * contents grow through the create methods.
         */
        public final String id;
        public final String name;
        public final String parent;
        public final List<StyleBorder> borders = new ArrayList<StyleBorder>();
        public final List<APair<String, String>> alignments = new ArrayList<APair<String, String>>();
        public final List<APair<String, String>> fonts = new ArrayList<APair<String, String>>();
        public final List<APair<String, String>> interiors = new ArrayList<APair<String, String>>();
        public final List<APair<String, String>> numberFormats = new ArrayList<APair<String, String>>();
        public final List<APair<String, String>> protections = new ArrayList<APair<String, String>>();

        /**
         * Style constructor
         * 
         * @param id
         * @param name
         * @param parent
         */
        public Style(String id,
                String name,
                String parent) {
            this.id = id;
            this.name = name;
            this.parent = parent;


            borders.clear();
            alignments.clear();
            fonts.clear();
            interiors.clear();
            numberFormats.clear();
            protections.clear();
        }

        /**
         * Appends a new border; a second border with the same position is kept alongside the
         * first.
         */
        public void createBorder(String position,
                String color,
                String lineStyle,
                String weight) {
            StyleBorder b = new StyleBorder(position, color, lineStyle, weight);
            borders.add(b);
        }

        /**
         * Appends a key/value pair in call order; a repeated key adds a second pair instead of
         * replacing the first.
         */
        public void createAlignment(String key,
                String val) {
            APair<String, String> pair = new APair<String, String>(key, val);
            alignments.add(pair);
        }

        /**
         * Font pairs follow the same append-only rule as alignments.
         */
        public void createFont(String key,
                String val) {
            APair<String, String> pair = new APair<String, String>(key, val);
            fonts.add(pair);
        }

        /**
         * Interior pairs are appended the same way, so duplicates are kept.
         */
        public void createInterior(String key,
                String val) {
            APair<String, String> pair = new APair<String, String>(key, val);
            interiors.add(pair);
        }

        /**
         * Number-format pairs are appended in call order.
         */
        public void createNumberFormats(String key,
                String val) {
            APair<String, String> pair = new APair<String, String>(key, val);
            numberFormats.add(pair);
        }

        /**
         * Protection pairs are appended in call order, like the other attribute lists.
         */
        public void createProtections(String key,
                String val) {
            APair<String, String> pair = new APair<String, String>(key, val);
            protections.add(pair);
        }
    } // class Style

}
