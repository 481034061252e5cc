/*
 * Builds pin maps for a design by scanning each valid contact layer for pairs of port geometries
 * that overlap, then runs a fixed set of pin map checks. The static entry points work either on
 * the application's current design or on a given database and contact layer. An instance holds the
 * database and the last check object: executeChecking creates that check, and showCheckingResultUI
 * only shows something after it has run.
 */
package com.velvevik.orbit.automation.pinMap;

import com.velvevik.acl.ALog;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.ContactLayer;
import com.velvevik.acl.db.std.PinMap;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.PortContactCheck;
import com.velvevik.orbit.ui.ImportContactLayerDlg;

public class PinMapGenerator {
    protected Db mDb;
    protected PinMapCheck mPinMapCheck;

    /**
     * Imports the contact layer file through the dialog helper, then generates and checks pin maps
     * for the current design.
     */
    public static void createPinMapFromPhysicalContact(String contactLayerCsvFile) {
        ImportContactLayerDlg.importContactLayer(contactLayerCsvFile);
        createPinMapFromPhysicalContact();
    }

    public static void createPinMapFromPhysicalContact() {
        Db db = OrbitIO.getApp().getCurrentDb();
        // With no open design, only a warning is logged and nothing is generated or checked.
        if (db == null) {
            ALog.logWarn("Open an orbit design before runing this command.");
            return;
        }
        PinMapGenerator pinMapGenerator = new PinMapGenerator(db);
        pinMapGenerator.generatePinMaps();
        // The checks run after generation so that they see the pin maps just created.
        pinMapGenerator.executeChecking();
    }

    /**
     * Unlike the other entry points, this one handles only the given layer and runs no checks
     * afterwards.
     */
    public static void createPinMapFromPhysicalContact(Db db, ContactLayer contactLayer) {
        PinMapGenerator pinMapGenerator = new PinMapGenerator(db);
        pinMapGenerator.createFromPinPhysicalContact(contactLayer);
    }

    public PinMapGenerator(Db db) {
        mDb = db;
    }

    public void deleteAllPinMap() {
        PinMap.deleteAll();
    }

    public void executeChecking() {
        // Each call builds a fresh check with the same five check types, replacing any earlier
        // result that showCheckingResultUI would display.
        mPinMapCheck = new PinMapCheck(mDb);
        mPinMapCheck.addCheck(PinMapCheck.CheckType.PORT_CONTACT);
        mPinMapCheck.addCheck(PinMapCheck.CheckType.NET_MAPPING);
        mPinMapCheck.addCheck(PinMapCheck.CheckType.PIN_DIRECTION);
        mPinMapCheck.addCheck(PinMapCheck.CheckType.PIN_COUNT_MISMATCH);
        mPinMapCheck.addCheck(PinMapCheck.CheckType.PIN_UNMAPPED);
        mPinMapCheck.execute();
    }

    public void showCheckingResultUI() {
        // Stays null until executeChecking has run at least once, so calling this earlier does
        // nothing.
        if (mPinMapCheck == null) {
            return;
        }

        mPinMapCheck.showResultUI();
    }

    public void generatePinMaps() {
        createFromPinPhysicalContact();
    }

    /**
     * Creates PinMaps from the physical contact of every valid contact layer.
     */
    private void createFromPinPhysicalContact() {
        // Each valid layer goes through the public single-layer overload, one after another.
        ContactLayer.getValid(mDb).forEach(this::createFromPinPhysicalContact);
    }

    public void createFromPinPhysicalContact(ContactLayer contactLayer) {
        ALog.logDebug("Create PinMap from physical contact for %s ...", contactLayer);
        PortContactCheck.CandidateContactPortInfo candidateContactPortInfo = new PortContactCheck.CandidateContactPortInfo(contactLayer);
        // getIntersectGeom2 narrows the ports on the second side to candidates, and the exact
        // intersects test decides. Each overlapping pair gives one PinMap, so a port touching two
        // ports on the other side yields two.
        for (PortContactCheck.PortWorldGeom portGeom1 : candidateContactPortInfo.getPortWorldGeom1()) {
            for (PortContactCheck.PortWorldGeom portGeom2 : candidateContactPortInfo.getIntersectGeom2(portGeom1)) {
                if (portGeom1.intersects(portGeom2)) {
                    PinMap.create(contactLayer,
                        portGeom1.getPinTemplate(), portGeom1.getPinPath(),
                        portGeom2.getPinTemplate(), portGeom2.getPinPath() );
                }
            }
        }

        ALog.logInfo("Create PinMap from physical contact for %s complete.", contactLayer);
    }

    public void createNetMaps() {
        // By default unused nets are not handled.
        createNetMaps(false);
    }

    /**
     * Creating NetMap automatically if possible.
     * @param handleNetUnused
     *   whether unused nets are handled as well
     */
    public void createNetMaps(boolean handleNetUnused) {
        NetMapGenerator.execute(mDb, handleNetUnused);
    }
}
