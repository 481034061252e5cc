/*
 * Shows the results of pin-map checks in a dialog. A lazily built tree on the left lists each
 * check with a count, and selecting a violation leaf shows that violation's panel in the scroll
 * pane on the right. The nodes build their children on demand from the check list in mChecks. The
 * Export XML button writes that same list to a file through PinMapCheckResultXml. Reference CSV
 * checks group their violations by runtime class under type nodes, while other checks list their
 * violations directly.
 */
package com.velvevik.orbit.inter_substrate_checks.ui;

import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.ASplitPane;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATree;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.inter_substrate_checks.PinMapCheck;
import com.velvevik.orbit.inter_substrate_checks.ReferenceCsvCheck;
import com.velvevik.orbit.ui.OrbitIcons;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

public class PinMapCheckResultUI extends DbDialog
{
	/**
	 * Shared by the root node, which makes one CheckNode per entry in list order, and by the XML
	 * export.
	 */
	protected List<PinMapCheck.Check> mChecks;

	protected JTree mTree;
	protected JScrollPane  mRight;

	public static PinMapCheckResultUI showUI(Db db, Window owner, List<PinMapCheck.Check> checks)
	{
		PinMapCheckResultUI ui = new PinMapCheckResultUI(db, owner, checks);
		ui.setVisible(true);
		return ui;
	}

	public PinMapCheckResultUI(Db db, Window owner, List<PinMapCheck.Check> checks)
	{
		super(db, owner, "Check Inter-Substrate Connectivity");
		inti(checks);
	}

	/**
	 * Builds the whole layout and tree, so it must run only once per dialog, as the constructor
	 * does.
	 */
	public void inti(List<PinMapCheck.Check> checks)
	{
		mChecks = checks;

		GridBagManager l = GridBagManager.layout(this);

		ATreeModel treeModel = new ATreeModel();
		treeModel.setRoot(new RootNode(treeModel));
		mTree = new ATree(treeModel);
		mTree.setShowsRootHandles(true);
		mTree.setRootVisible(false);
		// The root is hidden, so expanding one level makes the check nodes the top rows and causes
		// the root to populate its children.
		UIUtil.expandTreeLevels(mTree, 1);

		mRight = new JScrollPane();
		mRight.setMinimumSize(new Dimension(700,200));

		JScrollPane left = new JScrollPane(mTree);
		left.setMinimumSize(new Dimension(200,200));

		ASplitPane splitter = new ASplitPane(JSplitPane.HORIZONTAL_SPLIT, left, mRight);
		l.add(splitter, GridBagManager.FILLALL_REMAINX);
		l.newline();
		l.pushFillXRemainX();
		l.addFillX();

		JButton btnExportXML = (JButton) l.add(new JButton("Export XML"));
		btnExportXML.addActionListener(mExportXML);

		JButton btnClose     = (JButton) l.add(new JButton("Close"));
		l.pop();

		// The Close button gets no listener of its own; it is passed to this helper together with
		// the dialog.
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, null);
		pack();
		UIUtil.center(this);

		// With single selection, getLastSelectedPathComponent below returns the one selected node.
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				// Every node under the hidden root is a DescriptiveNode subclass, so the cast
				// holds. When the selection is cleared the result is null, the instanceof test
				// fails, and the right pane keeps its last panel. Check and type nodes also leave
				// the pane unchanged.
				DescriptiveNode node = (DescriptiveNode)mTree.getLastSelectedPathComponent();
				if (node instanceof ViolationNode)
					mRight.setViewportView(((ViolationNode) node).getViolationPanel());
			}
		});
	}

	protected ActionListener mExportXML = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			AFileChooser fc = new AFileChooser();
			fc.addChoosableFileFilter(AFileFilter.XML);
			fc.setFileFilter(AFileFilter.XML);
			fc.setFileSelectionMode(AFileChooser.FILES_ONLY);
			fc.setMultiSelectionEnabled(false);
			fc.setDialogTitle("Export Checking Result");
			// Cancelling the dialog exports nothing.
			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != AFileChooser.APPROVE_OPTION)
				return;

			File fRuleFile = fc.getSelectedFile();
			if (fRuleFile == null)
				return;

			String fileName = fRuleFile.getPath();
			// The suffix is added only when ".xml" appears nowhere in the path. For example,
			// "report" becomes "report.xml" but "report.xml.old" is kept as typed.
			if (!fileName.contains(".xml"))
				fileName = String.format("%s.xml", fileName);

			PinMapCheckResultXml printer = new PinMapCheckResultXml(mChecks);
			printer.exportXml(fileName);
		}
	};

	/**
	 * Common base that lets the selection listener cast any visible node.
	 */
	protected abstract class DescriptiveNode extends ALazyTreeNode
	{
		public DescriptiveNode(ATreeNode parent)
		{
			super(parent);
		}
	}
	protected class RootNode extends ALazyTreeNode
	{

		public RootNode(ATreeModel model)
		{
			super(model);
			// Keeps the check nodes in the order of mChecks.
			setSortChildren(false);
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			ArrayList<CheckNode> list = new ArrayList<CheckNode>();
			for (PinMapCheck.Check c : mChecks)
				list.add(new CheckNode(this, c));
			return list;
		}

		@Override
		public String getText()
		{
			return "Checks and Violations";
		}
	}
	protected class CheckNode extends DescriptiveNode
	{
		protected PinMapCheck.Check mCheck;
		public CheckNode(RootNode parent, PinMapCheck.Check check)
		{
			super(parent);
			mCheck = check;
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			// Reference CSV checks get an extra grouping level by violation class.
			if (mCheck instanceof ReferenceCsvCheck)
				return populateExternalCsvCheckChildren();

			ArrayList<ViolationNode> list = new ArrayList<ViolationNode>();
			for (PinMapCheck.Violation v : mCheck.getViolations())
				list.add(new ViolationNode(this, v));
			return list;
		}

		protected ArrayList<? extends ATreeNode> populateExternalCsvCheckChildren()
		{
			// The first map keeps each class's violation list and the second keeps the type node
			// that holds that same list object, so violations added after the node is created
			// still reach it. For example, A1, B1, A2 (classes A and B) give two type nodes, with
			// A holding [A1, A2] and B holding [B1]. The nodes are returned in HashMap order, not
			// in order of first appearance.
			HashMap<Class<? extends PinMapCheck.Violation>, LinkedList<PinMapCheck.Violation>> type2violation = new HashMap<Class<? extends PinMapCheck.Violation>, LinkedList<PinMapCheck.Violation>>(10);
			HashMap<Class<? extends PinMapCheck.Violation>, ViolationTypeNode> type2typeNode = new HashMap<Class<? extends PinMapCheck.Violation>, ViolationTypeNode>(10);

			for (PinMapCheck.Violation v : mCheck.getViolations())
			{
				Class<? extends PinMapCheck.Violation> vType = v.getClass();
				LinkedList<PinMapCheck.Violation> list = type2violation.get(vType);
				ViolationTypeNode vTypeNode = type2typeNode.get(vType);
				if (list == null)
				{
					list = new LinkedList<PinMapCheck.Violation>();
					vTypeNode = new ViolationTypeNode(this, list);
					type2violation.put(vType, list);
					type2typeNode.put(vType, vTypeNode);
				}
				list.add(v);
			}

			return AUtil.arrayList(type2typeNode.values());
		}

		@Override
		public String getText()
		{
			// The count is the number of child rows. For a grouped CSV check that is the number of
			// violation classes, so A1, B1, A2 shows "(2)".
			return String.format("%s (%d)", mCheck.getName(), getChildCount());
		}

		@Override
		public boolean isLeaf()
		{
			// A check with no violations is a leaf and shows the CHECK icon; any violation
			// switches the icon to EXCLAMATION.
			return getChildCount() == 0;
		}

		@Override
		public Icon getIcon()
		{
			if (getChildCount() == 0)
				return OrbitIcons.CHECK;
			return OrbitIcons.EXCLAMATION;
		}
	}
	protected class ViolationTypeNode extends DescriptiveNode
	{
		protected LinkedList<PinMapCheck.Violation> mViolations;

		public ViolationTypeNode(CheckNode parent, LinkedList<PinMapCheck.Violation> violations)
		{
			super(parent);
			// Keeps the violations in the order they were collected.
			setSortChildren(false);
			mViolations = violations;
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			ArrayList<ViolationNode> list = new ArrayList<ViolationNode>();
			for (PinMapCheck.Violation v : mViolations)
				list.add(new ViolationNode(this, v));
			return list;
		}

		@Override
		public String getText()
		{
			// The list is never empty, because a type node is only created while adding its first
			// violation. Its title is therefore the first violation's text.
			return String.format("%s (%d)", mViolations.get(0).getText(), getChildCount());
		}
	}

	protected class ViolationNode extends DescriptiveNode
	{
		protected PinMapCheck.Violation mViolation;
		public ViolationNode(ATreeNode parent, PinMapCheck.Violation v)
		{
			super(parent);
			mViolation = v;
		}

		public JPanel getViolationPanel()
		{
			return ViolationPanel.getViolationPanel(mViolation);
		}
		@Override
		public boolean isLeaf()
		{
			return true;
		}

		@Override
		public boolean getAllowsChildren()
		{
			return false;
		}

		@Override
		public ArrayList<? extends ATreeNode> populateChildren()
		{
			// A violation node is a leaf that allows no children, so it returns null instead of a
			// list.
			return null;
		}

		@Override
		public Icon getIcon()
		{
			return OrbitIcons.DRC_ERROR;
		}

		@Override
		public String getText()
		{
			return mViolation.getText();
		}
	}
}
