package com.velvevik.orbit.colView;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;
import bibliothek.gui.dock.common.action.CAction;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.Unit;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.app.ViewListener;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.RegexFilterField;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.decorators.DieDecorator;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.BumpFactoryData;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.orbit.ui.ExternalDeviceUpdateListener;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.OrbitLibrarySerializerUI;
import com.velvevik.orbit.ui.PatternPlacementUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.DesignView3D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** A dockable panel that shows the devices of a die arranged in columns. */
public class ColViewPanel extends JPanel
{
   /**
    * Set by show once the dockable factory has been registered; a later show first hides the panel
    * that is already registered before building a new one.
    */
   protected static boolean IsRegistered = false;
   /**
    * The one panel shown at a time, or null while hidden. The dock-closed callbacks and
    * setPanelVisible(false, ...) set it back to null, and many menu actions call refreshTree
    * through it.
    */
   protected static ColViewPanel ThePanel = null;
   /**
    * Overlay that show adds to the current 2D view; removeNotify takes it off that view and clears
    * this field.
    */
   protected static ColViewOverlay cvo = null;
   /**
    * Created in show and attached in setPanelVisible, so show must run before the panel is made
    * visible for these listeners to exist.
    */
   protected static ViewListener TheViewListener = null;
   /**
    * Created in show; attached when a new panel is created and detached by the dock-closed
    * callback.
    */
   protected static Db.DbListener TheDbListener = null;
   /**
    * Created in addNotify and removed in removeNotify; it receives devices created outside the
    * tree, such as those from the pattern placement UI.
    */
   protected static ExternalDeviceUpdateListener.ListenerInterface TheUpdateListener;
   /**
    * The database the panel was opened on; dbLoaded and dbClosing compare against it to tell their
    * own database from others.
    */
   protected static Db TheDb = null;
   /**
    * Non-null while an undo listener is attached; addNotify checks it so that repeated
    * notifications do not attach a second listener.
    */
   protected static HistoryListener historyListener = null;
   /**
    * Built in the static initializer, and registered with the docking controller under this
    * class's name each time show runs.
    */
   protected static SingleCDockableFactory DockableFactory;


   /**
    * Waiting lasts from cAddRatioDrivenCell opening the pattern UI until ratioDrivenListener
    * receives the next updated device; NotWaiting sends updates to a plain resync instead.
    */
   enum ExternalAddState {
      NotWaiting,Waiting;
   }
   /**
    * Target slot for the next device created through the ratio-driven UI, read by
    * ratioDrivenListener when the state is Waiting.
    */
   static class ExternalAddInfo {
      ExternalAddState state = ExternalAddState.NotWaiting;
      int addColumn;
      int addRow;
   }
   /**
    * Static, so the waiting state and target slot are shared by every panel instance and by the
    * static command methods.
    */
   protected static ExternalAddInfo externalAddState = new ExternalAddInfo();

   /**
    * Returns null when no OrbitIO application exists; every caller checks for null before using
    * the workspace.
    */
   protected static OrbitGuiWS getWorkspace() {
      OrbitIO app = OrbitIO.getOrbitIO();
      return app == null ? null : app.getWorkspace();
   }

   /**
    * Opens the panel on the die of devicePath. It records the path's database, hides any panel
    * already registered, adds a new overlay to the current view, registers the dockable factory,
    * creates the view and database listeners and finally shows the panel through setPanelVisible.
    */
   public static void show(DevicePath devicePath) {
      TheDb = devicePath.getDb();

      // hide any panel that is already shown
      if (IsRegistered) setPanelVisible(false, devicePath);

      OrbitGuiWS ws = getWorkspace();
      if (ws == null) return;
      // The cast requires the current view to be a DesignView2D; any other view type throws
      // ClassCastException before the overlay is added.
      DesignView2D v2 = (DesignView2D) (OrbitIO.getCurView());
      cvo = new ColViewOverlay();
      v2.addOverlay(cvo);

      // Register the DockableFactory
      CControl dockControl = ws.getDockingController();
      // The id must match the one the docking framework asks for when it restores a layout; the
      // factory then builds an empty placeholder dockable.
      dockControl.addSingleDockableFactory(ColViewPanel.class.getName(),
            DockableFactory);

      IsRegistered = true;

      // Respond to view change
      TheViewListener = new ViewAdapter() {
         public void activeViewChanged(AAppView oldView, AAppView newView) {
            notifyViewChange();

            // Get the workspace
            OrbitGuiWS ws = getWorkspace();
            if (ws == null) return;
            ws.setSingleDockableVisible(ThePanel, false, new OrbitGuiWS.OnDockClosed() {
               public void closed() { ThePanel = null; }
            });
         }
      };

      // Respond to Db close / DBO state changes.
      TheDbListener = new Db.DbListenerAdapter() {
         // When database object listeners are turned back on, the panel re-reads the current view
         // so its own listeners follow.
         public void dbObjectListenerStateChange(Db db, boolean listenersEnabled) {
            if (listenersEnabled) notifyViewChange();
         }
         public void dbLoaded(Db db) {
            // Close if a new database opens.
            if (db == TheDb) return;

            // Get the workspace
            OrbitGuiWS ws = getWorkspace();
            if (ws == null) return;
            ws.setSingleDockableVisible(ThePanel, false, new OrbitGuiWS.OnDockClosed() {
               public void closed() { ThePanel = null; }
            });
         }

         public void dbClosing(Db db) {
            // Only listen to the Db that we're opened on
            if (db != TheDb) return;

            // Get the workspace
            OrbitGuiWS ws = getWorkspace();
            if (ws == null) return;
            ws.setSingleDockableVisible(ThePanel, false, new OrbitGuiWS.OnDockClosed() {
               public void closed() { ThePanel = null; }
            });
         }
      };

      // Create the panel
      setPanelVisible(true, devicePath);
   }

   @Override
   public void addNotify()
   {
      // The super call must come first so the component gets its native peer before anything else
      // runs.
      super.addNotify();
      // Once a history listener exists the registration below is skipped, so undo and
      // external-device listeners are attached only once until removeNotify clears the field.
      if (historyListener != null) return;

      // Undo
      Db db = OrbitIO.getCurDb();
      DbHistory h = db.getHistory();
      historyListener = new HistoryListener();
      h.addListener(historyListener);

      // External Devices can be added via ratio driven mechanisms
      TheUpdateListener = new ratioDrivenListener();
      ExternalDeviceUpdateListener.addListener(TheUpdateListener);
   }

   /**
    * Looks up a device by key in the current database and marks the template of each of its
    * children as BUMP and each pin template of those children as BUMPPAD. It changes the template
    * objects themselves, not copies of them.
    */
   public static void updateToAllBumps(String deviceKeyStr)
   {
      Device d = (Device) OrbitIO.getCurDb().getByKeyStr(Device.class, deviceKeyStr);
      for (Device child : d.getChildren()) {
         child.getTemplate().setType(DeviceTemplate.Type.BUMP);
         for (PinTemplate pt : child.getTemplate().getPins()) {
            pt.setType(PinTemplate.Type.BUMPPAD);
         }
      }
   }

   /**
    * Receives devices created or updated outside the tree. While a ratio-driven add is waiting it
    * inserts the device at the saved column and row; otherwise it resyncs the die's column data.
    * In both cases it then rebuilds the tree and refreshes the view.
    */
   class ratioDrivenListener implements ExternalDeviceUpdateListener.ListenerInterface
   {
      public void updated(Device d)
      {
         if (externalAddState.state.equals(ExternalAddState.Waiting)) {
            // The flag is cleared before the insert call is formatted, so a second update arriving
            // later is treated as a resync and not inserted a second time.
            externalAddState.state = ExternalAddState.NotWaiting;
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cInsertDeviceIntoColRow(\"%s\",\"%s\", %d, %d);",
                  mDieTemplate.getKeyStr(), d.getKeyStr(),
                  externalAddState.addColumn, externalAddState.addRow);
         } else {
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cUpdateColCommand(\"%s\");", mDieTemplate.getKeyStr());
         }
         // If this runs on the event thread, the second refreshTree call below returns at once,
         // because refreshPending stays set until the deferred restoreExpansion runs.
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
         ThePanel.refreshTree();
      }
   }

   public void removeNotify()
   {
      Db db = OrbitIO.getCurDb();
      if (db != null) {
         DbHistory h = db.getHistory();
         if (h != null) h.removeListener(historyListener);
         // Clearing the field lets the next addNotify attach a fresh listener.
         historyListener = null;

         ExternalDeviceUpdateListener.removeListener(TheUpdateListener);

         DesignView2D v2 = (DesignView2D) (OrbitIO.getCurView());
         // The current view may have changed since show added the overlay; the removal is only
         // attempted when both a view and an overlay exist.
         if (v2 != null && cvo != null) v2.removeOverlay(cvo);
         cvo = null;
      }
   }

   /**
    * After undo or redo the cell order in the database may differ from what the tree shows, so
    * this rebuilds the column data from the database and refreshes the tree and the view.
    */
   protected class HistoryListener extends DbHistory.ListenerAdapter
   {
      public void endUndoRedo(boolean isRedo)
      {
         // Nothing to rebuild before the constructor has set the die template.
         if (mDieTemplate == null) return;
         mColView = new ColView(mDieTemplate);
         ColView cv = new ColView(mDieTemplate);
         cv.makeColViewFromDataBase(false);
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }

   /**
    * The panel counts as visible exactly while ThePanel holds a reference.
    */
   public static boolean getPanelVisible() { return ThePanel != null; }

   /** Called to show or hide the Column View Panel (CVP). Hiding the
    * CVP drops the reference to it. */
   public static void setPanelVisible(boolean show, DevicePath devicePath) {
      OrbitIO app = OrbitIO.getOrbitIO();
      OrbitGuiWS ws = app == null ? null : app.getWorkspace();
      // Without a workspace nothing can be docked; the assert only fires when assertions are
      // enabled, and without them the method just logs and returns.
      if (ws == null) {
         ALog.logError("Unable to show the Column View Panel, " +
         "unable to find an OrbitIO GUI workspace.");
         assert false;
         return;
      }

      // A new panel and its listener registrations are created only when showing and no panel
      // exists, so repeated show requests reuse the current panel and do not add the same
      // listeners twice.
      if (show && ThePanel == null) {
         // This is a multiview window : register with the views
         ThePanel = new ColViewPanel(devicePath);
         Db.addDbListener(TheDbListener);
         ws.addViewListener(TheViewListener);
      }

      // We need to remove the view listeners when the panel is hidden, and clean-up
      OrbitGuiWS.OnDockClosed dockClosedListener = new OrbitGuiWS.OnDockClosed() {
         public void closed() {
            ws.removeViewListener(TheViewListener);
            Db.removeDbListener(TheDbListener);
            ThePanel = null;
         }
      };

      // With show false this hides the dock; the callback then detaches the listeners once the
      // dock has closed.
      ws.setSingleDockableVisible(ThePanel, show, dockClosedListener);
      // The reference is dropped right away as well, so getPanelVisible reports false without
      // waiting for the callback.
      if (!show && ThePanel != null) {
        ThePanel = null;
      }
   }

   /** Force a view refresh. */
   protected static void refreshView(AAppView v)
   {
      // Only DesignView2D and DesignView3D are refreshed; any other view type, or null, is left
      // alone.
      if (v instanceof DesignView2D)
         ((DesignView2D) v).getCanvas().refresh();
      else if (v instanceof DesignView3D)
         ((DesignView3D) v).repaint();
   }

   /** Notify a view change */
   public static void notifyViewChange() {

      // Passes the workspace's current view, or null when there is no workspace, to the open
      // panel; nothing happens while the panel is hidden.
      OrbitGuiWS ws = getWorkspace();
      AAppView view = ws == null ? null : ws.getCurrentView();
      if (ThePanel != null) ThePanel.setView(view);
   }

   /** Refresh the view this panel is attached to. */
   protected void refreshView() { refreshView(mView); }

   /**
    * View whose database carries the device listeners; setView moves the listeners whenever this
    * changes.
    */
   protected AAppView mView = null;
   /**
    * Column data for the die; RootNode reads its column count from here.
    */
   protected ColView mColView = null;
   /**
    * Die whose columns the panel shows; its key is the first argument of most formatted command
    * calls.
    */
   protected DeviceTemplate mDieTemplate = null;
   protected RegexFilterField findField;
   protected JLabel findResults;
   protected TreeSearcher treeSearcher;
   protected ColViewTree colViewTree;
   protected JScrollPane sp;
   protected RootNode rn;
   /**
    * Names of CellNodes that were expanded before the last rebuild. Because a cell's name depends
    * on the display preferences, with the default column_row form such as 2_5, a moved cell gets a
    * new name and loses its saved expansion.
    */
   protected ArrayList<String> lastExpandedSet = new ArrayList<String>();
   /**
    * True from a refreshTree call until the deferred restoreExpansion runs; requests arriving in
    * between are dropped.
    */
   protected boolean refreshPending = false;

   public ColViewPanel(DevicePath devicePath)
   {
      // The die is taken from the device path; the column data is built from it before any tree
      // node asks for its children.
      mDieTemplate = devicePath.getDeviceTemplate();
      mColView = new ColView(mDieTemplate);
      // The formatted call names cBuildColView with the die's key; that method reads the die's
      // columns from the database and writes them straight back.
      Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cBuildColView (\"%s\");", mDieTemplate.getKeyStr());
      setName("Column View for " + mDieTemplate.getName());

      GridBagManager l = GridBagManager.layout(this);

      // Setup Find results
      l.pushFillX();
      l.add("Find: ");
      findField = (RegexFilterField) l.add(
            new RegexFilterField(mFilterListener), GridBagManager.FILLX
            .noInsets());

      // the buttons
      JButton nextResult = new JButton();
      nextResult.setIcon(OrbitIcons.SRCH_NEXT);
      nextResult.setMargin(new Insets(0, 0, 0, 0));
      nextResult.addActionListener(mNextResultAction);
      l.add(nextResult);
      JButton prevResult = new JButton();
      prevResult.setIcon(OrbitIcons.SRCH_PREV);
      prevResult.setMargin(new Insets(0, 0, 0, 0));
      prevResult.addActionListener(mPrevResultAction);
      l.add(prevResult);

      // Now the find results field
      findResults = new JLabel("");
      l.add(findResults);
      l.popNl();

      // construct the column view
      ATreeModel tm = new ATreeModel();
      colViewTree = new ColViewTree(tm, this);
      rn = new RootNode(tm, mDieTemplate);
      tm.setRoot(rn);

      colViewTree.requestFocusInWindow();
      // Dragging is enabled together with the transfer handler below so cells can be moved by drag
      // and drop within the tree.
      colViewTree.setDragEnabled(true);
      colViewTree.setEditable(false);
      colViewTree.setTransferHandler(new MyTransferHandler(colViewTree));
      // ON drop mode makes every drop land on an existing node, a column or a cell, which is all
      // importData handles.
      colViewTree.setDropMode(DropMode.ON);
      // Several cells can be selected and dragged together, but importData moves only the first of
      // them.
      colViewTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      colViewTree.setPopupMenuHandler(mTreePopupMenuHandler);
      colViewTree.setCellRenderer(new ColViewRenderer());
      colViewTree.setRootVisible(true);
      colViewTree.setShowsRootHandles(true);
      // The tree is transparent, and the renderer also returns a null background, so the scroll
      // pane's background shows through.
      colViewTree.setOpaque(false);
      // Without this registration the tooltips that the renderer sets on cells would not be shown.
      ToolTipManager.sharedInstance().registerComponent(colViewTree);
      treeSearcher = new TreeSearcher(colViewTree);

      sp = new JScrollPane(colViewTree);
      l.add(sp, GridBagManager.FILLALL);

      // seed the tree to start 3 levels deep
      setExpansion(colViewTree, 3);

      // add key bindings to actions
      createKeyBindings();

      // Attaching the current view registers the device and template update listeners on that
      // view's database.
      setView(OrbitIO.getCurView());
   }

   protected ActionListener mNextResultAction = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         // TreeSearcher.next wraps from the last match back to the first.
         treeSearcher.next();
      }
   };
   protected ActionListener mPrevResultAction = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         // TreeSearcher.back wraps from the first match to the last.
         treeSearcher.back();
      }
   };
   protected RegexFilterField.FilterListener mFilterListener = new RegexFilterField.FilterListener() { public void filter(Pattern pat)
   {
      // A null pattern, for example from an empty or invalid filter text, does nothing.
      if (pat != null) {
         // Same as last time? Go to the next match.
         if (treeSearcher.getLastPattern() != null && treeSearcher.getLastPattern().pattern().equals(pat.pattern())) {
            treeSearcher.next();
         } else {
            // Different search term. Search the tree.
            treeSearcher.searchFor(pat);
         }
      }
   }
   };

   public void setView(AAppView view)
   {
      // The listeners are removed from the old view's database first so they are never left
      // registered on a database the panel no longer shows.
      if (mView != null) enableListeners(false);
      mView = view;
      enableListeners(true);
   }

   /**
    * Helper routine to enable or disable the database listener.
    */
   protected void enableListeners(boolean enable)
   {
      // With no view there is no database to listen to; setView can pass null when the workspace
      // has no current view.
      if (mView == null) return;
      Db db = mView.getDb();
      if (db != null) {
         // Listen to device template and device updates
         if (enable) {
            // Both device templates and devices are watched, and only for update events.
            db.getDbClass(DeviceTemplate.class).addObjectListener(mDboListener, DbClass.DbObjectEventType.getUpdated());
            db.getDbClass(Device.class).addObjectListener(mDboListener, DbClass.DbObjectEventType.getUpdated());
         } else {
            db.getDbClass(DeviceTemplate.class).removeObjectListener(mDboListener, DbClass.DbObjectEventType.getUpdated());
            db.getDbClass(Device.class).removeObjectListener(mDboListener, DbClass.DbObjectEventType.getUpdated());
         }
      }
   }

   /** DB Object listener for device and template updates; the events are currently ignored. */
   protected DbClass.DbObjectListener mDboListener = new DbClass.DbObjectAdapter()
   {
      public void addedObject(DbClass.ObjectAdd add) { }
      public void removedObject(DbClass.ObjectRemove remove) { }
      public void changedObject(DbClass.ObjectChange change) { }
   };

   protected void createKeyBindings()
   {
      // The action is stored under the name CLONE, which the key binding below refers to.
      colViewTree.getActionMap().put("CLONE", clone);
      bindKey("C", "CLONE");
      // Focus goes to the tree so that the key binding, which works while the tree or one of its
      // descendants has focus, is active at once.
      colViewTree.requestFocus();
   }

   /** Bind a keystroke (text, see {@link javax.swing.KeyStroke#getKeyStroke (String)}
    * for details) to an action registered in the tree's action map.
    * This binds key to the {@link JComponent#WHEN_ANCESTOR_OF_FOCUSED_COMPONENT} condition. */
   public void bindKey(String key, String action)
   {
      KeyStroke keyStroke = KeyStroke.getKeyStroke(key);
      // KeyStroke.getKeyStroke returns null for text it cannot parse; such a binding is logged and
      // skipped.
      if (keyStroke == null) {
         ALog.logWarn("Invalid key stroke '%s' specified while attempting to " +
               "bind key stroke" + "to action '%s'.", key, action);
         return;
      }
      // The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map lets the key act whenever focus is on the tree
      // or anything inside it.
      InputMap inputMap = colViewTree.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      inputMap.put(keyStroke, action);
   }

   /**
    * Keyboard clone: copies the selected cell into the slot right after it in the same column,
    * using the same name, template and transform. For a cell at column 2, index 3, the call passes
    * column 2 and position 4.
    */
   protected Action clone = new AbstractAction()
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         if (treePath == null) return;

         // Only a selected cell is cloned; a selected root or column does nothing.
         if (treePath.getLastPathComponent() instanceof CellNode) {
            CellNode cn = (CellNode) treePath.getLastPathComponent();
            // The selected rows are read before the insert so the first of them can be selected
            // again afterwards.
            int[] selectionRow = colViewTree.getSelectionRows();

            int col = cn.colNum;
            int pos = cn.ith+1;
            Device d = cn.d;
            DeviceTemplate dt = d.getTemplate();
            String name = d.getName();
            DeviceTemplate.DefTransform theXForm = d.getMyDefTransform();
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cCreateCell (\"%s\", \"%s\", \"%s\",\"%s\", %d, %d);",
                  name, dt.getKeyStr(), mDieTemplate.getKeyStr(), theXForm.name(), col, pos);
            // Selecting the same row index again keeps the selection at that place in the tree
            // after the insert.
            colViewTree.setSelectionRow(selectionRow[0]);
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
         }
      }
   };

////////////////////////////////////////////////////////////////
// End key binding stuff
////////////////////////////////////////////////////////////////

   static
   {
      DieDecorator.registerSpecialNetlistCommand();
      // The backup factory builds an empty dockable when the docking framework restores a layout
      // that names this id: closable, not minimizable, with no title icon, docked at the west edge
      // and taking a quarter of the base area.
      DockableFactory = new SingleCDockableFactory() {
         public SingleCDockable createBackup(String id) {
            CLocation loc = CLocation.base().normalWest(0.25);
            DefaultSingleCDockable dockable = new DefaultSingleCDockable(id, new CAction[0]);
            dockable.setLocation(loc);
            dockable.setCloseable(true);
            dockable.setMinimizable(false);
            dockable.setTitleIcon(null);
            return dockable;
         }
      };
   }


   /**
    * Keeps the paths of the last search and a 1-based cursor, nth, into them; showSearchResults
    * turns nth into the list index nth-1 and reports it as "nth of total".
    */
   protected class TreeSearcher {

      JTree tree;
      Pattern lastPattern;
      int nth = 1;
      ArrayList<TreePath> matchNodes = new ArrayList<TreePath>();

      public TreeSearcher(JTree tree) {
         this.tree = tree;
      }
      public void searchFor(Pattern pattern)
      {
         // A new search empties the old matches and starts the cursor at the first one.
         matchNodes.clear();
         nth = 1;

         TreeNode root = (TreeNode) tree.getModel().getRoot();
         findNodesThatMatch(new TreePath(root), matchNodes, pattern);

         showSearchResults(1);
         // The pattern is stored after the search so the filter listener can tell a repeat of the
         // same text from a new one.
         lastPattern = pattern;
      }
      public void next() {
         // Moves forward with wraparound. With 3 matches and the cursor on 3, nth becomes 4, and
         // since 4-1 is not below 3 it goes back to 1.
         nth++;
         if (nth - 1 >= matchNodes.size()) nth = 1;

         showSearchResults(nth);
      }
      public void back() {
         // Moves backward with wraparound. From 1 the cursor goes to 0 and then to the number of
         // matches; with no matches it stays at 0 and shows "0 of 0".
         nth--;
         if (nth <= 0) nth = matchNodes.size();

         showSearchResults(nth);
      }

      protected Pattern getLastPattern() { return lastPattern; }
      /**
       * Forgetting the pattern makes the next filter call run a full search even if the text has
       * not changed; refreshTree calls this because the old paths refer to discarded nodes.
       */
      protected void invalidate() { lastPattern = null; }

      private void showSearchResults(int nth)
      {
         int arrayIndex = nth-1;
         // Any index outside the match list, including every index when nothing matched, clears
         // the selection and reports zero matches.
         if (arrayIndex >= 0 && matchNodes.size() > arrayIndex) {
            tree.setSelectionPath(matchNodes.get(arrayIndex));
            tree.makeVisible(matchNodes.get(arrayIndex));
            showMe(matchNodes.get(arrayIndex));
            findResults.setText(nth + " of " + matchNodes.size());
            // The label is painted at once instead of waiting for the next repaint pass.
            findResults.paintImmediately(findResults.getVisibleRect());
         } else {
            tree.clearSelection();
            findResults.setText("0 of 0");
            findResults.paintImmediately(findResults.getVisibleRect());
         }
      }

      /** Scroll the tree so that the path is shown at the top of the view. */
      protected void showMe(TreePath path) {
         if (path == null) return;

         // The tree's parent is the scroll pane's viewport, so this gives the size of the visible
         // area.
         Rectangle r1 =  colViewTree.getParent().getBounds();
         if (colViewTree.getPathBounds(path) != null) {
            Rectangle r2 = new Rectangle(colViewTree.getPathBounds(path));
            // Stretching the path's rectangle to the viewport's size makes scrollRectToVisible
            // bring the path to the top of the view when there is room below it.
            r2.setSize(r1.width,r1.height);
            colViewTree.scrollRectToVisible(r2);
         }
      }

      /**  Get all nodes that match regular expression pattern.
       * Not implemented yet: finds no nodes. */
      private void findNodesThatMatch(TreePath parent, ArrayList<TreePath> matchNodes,
            Pattern pattern)
      {

      }
   }

   /** A JTree that handles popup menus.*/
   protected static class ColViewTree extends JTree implements Autoscroll
   {
      protected ATreeModel mDbTreeModel;
      protected PopupMenuHandler mPopupMenuHandler = null;
      protected ColViewPanel owner = null;
      /**
       * A public field with no assignment in this class.
       */
      public TreeSearcher ts;

      public ColViewTree(ATreeModel tm, ColViewPanel owner)
      {
         super(tm);
         this.owner = owner;
         mDbTreeModel = tm;
         // Listen to the tree for popups
         addMouseListener(mMouseListener);
      }

      public void setPopupMenuHandler(PopupMenuHandler h) { mPopupMenuHandler = h; }

      protected void popupMenu(MouseEvent e)
      {
         // Without a handler, a popup trigger does nothing.
         if (mPopupMenuHandler != null)
            mPopupMenuHandler.handlePopup(e.getX(), e.getY());
      }

      /**
       * The popup trigger is checked on press, release and click because platforms differ in which
       * mouse event reports it.
       */
      protected MouseListener mMouseListener = new MouseAdapter()
      {
         public void mouseClicked(MouseEvent e)
         {
            if (e.isPopupTrigger()) { popupMenu(e); }
            else if (e.getButton() == 1) {
               if (e.getClickCount() == 2) {
               }
            }
         }

         public void mousePressed(MouseEvent e)
         {
            if (e.isPopupTrigger()) { popupMenu(e); }
         }

         public void mouseReleased(MouseEvent e)
         {
            if (e.isPopupTrigger()) { popupMenu(e); }
         }
      };


      /**
       * A 20-pixel band at each edge; dragging the cursor into it scrolls the tree.
       */
      protected Insets
      m_autoscrollInsets = new Insets(20, 20, 20, 20);

      public Insets getAutoscrollInsets()
      {
         return (m_autoscrollInsets);
      }

      /**
       * Scrolls when the cursor is in the inset band. For example, with a visible area 300 pixels
       * high starting at 0, the inner area spans y 20 to 280; a cursor at y 290 asks for the
       * rectangle from 270 to 310 to be shown, which scrolls the tree down by 10 pixels.
       */
      public void autoscroll(Point cursorLocation)
      {
         Insets insets = getAutoscrollInsets();
         Rectangle outer = getVisibleRect();
         Rectangle inner = new Rectangle(outer.x + insets.left,
               outer.y + insets.top,
               outer.width - (insets.left + insets.right),
               outer.height - (insets.top + insets.bottom));
         if (!inner.contains(cursorLocation))
         {
            Rectangle scrollRect = new Rectangle(cursorLocation.x - insets.left,
                  cursorLocation.y - insets.top,
                  insets.left + insets.right,
                  insets.top + insets.bottom);
            scrollRectToVisible(scrollRect);
         }
      }

      /**
       * Receives tree coordinates of a popup trigger; the panel's handler picks the root, column
       * or cell menu.
       */
      interface PopupMenuHandler {
         void handlePopup(int x, int y);
      }
   }

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
// Cell popup menu
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

   JPopupMenu mColTreePopupMenuForCell = new JPopupMenu()
   {
      {
         // The item labelled Insert Gap opens EditGapCommand, which sets the gap at the selected
         // cell's row.
         add("Delete", new DelCellCommand(),
               "Delete",
               UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconDelete.png")
         );
         add("Clone", new CloneCellCommand(),
               "Clone", UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconAdd.png")
         );
         add("Protect DeviceTemplate", new ProtectDeviceTemplateCommand(),
               "Change the protection status of this Device's template",
               DBEResources.ICON_STOP
         );
         add("Insert Gap", new EditGapCommand(),
               "Edit", UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconEdit.png")
         );
         add("Edit Cell Attributes ", new EditCellCommand(),
               "Change the template or transform of the cell",
               UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconEdit.png")
         );
         add("Edit Bump Pattern",
               new EditBumpPattern(), "Edit Bump Pattern", UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconEdit.png")
         );
      }

      // Adds an item with its listener, setting the tooltip and icon only when they are non-null.
      protected JMenuItem add(String text, ActionListener listener, String toolTip, Icon icon)
      {
         JMenuItem jmi = add(new JMenuItem(text));
         jmi.addActionListener(listener);
         if (toolTip != null)
            jmi.setToolTipText(toolTip);
         if (icon != null)
            jmi.setIcon(icon);
         return jmi;
      }
      public void show(Component invoker, int x, int y)
      {
         super.show(invoker, x, y);
      }
   };

   /**
    * Deletes the selected cell. The popup handler shows this menu only when the selection ends in
    * a CellNode, which makes the cast below hold.
    */
   class DelCellCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         CellNode cn = (CellNode) treePath.getLastPathComponent();
         Device d = cn.d;
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cDelCell (\"%s\", \"%s\");",
               mDieTemplate.getKeyStr(), d.getKeyStr());
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }

   /**
    * Reads the die's columns from the database and writes them straight back to the database.
    */
   public static void cBuildColView(String dieKey)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      cv.updateDataBaseFromColView();
   }

   /**
    * The same two steps as cBuildColView in the opposite order: writing comes first, then the data
    * is read back.
    */
   public static void cBuildDataBase(String dieKey)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

   /**
    * Removes the device from the column that holds it and deletes it from the database, then
    * writes the remaining columns back.
    */
   public static void cDelCell(String dieKey, String deviceKey)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      Device device = (Device) db.getByKeyStr(Device.class, deviceKey);

      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      for (ColData cd : cv.columns) {
         for (Device d : cd) {
            if (d.equals(device)) {
               cd.remove(device);
               device.deleteFromDb();
               // The break ends only the scan of the current column, right after that column was
               // changed; the outer loop still looks at the remaining columns.
               break;
            }
         }
      }
      cv.updateDataBaseFromColView();
   }

   /** Clone a cell, placing the clone just after it in the same column. */
   class CloneCellCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         CellNode cn = (CellNode) treePath.getLastPathComponent();
         int col = cn.colNum;
         // The clone goes one slot after the original, so it follows it directly in the same
         // column.
         int pos = cn.ith+1;
         Device d = cn.d;
         DeviceTemplate dt = d.getTemplate();
         String name = d.getName();
         DeviceTemplate.DefTransform theXForm = d.getMyDefTransform();
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cCreateCell (\"%s\", \"%s\", \"%s\",\"%s\", %d, %d);",
               name, dt.getKeyStr(), mDieTemplate.getKeyStr(), theXForm.name(), col, pos);
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }

   /** Toggle the fixed state of the selected cell's device. */
   class ProtectDeviceTemplateCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         CellNode cn = (CellNode) treePath.getLastPathComponent();
         // The action uses the selected cell's device; cProtectTemplate flips that device's fixed
         // flag.
         Device d = cn.d;
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cProtectTemplate (\"%s\");", d.getKeyStr());
      }
   }

   public static void cProtectTemplate(String deviceKeyStr)
   {
      // Flips the device's fixed state, so running it twice restores the original state; the view
      // is refreshed with true, unlike the false used by the other commands.
      Db db = OrbitIO.getCurDb();
      Device d = (Device) db.getByKeyStr(Device.class, deviceKeyStr);
      d.setIsFixed(!d.getIsFixed());
      OrbitIO.getOrbitIO().refreshCurrentView(true);
   }

   /** Open the pattern placement ui to edit the bump pattern of the selected cell. */
   class EditBumpPattern implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         CellNode cn = (CellNode) treePath.getLastPathComponent();
         Device d = cn.d;
         // The waiting flag is cleared so that the device update from this edit goes through the
         // resync path in ratioDrivenListener and is not inserted as a new cell.
         externalAddState.state = ExternalAddState.NotWaiting;
         BumpFactoryData bfd = BumpFactoryData.getForTemplate(d.getTemplate(), false);
         // The placement UI opens only when the cell's template has bump factory data; it is
         // created for the cell's parent and set to edit the cell itself.
         if (bfd != null) {
            PatternPlacementUI ui = PatternPlacementUI.create(OrbitIO.getMainWindow(), d.getParent());
            if (ui != null) {
               // edit existing pattern
               ui.setEditPattern(d);
               ui.setVisible(true);
            }
         }
      }
   }

   /** Change the template or transform of the selected cell. */
   class EditCellCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         CellNode cn = (CellNode) treePath.getLastPathComponent();
         // The dialog is opened in edit mode for the selected cell; getAccepted is read as soon as
         // setVisible returns and gives null when the edit was cancelled.
         ColViewEditCellDlg dlg = ColViewEditCellDlg.createDialog(OrbitIO.getMainWindow(),
               OrbitIO.getCurDb(), false, mDieTemplate, cn.d);
         dlg.setVisible(true);
         ColViewEditCellDlg.CellInfo ci = dlg.getAccepted();
         if (ci != null) {
            // The transform is passed by its enum name and turned back into a value by cEditCell.
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cEditCell (\"%s\", \"%s\", \"%s\",\"%s\");",
                  cn.d.getKeyStr(), ci.mTemplate.getKeyStr(), mDieTemplate.getKeyStr(), ci.mTransform.name());
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
         }
      }
   }

////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////
// Column popup menu
////////////////////////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////////////////////////

   JPopupMenu mColTreePopupMenuForColumn = new JPopupMenu()
   {
      {
         // The column menu adds cells from a template or from a ratio-driven pattern, edits column
         // attributes, or deletes the column with its devices.
         add("Add cell from template", new AddCellCommand(),
               "",
               UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconAdd.png")
         );
         add("Add cell from ratio driven", new AddRatioCellCommand(),
               "",
               UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconAdd.png")
         );

       this.addSeparator();
       add("Edit Column Attributes", new EditColumnCommand(),
             "",
             UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconEdit.png")
       );

         this.addSeparator();
         add("Delete Column and Devices", new DelColumnCommand(),
               "",
               UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconDelete.png")
         );
      }

      protected JMenuItem add(String text, ActionListener listener, String toolTip, Icon icon)
      {
         JMenuItem jmi = add(new JMenuItem(text));
         jmi.addActionListener(listener);
         if (toolTip != null)
            jmi.setToolTipText(toolTip);
         if (icon != null)
            jmi.setIcon(icon);
         return jmi;
      }
      public void show(Component invoker, int x, int y)
      {
         super.show(invoker, x, y);
      }
   };

   /**
    * Deletes the selected column by its index; delCol also deletes every device in it.
    */
   class DelColumnCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         ColNode cn = (ColNode) treePath.getLastPathComponent();
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.delCol (\"%s\", %d);",
               mDieTemplate.getKeyStr(), cn.colNum);
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }

   class EditColumnCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         ColNode cn = (ColNode) treePath.getLastPathComponent();
         // The dialog returns a ColData holding the new inset and alignment, or null on cancel.
         ColViewColEditDlg dlg = ColViewColEditDlg.createDialog(OrbitIO.getMainWindow(), false, cn.colNum);
         dlg.setVisible(true);
         ColData ci = dlg.getAccepted();
         if (ci != null) {
            // The column is passed by name, made with ColView.colToName from its index, and
            // setColData looks it up by that name.
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.setColData (\"%s\", \"%s\", %d, %b);",
                  mDieTemplate.getKeyStr(), ColView.colToName(cn.colNum), ci.inset, ci.alignLeft);
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
         }
      }
   }

   /**
    * Deletes every device in column c from the database, removes the column, stores the shortened
    * column attributes on the die template, then writes the positions back.
    */
   public static void delCol(String dieKey, int c)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      // An index out of range makes the list access throw before anything is deleted.
      ColData cd = cv.columns.get(c);
      for (Device d : cd) {
         d.deleteFromDb();
      }
      cv.columns.remove(c);
      cv.saveColumnAttributesToDieTemplate();
      cv.updateDataBaseFromColView();
   }


   /**
    * Sets the inset and alignment of the column with the given name, stores the attributes on the
    * die template, writes the positions to the database and reads them back.
    */
   public static void setColData (String dieKey, String name, long d, boolean isLeft)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      ColData cd = cv.getColumn(name);
      cd.setInset(d);
      cd.setAlignLeft(isLeft);
      cv.saveColumnAttributesToDieTemplate();
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

   /**
    * Formats an addGapCell call for the selected column with position -1.
    */
   class AddGapCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         ColNode cn = (ColNode) treePath.getLastPathComponent();
         int col = cn.colNum;
         int pos = -1;
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.addGapCell (\"%s\", %d, %d);",
               mDieTemplate.getKeyStr(), col, pos);
      }
   }

   /**
    * Adds a cell chosen in the dialog to the end of the selected column.
    */
   class AddCellCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         TreePath treePath = colViewTree.getSelectionPath();
         ColNode cn = (ColNode) treePath.getLastPathComponent();

         // tack on to the end
         ColViewEditCellDlg dlg = ColViewEditCellDlg.createDialog(OrbitIO.getMainWindow(),
               OrbitIO.getCurDb(), true, mDieTemplate, null);
         dlg.setVisible(true);
         ColViewEditCellDlg.CellInfo ci = dlg.getAccepted();
         if (ci != null) {
            int col = cn.colNum;
            // Position -1 is what this command passes to cCreateCell for the end of the column.
            int pos = -1;
            // The base name "cell" has its trailing digits stripped and gets the die's next array
            // name in cCreateCell.
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cCreateCell (\"%s\", \"%s\", \"%s\",\"%s\", %d, %d);",
                  "cell", ci.mTemplate.getKeyStr(), mDieTemplate.getKeyStr(), ci.mTransform.name(), col, pos);
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
         }
      }
   }

   /** Edit the gap at the selected cell's row. */
   class EditGapCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         Db db = OrbitIO.getCurDb();
         Unit unit = Design.getUnit(db);
         TreePath treePath = colViewTree.getSelectionPath();
         CellNode cn = (CellNode) treePath.getLastPathComponent();
         int row = cn.ith;
         // The gap is read from a ColView that has not been filled from the database.
         ColView cv = new ColView(mDieTemplate);
         // The stored gap is in database units; the dialog shows it in the design's user units.
         double g = unit.toUser(cv.getGap(row));
         ColViewSetGapDlg dlg = ColViewSetGapDlg.createDialog(OrbitIO.getMainWindow(),
               OrbitIO.getCurDb(), row,g);
         dlg.setVisible(true);
         ColViewSetGapDlg.GapInfo gi = dlg.getAccepted();
         if (gi != null) {
            // The gap goes into the call as a long literal, matching cInsertGap's long parameter.
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cInsertGap (\"%s\", %d, (long) %d);",
                  mDieTemplate.getKeyStr(), row, gi.mGap);
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
         }
      }
   }

   /** insert gap at row <tt>row</tt>. */
   public static void cInsertGap(String templateKey, int row, long gap)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate template = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, templateKey);
      ColView cv = new ColView(template);
      cv.makeColViewFromDataBase();
      // The gap is set on column data that was just read from the database; writing back applies
      // it and the second read makes the data match the result.
      cv.setGap(row, gap);
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

   /** Change the template and transform of an existing cell. */
   public static void cEditCell(String cellKey, String templateKey, String dieKey, String xform)
   {
      Db db = OrbitIO.getCurDb();
      Device cell = (Device) db.getByKeyStr(Device.class, cellKey);
      DeviceTemplate template = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, templateKey);
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      // valueOf throws IllegalArgumentException if the name is not a DefTransform constant.
      DeviceTemplate.DefTransform df = DeviceTemplate.DefTransform.valueOf(xform);
      ColView cv = new ColView(die);
      // The columns are read before the template and transform change and written afterwards, so
      // the positions are recomputed with the new template.
      cv.makeColViewFromDataBase();
      cell.setTemplate(template);
      cell.setMirror(df.getMirror());
      cell.setRotate(df.getRot());
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

   /** Create a new cell at column col and position pos. */
   public static void cCreateCell(String cellName, String templateKey,
         String dieKey, String xform, int col, int pos)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate template = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, templateKey);
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      // The cell name loses its trailing digits and gets the die's next array name; cloning
      // "cell12", for example, asks for the next name built on "cell".
      String name = Device.getNextArrayName(die, AUtil.stripTrailingDigits(cellName));
      Device cell = Device.create(OrbitIO.getCurDb(), name, template, die);
      DeviceTemplate.DefTransform dt = DeviceTemplate.DefTransform.valueOf(xform);
      cell.setRotate(dt.getRot());
      cell.setMirror(dt.getMirror());
      // The new device starts at the origin and is then inserted into the column data, which is
      // written to the database.
      cell.setLoc(new APoint2D(0L, 0L));
      cv.insert(cell, col, pos);
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

   class AddRatioCellCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // get info about the die
         TreePath treePath = colViewTree.getSelectionPath();
         ColNode cn = (ColNode) treePath.getLastPathComponent();
         int col = cn.colNum;
         // The position 0 passed here does not reach the insert; cAddRatioDrivenCell always stores
         // row 0.
         int pos = 0;
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cAddRatioDrivenCell (\"%s\", %d, %d);",
               mDieTemplate.getKeyStr(), col, pos);
      }
   }

   /**
    * Opens the pattern placement UI limited to ratio-driven patterns and sets the waiting flag, so
    * the next device it creates is put into column col at row 0 by ratioDrivenListener.
    */
   public static void cAddRatioDrivenCell(String dieKey, int col, int pos)
   {
      Db db = OrbitIO.getCurDb();

      DeviceTemplate dieTemplate = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      PatternPlacementUI ui = PatternPlacementUI.create(OrbitIO.getMainWindow(), dieTemplate);

      ColView cv = new ColView(dieTemplate);
      cv.makeColViewFromDataBase();

      // The waiting state is set before the UI is shown, so a device created through it is already
      // routed to the insert path.
      externalAddState.state = ExternalAddState.Waiting;
      externalAddState.addColumn = col;
      externalAddState.addRow = 0;

      // Look for a ratio driven pattern on the same substrate; its values are preloaded into the ui.
      BumpFactoryData abfd = null;
      // Takes the first ratio-driven pattern whose template sits on the same substrate as this
      // die; when none is found the UI opens without preloaded values.
      for (BumpFactoryData bfdi : db.getObjects(BumpFactoryData.class)) {
         if (bfdi.getFactoryType().equals(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN)) {
            if (bfdi.getTemplate().getSubstrate().equals(dieTemplate.getSubstrate())) {
               abfd = bfdi;
               break;
            }
         }
      }

      if (abfd != null) {
         // A new object is filled field by field from the found pattern, so the loaded values do
         // not change the stored one; width and height come from that pattern's template bounding
         // box.
         BumpFactoryData bfd = new BumpFactoryData();
         bfd.setFactoryType(BumpFactoryData.BumpFactoryType.RATIO_DRIVEN);
         bfd.setBumpBaseName(abfd.getBumpBaseName());
         bfd.setBumpTemplate(abfd.getBumpTemplate());
         bfd.setBumpNameIsScript(abfd.getBumpNameIsScript()); 
         bfd.setCornerKeepoutX((abfd.getCornerKeepoutX()));
         bfd.setCornerKeepoutY(abfd.getCornerKeepoutY());
         bfd.setXPitch(abfd.getXPitch());
         bfd.setYPitch(abfd.getYPitch());
         bfd.setMinPitch(abfd.getMinPitch());
         bfd.setRatioInstructions(abfd.getRatioInstructions());
         bfd.setWidth(abfd.getTemplate().getBB().width());
         bfd.setHeight(abfd.getTemplate().getBB().height());
         bfd.setLeftKeepout(abfd.getLeftKeepout());
         bfd.setRightKeepout(abfd.getRightKeepout());
         bfd.setBottomKeepout(abfd.getBottomKeepout());
         bfd.setTopKeepout(abfd.getTopKeepout());
         bfd.setBumpSize(abfd.getBumpSize());
         bfd.setBumpSize2(abfd.getBumpSize2());
         bfd.setLayer(abfd.getLayer());
         bfd.setPadStyle(abfd.getPadStyle());

         ui.load(bfd);
      }
      // Limiting the UI to ratio-driven patterns happens whether or not values were preloaded.
      ui.setJustRatioDriven();
      ui.setVisible(true); // show the pattern placement ui
   }

   // Inserts the device created through the ratio driven ui into the column
   public static void cInsertDeviceIntoColRow(String dieKey, String deviceKeyString, int col, int row)
   {
      Db db = OrbitIO.getCurDb();
      // The insert uses the shared ColView.TheColView; a key that finds no device leaves the
      // columns unchanged.
      ColView cv = ColView.TheColView;
      Device cell = (Device) db.getByKeyStr(Device.class, deviceKeyString);
      if (cell != null) {
         cv.insert(cell, col, row);
         cv.updateDataBaseFromColView();
         cv.makeColViewFromDataBase();
      }
   }

//////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////
// Root popup menu
//////////////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////
   JPopupMenu mColTreePopupMenuForRoot = new JPopupMenu()
   {
      {
         add("Add A Column", new AddColumnCommand(), "add a column",
               UIUtil.getIcon(DbObjectDetailsUI.class, "res/iconAdd.png")
         );

         this.addSeparator();
         // The Decorate submenu gets one item per registered decorator, named by its name and
         // showing its tooltip.
         JMenu decorate = new JMenu("Decorate Die With");
         add(decorate);

         add("Preferences..", new PreferencesCommand(), "show preferences menu", DBEResources.ICON_COG_EDIT);

         for (ColViewDecorator cvd : ColViewDecoratorRegistry.getDecorators()) {
            JMenuItem p1 = new JMenuItem(cvd.name());
            p1.setToolTipText(cvd.toolTip());
            p1.addActionListener(new DoDecorationCommand(cvd));
            decorate.add(p1);
         }

         this.addSeparator();
         // At this point in construction mDieTemplate is still null, because field initializers
         // run before the constructor body sets it.
         add("Import directory of templates", new ImportDirectory(mDieTemplate),
               "read all .oios in a directory ", null
         );
         this.addSeparator();
         add("Update Screen From Tree", new UpdateColCommand(),
               "Use this to refresh the screen", null
         );
      }

      protected JMenuItem add(String text, ActionListener listener, String toolTip, Icon icon)
      {
         JMenuItem jmi = add(new JMenuItem(text));
         jmi.addActionListener(listener);
         if (toolTip != null)
            jmi.setToolTipText(toolTip);
         if (icon != null)
            jmi.setIcon(icon);
         return jmi;
      }
      public void show(Component invoker, int x, int y)
      {
         super.show(invoker, x, y);
      }
   };

   /**
    * Reads every template file in a chosen directory into the die through
    * OrbitLibrarySerializerUI; choosing no directory or cancelling does nothing.
    */
   class ImportDirectory implements ActionListener
   {
      DeviceTemplate mTemplate;
      public ImportDirectory(DeviceTemplate dt) { mTemplate = dt; } 
      public void actionPerformed(ActionEvent e)
      {
         // the menu is built before the panel knows its die template
         if (mTemplate == null) mTemplate = mDieTemplate;
         AFileChooser fc = new AFileChooser ();
         // Only directories can be chosen, and only one at a time.
         fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
         fc.setMultiSelectionEnabled(false);
         if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
            return;
         File f=fc.getSelectedFile();
         if (f == null) return;
         OrbitLibrarySerializerUI.readDirectoryOfTemplates(f.getPath(), 
               mTemplate.getKeyStr());
      }
   }

   class ExportDieAbstractCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // The plugin is looked up by class name through reflection; a ClassNotFoundException
         // leaves the class null and only a warning is logged.
         Class<?> da = null;
         
         try {
            da = Class.forName("com.pribefen.orbit.pi.die_abstract.DieAbstractPI");
         } catch (ClassNotFoundException e1) {
         }
         
         if (da != null) {
            // The die template object itself is formatted into the call with %s, which gives its
            // toString text.
            Cp.exec("com.pribefen.orbit.pi.die_abstract.ui.DieAbstractExportUI.showFor (\"%s\");",
                  mDieTemplate);
         } else {
            ALog.logWarn("The DieAbstract Plugin is not available.");
         }
      }
   }

   class ImportDieAbstractCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // This action only rebuilds the tree.
         refreshTree();
      }
   }

   class DoDecorationCommand implements ActionListener
   {
      ColViewDecorator cvd;
      public DoDecorationCommand (ColViewDecorator cvd) { this.cvd = cvd; }
      public void actionPerformed(ActionEvent e)
      {
         // The decorator is passed by name and looked up again in the registry by cDoDecoration.
         String decorationCommand = cvd.name();
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cDoDecoration (\"%s\");",
               decorationCommand);
         refreshTree();
      }
   }

   public static void cDoDecoration(String decorationCommand)
   {
      ColViewDecorator cvd = ColViewDecoratorRegistry.get(decorationCommand);
      // The column data is read for the die held by ColView.TheColView before the decorator runs.
      ColView cv = new ColView(ColView.TheColView.dieTemplate);
      cv.makeColViewFromDataBase();
      cvd.decorate();
   }

   class PreferencesCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         ColViewPreferencesDlg dlg = ColViewPreferencesDlg.createDialog(OrbitIO.getMainWindow());
         dlg.setVisible(true);
         // The tree is rebuilt after the dialog closes so the display options that
         // CellNode.getName reads, instance names, template names and gap values, take effect.
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }


   class AddColumnCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         // Adds a new column to the die, then rebuilds the tree and refreshes the view.
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.addColumnCommand(\"%s\");", mDieTemplate.getKeyStr());
         refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }

   class UpdateColCommand implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         Cp.exec("com.velvevik.orbit.colView.ColViewPanel.cUpdateColCommand(\"%s\");", mDieTemplate.getKeyStr());
         ThePanel.refreshTree();
         OrbitIO.getOrbitIO().refreshCurrentView(false);
      }
   }

   /**
    * Writes the column data to the database, reads it back and writes it again; the ratio-driven
    * listener uses this to resync after a device changes outside the tree.
    */
   public static void cUpdateColCommand(String dieKey)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
      cv.updateDataBaseFromColView();
   }

   public static void addColumnCommand(String dieKey)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      // The column is added to data freshly read from the database, then written back and read
      // again so the data matches what was stored.
      cv.addColumn();
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
// Popups
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
   /** Shows the popup menu that fits the node under the mouse. */
   protected ColViewTree.PopupMenuHandler mTreePopupMenuHandler = new ColViewTree.PopupMenuHandler() {
      public void handlePopup(int x, int y)
      {
         // A multi-row selection shows no menu, so right-clicking does not replace a selection
         // made for dragging.
         TreePath[] treePaths = colViewTree.getSelectionPaths();
         if (treePaths != null && treePaths.length > 1) return;

         int row = colViewTree.getRowForLocation(x,y);
         // The row under the mouse becomes the only selection, so the menu's commands act on the
         // node that was clicked.
         colViewTree.setSelectionRow(row);

         // Show a different menu for the root, a column and a cell.
         TreePath treePath = colViewTree.getSelectionPath();
         if (treePath == null) return;

         // The class of the selected node picks the menu: root, column or cell.
         if (treePath.getLastPathComponent() instanceof RootNode)
            mColTreePopupMenuForRoot.show(colViewTree, x, y);
         else if (treePath.getLastPathComponent() instanceof ColNode)
            mColTreePopupMenuForColumn.show(colViewTree, x, y);
         else if (treePath.getLastPathComponent() instanceof CellNode) {
            mColTreePopupMenuForCell.show(colViewTree, x, y);
         }

      }
   };


////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
// The model
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
   protected class CellNode extends ALazyTreeNode
   {
      Device d;
      int colNum = 0;
      int ith;

      /**
       * Never assigned in this class, so populateChildren returns null.
       */
      protected ArrayList<ALazyTreeNode> mChildNodes;

      public CellNode (ATreeModel m, int colNum, Device d, int ith)
      {
         super (m);
         this.d = d;
         this.colNum = colNum;
         this.ith = ith;
      }

      /**
       * Builds the label from user preferences. With instance name U3 and template PAD and both
       * options on, the label is "U3 (PAD)"; with only the template option on it is "PAD"; with
       * neither it is column_row, such as "2_5". When gap display is on and the row's gap is
       * positive, " @" and the gap in user units are appended.
       */
      public String getName()
      {
         String name = "";
         // A device that no longer belongs to a database gets an empty name.
         if (d.getDb() == null) return "";
         // Add the instance name and template name based on settings
         Settings userPrefs = Settings.getSettings("UserPreferences");
         // Each setting defaults to false when it has not been stored.
         Boolean showInstanceNames  = (Boolean) userPrefs.getSetting("ColView.showInstanceNames", false);
         Boolean showTemplateNames  = (Boolean) userPrefs.getSetting("ColView.showTemplateNames", false);
         Boolean showGapValues      = (Boolean) userPrefs.getSetting("ColView.showGapValues",     false);

         if (showInstanceNames) {
            name = name + d.getName();
            if (showTemplateNames)
               name = name + " (" + d.getTemplate().getName() + ")";
         } else if (showTemplateNames) {
            name = name + d.getTemplate().getName();
         } else {
            // default is column_row
            name = colNum + "_" + ith;
         }

         // Add the Gap value based on settings
         if (showGapValues) {
            // Gaps are looked up by row in the shared ColView.TheColView, so every cell with the
            // same index shows the same gap.
            long gap = ColView.TheColView.getGap(ith);
            if (gap > 0) {
               Unit unit = Design.getUnit(OrbitIO.getCurDb());
               String gapString = unit.toUserStr(gap);
               name = name + " @" + gapString;
            }
         }

         return name;
      }

      public ArrayList<ALazyTreeNode> populateChildren()
      {
         return (mChildNodes);
      }

      public String getText() { return ""; }
   }

   protected class ColNode extends ALazyTreeNode
   {
      /**
       * Column name from ColView.colToName; the renderer shows it as the node's text.
       */
      String name;
      int colNum;
      /**
       * A column node with this name is an add placeholder: it has no children and is shown as
       * "Add a column".
       */
      static final String ADDNAME = "ADD";

      ATreeModel m;

      protected ArrayList<ALazyTreeNode> mChildNodes = new ArrayList<ALazyTreeNode>();

      public ColNode (ATreeModel m, String name, int colNum)
      {
         super (m);
         this.m = m;
         this.name = name;
         this.colNum = colNum;
      }

      public String getName()
      {
         return name;
      }

      /**
       * Rebuilds the list on each call from the shared ColView.TheColView, numbering the cells 0,
       * 1, 2 in column order; when that view has no columns the list stays empty.
       */
      public ArrayList<ALazyTreeNode> populateChildren()
      {
         mChildNodes.clear();
         if (isAddNode()) return mChildNodes; //no children on the add node
         if (ColView.TheColView.getColumnCount() > 0) {
            int i = 0;

            for (Device d : ColView.TheColView.columns.get(colNum)) {
               mChildNodes.add (new CellNode (m, colNum, d, i++));
            }
         }
         return mChildNodes;
      }

      public String getText() { return ""; }

      boolean isAddNode() { return name.equals(ADDNAME); }
   }

   protected class RootNode extends ALazyTreeNode
   {
      /**
       * Rebuilt by populateChildren whenever the root's children are invalidated.
       */
      protected ArrayList<ALazyTreeNode> mColNodes = new ArrayList<ALazyTreeNode> ();
      protected DeviceTemplate dieTemplate;
      ATreeModel m;

      public RootNode (ATreeModel m, DeviceTemplate dieTemplate)
      {
         super (m);
         this.m = m;
         this.dieTemplate = dieTemplate;
      }

      public DeviceTemplate getTemplate() { return dieTemplate;}

      public ArrayList<ALazyTreeNode> populateChildren()
      {
         mColNodes.clear();
         // The column count comes from the panel's mColView, while each ColNode reads its cells
         // from the shared ColView.TheColView.
         Integer numColumns = mColView.getColumnCount();
         for (int i=0;i<numColumns;i++)
            addColNode(ColView.colToName(i), i);
         return mColNodes;
      }
      public String getText() { return ""; }

      public void addColNode (String name, int ith)
      {
         ColNode colNode = new ColNode (m, name, ith);
         mColNodes.add (colNode);
      }
   }

////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
//
//     DnD
//
////////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////////
   /** A data type representing a tree node for drag & drop operations. */
   public static final DataFlavor DeviceBlockDataFlavor = new DataFlavor(Device.class, "Device");

   /** The supported data flavors. These are used for drag and/or drop on the column tree. */
   public static final DataFlavor[] SupportedDataFlavors = new DataFlavor[]
   {
         DeviceBlockDataFlavor };


   /**
    * Moves cells by drag and drop inside the tree: the transferable carries the dragged CellNodes,
    * and a drop formats a moveCell call.
    */
   public class MyTransferHandler extends TransferHandler
   {
      JTree tree;

      public MyTransferHandler(JTree tree) { this.tree = tree; }

      protected Transferable createTransferable(JComponent c)
      {
         TreePath[] treePaths = tree.getSelectionPaths();
         if (treePaths == null) return null;

         final ArrayList<CellNode> froms = new ArrayList<CellNode>();
         for (TreePath tp : treePaths) {
            // Any non-cell in the selection cancels the drag, since only cells can be moved.
            if (!(tp.getLastPathComponent() instanceof CellNode)) {
               ALog.logWarn("Can only move interfaces or devices");
               return null;
            }
            CellNode fromNode = (CellNode) tp.getLastPathComponent();
            froms.add(fromNode);
         }

         return new Transferable()
         {
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
            {
               // Compared by identity, so only this panel's own flavor constant returns the list
               // of dragged nodes.
               if (flavor == DeviceBlockDataFlavor) { return froms; }

               throw new UnsupportedFlavorException(flavor);
            }

            public DataFlavor[] getTransferDataFlavors() { return ColViewPanel.SupportedDataFlavors; }

            public boolean isDataFlavorSupported(DataFlavor flavor)
            {
               return (AUtil.find(flavor, ColViewPanel.SupportedDataFlavors) >= 0);
            }
         };
      }

      /**
       * Dragging only moves; copy and link are not offered.
       */
      public int getSourceActions(JComponent c) { return MOVE; }

      /** Accepts any drop of the device flavor. */
      public boolean canImport(TransferSupport support)
      {
         // See if we understand the flavor
         if (!support.isDataFlavorSupported(DeviceBlockDataFlavor)) return false;

         // Get the selected index path for the drop location
         JTree.DropLocation dropLoc = (JTree.DropLocation) support.getDropLocation();
         dropLoc.getChildIndex();
         return true;
      }

      public boolean importData(TransferSupport support)
      {
         // Paste and other non-drop transfers are refused.
         if (!support.isDrop()) { return false; }

         // Get the selected index path for the drop location
         JTree.DropLocation dropLoc = (JTree.DropLocation) support.getDropLocation();
         TreePath treePath = dropLoc.getPath();
         if (treePath == null) return false;

         final ArrayList<CellNode> fromBlocks;
         final CellNode toCellNode;

         // A drop on a cell puts the first dragged cell just after the target cell; a drop on a
         // column puts it at position 0.
         if (treePath.getLastPathComponent() instanceof CellNode) {
            toCellNode = (CellNode) treePath.getLastPathComponent();

            try {
               fromBlocks = (ArrayList<CellNode>) support.getTransferable().getTransferData(DeviceBlockDataFlavor);
            } catch (Exception e) {
               ALog.logError(e, "Error dropping.");
               return false;
            }
            // Only the first dragged cell is moved, from its column and index to the slot after
            // the target cell.
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.moveCell (\"%s\", %d, %d, %d, %d);",
                  mDieTemplate.getKeyStr(), fromBlocks.get(0).colNum, fromBlocks.get(0).ith, 
                  toCellNode.colNum, toCellNode.ith+1);
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
            return true;
         } else if (treePath.getLastPathComponent() instanceof ColNode) {
            // dropping onto a column puts the cell at position 0
            ColNode toColNode = (ColNode) treePath.getLastPathComponent();
            try {
               fromBlocks = (ArrayList<CellNode>) support.getTransferable().getTransferData(DeviceBlockDataFlavor);
            } catch (Exception e) {
               ALog.logError(e, "Error dropping.");
               return false;
            }
            Cp.exec("com.velvevik.orbit.colView.ColViewPanel.moveCell (\"%s\", %d, %d, %d, %d);",
                  mDieTemplate.getKeyStr(), fromBlocks.get(0).colNum, fromBlocks.get(0).ith, 
                  toColNode.colNum, 0);
            ThePanel.refreshTree();
            OrbitIO.getOrbitIO().refreshCurrentView(false);
            return true;
         }
         return false;
      }
   }

   /**
    * Moves one device by removing it and inserting it again. Within one column the removal shifts
    * later indices down by one. With cells A, B, C, D at 0 to 3, dropping A onto C gives toPos 3;
    * after removal B, C, D remain and A goes in at 2, giving B, C, A, D. Dropping D onto A gives
    * toPos 1; since 3 is not below 1, D goes in at 1, giving A, D, B, C.
    */
   public static void moveCell(String dieKey, int fromCol, int fromPos, int toCol, int toPos)
   {
      Db db = OrbitIO.getCurDb();
      DeviceTemplate die = (DeviceTemplate) db.getByKeyStr(DeviceTemplate.class, dieKey);
      ColView cv = new ColView(die);
      cv.makeColViewFromDataBase();
      // easiest here is to remove and insert
      Device d = (cv.getColumns().get(fromCol)).get(fromPos);
      cv.remove(fromCol, fromPos);
      // if this is in the same column you must decrement the position
      if (fromCol == toCol) { 
         if (fromPos < toPos) 
            cv.insert(d, toCol, toPos-1); 
         else 
            cv.insert(d, toCol, toPos); 
      } else 
         cv.insert(d, toCol, toPos);
      cv.updateDataBaseFromColView();
      cv.makeColViewFromDataBase();
   }

   /////////////////////////////////////////////////////
   /////////////////////////////////////////////////////
   /////////////// RENDERER  (aka, painter)
   /////////////////////////////////////////////////////
   /////////////////////////////////////////////////////

   public class ColViewRenderer extends ATreeCellRenderer
   {
      public void setBackground(Color color) {
         // Default look-and-feel colors, which are ColorUIResource instances, are replaced with
         // null; colors set explicitly are still passed on.
         if (color instanceof ColorUIResource) color = null;
         super.setBackground(color);
      }

      public Color getBackgroundNonSelectionColor()
      {
         return (null);
      }

      /**
       * Returning null here and for the non-selection color keeps cells from painting a background
       * over the transparent tree.
       */
      public Color getBackground()
      {
         return (null);
      }

      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus)
      {
         Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
         setOpaque(false);

         if (value instanceof RootNode) {
            RootNode rn = (RootNode) value;
            setIcon(DbExplorerPanel.getIconForTemplate(rn.getTemplate()));
            setText(rn.getTemplate().getName());

         } else if (value instanceof ColNode) {
            ColNode cn = (ColNode) value;
            if (cn.isAddNode()) {
               setIcon(OrbitIcons.ADD);
               setText("Add a column");
            } else {
               setIcon(DbExplorerPanel.getFolderIcon());
               setText(cn.getName());
            }
         } else  {
            CellNode cn = (CellNode) value;
            if (cn.d != null) {
               setIcon(DbExplorerPanel.getIconForTemplate(cn.d.getTemplate()));
               setText(cn.getName());
               // A cell whose device has no template keeps its icon and name but gets no tooltip
               // or gap coloring.
               if (cn.d.getTemplate() == null) return c;
               String templateName = cn.d.getTemplate().getName();
               long gap = ColView.TheColView.getGap(cn.ith);
               // Cells at rows with a positive gap are drawn in blue.
               if (gap > 0) setForeground(Color.blue);
               Unit unit = Design.getUnit(OrbitIO.getCurDb());
               String gapString = unit.toUserStr(gap);
               String toolTip = "<html><b>Template:</b> " + templateName + "<br><b>Gap:</b> "
               + gapString + "</html>";
               setToolTipText(toolTip);
            } else {
               // A cell node with no device is labelled GAP.
               setText("GAP");
            }
         }
         return c;
      }
   }

   //////////////////////////////////////////////////////
   //////////////////////////////////////////////////////

   public void restoreExpansion(JTree tree)
   {
      // Validate the tree so we start from the root node
      TreeModel tm = colViewTree.getModel();
      RootNode rn = (RootNode) tm.getRoot();
      // Invalidating the root makes the tree ask for new column and cell nodes built from the
      // current data.
      rn.invalidateChildren();
      restoreExpansion(tree, new TreePath(rn));
      refreshPending = false;
   }

   /**
    * Visits children before expanding their parent. A node with children is expanded unless it is
    * a cell whose name was not saved; a node with no children is collapsed.
    */
   protected void restoreExpansion(JTree tree, TreePath tp)
   {
      TreeNode node = (TreeNode) tp.getLastPathComponent();
      if (node.getChildCount() > 0) {
         // Only want to expand cell nodes in the previously expanded parts of the tree
         if (node instanceof CellNode) {
            CellNode dn = (CellNode)node;
            // Cells are matched by display name, because the node objects saved before the rebuild
            // have been replaced.
            if (!lastExpandedSet.contains(dn.getName())) return;
         }

         // Recurse into the children
         Enumeration<?> e = node.children();
         while( e != null && e.hasMoreElements() ) {
            TreeNode n = (TreeNode) e.nextElement();
            TreePath path = tp.pathByAddingChild( n );
            restoreExpansion(tree, path );
         }
         tree.expandPath( tp );
      } else {
         tree.collapsePath(tp);
      }
   }

   /**
    * Records the name of each expanded cell. getExpandedDescendants returns null when the path is
    * not expanded, which ends the walk on that branch.
    */
   protected void saveCurrentExpansion (JTree tree, TreePath tp)
   {
      Enumeration<TreePath> expanded = tree.getExpandedDescendants(tp);
      if (expanded != null) {
         if (tp.getLastPathComponent() instanceof CellNode) {
            CellNode dn = (CellNode) tp.getLastPathComponent();
            lastExpandedSet.add(dn.getName());
         }

         for( TreePath p : AUtil.getIterable(expanded)) {
            saveCurrentExpansion(tree, p);
         }
      }
   }

   /**
    * The list is replaced rather than cleared before the walk from the root.
    */
   protected void saveCurrentExpansion()
   {
      // Save the current expanded set
      lastExpandedSet = new ArrayList<String>();
      TreePath rootPath = new TreePath(colViewTree.getModel().getRoot());
      saveCurrentExpansion(colViewTree, rootPath);
   }

   /**
    * Expands or collapses paths at depths below stopDepth; a path at stopDepth or deeper is left
    * as it is. Children are handled before their parent.
    */
   private void expandAll(JTree tree, TreePath parent, boolean expand, int depth, int stopDepth)
   {
      if (depth >= stopDepth) return;

      TreeNode node = (TreeNode) parent.getLastPathComponent();
      if (node.getChildCount() >= 0) {
         Enumeration<?> e = node.children();
         while( e != null && e.hasMoreElements() ) {
            TreeNode n = (TreeNode) e.nextElement();
            TreePath path = parent.pathByAddingChild( n );
            expandAll(tree, path, expand, depth+1, stopDepth );
         }
      }
      if (expand) {
         tree.expandPath( parent );
      } else {
         tree.collapsePath( parent );
      }
   }

   /** Clear the entire tree */
   protected void clearTree()
   {
      lastExpandedSet.clear();
      ATreeModel tm = (ATreeModel) colViewTree.getModel();
      RootNode rn = (RootNode) tm.getRoot();
      rn.invalidateChildren();
   }


   /**
    * Starts expandAll at the root, which counts as depth 0.
    */
   public void expandAll(JTree tree, boolean expand, int stopDepth) {
      TreeNode root = (TreeNode) tree.getModel().getRoot();
      expandAll(tree, new TreePath( root ), expand, 0, stopDepth );
   }

   /**Expand the tree to the requested depth. */
   public void setExpansion(JTree tree, int stopDepth) {
      TreeNode root = (TreeNode) tree.getModel().getRoot();
      setExpansion(tree, new TreePath( root ), 0, stopDepth );
   }

   /**
    * Children are visited before the parent is expanded or collapsed.
    */
   private void setExpansion(JTree tree, TreePath parent, int depth, int stopDepth)
   {
      TreeNode node = (TreeNode) parent.getLastPathComponent();
      if (node.getChildCount() >= 0) {
         Enumeration<?> e = node.children();
         while( e != null && e.hasMoreElements() ) {
            TreeNode n = (TreeNode) e.nextElement();
            TreePath path = parent.pathByAddingChild( n );
            setExpansion(tree, path, depth + 1, stopDepth );
         }
      }
      if (depth < stopDepth) tree.expandPath( parent );
      else tree.collapsePath( parent );
   }

   /** Rebuild the nodes and expand the tree five levels deep. */
   protected void expandHierLevels()
   {
      // Validate the tree so nodes will exist that we can expand
      ATreeModel tm = (ATreeModel) colViewTree.getModel();
      RootNode rn = (RootNode) tm.getRoot();
      rn.invalidateChildren();
      // With a limit of 5, paths at depths 0 to 4 are expanded and deeper ones are left unchanged.
      expandAll(colViewTree, true, 5);
      colViewTree.scrollPathToVisible(colViewTree.getSelectionPath());
   }

   /** Rebuild the tree, keeping its expansion; requests made before the rebuild runs are ignored. */
   public void refreshTree()
   {
      // Is this a repeated request?
      if (refreshPending) return;
      // The flag stays set until restoreExpansion runs on the event queue, so several refreshes in
      // the same event collapse into one rebuild.
      refreshPending = true;

      // The search is invalid now
      treeSearcher.invalidate();
      // Expansion must be saved before the nodes are invalidated, because afterwards the expanded
      // cell nodes are gone.
      saveCurrentExpansion();

      TreeModel tm = (TreeModel) colViewTree.getModel();
      RootNode rn = (RootNode) tm.getRoot();
      rn.invalidateChildren();
      // Restoring later on the event queue lets the command that asked for the refresh finish its
      // database changes before the nodes are rebuilt.
      EventQueue.invokeLater(
            new Runnable() { public void run() {
               restoreExpansion(colViewTree); }
            }
      );
   }
}
