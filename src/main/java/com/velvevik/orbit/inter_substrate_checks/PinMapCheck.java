/*
 * Runs a configurable set of pin-map checks over one database and gathers each check's results.
 * Each Check subclass appends passing entries to mValidations and failing entries to mViolations
 * when executed. The PinMapCheck owner keeps the checks in insertion order, forwards contact
 * layers to them, resets and runs them, and hands the same check list to the UI dialog and to the
 * XML and CSV exporters. Contact layers must be added after the checks that should receive them. A
 * check that never receives a layer falls back to every valid contact layer of its database.
 */
package com.velvevik.orbit.inter_substrate_checks;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckEngineUI;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckResultCsv;
import com.velvevik.orbit.inter_substrate_checks.ui.PinMapCheckResultXml;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class PinMapCheck
{
    /**
     * Each constant carries a display label, which getName returns.
     */
    public static enum CheckType
    {
        PORT_CONTACT("Pin Contact"),
        PIN_UNMAPPED("Pin Unmapped"),
        PIN_OFFSET("Pin Offset"),
        PIN_COUNT_MISMATCH("Pin Count Mismatch"),
        PIN_DIRECTION("Pin Direction"),
        PIN_NAME("Pin Name"),
        DESIGN_NET_NAME("Design Net Name"),
        LOCAL_NET_NAME("Local Net Name"),
        NET_MAPPING("Net Mapping"),
        NET_PERSONALITY("Net Personality"),
        REFERENCE_COMPARE("Reference Compare"); //TODO: not implemented

        String name;
        private CheckType(String name) { this.name = name; }
        public String getName() { return name; }
    }

    public static interface CheckResult
    {
        String getText();
        boolean isValidated();
    }
    public static interface Violation extends CheckResult
    {
        boolean isFixed();
    }

    /**
     * Subclass constructors set mName and mCheckType, and execute appends to the two result lists
     * without clearing them, so rerunning a check without reset duplicates its results.
     */
    public static abstract class Check
    {
        protected Db mDb;
        protected String mName;
        protected CheckType mCheckType;
        /**
         * Null means no layer was chosen yet; getContactLayers then fills it with every valid
         * contact layer.
         */
        protected List<ContactLayer> mContactLayers;
        protected List<Violation> mViolations = new LinkedList<Violation>();
        protected List<CheckResult> mValidations = new LinkedList<CheckResult>();

        public Check(Db db) { mDb = db; }

        public String getName() { return mName; }
        public CheckType getType() { return mCheckType; }

        /**
         * Once the first layer is added, the list exists, so the all-valid-layers default in
         * getContactLayers no longer applies.
         */
        public void addContactLayer(ContactLayer contactLayer)
        {
            if (mContactLayers == null)
                mContactLayers = new LinkedList<ContactLayer>();
            mContactLayers.add(contactLayer);
        }

        public abstract void execute();

        public List<ContactLayer> getContactLayers()
        {
            // The default is computed once and cached, and later addContactLayer calls append to
            // this cached list.
            if (mContactLayers == null)
                mContactLayers = AUtil.arrayList(ContactLayer.getValid(mDb));
            return mContactLayers;
        }
        public List<CheckResult> getValidations() { return mValidations; }
        public List<Violation> getViolations() { return mViolations; }

        public void removeFixedViolations()
        {
            // The fixed violations are collected into a separate list first so mViolations is not
            // changed while it is being streamed; isFixed is evaluated now, against the current
            // database state.
            List<Violation> fixedViolations = mViolations.stream()
                    .filter(Violation::isFixed)
                    .collect(Collectors.toList());
            mViolations.removeAll(fixedViolations);
        }
        public void removeIfFix(Violation violation)
        {
            if (violation.isFixed())
                removeViolation(violation);
        }
        public void removeViolation(Violation violation) { mViolations.remove(violation); }

        public int getValidationCount() { return mValidations.size(); }
        public int getViolationCount() { return mViolations.size(); }
        public void reset()
        {
            mViolations.clear();
            mValidations.clear();
        }
    }

    protected Db mDb;
    protected LinkedList<Check> mChecks = new LinkedList<Check>();
    
    public PinMapCheck(Db db) { mDb = db; }

    public void addCheck(Check check) { mChecks.add(check); }
    /**
     * Maps a type to its concrete check built on this database; types with no case here, such as
     * PIN_OFFSET, need their check built by the caller and passed to addCheck(Check).
     */
    public void addCheck(CheckType checkType)
    {
        Check newCheck = null;
        switch (checkType)
        {
            case PORT_CONTACT:
                newCheck = new PortContactCheck(mDb);
                break;
            case PIN_UNMAPPED:
                newCheck = new PinUnmappedCheck(mDb);
                break;
            case NET_MAPPING:
                newCheck = new NetMappingCheck(mDb);
                break;
            case NET_PERSONALITY:
                newCheck = new NetPersonalityCheck(mDb);
                break;
            case PIN_DIRECTION:
                newCheck = new PinDirectionCheck(mDb);
                break;
            case PIN_COUNT_MISMATCH:
                newCheck = new PinCountMismatchCheck(mDb);
                break;
            case PIN_NAME:
                newCheck = new PinNameCheck(mDb);
                break;
            case DESIGN_NET_NAME:
                newCheck = new DesignNetNameCheck(mDb);
                break;
            case LOCAL_NET_NAME:
                newCheck = new LocalNetNameCheck(mDb);
                break;
            default:
                newCheck = null;
                break;

        }
        assert (newCheck != null);
        mChecks.add(newCheck);
    }
    public void addContactLayer(ContactLayer contactLayer)
    {
        // Only checks already in mChecks receive the layer; checks added afterwards keep their own
        // layer list or the default.
        mChecks.forEach(check -> check.addContactLayer(contactLayer));
    }
    public void execute()
    {
        // Resetting first keeps repeated runs from accumulating results.
        clearResult();
        mChecks.forEach(Check::execute);
    }
    /**
     * Resets and reruns every check of the given type, in list order, while all other checks keep
     * their existing results.
     */
    public void execute(CheckType checkType) {
        for (Check check : mChecks) {
            if (check.getType() != checkType)
                continue;
            check.reset();
            check.execute();
        }
    }

    public void clearResult()
    {
        mChecks.forEach(Check::reset);
    }

    public List<Check> getChecks() { return mChecks; }
    /**
     * Sums violations across all checks; validations are not counted.
     */
    public int getViolationCount()
    {
        int count = 0;
        for (Check check : mChecks)
            count += check.getViolationCount();
        return count;
    }
    public void showResultUI()
    {
        PinMapCheckEngineUI.createDialog(OrbitIO.getMainWindow(), mDb, this);
    }
    public void exportResultXML(String filePath)
    {
        PinMapCheckResultXml printer = new PinMapCheckResultXml(getChecks());
        printer.exportXml(filePath);
    }
    public void exportResultCSV(String dirPath)
    {
        PinMapCheckResultCsv printer = new PinMapCheckResultCsv(getChecks());
        printer.exportCsv(dirPath);
    }

    /**
     * The flags select checks in a fixed order on the current database, and all selected checks
     * run before the object is returned. The offset check is built directly so its limit can be
     * set before it is added, and it needs both its flag and a maximum other than -1. For example,
     * checkPinPinOffset true with checkPinPinMaxOffset 5 adds one offset check whose limit is 5
     * user units, and with -1 it adds none.
     */
    public static PinMapCheck executeChecking(boolean checkConnectivityCount, boolean checkNetMapping, boolean checkPinDirection, boolean checkPortContact, boolean checkUnmappedPin, boolean checkPinPinOffset, int checkPinPinMaxOffset) {
        PinMapCheck pmc = new PinMapCheck(OrbitIO.getCurDb());
        if (checkConnectivityCount)
            pmc.addCheck(CheckType.PIN_COUNT_MISMATCH);
        if (checkNetMapping)
            pmc.addCheck(CheckType.NET_MAPPING);
        if (checkPinDirection)
            pmc.addCheck(CheckType.PIN_DIRECTION);
        if (checkPortContact)
            pmc.addCheck(CheckType.PORT_CONTACT);
        if (checkUnmappedPin)
            pmc.addCheck(CheckType.PIN_UNMAPPED);
        if (checkPinPinOffset && (checkPinPinMaxOffset != -1)) {
            PinOffsetCheck ppoc = new PinOffsetCheck(OrbitIO.getCurDb());
            ppoc.setMaxOffset(checkPinPinMaxOffset);
            pmc.addCheck(ppoc);
        }
        pmc.execute();
        return pmc;
    }
}
