/*
 * Holds the keyword vocabulary for reading and writing LEF and DEF text, plus small enums that
 * translate pin attributes between that text and the Term and PinTemplate model. Each keyword
 * appears as a public String, and the class also builds package-private char arrays from those
 * Strings when it loads. PinDirection and PinUse each pair a text name with one Term value and one
 * PinTemplate value. Their static helpers map a text name to a Term value, a Term value back to a
 * text name, and a Term value to its PinTemplate value. The first two kinds of lookup fall back to
 * a default and log a warning through ALog, while the PinTemplate lookups throw instead.
 */
package com.velvevik.acl.parsers;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;

/**
 * A holder of static constants and nested enums with no instance state; every member is reached
 * through the class name.
 */
public class LEFDEFSyntax
{
	/**
	 * Private so that no instance can be created; nothing in the class needs one.
	 */
	private LEFDEFSyntax(){}
	
    /**
     *  Tokens
     */
    public static final String STR_ABOVE               = "ABOVE";
    /**
     * These Strings are compile-time constants, so any class that reads them has the literal
     * copied in when it compiles. Changing a value therefore means recompiling every user, not
     * only this class. It also means the KW_ initializers below see the final text whatever order
     * the fields are declared in.
     */
    public static final String STR_ACCURRENTDENSITY    = "ACCURRENTDENSITY";
    public static final String STR_ADJACENTCUTS        = "ADJACENTCUTS";
    public static final String STR_ANALOG              = "ANALOG";
    public static final String STR_ANTENNACELL         = "ANTENNACELL";
    public static final String STR_ANTENNAMODEL        = "ANTENNAMODEL";
    public static final String STR_ANTENNAPARTIALCUTAREA = "ANTENNAPARTIALCUTAREA";
    public static final String STR_ANTENNADIFFAREA     = "ANTENNADIFFAREA";
    public static final String STR_ANTENNAGATEAREA     = "ANTENNAGATEAREA";
    public static final String STR_ANTENNAMAXAREACAR   = "ANTENNAMAXAREACAR";
    public static final String STR_ANTENNAMAXCUTCAR    = "ANTENNAMAXCUTCAR";
    public static final String STR_ANTENNAMAXSIDEAREACAR = "ANTENNAMAXSIDEAREACAR";
	public static final String STR_ANTENNAPARTIALMETALAREA = "ANTENNAPARTIALMETALAREA";
	public static final String STR_ANTENNAPARTIALMETALSIDEAREA = "ANTENNAPARTIALMETALSIDEAREA";
	/**
	 * The ANTENNAPIN tokens form a separate family from the ANTENNA tokens above. Each one is its
	 * own full word, so a reader matching ANTENNAGATEAREA does not also accept ANTENNAPINGATEAREA.
	 */
	public static final String STR_ANTENNAPINPARTIALCUTAREA  = "ANTENNAPINPARTIALCUTAREA";
	public static final String STR_ANTENNAPINDIFFAREA        = "ANTENNAPINDIFFAREA";
	public static final String STR_ANTENNAPINGATEAREA        = "ANTENNAPINGATEAREA";
	public static final String STR_ANTENNAPINMAXAREACAR      = "ANTENNAPINMAXAREACAR";
	public static final String STR_ANTENNAPINMAXCUTCAR       = "ANTENNAPINMAXCUTCAR";
	public static final String STR_ANTENNAPINMAXSIDEAREACAR  = "ANTENNAPINMAXSIDEAREACAR";
	public static final String STR_ANTENNAPINPARTIALMETALAREA  = "ANTENNAPINPARTIALMETALAREA";
	public static final String STR_ANTENNAPINPARTIALMETALSIDEAREA  = "ANTENNAPINPARTIALMETALSIDEAREA";
    public static final String STR_AREA                = "AREA";
    public static final String STR_AREAIO              = "AREAIO";
    public static final String STR_BEGINEXT            = "BEGINEXT";
    public static final String STR_BELOW               = "BELOW";
    public static final String STR_BLOCK               = "BLOCK";
    /**
     * Although the name puts it under BLOCK, the value is only the bare word, so it matches the
     * word on its own and not BLOCK followed by it.
     */
    public static final String STR_BLOCK_BLACKBOX      = "BLACKBOX";
    /**
     * Holds only the bare word SOFT, the same text as STR_SOFT further down, so either constant
     * matches the same input.
     */
    public static final String STR_BLOCK_SOFT          = "SOFT";
    public static final String STR_BLOCKAGES           = "BLOCKAGES";
    public static final String STR_BOTTOMLEFT          = "BOTTOMLEFT";
    public static final String STR_BOTTOMRIGHT         = "BOTTOMRIGHT";
    public static final String STR_BUMP                = "BUMP";
    public static final String STR_BUSBITCHARS         = "BUSBITCHARS";
    public static final String STR_BY                  = "BY";
	public static final String STR_CAPACITANCE         = "CAPACITANCE";
    public static final String STR_CENTERTOCENTER      = "CENTERTOCENTER";
    public static final String STR_CLASS               = "CLASS";
    public static final String STR_CLEARANCEMEASURE     = "CLEARANCEMEASURE";
	public static final String STR_CLOCK               = "CLOCK";
    public static final String STR_COMPONENT           = "COMPONENT";
    public static final String STR_COMPONENTMASKSHIFT   = "COMPONENTMASKSHIFT";
    public static final String STR_COMPONENTS          = "COMPONENTS";
    public static final String STR_CORE                = "CORE";
    public static final String STR_COVER                = "COVER";
    public static final String STR_CPERSQDIST          = "CPERSQDIST";
    public static final String STR_CURRENT             = "CURRENT";
    public static final String STR_CUT                 = "CUT";
    public static final String STR_CUTAREA                = "CUTAREA";
    public static final String STR_CUTSIZE               = "CUTSIZE";
    public static final String STR_CUTSPACING           = "CUTSPACING";
    public static final String STR_DATABASE            = "DATABASE";
    public static final String STR_DEFAULT             = "DEFAULT";
    public static final String STR_DENSITY             = "DENSITY";
    public static final String STR_DESIGN              = "DESIGN";
    public static final String STR_DESIGNRULEWIDTH      = "DESIGNRULEWIDTH";
    public static final String STR_DIAGWIDTH           = "DIAGWIDTH";
    public static final String STR_DIEAREA             = "DIEAREA";
    public static final String STR_DIRECTION          = "DIRECTION";
    public static final String STR_DISTANCE             = "DISTANCE";
    public static final String STR_DIVIDERCHAR         = "DIVIDERCHAR";
    public static final String STR_DO                  = "DO";
    public static final String STR_EEQ                 = "EEQ";
    public static final String STR_EEQMASTER           = "EEQMASTER";
    public static final String STR_ENCLOSURE           = "ENCLOSURE";
    public static final String STR_END                 = "END";
    public static final String STR_ENDCAP             = "ENDCAP";
    public static final String STR_ENDEXT              = "ENDEXT";
    public static final String STR_ENDOFLINE            = "ENDOFLINE";
    public static final String STR_ENDOFNOTCHWIDTH      = "ENDOFNOTCHWIDTH";
    public static final String STR_EUCLIDEAN           = "EUCLIDEAN";
    public static final String STR_EXCEPTEXTRACUT       = "EXCEPTEXTRACUT";
	public static final String STR_EXCEPTPGNET         = "EXCEPTPGNET";
	public static final String STR_EXCEPTSAMEPGNET      = "EXCEPTSAMEPGNET";
    public static final String STR_FEEDTHRU            = "FEEDTHRU";
    public static final String STR_FILLS               = "FILLS";
    public static final String STR_FIXED               = "FIXED";
    public static final String STR_FIXEDMASK            = "FIXEDMASK";
    public static final String STR_FOREIGN               = "FOREIGN";
    public static final String STR_FREQUENCY            = "FREQUENCY";
    public static final String STR_GCELLGRID           = "GCELLGRID";
    public static final String STR_GENERATE            = "GENERATE";
    public static final String STR_GROUND               = "GROUND";
    public static final String STR_GROUNDSENSITIVITY   = "GROUNDSENSITIVITY";
    public static final String STR_GROUPS              = "GROUPS";
    public static final String STR_HALO                = "HALO";
    public static final String STR_HARDSPACING          = "HARDSPACING";
    public static final String STR_HISTORY             = "HISTORY";
    public static final String STR_HORIZONTAL          = "HORIZONTAL";
    public static final String STR_IMPLANT              = "IMPLANT";
    public static final String STR_INFLUENCE           = "INFLUENCE";
    public static final String STR_INOUT               = "INOUT";
    public static final String STR_INPUT               = "INPUT";
    public static final String STR_ITERATE             = "ITERATE";
    public static final String STR_LAYER               = "LAYER";
    public static final String STR_LAYERS              = "LAYERS";
	/**
	 * The LEF58_ prefix is part of the token text itself. This is a different constant and a
	 * different string from the bare USEVIACUTCLASS token declared later.
	 */
	public static final String STR_LEF58_USEVIACUTCLASS   = "LEF58_USEVIACUTCLASS";
    public static final String STR_LENGTH              = "LENGTH";
    public static final String STR_LENGTHTHRESHOLD     = "LENGTHTHRESHOLD";
    public static final String STR_LIBRARY             = "LIBRARY";
    public static final String STR_MACRO               = "MACRO";
    public static final String STR_MANUFACTURINGGRID   = "MANUFACTURINGGRID";
    public static final String STR_MASK                = "MASK";
    public static final String STR_MASKNUM             = "MASKNUM";
    public static final String STR_MASKSHIFT           = "MASKSHIFT";
    public static final String STR_MASTERSLICE         = "MASTERSLICE";
    public static final String STR_MAXVIASTACK          = "MAXVIASTACK";
    public static final String STR_MAXXY                = "MAXXY";
    public static final String STR_MEGAHERTZ           = "MEGAHERTZ";
    public static final String STR_MICRONS             = "MICRONS";
    public static final String STR_MINCUTS             = "MINCUTS";
    public static final String STR_MILLIAMPS           = "MILLIAMPS";
    public static final String STR_MILLIWATTS          = "MILLIWATTS";
    public static final String STR_MUSTJOIN            = "MUSTJOIN";
	public static final String STR_NAMESCASESENSITIVE   = "NAMESCASESENSITIVE";
    public static final String STR_NANOSECONDS         = "NANOSECONDS";
    public static final String STR_NET                 = "NET";
    public static final String STR_NETS                = "NETS";
    public static final String STR_NETEXPR             = "NETEXPR";
    public static final String STR_NEW                 = "NEW";
    public static final String STR_NONDEFAULTRULE      = "NONDEFAULTRULE";
    public static final String STR_NONDEFAULTRULES     = "NONDEFAULTRULES";
    public static final String STR_NONE                = "NONE";
    public static final String STR_NOSHIELD             = "NOSHIELD";
    public static final String STR_NOTCHLENGTH          = "NOTCHLENGTH";
    public static final String STR_NOTCHSPACING         = "NOTCHSPACING";
    public static final String STR_OBS                 = "OBS";
    public static final String STR_OFF                 = "OFF";
    public static final String STR_OFFSET              = "OFFSET";
    public static final String STR_OHMS                = "OHMS";
    public static final String STR_ON                  = "ON";
    public static final String STR_ORIGIN              = "ORIGIN";
    public static final String STR_OUTPUT             = "OUTPUT";
    public static final String STR_OVERLAP             = "OVERLAP";
    public static final String STR_PAD                 = "PAD";
    public static final String STR_PARALLELEDGE         = "PARALLELEDGE";
    public static final String STR_PARALLELOVERLAP     = "PARALLELOVERLAP";
    public static final String STR_PARTIAL             = "PARTIAL";
    public static final String STR_PATH                = "PATH";
    public static final String STR_PATTERN             = "PATTERN";
    public static final String STR_PGONLY               = "PGONLY";
    public static final String STR_PICOFARADS          = "PICOFARADS";
    public static final String STR_PIN                 = "PIN";
    public static final String STR_PINPROPERTIES       = "PINPROPERTIES";
    public static final String STR_PINS                = "PINS";
    public static final String STR_PITCH               = "PITCH";
    public static final String STR_PLACED              = "PLACED";
    public static final String STR_PLACEMENT           = "PLACEMENT";
    public static final String STR_POLYGON              = "POLYGON";
    public static final String STR_PORT                = "PORT";
    public static final String STR_POST                = "POST";
    public static final String STR_POWER               = "POWER";
    public static final String STR_PRE                 = "PRE";
    public static final String STR_PROPERTY            = "PROPERTY";
    public static final String STR_PROPERTYDEFINITIONS = "PROPERTYDEFINITIONS";
    public static final String STR_PUSHDOWN            = "PUSHDOWN";
    public static final String STR_R90                 = "R90";
    public static final String STR_RANGE              = "RANGE";
    public static final String STR_RECT               = "RECT";
    public static final String STR_REGION             = "REGION";
    public static final String STR_REGIONS            = "REGIONS";
    public static final String STR_RESISTANCE          = "RESISTANCE";
    public static final String STR_RING               = "RING";
    public static final String STR_ROUTED              = "ROUTED";
    public static final String STR_ROUTEHALO          = "ROUTEHALO";
    public static final String STR_ROUTING            = "ROUTING";
    public static final String STR_ROW                = "ROW";
    public static final String STR_ROWCOL              = "ROWCOL";
    public static final String STR_ROWPATTERN         = "ROWPATTERN";
    public static final String STR_RPERSQ             = "RPERSQ";
    public static final String STR_SCANCHAINS          = "SCANCHAINS";
    public static final String STR_SHAPE              = "SHAPE";
    public static final String STR_SHIELD             = "SHIELD";
    public static final String STR_SIGNAL             = "SIGNAL";
    public static final String STR_SITE                = "SITE";
    public static final String STR_SIZE               = "SIZE";
    public static final String STR_SLOTS              = "SLOTS";
    public static final String STR_SOFT               = "SOFT";
    public static final String STR_SOURCE             = "SOURCE";
    public static final String STR_SAMENET             = "SAMENET";
    public static final String STR_SPACER              = "SPACER";
    public static final String STR_SPACING            = "SPACING";
    public static final String STR_SPACINGTABLE        = "SPACINGTABLE";
    public static final String STR_SPECIAL            = "SPECIAL";
    public static final String STR_SPECIALNETS        = "SPECIALNETS";
    public static final String STR_STEP               = "SPECIALNETS";
    public static final String STR_STACK               = "STACK";
    public static final String STR_STYLE              = "STYLE";
    public static final String STR_STYLES             = "STYLES";
    public static final String STR_SUPPLYSENSITIVITY   = "SUPPLYSENSITIVITY";
    public static final String STR_SYMMETRY           = "SYMMETRY";
    public static final String STR_SYNTHESIZED          = "SYNTHESIZED";
    public static final String STR_TABLEENTRIES         = "TABLEENTRIES";
    public static final String STR_TAPER               = "TAPER";
    public static final String STR_TAPERRULE          = "TAPERRULE";
    public static final String STR_TECHNOLOGY         = "TECHNOLOGY";
    public static final String STR_TIEHIGH            = "TIEHIGH";
    public static final String STR_TIELOW             = "TIELOW";
    public static final String STR_TIME               = "TIME";
    public static final String STR_TO                 = "TO";
    public static final String STR_TOPLEFT            = "TOPLEFT";
    public static final String STR_TOPRIGHT           = "TOPRIGHT";
    public static final String STR_TRACKS              = "TRACKS";
    public static final String STR_TRISTATE           = "TRISTATE";
    public static final String STR_TWOEDGES            = "TWOEDGES";
    public static final String STR_TYPE               = "TYPE";
    public static final String STR_UNITS              = "UNITS";
    public static final String STR_USE                = "USE";
    public static final String STR_USELENGTHTHRESHOLD   = "USELENGTHTHRESHOLD";
    public static final String STR_USEMINSPACING        = "USEMINSPACING";
    public static final String STR_USEVIA              = "USEVIA";
	public static final String STR_USEVIACUTCLASS       = "USEVIACUTCLASS";
    public static final String STR_USEVIARULE          = "USEVIARULE";
    public static final String STR_UNPLACED            = "UNPLACED";
    public static final String STR_VERSION            = "VERSION";
    public static final String STR_VERTICAL           = "VERTICAL";
    public static final String STR_VIA                = "VIA";
    public static final String STR_VIAS               = "VIAS";
    public static final String STR_VIARULE            = "VIARULE";
    public static final String STR_VIRTUAL            = "VIRTUAL";
    public static final String STR_VOLTAGE            = "VOLTAGE";
    public static final String STR_VOLTS              = "VOLTS";
    public static final String STR_WEIGHT            = "WEIGHT";
    public static final String STR_WELLTAP            = "WELLTAP";
    public static final String STR_WIDTH              = "WIDTH";
    public static final String STR_WIREEXT            = "WIREEXT";
	public static final String STR_WIREEXTENSION        = "WIREEXTENSION";
    public static final String STR_WITHIN             = "WITHIN";
    /**
     * The statement terminator as a one-character String. KW_SEMICOLON below holds the same
     * character as a plain char rather than as an array.
     */
    public static final String STR_SEMICOLON          = ";";
    
    
    /**
     *  Token in char array
     */
    static final char[] KW_ABOVE               = STR_ABOVE.toCharArray();
	/**
	 * Char-array forms of the STR_ tokens, each made once at class load by toCharArray, which
	 * returns a new array. They are package-private and every caller in this package shares them,
	 * so they must be treated as read-only. Writing into one would silently change that keyword
	 * for all later uses.
	 */
	static final char[] KW_ACCURRENTDENSITY    = STR_ACCURRENTDENSITY.toCharArray();
	static final char[] KW_ADJACENTCUTS        = STR_ADJACENTCUTS.toCharArray();
	static final char[] KW_ANALOG              = STR_ANALOG.toCharArray();
	static final char[] KW_ANTENNACELL         = STR_ANTENNACELL.toCharArray();
	static final char[] KW_ANTENNAMODEL        = STR_ANTENNAMODEL.toCharArray();
	static final char[] KW_ANTENNAPARTIALCUTAREA = STR_ANTENNAPARTIALCUTAREA.toCharArray();
	static final char[] KW_ANTENNADIFFAREA     = STR_ANTENNADIFFAREA.toCharArray();
	static final char[] KW_ANTENNAGATEAREA     = STR_ANTENNAGATEAREA.toCharArray();
	static final char[] KW_ANTENNAMAXAREACAR   = STR_ANTENNAMAXAREACAR.toCharArray();
	static final char[] KW_ANTENNAMAXCUTCAR    = STR_ANTENNAMAXCUTCAR.toCharArray();
	static final char[] KW_ANTENNAMAXSIDEAREACAR = STR_ANTENNAMAXSIDEAREACAR.toCharArray();
	static final char[] KW_ANTENNAPARTIALMETALAREA = STR_ANTENNAPARTIALMETALAREA.toCharArray();
	static final char[] KW_ANTENNAPARTIALMETALSIDEAREA = STR_ANTENNAPARTIALMETALSIDEAREA.toCharArray();
    /**
     * The pin-level antenna keywords as char arrays, each one the full text of its STR_
     * counterpart, so a match on one never also satisfies the shorter ANTENNA forms above.
     */
    static final char[] KW_ANTENNAPINPARTIALCUTAREA  = STR_ANTENNAPINPARTIALCUTAREA.toCharArray();
    static final char[] KW_ANTENNAPINDIFFAREA        = STR_ANTENNAPINDIFFAREA.toCharArray();
    static final char[] KW_ANTENNAPINGATEAREA        = STR_ANTENNAPINGATEAREA.toCharArray();
    static final char[] KW_ANTENNAPINMAXAREACAR      = STR_ANTENNAPINMAXAREACAR.toCharArray();
    static final char[] KW_ANTENNAPINMAXCUTCAR       = STR_ANTENNAPINMAXCUTCAR.toCharArray();
    static final char[] KW_ANTENNAPINMAXSIDEAREACAR  = STR_ANTENNAPINMAXSIDEAREACAR.toCharArray();
    static final char[] KW_ANTENNAPINPARTIALMETALAREA  = STR_ANTENNAPINPARTIALMETALAREA.toCharArray();
    static final char[] KW_ANTENNAPINPARTIALMETALSIDEAREA  = STR_ANTENNAPINPARTIALMETALSIDEAREA.toCharArray();
	static final char[] KW_AREA                = STR_AREA.toCharArray();
	static final char[] KW_AREAIO              = STR_AREAIO.toCharArray();
	static final char[] KW_BEGINEXT            = STR_BEGINEXT.toCharArray();
	static final char[] KW_BELOW               = STR_BELOW.toCharArray();
	static final char[] KW_BLOCK               = STR_BLOCK.toCharArray();
	static final char[] KW_BLOCK_BLACKBOX      = STR_BLOCK_BLACKBOX.toCharArray();
	static final char[] KW_BLOCK_SOFT          = STR_BLOCK_SOFT.toCharArray();
	static final char[] KW_BLOCKAGES           = STR_BLOCKAGES.toCharArray();
	static final char[] KW_BOTTOMLEFT          = STR_BOTTOMLEFT.toCharArray();
	static final char[] KW_BOTTOMRIGHT         = STR_BOTTOMRIGHT.toCharArray();
	static final char[] KW_BUMP                = STR_BUMP.toCharArray();
	static final char[] KW_BUSBITCHARS         = STR_BUSBITCHARS.toCharArray();
	static final char[] KW_BY                  = STR_BY.toCharArray();
    static final char[] KW_CAPACITANCE         = STR_CAPACITANCE.toCharArray();
	static final char[] KW_CENTERTOCENTER      = STR_CENTERTOCENTER.toCharArray();
	static final char[] KW_CLASS               = STR_CLASS.toCharArray();
    static final char[] KW_CLEARANCEMEASURE    = STR_CLEARANCEMEASURE.toCharArray();
    static final char[] KW_CLOCK               = STR_CLOCK.toCharArray();
	static final char[] KW_COMPONENT           = STR_COMPONENT.toCharArray();
    static final char[] KW_COMPONENTMASKSHIFT   = STR_COMPONENTMASKSHIFT.toCharArray();
	static final char[] KW_COMPONENTS          = STR_COMPONENTS.toCharArray();
	static final char[] KW_CORE                = STR_CORE.toCharArray();
	static final char[] KW_COVER               = STR_COVER.toCharArray();
	static final char[] KW_CPERSQDIST          = STR_CPERSQDIST.toCharArray();
    static final char[] KW_CURRENT             = STR_CURRENT.toCharArray();
	static final char[] KW_CUT                 = STR_CUT.toCharArray();
    static final char[] KW_CUTAREA             = STR_CUTAREA.toCharArray();
    static final char[] KW_CUTSIZE             = STR_CUTSIZE.toCharArray();
    static final char[] KW_CUTSPACING          = STR_CUTSPACING.toCharArray();
	static final char[] KW_DATABASE            = STR_DATABASE.toCharArray();
	static final char[] KW_DEFAULT             = STR_DEFAULT.toCharArray();
	static final char[] KW_DENSITY             = STR_DENSITY.toCharArray();
	static final char[] KW_DESIGN              = STR_DESIGN.toCharArray();
    static final char[] KW_DESIGNRULEWIDTH     = STR_DESIGNRULEWIDTH.toCharArray();
	static final char[] KW_DIAGWIDTH           = STR_DIAGWIDTH.toCharArray();
	static final char[] KW_DIEAREA             = STR_DIEAREA.toCharArray();
    static final char[] KW_DIRECTION           = STR_DIRECTION.toCharArray();
    static final char[] KW_DISTANCE             = STR_DISTANCE.toCharArray();
	static final char[] KW_DIVIDERCHAR         = STR_DIVIDERCHAR.toCharArray();
	static final char[] KW_DO                  = STR_DO.toCharArray();
	static final char[] KW_EEQ                 = STR_EEQ.toCharArray();
	static final char[] KW_EEQMASTER           = STR_EEQMASTER.toCharArray();
	static final char[] KW_ENCLOSURE           = STR_ENCLOSURE.toCharArray();
	static final char[] KW_END                 = STR_END.toCharArray();
	static final char[] KW_ENDCAP             = STR_ENDCAP.toCharArray();
	static final char[] KW_ENDEXT              = STR_ENDEXT.toCharArray();
    static final char[] KW_ENDOFLINE            = STR_ENDOFLINE.toCharArray();
    static final char[] KW_ENDOFNOTCHWIDTH      = STR_ENDOFNOTCHWIDTH.toCharArray();
    static final char[] KW_EUCLIDEAN           = STR_EUCLIDEAN.toCharArray();
    static final char[] KW_EXCEPTEXTRACUT       = STR_EXCEPTEXTRACUT.toCharArray();
	static final char[] KW_EXCEPTPGNET         = STR_EXCEPTPGNET.toCharArray();
	static final char[] KW_EXCEPTSAMEPGNET      = STR_EXCEPTSAMEPGNET.toCharArray();
	static final char[] KW_FEEDTHRU            = STR_FEEDTHRU.toCharArray();
	static final char[] KW_FILLS               = STR_FILLS.toCharArray();
	static final char[] KW_FIXED               = STR_FIXED.toCharArray();
    static final char[] KW_FIXEDMASK            = STR_FIXEDMASK.toCharArray();
    static final char[] KW_FOREIGN               = STR_FOREIGN.toCharArray();
	static final char[] KW_FREQUENCY            = STR_FREQUENCY.toCharArray();
	static final char[] KW_GCELLGRID           = STR_GCELLGRID.toCharArray();
	static final char[] KW_GENERATE            = STR_GENERATE.toCharArray();
	static final char[] KW_GROUND               = STR_GROUND.toCharArray();
	static final char[] KW_GROUNDSENSITIVITY   = STR_GROUNDSENSITIVITY.toCharArray();
	static final char[] KW_GROUPS              = STR_GROUPS.toCharArray();
	static final char[] KW_HALO                = STR_HALO.toCharArray();
    static final char[] KW_HARDSPACING          = STR_HARDSPACING.toCharArray();
	static final char[] KW_HISTORY             = STR_HISTORY.toCharArray();
	static final char[] KW_HORIZONTAL          = STR_HORIZONTAL.toCharArray();
    static final char[] KW_IMPLANT              = STR_IMPLANT.toCharArray();
	static final char[] KW_INFLUENCE           = STR_INFLUENCE.toCharArray();
	static final char[] KW_INOUT               = STR_INOUT.toCharArray();
	static final char[] KW_INPUT               = STR_INPUT.toCharArray();
	static final char[] KW_ITERATE             = STR_ITERATE.toCharArray();
	static final char[] KW_LAYER               = STR_LAYER.toCharArray();
	static final char[] KW_LAYERS              = STR_LAYERS.toCharArray();
	/**
	 * Built from the prefixed string, so it holds the whole LEF58_USEVIACUTCLASS text and is a
	 * separate array from KW_USEVIACUTCLASS.
	 */
	static final char[] KW_LEF58_USEVIACUTCLASS   = STR_LEF58_USEVIACUTCLASS.toCharArray();
	static final char[] KW_LENGTH              = STR_LENGTH.toCharArray();
	static final char[] KW_LENGTHTHRESHOLD     = STR_LENGTHTHRESHOLD.toCharArray();
	static final char[] KW_LIBRARY             = STR_LIBRARY.toCharArray();
	static final char[] KW_MACRO               = STR_MACRO.toCharArray();
	static final char[] KW_MANUFACTURINGGRID   = STR_MANUFACTURINGGRID.toCharArray();
	static final char[] KW_MASK                = STR_MASK.toCharArray();
    static final char[] KW_MASKNUM             = STR_MASKNUM.toCharArray();
    static final char[] KW_MASKSHIFT           = STR_MASKSHIFT.toCharArray();
	static final char[] KW_MASTERSLICE         = STR_MASTERSLICE.toCharArray();
	static final char[] KW_MAXVIASTACK          = STR_MAXVIASTACK.toCharArray();
	static final char[] KW_MAXXY                = STR_MAXXY.toCharArray();
	static final char[] KW_MEGAHERTZ           = STR_MEGAHERTZ.toCharArray();
	static final char[] KW_MICRONS             = STR_MICRONS.toCharArray();
	static final char[] KW_MINCUTS             = STR_MINCUTS.toCharArray();
	static final char[] KW_MILLIAMPS           = STR_MILLIAMPS.toCharArray();
	static final char[] KW_MILLIWATTS          = STR_MILLIWATTS.toCharArray();
	static final char[] KW_MUSTJOIN            = STR_MUSTJOIN.toCharArray();
	static final char[] KW_NAMESCASESENSITIVE   = STR_NAMESCASESENSITIVE.toCharArray();
	static final char[] KW_NANOSECONDS         = STR_NANOSECONDS.toCharArray();
	static final char[] KW_NET                 = STR_NET.toCharArray();
	static final char[] KW_NETS                = STR_NETS.toCharArray();
	static final char[] KW_NETEXPR             = STR_NETEXPR.toCharArray();
	static final char[] KW_NEW                 = STR_NEW.toCharArray();
	static final char[] KW_NONDEFAULTRULE      = STR_NONDEFAULTRULE.toCharArray();
	static final char[] KW_NONDEFAULTRULES     = STR_NONDEFAULTRULES.toCharArray();
	static final char[] KW_NONE                = STR_NONE.toCharArray();
    static final char[] KW_NOSHIELD             = STR_NOSHIELD.toCharArray();
    static final char[] KW_NOTCHLENGTH          = STR_NOTCHLENGTH.toCharArray();
    static final char[] KW_NOTCHSPACING         = STR_NOTCHSPACING.toCharArray();
	static final char[] KW_OBS                 = STR_OBS.toCharArray();
	static final char[] KW_OFF                 = STR_OFF.toCharArray();
	static final char[] KW_OFFSET              = STR_OFFSET.toCharArray();
	static final char[] KW_OHMS                = STR_OHMS.toCharArray();
	static final char[] KW_ON                  = STR_ON.toCharArray();
	static final char[] KW_ORIGIN              = STR_ORIGIN.toCharArray();
	static final char[] KW_OUTPUT             = STR_OUTPUT.toCharArray();
	static final char[] KW_OVERLAP             = STR_OVERLAP.toCharArray();
	static final char[] KW_PAD                 = STR_PAD.toCharArray();
    static final char[] KW_PARALLELEDGE         = STR_PARALLELEDGE.toCharArray();
    static final char[] KW_PARALLELOVERLAP      = STR_PARALLELOVERLAP.toCharArray();
    static final char[] KW_PARTIAL             = STR_PARTIAL.toCharArray();
	static final char[] KW_PATH                = STR_PATH.toCharArray();
	static final char[] KW_PATTERN             = STR_PATTERN.toCharArray();
	static final char[] KW_PGONLY               = STR_PGONLY.toCharArray();
	static final char[] KW_PICOFARADS          = STR_PICOFARADS.toCharArray();
	static final char[] KW_PIN                 = STR_PIN.toCharArray();
	static final char[] KW_PINPROPERTIES       = STR_PINPROPERTIES.toCharArray();
	static final char[] KW_PINS                = STR_PINS.toCharArray();
	static final char[] KW_PITCH               = STR_PITCH.toCharArray();
	static final char[] KW_PLACED              = STR_PLACED.toCharArray();
	static final char[] KW_PLACEMENT           = STR_PLACEMENT.toCharArray();
    static final char[] KW_POLYGON              = STR_POLYGON.toCharArray();
	static final char[] KW_PORT                = STR_PORT.toCharArray();
	static final char[] KW_POST                = STR_POST.toCharArray();
	static final char[] KW_POWER               = STR_POWER.toCharArray();
	static final char[] KW_PRE                 = STR_PRE.toCharArray();
	static final char[] KW_PROPERTY            = STR_PROPERTY.toCharArray();
	static final char[] KW_PROPERTYDEFINITIONS = STR_PROPERTYDEFINITIONS.toCharArray();
	static final char[] KW_PUSHDOWN            = STR_PUSHDOWN.toCharArray();
    static final char[] KW_R90                 = STR_R90.toCharArray();
	static final char[] KW_RANGE              = STR_RANGE.toCharArray();
	static final char[] KW_RECT               = STR_RECT.toCharArray();
	static final char[] KW_REGION             = STR_REGION.toCharArray();
	static final char[] KW_REGIONS            = STR_REGIONS.toCharArray();
	static final char[] KW_RESISTANCE          = STR_RESISTANCE.toCharArray();
	static final char[] KW_RING               = STR_RING.toCharArray();
	static final char[] KW_ROUTED              = STR_ROUTED.toCharArray();
	static final char[] KW_ROUTEHALO          = STR_ROUTEHALO.toCharArray();
	static final char[] KW_ROUTING            = STR_ROUTING.toCharArray();
	static final char[] KW_ROW                = STR_ROW.toCharArray();
	static final char[] KW_ROWCOL              = STR_ROWCOL.toCharArray();
	static final char[] KW_ROWPATTERN         = STR_ROWPATTERN.toCharArray();
	static final char[] KW_RPERSQ             = STR_RPERSQ.toCharArray();
	static final char[] KW_SCANCHAINS          = STR_SCANCHAINS.toCharArray();
	static final char[] KW_SHAPE              = STR_SHAPE.toCharArray();
	static final char[] KW_SHIELD             = STR_SHIELD.toCharArray();
	static final char[] KW_SIGNAL             = STR_SIGNAL.toCharArray();
	static final char[] KW_SITE                = STR_SITE.toCharArray();
	static final char[] KW_SIZE               = STR_SIZE.toCharArray();
	static final char[] KW_SLOTS              = STR_SLOTS.toCharArray();
	static final char[] KW_SOFT               = STR_SOFT.toCharArray();
	static final char[] KW_SOURCE             = STR_SOURCE.toCharArray();
	static final char[] KW_SAMENET             = STR_SAMENET.toCharArray();
	static final char[] KW_SPACER              = STR_SPACER.toCharArray();
	static final char[] KW_SPACING            = STR_SPACING.toCharArray();
	static final char[] KW_SPACINGTABLE        = STR_SPACINGTABLE.toCharArray();
	static final char[] KW_SPECIAL            = STR_SPECIAL.toCharArray();
	static final char[] KW_SPECIALNETS        = STR_SPECIALNETS.toCharArray();
	static final char[] KW_STEP               = STR_SPECIALNETS.toCharArray();
	static final char[] KW_STACK               = STR_STACK.toCharArray();
	static final char[] KW_STYLE              = STR_STYLE.toCharArray();
	static final char[] KW_STYLES             = STR_STYLES.toCharArray();
	static final char[] KW_SUPPLYSENSITIVITY   = STR_SUPPLYSENSITIVITY.toCharArray();
	static final char[] KW_SYMMETRY           = STR_SYMMETRY.toCharArray();
	static final char[] KW_SYNTHESIZED          = STR_SYNTHESIZED.toCharArray();
	static final char[] KW_TABLEENTRIES         = STR_TABLEENTRIES.toCharArray();
	static final char[] KW_TAPER               = STR_TAPER.toCharArray();
    static final char[] KW_TAPERRULE          = STR_TAPERRULE.toCharArray();
	static final char[] KW_TECHNOLOGY         = STR_TECHNOLOGY.toCharArray();
	static final char[] KW_TIEHIGH            = STR_TIEHIGH.toCharArray();
	static final char[] KW_TIELOW             = STR_TIELOW.toCharArray();
	static final char[] KW_TIME               = STR_TIME.toCharArray();
	static final char[] KW_TO                 = STR_TO.toCharArray();
	static final char[] KW_TOPLEFT            = STR_TOPLEFT.toCharArray();
	static final char[] KW_TOPRIGHT           = STR_TOPRIGHT.toCharArray();
	static final char[] KW_TRACKS              = STR_TRACKS.toCharArray();
	static final char[] KW_TRISTATE           = STR_TRISTATE.toCharArray();
	static final char[] KW_TWOEDGES            = STR_TWOEDGES.toCharArray();
	static final char[] KW_TYPE               = STR_TYPE.toCharArray();
	static final char[] KW_UNITS              = STR_UNITS.toCharArray();
	static final char[] KW_USE                = STR_USE.toCharArray();
    static final char[] KW_USELENGTHTHRESHOLD   = STR_USELENGTHTHRESHOLD.toCharArray();
    static final char[] KW_USEMINSPACING        = STR_USEMINSPACING.toCharArray();
    static final char[] KW_USEVIA              = STR_USEVIA.toCharArray();
	static final char[] KW_USEVIACUTCLASS      = STR_USEVIACUTCLASS.toCharArray();
    static final char[] KW_USEVIARULE         = STR_USEVIARULE.toCharArray();
    static final char[] KW_UNPLACED           = STR_UNPLACED.toCharArray();
    static final char[] KW_VERSION           = STR_VERSION.toCharArray();
    static final char[] KW_VERTICAL          = STR_VERTICAL.toCharArray();
	static final char[] KW_VIA               = STR_VIA.toCharArray();
	static final char[] KW_VIAS              = STR_VIAS.toCharArray();
	static final char[] KW_VIARULE           = STR_VIARULE.toCharArray();
    static final char[] KW_VIRTUAL           = STR_VIRTUAL.toCharArray();
    static final char[] KW_VOLTAGE           = STR_VOLTAGE.toCharArray();
    static final char[] KW_VOLTS             = STR_VOLTS.toCharArray();
    static final char[] KW_WEIGHT           = STR_WEIGHT.toCharArray();
    static final char[] KW_WELLTAP           = STR_WELLTAP.toCharArray();
	static final char[] KW_WIDTH             = STR_WIDTH.toCharArray();
	static final char[] KW_WIREEXT           = STR_WIREEXT.toCharArray();
	static final char[] KW_WIREEXTENSION     = STR_WIREEXTENSION.toCharArray();
	static final char[] KW_WITHIN            = STR_WITHIN.toCharArray();
	/**
	 * Unlike every other KW_ entry this is a single char rather than a char array, so it is
	 * compared as one character.
	 */
	static final char KW_SEMICOLON         = ';';
	
	/**
	 *  Orientation
	 */
	public static enum Orientation
	{
		N,	// north
		S,	// south
		W,	// west
		E,	// east
		FN,	// flip north
		FS,	// flip south
		FW,	// flip west
		FE	// flip east
		;

		/**
		 * Built from name(), so each constant's chars spell its own identifier; for example FN
		 * gives the two chars F and N. Renaming a constant therefore changes the token text it
		 * stands for.
		 */
		private char[] chars = name().toCharArray();

		/**
		 * Returns the field itself and not a copy, so every caller shares one array per constant
		 * and must not write into it.
		 */
		char[] getChars() { return chars; }
	};

	/**
	 * The constant names are the same words as the COVER, FIXED and PLACED tokens, so name() gives
	 * the token text directly.
	 */
	public static enum PinPlacement { COVER, FIXED, PLACED };
	
	/**
	 * Each constant's name is the text form of a pin direction and carries the matching Term.Type
	 * and PinTemplate.Direction. For example, FEEDTHRU pairs with Term.Type.JUMPER on the Term
	 * side but with PinTemplate.Direction.FEEDTHRU on the template side.
	 */
	public static enum PinDirection
	{
		INPUT(Term.Type.IN, PinTemplate.Direction.IN),
		OUTPUT(Term.Type.OUT, PinTemplate.Direction.OUT),
		INOUT(Term.Type.INOUT, PinTemplate.Direction.INOUT),
		FEEDTHRU(Term.Type.JUMPER, PinTemplate.Direction.FEEDTHRU)
		;
		
		/**
		 * Set only by the constructor. The static lookups compare incoming values against mType
		 * and return either the constant's name or mPinDir.
		 */
		private Term.Type mType;
		private PinTemplate.Direction mPinDir;
		
		/**
		 * Enum constructors run while the constants above are being created, which is before
		 * DEFAULT at the bottom of the enum has been assigned.
		 */
		PinDirection(Term.Type t, PinTemplate.Direction dir) { mType = t; mPinDir = dir; }
		
		/**
		 * Maps a text name to a Term.Type by exact, case-sensitive constant name. For example,
		 * "OUTPUT" gives Term.Type.OUT and "INPUT" gives Term.Type.IN.
		 */
		public static Term.Type getTermType(String s)
		{
			// valueOf throws IllegalArgumentException for an unknown name and NullPointerException
			// for null. Catching Exception sends both cases, such as "output" in lower case or a
			// null string, to the warning and Term.TYPE_DEFAULT, so neither error reaches the
			// caller.
			try
			{
				PinDirection pd = PinDirection.valueOf(s);
				return pd.mType;
			}
			catch (Exception e)
			{
				// The warning records both the rejected text and the value used in its place, and
				// the caller receives a usable Term.Type either way.
				ALog.logWarn("Unsupported PIN DIRECTION %s. Translate to %s.", s, Term.TYPE_DEFAULT);
				return Term.TYPE_DEFAULT;
			}
		}
		
		/**
		 * The reverse of getTermType. It scans the constants in declaration order and returns the
		 * name of the first one whose mType equals t; for example, Term.Type.JUMPER gives
		 * "FEEDTHRU" and Term.Type.INOUT gives "INOUT".
		 */
		public static String getPinDirection(Term.Type t)
		{
			// values() returns a new array on each call, so every lookup allocates before scanning
			// the four constants.
			for (PinDirection pd: PinDirection.values())
			{
				// equals is called on pd.mType rather than on t, so a null t does not fail here;
				// it matches nothing and reaches the fallback below.
				if (pd.mType.equals(t))
					return pd.name();
			}
			// A Term.Type that none of the four constants carries is written as "INOUT", the name
			// of DEFAULT, with a warning rather than being rejected.
			ALog.logWarn("No PIN DIRECTION for Term.Type %s. Default to %s.", t, DEFAULT);
			return DEFAULT.name();
		}
		
		/**
		 * The same scan as getPinDirection, but it returns the paired PinTemplate.Direction; for
		 * example, Term.Type.IN gives PinTemplate.Direction.IN and Term.Type.JUMPER gives
		 * PinTemplate.Direction.FEEDTHRU.
		 */
		public static PinTemplate.Direction getPinTemplateDirection(Term.Type t)
		{
			for (PinDirection pd: PinDirection.values())
			{
				if (pd.mType.equals(t))
					return pd.mPinDir;
			}
			// There is no default here, unlike the two lookups above. An unmatched or null type
			// raises IllegalArgumentException, so callers must pass a type that one of the
			// constants carries.
			throw new IllegalArgumentException(String.format("No PIN DIRECTION for Term.Type %s.", t));
		}
		
		/**
		 * Declared after the constants because an enum must list its constants first. It is
		 * assigned during class initialization, once they exist, and is read only inside the
		 * static methods, so it is already set whenever they run.
		 */
		private final static PinDirection DEFAULT = INOUT;
	};
	
	/**
	 * Pairs each text name of a pin use with a Term.Use and a PinTemplate.Use. TIEOFF, SCAN and
	 * RESET all map to PinTemplate.Use.UNKNOWN, so converting one of them to a PinTemplate.Use
	 * loses which of the three it was.
	 */
	public static enum PinUse
	{
		SIGNAL(Term.Use.SIGNAL, PinTemplate.Use.SIGNAL),
		POWER(Term.Use.POWER, PinTemplate.Use.POWER),
		GROUND(Term.Use.GROUND, PinTemplate.Use.GROUND),
		CLOCK(Term.Use.CLOCK, PinTemplate.Use.CLOCK),
		TIEOFF(Term.Use.TIEOFF, PinTemplate.Use.UNKNOWN),
		ANALOG(Term.Use.ANALOG, PinTemplate.Use.ANALOG),
		SCAN(Term.Use.SCAN, PinTemplate.Use.UNKNOWN),
		RESET(Term.Use.RESET, PinTemplate.Use.UNKNOWN),
		;
		
		/**
		 * Set only by the constructor. getTermUse and getPinUse read mUse, and getPinTemplateUse
		 * returns mPinUse.
		 */
		private Term.Use mUse;
		private PinTemplate.Use mPinUse;
		
		PinUse(Term.Use u, PinTemplate.Use pinUse) { mUse = u; mPinUse = pinUse; }
		
		/**
		 * An exact, case-sensitive lookup by constant name; for example, "CLOCK" gives
		 * Term.Use.CLOCK and "TIEOFF" gives Term.Use.TIEOFF.
		 */
		public static Term.Use getTermUse(String s)
		{
			// Unknown names and null both end up in the catch below, which logs a warning and
			// returns Term.USE_DEFAULT instead of letting the exception reach the caller.
			try
			{
				PinUse pu = PinUse.valueOf(s);
				return pu.mUse;
			}
			catch (Exception e)
			{
				ALog.logWarn("Unsupported PIN USE %s. Translate to %s.", s, Term.USE_DEFAULT);
				return Term.USE_DEFAULT;
			}
		}
		
		/**
		 * Scans the constants in declaration order and returns the name of the first one whose
		 * mUse equals u; for example, Term.Use.ANALOG gives "ANALOG" and Term.Use.RESET gives
		 * "RESET".
		 */
		public static String getPinUse(Term.Use u)
		{
			for (PinUse pd: PinUse.values())
			{
				if (pd.mUse.equals(u))
					return pd.name();
			}
			// A Term.Use that no constant carries, or a null one, is written as "SIGNAL", the name
			// of DEFAULT, with a warning, so output continues rather than failing.
			ALog.logWarn("No PIN USE for Term.Use %s. Default to %s.", u, DEFAULT);
			return DEFAULT.name();
		}
		
		/**
		 * Returns the PinTemplate.Use paired with u; for example, Term.Use.GROUND gives
		 * PinTemplate.Use.GROUND and Term.Use.SCAN gives PinTemplate.Use.UNKNOWN.
		 */
		public static PinTemplate.Use getPinTemplateUse(Term.Use u)
		{
			for (PinUse pd: PinUse.values())
			{
				if (pd.mUse.equals(u))
					return pd.mPinUse;
			}
			// No fallback here, so an unmatched or null u raises IllegalArgumentException to the
			// caller.
			throw new IllegalArgumentException(String.format("No PIN USE for Term.Use %s.", u));
		}
		
		/**
		 * SIGNAL is the fallback only for getPinUse. getTermUse falls back to Term.USE_DEFAULT
		 * instead, a value that comes from Term and not from this enum.
		 */
		private final static PinUse DEFAULT = SIGNAL;
	};
	
	/**
	 * The constant names are the same words as the COVER, FIXED, ROUTED and NOSHIELD tokens, so
	 * name() gives the token text; the constants carry no paired values and have no lookup
	 * helpers.
	 */
	public static enum WireType
	{
		COVER,
		FIXED,
		ROUTED,
		NOSHIELD,
		;
	};
}
