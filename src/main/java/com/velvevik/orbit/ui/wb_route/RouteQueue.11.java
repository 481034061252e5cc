package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.AHashArray;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Provides a GUI panel for managing routing order.
 */
public class RouteQueue extends JPanel {

    public static class SchedConnRouterSorter implements Comparator<SchedConn> {
        boolean calculate = false;

        public SchedConnRouterSorter(boolean b) {
            calculate = b;
        }

        @Override
        public int compare(SchedConn sc0, SchedConn sc1) {
            // With calculate set, connections sort by worst-case length, ascending, with those
            // lacking a length placed last. Otherwise they sort by priority, where an unset
            // priority counts as 1.
            if (calculate) {
                Long l0, l1;
                l0 = sc0.getWorstCaseLength();
                l1 = sc1.getWorstCaseLength();
                if (l0 == null && l1 != null) {
                    return 1;
                }
                if (l1 == null && l0 != null) {
                    return -1;
                }
                // With both lengths missing, sc0 goes after sc1 when it has no port A and before
                // it otherwise. sc1 is not examined.
                if (l1 == null && l0 == null) {
                    if (sc0.getPortA() == null) {
                        return 1;
                    }
                    return -1;
                }
                return AUtil.compare(l0, l1);
            } else {
                Integer priority0 = getPriority(sc0);
                Integer priority1 = getPriority(sc1);
                return AUtil.compare(priority0, priority1);
            }
        }
    };

    public enum DisplayOrder {
        RouteOrder, NetNameAscending, NetNameDescending,
        CompletionStatusAscending, CompletionStatusDescending,
        RuleNameAscending, RuleNameDescending,
        SeqOrder, SeqOrderAscending
    };

    protected JTable mRouteQueueTable;
    public RouteQueueModel mRouteQueueModel;
    /**
     * The static methods and CrossProbingMouseAdapter reach the panel through this field. While it
     * is null, ignoreSchedConn only logs a warning.
     */
    public static RouteQueue theRouteQueue;
    protected CrossProbingMouseAdapter crossProbingMouseAdapter = null;
    protected boolean mSimple;
    /**
     * Key strings of the personalities whose SchedConns saveSchedPersonality deletes before
     * putting the table rows back.
     */
    protected static LinkedList<String> mPerStrList = new LinkedList<String>();

    protected class Rake {
        protected APoint2D p;
        protected HierPort hp;

        public Rake(APoint2D p, HierPort hp) {
            this.p = p;
            this.hp = hp;
        }
    }

    protected class RouteQueueRow {
        Personality per;
        SchedConn fromto;
        boolean toggleFlag;
        DeviceTemplate routingTemplate;
        boolean editing = false;

        public Net getNet() {
            // Null when port A is missing or has no port template.
            if (fromto.getHierPortA() == null) {
                return null;
            }
            if (fromto.getHierPortA().getDPort() == null) {
                return null;
            }
            return fromto.getHierPortA().getSubstrateNet();
        }
    }

    protected static void addSchedToPersonality(SchedConn sc, Personality p) {
        assert p != null;
        sc.setOwner(p);
        p.getDb().add(sc);
        // Mapping happens only when both ends are set and A's substrate net is in use. B's pin is
        // then mapped to that net's name along B's path.
        if (sc.getPortB() != null && sc.getPortA() != null) {
            if (!sc.getHierPortA().getSubstrateNet().isUnused()) {
                DevicePath path = sc.getHierPortB().getPath();
                // A relative path is made absolute by prefixing whichever instance of its root
                // getAnInstance returns, so the mapping follows that one instance.
                if (!path.getIsAbsolute()) {
                    Device d = path.getRoot().getAnInstance();
                    DevicePath absPath = new DevicePath(d);
                    absPath.addAll(path);
                    path = absPath;
                }
                NetMap.mapThroughPath(path, sc.getHierPortB().getPin(), sc.getHierPortA().getSubstrateNet().getName());
            }
        }
    }

    public void saveSchedPersonality() {
        LinkedList<SchedConn> toBeRemoved = new LinkedList<SchedConn>();
        AHashArray<Personality, SchedConn> toBeAdded = new AHashArray<Personality, SchedConn>();

        HashMap<SchedConn, Integer> savedPriority = new HashMap<SchedConn, Integer>();
        HashMap<SchedConn, Boolean> savedFix = new HashMap<SchedConn, Boolean>();

        for (RouteQueueRow r : mRouteQueueModel.routeQueueRows) {
            // Copies are taken, and the priority and ignore flags read from the originals, before
            // the deletions below, because a row's own SchedConn may belong to a personality in
            // mPerStrList and be deleted there.
            SchedConn sc = new SchedConn(r.fromto);
            Personality per = (Personality)sc.getOwner();
            toBeAdded.add(per, sc);
            savedPriority.put(sc, getPriority(r.fromto));
            savedFix.put(sc, getIgnore(r.fromto));
        }
        // Every SchedConn of each listed personality is deleted, not only those shown in the
        // table, and only the table rows are put back.
        for (String s : mPerStrList) {
            Personality per = (Personality)OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
            for (SchedConn sc : per.getSchedConns()) {
                toBeRemoved.add(sc);
            }
        }
        for (SchedConn sc : toBeRemoved) {
            sc.deleteFromDb();
        }
        mRouteQueueModel.routeQueueRows.clear();
        // Rows are rebuilt grouped by the owner each copy reports, so rows of one personality end
        // up together.
        for (Map.Entry<Personality, ArrayList<SchedConn>> entry : toBeAdded.entrySet()) {
            Personality per = entry.getKey();
            for (SchedConn sc : entry.getValue()) {
                sc.setOwner(per);
                per.getDb().add(sc);
                RouteQueueRow rqr = new RouteQueueRow();
                rqr.fromto = sc;
                mRouteQueueModel.routeQueueRows.add(rqr);
                // Priority and ignore are restored from the values saved from the original rows.
                setPriority(sc, savedPriority.get(sc));
                setIgnore(sc, savedFix.get(sc));
            }
        }
        // Refreshes the table after its row list was replaced.
        mRouteQueueTable.updateUI();
    }

    protected static Integer getPriority(SchedConn sc) {
        // Default priority is 1
        Integer priority = (Integer)sc.getValue("RouteQueue.Priority");
        if (priority == null) {
            return 1;
        }
        return priority;
    }

    public static void setPriority(SchedConn in, Integer priority) {
        if (!Objects.equals(getPriority(in), priority)) {
            // Priority changes go through Cp commands, which bind the object to the temporary _sc
            // and unset it afterwards. Nothing is issued when the value is unchanged, and an unset
            // priority compares as 1.
            Cp.exec("SchedConn _sc = %s;", CpHelper.getObjCmdStr(in));
            Cp.exec("_sc.setValue(\"%s\",%d);", "RouteQueue.Priority", priority);
            Cp.exec("unset(\"_sc\");");
        }
    }

    protected static boolean getIgnore(SchedConn sc) {
        // A null connection or an unset flag reads as not ignored.
        if (sc == null) {
            return false;
        }
        Boolean ignore = (Boolean)sc.getValue("RouteQueue.Ignore");
        if (ignore == null) {
            return false;
        }
        return ignore;
    }

    protected static void setIgnore(SchedConn schedConn, Boolean ignore) {
        if (!Objects.equals(getIgnore(schedConn), ignore)) {
            // Unlike setPriority, the ignore flag is written directly on the object, not through
            // Cp.
            schedConn.setValue("RouteQueue.Ignore", ignore);
        }

    }

    public static void ignoreSchedConn(int row) {
        // A bad row index or a null theRouteQueue is only logged as a warning, and the flag stays
        // as it was.
        try {
            RouteQueueRow rtr = theRouteQueue.mRouteQueueModel.routeQueueRows.get(row);
            SchedConn sc = rtr.fromto;
            Boolean ignore = getIgnore(sc);
            setIgnore(sc, !ignore);
        } catch (Exception e) {
            ALog.logWarn("Ignore SchedConn failed");
        }
    }

    protected void setDisplayOrder(DisplayOrder order) {
    }

    public class CrossProbingMouseAdapter extends MouseAdapter {
        @Override
        public void mouseDragged(MouseEvent e) {
            ALog.logInfo("drag");
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            Point p = e.getPoint();
            DesignView2D view = (DesignView2D)OrbitIO.getCurView();
            APoint2D worldPoint = view.getCanvas().getWorldPt(p);
            Design design = Design.getDesign(OrbitIO.getCurDb());
            for (HierInst<DbObject> hdbo : design.getObjectsAt(worldPoint)) {
                DbObject dbo = hdbo.getDbObject();
                Net selectedNet = null;
                if (dbo instanceof Wire) {
                    Wire w = (Wire)dbo;
                    selectedNet = w.getNet();
                    // The wire's net is lifted to its topmost net along the hit object's path so
                    // that it can match the topmost net of a row's A port.
                    selectedNet = NetMap.getTopmostNet(selectedNet, hdbo.getPath());
                }
                else if (dbo instanceof PortTemplate) {
                    PortTemplate pt = (PortTemplate)dbo;
                    HierPort hp = new HierPort((DevicePath)hdbo.first, pt);
                    selectedNet = hp.getTopMostNet();
                    if (selectedNet == null) {
                        continue;
                    }
                }
                if (selectedNet != null) {
                    for (int row = 0; row < theRouteQueue.mRouteQueueModel.getRowCount(); ++row) {
                        RouteQueueRow rqr = theRouteQueue.mRouteQueueModel.getRow(row);
                        Net n = rqr.fromto.getHierPortA().getTopMostNet();
                        if (n != null) {
                            // Nets match by identity. Without Shift each match clears the
                            // selection first, so only the last matching row stays selected. With
                            // Shift the matches accumulate.
                            if (n == selectedNet) {
                                if (!e.isShiftDown()) {
                                    theRouteQueue.mRouteQueueTable.clearSelection();
                                }
                                theRouteQueue.mRouteQueueTable.addRowSelectionInterval(row, row);
                            }
                        }
                    }
                }
            }
        }

    }

    public class RouteQueueOverlay extends JComponent {

        protected DesignCanvas2D.XForm w2s;
        boolean mDrawing = false;
        Layer layer;
        ArrayList<SchedConn> interfaceList = new ArrayList<SchedConn>();
        HashSet<SchedConn> primList = new HashSet<SchedConn>();
        HashSet<SchedConn> secondList = new HashSet<SchedConn>();
        HashSet<Rake> rakes = new HashSet<Rake>();
        Graphics2D g;

        public RouteQueueOverlay() {
            setOpaque(false);
            setDoubleBuffered(true);

            // A fully transparent background together with setOpaque(false) lets the canvas show
            // through the overlay.
            setBackground(new Color(0, 0, 0, 0));
        }

        public void setInterfaceList(List<SchedConn> interfaceList) {
            for (SchedConn sc : interfaceList) {
                assert sc.getDb() != null;
                assert sc.getOwner() != null;
            }
            // Appends to the current list instead of replacing it. Each entry must already be in a
            // database and have an owner.
            this.interfaceList.addAll(interfaceList);
            repaint();

        }

        public void setRakes(Set<Rake> rakes) {
            // Rakes are copied. setSchedConn keeps the caller's sets, so later changes to those
            // sets show on the next repaint.
            this.rakes = new HashSet<Rake>(rakes);
        }

        public void setSchedConn(HashSet<SchedConn> primList, HashSet<SchedConn> secondList) {
            this.primList = primList;
            this.secondList = secondList;
            repaint();
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // In simple mode the current view's canvas gets a cross-probing listener while the
            // overlay is displayed. removeNotify removes it and clears the field, so it is removed
            // only once.
            if (mSimple) {
                DesignView2D view = (DesignView2D)OrbitIO.getCurView();
                theRouteQueue.crossProbingMouseAdapter = new CrossProbingMouseAdapter();
                view.getCanvas().addMouseListener(RouteQueue.this.crossProbingMouseAdapter);
            }
        }

        @Override
        public void removeNotify() {
            super.removeNotify();
            if (mSimple) {
                DesignView2D view = (DesignView2D)OrbitIO.getCurView();
                if (view != null) {
                    if (theRouteQueue != null) {
                        if (theRouteQueue.crossProbingMouseAdapter != null) {
                            view.getCanvas().removeMouseListener(theRouteQueue.crossProbingMouseAdapter);
                            theRouteQueue.crossProbingMouseAdapter = null;
                        }
                    }
                }
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Guards against re-entrant painting. The flag is set only once a view and a
            // non-navigating mode exist.
            if (mDrawing) {
                return;
            }
            DesignView2D view = (DesignView2D)OrbitIO.getCurView();
            if (view == null) {
                return;
            }
            AbstractViewMode avm = (AbstractViewMode)view.getCurMode();
            // Nothing is drawn without a view mode or while navigating
            if (avm == null || avm.isNavigationInProgress()) {
                return;
            }
            mDrawing = true;
            g = (Graphics2D)graphics;
            Stroke oldStroke = g.getStroke();
            Color oldColor = g.getColor();
            w2s = view.getCanvas().getXForm();
            g.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(Color.green);
            // Interface connections are drawn in red only outside simple mode, and only while they
            // are still in a database, have no routes and have both ends valid.
            for (SchedConn sc : interfaceList) {
                if (sc.getDb() != null) {
                    if (WbFcFeasibilityUI.getRoutes(sc).isEmpty()) {
                        if (!mSimple) {
                            if (sc.isValidBoth()) {
                                g.setColor(Color.RED);
                                drawSchedConn(g, sc);
                            }
                        }
                    }
                }
            }
            g.setColor(Color.yellow);
            // Secondary connections are drawn in yellow before the primary ones in white, so the
            // primary ones end up on top.
            for (SchedConn sc : secondList) {
                if (sc.isValidBoth()) {
                    drawSchedConn(g, sc);
                }
            }
            g.setColor(Color.white);
            for (SchedConn sc : primList) {
                if (sc.isValidBoth()) {
                    drawSchedConn(g, sc);
                }
            }
            g.setColor(oldColor);
            g.setStroke(oldStroke);
            g.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));

            mDrawing = false;
        }

        protected void drawShowMe() {
            // Uses g and w2s as they were left by the last paintComponent call.
            Rectangle bounds = mRouteQueueTable.getVisibleRect();
            for (int row = 0; row < mRouteQueueModel.getRowCount(); ++row) {
                Rectangle result = mRouteQueueTable.getCellRect(row, -1, true);
                Insets i = mRouteQueueTable.getInsets();
                // Column -1 gives only the row's vertical extent, so x and width are rebuilt from
                // the insets. For example, width 300 with insets 1 and 1 gives x 1 and width 298,
                // and the line starts at x 297.
                result.x = i.left;
                result.width = mRouteQueueTable.getWidth() - i.left - i.right;
                Point from = new Point((int)result.getMaxX() - 2, (int)result.getCenterY());
                // Only rows inside the visible part of the table get a line to their B end.
                if (bounds.contains(from)) {
                    from = SwingUtilities.convertPoint(mRouteQueueTable, from, this);
                    SchedConn sc = mRouteQueueModel.routeQueueRows.get(row).fromto;
                    APoint2D to = sc.getDPPB().getWorldLoc();
                    Point p1 = w2s.getScreenPt(to);
                    g.drawLine(from.x, from.y, p1.x, p1.y);
                }
            }
        }

        protected void drawScreenSched(int row) {
            Point p = new Point(100, 50);
            p = SwingUtilities.convertPoint(mRouteQueueTable, p, this);
            ALog.logInfo(p.getX() + " " + p.getY());
        }

        protected void drawFromPin(Graphics2D g, HierPort hp) {
            if (hp == null) {
                return;
            }
            if (hp.getDPort() == null) {
                return;
            }
            PortTemplate pt = hp.getDPort();
            if (pt.getPinTemplate().getIsVirtual() == true) {
                return;
            }
            DevicePath devPath = hp.getPath();
            DeviceTemplate packageTemplate = devPath.getDeviceTemplate();
            // Only non-virtual pins on PAD devices are outlined, and the outline is the whole
            // device's bounding box rather than the port.
            if (!packageTemplate.getType().equals(DeviceTemplate.Type.PAD)) {
                return;
            }
            ARect r = devPath.getBB();
            if (r == null) {
                return;
            }
            Rectangle screenRect = w2s.getScreenRect(r);
            g.draw(screenRect);
        }

        protected void drawToPin(Graphics2D g, HierPort hp) {
            if (hp == null) {
                return;
            }
            if (hp.getDPort() == null) {
                return;
            }
            if (hp.getPath() == null) {
                return;
            }
            PortTemplate pt = hp.getDPort();
            if (pt.getPinTemplate().getIsVirtual() == true) {
                return;
            }
            DevicePath devPath = hp.getPath();
            ARect r = pt.getBounds();
            if (r == null) {
                return;
            }
            // The port's own bounds are outlined after being moved into place by the device path
            // transform.
            ARect transformedR = r.transform(devPath.getTransform()).getBounds();
            Rectangle rs = w2s.getScreenRect(transformedR);
            g.draw(rs);
        }

        protected void drawWire(Graphics2D g, Wire w, DevicePath p) {
            APath path = w.getPath();
            int screenWidth = w2s.getScreenLength(path.getWidth());
            if (screenWidth == 0) {
                screenWidth = 1; // keep at least one pixel width
            }

            Paint oldPaint = g.getPaint();

            ViewColorizer colorizer = OrbitIO.getCurColorizer();
            APatternColor color = colorizer.getColor(p, w);
            // Without a colorizer color nothing is drawn. The paint has not been changed yet at
            // this point.
            if (color == null) {
                return;
            }
            Color baseColor = g.getColor();
            // A cyclic gradient over 2 pixels alternates between the colorizer color and the
            // current color, which gives the wire a striped look.
            GradientPaint gradient = new GradientPaint(0f, 0f, color.getColor(), 2f, 2f, baseColor, true);
            g.setPaint(gradient);

            AffineTransform t = p.getTransform();
            GeneralPath screenPath = new GeneralPath();
            for (APoint2D pt : path.getPoints()) {
                APoint2D worldPoint = pt.transform(t);
                Point screenPt = w2s.getScreenPt(worldPoint);
                // The first point starts the path and each later point extends it.
                if (screenPath.getCurrentPoint() == null) {
                    screenPath.moveTo(screenPt.x, screenPt.y);
                }
                else {
                    screenPath.lineTo(screenPt.x, screenPt.y);
                }
            }
            Stroke oldStroke = g.getStroke();
            g.setStroke(DesignCanvas2D.getWireStroke(w, screenWidth));
            g.draw(screenPath);
            g.setStroke(oldStroke);

            g.setPaint(oldPaint);
        }

        protected void drawSchedConn(Graphics2D g, SchedConn sc) {
            // The connection itself is drawn only when both ends are resolved; the pins are drawn always
            if (sc.getHierPortA() != null && sc.getHierPortB() != null && sc.getHierPortA().getDPort() != null
                    && sc.getHierPortB().getDPort() != null && sc.getHierPortB().getPath() != null
                    && sc.getHierPortA().getPath() != null) {
                APoint2D from = sc.getHierPortA().getWorldLoc();
                // Each end is placed through an instance of its root template. For B, when its
                // root is the current design, an instance of the first device's template is used
                // instead.
                DevicePath aFromPath = ((DevicePath)sc.getHierPortA().first).getRoot().getAnInstance().getADevicePath();
                from = from.transform(aFromPath.getTransform());
                APoint2D to = sc.getHierPortB().getWorldLoc();
                DevicePath aToPath = null;
                if (((DevicePath)sc.getHierPortB().first).getRoot() != Design.getDesign(OrbitIO.getCurDb(), true)) {
                    aToPath = ((DevicePath)sc.getHierPortB().first).getRoot().getAnInstance().getADevicePath();
                }
                else {
                    aToPath = ((DevicePath)sc.getHierPortB().first).getFirst().getTemplate().getAnInstance().getADevicePath();
                }
                to = to.transform(aToPath.getTransform());
                Point fromPt = w2s.getScreenPt(from);
                Point toPt = w2s.getScreenPt(to);
                LinkedList<Wire> wires = WbFcFeasibilityUI.getRoutes(sc);
                // When routes exist, only the first wire is drawn, placed through an instance of
                // the owning template. Otherwise a straight line joins the two ends.
                if (wires.size() > 0) {
                    DevicePath aPath = sc.getOwningTemplate().getAnInstance().getADevicePath();
                    drawWire(g, wires.get(0), aPath);
                }
                else {
                    g.drawLine(fromPt.x, fromPt.y, toPt.x, toPt.y);
                }
            }

            drawFromPin(g, fullPathHierPort(sc.getHierPortA()));
            drawToPin(g, fullPathHierPort(sc.getHierPortB()));
        }
    }
}
