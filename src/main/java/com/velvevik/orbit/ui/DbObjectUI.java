/*
 * Builds the right-click actions for a selection of database objects and works out where those
 * objects sit in world coordinates. ActionFactorySelection creates both actions for a non-empty
 * selection. ActionRemoveFromDatabase deletes objects by running commands through the Cp
 * interpreter. ActionZoomToSelection combines getInstancePaths, which finds every device path an
 * object appears under, with getWorldBounds, which finds its bounds along one path, and then moves
 * the current view's world window over the union.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Metal;
import com.velvevik.acl.db.std.PadTemplate;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Utility class for DbObject UI.
 *
 */
public class DbObjectUI {
    private DbObjectUI() {
    }

    
    
    /**
     * Menu action that deletes each selected object that has a deleteFromDb method, calling it
     * through Cp commands.
     */
    public static class ActionRemoveFromDatabase extends AbstractAction {

        public ActionRemoveFromDatabase(List<DbObject> dbos) {
            super("Remove from Database");
            mDbObjs = dbos;
            
            // The action is enabled when at least one object's class has a deleteFromDb method
            // found by AUtil.getMethod, so a selection with none of them shows the entry greyed
            // out.
            boolean canDelete = mDbObjs.stream().anyMatch(dbObj -> {
                Method methodDelete = AUtil.getMethod(dbObj.getClass(), "deleteFromDb");
                if (methodDelete == null) {
                    return false;
                }
                return true;
            });

            this.setEnabled(canDelete);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            for (DbObject dbObj : mDbObjs) {
                // Objects without deleteFromDb are skipped, so a mixed selection deletes only the
                // objects that support it.
                Method methodDelete = AUtil.getMethod(dbObj.getClass(), "deleteFromDb");
                if (methodDelete == null) {
                    continue;
                }

                // Bind the object to the CP variable "dbo"
                Object dbo = Cp.exec("dbo = %s", CpHelper.getObjCmdStr(dbObj));
                // If binding fails, the error is logged and the whole loop stops, so objects later
                // in the list are not deleted.
                if (dbo == null) {
                    ALog.logError(new Throwable(), "Error getting DbObject using command.");
                    return;
                }

                Cp.exec("dbo.deleteFromDb()");

                // The Cp variable is removed after each object, so the next iteration binds "dbo"
                // afresh.
                Cp.exec("unset(\"dbo\")");
            }
        }

        protected List<DbObject> mDbObjs;
    }

    
    
    /**
     * Creates the actions offered for a selection.
     *
     */
    public final static ObjectActionRegistry.ActionFactory<Selection> ActionFactorySelection = (selection, constraints) -> {
        
        // Compile all selected DbObjects into a list
        List<DbObject> dbObjs = selection.getAll().stream().collect(Collectors.toList());
        
        List<Action> actions = new ArrayList<Action>();

        // An empty selection yields no actions; otherwise both removal and zoom are offered for
        // the same objects.
        if ( !dbObjs.isEmpty() ) {
            actions.add(new ActionRemoveFromDatabase(dbObjs));
            actions.add(new ActionZoomToSelection(selection));
        }
        
        return actions.iterator();
    };
    
    
    
    public static class ActionZoomToSelection extends AbstractAction {

        public ActionZoomToSelection(Selection selection) {
            super("Zoom To");
            mSelection = selection;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Holds the running union of bounds; it stays null until the first object with known
            // bounds is found.
            ARect bounds = null;
            for ( DbObject dbo : mSelection.getAll() ) {
                
                // Get all paths for each selected Db object
                List<DevicePath> dps = mSelection.getSelectedPaths(dbo).stream().collect(Collectors.toList());
                
                // Get all paths if no paths selected
                if ( dps.isEmpty() ) {
                    dps = DbObjectUI.getInstancePaths(dbo).collect(Collectors.toList());
                }

                // Each non-null bound is merged into the running value with expandBy, and the
                // result replaces it; types with no bounds are ignored.
                for ( DevicePath dp : dps ) {
                    ARect bound = DbObjectUI.getWorldBounds(dbo,dp);
                    if ( bound != null ) {
                        bounds = bound.expandBy(bounds);
                    }
                }
            }

            // Nothing had bounds, so the view is left unchanged.
            if ( bounds == null ) {
                return;
            }
            
            // The current view is cast to DesignView2D; any other kind of view fails the cast.
            DesignView2D view = (DesignView2D) OrbitIO.getCurView();
            ARect r = new ARect(bounds);
            // changeSizeBy(.1) is applied to a new ARect built from the union, not to the union
            // itself, before it becomes the world window.
            r.changeSizeBy(.1);
            view.getCanvas().getXForm().setWorld(r);
            view.getCanvas().refresh();
            
        }

        protected Selection mSelection;
    }
    

    

    /**
     * Returns the world bounds of an object along one absolute device path, or null for an
     * unhandled type. Most types take their local bounds through dp's transform. PinInstance, Wire
     * and Floorplan receive the path itself. Interface and Connection use their own geometry with
     * no transform.
     */
    public static ARect getWorldBounds(DbObject dbobj, DevicePath dp) {

        assert(dp.getIsAbsolute());
        
        AffineTransform trans = dp!=null ? dp.getTransform() : null;
        
        if (dbobj instanceof Device) {
            return ((Device)dbobj).getBounds().transform(trans).getBounds();
        } else if (dbobj instanceof DeviceTemplate) {
            return ((DeviceTemplate)dbobj).getBounds().transform(trans).getBounds();
        } else if (dbobj instanceof PinTemplate) {
            return ((PinTemplate)dbobj).getBounds().transform(trans).getBounds();
        } else if (dbobj instanceof PortTemplate) {
            return ((PortTemplate)dbobj).getBounds().transform(trans).getBounds();
        } else if (dbobj instanceof PadTemplate) {
            return ((PadTemplate)dbobj).getBB(trans);
        } else if (dbobj instanceof PinInstance) {
            return ((PinInstance)dbobj).getWorldBounds(dp);
        } else if (dbobj instanceof Wire) {
            return ((Wire)dbobj).getWorldBounds(dp);
        } else if (dbobj instanceof Metal) {
            return ((Metal)dbobj).getBB().transform(trans).getBounds();
        } else if (dbobj instanceof Floorplan) {
            return ((Floorplan)dbobj).getBounds(dp);
        } else if (dbobj instanceof Interface) {
            // Interface and Connection bounds are taken as they are, without the path transform.
            return ((Interface)dbobj).getGeom().getBounds();
        } else if (dbobj instanceof Connection) {
            return ((Connection)dbobj).getRect();
        } else if (dbobj instanceof LayerShape) {
            return ((LayerShape)dbobj).getBounds().transform(trans).getBounds();
        } else if (dbobj instanceof Bundle) {
            return ((Bundle)dbobj).getPath().getBounds().transform(trans).getBounds();
        }

        // No bounds for other object types
        return null;
    }      
    

    
    /**
     * Lists the device paths under which an object appears. Each type is reduced to its owning
     * template or device, and the method recurses into that. Interface and Connection map to the
     * design's top path. Unhandled types give an empty stream.
     */
    public static Stream<DevicePath> getInstancePaths(DbObject dbobj) {
        if (dbobj instanceof Device) {
            return ((Device)dbobj).getAllPaths();
        } else if (dbobj instanceof DeviceTemplate) {
            return ((DeviceTemplate)dbobj).getHierarchicalInstances().stream();
        } else if (dbobj instanceof PinTemplate) {
            return getInstancePaths(((PinTemplate)dbobj).getDeviceTemplate());
        } else if (dbobj instanceof PadTemplate) {
            // A pad may serve pins of several device templates; distinct() visits each template
            // once before its paths are concatenated.
            return ((PadTemplate)dbobj).getPinTemplates().stream()
                .map(PinTemplate::getDeviceTemplate)
                .distinct()
                .flatMap(DbObjectUI::getInstancePaths);
        } else if (dbobj instanceof PortTemplate) {
            return getInstancePaths(((PortTemplate)dbobj).getPinTemplate());
        } else if (dbobj instanceof PinInstance) {
            return getInstancePaths(((PinInstance)dbobj).getDevice());
        } else if (dbobj instanceof Wire) {
            return getInstancePaths(((Wire)dbobj).getNet().getDeviceTemplate());
        } else if (dbobj instanceof Metal) {
            return getInstancePaths(((Metal)dbobj).getNet().getDeviceTemplate());
        } else if (dbobj instanceof Floorplan) {
            return getInstancePaths(((Floorplan)dbobj).getDeviceTemplate());
        } else if (dbobj instanceof Interface) {
            return Stream.of(Design.getDesignPath(dbobj.getDb()));
        } else if (dbobj instanceof Connection) {
            return Stream.of(Design.getDesignPath(dbobj.getDb()));
        } else if (dbobj instanceof LayerShape) {
            return getInstancePaths(((LayerShape)dbobj).getOwner());
        } else if (dbobj instanceof Bundle) {
            return getInstancePaths(((Bundle)dbobj).getTemplate());
        }

        return Stream.empty();
    }
    
}
