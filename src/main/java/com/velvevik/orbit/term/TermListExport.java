/*
 * Writes a device template's terms to a CSV file. The file begins with comment rows giving the
 * app, build, user, time, source design, substrate and template, followed by the column header and
 * one row per term. exportCsv opens the writer, and writeTermList fixes that order. Any exception
 * is logged instead of thrown, so a failed write is visible only in the log.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.util.Date;

/**
 *
 * Export Termlist to .csv
 *
 */
public class TermListExport {
    private Db mDb;
    private DeviceTemplate mDevT;

    /**
     *
     * Constructor
     *
     * @param devT The {@link DeviceTemplate} to be exported
     */
    public TermListExport(DeviceTemplate devT) {
        mDb = devT.getDb();
        mDevT = devT;
    }

    /**
     *
     * Export a termlist .csv
     *
     * @param filePath String. Output file path
     */
    public void exportCsv(String filePath) {
        File file = new File(filePath);
        // try-with-resources closes the writer whether the write succeeds or fails.
        try(ACsvWriter out = ACsvWriter.open(file)) {
            writeTermList(out);
            ALog.logInfo("Export term list to %s complete.", file);
        } catch (Exception excep) {
            ALog.logError(excep, "There was an unexpected exception while writing file.");
        }
    }

    /**
     * The header has to come before the term rows so that each row's four cells line up with their
     * columns.
     */
    private void writeTermList(ACsvWriter csvWriter) {
        writeDesignInfo(csvWriter);
        writeDevTInfo(csvWriter);
        writeHeader(csvWriter);
        writeTerms(csvWriter);
    }

    /**
     *
     * Write design info
     *
     * @param csvWriter The {@link ACsvWriter} to write into
     */
    protected void writeDesignInfo(ACsvWriter csvWriter) {
        assert mDb != null && csvWriter != null;
        csvWriter.row(String.format("#. %s version %s", OrbitIO.getApp().getName(true),
                OrbitIO.getApp().getVersion()));
        csvWriter.row(String.format("#. Build: %s (%s)", ABuildInfo.getVersion(), ABuildInfo.getTimestamp()));
        csvWriter.row(String.format("#. User: %s", System.getProperty("user.name")));
        csvWriter.row(String.format("#. Time: %s", new Date()));
        String file = mDb.getCanonicalPath();
        // A null canonical path is written as a placeholder, so the row is still present.
        csvWriter.row(String.format("#. Source design: %s", (file != null ? file : "<Unsaved Design>")));
        csvWriter.row("#.");
    }

    private void writeDevTInfo(ACsvWriter csvWriter) {
        csvWriter.row(String.format("#. Substrate: %s", mDevT.getSubstrate().getName()));
        csvWriter.row(String.format("#. Device template: %s", mDevT.getName()));
    }

    private void writeHeader(ACsvWriter csvWriter) {
        csvWriter.header(TermList.CsvHeader.getHeader());
    }

    private void writeTerms(ACsvWriter csvWriter) {
        for (Term term : mDevT.getTerms()) {
            writeTerm(csvWriter, term);
        }
    }

    /**
     * Cells follow the CsvHeader order Term, Net, Type, Use; changing one order without the other
     * misaligns every column.
     */
    private void writeTerm(ACsvWriter csvWriter, Term term) {
        csvWriter.colData(term.getName());
        csvWriter.colData(term.getNet().getName());
        csvWriter.colData(term.getType().toString());
        csvWriter.colData(term.getUse().toString());
        csvWriter.endRow();
    }

}
