/*
 * Defines the eight CSV columns of a pin-map file and gives static entry points to export the
 * current design's pin maps and to compare them against reference CSV files. The enum's
 * declaration order is the column order ExportPinMap writes. Each column's lowercased, space-free
 * name is the attribute key PinMapCsvReader reads.
 */
package com.velvevik.orbit.automation.pinMap;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;

import java.util.ArrayList;

public class PinMapConfiguration {

    public static enum PinMapConfigHeader {

        PINPATHA("PinPath A"),
        PINA("Pin A"),
        TERMA("Term A"),
        NETA("Net A"),
        PINPATHB("PinPath B"),
        PINB("Pin B"),
        TERMB("Term B"),
        NETB("Net B"),
        ;

        private final static ArrayList<String> HEADER;

        static {
            // Enum constants are built before the static block runs, so values() is complete here
            // and HEADER follows declaration order.
            HEADER = new ArrayList<String>(PinMapConfigHeader.values().length);
            for (PinMapConfigHeader h : PinMapConfigHeader.values()) {
                HEADER.add(h.getName());
            }
        }

        /**
         * toArray with a zero-length array returns a new array on each call, so callers cannot
         * alter HEADER through it.
         */
        public static String[] getHeader() {
            String[] a = new String[0];
            return HEADER.toArray(a);
        }

        String headerStr;
        String csvAttributeName;

        PinMapConfigHeader(String headerStr) {
            this.headerStr = headerStr;
            // For example, "PinPath A" becomes "pinpatha" and "Net B" becomes "netb".
            this.csvAttributeName = headerStr.toLowerCase().replace(" ", "");
        }

        public String getName() {
            return headerStr;
        }

        public String getCsvAttributeName() {
            return csvAttributeName;
        }
    }

    // Export pinMap and create a CSV file
    public static void exportPinMapCsv(String fileName) {
        Db curDb = OrbitIO.getCurDb();
        // No layer is added, so every valid contact layer is written to its own suffixed file.
        ExportPinMap exportPinMap = new ExportPinMap(curDb);
        exportPinMap.exportPinMapCsv(fileName);
    }

    public static void comparePinMapCsv(Db db) {
        ReferenceCsvCheck refCsvCheck = new ReferenceCsvCheck(db);
        for (ContactLayer contactLayer : ContactLayer.getValid(db)) {
            // Only layers whose ReferenceCompareFile value is a non-empty string are registered.
            // The check then runs over the whole database and shows its results.
            String csvFile = (String) contactLayer.getValue("ReferenceCompareFile", String.class);
            if (csvFile != null && !csvFile.isEmpty()) {
                refCsvCheck.addCsvFile(contactLayer, csvFile);
            }
        }

        PinMapCheck engine = new PinMapCheck(db);
        engine.addCheck(refCsvCheck);
        engine.execute();
        engine.showResultUI();
    }

}
