package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.automation.router.InteractiveFilteredPortSelectMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class RouteQueue extends JPanel {

    public static enum DisplayOrder {
        RouteOrder,
        NetNameAscending,
        NetNameDescending,
        CompletionStatusAscending,
        CompletionStatusDescending,
        RuleNameAscending,
        RuleNameDescending,
        SeqOrder,
        SeqOrderAscending;
    }

    /**
     * Weak keys let an entry drop once its personality is no longer strongly reachable. A lookup
     * can then return null.
     */
    protected static WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = new WeakHashMap<Personality, RoutePersonalizer>();

    protected JTable mRouteQueueTable;

    protected JCheckBox mShowMeMode;

    public RouteQueueModel mRouteQueueModel;

    public static RouteQueue theRouteQueue;
    protected int netNameColumn = 2;
    protected DisplayOrder displayOrder = DisplayOrder.NetNameAscending;

    protected class RouteQueueRow {

        Personality per;
        SchedConn fromto;
        boolean toggleFlag;
        DeviceTemplate routingTemplate;
        boolean editing = false;

        public Net getNet() {
            // Returns a net only when side A and its D port exist. Otherwise it returns null.
            if(fromto.getHierPortA() != null && fromto.getHierPortA().getDPort() != null) {
                return fromto.getHierPortA().getSubstrateNet();
            }
            return null;
        }
    }

    class RouteQueueModel extends AbstractTableModel {


        Personality p;
        ArrayList<RouteQueueRow> routeQueueRows = new ArrayList<>();

        public RouteQueueRow getRow(int row) {
            return routeQueueRows.get(row);
        }

        public RouteQueueModel(List<String> pKeyStrList) {
        }

        public RouteQueueModel(String pKeyStr) {

            Design design = OrbitIO.getCurDesign();
            Db db = design.getDb();

            Personality p = Personality.getByKeyStr(db, pKeyStr);
            // An unknown key logs a warning and leaves p null.
            if (p == null) {
                ALog.logWarn("Invalid Personality '%s'.", pKeyStr);
                return;
            }
            this.p = p;

        }

        public void buildTableFromSchedConn() {
            boolean toggleFlag = true;
            this.routeQueueRows.clear();
            // Row indices are rebuilt from scratch, so an old selection would point at the wrong
            // rows.
            mRouteQueueTable.clearSelection();

            for (String s : mPerStrList) {
                // The flag flips once per personality before any row is added, so the first
                // personality's rows get false. Rows of neighbouring personalities always differ
                // in this flag.
                toggleFlag = !toggleFlag;
                Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);

                LinkedList<SchedConn> list = new LinkedList<>();
                // Keeps the first conn for each pair of device path A and port A. A conn whose
                // path A or port A is null is never counted as a duplicate, so all of those are
                // kept.
                for (SchedConn sc : per.getSchedConns()) {
                    boolean duplicate = false;
                    for (SchedConn existing : list) {
                        if (existing.getDevicePathA() == null
                                || sc.getDevicePathA() == null
                                || existing.getPortA() == null
                                || sc.getPortA() == null) {
                            continue;
                        }
                        if (existing.getDevicePathA().equals(sc.getDevicePathA())
                                && existing.getPortA().equals(sc.getPortA())) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        list.add(sc);
                    }
                }

                DisplayOrder disOrder = displayOrder;
                Bundle bundle = Bundle.getBundle(per);
                // A bundle overrides the panel's displayOrder, but only for this personality's
                // rows. Personalities without a bundle keep displayOrder.
                if (bundle != null) {
                    // the direction of the rake pattern decides the sequence order
                    ArrayList<APoint2D> pts = isFixedSide(bundle, per) ? bundle.getRakePattern(true) : bundle.getRakePattern(false);
                    // The rake pattern needs at least one point. Only its first and last points
                    // set the direction.
                    ALine line = new ALine(pts.get(0), pts.get(pts.size() - 1));
                    // The rounded angle of the rake line picks the order, compared as degrees:
                    // [90, 270) gives SeqOrder and everything else, negatives included, gives
                    // SeqOrderAscending. For example, 89.6 rounds to 90 and gives SeqOrder, while
                    // 45 gives SeqOrderAscending.
                    double angle = Math.round(line.getAngle());
                    if (angle >= 0 && angle < 90) {
                        disOrder = DisplayOrder.SeqOrderAscending;
                    } else if (angle >= 90 && angle < 180) {
                        disOrder = DisplayOrder.SeqOrder;
                    } else if (angle >= 180 && angle < 270) {
                        disOrder = DisplayOrder.SeqOrder;
                    } else {
                        disOrder = DisplayOrder.SeqOrderAscending;
                    }
                }

                Collections.sort(list, new SchedConnDisplaySorter(disOrder, per));
                for (SchedConn sc : list) {

                    RouteQueueRow rqr = new RouteQueueRow();
                    // Every queued conn must belong to an owner.
                    assert sc.getOwner() != null;
                    rqr.fromto = sc;
                    rqr.per = per;
                    rqr.toggleFlag = toggleFlag;
                    routeQueueRows.add(rqr);
                }

            }
            updateStatus();
        }


        public int getColumnCount() {
            return columnNames.size();
        }

        public String getColumnName(int col) {
            return columnNames.get(col);
        }

        public Class<?> getRowClass(int r) {
            return getValueAt(r, netNameColumn).getClass();
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public int getRowCount() {
            return routeQueueRows.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            return null;
        }

        public void moveToTop(int r) {
            RouteQueueRow rqr = routeQueueRows.get(r);
            routeQueueRows.remove(r);
            routeQueueRows.add(0, rqr);
            // Priorities are rewritten as 0..n-1 in row order across all personalities, then
            // persisted. For example, rows A,B,C with moveToTop(2) become C,A,B with priorities
            // 0,1,2.
            int i = 0;
            for (RouteQueueRow ith : routeQueueRows) {
                SchedConn sc = ith.fromto;
                setPriority(sc, i++);
            }
            saveSchedPersonality();
        }



        public void moveToBottom(int r) {
            RouteQueueRow rqr = routeQueueRows.get(r);
            routeQueueRows.remove(r);
            routeQueueRows.add(rqr);
            // As in moveToTop, every row gets a fresh consecutive priority, not just the moved
            // one.
            int i = 0;
            for (RouteQueueRow ith : routeQueueRows) {
                SchedConn sc = ith.fromto;
                setPriority(sc, i++);
            }
            saveSchedPersonality();
        }
    }

    public static void resetOrder(String personalityKey) {
        Personality p = Personality.getByKeyStr(OrbitIO.getCurDb(), personalityKey);
        if (p == null) {
            ALog.logWarn("Invalid Personality '%s'.", personalityKey);
            return;
        }
        resetOrder(p);
    }

    public static void resetOrder(Personality p) {
        if (p == null) {
            ALog.logWarn("Invalid Personality in resetOrder()");
            return;
        }
        // Every conn is first set to priority 0, and an IO pad via is made when an applicable rule
        // set exists. The sort that follows reads lengths, not priorities, so the final priorities
        // are consecutive from 0 in length order.
        LinkedList<SchedConn> list = new LinkedList<SchedConn>();
        for (SchedConn sc : p.getSchedConns()) {
            list.add(sc);
            setPriority(sc, 0);
            HierPort hierPortA=sc.getHierPortA();
            if(hierPortA!=null){
                PinInstance ioPad=hierPortA.getPin();
                RuleSet rs = RuleSetMgr.getMyRuleSet(ioPad);
                if (rs != null && RouteQueue.isRuleSetApplicable(p, rs)) {
                    Layer routeLayer = (Layer) RuleSetMgr.getConstraintValue(rs, Constraint.ROUTE_LAYER, null);
                    RDLRouterInterface.makeIoPadVia(sc.getDPPA(), routeLayer, null, null);
                }
            }
        }
        Collections.sort(list, new SchedConnRouterSorter(true));
        int priority = 0;
        for (SchedConn sc : list) {
            setPriority(sc, priority++);
        }
    }

    protected static Integer getPriority(Personality p, HierPin from, HierPin to) {
        SchedConn sc = findSCThatMatches(p, from, to);
        if (sc != null) {
            return getPriority(sc);
        }
        return null;
    }

    public static void userMoveToTop(int row) {
        theRouteQueue.mRouteQueueModel.moveToTop(row);
    }

    public static void userMoveToBottom(int row) {
        theRouteQueue.mRouteQueueModel.moveToBottom(row);
    }

    protected Action createRuleAction = new AbstractAction("Create New Rule") {
        public void actionPerformed(ActionEvent e) {
            // Uses the row last stored in mCurRow, not the table selection.
            SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
            Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
            RouterRuleSetDlg rsd = mPersonality2Personalizer.get(per).createRule(per);
            if (rsd.getRuleSet() != null) {
                // The rule assignment runs as a command string with both key strings quoted.
                Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.addToRuleSet (\"%s\", \"%s\");", rsd.getRuleSet().getKeyStr(), sc.getHierPortA().getPin().getKeyStr());
            }
            mRouteQueueTable.updateUI();
        }
    };
    int mCurRow;

    protected Action editRuleAction = new AbstractAction("Edit Rule") {
        public void actionPerformed(ActionEvent e) {
            SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
            Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;

            RuleSet rs = RuleSetMgr.getMyRuleSet(sc.getHierPortA().getPin());
            if (rs != null && RouteQueue.isRuleSetApplicable(per, rs)) {
                mPersonality2Personalizer.get(per).editRule(per, rs);
            }
            mRouteQueueTable.updateUI();
        }
    };

    protected ActionListener mSelectNewToPinSame = (e1) -> {
        SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
        Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
        doNewToPinSelection(per, sc, true);
        mRouteQueueTable.updateUI();
    };

    protected ActionListener mSelectNewToPinAny = (e) -> {
        SchedConn sc = mRouteQueueModel.routeQueueRows.get(mCurRow).fromto;
        Personality per = mRouteQueueModel.routeQueueRows.get(mCurRow).per;
        doNewToPinSelection(per, sc, false);

    };

    HierPort editingToPin = null;

    InteractiveFilteredPortSelectMode mPinSelectMode = null;

    protected ActionListener mMoveToTop = (e) -> {
        // Each move runs as a command string. With moveToTop, taking a row to index 0 leaves the
        // indices of later rows unchanged, so in ascending selection order the last selected row
        // ends up first.
        for (int row : mRouteQueueTable.getSelectedRows()) {
            Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.userMoveToTop(%d)", row);
        }
        mRouteQueueTable.updateUI();
    };

    protected ActionListener mMoveToBottom = (e) -> {
        for (int row : mRouteQueueTable.getSelectedRows()) {
            Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.userMoveToBottom(%d)", row);
        }
        mRouteQueueTable.updateUI();
    };

    protected ActionListener toggleStatus = (e) -> {
        for (int row : mRouteQueueTable.getSelectedRows()) {
            RouteQueueRow rqr = mRouteQueueModel.getRow(row);
            SchedConn sc = rqr.fromto;
            // Flips the ignore flag of each selected row's conn.
            setIgnore(sc, !getIgnore(sc));
        }
        mRouteQueueTable.updateUI();
    };

    public static void doNewToPinSelection(Personality per, SchedConn sc, boolean sameNet) {

        ArrayList<HierPort> candidates = new ArrayList<>();

        DevicePath substratePath = SchedConn.getADevicePath(per);
        for (DevicePath path : substratePath.getDescendants(true)) {
            for (PinTemplate pin : path.getDeviceTemplate().getPins()) {
                // Candidates are every port of the personalizer's to-pin type under the substrate
                // path. With sameNet, only those on A's substrate net are kept.
                if (pin.getType() == mPersonality2Personalizer.get(per).getToPinType()) {
                    for (PortTemplate pt : pin.getPortTemplates()) {
                        HierPort hp = new HierPort(path, pt);
                        if (sameNet) {
                            if (sc.getHierPortA()
                                    .getSubstrateNet().equals(hp.getSubstrateNet())) {
                                candidates.add(hp);
                            }
                        } else {
                            candidates.add(hp);
                        }
                    }
                }
            }
        }
        // A copy of the conn is kept before the pick starts, so the edited row can be compared
        // with its previous state.
        theRouteQueue.changingSchedConn = new SchedConn(sc);
        ChangeToPinAssignment op = new ChangeToPinAssignment();
        theRouteQueue.mPinSelectMode = InteractiveFilteredPortSelectMode.install((DesignView2D)OrbitIO.getCurView(), candidates);
        InteractiveFilteredPortSelectMode.addLoadListener(op);

    }

    public static class ChangeToPinAssignment implements InteractiveFilteredPortSelectMode.LoadListener {

        
        @Override
        public void onOverPin(HierPort hp, boolean chosen) {
            RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.routeQueueRows.get(theRouteQueue.mCurRow);
            if (chosen) {
                // Choosing a pin rebinds port B. When the new B pad is on another net, B's pin is
                // mapped to A's net, so both ends share A's net.
                rqr.fromto.setPortB(hp.getPath(), hp.getDPort());
                Net fromNet = rqr.fromto.getHierPortA().getSubstrateNet();
                Net toNet = rqr.fromto.getHierPortB().getSubstrateNet();
                if (fromNet != toNet) { // the A and B pads are on different nets
                    ALog.logWarn("The " + mPersonality2Personalizer.get(rqr.per).getColumnToName() + " net will change to " + fromNet.getName());
                    NetMap.mapThroughPath(rqr.fromto.getHierPortB().getPath(), rqr.fromto.getHierPortB().getPin(), fromNet.getName());
                }

                // Save and refresh come before the mode is uninstalled. leavingMode then clears
                // mPinSelectMode.
                theRouteQueue.saveSchedPersonality();
                theRouteQueue.mRouteQueueTable.updateUI();
                theRouteQueue.rebuildPrimSecondList();
                theRouteQueue.mPinSelectMode.uninstallMode();
                theRouteQueue.updateSelectionChangedStatus();
            } else {
                // Hovering only marks the current row as editing and remembers the port. Moving
                // off every pin (hp null) clears the mark.
                if (hp != null) {
                    theRouteQueue.editingToPin = hp;
                    rqr.editing = true;
                } else {
                    rqr.editing = false;
                }
            }
            theRouteQueue.mRouteQueueTable.repaint();

        }

        @Override
        public void leavingMode() {
            // Clearing the mode lets the next canvas find install a fresh one.
            theRouteQueue.mPinSelectMode = null;
        }
    }

    protected ActionListener removeAction = (e) -> {
        // Conns are collected before any deletion so that row lookups by selected index still see
        // the unchanged model. The table is rebuilt afterwards because the deleted rows are gone
        // from the Db.
        LinkedList<SchedConn> toBeRemoved = new LinkedList<>();
        for (int row : mRouteQueueTable.getSelectedRows()) {
            RouteQueueRow rqr = mRouteQueueModel.getRow(row);
            SchedConn sc = rqr.fromto;
            toBeRemoved.add(sc);
            if (sc.getDPPA() != null) {
                PinInstance pi = sc.getDPPA().getPin();
                pi.removeFromRouteDefinition();
            }
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }

        mRouteQueueModel.buildTableFromSchedConn();
        mRouteQueueTable.updateUI();
    };

    public void doCanvasFindMode(PinTemplate.Type type) {

        ArrayList<HierPort> candidates = new ArrayList<>();
        for (String s : mPerStrList) {
            Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            DevicePath substratePath = SchedConn.getADevicePath(per);
            for (DevicePath path : substratePath.getDescendants(true)) {

                for (PinTemplate pinT : path.getDeviceTemplate().getPins()) {
                    if (pinT.getType() == mPersonality2Personalizer.get(per).getToPinType()) {
                        // A null type accepts both to-pins and from-pins. Otherwise only pins of
                        // the given type are offered.
                        if (type != null && type != mPersonality2Personalizer.get(per).getToPinType()) {
                            continue;
                        }
                        for (PortTemplate pt : pinT.getPortTemplates()) {
                            HierPort hp = new HierPort(path, pt);
                            candidates.add(hp);
                        }
                    } else if (pinT.getType() == mPersonality2Personalizer.get(per).getFromPinType()) {
                        if (type != null && type != mPersonality2Personalizer.get(per).getFromPinType()) {
                            continue;
                        }
                        for (PortTemplate pt : pinT.getPortTemplates()) {
                            HierPort hp = new HierPort(path, pt);
                            candidates.add(hp);
                        }
                    }
                }
            }
        }
        // An already installed mode only gets new candidates, so a second mode and listener are
        // never installed.
        if (theRouteQueue.mPinSelectMode == null) {
            SelectToPinAction op = new SelectToPinAction();
            theRouteQueue.mPinSelectMode = InteractiveFilteredPortSelectMode.install((DesignView2D)OrbitIO.getCurView(), candidates);
            InteractiveFilteredPortSelectMode.addLoadListener(op);
        } else {
            theRouteQueue.mPinSelectMode.setCandidates(candidates);
        }
    }

    public static class SelectToPinAction implements InteractiveFilteredPortSelectMode.LoadListener {

        protected boolean inSelected(ArrayList<HierPort> selected, HierPort thisOne) {
            if (thisOne == null) {
                return false;
            }
            for (HierPort hp : selected) {
                // Only the last element of first and the second member are compared, so ports
                // under different paths with the same last element also match.
                if (hp.first.getLast().equals(thisOne.first.getLast()) && hp.second.equals(thisOne.second)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onOverPin(HierPort hp, boolean chosen) {
            if (hp == null) {
                return;
            }
            Rectangle rect = null;
            if (chosen) {
                ArrayList<HierPort> selected = theRouteQueue.mPinSelectMode.getSelectedPorts();

                int rows = theRouteQueue.mRouteQueueModel.getRowCount();
                theRouteQueue.mRouteQueueTable.clearSelection();
                // A row is selected when either its A or B port was picked. The table scrolls to
                // the last such row.
                for (int row = 0; row < rows; ++row) {
                    RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.getRow(row);
                    HierPort rowToPinHP = rqr.fromto.getHierPortB();
                    if (inSelected(selected, rowToPinHP)) {
                        theRouteQueue.mRouteQueueTable.addRowSelectionInterval(row, row);
                        rect = theRouteQueue.mRouteQueueTable.getCellRect(row, 0, true);
                    }

                    HierPort rowFromPinHP = rqr.fromto.getHierPortA();
                    if (inSelected(selected, rowFromPinHP)) {
                        theRouteQueue.mRouteQueueTable.addRowSelectionInterval(row, row);
                        rect = theRouteQueue.mRouteQueueTable.getCellRect(row, 0, true);
                    }
                }

                theRouteQueue.updateSelectionChangedStatus();
            }
            if (rect != null) {
                theRouteQueue.mRouteQueueTable.scrollRectToVisible(rect);
                theRouteQueue.mRouteQueueTable.repaint();
            }
        }

        @Override
        public void leavingMode() {
            // Returns quietly when no panel is registered in theRouteQueue.
            if (theRouteQueue == null) {
                return;
            }
            theRouteQueue.mShowMeMode.setSelected(false);
            theRouteQueue.mPinSelectMode = null;
            theRouteQueue.showMeChanged();
            theRouteQueue.updateUI();
        }
    }

    public static class SchedConnRouterSorter implements Comparator<SchedConn> {

        boolean calculate = false;

        public SchedConnRouterSorter(boolean calculate) {
            this.calculate = calculate;
        }

        /**
         * With calculate, conns with a known worst-case length come first, shortest first, ahead
         * of those without one. Without calculate, the stored priorities decide the order.
         */
        public int compare(SchedConn sc0, SchedConn sc1) {
            if (calculate) {
                Long l0 = sc0.getWorstCaseLength();
                Long l1 = sc1.getWorstCaseLength();
                if (l0 == null && l1 != null) {
                    return 1;
                }
                if (l1 == null && l0 != null) {
                    return -1;
                }
                if (l1 == null && l0 == null) {
                    if (sc0.getPortA() == null) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
                return AUtil.compare(l0, l1);
            } else {
                Integer priority0 = getPriority(sc0);
                Integer priority1 = getPriority(sc1);
                return AUtil.compare(priority0, priority1);
            }
        }
    }

    protected static LinkedList<String> mPerStrList = new LinkedList<>();

    protected LinkedList<String> columnNames = new LinkedList<>();

    protected static void removeSchedConnFromPersonality(Personality p) {
        LinkedList<SchedConn> toBeRemoved = new LinkedList<>();
        // Ignored conns stay. All others are deleted only after the loop, so the personality's
        // list is not changed while it is being walked.
        for (SchedConn sc : p.getSchedConns()) {
            if (getIgnore(sc)) {
                continue;
            }
            toBeRemoved.add(sc);
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }
    }

}
