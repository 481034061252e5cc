/*
 * Shows two trees of the same design's substrate devices and layers, one for the source and one
 * for the target, and on Apply runs script commands through Cp.exec that create a PinToDevice and
 * call makePadsOnSubstrate with the two chosen device paths and layer names. Each tree's selection
 * listener stores the chosen layer and its owning device path in the dialog's fields, then calls
 * updateStatus, which enables Apply only when both layers are set. The tree builds its nodes
 * lazily: the root lists the top-level devices, and each substrate device lists its layers
 * followed by its substrate child devices.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.APatternColor;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Layer;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.core.ViewColorizer;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CopyPinsAcrossSubstratesDlg extends DbDialog
{
	SubstrateIntanceTree	mFromTree;
	SubstrateIntanceTree	mToTree;
	Design					mDesign;

	JCheckBox				justSelected;
	JCheckBox				removePrevious;

	JButton					btnApply;
	JButton					btnClose;
	JLabel					messageLabel;

	/**
	 * Picking a non-layer node clears only the layer and leaves the path as it was; Apply stays
	 * disabled while the layer is null, so that path is not used.
	 */
	DevicePath				selectedFromDevicePath	= null;
	DevicePath				selectedToDevicePath	= null;

	Layer					selectedFromLayer		= null;
	Layer					selectedToLayer			= null;

	public static void create()
	{
		// Builds the dialog for the current database and main window; the constructor packs,
		// centres and shows it, so nothing else is needed here.
		new CopyPinsAcrossSubstratesDlg(OrbitIO.getCurDb(), OrbitIO.getMainWindow());
	}

	public CopyPinsAcrossSubstratesDlg(Db db, Component owner)
	{
		super(db, owner);
		setTitle("Copy Pins Across Substrates");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		GridBagManager gb = new GridBagManager(this);
		gb.pushFill();

		mDesign = Design.getDesign(mDb);

		mFromTree = new SubstrateIntanceTree(mDesign);
		mToTree = new SubstrateIntanceTree(mDesign);
		mFromTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent evt)
			{
				// A null lead path means the selection was cleared; the previous choice is kept
				// rather than reset.
				if(evt.getNewLeadSelectionPath() == null)
				{
					return;
				}
				// Every node in the model extends AbstractNode, so this cast holds for any
				// selected row.
				SubstrateIntanceTree.AbstractNode mNode = (SubstrateIntanceTree.AbstractNode) evt.getNewLeadSelectionPath().getLastPathComponent();
				if(mNode instanceof SubstrateIntanceTree.LayerNode)
				{
					selectedFromLayer = ((SubstrateIntanceTree.LayerNode)mNode).layer;
					selectedFromDevicePath = ((SubstrateIntanceTree.LayerNode)mNode).path;
				}
				else
				{
					selectedFromLayer = null;
				}
				updateStatus();
			}
		});

		mToTree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent evt)
			{
				if(evt.getNewLeadSelectionPath() == null)
				{
					return;
				}
				SubstrateIntanceTree.AbstractNode mNode = (SubstrateIntanceTree.AbstractNode) evt.getNewLeadSelectionPath().getLastPathComponent();
				if(mNode instanceof SubstrateIntanceTree.LayerNode)
				{
					selectedToLayer = ((SubstrateIntanceTree.LayerNode)mNode).layer;
					selectedToDevicePath = ((SubstrateIntanceTree.LayerNode)mNode).path;
				}
				else
				{
					selectedToLayer = null;
				}
				updateStatus();
			}
		});

		JScrollPane scrollDeviceTreeFrom = new JScrollPane(mFromTree);
		JScrollPane scrollDeviceTreeTo = new JScrollPane(mToTree);
		scrollDeviceTreeFrom.setBorder(BorderFactory.createTitledBorder("From Layer"));
		gb.add(scrollDeviceTreeFrom, GridBagManager.FILLALL);	
		scrollDeviceTreeTo.setBorder(BorderFactory.createTitledBorder("To Layer"));
		gb.add(scrollDeviceTreeTo, GridBagManager.FILLALL);	
		gb.newline();
		gb.pop();

		gb.newline();
		gb.push("Options", GridBagManager.LEFT);
		justSelected = new JCheckBox("Just Selected");
		gb.add(justSelected, GridBagManager.LEFT);		
		
		removePrevious = new JCheckBox("Remove Previously Created");
		gb.add(removePrevious, GridBagManager.LEFT);		
		gb.pop();

		gb.newline();
		JPanel btnPanel = new JPanel();
		gb.push(btnPanel, GridBagManager.RIGHT);

		messageLabel = new JLabel("");
		gb.add(messageLabel, GridBagManager.LEFT);
		// The status text is four points smaller than the default label font, e.g. 12 becomes 8.
		Font	btnFont	 = messageLabel.getFont();
		messageLabel.setFont(btnFont.deriveFont(btnFont.getSize() - 4.0f));

		btnApply = new JButton("Apply");
		gb.add(btnApply, GridBagManager.RIGHT);		
		btnApply.addActionListener(mApply);

		JButton btnClose = new JButton("Close");
		gb.add(btnClose, GridBagManager.RIGHT);		

		gb.pop();


		// Runs once before any selection, so the dialog opens with a red prompt and Apply
		// disabled.
		updateStatus();
		UIUtil.enableEscCloseDefaultMinSize(this, btnClose, btnApply);

		pack();
		UIUtil.center(this);
		setVisible(true);
	}

	/**
	 * Both checks always run, so when neither side is chosen the second message overwrites the
	 * first and the "to side" prompt is shown; only when both layers are set does the label read
	 * e.g. "Metal1->Metal2" in green.
	 */
	protected void updateStatus()
	{
		boolean ok=true;
		if( selectedFromLayer == null )
		{
			ok = false;
			messageLabel.setText( "Choose a layer on the from side" );
		}
		if( selectedToLayer == null )
		{
			ok = false;
			messageLabel.setText( "Choose a layer on the to side" );
		}
		if( ok )
		{
			messageLabel.setText( selectedFromLayer.getName()+"->"+ selectedToLayer.getName());
		}

		if( ok )
		{
			messageLabel.setForeground( Color.green );
		}
		else
		{
			messageLabel.setForeground( Color.red );
		}

		btnApply.setEnabled( ok );
	}

	protected ActionListener mApply = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
				// The three commands must run in this order: the first declares _ptd, and the
				// later ones call methods on it; each %b or %s placeholder is filled from the
				// trailing arguments.
				Cp.exec(  "com.velvevik.orbit.factory.PinToDevice _ptd = new com.velvevik.orbit.factory.PinToDevice();"+
						  "_ptd.setJustSelected (%b);", justSelected.isSelected() );
				Cp.exec( "_ptd.setRemovePreviouslyCreated (%b);", removePrevious.isSelected() );
			// Arguments go target first: to-path, from-path, to-layer name, then from-layer name,
			// each wrapped in quotes inside the command text.
			Cp.exec( "_ptd.makePadsOnSubstrate (\"%s\",\"%s\",\"%s\",\"%s\");" , selectedToDevicePath.toString(), selectedFromDevicePath.toString(), selectedToLayer.getName(), selectedFromLayer.getName());
		}
	};

	protected static class SubstrateIntanceTree extends JTree
	{
		protected PopupMenuHandler mPopupMenuHandler = null;

		public SubstrateIntanceTree(Design d)
		{
			super(new Model(d));
			init();
			UIUtil.expandTreeAll(this);
		}

		protected void init()
		{
			setCellRenderer(new CellRenderer());
			setShowsRootHandles(true);
			// With single selection, the lead path read by the dialog's listeners is the only
			// selected node.
			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			addMouseListener(mMouseListener);
		}

		public Model getModel()
		{
			return (Model)super.getModel();
		}

		/**
		 * Returns null when the path starts from a different root template (compared by identity)
		 * or when any device along it has no matching child node. Because device nodes list only
		 * substrate children, a path through a non-substrate device also gives null.
		 */
		public TreePath getTreePath(DevicePath path)
		{
			if( path.getRoot() != getModel().getRoot().getRoot() )
			{
				return null;
			}
			TreePath tp = new TreePath(getModel().getRoot());
			for(Device d : path)
			{
				AbstractNode n = (AbstractNode)tp.getLastPathComponent();
				// getChild populates the node on demand, so this walk also builds any children not
				// yet created.
				DeviceNode childNode = n.getChild(d);
				if(childNode == null)
				{
					return null;
				}
				tp = tp.pathByAddingChild(childNode);
			}
			return tp;
		}

		public Model getDeviceTreeModel()
		{
			return (Model)this.getModel();
		}

		public void setSelectedDevicePath(DevicePath path)
		{
			TreePath tp = getTreePath(path);
			setSelectionPath(tp);
		}

		/**
		 * Rebuilds the path from the root template plus each DeviceNode's device; a trailing
		 * LayerNode is skipped, so selecting a layer returns its device's path.
		 */
		public DevicePath getSelectedDevicePath()
		{
			TreePath tp = getSelectionPath();
			if( tp == null )
			{
				return null;
			}
			DevicePath res = new DevicePath(((RootNode)tp.getPathComponent(0)).mRoot);
			for( int i=1; i<tp.getPathCount();i++ )
			{
				Object o = tp.getPathComponent( i );
				if(o instanceof DeviceNode)
				{
					res.add(((DeviceNode)o).mDevice);
				}
			}
			return res;
		}

		public Layer getSelectedLayer()
		{
			TreePath tp = getSelectionPath();
			if( tp == null )
			{
				return null;
			}
			// Layer nodes are leaves, so the first LayerNode found is the last component of the
			// path.
			for( int i=1; i<tp.getPathCount();i++ )
			{
				Object o = tp.getPathComponent( i );
				if(o instanceof LayerNode)
				{
					return ((LayerNode)o).getLayer();
				}
			}
			return null;
		}

		/**
		 * Width is doubled when the root was built from a template rather than a DevicePath; both
		 * trees in this dialog use the Design constructor, so a 150-pixel-wide tree asks for 300.
		 */
		public Dimension getPreferredSize()
		{
			Object root = getModel().getRoot();
			int multiplier = 1;
			if(root instanceof RootNode)
			{
				if(((RootNode)root).mPath == null)
				{
					multiplier = 2;
				}
			}

			Dimension d = super.getPreferredSize();
			if(d != null)
			{
				d = new Dimension(d.width * multiplier, d.height);
			}
			return d;
		}

		public void setPopupMenuHandler(PopupMenuHandler h)
		{
			mPopupMenuHandler = h;
		}

		/**
		 * All three mouse events are checked because Swing reports the popup trigger on press on
		 * some platforms and on release on others.
		 */
		protected MouseListener mMouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.isPopupTrigger())
				{
					popupMenu(e);
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if(e.isPopupTrigger())
				{
					popupMenu(e);
				}
			}

			public void mouseReleased(MouseEvent e)
			{
				if(e.isPopupTrigger())
				{
					popupMenu(e);
				}
			}
		};

		/**
		 * Moves the selection to the row under the pointer before the handler runs; the dialog
		 * never sets a handler, so here a popup click only selects.
		 */
		protected void popupMenu(MouseEvent e)
		{
			int row = getRowForLocation(e.getX(), e.getY());
			setSelectionRow(row);
			if(mPopupMenuHandler != null)
			{
				mPopupMenuHandler.handlePopup(e.getX(), e.getY());
			}
		}

		public static interface PopupMenuHandler
		{
			public void handlePopup(int x, int y);
		}

		public static class Model extends ATreeModel
		{
			public Model(Design d)
			{
				super();
				setRoot(new RootNode(this, d));
			}

			public Model(DevicePath path)
			{
				super();
				setRoot(new RootNode(this, path));
			}

			public RootNode getRoot()
			{
				return (RootNode)super.getRoot();
			}
		}

		public abstract static class AbstractNode extends ALazyTreeNode
		{
			public AbstractNode(ATreeModel model)
			{
				super(model);
				setSortChildren(false);
			}

			public AbstractNode(ATreeNode parent)
			{
				super(parent);
				setSortChildren(false);
			}

			public abstract String getToolTipText();

			/**
			 * A device that is not a substrate gets no children and so is drawn as a leaf.
			 */
			public boolean isLeaf()
			{
				return getChildCount() == 0;
			}

			public DeviceNode getChild(Device d)
			{
				populateChildrenAsNeeded();
				for(ATreeNode n : mChildren)
				{
					// Devices are matched by identity, not by name.
					if(n instanceof DeviceNode && ((DeviceNode)n).getDevice() == d)
					{
						return (DeviceNode)n;
					}
				}
				return null;
			}
		}

		public static class RootNode extends AbstractNode
		{
			protected DeviceTemplate	mRoot;
			/**
			 * Stays null when the root was built from a template; getPreferredSize tests this.
			 */
			protected DevicePath mPath = null;
			public RootNode(Model model, DeviceTemplate root)
			{
				super(model);
				mRoot = root;
			}

			public RootNode(Model model, DevicePath path)
			{
				super(model);
				mRoot = path.getRoot();
				mPath = path;
			}

			public DeviceTemplate getRoot()
			{
				return mRoot;
			}

			@Override
			public Icon getIcon()
			{
				return DbExplorerPanel.getIconForTemplate(mRoot);
			}

			public String getText()
			{
				return mRoot.getName();
			}

			@Override
			public String getToolTipText()
			{
				if(mRoot instanceof Design)
				{
					return mRoot.getDb().getDescription(true);
				}
				return String.format("DeviceTemplate: %s", mRoot.getName());
			}

			public ArrayList<? extends ATreeNode> populateChildren()
			{
				ArrayList<DeviceNode> children = new ArrayList<DeviceNode>();
				// Each top-level device becomes a one-element path, whether or not it is a
				// substrate.
				for(Device d : mRoot.getChildren())
				{
					DevicePath dp = new DevicePath(d);
					children.add(new DeviceNode(this, dp ));
				}
				return children;
			}
		}

		public static class DeviceNode extends AbstractNode
		{
			Device		mDevice;
			DevicePath mPath = null;
			public DeviceNode(AbstractNode parent, DevicePath path)
			{
				super(parent);
				mDevice = path.getLast();
				mPath = path;
			}

			public Device getDevice()
			{
				return mDevice;
			}

			@Override
			public Icon getIcon()
			{
				return DbExplorerPanel.getIconForDevice(getDevice());
			}

			public String getText()
			{
				return getDevice().getName();
			}

			@Override
			public String getToolTipText()
			{
				return String.format("%s (%s)", getDevice().getName(), getDevice().getTemplate().getName());
			}

			public ArrayList<? extends ATreeNode> populateChildren()
			{
				ArrayList<AbstractNode> children = new ArrayList<AbstractNode>();
			
				// Only substrate devices expand; any other device returns an empty list.
				if(mDevice.getIsSubstrate())
				{
					Substrate	s	 = mDevice.getSubstrate();
					for(Layer l : s.getLayers(Layer.OrderComparator))
					{
						// Inserting at index 0 reverses the comparator order, e.g. layers sorted
						// A, B, C are shown as C, B, A, all placed before the child devices. Each
						// layer carries its device's own path, which the dialog passes to
						// makePadsOnSubstrate.
						children.add(0, new LayerNode(this, l, mPath ));
					}
					for(Device d : mDevice.getChildren())
					{
						if(d.getIsSubstrate())
						{
							// Extends this node's path by one device, so a child node's path runs
							// from the top-level device down to it.
							DevicePath dp = mPath.withChild(d);
							children.add(new DeviceNode(this, dp));
						}
					}
				}
				return children;
			}
		}

		public static class LayerNode extends AbstractNode
		{
			protected Layer layer;
			protected DevicePath path;

			public LayerNode(AbstractNode parent, Layer layer, DevicePath path)
			{
				super(parent);
				this.layer = layer;
				this.path = path;
			}

			public Layer getLayer()
			{
				return layer;
			}

			public Icon getIcon()
			{
				Layer l = getLayer();
				ViewColorizer colorizer = OrbitIO.getCurColorizer();
				// The colour comes from the current colorizer for this device path and layer; a
				// 16x16 white square is shown when it has none.
				APatternColor color = colorizer.getColor(path, l);
				if(color != null)
				{
					return new AColorIcon(16, 16, color.getColor());
				}
				return new AColorIcon(16, 16, Color.white);
			}

			public String getText()
			{
				return getLayer().getName();
			}

			public ArrayList<? extends ATreeNode> populateChildren()
			{
				return new ArrayList<AbstractNode>();
			}
			
			public String getToolTipText()
			{
				// Layer rows have no tooltip.
				return null;
			}
		}

		public static class CellRenderer extends ATreeCellRenderer
		{
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
			{
				// The base renderer runs first to apply selection and focus styling; text, icon
				// and tooltip are then replaced from the node, which must be an AbstractNode.
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				AbstractNode node = (AbstractNode)value;
				setText(node.getText());
				setIcon(node.getIcon());
				setToolTipText(node.getToolTipText());
				return this;
			}
		}
	}
}
