/*
 * Writes the term maps of a device template to CSV. The file starts with the same comment rows as
 * the term list export: app, build, user, time, source design, substrate and template. The column
 * header follows, then one row per mapping. writeTermMaps goes through every net of the template
 * and each map found for it, so rows are grouped by parent net. Exceptions are logged, not thrown.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.OrbitIO;

import java.util.Date;

public class TermMapCsvExport  {
    private Db mDb;
    private DeviceTemplate mDevT;

    public TermMapCsvExport(DeviceTemplate devT) {
        mDb = devT.getDb();
        mDevT = devT;
    }

    public void exportCsv(String filePath) {
        // The writer is closed when the block ends, even after an exception.
        try(ACsvWriter out = ACsvWriter.open(filePath)) {
            writeTermMapCsv(out);
            ALog.logInfo("Export term list to %s complete.", filePath);
        } catch (Exception excep) {
            ALog.logError(excep, "There was an unexpected exception while writing file.");
        }
    }

    private void writeTermMapCsv(ACsvWriter csvWriter) {
        writeDesignInfo(csvWriter);
        writeDevTInfo(csvWriter);
        writeHeader(csvWriter);
        writeTermMaps(csvWriter);
    }

    /**
     * Write design info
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
        csvWriter.row(String.format("#. Source design: %s", (file != null ? file : "<Unsaved Design>")));
        csvWriter.row("#.");
    }

    private void writeDevTInfo(ACsvWriter csvWriter) {
        csvWriter.row(String.format("#. Substrate: %s", mDevT.getSubstrate().getName()));
        csvWriter.row(String.format("#. Device template: %s", mDevT.getName()));
    }

    private void writeHeader(ACsvWriter csvWriter) {
        csvWriter.header(TermMapCsv.CsvHeader.getHeader());
    }

    private void writeTermMaps(ACsvWriter csvWriter) {
        // Each template net is treated as a parent net, and a net with no maps adds no rows.
        mDevT.getNets().forEach(net-> writeTermMap(csvWriter, net));
    }

    /**
     * This overload takes a net and writes one row for each of its maps through the TermMap
     * overload below.
     */
    private void writeTermMap(ACsvWriter csvWriter, Net parentNet) {
        TermMap.getTermMaps(parentNet).forEach(termMap -> writeTermMap(csvWriter, termMap));
    }

    private void writeTermMap(ACsvWriter csvWriter, TermMap termMap) {
        Term childTerm = termMap.getChildTerm();
        Net parentNet = termMap.getParentNet();

        // Cells follow the TermMapCsv column order: child device, child term, parent net.
        csvWriter.colData(termMap.getChildDevice().getName());
        csvWriter.colData(childTerm.getName());
        csvWriter.colData(parentNet.getName());
        csvWriter.endRow();
    }
}
