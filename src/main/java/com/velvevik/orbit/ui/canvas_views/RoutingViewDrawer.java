/*
 * Draws, for each device, the metals, obstacles, pins and wires on the layers the user picked for
 * that device's path, and always recurses into children and draws a grid and outline per device.
 * The factory first shows a modal LayerChooser; cancelling it aborts creating the view. Otherwise
 * the chosen (path, layer) pairs go through setLayers and addLayer into mDevicePaths and mLayers.
 * Each per-device drawer tests a layer against mLayers through drawLayer, which stores the answer
 * per layer. The metal, obstacle, pad and wire overrides all route through that test.
 */
package com.velvevik.orbit.ui.canvas_views;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.Obstacle;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.dbui.render.LayerListRenderer;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.DevicePathChooser;
import com.velvevik.orbit.ui.core.DesignCanvas2D;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Renders the metals, obstacles, pins and wires of the layers chosen by the user.
 */
public class RoutingViewDrawer extends DefaultViewDrawer {
    public static final String NAME = "Routing View";


    public RoutingViewDrawer(DesignCanvas2D canvas) {
        super(canvas);
    }


    public String getName() { return NAME; }

    public DeviceDrawer getDeviceDrawer(DevicePath devicePath, AffineTransform parentTransform, DrawContext drawContext) {
        return new RoutingViewDeviceDrawer(devicePath, parentTransform, drawContext);
    }
    
    
    /**
     * Holds the paths with at least one chosen layer; drawDevice draws a device's own contents
     * only when its path is in here.
     */
    protected HashSet<DevicePath> mDevicePaths = new HashSet<DevicePath>();
    /**
     * Holds the chosen (path, layer) pairs, including copies pushed to child devices by addLayer;
     * drawLayer reads it.
     */
    protected HashSet<HierInst<Layer>> mLayers = new HashSet<HierInst<Layer>>();
    
    
    protected class RoutingViewDeviceDrawer extends DefaultDeviceDrawer {
        public RoutingViewDeviceDrawer(DevicePath devicePath, AffineTransform parentTransform, DrawContext drawContext) {
            super(RoutingViewDrawer.this, RoutingViewDrawer.this.mCanvas, devicePath, parentTransform, drawContext);
        }

        @Override protected void drawDevice(Graphics2D g, boolean highlightDraw, ARect bounds, boolean selected) {
            // A device with no chosen layer skips its own contents but still draws its children,
            // grid and outline. For example, if only layers of top/a were chosen, top shows just
            // its grid and outline while top/a also shows its shapes.
            if(mDevicePaths.contains(mPath)) {
                drawMetals();
                drawObstacles();
                drawPins();
                drawWires();
            }
            drawChildren(highlightDraw);
            AGeom deviceShape = getDeviceShape();
            Shape screenShape = getScreenShape(deviceShape);
            Rectangle screenBounds = screenShape == null ? null : screenShape.getBounds();
            if(selected) {
                g.setColor(Color.WHITE);
                g.draw(screenShape);
            }
            // A null colour for the path stops here, so grid and outline are skipped, though the
            // children and any selection outline are already drawn.
            APatternColor colorDevice = mDrawContext.colorizer.getColor(mPath);
            if(colorDevice == null)
                return;
            drawGrid();
            drawBackgroundOutline(g, screenBounds, screenShape, selected);
        }

        @Override protected void drawMetal(Metal m) {
            if(drawLayer(m.getLayer()))
                super.drawMetal(m);
        }
        
        /**
         * Replaces the default obstacle drawing so that each obstacle's shapes are filtered one by
         * one, by layer and by the colorizer.
         */
        @Override protected void drawObstacles() {
            DeviceTemplate t = mDevice.getTemplate();
            if(t == null) return;
            for(Obstacle obstacle : t.getObstacles())
                for(LayerShape ls : obstacle.getLayerShapes()) {
                    // If the Layer should not be drawn, skip it
                    if(!drawLayer(ls.getLayer()))
                        continue;
                    APatternColor c = mDrawContext.colorizer.getColor(mPath, obstacle, ls.getLayer());
                    if(c == null)
                        continue;
                    // The graphics are chosen for the selected state when either the obstacle or
                    // this particular layer shape is selected.
                    boolean select = isSelected(obstacle) || isSelected(ls);
                    Graphics2D g = getDrawGraphics(select);
                    super.drawObstacleShape(g, obstacle, ls);
                }
        }
                
        /**
         * Per-drawer store of drawLayer answers, keyed by Layer alone because the path is fixed
         * for this drawer.
         */
        protected HashMap<Layer, Boolean> mDrawLayers = new HashMap<Layer, Boolean>();
        /**
         * The first query for a layer tests the pair (mPath, l) against mLayers and stores the
         * result; later queries for that layer read the stored value. The test builds a new
         * HierInst, so it depends on HierInst's equals and hashCode.
         */
        protected boolean drawLayer(Layer l) {
            if(!mDrawLayers.containsKey(l))
                mDrawLayers.put(l, mLayers.contains(new HierInst<Layer>(mPath, l)));
            Boolean b = mDrawLayers.get(l);
            // Cannot be null, since the key was stored just above from a boolean result.
            assert b != null;
            return b;
        }

        /**
         * A pad on an unchosen layer returns null instead of its screen rectangle.
         */
        @Override protected Rectangle drawPad(Graphics2D g, AffineTransform xform, LayerShape padLayerShape, Color c, AGeom padGeom, boolean forceDrawAll) {
            return drawLayer(padLayerShape.getLayer()) ? super.drawPad( g, xform, padLayerShape, c, padGeom, forceDrawAll) : null;
        }
        /**
         * Wires on unchosen layers report false without being drawn.
         */
        @Override protected boolean drawWire(Graphics2D g, Wire w, Color c, boolean forceDrawAll) {
            if(!drawLayer(w.getLayer())) return false;
            return super.drawWire(g, w, c, forceDrawAll);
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

        // Returns null both for a null canvas and when the user cancels the layer dialog, so no
        // view is created in either case.
        public DesignCanvas2D.ViewDrawer create(DesignCanvas2D canvas) {
            if(!isAvailable(canvas))
                return null;
            RoutingViewDrawer rvd = new RoutingViewDrawer(canvas);

            Iterator<HierInst<Layer>> layers = LayerChooser.getLayers(canvas, canvas.getDb());
            if(layers == null) return null;
            rvd.setLayers(layers);
            
            return rvd;
        }
        
    };
    
        /**
         * Both sets are cleared first, so a null iterator leaves nothing chosen. Each element is
         * added as topmost so it spreads to same-substrate children.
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
            // Copies the same Layer object down to each child path whose substrate is the same
            // object as this path's, recursing through each such child. For example, M2 chosen on
            // top also reaches top/a and top/a/b when both share top's substrate, but a child on a
            // different substrate stops that branch. Repeated pairs are absorbed by the sets.
            if(!topmost) return;
            for(DevicePath dp : hl.getPath().getChildren())
                if(dp.getSubstrate() == hl.getPath().getSubstrate())
                    addLayer(new HierInst<Layer>(dp, hl.getDbObject()), true);
            }
    
        
        
    /**
     * Add a layer to the set of layers being drawn in this view.
     */
        public void addLayer(String s, String layer) {
        // Each check logs an error and returns without touching the sets. The checks cover no
        // canvas, no database, a path string that does not parse or parses empty, a path with no
        // substrate, or a layer name the substrate lacks.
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
        Substrate substrate = dp.getSubstrate();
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

        
        
        /**
         * Modal dialog in which the user picks a device path from a tree and double-clicks layers
         * of that path's substrate to add (path, layer) pairs to a bottom list. Double-clicking
         * entries in that list removes them. OK requires at least one entry, and getSelectedLayers
         * returns the entries only after OK.
         */
        @SuppressWarnings("serial")
    public static class LayerChooser extends ADialog {
            
        /**
         * Because the dialog is modal, setVisible returns only after it closes, so the selection
         * read afterwards is final. A null result means the user did not confirm.
         */
        public static Iterator<HierInst<Layer>> getLayers(Component owner, Db db) {
            LayerChooser dlg = new LayerChooser(owner, db);
            dlg.setVisible(true);
            List<HierInst<Layer>> selLayers = dlg.getSelectedLayers();
            return selLayers == null? null : selLayers.iterator();      
        }
        
        protected DevicePathChooser.Panel          mDeviceChooser;
        protected JList<Layer>               mLstLayers;
        protected JList<HierInst<Layer>>      mLstSelectedLayers;
        
        /** Constructs the dialog. Use getLayers() to show a chooser and get the Layers from the user. */
        public LayerChooser(Component owner, Db db) {
            super(owner);
            setTitle("Select Device Layers");
            setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
            GridBagManager l = GridBagManager.layout(this);
            ASplitPane outerSplit = (ASplitPane)l.add(new ASplitPane(0), GridBagManager.FILLALL_REMAINX);

            ASplitPane innerSplit = new ASplitPane();
            outerSplit.setTopComponent(innerSplit);
            
            mDeviceChooser = new DevicePathChooser.Panel(db);
            innerSplit.setLeftComponent(new JScrollPane(mDeviceChooser));
            mLstLayers = new JList<Layer>(new DefaultListModel<Layer>());
            innerSplit.setRightComponent(new JScrollPane(mLstLayers));
            mLstLayers.setCellRenderer(new LayerListRenderer());
            mLstLayers.addMouseListener(mLayerMouseAdapter);
            
            JPanel btm = new JPanel();
            outerSplit.setBottomComponent(btm);
            GridBagManager lBtm = GridBagManager.layout(btm);
            lBtm.addNl("Selected Device Layers:");
            mLstSelectedLayers = new JList<HierInst<Layer>>(new DefaultListModel<HierInst<Layer>>());
            lBtm.add(new JScrollPane(mLstSelectedLayers), GridBagManager.FILLALL_REMAINX);
            mLstSelectedLayers.setCellRenderer(mSelLayerListCellRenderer);
            mLstSelectedLayers.addMouseListener(mSelLayerMouseAdapter);
            
            l.newline();
            l.pushFillXRemainX();
            l.addFillX();
            JButton btnOk = (JButton)l.add(new JButton("OK"));
            JButton btnCancel = (JButton)l.add(new JButton("Cancel"));
            l.pop();
            
            mDeviceChooser.setDb(db);
            
            UIUtil.enableEscCloseDefaultMinSize(this, btnCancel, btnOk);
            pack();
            UIUtil.center(this);
            
            // OK with an empty selection list shows a message and keeps the dialog open; only a
            // confirmed OK sets userOked before closing.
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Check that something has been added
                    if(mLstSelectedLayers.getModel().getSize() == 0) {
                        JOptionPane.showMessageDialog(LayerChooser.this, "At least one layer must be selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
                        return;
                    }
                    userOked = true;
                    UIUtil.closeWindow(LayerChooser.this);
                }
            });
        }
        
        /**
         * Set only by the OK handler; any other way of closing leaves it false, so
         * getSelectedLayers returns null.
         */
        protected boolean userOked = false;

        /**
         * The device path listener is attached once the dialog becomes displayable.
         */
        @Override public void addNotify() {
            super.addNotify();
            mDeviceChooser.addChooserListener(mDevicePathListener);
        }
        
        protected DevicePathChooser.Panel.ChooserListener mDevicePathListener = new DevicePathChooser.Panel.ChooserListener() {
            public void pathActivated(DevicePath p) { }
            // Rebuilding happens only on a change of substrate, which mCurSubstrate tracks. Layers
            // are listed in Layer.TopFirstSort order.
            public void pathSelected(DevicePath p) {
                Substrate newSubst = p.getDevice().getSubstrate();
                if(newSubst == null || newSubst == mCurSubstrate) {
                    // No new Substrate for the path, so keep the layer list and only clear its selection
                    mLstLayers.clearSelection();
                    return;
                }
                mCurSubstrate = newSubst;
                @SuppressWarnings("unchecked")
                DefaultListModel<Layer> layers = (DefaultListModel<Layer>)mLstLayers.getModel();
                layers.clear();
                for(Layer layer : newSubst.getLayers(Layer.TopFirstSort)) {
                    layers.addElement(layer);
                }
            }
        };
        
        /**
         * Holds the substrate whose layers the list currently shows; it is null until the first
         * path with a substrate is selected.
         */
        protected Substrate mCurSubstrate = null;
        
        /**
         * Only a left double-click that is not a popup trigger adds layers, and only while a
         * device path is selected.
         */
        protected MouseAdapter mLayerMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1 || e.isPopupTrigger())
                    return;
                DevicePath curDevPath = mDeviceChooser.getSelectedPath();
                if(curDevPath == null)
                    return;
                // Each selected layer is paired with the current path. A pair already in the list
                // is not added twice, but it is still selected and scrolled into view.
                for(Layer layer : mLstLayers.getSelectedValuesList()) {
                    HierInst<Layer> hl = new HierInst<Layer>(curDevPath, layer);
                    @SuppressWarnings("unchecked")
                    DefaultListModel<HierInst<Layer>> selLayers = (DefaultListModel<HierInst<Layer>>)mLstSelectedLayers.getModel();
                    if(!selLayers.contains(hl))
                        selLayers.addElement(hl);
                    mLstSelectedLayers.setSelectedValue(hl, true);
                }
            }
        };
        
        /** The selection list cell renderer */
        protected DefaultListCellRenderer mSelLayerListCellRenderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Null is passed as the value so the default renderer sets no text from the
                // object. The text is then set to the path's string, a slash and the layer name.
                super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
                @SuppressWarnings("unchecked")
                HierInst<Layer> hl = (HierInst<Layer>)value;
                String s = String.format("%s/%s", hl.getPath().toString(), hl.getDbObject().getName());
                setText(s);
                return this;
            }
        };

        protected MouseAdapter mSelLayerMouseAdapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click removes every selected entry from the list.
                if(e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1 || e.isPopupTrigger())
                    return;
                for(HierInst<Layer> hl : mLstSelectedLayers.getSelectedValuesList()) {
                    @SuppressWarnings("unchecked")
                    DefaultListModel<HierInst<Layer>> lm = (DefaultListModel<HierInst<Layer>>)mLstSelectedLayers.getModel();
                    lm.removeElement(hl);
                }
            }
        };
        
        /** Returns a list of the selected layers; or null if the user canceled the dialog. */
        public List<HierInst<Layer>> getSelectedLayers() {
            // Entries are copied into a new list in display order.
            if(!userOked)
                return null;
            LinkedList<HierInst<Layer>> result = new LinkedList<HierInst<Layer>>();
            ListModel<HierInst<Layer>> lm = mLstSelectedLayers.getModel();
            for(int i = 0; i < lm.getSize(); i++)
                result.add(lm.getElementAt(i));
            return result;
        }
            
    }

}
