/*
 * Checks the IO pads inside each die for overlaps and for a rotation that matches the die edge
 * they sit nearest to. execute walks every descendant path of the design. For each path whose
 * template is a die, it collects the pad paths beneath it and tests each pad against every later
 * pad for overlapping bounding boxes. It then compares each pad's rotation with the value expected
 * for its nearest edge. Findings go into mViolations as OverlapViolation or RotationViolation
 * objects, each offering select and show actions.
 */
package com.velvevik.orbit.drc.checks;

import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.drc.DRC;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class IOPadCheck implements DRC.Check {
	protected DRC.Violations mViolations = new DRC.Violations();
    public IOPadCheck() {
    }

    @Override
    public String getName() {
        return "IO Pad Check";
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

		
    	// Every descendant is visited, so a die nested anywhere under the design is checked;
    	// dieRect is only used when the path is a die.
    	for (DevicePath path : Design.getDesignPath(db).getDescendants()) {
    		DeviceTemplate dt = path.getDeviceTemplate();
    		ARect dieRect = dt.getBB();
    		if (dt.getType() == DeviceTemplate.Type.DIE){
    			ArrayList<DevicePath> ioPads = new ArrayList<DevicePath>();
    			for (DevicePath dp : path.getDescendants()) {
    				DeviceTemplate ct = dp.getDeviceTemplate();
    				if (ct.getType() == DeviceTemplate.Type.PAD) {
    					ioPads.add(dp);
    				}
    			}
    			// j starts at i+1, so each pad pair is tested once and no pad is compared with
    			// itself; the rotation test after the inner loop runs once per pad, the last one
    			// included.
    			for(int i = 0; i < ioPads.size(); i ++){
    				DevicePath a = ioPads.get(i);
    				for(int j = i+1; j < ioPads.size(); j ++){
    					DevicePath b = ioPads.get(j);
    					ARect ra = a.getBB();
    					ARect rb = b.getBB();
    					// shrink so that pads merely touching are not reported
    					ra = ra.expandBy(-1L);
    					rb = rb.expandBy(-1L);
    					// For example, a right edge at 100 meeting a left edge at 100 become 99
    					// and 101 after shrinking.
    					if(ra.intersects(rb)){
    						mViolations.add(new OverlapViolation(a, b));
    					}
    				}
    				// expected rotation depends on the die edge closest to the pad
    				float r = a.getRelativePathFromAnchor(dt).getRot();
    				// The pad's box is taken on its path relative to the die template, the same
    				// template whose box supplies the die edges.
    				DevicePath relPath = a.getRelativePathFromAnchor(dt); 
    				ARect rect = relPath.getBB();
    				long bDist = Math.abs(rect.bottom() - dieRect.bottom());
    				long tDist = Math.abs(rect.top() - dieRect.top());
    				long rDist = Math.abs(rect.right() - dieRect.right());
    				long lDist = Math.abs(rect.left() - dieRect.left());
    				// Only a strictly nearest edge sets an expectation: right 270, bottom 0, top
    				// 180, left 90; on a tie no rotation violation is raised. Example: a die box
    				// of 0..1000 on both axes and a pad box of x 10..60, y 400..450 give left 10,
    				// right 940, bottom 400 and top 550, so 90 is expected.
    				if (rDist < bDist && rDist < tDist && rDist < lDist && r != 270){
    					mViolations.add(new RotationViolation(a, r, 270));
    				} 
    				if (bDist < rDist && bDist < tDist && bDist < lDist && r != 0){
    					mViolations.add(new RotationViolation(a, r, 0));
    				} 
		    		if (tDist < rDist && tDist < bDist && tDist < lDist && r != 180){
		    			mViolations.add(new RotationViolation(a, r, 180));
    				} 
		    		if (lDist < rDist && lDist < bDist && lDist < tDist && r != 90){
		    			mViolations.add(new RotationViolation(a, r, 90));
    				}
    			}
    		}
    	}
		return mViolations.size();
	}
	
	/**
	 * Location, name, bounds and Show all use only the first pad, while Select adds both pads.
	 */
	public class OverlapViolation implements DRC.Violation {
		protected DevicePath pathA;
		protected DevicePath pathB;
		public OverlapViolation(DevicePath pathA, DevicePath pathB) {
			this.pathA = pathA;
			this.pathB = pathB;
		}

		@Override
		public String getDescription() {
			return String.format(
					"<h1>Overlap Violation</h1>" +
					"<div><span class='label'>Devices:</span><span class='value'> %s %s</span></div>" +
					"overlap"
					, 
					pathA.toString(),
					pathB.toString()
					);
		}

		@Override
		public APoint2D getLocation() {
			return pathA.getOrigin();
		}

		@Override
		public String getName() {
			return String.format("%s", pathA.toString());
		}

		@Override
		public List<Action> getActions() {
	    	// Actions are built anew on each getActions call and capture this violation's paths.
	    	Action mSelect = new AbstractAction("Select") {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			Selection s = Selection.getCurrentSelectionForDb(pathA.getDb());
	    			s.add(pathA.parentPath(), pathA.getLast());
	    			s.add(pathB.parentPath(), pathB.getLast());
	    			OrbitIO.getApp().refreshCurrentView();
	    		}};
	    	Action mShow = new AbstractAction("Show") {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			ShowMeTheWay.addDevicePath(pathA);
	    		}};
			return List.of(
					mSelect,
					mShow
					);
		}

		@Override
		public ARect getBounds() {
			return pathA.getBB();
		}
		@Override
		public DRC.Check getCheck() {
			return IOPadCheck.this;
		}
	}
	
	/**
	 * Rotations are kept as floats as read from the path and printed with %f in the description.
	 */
	public class RotationViolation implements DRC.Violation {
		protected DevicePath pathA;
		float curRot;
		float normRot;
		public RotationViolation(DevicePath pathA, float curRot, float normRot) {
			this.pathA = pathA;
			this.curRot = curRot;
			this.normRot = normRot;
		}

		@Override
		public String getDescription() {
			return String.format(
					"<h1>Rotation Violation</h1>" +
					"<div><span class='label'>Device:</span><span class='value'> %s </span></div>" +
					"<div><span class='label'>Rotated:</span><span class='value'> %f </span></div>" +
					"<div><span class='label'>Expected:</span><span class='value'> %f </span></div>"
					, 
					pathA.toString(),
					curRot,
					normRot
					);
		}

		@Override
		public APoint2D getLocation() {
			return pathA.getOrigin();
		}

		@Override
		public String getName() {
			return String.format("%s", pathA.toString());
		}

		@Override
		public List<Action> getActions() {
	    	Action mSelect = new AbstractAction("Select") {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			Selection s = Selection.getCurrentSelectionForDb(pathA.getDb());
	    			s.add(pathA.parentPath(), pathA.getLast());
	    			// Refreshes through the view's Refresh action when a view for the database
	    			// exists and has one; otherwise the selection changes without a refresh.
	    			AAppView v = OrbitIO.getOrbitIO().getWorkspace().getView(pathA.getDb());
	    			if(v != null) {
	    				Action refresh = v.getActions().get("Refresh");
	    				if(refresh != null) 
	    					refresh.actionPerformed(null);
	    			}	
	    		}};
	    	Action mShow = new AbstractAction("Show") {
	    		@Override
	    		public void actionPerformed(ActionEvent e) {
	    			ShowMeTheWay.addDevicePath(pathA);
	    		}};
			return List.of(
					mSelect,
					mShow
					);
		}

		@Override
		public ARect getBounds() {
			return pathA.getBB();
		}
		
		@Override
		public DRC.Check getCheck() {
			return IOPadCheck.this;
		}		
	}
}
