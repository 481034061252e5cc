/*
 * Moves a table between a CSV file, one text field of a DbObject, and a parsed CSVDocument.
 * saveCsvInDB parses a file, and saveCsvInDb writes any document into the field as
 * comma-terminated lines; getCsvDocument() parses the field back. The lookup, HTML and export
 * methods share one parsed copy of the field, built by whichever of them runs first.
 */
package com.velvevik.acl.parsers;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.DbObject;

import org.w3c.dom.Element;

public class CSVDbFieldParser {
    private DbObject mDbObject;
    private String mFieldName;
    /**
     * Parsed copy of the field shared by the lookup and export methods; it is built once, and
     * neither saveCsvInDb nor clear resets it.
     */
    private CSVDocument mCsvDocument;

    public CSVDbFieldParser(DbObject dbObject, String fieldName) {
        mDbObject = dbObject;
        mFieldName = fieldName;
    }

    /**
     * Nothing is stored when the file cannot be parsed, because getCsvDocument(String) logs a
     * warning and returns null.
     */
    public void saveCsvInDB(String csvFilePath) {
        CSVDocument csvDocument = getCsvDocument(csvFilePath);
        if (csvDocument == null)
            return;
        saveCsvInDb(csvDocument);
    }

    /**
     * Writes a header line, then one line per item, with a comma after every value and spaces
     * removed from header names. For headers "Part Name" and "Qty" and one item R1, 5, the field
     * becomes "PartName,Qty,\nR1,5,\n".
     */
    public void saveCsvInDb(CSVDocument doc) {
        StringBuilder buffer = new StringBuilder();
        String[] headers = doc.getAttributeNames();
        for (String h : headers) {
            buffer.append(h.replaceAll(" ", ""));
            buffer.append(",");
        }
        buffer.append("\n");
        for (int i = 0; i < doc.getItemCount(); i++) {
            Element e = doc.getItem(i);
            for (String h : headers) {
                h = h.replace(" ", "");
                String val = e.getAttribute(h);
                buffer.append(val);
                buffer.append(",");
            }
            buffer.append("\n");
        }
        mDbObject.setValue(mFieldName, buffer.toString());
    }

    /**
     * Rebuilds a document from the stored text. The first line gives the headers, and each later
     * line i becomes item i - 1. Returns null when the field is unset.
     */
    public CSVDocument getCsvDocument() {
        String buffer = (String) mDbObject.getValue(mFieldName);
        if (buffer == null)
            return (null);
        String[] lines = buffer.split("\n");
        // String.split drops trailing empty strings, so the trailing comma on each line adds no
        // extra header or value.
        String[] headers = lines[0].split(",");
        try {
            CSVDocument doc = CSVDocument.newInstance(headers);
            for (int i = 1; i < lines.length; i++) {
                doc.appendItem();
                String thisLine = lines[i];
                String[] attr = thisLine.split(",");
                for (int j = 0; j < headers.length; j++) {
                    // A line whose last values were empty splits into fewer parts than there are
                    // headers, so those columns stay unset on that item.
                    if (attr.length > j) {
                        if (attr[j] != null) {
                            String h = headers[j].replace(" ", "");
                            doc.setItemValue(i - 1, h, attr[j]);
                        }
                    }
                }
            }
            return doc;
        } catch (CSVDOMParser.CSVDOMException e) {
            ALog.logError(e);
            return null;
        }
    }

    public void clear() {
        mDbObject.setValue(mFieldName, null);
    }

    public int getItemCount() {
        if (mCsvDocument == null) {
            mCsvDocument = getCsvDocument();
        }
        assert (mCsvDocument != null);
        if (mCsvDocument == null)
            return 0;
        return mCsvDocument.getItemCount();
    }

    /**
     * Returns targetCol of the first item whose trimmed matchCol value equals matchValue, ignoring
     * case. Both column names go through unifiedString, so "Part Name" and "partname" select the
     * same column.
     */
    public String getValue(String matchCol, String matchValue, String targetCol) {
        if (mCsvDocument == null) {
            mCsvDocument = getCsvDocument();
        }
        assert (mCsvDocument != null);
        if (mCsvDocument == null)
            return null;
        for (int i = 0; i < mCsvDocument.getItemCount(); i++) {
            String candidate = mCsvDocument.getItemValue(i, unifiedString(matchCol)).trim();
            if (candidate.equalsIgnoreCase(matchValue))
                return (mCsvDocument.getItemValue(i, unifiedString(targetCol)));
        }
        return null;
    }

    /**
     * Unlike getValue, this uses matchCol as given and matches exactly. Each matching item appends
     * one bold header and value line per column to the same HTML string.
     */
    public String getHTMLofCSVItem(String matchCol, String matchValue) {
        if (mCsvDocument == null) {
            mCsvDocument = getCsvDocument();
        }
        assert (mCsvDocument != null);
        if (mCsvDocument == null)
            return null;
        String[] headers = mCsvDocument.getAttributeNames();
        String html = null;
        for (int i = 0; i < mCsvDocument.getItemCount(); i++) {
            String candidate = mCsvDocument.getItemValue(i, matchCol).trim();
            if (candidate.equals(matchValue)) {
                for (String header : headers) {
                    html = String.format("%s<b>%s</b>:%s<br>", html == null ? "" : html, header, mCsvDocument.getItemValue(i,
                        header));
                }
            }
        }
        return String.format("<html>%s</html>", html);
    }

    public void exportCsv(String csvFilePath) {
        if (mCsvDocument == null) {
            mCsvDocument = getCsvDocument();
        }
        assert (mCsvDocument != null);
        if (mCsvDocument == null)
            return;
        try {
            mCsvDocument.save(csvFilePath, true);
        } catch (CSVDOMParser.CSVDOMException e) {
            ALog.logWarn("Problems reading " + csvFilePath);
        }
    }

    private CSVDocument getCsvDocument(String csvFilePath) {
        CSVDocument ruleDoc = null;
        try {
            ruleDoc = CSVDocument.newInstance(null);
            CSVDOMParser parser = new CSVDOMParser(true, null);
            parser.setDataSepExpression(",");
            ruleDoc.setPath(csvFilePath);
            ruleDoc = parser.parse(csvFilePath);
            return ruleDoc;
        } catch (CSVDOMParser.CSVDOMException e) {
            ALog.logWarn("Problems reading " + csvFilePath);
            return null;
        }
    }

    // Column names are stored lower-cased and without spaces
    private static String unifiedString(String input) {
        return (input.toLowerCase().replace(" ", ""));
    }
}
