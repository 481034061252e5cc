/*
 * Shows a design's device hierarchy tree cut down to what one traced net reaches. startNetTracing
 * builds a NetTracker, which collects the hierarchical nets connected to the start net, their
 * terms and the device paths they sit in together with all ancestor paths. While a tracker is set,
 * filterTreeNode hands every node to it instead of the base panel. updateCurDbTo rebuilds the tree
 * model from the design, and the context menu adds actions to stop tracing, move the trace into
 * its own dialog, and expand or collapse the tree.
 */
package com.velvevik.tools.dbexplorer;

import com.velvevik.acl.app.Settings;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Term;
import com.velvevik.acl.db.std.TermMap;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.tools.dbexplorer.tree.DbTreeModel;
import com.velvevik.tools.dbexplorer.tree.JitDbTreeNode;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.plaf.TreeUI;
import javax.swing.tree.TreeModel;

public class DbTraceExplorerPanel extends DbExplorerPanel {
	/**
	 * Null means the base panel's filtering applies; set by startNetTracing or handed over by
	 * ActionOpenWindow, and cleared by ActionStopTrace.
	 */
	protected Tracker mTracker = null;

	public DbTraceExplorerPanel (String name) {
		super(name, false);
		setRelationDisplay(RELATION_DISPLAY.HIDE);
		setCountCommentDisplay(false);
	}

	/**
	 * Overridden with an empty body so no search controls are added to the layout.
	 */
	protected void createSearchPanel(GridBagManager l) {
	}

	/**
	 * Overridden with an empty body so no select or jump controls are added to the layout.
	 */
	protected void createSelectJumpPanel(GridBagManager l) {
	}

	protected DbTraceExplorerPanel createTracePanel () {
		return null;
	}

	@Override
	protected boolean filterTreeNode (JitDbTreeNode node) {
		if (mTracker != null) {
			return mTracker.filterTreeNode(node);
		}

		return super.filterTreeNode(node);
	}

	interface Tracker {
		public String getName ();
		public boolean filterTreeNode (JitDbTreeNode node);
	}

	/**
	 * Computes all its sets once in the constructor; after that it is only read by the filter and
	 * query methods.
	 */
	protected static class NetTracker implements Tracker {
		private final HierInst<Net> stNetInst;
		/**
		 * Device paths that hold a connected net, plus every ancestor of those paths, so the
		 * hierarchy nodes leading down to them stay in the tree.
		 */
		private Set<DevicePath> paths = new HashSet<DevicePath>();
		private Set<HierInst<Net>> hierInsts = new HashSet<HierInst<Net>>();
		/**
		 * Each term of each connected net, paired with the path of that net, so the same term
		 * under another instance path does not match.
		 */
		private Set<HierInst<Term>> hierTerms = new HashSet<HierInst<Term>>();

		public NetTracker (HierInst<Net> netInst) {
			this.stNetInst = netInst;
			// net should be top level
			assert (netInst.getPath().getIsAbsolute());
			// prepare the paths
			prepare(stNetInst);
		}

		/**
		 * Ancestor paths are added after the trace because they are derived from the paths
		 * addTrace collected.
		 */
		private void prepare (HierInst<Net> stNetInst) {
			// add trace
			addTrace(stNetInst);

			// mark all parent paths for the sub-paths
			for (DevicePath path : new HashSet<DevicePath>(paths)) {
				// The loop runs over a snapshot because it adds to paths while iterating. For a
				// net at a/b/c, removeLast yields a/b, then a, then the empty path, and all three
				// are added. Each is copied because c keeps shrinking.
				DevicePath c = path.copy();

				while (!c.isEmpty()) {
					c.removeLast();
					paths.add(c.copy());
				}
			}
		}

		/**
		 * Fills hierInsts, paths and hierTerms from every net that TermMap reports as connected to
		 * the start net.
		 */
		private void addTrace (HierInst<Net> netInst) {
			// already there
			if (hierInsts.contains(netInst)) {
				return;
			}
			
			// connected hier nets
			for (HierInst<Net> hierNet : TermMap.getConnectedHierNets(netInst.getPath(), netInst.getDbObject())) {
				// add returns false for a net already recorded, so its path and terms are not
				// processed twice.
				if (!hierInsts.add(hierNet)) {
					continue;
				}

				paths.add(hierNet.getPath());

				// add all terms of the net
				for (Term term : hierNet.getDbObject().getTerms()) {
					hierTerms.add(new HierInst<Term>(hierNet.getPath(), term));
				}
			}
		}

		public boolean isConnectedNet (HierInst<Net> netInst) {
			return hierInsts.contains(netInst);
		}

		public boolean isConnectedTerm (HierInst<Term> termInst) {
			return hierTerms.contains(termInst);
		}

		@Override
		public boolean filterTreeNode (JitDbTreeNode node) {
			// Display, pin label and pins nodes are always rejected; each other known node type is
			// accepted only when its device path, net or term belongs to the trace.
			if (node instanceof DisplayNode || node instanceof PinLabelsNode || node instanceof PinsNode) {
				return false;
			} else if (node instanceof DeviceHierarchyNode) {
				@SuppressWarnings("unchecked")
				DeviceHierarchyNode dNode = (DeviceHierarchyNode) node;
				return paths.contains(dNode.getDevicePath());
			} else if (node instanceof NetNode) {
				@SuppressWarnings("unchecked")
				NetNode dNode = (NetNode) node;
				return hierInsts.contains(dNode.getHierInst());
			} else if (node instanceof PinTemplateNode) {
				@SuppressWarnings("unchecked")
				PinTemplateNode dNode = (PinTemplateNode) node;
				// A pin template passes when the net it connects to, placed at the node's device
				// path, is one of the traced nets.
				return isConnectedNet(HierInst.create(dNode.getDevicePath(), dNode.getPinT().getNet()));
			} else if (node instanceof TermNode) {
				@SuppressWarnings("unchecked")
				TermNode tNode = (TermNode) node;
				return isConnectedTerm(tNode.getHierInst());
			}

			// Node types not listed above are not filtered out.
			return true;
		}

		@Override
		public String getName () {
			return String.format("Tracker %s (%s)", stNetInst.getDbObject(), stNetInst.getPath());
		}
	}

	public void startNetTracing (HierInst<Net> hierInst) {
		mTracker = new NetTracker(hierInst);
	}

	@Override
	public void updateCurDbTo (Db db) {
		mDb = db;

		// clear model, to save time on setting UI
		TreeModel tm = mTree.getModel();
		if (tm instanceof DbTreeModel) {
			DbTreeModel dbtm = (DbTreeModel) tm;
			dbtm.dispose();
		}
		if (db != null) {
			mTree.setRootVisible(false);
		} else {
			mTree.setModel(null);
		}

		// design db
		if (db != null) {
			// hierarchy view
			TreeUI backupUI = mTree.getUI();
			// The UI is detached while the new model and root are installed and is restored below,
			// so the tree does not update its view in between.
			mTree.setUI(null);
			mTree.setRootVisible(true);
			if (Design.getDesign(db) != null) {
				DbTreeModel dbtm = new DbTreeModel();
				DeviceHierarchyRootNode hrn = new DeviceHierarchyRootNode(null);
				hrn.setModel(dbtm);
				// -1 is used when the user setting is absent.
				int defaultOpenLevels = (Integer) Settings.getSettings("UserPreferences").getSetting("DfltHiearchyExplorerLevels", -1);
				hrn.setDefaultOpenLevels(defaultOpenLevels);
				dbtm.setRoot(hrn);

				// update the root node model
				mTree.setModel(dbtm);
			}
			mTree.setUI(backupUI);
		}
	}

	@Override
	protected LinkedList<JMenuItem> createContextMenu () {
		LinkedList<JMenuItem> items = super.createContextMenu();
		// for tracer
		items.add(0, new JMenuItem(new ActionStopTrace()));
		items.add(1, new JMenuItem(new ActionOpenWindow()));
		items.add(2, new JMenuItem(new ActionExpandAll()));
		items.add(3, new JMenuItem(new ActionCollapseAll()));
		return items;
	}

	protected class ActionStopTrace extends AbstractAction {
		ActionStopTrace () {
			super("Stop Tracing");
		}

		@Override
		public void actionPerformed (ActionEvent e) {
			// Drops the tracker, empties the tree and hides this panel.
			mTracker = null;
			setDb(null);
			setVisible(false);
		}
	}

	protected class ActionOpenWindow extends AbstractAction {
		ActionOpenWindow () {
			super("Open Window");
		}

		@Override
		public void actionPerformed (ActionEvent e) {
			DbDialog dialog = new DbDialog(
				getDb(),
				OrbitIO.getMainWindow(),
				mTracker.getName()
			);
			GridBagManager l = GridBagManager.layout((Container) dialog.getContentPane());
			DbTraceExplorerPanel panel = new DbTraceExplorerPanel("Db Explorer Tracker");
			// The dialog's panel gets this panel's tracker before setDb, and this panel's trace is
			// then stopped, so tracing moves into the dialog.
			panel.mTracker = mTracker;
			panel.setDb(getDb());
			l.add(panel, GridBagManager.FILLALL);

			// stop the tracker on the current setup
			new ActionStopTrace().actionPerformed(null);

			dialog.setSize(400, 600);
			dialog.setVisible(true);
		}
	}

	protected class ActionExpandAll extends AbstractAction {
		ActionExpandAll () {
			super("Expand All");
		}

		@Override
		public void actionPerformed (ActionEvent e) {
			UIUtil.expandTreeAll(mTree);
		}
	}

	protected class ActionCollapseAll extends AbstractAction {
		ActionCollapseAll () {
			super("Collapse All");
		}

		@Override
		public void actionPerformed (ActionEvent e) {
			collapseNodes();
		}
	}
}
