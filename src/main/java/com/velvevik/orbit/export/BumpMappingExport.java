/*
 * Writes a text report of bump-to-pin contacts, grouped by net use. export() writes a header, then
 * collects every pin map from each valid contact layer. Each map is sorted into a signal, power or
 * ground set by the use of the topmost nets on its two ends, and one brace-delimited block is
 * written per use. Each line names both ends as instance(template), term and pin. The sets are
 * fields, so a second export() on the same object adds to the contents of the first.
 */
package com.velvevik.orbit.export;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class BumpMappingExport {

    private final Db mDb;
    /**
     * Hash sets drop duplicate pin maps, but their iteration order is not fixed, so lines within a
     * block can change order between runs.
     */
    private final Set<PinMap> mSignalBumps = new HashSet<>();
    private final Set<PinMap> mPowerBumps = new HashSet<>();
    private final Set<PinMap> mGroundBumps = new HashSet<>();

    public BumpMappingExport(Db db) {
        mDb = db;
    }

    public void export(String filePath) {
        if (mDb == null || mDb.closed()) {
            ALog.flogError("Device path is null.");
            return;
        }
        File file = new File(filePath);
        try (PrintWriter writer = new PrintWriter(file)) {
            writeFileHeader(writer);
            writeBumpMappings(writer);
            ALog.flogInfo("Write bump mapping to %s.", file);
        }
        catch (FileNotFoundException fnfe) {
            ALog.logError(fnfe, "Unable to write to output file '%s'.", file);
        }
    }


    /**
     * Header lines start with "#" and end with a blank line.
     */
    private void writeFileHeader(PrintWriter writer) {
        writer.format("# OrbitIO System Planner version %s", OrbitIO.getApp().getVersion());
        writer.println();
        writer.format("# Build: %s (%s)", OrbitIO.getApp().getBuildVersion(), OrbitIO.getApp().getBuildTimestamp());
        writer.println();
        writer.format("# User: %s", System.getProperty("user.name"));
        writer.println();
        writer.format("# Time: %s", new Date());
        writer.println();
        writer.format("# Source design: %s", mDb.getFile());
        writer.println();
        writer.println();
    }

    private void writeBumpMappings(PrintWriter writer) {
        ContactLayer.getValid(mDb).forEach(cl -> PinMap.get(cl).forEach(pm -> typeClassification(pm)));
        writeToFile(writer);
    }

    /**
     * Both ends are compared at the topmost-net level. A mismatch logs a warning and drops the
     * contact, a null use counts as signal, and any other use is dropped.
     */
    private void typeClassification(PinMap pm) {
        HierInst<Net> a = pm.getHierNetA();
        HierInst<Net> b = pm.getHierNetB();
        Net.Use useA = NetMap.getTopmostNet(a.getDbObject(), a.getPath()).getUse();
        Net.Use useB = NetMap.getTopmostNet(b.getDbObject(), b.getPath()).getUse();
        if (useA != useB) {
            ALog.logWarn("Contact bump: %s with Use: %s is different from term %s with Use: %s",
                             a.getPath(), useA, b.getPath(), useB);
            return;
        }
        if (useA == null) {
            mSignalBumps.add(pm);
            return;
        }
        switch (useA) {
            case SIGNAL:
                mSignalBumps.add(pm);
                break;
            case POWER:
                mPowerBumps.add(pm);
                break;
            case GROUND:
                mGroundBumps.add(pm);
                break;
            default:
                break;
        }
    }

    private void writeToFile(PrintWriter writer) {
        writeByUse(writer, Net.Use.SIGNAL, mSignalBumps);
        writeByUse(writer, Net.Use.POWER, mPowerBumps);
        writeByUse(writer, Net.Use.GROUND, mGroundBumps);
    }

    /**
     * Writes a "SIGNAL {" style header and a closing "}" even when the set is empty.
     */
    private void writeByUse(PrintWriter writer, Net.Use use, Set<PinMap> pms) {
        if (use != Net.Use.SIGNAL && use != Net.Use.POWER && use != Net.Use.GROUND)
            return;
        writer.format("%s {", use.name());
        writer.println();
        pms.forEach(pm -> {
            PinTemplate pinA = pm.getPinA();
            PinTemplate pinB = pm.getPinB();
            DevicePath pathA = pm.getPinAPath();
            DevicePath pathB = pm.getPinBPath();
            boolean a_isPin = pathA.getLast().isPin();
            boolean b_isPin = pathB.getLast().isPin();
            // When an end's leaf instance is itself a pin, its instance name is used; otherwise
            // the pin template name is used.
            String pinNameA = a_isPin ? pathA.getLast().getName() : pinA.getName();
            String pinNameB = b_isPin ? pathB.getLast().getName() : pinB.getName();
            HierInst<Net> netA = PowerConfigExport.getParentHierNetOnSubstrateInst(pm.getHierNetA());
            HierInst<Net> netB = PowerConfigExport.getParentHierNetOnSubstrateInst(pm.getHierNetB());
            // The contact is skipped when either net has no parent net on a substrate instance.
            if (netA == null || netB == null)
                return;
            // The pin path is made relative to the net's owning path so that the label lookup
            // below finds the pin from that level.
            DevicePath pinPathA = netA.getPath().getRelativePath(pathA);
            DevicePath pinPathB = netB.getPath().getRelativePath(pathB);

            // The term is the label's term, else the only term of the net, else a warning is
            // logged and null is passed on.
            Term termA = PinLabel.get(pinPathA, pm.getPinA()).getTerm();
            if (termA == null)
                if (netA.getDbObject().getTerms().count() == 1)
                    termA = netA.getDbObject().getTerms().next();
                else
                    ALog.logWarn("Cannot determine term for pin:%s on %s.", pinA.getName(), pathA);

            Term termB = PinLabel.get(pinPathB, pm.getPinB()).getTerm();
            if (termB == null)
                if (netB.getDbObject().getTerms().count() == 1)
                    termB = netB.getDbObject().getTerms().next();
                else
                    ALog.logWarn("Cannot determine term for pin:%s on %s.", pinB.getName(), pathB);
            writeBumpMapping(writer, netA.getPath(), termA, pinNameA, netB.getPath(), termB, pinNameB);
        });
        writer.println('}');
    }

    /**
     * Writes one line of eight fields, four per end; a null term is written as "-".
     */
    private void writeBumpMapping(PrintWriter writer, DevicePath pathA, Term termA, String pinA,
                                                       DevicePath pathB, Term termB, String pinB) {
        // an undetermined term is written as "-"
        writer.format("%s(%s) %s %s %s(%s) %s %s",
                      pathA.getLast().getName(), pathA.getDeviceTemplate().getName(), termA == null ? "-" : termA.getName(), pinA,
                      pathB.getLast().getName(), pathB.getDeviceTemplate().getName(), termB == null ? "-" : termB.getName(), pinB);
        writer.println();
    }
}
