package com.velvevik.acl.parsers;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.SubstrateTemplate;
import com.velvevik.orbit.ui.DeviceTemplatePortUI;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LEFDEFParser extends TokenParser {
    public static class MalformedLEFDEFException extends Exception {
        // Detailed error message
        private final String mDetailedMessage;

        public MalformedLEFDEFException(String detailedMessage) {
            this.mDetailedMessage = detailedMessage;
        }

        public MalformedLEFDEFException(String fmt, Object... args) {
            this(String.format(fmt, args));
        }

        @Override
        public String getMessage() {
            String msg = super.getMessage();
            // Both constructors leave the superclass message null, so this returns the detailed
            // message.
            return (msg == null || msg.isEmpty())
                ? mDetailedMessage
                : (mDetailedMessage + msg);
        }
    }

    /**
     * Key under which the DEF file's MD5 is stored on the die template.
     */
    public static final String FLDNAME_MD5 = String.format("%s.%s", LEFDEFParser.class.getName(), "MD5");

    /** The database instance */
    private Db mDb;
    private boolean mIsLef;

    protected String mDefUnitName = null;
    private Optional<String> mFileMD5 = Optional.empty();
    protected DeviceTemplate mDefReadParent = null;
    /** The top-level (current, root) die device */
    private Device mCurrentDie;

    private String mDesignName = null;
    private Design mCurrentDesign;
    private Pattern mJustMacroPattern;
    /** Uniquify substrate device names */
    private boolean mUniqueify = false;
    private String mDivideChar;
    private static int mVerbosity;

    private Substrate mSubstrate;
    private boolean mDoneOneDevice = false;
    private String mSubstrateName = "";
    /**
     * 1.0 means created objects are not rescaled.
     */
    protected double mScaleFactor = 1.0;

    // Defer properties
    LinkedList<PropertyValue> deferredDesignProperties = new LinkedList<>();

    // To read nets from DEF or not.
    private boolean mReadNets;
    private boolean mReadSpecialNets;

    // Whether to read special wires as a net object
    private boolean mReadWires;
    private boolean mReadSpecialWires;

    private boolean mAddUnusedPins = true;

    // DEF vias
    ParserDefVias parserDefVias = new ParserDefVias();

    // DEF blockages
    private ParserBlockages parserBlockages = new ParserBlockages();
    /**
     * Value format is a comma list of "term" or "term:childTerm".
     */
    private Map<Device, String> mBumpToPins; // Map between the device and its bump to pin

    // DEF components
    private ParserComponents parserComponents = new ParserComponents();

    // DEF property definitions
    private ParserDEFPropertyDefinitions parserDEFPropertyDefinitions = new ParserDEFPropertyDefinitions();

    private void setupMacroNameRegexPattern(String justMacroPattern) {
        // Cleared first so an empty or invalid pattern leaves no filter from an earlier call.
        mJustMacroPattern = null;
        try {
            if (justMacroPattern != null && !justMacroPattern.isEmpty()) {
                mJustMacroPattern = Pattern.compile(justMacroPattern);
            }
        } catch (PatternSyntaxException e) {
            vWarn(e, "'%s' is not a valid regex.", justMacroPattern);
        }
    }

    /**
     * With a parent template the substrate comes from it; otherwise it is looked up by name.
     * Returns false, with a warning, when neither yields one.
     */
    private boolean setupDEFSubstrate() {
        if (mDefReadParent != null) {
            /* Try to get substrate from the DeviceTemplate */
            mSubstrate = mDefReadParent.getSubstrate();
            if (mSubstrate == null) {
                vWarn(String.format("DeviceTemplate '%s' has no associated substrate!", mDefReadParent));
                return false;
            }
        } else {
            if (mSubstrateName == null || mSubstrateName.isEmpty()) {
                vWarn("Substrate name is null or empty!");
                return false;
            }
            mSubstrate = Substrate.getSubstrate(mDb, mSubstrateName);
            if (mSubstrate == null) {
                vWarn("There is no substrate named " + mSubstrateName);
                return false;
            }
        }
        return true;
    }

    @Deprecated(forRemoval = true)
    public boolean parseDef(String fileName, int verbosity, boolean uniqueify,
        boolean preserveHierarchy, boolean readNets,
        boolean addUnused, boolean readWires, boolean readSpecialWires,
        String justMacroPattern, boolean readBlocks, boolean readCores) {
        // preserveHierarchy, readBlocks and readCores have no effect here.
        return parseDEF(fileName, verbosity, uniqueify, readNets, addUnused, readWires, readSpecialWires, justMacroPattern);
    }

    @Deprecated(forRemoval = true)
    public boolean parseDEF(String fileName, int verbosity, boolean uniqueify,
        boolean readNets,
        boolean addUnused, boolean readWires, boolean readSpecialWires,
        String justMacroPattern) {
        // Static, so the setting is shared by every parser instance.
        mVerbosity = verbosity;
        mReadNets = readNets;
        // Special nets follow the same flag as regular nets.
        mReadSpecialNets = readNets;

        mReadWires = readWires;
        mReadSpecialWires = readSpecialWires;

        mUniqueify = uniqueify;

        mAddUnusedPins = addUnused;

        setupMacroNameRegexPattern(justMacroPattern);
        return parseDEF(fileName);
    }

    public boolean parseDEF(String fileName) {
        // Per-file defaults. They stay in effect unless the file's DESIGN or DIVIDERCHAR
        // statements change them.
        mIsLef = false;
        mDesignName = "Chip";
        mDivideChar = "/";
        // Design units that we optionally have in DEF
        mDefUnitName = null;

        mDoneOneDevice = false;

        // Checked before the file is opened or the database is touched.
        if (!setupDEFSubstrate()) {
            vError("Def read is being aborted");
            return false;
        }

        // Check the file
        final File defFile = new File(fileName);
        ALog.logInfo("Beginning to import DEF '%s'.", defFile);
        long timeSpent = System.nanoTime();

        // Disable history and listeners while reading.
        mDb.setHistoryEnabled(false);
        mDb.setListenersEnabled(false);

        // Start DEF actions
        try {
            mFileName = fileName;
            // The hash is taken before the file is opened. It is stored on the die in the finally,
            // so it is installed even when parsing is aborted, provided a die was created.
            mFileMD5 = AFile.getMD5(defFile);
            if (!setInFile(fileName)) {
                vError("Can not open file '%s'.", defFile);
                return false;
            }

            try {
                // Loads the first token before dispatching.
                next();
                eDEF();
            } catch (MalformedLEFDEFException e) {
                vError(e);
                return false;
            }

            // Must run inside the try, before postDEF in the finally nulls the bump-to-pin and
            // original-net maps it reads.
            postReading();

            // If no device got a substrate while reading, fall back to the named substrate, then
            // to the first DIE substrate instance. The substrate may still end up null.
            if (!mDoneOneDevice && (mCurrentDie != null)) {
                mSubstrate = Substrate.getSubstrate(mDb, mSubstrateName);
                if (mSubstrate == null) {
                    // For designs with missing/badly targeted substrates:
                    LinkedList<SubstrateTemplate> dies = SubstrateTemplate.getSubstrateInstances(mDb, true, false, DeviceTemplate.Type.DIE);
                    if (!dies.isEmpty()) {
                        mSubstrate = (Substrate) dies.getFirst().first;
                    }
                }

                DeviceTemplate dieTemplate = mCurrentDie.getTemplate();
                dieTemplate.setSubstrate(mSubstrate);
                updateSubstrateNameIfNeeded(dieTemplate);
                mDoneOneDevice = true;
            }

            if (mCurrentDie != null) {
                // Add any deferred design properties
                for (PropertyValue pv : deferredDesignProperties) {
                    // Design properties are kept until the die exists and are stored with a "DEF."
                    // prefix, e.g. property "X" becomes "DEF.X".
                    mCurrentDie.getTemplate().setValue("DEF." + pv.desc.name, pv.value);
                }

                // Make sure the die is in the clear area.
                mCurrentDie.moveToClearArea();

                if (mAddUnusedPins) {
                    DeviceTemplatePortUI.addUnusedPins();
                }
            }

            // manage all "unplaced" queues
            Device.manageAllUnplaceQs();
            mCurrentDesign.binAllDevices();

            doneReading();

            // Last chance to scale the design
            if (mScaleFactor != 1.0) {
                scaleCreatedObjects();
            }
        } finally {
            postDEF();
            closeFile();

            // Install the MD5 ID into the die
            if (mCurrentDie != null && mCurrentDie.getTemplate() != null) {
                mFileMD5.ifPresent(md5 -> mCurrentDie.getTemplate().setValue(FLDNAME_MD5, md5));
            }

            mDb.setHistoryEnabled(true);
            mDb.setListenersEnabled(true);
        }

        timeSpent = System.nanoTime() - timeSpent;
        // Nanoseconds to seconds, e.g. 1500000000 becomes 1.500.
        ALog.logInfo("Done importing DEF, used %.3f seconds.", timeSpent / 1000000000.0);

        return true;
    }

    private void eDEFVersion() throws MalformedLEFDEFException {
        final String version = read();
        // Prefix match: "5.8" passes silently, while "5.6" or "6.0" only warns and parsing
        // continues.
        if (!version.startsWith("5.7") && !version.startsWith("5.8")) {
            vWarn("Supported DEF version is 5.7+. This DEF is of version %s. There might be errors.", version);
        }
        expect(';');
    }

    private void eDEFRow() {
        // ROW statements are skipped.
        after(';');
    }

    private void eDEFTracks() {
        // TRACKS statements are skipped.
        after(';');
    }

    private void eDEFGCellGrid() {
        // GCELLGRID statements are skipped.
        after(';');
    }

    private void eNamesCaseSensitive() {
        after(';');
    }

    public static boolean debugTokenSpeed = false;

    /**
     * Debug path that only tokenizes the whole file and builds nothing.
     */
    private void eNullDEF() {
        while (!isEOF()) {
            read();
        }
    }

    private void eDEF() throws MalformedLEFDEFException {
        if (debugTokenSpeed) {
            eNullDEF();
            return;
        }

        while (!isEOF()) {
            if (accept(LEFDEFSyntax.KW_VERSION)) {
                eDEFVersion();
            } else if (accept(LEFDEFSyntax.KW_DIVIDERCHAR)) {
                eLEFDividerChar();
            } else if (accept(LEFDEFSyntax.KW_BUSBITCHARS)) {
                eLEFBusBitChars();
            } else if (accept(LEFDEFSyntax.KW_DESIGN)) {
                eDesign();
            } else if (accept(LEFDEFSyntax.KW_TECHNOLOGY)) {
                eDEFTechnology();
            } else if (accept(LEFDEFSyntax.KW_UNITS)) {
                eDEFUnits();
            } else if (accept(LEFDEFSyntax.KW_HISTORY)) {
                eHistory();
            } else if (accept(LEFDEFSyntax.KW_PROPERTYDEFINITIONS)) {
                parserDEFPropertyDefinitions.perform();
            } else if (accept(LEFDEFSyntax.KW_DIEAREA)) {
                eDieArea();
            } else if (accept(LEFDEFSyntax.KW_ROW)) {
                eDEFRow();
            } else if (accept(LEFDEFSyntax.KW_TRACKS)) {
                eDEFTracks();
            } else if (accept(LEFDEFSyntax.KW_GCELLGRID)) {
                eDEFGCellGrid();
            } else if (accept(LEFDEFSyntax.KW_VIAS)) {
                parserDefVias.perform();
            } else if (accept(LEFDEFSyntax.KW_STYLES)) {
                eDEFStyles();
            } else if (accept(LEFDEFSyntax.KW_NONDEFAULTRULES)) {
                eDEFNonDefaultRules();
            } else if (accept(LEFDEFSyntax.KW_REGIONS)) {
                eDEFRegions();
            } else if (accept(LEFDEFSyntax.KW_COMPONENTMASKSHIFT)) {
                eComponentMaskShift();
            } else if (accept(LEFDEFSyntax.KW_COMPONENTS)) {
                parserComponents.perform();
            } else if (accept(LEFDEFSyntax.KW_PINS)) {
                parserPins.perform();
            } else if (accept(LEFDEFSyntax.KW_PINPROPERTIES)) {
                eDEFPinProperties();
            } else if (accept(LEFDEFSyntax.KW_BLOCKAGES)) {
                parserBlockages.perform();
            } else if (accept(LEFDEFSyntax.KW_SLOTS)) {
                eDEFSlots();
            } else if (accept(LEFDEFSyntax.KW_FILLS)) {
                eDEFFills();
            } else if (accept(LEFDEFSyntax.KW_SPECIALNETS)) {
                doSpecialNets(mReadSpecialNets, mReadSpecialWires);
            } else if (accept(LEFDEFSyntax.KW_NETS)) {
                doNets(mReadNets, mReadWires);
            } else if (accept(LEFDEFSyntax.KW_SCANCHAINS)) {
                eDEFScanChains();
            } else if (accept(LEFDEFSyntax.KW_GROUPS)) {
                eDEFGroups();
            } else if (accept(LEFDEFSyntax.KW_BEGINEXT)) {
                eDEFBeginExt();
            } else if (accept(LEFDEFSyntax.KW_NAMESCASESENSITIVE)) {
                eNamesCaseSensitive();
            } else if (accept(LEFDEFSyntax.KW_END)) {
                // Section handlers consume their own END lines, so an END reaching this loop must
                // be END DESIGN.
                expect(LEFDEFSyntax.KW_DESIGN);
                break;
            } else {
                // Any unknown top-level keyword aborts the whole import.
                throw new MalformedLEFDEFException(fmtErrMsg("Unhandled DEF keyword: " + read()));
            }
        }
    }

    private void eDEFRegions() {
        after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_REGIONS);
    }

    private void eDEFGroups() {
        after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_GROUPS);
    }

    private void addTermToEqNets(String term, String net) {
        // Merges the term into the net's alias set and points the term at that same set, so every
        // key in a group shares one set. For example, after ("B","A") both A and B map to {A, B}.
        // A term that already had its own set brings all of its members along.
        Set<String> eqNets = mNetToEqNets.computeIfAbsent(net, k -> {
            Set<String> nets = new HashSet<>();
            nets.add(net);
            return nets;
        });

        if (!term.equals(net)) {
            Set<String> termEqNets = mNetToEqNets.get(term);
            if (termEqNets == null) {
                eqNets.add(term);
            } else {
                eqNets.addAll(termEqNets);
            }
            mNetToEqNets.put(term, eqNets);
        }
    }

    // Net_XXX => Alias Net Set
    private Map<String, Set<String>> mNetToEqNets = Collections.emptyMap();
    /**
     * Alias net name mapped to the original net name from ORBIT_NET.
     */
    private Map<String, String> mNetToOrgNet = Collections.emptyMap();

    private Map<Term, PinTemplate> mFirstPinTemplate;
    private Map<String, Term> mNameToTerm;

    /*
     * Parse PINPROPERTIES section that contains properties for pins of the design.
     * We care about the pin ORBIT_NET property, which records the original name of
     * the net attached to that pin.
     */
    private void eDEFPinProperties() throws MalformedLEFDEFException {
        int num = eInt();
        expect(';');

        // A count of zero skips the entries, but END PINPROPERTIES is still consumed below.
        if (num != 0) {
            while (accept('-')) {
                if (accept(LEFDEFSyntax.KW_PIN)) {
                    final String pinName = read();
                    if (accept('+')) {
                        // The token after '+' is skipped so that only a following ORBIT_NET name
                        // is matched.
                        read(); // skip the token following '+'
                        if (accept("ORBIT_NET")) {
                            final String originalOrbitNetName = removeQuotes(read());
                            buildOrgNetMap(pinName, originalOrbitNetName);
                        }
                    }
                }
                // Consumes the rest of the statement whether or not it matched, so other pin
                // properties are skipped.
                after(';');
            }
        }

        after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_PINPROPERTIES);
    }

    private void buildOrgNetMap(String pinName, String originalOrbitNetName) {
        final Set<String> eqNets = mNetToEqNets.get(pinName);
        if (eqNets == null || eqNets.isEmpty()) {
            return;
        }

        for (String aliasNet : eqNets) {
            mNetToOrgNet.put(aliasNet, originalOrbitNetName);
        }
        // The set is shared by every alias in the group, so clearing it makes later ORBIT_NET
        // entries for any other alias of the group return early. The first pin property seen for a
        // group wins.
        eqNets.clear();
    }

    private void eDEFScanChains() {
        // Not impl.
        after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_SCANCHAINS);
    }

    private void eDEFSlots() {
        // Not impl.
        after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_SLOTS);
    }

    private void eDEFStyles() {
        // Not impl.
        after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_STYLES);
    }

    private void eDEFTechnology() throws MalformedLEFDEFException {
        // Not impl.
        read();
        expect(';');
    }

    private void eDEFFills() throws MalformedLEFDEFException {
        // Not impl.
        read();
        expect(';');
        while (!after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_FILLS)) {
            // Eat all this.
        }
    }

    private void postDEF() {
        mNameToTerm = null;
        mBumpToPins = null;
        mNetToEqNets = null;
        mNetToOrgNet = null;
    }

    private PinTemplate getFirstPinTemplate(Term t) {
        // HashMap.computeIfAbsent stores nothing when the function returns null, so terms without
        // any pin label are looked up again on every call.
        return mFirstPinTemplate.computeIfAbsent(t, k -> {
            IterableIterator<PinLabel> ii = PinLabel.get(t);

            if (ii.hasNext()) {
                return ii.next().getPin();
            } else {
                return null;
            }
        });
    }

    private void connectChildTermPin(Device d, String termName) {
        // connect pin label to the only term
        final Term ct = d.getTemplate().getTerm();
        final Term term = mNameToTerm.get(termName);
        connectChildTermPin(d, term, ct);
    }

    private void connectChildTermPin(Device d, String termName, String childTermName) {
        // connect pin label to term w/ child term name
        final Term ct = d.getTemplate().getTerm(childTermName);
        final Term term = mNameToTerm.get(termName);
        connectChildTermPin(d, term, ct);
    }

    private void connectChildTermPin(Device d, Term term, Term ct) {
        PinTemplate pin = getFirstPinTemplate(ct);
        // A missing term or pin logs an error and moves on to the next pair.
        if (term == null || pin == null) {
            vError(
                "BUMP_TO_PIN Error: failed to get term: '%s' for child term: '%s' in child device: '%s'",
                term, ct, d);
        } else {
            // The child term joins the die term's net, and the pin label is addressed by the path
            // from the die to this device.
            TermMap.mapChildTerm(d, ct, term.getNet());
            PinLabel pl = PinLabel.get(mCurrentDie.getTemplate(), new DevicePath(mCurrentDie.getTemplate(), d), pin);
            pl.setTerm(term);
        }
    }

    private void processBumpToPins() {
        try {
            // Pin template cache for every child term
            mFirstPinTemplate = new HashMap<>();

            // Iterate over each device specified in a BUMP_TO_PIN property
            for (final Map.Entry<Device, String> e : mBumpToPins.entrySet()) {
                // Get the Device to whom this child term belongs
                final Device d = e.getKey();
                final String value = e.getValue();

                // Split the value into its parts on the comma
                // Each part will be of the form: "term_name" or
                // "term_name:child_term_name"
                final String[] termChildTermPair = value.split(",");
                for (final String s : termChildTermPair) {
                    String[] termChildTerm = s.split(":");
                    if (termChildTerm.length == 1) {
                        connectChildTermPin(d, termChildTerm[0]);
                    } else {
                        connectChildTermPin(d, termChildTerm[0], termChildTerm[1]);
                    }
                }
            }
        } catch (Exception e) {
            vError(e, "Failed in building terms");
        } finally {
            mFirstPinTemplate = null;
        }
    }

    private void processOrgNets() {
        final DeviceTemplate template = mCurrentDie.getTemplate();
        mNetToOrgNet.entrySet().stream().forEach(e -> {
            String netName = e.getKey();
            String orgNetName = e.getValue();

            Net net = template.getNet(netName);
            // Nets not present on the die template are skipped.
            if (net != null) {
                net.setName(orgNetName);
            }
        });
    }

    private void postReading() {
        processBumpToPins();
        processOrgNets();
    }

    public String parseDefDesignName(final String defFilePath) {
        mIsLef = false;
        mFileName = defFilePath;
        if (!setInFile(mFileName)) {
            vError("Can not open file '%s'.", mFileName);
            return null;
        }
        // Read the first token.
        next();

        // Scans for a DESIGN keyword followed by a name and ';'. Returns "" when none is found and
        // null when the file cannot be opened.
        while (true) {
            if (!after(LEFDEFSyntax.KW_DESIGN)) {
                mDesignName = "";
                break;
            }
            this.mDesignName = read();
            if (accept(';')) {
                break;
            }
        }

        // This path has no finally, so cleanup runs only when the scan completes.
        closeFile();
        doneReading();
        return mDesignName;
    }

    // DEF pins
    private ParserPins parserPins = new ParserPins();
}
