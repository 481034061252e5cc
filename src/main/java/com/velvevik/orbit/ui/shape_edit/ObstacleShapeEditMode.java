/*
 * Edits obstacle shapes that belong to a device template, each drawn on a chosen layer of the
 * substrate. The selected layer is kept in mLayer, and changing the device path drops it when it
 * belongs to a different substrate. Lookups work like the other shape modes, and a command lookup
 * also adopts the found obstacle's path and layer. Creating a shape makes a Routing obstacle in
 * the path's device template, adds the geometry on mLayer and invalidates that layer's index
 * inside one history transaction. A layer is picked automatically when drawing starts without one,
 * or by hand through the Change button.
 */
package com.velvevik.orbit.ui.shape_edit;

import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitApp.ChangeWarningSilencer;
import com.velvevik.orbit.cmd.ShapeCommands;
import com.velvevik.orbit.cmd.ShapeCommands.HierGeom;
import com.velvevik.orbit.cmd.ShapeCommands.ObstacleGeom;
import com.velvevik.orbit.cmd.ShapeCommands.OwnedGeom;
import com.velvevik.orbit.ui.LayerChooser;
import com.velvevik.orbit.ui.core.DesignView2D;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * DesignViewMode for editing a device-template's obstacle shapes.
 */
public class ObstacleShapeEditMode extends ShapeEditMode<Obstacle> {
    /**
     * The settings key is the fully qualified class name.
     */
    public static final String SettingsSection = ObstacleShapeEditMode.class.getName();
    public static final String MODE_NAME = ObstacleShapeEditMode.class.getSimpleName();

    /**
     * Creates and installs a new ObstacleShapeEditMode into the given design-view
     *  but does not alter any of the contents of the design-view.
     */
    public static ObstacleShapeEditMode install(DesignView2D view) {
        // The mode is installed without setting a device path.
        ObstacleShapeEditMode osem = new ObstacleShapeEditMode();
        view.setMode(osem);
        return osem;
    }

    /**
     * Creates and installs a new ObstacleShapeEditMode into the given design-view, and sets
     *  it to edit the given device path.
     */
    public static ObstacleShapeEditMode startEdit(DesignView2D view,
                                                  DevicePath path, LayerShape shape,
                                                  boolean showOptionsUI)
    {
        // A null view yields null, and no mode is created.
        if (view == null) { return null; }

        ObstacleShapeEditMode osem = new ObstacleShapeEditMode();
        osem.setShowOptionsUIOnInstall(showOptionsUI);
        view.setMode(osem);
        // The overridden setDevicePath also checks the current layer against the new path's
        // substrate.
        osem.setDevicePath(path);
        return osem;
    }

    /**
     * A null value means no layer is chosen; createOwnedGeom uses it directly, and drawing only
     * starts once it is set.
     */
    protected Layer mLayer = null;

    /** {@inheritDoc} */
    @Override
    public String getSettingsSection() { return SettingsSection; }

    /** {@inheritDoc} */
    @Override
    public String getModeName() { return MODE_NAME; }

    /** {@inheritDoc} */
    @Override
    public String getCreatedObjectName() { return "obstacle"; }

    /** {@inheritDoc} */
    @Override
    protected HierGeom<Obstacle>
    findShape(APoint2D loc, boolean useCp) {
        // One screen pixel in world units is the hit tolerance.
        final long delta = getWorldLen(1); // 1 pixel

        if (!useCp) {
            return ShapeCommands.findObstacleShapeAtLoc(
                    mView.getDb(), loc.getX(), loc.getY(), delta, (mDevicePath == null) ? null : ""+mDevicePath);
        }

        final String strDPath = (mDevicePath == null) ? "null" : String.format("\"%s\"", mDevicePath);
        clearEditShape(false);
        final HierGeom<Obstacle> hgo = (HierGeom<Obstacle>) Cp.exec(
                "iseShape = ShapeCommands.findObstacleShapeAtLoc(curDb(), %dL, %dL, %dL, %s)",
                loc.getX(), loc.getY(), delta, strDPath);
        // On a hit, the path is set first, which may clear a layer from another substrate, and
        // then the obstacle's own layer is applied.
        if (hgo instanceof HierGeom) {
            Cp.exec("iseShape = iseShape.getOwnedGeom()");
            setDevicePath(hgo.getPath());
            setLayer( ((ObstacleGeom)hgo.getOwnedGeom()).getLayer() );
        }
        return hgo;
    }

    /** {@inheritDoc} */
    @Override
    protected HierGeom<Obstacle>
    createOwnedGeom(AGeom geom) {
        // Inverse transform the geometry so it is in the device's coordinate system.
        geom = geom.transform(mDevicePath.getInverseTransform());

        // Geometry is rendered as argument text after being mapped into device coordinates.
        final String geomCmd = geom.getAsStringArg();

        // All creation commands form one "Create Shape" history step.
        try ( DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mView.getDb(), "Create Shape") ) {
            Cp.exec("unset(\"iseShape\")");
            Cp.exec("unset(\"iseOwner\")");
            // The obstacle's owner template is resolved from the path string inside the command,
            // and the shape is placed on mLayer by its key.
            Cp.exec("iseOwner = Obstacle.create(curDb(), Obstacle.ObstacleType.Routing," +
                    "DevicePath.fromString(curDb(), \"%s\").getDeviceTemplate())", mDevicePath.toString());
            Cp.exec("iseShape = ShapeCommands.createObstacleShape(curDb(), iseOwner, \"%s\", %s)",
                    mLayer.getKeyStr(), geomCmd);
            Cp.exec("unset(\"iseOwner\")");

            // The template's index for this layer is invalidated while database change-monitor
            // warnings are suppressed.
            final DeviceTemplate devT = mDevicePath.getDeviceTemplate();
            try ( ChangeWarningSilencer cws = OrbitApp.suppressDbChangeMonitorWarnings() ) {
                devT.invalidateLayerIndex(mLayer);
            }
        }

        final Object o = Cp.exec(false, "iseShape");
        final OwnedGeom<Obstacle> og =
                ((o instanceof OwnedGeom) && (((OwnedGeom)o).getOwner() instanceof Obstacle)) ?
                        ((OwnedGeom)o) : null;

        // A result that is not an obstacle-owned geometry is logged, iseShape is cleared, and null
        // is returned.
        if (og == null) {
            ALog.logError(new RuntimeException(String.format("Unexpected command result %s", o)),
                    "Error creating LayerShape.");
            Cp.exec("unset(\"iseShape\")");
            return null;
        }
        return HierGeom.create(mDevicePath, og);
    }

    /** {@inheritDoc} */
    @Override
    protected void resetShapeOptions() {
        // Resetting the shape options also clears the layer choice.
        super.resetShapeOptions();
        setLayer(null);
    }

    @Override
    public void setDevicePath(DevicePath path) {
        // After the path changes, a layer from another substrate is dropped.
        super.setDevicePath(path);
        validateSelectedLayer();
    }

    @Override
    protected AGeom createShapeStartingAtPt(Class<? extends AGeom> type, APoint2D pt) {
        // Drawing needs a layer; if automatic selection fails, no shape is started and null is
        // returned.
        if (mLayer == null) {
            if (!selectLayer(true)) { return null; }
        }
        return super.createShapeStartingAtPt(type, pt);
    }

    /** {@inheritDoc} */
    @Override
    protected ShapeEditMode<Obstacle>.OptionsUI createOptionsUI() {
        return new ShapeEditMode<Obstacle>.OptionsUI() {
            /** {@inheritDoc} */
            @Override
            protected void initUI() {
                super.initUI();
                setTitle("Obstacle Shape Editing");
            }
            /** {@inheritDoc} */
            @Override
            protected void initOwnerOpts(GridBagManager l) {
                l.add("Layer:", GridBagManager.LEFT);
                mTxtLayer = (JTextField) l.add(createTextDisplay(), GridBagManager.FILLX);
                final JButton btnChangeLayer = (JButton) l.add(createChangeButton(), GridBagManager.LEFT);
                // The Change button always opens an interactive selection rather than an automatic
                // pick.
                btnChangeLayer.addActionListener(e -> selectLayer(false));
                l.newline();
            }
            /** {@inheritDoc} */
            @Override
            public void updateData() {
                // The field shows an empty string when no layer is chosen.
                super.updateData();
                String layerName = "";
                if (mLayer != null) {
                    layerName = mLayer.getName();
                }
                updateText(mTxtLayer, layerName);
            }

            JTextField mTxtLayer;
        };
    }

    /**
     * Stores the layer and refreshes the panel. If a shape is being edited and the layer differs
     * from its own, a command moves the shape to that layer; a null layer only clears the choice.
     */
    public void setLayer(Layer layer) {
        mLayer = layer;
        updateOptionsUI();

        if (getEditHierShape() == null) { return; }
        final ObstacleGeom obsGeom = (ObstacleGeom) getEditShape();
        if ((layer == null) || (obsGeom.getLayer() == mLayer)) { return; }
        Cp.exec("ShapeCommands.setObstacleShapeLayer(iseShape, \"%s\")", layer.getKeyStr());
        repaintView();
    }

    /**
     * In auto mode a missing substrate returns false without prompting, while manual mode first
     * asks for a device. Auto picks the first Route layer, then the first Mixed, Power or Signal
     * layer. With layers [Signal, Route] it picks Route. If neither kind exists, it falls back to
     * the chooser dialog, and a cancelled dialog returns false with the layer unchanged.
     */
    protected boolean selectLayer(boolean auto) {
        Substrate s = getSubstrate();
        if (s == null) {
            if (auto) { return false; }
            if (!selectDevice(null)) { return false; }
        }
        s = getSubstrate();
        if (s == null) { return false; }

        if (auto) {
            for(Layer l : s.getLayers()) {
                if (l.getType() == Layer.LayerType.Route) {
                    setLayer(l);
                    return true;
                }
            }
            for(Layer l : s.getLayers()) {
                switch (l.getType()) {
                    case Mixed:
                    case Power:
                    case Signal:
                        setLayer(l);
                        return true;
                }
            }
        }
        final Layer l = LayerChooser.getLayer(mView, s);
        if (l != null) {
            setLayer(l);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the layer lies on the current substrate. With no substrate it keeps
     * the layer but returns false; on a different substrate it clears the layer.
     */
    protected boolean validateSelectedLayer() {
        if (mLayer == null) { return false; }
        final Substrate s = getSubstrate();
        if (s == null) { return false; }
        if (mLayer.getSubstrate() == s) { return true; }
        setLayer(null);
        return false;
    }

    public void selectLoc(APoint2D worldLoc) {
        // Uses the command lookup so that iseShape, the path and the layer follow the hit; the
        // returned shape is not needed.
        findShape(worldLoc, true);
    }
}
