package com.velvevik.orbit.term;

import com.velvevik.acl.AAlphaNumComp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 *
 * Import/export Termlist
 *
 * @see TermListExport
 * @see TermListImport
 *
 */
public class TermList {

    /**
     *
     * Constant column for CSV document
     *
     */
    public static enum CsvHeader {
        /**
         * Declaration order sets both the header column order and the ordinal() index that
         * TERM_COLUMN_COMPARATOR uses. Reordering these constants changes the file layout.
         */
        TERM("Term"), NET("Net"), TYPE("Type"), USE("Use");

        private static final List<String> HEADER;
        static {
            HEADER = new ArrayList<>(values().length);
            for (CsvHeader h : CsvHeader.values()) {
                HEADER.add(h.getName());
            }
        }

        /**
         *
         * Get the column header
         *
         * @return Return all column in a string[]
         */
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
            // The attribute key is the header in lower case with spaces removed, e.g. "Term"
            // becomes "term". TermListImport looks up row values by this key.
            this.csvAttributeName = headerStr.toLowerCase().replace(" ", "");
        }

        /**
         *
         * Get CSV column header name
         *
         * @return The column header name
         */
        public String getName() {
            return headerStr;
        }

        /**
         *
         * Get the CSV attribute name of the column
         *
         * @return The header name in lower case without spaces
         */
        public String getCsvAttributeName() {
            return csvAttributeName;
        }
    }

    /**
     *
     * Sort column for CSV document
     */
    public static final Comparator<String[]> TERM_COLUMN_COMPARATOR = (s1, s2) -> {
        // Null rows sort before all non-null rows. Two nulls compare equal.
        if (s1 == null && s2 == null) {
            return 0;
        } else if (s1 == null) {
            return -1;
        } else if (s2 == null) {
            return 1;
        } else {
            // The arguments are passed as (s2, s1), so term names sort in the reverse of
            // AAlphaNumComp.comp order.
            return AAlphaNumComp.comp(s2[CsvHeader.TERM.ordinal()], s1[CsvHeader.TERM.ordinal()]);
        }
    };
}
