/*
 * Builds a Java 3D scene of a PCB design database and shows it in a panel with pan, zoom, rotate,
 * refresh and view-option actions. show3D runs a modal startup dialog, may limit the scene to the
 * 2D view's bounds and to a whitelist built from the current selection, then calls resetContent
 * and zoomTo. resetContent rebuilds the whole graph through createScene, which recurses through
 * devices with drawDevice; each device gets a Device3dGroup that extrudes its outline, stacks its
 * substrate layers in Z and adds pads and wires. Colors come from a ViewColorizer stored in
 * DesignSettings, and Appearance objects are cached per Color.
 */
package com.velvevik.orbit.ui.core;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.StatusChangeListener;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.NetObject;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.topology.SpatialIndex2D;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.oio3d.A3DViewPanel;
import com.velvevik.orbit.oio3d.Cube;
import com.velvevik.orbit.oio3d.ExtrudedPolygon;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.util.PhysicalNetUtil;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Group;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
 * A 3D perspective view of the PCB
 */
public class DesignView3D extends A3DViewPanel implements AAppView {

    /**
     * Database whose Design is rendered; every scene rebuild and every colorizer lookup reads from
     * it.
     */
    protected final Db mDb;
    /**
     * Reloaded by initColorizer at the start of every createScene, so a colorizer saved in
     * DesignSettings between rebuilds is picked up on the next refresh.
     */
    protected ViewColorizer mColorizer;

    //view settings
    protected boolean mCanvasBG = false;
    /**
     * When true, createScene adds red, green and blue axes whose half-length is 1.5 times the
     * largest absolute coordinate of the design extent.
     */
    protected boolean mShowAxes = true;
    /**
     * World rectangle in database units that limits which devices, pins and wires are drawn; null
     * means no limit. show3D sets it from the 2D view bounds when the user asks for visible
     * objects only.
     */
    protected ARect mLimitedWorld = null;
    /**
     * Device body alpha, 0 to 255, edited by the options slider. Below 255 a wireframe outline is
     * added and above 0 a translucent body is added, so values from 1 to 254 draw both, 0 draws
     * only the outline and 255 only the body.
     */
    protected int mDeviceAlpha = 128;
    /**
     * When true, substrate layers are spaced by mLayerOffsetZ instead of their own heights, and
     * pads are drawn with zero thickness.
     */
    protected boolean mFlatLayers = false;
    /**
     * Layer spacing in database units used only in flat-layer mode; the options field shows it
     * converted through mUserUnit.
     */
    protected long mLayerOffsetZ = 300000;

    /**
     * Whitelist of device paths, null meaning all paths are allowed; prepareWhitelist fills it
     * from the selection.
     */
    protected Set<DevicePath> mAllowPaths = null;
    /**
     * Whitelist of hierarchical object instances. When non-null, pins and wires are filtered by it
     * alone, taking precedence over the view limit.
     */
    protected Set<HierInst<DbObject>> mAllowHierInsts = null;

    /**
     * Unit every database coordinate passes through, via toUser, before it enters the scene graph.
     */
    protected Unit mViewUnit; //TODO make these final
    /**
     * Design unit, used only to show and parse the layer-offset text field.
     */
    protected Unit mUserUnit;


    /**
     * Toolbar actions in display order; null entries stand for separators.
     */
    protected List<Action> mToolBarActions = new LinkedList<Action>();

    /**
     * Field initializers, including mRefreshAction and mDisplayOptionsAction, run before this
     * body, so initActions can add them. No scene is built here; the caller must call
     * resetContent, as show3D does.
     */
    public DesignView3D(Db db) {
        mDb = db;
        mViewUnit = get3DViewUnit();
        mUserUnit = getUnit();
        initActions();
    }

    /**
     * Each pan button forwards a fixed one-step offset to the inherited pan; the sign convention
     * of dx and dy is the one pan expects, so Pan Left passes +1.
     */
    private class ActionPan extends AbstractAction {
        int dx; int dy;
        public ActionPan(String text, Icon icon, int dx, int dy) {
            super(text, icon);
            this.dx = dx;
            this.dy = dy;
        }
        public void actionPerformed(ActionEvent e) {
            pan(dx, dy);
        }
    }

    /**
     * Places the camera over a world rectangle: the centre is negated so the view translates it to
     * the origin, and the larger side becomes the Z distance. For a bound 40 wide and 25 high, the
     * distance is toUser(40).
     */
    private void zoomTo(ARect worldBound) {
        double vz = mViewUnit.toUser(Math.max(worldBound.width(), worldBound.height()));
        double vx = mViewUnit.toUser(worldBound.centerX());
        double vy = mViewUnit.toUser(worldBound.centerY());
        XForm3D xform = new XForm3D(-vx, -vy, vz, 0, 0, 0);
        mXform.update(xform);
    }

    /**
     * Zoom buttons pass a scale factor to the inherited zoom; 0.9 and 1/0.9 are reciprocal, so one
     * Zoom In followed by one Zoom Out returns to the same scale.
     */
    private class ActionZoom extends AbstractAction {
        double dz;
        public ActionZoom(String text, Icon icon, double dz) {
            super(text, icon);
            this.dz = dz;
        }
        public void actionPerformed(ActionEvent e) {
            zoom(dz);
        }
    }

    /**
     * Rotation angles are in radians. Each button turns the view by PI/60, that is 3 degrees; the
     * Y buttons pass their angle as the third argument of rotate.
     */
    private class ActionRotate extends AbstractAction {
        double rx; double ry; double rz;
        public ActionRotate(String text, Icon icon, double rx, double ry, double rz) {
            super(text, icon);
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
        }
        public void actionPerformed(ActionEvent e) {
            rotate(rx, ry, rz);
        }
    }

    /**
     * The two shared actions bracket the list: Refresh comes first and View Options last, with
     * nulls between the groups as separators.
     */
    protected void initActions() {
        mToolBarActions.add(mRefreshAction);
        mToolBarActions.add(null);
        mToolBarActions.add( new ActionPan("Pan Left",  OrbitIcons.PAN_LEFT, 1, 0) );
        mToolBarActions.add( new ActionPan("Pan Right", OrbitIcons.PAN_RIGHT, -1, 0) );
        mToolBarActions.add( new ActionPan("Pan Up",    OrbitIcons.PAN_UP, 0, -1) );
        mToolBarActions.add( new ActionPan("Pan Down",  OrbitIcons.PAN_DOWN, 0, 1) );
        mToolBarActions.add(null);
        mToolBarActions.add( new ActionZoom("Zoom In",  OrbitIcons.ZOOM_IN,    0.9) );
        mToolBarActions.add( new ActionZoom("Zoom Out", OrbitIcons.ZOOM_OUT,   1.0 / 0.9) );
        mToolBarActions.add(null);
        // Icons are looked up in UIManager by key; Swing returns null when a key is not
        // registered, which leaves the button without an icon.
        mToolBarActions.add( new ActionRotate("Rotate X",  UIManager.getIcon("CDNS.3dRotateXIcon"),        Math.PI/60, 0,      0) );
        mToolBarActions.add( new ActionRotate("Rotate X-Rev",  UIManager.getIcon("CDNS.3dRotateXReverseIcon"),    -Math.PI/60, 0,      0) );
        mToolBarActions.add( new ActionRotate("Rotate Y",  UIManager.getIcon("CDNS.3dRotateYIcon"),        0,          0, Math.PI/60) );
        mToolBarActions.add( new ActionRotate("Rotate Y-Rev",  UIManager.getIcon("CDNS.3dRotateYReverseIcon"),    0,          0, -Math.PI/60) );
        mToolBarActions.add(null);
        mToolBarActions.add(mDisplayOptionsAction);
    }

    /**
     * Rebuilds the whole scene and hands it to the inherited setContent. It is used by the Refresh
     * action, by the options dialog after a change and by show3D.
     */
    protected void resetContent() {
        setContent(createScene());
    }

    /**
     * The colorizer is set up first because every draw method asks it for colors. The background
     * is added last because its bounds are derived from the bounds of the content already added.
     */
    protected BranchGroup createScene() {
        initColorizer();
        BranchGroup content = new BranchGroup();
        content.setCapability(3);


        Design design = Design.getDesign(mDb);
        // Only top-level devices are visited here; drawDevice recurses into their children.
        for (Device device : design.getChildren()) {
            drawDevice(content, new DevicePath(device));
        }
        drawConnections(content);
        if (mShowAxes) {
            // The axis length is taken from the largest absolute edge coordinate: with left -5,
            // right 20, top 8 and bottom -12 the maximum is 20, so each axis spans
            // ±1.5·toUser(20).
            ARect r = design.getExtent();
            long max = Math.max(Math.abs(r.left()), Math.abs(r.right()));
            max = Math.max(max, Math.abs(r.top()));
            max = Math.max(max, Math.abs(r.bottom()));
            double maxExt = mViewUnit.toUser(max);
            constructAxes(content, maxExt * 1.5);
        }
        if (mCanvasBG) {
            // The background is active only inside its application bounds, so the sphere around
            // the content is scaled 50 times to keep it applying when the camera is far from the
            // model.
            BoundingSphere boundingSphere = new BoundingSphere(content.getBounds());
            Transform3D bsxform = new Transform3D();
            bsxform.setScale(new Vector3d(50,50,50));
            boundingSphere.transform(bsxform);
            APatternColor colorCanvas = mColorizer.findColor(Design.getDesignPath(getDb()), ViewColorizer.KDesignCanvas);
            Background background = new Background(new Color3f(colorCanvas == null ? null : colorCanvas.getColor()));
            background.setApplicationBounds(boundingSphere);
            content.addChild(background);
        }
        return content;
    }

    /**
     * Draws every Connection in the database regardless of the view limit or whitelist.
     * Connections whose port A is null are treated as unresolved and skipped.
     */
    protected void drawConnections(BranchGroup group) {
        for (Connection c : mDb.getObjects(Connection.class)) {
            //skip if unresolved
            if (c.getPortA() == null) { continue; }
            drawConnection(group, c);
        }
    }

    /**
     * Draws one connection as a straight line between its two endpoints, each raised to the
     * substrate Z location of its side's device path. Nothing is drawn when the colorizer returns
     * null for the connection or when it has no line.
     */
    public void drawConnection(BranchGroup group, Connection c) {
        APatternColor color = mColorizer.getColor(c);
        if (color == null) {return;}

        ALine l = c.getLine();
        if (l == null) { return; }
        double x0 = mViewUnit.toUser(l.getP0().getX());
        double y0 = mViewUnit.toUser(l.getP0().getY());
        double z0 = mViewUnit.toUser(Substrate.getZLoc(c.getDPPA().getPath()));
        double x1 = mViewUnit.toUser(l.getP1().getX());
        double y1 = mViewUnit.toUser(l.getP1().getY());
        double z1 = mViewUnit.toUser(Substrate.getZLoc(c.getDPPB().getPath()));
        // The line is excluded from picking and collision so it does not take part in picking on
        // the canvas.
        Shape3D shape = new Shape3D();
        shape.setPickable(false);
        shape.setCollidable(false);
        LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
        line.setCoordinate( 0, new Point3d( x0, y0, z0) );
        line.setCoordinate( 1, new Point3d( x1, y1, z1) );
        line.setColor( 0, new Color3b(color.getColor()) );
        shape.addGeometry( line );
        Appearance a = new Appearance();
        LineAttributes la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        a.setLineAttributes(la);

        shape.setAppearance(a);
        group.addChild( shape );
    }

    /**
     * A device is skipped only when a limit is set, its bounding box misses the limit and its path
     * is not whitelisted; a skipped device's children are never visited. Otherwise it is
     * translated to its location and substrate Z, turned about Z and mirrored in X, and its
     * children are nested under the same transform.
     */
    protected void drawDevice(Group parentNode, DevicePath devicePath) {
        if (mLimitedWorld != null && !devicePath.getBB().intersects(mLimitedWorld)
                && !isAllowed(devicePath)) {
            return;
        }

        // Each device gets its own BranchGroup under the parent node.
        BranchGroup bg = new BranchGroup();
        parentNode.addChild(bg);

        Device device = devicePath.getLast();

        APoint2D loc = device.getLoc();
        double x = mViewUnit.toUser(loc.getX());
        double y = mViewUnit.toUser(loc.getY());
        long dbZ = Substrate.getZLoc(device);
        double z = mViewUnit.toUser(dbZ);
        Transform3D xform = new Transform3D();
        xform.setTranslation(new Vector3d(x,y,z));
        // A design rotation turns into 360 minus that angle: 90 becomes toRadians(270), about
        // 4.712, which is -90 degrees about Z.
        float rot = device.getRotate();
        if (rot != 0) {
            double r = Math.toRadians(360f - rot);
            xform.setRotation(new AxisAngle4d(0,0,1,r));
        }
        // setScale changes only the scale part of the transform, so the X mirror combines with the
        // rotation and translation already set.
        if (device.getMirror()) {
            xform.setScale(new Vector3d(-1.0,1.0,1.0));
        }

        TransformGroup tg = new TransformGroup(xform);
        bg.addChild(tg);

        Device3dGroup dt3 = new Device3dGroup(devicePath);
        tg.addChild(dt3);

        // Children are added under this device's TransformGroup, so the parent's placement applies
        // on top of each child's own transform.
        for (Device child : device.getChildren()) {
            drawDevice(tg, new DevicePath(devicePath, child));
        }
    }

    /**
     * Builds the popup from getViewContextActions. A null action becomes a separator, and a
     * GetMenuItem supplies its own menu item. The menu is styled by the GUI workspace when one
     * exists and is shown at canvas coordinates only if it has at least one component.
     */
    public void displayContextMenu(int x, int y) {
        JPopupMenu menu = new JPopupMenu();
        for (Action a : getViewContextActions(x,y)) {
            if (a == null) { menu.add(new JSeparator()); continue; }
            if (a instanceof GetMenuItem) {
                menu.add(((GetMenuItem)a).getMenuItem());
            } else {
                menu.add(a);
            }
        }
        if (OrbitIO.getGuiWorkspace() != null) {
            OrbitIO.getGuiWorkspace().beautify(menu);
        }
        if (menu.getComponentCount() > 0) {
            menu.show((Component)mCanvas3d, x, y);
        }
    }

    /**
     * Appends a separator, Refresh, another separator and View Options after the inherited context
     * actions, as one lazy iterator.
     */
    public IterableIterator<Action> getViewContextActions(int x, int y) {
        Iterator<Action> superActions = super.getViewContextActions(x,y);
        Iterator<Action> extraActions = new AIterableItr<Action>(
                (Action)null, mRefreshAction, (Action)null
                , mDisplayOptionsAction);
        return new AggregateIterator<Action>(superActions, extraActions);
    }

    /**
     * Shared by the toolbar and the context menu; a refresh rebuilds the scene from the current
     * database state and view settings.
     */
    private Action mRefreshAction = new AbstractAction("Refresh", OrbitIcons.REFRESH) {
        public void actionPerformed(ActionEvent e) {
            resetContent();
        }
    };

    /**
     * A new options dialog is created on each use, owned by the window that contains this view.
     */
    private Action mDisplayOptionsAction = new AbstractAction("View Options...", OrbitIcons.VIEW_SETTING) {
        public void actionPerformed(ActionEvent e) {
            ViewOptionsDialog d = new ViewOptionsDialog(UIUtil.getParentWindow(DesignView3D.this));
            d.setVisible(true);
        }
    };

    /**
     * One device instance's geometry in its own local coordinates, built entirely in the
     * constructor. mLyrGrps maps each substrate layer to the group placed at that layer's Z, and
     * pads are attached there.
     */
    public class Device3dGroup extends Group {
        protected final DevicePath mParentPath;
        protected final DevicePath mInstPath;
        protected final ARect mLimitedLocalWorld;

        /**
         * Filled in the constructor before addPins looks layers up in it. A layer with no entry,
         * for example when the template has no substrate, makes its pad shapes be skipped.
         */
        protected HashMap<Layer,Group> mLyrGrps = new HashMap<Layer, Group>();

        /**
         * The local limit is computed first because getPins and getWires query it. If the template
         * has no bounds or the colorizer returns no color for the path, the constructor returns
         * early and the device gets no body, pins or wires.
         */
        public Device3dGroup(DevicePath path) {
            mParentPath = path.getParent();
            mInstPath = path;
            mLimitedLocalWorld = getLimitedLocalWorld();
            Device device = path.getLast();
            DeviceTemplate dt = device.getTemplate();
            // For a flipped path the height is negated so the body extrudes downward from the
            // device plane; layer offsets are negated the same way below.
            boolean flipped = path.getFlipped();
            long height = Substrate.getHeight(device);
            if (flipped) { height = -height; }
            AGeom bounds = dt.getBounds(true);
            if (bounds == null) { return; }
            APolygon poly = bounds.toPoly();

            APatternColor c = mColorizer.getColor(path);
            if (c == null) { return; }

            if (mDeviceAlpha < 255) {
                Appearance a = getWireFrame(c.getColor());
                ExtrudedPolygon wireframe = createPoly3d(poly, height, a);
                addChild(wireframe);
            }

            if (mDeviceAlpha > 0) {
                AColor translucentColor = AColor.withAlpha(c.getColor(), mDeviceAlpha);
                Appearance a = getTranslucent(translucentColor);
                ExtrudedPolygon translucent = createPoly3d(poly, height, a);
                addChild(translucent);
            }

            Substrate substrate = dt.getSubstrate();
            if (substrate != null) {
                // curZ is the running top of the layer stack. The first layer goes straight into
                // this group at z 0, and each later layer that starts at a new Z gets a
                // TransformGroup translated to that Z. With heights 10, 20 and 5 the layers sit at
                // 0, 10 and 30; a zero-height layer shares its group with the next layer.
                int curZ=0, priorZ=curZ;
                Group priorGroup = this;
                for (Layer layer : substrate.getLayers()) {
                    if (curZ != priorZ) {
                        Transform3D xform = new Transform3D();
                        xform.setTranslation( new Vector3d(0,0,mViewUnit.toUser(curZ)));
                        TransformGroup tg = new TransformGroup(xform);
                        addChild(tg);
                        priorGroup = tg;
                    }
                    //todo fix this hack?  maybe need to uniquify padstacks?
                    mLyrGrps.put(layer, priorGroup);
                    priorZ = curZ;
                    long dz = mFlatLayers ?  mLayerOffsetZ : layer.getHeight();
                    if (flipped) { dz = -dz; }
                    curZ += dz;
                }
            }

            addPins();
            addWires();
        }

        /**
         * Maps the world limit into this instance's local coordinates through the inverse of the
         * path transform and returns its bounding box. Null means no local filtering, either
         * because no limit is set or because the transform cannot be inverted, which is logged.
         */
        protected ARect getLimitedLocalWorld() {
            if (mLimitedWorld == null) { return null; }
            AffineTransform t;
            try {
                t = mInstPath.getTransform().createInverse();
            } catch (NoninvertibleTransformException e) {
                ALog.logDebug(e);
                return null;
            }
            return mLimitedWorld.transform(t).getBounds();
        }

        /**
         * Returns null for a layer that is not part of this device template's substrate.
         */
        protected Group getLayerGroup(Layer l) {
            return mLyrGrps.get(l);
        }

        /**
         * Chooses pins in priority order: whitelist first, then all pins when there is no local
         * limit, otherwise a spatial-index query with the local box. The LinkedHashSet drops
         * duplicates and keeps discovery order.
         */
        protected IterableIterator<PinInstance> getPins() {
            Device device = mInstPath.getDevice();
            if (device == null) { return AEmptyItr.create(); }
            Set<PinInstance> pinsInView = new LinkedHashSet<PinInstance>();

            if (mAllowHierInsts != null) {
                for (PinInstance pinInst : device.getPins()) {
                    if (isAllowed(HierInst.create(mInstPath, pinInst))) {
                        pinsInView.add(pinInst);
                    }
                }
                return AIterableItr.itr(pinsInView);
            } else if (mLimitedLocalWorld == null) {
                return device.getPins();
            } else {
                SpatialIndex2D<PinTemplate> pinIndex = device.getPinSpatialIndex();
                // The index can yield pin templates of other device templates, so only templates
                // owned by this device's template are turned into pin instances.
                for (PinTemplate pt : pinIndex.intersects(mLimitedLocalWorld)) {
                    //only pins whose template belongs to this device's template
                    if (pt.getDeviceTemplate() == device.getTemplate()) {
                        pinsInView.add(PinInstance.getPinInstance(device, pt));
                    }
                }
                return AIterableItr.itr(pinsInView);
            }
        }

        /**
         * Follows the same three-way choice as getPins, but the spatial branch returns the index
         * query directly, with no ownership check.
         */
        protected IterableIterator<Wire> getWires() {
            Device device = mInstPath.getDevice();
            if (device == null) { return AEmptyItr.create(); }

            if (mAllowHierInsts != null) {
                Set<Wire> wireInView = new LinkedHashSet<Wire>();
                for (Wire wire : device.getTemplate().getWires()) {
                    if (isAllowed(HierInst.create(mInstPath, wire))) {
                        wireInView.add(wire);
                    }
                }
                return AIterableItr.itr(wireInView);
            } else if (mLimitedLocalWorld == null) {
                return device.getTemplate().getWires();
            } else {
                SpatialIndex2D<Wire> wireIndex = device.getTemplate().getWireSpatialIndex();
                return wireIndex.intersects(mLimitedLocalWorld);
            }
        }

        /**
         * Pins with no pad template produce no geometry; the others have each of their ports
         * drawn.
         */
        protected void addPins() {
            for (PinInstance pinInst : getPins()) {
                //skip pins without a pad
                PadTemplate pad = pinInst.getPadTemplate();
                if (pad == null) { continue; }
                addPorts(pinInst.getPinTemplate());
            }
        }

        /**
         * Places every port of the pin at its location with the same rotation and mirror rules as
         * drawDevice, at z 0 of the layer group. Layer shapes are sorted by their natural order,
         * and each gets its own TransformGroup under its layer's group so it lands at that layer's
         * Z. Shapes with no color or no layer group are skipped.
         */
        protected void addPorts(PinTemplate pt) {
            for (PortTemplate port : pt.getPortTemplates()) {
                Transform3D xform = new Transform3D();

                APoint2D loc = port.getLoc();
                double locX = mViewUnit.toUser(loc.getX());
                double locY = mViewUnit.toUser(loc.getY());
                xform.setTranslation(new Vector3d(locX,locY,0));
                float rot = port.getRotate();
                if (rot != 0) {
                    double r = Math.toRadians(360f - rot);
                    xform.setRotation(new AxisAngle4d(0,0,1,r));
                }
                if (port.getMirror()) {
                    xform.setScale(new Vector3d(-1.0,1.0,1.0));
                }

                ArrayList<LayerShape> lshapes = AUtil.arrayList(pt.getLayerShapes());
                Collections.sort(lshapes);
                for (LayerShape ls : lshapes) {
                    Layer layer = ls.getLayer();
                    // In flat-layer mode the height is 0, so pads become flat shapes; in addPad a
                    // ball pad then falls back to a circle.
                    long height = mFlatLayers ? 0 : layer.getHeight();
                    APatternColor color = mColorizer.getColor(mInstPath, pt, layer);
                    if (color == null) { continue; }
                    TransformGroup tg = new TransformGroup(xform);
                    Group lGroup = getLayerGroup(layer);
                    if (lGroup == null) {
                        continue;
                    }
                    getLayerGroup(layer).addChild(tg);
                    Appearance a = getSolid(color.getColor());
                    addPad(tg, ls.getGeom(), height, a, pt.getType());
                }
            }
        }

        /**
         * Bond wires are drawn as straight lines by addBondWire. Every other wire is converted to
         * an outline polygon and extruded by its layer height, even in flat-layer mode. It is
         * added directly to this group at z 0, not to its layer group.
         */
        protected void addWires() {
            for (Wire wire : getWires()) {
                if (wire.getType() == Wire.Type.BOND) {
                    addBondWire(wire);
                    continue;
                }
                APath path = wire.getPath();
                APolygon poly = path.toPoly();
                Layer layer = wire.getLayer();
                long height = layer.getHeight();
                APatternColor color = mColorizer.getColor(mInstPath, wire);
                if (color == null) { continue; }
                Appearance appearance = getSolid(color.getColor());
                ExtrudedPolygon poly3d = createPoly3d(poly, height, appearance);
                addChild(poly3d);
            }
        }

        /**
         * Draws a bond wire as one straight segment from the first to the last path point. Each
         * end is raised to the top of a substrate, its Z location plus its height. Pin A's device
         * is replaced by its substrate ancestor when it is not a substrate itself, while pin B's
         * device is used as found.
         */
        public void addBondWire(Wire w) {
            APatternColor color = mColorizer.getColor(mInstPath, w);
            if (color == null) {return;}

            APath path = w.getPath();
            ALine l = new ALine(path.getFirstPoint(),path.getLastPoint());
            // Each end is resolved to a pin instance and then to its first externally connected
            // pin. The asserts only run when assertions are enabled.
            PinInstance fp = PinInstance.getPinInstance(w.getPinA(),true);
            assert(fp != null);
            fp = fp.getFirstExternallyConnected();
            assert(fp != null);
            PinInstance tp = PinInstance.getPinInstance(w.getPinB(),true);
            assert(tp != null);
            tp = tp.getFirstExternallyConnected();
            assert(tp != null);
            Device device0 = fp.getDevice();
            Device device1 = tp.getDevice();
            if (!device0.getIsSubstrate()) {
                DevicePath dp = device0.getADevicePath();
                device0 = dp.pathToSubstrate().getLast();
            }
            double x0 = mViewUnit.toUser(l.getP0().getX());
            double y0 = mViewUnit.toUser(l.getP0().getY());
            double z0 = mViewUnit.toUser(Substrate.getZLoc(device0) + Substrate.getHeight(device0));
            double x1 = mViewUnit.toUser(l.getP1().getX());
            double y1 = mViewUnit.toUser(l.getP1().getY());
            double z1 = mViewUnit.toUser(Substrate.getZLoc(device1) + Substrate.getHeight(device1));
            Shape3D shape = new Shape3D();
            shape.setPickable(false);
            shape.setCollidable(false);
            LineArray line = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            line.setCoordinate( 0, new Point3d( x0, y0, z0) );
            line.setCoordinate( 1, new Point3d( x1, y1, z1) );
            line.setColor( 0, new Color3b(color.getColor()) );
            shape.addGeometry( line );
            Appearance a = new Appearance();
            LineAttributes la = new LineAttributes();
            la.setLineAntialiasingEnable(true);
            a.setLineAttributes(la);

            shape.setAppearance(a);
            addChild(shape);
        }

        /**
         * Chooses a 3D shape by geometry type. A circle becomes a sphere for a ball pad with
         * non-zero height, otherwise a cylinder. A rectangle becomes a box from z 0 to the height,
         * and paths and polygons are extruded outlines. Any other type trips the assert when
         * assertions are enabled, and nothing is added.
         */
        protected void addPad(Group parentNode, AGeom geom, long height, Appearance a, PinTemplate.Type portType) {
            double dz = mViewUnit.toUser(height);
            if (geom instanceof ACircle) {
                ACircle circle = (ACircle) geom;
                Node n = (portType == PinTemplate.Type.BALLPAD && height != 0) ? createSphere3d(circle, height, a)
                                                            : createCircle3d(circle, height, a);
                parentNode.addChild(n);
            } else if (geom instanceof ARect) {
                ARect r = new ARect((ARect) geom);
                // The box uses bottom as its lower Y and top as its upper Y, so the rectangle's
                // top edge has the larger Y.
                double x0 = mViewUnit.toUser(r.left());
                double x1 = mViewUnit.toUser(r.right());
                double y0 = mViewUnit.toUser(r.bottom());
                double y1 = mViewUnit.toUser(r.top());

                Cube c = new Cube(a,
                        x0, y0, 0,
                        x1, y1, dz);
                parentNode.addChild(c);
            } else if (geom instanceof APath) {
                APath path = (APath) geom;
                APolygon poly = path.toPoly();
                parentNode.addChild(createPoly3d(poly, height, a)); //todo handle rounded cap/join/end/start
            } else if (geom instanceof APolygon) {
                APolygon p = (APolygon) geom;
                parentNode.addChild(createPoly3d(p, height, a));
            } else {
                assert false : "Unsupported geometry";
            }
        }
    }

    /*****************************
     * INTERFACE METHODS: AAppView
     ****************************/

    public ActionMap getActions() {
        // Returns the inherited action map.
        return mActions;
    }

    public Component getComponent() {
        return this;
    }

    public Db getDb() {
        return mDb;
    }

    public String getDescription() {
        // The description is the file's absolute path, or null for a database that has no file.
        File f = getDb().getFile();
        if (f != null) {
            return f.getAbsolutePath();
        }
        return null;
    }

    public String getTitle() {
        // A saved design is titled with its file name plus " (3D)"; an unsaved one is titled "New
        // Design".
        File f = getDb().getFile();
        if (f != null) {
            return f.getName() + " (3D)";
        }
        return "New Design";
    }

    public Unit getUnit() {
        // Same result as getUserUnit: the design's own unit.
        return Design.getUnit(getDb());
    }

    /**
     * Status listeners are not supported: the listener is ignored and null is returned.
     */
    public ViewStatus registerStatusListener(StatusChangeListener l, boolean register) { return null; }

    ///////////////////////////////////////////////////
    // rendering management
    ///////////////////////////////////////////////////


    protected HashMap<Color, Appearance> mDrawSolids = new HashMap<Color, Appearance>();
    /**
     * Each cache is keyed by java.awt.Color, whose equality includes alpha, so colors that differ
     * only in alpha get separate appearances.
     */
    protected HashMap<Color, Appearance> mDrawTranslucent = new HashMap<Color, Appearance>();
    protected HashMap<Color, Appearance> mDrawWireFrames = new HashMap<Color, Appearance>();
    protected HashMap<Color, Appearance> mDrawPoints = new HashMap<Color, Appearance>();

    /**
     * The generic appearance for a color is its cached wireframe appearance.
     */
    public Appearance getAppearance(Color c) {
        return getWireFrame(c);
    }

    public Appearance getTranslucent(Color c) {
        // Creates on first use and then reuses one translucent appearance per color; the color's
        // alpha sets its transparency.
        Appearance a = mDrawTranslucent.get(c);
        if (a == null) {
            a = new TranslucentAppearance(c);
            mDrawTranslucent.put(c, a);
        }
        return a;
    }

    /**Obtain a store/cached appearance for drawing 3d wireframes */
    public Appearance getWireFrame(Color c) {
        // Creates on first use and then reuses one wireframe appearance per color, so shapes of
        // one color share a single Appearance.
        Appearance a = mDrawWireFrames.get(c);
        if (a == null) {
            a = new WireframeAppearance(c);
            mDrawWireFrames.put(c, a);
        }
        return a;
    }

    /**Obtain a store/cached appearance for drawing 3d solid shapes */
    public Appearance getSolid(Color c) {
        // Creates on first use and then reuses one lit solid appearance per color.
        Appearance a = mDrawSolids.get(c);
        if (a == null) {
            a = new SolidAppearance(c);
            mDrawSolids.put(c, a);
        }
        return a;
    }

    /**
     * Specular color shared by all solid materials, giving white highlights.
     */
    private static final Color3f WHITE = new Color3f(1.0f, 1.0f, 1.0f);

    /**An appearance for drawing 3d shapes shaded and lit */
    public static class SolidAppearance extends Appearance {

        /**
         * The color is used as both the ambient and diffuse material color, with white highlights
         * at shininess 64. Back faces are culled, and flipping back-face normals keeps faces seen
         * from behind correctly lit.
         */
        public SolidAppearance(Color c) {
            Color3f color3 = new Color3f(c);

            ColoringAttributes ca = new ColoringAttributes();
            ca.setShadeModel(ColoringAttributes.FASTEST);
            ca.setColor(color3);
            setColoringAttributes(ca);

            Material mat = new Material();
            mat.setAmbientColor(color3);
            mat.setSpecularColor(WHITE);
            mat.setDiffuseColor(color3);
            mat.setShininess(64.0f);
            setMaterial(mat);

            PolygonAttributes pla = new PolygonAttributes();
            pla.setPolygonMode(PolygonAttributes.POLYGON_FILL);
            pla.setCullFace(PolygonAttributes.CULL_BACK);
            pla.setBackFaceNormalFlip(true);
            setPolygonAttributes(pla);

            LineAttributes la = new LineAttributes();
            la.setLineAntialiasingEnable(true);
            setLineAttributes(la);
        }


    }

    /**A translucent shaded appearance */
    public static class TranslucentAppearance extends SolidAppearance {
        /**A translucent shaded appearance */
        public TranslucentAppearance(Color c) {
            // Adds transparency 1 - alpha/255 only when the color is not fully opaque. The default
            // mDeviceAlpha of 128 gives 1 - 128/255, about 0.498.
            super(c);

            if (c.getAlpha() < 255) {
                TransparencyAttributes ta = new TransparencyAttributes();
                ta.setTransparency(1.0f - (float) c.getAlpha() / 255);
                ta.setTransparencyMode(TransparencyAttributes.NICEST);
                setTransparencyAttributes(ta);
            }
        }
    }

    ///////////////////////////////////////////////////
    // 3D Helper Geometry
    ///////////////////////////////////////////////////

    public static class WireframeAppearance extends Appearance {

        /**
         * Polygons are drawn as their edges with no culling, so hidden back edges stay visible.
         * Vertex colors are ignored, so the flat color from ColoringAttributes wins; the channels
         * are divided by 255 into the 0 to 1 range.
         */
        public WireframeAppearance(Color c) {
            ColoringAttributes ca = new ColoringAttributes();
            ca.setShadeModel(ColoringAttributes.FASTEST);
            ca.setColor(c.getRed() / (float) 255, c.getGreen() / (float) 255, c.getBlue() / (float) 255);
            setColoringAttributes(ca);

            PolygonAttributes pla = new PolygonAttributes();
            pla.setPolygonMode(PolygonAttributes.POLYGON_LINE);
            pla.setCullFace(PolygonAttributes.CULL_NONE);
            pla.setBackFaceNormalFlip(true);
            setPolygonAttributes(pla);

            LineAttributes la = new LineAttributes();
            la.setLineAntialiasingEnable(true);
            setLineAttributes(la);

            RenderingAttributes ra = new RenderingAttributes();
            ra.setIgnoreVertexColors(true);
            setRenderingAttributes(ra);
        }
    }

    public static class PointAppearance extends Appearance {

        /**
         * Same setup as the wireframe, but polygons are drawn as their vertices only, without
         * point antialiasing.
         */
        public PointAppearance(Color c) {
            ColoringAttributes ca = new ColoringAttributes();
            ca.setShadeModel(ColoringAttributes.FASTEST);
            ca.setColor(c.getRed() / (float) 255, c.getGreen() / (float) 255, c.getBlue() / (float) 255);
            setColoringAttributes(ca);

            PolygonAttributes pla = new PolygonAttributes();
            pla.setPolygonMode(PolygonAttributes.POLYGON_POINT);
            pla.setCullFace(PolygonAttributes.CULL_NONE);
            pla.setBackFaceNormalFlip(true);
            setPolygonAttributes(pla);

            PointAttributes pa = new PointAttributes();
            pa.setPointAntialiasingEnable(false);
            setPointAttributes(pa);

            RenderingAttributes ra = new RenderingAttributes();
            ra.setIgnoreVertexColors(true);
            setRenderingAttributes(ra);
        }
    }

    /////////////////////
    // master colorizer
    /////////////////////

    public void resetViewSettings() {
        // Replaces the colorizer with a newly created one and saves it in DesignSettings under
        // "ViewColorizer", where initColorizer reads it back on later rebuilds.
        mColorizer = ViewColorizer.createViewColorizer(mDb, Design.getDesignPath(mDb));
        Design design = Design.getDesign(mDb);
        if(design != null) {
            DesignSettings.set(design, "ViewColorizer", mColorizer);
        }
    }

    /**
     * Loads the colorizer on first use, so callers outside a scene build never get null.
     */
    public ViewColorizer getColorizer() {
        if (mColorizer == null) {
            initColorizer();
        }
        return mColorizer;
    }

    /**
     * A colorizer stored in DesignSettings is preferred. If none is stored, a new one is created
     * and saved; when the design is null the previous colorizer is kept if there is one.
     */
    protected void initColorizer() {
        Design design = Design.getDesign(mDb);
        if( design != null ) {
            mColorizer = (ViewColorizer) DesignSettings.get(design, "ViewColorizer", ViewColorizer.class);
        }
        if( mColorizer == null ) {
            resetViewSettings();
        }
    }

    /////////////////////
    // coordinate manipulation
    /////////////////////

    /**the world center*/
    protected Vector3f getWorldCenter() {
        // Unions the bounding boxes of all descendant devices and returns their centre in view
        // units with z 0. A design without devices gives the zero vector.
        Design design = Design.getDesign(mDb);
        ARect world = null;
        for (DevicePath path : design.getDescendantDevices()) {
            if (world == null) {
                world = new ARect(path.getBB());
            } else {
                world.expand(path.getBB());
            }
        }
        if (world == null) { return new Vector3f(); }
        Unit u = get3DViewUnit();
        return new Vector3f( (float) u.toUser(world.centerX()),  (float) u.toUser(world.centerY()), 0);
    }

    /**The unit all 3D drawings will be rendered in, ignoring the units in the orbit design */
    protected Unit get3DViewUnit() {
        // A new Unit is built on each call; the constructor stores one in mViewUnit, and the scene
        // code uses that field.
        return new Unit("3D View Unit", 3E06);
    }

    /**The unit of the orbit design */
    protected Unit getUserUnit() {
        return Design.getUnit(getDb());
    }

    ///////////
    //Renderers
    ///////////
    protected void constructAxes(Group node, double extent) {
        // Each axis is one 10-vertex LineArray. Vertices 0 and 1 form the shaft from -extent to
        // +extent, and pairs 2-3 to 8-9 form a four-segment arrowhead at the positive end. With
        // extent 100 the X head runs from (100,0,0) to (95,0,±2.5) and (95,±2.5,0).
        double headLen = extent / 20;

        Shape3D shape = new Shape3D();
        shape.setPickable(false);
        shape.setCollidable(false);

        LineArray axisXLines = new LineArray(10, LineArray.COORDINATES | LineArray.COLOR_3);
        axisXLines.setCoordinate( 0, new Point3d( -extent, 0, 0) );
        axisXLines.setCoordinate( 1, new Point3d( extent, 0, 0) );
        axisXLines.setCoordinate( 2, new Point3d( extent, 0, 0) );
        axisXLines.setCoordinate( 3, new Point3d( extent-headLen, 0, headLen/2) );
        axisXLines.setCoordinate( 4, new Point3d( extent, 0, 0) );
        axisXLines.setCoordinate( 5, new Point3d( extent-headLen, 0, -headLen/2) );
        axisXLines.setCoordinate( 6, new Point3d( extent, 0, 0) );
        axisXLines.setCoordinate( 7, new Point3d( extent-headLen, headLen/2, 0) );
        axisXLines.setCoordinate( 8, new Point3d( extent, 0, 0) );
        axisXLines.setCoordinate( 9, new Point3d( extent-headLen, -headLen/2, 0) );
        for (int i=0; i<10; i++) {
            axisXLines.setColor(i,new Color3b(Color.RED));
        }
        shape.addGeometry( axisXLines );

        LineArray axisYLines = new LineArray(10, LineArray.COORDINATES | LineArray.COLOR_3);
        axisYLines.setCoordinate( 0, new Point3d( 0, -extent, 0) );
        axisYLines.setCoordinate( 1, new Point3d( 0, extent, 0) );
        axisYLines.setCoordinate( 2, new Point3d( 0, extent, 0) );
        axisYLines.setCoordinate( 3, new Point3d( 0, extent-headLen, headLen/2) );
        axisYLines.setCoordinate( 4, new Point3d( 0, extent, 0) );
        axisYLines.setCoordinate( 5, new Point3d( 0, extent-headLen, -headLen/2) );
        axisYLines.setCoordinate( 6, new Point3d( 0, extent, 0) );
        axisYLines.setCoordinate( 7, new Point3d( headLen/2, extent-headLen, 0) );
        axisYLines.setCoordinate( 8, new Point3d( 0, extent, 0) );
        axisYLines.setCoordinate( 9, new Point3d( -headLen/2,extent-headLen, 0) );
        for (int i=0; i<10; i++) {
            axisYLines.setColor(i,new Color3b(Color.GREEN));
        }
        shape.addGeometry( axisYLines );

        LineArray axisZLines = new LineArray(10, LineArray.COORDINATES | LineArray.COLOR_3);
        axisZLines.setCoordinate( 0, new Point3d( 0, 0, -extent) );
        axisZLines.setCoordinate( 1, new Point3d( 0, 0, extent) );
        axisZLines.setCoordinate( 2, new Point3d( 0, 0, extent) );
        axisZLines.setCoordinate( 3, new Point3d( 0, headLen/2, extent-headLen) );
        axisZLines.setCoordinate( 4, new Point3d( 0, 0, extent) );
        axisZLines.setCoordinate( 5, new Point3d( 0, -headLen/2, extent-headLen) );
        axisZLines.setCoordinate( 6, new Point3d( 0, 0, extent) );
        axisZLines.setCoordinate( 7, new Point3d( headLen/2, 0, extent-headLen) );
        axisZLines.setCoordinate( 8, new Point3d( 0, 0, extent) );
        axisZLines.setCoordinate( 9, new Point3d( -headLen/2,0, extent-headLen) );
        for (int i=0; i<10; i++) {
            axisZLines.setColor(i,new Color3b(Color.BLUE));
        }
        shape.addGeometry( axisZLines );

        Appearance a = new Appearance();
        LineAttributes la = new LineAttributes();
        la.setLineAntialiasingEnable(true);
        a.setLineAttributes(la);

        // All three axes share one non-pickable Shape3D with antialiased lines.
        shape.setAppearance(a);
        node.addChild( shape );
    }

    /** Returns a transform group to move/rotate the contents to the specified config */
    protected TransformGroup transform(long x, long y, float rot, boolean mirror) {
        // Builds a TransformGroup with the same placement rules as drawDevice: translate, turn by
        // 360 minus rot degrees about Z and mirror in X. Z is always 0.
        Transform3D xform = new Transform3D();
        xform.setTranslation(new Vector3d(mViewUnit.toUser(x), mViewUnit.toUser(y), 0));
        if (rot != 0) {
            double r = Math.toRadians(360f - rot);
            xform.setRotation(new AxisAngle4d(0,0,1,r));
        }
        if (mirror) {
            xform.setScale(new Vector3d(-1.0,1.0,1.0));
        }
        return new TransformGroup(xform);
    }

    protected TransformGroup transform(APoint2D p, float rot, boolean mirror) {
        return transform(p.getX(), p.getY(), rot, mirror);
    }

    protected TransformGroup translate(long x, long y) {
        // A pure translation: zero rotation and no mirror.
        return transform(x, y, 0, false);
    }

    protected TransformGroup translate(APoint2D p) {
        return translate(p.getX(), p.getY());
    }

    /**
     * The Java 3D Cylinder is centred on the origin along the Y axis. Turning it PI/2 about X lays
     * it along Z, and lifting it by half its height puts its base at z 0 and its top at the
     * height. The translation is left out when it would be all zero.
     */
    protected Group createCircle3d(ACircle circle, long h, Appearance a) {
        double r = mViewUnit.toUser(circle.getR());
        double dz = mViewUnit.toUser(h);
        Cylinder cylinder = new Cylinder((float) r, (float) dz, a);

        APoint2D center = circle.getC();
        Transform3D xform = new Transform3D();
        if (center.getX() != 0 || center.getY() != 0 || h != 0) {
            xform.setTranslation(new Vector3d(mViewUnit.toUser(center.getX()), mViewUnit.toUser(center.getY()), dz/2));
        }
        xform.setRotation(new AxisAngle4d(1,0,0,Math.PI/2));

        TransformGroup xg = new TransformGroup(xform);
        xg.addChild(cylinder);
        return xg;
    }

    /**
     * The sphere's centre is lifted by half the pad height, not by its radius, so its placement
     * matches a cylinder of the same height.
     */
    protected Group createSphere3d(ACircle circle, long h, Appearance a) {
        double r = mViewUnit.toUser(circle.getR());
        double dz = mViewUnit.toUser(h);
        Sphere sphere = new Sphere((float) r, a);

        APoint2D center = circle.getC();
        Transform3D xform = new Transform3D();
        if (center.getX() != 0 || center.getY() != 0 || h != 0) {
            xform.setTranslation(new Vector3d(mViewUnit.toUser(center.getX()), mViewUnit.toUser(center.getY()), dz/2));
        }
        xform.setRotation(new AxisAngle4d(1,0,0,Math.PI/2));

        TransformGroup xg = new TransformGroup(xform);
        xg.addChild(sphere);
        return xg;
    }

    /**
     * Flattens the polygon into an x,y array of twice the point count, in view units, and extrudes
     * it by the converted height.
     */
    protected ExtrudedPolygon createPoly3d(APolygon ref, long height, Appearance a) {
        double dz = mViewUnit.toUser(height);
        double[] pts = new double[ref.getPointCount()*2];
        int i=0;
        for (APoint2D pt : ref.getPoints()) {
            pts[i++] = mViewUnit.toUser(pt.getX());
            pts[i++] = mViewUnit.toUser(pt.getY());
        }
        return new ExtrudedPolygon(a, pts, dz);
    }

    /**
     * Builds a cylinder along the first segment of a path given as x,y,z triples, so at least six
     * values are read; it returns null for a zero-length segment. From (0,0,0) to (3,4,0): l is 5,
     * the XY angle is 53.13 degrees, and turning by 53.13-90 about Z points the cylinder's Y axis
     * along (0.6,0.8).
     */
    protected Group createPipe(long  radius, double[] path, Appearance a) {
        double r = mViewUnit.toUser(radius);
        TransformGroup xg = null;
        for (int v=0; v<1; v++) { //tangent approx to find the axis vector
            int vNext = v+1;
            double x0 = path[(v*3) + 0];
            double y0 = path[(v*3) + 1];
            double z0 = path[(v*3) + 2];
            double x1 = path[(vNext*3) + 0];
            double y1 = path[(vNext*3) + 1];
            double z1 = path[(vNext*3) + 2];
            double dx = (x1 - x0);
            double dy = (y1 - y0);
            double dz = (z1 - z0);

            double l = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2) + Math.pow(dz, 2));
            if (l == 0) { return null; }

            Cylinder cylinder = new Cylinder((float) r, (float) l, a);

            Transform3D xform = new Transform3D();
            Transform3D xformMove = new Transform3D();
            Transform3D xformPlace = new Transform3D();
            Transform3D xformXYRot = new Transform3D();
            Transform3D xformZ = new Transform3D();

            //find angle in XY plane
            double angleXYPlane = Math.toDegrees(Math.atan2( dy, dx ));
            if (angleXYPlane < 0) {angleXYPlane += 360;}
            //find angle between this node and the z axis
            double angleZ = Math.toDegrees(Math.asin(dz / l));

            angleXYPlane = Math.toRadians(angleXYPlane);
            angleZ = Math.toRadians(angleZ);
            // Rotating about X by asin(dz/l) tilts the cylinder's Y axis toward +Z by the
            // segment's slope.
            xformZ.rotX(angleZ);
            xformMove.setTranslation(new Vector3d((l / 2) * (Math.cos(angleXYPlane)), ((l / 2) * Math.sin(angleXYPlane)), ((l / 2) * Math.sin(angleZ))));
            xformMove.setTranslation(new Vector3d(0, (l / 2), 0));

            xformPlace.setTranslation(new Vector3d(x0, y0, z0));
            xformXYRot.setRotation(new AxisAngle4d(0, 0, 1, (angleXYPlane - Math.PI / 2)));

            // The matrices are multiplied right to left: the half-length shift along Y puts the
            // cylinder's base at the origin, then it is tilted, turned in XY and placed at the
            // start point.
            xform.setIdentity();
            xform.mul(xformPlace);
            xform.mul(xformXYRot);
            xform.mul(xformZ);
            xform.mul(xformMove);

            xg = new TransformGroup(xform);
            xg.addChild(cylinder);
        }

        return xg;
    }

    ////////////////////////
    // dialogs
    ////////////////////////

    public class ViewOptionsPanel extends JPanel {
        /**
         * Widgets mirror the outer view's mShowAxes, mFlatLayers, mLayerOffsetZ and mDeviceAlpha;
         * nothing is written back until applyUiData.
         */
        protected JCheckBox mCbShowAxes;
        protected JCheckBox mCbFlatLayers;
        protected JTextField mTxtLayerOffsetZ;
        protected JSlider mSlideDeviceTransparency;

        /**
         * Holds the layer-offset field; it is enabled only while Flat layers is checked.
         */
        protected JPanel mPnlFlatLayerOpts;

        /**
         * populateUiData runs last, after every widget and mPnlFlatLayerOpts exist, because it
         * fires the toggle listener that uses them.
         */
        public ViewOptionsPanel() {
            GridBagManager l = GridBagManager.layout(this);

            mCbShowAxes = l.add(new JCheckBox("Show axes"));
            l.newline();

            mCbFlatLayers = l.add(new JCheckBox("Flat layers"));
            mCbFlatLayers.addActionListener(mFlatLayersToggleListener);
            l.newline();

            mPnlFlatLayerOpts = l.push(GridBagManager.LEFT_REMAINX.noInsets());
              l.indent();
              l.add("Layer offset: ");
              mTxtLayerOffsetZ = l.add(new JTextField(10));
              l.pop();
            l.newline();

            l.add("Devices:");
            l.newline();
            l.push(GridBagManager.LEFT_REMAINX.noInsets());
              l.indent();
              // The slider value is used directly as mDeviceAlpha, with labels only at the Clear
              // and Opaque ends.
              mSlideDeviceTransparency = l.add(new JSlider(0, 255, mDeviceAlpha), GridBagManager.LEFT_REMAINX);
              Hashtable<Integer, JComponent> transparencyLabels = new Hashtable<Integer, JComponent>();
              transparencyLabels.put(0, new JLabel("Clear"));
              transparencyLabels.put(255, new JLabel("Opaque"));
              mSlideDeviceTransparency.setLabelTable(transparencyLabels);
              mSlideDeviceTransparency.setPaintLabels(true);
              l.pop();

            populateUiData();
        }

        /**
         * Copies the current view settings into the widgets, then calls the toggle listener with a
         * null event to bring the offset panel's enabled state in line with the checkbox.
         */
        public void populateUiData() {
            mCbShowAxes.setSelected(mShowAxes);
            mCbFlatLayers.setSelected(mFlatLayers);
            mTxtLayerOffsetZ.setText(mUserUnit.toUserStr(mLayerOffsetZ));
            mFlatLayersToggleListener.actionPerformed(null);
            mSlideDeviceTransparency.setValue(mDeviceAlpha);
        }

        /**
         * Only the offset field is checked, and only while enabled, so text left in a disabled
         * field never blocks OK.
         */
        public boolean validateUiData() {
            try {
                if (mTxtLayerOffsetZ.isEnabled()) {
                    AFieldValidator.validateDouble(mTxtLayerOffsetZ);
                }
                return true;
            } catch (AFieldValidator.AFieldValidationException e) {
                return false;
            }
        }

        /**
         * Writes back each setting that differs from its widget and returns true if any did, which
         * tells the caller to rebuild. The offset is parsed in user units, with the current value
         * as default, and then converted back to database units.
         */
        public boolean applyUiData() {
            if (!validateUiData()) { return false; }

            boolean needRefresh = false;
            if( mShowAxes != mCbShowAxes.isSelected() ) {
                mShowAxes = mCbShowAxes.isSelected();
                needRefresh = true;
            }
            if( mFlatLayers != mCbFlatLayers.isSelected() ) {
                mFlatLayers = mCbFlatLayers.isSelected();
                needRefresh = true;
            }
            if (mTxtLayerOffsetZ.isEnabled()) {
                long uiLayerOffsetZ = mUserUnit.fromUser(AFieldValidator.getDouble(
                        mTxtLayerOffsetZ, mUserUnit.toUser(mLayerOffsetZ)));
                if( mLayerOffsetZ != uiLayerOffsetZ ) {
                    mLayerOffsetZ = uiLayerOffsetZ;
                    needRefresh = true;
                }
            }
            if( mDeviceAlpha != mSlideDeviceTransparency.getValue() ) {
                mDeviceAlpha = mSlideDeviceTransparency.getValue();
                needRefresh = true;
            }

            return needRefresh;
        }

        /**
         * Enables or disables the whole offset panel to follow the Flat layers checkbox.
         */
        protected ActionListener mFlatLayersToggleListener = e ->
                UIUtil.setEnabled(mPnlFlatLayerOpts, mCbFlatLayers.isSelected());
    }

    public class ViewOptionsDialog extends DbDialog {
        /**
         * The options form shown in this dialog; mOk validates it and applies its values.
         */
        protected ViewOptionsPanel mOptionsPanel;

        public ViewOptionsDialog(Window owner) {
            // The dialog is tied to the outer view's database.
            super(DesignView3D.this.mDb, owner);

            setTitle("3D View Options");

            GridBagManager l = GridBagManager.layout((Container) getContentPane());

            mOptionsPanel = l.add(new ViewOptionsPanel());
            l.newline();

            l.pushFillXRemainX();
            l.addFillX();
            JButton  btnOk     = l.add(new JButton("OK"));
            JButton  btnCancel = l.add(new JButton("Cancel"));
            l.pop();

            // Escape and Cancel close the dialog without applying anything.
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
            btnOk.addActionListener(mOk);
            pack();
            UIUtil.center(this);
        }

        /**
         * Invalid input leaves the dialog open. Otherwise the settings are applied and the scene
         * is rebuilt only if something changed, then the dialog closes.
         */
        protected ActionListener mOk = e -> {
            if (!mOptionsPanel.validateUiData()) {
                return;
            }
            if (mOptionsPanel.applyUiData()) {
                resetContent(); // if something changed, regenerate
            }
            UIUtil.closeWindow(this);
        };
    }

    /**
     * Returns a new empty list on each call; this view adds no items to the View menu.
     */
    public List<JMenuItem> getViewMenu() { return new ArrayList<JMenuItem>(); }

    /**
     * Returns the live list built by initActions, not a copy.
     */
    public List<Action> getToolBarActions() { return mToolBarActions; }


    ///////////////////////////
    // whitelist
    ///////////////////////////

    protected boolean isAllowed(DevicePath path) {
        // A null whitelist allows every path.
        return mAllowPaths == null || mAllowPaths.contains(path);
    }

    /**
     * A null whitelist allows every instance.
     */
    protected boolean isAllowed(HierInst<? extends DbObject> hierInst) {
        return mAllowHierInsts == null || mAllowHierInsts.contains(hierInst);
    }

    /**
     * Does nothing unless Only selected was chosen. Otherwise it creates both whitelists and adds
     * every hierarchical instance in the database's current selection. The new non-null sets then
     * switch getPins and getWires to whitelist filtering.
     */
    protected void prepareWhitelist(boolean selected, boolean logical, boolean physical) {
        if (!selected) {return;}
        Selection sel = Selection.getCurrentSelectionForDb(mDb);
        mAllowPaths = new HashSet<DevicePath>();
        mAllowHierInsts = new HashSet<HierInst<DbObject>>();

        for (HierInst<DbObject> hierInst : sel.getAllHierInsts()) {
            addAllowedObjects(hierInst, logical, physical);
        }
    }

    /**
     * Allows the instance itself and every ancestor path, so drawDevice does not prune an ancestor
     * before reaching it when a view limit is also set. For a device the path is extended by the
     * device itself so that it is drawn too. With the physical flag, each physically connected net
     * object is added with both flags false, so the expansion goes only one level deep.
     */
    protected void addAllowedObjects(HierInst<? extends DbObject> hierInst, boolean logical, boolean physical) {
        // The cast is unchecked; the set stores instances of any DbObject subtype under the
        // DbObject type.
        mAllowHierInsts.add((HierInst<DbObject>) hierInst);
        DevicePath path = hierInst.getPath();
        if (hierInst.getDbObject() instanceof Device) {
            path = path.addPath(new DevicePath((Device)hierInst.getDbObject())); //want children too
        }
        DevicePath ancestor = path;
        while (ancestor != null) {
            mAllowPaths.add(ancestor);
            ancestor = ancestor.getParent();
        }
        if (physical && hierInst.getDbObject() instanceof NetObject) {
            NetObject netObj = (NetObject) hierInst.getDbObject();
            for (HierInst<NetObject> connected
                    : PhysicalNetUtil.getPhysConnected(HierInst.create(path, netObj),true))
            {
                addAllowedObjects(connected, false, false);
            }
        }
    }

    /**
     * Modal dialog whose mOK becomes true only through OK; Cancel and Escape leave it false. The
     * two connectivity checkboxes are enabled only while Only selected is checked. If they were
     * ticked before Only selected was cleared they stay ticked, but prepareWhitelist then ignores
     * them.
     */
    private static class View3DStartupDialog extends DbDialog {

        private boolean mOK = false;
        private JCheckBox mCbSelected, mCbVisible;
        private JCheckBox mCbLogicalConnected, mCbPhysicalConnected;

        public View3DStartupDialog(Db db) {
            super(db, OrbitIO.getMainWindow(), "3D Viewer Startup");
            setModal(true);

            GridBagManager l = GridBagManager.layout((Container) getContentPane());

            mCbVisible = new JCheckBox("Only visible objects in Current 2D view");
            mCbSelected = new JCheckBox("Only selected objects");
            mCbLogicalConnected = new JCheckBox("Associated logical connected objects");
            mCbLogicalConnected.setEnabled(false);
            mCbPhysicalConnected = new JCheckBox("Associated physical connected objects");
            mCbPhysicalConnected.setEnabled(false);

            mCbSelected.addItemListener(e -> {
                //selected shapes state affects the connectivity available
                mCbLogicalConnected.setEnabled(mCbSelected.isSelected());
                mCbPhysicalConnected.setEnabled(mCbSelected.isSelected());
            });

            l.push("Option", GridBagManager.FILLX);
            l.add(mCbVisible, GridBagManager.LEFT); l.newline();
            l.add(mCbSelected, GridBagManager.LEFT); l.newline();
            l.add(mCbLogicalConnected, GridBagManager.LEFT); l.newline();
            l.add(mCbPhysicalConnected, GridBagManager.LEFT);
            l.pop(); l.newline();

            JButton okBtn = new JButton("OK");
            okBtn.addActionListener(e -> {
                mOK = true;
                UIUtil.closeWindow(View3DStartupDialog.this);
            });

            JButton cancelBtn = new JButton("Cancel");

            l.push(GridBagManager.RIGHT_REMAINX);
            l.add(okBtn);
            l.add(cancelBtn);
            l.pop();
            UIUtil.makeFootButton(okBtn);
            UIUtil.enableEscapeClose(this, cancelBtn);

            setMinimumSize(new Dimension(200, 150));
            pack();
            UIUtil.center(this);
        }
    }


    /**
     * Returns null if the startup dialog is not accepted. currentView must be a DesignView2D,
     * because of the cast. Its view bounds are used for the initial zoom whether or not the
     * visible-only limit is chosen. The limit and the whitelist are set before resetContent
     * because scene building reads them, and zoomTo comes after the scene exists.
     */
    public static DesignView3D show3D(AAppView currentView, Db db) {
        View3DStartupDialog dialog = new View3DStartupDialog(db);
        dialog.setVisible(true);
        if(!dialog.mOK) { return null; }

        DesignView2D v2d = (DesignView2D)currentView;
        ARect worldBound = v2d.getViewBounds();

        DesignView3D v3d = new DesignView3D(db);
        if (dialog.mCbVisible.isSelected()) {
            v3d.mLimitedWorld = v2d.getViewBounds();
        }

        boolean selected = dialog.mCbSelected.isSelected();
        boolean logical = dialog.mCbLogicalConnected.isSelected();
        boolean physical = dialog.mCbPhysicalConnected.isSelected();
        v3d.prepareWhitelist(selected, logical, physical);

        v3d.resetContent();
        v3d.zoomTo(worldBound);
        return v3d;
    }

}
