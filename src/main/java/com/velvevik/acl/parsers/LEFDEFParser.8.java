package com.velvevik.acl.parsers;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.DeviceTemplate.Type;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A parser to parse both LEF & DEF files.
 */
public class LEFDEFParser extends TokenParser
{
    /**
     * Checked exception for malformed LEF or DEF input. The text passed in is kept in
     * mDetailedMessage, not handed to Exception.
     */
    public static class MalformedLEFDEFException extends Exception
    {
        private final String mDetailedMessage;

        public MalformedLEFDEFException(String message)
        {
            this.mDetailedMessage = message;
        }

        /**
         * A call with only one String picks the constructor above, so that text never goes through
         * String.format and a literal '%' in it is safe.
         */
        public MalformedLEFDEFException(String format, Object... args)
        {
            this(String.format(format, args));
        }

        @Override
        public String getMessage()
        {
            String msg = super.getMessage();
            // The base message is never set by these constructors, so this normally returns
            // mDetailedMessage alone. Any base text would be appended with no separator.
            return (msg == null || msg.isEmpty() ? mDetailedMessage : mDetailedMessage + msg);
        }
    }

    interface ParserLEFDEFStatement
    {
        boolean perform() throws MalformedLEFDEFException;
    }

    private Db mDb;
    private Device mCurrentDie;
    private boolean mReadBlocks = true;
    private boolean mReadCores = true;
    private boolean mReadCovers = true;
    private boolean mReadEndCaps = true;
    private boolean mReadRings = true;
    private Substrate mSubstrate;
    private boolean mDoneOneDevice = false;

    private DeviceTemplate mTopDeviceTemplate = null;
    private Map<Device, String> mBumpToPins;

    /**
     * Events That Statement Raise
     */
    enum PARSING_CONTROL
    {
        DONE, // Statement Done
        MORE // Continue parsing in sub levels
    }

    /**
     * One handler per attribute keyword. MORE means more '+' attributes may follow; DONE means the
     * component statement ended at ';'.
     */
    @FunctionalInterface
    interface Dispatch
    {
        PARSING_CONTROL run() throws MalformedLEFDEFException;
    }

    /**
     * Parses one COMPONENTS section. mCurrentDevice, properties and mPlacementHandled are
     * per-component state, reset for each '-' statement.
     */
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
            // The orientation is applied before the lower-left corner from the file is placed.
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
            // COVER is stored like FIXED: placed and fixed.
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
            // PLACED is placed but movable, unlike FIXED and COVER.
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
            // Several PROPERTY clauses in one statement accumulate here. HashSet order is
            // unspecified, so properties are not written back in file order.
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
                // A component that was excluded, skipped or has no macro has its whole statement
                // discarded, attributes included.
                afterThisComponentStatement();
                return;
            }
            parsingLevel = PARSING_CONTROL.MORE; // Set to MORE; as we entered this branch of parsing

            // +
            while (parsingLevel == PARSING_CONTROL.MORE)
            { // can get out of the loop if we reach a ; or a unhandled statement
                // parseAttributeLevel throws on an unknown keyword, so the loop only ends normally
                // through eDone on ';'.
                parsingLevel = parseAttributeLevel();
            }

            postObject();
        }

        private void postObject()
        {
            // Properties are written only after the whole statement is read, so a PROPERTY clause
            // may come before or after placement.
            applyDeferredAttributes(mCurrentDevice);

            // A component with no FIXED, COVER, PLACED or UNPLACED ends up unplaced and not fixed,
            // whatever state it had before.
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
                // Stored with a "DEF." prefix and surrounding quotes removed; e.g. BUMP_TO_PIN
                // becomes "DEF.BUMP_TO_PIN".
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
            // A die must exist before components: the first created device's substrate is set on
            // the die template, and each device is created under it.
            if (mCurrentDie == null)
                throw new MalformedLEFDEFException("There is no DIEAREA defined. Exiting Read.");

            section = "[COMPONENTS]";

            int numDevices;
            try
            {
                numDevices = eInt();
                // Zero or negative counts are rejected. A non-numeric count reaches the
                // NumberFormatException branch below.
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

            // Both maps are sized from the declared count. mBumpToPins is replaced for every
            // COMPONENTS section, so earlier entries are dropped.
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
                // devicesCreated counts only devices actually created. Excluded, skipped or
                // macro-less components make it lower than numDevices, and that is only logged.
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
                // After the last statement, anything other than '-' or END is an error.
                throw new MalformedLEFDEFException(fmtErrMsg(read(), "Unhandled DEF keyword"));
            }
        }


        /* ----------------------------------- */
        private DeviceTemplate getDeviceTemplate(Substrate s, String templateName)
        {
            // containsKey rather than a null check from get(), so a template name that resolved to
            // null is cached too and not looked up again.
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
            // The template cache lives for one section only. perform() clears it in a finally
            // block, so it is released even when parsing throws.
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
            // The leading '+' is optional. The ';' that ends a statement is dispatched like a
            // keyword and maps to eDone.
            accept('+');
            String keyword = read();

            // Keywords are matched without regard to case.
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
            // The device gets a unique name derived from compName. Error messages still show the
            // name as written in the file.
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

            // When the template is not included, mCurrentDevice stays null and the statement is
            // skipped.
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
                        // Only devices actually created are counted, for the check against
                        // numDevices.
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
            // Each cleared mRead* flag drops components of its template types. mReadBlocks covers
            // BLOCK, HARDMACRO and SOFTMACRO together.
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

            // Reads name/value pairs, each value a single token, until the next token is '+' or
            // ';'. That token is left for parseAttributeLevel. At least one pair is always read.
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
                // An orient that cannot be mapped is logged, and the device keeps its previous
                // rotation and mirror. Parsing continues.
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

    /**
     * Renames only a substrate whose name starts with "LEF_Substrate". For example, with
     * refTemplate named TOP it becomes "TOP_Substrate", or a unique variant of that if the name is
     * already taken.
     */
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
}
