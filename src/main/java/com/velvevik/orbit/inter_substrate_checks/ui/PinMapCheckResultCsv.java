/*
 * Writes pin-map check results to CSV files, one pair of files per check type. The constructor
 * sorts the given checks into one CheckTypeCsv per type, held in an EnumMap. exportCsv then walks
 * that map in enum order and writes each type's violations to one file and its validations to
 * another. Each CheckTypeCsv writes comment rows about the app, build, user, time and design, then
 * a comment row naming the check type, a header from its HeaderType list, and one row per result.
 * writeInfo fills the regular columns from PinMapPortMapInfo, and subclasses write any leading
 * special columns first.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.ACsvWriter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.app.ABuildInfo;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.NetPersonalityCheck;
import com.velvevik.orbit.inter_substrate_checks.PinCountMismatchCheck;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PinMapCheckResultCsv {
    /**
     * Column kinds for the CSV header; getString gives the label written verbatim into the header
     * row. writeInfo skips the S_ entries, so any class that lists them in its header must write
     * their cells itself, in the same order, before calling writeInfo.
     */
    protected enum HeaderType {
        DEVICE_PATH_A("DevicePathA"),
        DEVICE_PATH_B("DevicePathB"),
        LAYER_A("LayerA"),
        LAYER_B("LayerB"),
        PIN_PATH_A("PinPathA"),
        PIN_PATH_B("PinPathB"),
        PIN_A("PinA"),
        PIN_B("PinB"),
        PIN_DIRECTION_A("DirectionA"),
        PIN_DIRECTION_B("DirectionB"),
        NET_A("NetA"),
        NET_B("NetB"),
        NET_PERSONALITY_A("NetPersonalityA"),
        NET_PERSONALITY_B("NetPersonalityB"),
        REF_NET_A("ReferenceNetA"),
        REF_NET_B("ReferenceNetB"),
        DESIGN_NET_A("DesignNetA"),
        DESIGN_NET_B("DesignNetB"),
        PORT_A("PortA"),
        PORT_B("PortB"),
        MAX_OFFSET("MaxOffset"),
        CURRENT_OFFSET("Current Offset"),
        S_DEVICE_PATH("DevicePath"),
        S_PIN_PATH("PinPath"),
        S_PIN("Pin"),
        S_TYPE("Type");

        String mString;
        HeaderType(String string){
            mString = string;
        }
        public String getString() {
            return mString;
        }
    }

    /**
     * Base writer for one check type. A subclass constructor sets mCheckType and mHeader, addCheck
     * collects checks, and writeCsv produces one whole file. The same instance writes both the
     * violation file and the validation file, so mChecks is only iterated and never emptied.
     */
    private abstract class CheckTypeCsv {
        protected PinMapCheck.CheckType mCheckType;
        /**
         * Column order for this type; writeHeader and writeInfo both walk it, which keeps header
         * labels and row cells aligned.
         */
        protected List<HeaderType> mHeader;
        /**
         * Every check of this type, in the order the constructor received them; rows are written
         * in this order.
         */
        protected LinkedList<PinMapCheck.Check> mChecks = new LinkedList<>();
        /**
         * Writer for the file currently being written; set at the start of writeCsv and replaced
         * on the next call.
         */
        protected ACsvWriter mCsvWriter;

        /**
         * Writes a complete file in a fixed order: metadata comments, the check-type comment, the
         * header, then result rows. mCsvWriter must be set first because every later step writes
         * through it. isWriteValidation selects each check's validations instead of its
         * violations.
         */
        protected void writeCsv(ACsvWriter csvWriter, boolean isWriteValidation){
            mCsvWriter = csvWriter;
            writeDesignInfo();
            writeCheckInfo();
            writeHeader();
            writeChecks(isWriteValidation);
        }
        protected void writeDesignInfo() {
            assert mCsvWriter != null;
            mCsvWriter.row(String.format("#. %s version %s", OrbitIO.getApp().getName(true), OrbitIO.getApp().getVersion()));
            mCsvWriter.row(String.format("#. Build: %s (%s)", ABuildInfo.getVersion(), ABuildInfo.getTimestamp()));
            mCsvWriter.row(String.format("#. User: %s", System.getProperty("user.name")));
            mCsvWriter.row(String.format("#. Time: %s", new Date()));

            // A null canonical path means the design has no file yet, and the row then reads
            // <Unsaved Design>.
            String file = OrbitIO.getCurDb().getCanonicalPath();
            mCsvWriter.row(String.format("#. Source design: %s", file != null ? file : "<Unsaved Design>"));
            // A bare comment row separates the metadata block from the check-type line.
            mCsvWriter.row( "#." );
        }

        protected void writeCheckInfo(){
            mCsvWriter.row(String.format("#. Pin Map Check Type: %s", mCheckType.getName()));
            mCsvWriter.row( "#." );
        }

        protected void writeHeader(){
            ArrayList<String> headerStrings = new ArrayList<>(mHeader.size());
            for (HeaderType headerType : mHeader) {
                headerStrings.add(headerType.getString());
            }
            // Passing an empty array lets toArray allocate a String array of exactly the header's
            // size.
            String[] tmp = {};
            mCsvWriter.header(headerStrings.toArray(tmp));
        }
        /**
         * Default row output: checks are taken in turn and their validations or violations are
         * written one row each through writeCheckResults, so the rows of one check stay together.
         */
        protected void writeChecks(boolean isWriteValidation){
            if(isWriteValidation){
                mChecks.forEach(check -> writeCheckResults(check.getValidations()));
            }else {
                mChecks.forEach(check -> writeCheckResults(check.getViolations()));
            }
        }

        /**
         * Builds a PinMapPortMapInfo for each result and writes it as one row; an empty list
         * writes nothing. Subclasses override this when one result should become several rows.
         */
        protected void writeCheckResults(List<? extends PinMapCheck.CheckResult> results){
            for (PinMapCheck.CheckResult r : results) {
                PinMapPortMapInfo.Info info = PinMapPortMapInfo.create(r);
                writeInfo(info);
            }
        }
        /**
         * Writes one data row: one cell per non-special header column, in header order, then ends
         * the row. S_ columns are skipped without a cell, so any special cells must already be in
         * the row. For example, ReferenceCompareCheckCsv writes four cells, then this method adds
         * the remaining twelve of its sixteen columns.
         */
        protected void writeInfo(PinMapPortMapInfo.Info info){
            for (HeaderType headerType : mHeader) {
                String writeString = null;
                switch (headerType){
                    case S_DEVICE_PATH:
                    case S_PIN_PATH:
                    case S_PIN:
                    case S_TYPE:
                        // special columns are written by the subclasses before this row
                        continue;
                    case DEVICE_PATH_A:
                        writeString = info.getDevPathAStr();
                        break;
                    case DEVICE_PATH_B:
                        writeString = info.getDevPathBStr();
                        break;
                    case LAYER_A:
                        writeString = info.getLayerAName();
                        break;
                    case LAYER_B:
                        writeString = info.getLayerBName();
                        break;
                    case PIN_PATH_A:
                        writeString = info.getPinPathAStr();
                        break;
                    case PIN_PATH_B:
                        writeString = info.getPinPathBStr();
                        break;
                    case PIN_A:
                        writeString = info.getPinAName();
                        break;
                    case PIN_B:
                        writeString = info.getPinBName();
                        break;
                    case NET_A:
                        writeString = info.getNetAName();
                        break;
                    case NET_B:
                        writeString = info.getNetBName();
                        break;
                    case NET_PERSONALITY_A:
                        writeString = info.getNetAPersonalityStr();
                        break;
                    case NET_PERSONALITY_B:
                        writeString = info.getNetBPersonalityStr();
                        break;
                    case REF_NET_A:
                        writeString = info.getRefNetAName();
                        break;
                    case REF_NET_B:
                        writeString = info.getRefNetBName();
                        break;
                    case DESIGN_NET_A:
                        writeString = info.getDesignNetAName();
                        break;
                    case DESIGN_NET_B:
                        writeString = info.getDesignNetBName();
                        break;
                    case PORT_A:
                        writeString = info.getPortNumAStr();
                        break;
                    case PORT_B:
                        writeString = info.getPortNumBStr();
                        break;
                    case PIN_DIRECTION_A:
                        writeString = info.getPinADirationStr();
                        break;
                    case PIN_DIRECTION_B:
                        writeString = info.getPinBDirationStr();
                        break;
                    case MAX_OFFSET:
                        writeString = info.getMaxOffsetStr();
                        break;
                    case CURRENT_OFFSET:
                        writeString = info.getCurOffsetStr();
                        break;
                    // Every HeaderType is handled above, so the current enum never reaches this
                    // branch; if it did, writeString would stay null and null would be passed to
                    // colData for that column.
                    default:
                        break;
                }
                mCsvWriter.colData(writeString);
            }
            // Ends the row, including any special cells written before this method was called.
            mCsvWriter.endRow();
        }

        /**
         * Called by classifyCheck with no duplicate filtering, so adding the same check twice
         * writes its rows twice.
         */
        protected void addCheck(PinMapCheck.Check check){
            mChecks.add(check);
        }
    }
    /**
     * Pin count mismatch file: each result expands into one row per pin map it holds. The three S_
     * columns repeat the mismatched pin's device path, pin path and pin name from the result
     * itself, and the regular columns describe the pin map.
     */
    private class PinCountMisMatchCheckCsv extends CheckTypeCsv{

        public PinCountMisMatchCheckCsv() {
            mCheckType = PinMapCheck.CheckType.PIN_COUNT_MISMATCH;
            mHeader = Arrays.asList(
                    HeaderType.S_DEVICE_PATH, HeaderType.S_PIN_PATH, HeaderType.S_PIN,
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B);
        }

        @Override
        protected void writeCheckResults(List<? extends PinMapCheck.CheckResult> results) {
            for (PinMapCheck.CheckResult result : results) {
                // Every result of this type must be a PinCountMismatchResult; any other class
                // throws ClassCastException, which exportCheckResult2Csv catches and logs, ending
                // that file's output.
                PinCountMismatchCheck.PinCountMismatchResult r = (PinCountMismatchCheck.PinCountMismatchResult) result;
                PinMapPortMapInfo.Info sInfo = PinMapPortMapInfo.create(r);
                // The result's info is built once outside the loop and reused. A result with three
                // pin maps gives three rows whose first three cells are identical, and a result
                // with no pin maps gives no row at all.
                r.getPinMaps().forEach(pm -> {
                    writeSpecialInfo(sInfo);
                    writeInfo(PinMapPortMapInfo.create(pm));
                });
            }
        }

        /**
         * Fills the S_DEVICE_PATH, S_PIN_PATH and S_PIN cells from the A side of the result,
         * matching their header order.
         */
        private void writeSpecialInfo(PinMapPortMapInfo.Info info) {
            mCsvWriter.colData(info.getDevPathAStr());
            mCsvWriter.colData(info.getPinPathAStr());
            mCsvWriter.colData(info.getPinAName());
        }
    }
    /**
     * Net mapping file: default row writing, with device, layer, pin path, pin and net for both
     * sides.
     */
    private class NetMappingCheckCsv extends CheckTypeCsv{

        public NetMappingCheckCsv() {
            mCheckType = PinMapCheck.CheckType.NET_MAPPING;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B);
        }
    }
    /**
     * Unmapped pin file; same columns and default rows as the net mapping file.
     */
    private class PinUnmappedCheckCsv extends CheckTypeCsv{

        public PinUnmappedCheckCsv() {
            mCheckType = PinMapCheck.CheckType.PIN_UNMAPPED;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B);
        }
    }
    /**
     * Port contact file; port numbers take the place of nets on both sides.
     */
    private class PortContactCheckCsv extends CheckTypeCsv{

        public PortContactCheckCsv() {
            mCheckType = PinMapCheck.CheckType.PORT_CONTACT;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.PORT_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.PORT_B);
        }
    }
    /**
     * Pin direction file; each side's pin direction follows its net.
     */
    private class PinDirectionCheckCsv extends CheckTypeCsv{

        public PinDirectionCheckCsv() {
            mCheckType = PinMapCheck.CheckType.PIN_DIRECTION;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A,  HeaderType.NET_A, HeaderType.PIN_DIRECTION_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B,HeaderType.PIN_DIRECTION_B);
        }
    }
    /**
     * Pin name file; same columns as the net mapping file.
     */
    private class PinNameCheckCsv extends CheckTypeCsv{

        public PinNameCheckCsv() {
            mCheckType = PinMapCheck.CheckType.PIN_NAME;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B);
        }
    }

    /**
     * Design net name file; design net names replace the local net columns.
     */
    private class DesignNetNameCheckCsv extends CheckTypeCsv{

        public DesignNetNameCheckCsv() {
            mCheckType = PinMapCheck.CheckType.DESIGN_NET_NAME;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.DESIGN_NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.DESIGN_NET_B);
        }
    }
    /**
     * Local net name file; same columns as the net mapping file.
     */
    private class LocalNetNameCheckCsv extends CheckTypeCsv{

        public LocalNetNameCheckCsv() {
            mCheckType = PinMapCheck.CheckType.LOCAL_NET_NAME;
            mHeader = Arrays.asList(
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B);
        }
    }
    /**
     * Pin offset file; the maximum and current offset lead each row, followed by port columns for
     * both sides.
     */
    private class PinOffsetCheckCsv extends CheckTypeCsv{

        public PinOffsetCheckCsv() {
            mCheckType = PinMapCheck.CheckType.PIN_OFFSET;
            mHeader = Arrays.asList(
                    HeaderType.MAX_OFFSET, HeaderType.CURRENT_OFFSET,
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.PORT_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.PORT_B);
        }
    }
    /**
     * Net personality file: a leading Type column holds the violation type for violations and is
     * left blank for validations, followed by nets and their personalities on both sides.
     */
    private class NetPersonalityCheckCsv extends CheckTypeCsv{

        public NetPersonalityCheckCsv() {
            mCheckType = PinMapCheck.CheckType.NET_PERSONALITY;
            mHeader = Arrays.asList(
                    HeaderType.S_TYPE,
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A,
                    HeaderType.NET_A, HeaderType.NET_PERSONALITY_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B,
                    HeaderType.NET_B, HeaderType.NET_PERSONALITY_B);
        }

        /**
         * Replaces the per-check order: results from all checks are pooled first so that
         * violations can be regrouped by type across checks.
         */
        @Override
        protected void writeChecks(boolean isWriteValidation) {
            if(isWriteValidation){
                List<PinMapCheck.CheckResult> validations = mChecks.stream().flatMap(check -> check.getValidations().stream()).collect(Collectors.toList());
                writeValidations(validations);
            }else
            {
                List<PinMapCheck.Violation> allV = mChecks.stream().flatMap(check -> check.getViolations().stream()).collect(Collectors.toList());
                // Each violation is cast to NetPersonalityViolation, so every violation here must
                // be of that class, and the violations are grouped by violation type.
                // LinkedHashMap keeps types in first-seen order: violations arriving as X, Y, X
                // give both X rows, then the Y row. groupingBy rejects a null violation type with
                // NullPointerException.
                Map<NetPersonalityCheck.ViolationType, List<NetPersonalityCheck.NetPersonalityViolation>> vMap =
                        allV.stream().
                                map(v -> (NetPersonalityCheck.NetPersonalityViolation) v).
                                collect(Collectors.groupingBy(NetPersonalityCheck.NetPersonalityViolation::getViolationType, LinkedHashMap::new, Collectors.toList()));
                vMap.forEach(this::writeViolations);
            }

        }

        /**
         * Validations carry no violation type, so each row starts with an empty Type cell before
         * writeInfo fills the rest.
         */
        private void writeValidations(List<PinMapCheck.CheckResult> validations) {
            for (PinMapCheck.CheckResult v : validations) {
                PinMapPortMapInfo.Info info = PinMapPortMapInfo.create(v);
                mCsvWriter.colData("");
                writeInfo(info);
            }
        }

        /**
         * Called once per group; each violation becomes one row whose Type cell is the group's
         * type.
         */
        private void writeViolations(NetPersonalityCheck.ViolationType vType, List<NetPersonalityCheck.NetPersonalityViolation> violations) {
            for (NetPersonalityCheck.NetPersonalityViolation v : violations) {
                PinMapPortMapInfo.Info info = PinMapPortMapInfo.create(v);
                writeSpecialInfo(vType);
                writeInfo(info);
            }
        }

        /**
         * Spaces are removed from the type name so the cell is a single token; a name 'A B' is
         * written as 'AB'.
         */
        private void writeSpecialInfo(NetPersonalityCheck.ViolationType vType) {
            mCsvWriter.colData(vType.getName().replace(" ", ""));
        }
    }

    /**
     * Reference comparison file: four leading S_ columns (type, then the device path, pin path and
     * pin of a mismatched pin) come before the nets and reference nets of both sides.
     */
    private class ReferenceCompareCheckCsv extends CheckTypeCsv{

        public ReferenceCompareCheckCsv() {
            mCheckType = PinMapCheck.CheckType.REFERENCE_COMPARE;
            mHeader = Arrays.asList(
                    HeaderType.S_TYPE, HeaderType.S_DEVICE_PATH, HeaderType.S_PIN_PATH, HeaderType.S_PIN,
                    HeaderType.DEVICE_PATH_A, HeaderType.LAYER_A, HeaderType.PIN_PATH_A, HeaderType.PIN_A, HeaderType.NET_A,HeaderType.REF_NET_A,
                    HeaderType.DEVICE_PATH_B, HeaderType.LAYER_B, HeaderType.PIN_PATH_B, HeaderType.PIN_B, HeaderType.NET_B,HeaderType.REF_NET_B);
        }

        /**
         * Unlike the net personality writer, this one groups both validations and violations by
         * violation type, so every result of either kind must be a CsvResult.
         */
        @Override
        protected void writeChecks(boolean isWriteValidation) {
            List<? extends PinMapCheck.CheckResult> allV;
            if (isWriteValidation) {
                allV = mChecks.stream().flatMap(check -> check.getValidations().stream()).collect(Collectors.toList());
            } else {
                allV = mChecks.stream().flatMap(check -> check.getViolations().stream()).collect(Collectors.toList());
            }

            // Grouping keeps first-seen type order, as in NetPersonalityCheckCsv, and puts all
            // rows of one type next to each other.
            Map<ReferenceCsvCheck.ViolationType, List<ReferenceCsvCheck.CsvResult>> vMap =
                    allV.stream().
                            map(v -> (ReferenceCsvCheck.CsvResult) v).
                            collect(Collectors.groupingBy(ReferenceCsvCheck.CsvResult::getViolationType, LinkedHashMap::new, Collectors.toList()));
            vMap.forEach(this::writeSpecialCheckResults);
        }

        private void writeSpecialCheckResults(ReferenceCsvCheck.ViolationType vType, List<ReferenceCsvCheck.CsvResult> results ) {
            for (ReferenceCsvCheck.CsvResult r : results) {
                writeSpecialInfo(vType, r);
            }
        }

        /**
         * Writes the four special cells, then the regular ones, for one result.
         */
        private void writeSpecialInfo(ReferenceCsvCheck.ViolationType vType, ReferenceCsvCheck.CsvResult r) {
            // A pin count mismatch result expands as in PinCountMisMatchCheckCsv: one row per pin
            // map, each repeating the type and the result's A-side device path, pin path and pin
            // name. Such results must be CsvPinCountMismatchResult.
            if(vType == ReferenceCsvCheck.ViolationType.PIN_COUNT_MISMATCH){
                PinMapPortMapInfo.Info sInfo = PinMapPortMapInfo.create(r);
                ReferenceCsvCheck.CsvPinCountMismatchResult cpcmR = (ReferenceCsvCheck.CsvPinCountMismatchResult) r;
                cpcmR.getPinMaps().forEach(pm ->{
                    mCsvWriter.colData(vType.getName().replace(" ", ""));
                    mCsvWriter.colData(sInfo.getDevPathAStr());
                    mCsvWriter.colData(sInfo.getPinPathAStr());
                    mCsvWriter.colData(sInfo.getPinAName());
                    writeInfo(PinMapPortMapInfo.create(pm));
                });
            }else
            {
                PinMapPortMapInfo.Info info = PinMapPortMapInfo.create(r);
                mCsvWriter.colData(vType.getName().replace(" ", ""));
                // Other types have no mismatched-pin data, so three empty cells keep the
                // S_DEVICE_PATH, S_PIN_PATH and S_PIN columns aligned.
                mCsvWriter.colData("");
                mCsvWriter.colData("");
                mCsvWriter.colData("");
                writeInfo(info);
            }

        }
    }

    /**
     * One writer per check type present in the input. EnumMap iterates in CheckType declaration
     * order, which sets the order in which files are exported. A type with no writer is stored
     * with a null value.
     */
    private EnumMap<PinMapCheck.CheckType, CheckTypeCsv> mEnumMap = new EnumMap<>(PinMapCheck.CheckType.class);
    /**
     * Folder that receives the CSV files; set by exportCsv.
     */
    protected String mDirPath;

    /**
     * Every check is sorted into its type's writer right away, so checks added to the list
     * afterwards are not exported.
     */
    public PinMapCheckResultCsv(List<PinMapCheck.Check> checks) {
        checks.forEach(this::classifyCheck);
    }

    /**
     * Writes two CSV files per check type into dirPath, creating the folder if needed; if creating
     * it fails, nothing is written.
     */
    public void exportCsv(String dirPath){
        mDirPath = dirPath;

        File dirFile = new File(mDirPath);
        // mkdir creates only the last folder level, so if a parent is missing, creation fails and
        // the export stops after logging.
        if(!dirFile.exists()) {
            boolean isCreateFile = dirFile.mkdir();
            if(!isCreateFile) {
                ALog.logError("Failed to create inter-substrate connectivity check folder.");
                return;
            }
            // Only a newly created folder is turned into an absolute path; an existing folder
            // keeps the path as given.
            mDirPath = dirFile.getAbsolutePath();
        }

        for (PinMapCheck.CheckType checkType : mEnumMap.keySet()) {
            CheckTypeCsv checkTypeCsv = mEnumMap.get(checkType);
            // Null values come from classifyCheck for types that createCheckCsv has no writer for;
            // those types are skipped with a warning.
            if(checkTypeCsv == null){
                ALog.logWarn(new UnsupportedOperationException(), "Inter-Substrate Connectivity Check (%s) to CSV file is not supported.", checkType.getName());
                continue;
            }

            // Spaces are stripped from the type name to form the file stem: with dirPath out and a
            // type named 'A B', filePath becomes out/AB.
            String checkFileName = checkType.getName().replaceAll(" ", "");
            String filePath = String.format("%s/%s", mDirPath, checkFileName);

            // The violation file is written before the validation file, both from the same writer
            // and the same checks.
            exportCheckResult2Csv(filePath, checkTypeCsv,false);
            exportCheckResult2Csv(filePath, checkTypeCsv,true);
        }
    }

    /**
     * Appends _violation.csv or _validation.csv to the stem, so out/AB becomes
     * out/AB_violation.csv or out/AB_validation.csv.
     */
    private void exportCheckResult2Csv(String filePath, CheckTypeCsv checkTypeCsv, boolean isValidatedResult) {
        String checkFilePath = String.format("%s_%s.csv", filePath, (isValidatedResult ? "validation" : "violation"));
        // try-with-resources closes the writer even when writing fails. Any exception is logged
        // and swallowed, so one failing file does not stop the other exports, and the completion
        // message is logged only after writing finishes.
        try(ACsvWriter out = ACsvWriter.open(checkFilePath)) {
            checkTypeCsv.writeCsv(out, isValidatedResult);
            ALog.logInfo("Export to csv file (%s) complete.", checkFilePath);
        }catch (Exception excep) {
            ALog.logError(excep, "There was an unecpected exception while writing csv file.");
        }
    }

    /**
     * Looks up or creates the writer for the check's type. For a type without a writer,
     * createCheckCsv returns null, the null is stored and the check is dropped; each later check
     * of that type repeats the attempt with the same result.
     */
    private void classifyCheck(PinMapCheck.Check check) {
        CheckTypeCsv checkTypeCsv = mEnumMap.get(check.getType());
        if (checkTypeCsv == null) {
            checkTypeCsv = createCheckCsv(check.getType());
            mEnumMap.put(check.getType(), checkTypeCsv);
        }
        if (checkTypeCsv != null) {
            checkTypeCsv.addCheck(check);
        }
    }

    /**
     * Maps each supported type to its writer; any other type falls through to default and yields
     * null.
     */
    private CheckTypeCsv createCheckCsv(PinMapCheck.CheckType checkType) {
        CheckTypeCsv reTypeCsv = null;
        switch (checkType){
            case NET_MAPPING:
                reTypeCsv = new NetMappingCheckCsv();
                break;
            case PIN_UNMAPPED:
                reTypeCsv = new PinUnmappedCheckCsv();
                break;
            case PORT_CONTACT:
                reTypeCsv = new PortContactCheckCsv();
                break;
            case PIN_DIRECTION:
                reTypeCsv = new PinDirectionCheckCsv();
                break;
            case PIN_NAME:
                reTypeCsv = new PinNameCheckCsv();
                break;
            case DESIGN_NET_NAME:
                reTypeCsv = new DesignNetNameCheckCsv();
                break;
            case LOCAL_NET_NAME:
                reTypeCsv = new LocalNetNameCheckCsv();
                break;
            case PIN_OFFSET:
                reTypeCsv = new PinOffsetCheckCsv();
                break;
            case NET_PERSONALITY:
                reTypeCsv = new NetPersonalityCheckCsv();
                break;
            case PIN_COUNT_MISMATCH:
                reTypeCsv = new PinCountMisMatchCheckCsv();
                break;
            case REFERENCE_COMPARE:
                reTypeCsv = new ReferenceCompareCheckCsv();
                break;
            default:
                break;
        }

        return reTypeCsv;
    }
}
