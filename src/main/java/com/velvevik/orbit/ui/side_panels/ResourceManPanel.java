/*
 * Builds a dockable side panel whose tree shows recently used designs, recently run scripts and
 * the contents of a workspace folder, with a breadcrumb above it for moving the workspace. The
 * tree's nodes load their children lazily the first time the tree asks for them, sort them by node
 * kind and then by name, and dispose their subtrees when the model is replaced. Each node renders
 * itself into one shared cell renderer and supplies its own context menu items, which the panel
 * gathers on right click or keyboard action. Whenever the model is rebuilt, after a workspace,
 * active view or Db change, the expanded paths are captured first and then reopened by matching
 * equivalent nodes in the new model. The workspace folder is held in a static field, so every
 * panel instance shares it.
 */
package com.velvevik.orbit.ui.side_panels;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.SingleCDockableFactory;

import com.google.common.collect.Lists;
import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.AFileExplorer;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.app.ViewAdapter;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.AFileBreadcrumb;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitIcons;
import com.velvevik.orbit.ui.core.OrbitGuiWS;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.io.FilenameUtils;

/**
 * Orbit Resource Manager. A Windows Explorer like design tree view without column header.
 *
 */
@SuppressWarnings("serial")
public class ResourceManPanel extends JPanel {
  
  /**
   * Set as the component name in the constructor.
   */
  public static final String NAME = "Resource Manager";

  /**
   * Labels given to the AFileExplorer actions built by newOpenFileAction and
   * newOpenFileLocationAction at the end of the class.
   */
  private static final String OPEN_FILE_ACTION_NAME = "Open File";
  private static final String BROWSE_FILE_DIRECTORY_ACTION_NAME = "Open File Location";
  
  
  
  /**
   * Static, so the factory is registered at most once per class loading, however many panels
   * exist; it is set only after a successful registration.
   */
  private static boolean isRegistered = false;
  /**
   * Creates the dockable for a given id on demand: placed in the base area at the top-left corner,
   * taking 20% of its width and 75% of its height, closeable but not minimizable.
   */
  private static SingleCDockableFactory dockableFactory = id -> {
    DefaultSingleCDockable dockable = new DefaultSingleCDockable(id);
    dockable.setLocation(CLocation.base().normalRectangle(0.0, 0.0, 0.2, 0.75));
    dockable.setCloseable(true);
    dockable.setMinimizable(false);
    dockable.setTitleIcon(UIUtil.getScaledIcon(OrbitIcons.STACK, 16, 16));
    return dockable;
  };

  public static void registerDockingUI() {
    if (isRegistered)
      return;

    OrbitGuiWS ws = OrbitIO.getApp().getWorkspace();
    // Without a workspace there is no docking controller; the error is logged and isRegistered
    // stays false, so a later call can register again.
    if (ws == null) {
      ALog.logError("Fail");
      return;
    }
    CControl dockControl = ws.getDockingController();
    // The factory is keyed by this class's fully qualified name, so dockables created or restored
    // under that id come from dockableFactory.
    dockControl.addSingleDockableFactory(ResourceManPanel.class.getName(), dockableFactory);
    isRegistered = true;
    return;
  }

  public ResourceManPanel(OrbitIO app) {
    super();
    mApp = app;
    // The Db taken here is replaced in addNotify once the panel is shown, and again by every setDb
    // call.
    mDb = OrbitIO.getCurDb();

    setName(NAME);

    
    // Breadcrumb on the first row filling horizontally, the scrolled tree on the second row
    // filling both ways.
    GridBagManager l = new GridBagManager(this);

    mTree = createTree();
    mScrollTree = new JScrollPane(mTree);
    
    // The breadcrumb starts at the shared static workspace folder; choosing a folder in it makes
    // that folder the workspace and rebuilds the tree model at once, keeping expanded paths that
    // still match.
    mFileBread = new AFileBreadcrumb(mWorkspace);
    mFileBread.addFileListener((file)->{
      setWorkspaceFile(file);
      refreshWorkspace();
    });
    
    l.add(mFileBread, GridBagManager.FILLX.noInsets());
    l.newline();
    l.add(mScrollTree, GridBagManager.FILLALL.noInsets());
    
    installPopupMenu();
  }
  
  protected void installPopupMenu() {
    // Keyboard-style trigger: the menu opens just below the left edge of the selected row, or at
    // the tree's top-left corner (0, 0) when nothing is selected or the row has no bounds.
    Action action = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        Point p = new Point();
        TreePath sel = mTree.getSelectionPath();
        if (sel != null) {
          Rectangle r = mTree.getPathBounds(sel);
          if (r != null) {
            p.x = r.x;
            p.y = r.y + r.height;
          }
        }

        showTreeContextMenu(p.x, p.y);
      }
    };
    // The action is stored in the tree's ActionMap with itself as the key.
    ActionMap am = mTree.getActionMap();
    am.put(action, action);

    // Both press and release are checked because platforms differ in which of the two mouse events
    // reports isPopupTrigger.
    mTree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        maybeShowPopup(e);
      }

      public void mouseReleased(MouseEvent e) {
        maybeShowPopup(e);
      }

      protected void maybeShowPopup(MouseEvent e) {
        TreePath p = mTree.getPathForLocation(e.getX(), e.getY());

        if (e.isPopupTrigger()) {
          // Right-clicking an unselected row selects it first, since createContextMenu builds
          // items from the selection, not from the pointer location; clicking empty space keeps
          // the current selection.
          if (p != null && !mTree.isPathSelected(p)) {
            mTree.setSelectionPath(p);
          }
          showTreeContextMenu(e.getX(), e.getY());
        }
      }
    });
  }

  /**
   * This method should be re-implemented in the subclasses to provide context sensitive menu.
   */
  public void showTreeContextMenu(int x, int y) {
    // A fresh menu is built on every call, so its items reflect the node selected at that moment.
    JPopupMenu m = new JPopupMenu();

    List<JMenuItem> menuItems = createContextMenu();
    for (JMenuItem mi : menuItems) {
      // A null entry stands for a separator; nodes add null to split groups of actions.
      if (mi == null) {
        m.addSeparator();
        continue;
      }

      m.add(mi);
      UIUtil.setUniqueMnemonic(m, mi);
    }

    // After each item gets a mnemonic of its own, the whole menu is processed by AMenuUtil;
    // beautify runs only when a GUI workspace exists.
    AMenuUtil.setMnemonics(m, true, true);
    if (OrbitIO.getGuiWorkspace() != null)
      OrbitIO.getGuiWorkspace().beautify(m);
    // x and y are in the tree's coordinate space, as given by the mouse event or the row bounds.
    m.show(mTree, x, y);
  }

  private JTree createTree() {
    // Tooltips come from the node under the pointer: a FileTreeNode answers with getTooltipText,
    // which is null by default and so shows no tip; any other object shows its toString.
    JTree tree = new JTree() {
      @Override
      public String getToolTipText(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        if (path == null) {
          return null;
        } else {
          Object node = path.getLastPathComponent();
          if (node instanceof FileTreeNode) {
            return ((FileTreeNode) node).getTooltipText();
          } else {
            return path.getLastPathComponent().toString();
          }
        }
      }
    };
    // JTree must be registered with the ToolTipManager, otherwise getToolTipText is never asked.
    ToolTipManager.sharedInstance().registerComponent(tree);

    tree.setScrollsOnExpand(false);
    // The new model's ResourceRootNode lists its children only when the tree first asks for them.
    tree.setModel(new ResourceTreeModel());
    tree.setEditable(false);
    tree.setCellRenderer(new FileTreeCellRenderer());
    tree.setShowsRootHandles(false);
    // Single selection matches createContextMenu, which only builds items for exactly one selected
    // path.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // Set drag and drop
    tree.setDragEnabled(true);
    // Dragging a node exports its file as a one-element file list, so drop targets that accept
    // javaFileListFlavor receive it.
    tree.setTransferHandler(new TransferHandler() {
      // Limit drag action to copy.
      @Override
      public int getSourceActions(JComponent c) {
        // COPY only, so a drag from this tree never asks the source to move or remove the file.
        return COPY;
      }

      @Override
      protected Transferable createTransferable(JComponent c) {
        TreePath p = ((JTree) c).getSelectionPath();
        if (p == null) {
          return null;
        }
        Object n = p.getLastPathComponent();
        // FileNode also covers DesignFileNode and ScriptFileNode; folders and the grouping nodes
        // return null, so no drag starts for them.
        if (n instanceof FileNode) {
          // The file is kept in the handler field f, which getTransferData reads.
          f = ((FileNode) n).mFile;
          if (Objects.nonNull(f)) {
            return new Transferable() {
              @Override
              public Object getTransferData(DataFlavor flavor) {
                return Arrays.asList(f);
              }

              @Override
              public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
              }

              @Override
              public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor.equals(DataFlavor.javaFileListFlavor);
              }
            };
          }
          return null;
        }
        return null;
      }

      private File f;
    });

    return tree;
  }

  /**
   * This method should be reimplemented in the subclasses to provide context sensitive context
   * menu items.
   */
  protected LinkedList<JMenuItem> createContextMenu() {
    // The list is turned into a popup by showTreeContextMenu; an empty list yields an empty menu.
    LinkedList<JMenuItem> menuItems = new LinkedList<JMenuItem>();

    TreePath[] selPaths = mTree.getSelectionPaths();
    // With no selection, or more than one path, the list stays empty.
    if (selPaths != null && selPaths.length == 1) {
      Object activeObject = selPaths[0].getLastPathComponent();
      if (activeObject instanceof ContextMenuSupport) {
        ContextMenuSupport cms = (ContextMenuSupport) activeObject;
        cms.populateMenuItems(menuItems);
      }
    }

    return menuItems;
  }

  /**
   * Interface for nodes what support their own contextual menu item.
   *
   */
  interface ContextMenuSupport {
    /**
     * Provide an implementation of this interface in the TreeNode implementation.
     */
    public void populateMenuItems(List<JMenuItem> items);
  }

  /**
   * Built in the constructor by createTree; its model is replaced as a whole on every rebuild.
   */
  protected JTree mTree = null;
  protected JScrollPane mScrollTree;
  protected AFileBreadcrumb mFileBread; // the file breadcrumb


  protected OrbitIO mApp = null;
  /**
   * Current Db; ActionChangeWorkspaceToDesign reads it when the context menu is built.
   */
  protected Db mDb = null;

  // Set while a refresh is queued, so repeated refresh() calls collapse into one.
  protected boolean mRefreshPending = false;

  /*
   * Queues a refresh of the panel with invokeLater.
   * 
   * When refresh() is called but refresh is already pending, nothing is done.
   */
  public void refresh() {
    // A second call while one is queued returns here; the queued task reads the current Db only
    // when it runs, so the latest Db is still loaded.
    if (mRefreshPending) {
      return;
    }

    mRefreshPending = true;
    EventQueue.invokeLater(() -> {
      try {
        setDb(OrbitIO.getCurDb());
      } finally {
        // Cleared in finally so a failing setDb does not leave the flag set and block every later
        // refresh.
        mRefreshPending = false;
      }
    });
  }
  
  /**
   * Rebuild the {@link ResourceTreeModel} immediately, keeping the expanded paths. Use
   * {@link #refresh()} for a deferred refresh.
   */
  public void refreshWorkspace() {
    // Captured before the model swap because State holds paths of the old node objects, which
    // putState then maps onto equivalent nodes in the new model.
    final State savedState = getState();
    
    // The new root's WorkspaceNode reads the static workspace file, so a prior setWorkspaceFile
    // call takes effect here.
    mTree.setModel(new ResourceTreeModel());

    putState(savedState);
  }

  public void setDb(Db db) {
    // Same save and restore of expanded paths as refreshWorkspace, wrapped around the Db change.
    final State savedState = getState();

    updateCurDbTo(db);

    putState(savedState);
  }

  /** Get the current active design. */
  public Db getDb() {
    return mDb;
  }
  
  
  protected void updateCurDbTo(Db db) {
    mDb = db;

    // The old model's root is disposed, which clears every populated subtree below it, before the
    // new model replaces it.
    TreeModel tm = mTree.getModel();
    if (tm instanceof ResourceTreeModel) {
      ResourceTreeModel dbtm = (ResourceTreeModel) tm;
      dbtm.dispose();
    }
    

    // Reset the Tree Model.
    mTree.setModel(new ResourceTreeModel());
    mTree.setRootVisible(true);
    
    // The breadcrumb is reset to the shared workspace folder, so it follows any change made
    // through setWorkspaceFile.
    mFileBread.setup(getWorkspaceFile());
  }

  
  /**
   * One renderer instance is reused for every row: getTreeCellRendererComponent only records the
   * row's state and paintComponent does the real work, so each paint must first reset whatever the
   * previous row set.
   */
  public class FileTreeCellRenderer extends JPanel implements TreeCellRenderer {
    /**
     * Supplies text, selection colors and focus look; its own icons are nulled below so mIconLabel
     * shows the only node icon.
     */
    protected DefaultTreeCellRenderer mDfltRenderer = new DefaultTreeCellRenderer();
    protected JLabel mIconLabel = new JLabel();
    protected JLabel mColorLabel = new JLabel();
    protected JLabel mCommentLabel = new JLabel();

    protected Object value;
    protected JTree tree;
    protected boolean selected, expanded, leaf, hasFocus;
    protected int row;

    /**
     * Widest rendered cell seen so far, starting at 16 or at the scroll pane's width; it only ever
     * grows.
     */
    protected int mMaxRenderWidth = 16;
    protected boolean mRenderUpdating = false;

    protected static final int MaxRenderHeight = 18;
    /**
     * Preferred size handed to the tree for every row, so all rows report the same width and an
     * 18-pixel height.
     */
    protected Dimension mCellDim = new Dimension(mMaxRenderWidth, MaxRenderHeight);

    public FileTreeCellRenderer() {
      super();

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

      // In this panel the renderer is created inside createTree, before mScrollTree is assigned,
      // so the width stays 16 there.
      if (ResourceManPanel.this.mScrollTree != null) {
        mMaxRenderWidth = Math.max(ResourceManPanel.this.mScrollTree.getWidth(), 16);
      }

      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder());
    }

    /**
     * Stores the row's state for paintComponent and reports the shared mCellDim as its preferred
     * size.
     */
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
        boolean expanded, boolean leaf, int row, boolean hasFocus) {

      this.tree = tree;
      this.value = value;
      this.selected = selected;
      this.expanded = expanded;
      this.leaf = leaf;
      this.row = row;
      this.hasFocus = hasFocus;

      setPreferredSize(mCellDim);
      // Reset for each row so a cell wider than mMaxRenderWidth queues at most one refresh.
      mRenderUpdating = false;
      return this;
    }

    @Override
    public void paintComponent(Graphics g) {
      // Clears what the previous row left behind: no icon, plain font, hidden color and comment
      // labels; the node's render call turns back on only what it needs.
      setIcon(null);
      setFont(getFont().deriveFont(Font.PLAIN));
      // The preferred size is cleared so validate and getPreferredSize below measure this row's
      // natural width instead of mCellDim.
      setPreferredSize(null);

      // Clear the color icon
      mColorLabel.setVisible(false);

      mDfltRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
          hasFocus);

      // Clear the comment text stuff
      mCommentLabel.setVisible(false);

      // Let the node fill in the text, icon and comment of this panel.
      if (value instanceof FileTreeNode) {
        ((FileTreeNode) value).render(this);
      }

      validate();

      // Grow the cell width when a rendered cell is wider than the current maximum, then
      // schedule a refresh.
      Dimension drawDim = getPreferredSize();
      // Example: with mMaxRenderWidth 16 and a row needing 140 pixels, mCellDim becomes 140 x 18
      // and a refresh is queued, so the tree lays out all rows again at the new width; a later row
      // of 120 pixels changes nothing.
      if (drawDim.getWidth() > mMaxRenderWidth) {
        mMaxRenderWidth = (int) drawDim.getWidth();
        mCellDim = new Dimension(mMaxRenderWidth, MaxRenderHeight);

        if (!mRenderUpdating) {
          mRenderUpdating = true;
          // invokeLater moves the refresh out of painting; refresh then queues once more and
          // collapses repeated calls through mRefreshPending.
          EventQueue.invokeLater(ResourceManPanel.this::refresh);
        }
      }

      super.paintComponent(g);
    }

    @Override
    public void setFont(Font font) {
      super.setFont(font);
      // setFont runs during JPanel construction, before this class's field initializers, when
      // mDfltRenderer is still null.
      if (mDfltRenderer != null) {
        mDfltRenderer.setFont(font);
      }
    }

    /**
     * Nodes call setText, setIcon, setColorIcon and setCommentText from render; the text goes to
     * the default renderer, the icon to mIconLabel.
     */
    public void setText(String text) {
      mDfltRenderer.setText(text);
    }

    public void setIcon(Icon icon) {
      mIconLabel.setIcon(icon);
    }

    public void setColorIcon(Icon icon) {
      // Set the color icon visible
      mColorLabel.setVisible(true);
      mColorLabel.setIcon(icon);
    }

    public void setCommentText(String text) {
      // Set the comment label visible
      mCommentLabel.setVisible(true);
      // Example: text "3" shows as "(3)" in gray after the name.
      mCommentLabel.setText("(" + text + ")");
    }

    /**
     * Tool tips are provided by the nodes through Node.getTooltipText(), not by this renderer.
     * Calling this function only logs an error.
     */
    @Override
    public void setToolTipText(String text) {
      ALog.logError(new Exception("Not supported"), "Do not use this function. "
          + "Please replace with " + "Node.getTooltipText()");
    }
  }
  
  
  /**
   * The Orbit Resource tree model. The low level tree object which embeds a root node.
   *
   */
  public class ResourceTreeModel extends DefaultTreeModel {
    public ResourceTreeModel() {
      // Return a ResourceRootNode() as the root of this tree model.
      super(new ResourceRootNode());
    }
    
    
    /**
     * DefaultTreeModel declares fireTreeStructureChanged protected; this public override lets
     * JitFileTreeNode.invalidateChildren call it from outside the model.
     */
    @Override
    public void fireTreeStructureChanged(Object source, Object[] path,
        int[] childIndices, Object[] children) {
      super.fireTreeStructureChanged(source, path, childIndices, children);
    }

    /**
     * Disposing the root clears its populated children recursively through
     * JitFileTreeNode.dispose.
     */
    public void dispose() {
      if (getRoot() instanceof FileTreeNode) {
        ((FileTreeNode) getRoot()).dispose();
      }
    }
  
  }
  
  
  /**
   * Every change of active view queues refresh, which reloads the current Db.
   */
  protected ViewAdapter mViewListener = new ViewAdapter() {
    @Override
    public void activeViewChanged(AAppView oldView, AAppView newView) {
      ResourceManPanel.this.refresh();
    }
  };
  
  @Override
  public void addNotify() {
    super.addNotify();
    // The listener is added when the panel becomes displayable and removed in removeNotify, so a
    // panel out of the hierarchy gets no view events; setDb then loads the Db current at that
    // moment.
    OrbitIO.getApp().getWorkspace().addViewListener(mViewListener);
    setDb(OrbitIO.getCurDb());
  }

  @Override
  public void removeNotify() {
    OrbitIO.getApp().getWorkspace().removeViewListener(mViewListener);
    super.removeNotify();
    // setDb(null) disposes the old model's nodes and installs a fresh model.
    setDb(null);
  }

  
  /**
   * Static: a change affects every panel, but a tree shows the new folder only after a model
   * rebuild through refreshWorkspace or setDb.
   */
  public static void setWorkspaceFile(File f) {
    mWorkspace = f;
  }
  public static File getWorkspaceFile() {
    return mWorkspace;
  }

  /**
   * Starts as the process working directory read at class load; a later change of user.dir does
   * not update it.
   */
  protected static File mWorkspace = new File(System.getProperty("user.dir"));

  
  
  /**
   * compareTo looks up each node's exact runtime class here; a class missing from this map has no
   * rank and falls back to name comparison.
   */
  protected static final Map<Class<?>, Integer> mNodeClassOrder = AUtil.indexMap(
      ResourceRootNode.class,
      RecentDesignsNode.class,
      RecentScriptsNode.class,
      WorkspaceNode.class,
      FolderNode.class,
      DesignFileNode.class,
      ScriptFileNode.class,
      FileNode.class);

  
  /**
   * Base of every node in this tree: it keeps a parent link so paths can be rebuilt upwards, while
   * subclasses supply children, rendering, equivalence, tooltip and menu items.
   */
  public abstract class FileTreeNode implements TreeNode, ContextMenuSupport, Comparable<Object> {
    protected FileTreeNode mParent = null;
    public FileTreeNode (FileTreeNode parent) {
      mParent = parent;
    }
    
    /**
     * Walks parent links up to the root, inserting each node at the front, so the array runs root
     * first; for example a FolderNode under WorkspaceNode gives [root, Workspace, folder].
     */
    public TreePath getTreePath() {
      LinkedList<FileTreeNode> path = new LinkedList<FileTreeNode>();

      FileTreeNode cur = this;
      while (cur != null) {
        path.add(0, cur);
        cur = cur.getParent();
      }

      FileTreeNode[] nodes = path.toArray(new FileTreeNode[] {});
      return new TreePath(nodes);
    }
    
    @Override
    public FileTreeNode getParent() {
      return mParent;
    }
    
    @Override
    public boolean getAllowsChildren() {
      return true;
    }

    @Override
    public boolean isLeaf() {
      return false;
    }
    
    /**
     * Render the node to a tree renderer panel by setting its text, icon and comment.
     */
    public abstract void render(FileTreeCellRenderer r);
    
    /**
    *
    * Determines whether two nodes are equivalent, used to find the same node again after the
    * tree model has been rebuilt.
    *
    */
    public abstract boolean equiv(FileTreeNode other);
    
    /**
     *
     * Get the node detailed view.
     *
     * @return Returns a <code>null</code> object by default.
     */
    public JComponent getDetailsView() {
      return null;
    }
    
    /**
     * Release the resources held by this node. Does nothing by default; subclasses holding
     * references to other objects should override it.
     */
    public void dispose() {
    }

    /**
     * Adds no items, leaving the menu empty for nodes that do not override it.
     */
    @Override
    public void populateMenuItems(List<JMenuItem> items) {
      // Override this function in the subclasses.
    }
    
    @Override
    public int compareTo(Object o) {
      // When both classes have ranks and they differ, the ranks alone decide the order.
      Integer myOrder = mNodeClassOrder.get(getClass());
      Integer otherOrder = mNodeClassOrder.get(o.getClass());
      if (myOrder != null && otherOrder != null) {
        int c = Integer.compare(myOrder, otherOrder);
        if (c != 0)
          return c;
      }

      // With equal or missing ranks, nodes of related classes (one an instance of the other's
      // class) compare by getText with AAlphaNumComp; two FolderNode children "src" and "lib" are
      // ordered by their names only.
      if (o.getClass().isInstance(this) || this.getClass().isInstance(o)) {
        final String otherText;
        if (o instanceof FileTreeNode) {
          otherText = ((FileTreeNode) o).getText();
        } else {
          otherText = o.toString();
        }

        AAlphaNumComp ac = AAlphaNumComp.get();
        return ac.compare(getText(), otherText);
      }

      // Anything can be less than null.
      String str = toString();
      // Unrelated classes fall back to toString, which for nodes is getText.
      if (str == null) {
        return -1;
      }
      return str.compareTo(o.toString());
    }

    @Override
    public String toString() {
      return getText();
    }

    /**
     * Name shown in the tree and used for sorting and toString; the file-based nodes return the
     * file's name.
     */
    public abstract String getText();
    public String getTooltipText() {
      return null;
    }
    
  }
  
  /**
   * Children are built just in time: every TreeNode query first calls populateChildrenAsNeeded, so
   * a folder is listed only when the tree asks about it, and the result is kept until
   * clearChildren.
   */
  public abstract class JitFileTreeNode extends FileTreeNode {
    protected List<? extends FileTreeNode> mChildren = null;
    
    /**
     * True once population has been attempted, even after a failure, so a failing listing is not
     * retried on every query.
     */
    protected boolean mChildrenValid = false;
    protected boolean mSortChildren = true;

    public JitFileTreeNode(FileTreeNode parent) {
      super(parent);
    }

    /**
     * Implementations assign mChildren; a null list counts as no children.
     */
    public abstract void populateChildren();

    @Override
    public TreeNode getChildAt(int childIndex) {
      populateChildrenAsNeeded();
      if (mChildren == null) {
        return null;
      }
      return mChildren.get(childIndex);
    }

    @Override
    public int getChildCount() {
      populateChildrenAsNeeded();
      if (mChildren == null) {
        return 0;
      }
      return mChildren.size();
    }

    @Override
    public int getIndex(TreeNode node) {
      populateChildrenAsNeeded();
      if (mChildren == null) {
        return 0;
      }
      return mChildren.indexOf(node);
    }

    @Override
    public Enumeration<? extends FileTreeNode> children() {
      populateChildrenAsNeeded();
      if (mChildren == null) {
        return null;
      }
      return AUtil.getEnumeration(mChildren.iterator());
    }

    protected void populateChildrenAsNeeded() {
      if (!mChildrenValid) {
        try {
          // If the populate children failed, mChildren may be valid.
          populateChildren();
        } catch (Exception e) {
          // Prevent the whole Orbit from crashing due to the failure of reading files.
          ALog.logWarn(e, "Populate FileTreeNode children failed, " + "nodes under '%s' are reused.",
              this);
        }
        // Sorting uses FileTreeNode.compareTo and stores the result in a new mutable ArrayList.
        if (mChildren != null && mSortChildren) {
          try {
            mChildren = new ArrayList<>(mChildren.stream().sorted().collect(Collectors.toList()));
          } catch (Exception e) {
            // Prevent the whole Orbit from crashing due to the failure of sorting.
            ALog.logWarn(e, "Sorting FileTreeNode children failed, " + "nodes under '%s' "
                + "are unsorted.", this);
          }
        }
        // Set after both steps, whether they succeeded or not.
        mChildrenValid = true;
      }
    }

    /**
     * Drops the children and tells the tree that the structure under this node changed, so the
     * tree asks again and the children are listed afresh.
     */
    public void invalidateChildren() {
      clearChildren();

      // The cast holds for the models installed by createTree and the rebuild methods, which are
      // all ResourceTreeModel.
      ResourceTreeModel tm = (ResourceTreeModel) mTree.getModel();
      tm.fireTreeStructureChanged(this, getTreePath().getPath(), new int[] {}, new Object[] {});
    }

    @Override
    public void dispose() {
      clearChildren();
    }

    /**
     * Children are disposed only if they were populated; the cache is then reset so the next query
     * populates again.
     */
    protected void clearChildren() {
      if (mChildrenValid) {
        if (mChildren != null) {
          for (FileTreeNode n : mChildren) {
            n.dispose();
          }
        }
      }

      mChildren = null;
      mChildrenValid = false;
    }
  
  }
  
  
  /**
   * Fixed top level of recent designs, recent scripts and the workspace folder, ordered by their
   * ranks in mNodeClassOrder.
   */
  private class ResourceRootNode extends JitFileTreeNode {

    public ResourceRootNode() {
      super(null);
    }

    @Override
    public void populateChildren() {
      List<FileTreeNode> children = new ArrayList<FileTreeNode>();
      
      children.add(new RecentDesignsNode(this));
      children.add(new RecentScriptsNode(this));
      children.add(new WorkspaceNode(this));

      mChildren = children;
    }

    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.STACK, 16, 16));
    }

    @Override
    public boolean equiv(FileTreeNode other) {
      return (other instanceof ResourceRootNode);
    }

    @Override
    public String getText() {
      return "Resource";
    }
  }
  
  public class RecentDesignsNode extends JitFileTreeNode {
    public RecentDesignsNode(FileTreeNode parent) {
      super(parent);
    }

    /**
     * getChildCount populates the list, so this node shows as a leaf only when the recent-designs
     * list is empty.
     */
    @Override
    public boolean isLeaf() {
      return (getChildCount() == 0);
    }
    
    @Override
    public void populateChildren() {
      List<FileTreeNode> children = new ArrayList<FileTreeNode>();

      // Each entry becomes a DesignFileNode that shows its absolute path.
      List<File> files = OrbitIO.getApp().getWorkspace().getMostRecentUsedDesign();
      for (File f : files) {
        children.add(new DesignFileNode(this, f, true));
      }

      mChildren = children;
      // Set inside populateChildren, before populateChildrenAsNeeded checks it, so the list keeps
      // the order the workspace returns.
      mSortChildren = false;
    }

    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 16, 16));
      // The comment shows the number of entries, e.g. "(4)".
      r.setCommentText("" + getChildCount());
    }

    @Override
    public boolean equiv(FileTreeNode other) {
      return (other instanceof RecentDesignsNode);
    }

    @Override
    public String getText() {
      return "Recent Designs";
    }
  }

  
  public class RecentScriptsNode extends JitFileTreeNode {
    public RecentScriptsNode(FileTreeNode parent) {
      super(parent);
    }

    @Override
    public boolean isLeaf() {
      return (false);
    }
    
    @Override
    public void populateChildren() {
      List<FileTreeNode> children = new ArrayList<FileTreeNode>();

      // Paths arrive as strings and are wrapped in File objects without checking that the files
      // exist.
      List<String> files = OrbitIO.getApp().getWorkspace().getRecentScripts();
      for (String s : files) {
        children.add(new ScriptFileNode(this, new File(s), true));
      }

      mChildren = children;
      mSortChildren = false;
    }

    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 16, 16));
      r.setCommentText("" + getChildCount());
    }

    @Override
    public boolean equiv(FileTreeNode other) {
      return (other instanceof RecentScriptsNode);
    }

    @Override
    public String getText() {
      return "Recent Scripts";
    }
  }

  
  /**
   * Root folder of the workspace: a FolderNode whose folder comes from the shared static workspace
   * file rather than from a constructor argument.
   */
  public class WorkspaceNode extends FolderNode {

    public WorkspaceNode(FileTreeNode parent) {
      super(parent, null);
      mFolder = ResourceManPanel.getWorkspaceFile();
      // Lists the folder right away; mChildrenValid stays false, so the first tree query lists it
      // again and sorts it. An exception here leaves this constructor and
      // ResourceRootNode.populateChildren, and is logged by the root's populateChildrenAsNeeded.
      populateChildren();
    }

    @Override
    public boolean isLeaf() {
      return (false);
    }
    
    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 16, 16));

      if (mFolder != null) {
        r.setCommentText(mFolder.getAbsolutePath());
      }
    }

    @Override
    public boolean equiv(FileTreeNode other) {
      if (!(other instanceof WorkspaceNode))
        return false;

      // Two workspace nodes match only for the same folder, so after the workspace moves, expanded
      // paths under the old one are not restored.
      return (mFolder.equals(((WorkspaceNode) other).mFolder));
    }

    @Override
    public String getText() {
      return "Workspace";
    }
    
    @Override
    public void populateMenuItems(List<JMenuItem> items) {
      // Folder items come first, then a separator, then the workspace actions.
      super.populateMenuItems(items);

      items.add(null);
      items.add(new JMenuItem(new ActionChangeWorkspace(mFolder)));
      items.add(new JMenuItem(new ActionChangeWorkspaceToDesign()));
      items.add(new JMenuItem(new ActionSetAsWorkingDirectory(mFolder)));
    }
  
  }

  
  public class FolderNode extends JitFileTreeNode {
    protected File mFolder = null;

    public FolderNode(FileTreeNode parent, File f) {
      super(parent);

      mFolder = f;
      mSortChildren = true;
    }

    @Override
    public boolean isLeaf() {
      return (false);
    }

    /**
     * Each entry becomes a node chosen by type and extension: non-files become FolderNode, "oio"
     * files DesignFileNode, "ojs" and "tjs" files ScriptFileNode, any other file FileNode. The
     * match is case sensitive, so "a.OIO" becomes a plain FileNode.
     */
    @Override
    public void populateChildren() {
      List<FileTreeNode> children = new ArrayList<FileTreeNode>();

      // listFiles returns null when mFolder is not a readable directory; the resulting exception
      // is caught and logged by populateChildrenAsNeeded, and the node shows no children.
      for (File f : mFolder.listFiles()) {
        if (f.isFile()) {
          // getExtension gives an empty string for names without an extension, which lands in the
          // FileNode branch.
          String ext = FilenameUtils.getExtension(f.getName());

          if (ext.equals("oio")) {
            children.add(new DesignFileNode(this, f));
          } else if (ext.equals("ojs") || ext.equals("tjs")) {
            children.add(new ScriptFileNode(this, f));
          } else {
            children.add(new FileNode(this, f));
          }
        } else {
          children.add(new FolderNode(this, f));
        }
      }

      mChildren = children;
    }

    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.FOLDER, 16, 16));
    }

    @Override
    public boolean equiv(FileTreeNode other) {
      if (!(other instanceof FolderNode))
        return (false);

      return (mFolder.equals(((FolderNode) other).mFolder));
    }

    @Override
    public String getText() {
      return mFolder.getName();
    }

    @Override
    public String getTooltipText() {
      return mFolder.getAbsolutePath();
    }
    
    @Override
    public void populateMenuItems(List<JMenuItem> items) {
      items.add(new JMenuItem(newOpenFileLocationAction(mFolder)));
      items.add(new JMenuItem(new ActionSetAsWorkspaceRoot(mFolder)));
    }
  
  }

  
  /**
   * Leaf node for any file; it keeps JitFileTreeNode as base with an empty populateChildren, so
   * mChildren stays null and child queries report zero.
   */
  public class FileNode extends JitFileTreeNode {
    /**
     * Read directly by the drag handler in createTree.
     */
    protected File mFile;

    public FileNode(FileTreeNode parent, File f) {
      super(parent);
      mFile = f;
    }

    @Override
    public boolean isLeaf() {
      return (true);
    }

    @Override
    public void populateChildren() {}

    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      // The icon comes from UIUtil.getSystemIcon for this file, scaled to 16 by 16.
      r.setIcon(UIUtil.getScaledIcon(UIUtil.getSystemIcon(mFile), 16, 16));
    }

    /**
     * Matches any FileNode, design and script nodes included, that wraps an equal File.
     */
    @Override
    public boolean equiv(FileTreeNode other) {
      if (!(other instanceof FileNode))
        return (false);

      return (mFile.equals(((FileNode) other).mFile));
    }

    @Override
    public String getText() {
      return mFile.getName();
    }

    @Override
    public String getTooltipText() {
      return mFile.getAbsolutePath();
    }

    @Override
    public void populateMenuItems(List<JMenuItem> items) {
      items.add(new JMenuItem(newOpenFileAction(mFile)));
      items.add(new JMenuItem(newOpenFileLocationAction(mFile)));
    }
  
  }

  
  
  /**
   * FileNode for design files with an open-design item; equiv comes from FileNode.
   */
  public class DesignFileNode extends FileNode {
    /**
     * True for entries under Recent Designs, where files come from many folders and the full path
     * is shown as the comment.
     */
    protected final boolean showAbsPath;

    public DesignFileNode(FileTreeNode parent, File f) {
      this(parent, f, false);
    }

    public DesignFileNode(FileTreeNode parent, File f, boolean showAbsPath) {
      super(parent, f);
      this.showAbsPath = showAbsPath;
    }
    
    @Override
    public boolean isLeaf() {
      return (true);
    }
    
    @Override
    public void populateChildren() {}

    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      if (showAbsPath) {
        r.setCommentText(mFile.getAbsolutePath());
      }
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.ORBIT, 16, 16));
    }

    @Override
    public String getText() {
      return mFile.getName();
    }

    @Override
    public String getTooltipText() {
      return mFile.getAbsolutePath();
    }

    @Override
    public void populateMenuItems(List<JMenuItem> items) {
      // -- Open the design
      items.add(new JMenuItem(new ActionOpenDesign(mFile)));
      

      items.add(null);
      items.add(new JMenuItem(newOpenFileLocationAction(mFile)));
    }
  
  }

  
  /**
   * FileNode for script files with a run-script item; like DesignFileNode, showAbsPath is true for
   * the Recent Scripts entries.
   */
  public class ScriptFileNode extends FileNode {
    protected final boolean showAbsPath;

    public ScriptFileNode(FileTreeNode parent, File f) {
      this(parent, f, false);
    }

    public ScriptFileNode(FileTreeNode parent, File f, boolean showAbsPath) {
      super(parent, f);
      this.showAbsPath = showAbsPath;
    }

    @Override
    public boolean isLeaf() {
      return (true);
    }

    @Override
    public void populateChildren() {}
    
    @Override
    public void render(FileTreeCellRenderer r) {
      r.setText(getText());
      if (showAbsPath) {
        r.setCommentText(mFile.getAbsolutePath());
      }
      r.setIcon(UIUtil.getScaledIcon(OrbitIcons.SCRIPT_FILE, 16, 16));
    }

    @Override
    public String getText() {
      return mFile.getName();
    }

    @Override
    public String getTooltipText() {
      return mFile.getAbsolutePath();
    }

    @Override
    public void populateMenuItems(List<JMenuItem> items) {
      items.add(new JMenuItem(new ActionRunScript(mFile)));

      items.add(null);
      items.add(new JMenuItem(newOpenFileAction(mFile)));
      items.add(new JMenuItem(newOpenFileLocationAction(mFile)));
    }
  }

  
  public class ActionSetAsWorkspaceRoot extends AbstractAction {
    protected File mFile;

    public ActionSetAsWorkspaceRoot(File file) {
      super("Set As Workspace Root");
      mFile = file;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The static workspace changes first, so the rebuilt model's WorkspaceNode reads the new
      // folder.
      setWorkspaceFile(mFile);
      refreshWorkspace();
    }
  }

  
  
  /**
   * Static, as it needs no panel state.
   */
  public static class ActionOpenDesign extends AbstractAction {
    protected File mFile;
    
    public ActionOpenDesign(File file) {
      super("Open Design...");
      mFile = file;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Opening goes through Cp.exec as a command string, with the file formatted by
      // Cp.getFileAsArgument.
      Cp.exec("OrbitIO.openDesign(%s);", Cp.getFileAsArgument(mFile));
    }
  }
  
  
  public static class ActionRunScript extends AbstractAction {
    protected File mFile;

    public ActionRunScript(File file) {
      super("Run Script...");
      mFile = file;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs the script by its absolute path through the workspace.
      OrbitIO.getApp().getWorkspace().sourceScript(mFile.getAbsolutePath());
    }
  }
  
  
  public static class ActionRevealFile extends AbstractAction {
    protected File mFile;

    public ActionRevealFile(File f) {
      super("Open File");
      mFile = f;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        // Opens with the desktop's default application; an IOException is only logged as a
        // warning.
        Desktop.getDesktop().open(mFile);
      } catch (IOException err) {
        ALog.logWarn(err);
      }
    }
  }

  
  public class ActionChangeWorkspace extends AbstractAction {
    protected File mFile;

    public ActionChangeWorkspace(File f) {
      super("Change Workspace");
      mFile = f;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The chooser starts in the current workspace folder, shows directories only and drops the
      // all-files filter.
      AFileChooser fc = new AFileChooser();
      fc.setCurrentDirectory(mFile);
      fc.setDialogTitle("Choose New Directory");
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setAcceptAllFileFilterUsed(false);
      // Parented to the main window; nothing changes if the dialog is cancelled.
      if (fc.showOpenDialog(OrbitIO.getMainWindow()) == JFileChooser.APPROVE_OPTION) {
        setWorkspaceFile(fc.getCurrentDirectory());
        refreshWorkspace();
      }
    }
  }

  
  public class ActionChangeWorkspaceToDesign extends AbstractAction {
    protected File mFile;

    /**
     * Evaluated when the menu is built, from mDb at that moment: with no Db or a Db without a file
     * the item is disabled and mFile stays null.
     */
    public ActionChangeWorkspaceToDesign() {
      super("Change Workspace to Current Design");
      
      if (mDb == null || mDb.getFile() == null) {
        setEnabled(false);
      } else {
        // The workspace becomes the folder that holds the design file.
        mFile = mDb.getFile().getParentFile();
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      setWorkspaceFile(mFile);
      refreshWorkspace();
    }

  }

  
  public static class ActionSetAsWorkingDirectory extends AbstractAction {
    protected File mFile;

    public ActionSetAsWorkingDirectory(File f) {
      super("Set As Working Directory");
      mFile = f;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Changes only the system property; later readers of user.dir see it, while mWorkspace's
      // initial value is already set.
      System.setProperty("user.dir", mFile.getAbsolutePath());
    }
  }

  
  /**
   * Snapshot of the expanded rows of the model current at construction; the paths hold that
   * model's node objects.
   */
  public class State {
    protected List<TreePath> mExpanded = Lists.newLinkedList();

    public State() {
      TreePath rootPath = new TreePath(mTree.getModel().getRoot());

      // Look for saved paths which are expanded.
      Enumeration<TreePath> expanded = mTree.getExpandedDescendants(rootPath);
      // getExpandedDescendants returns null when the root path is not expanded, leaving the list
      // empty.
      if (expanded != null) {
        for (TreePath p : AUtil.getIterable(expanded)) {
          mExpanded.add(p);
        }
      }
    }
  }

  public State getState() {
    return new State();
  }

  public void putState(State state) {
    // Paths are mapped one by one and a path with no equivalent in the new model is skipped;
    // expandPath also expands the parents of each found path.
    for (TreePath p : state.mExpanded) {
      TreePath newP = findPath(mTree.getModel(), p);
      if (newP != null) {
        mTree.expandPath(newP);
      }
    }
  }

  /**
   * Rebuilds a path of old nodes in model m by matching each element with equiv, level by level
   * from the root; asking m for children populates the new nodes, so a deep path lists every
   * folder on it. Example: [Resource, Workspace /w, folder /w/src] in a model rebuilt for the same
   * /w yields the three new nodes, but if the workspace moved to /x the Workspace step fails and
   * null is returned.
   */
  public TreePath findPath(TreeModel m, TreePath p) {
    TreePath res = null;
    // Assume the root exists and are of the right type.
    JitFileTreeNode curActualNode = (JitFileTreeNode) m.getRoot();

    for (Object obj : p.getPath()) {
      // Every node in this tree extends JitFileTreeNode, file leaves included, so the cast holds
      // for paths taken from it.
      JitFileTreeNode curRefNode = (JitFileTreeNode) obj;
      // A null res means the root is still being matched.
      if (res != null) {
        boolean found = false;
        // Look for children equiv to curNode
        for (int i = 0; i < m.getChildCount(curActualNode); i++) {
          Object o = m.getChild(curActualNode, i);
          if (!(o instanceof JitFileTreeNode)) {
            continue;
          }

          JitFileTreeNode dbtn = (JitFileTreeNode) o;
          // The first equivalent child wins and becomes the parent searched at the next level.
          if (curRefNode.equiv(dbtn)) {
            res = res.pathByAddingChild(dbtn);
            curActualNode = dbtn;
            found = true;
            break;
          }
        }

        if (!found) {
          // can't find children
          return null;
        }
      } else if (curRefNode.equiv(curActualNode)) {
        // Check the root nodes
        res = new TreePath(curActualNode);
      } else {
        return null;
      }
    }

    return res;
  }
  
  
  /** Create an {@link Action} which opens the given file */
  private static Action newOpenFileAction(final File file) {
    return new AFileExplorer.OpenAction(OPEN_FILE_ACTION_NAME, file);
  }

  /** Create an {@link Action} which opens the given file's parent directory */
  private static Action newOpenFileLocationAction(final File file) {
    return new AFileExplorer.BrowseFileDirectoryAction(BROWSE_FILE_DIRECTORY_ACTION_NAME, file);
  }
}
