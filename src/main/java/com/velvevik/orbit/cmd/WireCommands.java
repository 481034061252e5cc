/*
 * Static command helpers for the wires of a design database. They find wires at a point or near
 * it, create wires, change a wire's net, layer, width, type and vertices, add vias, delete wires,
 * and trace bond wires to the pads and fingers they join. Every vertex edit copies the wire's
 * current path, changes the copy and stores it back with setPath. Several entry points act on the
 * current Db from OrbitIO rather than on a Db passed in. Bond-wire lookups walk physical
 * connectivity from a pin through PhysicalNetUtil and return the first port of the first pin whose
 * type matches.
 */
package com.velvevik.orbit.cmd;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionContext;
import com.velvevik.acl.db.Selectors;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.util.PhysicalNetUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class WireCommands {

    /**
     * Private, so the class is used only through its static methods.
     */
    private WireCommands() {}

    /**
     * A zero-size rectangle at the point makes Touch mode pick only wires whose geometry touches
     * that exact point. Sorting with StableComparator gives repeated calls the same order, which
     * getNthWire depends on for its index.
     */
    public static IterableIterator<Wire> getWires(DevicePath path, long x, long y) {
        ARect r = new ARect(x, y, x, y);
        List<Wire> colElem = AUtil.linkedList(
            Selectors.WireSelector.getWires(path, r, Selection.AreaMode.Touch));
        Collections.sort(colElem, Wire.StableComparator);
        return AIterableItr.itr(colElem);
    }

    /**
     * Returns the wire at zero-based position n in getWires' sorted order. For example, with three
     * wires at the point, n=2 returns the last one and n=3 returns null. An invalid path also
     * returns null, and a negative n never matches.
     */
    public static Wire getNthWire(Db db, String devicePath, long x, long y, int n) {
        DevicePath dpath = DevicePath.fromString(db, devicePath);
        if (dpath == null) {
            ALog.logWarn("Path '%s' specified to getNthWire() is invalid.", devicePath);
            return null;
        }
        int i = 0;
        for (Wire w : getWires(dpath, x, y)) {
            if (i == n) return w;
            ++i;
        }
        return null;
    }

    /**
     * "Find Wire at location": returns the best wire touching the area
     * around the given point.
     *
     * @param view user interface objects
     * @param x x-coord to search near
     * @param y y-coord to search near
     * @param delta range in vicinity to look
     * @param devicePath path to search within, or null
     * @return hierarchical wire instance found
     */
    public static HierInst<Wire> findWireAtLoc(DesignView2D view, long x, long y,
            long delta, String devicePath) {

        Db db = view.getDb();
        if (db == null) {
            // The assert fires only when assertions are enabled; otherwise a null Db returns null
            // quietly.
            assert false;
            return null;
        }
        // dpath stays null when no path is given, which turns off the path filter below and lets
        // wires at any hierarchy level compete.
        DevicePath dpath = null;
        if (devicePath != null) {
            dpath = DevicePath.fromString(db, devicePath);
            if (dpath == null) {
                ALog.logWarn(
                    "Path '%s' specified to WireCommands.findWireAtLoc() is invalid.",
                    devicePath
                );
                return null;
            }
        }
        
        
        ViewColorizer colorizer = view.getCanvas().getColorizer();

        // search the area
        ARect rect = new ARect(x - delta, y - delta, x + delta, y + delta);
        // The rectangle above reaches delta out on each side: for x=100, y=50 and delta=5 it
        // covers 95..105 by 45..55.
        Selectors.WireSelector selector =
            new Selectors.WireSelector(SelectionContext.create(db));
        // The first match is taken as is, and each later match is compared with it by getBetter,
        // so the result follows the selector's ranking.
        HierInst<DbObject> bestChoice = null;
        for (HierInst<DbObject> hw :
                   selector.getMatching(
                   rect, Selection.AreaMode.Touch, null, null)) {
            
                   
        // The path must be equal, so wires inside child instances below the given path are skipped
        // too.
        if ((dpath != null) && !dpath.equals(hw.getPath())) continue;
        
        // skip wires that have no display color
        if (colorizer.getColor(dpath, (Wire)hw.getDbObject()) == null) continue;

        
            if (bestChoice == null) {
                bestChoice = hw;
            } else {
                bestChoice = selector.getBetter(hw, bestChoice, null);
            }
        }
        if (bestChoice == null) return null;
        // Rewraps the generic instance as a typed HierInst<Wire> under the same path.
        return new HierInst<Wire>(bestChoice.getPath(), (Wire) bestChoice.getDbObject());
    }

    /**
     * Resolves the template by key string, then the net by name within that template, then the
     * layer within the template's substrate. Each failed lookup logs an error and returns null
     * before anything is created. The wire starts with an empty APath, and addWirePoint fills it.
     */
    public static Wire createWire(Db db, String devTmpltKeyStr, String netName, String layerName)
    {
        DeviceTemplate dt = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, devTmpltKeyStr);
        if (dt == null) {
            ALog.logError("Unable to start wire, device template '%s' is invalid.",
                    devTmpltKeyStr);
            return null;
        }

        Net net = Net.get(dt, netName);
        if (net == null) {
            ALog.logError("Unable to start wire, net '%s' on device template '%s' is invalid.",
                    netName, devTmpltKeyStr);
            return null;
        }

        Layer layer = Layer.get(db, dt.getSubstrate(), layerName);
        if (layer == null) {
            ALog.logError("Unable to start wire, layer '%s' on device template '%s' is invalid.",
                    layerName, devTmpltKeyStr);
            return null;
        }

        APath path = new APath();
        Wire wire = Wire.create(net, layer, path);
        // A layer with no type or an Unknown type becomes Signal once a wire is created on it. A
        // layer that already has a type keeps it.
        if ((wire != null) && (layer.getType() == null || layer.getType() == Layer.LayerType.Unknown)) {
            layer.setType(Layer.LayerType.Signal);
        }

        return wire;
    }

    /**
     * A null wire is ignored, and the width is passed on unchecked.
     */
    public static void setWireWidth(Wire wire, long width) {
        if (wire == null) return;
        wire.setWidth(width);
    }

    /**
     * The net is looked up only on the wire's own device template. On any failure the wire keeps
     * its current net.
     */
    public static void setWireNet(Wire wire, String netName) {
        DeviceTemplate dt = wire.getDeviceTemplate();
        if (dt == null) {
            ALog.logWarn("Unable to determine DeviceTemplate for specified Wire, can't set Net.");
            return;
        }
        Net n = dt.getNet(netName);
        if (n == null) {
            ALog.logWarn("Unable to find Net '%s' on DeviceTemplate '%s' for specified Wire," +
                "can't set the Net.", netName, dt.getName());
            return;
        }
        wire.setNet(n);
        ALog.logInfo("Wire net set to '%s'.", n.getName());
    }

    /**
     * The layer is resolved through the substrate of the wire's template. Each of the three
     * lookups logs a warning and leaves the wire unchanged when it fails.
     */
    public static void setWireLayer(Wire wire, String layer) {
        DeviceTemplate dt = wire.getDeviceTemplate();
        if (dt == null) {
            ALog.logWarn("Unable to determine DeviceTemplate for specified Wire, can't set Layer.");
            return;
        }
        Substrate s = dt.getSubstrate();
        if (s == null) {
            ALog.logWarn("Unable to determine Substrate for specified Wire, can't set Layer.");
            return;
        }
        Layer l = s.getLayer(layer);
        if (l == null) {
            ALog.logWarn("Layer '%s' is not valid for specified Wire, can't set Layer.", layer);
            return;
        }
        wire.setLayer(l);
        // The same Signal promotion as in createWire.
        if (l.getType() == null || l.getType() == Layer.LayerType.Unknown) {
            l.setType(Layer.LayerType.Signal);
        }
        ALog.logInfo("Wire layer set to '%s'.", layer);
    }

    /**
     * Appends the point after the last vertex of a copy, then stores the copy with setPath.
     */
    public static void addWirePoint(Wire wire, long x, long y) {
        APath path = wire.getPath().copy();
        path.addPoint(x, y);
        wire.setPath(path);
    }

    /**
     * Later vertices shift up by one. For example, inserting at index 1 in [A,B,C] gives
     * [A,P,B,C].
     */
    public static void insertWireVertex(Wire wire, int vertexIndex, long x, long y) {
        APath path = wire.getPath().copy();
        path.insertPoint(vertexIndex, new APoint2D(x,y));
        wire.setPath(path);
    }

    public static void moveWireVertex(Wire wire, int vertexIndex, long x, long y) {
        // Looks up the via port on this vertex before the path is replaced.
        HierInst<PortTemplate> hViaPort = wire.getViaPin(vertexIndex);
        APath path = wire.getPath().copy();
        path.setPoint(vertexIndex, new APoint2D(x,y));
        wire.setPath(path);

        // Only a via owned by the same device template as the wire is moved along with the vertex.
        // Otherwise only this wire's vertex changes.
        if (hViaPort != null && hViaPort.second.getDeviceTemplate() == wire.getDeviceTemplate()) {
            // Wires attached to the via are gathered first, leaving out this wire because its
            // vertex has already moved.
            List<APair<Wire, Integer>> connWireVertices = new LinkedList<>();
            for (APair<Wire,Integer> wv : hViaPort.second.getConnectedWires()) {
              if (wv.first != wire)
                  connWireVertices.add(wv);
            }

            // The via goes to the new point, and then each gathered wire has its recorded vertex
            // index set to the same point, so those wires stay attached.
            hViaPort.second.setLoc(new APoint2D(x,y));

            // Rewire
            for (APair<Wire,Integer> wv : connWireVertices) {
                Wire connWire = wv.first;
                APath cwp = connWire.getPath().copy();
                cwp.setPoint(wv.second, new APoint2D(x,y));
                connWire.setPath(cwp);
            }
        }
    }

    /**
     * Adds a via at the specified <code>vertexIndex</code> with the
     * specified <code>padTemplateKey</code>.  Note this operation does
     * not update the visible design, just stored data.
     *
     * @return the newly created portTemplate, or null if none
     */
    public static PortTemplate addVia(Wire wire, int vertexIndex, String padTemplateKey) {
        // Checks three things in order: a wire is given, the vertex index exists (getPoint returns
        // null otherwise), and the pad template is found in the wire's substrate.
        if (wire == null) {
            ALog.logError("Wire must be specified to WireCommands.addVia().");
            return null;
        }
        Db db = wire.getDb();
        APath path = wire.getPath();
        APoint2D pt = path.getPoint(vertexIndex);
        if (pt == null) {
            ALog.logError(
                "Invalid vertexIndex '%d' specified to WireCommands.addVia(), the " +
                "specified Wire has %d vertices.", vertexIndex, path.getPointCount()
            );
            return null;
        }
        // Copied so the port does not hold the path's own point object.
        pt = pt.copy();
        PadTemplate padT = PadTemplate.get(db, wire.getSubstrate(), padTemplateKey);
        if (padT == null) {
            ALog.logError(
                "Invalid padTemplateKey '%s' specified to WireCommands.addVia().",
                padTemplateKey
            );
            return null;
        }

        Net net = wire.getNet();
        // Builds a VIA pin named "WireVia" on the wire's net, with one port placed on the pad
        // template at the vertex. Pin instances are created last, after the port is fully set up.
        PinTemplate pinT = PinTemplate.create(net, "WireVia");
        pinT.setType(PinTemplate.Type.VIA);
        PortTemplate portT = PortTemplate.create(pinT);
        portT.setPadTemplate(padT);
        portT.setLoc(pt);
        pinT.createPinInstances();
        return portT;
    }

    public static void deleteWireVertex(Wire wire, int vertexIndex) {
        APath path = wire.getPath().copy();
        // A path with fewer than two points deletes the whole wire. So a two-point wire drops to
        // one point, and only the next call deletes it.
        if (path.getPointCount() < 2) {
            deleteWire(wire);
            return;
        }
        path.removePointAt(vertexIndex);
        wire.setPath(path);
    }

    /**
     * Inserts a copy of the vertex at the same index, leaving two points at the same spot. For
     * example, index 1 in [A,B,C] gives [A,B,B,C].
     */
    public static void duplicateWireVertex(Wire wire, int vertexIndex) {
        APath path = wire.getPath().copy();
        path.insertPoint(vertexIndex, path.getPoint(vertexIndex).copy());
        wire.setPath(path);
    }

    public static void deleteWire(Wire wire) {
        wire.deleteFromDb();
    }

    public static void markSelectedAsType(String strType) {
        markSelectedAsType(OrbitIO.getCurDb(), strType);
    }

    public static void markSelectedAsType(Db db, String strType) {
        Wire.Type type;
        try {
            // valueOf needs the exact, case-sensitive enum constant name. An unknown name ends up
            // as null and is reported below.
            type = Wire.Type.valueOf(strType);
        } catch (IllegalArgumentException e) {
            type = null;
        }
        if (type == null) {
            ALog.logError("Invalid type '%s' specified.", strType);
            return;
        }
        Selection s = Selection.getCurrentSelectionForDb(db);
        if (s == null) {
            ALog.logError(
                "Unable to get the current selection for the specified Db '%s'.",
                    db.getDescription(false));
            return;
        }
        // Only wires whose type actually changes are counted. For example, three selected wires
        // with one already BOND report 2.
        int i = 0;
        for (Wire w : s.get(Wire.class)) {
            if (w.getType() != type) {
                w.setType(type);
                ++i; // for reporting
            }
        }
        ALog.logInfo("Type changed to '%s' on %d wires.", strType, i);
    }

    /**
     * The pair matches in either order, so t1=WIREEND with t2=IOPAD matches pin A IOPAD with pin B
     * WIREEND. A wire missing either pin never matches.
     */
    public static boolean connects(Wire w, PinTemplate.Type t1, PinTemplate.Type t2) {
        if (w.getPinA() == null) return false;
        if (w.getPinB() == null) return false;
        PinTemplate.Type w1 = w.getPinA().second.getType();
        PinTemplate.Type w2 = w.getPinB().second.getType();
        return ((w1 == t1 && w2 == t2) || (w1 == t2 && w2 == t1));
    }

    /**
     * Counts over every wire in the current Db.
     */
    public static long wireCountBetween(PinTemplate.Type t1, PinTemplate.Type t2) {
        Db db = OrbitIO.getCurDb();
        return db.getObjects(Wire.class)
            .stream()
            .filter(w -> connects(w,t1,t2))
            .count();
    }

    public static void delSelWires() {
        // Deletes the selected wires, then refreshes the current view so the deletion shows.
        Wire.deleteSelected(OrbitIO.getCurDb());
        OrbitIO.getApp().refreshCurrentView(false);
    }

    public static void deleteWire(Db db, String wireKeyStr) {
        // An unknown key is ignored without a log entry.
        Wire wire = (Wire) db.getByKeyStr(Wire.class, wireKeyStr);
        if (wire != null)
            wire.deleteFromDb();
    }

    // Bond Wires
    public static List<Wire> getAllBondWires() {
        // Keeps each BOND wire of the current Db, in the order getObjects returns them.
        Db db = OrbitIO.getCurDb();
        List<Wire> wires = new LinkedList<>();

        for (Wire w : db.getObjects(Wire.class)) {
            if (w.getType() == Wire.Type.BOND) {
                wires.add(w);
            }
        }
        return wires;
    }

    /**
     * Applies only to BOND wires, and starts from pin A, which must be WIREEND. It walks physical
     * connectivity from that pin, skipping the pin itself. With pad=true it returns the first
     * IOPAD, BUMPPAD or WIREBONDPAD pin; otherwise it returns the first BONDFINGERPAD pin. The
     * result is that pin's first port under the path where it was found.
     */
    public static HierInst<PortTemplate> getDiePadOrFinger(Wire w, boolean pad) {
        if (w == null) return null;
        if (w.getType() != Wire.Type.BOND) return null;

        PinTemplate pt = w.getPinA().second;
        DevicePath dp = pt.getDeviceTemplate().getPathToPresentUser();

        if (pt.getType() != PinTemplate.Type.WIREEND) return null;

        List<HierInst<NetObject>> list = PhysicalNetUtil.getPhysConn(pt,dp)
            .collect(Collectors.toCollection(LinkedList::new));

        for (HierInst<NetObject> hno : list) {
            DevicePath path = hno.first;
            NetObject o = hno.second;

            if (o instanceof PinTemplate) {
                PinTemplate pinT = (PinTemplate)o;

                if (pad && pinT != pt && 
                        (pinT.getType() == PinTemplate.Type.IOPAD ||
                         pinT.getType() == PinTemplate.Type.BUMPPAD ||
                         pinT.getType() == PinTemplate.Type.WIREBONDPAD)) {
                    return HierInst.create(path, pinT.getFirstPortTemplate());
                } else if (!pad && pinT != pt && 
                        pinT.getType() == PinTemplate.Type.BONDFINGERPAD) {
                    return HierInst.create(path, pinT.getFirstPortTemplate());
                }
            }
        }
        return null;
    }

    public static HierInst<PortTemplate> getFromPinOrToPin(Wire w, boolean fromPin) {
        if (w == null) return null;
        if (w.getType() != Wire.Type.BOND) return null;

        // fromPin selects pin A; otherwise pin B is used.
        PinTemplate pt = fromPin ? w.getPinA().second : w.getPinB().second;
        DevicePath dp = pt.getDeviceTemplate().getPathToPresentUser();

        // Pin is itself a Die Pad/BumpPad/WireBondPad/BondFinger
        if (pt.getType() == PinTemplate.Type.IOPAD   ||
                pt.getType() == PinTemplate.Type.BUMPPAD ||
                pt.getType() == PinTemplate.Type.WIREBONDPAD ||
                pt.getType() == PinTemplate.Type.BONDFINGERPAD) {
            return HierInst.create(dp, pt.getFirstPortTemplate());
        }

        // From a WIREEND pin the walk below looks only for die-side pad types. BONDFINGERPAD is
        // not in its list, so a wire end reaching only a finger yields null.
        if (pt.getType() != PinTemplate.Type.WIREEND) return null;

        List<HierInst<NetObject>> list = PhysicalNetUtil.getPhysConn(pt,dp)
            .collect(Collectors.toCollection(LinkedList::new));

        for (HierInst<NetObject> hno : list) {
            DevicePath path = hno.first;
            NetObject o = hno.second;

            if (o instanceof PinTemplate) {
                PinTemplate pinT = (PinTemplate)o;

                if (pinT != pt && 
                        (pinT.getType() == PinTemplate.Type.IOPAD ||
                         pinT.getType() == PinTemplate.Type.BUMPPAD ||
                         pinT.getType() == PinTemplate.Type.WIREBONDPAD)) {
                    return HierInst.create(path, pinT.getFirstPortTemplate());
                }
            }
        }
        return null;
    }

    public static void printAllWirebonds() {
        // Logs both ends of each bond wire. If either end fails to resolve, a warning shows the
        // null parts instead. The "DiePad" and "Finger" labels are fixed text, whatever pin type
        // was found.
        for (Wire w : getAllBondWires()) {
            HierInst<PortTemplate> fromPin = getFromPinOrToPin(w, true);
            HierInst<PortTemplate> toPin = getFromPinOrToPin(w, false);

            if (fromPin != null && toPin != null) {
               ALog.logInfo("Wire: " + w.getName() + 
                 " From DevicePath: " + fromPin.first + " DiePad:" + fromPin.getDbObject().getKeyStr() +
                  " To DevicePath:" + toPin.first +  " Finger: " + toPin.getDbObject().getKeyStr());
            } else {
               ALog.logWarn("Cannot find the wire '%s' from port '%s', to port '%s'", w, fromPin, toPin);
            }
        }
    }

    public static void selectAllWires() {
        Db db = OrbitIO.getCurDb();
        Selection selection = Selection.getCurrentSelectionForDb(db);

        // Adds every wire in the current Db to the current selection, without clearing what was
        // already selected.
        for (Wire wire : db.getObjects(Wire.class)) {
            selection.add(wire);
        }
    }
}
