/*
 * Test helpers that work on the docking controller of the running application's workspace. One
 * moves focus to a single dockable registered under an id. The other inspects the focused dockable
 * and logs the named action from its Swing action map without running it.
 */
package com.velvevik.orbit.ui.cphelper;

import bibliothek.gui.DockController;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.control.focus.DefaultFocusRequest;

import com.velvevik.acl.ALog;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * A helper utility class for GUI automated tests
 */
public class OrbitGuiBot {

    private OrbitGuiBot(){

    }
    public static void focusDockPanel(String dockId){
        OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
        DefaultSingleCDockable dockable = ws.getSingleDockable(dockId);
        DockController control = ws.getDockingController().getController();
        // intern() yields the core Dockable that DockController manages, rather than the
        // common-layer wrapper.
        control.setFocusedDockable(dockable.intern(), null, false);
    }
    // for test only
    public static void runActionOnDockPanel(String actionName){
        OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
        DockController control = ws.getDockingController().getController();
        Dockable dockable = control.getFocusedDockable();
        Component comp = dockable.getComponent();
        // Only a JComponent has an action map, so other components log nothing. The action is only
        // looked up and logged, never performed, and a name missing from the map logs null.
        if(comp instanceof JComponent){
            ALog.logInfo("focus component %s\n", comp);
            Action a = ((JComponent)comp).getActionMap().get(actionName);
            ALog.logInfo("Action %s", a);
        }
    }
}
