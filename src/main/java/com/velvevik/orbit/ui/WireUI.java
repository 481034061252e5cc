/*
 * Supplies the actions offered for selected wires: one factory for object actions and one for view
 * shortcut actions, plus the Action classes they build. Both factories count the wires in the
 * selection and return an empty iterator when there are none. Actions tied to a single wire are
 * added only when exactly one hierarchical wire instance is selected. Each action keeps the wire,
 * or the wire plus its DevicePath, that it was built with and acts on them when it fires.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.route_edit.InteractiveRouteEditMode;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Holds only static members; the private constructor prevents creating an instance.
 */
public class WireUI {
    private WireUI() {}

    
    /**
     * Offers Edit Route Path, Zoom To, Select and Show Me, but only for exactly one selected wire
     * instance. Zero wires gives an empty iterator, and several instances give an empty action
     * list.
     */
    public static final ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = (selection, constraints) -> {
        long count = 0;
        ArrayList<Wire> wires = new ArrayList<Wire>();
        for(Wire w : selection.get(Wire.class)) {
            wires.add(w);
        }
        count = wires.size();
       
        if (count == 0)
            return AEmptyItr.create();
        
        LinkedList<Action> actions = new LinkedList<Action>();
        // Hierarchical instances carry the DevicePath that the zoom, select and show actions need
        // in order to place the wire.
        List<HierInst<Wire>> wireInsts = AUtil.arrayList(selection.getSelectedHierInsts(Wire.class));
        if (wireInsts.size() == 1) {
            HierInst<Wire> wireInst = wireInsts.get(0);
            actions.add(new ActionEditWireRoutePath(wireInst));
            actions.add(new ActionZoomToHierWire(OrbitIO.getCurView(), wireInst.getPath(), wireInst.getDbObject()));
            actions.add(new OrbitGuiObjectActionRegistry.ActionSelectDbObject(wireInst.getDbObject(), wireInst.getPath()));
            actions.add(new ActionShowMeWire(wireInst.getPath(),wireInst.getDbObject()));
        }
        return actions.iterator();
    };
    
    /**
     * Feeds the view's shortcut menu under the group "Wire Actions". Delete covers every selected
     * wire, while route editing needs exactly one instance.
     */
    public static final OrbitGuiShortcutActionRegistry.ViewActionFactory ViewActionFactory = new OrbitGuiShortcutActionRegistry.ViewActionFactory() {
        public Iterator<Object> getActions(Db db, Selection selection, APoint2D worldPoint) {
            long count = 0;
            ArrayList<Wire> wires = new ArrayList<Wire>();
            for(Wire w : selection.get(Wire.class)) {
            	wires.add(w);
            }
            count = wires.size();

            if (count == 0L)
                return AEmptyItr.create();
            LinkedList<Object> actions = new LinkedList<Object>();

            if (count > 0) {
            	actions.add(new ActionDeleteSelectedWires(wires));
            }
            List<HierInst<Wire>> wiresInst = AUtil.arrayList(selection.getSelectedHierInsts(Wire.class));
            if (wiresInst.size() == 1) {
            	actions.add(new ActionEditWireRoutePath(wiresInst.get(0)));
            }

            return actions.iterator();
        }
        
        public String getGroupName() {
            return "Wire Actions";
        }
    };
   
    public static class ActionDeleteSelectedWires extends AbstractAction {
        protected List<Wire> mWires;
        
        public ActionDeleteSelectedWires(List<Wire> wires) {
            // The count is fixed in the label at construction; for example, 3 wires give "Delete
            // Selected Wires (3)".
            super(String.format("Delete Selected Wires (%d)", wires.size()));
            mWires = wires;
        }
        
        public void actionPerformed(ActionEvent e) {
            // Each wire is deleted by its own script command, all inside one named transaction.
            try(DbHistory.DbTransaction dbT = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Delete Selected Wires")) {
                for (Wire wire : mWires) {
                    Cp.exec("%s.deleteFromDb()", CpHelper.getObjCmdStr(wire));
                }
            }
            // The view is refreshed after the transaction has closed.
            OrbitIO.getApp().refreshCurrentView(false);
        }
    }
    
    public static class ActionEditWireRoutePath extends AbstractAction {
        protected HierInst<Wire> mWire;
        
        public ActionEditWireRoutePath(HierInst<Wire> wire) {
            super("Edit Route Path");
            mWire = wire;
        }
        
        /**
         * Does nothing unless the current view is a DesignView2D, which route editing requires.
         */
        public void actionPerformed(ActionEvent e) {
            AAppView view = OrbitIO.getCurView();
            if(view instanceof DesignView2D)
                InteractiveRouteEditMode.startEditWire((DesignView2D) view, mWire.getPath(), mWire.getDbObject(), true);
        }
    }
    
    public static class ActionZoomToHierWire extends AbstractAction {
        protected DevicePath mDevicePath;
        protected Wire mWire;
        protected DesignView2D mView;
        
        public ActionZoomToHierWire(AAppView view, DevicePath dpath, Wire wire) {
            super("Zoom To");            
            mDevicePath = dpath;
            mWire = wire;
            // For a view that is not 2D, the action stays disabled, mView stays null and no
            // shortcut key is attached.
            if(!(view instanceof DesignView2D)) {
                setEnabled(false);
                return;
            }
            mView = (DesignView2D) view;
            putValue(Action.ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Zoom"));
        }
        
        public void actionPerformed(ActionEvent e) {
            if(mWire.getDb()==null)
                return; //Already deleted.
            // Bounds are taken in world coordinates through the device path; null bounds leave the
            // view unchanged.
            ARect bounds = mWire.getWorldBounds(mDevicePath);
            if(bounds==null)
                return;
            
            // The view is given a new ARect built from the bounds rather than the returned object
            // itself, then redrawn.
            ARect r = new ARect(bounds);
            mView.getCanvas().getXForm().setWorld(r);
            mView.getCanvas().refresh();
        }
    }
    
    public static class ActionShowMeWire extends AbstractAction {
        protected DevicePath mDevicePath;
        protected Wire mWire;
        
        public ActionShowMeWire(DevicePath dpath, Wire wire) {
            super("Show Me");            
            mDevicePath = dpath;
            mWire = wire;
        }
        
        /**
         * Passes the path and wire to ShowMeTheWay, which places the wire by means of the path.
         */
        public void actionPerformed(ActionEvent e) {
            ShowMeTheWay.addWire(mDevicePath, mWire);
        }
    }
}
