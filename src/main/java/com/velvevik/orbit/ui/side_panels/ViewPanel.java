/*
 * Shows a side-panel tree table with a color column and a visibility column. In LAYER mode it
 * lists the substrates and layers of the current view's database; in OBJECT mode it lists
 * colorizer key groups and their keys. setView must run before the table shows anything, because
 * the constructor installs a model with a null root. Mouse events go first to the context-menu
 * check, then to handleEditItem, which acts according to the clicked column, then repaints the
 * table and refreshes the 2D or 3D view. Every node reads the panel's shared mView and mColorizer
 * fields, so replacing either changes what all nodes render on the next paint.
 */
package com.velvevik.orbit.ui.side_panels;

import com.google.common.collect.Lists;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.APatternColor;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AActionProvider;
import com.velvevik.acl.ui.ACheckBoxIcon;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.ATreeUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.AAbstractTreeTableModel;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.acl.ui.atree.ATreeTable;
import com.velvevik.acl.ui.atree.ATreeTableModel;
import com.velvevik.orbit.DbObjectHighlighter;
import com.velvevik.orbit.DesignSettings;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.LayerUI;
import com.velvevik.orbit.ui.VisibilityControlUI;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.DesignView3D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.orbit.ui.core.ViewColorizer.Key;
import com.velvevik.orbit.ui.core.ViewColorizer.KeyType;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import com.velvevik.orbit.ui.table_editor.EditLayerUI;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;
import com.velvevik.tools.dbexplorer.NodeOptions;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class ViewPanel extends JPanel {

	/**
	 * Selects which root node setView builds; MIXED matches neither branch there, so the table
	 * keeps whatever model it already had.
	 */
	enum Mode {LAYER, OBJECT, MIXED}

	protected final Mode mMode;

	/**
	 * Base node for both modes: the color and visibility cells stay empty unless a subclass
	 * overrides the icon getters, and the tooltip falls back to the node text.
	 */
	public abstract static class ViewNode extends ALazyTreeNode {

		public ViewNode(ATreeModel owner) {
			super(owner);
		}

		public ViewNode(ATreeNode parent) {
			super(parent);
		}

		Icon getColorIcon() {
			return null;
		}

		Icon getVisibleIcon() {
			return null;
		}

		public String getTooltip() {
			return getText();
		}
	}

	/**
	 * Read-only three-column model: the tree column, the color icon and the visibility icon.
	 * setValueAt ignores input, so every change goes through the mouse handler instead.
	 */
	public static class ViewSetModel extends AAbstractTreeTableModel {

		/**
		 * Only the visibility column has a header, "V"; the tree and color columns are left blank.
		 */
		protected static String[] columnNames = {"", "", "V"};
		protected static Class<?> columnTypes[] = new Class<?>[]{
				ATreeTableModel.class, Icon.class, Icon.class};

		/**
		 * Accepts a null root, as the panel constructor passes one before any view is set.
		 */
		public ViewSetModel(ViewPanel.ViewNode rootNode) {
			super(rootNode);
			mRoot = rootNode;
		}

		@Override
		public Object getChild(Object parent, int index) {
			// Assumes every node in the tree is a ViewNode; any other parent type throws
			// ClassCastException.
			return ((ViewPanel.ViewNode) parent).getChildAt(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((ViewPanel.ViewNode) parent).getChildCount();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public String getColumnName(int column) {
			return columnNames[column];
		}

		public Class<?> getColumnClass(int column) {
			return columnTypes[column];
		}

		/**
		 * Column 0 yields an empty string, columns 1 and 2 defer to the node's icon getters, and
		 * any other index gives null.
		 */
		public Object getValueAt(Object node, int column) {
			switch (column) {
				case 0:
					return "";
				case 1:
					return ((ViewPanel.ViewNode) node).getColorIcon();
				case 2:
					return ((ViewPanel.ViewNode) node).getVisibleIcon();
			}
			return null;
		}

		public void setValueAt(Object aValue, Object node, int column) {
		}
	}

	/**
	 * Shared by all inner node classes and handlers; both stay null until setView runs.
	 */
	protected AAppView mView = null;
	protected ViewColorizer mColorizer = null;
	protected ATreeTable mTreeTable;

	public ViewPanel(final Mode mode) {
		mMode = mode;
		GridBagManager layoutManager = GridBagManager.layout(this);
		// Placeholder model with a null root; setView replaces it with a real root node.
		mTreeTable = new ATreeTable(new ViewPanel.ViewSetModel(null));
		final JScrollPane pane =
				(JScrollPane) layoutManager.add(new JScrollPane(mTreeTable), GridBagManager.FILLALL_REMAINX.noInsets());

		mTreeTable.setRootVisible(false);
		mTreeTable.setShowsRootHandles(true);
		mTreeTable.setRowSelectionAllowed(true);
		mTreeTable.getTableHeader().setReorderingAllowed(false);
		pane.getViewport().setBackground(Color.WHITE);
		// Every mouse event is offered to the popup check first, because Swing platforms raise the
		// popup trigger on press or on release. Only clicks that are not popup triggers reach
		// handleEditItem.
		mTreeTable.addMouseListener(new MouseListener() {
			public void mouseClicked(final MouseEvent e) {
				if(handleContextMenu(e)) return;

				handleEditItem(e);
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				handleContextMenu(e);
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				handleContextMenu(e);
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				handleContextMenu(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				handleContextMenu(e);
			}

			// Dispatches on column and node type. Column 0 handles double-click editing, column 1
			// changes color, column 2 toggles visibility. Returns false only when the point lies
			// outside every cell, and true otherwise, even when no branch matched.
			public boolean handleEditItem(final MouseEvent e) {
				final int row = mTreeTable.rowAtPoint(e.getPoint());
				final int col = mTreeTable.columnAtPoint(e.getPoint());
				if(row < 0 || col < 0) return false;
				Object node = mTreeTable.getTreeNode(row);
				if(col == 0) {
					// Edits in the tree column need a double-click, so single clicks stay free for
					// selection and expanding.
					if(e.getClickCount() == 2 && node instanceof ViewPanel.LayerNode) {
						final ViewPanel.LayerNode ln = (ViewPanel.LayerNode) node;
						final Layer layer = ln.getLayer();
						LayerUI.editLayer(layer);
					}
					else if(e.getClickCount() == 2 && node instanceof ViewPanel.SubstrateNode) {
						// The substrate editor opens only when the click lies on an actual tree
						// path, not just anywhere in the row.
						TreePath path = mTreeTable.getTree().getPathForLocation(e.getX(), e.getY());
						if(path != null) {
							EditLayerUI.getAction(((ViewPanel.SubstrateNode) node).getSubstrate())
									.actionPerformed(null);
						}
					}
					else if(e.getClickCount() == 2 && node instanceof ViewPanel.LayerHidenNode) {
						// The "..." placeholder node opens the layer-display manager, the same
						// action its context menu offers.
						new ActionManageLayerDisplay().actionPerformed(null);
					}
				}
				else if(col == 1) {
					if(node instanceof ViewPanel.LayerNode) {
						final ViewPanel.LayerNode ln = (ViewPanel.LayerNode) node;
						final Layer layer = ln.getLayer();
						// Repaints only when changeLayerColor reports that the color changed, for
						// example when the dialog was not cancelled.
						if(LayerUI.changeLayerColor(layer))
							mTreeTable.repaint();
					}
					else if(node instanceof ViewPanel.KeyNode) {
						KeyNode keyNode = (KeyNode) node;
						// The color dialog edits the key within the current database's design
						// path; afterwards both the table and the view are refreshed so the new
						// color shows in each.
						Action a = new VisibilityControlUI.ActionChangeColor(
								OrbitIO.getMainWindow(),
								mColorizer,
								keyNode.mKey,
								Design.getDesignPath(OrbitIO.getCurDb()));
						a.actionPerformed(null);
						mTreeTable.repaint();
						refreshView(mView);
					}
				}
				else if(col == 2) {
					if(node instanceof ViewPanel.LayerNode) {
						final ViewPanel.LayerNode ln = (ViewPanel.LayerNode) node;
						final Layer layer = ln.getLayer();
						LayerUI.toggleLayerVisible(layer);
						mTreeTable.repaint();
						refreshView(mView);
					}
					else if(node instanceof ViewPanel.KeyNode) {
						KeyNode keyNode = (KeyNode) node;
						// The key's current display state is passed in, and cpKeyVisible negates
						// it. For example, a shown key (true) leads to setDisplay(..., false).
						boolean isDisplay = mColorizer.getDisplay(null, keyNode.mKey);
						cpKeyVisible((IterableIterator) ASingletonItr.create(keyNode.mKey), isDisplay);
						mTreeTable.repaint();
						refreshView(mView);
					}
					else if(node instanceof ViewPanel.SubstrateNode) {
						final ViewPanel.SubstrateNode sn = (ViewPanel.SubstrateNode) node;
						// Tri-state: null means the substrate's layers are mixed. Because
						// !Boolean.TRUE.equals(null) is true, a mixed substrate is switched fully
						// on.
						Boolean vis = sn.isVisible();
						cpSubstrateVisible(sn.getSubstrate(), vis);
						mTreeTable.repaint();
						refreshView(mView);
					}
					else if(node instanceof ViewPanel.KeyGroupNode) {
						KeyGroupNode groupNode = (KeyGroupNode) node;
						// Same toggle rule as substrates: a group that is fully shown is hidden,
						// and a group that is hidden or mixed is shown for every key under it,
						// including keys in nested groups.
						Boolean vis = groupNode.isVisible();
						cpKeyVisible(groupNode.getObjectKeys(), vis);
						mTreeTable.repaint();
						refreshView(mView);
					}
				}
				return true;
			}

			private void cpSubstrateVisible(Substrate substrate, Boolean vis) {
				// Runs inside a DbHistory transaction labelled "Substrate Visible";
				// try-with-resources closes it even if Cp.exec throws.
				try(DbHistory.DbTransaction txn = DbHistory.
						newDbTransaction(substrate.getDb(), "Substrate Visible")) {
					// Toggle: pass the negation of the current visibility
					Cp.exec("com.velvevik.orbit.cmd.SubstrateCommands.setSubstrateVisible(%s, %b)",
							CpHelper.getObjCmdStr(substrate), !Boolean.TRUE.equals(vis));
				}
			}

			// Issues one command per key, each with the same target value. A group of three keys
			// in mixed state (vis null) sends three setDisplay calls with true.
			private void cpKeyVisible(IterableIterator<ViewColorizer.Key> keys, Boolean vis) {
				for(ViewColorizer.Key key : keys)
					// Toggle: pass the negation of the current visibility
					Cp.exec("com.velvevik.orbit.ui.core.ViewColorizer.setDisplay(\"%s\", \"%s\", %b)",
							"/", key.asString(), !Boolean.TRUE.equals(vis));
			}

			// Returns false at once when the event is not a popup trigger. Otherwise it builds the
			// menu in this order: refresh, the node's own actions, bulk layer switches, then
			// registered object actions. It returns true, so mouseClicked skips editing.
			public boolean handleContextMenu(final MouseEvent e) {
				if(!e.isPopupTrigger()) return false;

				int row = mTreeTable.rowAtPoint(e.getPoint());
				// Outside any row the node is null, so only the generic entries can appear.
				Object node = row < 0 ? null : mTreeTable.getTreeNode(row);

				JPopupMenu menu = new JPopupMenu();

				menu.add(new ViewOptionsPanel.ActionRefreshNodes());
				menu.addSeparator();

				// Add node actions:
				if(node instanceof AActionProvider) {
					for(Action a : AIterableItr.itr(((AActionProvider) node).getActions()))
						menu.add(a);
				}
				if(menu.getComponentCount() > 0)
					menu.add(new JSeparator());

				// Entries for selected layers appear only when more than one layer is selected; a
				// single layer already has its own toggle among the node actions.
				List<Layer> layers = getAllOrSelectedLayers(true);
				if(layers.size() > 1) {
					menu.add(new LayerUI.ActionSetAllLayersVisible(
							"Selected Layers on", layers, true, () -> mTreeTable.repaint()));
					menu.add(new LayerUI.ActionSetAllLayersVisible(
							"Selected Layers off", layers, false, () -> mTreeTable.repaint()));
				}

				// The all-layers entries likewise require more than one layer node in the tree
				// model.
				layers = getAllOrSelectedLayers(false);
				if(layers.size() > 1) {
					menu.add(new LayerUI.ActionSetAllLayersVisible(
							"All Layers on", layers, true, () -> mTreeTable.repaint()));
					menu.add(new LayerUI.ActionSetAllLayersVisible(
							"All Layers off", layers, false, () -> mTreeTable.repaint()));
				}

				menu.add(new JSeparator());

				// Add registered GUI actions:
				OrbitGuiWS gws = OrbitIO.getOrbitIO().getWorkspace();
				ObjectActionRegistry oar = gws.getObjectActionRegistry();

				// Starts empty so that the grouping below works when the node is neither a
				// substrate nor a layer.
				IterableIterator<JMenuItem> regMenuItems = (IterableIterator) AEmptyItr.create();
				if(node instanceof SubstrateNode) {
					SubstrateNode substrateNode = (SubstrateNode) node;
					regMenuItems = oar.getJMenuItems(substrateNode.getSubstrate());
				}
				else if(node instanceof LayerNode) {
					LayerNode layerNode = (LayerNode) node;
					regMenuItems = oar.getJMenuItems(layerNode.getLayer());
				}
				else if(mMode == Mode.LAYER) {
					menu.add(EditLayerUI.getAction());
				}
				// Registered items are grouped by their first word and then sorted before being
				// appended.
				List<JMenuItem> sortedItems = AMenuUtil.groupByFirstWord(regMenuItems);
				AMenuUtil.sort(sortedItems, true);
				for(JMenuItem item : sortedItems)
					menu.add(item);

				OrbitIO.getGuiWorkspace().beautify(menu);

				// The menu is shown only if something was added to it.
				if(menu.getComponentCount() > 0)
					menu.show(mTreeTable, e.getX(), e.getY());
				return true;
			}
		});
	}

	/**
	 * Walks the tree model depth-first and collects the Layer of every LayerNode path, skipping
	 * unselected paths when onlySelected is set; the result follows walk order.
	 */
	private List<Layer> getAllOrSelectedLayers(boolean onlySelected) {
		LinkedList<Layer> res = Lists.newLinkedList();
		TreeSelectionModel selModel = mTreeTable.getTree().getSelectionModel();
		for(TreePath path : ATreeUtil.getDepthFirstItr(mTreeTable.getTreeModel())) {
			if(onlySelected && !selModel.isPathSelected(path))
				continue;
			Object n = path.getLastPathComponent();
			if(n instanceof LayerNode) {
				res.add(((LayerNode) n).getLayer());
			}
		}
		return res;
	}

	/**
	 * Rebinds the panel to a view: it looks up the colorizer for the view's database (null
	 * database when the view is null), builds a fresh root for the mode, narrows the icon columns,
	 * enables tree tooltips and adds selection highlighting.
	 */
	public void setView(AAppView view) {
		mView = view;
		mColorizer = DesignSettings.getViewColorizer(mView == null ? null : mView.getDb());
		if(mMode == Mode.LAYER) {
			mTreeTable.setTreeTableModel(
					new ViewPanel.ViewSetModel(new RootNode(getDb())));
		}
		else if(mMode == Mode.OBJECT) {
			mTreeTable.setTreeTableModel(
					new ViewPanel.ViewSetModel(new ObjectRootNode(getDb())));
		}
		// The color and visibility columns are capped at 20 px, which suits the 14 px icons and
		// leaves the remaining width to the tree column.
		mTreeTable.getColumnModel().getColumn(1).setPreferredWidth(20);
		mTreeTable.getColumnModel().getColumn(1).setMaxWidth(20);
		mTreeTable.getColumnModel().getColumn(2).setPreferredWidth(20);
		mTreeTable.getColumnModel().getColumn(2).setMaxWidth(20);

		ToolTipManager.sharedInstance().registerComponent(mTreeTable.getTree());

		// When the selected row is a LayerNode and the view is a DesignView2D, the previous
		// highlight is cleared before that layer is highlighted, so only one layer stays marked.
		mTreeTable.getSelectionModel().addListSelectionListener(event -> {
			// Highlight the selected layer in the 2D view
			Object node = mTreeTable.getTreeNode(mTreeTable.getSelectedRow());
			if(node instanceof LayerNode) {
				LayerNode ln = (LayerNode) node;
				if(mView instanceof DesignView2D) {
					DbObjectHighlighter.clear((DesignView2D) mView);
					DbObjectHighlighter.highlight((DesignView2D) mView, null, ln.getLayer());
				}
			}
		});
		UIUtil.expandTreeLevels(mTreeTable.getTree(), 2);
	}

	public ViewColorizer getColorizer() {return mColorizer;}

	/**
	 * Only repaints; the tree is not rebuilt, so OBJECT-mode groups that were populated while the
	 * colorizer was null stay empty until setView runs again.
	 */
	public void setColorizer(ViewColorizer colorizer) {
		mColorizer = colorizer;
		repaint();
	}

	public Db getDb() {
		return mView == null ? null : mView.getDb();
	}

	/**
	 * Root for LAYER mode: it yields one SubstrateNode per substrate of the database in sorted
	 * order, and no children when the database is null.
	 */
	protected class RootNode extends ViewPanel.ViewNode {
		protected final Db mDb;

		public RootNode(Db db) {
			super(mTreeTable.getTreeModel());
			mDb = db;
		}

		public Db getDb() {return mDb;}

		public String getText() {
			return mDb == null ? "No database" : "Layer Options for " + mDb.getDescription(false);
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren() {
			ArrayList<ATreeNode> children = new ArrayList<>();
			if(mDb != null)
				mDb.getObjects(Substrate.class).stream().sorted()
						.forEach(substrate -> children.add(new SubstrateNode(this, substrate)));
			return children;
		}
	}

	/**
	 * mSortChildren is false so that layers keep the Layer.TopFirstSort order set in
	 * populateChildren.
	 */
	protected class SubstrateNode extends ViewPanel.ViewNode implements AActionProvider {
		protected Substrate mSubstrate;

		public SubstrateNode(ViewPanel.ViewNode parent, Substrate substrate) {
			super(parent);
			mSubstrate = substrate;
			mSortChildren = false;
		}

		public Substrate getSubstrate() {return mSubstrate;}

		@Override
		public String getText() {
			return mSubstrate.getName();
		}

		@Override
		public Icon getIcon() {
			return DbExplorerPanel.getIconForSubstrate(mSubstrate);
		}

		/**
		 * Counts the layers shown and hidden: all shown gives true, none shown gives false,
		 * otherwise null. Three layers with two shown give null, which renders as YN. A substrate
		 * without layers gives false. Needs a non-null colorizer, which getVisibleIcon checks
		 * first.
		 */
		public Boolean isVisible() {
			int visible = 0;
			int invisible = 0;
			for(Layer layer : mSubstrate.getLayers()) {
				ViewColorizer.Key key = mColorizer.getLayerKey(layer, true);
				if(mColorizer.getDisplay(null, key)) visible++;
				else                                 invisible++;
			}
			if(visible == 0)     return false;
			if(invisible == 0)   return true;

			return null;
		}

		@Override
		public Icon getVisibleIcon() {
			if(mColorizer == null) return null;
			Boolean state = isVisible();
			if(Boolean.FALSE.equals(state))     return ACheckBoxIcon.N;
			if(Boolean.TRUE.equals(state))      return ACheckBoxIcon.Y;

			return ACheckBoxIcon.YN;
		}

		/**
		 * Only layers whose type is in the display set become LayerNodes. If any are filtered out,
		 * a single "..." placeholder is appended after them.
		 */
		@Override
		public ArrayList<? extends ATreeNode> populateChildren() {
			ArrayList<ATreeNode> children = Lists.newArrayList();
			boolean hasHide = false;
			for(Layer layer : mSubstrate.getLayers(Layer.TopFirstSort))
				if(NodeOptions.getDisplayLayerTypes().contains(layer.getType()))
					children.add(new LayerNode(this, layer));
				else
					hasHide = true;
			if(hasHide) {
				ATreeNode node = new LayerHidenNode(this);
				children.add(node);
			}
			return children;
		}

		@Override
		public Iterator<Action> getActions() {
			Action turnOn = new LayerUI.ActionSetAllLayersVisible(
					String.format("All '%s' Layers on", mSubstrate.getName()),
					mSubstrate.getLayers(), true, () -> mTreeTable.repaint());
			Action turnOff = new LayerUI.ActionSetAllLayersVisible(
					String.format("All '%s' Layers off", mSubstrate.getName()),
					mSubstrate.getLayers(), false, () -> mTreeTable.repaint());
			return new AIterableItr(new Action[] {turnOn, turnOff}).iterator();
		}
	}

	protected class LayerNode extends ViewPanel.ViewNode implements AActionProvider {
		protected Layer mLayer;

		public LayerNode(ATreeNode parent, Layer layer) {
			super(parent);
			mLayer = layer;
		}

		@Override
		public String getText() {
			return mLayer.getName();
		}

		@Override
		public Icon getIcon() {
			return null;
		}

		@Override
		public Icon getColorIcon() {
			if(mColorizer == null) return null;
			// The pattern color icon is scaled to 14x14 so it fits the 20 px column.
			APatternColor color = mColorizer.getColor(null, mLayer, true);
			return UIUtil.getScaledIcon(color.getIcon(), 14, 14);
		}

		@Override
		public Icon getVisibleIcon() {
			if(mColorizer == null) return null;

			// Uses the same layer key that SubstrateNode.isVisible counts, so the layer checkbox
			// and its substrate's tri-state agree.
			ViewColorizer.Key key = mColorizer.getLayerKey(getLayer(), true);
			if(mColorizer.getDisplay(null, key))
				return ACheckBoxIcon.Y;
			else
				return ACheckBoxIcon.N;
		}

		@Override
		public boolean isLeaf() {return true;}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren() {
			return Lists.newArrayList();
		}

		@Override
		public String getTooltip() {
			return String.format(
					"Layer '%s' (%s) on Substrate '%s'.",
					mLayer.getName(), mLayer.getType(), mLayer.getSubstrate().getName());
		}

		public Layer getLayer() {return mLayer;}

		@Override
		public Iterator<Action> getActions() {
			Action toggleVisible = new LayerUI.ActionToggleLayerVisibility(
					mLayer, () -> mTreeTable.repaint());
			return new AIterableItr(new Action[] {toggleVisible});
		}
	}

	/**
	 * Placeholder for the layers a substrate hides by type; it always shows a mixed checkbox and
	 * opens the display manager on double-click or from its menu.
	 */
	protected class LayerHidenNode extends ViewPanel.ViewNode
			implements AActionProvider {

		public LayerHidenNode(ATreeNode parent) {
			super(parent);
		}

		@Override
		public String getText() {
			return "...";
		}

		@Override
		public Icon getIcon() {
			return null;
		}

		@Override
		public Icon getColorIcon() {
			return null;
		}

		@Override
		public Icon getVisibleIcon() {
			if(mColorizer == null)  return null;

			// Always YN, because this node stands for a set of layers whose state is not computed.
			return ACheckBoxIcon.YN;
		}

		@Override
		public boolean isLeaf() {return true;}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren() {
			return Lists.newArrayList();
		}

		@Override
		public String getTooltip() {
			return "Click to edit default visibility of layer type on UI";
		}

		@Override
		public Iterator<Action> getActions() {
			Action manageAction = new ActionManageLayerDisplay();
			return ASingletonItr.<Action>create(manageAction);
		}
	}

	/**
	 * Root for OBJECT mode: one KeyGroupNode per top-level KeyType (no parent type) other than
	 * OBJ_LAYER, and none when the colorizer is null at population time.
	 */
	protected class ObjectRootNode extends ViewPanel.ViewNode {
		protected final Db mDb;

		public ObjectRootNode(Db db) {
			super(mTreeTable.getTreeModel());
			mDb = db;
		}

		public Db getDb() {return mDb;}

		@Override
		public String getText() {
			return mDb == null ? "No database" : "Object Options for " + mDb.getDescription(false);
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren() {
			ArrayList<ATreeNode> children = new ArrayList<>();
			if(mColorizer != null)
				for(KeyType type : KeyType.values())
					if(type != KeyType.OBJ_LAYER)
						if(type.getParentType() == null)
							children.add(new KeyGroupNode(this, type));
			return children;
		}
	}

	/**
	 * Children are the keys mapped to this type, followed by a nested group for each child type.
	 */
	protected class KeyGroupNode extends ViewPanel.ViewNode {

		protected KeyType mType;
		protected Collection<Key> mKeys;

		public KeyGroupNode(ViewPanel.ViewNode parent, KeyType type) {
			super(parent);
			mType = type;
			// May be null when the map holds no entry for the type; populateChildren then adds
			// only the child groups.
			mKeys = (Collection) ViewColorizer.getKeyTypeMap().get(type);
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<? extends ATreeNode> populateChildren() {
			ArrayList<ATreeNode> children = new ArrayList<>();
			// Turns off sorting so that keys stay ahead of the subgroups, in map order.
			mSortChildren = false;
			if(mKeys != null)
				for(Key key : mKeys)
					children.add(new KeyNode(this, key));
			for(KeyType childType : mType.getChildren())
				children.add(new KeyGroupNode(this, childType));
			return children;
		}

		@Override
		public String getText() {
			return mType.getUserName();
		}

		@Override
		public Icon getIcon() {
			return DBEResources.ICON_FOLDER;
		}

		/**
		 * Counts over every key in the subtree via getObjectKeys; a group with no keys gives false
		 * and renders as N.
		 */
		private Boolean isVisible() {
			int visible = 0;
			int invisible = 0;
			for(Key k : getObjectKeys()) {
				if(mColorizer.getDisplay(null, k)) visible++;
				else                                 invisible++;
			}
			if(visible == 0)     return false;
			if(invisible == 0)   return true;

			return null;
		}

		@Override
		public Icon getVisibleIcon() {
			if(mColorizer == null) return null;
			Boolean state = isVisible();
			if(Boolean.FALSE.equals(state))     return ACheckBoxIcon.N;
			if(Boolean.TRUE.equals(state))      return ACheckBoxIcon.Y;

			return ACheckBoxIcon.YN;
		}

		/**
		 * Collects keys recursively from KeyNodes and nested groups into a LinkedHashSet, which
		 * drops duplicates while keeping first-seen order.
		 */
		public IterableIterator<Key> getObjectKeys() {
			Set<Key> ret = new LinkedHashSet<>();
			for(int i = 0, n = getChildCount(); i < n; i++) {
				ATreeNode node = getChildAt(i);
				if(node instanceof KeyNode)
					ret.add(((KeyNode) node).mKey);
				else if(node instanceof KeyGroupNode)
					for(Key k : ((KeyGroupNode) node).getObjectKeys())
						ret.add(k);
			}
			return AIterableItr.itr(ret);
		}
	}

	protected class KeyNode extends ViewPanel.ViewNode {

		/**
		 * Read directly by the panel's click handlers for color changes and toggles.
		 */
		private Key mKey;

		public KeyNode(KeyGroupNode parent, Key key) {
			super(parent);
			mKey = key;
		}

		@Override
		public boolean isLeaf() {return true;}

		@Override
		public List<? extends ATreeNode> populateChildren() {
			return null;
		}

		@Override
		public String getText() {
			// An ObjectKey shows its user text; any other key falls back to its string form.
			if(mKey instanceof ViewColorizer.ObjectKey) {
				return ((ViewColorizer.ObjectKey) mKey).getUserText();
			}
			else {
				return mKey.asString();
			}
		}

		@Override
		public Icon getIcon() {
			return null;
		}

		@Override
		public Icon getColorIcon() {
			if(mColorizer == null) return null;
			APatternColor color = mColorizer.getColor(null, mKey, true);
			// Requests a 14 px icon, the same size as the layer color icons.
			return color.getIcon(14);
		}

		@Override
		public Icon getVisibleIcon() {
			if(mColorizer == null) return null;

			if(mColorizer.getDisplay(null, mKey))
				return ACheckBoxIcon.Y;
			else
				return ACheckBoxIcon.N;
		}
	}

	/**
	 * A 2D view refreshes its canvas and a 3D view repaints; a null or any other view is left
	 * alone.
	 */
	protected static void refreshView(AAppView view) {
		if(view instanceof DesignView2D)
			((DesignView2D) view).getCanvas().refresh();
		else if(view instanceof DesignView3D)
			((DesignView3D) view).repaint();
	}

	public ATree getTree() {
		return mTreeTable.getTree();
	}

	/**
	 * Acts only when the current view is a DesignView2D; otherwise it does nothing.
	 */
	protected class ActionManageLayerDisplay extends AbstractAction {

		ActionManageLayerDisplay() {
			super("Manage Layer Display");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(mView instanceof DesignView2D)
				VisibilityControlUI.showFor((DesignView2D) mView, 3);
		}
	}
}
