/*
 * Shows a design's device hierarchy as a lazily expanded tree with a checkbox on each node, and
 * turns the checked nodes into device paths. Model builds a RootNode for the design, and RootNode
 * and DevNode create child DevNodes as they are expanded, each carrying the DevicePath from the
 * design down to its device. Tree sends clicks on a cell's checkbox to the nodes' check flags
 * rather than to Swing tree selection. The popup menu and the static helpers walk the model
 * recursively to set or count those flags. CellRenderer reads the same counts to decorate each
 * checkbox, and getSelectedPaths reads them to build its result.
 */
package com.velvevik.orbit.ui.common;

import com.google.common.collect.Lists;
import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.APair;
import com.velvevik.acl.ASingletonItr;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.AggregateIterator;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.NestedIterator;
import com.velvevik.acl.ProcessingIterator;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.tools.dbexplorer.DBEResources;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Panel holding a scrollable Tree for one design; the check state lives in the tree's nodes, not
 * in the Swing tree selection.
 */
public class HierarchyChooser extends JPanel
{
	
	private Db mDb;
	protected Tree mTree;
	protected HashSet<DevicePath> mSelected = new HashSet<>();
	
	public HierarchyChooser(Design design)
	{
		mDb = design.getDb();
		
		GridBagManager l = GridBagManager.layout(this);
	
		mTree = new Tree(design);
		
		JScrollPane sp = new JScrollPane(mTree);
		l.add(sp, GridBagManager.FILLALL);
	}
	
	/**
	 * Returns null when every selectable node below the root is checked, which includes having
	 * none at all. Returns an empty iterator when none of them is checked, even if the root itself
	 * is. Otherwise it returns the design path if the root is checked, followed by the paths of
	 * checked DevNodes in getDescendants order.
	 */
	public IterableIterator<DevicePath> getSelectedPaths()
	{
		RootNode r = (RootNode)mTree.getModel().getRoot();
		
		APair<Integer, Integer> ds = getDescendantsAndSelectedCount(mTree, r);
		if (ds.first.equals(ds.second))
			return null;
		else if (ds.second == 0)
			return (IterableIterator<DevicePath>)AEmptyItr.create();
		
		IterableIterator<DevicePath> rootItr = r.getSelected() ?
			(IterableIterator<DevicePath>)new ASingletonItr<DevicePath>(Design.getDesignPath(mDb)) :
			(IterableIterator<DevicePath>)AEmptyItr.create();
		IterableIterator<DevicePath> descendantItr = new ProcessingIterator<Node, DevicePath>(getDescendants(mTree, r))
		{
			@Override
			protected DevicePath process(Node o)
			{
				// Descendants that are not checked DevNodes map to null instead of a path.
				if (!(o instanceof DevNode))
					return null;
				if (!o.getSelected())
					return null;
				return ((DevNode)o).getPath();
			}
		};
		return new AggregateIterator<DevicePath>(rootItr, descendantItr);
	}
	
	// -------------------------------- NESTED CLASSES --------------------------------
	
	public static class Tree extends ATree
	{
	
		public Tree(Design design)
		{
			super(new Model(design));
			setCellRenderer(new CellRenderer());
			
			// Tree selection is single and separate from the check flags, which clicks and the
			// renderer manage.
			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}
		
		@Override
		public Model getModel()
		{
			return (Model)super.getModel();
		}
		
		@Override
		protected void processMouseEvent(MouseEvent e)
		{
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path != null)
			{
				Rectangle pb = getPathBounds(path);
				// Turn the event into cell-relative coordinates so it can be tested against the
				// shared renderer's checkbox, which sits at the west edge of each cell.
				Point rendererPoint = new Point(e.getX() - pb.x, e.getY() - pb.y);
				CellRenderer cr = (CellRenderer)getCellRenderer();
				if (cr.mCheckBox.contains(rendererPoint))
				{
					// A consumed checkbox event skips JTree's own handling, so clicking the box
					// does not move the selection or expand the node.
					if (processCbMouseEvent(path, e))
						return;
				}
			}
			
			super.processMouseEvent(e);
			
			// The popup is built after normal processing; Select All and Deselect All are always
			// offered, and node actions only when a node is under the pointer.
			if (e.isPopupTrigger())
			{
				TreePath p = getPathForLocation(e.getX(), e.getY());
				Node n = p == null ? null : (Node)p.getLastPathComponent();
				
				List<JMenuItem> menuItems = new LinkedList<>();
				
				menuItems.add(new JMenuItem(mSelectAll));
				menuItems.add(new JMenuItem(mDeselectAll));
				
				if (n != null)
				{
					int childCount = n.getChildCount();
					
					APair<Integer, Integer> ds = getDescendantsAndSelectedCount(this, n);
					// Descendant actions appear only when there are more selectable descendants
					// than direct children; e.g. 2 children and 3 selectable descendants offers
					// them, while 2 and 2 does not.
					if (ds.first > childCount)
					{
						// These pass includeNode false, so the clicked node keeps its own flag.
						menuItems.add(createNodeMenuItem(n, "Select All Descendants", (Node node) -> setDescendantsSelected(this, node, true, false)));
						menuItems.add(createNodeMenuItem(n, "Deselect All Descendants", (Node node) -> setDescendantsSelected(this, node, false, false)));
					}
					if (childCount > 0)
					{
						menuItems.add(createNodeMenuItem(n, "Select All Children", (Node node) -> setChildrenSelected(this, node, true)));
						menuItems.add(createNodeMenuItem(n, "Deselect All Children", (Node node) -> setChildrenSelected(this, node, false)));
					}
				}
				
				if (!menuItems.isEmpty())
				{
					JPopupMenu m = new JPopupMenu();
					for (JMenuItem mi : menuItems)
					{
						if (mi == null)
						{
							m.addSeparator();
							continue;
						}
						
						m.add(mi);
						UIUtil.setUniqueMnemonic(m, mi);
					}
					m.show(this, e.getX(), e.getY());
				}
				
			}
		}
		
		// -------------------------------- MENU ACTIONS AND SUPPORT --------------------------------

		protected Action mSelectAll =
			new AbstractAction("Select All")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Unlike the node actions, this also sets the root's own flag.
					RootNode r = (RootNode)getModel().getRoot();
					if (r != null)
						setDescendantsSelected(Tree.this, r, true, true);
				}
			};
		
		protected Action mDeselectAll =
			new AbstractAction("Deselect All")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					RootNode r = (RootNode)getModel().getRoot();
					if (r != null)
						setDescendantsSelected(Tree.this, r, false, true);
				}
			};
			
		public interface NodeRunnable
		{
			public void run(Node n);
		}
		
		/**
		 * The node is bound when the menu is built, so the action works on the node that was under
		 * the pointer.
		 */
		protected Action createNodeAction(Node n, String name, NodeRunnable r)
		{
			return new AbstractAction(name)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						r.run(n);
					}
				};
		}
		
		protected JMenuItem createNodeMenuItem(Node n, String name, NodeRunnable r)
		{
			return new JMenuItem(createNodeAction(n, name, r));
		}
		
		// -------------------------------- MOUSE EVENT HANDLING --------------------------------
		
		protected boolean processCbMouseEvent(TreePath path, MouseEvent me)
		{
			// Returns true when the checkbox consumed the event, which covers left-button clicks
			// and presses; anything else falls through to JTree.
			int meId = me.getID();
			int meButton = me.getButton();
			int clicks = me.getClickCount();
			
			if (meId == MouseEvent.MOUSE_CLICKED && meButton == MouseEvent.BUTTON1)
			{
				Node node = (Node)path.getLastPathComponent();
				// The second event of a double click arrives with a count of 2 and does not toggle
				// again, so a double click toggles once and then pushes the new state down.
				if (clicks == 1)
					node.setSelected(!node.getSelected());
				if (clicks == 2 || clicks == 1 && (me.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0)
				{
					// A BondFingersNode's getSelected comes from its children and ignores
					// setSelected, so the opposite of its current state is pushed instead; e.g.
					// with every child checked, all of them become unchecked.
					boolean sel = node instanceof BondFingersNode ? !node.getSelected() : node.getSelected();
					setDescendantsSelected(this, node, sel, false);
				}
				repaint();
				return true;
			}
			else if (meId == MouseEvent.MOUSE_PRESSED && meButton == MouseEvent.BUTTON1)
				return true;

			return false;
		}
	}
	
	public static class Model extends ATreeModel
	{
	
		/**
		 * Design that RootNode reads its children, name and icon from.
		 */
		protected Design mDesign;
	
		public Model(Design d)
		{
			mDesign = d;
			setRoot(new RootNode(this));
		}
		
		public Design getDesign()
		{
			return mDesign;
		}
	
	}
	
	public static abstract class Node extends ALazyTreeNode
	{
		
		/**
		 * Starts true, so a fresh tree reports every node as checked.
		 */
		protected boolean mSelected = true;
		
		public Node(ATreeModel owner)
		{
			super(owner);
			// Base-class sorting is off; each populateChildren decides its own order.
			setSortChildren(false);
		}
		
		public Node(ATreeNode parent)
		{
			super(parent);
			setSortChildren(false);
		}
		
		@Override
		public boolean isLeaf()
		{
			return getChildCount() == 0;
		}
		
		public void setSelected(boolean s)
		{
			mSelected = s;
		}

		public boolean getSelected()
		{
			return mSelected;
		}
		
		public Model getModel()
		{
			return (Model)getTreeModel();
		}
		
		/**
		 * Whether the node shows its own checkbox and counts toward descendant totals;
		 * BondFingersNode overrides this to false.
		 */
		public boolean getSelectable()
		{
			return true;
		}
		
	}
	
	public static class RootNode extends Node
	{
		
		public RootNode(Model m)
		{
			super(m);
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			// Creates one DevNode per top-level device, each with a one-element path, and orders
			// them by the nodes' natural ordering.
			ArrayList<Node> c = Lists.newArrayList();
			for (Device d : getModel().getDesign().getChildren())
				c.add(new DevNode(this, new DevicePath(d)));
			
			Collections.sort(c);
			return c;
		}
		
		@Override
		public String getText()
		{
			return getModel().getDesign().getName();
		}

		@Override
		public Icon getIcon()
		{
			return DbExplorerPanel.getIconForTemplate(getModel().getDesign());
		}
		
	}
	
	public static class DevNode extends Node
	{
		
		/**
		 * Path from a top-level device of the design to this node's device; each child's path
		 * extends it by one device.
		 */
		protected DevicePath mPath;
		
		public DevNode(ATreeNode parent, DevicePath path)
		{
			super(parent);
			mPath = path;
		}
		
		public DevicePath getPath()
		{
			return mPath;
		}
	
		public Device getDevice()
		{
			return mPath == null ? null : mPath.getLast();
		}
		
		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			ArrayList<Node> c = Lists.newArrayList();
			// Child paths extend this node's path by the child device, so each level adds one
			// element.
			for (Device d : mPath.getLast().getChildren())
				c.add(new DevNode(this, new DevicePath(mPath, d)));
			
			Collections.sort(c);
			return c;
		}

		@Override
		public String getText()
		{
			return mPath.toString();
		}

		@Override
		public Icon getIcon()
		{
			return DbExplorerPanel.getIconForDevice(mPath.getLast());
		}
	
	}
	
	public static class BondFingersNode extends Node
	{
		
		/**
		 * MIN_VALUE marks the ring or quad as absent; a null constructor argument leaves the
		 * marker in place.
		 */
		protected int mRing = Integer.MIN_VALUE;
		protected int mQuad = Integer.MIN_VALUE;
		
		/**
		 * Children come from addChild rather than the database, and populateChildren returns this
		 * list as it is.
		 */
		protected ArrayList<ATreeNode> mLocalChildren = Lists.newArrayList();
		
		public BondFingersNode(Node parent, Integer ring, Integer quad)
		{
			super(parent);
			
			if (ring != null)
				mRing = ring;
			
			if (quad != null)
				mQuad = quad;
		}
		
		public void addChild(ATreeNode child)
		{
			mLocalChildren.add(child);
		}
		
		@Override
		public Icon getIcon()
		{
			return DBEResources.ICON_BONDFINGERS;
		}

		@Override
		public String getText()
		{
			// Parts are joined with a space separator; e.g. ring 2 with no quad gives "Ring 2",
			// and with neither set the text is empty.
			String t = "";
			if (mRing != Integer.MIN_VALUE)
				t = AUtil.appendTextWithSep(t, " ", "Ring " + mRing);
			if (mQuad != Integer.MIN_VALUE)
				t = AUtil.appendTextWithSep(t, " ", AGeomUtil.quadToSideString(mQuad));
			return t;
		}
		
		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			return mLocalChildren;
		}
		
		@Override
		public boolean getSelectable()
		{
			return false;
		}
		
		@Override
		public boolean getSelected()
		{
			// Checked only when every Node child is checked, and a node with no children counts as
			// checked; the stored flag is not read here.
			for (int i=0; i<getChildCount(); i++)
			{
				ATreeNode o = getChildAt(i);
				if (o instanceof Node && !((Node)o).getSelected())
					return false;
			}
			return true;
		}
	}
	
	/**
	 * One renderer instance paints every cell, so each call reconfigures the shared checkbox and
	 * overlay before the tree paints that cell.
	 */
	public static class CellRenderer extends JPanel implements TreeCellRenderer
	{
		
		/**
		 * Decoration chosen for the cell being rendered; both paintComponent overrides below read
		 * it.
		 */
		protected Icon mSelectionOverlay = null;
	
		protected ATreeCellRenderer mDelegate = new ATreeCellRenderer()
			{
				@Override
				protected void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					
					// For unselectable nodes the checkbox is hidden, so the overlay is drawn at
					// the bottom-left of the label instead.
					if (mSelectionOverlay != null && !mCheckBox.isVisible())
					{
						int x = getX();
						int y = getY() + getHeight() - mSelectionOverlay.getIconHeight();
						mSelectionOverlay.paintIcon(this, g, x, y);
					}
				}
			};

		protected JCheckBox mCheckBox = new JCheckBox()
			{
				@Override
				protected void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					
					if (mSelectionOverlay != null)
					{
						// Bottom-right corner of the checkbox.
						int x = mCheckBox.getX() + mCheckBox.getWidth() - mSelectionOverlay.getIconWidth();
						int y = mCheckBox.getY() + mCheckBox.getHeight()- mSelectionOverlay.getIconHeight();
						mSelectionOverlay.paintIcon(mCheckBox, g, x, y);
					}
				}
			};

		protected final Icon ICONOVERLAY_SELECTED = getIcon("res/idecorSel.png");
		protected final Icon ICONOVERLAY_ALLSELECTED = getIcon("res/idecorAll.png");
		protected final Icon ICONOVERLAY_SOMESELECTED = getIcon("res/idecorSome.png");
		protected final Icon ICONOVERLAY_NONESELECTED = getIcon("res/idecorNone.png");
	
		public CellRenderer()
		{
			setLayout(new BorderLayout());
			setOpaque(false);
			// Fully transparent, so the tree's background shows through the cell.
			setBackground(new Color(0, 0, 0, 0));
			
			mCheckBox.setOpaque(false);
			mCheckBox.setBackground(new Color(0, 0, 0, 0));
		}
	
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Component renderer = mDelegate.getTreeCellRendererComponent( tree, value, selected, expanded, leaf, row, hasFocus);
			
			Node node = (Node)value;
			boolean nodeSel = node.getSelected();
			mCheckBox.setSelected(nodeSel);
			mCheckBox.setEnabled(node.getSelectable());
			mCheckBox.setVisible(node.getSelectable());
			
			// The overlay depends on the node's flag and its selectable descendants. For a checked
			// node with 3 descendants, 1 checked gives SOMESELECTED, 0 gives NONESELECTED and 3
			// gives ALLSELECTED. An unchecked node with nothing checked below gets none, and a
			// checked node with no selectable descendants gets SELECTED.
			APair<Integer, Integer> ds = getDescendantsAndSelectedCount(tree, node);
			if (!nodeSel && ds.second == 0)
				mSelectionOverlay = null;
			else if (ds.first == 0)
				if (nodeSel)
					mSelectionOverlay = ICONOVERLAY_SELECTED;
				else
					mSelectionOverlay = null;
			else if (ds.first.equals(ds.second))
				mSelectionOverlay = ICONOVERLAY_ALLSELECTED;
			else if (ds.second > 0)
				mSelectionOverlay = ICONOVERLAY_SOMESELECTED;
			else
				mSelectionOverlay = ICONOVERLAY_NONESELECTED;
	
			// The panel is rebuilt on every call because it is reused for each cell.
			removeAll();
			add(mCheckBox, BorderLayout.WEST);
			add(renderer, BorderLayout.CENTER);
			
			return this;
		}
		
	}
	
	// -------------------------------- STATIC UTIL --------------------------------

	public static IterableIterator<Node> getChildren(JTree tree, Node node)
	{
		// Single-pass view of the model's children; the count is taken once at creation, and
		// iterator() returns this same object.
		return new IterableIterator<Node>()
			{
				int next = 0;
				int count = tree.getModel().getChildCount(node);
				
				@Override
				public boolean hasNext()
				{
					return next < count;
				}

				@Override
				public Node next()
				{
					if (!hasNext())
						throw new NoSuchElementException();
					return (Node)tree.getModel().getChild(node, next++);
				}

				@Override
				public void remove()
				{
					throw new UnsupportedOperationException();
				}
	
				@Override
				public Iterator<Node> iterator()
				{
					return this;
				}
						
			};
	}
	
	/**
	 * Yields the direct children first, then each child's descendants in turn, and never the node
	 * itself; e.g. a root with children A and B, where A has A1, gives A, B, A1.
	 */
	public static IterableIterator<Node> getDescendants(JTree tree, Node node)
	{
		Iterator<Node> childItr = getChildren(tree, node);
		// A second child iterator drives the recursion because the first one is used up by the
		// output.
		Iterator<Node> descendantItr = new NestedIterator<Node, Node>(getChildren(tree, node))
			{
				@Override
				public Iterator<Node> getLowerIterator(Node upper)
				{
					return getDescendants(tree, upper);
				}
			};
		return new AggregateIterator<Node>(childItr, descendantItr);
	}
	
	/**
	 * Returns (selectable descendants, checked ones), counting only nodes below this node. It
	 * still recurses through unselectable nodes; e.g. a node whose only child is a BondFingersNode
	 * holding two DevNodes, one checked, gives (2, 1).
	 */
	public static APair<Integer, Integer> getDescendantsAndSelectedCount(JTree tree, Node node)
	{
		TreeModel model = tree.getModel();
		
		int descendants = 0;
		int selected = 0;
		for (int i=0; i<model.getChildCount(node); i++)
		{
			Node child = (Node)model.getChild(node, i);
			if (child.getSelectable())
			{
				descendants++;
				if (child.getSelected())
					selected++;
			}
			
			APair<Integer, Integer> ds = getDescendantsAndSelectedCount(tree, child);
			descendants += ds.first;
			selected += ds.second;
		}
		
		return new APair<Integer, Integer>(descendants, selected);
	}
	
	/**
	 * With includeNode false the starting node keeps its flag, while every node below it is set.
	 */
	public static void setDescendantsSelected(JTree tree, Node node, boolean selected, boolean includeNode)
	{
		if (includeNode)
			node.setSelected(selected);
		
		TreeModel model = tree.getModel();
		
		for (int i=0; i<model.getChildCount(node); i++)
		{
			Node child = (Node)model.getChild(node, i);
			setDescendantsSelected(tree, child, selected, true);
		}
		tree.repaint();
	}
	
	/**
	 * Only direct children are set; deeper levels keep their flags.
	 */
	public static void setChildrenSelected(JTree tree, Node node, boolean selected)
	{
		TreeModel model = tree.getModel();
		
		for (int i=0; i<model.getChildCount(node); i++)
		{
			Node child = (Node)model.getChild(node, i);
			child.setSelected(selected);
		}
		tree.repaint();
	}
	
	public static Icon getIcon(String name)
	{
		return UIUtil.getIcon(HierarchyChooser.class, name);
	}
	
}
