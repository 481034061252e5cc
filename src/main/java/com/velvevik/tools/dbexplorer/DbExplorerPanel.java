package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.DbTrigger;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.LayerShape;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.PinLabel;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.Wire;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.OrbitHyperlinkHandler;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.tools.dbexplorer.tree.ContextMenuSupport;
import com.velvevik.tools.dbexplorer.tree.DbTreeModel;
import com.velvevik.tools.dbexplorer.tree.DbTreeNode;
import com.velvevik.tools.dbexplorer.tree.JitDbTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Explorer of a design database: a lazily built tree of DbTreeNodes (the database, its device
 * hierarchy with the pins, nets, terms, pin labels and shapes of every device, the nets of every
 * template, and the objects of every class), with a search bar, a "jump to selected" bar, a
 * context menu built from the nodes and the object action registry, and a trace panel that shows
 * only what a net reaches. Base of the Design Explorer, Device Hierarchy and Net Explorer panels.
 */
public class DbExplorerPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Whether nodes of db objects list the objects that refer to them. */
	public enum RELATION_DISPLAY {
		DISPLAY, HIDE
	}

	/** Extra styling of a node's text. */
	public enum TextDecoration {
		NONE, BOLD, ITALIC, UNDERLINE, STRIKETHROUGH
	}

	/** Asks for a net to be shown in the Net Explorer. */
	public interface ExploreNetListener {
		void exploreNet(DevicePath devicePath, Net net);
	}

	/** A tree node that stands for a device. expandHierLevels() walks down through these. */
	public interface HasDevice {
		Device getDevice();
	}

	/** Every live panel, for refreshAll(). */
	protected static final Set<DbExplorerPanel> sPanels = Collections.newSetFromMap(new WeakHashMap<>());

	protected JTree mTree;
	protected JScrollPane mScrollTree;
	protected Db mDb = null;
	protected SearchPanel mPnlSearch = null;
	protected SearchSelectedPanel mPnlSelJump = null;
	protected DbTraceExplorerPanel mTracePanel = null;
	protected JPopupMenu mSearchMenu = new JPopupMenu();

	protected RELATION_DISPLAY mRelationDisplay = RELATION_DISPLAY.HIDE;
	protected boolean mCountCommentDisplay = true;
	protected boolean mRootVisible;
	protected ExploreNetListener mExploreNetListener = null;

	/** Set while a refresh is queued, so repeated refresh() calls collapse into one. */
	protected boolean mRefreshPending = false;

	/** Refreshes the tree after every undo step that adds, removes or renames what it shows. */
	protected final DbTrigger mDbTrigger = DbTrigger.create(t -> refresh(), () -> mDb)
			.objectChange(Device.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Del)
			.objectChange(DeviceTemplate.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Del)
			.objectChange(Net.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Del)
			.objectChange(NetMap.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Del)
			.objectChange(PinTemplate.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Del)
			.objectChange(Term.class, DbTrigger.ObjEvent.Add, DbTrigger.ObjEvent.Del)
			.fieldChange(true, Device.class, "name", "template")
			.fieldChange(true, DeviceTemplate.class, "name")
			.fieldChange(true, Net.class, "name")
			.fieldChange(true, PinTemplate.class, "name", "net")
			.fieldChange(true, Term.class, "name", "net");

	public DbExplorerPanel(String name) {
		this(name, true);
	}

	/**
	 * @param name  the panel's name (its dock title)
	 * @param rootVisible  whether the root node (the database) is shown
	 */
	public DbExplorerPanel(String name, boolean rootVisible) {
		setName(name);
		mRootVisible = rootVisible;

		mTree = new JTree(new DbTreeModel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public String getToolTipText(MouseEvent event) {
				TreePath path = getPathForLocation(event.getX(), event.getY());
				if (path == null) {
					return null;
				}
				Object node = path.getLastPathComponent();
				return node instanceof DbTreeNode ? ((DbTreeNode) node).getTooltipText() : null;
			}
		};
		ToolTipManager.sharedInstance().registerComponent(mTree);
		mTree.setCellRenderer(new DbTreeCellRenderer());
		mTree.setRootVisible(rootVisible);
		mTree.setShowsRootHandles(true);
		mTree.setScrollsOnExpand(false);
		mScrollTree = new JScrollPane(mTree);

		mSearchMenu.add(new JMenuItem(new ActionExpandAllNodes()));
		mSearchMenu.add(new JMenuItem(new ActionCollapseAllNodes()));

		GridBagManager l = GridBagManager.layout(this);
		createSearchPanel(l);
		createSelectJumpPanel(l);
		l.add(mScrollTree, GridBagManager.FILLALL.noInsets());
		l.newline();
		mTracePanel = createTracePanel();
		if (mTracePanel != null) {
			mTracePanel.setVisible(false);
			l.add(mTracePanel, GridBagManager.FILLALL.noInsets());
			l.newline();
		}

		installPopupMenu();
		synchronized (sPanels) {
			sPanels.add(this);
		}
	}

	protected void createSearchPanel(GridBagManager l) {
		mPnlSearch = new SearchPanel(mTree, mSearchMenu);
		mPnlSearch.setVisible(false);
		l.add(mPnlSearch, GridBagManager.FILLX.noInsets());
		l.newline();
	}

	protected void createSelectJumpPanel(GridBagManager l) {
		mPnlSelJump = new SearchSelectedPanel(mTree);
		mPnlSelJump.setVisible(false);
		l.add(mPnlSelJump, GridBagManager.FILLX.noInsets());
		l.newline();
	}

	/** The panel that shows a traced net below the tree; null for none. */
	protected DbTraceExplorerPanel createTracePanel() {
		return new DbTraceExplorerPanel(getName() + " Trace");
	}

	// ---------------------------------------------------------------------------------------
	// Database

	/** Shows db (null: nothing), keeping the expanded nodes that still exist. */
	public void setDb(Db db) {
		final boolean sameDb = db != null && db == mDb;
		final List<TreePath> expanded = sameDb ? getExpandedPaths() : Collections.emptyList();

		updateCurDbTo(db);

		if (sameDb) {
			for (TreePath p : expanded) {
				TreePath newP = findPath(mTree.getModel(), p);
				if (newP != null) {
					mTree.expandPath(newP);
				}
			}
		} else {
			expandDefaultLevels();
		}
	}

	public Db getDb() {
		return mDb;
	}

	/** Builds a new tree model for db, releasing the old one. */
	public void updateCurDbTo(Db db) {
		mDb = db;
		TreeModel tm = mTree.getModel();
		if (tm instanceof DbTreeModel) {
			((DbTreeModel) tm).dispose();
		}

		if (db == null) {
			mTree.setModel(null);
		} else {
			DbTreeModel m = new DbTreeModel();
			m.setRoot(new DatabaseNode(m, db));
			mTree.setModel(m);
			mTree.setRootVisible(mRootVisible);
		}

		if (mPnlSearch != null) {
			mPnlSearch.setTree(mTree);
		}
		// the jump bar binds to the selection of the current design, so only when there is one
		if (mPnlSelJump != null && db != null) {
			mPnlSelJump.setTree(mTree);
		}
	}

	/** Expands the device hierarchy (the root or a child of it) by its default levels. */
	protected void expandDefaultLevels() {
		TreeModel m = mTree.getModel();
		if (m == null || !(m.getRoot() instanceof DbTreeNode)) {
			return;
		}
		DbTreeNode root = (DbTreeNode) m.getRoot();
		List<DbTreeNode> candidates = new ArrayList<>();
		candidates.add(root);
		if (root instanceof DatabaseNode) {
			for (int i = 0; i < root.getChildCount(); i++) {
				candidates.add((DbTreeNode) root.getChildAt(i));
			}
		}
		for (DbTreeNode n : candidates) {
			if (n instanceof DeviceHierarchyRootNode) {
				int levels = ((DeviceHierarchyRootNode) n).getDefaultOpenLevels();
				if (levels > 0 || levels == -1) {
					expandHierLevels(mTree, n.getTreePath(), levels);
				}
			}
		}
	}

	/**
	 * Expands path and, below it, the nodes that stand for devices (HasDevice), levels deep
	 * (-1: all levels). One level shows the children of path.
	 */
	public static void expandHierLevels(JTree tree, TreePath path, int levels) {
		if (levels == 0 || path == null) {
			return;
		}
		tree.expandPath(path);
		if (levels == 1) {
			return;
		}
		TreeModel m = tree.getModel();
		Object node = path.getLastPathComponent();
		for (int i = 0; i < m.getChildCount(node); i++) {
			Object child = m.getChild(node, i);
			if (child instanceof HasDevice && !m.isLeaf(child)) {
				expandHierLevels(tree, path.pathByAddingChild(child), levels < 0 ? levels : levels - 1);
			}
		}
	}

	protected List<TreePath> getExpandedPaths() {
		List<TreePath> res = new ArrayList<>();
		TreeModel m = mTree.getModel();
		if (m == null || m.getRoot() == null) {
			return res;
		}
		Enumeration<TreePath> e = mTree.getExpandedDescendants(new TreePath(m.getRoot()));
		if (e != null) {
			res.addAll(Collections.list(e));
		}
		return res;
	}

	/** The path in m whose nodes are equiv() to those of p, or null when one has no match. */
	public static TreePath findPath(TreeModel m, TreePath p) {
		if (m == null || !(m.getRoot() instanceof DbTreeNode)) {
			return null;
		}
		DbTreeNode cur = (DbTreeNode) m.getRoot();
		TreePath res = null;
		for (Object obj : p.getPath()) {
			if (!(obj instanceof DbTreeNode)) {
				return null;
			}
			DbTreeNode ref = (DbTreeNode) obj;
			if (res == null) {
				if (!ref.equiv(cur)) {
					return null;
				}
				res = new TreePath(cur);
				continue;
			}
			DbTreeNode found = null;
			for (int i = 0; i < m.getChildCount(cur); i++) {
				Object o = m.getChild(cur, i);
				if (o instanceof DbTreeNode && ref.equiv((DbTreeNode) o)) {
					found = (DbTreeNode) o;
					break;
				}
			}
			if (found == null) {
				return null;
			}
			res = res.pathByAddingChild(found);
			cur = found;
		}
		return res;
	}

	/** Queues a rebuild of the tree that keeps the expanded nodes. */
	public void refresh() {
		if (mRefreshPending) {
			return;
		}
		mRefreshPending = true;
		EventQueue.invokeLater(() -> {
			try {
				if (mDb != null && mDb.closed()) {
					setDb(null);
				} else {
					setDb(mDb);
				}
			} finally {
				mRefreshPending = false;
			}
		});
	}

	/** Refreshes every explorer panel. */
	public static void refreshAll() {
		List<DbExplorerPanel> panels;
		synchronized (sPanels) {
			panels = new ArrayList<>(sPanels);
		}
		for (DbExplorerPanel p : panels) {
			p.refresh();
		}
	}

	public void collapseNodes() {
		TreeModel m = mTree.getModel();
		if (m == null || m.getRoot() == null) {
			return;
		}
		List<TreePath> expanded = getExpandedPaths();
		// deepest first, so that every level is collapsed
		expanded.sort(Comparator.comparingInt(TreePath::getPathCount).reversed());
		for (TreePath p : expanded) {
			mTree.collapsePath(p);
		}
		if (!mTree.isRootVisible()) {
			mTree.expandPath(new TreePath(m.getRoot()));
		}
	}

	public void showSearchPanel() {
		if (mPnlSearch == null) {
			return;
		}
		mPnlSearch.setVisible(true);
		revalidate();
		mPnlSearch.requestFocus();
	}

	public void showSearchSelectedPanel() {
		if (mPnlSelJump == null) {
			return;
		}
		if (mDb != null) {
			mPnlSelJump.setTree(mTree);
		}
		mPnlSelJump.setVisible(true);
		revalidate();
		mPnlSelJump.requestFocus();
	}

	public void setRelationDisplay(RELATION_DISPLAY d) {
		if (mRelationDisplay == d) {
			return;
		}
		mRelationDisplay = d;
		refresh();
	}

	public boolean isShowRelations() {
		return mRelationDisplay == RELATION_DISPLAY.DISPLAY;
	}

	/** Whether folder nodes show the number of their children. */
	public void setCountCommentDisplay(boolean b) {
		mCountCommentDisplay = b;
		mTree.repaint();
	}

	public void setExploreNetListener(ExploreNetListener l) {
		mExploreNetListener = l;
	}

	/**
	 * Whether node (about to become a child in the tree) is shown. All are by default; a trace
	 * panel shows only what its net reaches.
	 */
	protected boolean filterTreeNode(JitDbTreeNode node) {
		return true;
	}

	/** Traces net in the trace panel below the tree. */
	public void startNetTracing(HierInst<Net> hierNet) {
		if (mTracePanel == null || mDb == null) {
			return;
		}
		mTracePanel.startNetTracing(hierNet);
		mTracePanel.setDb(mDb);
		mTracePanel.setVisible(true);
		revalidate();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (mTracePanel != null && mTracePanel.isVisible()) {
			mTracePanel.setDb(null);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Context menu

	protected void installPopupMenu() {
		Action action = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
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
		mTree.getActionMap().put(action, action);
		mTree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK), action);

		mTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			protected void maybeShowPopup(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					return;
				}
				TreePath p = mTree.getPathForLocation(e.getX(), e.getY());
				if (p != null && !mTree.isPathSelected(p)) {
					mTree.setSelectionPath(p);
				}
				showTreeContextMenu(e.getX(), e.getY());
			}
		});
	}

	public void showTreeContextMenu(int x, int y) {
		JPopupMenu m = new JPopupMenu();
		for (JMenuItem mi : createContextMenu()) {
			if (mi == null) {
				m.addSeparator();
				continue;
			}
			m.add(mi);
			UIUtil.setUniqueMnemonic(m, mi);
		}
		if (OrbitIO.getGuiWorkspace() != null) {
			OrbitIO.getGuiWorkspace().beautify(m);
		}
		m.show(mTree, x, y);
	}

	/**
	 * The panel's own items first (refresh, collapse, relations, net options), then the items
	 * of the one selected node (a null entry is a separator).
	 */
	protected LinkedList<JMenuItem> createContextMenu() {
		LinkedList<JMenuItem> items = new LinkedList<>();
		items.add(new JMenuItem(new ActionRefresh()));
		items.add(new JMenuItem(new ActionCollapseAllNodes()));
		JCheckBoxMenuItem rel = new JCheckBoxMenuItem("Show Relations", isShowRelations());
		rel.addActionListener(e -> setRelationDisplay(isShowRelations() ? RELATION_DISPLAY.HIDE : RELATION_DISPLAY.DISPLAY));
		items.add(rel);
		if (OrbitIO.getOrbitIO() != null) {
			items.add(ObjectActionRegistry.getJMenuItem(new NodeOptions.ActionFilterNetMenu(this::refresh)));
		}
		items.add(ObjectActionRegistry.getJMenuItem(new NodeOptions.ActionGroupNetMenu(this::refresh)));
		items.add(ObjectActionRegistry.getJMenuItem(new NodeOptions.ActionSortNetMenu(this::refresh)));

		TreePath[] sel = mTree.getSelectionPaths();
		if (sel != null && sel.length == 1 && sel[0].getLastPathComponent() instanceof ContextMenuSupport) {
			List<JMenuItem> nodeItems = new ArrayList<>();
			((ContextMenuSupport) sel[0].getLastPathComponent()).populateMenuItems(nodeItems);
			if (!nodeItems.isEmpty()) {
				items.add(null);
				items.addAll(nodeItems);
			}
		}
		return items;
	}

	protected class ActionRefresh extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionRefresh() {
			super("Refresh");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			refresh();
		}
	}

	protected class ActionCollapseAllNodes extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionCollapseAllNodes() {
			super("Collapse All");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			collapseNodes();
		}
	}

	protected class ActionExpandAllNodes extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public ActionExpandAllNodes() {
			super("Expand All");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			UIUtil.expandTreeAll(mTree);
		}
	}

	/** The object actions of the registry for o (an object or a HierInst) as menu items. */
	protected static List<JMenuItem> getObjectMenuItems(Object o) {
		OrbitGuiWS ws = OrbitIO.getGuiWorkspace();
		if (ws == null || o == null) {
			return Collections.emptyList();
		}
		List<JMenuItem> items = AMenuUtil.groupByFirstWord(ws.getObjectActionRegistry().getJMenuItems(o));
		AMenuUtil.sort(items, true);
		return items;
	}

	// ---------------------------------------------------------------------------------------
	// Icons

	public static boolean enableExtendedUI() {
		return OrbitGuiWS.extendedUIEnabled();
	}

	public static Icon getIconForDbObject(DbObject dbo) {
		return NodeIcons.getIconForDbObject(dbo);
	}

	public static Icon getIconForDevice(Device d) {
		return NodeIcons.getIconForDevice(d);
	}

	public static Icon getIconForTemplate(DeviceTemplate t) {
		return NodeIcons.getIconForTemplate(t);
	}

	public static Icon getIconForTemplateType(DeviceTemplate.Type t) {
		return NodeIcons.getIconForTemplateType(t);
	}

	public static Icon getIconForPinTemplate(PinTemplate pt) {
		return NodeIcons.getIconForPinTemplate(pt);
	}

	public static Icon getIconForSubstrate(Substrate s) {
		return NodeIcons.getIconForSubstrate(s);
	}

	public static Icon getIconForNet(Net n) {
		return NodeIcons.getIconForNet(n);
	}

	public static Icon getFolderIcon() {
		return NodeIcons.getFolderIcon();
	}

	/** The name of an object when it has one, else its key. */
	public static String getDisplayName(DbObject o) {
		Object name = o.getValue("name");
		return name != null ? name.toString() : o.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Node order: siblings of unrelated classes sort by their class's place here.

	protected static Map<Class<?>, Integer> sNodeClassOrder = null;

	public static Map<Class<?>, Integer> getNodeClassOrderTable() {
		if (sNodeClassOrder == null) {
			sNodeClassOrder = AUtil.indexMap(
					DeviceHierarchyRootNode.class,
					DeviceTemplatesNetsNode.class,
					NetHierarchyDesignNetsNode.class,
					DbClassesNode.class,
					DbClassNode.class,
					DeviceGroupNode.class,
					DeviceHierarchyNode.class,
					PinsNode.class,
					NetsNode.class,
					TermsNode.class,
					PinLabelsNode.class,
					DisplayNode.class,
					FolderNode.class,
					DeviceTemplateNetsNode.class,
					NetHierarchyNode.class,
					NetNode.class,
					PinTemplateNode.class,
					TermNode.class,
					DbRelatedObjectsNode.class,
					DbObjNode.class);
		}
		return sNodeClassOrder;
	}

	// ---------------------------------------------------------------------------------------
	// Rendering

	/**
	 * Renders a DbTreeNode: an icon, a color icon, the text (with the node's decoration) and a
	 * gray comment. One instance paints every row, so it is reset before each node renders.
	 */
	public static class DbTreeCellRenderer extends JPanel implements TreeCellRenderer {
		private static final long serialVersionUID = 1L;

		protected DefaultTreeCellRenderer mDfltRenderer = new DefaultTreeCellRenderer();
		protected JLabel mIconLabel = new JLabel();
		protected JLabel mColorLabel = new JLabel();
		protected JLabel mCommentLabel = new JLabel();
		protected TextDecoration mTextDecoration = TextDecoration.NONE;
		protected Font mBaseFont;

		public DbTreeCellRenderer() {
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
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			mDfltRenderer.getTreeCellRendererComponent(tree, null, selected, expanded, leaf, row, hasFocus);
			mBaseFont = tree.getFont();
			mDfltRenderer.setFont(mBaseFont);
			mDfltRenderer.setText("");
			mIconLabel.setIcon(null);
			mColorLabel.setIcon(null);
			mColorLabel.setVisible(false);
			mCommentLabel.setVisible(false);
			mTextDecoration = TextDecoration.NONE;

			if (value instanceof DbTreeNode) {
				((DbTreeNode) value).render(this);
			} else if (value != null) {
				setText(value.toString());
			}
			applyTextDecoration();
			revalidate();
			return this;
		}

		protected void applyTextDecoration() {
			if (mBaseFont == null) {
				return;
			}
			Font f = mBaseFont;
			switch (mTextDecoration) {
				case BOLD:
					f = f.deriveFont(Font.BOLD);
					break;
				case ITALIC:
					f = f.deriveFont(Font.ITALIC);
					break;
				case UNDERLINE:
					f = f.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
					break;
				case STRIKETHROUGH:
					f = f.deriveFont(Collections.singletonMap(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON));
					break;
				default:
			}
			mDfltRenderer.setFont(f);
		}

		@Override
		public void setFont(Font font) {
			super.setFont(font);
			if (mDfltRenderer != null) {
				mDfltRenderer.setFont(font);
			}
		}

		public void setText(String text) {
			mDfltRenderer.setText(text);
		}

		public void setIcon(Icon icon) {
			mIconLabel.setIcon(icon);
		}

		public void setColorIcon(Icon icon) {
			mColorLabel.setVisible(icon != null);
			mColorLabel.setIcon(icon);
		}

		public void setCommentText(String text) {
			mCommentLabel.setVisible(text != null);
			if (text != null) {
				mCommentLabel.setText("(" + text + ")");
			}
		}

		public void setTextDecoration(TextDecoration style) {
			mTextDecoration = style == null ? TextDecoration.NONE : style;
		}

		/** Tool tips come from DbTreeNode.getTooltipText(), through the tree. */
		@Override
		public void setToolTipText(String text) {
			ALog.logError(new Exception("Not supported"),
					"Do not use this function. Please replace with Node.getTooltipText()");
		}
	}

	/** An HTML details view of a node. */
	public static class HTMLViewer extends JEditorPane {
		private static final long serialVersionUID = 1L;

		public HTMLViewer(String html) {
			super("text/html", html);
			setEditable(false);
		}
	}

	/**
	 * Handles the links of a node's floating details window: the Orbit commands (attachments,
	 * field edits); after a change the window shows the node's details again and the explorers
	 * refresh.
	 */
	public static class DALinkHandler extends OrbitHyperlinkHandler {
		protected DbTreeNode mNode;

		public DALinkHandler(AFloatWindow window, DbTreeNode node) {
			super(window);
			mNode = node;
		}

		@Override
		protected void ownerDataChanged() {
			if (mWindow != null && mNode != null && mNode.getDetailsView() instanceof HTMLViewer) {
				mWindow.setHtmlContents(((HTMLViewer) mNode.getDetailsView()).getText());
			}
			refreshAll();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Nodes

	/**
	 * Base of the panel's nodes: children pass the panel's filter, and folder nodes show their
	 * child count as a comment.
	 */
	public abstract class ExplorerNode extends JitDbTreeNode {

		public ExplorerNode(DbTreeNode parent) {
			super(parent);
		}

		public ExplorerNode(DbTreeModel model) {
			super(model);
		}

		/** Sets the children that pass filterTreeNode(). */
		public void setChildren(List<? extends DbTreeNode> children) {
			List<DbTreeNode> shown = new ArrayList<>(children.size());
			for (DbTreeNode n : children) {
				if (!(n instanceof JitDbTreeNode) || filterTreeNode((JitDbTreeNode) n)) {
					shown.add(n);
				}
			}
			super.setChildren(shown);
		}

		protected void renderCount(DbTreeCellRenderer r, int count) {
			if (mCountCommentDisplay) {
				r.setCommentText(Integer.toString(count));
			}
		}

		/** The first child that is a T for which match holds, searching into FolderNodes. */
		protected <T extends DbTreeNode> T findChild(Class<T> c, Function<T, Boolean> match) {
			for (int i = 0; i < getChildCount(); i++) {
				DbTreeNode n = (DbTreeNode) getChildAt(i);
				if (c.isInstance(n) && match.apply(c.cast(n))) {
					return c.cast(n);
				}
				if (n instanceof FolderNode) {
					T t = ((FolderNode) n).findChild(c, match);
					if (t != null) {
						return t;
					}
				}
			}
			return null;
		}
	}

	/** A named group of nodes made by a function of the folder (their parent). */
	public class FolderNode extends ExplorerNode {
		protected final String mText;
		protected final Icon mIcon;
		protected final Function<FolderNode, List<? extends DbTreeNode>> mMaker;

		public FolderNode(DbTreeNode parent, String text, Icon icon, Function<FolderNode, List<? extends DbTreeNode>> maker) {
			this(parent, text, icon, true, maker);
		}

		/** sortChildren false: the children keep the order maker gives them. */
		public FolderNode(DbTreeNode parent, String text, Icon icon, boolean sortChildren,
				Function<FolderNode, List<? extends DbTreeNode>> maker) {
			super(parent);
			mText = text;
			mIcon = icon;
			mMaker = maker;
			mSortChildren = sortChildren;
		}

		@Override
		public void populateChildren() {
			setChildren(mMaker.apply(this));
		}

		@Override
		public String getText() {
			return mText;
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(mIcon != null ? mIcon : getFolderIcon());
			r.setText(getText());
			renderCount(r, getChildCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other != null && other.getClass() == getClass() && Objects.equals(other.getText(), getText())
					&& equivParents(this, other);
		}
	}

	/** Whether the parents of a and b are both null or equiv. */
	protected static boolean equivParents(DbTreeNode a, DbTreeNode b) {
		DbTreeNode pa = a.getParent();
		DbTreeNode pb = b.getParent();
		if (pa == null || pb == null) {
			return pa == pb;
		}
		return pa.equiv(pb);
	}

	/** The root: one database. */
	public class DatabaseNode extends ExplorerNode {
		protected Db mNodeDb;

		public DatabaseNode(DbTreeModel model, Db db) {
			super(model);
			mNodeDb = db;
		}

		public Db getDb() {
			return mNodeDb;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			if (Design.getDesign(mNodeDb, false) != null) {
				children.add(new DeviceHierarchyRootNode(this));
				children.add(new DeviceTemplatesNetsNode(this));
				children.add(new NetHierarchyDesignNetsNode(this));
			}
			children.add(new DbClassesNode(this));
			setChildren(children);
		}

		@Override
		public String getText() {
			return mNodeDb.getDescription(false);
		}

		@Override
		public String getTooltipText() {
			return mNodeDb.getFile() == null ? null : mNodeDb.getFile().getPath();
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_DESIGN);
			r.setText(getText());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DatabaseNode && ((DatabaseNode) other).mNodeDb == mNodeDb;
		}

		/** A summary of the database: its file and how many objects of each class it holds. */
		@Override
		public JComponent getDetailsView() {
			StringBuilder sb = new StringBuilder("<html><body>");
			sb.append(String.format("<h3>%s</h3>", escapeHtml(getText())));
			if (mNodeDb.getFile() != null) {
				sb.append(String.format("<p>File: %s</p>", escapeHtml(mNodeDb.getFile().getPath())));
			}
			sb.append("<table>");
			List<DbClass> classes = AUtil.arrayList(mNodeDb.getDbClasses());
			classes.sort(Comparator.comparing(DbClass::getName));
			for (DbClass dbc : classes) {
				sb.append(String.format("<tr><td>%s</td><td align=right>%d</td></tr>", escapeHtml(dbc.getName()),
						dbc.getInstanceCount()));
			}
			sb.append("</table></body></html>");
			return new HTMLViewer(sb.toString());
		}
	}

	protected static String escapeHtml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * A node of one db object, seen at a device path (null: the object itself). With relations
	 * shown, its children are the objects that refer to it, grouped by relation.
	 */
	public class DbObjNode<T extends DbObject> extends ExplorerNode implements ContextMenuSupport {
		protected final T mDbObj;
		protected final DevicePath mPath;

		public DbObjNode(DbTreeNode parent, T obj, DevicePath path) {
			super(parent);
			mDbObj = obj;
			mPath = path;
		}

		public DbObjNode(DbTreeNode parent, T obj) {
			this(parent, obj, null);
		}

		public T getDbObj() {
			return mDbObj;
		}

		public DevicePath getDevicePath() {
			return mPath;
		}

		public HierInst<T> getHierInst() {
			return new HierInst<>(mPath, mDbObj);
		}

		@Override
		public void populateChildren() {
			setChildren(getRelationNodes());
		}

		/** The relations that refer to the object, when relations are shown. */
		protected List<DbTreeNode> getRelationNodes() {
			List<DbTreeNode> children = new ArrayList<>();
			if (!isShowRelations() || mDbObj == null || mDbObj.getDb() == null) {
				return children;
			}
			Map<DbRelationDef, List<DbObject>> byRel = new LinkedHashMap<>();
			mDbObj.getAllRelated().forEach(r -> byRel.computeIfAbsent(r.getRel(), k -> new ArrayList<>()).add(r.getObj()));
			for (Map.Entry<DbRelationDef, List<DbObject>> e : byRel.entrySet()) {
				children.add(new DbRelatedObjectsNode(this, e.getKey(), e.getValue()));
			}
			return children;
		}

		@Override
		public boolean isLeaf() {
			return getChildCount() == 0;
		}

		@Override
		public String getText() {
			return mDbObj.getDb() == null ? "<INVALID>" : getDisplayName(mDbObj);
		}

		@Override
		public String getTooltipText() {
			return String.format("%s: %s", mDbObj.getTypeName(), mDbObj.getKeyStr());
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getIconForDbObject(mDbObj));
			r.setText(getText());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other != null && other.getClass() == getClass() && ((DbObjNode<?>) other).mDbObj == mDbObj
					&& Objects.equals(((DbObjNode<?>) other).mPath, mPath) && equivParents(this, other);
		}

		/** Details, then the registry's actions for the object (at its path when it has one). */
		@Override
		public void populateMenuItems(List<JMenuItem> items) {
			super.populateMenuItems(items);
			items.addAll(getObjectMenuItems(mPath != null ? getHierInst() : mDbObj));
		}
	}

	/** The objects that refer to an object through one relation. */
	public class DbRelatedObjectsNode extends ExplorerNode {
		protected final DbRelationDef mRel;
		protected final List<DbObject> mObjs;

		public DbRelatedObjectsNode(DbTreeNode parent, DbRelationDef rel, List<DbObject> objs) {
			super(parent);
			mRel = rel;
			mObjs = objs;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			for (DbObject o : mObjs) {
				children.add(new DbObjNode<>(this, o));
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return mRel.getName();
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_DBRELATION_RTOL);
			r.setText(getText());
			renderCount(r, mObjs.size());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DbRelatedObjectsNode && ((DbRelatedObjectsNode) other).mRel == mRel
					&& equivParents(this, other);
		}
	}

	/** Every class of the database. */
	public class DbClassesNode extends ExplorerNode {
		public DbClassesNode(DbTreeNode parent) {
			super(parent);
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			for (DbClass dbc : mDb == null ? Collections.<DbClass>emptyList() : AUtil.arrayList(mDb.getDbClasses())) {
				if (dbc.getInstanceCount() > 0) {
					children.add(new DbClassNode(this, dbc));
				}
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return "Classes";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getFolderIcon());
			r.setText(getText());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DbClassesNode;
		}
	}

	/** The objects of one class. */
	public class DbClassNode extends ExplorerNode {
		protected final DbClass mDbClass;

		public DbClassNode(DbTreeNode parent, DbClass dbc) {
			super(parent);
			mDbClass = dbc;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			for (DbObject o : mDbClass.getInstances()) {
				children.add(new DbObjNode<>(this, o));
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return mDbClass.getName();
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_DBCLASS);
			r.setText(getText());
			renderCount(r, mDbClass.getInstanceCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DbClassNode && Objects.equals(((DbClassNode) other).getText(), getText());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Device hierarchy

	/**
	 * The contents of template dt seen at path: its devices (grouped by the chosen template
	 * types, unplaced ones apart when asked), then its pins, nets, terms, pin labels and shapes.
	 */
	protected List<DbTreeNode> getTemplateContents(ExplorerNode parent, DevicePath path, DeviceTemplate dt) {
		List<DbTreeNode> children = new ArrayList<>();
		if (dt == null || dt.getDb() == null) {
			return children;
		}
		Set<DeviceTemplate.Type> groupTypes = NodeOptions.getDeviceGroupTypes();
		Map<String, List<Device>> groups = new LinkedHashMap<>();
		for (Device d : dt.getChildren()) {
			DeviceTemplate t = d.getTemplate();
			if (NodeOptions.getGroupUnplacedDevice() && !d.getIsPlaced()) {
				groups.computeIfAbsent("Unplaced", k -> new ArrayList<>()).add(d);
			} else if (t != null && t.getType() != null && groupTypes.contains(t.getType())) {
				groups.computeIfAbsent(t.getType().toString(), k -> new ArrayList<>()).add(d);
			} else {
				children.add(new DeviceHierarchyNode(parent, new DevicePath(path, d)));
			}
		}
		for (Map.Entry<String, List<Device>> e : groups.entrySet()) {
			List<Device> devs = e.getValue();
			children.add(new DeviceGroupNode(parent, e.getKey(), devs, path));
		}
		if (dt.getPinCount() > 0) {
			children.add(new PinsNode(parent, path, dt));
		}
		if (dt.getNetCount() > 0) {
			children.add(new NetsNode(parent, path, dt));
		}
		if (dt.getTermCount() > 0) {
			children.add(new TermsNode(parent, path, dt));
		}
		if (PinLabel.get(dt).hasNext()) {
			children.add(new PinLabelsNode(parent, path, dt));
		}
		if (!dt.getLayerShapes().isEmpty() || !dt.getWires().isEmpty()) {
			children.add(new DisplayNode(parent, path, dt));
		}
		return children;
	}

	/** The design at the top of the device hierarchy. */
	public class DeviceHierarchyRootNode extends DbObjNode<Design> {
		protected int mDefaultOpenLevels = 1;

		/** parent null: a root; give it a model with setModel(). */
		public DeviceHierarchyRootNode(DbTreeNode parent) {
			super(parent, Design.getDesign(mDb), Design.getDesignPath(mDb));
		}

		/** Levels of devices expanded when the tree is first shown (-1: all, 0: none). */
		public void setDefaultOpenLevels(int levels) {
			mDefaultOpenLevels = levels;
		}

		public int getDefaultOpenLevels() {
			return mDefaultOpenLevels;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = getTemplateContents(this, mPath, mDbObj);
			children.addAll(getRelationNodes());
			setChildren(children);
		}

		@Override
		public boolean isLeaf() {
			return false;
		}

		@Override
		public String getText() {
			return "Device Hierarchy";
		}

		@Override
		public String getTooltipText() {
			return mDbObj == null ? null : mDbObj.getUserName();
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_DESIGNDEVICES);
			r.setText(getText());
			if (mDbObj != null) {
				renderCount(r, mDbObj.getChildren().size());
			}
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DeviceHierarchyRootNode && ((DeviceHierarchyRootNode) other).mDbObj == mDbObj;
		}
	}

	/** A device in the hierarchy, at its full path; its children are its template's contents. */
	public class DeviceHierarchyNode extends DbObjNode<Device> implements HasDevice {

		public DeviceHierarchyNode(DbTreeNode parent, DevicePath path) {
			super(parent, path.getLast(), path);
		}

		@Override
		public Device getDevice() {
			return mDbObj;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = getTemplateContents(this, mPath, mDbObj.getTemplate());
			children.addAll(getRelationNodes());
			setChildren(children);
		}

		@Override
		public String getTooltipText() {
			DeviceTemplate t = mDbObj.getTemplate();
			return String.format("%s (%s)", mPath.escapedString(), t == null ? "no template" : t.getName());
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getIconForDevice(mDbObj));
			r.setText(getText());
			DeviceTemplate t = mDbObj.getTemplate();
			if (t != null) {
				r.setCommentText(t.getName());
			}
			if (!mDbObj.getIsPlaced()) {
				r.setTextDecoration(TextDecoration.ITALIC);
			}
		}
	}

	/** Devices of one kind (a template type, or the unplaced ones) under a template. */
	public class DeviceGroupNode extends FolderNode {
		public DeviceGroupNode(DbTreeNode parent, String text, List<Device> devices, DevicePath path) {
			super(parent, text, null, f -> {
				List<DbTreeNode> l = new ArrayList<>();
				for (Device d : devices) {
					l.add(new DeviceHierarchyNode(f, new DevicePath(path, d)));
				}
				return l;
			});
		}
	}

	/** The pins of a template at a path, grouped by type when asked. */
	public class PinsNode extends ExplorerNode {
		protected final DevicePath mPath;
		protected final DeviceTemplate mTemplate;

		public PinsNode(DbTreeNode parent, DevicePath path, DeviceTemplate dt) {
			super(parent);
			mPath = path;
			mTemplate = dt;
		}

		public DevicePath getDevicePath() {
			return mPath;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			if (NodeOptions.getGroupPinByType()) {
				Map<String, List<PinTemplate>> byType = new LinkedHashMap<>();
				for (PinTemplate pt : mTemplate.getPins()) {
					byType.computeIfAbsent(String.valueOf(pt.getType()), k -> new ArrayList<>()).add(pt);
				}
				for (Map.Entry<String, List<PinTemplate>> e : byType.entrySet()) {
					children.add(new FolderNode(this, e.getKey(), DBEResources.ICON_PINS, f -> {
						List<DbTreeNode> l = new ArrayList<>();
						for (PinTemplate pt : e.getValue()) {
							l.add(new PinTemplateNode(f, mPath, pt));
						}
						return l;
					}));
				}
			} else {
				for (PinTemplate pt : mTemplate.getPins()) {
					children.add(new PinTemplateNode(this, mPath, pt));
				}
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return "Pins";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_PINS);
			r.setText(getText());
			renderCount(r, mTemplate.getPinCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof PinsNode && ((PinsNode) other).mTemplate == mTemplate && equivParents(this, other);
		}
	}

	/** A pin of a template at a device path. */
	public class PinTemplateNode extends DbObjNode<PinTemplate> {
		public PinTemplateNode(DbTreeNode parent, DevicePath path, PinTemplate pinT) {
			super(parent, pinT, path);
		}

		public PinTemplate getPinT() {
			return mDbObj;
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getIconForPinTemplate(mDbObj));
			r.setText(getText());
			Net net = mDbObj.getNet();
			if (net != null) {
				r.setCommentText(net.getName());
			}
		}
	}

	/** The nets of a template at a path: filtered, grouped and sorted by the net options. */
	public class NetsNode extends ExplorerNode {
		protected final DevicePath mPath;
		protected final DeviceTemplate mTemplate;

		public NetsNode(DbTreeNode parent, DevicePath path, DeviceTemplate dt) {
			super(parent);
			mPath = path;
			mTemplate = dt;
			mSortChildren = NodeOptions.getSortType() == NodeOptions.SortType.NAME;
		}

		public DevicePath getDevicePath() {
			return mPath;
		}

		@Override
		public void populateChildren() {
			List<Net> nets = new ArrayList<>();
			DeviceTemplate.NetFilter filter = NodeOptions.getNetFilter();
			for (Net n : mTemplate.getNets()) {
				if (filter == null || filter.include(n)) {
					nets.add(n);
				}
			}
			List<DbTreeNode> children = new ArrayList<>();
			if (NodeOptions.getGroupNetByPowerSignal() || NodeOptions.getGroupNetByInterface()) {
				Map<String, List<Net>> groups = new LinkedHashMap<>();
				for (Net n : nets) {
					groups.computeIfAbsent(getNetGroup(n), k -> new ArrayList<>()).add(n);
				}
				for (Map.Entry<String, List<Net>> e : groups.entrySet()) {
					children.add(new FolderNode(this, e.getKey(), DBEResources.ICON_NETS, mSortChildren,
							f -> netNodes(f, e.getValue())));
				}
			} else {
				children.addAll(netNodes(this, nets));
			}
			setChildren(children);
		}

		protected String getNetGroup(Net n) {
			List<String> parts = new ArrayList<>();
			if (NodeOptions.getGroupNetByInterface()) {
				Interface intf = n.getInterface(mPath);
				parts.add(intf == null ? "No Interface" : intf.getName());
			}
			if (NodeOptions.getGroupNetByPowerSignal()) {
				parts.add(Net.isPowerNet(n) ? "Power" : "Signal");
			}
			return String.join(" / ", parts);
		}

		protected List<DbTreeNode> netNodes(DbTreeNode parent, List<Net> nets) {
			List<DbTreeNode> l = new ArrayList<>();
			for (Net n : sortNets(nets)) {
				l.add(new NetNode(parent, mPath, n));
			}
			return l;
		}

		@Override
		public String getText() {
			return "Nets";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_NETS);
			r.setText(getText());
			renderCount(r, mTemplate.getNetCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof NetsNode && ((NetsNode) other).mTemplate == mTemplate && equivParents(this, other);
		}
	}

	/** nets in the order of the sort option (by pin count when it is not by name). */
	protected static List<Net> sortNets(Iterable<Net> nets) {
		NodeOptions.SortType st = NodeOptions.getSortType();
		List<Net> l = AUtil.arrayList(nets);
		if (st == NodeOptions.SortType.NAME) {
			return l;
		}
		Comparator<Net> c = Comparator.comparingInt(Net::getPinCount);
		l.sort(st == NodeOptions.SortType.NUM_DEC ? c.reversed() : c);
		return l;
	}

	/** A net of a template at a device path. */
	public class NetNode extends DbObjNode<Net> {
		public NetNode(DbTreeNode parent, DevicePath path, Net net) {
			super(parent, net, path);
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getIconForNet(mDbObj));
			r.setText(getText());
			renderCount(r, mDbObj.getPinCount());
		}

		@Override
		public void populateMenuItems(List<JMenuItem> items) {
			addNetItems(items, getDevicePath(), mDbObj);
			super.populateMenuItems(items);
		}
	}

	/** "Explore Net" and "Trace Net" for a net at a path. */
	protected void addNetItems(List<JMenuItem> items, DevicePath path, Net net) {
		if (mExploreNetListener != null) {
			items.add(new JMenuItem(new AbstractAction("Explore Net") {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					mExploreNetListener.exploreNet(path, net);
				}
			}));
		}
		if (mTracePanel != null && path != null && path.getIsAbsolute()) {
			items.add(new JMenuItem(new AbstractAction("Trace Net") {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					startNetTracing(new HierInst<>(path, net));
				}
			}));
		}
	}

	/** The terms of a template at a path. */
	public class TermsNode extends ExplorerNode {
		protected final DevicePath mPath;
		protected final DeviceTemplate mTemplate;

		public TermsNode(DbTreeNode parent, DevicePath path, DeviceTemplate dt) {
			super(parent);
			mPath = path;
			mTemplate = dt;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			for (Term t : mTemplate.getTerms()) {
				children.add(new TermNode(this, mPath, t));
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return "Terms";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_TERMS);
			r.setText(getText());
			renderCount(r, mTemplate.getTermCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof TermsNode && ((TermsNode) other).mTemplate == mTemplate && equivParents(this, other);
		}
	}

	/** A term of a template at a device path. */
	public class TermNode extends DbObjNode<Term> {
		public TermNode(DbTreeNode parent, DevicePath path, Term term) {
			super(parent, term, path);
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(NodeIcons.getIconForTerm(mDbObj));
			r.setText(getText());
			Net net = mDbObj.getNet();
			if (net != null) {
				r.setCommentText(net.getName());
			}
		}
	}

	/** The pin labels of a template. */
	public class PinLabelsNode extends ExplorerNode {
		protected final DevicePath mPath;
		protected final DeviceTemplate mTemplate;

		public PinLabelsNode(DbTreeNode parent, DevicePath path, DeviceTemplate dt) {
			super(parent);
			mPath = path;
			mTemplate = dt;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			for (PinLabel pl : PinLabel.get(mTemplate)) {
				children.add(new DbObjNode<>(this, pl, mPath));
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return "Pin Labels";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_PINS);
			r.setText(getText());
			renderCount(r, getChildCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof PinLabelsNode && ((PinLabelsNode) other).mTemplate == mTemplate
					&& equivParents(this, other);
		}
	}

	/**
	 * The shapes and wires of a template, one folder per layer of the displayed layer types
	 * (NodeOptions.getDisplayLayerTypes()).
	 */
	public class DisplayNode extends ExplorerNode {
		protected final DevicePath mPath;
		protected final DeviceTemplate mTemplate;

		public DisplayNode(DbTreeNode parent, DevicePath path, DeviceTemplate dt) {
			super(parent);
			mPath = path;
			mTemplate = dt;
		}

		@Override
		public void populateChildren() {
			Set<Layer.LayerType> shown = NodeOptions.getDisplayLayerTypes();
			Map<Layer, List<DbObject>> byLayer = new HashMap<>();
			for (LayerShape ls : mTemplate.getLayerShapes()) {
				byLayer.computeIfAbsent(ls.getLayer(), k -> new ArrayList<>()).add(ls);
			}
			for (Wire w : mTemplate.getWires()) {
				byLayer.computeIfAbsent(w.getLayer(), k -> new ArrayList<>()).add(w);
			}
			List<DbTreeNode> children = new ArrayList<>();
			for (Map.Entry<Layer, List<DbObject>> e : byLayer.entrySet()) {
				Layer layer = e.getKey();
				if (layer != null && layer.getType() != null && !shown.contains(layer.getType())) {
					continue;
				}
				String text = layer == null ? "<No Layer>" : layer.getName();
				children.add(new FolderNode(this, text, null, f -> {
					List<DbTreeNode> l = new ArrayList<>();
					for (DbObject o : e.getValue()) {
						l.add(new DbObjNode<>(f, o, mPath));
					}
					return l;
				}));
			}
			setChildren(children);
		}

		@Override
		public String getText() {
			return "Display";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getFolderIcon());
			r.setText(getText());
			renderCount(r, getChildCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DisplayNode && ((DisplayNode) other).mTemplate == mTemplate
					&& equivParents(this, other);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Net hierarchy (Net Explorer)

	/** Every template that has nets. */
	public class DeviceTemplatesNetsNode extends ExplorerNode {
		public DeviceTemplatesNetsNode(DbTreeNode parent) {
			super(parent);
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			if (mDb != null) {
				// the design too: its nets are the top nets that gotoNet() looks for here
				Set<DeviceTemplate> templates = new LinkedHashSet<>();
				Design design = Design.getDesign(mDb, false);
				if (design != null) {
					templates.add(design);
				}
				for (DeviceTemplate dt : mDb.getObjects(DeviceTemplate.class)) {
					templates.add(dt);
				}
				for (DeviceTemplate dt : templates) {
					if (dt.getNetCount() > 0) {
						children.add(new DeviceTemplateNetsNode(this, dt));
					}
				}
			}
			setChildren(children);
		}

		/** The node of dt's nets, or null. */
		public DeviceTemplateNetsNode getChildFor(DeviceTemplate dt) {
			return findChild(DeviceTemplateNetsNode.class, n -> n.getDeviceTemplate() == dt);
		}

		@Override
		public String getText() {
			return "Template Nets";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_TEMPLATES);
			r.setText(getText());
			renderCount(r, getChildCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DeviceTemplatesNetsNode;
		}
	}

	/** The nets of one template, each the top of its net hierarchy. */
	public class DeviceTemplateNetsNode extends ExplorerNode {
		protected final DeviceTemplate mTemplate;

		public DeviceTemplateNetsNode(DbTreeNode parent, DeviceTemplate dt) {
			super(parent);
			mTemplate = dt;
			mSortChildren = NodeOptions.getSortType() == NodeOptions.SortType.NAME;
		}

		public DeviceTemplate getDeviceTemplate() {
			return mTemplate;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			for (Net n : sortNets(mTemplate.getNets())) {
				children.add(new NetHierarchyNode(this, n, null, null));
			}
			setChildren(children);
		}

		/** The node of net (device: the device of a child net, null for a top net), or null. */
		public NetHierarchyNode getChildFor(Net net, Device device) {
			return findChild(NetHierarchyNode.class, n -> n.getNet() == net && n.getDevice() == device);
		}

		@Override
		public String getText() {
			return mTemplate.getName();
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getIconForTemplate(mTemplate));
			r.setText(getText());
			renderCount(r, mTemplate.getNetCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof DeviceTemplateNetsNode && ((DeviceTemplateNetsNode) other).mTemplate == mTemplate;
		}
	}

	/** The nets of the design, each the top of its net hierarchy through the design. */
	public class NetHierarchyDesignNetsNode extends ExplorerNode {
		public NetHierarchyDesignNetsNode(DbTreeNode parent) {
			super(parent);
			mSortChildren = NodeOptions.getSortType() == NodeOptions.SortType.NAME;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			Design design = Design.getDesign(mDb, false);
			if (design != null) {
				DevicePath path = Design.getDesignPath(mDb);
				for (Net n : sortNets(design.getNets())) {
					children.add(new NetHierarchyNode(this, n, null, path));
				}
			}
			setChildren(children);
		}

		/** The node of the design net, or null. */
		public NetHierarchyNode getChildFor(Net net) {
			return findChild(NetHierarchyNode.class, n -> n.getNet() == net);
		}

		@Override
		public String getText() {
			return "Design Nets";
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(DBEResources.ICON_DESIGNNETS);
			r.setText(getText());
			renderCount(r, getChildCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return other instanceof NetHierarchyDesignNetsNode;
		}
	}

	/**
	 * A net in a net hierarchy: the nets of the child devices mapped to it (NetMap) are its
	 * children, and its pins too when the panel shows pins (client property "ShowNetPorts").
	 */
	public class NetHierarchyNode extends DbObjNode<Net> {
		protected final Device mDevice;

		/**
		 * @param device  the child device whose net this is (null for a top net)
		 * @param path  the path of the device holding the net when known (null: template nets)
		 */
		public NetHierarchyNode(DbTreeNode parent, Net net, Device device, DevicePath path) {
			super(parent, net, path);
			mDevice = device;
			mSortChildren = NodeOptions.getSortType() == NodeOptions.SortType.NAME;
		}

		public Net getNet() {
			return mDbObj;
		}

		public Device getDevice() {
			return mDevice;
		}

		@Override
		public void populateChildren() {
			List<DbTreeNode> children = new ArrayList<>();
			List<NetMap> maps = new ArrayList<>();
			for (NetMap nm : NetMap.getChildNets(mDbObj)) {
				maps.add(nm);
			}
			NodeOptions.SortType st = NodeOptions.getSortType();
			if (st != NodeOptions.SortType.NAME) {
				Comparator<NetMap> c = Comparator.comparingInt(nm -> nm.getChildNet().getPinCount());
				maps.sort(st == NodeOptions.SortType.NUM_DEC ? c.reversed() : c);
			}
			for (NetMap nm : maps) {
				DevicePath childPath = mPath == null ? null : new DevicePath(mPath, nm.getDevice());
				children.add(new NetHierarchyNode(this, nm.getChildNet(), nm.getDevice(), childPath));
			}
			if (getShowNetPorts()) {
				for (PinTemplate pt : mDbObj.getPins()) {
					children.add(new PinTemplateNode(this, mPath, pt));
				}
			}
			children.addAll(getRelationNodes());
			setChildren(children);
		}

		/** The child node of net on device, or null. */
		public NetHierarchyNode getChildFor(Net net, Device device) {
			return findChild(NetHierarchyNode.class, n -> n.getNet() == net && n.getDevice() == device);
		}

		@Override
		public String getText() {
			String name = super.getText();
			return mDevice == null ? name : String.format("%s/%s", mDevice.getName(), name);
		}

		@Override
		public void render(DbTreeCellRenderer r) {
			r.setIcon(getIconForNet(mDbObj));
			r.setText(getText());
			renderCount(r, mDbObj.getPinCount());
		}

		@Override
		public boolean equiv(DbTreeNode other) {
			return super.equiv(other) && ((NetHierarchyNode) other).mDevice == mDevice;
		}

		@Override
		public void populateMenuItems(List<JMenuItem> items) {
			addNetItems(items, mPath, mDbObj);
			super.populateMenuItems(items);
		}
	}

	/** Whether net hierarchy nodes list the pins of their nets. */
	protected boolean getShowNetPorts() {
		return getClientProperty("ShowNetPorts") != null;
	}
}
