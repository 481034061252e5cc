/*
 * Puts the design view into an interactive mode for partitioning one device's outline: drawing cut
 * lines, deleting or sliding partition segments, and exporting the result. Mouse events, canvas
 * key bindings and a global Control-key dispatcher all go to a StateMachine, and its current State
 * constant decides what each event does and which state follows; changeState runs exit and then
 * enter around each switch. The state machine edits the PartitionTool model and feeds a set of
 * overlay drawers, which paintOverlay draws in a fixed order. CursorLoc turns each mouse position
 * into a world point and, when enabled, the nearest snap point on a pin, a device's template
 * bounds or a partition segment; SnapPoint and SnapObject hold that result. installedMode must run
 * before any event arrives, because the event handlers call the state machine it creates without a
 * null check.
 */
package com.velvevik.orbit.ui.partitionTool;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.orbit.ui.core.ViewColorizer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Execute a partition tool for a Device
 *
 */
public class PartitionToolMode extends AbstractViewMode {
	/**
	 * Created in installedMode and cleared in uninstallMe; the mouse, key and menu handlers below
	 * call it directly, so they only work while the mode is installed.
	 */
	private StateMachine mStateMachine;
	
	/**
	 * Only records the device path; the UI, the partition model and the state machine are built
	 * later, when the view installs the mode.
	 */
	public static PartitionToolMode newInstance(DevicePath dp) {
		PartitionToolMode ptm = new PartitionToolMode(dp);
		return ptm;
	}
	
	private PartitionToolMode(DevicePath dp) {
		mDevicePath = dp;
	}
	
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}
	
	@Override
	public Cursor getCursor() {
		return UIUtil.createCursor(OrbitIcons.PARTITION_TOOL);
	}
	
	/**
	 * Mode that was active before this one, captured at install time and restored when the tool
	 * window is closed.
	 */
	private DesignView2D.ViewMode mOldMode = null;
	
	/**
	 * Reads the prior mode before delegating, so mOldMode holds the mode being replaced rather
	 * than this one.
	 */
	@Override
	public void installMode(DesignView2D view) {
		mOldMode = view.getPriorMode();
		super.installMode(view);
	}
	
	private PartitionToolModeUI mUI;
	public PartitionToolModeUI getUI() { return mUI; }
	
	@Override
	protected void installedMode() {
		// A UI left over from an earlier install is reset before a fresh one replaces it.
		if(mUI != null) mUI.reset();		
		
		// The guards cover a call that arrives while either field is still null, for example
		// before the state machine below has been created.
		Runnable callbackOnModeChange = () -> {
			if(mStateMachine != null && mUI != null) mStateMachine.onModeChange(mUI.getMode());
		};
		
		Runnable callbackOnClosingWindow = () -> {
			if(mView != null) mView.setMode(mOldMode);
		};
		
		mUI = PartitionToolModeUI.newInstance(mView, "Measure", this, mSnapObjTypes, mSnapLocTypes, callbackOnModeChange, callbackOnClosingWindow);
					
		// Must come after mUI is assigned, because the undo/redo listener it installs calls getUI,
		// and before the state machine is built, because the machine's partition drawer receives
		// mPartition.
		resetPartition();
		
		mStateMachine = StateMachine.newInstance(this, mPartition);
		mUI.setStateMachine(mStateMachine);
						
		informUser("<html>Welcome to Partition Tool Mode!<br/>T to toggle.<br/>ESC to cancel move.");
				
		setupUserKeyInputHandlers();
	}
		
	/**
	 * Stops the state machine first; its onStop handler stops every drawer and replaces the edited
	 * partition with a fresh import from the device. The UI is reset next and the key handlers
	 * removed before the base class uninstalls.
	 */
	private void uninstallMe() {
		if(mStateMachine!=null) {
			mStateMachine.onStop();
			mStateMachine = null;
		}
		if(mUI!=null) {
			mUI.reset();
			mUI = null;
		}
		
		removeUserKeyInputHandlers();
		
		super.uninstallMode();
	}
	
	/**
	 * Registered with the global focus manager, so Control press and release reach the state
	 * machine whatever component has focus; slide mode uses these to enter and leave
	 * multi-selection. Returning false lets the event carry on through normal dispatch.
	 */
	final KeyEventDispatcher mDispatcher = new KeyEventDispatcher() {
	   @Override
	   public boolean dispatchKeyEvent(KeyEvent e) {
		   if(e.getKeyCode() == KeyEvent.VK_CONTROL) {
			   if(e.getID() == KeyEvent.KEY_PRESSED) {
				   mStateMachine.onControlPressed();
			   }
			   else if(e.getID() == KeyEvent.KEY_RELEASED) {
				   mStateMachine.onControlReleased();
			   }
		   }
	      
	      return false;
	   }
	};
	
	/**
	 * Each action is put into the canvas action map under its ID and bindKey then attaches a
	 * keystroke to that ID. DelAllAction is not bound here; it is reached only through the
	 * delete-state context menu.
	 */
	private void setupUserKeyInputHandlers() {
		if(mView == null) return;
		
		mView.getCanvas().getActionMap().put(CancelAction.ID, mCancelAction);
		mView.getCanvas().bindKey(CancelAction.ID);
		
		mView.getCanvas().getActionMap().put(CommitAction.ID, mCommitAction);
		mView.getCanvas().bindKey(CommitAction.ID);		
		
		mView.getCanvas().getActionMap().put(DeleteAction.ID, mDeleteAction);
		mView.getCanvas().bindKey(DeleteAction.ID);		
		
		mView.getCanvas().getActionMap().put(ToggleAction.ID, mToggleAction);
		mView.getCanvas().bindKey(ToggleAction.ID);		
		
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(mDispatcher);
	}
	
	/**
	 * Undoes the setup: the dispatcher is removed first, then each keystroke is unbound via its
	 * OrbitHotkey string and its action dropped from the action map.
	 */
	private void removeUserKeyInputHandlers() {
		if(mView == null) return;

		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(mDispatcher);
		
		mView.getCanvas().unbindKey(OrbitHotkey.getKeyStrokeStr(CancelAction.ID));
		mView.getCanvas().getActionMap().remove(CancelAction.ID);
		
		mView.getCanvas().unbindKey(OrbitHotkey.getKeyStrokeStr(CommitAction.ID));
		mView.getCanvas().getActionMap().remove(CommitAction.ID);
		
		mView.getCanvas().unbindKey(OrbitHotkey.getKeyStrokeStr(DeleteAction.ID));
		mView.getCanvas().getActionMap().remove(DeleteAction.ID);
		
		mView.getCanvas().unbindKey(OrbitHotkey.getKeyStrokeStr(ToggleAction.ID));
		mView.getCanvas().getActionMap().remove(ToggleAction.ID);
	}
		
	/**
	 * Each action only forwards to a private method of this mode, which passes the matching event
	 * to the state machine.
	 */
	private CancelAction mCancelAction = new CancelAction(this);	
	private CommitAction mCommitAction = new CommitAction(this);
	private DeleteAction mDeleteAction = new DeleteAction(this);
	private ToggleAction mToggleAction = new ToggleAction(this);
	private DelAllAction mDelAllAction = new DelAllAction(this);
	    
	private JMenuItem mMICancel = new JMenuItem(mCancelAction);
	private JMenuItem mMICommit = new JMenuItem(mCommitAction);
	private JMenuItem mMIDelete = new JMenuItem(mDeleteAction);
	private JMenuItem mMIToggle = new JMenuItem(mToggleAction);
	private JMenuItem mMIDelAll = new JMenuItem(mDelAllAction);
	
	/**
	 * Context menu contents per state, picked by showContextMenu; the same menu item objects
	 * appear in several arrays.
	 */
	private JMenuItem[] mMenuDrawState = { mMICommit, mMIToggle };
	private JMenuItem[] mMenuDeleteState = { mMIDelAll };
	private JMenuItem[] mMenuSlideState = { mMICommit, mMICancel };
	private JMenuItem[] mMenuSlideMultiSelState = { mMICancel };
	private JMenuItem[] mMenuSlidingState = { mMICommit, mMICancel };
	
	private static class CancelAction extends AbstractAction {
		public static final String ID = "Partition Tool Mode Action Cancel";
		PartitionToolMode mPTM;
		public CancelAction(PartitionToolMode ptm) {
			super("Mode Action Cancel");
			mPTM = ptm;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			mPTM.actionCancel();
		}
	}
	/**
	 * Cancel is interpreted by the current state: it clears the draw or slide selection, or aborts
	 * a slide in progress.
	 */
	private void actionCancel() {
		mStateMachine.onCancel();
	}
	
	private static class CommitAction extends AbstractAction {
		public static final String ID = "Partition Tool Mode Action Commit";
		PartitionToolMode mPTM;
		public CommitAction(PartitionToolMode ptm) {
			super("Partition Tool Mode Action Commit");
			mPTM = ptm;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			mPTM.actionCommit();
		}
	}
	/**
	 * Commit reuses the space event, so its effect depends on state: cut in draw, delete the
	 * selection in delete, begin a slide in slide, finish it in sliding.
	 */
	private void actionCommit() {
		mStateMachine.onSpace();
	}
	
	private static class DeleteAction extends AbstractAction {
		PartitionToolMode mPTM;
		public static final String ID = "Partition Tool Mode Action Delete Segment";
		public DeleteAction(PartitionToolMode ptm) {
			super("Partition Tool Mode Action Delete Segment");
			mPTM = ptm;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			mPTM.actionDelete();
		}
	}
	private void actionDelete() {
		mStateMachine.onDelete();
	}
	
	private static class ToggleAction extends AbstractAction {
		public static final String ID = "Partition Tool Mode Action Toggle Angle";
		PartitionToolMode mPTM;
		public ToggleAction(PartitionToolMode ptm) {
			super("Partition Tool Mode Action Toggle Angle");
			mPTM = ptm;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			mPTM.actionToggle();
		}
	}
	/**
	 * Only the draw state handles toggle; in every other state it is ignored.
	 */
	private void actionToggle() {
		mStateMachine.onT();
	}
	
	private class DelAllAction extends AbstractAction {
		PartitionToolMode mPTM;
		public static final String ID = "Delete All Segments";
		public DelAllAction(PartitionToolMode ptm) {
			super("Delete All Segments");
			mPTM = ptm;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			mPTM.actionDelAll();
		}
	}

	/**
	 * Only the delete state handles this event.
	 */
	private void actionDelAll() {
		mStateMachine.onDelAll();
	}
	
	@Override
	public void uninstallMode() {
		uninstallMe();
	}
	
	/**
	 * Each mouse handler lets the base class process the event, hands it to the state machine,
	 * then repaints so the overlay reflects the state reached after the event.
	 */
	@Override
	public void mousePressed(DesignView2D.MouseAction e) {
		super.mousePressed(e);
		mStateMachine.onPressed(e);
		repaintOverlay();
	}
	
	@Override
	public void mouseMoved(DesignView2D.MouseAction e) {
		super.mouseMoved(e);
		mStateMachine.onMoved(e);
		repaintOverlay();
	}
	
	@Override
	public void mouseDragged(DesignView2D.MouseAction e) {
		super.mouseDragged(e);
		mStateMachine.onDragged(e);
		repaintOverlay();
	}
	
	@Override
	public void mouseReleased(DesignView2D.MouseAction e) {
		super.mouseReleased(e);
		mStateMachine.onReleased(e);
		repaintOverlay();
	}
	
	@Override
	public void mouseClicked(DesignView2D.MouseAction e) {
		super.mouseClicked(e);
		mStateMachine.onClicked(e);
		repaintOverlay();
	}

	
	/**
	 * Items are not loaded here; showContextMenu adds them according to the current state.
	 */
	@Override
	protected void loadContextMenu(AbstractViewMode.ContextMenu menu, Point loc) {
		menu.setDelayUpdatedEnabled(false);
	}
	
	/**
	 * A state with no array falls to the default branch, which logs and adds no items, leaving
	 * only what the base class supplies.
	 */
	@Override
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		JMenuItem[] ptmContextMenu;
		switch(mStateMachine.getState()) {
		case draw: ptmContextMenu = mMenuDrawState; break;
		case delete: ptmContextMenu = mMenuDeleteState; break;
		case slide: ptmContextMenu = mMenuSlideState; break;
		case sliding: ptmContextMenu = mMenuSlidingState; break;
		case slideMultiSel: ptmContextMenu = mMenuSlideMultiSelState; break;
		default:
			ptmContextMenu = null;
			ALog.logError("No swtich-case for state:%s", mStateMachine.getState());
		}
		if(ptmContextMenu != null) {
			for(JMenuItem mi : ptmContextMenu) {
				menu.add(mi);
			}
		}		
		return super.showContextMenu(menu, loc);
	}
	
	@Override
	protected void paintOverlay(Graphics2D g, Rectangle bounds) {
		super.paintOverlay(g, bounds);
		
		// Hints, stroke and color are saved so the drawers' changes do not leak into painting that
		// follows this overlay.
		RenderingHints oldRenderingHints = g.getRenderingHints();
		Stroke oldStroke = g.getStroke();
		Color oldColor = g.getColor();
		
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		mStateMachine.paintOverlay(g, bounds);
		
		g.setRenderingHints(oldRenderingHints);
		g.setColor(oldColor);
		g.setStroke(oldStroke);	
	}
	
	
	public APoint2D getWorldPt(Point screenPt) { return mView.getCanvas().getWorldPt(screenPt); }
	/**
	 * The partition is published through the static mCurrentPartition so a command string run by
	 * Cp can reach it, bound to the temporary _pt, exported with the lower-left corner as origin,
	 * and _pt is unset both before and after.
	 */
	public void exportPartition() {
		AGeomUtil.AboutPt originPosition = AGeomUtil.AboutPt.LL;
	    setCurrentPartition(mPartition);
		Cp.exec("unset(\"_pt\")");
		Cp.exec("_pt = com.velvevik.orbit.ui.partitionTool.PartitionToolMode.getCurrentPartition()");
		Cp.exec("_pt.exportToTemplatesAndDevices(com.velvevik.acl.geom.AGeomUtil.AboutPt.%s)",originPosition.toString());
		Cp.exec("unset(\"_pt\")");
	}
	
	// state/var
	private static List<Set<DevicePath>> mChildrenToRemove;
	/**
	 * Runs from a Cp command string and reads the static mChildrenToRemove, which must be set
	 * first. The path sets are flattened to distinct devices, their distinct templates are
	 * gathered, and then all devices are deleted before any template.
	 */
	public static void removeDevicesAndTemplates() { 
		List<Device> allDevices = mChildrenToRemove.stream().flatMap(s -> s.stream()).map(dp -> dp.getDevice()).distinct().collect(Collectors.toList());
		List<DeviceTemplate> allTemplates = allDevices.stream().map(d -> d.getTemplate()).distinct().collect(Collectors.toList());
		allDevices.stream().forEach(d -> d.deleteFromDb(true));
		allTemplates.stream().forEach(t -> t.deleteFromDb());
	}
		
	/**
	 * Static holder that lets command strings executed through Cp reach the partition being
	 * exported.
	 */
	private static PartitionTool mCurrentPartition;
	public static void setCurrentPartition(PartitionTool partition) { mCurrentPartition = partition; }
	public static PartitionTool getCurrentPartition() { return mCurrentPartition; }

	// working vars
	protected int mNearDistScreen = 24; // pixels
	
	/**
	 * Angle 90 means a vertical cut line; updateMeasurements treats 180 as horizontal, and
	 * getCosSin treats every angle other than 90 as horizontal.
	 */
	static final int kDefaultCutLineAngleIndex = 0; // Vertical angle
	static final int kDefaultCutLineAngle = 90;	
	
	/**
	 * Passed to the UI for display; CursorLoc reads their live selected state on each mouse event.
	 */
	protected JCheckBox mSnapDevice = new JCheckBox("Device", true);
	protected JCheckBox mSnapPin = new JCheckBox("Pin", true);
	protected JCheckBox mSnapPartition = new JCheckBox("Partition", true);
	protected JCheckBox[] mSnapObjTypes = { mSnapDevice, mSnapPin, mSnapPartition };

	protected JCheckBox mSnapCenter = new JCheckBox("Center", true);
	protected JCheckBox mSnapEdge = new JCheckBox("Edge", true);
	protected JCheckBox[] mSnapLocTypes = { mSnapCenter, mSnapEdge };
	
	/**
	 * True if any of Device, Pin or Partition is ticked; CursorLoc does no snapping at all when
	 * this is false.
	 */
	public boolean getSnapAnyDeviceTypes() {
		for(JCheckBox cb : mSnapObjTypes) if(cb.isSelected()) return true;
		return false;
	}
	/**
	 * True if Center or Edge is ticked; with both off no snap location can be produced.
	 */
	public boolean getSnapAnyLocTypes() {
		for(JCheckBox cb : mSnapLocTypes) if(cb.isSelected()) return true;
		return false;
	}
	         
	private PartitionTool mPartition;
	public PartitionTool getPartition() { return mPartition; }
	/**
	 * Replaces the model with a fresh import from the device, discarding the previous object and
	 * its edits. Undo/redo availability is forwarded to the UI, and SnapObject's static reference
	 * is updated because its segment constructor asserts it is set.
	 */
	public void resetPartition() {
		mPartition = PartitionTool.importFromDevice(mDevicePath);
		mPartition.setUndoRedoStatusListener((canUndo,canRedo) -> getUI().updateUndoRedoStatus(canUndo, canRedo));
		SnapObject.setPartitionTool(mPartition);
	}
	
	private DevicePath mDevicePath;

	/**
	 * Candidate snap points on geom, with edge points projected from snapRef and the center
	 * included only when their checkboxes are ticked.
	 */
	protected IterableIterator<SnapPoint> getSnapPoints(HierInst<DbObject> hdbo, AGeom geom, APoint2D snapRef) {
		return SnapPoint.getFor(hdbo, geom, snapRef, mSnapCenter.isSelected(), mSnapEdge.isSelected());
	}
	
	/**
	 * One resolved cursor position: mWorld is the raw world point, mSnapPreferred the snap found
	 * (and later slid along its geometry), mSnapInitial a copy of that first snap, and
	 * mForceInitialSnap selects which one getSnap reports. It is an inner class because it needs
	 * the view's canvas and the snap checkboxes.
	 */
	protected class CursorLoc {
		APoint2D mWorld;
		SnapPoint mSnapInitial = null;
		SnapPoint mSnapPreferred = null;
		boolean mForceInitialSnap = false;
		PartitionToolModeUI.Mode mMode;
		
		/**
		 * Snap points are copied, so a dynamic update of one copy's point does not move the
		 * other's; the world point and mode are shared.
		 */
		public CursorLoc copy() {
			CursorLoc cl = new CursorLoc();
			cl.mWorld = mWorld;
			cl.mSnapInitial = mSnapInitial == null ? null : mSnapInitial.copy();
			cl.mSnapPreferred = mSnapPreferred == null ? null : mSnapPreferred.copy();
			cl.mForceInitialSnap = mForceInitialSnap;
			cl.mMode = mMode;
			return cl;
		}
		
		private CursorLoc() {}
		
		/**
		 * Tries, in order: the mirror point on a circle the reference sits on, which returns at
		 * once; the nearest partition segment; then pins and device bounds near the cursor. The
		 * segment is stored without lowering bestDist from Long.MAX_VALUE, so any pin or device
		 * point within the snap radius replaces it.
		 */
		public CursorLoc(DesignView2D.MouseAction e, CursorLoc snapReference, PartitionTool partition, PartitionToolModeUI.Mode mode) {
			mMode = mode;
			Point screenPt = e.getPoint();
			mWorld = mView.getCanvas().getWorldPt(screenPt);
			// The object the reference location snapped to, or null when there is no reference or
			// it is unsnapped.
			SnapObject refObj = snapReference != null && snapReference.getSnap() != null ? snapReference.getSnappedToObj() : null;
			
			// Snap to device.
			if(!getSnapAnyDeviceTypes() || !getSnapAnyLocTypes()) return; // Nothing for us to do.
			
			Db db = mView.getDb();
			Design design = Design.getDesign(db, false);
			if(design == null) return;
			
			SnapPoint bestPt = null;
			long bestDist = Long.MAX_VALUE;
			// The screen radius is turned into world units at the current zoom, so snapping keeps
			// the same on-screen reach; for instance at 100 world units per pixel the radius is
			// 2400.
			long snapDist = mView.getCanvas().getXForm().getWorldLength(mNearDistScreen); // convert from pixel to world
			
			ViewColorizer visibility = mView.getColorizer();
			
			if(snapReference != null) {
				// The geometry the reference's initial snap can slide along, or null if it has no
				// snap or a fixed point.
				AGeom refDynOn = snapReference.mSnapInitial == null ? null : snapReference.mSnapInitial.mRelPt == null ? null : snapReference.mSnapInitial.mRelPt.mDynOn;
				if(refDynOn instanceof ACircle) {
					// The reference point lies on a circle, see if they are trying to snap to the mirror point.
					ACircle c = (ACircle)refDynOn;
					// Runs from the reference point through the circle's center, both in the
					// device's relative frame; extending by the radius reaches the point opposite
					// the reference.
					ALine l = new ALine(snapReference.mSnapInitial.mRelPt.mPt, c.getC());
					l.extendEnds(c.getR());
					APoint2D oppositePtRel = l.getP1(); // since just extended (from Pt in circle), P0 will be right on circle, P1 is antipode.
					DevicePath dp = refObj.getDevicePath();
					// The cursor is taken into the same device-relative frame as the opposite
					// point, so the distance compares like with like.
					APoint2D dpRelCursorPt = mWorld.transform(dp.getInverseTransform());
					long dist = oppositePtRel.distance(dpRelCursorPt);
					// Within the radius the opposite point wins outright: both snaps are set to
					// it, forcing is switched on, and no other candidate is considered.
					if(dist < snapDist) {
						// snap to the opposite point on the circle.
						mSnapPreferred = new SnapPoint(refObj, c, SnapPoint.Pt.dynamic(oppositePtRel, c));
						mSnapInitial = mSnapPreferred.copy();
						mForceInitialSnap = true;
						return;
					}
				}
			}
			
			// Partition snapping ignores the Shift key and the UI mode, unlike pin and device
			// snapping.
			if(partition != null && shouldSnapToPartition()) {
				@SuppressWarnings("unchecked")
				Segment segment = partition.getNearestSegment(mWorld, snapDist).orElse(null);
				if(segment != null) {
					bestPt = SnapPoint.newInstance(segment, mWorld);
				}
			}
			
			for(HierInst<DbObject> hdbo : design.getObjectsNear(mWorld, snapDist)) {				
				DevicePath dp = hdbo.getPath();
				DbObject dbo = hdbo.getDbObject();
				// The partitioned device's own outline is never a candidate, though shapes inside
				// it still can be.
				if(dp.equals(mDevicePath) && dbo instanceof Device) continue; // Can't snap to the device being partitioned.
				
				LayerShape.Filter visibleShapeFilter = visibility.getVisibleShapesFilter(dp);
				
				// Candidate distances are measured in each object's relative frame against this
				// converted cursor point.
				APoint2D dpRelPt = mWorld.transform(dp.getInverseTransform());
				
				// Create the best snapRef that we can, in relative coordinates
				// if refObj exists and its for this object, then use the relative cursor point
				// if refObj exists and its for a different object, we need the reference point
				// if there is no refObj, then we need the reference point
				
				// i.e., unless this is the same object we are snapping to, we don't snap to a point on this device, we snap to what their point would be
				// if they choose a point on _this_ device.
				APoint2D snapRef = snapReference == null || (refObj != null && hdbo.equals(refObj.getHdbo())) ? dpRelPt : snapReference.getSnapPref().transform(dp.getInverseTransform());
				
				// Shift, or any mode other than draw, turns off both pin and device snapping; a
				// pin shape is never also tried as a device because of the else branch.
				if(shouldSnapToPin(e) && dbo instanceof PortTemplate) {
					PortTemplate portT = (PortTemplate)dbo;
					for(LayerShape ls : portT.getLayerShapesFiltered(visibleShapeFilter)) {
						// The port's shape is moved by the port template's transform into the same
						// relative frame as dpRelPt.
						AGeom objGeom = ls.getGeom().transform(portT.getTransform());
						for(SnapPoint pt : getSnapPoints(hdbo, objGeom, snapRef)) {
							long curDist = pt.getRelPt().distance(dpRelPt);
							// Strict comparisons keep the first candidate found at an equal
							// distance; getPts lists edge points before the center, so edges win
							// ties on the same shape.
							if(curDist < snapDist && curDist < bestDist) {
								bestDist = curDist;
								bestPt = pt;
							}
						}
					}
				}
				else if(shouldSnapToDevice(e) && dbo instanceof Device) {						
						Device d = (Device)dbo;
						// Uses the template bounds of the device.
						AGeom objGeom = d.getTemplate().getBounds(true);
						// Uses the device template's bounds as the snap shape, not the individual
						// layer shapes.
						for(SnapPoint pt : getSnapPoints(hdbo, objGeom, snapRef)) {
							long curDist = pt.getRelPt().distance(dpRelPt);
							if(curDist < snapDist && curDist < bestDist) {
								bestDist = curDist;
								bestPt = pt;
							}
						}					
				}
			}
			// With no candidate both snaps stay null, so getSnap and the other getters fall back
			// to the raw world point.
			if(bestPt != null) {
				mSnapPreferred = bestPt;
				mSnapInitial = mSnapPreferred.copy();
			}
		}
		
		/**
		 * False when either side lacks a snap object or shape; otherwise both the snap object and
		 * the shape must be equal.
		 */
		public boolean snappedToSameGeom(CursorLoc other) {
			if(mSnapPreferred == null || mSnapPreferred.getSnapObject() == null || mSnapPreferred.getGeom() == null) return false;
			if(other.mSnapPreferred == null || other.mSnapPreferred.getSnapObject() == null || other.mSnapPreferred.getGeom() == null) return false;
			return mSnapPreferred.getSnapObject().equals(other.mSnapPreferred.getSnapObject()) && mSnapPreferred.getGeom().equals(other.mSnapPreferred.getGeom());
		}
		
		public Point getScreen() { return mView.getCanvas().getXForm().getScreenPt(mWorld); }
		public APoint2D getWorld() { return mWorld; }
		
		/**
		 * A forced location reports its initial snap, otherwise its preferred one; each falls back
		 * to mWorld when absent.
		 */
		public APoint2D getSnap() { return mForceInitialSnap ? getSnapInit() : getSnapPref(); }
		public Point getSnapScreen() { return mForceInitialSnap ? getSnapInitScreen() : getSnapPrefScreen(); }
		
		public APoint2D getSnapPref() { return mSnapPreferred==null ? mWorld : mSnapPreferred.getWorldPt(); }
		public Point getSnapPrefScreen() { return mView.getCanvas().getXForm().getScreenPt(getSnapPref()); }

		public APoint2D getSnapInit() { return mSnapInitial==null ? mWorld : mSnapInitial.getWorldPt(); }
		public Point getSnapInitScreen() { return mView.getCanvas().getXForm().getScreenPt(getSnapInit()); }
		
		public SnapObject getSnappedToObj() { return mSnapPreferred==null ? null : mSnapPreferred.getSnapObject(); }
		public AGeom getDynOn() { return mSnapPreferred==null ? null : mSnapPreferred.getDynOn(); }
		/**
		 * Checks whichever snap getSnap would use.
		 */
		public boolean isSnapped() { return mForceInitialSnap ? mSnapInitial != null : mSnapPreferred != null; }

		public boolean isSegment() { return mSnapPreferred==null ? false : mSnapPreferred.isSegment(); }
		public Segment getSegment() { return mSnapPreferred == null ? null : mSnapPreferred.getSegment(); }
		
		/**
		 * Pin and device snapping apply only in draw mode with Shift released; partition snapping
		 * depends on its checkbox alone.
		 */
		private boolean shouldSnapToDevice(DesignView2D.MouseAction e) { return mMode==PartitionToolModeUI.Mode.draw && !e.isShiftDown() && mSnapDevice.isSelected(); }		
		private boolean shouldSnapToPin(DesignView2D.MouseAction e) { return mMode==PartitionToolModeUI.Mode.draw && !e.isShiftDown() && mSnapPin.isSelected(); }
		private boolean shouldSnapToPartition() { return mSnapPartition.isSelected(); }		
	}
	
	/**
	 * A snapped-to object paired with a point in that object's device-relative frame. A fixed
	 * point (the center) never moves; a dynamic point is tied to an edge and can be re-projected
	 * onto it from a new reference.
	 */
	static class SnapPoint {
		SnapObject mSnapObj;
		Pt mRelPt;
		
		/**
		 * distanceToPoint returns the connecting line between the side's infinite line and refPt;
		 * its endpoint that is not refPt is the foot on the side. A segment has no device path, so
		 * this point is already in world coordinates.
		 */
		public static SnapPoint newInstance(Segment s, APoint2D refPt) {
			ALine l = s.mSide.distanceToPoint(refPt, true); // pt is on infinite line
			assert l!= null;
			APoint2D p = l.getP0().equals(refPt) ? l.getP1() : l.getP0();
			return new SnapPoint(s, Pt.dynamic(p, s.mSide));
		}
		
		/**
		 * Each point from getPts becomes a SnapPoint sharing the same object and shape.
		 */
		public static IterableIterator<SnapPoint> getFor(final HierInst<DbObject> dbo, final AGeom geom, APoint2D refPt, boolean center, boolean edge) {	
			return new ProcessingIterator<Pt, SnapPoint>(getPts(geom, refPt, center, edge)) {
				@Override
				protected SnapPoint process(Pt pt) {
					return new SnapPoint(dbo, geom, pt);
				}
			};
		}

		/**
		 * Point plus the geometry it may slide along; a null mDynOn marks it fixed.
		 */
		public static class Pt {
			APoint2D mPt;
			public static Pt fixed(APoint2D pt) { return new Pt(pt, null); }
			public static Pt dynamic(APoint2D pt, AGeom dynOn) { return new Pt(pt, dynOn); } 
			
			AGeom mDynOn = null;
			public Pt(APoint2D pt, AGeom dynOn) { mPt = pt; mDynOn = dynOn; }
			public APoint2D getPt() { return mPt; } 			
			public boolean isFixed() { return mDynOn == null; }
			public AGeom getDynOn() { return mDynOn; } 			
			/**
			 * Re-projects refPt onto the infinite extension of mDynOn, so the result can lie
			 * beyond the edge's ends. Returns true only when the point actually moved; fixed
			 * points and a null reference change nothing.
			 */
			public boolean dynUpdate(APoint2D refPt) {
				if(mDynOn==null || refPt == null) return false;
				ALine l = mDynOn.distanceToPoint(refPt, true); // pt is on infinite line
				APoint2D pt = l.getP0().equals(refPt) ? l.getP1() : l.getP0();
				if(pt.equals(mPt)) return false;
				mPt = pt;
				return true;
			}
			public Pt copy() {
				return new Pt(mPt, mDynOn); // fine to pass along reference to DynOn since is unchanging shape.
			}
		}
		
		/**
		 * Edge points come first, one per edge, each the projection of refPt onto that edge; an
		 * edge that yields no line is skipped. The bounding-box center is added last.
		 */
		public static IterableIterator<Pt> getPts(AGeom g, APoint2D refPt, boolean center, boolean edges) {
			final LinkedList<Pt> pts = new LinkedList<Pt>();
			if(edges) {
				for(AGeom edge : getEdges(g)) {
					ALine l = edge.distanceToPoint(refPt, true);
					if(l != null) {
						APoint2D pt = l.getP0().equals(refPt) ? l.getP1() : l.getP0();
						pts.add(Pt.dynamic(pt, edge));
					}
				}
			}
			if(center) {
				pts.add(Pt.fixed(g.getBounds().center()));
			}
			return AIterableItr.itr(pts);
		}
		/**
		 * Rectangles and paths become polygons and yield their sides; any other shape, such as a
		 * circle, is treated as a single edge and projected onto directly.
		 */
		public static IterableIterator<? extends AGeom> getEdges(AGeom g) {
			if(g instanceof ARect) {
				return g.toPoly().getSegments();
			}
			else if(g instanceof APolygon) {
				return ((APolygon)g).getSegments();
			}
			else if(g instanceof APath) {
				return g.toPoly().getSegments();
			}
			return (IterableIterator) ASingletonItr.create(g);
		}

		protected SnapPoint(HierInst<DbObject> dbo, AGeom geom, Pt pt) {
			mSnapObj = new SnapObject(dbo, geom);
			mRelPt = pt;
		}
		
		protected SnapPoint(Segment s, Pt pt) {
			mSnapObj = new SnapObject(s, s.mSide);
			mRelPt = pt;
		}
	
		/**
		 * Keeps the existing object's instance or segment but may pair it with a different shape.
		 */
		protected SnapPoint(SnapObject so, AGeom geom, Pt pt) {
			mSnapObj = new SnapObject(so, geom); // use existing snap object, but possibly new/different shape
			mRelPt = pt;
		}
		
		public boolean isSegment() { return mSnapObj.isSegment(); }
		public Segment getSegment() { return mSnapObj.getSegment(); }
		public SnapObject getSnapObject() { return mSnapObj; } 

		public AGeom getGeom() { return mSnapObj.getShape(); } 
		public APoint2D getRelPt() { return mRelPt.getPt(); }
		public boolean isFixed() { return mRelPt.isFixed(); }
		public AGeom getDynOn() { return mRelPt.getDynOn(); } 
		/**
		 * Segment snaps have no device path and are already in world coordinates; others are
		 * mapped out of their path's relative frame.
		 */
		public APoint2D getWorldPt() {
			if(mSnapObj.getDevicePath() == null) return mRelPt.getPt();
			return mRelPt.getPt().transform(mSnapObj.getDevicePath().getTransform());
		}
		
		/**
		 * The world reference is taken into the object's relative frame before re-projecting,
		 * since the stored point lives there.
		 */
		public void updateDynamicSnap(APoint2D snapRef) {
			if(isFixed()) return; // nothing to do for fixed points.
			DevicePath dp = mSnapObj.getDevicePath();
			if(dp != null) snapRef = snapRef.transform(dp.getInverseTransform());
			mRelPt.dynUpdate(snapRef);
		}
		
		/**
		 * Builds a new SnapObject and a new Pt, so updating the copy leaves this instance
		 * unchanged.
		 */
		public SnapPoint copy() {
			return new SnapPoint(mSnapObj, getGeom(), mRelPt.copy()); // fine to pass reference to immutable geom
		}
	}
	

	/**
	 * Either a hierarchy instance with one of its shapes, or a partition segment with its side
	 * line; getDevicePath is null in the segment case.
	 */
	static class SnapObject {
		/**
		 * Set by resetPartition; only the segment constructor's assertion reads it.
		 */
		private static PartitionTool mPT;
		private HierInst<DbObject> mHdbo;
		private Segment mSegment;
		private AGeom mGeom;
		
		public static void setPartitionTool(PartitionTool pt) { mPT = pt; }
		
		/**
		 * Prints the segment when present, otherwise the hierarchy instance.
		 */
		@Override
		public String toString() {  return mSegment == null ? mHdbo.toString() : mSegment.toString(); }
		
		public SnapObject(HierInst<DbObject> hdbo, AGeom geom) {
			mHdbo =   hdbo;
			mGeom = geom;
		}

		public SnapObject(Segment segment, ALine line) {
			assert mPT != null;
			mSegment = segment;
			mGeom = line;
			mHdbo = null;
		}
		
		public SnapObject(SnapObject so, AGeom geom) {
			mHdbo = so.mHdbo;
			mSegment = so.mSegment;
			mGeom = geom;
		}
		
		public HierInst<DbObject> getHdbo() { return mHdbo; }
		/**
		 * The first element of the hierarchy instance is its device path.
		 */
		public DevicePath getDevicePath() { return mHdbo != null ? mHdbo.first : null; }
		
		public boolean isSegment() { return mSegment != null; }
		public Segment getSegment() { return mSegment; }
		public AGeom getShape() { return mGeom; }
	}
		
	/**
	 * Every event defaults to noTransition, meaning the state ignores it; onOffsetEntered defaults
	 * to the state's own onSpace. The mode-change defaults perform the switch and name the target
	 * state, and draw, delete, slide and sliding each override their own mode event so choosing
	 * the current mode does nothing.
	 */
	interface StateEventHandler {
		default State onPressed(StateMachine sm) { return State.noTransition; };
		default State onReleased(StateMachine sm) { return State.noTransition; };		
		default State onMoved(StateMachine sm) { return State.noTransition; }
		default State onDragged(StateMachine sm) { return State.noTransition; }
		default State onClicked(StateMachine sm) { return State.noTransition; }
		default State onSpace(StateMachine sm) { return State.noTransition; }
		default State onDelete(StateMachine sm) { return State.noTransition; }
		default State onDelAll(StateMachine sm) { return State.noTransition; }
		default State onToggle(StateMachine sm) { return State.noTransition; }
		default State onSlideOffsetTurnedOn(StateMachine sm) { return State.noTransition; }
		default State onOffsetEntered(StateMachine sm) { return onSpace(sm); }
		default State onCancel(StateMachine sm) { return State.noTransition; }
		default State onControlPressed(StateMachine sm) { return State.noTransition; }
		default State onControlReleased(StateMachine sm) { return State.noTransition; }
		/**
		 * No state overrides this, so stopping always halts the drawers and re-imports the
		 * partition from the device.
		 */
		default State onStop(StateMachine sm) {
			sm.stop();
			sm.resetPartition();
			return State.noTransition;
		}
		default State onExportPartition(StateMachine sm) {
			sm.exportPartition();
			return State.noTransition;
		}
		default State onModeDraw(StateMachine sm) {
			sm.toDrawMode();
			return State.draw;
		}
		default State onModeDelete(StateMachine sm) {
			sm.toDeleteMode();
			return State.delete;
		}
		default State onModeSlide(StateMachine sm) {
			sm.toSlideMode();
			return State.slide;
		}
		
		default void enter(StateMachine sm) { }
		default void exit(StateMachine sm) { }	
	}
	
	/**
	 * noTransition is only a sentinel return value; the dispatch methods never switch the machine
	 * into it.
	 */
	enum State implements StateEventHandler {
		noTransition,
		/**
		 * Presses pick up to two reference points, moves drag the cut line's live end, toggle
		 * flips its angle, space cuts and cancel clears the picks.
		 */
		draw {
			@Override
			public State onPressed(StateMachine sm) {
				// Presses with Shift, Alt, AltGraph or Meta held are ignored by every state that
				// handles presses.
				if(sm.isShiftAltDown(sm.getMouseAction())) return State.noTransition;
				sm.modifyDrawSelection(sm.getFocus());
				return State.noTransition;
			}
			@Override
			public State onToggle(StateMachine sm) {
				sm.toggleCutLineAngle(); 
				return State.noTransition;
			}
			@Override
			public State onSpace(StateMachine sm) {
				sm.cut(); // cuts only if a cut line exists
				return State.noTransition;
			}
			@Override
			public State onModeDraw(StateMachine sm) {
				return State.noTransition;
			}
			@Override
			public State onCancel(StateMachine sm) {
				sm.clearDrawSelection();
				return State.noTransition;
			}
			@Override
			public State onMoved(StateMachine sm) {
				sm.updateCutLineByMouseMove(sm.getFocus());
				return State.noTransition;
			}
			@Override
			public State onDragged(StateMachine sm) {
				sm.updateCutLineByMouseMove(sm.getFocus());
				return State.noTransition;
			}

		},
		/**
		 * A press on a segment selects it and deletes it at once; space deletes whatever segments
		 * are selected.
		 */
		delete {
			@Override
			public State onDelAll(StateMachine sm) {
				// After wiping the partition, the UI is moved back to draw mode on a later
				// event-queue turn.
				sm.deleteAll();
				sm.switchModeByUI(PartitionToolModeUI.Mode.draw);
				return State.noTransition;
			}
			@Override
			public State onPressed(StateMachine sm) {
				if(sm.isShiftAltDown(sm.getMouseAction())) return State.noTransition;
				if(!sm.isSnappedOnSegment(sm.getFocus())) return State.noTransition;
				sm.modifyDeleteSelection(sm.getFocus());		
				sm.deleteSelectedSegments();
				return State.noTransition;
			}			
			@Override
			public State onSpace(StateMachine sm) {
				sm.deleteSelectedSegments();
				return State.noTransition;
			}
			@Override
			public State onModeDelete(StateMachine sm) {
				return State.noTransition;
			}
		},
		/**
		 * A press on a segment selects only that segment and starts sliding it immediately;
		 * holding Control switches to multi-selection.
		 */
		slide {
			@Override
			public State onPressed(StateMachine sm) {
				if(sm.isShiftAltDown(sm.getMouseAction())) return State.noTransition;
				if(!sm.isSnappedOnSegment(sm.getFocus())) return State.noTransition;
				sm.replaceSlideSelection(sm.getFocus());
				// replaceSlideSelection leaves exactly one entry, so this always goes on to begin
				// the move.
				if(sm.getSelection().size() > 0) return onSpace(sm);					
				return State.noTransition;
			}
			@Override
			public State onSpace(StateMachine sm) {
				if(sm.moveBegin(sm.getMouseAction())) return State.sliding;
				return State.noTransition;
			}
			@Override
			public State onCancel(StateMachine sm) {
				sm.clearSlideSelection();
				return State.noTransition;
			}
			@Override
			public State onControlPressed(StateMachine sm) {
				return State.slideMultiSel;
			}
			@Override
			public State onSlideOffsetTurnedOn(StateMachine sm) {
				return onSpace(sm);
			}
			@Override
			public State onModeSlide(StateMachine sm) { return State.noTransition; }
		},
		/**
		 * While Control is held, presses toggle segments in and out of the selection; releasing
		 * Control starts the move or falls back to slide.
		 */
		slideMultiSel {
			@Override
			public State onPressed(StateMachine sm) {
				if(sm.isShiftAltDown(sm.getMouseAction())) return State.noTransition;
				if(!sm.isSnappedOnSegment(sm.getFocus())) return State.noTransition;
				sm.modifySlideSelection(sm.getFocus()); // allow sliding mutliple segments at once with the control key pressed
				return State.noTransition;
			}
			@Override
			public State onControlReleased(StateMachine sm) {
				if(sm.getSelection().size() > 0) {
					// A failed start, for instance mixed orientations or no valid move range,
					// clears the selection instead of leaving it half-used.
					if(sm.moveBegin(sm.getMouseAction())) return State.sliding;
					else {
						ALog.logInfo("Can not slide selected segment(s):%s", sm.getSelection());
						sm.clearSlideSelection();
						return State.slide;
					}
				}
				else {
					return State.slide;
				}
			}
			@Override
			public State onCancel(StateMachine sm) {
				sm.clearSlideSelection();
				return State.slide;
			}
		},
		/**
		 * The segments follow the mouse or a fixed offset; a press or space commits the move and
		 * cancel drops it, both returning to slide.
		 */
		sliding {
			@Override
			public void enter(StateMachine sm) { 
		        // First element says whether to slide by a fixed offset, second is that offset.
		        APair<Boolean,Long> slideOffsetOption = sm.mPTM.getUI().getSlideOffsetOption();
		        sm.setSlideOffset(slideOffsetOption.first, slideOffsetOption.second);
			}
			@Override
			public State onMoved(StateMachine sm) {				
				sm.moveSetTarget(sm.getMouseAction());
				return State.noTransition;
			}
			@Override
			public State onSpace(StateMachine sm) {
				sm.moveEnd();
				return State.slide;
			}
			@Override
			public State onPressed(StateMachine sm) {				
				return onSpace(sm);
			}
			@Override
			public State onCancel(StateMachine sm) {				
				sm.moveAbort();
				return State.slide;
			}
			@Override
			public State onModeSlide(StateMachine sm) { return State.noTransition; }
		};
	}
	
	/**
	 * Holds the current state, the ordered selection, the latest focus and mouse action, the cut
	 * line tool and seven overlay drawers. Each public event method stores the mouse action if
	 * any, asks the current state for a successor and switches only when one is named.
	 */
	static class StateMachine {
		private State mState = State.draw;

		private CutLineTool mCutLineTool = new CutLineTool();
		
		/**
		 * Stored before dispatch so state handlers can read it; keyboard events keep the last
		 * mouse action.
		 */
		private DesignView2D.MouseAction mMouseAction;
		private CursorLoc mFocus;
		/**
		 * Oldest entry first; draw uses the last two as cut-line references and the last one as
		 * the snap reference for the next cursor position.
		 */
		List<CursorLoc> mSelection = new LinkedList<CursorLoc>();

		PartitionToolMode mPTM;
		
		PTMODMovingSegments mDrawerMovingSegments; 
		PTMODSelection mDrawerSelection; 
		PTMODRuler mDrawerRuler; 
		PTMODCursor mDrawerCursor; 
		PTMODFocus mDrawerFocus;
		PTMODCutLine mDrawerCutLine;
		PTMODPartition mDrawerPartition;
		
		/**
		 * Only the partition drawer is started here, so the existing partition shows immediately
		 * while the other drawers wait for input.
		 */
		public static StateMachine newInstance(PartitionToolMode ptm, PartitionTool partition) {
			StateMachine sm = new StateMachine(); 
			sm.mPTM = ptm;
			sm.mDrawerMovingSegments = PTMODMovingSegments.newInstance(ptm);
			sm.mDrawerSelection = PTMODSelection.newInstance(ptm);
			sm.mDrawerRuler = PTMODRuler.newInstance(ptm);
			sm.mDrawerCursor = PTMODCursor.newInstance(ptm);
			sm.mDrawerFocus = PTMODFocus.newInstance(ptm);
			sm.mDrawerCutLine = PTMODCutLine.newInstance(ptm);
			sm.mDrawerPartition = PTMODPartition.newInstance(ptm);
			sm.mDrawerPartition.setPartition(partition);
			sm.mDrawerPartition.start();
			return sm;
		}
		
		/**
		 * Clears the focus, selection and cut-line references and stops every drawer, including
		 * the partition drawer, which partitionDidChange restarts.
		 */
		public void stop()
		{
			mFocus = null;
			mSelection.clear();
			mCutLineTool.reset();
			mDrawerMovingSegments.stop();
			mDrawerSelection.stop();
			mDrawerRuler.stop();
			mDrawerCursor.stop();
			mDrawerFocus.stop();
			mDrawerCutLine.stop();
			mDrawerPartition.stop();
		}
		public State getState() { return mState; }
		public void resetPartition() { mPTM.resetPartition(); }
		public void exportPartition() { mPTM.exportPartition(); }
		
		/**
		 * Drawn in this order, so the ruler is at the bottom and the cursor on top.
		 */
		public void paintOverlay(Graphics2D g, Rectangle bounds) {
			mDrawerRuler.paintOverlay(g, bounds);
			mDrawerPartition.paintOverlay(g, bounds);
			mDrawerSelection.paintOverlay(g, bounds);
			mDrawerFocus.paintOverlay(g, bounds);
			mDrawerCutLine.paintOverlay(g, bounds);
			mDrawerMovingSegments.paintOverlay(g, bounds);	
			mDrawerCursor.paintOverlay(g, bounds);
		}

		public DesignView2D.MouseAction getMouseAction() { return mMouseAction; }		
		public CursorLoc getFocus() { return mFocus; }		
		public List<CursorLoc> getSelection() { return mSelection; }
		
		/**
		 * Every entry must be snapped to a segment, as the slide callers ensure. The filtered list
		 * replaces mSelection rather than editing it in place.
		 */
		private void removeDifferentlyOrientedSegmentsFromSelection(CursorLoc sp) {
			boolean isHorizontal = sp.getSnappedToObj().getSegment().isHorizontal();
			mSelection = mSelection.stream()
									.filter(cl -> cl.getSnappedToObj().getSegment().isHorizontal() == isHorizontal)
									.collect(Collectors.toList());
		}
		
		/**
		 * Toggles the entry; adding a horizontal segment drops every vertical one already
		 * selected, and the reverse.
		 */
		public void modifySlideSelection(CursorLoc sp) {
			// a newly added segment drops selected segments of the other orientation
			if(mSelection.contains(sp)) {
				mSelection.remove(sp);
			}
			else {
				removeDifferentlyOrientedSegmentsFromSelection(sp);
				mSelection.add(sp);		
			}
			mDrawerSelection.setSelection(mSelection);
			mDrawerSelection.start();
			updateRulerAndStatus();
		}
		/**
		 * Leaves exactly one entry, the given location.
		 */
		public void replaceSlideSelection(CursorLoc sp) {
			mSelection.clear();
			mSelection.add(sp);		
			mDrawerSelection.setSelection(mSelection);
			mDrawerSelection.start();
			updateRulerAndStatus();
		}
		public void clearSlideSelection() {
			mSelection.clear();
			mDrawerSelection.setSelection(mSelection);
			updateRulerAndStatus();
		}
		public void modifyDeleteSelection(CursorLoc sp) {
			mSelection.clear();
			mSelection.add(sp);		
			mDrawerSelection.setSelection(mSelection);
			mDrawerSelection.start();
			updateRulerAndStatus();
		}
		/**
		 * Also tells the cut line tool, which drops its references when nothing is selected.
		 */
		public void clearDrawSelection() {
			mSelection.clear();
			mDrawerSelection.setSelection(mSelection);
			updateRulerAndStatus();

			mCutLineTool.onSelectionChanged();
		}		
		/**
		 * Keeps at most two picks: selecting A, B and then C leaves [B, C]. The cut line tool is
		 * notified to rebuild from the new picks.
		 */
		public void modifyDrawSelection(CursorLoc sp) {
			if(mSelection.contains(sp)) { // deselect - allow ruler and cancel etc..
				mSelection.remove(sp);
			}
			else {
				// select, remove oldest if already two
				if(mSelection.size()>=2) mSelection.remove(0);
				mSelection.add(sp);				
			}
			mDrawerSelection.setSelection(mSelection);
			mDrawerSelection.start();

			mCutLineTool.onSelectionChanged();
		}
		public void updateCutLineByMouseMove(CursorLoc sp) {
			mCutLineTool.onMouseMoved(sp);
		}
		
		/**
		 * False for a null location, an unsnapped one, or one snapped to a device or pin.
		 */
		public boolean isSnappedOnSegment(CursorLoc sp) {
			if(sp==null) return false;
			
			SnapObject so = sp.getSnappedToObj();
			return so==null ? false : so.getSegment() != null;
		}
		
		/**
		 * Toggles the entry with no cap and no orientation filter.
		 */
		public void modifySelection(CursorLoc sp) {
			if(mSelection.contains(sp)) { // deselect - allow ruler and cancel etc..
				mSelection.remove(sp);
			}
			else {
				// select, no filter
				mSelection.add(sp);				
			}
			mDrawerSelection.setSelection(mSelection);
			mDrawerSelection.start();
			updateRulerAndStatus();
		}
		
		public void replaceSelection(CursorLoc sp) {
			if(sp.isSegment()) ALog.logInfo("Select a segment", sp);
			mSelection.clear();
			mSelection.add(sp);
			mDrawerSelection.setSelection(mSelection);
			mDrawerSelection.start();
			updateRulerAndStatus();
		}
	
		/**
		 * invokeLater defers the UI change until the current event has finished dispatching.
		 */
		public void switchModeByUI(PartitionToolModeUI.Mode mode) {
			SwingUtilities.invokeLater(() -> mPTM.getUI().setMode(mode));
		}
		
		public void toggleCutLineAngle() {
			mCutLineTool.onAngleChanged();
		}

		/**
		 * Returns whether a cut line existed; after cutting, the selection, focus and drawers are
		 * reset.
		 */
		public boolean cut() {
			ALine cut = mCutLineTool.getCutLine(); 
			if(cut != null) {
				mPTM.getPartition().cut(cut, true);
				partitionDidChange();
				return true;
			}
			return false;
		}
		
		/**
		 * An empty list counts as one orientation, since allMatch is true on an empty stream.
		 */
		private boolean isSameOrientation(List<Segment> list)
		{
			boolean allHorizontal = list.stream().allMatch(s -> s.mSide.isHorizontal());
			if(allHorizontal) return true;
			return list.stream().allMatch(s -> s.mSide.isVertical());
		}
		
		/**
		 * Refuses with a log message when no selected entry is a segment, when orientations are
		 * mixed, or when the partition reports no valid range. On success the drawer tracks the
		 * segments from the press point within that range and the UI gets the same limits.
		 */
		public boolean moveBegin(DesignView2D.MouseAction e) {
			APair<List<CursorLoc>, List<Segment>> move = getSegmentsInSelection();
			if(move.second.isEmpty()) { ALog.logInfo("No segment is selected!"); return false; }
			if(!isSameOrientation(move.second)) { ALog.logInfo("Selected segments are not of the same orientation!"); return false; }
			
			APair<Long, Long> range = mPTM.getPartition().getGreatestValidMoveRange(move.second);
			if(range == null) { ALog.logInfo("Some selected segments can not be moved!"); return false; }
			
			mDrawerMovingSegments.setSegmentsAndRange(move.second, e.getPoint(), range);
			mDrawerMovingSegments.start();
			mPTM.getUI().setSlideLimits(range); // notify ui, too
			return true; 
		}
			
		/**
		 * A zero offset leaves the partition untouched; a nonzero one is applied along a single
		 * axis and the partition is reloaded into the drawers.
		 */
		public void moveEnd() {
			assert mDrawerMovingSegments != null;

			// Sliding is only supported in one direction at a time
			APoint2D offset = mDrawerMovingSegments.getOffsetToTargetWorld();
			long x = offset.getX();
			long y = offset.getY();
			
			if(x == 0 && y ==0) return;
			
			if(x != 0 && y != 0) { ALog.logError("Illegal sliding with (%d, %d). Can only slide on either x or y!", x, y); assert false; }
			mPTM.getPartition().move(mDrawerMovingSegments.getSegments(), offset.getX(),  offset.getY(), false);
			mDrawerMovingSegments.stop(); // stop tracking movements
			partitionDidChange();
		}
						
		public void moveAbort() {			
			mDrawerMovingSegments.stop();
		}

		/**
		 * Returns the segment-snapped entries and their segments as two lists in matching order.
		 */
		private APair<List<CursorLoc>, List<Segment>> getSegmentsInSelection() {
			List<CursorLoc> cursorLocs = mSelection.stream()
										.filter(c -> c.isSegment())
										.collect(Collectors.toList());
			List<Segment> segments = cursorLocs.stream()
										.map(c -> c.getSegment())
										.collect(Collectors.toList());
			return new APair<>(cursorLocs, segments);
		}
		
		/**
		 * Removes only the segment entries from the selection; any other entries remain selected.
		 */
		public boolean deleteSelectedSegments() {
			APair<List<CursorLoc>, List<Segment>> delete = getSegmentsInSelection();
			if(delete == null) return false;
			
			mSelection.removeAll((Collection<CursorLoc>) delete.first);
			mPTM.getPartition().deleteAll(delete.second);
			return true;
		}
		
		/**
		 * Follows the snapped focus when there is one, otherwise the raw mouse point.
		 */
		public void moveSetTarget(DesignView2D.MouseAction e) {
			Point target = mFocus==null ? e.getPoint() : mFocus.getSnapScreen();
			mDrawerMovingSegments.setTarget(target);
		}
		public boolean moveSelectedSegments() {
			return true;
		}
		/**
		 * True when Alt, AltGraph, Meta or Shift is held.
		 */
		boolean isShiftAltDown(MouseEvent e) { return e.isAltDown() || e.isAltGraphDown() || e.isMetaDown() || e.isShiftDown(); }
		
		/**
		 * Focus is rebuilt before the ruler, which measures from mFocus.
		 */
		private void updateContext(DesignView2D.MouseAction e) {
			updateCursorAndFocus(e);
			updateRulerAndStatus();
		}

		/**
		 * In draw mode the ruler spans the focus and the newest pick; in other modes, or with
		 * nothing selected, it is cleared.
		 */
		private void updateRulerAndStatus(){
			int selectionSize = mSelection.size();
			if(getCurrentMode() == PartitionToolModeUI.Mode.draw && selectionSize > 0 && mFocus != null) {
				mDrawerRuler.setReferencePoints(mFocus, mSelection.get(selectionSize - 1));
				mDrawerRuler.start();
			}
			else mDrawerRuler.setReferencePoints(null, null);
		}
		
		private PartitionToolModeUI.Mode getCurrentMode() { return mPTM.getUI().getMode(); }
				
		/**
		 * Builds the new focus using the newest pick as snap reference, then decides whether that
		 * pick's preferred snap follows the cursor along its geometry or stays pinned to its
		 * initial snap.
		 */
		protected void updateCursorAndFocus(DesignView2D.MouseAction e) {
			Point screenPt = e.getPoint();
			// Always use last location to affect snap for the current location.
			CursorLoc lastSelection = mSelection.isEmpty() ? null : mSelection.get(mSelection.size()-1);
			mFocus = mPTM.new CursorLoc(e, lastSelection, mPTM.getPartition(), getCurrentMode());
			
			mDrawerFocus.setFocus(mFocus);
			mDrawerFocus.start();
			
			mDrawerCursor.setCursorPoint(screenPt);
			mDrawerCursor.start();
					
			// There is a situation where a partitional line has been formed at the mirror position, but now
			// the cursor is obscuring that fact.  Allow editing the line formation, without having cursor obscure information.
			// We don't want to allow editing the line position, just endpoint of dynamic geom, because, if allowed to change
			// side, might break the side's reliance on the partition window polygon.
			if(lastSelection != null && lastSelection.mSnapPreferred != null && !lastSelection.equals(mFocus)) {
				// if this point should really be within its original geom shape, or if the associated
				// tracking point has been snapped to the mirror pt, then the original condition should
				// remain, and continue dynamic updates from current location.
				if(lastSelection.mSnapPreferred.getGeom() instanceof ACircle) {
					// True when the focus has snapped to the same circle the pick sits on.
					boolean refSameCircle = lastSelection.snappedToSameGeom(mFocus);
					ACircle c = (ACircle)lastSelection.mSnapPreferred.getGeom();
					// The focus is taken into the circle's device frame; a circle only comes from
					// a device shape, so the snap object has a device path.
					APoint2D relSnapRef = mFocus.getSnap().transform(lastSelection.mSnapPreferred.getSnapObject().getDevicePath().getInverseTransform());
					boolean refInside = c.intersects(relSnapRef); // since no tolerance used, if it is on the boundary and snapping, refInside is false.
					
					// The pick stays on its initial snap when the focus is on the same circle, or
					// when the focus is unsnapped and strictly inside the circle.
					if(refSameCircle || (mFocus.getSnappedToObj() == null && refInside)) {
						// Keep the initial snap point that was used to make the tracking point, and
						// don't allow updating the tracking point from that first snap point, hence, forceInitialSnap = true.
						assert lastSelection.mSnapInitial != null;
						if(lastSelection.mSnapInitial != null) {
							lastSelection.mForceInitialSnap = true;
							return;
						}
					}
				}
				// Otherwise the pick is released and its preferred point is re-projected along its
				// geometry toward the new focus.
				lastSelection.mForceInitialSnap = false;
				lastSelection.mSnapPreferred.updateDynamicSnap(mFocus.getSnap());
				return;
			}
		}
		
		/**
		 * Each of these forwards to the cut line tool, which recomputes the line and refreshes
		 * status.
		 */
		public void setCutLineAngle(int angle) { mCutLineTool.onSetAngle(angle);	}
		public void setCutLinePositionByDivision(int numerator,int denominator) { mCutLineTool.onPositionByDivision(numerator,denominator);	}
		public void setCutLinePositionByDistance(long x, long y) { mCutLineTool.onPositionByOffset(x,y);	}	
		public void resetCutLine() { mCutLineTool.reset();	}
		public void showCutLine(boolean bShow) { mDrawerCutLine.setShow(bShow); }
		public void showRuler(boolean bShow) { mDrawerRuler.setShow(bShow); }
        
        /**
         * Switches the moving segments between following the mouse and a fixed offset.
         * 
         * @param isByOffset
         * @param offset
         */
        public void setSlideOffset(boolean isByOffset, long offset) {
        	// Turning the offset off returns the drawer to following the mouse; the offset itself
        	// is only pushed when it is turned on.
        	mDrawerMovingSegments.useAlternateTarget(isByOffset);
        	if(isByOffset) {
        		mDrawerMovingSegments.setAlternateTargetByOffset(offset);
    			mPTM.repaintOverlay(); // Need to force repaint here
        	}        		
        }

		/**
		 * Undo, redo and delete-all all go through partitionDidChange, which drops the selection,
		 * focus and any in-progress cut line.
		 */
		public void undoEdit() {
			mPTM.getPartition().undo();
			partitionDidChange();
		}
		public void redoEdit() {
			mPTM.getPartition().redo();
			partitionDidChange();
		}		
		public void deleteAll() {
			mPTM.getPartition().reset();
			partitionDidChange();
		}
		
		/**
		 * stop halts every drawer, so the partition drawer is handed the current model and
		 * restarted afterwards.
		 */
		private void partitionDidChange(){
			stop();
			mDrawerPartition.setPartition(mPTM.getPartition());
			mDrawerPartition.start();
			mPTM.repaintOverlay(); // Need to force repaint here
		}

		boolean isFocusOnSegment(DesignView2D.MouseAction e) {
			// for delete an delete start of slide
			return true;
		}
		
		/**
		 * Only draw shows the cut line and ruler and clears the cut line references; slide, unlike
		 * draw and delete, does not stop the moving-segments drawer.
		 */
		private void toDrawMode() {
			mDrawerMovingSegments.stop();
			showCutLine(true);
			showRuler(true);
			mSelection.clear();
			resetCutLine();
			updateRulerAndStatus();
		}
		private void toDeleteMode() {
			mDrawerMovingSegments.stop();
			showCutLine(false);
			showRuler(false);
			mSelection.clear();
			updateRulerAndStatus();
		}
		private void toSlideMode() {
			showCutLine(false);
			showRuler(false);
			mSelection.clear();
			updateRulerAndStatus();
		}
		
		/**
		 * Looks for existing children of the device that are hierarchy children or earlier
		 * partition children. If any exist the user chooses: overwrite stores them statically,
		 * removes their devices and templates through Cp and then exports; the other choice
		 * exports and keeps them.
		 */
		public void exportPortitionWithOptionallyRemoveExistingChildren() {
			List<Set<DevicePath>> children = PartitionTool.findFilteredChildren(mPTM.getPartition().getDevicePath(),
					EnumSet.of(PartitionTool.ChildCondition.IS_HIERARCHY_CHILD, PartitionTool.ChildCondition.IS_PARTITION_CHILD));
			if(children.size() != 0) {
				// ask whether existing children are removed before exporting
				mPTM.getUI().promptOverwrite(() -> {
					PartitionToolMode.mChildrenToRemove = children;
					Cp.exec("com.velvevik.orbit.ui.partitionTool.PartitionToolMode.removeDevicesAndTemplates()");
					onExportPartition();
				}, () -> onExportPartition());
			}
			else {
				onExportPartition();
			}
		}
		
		/**
		 * Press, move and drag refresh the focus and ruler before the state sees the event;
		 * release and click do not.
		 */
		public State onPressed(DesignView2D.MouseAction e) {
			updateContext(e);
			mMouseAction = e;
			State nextState = mState.onPressed(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onReleased(DesignView2D.MouseAction e) {
			mMouseAction = e;
			State nextState = mState.onReleased(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onMoved(DesignView2D.MouseAction e) {
			updateContext(e);
			mMouseAction = e;
			State nextState = mState.onMoved(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onDragged(DesignView2D.MouseAction e) {
			updateContext(e);
			mMouseAction = e;
			State nextState = mState.onDragged(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onClicked(DesignView2D.MouseAction e) {
			mMouseAction = e;
			State nextState = mState.onClicked(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onSpace() {
			State nextState = mState.onSpace(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onDelete() {
			State nextState = mState.onDelete(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onDelAll() {
			State nextState = mState.onDelAll(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onT() {
			State nextState = mState.onToggle(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onCancel() {
			State nextState = mState.onCancel(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onControlPressed() {
			State nextState = mState.onControlPressed(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onControlReleased() {
			State nextState = mState.onControlReleased(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onSlideOffsetTurnedOn() {
			State nextState = mState.onSlideOffsetTurnedOn(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onOffsetEntered() {
			State nextState = mState.onOffsetEntered(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onStop() {
			State nextState = mState.onStop(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		public State onExportPartition() {
			State nextState = mState.onExportPartition(this);
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		/**
		 * Any mode other than delete or slide is treated as draw.
		 */
		public State onModeChange(PartitionToolModeUI.Mode mode) {
			State nextState;
			switch(mode) {
			case delete: nextState = mState.onModeDelete(this); break;
			case slide: nextState = mState.onModeSlide(this); break;
			default: nextState = mState.onModeDraw(this); break;
			}
			if(nextState != State.noTransition) changeState(nextState);
			return mState;
		}
		
		/**
		 * Only sliding defines an enter action, which reads the slide offset option from the UI.
		 */
		private void changeState(State nextState) {
			mState.exit(this);
			mState = nextState;
			mState.enter(this);
		}
		
		enum PositionCutLine {ByDivision, ByDistance};
		
		/**
		 * Computes the cut line from two references: mRefOld, a selected pick, and mRefNew, either
		 * the second pick or the live focus. The line is placed by a division ratio between them
		 * or by a fixed offset from mRefOld, is vertical at angle 90 and horizontal otherwise, and
		 * is clipped by the partition.
		 */
		class CutLineTool
		{
			private CursorLoc mRefNew; // focus/current counterpart or invalid 
			private CursorLoc mRefOld; // selected counterpart or invalid 
			
			private PositionCutLine mPositionBy = PositionCutLine.ByDivision;
			private double mDivisionRatioNumerator;
			private double mDivisionRatioDenominator;
			private long mOffsetX;
			private long mOffsetY;
			
			private int mAbsoluteAngle = kDefaultCutLineAngle;
			
			ALine mCutLine;
			
			/**
			 * Clears the references and the drawn line; mCutLine itself is left as it is.
			 */
			void reset()
			{
				mRefNew = null;
				mRefOld = null;
				
				mDrawerCutLine.setReferencePoints(null, null, null);
			}
			
			ALine getCutLine() { return mCutLine; }
			
			/**
			 * Needs both references; with either missing the line becomes null. The result goes to
			 * the drawer and the status display.
			 */
			ALine updateCutLine() {
				if(mRefOld == null || mRefNew == null) { // need two, one old and one current
				  mCutLine = null;
				}
				else{
					mCutLine = calculateCutLine(mRefNew.getSnap(), mRefOld.getSnap());
				}
				mDrawerCutLine.setReferencePoints(mCutLine, mRefNew, mRefOld);
				mDrawerCutLine.start();
				updateMeasurements();
				return mCutLine; // might be extended
			}
			
			/**
			 * The cut line's center fills one of two status slots: only angle 180 uses the
			 * horizontal slot, every other angle the vertical one.
			 */
			void updateMeasurements() {
				APoint2D refOld = mRefOld==null ? null : mRefOld.getSnap();
				APoint2D refNew = mRefNew==null ? null : mRefNew.getSnap();
				if(mCutLine==null)
				{
					mPTM.getUI().updateStatus(refOld,refNew,null,null,false);
				} else {
					if(mAbsoluteAngle == kDefaultCutLineAngle+90){
						mPTM.getUI().updateStatus(refOld, refNew, null, mCutLine.center(), false); // show horizontal distance
					} else {
						mPTM.getUI().updateStatus(refOld, refNew, mCutLine.center(), null, false); // show vertical distance
					}
				}
			}
			
			/**
			 * With two or more picks the last two are copied, so later dynamic updates of the
			 * selected entries do not shift this line. With one pick, the live focus and the pick
			 * itself are used, so the line tracks the cursor.
			 */
			void onSelectionChanged() {
				// update ref points and cut line
				int selectionSize = mSelection.size();
				if(selectionSize > 1) {
					mRefNew = mSelection.get(selectionSize - 1).copy();
					mRefOld = mSelection.get(selectionSize - 2).copy();
					updateCutLine();
				}
				else if (selectionSize == 1 && mFocus != null) {
					mRefNew = mFocus;
					mRefOld = mSelection.get(0);
					updateCutLine();	 
				}
				else {
					mRefNew = null;
					mRefOld = null;
					updateCutLine();
				}
			}
			
			/**
			 * Only with exactly one pick does the cursor move the line; with two picks it stays
			 * fixed.
			 */
			void onMouseMoved(CursorLoc cl)
			{
				if(mSelection.size() == 1 && cl != null) {
					mRefNew = cl;
			        updateCutLine();
				}
			}
			
			/**
			 * The UI flips its angle setting and returns the new value.
			 */
			void onAngleChanged() {
				mAbsoluteAngle = mPTM.getUI().toggleCutLineAngle();				
				updateCutLine();
			}

			void onSetAngle(int angle) {
				mAbsoluteAngle = angle;
			   	updateCutLine();
			}
			
			/**
			 * Stored as doubles so that, for example, 1 and 3 give a ratio of about 0.333 rather
			 * than integer division's 0.
			 */
			void onPositionByDivision(int numerator,int denominator) {
				mPositionBy = PositionCutLine.ByDivision;
				mDivisionRatioNumerator = numerator;
				mDivisionRatioDenominator = denominator;
			   	updateCutLine();
			}
			
			void onPositionByOffset(long x, long y) {
				mPositionBy = PositionCutLine.ByDistance;
				mOffsetX = x;
				mOffsetY = y;
			    updateCutLine();
			}
			
			/**
			 * A line through the division point running the reference length to each side,
			 * vertical or horizontal by angle, then extended to the view bounds.
			 */
			private ALine getBisector(ALine l, ARect bounds) {
				long length = l.getLength();
			    APoint2D divisionPoint = getDivisionPoint(l);				
				APair<Long, Long> xy = getCosSin(length);
				long xside = xy.first;
				long yside = xy.second;
				ALine line = new ALine(divisionPoint.getX()-xside, divisionPoint.getY()-yside, 
									   divisionPoint.getX()+xside, divisionPoint.getY()+yside);
				assert line.isHorizontal() || line.isVertical();
				return PartitionToolModeOverlayDrawer.extendsTo(line, bounds); 
			}
			/**
			 * At angle 90 the offset is purely vertical, giving a vertical line; otherwise purely
			 * horizontal.
			 */
			private APair<Long, Long> getCosSin(long length) {
				long x, y;
				if(mAbsoluteAngle == kDefaultCutLineAngle) {
					x = 0;
					y = length;
				}					
				else {
					x = length;
					y = 0;
				}
				return new APair<Long, Long>(x, y);
			}
			/**
			 * A non-positive numerator or denominator, including the initial zeros, gives the
			 * center. Otherwise ratio r weights P0, so the point lies r of the length from P1:
			 * with P0 (100,0), P1 (0,0) and r 0.25 the point is (25,0).
			 */
			private APoint2D getDivisionPoint(ALine l) {
				if((mDivisionRatioNumerator <= 0) || (mDivisionRatioDenominator <= 0)) return l.center();
				
				double ratio =  mDivisionRatioNumerator/mDivisionRatioDenominator;
				return new APoint2D(l.getP0().getX() * ratio + l.getP1().getX() * (1-ratio), l.getP0().getY() * ratio + l.getP1().getY() * (1-ratio));
			}
			
			/**
			 * Called with start as the live or newer reference and end as the older one. By
			 * division with start (100,0), end (0,0), ratio 1/4 and a vertical angle, the cut is
			 * at x=25, a quarter of the way from the older pick. Coincident points give a line
			 * through the point spanning the view, and distance mode offsets from the older pick.
			 */
			private ALine calculateCutLine(APoint2D start, APoint2D end) {
				ARect bounds = mPTM.getView().getCanvas().getWorldBounds();
				APoint2D p0;
				APoint2D p1;
				if(mPositionBy == PositionCutLine.ByDivision) {
		        	if(!start.equals(end)) {
						ALine refLine = new ALine(start.getX(), start.getY(), end.getX(), end.getY());					
						ALine orthoLine = getBisector(refLine, bounds);
		        		p0 = new APoint2D(orthoLine.getP0().getX(), orthoLine.getP0().getY());
		        		p1 = new APoint2D(orthoLine.getP1().getX(), orthoLine.getP1().getY());
		        	}
		        	else {
		        		if(mAbsoluteAngle == kDefaultCutLineAngle) {
		        			p0 = new APoint2D(start.getX(), bounds.getLL().getY());
		        			p1 = new APoint2D(start.getX(), bounds.getUR().getY());
		        		}
		        		else {
		        			p0 = new APoint2D(bounds.getLL().getX(), start.getY());
		        			p1 = new APoint2D(bounds.getUR().getX(), start.getY());
		        		}
		        	}
				} else {
					if(mAbsoluteAngle == kDefaultCutLineAngle) {
						long distanceX = mOffsetX;
						p0 = new APoint2D(end.getX() + distanceX, bounds.getLL().getY());
						p1 = new APoint2D(end.getX() + distanceX, bounds.getUR().getY());
					}
					else {
						long distanceY = mOffsetY;
						p0 = new APoint2D(bounds.getLL().getX(), end.getY() + distanceY);
						p1 = new APoint2D(bounds.getUR().getX(), end.getY() + distanceY);
					}
				}
				mCutLine = new ALine(p0, p1);
				// The partition extends the provisional line and returns its boundary
				// intersection, which becomes the stored cut line.
				mCutLine = mPTM.getPartition().extendsAndGetBoundaryIntersection(mCutLine);
				return mCutLine;
			}
		}
	}

}
