/*
 * Handles wire drawing while route editing: each left click snaps the cursor point and adds it to
 * a wire, creating the wire on the first click. snap() moves the point to the nearest grid point
 * or onto the chosen constraint angle, and keeps it inside the device bounds when the parent asks
 * for that. All wire changes go through Cp.exec commands that share one script variable named
 * "wire": createSegment sets it, setWidth uses it, and uninstall unsets it. A database listener
 * keeps mAnchor and mWire matched to the wire's stored state, and paintOverlay draws a rubber-band
 * line from mAnchor to the cursor.
 */
package com.velvevik.orbit.ui.route_edit;

import com.velvevik.acl.AGridUtil;
import com.velvevik.acl.ALog;
import com.velvevik.acl.ATransformUtil;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APath;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AFieldValidator;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Interactive wire creation submode.
 * 
 */
public class InteractiveWireCreator implements EditRouteMode.SubMode, EditRouteMode.SubMode.RawCoords {
	/**
	 * Set by install; every other method reads the view, grid, layer and device path through it,
	 * so install must run first.
	 */
	protected EditRouteMode     mParent;
	protected LinkedList<Component> mContextMenu = null;

	/**
	 * Null until the first left click creates a wire, and null again after the listener sees that
	 * wire removed, so the next click starts a new wire.
	 */
	protected Wire mWire = null;
	/**
	 * Last committed point in world coordinates: the start of the rubber-band line and the origin
	 * for angle snapping; while it is null, snap returns points unchanged.
	 */
	protected APoint2D mAnchor = null;
	/**
	 * Wire width in database units, sent to WireCommands.setWireWidth and scaled to screen pixels
	 * for the preview line.
	 */
	protected long     mWidth = 100;
	/**
	 * 0 means any angle; otherwise the snap step in degrees (45 or 90 from the context menu).
	 */
	protected int      mConstrainAngle = 0;
	
	@Override
	public boolean install(EditRouteMode erm) {
		mParent = erm;
		// The first segment starts from wherever the cursor was when the submode was entered.
		mAnchor = mParent.getCursorLoc();
		DbClass dbcWire = mParent.getView().getDb().getDbClass(Wire.class);
		dbcWire.addObjectListener(mWireListener, WireListenEvents);
		return true;
	}

	@Override
	public void uninstall() {
		DbClass dbcWire = mParent.getView().getDb().getDbClass(Wire.class);
		if (dbcWire != null)
			dbcWire.removeObjectListener(mWireListener, WireListenEvents);

		if (mAnchor != null) {
			mParent.repaintView();
			mAnchor = null;
		}
		if (mWire != null) {
			// Drops the script variable so a later session cannot add points to this wire.
			Cp.exec("unset(\"wire\")");
			mWire = null;
		}
	}
	
	@Override
	public APoint2D mouseClicked(int button, APoint2D location) {
		location = snap(location);
		// Only BUTTON1 adds a point; BUTTON2 and any other button fall through to just return the
		// snapped location.
		switch (button) {
		default: // Fallthrough.
		case MouseEvent.BUTTON2: return location;
		case MouseEvent.BUTTON1: break;
		}
		createSegment(location);
		return location;
	}

	@Override
	public APoint2D mouseMoved(APoint2D oldLoc, APoint2D newLoc) {
		newLoc = snap(newLoc);
		mParent.repaintOverlay();

		return newLoc;
	}
	
	
	/**
	 * Tolerance in degrees within which a gridless constrained point is pulled onto the snap
	 * angle.
	 */
	final static int SNAP_EPS_DEG = 8;
	
	protected boolean suitableForSnap(APoint2D pt, APoint2D ptAnchor, float constrainAngleDeg)
	{
		// Determine if we are close enough to snap to the angle.  Allow some slop either direction.
		double angle = ptAnchor.getAngle(pt);
		// Rounds to the nearest multiple of the step, e.g. step 45, angle 30:
		// floor((30+22.5)/45)=1, giving 45; angle 20 gives 0.
		double snapAngleDegrees = AGeomUtil.normDeg(Math.floor((angle + (constrainAngleDeg / 2.0f)) / constrainAngleDeg) * constrainAngleDeg);
		// The second test catches differences across the 0/360 seam, e.g. step 90, angle 355 snaps
		// to 360 and is accepted.
		return Math.abs(snapAngleDegrees - angle) < SNAP_EPS_DEG || Math.abs(snapAngleDegrees - angle) > 360 - SNAP_EPS_DEG;
	}
	
	/**
	 * Returns the constrained location; it often moves worldPoint in place and returns it, but may
	 * return a new intersection point.
	 */
	public APoint2D snap(APoint2D worldPoint) {
		if (worldPoint == null)
			return null;
		if (mAnchor == null)
			return worldPoint;
		NamedGrid curNamedGrid = mParent.getGrid();
		AGrid  grid = (curNamedGrid == null) ? null : curNamedGrid.getGrid();
		// Bounds are the device path bounding box only when the parent constrains to the device; a
		// null value means no clamping below.
		@SuppressWarnings("null") // bounds == null when unconstrained
		ARect bounds = (mParent.mConstrainToDevice ?
				mParent.mDevicePath.getBB() : null);
		
		// Should we constrain the angle?
		if (mConstrainAngle != 0) {
			double angle = mAnchor.getAngle(worldPoint);
			// The int cast rounds to the nearest step, e.g. step 90, angle 50: (50+45)/90=1.05,
			// giving 90 degrees.
			int snapAngleDegrees = (int)((angle + (mConstrainAngle / 2.0)) / mConstrainAngle) * mConstrainAngle;
			double snapAngle = Math.toRadians( snapAngleDegrees );
			double snapTan = Math.tan( snapAngle );
			// Snap to angle on grid.
			if (grid != null) {
				// max is 0 with no bounds, else the bounding-box Manhattan span.
				long max = (bounds == null) ? 0
						: bounds.getLL().manhattanDistance(bounds.getUR());
				// Determine a grid spacing that best matches the new angle.
				long d = findAngleDist(grid, snapTan, max);

				if (d != 0) {
					// Determine the distance on this angle by choosing the same number of grid points as the current dist.
					long dist = worldPoint.distance(mAnchor);
					// d is the shortest run along the snap angle that lands on a grid point, so
					// spacing stays a multiple of it.
					long spacing = AGridUtil.getNearestSpacing(dist, d);
					
					// Generate the new point.
					long dy = Math.round( spacing * Math.sin( snapAngle ) );
					long dx = Math.round( spacing * Math.cos( snapAngle ) );
					worldPoint.setX( mAnchor.getX() + dx );
					worldPoint.setY( mAnchor.getY() + dy );
					// Steps back one grid interval at a time until the point falls inside the
					// device bounds.
					while (bounds != null && !bounds.contains( worldPoint )) {
						spacing -= d;
						dy = Math.round( spacing * Math.sin( snapAngle ) );
						dx = Math.round( spacing * Math.cos( snapAngle ) );
						worldPoint.setX( mAnchor.getX() + dx );
						worldPoint.setY( mAnchor.getY() + dy );
					}
				} else {
					// No grid line at this angle -- just snap to the anchor point.
					worldPoint.setX( mAnchor.getX() );
					worldPoint.setY( mAnchor.getY() );
				}
			} else {
				// Outside the tolerance the point is left free rather than forced onto the angle.
				if (!suitableForSnap(worldPoint, mAnchor, mConstrainAngle))
					return worldPoint;

				// \todo If the new angle does not go to the "next" point, we might want to project this onto the next line
				//       to ensure the angle remains fixed...
				//       We can do this by projecting the point onto the opposite edge of device bounds and determining if
				//       the projected point has the same angle as the snapped point.
					
				// Constrain may be rotated.  Determine quadrant.
				if (worldPoint.getQuadrant( mAnchor ) % 2 == 0) {
					// Keeps x and recomputes y on the line through the anchor at the snap angle;
					// which coordinate is kept depends on the quadrant's parity.
					long y = Math.round( snapTan * (worldPoint.getX() - mAnchor.getX()) + mAnchor.getY()  );
					worldPoint.setY( y );
				} else {
					// Keeps y and recomputes x from the same line.
					long x = Math.round( (worldPoint.getY() - mAnchor.getY()) / snapTan ) + mAnchor.getX();
					worldPoint.setX( x );
				}
				if (bounds != null && !bounds.contains( worldPoint )) {
					// If the snap moves the cursor outside the constrain bounds, attempt to project it back.
					ALine line = new ALine(mAnchor, worldPoint);
					// Each edge is tested in turn, so a corner overshoot is pulled back along the
					// snap line up to two times; with no intersection the coordinate is simply
					// clamped.
					if (worldPoint.getX() < bounds.left()) {
						APoint2D p = bounds.leftEdge().getIntersectLines( line );
						if (p != null)
							worldPoint = p;
						else
							worldPoint.setX( bounds.left() );
					}
					if (worldPoint.getX() > bounds.right()) {
						APoint2D p = bounds.rightEdge().getIntersectLines( line );
						if (p != null)
							worldPoint = p;
						else
							worldPoint.setX( bounds.right() );
					}
					if (worldPoint.getY() < bounds.bottom()) {
						APoint2D p = bounds.bottomEdge().getIntersectLines( line );
						if (p != null)
							worldPoint = p;
						else
							worldPoint.setY( bounds.bottom() );
					}
					if (worldPoint.getY() > bounds.top()) {
						APoint2D p = bounds.topEdge().getIntersectLines( line );
						if (p != null)
							worldPoint = p;
						else
							worldPoint.setY( bounds.top() );
					}
				}
			}
		} else if (grid != null) {
			// Snap to nearest grid.
			worldPoint = grid.snapToGrid( worldPoint, bounds );
		} else if (bounds != null && !bounds.contains( worldPoint )) {
			// Apply non-grid based device bounds constraint.
			if (worldPoint.getX() < bounds.left())
				worldPoint.setX(bounds.left());
			// Without a grid or angle constraint, each axis is clamped to the bounds on its own.
			if (worldPoint.getX() > bounds.right())
				worldPoint.setX(bounds.right());
			if (worldPoint.getY() < bounds.bottom())
				worldPoint.setY(bounds.bottom());
			if (worldPoint.getY() > bounds.top())
				worldPoint.setY(bounds.top());
		}
		return worldPoint;
	}
	
	/**
	 * Walks grid columns outward until the angle line crosses a grid row. Examples with deltaX =
	 * deltaY = 100: tan 1 (45 degrees) matches at x=100, y=100 and returns 141; tan 0 returns 100.
	 * Returns 0 if no match is found below Integer.MAX_VALUE.
	 */
	protected static long findAngleDist(AGrid grid, double tan, long max)
	{
		// Steep angles use the reciprocal so the loop steps along the shallower axis; at 90
		// degrees the huge tangent becomes about 0, so y rounds to 0.
		if (tan > 1.0)
			tan = 1.0/tan;
		long x=grid.getDeltaX();
		while (x < Integer.MAX_VALUE) {
			long y = Math.round( tan * x );
			if (y % grid.getDeltaY() == 0)
				return Math.round( Math.hypot(x, y) );
			x += grid.getDeltaX();
		}
		return 0;
	}
	
	@Override
	public LinkedList<Component> getContextMenu(Point loc) {
		// The menu is built once and cached; the same components are returned on every later call.
		if (mContextMenu == null) {
			mContextMenu = new LinkedList<Component>();
			mContextMenu.add(new JSeparator());
			mContextMenu.add(new JMenuItem(
					new AbstractAction("End Trace") {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							mParent.endSubmode();
						}
					})
				);
			mContextMenu.add(new JMenuItem(
					new AbstractAction("Set Width...") {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							queryUserTraceWidth();
						}
					})
				);
			ButtonGroup bgAngle = new ButtonGroup();
			bgAngle.add(new JRadioButtonMenuItem(
					new AbstractAction("Any angle") {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							constrainAngleAny();
						}
					}
					) {
						@Override
						public void addNotify() {
							super.addNotify();
							// Re-reads mConstrainAngle each time the item is shown, so the radio
							// state tracks changes made since the menu was built.
							setSelected(mConstrainAngle == 0);
						}
					}
				);
			bgAngle.add(new JRadioButtonMenuItem(
					new AbstractAction("Constrain to 45") {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							constrainAngle45();
						}
					}
					) {
						@Override
						public void addNotify() {
							super.addNotify();
							setSelected(mConstrainAngle == 45);
						}
					}
				);
			bgAngle.add(new JRadioButtonMenuItem(
					new AbstractAction("Constrain to 90") {
						@Override
						public void actionPerformed(java.awt.event.ActionEvent e) {
							constrainAngle90();
						}
					}
					) {
						@Override
						public void addNotify() {
							super.addNotify();
							setSelected(mConstrainAngle == 90);
						}
					}
				);
			// The ButtonGroup keeps the three angle choices mutually exclusive; its members are
			// copied into the menu list in insertion order.
			for (AbstractButton b : AUtil.getIterable(bgAngle.getElements()))
				mContextMenu.add( b );
		}
		return mContextMenu;
	}

	@Override
	public void paintOverlay(Graphics2D g, Rectangle bounds) {
		// No rubber band is drawn until there is an anchor.
		if (mAnchor == null)
			return;
		APoint2D curLoc = mParent.getCursorLoc();
		Color colorOld = g.getColor();
		Stroke strokeOld = g.getStroke();

		int screenWidth = mParent.getScreenLen(mWidth);
		Stroke stroke = new BasicStroke(screenWidth, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);

		g.setColor( Color.WHITE );
		// XOR drawing makes a second draw of the same line erase it.
		g.setXORMode( Color.BLACK );
		g.setStroke(stroke);
		
		Point p1 = mParent.getScreenPoint(mAnchor);
		Point p2 = mParent.getScreenPoint(curLoc);
		Line2D line = new Line2D.Float(p1, p2);
		g.draw(line);

		// Restores the caller's stroke, paint mode and colour so later overlay painting is
		// unaffected.
		g.setStroke(strokeOld);
		g.setPaintMode();
		g.setColor(colorOld);
	}
	
	public void setWidth(long width) {
		mWidth = width;
		if (mWire != null) {
			// The path is changed on a copy and set back on the wire; the same width is also sent
			// as a script command.
			APath path = mWire.getPath().copy();
			path.setWidth(width);
			mWire.setPath(path);
			mParent.repaintView();
			Cp.exec("WireCommands.setWireWidth(wire, %dL)", mWidth);
		}
	}

	/**
	 * The first call creates the wire and adds mAnchor as its starting point before adding loc, so
	 * the first click yields a two-point wire.
	 */
	public boolean createSegment(APoint2D loc) {
		if (mWire == null) {
			// Create a new wire.
			DeviceTemplate template = mParent.mDevicePath.getLast().getTemplate();

			// Wire creation uses the device path's last template, that template's unused net and
			// the parent's current layer.
			Cp.exec("import com.velvevik.orbit.cmd.*");
			Cp.exec("unset(\"wire\")");
			Cp.exec("Wire wire = WireCommands.createWire(curDb(), \"%s\", \"%s\", \"%s\")",
					template.getName(),
					template.getNetUnused().getName(),
					mParent.mLayer.getName());
			// Reads back the "wire" script variable; anything other than a Wire is logged and the
			// variable unset, and false is returned.
			Object result = Cp.exec(false, "wire");
			if (result instanceof Wire) {
				mWire = (Wire)result;
			} else {
				ALog.logError(new RuntimeException("Unexpected command result"), "Error creating Wire.");
				assert (false);
				Cp.exec("unset(\"wire\")");
				return false;
			}
			// The L suffix writes the numbers as long literals in the command text.
			Cp.exec("WireCommands.setWireWidth(wire, %dL)", mWidth);
			// Points are stored in the template's own coordinates, not world coordinates.
			APoint2D tpt = toTemplatePoint(mAnchor);
			Cp.exec("WireCommands.addWirePoint(wire, %dL, %dL)", tpt.getX(), tpt.getY());
		}

		APoint2D tpt = toTemplatePoint(loc);
		Cp.exec("WireCommands.addWirePoint(wire, %dL, %dL)", tpt.getX(), tpt.getY());
		// A copy, so later in-place edits to loc by snap do not move the anchor.
		mAnchor = new APoint2D(loc);
		mParent.repaintView();
		return true;
	}
	
	public APoint2D toTemplatePoint(APoint2D p) {
		// Inverts the device path transform to map world points into template space.
		AffineTransform transform = ATransformUtil.inverse( mParent.mDevicePath.getTransform() );
		return p.transform( transform );	
	}
	
	public void constrainAngleAny() {
		mConstrainAngle = 0;
	}
	public void constrainAngle45() {
		mConstrainAngle = 45;
	}
	public void constrainAngle90() {
		mConstrainAngle = 90;
	}
	
	/**
	 * The dialog is document-modal, so this blocks until it closes.
	 */
	public void queryUserTraceWidth() {
		Unit unit = mParent.getView().getUnit();
		String strCurWidth = unit.toUserStr(mWidth);
		
		AFloatWindow dialog = new AFloatWindow(mParent.getParentWindow(), "Set Trace Width", Dialog.ModalityType.DOCUMENT_MODAL);
		GridBagManager layout = new GridBagManager(dialog.getContentPane());
		
		layout.add("Width:");
		JTextField txtWidth = layout.add(new JTextField(10), GridBagManager.LEFT_REMAINX);
		txtWidth.setText(strCurWidth);
		layout.newline();
		
		layout.addFillX();
		JButton btnOK = layout.add(new JButton("OK"), GridBagManager.RIGHT);
		btnOK.addActionListener((ActionEvent e) -> {
			double userWidth = 0;

			try {
				userWidth = AFieldValidator.getValidatedDouble( txtWidth );
			} catch (AFieldValidator.AFieldValidationException ex) {
				// On invalid input the dialog stays open and nothing changes.
				return;
			}
			
			// With no unit the typed number is used directly as database units.
			long width = (unit == null) ? (long)userWidth : unit.fromUser(userWidth);
			setWidth(width);

			UIUtil.closeWindow(dialog);
			mParent.repaintOverlay();
		});
		JButton btnCancel = layout.add(new JButton("Cancel"), GridBagManager.RIGHT);

		UIUtil.enableEscCloseDefaultMinSize(dialog, btnCancel, btnOK);
		dialog.pack();
		UIUtil.center(dialog);
		txtWidth.requestFocus();
		dialog.setVisible(true);
	}

	//----------------------------------------------------------------------------------------------------------------------
	// DbObject listeners.
	
	protected final DbClass.DbObjectEventType[] WireListenEvents = new DbClass.DbObjectEventType[] {
			DbClass.DbObjectEventType.CHANGED,
			DbClass.DbObjectEventType.REMOVED };
	
	/**
	 * Keeps this mode consistent with edits made to the wire from elsewhere through the database.
	 */
	protected DbClass.DbObjectListener mWireListener = new DbClass.DbObjectAdapter() {
		@Override
		public void changedObject( DbClass.ObjectChange change ) {
			if (mWire != null && change.getDbObject() == mWire) {
				APoint2D pt = mWire.getPath().getLastPoint();
				if (pt != null && !pt.equals(mAnchor)) {
					// The anchor follows the wire's last stored point, so the rubber band restarts
					// from it.
					mAnchor = pt;
					mParent.repaintOverlay();
				}
			}
		}
		@Override
		public void removedObject( DbClass.ObjectRemove remove ) {
			if (mWire != null && remove.getDbObject() == mWire) {
				// Clearing mWire makes the next click create a fresh wire from the current anchor.
				mWire = null;
				mParent.repaintOverlay();
			}
		}
	};
}
