/*
 * Hosts a two-dimensional design canvas inside a layered pane and adds scroll bars, overlays, view
 * modes, key bindings, menus, toolbar actions, a status display and background tasks around it.
 * The canvas's world transform drives the scroll bars, and scroll-bar changes write a new visible
 * world rectangle back into the canvas. Mode actions are stored in the canvas action map, so
 * hotkeys, menus, toolbar buttons and setMode(String) all reach the same lazily created mode
 * objects. Teardown runs one event later in removeNotify and nulls most references, so nearly
 * every other method assumes the canvas is still present.
 */
package com.velvevik.orbit.ui.core;

import com.google.common.collect.HashBiMap;
import com.velvevik.acl.AColor;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.MutableBoolean;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.app.AAppEnv;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.StatusChangeListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.dbui.MovingSet;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.ADialog;
import com.velvevik.acl.ui.ADoubleSlider;
import com.velvevik.acl.ui.ALineBorder;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.clipboard.AImageSelection;
import com.velvevik.flowman.FlowStepRegistry;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.DesignCanvasInfoDisplay;
import com.velvevik.orbit.ui.DeviceListCellRenderer;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.SwapPinsUI;
import com.velvevik.orbit.ui.VisibilityControlUI;
import com.velvevik.orbit.ui.canvas_modes.AbstractViewMode;
import com.velvevik.orbit.ui.canvas_modes.InspectMode;
import com.velvevik.orbit.ui.canvas_modes.InteractiveMoveMode;
import com.velvevik.orbit.ui.canvas_modes.InteractiveSelectMode;
import com.velvevik.orbit.ui.canvas_modes.MakeConnectionMode;
import com.velvevik.orbit.ui.canvas_modes.MovePlaceableItemMode;
import com.velvevik.orbit.ui.canvas_modes.NavigateMode;
import com.velvevik.orbit.ui.canvas_modes.RulerMode;
import com.velvevik.orbit.ui.canvas_modes.ZoomRegionMode;
import com.velvevik.orbit.ui.common.KeyBindingUI;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoundedRangeModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Layered view that implements the application view contract. The canvas sits in layer 10, the
 * scroll bars share that layer, and overlays are stacked above the highest layer in use.
 */
@SuppressWarnings("serial")
public class DesignView2D extends JLayeredPane implements AAppView {

    // Action names.
    static final String ACTION_TOGGLE_SCROLLBARS = "Toggle ScrollBars";
    static final String ACTION_EDIT_VIEWSETTINGS = "View Settings";
    static final String ACTION_CONNECTION_VISION = "Connection Vision";

    public final static String ACTION_CLEAR_SELECTION = "Clear Selection";
    public final static String ACTION_CLEAR_HIGHLIGHT = "Clear Highlight";
    public final static String ACTION_CLEAR_SHOWME = "Clear ShowMe";
    static final String ACTION_BUS_VIEW = "Bus View";
    static final String ACTION_SHOWME_SELECTED_DEVICES = "Show Me Selected Devices";
    static final String ACTION_SHOWME_SELECTED_PORTS = "Show Me Selected Ports";
    public final static String ACTION_SNAPSHOT_TO_CLIPBOARD = "Snapshot To Clipboard";
    public final static String ACTION_SPIT_H = "Split View Horiz";
    public final static String ACTION_SPIT_V = "Split View Vert";
    public final static String ACTION_SHOW_ACTIVE_KEYBINDINGS = "Show Active Key Bindings";

    // Flow step registration.
    protected static boolean sFlowStepsRegistered = false;

    /**
     * Wraps a runnable so that completion can be observed. The done subject emits exactly one null
     * after the wrapped runnable returns or throws, because the emit sits in a finally block.
     */
    public static class BgProc implements Runnable {
        String mDesc;
        Runnable mRunnable;
        public static BgProc create(String desc, Runnable t) {
            return new BgProc(desc, t);
        }
        Thread mThread = null;

        protected BgProc(String desc, Runnable r) {
            mDesc = desc;
            mRunnable = r;
        }

        /**
         * A PublishSubject does not replay past events, so observers must subscribe before the
         * thread starts or they will miss the done signal.
         */
        protected PublishSubject<Void> mDoneSubject = PublishSubject.create();
        public Observable<Void> observeDone() {
            return mDoneSubject;
        }

        /**
         * Any exception from the wrapped runnable still propagates to the thread after subscribers
         * have been notified.
         */
        @Override
        public void run() {
            try {
                mRunnable.run();
            }
            finally {
                mDoneSubject.onNext(null);
            }
        }
    }

    // The canvas.
    protected DesignCanvas2D mCanvas;

    // View menus and related.
    protected List<JMenuItem> mViewMenu;
    /**
     * Entries may be null; a null entry marks a separator between groups of toolbar buttons.
     */
    protected List<Action> mToolBarActions;
    
    /**
     * The two scroll bars are created and removed together, so one being null implies the other is
     * null; doLayout and processXFormChange rely on this.
     */
    protected ScrollBar mSBHorizontal;
    protected ScrollBar mSBVertical;
    
    /**
     * Counts successful addOverlay calls minus removals of components that were found; other
     * children of the pane are not counted.
     */
    protected int mOverlayCount = 0;
    
    /**
     * Mode menu items shown by the status-bar mode popup, kept separate from the View menu items
     * for the same actions.
     */
    protected List<JMenuItem> mModeList = new LinkedList<>();

    // The View status display.
    protected View2DStatus mView2DStatus = new View2DStatus();

    // Show me the way:
    protected ShowMeTheWay mShowMeTheWay = null;
    
    // Move placeable etc...
    public static final String MOVE_PINS = "Pin";
    public static final String MOVE_DEVICES = "Device";
    
    /**
     * Cleared while the code itself pushes transform values into the scroll bars, so the resulting
     * model change events are not treated as user scrolling.
     */
    protected boolean mMonitorScrollBars = true;
    /**
     * Fixed integer span that every scroll bar maps the world extent onto, whatever the world size
     * is.
     */
    protected final int SCROLLRANGE = 1000000;
    
    /**
     * Keeps the scroll bars in step with the canvas transform. It is installed only while the
     * scroll bars are visible.
     */
    protected DesignCanvas2D.TransformListener mWorldListener = new DesignCanvas2D.TransformListener() {
        @Override
        public void transformPreChange(DesignCanvas2D.XForm newXForm) {
        }
        
        @Override
        public void transformChanged(DesignCanvas2D.XForm newXForm) {
        	// setValues fires the change listeners synchronously, so the flag must be off during
        	// processXFormChange; it is turned back on with invokeLater so that events queued by
        	// this update are ignored as well.
        	mMonitorScrollBars = false;
        	processXFormChange(newXForm);
        	EventQueue.invokeLater(()->mMonitorScrollBars = true);
        }
        
        // Converts the canvas world bounds and the currently visible world rectangle into
        // scroll-bar positions, one axis per bar.
        public void processXFormChange(DesignCanvas2D.XForm newXForm) {
            assert mCanvas != null;
            // If the bars have been removed, the listener unregisters itself from the canvas
            // instead of failing.
            if (mSBHorizontal == null || mSBVertical == null) {
                mCanvas.removeTransformListener(this);
                return;
            }
            
            // An invalid world or screen transform leaves the bars unchanged.
            if (!newXForm.isWorldValid() || !newXForm.isScreenValid())
                return;
            
            ARect world = mCanvas.getWorldBounds();
            ARect view = newXForm.getWorldRect(mCanvas.getPaintBounds());
            
            // With no world or a zero-width view, the model becomes value -1, extent 2, min -1,
            // max 1. The knob therefore fills the whole track and there is nothing to scroll.
            if (world == null || view == null || world.width() == 0 || view.width() == 0) {
            	mSBHorizontal.setValues(-1, 2, -1, 1);
            	mSBVertical.setValues(-1, 2, -1, 1);
            	return;
            }
            
            // The vertical bar is fed bottom-to-top, so its minimum is the world bottom;
            // updateScrollBar flips that axis because scroll-bar values grow downward.
            mSBHorizontal.updateScrollBar(world.left(), world.right(), view.left(), view.right());
            mSBVertical.updateScrollBar(world.bottom(), world.top(), view.bottom(), view.top());
      }
    };

    /**
     * Turns a user move of the horizontal knob into a pan. The scroll-bar offset is converted to
     * world units and the visible world rectangle is shifted by that amount, keeping its width.
     */
    protected ChangeListener mHScroll = e -> {
    	if (!mMonitorScrollBars) {
    		return;
    	}
    	
    	ScrollBar sb = mSBHorizontal;
    	BoundedRangeModel m = sb.getModel();
    	if (!mCanvas.isValid()) {
    		return;
    	}
    	
    	// sb.mVal is the value written by the last updateScrollBar, so a value equal to it means
    	// the change came from that call rather than from the user.
    	int newVal = m.getValue();
    	if (newVal == sb.mVal) {
    		return; // no change
    	}
    	   	
    	// mViewMin is where mVal is mapped to.
    	DesignCanvas2D.XForm x = mCanvas.getXForm();
    	ARect visWorld = x.getWorldRect(mCanvas.getPaintBounds());
    	
    	// mScale is scroll-bar units per world unit. With a world of 0..3000 and a view of
    	// 1000..2000, mScale is about 333.667, so moving the knob by 33367 gives a delta of about
    	// 100 world units.
    	double delta = (newVal - sb.mVal) / sb.mScale;
    	// mViewMin is the visible left edge recorded when mVal was set, so adding the delta gives
    	// the new left edge; the result is truncated to a whole world unit.
    	long vStart = (long) (sb.mViewMin + delta);
    	
    	ARect newVisibleWorld = new ARect(visWorld);
    	newVisibleWorld.setLeft(vStart);
    	newVisibleWorld.setRight(vStart + visWorld.width());
    	
    	// The new rectangle is applied straight to the screen transform, and refreshNow repaints
    	// before the handler returns.
    	mCanvas.mScreenTransform.setWorld(newVisibleWorld);
    	
    	mCanvas.refreshNow();
    };
    
    /**
     * Vertical counterpart of mHScroll. Here the scroll-bar value grows downward while world y
     * grows upward, so the delta is subtracted.
     */
    protected ChangeListener mVScroll = e -> {
    	if (!mMonitorScrollBars) {
    		return;
    	}
    	
    	ScrollBar sb = mSBVertical;
    	BoundedRangeModel m = sb.getModel();
    	if (!mCanvas.isValid()) {
    		return;
    	}
    	
    	int newVal = m.getValue();
    	if (newVal == sb.mVal) {
    		return; // no change
    	}
    	   	
       	// mViewMin is where mVal is mapped to.
    	DesignCanvas2D.XForm x = mCanvas.getXForm();
    	ARect visWorld = x.getWorldRect(mCanvas.getPaintBounds());
    	
    	double delta = (newVal - sb.mVal) / sb.mScale;
    	// Example: the knob moves down by an amount equal to 100 world units, so the visible
    	// bottom edge drops from mViewMin to mViewMin - 100 and the top edge follows at the same
    	// height.
    	long vStart = (long) (sb.mViewMin - delta);
    	
    	ARect newVisibleWorld = new ARect(visWorld);
    	newVisibleWorld.setBottom(vStart);
    	newVisibleWorld.setTop(vStart + visWorld.height());
    	
    	mCanvas.mScreenTransform.setWorld(newVisibleWorld);
    	
    	mCanvas.refreshNow();
    };

    /**
     * Toggles scroll-bar visibility. The selected state is not stored; it is computed from the
     * live scroll bars each time.
     */
    protected AbstractAction mToggleScrollBarsAction = new AbstractAction(ACTION_TOGGLE_SCROLLBARS) {
        {
            putValue("ButtonText", "Toggle Scroll Bars");
            putValue("IsSelected", false);
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            setScrollBarsVisible(!getScrollBarsVisible());
        }
        
        // Overriding getValue keeps menus and buttons that read "IsSelected" in line with the
        // actual bar state, including changes made through restoreSettings.
        @Override
        public Object getValue(String key) {
            if (key.equals("IsSelected")) {
                return getScrollBarsVisible();
            }
            return super.getValue(key);
        }
    };

    protected AbstractAction mViewSettingsAction = new AbstractAction(ACTION_EDIT_VIEWSETTINGS, OrbitIcons.VIEW_SETTING) {
        {
            putValue("ButtonText", "View Settings...");
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            VisibilityControlUI.showFor(DesignView2D.this);
        }
    };

    /**
     * Clear Selection and Clear Highlight are named inner classes so that other code can create
     * the same actions.
     */
    protected AbstractAction mClearSelection = new ActionClearSelection();

    protected AbstractAction mClearHighlight = new ActionClearHighlight();

    protected AbstractAction mClearShowMe = new AbstractAction(ACTION_CLEAR_SHOWME, OrbitIcons.SHOWME_CLEAR) {
        {
            putValue("ButtonText", "Clear Show Me");
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            ShowMeTheWay.clear();
        }
    };

    private final AbstractAction mActionShowActiveKeyBindings = new ActionShowActiveKeyBindings(); 

    protected AbstractAction mShowMeSP = new AbstractAction(ACTION_SHOWME_SELECTED_PORTS) {
        {
            putValue("ButtonText", "Show Me Selected Pins");
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            ShowMeTheWay.addSelectedPins();
        }
    };

    /**
     * Copies the current canvas image to the system clipboard as an image selection; the visible
     * NAME is shortened to "SnapShot" for the toolbar.
     */
    protected AbstractAction mSnapshotToClipboard = new AbstractAction(ACTION_SNAPSHOT_TO_CLIPBOARD, OrbitIcons.SNAP_TO_CLIPBOARD) {
        {
            putValue(Action.NAME, "SnapShot");
            putValue("ButtonText", "Snapshot to Clipboard");
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // The image comes from the canvas as it currently is, so it includes whatever
            // highlighting and overlays the canvas draws.
            Image img = mCanvas.getImage();
            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
            cb.setContents(new AImageSelection(img), null);
            ALog.logInfo("Snapshot of design view saved to system clipboard.");
        }
    };

    //
    // Mode management
    //

    // The current mode.
    protected ViewMode mViewMode = null;
    /**
     * The mode that was active before the most recent switch to a different mode. Reinstalling the
     * same mode does not change it.
     */
    protected ViewMode mViewModePrior = null;
    /**
     * Static, so calling setQuiet affects mode-change logging in every view instance, not just
     * this one.
     */
    protected static boolean mQuiet = false;
    // Listeners are notified in insertion order.
    protected LinkedHashSet<ViewModeListener> mModeListeners = new LinkedHashSet<>();

    /**
     * Unhighlight alpha saved when a highlight starts, restored when it is cleared.
     */
    protected Float mOldHighlightFactor = null;

    //
    // Highlight slider
    //

    protected static final Icon ICONHI = OrbitIcons.BRIGHTNESS;
    protected static final Icon ICONLO = OrbitIcons.BRIGHTNESS_LOW;
    /**
     * Created in the constructor and set to null when the view is torn down; highlight and
     * setHighlightFactor go through it.
     */
    protected HighlightSlider mAlphaSlider;

    //
    // Being moved
    //

    protected MovingSet mBeingMoved = null;

    //
    // Background worker indicator.
    //

    protected AbstractButton mBgIndicator = null;
    /**
     * Maps each running background proc to its thread. The map is wrapped as synchronized because
     * the done callback removes entries from the worker thread while the event thread reads them.
     */
    protected Map<BgProc, Thread> mBgProcs = Collections.synchronizedMap(HashBiMap.<BgProc, Thread>create());

    /**
     * Creates the view with a canvas on the given database.
     * Essentially a created object should be fully usable as soon
     * as the ctor completes.
     */
    public DesignView2D(Db db) {
        // The order of steps matters. The canvas must exist before initActions registers actions
        // in its action map, and before HighlightSlider reads its alpha and threshold in the
        // slider constructor.
        super();
        
        mViewMenu = new ArrayList<>();
        mToolBarActions = new ArrayList<>();
		
        mCanvas = new DesignCanvas2D(db);
        // Layer 10 is the base layer for the canvas; overlays are placed above the highest layer
        // and the scroll bars join this same layer.
        add(mCanvas, 10);

        // Builds menus, toolbar actions and key bindings, and on the first view ever created also
        // registers the flow steps.
        initActions();

        setFocusable(false); // redelegated to canvas

        mAlphaSlider = new HighlightSlider();
        // We can restore settings immediately.
        try {
            // restoreSettings can show the scroll bars, which adds the transform listener and
            // writes settings back; a failure here only logs a warning and leaves the defaults in
            // place.
            restoreSettings();
        }
        catch (Exception e) {
            ALog.logWarn(e, "Cannot restore canvas settings");
            // Continue with default settings...
        }

        mShowMeTheWay = new ShowMeTheWay(this);
    }

    /**
     * Sets and installs the active mode from an user setting named 'DefaultViewMode'
     * If the user setting isn't defined, InspectMode is used instead.
     */
    public void setDefaultViewMode() {

        // Reads the preference "DefaultViewMode", whose default is "InspectMode". For
        // "InteractiveSelectMode" it also reads a saved criteria id.
        Settings userPrefs = Settings.getSettings("UserPreferences");
        String vm = (String) userPrefs.getSetting("DefaultViewMode", "InspectMode");

        // Only the interactive select mode can carry saved criteria; any other name is passed
        // straight to setMode(String), which does nothing if no action has that key.
        if (vm != null && vm.equals("InteractiveSelectMode")) {
            String selCriteriaId = (String) userPrefs.getSetting("DefaultViewModeSelCriteria", "");
            if (selCriteriaId != null && !selCriteriaId.isEmpty()) {
                Optional<SelectionCriteria> osc = SelectionCriteria.getSelectionCriteria(selCriteriaId);
                if (osc.isPresent()) {
                    SelectionCriteria sc = osc.get();

                    // A favorite action exists only for criteria listed as favorites, under a key
                    // such as "InteractiveSelectMode/42". Running it installs the select mode with
                    // those criteria.
                    Action a = this.getActions().get(getFavoriteInteractiveSelectionModeActionKey(sc));
                    if (a != null) {
                        a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
                        return;
                    }
                    else {

                        // Criteria that are no longer a favorite fall back to the plain select
                        // mode, with the criteria applied by hand after it is installed.
                        this.setMode(vm);
                        ViewMode m = this.getCurMode();
                        if (m instanceof InteractiveSelectMode) {
                            // Apply the saved criteria.
                            InteractiveSelectMode ism = (InteractiveSelectMode) m;
                            ism.setCriteria(sc);
                        }
                        return;
                    }
                }
            }
        }

        this.setMode(vm);
    }

    //
    // Component life cycle
    //

    @Override
    public void addNotify() {
        // The deferred setup runs only while no mode is installed. A view that is reparented keeps
        // its mode, so it does not reinstall one or subscribe its status display twice.
        super.addNotify();

        // Control for idempotency
        if (mViewMode == null) {
            // Init stuff that needs to be done after the view is visible.
            EventQueue.invokeLater(() -> {

                // The view may have been torn down, or its database closed, by the time the
                // deferred task runs.
                if (mCanvas == null || mCanvas.getDb().closed()) {
                    return;
                }

                // Install the default mode
                setDefaultViewMode();

                // our status component
                mView2DStatus.addNotify();
            });
        }
    }

    @Override
    public void removeNotify() {
        // Teardown is deferred by one event. If the view is only being moved to another parent,
        // getParent is no longer null when the task runs, and nothing is torn down.
        super.removeNotify();

        // We might be just reparenting... if so, delay a bit
        EventQueue.invokeLater(() -> {

            if (getParent() != null) {
                return;
            }
            // Setting the mode to null uninstalls the current mode and notifies listeners. It must
            // run before mModeListeners is set to null below, because both fire methods iterate
            // that set.
            setMode((ViewMode) null);

            // our status component
            if (mView2DStatus != null) {
                mView2DStatus.removeNotify();
                mView2DStatus = null;
            }

            // Free major references.
            if (mCanvas != null) {
                // The status display removes its mouse listeners from the canvas, so it is taken
                // down before the canvas reference is cleared.
                mCanvas.removeTransformListener(mWorldListener);
                mCanvas.deinitialize();
                mCanvas = null;
            }

            mAlphaSlider = null;
            mBeingMoved = null;

            // Once these fields are null, most public methods on this view would fail, so the view
            // cannot be added to a parent again after teardown.
            mClearSelection = null;
            mClearShowMe = null;
            mHScroll = null;
            mModeListeners = null;
            mSBHorizontal = null;
            mSBVertical = null;

            mShowMeTheWay = null;
            mShowMeSP = null;

            mSnapshotToClipboard = null;
            mToggleScrollBarsAction = null;
            mViewMode = null;
            mViewModePrior = null;
            mViewSettingsAction = null;
            mVScroll = null;
            mWorldListener = null;

            // Disassemble the view.
            removeAll();

        });

    }

    @Override
    public void doLayout() {
        // Positions children by hand: the canvas, the scroll bars along its right and bottom
        // edges, and every other child stretched over the canvas area.
        super.doLayout();

        // The bounds minus insets are converted from the parent's coordinates into this pane's own
        // coordinates.
        Rectangle r = UIUtil.getBoundsMinusInsets(this);
        r = SwingUtilities.convertRectangle(getParent(), r, this);

        Rectangle canvasBounds = new Rectangle(r);
        
        // When the bars are shown, the canvas gives up the bars' preferred thickness on the bottom
        // and right; both bars are known to exist here because they are created together.
        if (mSBHorizontal != null) {
			//new canvas bounds < r so that scroll bars can show;
			canvasBounds.height -= mSBHorizontal.getPreferredSize().height;
			canvasBounds.width -= mSBVertical.getPreferredSize().width;
		}
        
        mCanvas.setBounds(canvasBounds);
        
		for (Component c : getComponents()) {
			if (c == mSBHorizontal) {
				int x = canvasBounds.x;
				int width = canvasBounds.width;
				int y = canvasBounds.y + canvasBounds.height;
				// The horizontal bar's height is whatever remains below the canvas, which equals
				// its preferred height; the vertical bar takes the remaining width in the same
				// way.
				int height = r.height - canvasBounds.height;
				c.setBounds(x, y, width, height);
			} else if (c == mSBVertical) {
				int x = canvasBounds.x + canvasBounds.width;
				int width = r.width - canvasBounds.width;
				int y = canvasBounds.y;
				int height = canvasBounds.height;
				c.setBounds(x, y, width, height);
			} else if (c != mCanvas) {
				// Overlays and any other children share the canvas rectangle exactly, so overlay
				// drawing lines up with canvas pixels.
				c.setBounds(canvasBounds);
			}
		}
    }

    /**
     * Add an overlay component which is not to be show as main user
     * component. The canvas is in the 10 layer.<br>
     *
     */
    public void addOverlay(JComponent c) {

        // Each overlay goes one layer above the current highest layer, so the most recent overlay
        // is on top.
        assert c != null;
        add(c);
        setLayer(c, highestLayer() + 1);
        this.validate();

        ++mOverlayCount;
    }
    
    public void removeOverlay(JComponent c) {
        // A component that is not a child of this pane is ignored, and the overlay count is left
        // as it is.
        int i = getIndexOf(c);
        if (i < 0) {
            return;
        }
        remove(i);
        --mOverlayCount;
    }

    public int getOverlayCount() {
        return mOverlayCount;
    }

    public void dumpComponents() {
        
        for (Component c : getComponents()) {
            ALog.logInfo("Layer %d Component %s", getLayer(c), c.toString());
        }
    }

    //
    // AAppView Impl
    //

    @Override
    public String getTitle() {

        // The title is the design's user name, or empty if there is no design, with a leading "*"
        // while the database has unsaved changes.
        Design design = Design.getDesign(getDb(), false);
        String title = design == null ? "" : design.getUserName();

        Db db = getDb();
        if (db != null) {
            if (db.getDirty()) {
                title = "*" + title;
            }
        }

        return title;
    }

    @Override
    public String getDescription() {

        // Returns the absolute path of the database file, or null for a database that has never
        // been saved to a file.
        File f = getDb().getFile();

        if (f != null) {
            return f.getAbsolutePath();
        }

        return null;
    }

    @Override
    public JComponent getComponent() {

        // This canvas manages the view.
        return this;
    }

    public DesignCanvas2D getCanvas() {

        return mCanvas;
    }

    @Override
    public Db getDb() {

        // Returns null once the view has been torn down, because the canvas reference is cleared
        // then.
        return (mCanvas == null) ? null : mCanvas.getDb();
    }

    @Override
    public ViewStatus registerStatusListener(StatusChangeListener l, boolean register) {

        // The listener and register flag are ignored; every caller gets the single status object.
        // After teardown this is null.
        return mView2DStatus;
    }

    @Override
    public ActionMap getActions() {

        // Actions live in the canvas's action map, so key bindings apply when the canvas has focus
        // and the view itself is not focusable.
        return mCanvas.getActionMap();
    }

    @Override
    public List<JMenuItem> getViewMenu() {

        return mViewMenu;
    }

    @Override
    public Unit getUnit() {

        // Without a design, the default distance unit is used.
        Design d = Design.getDesign(getDb(), false);

        if (d == null) {
            return Design.getDefaultUnitDist();
        }

        return d.getUnit();
    }

    public void setLayerDisplay(Layer layer, boolean display) {

        // The layer must belong to the database shown by the canvas; layer visibility is stored in
        // the canvas colorizer.
        assert mCanvas.getDb() == layer.getDb();

        ViewColorizer col = mCanvas.getColorizer();
        col.setDisplay(layer, display);
    }

    public boolean getLayerDisplay(Layer layer) {

        assert mCanvas.getDb() == layer.getDb();

        ViewColorizer col = mCanvas.getColorizer();
        return col.getDisplay(layer);
    }

    @Override
    public String toString() {

        return String.format("DesignView2D '%s'", getTitle());
    }

    //
    // XForm Listener stuff
    //

    protected void setScrollBarsVisible(boolean b) {
    	
    	// Calls that ask for the current state do nothing, so settings are saved only when
    	// visibility really changes.
    	if (b == getScrollBarsVisible()) {
    		return;
    	}
    	
    	// New bars get the scroll handlers on their models and join the canvas layer, so doLayout
    	// can place them next to the canvas.
    	if (b) {
    		mSBHorizontal = new ScrollBar(Adjustable.HORIZONTAL);
    		mSBHorizontal.getModel().addChangeListener(mHScroll);
    		mSBVertical = new ScrollBar(Adjustable.VERTICAL);
    		mSBVertical.getModel().addChangeListener(mVScroll);
    		
    		add(mSBHorizontal, getLayer(mCanvas));
    		add(mSBVertical, getLayer(mCanvas));
    		
    		// The transform callback runs once by hand so that the new bars show the current view
    		// before any transform change occurs.
    		mWorldListener.transformChanged(mCanvas.getXForm());
    		
    		mCanvas.addTransformListener(mWorldListener);
    	} else {
    		// The transform listener is removed before the bars are cleared; otherwise a pending
    		// transform change would find null bars.
    		mCanvas.removeTransformListener(mWorldListener);
    		if (mSBHorizontal != null) {
    		    remove(mSBHorizontal);
    		    mSBHorizontal = null;
    		}
    		if (mSBVertical != null) {
    		    remove(mSBVertical);
    		    mSBVertical = null;
    		}
    	}
    	
    	// Reflow.
    	validate();

    	// Every visibility change is saved to the "GUI" settings, including the change made from
    	// restoreSettings during construction.
    	saveSettings();
    }

    protected boolean getScrollBarsVisible() {
		// Visibility is read from the horizontal bar alone, relying on both bars being created and
		// removed together.
		return mSBHorizontal != null;
    }

    /**
     * Split direction with a display label; toString combines the label with the constant name,
     * for example the label followed by "[H]".
     */
    public enum SplitDir {
        H("Horizontal"),
        V("Veritcal");

        String mDesc;

        SplitDir(String desc) {
            mDesc = desc;
        }

        public String getDesc() {
            return mDesc;
        }

        @Override
        public String toString() {
            return String.format("%s [%s]", mDesc, super.toString());
        }
    }

    /**
     * Mode action that lazily creates one mode instance from its factory and reuses it for every
     * later activation.
     */
    public class ViewModeAction extends AbstractAction {

        protected Supplier<ViewMode> mModeFactory;

        private ViewMode mMode;

        public ViewModeAction(Supplier<ViewMode> modeFactory, String name, String text, Icon icon) {

            super(name, icon);
            mModeFactory = modeFactory;
            putValue("ButtonText", text);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Activating an action whose mode is already current does nothing, so the mode is not
            // uninstalled and reinstalled.
            if (DesignView2D.this.getCurMode() != getMode()) {
                DesignView2D.this.setMode(getMode());
            }
        }

        public ViewMode getMode() {

            // The factory is called at most once per action, so a mode object's state carries over
            // between activations.
            if (mMode == null) {
                mMode = mModeFactory.get();
            }

            return mMode;
        }

        public boolean isCurrentMode(ViewMode mode) {
            // The identity check uses the cached mode and never triggers creation; it is false
            // before the first getMode call.
            return mode != null && mMode == mode;
        }
    }

    /**
     * Favorite criteria get their own select-mode action and instance, keyed by
     * getFavoriteInteractiveSelectionModeActionKey.
     */
    protected class FavoriteSelectionCriteriaAction extends ViewModeAction {

        protected SelectionCriteria mCriteria;

        public FavoriteSelectionCriteriaAction(SelectionCriteria sc) {
            super(InteractiveSelectMode::new,
                    getFavoriteInteractiveSelectionModeActionKey(sc),
                    "Interactive Select: " + sc.getName(),
                    sc.getIconSmall());
            mCriteria = sc;
        }

        @Override
        public ViewMode getMode() {
            // The criteria are applied again on every getMode, so the mode has this favorite's
            // criteria even if they were changed while it was active.
            ViewMode mode = super.getMode();
            ((InteractiveSelectMode) mode).setCriteria(mCriteria);
            return mode;
        }
    }

    /**
     * More for debug, really.
     */
    public static class MouseAction extends MouseEvent {

        /**
         * This field is not read by getButton; the alt remapping below always applies.
         */
        protected boolean mAltB1IsB2 = true;

        public MouseAction(MouseEvent e) {
            super(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(),
                    e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger(),
                    e.getButton());
        }

        @Override
        public int getButton() {
            int b = super.getButton();
            // Alt with button 1 is reported as button 2, so a single-button mouse can reach
            // middle-button behavior.
            if (b == MouseEvent.BUTTON1 && isAltDown()) {
                b = MouseEvent.BUTTON2;
            }
            return b;
        }

        public boolean isOutside() {
            Component c = super.getComponent();
            if (c == null) {
                return false;
            }
            // The event point, in the component's coordinates, is tested against the component's
            // bounds rectangle; a null source component counts as inside.
            return !c.getBounds().contains(this.getPoint());
        }
    }

    /**
     * Two-thumb slider in the toolbar. The first value is the alpha for objects that are not
     * highlighted, and the second is the threshold for using selection colors, each as a
     * percentage from 0 to 100.
     */
    public class HighlightSlider extends JPanel {

        protected final GridBagManager mLayout;
        protected JLabel mLblLow;
        protected ADoubleSlider mSlider;
        protected JLabel mLblHigh;
        protected Listener mListener = new Listener();
        /**
         * Set when a slider change flips the colorizer's selection-color state, and kept until the
         * user releases the slider, so a single full refresh happens at the end of the drag.
         */
        protected boolean mPendingRefresh = false;

        public HighlightSlider() {
            setBackground(AColor.CLEAR);
            setOpaque(false);

            mLayout = GridBagManager.layout(this);

            mLblLow = new JLabel(ICONLO);
            mSlider = new ADoubleSlider(0, 100);
            mSlider.setOpaque(false);
            
            // Init to actual values.
            mSlider.setSecondValue((int) (DesignView2D.this.getCanvas().getUseSelectionColorsThreshold() * 100));
            // Initial positions are taken from the canvas. For example, an alpha of 0.35 shows as
            // 35.
            mSlider.setValue((int) (DesignView2D.this.getCanvas().getUnhighlightAlpha() * 100));
            
            // Every change pushes both values to the canvas at once. A full canvas refresh happens
            // only if the selection-color flag changed during the gesture.
            mSlider.addChangeListener(e -> {

                ViewColorizer colorizer = getColorizer();
                if (colorizer == null) {
                    return;
                }

                // The flag is read before the new threshold is applied, so the comparison below
                // shows whether this change crossed the threshold.
                boolean usc = colorizer.getUseSelectionColors();
                
                // Percent is turned into a fraction, for example 10 becomes 0.1f.
                float v = ((float) mSlider.getValue()) / 100.0f;
                getCanvas().setUnhighlightAlpha(v);
                
                float v2 = ((float) mSlider.getSecondValue()) / 100.0f;
                getCanvas().setUseSelectionColorThreshold(v2);
                
                if (usc != colorizer.getUseSelectionColors()) {
                    mPendingRefresh = true;
                }
                
                // Don't update until the user is done.
                if (!mSlider.getValueIsAdjusting()) {
                    // While a thumb is being dragged, the refresh waits; the final event with
                    // adjusting false performs it.
                    if (mPendingRefresh) {
                        mPendingRefresh = false;
                        getCanvas().refresh();
                    }
                }
            });

            mLblHigh = new JLabel(ICONHI);

            // The slider starts horizontal and switches to the enclosing toolbar's orientation
            // when its hierarchy changes.
            setOrientation(SwingConstants.HORIZONTAL);
            UIUtil.setToolTips(this, "<html>Highlighted object contrast<br>(Right-click-drag or alt-drag to set selection color threshold)</html>");
        }

        public void setPos(float p) {
            mSlider.setValue((int) (p * 100));
        }

        protected void updateOrientation() {

            // Match the orientation of the enclosing toolbar.
            JToolBar tb = (JToolBar) UIUtil.getAncestorOfType(this, JToolBar.class);

            // Outside a toolbar, or when the orientation already matches, nothing changes, so
            // repeated hierarchy events cost little.
            if (tb == null) {
                return;
            }

            int tbOrient = tb.getOrientation();

            if (tbOrient == getCurrentOrientation()) {
                return;
            }

            // Set orient and validate
            setOrientation(tbOrient);
            tb.validate();
        }

        protected void setOrientation(int orient) {

            // The panel is rebuilt from scratch. Horizontal puts the low icon, the slider and the
            // high icon on one row; vertical stacks the high icon on top and the low icon at the
            // bottom.
            removeAll();

            GridBagConstraints constraint = (orient == SwingConstants.HORIZONTAL) ? GridBagManager.LEFT.noInsets() : GridBagManager.CENTER.noInsets();
            if (orient != SwingConstants.HORIZONTAL) {
                mLayout.newline();
                mLayout.add(mLblHigh, constraint);
                mLayout.newline();
            }
            else {
                mLayout.add(mLblLow, constraint);
            }

            mSlider.setOrientation(orient);

            // The slider is 72 by 24 pixels when horizontal and 24 by 72 when vertical.
            Dimension sliderSize = (orient == SwingConstants.HORIZONTAL) ? new Dimension(72, 24) : new Dimension(24, 72);
            mSlider.setPreferredSize(sliderSize);
            mSlider.setMinimumSize(sliderSize);
            mLayout.add(mSlider, constraint);
            if (orient != SwingConstants.HORIZONTAL) {
                mLayout.newline();
                mLayout.add(mLblLow, constraint);
            }
            else {
                mLayout.add(mLblHigh, constraint);
            }

            // The maximum size is pinned to the preferred size so that a box-laid-out toolbar does
            // not stretch the panel.
            Dimension pnlSize = this.getPreferredSize();
            setSize(pnlSize);
            setMaximumSize(pnlSize);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setAlignmentY(Component.CENTER_ALIGNMENT);
        }

        protected int getCurrentOrientation() {
            return mSlider.getOrientation();
        }

        //
        // jComponent impl
        //

        @Override
        public void addNotify() {
            super.addNotify();
            // The hierarchy listener is attached only while the panel is displayed, and removed in
            // removeNotify before the superclass call.
            addHierarchyListener(mListener);
        }

        @Override
        public void removeNotify() {
            this.removeHierarchyListener(mListener);
            super.removeNotify();
        }

        /**
         * Both hierarchy changes and ancestor resizes can follow a toolbar being docked in a new
         * orientation, so both recheck the orientation.
         */
        protected class Listener implements HierarchyListener, HierarchyBoundsListener {

            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                updateOrientation();
            }

            @Override
            public void ancestorMoved(HierarchyEvent e) {
                // Ignore; let ancestorResized deal with it
            }

            @Override
            public void ancestorResized(HierarchyEvent e) {
                updateOrientation();
            }
        }
    }

    /**
     * Clears the current selection through a script command inside an undoable database
     * transaction.
     */
    public class ActionClearSelection extends AbstractAction {

        public ActionClearSelection() {
            super(ACTION_CLEAR_SELECTION, OrbitIcons.SELECT_CLEAR);
            putValue("ButtonText", "Clear Selection");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Db db = OrbitIO.getCurDb();
            // The transaction targets the current application database, not necessarily this
            // view's database; it closes before the canvas refresh.
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Clear Selection")) {
                Cp.exec("OrbitIO.getCurDesign().getCurSelection().clear()");
            }
            mCanvas.refresh();
        }
    }

    /**
     * Clears highlighting by passing null to highlight, which also restores the saved alpha.
     */
    private class ActionClearHighlight extends AbstractAction {

        public ActionClearHighlight() {
            // The icon comes from a look-and-feel key and may be null; initActions leaves the
            // action off the toolbar in that case.
            super(ACTION_CLEAR_HIGHLIGHT, UIManager.getIcon("CDNS.dehighlightAllIcon"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            highlight(null);
        }
    }

    /**
     * Static and stateless, so instances can be created freely; the accelerator comes from the
     * hotkey table under the action's own name.
     */
    public static class ActionShowActiveKeyBindings extends AbstractAction {
        public ActionShowActiveKeyBindings() {
            super(ACTION_SHOW_ACTIVE_KEYBINDINGS);
            putValue("ButtonText", "Show Active Key Bindings...");
            putValue(ACCELERATOR_KEY, OrbitHotkey.getKeyStroke(ACTION_SHOW_ACTIVE_KEYBINDINGS));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            KeyBindingUI.showUI();
        }
    }

    /**
     * Both connection actions run a script inside a named transaction on the current database, so
     * each can be undone as one step.
     */
    public static class ActionShowConnection extends AbstractAction {

        public ActionShowConnection() {
            super("Show Connections", OrbitIcons.SHOW_RATS);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Db db = OrbitIO.getCurDb();
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Show Connection")) {
                Cp.exec("UserCommands.createConnections();");
            }
        }
    }

    public static class ActionHideConnection extends AbstractAction {

        public ActionHideConnection() {
            super("Hide Connections", OrbitIcons.BLANK_RATS);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Db db = OrbitIO.getCurDb();
            try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Hide Connection")) {
                Cp.exec("UserCommands.removeConnections();");
            }
        }
    }

    /**
     * Ruler mode action whose button also carries a popup menu of ruler commands under the
     * "ButtonPopupMenu" key.
     */
    private class ActionRuler extends ViewModeAction {
        public ActionRuler() {
            super(RulerMode::new, "RulerMode", "Ruler Mode", OrbitIcons.RULER);
            JPopupMenu menu = new JPopupMenu();
            menu.add(new RulerMode.ActionClearRulers());
            menu.add(new RulerMode.ActionRemoveLastRuler());
            menu.add(new RulerMode.ActionChangeColor());
            menu.add(new RulerMode.ActionChangeOrthoColor());
            if (OrbitIO.getGuiWorkspace() != null) {
                OrbitIO.getGuiWorkspace().beautify(menu);
            }
            // The popup is passed to whatever builds the button through this non-standard action
            // value.
            putValue("ButtonPopupMenu", menu);
        }
    }

    /**
     * One toolbar button that creates connections when none exist and removes them otherwise.
     */
    public static class ActionToggleConnectionDisplay extends AbstractAction {

        private boolean mDisplay;
        private JPopupMenu mMenu;

        public ActionToggleConnectionDisplay() {
            super("Display Connection");
            updateIcon();
            mMenu = new JPopupMenu();
            mMenu.add(new ActionShowConnection());
            mMenu.add(new ActionHideConnection());
            putValue("ButtonPopupMenu", mMenu);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // If the button's popup menu is open, a click only closes it.
            if (mMenu.isVisible()) {
                mMenu.setVisible(false);
                return;
            }

            Db db = OrbitIO.getCurDb();

            // mDisplay was computed by the previous updateIcon, so the action does what the icon
            // showed.
            if (mDisplay) {
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Create Connections")) {
                    Cp.exec("UserCommands.createConnections();");
                }
            }
            else {
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(db, "Remove Connections")) {
                    Cp.exec("UserCommands.removeConnections();");
                }
            }

            updateIcon();
        }

        private void updateIcon() {

            Db db = OrbitIO.getCurDb();
            // With no database, or with zero Connection instances, the next click creates
            // connections and the show icon is used; otherwise the next click removes them.
            mDisplay = (db == null) || (db.getDbClass(Connection.class).getInstanceCount() == 0);
            if (mDisplay) {
                putValue(SMALL_ICON, OrbitIcons.SHOW_RATS);
            }
            else {
                putValue(SMALL_ICON, OrbitIcons.BLANK_RATS);
            }
        }
    }

    /**
     * Status-bar pieces for this view: a mode label with a drawing or idle dot, and a cursor
     * location label. Listeners are attached in addNotify and detached in removeNotify.
     */
    protected class View2DStatus implements ViewStatus {

        protected JLabel mModeDisplay;
        protected Icon mIconIdle;
        protected Icon mIconDrawing;
        protected JLabel mLocationDisplay;

        protected MouseHandler mMouseHandler = null;
        protected MyViewModeListener mViewModeListener = null;

        protected JPanel mViewComp = new JPanel();
        protected JPanel mLocationComp = new JPanel();

        public View2DStatus() {

            // A green 10-pixel dot means the canvas is idle and a white dot means it is drawing;
            // the drawingActive subscription switches between them.
            mIconIdle = createStatusIcon(10, Color.GREEN);
            mIconDrawing = createStatusIcon(10, Color.WHITE);

            GridBagManager l = GridBagManager.layout(mViewComp);
            mModeDisplay = new JLabel("---", mIconIdle, SwingConstants.LEADING);
            // Halving the gap keeps the dot close to the mode name.
            mModeDisplay.setIconTextGap(mModeDisplay.getIconTextGap() / 2);
            mModeDisplay.setOpaque(true);
            OrbitStatusBar.setStatusLook(mModeDisplay);
            mModeDisplay.addMouseListener(new ModePopupListener());
            l.add(mModeDisplay, GridBagManager.LEFT.fill(GridBagConstraints.VERTICAL).noInsets());
            l.addFillX();

            l = GridBagManager.layout(mLocationComp);
            mLocationDisplay = new JLabel("---");
            mLocationDisplay.setFocusable(false);
            OrbitStatusBar.setStatusLook(mLocationDisplay);
            mLocationDisplay.setHorizontalAlignment(SwingConstants.RIGHT);
            l.addFillX();

            l.add(mLocationDisplay, GridBagManager.RIGHT.fill(GridBagConstraints.VERTICAL).anchor(GridBagConstraints.EAST).noInsets());
        }

        public void addNotify() {

            mMouseHandler = new MouseHandler();
            mCanvas.addMouseListener(mMouseHandler);
            mCanvas.addMouseMotionListener(mMouseHandler);

            // Mode display
            mCanvas.drawingActive().subscribe(drawing -> {
                mModeDisplay.setIcon(((Boolean) drawing) ? mIconDrawing : mIconIdle);
                // An immediate repaint happens only on the event thread and only when the AWT tree
                // lock is not held; otherwise the new icon waits for the normal repaint.
                if (EventQueue.isDispatchThread() && !Thread.holdsLock(mModeDisplay.getTreeLock())) {
                    mModeDisplay.paintImmediately(mModeDisplay.getBounds());
                }
            });

            mViewModeListener = new MyViewModeListener();
            DesignView2D.this.addModeListener(mViewModeListener);

            updateLocationDisplay(null);
            updateModeDisplay();
        }

        /**
         * addNotify and removeNotify must be called in pairs; a second addNotify without a
         * removeNotify would add duplicate canvas listeners.
         */
        public void removeNotify() {

            DesignView2D.this.removeModeListener(mViewModeListener);
            mViewModeListener = null;

            mCanvas.removeMouseMotionListener(mMouseHandler);
            mCanvas.removeMouseListener(mMouseHandler);
            mMouseHandler = null;
        }

        /**
         * A null argument means the canvas's last known mouse location is used; if that is also
         * null the label is shown disabled.
         */
        protected void updateLocationDisplay(Point mouseLoc) {

            if (mouseLoc == null) {
                mouseLoc = mCanvas.getMouseLoc();
            }

            if (mouseLoc == null) {
                mLocationDisplay.setEnabled(false);
                return;
            }
            mLocationDisplay.setEnabled(true);

            // The screen point is converted to user units. With a unit, each coordinate is
            // formatted by the unit and the unit name is appended.
            Point2D userPoint = mCanvas.screenToUser(mouseLoc);
            Unit u = getUnit();
            String ud = (u == null) ? "" : String.format(" %s", u.getUserName());
			String loc;
            if (u != null) {
				loc = String.format("%s, %s%s", u.formatUser(userPoint.getX()), u.formatUser(userPoint.getY()), ud);
			} else {
				// Without a unit, grouped six-decimal formatting is used, for example
				// "1,234.500000, 10.000000".
				loc = String.format("%,f, %,f%s", userPoint.getX(), userPoint.getY(), ud);
			}

            // The label and its parent are revalidated and repainted only when the text actually
            // changes, which keeps mouse-move handling cheap.
            if (!loc.equals(mLocationDisplay.getText())) {
                mLocationDisplay.setText(loc);
                mLocationDisplay.invalidate();
                if (DesignView2D.this.getParent() != null) {
                    DesignView2D.this.getParent().validate();
                }
                // The label is repainted at once so that the coordinates follow the mouse during a
                // drag.
                task();
            }
        }

        protected void task() {

            Runnable r;
            r = () -> {
                DesignView2D.this.paintImmediately(mLocationDisplay.getVisibleRect());
            };

            // Immediate painting is done only on the event thread when the label is not already
            // painting; otherwise the repaint is queued.
            if (EventQueue.isDispatchThread()) {
                boolean isPainting = UIUtil.isPainting(mLocationDisplay);
                if (!isPainting) {
                    r.run();
                }
                else {
                    EventQueue.invokeLater(r);
                }
            }
            else {
                EventQueue.invokeLater(r);
            }
        }

        /**
         * An empty name is shown while no mode is installed.
         */
        protected void updateModeDisplay() {

            String mode = "";
            ViewMode vm = DesignView2D.this.getCurMode();
            if (vm != null) {
                mode = vm.getName();
            }
            mModeDisplay.setText(mode);
        }

        //
        // Misc
        //

        protected Icon createStatusIcon(int size, Color c) {
            AColorIcon i = new AColorIcon(size, c);
            i.setBorderColor(null);
            i.setWhiteBackground(false);
            return i;
        }

        /**
         * The indicator is added as a new rightmost column: its grid x is the current column
         * count, so with two columns it goes into column 2.
         */
        protected void addBgIndicator(JComponent indicator) {

            // Add the indicator as a new column at the far right of the view component.
            GridBagLayout l = (GridBagLayout) mViewComp.getLayout();
            // The layout dimensions are read before the add, so the count excludes the indicator
            // itself.
            int[][] layoutDims = l.getLayoutDimensions();

            mViewComp.add(indicator, GridBagManager.LEFT.gridLoc(layoutDims[0].length, 0).noInsets().fill(GridBagConstraints.VERTICAL));
            mViewComp.getParent().validate();
        }

        /**
         * The parent may be null if the status bar has not been placed yet; in that case only the
         * removal happens.
         */
        public void removeBgIndicator(JComponent indicator) {

            mViewComp.remove(indicator);

            Container c = mViewComp.getParent();
            if (c != null) {
                c.validate();
                c.repaint();
            }
        }

        @Override
        public JComponent getViewComponent() {
            return mViewComp;
        }

        @Override
        public JComponent getLocationComponent() {
            return mLocationComp;
        }

        /**
         * Clicking the mode label opens a menu of all mode items, on press and again on release,
         * built fresh each time.
         */
        class ModePopupListener extends MouseAdapter {

            @Override
            public void mousePressed(MouseEvent ev) {
                getContextMenu().show(ev.getComponent(), ev.getX(), ev.getY());
            }

            @Override
            public void mouseReleased(MouseEvent ev) {
                getContextMenu().show(ev.getComponent(), ev.getX(), ev.getY());
            }

            /**
             * Adding an item to a new menu takes it out of any earlier menu, because a Swing
             * component has only one parent.
             */
            private JPopupMenu getContextMenu() {
                JPopupMenu menu = new JPopupMenu();
                for (JMenuItem mi : mModeList) {
                    menu.add(mi);
                }
                return menu;
            }
        }

        /**
         * Every canvas mouse movement, drag or entry refreshes the coordinate label; leaving the
         * canvas disables it.
         */
        protected class MouseHandler extends MouseInputAdapter {

            @Override
            public void mouseEntered(MouseEvent e) {
                updateLocationDisplay(null);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mLocationDisplay.setEnabled(false);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                updateLocationDisplay(null);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                updateLocationDisplay(null);
            }
        }

        /**
         * Never vetoes a mode change; it only updates the mode name after each switch.
         */
        protected class MyViewModeListener implements ViewModeListener {

            @Override
            public boolean settingMode(ViewMode newMode) {
                return true;
            }

            @Override
            public void setMode(ViewMode newMode) {
                updateModeDisplay();
            }

        }
    }

    /**
     * Scroll bar that also stores how its integer values map back to world coordinates, so the
     * scroll handlers can convert knob movement into a pan.
     */
    public class ScrollBar extends JScrollBar {

        /**
         * These fields are written only by updateScrollBar; the scroll handlers read them as the
         * reference point for the next knob movement.
         */
        long mViewMin;
        long mViewMax;
        int mVal;
        double mScale;

        public ScrollBar(int orientation) {
            super(orientation);
        }

        /**
         * Splits the world into three parts, l before the view, c the view and r after it, then
         * scales their sum onto SCROLLRANGE. Each length is divided by 3 before scaling.
         */
        public void updateScrollBar(long worldMin, long worldMax, long viewMin, long viewMax) {
            boolean vertical = getOrientation() == JScrollBar.VERTICAL;

            // Correct lengths
            // l = full length before view, e.g. worldMin to viewMin
            // c = width of view
            // r = length after end of view, e.g. viewMax to worldMax
            long l = 0L, r = 0L, c = 0L;

            // Parts of the view outside the world count as zero, so l and r never go negative.
            l = Math.max(0L, viewMin - worldMin);
            r = Math.max(0L, worldMax - viewMax);
            // c is the world length not covered by l or r, so l + c + r always equals the world
            // length when the view lies inside the world.
            c = Math.max(0L, Math.abs(worldMax - worldMin) - l - r);

            long range = 0L; // Full range
            long knob = 0L; // Centered knob
            long lSpace = 0L; // Space before knob

            // SB range is some fixed int value that we map to.
            range = l / 3 + c / 3 + r / 3;
            // Example: with world 0..3000 and view 1000..2000, l, c and r are each 1000, range is
            // 999, knob is 333, the scale is about 1001.0, and both extent and start come to
            // 333333.
            knob = c / 3;

            // Each space is shrunk by one third...
            // The components are used to calculate c and scrollbar length
            // each is mapped to SB extent.
            lSpace = l / 3;
            // scale is scroll-bar units per third of a world unit; storing scale / 3 below gives
            // units per world unit, which the scroll handlers divide by.
            double scale = SCROLLRANGE / (double) (range);

            // Get the extent
            int extent = (int) (scale * knob);

            // The start value maps mViewMin to whatever we calculate here.
            int start = vertical ? (int) (scale * (range - (lSpace + knob))) : (int) (scale * lSpace);

            // Put it all together
            this.setValues(start, extent, 0, SCROLLRANGE);

            // Fine tuning
            double xInc = (extent * 0.99);
            // Block increment is 99% of the knob, so a page step leaves a small overlap, and a
            // unit step is a tenth of that.
            this.setBlockIncrement((int) (xInc));
            this.setUnitIncrement((int) (xInc / 10));

            // The view edges and start value are stored so a later change in the scroll-bar value
            // can be measured from this start.
            this.mViewMin = viewMin;
            this.mViewMax = viewMax;
            // In the example, mScale is about 333.667 units per world unit.
            this.mScale = scale / 3;
            this.mVal = start;
        }
    }

    /**
     * Hotkey entry point that starts an interactive move of the selected pins or devices through
     * script commands. The type must be MOVE_PINS or MOVE_DEVICES for the count check to apply.
     */
    public static void hotKeyMoveSelected(String type) {

        int dCount = 0;
        int pCount = 0;

        // Counts selected devices and pins in the current database; one object can count toward
        // both if it is of both types.
        for (DbObject o : Selection.getCurrentSelectionForDb(OrbitIO.getCurDb()).getAll()) {
            if (o instanceof Device) {
                dCount++;
            }

            if (o instanceof PinInstance) {
                pCount++;
            }
        }

        // If the requested kind has nothing selected, a warning is logged and no move starts; any
        // other type string skips these checks.
        if (type.equals(DesignView2D.MOVE_PINS)) {
            if (pCount == 0) {
                ALog.logWarn("No pins selected");
                return;
            }

            ALog.logInfo("Moving " + pCount + " pins");
        }
        else if (type.equals(DesignView2D.MOVE_DEVICES)) {
            if (dCount == 0) {
                ALog.logWarn("No devices selected");
                return;
            }
            ALog.logInfo("Moving " + dCount + " devices");
        }

        // Start the move
        Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.Do%s.Start()", type);

        // Execute the move.
        APoint2D startLoc = ((DesignView2D) (OrbitIO.getCurView())).getCanvas().getWorldPt(AbstractViewMode.getLastInspectedPoint());
        // The start point is the last inspected screen point in world units. Example: 100, 200
        // gives "100L, 200L," and the command "moveSelectedInteractively(100L, 200L,
        // false,false)".
        String locStr = String.format("%dL, %dL,", startLoc.getX(), startLoc.getY());
        // The command is built from a template: the type picks the Start class ("DoPin" or
        // "DoDevice") and the method name is passed as an argument.
        Cp.exec("com.velvevik.orbit.ui.PlaceableItemUI.%s(%s %s)", "moveSelectedInteractively", locStr, "false,false");
        ((DesignView2D) (OrbitIO.getCurView())).getCanvas().refresh();
    }

    //
    //
    //

    /**
     * Binds hotkeys and corresponding actions, creates menus, etc
     * This is the main init for the view menu, view actions, view buttons, etc.
     */
    protected void initActions() {

        // action live in mCanvas.

        mViewMenu.clear();
        // The View menu starts with the canvas's own items; a null entry stands for a separator.
        mViewMenu.addAll(mCanvas.getViewMenu());

        JMenuItem clearShowMeItem = new JMenuItem(mClearShowMe);
        clearShowMeItem.setText("Clear Show Me");
        mViewMenu.add(clearShowMeItem);
        // The cast picks the JMenuItem overload of add so that a null separator can be added.
        mViewMenu.add((JMenuItem) null);

        JMenu modeMenu = new JMenu("Canvas Mode");

        // Changing these menus and hotkeys to ONLY target the
        // canvas.   This keeps all these bindings confined to when
        // the canvas has focus, and is not subject to others.
        ViewModeAction inspectMode = new ViewModeAction(InspectMode::new, "InspectMode", "Inspect Mode", OrbitIcons.INSPECT);
        ViewModeAction rulerMode = new ActionRuler();
        ViewModeAction navMode = new ViewModeAction(NavigateMode::new, "NavigateMode", "Navigate Mode", OrbitIcons.NAVIGATE);
        ViewModeAction makeConnMode = new ViewModeAction(MakeConnectionMode::new, "MakeConnectionsMode", "Connect Pins Mode", null);
        ViewModeAction zoomMode = new ViewModeAction(ZoomRegionMode::new, "ZoomRegionMode", "Zoom Region Mode", OrbitIcons.ZOOM_REGION);
        ViewModeAction moveDeviceMode = new ViewModeAction(() -> new MovePlaceableItemMode(DesignView2D.this), "MovePlaceableItemMode", "Move Device Mode", OrbitIcons.MOVE_DEVICE);
        ViewModeAction selectMode = new ViewModeAction(InteractiveSelectMode::new, "InteractiveSelectMode", "Interactive Select Mode", OrbitIcons.SELECT);
        ViewModeAction moveMode = new ViewModeAction(InteractiveMoveMode::new, "Move Mode", "Interactive Move Mode", OrbitIcons.MOVE_ORTH);

        JMenuItem mi;

        // Menu mgmt
        mi = createModeMenuItem(inspectMode);
        // Each mode action is registered in the canvas action map under its name, such as
        // "InspectMode", which is the key that setMode(String) and bindKey use.
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(rulerMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(navMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(makeConnMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(zoomMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(moveDeviceMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(selectMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        mi = createModeMenuItem(moveMode);
        mCanvas.addAction(mi.getAction());
        modeMenu.add(mi);

        JMenu favoritedMenu = null;
        // Favorite actions are created and registered before the menu check, so they exist in the
        // action map and toolbar even when the menu is not built.
        List<Action> customSelect = addFavoriteSelectionCriteriaActions();

        // Not populating this menu for Innovus users
        if ((AApp.getApp() == null) || (!AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS))) {
            // The favorites menu is built unless the application runs with the UI_THEME_INNOVUS
            // environment; addFavoriteSelectionCriteriaActions returns an empty list under that
            // same condition.
            favoritedMenu = new JMenu("Favorited Selection Mode");
            for (Action fa : customSelect) {
                favoritedMenu.add(fa).setText((String) fa.getValue("ButtonText"));
            }
        }

        mViewMenu.add(modeMenu);
        if (favoritedMenu != null) {
            mViewMenu.add(favoritedMenu);
        }

        mViewMenu.add((JMenuItem) null);

        // Connection display stuff used by both toolbar and view menu.
        Action displayConnection = new ActionToggleConnectionDisplay();
        // The toggle goes on the toolbar, while the explicit show and hide actions go in the View
        // menu.
        mCanvas.addAction(displayConnection);
        mViewMenu.add(new JMenuItem(new ActionShowConnection())); //Use these in the view menu...
        mViewMenu.add(new JMenuItem(new ActionHideConnection()));

        mViewMenu.add(null);
        mViewMenu.add(new JMenuItem(new ActionShowActiveKeyBindings()));
        mCanvas.addAction(mActionShowActiveKeyBindings);
        // bindKey looks the action up by name, so each action is added to the map before its key
        // is bound.
        mCanvas.bindKey(ACTION_SHOW_ACTIVE_KEYBINDINGS);

        //............ Setup hotkey actions
        mCanvas.addAction(mToggleScrollBarsAction);

        // map actions to buttons
        mCanvas.addAction(mViewSettingsAction);
        mCanvas.bindKey(ACTION_EDIT_VIEWSETTINGS);
        mViewMenu.add(new JMenuItem(mViewSettingsAction));

        mCanvas.addAction(mClearSelection);

        mCanvas.addAction(mClearHighlight);

        mCanvas.addAction(mClearShowMe);

        mCanvas.addAction(mShowMeSP);

        // map actions to buttons
        mCanvas.addAction(mSnapshotToClipboard);
        JMenuItem snapshotItem = new JMenuItem(mSnapshotToClipboard);
        snapshotItem.setText("Snapshot to Clipboard");
        mViewMenu.add(snapshotItem);

        mCanvas.addAction(SwapPinsUI.getSwapSelectedPinsAction());

        //............ Set hotkeys

        mCanvas.bindKey("RulerMode");

        mCanvas.bindKey("InspectMode");
        mCanvas.bindKey("InteractiveSelectMode");
        mCanvas.bindKey("NavigateMode");
        mCanvas.bindKey("Toggle ScrollBars");
        mCanvas.bindKey("MakeConnectionsMode");
        mCanvas.bindKey(ACTION_CLEAR_SELECTION);
        mCanvas.bindKey("Clear Highlight");
        mCanvas.bindKey("Clear ShowMe");

        mCanvas.addAction(new RulerMode.ActionClearRulers());
        mCanvas.bindKey("Clear Ruler");

        mCanvas.bindKey("SwapSelectedPins");

        // Command actions run their script text inside a transaction named after the action and
        // then refresh the canvas; the returned action can still be adjusted afterwards.
        bindKeyCmd("Move Selected Pins", "com.velvevik.orbit.ui.core.DesignView2D.hotKeyMoveSelected(\"Pin\");", true);
        bindKeyCmd("Move Selected Devices", "com.velvevik.orbit.ui.core.DesignView2D.hotKeyMoveSelected(\"Device\");", true);
        bindKeyCmd("Swap Selected Devices", "com.velvevik.orbit.ui.DeviceTemplateUI.swapSelectedDevices()", true).putValue("ButtonText", "Swap Selected Devices");

        bindKeyCmd("Delete Selections", "com.velvevik.orbit.ui.canvas_modes.InteractiveSelectMode.deleteSelections();", true);

        // Unlike the other bindings, saving is bound globally so it works even when the canvas
        // does not have focus.
        bindKeyCmdGlobal("Save Design", "OrbitIO.saveCurrentDesign()", false);

        //............ Toolbar.
        mToolBarActions.add(mCanvas.new ActionRefresh());
        // null entries in the toolbar list are separators.
        mToolBarActions.add(null);
        mToolBarActions.add(mCanvas.new ActionPanDirection(DesignCanvas2D.PAN_DIR.LEFT));
        mToolBarActions.add(mCanvas.new ActionPanDirection(DesignCanvas2D.PAN_DIR.RIGHT));
        mToolBarActions.add(mCanvas.new ActionPanDirection(DesignCanvas2D.PAN_DIR.UP));
        mToolBarActions.add(mCanvas.new ActionPanDirection(DesignCanvas2D.PAN_DIR.DOWN));
        mToolBarActions.add(null);
        mToolBarActions.add(mCanvas.new ActionZoomIn());
        mToolBarActions.add(mCanvas.new ActionZoomOut());
        mToolBarActions.add(mCanvas.new ActionZoomFit());
        mToolBarActions.add(mCanvas.new ActionZoomSelected());
        mToolBarActions.add(mCanvas.new ActionZoomPrevious());
        mToolBarActions.add(mCanvas.new ActionZoomNext());
        mToolBarActions.add((Action) null);

        mToolBarActions.add(navMode);
        mToolBarActions.add(zoomMode);
        mToolBarActions.add(inspectMode);
        mToolBarActions.add(rulerMode);
        // The interactive move mode gets a toolbar button only with the UI_THEME_INNOVUS
        // environment, the reverse of the favorites rule.
        if (AApp.getApp() != null && AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS)) {
            mToolBarActions.add(moveMode);
        }
        mToolBarActions.add(null);
        mToolBarActions.add(selectMode);
        for (Action a : customSelect) {
            mToolBarActions.add(a);
        }

        mToolBarActions.add(null);
        mToolBarActions.add(mClearSelection);

        // Only add Clear Highlight when its icon is available
        if (mClearHighlight.getValue(Action.SMALL_ICON) != null) {
            mToolBarActions.add(mClearHighlight);
        }
        mToolBarActions.add(mClearShowMe);
        mToolBarActions.add(null);

        mToolBarActions.add(displayConnection);
        mToolBarActions.add(null);
        mToolBarActions.add(mViewSettingsAction);

        mToolBarActions.add(mSnapshotToClipboard);

        // Flow steps are registered once per class load, using the action keys present in the
        // first view; actions added to later views are not registered.
        if (!sFlowStepsRegistered) {
            String stepGroup = getClass().getName();
            for (String key : getActionsKeys()) {
                FlowStepRegistry.registerStep(stepGroup, key, new OrbitViewFlowStep(key));
            }
            sFlowStepsRegistered = true;
        }
    }
    
    /**
     * Builds the action key for a favorite, such as "InteractiveSelectMode/42" for a criteria id
     * whose string form is 42.
     */
    public static String getFavoriteInteractiveSelectionModeActionKey(SelectionCriteria sc) {
        return String.format("%s/%s",
                "InteractiveSelectMode",
                sc.getId().toString());
    }

    /**
     * Creates and registers one action per favorite criteria and returns them in order; with the
     * UI_THEME_INNOVUS environment the list is empty and nothing is registered.
     */
    public List<Action> addFavoriteSelectionCriteriaActions() {
        ArrayList<Action> list = new ArrayList<>();

        // Not populating this menu for Innovus users
        if ((AApp.getApp() != null) && (AApp.getApp().hasEnv(AAppEnv.UI_THEME_INNOVUS))) {
            return list;
        }

        for (SelectionCriteria sc : SelectionCriteria.getFavorites()) {
            Action a = new FavoriteSelectionCriteriaAction(sc);
            mCanvas.addAction(a);
            list.add(a);
        }
        return list;
    }

    public void removeFavoriteSelectionCriteriaActions() {

        ActionMap actionMap = mCanvas.getActionMap();
        // The keys are copied into a list first, so removing entries does not change the key set
        // while it is being iterated.
        for (Object key : AUtil.linkedList(actionMap.allKeys())) {
            Action a = (Action) actionMap.get(key);
            if (!(a instanceof FavoriteSelectionCriteriaAction)) {
                continue;
            }
            actionMap.remove(key);
        }
    }

    /**
     * The command is registered in the canvas action map under actionName and bound by that same
     * name, so the name must match a hotkey table entry.
     */
    public Action bindKeyCmd(String actionName, String cmd, boolean refreshView) {
        Action a = createCmdAction(actionName, cmd, refreshView);
        mCanvas.bindKey(actionName);
        return a;
    }

    public Action bindKeyCmdGlobal(String actionName, String cmd, boolean refreshView) {
        Action a = createCmdAction(actionName, cmd, refreshView);
        mCanvas.bindKeyGlobal(actionName);
        return a;
    }

    /**
     * Each run opens a transaction named after the action on the canvas database, so one hotkey
     * press undoes as one step.
     */
    protected Action createCmdAction(String actionName, final String cmd, final boolean refreshView) {

        Action a = new AbstractAction(actionName) {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The transaction closes at the end of the try block, even if the script throws,
                // before the optional refresh.
                try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(mCanvas.getDb(), actionName)) {
                    Cp.exec(cmd);
                }
                if (refreshView) {
                    mCanvas.refresh();
                }
            }
        };

        // Registration happens here, so bindKeyCmd and bindKeyCmdGlobal can bind the key right
        // after this returns.
        mCanvas.addAction(a);
        return a;
    }

    /**
     * @return The action map keys of the canvas as strings.
     */
    public IterableIterator<String> getActionsKeys() {

        // keys() returns only the keys defined in this map, not those of a parent map.
        Object[] keys = mCanvas.getActionMap().keys();

        return new ProcessingIterator<Object, String>(AUtil.getIterator(keys)) {

            @Override
            protected String process(Object o) {

                // All keys registered in this file are strings; a non-string key fails the
                // assertion, or becomes null when assertions are disabled.
                if (o instanceof String) {
                    return (String) o;
                }

                assert false;
                return null;
            }
        };
    }

    /**
     * Saves the scroll-bar visibility to the "GUI" settings group and writes it out at once.
     */
    protected void saveSettings() {

        Settings s = Settings.getSettings("GUI");

        s.putSetting("ShowViewScrollBars", getScrollBarsVisible());

        s.save();
    }

    /**
     * Scroll bars are shown by default when no setting is saved, then a canvas info display is
     * installed from preferences or the registry default.
     */
    protected void restoreSettings() {

        Settings s = Settings.getSettings("GUI");

        Boolean sbv = (Boolean) s.getSettingOfClass("ShowViewScrollBars", Boolean.class);

        // setScrollBarsVisible also saves settings, so a restored value is written back straight
        // away.
        if (sbv != null) {
            setScrollBarsVisible(sbv);
        }
        else {
            setScrollBarsVisible(true);
        }

        // See if we have a user pref re: canvas display info 
        Settings userPrefs = Settings.getSettings("UserPreferences");
        // Preferences are checked for null here, unlike the "GUI" settings above.
        String udifName = (userPrefs == null)
                ? null
                : (String) userPrefs.getSettingOfClass("DefaultCanvasDisplayInfo", String.class);

        // With no preference saved, the registry's default factory name is used; if there is no
        // registry or default, nothing is installed.
        if (udifName == null) {
            // Seeking the default.
            DesignCanvasInfoDisplay.Registry registry = DesignCanvasInfoDisplay.getRegistry();
            DesignCanvasInfoDisplay.Factory dfltFactory = (registry == null) ? null : registry.getDefault();
            udifName = (dfltFactory == null) ? null : dfltFactory.getName();
        }

        // A saved name with no matching factory is skipped silently.
        if (udifName != null) {
            DesignCanvasInfoDisplay.Factory udif = DesignCanvasInfoDisplay.getRegistry().getByName(udifName);
            if (udif != null) {
                DesignCanvasInfoDisplay.getManager().install(this, udif);
            }
        }
    }

    /**
     * Makes two menu items for the same action: the first goes into mModeList for the status-bar
     * popup and the second is returned for the Canvas Mode menu, because a Swing item can live in
     * only one menu.
     */
    private JMenuItem createModeMenuItem(ViewModeAction a) {

        JMenuItem mi = new JMenuItem(a);

        mi.setText((String) a.getValue("ButtonText"));
        // Both items share the action, so enabling or disabling it affects both.
        mModeList.add(mi);

        mi = new JMenuItem(a);
        mi.setText((String) a.getValue("ButtonText"));

        return mi;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //
    // Mode related 
    //
    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Temporarily stifle ALog messaging during setMode
     * @param quiet
     */
    public static void setQuiet(boolean quiet) {
        // Affects only the "Mode set to" log line in setMode.
        mQuiet = quiet;
    }

    /**
     * The primary command to install/uninstall modes
     *
     * @param mode
     */
    public void setMode(ViewMode mode) {

        // See if handler denies mode switch.
        if (!fireSettingMode(mode)) {
            // Any listener can veto the switch; the current mode then stays installed and no
            // uninstall happens.
            return;
        }

        // Example: after Inspect then Ruler, the prior mode is Inspect; switching to Ruler again
        // keeps Inspect as prior.
        if (mode != mViewMode && mViewMode != null) {
            mViewModePrior = mViewMode;
        }

        // The old mode is always uninstalled first, even when the same mode is being reinstalled.
        if (mViewMode != null) {
            mViewMode.uninstallMode();
        }

        // The field changes before installMode, so code called during installation already sees
        // the new mode from getCurMode.
        mViewMode = mode;

        if (mode != null) {
            mode.installMode(this);

            if (!mQuiet) {
                ALog.logInfo("Mode set to '%s'.", mode.getName());
            }

            // The canvas cursor follows the mode; with no mode it is reset to null, so it comes
            // from the parent.
            mCanvas.setCursor(mode.getCursor());
        }
        else {
            mCanvas.setCursor(null);
        }

        // Listeners hear of the change after installation, so the status bar reads the new name.
        fireSetMode(mode);
    }

    /**
     * Interface for convenience to other areas that
     * may know the view but not the canvas.
     * Otherwise these calls should go direct to mCanvas
     * @param cursor
     */
    @Override
    public void setCursor(Cursor cursor) {
        // The view has no focus and no pointer handling of its own, so cursor requests go straight
        // to the canvas.
        mCanvas.setCursor(cursor);
    }


    /**
     * Convenience to set a pre-installed mode by name
     */
    public void setMode(String mode) {

        // The mode name is an action-map key such as "InspectMode"; an unknown key does nothing.
        Action a = mCanvas.getActionMap().get(mode);

        if (a != null) {
            // The event is null, so the action must not read it; ViewModeAction does not.
            a.actionPerformed(null);
        }
    }

    /**
     * Convenience to get a pre-installed mode by name
     */
    public ViewMode getMode(String mode) {

        Action a = mCanvas.getActionMap().get(mode);

        // Looking a mode up creates it through the factory if it was never activated, without
        // installing it.
        if (a instanceof ViewModeAction) {
            return ((ViewModeAction) a).getMode();
        }

        return null;
    }

    public ViewMode getCurMode() {

        return mViewMode;
    }

    public ViewMode getPriorMode() {

        return mViewModePrior;
    }

    public boolean addModeListener(ViewModeListener l) {

        // Insertion order is kept, so listeners are asked and notified in the order they were
        // added; adding a listener twice has no effect.
        return mModeListeners.add(l);
    }

    public boolean removeModeListener(ViewModeListener l) {

        return mModeListeners.remove(l);
    }

    protected boolean fireSettingMode(ViewMode m) {

        // Iterating a copy lets listeners add or remove listeners during the callback; the first
        // veto stops the loop.
        for (ViewModeListener l : AUtil.linkedList(mModeListeners)) {
            if (!l.settingMode(m)) {
                return false;
            }
        }

        return true;
    }

    protected void fireSetMode(ViewMode m) {

        for (ViewModeListener l : AUtil.linkedList(mModeListeners)) {
            // A failing listener is logged and skipped so the rest still learn of the switch.
            try {
                l.setMode(m);
            }
            catch (Exception e) {
                ALog.logError(e, "Something wrong in switch mode");
            }
        }
    }
    
    /**
     * Finds a movable device at a world point. With guess, the smallest candidate is taken;
     * without it, a dialog lets the user choose when several overlap. Fixed devices are refused in
     * both cases.
     */
    public DevicePath getDeviceAt(APoint2D worldPoint, String title, boolean guess) {
        Db db = getDb();
        Design design = Design.getDesign(db);
        
        // In guess mode, a fixed best candidate gives null rather than falling back to a larger
        // movable one.
        if (guess) {
            DevicePath best = getDeviceAt(worldPoint);
            
            // Selection based device movement needs a sanity check
            if (best == null) {
                ALog.logWarn("No device at %s.", mCanvas.worldToUser(worldPoint));
            }
            else if (best.getDevice().getIsFixed()) {
                ALog.logWarn("Can't move fixed device " + best.getDevice().getName());
                best = null;
            }
            
            return best;
        }
        
        // A single candidate is returned directly unless it is fixed; an empty list gives null
        // after a warning.
        List<DevicePath> possible = design.getDescendantDevicesList(worldPoint);
        
        if (possible.isEmpty()) {
            ALog.logWarn("No device at %s.", mCanvas.worldToUser(worldPoint));
            return null;
        }
        
        if (possible.size() == 1) {
            Device d = possible.get(0).getLast();
            if (d.getIsFixed()) {
                ALog.logWarn("Can't move fixed device " + d.getName());
                return null;
            }
            return possible.get(0);
        }
        
        
        //
        // Ok, run a UI based selection...
        //
        MutableBoolean ok = new MutableBoolean(false);
        // The dialog is application-modal, so setVisible below blocks until it closes and then ok
        // is read.
        ADialog dlg = new ADialog(this, title, Dialog.ModalityType.APPLICATION_MODAL);
        GridBagManager gbm = GridBagManager.layout(dlg);
        
        gbm.add("Select device:");
        gbm.newline();
        
        // Fixed devices are counted only to decide whether a choice is possible at all; if none
        // are free, no dialog is shown.
        ArrayList<DevicePath> freeDevices = new ArrayList<>();
        for (DevicePath p : possible) {
            Device d = p.getLast();
            if (!d.getIsFixed()) {
                freeDevices.add(p);
            }
        }
        
        if (freeDevices.isEmpty()) {
            ALog.logWarn("No free devices at %s.", mCanvas.worldToUser(worldPoint));
            return null;
        }
        
        // The list shows every candidate, fixed ones included, with the first one selected before
        // the dialog opens.
        JList<DevicePath> lstDevices = new JList<>(possible.toArray(new DevicePath[0]));
        lstDevices.setCellRenderer(new DeviceListCellRenderer());
        JScrollPane sp = new JScrollPane(lstDevices,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        lstDevices.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstDevices.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double-click on a list row accepts only a non-fixed device; clicks past the
                // last row give index -1 and are ignored.
                if (e.getClickCount() == 2) {
                    int index = lstDevices.locationToIndex(e.getPoint());
                    if (index == -1) {
                        return;
                    }
                    DevicePath dp = lstDevices.getSelectedValue();
                    if (!dp.getLast().getIsFixed()) {
                        ok.setValue(true);
                        UIUtil.closeWindow(dlg);
                    }
                }
            }
        });
        gbm.add(sp, GridBagManager.FILLALL);
        
        gbm.newline();
        gbm.push(new JPanel(), GridBagManager.RIGHT_REMAINX);
        
        JButton btnOk = new JButton("OK");
        gbm.add(btnOk);
        // OK accepts whatever is selected and closes the dialog.
        btnOk.addActionListener(e -> {
            ok.setValue(true);
            UIUtil.closeWindow(dlg);
        });
        
        JButton btnCancel = new JButton("Cancel");
        gbm.add(btnCancel);
        // Cancel only clears the selection; ok stays false, so the method returns null once the
        // dialog is closed.
        btnCancel.addActionListener(e -> {
            lstDevices.clearSelection();
        });
        
        gbm.pop();
        
        lstDevices.setSelectedIndex(0);
        
        UIUtil.enableEscCloseDefaultMinSize(dlg, btnCancel, btnOk);
        dlg.pack();
        UIUtil.center(dlg);
        dlg.setVisible(true);
        
        // The selection is read after the modal dialog returns; with ok false the result is null.
        if (ok.getValue()) {
            return lstDevices.getSelectedValue();
        }
        return null;
    }
            
    
    /**
     * Returns the candidate with the smallest bounding-box area, or null when none are at the
     * point; on equal areas the earlier candidate wins.
     */
    public DevicePath getDeviceAt(APoint2D worldPoint) {
        
        Db db = getDb();
        
        Design design = Design.getDesign(db);
        List<DevicePath> possible = design.getDescendantDevicesList(worldPoint);
        DevicePath bestGuess = null;

        // Example: boxes of area 500 and 120 overlap the point, so the 120 device, most likely the
        // more nested one, is returned.
        for (DevicePath p : possible) {
            if (bestGuess == null) {
                bestGuess = p;
            }
            else if (p.getBB().area() < bestGuess.getBB().area()) {
                bestGuess = p;
            }
        }

        // The device with the smallest bounding box wins.
        return bestGuess;
    }

    /**
     * Get device at a location, filtering for matching last device in path.
     * @param worldPoint
     * @param lastDevice
     * @return Best DevicePath, or null if none found.
     */
    public DevicePath getDevicePathAt(APoint2D worldPoint, Device lastDevice) {

        // A null point gives null before the design is consulted.
        if (worldPoint == null) {
            return null;
        }

        Db db = getDb();

        Design design = Design.getDesign(db);
        // Returns the first path at the point whose last device equals lastDevice, or null if none
        // does.
        return design.<DevicePath>getDescendantDevices(worldPoint)
                .stream()
                .filter(p -> p.getLast().equals(lastDevice))
                .findFirst()
                .orElse(null);
    }

    /**
     * @return The visible bounds of the canvas.
     */
    public ARect getViewBounds() {

        return mCanvas.getVisibleBounds();
    }

    ////////////////////////////////////////////////////////////////////
    //
    // ShowMe stuff
    //
    ////////////////////////////////////////////////////////////////////

    public ShowMeTheWay getShowMeTheWay() {
        return mShowMeTheWay;
    }

    /**
     * Highlights a selection and resets the contrast to 0.1; null clears highlighting.
     */
    public void highlight(Selection sel) {
        // Start new highlight situations at 0.1
        highlight(sel, true);
    }

    /**
     * The alpha from before the highlight is stored the first time and kept across later
     * highlights, so clearing returns to the value from before the first one.
     */
    public void highlight(Selection sel, boolean resetHighlightFactor) {

        DesignCanvas2D canvas = getCanvas();

        if (sel != null) {
            // Example: alpha 0.6, then highlight A gives saved 0.6 and alpha 0.1; highlight B
            // keeps 0.6 saved; clearing restores 0.6.
            if (mOldHighlightFactor == null) {
                mOldHighlightFactor = canvas.getUnhighlightAlpha();
            }

            DbObjectHighlighter.highlight(this, sel);
            if (resetHighlightFactor) {
                // The factor is set through the slider, whose change listener passes it on to the
                // canvas.
                setHighlightFactor(0.1f);
            }
            canvas.refresh();
        }
        else {
            DbObjectHighlighter.clear(this);

            // Clearing without an active highlight leaves the alpha unchanged.
            if (mOldHighlightFactor != null) {
                setHighlightFactor(mOldHighlightFactor);
                mOldHighlightFactor = null;
            }
        }
    }

    /**
     * Moves the slider to factor times 100, truncated; the slider listener then updates the canvas
     * alpha.
     */
    public void setHighlightFactor(float factor) {
        mAlphaSlider.setPos(factor);
    }

    public HighlightSlider getHighlightSlider() {
        return mAlphaSlider;
    }

    public MovingSet getBeingMoved() {
        // Created empty on first request, so callers always get a set unless one was set to null
        // explicitly.
        if (mBeingMoved == null) {
            mBeingMoved = new MovingSet(false);
        }
        return mBeingMoved;
    }

    public void setBeingMoved(MovingSet selset) {
        mBeingMoved = selset;
    }

    /**
     * Starts the runnable on a new thread named by desc, tracks it, and shows the background
     * indicator until all tracked procs are done.
     */
    public BgProc runBackgroundProc(String desc, Runnable r) {
        BgProc bgp = BgProc.create(desc, r);

        // The thread's name is the description, which helps when reading thread dumps.
        Thread t = new Thread(bgp, desc);
        mBgProcs.put(bgp, t);
        // The subscription is made before start, so the done signal cannot be missed; the
        // indicator is hidden when the last tracked proc finishes.
        bgp.observeDone().subscribe((done) -> {
            mBgProcs.remove(bgp);
            if (mBgProcs.isEmpty()) {
                removeBgIndicator();
            }
        });
        // The indicator update may be queued to the event thread, while start below happens at
        // once.
        updateBgIndicator();

        t.start();

        return bgp;
    }

    /**
     * True only while the proc is still tracked and its thread is alive; null gives false.
     */
    public boolean isAlive(BgProc bgp) {
        Thread t = (bgp == null) ? null : mBgProcs.get(bgp);
        return t != null && t.isAlive();
    }

    public void interrupt(BgProc bgp) {
        // The thread is interrupted and the proc is dropped from tracking at once; the runnable
        // stops only if it checks for interruption.
        Thread t = (bgp == null) ? null : mBgProcs.get(bgp);
        if (t != null) {
            t.interrupt();
            // The done signal comes later, when the runnable really ends, and removes the entry
            // again with no effect.
            mBgProcs.remove(bgp);
        }
    }

    protected void updateBgIndicator() {

        // Swing components are changed only on the event thread, so calls from other threads
        // re-queue themselves.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(this::updateBgIndicator);
            return;
        }

        // The indicator button is created lazily and added once to the status view; later calls
        // only update its tooltip.
        if (mBgIndicator == null) {
            JButton btn = new JButton(UIUtil.getIcon(DesignView2D.class, "res/iconBgIndicator.gif"));
            btn.setMargin(new Insets(0, 0, 0, 0));
            btn.setBorder(new ALineBorder(OrbitIO.getApp().getWorkspace().mStatusBar.getBackground(), 0, 4, 0, 0));
            btn.setBackground(Color.BLACK);
            btn.setFocusable(false);
            mBgIndicator = btn;

            mView2DStatus.addBgIndicator(mBgIndicator);
        }

        // The tooltip shows the live task count, for example "1 view task active" or "3 view tasks
        // active".
        String tip = String.format(
                "<html>%d view task%s active",
                mBgProcs.size(),
                mBgProcs.size() == 1 ? "" : "s");

        mBgIndicator.setToolTipText(tip);
    }

    protected void removeBgIndicator() {

        // Always runs on the event thread, because the done callback calls it from the worker
        // thread.
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(this::removeBgIndicator);
            return;
        }

        if (mBgIndicator == null) {
            return;
        }

        mView2DStatus.removeBgIndicator(mBgIndicator);
        mBgIndicator = null;
    }

    @Override
    public List<Action> getToolBarActions() {
        return mToolBarActions;
    }

    @Override
    public ViewColorizer getColorizer() {
        return mCanvas.getColorizer();
    }

    /**
     * Contract for canvas modes: installMode is called with the view when the mode becomes active
     * and uninstallMode when it is replaced, and the cursor and name are read after install.
     */
    public interface ViewMode {

        public void installMode(DesignView2D view);

        public void uninstallMode();

        public String getName();

        public Cursor getCursor();

        public JPanel getOptionPanel();
    }

    /**
     * Mode-change listener: settingMode may veto before any uninstall, and setMode is called after
     * the new mode is installed.
     */
    public static interface ViewModeListener {

        /**
         * @param m Mode about to be installed.
         * @return True to allow mode to be installed; false otherwise.
         */
        public boolean settingMode(ViewMode m);

        /**
         * @param m Mode that was installed.
         */
        public void setMode(ViewMode m);
    }
}
