package com.velvevik.acl.parsers;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LEFDEFParser extends com.velvevik.acl.parsers.TokenParser {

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
            // Neither constructor passes a message to Exception. The detailed message is returned,
            // with a superclass message appended only when one is present.
            final String msg = super.getMessage();
            return ((null == msg) || (msg.isEmpty()))
                    ? mDetailedMessage
                    : mDetailedMessage + msg;
        }
    }

    interface ParserLEFDEFStatement {
        boolean perform() throws MalformedLEFDEFException;
    }

    public static final String FLDNAME_MD5 =
            String.format("%s.%s", LEFDEFParser.class.getName(), "MD5");

    private Db mDb;

    /**
     * Whether the file being parsed is a LEF file rather than a DEF file.
     */
    private boolean mIsLef;

    protected String mDefUnitName = null;

    protected double mDefDbuPerDefUnit = 1.0;    // 1 DEF length unit  = 'n' LEF dbu = 'm' output units

    /**
     * Lower-Left point. Upper-Right can be from the die DeviceTemplate.
     */
    private com.velvevik.acl.geom.APoint2D mDieLL = new com.velvevik.acl.geom.APoint2D();

    private java.util.Optional<String> mFileMD5 = java.util.Optional.empty();

    /**
     * Parent DeviceTemplate of the top device; takes precedence over the current design when set.
     */
    protected DeviceTemplate mDefReadParent = null;

    /**
     * Template name for the top device. If set, this is used instead of the design name.
     */
    protected String mDefReadTemplateName = null;

    private Device mCurrentDie;

    private String mDesignName = null;

    private Design mCurrentDesign;

    private Substrate mSubstrate;

    /** Device templates whose coordinates have not been scaled yet.
     */
    protected LinkedList<DeviceTemplate> mUnscaledDeviceTemplates = new LinkedList<>();



    public enum PropertyType {
        String,
        Real,
        Integer;

        /**
         * Case is normalized to match the constant names: "REAL" and "real" both become "Real".
         * Strings of length 0 or 1 skip the substring split. Unknown or empty keywords give null
         * instead of an exception.
         */
        public static PropertyType fromDefKeyword(String defKeyword) {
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

    /**
     * Table of property descriptors keyed by {@link APair} of object type and property name.
     */
    Map<APair<String, String>, DefPropertyDescriptor> propertyDescriptors = new HashMap<>();

    /**
     * Follows parent-net mappings up the path and returns the net found once one device is left.
     * It returns null if path is null or a mapping is missing before the top.
     */
    private static Net getTopmostNet(Net net, DevicePath path) {
        if (path == null) {
            return null;
        }
        // Copy first, because removeLast below would otherwise shorten the caller's path.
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
        // Only an absolute path holding just one device counts as top-level; there the port's net
        // is named withName instead of after its pin.
        if (path.getIsAbsolute() && path.size() == 1) {
            // Top-level
            usePinName = false;
        }
        // An unused net is replaced by a net named after the pin, or withName at top level; it is
        // reused if present, created otherwise.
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
        // With zero or one device there is no parent level to map into.
        if (path.size() <= 1) {
            // No NetMap construction required.
            return true;
        }
        Device child = path.getLast();
        return netmapBottomUp(path, withName, child, null, n);
    }

    /**
     * Recursive depth-first search that ties childNet in childDevice to a net named topNetName in
     * the top device of dp. Each level climbs one device: it maps the child net into device, then
     * recurses with dp's parent path. It returns false only when no candidate net reaches the top.
     * It throws IllegalArgumentException when no candidate exists and no net can be created.
     */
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
            // A candidate with no chain all the way to the top is still tried; only one that
            // reaches the top under a different name is rejected.
            return topNet == null || topNet.getName().equals(topNetName);
            }).collect(java.util.stream.Collectors.toList());

        if (candidateNets.isEmpty()) {
            // No existing Nets found: create a net in this device and continue upward.
            final DeviceTemplate template = device.getTemplate();
            // Create a net named after the child net or, if that name is taken, after the top net.
            String[] netNames = new String[] {childNet.getName(), topNetName};
            Net n = null;
            boolean found = false;
            // The child net's name is tried first, then topNetName; the first name free in this
            // template is created.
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
                // Undo the tentative mapping before the next candidate, so a failed branch leaves
                // no NetMap behind.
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
        // The regex "\\\\" matches one literal backslash, so every backslash is dropped;
        // "a\\[0\\]" becomes "a[0]".
        return processed.replaceAll("\\\\", "");
    }

    private ParserLEFPropertyDefinitions parserLEFPropertyDefinitions = new ParserLEFPropertyDefinitions();

    private class ParserLEFPropertyDefinitions implements ParserLEFDEFStatement {
        public boolean perform() throws MalformedLEFDEFException {
            // Each PROPERTYDEFINITIONS block replaces the whole table, so descriptors from an
            // earlier block are dropped. A repeated object type and name within one block keeps
            // the last one.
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

            // NaN in min and max marks a definition without RANGE.
            double min = Double.NaN, max = Double.NaN;
            if (accept(LEFDEFSyntax.KW_RANGE)) {
                min = Double.valueOf(read());
                max = Double.valueOf(read());
            }
            DefPropertyDescriptor pd = new DefPropertyDescriptor(objectType, propName, pt, min, max);
            propertyDescriptors.put(new APair<String, String>(objectType, propName), pd);
            // A ';' right after the type or range means no default value follows.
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

        // The cast truncates toward zero. With resolution 0.005, mDefDbuPerDefUnit 2000 and 1
        // internal unit per micron, r = 10. If UNITS has not been read yet, the factor is the
        // initial 1.0.
        long r = (long) (resolution * mDefDbuPerDefUnit * com.velvevik.acl.db.std.Design.getInternalPerMicron(mDb));
        com.velvevik.acl.geom.AGrid g = new com.velvevik.acl.geom.AGrid();
        g.setDelta(r, r);
        g.setOrigin(0L, 0L);

        // Reusing the existing grid means a repeated statement replaces the delta instead of
        // adding a second grid.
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
        // The unit name is only set for DEF, and only when not already set, so an earlier name is
        // kept.
        if (!mIsLef && mDefUnitName == null) {
            mDefUnitName = "MICRONS";
        }

        assert !mIsLef : "Only for DEF";
        // Requires mCurrentDie to be set; the units are stored on its template as values.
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
        // A child from another substrate is not reused. createTopDevice can return null, so the
        // result may be null.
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
        // An existing template with this name aborts the read: an error is reported and null is
        // returned instead of reusing it.
        if (t != null) {
            vError("A DeviceTemplate named '%s' already exists in the design. The DEF read is being aborted.", templateName);
            return null;
        }
        t = DeviceTemplate.create(mSubstrate, templateName, false);
        mTopDeviceTemplate = t;
        // Queued so its coordinates get scaled later; every template created here starts unscaled.
        mUnscaledDeviceTemplates.add(t);
        this.getContext().mCreatedDeviceTemplates.add(t);
        if (r != null) {
            t.setBounds(r);
        }
        DeviceTemplate parent = mDefReadParent != null ? mDefReadParent : mCurrentDesign;
        // The device name may be changed to a unique one. The template name was chosen before
        // this, so template and device names can differ.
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
        // The lower-left comes from the rectangle, not from the first point as written.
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

    /**
     * -1 in the defaults means "not given"; "N" is the default orientation. Each implementation
     * overrides only what its form of point carries.
     */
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
            xy = pt;
        }

        void setExtValue(long v) {
            extValue = v;
        }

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
            xy = pt;
        }

        void setExtValue(long v) {
            extValue = v;
        }

        void setMaskNum(int v) {
            maskNum = v;
        }

        @Override
        public APoint2D getPoint() {
            return xy;
        }

        @Override
        public long getExtValue() {
            return extValue;
        }

        @Override
        public int getMaskNum() {
            return maskNum;
        }

        @Override
        public String toString() {
            return xy.toString();
        }
    }

    private static class RoutingPoint3 implements RoutingPoint {
        final String viaName;
        String orient = "N";
        /**
         * This defaults to "", while the interface default is null, so callers see different
         * "unset" values.
         */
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

    /**
     * The only form whose isVirtual() is true.
     */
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

    private APoint2D eDEFPoint() throws MalformedLEFDEFException {
        expect('(');
        APoint2D pt = ePoint();
        expect(')');
        return pt;
    }

    private List<APoint2D> aDEFPoints() throws MalformedLEFDEFException {
        List<APoint2D> pts = new LinkedList<>();
        // Reads zero or more "( x y )" points and stops at the first token that is not '('; the
        // list is empty when none follow.
        while (accept('(')) {
            APoint2D pt = ePoint();
            pts.add(pt);
            expect(')');
        }
        return pts;
    }

    private ParserBlockages parserBlockages = new ParserBlockages();

    private Map<Device, String> mBumpToPins;
}
