/*
 * Writes a text file listing terminal pairs that join power nets across contact layers between
 * substrate instances. export checks the current database, writes a commented header, then an
 * alias line and one block per valid contact layer. For each pin map in a layer, both nets are
 * lifted through bump and non-substrate instances to the net on a substrate instance. Each pair of
 * power nets is handled once, and every combination of their terms is written when the parent nets
 * are connected.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * @brief Export power config
 */
public class PowerConfigExport {
    private static final String ALIAS_NAME = "Alias: ";

    private final Db mDb;

    /**
     * Holds the net pairs already expanded; it is never cleared, so a second export on the same
     * instance skips pairs seen before.
     */
    private final Set<APair<HierInst<Net>, HierInst<Net>>> mCheckedNetPairSet = new HashSet<>();

    /**
     * PowerConfigExport constructor
     */
    public PowerConfigExport() {
        // The database is captured once at construction; export checks again that it is still
        // open.
        mDb = OrbitIO.getCurDb();
    }

    /**
     * Export the power config to the file
     * 
     * @param filePath The file path of the output power config file
     */
    public void export(String filePath) {
        if (mDb == null || mDb.closed()) {
            ALog.flogError("Open database error.");
            return;
        }

        File file = new File(filePath);

        // try-with-resources closes the writer even if a write fails; FileNotFoundException covers
        // a path that cannot be created or opened.
        try (PrintWriter writer = new PrintWriter(file)) {
            writeFileHeader(writer);
            writePwrCfg(writer);
            ALog.flogInfo("Write power config to %s.", file);
        } catch (FileNotFoundException fnfe) {
            ALog.logError(fnfe, "Unable to write to output file '%s'.", file);
        }
    }

    private void writeFileHeader(PrintWriter writer) {
        writer.format("# OrbitIO System Planner version %s", OrbitIO.getApp().getVersion());
        writer.println();
        writer.format("# Build: %s (%s)", OrbitIO.getApp().getBuildVersion(),
                OrbitIO.getApp().getBuildTimestamp());
        writer.println();
        writer.format("# User: %s", System.getProperty("user.name"));
        writer.println();
        writer.format("# Time: %s", new Date());
        writer.println();
        writer.format("# Source design: %s", mDb.getFile());
        writer.println();
        writer.println();
    }

    private void writePwrCfg(PrintWriter writer) {
        writer.println(ALIAS_NAME);

        ContactLayer.getValid(mDb).forEach(cl -> writeContactLayer(cl, writer));
    }

    private void writeContactLayer(ContactLayer cl, PrintWriter writer) {
        // Both paths are cut back to their nearest substrate instance; a layer with no substrate
        // on either side is skipped.
        DevicePath pathA = getPureSubstrateInstDevPath(cl.getDevicePathA());
        DevicePath pathB = getPureSubstrateInstDevPath(cl.getDevicePathB());

        if (pathA == null || pathB == null) {
            return;
        }

        // substring(1) drops the first character of each path string.
        writer.format("#. Contact layer %s(%s)-%s(%s)",
                pathA.getString().substring(1),
                cl.getContactLayerA().getName(),
                pathB.getString().substring(1),
                cl.getContactLayerB().getName());
        writer.println();

        PinMap.get(cl).forEach(pm -> writeNetConnection(writer, pm.getHierNetA(), pm.getHierNetB()));
        writer.println();
    }

    private void writeNetConnection(PrintWriter writer, HierInst<Net> a, HierInst<Net> b) {
        if (a == null || b == null) {
            return;
        }

        // Lifts each net up the hierarchy to the net on a substrate instance; null means the climb
        // found no parent.
        HierInst<Net> netA = getParentHierNetOnSubstrateInst(a);
        HierInst<Net> netB = getParentHierNetOnSubstrateInst(b);

        if (netA == null || netB == null) {
            return;
        }

        if (!Net.isPowerNet(netA) || !Net.isPowerNet(netB)) {
            return;
        }

        APair<HierInst<Net>, HierInst<Net>> pair = APair.create(netA, netB);

        // The lookup depends on APair's equals and hashCode; the first pin map to reach a pair
        // writes all its term combinations, and later ones write nothing.
        if (!mCheckedNetPairSet.contains(pair)) {
            mCheckedNetPairSet.add(pair);
            // Every term of netA is tried against every term of netB, so n and m terms give n*m
            // checks.
            netA.getDbObject().getTerms()
                    .forEach(termA -> netB.getDbObject().getTerms()
                            .forEach(termB -> writeConnectTerms(writer, termA, netA.getPath(),
                                    termB, netB.getPath())));
        }
    }

    private boolean termIsConnected(Term termA, DevicePath pathA, Term termB, DevicePath pathB) {
        // Copies keep the callers' paths intact, since removeLast changes the path.
        DevicePath copyPathA = pathA.copy();
        DevicePath copyPathB = pathB.copy();
        // After removeLast, each copy is the parent's path, and the removed device is the instance
        // that owns the term.
        Device devA = copyPathA.removeLast();
        Device devB = copyPathB.removeLast();

        Net parentNetA = TermMap.getParentNet(devA, termA);
        Net parentNetB = TermMap.getParentNet(devB, termB);

        if (parentNetA == null || parentNetB == null) {
            return false;
        }

        // Connectivity is judged between the parent-level nets that the terms map to.
        return NetMap.isConnected(parentNetA, copyPathA, parentNetB, copyPathB);
    }

    private void writeConnectTerms(PrintWriter writer,
                                   Term termA, DevicePath pathA,
                                   Term termB, DevicePath pathB) {
        if (!termIsConnected(termA, pathA, termB, pathB)) {
            return;
        }

        writer.format("%s/%s %s/%s",
                pathA.getString().substring(1), termA.getName(),
                pathB.getString().substring(1), termB.getName());
        writer.println();
    }

    /**
     * Returns the parent net when the net sits on a bump instance,
     * otherwise the net itself.
     */
    private static HierInst<Net> getParentHierNetOnBump(HierInst<Net> hierNet) {
        if (hierNet == null) {
            return null;
        }

        DevicePath path = hierNet.getPath();
        Net net = hierNet.getDbObject();

        // Only a BUMP last device is stepped over, and only by one level; any other type returns
        // the net unchanged.
        if (path.getLast().getType() != DeviceTemplate.Type.BUMP) {
            return hierNet;
        }

        return NetMap.getParent(path, net);
    }

    /**
     * Recurses one level up per call until the last device is a substrate. Example: a net on bump
     * B in /S/K/B goes to K's net, then to S's net, which is returned if S is a substrate. A null
     * parent at any step ends in null via the guard in getParentHierNetOnBump.
     */
    protected static HierInst<Net> getParentHierNetOnSubstrateInst(HierInst<Net> hierNet) {
        HierInst<Net> bumpParentNet = getParentHierNetOnBump(hierNet);

        if (bumpParentNet == null) {
            return null;
        }

        DevicePath path = bumpParentNet.getPath();
        Net net = bumpParentNet.getDbObject();

        if (!path.getLast().getIsSubstrate()) {
            return getParentHierNetOnSubstrateInst(NetMap.getParent(path, net));
        } else {
            return bumpParentNet;
        }
    }

    private static DevicePath getPureSubstrateInstDevPath(DevicePath path) {
        DevicePath newPath = path.copy();

        // Drops devices from the end until the last one is a substrate, e.g. /top/sub/bump with
        // sub a substrate becomes /top/sub; null is returned when the path holds no substrate.
        while (newPath.getLast() != null && !newPath.getLast().getIsSubstrate()) {
            newPath.removeLast();
        }

        if (newPath.getLast() == null) {
            return null;
        } else {
            return newPath;
        }
    }
}
