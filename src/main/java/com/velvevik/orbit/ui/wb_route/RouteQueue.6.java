package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbHistory.DbTransaction;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.router.InteractiveFilteredPortSelectMode;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.WeakHashMap;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;

public class RouteQueue extends JPanel {

    protected class RouteQueueRow {
        Personality per;

        SchedConn fromto;
        boolean toggleFlag;

        DeviceTemplate routingTemplate;

        boolean editing = false;

        /**
         * Gives the A-side port's substrate net only when that port and its DPort exist; otherwise
         * returns null.
         */
        public Net getNet() {
            if (fromto.getHierPortA() != null && fromto.getHierPortA().getDPort() != null) {
                return fromto.getHierPortA().getSubstrateNet();
            }
            return null;

        }
    }

    /**
     * Returns the first row whose B-side path equals hp, or null if none does.
     */
    protected SchedConn getRouteSchedConnB(HierPin hp) {
        for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
            if (r.fromto.getDPPB().equals(hp)) {
                return r.fromto;
            }
        }
        return null;
    }

    /**
     * Creates a RDLPersonalizer for the personality on first use. A port of the personalizer's
     * to-pin type gets a SchedConn with only its B side set. A port of the from-pin type gets one
     * with only its A side set. A port of any other type is ignored.
     */
    public static void addAPort(HierPort port, Personality p) {
        if (mPersonality2Personalizer.get(p) == null) {
            addToRoutePersonalizerHash(p, new RDLPersonalizer());
        }

        if (port.getDPort().getPinTemplate().getType().equals(mPersonality2Personalizer.get(p).getToPinType())) {
            SchedConn sc = SchedConn.create(p, null, null, port.getPath(),
                    port.getDPort().getPinTemplate().getFirstPortTemplate());
            RouteQueue.setPriority(sc, 0);
        } else if (port.getDPort().getPinTemplate().getType()
                .equals(mPersonality2Personalizer.get(p).getFromPinType())) {

            boolean isRDL = p.getType().equals(Personality.Type.RDL);

            // An RDL port with no substrate net, or a port whose net is unused, gets no
            // connection.
            if ((isRDL && port.getSubstrateNet() == null) || port.getSubstrateNet().isUnused()) {
                return;
            }

            SchedConn sc = SchedConn.create(p, port.getPath(),
                    port.getDPort().getPinTemplate().getFirstPortTemplate(), null, null);

            // Only from-side pins are assigned to the route definition. The removal path in
            // addOrRemovePort undoes this with removeFromRouteDefinition.
            port.getPin().assignToRouteDefinition(p);
            RouteQueue.setPriority(sc, 0);

        }

    }

    /**
     * Takes key strings so it can be invoked through Cp.exec command text. A null schedConnKeyStr
     * adds the port, and any other value deletes that SchedConn. A missing personality, path or
     * port template logs a warning and changes nothing.
     */
    public static void addOrRemovePort(String devicePathString, String portTemplateKey, String personalityKey,
            String schedConnKeyStr) {
        Db db = OrbitIO.getCurDb();

        Personality p = Personality.getByKeyStr(db, personalityKey);
        if (p == null) {
            ALog.logWarn("Personality " + personalityKey + " does not exist");
            return;
        }

        DevicePath devicePath = DevicePath.fromString(db, devicePathString);
        // An absolute path is made relative to a substrate device template of the personality. The
        // null check comes after this, so it covers both the parsed path and the converted one.
        if (devicePath.getIsAbsolute()) {
            DeviceTemplate dt = SchedConn.getASubstrateDeviceTemplate(p);
            devicePath = devicePath.getRelativePathFromAnchor(dt);
        }
        if (devicePath == null) {
            ALog.logWarn("Device Path " + devicePathString + " does not exist");
            return;
        }

        // Port Template
        PortTemplate portTemplate = (PortTemplate) db.getByKeyStr(PortTemplate.class, portTemplateKey);
        if (portTemplate == null) {
            ALog.logWarn("Port " + portTemplateKey + " does not exist");
            return;
        }

        // Without a sched conn the port is added, otherwise that sched conn is removed
        HierPort port = new HierPort(devicePath, portTemplate);
        if (schedConnKeyStr == null) {
            // Add the port
            addAPort(port, p);

        } else {
            // Remove the port
            // Find the sched conn
            SchedConn aMatchingSchedConn = (SchedConn) db.getByKeyStr(SchedConn.class, schedConnKeyStr);
            if (aMatchingSchedConn == null) {
                ALog.logWarn("SchedConn " + schedConnKeyStr + " does not exist");
                return;
            }

            // Removal mirrors addAPort: a from-type pin is also unassigned from the route
            // definition. The SchedConn is deleted whatever the pin type.
            if (port.getDPort().getPinTemplate().getType()
                    .equals(mPersonality2Personalizer.get(p).getToPinType())) {
                RouteQueue.setPriority(aMatchingSchedConn, 0);
            } else if (port.getDPort().getPinTemplate().getType()
                    .equals(mPersonality2Personalizer.get(p).getFromPinType())) {
                port.getPin().removeFromRouteDefinition();
                RouteQueue.setPriority(aMatchingSchedConn, 0);
            }
            aMatchingSchedConn.deleteFromDb();

        }

    }

    public enum RouteSides {
        N, S, E, W
    };

    /**
     * Weak keys let a personality's entry drop once nothing else holds that personality.
     */
    protected static WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();

    protected JTable mRouteQueueTable;
    protected JButton mAddSelectedTo;
    protected JButton mRemoveSelectedTo;
    protected JButton mSeqUpButton;
    protected JButton mSeqDnButton;
    protected JButton mSeqRtButton;
    protected JButton mSeqLtButton;

    protected RouteSides mDirection;

    public RouteQueueModel mRouteQueueModel;

    InteractiveFilteredPortSelectMode mPinSelectMode = null;

    /**
     * Holds personality key strings; each use looks the personality up again in the current
     * database.
     */
    protected static LinkedList<String> mPerStrList = new LinkedList<String>();

    /**
     * Grows each personality's expansion by 10% and caps it at 50. For example, 10 becomes 11, and
     * 48 would become 52.8 but is held at 50. Each personality gets its own transaction, and the
     * view is refreshed once at the end.
     */
    protected void fatProcess() {
        for (String s : mPerStrList) {
            Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle bundle = Bundle.getBundle(per);
            // The fixed-side or free-side expansion is chosen to match the side that isFixedSide
            // reports.
            double expansion = isFixedSide(bundle, per) ? bundle.getFixedExpansion() : bundle.getFreeExpansion();

            expansion *= 1.1;
            // limit to 50
            expansion = Math.min(expansion, 50.0);

            DbHistory history = OrbitIO.getCurDb().getHistory();
            try (DbTransaction trans = history.newDbTransaction("expand bundle")) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.commandChangeExpansion (%f,\"%s\", \"%s\");",
                        expansion, bundle.getKeyStr(), per.getKeyStr());
            }
        }
        // tell orbit to refresh
        OrbitIO.getApp().refreshCurrentView(false);
    }

    /**
     * Shrinks by dividing by 1.1, with a floor of 1.0. For example, 11 becomes 10, and 1.05 would
     * become about 0.95 but is held at 1.0.
     */
    protected void skinnyProcess() {
        for (String s : mPerStrList) {
            Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle bundle = Bundle.getBundle(per);
            double expansion = isFixedSide(bundle, per) ? bundle.getFixedExpansion() : bundle.getFreeExpansion();

            expansion /= 1.1;
            expansion = Math.max(expansion, 1.0);

            DbHistory history = OrbitIO.getCurDb().getHistory();
            try (DbTransaction trans = history.newDbTransaction("shrink bundle")) {
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.commandChangeExpansion (%f,\"%s\", \"%s\");",
                        expansion, bundle.getKeyStr(), per.getKeyStr());
            }
        }
        // tell orbit to refresh
        OrbitIO.getApp().refreshCurrentView(false);
    }

    protected ActionListener fatListener = e -> fatProcess();

    protected ActionListener skinnyListener = e -> skinnyProcess();

    /**
     * Does nothing without a select mode. All additions share one transaction named after the
     * first personality's "to" column. A port gets a new SchedConn only when no existing one of
     * that personality already holds it on the side matching its pin type.
     */
    protected ActionListener mAddSelectedPorts = e -> {
        if (mPinSelectMode == null) {
            return;
        }
        Db db = OrbitIO.getCurDb();
        Personality firstPer = (Personality) db.getByKeyStr(Personality.class, mPerStrList.getFirst());

        DbHistory history = db.getHistory();
        try (DbTransaction trans = history
                .newDbTransaction("Add Selected " + mPersonality2Personalizer.get(firstPer).getColumnToName())) {

            // Ports currently highlighted
            ArrayList<HierPort> selected = mPinSelectMode.getSelectedPorts();
            for (String perKey : mPerStrList) {
                int i = 0;
                Personality per = (Personality) db.getByKeyStr(Personality.class, perKey);
                for (HierPort port : selected) {
                    SchedConn aMatchingSchedConn = null;
                    for (SchedConn sc : per.getSchedConns()) {
                        boolean compareFrom = (port.getDPort().getPinTemplate()
                                .getType() == mPersonality2Personalizer.get(per).getFromPinType());
                        boolean compareA = ((sc.getDevicePathA() != null && sc.getHierPortA() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathA())
                                        && ((Object) sc.getPortA()).equals(port.getDPort())) :
                                false);
                        boolean compareTo = (port.getDPort().getPinTemplate()
                                .getType() == mPersonality2Personalizer.get(per).getToPinType());
                        boolean compareB = ((sc.getDevicePathB() != null && sc.getHierPortB() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathB())
                                        && ((Object) port.getDPort()).equals(sc.getPortB())) :
                                false);

                        if ((compareFrom && compareA) || (compareTo && compareB)) {
                            aMatchingSchedConn = sc;
                            break;

                        }
                    }
                    if (aMatchingSchedConn == null) {
                        // A null sched conn key makes addOrRemovePort add the port.
                        Cp.exec(
                                "com.velvevik.orbit.ui.wb_route.RouteQueue.addOrRemovePort (\"%s\", \"%s\", \"%s\", null)",
                                ((DevicePath) port.first).toString(), ((PortTemplate) port.second).getKeyStr(),
                                per.getKeyStr());
                    }
                    // Counts every highlighted port examined, not only those added, and restarts
                    // for each personality.
                    i++;
                    // paintImmediately is used because this runs inside the event handler, where a
                    // queued repaint would not show until the whole loop finished.
                    if (i % 100 == 0) {
                        mAddSelectedTo.setText("adding " + i);
                        Dimension d = mAddSelectedTo.getSize();
                        mAddSelectedTo.paintImmediately(0, 0, d.width, d.height);

                    }
                }

                mAddSelectedTo.setText("adding " + i);
                Dimension d = mAddSelectedTo.getSize();
                mAddSelectedTo.paintImmediately(0, 0, d.width, d.height);
                mRouteQueueModel.buildTableFromSchedConn();
                mRouteQueueTable.updateUI();
                mAddSelectedTo.setText("Add Highlighted");
            }

        }

    };

    /**
     * Sends one command per personality in the list.
     */
    protected ActionListener mDeriveDefaultAssignments = e -> {
        for (String s : mPerStrList) {
            Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.deriveDefaultAssignments (\"" + s + "\");");
        }
    };

    /**
     * Needs a current design and a select mode. Only pins whose type is the first personality's to
     * or from type are used. Each selected path of a pin gives one port, and ports already
     * highlighted are not added again.
     */
    protected ActionListener mHighligthSelectedAction = e -> {
        Design design = OrbitIO.getCurDesign();
        if (design == null) {
            return;
        }

        Personality firstPer = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class,
                mPerStrList.getFirst());

        Selection selection = design.getCurSelection();
        LinkedList<HierPort> toBeAdded = new LinkedList<HierPort>();
        if (mPinSelectMode == null) {
            return;
        }

        ArrayList<HierPort> current = mPinSelectMode.getSelectedPorts();

        // go through the selected pins, build list of ports to highlight
        for (PinInstance pi : selection.get(PinInstance.class)) {
            if (!pi.getType().equals(mPersonality2Personalizer.get(firstPer).getToPinType()) &&
                    !pi.getType().equals(mPersonality2Personalizer.get(firstPer).getFromPinType())) {
                continue;
            }
            // one port per selected path of the pin
            for (DevicePath dpath : selection.getSelectedPaths(pi)) {
                PortTemplate pt = pi.getPinTemplate().getFirstPortTemplate();
                HierPort hierPort = new HierPort(dpath, pt);
                if (!current.contains(hierPort)) {
                    toBeAdded.add(hierPort);
                }
            }

        }

        // add all the ports
        ALog.logInfo("Adding " + toBeAdded.size() + " ports to the highlight set");
        for (HierPort hp : toBeAdded) {
            mPinSelectMode.addHightlighed(hp);
        }

    };

    /**
     * Unlike adding, a SchedConn matches on either side regardless of pin type. Only actual
     * removals are counted, with progress shown every 10.
     */
    protected ActionListener mRemoveSelectedPorts = e -> {
        if (mPinSelectMode == null) {
            return;
        }
        Personality firstPer = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class,
                mPerStrList.getFirst());

        DbHistory history = OrbitIO.getCurDb().getHistory();
        try (DbTransaction trans = history
                .newDbTransaction("Remove Selected " + mPersonality2Personalizer.get(firstPer).getColumnToName())) {

            // Ports currently highlighted
            ArrayList<HierPort> selected = mPinSelectMode.getSelectedPorts();
            for (String perKey : mPerStrList) {
                Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, perKey);
                int i = 0;

                for (HierPort port : selected) {
                    SchedConn aMatchingSchedConn = null;
                    for (SchedConn sc : per.getSchedConns()) {
                        boolean compareA = ((sc.getDevicePathA() != null && sc.getHierPortA() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathA())
                                        && ((Object) port.getDPort()).equals(sc.getPortA())) :
                                false);
                        boolean compareB = ((sc.getDevicePathB() != null && sc.getHierPortB() != null) ?
                                (port.getPath().containsRelative(sc.getDevicePathB())
                                        && ((Object) port.getDPort()).equals(sc.getPortB())) :
                                false);

                        if (compareA || compareB) {
                            aMatchingSchedConn = sc;
                            break;
                        }

                    }
                    if (aMatchingSchedConn != null) {
                        // Passing the matched key makes addOrRemovePort delete that SchedConn.
                        Cp.exec(
                                "com.velvevik.orbit.ui.wb_route.RouteQueue.addOrRemovePort (\"%s\", \"%s\", \"%s\", \"%s\")",
                                ((DevicePath) port.first).toString(), ((PortTemplate) port.second).getKeyStr(),
                                per.getKeyStr(),
                                aMatchingSchedConn.getKeyStr());

                        i++;
                        if (i % 10 == 0) {
                            mRemoveSelectedTo.setText("removing " + i);
                            Dimension d = mRemoveSelectedTo.getSize();
                            mRemoveSelectedTo.paintImmediately(0, 0, d.width, d.height);

                        }
                    }
                }

                mRemoveSelectedTo.setText("removing " + i);
                Dimension d = mRemoveSelectedTo.getSize();
                mRemoveSelectedTo.paintImmediately(0, 0, d.width, d.height);
                mRouteQueueModel.buildTableFromSchedConn();
                mRouteQueueTable.updateUI();
                mRemoveSelectedTo.setText("Remove Highlighted");
            }

        }

    };

    /**
     * Uses only the first two selected rows, so at least two must be selected. It swaps the nets
     * mapped onto their B-side pins and then exchanges the B ports of every row that uses them.
     */
    protected void swapToPins() {
        // use sched conn b
        int[] rows = mRouteQueueTable.getSelectedRows();
        int row1 = rows[0];
        int row2 = rows[1];

        Db db = OrbitIO.getCurDb();
        Personality p1 = (Personality) db.getByKeyStr(Personality.class, mPerStrList.getFirst());

        DbHistory history = db.getHistory();
        try (DbTransaction trans = history.newDbTransaction("Swap " + mPersonality2Personalizer.get(p1).getColumnToName())) {
            RouteQueueRow mRouteRow1 = mRouteQueueModel.getRow(row1);
            RouteQueueRow mRouteRow2 = mRouteQueueModel.getRow(row2);

            HierPort hp1 = mRouteRow1.fromto.getHierPortB();
            HierPort hp2 = mRouteRow2.fromto.getHierPortB();

            // Both net names are read before any remapping, so each pin gets the other's original
            // name. With net1 "A" and net2 "B", pin 1 is mapped to "B" and pin 2 to "A".
            String net1Name = hp1.getSubstrateNet().getName();
            String net2Name = hp2.getSubstrateNet().getName();

            PinInstance pinInst1B = mRouteRow1.fromto.getHierPortB().getPin();
            PinInstance pinInst2B = mRouteRow2.fromto.getHierPortB().getPin();

            // A pin on an unused net keeps its net, but its rows are still redirected below.
            if (!pinInst1B.getNet().isUnused()) {
                NetMap.mapThroughPath(hp1.getPath(), pinInst1B, net2Name);
            }

            if (!pinInst2B.getNet().isUnused()) {
                NetMap.mapThroughPath(hp2.getPath(), pinInst2B, net1Name);
            }
            int conCount = 0;
            // The else-if keeps a row that was just pointed at hp2 from being pointed straight
            // back at hp1 in the same pass. Every row sharing either B port is switched, not just
            // the two selected rows.
            for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
                if (r.fromto.getHierPortB().equals(hp1)){
                    conCount++;
                    r.fromto.setPortB(hp2.getPath(), hp2.getDPort());
                } else if (r.fromto.getHierPortB().equals(hp2)) {
                    conCount++;
                    r.fromto.setPortB(hp1.getPath(), hp1.getDPort());
                }
            }
            ALog.logInfo("Swapped nets " + net1Name + " and " + net2Name);
            ALog.logInfo("There were " + conCount + " connections that changed to different " + mPersonality2Personalizer.get(p1).getColumnToName().toLowerCase());
        }
        // Runs after the transaction has closed.
        mRouteQueueTable.updateUI();
        rebuildPrimSecondList();
    }

    /**
     * Swaps the locations of the last devices on the two rows' A-side paths; the nets are not
     * changed.
     */
    protected void swapFromPins() {
        // use sched conn a
        int[] rows = mRouteQueueTable.getSelectedRows();
        int row1 = rows[0];
        int row2 = rows[1];

        DbHistory history = OrbitIO.getCurDb().getHistory();
        try (DbTransaction trans = history.newDbTransaction("Swap IO")) {

            RouteQueueRow mRouteRow1 = mRouteQueueModel.getRow(row1);
            RouteQueueRow mRouteRow2 = mRouteQueueModel.getRow(row2);

            HierPort hp1 = mRouteRow1.fromto.getHierPortA();
            HierPort hp2 = mRouteRow2.fromto.getHierPortA();

            // swap device path locations
            APoint2D temp = new APoint2D(hp1.getPath().getLast().getLoc());
            hp1.getPath().getLast().moveTo(hp2.getPath().getLast().getLoc());
            hp2.getPath().getLast().moveTo(temp);

            ALog.logInfo("Swapped " + hp1.getPath().toString() + " and " + hp2.getPath().getLast().toString());

            mRouteQueueTable.updateUI();
            rebuildPrimSecondList();
            // refresh the view
            OrbitIO.getApp().refreshCurrentView(false);
        }

    }

    /**
     * Both actions are removed from all four buttons because Swing fires a listener once per time
     * it was added. Clearing before re-adding keeps repeated calls from stacking actions.
     */
    protected void clearArrowListeners() {
        mSeqUpButton.removeActionListener(mIncreaseSeqAction);
        mSeqUpButton.removeActionListener(mDecreaseSeqAction);

        mSeqDnButton.removeActionListener(mIncreaseSeqAction);
        mSeqDnButton.removeActionListener(mDecreaseSeqAction);

        mSeqRtButton.removeActionListener(mIncreaseSeqAction);
        mSeqRtButton.removeActionListener(mDecreaseSeqAction);

        mSeqLtButton.removeActionListener(mIncreaseSeqAction);
        mSeqLtButton.removeActionListener(mDecreaseSeqAction);
    }

    protected void disableArrows() {
        mSeqUpButton.setEnabled(false);
        mSeqDnButton.setEnabled(false);
        mSeqRtButton.setEnabled(false);
        mSeqLtButton.setEnabled(false);

    }

    /**
     * The rounded angle of the rake runs from its first point to its last. [0,90) maps to N,
     * [90,180) to W and [180,270) to S. Anything else, including negative angles, maps to E. N and
     * S use the right/left buttons; W and E use up/down. S and E swap increase and decrease
     * relative to N and W. Personalities without a bundle are skipped. If two bundles land on
     * different sides, all arrows are disabled with no listeners.
     */
    protected void activateProperArrows() {
        // Calculate the angle of the rake pattern and map it to left/right or up/down arrows.
        // If the bundles disagree on the side, disable all arrows.
        RouteSides side = null;
        for (String s : mPerStrList) {
            Personality p = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            Bundle b = Bundle.getBundle(p);
            if (b != null) {
                ArrayList<APoint2D> pts = b.getRakePattern(isFixedSide(b, p));
                ALine l = new ALine(pts.get(0), pts.get(pts.size() - 1));
                double angle = Math.round(l.getAngle());
                if (angle >= 0 && angle < 90) {
                    // Set the north sequence
                    if (side != null && !side.equals(RouteSides.N)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.N;
                    mSeqUpButton.setEnabled(false);
                    mSeqDnButton.setEnabled(false);
                    mSeqRtButton.setEnabled(true);
                    mSeqLtButton.setEnabled(true);

                    // clear the proper listeners
                    clearArrowListeners();
                    mDirection = RouteSides.N;
                    mSeqRtButton.addActionListener(mIncreaseSeqAction);
                    mSeqLtButton.addActionListener(mDecreaseSeqAction);
                } else if (angle >= 90 && angle < 180) {
                    // Set the west sequence
                    if (side != null && !side.equals(RouteSides.W)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.W;
                    mSeqUpButton.setEnabled(true);
                    mSeqDnButton.setEnabled(true);
                    mSeqRtButton.setEnabled(false);
                    mSeqLtButton.setEnabled(false);
                    // clear
                    clearArrowListeners();
                    mDirection = RouteSides.W;
                    mSeqUpButton.addActionListener(mIncreaseSeqAction);
                    mSeqDnButton.addActionListener(mDecreaseSeqAction);
                } else if (angle >= 180 && angle < 270) {
                    // Set the south sequence
                    if (side != null && !side.equals(RouteSides.S)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.S;
                    mSeqUpButton.setEnabled(false);
                    mSeqDnButton.setEnabled(false);
                    mSeqRtButton.setEnabled(true);
                    mSeqLtButton.setEnabled(true);

                    // clear the proper listeners
                    clearArrowListeners();
                    mDirection = RouteSides.S;
                    mSeqRtButton.addActionListener(mDecreaseSeqAction);
                    mSeqLtButton.addActionListener(mIncreaseSeqAction);
                } else {
                    // set the east sequence
                    if (side != null && !side.equals(RouteSides.E)) {
                        disableArrows();
                        clearArrowListeners();
                        return;
                    }
                    side = RouteSides.E;
                    mSeqUpButton.setEnabled(true);
                    mSeqDnButton.setEnabled(true);
                    mSeqRtButton.setEnabled(false);
                    mSeqLtButton.setEnabled(false);
                    // clear the proper listeners
                    clearArrowListeners();
                    mDirection = RouteSides.E;
                    mSeqUpButton.addActionListener(mDecreaseSeqAction);
                    mSeqDnButton.addActionListener(mIncreaseSeqAction);
                }

            }

        }

    }

}
