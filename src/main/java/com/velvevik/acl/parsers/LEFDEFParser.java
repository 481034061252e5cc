/*
 * Converts LEF technology and macro libraries and DEF placed designs into database objects. LEF
 * yields substrates, layers, via pad templates, and device templates with pins and obstacles. DEF
 * yields a top die device with components, pins, nets, wires and blockages. parseLEF and parseDEF
 * open the file, turn off database history and listeners, load the first token with next(), and
 * hand over to eLEF or eDEF. Those dispatch each top-level keyword to an e-method or an inner
 * ParserLEFDEFStatement, whose keyword-to-Dispatch maps read attributes and return MORE or DONE.
 * All parsers share the current token in mTokenInfo, the accept/expect/read/after helpers, unit
 * conversion through lefToDB and toDB, and per-run state such as mSubstrate, mCurrentDie and the
 * queues of unscaled objects. In DEF, DESIGN must come before UNITS, DIEAREA, PINS and COMPONENTS
 * because they all use the die it creates.
 */
package com.velvevik.acl.parsers;

import com.velvevik.acl.AFile;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate.Type;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.db.std.ViaRuleGenerate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.lic.LSession;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.SubstrateTemplate;
import com.velvevik.orbit.factory.ViaFactory;
import com.velvevik.orbit.ui.DeviceTemplatePortUI;
import java.awt.geom.AffineTransform;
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
import java.util.function.DoubleToLongFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import static java.util.Map.entry;

/**
 * A parser to parse both LEF & DEF files.
 */
public class LEFDEFParser extends TokenParser
{
    /**
     * The current token information.
     */
    TokenParser.TokenInfo mTokenInfo;

	// === Error handling stuff ===
	private String fmtErrMsg(String error) {
		// Shorthand for an error with no expected-token part; the two-argument form still appends
		// the current token text and line.
		return fmtErrMsg(error, "");
	}

	private String fmtErrMsg(TokenInfo ti, char c) {
		return fmtErrMsg(ti.getString(), String.valueOf(c));
	}

	/**
	 * Same as the char form, for keyword spellings held as char arrays; the array is joined into
	 * one string for the message.
	 */
	private String fmtErrMsg(TokenInfo ti, char[] c) {
		return fmtErrMsg(ti.getString(), String.valueOf(c));
	}

	/**
	 * Same as the char form, for case-sensitive names such as the macro, pin or rule name that an
	 * END must repeat.
	 */
	private String fmtErrMsg(TokenInfo ti, String c) {
		return fmtErrMsg(ti.getString(), c);
	}

	/**
	 * Builds the final message. The token and mCurLine are read when the message is built, not
	 * when the problem was found. Callers that call read() inside the argument, as in "Unhandled "
	 * + read(), have already advanced, so the Token part then shows the token after the offending
	 * one.
	 */
	private String fmtErrMsg(String error, String expect) {
		if (expect.isEmpty()) {
			return String.format("Error: '%s'. Token: '%s'. Near line %d.", error, mTokenInfo.getString(), mCurLine);
		} else {
			return String.format("Error: '%s'. Expect: '%s'. Token: '%s'. Near line %d.", error, expect, mTokenInfo.getString(), mCurLine);
		}
	}

	/**
	 * Checked exception for input that does not fit the expected LEF/DEF grammar. parseLEF logs it
	 * and keeps what was built. parseDEF logs it and returns false. doNets and doSpecialNets turn
	 * it into a logged error and a false result without stopping eDEF.
	 */
	public static class MalformedLEFDEFException extends Exception {
		private final String mDetailedMessage;

		public MalformedLEFDEFException(String message) {
			mDetailedMessage = message;
		}

		/**
		 * Formatting constructor: the message is String.format(format, args), so a format that
		 * does not fit its arguments fails with an IllegalFormatException at the throw site
		 * instead of producing this exception.
		 */
		public MalformedLEFDEFException(String format, Object... args) {
			this(String.format(format, args));
		}

		/**
		 * None of the constructors passes a message to Exception, so super.getMessage() is null
		 * and the detailed message alone is returned; the concatenation only matters if a
		 * superclass message is set by other means.
		 */
		@Override
		public String getMessage() {
			String msg = super.getMessage();
			if (msg != null && !msg.isEmpty()) {
				return mDetailedMessage + msg;
			}
			return mDetailedMessage;
		}
	}
  /**
   * Contract for section parsers: perform is called right after the section keyword has been
   * accepted and must consume tokens up to the end of that section, leaving the next top-level
   * keyword current for eLEF or eDEF.
   */
  interface ParserLEFDEFStatement {
    /****
     * @return true/false indicating success or failure respectively
     * @throws MalformedLEFDEFException
     */
    public boolean perform() throws MalformedLEFDEFException;
  }

    /**
     * Types of a property value.
     */
    // The constant names must match the capitalised DEF keywords, see fromDefKeyword.
    public enum PropertyType {
        String, Real, Integer;

        /**
         * Normalises the keyword to the enum spelling before valueOf: "INTEGER" becomes "Integer"
         * and "real" becomes "Real". Anything else, including an empty token, fails valueOf and
         * returns null, which both property-definition readers turn into a
         * MalformedLEFDEFException. A null argument throws NullPointerException at length().
         */
        public static PropertyType fromDefKeyword(String defKeyword) {
            // E.g., STRING -> String, strING -> String
            if (defKeyword.length() <= 1) {
                defKeyword = defKeyword.toUpperCase();
            } else {
                defKeyword = defKeyword.substring(0, 1).toUpperCase() + defKeyword.substring(1).toLowerCase();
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
        /**
         * One declared property: the object type it belongs to (MACRO, PIN, LAYER, COMPONENT,
         * DESIGN and so on as written in the file), its name and value type. Descriptors live in
         * propertyDescriptors under the (objectType, name) pair.
         */
        protected String objectType;
        protected String name;
        protected PropertyType type;
        /**
         * Bounds from an optional RANGE clause, kept as read; both are NaN when the definition has
         * no RANGE.
         */
        private double min, max;
        /**
         * Descriptor with no range; getPropDefn uses it to make a String-typed definition for
         * properties that were never declared.
         */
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
         * Renders the definition line stored on the substrate, e.g. objectType MACRO, name weight
         * and type Integer give "MACRO weight INTEGER ; ". The range is not part of the text, so
         * two definitions that differ only in RANGE render the same and collapse in the Set built
         * by storePropertyDefinitionsToSubstrate.
         */
        public String toString() { return objectType + " " + name + " " + type.toString().toUpperCase() + " ; "; }
    }
    /**
     * A property value as read, paired with its descriptor. The value is the raw token; callers
     * choose whether to strip quotes (parseProperty and ParserComponents.applyDeferredAttributes
     * do).
     */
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
        /**
         * Text written back for a layer property: a String property named vendor with value abc
         * gives vendor "abc". Other types log an error and fall back to toString, e.g.
         * Prop[pitch=0.2].
         */
        public String toLEFDEFString() {
            // TODO: check if value is valid? If desc has min/max: complain if out-of-range
        if (desc.type.equals(PropertyType.String)) {
            return String.format("%s \"%s\"",desc.name,value);
        } else {
            vError("Unhandled type:%s. Continue with %s.",desc.type,this.toString());
            return this.toString();
        }
    }
        /**
         * DefPropertyDescriptor does not override equals, so descriptors compare by identity. Two
         * values are equal only when they share the descriptor object and have the same value
         * text. getPropDefn returns the cached descriptor for a name, so a repeated name/value
         * pair in one statement collapses to one Set element.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) { return false; }
            if (!(obj instanceof PropertyValue)) { return false; }
            if (obj == this) { return true; }
            PropertyValue other = (PropertyValue) obj;
            return this.desc.equals(other.desc) && this.value.equals(other.value);
        }
        @Override
        public int hashCode() {
            // Matches equals: combines the descriptor's identity hash with the value's hash.
            return this.desc.hashCode()*31 + this.value.hashCode();
        }
    }
    // Defer properties
    LinkedList<PropertyValue> deferredDesignProperties = new LinkedList<>();

    /**
     * Table of property descriptors keyed by {@link APair} of object type and property name.
     */
    Map<APair<String, String>, DefPropertyDescriptor> propertyDescriptors = new HashMap<>();

    /**
     * Levels tested by the logging helpers at the end of the class: vDetails logs only at 0, and
     * vInfo and vWarn log at 0 or 1. vError and vDebug ignore the level, so 2 leaves only errors
     * and debug output.
     */
    public static final int VERBOSITY_ALL_FOR_DEBUG = 0;
    public static final int VERBOSITY_NORMAL = 1;
    public static final int VERBOSITY_ERROR_ONLY = 2;

	/**
	 * Static entry point for LEF import. A NoLicenseException from the constructor maps to false.
	 * Otherwise the result of parseLEF is returned: false when the file cannot be opened or a
	 * named substrate is missing. Malformed content is logged inside parseLEF and still yields
	 * true.
	 */
	public static boolean importLef(Db db, String filePath, boolean readBlocks, boolean readCores, boolean readCovers, boolean readEndCaps, boolean readRings, int verbosity, boolean newSubstrate) {
        try {
            LEFDEFParser p = new LEFDEFParser(db);
            return p.parseLef(filePath, readBlocks, readCores, readCovers, readEndCaps, readRings, verbosity, newSubstrate);
        } catch (LSession.NoLicenseException e) {
            return false;
        }
    }

    /**
     * Static entry point for DEF import through the deprecated eight-argument parseDEF; a license
     * failure gives false.
     */
    public static boolean importDef(Db db, String filePath, int verbosity, boolean uniqueify, boolean preserveHierarchy, boolean readNets, boolean addUnused, boolean readWires, boolean readSpecialWires, String justMacroPattern, boolean readBlocks, boolean readCores) {
	try {
            LEFDEFParser p = new LEFDEFParser(db);
            return p.parseDEF(filePath, verbosity, uniqueify, readNets, addUnused, readWires, readSpecialWires, justMacroPattern);
        } catch (LSession.NoLicenseException e) {
            return false;
        }
    }

    /**
     * Reads only the design name from a DEF without binding a database, since this constructor
     * does not call setDb. Returns null on a license failure or when the file cannot be opened,
     * and an empty string when no DESIGN name ; statement is found.
     */
    public static String getDesignName(String defFilePath) {
	try {
	    LEFDEFParser p = new LEFDEFParser();
	    return p.parseDefDesignName(defFilePath);
	} catch (LSession.NoLicenseException e) {
	    return null;
	}
    }

	// The DeviceTemplate type a macro gets until its CLASS says otherwise.
	public static final DeviceTemplate.Type DefaultMacroType = DeviceTemplate.Type.CORE;
	/**
	 * Property name that, with a nonzero integer value on a MACRO or macro PIN, makes the parser
	 * set the ignore-on-write field to true on the macro's template; the parsers compare against
	 * the same literal text.
	 */
	public static final String PROPNAME_DEFOUTIGNORE = "oioDefOutIgnore";
	/**
	 * Template field set to Boolean true by that property.
	 */
	public static final String FLDNAME_IGNOREONWRITE = "LEFDEF.ignoreOnWrite";

	/**
	 * The field key is the class name plus ".MD5", e.g.
	 * "com.velvevik.acl.parsers.LEFDEFParser.MD5".
	 */
	public static final String FLDNAME_MD5 = String.format("%s.%s", LEFDEFParser.class.getName(), "MD5");
    /**
     * Substrate field holding every property definition line collected from LEF files, stored as
     * either a newline-joined String or a sorted List<String>; see
     * storePropertyDefinitionsToSubstrate.
     */
    public static final String FLDNAME_LEF58_PROPERTYDEFINITIONS = "LEF58.PROPERTYDEFINITIONS";
    public static final String FLDNAME_DEF58_PROPERTYDEFINITIONS = "DEF58.PROPERTYDEFINITIONS";
    /**
     * Layer field holding the rendered PROPERTY statements of a LEF LAYER as a list of strings;
     * ParserLayer writes it under the same literal key.
     */
    public static final String FLDNAME_LEFDEF_PROPERTY = "LEFDEF.PROPERTY";
    /**
     * FOREIGN keys on a macro template hold three values, written by ParserMacro.eForeign: the
     * foreign cell name, the optional point in internal units, and the optional orientation text.
     */
    public static final String FLDNAME_LEFDEF_FOREIGN = "LEFDEF.FOREIGN";
    public static final String FLDNAME_LEFDEF_FOREIGN_PT = "LEFDEF.FOREIGN.PT";
    public static final String FLDNAME_LEFDEF_FOREIGN_ORIENT = "LEFDEF.FOREIGN.ORIENT";
	/**
	 * Component device field holding the SOURCE value of a DEF COMPONENTS entry.
	 */
	public static final String FLDNAME_DEF_SOURCE = "DEF.SOURCE";
	/**
	 * Base for generated LEF substrate names. updateSubstrateNameIfNeeded renames substrates whose
	 * name starts with this text after the die template that adopts them.
	 */
	public static final String SUBSTRATE_DEF_NAME_BASE = "LEF_Substrate";

    /** The database instance */
    private Db mDb;

	/**
	 * Shared across parsers reading into one substrate, for example several LEF files followed by
	 * a DEF. It carries the LEF unit and the templates created so far. It stays null until
	 * setContext or the first getContext call, which creates a private one.
	 */
	protected Context mContext = null;

    /**
     * Whether the file being parsed is a LEF file rather than a DEF file.
     */
    private boolean mIsLef;
    /**
     * Unit name of the DEF distance units. parseDEF resets it to null, DEF UNITS sets it to
     * MICRONS when still null, and the name is written to the die template.
     */
    protected String mDefUnitName = null;
    /**
     * Number of DEF database units per DEF unit, used when converting DEF values to internal units.
     */
    protected double mDefDbuPerDefUnit = 1.0;

	/**
	 * Template of the MACRO being read. It is null after a macro was skipped because a template of
	 * that name exists. Macro PIN and OBS parsing read it for nets and obstacles.
	 */
	private DeviceTemplate mCurrentDeviceTemplate;
    /**
     * Net of the DEF NETS or SPECIALNETS entry being read; wires, vias and component pin
     * connections of that entry attach to it.
     */
    private Net mCurrentNet = null;
    /**
     * Lower-Left point. Upper-Right can be from the die DeviceTemplate.
     */
    private com.velvevik.acl.geom.APoint2D mDieLL = new com.velvevik.acl.geom.APoint2D();
    /**
     * MD5 of the file being read, empty when AFile.getMD5 yields nothing. When present, each
     * created macro template and the die template receive it under FLDNAME_MD5.
     */
    private java.util.Optional<String> mFileMD5 = java.util.Optional.empty();

    /**
     * Parent DeviceTemplate of the top device; takes precedence over the current design when set.
     */
    protected DeviceTemplate mDefReadParent = null;
    /**
     * Template name for the top device. If set, this is used instead of the design name.
     */
    protected String mDefReadTemplateName = null;
    /** The top-level (current, root) die device */
    private Device mCurrentDie;
	/**
	 * Name used for the top device and its template. parseDEF starts it at Chip and DESIGN
	 * replaces it. createTopDevice may then change it to a name unique among the parent's
	 * children. Component names are prefixed with it when uniquifying.
	 */
	private String mDesignName = null;
	/**
	 * Design of the database; the default parent of the top device.
	 */
	private Design mCurrentDesign;
	/**
	 * Internal database units per micron, cached by setDb. All conversions (lefToDB, toDB,
	 * toDEFUnit) scale by it. A parser built with the no-argument constructor keeps 0, which
	 * parseDefDesignName does not mind because it converts nothing.
	 */
	private long mInternalToMicron;
	/**
	 * Compiled macro-name filter for COMPONENTS; null means every model is accepted.
	 */
	private Pattern mJustMacroPattern;
    /** Uniquify substrate device names */
    private boolean mUniqueify = false;
	/**
	 * Separator placed between the design name and the component name by getUniqueDeviceName;
	 * parseDEF sets it to '/'. DIVIDERCHAR statements store into mDividerChar and do not change
	 * it.
	 */
	private String mDivideChar;
    /**
     * Static, so the level last set on any parser instance governs logging for all instances,
     * including the static logging helpers.
     */
    private static int mVerbosity;
    /**
     * Type filters for macros and components. A MACRO whose CLASS falls in a disabled category is
     * deleted after reading, and a DEF component whose template has such a type is skipped.
     */
    private boolean mReadBlocks = true;
    private boolean mReadCores = true;
    private boolean mReadCovers = true;
    private boolean mReadEndCaps = true;
    private boolean mReadRings = true;
    /**
     * Routing layer the current DEF wire segment is drawn on. applyLayerNWidth sets it, and it
     * switches between the via's layers after each via.
     */
    private Layer mCurrentLayer = null;
	/**
	 * Substrate receiving layers, vias and templates. It is set by parseLEF or setupDEFSubstrate.
	 * During DEF COMPONENTS it is replaced by the substrate of the first created component's
	 * template.
	 */
	private Substrate mSubstrate;
	/**
	 * True once the die template has been given a substrate, either from the first created
	 * component or at the end of parseDEF.
	 */
	private boolean mDoneOneDevice = false;
	/**
	 * Substrate to use, empty by default. For LEF without mCreateSubstrate, the value last keeps
	 * mSubstrate as already set on this instance; any other value must name an existing substrate.
	 */
	private String mSubstrateName = "";
	/**
	 * Order given to each layer created by getLayer, incremented per creation; after LEF reading,
	 * the layers in mOrderedLayerList are renumbered from 0.
	 */
	private int mLayerOrder = 0;
    /**
     * Width applied to wires of the current DEF routing segment, in internal units.
     */
    private long mTraceWidth = 0;
    /**
     * Layers in the order their LEF LAYER statements appear, each listed once; used to assign
     * final layer orders.
     */
    private ArrayList<Layer> mOrderedLayerList = new ArrayList<>();
	/**
	 * Counter appended to via pin names, so successive DEF via instances of VIA12 become VIA12_0,
	 * VIA12_1 and so on within this parser.
	 */
	protected int mNextViaName = 0;
	protected boolean mCurrentPortIsIOPad = false;
	protected String mCurrentPortClass = null;

	/**
	 * Initial HashMap capacity meant to hold num entries without resizing at the 0.75 load factor.
	 * Integer division happens first: num = 100 gives (100 / 3) * 4 + 1 = 133, while num = 2 gives
	 * 1 and leaves growth to HashMap.
	 */
	private static int getNoRehashInitialCapacity(int num) {
		final int HASHMAP_LOAD_FACTOR_NUM = 3;
		final int HASHMAP_LOAD_FACTOR_DENOM = 4;
		return (num / HASHMAP_LOAD_FACTOR_NUM) * HASHMAP_LOAD_FACTOR_DENOM + 1;
	}

  /**
   * When set, a pin template (with port class "NONE") is created for a macro pin
   * even if none of its ports produced any shapes.
   */
  boolean doCreateNoPortPin = false;
	public void setCreateNoPortPin(boolean v) { doCreateNoPortPin = v; }
  /**
   * Set true to reuse one pin template for all ports of the same macro pin
   * instead of creating a pin template per port.
   */
  boolean doCreateOnyOnePinForAllMacroPinPorts = false;
	public void setCreateOnyOnePinForAllMacroPinPorts(boolean v) { doCreateOnyOnePinForAllMacroPinPorts = v;}

	// === Class "Context" ===
	/**
	 * Context object to provide shared information between LEFDEFParser instances working on the same
	 * LEF/DEF substrate.
	 */
	public static class Context {
		public static Context create(){
			return new Context();
		}
		
		/**
		 * LEF database unit name (MICRONS) from the last LEF UNITS DATABASE statement, or set
		 * directly; copied onto every macro template created while it is set.
		 */
		protected String mLefUnitName = null;
		/**
		 * Database units per LEF unit from the same statement, copied alongside the unit name.
		 */
		protected Double mLefDbuPerLefUnit = null;
		/**
		 * Every template created by parsers sharing this context, both DEF top templates and LEF
		 * macros. processLEFUnit tags those still lacking a unit, and macros deleted by a CLASS
		 * filter are removed again.
		 */
		protected LinkedList<DeviceTemplate> mCreatedDeviceTemplates = new LinkedList<DeviceTemplate>();
	}

	public static final boolean StoreMD5Hash = true;
	/**
	 * When true, parseLEF creates the substrate named by mSubstrateName or a generated name, or
	 * reuses it with a warning if it exists.
	 */
	private boolean mCreateSubstrate;
	/**
	 * Source files of templates replaced during the current LEF read. It is non-null only inside
	 * parseLEF, whose finally block prunes these files from the substrate's imported list.
	 */
	private Set<String> mReplacedLEFs;
    // To read nets from DEF or not.
    private boolean mReadNets;
	/**
	 * Whether SPECIALNETS is parsed; when false the section is skipped up to END SPECIALNETS.
	 */
	private boolean mReadSpecialNets;
    // Whether to read special wires as a net object
    private boolean mReadWires;
	/**
	 * Whether special-net wiring becomes wires; when false, wiring attributes are skipped to the
	 * next '+' or ';'.
	 */
	private boolean mReadSpecialWires;

	/**
	 * Base constructor with no database bound yet. The ignore-layer regex comes from the
	 * UserPreferences setting LefIgnoreLayerPattern and defaults to names starting with VIA. Macro
	 * pin port geometry on matching layers is dropped. An invalid pattern in the setting makes the
	 * constructor throw PatternSyntaxException.
	 */
	public LEFDEFParser() throws LSession.NoLicenseException {
		super(64);
        mDefDbuPerDefUnit = 1;

		Settings userPrefs = Settings.getSettings("UserPreferences");
		String ignoreLayerLefPattern = (String) userPrefs.getSetting("LefIgnoreLayerPattern", "VIA.*");
		this.setIgnoreLayerRegExpression(ignoreLayerLefPattern);
	}

	/**
	 * Usual constructor: binds the database so unit conversion and object creation can work.
	 */
	public LEFDEFParser(Db db) throws LSession.NoLicenseException {
		this();
		setDb(db);
    }

    /**
     * Binds the database and caches its design and internal units per micron. A null database is
     * only logged and leaves the fields as they were, so the caller must supply a database before
     * parsing.
     */
    public void setDb(Db db) {
		if (db == null) {
            ALog.flogError("Cannot find active database. Need to create design first.");
            return;
        }
		mDb = db;
		mCurrentDesign = Design.getDesign(mDb);
		mInternalToMicron = mCurrentDesign.getInternalPerMicron();
	}

	public void setContext(Context c) { mContext = c; }
	/**
	 * Creates the context on first access, so setLefUnitName and similar calls work without
	 * setContext.
	 */
	public Context getContext() { if (mContext == null) { mContext = new Context(); } return mContext; }

	public void setLefUnitName(String name) { getContext().mLefUnitName = name; }
	public void setLefDbuPerLefUnit(double f) { getContext().mLefDbuPerLefUnit = f; }

	// === mDefParent ===
	public void setDefParent(DeviceTemplate parent) { mDefReadParent = parent; }

	// === mDefTemplateName ===
	public void setDefTemplateName(String defTemplateName) { mDefReadTemplateName = defTemplateName; }

    /**
     * Scale applied to every layer shape and template created in a run; 1.0 means none. Scaling
     * runs after parsing. putDevLLAt divides placement offsets by it because template geometry is
     * still unscaled at that point.
     */
    protected double mScaleFactor = 1.0;
    /**
     * Every LayerShape created during a run is queued here so scaleCreatedObjects can transform it
     * exactly once and then clear the list.
     */
    protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<>();
    /** Device templates whose coordinates have not been scaled yet.
     */
    protected LinkedList<DeviceTemplate> mUnscaledDeviceTemplates = new LinkedList<>();
	protected HashMap<String,PinTemplate> mNameToViaDef = new HashMap<>();
	/**
	 * When true, a LEF MACRO whose name already has a template on the substrate is skipped
	 * entirely up to END macroName, and nothing in it is read.
	 */
	protected boolean mIgnoreExistingTemplates = true;
	/**
	 * With mIgnoreExistingTemplates false, a re-read macro replaces the existing template, which
	 * is then deleted, and the new template takes over its name.
	 */
	protected boolean mUpdateExistingTemplates = false;
	/**
	 * Regular expression selecting the OBS layers to read. If null, no OBS layer is read.
	 */
	protected String mObstacleLayerToRead = null;
	/**
	 * Compiled ignore-layer pattern; null disables filtering. Matching uses matches(), so the
	 * whole layer name must fit the pattern.
	 */
	private Pattern mIgnoreLayerPattern = null;
  /**
   * Keep the term of a pin even when no pin template was created for it.
   */
  protected boolean mKeepEmptyPins = true;
  /**
   * Create a net named after each macro pin instead of using the unused net.
   */
  protected boolean mCreateDefaultNetNamesOnPins = false;
	/**
	 * Default true, so DEF PINS sections are skipped unless skipPins(false) is called.
	 */
	protected boolean mSkipPins = true;
	/**
	 * Whether nets created for macro pins are named Net plus the pin name. The initializer reads
	 * the static default at construction, so setUseNetPrefixDefault affects only parsers created
	 * afterwards.
	 */
	protected boolean mUseNetPrefix = gUseNetPrefixDefault;
	protected static boolean gUseNetPrefixDefault = false;
	/**
	 * Key under which pad templates are adopted during LEF reading; parseLEF releases it in its
	 * finally block.
	 */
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

	/**
	 * Name of the substrate to read into; for LEF, the value last means keep this parser's current
	 * substrate.
	 */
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

	/**
	 * An invalid regex is logged as a warning and leaves no filter, so all macros are then
	 * included.
	 */
	public void setJustMacroPattern(String regex)
    {
        setupMacroNameRegexPattern(regex);
    }
	/**
	 * Valid only after a parse has set mSubstrate.
	 */
	public String getSubstrateName() { return mSubstrate.getName(); }


	/**
	 * Regex choosing which macro OBS layers become obstacles. It is matched with find(), so it may
	 * hit anywhere in the name, and null reads no OBS geometry. ParserMacro caches the compiled
	 * form on first use.
	 */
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

	/**
	 * Pass false to read DEF PINS sections, which are skipped by default.
	 */
	public void skipPins(boolean s) {mSkipPins = s;}

	// LEF reading options
	public void setCreateSubstrate(boolean b) { mCreateSubstrate = b; }
	public void setReadBlocks(boolean b) { mReadBlocks = b; }
	public void setReadCores(boolean b) { mReadCores = b; }
	public void setReadCovers(boolean b) { mReadCovers = b; }
	public void setReadEndCaps(boolean b) { mReadEndCaps = b; }
	public void setReadRings(boolean b) { mReadRings = b; }

    /**
     * Top device created by the last DEF DESIGN statement, or null if none was created.
     */
    public Device getDie() {
        return mCurrentDie;
    }

	/**
	 * Compiles immediately, so an invalid expression throws PatternSyntaxException here.
	 */
	public void setIgnoreLayerRegExpression(String ignoreLayerRegExpression) {
		this.mIgnoreLayerPattern = Pattern.compile(ignoreLayerRegExpression);
	}

    /**
     * Legacy form: the flags are stored in fields and stay in effect for later calls on this
     * parser.
     */
    @Deprecated(forRemoval = true)
	public boolean parseLef(String fileName, boolean readBlocks, boolean readCores, boolean readCovers, boolean readEndCaps, boolean readRings, int verbosity, boolean newSubstrate) {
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
		// Unit handling branches on this; eDEFUnits, for example, asserts it is false.
		mIsLef = true;
		File lefFile = new File(fileName);
		ALog.logInfo("Beginning to import LEF '%s'.", lefFile);
		long timeSpent = System.nanoTime();
		mFileName = fileName;
		// The MD5 is taken before parsing and later stamped on each created macro template.
		mFileMD5 = AFile.getMD5(lefFile);
		// An unopenable file returns before database history and listeners are touched.
		if (!setInFile(fileName)) {
			vError("Can not open file '%s'.", lefFile);
			return false;
		}
        // History and listeners stay off for the whole read; the finally block turns them back on
        // even when parsing throws.
        mDb.setListenersEnabled(false);
        mDb.setHistoryEnabled(false);
		// Collects the source files of templates replaced by re-read macros during this run.
		mReplacedLEFs = new HashSet<>();

		try {
			// Three substrate modes. The first creates or reuses a named substrate. The second
			// keeps the current one when the name is last. The third looks up an existing one by
			// name and fails if it is missing.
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
				// New or reused substrates get a height of 100 microns in internal units;
				// normalizeThickness runs after parsing.
				mSubstrate.setHeight(Design.micronToInternal(mDb, 100.0));
				mSubstrateName = substrateName;
				// Stores the scale on the substrate as well; the created objects themselves are
				// scaled after parsing.
				if (mScaleFactor != 1.0) {
					mSubstrate.setScale(mScaleFactor);
				}
			} else if (!mSubstrateName.equals("last")) {
				// Add to previous substrate, still it must exist!
				mSubstrate = Substrate.getSubstrate(mDb, mSubstrateName);
				// Returning here still runs the finally block, so the file is closed and history
				// and listeners are re-enabled.
				if (mSubstrate == null) {
					vError("Substrate '%s' not found", mSubstrateName);
					return false;
				}
			}
			// Records this file among the substrate's imported LEFs before reading.
			mSubstrate.addImportedLEF(fileName); // keep track of imported LEFs
			try {
				// next() loads the first token; every accept/expect helper assumes a current
				// token.
				next(); // Prepare State Machine, read first token
				eLEF(); // LEF Read function!
			} catch (MalformedLEFDEFException e) {
				// A grammar error stops reading the rest of the file but is only logged.
				// Post-processing still runs on what was created, and the method still returns
				// true.
				vError(e, "Error reading LEF: %s",  e.getMessage());
			}
			// normalizeThickness(false) runs first. Then BUMP macros created in this run get their
			// UNKNOWN pins turned into BUMPPAD pins, all before any scaling.
			mSubstrate.normalizeThickness(false);
			// Postprocessing - adjust pins to bump pins.
			updatePinType(mUnscaledDeviceTemplates, DeviceTemplate.Type.BUMP, PinTemplate.Type.UNKNOWN, PinTemplate.Type.BUMPPAD);

			// Postprocessing - Update order counter on layers in substrate.
			int order = 0;
			// Layer orders follow LEF statement order, the first LAYER getting 0, overriding the
			// creation counter used by getLayer.
			for (Layer l : this.mOrderedLayerList) {
				l.setOrder(order++);
			}

			// Scale the created objects if a scale factor is set
			if (mScaleFactor != 1.0) {
				// Scales only objects created in this run and clears the pending lists.
				scaleCreatedObjects();
			}
			// Merges the property definitions read in this file into the substrate.
			storePropertyDefinitionsToSubstrate(this.mSubstrate);

		} finally {
			// Cleanup runs on every exit path, including the early return for a missing substrate.
			closeFile();
			PadTemplate.releaseAdoptContext(mDb, PadTemplateAdoptContext);
			if (this.mSubstrate != null) {
				// Imported-LEF entries are dropped for replaced files that no template references
				// any more.
				removeReplacedLEFs(this.mSubstrate, mReplacedLEFs);
			}
			mReplacedLEFs = null;
			mDb.setHistoryEnabled(true);
			mDb.setListenersEnabled(true);
		}
		timeSpent = System.nanoTime() - timeSpent;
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
		// Example: replacedLEFs holds old.lef. If no template in the substrate still has old.lef
		// as its source file, old.lef leaves the imported list; otherwise it stays.
		s.setImportedLEF(filtered);
	}

	/**
	 * Changes pin types only on templates of the given type; parseLEF uses it to turn UNKNOWN pins
	 * of BUMP macros into BUMPPAD pins.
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
		// Each descriptor becomes its definition line through toString, and a Set removes
		// duplicate lines. When nothing was defined, the substrate is left as it is.
		Set<String> lefPropertyDefinitions = propertyDescriptors.entrySet().stream().map(pd -> {
			DefPropertyDescriptor d = pd.getValue();
			return d.toString();
		}).collect(Collectors.toSet());
		if (!lefPropertyDefinitions.isEmpty()) {
			// Definitions from a previous import, if any
			Object obj = sub.getValue(FLDNAME_LEF58_PROPERTYDEFINITIONS);

			// The stored form decides how to merge: an existing String is extended, while anything
			// else, including no value, is handled as a list.
			if (obj != null && obj.getClass() == String.class) {
				storePropertyDefinitionsOfStringType(sub, (String) obj, lefPropertyDefinitions);
			} else {
				storePropertyDefinitionsOfListType(sub, (List<String>) obj, lefPropertyDefinitions);
			}
		}
	}

	/**
	 * Appends only definitions not already present as text within the current string, joined by
	 * newlines. Example: current "MACRO a STRING ; " and toAdd holding that line plus "PIN b REAL
	 * ; " adds just the PIN line after a newline. An empty current string is replaced by the new
	 * lines alone.
	 */
	private void storePropertyDefinitionsOfStringType(Substrate sub, String current, Set<String> toAdd) {
		String newString = toAdd.stream()
				.filter(s -> !current.contains(s))
				.collect(Collectors.joining("\n"));
		newString = current.isEmpty() ? newString : current + "\n" + newString;
		sub.setValue(FLDNAME_LEF58_PROPERTYDEFINITIONS, newString);
	}
	/**
	 * Union of old and new lines, sorted alphabetically and stored as a new list; the caller's set
	 * receives the old entries as a side effect.
	 */
	private void storePropertyDefinitionsOfListType(Substrate sub, List<String> current, Set<String> toAdd) {
		if (current != null) {
			toAdd.addAll(current); // will eliminate doubles anyway
		}
		List<String> list = new ArrayList<>(toAdd);
		Collections.sort(list);
		sub.setValue(FLDNAME_LEF58_PROPERTYDEFINITIONS, list);
	}

	/**
	 * Whether DeviceTemplatePortUI.addUnusedPins runs after a DEF read that produced a die.
	 */
	private boolean mAddUnusedPins = true;

    // DEF vias
    ParserDefVias parserDefVias = new ParserDefVias();

    // DEF blockages
    private ParserBlockages parserBlockages = new ParserBlockages();
    private Map<Device, String> mBumpToPins; // Map between the device and its bump to pin

    // DEF components
    private ParserComponents parserComponents = new ParserComponents();

    // DEF property definitions
    private ParserDEFPropertyDefinitions parserDEFPropertyDefinitions = new ParserDEFPropertyDefinitions();

    private void setupMacroNameRegexPattern(String justMacroPattern) {
        mJustMacroPattern = null;
        try {
            if (justMacroPattern != null && !justMacroPattern.isEmpty()) {
                mJustMacroPattern = Pattern.compile(justMacroPattern);
            }
        } catch (PatternSyntaxException e) {
            vWarn(e, "'%s' is not a valid regex.", justMacroPattern);
        }
    }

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
        return parseDEF(fileName, verbosity, uniqueify, readNets, addUnused, readWires, readSpecialWires, justMacroPattern);
    }

    @Deprecated(forRemoval = true)
    public boolean parseDEF(String fileName, int verbosity, boolean uniqueify,
        boolean readNets,
        boolean addUnused, boolean readWires, boolean readSpecialWires,
        String justMacroPattern) {
        mVerbosity = verbosity;
        mReadNets = readNets;
        mReadSpecialNets = readNets;

        mReadWires = readWires;
        mReadSpecialWires = readSpecialWires;

        mUniqueify = uniqueify;

        mAddUnusedPins = addUnused;

        setupMacroNameRegexPattern(justMacroPattern);
        return parseDEF(fileName);
    }

    public boolean parseDEF(String fileName) {
        mIsLef = false;
        mDesignName = "Chip";
        mDivideChar = "/";
        // Design units that we optionally have in DEF
        mDefUnitName = null;

        mDoneOneDevice = false;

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
            mFileMD5 = AFile.getMD5(defFile);
            if (!setInFile(fileName)) {
                vError("Can not open file '%s'.", defFile);
                return false;
            }

            try {
                next();
                eDEF();
            } catch (MalformedLEFDEFException e) {
                vError(e);
                return false;
            }

            postReading();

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
        ALog.logInfo("Done importing DEF, used %.3f seconds.", timeSpent / 1000000000.0);

        return true;
    }

    private void eDEFVersion() throws MalformedLEFDEFException {
        final String version = read();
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
                expect(LEFDEFSyntax.KW_DESIGN);
                break;
            } else {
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

        if (num != 0) {
            while (accept('-')) {
                if (accept(LEFDEFSyntax.KW_PIN)) {
                    final String pinName = read();
                    if (accept('+')) {
                        read(); // skip the token following '+'
                        if (accept("ORBIT_NET")) {
                            final String originalOrbitNetName = removeQuotes(read());
                            buildOrgNetMap(pinName, originalOrbitNetName);
                        }
                    }
                }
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
        if (term == null || pin == null) {
            vError(
                "BUMP_TO_PIN Error: failed to get term: '%s' for child term: '%s' in child device: '%s'",
                term, ct, d);
        } else {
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

        closeFile();
        doneReading();
        return mDesignName;
    }

    // DEF pins
    private ParserPins parserPins = new ParserPins();

    /**
     * Events That Statement Raise
     */
    enum PARSING_CONTROL
    {
        DONE, // Statement Done
        MORE // Continue parsing in sub levels
    }

    @FunctionalInterface
    interface Dispatch
    {
        PARSING_CONTROL run() throws MalformedLEFDEFException;
    }

	private class ParserPins implements ParserLEFDEFStatement {
		String mPinName = "";
		String mNetName = "";
		Net mNet = null;
		PinTemplate mPin = null;
		Term.Type mTermType = Term.TYPE_DEFAULT;
		Term.Use mTermUse = Term.USE_DEFAULT;

		long nCreated = 0;

		Map<String, Dispatch> dispatch;
		String section;

		ParserPins() {
			dispatch = Map.ofEntries(
					Map.entry("NET", this::eNet),
					Map.entry("SPECIAL", this::eSpecial),
					Map.entry("DIRECTION", this::eDirection),
					Map.entry("NETEXPR", this::eNetExpr),
					Map.entry("SUPPLYSENSITIVITY", this::eSupplySensitivity),
					Map.entry("GROUNDSENSITIVITY", this::eGroundSensitivity),
					Map.entry("USE", this::eUse),
					Map.entry("ANTENNAPINPARTIALMETALAREA", this::eAntennaPinPartialMetalArea),
					Map.entry("ANTENNAPINPARTIALMETALSIDEAREA", this::eAntennaPinPartialMetalSideArea),
					Map.entry("ANTENNAPINPARTIALCUTAREA", this::eAntennaPinPartialCutArea),
					Map.entry("ANTENNAPINDIFFAREA", this::eAntennaPinDiffArea),
					Map.entry("ANTENNAMODEL", this::eAntennaModel),
					Map.entry("ANTENNAPINGATEAREA", this::eAntennaPinGateArea),
					Map.entry("ANTENNAPINMAXAREACAR", this::eAntennaPinMaxAreaCAR),
					Map.entry("ANTENNAPINMAXSIDEAREACAR", this::eAntennaPinMaxSideAreaCAR),
					Map.entry("ANTENNAPINMAXCUTCAR", this::eAntennaPinMaxCutCAR),
					Map.entry("PORT", this::ePort),
					Map.entry("LAYER", this::eLayer),
					Map.entry("POLYGON", this::ePolygon),
					Map.entry("VIA", this::eVia),
					Map.entry("COVER", this::eCover),
					Map.entry("FIXED", this::eFixed),
					Map.entry("PLACED", this::ePlaced),
					Map.entry(";", this::eEnd)
					);
		}

		private PARSING_CONTROL eEnd() {
			return PARSING_CONTROL.DONE;
		}

		private PARSING_CONTROL eNet() {
			mNetName = read();
			addTermToEqNets(mPinName, mNetName);
			mNet = Net.getOrCreate(mCurrentDie.getTemplate(), mNetName);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSpecial() {
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eDirection() {
			String d = read();
			mTermType = LEFDEFSyntax.PinDirection.getTermType(d);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eNetExpr() {
			read();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSupplySensitivity() {
			/* Ignored */
			read();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eGroundSensitivity() {
			/* Ignored */
			read();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eUse() {
			// USE { SIGNAL | ANALOG | POWER | GROUND | CLOCK } ; 
			String u = read();
			mTermUse = LEFDEFSyntax.PinUse.getTermUse(u);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eAntennaPinPartialMetalArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinPartialMetalSideArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinPartialCutArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinDiffArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaModel() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinGateArea() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinMaxAreaCAR() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinMaxSideAreaCAR() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eAntennaPinMaxCutCAR() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL ePort() throws MalformedLEFDEFException {
			// create a pin
			mPin = createPinTemplate(mPinName);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eLayer() throws MalformedLEFDEFException {
			String name = read();
			if (name.isEmpty()) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Expect layerName after 'LAYER', for pin: '%s'.", mPinName)));
			}
			aMask(); // MASK 0
			if (accept(LEFDEFSyntax.KW_SPACING)) {
				read(); // minspacing
			} else if (accept(LEFDEFSyntax.KW_DESIGNRULEWIDTH)) {
				read(); //designrulewidth
			}
			APoint2D pt1 = eDEFPoint();
			APoint2D pt2 = eDEFPoint();

			PinTemplate pin = getPin();
			PadTemplate pad = pin.getPadTemplate();
			Layer l = getLayer(name);
			ARect r = ARect.create(pt1, pt2);
			LayerShape ls = LayerShape.create(mDb, l, pad, r);
			mUnscaledLayerShapes.add(ls);
			return PARSING_CONTROL.MORE;
		}

		private PinTemplate getPin() throws MalformedLEFDEFException {
			if (mPin == null) {
				mPin = createPinTemplate(mPinName);
			}
			return mPin;
		}

		private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException {
			String name = read();
			if (name.isEmpty()) {
				throw new MalformedLEFDEFException("Expect layerName after 'POLYGON', when parsing %s, near line %d.", mPinName, mCurLine);
			}
			aMask(); // MASK 0
			if (accept(LEFDEFSyntax.KW_SPACING)) {
				read(); // minspacing
			} else if (accept(LEFDEFSyntax.KW_DESIGNRULEWIDTH)) {
				read(); //designrulewidth
			}

			APolygon poly = eDEFPolygon();
			PinTemplate pin = getPin();
			PadTemplate pad = pin.getPadTemplate();
			Layer l = getLayer(name);
			LayerShape ls = LayerShape.create(mDb, l, pad, poly);
			mUnscaledLayerShapes.add(ls);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eVia() throws MalformedLEFDEFException {
			return tillNewObjectOrAttribute();
		}

		private PARSING_CONTROL eCover() throws MalformedLEFDEFException {
			//COVER location orient
			APoint2D pt = eDEFPoint();
			String orient = aOrient();
			if (orient == null) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Failed to read orient, for pin: '%s'", mPinName)));
			}
			APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);

			PinTemplate pin = getPin();
			pin.setLoc(pt);
			pin.setRotate(rotateAndMirror.first);
			pin.setMirror(rotateAndMirror.second);
			pin.setType(PinTemplate.Type.BUMPPAD);
			PinInstance p = PinInstance.getPinInstance(mCurrentDie, pin);
			p.fixed(true);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eFixed() throws MalformedLEFDEFException {
			APoint2D pt = eDEFPoint();
			String orient = aOrient();
			if (orient == null) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Failed to read orient, for pin: '%s'", mPinName)));
			}
			APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);

			PinTemplate pin = getPin();
			pin.setLoc(pt);
			pin.setRotate(rotateAndMirror.first);
			pin.setMirror(rotateAndMirror.second);
			PinInstance p = PinInstance.getPinInstance(mCurrentDie, pin);
			p.fixed(true);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL ePlaced() throws MalformedLEFDEFException {
			APoint2D pt = eDEFPoint();
			String orient = aOrient();
			if (orient == null) {
				throw new MalformedLEFDEFException(fmtErrMsg(String.format("Failed to read orient, for pin: '%s'", mPinName)));
			}
			APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);

			PinTemplate pin = getPin();
			pin.setLoc(pt);
			pin.setRotate(rotateAndMirror.first);
			pin.setMirror(rotateAndMirror.second);

			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eAttributeLevel() throws MalformedLEFDEFException {
			accept('+');

			String keyword = read();
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null) {
				throw new MalformedLEFDEFException(
						fmtErrMsg(String.format("%s Error! No handling of '%s' for pin: '%s'!", section, keyword, mPinName))
						);
			}
			return r.run();
		}

		private void parserObjectLevel() throws MalformedLEFDEFException {
			parsePinName();

			PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
			while (parsingLevel == PARSING_CONTROL.MORE) {
				parsingLevel = eAttributeLevel();
			}

			postObject();
		}
		private void applyDeferredAttributes(Term term) {
			// there's no deferred attribute in Pins
		}

		private boolean parsePinName() throws MalformedLEFDEFException {
			mPinName = read();
			if (mPinName.isEmpty()) {
				throw new MalformedLEFDEFException(
						"%s Error! Failed to get pinName. Near line %d.", section, mCurLine
						);
			}
			return parserPin();
		}

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			if (mCurrentDie == null) {
				throw new MalformedLEFDEFException("There is no DIEAREA defined. Exiting Read.");
			}

			if (mSkipPins) {
				after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_PINS);
				vInfo("[PINS] Skipped.");
				return true;
			}

			section = "[PINS]";
			int numPins;
			try {
				numPins = eInt();

				if (numPins <= 0) {
					throw new MalformedLEFDEFException(
							String.format(
								"%s Error! A larger than 0 number is expected, but got %d. Near line %d.", 
								section, numPins, mCurLine
								)
							);
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("A number is expected after 'PINS', but not found");
				throw new MalformedLEFDEFException(err);
			}
			expect(';');

			mNameToTerm = new HashMap<String, Term>(getNoRehashInitialCapacity(numPins));

			mNetToEqNets = new HashMap<String, Set<String>>(getNoRehashInitialCapacity(numPins));
			mNetToOrgNet = new HashMap<String, String>(getNoRehashInitialCapacity(numPins));
			while (accept('-')) {
				parserObjectLevel();
			}
			if (accept(LEFDEFSyntax.KW_END)) {
				expect(LEFDEFSyntax.KW_PINS);
			} else {
				throw new MalformedLEFDEFException(fmtErrMsg("Unhandled: " + read()));
			}

			if (numPins != nCreated) {
				vInfo("[PINS] Read in %d pins when there should be %d.", nCreated, numPins);
			} else {
				vInfo("[PINS] Read in %d pins.", nCreated);
			}
			return true;
		}

		Term mTerm = null;
		private int mPinCnt;

		private boolean parserPin() {
			mNet = null;
			mPin = null;
			mTermType = Term.TYPE_DEFAULT;
			mTermUse = Term.USE_DEFAULT;


			mTerm = null;
			mPinCnt = 0;
			return true;
		}

		private Term getTerm() throws MalformedLEFDEFException {
			if (mTerm == null) {
				if (mNet == null) {
					throw new MalformedLEFDEFException("Failed to find 'NET netName', when parsing %s, near line %d.", mPinName, mCurLine);
				}
				mTerm = Term.create(mPinName, mNet);
				mTerm.setType(mTermType);
				mTerm.setUse(mTermUse);

				mNameToTerm.put(mPinName, mTerm);
			}
			return mTerm;
		}

		private void setPinLabel(PinTemplate pt) throws MalformedLEFDEFException {
			Term term = getTerm();
			PinLabel pl = PinLabel.get(
					mCurrentDie.getTemplate(),
					getRelativePathToDevice(),
					pt
					);

			pl.setTerm(term);
			if (!pl.getTerm().equals(term)) {
				vError("DEF PIN %s: Failed to set term:%s to pinlabel of pin:%s", mPinName, term.getName(), pt.getName());
			}
		}

		private void postObject() throws MalformedLEFDEFException {
			nCreated += 1;
			applyDeferredAttributes(getTerm());
		}

		private final DevicePath getRelativePathToDevice() {
			if (relativePathToDevice == null) {
				relativePathToDevice = new DevicePath( mCurrentDie.getTemplate());
			}
			return relativePathToDevice;
		}
		private DevicePath relativePathToDevice = null;

		private PinTemplate createPinTemplate(String name) throws MalformedLEFDEFException {
			if (mPinCnt > 0) {
				name = name + mPinCnt;
			}
			mPinCnt++;
			PinTemplate pinT = PinTemplate.create(
					mNet,
					"" /* mPackageName*/,
					name
					);
			PinInstance.create(mDb, name, mCurrentDie, pinT);
			pinT.setType(PinTemplate.Type.UNKNOWN);
			setPinLabel(pinT);
			createPort(pinT);
			return pinT;
		}

		private PortTemplate createPort(PinTemplate pinT) {
			PadTemplate pad = PadTemplate.create(mDb, mSubstrate, mPinName);
			PortTemplate port = PortTemplate.create(pinT);
			port.setPadTemplate(pad);
			return port;
		}

	}

	private boolean eHistory() {
		return after(';');
	}

	private ReaderLEFDEFViaRule readerDEFViaViaRule = new ReaderLEFDEFViaRule(false); // this parser parses the rule layers in DEF VIA.

	private class ParserDefVias implements ParserLEFDEFStatement {
		String viaName = "";
		Map<String, Dispatch> dispatch;

		ParserDefVias() {
			dispatch = Map.ofEntries(
					Map.entry("VIARULE", this::eViaRule),
					Map.entry("RECT", this::eRect),
					Map.entry("POLYGON", this::ePolygon),
					Map.entry(";", this::eEnd)
					);
		}

		private PARSING_CONTROL eViaRule() throws MalformedLEFDEFException
		{
			readerDEFViaViaRule.setViaName(viaName);
			readerDEFViaViaRule.parse();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eRect() throws MalformedLEFDEFException
		{
			processRect();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException
		{
			processPolygon();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEnd() {
			return PARSING_CONTROL.DONE;
		}
		
		private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
			accept('+');

			String keyword = read();
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null)
				throw new MalformedLEFDEFException(fmtErrMsg("Unsupported statement: " + keyword + " in VIAS."));

			return r.run();
		}

		private void parserObjectLevel() throws MalformedLEFDEFException {
			parseViaName();
			for (PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE; parsingLevel == PARSING_CONTROL.MORE; parsingLevel = parseAttributeLevel()) ;
		}

		private boolean parseViaName() throws MalformedLEFDEFException {
			viaName = read();
			if (!viaName.isEmpty()) {
				created++;
			} else {
				throw new MalformedLEFDEFException(fmtErrMsg("Unexpected empty viaName"));
			}

			return true;
		}

		long created = 0;


		@Override
		public boolean perform() throws MalformedLEFDEFException  {
			if (mSubstrate == null) {
				vWarn("No substrate! Can not handle VIAS statement in DEF");
				return false;
			}

			int numVias = eInt();
			expect(';');
			created = 0;
			while (true) {
				if (accept(LEFDEFSyntax.KW_END)) {
					expect(LEFDEFSyntax.KW_VIAS);
					if (numVias != created)
						vWarn ("[VIAS] Read in %d VIAs when there should be %d.", created, numVias);
					else
						vInfo("[VIAS] Read in %d VIAs.", numVias);
					break;
				} else if (accept('-')) {
					parserObjectLevel();
				} else {
					throw new MalformedLEFDEFException(fmtErrMsg("Unhandled " + read()));
				}
			}
			return true;
		}

		private boolean processPolygon() throws MalformedLEFDEFException {
			String layerName = read();
			Layer l = getLayer(layerName);
			if (accept ('+')) {
				eMask();
			}

			APolygon poly = eDEFPolygon();

			PadTemplate padTemplate = PadTemplate.getOrCreate(mDb, mSubstrate, viaName);
			ViaFactory.setViaMaker(padTemplate, PadTemplate.ViaMakerType.Def);
			LayerShape ls = LayerShape.create(mDb, l, padTemplate, poly);
			mUnscaledLayerShapes.add(ls);
			return true;
		}

		private boolean processRect() throws MalformedLEFDEFException {
			String layerName = read();
			Layer l = getLayer(layerName);
			if (accept ('+')) {
				eMask();
			}

			APoint2D ll = eDEFPoint();
			APoint2D ur = eDEFPoint();

			ARect r = ARect.create(ll, ur);

			PadTemplate padTemplate = PadTemplate.getOrCreate(mDb, mSubstrate, viaName);
			ViaFactory.setViaMaker(padTemplate, PadTemplate.ViaMakerType.Def);
			LayerShape ls = LayerShape.create(mDb, l, padTemplate, r);
			mUnscaledLayerShapes.add(ls);
			return true;
		}
	}

	private String getUniqueDeviceName(String localName) {
		String deviceName;
		// uniqueify device names
		if (mUniqueify) {
			deviceName = mDesignName + mDivideChar + localName;
		} else {
			deviceName = localName;
		}
		return deviceName;
	}

	private boolean doSpecialNets(boolean readNets, boolean readWires) {
		if (!readNets) {
			after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_SPECIALNETS);
			vInfo("[SPECIALNETS] Skipped.");
			return true;
		}
		parserNetsOrSpecialNets.resetWith("SPECIALNETS", readWires, true);
		try {
			return parserNetsOrSpecialNets.perform();
		} catch (MalformedLEFDEFException e) {
			vError ("SPECIALNETS is not compliant with LEFDEF spec. %s", e.getMessage());
			return false;
		}
	}

	private boolean doNets(boolean readNets, boolean readWires) {
		if (!readNets) {
			after(LEFDEFSyntax.KW_END, LEFDEFSyntax.KW_NETS);
			vInfo("[NETS] Skipped.");
			return true;
		}
		parserNetsOrSpecialNets.resetWith("NETS", readWires, false);
		try {
			return parserNetsOrSpecialNets.perform();
		} catch (MalformedLEFDEFException e) {
			vError ("NETS is not compliant with LEFDEF spec. %s", e.getMessage());
			return false;
		}
	}

	private ParserNetsOrSpecialNets parserNetsOrSpecialNets = new ParserNetsOrSpecialNets();

    private interface RoutingPoint {

        default APoint2D getPoint() {
            return null;
        }
        default long getExtValue() {
            return -1;
        }
        default int getMaskNum() {
            return -1;
        }
        default String getViaMaskNum() {
            return null;
        }
        default String getViaName() {
            return null;
        }
        default String getOrient() {
            return "N";
        }
        default com.velvevik.acl.geom.ARect getRect() {
            return null;
        }
        default boolean isVirtual() {
            return false;
        }
        default long getNumX() {
            return 0;
        }
        default long getNumY() {
            return 0;
        }
        default long getStepX() {
            return 0;
        }
        default long getStepY() {
            return 0;
        }

    }

    private static class RoutingPoint1 implements RoutingPoint {
        final APoint2D xy;
        long extValue = -1;
        RoutingPoint1(APoint2D pt) {
            this.xy = pt;
        }
        void setExtValue(long v) {this.extValue = v;}
        @Override
        public APoint2D getPoint() {
            return xy;
        }
        @Override
        public long getExtValue() {
            return extValue;
        }

        @Override
        public String toString() {
            return xy.toString();
        }
    }
    private static class RoutingPoint2 implements RoutingPoint {
        final APoint2D xy;
        long extValue = -1;
        int maskNum = -1;

        RoutingPoint2(APoint2D pt) {
            this.xy = pt;
        }
        void setExtValue(long v) {this.extValue = v;}
        void setMaskNum(int v) {this.maskNum = v;}
        @Override
        public APoint2D getPoint() {
            return xy;
        }
        @Override
        public long getExtValue() {
            return extValue;
        }
        @Override
        public int getMaskNum() {return this.maskNum;}

        @Override
        public String toString() {
            return xy.toString();
        }
    }

    private static class RoutingPoint4 implements RoutingPoint {
        final com.velvevik.acl.geom.ARect delta;
        int maskNum = -1;

        RoutingPoint4(com.velvevik.acl.geom.ARect v) {
            delta = v;
        }


        void setMaskNum(int v) {
            maskNum = v;
        }

        public com.velvevik.acl.geom.ARect getRect() {
            return delta;
        }

        @Override
        public int getMaskNum() {
            return maskNum;
        }

        @Override
        public String toString() {
            return delta.toString();
        }
    }

    private static class RoutingPoint5 implements RoutingPoint {
        final APoint2D xy;

        RoutingPoint5(APoint2D v) {
            xy = v;
        }

        public APoint2D getPoint() {
            return xy;
        }

        @Override
        public boolean isVirtual() {
            return true;
        }

        @Override
        public String toString() {
            return "Virtual: " + xy.toString();
        }

    }

    /** Mask number of the last MASK statement. */
    int mMaskNum;

    private class ParserNetsOrSpecialNets implements ParserLEFDEFStatement {

        String section;
        boolean readWires;
        boolean isSpecial;

        void resetWith(String section, boolean readWires, boolean isSpecial) {
            this.section = section;
            this.readWires = readWires;
            this.isSpecial = isSpecial;
        }

        Map<String, Pattern> cachePattern = null;
        List<Device> cacheRootChildren = null;
        private List<APoint2D> mPoints;
        private List<RoutingPoint> mRoutingPoints;

        private Pattern getPattern(String regex) {
            return cachePattern.computeIfAbsent(regex, key -> {
                String javaPattern = regex.replace("*", ".*");
                return Pattern.compile(javaPattern);
            });
        }

        private List<Device> getRootChildren() {
            if (cacheRootChildren == null) {
                cacheRootChildren = mCurrentDie.getChildren().stream().collect(Collectors.toList());
            }
            return cacheRootChildren;
        }

        private void openCache() {
            cachePattern = new HashMap<>();
            mPoints = new LinkedList<>();
            mRoutingPoints = new LinkedList<>();
        }

        private void closeCache() {
            cachePattern = null;
            cacheRootChildren = null;
            createdNets = null;
            mPoints = null;
            mRoutingPoints = null;
        }

        @Override
        public boolean perform() throws MalformedLEFDEFException {
            boolean r = false;
            openCache();
            try {
                r = performWithCache();
            } finally {
                closeCache();
            }
            return r;
        }

        private List<DevicePath> findMatchingDevices(Device rootDevice, String deviceName) {
            DevicePath rootpath = new DevicePath(rootDevice);
            DeviceTemplate rootTemplate = rootDevice.getTemplate();
            List<DevicePath> dps = new LinkedList<>();
            if (deviceName.contains("*")) {
                Pattern pattern = getPattern(deviceName);
                getRootChildren().stream().forEach(d -> {
                    if (pattern.matcher(d.getName()).matches()) {
                        try {
                            dps.add(new DevicePath(rootpath, d));
                        } catch (Exception e) {
                            vWarn("Can not new a devicepath with '%s' and '%s'", rootpath, d);
                        }
                    }
                });
            } else {
                Device device = Device.get(mDb, deviceName, rootTemplate);
                if (device != null)
                    dps.add(new DevicePath(rootpath, device));
            }
            return dps;
        }

        private String genMustJoinNetName() {
            return "MUSTJOIN_NET_" + System.nanoTime();
        }
        private void aCompPins(String netName) throws MalformedLEFDEFException {
            while (accept('(')) {
                String compName = read();
                String deviceName = getUniqueDeviceName(compName);
                String pinName = read();
                if (accept('+')) {
                    expect(LEFDEFSyntax.KW_SYNTHESIZED);
                }
                expect(')');
                if (mCurrentNet.isUnused()) {
                    vWarn("Skip (device:%s,pin:%s) as netmap to NetUnused is not allowed. Near line %d.", compName, pinName, mCurLine);
                } else if (!compName.equals("PIN")) {
                    List<DevicePath> devicePaths = findMatchingDevices(mCurrentDie, deviceName);
                    if (devicePaths.isEmpty()) {
                        vWarn("%s Cannot find inst '%s' for net '%s'.", section, compName, netName);
                        continue;
                    }
                    boolean isCompNamePattern = deviceName.contains("*");
                    createTermNetAndMapUp(isCompNamePattern, devicePaths, pinName);
                } else {
                    Term term = getTerm(pinName);
                    if (term != null) {
                        term.setNet(mCurrentNet);
                    }
                }
            }
        }

        private Term getTerm(String termName) {
            Term term = null;
            if (mNameToTerm != null) {
                term = mNameToTerm.get(termName);
            }
            if (term == null) {
                term = mCurrentDie.getTemplate().getTerm(termName);
            }
            return term;
        }

        private void createTermNetAndMapUp(boolean isCompNamePattern, List<DevicePath> devicePaths, String pinName) {
            for (DevicePath dpath : devicePaths) {
                Device device = dpath.getDevice();
                DeviceTemplate t = device.getTemplate();
                Term term = t.getTerm(pinName);
                if (term != null) {
                    TermMap.mapChildTerm(device, term, mCurrentNet);
                } else if (!isCompNamePattern) {
                    vWarn("%s Can not find term '%s' on macro '%s'.", section, pinName, t.getName());
                }
            }
        }

        Set<String> createdNets = new HashSet<>();
        long nCreated = 0;

        LEFDEFSyntax.WireType mWireType;
        private void eDEFNet() throws MalformedLEFDEFException {
            boolean isMustJoin = accept(LEFDEFSyntax.KW_MUSTJOIN);
            try {
                String netName;
                if (isMustJoin) {
                    netName = genMustJoinNetName();
                    expect('(');
                    read();
                    read();
                    expect(')');
                } else {
                    netName = read();
                }
                if (!createdNets.add(netName)) {
                    vDetails("%s Net '%s' appeared more than once.", section, netName);
                } else {
                    ++nCreated;
                }
                mCurrentNet = getOrCreateNet(section, netName);
                if (!isMustJoin) aCompPins(netName);
                while (!accept(';')) {
                    expect('+');
                    if (accept(LEFDEFSyntax.KW_SOURCE)) {
                        read(); // skip source
                    } else if (accept(LEFDEFSyntax.KW_USE)) {
                        read(); // skip "net" usage information
                    } else if (mCurrentNet == null || !readWires) {
                        next('+', ';');
                    } else if (isSpecial) {
                        if (!aSpecialWiring()) {
                            next('+', ';');
                        }
                    } else {
                        if (!aRegularWiring()) {
                            next('+', ';');
                        }
                    }
                }
            } catch (NumberFormatException e) {
                throw new MalformedLEFDEFException(fmtErrMsg("Error parsing a number!"));
            }
        }

        public boolean performWithCache() throws MalformedLEFDEFException {
            section = String.format("[%s]", section);
            int numNets;
            try {
                numNets = eInt();
            } catch (NumberFormatException e) {
                String err = "NETS numNets";
                throw new MalformedLEFDEFException(err);
            }
            expect(';');

            createdNets = new HashSet<>(); // grows as nets are read
            nCreated = 0;
            while (true) {
                if (accept('-')) {
                    eDEFNet();
                } else if (accept(LEFDEFSyntax.KW_END)) {
                    if (accept(LEFDEFSyntax.KW_NETS) || accept(LEFDEFSyntax.KW_SPECIALNETS)) break;
                } else
                    throw new MalformedLEFDEFException(fmtErrMsg("Unhandled " + read()));
            }

            if (numNets != nCreated) {
                vInfo("%s Read in %d nets when there should be %d.", section, nCreated, numNets);
            } else {
                vInfo("%s Read in %d nets.", section, numNets);
            }
            return true;
        }

        private boolean eSpeciaWiringType1() throws MalformedLEFDEFException {
            if (accept(LEFDEFSyntax.KW_SHAPE)) {
                read(); // skip shape type
                accept('+');
            }
            if (aMask())
                accept('+');
            if (accept(LEFDEFSyntax.KW_POLYGON)) {
                read(); // skip layer
                aDEFPoints();
            } else if (accept(LEFDEFSyntax.KW_RECT)) {
                read(); // skip layer
                eDEFTwoPointsRect();
            } else if (accept(LEFDEFSyntax.KW_VIA)) {// [ + VIA viaName |viaRuleName (#cutRows #cutCols)] [ orient] pt
                read(); // skip vianame or vianamerule
                aOrient();
                aDEFPoints();
            }
            return true; // type1
        }

        private boolean eSpeciaWiringType2() throws MalformedLEFDEFException {
            do {
                String layerName = read();
                long routeWidth = toDB(eLong());
                while (accept('+')) {
                    if (accept(LEFDEFSyntax.KW_SHAPE))
                        read(); // skip shape
                    else if (accept(LEFDEFSyntax.KW_STYLE))
                        read(); // skip style number
                }
                List<RoutingPoint> rps = eRoutingPoints();
                applyLayerNWidth(layerName, routeWidth);
                processRPS(rps);
            } while (accept(LEFDEFSyntax.KW_NEW)); //(constScaleSpecialWire)*
            return true; // type2
        }

        private boolean aSpecialWiring() throws MalformedLEFDEFException {
            if (!aWireType()) return false;
            if (accept('+')) return eSpeciaWiringType1();
            else return eSpeciaWiringType2();
        }

        private void applyLayerNWidth(String layerName, Long width) throws MalformedLEFDEFException {
            mCurrentLayer = getLayer(layerName);
            mTraceWidth = (width == null) ? mCurrentLayer.getWidth() : width;
        }

        private boolean aRegularWiring() throws MalformedLEFDEFException {
            if (!aWireType()) return false;
            do {
                String layerName = read();
                aTaper();
                aStyle();
                List<RoutingPoint> rps = eRoutingPoints();
                applyLayerNWidth(layerName, null);
                processRPS(rps);
            } while (accept(LEFDEFSyntax.KW_NEW)); //(constScaleRegularWire)*
            return true; // regular wire
        }

        private Constraint.EndCapType determineWireEndCapType(APath path) {
            ALine lastSeg = path.getLastSegment();
            if (lastSeg != null && !lastSeg.isOrthogonal())
                return Constraint.EndCapType.ROUND;
            else
                return Constraint.EndCapType.NONE;
        }

        private boolean isForViaLocation(List<APoint2D> pts) {
            return pts.size() == 1;
        }

        private void createWire(List<APoint2D> pts) {
            if (pts.isEmpty()) return;
            if (isForViaLocation(pts)) return; //don't generate a zero length wire for a via location
            APath path = new APath(pts);
            Constraint.EndCapType ect = determineWireEndCapType(path);
            createAWire(path, ect);
        }
        private void processRPS(List<RoutingPoint> rps) {
            if (rps.isEmpty()) return;

            mPoints.clear();
            List<APoint2D> pts = mPoints;
            APoint2D last = null;
            for (RoutingPoint rp : rps) {
                Class<? extends RoutingPoint> rpc = rp.getClass();
                if (rpc == RoutingPoint1.class ||
                        rpc == RoutingPoint2.class) {
                    last = rp.getPoint();
                    pts.add(rp.getPoint());
                } else if (rpc == RoutingPoint3.class) {
                    createWire(pts);
                    pts.clear();
                    PadTemplate via = PadTemplate.get(mDb, mCurrentNet.getSubstrate(), rp.getViaName());
                    if (via != null) {
                        createAVia(via, last);
                        Layer top = via.getTopLayer();
                        mCurrentLayer = (mCurrentLayer == top) ? via.getBottomLayer() : top;
                    } else {
                        vWarn("No VIA has defined for '%s' ", rp.getViaName());
                    }
                } else if (rpc == RoutingPoint4.class) {
                    createWire(pts);
                    pts.clear();
                    Metal.create(mCurrentNet, mCurrentLayer, rp.getRect().offset(last));
                } else if (rpc == RoutingPoint5.class) {
                    createWire(pts);
                    pts.clear();
                }
            }
            createWire(pts);
        }
        private boolean aWireType() {// [ + type]  NEW  layerName
            if (accept(LEFDEFSyntax.KW_COVER)) mWireType = LEFDEFSyntax.WireType.COVER;
            else if (accept(LEFDEFSyntax.KW_FIXED)) mWireType = LEFDEFSyntax.WireType.FIXED;
            else if (accept(LEFDEFSyntax.KW_ROUTED)) mWireType = LEFDEFSyntax.WireType.ROUTED;
            else if (accept(LEFDEFSyntax.KW_NOSHIELD)) mWireType = LEFDEFSyntax.WireType.NOSHIELD;
            else if (accept(LEFDEFSyntax.KW_SHIELD)) {
                read(); //skip shieldNetName
            } else return false;
            return true; // wire type
        }

        private void eRoutingPointMaskType(List<RoutingPoint> rps) throws MalformedLEFDEFException {
            int maskOrViaMask = -1;
            if (aMask()) {
                maskOrViaMask = mMaskNum;
            }

            if (accept('(')) {// ( pt )
                RoutingPoint rp = eRoutingPoint(maskOrViaMask);
                rps.add(rp);
            } else if (accept(LEFDEFSyntax.KW_RECT)) {// rect
                ARect rect = eDEFRect();
                RoutingPoint4 rp = new RoutingPoint4(rect);
                rp.setMaskNum(maskOrViaMask);
                rps.add(rp);
            } else {// via viaName [viaRotation] [viaDataDoBy]
                String viaName = read();
                String orient = aOrient();
                RoutingPoint3 rp = new RoutingPoint3(viaName);
                if (orient != null) rp.setOrient(orient);
                if(accept(LEFDEFSyntax.KW_DO)){// DO numx BY numy STEP stepx stepy, skipped
                    read();
                    expect(LEFDEFSyntax.KW_BY);
                    read();
                    expect(LEFDEFSyntax.KW_STEP);
                    read();
                    read();
                }
                rps.add(rp);
            }
        }
        private boolean isRoutingPointsEnd() {
            TokenInfo ti = peek();
            return ti.accept(LEFDEFSyntax.KW_NEW) || ti.accept('+') || ti.accept(';');
        }
        private List<RoutingPoint> eRoutingPoints() throws MalformedLEFDEFException {
            // (routingPointMaskType)+
            // routingPointMaskType = (pt)  (via viaName [viaRotation] [viaDataDoBy]) | (pt new layerName optionalWidth routingPointMaskType*) | (maskNumber pt) | (maskNumber rect)
            mRoutingPoints.clear();
            List<RoutingPoint> rps = mRoutingPoints;
            expect('(');
            RoutingPoint rp = eRoutingPoint();
            rps.add(rp);
            while (!isRoutingPointsEnd()) {
                if (accept(LEFDEFSyntax.KW_VIRTUAL)) {
                    APoint2D xy = eDEFPoint();
                    rps.add(new RoutingPoint5(xy));
                } else {
                    eRoutingPointMaskType(rps);
                }
            }
            return rps;
        }

        private Wire createAWire(APath path, Constraint.EndCapType ect) {
            path.setWidth(mTraceWidth);
            assert mCurrentNet != null;
            assert mCurrentLayer != null;
            Wire wire = Wire.create(mCurrentNet, mCurrentLayer, path);
            wire.setEndCapType(ect);
            return wire;
        }

        private PinTemplate createAVia(PadTemplate via, APoint2D viaLocation) {
            String pinName = via.getName() + "_" + mNextViaName;
            mNextViaName++;
            PinTemplate dtp = PinTemplate.create(mCurrentNet, pinName);
            dtp.setType(PinTemplate.Type.VIA);
            PortTemplate.create(dtp, viaLocation, 0.0f, false, via);
            ViaFactory.setViaInfo(dtp, via.getName(), isSpecial);

            PinInstance.create(mDb, pinName, mCurrentDie, dtp);
            return dtp;
        }

        private Net getOrCreateNet(String section, String netName) {
            String processedNetName = LEFDEFParser.this.removeSpecialChars(netName);
            return Net.getOrCreate(mCurrentDie.getTemplate(), processedNetName);
        }

        private ARect eDEFRect() throws MalformedLEFDEFException {
            expect('(');
            long deltax1 = toDB(eLong());
            long deltay1 = toDB(eLong());
            long deltax2 = toDB(eLong());
            long deltay2 = toDB(eLong());
            expect(')');

            return ARect.create(deltax1, deltay1, deltax2, deltay2);
        }

        private ARect eDEFTwoPointsRect() throws MalformedLEFDEFException {
            APoint2D ll = eDEFPoint();
            APoint2D ur = eDEFPoint();
            return ARect.create(ll, ur);
        }

        private RoutingPoint eRoutingPoint() throws MalformedLEFDEFException {
            APoint2D pt = ePoint();
            long extValue = -1;
            Long v = aLong();
            if (v != null)
                extValue = toDB(v);
            expect(')');
            RoutingPoint1 rp = new RoutingPoint1(pt);
            rp.setExtValue(extValue);
            return rp;
        }
        private RoutingPoint eRoutingPoint(int maskNum) throws MalformedLEFDEFException {
            APoint2D pt = ePoint();
            long extValue = -1;
            Long v = aLong();
            if (v != null)
                extValue = toDB(v);
            expect(')');
            RoutingPoint2 rp = new RoutingPoint2(pt);
            rp.setExtValue(extValue);
            rp.setMaskNum(maskNum);
            return rp;
        }
    }

    private static Net getTopmostNet(Net net, DevicePath path) {
        if (path == null) {
            return null;
        }
        path = path.copy();
        Net topNet = null;
        Net n = NetMap.getParentNet(path.getLast(), net);
        while (n != null) {
            path.removeLast();
            topNet = n;
            if (path.size() == 1) {
                return topNet;
            }
            n = NetMap.getParentNet(path.getLast(), n);
        }
        return null;
    }

    /**
     * This is a utility method that will create NetMaps and new Nets as necessary (if the Net is attached)
     * up to the top device in the path.
     *
     * @param path must have at least one Device.
     * @param port the port to be tied to its name.
     * @param withName the name of the net to tie to at the top.
     * @return {@code true} if successful, {@code false} otherwise.
     */
    static boolean buildNetMapBottomUp(DevicePath path, PinInstance port, String withName) {
        Net n = port.getNet();
        PinTemplate pinTemplate = port.getPinTemplate();
        boolean usePinName = true;
        if (path.getIsAbsolute() && path.size() == 1) {
            // Top-level
            usePinName = false;
        }
        if (n.isUnused()) {
            String lowLevelName;
            if (usePinName) {
                lowLevelName = pinTemplate.getName();
            } else {
                lowLevelName = withName;
            }
            // Look up the low-level Net with the specified low-level name.
            n = port.getDevice().getTemplate().getNet(lowLevelName);
            if (n == null) {
                // If that doesn't exist, then create a new low-level net with the name.
                n = port.getDevice().getTemplate().createNet(lowLevelName);
            }
            port.setNet(n);
        } else if (!usePinName) {
            // The PinInstance is connected to a Net in the same DeviceTemplate.
            n = port.getDevice().getTemplate().getNet(withName);
            if (n == null) {
                n = port.getDevice().getTemplate().createNet(withName);
            }
            port.setNet(n);
        }
        if (path.size() <= 1) {
            // No NetMap construction required.
            return true;
        }
        Device child = path.getLast();
        return netmapBottomUp(path, withName, child, null, n);
    }

    static boolean netmapBottomUp(DevicePath dp, String topNetName, Device device, Device childDevice, Net childNet) {
        if (dp.size() == 1) {
            // At the top device: build the NetMap and stop recursion.
            final DeviceTemplate template = device.getTemplate();
            Net topNet = template.getNet(topNetName);
            if (topNet == null) {
                topNet = Net.create(template, topNetName);
            }
            if (childDevice != null) {
                NetMap.mapChildNet(childDevice, childNet, topNet);
            }
            return true;
        }
        DevicePath dpWOChild = dp.getParent();
        Device parent = dp.getParentDevice();
        final DeviceTemplate parentT = parent.getTemplate();

        List<Net> netsUpmapToParent = NetMap.getParentMappings(device).stream().filter(nm -> {
                DeviceTemplate t = nm.getParentNet().getDeviceTemplate();
                return t.equals(parentT);
            }).map(NetMap::getChildNet)
                .collect(java.util.stream.Collectors.toList());
        List<Net> candidateNets = netsUpmapToParent.stream().filter(n -> {
            // Must be the same as if we ask for the topmost top accessible net.
            Net topNet = getTopmostNet(n, dp);
            return topNet == null || topNet.getName().equals(topNetName);
            }).collect(java.util.stream.Collectors.toList());

        if (candidateNets.isEmpty()) {
            // No existing Nets found: create a net in this device and continue upward.
            final DeviceTemplate template = device.getTemplate();
            // Create a net named after the child net or, if that name is taken, after the top net.
            String[] netNames = new String[] {childNet.getName(), topNetName};
            Net n = null;
            boolean found = false;
            for (String netName : netNames) {
                n = template.getNet(netName);
                if (n == null) {
                    // Create a new Net with the specified name.
                    n = Net.create(template, netName);
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Both names are taken by nets that do not connect to the top.
                throw new IllegalArgumentException(String.format("Unable to create net to top for '%s'. Existing net '%s' and '%s' do not connect to top.",
                        device, topNetName, childNet.getName()));
            }
            // Map the childNet to the created net.
            if (childDevice != null) {
                NetMap.mapChildNet(childDevice, childNet, n);
            }
            return netmapBottomUp(dpWOChild, topNetName, parent, device, n);
        }
        // There are NetMaps to the parent's DeviceTemplate.
        // Do a depth-first search on all of the Nets.
        for (Net n : candidateNets) {
            if (childDevice != null) {
                // Tentatively map the childNet to this candidate net.
                NetMap.mapChildNet(childDevice, childNet, n);
            }
            if (netmapBottomUp(dpWOChild, topNetName, parent, device, n)) {
                return true;
            }
            if (childDevice != null) {
                NetMap.unmap(childDevice, childNet, n);
            }
        }
        // None found that could be mapped all the way to the top.
        return false;
    }

    /**
     * Removes backslashes from the given string.
     * @param incoming
     * @return String
     */
    protected String removeSpecialChars(String incoming) {
        String processed = incoming;
        return processed.replaceAll("\\\\", "");
    }

    private ParserLEFPropertyDefinitions parserLEFPropertyDefinitions = new ParserLEFPropertyDefinitions();

    private class ParserLEFPropertyDefinitions implements ParserLEFDEFStatement {
        public boolean perform() throws MalformedLEFDEFException {
            propertyDescriptors = new HashMap<>();
            while (!accept(LEFDEFSyntax.KW_END)) {
                eLEFPropertyDefinition();
            }
            expect(LEFDEFSyntax.KW_PROPERTYDEFINITIONS);
            return true;
        }

        private boolean eLEFPropertyDefinition() throws MalformedLEFDEFException {
            String objectType = read();
            String propName = read();
            String propType = read();
            PropertyType pt = PropertyType.fromDefKeyword(propType);
            if (pt == null) {
                throw new MalformedLEFDEFException(fmtErrMsg("Unsupported property type: " + propType));
            }

            double min = Double.NaN, max = Double.NaN;
            if (accept(LEFDEFSyntax.KW_RANGE)) {
                min = Double.valueOf(read());
                max = Double.valueOf(read());
            }
            DefPropertyDescriptor pd = new DefPropertyDescriptor(objectType, propName, pt, min, max);
            propertyDescriptors.put(new APair<String, String>(objectType, propName), pd);
            if (accept(';')) {
                return true;
            }
            PropertyValue propertyValue = null;
            {
                String val = read();
                if (!val.isEmpty()) {
                    propertyValue = new PropertyValue(pd, val);
                }
            }
            expect(';');
            return true;
        }
    }

    private boolean eManufacturingGrid() throws MalformedLEFDEFException {
        //MANUFACTURINGGRID 0.005 ;
        double resolution = eDouble();    // 0.005

        long r = (long) (resolution * mDefDbuPerDefUnit * com.velvevik.acl.db.std.Design.getInternalPerMicron(mDb));
        com.velvevik.acl.geom.AGrid g = new com.velvevik.acl.geom.AGrid();
        g.setDelta(r, r);
        g.setOrigin(0L, 0L);

        NamedGrid ng = NamedGrid.get(mSubstrate, "Manufacturing Grid");
        if (ng == null) {
            NamedGrid.create(mSubstrate, "Manufacturing Grid", g);
        } else {
            ng.setGrid(g);
        }

        expect(';');

        return true;
    }

    private void eDEFUnits() throws MalformedLEFDEFException {
        //UNITS DISTANCE MICRONS 2000 ;
        expect(LEFDEFSyntax.KW_DISTANCE);
        expect(LEFDEFSyntax.KW_MICRONS);
        mDefDbuPerDefUnit = eDouble();    // 2000
        if (!mIsLef && mDefUnitName == null) {
            mDefUnitName = "MICRONS";
        }

        assert !mIsLef : "Only for DEF";
        updateDEFUnitsToTopDevice(mDefUnitName, mDefDbuPerDefUnit);

        expect(';');
    }

    private void updateDEFUnitsToTopDevice(String defUnitName, double dbuPerDefUnit) {
        DeviceTemplate t = mCurrentDie.getTemplate();
        t.setValue("sourceUnitName", defUnitName);
        t.setValue("sourceUnitDbuPer", dbuPerDefUnit);
    }

    private Device getOrCreateTopDevice() {
        // Reuse the parent's child named after the design if it is on this substrate; otherwise create a new top device.
        DeviceTemplate parent = mDefReadParent != null ? mDefReadParent : mCurrentDesign;
        Device d = parent != null ? parent.getChild(mDesignName) : null;
        if (d == null || d.getSubstrate() != mSubstrate) {
            d = createTopDevice(null);
        }
        return d;
    }

    private DeviceTemplate mTopDeviceTemplate = null;
    private long mLastX, mLastY;

    private Device createTopDevice(com.velvevik.acl.geom.ARect r) {
        String templateName = mDefReadTemplateName == null ? mDesignName : mDefReadTemplateName;
        DeviceTemplate t = DeviceTemplate.getDeviceTemplate(mSubstrate, templateName);
        if (t != null) {
            vError("A DeviceTemplate named '%s' already exists in the design. The DEF read is being aborted.", templateName);
            return null;
        }
        t = DeviceTemplate.create(mSubstrate, templateName, false);
        mTopDeviceTemplate = t;
        mUnscaledDeviceTemplates.add(t);
        this.getContext().mCreatedDeviceTemplates.add(t);
        if (r != null) {
            t.setBounds(r);
        }
        DeviceTemplate parent = mDefReadParent != null ? mDefReadParent : mCurrentDesign;
        mDesignName = Device.getUniqueName(parent, mDesignName);
        Device device = Device.create(mDesignName,t, parent);
        t.setType(DeviceTemplate.Type.DIE);
        t.setSourceType(DeviceTemplate.SourceType.LEFDEF);
        t.setSourceFile(mFileName);
        t.setSourceFileModifiedTime(getFile().lastModified());
        if (mFileMD5.isPresent()) {
            t.setValue(FLDNAME_MD5, mFileMD5.get());
        }

        // The top device is placed at the origin.
        device.setLoc(new APoint2D(0L, 0L));
        return device;
    }

    private void eDieArea() throws MalformedLEFDEFException {
        //DIEAREA ( 150 200 ) ( 1200 1500 ) ;
        APoint2D ll = eDEFPoint();    // left-lower
        APoint2D ur = eDEFPoint();    // upper-right

        com.velvevik.acl.geom.ARect r = com.velvevik.acl.geom.ARect.create(ll, ur);
        mDieLL.setLoc(r.getLL());
        mCurrentDie.getTemplate().setBounds(r);

        expect(';');
    }

    private APoint2D ePoint() {
        //(150 200)
        // Continue to use any values that were actually specified: allow * to indicate the previous value.
        long x = accept('*') ? mLastX : eLong();    // 150
        long y = accept('*') ? mLastY : eLong();    // 200
        // Remember these for the next point.
        mLastX = x;
        mLastY = y;
        return new APoint2D(toDB(x), toDB(y));
    }

    private static class RoutingPoint3 implements RoutingPoint {
        final String viaName;
        String orient = "N";
        String viaMaskNum = "";
        long numX = 0;
        long numY = 0;
        long stepX = 0;
        long stepY = 0;

        RoutingPoint3(String v) {
            viaName = v;
        }

        void setOrient(String v) {
            orient = v;
        }

        void setViaMaskNum(String v) {
            viaMaskNum = v;
        }

        @Override
        public String getViaName() {
            return viaName;
        }

        @Override
        public String getOrient() {
            return orient;
        }

        @Override
        public String getViaMaskNum() {
            return viaMaskNum;
        }

        @Override
        public long getNumX() {
            return numX;
        }

        @Override
        public long getNumY() {
            return numY;
        }

        @Override
        public long getStepX() {
            return stepX;
        }

        @Override
        public long getStepY() {
            return stepY;
        }

        @Override
        public String toString() {
            return String.format( "[VIA '%s' '%s', %d, %d, %d, %s]", viaName, orient, numX, numY, stepX, stepY );
        }
    }

    private APoint2D eDEFPoint() throws MalformedLEFDEFException {
        expect('(');
        APoint2D pt = ePoint();
        expect(')');
        return pt;
    }

    private List<APoint2D> aDEFPoints() throws MalformedLEFDEFException {
        List<APoint2D> pts = new LinkedList<>();
        while (accept('(')) {
            APoint2D pt = ePoint();
            pts.add(pt);
            expect(')');
        }
        return pts;
    }

  /* ********************** BEGINNING OF PUBLIC SECTION *********************** */


  /* ********************** BEGINNING OF PRIVATE SECTION *********************** */

  private class ParserBlockages implements ParserLEFDEFStatement {

    int blockagesCreated = 0;
    Obstacle mObstacle = null;

    Map<String, Dispatch> dispatchLayer = Map.ofEntries(entry("SLOTS", this::eSlots), //
      entry("FILLS", this::eFills), //
      entry("PUSHDOWN", this::ePushdown), //
      entry("EXCEPTPGNET", this::eExceptPGNet), //
      entry("COMPONENT", this::eComponent), //
      entry("SPACING", this::eSpacing), //
      entry("DESIGNRULEWIDTH", this::eDesignRuleWidth), //
      entry("MASKNUM", this::eMaskNum), //
      entry("RECT", this::eRect), //
      entry("POLYGON", this::ePolygon), //
      entry(";", this::doneSubstatement));

    Map<String, Dispatch> dispatchPlacement = Map.ofEntries(entry("SOFT", this::eSoft), //
      entry("PARTIAL", this::ePartial), //
      entry("PUSHDOWN", this::ePushdown), //
      entry("COMPONENT", this::eComponent), //
      entry("RECT", this::eRect), //
      entry(";", this::doneSubstatement));

    Layer mLayer;

    ParserBlockages() {
    }

    // *************************************

    private PARSING_CONTROL eSlots() {
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eFills() {
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL ePushdown() {
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eExceptPGNet() {
      // Ignoring this. These are connections
      // showing how to connect to power/ground.
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eComponent() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eSpacing() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eDesignRuleWidth() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eMaskNum() {
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL eRect() throws MalformedLEFDEFException {
      APoint2D ll = eDEFPoint();
      APoint2D ur = eDEFPoint();
      ARect r = ARect.create(ll, ur);
      addLayerShapeToBlockage(mDb, mObstacle, mLayer, r);
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException {
      APolygon poly = eDEFPolygon();
      addLayerShapeToBlockage(mDb, mObstacle, mLayer, poly);
      return (PARSING_CONTROL.MORE);
    }

    // Now for the Placement:

    private PARSING_CONTROL eSoft() {
      // Ignored.
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL ePartial() {
      // Skips the value that follows.
      read();
      return (PARSING_CONTROL.MORE);
    }

    private PARSING_CONTROL doneSubstatement() {
      // This would be ";" by itself
      return (PARSING_CONTROL.DONE);
    }

    private void parserObjectLevel(Map<String, Dispatch> dispatch) throws MalformedLEFDEFException {
      PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;

      // This is for levels that start with "- " and end with ";"
      while (parsingLevel == PARSING_CONTROL.MORE) {
        parsingLevel = parserAttributeLevel(dispatch);
      }
    }

    private PARSING_CONTROL parserAttributeLevel(Map<String, Dispatch> dispatch) throws MalformedLEFDEFException {
      accept('+');
      String keyword = read();
      Dispatch r = dispatch.get(keyword.toUpperCase());
      if (r == null) {
        throw new MalformedLEFDEFException(fmtErrMsg("No handling of " + keyword + " in BLOCKAGES"));
      }
      return (r.run());
    }

    private Obstacle createRoutingBlockage() {
      Obstacle obs = Obstacle.create(mDb, Obstacle.ObstacleType.DefBlockageLayer, mCurrentDie.getTemplate());
      if (obs == null) {
        return (null);
      }
      obs.setId(mCurLine + 1L);
      return (obs);
    }

    private Obstacle createPlacementBlockage() {
      Obstacle obs = Obstacle.create(mDb, Obstacle.ObstacleType.DefBlockagePlacement, mCurrentDie.getTemplate());
      if (obs == null) {
        return (null);
      }
      obs.setId(mCurLine + 1L);
      return (obs);
    }

    // *************************************

    @Override
    public boolean perform() throws MalformedLEFDEFException {

      long numBlockages;
      try {
        numBlockages = eLong();
      } catch (NumberFormatException e) {
        String err = fmtErrMsg("Failed to find numBlockages", "BLOCKAGES numBlockages ;");
        throw new MalformedLEFDEFException(err);
      }
      expect(';');
      blockagesCreated = 0;

      while (true) {
        if (accept(LEFDEFSyntax.KW_END)) {
          expect(LEFDEFSyntax.KW_BLOCKAGES);
          if (blockagesCreated != numBlockages) {
            vWarn("[BLOCKAGES] Read in %d blockages where there should be %d.", blockagesCreated, numBlockages);
          } else {
            vInfo("[BLOCKAGES] Read in %d blockages.", numBlockages);
          }
          return (true);
        }

        expect('-');

        if (accept(LEFDEFSyntax.KW_LAYER)) {
          String layerName = read();
          mLayer = getLayer(layerName);
          mObstacle = createRoutingBlockage();
          if (mObstacle == null) {
            throw new IllegalArgumentException(fmtErrMsg("Failed to create obstacle for DEF BLOCKAGE."));
          }
          ++blockagesCreated;
          parserObjectLevel(dispatchLayer);
        } else if (accept(LEFDEFSyntax.KW_PLACEMENT)) {
          // A placement blockage has no layer of its own.
          mLayer = null;
          mObstacle = createPlacementBlockage();
          if (mObstacle == null) {
            throw new IllegalArgumentException(fmtErrMsg("Failed to create obstacle for DEF BLOCKAGE."));
          }
          ++blockagesCreated;
          parserObjectLevel(dispatchPlacement);
        } else {
          throw new MalformedLEFDEFException(fmtErrMsg("No handling of " + read()));
        }
      }
    }

    private void addLayerShapeToBlockage(Db db, Obstacle o, Layer l, AGeom geom) {
      if (l == null) {
        addShapeForAllLayers(db, o, geom);
      } else {
        o.addLayerShape(db, l, geom);
      }
    }

    private void addShapeForAllLayers(Db db, Obstacle o, AGeom geom) {

      try {
        mSubstrate.getLayers().stream().forEach(l -> o.addLayerShape(db, l, geom));
      } catch (Exception e) {
        vError("Failed to add shape:%s to all layers of substrate: %s. Exception:%s", geom, mSubstrate, e);
      }

    }

  }

  private Substrate getSubstrate(String templateName) {
    if (mSubstrate == null) {
      for (Substrate s : mDb.getObjects(Substrate.class)) {
        DeviceTemplate aT = DeviceTemplate.getDeviceTemplate(s, templateName);
        if (aT != null) {
          if (mSubstrate != null) {
            vError("A Substrate was not specified and '%s' is present in multiple substrates", templateName);
            break;
          } else {
            mSubstrate = s;
          }
        }
      }
    }
    return (mSubstrate);
  }

  /***
   * True when no macro filter is set or the template name matches it.
   */
  private boolean shouldInclude(String templateName) {
    if ((mJustMacroPattern == null) || mJustMacroPattern.matcher(templateName).matches()) {
      return (true);
    } else {
      return (false);
    }
  }

  private void dbgListAllTemplates() {
    List<DeviceTemplate> l = mDb.getObjects(DeviceTemplate.class).stream().collect(Collectors.toList());
    ALog.flogInfo("---List %d Templates", l.size());
    l.stream().forEach(t -> ALog.flogInfo("Template:'%s'", t.getName()));
  }

  @FunctionalInterface
  interface VoidFunction {
    void run() throws MalformedLEFDEFException;
  }

    private class ParserComponents implements ParserLEFDEFStatement
    {

        String section = "COMPONENTS";
        private Device mCurrentDevice;
        long devicesCreated = 0;

        Map<String, Dispatch> dispatch = Map.ofEntries(
            Map.entry("EEQMASTER", (Dispatch) this::eEEQMaster),
            Map.entry("SOURCE", (Dispatch) this::eSource),
            Map.entry("FIXED", (Dispatch) this::eFixed),
            Map.entry("COVER", (Dispatch) this::eCover),
            Map.entry("PLACED", (Dispatch) this::ePlaced),
            Map.entry("UNPLACED", (Dispatch) this::eUnplaced),
            Map.entry("MASKSHIFT", (Dispatch) this::eMaskShift),
            Map.entry("HALO", (Dispatch) this::eHalo),
            Map.entry("ROUTEHALO", (Dispatch) this::eRouteHalo),
            Map.entry("WEIGHT", (Dispatch) this::eWeight),
            Map.entry("REGION", (Dispatch) this::eRegion),
            Map.entry("PROPERTY", (Dispatch) this::eProperty),
            Map.entry(";", (Dispatch) this::eDone));

        private PARSING_CONTROL eEEQMaster()
        {
            /**
             * [+ EEQMASTER masterName]
             */
            // +EEQMASTER
            read(); // master name
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eSource() throws MalformedLEFDEFException
        {
            /**
             * [+ SOURCE (USER | DIST | NETLIST | TIMING)]
             */
            // +SOURCE
            String source = read();
            if (source.isEmpty())
            {
                throw new MalformedLEFDEFException("Expect source after 'SOURCE', when parsing COMPONENTS section, near line %d.", mCurLine);
            }
            if (mCurrentDevice != null)
                mCurrentDevice.setValue("DEF.SOURCE", source);
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eFixed() throws MalformedLEFDEFException
        {
            mPlacementHandled = true;
            /**
             * [FIXED location (orient)]
             */
            // FIXED
            APoint2D p = eDEFPoint();
            String orient = read();
            if (orient.isEmpty())
            {
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to read orient in parsing FIXED"));
            }
            mCurrentDevice.setIsPlaced(true);
            mCurrentDevice.setIsFixed(true);
            setDeviceOrientation(mCurrentDevice, orient);

            putDevLLAt(mCurrentDevice, p); // set ll
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eCover() throws MalformedLEFDEFException
        {
            mPlacementHandled = true;
            /**
             * [COVER location (orient)]
             */
            // COVER
            APoint2D p = eDEFPoint();
            String orient = read();
            if (orient.isEmpty())
            {
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to read orient in parsing COVER"));
            }
            mCurrentDevice.setIsPlaced(true);
            mCurrentDevice.setIsFixed(true);
            setDeviceOrientation(mCurrentDevice, orient);

            putDevLLAt(mCurrentDevice, p); // set ll
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL ePlaced() throws MalformedLEFDEFException
        {
            mPlacementHandled = true;
            /**
             * [PLACED location (orient)]
             */
            // +PLACED
            APoint2D p = eDEFPoint();
            String orient = read();
            if (orient.isEmpty())
            {
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to read orient in parsing PLACED"));
            }

            mCurrentDevice.setIsPlaced(true);
            mCurrentDevice.setIsFixed(false);
            setDeviceOrientation(mCurrentDevice, orient);

            putDevLLAt(mCurrentDevice, p); // set ll
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eUnplaced()
        {
            mPlacementHandled = true;
            /**
             * [UNPLACED]
             */
            // +UNPLACED
            mCurrentDevice.setIsPlaced(false);
            mCurrentDevice.setIsFixed(false);

            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eMaskShift()
        {
            /**
             * [+ MASKSHIFT shiftBitStr]
             */
            read(); // shiftBitStr
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eHalo() throws MalformedLEFDEFException
        {
            /**
             * [HALO left bottom right top [SOFT] | SOFT]
             */
            next('+', ';');
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eRouteHalo() throws MalformedLEFDEFException
        {
            /**
             * [ROUTEHALO haloDist minLayer maxLayer]
             */
            next('+', ';');
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eWeight()
        {
            /**
             * [+ WEIGHT weight]
             */
            read(); // weight
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eRegion()
        {
            /**
             * [+ REGION regionName ]
             */
            read(); // regionName
            return PARSING_CONTROL.MORE;
        }

        Set<PropertyValue> properties = new HashSet<PropertyValue>();

        private PARSING_CONTROL eProperty()
        {
            /**
             * [+ PROPERTY { propName propValue } ...]
             */
            Set<PropertyValue> pvs = parseDEFProperty("COMPONENT");
            properties.addAll(pvs);

            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eDone()
        {
            return PARSING_CONTROL.DONE;
        }

        /* ----------------------------------- */
        boolean mPlacementHandled;

        private void afterThisComponentStatement()
        {
            TokenInfo ti;
            do
            {
                // We read forward until that end of this statement;
                // Some statements are like
                // -comp1 ...
                // ;;;
                // or like
                // -comp1 ( XX YY) ...
                // ;;
                // But rest of this section should be skipped
                // until the next control sequence: "-" or "END COMPONENTS"
                after(';'); // skip until we get a ';'.
                ti = peek();
            }
            while (!(ti.accept('-') || ti.accept(LEFDEFSyntax.KW_END)));

        }

        private void parserObjectLevel() throws MalformedLEFDEFException
        {
            PARSING_CONTROL parsingLevel;

            mPlacementHandled = false;
            // -
            if (!parseCompName())
            {
                afterThisComponentStatement();
                return;
            }
            parsingLevel = PARSING_CONTROL.MORE; // Set to MORE; as we entered this branch of parsing

            // +
            while (parsingLevel == PARSING_CONTROL.MORE)
            { // can get out of the loop if we reach a ; or a unhandled statement
                parsingLevel = parseAttributeLevel();
            }

            postObject();
        }

        private void postObject()
        {
            applyDeferredAttributes(mCurrentDevice);

            if (!mPlacementHandled)
            {
                mCurrentDevice.setIsPlaced(false);
                mCurrentDevice.setIsFixed(false);
            }
        }

        private void applyDeferredAttributes(Device d)
        {
            for (PropertyValue pv : properties)
            {
                String noQuotesValue = removeQuotes(pv.value);
                d.setValue("DEF." + pv.desc.name, noQuotesValue);
                if ("BUMP_TO_PIN".equals(pv.desc.name))
                {
                    mBumpToPins.put(d, noQuotesValue);
                }
            }
        }

        /**
         * <pre>
         * <b>COMPONENTS section syntax:</b>
         * [COMPONENTS numComps ;
         *   { - compName modelName
         *     {
         *       [+ { SOURCE (USER | DIST | NETLIST | TIMING)
         *          | FIXED location (orient)
         *          | COVER location (orient)
         *          | PLACED location (orient)
         *          | UNPLACED
         *          | MASKSHIFT shiftBitStr
         *          | HALO left bottom right top [SOFT]
         *          | HALO SOFT
         *          | ROUTEHALO haloDist minLayer maxLayer
         *          | WEIGHT weight
         *          | REGION regionName
         *          | EEQMASTER masterName
         *          | PROPERTY  { propName propValue } ...
         *         } ] ...
         *       ; }
         *     } ...
         *   END COMPONENTS ]
         * </pre>
         * <b>Example</b>
         *
         * <pre>
         * COMPONENTS 2 ;
         *   - ADC2 ADC 
         *     + FIXED ( 505400 816400 ) N ;
         *   - blank01 SMD_BLANK_126S_ABR1 
         *     + FIXED ( 245000 202000 ) N ;
         * END COMPONENTS
         * </pre>
         */
        private boolean performWithCache() throws MalformedLEFDEFException
        {
            if (mCurrentDie == null)
                throw new MalformedLEFDEFException("There is no DIEAREA defined. Exiting Read.");

            section = "[COMPONENTS]";

            int numDevices;
            try
            {
                numDevices = eInt();
                if (numDevices <= 0)
                {
                    throw new MalformedLEFDEFException(String.format("%s Error! A larger than 0 number is expected, but got %d. Near line %d.",
                        section, numDevices, mCurLine));
                }
            }
            catch (NumberFormatException e)
            {
                String err = fmtErrMsg(String.format("%s Error! A number is expected after 'COMPONENTS', but not found.",
                    section));
                throw new MalformedLEFDEFException(err);
            }

            expect(';');

            openCache(numDevices);
            mBumpToPins = new HashMap<Device, String>(getNoRehashInitialCapacity(numDevices));

            while (accept('-'))
            {
                parserObjectLevel();
            }

            // END COMPONENTS
            if (accept(LEFDEFSyntax.KW_END))
            {
                expect(LEFDEFSyntax.KW_COMPONENTS);
                if (devicesCreated != numDevices)
                {
                    vInfo("%s: Read in %d components when there should be %d.", section, devicesCreated, numDevices);
                }
                else
                {
                    vInfo("%s: Read in %d components.", section, numDevices);
                }
                return true;
            }
            else
            {
                throw new MalformedLEFDEFException(fmtErrMsg(read(), "Unhandled DEF keyword"));
            }
        }


        /* ----------------------------------- */
        private DeviceTemplate getDeviceTemplate(Substrate s, String templateName)
        {
            if (mTemplateMap.containsKey(templateName))
            {
                return mTemplateMap.get(templateName);
            }
            else
            {
                DeviceTemplate t = DeviceTemplate.getDeviceTemplate(s, templateName);
                mTemplateMap.put(templateName, t);
                return t;
            }
        }

        private void openCache(int numDevices)
        {
            mTemplateMap = new HashMap<String, DeviceTemplate>(getNoRehashInitialCapacity(numDevices));
        }

        private void closeCache()
        {
            mTemplateMap = null;// release the Map
        }

        private Map<String, DeviceTemplate> mTemplateMap;

        /* ----------------------------------- */

        @Override
        public boolean perform() throws MalformedLEFDEFException
        {
            boolean r = false;
            try
            {
                r = performWithCache();
            }
            finally
            {
                closeCache();
            }
            return r;
        }

        private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException
        {
            accept('+');
            String keyword = read();

            Dispatch r = dispatch.get(keyword.toUpperCase());
            if (r == null)
                throw new MalformedLEFDEFException(fmtErrMsg(section + " Error! No Handling of " + keyword + ". Skipped."));

            return r.run();
        }

        /* ----------------------------- */

        private boolean parseCompName() throws MalformedLEFDEFException
        {
            final String devName;
            final String compName;

            // Read comp-name, model-name
            mCurrentDevice = null;
            properties = new HashSet<PropertyValue>();

            // ----------
            // COMPONENT_NAME
            compName = read();
            if (compName.isEmpty())
            {
                throw new MalformedLEFDEFException(
                    "%s Error! Failed to get compName. Near line %d.", section, mCurLine);
            }
            devName = getUniqueDeviceName(compName);

            // ----------
            // MODEL_NAME
            final String templateName = read();
            if (templateName.isEmpty())
            {
                throw new MalformedLEFDEFException(
                    "%s Error! Failed to get modelName. Near line %d.", section, mCurLine);
            }

            // ----------
            DeviceTemplate t = null;

            if (shouldInclude(templateName))
            {

                t = null;
                // check the device substrate.
                getSubstrate(templateName);
                t = getDeviceTemplate(mSubstrate, templateName);
                if (t == mTopDeviceTemplate)
                {
                    throw new MalformedLEFDEFException(fmtErrMsg(String.format("'%s' can not be used for component '%s' as it's the same as design name"
                        + " which is not allowed", templateName, compName)));
                }

                if (t != null)
                { // if the template found,
                    if (!shouldSkip(t))
                    {
                        // first device created and there is no die active substrate, get the first part active substrate as die active substrate
                        if (!mDoneOneDevice)
                        {
                            mSubstrate = t.getSubstrate();
                            DeviceTemplate dieTemplate = mCurrentDie.getTemplate();
                            dieTemplate.setSubstrate(mSubstrate);
                            updateSubstrateNameIfNeeded(dieTemplate);
                            mDoneOneDevice = true;
                        }

                        mCurrentDevice = Device.create(devName, t, mCurrentDie.getTemplate());
                        devicesCreated++;
                    }
                    else
                        vDetails("Skip component '%s' of type '%s'.", compName, t.getType());

                }
                else
                {
                    vError("No macro '%s' for component '%s'.", templateName, devName);
                }
            }

            return mCurrentDevice != null;
        }

        private boolean shouldSkip(DeviceTemplate t)
        {
            Type type = t.getType();
            return (!mReadBlocks && (type == Type.BLOCK || type == Type.HARDMACRO || type == Type.SOFTMACRO))
                || (!mReadCores && type == Type.CORE)
                || (!mReadCovers && (type == Type.COVER || type == Type.BUMP && mReadCovers))
                || (!mReadEndCaps && type == Type.ENDCAP)
                || (!mReadRings && type == Type.RING);
        }

        /**
         * COMPONENT_PROPERTY | PIN_PROPERTY... | SPECIALNET_PROPERTY...
         * <pre>
         * <b>Syntax.</b>
         * {propName propValue} ...
         * </pre>
         */
        private Set<PropertyValue> parseDEFProperty(final String objType)
        {
            Set<PropertyValue> pvs = new HashSet<PropertyValue>();
            TokenInfo ti;

            do
            {
                // propName propValue
                String name = read();
                String val = read();

                PropertyValue pv = new PropertyValue(getPropDefn(objType, name), val);
                pvs.add(pv);

                ti = peek();
            }
            while (!ti.accept('+') && !ti.accept(';'));

            return pvs;
        }

        private boolean setDeviceOrientation(Device device, String orient)
        {
            try
            {
                APair<Long, Boolean> rotateAndMirror = LEFDEFOrient.ORIENT.getRotateMirror(orient);
                device.setRotate(rotateAndMirror.first);
                device.setMirror(rotateAndMirror.second);
                return true;
            }
            catch (Exception e)
            {
                vError("Failed setDeviceOrientation for '%s' with orient '%s'", device, orient);
            }
            return false;
        }

    }

    private void updateSubstrateNameIfNeeded(DeviceTemplate refTemplate) {
        if(mSubstrate == null)
        {
            return;
        }
        if(mSubstrate.getName().startsWith("LEF_Substrate")) 
        {
            String newName = refTemplate.getName() + "_Substrate";
            if(Substrate.getSubstrate(mSubstrate.getDb(), newName) != null)
            {
                newName = Substrate.getUniqueName(mDb, newName);
            }
            mSubstrate.setName(newName);
        }
    }

    private ParserLayer parserLayer = new ParserLayer();


    long mSpacing;

    private class ParserLayer implements ParserLEFDEFStatement {
        Layer l = null;

        @Override
        public boolean perform() throws MalformedLEFDEFException {
            String layerName = read();
            if (layerName.isEmpty()) {
                return false;
            } else {
                this.l = getLayer(layerName);
                if (!mOrderedLayerList.contains(l)) {
                    mOrderedLayerList.add(l);
                }
            }

            Set<PropertyValue> properties = new HashSet<>();
            String layerType = "";
            while (!accept(LEFDEFSyntax.KW_END)) {
                boolean unknown = true;

                if (accept(LEFDEFSyntax.KW_WIDTH)) {
                    long width = eLayerWidth();
                    expect(';');
                    l.setWidth(width);
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_SPACING)) {
                    if (layerType.equals("CUT")) {
                        eLEFCutLayerSpacing();
                    } else if (layerType.equals("IMPLANT")) {
                        eLEFImplantLayerSpacing();
                    } else if (layerType.equals("ROUTING")) {
                        eLEFRoutingLayerSpacing();
                    } else {
                        eLEFUnknownLayerSpacing();
                    }
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_SPACINGTABLE)) {
                    // The spacing table is skipped.
                    after(';');
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
                    if (accept(LEFDEFSyntax.KW_RPERSQ)) {
                        double r = eDouble();
                        expect(';');
                        l.setResistance(r);
                    } else {
                        after(';');
                    }
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_CAPACITANCE)) {
                    if (accept(LEFDEFSyntax.KW_CPERSQDIST)) {
                        double c = eDouble();
                        expect(';');
                        l.setCapacitance(c);
                    } else {
                        after(';');
                    }
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_WIREEXTENSION)) {
                    eWireExtension();
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_TYPE)) {
                    layerType = read();
                    expect(';');
                    l.setType(getLayerTypeFrom(layerType.toUpperCase()));
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_DIRECTION)) {
                    String direction = read();
                    expect(';');
                    l.setValue("direction", direction);
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_PITCH)) {
                    ePitch();
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_PROPERTY)) {
                    PropertyValue prop = parseProperty("LAYER");
                    properties.add(prop);
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_ENCLOSURE)) {
                    eLEFEnclosure();
                    unknown = false;
                }

                if (accept(LEFDEFSyntax.KW_ACCURRENTDENSITY)) {
                    eLEFAccurrentDensity();
                    unknown = false;
                }

                if (unknown) {
                    after(';');
                }
            }

            expect(layerName);
            if (!properties.isEmpty()) {
                l.setValue("LEFDEF.PROPERTY", toLEFDEFString(properties));
            }

            return true;
        }

        private boolean eLEFEnclosure() throws MalformedLEFDEFException {
            if (accept(LEFDEFSyntax.KW_ABOVE) || accept(LEFDEFSyntax.KW_BELOW)) {
                //nothing
            }
            read();  //OverhangA
            read();  //OverhangB
            if (accept(LEFDEFSyntax.KW_WIDTH)) {
                read(); //Width
                if (accept(LEFDEFSyntax.KW_EXCEPTEXTRACUT)) {
                    read(); //CutWithin
                }
            } else if (accept(LEFDEFSyntax.KW_LENGTH)) {
                read();  //MinLength
            }
            expect(';');
            
            return true;
        }

        private boolean eLEFAccurrentDensity() throws MalformedLEFDEFException {
            read();
            if (accept(LEFDEFSyntax.KW_FREQUENCY)) {
                after(';');
                if (accept(LEFDEFSyntax.KW_WIDTH)) {
                    after(';');
                } else if (accept(LEFDEFSyntax.KW_CUTAREA)) {
                    after(';');
                }
                
                expect(LEFDEFSyntax.KW_TABLEENTRIES);
                after(';');
                
            } else {
                read();
                expect(';');
            }
            
            return true;
        }

        private void eWireExtension() throws MalformedLEFDEFException {
            long ext = toDB(eDouble());
            expect(';');
            if (ext == 0) {
                Constraint.setConstraint(l, Constraint.WIRE_EXTENSION_MODEL, Constraint.WireExtensionModel.ZERO.name());
            } else {
                Constraint.setConstraint(l, Constraint.WIRE_EXTENSION_MODEL, Constraint.WireExtensionModel.SPECIAL.name());
                Constraint.setConstraint(l, Constraint.WIRE_EXTENSION_LEN, Long.toString(ext));
            }
        }

        private void ePitch() throws MalformedLEFDEFException {
            double dist1 = eDouble();
            l.setValue("pitch1", dist1);

            if (peek().accept(';')) {
                expect(';');
            } else {
                double dist2 = eDouble();
                l.setValue("pitch2", dist2);
            }
        }

        /* Get Layer Type From Def Keyword. */
        private Layer.LayerType getLayerTypeFrom(String defKeyword) {
            if (defKeyword.equals("ROUTING")) {
                return Layer.LayerType.Route;
            } else if (defKeyword.equals("CUT")) {
                return Layer.LayerType.Cut;
            } else if (defKeyword.equals("OVERLAP")) {
                return Layer.LayerType.Overlap;
            } else if (defKeyword.equals("MASTERSLICE")) {
                return Layer.LayerType.MasterSlice;
            } else if (defKeyword.equals("IMPLANT")) {
                return Layer.LayerType.Implant;
            } else {
                vDebug("Unsupport layer type from '%s' in LEF", defKeyword);
                return Layer.LayerType.Unknown;
            }
        }

        /** SPACING 
         * Identifies that the implant layer spacing rules follow. This can be used to define the
         * spacing between layers that are of the same LAYER TYPE but are from a different implant,
         * for example p-select and n-select.
         *
         * Syntax
         * { SPACING spacing LAYER layerName1 } ;
         */
        private boolean eLEFImplantLayerSpacing() throws MalformedLEFDEFException  {
            mSpacing = eLayerSpacing();
            if (accept(LEFDEFSyntax.KW_LAYER)) {
                read();  //ImplantSecondName, ident
            }
            expect(';');

            return true;
        }

        /** Begins the routing layer spacing rules. Spacing is the minimum spacing allowed between
         * any two routes or pins on the same layer.
         * 
         * Semantics 
         *  spacing: Specifies the minimum spacing, in microns, between any two routes or
         *  pins on the same layer. 
         *
         * Syntax
         *  SPACING spacing
         *    [ RANGE minWidth maxWidth 
         *        [ USELENGTHTHRESHOLD
         *        | INFLUENCE value [RANGE stubMinWidth stubMaxWidth ]
         *        | RANGE minWidth maxWidth ]
         *    | LENGTHTHRESHOLD value [RANGE minWidth maxWidth]
         *    | ENDOFLINE eolWidth WITHIN eolWithin [PARALLELEDGE parSpace WITHIN parWithin [TWOEDGES]]
         *    | SAMENET [PGONLY]
         *    | NOTCHLENGTH minNotchLength
         *    | ENDOFNOTCHWIDTH endOfNotchWidth NOTCHSPACING minNotchSpacing NOTCHLENGTH minNotchLength ]
         *  ;
       */
        private boolean eLEFRoutingLayerSpacing() throws MalformedLEFDEFException {
            mSpacing = eLayerSpacing();
            if (accept(LEFDEFSyntax.KW_RANGE)) {
                eLEFRange();
                if (!accept(LEFDEFSyntax.KW_USELENGTHTHRESHOLD)) {
                    if (accept(LEFDEFSyntax.KW_INFLUENCE)) {
                        eLayerInfluence();
                    } else if (accept(LEFDEFSyntax.KW_RANGE)) {
                        eLEFRange();
                    }
                }
            } else if (accept(LEFDEFSyntax.KW_LENGTHTHRESHOLD)) {
                eLayerLengthThreshold();
            } else if (accept(LEFDEFSyntax.KW_ENDOFLINE)) {
                eLayerEndOfLine();
                if (accept(LEFDEFSyntax.KW_PARALLELEDGE)) {
                    eLayerParallelEdge(); 
                }
            } else if (accept(LEFDEFSyntax.KW_SAMENET)) {
                accept(LEFDEFSyntax.KW_PGONLY);
            } else if (accept(LEFDEFSyntax.KW_NOTCHLENGTH)) {
                eNotchLength();
            } else if (accept(LEFDEFSyntax.KW_ENDOFNOTCHWIDTH)) {
                eLayerEndOfNotchWidth();
            }
            expect(';');
            return true;
        }

        /** SPACING 
         * Begins the spacing rules of a layer whose type is not known. Spacing is the minimum
         * spacing allowed between any two routes or pins on the same layer.
         * Everything after the recognized options is skipped up to the ';'.
         *
         * Syntax
         * SPACING spacing
         *   [CENTERTOCENTER]
         *   [SAMENET [PGONLY]]
         *   [ LAYER layerName [STACK]
         *   | ADJACENTCUTS { 2 | 3 | 4 } WITHIN cutWithin [EXCEPTSAMEPGNET]
         *   | PARALLELOVERLAP
         *   | AREA cutArea ]
         * ...
         * ;
       */ 
        private boolean eLEFUnknownLayerSpacing() throws MalformedLEFDEFException {
            mSpacing = eLayerWidth();
            accept(LEFDEFSyntax.KW_CENTERTOCENTER);
            if (accept(LEFDEFSyntax.KW_SAMENET)) {
                accept(LEFDEFSyntax.KW_PGONLY);
            }

            if (accept(LEFDEFSyntax.KW_LAYER)) {
                read();  //SecondLayerName, ident
                accept(LEFDEFSyntax.KW_STACK);
            } else if (accept(LEFDEFSyntax.KW_ADJACENTCUTS)) {
                eLayerAdjacentCuts();
            } else if (accept(LEFDEFSyntax.KW_PARALLELOVERLAP)) {
                //nothing
            } else if (accept(LEFDEFSyntax.KW_AREA)) {
                eLayerArea();
            }

            after(';');
            return true;
        }
        
        /** SPACING
         * Begins the cut layer spacing rules. Spacing is the minimum spacing allowed between any two
         * routes or pins on the same layer.
         *
         * Semantics
         *  spacing: Specifies the minimum spacing, in microns, between any two routes
         *    or pins on the same layer.
         *  layerName: Specifies the name of the layer to be used, as defined in the
         *    LAYER statement.
         *  cutArea: Specifies the area of the cut to be excluded when defining a
         *    spacing rule between a cut and a pin. 
         *
         * Syntax
         *  SPACING spacing
         *     [CENTERTOCENTER]
         *     [SAMENET]
         *     [ LAYER layerName [STACK]
         *     | ADJACENTCUTS { 2 | 3 | 4 } WITHIN cutWithin [EXCEPTSAMEPGNET]
         *     | PARALLELOVERLAP
         *     | AREA cutArea
         *     | RANGE minWidth maxWidth [USELENGTHTHRESHOLD
         *         | INFLUENCE value [RANGE stubMinWidth stubMaxWidth]
         *         | RANGE minWidth maxWidth ]
         *     | LENGTHTHRESHOLD value [RANGE minWidth maxWidth]
         *     | ENDOFLINE eolWidth WITHIN eolWithin 
         *          [PARALLELEDGE parSpace WITHIN parWithin [TWOEDGES] ]
         *     | SAMENET [PGONLY]
         *     | NOTCHLENGTH minNotchLength
         *     | ENDOFNOTCHWIDTH endOfNotchWidth NOTCHSPACING minNotchSpacing NOTCHLENGTH minNotchLength ]
         *  ;
        */
        private boolean eLEFCutLayerSpacing() throws MalformedLEFDEFException{
            mSpacing = eLayerSpacing();
            accept(LEFDEFSyntax.KW_CENTERTOCENTER);
            accept(LEFDEFSyntax.KW_SAMENET);

            if (accept(LEFDEFSyntax.KW_LAYER)) {
                read();  //SecondLayerName, ident
                accept(LEFDEFSyntax.KW_STACK);
            } else if (accept(LEFDEFSyntax.KW_ADJACENTCUTS)) {
                eLayerAdjacentCuts();
            } else if (accept(LEFDEFSyntax.KW_PARALLELOVERLAP)) {
                //nothing
            } else if (accept(LEFDEFSyntax.KW_AREA)) {
                eLayerArea();
            } else if (accept(LEFDEFSyntax.KW_RANGE)) {
                    eLEFRange();
                    if (accept(LEFDEFSyntax.KW_USELENGTHTHRESHOLD)) {
                        //nothing
                    } else if (accept(LEFDEFSyntax.KW_INFLUENCE)) {
                        eLayerInfluence();
                    } else if (accept(LEFDEFSyntax.KW_RANGE)) {
                        eLEFRange();
                    }
                } else if (accept(LEFDEFSyntax.KW_LENGTHTHRESHOLD)) {
                    eLayerLengthThreshold();
                } else if (accept(LEFDEFSyntax.KW_ENDOFLINE)) {
                    eLayerEndOfLine();
                    if (accept(LEFDEFSyntax.KW_PARALLELEDGE)) {
                        eLayerParallelEdge(); 
                    }
                } else if (accept(LEFDEFSyntax.KW_SAMENET)) {
                    accept(LEFDEFSyntax.KW_PGONLY);
                } else if (accept(LEFDEFSyntax.KW_NOTCHLENGTH)) {
                    eNotchLength();
                } else if (accept(LEFDEFSyntax.KW_ENDOFNOTCHWIDTH)) {
                    eLayerEndOfNotchWidth();
                }
            
            expect(';');
            return true;
        }
        
        private void eLayerLengthThreshold() throws MalformedLEFDEFException {
            try {
                read();   //ThresholdMaxLength
                if (accept(LEFDEFSyntax.KW_RANGE)) {
                    eLEFRange();
                }
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("LENGTHTHRESHOLD maxLength [RANGE minWidth maxWidth]");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        private void eLayerEndOfNotchWidth() throws MalformedLEFDEFException {
            try {
                read();     //EndOfNotchWidth
                expect(LEFDEFSyntax.KW_NOTCHSPACING);
                read();     //NotchSpacing
                expect(LEFDEFSyntax.KW_NOTCHLENGTH);
                read();     //NotchLength
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("ENDOFNOTCHWIDTH endOfNotchWidth NOTCHSPACING minNotchSpacing NOTCHLENGTH minNotchLength");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }     
            
        }
        
        private void eLayerEndOfLine() throws MalformedLEFDEFException {
            try { 
                read();             //EOLWidth
                expect(LEFDEFSyntax.KW_WITHIN);
                read();             //EndOfLineWithin
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("ENDOFLINE eolWidth WITHIN eolWithin");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            } 
            
        }
        
        
        private void eLayerParallelEdge() throws MalformedLEFDEFException {
            try { 
                read();             //ParallelEdgeSpace
                expect(LEFDEFSyntax.KW_WITHIN);
                read();             //ParallelEdgeSpaceWithin
                accept(LEFDEFSyntax.KW_TWOEDGES);
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("PARALLELEDGE parSpace WITHIN parWithin [TWOEDGES]");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
            
        }
        
        private void eNotchLength() throws MalformedLEFDEFException {
            try { 
                read();    //MinNotchLength
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("NOTCHLENGTH minNotchLength");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            } 
        }
        
        
        private void eLayerInfluence() throws MalformedLEFDEFException {
            try {
                read();  //InfluenceDistance
                if (accept(LEFDEFSyntax.KW_RANGE)) {
                    eLEFRange();
                }
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("INFLUENCE value [RANGE stubMinWidth stubMaxWidth]");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        private long eLayerSpacing() throws MalformedLEFDEFException {
            try {
                return toDB(eDouble());
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("SPACING spacing");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        private void eLayerAdjacentCuts() throws MalformedLEFDEFException {
            try {
                read();  //Number of adjacent cuts
                expect(LEFDEFSyntax.KW_WITHIN);
                read();  //cutWithin
                accept(LEFDEFSyntax.KW_EXCEPTSAMEPGNET);
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("{ 2 | 3 | 4 } WITHIN cutWithin");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        // AREA cutArea
        private void eLayerArea() throws MalformedLEFDEFException {
            try {
                read();  // MinArea
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("AREA cutAre");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }
        
        // RANGE minWidth maxWidth
        private APair<Double, Double> eLEFRange() throws MalformedLEFDEFException {
            try {
                double minWidth = eDouble();
                double maxWidth = eDouble();
                return new APair<>(minWidth, maxWidth);            
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("RANGE minWidth maxWidth");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }

        // WIDTH
        private long eLayerWidth() throws MalformedLEFDEFException {
            try {
                return toDB(eDouble());
            } catch (NumberFormatException e) {
                String err = fmtErrMsg("WIDTH minWidth");
                throw new LEFDEFParser.MalformedLEFDEFException(err);
            }
        }

        
    }

    private List<String> toLEFDEFString(Set<PropertyValue> properties) {
        return properties.stream().map(PropertyValue::toLEFDEFString).collect(Collectors.toList());
    }

	/**
	 * Parser for VIA statements.
	 */
	private ParserVia parserVia = new ParserVia();
	
	private ReaderLayerGeometries readerLayerGeometries = new ReaderLayerGeometries();

	private class ParserVia implements ParserLEFDEFStatement {

		private boolean isDefaultVia = false;
		String viaName;

		/**
		 * @return true if the VIA has a "DEFAULT" keyword after the via ID.
		 */
		public boolean isDefaultVia() {
			return isDefaultVia;
		}

		private boolean parseLayer(boolean toApply) throws MalformedLEFDEFException {

			readerLayerGeometries.perform();
			List<LayerGeometry> lgs = readerLayerGeometries.getLayerGeometries();

			for (LayerGeometry lg : lgs) {
				String layerName = lg.getLayerName();
				if (layerName == null || layerName.isEmpty()) {
					return false;
				}

				if (toApply && !lg.isEmpty()) {
					applyLayerShapes(layerName, lg);
				}
			}

			return !lgs.isEmpty(); // an empty result ends the layer list
		}

		private void applyLayerShapes(String layerName, LayerGeometry lg) throws MalformedLEFDEFException {
			Layer l = getLayer(layerName);
			List<LayerShape> shapes = lg.convertToLayerShapes(l);

			PadTemplate padTemplate = PadTemplate.get(mDb, mSubstrate, viaName);

			if (padTemplate == null) {
				padTemplate = PadTemplate.create(mDb, mSubstrate, viaName);
			}
			for (LayerShape shape : shapes) {
				shape.setOwner(padTemplate);
				mDb.add(shape);

				mUnscaledLayerShapes.add(shape);
			}
		}

		private boolean parseProperty(boolean apply) throws MalformedLEFDEFException {
			/*
			 * via_prop                   ::= PROPERTY
			 *                                 [ [via_prop_dbl]... [via_prop_q_str]... ] via_prop_defs ;
			 */
			// property name and value are skipped
			read();
			read();
			expect(';');
			return true;
		}

		private boolean parseViaName() throws MalformedLEFDEFException {
			this.viaName = read();
			if (!this.viaName.isEmpty()) {
				isDefaultVia = accept(LEFDEFSyntax.KW_DEFAULT);

				// remove same-named VIA, i.e. pad template.
				return removeExistingPadTemplate(this.viaName);
			}

			throw new MalformedLEFDEFException(fmtErrMsg("Failed to find viaName", "VIA viaName"));
		}

		private boolean removeExistingPadTemplate(String viaName) {
			PadTemplate existing = PadTemplate.get(mDb, mSubstrate, viaName);
			if (existing != null) {
				vDetails("Remove same-named VIA pad template: %s.", viaName);
				return existing.deleteFromDb();
			}
			return true;
		}

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			/*
			 * via_statement              ::= VIA via_name [[DEFAULT]] [resistance]
			 * [via_layer]... ;
			 * | VIA via_name [[DEFAULT]] VIARULE viarule_name viarule_numcutrow_x
			 * viarule_numcutcol_x [STACK] [[viarule_numcutrow_y]
			 * [viarule_numcutcol_y]] via_layer_cutsize1 via_layer_cutsize2 via_layer1
			 * via_layer_cutspacing_xy via_layer_enclosure1 via_layer2
			 * via_layer_cutspacing_xy via_layer_enclosure2 [[RECT via_layer_rect]...]
			 * [RECT via_layer_rect] ;
			 */
			parseViaName(); // remove the pad template if exists

			if (accept(LEFDEFSyntax.KW_VIARULE)) {
				readerLEFViaViaRule.parse();
			} else {
				aResistance();

				while (parseLayer(true)) {
				}
			}

			while (accept(LEFDEFSyntax.KW_PROPERTY)) {
				parseProperty(true);
			}

			aResistance();

			expect(LEFDEFSyntax.KW_END); // END
			expect(viaName); // viaName
			return true;
		}

		private void aResistance() throws MalformedLEFDEFException {
			if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
				read(); // resistance value, not used
				expect(';');
			}
		}

	}

	private void eDEFNonDefaultRules() throws MalformedLEFDEFException {
		/*
		 * Each rule is read and skipped:
		 *    - non_def_name
		 *    [+ HARDSPACING]
		 *    [+ LAYER layer_name WIDTH minWidth [DIAGWIDTH diagWidth] [SPACING minSpace] [WIREEXT wireExt]]...
		 *    [+ VIA via_name]...
		 *    [+ VIARULE viarule_name]...
		 *    [+ MINCUTS cutlayer_name num_cuts]...
		 *    [+ PROPERTY name value]...
		 *    ;
		 */
		read();
		expect(';');
		while (accept('-')) {
			read(); // non_def_name
			expect('+');
			if (accept(LEFDEFSyntax.KW_HARDSPACING)) {
				expect('+');
			}
			while (accept(LEFDEFSyntax.KW_LAYER)) {
				read(); // layer_name
				expect(LEFDEFSyntax.KW_WIDTH);
				read(); // min_width
				if (accept(LEFDEFSyntax.KW_DIAGWIDTH)) {
					read(); // diag_width
				}
				if (accept(LEFDEFSyntax.KW_SPACING)) {
					read(); // min_spacing
				}
				if (accept(LEFDEFSyntax.KW_WIREEXT)) {
					read(); // wire_ext
				}
				accept('+');
			}

			while (accept(LEFDEFSyntax.KW_VIA)) {
				read(); // ( non_def_via ::= VIA via_name )
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_VIARULE)) {
				read(); // viarule_name
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_MINCUTS)) { // MINCUTS cutlayer_name num_cuts
				read(); // cutlayer_name
				read(); // num_cuts 
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_PROPERTY)) {
				read(); // ( non_def_property ::= PROPERTY non_def_property_name non_def_property_value )
				read();
				accept('+');
			}
			while (accept(LEFDEFSyntax.KW_LEF58_USEVIACUTCLASS)) {
				eLEFPropertyLEF58UseViaCutClass();
			}
			expect(';');
		}

		expect(LEFDEFSyntax.KW_END);
		expect(LEFDEFSyntax.KW_NONDEFAULTRULES);
	}

	private ParserDoNondefaultRule parserDoNondefaultRule = new ParserDoNondefaultRule();

	private class ParserDoNondefaultRule implements ParserLEFDEFStatement {
		//    non_def_name ::= NONDEFAULTRULE non_def_name
		//    [  HARDSPACE | HARDSPACING
		//    | non_def_cppspacing
		//    | non_def_layer
		//    | non_def_minimum_cut
		//    | non_def_via
		//    | non_def_viarule
		//    | non_def_minimum_numberofs_ix_cuts
		//    | non_def_properties
		//    ]... ;
		Map<String, Dispatch> dispatch = Map.ofEntries(Map.entry("HARDSPACING", (Dispatch) this::eHardSpacing),
				Map.entry("LAYER", (Dispatch) this::eLayer), Map.entry("VIA", (Dispatch) this::eVia),
				Map.entry("USEVIA", (Dispatch) this::eUseVia), Map.entry("USEVIARULE", (Dispatch) this::eUseViaRule),
				Map.entry("MINCUTS", (Dispatch) this::eMinCuts), Map.entry("PROPERTY", (Dispatch) this::eProperty),
				Map.entry("END", (Dispatch) this::eEnd));
		String mRuleName;
		ViaRuleGenerate vrg;

		private PARSING_CONTROL eHardSpacing() throws MalformedLEFDEFException {
			/* "HARDSPACE" and "HARDSPACING" should be considered SAME.
			 */
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private void eLayerWidth() throws MalformedLEFDEFException {
			try {
				expect(LEFDEFSyntax.KW_WIDTH);
				read(); // width, not stored
				expect(';');
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("WIDTH width");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void aLayerDiagWidth() throws MalformedLEFDEFException {
			try {
				if (accept(LEFDEFSyntax.KW_DIAGWIDTH)) {
					read(); // diagWidth, ignored
					expect(';');
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("DIAGWIDTH diagWidth");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void aLayerSpacing() throws MalformedLEFDEFException {
			try {
				if (accept(LEFDEFSyntax.KW_SPACING)) {
					read(); // minSpacing, ignored
					expect(';');
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("SPACING minSpacing");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void aLayerWireExtension() throws MalformedLEFDEFException {
			try {
				if (accept(LEFDEFSyntax.KW_WIREEXTENSION)) {
					read(); // value, ignored
					expect(';');
				}
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("WIREEXTENSION value");
				throw new MalformedLEFDEFException(err);
			}
		}

		private PARSING_CONTROL eLayer() throws MalformedLEFDEFException {
			String layerName = read();
			Layer l = mSubstrate.getLayer(layerName);
			if (l != null) {
				if (l.getType().equals(Layer.LayerType.Cut)) {
					vrg.setLayerCut(l);
				} else if (vrg.getLayerA() == null) {
					vrg.setLayerA(l);
				} else {
					vrg.setLayerB(l);
				}
			}

			eLayerWidth();
			aLayerDiagWidth();
			aLayerSpacing();
			aLayerWireExtension();

			expect(LEFDEFSyntax.KW_END);
			expect(layerName);
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eVia() throws MalformedLEFDEFException {
			parserVia.perform();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eUseVia() throws MalformedLEFDEFException {
			read(); // named by viaName;
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eUseViaRule() throws MalformedLEFDEFException {
			read(); // named by viaRuleName
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eMinCuts() throws MalformedLEFDEFException {
			read(); // named cutLayerName
			read(); // named numCuts
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eProperty() throws MalformedLEFDEFException {
			if (accept(LEFDEFSyntax.KW_LEF58_USEVIACUTCLASS)) {
				return eLEFPropertyLEF58UseViaCutClass();
			}
			read(); // named by propName
			read(); // named by propValue
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEnd() throws MalformedLEFDEFException {
			expect(mRuleName);
			return PARSING_CONTROL.DONE;
		}

		private void parserObjectLevel() throws MalformedLEFDEFException {
			PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
			while (parsingLevel == PARSING_CONTROL.MORE) {
				parsingLevel = parseAttributeLevel();
			}
		}

		private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
			String keyword = read();
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null) {
				vError("Error parsing 'NONDEFAULTRULE %s'! Keyword '%s' is not in LEF spec. Near line %d. Skipped.", mRuleName,
						keyword, mCurLine);
				return tillLEFEOS();
			}
			return r.run();
		}

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			mRuleName = read();
			if (!mRuleName.isEmpty()) {
				ViaRuleGenerate.get(mSubstrate, mRuleName);

				vrg = ViaRuleGenerate.get(mSubstrate, mRuleName);
				if (vrg == null) {
					vrg = ViaRuleGenerate.create(mSubstrate, mRuleName);
				}

				parserObjectLevel();
				return true;
			}

			throw new MalformedLEFDEFException(fmtErrMsg("Failed to find ruleName", "NONDEFAULTRULE ruleName"));
		}

	}

	/**
	 * Tracks a set of functions that must each run: every added function gets its own bit,
	 * which is toggled when the function runs.
	 */
    public static class MandatorySetRule{
        private static final int STARTING_BIT = 0b0100_0000_0000_0000_0000_0000_0000_0000; //highest bit handed out; later bits go downward

        /**
         * Fetch the next bit for a mandatory function and mark it as not yet done.
         * @return the bit assigned to the function
         */
        int getDesignatedBit() {
            var x = designatedBit;
            assert (x!=0)
                : "MandatorySetRule can only support up to 31 functions! Consider using long version!";
            accumulated |= x;
            designatedBit >>= 1;
            return x;
        }

        int designatedBit = STARTING_BIT;

        int accumulated = 0;

        //for multiple parsing
        int accumulatedCopy;

        void lock() {accumulatedCopy = accumulated;}
        void reset() {accumulated = accumulatedCopy;}

        void setBit(int bit2set){ accumulated^= bit2set;}

        VoidFunction add(VoidFunction f) {
            var bit2set = getDesignatedBit();
            return ()->{setBit(bit2set);f.run();};
        }

        boolean isOK(){return accumulated == 0;}
    }

	private static class ViaRule {

		static class ViaRuleLayer {
			final String name;
			final boolean horizontal;
			final double minWidth;
			final double maxWidth;

			ViaRuleLayer(String name, boolean horizontal, double minWidth, double maxWidth) {
				this.name = name;
				this.horizontal = horizontal;
				this.minWidth = minWidth;
				this.maxWidth = maxWidth;
			}

			ViaRuleLayer(String name, boolean horizontal) {
				this.name = name;
				this.horizontal = horizontal;
				this.minWidth = Double.NaN;
				this.maxWidth = Double.NaN;
			}
		}

		List<ViaRuleLayer> vrls = new ArrayList<>();
		List<String> vias = new LinkedList<>();
		Map<String, String> properties = new HashMap<>();

		ViaRule() {
		}

		void addViaRuleLayer(String layerName, boolean isHorizontal, double minWidth, double maxWidth) {
			vrls.add(new ViaRuleLayer(layerName, isHorizontal, minWidth, maxWidth));
		}

		void addViaRuleLayer(String layerName, boolean isHorizontal) {
			vrls.add(new ViaRuleLayer(layerName, isHorizontal));
		}

		void addVia(String viaName) {
			vias.add(viaName);
		}

		void addProperty(String propName, String propVal) {
			properties.put(propName, propVal);
		}
	}

	interface StatementParser {
		String parse() throws MalformedLEFDEFException;

		String getSyntaxKeyword();
	}

	private ReaderLEFDEFViaRule readerLEFViaViaRule = new ReaderLEFDEFViaRule(true); // this parser parses the rule layers in LEF VIA.

  private ParserLEFWidth parserLEFWidth = new ParserLEFWidth();

    private class ReaderLEFDEFViaRule implements StatementParser {

        @Override
        public String getSyntaxKeyword() {
            return mSyntaxKeyword;
        }

        ReaderLEFDEFViaRule(boolean isForLEF){
            if(isForLEF) {
                //lef
                readEOS = ()->expect(';');
                unitConvert = LEFDEFParser.this::toDB;
                mSyntaxKeyword = "VIARULE";
                dispatch = Map.ofEntries(
                    entry("CUTSIZE"     ,msr.add(this::eCutSize     )),
                    entry("LAYERS"      ,msr.add(this::eLayers      )),
                    entry("CUTSPACING"  ,msr.add(this::eCutSpacing  )),
                    entry("ENCLOSURE"   ,msr.add(this::eEnclosure   )),
                    entry("ROWCOL"      ,this::eRowCol     )         , //optional
                    entry("ORIGIN"      ,this::eOrigin     )         , //optional
                    entry("OFFSET"      ,this::eOffset     )         , //optional
                    entry("PATTERN"     ,this::ePattern)
                );
                msr.lock();
            }else {
                //def
                readEOS = ()->{}; //noop
                unitConvert = LEFDEFParser.this::toDB;
                mSyntaxKeyword = "VIARULE";
                dispatch = Map.ofEntries(
                    entry("CUTSIZE"     ,msr.add(this::eCutSize     )),
                    entry("LAYERS"      ,msr.add(this::eLayers      )),
                    entry("CUTSPACING"  ,msr.add(this::eCutSpacing  )),
                    entry("ENCLOSURE"   ,msr.add(this::eEnclosure   )),
                    entry("ROWCOL"      , this::eRowCol     )         , //optional
                    entry("ORIGIN"      , this::eOrigin     )         , //optional
                    entry("OFFSET"      , this::eOffset     )         , //optional
                    entry("PATTERN"     , this::ePattern)
                );
                msr.lock();
            }
        }
        Map<String, VoidFunction> dispatch ;
        MandatorySetRule msr = new MandatorySetRule() ;
        String viaRuleName; public void setViaName(String viaName) {this.viaName = viaName;}
        String viaName;
        private void resetAll() {msr.reset();resetMandatory();resetOptional();}
        private void resetMandatory() {
            cutX = cutY
                 = cutDx = cutDy
                 = yTopEnc = xTopEnc = yBotEnc = xBotEnc = Long.MAX_VALUE;
            topMetalLayer = cutLayer = botMetalLayer = "";
        }
        private void resetOptional() {
            col = 1L;row = 1L;
            yOffset = xOffset
                = yTopOffset = xTopOffset = yBotOffset = xBotOffset = 0;
            pattern = "";
        }
        private boolean isMandatorySet() {return msr.isOK();}
        @Override
        public String parse() throws MalformedLEFDEFException {
            viaRuleName = read();readEOS.run();
            resetAll();
            while (true){
                accept('+');
                var nextKeyword = peekString().toUpperCase();
                var r = dispatch.get(nextKeyword);
                if(r == null) {
                    //an unknown keyword ends this statement
                    if(!isMandatorySet()) throw new MalformedLEFDEFException(
                        "Some mandatory statements are not specified in VIA "+viaName
                        +" VIARULE "+viaRuleName);
                    apply();
                    return nextKeyword;
                }
                read();
                r.run();
            }
        }

        //--------- mandatory ---------------------------------------
        long cutX, cutY; //CUTSIZE -- cutXSize cutYSize
        String botMetalLayer, cutLayer, topMetalLayer ;//LAYERS -- 3
        long cutDx, cutDy;//CUTSPACING -- cutX cutSpacing (cutY cutSpacing)
        long xBotEnc, yBotEnc, xTopEnc, yTopEnc ;// ENCLOSURE xBotEnc yBotEnc xTopEnc yTopEnc
        //------------------------------------------------------------
       //---------- optional -----------------------------------------
        long row, col; //cutRow cutCol
        long xOffset, yOffset ;//ORIGIN xOffset yOffset;
        long xBotOffset, yBotOffset; long xTopOffset, yTopOffset ;//OFFSET xBotOffset yBotOffset xTopOffset yTopOffset
        String pattern ;//PATTERN cutPattern
        //-------------------------------------------------------------
        //-------------------------Others------------------------------
        final String mSyntaxKeyword;
        final VoidFunction readEOS;
        final DoubleToLongFunction unitConvert;
        //-------------------------------------------------------------
        private void apply() {
                var vf = new ViaFactory();
                vf.setOpening(cutX,cutY);
                vf.setLayers(topMetalLayer,cutLayer, botMetalLayer);
                vf.setCutDxDy(cutDx, cutDy );
                vf.setEnclosure(xBotEnc, yBotEnc, xTopEnc, yTopEnc );
                if(!pattern.isEmpty() ) vf.setPattern(pattern);
                if(xOffset != Long.MAX_VALUE) vf.setOrigin(xOffset, yOffset);
                if(xBotOffset != Long.MAX_VALUE) vf.setOffset(xBotOffset, yBotOffset, xTopOffset, yTopOffset);
                vf.setRowCol(row, col);
            var pt  = vf.makeViaFromFactoryByColLEFDEF(mSubstrate, viaName );
            if(pt != null) {
                for(var ls : pt.getLayerShapes()) mUnscaledLayerShapes.add(ls);
                ViaFactory.setViaMaker(pt, PadTemplate.ViaMakerType.Def);
                pt.setValue("VIARULE", viaRuleName);
                pt.setValue("CUTSIZE", AUtil.arrayList(new Long[]{toDEFUnit(cutX), toDEFUnit(cutY)}));
                pt.setValue("LAYERS", AUtil.arrayList(new String[]{botMetalLayer, cutLayer, topMetalLayer}));
                pt.setValue("CUTSPACING", AUtil.arrayList(new Long[]{toDEFUnit(cutDx), toDEFUnit(cutDy)}));
                pt.setValue("ENCLOSURE", AUtil.arrayList(new Long[]{toDEFUnit(xBotEnc), toDEFUnit(yBotEnc)
                    , toDEFUnit(xTopEnc),toDEFUnit(yTopEnc)
                }));
                if(row != 1 || col != 1) pt.setValue("ROWCOL", AUtil.arrayList(new Long[]{row, col}));
                if(xOffset !=0 || yOffset != 0) pt.setValue("ORIGIN", AUtil.arrayList(new Long[]{toDEFUnit(xOffset), toDEFUnit(yOffset)}));
                if(!(xBotOffset == 0 && yBotOffset == 0 && xTopOffset == 0 && yTopOffset == 0))
                    pt.setValue("OFFSET", AUtil.arrayList(new Long[]{toDEFUnit(xBotOffset), toDEFUnit(yBotOffset)
                        ,toDEFUnit(xTopOffset), toDEFUnit(yTopOffset)
                    }));
                if(!pattern.isEmpty()) pt.setValue("PATTERN", pattern);
            }
        }

        private void eCutSize() throws MalformedLEFDEFException {
            try{
                var valX = eDouble(); var valY = eDouble();readEOS.run();
                cutX = unitConvert.applyAsLong(valX);cutY = unitConvert.applyAsLong(valY);
            }catch(NumberFormatException e) {
                String err = fmtErrMsg("Failed on CUTSIZE in VIARULE " + viaRuleName, "CUTSIZE xSize ySize");
                throw new MalformedLEFDEFException(err);
            }
        }
        private void eLayers() throws MalformedLEFDEFException {
            botMetalLayer = read();
            cutLayer = read();
            topMetalLayer = read();
            readEOS.run();
            if(botMetalLayer.isEmpty() || cutLayer.isEmpty() || topMetalLayer.isEmpty()) {
                throw new MalformedLEFDEFException(fmtErrMsg("Failed on LAYERS in VIARULE " + viaRuleName,
                    "LAYERS botMetalLayer cutLayer topMetalLayer"));
            }
        }
        private void eCutSpacing() throws MalformedLEFDEFException {
            try {
                var valx = eDouble(); var valy = eDouble();readEOS.run();
                cutDx = unitConvert.applyAsLong(valx); cutDy = unitConvert.applyAsLong(valy);
            }catch (NumberFormatException e) {
                String err = fmtErrMsg("Failed on CUTSPACING in VIARULE " + viaRuleName, "CUTSPACING xCutSpacing yCutSpacing");
                throw new MalformedLEFDEFException(err);
            }
        }
        private void eEnclosure() throws MalformedLEFDEFException {
            try {
                var val1 = eDouble(); var val2 = eDouble(); var val3 = eDouble(); var val4 = eDouble();
                readEOS.run();
                xBotEnc = unitConvert.applyAsLong(val1);
                yBotEnc = unitConvert.applyAsLong(val2);
                xTopEnc = unitConvert.applyAsLong(val3);
                yTopEnc = unitConvert.applyAsLong(val4);
            }catch (NumberFormatException e) {
                String err = fmtErrMsg("Failed on ENCLOSURE in VIARULE "+ viaRuleName, "ENCLOSURE xBotEnc yBotEnc xTopEnc yTopEnc");
                throw new MalformedLEFDEFException(err);
            }
        }
        private void eRowCol() throws MalformedLEFDEFException {
            try {
                var val1 = eLong();var val2 = eLong();
                readEOS.run();
                row = val1; col = val2;
            }catch (NumberFormatException e) {
                String err = fmtErrMsg("Failed on ROWCOL in VIARULE " + viaRuleName, "ROWCOL numCutRows numCutCols");
                throw new MalformedLEFDEFException(err);
            }
        }
        private void eOrigin() throws MalformedLEFDEFException {
            try {
                var val1 = eDouble();var val2 = eDouble();
                readEOS.run();
                xOffset = unitConvert.applyAsLong(val1);
                yOffset = unitConvert.applyAsLong(val2);
            }catch (NumberFormatException e) {
                String err = fmtErrMsg("Failed on ORIGIN in VIARULE " + viaRuleName, "ORIGIN xOffset yOffset");
                throw new MalformedLEFDEFException(err);
            }
        }
        private void eOffset() throws MalformedLEFDEFException {
            try {
                var val1 = eDouble(); var val2 = eDouble(); var val3 = eDouble(); var val4 = eDouble();
                readEOS.run();
                xBotOffset = unitConvert.applyAsLong(val1);
                yBotOffset = unitConvert.applyAsLong(val2);
                xTopOffset = unitConvert.applyAsLong(val3);
                yTopOffset = unitConvert.applyAsLong(val4);
            }catch (NumberFormatException e) {
                String err = fmtErrMsg("Failed on OFFSET in VIARULE " + viaRuleName,
                    "OFFSET xBotOffset yBotOffset xTopOffset yTopOffset");
                throw new MalformedLEFDEFException(err);
            }
        }
        private void ePattern() throws MalformedLEFDEFException {
            pattern = read();
            if(pattern.isEmpty()) throw new MalformedLEFDEFException(
                fmtErrMsg("Failed on PATTERN in VIARULE " + viaRuleName, "PATTERN cutPattern"));
            readEOS.run();
        }
    }

    private ParserLEFViaRule parserLEFViaRule = new ParserLEFViaRule();

    private class ParserLEFViaRule implements ParserLEFDEFStatement {
        @Override
        public boolean perform() throws MalformedLEFDEFException {
            String viaRuleName = read();
            if (viaRuleName.isEmpty()){
                throw new MalformedLEFDEFException(
                    fmtErrMsg("Failed to find viaRuleName", "VIARULE viaRuleName"));
            }
            if(accept(LEFDEFSyntax.KW_GENERATE)) {
                parserLEFViaRuleGenerate.setViaRuleName(viaRuleName);
                return parserLEFViaRuleGenerate.perform();
            }
            //plain VIARULE without GENERATE
            mViaRule = null; //reset
            expect(LEFDEFSyntax.KW_LAYER);
            eLayer(true);
            expect(LEFDEFSyntax.KW_LAYER);
            eLayer(true);
            aVia();
            if(accept(LEFDEFSyntax.KW_PROPERTY)){ eProperty(); }
            expect(LEFDEFSyntax.KW_END);
            expect(viaRuleName);
            return true;
        }
        ViaRule mViaRule = null;
        private ViaRule getViaRule() {
            if(mViaRule == null) {
                mViaRule = new ViaRule();
            }
            return mViaRule;
        }
        void eLayer(boolean firstLayer) throws MalformedLEFDEFException {
            var layerName = read();expect(';');
            expect(LEFDEFSyntax.KW_DIRECTION);
            var direction = read();expect(';');
            if(accept(LEFDEFSyntax.KW_WIDTH)){
                if(parserLEFWidth.perform()){
                    getViaRule().addViaRuleLayer(layerName, direction.equalsIgnoreCase("HORIZONTAL")
                    ,parserLEFWidth.getMinWidth(), parserLEFWidth.getMaxWidth());
                }
            }else{
                getViaRule().addViaRuleLayer(layerName, direction.equalsIgnoreCase("HORIZONTAL"));
            }
        }
        void aVia()throws MalformedLEFDEFException {
            var vr = getViaRule();
            while (accept(LEFDEFSyntax.KW_VIA)) {
                String viaName = read();
                vr.addVia(viaName);
                expect(';');
            }
        }
        void eProperty()throws MalformedLEFDEFException {
            var vr = getViaRule();
            while (accept(LEFDEFSyntax.KW_PROPERTY) ) {
                String propName = read(); String propVal = read();
                vr.addProperty(propName, propVal);
                expect(';');
            }
        }
    }

    private ParserLEFViaRuleGenerate parserLEFViaRuleGenerate = new ParserLEFViaRuleGenerate();

  /**
   * Parses the body of a LEF VIARULE ... GENERATE statement:
   * <pre>
   *   [DEFAULT]
   *   LAYER layerName ;     (three times, each followed by either)
   *     RECT llx lly urx ury ; SPACING stepX BY stepY ; [RESISTANCE resistancePerCut ;]   (cut layer)
   *     ENCLOSURE overhang1 overhang2 ; [WIDTH minWidth TO maxWidth ;]                   (routing layer)
   *   END ruleName
   * </pre>
   */
  private class ParserLEFViaRuleGenerate implements ParserLEFDEFStatement {

    ViaRuleGenerate vrg = null;
    String viaRuleName;
    
    public void setViaRuleName(String name) {
      viaRuleName = name;
    }
    
    @Override
    public boolean perform() throws MalformedLEFDEFException {
      ViaRuleGenerate.get(mSubstrate, viaRuleName);
      vrg = ViaRuleGenerate.get(mSubstrate, viaRuleName);
      if (vrg == null) {
        vrg = ViaRuleGenerate.create(mSubstrate, viaRuleName);
      }
      if (accept(LEFDEFSyntax.KW_DEFAULT)) {
        vrg.setIsDefault(true);
      }
      boolean firstRoutingLayer = true;
      for (int i = 0; i < 3; i++) {
        expect(LEFDEFSyntax.KW_LAYER);
        String layerName = read();
        Layer l = mSubstrate.getLayer(layerName);
        if (l == null) {
          vWarn("LEF VIARULE, LAYER '%s' is not defined. Near line %d.",
              layerName, mCurLine);
        }
        expect(';');
        if (l != null && l.getType() == Layer.LayerType.Cut) {
          eCutLayer(l);
        } else {
          eRoutingLayer(firstRoutingLayer, l);
          firstRoutingLayer = false;
        }
      }
      expect(LEFDEFSyntax.KW_END);
      expect(viaRuleName);
      return true;
    }

    private void eRoutingLayer(boolean firstRoutingLayer, Layer l)
        throws MalformedLEFDEFException {
      if (l != null) {
        vrg.setLayer(firstRoutingLayer, l);
      }
      expect(LEFDEFSyntax.KW_ENCLOSURE);
      double overhang1 = eDouble();
      double overhang2 = eDouble();
      expect(';');
      vrg.setOverhang1(firstRoutingLayer, toDB(overhang1));
      vrg.setOverhang2(firstRoutingLayer, toDB(overhang2));
      if (accept(LEFDEFSyntax.KW_WIDTH)) {
        if (parserLEFWidth.perform()) {
          vrg.setMaxWidth(firstRoutingLayer, toDB(parserLEFWidth.getMaxWidth()));
          vrg.setMinWidth(firstRoutingLayer, toDB(parserLEFWidth.getMinWidth()));
        }
      }
    }

    /**
     * Parses the RECT, SPACING and optional RESISTANCE statements of a cut layer.
     */
    private void eCutLayer(Layer l) throws MalformedLEFDEFException {
      if (l != null) {
        vrg.setLayerCut(l);
      }
      expect(LEFDEFSyntax.KW_RECT);
      processRect();
      expect(LEFDEFSyntax.KW_SPACING);
      processSpacing();
      if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
        double rpc = eDouble();
        expect(';');
        vrg.setResistancePerCut(rpc);
      }
    }
    
    private void processRect() throws MalformedLEFDEFException {
      double x = eDouble();
      double y = eDouble();
      APoint2D ll = new APoint2D(toDB(x), toDB(y));
      x = eDouble();
      y = eDouble();
      APoint2D ur = new APoint2D(toDB(x), toDB(y));
      ARect r = ARect.create(ll, ur);
      vrg.setCutRect(r);
      expect(';');
    }

    private void processSpacing() throws MalformedLEFDEFException {
      double x  = eDouble();
      expect(LEFDEFSyntax.KW_BY);
      double y = eDouble();
      APoint2D spacing = new APoint2D(toDB(x), toDB(y));
      vrg.setCutSpacing(spacing);
      expect(';');
    }
  }
  

  /**
   * WIDTH minWidth TO maxWidth ;
   */
  private class ParserLEFWidth implements ParserLEFDEFStatement {

    double minWidth;
    double maxWidth;
    double getMinWidth() {
      return minWidth;
    }
    double getMaxWidth() {
      return maxWidth;
    }
    @Override
    public boolean perform() throws MalformedLEFDEFException {
      minWidth = eDouble();
      expect(LEFDEFSyntax.KW_TO);
      maxWidth = eDouble();
      expect(';');
      return true;
    }
  }

  /**
   * <pre>
   * [PIN pinName
   * [TAPERRULE ruleName ;]
   * [DIRECTION direction ; ]
   * [USE use ; ]
   * [NETEXPR netexpr ; ]
   * [SUPPLYSENSITIVITY pinName ; ]
   * [GROUNDSENSITIVITY pinName ; ]
   * [SHAPE shapeType ; ]
   * [MUSTJOIN pinName ;]
   * [PORT
   *   [CLASS NONE | CORE ;]
   *   [INFLUENCE
   *    [LAYER layerName ;
   *    [[DEF/PIN/FILL] WITHIN distance ITERATE widthMultiple edgeLength
   *    distSquare] ...]
   *    ...
   *    [[DEF/PIN/FILL] BETWEENPOLYS DRC(distance IMPACTSHAPES layer)
   *    DOGATE(distance) ;]
   *    ...
   *   ]
   *   [LAYER layerName ;
   *    [geometries]
   *    ...
   *   ]
   *   [LAYER layerName ;
   *    [geometries]
   *    ...
   *   ]
   *   ...
   * ]
   * [[geometries] ... ]
   * [ ... ]
   * [ANTENNAPARTIALMETALAREA numbers [layerName] ; ] ...
   * [ANTENNAMODEL oxide1 | oxide2 ; ] ...
   * [ANTENNADIFFAREA area ; [ LAYER layer ; ] ...]
   * [ANTENNAPARTIALMETALSIDEAREA area [layer] ;] ...
   * [ANTENNAPARTIALCUTAREA area [layer] ;] ...
   * [ANTENNAGATEAREA area [layer] ; ] ...
   * 
   * END pinName
   * </pre>
   */
  private class ParserMacroPin implements ParserLEFDEFStatement {

    Map<String, Dispatch> dispatch;
    ParserMacro mParentParser = null;

    @Override
    public boolean perform() throws MalformedLEFDEFException {
      mPinName = read();
      if (mPinName.isEmpty()) {
        throw new MalformedLEFDEFException(fmtErrMsg("Failed to find pinName", "PIN pinName"));
      }
      mNet = mCurrentDeviceTemplate.getNetUnused();
      // Optionally create a net named after the pin.
      if (mCreateDefaultNetNamesOnPins) {
        String netname = String.format("%s%s", mUseNetPrefix ? "Net" : "", mPinName);
        mNet = Net.getOrCreate(mCurrentDeviceTemplate, netname);
        if (mNet == null) {
          String err = String.format("Can not add net '%s', in parsing 'PIN %s', near line %d.", 
              netname, mPinName, mCurLine);
          vError(err);
          throw new IllegalArgumentException(err);
        }
      }
      didCreatePinTemplate = false;
      mTerm = mNet.isNC() ? null : Term.create(mPinName, mNet);
      parserObjectLevel();
      
      if (doCreateNoPortPin && !didCreatePinTemplate) {
        PinTemplate pinTemplate = createPinTemplate("NONE");
        PinLabel pl = PinLabel.get(pinTemplate);
        pl.setTerm(mTerm);
        vWarn("Create no shape pin: %s", mPinName);
      }
      // Drop the term when no pin template was created and empty pins are not kept.
      if (mTerm != null && !mKeepEmptyPins && !didCreatePinTemplate) {
        mTerm.deleteFromDb();
      }
      return true;
    }

    private ParserMacroPin() {
      throw new IllegalArgumentException(
          "Do NOT call this constructor! Should call the other one with parent parser supplied.");
    }

    ParserMacroPin(ParserMacro parentParser) {
      mParentParser = parentParser;
      dispatch = Map.ofEntries(
          Map.entry("TAPERRULE", (Dispatch) this::parseTaperRule),
          Map.entry("DIRECTION", (Dispatch) this::parseDirection),
          Map.entry("USE", (Dispatch) this::parseUse),
          Map.entry("NETEXPR", (Dispatch) this::parseNetExpr),
          Map.entry("SUPPLYSENSITIVITY", (Dispatch) this::parseSupplySensitivity),
          Map.entry("GROUNDSENSITIVITY", (Dispatch) this::parseGroundSensitivity),
          Map.entry("SHAPE", (Dispatch) this::parseShape),
          Map.entry("MUSTJOIN", (Dispatch) this::parseMustJoin),
          Map.entry("PORT", (Dispatch) this::parsePort),
          Map.entry("PROPERTY", (Dispatch) this::parseProperty),
          Map.entry("END", (Dispatch) this::parseEnd),
          Map.entry("ANTENNAPARTIALMETALAREA", (Dispatch) this::parseAntennaPartialMetalArea),
       Map.entry("ANTENNAPARTIALMETALSIDEAREA", (Dispatch) this::parseAntennaPartialMetalSideArea),
       Map.entry("ANTENNAPARTIALCUTAREA", (Dispatch) this::parseAntennaPartialCutArea),
       Map.entry("ANTENNADIFFAREA", (Dispatch) this::parseAntennaDiffArea),
       Map.entry("ANTENNAMODEL", (Dispatch) this::parseAntennaModel),
       Map.entry("ANTENNAGATEAREA", (Dispatch) this::parseAntennaGateArea),
       Map.entry("ANTENNAMAXAREACAR", (Dispatch) this::parseAntennaMaxAreaCAR),
       Map.entry("ANTENNAMAXSIDEAREACAR", (Dispatch) this::parseAntennaMaxSideAreaCAR),
       Map.entry("ANTENNAMAXCUTCAR", (Dispatch) this::parseAntennaMaxCutCAR)
          );

      mDidShowSkipInfo = new HashSet<>();
    }

    /**
     * [TAPERRULE ruleName ;]
     */
    private PARSING_CONTROL parseTaperRule() throws MalformedLEFDEFException {
      String ruleName = read();
      if (ruleName.isEmpty()) {
        throw new MalformedLEFDEFException(fmtErrMsg("Failed to find ruleName", "TAPERRULE ruleName"));
      }
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [DIRECTION direction ; ]
     */
    private PARSING_CONTROL parseDirection() throws MalformedLEFDEFException {
      String token = read();
      String direction = token.toUpperCase();
      if ("OUTPUT".equals(direction)) {
        accept(LEFDEFSyntax.KW_TRISTATE);
      }
      if (mTerm != null) {
        mTerm.setType(LEFDEFSyntax.PinDirection.getTermType(direction));
      }
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [USE use ; ]
     */
    private PARSING_CONTROL parseUse() throws MalformedLEFDEFException {
      String token = read();
      String use = token.toUpperCase();
      if (mTerm != null) {
        mTerm.setUse(LEFDEFSyntax.PinUse.getTermUse(use));
      }
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [NETEXPR netexpr ; ]
     */
    private PARSING_CONTROL parseNetExpr() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [SUPPLYSENSITIVITY pinName ; ]
     */
    private PARSING_CONTROL parseSupplySensitivity() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [GROUNDSENSITIVITY pinName ; ]
     */
    private PARSING_CONTROL parseGroundSensitivity() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [SHAPE shapeType ; ]
     */
    private PARSING_CONTROL parseShape() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * [MUSTJOIN pinName ;]
     */
    private PARSING_CONTROL parseMustJoin() throws MalformedLEFDEFException {
      read();
      expect(';');
      return PARSING_CONTROL.MORE;
    }

    /**
     * <pre>
     * PORT
     *   [CLASS portClass ;]
     *   [LAYER layerName ; [geometries] ... ] ...
     * END
     * </pre>
     * Geometries on layers matching the ignore pattern are skipped.
     */
    private PARSING_CONTROL parsePort() throws MalformedLEFDEFException {
      String portClass = null;
      if (accept(LEFDEFSyntax.KW_CLASS)) {
        portClass = read();
        expect(';');
      }
      readerLayerGeometries.perform();
      List<LayerGeometry> lgs = readerLayerGeometries.getLayerGeometries();
      List<LayerGeometry> doLgs = new LinkedList<>();
      for (LayerGeometry lg : lgs) {
        String layerName = lg.getLayerName();
        if (layerName == null || layerName.isEmpty()) {
          continue; // to next symbol
        }
        boolean doLayer = isLayerUsable(layerName);
        if (!doLayer) {
          if (!mDidShowSkipInfo.contains(layerName)) {
            mDidShowSkipInfo.add(layerName);
            vDetails("Skip layer %s as it is in ignored pattern.", layerName);
          }
        } else {
          doLgs.add(lg);
        }
      }
      expect(LEFDEFSyntax.KW_END);
      applyPort(portClass, doLgs);

      return PARSING_CONTROL.MORE;

    }

    private void applyPort(String portClass, List<LayerGeometry> lgs) throws MalformedLEFDEFException {
      /*
       * A port may hold shapes on several disjoint layers; its origin is the
       * center of the cumulative bounding box of all its shapes.
       */
      Function<List<LayerShape>, ARect> getCumulativeBB = (shapes) -> {
        // get cumulative bounding box
        ARect bb = null;
        for (LayerShape shape : shapes) {
          if (bb == null) { // first one
            bb = new ARect(shape.getBounds());
          } else {
            bb.expand(shape.getBounds());
          }
        }
        return bb;
      };

      List<LayerShape> shapes = new LinkedList<>();

      // LayerShape holds layer info for each shape in the port
      for (LayerGeometry lg : lgs) {
        String layerName = lg.getLayerName();
        Layer l = getLayer(layerName);
        List<LayerShape> s = lg.convertToLayerShapes(l);
        shapes.addAll(s);
      }

      ARect bb = getCumulativeBB.apply(shapes);
      if (bb == null) {
        return;
      }

      PinTemplate pinTemplate = createPinTemplate(portClass);
      createPortTemplate(pinTemplate, portClass, bb, shapes);
      PinLabel pl = PinLabel.get(pinTemplate);
      pl.setTerm(mTerm);
    }

    private PinTemplate createPinTemplate(String portClass) {
      PinTemplate pinTemplate = null;
      if (LEFDEFParser.this.doCreateOnyOnePinForAllMacroPinPorts) {
        pinTemplate = mNet.getPinTemplate(mPinName);
      }
      if (pinTemplate == null) {
        pinTemplate = PinTemplate.create(mNet, mPinName);

        if (mTerm != null) {
          pinTemplate.setDirection(LEFDEFSyntax.PinDirection.getPinTemplateDirection(mTerm.getType()));
          pinTemplate.setUse(LEFDEFSyntax.PinUse.getPinTemplateUse(mTerm.getUse()));
        }

        if ("BUMP".equalsIgnoreCase(portClass)) {
          pinTemplate.setType(PinTemplate.Type.IOPAD);
        } else if ("CORE".equalsIgnoreCase(portClass)) {
          pinTemplate.setType(PinTemplate.Type.CORE);
        }
      }
      didCreatePinTemplate = true;
      return pinTemplate;
    }

    private PortTemplate createPortTemplate(PinTemplate pinTemplate, String portClass, ARect bb, List<LayerShape> shapes) {
      PadTemplate padTemplate = PadTemplate.create(mDb, mSubstrate, "P");
      // move shapes relative to the center of the port
      for (LayerShape shape : shapes) {
        shape.getGeom().moveBy(-bb.centerX(), -bb.centerY());
        shape.setOwner(padTemplate);
        mDb.add(shape);
        mUnscaledLayerShapes.add(shape);
      }

      // PortTemplate
      PortTemplate portTemplate = PortTemplate.create(pinTemplate);
      portTemplate.setLoc(bb.center());
      portTemplate.setPadTemplate(padTemplate);

      if (portClass != null) {
        portTemplate.setValue("DieAbstract.CLASS", portClass);
      }
      return portTemplate;
    }

    /**
     * [PROPERTY propName propValue ; ]
     */
    private PARSING_CONTROL parseProperty() throws MalformedLEFDEFException {
      processProperty();
      return PARSING_CONTROL.MORE;
    }

    /**
     * [PROPERTY propName propVal ; ...]
     */
    private void processProperty() throws MalformedLEFDEFException {
      PropertyValue pv = LEFDEFParser.this.parseProperty("PIN");
      if (pv.getDesc() != null && pv.getDesc().name.equals("oioDefOutIgnore")
          && Integer.parseInt(pv.getValue()) != 0) {
        mParentParser.getTemplate().setValue("LEFDEF.ignoreOnWrite", true);
      }
    }

    /**
     * END pinName
     */
    private PARSING_CONTROL parseEnd() throws MalformedLEFDEFException {
      expect(mPinName);
      return PARSING_CONTROL.DONE;
    }

    private PARSING_CONTROL parseAntennaPartialMetalArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaPartialMetalSideArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaPartialCutArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaDiffArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaModel() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaGateArea() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaMaxAreaCAR() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaMaxSideAreaCAR() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }

    private PARSING_CONTROL parseAntennaMaxCutCAR() throws MalformedLEFDEFException {
      return tillLEFEOS();
    }


    private void parserObjectLevel() throws MalformedLEFDEFException {
      PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
      while (parsingLevel == PARSING_CONTROL.MORE) {
        parsingLevel = parseAttributeLevel();
      }
    }

    private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
      String keyword = read();
      Dispatch r = dispatch.get(keyword.toUpperCase());
      if (r == null) {
        vWarn("Error parsing 'PIN %s'! '%s' is not in LEF 5.7/5.8 spec. Near line %d. Skipped.", mPinName, keyword,
            mCurLine);
        return tillLEFEOS();
      } else {
        return r.run();
      }
    }


    String mPinName = "";
    Term mTerm = null;
    Net mNet = null;
    boolean didCreatePinTemplate = false;

    private Set<String> mDidShowSkipInfo;

    private boolean isLayerUsable(String layerName) {
      if (mIgnoreLayerPattern == null) {
        return true;
      }
      return !mIgnoreLayerPattern.matcher(layerName).matches();
    }
  }
  
  private ParserMacro parserMacro = new ParserMacro();

	/**
	 * The {@link ParserLEFDEFStatement parser} of a LEF/DEF macro.
	 */
	private class ParserMacro implements ParserLEFDEFStatement {
		// Offset of the macro ORIGIN in database units.
		long templateDx = 0;
		long templateDy = 0;
		// if true, the template is removed again after the macro is read
		boolean doNotAdd = false;
		/**
		 * A pointer to the current DeviceTemplate instance.
		 */
		DeviceTemplate mDeviceTemplate = null;

		DeviceTemplate getTemplate() {
			return mDeviceTemplate;
		}

		private ParserMacro() {
			dispatch = Map.ofEntries(Map.entry("CLASS", (Dispatch) this::eClass),
					Map.entry("FIXEDMASK", (Dispatch) this::eFixedMask),
					Map.entry("FOREIGN", (Dispatch) this::eForeign),
					Map.entry("ORIGIN", (Dispatch) this::eOrigin),
					Map.entry("EEQ", (Dispatch) this::eEEQ),
					Map.entry("SIZE", (Dispatch) this::eSize),
					Map.entry("SYMMETRY", (Dispatch) this::eSymmetry),
					Map.entry("SITE", (Dispatch) this::eSite),
					Map.entry("PIN", (Dispatch) this::ePin),
					Map.entry("OBS", (Dispatch) this::eOBS),
					Map.entry("DENSITY", (Dispatch) this::eDensity),
					Map.entry("PROPERTY", (Dispatch) this::eProperty),
					Map.entry("END", (Dispatch) this::eEnd));
			mDidShowSkipInfo = new HashSet<>();
		}

		private PARSING_CONTROL eClass() throws MalformedLEFDEFException {
			String type = read().toUpperCase();
			if (type.equals("COVER"))
				processClassCover();
			else if (type.equals("RING"))
				processClassRing();
			else if (type.equals("BLOCK"))
				processClassBlock();
			else if (type.equals("PAD"))
				processClassPad();
			else if (type.equals("CORE"))
				processClassCore();
			else if (type.equals("ENDCAP"))
				processClassEndcap();
			else
				throw new MalformedLEFDEFException(fmtErrMsg("Unknown CLASS: " + type + " in MACRO " + mDeviceTemplate.getName()));
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eFixedMask() throws MalformedLEFDEFException {
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eForeign() throws MalformedLEFDEFException {
			// FOREIGN cellName [pt [orient]] ;
			try {
				String foreignCellName = read();
				if (foreignCellName.isEmpty())
					throw new MalformedLEFDEFException(fmtErrMsg("Failed to find foreignCellName in " + section));
				APoint2D pt = null;
				String orient = "";
				Double v = aDouble();
				if (v != null) {
					long ptx = toDB(v);
					long pty = toDB(eDouble());
					pt = new APoint2D(ptx, pty);
					if (accept(';')) {
						// (passed)
					} else {
						orient = read();
						expect(';');
					}
				} else {
					expect(';');
				}
				mDeviceTemplate.setValue("LEFDEF.FOREIGN", foreignCellName);
				if (pt != null)
					mDeviceTemplate.setValue("LEFDEF.FOREIGN.PT", pt);
				if (!orient.isEmpty())
					mDeviceTemplate.setValue("LEFDEF.FOREIGN.ORIENT", orient);
				return PARSING_CONTROL.MORE;
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("pt");
				throw new MalformedLEFDEFException(err);
			}
		}

		private PARSING_CONTROL eOrigin() throws MalformedLEFDEFException {
			processOrigin();
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEEQ() throws MalformedLEFDEFException {
			read();
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSize() throws MalformedLEFDEFException {
			processSize();
			expect(';');
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSymmetry() throws MalformedLEFDEFException {
			eLEFSymmetry();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eSite() throws MalformedLEFDEFException {
			read();
			if (accept(';')) {
				// (passed)
			} else {
				read();
				expect(';');
			}
			return PARSING_CONTROL.MORE;
		}

		ParserMacroPin parserMacroPin = null;

		private ParserMacroPin getParserMacroPin() {
			if (parserMacroPin == null)
				parserMacroPin = new ParserMacroPin(this);
			return parserMacroPin;
		}

		private PARSING_CONTROL ePin() throws MalformedLEFDEFException {
			parserMacroPin = getParserMacroPin();
			parserMacroPin.perform();
			return PARSING_CONTROL.MORE;
		}

		/**
		 * Compiled pattern of {@link #mObstacleLayerToRead}, created on first use.
		 */
		private Pattern readOBSLayers = null;
		/**
		 * Layers whose skip message has already been shown.
		 */
		private Set<String> mDidShowSkipInfo;
		/**
		 * The section being parsed, used in error messages.
		 */
		String section;
		/**
		 * The name of the macro being parsed. A member because it is to be compared to the value after keyword 'END'.
		 */
		String mMacroName;

		Pattern getReadOBSLayers() {
			if (readOBSLayers == null)
				readOBSLayers = Pattern.compile(mObstacleLayerToRead);
			return readOBSLayers;
		}

		/**
		 * Return a boolean value as to whether a obstacle layer shall be read.
		 * <p>
		 * If no layer pattern is supplied the function returns false.
		 * @param layerName the name of the obstacle layer
		 * @return boolean value, as to whether to read
		 */
		private boolean isOBSLayer(String layerName) {
			if (mObstacleLayerToRead == null)
				return false;
			return getReadOBSLayers().matcher(layerName).find();
		}

		private PARSING_CONTROL eOBS() throws MalformedLEFDEFException {
			readerLayerGeometries.perform();
			List<LayerGeometry> lgs = readerLayerGeometries.getLayerGeometries();
			List<LayerGeometry> doLgs = new LinkedList<>();
			for (LayerGeometry lg : lgs) {
				boolean doLayer;
				String layerName = lg.getLayerName();
				if (layerName == null || layerName.isEmpty())
					continue; // ignore a missing layer name
				doLayer = isOBSLayer(layerName);
				if (doLayer == false) {
					if (!mDidShowSkipInfo.contains(layerName)) {
						mDidShowSkipInfo.add(layerName);
						vDetails("Skip layer %s as it is not in read OBS layers pattern.", layerName);
					}
				} else {
					doLgs.add(lg);
				}
			}
			expect(LEFDEFSyntax.KW_END);
			applyOBS(doLgs);
			return PARSING_CONTROL.MORE;
		}

		private void applyOBS(List<LayerGeometry> lgs) throws MalformedLEFDEFException {
			if (lgs.isEmpty())
				return;
			Obstacle obs = Obstacle.create(mDb, Obstacle.ObstacleType.Routing, mCurrentDeviceTemplate);
			for (LayerGeometry lg : lgs) {
				String layerName = lg.getLayerName();
				Layer l = getLayer(layerName);
				List<LayerShape> s = lg.convertToLayerShapes(l);
				for (LayerShape ls : s)
					obs.addLayerShape(ls);
			}
		}

		/**
		 * Skips a DENSITY section up to its END.
		 * @return {@link PARSING_CONTROL#MORE}
		 */
		private PARSING_CONTROL eDensity() {
			after(LEFDEFSyntax.KW_END);
			return PARSING_CONTROL.MORE;
		}

		/**
		 * Parses a PROPERTY statement of the macro.
		 * <p>
		 * <b>Possible side effect: </b>When the property oioDefOutIgnore is non-zero, the current template is marked
		 * to be ignored on write.
		 * @throws MalformedLEFDEFException
		 */
		private PARSING_CONTROL eProperty() throws MalformedLEFDEFException {
			processProperty();
			return PARSING_CONTROL.MORE;
		}

		private PARSING_CONTROL eEnd() throws MalformedLEFDEFException {
			expect(mMacroName);
			return PARSING_CONTROL.DONE;
		}

		/**
		 * Read and parse the statements of a MACRO ... END macroName section.
		 * @throws MalformedLEFDEFException failed to use expect() to read a certain keyword
		 */
		private void parserObjectLevel() throws MalformedLEFDEFException {
			PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE;
			while (parsingLevel == PARSING_CONTROL.MORE) {
				parsingLevel = parseAttributeLevel();
			}
			return;
		}

		private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
			String keyword;
			while (";".equals(keyword = read())) {
				vError("UNEXPECTED ';' near line %d.", mCurLine);
			}
			Dispatch r = dispatch.get(keyword.toUpperCase());
			if (r == null) {
				vWarn("Error parsing 'MACRO %s'! Keyword '%s' is not in LEF spec. Near line %d. Skipped.", mMacroName, keyword,
						mCurLine);
				return tillLEFEOS();
			}
			return r.run();
		}

		/**
		 * A map from the keyword to its parsing function.
		 *
		 * Parsing functions are supposed to employ {@link LEFDEFParser} functions that exit on reading ";"/"END" + keyword.
		 */
		Map<String, Dispatch> dispatch;

		@Override
		public boolean perform() throws MalformedLEFDEFException {
			// MACRO macroName
			mMacroName = read();
			if (mMacroName.isEmpty())
				throw new MalformedLEFDEFException(fmtErrMsg("No macroName found!", "MACRO macroName"));
			section = "MACRO " + mMacroName;
			// Reset selectively for each loop of macro reading
			templateDx = 0;
			templateDy = 0;
			doNotAdd = false;

			vDebug("Reading template '%s'.", mMacroName);
			DeviceTemplate existingTemplate = DeviceTemplate.getDeviceTemplate(mSubstrate, mMacroName);
			if (existingTemplate != null && mIgnoreExistingTemplates) {
				vDebug("DeviceTemplate '%s' already exists, ignore the macro by that name.", mMacroName);
				mCurrentDeviceTemplate = null;
				return after(LEFDEFSyntax.KW_END, mMacroName);
			}
			mDeviceTemplate = DeviceTemplate.create(mSubstrate, mMacroName, !mIgnoreExistingTemplates);
			mUnscaledDeviceTemplates.add(mDeviceTemplate);
			Context context = getContext();
			context.mCreatedDeviceTemplates.add(mDeviceTemplate);
			if (context.mLefUnitName != null)
				mDeviceTemplate.setValue("sourceUnitName", context.mLefUnitName);
			if (context.mLefDbuPerLefUnit != null)
				mDeviceTemplate.setValue("sourceUnitDbuPer", context.mLefDbuPerLefUnit);
			if (mDeviceTemplate.getName().equals(mMacroName) || mUpdateExistingTemplates)
				;
			else
				vDebug("The template '%s' already exists in the design, the macro is being read into a new template named '%s'. The existing template will be replaced momentarily.",
						mMacroName,
						mDeviceTemplate.getName());
			mDeviceTemplate.setSourceType(DeviceTemplate.SourceType.LEFDEF);
			mDeviceTemplate.setSourceFile(mFileName);
			mDeviceTemplate.setSourceFileModifiedTime(getFile().lastModified());

			mFileMD5.ifPresent(md5 -> mDeviceTemplate.setValue(FLDNAME_MD5, md5));
			mCurrentDeviceTemplate = mDeviceTemplate;
			mCurrentDeviceTemplate.setType(DeviceTemplate.Type.CORE);// defaulted to core, can be changed
			mDeviceTemplate.setSubstrate(mSubstrate);
			// Dispatch
			parserObjectLevel();
			int pinsCountWithNoArea = 0;
			if (mCurrentDeviceTemplate.getBounds() == null) {
				vWarn("Macro '%s' does not seem to have any SIZE defined. The bounds will be defined by PIN extents.",
						mMacroName);
				ARect fake = new ARect(0, 0, 0, 0);
				for (PinTemplate pt : mCurrentDeviceTemplate.getPins()) {
					ARect r = pt.getBounds();
					if (r != null)
						fake.expand(pt.getBounds());
					else
						pinsCountWithNoArea++;
				}
				if (pinsCountWithNoArea > 0)
					vWarn("Macro " + mMacroName + " has " + pinsCountWithNoArea + " pins with no area defined.");
				mCurrentDeviceTemplate.setBounds(fake);
			}
			if (doNotAdd) {
				getContext().mCreatedDeviceTemplates.remove(mCurrentDeviceTemplate);
				mCurrentDeviceTemplate.deleteFromDb();
			} else if (mDeviceTemplate.getName().equals(mMacroName) || !mUpdateExistingTemplates)
				;
			else {
				markSourceReplaced(existingTemplate);
				existingTemplate.replaceWith(mDeviceTemplate);
				existingTemplate.deleteFromDb();
				mDeviceTemplate.setName(mMacroName);
			}
			return true;
		}

		private void markSourceReplaced(DeviceTemplate dt) {
			mReplacedLEFs.add(dt.getSourceFile());
		}

		private void processSize() throws MalformedLEFDEFException {
			try {
				double xSize = eDouble();
				expect(LEFDEFSyntax.KW_BY);
				double ySize = eDouble();
				APoint2D ll = APoint2D.Zero();
				APoint2D ur = new APoint2D(lefToDB(xSize), lefToDB(ySize));
				ARect r = ARect.create(ll, ur);
				r.moveBy(-templateDx, -templateDy);
				mCurrentDeviceTemplate.setBounds(r);
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("SIZE " + "width BY height");
				throw new MalformedLEFDEFException(err);
			}
		}

		private void processClassCover() {
			DeviceTemplate.Type type;
			if (accept(LEFDEFSyntax.KW_BUMP)) {
				type = DeviceTemplate.Type.BUMP;
			} else {
				type = DeviceTemplate.Type.COVER;
			}
			doNotAdd = !mReadCovers;
			if (mReadCovers)
				mCurrentDeviceTemplate.setType(type);
		}

		private void processClassRing() {
			doNotAdd = !mReadRings;
			if (mReadRings)
				mCurrentDeviceTemplate.setType(DeviceTemplate.Type.RING);
		}

		private void processClassBlock() {
			doNotAdd = !mReadBlocks;
			if (mReadBlocks) {

				if (accept(LEFDEFSyntax.KW_BLOCK_BLACKBOX)) {
					mCurrentDeviceTemplate.setType(DeviceTemplate.Type.HARDMACRO);
				} else if (accept(LEFDEFSyntax.KW_BLOCK_SOFT)) {
					mCurrentDeviceTemplate.setType(DeviceTemplate.Type.SOFTMACRO);
				} else {
					mCurrentDeviceTemplate.setType(DeviceTemplate.Type.BLOCK);
				}
			}
		}

		private void processClassPad() {
			// the optional PAD subtype is consumed but does not change the type
			if (accept(LEFDEFSyntax.KW_INPUT)) {
			} else if (accept(LEFDEFSyntax.KW_OUTPUT)) {
			} else if (accept(LEFDEFSyntax.KW_INOUT)) {
			} else if (accept(LEFDEFSyntax.KW_POWER)) {
			} else if (accept(LEFDEFSyntax.KW_SPACER)) {
			} else if (accept(LEFDEFSyntax.KW_AREAIO)) {
			}
			mCurrentDeviceTemplate.setType(DeviceTemplate.Type.PAD);
		}

		private void processClassCore() {
			// the optional CORE subtype is consumed but does not change the type
			if (accept(LEFDEFSyntax.KW_FEEDTHRU)) {
			} else if (accept(LEFDEFSyntax.KW_TIEHIGH)) {
			} else if (accept(LEFDEFSyntax.KW_TIELOW)) {
			} else if (accept(LEFDEFSyntax.KW_SPACER)) {
			} else if (accept(LEFDEFSyntax.KW_ANTENNACELL)) {
			} else if (accept(LEFDEFSyntax.KW_WELLTAP)) {
			}
			doNotAdd = !mReadCores;
			if (mReadCores)
				mCurrentDeviceTemplate.setType(DeviceTemplate.Type.CORE);
		}

		/** Reads the required ENDCAP subtype. */
		private void processClassEndcap() throws MalformedLEFDEFException {
			if (accept(LEFDEFSyntax.KW_PRE) || accept(LEFDEFSyntax.KW_POST) || accept(LEFDEFSyntax.KW_TOPLEFT)
					|| accept(LEFDEFSyntax.KW_TOPRIGHT) || accept(LEFDEFSyntax.KW_BOTTOMLEFT)
					|| accept(LEFDEFSyntax.KW_BOTTOMRIGHT)) {
			} else {
				throw new MalformedLEFDEFException(
						fmtErrMsg(read(), "PRE | POST | TOPLEFT | TOPRIGHT | BOTTOMLEFT | BOTTOMRIGHT"));
			}
			doNotAdd = !mReadEndCaps;
			if (mReadEndCaps)
				mCurrentDeviceTemplate.setType(DeviceTemplate.Type.ENDCAP);
		}

		/**
		 * ORIGIN x y ;
		 * @throws MalformedLEFDEFException
		 */
		private void processOrigin() throws MalformedLEFDEFException {
			try {
				templateDx = lefToDB(eDouble());
				templateDy = lefToDB(eDouble());
				ARect r = mCurrentDeviceTemplate.getBB();
				r.moveBy(-templateDx, -templateDy);
				mCurrentDeviceTemplate.setBounds(new ARect(r));
			} catch (NumberFormatException e) {
				String err = fmtErrMsg("ORIGIN " + "pt ");
				throw new MalformedLEFDEFException(err);
			}
		}

		/**
		 * Reads a LEF PROPERTY statement.
		 * @throws MalformedLEFDEFException
		 */
		private void processProperty() throws MalformedLEFDEFException {
			PropertyValue pv = parseProperty("MACRO");
			if (pv.getDesc() != null && pv.getDesc().name.equals("oioDefOutIgnore")
					&& Integer.parseInt(pv.getValue()) != 0)
				mDeviceTemplate.setValue("LEFDEF.ignoreOnWrite", true);
		}
	}

    protected void putDevLLAt(Device d, APoint2D ll) {
        d.setLoc(ll);
        ARect bb = d.getLocalBB();
        long xOff = ll.getX() - bb.getLL().getX();
        long yOff = ll.getY() - bb.getLL().getY();
        if (mScaleFactor != 1.0) {
            xOff = (long) (xOff / mScaleFactor);
            yOff = (long) (yOff / mScaleFactor);
        }
        APoint2D newPos = new APoint2D(ll.getX() + xOff, ll.getY() + yOff);
        d.setLoc(newPos);
    }

    /**
     * Get or create the layer with name layerName.
     *
     * @param layerName
     * @return
     */
    private Layer getLayer(String layerName) throws MalformedLEFDEFException {
        Layer l = mSubstrate.getLayer(layerName);
        if (l == null) {
            l = Layer.create(mSubstrate, layerName, mLayerOrder++, Design.micronToInternal(mDb, 2.0));
            if (l == null) {
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to create layer: " + layerName));
            }
        }

        return l;
    }

    /**
     * Holds information for iteration.
     */
    private class StepPattern {
        long numX, numY;
        long spaceX, spaceY;

        StepPattern(long numX, long numY, long spaceX, long spaceY) {
            this.numX = numX;
            this.numY = numY;
            this.spaceX = spaceX;
            this.spaceY = spaceY;
        }
    }

    /**
     * Helper class to convert geometry shapes to LayerShape.
     */
    private class LayerGeometryShape {
        final Class<? extends AGeom> type;
        final List<APoint2D> pts;
        final StepPattern stepPattern;

        LayerGeometryShape(Class<? extends AGeom> type, List<APoint2D> pts, StepPattern stepPattern) {
            this.type = type;
            this.pts = pts;
            this.stepPattern = stepPattern;
        }

        public List<APoint2D> getPts() {
            return pts;
        };

        public StepPattern getStepPattern(StepPattern pattern) {
            return stepPattern;
        }

        public LayerShape convertToLayerShape(Layer layer, long width) throws MalformedLEFDEFException {
            if (type.equals(APolygon.class)) {
                APolygon poly = new APolygon(pts);
                return LayerShape.create(null, layer, null, poly);
            } else if (type.equals(APath.class)) {
                APath path = new APath(width, pts);
                return LayerShape.create(null, layer, null, path);
            } else if (type.equals(ARect.class)) {
                ARect rect = ARect.create(pts.get(0), pts.get(1));
                return LayerShape.create(null, layer, null, rect);
            }

            throw new MalformedLEFDEFException(fmtErrMsg("Unrecognized geometry type:" + type));
        }
    }

    /**
     * Helper class to convert geometry vias to LayerShape.
     *
     */
    private static class LayerGeometryVia {

        private final String viaName;
        private final APoint2D pt;
        private final StepPattern stepPattern;

        LayerGeometryVia(String viaName, APoint2D pt, StepPattern stepPattern) {
            this.viaName = viaName;
            this.pt = pt;
            this.stepPattern = stepPattern;
        }

        public APoint2D getPt() {
            return pt;
        }

        public StepPattern getStepPattern() {
            return stepPattern;
        }

        public LayerShape convertToLayerShape(Layer layer, long width) {
            vWarn("VIA in PORT of MACRO PIN is not supported yet. VIA name: '%s'.", viaName);
            return null;
        }

    }

    private class LayerGeometry {

        final String layerName;

        private LayerGeometry() {
            throw new IllegalArgumentException("Need to use the other constructor!");
        }

        private final List<LayerGeometryShape> mShapes = new LinkedList<>();
        private final List<LayerGeometryVia> mVias = new LinkedList<>();
        final boolean exceptPGNet;
        final long minSpacing;
        final long designRuleWidth;
        final long width;

        public boolean isEmpty() {
            return mShapes.isEmpty() && mVias.isEmpty();
        }

        LayerGeometry(boolean exceptPGNet, long minSpacing, long designRuleWidth, long width, String layerName) {
            this.exceptPGNet = exceptPGNet;
            this.minSpacing = minSpacing;
            this.designRuleWidth = designRuleWidth;
            this.width = width;
            this.layerName = layerName;
        }

        public String getLayerName() {
            return layerName;
        }

        public List<LayerGeometryShape> getShapes() {
            return mShapes;
        }

        public List<LayerGeometryVia> getVias() {
            return mVias;
        }

        public boolean getExceptPGNet() {
            return exceptPGNet;
        }

        public double getMinSpacing() {
            return minSpacing;
        }

        public double getDesignRuleWidth() {
            return designRuleWidth;
        }

        public double getWidth() {
            return width;
        }

        public void addShape(LayerGeometryShape shape) {
            mShapes.add(shape);
        }

        public void addVia(LayerGeometryVia via) {
            mVias.add(via);
        }

        public List<LayerShape> convertToLayerShapes(Layer layer) throws MalformedLEFDEFException {
            List<LayerShape> shapes = new LinkedList<LayerShape>();
            // Without an explicit width, fall back to the layer's width.
            long w = width <= 0 ? layer.getWidth() : width;
            for (LayerGeometryShape s : mShapes) {
                LayerShape ls = s.convertToLayerShape(layer, w);
                if (ls != null) {
                    shapes.add(ls);
                }
            }
            for (LayerGeometryVia v : mVias) {
                LayerShape ls = v.convertToLayerShape(layer, w);
                if (ls != null) {
                    shapes.add(ls);
                }
            }
            return shapes;
        }
    }

    /**
     * Reads LAYER and VIA geometry statements.
     *
     * <pre>
     * [{PATH | RECT | POLYGON} float float ... ;]...
     * [VIA float float vianame DO numX BY numY STEP spaceX spaceY ;]...
     * </pre>
     *
     */
    private class ReaderLayerGeometries implements ParserLEFDEFStatement {
        Map<String, Dispatch> dispatch;

        private ReaderLayerGeometries() {
            dispatch = Map.ofEntries(Map.entry("PATH", (Dispatch) this::ePath), Map.entry("RECT", (Dispatch) this::eRect),
                    Map.entry("POLYGON", (Dispatch) this::ePolygon));
        }

        boolean exceptPGNet = false;

        private void eExceptPGNet() {
            exceptPGNet = true;
        }

        double minSpacing = Double.NaN;

        private void eSpacing() {
            minSpacing = eDouble();
        }

        double designRuleWidth = Double.NaN;

        private void eDesignRuleWidth() {
            designRuleWidth = eDouble();
        }

        double width = Double.NaN;

        private void eWidth() throws MalformedLEFDEFException {
            width = eDouble();
            expect(CHAR_SEMI);
        }

        private PARSING_CONTROL ePath() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            List<APoint2D> pts = aLEFPoints(LEFDEFParser.this::lefToDB);
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryShape shape = new LayerGeometryShape(APath.class, pts, sp);
            lg.addShape(shape);
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL eRect() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            List<APoint2D> pts = aLEFPoints(LEFDEFParser.this::lefToDB);
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryShape shape = new LayerGeometryShape(ARect.class, pts, sp);
            lg.addShape(shape);
            return PARSING_CONTROL.MORE;
        }

        private PARSING_CONTROL ePolygon() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            List<APoint2D> pts = aLEFPoints(LEFDEFParser.this::lefToDB);
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryShape shape = new LayerGeometryShape(APolygon.class, pts, sp);
            lg.addShape(shape);
            return PARSING_CONTROL.MORE;
        }

        List<LayerGeometry> layerGeometries = null;

        public List<LayerGeometry> getLayerGeometries() {
            return layerGeometries;
        }

        LayerGeometry layerGeometry = null;
        String mLayerName;

        private LayerGeometry getLayerGeometry() {
            if (layerGeometry == null) {
                layerGeometry = new LayerGeometry(exceptPGNet, lefToDB(minSpacing), lefToDB(designRuleWidth),
                        lefToDB(width), mLayerName);
            }
            return layerGeometry;
        }

        /**
         * DO numX BY numY STEP spaceX spaceY
         */
        private StepPattern getStepPattern() throws MalformedLEFDEFException {
            expect(LEFDEFSyntax.KW_DO);
            Long numX = aLong();
            expect(LEFDEFSyntax.KW_BY);
            Long numY = aLong();
            expect(LEFDEFSyntax.KW_STEP);
            Double spaceX = aDouble();
            Double spaceY = aDouble();
            if (numX == null || numY == null || spaceX == null || spaceY == null) {
                throw new MalformedLEFDEFException(
                        fmtErrMsg("Failed to parse stepPattern", "DO numX BY numY STEP spaceX spaceY"));
            }
            return new StepPattern(numX, numY, lefToDB(spaceX), lefToDB(spaceY));
        }

        private void parserObjectLevel() throws MalformedLEFDEFException {
            for (PARSING_CONTROL parsingLevel = PARSING_CONTROL.MORE; parsingLevel == PARSING_CONTROL.MORE;) {
                parsingLevel = parseAttributeLevel();
            }
        }

        private PARSING_CONTROL parseAttributeLevel() throws MalformedLEFDEFException {
            String keyword = peekString().toUpperCase();
            Dispatch r = dispatch.get(keyword);
            if (r == null) {
                return PARSING_CONTROL.DONE;
            }
            read(); // consume the keyword accepted.
            return r.run();
        }

        @Override
        public boolean perform() throws MalformedLEFDEFException {
            layerGeometries = new LinkedList<>();
            while (true) {
                prepareForNewLayerGeometry();
                if (accept(LEFDEFSyntax.KW_LAYER)) {
                    eLayer();
                } else if (accept(LEFDEFSyntax.KW_VIA)) {
                    eVia();
                } else {
                    return true;
                }
            }
        }

        private void prepareForNewLayerGeometry() {
            mLayerName = null;
            exceptPGNet = false;
            designRuleWidth = Double.NaN;
            minSpacing = Double.NaN;
            width = Double.NaN;
            layerGeometry = null;
        }

        private void eLayer() throws MalformedLEFDEFException {
            mLayerName = read();
            if (accept(LEFDEFSyntax.KW_EXCEPTPGNET)) {
                eExceptPGNet();
            }
            if (accept(LEFDEFSyntax.KW_SPACING)) {
                eSpacing();
            } else if (accept(LEFDEFSyntax.KW_DESIGNRULEWIDTH)) {
                eDesignRuleWidth();
            }
            expect(CHAR_SEMI);
            if (accept(LEFDEFSyntax.KW_WIDTH)) {
                eWidth();
            }
            parserObjectLevel();
            if (layerGeometry != null) {
                layerGeometries.add(layerGeometry);
            }
        }

        private void eVia() throws MalformedLEFDEFException {
            aMask();
            boolean isIterate = accept(LEFDEFSyntax.KW_ITERATE);
            APoint2D pt = aLEFPoint(LEFDEFParser.this::lefToDB);
            String viaName = read();
            StepPattern sp = isIterate ? getStepPattern() : null;
            LayerGeometry lg = getLayerGeometry();
            LayerGeometryVia via = new LayerGeometryVia(viaName, pt, sp);
            lg.addVia(via);
            expect(CHAR_SEMI);
            if (layerGeometry != null) {
                layerGeometries.add(layerGeometry);
            }
        }

        /**
         * Transforming LEF point to internal point for the sake of the unit difference.
         *
         * @return
         * @throws MalformedLEFDEFException
         */
        private List<APoint2D> aLEFPoints(DoubleToLongFunction unitConvert) throws MalformedLEFDEFException {
            List<APoint2D> pts = new LinkedList<>();
            while (!accept(CHAR_SEMI)) {
                APoint2D pt = aLEFPoint(unitConvert);
                if (pt == null) {
                    return pts;
                } else {
                    pts.add(pt);
                }
            }
            return pts;
        }

        private APoint2D aLEFPoint(DoubleToLongFunction unitConvert) throws MalformedLEFDEFException {
            Double dX = aDouble();
            if (dX == null)
                return null;

            Double dY = aDouble();

            if (dY == null)
                throw new MalformedLEFDEFException(fmtErrMsg("Failed to find y of a point"));

            long x = unitConvert.applyAsLong(dX);
            long y = unitConvert.applyAsLong(dY);

            return new APoint2D(x, y);
        }
    }

    private APolygon eDEFPolygon() throws MalformedLEFDEFException {
        List<APoint2D> pts = aDEFPoints();
        if (pts.size() < 2) {
            throw new MalformedLEFDEFException(fmtErrMsg("Polygon has less than 2 points"));
        }
        return new APolygon(pts);
    }

    /**
     * Skips everything up to and including the matching ENDEXT.
     */
    private void eDEFBeginExt() throws MalformedLEFDEFException {
        if (!after(LEFDEFSyntax.KW_ENDEXT)) {
            throw new MalformedLEFDEFException(fmtErrMsg("Failed to find matching ENDEXT for BEGINEXT"));
        }
    }

    /**
     * Skips everything up to and including the next ';'.
     */
    private PARSING_CONTROL tillLEFEOS() throws MalformedLEFDEFException {
        if (!after(CHAR_SEMI)) {
            throw new MalformedLEFDEFException("Failed to find ';'. Near line %d.", Long.valueOf(mCurLine));
        }
        return PARSING_CONTROL.MORE;
    }

    /**
     *
     * @param lefv
     * @return internal unit of APL kernel.
     */
    private long lefToDB(double lefv) {
        return Math.round(lefv * mInternalToMicron);
    }

    /**
     * Unlike lefToDB, the value is also divided by mDefDbuPerDefUnit.
     *
     * @param lefdefV
     * @return
     */
    private long toDB(double lefdefV) {
        return Math.round(lefdefV * mInternalToMicron / mDefDbuPerDefUnit);
    }

    private long toDEFUnit(double dbV) {
        return Math.round(dbV * mDefDbuPerDefUnit / mInternalToMicron);
    }

    /**
     * Scales the pending layer shapes and device templates by mScaleFactor and clears the pending lists.
     */
    protected void scaleCreatedObjects() {
        if (mScaleFactor == 1.0)
            return;
        AffineTransform x = AffineTransform.getScaleInstance(mScaleFactor, mScaleFactor);
        for (LayerShape ls : mUnscaledLayerShapes) {
            ls.transform(x);
        }
        mUnscaledLayerShapes.clear();
        for (DeviceTemplate dt : mUnscaledDeviceTemplates) {
            dt.transform(x);
        }
        mUnscaledDeviceTemplates.clear();
    }

    /**
     * Update to a new TokenInfo.
     */
    private void next() {
        mTokenInfo = popTokenInfo();
    }

    private void next(char stop1, char stop2) throws MalformedLEFDEFException {
        mTokenInfo = popStopCharInfo(stop1, stop2);
        if (mTokenInfo == null)
            throw new MalformedLEFDEFException(
                    fmtErrMsg(String.format("Failed to find either '%c' or '%c'.", stop1, stop2)));
    }

    private boolean isEOF() {
        return mTokenInfo == null;
    }

    /**
     * Using String for case sensitive comparison.
     *
     * @param caseSensitiveSymbol
     */
    private boolean accept(String caseSensitiveSymbol) {
        if (mTokenInfo.accept(caseSensitiveSymbol)) {
            next();
            return true;
        }
        return false;
    }


    private static final char CHAR_PLUS = '+';
    private static final char CHAR_SEMI = ';';
    private static final char CHAR_DASH = '-';


    private boolean mFixedMask;

    private class ParserDEFPropertyDefinitions implements ParserLEFDEFStatement {


        @Override
        public boolean perform() throws MalformedLEFDEFException {
            propertyDescriptors = new HashMap<>();

            while (true) {
                if (accept(LEFDEFSyntax.KW_END)) {
                    expect(LEFDEFSyntax.KW_PROPERTYDEFINITIONS);
                    return true;
                }
                String objectType = read(); // e.g., DESIGN
                PropertyValue pv = parsePropertyDefinition(objectType);
                if (objectType.equals("DESIGN") && pv != null) {
                    deferredDesignProperties.add(pv);
                }
            }

        }

        private PropertyValue parsePropertyDefinition(String objectType) throws MalformedLEFDEFException {
            String propName = read();
            String propType = read(); // e.g., STRING
            PropertyType pt = PropertyType.fromDefKeyword(propType);
            if (pt == null) {
                throw new MalformedLEFDEFException(fmtErrMsg("Unsupported property type: " + propType));
            }
            double min = Double.NaN;
            double max = Double.NaN;
            if (accept(LEFDEFSyntax.KW_RANGE)) {
                min = eDouble();
                max = eDouble();

            }
            DefPropertyDescriptor pd = new DefPropertyDescriptor(objectType, propName, pt, min, max);
            propertyDescriptors.put(new APair<>(objectType, propName), pd);
            if (!accept(CHAR_SEMI)) {
                String val = read();
                expect(CHAR_SEMI);
                PropertyValue pv = new PropertyValue(pd, val);
                return pv;
            }

            return null;
        }

    };

    private DefPropertyDescriptor getPropDefn(String objType, String propName) {
        APair<String,String> key = new APair<>(objType,  propName);
        DefPropertyDescriptor rv = propertyDescriptors.computeIfAbsent(key, newkey -> {
            vDebug("Unsupport: Missing property definition for '%s'.", propName);
            return new DefPropertyDescriptor(objType, propName, PropertyType.String);
        });
        return rv;
    }

    private PropertyValue parseProperty(String objType) throws MalformedLEFDEFException {
            String name = read();
            String val = read();
            val = removeQuotes(val);
            expect(CHAR_SEMI);
            return new PropertyValue(getPropDefn(objType, name), val);
    }

    private String getDesignName() throws MalformedLEFDEFException {
        mDesignName = read();
        expect(CHAR_SEMI);
        return mDesignName;
    }

    private void eDesign() throws MalformedLEFDEFException {
        getDesignName();
        mCurrentDie = getOrCreateTopDevice();
    }

    private boolean accept(char[] upperCaseSymbol) {
        if (mTokenInfo.accept(upperCaseSymbol)) {
            next();
            return true;
        }
        return false;
    }

    private boolean accept(char c) {
        if (mTokenInfo.accept(c)) {
            next();
            return true;
        }
        return false;
    }

    private Long aLong() {
        Long val = mTokenInfo.aLong();
        if (val != null) {
            next();
        }
        return val;
    }

    private String aOrient() {
        for (LEFDEFSyntax.Orientation o : LEFDEFSyntax.Orientation.values()) {
            if (accept(o.getChars())) {
                return o.name();
            }
        }
        return null;
    }

    private Double aDouble() {
        Double val = mTokenInfo.aDouble();
        if (val != null) {
            next();
        }
        return val;
    }

    private int eInt() {
        int v = mTokenInfo.eInt();
        next();
        return v;
    }

    private long eLong() {
        long v = mTokenInfo.eLong();
        next();
        return v;
    }

    private double eDouble() {
        double v = mTokenInfo.eDouble();
        next();
        return v;
    }

    private void expect(char symbolCode) throws MalformedLEFDEFException {
        if (!accept(symbolCode)) {
            throw new MalformedLEFDEFException(fmtErrMsg(mTokenInfo, symbolCode));
        }
    }

    private void expect(char[] symbolCodes) throws MalformedLEFDEFException {
        if (!accept(symbolCodes)) {
            throw new MalformedLEFDEFException(fmtErrMsg(mTokenInfo, symbolCodes));
        }
    }

    private void expect(String caseSensitiveSymbol) throws MalformedLEFDEFException {
        if (!accept(caseSensitiveSymbol)) {
            throw new MalformedLEFDEFException(fmtErrMsg(mTokenInfo, caseSensitiveSymbol));
        }
    }

    private String read() {
        String token = mTokenInfo.getString();
        next();
        return token;
    }

    private String peekString() {
        return mTokenInfo.getString();
    }

    private TokenParser.TokenInfo peek() {
        return mTokenInfo;
    }

    private boolean after(char[] s1, char[] s2) {
        while (after(s1)) {
            if (accept(s2)) {
                return true;
            }
        }
        return false;
    }

    private boolean after(char[] s1, String s2) {
        while (after(s1)) {
            if (accept(s2)) {
                return true;
            }
        }
        return false;
    }

    private boolean after(char statementEndChar) {
        if (accept(statementEndChar)) {
            return true;
        }
        if (findChar(statementEndChar)) {
            next();
            return true;
        }
        return false;
    }

    private boolean after(char[] uppercaseLetterWords) {
        if (accept(uppercaseLetterWords)) {
            return true;
        }
        if (findWord(uppercaseLetterWords)) {
            next();
            return true;
        }
        return false;
    }

    private PARSING_CONTROL tillNewObjectOrAttribute() throws MalformedLEFDEFException {
        next('-', '+');
        if (peek().accept('+')) {
            return PARSING_CONTROL.MORE;
        }
        return PARSING_CONTROL.DONE;
    }

    private void eLEF() throws MalformedLEFDEFException {
        while (!isEOF()) {
            if (accept(LEFDEFSyntax.KW_VERSION)) {
                if (!eLEFVersion()) {
                    return;
                }
            } else if (accept(LEFDEFSyntax.KW_BUSBITCHARS)) {
                eLEFBusBitChars();
            } else if (accept(LEFDEFSyntax.KW_DIVIDERCHAR)) {
                eLEFDividerChar();
            } else if (accept(LEFDEFSyntax.KW_UNITS)) {
                eLEFUnits();
            } else if (accept(LEFDEFSyntax.KW_MANUFACTURINGGRID)) {
                eManufacturingGrid();
            } else if (accept(LEFDEFSyntax.KW_USEMINSPACING)) {
                eLEFUseMinSpacing();
            } else if (accept(LEFDEFSyntax.KW_CLEARANCEMEASURE)) {
                eLEFClearanceMeasure();
            } else if (accept(LEFDEFSyntax.KW_PROPERTYDEFINITIONS)) {
                parserLEFPropertyDefinitions.perform();
            } else if (accept(LEFDEFSyntax.KW_FIXEDMASK)) {
                mFixedMask = true;
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_LAYER)) {
                parserLayer.perform();
            } else if (accept(LEFDEFSyntax.KW_MAXVIASTACK)) {
                eMaxViaStack();
            } else if (accept(LEFDEFSyntax.KW_VIARULE)) {
                parserLEFViaRule.perform();
            } else if (accept(LEFDEFSyntax.KW_VIA)) {
                parserVia.perform();
            } else if (accept(LEFDEFSyntax.KW_NONDEFAULTRULE)) {
                parserDoNondefaultRule.perform();
            } else if (accept(LEFDEFSyntax.KW_SITE)) {
                eLEFSite();
            } else if (accept(LEFDEFSyntax.KW_MACRO)) {
                parserMacro.perform();
            } else if (accept(LEFDEFSyntax.KW_BEGINEXT)) {
                eLEFBeginExt();
            } else if (accept(LEFDEFSyntax.KW_NAMESCASESENSITIVE)) {
                eNamesCaseSensitive();
            } else if (accept(LEFDEFSyntax.KW_END)) {
                expect(LEFDEFSyntax.KW_LIBRARY);
                break;
            } else {
                /*
                 * Unknown top level keyword: warn and skip the whole section up to
                 * its matching 'END keyword'.
                 */
                String unknown = read().toUpperCase();
                vWarn("Unrecognized keyword: '%s' near line %d. Continue parsing after '%s %s'.", unknown,
                        mCurLine, "END", unknown);
                after(LEFDEFSyntax.KW_END, unknown);
            }
        }
    }

    private boolean eLEFSite() throws MalformedLEFDEFException {

        String siteName = read();
        while (true) {
            if (accept(LEFDEFSyntax.KW_CLASS)) {
                boolean isCoreSite;
                if (accept(LEFDEFSyntax.KW_PAD)) {
                    isCoreSite = false;
                } else if (accept(LEFDEFSyntax.KW_CORE)) {
                    isCoreSite = true;
                } else {
                    throw new MalformedLEFDEFException(fmtErrMsg("CLASS {PAD | CORE} "));
                }
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_SYMMETRY)) {
                eLEFSymmetry();
            } else if (accept(LEFDEFSyntax.KW_ROWPATTERN)) {
                eLEFRowPattern();
            } else if (accept(LEFDEFSyntax.KW_SIZE)) {
                eSize();
            } else if (accept(LEFDEFSyntax.KW_END)) {
                expect(siteName);
                return true;
            }
        }
    }

    private void eSize() throws MalformedLEFDEFException {
        try {
            String width = read();
            expect(LEFDEFSyntax.KW_BY);
            String height = read();
            expect(';');
        } catch (NumberFormatException e) {
            String err = fmtErrMsg("SIZE width BY height");
            throw new MalformedLEFDEFException(err);
        }
    }

    private boolean eLEFSymmetry() throws MalformedLEFDEFException {
        while (accept('X') || accept('Y') || accept(LEFDEFSyntax.KW_R90)) {
            if (accept(';')) {
                return true;
            }
        }
        throw new MalformedLEFDEFException(fmtErrMsg("X | Y | R90"));
    }

    private boolean eLEFRowPattern() {
        do {
            read(); // SITE
            read(); // [FN|N|S|FS]
        } while (!accept(';'));
        return true;
    }

    private boolean eLEFVersion() throws MalformedLEFDEFException {
        String version = read();
        if (!(version.startsWith("5.7") || version.startsWith("5.8"))) {
            vWarn("Supported LEF version is 5.7+. This LEF is of version %s. There might be errors.", version);
        }
        expect(';');
        return true;
    }
    /** Bus bit delimiter pair, e.g. '[' and ']'. */
    private char[] mBusBitChar = new char[2];

    private boolean eLEFBusBitChars() throws MalformedLEFDEFException {
        String quotedDelimiterPair = read();
        if (quotedDelimiterPair.length() != 4) {
            throw new MalformedLEFDEFException("Expect \"delimiterPair\" of 4 characters, but got: '%s', near line %d.",
                    quotedDelimiterPair, mCurLine);
        } else if ('"' != quotedDelimiterPair.charAt(0) || '"' != quotedDelimiterPair.charAt(3)) {
            throw new MalformedLEFDEFException("Expect quotes around delimiterPair, but got: '%s', near line %d.",
                    quotedDelimiterPair, mCurLine);
        }
        mBusBitChar[0] = quotedDelimiterPair.charAt(1);
        mBusBitChar[1] = quotedDelimiterPair.charAt(2);
        expect(';');
        return true;
    }

    private char mDividerChar;

    private boolean eLEFDividerChar() throws MalformedLEFDEFException {
        String quotedcharacter = read();
        if (quotedcharacter.length() != 3) {
            throw new MalformedLEFDEFException("Expect \"character\" of 3 characters, but got: '%s', near line %d.",
                    quotedcharacter, mCurLine);
        }
        if ('"' != quotedcharacter.charAt(0) || '"' != quotedcharacter.charAt(2)) {
            throw new MalformedLEFDEFException("Expect quotes around quotedcharacter, but got: '%s', near line %d.",
                    quotedcharacter, mCurLine);
        }
        mDividerChar = quotedcharacter.charAt(1);
        expect(';');
        return true;
    }

    long mCapacitancePicofaradsConvertFactor = 1;
    long mDatabaseMicronsConvertFactor = 1;

    private boolean eLEFUnits() throws MalformedLEFDEFException {
        while (true) {
            if (accept(LEFDEFSyntax.KW_TIME)) {
                expect(LEFDEFSyntax.KW_NANOSECONDS);
                String unit = read();
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_CAPACITANCE)) {
                expect(LEFDEFSyntax.KW_PICOFARADS);
                mCapacitancePicofaradsConvertFactor = Long.valueOf(read());
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_RESISTANCE)) {
                expect(LEFDEFSyntax.KW_OHMS);
                String unit = read();
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_POWER)) {
                expect(LEFDEFSyntax.KW_MILLIWATTS);
                String unit = read();
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_CURRENT)) {
                expect(LEFDEFSyntax.KW_MILLIAMPS);
                String unit = read();
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_VOLTAGE)) {
                expect(LEFDEFSyntax.KW_VOLTS);
                String unit = read();
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_DATABASE)) {
                expect(LEFDEFSyntax.KW_MICRONS);
                mDatabaseMicronsConvertFactor = Long.valueOf(read());
                processLEFUnit("MICRONS", mDatabaseMicronsConvertFactor);
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_FREQUENCY)) {
                expect(LEFDEFSyntax.KW_MEGAHERTZ);
                String unit = read();
                expect(';');
            } else {
                break; // END UNITS
            }
        }

        if (accept(LEFDEFSyntax.KW_END)) {
            expect(LEFDEFSyntax.KW_UNITS);
        } else {
            throw new MalformedLEFDEFException("Not a valid UNIT: '%s', near line %d.", read(), mCurLine);
        }

        return true;
    }

    private void processLEFUnit(String unitName, long d) {
        mDefDbuPerDefUnit = 1;
        getContext().mLefUnitName = unitName;
        getContext().mLefDbuPerLefUnit = (double) d;
        // tag templates created so far with the LEF unit
        getContext().mCreatedDeviceTemplates.stream()
                .filter(t -> !t.hasSoftValue("sourceUnitName"))
                .forEach(t -> {
                    t.setValue("sourceUnitName", getContext().mLefUnitName);
                    t.setValue("sourceUnitDbuPer", getContext().mLefDbuPerLefUnit);
                });
    }

    private boolean eLEFBeginExt() {
        String logiName = read();
        while (true) {
            if (accept(LEFDEFSyntax.KW_ENDEXT)) {
                return true;
            } else {
                read();
                read();
            }
        }
    }

    private boolean isUseMinSpacingOBSOn;

    private boolean eLEFUseMinSpacing() throws MalformedLEFDEFException {
        expect(LEFDEFSyntax.KW_OBS);
        if (accept(LEFDEFSyntax.KW_ON)) {
            isUseMinSpacingOBSOn = true;
        } else if (accept(LEFDEFSyntax.KW_OFF)) {
            isUseMinSpacingOBSOn = false;
        } else {
            throw new MalformedLEFDEFException(fmtErrMsg("Expect ON or OFF"));
        }
        expect(';');
        return true;
    }

    boolean mClearanceMeasureEuclidean;

    private boolean eLEFClearanceMeasure() throws MalformedLEFDEFException {
        if (accept(LEFDEFSyntax.KW_MAXXY)) {
            mClearanceMeasureEuclidean = false;
        } else if (accept(LEFDEFSyntax.KW_EUCLIDEAN)) {
            mClearanceMeasureEuclidean = true;
        } else {
            throw new MalformedLEFDEFException(
                    String.format("Expect %s or %s, but got:'%s'. Near line %d.", LEFDEFSyntax.KW_MAXXY,
                            LEFDEFSyntax.KW_EUCLIDEAN, read(), mCurLine));
        }
        expect(';');
        return true;
    }


    long mMaxViaStack;
    String mMaxViaStackBottomLayer;
    String mMaxViaStackTopLayer;

    private boolean eMaxViaStack() throws MalformedLEFDEFException {
        mMaxViaStack = Long.valueOf(read());
        if (accept(LEFDEFSyntax.KW_RANGE)) {
            mMaxViaStackBottomLayer = read();
            mMaxViaStackTopLayer = read();
        }
        expect(';');
        return true;
    }

    /** Taper rule name: empty for TAPER, null if none. */
    String mTaperRule;

    private boolean aTaper() {
        mTaperRule = null;
        if (accept(LEFDEFSyntax.KW_TAPER)) {
            mTaperRule = "";
        } else if (accept(LEFDEFSyntax.KW_TAPERRULE)) {
            mTaperRule = read();
        } else {
            return false;
        }
        return true;
    }

    /** Via style number, -1 if none. */
    long mStyleNum;

    private boolean aStyle() {
        mStyleNum = -1;
        if (accept(LEFDEFSyntax.KW_STYLE)) {
            mStyleNum = eLong();
        } else {
            return false;
        }
        return true;
    }


    private boolean aMask() {
        if (accept(LEFDEFSyntax.KW_MASK)) {
            mMaskNum = eInt();
        } else {
            return false;
        }
        return true;
    }

    private void eMask() throws MalformedLEFDEFException {
        expect(LEFDEFSyntax.KW_MASK);
        mMaskNum = eInt();
    }

    private boolean aPropertyRowCol() throws MalformedLEFDEFException {
        try {
            if (accept(LEFDEFSyntax.KW_ROWCOL)) {
                String cutRows = read();
                String cutCols = read();
                return true;
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            String err = fmtErrMsg("ROWCOL numCutRows numCutCols");
            throw new MalformedLEFDEFException(err);
        }
    }

    private PARSING_CONTROL eLEFPropertyLEF58UseViaCutClass() throws MalformedLEFDEFException {
        read(); // via cut class
        expect(';');
        return PARSING_CONTROL.MORE;
    }

    private String removeQuotes(String s) {
        if (s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private void eComponentMaskShift() {
        after(';');
    }

    // ---------------------------------------------------------------------------------------------------------SOME LOGGING

    private static void vDetails(String format, Object... args) {
        if (mVerbosity <= 0) ALog.flogInfo(format, args);
    }

    private static void vInfo(String format, Object... args) {
        if (mVerbosity <= 1) ALog.flogInfo(format, args);
    }

    private static void vError(Exception ex) {
        ALog.logError(ex);
    }

    private static void vError(String format, Object... args) {
        ALog.flogError(format, args);
    }

    private static void vError(Exception ex, String format, Object... args) {
        ALog.flogError(ex, format, args);
    }

    private static void vWarn(String format, Object... args) {
        if (mVerbosity <= 1) ALog.flogWarn(format, args);
    }

    private static void vWarn(Exception ex, String format, Object... args) {
        if (mVerbosity <= 1) ALog.flogWarn(ex, format, args);
    }

    private static void vDebug(String format, Object... args) {
        ALog.flogDebug(format, args);
    }


}
