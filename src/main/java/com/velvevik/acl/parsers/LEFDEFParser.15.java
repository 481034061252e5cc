package com.velvevik.acl.parsers;
import com.velvevik.acl.ALog;

public class LEFDEFParser extends TokenParser {

    public static class MalformedLEFDEFException extends Exception {
        private final String mDetailedMessage;

        public MalformedLEFDEFException(String format, Object... args) {
            // A call with a single string argument binds to the String constructor instead, so a
            // '%' in such a message is never treated as a format.
            this(String.format(format, args));
        }

        public MalformedLEFDEFException(String msg) {
            mDetailedMessage = msg;
        }

        @Override
        public String getMessage() {
            String msg = super.getMessage();
            // The superclass is built without a message, so this always returns mDetailedMessage.
            return msg == null || msg.isEmpty() ? mDetailedMessage : mDetailedMessage + msg;
        }
    }

    protected double mDefDbuPerDefUnit = 1;

    /**
     * Static, so one verbosity applies to every parser instance.
     */
    private static int mVerbosity;

    private ParserLEFPropertyDefinitions parserLEFPropertyDefinitions = new ParserLEFPropertyDefinitions();

    enum PARSING_CONTROL {
        DONE,
        MORE
    }

    private ParserLayer parserLayer = new ParserLayer();

    private ParserVia parserVia = new ParserVia();

    private ParserDoNondefaultRule parserDoNondefaultRule = new ParserDoNondefaultRule();

    private ParserLEFViaRule parserLEFViaRule = new ParserLEFViaRule();

    private ParserMacro parserMacro = new ParserMacro();

    /** The current token. */
    TokenParser.TokenInfo mTokenInfo;

    private boolean mFixedMask;

    /**
     * The token is consumed only on a match; otherwise the cursor does not move.
     */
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

    /**
     * Returns null and leaves the token in place when it is not a long.
     */
    private Long aLong() {
        Long val = mTokenInfo.aLong();
        if (val != null) {
            next();
        }
        return val;
    }

    /**
     * Orientations are tried in enum order and the first match wins. Returns null, consuming
     * nothing, if none matches.
     */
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

    /**
     * Advances unconditionally after the conversion, unlike aLong and aDouble.
     */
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

    /**
     * Unlike read(), this does not advance.
     */
    private String peekString() {
        return mTokenInfo.getString();
    }

    private TokenParser.TokenInfo peek() {
        return mTokenInfo;
    }

    /**
     * Jumps to each occurrence of s1 and succeeds only when s2 follows it directly. For "END VIA
     * END LAYER" with s2 = LAYER, the first END is passed over. Returns false once s1 can no
     * longer be found.
     */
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

    /**
     * When the end character is not the current token, findChar moves to it and next() steps past
     * it, so on success the cursor is always just after the character.
     */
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

    /**
     * Returns MORE only when the token reached is '+'. Any other stop, including '-', yields DONE.
     * The '+' is left unconsumed.
     */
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
                // Each sub-parser consumes the whole statement body after its keyword.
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
                // 'END' at top level must be followed by LIBRARY. The loop stops there and nothing
                // after it is read.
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
                // Skips the unknown section up to 'END <keyword>'. An END followed by any other
                // word does not stop the skip.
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
                // A site block must close with END followed by the same site name.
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
        // Needs at least one of X, Y or R90 before ';'. For example, "X Y ;" is accepted. A bare
        // ';' or any other token throws.
        while (accept('X') || accept('Y') || accept(LEFDEFSyntax.KW_R90)) {
            if (accept(';')) {
                return true;
            }
        }
        throw new MalformedLEFDEFException(fmtErrMsg("X | Y | R90"));
    }

    private boolean eLEFRowPattern() {
        do {
            // Tokens are consumed in pairs, and ';' is checked only after each pair, so at least
            // one pair is always read.
            read(); // SITE
            read(); // [FN|N|S|FS]
        } while (!accept(';'));
        return true;
    }

    private boolean eLEFVersion() throws MalformedLEFDEFException {
        String version = read();
        // Versions other than 5.7.x or 5.8.x only produce a warning, and parsing goes on.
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
        // The token includes its quotes: "[]" written with quotes is 4 characters, and characters
        // 1 and 2 are the pair.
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
        // The quoted divider, such as "/" with its quotes, is exactly 3 characters, and the
        // divider is the middle one.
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
                // Long.valueOf rejects non-integer values with NumberFormatException, which
                // propagates unwrapped.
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
                // Only DATABASE MICRONS updates the shared context. The other unit values are read
                // and dropped.
                processLEFUnit("MICRONS", mDatabaseMicronsConvertFactor);
                expect(';');
            } else if (accept(LEFDEFSyntax.KW_FREQUENCY)) {
                expect(LEFDEFSyntax.KW_MEGAHERTZ);
                String unit = read();
                expect(';');
            } else {
                // Any token that does not start a known unit statement ends the list. It must then
                // be END UNITS, or parsing fails.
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
        // Resets the DEF scale to 1 whenever a LEF database unit is seen.
        mDefDbuPerDefUnit = 1;
        getContext().mLefUnitName = unitName;
        getContext().mLefDbuPerLefUnit = d;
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
            // Tokens are skipped two at a time, so ENDEXT is recognised only at even offsets after
            // the extension name.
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
    long mSpacing;

    private boolean eMaxViaStack() throws MalformedLEFDEFException {
        // Without RANGE, the bottom and top layer fields keep whatever values they held before.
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
        // Reset first so that a statement without TAPER or TAPERRULE does not keep the previous
        // statement's rule.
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
        // Reset to -1 first for the same reason: a missing STYLE must not keep an earlier number.
        mStyleNum = -1;
        if (accept(LEFDEFSyntax.KW_STYLE)) {
            mStyleNum = eLong();
        } else {
            return false;
        }
        return true;
    }

    /** Mask number of the last MASK statement. */
    int mMaskNum;

    /**
     * Unlike aTaper and aStyle, this does not reset the number, so without MASK the previous value
     * stays.
     */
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

    /**
     * Skips past the next ';'.
     */
    private void eComponentMaskShift() {
        after(';');
    }

    // ---------------------------------------------------------------------------------------------------------SOME LOGGING

    private static void vDetails(String format, Object... args) {
        // Level 0 also shows details. Levels up to 1 show info and warnings. Errors and debug
        // output are passed to ALog at every level.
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
