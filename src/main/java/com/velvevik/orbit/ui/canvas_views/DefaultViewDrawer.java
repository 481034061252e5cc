/*
 * Paints a design document onto a DesignCanvas2D, in a fixed painter's order: devices, top-level
 * interface floorplan hulls, connections, the dashed design bounds, and then differential-pair
 * markers. draw() builds a fresh DrawContext each pass, so the canvas graphics, transform,
 * colorizer and selection are read once per pass. The context also caches layer visibility, pad
 * layer order, pad spatial indexes and minimum-size results for the rest of that pass. The whole
 * pass runs inside one db transaction with change-monitor warnings silenced. Devices are painted
 * by DeviceDrawer objects from getDeviceDrawer, and Factory creates the drawer for a canvas.
 */
package com.velvevik.orbit.ui.canvas_views;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Text;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ABezierCurve;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.Binner;
import com.velvevik.acl.topology.SpatialIndex2D;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIOEnv;
import com.velvevik.orbit.ui.canvas_modes.MovePlaceableItemMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Each drawing stage is a separate protected or public method, so a subclass can replace one stage
 * while draw() keeps the stages in the same order.
 */
public class DefaultViewDrawer implements DesignCanvas2D.ViewDrawer {

    /** Name of the view */
    public static final String NAME = "Default View";

    /** A constant to identify the origin */
    public static final APoint2D ORIGIN = new APoint2D();

    /** A line */
    public static final Shape SYMLINE = new Line2D.Double(0.0, 0.0, 0.0, 0.0);

    /** For adornment drawings that are dashed */
    public static final Stroke DASHED = new BasicStroke(1.0f,
                                                        BasicStroke.CAP_SQUARE,
                                                        BasicStroke.JOIN_BEVEL,
                                                        1.0f,
                                                        new float[]{5.0f},
                                                        0.0f);

    /**
     * The canvas set by the constructor; drawFloorplan and drawConnections find the enclosing
     * DesignView2D from it, and drawDiffPairs reads its colorizer and transform directly instead
     * of the context's copies.
     */
    protected DesignCanvas2D mCanvas;

    public DesignCanvas2D getCanvas() {
        return mCanvas;
    }

    /**
     * When true, drawDevices also paints every Device in the db that is not reached from the
     * design's top-level devices; it starts false, and drawDevices takes that path anyway whenever
     * the design is null.
     */
    protected boolean mDrawNotInHierarchy = false;

    /**
     * A context object hierarchical drawing operations below design level.
     */
    public static class DrawContext {

        /**
         * Null when the canvas has no db; draw() then skips every stage.
         */
        Db db;
        DesignCanvas2D canvas;
        /**
         * Null when there is no db; drawDevices and drawDesign check this before using it.
         */
        Design design;
        Graphics2D gMain;
        Graphics2D gSelected;
        DesignCanvas2D.XForm screenTransform;
        /**
         * The world-space area being repainted; drawDevices queries the design's spatial index
         * with it so only intersecting top-level devices are drawn.
         */
        ARect worldDrawBounds;
        ViewColorizer colorizer;
        Selection selected;
        /**
         * Memo for isSmallerThanMinDrawSize(LayerShape), keyed by shape, holding whether the shape
         * is below the minimum draw size.
         */
        HashMap<LayerShape,Boolean> layerShapesFilter ;
        /**
         * These caches fill lazily and live only as long as this context, so visibility or pad
         * changes are seen on the next draw() pass.
         */
        Map<Substrate, Boolean> substrateVisibility = new HashMap<> ();
        Map<Layer, Boolean> layerVisibility = new HashMap<> ();
        Map<PadTemplate, List<Layer>> padDrawOrder = new HashMap<> ();
        Map<PadTemplate, Map<Layer, Binner<LayerShape>>> padLayerIndex = new HashMap<> ();
        /**
         * Free-form property bag that collaborators use to share per-pass values through put/get.
         */
        protected HashMap<Object, Object> mProps = new HashMap<>();
        /**
         * The colorizer's minimum on-screen size converted to world units once per pass; zero
         * turns size filtering off.
         */
        protected final long mWorldMinDrawSize;

        public DrawContext (DesignCanvas2D canvas) {
            this.canvas = canvas;
            db = canvas == null ? null : canvas.getDb();
            // Design lookup needs a db, so it stays null whenever db is null.
            design = db == null ? null : Design.getDesign (db);
            gMain = canvas.getGraphicsMain();
            gSelected = canvas.getGraphicsSelected();
            screenTransform = canvas.getXForm();
            colorizer = canvas.getColorizer();
            selected = canvas.getSelected();
            worldDrawBounds = canvas.getWorldDrawBounds();
            layerShapesFilter = new HashMap() ;
            // Read once from the application environment, so a theme change applies from the next
            // context onward.
            mInnovusTheme = AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS);

            int screenMinDrawSize = colorizer.getMinDrawSize();
            // For example, a minimum of 3 pixels at a zoom where one pixel spans 50 world units
            // gives 150 world units.
            mWorldMinDrawSize = screenTransform.getWorldLength(screenMinDrawSize);
        }

        /**
         * Later stages that read gMain from this context draw into the replacement graphics.
         */
        public void setGMain(Graphics2D val) {
            gMain = val;
        }

        public Object put(Object key, Object value) {
            // Returns the previous value for the key, or null, as Map.put does.
            return mProps.put(key, value);
        }

        public boolean containsKey(Object key) {
            return mProps.containsKey(key);
        }

        public Object get(Object key) {
            return mProps.get(key);
        }

        /**
         * Returns empty both when the key is missing and when the stored value is not of the
         * requested type, so a key reused with another type reads as absent.
         */
        public <T> Optional<T> get(Object key, Class<T> type) {
            Object val = mProps.get(key);
            if(val != null && type.isInstance(val)) {
                return Optional.of(type.cast(val));
            }
            return Optional.empty();
        }

        /**
         * Get-or-create: the supplier runs only when the typed lookup is empty, and its result is
         * stored, replacing any value of the wrong type; a null result is stored too, so the next
         * call runs the supplier again.
         */
        public<T> T get(Object key, Class<T> type, Supplier<T> supplier) {
            return get(key, type).orElseGet(() -> {
                T val = supplier.get();
                put(key, val);
                return val;
            });
        }

        /**
         * A substrate counts as visible if any one of its layers is visible at the design's
         * top-level path; one with no layers is invisible. The answer is memoized per substrate
         * for the pass.
         */
        public boolean isSubstrateVisible (Substrate s) {
            return substrateVisibility.computeIfAbsent(s, k -> {
                for(Layer l : k.getLayers()) {
                    if(colorizer.isVisible(new DevicePath(design), l)) return true;
                }
                return false;
            });
        }

        /**
         * Memoized per layer for the pass, using the same top-level path as isSubstrateVisible.
         */
        public boolean isLayerVisible (Layer l) {
            return layerVisibility.computeIfAbsent(l, k -> (colorizer.isVisible(new DevicePath (design), l)));
        }

        /**
         * The pad template's visible layers, sorted with Layer.OrderComparator and cached;
         * visibility is taken when first requested, so hidden layers never enter the list.
         */
        public List<Layer> getDrawOrder (PadTemplate pt) {
            return padDrawOrder.computeIfAbsent (pt, k -> pt.getLayers().stream()
                                                .filter(this::isLayerVisible)
                                                .sorted (Layer.OrderComparator)
                                                .collect(Collectors.toList()));
        }

        /** Return the geometry indexing structure for a pad drawn on a particular layer */
        public Binner<LayerShape> getPadIndex (PadTemplate padTmplt, Layer layer) {
            // Two-level cache: pad template, then layer.
            Map<Layer, Binner<LayerShape>> index = padLayerIndex.computeIfAbsent (padTmplt, k -> new HashMap<>());
            // On first use, builds a Binner spanning the pad's bounds on that layer and inserts
            // every shape of the layer by its bounds; later calls in the same pass reuse it.
            return index.computeIfAbsent (layer, k -> {
                Binner<LayerShape> b = new Binner<> ();
                b.setWorld (padTmplt.getBounds (layer));
                for (LayerShape ls : padTmplt.getLayerShapes (layer)) {
                    b.insert (ls, ls.getBounds());
                }
                return b;
            });
        }

        /**
         * Whether the application runs with the Innovus UI theme environment, set by the
         * constructor.
         */
        protected boolean mInnovusTheme=false ;

        /**
         * Checks run in order: a null filter makes every shape count as too small; a zero minimum
         * makes none too small and skips caching; otherwise a cached answer is used, or the
         * geometry is measured and the result cached. The local named drawLayerShape holds the "is
         * smaller" answer.
         */
        protected boolean isSmallerThanMinDrawSize (LayerShape layerShape) {
            if(layerShapesFilter==null)
                return true ;
            if (mWorldMinDrawSize == 0) {
                return false;
            }
            Boolean isSmaller=layerShapesFilter.get(layerShape);
            if(isSmaller!=null)
                return isSmaller;

            boolean drawLayerShape=isSmallerThanMinDrawSize(layerShape.getGeom());

            layerShapesFilter.put(layerShape,drawLayerShape);

            return drawLayerShape;
        }

        /**
         * A path is measured by the larger of its length and width; any other geometry by the
         * larger side of its bounds, with absolute values taken on both sides. For example, bounds
         * 40 by 120 give a diameter of 120.
         */
        protected boolean isSmallerThanMinDrawSize (AGeom geom) {
            long diameter;
            if (geom instanceof APath) {
                APath path = (APath) geom;
                diameter = Math.max(path.getLength(), path.getWidth());
            } else {
                ARect geomBounds = geom.getBounds();
                long absHeight = Math.abs(geomBounds.height());
                long absWidth  = Math.abs(geomBounds.width());
                diameter = Math.max(absHeight, absWidth);
            }
            return isSmallerThanMinDrawSize(diameter);
        }

        /**
         * Strictly less: with a 150-unit minimum, a 150-unit shape is not too small, but a
         * 149-unit one is.
         */
        protected boolean isSmallerThanMinDrawSize (long diameter) {
            if (mWorldMinDrawSize == 0) {
                return false;
            }
            return diameter < mWorldMinDrawSize;
        }
    }

    public DefaultViewDrawer(DesignCanvas2D canvas) {
        // The factory only calls this with a non-null canvas.
        mCanvas = canvas;
    }

    /**
     * Return a name of this view.
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Nothing to set up, because all drawing state is taken from the canvas at each draw().
     */
    @Override
    public void installDrawer (DesignCanvas2D canvas) {
    }

    /**
     * Nothing to release, for the same reason as installDrawer.
     */
    @Override
    public void uninstallDrawer () {
    }

    /** Draw design into the specified graphics, using the specified transformer.
     */
    @Override
    public void draw() {

        // Get the drawing context for the current document
        DrawContext context = new DrawContext (mCanvas);
        // Null when the canvas has no document, and then the whole pass is skipped.
        Db db = context.db;

        // Nothing to draw if we do not have a document
        if (db != null) {
            // Open a db transaction
            DbHistory history = db.getHistory ();
            // The transaction and the warning silencer are closed by try-with-resources in reverse
            // order, even when a stage throws.
            try (DbHistory.DbTransaction transaction =
                             history.newDbTransaction ("[Auto] Canvas Drawer")) {
                try (OrbitApp.ChangeWarningSilencer cm = OrbitApp.suppressDbChangeMonitorWarnings ()) {


                    // Draw the devices
                    drawDevices (context);

                    // Draw interfaces
                    drawInterfaces(context);

                    // Draw connections
                    drawConnections(context);

                    // Draw design bounds
                    drawDesign(context);

                    // Drawn last, so the pair markers end up on top of everything painted to gMain
                    // before them.
                    drawDiffPairs(context);
                }
            }
        }
    }

    /**
     * Paints one device path. The canvas calls setGraphics to choose the target; draw paints the
     * whole device, and the pin, wire and text methods paint single items, with a flag for virtual
     * items.
     */
    public static interface DeviceDrawer {

        public void setGraphics (Graphics2D val);

        public void draw (boolean topLevelIsCellView);

        public void drawPin (PinInstance pin, boolean isVirtual);

        public void drawWire (Wire wire, boolean isVirtual);

        public void drawText (Text text, boolean isVirtual);
    }


    /**
     * Same as the three-argument form, with no shared DrawContext.
     */
    public DeviceDrawer getDeviceDrawer (DevicePath devicePath, AffineTransform parentTransform) {
        return getDeviceDrawer(devicePath, parentTransform, null);
    }

    /**
     * Builds a new DefaultDeviceDrawer on every call; an override that returns null makes
     * drawDevice skip that device.
     */
    public DeviceDrawer getDeviceDrawer (DevicePath devicePath, AffineTransform parentTransform, DrawContext ctx) {
        return new DefaultDeviceDrawer (this, mCanvas, devicePath, parentTransform, ctx);
    }

    /**
     * Dashed outline of the canvas world bounds, drawn only when the colorizer shows design bounds
     * and both the design and the bounds exist.
     */
    protected void drawDesign (DrawContext context) {

        // Draw the design bounds and origin if the canvas is visible
        if (!(context.colorizer.getShowDesignBounds())) {
            return;
        }

        // If there is no design there is nothing to do
        if (context.design == null) {
            return;
        }

        // Calculate the transformed bounding box
        AGeom geom = context.canvas.getWorldBounds();
        if (geom == null) {
            return;
        }

        // Draw the design boundary
        APatternColor pcolor = context.colorizer.getOriginColor(null);
        // A null pattern colour sets a null colour on the graphics.
        context.gMain.setColor((pcolor == null) ? null : pcolor.getColor());
        Stroke oldStroke = context.gMain.getStroke();
        context.gMain.setStroke(DASHED);
        paintGeom(context.gMain, geom, context.screenTransform, true, false);
        // Restoring the saved stroke keeps the dashed stroke out of later stages that share gMain,
        // and setPaintMode leaves the graphics in normal overwrite mode.
        context.gMain.setStroke(oldStroke);
        context.gMain.setPaintMode();

    }

    /**
     * Order is template type first, then larger template bounds area first, then name. For
     * example, areas 400 and 100 of the same type put the 400 device first, so the smaller device
     * paints over it.
     */
    public static void sortDrawDevices (List<Device> devices) {
        devices.sort((d1, d2) -> {

            int c = DeviceTemplate.CompareType.compare (d1.getTemplate(), d2.getTemplate());
            if (c != 0) return c;

            // TODO: Polygon HULL area instead?
            double r1 = d1.getTemplate().getBounds(true).getArea();
            double r2 = d2.getTemplate().getBounds(true).getArea();
            // Arguments are swapped (r2 before r1) to sort by descending area.
            c = Double.compare (r2, r1);
            if (c != 0) return c;

            return d1.getName().compareTo (d2.getName());
        });
    }

    /**
     * addHierarchy adds the device and, recursively, all its descendants; it always returns true.
     */
    protected static class DeviceSet extends HashSet<Device> {
        public boolean addHierarchy (Device d) {
            add (d);
            for (Device child : d.getChildren()) {
                addHierarchy (child);
            }
            return true;
        }
    }

    /**
     * Draws the design's top-level devices that intersect the draw bounds; in not-in-hierarchy
     * mode it then draws every other Device in the db.
     */
    protected void drawDevices (DrawContext context) {

        // Get the drawing context for the top level design
        // Nothing to do if there is no design

        boolean drawNotInHierarchy = mDrawNotInHierarchy || (context.design == null);
        DeviceSet inHierarchy = new DeviceSet ();

        if (context.design == null) {
            drawNotInHierarchy = true;
        } else {
            // Transform used to orient the symbol
            AffineTransform designXform = new AffineTransform();

            // Only top-level children of the design are queried; each one's drawer paints its own
            // subtree.
            SpatialIndex2D<Device> childIndex = context.design.getChildSpatialIndex ();
            // sort the entries of the list.
            List<Device> devices = childIndex.intersects (context.worldDrawBounds).stream().collect(Collectors.toList());
            // Sorting fixes the paint order, so overlapping devices stack the same way on every
            // repaint.
            sortDrawDevices (devices);
            for (Device d : devices) {
                drawDevice(d, designXform, context);
                // The hierarchy set is only needed by the second pass, so it is built only in that
                // mode.
                if (drawNotInHierarchy) {
                    inHierarchy.addHierarchy (d);
                }
            }
        }

        if (drawNotInHierarchy) {
            // Tracks subtrees already drawn as stray devices, so a stray parent's descendants are
            // not drawn a second time on their own.
            DeviceSet drawnNotInHierarchy = new DeviceSet ();
            boolean warningDisplayed = false;
            for (Device d : context.db.getObjects (Device.class)) {
                if (!inHierarchy.contains (d) && !drawnNotInHierarchy.contains (d)) {
                    if (!warningDisplayed) {
                        // Logged at most once per draw pass, however many stray devices there are.
                        ALog.logWarn ("Drawing devices not in the design hierarchy.");
                        warningDisplayed = true;
                    }
                    // Stray devices get a null parent transform.
                    drawDevice (d, null, context);
                    drawnNotInHierarchy.addHierarchy (d);
                }
            }
        }
    }


    /**
     * Catching Throwable means one device that fails is logged by key and the remaining devices
     * and stages still draw.
     */
    protected void drawDevice (Device d, AffineTransform designXform, DrawContext ctx) {
        try {
            DeviceDrawer drawer = getDeviceDrawer (new DevicePath (d), designXform, ctx);
            if (drawer != null) {
                drawer.draw(false);
            }
        } catch (Throwable t) {
            ALog.logError (t, "Failed to draw device '%s'.", d.getKeyStr());
        }
    }

    /** Draw interfaces */
    protected void drawInterfaces(DrawContext context) {
        // Only root interfaces start here, because drawInterface recurses into children itself.
        for (Interface intf : context.db.getObjects(Interface.class)) {
            // Draw top level interfaces only
            if (intf.getParent() == null) {
                drawInterface(context, intf);
            }
        }
    }

    /**
     * 3-pixel round stroke for the outline of highlighted hulls.
     */
    final BasicStroke highlightStroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Draws one floorplan hull for one device path. It returns early when the floorplan is being
     * moved by the view and this is not the cursor draw. It also returns when nothing is
     * highlighted and interfaces are hidden, or when there is no hull.
     */
    public void drawFloorplan (DrawContext context, Floorplan fp, DevicePath devPath, AffineTransform xForm, boolean includeNonIoPins, boolean cursorDraw) {

        // See if we are MovePlaceableItemMode and we are not drawing draw dynamic rendering.  If we are then we dont want to draw normal fill.
        DesignView2D v = UIUtil.getAncestorOfType (mCanvas, DesignView2D.class);
        // The set the move mode draws dynamically.
        Selection.SelSet beingMoved = v.getBeingMoved().getDynamicDrawingSet();

        Interface intf = fp.getMyInterface();
        //A backup method to check if the floor plan should not be drawn. If dynamic drawing set is not null and not being used, don't draw it normal way. Return from the routine.
        if(!cursorDraw && beingMoved!=null && beingMoved.contains(devPath, fp)) return;

        // Highlighting on the interface or on the floorplan forces drawing even when the colorizer
        // hides interfaces.
        if (!(intf.getIsHighlighted() || fp.getIsHighlighted()) && !context.colorizer.getShowInterfaces())
            return;

        // A copy of gMain, so stroke and colour changes here do not leak into later stages.
        Graphics2D g = (Graphics2D) context.gMain.create();
        AGeom hull = fp.getHull(devPath, includeNonIoPins);
        Stroke defaultStroke = g.getStroke ();
        if (hull == null) {
            return;
        }

        // Optional extra world transform, applied before the world-to-screen transform.
        if (xForm != null)
            hull = hull.transform(xForm);

        hull = hull.transform (context.screenTransform.getWorldToScreenTransform());
        // Plain hulls use the interface hull colour, as a 4-pixel dashed outline (10 on, 2 off) in
        // the classic theme and as a fill otherwise.
        if (!(intf.getIsHighlighted() || fp.getIsHighlighted())) {
            g.setColor(intf.getHullColor());
            if (mCanvas.getColorizer().getUseClassicTheme()) {
                BasicStroke dashed = new BasicStroke(4.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{10, 2}, 0.0f);
                g.setStroke(dashed);
                g.draw(hull.getAwtShape());
            } else {
                g.fill(hull.getAwtShape());
            }
        } else {
            // Highlighted hulls get a thick outline in the interface colour, then the default
            // stroke is restored and the hull is filled in the hull colour.
            g.setStroke(highlightStroke);
            g.setColor(intf.getColor());
            g.draw(hull.getAwtShape());
            g.setStroke(defaultStroke);
            g.setColor(intf.getHullColor());
            g.fill(hull.getAwtShape());
        }
    }

    /**
     * One hull per hierarchical instance of the floorplan's device template, including non-IO
     * pins; a floorplan without a template draws nothing.
     */
    public void drawFloorplan (DrawContext context, Floorplan fp, boolean cursorDraw) {
        if (fp.getDeviceTemplate () == null) {
            return;
        }
        for (DevicePath devPath : fp.getDeviceTemplate ().getHierarchicalInstances ()) {
            drawFloorplan (context, fp, devPath, null, true, cursorDraw);
        }
    }

    /** Draw a specified interface and its child interfaces
     * @param context the drawing context
     * @param intr the interface to draw
     */
    public void drawInterface(DrawContext context, Interface intr) {
        // The return comes before the recursion, so an interface with no colour hides its child
        // interfaces as well.
        if (intr.getColor() == null)
            return;

        // The interface hull will be treated differently if it is sketchy or not, like a highlight
        if (intr.getVisibleOnScreen()) {
            // Interfaces visible on screen draw every floorplan; otherwise only highlighted
            // floorplans are drawn.
            for (Floorplan fp : intr.getFloorplans()) {
                drawFloorplan (context, fp, false);
            }
        } else {
            for (Floorplan fp : intr.getFloorplans()) {
                if (fp.getIsHighlighted()) {
                    drawFloorplan (context, fp, false);
                }
            }
        }

        // Children are visited whether or not this interface's floorplans were drawn.
        for (Interface cur : intr.getChildren()) {
            drawInterface(context, cur);
        }
    }

    /** Draw connection betweens ports controlled by connections
     *  @param context the drawing context
     */
    protected void drawConnections(DrawContext context) {

        // The move mode is looked up by name on the enclosing view; connections it reports as
        // dynamic are left to that mode to draw.
        MovePlaceableItemMode mdm = null;
        DesignView2D v = UIUtil.getAncestorOfType (mCanvas, DesignView2D.class);
        if (v != null) {
            DesignView2D.ViewMode vm = v.getMode ("MovePlaceableItemMode");
            mdm = (MovePlaceableItemMode) vm;
        }

        // Draw connection between devices
        for (Connection c : context.db.getObjects(Connection.class)) {
            if (mdm != null && mdm.isDynamicConnection (c) ) continue;
            drawConnection (context, c);
        }
    }

    /** Draw a connection */
    public void drawConnection (DrawContext context, Connection c) {
        // Null graphics lets the selection decide the target.
        drawConnection (context, null, c);
    }

    /**
     * Draws nothing when either port is missing, the colorizer gives no colour, or the connection
     * has no line.
     */
    public void drawConnection (DrawContext context, Graphics2D graphics, Connection c) {
        if(c.getPortA() == null || c.getPortB() == null)
            return ;
        APatternColor color = context.colorizer.getColor(c);
        if(color == null)
            return ;
        ALine l = c.getLine();
        if(l == null)
            return ;

        Graphics2D g;
        // An explicit graphics wins; otherwise selected connections go to the selected-items
        // graphics and the rest to gMain.
        if (graphics != null) {
            g = graphics;
        } else {
            if (!context.selected.contains(c)) {
                g = context.gMain;
            } else {
                g = context.gSelected;
            }
        }

        g.setColor(color.getColor());
        DesignCanvas2D.XForm xForm = context.screenTransform;

        // With the curve environment set, the connection's Bezier curve is moved to screen space
        // and stroked; otherwise a straight line joins the screen points of the line's two ends.
        if(OrbitApp.getApp().hasEnv(OrbitIOEnv.DISPLAY_CONN_CURVE)){
            ABezierCurve worldCurve= c.getBezierCurve();
            ABezierCurve screenCurve= worldCurve.transformBezierCurve(xForm.getWorldToScreenTransform());
            g.draw(screenCurve.getAwtShape());
        }
        else {
            Point p0 = xForm.getScreenPt(l.getP0());
            Point p1 = xForm.getScreenPt(l.getP1());
            g.drawLine(p0.x, p0.y, p1.x, p1.y);

        }
    }

    //////////////////////////////////////////////////////////////////////////
    // Draw Differential Pairs
    //////////////////////////////////////////////////////////////////////////

    public static List<APair<HierPin,HierPin>> getDiffPairs (Db db, Personality personality) {

        // This function is BAD - severely O(n**X)

        // TODO: remove this restriction
        if (!personality.isDiffPairPersonality()) {
            // Only diff-pair personalities produce pairs; any other gets an empty list.
            return Collections.emptyList();
        }

        // Maps the first net of each two-net template to the second one.
        HashMap<Net, Net> netToNet = new HashMap<Net, Net>();
        Multimap<DeviceTemplate, Net> dtToNets = HashMultimap.<DeviceTemplate, Net>create();
        // Despite the name, this ends up holding every template that has any personality net, not
        // only those with exactly two.
        HashSet<DeviceTemplate> templatesWithDiffPairs = new HashSet<DeviceTemplate>();
        {
            // Caveat: If a Net is declared in the personality at both HierInst A and HierInst B where A is above B in the
            // hierarchy, NetMap.getTop(A) == NetMap.getTop(B).
            // Any HierPins connected to that net (at any level) will be removed in a later step.
            Multimap<DeviceTemplate, Net> c = HashMultimap.<DeviceTemplate, Net>create();
            // Each personality net is recorded under its template, then the walk climbs to the net
            // NetMap.getTop gives. It records each level until there is no parent net or the same
            // net comes back.
            for (HierInst<Net> hNet : new StreamIterableIterator<HierInst<Net>>(personality.getObjects(Net.class))) {
                while (hNet != null) {
                    DeviceTemplate dt = hNet.getPath().getDeviceTemplate();
                    c.put(dt, hNet.getDbObject());
                    HierInst<Net> topNet = NetMap.getTop(hNet.getPath(), hNet.getDbObject());
                    if (topNet == null || topNet.getDbObject() == hNet.getDbObject()) {
                        break;
                    }
                    hNet = topNet;
                }
            }

            // Now that we have all the nets associated with the DeviceTemplates, check them.
            for (DeviceTemplate dt : c.keySet()) {
                templatesWithDiffPairs.add(dt);
                Collection<Net> netSet = c.get(dt);
                // Only a template with exactly two nets forms a pair. Both come from a hash set,
                // so which one acts as the key here is not set by this code.
                if (netSet.size() == 2) {
                    List<Net> netList = new LinkedList<>(netSet);
                    Net pNet = netList.get(0);
                    Net nNet = netList.get(1);
                    dtToNets.put(dt, pNet);
                    dtToNets.put(dt, nNet);
                    netToNet.put(pNet, nNet);
                }
            }
        }

        // Used only so each overloaded top-level net is logged once.
        HashSet<Net> ignoredNets = new HashSet<>();
        Multimap<Net, HierPin> netToPins = HashMultimap.<Net, HierPin>create();
        for (DeviceTemplate dt : templatesWithDiffPairs) {
            for (DevicePath dp : dt.getHierarchicalInstances()) {
                for (Net n : AUtil.linkedList(dtToNets.get(dt))) {
                    int  pinCount = 0;
                    for (HierPin hp : NetMap.getConnectedDevicePathPorts(n, dp)) {

                        PinTemplate pt = hp.second.getPinTemplate();
                        // Contacts, wire ends and topology points are skipped and do not count
                        // toward the pin limit.
                        if (pt.getType() == PinTemplate.Type.CONTACT ||
                                pt.getType() == PinTemplate.Type.WIREEND ||
                                pt.getType() == PinTemplate.Type.TOPOLOGYPOINT) {
                            continue;
                        }

                        // Remove Nets connected to an excessive number of pins.
                        if (++pinCount > 32) {
                            Net topNet = NetMap.getTopmostNet(hp.getNet(), hp.getPath());
                            if (!ignoredNets.contains(topNet)) {
                                ALog.flogWarn("DiffPair drawing: Ignoring Net \'%s\' on DeviceTemplate \'%s\' with more than %d connected pins.",
                                        topNet.getName(), topNet.getDeviceTemplate().getName(), pinCount - 1);
                                ignoredNets.add(topNet);
                            }
                            netToPins.removeAll(n);
                            break;
                        }
                        netToPins.put(n,hp);

                    }
                }
            }
        }

        LinkedList<APair<HierPin,HierPin>> result = new LinkedList<APair<HierPin, HierPin>>();
        for (Map.Entry<Net, Net> entry : netToNet.entrySet()) {
            Net pNet = entry.getKey();
            Net nNet = entry.getValue();
            Collection<HierPin> nPins = netToPins.get(nNet);
            Collection<HierPin> pPins = netToPins.get(pNet);
            // Each net pair is matched pin by pin, with n-net pins first in every returned pair.
            LinkedList<APair<HierPin,HierPin>> closePairs = findClosePairs(nPins, pPins);
            result.addAll(closePairs);
        }
        return result;
    }

    /**
     * Returns quietly when there is no db or graphics, when the colorizer is missing or has diff
     * pairs turned off, or when the drawer has no canvas.
     */
    protected void drawDiffPairs (DrawContext context) {
        if (context == null || context.db == null) {
            return;
        }

        if (context.colorizer == null || !context.colorizer.getShowDiffPair()) {
            return;
        }

        // Return if we do not have a graphics or canvas to draw on
        if (context.gMain == null) {
            return;
        }
        if (mCanvas == null) {
            return;
        }

        // A copy of gMain, so the 1-pixel stroke and personality colours stay local.
        Graphics2D g = (Graphics2D)context.gMain.create();
        ViewColorizer colorizer = mCanvas.getColorizer();
        DesignCanvas2D.XForm xform = mCanvas.getXForm();

        BasicStroke stroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        g.setStroke(stroke);
        for (Personality p : context.db.getObjects(Personality.class)) {

            g.setColor(p.getColor());
            for (APair<HierPin,HierPin> pinPair : getDiffPairs(context.db, p)) {
                HierPin nHP = pinPair.first;
                HierPin pHP = pinPair.second;

                // Pairs are drawn only when both pins are on the same substrate and both are
                // visible.
                if ((nHP.getSubstrate() == pHP.getSubstrate()) &&
                        colorizer.isVisible((HierInst) nHP) && colorizer.isVisible((HierInst) pHP)) {
                    ARect nRect = nHP.getWorldBounds();
                    ARect pRect = pHP.getWorldBounds();
                    if ((nRect != null) && (pRect != null)) {
                        Rectangle rn = xform.getScreenRect(nRect);
                        Rectangle rp = xform.getScreenRect(pRect);
                        // A pin whose screen rectangle is 2 pixels wide or less is too small to
                        // mark, and its pair is skipped.
                        if(rn.width <= 2) continue ;
                        Point p1 = xform.getScreenPt(nHP.getWorldLoc());
                        Point p2 = xform.getScreenPt(pHP.getWorldLoc());

                        // Outlines both pin rectangles and joins their locations with a line.
                        g.draw(rn);
                        g.draw(rp);
                        g.drawLine(p1.x, p1.y, p2.x, p2.y);
                    }
                }

            }
        }

    }


    /**
     * Greedy matching: each n pin, in iteration order, takes the nearest p pin of the same pin
     * type that is not yet used, and the first one found wins ties. Each p pin is used at most
     * once, and n pins left without a candidate get no pair. Example: n1 is 5 from p1 and 3 from
     * p2, and n2 is 4 from p2 and 9 from p1; n1 takes p2, so n2 gets p1 at 9.
     */
    @SuppressWarnings("unchecked")
    protected static LinkedList<APair<HierPin,HierPin>> findClosePairs (
            Collection<HierPin> nPins,
            Collection<HierPin> pPins) {

        LinkedList<APair<HierPin,HierPin>> result = new LinkedList<>();
        if (nPins.isEmpty() || pPins.isEmpty()) {
            return result;
        }

        HashSet<HierPin> usedPPins = new HashSet<>();
        for (HierPin nPin : nPins) {
            HierPin closestPin = null;
            // The starting value is never compared, because closestPin is null until the first
            // candidate sets it.
            long bestDist = 0;
            for (HierPin pPin : pPins) {
                if (usedPPins.contains(pPin) ||
                        (nPin.getPin().getType() != pPin.getPin().getType())) {
                    continue;
                }

                long dist = nPin.dist(pPin);
                if (closestPin == null || dist < bestDist) {
                    closestPin = pPin;
                    bestDist = dist;
                }
            }

            if (closestPin != null) {
                result.add (new APair<HierPin, HierPin>(nPin, closestPin));
                usedPPins.add (closestPin);
            }

        }

        return result;
    }

    /** Paint a geometry in the same way as the canvas would in a design draw */
    public static Rectangle paintGeom (Graphics2D g, AGeom geom, DesignCanvas2D.XForm screenXform, boolean draw, boolean fill) {

        // Draw the geometry
        return DesignCanvas2D.drawGeom (
                g,
                screenXform,
                geom,
                new AffineTransform (),
                g.getColor(),
                fill
        );
    }

    /** A ViewDrawerFactory to create instances of this ViewDrawer implementation */
    public static final DesignCanvas2D.ViewDrawerFactory Factory = new DesignCanvas2D.ViewDrawerFactory () {
        @Override
        public String getName () {
            return NAME;
        }

        @Override
        public boolean isAvailable (DesignCanvas2D canvas) {
            // Any non-null canvas can use this view.
            return canvas != null;
        }

        @Override
        public DesignCanvas2D.ViewDrawer create (DesignCanvas2D canvas) {
            // Returns null for a null canvas instead of building a drawer.
            return isAvailable (canvas) ? new DefaultViewDrawer (canvas) : null;
        }
    };
}
