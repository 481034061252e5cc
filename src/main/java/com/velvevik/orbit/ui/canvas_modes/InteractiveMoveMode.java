/*
 * Lets devices or pins be moved by hovering over them and then clicking or releasing a key. Each
 * mouse move starts a background thread that finds the visible item under the cursor, stores it in
 * mLastFocusObj and shows it in the status bar. A left click adds that item to mFocusObjs, with
 * mMoveType locking the collection to one kind; a shift-click only adds, while a plain click or
 * any key release runs the move through ActionOnPlaceableItem and resets both. installedMode
 * builds a floating options window below the view that hides and reappears with the view, and
 * uninstallMode removes the listeners and closes that window.
 */
package com.velvevik.orbit.ui.canvas_modes;

import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PortTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.ActionOnPlaceableItem;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.public_source.canvas_info.CanvasInfoUtil;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.PlaceableItemUI;
import com.velvevik.orbit.ui.core.DesignView2D;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

/**
 * InteractiveMoveMode allows devices and pins to be moved by hovering the mouse over the object and then
 * clicking or releasing a key.
 * <p>
 * The object under the cursor is added to the focus objects; shift-click adds further objects of the same kind.
 * All focus objects are then moved together.
 */
public class InteractiveMoveMode extends AbstractViewMode {

    public static final String MODE_KEY = "Move Mode";
    enum MoveType {
        DEVICE, PIN,
    }

    /**
     * Null means nothing has been collected yet. The first accepted object sets it, and startMove
     * clears it.
     */
    protected MoveType mMoveType = null;
    protected final Selection mFocusObjs;
    /**
     * Written by the search thread and read on a click. A null value means nothing is under the
     * cursor, and addFocusObject then ignores the click.
     */
    protected HierInst<DbObject> mLastFocusObj = null;
    /**
     * Holds only the most recently started search. stopSearch interrupts that thread and clears
     * the reference.
     */
    protected Thread mActiveSearchThread;
    protected MoveKeyHandler mMoveKeyHandler = new MoveKeyHandler();
    protected AFloatWindow mWindow;
    /**
     * Records whether the window was showing when the view was hidden, so componentShown reopens
     * it only in that case.
     */
    protected boolean mWasVisible;

    ComponentListener mViewComponentListener = new ComponentAdapter() {
        @Override
        public void componentHidden(ComponentEvent e) {
            mWasVisible = mWindow.isVisible();
            mWindow.setVisible(false);
        };

        @Override
        public void componentShown(ComponentEvent e) {
            if (mWasVisible) {
                mWindow.setVisible(true);
            }
        };
    };

    public InteractiveMoveMode() {
        // The focus selection is bound to the database that getDb() returns at construction time.
        mFocusObjs = new Selection(getDb());
    }

    @Override
    public void installMode(DesignView2D _view) {
        super.installMode(_view);
        mView.getCanvas().addKeyListener(mMoveKeyHandler);
    }

    @Override
    public void installedMode() {
        super.installedMode();
        initOptionWindow();
        Rectangle viewBounds = mView.getBounds();
        // Centres the window horizontally under the view's bottom edge in parent coordinates, then
        // converts to screen coordinates. For example, a view at x 100 with width 800 and a
        // 200-wide window gives x = 100 + 400 - 100 = 400. initOptionWindow must run first,
        // because its pack sets the window width used here.
        Point p = new Point(
                viewBounds.x + viewBounds.width / 2 - mWindow.getBounds().width / 2,
                viewBounds.y + viewBounds.height);
        SwingUtilities.convertPointToScreen(p, mView.getParent());
        mWindow.setLocation(p);
        mWindow.setVisible(true);
        mWasVisible = true;
        mView.addComponentListener(mViewComponentListener);
    }

    private void initOptionWindow() {
        mWindow = AFloatWindow.createInstance(UIUtil.getParentWindow(mView), "Move Options", false);
        GridBagManager l = new GridBagManager(mWindow.getContentPane());

        // Two titled groups of check boxes, each wrapping a menu item built by PlaceableItemUI.
        l.push("Common", GridBagManager.FILLX.width(2));
        JCheckBox cb = new MovePlaceableItemMode.MaskCheckBox(PlaceableItemUI.createMenuItemSmartAlign());
        l.add(cb, GridBagManager.LEFT.insets(0));
        l.newline();
        cb = new MovePlaceableItemMode.MaskCheckBox(PlaceableItemUI.createMenuItemRestrictOrthogonalMovement());
        l.add(cb, GridBagManager.LEFT.insets(0));
        l.newline();
        cb = new MovePlaceableItemMode.MaskCheckBox(PlaceableItemUI.createMenuItemAppropriateGrid());
        l.add(cb, GridBagManager.LEFT.insets(0));
        l.newline();
        cb = new MovePlaceableItemMode.MaskCheckBox(PlaceableItemUI.createMenuItemAuxiliaryLine());
        l.add(cb, GridBagManager.LEFT.insets(0));
        l.newline();
        l.addFillX();
        l.addFillY();
        l.pop();
        l.newline();

        l.push("Device/Pin", GridBagManager.FILLALL);
        cb = new MovePlaceableItemMode.MaskCheckBox(PlaceableItemUI.createMenuItemRestrictToParent());
        l.add(cb, GridBagManager.LEFT.insets(0));
        l.newline();
        l.addFillX();
        l.addFillY();
        l.pop();
        l.newline();

        // Packing after revalidate sizes the window to its finished contents before installedMode
        // positions it.
        mWindow.setForcePinned(true);
        mWindow.revalidate();
        mWindow.pack();
    }

    @Override
    public void uninstallMode() {
        // The listeners are removed while mView is still available, before super.uninstallMode;
        // the window is closed last.
        mView.getCanvas().removeKeyListener(mMoveKeyHandler);
        mView.removeComponentListener(mViewComponentListener);
        super.uninstallMode();
        UIUtil.closeWindow(mWindow);
    }

    /**
     * Initiates a search for the first object under 'worldPt' that may be moved.
     *
     * @param worldPt the location in world coordinates
     */
    protected void updateFocusObject(final APoint2D worldPt) {
        final Design design = Design.getDesign(getDb(), false);
        // A new search thread is started on every call, so each mouse move launches one.
        mActiveSearchThread = new Thread(() -> startSearch(design, worldPt), "InteractiveMoveMode-Search");
        mActiveSearchThread.start();
    }

    /** Requests the current movable object search operation to stop. */
    protected void stopSearch() {
        if (mActiveSearchThread == null) {
            return;
        }
        mActiveSearchThread.interrupt();
        mActiveSearchThread = null;
    }

    /**
     * Finds the object under 'worldPt' and shows it in the status bar.
     *
     * @param worldPt the location in world coordinates
     */
    protected void startSearch(Design design, final APoint2D worldPt) {
        // The lookup honours the view's colorizer. A miss clears the status text and leaves
        // mLastFocusObj null.
        final HierInst<DbObject> hierInst = CanvasInfoUtil.getItemAt(design, worldPt, mView.getColorizer());
        mLastFocusObj = hierInst;
        if (mLastFocusObj == null) {
            OrbitIO.getGuiWorkspace().setStatus("");
        } else {
            OrbitIO.getGuiWorkspace().setStatus(String.format("%s (%s)", mLastFocusObj.getPath(), mLastFocusObj.getDbObject()));
        }
    }

    @Override
    public void mouseMoved(DesignView2D.MouseAction e) {
        super.mouseMoved(e);
        APoint2D worldPt = mView.getCanvas().getXForm().getWorldPt(e.getPoint());
        updateFocusObject(worldPt);
    }

    @Override
    public void mouseClicked(DesignView2D.MouseAction e) {
        super.mouseClicked(e);
        if (e.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        // Both branches add the hovered object, but only a plain click moves. Shift-clicks
        // accumulate objects until a plain click or key release moves them all together.
        if (e.isShiftDown()) {
            addFocusObject(mLastFocusObj);
        } else {
            addFocusObject(mLastFocusObj);
            startMove();
        }
    }

    /**
     * Perform a move on all objects under focus.
     */
    protected void startMove() {
        // With nothing collected, the move type is reset and no action is run.
        if (mFocusObjs.getCountTotal() == 0) {
            // Don't have focus object
            mMoveType = null;
            return;
        }

        if (mMoveType == MoveType.DEVICE) {
            // The "Device" or "Pin" label and the description follow mMoveType. Afterwards the
            // selection and type are cleared whatever the action did.
            ActionOnPlaceableItem a = new ActionOnPlaceableItem(mFocusObjs, 0, "Device", ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "false, false", "Move Selected Devices Interactively");
            a.actionPerformed(null);
        } else if (mMoveType == MoveType.PIN) {
            ActionOnPlaceableItem a = new ActionOnPlaceableItem(mFocusObjs, 0, "Pin", ActionOnPlaceableItem.ACTION.MOVE_SEL_INT, true, "false, false", "Move Selected Pins Interactively");
            a.actionPerformed(null);
        }
        // Clear accumulated selections
        mFocusObjs.clear();
        mMoveType = null;
    }

    /**
     * When a key is released, start a move gesture on the focus objects.
     */
    protected class MoveKeyHandler implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
        }

        @Override
        public void keyReleased(KeyEvent e) {
            startMove();
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Adds 'focusObj' iff it is compatible with the existing move type.
     *
     * @param focusObj the object to add
     */
    protected void addFocusObject(HierInst<DbObject> focusObj) {
        if (focusObj == null) {
            return;
        }

        final DevicePath path = focusObj.getPath();

        DbObject dbo = focusObj.getDbObject();
        // Once a kind is chosen, only matching objects are accepted: Devices for DEVICE, and
        // PinInstances or PortTemplates for PIN. Other kinds return below without setting a type.
        if (mMoveType == MoveType.DEVICE && !(dbo instanceof Device)) {
            // Already moving devices, ignore anything else
            return;
        }
        if (mMoveType == MoveType.PIN && !(dbo instanceof PinInstance) && !(dbo instanceof PortTemplate)) {
            // Already moving pins, ignore anything else
            return;
        }

        if (dbo instanceof Device) {
            mMoveType = MoveType.DEVICE;
        } else if (dbo instanceof PinInstance) {
            mMoveType = MoveType.PIN;
        } else if (dbo instanceof PortTemplate) {
            mMoveType = MoveType.PIN;
            PortTemplate port = (PortTemplate) dbo;
            // A hovered port is replaced by the pin instance of its pin on the path's device, so
            // pins enter the selection as PinInstance objects.
            dbo = PinInstance.getPinInstance(path.getDevice(), port.getPinTemplate());
            focusObj = HierInst.create(path, dbo);
        } else {
            return;
        }
        mFocusObjs.add(focusObj);

        // Highlighting is cleared and redrawn for the whole selection, so every collected object
        // stays marked.
        DbObjectHighlighter.clear(mView);
        DbObjectHighlighter.highlight(mView, mFocusObjs);
    }

    @Override
    public String getName() {
        return MODE_KEY;
    }

    @Override
    public Cursor getCursor() {
        return UIUtil.createCursor(OrbitIcons.MOVE_ORTH);
    }
}
