package com.velvevik.acl.parsers;

import static java.util.Map.entry;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.factory.ViaFactory;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.DoubleToLongFunction;

public class LEFDEFParser extends TokenParser {

    /**
     * Thrown when LEF or DEF input cannot be parsed.
     */
    public static class MalformedLEFDEFException extends Exception {

        /**
         * The message is kept in its own field and not passed to super, so super.getMessage() is
         * null and getMessage returns only this text.
         */
        public MalformedLEFDEFException(String message){
            mDetailedMessage = message;
        }

        /**
         * String.format style. A call with just one String picks the constructor above, so a '%'
         * in a plain message is never treated as a format.
         */
        public MalformedLEFDEFException(String format , Object ...args) {
            this(String.format(format, args));
        }

        @Override
        public String getMessage(){
            var msg = super.getMessage();
            return msg == null || msg.isEmpty()
                ? mDetailedMessage
                : mDetailedMessage + msg;
        }

        private final String mDetailedMessage;
    }

    interface ParserLEFDEFStatement {
        boolean perform() throws MalformedLEFDEFException;
    }

    private Substrate mSubstrate;

    protected LinkedList<LayerShape> mUnscaledLayerShapes = new LinkedList<>();

    @FunctionalInterface
    interface VoidFunction{
        void run() throws MalformedLEFDEFException;
    }

    public static class MandatorySetRule{
        private static final int STARTING_BIT = 0b0100_0000_0000_0000_0000_0000_0000_0000; //highest bit handed out; later bits go downward

        /**
         * Fetch the next bit for a mandatory function and mark it as not yet done.
         * @return the bit assigned to the function
         */
        int getDesignatedBit() {
            var x = designatedBit;
            // The assert only runs with -ea. The first call returns 0x4000_0000, the second
            // 0x2000_0000, and the 31st returns 1. After that designatedBit is 0, so a further add
            // gets no bit and is never tracked.
            assert (x!=0)
                : "MandatorySetRule can only support up to 31 functions! Consider using long version!";
            // A newly assigned bit starts out pending, and isOK needs every pending bit cleared.
            accumulated |= x;
            designatedBit >>= 1;
            return x;
        }

        int designatedBit = STARTING_BIT;

        int accumulated = 0;

        //for multiple parsing
        int accumulatedCopy;

        /**
         * Call this only after every add, so the snapshot holds all mandatory bits. reset restores
         * that all-pending state before each statement.
         */
        void lock() {accumulatedCopy = accumulated;}
        void reset() {accumulated = accumulatedCopy;}

        /**
         * XOR toggles the bit. The first run of a statement clears it, and a second run of the
         * same statement sets it again, so isOK then fails.
         */
        void setBit(int bit2set){ accumulated^= bit2set;}

        /**
         * Only wrapped functions are mandatory. The bit is taken when wrapping and cleared before
         * f runs, so it is cleared even if f throws.
         */
        VoidFunction add(VoidFunction f) {
            var bit2set = getDesignatedBit();
            return ()->{setBit(bit2set);f.run();};
        }

        /**
         * Also true when nothing was ever added.
         */
        boolean isOK(){return accumulated == 0;}
    }

    interface StatementParser {
        String parse() throws MalformedLEFDEFException;

        String getSyntaxKeyword();
    }

    private ParserLEFWidth parserLEFWidth = new ParserLEFWidth();

    private class ReaderLEFDEFViaRule implements StatementParser {

        @Override
        public String getSyntaxKeyword() {
            return mSyntaxKeyword;
        }

        ReaderLEFDEFViaRule(boolean isForLEF){
            // The LEF and DEF forms differ only in readEOS. LEF wants ';' after the rule name and
            // after each sub-statement, while DEF has none.
            if(isForLEF) {
                //lef
                readEOS = ()->expect(';');
                unitConvert = LEFDEFParser.this::toDB;
                mSyntaxKeyword = "VIARULE";
                // Each msr.add takes its bit here, while the map is being built. Map.ofEntries
                // rejects duplicate keys.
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
                // This must follow the map so the snapshot includes all four mandatory bits.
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
            // Long.MAX_VALUE marks a mandatory value that has not been read yet.
            cutX = cutY
                 = cutDx = cutDy
                 = yTopEnc = xTopEnc = yBotEnc = xBotEnc = Long.MAX_VALUE;
            topMetalLayer = cutLayer = botMetalLayer = "";
        }
        private void resetOptional() {
            // These are the defaults when an optional statement is absent: one row, one column,
            // zero offsets and no pattern. apply leaves values equal to these out of the stored
            // properties.
            col = 1L;row = 1L;
            yOffset = xOffset
                = yTopOffset = xTopOffset = yBotOffset = xBotOffset = 0;
            pattern = "";
        }
        private boolean isMandatorySet() {return msr.isOK();}
        @Override
        public String parse() throws MalformedLEFDEFException {
            viaRuleName = read();readEOS.run();
            // All state is reset on each call, so one reader serves many statements.
            resetAll();
            while (true){
                // The '+' prefix is optional, so both "+ CUTSIZE" and "CUTSIZE" are accepted.
                accept('+');
                // The keyword is only peeked, not consumed, and matching ignores case.
                var nextKeyword = peekString().toUpperCase();
                var r = dispatch.get(nextKeyword);
                // An unknown keyword stays unread and is returned so the caller carries on from
                // it. The via is built only at this point.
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
                // setLayers takes the top layer first, the reverse of the LAYERS input order. The
                // stored LAYERS value keeps the input order: bottom, cut, top.
                vf.setLayers(topMetalLayer,cutLayer, botMetalLayer);
                vf.setCutDxDy(cutDx, cutDy );
                vf.setEnclosure(xBotEnc, yBotEnc, xTopEnc, yTopEnc );
                if(!pattern.isEmpty() ) vf.setPattern(pattern);
                if(xOffset != Long.MAX_VALUE) vf.setOrigin(xOffset, yOffset);
                if(xBotOffset != Long.MAX_VALUE) vf.setOffset(xBotOffset, yBotOffset, xTopOffset, yTopOffset);
                vf.setRowCol(row, col);
            var pt  = vf.makeViaFromFactoryByColLEFDEF(mSubstrate, viaName );
            // If the factory returns null, nothing is recorded and no error is raised.
            if(pt != null) {
                for(var ls : pt.getLayerShapes()) mUnscaledLayerShapes.add(ls);
                ViaFactory.setViaMaker(pt, PadTemplate.ViaMakerType.Def);
                pt.setValue("VIARULE", viaRuleName);
                // Lengths are stored converted back with toDEFUnit. ROWCOL holds plain counts.
                pt.setValue("CUTSIZE", AUtil.arrayList(new Long[]{toDEFUnit(cutX), toDEFUnit(cutY)}));
                pt.setValue("LAYERS", AUtil.arrayList(new String[]{botMetalLayer, cutLayer, topMetalLayer}));
                pt.setValue("CUTSPACING", AUtil.arrayList(new Long[]{toDEFUnit(cutDx), toDEFUnit(cutDy)}));
                pt.setValue("ENCLOSURE", AUtil.arrayList(new Long[]{toDEFUnit(xBotEnc), toDEFUnit(yBotEnc)
                    , toDEFUnit(xTopEnc),toDEFUnit(yTopEnc)
                }));
                // Default values are left out. ROWCOL is stored only when it is not 1 by 1, ORIGIN
                // and OFFSET only when some component is nonzero, and PATTERN only when it is
                // non-empty.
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
                // Every token, including the terminator, is read before any field is assigned. A
                // NumberFormatException therefore leaves the previous values, the MAX_VALUE
                // markers, in place.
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
            // This check comes after the terminator. Any empty layer name rejects the whole
            // statement.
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
                // These counts are read as integers and are not unit-converted.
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
            // The pattern is checked before its terminator is read.
            if(pattern.isEmpty()) throw new MalformedLEFDEFException(
                fmtErrMsg("Failed on PATTERN in VIARULE " + viaRuleName, "PATTERN cutPattern"));
            readEOS.run();
        }
    }

    private ParserLEFViaRule parserLEFViaRule = new ParserLEFViaRule();

    private class ParserLEFViaRule implements ParserLEFDEFStatement {
        @Override
        public boolean perform() throws MalformedLEFDEFException {
            // The name is mandatory, and END must repeat it exactly.
            String viaRuleName = read();
            if (viaRuleName.isEmpty()){
                throw new MalformedLEFDEFException(
                    fmtErrMsg("Failed to find viaRuleName", "VIARULE viaRuleName"));
            }
            // The GENERATE form is handed off whole, together with the name.
            if(accept(LEFDEFSyntax.KW_GENERATE)) {
                parserLEFViaRuleGenerate.setViaRuleName(viaRuleName);
                return parserLEFViaRuleGenerate.perform();
            }
            //plain VIARULE without GENERATE
            mViaRule = null; //reset
            // Exactly two LAYER blocks are required.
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
            // With WIDTH, the layer is recorded only if the width parser returns true; otherwise
            // it is dropped. Any direction other than HORIZONTAL, in any case, counts as not
            // horizontal.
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
            // Zero or more "VIA name ;" lines follow.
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
}
