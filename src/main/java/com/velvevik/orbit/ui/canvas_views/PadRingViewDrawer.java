/*
 * Draws each device's children, then the device's own background, grid and outline, its bump and
 * IO pad pins, and its wires. The canvas gets one RoutingViewDeviceDrawer per device path from
 * getDeviceDrawer, and the factory builds the view for any non-null canvas. A layer selection can
 * be recorded through setLayers and the two addLayer methods. These fill mDevicePaths and mLayers
 * and spread each chosen layer down the hierarchy to child devices on the same substrate.
 */
package com.velvevik.orbit.ui.canvas_views;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Renders the devices with their bump and IO pad pins.
 */
public class PadRingViewDrawer extends DefaultViewDrawer {

    public static final String NAME = "PadRing View";


    public PadRingViewDrawer(DesignCanvas2D canvas) {
        super(canvas);
    }


    public String getName() { return NAME; }

    public DeviceDrawer getDeviceDrawer(DevicePath devicePath, AffineTransform parentTransform, DrawContext drawContext) {
        return new RoutingViewDeviceDrawer(devicePath, parentTransform, drawContext);
    }
    
    
    /**
     * Holds the paths that received at least one layer through addLayer; setLayers empties it
     * before refilling.
     */
    protected HashSet<DevicePath> mDevicePaths = new HashSet<DevicePath>();
    /**
     * Holds every (device path, layer) pair added, including the copies made for child devices;
     * duplicates collapse because it is a set.
     */
    protected HashSet<HierInst<Layer>> mLayers = new HashSet<HierInst<Layer>>();
    
    
    protected class RoutingViewDeviceDrawer extends DefaultDeviceDrawer {
        protected HashMap<Layer, Boolean> mDrawLayers = new HashMap<Layer, Boolean>();
        public RoutingViewDeviceDrawer(DevicePath devicePath, AffineTransform parentTransform, DrawContext drawContext) {
            super(PadRingViewDrawer.this, PadRingViewDrawer.this.mCanvas, devicePath, parentTransform, drawContext);
        }

        /**
         * Children are drawn first, so this device's background, grid, outline, pins and wires
         * come after them. The white selection outline is drawn before the colour check. So when
         * the colorizer returns null for this path, a selected device still gets its outline but
         * nothing else.
         */
        @Override protected void drawDevice(Graphics2D g, boolean highlightDraw, ARect bounds, boolean selected) {
            drawChildren(highlightDraw);
            AGeom deviceShape = getDeviceShape();
            Shape screenShape = getScreenShape(deviceShape);
            Rectangle screenBounds = screenShape == null ? null : screenShape.getBounds();
            if(selected) {
                g.setColor(Color.WHITE);
                g.draw(screenShape);
            }
            APatternColor colorDevice = mDrawContext.colorizer.getColor(mPath);
            if(colorDevice == null)
                return;
            drawDeviceBackground(g, colorDevice, screenShape, bounds, selected);
            drawGrid();
            drawBackgroundOutline(g, screenBounds, screenShape, selected);
            drawMyPins();
            drawWires();
        }

        /**
         * Accepts every layer, so drawPad always passes through to the default pad drawing.
         */
        protected boolean drawLayer(Layer l) {
            return true;
        }

        @Override protected Rectangle drawPad(Graphics2D g, AffineTransform xform, LayerShape padLayerShape, Color c, AGeom padGeom, boolean forceDrawAll) {
            return drawLayer(padLayerShape.getLayer()) ? super.drawPad( g, xform, padLayerShape, c, padGeom, forceDrawAll) : null;
        }
        
        /**
         * Pins of any other template type are skipped, and a device with no template draws no pins
         * at all.
         */
        protected void drawMyPins() {
            // given the device, draw the pins and pads
            DeviceTemplate t = mDevice.getTemplate();
            if(t == null)
                return;
            for(PinInstance p : mDevice.getPins()) {
                PinTemplate.Type type = p.getPinTemplate().getType();
                if(type == PinTemplate.Type.BUMPPAD || type == PinTemplate.Type.IOPAD)
                    drawPinInst(p, false, false);
            }
    }
    }
    
    //
    // Factory        
    //
    public static final DesignCanvas2D.ViewDrawerFactory Factory = new DesignCanvas2D.ViewDrawerFactory() {

        public String getName() { return NAME; }

        public boolean isAvailable(DesignCanvas2D canvas) {
            return canvas != null;
        }

        public DesignCanvas2D.ViewDrawer create(DesignCanvas2D canvas) {
            if(!isAvailable(canvas))
                return null;
            return new PadRingViewDrawer(canvas);
        }
        
    };
    
        /**
         * Both sets are cleared first, so a null iterator leaves the view with no layers. Each
         * element is added as topmost so it spreads to same-substrate children.
         */
        public void setLayers(Iterator<HierInst<Layer>> layers) {
            mDevicePaths.clear();
            mLayers.clear();
            if(layers == null) return;
            while(layers.hasNext()) addLayer(layers.next(), true);
        }
    
    
    /** Add a layer to the set of layers being drawn in this view. If topmost is set, the layer is also
     * added for all child devices that use the same substrate.
     * @param hl the HierInst[Layer] to be added.
     * @param topmost whether to also add the layer for child devices on the same substrate
     */
        public void addLayer(HierInst<Layer> hl, boolean topmost) {
            mDevicePaths.add(hl.getPath());
            mLayers.add(hl);
            // Recursion copies the same Layer object to each child path whose substrate is the
            // same object as the parent's. For example, M1 added at top reaches top/a when top/a
            // shares top's substrate, then top/a's children in turn; a child on another substrate
            // ends that branch.
            if(!topmost) return;
            for(DevicePath dp : hl.getPath().getChildren())
                if(dp.getSubstrate() == hl.getPath().getSubstrate())
                    addLayer(new HierInst<Layer>(dp, hl.getDbObject()), true);
            }
    
        
        
    /** Add a layer to the set of layers being drawn in this view. */
        public void addLayer(String s, String layer) {
        // Each failed check logs an error and returns without changing the sets. The substrate
        // comes from the last element of the parsed path, and the layer is looked up by name in
        // it.
        if (mCanvas == null) {
            ALog.logError("RoutingViewDrawer: Not currently associated with a DesignCanvas2D.");
            return;
        }
        Db db = mCanvas.getDb();
        if (db == null) {
            ALog.logError("RoutingViewDrawer: Unable to get a Db from the canvas.");
            return;
        }
        DevicePath dp = DevicePath.fromString(db, s);
        if (dp == null || dp.isEmpty()) {
            ALog.logError("RoutingViewDrawer: Invalid DevicePath '%s'.", new Object[] { s });
            return;
        }
        Substrate substrate = dp.getLast().getSubstrate();
        if (substrate == null) {
            ALog.logError("RoutingViewDrawer: The specified DevicePath '%s' has no susbstrate.",
                    new Object[] { s });
            return;
        }
        Layer l = substrate.getLayer(layer);
        if (l == null) {
            ALog.logError("RoutingViewDrawer: The Substrate '%s' for DevicePath '%s' does not contain a Layer named '%s'.", new Object[] { substrate.getName(),
                    s, layer });
            return;
        }
        addLayer(new HierInst<Layer>(dp, l), true);
        }

}
