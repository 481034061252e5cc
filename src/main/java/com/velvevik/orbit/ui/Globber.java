/*
 * Runs an interactive canvas mode that, as the cursor moves, picks a fixed number of candidate
 * pins nearest the cursor, some of them as differential pairs and the rest as single pins, and
 * highlights them until the user commits or cancels. A caller creates the single active instance,
 * configures counts, colour and optimisation, installs a port filter (GlobberHelper), supplies
 * candidate ports and calls glob(). Each cursor move reruns DiffPairFinder through findBest into
 * mBest, and the overlay paints the result. Commit and cancel go through a Cp script call to the
 * static stopGlobbing, which finalises the point, tears the mode down and hands the outcome to the
 * helper. Static flags (inUse, stopping) and the static last solution are shared by all instances.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.ACanvasInfo;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.AbstractPin;
import com.velvevik.orbit.CandidatePairs;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.HierPinHull;
import com.velvevik.orbit.HierPinT;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_views.DefaultViewDrawer;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class Globber extends AbstractViewMode {
    public final static String MODE_KEY = "GlobberMode";
    public final static String MODE_NAME = "Globber";
    /**
     * The instance made by the last successful create(); leaveMode() sets it back to null, and the
     * static stop methods act on it.
     */
    static Globber mGlobber = null;

    /**
     * Returns null while another instance is in use; otherwise it marks the mode in use, drops the
     * previous static diff-pair solution and records the new instance in mGlobber. Instances built
     * with the public constructor are not recorded here.
     */
    static public Globber create() {
        if (inUse == true) {
            /// can only run one at a time.
            return null;
        }
        inUse = true;
        clearLastSolution();
        mGlobber = new Globber();
        return mGlobber;
    }

    public Globber() {
        // Instance field initialisers, including mOptionPanel further down, run before this body,
        // so setOptAlgorithm can already sync the option panel.
        setOptAlgorithm("h");
    }

    /**
     * Copies the set into an ordered list and caches each port's world location once, then
     * reapplies the filter. When candidates are present, the helper must already be set, because
     * updateFilteredCandidates calls portOk on it.
     */
    public void setCandidates(Set<HierPort> candidates) {
        mCandidates.clear();
        mCandidates.addAll(candidates);
        mToWorldLoc.clear();
        for (HierPort hp : mCandidates) {
            APoint2D p = hp.getWorldLoc();
            mToWorldLoc.put(hp, p);
        }

        updateFilteredCandidates();
    }

    public void setColor(Color color) {
        mColor = color;
    }

    public void setColor(String colorString) {
        mColor = AUtil.colorFromString(colorString);
    }

    public void setNumToFind(int numToFind) {
        mNumToFind = numToFind;
    }

    public void setNumDiffPairs(int numDiffPairs) {
        mNumDiffPairs = numDiffPairs;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * setOptAlgorithm already updates the index, so the second update only repeats the same
     * lookup.
     */
    public void setBeginningOptAlgo(String optAlgo) {
        setOptAlgorithm(optAlgo);
        updateOptIdx();
    }

    public APoint2D getLastPoint() {
        return mLastLocation;
    }

    public static APair<LinkedList<CandidatePairs>, LinkedList<AbstractPin>> getLastSolution() {
        return mLastDiffPairSolution;
    }

    public static void clearLastSolution() {
        mLastDiffPairSolution = null;
    }

    public void allowButton1ToCommmit(boolean button1Commits) {
        mButton1Commits = button1Commits;
    }


    /**
     * Rebuilds mFilteredCandidates from mCandidates, keeping only ports the helper's portOk
     * accepts. The candidate order is kept.
     */
    protected void updateFilteredCandidates() {
        mFilteredCandidates.clear();
        for (HierPort hp : mCandidates) {
            if (mGlobberHelper.portOk(hp)) {
                mFilteredCandidates.add(hp);
            }
        }
    }

    /**
     * Puts the caller's message, if it is non-empty, above the current optimisation name. The two
     * lines are joined with <br> breaks, and the text is shown beside the cursor in the canvas
     * info popup.
     */
    protected void showMessage() {
        String message = "";
        if (mMessage != null && mMessage.length() > 0) {
            message = mMessage + "<br>";
        }
        message = message + "Optimization: " + mOptDescription + "<br>";
        ci.message(mCursorLoc, message);
        showDiffPairStatus(true);
    }

    protected void showDiffPairStatus(boolean show) {
        if (show) {
            OrbitIO.getApp().getWorkspace().setStatus(mOptDescription);
        } else {
            OrbitIO.getApp().getWorkspace().setStatus("");
        }
    }

    /**
     * Refers to the same array as DiffPairFinder's catalog. optIdx is a position in it.
     */
    protected static String optAlgos[] = DiffPairFinder.CostFunctionCatalog;
    protected int optIdx = 0;
    protected String mOptDescription = "";
    protected String mOptAlgorithm = "";
    protected java.util.HashSet<KeyStroke> mMappedKeyStrokes = new HashSet<KeyStroke>();

    public void setOptAlgorithm(String algorithm) {
        mOptAlgorithm = algorithm;
        updateOptIdx();
        // The description shown in the popup and the status bar is the display name of the cost
        // function for this key, not the key itself.
        mOptDescription = DiffPairFinder.costToFunction(mOptAlgorithm).getName();
        mOptionPanel.setOptAlgorithm(mOptAlgorithm);
    }

    public void setCostDirection(int costDir) {
        mCostDir = costDir;
        mOptionPanel.setCostDirection(mCostDir);
    }

    /**
     * Linear search for the algorithm key in the catalog. If the key is not found, optIdx keeps
     * its previous value.
     */
    protected void updateOptIdx() {
        for (int i = 0; i < optAlgos.length; i++) {
            if (optAlgos[i].equals(mOptAlgorithm)) {
                optIdx = i;
                break;
            }
        }
    }

    public String getOptAlgorithm() {
        return mOptAlgorithm;
    }

    protected ACanvasInfo ci = new ACanvasInfo();
    /**
     * Bound to a key in glob(). It advances to the next catalog entry, wrapping around: with three
     * entries, index 2 goes to 0. It then recomputes the selection at the current cursor so the
     * change is visible at once.
     */
    protected Action diff = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            optIdx = (optIdx + 1) % optAlgos.length;
            setOptAlgorithm(optAlgos[optIdx]);

            showMessage();

            findBest(mCursorLoc);
            mGlobOverlay.repaint();
        }
    };

    protected int mCostDir = 0;

    /**
     * Weights applied to the horizontal distance and passed to DiffPairFinder.find; mCostDir
     * indexes this array. A value of 2 counts x distance double, and 0 ignores it.
     */
    protected static final double mXSquishCost[] =
            new double[]{1., 2., 4., 8., 16., 0.5, 0.25, 0.1, 0.};
    /**
     * Cycles mCostDir through 0 to 8 and wraps back to 0. It does not call findBest, so the new
     * weight is used by the next recomputation, which moveTo triggers only when the cursor reaches
     * a different point.
     */
    protected Action changeCost = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            mCostDir = (mCostDir + 1) % mXSquishCost.length;
            setCostDirection(mCostDir);

            ALog.logInfo("Changing cost to " + mCostDir);
            mGlobOverlay.repaint();
        }
    };

    /**
     * Must run after candidates and the helper are set. It registers and binds the four keyboard
     * actions on the current canvas, rebuilds the shared context-menu list (commit, cancel, then
     * the helper's extras), installs this object as the view's mode and replaces any earlier
     * overlay with a new one.
     */
    public void glob() {
        mWorking = true;

        DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();
        DesignCanvas2D d2d = v2.getCanvas();
        d2d.getActionMap().put("Globber Mode Action Commit",
                                new CommitGlobAction(this));
        d2d.bindKey("Globber Mode Action Commit", true);

        d2d.getActionMap().put("Globber Mode Action Cancel",
                                new CancelGlobAction(this));
        d2d.bindKey("Globber Mode Action Cancel", true);

        d2d.getActionMap().put("Globber Mode Action Diff", diff);
        d2d.bindKey("Globber Mode Action Diff", true);

        d2d.getActionMap().put("Globber Mode Action Squish", changeCost);
        d2d.bindKey("Globber Mode Action Squish", true);

        mMenuItems.clear();
        Action endGlobber = d2d.getActionMap().get("Globber Mode Action Commit");
        if (endGlobber != null) {
            mMenuItems.add(endGlobber);
        }
        Action cancelGlobber = d2d.getActionMap().get("Globber Mode Action Cancel");
        if (cancelGlobber != null) {
            mMenuItems.add(cancelGlobber);
        }

        if (mGlobberHelper != null) {
            mGlobberHelper.registerMenuItem(this, mMenuItems);
        }

        mView = (DesignView2D) OrbitIO.getCurView();
        mView.setMode(this);
        ci.show(mView);

        if (mGlobOverlay != null) {
            mView.removeOverlay(mGlobOverlay);
        }
        mGlobOverlay = new GlobOverlay();
        mView.addOverlay(mGlobOverlay);

        mGlobOverlay.requestFocus();
        mGlobOverlay.repaint();
    }

    public void installMode(DesignView2D view) {
        super.installMode(view);
    }

    /**
     * While stopGlobbing is running, the stopping flag skips the nested stop. Otherwise, leaving
     * the mode by other means counts as a cancel with uninstallingMode true, so the helper still
     * gets its callback.
     */
    public void uninstallMode() {
        if (!stopping) {
            stopGlobbing(this, false, true, mOptAlgorithm, mCursorLoc);
        }
        super.uninstallMode();
        ci.hide();
        showDiffPairStatus(false);
        leaveMode();
    }

    /**
     * Commits through the script path rather than calling stopGlobbing directly. The overlay check
     * makes it do nothing once leaveMode has cleared mGlobOverlay.
     */
    public class CommitGlobAction extends AbstractAction {
        Globber g;

        public CommitGlobAction(Globber g) {
            super("Commit Glob");
            this.g = g;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mGlobOverlay != null) {
                Globber.stopGlobbingExec(true, false, mCursorLoc);
            }
        }
    }

    /**
     * Same routing as the commit action, but with accept false.
     */
    public class CancelGlobAction extends AbstractAction {
        Globber g;

        public CancelGlobAction(Globber g) {
            super("Cancel Globbing");
            this.g = g;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (mGlobOverlay != null) {
                Globber.stopGlobbingExec(false, false, mCursorLoc);
            }
        }
    }

    /**
     * Caller-supplied policy: extra context-menu actions, the port filter used on every candidate,
     * and the callback made once when globbing ends.
     */
    public static interface GlobberHelper {
        public abstract void registerMenuItem(Globber g,
                                              LinkedList<Action> menuItems);

        public abstract boolean portOk(HierPort hp);

        public abstract void onGlobbingDone(Globber g, boolean accept,
                                            boolean uninstallingMode);
    }

    /**
     * True only while stopGlobbing runs, so a mode uninstall during the helper callback does not
     * start a second stop.
     */
    static boolean stopping = false;

    /**
     * Sets the final algorithm and moves to the final point first, so mBest matches what is
     * committed. Then it tears the mode down and calls the helper. leaveMode does not clear mBest,
     * so the helper can still read getResults().
     */
    public static void stopGlobbing(Globber g, boolean accept, boolean uninstallingMode,
                             String optAlgorithm, APoint2D pt) {
        g.setOptAlgorithm(optAlgorithm);
        g.moveTo(pt);
        stopping = true;
        g.leaveMode();
        g.mGlobberHelper.onGlobbingDone(g, accept, uninstallingMode);
        stopping = false;
    }

    public static boolean startGlobberExec(int num, int numDiffPairs,
                                         String msg, String beginningOptAlgo,
                                         boolean allowButton1ToCommmit,
                                         String colorString) {
        // Clears any earlier script variable before creating the new instance. A null from create
        // means an instance is already in use.
        Cp.exec("unset(\"_globber\");", new Object[] {});
        Object obj = Cp.exec("_globber = Globber.create();", new Object[]{});
        if (obj == null) {
            // We're probably already running.
            return false;
        }
        Cp.exec("_globber.setNumToFind(" + num + ");", new Object[]{});
        Cp.exec("_globber.setNumDiffPairs(" + numDiffPairs + ");", new Object[]{});
        // The message and algorithm are placed inside script string quotes. The colour string is
        // inserted as-is, so it must itself be a valid script expression.
        Cp.exec("_globber.setMessage(\"" + msg + "\");", new Object[]{});
        Cp.exec("_globber.setBeginningOptAlgo(\"" + beginningOptAlgo + "\");", new Object[]{});
        Cp.exec("_globber.allowButton1ToCommmit(" + allowButton1ToCommmit  + ");", new Object[]{});
        Cp.exec("_globber.setColor(" + colorString + ");", new Object[]{});

        return true;
    }

    /**
     * Direct Java equivalent of startGlobberExec. It returns null instead of false when an
     * instance is already in use.
     */
    public static Globber startGlobber(int num, int numDiffPairs, String msg,
                                     String beginningOptAlgo,
                                     boolean allowButton1ToCommmit,
                                     AColor color) {
        Globber globber = create();
        if (globber == null) {
            return null;
        }

        globber.setNumToFind(num);
        globber.setNumDiffPairs(numDiffPairs);
        globber.setMessage(msg);
        globber.setBeginningOptAlgo(beginningOptAlgo);
        globber.allowButton1ToCommmit(allowButton1ToCommmit);
        globber.setColor(color);
        globber.showDiffPairStatus(true);

        return globber;
    }

    /**
     * Formats a script call to the five-argument overload below. The point's coordinates go
     * through %d, so getX and getY must yield integral values. It does nothing when no instance is
     * active.
     */
    public static void stopGlobbingExec(boolean accept, boolean uninstallingMode, APoint2D worldPoint) {
        if (mGlobber != null) {
            Cp.exec("com.velvevik.orbit.ui.Globber.stopGlobbing(%s, %s, \"%s\", %dL, %dL);",
                new Object[] { Boolean.toString(accept), 
                	    Boolean.toString(uninstallingMode), 
                	    mGlobber.mOptAlgorithm, 
                	    worldPoint.getX(), 
                	    worldPoint.getY()});
        }
    }
    
    public static void stopGlobbing(boolean accept, boolean uninstallingMode, 
    		          String optAlgorithm, long x, long y) {
        if (mGlobber == null) {
            ALog.logWarn("Globber is not active. Cannot stop globber.");
            return;
        }
        stopGlobbing(mGlobber, accept, uninstallingMode, optAlgorithm, new APoint2D(x, y));
    }

    /**
     * Besides removing the overlay and key bindings, it clears inUse and mGlobber so a later
     * create() can succeed. The static last solution and mBest are kept.
     */
    protected void leaveMode() {
        if (mView != null) {
            mView.removeOverlay(mGlobOverlay);
        }
        DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();
        if (v2 != null) {
            DesignCanvas2D d2d = v2.getCanvas();

            d2d.getActionMap().remove("commitGlob");
            d2d.unbindKeyGlobal("E");

            d2d.getActionMap().remove("cancelGlob");
            d2d.unbindKeyGlobal("ESCAPE");


            d2d.getActionMap().remove("diff");
            d2d.unbindKeyGlobal("O");

            d2d.getActionMap().remove("squish");
            d2d.unbindKeyGlobal("S");
        }

        mGlobOverlay = null;
        inUse = false;
        mGlobber = null;
    }

    /**
     * Orders ports by distance from p, using the locations cached in setCandidates. Both ports
     * must be in the map.
     */
    public class DistanceSorter implements Comparator<HierPort> {
        APoint2D p;
        Map<HierPort, APoint2D> toWorldLoc;

        public DistanceSorter(APoint2D p, Map<HierPort, APoint2D> toWorldLoc) {
            this.p = p;
            this.toWorldLoc = toWorldLoc;
        }

        @Override
        public int compare(HierPort hp0, HierPort hp1) {
            // With this constant false, only the plain distance branch runs. The weighted branch
            // would score dx 10, dy 3 at weight 2 as 23.
            final boolean enableSquish = false;
            if (enableSquish) {
                long xDist = Math.abs(p.xDistance(toWorldLoc.get(hp0)));
                long yDist = Math.abs(p.yDistance(toWorldLoc.get(hp0)));
                long dist0 = (long) (xDist * mXSquishCost[mCostDir]) + yDist;
                xDist = Math.abs(p.xDistance(toWorldLoc.get(hp1)));
                yDist = Math.abs(p.yDistance(toWorldLoc.get(hp1)));
                long dist1 = (long) (xDist * mXSquishCost[mCostDir]) + yDist;
                return Long.compare(dist0, dist1);
            } else {
                return Long.compare(toWorldLoc.get(hp0).distance(p),
                        toWorldLoc.get(hp1).distance(p));
            }
        }
    }

    public Set<HierPinT> getResults() {
        return mBest;
    }

    public void setPortFilter(GlobberHelper portFilter) {
        mGlobberHelper = portFilter;
        updateFilteredCandidates();
    }

    public static LinkedList<Action> getMenuItems() {
        return mMenuItems;
    }

    /**
     * Transparent layer over the canvas that draws the current selection.
     */
    public class GlobOverlay extends JComponent {
        public GlobOverlay() {
            setOpaque(false);
            setBackground(new Color(0, 0, 0, 0));
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // mDrawing prevents a nested paint from re-entering while one is in progress.
            if (mDrawing) {
                return;
            }
            mDrawing = true;
            Graphics2D g = (Graphics2D) graphics;

            DesignCanvas2D.prepareGraphics(g);

            // Collects the chosen pins into one hull, which is painted with the configured colour
            // in screen space through the canvas transform.
            HierPinHull hph = new HierPinHull();
            for (HierPinT hp : mBest) {
                hph.add(hp);
            }

            g.setColor(mColor);
            DesignView2D v2 = mView;
            DesignCanvas2D.XForm xform = v2.getCanvas().getXForm();
            DefaultViewDrawer.paintGeom(g, hph.getGeom(new AffineTransform()),
                                        xform, true, true);

            // Pair lines need a solution from at least one findBest run and are not drawn when the
            // algorithm key is "x".
            if (mLastDiffPairSolution != null && !mOptAlgorithm.equals("x")) {
                drawDiffPairs(g);
            }
            mDrawing = false;
        }

        /**
         * Draws a thick green round-capped line between the two pins of each pair, converting
         * world locations to screen points.
         */
        protected void drawDiffPairs(Graphics2D g) {
            BasicStroke stroke = new BasicStroke(10f, BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND);
            g.setStroke(stroke);
            g.setColor(Color.green);
            for (CandidatePairs cp : mLastDiffPairSolution.first) {
                APoint2D pp = cp.first.loc;
                APoint2D pn = cp.second.loc;
                Point p1 = mView.getCanvas().getXForm().getScreenPt(pp);
                Point p2 = mView.getCanvas().getXForm().getScreenPt(pn);
                Line2D line = new Line2D.Float(p1, p2);
                g.draw(line);

            }

        }
    }

    /**
     * Recomputes only when the point differs from the last one seen, so repeated events at the
     * same spot are cheap. mLastPoint takes a copy of the coordinates rather than sharing
     * mCursorLoc.
     */
    protected void moveTo(APoint2D pt) {
        mCursorLoc = pt;
        if (!mLastPoint.equals(mCursorLoc)) {
            mLastLocation = mCursorLoc;
            findBest(mCursorLoc);
            if (mGlobOverlay != null) {
                mGlobOverlay.repaint();
            }
        }
        mLastPoint.setLoc(mCursorLoc.getX(), mCursorLoc.getY());
        ci.hide();
    }

    @Override
    public void mouseMoved(DesignView2D.MouseAction e) {
        // Mouse events are in screen pixels; the search works in world coordinates.
        APoint2D worldPoint = mView.getCanvas().getXForm().getWorldPt(e.getPoint());

        moveTo(worldPoint);
    }

    public void mouseClicked(DesignView2D.MouseAction e) {
        // A single left click commits only when allowButton1ToCommmit(true) was set; every other
        // click falls through to the base mode.
        if (mButton1Commits &&
            e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
            stopGlobbingExec(true, false, mCursorLoc);
        } else {
            super.mouseClicked(e);
        }
    }

    /**
     * Two passes. The first chooses from all filtered candidates; the second is rerun with only
     * the pins the first chose. The result is stored in the shared static solution and flattened
     * into mBest.
     */
    protected void findBest(APoint2D worldPoint) {
        // Wrap each candidate port's pin as an AbstractPin.
        ArrayList<AbstractPin> apins = new ArrayList<AbstractPin>(mFilteredCandidates.size());
        for (HierPort hp : mFilteredCandidates) {
            HierPin hierPin = new HierPin(hp.first, hp.getPin());
            AbstractPin ap = new AbstractPin(hierPin);
            apins.add(ap);
        }

        {
            // Sort by string order so the input order is deterministic.
            Collections.sort(apins, AbstractPin.CompareString);
        }

        DiffPairFinder.DistCostFunction costFunction = DiffPairFinder.costToFunction(mOptAlgorithm);
        {
            // Pins not used by pairs become singles: finding 10 with 3 pairs leaves 4 singles.
            int numSingles = mNumToFind - 2 * mNumDiffPairs;
            mLastDiffPairSolution = DiffPairFinder.find(worldPoint, apins, mNumDiffPairs, numSingles, mXSquishCost[mCostDir], costFunction, null);
        }

        {
            // Run the find again on the pins chosen by the first pass.
            ArrayList<AbstractPin> bpins = new ArrayList<AbstractPin>(mFilteredCandidates.size());
            for (CandidatePairs cp : mLastDiffPairSolution.first) {
                bpins.add(cp.first);
                bpins.add(cp.second);
            }
            for (AbstractPin ap : mLastDiffPairSolution.second) {
                bpins.add(ap);
            }

            int numSingles = mNumToFind - 2 * mNumDiffPairs;
            mLastDiffPairSolution = DiffPairFinder.find(worldPoint, bpins, mNumDiffPairs, numSingles,
                    mXSquishCost[mCostDir], costFunction, null);
        }

        // mBest is a set of hierarchy/pin pairs, so it is rebuilt from scratch on each search.
        mBest.clear();

        for (CandidatePairs cp : mLastDiffPairSolution.first) {
            mBest.add(new HierPinT(cp.first.pin.first, cp.first.pin.second));
            mBest.add(new HierPinT(cp.second.pin.first, cp.second.pin.second));
        }

        for (AbstractPin ap : mLastDiffPairSolution.second) {
            mBest.add(new HierPinT(ap.pin.first, ap.pin.second));
        }
    }

    /**
     * Builds candidates from every port of every pin on descendants of the given path that share
     * its substrate. It then starts the mode with left-click commit, a filter for unused nets and
     * a half-transparent red highlight.
     */
    static public void testMe(String path, int num) {
        DevicePath devicePath = DevicePath.fromString(OrbitIO.getCurDb(), path);
        if (devicePath == null) {
            ALog.logWarn(path + " Is not a valid path");
            return;
        }
        HashSet<HierPort> candidates = new HashSet<HierPort>();
        for (DevicePath dp : devicePath.getDescendants()) {
            DeviceTemplate dt = dp.getDeviceTemplate();
            if (dt.getSubstrate() != devicePath.getSubstrate()) {
                // Only devices on the same substrate are candidates.
                continue;
            }

            for (PinTemplate pinTemplate : dt.getPins()) {
                for (PortTemplate pt : pinTemplate.getPortTemplates()) {
                    HierPort hp = new HierPort(dp, pt);
                    candidates.add(hp);
                }
            }
        }

        Globber g = create();
        if (g == null) {
            ALog.logError("Globber already running");
            return;
        }
        g.allowButton1ToCommmit(true);
        g.setNumToFind(num);

        // Accepts only ports whose pin's net is unused. It adds one demo key action to the menu,
        // and on commit it selects the result.
        class AnyUnused implements GlobberHelper {
            public void registerMenuItem(Globber g,
                                         LinkedList<Action> menuItems) {
                final DesignView2D v2 = (DesignView2D) OrbitIO.getCurView();

                class newAction extends AbstractAction {
                    public newAction() {
                        putValue(Action.NAME, "New Action");
                    }

                    public void actionPerformed(ActionEvent e) {
                        ALog.logInfo("New menu item added");
                    }
                }

                v2.getCanvas().getActionMap().put("Globber Mode Action New",
                            new newAction());
                v2.getCanvas().bindKey("Globber Mode Action New", true);

                Action newGlobber = v2.getCanvas().getActionMap().get("Globber Mode Action New");
                if (newGlobber != null) {
                    mMenuItems.add(newGlobber);
                }

            }

            public boolean portOk(HierPort hp) {
                if (hp.getPinTemplate().getNet().isUnused()) {
                    return true;
                }
                return false;
            }

            public void onGlobbingDone(Globber g, boolean accept, boolean uninstallingMode) {
                if (accept) {
                    Globber.globberDone(g);
                }
            }

        }

	    // The filter is set before the candidates, so setCandidates can call portOk.
	    g.setPortFilter(new AnyUnused());
	    g.setCandidates(candidates);
        g.setColor(new Color(255, 0, 0, 128));
	    g.glob();
    }

    /**
     * Replaces the design's current selection with the globbed pins.
     */
    public static void globberDone(Globber g) {
        // Select the globbed pins.

        OrbitIO.getApp().refreshCurrentView(false);

        Set<HierPinT> results = g.getResults();
        Design design  = Design.getDesign(OrbitIO.getCurDb());
        Selection s = design.getCurSelection();
        s.clear();
        for (HierPinT hp : results) {
            s.add(hp.first, hp.second);
        }
    }

    public String getName() {
        return MODE_NAME;
    }

    public Cursor getCursor() {
        return null;
    }

    @Override
    protected void loadContextMenu(ContextMenu menu, Point loc) {
        for (Action menuItem : getMenuItems()) {
            JMenuItem item = ObjectActionRegistry.getJMenuItem(menuItem);
            menu.add(item);
            UIUtil.setUniqueMnemonic(menu, item);
        }
        menu.add(new JSeparator());
        super.loadContextMenu(menu, loc);
    }

    /**
     * Option panel. The algorithm box holds catalog keys but shows their display names; the cost
     * box holds indices into mXSquishCost but shows the weights.
     */
    protected class OptionWorkspace extends JPanel {
        JComboBox<String> mCbAlg = new JComboBox<String>();
        JComboBox<Integer> mCbCostDir;

        public OptionWorkspace() {
            for (String opt : DiffPairFinder.CostFunctionCatalog) {
                mCbAlg.addItem(opt);
            }
            mCbAlg.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    setText(DiffPairFinder.costToFunction((String) value).getName());
                    return this;
                }
            });
            mCbAlg.addActionListener(e -> {
                String alg = (String) mCbAlg.getSelectedItem();
                setOptAlgorithm(alg);
            });

            mCbCostDir = new JComboBox<Integer>();
            for (int i = 0; i < mXSquishCost.length; i++) {
                mCbCostDir.addItem(i);
            }
            mCbCostDir.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList<?> list, Object value,
                        int index, boolean isSelected, boolean cellHasFocus) {
                    setText("" + mXSquishCost[(Integer) value]);
                    return this;
                }
            });
            mCbCostDir.addActionListener(e -> {
                Integer idx = (Integer) mCbCostDir.getSelectedItem();
                setCostDirection(idx);
            });

            GridBagManager l = new GridBagManager(this);
            l.add("Algorithm:", l.LEFT);
            l.add(mCbAlg, l.LEFT); l.newline();
            l.add("Cost Direction:");
            l.add(mCbCostDir, l.LEFT);
            l.addFillX();
        }

        public void setCostDirection(int costDir) {
            // The int is boxed to an Integer equal to one of the items 0 to 8.
            mCbCostDir.setSelectedItem(costDir);
        }

        public void setOptAlgorithm(String optAlgorithm) {
            mCbAlg.setSelectedItem(optAlgorithm);
        }
    }

    protected OptionWorkspace mOptionPanel = new OptionWorkspace();

    @Override
    public JPanel getOptionPanel() {
        return mOptionPanel;
    }

    protected GlobOverlay mGlobOverlay;


    /**
     * mCursorLoc shares the last point passed to moveTo. mLastPoint is a copy used for change
     * detection. mLastLocation is returned by getLastPoint.
     */
    protected APoint2D mCursorLoc = new APoint2D();
    protected APoint2D mLastPoint = new APoint2D();
    protected APoint2D mLastLocation = new APoint2D();
    protected GlobberHelper mGlobberHelper = null;
    /**
     * Total pins to choose, counting each pair as two; mNumDiffPairs is how many of them form
     * pairs.
     */
    protected int mNumToFind = 0;
    protected int mNumDiffPairs = 0;
    protected boolean mDrawing = false;
    protected boolean mWorking = true;

    protected boolean mButton1Commits = false;
    String mMessage = "";
    protected Color mColor = Color.cyan;
    protected Set<HierPinT> mBest = new HashSet<HierPinT>();

    protected LinkedList<HierPort> mCandidates = new LinkedList<HierPort>();
    protected LinkedList<HierPort> mFilteredCandidates = new LinkedList<HierPort>();

    /**
     * Static, so every instance shares it. create() clears it, findBest replaces it, and it stays
     * readable after the mode ends.
     */
    protected static APair<LinkedList<CandidatePairs>, LinkedList<AbstractPin>>  mLastDiffPairSolution = null;
    protected HashMap<HierPort, APoint2D> mToWorldLoc = new HashMap<HierPort, APoint2D>();
    protected static LinkedList<Action> mMenuItems = new LinkedList<Action>();
    /**
     * Single-instance guard: create sets it and leaveMode clears it.
     */
    protected static boolean inUse = false;
}
