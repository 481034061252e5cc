/*
 * Reads term lists from CSV and applies each row to a device template, creating or updating the
 * term and its net. importCsv takes a single file or a directory, and for a directory it reads
 * each CSV file in turn. Each file is parsed, its header is checked against the TermList columns,
 * and every row is passed to createTerm.
 */
package com.velvevik.orbit.term;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;

import java.io.File;
import java.util.Arrays;

/**
 *
 * Import Termlist from .csv
 *
 */
public class TermListImport {
    private DeviceTemplate mDevT;

    /**
     *
     * Constructor
     *
     * @param devT The loaded devT in Orbit
     */
    public TermListImport(DeviceTemplate devT) {
        mDevT = devT;
    }

    /**
     *
     * Import a Termlist csv
     *
     * @param filePath String. Input file path.
     */
    public void importCsv(String filePath) {
        File file = new File(filePath);
        // A path that is neither a directory nor a file is ignored without a message.
        if (file.isDirectory()) {
            for (File f : file.listFiles(AFileFilter.CSV)) {
                importCsv(f);
            }
        } else if (file.isFile()) {
            importCsv(file);
        }
    }

    private void importCsv(File f) {
        assert (f.isFile());
        try {
            CSVDOMParser parser = new CSVDOMParser(true, null);
            CSVDocument csvDoc = parser.parse(f.getPath());

            // A wrong header rejects the whole file before any row changes the template.
            if (!parser.validateHeader(TermList.CsvHeader.getHeader())) {
                ALog.logError("Unexpected header in input file %s.", f);
                ALog.logError("Header should be %s", Arrays.toString(TermList.CsvHeader.getHeader()));
                return;
            }

            for (int i = 0; i != csvDoc.getItemCount(); i++) {
                createTerm(csvDoc, i);
            }
            ALog.logInfo("Import term list from %s complete.", f);
        } catch (CSVDOMParser.CSVDOMException e) {
            ALog.logWarn("Problems reading %s", f);
        }
    }

    private void createTerm(CSVDocument csvDoc, int index) {
        String termName = csvDoc.getItemValue(index, TermList.CsvHeader.TERM.getCsvAttributeName());
        // Rows without a term name are skipped
        if (termName == null || termName.isEmpty()) {
            return;
        }
        String netName = csvDoc.getItemValue(index, TermList.CsvHeader.NET.getCsvAttributeName());
        // An empty Net cell puts the term on a net with its own name; for example, term VDD with
        // no net goes on net VDD.
        if (netName.isEmpty()) {
            netName = termName;
        }
        Net net = mDevT.getNet(netName);
        if (net == null) {
            net = Net.create(mDevT, netName);
        }

        String useStr = csvDoc.getItemValue(index, TermList.CsvHeader.USE.getCsvAttributeName());
        Term.Use use = Term.Use.getByStr(useStr);
        String typeStr = csvDoc.getItemValue(index, TermList.CsvHeader.TYPE.getCsvAttributeName());
        Term.Type type = Term.Type.getByStr(typeStr);

        // An existing term is moved to the row's net instead of being created again.
        Term term = mDevT.getTerm(termName);
        if (term == null) {
            term = Term.create(termName, net);
        } else {
            term.setNet(net);
        }

        // Type and use are set on both the term and its net, so a net named by several rows keeps
        // the direction and use from the last of them.
        term.setType(type);
        term.setUse(use);
        net.setDirection(Net.Direction.get(type));
        net.setUse(Net.Use.get(use));
    }

}
