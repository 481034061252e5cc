/*
 * Implements the shared input and painting behaviour of interaction modes for a 2D design view.
 * installMode attaches an overlay component plus mouse, wheel and key listeners to the view's
 * canvas, and uninstallMode detaches them and nulls mView, so most handlers assume the mode is
 * installed. Middle and right button drags record a pan or rubber-band zoom in mNavMode, mNavStart
 * and mNavCurrent; the overlay paints a preview, and mouseReleased turns it into a transform
 * change or a zoomTo command. Wheel zoom accumulates in MouseWheelHandler and commits after a 500
 * ms pause. The right-click ContextMenu is filled at once with registered and view actions, then a
 * background thread builds object submenus and splices them in on the event thread.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APlatformUtil;
import com.velvevik.acl.AStream;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbFieldDef;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ASeparator;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.ui.OrbitGuiShortcutActionRegistry;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class AbstractViewMode implements DesignView2D.ViewMode {
	/**
	 * Per-type cap used by DelayedMenuUpdater.insert: once a type submenu holds 100 entries,
	 * further objects of that type are dropped and a single disabled OverflowMenuItem is appended
	 * instead.
	 */
	public static final int MaxMenuItems = 100;

	/**
	 * modeInstalled fires at the end of installMode, after the overlay and listeners are attached;
	 * modeUninstalled fires last in uninstallMode, when mView is already null.
	 */
	public interface ViewModeListener {
		public void modeInstalled();
		public void modeUninstalled();
	}

	/**
	 * Builds a 40x40 tile that is gray with light gray in the lower-left and upper-right 20x20
	 * quadrants. The anchor rectangle is 20x20, and TexturePaint scales the image to its anchor,
	 * so on screen each checker square is 10 pixels wide.
	 */
	private static Paint getUndefPaint() {
		int side = 20;
		Color gray = Color.GRAY;
		Color lightGray = Color.LIGHT_GRAY;
		Rectangle2D rect = new Rectangle(side, side);
		BufferedImage image = new BufferedImage(side * 2, side * 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(gray);
		g.fillRect(0, 0, side * 2, side * 2);
		g.setColor(lightGray);
		g.fillRect(0, side, side, side);
		g.fillRect(side, 0, side, side);
		g.dispose();
		return new TexturePaint(image,  rect);
	}

	/**
	 * Checkerboard used to fill screen areas that have no rendered content during pan and
	 * wheel-zoom previews.
	 */
	protected final static Paint UndefPaint = getUndefPaint();

	/**
	 * Set when handlePopup opens a menu; cleared by ContextMenu.removeNotify and uninstallMode,
	 * and reassigned by the delayed updater if the menu is still visible after splicing.
	 */
	protected ContextMenu mContextMenu = null;
	/**
	 * These factories run from field initializers, so an override of createMouseHandler and the
	 * others runs before the subclass's own fields are initialized and must not rely on them.
	 */
	protected MouseHandler mMouseHandler = createMouseHandler();
	protected MouseWheelHandler mMouseWheelHandler = createMouseWheelHandler();
	protected KeyListener mKeyHandler = createKeyHandler();
	/**
	 * Last extended modifier mask seen on any mouse, wheel or key event; isShiftDown and
	 * isCtrlDown read it rather than a specific event.
	 */
	protected int mModifiers = 0;
	protected DesignView2D.MouseAction mMouseAction = null;

	protected DesignView2D mView;
	public enum NAVMODE {NONE, PAN, ZOOM}
	/**
	 * Only mousePressed sets PAN or ZOOM; endNavMode is the only way back to NONE.
	 */
	protected NAVMODE mNavMode = NAVMODE.NONE;
	/**
	 * Screen coordinates on the canvas. mNavCurrent stays null until the first drag, which is how
	 * mouseReleased tells a plain click from a drag.
	 */
	protected Point mNavStart;
	protected Point mNavCurrent;
	enum ZOOMDIR {IN, OUT};
	protected ZOOMDIR mZoomDir = ZOOMDIR.IN;
	/**
	 * Snapshot of the canvas taken when a pan starts; the overlay draws it shifted by the drag
	 * distance until release.
	 */
	protected Image mPanImage = null;
	/**
	 * Static and shared by all modes. It is set each time an ActionInspectPoint is constructed,
	 * which happens on every context menu load, not only when Inspect is chosen.
	 */
	protected static Point mLastInspectedPoint = null;

	public static Point getLastInspectedPoint() {
		return mLastInspectedPoint;
	}

	protected LinkedList<ViewModeListener> mViewModeListeners = new LinkedList<>();

	/**
	 * Focus is requested so that the key handler receives ESC and modifier changes without an
	 * extra click.
	 */
	protected void installedMode() {
		for (ViewModeListener l: AUtil.linkedList(mViewModeListeners)) {
			l.modeInstalled();
		}
		// ensure that the canvas has focus
		mView.getCanvas().requestFocusInWindow();
	}
	/**
	 * Hook run by uninstallMode while mView and the listeners are still attached; an exception
	 * from it is logged and uninstalling continues.
	 */
	protected void removingMode() {}

	/**
	 * True while a button-drag navigation is active or while a wheel zoom has accumulated but the
	 * timer has not yet committed it.
	 */
	public boolean isNavigationInProgress() {
		return mNavMode != NAVMODE.NONE || mMouseWheelHandler.isZoomPending();
	}

	/**
	 * The overlay is added first so the cursor can be set on it. A mode whose name contains
	 * "select" in any case gets the default arrow when the colorizer asks for it; any failure
	 * while choosing the cursor is only logged. Each call adds the same listener objects to the
	 * canvas, so it must be paired with uninstallMode.
	 */
	public void installMode(DesignView2D view) {
		mView = view;
		mView.addOverlay(mOverlay);
		try {
			if ((getName().toLowerCase().contains("select")) &&
					mView.getColorizer().getUseArrowCursorForSelectModes()) {
				mOverlay.setCursor(Cursor.getDefaultCursor());
			}
			else {
				mOverlay.setCursor(getCursor());
			}
		}
		catch (Exception e) {
			ALog.logWarn("Error setting cursor for mode.");
		}
		mView.getCanvas().addMouseListener(mMouseHandler);
		mView.getCanvas().addMouseMotionListener(mMouseHandler);
		mView.getCanvas().addMouseWheelListener(mMouseWheelHandler);
		mView.getCanvas().addKeyListener(mKeyHandler);
		installedMode();
	}

	/**
	 * Teardown order: close the info message, drop navigation state, run the subclass hook, remove
	 * canvas listeners, hide the popup, remove the overlay, null mView, then notify listeners. The
	 * null checks let it run even when no view is attached.
	 */
	public void uninstallMode() {
		clearInformUser();
		endNavMode();
		try {
			removingMode();
		}
		catch (Exception e) {
			ALog.logWarn(e, "Exception while removing mode, the mode may not have been properly uninstalled.");
		}
		if (mView != null && mView.getCanvas() != null) {
			mView.getCanvas().removeMouseMotionListener(mMouseHandler);
			mView.getCanvas().removeMouseListener(mMouseHandler);
			mView.getCanvas().removeMouseWheelListener(mMouseWheelHandler);
			mView.getCanvas().removeKeyListener(mKeyHandler);
		}
		if (mContextMenu != null) {
			mContextMenu.setVisible(false);
		}
		mContextMenu = null;
		if (mView != null) {
			mView.removeOverlay(mOverlay);
		}
		mView = null;
		for (ViewModeListener l: AUtil.linkedList(mViewModeListeners)) {
			l.modeUninstalled();
		}
	}

	public void addViewModeListener(ViewModeListener l) {
		mViewModeListeners.add(l);
	}

	public boolean removeViewModeListener(ViewModeListener l) {
		return mViewModeListeners.remove(l);
	}

	@Override
	//Impl dependent. Make option panel return null by default
	public JPanel getOptionPanel(){
		return null;
	}

	public void mouseEntered(DesignView2D.MouseAction e) {}
	public void mouseExited(DesignView2D.MouseAction e) {}
	public void mouseMoved(DesignView2D.MouseAction e) {}

	/**
	 * Any press closes the pending info message. A middle press with Ctrl, or with Meta on macOS,
	 * starts ZOOM; any other middle press starts PAN and snapshots the canvas. A right press
	 * always starts ZOOM. Left presses change nothing here. MouseHandler skips this call entirely
	 * while a navigation is already running.
	 */
	public void mousePressed(DesignView2D.MouseAction e) {
		clearInformUser();
		if (SwingUtilities.isMiddleMouseButton(e)) {
			if (e.isControlDown() || (APlatformUtil.isMacPlatform() && e.isMetaDown())) {
				mNavMode = NAVMODE.ZOOM;
			}
			else {
				mNavMode = NAVMODE.PAN;
				mPanImage = mView.getCanvas().getImage(true);
			}
			mNavStart = e.getPoint();
			mNavCurrent = null;
		}
		else if (SwingUtilities.isRightMouseButton(e)) {
			mNavMode = NAVMODE.ZOOM;
			mNavStart = e.getPoint();
			mNavCurrent = null;
		}
	}

	/**
	 * For right-button drags Shift picks zoom out. For middle-button gestures the vertical
	 * direction decides: dragging upward (smaller y) means zoom in, downward means zoom out. In
	 * PAN the direction is set but never read.
	 */
	public void mouseDragged(DesignView2D.MouseAction e) {
		if (mNavMode != NAVMODE.NONE) {
			mNavCurrent = e.getPoint();
			if (SwingUtilities.isRightMouseButton(e)) {
				mZoomDir = ZOOMDIR.IN;
				if (e.isShiftDown()) {
					mZoomDir = ZOOMDIR.OUT;
				}
			}
			else if (mNavCurrent.getY() < mNavStart.getY()) {
				mZoomDir = ZOOMDIR.IN;
			}
			else {
				mZoomDir = ZOOMDIR.OUT;
			}
			// getWhen and Date.getTime are both milliseconds since the epoch. Events older than
			// 500 ms still update mNavCurrent but skip the repaint, so a backlog of drags does not
			// queue a repaint each.
			long deltaT = (new Date().getTime()) - e.getWhen();
			if (deltaT > 500) {
				// stale event, skip the repaint
				return;
			}
			mOverlay.repaint();
		}
	}

	public void mouseReleased(DesignView2D.MouseAction e) {
		if (mNavMode == NAVMODE.NONE)
			return;
		// A stale release abandons the gesture with no change to the view.
		long deltaT = (new Date().getTime()) - e.getWhen();
		if (deltaT > 500) {
			// stale event, abandon the navigation
			endNavMode();
			return;
		}
		// Releasing exactly where the press happened with no drag in between recentres the view on
		// that point.
		if (e.getX() == mNavStart.x && e.getY() == mNavStart.y &&
			mNavCurrent == null)
		{
			mView.getCanvas().getXForm().recenter(e.getPoint());
		}
		else {
			mNavCurrent = e.getPoint();

			DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
			APoint2D currentPt = mView.getCanvas().getXForm().getWorldPt(mNavCurrent);
			APoint2D startPt = mView.getCanvas().getXForm().getWorldPt(mNavStart);
			DesignCanvas2D canvas = mView.getCanvas();
			// dx and dy are screen deltas scaled by the canvas scale; with a scale of 2, a 10
			// pixel drag gives 20. They serve only to detect a gesture that did not move.
			Point2D.Double s = canvas.getScale(null);
			int dx = (int) ((mNavCurrent.x - mNavStart.x)*s.x);
			int dy = (int) ((mNavCurrent.y - mNavStart.y)*s.y);

			// A ZOOM gesture whose scaled movement rounds to zero falls back to panning by the
			// world delta.
			if (mNavMode == NAVMODE.PAN || (mNavMode == NAVMODE.ZOOM && dx == 0 && dy == 0)) {
				// The world moves by the negative of the pointer's world delta, so content follows
				// the pointer: a drag covering +100 world units in x shifts the world by -100.
				xform.moveWorldBy(-(currentPt.getX()-startPt.getX()),-(currentPt.getY()-startPt.getY()));
			}
			else if (mNavMode == NAVMODE.ZOOM) {
				// The rectangle spans start and end points; a zero side is bumped to 1 so
				// getWorldRect never gets a degenerate rectangle.
				Rectangle r = new Rectangle(mNavStart);
				r.add(mNavCurrent);
				if (r.height == 0)
					r.height = 1;
				if (r.width == 0)
					r.width = 1;

				ARect zr = xform.getWorldRect(r);
				if (mZoomDir == ZOOMDIR.IN) {
					Cp.exec("%s.zoomTo(%s)", UserCommands.class.getName(),
						zr.getAsStringArg());
				}
				else {
					// For zoom out, the current world extent is recentred on the rubber band's
					// centre and resized by the smaller of the two band-to-world ratios times 4.
					// Example: a band 1/8 of the world wide and 1/4 high gives x = 0.5 and y =
					// 1.0, so changeSizeBy receives 0.5.
					ARect world = new ARect(xform.getWorld());
					Point scenter = new Point((int) r.getCenterX(), (int) r.getCenterY());
					world.moveCenterTo(xform.getWorldPt(scenter));
					double x = (float) zr.width() / world.width() * 4f;
					double y = (float) zr.height() / world.height() * 4f;
					world.changeSizeBy(Math.min(x, y));
					Cp.exec("%s.zoomTo(%s)", UserCommands.class.getName(),
						world.getAsStringArg());
				}
			}
		}
		// Navigation state is cleared and the canvas refreshed synchronously after every non-stale
		// release made during navigation, including a recentre.
		endNavMode();
		mView.getCanvas().refreshNow();
	}

	public void mouseClicked(DesignView2D.MouseAction e) {}

	/**
	 * Paint order: wheel-zoom preview, then every ruler, then pan or zoom feedback. The cursor is
	 * chosen again on each paint from the colorizer flag alone, and any exception there is ignored
	 * so painting goes on.
	 */
	protected void paintOverlay(Graphics2D g, Rectangle bounds) {
		DesignCanvas2D canvas = mView.getCanvas();
		try {
			if (canvas.getColorizer().getUseArrowCursorForSelectModes()) {
				mOverlay.setCursor(Cursor.getDefaultCursor());
			}
			else {
				mOverlay.setCursor(getCursor());
			}
		}
		catch (Exception e) {}
		mMouseWheelHandler.paintOverlay(g, bounds);
		// The ruler list is static in RulerMode, so rulers are updated and drawn by whichever mode
		// is installed.
		for (RulerMode.Ruler ruler : RulerMode.getRulers()) {
			ruler.update();
			ruler.paint(g);
		}
		// Pan and zoom feedback appears only after the first drag has set mNavCurrent.
		if (mNavMode == NAVMODE.NONE || mNavStart == null || mNavCurrent == null)
			return;
		// Drawing happens in the identity-scaled space opened by openIdentityScale, which ends
		// when the try block closes the scale.
		try (DesignCanvas2D.BaseScale scale = canvas.openIdentityScale(g)) {
			// scale was active
			Point2D.Double gScale = canvas.getScale(null);
			int dx = (int) ((mNavCurrent.x - mNavStart.x)*gScale.x);
			int dy = (int) ((mNavCurrent.y - mNavStart.y)*gScale.y);

			if (mNavMode == NAVMODE.PAN) {
				// Fill background with something so gui components don't
				// get painted in this mode.
				g.setPaint(UndefPaint);
				// The checkerboard covers the whole overlay first, so regions the shifted snapshot
				// no longer covers do not show stale content.
				g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);

				Rectangle viewBounds = canvas.getPaintBounds();
				int panImgW = mPanImage.getWidth(null);
				int panImgH = mPanImage.getHeight(null);
				// When the snapshot is larger than the paint bounds, as with a buffer that has
				// margins, the offset is reduced by half the excess. Example: image 3000 wide and
				// view 1000 wide reduce dx by 1000, so with no drag the view shows the image's
				// middle third.
				if (panImgW > viewBounds.width) {
					dx -= (panImgW - viewBounds.width) / 2;
				}
				if (panImgH > viewBounds.height) {
					dy -= (panImgH - viewBounds.height) / 2;
				}

				g.drawImage(mPanImage, dx, dy, null);
			}
			else if (mNavMode == NAVMODE.ZOOM) {
				// XOR against white keeps the red rectangle and its label visible on both light
				// and dark content. The label's right edge sits 3 pixels left of the pointer, with
				// its baseline 1 pixel above.
				g.setXORMode(Color.WHITE);
				g.setColor(Color.RED);
				Rectangle r = new Rectangle(mNavStart);
				r.add(mNavCurrent);
				g.drawRect(r.x, r.y, r.width, r.height);
				String sign = (mZoomDir == ZOOMDIR.IN) ? "Zoom In" : "Zoom Out";
				Rectangle2D tb = UIUtil.getTextBounds(g, sign);
				g.drawString(sign, mNavCurrent.x - (int) tb.getWidth() - 3, mNavCurrent.y - 1);
			}
		}
	}

	protected KeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected MouseHandler createMouseHandler() {
		return new MouseHandler();
	}

	protected MouseWheelHandler createMouseWheelHandler() {
		return new MouseWheelHandler();
	}

	/**
	 * Wraps the raw event through the overridable createMouseAction and stores it as the current
	 * action; MouseHandler calls endMouseAction, empty by default, after every dispatched
	 * callback.
	 */
	protected DesignView2D.MouseAction startMouseAction(MouseEvent me) {
		mMouseAction = createMouseAction(me);
		return mMouseAction;
	}

	protected DesignView2D.MouseAction getMouseAction() {
		return mMouseAction;
	}

	protected void endMouseAction() {
	}

	protected DesignView2D.MouseAction createMouseAction(MouseEvent me) {
		return new DesignView2D.MouseAction(me);
	}

	/**
	 * Returns true only when the mask actually changed, so callers can react to modifier
	 * transitions.
	 */
	protected boolean updateModifiers(int newVal) {
		if (mModifiers == newVal)
			return false;
		mModifiers = newVal;
		return true;
	}

	protected int getModifiers() {
		return mModifiers;
	}

	protected boolean isShiftDown() {
		return UIUtil.isShiftDown(getModifiers());
	}

	protected boolean isCtrlDown() {
		return UIUtil.isCtrlDown(getModifiers());
	}

	// feeds a synthetic wheel event to the current mode
	public static void testWheel(int clicks) {
		// The current view must be a DesignView2D whose mode is an AbstractViewMode, or the casts
		// throw. The event has position (0,0) and no modifiers, so the zoom anchor becomes the
		// world point at the top-left corner.
		DesignView2D v = (DesignView2D) OrbitIO.getCurView();
		AbstractViewMode m = (AbstractViewMode) v.getCurMode();
		MouseWheelEvent e = new MouseWheelEvent(v, MouseEvent.MOUSE_WHEEL, new Date().getTime(),
			0, 0, 0, 0, 0, 0, false, 0, clicks, clicks);
		m.mMouseWheelHandler.mouseWheelMoved(e);
	}

	/**
	 * Every key event refreshes the modifier mask. ESC switches the view to its default mode only
	 * when the canvas input map (the focused-component map) has no ESCAPE binding, which leaves
	 * the key to any registered binding.
	 */
	protected class KeyHandler implements KeyListener {
		protected void process(KeyEvent e) {
			updateModifiers(e.getModifiersEx());
		}

		@Override
		public void keyPressed(KeyEvent e) {
			process(e);
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				if (mView.getCanvas().getInputMap().get(KeyStroke.getKeyStroke("ESCAPE")) == null) {
					mView.setDefaultViewMode();
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			process(e);
		}

		@Override
		public void keyTyped(KeyEvent e) {
			process(e);
		}
	}

	/**
	 * Handle mouse wheel events and due to the way zooming with a mouse
	 * wheel works, a delayed redraw of the complete canvas is needed. This
	 * inner class handles that logic.
	 *
	 * It draws the canvas in the paintOverlay method, but triggers a
	 * redraw only every so often (controlled by the timer mRedrawTimer).
	 */
	protected class MouseWheelHandler implements MouseWheelListener, ActionListener {
		/**
		 * Screen anchor of the last wheel event and the world point under it at that moment; the
		 * commit zooms about mLastWorldPoint.
		 */
		protected Point mLastPoint = null;
		protected APoint2D mLastWorldPoint = null;
		/**
		 * Accumulated factor since the last commit; 1 means nothing is pending. It is kept within
		 * 0.0001 to 500.
		 */
		protected double mPendingZoom = 1;
		/**
		 * Preview cache: mPriorImage is valid for mPriorZoom and mPriorBounds, and mCanvasImage is
		 * the canvas snapshot taken at the first preview paint. A commit clears all of them.
		 */
		protected double mPriorZoom = 1;
		protected Rectangle mPriorBounds = null;
		protected BufferedImage mPriorImage = null;
		protected Image mCanvasImage = null;
		/**
		 * Time of the last commit; wheel events stamped earlier are discarded. -1 accepts every
		 * event before the first commit.
		 */
		protected long mLastZoomTS = -1;
		/**
		 * One-shot 500 ms timer, restarted by each preview paint; when it fires, actionPerformed
		 * commits the zoom.
		 */
		protected Timer mRedrawTimer = new Timer(500, this);

		protected MouseWheelHandler() {
			mRedrawTimer.setRepeats(false);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Modifiers are recorded even when no view is attached.
			updateModifiers(e.getModifiersEx());
			if (mView == null) return;
			clearInformUser();
			int clicks = e.getWheelRotation();
			if (clicks == 0)
				return;
			// Events stamped before the last commit were generated against the old scale and would
			// be applied twice.
			if (e.getWhen() < mLastZoomTS) {
				// discard events older than the last applied zoom
				return;
			}
			// Stopping the timer postpones the commit; the repaint requested below restarts it
			// from paintOverlay.
			mRedrawTimer.stop();
			// Example: with the default speed 0.3 the factor is 1.03; a rotation of 3 gives 1.03^3
			// ≈ 1.0927, while a rotation of -3 gives (1/1.03)^3 ≈ 0.9151.
			double factor = 1 +
				(float)Settings.get("UserPreferences", "MouseWheelZoomSpeed", 0.3f) / 10f;
			if (clicks < 0) {
				factor = 1/factor;
				clicks = -clicks;
			}
			double amount = (clicks == 1) ? factor : Math.pow(factor, clicks);
			mPendingZoom *= amount;
			// NaN, infinite or very small products collapse to 0.0001 so later divisions and
			// scales stay finite; 500 caps the other end.
			if (mPendingZoom <= 0.0001
				|| Double.isNaN(mPendingZoom)
				|| Double.isInfinite(mPendingZoom))
			{
				mPendingZoom = 0.0001;
			}
			mPendingZoom = Math.min(mPendingZoom, 500);
			// The anchor is recomputed only when the pointer moved, so repeated clicks at one spot
			// keep the world point fixed.
			if (mLastPoint == null || !mLastPoint.equals(e.getPoint())) {
				mLastPoint = e.getPoint();
				mLastWorldPoint = mView.getCanvas().getXForm().getWorldPt(mLastPoint);
			}
			if (mOverlay != null) {
				mOverlay.repaint();
			}
		}

		public void paintOverlay(Graphics2D g, Rectangle bounds) {
			// With no pending zoom, the overlay shows the live canvas untouched and the timer is
			// not started.
			if (mPendingZoom == 1) return;
			mPendingZoom = Math.min(mPendingZoom, 500);
			// The preview is rebuilt only when the zoom, the overlay bounds or the cached image
			// changed; otherwise the cached image is redrawn as is.
			if (mPendingZoom != mPriorZoom ||
				!bounds.equals(mPriorBounds) ||
				mPriorImage == null)
			{
				mPriorZoom = mPendingZoom;
				if (!bounds.equals(mPriorBounds)) {
					// dimension of this widget changed
					mPriorImage = null;
					mPriorBounds = bounds;
				}

				DesignCanvas2D canvas = mView.getCanvas();
				Point2D.Double gScale = canvas.getScale(null);
				// Pointer offset from the centre of the bounds, in device pixels.
				double cdx = mLastPoint.x*gScale.x - bounds.getCenterX();
				double cdy = mLastPoint.y*gScale.y - bounds.getCenterY();
				if (mCanvasImage == null) {
					mCanvasImage = canvas.getImage(true);
				}
				Rectangle imgBounds;
				// With a large buffer, the visible region of the snapshot is taken to start at an
				// offset equal to the bounds size, e.g. (800,600) for an 800x600 overlay.
				if (!canvas.hasLargeBuffer()) {
					imgBounds = new Rectangle(0, 0, bounds.width, bounds.height);
				}
				else {
					imgBounds = new Rectangle(
						bounds.width, bounds.height, bounds.width, bounds.height);
				}
				Point p1 = new Point(imgBounds.x, imgBounds.y);
				Point p2 = new Point(
					imgBounds.x + imgBounds.width, imgBounds.y + imgBounds.height);

				// The transform scales about the snapshot point under the pointer: p maps to (p -
				// d) * zoom + d. Example: zoom 2, d = (400,300), corners (0,0) and (800,600) map
				// to (-400,-300) and (1200,900), so a 1600x1200 source region is squeezed into the
				// 800x600 view.
				double dx = imgBounds.getCenterX() + cdx;
				double dy = imgBounds.getCenterY() + cdy;
				AffineTransform x = AffineTransform.getTranslateInstance(-dx, -dy);
				x.preConcatenate(AffineTransform.getScaleInstance(
					mPendingZoom, mPendingZoom));
				x.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
				x.transform(p1, p1);
				x.transform(p2, p2);
				if (mPriorImage == null) {
					mPriorImage = new BufferedImage(
						bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
				}
				// The checkerboard shows through wherever the source rectangle extends past the
				// snapshot.
				Graphics2D bg = mPriorImage.createGraphics();
				bg.setPaint(UndefPaint);
				bg.fillRect(0, 0, bounds.width, bounds.height);
				bg.drawImage(mCanvasImage, 0, 0, bounds.width, bounds.height,
					p1.x, p1.y, p2.x, p2.y, null);
				bg.dispose();
			}
			g.drawImage(mPriorImage, bounds.x, bounds.y, null);
			// Restarted after every preview paint, so the commit fires 500 ms after the last wheel
			// activity that caused a repaint.
			mRedrawTimer.start();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Without a canvas the pending zoom is left as is and nothing is reset.
			if (mView == null || mView.getCanvas() == null) return;
			Db db = OrbitIO.getCurDb();
			// The zoom runs as a UserCommands command inside a "Zoom" transaction on the current
			// database, with the accumulated factor and the anchor's world point; afterwards all
			// preview state is reset and the commit time recorded.
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Zoom")) {
				Cp.exec("%s.zoom(%f, %s)", UserCommands.class.getName(),
					mPendingZoom, mLastWorldPoint.getAsStringArg());
			}
			mPendingZoom = 1;
			mPriorZoom = 1;
			mPriorBounds = null;
			mPriorImage = null;
			mCanvasImage = null;
			mLastZoomTS = new Date().getTime();
		}

		public boolean isZoomPending() {
			return mPendingZoom != 1;
		}
	}

	/**
	 * Each Swing callback records the modifiers, then forwards a wrapped MouseAction to the
	 * matching mode method. While the context menu is showing, enter, exit and move events are
	 * swallowed.
	 */
	protected class MouseHandler implements MouseInputListener {
		protected boolean mTriggerPopup = false;

		@Override
		public void mouseEntered(MouseEvent e) {
			updateModifiers(e.getModifiersEx());
			if (isContextMenuVisible()) return;
			AbstractViewMode.this.mouseEntered(startMouseAction(e));
			endMouseAction();
		}

		@Override
		public void mouseExited(MouseEvent e) {
			updateModifiers(e.getModifiersEx());
			if (isContextMenuVisible()) return;
			AbstractViewMode.this.mouseExited(startMouseAction(e));
			endMouseAction();
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			updateModifiers(e.getModifiersEx());
			if (isContextMenuVisible()) return;
			AbstractViewMode.this.mouseMoved(startMouseAction(e));
			endMouseAction();
		}

		@Override
		public void mousePressed(MouseEvent e) {
			updateModifiers(e.getModifiersEx());

			// The press's popup-trigger flag is remembered because, depending on the platform, the
			// trigger is reported on press or on release.
			mTriggerPopup = false;

			if (e.isPopupTrigger()) {
				mTriggerPopup = true;
			}

			// While a navigation is running, further presses such as a second button do not reach
			// the mode.
			if (mNavMode != NAVMODE.NONE) {
				return;
			}

			AbstractViewMode.this.mousePressed(startMouseAction(e));
			endMouseAction();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			updateModifiers(e.getModifiersEx());
			// When the release or click opens the context menu, the mode callback is skipped.
			if (handlePopup(e)) return;
			AbstractViewMode.this.mouseReleased(startMouseAction(e));
			endMouseAction();
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			updateModifiers(e.getModifiersEx());
			if (handlePopup(e)) return;
			AbstractViewMode.this.mouseClicked(startMouseAction(e));
			endMouseAction();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			updateModifiers(e.getModifiersEx());
			AbstractViewMode.this.mouseDragged(startMouseAction(e));
			endMouseAction();
		}

		/**
		 * During PAN no menu opens. During ZOOM a menu opens only if the pointer stayed within 5
		 * pixels of the start on both axes. Example: press (100,100), release (103,104) opens the
		 * menu; release (107,100) lets the zoom go ahead. A new menu is built each time, and
		 * navigation ends so the gesture is not applied.
		 */
		protected boolean handlePopup(MouseEvent e) {
			if (mNavMode != NAVMODE.NONE) {
				if (mNavMode != NAVMODE.ZOOM)
					return false;
				if (mNavStart != null) {
					if (Math.abs(mNavStart.getX() - e.getPoint().getX()) > 5 ||
						Math.abs(mNavStart.getY() - e.getPoint().getY()) > 5)
					{
						return false;
					}
				}
			}

			if (!e.isPopupTrigger() && !mTriggerPopup) {
				return false;
			}

			mContextMenu = new ContextMenu();
			Point pt = e.getPoint();
			loadContextMenu(mContextMenu, pt);
			showContextMenu(mContextMenu, pt);
			endNavMode();
			return true;
		}

		protected boolean isContextMenuVisible() {
			return mContextMenu != null && mContextMenu.isVisible();
		}
	}

	/**
	 * Passes no view constraint, so every registered shortcut class may contribute actions.
	 */
	protected void loadContextMenu(ContextMenu menu, Point loc) {
		menu.loadMenu(loc, null);
	}

	/**
	 * Shows the menu relative to the canvas; the default always reports success.
	 */
	protected boolean showContextMenu(JPopupMenu menu, Point loc) {
		menu.show(mView.getCanvas(), loc.x, loc.y);
		return true;
	}

	protected void endNavMode() {
		mPanImage = null;
		mNavMode = NAVMODE.NONE;
		mNavStart = null;
		mNavCurrent = null;
	}

	/**
	 * Transparent component stacked over the canvas for previews and feedback. Double buffering is
	 * off, so its paint draws straight into whatever buffer the parent provides.
	 */
	protected JComponent mOverlay = new JComponent() {
		{
			setDoubleBuffered(false);
		}

		@Override
		protected void paintComponent(Graphics graphics) {
			super.paintComponent(graphics);
			if (mOverlay == null) return;
			Graphics2D g = (Graphics2D)graphics;
			// If the mode has no view, for example while painted after uninstall, the current view
			// is adopted as mView.
			DesignView2D v2d = getView();
			if (v2d == null) {
				v2d = (DesignView2D) OrbitIO.getCurView();
				mView = v2d;
			}
			DesignCanvas2D d2d = (v2d == null) ? null : v2d.getCanvas();
			if (d2d == null) {
				ALog.logWarn(
					new IllegalStateException(
						"Attempt to draw overlay in invalid state, getView() is null."));
				return;
			}

			// Bounds are computed without insets, scaled into device pixels for the
			// identity-scaled graphics, and used as the clip for paintOverlay.
			try (DesignCanvas2D.BaseScale scale = d2d.openIdentityScale(g)) {
				// bounds of this component in the unscaled space
				Rectangle bounds = UIUtil.getBoundsMinusInsets(mOverlay);
				bounds = DesignCanvas2D.scaleRect(bounds, scale.getScale());
				bounds = SwingUtilities.convertRectangle(this, bounds, mOverlay);
				g.setClip(bounds);
				paintOverlay(g, bounds);
			}
		}
	};

	public void repaintOverlay() {
		repaintOverlay(false);
	}

	/**
	 * true paints synchronously on the calling thread; false only queues a repaint.
	 */
	public void repaintOverlay(boolean immediate) {
		if (immediate) {
			mOverlay.paintImmediately(mOverlay.getBounds());
		}
		else {
			mOverlay.repaint();
		}
	}

	public void repaintView() {
		mView.getCanvas().refresh();
	}

	public DesignView2D getView() {
		return mView;
	}

	/**
	 * Unlike most helpers here, this one returns null when no view is attached instead of
	 * throwing.
	 */
	public Db getDb() {
		return (getView() == null ? null : getView().getDb());
	}

	public Window getParentWindow() {
		return UIUtil.getParentWindow(mView);
	}

	public Component getViewComponent() {
		return mView.getComponent();
	}

	/**
	 * Popup built in this order: registered shortcut groups, a separator, Inspect, generic view
	 * actions, then a separator and a disabled "Updating..." placeholder that the delayed updater
	 * replaces with object submenus.
	 */
	public class ContextMenu extends JPopupMenu {
		protected class ActionUpdateDbObject extends AbstractAction {
			ActionUpdateDbObject () {
				super("Updating...");
			}

			@Override
			public void actionPerformed(ActionEvent e) {}
		}

		protected JMenuItem mItemUpdating = new JMenuItem(new ActionUpdateDbObject());
		protected boolean mDelayedMenuEnabled = true;

		@Override
		public void removeNotify() {
			super.removeNotify();
			mContextMenu = null;
		}

		public void loadMenu(Point point, OrbitGuiShortcutActionRegistry.ViewConstraint vc) {
			Db db = OrbitIO.getCurDb();
			Selection selection = Design.getSelection(db);
			DesignCanvas2D.XForm canvasXform = mView.getCanvas().getXForm();
			APoint2D worldPoint = canvasXform.getWorldPt(point);
			// first tack on registered shortcut actions
			OrbitGuiShortcutActionRegistry sar = OrbitGuiShortcutActionRegistry.get();

			// For each registered class allowed by vc, its actions are collected as deferred items
			// and flushed under a heading named by getGroupName.
			for (Class<?> c : sar.getClasses()) {
				if (vc != null && !vc.contains(c)) continue;
				for (Object obj : sar.getActions(c, db, selection, worldPoint)) {
					if (obj instanceof Action)
						deferAdd((Action) obj);
					else if (obj instanceof JMenuItem)
						deferAdd((JMenuItem) obj);
				}
				commitDeffered(sar.getGroupName(c));
			}
			if (getComponentCount() > 0)
				add(new JSeparator());
			add(new ActionInspectPoint(point));

			// now tack on generic view actions
			JMenuItem item;
			// Actions are looked up by name in the canvas action map; when a name is missing,
			// add(Action) returns null and adds nothing.
			item = add(mView.getCanvas().getActionMap().get("Refresh"));
			UIUtil.setUniqueMnemonic(this, item);
			item = add(mView.getCanvas().getActionMap().get("Zoom Previous"));
			UIUtil.setUniqueMnemonic(this, item);
			item = add(mView.getCanvas().getActionMap().get("Clear Selection"));
			UIUtil.setUniqueMnemonic(this, item);
			if (ShowMeTheWay.showMePopulated()) {
				item = add(mView.getCanvas().getActionMap().get("Clear ShowMe"));
				UIUtil.setUniqueMnemonic(this, item);
			}
			if (DbObjectHighlighter.hasHighlight(mView)) {
				item = add(mView.getCanvas().getActionMap().get("Clear Highlight"));
				UIUtil.setUniqueMnemonic(this, item);
			}

			// now get object under cursor in separate thread and tack on selection action
			if (mDelayedMenuEnabled) {
				add(new JSeparator());
				mItemUpdating.setEnabled(false);
				mItemUpdating.setFont(mItemUpdating.getFont().deriveFont(Font.ITALIC));
				add(mItemUpdating);
			}
		}

		/**
		 * Index among menu sub-elements whose item holds this exact action, or -1. getSubElements
		 * lists only menu elements, not separators, so this index can differ from a component
		 * index.
		 */
		protected int getPostition(Action a) {
			int i = 0;
			for (MenuElement me: getSubElements()) {
				Component c = me.getComponent();
				if (c instanceof JMenuItem) {
					JMenuItem mi = (JMenuItem)c;
					if (mi.getAction() == a) {
						return i;
					}
				}
				++i;
			}
			return -1;
		}

		/**
		 * Component index, counting separators, or -1; this is the index the splice passes to
		 * remove and add.
		 */
		protected int getPostition(JMenuItem mi) {
			return getComponentIndex(mi);
		}

		/**
		 * Sub-element index of this exact button, or -1, counted like the Action overload.
		 */
		protected int getPosition(AbstractButton a) {
			int i = 0;
			for (MenuElement me: getSubElements()) {
				if (me.getComponent() == a) {
					return i;
				}
				++i;
			}
			return -1;
		}

		@Override
		public void show(Component invoker, int x, int y) {
			// The updater thread is created before showing. With delayed updates enabled it starts
			// when the popup becomes visible and is interrupted when it hides; the interrupt only
			// takes effect where the updater checks the flag. With updates disabled the thread
			// never runs.
			APoint2D worldLoc = mView.getCanvas().getXForm().getWorldPt(new Point(x, y));
			final Thread thread;
			DelayedMenuUpdater dmu = new DelayedMenuUpdater(worldLoc);
			thread = new Thread(dmu, "Async Context Menu Update");

			if (mDelayedMenuEnabled) {
				addPopupMenuListener(new PopupMenuListener() {
					@Override
					public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
						thread.start();
					}

					@Override
					public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
						thread.interrupt();
					}

					@Override
					public void popupMenuCanceled(PopupMenuEvent e){}
				});
			}
			OrbitIO.getGuiWorkspace().beautify(this);
			super.show(invoker, x, y);
		}

		@Override
		public JMenuItem add(Action a) {
			if (a == null) return null;
			return add(menuItemFromAction(a));
		}

		protected JMenuItem menuItemFromAction(Action a) {
			if (a == null) return null;
			JMenuItem mi = ObjectActionRegistry.getJMenuItem(a);
			// setAction resets the text from the action's name, so the ButtonText override has to
			// come after it.
			mi.setAction(a);
			String bt = (String) a.getValue("ButtonText");
			if (bt != null) {
				mi.setText(bt);
			}
			return mi;
		}

		/**
		 * Items waiting for commitDeffered, which puts them after a group heading.
		 */
		protected LinkedList<JMenuItem> mDeferred = new LinkedList<>();

		public JMenuItem deferAdd(Action a) {
			return deferAdd(menuItemFromAction(a));
		}

		public JMenuItem deferAdd(JMenuItem mi) {
			if (mi != null) {
				mDeferred.add(mi);
			}
			return mi;
		}

		/**
		 * Does nothing when nothing is deferred. When the menu currently ends with a JSeparator,
		 * the placeholder item is removed (no effect if absent); then a named heading and all
		 * deferred items are appended and the list is emptied.
		 */
		public void commitDeffered(String groupName) {
			if (mDeferred.isEmpty()) return;
			if (getComponentCount() > 0) {
				Component last = getComponent(getComponentCount()-1);
				if (last instanceof JSeparator)
					remove(mItemUpdating);
			}
			add(new ASeparator(groupName));
			for (JMenuItem mi: mDeferred) {
				add(mi);
			}
			mDeferred.clear();
		}

		/**
		 * Runs on a background thread. mObjectType2Menu maps a type name to its submenu and
		 * mObject2Menu maps a hierarchical object to its submenu; the results are added to the
		 * popup on the event thread.
		 */
		protected class DelayedMenuUpdater implements Runnable {
			APoint2D mLoc;
			protected BiMap<String, JMenu> mObjectType2Menu = HashBiMap.create();
			protected BiMap<HierInst<DbObject>, JMenu> mObject2Menu = HashBiMap.create();

			public DelayedMenuUpdater(APoint2D loc) {
				mLoc = loc;
			}

			/**
			 * Skips work once interrupted or when the registry has no items for the object. A
			 * PortTemplate is replaced by its pin template; a Connection is replaced by the
			 * topmost net of its first non-null endpoint pin, with the path to that net's device
			 * template. Objects without a DbClass are skipped.
			 */
			private void insert(HierInst<DbObject> hierInst) {
				if (Thread.currentThread().isInterrupted()) return;
				OrbitIO oio = OrbitIO.getOrbitIO();
				OrbitGuiWS gws = (OrbitGuiWS) oio.getWorkspace();
				ObjectActionRegistry oar = gws.getObjectActionRegistry();
				Iterator<JMenuItem> menuItems = oar.getJMenuItems(hierInst);
				if (!menuItems.hasNext()) return;
				HierInst<DbObject>hi = hierInst;
				DbObject dbo = hi.getDbObject();
				if (dbo instanceof PortTemplate)
					dbo = ((PortTemplate)dbo).getPinTemplate();

				if (dbo instanceof Connection) {
					Connection connection = (Connection)dbo;
					HierPin hp = connection.getDPPA();
					if (hp == null) hp = connection.getDPPB();
					if (hp == null || hp.getPin() == null) return;
					Net net = hp.getNet();
					net = NetMap.getTopmostNet(net, hp.getPath());
					DevicePath path =
						hp.getPath().pathTo(net.getDeviceTemplate());
					dbo = net;
					menuItems = oar.getJMenuItems(net);
					hi = HierInst.create(path, net);
				}
				DbClass dbClass = dbo.getDbClass();
				if (dbClass == null) return;
				String objType = dbClass.getName();
				String objName = getDbObjectName(dbo);

				// Type submenus are created on demand; the "PinTemplate" type is labelled "Pin".
				JMenu typeMenu = mObjectType2Menu.get(objType);
				if (typeMenu == null) {
					String menuName;
					if (objType.equals("PinTemplate")) {
						menuName = "Pin";
					}
					else {
						menuName = objType;
					}
					typeMenu = new JMenu(menuName);
					mObjectType2Menu.put(objType, typeMenu);
				}
				// After the overflow item is added the count is 101 and the last item is the
				// overflow marker, so the marker is added only once.
				if (typeMenu.getItemCount() >= MaxMenuItems) {
					JMenuItem last = typeMenu.getItem(typeMenu.getItemCount()-1);
					if (!(last instanceof OverflowMenuItem)) {
						typeMenu.add(new OverflowMenuItem(objType, MaxMenuItems));
					}
					return;
				}

				// An object already present under an equal HierInst key, such as a net reached
				// through two connections, keeps its first submenu.
				JMenu objMenu = mObject2Menu.get(hi);
				if (objMenu != null) {
					return;
				}
				objMenu = new JMenu(objName);
				objMenu.setIcon(DbExplorerPanel.getIconForDbObject(dbo));
				mObject2Menu.put(hi, objMenu);
				typeMenu.add(objMenu);

				List<JMenuItem> sortedItems = AMenuUtil.groupByFirstWord(menuItems);
				AMenuUtil.sort(sortedItems, true);
				for (JMenuItem a: sortedItems) {
					objMenu.add(a);
				}

				// A pin also brings in its net at the same path, so both menus appear; the
				// recursion stops after one level because a net is not a PinTemplate.
				if (dbo instanceof PinTemplate) {
					Net net = ((PinTemplate)dbo).getNet();
					if (net != null) {
						if (hi.getPath().getDeviceTemplate() == net.getDeviceTemplate()) {
							insert(HierInst.create(hi.getPath(), net));
						}
						else {
							assert(false);
						}
					}
				}
			}

			@Override
			public void run() {
				// Without a design there is nothing to add and the placeholder stays in the menu.
				Design design = Design.getDesign(mView.getDb(), false);
				if (design == null) return;
				OrbitIO oio = OrbitIO.getOrbitIO();
				OrbitGuiWS gws = (OrbitGuiWS) oio.getWorkspace();
				ObjectActionRegistry oar = gws.getObjectActionRegistry();

				// group design commands by first word
				JMenu designMenu = new JMenu("Design");
				// Design-level actions are attached to the design with a null path and grouped by
				// first word into a "Design" submenu.
				mObjectType2Menu.put(designMenu.getText(), designMenu);
				Stream<JMenuItem> designItems = oar.getActions(
					new HierInst<DbObject>(null, design))
					.stream().map(ContextMenu.this::menuItemFromAction);
				for (JMenuItem mi: AMenuUtil.groupByFirstWord(designItems.iterator()))
					designMenu.add(mi);
				AMenuUtil.sort(designMenu, true);

				// now get objects at point
				design.getObjectsAt(mLoc).stream().forEach(this::insert);
				// now get nearby connections
				DesignView2D v2 = (DesignView2D)OrbitIO.getCurView();
				// Every connection in the database is checked: the segment from distanceToPoint is
				// mapped to screen space on the current view, and connections whose segment is at
				// most 15 pixels long and that have a net are inserted at the design path.
				for (Connection connection :design.getDb().getObjects(Connection.class)) {
					ALine line = connection.getLine();
					Line2D screenLine = v2.getCanvas().getXForm().getScreenLine(line.distanceToPoint(mLoc));
					// compute the distance from the line to the click point
					double dist =
						Math.hypot(screenLine.getX1() - screenLine.getX2(),
							screenLine.getY1() - screenLine.getY2());
					if (dist <= 15) {
						Net net = connection.getNet();
						if (net == null) continue;
						insert(HierInst.create(Design.getDesignPath(design.getDb()), connection));
					}
				}

				// disambiguate duplicates
				Map<JMenu, HierInst<DbObject>> menu2Object = mObject2Menu.inverse();
				mObjectType2Menu.values().stream()
					.forEach(objTypeMenu -> {
						// Filter nonunique menu items (those with same getText)
						// and add parent path.
						Map<String, List<JMenuItem>> name2MenuItems =
							AStream.of(AMenuUtil.getMenuItems(objTypeMenu))
								.filter(menuElement -> menuElement instanceof JMenuItem)
								.map(menuElement -> (JMenuItem)menuElement)
								.collect(Collectors.groupingBy(AbstractButton::getText));
						name2MenuItems.values().stream()
							.filter(list -> list.size() > 1)
							.flatMap(List::stream)
							.forEach(menuItem -> {
								HierInst<DbObject> hDbo = menu2Object.get(menuItem);
								if (hDbo == null ||
									hDbo.getPath() == null ||
									hDbo.getPath().isEmpty())
								{
									return;
								}
								menuItem.setText(
									String.format("%s (%s)", menuItem.getText(),
										hDbo.getPath().escapedString()));
							});
						// now that menu items have changed names, sort again
						AMenuUtil.sort(objTypeMenu, false);
					});

				// now add verbs valid for the selection
				JMenu selMenu = null;
				// Selection actions are added only when no item with the same text exists anywhere
				// in the context menu; the "Selection" submenu is created only if at least one is
				// added.
				Selection selection = design.getCurSelection();
				for (JMenuItem mi : oar.getJMenuItems(selection)) {
					// don't add an action that already appears
					if (containsMenuItem(ContextMenu.this, mi.getText())) continue;
					if (selMenu == null) {
						selMenu = new JMenu("Selection");
						mObjectType2Menu.put(selMenu.getText(), selMenu);
					}
					selMenu.add(mi);
				}

				// An interrupted run posts nothing, so a dismissed menu is left unchanged.
				if (Thread.currentThread().isInterrupted()) return;

				// The splice runs on the event thread: it replaces the placeholder, or inserts at
				// the top if the placeholder is gone, with every submenu in MenuComparator order.
				// If the menu is still visible it is repacked and made the current context menu
				// again.
				EventQueue.invokeLater(() -> {
					// Insert the command groups where the updating item was
					int pos = getPostition(mItemUpdating);
					if (pos >= 0) {
						remove(pos);
					}
					else {
						pos = 0;
					}
					ArrayList<JMenu> l = new ArrayList<>(mObjectType2Menu.values());
					MenuComparator menuComparator = new MenuComparator();
					Collections.sort(l, menuComparator);
					for (JMenu menu : l) {
						OrbitIO.getGuiWorkspace().beautify(menu);
						add(menu, pos++);
					}
					if (ContextMenu.this.isVisible()) {
						ContextMenu.this.pack();
						mContextMenu = ContextMenu.this;
					}
				});
			}
		}

		/**
		 * Depth-first search by exact text: first the direct children, then every child container
		 * in turn.
		 */
		protected boolean containsMenuItem(Container cont, String text) {
			for (Component c : cont.getComponents()) {
				if (c instanceof JMenuItem) {
					String t = ((JMenuItem)c).getText();
					if (t != null && t.equals(text))
						return true;
				}
			}
			for (Component c : cont.getComponents()) {
				if (c instanceof Container && containsMenuItem((Container)c, text))
					return true;
			}
			return false;
		}

		/**
		 * Must be set before loadMenu and show, which read it to add the placeholder and start the
		 * updater.
		 */
		public void setDelayUpdatedEnabled(boolean enabled) {
			mDelayedMenuEnabled = enabled;
		}
	}

	/**
	 * Represents one or more menu items that have been truncated of the menu
	 * for some given type.
	 */
	protected static class OverflowMenuItem extends JMenuItem {
		/**
		 * Example: objType "Net" with count 100 reads "Truncated (more than 100 Nets)". The item
		 * is disabled, so it only informs.
		 */
		public OverflowMenuItem(final String objType, final int overflowCount) {
			String text = String.format(
				"Truncated (more than %d %ss)", overflowCount, objType);
			setText(text);
			setEnabled(false);
		}
	}

	/**
	 * Holds the screen point of the right-click; running it calls showInfoForScreenPt on the
	 * current view's "InspectMode" mode, which must be an InspectMode or the cast throws.
	 */
	public static class ActionInspectPoint extends AbstractAction {
		Point mP;

		public ActionInspectPoint(Point p) {
			super("Inspect");
			mP = p;
			mLastInspectedPoint = p;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DesignView2D dv = (DesignView2D)OrbitIO.getCurView();
			InspectMode modeInspect = (InspectMode)dv.getMode("InspectMode");
			modeInspect.showInfoForScreenPt(mP);
		}
	}

	/**
	 * Case-sensitive String order on the menu text, so "Design" < "Net" < "Pin" < "Selection" and
	 * uppercase sorts before lowercase.
	 */
	public static class MenuComparator implements Comparator<JMenu> {
		@Override
		public int compare(JMenu o1, JMenu o2) {
			return o1.getText().compareTo(o2.getText());
		}
	}

	/**
	 * Tries, in order, a no-argument getUserName, a no-argument getName, a String "name" field of
	 * the DbClass, and finally toString. Exceptions, including a non-String result, are swallowed
	 * and the next source is tried; a null returned by getUserName is returned as is.
	 */
	public static String getDbObjectName(DbObject dbo) {
		DbClass dbc = dbo.getDbClass();
		Class<?> jclass = dbo.getClass();
		Method m = AUtil.getMethod(jclass, "getUserName", (Class<?>[])null);
		if (m != null) {
			try {
				return (String)m.invoke(dbo, (Object[])null);
			} catch (Exception e) {
			}
		}

		m = AUtil.getMethod(jclass, "getName", (Class<?>[])null);
		if (m != null) {
			try {
				return (String)m.invoke(dbo, (Object[])null);
			} catch (Exception e) {
			}
		}

		DbFieldDef dbfd = dbc.getField("name");
		if (dbfd != null && String.class.isAssignableFrom(dbfd.getFieldClass())) {
			return (String)dbo.getValue("name", String.class);
		}

		return dbo.toString();
	}

	// convenience methods

	public APoint2D getWorldPoint(MouseEvent e) {
		return getWorldPoint(e.getPoint());
	}

	public APoint2D getWorldPoint(Point pt) {
		return mView.getCanvas().getXForm().getWorldPt(pt);
	}

	/**
	 * Return world length that corresponds to the given screen length.
	 */
	public long getWorldLen(int screenLen) {
		// Overloads are picked by argument type: an int is a screen length in pixels, a double is
		// a length in user units, so 5 and 5.0 give different results.
		return mView.getCanvas().getXForm().getWorldLength(screenLen);
	}

	/**
	 * Return world length that corresponds to the given user length.
	 */
	public long getWorldLen(double userLen) {
		return mView.getUnit().fromUser(userLen);
	}

	/**
	 * Like the other converters, this needs an installed mode because it reads mView.
	 */
	public Point getScreenPoint(APoint2D world) {
		return mView.getCanvas().getXForm().getScreenPt(world);
	}

	public int getScreenLen(long worldLen) {
		return mView.getCanvas().getXForm().getScreenLength(worldLen);
	}

	public Rectangle getScreenRect(ARect worldRect) {
		return mView.getCanvas().getXForm().getScreenRect(worldRect);
	}

	public Polygon getScreenPolygon(APolygon worldPoly) {
		return mView.getCanvas().getXForm().getScreenPolygon(worldPoly);
	}

	public Arc2D getScreenCircle(ACircle worldCircle) {
		return mView.getCanvas().getXForm().getScreenCircle(worldCircle);
	}

	public Line2D getScreenLine(ALine l) {
		return mView.getCanvas().getXForm().getScreenLine(l);
	}

	protected UserInfoWindow mUserInfoWindow = null;

	/**
	 * Display a message to the user for some time interval. String can be
	 * formatted (see String.format()).
	 */
	protected void informUser(String fmt, Object ... args) {
		clearInformUser();
		if (fmt == null) return;
		if (args != null)
			fmt = String.format(fmt, args);
		mUserInfoWindow = new UserInfoWindow(fmt);
	}

	protected void clearInformUser() {
		// Called on every press, every wheel event and on uninstall, so messages vanish as soon as
		// the user interacts.
		if (mUserInfoWindow != null) {
			mUserInfoWindow.close();
			mUserInfoWindow = null;
		}
	}

	/**
	 * Undecorated window owned by the view's ancestor window, with a label whose background has
	 * alpha 192. It closes when the pointer enters the label, after 10 seconds, or on close().
	 */
	protected class UserInfoWindow extends JWindow {
		protected int mMsgTimeoutMillis = 10000; // 10 seconds
		protected Timer mTimer = null;

		public UserInfoWindow(String msg) {
			super((Window) UIUtil.getAncestorOfType(mView, Window.class));
			JLabel txt = new JLabel(msg);
			txt.setBorder(BorderFactory.createEmptyBorder(2,4,2,4));
			txt.setOpaque(true);
			txt.setBackground(AColor.withAlpha(getBackground(), 192));
			add(txt);
			pack();
			Rectangle r = getBounds();
			r = mView.getBounds();
			Point loc = r.getLocation();
			// Centres the window over the view. Example: a view 800x600 at (0,0) and a window
			// 200x30 give (300,285), converted to screen coordinates through the view's parent
			// because getBounds is relative to that parent.
			loc.translate((r.width-getWidth())/2, (r.height-getHeight())/2);
			SwingUtilities.convertPointToScreen(loc, mView.getParent());
			setLocation(loc);
			txt.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					close();
				}
			});
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					// Brings the owner window back to the front when the message opens, then the
					// listener removes itself so this happens only once.
					if (UIUtil.getParentWindow(mView) != null) {
						UIUtil.getParentWindow(mView).toFront();
					}
					removeWindowListener(this);
				}
			});
			setVisible(true);
			mTimer = new Timer(mMsgTimeoutMillis, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					close();
				}
			});
			mTimer.start();
		}

		public void close() {
			// A second call skips the timer because it is already null; dispose still runs.
			if (mTimer != null) {
				mTimer.stop();
				mTimer = null;
			}
			dispose();
		}
	}
}
