/*
 * Wraps the results and violations produced by the pin-map, port-contact and reference-CSV checks
 * in row objects. For side A and side B, each row exposes device path, layer, pin path, pin, net
 * and port strings, plus highlight flags and a link back to the result. The public create
 * overloads test the runtime class with instanceof chains and hand off to private overloads that
 * pick the matching wrapper; each violation wrapper extends its result wrapper and adds
 * ViolationInfo. The TypeInfo classes group checks or results under one label for each check type.
 * Two static helpers turn device paths into multi-line strings and resolve a pin's net inside its
 * contact device.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.automation.pinMap.PinMapCsvReader;
import com.velvevik.orbit.inter_substrate_checks.DesignNetNameCheck;
import com.velvevik.orbit.inter_substrate_checks.LocalNetNameCheck;
import com.velvevik.orbit.inter_substrate_checks.NetMappingCheck;
import com.velvevik.orbit.inter_substrate_checks.NetPersonalityCheck;
import com.velvevik.orbit.inter_substrate_checks.PinCountMismatchCheck;
import com.velvevik.orbit.inter_substrate_checks.PinDirectionCheck;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.PinNameCheck;
import com.velvevik.orbit.inter_substrate_checks.PinOffsetCheck;
import com.velvevik.orbit.inter_substrate_checks.PinUnmappedCheck;
import com.velvevik.orbit.inter_substrate_checks.PortContactCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class PinMapPortMapInfo {

    /**
     * Common row contract: each string getter defaults to an empty string, each highlight flag to
     * false and the result to null, so a wrapper overrides only the columns its data fills.
     * Several wrappers return null instead of "" for an absent value, so callers must handle both.
     */
    protected interface Info {

        default String getDevPathAStr() {
            return "";
        }

        default String getLayerAName() {
            return "";
        }

        default String getPinPathAStr() {
            return "";
        }

        default String getPinAName() {
            return "";
        }

        default String getNetAName() {
            return "";
        }

        /**
         * Only PinMapInfo and its subclasses fill the design-net columns in this file.
         */
        default String getDesignNetAName() {
            return "";
        }

        /**
         * Only CsvPinNetResultInfo fills the reference-net columns.
         */
        default String getRefNetAName() {
            return "";
        }

        /**
         * Only the port-based rows, PortContactResultInfo and PinOffsetResultInfo, fill the
         * port-number columns.
         */
        default String getPortNumAStr() {
            return "";
        }

        /**
         * Only PinDirectionResultInfo fills the direction columns.
         */
        default String getPinADirationStr() {
            return "";
        }

        /**
         * Only NetPersonalityResultInfo fills the personality columns.
         */
        default String getNetAPersonalityStr() {
            return "";
        }

        default String getDevPathBStr() {
            return "";
        }

        default String getLayerBName() {
            return "";
        }

        default String getPinPathBStr() {
            return "";
        }

        default String getPinBName() {
            return "";
        }

        default String getNetBName() {
            return "";
        }

        default String getDesignNetBName() {
            return "";
        }

        default String getRefNetBName() {
            return "";
        }

        default String getPortNumBStr() {
            return "";
        }

        default String getPinBDirationStr() {
            return "";
        }

        default String getNetBPersonalityStr() {
            return "";
        }

        /**
         * Only PinOffsetResultInfo fills the two offset columns.
         */
        default String getMaxOffsetStr() {
            return "";
        }

        default String getCurOffsetStr() {
            return "";
        }

        /**
         * CsvInputResultInfo overrides all six highlight flags. CsvPinNetResultInfo overrides only
         * the two net flags, and every other row keeps false.
         */
        default Boolean highLightPinPathA() {
            return false;
        }

        default Boolean highLightPinA() {
            return false;
        }

        default Boolean highLightNetA() {
            return false;
        }

        default Boolean highLightPinPathB() {
            return false;
        }

        default Boolean highLightPinB() {
            return false;
        }

        default Boolean highLightNetB() {
            return false;
        }

        /**
         * RootInfo, PinMapInfo, RefPinMapInfo and CsvPinMapInfo keep this null, so rows built from
         * a bare pin map or reference pin map carry no result.
         */
        default PinMapCheck.CheckResult getResult() {
            return null;
        }
    }

    /**
     * Marks rows built from a violation. Each getViolation override returns the stored mResult
     * cast to the violation type, which holds because that wrapper's constructor accepts only that
     * type. Where isFixed is not overridden it stays false: pin count mismatch, pin direction and
     * every CSV violation row.
     */
    protected interface ViolationInfo extends Info {

        default boolean isFixed() {
            return false;
        }

        default PinMapCheck.Violation getViolation() {
            return null;
        }
    }

    /**
     * A row whose columns all keep the Info defaults and whose type string is null; it implements
     * both Info and TypeInfo so it can stand where either is expected.
     */
    protected static class RootInfo implements Info, TypeInfo {

        @Override
        public String getTypeStr() {
            return null;
        }
    }

    /**
     * Supplies the label for a grouping row. The implementations here build it from a check type
     * name, a violation type name or a count of stored results.
     */
    protected interface TypeInfo {

        String getTypeStr();
    }

    /**
     * Reads every column straight from a PinMap, taking side A and side B from the matching
     * accessors. The direction, net-mapping, net-personality and removed-CSV rows reuse it by
     * passing their result's pin map to this constructor.
     */
    protected static class PinMapInfo implements PinsInfo {

        /**
         * The pin map behind every getter; set once in the constructor and never replaced.
         */
        private final PinMap mPinMap;

        public PinMapInfo(PinMap pinMap) {
            mPinMap = pinMap;
        }

        @Override
        public DevicePath getPinPathAFromOwner() {
            return mPinMap.getPinAPath();
        }

        @Override
        public DevicePath getPinPathBFromOwner() {
            return mPinMap.getPinBPath();
        }

        @Override
        public PinTemplate getPinA() {
            return mPinMap.getPinA();
        }

        @Override
        public PinTemplate getPinB() {
            return mPinMap.getPinB();
        }

        @Override
        public String getDevPathAStr() {
            // The contact device path may expand to several full paths, which getFullPathsString
            // joins into one line each; a null path gives null.
            return PinMapPortMapInfo.getFullPathsString(mPinMap.getContactDevPathA());
        }

        @Override
        public String getLayerAName() {
            // Expects a contact layer on side A, since getName is called on it without a null
            // check.
            return mPinMap.getContactLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            return mPinMap.getPinAPathFromContactDev().toString();
        }

        @Override
        public String getPinAName() {
            return getPinA().getName();
        }

        @Override
        public String getNetAName() {
            // Net as seen from the contact device. A missing net and a net flagged unused both
            // give null, so the column looks the same for either.
            Net netAtContactDevA = mPinMap.getNetAtContactDevA();
            return (netAtContactDevA == null || netAtContactDevA.isUnused()) ? null : netAtContactDevA.getName();
        }

        @Override
        public String getDesignNetAName() {
            // Same null rule as the net column, but the net comes from the substrate instance, and
            // this is what the design-net column shows.
            Net net = mPinMap.getNetAtSubstrateInstA();
            return (net == null || net.isUnused()) ? null : net.getName();
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mPinMap.getContactDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mPinMap.getContactLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            return mPinMap.getPinBPathFromContactDev().toString();
        }

        @Override
        public String getPinBName() {
            return getPinB().getName();
        }

        @Override
        public String getNetBName() {
            Net netAtContactDevB = mPinMap.getNetAtContactDevB();
            return (netAtContactDevB == null || netAtContactDevB.isUnused()) ? null : netAtContactDevB.getName();
        }

        @Override
        public String getDesignNetBName() {
            Net net = mPinMap.getNetAtSubstrateInstB();
            return (net == null || net.isUnused()) ? null : net.getName();
        }

        @Override
        public Layer getLayerA() {
            return mPinMap.getContactLayerA();
        }

        @Override
        public Layer getLayerB() {
            return mPinMap.getContactLayerB();
        }
    }

    /**
     * Same columns as PinMapInfo, read from a reference pin map. Its net getters return "" rather
     * than null when no net is present, apply no unused-net filtering and fill no design-net
     * column.
     */
    protected static class RefPinMapInfo implements PinsInfo {

        private final ReferenceCsvCheck.ReferencePinMap mRefPinMap;

        /**
         * Private, so rows come only from create(ReferencePinMap) or from the CSV subclasses
         * nested in this class.
         */
        private RefPinMapInfo(ReferenceCsvCheck.ReferencePinMap refPinMap) {
            mRefPinMap = refPinMap;
        }

        @Override
        public DevicePath getPinPathAFromOwner() {
            return mRefPinMap.getPinPathA();
        }

        @Override
        public DevicePath getPinPathBFromOwner() {
            return mRefPinMap.getPinPathB();
        }

        @Override
        public PinTemplate getPinA() {
            return mRefPinMap.getPinA();
        }

        @Override
        public PinTemplate getPinB() {
            return mRefPinMap.getPinB();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mRefPinMap.getContactDevPathA());
        }

        @Override
        public String getLayerAName() {
            return mRefPinMap.getLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            return mRefPinMap.getPinPathAFromContactDev().toString();
        }

        @Override
        public String getPinAName() {
            return getPinA().getName();
        }

        @Override
        public String getNetAName() {
            Net pinNetA = mRefPinMap.getPinNetA();
            // Empty string, not null, when the reference side has no net A.
            return pinNetA == null ? "" : pinNetA.getName();
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mRefPinMap.getContactDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mRefPinMap.getLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            return mRefPinMap.getPinPathBFromContactDev().toString();
        }

        @Override
        public String getPinBName() {
            return getPinB().getName();
        }

        @Override
        public String getNetBName() {
            Net pinNetB = mRefPinMap.getPinNetB();
            return pinNetB == null ? "" : pinNetB.getName();
        }

        @Override
        public Layer getLayerA() {
            return mRefPinMap.getLayerA();
        }

        @Override
        public Layer getLayerB() {
            return mRefPinMap.getLayerB();
        }
    }

    /**
     * Row for a port-contact result, keyed by ports rather than pins. The extra accessors for
     * contact layer, side flag, port path and port sit outside the Info interfaces, so only
     * callers holding this concrete type reach them. The pin path, pin and port columns accept a
     * missing value and then return null.
     */
    protected static class PortContactResultInfo implements PortsInfo {

        /**
         * Protected so PortContactViolationInfo can cast it back to the violation it was built
         * from.
         */
        protected final PortContactCheck.PortContactResult mResult;

        private PortContactResultInfo(PortContactCheck.PortContactResult portContactResult) {
            mResult = portContactResult;
        }

        public ContactLayer getContactLayer() {
            return mResult.getContactLayer();
        }

        /**
         * Which side the reported port belongs to, as recorded on the result.
         */
        public boolean isPortA() {
            return mResult.isPortA();
        }

        public DevicePath getPortPath() {
            return mResult.getPortPath();
        }

        public PortTemplate getPort() {
            return mResult.getPort();
        }

        @Override
        public DevicePath getPortPathAFromOwner() {
            // Reads the result's getPinPathAFromOwner, so on this row the port path and the pin
            // path come from the same field.
            return mResult.getPinPathAFromOwner();
        }

        @Override
        public DevicePath getPortPathBFromOwner() {
            return mResult.getPinPathBFromOwner();
        }

        @Override
        public PortTemplate getPortA() {
            return mResult.getPortTA();
        }

        @Override
        public PortTemplate getPortB() {
            return mResult.getPortTB();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathA());
        }

        @Override
        public String getLayerAName() {
            return mResult.getLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            DevicePath pinPath = mResult.getPinPathAFromContactDev();
            // Null, not the Info default of "", when the result has no pin path on side A.
            return pinPath == null ? null : pinPath.toString();
        }

        @Override
        public String getPinAName() {
            PinTemplate pin = mResult.getPinTA();
            return pin == null ? null : pin.getName();
        }

        @Override
        public String getPortNumAStr() {
            PortTemplate port = getPortA();
            // Port number as decimal text, e.g. port number 12 gives "12"; null when side A has no
            // port.
            return port == null ? null : Integer.toString(port.getPortNum());
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mResult.getLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            DevicePath pinPath = mResult.getPinPathBFromContactDev();
            return pinPath == null ? null : pinPath.toString();
        }

        @Override
        public String getPinBName() {
            PinTemplate pin = mResult.getPinTB();
            return pin == null ? null : pin.getName();
        }

        @Override
        public String getPortNumBStr() {
            PortTemplate port = getPortB();
            return port == null ? null : Integer.toString(port.getPortNum());
        }

        @Override
        public Layer getLayerA() {
            return mResult.getLayerA();
        }

        @Override
        public Layer getLayerB() {
            return mResult.getLayerB();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    /**
     * Violation form of the port-contact row; both overrides cast mResult, which the constructor
     * fills only with a PortContactViolation.
     */
    protected static class PortContactViolationInfo extends PortContactResultInfo implements ViolationInfo {

        private PortContactViolationInfo(PortContactCheck.PortContactViolation portContactViolation) {
            super(portContactViolation);
        }

        @Override
        public boolean isFixed() {
            // Read from the violation on each call rather than stored in this row.
            PortContactCheck.PortContactViolation v = (PortContactCheck.PortContactViolation) mResult;
            return v.isFixed();
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (PortContactCheck.PortContactViolation) mResult;
        }
    }

    /**
     * Row for a pin-unmapped result, where either side may lack a pin; each pin-based column
     * returns null for a missing pin instead of throwing. The accessors for side flag, pin, pin
     * path and contact layer are reachable only through this concrete type.
     */
    protected static class PinUnmappedResultInfo implements PinsInfo {

        protected final PinUnmappedCheck.PinUnmappedResult mResult;

        private PinUnmappedResultInfo(PinUnmappedCheck.PinUnmappedResult mResult) {
            this.mResult = mResult;
        }

        public boolean isPinA() {
            return mResult.isPinA();
        }

        public PinTemplate getPin() {
            return mResult.getPin();
        }

        public DevicePath getPinPath() {
            return mResult.getPinPath();
        }

        public ContactLayer getContactLayer() {
            return mResult.getContactLayer();
        }

        @Override
        public DevicePath getPinPathAFromOwner() {
            return mResult.getPinPathA();
        }

        @Override
        public DevicePath getPinPathBFromOwner() {
            return mResult.getPinPathB();
        }

        @Override
        public PinTemplate getPinA() {
            return mResult.getPinTA();
        }

        @Override
        public PinTemplate getPinB() {
            return mResult.getPinTB();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathA());
        }

        @Override
        public String getLayerAName() {
            return mResult.getLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            DevicePath pinPath = mResult.getPinPathAFromContactDev();
            return pinPath == null ? null : pinPath.toString();
        }

        @Override
        public String getPinAName() {
            PinTemplate pin = getPinA();
            return pin == null ? null : pin.getName();
        }

        /**
         * Resolves net A as seen from the contact device by starting from the pin's own net and
         * following the pin path within the contact device's template through getNetAtContactDev.
         * When side A has no pin it returns null before the device path is touched.
         */
        @Override
        public String getNetAName() {
            PinTemplate pin = getPinA();
            if (pin == null) {
                return null;
            }
            // Expects a device path on side A whenever a pin is present; its template is the frame
            // in which the net is resolved.
            DeviceTemplate contactDevT = mResult.getDevPathA().getDeviceTemplate();
            Net bottomNet = pin.getNet();
            DevicePath pinPath = mResult.getPinPathAFromContactDev();
            Net net = PinMapPortMapInfo.getNetAtContactDev(contactDevT, pinPath, bottomNet);
            return net == null ? null : net.getName();
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mResult.getLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            DevicePath pinPath = mResult.getPinPathBFromContactDev();
            return pinPath == null ? null : pinPath.toString();
        }

        @Override
        public String getPinBName() {
            PinTemplate pin = getPinB();
            return pin == null ? null : pin.getName();
        }

        /**
         * Mirror of getNetAName for side B, with the same early null return when there is no pin
         * B.
         */
        @Override
        public String getNetBName() {
            PinTemplate pin = getPinB();
            if (pin == null) {
                return null;
            }
            DeviceTemplate contactDevT = mResult.getDevPathB().getDeviceTemplate();
            Net bottomNet = pin.getNet();
            DevicePath pinPath = mResult.getPinPathBFromContactDev();
            Net net = PinMapPortMapInfo.getNetAtContactDev(contactDevT, pinPath, bottomNet);
            return net == null ? null : net.getName();
        }

        @Override
        public Layer getLayerA() {
            return mResult.getLayerA();
        }

        @Override
        public Layer getLayerB() {
            return mResult.getLayerB();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class PinUnmappedViolationInfo extends PinUnmappedResultInfo implements ViolationInfo {

        private PinUnmappedViolationInfo(PinUnmappedCheck.PinUnmappedViolation violation) {
            super(violation);
        }

        @Override
        public boolean isFixed() {
            PinUnmappedCheck.PinUnmappedViolation v = (PinUnmappedCheck.PinUnmappedViolation) mResult;
            return v.isFixed();
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (PinUnmappedCheck.PinUnmappedViolation) mResult;
        }
    }

    /**
     * Row for a pin-offset result, keyed by ports, and the only wrapper that fills the offset
     * columns. None of its getters check for null, so pin paths, pins and ports must be present on
     * both sides or a NullPointerException follows.
     */
    protected static class PinOffsetResultInfo implements PortsInfo {

        protected final PinOffsetCheck.PinOffsetResult mResult;

        private PinOffsetResultInfo(PinOffsetCheck.PinOffsetResult result) {
            mResult = result;
        }

        public ContactLayer getContactLayer() {
            return mResult.getContactLayer();
        }

        @Override
        public DevicePath getPortPathAFromOwner() {
            return mResult.getPinPathAFromOwner();
        }

        @Override
        public DevicePath getPortPathBFromOwner() {
            return mResult.getPinPathBFromOwner();
        }

        @Override
        public PortTemplate getPortA() {
            return mResult.getPortTA();
        }

        @Override
        public PortTemplate getPortB() {
            return mResult.getPortTB();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathA());
        }

        @Override
        public String getLayerAName() {
            return mResult.getLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            return mResult.getPinPathAFromContactDev().toString();
        }

        @Override
        public String getPinAName() {
            return mResult.getPinTA().getName();
        }

        @Override
        public String getPortNumAStr() {
            // Port number as decimal text, e.g. 7 gives "7"; port A must be non-null.
            return Integer.toString(getPortA().getPortNum());
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mResult.getLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            return mResult.getPinPathBFromContactDev().toString();
        }

        @Override
        public String getPinBName() {
            return mResult.getPinTB().getName();
        }

        @Override
        public String getPortNumBStr() {
            return Integer.toString(getPortB().getPortNum());
        }

        @Override
        public String getMaxOffsetStr() {
            // Offset as Double.toString text, e.g. 0.25 gives "0.25" and a whole value of 2 gives
            // "2.0".
            return Double.toString(mResult.getMaxOffset());
        }

        @Override
        public String getCurOffsetStr() {
            return Double.toString(mResult.getCurOffset());
        }

        @Override
        public Layer getLayerA() {
            return mResult.getLayerA();
        }

        @Override
        public Layer getLayerB() {
            return mResult.getLayerB();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    /**
     * Violation form of the offset row; the casts hold because the constructor takes only a
     * PinOffsetViolation.
     */
    protected static class PinOffsetViolationInfo extends PinOffsetResultInfo implements ViolationInfo {

        private PinOffsetViolationInfo(PinOffsetCheck.PinOffsetViolation violation) {
            super(violation);
        }

        @Override
        public boolean isFixed() {
            PinOffsetCheck.PinOffsetViolation v = (PinOffsetCheck.PinOffsetViolation) mResult;
            return v.isFixed();
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (PinOffsetCheck.PinOffsetViolation) mResult;
        }
    }

    /**
     * Row for a pin-count-mismatch result that names a single pin, shown on side A only. Side B
     * keeps the Info defaults, getPinPathBFromOwner and getPinB return null, and getLayerB returns
     * null.
     */
    protected static class PinCountMismatchResultInfo implements PinsInfo {

        protected final PinCountMismatchCheck.PinCountMismatchResult mResult;

        private PinCountMismatchResultInfo(PinCountMismatchCheck.PinCountMismatchResult result) {
            mResult = result;
        }

        @Override
        public DevicePath getPinPathAFromOwner() {
            return mResult.getPinPath();
        }

        @Override
        public PinTemplate getPinA() {
            return mResult.getPin();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPath());
        }

        @Override
        public String getLayerAName() {
            return mResult.getLayer().getName();
        }

        @Override
        public String getPinPathAStr() {
            // Unlike the pin-unmapped row, there is no null check on the pin path here.
            return mResult.getPinPathFromContactDev().toString();
        }

        @Override
        public String getPinAName() {
            return getPinA().getName();
        }

        @Override
        public String getNetAName() {
            // Net resolved in the contact device's template from the pin's own net, as in
            // PinUnmappedResultInfo, but the pin is assumed present.
            DeviceTemplate contactDevT = mResult.getDevPath().getDeviceTemplate();
            Net bottomNet = getPinA().getNet();
            DevicePath pinPath = mResult.getPinPathFromContactDev();
            Net net = PinMapPortMapInfo.getNetAtContactDev(contactDevT, pinPath, bottomNet);
            return net == null ? null : net.getName();
        }

        @Override
        public Layer getLayerA() {
            return mResult.getLayer();
        }

        @Override
        public Layer getLayerB() {
            // Null because the result carries only one layer; callers reading layer B must accept
            // null.
            return null;
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    /**
     * Violation form of the pin-count row. It keeps the default isFixed of false and only exposes
     * the violation by casting mResult.
     */
    protected static class PinCountMismatchViolationInfo extends PinCountMismatchResultInfo
            implements ViolationInfo {

        private PinCountMismatchViolationInfo(PinCountMismatchCheck.PinCountMismatchViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (PinCountMismatchCheck.PinCountMismatchViolation) mResult;
        }
    }

    /**
     * Pin-map row for a direction result: the pin-map columns come from the result's pin map, and
     * the two direction columns come from each pin's direction text.
     */
    protected static class PinDirectionResultInfo extends PinMapInfo {

        protected final PinDirectionCheck.PinDirectionResult mResult;

        private PinDirectionResultInfo(PinDirectionCheck.PinDirectionResult result) {
            // The pin map goes to the superclass first, so every inherited getter reads the pin
            // map this result refers to.
            super(result.getPinMap());
            mResult = result;
        }

        @Override
        public String getPinADirationStr() {
            // Expects pin A and its direction to be non-null; the text is whatever the direction's
            // toString gives.
            return getPinA().getDirection().toString();
        }

        @Override
        public String getPinBDirationStr() {
            return getPinB().getDirection().toString();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class PinDirectionViolationInfo extends PinDirectionResultInfo implements ViolationInfo {

        private PinDirectionViolationInfo(PinDirectionCheck.PinDirectionViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (PinDirectionCheck.PinDirectionViolation) mResult;
        }
    }

    /**
     * Pin-map row for a net-mapping result. getPinMap reads from the result, and the inherited
     * field was set from the same call during construction.
     */
    protected static class NetMapResultInfo extends PinMapInfo {

        protected final NetMappingCheck.NetMappingResult mResult;

        private NetMapResultInfo(NetMappingCheck.NetMappingResult result) {
            super(result.getPinMap());
            mResult = result;
        }

        public PinMap getPinMap() {
            return mResult.getPinMap();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class NetMapViolationInfo extends NetMapResultInfo implements ViolationInfo {

        private NetMapViolationInfo(NetMappingCheck.NetMappingViolation violation) {
            super(violation);
        }

        @Override
        public boolean isFixed() {
            NetMappingCheck.NetMappingViolation v = (NetMappingCheck.NetMappingViolation) mResult;
            return v.isFixed();
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (NetMappingCheck.NetMappingViolation) mResult;
        }
    }

    /**
     * Pin-map row for a net-personality result that adds a personality column for each side.
     */
    protected static class NetPersonalityResultInfo extends PinMapInfo {

        protected final NetPersonalityCheck.NetPersonalityResult mResult;

        private NetPersonalityResultInfo(NetPersonalityCheck.NetPersonalityResult result) {
            super(result.getPinMap());
            mResult = result;
        }

        public PinMap getPinMap() {
            return mResult.getPinMap();
        }

        @Override
        public String getNetAPersonalityStr() {
            // Joins the names of side A's personalities with the platform line separator; e.g.
            // names X, Y and Z give three lines. One name gives that name alone, and an empty list
            // gives null rather than "".
            return mResult.getPersonalityA().stream()
                          .map(Personality::getName)
                          .reduce((str1, str2) -> String.format("%s%n%s", str1, str2))
                          .orElse(null);
        }

        @Override
        public String getNetBPersonalityStr() {
            // Same join as side A, applied to side B's personalities.
            return mResult.getPersonalityB().stream()
                          .map(Personality::getName)
                          .reduce((str1, str2) -> String.format("%s%n%s", str1, str2))
                          .orElse(null);
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class NetPersonalityViolationInfo extends NetPersonalityResultInfo implements ViolationInfo {

        private NetPersonalityViolationInfo(NetPersonalityCheck.NetPersonalityViolation violation) {
            super(violation);
        }

        @Override
        public boolean isFixed() {
            NetPersonalityCheck.NetPersonalityViolation v = (NetPersonalityCheck.NetPersonalityViolation) mResult;
            return v.isFixed();
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (NetPersonalityCheck.NetPersonalityViolation) mResult;
        }
    }

    /**
     * Row for a CSV input result. Its columns come from the raw CSV record through CsvPinMapInfo,
     * and its six highlight flags come from the result's error flag for each field.
     */
    protected static class CsvInputResultInfo extends CsvPinMapInfo {

        /**
         * Not final, unlike the pin-based result wrappers; here only the constructor assigns it.
         */
        protected ReferenceCsvCheck.CsvInputResult mResult;

        public CsvInputResultInfo(ReferenceCsvCheck.CsvInputResult result) {
            // CsvPinMapInfo's constructor is private but still callable here because both classes
            // are nested in the same outer class.
            super(result.getPinMap());
            mResult = result;
        }

        @Override
        public Boolean highLightPinPathA() {
            return mResult.isPinPathAError();
        }

        @Override
        public Boolean highLightPinA() {
            return mResult.isPinAError();
        }

        @Override
        public Boolean highLightNetA() {
            return mResult.isNetAError();
        }

        @Override
        public Boolean highLightPinPathB() {
            return mResult.isPinPathBrror();
        }

        @Override
        public Boolean highLightPinB() {
            return mResult.isPinBError();
        }

        @Override
        public Boolean highLightNetB() {
            return mResult.isNetBError();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    /**
     * Violation form of the CSV input row; isFixed stays at the default false.
     */
    protected static class CsvInputViolationInfo extends CsvInputResultInfo implements ViolationInfo {

        public CsvInputViolationInfo(ReferenceCsvCheck.CsvInputViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvInputViolation) mResult;
        }
    }

    /**
     * Row for a CSV floating-pin result. As with the pin-unmapped row, either side may lack a pin,
     * and the pin-based columns then return null.
     */
    protected static class CsvFloatingPinResultInfo implements PinsInfo {

        protected ReferenceCsvCheck.CsvFloatingPinResult mResult;

        public CsvFloatingPinResultInfo(ReferenceCsvCheck.CsvFloatingPinResult result) {
            mResult = result;
        }

        @Override
        public DevicePath getPinPathAFromOwner() {
            return mResult.getPinPathA();
        }

        @Override
        public PinTemplate getPinA() {
            return mResult.getPinA();
        }

        @Override
        public DevicePath getPinPathBFromOwner() {
            return mResult.getPinPathB();
        }

        @Override
        public PinTemplate getPinB() {
            return mResult.getPinB();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathA());
        }

        @Override
        public String getLayerAName() {
            return mResult.getLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            DevicePath pinPath = mResult.getPinPathAFromContactDev();
            return pinPath == null ? null : pinPath.toString();
        }

        @Override
        public String getPinAName() {
            PinTemplate pin = getPinA();
            return pin == null ? null : pin.getName();
        }

        @Override
        public String getNetAName() {
            // No pin on side A means no net; it returns before the device path is read.
            if (getPinA() == null) {
                return null;
            }
            DeviceTemplate contactDevT = mResult.getDevPathA().getDeviceTemplate();
            Net bottomNet = getPinA().getNet();
            DevicePath pinPath = mResult.getPinPathAFromContactDev();
            Net net = PinMapPortMapInfo.getNetAtContactDev(contactDevT, pinPath, bottomNet);
            return net == null ? null : net.getName();
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mResult.getLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            DevicePath pinPath = mResult.getPinPathBFromContactDev();
            return pinPath == null ? null : pinPath.toString();
        }

        @Override
        public String getPinBName() {
            PinTemplate pin = getPinB();
            return pin == null ? null : pin.getName();
        }

        @Override
        public String getNetBName() {
            // Same early return for side B, so a floating pin that exists only on side A still
            // yields a row.
            if (getPinB() == null) {
                return null;
            }
            DeviceTemplate contactDevT = mResult.getDevPathB().getDeviceTemplate();
            Net bottomNet = getPinB().getNet();
            DevicePath pinPath = mResult.getPinPathBFromContactDev();
            Net net = PinMapPortMapInfo.getNetAtContactDev(contactDevT, pinPath, bottomNet);
            return net == null ? null : net.getName();
        }

        @Override
        public Layer getLayerA() {
            return mResult.getLayerA();
        }

        @Override
        public Layer getLayerB() {
            return mResult.getLayerB();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class CsvFloatingPinViolationInfo extends CsvFloatingPinResultInfo implements ViolationInfo {

        public CsvFloatingPinViolationInfo(ReferenceCsvCheck.CsvFloatingPinViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvFloatingPinViolation) mResult;
        }
    }

    /**
     * CSV counterpart of PinCountMismatchResultInfo: a single pin on side A, with side B left at
     * the defaults and a null layer B.
     */
    protected static class CsvPinCountMismatchResultInfo implements PinsInfo {
        protected ReferenceCsvCheck.CsvPinCountMismatchResult mResult;

        public CsvPinCountMismatchResultInfo(ReferenceCsvCheck.CsvPinCountMismatchResult result) {
            mResult = result;
        }

        @Override
        public DevicePath getPinPathAFromOwner() {
            return mResult.getPinPath();
        }

        @Override
        public PinTemplate getPinA() {
            return mResult.getPin();
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mResult.getDevPath());
        }

        @Override
        public String getLayerAName() {
            return mResult.getLayer().getName();
        }

        @Override
        public String getPinPathAStr() {
            // No null check on the pin path, so the result must carry one.
            return mResult.getPinPathFromContactDev().toString();
        }

        @Override
        public String getPinAName() {
            return getPinA().getName();
        }

        @Override
        public String getNetAName() {
            DeviceTemplate contactDevT = mResult.getDevPath().getDeviceTemplate();
            // Expects a pin; its own net is the starting point that getNetAtContactDev maps up
            // into the contact device.
            Net bottomNet = getPinA().getNet();
            DevicePath pinPath = mResult.getPinPathFromContactDev();
            Net net = PinMapPortMapInfo.getNetAtContactDev(contactDevT, pinPath, bottomNet);
            return net == null ? null : net.getName();
        }

        @Override
        public Layer getLayerA() {
            return mResult.getLayer();
        }

        @Override
        public Layer getLayerB() {
            return null;
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class CsvPinCountMismatchViolationInfo extends CsvPinCountMismatchResultInfo
            implements ViolationInfo {

        public CsvPinCountMismatchViolationInfo(ReferenceCsvCheck.CsvPinCountMismatchViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvPinCountMismatchViolation) mResult;
        }
    }

    /**
     * Reference pin-map row for a CSV pin-layer result; every column comes from RefPinMapInfo, and
     * only the result link is added.
     */
    protected static class CsvPinLayerResultInfo extends RefPinMapInfo {
        protected ReferenceCsvCheck.CsvPinLayerResult mResult;

        public CsvPinLayerResultInfo(ReferenceCsvCheck.CsvPinLayerResult result) {
            super(result.getPinMap());
            mResult = result;
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class CsvPinLayerViolationInfo extends CsvPinLayerResultInfo implements ViolationInfo {

        public CsvPinLayerViolationInfo(ReferenceCsvCheck.CsvPinLayerViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvPinLayerViolation) mResult;
        }
    }

    /**
     * Reference pin-map row for a CSV pin-net result; it adds the reference-net columns and sets
     * the two net highlights from the result's error flags.
     */
    protected static class CsvPinNetResultInfo extends RefPinMapInfo {
        protected ReferenceCsvCheck.CsvPinNetResult mResult;

        public CsvPinNetResultInfo(ReferenceCsvCheck.CsvPinNetResult result) {
            super(result.getPinMap());
            mResult = result;
        }

        @Override
        public String getRefNetAName() {
            // Empty string when the result has no reference net A, matching RefPinMapInfo's own
            // net getters.
            Net refNetA = mResult.getRefNetA();
            return refNetA == null ? "" : refNetA.getName();
        }

        @Override
        public String getRefNetBName() {
            Net refNetB = mResult.getRefNetB();
            return refNetB == null ? "" : refNetB.getName();
        }

        @Override
        public Boolean highLightNetA() {
            return mResult.isNetAError();
        }

        @Override
        public Boolean highLightNetB() {
            return mResult.isNetBError();
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class CsvPinNetViolationInfo extends CsvPinNetResultInfo implements ViolationInfo {
        public CsvPinNetViolationInfo(ReferenceCsvCheck.CsvPinNetViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvPinNetViolation) mResult;
        }
    }

    /**
     * Row built from a parsed CSV record: device paths and layers are resolved objects, but pin
     * path, pin and net are the record's strings shown as read. It fills no pin or port objects
     * and carries no result link.
     */
    protected static class CsvPinMapInfo implements Info {
        private final PinMapCsvReader.CsvPinMap mCsvPinMap;

        private CsvPinMapInfo(PinMapCsvReader.CsvPinMap csvPinMap) {
            mCsvPinMap = csvPinMap;
        }

        @Override
        public String getDevPathAStr() {
            return PinMapPortMapInfo.getFullPathsString(mCsvPinMap.getContactDevPathA());
        }

        @Override
        public String getLayerAName() {
            // Expects the record to carry a resolved layer A, since getName is called on it
            // directly.
            return mCsvPinMap.getLayerA().getName();
        }

        @Override
        public String getPinPathAStr() {
            // Passed through as text; unlike the other rows, there is no DevicePath to convert.
            return mCsvPinMap.getPinPathA();
        }

        @Override
        public String getPinAName() {
            return mCsvPinMap.getPinA();
        }

        @Override
        public String getNetAName() {
            return mCsvPinMap.getNetA();
        }

        @Override
        public String getDevPathBStr() {
            return PinMapPortMapInfo.getFullPathsString(mCsvPinMap.getContactDevPathB());
        }

        @Override
        public String getLayerBName() {
            return mCsvPinMap.getLayerB().getName();
        }

        @Override
        public String getPinPathBStr() {
            return mCsvPinMap.getPinPathB();
        }

        @Override
        public String getPinBName() {
            return mCsvPinMap.getPinB();
        }

        @Override
        public String getNetBName() {
            return mCsvPinMap.getNetB();
        }
    }

    /**
     * Reference pin-map row for a CSV added result; its columns come from the reference side
     * through RefPinMapInfo.
     */
    protected static class CsvAddedResultInfo extends RefPinMapInfo {
        protected ReferenceCsvCheck.CsvAddedResult mResult;

        public CsvAddedResultInfo(ReferenceCsvCheck.CsvAddedResult result) {
            super(result.getPinMap());
            mResult = result;
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class CsvAddedViolationInfo extends CsvAddedResultInfo implements ViolationInfo {
        public CsvAddedViolationInfo(ReferenceCsvCheck.CsvAddedViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvAddedViolation) mResult;
        }
    }

    /**
     * Row for a CSV removed result, built from a PinMap rather than a reference pin map. Its
     * columns therefore follow PinMapInfo's rules, including null for a missing or unused net.
     */
    protected static class CsvRemovedResultInfo extends PinMapInfo {
        protected ReferenceCsvCheck.CsvRemovedResult mResult;

        public CsvRemovedResultInfo(ReferenceCsvCheck.CsvRemovedResult result) {
            super(result.getPinMap());
            mResult = result;
        }

        @Override
        public PinMapCheck.CheckResult getResult() {
            return mResult;
        }
    }

    protected static class CsvRemovedViolationInfo extends CsvRemovedResultInfo implements ViolationInfo {
        public CsvRemovedViolationInfo(ReferenceCsvCheck.CsvRemovedViolation violation) {
            super(violation);
        }

        @Override
        public PinMapCheck.Violation getViolation() {
            return (ReferenceCsvCheck.CsvRemovedViolation) mResult;
        }
    }

    /**
     * Groups the checks of one check type under that type's name. addCheck drops a check of
     * another type without error. mChecks stays null until the first accepted check, so getChecks
     * may return null, and hasValidation and hasViolation need at least one accepted check because
     * they iterate mChecks directly.
     */
    protected static class CheckTypeInfo implements TypeInfo {

        PinMapCheck.CheckType mCheckType;
        List<PinMapCheck.Check> mChecks;

        public CheckTypeInfo(PinMapCheck.CheckType checkType) {
            mCheckType = checkType;
        }

        public void addCheck(PinMapCheck.Check check) {
            // Compared with !=, so a check joins only when its getType returns this same object.
            if (mCheckType != check.getType()) {
                return;
            }
            if (mChecks == null) {
                // The list is created on the first accepted check.
                mChecks = new LinkedList<>();
            }
            mChecks.add(check);
        }

        public PinMapCheck.CheckType getCheckType() {
            return mCheckType;
        }

        public List<PinMapCheck.Check> getChecks() {
            return mChecks;
        }

        /**
         * True as soon as any check reports a nonzero validation count; e.g. counts 0, 0 and 4
         * return true at the third check, while all zeros return false.
         */
        public boolean hasValidation() {
            for (PinMapCheck.Check check : mChecks) {
                if (check.getValidationCount() != 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same scan as hasValidation, over violation counts.
         */
        public boolean hasViolation() {
            for (PinMapCheck.Check check : mChecks) {
                if (check.getViolationCount() != 0) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String getTypeStr() {
            // The group's label is the check type's own name.
            return mCheckType.getName();
        }

    }

    /**
     * Contract for port-based rows: owner paths and ports default to null, and each implementation
     * must supply both of its layers.
     */
    protected interface PortsInfo extends Info {

        default DevicePath getPortPathAFromOwner() {
            return null;
        }

        default DevicePath getPortPathBFromOwner() {
            return null;
        }

        default PortTemplate getPortA() {
            return null;
        }

        default PortTemplate getPortB() {
            return null;
        }

        Layer getLayerA();

        Layer getLayerB();
    }

    /**
     * Contract for pin-based rows, with the same shape but pins in place of ports.
     */
    protected interface PinsInfo extends Info {

        default DevicePath getPinPathAFromOwner() {
            return null;
        }

        default DevicePath getPinPathBFromOwner() {
            return null;
        }

        default PinTemplate getPinA() {
            return null;
        }

        default PinTemplate getPinB() {
            return null;
        }

        Layer getLayerA();

        Layer getLayerB();
    }

    /**
     * Groups validated results of one check type and result class; the label counts the stored
     * results.
     */
    protected static class ValidatedResultTypeInfo implements TypeInfo {

        PinMapCheck.CheckType mCheckType;
        Class<? extends PinMapCheck.CheckResult> mResultClass;
        /**
         * Null until addValidations runs, so getValidatedResults returns null before then.
         */
        List<PinMapCheck.CheckResult> mResults;

        public ValidatedResultTypeInfo(PinMapCheck.CheckType checkType,
                Class<? extends PinMapCheck.CheckResult> resultClass) {
            mCheckType = checkType;
            mResultClass = resultClass;
        }

        /**
         * Appends the given results in order. Duplicates are kept, and each call adds to the list
         * rather than replacing it.
         */
        public void addValidations(List<PinMapCheck.CheckResult> validations) {
            if (mResults == null) {
                mResults = new LinkedList<>();
            }
            mResults.addAll(validations);
        }

        public List<PinMapCheck.CheckResult> getValidatedResults() {
            return mResults;
        }

        public PinMapCheck.CheckType getCheckType() {
            return mCheckType;
        }

        public Class<? extends PinMapCheck.CheckResult> getValidatedResultClass() {
            return mResultClass;
        }

        @Override
        public String getTypeStr() {
            // E.g. three stored results give "Validation (3)". addValidations must have run first,
            // because mResults is read without a null check.
            return "Validation (" + mResults.size() + ")";
        }
    }

    /**
     * Violation counterpart of ValidatedResultTypeInfo, labelled "Violation (n)".
     */
    protected static class ViolatedResultTypeInfo implements TypeInfo {

        PinMapCheck.CheckType mCheckType;
        Class<? extends PinMapCheck.Violation> mResultClass;
        List<PinMapCheck.Violation> mResults;

        public ViolatedResultTypeInfo(PinMapCheck.CheckType checkType,
                Class<? extends PinMapCheck.Violation> resultClass) {
            mCheckType = checkType;
            mResultClass = resultClass;
        }

        /**
         * Creates the list on first use and appends; repeated calls accumulate.
         */
        public void addViolations(List<PinMapCheck.Violation> violations) {
            if (mResults == null) {
                mResults = new LinkedList<>();
            }
            mResults.addAll(violations);
        }

        public List<PinMapCheck.Violation> getViolatedResults() {
            return mResults;
        }

        public PinMapCheck.CheckType getCheckType() {
            return mCheckType;
        }

        public Class<? extends PinMapCheck.Violation> getViolatedResultClass() {
            return mResultClass;
        }

        @Override
        public String getTypeStr() {
            // E.g. two stored violations give "Violation (2)"; addViolations must have run first.
            return "Violation (" + mResults.size() + ")";
        }
    }

    /**
     * Violation group fixed to the NET_PERSONALITY check type, labelled with the first violation's
     * text and the count.
     */
    protected static class NetPersonalityViolationTypeInfo extends ViolatedResultTypeInfo {
        public NetPersonalityViolationTypeInfo(Class<? extends PinMapCheck.Violation> resultClass) {
            super(PinMapCheck.CheckType.NET_PERSONALITY, resultClass);
        }

        public void addNetPersonalityViolations(List<NetPersonalityCheck.NetPersonalityViolation> violations) {
            // Each element is cast to PinMapCheck.Violation so the list matches addViolations'
            // parameter, since a List of the subtype is not a List of Violation in Java generics.
            addViolations(violations.stream().map(v -> (PinMapCheck.Violation) v).collect(Collectors.toList()));
        }

        @Override
        public String getTypeStr() {
            // E.g. a first violation with text T and three violations in all give "T (3)". Needs
            // at least one stored violation: an empty list throws IndexOutOfBoundsException, and a
            // list never created throws NullPointerException.
            return mResults.get(0).getText() + " (" + mResults.size() +")";
        }
    }

    /**
     * Groups reference-CSV results of one violation type, keeping validations and violations in
     * separate lists, each created on first add.
     */
    protected static class RefCsvViolationTypeInfo implements TypeInfo {

        /**
         * Static and final, so every instance reports REFERENCE_COMPARE whatever its violation
         * type.
         */
        final static PinMapCheck.CheckType mCheckType = PinMapCheck.CheckType.REFERENCE_COMPARE;
        ReferenceCsvCheck.ViolationType mViolationType;
        List<ReferenceCsvCheck.CsvResult> mValidations;
        List<ReferenceCsvCheck.CsvResult> mViolations;

        public RefCsvViolationTypeInfo(ReferenceCsvCheck.ViolationType violationType) {
            mViolationType = violationType;
        }

        public PinMapCheck.CheckType getCheckType() {
            return mCheckType;
        }

        public void addValidations(List<ReferenceCsvCheck.CsvResult> validations) {
            if (mValidations == null) {
                mValidations = new LinkedList<>();
            }
            mValidations.addAll(validations);
        }

        public void addViolations(List<ReferenceCsvCheck.CsvResult> violations) {
            if (mViolations == null) {
                mViolations = new LinkedList<>();
            }
            mViolations.addAll(violations);
        }

        /**
         * Checks for null first, so it returns false both when no violation list was ever created
         * and when that list is empty.
         */
        public boolean hasViolation() {
            return mViolations != null && !mViolations.isEmpty();
        }

        @Override
        public String getTypeStr() {
            // The label is the violation type's name; the stored lists do not change it.
            return mViolationType.getName();
        }
    }

    /**
     * Builds the row for a violation by testing its runtime class against each known violation
     * type in turn and calling the matching private overload; the first matching branch wins.
     * Pin-name, design-net-name and local-net-name violations become plain pin-map rows that are
     * not ViolationInfo and carry no result.
     */
    public static Info create(PinMapCheck.Violation v) {
        if (v instanceof PortContactCheck.PortContactViolation) {
            return create((PortContactCheck.PortContactViolation) v);
        }
        else if (v instanceof PinUnmappedCheck.PinUnmappedViolation) {
            return create((PinUnmappedCheck.PinUnmappedViolation) v);
        }
        else if (v instanceof PinOffsetCheck.PinOffsetViolation) {
            return create((PinOffsetCheck.PinOffsetViolation) v);
        }
        else if (v instanceof PinCountMismatchCheck.PinCountMismatchViolation) {
            return create((PinCountMismatchCheck.PinCountMismatchViolation) v);
        }
        else if (v instanceof PinDirectionCheck.PinDirectionViolation) {
            return create((PinDirectionCheck.PinDirectionViolation) v);
        }
        else if (v instanceof PinNameCheck.PinNameViolation) {
            return create((PinNameCheck.PinNameViolation) v);
        }
        else if (v instanceof DesignNetNameCheck.DesignNetNameViolation) {
            return create((DesignNetNameCheck.DesignNetNameViolation) v);
        }
        else if (v instanceof LocalNetNameCheck.LocalNetNameViolation) {
            return create((LocalNetNameCheck.LocalNetNameViolation) v);
        }
        else if (v instanceof NetMappingCheck.NetMappingViolation) {
            return create((NetMappingCheck.NetMappingViolation) v);
        }
        else if (v instanceof NetPersonalityCheck.NetPersonalityViolation) {
            return create((NetPersonalityCheck.NetPersonalityViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvPinCountMismatchViolation) {
            return create((ReferenceCsvCheck.CsvPinCountMismatchViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvInputViolation) {
            return create((ReferenceCsvCheck.CsvInputViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvAddedViolation) {
            return create((ReferenceCsvCheck.CsvAddedViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvFloatingPinViolation) {
            return create((ReferenceCsvCheck.CsvFloatingPinViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvPinLayerViolation) {
            return create((ReferenceCsvCheck.CsvPinLayerViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvRemovedViolation) {
            return create((ReferenceCsvCheck.CsvRemovedViolation) v);
        }
        else if (v instanceof ReferenceCsvCheck.CsvPinNetViolation) {
            return create((ReferenceCsvCheck.CsvPinNetViolation) v);
        }
        // Reached only when no branch matched: the assert fires only when assertions are enabled,
        // and otherwise the caller gets null.
        assert false;
        return null;
    }

    /**
     * Result counterpart of the violation dispatch. Each dedicated violation wrapper hands its
     * violation to the result wrapper's constructor, so those violation classes are also results.
     * A violation passed here therefore matches its result branch and gets the plain result row,
     * which is not a ViolationInfo.
     */
    public static Info create(PinMapCheck.CheckResult r) {
        if (r instanceof PortContactCheck.PortContactResult) {
            return create((PortContactCheck.PortContactResult) r);
        }
        else if (r instanceof PinUnmappedCheck.PinUnmappedResult) {
            return create((PinUnmappedCheck.PinUnmappedResult) r);
        }
        else if (r instanceof PinOffsetCheck.PinOffsetResult) {
            return create((PinOffsetCheck.PinOffsetResult) r);
        }
        else if (r instanceof PinCountMismatchCheck.PinCountMismatchResult) {
            return create((PinCountMismatchCheck.PinCountMismatchResult) r);
        }
        else if (r instanceof PinDirectionCheck.PinDirectionResult) {
            return create((PinDirectionCheck.PinDirectionResult) r);
        }
        else if (r instanceof PinNameCheck.PinNameResult) {
            return create((PinNameCheck.PinNameResult) r);
        }
        else if (r instanceof DesignNetNameCheck.DesignNetNameResult) {
            return create((DesignNetNameCheck.DesignNetNameResult) r);
        }
        else if (r instanceof LocalNetNameCheck.LocalNetNameResult) {
            return create((LocalNetNameCheck.LocalNetNameResult) r);
        }
        else if (r instanceof NetMappingCheck.NetMappingResult) {
            return create((NetMappingCheck.NetMappingResult) r);
        }
        else if (r instanceof NetPersonalityCheck.NetPersonalityResult) {
            return create((NetPersonalityCheck.NetPersonalityResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvPinCountMismatchResult) {
            return create((ReferenceCsvCheck.CsvPinCountMismatchResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvInputResult) {
            return create((ReferenceCsvCheck.CsvInputResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvAddedResult) {
            return create((ReferenceCsvCheck.CsvAddedResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvFloatingPinResult) {
            return create((ReferenceCsvCheck.CsvFloatingPinResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvPinLayerResult) {
            return create((ReferenceCsvCheck.CsvPinLayerResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvRemovedResult) {
            return create((ReferenceCsvCheck.CsvRemovedResult) r);
        }
        else if (r instanceof ReferenceCsvCheck.CsvPinNetResult) {
            return create((ReferenceCsvCheck.CsvPinNetResult) r);
        }
        // Unknown result type: asserts when assertions are enabled, otherwise returns null.
        assert false;
        return null;
    }

    /**
     * The private overloads take an argument already cast by the dispatchers, and overload
     * resolution picks the one with the most specific parameter type.
     */
    private static Info create(PortContactCheck.PortContactResult r) {
        return new PortContactResultInfo(r);
    }

    private static Info create(PortContactCheck.PortContactViolation v) {
        return new PortContactViolationInfo(v);
    }

    private static Info create(PinUnmappedCheck.PinUnmappedResult r) {
        return new PinUnmappedResultInfo(r);
    }

    private static Info create(PinUnmappedCheck.PinUnmappedViolation v) {
        return new PinUnmappedViolationInfo(v);
    }

    private static Info create(PinOffsetCheck.PinOffsetResult r) {
        return new PinOffsetResultInfo(r);
    }

    private static Info create(PinOffsetCheck.PinOffsetViolation v) {
        return new PinOffsetViolationInfo(v);
    }

    private static Info create(PinCountMismatchCheck.PinCountMismatchResult r) {
        return new PinCountMismatchResultInfo(r);
    }

    private static Info create(PinCountMismatchCheck.PinCountMismatchViolation v) {
        return new PinCountMismatchViolationInfo(v);
    }

    private static Info create(PinDirectionCheck.PinDirectionResult r) {
        return new PinDirectionResultInfo(r);
    }

    private static Info create(PinDirectionCheck.PinDirectionViolation v) {
        return new PinDirectionViolationInfo(v);
    }

    /**
     * Name checks have no wrapper of their own; the row is built from the result's pin map through
     * create(PinMap), so getResult on it returns null.
     */
    private static Info create(PinNameCheck.PinNameResult r) {
        return create(r.getPinMap());
    }

    /**
     * As with the result, only the violation's pin map is used, so the row exposes neither the
     * violation nor its fixed state.
     */
    private static Info create(PinNameCheck.PinNameViolation v) {
        return create(v.getPinMap());
    }

    private static Info create(DesignNetNameCheck.DesignNetNameResult r) {
        return create(r.getPinMap());
    }

    private static Info create(DesignNetNameCheck.DesignNetNameViolation v) {
        return create(v.getPinMap());
    }

    private static Info create(LocalNetNameCheck.LocalNetNameResult r) {
        return create(r.getPinMap());
    }

    private static Info create(LocalNetNameCheck.LocalNetNameViolation v) {
        return create(v.getPinMap());
    }

    private static Info create(NetMappingCheck.NetMappingResult r) {
        return new NetMapResultInfo(r);
    }

    private static Info create(NetMappingCheck.NetMappingViolation v) {
        return new NetMapViolationInfo(v);
    }

    private static Info create(NetPersonalityCheck.NetPersonalityResult r) {
        return new NetPersonalityResultInfo(r);
    }

    private static Info create(NetPersonalityCheck.NetPersonalityViolation v) {
        return new NetPersonalityViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvInputResult r) {
        return new CsvInputResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvInputViolation v) {
        return new CsvInputViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvAddedResult r) {
        return new CsvAddedResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvAddedViolation v) {
        return new CsvAddedViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvFloatingPinResult r) {
        return new CsvFloatingPinResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvFloatingPinViolation v) {
        return new CsvFloatingPinViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvPinLayerResult r) {
        return new CsvPinLayerResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvPinLayerViolation v) {
        return new CsvPinLayerViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvPinNetResult r) {
        return new CsvPinNetResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvPinNetViolation v) {
        return new CsvPinNetViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvRemovedResult r) {
        return new CsvRemovedResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvRemovedViolation v) {
        return new CsvRemovedViolationInfo(v);
    }

    private static Info create(ReferenceCsvCheck.CsvPinCountMismatchResult r) {
        return new CsvPinCountMismatchResultInfo(r);
    }

    private static Info create(ReferenceCsvCheck.CsvPinCountMismatchViolation v) {
        return new CsvPinCountMismatchViolationInfo(v);
    }

    /**
     * Protected entry for a bare pin map with no check result, and also the target of the
     * name-check overloads.
     */
    protected static Info create(PinMap pinMap) {
        return new PinMapInfo(pinMap);
    }

    /**
     * Protected entry for a bare reference pin map, giving a row with no result link.
     */
    protected static Info create(ReferenceCsvCheck.ReferencePinMap refPinMap) {
        return new RefPinMapInfo(refPinMap);
    }

    /**
     * The class holds only nested types and static factories, and the private constructor stops it
     * from being instantiated.
     */
    private PinMapPortMapInfo() {}

    /**
     * Resolves the net seen at the contact device: NetMap.getNetAt starts from the pin's own net
     * and follows the pin path within the contact device template, with null as the fourth
     * argument. The net may come back null, and every caller turns that into a null name.
     */
    private static Net getNetAtContactDev(DeviceTemplate contactDevT, DevicePath pinPath, Net bottomNet) {
        return NetMap.getNetAt(bottomNet, pinPath, contactDevT, null);
    }

    /**
     * Turns a device path into text, one line for each of its full paths.
     */
    private static String getFullPathsString(DevicePath devPath) {
        if (devPath == null) {
            return null;
        }
        // Maps each full path to its string and joins them with the platform line separator, so
        // two full paths give two lines. No full paths gives null, the same as a null device path.
        return devPath.getAllFullPaths().mapAndNonNull(DevicePath::toString)
                      .reduce((pathStr1, pathStr2) -> String.format("%s%n%s", pathStr1, pathStr2))
                      .orElse(null);
    }
}
