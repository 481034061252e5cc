/*
 * Reports each wire vertex that does not lie on its substrate's "Manufacturing Grid". execute
 * walks every wire in the database, skipping wires whose substrate has no such named grid or no
 * grid object, and, in just-selected runs, wires outside the current selection. Each off-grid
 * vertex becomes a SnapViol holding the wire and the vertex moved into world coordinates through
 * one instance of the wire's device template. SnapViol supplies the text, bounds and Select/Show
 * actions.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.drc.DRC;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class WireGridCheck implements DRC.Check {

    public WireGridCheck() {
    }
    @Override
    public String getName() {
        return "Wire on Mfg Grid";
    }

    @Override
    public DRC.Options getOptions() {
        // A new empty option set is returned on every call, so this check has nothing to
        // configure.
        return new DRC.Options();
    }

    protected DRC.Violations mViolations = new DRC.Violations();

    @Override
    public DRC.Violations getViolations() {
        return mViolations;
    }

    @Override
    public long execute(DRC.Engine context) {
        Db db = context.getDb();
        Selection cursel = Selection.getCurrentSelectionForDb(db);
        
        mViolations.clear();
        for (Wire wire : db.getObjects(Wire.class)) {
            
            DeviceTemplate template = wire.getDeviceTemplate();
            Substrate s = wire.getSubstrate();
            // The grid is looked up by exact name on each wire's own substrate, so different
            // substrates may use different grids.
            NamedGrid ng = NamedGrid.get(s,"Manufacturing Grid");
            if (ng == null) {
                continue;
            }
            
            AGrid grid = ng.getGrid();
            if (context.isJustSelected()
                    && cursel.contains(wire) == false) {
                continue;
            }
            if (ng == null || grid == null) {
                continue;
            }
            APath path = wire.getPath();
          
            for (APoint2D p : path.getPoints()) {
                if (!grid.isOnGrid(p)) {
                    // The vertex is tested in template coordinates. Only one instance of the
                    // template and one of its device paths place the reported point, so a template
                    // used several times still yields one violation per vertex.
                    Device aDevice = template.getAnInstance();
                    DevicePath aPath = aDevice.getADevicePath();
                    APoint2D pWorld = aPath.transformPt(p);
                    // One violation per off-grid vertex, so a wire with two bad vertices adds two.
                    mViolations.add(new SnapViol(wire,pWorld));
                } 
            }
        }

        return mViolations.size();
    }
    
    public class SnapViol implements DRC.Violation {
        Wire w; 
        APoint2D p;
        /**
         * p is already in world coordinates when it arrives here.
         */
        public SnapViol(Wire w, APoint2D p) {
            this.w = w;
            this.p = p;
        }

        @Override
        public String getDescription() {
            return String.format("<h1>Wire Grid Violation</h1>"
                + "<div><span class='label'>Wire:</span><span class='value'> %s </span></div>off grid at %d %d", 
                w.getNet().getName(), p.getX(), p.getY());
        }

        @Override
        public APoint2D getLocation() {
            return p;
        }

        @Override
        public String getName() {
            return String.format("%s", w.getNet().getName());
        }

        @Override
        public List<Action> getActions() {
            return List.of(mSelect, mShow);
        }
        /**
         * Adds the wire to the current selection without clearing it, then refreshes the view.
         */
        Action mSelect = new AbstractAction("Select") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Selection s = Selection.getCurrentSelectionForDb(w.getDb());
                s.add(w);
                OrbitIO.getApp().refreshCurrentView();
            }
        };

        Action mShow = new AbstractAction("Show") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Marks the vertex using the world-coordinate point stored in this violation.
                ShowMeTheWay.addWireVertex(w, p);
            }
        };

        @Override
        public ARect getBounds() {
          
            // The bounds are a square reaching 10 microns each way from p, converted to internal
            // units with the wire's database, or null when there is no wire.
            long margin = Design.micronToInternal(w == null ? null : w.getDb(), 10.0);
            ARect r = ARect.create(-margin, -margin, margin, margin);
            r.moveCenterTo(p);
            return r;
        }

        @Override
        public DRC.Check getCheck() {
            // Returns the enclosing check instance that created this violation.
            return WireGridCheck.this;
        }
    }

}
