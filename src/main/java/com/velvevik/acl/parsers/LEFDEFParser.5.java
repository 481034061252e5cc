package com.velvevik.acl.parsers;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.factory.ViaFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LEFDEFParser extends TokenParser {

    /**
     * The text is kept in its own field and is not passed to Exception, so the base message is
     * null here and getMessage returns the stored text alone.
     */
    public static class MalformedLEFDEFException extends Exception {
        private final String mDetailedMessage;

        public MalformedLEFDEFException(String message) {
            mDetailedMessage = message;
        }

        public MalformedLEFDEFException(String format, Object... args) {
            this(String.format(format, args));
        }

        @Override
        public String getMessage() {
            String msg = super.getMessage();
            return msg != null && !msg.isEmpty() ? mDetailedMessage + msg : mDetailedMessage;
        }
    }

    interface ParserLEFDEFStatement {
        boolean perform() throws MalformedLEFDEFException;
    }
    private Db mDb = null;
    private Net mCurrentNet = null;

    private Device mCurrentDie = null;
    private Layer mCurrentLayer = null;
    private long mTraceWidth = 0;
    protected int mNextViaName = 0;

    private Map<String, Term> mNameToTerm;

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
        default ARect getRect() {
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
        final ARect delta;
        int maskNum = -1;

        RoutingPoint4(ARect v) {
            this.delta = v;
        }
        void setMaskNum(int v) {
            this.maskNum = v;
        }
        @Override
        public ARect getRect() {
            return delta;
        }
        @Override
        public int getMaskNum() {return this.maskNum;}

        @Override
        public String toString() {
            return delta.toString();
        }
    }

    private static class RoutingPoint5 implements RoutingPoint {
        final APoint2D xy;
        RoutingPoint5(APoint2D v) {
            this.xy = v;
        }
        @Override
        public APoint2D getPoint() {return xy;}

        @Override
        public boolean isVirtual() {return true;}

        @Override
        public String toString() {
            return "Virtual: " + xy.toString();
        }
    }

    int mMaskNum;

    /**
     * Reads one NETS or SPECIALNETS section. resetWith must be called before each perform, because
     * performWithCache wraps the section in brackets again on every call.
     */
    private class ParserNetsOrSpecialNets implements ParserLEFDEFStatement {

        String section;
        boolean readWires;
        boolean isSpecial;

        void resetWith(String section, boolean readWires, boolean isSpecial) {
            this.section = section;
            this.readWires = readWires;
            this.isSpecial = isSpecial;
        }

        /**
         * These caches live for one perform call only. openCache creates them and closeCache drops
         * them in a finally block, so nothing carries over into the next section.
         */
        Map<String, Pattern> cachePattern = null;
        List<Device> cacheRootChildren = null;
        private List<APoint2D> mPoints;
        private List<RoutingPoint> mRoutingPoints;

        /**
         * Only "*" is turned into a wildcard; any other regex characters in the name keep their
         * regex meaning. For example, "U1*" becomes "U1.*", which matches "U10". Compiled patterns
         * are reused for the rest of the section.
         */
        private Pattern getPattern(String regex) {
            return cachePattern.computeIfAbsent(regex, key -> {
                String javaPattern = regex.replace("*", ".*");
                return Pattern.compile(javaPattern);
            });
        }

        /**
         * Takes a snapshot list of the die's children once per section and reuses it for every
         * wildcard lookup.
         */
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

        /**
         * A wildcard name is matched against the whole name of each direct child of the root only.
         * A child whose DevicePath cannot be built is warned about and skipped. A plain name is
         * looked up directly, and an unknown name gives an empty list.
         */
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

        /**
         * MUSTJOIN entries have no name of their own, so one is made from the clock.
         */
        private String genMustJoinNetName() {
            return "MUSTJOIN_NET_" + System.nanoTime();
        }
        /**
         * Reads each "( comp pin [+ SYNTHESIZED] )" group. The component name "PIN" means a term
         * of the die itself, not a child device.
         */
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
                        // The pin is dropped and the loop moves on to the next group.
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

        /**
         * Entries in mNameToTerm take precedence over the die template's own terms.
         */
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

        /**
         * With a wildcard, some matched devices may not have the pin, so a missing term is warned
         * about only for an exact name.
         */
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
                    // The "( comp pin )" after MUSTJOIN is read and discarded, and no pins are
                    // mapped for it.
                    netName = genMustJoinNetName();
                    expect('(');
                    read();
                    read();
                    expect(')');
                } else {
                    netName = read();
                }
                // A repeated net name is logged and counted once, but its pins and wiring are
                // still added to the same net.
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

            // A count mismatch is only reported, not treated as an error.
            if (numNets != nCreated) {
                vInfo("%s Read in %d nets when there should be %d.", section, nCreated, numNets);
            } else {
                vInfo("%s Read in %d nets.", section, numNets);
            }
            return true;
        }

        /**
         * This form is parsed only to consume its tokens. Shapes, polygons, rectangles and vias
         * written this way create no database objects.
         */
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
                // Special wiring gives its width explicitly, in file units, so it is converted
                // with toDB.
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
            // A '+' right after the wire type selects the shape or via form. Otherwise a layer
            // name and width follow.
            if (accept('+')) return eSpeciaWiringType1();
            else return eSpeciaWiringType2();
        }

        private void applyLayerNWidth(String layerName, Long width) throws MalformedLEFDEFException {
            mCurrentLayer = getLayer(layerName);
            // A null width means "use the layer default"; regular wiring always passes null.
            mTraceWidth = (width == null) ? mCurrentLayer.getWidth() : width;
        }

        private boolean aRegularWiring() throws MalformedLEFDEFException {
            if (!aWireType()) return false;
            do {
                String layerName = read();
                aTaper();
                aStyle();
                // The points are parsed before the layer is set, and processRPS must run before
                // the next eRoutingPoints call, because that call clears the shared list.
                List<RoutingPoint> rps = eRoutingPoints();
                applyLayerNWidth(layerName, null);
                processRPS(rps);
            } while (accept(LEFDEFSyntax.KW_NEW)); //(constScaleRegularWire)*
            return true; // regular wire
        }

        /**
         * A last segment that is not orthogonal gets a round end cap; an empty or orthogonal one
         * gets none.
         */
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

        /**
         * A single point only marks a via location, so no zero-length wire is made.
         */
        private void createWire(List<APoint2D> pts) {
            if (pts.isEmpty()) return;
            if (isForViaLocation(pts)) return; //don't generate a zero length wire for a via location
            APath path = new APath(pts);
            Constraint.EndCapType ect = determineWireEndCapType(path);
            createAWire(path, ect);
        }
        /**
         * Plain points build up one polyline. A via, a rectangle or a virtual point ends it, and
         * the next point starts a new wire. A virtual point is neither added to the path nor
         * stored as the last location.
         */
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
                        // The via is placed at the last plain point. eRoutingPoints always starts
                        // with a plain point, so last is set by then.
                        createAVia(via, last);
                        Layer top = via.getTopLayer();
                        // After a via the route continues on its other layer. On the top layer it
                        // moves to the bottom layer, and on any other layer it moves to the top.
                        mCurrentLayer = (mCurrentLayer == top) ? via.getBottomLayer() : top;
                    } else {
                        vWarn("No VIA has defined for '%s' ", rp.getViaName());
                    }
                } else if (rpc == RoutingPoint4.class) {
                    createWire(pts);
                    pts.clear();
                    // The rectangle is given relative to the last point, so it is shifted there.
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
            // A mask number applies only to the point or rectangle that follows it. A via never
            // receives it.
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
                // The DO numx BY numy STEP stepx stepy values are read and dropped, so only one
                // via is recorded.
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
        /**
         * Only peeks, so the terminating token is left for the caller.
         */
        private boolean isRoutingPointsEnd() {
            TokenInfo ti = peek();
            return ti.accept(LEFDEFSyntax.KW_NEW) || ti.accept('+') || ti.accept(';');
        }
        private List<RoutingPoint> eRoutingPoints() throws MalformedLEFDEFException {
            // (routingPointMaskType)+
            // routingPointMaskType = (pt)  (via viaName [viaRotation] [viaDataDoBy]) | (pt new layerName optionalWidth routingPointMaskType*) | (maskNumber pt) | (maskNumber rect)
            mRoutingPoints.clear();
            List<RoutingPoint> rps = mRoutingPoints;
            // The list must start with a plain point. Later items may be virtual points, masked
            // points, rectangles or vias.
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

        /**
         * The counter belongs to the outer parser, so pin names stay unique across sections. For
         * example, "VIA12_0" is followed by "VIA12_1".
         */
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

        /**
         * Special characters are removed first, so names that differ only in those characters end
         * up as the same net.
         */
        private Net getOrCreateNet(String section, String netName) {
            String processedNetName = LEFDEFParser.this.removeSpecialChars(netName);
            return Net.getOrCreate(mCurrentDie.getTemplate(), processedNetName);
        }

        /**
         * The four values are offsets relative to a point, converted to database units, not
         * absolute coordinates.
         */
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
            // The extension is optional; -1 means none was given.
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


}
