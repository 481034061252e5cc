/*
 * Defines the columns of the term map CSV, which are child device, child term and parent net.
 */
package com.velvevik.orbit.term;

import java.util.ArrayList;
import java.util.List;

public class TermMapCsv {
    public static enum CsvHeader {
        CHILD_DEVICE("Child Device"), CHILD_TERM("Child Term"), PARENT_NET("Parent Net");

        /**
         * Column names kept in declaration order and built once when the enum loads; getHeader
         * copies them into a new array.
         */
        private static final List<String> HEADER;
        static {
            HEADER = new ArrayList<>(values().length);
            for (CsvHeader h : CsvHeader.values()) {
                HEADER.add(h.getName());
            }
        }

        public static String[] getHeader() {
            String[] array = new String[0];
            // Typed array argument yields a String[]
            return HEADER.toArray(array);
        }

        //////////////////////////////////////

        String headerStr;
        String csvAttributeName;

        private CsvHeader(String headerStr) {
            this.headerStr = headerStr;
            // Attribute names are lowercased with spaces removed; for example, "Child Term"
            // becomes "childterm".
            this.csvAttributeName = headerStr.toLowerCase().replace(" ", "");
        }

        public String getName() {
            return headerStr;
        }

        public String getCsvAttributeName() {
            return csvAttributeName;
        }
    }
}
