package com.velvevik.flowman.ui;

import com.velvevik.acl.ALog;
import com.velvevik.acl.app.Settings;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.flowman.Flow;
import com.velvevik.flowman.FlowStep;
import com.velvevik.flowman.step.Group;
import com.velvevik.flowman.step.SeparatorGroup;
import com.velvevik.flowman.ui.editor.FlowStepEditorDlg;
import com.velvevik.orbit.OrbitIO;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Displays a {@link JTree tree} of the steps included in a specified
 * {@link Flow flow}. Also handles all CRUD operations on tree, and drag and
 * drop.
 */
public class FlowTree extends ATree {
	/** The setting name used to control whether nodes are auto-collapsed */
	static final public String Setting_AutoCollapseInactiveNode = "AutoCollapseInactiveNode";

	/** The relative position in the tree a new node is desired. */
	public enum NodePosition {
		/** Before a given node, if the node is a step. */
		Before,

		/** After a given node, if the node is a step. */
		After,

		/** As a child to a given node, if the node is a step group or nothing. */
		Child
	};

	/** Default value of the auto-collapse setting. */
	protected static boolean Setting_AutoCollapseInactiveNode_Default = false;

	/** If true editing operations are allowed. */
	protected boolean mEditMode = false;

	/**
	 * The {@link Flow flow} whose steps are displayed in the {@link FlowTree
	 * tree}.
	 */
	protected Flow mFlow;

	/** Used for detecting drag operations. */
	protected Point mMouseDownAt = null;

	/**
	 * Creates a new instance.
	 *
	 * @param flow The flow to represent in the tree.
	 */
	public FlowTree(Flow flow) {
		mFlow = flow;

		setRootVisible(false);
		setShowsRootHandles(false);
		setCellRenderer(new FlowNodeTreeCellRenderer());
		setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

		FlowTreeMouseAdapter mouseAdapter = new FlowTreeMouseAdapter();
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
		addMouseWheelListener(mouseAdapter);

		// Transfer and paste act on the single selection path, so multiple selection is not
		// allowed.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		// Register the tree with the tooltip manager.
		ToolTipManager.sharedInstance().registerComponent(this);

		ATreeModel model = new ATreeModel();
		FlowTreeNode rootNode = new FlowTreeNode(mFlow, model);
		model.setRoot(rootNode);
		setModel(model);
		setRootVisible(false);
		// The hidden root has to be expanded for the top-level steps to appear.
		UIUtil.expandTreeLevels(this, 1);

		// Select the node at the current entry path, if possible.
		String entryPath = flow.getEntryPath();
		if (entryPath != null && entryPath.length() > 0) {
			// There is also an entry path.
			TreePath path = rootNode.findStep(entryPath);
			if (path != null) {
				// The entry point step exists and has been found.
				setSelectionPath(path);
			}
		}


		// Drag and drop support.
		setTransferHandler(new FTTransferHandler());
		// INSERT drops land between rows, matching the insert-at-index handling in importData.
		setDropMode(DropMode.INSERT);
		setDragEnabled(true);
	}

	/**
	 * Returns the {@link Flow flow} whose steps are displayed in the
	 * {@link FlowTree tree}.
	 *
	 * @return The represented flow.
	 */
	public Flow getFlow() {
		return mFlow;
	}

	/**
	 * Sets the edit mode for the node. If true editing operations are permitted.
	 *
	 * @param f  True to allow editing, false to not.
	 */
	public void setEditMode(boolean f) {
		mEditMode = f;
	}

	/**
	 * Returns true if the edit mode is on. If so editing operations are
	 * permitted.
	 *
	 * @return True to allow editing, false to not.
	 */
	public boolean getEditMode() {
		return mEditMode;
	}

	/**
	 * Returns the {@link TreePath selection path} at a given {@link Point
	 * location} within the {@link FlowTree tree}.
	 *
	 * @param p           The {@link Point location}.
	 * @param wholeRow  If true, any point within the vertical bounds of the
	 *                    closest row matches that row. If false, null will be
	 *                    returned if this point is not within a node.
	 *
	 * @return The {@link TreePath selection path}. Null if there is no
	 *    node or row at the given point.
	 */
	public TreePath getPath(Point p, boolean wholeRow) {
		if (wholeRow) {
			TreePath path = getClosestPathForLocation(p.x, p.y);
			if (path == null) {
				return null;
			}
			Rectangle pathBounds = getPathBounds(path);
			if (pathBounds != null && pathBounds.getHeight() != 0.0) {
				// The closest path can be far from the point, such as below the last row, so the
				// point must lie within that row's vertical bounds.
				if (p.y >= pathBounds.y && p.y <= (pathBounds.y + pathBounds.height)) {
					return path;
				} else {
					// The point is outside the closest row.
					return null;
				}
			} else {
				// No bounds or a zero height means the row has no visible area to hit.
				return null;
			}
		} else {
			return getPathForLocation(p.x, p.y);
		}
	}

	/**
	 * Removes the flow step at a specified node {@link TreePath path}.
	 *
	 * @param path The node path of the step to be removed.
	 *
	 * @return whether the operation was successful.
	 */
	public boolean removeNode(TreePath path) {
		// A path of one element is the root, which cannot be removed.
		if (path.getPathCount() <= 1) {
			return false;
		}

		TreePath parentPath = path.getParentPath();
		FlowTreeNode parent = (FlowTreeNode)parentPath.getLastPathComponent();
		FlowTreeNode child = (FlowTreeNode)path.getLastPathComponent();

		// The tree node goes first and its index is reused below for the group's own list, so the
		// tree children and the group's child steps must stay in the same order.
		int idx = parent.removeChild(child);
		if (idx < 0) {
			return false;
		}

		// Inform flowman model.
		mFlow.setDirty(true);

		// Inform JTree model.
		getModel().treeNodesRemoved(this, parentPath.getPath(), new int[] { idx }, new Object[] { child });

		// Keep the group's child steps in sync.
		FlowStep parentStep = parent.getStep();
		// Only a Group parent keeps its own list of child steps; a removal from the root changes
		// the tree node list alone.
		if (parentStep instanceof Group) {
			Group group = (Group)parentStep;
			group.removeChildStep(idx);
		}

		return true;
	}

	/**
	 * Adds a given node to the parent node identified by a given
	 * {@link TreePath tree path}, at the position specified by an index.
	 *
	 * @param pathParent  The {@link TreePath tree path} for the new node's prospective parent.
	 * @param idx         The index to insert the node.
	 * @param child      The new node to add.
	 *
	 * @return Whether the node was successfully added.
	 */
	public boolean addNode(TreePath pathParent, int idx, FlowTreeNode child) {
		if (pathParent.getPathCount() < 1) {
			return false;
		}

		// Make the final model changes.
		FlowTreeNode parent = (FlowTreeNode)pathParent.getLastPathComponent();
		// The index returned by addChild, not the requested one, is reported in the insert event.
		int addedIdx = parent.addChild(child, idx);
		if (addedIdx < 0) {
			return false;
		}

		// Inform flowman model.
		mFlow.setDirty(true);

		// Inform display model.
		getModel().treeNodesInserted(this, pathParent.getPath(), new int[] { addedIdx }, new Object[] { child });

		return true;
	}

	/**
	 * Requests that the display of a specified node and its ancestors in the
	 * tree be updated.
	 *
	 * @param path The {@link TreePath node tree path} to update
	 */
	public void updateNodeDisplay(TreePath path) {
		if (path == null || path.getPathCount() < 1) {
			return;
		}

		getModel().nodeChanged((TreeNode)path.getLastPathComponent());
		// A row of -1 means the node is not shown, for example under a collapsed ancestor, so
		// there are no bounds to repaint.
		int row = getRowForPath(path);
		if (row >= 0) {
			Rectangle r = getPathBounds(path);
			repaint(r);
		}

		TreePath parent = path.getParentPath();
		if (parent != null) {
			// Recursion reaches the root, so a node at depth 4 causes 4 nodeChanged calls and
			// repaints.
			updateNodeDisplay(parent);
		}
	}

	/**
	 * Displays the context menu for a flow tree requested by a right click in
	 * the tree.
	 *
	 * @param e The right click mouse interaction that requested the context menu.
	 */
	public void showContextMenu(MouseEvent e) {
		JPopupMenu menu = new JPopupMenu();
		TreePath path = getPath(e.getPoint(), true);

		// Select the row under the mouse, if not already selected.
		TreePath pathSel = getPath(e.getPoint(), true);
		if (pathSel != null && !isPathSelected(pathSel)) {
			setSelectionPath(pathSel);
		}

		if (mEditMode) {
			if (path != null) {
				// A node is selected.

				FlowTreeNode targetNode  = (FlowTreeNode)path.getLastPathComponent();

				menu.add(new ShowFlowStepSelector());
				menu.add(new AddSeparatorAction(path));
				menu.addSeparator();
				menu.add(new EditNode(path));
				menu.add(new DeleteNode(path)); // Delete Node
				menu.addSeparator();
				menu.add(new CutNode(path));
				menu.add(new CopyNode(path));

				if (FMClipboardUtil.getStepFromClipboard() != null) {
					menu.add(new PasteNode(path, NodePosition.Before));
					menu.add(new PasteNode(path, NodePosition.After));

					if (targetNode.getStep() instanceof Group) {
						menu.add(new PasteNode(path, NodePosition.Child));
					}
				}
			} else {
				// This is editable panel with no selection state.
				menu.add(new ShowFlowStepSelector());
				if (FMClipboardUtil.getStepFromClipboard() != null) {
					menu.addSeparator();

					menu.add(new PasteNode(null, null));
				}
			}
		} else {
			// Outside edit mode the menu always has this one item, even when no row is under the
			// mouse.
			menu.add(new EditNode(path));
		}

		// Apply GUI setup.
		OrbitIO.getGuiWorkspace().beautify(menu);
		if (menu.getComponentCount() > 0) {
			menu.show(FlowTree.this, e.getX(), e.getY());
		}
	}

	/**
	 * Handles paste of flow step.
	 *
	 * @param parentPath  The tree path leading to the flow node to paste into.
	 * @param index        The index within parent at which the pasted node will be
	 *                      located.
	 * @param srcStep    The flow step to paste.
	 * @param testOnly     Generates no change if true: used for determining if
	 *                      paste is legal.
	 * @return True if the paste was legal.
	 */
	public boolean insertCopyOfStep(TreePath parentPath, int index, FlowStep srcStep, boolean testOnly) {
		// Steps are compared by identity along every node of the parent path, so a group can never
		// be dropped or pasted into itself or any of its descendants.
		if (pathContainsStep(parentPath, srcStep)) {
			// Disallow inserting a step into its own subtree.
			return false;
		}

		// The test pass stops after the subtree check, so canImport accepts any target outside the
		// source's own branch.
		if (testOnly) {
			return true;
		}

		FlowTreeNode parentNode    = (FlowTreeNode)parentPath.getLastPathComponent();
		// A copy is always inserted, never srcStep itself; for a drag move, exportDone then
		// removes the original node.
		FlowStep     step          = srcStep.copy(mFlow);
		FlowTreeNode newNode       = new FlowTreeNode(step, parentNode);

		if (!addNode(parentPath, index, newNode)) {
			return false;
		}

		// Add the newly pasted step into the group.
		if (parentNode.getStep() instanceof Group) {
			Group parentGroupStep = (Group)parentNode.getStep();
			if (parentGroupStep != null) {
				parentGroupStep.addChildStep(index, step);
			}
		}

		return true;
	}

	/** The node that was last under the mouse cursor. */
	protected FlowTreeNode mLastCursorNode = null;

	/**
	 * Sets the cursor shape, based on what flow node it being hovered over.
	 *
	 * @param e  The mouse event that caused the cursor update request.
	 */
	protected void updateCursor(MouseEvent e) {
		if (e == null) {
			setCursor(null);
		} else {
			TreePath path = getPath(e.getPoint(), false);
			FlowTreeNode ftn = getNode(path);
			// The cursor is set only when the hovered node changes, not on every mouse move.
			if (ftn != mLastCursorNode) {
				// The node under the mouse cursor has changed.
				Cursor cursor = (ftn == null) ? null : ftn.getCursor();
				setCursor(cursor);
				mLastCursorNode = ftn;
			}
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();

		// Be notified when cp commands are invoked.
		Cp.getCp().addListener(mCpListener);
	}

	@Override
	public void removeNotify() {
		// Stop being notified when cp commands are invoked.
		Cp.getCp().removeListener(mCpListener);

		super.removeNotify();
	}

	/**
	 * Always repaints the full width of the tree for the requested rows.
	 * @param x     The x-coordinate (ignored).
	 * @param y	    The y-coordinate.
	 * @param width     The width (ignored).
	 * @param height    The height.
	 */
	@Override
	public void paintImmediately(int x, int y, int width, int height) {
		// The width is always the full tree width, so a request for (40, 20, 30, 18) repaints the
		// whole row band from y 20 to 38.
		int newX = getX();
		int newWidth = getWidth();
		super.paintImmediately(newX, y, newWidth, height);
	}

	/** Repaints the tree whenever a cp command ends. */
	protected Cp.Listener mCpListener = new Cp.Listener() {
		@Override
		public void cmdStart(String cmd, boolean record) {
			// Nothing.
		}

		@Override
		public void cmdEnd(String cmd, boolean record) {
			repaint();
		}
	};

	/** Handles mouse operations on the {@link FlowTree tree}. */
	public class FlowTreeMouseAdapter extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			mMouseDownAt = e.getPoint();

			// The popup trigger is checked on press, release and click because platforms differ in
			// which of these events reports it.
			if (e.isPopupTrigger()) {
				showContextMenu(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Reset mouse down position whenever mouse is released.
			mMouseDownAt = null;

			if (e.isPopupTrigger()) {
				showContextMenu(e);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showContextMenu(e);
			} else if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
				// Handle single click on a node to invoke it.

				// First ensure this row is selected.
				TreePath pathSel = getPath(e.getPoint(), true);
				TreePath path = getPath(e.getPoint(), false);
				FlowTreeNode ftn = getNode(path);

				if (pathSel != null && !isPathSelected(pathSel)) {
					setSelectionPath(pathSel);
				}

				if (ftn != null) {
					// Attempt to invoke this step.
					FlowStep step = ftn.getStep();
					if (step.isEnabled()) {
						mFlow.invoke(step);
						// The step may have requested the update of its display.
						EventQueue.invokeLater(FlowTree.this::repaint);
					}
				}
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			updateCursor(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			updateCursor(e);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			updateCursor(null);
		}
	}

	/**
	 * Checks user preference for auto-collapsing FlowTree nodes that are not
	 * associated with the active (i.e. selected) node. By default, inactive nodes
	 * are not collapsed.
	 * @return  True if inactive, or non-ancestral, nodes should be collapsed.
	 */
	public boolean autoCollapseNodes() {
		Boolean ret = (Boolean)Settings.get(FlowTree.class.getName(), Setting_AutoCollapseInactiveNode,
				Setting_AutoCollapseInactiveNode_Default);
		// A missing setting counts as false.
		return ret == null ? false : ret;
	}

	/**
	 * Handles drag and drop and cut/paste of flow steps in the tree.
	 */
	public class FTTransferHandler extends TransferHandler {
		@Override public int getSourceActions(JComponent c) {
			return mEditMode ?
				TransferHandler.COPY_OR_MOVE :
				TransferHandler.NONE;
		}

		@Override public Transferable createTransferable(JComponent c) {
			if (!FlowTree.this.mEditMode) {
				return null;
			}

			////////////////////
			// Collect data. ///
			////////////////////
			if (mMouseDownAt != null) {
				// If mouse down location is a fixed path, select that.
				TreePath path = getPath(mMouseDownAt, false);
				if (path != null && !isPathSelected(path)) {
					setSelectionPath(path);
				}
			}

			// Obtain the currently selected node.
			TreePath path = FlowTree.this.getSelectionPath();
			if (path == null) {
				return null;
			}

			FlowTreeNode selNode = (FlowTreeNode)path.getLastPathComponent();
			FlowStep     step    = selNode.getStep();

			if (step == null) {
				return null;
			}

			return new FlowStepTransferable(step);
		}

		/**
		 * Runs after a drop inserted the copy. The selection still holds the dragged node because
		 * paths refer to node objects, so removeChild finds the original even if the copy landed
		 * earlier in the same parent.
		 */
		@Override public void exportDone(JComponent c, Transferable t, int action) {
			if (action != TransferHandler.MOVE) {
				// Not moving, nothing to do.
				return;
			}

			// The selected path should still be the one that was dragged.
			TreePath path = FlowTree.this.getSelectionPath();
			if (path == null) {
				return;
			}

			removeNode(path);
		}

		protected boolean importData(TransferSupport support, boolean testOnly) {
			if (!mEditMode) {
				return false;
			}

			////////////////////
			// Collect data. ///
			////////////////////
			if (!support.getTransferable().isDataFlavorSupported(FlowStepTransferable.FLAVOR)) {
				return false;
			}

			FlowStep srcStep = null;
			try {
				srcStep = (FlowStep)support.getTransferable().getTransferData(FlowStepTransferable.FLAVOR);
			} catch (Exception e) {
				ALog.logError(e, "Unexpected problem during transfer.");
				return false;
			}

			// canImport runs this with testOnly true on every drag movement, so the transfer data
			// is read on each check.
			if (support.isDrop()) {
				JTree.DropLocation dropLoc = (JTree.DropLocation)support.getDropLocation();
				// This is a DnD operation. Target is drop location.
				TreePath pathParent = dropLoc.getPath();
				if (pathParent == null) {
					// Should not happen.
					assert(false);
					return false;
				}

				FlowTreeNode ftnParent = (FlowTreeNode)pathParent.getLastPathComponent();

				// Resolve target index within parent.
				int index = dropLoc.getChildIndex();
				// A child index of -1 gives no position, so the step is appended: with 3 children
				// it becomes index 3.
				if (index == -1) {
					// Unspecified target. Insert at end of parent children.
					index = ftnParent.getChildCount();
				}

				return insertCopyOfStep(pathParent, index, srcStep, testOnly);
			} else {
				// This is likely a paste operation. Target is the current selected node.
				TreePath selPath = FlowTree.this.getSelectionPath();
				// A count below 2 means nothing or only the root is selected, so the step goes at
				// the end of the top level.
				if (selPath == null || selPath.getPathCount() < 2) {
					// No selected path, or root node selected.
					// Default to end of the current flow.
					FlowTreeNode rootNode = (FlowTreeNode)FlowTree.this.getModel().getRoot();
					TreePath rootPath = new TreePath(rootNode);
					return insertCopyOfStep(rootPath, rootNode.getChildCount(), srcStep, testOnly);
				} else if (FlowTree.this.isExpanded(selPath)) {
					// An expanded node. Insert as a child.
					return insertCopyOfStep(selPath, 0, srcStep, testOnly);
				} else {
					// Insert as sibling, below the currently selected node.
					TreePath parentPath = selPath.getParentPath();
					FlowTreeNode ftnParent = (FlowTreeNode)parentPath.getLastPathComponent();
					FlowTreeNode ftnSelected = (FlowTreeNode)selPath.getLastPathComponent();
					// A selected node at index 2 puts the pasted step at index 3, directly below
					// it.
					int index = ftnParent.getIndex(ftnSelected) + 1;
					return insertCopyOfStep(parentPath, index, srcStep, testOnly);
				}
			}
		}

		@Override public boolean canImport(TransferSupport support) {
			return importData(support, true);
		}

		@Override public boolean importData(TransferSupport support) {
			return importData(support, false);
		}
	}

	/**
	 * Defines a {@link javax.swing.Action action} that can be performed
	 * on a {@link FlowTreeNode node} in the
	 * {@link FlowTree tree}.
	 */
	protected abstract class NodeAction extends AbstractAction {
		/** The {@link TreePath path} to the target node. */
		protected TreePath mPath;

		/** The relative position in the tree a new node is desired: */
		protected NodePosition mPosition = null;

		public NodeAction(TreePath path) {
			mPath = path;
		}

		public NodeAction(TreePath path, NodePosition pos) {
			mPath = path;
			mPosition = pos;
		}

		/**
		 * Returns the {@link TreePath path} for the {@link FlowTreeNode
		 * node} being acted upon by this action.
		 *
		 * @return  The path to the target node.
		 */
		public TreePath getPath() {
			return mPath;
		}

		/**
		 * Sets this action's name.
		 *
		 * @param name  The action name.
		 */
		public void setName(String name) {
			// "Name" is the key of the standard Action.NAME property, which menus use as the item
			// label.
			putValue("Name", name);
		}

		/**
		 * Returns the {@link FlowTreeNode node} for the
		 * {@link FlowTree.NodeAction#getPath path}.
		 *
		 * @return  The node on which this action acts.
		 */
		public FlowTreeNode getNode() {
			return mPath == null ? null : (FlowTreeNode)mPath.getLastPathComponent();
		}

		/**
		 * Returns the {@link FlowStep flow step} corresponding the
		 * {@link FlowTreeNode node} associated with this action.
		 *
		 * @return  The flow step corresponding to the node of this action.
		 */
		public FlowStep getStep() {
			FlowTreeNode ftn = getNode();
			return ftn == null ? null : ftn.getStep();
		}

		/**
		 * Repaints the ATreeNode represented by this {@link FlowTreeNode node}.
		 */
		public void repaintNode() {
			if (mPath == null) {
				// No node to repaint.
				return;
			}

			// Refresh the node UI.
			FlowTree.this.updateNodeDisplay(mPath);
		}
	}

	/**
	 * Defines a {@link NodeAction} for editing a
	 * {@link FlowTreeNode node} in the {@link FlowTree tree}.
	 *
	 */
	public class EditNode extends NodeAction {
		public EditNode(TreePath path) {
			super(path);
			setName("Edit...");
		}

		@Override public void actionPerformed(ActionEvent e) {
			FlowStep step = super.getStep();
			if (step == null) {
				assert(false) : "No node to edit.";
				return;
			}

			FlowStepEditorDlg ui = new FlowStepEditorDlg(UIUtil.getParentWindow(FlowTree.this), step);
			// The dialog blocks until closed, so getSaved below reflects the user's choice.
			ui.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			ui.setVisible(true);

			if (ui.getSaved()) {
				repaintNode();
			}
		}
	}

	/**
	 * Defines a {@link NodeAction} for deleting a
	 * {@link FlowTreeNode node} from the
	 * {@link FlowTree tree}.
	 */
	public class DeleteNode extends NodeAction {
		public DeleteNode(TreePath path) {
			super(path);
			setName("Delete");
		}

		@Override public void actionPerformed(ActionEvent e) {
			removeNode(mPath);
		}
	}

	/**
	 * Defines a {@link NodeAction} for cutting a
	 * {@link FlowTreeNode node} from the
	 * {@link FlowTree tree}.
	 */
	public class CutNode extends NodeAction {
		public CutNode(TreePath path) {
			super(path);
			setName("Cut");
		}

		@Override public void actionPerformed(ActionEvent e) {
			// The step goes to the clipboard before its node is removed from the tree.
			FMClipboardUtil.putStepOnClipboard(FlowTree.getStep(mPath));
			removeNode(mPath);
		}
	}

	/**
	 * Defines a {@link NodeAction} for copying a
	 * {@link FlowTreeNode node} from the
	 * {@link FlowTree tree}.
	 */
	public class CopyNode extends NodeAction {
		public CopyNode(TreePath path) {
			super(path);
			setName("Copy");
		}

		@Override public void actionPerformed(ActionEvent e) {
			FMClipboardUtil.putStepOnClipboard(FlowTree.getStep(mPath));
		}
	}

	/**
	 * Defines a {@link javax.swing.Action action} for adding a
	 * {@link SeparatorGroup SeparatorGroup} node to
	 * the {@link FlowTree tree}.
	 */
	public class AddSeparatorAction extends NodeAction {
		public AddSeparatorAction(TreePath relTo) {
			super(relTo, NodePosition.After);
			setName("Add Separator");
		}

		@Override public void actionPerformed(ActionEvent e) {
			TreePath parentPath = null;

			if (mPath == null) {
				// No reference node: add under the root.
				parentPath = new TreePath(FlowTree.this.getModel().getRoot());
			} else {
				parentPath = mPath.getParentPath();
			}

			FlowTreeNode parentNode = (FlowTreeNode)parentPath.getLastPathComponent();

			// The starting index is always replaced: with no reference node the separator goes
			// first under the root, otherwise next to the reference.
			int index = parentNode.getChildCount();
			if (mPath == null) {
				index = 0;
			} else {
				// indexOf gives -1 for a node not among the children, which makes an After insert
				// land at index 0.
				int refIdx = parentNode.mFTNChildren.indexOf(mPath.getLastPathComponent());
				if (mPosition == NodePosition.After) {
					index = refIdx + 1;
				} else {
					index = refIdx;
				}
			}

			// Add the separator step.
			FlowStep separatorStep = new SeparatorGroup();

			// Perform the add.
			// This will inform both lower level model and the tree's model.
			FlowTree.this.insertCopyOfStep(parentPath, index, separatorStep, false);
		}
	}



	/**
	 * Defines a {@link NodeAction} for pasting the
	 * {@link FlowStep step} which is on the clipboard
	 * into the {@link FlowTree tree}, before, after or as a child of the
	 * reference node, or at the end of the tree if there is none.
	 */
	public class PasteNode extends NodeAction {
		public PasteNode(TreePath relTo, NodePosition pos) {
			super(relTo, pos);

			// Gives the labels "Paste Node", "Paste Child Node", "Paste Node Before" and "Paste
			// Node After".
			String posStr = "Node";

			if (pos != null) {
				if (pos == NodePosition.Child) {
					posStr = "Child Node";
				} else {
					posStr = "Node " + pos.toString();
				}
			}

			String name = String.format("Paste %s", posStr);

			setName(name);
		}

		@Override public void actionPerformed(ActionEvent e) {
			FlowStep pasteStep = FMClipboardUtil.getStepFromClipboard();
			if (pasteStep == null) {
				// Should not be allowed.
				assert(false);
				return;
			}

			TreePath parentPath = null;

			if (mPath == null) {
				// No reference node: paste under the root.
				parentPath = new TreePath(FlowTree.this.getModel().getRoot());
			} else if (mPosition == NodePosition.Child) {
				// The step is to be inserted as a child of the reference node.
				parentPath = mPath;
			} else {
				parentPath = mPath.getParentPath();
			}

			FlowTreeNode parentNode = (FlowTreeNode)parentPath.getLastPathComponent();

			// Appending at the end stays in force for Child and for a null position, including a
			// paste with no reference node.
			int index = parentNode.getChildCount();
			if (mPosition == NodePosition.After || mPosition == NodePosition.Before) {
				if (mPath == null) {
					index = 0;
				} else {
					// A reference node at index 2 gives 2 for Before and 3 for After.
					int refIdx = parentNode.mFTNChildren.indexOf(mPath.getLastPathComponent());
					if (mPosition == NodePosition.After) {
						index = refIdx + 1;
					} else {
						index = refIdx;
					}
				}
			}

			// Perform the paste.
			FlowTree.this.insertCopyOfStep(parentPath, index, pasteStep, false);
		}
	}

	FlowStepSelector mFlowStepSelector = null;
	public class ShowFlowStepSelector extends AbstractAction {
		public ShowFlowStepSelector() {
			super("Add Flow Step...");
		}

		@Override public void actionPerformed(ActionEvent e) {
			// Only one selector exists per tree; while it is open, the action just shows it again.
			if (mFlowStepSelector == null) {
				mFlowStepSelector = new FlowStepSelector(UIUtil.getParentWindow(FlowTree.this));
				mFlowStepSelector.addWindowListener(new WindowAdapter() {
					@Override public void windowClosed(WindowEvent e) {
						// windowClosed fires only once the window is disposed; clearing the field
						// then lets the next action create a fresh selector.
						mFlowStepSelector.removeWindowListener(this);
						mFlowStepSelector = null;
					}
				});
				UIUtil.center(mFlowStepSelector);
			}

			mFlowStepSelector.setVisible(true);

		}
	}


	/////////////////////////////////////////////////////////////////////////////////
	// Common Utilities:
	/////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns true if any node on the given path holds the given step.
	 */
	public static boolean pathContainsStep(TreePath path, FlowStep step) {
		Object [] pathObjs = path.getPath();

		for (Object obj : pathObjs) {
			if (obj instanceof FlowTreeNode) {
				FlowTreeNode n = (FlowTreeNode)obj;
				// Identity is compared, not equality, so equal but distinct steps do not match.
				if (n.getStep() == step) {
					return true;
				}
			}
		}

		return false;
	}

	public static FlowTreeNode getNode(TreePath path) {
		if (path == null) {
			return null;
		} else {
			Object node = path.getLastPathComponent();
			// Returns null for a null path or for a component that is not a FlowTreeNode.
			if (node instanceof FlowTreeNode) {
				return(FlowTreeNode)path.getLastPathComponent();
			} else {
				return null;
			}
		}
	}

	public static FlowStep getStep(TreePath path) {
		FlowTreeNode ftn = getNode(path);
		if (ftn == null) {
			return null;
		}

		return ftn.getStep();
	}
}
