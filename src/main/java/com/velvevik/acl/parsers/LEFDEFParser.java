package com.velvevik.acl.parsers;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.lic.LSession;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LEFDEFParser extends TokenParser
{
    TokenInfo mTokenInfo;

	// === Error handling stuff ===
	private String fmtErrMsg(String error) {
		return fmtErrMsg(error, "");
	}

	private String fmtErrMsg(TokenInfo ti, char c) {
		// The token's text becomes the error, and c becomes the expected text.
		return fmtErrMsg(ti.getString(), String.valueOf(c));
	}

	private String fmtErrMsg(TokenInfo ti, char[] c) {
		return fmtErrMsg(ti.getString(), String.valueOf(c));
	}

	private String fmtErrMsg(TokenInfo ti, String c) {
		return fmtErrMsg(ti.getString(), c);
	}

	private String fmtErrMsg(String error, String expect) {
		if (expect.isEmpty()) {
			// Reads mTokenInfo and mCurLine, so it must only be called once a token has been read.
			return String.format("Error: '%s'. Token: '%s'. Near line %d.", error, mTokenInfo.getString(), mCurLine);
		} else {
			return String.format("Error: '%s'. Expect: '%s'. Token: '%s'. Near line %d.", error, expect, mTokenInfo.getString(), mCurLine);
		}
	}

	public static class MalformedLEFDEFException extends Exception {
		private final String mDetailedMessage;

		public MalformedLEFDEFException(String message) {
			// The text is held in this field, not passed to Throwable, so getMessage returns it.
			this.mDetailedMessage = message;
		}

		public MalformedLEFDEFException(String format, Object... args) {
			this(String.format(format, args));
		}

		public String getMessage() {
			String msg = super.getMessage();
			if (msg == null || msg.isEmpty()) {
				return mDetailedMessage;
			} else {
				return mDetailedMessage + msg;
			}
		}
    }
    interface ParserLEFDEFStatement {
		boolean perform() throws MalformedLEFDEFException;
    }

    public enum PropertyType {
        String, Real, Integer;

        /**
         * Get the PropertyType from a DEF keyword given in any case.
         * @param defKeyword `String`, `Real` or `Integer` in *any* case.
         * @return the matching `PropertyType` or `null`.
         */
        public static PropertyType fromDefKeyword(String defKeyword) {
            // Normalises to the enum's spelling: "REAL" or "real" becomes "Real". A null keyword
            // throws NullPointerException. An empty keyword, or any word outside
            // String/Real/Integer, makes valueOf throw, and the catch turns that into null.
            if (defKeyword.length() <= 1) {
                defKeyword = defKeyword.toUpperCase();
            } else {
                defKeyword = defKeyword.substring(0,1).toUpperCase() + defKeyword.substring(1).toLowerCase();
            }
            try {
                return valueOf(defKeyword);
            } catch (IllegalArgumentException iae) {
                return null;
            }
        }
    }
    // Describes a property definition
    class DefPropertyDescriptor {
        protected String objectType;
        protected String name;
        protected PropertyType type;
        private double min, max;
        public DefPropertyDescriptor(String objType, String name, PropertyType type) {
            this(objType,name,type, Double.NaN, Double.NaN);
        }
        public DefPropertyDescriptor(String objType, String name, PropertyType type, double min, double max) {
            this.objectType = objType;
            this.name = name;
            this.type = type;
            this.min = min;
            this.max = max;
        }
        public String getObjectType() { return this.objectType; }
        public String getName() { return this.name; }
        public PropertyType getType() { return this.type; }
        public boolean hasRange() { return (this.min != Double.NaN) && (this.max != Double.NaN); }
        public double getMin() {
            if (!hasRange()) {
                throw new IllegalArgumentException(String.format("%s property %s has no range!", objectType, name));
            }
            return min;
        }
        public double getMax() {
            if (!hasRange()) {
                throw new IllegalArgumentException(String.format("%s property %s has no range!", objectType, name));
            }
            return max;
        }
        /**
         * This is the form stored in the property definition list, e.g. "COMPONENT foo REAL ; ".
         */
        public String toString() { return objectType + " " + name + " " + type.toString().toUpperCase() + " ; "; }
    }
    static class PropertyValue {
        protected DefPropertyDescriptor desc;
        protected String value;
        public PropertyValue(DefPropertyDescriptor d, String v) {
            desc = d;
            value = v;
        }
        public DefPropertyDescriptor getDesc() { return desc; }
        public String getValue() { return this.value; }
        public String toString() { return String.format("Prop[%s=%s]",desc.name,value); }
        public String toLEFDEFString() {
            // TODO: check if value is valid? If desc has min/max: complain if out-of-range
        if (desc.type.equals(PropertyType.String)) {
            return String.format("%s \"%s\"",desc.name,value);
        } else {
            vError("Unhandled type:%s. Continue with %s.",desc.type,this.toString());
            return this.toString();
        }
    }
        @Override
        public boolean equals(Object obj) {
            if (obj == null) { return false; }
            if (!(obj instanceof PropertyValue)) { return false; }
            if (obj == this) { return true; }
            PropertyValue other = (PropertyValue) obj;
            // DefPropertyDescriptor does not override equals, so descriptors match by identity.
            // value must be non-null here and in hashCode.
            return this.desc.equals(other.desc) && this.value.equals(other.value);
        }
        @Override
        public int hashCode() {
            return this.desc.hashCode()*31 + this.value.hashCode();
        }
    }
    LinkedList<PropertyValue> deferredDesignProperties = new LinkedList<>();

    Map<APair<String,String>, DefPropertyDescriptor> propertyDescriptors = new HashMap<>();

    public static final int VERBOSITY_ALL_FOR_DEBUG = 0;
    public static final int VERBOSITY_NORMAL = 1;
    public static final int VERBOSITY_ERROR_ONLY = 2;

	public static boolean importLef(Db db, String filePath, boolean readBlocks, boolean readCores, boolean readCovers, boolean readEndCaps, boolean readRings, int verbosity, boolean newSubstrate) {
        try {
            LEFDEFParser p = new LEFDEFParser(db);
            return p.parseLef(filePath, readBlocks, readCores, readCovers, readEndCaps, readRings, verbosity, newSubstrate);
        } catch (LSession.NoLicenseException e) {
            return false;
        }
    }

    public static boolean importDef(Db db, String filePath, int verbosity, boolean uniqueify, boolean preserveHierarchy, boolean readNets, boolean addUnused, boolean readWires, boolean readSpecialWires, String justMacroPattern, boolean readBlocks, boolean readCores) {
	try {
            LEFDEFParser p = new LEFDEFParser(db);
            return p.parseDEF(filePath, verbosity, uniqueify, readNets, addUnused, readWires, readSpecialWires, justMacroPattern);
        } catch (LSession.NoLicenseException e) {
            return false;
        }
    }

    public static String getDesignName(String defFilePath) {
	try {
	    // Built without a Db, because only the design name is read.
	    LEFDEFParser p = new LEFDEFParser();
	    return p.parseDefDesignName(defFilePath);
	} catch (LSession.NoLicenseException e) {
	    return null;
	}
    }

	public static final DeviceTemplate.Type DefaultMacroType = DeviceTemplate.Type.CORE;
	public static final String PROPNAME_DEFOUTIGNORE = "oioDefOutIgnore";
	public static final String FLDNAME_IGNOREONWRITE = "LEFDEF.ignoreOnWrite";

	/**
	 * This resolves to the fully qualified class name followed by ".MD5".
	 */
	public static final String FLDNAME_MD5 = String.format("%s.%s", LEFDEFParser.class.getName(), "MD5");
    public static final String FLDNAME_LEF58_PROPERTYDEFINITIONS = "LEF58.PROPERTYDEFINITIONS";
    public static final String FLDNAME_DEF58_PROPERTYDEFINITIONS = "DEF58.PROPERTYDEFINITIONS";
    public static final String FLDNAME_LEFDEF_PROPERTY = "LEFDEF.PROPERTY";
    public static final String FLDNAME_LEFDEF_FOREIGN = "LEFDEF.FOREIGN";
    public static final String FLDNAME_LEFDEF_FOREIGN_PT = "LEFDEF.FOREIGN.PT";
    public static final String FLDNAME_LEFDEF_FOREIGN_ORIENT = "LEFDEF.FOREIGN.ORIENT";
	public static final String FLDNAME_DEF_SOURCE = "DEF.SOURCE";
	public static final String SUBSTRATE_DEF_NAME_BASE = "LEF_Substrate";

    private Db mDb;

	protected Context mContext = null;

	private boolean mIsLef;
    protected String mDefUnitName = null;
    protected double mDefDbuPerDefUnit = 1;

	private DeviceTemplate mCurrentDeviceTemplate;
	private Net mCurrentNet;
	private APoint2D mDieLL = new APoint2D();
	private Optional<String> mFileMD5 = Optional.empty();

	protected DeviceTemplate mDefReadParent = null;
	protected String mDefReadTemplateName = null;
	private Device mCurrentDie;
	private String mDesignName = null;
	private Design mCurrentDesign;
	private long mInternalToMicron;
	private Pattern mJustMacroPattern;
	private boolean mUniqueify = false;
	private String mDivideChar;
    /**
     * Static, so setVerbosity and parseLef change the level for every parser instance, not only
     * this one.
     */
    private static int mVerbosity;
    private boolean mReadBlocks = true;
    private boolean mReadCores = true;
    private boolean mReadCovers = true;
    private boolean mReadEndCaps = true;
    private boolean mReadRings = true;
	private Layer mCurrentLayer;
	private Substrate mSubstrate;
	private boolean mDoneOneDevice = false;
	private String mSubstrateName = "";
	private int mLayerOrder = 0;
	private long mTraceWidth;
	private ArrayList<Layer> mOrderedLayerList = new ArrayList<Layer>();
	protected int mNextViaName = 0;
	protected boolean mCurrentPortIsIOPad = false;
	protected String mCurrentPortClass = null;

	/**
	 * Integer division happens before the multiply, so 100 gives 33*4+1 = 133, and 5 gives 1*4+1 =
	 * 5.
	 */
	private static int getNoRehashInitialCapacity(int num) {
		final int HASHMAP_LOAD_FACTOR_NUM = 3;
		final int HASHMAP_LOAD_FACTOR_DENOM = 4;
		return (num / HASHMAP_LOAD_FACTOR_NUM) * HASHMAP_LOAD_FACTOR_DENOM + 1;
	}

	boolean doCreateNoPortPin = false;
	public void setCreateNoPortPin(boolean v) { doCreateNoPortPin = v; }
	boolean doCreateOnyOnePinForAllMacroPinPorts = false;
	public void setCreateOnyOnePinForAllMacroPinPorts(boolean v) { doCreateOnyOnePinForAllMacroPinPorts = v;}

	// === Class "Context" ===
	public static class Context {
		public static Context create() { return new Context(); }

		protected String mLefUnitName = null;
		protected Double mLefDbuPerLefUnit = null;
		protected LinkedList<DeviceTemplate> mCreatedDeviceTemplates = new LinkedList<DeviceTemplate>();
	}

	public static final boolean StoreMD5Hash = true;
	private boolean mCreateSubstrate;
	private Set<String> mReplacedLEFs;
	private boolean mReadNets;
	private boolean mReadSpecialNets;
	private boolean mReadWires;
	private boolean mReadSpecialWires;

	public LEFDEFParser() throws LSession.NoLicenseException {
		super(64);
        mDefDbuPerDefUnit = 1;

		Settings userPrefs = Settings.getSettings("UserPreferences");
		// The default skips layers matching "VIA.*". An invalid regex in the settings throws at
		// construction.
		String ignoreLayerLefPattern = (String) userPrefs.getSetting("LefIgnoreLayerPattern", "VIA.*");
		this.setIgnoreLayerRegExpression(ignoreLayerLefPattern);
	}

	public LEFDEFParser(Db db) throws LSession.NoLicenseException {
		this();
		setDb(db);
    }

    public void setDb(Db db) {
		// A null db is logged, and the parser keeps its previous db and design.
		if (db == null) {
            ALog.flogError("Cannot find active database. Need to create design first.");
            return;
        }
		mDb = db;
		mCurrentDesign = Design.getDesign(mDb);
		// The conversion factor is taken once here, so a later change of design units is not seen.
		mInternalToMicron = mCurrentDesign.getInternalPerMicron();
	}

	public void setContext(Context c) { mContext = c; }
	/**
	 * The Context is created on first use, so the LEF unit setters never see null.
	 */
	public Context getContext() { if (mContext == null) { mContext = new Context(); } return mContext; }

	public void setLefUnitName(String name) { getContext().mLefUnitName = name; }
	public void setLefDbuPerLefUnit(double f) { getContext().mLefDbuPerLefUnit = f; }

	// === mDefParent ===
	public void setDefParent(DeviceTemplate parent) { mDefReadParent = parent; }

	// === mDefTemplateName ===
	public void setDefTemplateName(String defTemplateName) { mDefReadTemplateName = defTemplateName; }

	protected double mScaleFactor = 1.0;
	protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<LayerShape>();
	protected LinkedList<DeviceTemplate> mUnscaledDeviceTemplates = new LinkedList<DeviceTemplate>();
	protected HashMap<String,PinTemplate> mNameToViaDef = new HashMap<>();
	protected boolean mIgnoreExistingTemplates = true;
	protected boolean mUpdateExistingTemplates = false;
	protected String mObstacleLayerToRead = null;
	private Pattern mIgnoreLayerPattern = null;
	protected boolean mKeepEmptyPins = true;
	protected boolean mCreateDefaultNetNamesOnPins = false;
	protected boolean mSkipPins = true;
	/**
	 * The static default is copied when the parser is built. Changing it later affects only
	 * parsers created afterwards.
	 */
	protected boolean mUseNetPrefix = gUseNetPrefixDefault;
	protected static boolean gUseNetPrefixDefault = false;
	static final String PadTemplateAdoptContext = LEFDEFParser.class.getName();
	public static void setUseNetPrefixDefault(boolean enable) { gUseNetPrefixDefault = enable; }

	public void setScale(double factor) {
		mScaleFactor = factor;
	}

	public void setIgnoreExistingTemplates(boolean f) {
		mIgnoreExistingTemplates = f;
	}

	public void setUpdateExistingTemplates(boolean f) {
		mUpdateExistingTemplates = f;
	}

	public void setSubstrateName(String name) {
		mSubstrateName = name;
	}

	public void setKeepEmptyPins(boolean state) {
		mKeepEmptyPins = state;
	}

	public void setReadNets(boolean b) {
		mReadNets = b;
	}

	public void setReadRegularWires(boolean b) {
		mReadWires = b;
	}

	public void setReadSpecialNets(boolean b) {
		mReadSpecialNets = b;
	}

	public void setReadSpecialWires(boolean b) {
		mReadSpecialWires = b;
	}

	public void setVerbosity(int v)
	{
		mVerbosity = v;
	}

	public void setAddUnusedPins(boolean b)
	{
		mAddUnusedPins = b;
	}

	public void setUniqueify(boolean b)
	{
		mUniqueify = b;
	}

	public void setJustMacroPattern(String regex)
    {
        setupMacroNameRegexPattern(regex);
    }
	public String getSubstrateName() { return mSubstrate.getName(); }


	public void setReadObstaclesOnLayer(String layerString)
	{
		mObstacleLayerToRead = layerString;
	}

	public void setCreateDefaultNetNamesOnPins(boolean s)
	{
		mCreateDefaultNetNamesOnPins = s;
	}

	public void setUseNetPrefix(boolean useNetPrefix) {
		mUseNetPrefix = useNetPrefix;
	}

	public void skipPins(boolean s) {mSkipPins = s;}

	// LEF reading options
	public void setCreateSubstrate(boolean b) { mCreateSubstrate = b; }
	public void setReadBlocks(boolean b) { mReadBlocks = b; }
	public void setReadCores(boolean b) { mReadCores = b; }
	public void setReadCovers(boolean b) { mReadCovers = b; }
	public void setReadEndCaps(boolean b) { mReadEndCaps = b; }
	public void setReadRings(boolean b) { mReadRings = b; }

    public Device getDie() {
        return mCurrentDie;
    }

	public void setIgnoreLayerRegExpression(String ignoreLayerRegExpression) {
		this.mIgnoreLayerPattern = Pattern.compile(ignoreLayerRegExpression);
	}

    @Deprecated(forRemoval = true)
	public boolean parseLef(String fileName, boolean readBlocks, boolean readCores, boolean readCovers, boolean readEndCaps, boolean readRings, int verbosity, boolean newSubstrate) {
        // These flags are copied before parseLEF; the verbosity copy lands in the shared static.
        mReadBlocks = readBlocks;
        mReadCores = readCores;
        mReadCovers = readCovers;
        mReadEndCaps = readEndCaps;
        mReadRings = readRings;
        mVerbosity = verbosity;
        mCreateSubstrate = newSubstrate;

        return parseLEF(fileName);
    }

	public boolean parseLEF(String fileName) {
		mIsLef = true;
		File lefFile = new File(fileName);
		ALog.logInfo("Beginning to import LEF '%s'.", lefFile);
		long timeSpent = System.nanoTime();
		mFileName = fileName;
		mFileMD5 = AFile.getMD5(lefFile);
		// The file is opened only after the MD5 is taken; if opening fails, the db flags have not
		// been touched yet.
		if (!setInFile(fileName)) {
			vError("Can not open file '%s'.", lefFile);
			return false;
		}
        mDb.setListenersEnabled(false);
        mDb.setHistoryEnabled(false);
		mReplacedLEFs = new HashSet<>();

		// History and listeners are switched off just before this try, so every exit after that
		// point, including the early return false, passes through the finally that switches them
		// back on.
		try {
			if (mCreateSubstrate) {
				// Allowed - if "mSubstrateName" is not given, we generate new name
				String substrateName = Substrate.getUniqueName(mDb, SUBSTRATE_DEF_NAME_BASE);
				if (!mSubstrateName.isEmpty()) {
					substrateName = mSubstrateName;
				}
				mSubstrate = Substrate.getSubstrate(mDb, substrateName);
				if (mSubstrate == null) {
					mSubstrate = Substrate.create(mDb, substrateName);
				} else {
					vWarn("Substrate '%s' already created!", substrateName);
				}
				mSubstrate.setSourceType(DeviceTemplate.SourceType.LEFDEF);
				mSubstrate.setSourceFile(fileName);
				// The default height is 100 microns, converted to internal units.
				mSubstrate.setHeight(Design.micronToInternal(mDb, 100.0));
				mSubstrateName = substrateName;
				if (mScaleFactor != 1.0) {
					mSubstrate.setScale(mScaleFactor);
				}
			} else if (!mSubstrateName.equals("last")) {
				// Add to previous substrate, still it must exist!
				mSubstrate = Substrate.getSubstrate(mDb, mSubstrateName);
				if (mSubstrate == null) {
					vError("Substrate '%s' not found", mSubstrateName);
					return false;
				}
			}
			// With mSubstrateName equal to "last", neither branch runs, so mSubstrate is whatever
			// this parser held from an earlier import.
			mSubstrate.addImportedLEF(fileName); // keep track of imported LEFs
			try {
				next(); // Prepare State Machine, read first token
				eLEF(); // LEF Read function!
			} catch (MalformedLEFDEFException e) {
				vError(e, "Error reading LEF: %s",  e.getMessage());
			}
			mSubstrate.normalizeThickness(false);
			// Postprocessing - adjust pins to bump pins.
			updatePinType(mUnscaledDeviceTemplates, DeviceTemplate.Type.BUMP, PinTemplate.Type.UNKNOWN, PinTemplate.Type.BUMPPAD);

			// Postprocessing - Update order counter on layers in substrate.
			int order = 0;
			// Layer order follows the order the layers were appended to mOrderedLayerList,
			// starting at 0.
			for (Layer l : this.mOrderedLayerList) {
				l.setOrder(order++);
			}

			// Scale the created objects if a scale factor is set
			if (mScaleFactor != 1.0) {
				// Scaling runs after the bump pin retyping and before the property definitions are
				// stored.
				scaleCreatedObjects();
			}
			storePropertyDefinitionsToSubstrate(this.mSubstrate);

		} finally {
			closeFile();
			PadTemplate.releaseAdoptContext(mDb, PadTemplateAdoptContext);
			// Replaced LEFs are pruned only when a substrate was resolved.
			if (this.mSubstrate != null) {
				removeReplacedLEFs(this.mSubstrate, mReplacedLEFs);
			}
			mReplacedLEFs = null;
			mDb.setHistoryEnabled(true);
			mDb.setListenersEnabled(true);
		}
		timeSpent = System.nanoTime() - timeSpent;
		// Nanoseconds are divided by 1e9 to log seconds.
		ALog.logInfo("Done importing LEF, used %.3f seconds.", timeSpent / 1e9);
		return true;
	}

	/**
	 * Remove from the substrate's imported LEF list those replaced LEF files
	 * that are no longer the source file of any DeviceTemplate in the substrate.
	 */
	private void removeReplacedLEFs(Substrate s, Set<String> replacedLEFs) {
		// Take all existing LEFs
		Set<String> stillReferenced = s.getDeviceTemplates().stream()
				.map(DeviceTemplate::getSourceFile)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());

		// If something is not in stillReferenced, it will be removed.
		Set<String> toDeleteLEFs = replacedLEFs.stream()
				.filter(lef -> !stillReferenced.contains(lef))
				.collect(Collectors.toSet());

		// Purge imported LEF names in substrate to spare those that still have at least one macro left
		LinkedList<String> filtered = s.getImportedLEF().stream()
				.filter(lef -> !toDeleteLEFs.contains(lef))
				.collect(Collectors.toCollection(LinkedList::new));
		s.setImportedLEF(filtered);
	}

	/**
	 * Only pins whose type is exactly fromPinType are changed, and only on templates of
	 * templateType. Other pins keep their type.
	 */
	private void updatePinType(List<DeviceTemplate> templates, DeviceTemplate.Type templateType, PinTemplate.Type fromPinType, PinTemplate.Type toPinType) {
		for (DeviceTemplate dt : templates) {
			if (dt.getType() == templateType) {
				for (PinTemplate dtp : dt.getPins()) {
					if (dtp.getType() == fromPinType) {
						dtp.setType(toPinType);
					}
				}
			}
		}
	}

	/**
	 * Push all collected property definitions up to the substrate,
	 * merged with the definitions already stored there.
	 * @param sub substrate to store the definitions in
	 */
	private void storePropertyDefinitionsToSubstrate(Substrate sub) {
		Set<String> lefPropertyDefinitions = propertyDescriptors.entrySet().stream().map(pd -> {
			DefPropertyDescriptor d = pd.getValue();
			return d.toString();
		}).collect(Collectors.toSet());
		if (!lefPropertyDefinitions.isEmpty()) {
			// Definitions from a previous import, if any
			Object obj = sub.getValue(FLDNAME_LEF58_PROPERTYDEFINITIONS);

			// The stored definitions are either one newline-joined String or a List. A null value
			// takes the list branch. The exact-class test means any other type is cast to List.
			if (obj != null && obj.getClass() == String.class) {
				storePropertyDefinitionsOfStringType(sub, (String) obj, lefPropertyDefinitions);
			} else {
				storePropertyDefinitionsOfListType(sub, (List<String>) obj, lefPropertyDefinitions);
			}
		}
	}

	private void storePropertyDefinitionsOfStringType(Substrate sub, String current, Set<String> toAdd) {
		// Presence is tested by substring match against the whole stored text, not per line.
		String newString = toAdd.stream()
				.filter(s -> !current.contains(s))
				.collect(Collectors.joining("\n"));
		newString = current.isEmpty() ? newString : current + "\n" + newString;
		sub.setValue(FLDNAME_LEF58_PROPERTYDEFINITIONS, newString);
	}
	private void storePropertyDefinitionsOfListType(Substrate sub, List<String> current, Set<String> toAdd) {
		if (current != null) {
			// The set removes duplicates between the old and new definitions. toAdd is modified in
			// place.
			toAdd.addAll(current); // will eliminate doubles anyway
		}
		List<String> list = new ArrayList<>(toAdd);
		// Sorting gives a stable order, because set iteration order is unspecified.
		Collections.sort(list);
		sub.setValue(FLDNAME_LEF58_PROPERTYDEFINITIONS, list);
	}

	private boolean mAddUnusedPins = true;
}
