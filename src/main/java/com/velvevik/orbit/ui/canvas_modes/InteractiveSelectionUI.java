/*
 * Manages a dockable selection-filter panel whose widgets decide what an interactive selection
 * picks in a 2D design view. Static state holds the one live SelectDockPanel plus one view
 * listener and one database listener, which rebuild that panel for the active view whenever the
 * view or database changes. SelectionPanel turns its widget state either into a SelectionCriteria
 * object or into a run of Cp.exec "Selection.*" script commands that clears earlier criteria
 * first. SelectFilter finds the SelectionPanel in the docking tree and lets InteractiveSelectMode
 * read and drive it. Registration needs an existing GUI workspace and happens at most once.
 */
package com.velvevik.orbit.ui.canvas_modes;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.common.CContentArea;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.CStation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCommonDockable;

import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.SelectionCriteria;
import com.velvevik.acl.db.Selector;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.render.SubstrateListRenderer;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.APolygon;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.ASeparator;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.FilterByPropertyNameValuePanel;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.SelectionCriteriaUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Static-only holder: the private constructor blocks instances and all shared state lives in
 * static fields, so every caller sees the same panel and listeners.
 */
public class InteractiveSelectionUI {

  private InteractiveSelectionUI() {
  }

  protected static final int DefaultDescriptorSelIdx = 1;

  /**
   * Set once the dock factory is installed; it stays false while no workspace exists, so a later
   * registerDockingUI call can retry.
   */
  private static boolean isRegistered = false;
  /**
   * The one live dock panel, or null while hidden; getPanelVisible reports visibility purely from
   * this being non-null.
   */
  private static SelectDockPanel thePanel = null;
  /**
   * Both listeners are assigned in registerDockingUI and do nothing but forward events to
   * notifyViewChange.
   */
  private static ViewListener theViewListener = null;
  private static Db.DbListener theDbListener = null;

  /**
   * These strings are shown as combo entries and are also compared by value when criteria are
   * built, so the displayed text is the key; Inside maps to AreaMode.Contain and Touching to
   * AreaMode.Touch.
   */
  public static final String AREA_INSIDE = "Inside";
  public static final String AREA_TOUCH = "Touching";
  /**
   * Single item makes both criteria paths request single-item point selection; All items leaves
   * that unset.
   */
  public static final String CLICKMODE_ALLITEMS = "All items";
  public static final String CLICKMODE_SINGLEITEM = "Single item";

  /**
   * Key in the "GUI" settings under which panel visibility is saved when the main window closes
   * and read back at registration.
   */
  public static final String settingNameVisible = "SelectDockPanelVisible";

  /**
   * Builds the dock for a given id; it is registered under SelectDockPanel's class name, which is
   * also the id setPanelVisible looks up when a layout is restored from XML.
   */
  private final static SingleCDockableFactory dockableFactory;

  static {
    // This static block must come before the one calling registerDockingUI, because Java runs
    // static initializers in source order and registration hands this factory to the docking
    // controller.
    dockableFactory = id -> {
      // the selection filter dock.
      DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);
      // Default placement is a strip starting at 0.95 of the base area's width, 0.05 wide and full
      // height, which puts it on the right edge.
      dockable.setLocation(CLocation.base().normalRectangle(0.95, 0.0, 0.05, 1.0));
      dockable.setCloseable(true);
      dockable.setMinimizable(false);
      dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.SELECT, 16, 16));

      // Focusing the dock switches the workspace into interactive select mode, so the filter edits
      // a live mode; the action is invoked with a null event.
      dockable.addFocusListener(new CFocusListener() {
        public void focusGained(CDockable d) {
          final OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
          ws.getAction("StartInteractiveSelectMode").actionPerformed(null);
        }

        public void focusLost(CDockable d) {
        }
      });
      return dockable;
    };
  }

  static {
    // Runs at class load; if no workspace exists yet it returns without marking registration,
    // leaving later calls to retry.
    registerDockingUI();
  }

  /**
   * Null when there is no application or no workspace.
   */
  private static OrbitGuiWS getWorkspace() {
    final OrbitIO app = OrbitIO.getApp();
    return app == null ? null : app.getWorkspace();
  }

  /**
   * Pushes the workspace's current view, or null, into the panel; a null view makes setView clear
   * the panel's Db and return.
   */
  public static void notifyViewChange() {
    final OrbitGuiWS ws = getWorkspace();
    final AAppView view = ws == null ? null : ws.getCurrentView();
    notifyViewChange(view);
  }

  /**
   * Does nothing while the panel is hidden, so a hidden panel is not rebuilt on every view switch.
   */
  public static void notifyViewChange(final AAppView newView) {
      if (thePanel != null) {
          thePanel.setView(newView);
      }
  }
  public static boolean getPanelVisible() {
      return thePanel != null;
  }

  /**
   * Normal show/hide path; fromXML is false, so the workspace shows or hides the dock itself.
   */
  public static void setPanelVisible(final boolean show) {
      setPanelVisible(show, false);
  }
  
  /**
   * With fromXML true the dock already exists from a restored layout and only needs the panel put
   * inside it; otherwise the workspace toggles the dock. Showing creates the panel and attaches
   * the listeners only when no panel exists, and hiding drops the reference, so the next show
   * builds a fresh panel.
   */
  public static void setPanelVisible(final boolean show, final boolean fromXML) {
    final OrbitIO app = OrbitIO.getApp();
    final OrbitGuiWS ws = app == null ? null : app.getWorkspace();
    if (ws == null) {
      ALog.logError("Unable to show the View Options Panel, unable to find an OrbitIO GUI workspace.");
      // With assertions enabled this throws after logging; otherwise the call just returns.
      assert (false);
      return;
    }
    // Creates only when none exists, so repeated show calls keep one panel.
    if (show && thePanel == null) {
        thePanel = new SelectDockPanel(app.getCurrentDb());
        Db.addDbListener(theDbListener);
        ws.addViewListener(theViewListener);
    }
    if (!fromXML) {
        ws.setSingleDockableVisible(thePanel, show, null);
    } else {
        if (thePanel != null) {
            // The factory built this dock with no content, so the existing panel is placed in it
            // and its name becomes the title.
            DefaultSingleCDockable dock = ws.getSingleDockable(thePanel.getClass().getName());
            if (dock != null) {
                dock.getContentPane().removeAll();
                dock.getContentPane().add(thePanel);
                dock.setTitleText(thePanel.getName());
            }
        }
    }

    // Dropping the reference is what marks the panel hidden for getPanelVisible and
    // notifyViewChange.
    if (!show && thePanel != null) {
        thePanel = null;
    }
  }

  /**
   * Once it succeeds it never runs again: it installs the dock factory, registers Selection,
   * builds the two listeners, restores the saved visibility and saves it again when the main
   * window closes.
   */
  public static void registerDockingUI() {
    if (isRegistered) {
      return;
    }
    final OrbitGuiWS ws = getWorkspace();
    if (ws == null) {
      return;
    }
    final CControl dockControl = ws.getDockingController();
    dockControl.addSingleDockableFactory(SelectDockPanel.class.getName(), dockableFactory);
    isRegistered = true; // regardless of which way it works, do not try again.
    Selection.register();

    // A newly opened view and a change of active view both rebuild the panel for that view.
    theViewListener = new ViewAdapter() {
      @Override
      public void activeViewChanged(final AAppView oldView, final AAppView newView) {
        notifyViewChange(newView);
      }

      @Override
      public void viewOpened(final AAppView view) {
        notifyViewChange(view);
      }
    };

    // Rebuilds for the current view when a database finishes loading or its object listeners are
    // re-enabled; disabling them is ignored.
    theDbListener = new Db.DbListenerAdapter() {
      public void dbObjectListenerStateChange(Db db, boolean listenersEnabled) {
        if (listenersEnabled) {
            notifyViewChange();	  
        }
      }

      public void dbLoaded(Db db) {
        notifyViewChange();
      }
    };

    final Settings s = Settings.getSettings("GUI");
    // A missing setting defaults to "true", so the panel shows on first run.
    final boolean b = Boolean.parseBoolean((String)s.getSetting(settingNameVisible, "true"));
    // Runs after both listeners exist, because creating the panel here registers them.
    setPanelVisible(b);

    // Visibility is persisted when the window is closing, not on each toggle.
    ws.getMainFrame().addWindowListener(new WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        final Settings s = Settings.getSettings("GUI");
        s.putSetting(settingNameVisible, InteractiveSelectionUI.getPanelVisible());
        s.save();
      }
    });
    
    ws.addViewListener(theViewListener);
    Db.addDbListener(theDbListener);

  }

  /**
   * Streams a station's direct children by index, from 0 to getDockableCount()-1.
   */
  public static Stream<Dockable> getDockableChildren(final DockStation ds) {
    return AIterableItr.itr(ds.getDockableCount(), idx -> ds.getDockable(idx)).stream();
  }

  /**
   * Depth-first and pre-order: each nested station appears before its own descendants. Example: a
   * station holding A and a station S that holds B yields A, S, B.
   */
  public static Stream<Dockable> getDockableDescendants(final DockStation ds) {
    return getDockableChildren(ds).flatMap(d -> {
      final DockStation s = d.asDockStation();
      if (s != null) {
        return Stream.concat(Stream.of(d), getDockableDescendants(s));
      }
      return Stream.of(d);
    });
  }

  /**
   * Streams the top-level stations of a content area; SelectFilter.init walks each of them with
   * getDockableDescendants.
   */
  public static Stream<CStation<?>> getCStations(final CContentArea ca) {
    return AIterableItr.itr(ca.getStations()).stream();
  }

  /**
   * Recursively sets the enabled state of every descendant; the container passed in keeps its own
   * state.
   */
  private static void enableComponents(final Container container, final boolean enable) {
		Component[] components = container.getComponents();
		
		for (Component component : components) {
			component.setEnabled(enable);
			if (component instanceof Container) {
				enableComponents((Container) component, enable);
			}
		}
	}	
  
  /**
   * Like enableComponents but it accepts null, and it is the entry point used for whole
   * SelectionPanel instances; the panel itself keeps its own enabled state.
   */
  private static void enablePanel(final JPanel panel, final boolean enable) {
    if (panel == null) {
        return;
    }
	Component[] components = panel.getComponents();
	
	for (Component component : components) {
		component.setEnabled(enable);
		if (component instanceof Container) {
			enableComponents((Container) component, enable);
		}
	}
  }
  
  /**
   * Attaches action to every button, ItemSelectable and JList in the tree. AbstractButton is
   * itself ItemSelectable, so a button gets both an action and an item listener and one click can
   * run the action twice; combo boxes also fire item events for both deselect and select. The
   * action must therefore tolerate repeated runs.
   */
  private static void addDeeplyActionListener(final Container container, final Runnable action) {
    Component[] components = container.getComponents();
    for (Component component : components) {
      if (component instanceof Container) {
        addDeeplyActionListener((Container) component, action);
      }
      if (component instanceof AbstractButton) {
        ((AbstractButton) component).addActionListener(e -> action.run());
      }
      if (component instanceof ItemSelectable) {
        ((ItemSelectable) component).addItemListener(e -> action.run());
      }
      if (component instanceof JList) {
        ((JList<?>) component).addListSelectionListener(e -> action.run());
      }
    }
  }


  /**
   * Dock content: a scrolling SelectionPanel above save and load toolbar buttons and a Select All
   * button. setView replaces the selection panel rather than updating it, so other code must fetch
   * it through getSelectionPanel and not keep an old reference.
   */
  public static class SelectDockPanel extends JPanel {

    /**
     * Db of the view last passed to setView; null after a view without a Db.
     */
    protected Db mDb;
    protected SelectionPanel mSelPanel;
    protected JButton mSelectNow;

    public SelectDockPanel(final Db db) {
      mDb = db;
      setName("Selection Filter");

      // add the components to the panel
      final GridBagManager l = new GridBagManager(this);
      // Built before any view is known; the first setView call that has a Db replaces it.
      mSelPanel = new SelectionPanel(mDb);
      //add scroll pane to selection panel
      JScrollPane scrollPane = new JScrollPane(mSelPanel);
      scrollPane.getVerticalScrollBar().setUnitIncrement(16);
      // Spans the three button columns of the row below.
      l.add(scrollPane, GridBagManager.FILLALL.width(3));
      l.newline();
      
      // The buttons show icons only; the action names move into tooltips.
      final JButton saveBtn = new JButton(mActionSave);
      final JButton loadBtn = new JButton(mActionLoad);
      saveBtn.setText("");
      saveBtn.setToolTipText("Save Criteria...");
      loadBtn.setText("");
      loadBtn.setToolTipText("Load Criteria...");
      UIUtil.makeToolBarButton(saveBtn);
      UIUtil.makeToolBarButton(loadBtn);

      l.add(saveBtn, GridBagManager.LEFT);
      l.add(loadBtn, GridBagManager.LEFT);
      mSelectNow = new JButton(selectNow);

      l.add(mSelectNow, GridBagManager.RIGHT);
    }

    /**
     * Rebuilds the whole panel for view. A null view or a view without a Db returns early and
     * leaves the old widgets in place. Widgets are enabled only when the view is a DesignView2D in
     * InteractiveSelectMode, and in that case the mode's criteria are loaded into the new
     * SelectionPanel and the mode gets a new SelectFilter.
     */
    public void setView(final AAppView view) {
      final Db db = view == null ? null : view.getDb();

      mDb = db;

      if (mDb == null) {
        return;
      }

      removeAll();

      final GridBagManager l = new GridBagManager(this);

      final boolean enable = view instanceof DesignView2D && ((DesignView2D) view).getCurMode() instanceof InteractiveSelectMode;
      SelectionCriteria sc = null;

      if (enable) {
          InteractiveSelectMode mode = (InteractiveSelectMode) ((DesignView2D) view).getCurMode();
          // Read before mSelPanel is replaced, so the mode's current settings carry over into the
          // new widgets.
          sc = mode.getCriteria();
      }
      // Must be assigned before the SelectFilter below is created, because SelectFilter.init finds
      // this dock and takes whatever selection panel it holds at that moment.
      mSelPanel = new SelectionPanel(mDb);

      enablePanel(mSelPanel, enable);

      if (enable) {
          mSelPanel.setCriteria(sc);
          //need to reassign selectFilter for mode
          InteractiveSelectMode mode = (InteractiveSelectMode) ((DesignView2D) view).getCurMode();
          mode.setSelectFilter(new SelectFilter((DesignView2D) view));
      }

      // add the components to the panel
      //add scroll pane to selection panel
      JScrollPane scrollPane = new JScrollPane(mSelPanel);
      scrollPane.getVerticalScrollBar().setUnitIncrement(16);
      l.add(scrollPane, GridBagManager.FILLALL.width(3));
      l.newline();

      final JButton saveBtn = new JButton(mActionSave);
      final JButton loadBtn = new JButton(mActionLoad);
      saveBtn.setText("");
      saveBtn.setToolTipText("Save Criteria...");
      loadBtn.setText("");
      loadBtn.setToolTipText("Load Criteria...");
      UIUtil.makeToolBarButton(saveBtn);
      UIUtil.makeToolBarButton(loadBtn);

      l.add(saveBtn, GridBagManager.LEFT);
      l.add(loadBtn, GridBagManager.LEFT);

      mSelectNow = new JButton(selectNow);
      l.add(mSelectNow, GridBagManager.RIGHT);
    }

    public SelectionPanel getSelectionPanel() {
      return mSelPanel;
    }

    /**
     * Select All pushes the panel's criteria as recorded commands with no event modifiers, then
     * selects with a null geometry. A null geometry matches neither the ARect nor the APolygon
     * branch of selectUsingCurrentCriteria, so only Selection.select() is sent after the criteria.
     */
    protected Action selectNow = new AbstractAction("Select All", 
    		UIUtil.getScaledIcon(UIManager.getIcon("CDNS.selectAllIcon"), 16, 16)){
      @Override
      public void actionPerformed(ActionEvent e) {
        // apply this filter
        if (OrbitIO.getCurDb() != null) {
            mSelPanel.createSelectionCriteria(0, true);
            mSelPanel.selectUsingCurrentCriteria(null);
        }
      }
    };

    protected Action mActionSave = new AbstractAction("Save Criteria...", UIUtil.getScaledIcon(OrbitIcons.EXPORT, 16, 16)) {
      public void actionPerformed(ActionEvent e) { 
        // Pushes the widgets into Selection without recording, so the criteria read back on the
        // next line match the panel.
        mSelPanel.createSelectionCriteria(0, false);
        
        final SelectionCriteria sc = Selection.getSelectionCriteria();


        // The name and icon of the last loaded or saved criteria become the dialog's starting
        // values.
        if (mSelPanel.mCurrentCriteria != null) {
          sc.setName(mSelPanel.mCurrentCriteria.getName());
          sc.setIconSmall(mSelPanel.mCurrentCriteria.getIconSmall());
        }
        
        // get all saved criteria
        final List<SelectionCriteria> items = SelectionCriteria.getSavedCriteria();
        // ask the user for a name
        SelectionCriteriaUI.EditDialog dlg = new SelectionCriteriaUI.EditDialog(SelectDockPanel.this);
        dlg.setTitle("Save Criteria");
        dlg.setWarnOverwrite(true);
        dlg.showDialog(sc, items, new SelectionCriteriaUI.DialogComplete() {
          @Override public void oked(SelectionCriteria selected) {
            // remove the old criteria if one exists with the sames name
            SelectionCriteria exist = items.stream().filter(SelectionCriteria.predicateName(sc.getName())).findFirst().orElse(null);
            if (exist != null) {
              items.remove(exist);
            }

            // add the new criteria and save the list
            items.add(sc);
            // The list is stored in SelectionCriteria's natural order.
            Collections.sort(items);
            SelectionCriteria.saveCriteria(items);
            // Becomes the current criteria, whose name and icon seed the next save.
            mSelPanel.setCurrentCriteria(sc);
          }
        });        
      }
    };

    protected Action mActionLoad = new AbstractAction("Load Criteria...", UIUtil.getScaledIcon(OrbitIcons.IMPORT, 16, 16)) {
      public void actionPerformed(ActionEvent e) { 
        // Applies the chosen saved criteria to the widgets of the current selection panel.
        SelectionCriteriaUI.SelectionCriteriaList dlg = new SelectionCriteriaUI.SelectionCriteriaList(SelectDockPanel.this);
        dlg.showDialog(new SelectionCriteriaUI.DialogComplete() {
          @Override public void oked(final SelectionCriteria sc) {
            mSelPanel.setCriteria(sc);
          }
        });
      }
    };

  }

  /**
   * Handle through which an InteractiveSelectMode reads and changes the selection widgets. It
   * binds to the SelectionPanel the docked panel holds when it is built, so it must be recreated
   * whenever that panel is rebuilt, as setView does.
   */
  public static class SelectFilter {

    protected Db mDb;
    protected DesignView2D mView;
    protected SelectionPanel mSelPanel;       // the selection panel
    protected SelectDockPanel mSelDockPanel;

    protected SelectFilter(final DesignView2D v) {
      mDb = v.getDb();
      mView = v;

      init();
    }

    /**
     * Searches every dock in every station for a SelectDockPanel and uses its selection panel; if
     * none is docked it shows the panel, which creates thePanel, and uses that one. Widgets are
     * enabled only while the current view is in InteractiveSelectMode.
     */
    protected void init() {
      final CControl dockControl = OrbitIO.getApp().getWorkspace().getDockingController();
      Optional<CDockable> dbSelectDock = getCStations(dockControl.getContentArea())
              .flatMap(cs -> getDockableDescendants(cs.getStation()))
              .filter(d -> d instanceof DefaultCommonDockable)
              .map(d -> ((DefaultCommonDockable) d).getDockable())
              .filter(d -> d instanceof SelectDockPanel)
              .findFirst();
      if (dbSelectDock.isPresent()) {
          SelectDockPanel prev = (SelectDockPanel)dbSelectDock.get();
          mSelPanel = ((SelectDockPanel) prev).getSelectionPanel();
      }

      if (mSelPanel == null) {
        setPanelVisible(true);
        mSelPanel = thePanel.getSelectionPanel();
      }

      DesignView2D v = (DesignView2D)OrbitIO.getCurView();
      boolean enablePanel = true;

      if (v == null || !(v.getCurMode() instanceof InteractiveSelectMode)) {
          enablePanel = false;
      }

      enableSelectionPanel(enablePanel);
      mSelPanel.requestFocus();
    }

    public String getGeometryType() {
      return mSelPanel.getGeometryMode();
    }

    /**
     * Repaints the selection overlay of the current interactive select mode.
     */
    protected ActionListener mGeometryChanged = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        AAppView v = OrbitIO.getCurView();
        if (v instanceof DesignView2D) {
          DesignView2D v2d = (DesignView2D) v;
          DesignView2D.ViewMode m = v2d.getCurMode();
          if (m instanceof InteractiveSelectMode) {
            InteractiveSelectMode ism = (InteractiveSelectMode) m;
            ism.repaintOverlay();
          }
        }
      }
    };

    public void setOutlineOnlyMode(boolean flag) {
      mSelPanel.setOutlineOnlyMode(flag);
    }

    public void selectUsingCurrentCriteria(AGeom worldGeom) {
      mSelPanel.selectUsingCurrentCriteria(worldGeom);
    }

    public String getAreaMode() {
      return mSelPanel.getAreaMode();
    }
    
    public String getLimitToSubstrateKey() {
      return mSelPanel.getLimitToSubstrateKey();
    }

    public Selection.Mode getSelectionMode() {
      return mSelPanel.getSelectionMode();
    }
    
    /**
     * Combines the panel's mode with the event's modifier keys through InteractiveSelectMode.
     */
    public Selection.Mode getModifiedSelectionMode(int modifiers) {
        return InteractiveSelectMode.getModifiedSelectionMode(getSelectionMode(), modifiers);
    }

    public boolean getSelectHidden() {
      return mSelPanel.mCbSelectHidden.isSelected();
    }

    public Stream<String> getFilterCreationCmds() {
      return mSelPanel.mFilterCreationCommands.stream();
    }

    public boolean getFilterNetsConnected() {
      return mSelPanel.mCbNetsConnected.isSelected();
    }

    public String getSelectionObjectTypeStr() {
      return mSelPanel.getSelectionObjTypeStr();
    }

    public String getSelectorName() {
      return mSelPanel.getSelectorName();
    }

    /**
     * Null when no property filter is chosen.
     */
    public String getSelectionFilterProp() {
      Selector.Property<?> prop = mSelPanel.mFilterByPropertyValuePanel.getFilterProperty();
      return prop != null ? prop.getName() : null;
    }

    public Selector.Property<?> getSelectionFilterProperty() {
      return mSelPanel.mFilterByPropertyValuePanel.getFilterProperty();
    }

    public IterableIterator<Object> getSelectionItems() {
      return mSelPanel.mFilterByPropertyValuePanel.getPropValueSelectedItems();
    }
 
    protected SelectionCriteria getCriteria() {
    	return mSelPanel.getCriteria();
    }

    /**
     * Null is ignored; otherwise the widgets take sc and it also becomes the current criteria that
     * Save reuses.
     */
    protected void setCriteria(SelectionCriteria sc) {
    	if (sc == null) return;
    	
    	mSelPanel.setCriteria(sc);
    	setCurrentCriteria(sc);
    }
    
    protected void setCurrentCriteria(SelectionCriteria sc) {
    	mSelPanel.setCurrentCriteria(sc);
    }
    
    public void setPointSelectionMode(String mode) {
    	mSelPanel.setPointSelectionMode(mode);
    }
    
    public String getPointSelectionMode() {
    	return mSelPanel.getPointSelectionMode();
    }
    
    public void setGeometryMode(String s) {
    	mSelPanel.setGeometryMode(s);
    }
    
    public String getGeometryMode() {
    	return mSelPanel.getGeometryMode();
    }
    
    public void setAreaTouchMode(String mode) {
    	mSelPanel.setAreaTouchMode(mode);
    }
    
    public String getAreaTouchMode() {
    	return mSelPanel.getAreaTouchMode(); 
    }

    public void enableSelectionPanel(final boolean enable) {
    	enablePanel(mSelPanel, enable);
    }
    
    /**
     * b is the record flag passed to every Cp.exec call.
     */
    public void createSelectionCriteria(int modifiers, boolean b) {
    	mSelPanel.createSelectionCriteria(modifiers, b);    	
    }
  }

  /**
   * Holds the selection widgets in three sections: object type, property filter and mode. Every
   * widget change runs mUpdateModeCriteria, which hands a freshly built SelectionCriteria to the
   * active InteractiveSelectMode; setCriteria switches that off while it fills the widgets.
   */
  protected static class SelectionPanel extends JPanel {

    protected Db mDb;
    protected JComboBox<Selection.Mode> mCboMode;
    protected JComboBox<String> mCboSelectorModifier;
    protected JComboBox<Substrate> mCboSubstrate;
    protected FilterByPropertyNameValuePanel mFilterByPropertyValuePanel = null;
    protected JCheckBox mCbNetsConnected;
    protected JCheckBox mCbSelectHidden;
    /**
     * The registered descriptors sorted by their place in mObjectNames; each one gets one radio
     * button, paired with it in mDescBtnGroup.
     */
    protected List<Selector.Descriptor<? extends DbObject>> mDescriptors;
    protected List<APair<Selector.Descriptor<? extends DbObject>,JRadioButton>> mDescBtnGroup;
    protected JComboBox<String> mPointSelectionMode;
    protected JComboBox<String> mAreaTouchMode;
    protected JComboBox<String> mGeometryMode;
    protected boolean mOutlineOnlyMode = false;
    /**
     * Last loaded or saved criteria; only its name and icon are reused when saving.
     */
    protected SelectionCriteria mCurrentCriteria = null;
    
    /**
     * Returns the descriptor of the selected radio button, or the first pair's descriptor if none
     * is selected; at least one descriptor must exist, since get(0) on an empty list throws.
     */
    public Selector.Descriptor<? extends DbObject> getSelectedDescriptor() {
    	for (APair<Selector.Descriptor<? extends DbObject>,JRadioButton> p : mDescBtnGroup) {
    		if (p.getSecond().isSelected()) return p.getFirst();
    	}
    	
    	// No radio button is selected, Normally, the first radio button is selected
    	return mDescBtnGroup.get(0).getFirst();
    }

    public void setOutlineOnlyMode(boolean flag) {
      mOutlineOnlyMode = false;  // clear only mode incase it was set somewhere else
    }

    /**
     * Inside maps to Contain; Touching, or any other entry, maps to Touch.
     */
    public String getAreaMode() {
      if (getAreaTouchMode().equals(AREA_INSIDE)) {
        return Selection.AreaMode.Contain.toString();
      }
      return Selection.AreaMode.Touch.toString();
    }

    public void setCurrentCriteria(SelectionCriteria sc) {
    	mCurrentCriteria = sc;
    }
    /**
     * An ARect is sent as left, bottom, right, top; any other non-null geometry is cast to
     * APolygon and sent point by point, the first point with true and the rest with false.
     * Example: a triangle (0,0), (10,0), (0,10) gives one true call and two false calls. Null
     * sends neither, so only Selection.select() runs.
     */
    public void selectUsingCurrentCriteria(AGeom worldGeom) {
      ARect worldRect = null;
      APolygon worldPoly = null;

      if (worldGeom instanceof ARect) {
        worldRect = (ARect) worldGeom;
      } else {
        worldPoly = (APolygon) worldGeom;
      }

      if (worldRect != null) {
        Cp.exec("Selection.setRect(%dL, %dL, %dL, %dL)", worldRect.left(), worldRect.bottom(), worldRect.right(),
            worldRect.top());
      }

      if (worldPoly != null) {
        Cp.exec("Selection.setPolygonPoint(%dL, %dL, true)", worldPoly.getPoint(0).getX(), worldPoly.getPoint(0).getY());

        for (int i = 1; i < worldPoly.getPointCount(); i++) {
          Cp.exec("Selection.setPolygonPoint(%dL, %dL, false)", worldPoly.getPoint(i).getX(), worldPoly.getPoint(i).getY());
        }
      }
      Cp.exec("Selection.select()");
    }
    public void setGeometryMode(String mode) {
    	mGeometryMode.setSelectedItem(mode);
    }
    
    public void setAreaTouchMode(String mode) {
    	mAreaTouchMode.setSelectedItem(mode);
    }
    
    public void setPointSelectionMode(String mode) {
     mPointSelectionMode.setSelectedItem(mode);
    }
    
    public String getGeometryMode() {
    	return (String)mGeometryMode.getSelectedItem();
    }

    public String getPointSelectionMode() {
     	return (String)mPointSelectionMode.getSelectedItem();
    }
    
    public String getAreaTouchMode() {
    	return (String)mAreaTouchMode.getSelectedItem();
    }
    
    public void setSelectedDescriptor(final Selector.Descriptor<? extends DbObject> s) {
    	for (APair<Selector.Descriptor<? extends DbObject>,JRadioButton> p : mDescBtnGroup) {
    		if (p.getFirst() ==  s) p.getSecond().setSelected(true);
    	}
    }

    public Selection.Mode getSelectedMode() { 
    	return (Selection.Mode)mCboMode.getSelectedItem();
    }
    
    public void setSelectedMode(final Selection.Mode mode) {
    	mCboMode.setSelectedItem(mode);
    }
    
    protected List<String> mFilterCreationCommands = new ArrayList<> ();
    /**
     * False while setCriteria fills the widgets, so their listener events do not send half-updated
     * criteria to the mode.
     */
    private boolean mUpdateModeSender = true;

    /**
     * Runs on every widget change: when the current view is a DesignView2D in
     * InteractiveSelectMode, the mode receives a SelectionCriteria built from the whole panel.
     */
    private Runnable mUpdateModeCriteria = () -> {
      if (!mUpdateModeSender) {
        return;
      }
      AAppView view = OrbitIO.getCurView();
      if (view instanceof DesignView2D) {
        DesignView2D d2d = (DesignView2D) view;
        if (d2d.getCurMode() instanceof InteractiveSelectMode) {
          SelectionCriteria sc = getCriteria();
          InteractiveSelectMode selMode = (InteractiveSelectMode) d2d.getCurMode();
          selMode.setCriteria(sc);
        }
      }
    };

    /**
     * Layout of the object radio buttons: each name is a label matched to a descriptor's user
     * name, and an empty string ends a row. Device and Bundle share the first row, Net and
     * Connection the second, and so on. The trailing empty string keeps index+1 in range for the
     * last name.
     */
    protected static final String[] mObjectNames = {
      "Device",
      "Bundle",
      "",
      "Net",
      "Connection",
      "",
      "Pin",
      "Wire",
      "",
      "Port",
      "Obstacle",
      "",
      "Via",
      "Shape",
      "",
      "Finger",
      "Term",
      "",
    };
    
    /**
     * Maps each name to its position in mObjectNames; the sort and the row-break check in
     * createObjectsPanel both rely on that.
     */
    protected static final Map<String,Integer> mDescriptorOrder = AUtil.indexMap(mObjectNames);

    private JPanel createObjectsPanel() {
      JPanel panel = new JPanel();
      GridBagManager l = new GridBagManager(panel);
      l.add(new ASeparator("Objects"), GridBagManager.FILLALL.width(2));
      l.newline();
      l.push(GridBagManager.LEFT.anchor(GridBagConstraints.NORTHWEST).width(2).insets(6, 0));
      GridBagManager.GridBagConstraintsEx cbOptConstrain = GridBagManager.LEFT.noInsets();

      // create a rational order
      mDescriptors = AUtil.linkedList(Selector.Registry.getDefault().getDescriptors().iterator());
      // Every registered descriptor's user name must appear in mObjectNames; a missing name gives
      // null from the map, and unboxing it throws.
      mDescriptors.sort((x, y) -> Integer.compare(mDescriptorOrder.get(x.getUserName()), mDescriptorOrder.get(y.getUserName())));

      // add radio button and descriptor selection
      ButtonGroup group = new ButtonGroup();
      mDescBtnGroup = new ArrayList<>();
      for (final Selector.Descriptor<?> d : mDescriptors) {
        final String text = d.getUserName();
        JRadioButton btn = new JRadioButton(text);
        l.add(btn, cbOptConstrain);
        mDescBtnGroup.add(new APair(d,btn));
        btn.addActionListener(mDoObjTypeChanged);
        // Starts a new row when the next slot is empty; for example, slot 2 after Bundle (index 1)
        // is empty, so Net begins the next row.
        if (mObjectNames[mDescriptorOrder.get(d.getUserName()) + 1 ].isEmpty()) {
          l.newline();
        }
        group.add(btn);
      }
      // Defaults to the first button, which is also what getSelectedDescriptor falls back to.
      if (!mDescBtnGroup.isEmpty()) {
        mDescBtnGroup.get(0).getSecond().setSelected(true);

      }
      l.addFillX();
      l.pop();
      l.newline();

      // create the advanced items panel
      JPanel optContent = l.push(GridBagManager.LEFT);
      l.add("Modifier:", GridBagManager.LEFT.insets(6, 0));
      // Outside doLayout, getSize reports at least the preferred width, so callers that size from
      // it see the full text width while the combo's own layout still uses its real bounds.
      mCboSelectorModifier = new JComboBox<String>() {
        private boolean layingOut = false;
        @Override
        public void doLayout() {
          layingOut = true;
          try {
            super.doLayout();
          }
          finally {
            layingOut = false;
          }
        }

        @Override
        public Dimension getSize() {
          Dimension dim = super.getSize();
          if (!layingOut) {
            dim.width = Math.max(dim.width, getPreferredSize().width);
          }
          return dim;
        }
      };
      mCboSelectorModifier.setSize(100, 16);
      l.add(mCboSelectorModifier, GridBagManager.FILLX);

      l.newline();
      l.add("Substrate:", GridBagManager.LEFT.insets(6, 0));
      mCboSubstrate = new SubstrateCombo();
      l.add(mCboSubstrate, GridBagManager.FILLX);

      l.newline();

      final Dimension dim = optContent.getPreferredSize();
      // Fixes the advanced block at 208 wide with its computed height, and caps it there so it
      // does not stretch.
      optContent.setPreferredSize(new Dimension(208, (int)dim.getHeight()));
      optContent.setMaximumSize(optContent.getPreferredSize());

      return panel;
    }

    /**
     * Substrate chooser that reloads from mDb each time its popup opens, keeping the previous
     * choice; a null item means no limit. It uses the same getSize widening as the modifier combo.
     */
    private class SubstrateCombo extends JComboBox<Substrate> {
      private boolean layingOut = false;

      SubstrateCombo() {
        setRenderer(new SubstrateListRenderer("<NONE>"));
        addPopupMenuListener(new PopupMenuListener() {
          @Override
          public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            Substrate preSel = (Substrate)mCboSubstrate.getSelectedItem();
            updateSubstrates(mDb, preSel);
          }

          @Override
          public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

          @Override
          public void popupMenuCanceled(PopupMenuEvent e) {}
        });
      }
      @Override
      public void doLayout() {
        layingOut = true;
        try {
          super.doLayout();
        }
        finally {
          layingOut = false;
        }
      }

      @Override
      public Dimension getSize() {
        Dimension dim = super.getSize();
        if (!layingOut) {
          dim.width = Math.max(dim.width, getPreferredSize().width);
        }
        return dim;
      }
    }

    /**
     * Builds the tool, mode, area and click combos. Entry order matters because the constructor
     * and updateModeOptions select by index: area Touching is 0 and Inside 1; click Single item is
     * 0 and All items 1.
     */
    private JPanel createModePanel() {
      JPanel panel = new JPanel();
      GridBagManager l = new GridBagManager(panel);
      l.add(new ASeparator("Mode"), GridBagManager.FILLALL.noInsets());
      l.newline();

      l.push(GridBagManager.LEFT.anchor(GridBagConstraints.NORTHWEST).noInsets());
      l.add("Tool:", GridBagManager.LEFT);
      mGeometryMode = new JComboBox<>();
      for (final String gm : InteractiveSelectMode.AllGeomModes) {
        mGeometryMode.addItem(gm);
      }
      l.add(mGeometryMode, GridBagManager.FILLALL);
      l.newline();

      l.add("Mode:", GridBagManager.LEFT);
      mCboMode = new JComboBox<>(Selection.Mode.values());
      l.add(mCboMode, GridBagManager.FILLALL);
      l.newline();

      l.add("Area Select:", GridBagManager.LEFT);
      mAreaTouchMode = new JComboBox<>();
      mAreaTouchMode.addItem(AREA_TOUCH);
      mAreaTouchMode.addItem(AREA_INSIDE);
      l.add(mAreaTouchMode, GridBagManager.FILLALL);
      l.newline();

      l.add("Click:", GridBagManager.LEFT);
      mPointSelectionMode = new JComboBox<>();
      mPointSelectionMode.addItem(CLICKMODE_SINGLEITEM);
      mPointSelectionMode.addItem(CLICKMODE_ALLITEMS);
      l.add(mPointSelectionMode, GridBagManager.FILLALL);
      l.newline();

      // These check boxes are created here and read when criteria are built; Select hidden starts
      // off and mapped-net matching starts on.
      mCbSelectHidden = new JCheckBox("Select hidden objects");
      mCbSelectHidden.setToolTipText("Allow selecting objects that match the specified criteria but are not displayed due to view settings.");
      mCbSelectHidden.setSelected(false);

      mCbNetsConnected = new JCheckBox("Net filters match mapped nets");
      mCbNetsConnected.setToolTipText("When filtering nets, should nets connected via mapping at differing hierarchical levels also allow a match based on the specified criteria");
      mCbNetsConnected.setSelected(true);
      return panel;
    }

    private JPanel createAdvancedFilterPanel() {
      JPanel panel = new JPanel();
      GridBagManager l = new GridBagManager(panel);
      l.add(new ASeparator("Advanced Property Filter"), GridBagManager.FILLALL.noInsets());
      l.newline();
      l.push(GridBagManager.LEFT.anchor(GridBagConstraints.NORTHWEST).noInsets());
      // The property filter panel is given this layout, the Db and a SelFilterAdapter through
      // which it reads the selected object type.
      mFilterByPropertyValuePanel = new FilterByPropertyNameValuePanel(l, mDb, new SelFilterAdapter());
      mFilterByPropertyValuePanel.setVisible(true);
      return panel;
    }

    /**
     * The sections must be built in this order before the defaults below run: updateModifiers
     * needs the radio buttons and the modifier combo, and updateModeOptions needs the mode combos.
     */
    public SelectionPanel(Db db) {
      mDb = db;

      JPanel top = new JPanel();

      setLayout(new BorderLayout());
      add(top, BorderLayout.NORTH);
      GridBagManager l = new GridBagManager(top);
      GridBagManager.GridBagConstraintsEx blockConstraint = GridBagManager.FILLX.anchor(GridBagConstraints.NORTHWEST).insets(6, 0);
      l.add(createObjectsPanel(), blockConstraint);
      l.newline();
      l.add(createAdvancedFilterPanel(), blockConstraint);
      l.newline();
      l.add(createModePanel(), blockConstraint);
      l.newline();

      // update the various components to reflect the default state
      updateModifiers();

      // Index 2 selects the third Selection.Mode value as the default mode.
      mCboMode.setSelectedIndex(2);

      // default to the first tool
      mGeometryMode.setSelectedIndex(0);

      updateModeOptions();

      if (db != null) {
        updateSubstrates(db, null);
      }
      // Listeners are attached last, so setting the defaults above does not push criteria into a
      // select mode.
      addDeeplyActionListener(top, mUpdateModeCriteria);
    }

    private void setUpdateModeSender(boolean enable) {
      mUpdateModeSender = enable;
    }

    /**
     * Rebuilds the substrate list from db: a leading null for no limit, then every substrate in
     * natural order, then selected is chosen again.
     */
    public void updateSubstrates(Db db, Substrate selected) {
      mCboSubstrate.removeAllItems();
      mCboSubstrate.addItem(null);
      if (db != null) {
        db.getObjects(Substrate.class).stream()
                .sorted()
                .forEach(mCboSubstrate::addItem);
      }
      mCboSubstrate.setSelectedItem(selected);
    }

    /**
     * Gives the property filter the selected descriptor and its user name; the remaining methods
     * return null or false.
     */
    public class SelFilterAdapter implements FilterByPropertyNameValuePanel.FilterByPropertyListener {
      @Override public Selector.Descriptor<?> getDescriptor() {
        return getSelectedDescriptor();
      }

      @Override public String objTypeName() {
        return getSelectionUserName();
      }

      @Override public List<Selector.Property<?>> getOverridePropertyList() {
        return null;
      };

      @Override public List<Object> getOverridePropertyValueList(Selector.Property<?> prop) {
        return null;
      }

      @Override public Selector.Property<?> getDefaultToSelect() {
        return null;
      };

      @Override public boolean onlyShowList() {
        return false;
      };
    }
    
    /**
     * Lists the modifiers Selection offers for the selected object type, sorted by name, and
     * selects Selection's default modifier when it has one.
     */
    protected void updateModifiers() {
      List<String> modifiers = AUtil.linkedList(Selection.getModifiers(getSelectionObjTypeStr()));
      Collections.sort(modifiers);
      mCboSelectorModifier.removeAllItems();
      for (final String d : modifiers) {
    	  mCboSelectorModifier.addItem(d);
      }
      String defaultSelection = Selection.getDefaultModifier(getSelectionObjTypeStr());
      if (defaultSelection != null) { 
    	  mCboSelectorModifier.setSelectedItem(defaultSelection);
      }
    }

    /**
     * Resets click mode to Single item and area mode to Inside, except for Wire, Bundle and
     * Connection, which get Touching. Example: choosing Wire ends with area index 0, Touching.
     */
    protected void updateModeOptions() {
      String selectorName = getSelectionUserName();
      mPointSelectionMode.setSelectedIndex(0);
      mAreaTouchMode.setSelectedIndex(1);
      if (selectorName.equals("Wire") || selectorName.equals("Bundle") || selectorName.equals("Connection")) {
          mAreaTouchMode.setSelectedIndex(0);
      }
    }
     
    /**
     * Runs when an object-type radio button is clicked: refreshes the property choices, the
     * modifiers and the mode defaults, which overwrites any area or click choice made earlier.
     */
    protected ActionListener mDoObjTypeChanged = e -> {
      if (mFilterByPropertyValuePanel != null) {
        mFilterByPropertyValuePanel.selectedObjectTypeChanged();
      }

      updateModifiers();
      updateModeOptions();
    };

    public Selection.Mode getSelectionMode() {
      return getSelectedMode();
    }

    public String getSelectionModeStr() {
      // Concatenation yields "null" when no mode is selected.
      return "" + getSelectedMode();
    }

    public String getLimitToSubstrateKey() {
      Substrate s = (Substrate)mCboSubstrate.getSelectedItem();
      return s == null ? null : s.getKeyStr();
    }

    public String getNameFilter() {
      return mFilterByPropertyValuePanel.getFilterProperty().getName();
    }

    /**
     * Simple class name of the descriptor's object type, sent in setDbClass; getCriteria stores
     * the fully qualified name instead.
     */
    protected String getSelectionObjTypeStr() {
      Selector.Descriptor<?> d = getSelectedDescriptor();
      return d == null ? null : d.getSelObjectType().getSimpleName();
    }
    
    protected String getSelectionUserName() {
      Selector.Descriptor<?> d = getSelectedDescriptor();
      return d == null ? null : d.getUserName();
    }

    protected String getSelectorName() {
      Selector.Descriptor<?> d = getSelectedDescriptor();
      return d == null ? null : d.getName();
    }

    protected void selectedSelectByPropertyChanged() {
      String objType = getSelectionUserName();
      if (mFilterByPropertyValuePanel != null) {
        mFilterByPropertyValuePanel.selectedSelectByPropertyChanged(objType != null);
      }
    }

    public boolean getSelectHidden() {
      return mCbSelectHidden.isSelected();
    }

    public Stream<String> getFilterCreationCmds() {
      return mFilterCreationCommands.stream();
    }


    public boolean getFilterNetsConnected() {
      return mCbNetsConnected.isSelected();
    }

    public Selection.Mode getModifiedSelectionMode(int modifiers) {
      return InteractiveSelectMode.getModifiedSelectionMode(getSelectionMode(), modifiers);
    }

    public IterableIterator<Object> getSelectionItems() {
      return mFilterByPropertyValuePanel.getPropValueSelectedItems();
    }

    public String getSelectionFilterProp() {
      return mFilterByPropertyValuePanel.getFilterProperty() != null ? mFilterByPropertyValuePanel.getFilterProperty().getName() : null;
    }

    public Selector.Property<?>  getSelectionFilterProperty() {
      return mFilterByPropertyValuePanel.getFilterProperty();
    }

    /**
     * Replays the whole panel into Selection as script commands, each passed record: it clears all
     * criteria first so nothing from the last selection remains, then sends mode, modifier,
     * substrate, filters, single-item, class, selector, area mode and filter operator, and finally
     * the property filter if it has values. Outline-only mode forces Touch once and then resets
     * itself.
     */
    protected void createSelectionCriteria(final int eventModifiers, final boolean record) {
      String areaMode = getAreaMode();
      if (mOutlineOnlyMode) {
        areaMode = Selection.AreaMode.Touch.toString();  // forcibly change the mode to touch cause we are building an outline.
        mOutlineOnlyMode = false;  // clear the flag
      }
      // eventModifiers let modifier keys change the mode chosen in the combo.
      Selection.Mode selMode = getModifiedSelectionMode(eventModifiers);
      String objType = getSelectionObjTypeStr();
      String selectorName = getSelectorName();
      String prop = getSelectionFilterProp();
      Iterable<Object> filterItems = getSelectionItems();
      Cp.exec(record, "Selection.clearAllCriteria()");
      Cp.exec(record, "Selection.setMode(\"%s\")", selMode);

      String d = (String) mCboSelectorModifier.getSelectedItem();
      // No modifier is sent as the literal "<NONE>".
      if (d == null) {
    	  Cp.exec(record, "Selection.setCurModifierName(\"%s\");", "<NONE>");
      } else {
      	  Cp.exec(record, "Selection.setCurModifierName(\"" + d + "\");");
      }
      
      String limitSubst = getLimitToSubstrateKey();
      if (getLimitToSubstrateKey() != null) {
        Cp.exec(record, "Selection.setLimitToSubstrate(\"%s\")", limitSubst);
      }

      // Unless hidden objects are allowed, only visible items can match.
      if (!getSelectHidden()) {
        Cp.exec(record, "Selection.addFilter(" + OrbitIO.class.getSimpleName() + ".getVisibleItemFilter())");
      }
      getFilterCreationCmds().forEach(fcc -> Cp.exec(record, "Selection.addFilter(%s)", fcc));
      if (getFilterNetsConnected()) {
        Cp.exec(record, "Selection.setFilterConnectedNets(true)");
      }
      if (getPointSelectionMode().equals(CLICKMODE_SINGLEITEM)) {
        Cp.exec(record, "Selection.setSingleItem(true)");
      }
      if (objType != null) {
    	  Cp.exec(record, "Selection.setDbClass(\"%s\")", objType);
      }
      if (selectorName != null) {
    	  Cp.exec(record, "Selection.setSelector(\"%s\")", selectorName);
      }
      Cp.exec(record, "Selection.setAreaMode(\"%s\")", areaMode);

      Cp.exec(record, "Selection.setCurFilterOperatorName(\"%s\")", mFilterByPropertyValuePanel.getFilterOperator().getSelectedItem()
          .toString());
      if (prop != null) { 
        StringBuilder sb = new StringBuilder(1024); 
        HashSet<String> alreadyIncluded = new HashSet<> ();                
        // Strings already emitted are skipped, so each value appears once.
        for (Object s : filterItems) {
          if (alreadyIncluded.contains(s)) continue;
          alreadyIncluded.add(s.toString());
          
          // Values are joined as quoted, comma-separated arguments: A and B become "A", "B",
          // giving Selection.addFilter("prop", new String[] {"A", "B"}).
          final String f = sb.length() == 0 ? "\"%s\"" : ", \"%s\"";
          sb.append(String.format(f, s));
        }
        final String val = sb.toString();
        // A property chosen with no values adds no filter; a warning naming the property is logged
        // instead.
        if (val.length() == 0) {
          final Selector.Property<?> p = getSelectionFilterProperty();
          final String n = p == null ? "" : p.getUserName();
          ALog.logWarn("Filter by '%s' was selected but no filter values were supplied so the filter is being ignored.", n);
        } else {
          Cp.exec(record, "Selection.addFilter(\"%s\", new String[] {%s})", prop, sb.toString());
        }        
      }
    }
    
    /**
     * Builds a SelectionCriteria that mirrors createSelectionCriteria's commands without executing
     * anything; mUpdateModeCriteria sends it to the mode and Save stores it. Select hidden appears
     * only as the presence or absence of the visible-item filter command.
     */
    public SelectionCriteria getCriteria() {
        SelectionCriteria sc = new SelectionCriteria();

        sc.setMode(getSelectedMode());
        // Stores the fully qualified class name, unlike the simple name createSelectionCriteria
        // sends.
        sc.setReferenceClass(getSelectedDescriptor().getSelObjectType().getName());
        sc.setSelectorName(getSelectedDescriptor().getName());
        sc.setModifier((String) mCboSelectorModifier.getSelectedItem());
        Substrate limitSubst = (Substrate)mCboSubstrate.getSelectedItem();
        sc.setLimitToSubstrate(limitSubst == null ? null : limitSubst.getKeyStr());
        if (!mCbSelectHidden.isSelected()) {
          sc.addFilterCreationCmd("OrbitIO.getVisibleItemFilter()");
        }
        mFilterCreationCommands.forEach(c -> sc.addFilterCreationCmd(c));
        sc.setNetFilterConsidersConnectedNets(mCbNetsConnected.isSelected());
        sc.setPointSelectsSingleItem(mPointSelectionMode.getSelectedItem().equals(CLICKMODE_SINGLEITEM));
        // Touching maps to Touch and any other entry to Contain.
        sc.setAreaMode(getAreaTouchMode().equals(AREA_TOUCH) ? Selection.AreaMode.Touch : Selection.AreaMode.Contain);
        sc.setPropertyFilterOperator((String)mFilterByPropertyValuePanel.getFilterOperator().getSelectedItem());
        
        final String prop = mFilterByPropertyValuePanel.getFilterProperty() != null ? mFilterByPropertyValuePanel.getFilterProperty().getName() : null;
        if (prop != null) { 
        	HashSet<String> alreadyIncluded = new HashSet<> ();
            for (Object s : mFilterByPropertyValuePanel.getPropValueSelectedItems()) {
              if (alreadyIncluded.contains(s)) continue;
              alreadyIncluded.add(s.toString());
              
              sc.addPropertyFilter(prop, s.toString());
              
            }
        }
        
        return sc;
    }

    /**
     * Fills the widgets from sc with mode updates suppressed, so intermediate states are not sent
     * to the mode. Select hidden is always reset to off. For each saved property the filter
     * property is chosen, its value selection cleared, and each saved value added back.
     */
    public void setCriteria(SelectionCriteria  sc) {
    	if (sc == null) return;
    	
    	// Set the mode of selection
    	setUpdateModeSender(false);
    	setSelectedMode(sc.getMode());
    	// setSelected on a radio button raises no action event, so mDoObjTypeChanged does not run
    	// here; the property panel is refreshed explicitly below.
    	setSelectedDescriptor(Selector.Registry.getDefault().getDescriptor(sc.getSelectorName())); // Select the item
    	setAreaTouchMode(sc.getAreaMode() == Selection.AreaMode.Touch ? AREA_TOUCH : AREA_INSIDE);
    	setPointSelectionMode(sc.getPointSelectsSingleItem() ? CLICKMODE_SINGLEITEM : CLICKMODE_ALLITEMS);
    	mCboSelectorModifier.setSelectedItem(sc.getModifier());
    	
    	// Set the Substrate combobox value
    	mCboSubstrate.setSelectedItem(sc.getLimitToSubstrate() == null ? "<NONE>" : sc.getLimitToSubstrate());
    	mCbSelectHidden.setSelected(false); // hard to determine this from sc, always set to default.
    	// May need to load the filter panel for advanced settings
    	mFilterByPropertyValuePanel.selectedObjectTypeChanged();
    	String oper = sc.getPropertyFilterOperator();
    	if (oper != null) mFilterByPropertyValuePanel.getFilterOperator().setSelectedItem(oper);
    	
    	// Assign the property filters UI
    	for (String prop : sc.getPropertyFilters().keySet()) {
    		mFilterByPropertyValuePanel.setFilterProperty(prop);
    	  	mFilterByPropertyValuePanel.clearFilterPropValSelection();

    	  	// The stored values are treated as a set of strings.
    	  	for (String val : (Set<String>) (Set) sc.getPropertyFilters().get(prop)) {
    	  		mFilterByPropertyValuePanel.addFilterPropValSelection(val);
    	  	}
    	}
	  	setUpdateModeSender(true);
    }
  }

  /**
   * Distinct display strings for all instances of dbClass in the current Db: the key for devices,
   * the full path for nets, the name for pin instances, the user function for pin templates and
   * the key string otherwise. They come from a HashSet, so their order is unspecified; the result
   * is empty when no Db is open.
   */
  protected static Vector<String> getElementsOfType(String dbClass) {

    Vector<String> v = new Vector<String>();
    Db db = OrbitIO.getCurDb();
    
    if (db == null) {
      return v;
    }

    final HashSet<String> set = new HashSet<> ();
    for (final DbObject o : db.getDbClass(dbClass).getInstances()) {
    	String s = null;
      if (o instanceof Device) {
        s = ((Device) o).getKeyStr();
      }
      else if (o instanceof Net) {
        s = ((Net) o).getFullPathName();
      }
      else if (o instanceof PinInstance) {
          s = ((PinInstance) o).getName();
      }
      else if (o instanceof PinTemplate) {
        String userFunction = ((PinTemplate)o).getUserFunction();
        if (!v.contains(userFunction)) {
            s = userFunction;
        }
      }
      else {
        // all other object types
        s = "" + o.getKeyStr();
      }

      set.add((String) s);
    }

    v.addAll(set);
    return v;
  }

  /**
   * Names of every PinTemplate.Type constant, in declaration order.
   */
  public static Vector<String> getPinTemplateTypes() {
    Vector<String> v = new Vector<String>();

    for (PinTemplate.Type t : PinTemplate.Type.values()) {
      v.add(t.name());
    }

    return v;
  }

  /**
   * Distinct pin template names of all pin instances in the current Db, in first-seen order; empty
   * when no Db is open.
   */
  protected static Vector<String> getUniquePinTemplateNames() {
    Vector<String> v = new Vector<String>();
    Db db = OrbitIO.getCurDb();

    if (db == null) {
      return v;
    }

    IterableIterator<PinInstance> elements = db.getObjects(PinInstance.class);

    // Also stops on a null iterator from getObjects.
    while (elements != null && elements.hasNext()) {
      PinInstance dp = (PinInstance) elements.next();
      String dtpname = dp.getPinTemplate().getName();
      if (!v.contains(dtpname)) {
        v.add(dtpname);
      }
    }

    return v;
  }
}
