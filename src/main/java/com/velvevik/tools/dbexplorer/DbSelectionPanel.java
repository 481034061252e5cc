/*
 * Shows the current design's selection as a lazy tree, and lets the user highlight selected items
 * and open menus on them. The root lists one folder per DbClass, or lists the objects directly
 * when there is a single class with few entries. Each object row expands into one leaf per
 * hierarchical instance. SelectionTreeModel listens to the design's Selection and merges bursts of
 * change events into one EventQueue task. That task rebuilds the root's children and updates the
 * shared notify icon count. Selecting rows highlights the matching instances in the current 2D
 * view, and popup triggers or Shift+F10 build a context menu from the nodes. setDb must be called
 * before anything is shown, and removeNotify detaches the panel again.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.AColor;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.StreamIterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Connection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ANumberIcon;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeLeaf;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitGuiShortcutActionRegistry;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class DbSelectionPanel extends JPanel {
  /**
   * Used two ways: a one-class selection with fewer total elements than this is listed flat at the
   * root, and any node with more children than this stops sorting them.
   */
  private static final int MAX_SHOW_ELEMENTS = 1000;
  /**
   * A 1x1 fully clear icon, returned by SelectedPathNode.getIcon.
   */
  public static final Icon NOICON = new AColorIcon(1, 1, AColor.CLEAR, AColor.CLEAR);
  
  /**
   * Static, so every panel instance shares one icon; updateNotifyMessage sets its number to the
   * selection's instance count.
   */
  protected static final ANumberIcon notifyIcon = new ANumberIcon(0, 14, 14);
  
  protected ATree mTree;
  /**
   * Written only through SelectionTreeModel.setSelection and read by every node's populateChildren
   * and render; nodes return no children when this selection belongs to another Db than the
   * model's.
   */
  protected Selection mSelection;
  
  protected SelectionTreeModel mSelTreeModel;
  protected TreeSelectionListener mTreeHighlightSelectionListener = null;
  
  public DbSelectionPanel() {
    GridBagManager gbm = GridBagManager.layout(this);
    
    // The model starts with a null Db, so the root reads "No open design" and has no children
    // until setDb attaches one.
    mSelTreeModel = new SelectionTreeModel(null);
    
    
    // Tooltips come from the hovered node when it implements HelperSupport; other rows and empty
    // space return null, which shows no tooltip.
    mTree = new ATree(mSelTreeModel) {
      @Override
      public String getToolTipText(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        if (path == null) {
          return null;
        }
        Object node = path.getLastPathComponent();
        if (node instanceof HelperSupport) {
          return ((HelperSupport) node).getTooltipText();
        }
        return null;
      }
    };
    
    // Clears all current highlights, then builds a fresh Selection from the selected rows and
    // highlights it; does nothing unless the current view is a DesignView2D.
    mTreeHighlightSelectionListener = e -> {
      AAppView view = getCurOrbitView();
      DesignView2D v2d = (view instanceof DesignView2D) ? (DesignView2D) view : null;
      if (v2d == null) {
        return;
      }
      boolean render = false;
      
      DbObjectHighlighter.clear(v2d);
      // render becomes true only when this call returns true; the highlighter calls never set it,
      // so a full view refresh depends on this result alone.
      render |= Floorplan.setHighlightedObject(null);
      
      TreePath[] paths = mTree.getSelectionPaths();
      if (paths != null) {
        Selection sel = new Selection(v2d.getDb());
        for (TreePath path : paths) {
          Object item = path.getLastPathComponent();
          // Path rows add their single instance, object rows add the instances of their path
          // children, and class rows add nothing.
          if (item instanceof SelectedPathNode) {
            SelectedPathNode node = ((SelectedPathNode) item);
            HierInst<DbObject> hierObj = node.getHierInst();
            if (hierObj != null) {
              sel.add(hierObj);
            }
          } else if (item instanceof SelectedObjNode) {
            SelectedObjNode node = ((SelectedObjNode) item);
            for (HierInst<DbObject> hierObj : node.getHierInstances()) {
              sel.add(hierObj);
            }
          }
        }
        DbObjectHighlighter.highlight(v2d, sel);
      }
      if (render) {
        OrbitApp.getApp().refreshCurrentView(false);
      }
    };
    
    mTree.addTreeSelectionListener(mTreeHighlightSelectionListener);
    // Registration is required so Swing asks the overridden getToolTipText for per-row text.
    ToolTipManager.sharedInstance().registerComponent(mTree);
    mTree.setToolTipText("Selected items");
    // Multi-selection must form one contiguous block of rows.
    mTree.getSelectionModel().setSelectionMode(
      TreeSelectionModel.CONTIGUOUS_TREE_SELECTION);
    // With the root hidden, its children become the top-level rows and get expand handles.
    mTree.setRootVisible(false);
    mTree.setShowsRootHandles(true);
    mTree.setCellRenderer(new SelectionTreeCellRenderer());
    JScrollPane sp = new JScrollPane(mTree);
    gbm.add(sp, GridBagManager.FILLALL.noInsets());
    
    // Must run after mTree exists, because it installs key and mouse bindings on it.
    installPopupMenu();
  }
  
  
  /**
   * One panel is reused for every cell: icon label, color label, the default renderer for text and
   * selection colors, and a gray comment label. Each node's render writes into these components,
   * and values stay until another render overwrites them.
   */
  public static class SelectionTreeCellRenderer extends JPanel implements TreeCellRenderer {
    protected DefaultTreeCellRenderer mDfltRenderer = new DefaultTreeCellRenderer();
    protected JLabel mIconLabel = new JLabel();
    protected JLabel mColorLabel = new JLabel();
    
    protected JLabel mCommentLabel = new JLabel();
    
    protected Object value;
    protected JTree tree;
    protected boolean selected;
    protected boolean expanded;
    protected boolean leaf;
    protected int row;
    protected boolean hasFocus;
    protected DbExplorerPanel.TextDecoration mTextDecoration =  DbExplorerPanel.TextDecoration.NONE;
    protected int mMaxRenderWidth = 16;
    protected boolean mRenderUpdating = false;

    protected final static int mMaxRenderHight = 18;
    protected Dimension mCellDim = new Dimension(mMaxRenderWidth, mMaxRenderHight);
    
    public SelectionTreeCellRenderer() {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      add(mIconLabel);
      add(mColorLabel);
      add(Box.createHorizontalStrut(2));
      add(mDfltRenderer);
      add(Box.createHorizontalStrut(2));
      add(mCommentLabel);
      mCommentLabel.setForeground(Color.GRAY);
      mDfltRenderer.setLeafIcon(null);
      mDfltRenderer.setOpenIcon(null);
      mDfltRenderer.setClosedIcon(null);
      mDfltRenderer.setIcon(null);
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder());
    }
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {
      
      // Passing null as the value makes the default renderer show empty text and apply only
      // selection, focus and font styling; the real text comes from the node's render call.
      mDfltRenderer.getTreeCellRendererComponent(tree, null, selected, expanded,
        leaf, row, hasFocus);
      if (value instanceof RendererSupport) {
        ((RendererSupport) value).render(this);
      }

      // Label text and visibility change for each cell, so BoxLayout must recompute the preferred
      // size.
      revalidate();
      return this;
    }

        @Override
    public void setFont(Font font) {
      super.setFont(font);
      // JPanel's constructor can call setFont before this subclass's field initializers run, so
      // mDfltRenderer may still be null here.
      if (mDfltRenderer != null) {
        mDfltRenderer.setFont(font);
      }
    }
    

    /* the following methods are public so the RendererSupport can invoke them */
    public void setText(String text) {
      mDfltRenderer.setText(text);
    }
    
    public void setIcon(Icon icon) {
      mIconLabel.setIcon(icon);
    }

    public void setColorIcon(Icon icon) {
      // Shows the color label; nothing in this renderer hides it again.
      mColorLabel.setVisible(true);
      mColorLabel.setIcon(icon);
    }
    
    public void setCommentText(String text) {
      // Null hides the comment; any other text is shown in parentheses, for example "12" becomes
      // "(12)".
      mCommentLabel.setVisible(text != null);
      if (text != null) {
        mCommentLabel.setText("(" + text + ")");
      }
    }

    
    @Override
    public void setToolTipText(String text) {
      // Logs an error and ignores the text, because the tree reads tooltips from
      // HelperSupport.getTooltipText instead.
      ALog.logError(new Exception("Not supported"),
        "Do not use this function. Please replace with Node.getTooltipText()", new Object[0]);
    }
    
    public void setTextDecoration(DbExplorerPanel.TextDecoration style) {
      mTextDecoration = style;
    }
  }
  
  /**
   * Implemented by the nodes that supply a right-click menu and a hover tooltip.
   */
  protected interface HelperSupport {
    void populateMenuItems(List<JMenuItem> items);
    
    String getTooltipText();
  }

  /**
   * Each node writes its own icon, text and comment into the shared renderer.
   */
  protected interface RendererSupport {
    void render(SelectionTreeCellRenderer renderer);
  }
  
  
  @Override
  public void removeNotify() {
    super.removeNotify();
    // Detaching here unhooks the model from the design's selection listeners once the panel leaves
    // the component hierarchy.
    setDb(null);
  }
  
  /**
   * First detaches from the design of the Db the model currently holds, then attaches to the new
   * Db's current selection; passing null only detaches.
   */
  public void setDb(Db db) {
    if (mSelTreeModel != null) {
      Design design = Design.getDesign(mSelTreeModel.getDb(), false);
      if (design != null) {
        Selection s = design.getCurSelection();
        if (s != null) {
          // The model is cleared before the listener is removed, which replaces its root and
          // empties the tree.
          mSelTreeModel.setDb(null);
          s.removeSelectionListener(mSelTreeModel);
        }
      }
    }
    
    if (db != null) {
      final Design currentDesign = Design.getDesign(db);
      if (currentDesign == null) {
        // Returns before attaching anything, so the panel keeps whatever state the detach step
        // left.
        ALog.logError("There is no current design");
        return;
      }
      Selection s = currentDesign.getCurSelection();
      if (mSelTreeModel != null) {
        mSelTreeModel.setDb(db);
        mSelTreeModel.setSelection(s);
        s.addSelectionListener(mSelTreeModel);
        // Firing the event routes through selectionChanged, which schedules the first population
        // of the tree.
        s.fireSelectionChanged();
      }
    }
  }
  
  protected void updateNotifyMessage(Selection s) {
    // The instance count is narrowed to int for the icon.
    notifyIcon.setNumber((int) s.getCountInst());
  }
  
  /**
   * Non-static inner class: setSelection writes the enclosing panel's mSelection, which every node
   * reads.
   */
  protected class SelectionTreeModel extends ATreeModel implements
    Selection.SelectionListener {
    protected Db mDb;
    /**
     * True while a rebuild task is queued on the event thread.
     */
    protected boolean mSelectionChangePending = false;
    
    public SelectionTreeModel(Db db) {
      setDb(db);
    }
    
    public void setSelection(Selection s) {
      mSelection = s;
    }
    
    public void setDb(Db db) {
      mDb = db;
      // A new root replaces the old one, dropping all previously populated children.
      setRoot(new SelectionTreeRootNode(this));
    }
    
    public Db getDb() {
      return mDb;
    }
    
    @Override
    public void selectionChanged(HashMap<DbClass, Selection.SelSet> set) {
      // Events that arrive while a rebuild is queued are dropped; the queued task reads the
      // selection when it runs, so it still reflects them.
      if (mSelectionChangePending) {
        return;
      }
      
      mSelectionChangePending = true;
      java.awt.EventQueue.invokeLater(() -> {
        // Skips the rebuild when the Db was detached or closed before the task ran.
        if ((mDb == null) || (mDb.closed())) {
          return;
        }
        ((SelectionTreeRootNode) getRoot()).invalidateChildren();
        
        updateNotifyMessage(mSelection);
        mSelectionChangePending = false;
      });
    }
  }

  public class SelectionTreeRootNode extends ALazyTreeNode implements RendererSupport {
    public SelectionTreeRootNode(SelectionTreeModel model) {
      super(model);
    }

        @Override
    public SelectionTreeModel getTreeModel() {
      return (SelectionTreeModel) super.getTreeModel();
    }
    
        @Override
    public String getText() {
      Db db = mSelTreeModel.getDb();
      if (db == null) {
        return "No open design";
      }
      return String.format("Selection for '%s'", db.getDescription(false));
    }
    
        @Override
    public ArrayList<? extends ATreeNode> populateChildren() {
      ArrayList<ATreeNode> children = new ArrayList<>();
      Db db = getTreeModel().getDb();
      if (db == null) {
        return children;
      }
      
      // Guards against a selection that still belongs to a previous Db.
      if ((mSelection == null) || (mSelection.getDb() != db)) {
        return children;
      }
      
      Selection s = mSelection;
      ArrayList<DbClass> dbClasses = AUtil.arrayList(s.getClasses());
      Collections.sort(dbClasses);
      // For example, 5 selected objects of one class give 5 object rows at the top level, while
      // two classes, or 1000 or more objects, give one folder per class.
      if ((dbClasses.size() == 1) && (s.getCountTotal() < MAX_SHOW_ELEMENTS)) {
        DbClass dbc = dbClasses.get(0);
        for (DbObject dbo : s.get(dbc)) {
          children.add(new SelectedObjNode(this, dbo));
        }
      } else {
        for (DbClass dbc : dbClasses) {
          children.add(new SelectionTreeClassNode(this, dbc));
        }
      }
      if (children.size() > MAX_SHOW_ELEMENTS) {
        // Turns off child sorting for very large child lists.
        mSortChildren = false;
      }
      return children;
    }

    @Override
    public void render(SelectionTreeCellRenderer renderer) {
      renderer.setText(getText());
    }
  }

  /**
   * A folder row for one DbClass; its children are the selected objects of that class.
   */
  public class SelectionTreeClassNode extends ALazyTreeNode implements RendererSupport {
    protected DbClass mDbClass;
    
    public SelectionTreeClassNode(ATreeNode parent, DbClass dbc) {
      super(parent);
      mDbClass = dbc;
    }
    
        @Override
    public SelectionTreeModel getTreeModel() {
      return (SelectionTreeModel) super.getTreeModel();
    }
    
        @Override
    public ArrayList<? extends ATreeNode> populateChildren() {
      ArrayList<SelectedObjNode> children = new ArrayList<>();
      Db db = getTreeModel().getDb();
      if (db == null) {
        return (ArrayList<? extends ATreeNode>) children;
      }

      if((mSelection == null) || (mSelection.getDb() != db)) {
        return (ArrayList<? extends ATreeNode>) children;
      }

      Selection s = mSelection;
      for (DbObject dbo : s.get(mDbClass)) {
        children.add(new SelectedObjNode(this, dbo));
      }
      // For example, 1500 selected objects of this class are shown in selection order, unsorted.
      if (children.size() > MAX_SHOW_ELEMENTS) {
        mSortChildren = false;
      }
      return (ArrayList<? extends ATreeNode>) children;
    }
    
        @Override
    public String getText() {
      if (mDbClass == null) {
        return "DBObjects";
      } else {
        // Appends "s" to the class name, so a class named "Net" reads "Nets"; a null class reads
        // "DBObjects".
        return String.format("%ss", mDbClass.getName());
      }
    }

    @Override
    public void render(SelectionTreeCellRenderer renderer) {
      renderer.setIcon(NodeIcons.getFolderIcon());
      renderer.setText(getText());
      // The comment shows how many objects of this class are selected, such as "(4)".
      renderer.setCommentText("" + mSelection.getCount(mDbClass));
    }
  }
  
  /**
   * A row for one selected object; its children are the object's selected hierarchical instances.
   */
  public class SelectedObjNode extends ALazyTreeNode implements HelperSupport, RendererSupport {
    protected DbObject mDbObject;
    protected String mCacheText;
    
    public SelectedObjNode(ATreeNode parent, DbObject o) {
      super(parent);
      mDbObject = o;
    }

    /**
     * Reads mChildren directly, returning an empty iterator when there are no children and
     * otherwise the non-null instances held by the SelectedPathNode children.
     */
    public IterableIterator<HierInst<DbObject>> getHierInstances() {
      if (getChildCount() == 0) {
        return (IterableIterator) AEmptyItr.create();
      }
      return (IterableIterator) new StreamIterableIterator( mChildren.stream().flatMap(node -> {
        if ((Object) node instanceof SelectedPathNode) {
          return Stream.of(((SelectedPathNode) (Object) node).getHierInst());
        }
        return Stream.empty();
      }).filter(Objects::nonNull) );
    }

    
        @Override
    public String getText() {
      // The text is computed once and cached; a selection change builds new nodes, so the cache
      // lasts only as long as this node.
      if (mCacheText != null) {
        return mCacheText;
      }
      // Connections are labelled with getDesc; every other object uses toString.
      if (mDbObject instanceof Connection) {
        mCacheText = ((Connection) mDbObject).getDesc();
      } else {
        mCacheText = mDbObject.toString();
      }
      return mCacheText;
    }

        @Override
    public String getTooltipText() {
      return String.format("Key: %s", mDbObject.getKeyStr());
    }
    

        @Override
    public Icon getIcon() {
      return DbExplorerPanel.getIconForDbObject(mDbObject);
    }
    
        @Override
    public SelectionTreeModel getTreeModel() {
      return (SelectionTreeModel) super.getTreeModel();
    }
    
        @Override
    public ArrayList<? extends ATreeNode> populateChildren() {
      ArrayList<SelectedPathNode> children = new ArrayList<>();
      Db db = getTreeModel().getDb();
      if (db == null) {
        return (ArrayList<? extends ATreeNode>) (ArrayList) children;
      }
      if((mSelection == null) || (mSelection.getDb() != db)) {
        return (ArrayList<? extends ATreeNode>) (ArrayList) children;
      }

      Selection s = mSelection;
      // Adds one path leaf per instance of this object in the selection.
      for (HierInst<DbObject> hi : s.getSelected(mDbObject).getInsts()) {
        children.add(new SelectedPathNode(this, hi));
      }
      return (ArrayList<? extends ATreeNode>) (ArrayList) children;
    }

        @Override
    public void populateMenuItems(List<JMenuItem> items) {
      // With exactly one instance, the menu is delegated to that path leaf so its actions target
      // the instance rather than the bare object.
      if ((mChildren != null) && (mChildren.size() == 1)
        && mChildren.get(0) instanceof SelectedPathNode) {
        ((SelectedPathNode) mChildren.get(0)).populateMenuItems(items);
        return;
      }
      OrbitIO orbitIO = OrbitIO.getOrbitIO();
      if (orbitIO == null) {
        return;
      }
      OrbitGuiWS gws = OrbitIO.getOrbitIO().getWorkspace();
      ObjectActionRegistry oar = gws.getObjectActionRegistry();
      DbObject dbo = mDbObject;
      // Menu items are grouped by their first word and then sorted.
      List<JMenuItem> objItems = AMenuUtil.groupByFirstWord(oar.getJMenuItems(dbo));
      AMenuUtil.sort(objItems, true);
      items.addAll(objItems);
    }

    @Override
    public void render(SelectionTreeCellRenderer renderer) {
      renderer.setIcon(getIcon());
      renderer.setText(getText());
      final int count = this.getChildCount();
      // A single instance shows its path inline as the comment; otherwise the comment is the
      // instance count, for example "(3)".
      if (count == 1) {
        renderer.setCommentText(((SelectedPathNode) (Object) this.getChildAt(0)).getText());
      } else {
        renderer.setCommentText("" + this.getChildCount());
      }
    }

  }

  /**
   * A leaf for one hierarchical instance of a selected object.
   */
  public class SelectedPathNode extends ATreeLeaf implements HelperSupport, RendererSupport {
    protected HierInst<DbObject> mHierInst;
    
    public SelectedPathNode(ATreeNode parent, HierInst<DbObject> hierInst) {
      super(parent);
      mHierInst = hierInst;
    }
    
    public String getText() {
      // A null or no longer valid instance is shown as "<INVALID>".
      if ((mHierInst != null) && (mHierInst.isValid())) {
        return mHierInst.getPath().escapedString();
      } else {
        return "<INVALID>";
      }
    }
    
    public Icon getIcon() {
      return NOICON;
    }
    
    public HierInst<DbObject> getHierInst() {
      return mHierInst;
    }
    
        @Override
    public void populateMenuItems(List<JMenuItem> items) {
      OrbitIO orbitIO = OrbitIO.getOrbitIO();
      if (orbitIO == null) {
        return;
      }
      OrbitGuiWS gws = orbitIO.getWorkspace();
      ObjectActionRegistry oar = gws.getObjectActionRegistry();
      // Actions are looked up for the instance, not the bare object.
      List<JMenuItem> objItems = AMenuUtil.groupByFirstWord(
        oar.getJMenuItems(getHierInst()));
      AMenuUtil.sort(objItems, true);
      items.addAll(objItems);
    }

        @Override
    public String getTooltipText() {
      return mHierInst.getDbObject().toString();
    }

    @Override
    public void render(SelectionTreeCellRenderer renderer) {
      // Clears the icon and comment that the previously rendered cell may have left on the shared
      // renderer.
      renderer.setIcon(null);
      renderer.setText(getText());
      renderer.setCommentText(null);
    }
    
  }
  
  
  /**
   * Opens the same context menu in two ways: Shift+F10 on the tree, and the platform popup mouse
   * trigger.
   */
  protected void installPopupMenu() {
    final KeyStroke POPUP_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F10,
      InputEvent.SHIFT_DOWN_MASK);
    {
      Action action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
          TreePath sel = mTree.getSelectionPath();
          if (sel != null) {
            // Places the menu just below the selected row; when the row has no bounds it opens at
            // the tree's origin.
            Rectangle r = mTree.getPathBounds(sel);
            Point p = new Point();
            if (r == null) {
              p.x = 0;
              p.y = 0;
            } else {
              p.x = r.x;
              p.y = r.y + r.height;
            }
            showTreeContextMenu(sel.getLastPathComponent(), p.x, p.y);
          } else {
            // nothing selected: let's give basic options
            showTreeContextMenu(null, 0, 0);
          }
        }
      };
      
      ActionMap am = mTree.getActionMap();
      // The action object serves as its own ActionMap key, and the focused-state input map points
      // the keystroke at that key.
      am.put(action, action);
      
      mTree.getInputMap().put(POPUP_KEYSTROKE, action);
    }
    
    mTree.addMouseListener(new MouseAdapter() {
          @Override
      public void mousePressed(MouseEvent e) {
        // Checked on both press and release, because platforms differ in which of the two events
        // is the popup trigger.
        maybeShowPopup(e);
      }
      
          @Override
      public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
      }
      
      protected void maybeShowPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
          e.getSource();
          TreePath p = mTree.getPathForLocation(e.getX(), e.getY());
          if (p != null) {
            showTreeContextMenu(p.getLastPathComponent(), e.getX(), e.getY());
          } else {
            // I have nothing selected - let's use basic options
            showTreeContextMenu(null, e.getX(), e.getY());
          }
        }
      }
    });
  }
  
  /**
   * With more than one row selected, o is ignored and the menu comes from one merged Selection;
   * otherwise only a HelperSupport node under the pointer adds items.
   */
  protected void showTreeContextMenu(Object o, int x, int y) {
    ArrayList<JMenuItem> menuItems = new ArrayList<>();
    
    // With multiple items selected, build one selection from all of them and offer its menu items
    if (mTree.getSelectionCount() > 1) {
      // Uses the app's current Db rather than the model's Db, and only object rows add instances
      // to the merged selection.
      Db db = OrbitIO.getCurDb();
      Selection sel = new Selection(db);
      for (TreePath treePath : mTree.getSelectionPaths()) {
        Object obj = treePath.getLastPathComponent();
        if (obj instanceof SelectedObjNode) {
          for ( HierInst<DbObject> hi : ( (SelectedObjNode) obj ).getHierInstances() ) {
            sel.add( hi );
          }
        }
      }
      
      OrbitGuiWS gws = OrbitIO.getOrbitIO().getWorkspace();
      ObjectActionRegistry oar = gws.getObjectActionRegistry();
      OrbitGuiShortcutActionRegistry sar = OrbitGuiShortcutActionRegistry.get();
      
      menuItems.addAll(oar.getJMenuItems(sel).stream().collect(Collectors.toList()));
      OrbitGuiShortcutActionRegistry.ViewConstraint vc =
        OrbitGuiShortcutActionRegistry.ViewConstraint.createAll();
      // The constraint starts from createAll with Selection.class removed; from the returned
      // shortcuts, Actions are wrapped as menu items, JMenuItems are added as they are, and
      // anything else is skipped.
      vc.remove(Selection.class);
      for (Object obj : sar.getActions(db, sel, null, vc)) {
        if (obj instanceof Action) {
          menuItems.add(ObjectActionRegistry.getJMenuItem((Action) obj));
        } else if (obj instanceof JMenuItem) {
          menuItems.add((JMenuItem) obj);
        }
      }
      
      
    } else {
      if (o instanceof HelperSupport) {
        HelperSupport son = (HelperSupport) o;
        son.populateMenuItems(menuItems);
      }
    }

    // Nothing applicable means no popup is shown.
    if (menuItems.isEmpty()) {
      return;
    }
    
    final JPopupMenu m = new JPopupMenu();
    for (JMenuItem mi : menuItems) {
      // A null entry becomes a separator.
      if (mi == null) {
        m.addSeparator();
      } else {
        m.add(mi);
        // Gives each item a mnemonic not already used in this menu.
        UIUtil.setUniqueMnemonic(m, mi);
      }
    }
    OrbitIO.getGuiWorkspace().beautify(m);
    m.show(mTree, x, y);
    
  }
  
  /**
   * Returns null when no OrbitIO instance exists.
   */
  public static AAppView getCurOrbitView() {
    OrbitIO app = OrbitIO.getOrbitIO();
    if (app == null) {
      return null;
    }
    return app.getCurrentView();
  }
}
