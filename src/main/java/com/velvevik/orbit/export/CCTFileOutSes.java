/*
 * Writes a routing session file for one device. The constructor takes a device path and a prepared
 * CCTFile, reuses the CCTFile's layer, net, pin and constraint maps, removes any existing output
 * file and opens a CCTFileWriter on it. writeSession then writes a header line and a session
 * element holding the base design, resolution, parser, structure (layers and control), library
 * (padstacks) and network (wires per net) sections. The shared maps turn database layers, nets and
 * pins into the names written, and wires whose entities are missing from them are logged and
 * skipped. The writer is closed at the end, so one instance produces one file.
 */
package com.velvevik.orbit.export;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.BidiLinkHashMap;
import com.velvevik.acl.Unit;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.CCTFile.CCTFile;
import com.velvevik.orbit.CCTFile.CCTFileConstraints;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitApp;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CCTFileOutSes {

    protected Db mDb = null;
    protected Design mDesign = null;
    protected DevicePath mRootPath = null;
    protected CCTFile mCCTFile = null;
    protected Substrate mSubstrate;
    protected Device mDevice;
    protected DeviceTemplate mDeviceTemplate;
    protected DevicePath mDevicePath;
    /**
     * Filled by collectPadstacks; a set, so each pad template appears once even if collection runs
     * more than once.
     */
    protected HashSet<PadTemplate> mPadTemplates = new HashSet<>();


    protected CCTFileWriter mWriter = null;
    protected CCTFile.FileType mFileType = CCTFile.FileType.SessionFile;
    /**
     * Design unit, used in the constructor to convert the first constraint's user-unit value into
     * database units for mWireWidth.
     */
    protected Unit mUnit = null; 
    
	protected LinkedList<Net> mNets = null;

    /**
     * These empty initial maps are replaced in the constructor by the objects the CCTFile returns,
     * so lookups here see whatever names the CCTFile built.
     */
    protected BidiLinkHashMap<String, Layer> mLayerMap = new BidiLinkHashMap<>();
    /**
     * A BiMap, so writeWire can go from a Net back to its written name through inverse().
     */
    protected BiMap<String, Net> mNetMap = HashBiMap.create();
    protected HashMap<String, ArrayList<String>> mNetPinMap = new HashMap<>();
    /**
     * Keyed by mapped pin names; writeWire writes a wire only when the mapped names of both its
     * ends are keys here.
     */
    protected Map<String, HierInst<PinTemplate>> mHPinMap = new HashMap<>();
    protected HashMap<PinTemplate, String> mPinTMap = new HashMap<>();
    protected List<CCTFileConstraints.CCTConstraint> mConstraints = null;
    protected long mWireWidth = 0;

    public static final boolean APR_SES_WRITE_CONNECT = false;

    /**
     * devicePath must be non-empty, since its last device supplies the template, and the
     * constraint list must have a first entry with at least one clearance, or the mWireWidth line
     * throws.
     */
    public CCTFileOutSes(File cctF, DevicePath devicePath, CCTFile cctFile) {
        mDb = devicePath.getDb();
        mDesign = Design.getDesign(mDb);
        mCCTFile = cctFile;
        mSubstrate = devicePath.getSubstrate();
        mDevicePath = devicePath;
        mDevice = mDevicePath.getLast();
        mDeviceTemplate = mDevice.getTemplate();

        mUnit = mDesign.getUnit();

        if (cctF.exists()) {
            AUtil.deleteFile(cctF);
        }

        mWriter = new CCTFileWriter();
        mWriter.init(cctF);

        mLayerMap = cctFile.getLayerMap();
        mNetMap = cctFile.getNetMap();
        mNetPinMap = cctFile.getNetPinMap();

        mPinTMap = cctFile.getPinTMap();
        mHPinMap = cctFile.getHPinMap();
        mConstraints = cctFile.getConstraints();

        // The first clearance of the first constraint is read in user units and converted to
        // database units.
        mWireWidth = mUnit.fromUser(mConstraints.get(0).getClearances()[0].getValue());
    }

    /**
     * The session element stays open while writeBaseDesign and writeRoutes run, so their sections
     * nest inside it; closeElement then adds its paren and flush prints the last buffered line
     * before the stream closes.
     */
    public void writeSession() {
        String dbName = mDb.getCanonicalPath();
        writeHeader();
        mWriter.startElementNewLine("session");
        // A database with no canonical path is written under a fixed placeholder name.
        mWriter.putElement((dbName != null) ? dbName : "temp_database_file");
        writeBaseDesign();
        writeRoutes();
        mWriter.closeElement();
        mWriter.flush();
        mWriter.close();
    }

    /**
     * The sections are written in this fixed order, each as a child of the still-open session
     * element.
     */
    private void writeRoutes() {
        writeResolution();
        writeParser();
        writeStructure();
        writeLibrary();
        writeNetwork();
    }

    /**************************************** Write Routines ****************************************/

    protected void writeHeader() {
        // Printed straight to the PrintWriter before any element is started, so the line buffer is
        // still empty; the format's newline plus println leave a blank line after the header.
        String header = String.format("# File is translated from OrbitIO file %s.\n", LocalDateTime.now().toString());
        mWriter.mOut.println(header);
    }

    protected void writeResolution() {
        String unit = Design.getUnitDistName(mDb);

        mWriter.startElementNewLine("resolution");
        // A unit named micron in any letter case is written as UM and other names pass through,
        // e.g. (resolution UM 1000) when the database count is 1000.
        mWriter.putElement(unit.equalsIgnoreCase("micron") ? "UM" : unit);
        mWriter.putLong(Design.getUnitDistDbuCount(mDb));
        mWriter.closeElement();
    }

    protected void writeBaseDesign() {
        String dbName = mDb.getCanonicalPath();
        mWriter.startElementNewLine("base_design");
        mWriter.putElement((dbName != null) ? dbName : "temp_database_file");
        mWriter.closeElement();
    }

    protected void writeParser() {
        mWriter.startElementNewLine("parser");

        mWriter.startElementNewLine("host_cad");
        mWriter.putElement(OrbitApp.getApp().getName());
        mWriter.closeElement();

        mWriter.startElementNewLine("host_version");
        mWriter.putElement(OrbitApp.getApp().getVersion());
        mWriter.closeElement();

        mWriter.closeElement();
        mWriter.closeElement();
    }

    protected void writeStructure() {
        mWriter.startElementNewLine("structure_out");

        writeLayers();
        writeControl();

        mWriter.closeElement();
    }

    protected void writeControl() {
        mWriter.startElementNewLine("control");

        mWriter.startElementNewLine("roundoff_rotation");
        mWriter.putElement("on");
        mWriter.closeElement();

        mWriter.closeElement();
    }

    /**
     * A template rule above zero is written in database units via toOutputUnits; otherwise the
     * first constraint's clearance value is written as a plain double, index 1 for the clearance
     * rule and index 0 for the width rule.
     */
    protected void writeRules() {
        long widthRule = CCTFile.getWidthRule(mDeviceTemplate);
        long clearanceRule = CCTFile.getClearanceRule(mDeviceTemplate);

        mWriter.startElementNewLine("rule");
        mWriter.startElement("clearance");
        mWriter.putElement(clearanceRule > 0 ? toOutputUnits(clearanceRule) : Double.toString(mConstraints.get(0).getClearances()[1].getValue()));
        mWriter.closeElement();
        mWriter.closeElement();

        mWriter.startElementNewLine("rule");
        mWriter.startElement("width");
        mWriter.putElement(widthRule > 0 ? toOutputUnits(widthRule) : Double.toString(mConstraints.get(0).getClearances()[0].getValue()));
        mWriter.closeElement();
        mWriter.closeElement();
    }

    protected void writeLayers() {
        // Each entry becomes (layer name (type signal) ...), in the iteration order of mLayerMap.
        mLayerMap.entrySet().forEach((e) -> {
            String layerName = e.getKey();
            com.velvevik.acl.db.std.Layer layer = e.getValue();

            mWriter.startElementNewLine("layer");
            mWriter.putElement(layerName);

            mWriter.startElementNewLine("type");
            mWriter.putElement("signal");
            mWriter.closeElement();

            // A zero or negative layer width writes no width rule, so the layer gets no width of
            // its own.
            if (layer.getWidth() > 0) {
                mWriter.startElementNewLine("rule");
                mWriter.startElement("width");
                mWriter.putElement(toOutputUnits(layer.getWidth()));
                mWriter.closeElement();
                mWriter.closeElement();
            }

            mWriter.closeElement();
        });
    }

    protected void writeLibrary() {
        mWriter.startElementNewLine("library_out");
        writePadStacks();
        mWriter.closeElement();
    }

    /** Find pad padstacks for writing to the library **/
    private void writePadStacks() {
        collectPadstacks();
        
        LinkedList<PadTemplate> padTemplates = new LinkedList<>();
        padTemplates.addAll(mPadTemplates);
        Collections.sort(padTemplates);

        for (PadTemplate pt : padTemplates) {
            writePadstack(pt);
        }
    }

    protected void writeNetwork() {
        mWriter.startElementNewLine("network_out");

        // Each named net becomes a Net element holding all its top-level wires with their full
        // point lists.
        mNetMap.entrySet().stream().forEach(e -> {
            String netName = (String) e.getKey();
            Net topNet = (Net) e.getValue();

            mWriter.startElementNewLine("Net");
            mWriter.putElement(netName);

            writeWires(topNet, true);

            mWriter.closeElement();
        });

        mWriter.closeElement();
    }

    /**
     * Each wire is placed with the session's device path, so coordinates are in that path's world
     * frame.
     */
    protected void writeWires(Net topNet, boolean writeFullPath) {
        // Nothing to write when the net has no top level wires.
        if (!topNet.getWires().hasNext()) {
            return;
        }

        topNet.getWires().stream().forEach(w -> {
            writeWire(mDevicePath, w, writeFullPath);
        });
    }

    /**
     * Writes (wire (path layer width x y ...) (net name)) for one wire after four checks: the
     * layer and the net must have names in the maps, both pin ends and touched ports must exist,
     * and both port-mapped pin names must be keys of mHPinMap. A wire failing any check is logged
     * and nothing of it is written.
     */
    protected void writeWire(DevicePath devPath, Wire w, boolean writeFullPath) {
        AffineTransform worldXform = devPath.getTransform();
        String layerName = mLayerMap.getKey(w.getLayer());
        Net topNet = w.getNet();

        if (layerName == null) {
            ALog.logInfo("Error getting layer name " + w.getLayer().getName() + " on writing pre-routed wire to SES file");
            return;
        }

        String netName = mNetMap.inverse().get(topNet);
        if (netName == null) {
            ALog.logInfo("Error getting net name " + topNet.getName() + " on writing pre-routed wire to SES file");
            return;
        }

        HierInst<PinTemplate> hpA = w.getPinA();
        HierInst<PinTemplate> hpB = w.getPinB();

        if (hpA == null || hpB == null) {
            ALog.logWarn("Discarding dangling wire.");
            return;
        }
        // Pin ends are rebuilt on the full device path before mapping, so names are resolved from
        // the top of the hierarchy.
        hpA = new HierInst<>(hpA.getFirst().getAFullPath(), hpA.getSecond());
        hpB = new HierInst<>(hpB.getFirst().getAFullPath(), hpB.getSecond());

        HierInst<PortTemplate> hportA = w.getTouchPortA();
        HierInst<PortTemplate> hportB = w.getTouchPortB();

        if (hportA == null || hportB == null) {
            ALog.logWarn("Problem retrieving port ends from wire.");
            return;
        }

        String hpAStr = mCCTFile.getPortMappedName(hpA, hportA.getPortTemplate());
        String hpBStr = mCCTFile.getPortMappedName(hpB, hportB.getPortTemplate());

        // A null mapped name or one not registered in mHPinMap means the wire cannot be tied to
        // known pins, so it is skipped.
        if (hpAStr == null || hpBStr == null || !mHPinMap.containsKey(hpAStr) || !mHPinMap.containsKey(hpBStr)) {
            ALog.logInfo("Problem retrieving pin ends from wire.");
            return;
        }

        mWriter.startElementNewLine("wire");

        APath path = w.getPath();
        mWriter.startElement("path");
        mWriter.putElement(layerName);
        mWriter.putElement(toOutputUnits(path.getWidth()));

        // With writeFullPath every path point is transformed to world coordinates and written;
        // otherwise only the first and last points are written, giving a two-point path.
        if (writeFullPath) {
            for (APoint2D pnt : path.getPoints()) {
                APoint2D wP = pnt.transform(worldXform);
                mWriter.putElement(toOutputUnits(wP.getX()));
                mWriter.putElement(toOutputUnits(wP.getY()));
            }
        } else {
            APoint2D pnt = path.getFirstPoint();
            APoint2D wP = pnt.transform(worldXform);
            mWriter.putElement(toOutputUnits(wP.getX()));
            mWriter.putElement(toOutputUnits(wP.getY()));

            pnt = path.getLastPoint();
            wP = pnt.transform(worldXform);
            mWriter.putElement(toOutputUnits(wP.getX()));
            mWriter.putElement(toOutputUnits(wP.getY()));
        }

        mWriter.closeElement();

		mWriter.startElement("net");
		mWriter.putElement(netName);
		mWriter.closeElement();

		boolean isViaA = false;
		boolean isViaB = false;

		// Closes the wire element opened by startElementNewLine("wire").
		mWriter.closeElement();

		if (isViaA) {
			mWriter.startElementNewLine("via");
			mWriter.putElement(hpA.getSecond().getPadTemplate().getName());

			APoint2D pnt = hpA.getSecond().getWorldLoc(devPath);
			APoint2D wP = pnt.transform(worldXform);
			 mWriter.putElement(toOutputUnits(wP.getX())); mWriter.putElement(toOutputUnits(wP.getY()));

			mWriter.startElement("net");
			mWriter.putElement(netName);
			mWriter.closeElement();
			mWriter.closeElement();
		}
		if (isViaB) {
			mWriter.startElementNewLine("via");
			mWriter.putElement(hpB.getSecond().getPadTemplate().getName());

			APoint2D pnt = hpB.getSecond().getWorldLoc(devPath);
			APoint2D wP = pnt.transform(worldXform);
			 mWriter.putElement(toOutputUnits(wP.getX())); mWriter.putElement(toOutputUnits(wP.getY()));

			mWriter.startElement("net");
			mWriter.putElement(netName);
			mWriter.closeElement();
			mWriter.closeElement();
		}

    }

    /** Writes this padstack unless it is null or a wire end. */
    private void writePadstack(PadTemplate pt) {
        if (pt == null) return;
        if(pt.getName().contains("WireEnd")) return;

        mWriter.startElementNewLine("padstack");
        mWriter.putElement(pt.getName());

        for (LayerShape ls : pt.getLayerShapes()) {
            writeLayerShape(ls);
        }
        mWriter.closeElement();
    }

    private void writeLayerShape(LayerShape layerShape) {
        Layer ll = layerShape.getLayer();
        // Layer shapes on layers that CCTFile does not accept are dropped, so a padstack may be
        // written with fewer shapes than its template holds.
        if (!CCTFile.isCCTLayer(ll)) return;

        AGeom ag = layerShape.getGeom();

        mWriter.startElementNewLine("shape");
        writeShape(ag, layerShape.getLayer());
        mWriter.closeElement();
    }

    private void writeShape(AGeom ag, Layer ll) {
        // A shape with no layer is written on the layer name signal; otherwise the name is looked
        // up in mLayerMap.
        String layerName = ((ll != null) ? mLayerMap.getKey(ll) : "signal");
        mWriter.writeShape(ag, layerName, this::toOutputUnits);
    }

    // ---------- HELPERS ---------- //
    /**
     * Collects every pad template in the database.
     **/
    private void collectPadstacks() {
        mDb.getObjects(PadTemplate.class).forEach(pad -> {
            mPadTemplates.add(pad);
        });
    }

    /**
     * Values are written as the raw long in database units, e.g. 2500 becomes "2500".
     */
    protected String toOutputUnits(long d) {
        return Long.toString(d);
    }

}
