/*
 * Builds a ball map for a device's ball pads and saves it as a spreadsheet XML workbook. showFor
 * collects options in a save dialog and then runs init and write through Cp.exec. write resets the
 * per-export state, builds one worksheet through getData, and streams the styles and every stored
 * worksheet through ExcelXmlWriter. getData places each pad on a row/column grid using its
 * coordinates and a derived pitch, can add row and column headers split from pin names, fills each
 * cell with up to three text fields and a personality or interface color, and adds a legend of
 * counts. All of this works on shared static state (worksheet maps, styles, header maps, flags and
 * maxima), so init has to run before write.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.xml.AXmlUtil;
import com.velvevik.orbit.AlphabetFull;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.ImportSpreadsheetReader;
import com.velvevik.orbit.ui.SymbolSpreadsheet;
import com.velvevik.orbit.ui.SymbolSpreadsheet.Worksheet.PinInfo;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ExportSymbolSpreadsheet extends SymbolSpreadsheet {

    /**
     * Grid origin for pins and the header row and column. writeWorksheet later shifts the smallest
     * used row and column key to index 1. These values therefore place the grid, headers and
     * legend relative to each other, not at a fixed position in the file.
     */
    public static final int     EXCEL_START_ROW         = 4;
    public static final int     EXCEL_START_COL         = 4;

    /**
     * Passed to writeStartDocument and also written as the Version document property.
     */
    public static final String  EXCEL_XML_VERSION       = "1.0";
    /**
     * writeHeader binds this namespace both as the default namespace and as the ss prefix, which
     * is why attributes are written with literal "ss:" names.
     */
    public static final String  EXCEL_XML_SPREADSHEET_NS= "urn:schemas-microsoft-com:office:spreadsheet";
    public static final String  EXCEL_XML_OFFICE_NS     = "urn:schemas-microsoft-com:office:office";
    public static final String  EXCEL_XML_EXCEL_NS      = "urn:schemas-microsoft-com:office:excel";
    public static final String  EXCEL_XML_NS_URL        = "http://www.w3.org/TR/REC-html40";

    /**
     * Style id for pin cells without a personality or interface color. It is also the parent of
     * every color style and the style of all header cells.
     */
    public static final String  EXCEL_DEFAULT_PIN_STYLE = "Pin";

    /**
     * Written as ss:Width and ss:Height on every column and row this class creates.
     */
    public static final String  EXCEL_CELL_DEFAULT_WIDTH= "80";
    public static final String  EXCEL_CELL_DEFAULT_HEIGHT="60";

    /**
     * Writer for the current write call; each call replaces it and closes it in its finally block.
     */
    protected static ExcelXmlWriter mXmlWriter = null;

    protected static AFileChooser   mFileChooser    = null;
    protected static JCheckBox      mInsertSheet;
    /**
     * Checkbox states mirrored into plain flags so they can be read after the dialog closes. write
     * reads mInsertFlag directly, because it is not passed through Cp.exec.
     */
    protected static boolean        mInsertFlag     = false;
    protected static JCheckBox      mOpenExcel;
    protected static boolean        mOpenExcelFlag  = false;
    protected static JTextField     mDisplayText;

    protected static JComboBox<String>   mPTextCombo;
    protected static JComboBox<String>   mSTextCombo;
    protected static JComboBox<String>   mTTextCombo;
    /**
     * Current primary, secondary and tertiary text choices, passed to write as fieldName1,
     * fieldName2 and fieldName3.
     */
    protected static String         mPTextStr       = "";
    protected static String         mSTextStr       = "";
    protected static String         mTTextStr       = "";
    /**
     * The switch statements in createPinRowsAndCells match these literals; any other value is
     * treated as a soft field name on the pin template.
     */
    protected static final String[] mFieldTextList  = { "None", "Net Name", "Pin Name" };

    protected static JComboBox<String>   mColorSourceCombo;
    /**
     * derivePinData compares these exact strings, and setDefaultColorOption selects them by value.
     */
    protected static String         mColorSource    = "";
    protected static final String[] mColorSourceList = {
                                        "None",
                                        "Personalities",
                                        "Interfaces/Personalities"};

    /**
     * Stays true while pin names can still yield headers. write sets it back to true;
     * derivePinData clears it when a pin name does not split, and getData clears it when a row or
     * column group has no common part.
     */
    protected static boolean mApplyHeaders = true;
    /**
     * Largest pin column and row found by derivePinData. Each is raised by 2 when headers apply,
     * so the trailing header row and column land just past the last shifted pin.
     */
    protected static long mMaxColumns =0;
    protected static long mMaxRows = 0;

    /**
     * Header text keyed by the row or column number the pins had before adjustPinRowsAndColumns
     * shifted them by one. write clears both maps.
     */
    protected static HashMap<Long, String> mRowHeaderList = new HashMap<Long, String>();
    protected static HashMap<Long, String> mColHeaderList = new HashMap<Long, String>();

    /**
     * Keeps mInsertFlag in step with the checkbox and shows which sheet name will be replaced.
     */
    protected static ActionListener mInsertListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            mInsertFlag = mInsertSheet.isSelected();
                mDisplayText.setText(mInsertFlag ?
                                        "Sheet '" + mWorksheetName + "' will be replaced in spreadsheet file." :
                                        "");
            }
        };

    /**
     * Each text listener copies the new selection into its string field, so showFor can pass it on
     * after the dialog closes.
     */
    protected static ActionListener mPTextListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            mPTextStr = mPTextCombo.getSelectedItem().toString();
        }
    };

    protected static ActionListener mSTextListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            mSTextStr = mSTextCombo.getSelectedItem().toString();
        }
    };

    protected static ActionListener mTTextListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            mTTextStr = mTTextCombo.getSelectedItem().toString();
        }
    };

    /**
     * Fires for user changes and for setSelectedItem in setDefaultColorOption, keeping
     * mColorSource equal to the shown choice.
     */
    protected static ActionListener mColorSourceListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            mColorSource = mColorSourceCombo.getSelectedItem().toString();
        }
    };

    protected static ActionListener mOpenExcelListener = new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            mOpenExcelFlag = mOpenExcel.isSelected();
        }
    };

    /**
     * Fills mWorksheet for mDevicePath. derivePinData must run first, because checkHeadersOk
     * groups pins by the rows, columns and name parts it assigns. Headers are added only when
     * every row and every column has a constant name part. The pins are then moved one row down
     * and one column right, so the header row and column fit at the start position and at the
     * raised maxima. The legend comes last because its column is placed from mMaxColumns,
     * including the two header columns.
     */
    public static void getData(String fieldName1,
                               String fieldName2,
                               String fieldName3,
                               String colorSource) {

        // Derive pin locations and pitch size
        // Will also create any unique  personalities and interfaces in the mWorksheet Map
        derivePinData(colorSource);
        // Both checks must pass, and the row check runs first. A failure in either clears
        // mApplyHeaders, and the pins are not shifted.
        if (mApplyHeaders) {
            if (!(checkHeadersOk(true) && checkHeadersOk(false))) {
                mApplyHeaders = false;
            } else {
                // Two rows and two columns are added: one of each for the header at the start
                // position, and one of each for the header just past the shifted grid.
                mMaxRows += 2; // Add a couple rows for headers
                mMaxColumns += 2; // Add a couple columns for headers
                adjustPinRowsAndColumns();
                createHeaderRowColumnCells();
            }
        }

        // This note is logged whether headers failed on a pin name in derivePinData or on a row or
        // column group just above.
        if (!mApplyHeaders) {
            ALog.logInfo("Note that row and column headers could not be generated from the pin names of this " +
                         "package device, so please select pin name as part of the primary or secondary text.");
        }

        createPinRowsAndCells(fieldName1, fieldName2, fieldName3);

        // The legend is added even without headers; it only needs the counts gathered by
        // derivePinData.
        createLegendCells();
        return;

    }

    /**
     * Collects each ball pad on the selected substrate into mWorksheet.pinsList, then gives it a
     * grid row and column. Along the way it tracks extreme coordinates and the smallest pad
     * dimension, counts personalities or interfaces according to colorSource, and splits pin names
     * for headers. After the loop it derives the X and Y pitch and converts coordinates into cell
     * positions. It does nothing when mDevicePath is null.
     */
    private static void derivePinData(String colorSource) {

        // llX and brY keep the smallest X and Y; llY and brX keep the largest. Each starts at the
        // opposite extreme, so the first pad sets it. Rows are counted down from the largest Y, so
        // the pads with the largest Y go to EXCEL_START_ROW.
        long        llX         = Long.MAX_VALUE;
        long        llY         = Long.MIN_VALUE;

        long        brX         = Long.MIN_VALUE;
        long        brY         = Long.MAX_VALUE;

        // Smallest width or height over all pad templates. Half of it is the smallest gap
        // calculatePitch accepts as a pitch.
        long        pinSize     = Long.MAX_VALUE;

        long        xPitch      = 0;
        long        yPitch      = 0;

        long        numRows     = 0, numColumns = 0;

        if(mDevicePath == null) {
            return;
        }

        Substrate subst = mDevicePath.getDevice().getSubstrate();

        for(DevicePath path : mDevicePath.getDescendants(true)) {
            // Same substrate as the selected path (for BGAs, which may have multiple substrates)
            if(path.getDevice().getSubstrate() != subst) {
                continue;
            }

            for(PinInstance pin : path.getLast().getPins()) {

                // Only ball pads that have a template are mapped; other pins are skipped entirely
                // and are neither counted nor placed.
                if(pin.getType() != PinTemplate.Type.BALLPAD) { continue; }

                PinTemplate pt = pin.getPinTemplate();
                if(pt == null) { continue; }

                if(llX > pin.getLoc().getX()) {
                    llX = pin.getLoc().getX();
                }
                if(llY < pin.getLoc().getY()) {
                    llY = pin.getLoc().getY();
                }

                if(brX < pin.getLoc().getX()) {
                    brX = pin.getLoc().getX();
                }
                if(brY > pin.getLoc().getY()) {
                    brY = pin.getLoc().getY();
                }

                long pinWidth = pt.getBounds().width();
                long pinHeight = pt.getBounds().height();
                long minDim = Math.min(pinWidth, pinHeight);
                if (pinSize > minDim) {
                     pinSize = minDim;
                }

                // dbObj stays null for "None". It is stored in PinInfo, so createPinRowsAndCells
                // colors only pins that carry one.
                DbObject dbObj = null;
                if (!colorSource.equals("None")) {
                    boolean isInterface = false;
                    dbObj = pin != null ? pin.getPersonality() : null;

                    // With "Interfaces/Personalities", the interface of the floorplan pin's owner
                    // replaces the personality whenever an owner exists. If that owner has no
                    // interface, dbObj becomes null, and the pad is neither counted nor colored
                    // even if it has a personality.
                    if (colorSource.equals("Interfaces/Personalities")) {
                        FloorplanPin fPin = FloorplanPin.find(pt, path);
                        if(fPin != null && fPin.getOwner() != null) {
                            dbObj = fPin.getOwner().getMyInterface();
                            isInterface = true;
                        }
                    }

                    // These counts feed the legend. Interfaces are keyed by toStringPath and
                    // personalities by name, the same strings createPinRowsAndCells uses as style
                    // ids. For example, three pads with one personality leave a count of 3 under
                    // its name.
                    if (dbObj != null) {
                        int count = 0;
                        if (isInterface) {
                            if (mWorksheet.interfacesList.get(
                                    ((Interface)dbObj).toStringPath()) == null) {
                                 mWorksheet.interfacesList.put(
                                     ((Interface)dbObj).toStringPath(), 1);
                            } else {
                                count =  mWorksheet.interfacesList.get(
                                     ((Interface)dbObj).toStringPath()).intValue();
                                 mWorksheet.interfacesList.put(
                                     ((Interface)dbObj).toStringPath(), ++count);
                            }
                        } else {
                            if (mWorksheet.personalitiesList.get(
                                    ((Personality)dbObj).getName()) == null) {
                                 mWorksheet.personalitiesList.put(
                                     ((Personality)dbObj).getName(), 1);
                            } else {
                                count = mWorksheet.personalitiesList.get(
                                     ((Personality)dbObj).getName()).intValue();
                                 mWorksheet.personalitiesList.put(
                                     ((Personality)dbObj).getName(), ++count);
                            }
                        }
                    }
                }

                // A net resolved into another device template is replaced by this template's
                // unused net, so the cell shows that net's name. A null net gives an empty name.
                Net net = NetMap.getNetAt(pin.getNet(), path, mDevicePath.getDeviceTemplate());
                if(net != null && net.getDeviceTemplate() != mDevicePath.getDeviceTemplate()) {
                    net = mDevicePath.getDeviceTemplate().getNetUnused();
                }
                String netName = net == null ? "" : net.getName();
                String pinName = pt.getName();
                String part1 = null;
                String part2 = null;
                // To give header parts, a name needs a letter, a digit 1-9, exactly one run of
                // digits and exactly one run of non-digits. Any pad that fails clears
                // mApplyHeaders for the whole export. Later pads then skip the split and keep null
                // parts, which checkHeadersOk rejects.
                if (mApplyHeaders) {
                    //at least one letter
                    if(pinName.isEmpty() || !pinName.matches(".*[A-Za-z].*") ||
                       !pinName.matches(".*[1-9].*")) {
                        mApplyHeaders = false;
                    } else {
                        Pattern pattern = Pattern.compile("\\d+");
                        Matcher matcher = pattern.matcher(pinName);
                        String numericStr = null;
                        int indexNum = -1;
                        // A second digit run ends the split; for example "A1B2" fails here.
                        while (matcher.find()) {
                           if (numericStr != null) {
                               mApplyHeaders = false;
                               break;
                           }
                           numericStr = pinName.substring(matcher.start(),matcher.end());
                           indexNum = matcher.start();
                        }
                        if (mApplyHeaders) {
                           // The same check for non-digit runs. "A1B" fails here, and punctuation
                           // counts as non-digit, so "A-1" splits into "A-" and "1".
                           pattern = Pattern.compile("\\D+");
                           matcher = pattern.matcher(pinName);
                           String alphaStr = null;
                           int indexAlpha = -1;
                           while(matcher.find()) {
                               if (alphaStr != null) {
                                   mApplyHeaders = false;
                                   break;
                               }
                               alphaStr = pinName.substring(matcher.start(),matcher.end());
                               indexAlpha = matcher.start();
                            }
                            // part1 is whichever run comes first: "AB12" gives part1 "AB" and
                            // part2 "12", while "12AB" gives part1 "12" and part2 "AB".
                            part1 = indexNum < indexAlpha ? numericStr : alphaStr;
                            part2 = indexNum > indexAlpha ? numericStr : alphaStr;
                        }
                    }
                }
                // Row and column start at 0 and are set after the loop, once the pitch is known.
                // The stored location is the template's location.
                PinInfo p = new PinInfo(pt,
                                        0,
                                        0,
                                        pt.getLoc().getX(),
                                        pt.getLoc().getY(),
                                        dbObj, netName,
                                        part1, part2);
                mWorksheet.pinsList.add(p);
            }
        }
        // Each sort orders the pins along one axis, so calculatePitch compares neighbouring
        // coordinates.
        Collections.sort(mWorksheet.pinsList, new XCompare());
        xPitch = calculatePitch(mWorksheet.pinsList, pinSize/2, true);
        Collections.sort(mWorksheet.pinsList, new YCompare());
        yPitch = calculatePitch(mWorksheet.pinsList, pinSize/2, false);

        // These counts feed only the warning below. For example, Y from 100 to 900 with a pitch of
        // 100 gives 9 rows.
        numRows = (llY-brY)/yPitch + 1;
        numColumns = (brX-llX)/xPitch + 1;

        if(numRows > 500 ||
           numColumns > 500) {
            ALog.logInfo("Warning: identified more than 500 rows or columns");
        }
        // Example: with llX 50 and xPitch 100, a pad at X 350 gets column 300/100+4 = 7. Rows are
        // measured down from the largest Y in the same way. Integer division truncates, so a pad
        // off the pitch grid falls into the lower row or column. The maxima end as the last
        // occupied row and column.
        for(PinInfo pin : mWorksheet.pinsList) {
            pin.rowNum = Math.abs(pin.yLoc-llY)/yPitch + EXCEL_START_ROW;
            pin.colNum = Math.abs(pin.xLoc-llX)/xPitch + EXCEL_START_COL;
            mMaxColumns = Math.max(pin.colNum,mMaxColumns);
            mMaxRows = Math.max(pin.rowNum,mMaxRows);
        }

    }

    /**
     * Checks whether each grid row (rowCheck true) or column shares one name part, and records
     * that part as its header. Sorting makes each row or column a contiguous group. Within a
     * group, non-empty part1 values are compared with the group's first value, falling back to
     * part2, and the constant part is stored under the group's index. Example: "C1", "C2", "C5" in
     * one row give row header "C"; "A3", "B3", "C3" in one column fail on part1 and give "3". It
     * returns false on an empty list, on any pin without parts, or on a group where neither part
     * is constant. It reorders pinsList.
     */
    private static boolean checkHeadersOk(boolean rowCheck) {
        long curIndex = -1;
        ArrayList<String> list1 = new ArrayList<String>();
        ArrayList<String> list2 = new ArrayList<String>();
        if (mWorksheet.pinsList.isEmpty()) {
            return false;
        }
        Collections.sort(mWorksheet.pinsList, rowCheck ? new RowColCompare() : new ColRowCompare());
        for(PinInfo pin : mWorksheet.pinsList) {

            long index = rowCheck ? pin.rowNum : pin.colNum;
            // curIndex names the group being collected; a change of index closes the previous
            // group.
            if (curIndex == -1) {
                curIndex = index;
            }
            if (pin.part1Str == null || pin.part2Str == null) {
                return false;
            }
            boolean match = true;
            if (curIndex != index) {
                String str = null;
                Iterator<String> itr = list1.iterator();
                String curStr;
                while (itr.hasNext()) {
                    curStr = itr.next();
                    if (str == null) {
                        str = curStr;
                    }
                    if(!curStr.isEmpty() && !str.equals(curStr)) {
                        match = false;
                        break;
                    }
                }
                if (!match) {
                    str = null;
                    match = true;
                    itr = list2.iterator();
                    while (itr.hasNext()) {
                        curStr = itr.next();
                        if (str == null) {
                            str = curStr;
                        }
                        if(!curStr.isEmpty() && !str.equals(curStr)) {
                            match = false;
                            break;
                        }
                    }
                }
                // The constant part becomes the header for the closed group. The lists are then
                // emptied and collection moves to the new index.
                if (!match) {
                    return false;
                } else {
                    if (rowCheck) {
                        mRowHeaderList.put(curIndex, str);
                    } else {
                        mColHeaderList.put(curIndex, str);
                    }
                    list1.clear();
                    list2.clear();
                    curIndex = index;
                }
            }
            // The current pin is added after any group is closed, so it starts the new group.
            list1.add(pin.part1Str);
            list2.add(pin.part2Str);
        }

        // The loop closes a group only when the index changes, so the last group is checked here
        // in the same way.
        boolean match = true;
        String str = null;
        Iterator<String> itr = list1.iterator();
        String curStr;

        while (itr.hasNext()) {
            curStr = itr.next();
            if (str == null) {
                str = curStr;
            }
            if(!curStr.isEmpty() && !str.equals(curStr)) {
                match = false;
                break;
            }
        }
        if (!match) {
            match = true;
            str = null;
            itr = list2.iterator();
            while (itr.hasNext()) {
                curStr = itr.next();
                if (str == null) {
                    str = curStr;
                }
                if(!curStr.isEmpty() && !str.equals(curStr)) {
                    return false;
                }
            }
        }

        if (match) {
            if (rowCheck) {
                mRowHeaderList.put(curIndex, str);
            } else {
                mColHeaderList.put(curIndex, str);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves every pin one row down and one column right, so the start row and start column are
     * free for headers. Header keys keep the unshifted numbers, which is why
     * createHeaderRowColumnCells adds one to them.
     */
    private static void adjustPinRowsAndColumns() {

        for (PinInfo pin : mWorksheet.pinsList) {
             pin.rowNum++;
             pin.colNum++;
        }

    }

    /**
     * Writes the column headers into two rows, EXCEL_START_ROW and mMaxRows, and the row headers
     * into two columns, EXCEL_START_COL and mMaxColumns, framing the grid. Example: pins first in
     * rows 4-10 move to 5-11, mMaxRows goes from 10 to 12, and the header rows are 4 and 12.
     */
    private static void createHeaderRowColumnCells() {

        for (int i = 1; i <= 2; i++) {
            long rowNum = (i == 1 ? EXCEL_START_ROW : mMaxRows);
            WorksheetRow wsRow = new WorksheetRow(rowNum, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
            mWorksheet.rows.put(rowNum, wsRow);
            // Each column header is placed at its key plus one to line up with the shifted pins.
            for (Map.Entry<Long,String> entry : mColHeaderList.entrySet()) {
                long colNum = entry.getKey();
                String str = entry.getValue();
                WorksheetCell wsCell = new WorksheetCell(rowNum,
                                                         colNum+1,
                                                         EXCEL_DEFAULT_PIN_STYLE,
                                                         "String",
                                                         str, "");
                wsRow.cells.add(wsCell);
            }
        }

        for (int i = 1; i <= 2; i++) {
            long colNum = (i == 1 ? EXCEL_START_COL : mMaxColumns);
            WorksheetCol wsCol = new WorksheetCol(colNum, EXCEL_CELL_DEFAULT_WIDTH, "0", "");
            mWorksheet.cols.put(colNum, wsCol);
            // Pin rows are created only later, in createPinRowsAndCells. The row for each row
            // header is therefore made here when absent, and the pin cells are added to it
            // afterwards.
            for (Map.Entry<Long,String> entry : mRowHeaderList.entrySet()) {
                long rowNum = entry.getKey();
                String str = entry.getValue();
                WorksheetCell wsCell = new WorksheetCell(rowNum+1,
                                                         colNum,
                                                         EXCEL_DEFAULT_PIN_STYLE,
                                                         "String",
                                                         str, "");
                WorksheetRow wsRow = mWorksheet.rows.get(rowNum+1);
                if(wsRow == null) {
                    wsRow = new WorksheetRow(rowNum+1, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
                    mWorksheet.rows.put(rowNum + 1, wsRow);
                }
                wsRow.cells.add(wsCell);
            }
        }

    }

    /**
     * Creates one cell per pin, in row-then-column order, with its color style and up to three
     * lines of text. Rows and columns are created on first use. Pins sharing a position give
     * several cells there, which writeWorksheet later joins.
     */
    private static void createPinRowsAndCells(String fieldName1,
                                              String fieldName2,
                                              String fieldName3) {


        if (mWorksheet.pinsList.isEmpty()) {
            return;
        }

        Collections.sort(mWorksheet.pinsList, new RowColCompare());

        for (PinInfo pin : mWorksheet.pinsList) {

            WorksheetRow wsRow = mWorksheet.rows.get(pin.rowNum);
            if(wsRow == null) {
                wsRow = new WorksheetRow(pin.rowNum, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
                mWorksheet.rows.put(pin.rowNum, wsRow);
            }

            //create the pin cell with the correct style
            WorksheetCell wsCell = new WorksheetCell(pin.rowNum,
                                                     pin.colNum,
                                                      "",
                                                     "String", "", "");

            String styleId = EXCEL_DEFAULT_PIN_STYLE;

            // The style id is the personality name or the interface path. The first pin with a
            // given id creates its Style, derived from the Pin style, with a solid fill in the
            // object's color and weight-2 borders. Later pins reuse that style.
            if(pin.perOrIntf != null) {
                styleId = pin.perOrIntf instanceof Personality ? ((Personality)pin.perOrIntf).getName() :
                                            ((Interface)pin.perOrIntf).toStringPath();
                Style st = mStyles.get(styleId);
                if(st == null) {
                    st = new Style(styleId, styleId, EXCEL_DEFAULT_PIN_STYLE);
                    Color color = pin.perOrIntf instanceof Personality ? ((Personality)pin.perOrIntf).getColor() :
                                            ((Interface)pin.perOrIntf).getColor();
                    st.createInterior("ss:Color", AColor.formatColor(color, false));
                    st.createInterior("ss:Pattern", "Solid");
                    // getRGB returns -1 only for opaque white. For any other fill color, the font
                    // is set to its complementary color.
                    if(color.getRGB() != -1) {
                        AColor compColor = AColor.getComplementary(color);
                        st.createFont("ss:Color",AColor.formatColor(compColor, false));
                    }
                    st.createBorder("Left", "", "Continuous", "2");
                    st.createBorder("Right", "", "Continuous", "2");
                    st.createBorder("Top", "", "Continuous", "2");
                    st.createBorder("Bottom", "", "Continuous", "2");
                    mStyles.put(styleId, st);
                }
            }
            wsCell.style = styleId;

            // The first field sets the cell text. "None" leaves it empty, "Net Name" is empty when
            // the pin's net is unused, and any other name not in mFieldTextList is read as a soft
            // field, giving empty text when absent.
            switch (fieldName1) {
                case "None" :
                    break;
                case "Net Name" :
                    wsCell.data = pin.pin.getNet().isUnused() ? "" : pin.netName;
                    break;
                case "Pin Name" :
                    wsCell.data = pin.pin.getName();
                    break;
                default:
                    String soft = pin.pin.getStringValue(fieldName1);
                    wsCell.data = soft == null ? "" : soft;
            }

            // The secondary and tertiary fields each add a newline before their value, even when
            // the value is empty, so each chosen field keeps its own line; "None" adds nothing.
            // Example: Pin Name, Net Name, None gives "A1\nVDD".
            switch (fieldName2) {
                case "None" :
                    break;
                case "Net Name" :
                    wsCell.data += pin.pin.getNet().isUnused() ? "\n" : "\n" + pin.netName;
                    break;
                case "Pin Name" :
                    wsCell.data += "\n" + pin.pin.getName();
                    break;
                default:
                    String soft = pin.pin.getStringValue(fieldName2);
                    wsCell.data += soft == null ? "\n" : "\n" + soft;
            }

            switch (fieldName3) {
                case "None" :
                    break;
                case "Net Name" :
                    wsCell.data += pin.pin.getNet().isUnused() ? "\n" : "\n" + pin.netName;
                    break;
                case "Pin Name" :
                    wsCell.data += "\n" + pin.pin.getName();
                    break;
                default:
                    String soft = pin.pin.getStringValue(fieldName3);
                    wsCell.data += soft == null ? "\n" : "\n" + soft;
            }
            wsRow.cells.add(wsCell);

            // Registers the pin's column so the writer emits a Column element with the default
            // width.
            WorksheetCol wsCol = mWorksheet.cols.get(pin.colNum);
            if(wsCol == null) {
                wsCol = new WorksheetCol(pin.colNum, EXCEL_CELL_DEFAULT_WIDTH, "0", "");
                mWorksheet.cols.put(pin.colNum, wsCol);
            }
        }
    }

    /**
     * Adds two tables to the right of the grid, starting at column mMaxColumns + 5 and row 4. The
     * first is a "Personalities" title, then one row per personality with its name in its own
     * color style and its pad count in the next column. Two rows lower comes an "Interfaces" table
     * built the same way. Returns early when nothing was counted. Entries follow HashMap iteration
     * order, not sorted order.
     */
    private static void createLegendCells() {

        if( mWorksheet.personalitiesList.isEmpty() &&
            mWorksheet.interfacesList.isEmpty()) {
            return;
        }

        boolean once = true;
        long rowNum = 4;
        long colNum = mMaxColumns + 5;
        WorksheetRow wsRow = null;
        WorksheetCell wsCell = null;
        String persona;
        int count;
        String styleId;
        Style st;

        for(Map.Entry<String, Integer> entry :
                mWorksheet.personalitiesList.entrySet()) {
            persona = entry.getKey();
            count = entry.getValue();
            wsRow = null;
            wsCell = null;
            if (once) {

                wsRow = mWorksheet.rows.get(rowNum);
                if(wsRow == null) {
                    wsRow = new WorksheetRow(rowNum, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
                    mWorksheet.rows.put(rowNum, wsRow);
                }

                wsCell = new WorksheetCell(rowNum,
                                           colNum,
                                           "",
                                           "String", "", "");
                wsCell.data = "Personalities";
                wsCell.style = "Default";
                wsRow.cells.add(wsCell);
                // Example: three personalities use title row 4 and entries 5 to 7, leaving rowNum
                // at 8 after the loop.
                rowNum++;
                once = false;
            }

            wsRow = mWorksheet.rows.get(rowNum);
            if(wsRow == null) {
                wsRow = new WorksheetRow(rowNum, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
                mWorksheet.rows.put(rowNum, wsRow);
            }

            wsCell = new WorksheetCell(rowNum,
                                       colNum,
                                       "",
                                       "String", "", "");

            styleId = persona;
            st = mStyles.get(styleId);
            // A missing style is only logged; the cell still refers to the id.
            if(st == null) {
                ALog.logInfo("Style problem for personality " + persona);
            }
            wsCell.data = styleId;
            wsCell.style = styleId;
            wsRow.cells.add(wsCell);
            wsCell = new WorksheetCell(rowNum,
                                       colNum+1,
                                       "",
                                       "String", "", "");
            wsCell.data = Integer.toString(count);
            wsCell.style = "Default";
            wsRow.cells.add(wsCell);

            // Only the name column is registered; put replaces any earlier entry for the same
            // column number.
            WorksheetCol wsCol = new WorksheetCol(colNum, EXCEL_CELL_DEFAULT_WIDTH, "0", "");
            mWorksheet.cols.put(colNum, wsCol);
            rowNum++;
        }

        // The gap is added even when the personalities table is empty, so the interfaces then
        // start at row 6. In the example above they start at row 10.
        rowNum += 2; //space between the 2 tables
        once = true;
        String intface;

        for(Map.Entry<String, Integer> entry :
                mWorksheet.interfacesList.entrySet()) {
            intface = entry.getKey();
            count = entry.getValue();

            wsRow = null;
            wsCell = null;
            if (once) {

                wsRow = mWorksheet.rows.get(rowNum);
                if(wsRow == null) {
                    wsRow = new WorksheetRow(rowNum, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
                    mWorksheet.rows.put(rowNum, wsRow);
                }

                wsCell = new WorksheetCell(rowNum,
                                           colNum,
                                           "",
                                           "String", "", "");
                wsCell.data = "Interfaces";
                wsCell.style = "Default";
                wsRow.cells.add(wsCell);
                rowNum++;
                once = false;
            }

            wsRow = mWorksheet.rows.get(rowNum);
            if(wsRow == null) {
                wsRow = new WorksheetRow(rowNum, EXCEL_CELL_DEFAULT_HEIGHT, "0", "");
                mWorksheet.rows.put(rowNum, wsRow);
            }

            wsCell = new WorksheetCell(rowNum,
                                       colNum,
                                       "",
                                       "String", "", "");

            styleId = intface;
            st = mStyles.get(styleId);
            if(st == null) {
                ALog.logInfo("Style problem for interface " + intface);
            }
            wsCell.data = styleId;
            wsCell.style = styleId;
            wsRow.cells.add(wsCell);
            wsCell = new WorksheetCell(rowNum,
                                       colNum+1,
                                       "",
                                       "String", "", "");
            wsCell.data = Integer.toString(count);
            wsCell.style = "Default";
            wsRow.cells.add(wsCell);
            rowNum++;
        }

    }

    /**
     * Returns the smallest step between consecutive distinct coordinates that is at least
     * halfPinSize; smaller steps are ignored. The list must be sorted on the chosen axis. Example:
     * X values 0, 0, 100, 200, 250 give steps 100, 100, 50, so the pitch is 50 with halfPinSize 30
     * and 100 with halfPinSize 60. An empty list gives 1. If no step qualifies, Long.MAX_VALUE is
     * returned, which puts every pad into the first row or column.
     */
    private static long calculatePitch(ArrayList<PinInfo> pinsList,
                                       long halfPinSize,
                                       boolean xDirection) {

        long minPitch = 1;

        if( pinsList.isEmpty()) {
            return minPitch;
        }

        long lastValue = xDirection ? pinsList.get(0).xLoc : pinsList.get(0).yLoc;
        long coord;
        long delta = Long.MAX_VALUE;
        for(PinInfo p : pinsList) {
            coord = xDirection ? p.xLoc : p.yLoc;
            long pitch = 0;
            if (lastValue != coord) {
                pitch = coord - lastValue;
                if(pitch >= halfPinSize && delta >= pitch) {
                    delta = pitch;
                }
                lastValue = coord;
            }
        }
        return Math.max(minPitch, delta);
    }

    /**
     * Prepares shared state for a new export. It drops the current worksheet, empties or creates
     * the worksheet and style maps, and names the sheet after the last element of the device path.
     * write relies on these maps and this name.
     */
    public static void init(String strDevicePath) {
        mWorksheet = null;
        if(mWorksheets != null) {
            mWorksheets.clear();
        } else {
            mWorksheets = new HashMap<String, Worksheet>();
        }
        if(mStyles != null) {
            mStyles.clear();
        } else {
            mStyles = new HashMap<String, Style>();
        }

        mWorksheetName = DevicePath.fromString(OrbitIO.getCurDb(), strDevicePath).getLast().getName();
    }

    /**
     * Returns the names of soft fields defined on the PinTemplate class of the current database,
     * in alphabetical order. They are offered as extra text choices and read per pin through
     * getStringValue.
     */
    private static ArrayList<String> getSoftFields() {

        //Soft fields on PinTemplate
        DbClass pinTClass = OrbitApp.getCurDb().getDbClass("PinTemplate");
        ArrayList<String> fields = new ArrayList<String>();

        for(DbFieldDef f: pinTClass.getFields()) {
            if(f.getIsSoft()) {
                fields.add(f.getName());
            }
        }
        Collections.sort(fields);
        return fields;

    }

    /**
     * Shows the export dialog for a device path and runs the export if the user confirms. init and
     * write both run through Cp.exec with their arguments formatted into the call text. Returns
     * false when the dialog is cancelled, and true once the export has been issued.
     */
    public static boolean showFor(String strDevicePath) {

        Cp.exec("com.velvevik.orbit.export.ExportSymbolSpreadsheet.init(\"%s\")", strDevicePath);

        mFileChooser = new AFileChooser();
        mFileChooser.setDialogTitle("Export Ball Map");

        // XML file filter
        AFileFilter ffXml = AFileFilter.XML;
        mFileChooser.addChoosableFileFilter(ffXml);
        mFileChooser.setFileFilter(ffXml);

        // Default file name based on device path
        String fileName = strDevicePath;

        // The default file name is the text after the last '/'; for example "top/pkg/bga" gives
        // "bga". With no slash, lastIndexOf returns -1 and the whole path is kept.
        int lastSlashIdx = fileName.lastIndexOf('/');
        if(lastSlashIdx >= 0 && fileName.length() > lastSlashIdx + 1) {
        }
        fileName =  fileName.substring(lastSlashIdx + 1);

        mFileChooser.setSelectedFile(new File(fileName));

        JPanel pnlOptions = new JPanel();
        pnlOptions.setBorder(new TitledBorder("Export Options"));

        GridBagManager options = GridBagManager.layout(pnlOptions);

        //
        // Add worksheet selection
        //
        mInsertSheet = (JCheckBox) options.addNl(new JCheckBox("Add/Update worksheet in existing spreadsheet"),
                                     GridBagManager.LEFT.noInsets());
        mInsertSheet.setToolTipText("<html>If selected, the corresponding work sheet" +
                                    " of the selected spreadsheet file will be updated. ");
        mInsertSheet.setSelected(false);
        mInsertFlag = false;
        mInsertSheet.addActionListener(mInsertListener);

        mDisplayText = new JTextField("", 30);
        mDisplayText.setEditable(false);
        mDisplayText.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0, 0), 2));
        options.addNl(mDisplayText, GridBagManager.LEFT);

        //
        // Text selection
        //
        Object[] softFieldsList = getSoftFields().toArray();

        options.pushNoFill();

        //
        // Export text selection
        //
        options.add("Primary Text:", GridBagManager.LEFT);
        mPTextCombo = new JComboBox<String>();
        options.add(mPTextCombo, GridBagManager.FILLX_REMAINX);
        int i;
        // The primary text omits "None", so a field is always chosen; it defaults to the first
        // entry, "Net Name".
        for(i=0; i < mFieldTextList.length; i++) {
            if(!mFieldTextList[i].equals("None")) {
                mPTextCombo.addItem(mFieldTextList[i]);
            }
        }
        for (i=0; i < softFieldsList.length; i++) {
            mPTextCombo.addItem((String) softFieldsList[i]);
        }
        // The initial selection is read here because the listener is added only afterwards and
        // reacts only to later changes.
        mPTextStr = mPTextCombo.getSelectedItem().toString();

        mPTextCombo.addActionListener(mPTextListener);
        options.newline();

        //
        // Export text selection
        //
        options.add("Secondary Text:", GridBagManager.LEFT);
        mSTextCombo = new JComboBox<String>();
        options.add(mSTextCombo, GridBagManager.FILLX_REMAINX);
        // Secondary and tertiary text offer "None", their first and default entry.
        for(i=0; i < mFieldTextList.length; i++) {
        mSTextCombo.addItem(mFieldTextList[i]);
        }
        for (i=0; i < softFieldsList.length; i++) {
            mSTextCombo.addItem((String) softFieldsList[i]);
        }
        mSTextStr = mSTextCombo.getSelectedItem().toString();

        mSTextCombo.addActionListener(mSTextListener);
        options.newline();

        //
        // Export text selection
        //
        options.add("Tertiary Text:", GridBagManager.LEFT);
        mTTextCombo = new JComboBox<String>();
        options.add(mTTextCombo, GridBagManager.FILLX_REMAINX);
        for(i=0; i < mFieldTextList.length; i++) {
        mTTextCombo.addItem(mFieldTextList[i]);
        }
        for (i=0; i < softFieldsList.length; i++) {
            mTTextCombo.addItem((String) softFieldsList[i]);
        }
        mTTextStr = mSTextCombo.getSelectedItem().toString();

        mTTextCombo.addActionListener(mTTextListener);
        options.newline();

        //
        // Export color selection
        //
        options.add("Color Source:", GridBagManager.LEFT);
        mColorSourceCombo = new JComboBox<String>();
        options.add(mColorSourceCombo, GridBagManager.LEFT_REMAINX);
        for(i=0; i < mColorSourceList.length; i++) {
            mColorSourceCombo.addItem(mColorSourceList[i]);
        }
        mColorSource = mColorSourceCombo.getSelectedItem().toString();

        mColorSourceCombo.addActionListener(mColorSourceListener);
        options.popNl();

        //
        // Whether to open the spreadsheet when done
        //
        options.newline();
        mOpenExcel = (JCheckBox) options.addNl(new JCheckBox("Open saved spreadsheet (uses default system application)"),
                                   GridBagManager.LEFT.noInsets());
        mOpenExcel.setSelected(true);
        mOpenExcelFlag = true;
        mOpenExcel.addActionListener(mOpenExcelListener);

        options.addFillY();

        mFileChooser.setAccessory(pnlOptions);

        // Runs after the color listener is attached, so the preset selection also updates
        // mColorSource.
        setDefaultColorOption(strDevicePath);

        // Show export file chooser
        if(mFileChooser.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
            return false;
        }

        File f = mFileChooser.getSelectedFile();

        // write receives the selections gathered by the listeners. The insert choice is not passed
        // and is read from mInsertFlag instead.
        Cp.exec("com.velvevik.orbit.export.ExportSymbolSpreadsheet.write(curDb(), " +
                "%s, \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")",
                Cp.getFileAsArgument(f),
                strDevicePath, mPTextStr, mSTextStr, mTTextStr, mColorSource);
        // The saved file is opened with the system's default application only when the box is
        // checked; it is checked by default.
        if (mOpenExcelFlag) {
            try {
                Desktop.getDesktop().open(f);
            } catch (IOException e) {
                ALog.logError(e);
            }
        }

        return true;
    }

    /**
     * Scans the same pads as derivePinData and preselects the color source. It picks
     * "Interfaces/Personalities" when both personalities and floorplan-pin interfaces are found,
     * "Personalities" when only personalities are, and "None" otherwise, including when only
     * interfaces are found. Scanning stops as soon as both have been seen.
     */
    protected static void setDefaultColorOption(String devicePath) {

        // Based on whether the substrate has personalities and/or interfaces on the pads,
        // set the default Color Source option.

        DevicePath devPath = DevicePath.fromString(OrbitIO.getCurDb(), devicePath);
        // An unresolvable path leaves the combo at its first entry, "None".
        if(devPath == null) { return; }

        Substrate subst = devPath.getDevice().getSubstrate();
        boolean isPersonality = false;
        boolean isInterface = false;
        for(DevicePath path : devPath.getDescendants(true)) {
            // Same substrate as the selected path (for BGAs, which may have multiple substrates)
            if(path.getDevice().getSubstrate() != subst) {
                continue;
            }

            for(PinInstance pin : path.getLast().getPins()) {

                if(pin.getType() != PinTemplate.Type.BALLPAD) { continue; }

                PinTemplate pt = pin.getPinTemplate();
                if(pt == null) { continue; }

                if (pin != null && pin.getPersonality() != null) {
                    isPersonality = true;
                }

                FloorplanPin fPin = FloorplanPin.find(pt, path);
                if(fPin != null && fPin.getOwner() != null && fPin.getOwner().getMyInterface() != null){
                    isInterface = true;
                }

                if (isPersonality && isInterface ) {
                    break;
                }
            }
            if (isPersonality && isInterface ) {
                break;
            }
        }
        if (isPersonality && isInterface ) {
            mColorSourceCombo.setSelectedItem("Interfaces/Personalities");
        } else if (isPersonality) {
            mColorSourceCombo.setSelectedItem("Personalities");
        } else {
            mColorSourceCombo.setSelectedItem("None");
        }
    }

    /**
     * Builds the worksheet for devicePath and writes the whole workbook to filePath. The header
     * and size fields are static, so they are reset first to avoid carrying over from an earlier
     * export. Returns false for an invalid path, a writer that cannot be created, or an XML or I/O
     * error.
     */
    public static boolean write(Db db,
                                String filePath,
                                String devicePath,
                                String fieldName1,
                                String fieldName2,
                                String fieldName3,
                                String colorSource)
    throws FileNotFoundException  {

        mApplyHeaders = true;
        mMaxColumns = 0;
        mMaxRows = 0;
        mRowHeaderList.clear();
        mColHeaderList.clear();

        mDevicePath = DevicePath.fromString(db, devicePath);
        if(mDevicePath == null) {
            ALog.logWarn("Invalid device path '%s'.", devicePath);
            return false;
        }
        File file = new File(filePath);
        // When inserting into an existing file, that file is parsed first. Any worksheet already
        // stored under the current sheet name is then dropped, so the newly built one takes its
        // place.
        if( mInsertFlag && file.exists() ){
            ImportSpreadsheetReader reader =
                    new ImportSpreadsheetReader(null, file, null, null, null, null, null);
            reader.parseFile();
            if(mWorksheets.get(mWorksheetName) != null) {
                mWorksheets.remove(mWorksheetName);
            }
        }

        // Base styles are added only when missing, so pin color styles can derive from "Pin".
        createStartupStyles();

        // Fallback sheet name when init did not set one: the device name, then the device template
        // name, then "Sheet".
        if(mWorksheetName == null) {
            mWorksheetName = mDevicePath.getDevice() != null ? mDevicePath.getDevice().getName() :
                mDevicePath.getDeviceTemplate() != null ? mDevicePath.getDeviceTemplate().getName() :
                                                    "Sheet";
        }
        mWorksheet = new Worksheet(mWorksheetName);
        // getData must run before the sheet is stored and written, because it fills the rows,
        // columns and color styles.
        getData(fieldName1, fieldName2, fieldName3, colorSource);
        mWorksheets.put(mWorksheetName, mWorksheet);

        // try-with-resources closes the stream on every path, including the early returns below.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {

            mXmlWriter = ExcelXmlWriter.create(out);
            if(mXmlWriter == null) {
                return false;
            }

            try {

                // Each pair of cells joined because they share a column is logged, with the column
                // letter derived from its number.
                mXmlWriter.observeDuplicateCells().subscribe(cells -> {
                    ALog.logWarn("Multiple values encountered for row %d, column %d (%s): '%s', '%s'",
                                 cells.first.rowNum,
                                 cells.first.colNum,
                                 AlphabetFull.get().getNthUnique((int)cells.first.colNum - 1), // Column headers are base 0 against a base 1 column number
                                 cells.first.data,
                                 cells.second.data);
                });

                // Element order: the header opens Workbook, then the properties, the styles and
                // each stored worksheet follow, and the footer closes Workbook.
                mXmlWriter.writeHeader(EXCEL_XML_VERSION);
                mXmlWriter.writeDocumentProperties();
                mXmlWriter.writeStyles(mStyles);
                for(String key : mWorksheets.keySet()) {
                    Worksheet ws = mWorksheets.get(key);
                    mXmlWriter.writeWorksheet(ws);
                }
                mXmlWriter.writeFooter();

            } catch(XMLStreamException e) {
                ALog.logError(e, "Error writing output.");
                return false;
            } finally {
                // The writer is closed even after an error, and the "Wrote" message is logged in
                // either case.
                try{
                    mXmlWriter.close();
                } catch(XMLStreamException e) {
                    ALog.logWarn(e, "Error closing output.");
                }
                ALog.logInfo("Wrote xml file %s", file);
            }
        }catch(FileNotFoundException fnfe) {
            ALog.logError(fnfe, "Unable to open output file '%s'.", file);
            return false;
        } catch(IOException ioe) {
            ALog.logError(ioe, "Error writing to output file '%s'.", file);
            return false;
        }

        return true;
    }

    /**
     * Adds three base styles when absent. "Default" centers text both ways and wraps it. "Pin"
     * derives from Default and has continuous weight-2 borders on all four sides. "Border" derives
     * from Default with no properties of its own. An existing style with the same id is kept.
     */
    public static void createStartupStyles() {

        Style st = null;

        if(mStyles.get("Default") == null) {

            st = new Style("Default", "Normal", "");

            st.createAlignment("ss:Vertical", "Center");
            st.createAlignment("ss:Horizontal", "Center");
            st.createAlignment("ss:WrapText", "1");
            mStyles.put(st.id, st);
        }

        if(mStyles.get(EXCEL_DEFAULT_PIN_STYLE) == null) {
            st = new Style(EXCEL_DEFAULT_PIN_STYLE, EXCEL_DEFAULT_PIN_STYLE, "Default");
            st.createBorder("Left", "", "Continuous", "2");
            st.createBorder("Right", "", "Continuous", "2");
            st.createBorder("Top", "", "Continuous", "2");
            st.createBorder("Bottom", "", "Continuous", "2");
            mStyles.put(st.id, st);
        }


        if(mStyles.get("Border") == null) {
            st = new Style("Border", "Border", "Default");
            mStyles.put(st.id, st);
        }


    }

    /**
     * Orders pins by X location; used before calculatePitch in the X direction.
     */
    private static class XCompare implements Comparator<PinInfo> {
        public int compare(PinInfo o1, PinInfo o2) {
            return Long.valueOf(o1.xLoc).compareTo(Long.valueOf(o2.xLoc));
        }
    }

    /**
     * Orders pins by Y location; used before calculatePitch in the Y direction.
     */
    private static class YCompare implements Comparator<PinInfo> {
        public int compare(PinInfo o1, PinInfo o2) {
            return Long.valueOf(o1.yLoc).compareTo(Long.valueOf(o2.yLoc));
        }
    }

    /**
     * Orders pins by row, then column, then AUtil.compare on the pins as a tiebreak. This gives
     * the contiguous row groups checkHeadersOk needs and the cell order createPinRowsAndCells
     * uses.
     */
    private static class RowColCompare implements Comparator<PinInfo> {
        public int compare(PinInfo o1, PinInfo o2) {

            if(o1.rowNum != o2.rowNum) return Long.compare(o1.rowNum, o2.rowNum);
            if(o1.colNum != o2.colNum) return Long.compare(o1.colNum, o2.colNum);
            return AUtil.compare(o1.pin, o2.pin);
        }
    }

    /**
     * Orders cells by row, then column, so cells in one column sit next to each other for the join
     * in writeWorksheet.
     */
    private static class CellRowColCompare implements Comparator<WorksheetCell> {
        public int compare(WorksheetCell o1, WorksheetCell o2) {

            if(o1.rowNum < o2.rowNum) return -1;
            if(o1.rowNum > o2.rowNum) return 1;
            if(o1.colNum < o2.colNum) return -1;
            return 1;
        }
    }

    /**
     * Orders pins by column, then row; used for the column check in checkHeadersOk.
     */
    private static class ColRowCompare implements Comparator<PinInfo> {
        public int compare(PinInfo o1, PinInfo o2) {

            if(o1.colNum < o2.colNum) return -1;
            if(o1.colNum > o2.colNum) return 1;
            if(o1.rowNum < o2.rowNum) return -1;
            return 1;
        }
    }

    /**
     * Writes the spreadsheet XML through a StAX XMLStreamWriter. The expected call order is
     * writeHeader, writeDocumentProperties, writeStyles, writeWorksheet per sheet, writeFooter and
     * close. writeHeader leaves Workbook open for writeFooter to end. Cells joined because they
     * share a column are reported through observeDuplicateCells.
     */
    public static class ExcelXmlWriter {

        /**
         * Returns null when the stream writer could not be created, so a non-null result always
         * has a usable mWriter.
         */
        public static ExcelXmlWriter create(OutputStream os) {
            final ExcelXmlWriter dxw = new ExcelXmlWriter(os);
            return dxw.mWriter == null ? null : dxw;
        }

        protected XMLStreamWriter mWriter = null;
        /**
         * A PublishSubject delivers only to current subscribers, so observers must subscribe
         * before writeWorksheet runs.
         */
        protected PublishSubject<APair<WorksheetCell, WorksheetCell>> mDuplicateCellSubject = PublishSubject.create();

        private ExcelXmlWriter(OutputStream os) {
            mWriter = AXmlUtil.createXmlStreamWriter(os);
        }

        public Observable<APair<WorksheetCell, WorksheetCell>> observeDuplicateCells() {
            return mDuplicateCellSubject;
        }

        public void close() throws XMLStreamException {
            mWriter.close();
        }

        /**
         * The mso-application processing instruction marks the file as a spreadsheet document. The
         * spreadsheet namespace is bound both as the default and as ss.
         */
        public void writeHeader(String ver) throws XMLStreamException {
            String toString = "mso-application progid=\"Excel.Sheet\"";
            mWriter.writeStartDocument(ver);
            mWriter.writeProcessingInstruction(toString);
            mWriter.writeCharacters("\n");
            mWriter.writeStartElement("Workbook");
            mWriter.writeNamespace("xmlns", EXCEL_XML_SPREADSHEET_NS);
            mWriter.writeNamespace("o", EXCEL_XML_OFFICE_NS);
            mWriter.writeNamespace("x", EXCEL_XML_EXCEL_NS);
            mWriter.writeNamespace("ss", EXCEL_XML_SPREADSHEET_NS);
            mWriter.writeNamespace("html", EXCEL_XML_NS_URL);
        }

        /**
         * Both author fields use the application name, and Created is the current time as given by
         * Date.toString.
         */
        public void writeDocumentProperties() throws XMLStreamException {

            mWriter.writeStartElement("DocumentProperties");
            mWriter.writeNamespace("xmlns", EXCEL_XML_OFFICE_NS);
            writeElement("Author", OrbitIO.getApp().getName());
            writeElement("LastAuthor", OrbitIO.getApp().getName());
            writeElement("Created", "" + new Date());
            writeElement("Company", "Acme Software");
            writeElement("Version", EXCEL_XML_VERSION);
            mWriter.writeEndElement();

        }
        /**
         * Writes one Style element per map entry. Borders, Alignment, Font and Interior appear
         * only when the style has such entries. The last three hold their settings as attributes
         * of a single element.
         */
        public void writeStyles(Map<String, Style> styles) throws XMLStreamException {

            mWriter.writeStartElement("Styles");

            for(String id : styles.keySet()) {

                Style st = styles.get(id);

                mWriter.writeStartElement("Style");
                mWriter.writeAttribute("ss:ID", id);
                mWriter.writeAttribute("ss:Name", st.name);
                if(!st.borders.isEmpty()) {
                    mWriter.writeStartElement("Borders");
                    for(StyleBorder bor : st.borders) {
                        mWriter.writeStartElement("Border");
                        mWriter.writeAttribute("ss:Position", bor.position);
                        if(!bor.color.isEmpty()) {
                            mWriter.writeAttribute("ss:Color", bor.color);
                        }
                        mWriter.writeAttribute("ss:LineStyle", bor.lineStyle);
                        mWriter.writeAttribute("ss:Weight", bor.weight);
                        mWriter.writeEndElement();
                    }
                    mWriter.writeEndElement();
                }
                if(!st.alignments.isEmpty()) {
                    mWriter.writeStartElement("Alignment");
                    for(APair<String, String> pair : st.alignments) {
                        mWriter.writeAttribute(pair.first, pair.second);
                    }
                    mWriter.writeEndElement();
                }
                if(!st.fonts.isEmpty()) {
                    mWriter.writeStartElement("Font");
                    for(APair<String, String> pair : st.fonts) {
                        mWriter.writeAttribute(pair.first, pair.second);
                    }
                    mWriter.writeEndElement();
                }
                if(!st.interiors.isEmpty()) {
                    mWriter.writeStartElement("Interior");
                    for(APair<String, String> pair : st.interiors) {
                        mWriter.writeAttribute(pair.first, pair.second);
                    }
                    mWriter.writeEndElement();
                }
                mWriter.writeEndElement();
            }
            mWriter.writeEndElement();
        }

        /**
         * Writes the columns, then the rows, renumbering so the smallest row key and smallest
         * column key become 1. Example: a first row key of 4 gives an offset of -3, so row 4
         * becomes index 1. Both maps are read in key order through firstEntry and keySet, and both
         * must be non-empty.
         */
        public void writeWorksheet(Worksheet ws) throws XMLStreamException {

            mWriter.writeStartElement("Worksheet");
            mWriter.writeAttribute("ss:Name", ws.name);
                mWriter.writeStartElement("Table");

                long rowNumOffset = -ws.rows.firstEntry().getValue().rowNum + 1;
                long colNumOffset = -ws.cols.firstEntry().getValue().colNum + 1;

                for(long key : ws.cols.keySet()) {

                    WorksheetCol col = ws.cols.get(key);
                    mWriter.writeStartElement("Column");
                    mWriter.writeAttribute("ss:Index", Long.toString(col.colNum+colNumOffset));
                    mWriter.writeAttribute("ss:Width", col.width);
                    mWriter.writeEndElement();
                }
                for(long key : ws.rows.keySet()) {
                    WorksheetRow row = ws.rows.get(key);
                    mWriter.writeStartElement("Row");
                    mWriter.writeAttribute("ss:Index", Long.toString(row.rowNum+rowNumOffset));
                    mWriter.writeAttribute("ss:Height", row.height);
                    // After sorting, any following cell in the same column is joined into the
                    // current one with ", " (no separator after empty text), reported as a
                    // duplicate and skipped. Example: "A" and "B" at one position write "A, B"
                    // using the first cell's style and type.
                    Collections.sort(row.cells, new CellRowColCompare());
                    for (int curIdx = 0; curIdx < row.cells.size(); curIdx++) {
                        WorksheetCell cell = row.cells.get(curIdx);
                        mWriter.writeStartElement("Cell");
                        mWriter.writeAttribute("ss:StyleID", cell.style);
                        mWriter.writeAttribute("ss:Index", Long.toString(cell.colNum+colNumOffset));
                        if(!cell.formula.isEmpty()) {
                            mWriter.writeAttribute("ss:Formula", cell.formula);
                        }
                        String data = cell.data;
                        for (int nextIdx = curIdx + 1; nextIdx < row.cells.size(); nextIdx++) {
                            WorksheetCell nextCell = row.cells.get(nextIdx);
                            if (nextCell.colNum != cell.colNum) {
                                break;
                            }
                            if (data.length() > 0) {
                                data += ", ";
                            }
                            data += nextCell.data;
                            mDuplicateCellSubject.onNext(APair.create(cell, nextCell));
                            curIdx++;
                        }
                        mWriter.writeStartElement("Data");
                        mWriter.writeAttribute("ss:Type", cell.type);
                        // CDATA keeps the newlines between text fields as they were built.
                        mWriter.writeCData(data);
                        mWriter.writeEndElement();
                        mWriter.writeEndElement();
                    }
                    mWriter.writeEndElement();
                }
                mWriter.writeEndElement();
            mWriter.writeEndElement();
        }

        /**
         * Closes the Workbook element left open by writeHeader and ends the document.
         */
        public void writeFooter() throws XMLStreamException {
            mWriter.writeEndElement();
            mWriter.writeEndDocument();
        }

        /**
         * Writes a text-only element; used for the document properties.
         */
        public void writeElement(String name, String text) throws XMLStreamException {
            mWriter.writeStartElement(name);
            mWriter.writeCharacters(text);
            mWriter.writeEndElement();
        }

    }
}
