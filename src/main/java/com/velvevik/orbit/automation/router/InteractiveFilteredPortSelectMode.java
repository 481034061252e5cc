/*
 * Lets the user pick ports from a candidate list on a design view, by a single click or by
 * dragging a box. When the mode is installed, buildActiveRects converts each candidate's port
 * bounds into world coordinates once and stores them in hierPortDescList. Mouse handlers hit-test
 * against that list and update highlightedPorts. The inner Overlay paints the candidates as yellow
 * outlines, the selection as orange fills, and the drag box. Static LoadListeners are told about
 * hovering (chosen false), about selection (chosen true), and about the mode leaving.
 */
package com.velvevik.orbit.automation.router;

import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPort;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JComponent;

public class InteractiveFilteredPortSelectMode extends AbstractViewMode {

	public static interface LoadListener {
		public void onOverPin(HierPort hp, boolean choosen);

		public void leavingMode();
	}

	public static final String MODE_NAME = "InteractivePinSelectMode";

	/**
	 * Transparent, double-buffered component added on top of the view; it reads the mode's
	 * selection fields directly, so it always paints the current state.
	 */
	public class Overlay extends JComponent {
		protected DesignCanvas2D.XForm w2s;

		boolean mDrawing = false;
		Layer layer;
		ArrayList<HierPort> candidates = null;
		Graphics2D g;

		public Overlay() {
			setOpaque(false);
			setDoubleBuffered(true);
			setBackground(new Color(0, 0, 0, 0));
		}

		
		public void setCandidates(ArrayList<HierPort> candidates){
			this.candidates=candidates;
		}
		@Override
		public void addNotify() {
			super.addNotify();
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
		}

		/**
		 * The mDrawing flag stops a nested paint from starting while one is running. Painting is
		 * skipped entirely during navigation.
		 */
		@Override
		protected void paintComponent(Graphics graphics) {

			if (isNavigationInProgress())
				return;

			if (mDrawing)
				return;

			mDrawing = true;

			g = (Graphics2D) graphics;

			if (mStartSel != null && mCurSel != null) {
				g.setColor(Color.MAGENTA);
				Rectangle r = new Rectangle(mStartSel);
				r.add(mCurSel);
				g.drawRect(r.x, r.y, r.width, r.height);

				String sign;
				if (mAddMode) {
					sign = "Select Bumps (Add)";
				} else {
					sign = "Select Bumps (Replace)";
				}

				// Places the label to the left of the cursor: with the cursor at (200,150) and a
				// text width of 120, the string starts at x=77, y=149.
				Rectangle2D textBounds = UIUtil.getTextBounds(g, sign);
				g.drawString(sign, mCurSel.x - (int) textBounds.getWidth() - 3,
						mCurSel.y - 1);

			}

			DesignView2D view = mView;
			w2s = view.getCanvas().getXForm();

			// Candidates are drawn first so that highlighted ports, filled in orange, are painted
			// over their yellow outlines.
			for (HierPort hp : candidates) {
				drawHierPort(g, hp, false);
			}

			for (HierPort hp : highlightedPorts) {
				drawHierPort(g, hp, true);
			}

			mDrawing = false;
		}

		/**
		 * 
		 * @param g2
		 * @param hp
		 * @param special
		 *            If true, draw in a special color, otherwise draw normally.
		 */
		protected void drawHierPort(Graphics2D g2, HierPort hp, boolean special) {
			// Port bounds are in the port's own frame; the device path maps both corners into
			// world space before they are converted to screen space. Ports without bounds are not
			// drawn.
			PortTemplate pt = hp.getDPort();
			DevicePath devPath = hp.getPath();
			ARect r = pt.getBounds();

			if (r == null)
				return;

			ARect transformedR = ARect.create(devPath.transformPt(r.getLL()),
					devPath.transformPt(r.getUR()));

			int screenWidth = getScreenLen(transformedR.width());

			if (screenWidth == 0)
				screenWidth = 1;

			Rectangle screenRect = getScreenRect(transformedR);

			Color drawColor;

			Color color = g2.getColor();
			if (special) {
				g2.setColor(Color.orange);
				g2.fillRect(screenRect.x, screenRect.y, screenRect.width,
						screenRect.height);
			} else {
				drawColor = Color.yellow;
				g2.setColor(drawColor);
				g2.draw(screenRect);
			}
			// Restores the caller's color so that later drawing in paintComponent is not tinted.
			g2.setColor(color);
		}
	}

	/**
	 * Pairs a port with its world-space bounding rectangle, cached so that mouse hit-testing does
	 * not redo the transform.
	 */
	protected static class HierPortDesc {
		HierPort hp;
		ARect r;
	}

	/**
	 * Kept in candidate order; getPort returns the first rectangle that contains the cursor, so
	 * where ports overlap, the earlier candidate wins.
	 */
	ArrayList<HierPortDesc> hierPortDescList = new ArrayList<InteractiveFilteredPortSelectMode.HierPortDesc>();
	/**
	 * Current selection; getSelectedPorts returns this same list, not a copy.
	 */
	ArrayList<HierPort> highlightedPorts = new ArrayList<HierPort>();
	ArrayList<HierPort> candidates;
	/**
	 * True once a null hover has been reported, so moving across empty space fires only one
	 * fireOverPin(null, false) instead of one per mouse move.
	 */
	boolean outOfRect = true;
	HierPort chosenHPD = null;
	Overlay myOverlay;

	protected DesignView2D.ViewMode mPriorViewMode = null;

	protected InteractiveFilteredPortSelectMode(
			ArrayList<HierPort> candidates) {
		this.candidates = candidates;
	}

	/**
	 * Must be called only after installMode, because it uses myOverlay. The old world rectangles
	 * are cleared before the new ones are built, so stale ports cannot be hit.
	 */
	public void setCandidates(ArrayList<HierPort> candidates) {
		this.hierPortDescList.clear();
		this.candidates = candidates;
		myOverlay.setCandidates(candidates);
		buildActiveRects();
		mOverlay.paintImmediately(mOverlay.getBounds());
	}

	public void addHightlighed(HierPort port) {
		this.highlightedPorts.add(port);
	}

	public ArrayList<HierPort> getSelectedPorts() {
		return this.highlightedPorts;
	}

	/**
	 * Returns null when there is no view; otherwise setting the mode on the view is expected to
	 * run installMode.
	 */
	public static InteractiveFilteredPortSelectMode install(DesignView2D view,
			ArrayList<HierPort> candidates) {
		if (view == null)
			return null;
		InteractiveFilteredPortSelectMode mode = new InteractiveFilteredPortSelectMode(
				candidates);
		view.setMode(mode);
		return mode;
	}

	protected APoint2D mCursorPt = null;

	@Override
	public String getName() {
		return MODE_NAME;
	}

	@Override
	public Cursor getCursor() {
		return null;
	}

	/**
	 * buildActiveRects runs before the overlay exists, so hit-testing data is ready before the
	 * first paint.
	 */
	@Override
	public void installMode(DesignView2D view) {

		super.installMode(view);

		informUser("Click a bump to select");

		mPriorViewMode = view.getPriorMode();

		buildActiveRects();

		view.addOverlay(myOverlay = new Overlay());
		myOverlay.setCandidates(candidates);

		myOverlay.setCursor(getCursor());

	}

	@Override
	public void uninstallMode() {

		// The candidates list is the same list the caller passed in, so clearing it here also
		// empties the caller's list.
		this.highlightedPorts.clear();
		if (this.candidates != null) {
			this.candidates.clear();
		}

		if (myOverlay != null) {
			myOverlay.updateUI();
		}

		// Listeners hear leavingMode before they are removed below; the listener list is static
		// and cleared here, so listeners must register again for each use of the mode.
		fireLeavingMode();

		if (myOverlay != null) {
			mView.removeOverlay(myOverlay);
			myOverlay = null;
		}

		this.sLoadListener.clear();

		super.uninstallMode();
	}

	protected HierPort getChosenHPD() {
		return chosenHPD;
	}

	public void iAmUninstallingMySelf() {
		if (mView != null) {
			mView.setMode(mPriorViewMode);
		}
	}

	/**
	 * Appends to hierPortDescList without clearing it; setCandidates clears it first.
	 */
	protected void buildActiveRects() {
		for (HierPort hp : this.candidates) {
			PortTemplate pt = hp.getDPort();
			ARect r = pt.getBounds();
			ARect transformedR = ARect.create(
					hp.getPath().transformPt(r.getLL()), hp.getPath()
							.transformPt(r.getUR()));
			HierPortDesc hpd = new HierPortDesc();
			hpd.hp = hp;
			hpd.r = transformedR;
			hierPortDescList.add(hpd);
		}
	}

	/**
	 * Skips the store when the new point equals the current one.
	 */
	protected void setCursorLoc(APoint2D worldLoc) {
		if (APoint2D.isEqualPoint(mCursorPt, worldLoc))
			return;

		mCursorPt = worldLoc;
	}

	@Override
	public void mouseDragged(DesignView2D.MouseAction e) {
		super.mouseDragged(e);
		// Updates the box corner and repaints immediately, so the rubber band follows the cursor
		// while dragging.
		mCurSel = e.getPoint();
		justBox = true;
		mOverlay.paintImmediately(mOverlay.getBounds());
		justBox = false;
	}

	protected boolean justBox = false;

	@Override
	public void mouseEntered(DesignView2D.MouseAction e) {
		super.mouseEntered(e);
	}

	@Override
	public void mouseExited(DesignView2D.MouseAction e) {
		super.mouseExited(e);
	}

	/**
	 * Converts screen pixels to world coordinates and returns the first cached port rectangle that
	 * contains them, or null. It also resets the cursor to default; mouseMoved sets the hand
	 * cursor again when over a port.
	 */
	protected HierPortDesc getPort(int x, int y) {
		DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
		Point cursorLoc = new Point(x, y);
		APoint2D worldCursorLoc = xform.getWorldPt(cursorLoc);

		mView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		HierPortDesc inHPD = null;
		for (HierPortDesc hpd : hierPortDescList) {
			if (hpd.r.contains(worldCursorLoc)) {
				inHPD = hpd;
				break;
			}
		}
		return inHPD;
	}

	@Override
	public void mouseMoved(DesignView2D.MouseAction e) {
		super.mouseMoved(e);

		int x = e.getX(), y = e.getY();

		// look for rect that contains the cursor point

		HierPortDesc inHPD = getPort(x, y);

		if (inHPD != null) {
			mView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			fireOverPin(inHPD.hp, false);
			outOfRect = false;

		} else {
			if (!outOfRect) {

				fireOverPin(null, false);
				outOfRect = true;
			}

		}
	}

	protected Point mStartSel = null;
	protected Point mEndSel = null;
	protected Point mCurSel = null;
	protected boolean mAddMode = false;

	@Override
	public void mousePressed(DesignView2D.MouseAction e) {
		super.mousePressed(e);

		int button = e.getButton();
		// Only the left button starts a selection. Shift at press time decides add mode for the
		// whole gesture.
		if (button == 1) {
			if (e.isShiftDown()) {
				mAddMode = true;
			} else {
				mAddMode = false;
			}
			mStartSel = e.getPoint();
		}
	}

	@Override
	public void mouseReleased(DesignView2D.MouseAction e) {
		super.mouseReleased(e);

		// Without a left-button press there is no selection gesture to finish.
		if (mStartSel == null)
			return;

		mEndSel = e.getPoint();

		boolean justASingle = false;
		if (e.getButton() == 1) {
			// The press and release points are equal and no navigation is running, so this is
			// treated as a click.
			if (mStartSel.equals(mEndSel) && mNavCurrent == null) {
				justASingle = true;
			}

			if (justASingle) {
				int x = e.getX(), y = e.getY();
				HierPortDesc hpd = getPort(x, y);
				if (hpd != null) {

					// Plain click: the selection is replaced by the clicked port. Shift-click: the
					// clicked port is toggled in or out. A click on empty space leaves the
					// selection unchanged.
					if (!mAddMode) {
						this.highlightedPorts.clear();
					}
					if (mAddMode) {
						if (this.highlightedPorts.contains(hpd.hp)) {
							this.highlightedPorts.remove(hpd.hp);
						} else {
							this.highlightedPorts.add(hpd.hp);
						}
					} else {
						this.highlightedPorts.add(hpd.hp);
					}

					fireOverPin(hpd.hp, true);
				}

			} else {
				DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
				APoint2D worldStartLoc = xform.getWorldPt(mStartSel);
				APoint2D worldEndLoc = xform.getWorldPt(mEndSel);
				// ARect.create takes the two corners in either order. Intersects, not contains, is
				// used, so a box that only partly covers a port still selects it.
				ARect r = ARect.create(worldStartLoc, worldEndLoc);

				mView.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

				if (!mAddMode) {
					this.highlightedPorts.clear();
				}

				HierPort one = null;
				for (HierPortDesc hpd : hierPortDescList) {
					if (hpd.r.intersects(r)) {
						one = hpd.hp;
						this.highlightedPorts.add(hpd.hp);
					}
				}
				// Reports the last port in list order that touched the box, or null if none did.
				fireOverPin(one, true);
			}
		}

		mOverlay.paintImmediately(mOverlay.getBounds());
		// Clearing the gesture points stops the overlay from drawing the box on later paints.
		mStartSel = null;
		mEndSel = null;
		mCurSel = null;

		if (mView != null) {
			DesignCanvas2D canvas = mView.getCanvas();
			canvas.refresh();
		}
	}

	/**
	 * Shared by every instance of this mode.
	 */
	protected static LinkedList<LoadListener> sLoadListener = new LinkedList<InteractiveFilteredPortSelectMode.LoadListener>();

	public static boolean addLoadListener(LoadListener l) {
		return sLoadListener.add(l);
	}

	public static boolean removeLoadListener(LoadListener l) {
		return sLoadListener.remove(l);
	}

	protected static void fireOverPin(HierPort hp, boolean choosen) {
		for (LoadListener l : AUtil.linkedList(sLoadListener)) {
			l.onOverPin(hp, choosen);
		}
	}

	protected static void fireLeavingMode() {
		for (LoadListener l : AUtil.linkedList(sLoadListener)) {
			l.leavingMode();
		}
	}

}
