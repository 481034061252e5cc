/*
 * Keeps a single docked side panel that shows layer and object view options, plus a toolbar, for
 * the active view. Static code registers a dockable factory with the workspace's docking
 * controller once. It creates the panel when it is shown, drops the reference when it is hidden,
 * and saves visibility to the "GUI" settings when the main window closes. View and database
 * listeners call notifyViewChange, which rebinds the live panel to the workspace's current view.
 * On each rebind the instance moves its database-class, colorizer and canvas listeners from the
 * old view to the new one, so substrate and layer edits and colorizer changes reach the tabs.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.DesignCanvas2D;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.DesignView3D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.OrbitHotkey;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.docking.ViewOptionDockUI;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A docking side panel with view options for layers and objects, plus a toolbar of common display toggles
 */
public class ViewOptionsPanel extends JPanel {

	//
	// Static area for GUI singleton and setup code
	//

	protected static boolean IsRegistered = false;

	/**
	 * The single live instance. Null means hidden, and getPanelVisible reports exactly that.
	 */
	protected static ViewOptionsPanel ThePanel = null;

	/**
	 * Built once in registerDockingUI, then added to the workspace each time setPanelVisible
	 * creates a new panel.
	 */
	protected static ViewListener TheViewListener = null;

	/**
	 * Built once in registerDockingUI, then added through Db.addDbListener each time a new panel
	 * is created.
	 */
	protected static Db.DbListener TheDbListener = null;

	// The setting which saves if the panel is visible when the GUI is closed
	public static final String SettingNameVisible = ViewOptionsPanel.class.getName() + ".visible";

	/**
	 * Besides reporting itself enabled, isEnabled copies the current visibility into SELECTED_KEY,
	 * so a checkable menu item bound to this action shows the panel state whenever Swing asks.
	 */
	public static final AbstractAction ActionToggleDisplay = new AbstractAction("Toggle View Options Panel Display") {
		@Override
		public boolean isEnabled() {
			putValue(AbstractAction.SELECTED_KEY, getPanelVisible());
			return true;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			setPanelVisible(!getPanelVisible());
		}
	};

	/**
	 * The factory which creates the visible content for this panel
	 */
	protected static SingleCDockableFactory dockableFactory = 
			(id) -> {		
				DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);
				// Initial placement as fractions of the base area: x 0.7, y 0.0, width 0.1, height
				// 0.75.
				dockable.setLocation(CLocation.base().normalRectangle(0.7, 0.0, 0.1, 0.75));
				// Neither closeable nor minimizable, so the panel is hidden only through
				// setPanelVisible, for example via ActionToggleDisplay.
				dockable.setCloseable(false);
				dockable.setMinimizable(false);
				dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.VIEW_SETTING, 16, 16));
				return dockable;
	};

	protected static OrbitGuiWS getWorkspace() {
		OrbitIO app = OrbitIO.getApp();
		return app == null ? null : app.getWorkspace();
	}

	public static void registerDockingUI() {

		// Registration happens once, so the factory and the window-closing listener are never
		// added twice.
		if (IsRegistered) {
			return;
		}

		OrbitGuiWS ws = getWorkspace();
		// Returns without setting IsRegistered, so a later call can retry once a workspace exists.
		if (ws == null) return;

		CControl dockControl = ws.getDockingController();

		dockControl.addSingleDockableFactory(ViewOptionsPanel.class.getName(), dockableFactory);

		IsRegistered = true;

		TheViewListener = new ViewAdapter() {
			@Override
			public void activeViewChanged(AAppView oldView, AAppView newView) {
				ViewOptionsPanel.notifyViewChange();
			}
		};

		// Listener-state changes refresh only when listeners are switched back on; dbLoaded always
		// refreshes.
		TheDbListener = new Db.DbListenerAdapter() {
			@Override
			public void dbObjectListenerStateChange(Db db,	boolean listenersEnabled) {				
				if (listenersEnabled) {
					ViewOptionsPanel.notifyViewChange();
				}
			};
			public void dbLoaded(Db db) {
				ViewOptionsPanel.notifyViewChange();
			};
		};

		// Restore visibility
		Settings s = Settings.getSettings("GUI");
		// The setting is read as a string and defaults to "true", so the panel shows when nothing
		// is saved. This must run after both listeners above are built, because showing a new
		// panel attaches them.
		setPanelVisible(Boolean.parseBoolean((String) s.getSetting(SettingNameVisible, "true")));

		ws.getMainFrame().addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Save state of visibility of this panel
				Settings s = Settings.getSettings("GUI");

				s.putSetting(SettingNameVisible, getPanelVisible());
				s.save();
			}
		});
	}

	public static boolean getPanelVisible() {
		return ThePanel != null;
	}

	public static void setPanelVisible(boolean show) {
		setPanelVisible(show, false);
	}

	/**
	 * With fromXML set, the workspace is not asked to show or hide anything. The existing
	 * dockable, found under the class name, just gets this panel as its content, title and
	 * toolbar.
	 */
	public static void setPanelVisible(boolean show, boolean fromXML) {

		OrbitIO app = OrbitIO.getApp();
		OrbitGuiWS ws = app == null ? null : app.getWorkspace();
		if (ws == null) {
			ALog.logError("Unable to show the View Options Panel, unable to find an OrbitIO GUI workspace.");
			assert(false);
			return;
		}

		// Listeners are attached only when a new panel is created; showing an already live panel
		// adds nothing.
		if (show && ThePanel == null) {
			ThePanel = new ViewOptionsPanel();

			// The panel must be notified when the active view or a DB listener state change
			Db.addDbListener(TheDbListener);
			ws.addViewListener(TheViewListener);
		}
		if (!fromXML) {
			DefaultSingleCDockable dock = ws.setSingleDockableVisible(ThePanel, show, null);
			if (dock != null) {
				// The toolbar is installed whenever the workspace hands back a dockable.
				ViewOptionDockUI.installToolBar(dock);
			}
		}
		else {
			if (ThePanel != null) {
				DefaultSingleCDockable dock = ws.getSingleDockable(ThePanel.getClass().getName());

				if (dock != null) {
					dock.getContentPane().removeAll();
					dock.getContentPane().add(ThePanel);
					dock.setTitleText(ThePanel.getName());
					ViewOptionDockUI.installToolBar(dock);
				}
			}
		}

		// If the panel is turned off, reset it for the next view
		if (!show && ThePanel != null) {
			// Dropping the reference means the next show builds a fresh panel bound to the then
			// current view.
			ThePanel = null;
		}
	}

	/**
	 * A 2D view refreshes its canvas and a 3D view repaints; any other view type, including null,
	 * is left alone.
	 */
	protected static void refreshView(AAppView v) {
		if (v instanceof DesignView2D) {
			((DesignView2D)v).getCanvas().refresh();
		}
		else if (v instanceof DesignView3D) {
			((DesignView3D)v).repaint();
		}
	}

	protected void refreshView() {
		refreshView(mView);
	}

	protected AAppView mView = null;

	protected ViewPanel mLayerOpts, mObjectOpts;
	protected ViewOptionsToolBar mOptionBar;

	public ViewOptionsPanel() {
		setName("View Options");

		GridBagManager l = GridBagManager.layout(this);

		JTabbedPane pane = new JTabbedPane();
		mLayerOpts = new ViewPanel(ViewPanel.Mode.LAYER);
		mObjectOpts = new ViewPanel(ViewPanel.Mode.OBJECT);
		mOptionBar = new ViewOptionsToolBar();

		pane.addTab("Layers", mLayerOpts);
		pane.addTab("Objects", mObjectOpts);

		l.add(pane, GridBagManager.FILLALL_REMAINX.noInsets());
		l.newline();
		l.add(mOptionBar, GridBagManager.FILLX.noInsets());

		// Binds at once; addNotify rebinds on attach and removeNotify unbinds on detach, so
		// listeners are released while the panel is not displayed.
		setView(OrbitIO.getCurView());
	}

	@Override
	public void addNotify() {
		super.addNotify();
		setView(OrbitIO.getCurView());
	}

	@Override
	public void removeNotify() {
		// Detaches the listeners from the old view first; with mView then null, later
		// enableListeners calls do nothing.
		setView(null);
		super.removeNotify();
	}

	public static void notifyViewChange() {
		OrbitGuiWS ws = getWorkspace();
		AAppView view = ws == null ? null : ws.getCurrentView();
		// The listeners stay registered after the panel is hidden
		if (ThePanel != null) {
			ThePanel.setView(view);
		}
	}

	public void setView(AAppView view) {
		// Detaching runs while mView and the subpanels still refer to the old view, so removal
		// targets the old Db, colorizer and canvas. Attaching runs only after all three parts have
		// switched.
		enableListeners(false);
		mView = view;
		mLayerOpts.setView(view);
		mObjectOpts.setView(view);
		mOptionBar.setView(view);

		enableListeners(true);
	}

	protected void enableListeners(boolean enable) {
		// With no view there is nothing to attach or detach.
		if (mView == null) {
			return;
		}

		// Monitor for substrate/layer changes, need to reflect these in the UI
		Db db = mView.getDb();
		if (db != null) {

			if (enable) {
				registerClassListener(db.getDbClass(Substrate.class));
				registerClassListener(db.getDbClass(Layer.class));
			} else {
				// Removes every DbClass recorded for this Db in the registry, not just looked-up
				// classes.
				deregisterClassListeners(db);
			}
		}

		ViewColorizer vc = getColorizer();
		if (vc != null) {
			if (enable) {
				vc.addChangeListener(mColorizerListener);
			} else {
				vc.removeChangeListener(mColorizerListener);
			}
		}

		if (mView instanceof DesignView2D) {			
			DesignCanvas2D canvas = ((DesignView2D)mView).getCanvas();
			if (canvas != null) {
				if (enable) {
					// When the canvas fires a "Colorizer" property change, mNewColorizerListener
					// pushes the new colorizer to both tabs and the toolbar.
					canvas.addPropertyChangeListener(mNewColorizerListener);
				} else {
					canvas.removePropertyChangeListener(mNewColorizerListener);
				}
			}
		}

	}

	/**
	 * Map database -> classes registered as listeners
	 */
	Map<Db,List<DbClass>> mDb2RegisteredClassListeners = new WeakHashMap<>();

	/**
	 * Each registration is recorded per Db in mDb2RegisteredClassListeners, so
	 * deregisterClassListeners can undo exactly what was added. The weak map does not keep a Db
	 * alive.
	 */
	protected void registerClassListener(DbClass dbc) {
		if (dbc == null) return;

		// Listens only for the event types returned by getUpdated.
		dbc.addObjectListener(mDboListener, DbClass.DbObjectEventType.getUpdated());

		// Register this listener
		mDb2RegisteredClassListeners.computeIfAbsent(dbc.getDb(), db -> new LinkedList<>()).add(dbc);
	}

	protected void deregisterClassListeners(Db db) {

		// Nothing was registered for this database
		List<DbClass> registered = mDb2RegisteredClassListeners.get(db);
		if (registered == null) return;

		// De-register listeners
		for (DbClass dbc : registered) {
			dbc.removeObjectListener(mDboListener, DbClass.DbObjectEventType.getUpdated());
		}

		// Remove these listeners
		mDb2RegisteredClassListeners.remove(db);
	}

	protected DbClass.DbObjectListener mDboListener = new DbClass.DbObjectAdapter() {
		public void addedObject(DbClass.ObjectAdd add) {
			refresh();
		}

		public void removedObject(DbClass.ObjectRemove remove) {
			refresh();
		}

		public void changedObject(DbClass.ObjectChange change) {
			refresh();
		}

		protected boolean mRefreshPending = false;
		// Coalesces bursts: the first event schedules one refresh, and any events arriving before
		// it runs are dropped. For example, 50 changes in one burst give one refresh. The finally
		// block clears the flag even if setView throws, so later events can schedule again.
		protected void refresh() {
			// Don't rapid-fire refreshes
			if (mRefreshPending) return;
			mRefreshPending = true;

			// Make sure it is triggered on the awt thread
			EventQueue.invokeLater(() -> {
				try {
					mLayerOpts.setView(mView);
					mObjectOpts.setView(mView);
				} finally {
					mRefreshPending = false;
				}

			});
		}
	};

	/**
	 * Names starting with "Color:LayerKey" or "Visible:LayerKey" repaint the layers tab; every
	 * other change, including one with a null name, repaints the objects tab.
	 */
	protected PropertyChangeListener mColorizerListener = (e) -> {
		String prop = e.getPropertyName();
		if (prop != null && (prop.startsWith("Color:LayerKey") || prop.startsWith("Visible:LayerKey"))) {
			mLayerOpts.repaint();
		} else {
			mObjectOpts.repaint();
		}		
	};

	protected PropertyChangeListener mNewColorizerListener = (e) -> {
		String prop = e.getPropertyName();
		if (prop.equals("Colorizer")) {
			// The new value is cast straight to ViewColorizer, so this property must carry one.
			ViewColorizer c = (ViewColorizer) e.getNewValue();
			mLayerOpts.setColorizer(c);
			mObjectOpts.setColorizer(c);
			mOptionBar.setColorizer(c);
		}
	};

	/**
	 * The database and colorizer are taken from the layers tab, not from mView.
	 */
	public Db getDb() {
		return mLayerOpts.getDb();
	}

	protected ViewColorizer getColorizer() {
		return mLayerOpts.getColorizer();
	}

	/**
	 * This action refreshes the view options panel by resetting it to the current view
	 */
	public static class ActionRefreshNodes extends AbstractAction {

		/**
		 * The accelerator comes from the hotkey registered as "UI Refresh".
		 */
		public ActionRefreshNodes() {
			super("Refresh All Nodes", OrbitIcons.REFRESH);
			putValue(ACCELERATOR_KEY, OrbitHotkey.getKeyStroke("UI Refresh"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Does nothing while the panel is hidden.
			if (ThePanel != null) {
				// Change the view to cause a full refresh
				ThePanel.setView(OrbitIO.getCurView());
			}
		}

	}



}
