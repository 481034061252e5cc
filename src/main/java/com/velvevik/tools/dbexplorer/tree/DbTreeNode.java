package com.velvevik.tools.dbexplorer.tree;

import com.velvevik.acl.AAlphaNumComp;
import com.velvevik.acl.app.AApp;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.ui.AFloatWindow;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.DbObjectDetailsUI;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Base class for nodes and DbObjNodes.<br>
 * <br>
 * DbTreeNodes have two primary abilities<br>
 * - know how to render themselves in a tree<br>
 * - using the model, glue themselves to database objects and follow changes that are made (if we supported undo for
 * example, this would be the hook)<br>
 */
public abstract class DbTreeNode implements TreeNode, ContextMenuSupport, Comparable<Object> {
	protected DbTreeNode mParent = null;
	protected DbTreeModel mModel;

	/**
	 * A child takes its parent's model. With a null parent the model stays unset until setModel()
	 * or setParent() is called, and getModel() asserts on it.
	 */
	public DbTreeNode(DbTreeNode parent) {
		mParent = parent;
		if (parent != null) {
			mModel = parent.getModel();
		}
	}

	/**
	 * For a root node, which has no parent to take the model from.
	 */
	public DbTreeNode(DbTreeModel model) {
		mModel = model;
	}

	/**
	 * Walks parent links up to the root, inserting each node at the front so the path runs root
	 * first. For example, root > group > this gives [root, group, this].
	 */
	public TreePath getTreePath() {
		LinkedList<DbTreeNode> path = new LinkedList<DbTreeNode>();
		DbTreeNode cur = this;
		while (cur != null) {
			path.add(0, cur);
			cur = cur.getParent();
		}
		// compute tree path
		DbTreeNode[] nodes = path.toArray(new DbTreeNode[0]);
		return new TreePath(nodes);
	}

	/** Set parent, taking over the parent's model. */
	public void setParent(DbTreeNode parent) {
		mParent = parent;

		// The parent must not be null, since it is dereferenced here to copy its model.
		mModel = parent.getModel();
	}
 
	/**
	 * Returns model.
	 */
	public DbTreeModel getModel() {
		// The assertion only runs with assertions enabled; otherwise a null model is returned to
		// the caller.
		assert (mModel != null);
		return mModel;
	}

	/** Set the tree model. */
	public void setModel(DbTreeModel model) {
		mModel = model;
	}

	@Override
	public DbTreeNode getParent() {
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
	 * Render ourself by calling the standard rendering methods on the renderer. Fill in at least the label text and tooltip
	 * text. This node is guaranteed to be the root object being rendered, use renderer.renderChild() to render children.
	 * When finished rendering, icons, etc. may or may not be filled in so modify what you neeed.<br>
	 * <br>
	 * You should usually not change the icon.
	 */
	public abstract void render(DbExplorerPanel.DbTreeCellRenderer renderer);

	/**
	 * Returns true if this node is equivalent to the passed in node. This usually means they represent the
	 * same object (eg. the parent node should be equivalent and usually means it is the same object).
	 */
	abstract public boolean equiv(DbTreeNode other);

	/**
	 * Returns null by default. populateMenuItems() offers "Details..." only for DbObjNodes or when
	 * this returns non-null.
	 */
	public JComponent getDetailsView() {
		return null;
	}

	/** Release all resources this node is holding onto, prepare for node to be finalized. */
	public void dispose() {

	}

	protected class MenuItemShowDetails extends AbstractAction {
		public MenuItemShowDetails() {
			super("Details...");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// DbObjNodes open the object details dialog; every other node shows its details view
			// in a floating HTML window.
			if (DbTreeNode.this instanceof DbExplorerPanel.DbObjNode) {
				DbExplorerPanel.DbObjNode<?> node = (DbExplorerPanel.DbObjNode<?>) DbTreeNode.this;
				DbObject dbo = ((DbExplorerPanel.DbObjNode<?>) DbTreeNode.this).getDbObj();

				DbObjectDetailsUI.show(OrbitIO.getMainWindow(), dbo, node.getDevicePath(), OrbitIO.getCurView());
			} else {
				JComponent c = DbTreeNode.this.getDetailsView();
				// Any other kind of view opens no window, even though the menu item was offered.
				if (!(c instanceof DbExplorerPanel.HTMLViewer)) {
					return;
				}

				final DbExplorerPanel.HTMLViewer hv = (DbExplorerPanel.HTMLViewer) c;
				String html = hv.getText();

				// show window with nice HTML rendering
				final AFloatWindow fw = AFloatWindow.createInstance(AApp.getApp().getMainWin());
				fw.setRecallBounds(false);

				String title = "Details";
				fw.setTitle(title);
				fw.setHtmlContents(html);

				// Create a LinkHandler for the floating details window.
				// This will handle all Method URL clicks invoked from this window.
				final DbExplorerPanel.DALinkHandler lh = new DbExplorerPanel.DALinkHandler(fw, DbTreeNode.this);
				fw.addLinkHandler(lh);
				fw.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						fw.removeLinkHandler(lh); // Release any references to the Details panel which spawned this window. 
					}
				});

				// shrink window if larger than 1/3 width or 4/5 height of the screen to ensure it's on screen
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				// For example, a 1920x1080 screen gives a limit of 640x864, so an 800x600 window
				// shrinks to 640x600.
				Dimension max = new Dimension(screen.width / 3, screen.height * 4 / 5);
				Dimension cur = fw.getSize();
				if (cur.width > max.width || cur.height > max.height) {
					fw.setSize(Math.min(cur.width, max.width), Math.min(cur.height, max.height));
				}

				UIUtil.verifyWindowOnScreen(fw);
				fw.setVisible(true);
			}
		}
	}

	@Override
	public void populateMenuItems(List<JMenuItem> items) {
		if (this instanceof com.velvevik.tools.dbexplorer.DbExplorerPanel.DbObjNode || getDetailsView() != null) {
			JMenuItem mi = new JMenuItem(new MenuItemShowDetails());
			items.add(mi);
		}
	}

	@Override
	public int compareTo(Object o) {
		// Classes are unrelated when neither object is an instance of the other's class. The
		// argument must not be null.
		if (!o.getClass().isInstance(this) && !getClass().isInstance(o)) {
			// Both objects are unrelated, sort by order defined in the node class order table, so that in the tree,
			// component nodes are sorted before signal nodes, etc.
			Integer myOrder = (Integer) DbExplorerPanel.getNodeClassOrderTable().get(getClass());
			Integer otherOrder = (Integer) DbExplorerPanel.getNodeClassOrderTable().get(o.getClass());

			if (myOrder != null && otherOrder != null) {
				// A lower rank sorts first. For example, ranks 1 and 3 give -2.
				return myOrder - otherOrder;
			} else {
				// Falls back to plain string order when either class is missing from the order
				// table.
				String str = toString();
				if (str == null) {
					// A node with null text sorts before the other object here.
					return -1;
				} else {
					return str.compareTo(o.toString());
				}
			}
		} else {
			// One of the objects is an instance of the other, sort using natural alphanumeric sort order of the text
			// of each node as a tie-breaker.

			String otherText = o instanceof DbTreeNode ? ((DbTreeNode) o).getText() : o.toString();

			AAlphaNumComp ac = AAlphaNumComp.get();
			return ac.compare(getText(), otherText);
		}
	}

	@Override
	public String toString() {
		// getText() is also what the string fallback in compareTo() and the '%s' in
		// JitDbTreeNode's warnings use.
		return getText();
	}

	abstract public String getText();

	public String getTooltipText() {
		return null;
	}
}
