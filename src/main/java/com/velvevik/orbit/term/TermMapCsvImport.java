package com.velvevik.orbit.term;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.parsers.CSVDOMParser;
import com.velvevik.acl.parsers.CSVDocument;

import java.io.File;
import java.util.Arrays;

/**
 * Imports term-map CSV rows into a device template. Each row names a child device, a child term
 * and a parent net; missing objects are created where allowed and the term is mapped onto the net.
 */
public class TermMapCsvImport
{
    // Private attributes
    private final DeviceTemplate mDevT;
    /**
     * When false, absent terms and nets are logged and their row is skipped. Child devices are
     * still created regardless of this flag.
     */
    private boolean mIsCreateNonExist = true;

    // Private constants
    private static final String NET_STR = "Net";
    private static final String TERM_STR = "Term";



    // Constructor
    public TermMapCsvImport(DeviceTemplate devT)
    {
        mDevT = devT;
    }

    // Setter methods
    public void setIsCreateNonExist(boolean b)
    {
        mIsCreateNonExist = b;
    }

    // Public methods
    public void importCsv(String filePath)
    {
        File file = new File(filePath);
        // For a directory, only the entries accepted by the CSV filter are imported. A path that
        // is neither a file nor a directory is ignored without a message.
        if (file.isDirectory())
        {
            // If the selected path is a directory, all csv files under this directory will be processed
            for (File f : file.listFiles(AFileFilter.CSV))
            {
                importCsv(f);
            }
        } else if (file.isFile())
        {
            importCsv(file);
        }
    }


    // Private methods

    private void importCsv(File f)
    {
        assert f.isFile();
        try
        {
            // Read csv file
            final CSVDOMParser parser = new CSVDOMParser(true, null);
            final CSVDocument csvDoc = parser.parse(f.getPath());

            // Validate header
            if (!parser.validateHeader(TermMapCsv.CsvHeader.getHeader()))
            {
                ALog.logError("Unexpected header in input file %s.", f);
                ALog.logError("Header should be %s",
                        Arrays.toString(TermMapCsv.CsvHeader.getHeader()));
                return;
            }

            // Create a term for every row
            for (int i = 0; i != csvDoc.getItemCount(); i++)
            {
                // Rows are handled independently, so a row with an empty value or an absent object
                // is dropped without stopping the rest.
                createTerm(csvDoc, i);
            }
            ALog.logInfo("Import term map complete.");
        } catch (CSVDOMParser.CSVDOMException e)
        {
            // A read failure only logs a warning, so the remaining files of a directory are still
            // imported.
            ALog.logWarn("Problems reading %s", f);
        }
    }

    // Create 'child term' and 'parent net' and map them together
    private void createTerm(CSVDocument csvDoc, int index)
    {
        // get info of 'parent net' and 'child term'
        final String childDevName = csvDoc.getItemValue(index,
                TermMapCsv.CsvHeader.CHILD_DEVICE.getCsvAttributeName());
        final String parentNetName = csvDoc.getItemValue(index,
                TermMapCsv.CsvHeader.PARENT_NET.getCsvAttributeName());
        final String childTermName = csvDoc.getItemValue(index,
                TermMapCsv.CsvHeader.CHILD_TERM.getCsvAttributeName());

        // Get or create child device
        final Device childDev = getOrCreateChildDev(childDevName);

        // Get or create child term
        final APair<Boolean, Term> childTermInfo = getOrCreateChildTerm(childDev, childTermName);

        // Get or create parent net
        final APair<Boolean, Net> parentNetInfo = getOrCreateParentNet(parentNetName);

        // A null here means a column was empty or an absent object could not be created, so the
        // row is dropped.
        if ((childTermInfo == null) || (parentNetInfo == null))
        {
            return;
        }

        final boolean isCreateChildTerm = childTermInfo.getFirst();
        final Term childTerm = childTermInfo.getSecond();
        final boolean isCreateParentNet = parentNetInfo.getFirst();
        final Net parentNet = parentNetInfo.getSecond();

        // Sync up net and term attributes
        if (isCreateChildTerm && !isCreateParentNet)
        {
            // 1. If 'child term' is newly created while 'parent net' already exists,
            // assign 'child term' parameters from 'parent net'
            childTerm.syncAttribute(parentNet);
        } else if (!isCreateChildTerm && isCreateParentNet)
        {
            // 2. When 'child term' already exists, 'parent net' will inherit use
            // and direction info from 'child term'
            parentNet.setUse(Net.Use.get(childTerm.getUse()));
            parentNet.setDirection(Net.Direction.get(childTerm.getType()));
        }
        // 3. Map the term to the net only when both are available
        if (childTerm != null && parentNet != null)
        {
            TermMap.mapChildTerm(childDev, childTerm, parentNet);
        }
    }

    /**
     * Returns null for an empty name. Otherwise it always yields a device, creating one when the
     * template has no child of that name.
     */
    public Device getOrCreateChildDev(String childDevName)
    {
        // get child device by name
        if (childDevName == null || childDevName.isEmpty())
        {
            return null;
        }
        final Device childDev = mDevT.getChild(childDevName);
        if (childDev == null)
        {
            ALog.flogWarn("Create the child device '%s'", childDevName);
            return createChildDev(childDevName);
        }
        return childDev;
    }

    public Device createChildDev(String childDevName)
    {
        // no child device object existing, creating a new one with name and template name specified
        final DeviceTemplate childDevT = DeviceTemplate.create(mDevT.getSubstrate(), childDevName, true);
        return Device.create(childDevName, childDevT, mDevT);
    }

    /**
     * Returns (true if created, term), or null when the device is null, the name is empty, or the
     * term is absent while creation is off.
     */
    private APair<Boolean, Term> getOrCreateChildTerm(Device childDev, String childTermName)
    {
        // get child term by name
        if (childDev == null || childTermName == null || childTermName.isEmpty())
        {
            return null;
        }
        final Term childTerm = childDev.getTerm(childTermName);
        if (childTerm != null)
        {
            // child term already exists, do not create a new one
            return APair.create(false, childTerm);
        }
        if (mIsCreateNonExist)
        {
            // create a new child term and return
            return APair.create(true, createChildTerm(childDev, childTermName));
        }
        // no new child term is allowed while it does not exist, log error
        flogErrorNonExist(TERM_STR, childTermName, childDev.getName());
        return null;
    }

    private Term createChildTerm(Device childDev, String childTermName)
    {
        // no child term object existing, creating a new one with name and template specified
        return Term.create(childTermName, childDev.getTemplate());
    }

    /**
     * Returns (true if created, net) from mDevT, or null when the name is empty or the net is
     * absent while creation is off.
     */
    private APair<Boolean, Net> getOrCreateParentNet(String parentNetName)
    {
        // get parent net by name
        if (parentNetName == null || parentNetName.isEmpty())
        {
            return null;
        }
        final Net parentNet = mDevT.getNet(parentNetName);
        if (parentNet != null)
        {
            // parent net already exists, do not create a new one
            return APair.create(false, parentNet);
        }
        if (mIsCreateNonExist)
        {
            // create a new parent net and return
            return APair.create(true, createParentNet(parentNetName));
        }
        // no new parent net is allowed while it does not exist, log error
        flogErrorNonExist(NET_STR, parentNetName, mDevT.getName());
        return null;
    }

    private Net createParentNet(String parentNetName)
    {
        // parent net does not exist, creating a new one with name specified
        return mDevT.createNet(parentNetName);
    }

    private static void flogErrorNonExist(String typeStr, String itemName, String ownerName)
    {
        ALog.flogError("%s '%s' does not exist in the child device '%s'", typeStr, itemName,
                ownerName);
    }

}
