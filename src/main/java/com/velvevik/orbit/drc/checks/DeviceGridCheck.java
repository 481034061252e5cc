/*
 * Reports leaf devices whose origin, measured relative to their substrate, lies off that
 * substrate's manufacturing grid. execute scans every device in the database and skips devices
 * with children. When the engine asks for selected items only, it also skips devices outside the
 * current selection, and it skips any device whose substrate has no grid named "Manufacturing
 * Grid". Each off-grid device becomes a SnapViol holding x and y offsets, which its Snap action
 * later passes to a move command.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.drc.DRC;
import com.velvevik.orbit.ui.cphelper.CpHelper;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class DeviceGridCheck implements DRC.Check {
	protected DRC.Violations mViolations = new DRC.Violations();
    public DeviceGridCheck() {
    }

    @Override
    public String getName() {
        return "Device on Mfg Grid";
    }

    @Override
    public DRC.Options getOptions() {
        // There are no options; a fresh empty set is returned on every call.
        return new DRC.Options();
    }
    
    @Override
    public DRC.Violations getViolations() {
        return mViolations;
    }
    
	@Override
	public long execute(DRC.Engine ctx) {
		Db db = ctx.getDb();
		mViolations.clear();
		Selection s2 = Selection.getCurrentSelectionForDb(db);
    	for (Device dev : db.getObjects(Device.class)) {
    		if(dev.hasChildren())
    			continue;
    		// The selection comes from the database's current selection rather than from the
    		// engine, and is consulted only when isJustSelected is true.
    		if(ctx.isJustSelected() && !s2.contains(dev))
    			continue;
    		Substrate s = dev.getSubstrate();
    		
    		NamedGrid ng = NamedGrid.get(s, "Manufacturing Grid");
    		if(ng != null) {
    			AGrid grid = ng.getGrid();
	    		DevicePath dp = dev.getADevicePath();
	    		DevicePath substratePath = dp.pathToSubstrate();
	    		// The origin is taken on the path from the substrate down to the device, so the
	    		// grid test is made in the substrate's frame.
	    		DevicePath relPath = substratePath.getRelativePath(dp);
	    		APoint2D p = relPath.getOrigin();
	    		// dx and dy are the offsets the Snap action moves the device by; both zero means
	    		// the origin already lies on the grid, and one nonzero axis is enough to report
	    		// it.
	    		long dx = AGridUtil.snapDS(p.getX(), grid.getOrignX(), grid.getDeltaX(), false);
	    		long dy = AGridUtil.snapDS(p.getY(), grid.getOrignY(), grid.getDeltaY(), false);
	    		
	    		if(dx == 0 && dy == 0) continue;
	    		mViolations.add(new SnapViol(relPath, dp, dx, dy));
    		}
    	}
		return mViolations.size();
	}
	
	/**
	 * Keeps the substrate-relative path for the name, description and location, and the full
	 * device path for the database, selection, highlight, move and bounds.
	 */
	public class SnapViol implements DRC.Violation {
		protected final DevicePath relPath;
		protected final DevicePath path;
		protected long dx;
		protected long dy;
		public SnapViol(DevicePath relPath, DevicePath path, long dx, long dy) {
			this.relPath = relPath;
			this.path = path;
			this.dx = dx;
			this.dy = dy;
		}

		@Override
		public String getDescription() {
			// The description shows the offsets twice, once as raw database units and once
			// converted to the design's user unit with six decimals.
			Unit unit = Design.getUnit(path.getDb());
			return String.format(
					"<h1>Device Grid Violation</h1>" +
					"<div><span class='label'>Device:</span><span class='value'> %s</span></div>" +
					"<div>off the grid by %d, %d</div>" +
					"<div>off the grid by %.6f, %.6f %s</div>"
					, 
					relPath.toString(),
					dx, dy,
					unit.toUser(dx),
					unit.toUser(dy), unit.getUserName()
					);
		}

		@Override
		public APoint2D getLocation() {
			return relPath.getOrigin();
		}

		@Override
		public String getName() {
			return String.format("%s", relPath.toString());
		}

		@Override
		public List<Action> getActions() {
			return List.of(
					mSelect,
					mShow,
					mSnap
					);
		}
		
		
    	Action mSelect = new AbstractAction("Select") {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			Selection s = Selection.getCurrentSelectionForDb(path.getDb());
    			s.add(path.parentPath(), path.getLast());
    			OrbitIO.getApp().refreshCurrentView();
    		}};
    	Action mShow = new AbstractAction("Show") {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    			ShowMeTheWay.addDevicePath(path);
    		}};
    	Action mSnap = new AbstractAction("Snap") {
    		@Override
    		public void actionPerformed(ActionEvent e) {
    	    	// For offsets 5 and -3 this runs the device's command string followed by
    	    	// .moveBy(5L, -3L); the L suffix writes the offsets as long literals in the
    	    	// command text.
    	    	Cp.exec("%s.moveBy(%dL, %dL)", 
    	    			CpHelper.getObjCmdStr(path.getDevice()), 
    	    			dx, dy
    	    			);
    		}};

		@Override
		public ARect getBounds() {
			return path.getBB();
		}
		@Override
		public DRC.Check getCheck() {
			return DeviceGridCheck.this;
		}
	}
}
