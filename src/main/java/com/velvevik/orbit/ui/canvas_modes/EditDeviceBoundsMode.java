/*
 * Provides a canvas view mode in which the user resizes a device's bounding rectangle by dragging
 * its corners. The box cannot be dragged inside the bounds of the device's children. create allows
 * one session at a time through a static flag, and the constructor stores the device path
 * statically and installs the mode on the current view. installMode adds an EditOverlay, opens an
 * EditDeviceUI dialog and makes EditBoundsMode the active Mode; each mouse handler forwards to
 * that Mode, which moves a temporary world-space box, copies its size into the dialog while
 * dragging, and asks the dialog to update the Db on release. The overlay paints a spotlight, the
 * Mode's box, handles and children outline, and an XOR crosshair; uninstallMode removes the
 * overlay and clears the session flag.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.google.common.collect.Sets;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.NamedGrid;
import com.velvevik.acl.geom.ACircle;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.AOctagon;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.EditDeviceUI;
import com.velvevik.orbit.ui.GridOverlay;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.JPopupMenu;

public class EditDeviceBoundsMode extends AbstractViewMode {

    public static final String                  MODE_KEY             = "EditDeviceBoundsMode";
    public static final String                  MODE_NAME            = "Edit Device Bounds";
    /**
     * Static fields are shared by every instance, so the path, device and prior mode always belong
     * to the latest session created.
     */
    protected static DesignView2D.ViewMode      oldMode              = null;
    protected static DevicePath                 mDevicePath          = null;
    protected static Device                     mDevice              = null;
    /**
     * Set by create and cleared by uninstallMode, but only when an overlay was installed; while
     * true, create returns null.
     */
    protected static boolean                    mInUseMode           = false;
    /**
     * Stays null when the path has no last device.
     */
    protected DeviceTemplate                    mDeviceTemplate      = null;
    /**
     * Assigned in installedMode from the current Db.
     */
    protected Db mDb                 = null;
    protected Point                             mCurLoc              = null;

    /**
     * Dialog opened in installMode; the drag code writes the box's size and lower-left corner into
     * it and triggers its Db update.
     */
    protected EditDeviceUI mDeviceUI        = null;
    // User hooks
    protected OverlayPainter     mPrePaint            = null;
    /**
     * Called last, after the crosshair, so it paints on top of everything else.
     */
    protected OverlayPainter     mPostPaint           = null;

    // Edit modes.
    protected Mode              mMode                = null;

    // cursor support
    protected APoint2D                          mCursorPt            = null;

    /**
     * The crosshair and highlight are drawn in XOR mode with these colours, so drawing the same
     * shape twice restores the original pixels.
     */
    private static final Color CURSOR_COLOR         = Color.RED;
    private static final Color CURSOR_COLOR_XOR     = Color.WHITE;
    /**
     * Each crosshair leg spans 7 pixels, starting one pixel from the centre.
     */
    private static final int CURSOR_LEG_SIZE       = 7;

    private EditOverlay mEditOverlay;

    /**
     * Basic constructor.
     */
    public EditDeviceBoundsMode(Window oldParentWindow, DevicePath devicePath) {
        // devicePath must be non-null, because getLast is called on it directly.
        mDevicePath = devicePath;
        mDevice = mDevicePath.getLast();
        if (mDevice != null) {
            mDeviceTemplate = mDevice.getTemplate();
        }
        // Installs on the current view; if that view is null, install returns and the mode is
        // never set on a view.
        install((DesignView2D) OrbitIO.getCurView());
    }

    /**
     * Generate an EditDeviceBoundsMode instance.
     * @param oldParentWindow The owner window.
     * @param devicePath The path of the device whose bounds are edited.
     * @return An Edit mode, or null if an edit session is already open.
     */
    public static EditDeviceBoundsMode create(Window oldParentWindow, DevicePath devicePath) {
        // Callers must handle a null result, which means another session still holds the in-use
        // flag.
        if (mInUseMode) {
            ALog.logInfo("Edit Device session already opened. Close existing session first.");
            return null;
        }
        // The flag is set before construction, so the constructor's installation runs with the
        // session already marked open.
        mInUseMode = true;
        return new EditDeviceBoundsMode(oldParentWindow, devicePath);
    }

    /**
     * Callback that receives the overlay's Graphics2D during painting; one instance may run before
     * and one after the built-in drawing.
     */
    public static interface OverlayPainter {
        void paintOverlay(Graphics2D g);
    }
    
    public void install(DesignView2D view) {
        if (view == null) {
            return;
        }
        view.setMode(this);
    }

    /**
     * The order matters: mView must be assigned before EditOverlay is built, because its
     * constructor passes the enclosing mView to GridOverlay. The dialog must exist before the
     * first drag, because updateUIFields writes to it.
     */
    public void installMode(DesignView2D view) {
        super.installMode(view);
        mView = view;
        // The view's prior mode is captured here and passed to the dialog.
        oldMode = view.getPriorMode();
        mEditOverlay = new EditOverlay(null);
        mEditOverlay.setCursor(getCursor());
        view.addOverlay(mEditOverlay);
        mDeviceUI = EditDeviceUI.showMe(OrbitIO.getMainWindow(), mDevicePath, oldMode);
        // EditBoundsMode's constructor reads the static device and computes both world-space
        // bounds immediately.
        setEditMode(new EditBoundsMode());
    }
    
    /**
     * The in-use flag is reset only when an overlay is present, so a second call does not reset it
     * again.
     */
    public void uninstallMode() {
        if (mEditOverlay != null) {
            mView.removeOverlay(mEditOverlay);
            mEditOverlay = null;
            mInUseMode = false;
        }
        super.uninstallMode();
    }

    /**
     * Detaches the dialog's uninstall-mode listener before closing its window, then caches the
     * current Db.
     */
    protected void installedMode() {
        if(mDeviceUI!=null){
            mDeviceUI.removeUninstallModeListener();
            UIUtil.closeWindow(mDeviceUI);
        }
        mDb = OrbitIO.getCurDb();
    }
    
    public void setPrePaint(OverlayPainter prePaint) {
        mPrePaint = prePaint;
    }

    public void setPostPaint(OverlayPainter postPaint) {
        mPostPaint = postPaint;
    }

  
    /**
     * Set an edit mode, make sure it installs.
     */
    protected void setEditMode(Mode em) {
        // uninstall current state.
        if(mMode!=null && !mMode.uninstall()) return;
        // If the current Mode's uninstall returns false, the method returns before this point and
        // keeps that Mode. Otherwise mMode is cleared and only takes the new Mode when its install
        // returns true, so a refused install leaves no active Mode.
        mMode=null;

        // install new state.
        if(em!=null && em.install()) mMode = em;

        // update.
        repaintOverlay();
    }

    // Primary event dispatch, state-based.
    public void mouseClicked(DesignView2D.MouseAction e) {
        // Each handler runs the base class handling first and then forwards the event to the
        // active Mode, if any.
        super.mouseClicked(e);
        if (mMode != null) {
            mMode.mouseClick(e);
        }
    }

    public void mouseDragged(DesignView2D.MouseAction e) {
        super.mouseDragged(e);
        if (mMode != null) {
            mMode.mouseDrag(e);
        }
    }

    public void mouseEntered(DesignView2D.MouseAction e) {
        super.mouseEntered(e);
        if (mMode != null) {
            mMode.mouseEnter(e);
        }
    }

    public void mouseExited(DesignView2D.MouseAction e) {
        super.mouseExited(e);
        if (mMode != null) {
            mMode.mouseExit(e);
        }
    }

    public void mouseMoved(DesignView2D.MouseAction e) {
        super.mouseMoved(e);
        if (mMode != null) {
            mMode.mouseMove(e);
        }
    }

    public void mousePressed(DesignView2D.MouseAction e) {
        super.mousePressed(e);
        if (mMode != null) {
            mMode.mousePress(e);
        }
    }

    public void mouseReleased(DesignView2D.MouseAction e) {
        super.mouseReleased(e);
        if (mMode != null) {
            mMode.mouseRelease(e);
        }
    }

    
    /**
     * @return MODE_NAME
     */
    public String getName() {
        return MODE_NAME;
    }

    /**
     * @return true if there is an edit session already being executed.
     */
    public static boolean getInUse() {
        return mInUseMode;
    }

    /**
     * Skips the redraw when the point is unchanged, so the XOR crosshair is not drawn again for
     * nothing.
     */
    protected void setCursorLoc(APoint2D worldLoc) {
        // Same point? do nothing.
        if (APoint2D.isEqualPoint(mCursorPt, worldLoc)) {
            return;
        }

        // update state and redraw.
        mCursorPt = worldLoc;

        if (mEditOverlay instanceof EditOverlay) {
            // Passing null makes drawCursor get and dispose its own Graphics, so the crosshair is
            // updated outside a full repaint; the instanceof test also skips the call when no
            // overlay exists.
            mEditOverlay.drawCursor(null);
        }
    }

    /**
     * Applied to the overlay in installMode.
     */
    public Cursor getCursor() {
        return Cursor.getDefaultCursor();
    }
    
    /**
     * Base edit state whose handlers do nothing; an override of install or uninstall that returns
     * false stops setEditMode from switching.
     */
    protected abstract class Mode {
        // mode installation.
        public boolean install() {
            return true;
        }

        public boolean uninstall() {
            return true;
        }

        // standard mouse event handling.
        public void mouseClick(DesignView2D.MouseAction e) {}

        public void mouseDrag(DesignView2D.MouseAction e) {}

        public void mouseEnter(DesignView2D.MouseAction e) {}

        public void mouseExit(DesignView2D.MouseAction e) {}

        public void mouseMove(DesignView2D.MouseAction e) {}

        public void mousePress(DesignView2D.MouseAction e) {}

        public void mouseRelease(DesignView2D.MouseAction e) {}

        // overlay painting.
        public void paintOverlay(Graphics2D g) {}

        // actions to present for the mode.
        public IterableIterator<Action> getActions(Point screenPt) {
            // By default a Mode offers no actions and adds nothing to a context menu.
            return AEmptyItr.<Action> create();
        }

        public void prepareContexMenu(JPopupMenu p, Point screenPt) {}
    }

    /** Primary overlay updater. */
    protected class EditOverlay extends GridOverlay {
        protected boolean mSpotlight = true;
        /**
         * Screen point where a crosshair is currently XOR-drawn, or null when none is on screen.
         */
        protected Point   mDrawnCursorLoc    = null;
        
        // Construct a GridOverlay on view.
        public EditOverlay(NamedGrid grid) {
            // The grid argument is not used; GridOverlay receives nulls for both of its other
            // parameters.
            super(EditDeviceBoundsMode.this.mView, null, null);
        }
        
        public void setSpotlight(boolean spot) {
            mSpotlight = spot;
        }

        public void addNotify() {
            // Delegates to GridOverlay's addNotify.
            super.addNotify();
        }

        public void removeNotify() {
            // Delegates to GridOverlay's removeNotify.
            super.removeNotify();
        }

        /**
         * Paints in this order: pre hook, spotlight, active Mode, crosshair, post hook.
         */
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            // don't draw when navigating.
            if (isNavigationInProgress()) {
                return;
            }

            // require 2d
            if (!(graphics instanceof Graphics2D)) {
                // Fails under enabled assertions; otherwise the overlay silently skips its own
                // drawing.
                assert false;
                return;
            }

            // work on 2d.
            Graphics2D g = (Graphics2D) graphics;

            // user offering first.
            if (mPrePaint != null) {
                mPrePaint.paintOverlay(g);
            }
            
            // Shades the view outside the device path's bounding box, using the view bounds and
            // the current screen transform.
            if (mSpotlight && mDevicePath != null) {
                DesignCanvas2D.XForm xform = mView.getCanvas().getXForm();
                ARect bounds = mView.getViewBounds();
                ARect rect = mDevicePath.getBB();
                SpotLight.spotlight(g, bounds, rect, xform);
            }
            
            // live mode.
            if (mMode != null) {
                mMode.paintOverlay(g);
            }

            // finally
            mDrawnCursorLoc = null;
            drawCursor(g);

            // user offering last.
            if (mPostPaint != null) {
                mPostPaint.paintOverlay(g);
            }
        }

        /**
         * With null, it uses getGraphics and disposes that Graphics at the end; a passed-in
         * Graphics is left open for the caller.
         */
        protected void drawCursor(Graphics2D gIn) {
            // get graphics to work on.
            Graphics2D g = (gIn != null ? gIn : (Graphics2D) getGraphics());

            // get the current screen position of the last logical point.
            APoint2D clw = mCursorPt;
            Point cl = (clw == null ? null : mView.getCanvas().getXForm().getScreenPt(clw));

            // setup XOR state.
            Color oldColor = g.getColor();
            g.setColor(CURSOR_COLOR);
            g.setXORMode(CURSOR_COLOR_XOR);

            // erase any previous cursor location.
            if (mDrawnCursorLoc != null && !mDrawnCursorLoc.equals(cl)) {
                drawCursor(g, mDrawnCursorLoc);
                mDrawnCursorLoc = null;
            }

            // if there is a new cursor location, draw and save it.
            if (cl != null && !cl.equals(mDrawnCursorLoc)) {
                drawCursor(g, cl);
                mDrawnCursorLoc = cl;
            }

            // restore.
            g.setColor(oldColor);
            // Returns the Graphics to normal overwrite painting after the XOR drawing.
            g.setPaintMode();

            // close graphics unless drawing onto passed in.
            if (gIn == null) {
                g.dispose();
            }

        }

        /**
         * The centre pixel is never drawn, so the horizontal and vertical XOR lines do not cancel
         * each other there. For loc (100,50), the x spans are 93..99 and 101..107.
         */
        protected void drawCursor(Graphics2D g, Point loc) {
            g.drawLine(loc.x - CURSOR_LEG_SIZE, loc.y, loc.x - 1, loc.y);
            g.drawLine(loc.x + 1, loc.y, loc.x + CURSOR_LEG_SIZE, loc.y);
            g.drawLine(loc.x, loc.y - CURSOR_LEG_SIZE, loc.x, loc.y - 1);
            g.drawLine(loc.x, loc.y + 1, loc.x, loc.y + CURSOR_LEG_SIZE);
        }
    }

    /** Primary default editor mode for the content editor. */
    protected class EditBoundsMode extends Mode {
        // internal state
        protected boolean   mUninstallClearsEditState = true;
        /**
         * A non-null value makes paintOverlay draw the box; uninstall sets it to null.
         */
        protected Device    mHighlightDevice = mDevice;
        /**
         * Non-null from a left-button press until the release.
         */
        protected DragInfo  mDragInfo        = null;
        /**
         * Hides the outer static path; this path comes from the device itself and supplies the
         * world transform.
         */
        protected DevicePath mDevicePath = null;
        /**
         * The template's full bounds, or an empty ARect when none can be derived, moved into world
         * coordinates; it is the minimum extent the box may shrink to.
         */
        protected ARect mChildrenBounds = null;
        /**
         * The editable box in world coordinates; only its lower-left and upper-right corners are
         * written back.
         */
        protected ARect mTempBounds = null;
        /**
         * Corners stored in the order LL, UL, UR, LR; mHandleIndex indexes this order.
         */
        protected APoint2D[]  mBoundBox = null;
        /**
         * Stays -1 until a press chooses a corner.
         */
        protected int mHandleIndex = -1;
        
        protected class DragInfo {
            protected Point mStart = null ;
            public DragInfo(Point start)
            {
                mStart = start;
            }
            public Point getStart()
            {
                return mStart;
            }
        }
        
        protected EditBoundsMode() {
            mDevicePath = mDevice.getADevicePath();
            mChildrenBounds = ((ARect)mDevice.getTemplate().deriveFullBounds(false).orElseGet(ARect::new)).transform(mDevicePath.getTransform()).getBounds();
            mTempBounds = mDevice.getTemplate().getBounds(true).getBounds().transform(mDevicePath.getTransform()).getBounds();
            // This corner order must match the cases in updateDrag's switch.
            mBoundBox = new APoint2D[]{mTempBounds.getLL(), mTempBounds.getUL(), mTempBounds.getUR(), mTempBounds.getLR()};
        }

        public boolean install() {
            return super.install();
        }
        
        public boolean uninstall() {

            // update overlays.
            informUser(null);

            // no highlight.
            mHighlightDevice = null;

            // clear the cursor unless the edit state is to be kept.
            if (mUninstallClearsEditState) {
                setCursorLoc(null);
            }

            // finish.
            return super.uninstall();
        }
        
        /**
         * The box, handles and children outline are drawn in XOR with an identity transform,
         * because all of them are already in world coordinates.
         */
        public void paintOverlay(Graphics2D g) {
            super.paintOverlay(g);

            // can't draw?
            if (mView == null) {
                return;
            }

            // setup antialiasing
            RenderingHints oldRenderingHints = g.getRenderingHints();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // get old state
            Color colorOld = g.getColor();

            // When the dialog reports a bounds change, the box is rebuilt from the template, and
            // the flag is cleared so this runs once per change.
            if( EditDeviceUI.getNeedRefreshBound() )
            {
                mTempBounds = mDevice.getTemplate().getBounds(true).getBounds().transform(mDevicePath.getTransform()).getBounds();
                EditDeviceUI.clearNeedRefreshBound();
            }
            // What to draw?
            AGeom hlGeom = (mHighlightDevice == null ? null : mTempBounds);

            // draw highlights if avail.
            if (hlGeom != null) {

                g.setColor(CURSOR_COLOR);
                g.setXORMode(CURSOR_COLOR_XOR);
                AffineTransform xform = new AffineTransform();
                DesignCanvas2D.drawGeom(g, mView.getCanvas().getXForm(), hlGeom, xform, null);
                drawHandles(g, mView.getCanvas().getXForm(), hlGeom, xform);
                // The children bounds are recomputed on every paint, so changes to the template
                // show up at once.
                mChildrenBounds = ((ARect)mDevice.getTemplate().deriveFullBounds(false).orElseGet(ARect::new)).transform(mDevicePath.getTransform()).getBounds();
                drawChildrenBounds(g, mView.getCanvas().getXForm(), xform);

            }

            g.setPaintMode();
            g.setColor(colorOld);
            // The colour, paint mode and rendering hints are restored, so later layers draw
            // normally.
            g.setRenderingHints(oldRenderingHints);
        }

        /**
         * The long sentinels let the first point set all four extremes. For the corners (10,0),
         * (0,0), (0,20) and (10,20), LL becomes (0,0) and UR becomes (10,20).
         */
        protected void sortBounds()
        {
            long minX = Long.MAX_VALUE;
            long maxX = Long.MIN_VALUE;
            long minY = Long.MAX_VALUE;
            long maxY = Long.MIN_VALUE;
            
            for(APoint2D p : mChildrenBounds.getPoints())
            {
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
                maxX = Math.max(maxX, p.getX());
                maxY = Math.max(maxY, p.getY());
            }
            
            mChildrenBounds.setLL(minX, minY);
            mChildrenBounds.setUR(maxX, maxY);
        }
        
        /**
         * Picks the corner of mBoundBox nearest the press in world coordinates; because of the
         * strict less-than, a tie keeps the lower index.
         */
        protected void startDrag(Point screenPt) {

            // start a drag.
            mDragInfo = new DragInfo(screenPt);
            APoint2D dragPt = getWorldPoint(screenPt);
            
            // select whichever point is closest
            long fD = Long.MAX_VALUE;
            for(int i = 0; i <= 3; i++){
                long d = mBoundBox[i].distance(dragPt);
                if(d < fD){
                    mHandleIndex = i;
                    fD = d;
                }
            }
            
            // normalize the children bounds so LL holds the minimum and UR the maximum corner
            sortBounds();
            
            // update the UI.
            repaintOverlay();
        }

        /**
         * Used by the press, drag and release handlers to tell whether a drag is active.
         */
        protected boolean inDrag() {
            return mDragInfo != null;
        }
        
        protected void endDrag() {
            mDragInfo = null;
        }

        /**
         * Refreshes the corner array from the current box, moves the chosen corner clamped against
         * the children bounds, and rebuilds the box from LL and UR.
         */
        protected void updateDrag(Point screenPoint)
        {
            APoint2D curWorldPoint = getWorldPoint(screenPoint);
            setCursorLoc(curWorldPoint);
            
            // Each drag step starts from the latest box, so the corners follow edits made earlier
            // in the drag.
            mBoundBox[0] = mTempBounds.getLL();
            mBoundBox[1] = mTempBounds.getUL();
            mBoundBox[2] = mTempBounds.getUR();
            mBoundBox[3] = mTempBounds.getLR();
            
            // move the dragged corner, never shrinking past the children bounds
            switch(mHandleIndex)
            {
            // Only LL (0) and UR (2) are written because the box is rebuilt from those two;
            // dragging UL moves LL's x and UR's y. For handle 0 with the cursor at (5,30) and
            // children LL at (10,20), LL becomes (5,20): it grows left, but its bottom stops at
            // the children.
            case 0:
                // min(cursorX, childMinX), min(cursorY, childMinY)
                mBoundBox[0].setX(Math.min(mCursorPt.getX(), mChildrenBounds.getLL().getX()));
                mBoundBox[0].setY(Math.min(mCursorPt.getY(), mChildrenBounds.getLL().getY()));
                break;
            case 1:
                // min(cursorX, childMinX), max(cursorY, childMaxY)
                mBoundBox[0].setX(Math.min(mCursorPt.getX(), mChildrenBounds.getLL().getX()));
                mBoundBox[2].setY(Math.max(mCursorPt.getY(), mChildrenBounds.getUR().getY()));
                break;
            case 2:
                // max(cursorX, childMaxX), max(cursorY, childMaxY)
                mBoundBox[2].setX(Math.max(mCursorPt.getX(), mChildrenBounds.getUR().getX()));
                mBoundBox[2].setY(Math.max(mCursorPt.getY(), mChildrenBounds.getUR().getY()));
                break;
            case 3:
                // max(cursorX, childMaxX), min(cursorY, childMinY)
                mBoundBox[0].setY(Math.min(mCursorPt.getY(), mChildrenBounds.getLL().getY()));
                mBoundBox[2].setX(Math.max(mCursorPt.getX(), mChildrenBounds.getUR().getX()));
                break;
            default:
                // Reached when no corner was chosen, and the box is left unchanged.
                ALog.logInfo("Internal error - incorrect bounds.");
                break;
            }
            
            // Update bounds
            mTempBounds.setLL(mBoundBox[0]);
            mTempBounds.setUR(mBoundBox[2]);

            // Copies the size into the dialog without touching the Db; the Db update waits for the
            // release.
            updateUIFields(false);
            
            // repaint the view
            repaintOverlay();
        }
        
        /**
         * Hovering does nothing; the crosshair moves only during a drag.
         */
        public void mouseMove(DesignView2D.MouseAction e) {
        }

        public void mouseDrag(DesignView2D.MouseAction e) {
            // update current drag if any
            if (inDrag()) {
                updateDrag(e.getPoint());
            }
        }

        public void mousePress(DesignView2D.MouseAction e) {
            // ignore recognized as context menu.
            if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) return;

            // no in drag, start drag.
            if (!inDrag()) {
                // Only a left-button press that is not a popup trigger starts a drag, and a press
                // during a drag is ignored.
                startDrag(e.getPoint());
            }
        }

        public void mouseClick(DesignView2D.MouseAction e)
        {
            // Runs before the button filter, so it happens for every click.
            informUser(null);
            if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) return;

            // highlightOrSelectDevice only repaints; both of its arguments are ignored.
            highlightOrSelectDevice(e.getPoint(), true);

            repaintOverlay();
        }

        public void mouseRelease(DesignView2D.MouseAction e)
        {
            // ignore recognized as context menu.
            if (e.isPopupTrigger() || e.getButton() != MouseEvent.BUTTON1) return;
            
            // no drag, all done.
            if (!inDrag()){
                return;
            }

            // No drag info: just repaint and return.
            if (mDragInfo == null) {
                repaintOverlay();
                return;
            }

            // If the user didn't actually move, just end the drag.
            if(mDragInfo.getStart().equals(e.getPoint())){
                // A release at the exact pressed pixel ends the drag without a Db update.
                endDrag();
                return;
            }
            
            // true makes the dialog write the box to the Db; endDrag runs last, and mHandleIndex
            // keeps its value until the next press.
            updateUIFields(true);
            // all done.
            repaintView();
            
            endDrag();
        }

        /**
         * Sends height, width, left and bottom of the box to the dialog; only a true flag also
         * calls updateDb.
         */
        private void updateUIFields(boolean flag)
        {
            mDeviceUI.setDeviceCanvasHeight(mTempBounds.height());
            mDeviceUI.setDeviceCanvasWidth(mTempBounds.width());
            mDeviceUI.setDeviceCanvasLLX(mTempBounds.left());
            mDeviceUI.setDeviceCanvasLLY(mTempBounds.bottom());
            
            if(flag){
                // update the Db/Device
                mDeviceUI.updateDb(false);
            }
        }
        protected void highlightOrSelectDevice(Point screenPt, boolean doSelect)
        {
            repaintOverlay();
        }

        /**
         * Fills each handle square in the Graphics state that the caller set up.
         */
        protected void drawHandles(Graphics2D g, DesignCanvas2D.XForm screenXform, AGeom geom, AffineTransform xform)
        {
            for(Rectangle h : getHandles(geom, xform, screenXform)){
                g.fill(h);
            }
        }
        
        /**
         * Gives one handle per vertex. Polygon vertices are deduplicated through a HashSet, so a
         * repeated point gets one handle, in unspecified order. A circle gets 8 points at
         * 45-degree steps: for i=2, a is pi/2, giving (cx+1, cy+r). Any other geometry asserts and
         * returns an empty list.
         */
        protected LinkedList<Rectangle> getHandles(AGeom geom, AffineTransform xform, DesignCanvas2D.XForm screenXform)
        {
            LinkedList<Rectangle> handles = new LinkedList<Rectangle>();
            
            if(geom instanceof ARect){
                ARect r = (ARect)geom;
                for(APoint2D p : r.getPoints()) {
                    handles.add(createHandle(p, xform, screenXform));
                }
                
            }else if(geom instanceof AOctagon){
                AOctagon o = (AOctagon)geom;
                for(APoint2D p : o.getPoints()) {
                    handles.add(createHandle(p, xform, screenXform));
                }
            }else if(geom instanceof APolygon){
                APolygon poly = (APolygon)geom;
                for(APoint2D p : Sets.newHashSet((Iterable<APoint2D>) poly.getPoints())) {
                    handles.add(createHandle(p, xform, screenXform));
                }
            }else if(geom instanceof ACircle){
                ACircle c = (ACircle)geom;
                
                for(int i = 0; i < 8; i++){
                    double a = ((double)i)/8.0*Math.PI*2.0;
                    APoint2D p = new APoint2D((long)(c.getC().getX() + 1L + c.getR()*Math.cos(a)), (long)(c.getC().getY() + c.getR()*Math.sin(a)));
                    handles.add(createHandle(p, xform, screenXform));
                }
            }else{
                assert false;
            }

            return handles;
        }

        protected	Rectangle createHandle(APoint2D pt, AffineTransform xform, DesignCanvas2D.XForm screenXform)
        {
            // Centres a 7-by-7 square on the screen point; for p (100,50), it covers 97..103 on
            // both axes.
            Point p = screenXform.getScreenPt(pt.transform(xform));
            return new Rectangle(p.x - 3, p.y - 3, 7, 7);
        }
        
        /**
         * Converts all four corners to screen coordinates and takes their extremes, so the drawn
         * rectangle has non-negative width and height however the screen transform orders them.
         */
        protected void drawChildrenBounds(Graphics2D g, DesignCanvas2D.XForm screenX, AffineTransform xform)
        {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            
            for(APoint2D p : mChildrenBounds.getPoints())
            {
                Point ll = screenX.getScreenPt(p.transform(xform));
                minX = Math.min(minX, ll.x);
                minY = Math.min(minY, ll.y);
                maxX = Math.max(maxX, ll.x);
                maxY = Math.max(maxY, ll.y);
            }
            
            g.drawRect(minX, minY, maxX - minX, maxY - minY);
        }
    }
    
    /**
     * Returns the static device, which belongs to the most recent session created.
     */
    public Device getEditDevice(){
        return mDevice;
    }
}
