/*
 * Shows, in a dockable panel, the personalities of one device template as a tree and edits them.
 * The tree runs from a hidden root to one template node, then one node per personality type
 * (device, pin, net), then personality nodes whose children are the objects mapped to them. The
 * lazy nodes fill themselves from the database on demand; after that, a Personality object
 * listener and listeners on the PersonalityMap-personality relation keep them current.
 * Right-clicks choose a popup menu from the current selection, and many menu actions apply their
 * change by handing Cp.exec a lambda plus a command string that spells out the same call. Dragging
 * devices onto a personality node reassigns them the same way.
 */
package com.velvevik.orbit.ui;

import com.velvevik.acl.AEmptyItr;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AMutableReference;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.IterableIterator;
import com.velvevik.acl.app.AAppView;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbClass;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.DbObject;
import com.velvevik.acl.db.DbRelationDef;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PersonalityMap;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.StoredPath;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.geom.AGrid;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.optimizer.PersonalityAssigner;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AColorIcon;
import com.velvevik.acl.ui.AMenuUtil;
import com.velvevik.acl.ui.GridBagManager;
import com.velvevik.acl.ui.UIUtil;
import com.velvevik.acl.ui.atree.ALazyTreeNode;
import com.velvevik.acl.ui.atree.ATreeCellRenderer;
import com.velvevik.acl.ui.atree.ATreeModel;
import com.velvevik.acl.ui.atree.ATreeNode;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierInst;
import com.velvevik.orbit.ObjectActionRegistry;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.GetAnObjectChooserDlg.GetAnObjectChooserHelper;
import com.velvevik.orbit.ui.PersonalityUI.DbTreeObjNode;
import com.velvevik.orbit.ui.PersonalityUI.DevicePersonalityEditDlg;
import com.velvevik.orbit.ui.PersonalityUI.NetPersonalityEditDlg;
import com.velvevik.orbit.ui.PersonalityUI.PersonalityNode;
import com.velvevik.orbit.ui.PersonalityUI.PortPersonalityCopyDlg;
import com.velvevik.orbit.ui.PersonalityUI.PortPersonalityEditDlg;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.core.OrbitGuiWS;
import com.velvevik.orbit.ui.docking.DesignDockable;
import com.velvevik.tools.dbexplorer.DbExplorerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * The editor serves exactly one template, mDevT. The listener, action and popup-menu fields
 * further down are instance initializers, so they run in declaration order before the constructor
 * body. That is why the constructor can hand mTreePopupMenuHandler and mPersonalitySelListener to
 * the tree, and why menus built in initializers can capture action fields declared above them.
 */
public class PersonalitiesEditor extends DesignDockable
{

	//************* Nested classes for data-model *************//
	protected DeviceTemplate mDevT;
	/**
	 * The tree every action queries for its selection; the selection helpers on PersonalitiesTree
	 * are the only way actions find out what the user picked.
	 */
	protected PersonalitiesTree mTreePersonalities;
	protected JButton mBtnAdd;
	protected JButton mBtnEdit;
	protected JButton mBtnDelete;
	/**
	 * Source tree for device drags in initDAndD and target of the personality filter set by
	 * mFilterDevices; it is read here but set up elsewhere.
	 */
	protected DeviceChooser.DCPanel mDeviceChooserPanel;
	
	/**
	 * Hidden root whose only child is the node for mDevT, built on first population. add, remove
	 * and update change mDevTempNodes and then fire the matching model event at the same index, so
	 * the JTree and the list never disagree about positions.
	 */
	protected class RootNode extends ALazyTreeNode
	{
		public RootNode(ATreeModel model)
		{
			super(model);
			setSortChildren(false);
		}
		
		/**
		 * Replaces mDevTempNodes with a fresh one-element list. Until this has run the field is
		 * null, which is what the null checks in the other methods test for.
		 */
		public ArrayList<DevTempNode> populateChildren()
		{
			mDevTempNodes = new ArrayList<DevTempNode>();
			mDevTempNodes.add(new DevTempNode(this, mDevT));
			return mDevTempNodes;
		}
		
		public String getText()
		{
			return "Device Templates";
		}
		
		/**
		 * Matches templates by identity, not equality, and returns -1 both when the template is
		 * absent and when the children were never populated.
		 */
		public int getIndex(DeviceTemplate dt)
		{
			if (mDevTempNodes == null)
				return -1;
			for (int i = 0; i < mDevTempNodes.size(); i++)
			{
				if (mDevTempNodes.get(i).getDevTemp() == dt)
					return i;
			}
			return -1;
		}
		
		/**
		 * The insert index is read from getChildCount before the append, so with two existing
		 * children the new node is reported at index 2, which is where the append puts it. Before
		 * population the call is ignored.
		 */
		public void add(DeviceTemplate dt)
		{
			if (mDevTempNodes == null)
				return;
			DevTempNode[] children = {new DevTempNode(this, dt)};
			int[] indices = {getChildCount()};
			mDevTempNodes.add(children[0]);
			mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
		}
		
		/**
		 * The removed node is captured before the list shrinks, because the removal event must
		 * carry the node that was at idx.
		 */
		public void remove(int idx)
		{
			if (mDevTempNodes == null)
				return;
			int[] indices = {idx};
			Object[] children = {mDevTempNodes.get(idx)};
			mDevTempNodes.remove(idx);
			mTreeModel.treeNodesRemoved(this, getTreePath().getPath(), indices, children);
		}
		
		/**
		 * Fires a change event without touching the list, which makes the tree redraw that row's
		 * label and icon.
		 */
		public void update(int idx)
		{
			if (mDevTempNodes == null)
				return;
			int[] indices = {idx};
			Object[] children = {mDevTempNodes.get(idx)};
			mTreeModel.treeNodesChanged(this, getTreePath().getPath(), indices, children);
		}
		
		/**
		 * For an owned personality only the owner's template node is searched; an unowned one is
		 * looked for under every template node and the first hit wins. Returns null when the owner
		 * is not listed or the node has not been created yet.
		 */
		public PersonalityNode findNode(Personality p)
		{
			if (p.getOwner() != null)
			{
				int idxSubstrate = getIndex(p.getOwner());
				if (idxSubstrate == -1)
					return null;
				DevTempNode sn = mDevTempNodes.get(idxSubstrate);
				return sn.findNodeFor(p);
			}
			else
			{
				for (DevTempNode sn : mDevTempNodes)
				{
					PersonalityNode pn = sn.findNodeFor(p);
					if (pn != null)
						return pn;
				}
				return null;
			}
		}
		
		/**
		 * Dispatches personality add, change and remove events from mPersonalityListener. An add
		 * goes straight to the owner's template node and the type node for the personality's type,
		 * then appends. A change or remove first locates the existing node through findNode and
		 * its parent type node, then updates or removes it by index. Whenever a level is missing
		 * (template not listed, type node not yet populated, node absent), the event is dropped; a
		 * type node populated later reads the database directly and so still shows the result.
		 */
		public void notifyChange(DbClass.DbObjectEvent event)
		{
			DbObject dbo = event.getDbObject();
			// mPersonalityListener is registered on the Personality class only, so the cast holds;
			// the assert itself only runs when assertions are enabled.
			assert dbo instanceof Personality;
			Personality personality = (Personality)dbo;
			
			Personality.Type pt = personality.getType();
			DeviceTemplate devTemp = personality.getOwner();
			
			if (event instanceof DbClass.ObjectAdd)
			{
				int idxSubstrate = getIndex(devTemp);
				if (idxSubstrate == -1)
					return;
				DevTempNode sn = mDevTempNodes.get(idxSubstrate);
				PersonalityTypeNode ptn = sn.getPersonalityTypeNode(pt);
				if (ptn == null)
					return;
				ptn.add(personality);
				return;
			}
			
			PersonalityNode pn = findNode(personality);
			if (pn == null)
				return;
			
			// findNode returns nodes taken from a PersonalityTypeNode's own list, and each was
			// created with that type node as parent, so this cast holds.
			PersonalityTypeNode ptn = (PersonalityTypeNode)pn.getParent();
			int idxPersonalityNode = ptn.getIndex(personality);
			if (idxPersonalityNode == -1)
				return;
			
			if (event instanceof DbClass.ObjectRemove)
				ptn.remove(idxPersonalityNode);
			else if (event instanceof DbClass.ObjectChange)
				ptn.update(idxPersonalityNode);
		}
		
		protected ArrayList<DevTempNode> mDevTempNodes;
	}
	
	/**
	 * Node for one template, or for the design as a whole when the template is null. Its children
	 * are three type nodes in DEVICE, PORT, NET order.
	 */
	protected class DevTempNode extends ALazyTreeNode
	{
		public DevTempNode(ATreeNode parent, DeviceTemplate devT)
		{
			super(parent);
			mDevTemp = devT;
		}
		
		public DeviceTemplate getDevTemp()
		{
			return mDevTemp;
		}
		
		public ArrayList<PersonalityTypeNode> populateChildren()
		{
			mPersonalityTypeNodes = new ArrayList<PersonalityTypeNode>();
			mPersonalityTypeNodes.add(new PersonalityTypeNode(this, mDevTemp, Personality.Type.DEVICE));
			mPersonalityTypeNodes.add(new PersonalityTypeNode(this, mDevTemp, Personality.Type.PORT));
			mPersonalityTypeNodes.add(new PersonalityTypeNode(this, mDevTemp, Personality.Type.NET));
			return mPersonalityTypeNodes;
		}
		
		/**
		 * A null template shows as "Design"; otherwise the qualified name is shown.
		 */
		public String getText()
		{
			if (mDevTemp == null)
				return "Design";
			return mDevTemp.getQualifiedName();
		}
		
		/**
		 * Before population this yields an empty iterator instead of forcing the children to be
		 * built, so lookups through getPersonalityTypeNode simply return null.
		 */
		public IterableIterator<PersonalityTypeNode> getPersonalityTypeNodes()
		{
			if (mPersonalityTypeNodes == null)
				return (IterableIterator)AEmptyItr.create();
			return new AIterableItr(mPersonalityTypeNodes.iterator());
		}
		
		public PersonalityTypeNode getPersonalityTypeNode(Personality.Type pt)
		{
			for (PersonalityTypeNode ptn : getPersonalityTypeNodes())
			{
				if (ptn.getType() == pt)
					return ptn;
			}
			return null;
		}
		
		/**
		 * Walks type node, then index, then node; a null result means the personality's type node
		 * or its entry is not in the tree yet.
		 */
		public PersonalityNode findNodeFor(Personality p)
		{
			PersonalityTypeNode ptn = getPersonalityTypeNode(p.getType());
			if (ptn == null)
				return null;
			int idxPersonality = ptn.getIndex(p);
			if (idxPersonality == -1)
				return null;
			return ptn.getNode(idxPersonality);
		}
		
		protected ArrayList<PersonalityTypeNode> mPersonalityTypeNodes;
		protected DeviceTemplate mDevTemp;
	}
	
	/**
	 * Groups the personalities of one type for one template. Its list mPersonalityNodes mirrors
	 * the tree children, and add, remove and update keep the list and the model events in step
	 * exactly as RootNode does.
	 */
	protected class PersonalityTypeNode extends ALazyTreeNode
	{
		public PersonalityTypeNode(ATreeNode parent, DeviceTemplate dt, Personality.Type type)
		{
			super(parent);
			mType = type;
			mDevTemp = dt;
		}
		
		public Personality.Type getType()
		{
			return mType;
		}
		
		public IterableIterator<PersonalityNode> getPersonalityNodes()
		{
			if (mPersonalityNodes == null)
				return (IterableIterator)AEmptyItr.create();
			return new AIterableItr(mPersonalityNodes.iterator());
		}
		
		/**
		 * Identity match on the personality; -1 if absent or the children are not built yet.
		 */
		public int getIndex(Personality p)
		{
			if (mPersonalityNodes == null)
				return -1;
			for (int i = 0; i < mPersonalityNodes.size(); i++)
			{
				if (mPersonalityNodes.get(i).getPersonality() == p)
					return i;
			}
			return -1;
		}
		
		public PersonalityNode getNode(int idx)
		{
			if (mPersonalityNodes == null)
				return null;
			return mPersonalityNodes.get(idx);
		}
		
		/**
		 * Skipped before population, because populateChildren reads the database when it runs and
		 * will include the new personality then. Once populated, the new node goes at the end:
		 * with 4 children it is reported at index 4.
		 */
		public void add(Personality p)
		{
			if (mPersonalityNodes == null)
				return;

			PersonalityNode[] children = {new PersonalityNode(this, p, mType)};
			int[] indices = {getChildCount()};
			mPersonalityNodes.add(children[0]);
			mTreeModel.treeNodesInserted(this, getTreePath().getPath(), indices, children);
		}
		
		public void remove(int idx)
		{
			if (mPersonalityNodes == null)
				return;
			
			int[] indices = {idx};
			Object[] children = {mPersonalityNodes.get(idx)};
			mPersonalityNodes.remove(idx);
			mTreeModel.treeNodesRemoved(this, getTreePath().getPath(), indices, children);
		}
		
		public void update(int idx)
		{
			if (mPersonalityNodes == null)
				return;
			int[] indices = {idx};
			Object[] children = {mPersonalityNodes.get(idx)};
			mTreeModel.treeNodesChanged(this, getTreePath().getPath(), indices, children);
		}
		
		/**
		 * With a template, lists that template's personalities of this type in the order
		 * getPersonalities returns them. For the design-level node (null template), it lists what
		 * getPersonalities(null, type) returns and then every personality of this type in the
		 * current database that has no owner.
		 */
		public ArrayList<PersonalityNode> populateChildren()
		{
			mPersonalityNodes = new ArrayList<PersonalityNode>();
			
			if (mDevTemp == null)
			{
				Personality.getPersonalities(mDevTemp, mType).forEach(p ->
				{
					mPersonalityNodes.add(new PersonalityNode(this, p, mType));
				});
				
				for (Personality p : OrbitIO.getApp().getCurrentDb().getObjects(Personality.class))
				{
					if (p.getOwner() == null && p.getType() == mType)
						mPersonalityNodes.add(new PersonalityNode(this, p, mType));
				}
			}
			else
			{
				Personality.getPersonalities(mDevTemp, mType).forEach(p ->
				{
					mPersonalityNodes.add(new PersonalityNode(this, p, mType));
				});
			}
			return mPersonalityNodes;
		}
		
		/**
		 * PORT is labelled "Pin Personalities"; an unexpected type falls back to the enum's
		 * toString.
		 */
		public String getText()
		{
			switch (mType)
			{
			case DEVICE:
				return "Device Personalities";
			case PORT:
				return "Pin Personalities";
			case NET:
				return "Net Personalities";
			default:
				return mType.toString();
			}
		}
		
		protected Personality.Type mType;
		protected ArrayList<PersonalityNode> mPersonalityNodes;
		protected DeviceTemplate mDevTemp;
	}
	
	/**
	 * Static, so it reaches the editor only through the model and the popup handler it is given.
	 * It holds the drag-and-drop highlight state, answers the selection queries every action
	 * relies on, handles clicks on the colour icons, and scrolls while a drag nears its edges.
	 */
	protected static class PersonalitiesTree extends JTree implements Autoscroll
	{
		protected ATreeModel mDbTreeModel;
		
		/**
		 * The PersonalityNode currently highlighted as a drop target and the one highlighted at
		 * the last check; PTCellRenderer paints whichever node equals mDropTaget.
		 */
		protected PersonalityNode mOldDropTarget = null;
		protected PersonalityNode mDropTaget = null;
		
		public PersonalitiesTree(ATreeModel tm)
		{
			super(tm);
			mDbTreeModel = tm;
			
			// Field initializers run right after super(tm), so mMouseListener, declared further
			// down, is already set here.
			addMouseListener(mMouseListener);
		}
		
		interface PopupMenuHandler
		{
			void handlePopup(int x, int y);
		}
		
		protected PopupMenuHandler mPopupMenuHandler = null;
		
		public void setPopupMenuHandler(PopupMenuHandler h)
		{
			mPopupMenuHandler = h;
		}
		
		/**
		 * Collects devices from any selected object node, whatever its parent. The pair methods
		 * below, by contrast, also require the parent to be a PersonalityNode. Empty when nothing
		 * is selected.
		 */
		public List<Device> getSelectedDevices()
		{
			ArrayList<Device> res = new ArrayList<Device>();
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return res;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof DbTreeObjNode)
				{
					DbTreeObjNode on = (DbTreeObjNode)o;
					DbObject dbo = on.getDbObject();
					if (dbo instanceof Device)
						res.add((Device)dbo);
				}
			}
			return res;
		}
		
		/**
		 * Pairs each selected net with the personality of its parent node; a net whose parent is
		 * not a PersonalityNode is skipped. The pin and device variants below follow the same
		 * rule.
		 */
		public ArrayList<APair<Personality, Net>> getSelectedPersonalityNets()
		{
			ArrayList<APair<Personality, Net>> res = new ArrayList<APair<Personality, Net>>();
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return res;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof DbTreeObjNode)
				{
					DbTreeObjNode on = (DbTreeObjNode)o;
					DbObject dbo = on.getDbObject();
					if (dbo instanceof Net)
					{
						Object op = path.getParentPath().getLastPathComponent();
						if (op instanceof PersonalityNode)
							res.add(new APair<Personality, Net>(((PersonalityNode)op).getPersonality(), (Net)dbo));
					}
				}
			}
			return res;
		}
		
		public ArrayList<APair<Personality, PinInstance>> getSelectedPersonalityPins()
		{
			ArrayList<APair<Personality, PinInstance>> res = new ArrayList<APair<Personality, PinInstance>>();
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return res;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof DbTreeObjNode)
				{
					DbTreeObjNode on = (DbTreeObjNode)o;
					DbObject dbo = on.getDbObject();
					if (dbo instanceof PinInstance)
					{
						Object op = path.getParentPath().getLastPathComponent();
						if (op instanceof PersonalityNode)
							res.add(new APair<Personality, PinInstance>(((PersonalityNode)op).getPersonality(), (PinInstance)dbo));
					}
				}
			}
			return res;
		}
		
		public ArrayList<APair<Personality, Device>> getSelectedPersonalityDevices()
		{
			ArrayList<APair<Personality, Device>> res = new ArrayList<APair<Personality, Device>>();
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return res;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof DbTreeObjNode)
				{
					DbTreeObjNode on = (DbTreeObjNode)o;
					DbObject dbo = on.getDbObject();
					if (dbo instanceof Device)
					{
						Object op = path.getParentPath().getLastPathComponent();
						if (op instanceof PersonalityNode)
							res.add(new APair<Personality, Device>(((PersonalityNode)op).getPersonality(), (Device)dbo));
					}
				}
			}
			return res;
		}
		
		/**
		 * True only when there is a selection and every selected path ends in a net whose parent
		 * is a PersonalityNode; one failing path makes it false. popupMenu uses this and its two
		 * siblings to decide whether to keep a multi-selection.
		 */
		public boolean allSelectedArePersonalityNets()
		{
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return false;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (!(o instanceof DbTreeObjNode))
					return false;
				DbTreeObjNode on = (DbTreeObjNode)o;
				DbObject dbo = on.getDbObject();
				if (!(dbo instanceof Net))
					return false;
				Object op = path.getParentPath().getLastPathComponent();
				if (!(op instanceof PersonalityNode))
					return false;
			}
			return true;
		}
		
		public boolean allSelectedArePersonalityPins()
		{
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return false;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (!(o instanceof DbTreeObjNode))
					return false;
				DbTreeObjNode on = (DbTreeObjNode)o;
				DbObject dbo = on.getDbObject();
				if (!(dbo instanceof PinInstance))
					return false;
				Object op = path.getParentPath().getLastPathComponent();
				if (!(op instanceof PersonalityNode))
					return false;
			}
			return true;
		}
		
		public boolean allSelectedArePersonalityDevices()
		{
			TreePath[] paths = getSelectionPaths();
			if (paths == null)
				return false;
			for (TreePath path : paths)
			{
				Object o = path.getLastPathComponent();
				if (!(o instanceof DbTreeObjNode))
					return false;
				DbTreeObjNode on = (DbTreeObjNode)o;
				DbObject dbo = on.getDbObject();
				if (!(dbo instanceof Device))
					return false;
				Object op = path.getParentPath().getLastPathComponent();
				if (!(op instanceof PersonalityNode))
					return false;
			}
			return true;
		}
		
		/**
		 * Takes the second-to-last component of each path. For a path [root, template, "Net
		 * Personalities", personality, net] the count is 5, so index 3, the personality, is
		 * returned. Paths shorter than two are skipped, and a personality with several selected
		 * objects appears once per object.
		 */
		public ArrayList<PersonalityNode> getPersonalityNodesOfSelectedObjects(TreePath[] selPaths)
		{
			ArrayList <PersonalityNode> res = new ArrayList<PersonalityNode>();
			if (selPaths == null)
				return res;
			for (TreePath path : selPaths)
			{
				int count = path.getPathCount();
				if (count >= 2) {
					Object o = path.getPath()[count-2];
					if (o instanceof PersonalityNode) {
							res.add((PersonalityNode)o);
					}
				}
			}
			return res;
		}
		
		/**
		 * Only rows that are themselves personality nodes count; objects under a personality do
		 * not contribute their parent.
		 */
		public ArrayList<Personality> getSelectedPersonalities()
		{
			ArrayList<Personality> res = new ArrayList<Personality>();
			TreePath[] selPaths = getSelectionPaths();
			if (selPaths == null)
				return res;
			for (TreePath path : selPaths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof PersonalityNode)
				{
					res.add(((PersonalityNode)o).mPersonality);
				}
			}
			return res;
		}
		
		public List<Personality.Type> getSelectedPersonityTypes()
		{
			ArrayList<Personality.Type> res = new ArrayList<Personality.Type>();
			TreePath[] selPaths = getSelectionPaths();
			if (selPaths == null)
				return res;
			for (TreePath path : selPaths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof PersonalityTypeNode)
				{
					res.add(((PersonalityTypeNode)o).mType);
				}
			}
			return res;
		}
		
		/**
		 * A template row gives its template, which is null for the "Design" row. A type row gives
		 * its parent template, so selecting "Pin Personalities" under template T returns [T]. The
		 * add, delete-all, copy and distribute actions read element 0 of this list, so they need
		 * such a row to be selected.
		 */
		public List<DeviceTemplate> getSelectedDeviceTemplates()
		{
			ArrayList<DeviceTemplate> res = new ArrayList<DeviceTemplate>();
			TreePath[] selPaths = getSelectionPaths();
			
			if (selPaths == null)
				return res;
			for (TreePath path : selPaths)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof DevTempNode)
				{
					res.add(((DevTempNode)o).mDevTemp);
				}
				if (o instanceof PersonalityTypeNode)
				{
					res.add(((DevTempNode)path.getParentPath().getLastPathComponent()).mDevTemp);
				}
			}
			return res;
		}
		
		/**
		 * A null point clears the highlight. Otherwise only a PersonalityNode under the pointer
		 * becomes the target. The tree repaints only when the target changes, not on every
		 * drag-over event, and the target is returned so dragOver can accept or reject.
		 */
		public PersonalityNode showDrop(Transferable data, Point pt)
		{
			ATreeNode node = pt == null ? null : getNodeAtPoint(pt);
			if (node instanceof PersonalityNode)
				mDropTaget = (PersonalityNode)node;
			else
				mDropTaget = null;
			
			if (mOldDropTarget != mDropTaget)
			{
				repaint();
				mOldDropTarget = mDropTaget;
			}
			return mDropTaget;
		}
		
		public ATreeNode getNodeAtPoint(Point pt)
		{
			TreePath path = getPathForLocation(pt.x, pt.y);
			if (path == null)
				return null;
			Object obj = path.getLastPathComponent();
			if (obj instanceof ATreeNode)
				return (ATreeNode)obj;
			return null;
		}
		
		/**
		 * Scans only visible rows, so a personality inside a collapsed branch is not repainted. It
		 * repaints the bounds of the first matching row and stops.
		 */
		public void repaint(Personality personality)
		{
			int rowCount = getRowCount();
			for (int i = 0; i < rowCount; i++)
			{
				TreePath path = getPathForRow(i);
				Object o = path.getLastPathComponent();
				if (o instanceof PersonalityNode)
				{
					PersonalityNode pn = (PersonalityNode)o;
					if (pn.mPersonality == personality)
					{
						Rectangle r = getPathBounds(path);
						repaint(r);
						return;
					}
				}
			}
		}
		
		/**
		 * Each of the three handlers checks the colour icon first and lets a hit end the event.
		 * The popup check appears in all three because isPopupTrigger is true on press on some
		 * platforms and on release on others.
		 */
		protected MouseListener mMouseListener = new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (editPersonalityColor(e))
				{
					return;
				}
				if (e.isPopupTrigger())
					popupMenu(e);
			}
			
			public void mousePressed(MouseEvent e)
			{
				if (editPersonalityColor(e))
				{
					return;
				}
				
				if (e.isPopupTrigger())
					popupMenu(e);
			}
			
			public void mouseReleased(MouseEvent e)
			{
				if (editPersonalityColor(e))
				{
					return;
				}
				
				if (e.isPopupTrigger())
					popupMenu(e);
			}
			
		};
		
		/**
		 * Returns true whenever the click landed on a colour icon, even if the chooser was
		 * cancelled or nothing changed, so the mouse handlers skip popup handling for that event.
		 * The row is repainted only when the colour command reports an update.
		 */
		boolean editPersonalityColor(MouseEvent e)
		{
			Personality personality = getColorIconClickedPersonality(e);
			if (personality != null)
			{
				AColorChooserDlg ccd = AColorChooserDlg.createDialog(this, "Select Color", personality.getColor());
				ccd.setShowOpacity(true);
				Color c = ccd.doModal();
				if (c != null)
				{
					Personality.Type type = personality.getType();
					// This must match the literal type names used in the other commands. For PORT
					// it gives "com.velvevik.acl.db.std.Personality.Type.PORT". It depends on the
					// enum constant having no class body, since getClass() would otherwise return
					// an anonymous subclass whose canonical name is null.
					String typeString = String.format("%s.%s",type.getClass().getCanonicalName(), type.toString());
					// The owner's key is read without a null check, so this path expects an owned
					// personality.
					String templateKeyStr = personality.getOwner().getKeyStr();
					boolean updated = false;
					updated |= (Boolean)Cp.exec(
							() -> PersonalityUI.updatePersonalityColor(type, personality.getName(), templateKeyStr, AUtil.colorToString(c)),
							"com.velvevik.orbit.ui.PersonalityUI.updatePersonalityColor(%s, \"%s\", \"%s\", \"%s\")",
							typeString, personality.getName(), templateKeyStr, AUtil.colorToString(c));
					
					if (updated)
					{
						repaint(personality);
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * The hit area is an ICON_WIDTH by ICON_HEIGHT box at the top-left of the row bounds. For
		 * a row at (40, 60) the box covers x 40–51 and y 60–71, since Rectangle.contains excludes
		 * the far edges; a click at (45, 65) returns the personality and one at (55, 65) returns
		 * null.
		 */
		Personality getColorIconClickedPersonality(MouseEvent e)
		{
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path == null)
				return null;
			Object obj = path.getLastPathComponent();
			if (!PersonalityNode.class.isInstance(obj))
				return null;
			
			Rectangle bounds = getPathBounds(path);
			Rectangle iconBounds = new Rectangle(bounds.x, bounds.y, ICON_WIDTH, ICON_HEIGHT);
			PersonalityNode pn = (PersonalityNode)obj;
			
			return iconBounds.contains(e.getPoint()) ? pn.getPersonality() : null;
		}
		
		/**
		 * Right-clicking an unselected row replaces the selection with that row. Right-clicking a
		 * selected row keeps the selection only if it is uniformly nets, pins or devices under
		 * personalities: with three nets selected the menu acts on all three, but with a net and a
		 * personality row selected the selection collapses to the clicked row. The handler then
		 * reads the resulting selection.
		 */
		protected void popupMenu(MouseEvent e)
		{
			int row = getRowForLocation(e.getX(), e.getY());
			if (!isRowSelected(row))
			{
				setSelectionRow(row);
			}
			else
			{
				//For net, pin, and device personalities, right-clicking an already selected item does not de-select items.
				if (!allSelectedArePersonalityNets() && !allSelectedArePersonalityPins() && !allSelectedArePersonalityDevices())
					setSelectionRow(row);
			}
			
			if (mPopupMenuHandler != null)
				mPopupMenuHandler.handlePopup(e.getX(), e.getY());
		}
		
		protected Insets mAutoscrollInsets = new Insets(20, 20, 20, 20);
		
		public Insets getAutoscrollInsets() {
			return mAutoscrollInsets;
		}
		
		/**
		 * The inner rectangle is the visible area shrunk by the 20-pixel insets. For a visible
		 * rect (0, 100, 300, 200) that is (20, 120, 260, 160). A cursor at (150, 110) lies above
		 * it, so the 40 by 40 rectangle at (130, 90) is made visible, which scrolls the tree up.
		 */
		public void autoscroll(Point cursorLocation) {
			Insets insets = getAutoscrollInsets();
			
			// Figure out outer and inner rect
			Rectangle outer = getVisibleRect();
			Rectangle inner = new Rectangle(outer.x + insets.left,
					outer.y + insets.top,
					outer.width - (insets.left + insets.right),
					outer.height - (insets.top + insets.bottom));
			
			if (!inner.contains(cursorLocation)) {
				Rectangle scrollRect = new Rectangle(cursorLocation.x-insets.left,
						cursorLocation.y-insets.top,
						insets.left + insets.right,
						insets.top + insets.bottom);
				scrollRectToVisible(scrollRect);
			}
		}
	}
	
	
	// ************* Editor features implementation ***************//
	
	static final int ICON_WIDTH = 12;
	/**
	 * 12-pixel square used both to draw the personality colour icon in PTCellRenderer and to
	 * hit-test clicks on it, so the drawn icon and the clickable area match.
	 */
	static final int ICON_HEIGHT = 12;
	
	/**
	 * The second super argument is an identifier made from the class name, the database id and the
	 * template key. With database id 3 it reads "com.velvevik.orbit.ui.PersonalitiesEditor:3:"
	 * followed by the key, so editors for different templates or databases get distinct
	 * identifiers.
	 */
	public PersonalitiesEditor(DeviceTemplate devT, String name)
	{
		super(devT.getDb(), 
					String.format("%s:%d:%s", 
								  PersonalitiesEditor.class.getName(), 
								  devT.getDb().getId(),
								  devT.getKeyStr()));
		
		mDevT = devT;
		setTitleText(String.format("Personalities - %s", name));
		setTitleIcon(null);
		
		Container pane = getContentPane();
		GridBagManager l = new GridBagManager(pane);
		
		ATreeModel tm = new ATreeModel();
		mTreePersonalities = new PersonalitiesTree(tm);
		// The root is set after the tree exists because RootNode needs the model to fire its
		// events.
		tm.setRoot(new RootNode(tm));
		
		mTreePersonalities.setCellRenderer(new PTCellRenderer());
		mTreePersonalities.setRootVisible(false);
		mTreePersonalities.setShowsRootHandles(true);
		mTreePersonalities.setPopupMenuHandler(mTreePopupMenuHandler);
		
		JScrollPane spPers = new JScrollPane(mTreePersonalities);
		
		l.add(spPers, GridBagManager.FILLALL);
		mTreePersonalities.getSelectionModel().addTreeSelectionListener(mPersonalitySelListener);
	
		// Asks for three levels to be expanded below the hidden root, which covers the template
		// row, the type rows and the personality rows.
		UIUtil.expandTreeLevels(mTreePersonalities, 3);
		
		
		l.newline();
		l.push(new JPanel(), GridBagManager.RIGHT_REMAINX.noInsets()); // buffer

		l.pop();
		
		setCloseable(true);
		pane.setMinimumSize(pane.getPreferredSize());
		
		enableButtons();
		
		// Listens for the event types DbClass.DbObjectEventType.getUpdated() selects;
		// mPersonalityListener forwards each add, change and remove to RootNode.notifyChange.
		DbClass dbcPersonality = getDb().getDbClass(Personality.class);
		assert(dbcPersonality != null);
		dbcPersonality.addObjectListener(mPersonalityListener, 
				 						 DbClass.DbObjectEventType.getUpdated());
		
		
		// Repaints the whole content pane on every related or unrelated event on this relation.
		DbRelationDef dbrd = getDb().getRelation("PersonalityMap-personality");
		dbrd.addRelationListener(new DbRelationDef.DbRelationAdapter()
		{
			
			public void unrelated(DbRelationDef.RelationChange change)
			{
				pane.repaint();
			}
			
			public void related(DbRelationDef.RelationChange change)
			{
				pane.repaint();
			}
		}
		, DbRelationDef.RELATION_UPDATED);
		
		// Second listener on the same relation. This one adds or removes the object node under the
		// affected personality, while the one above only repaints.
		DbRelationDef rd = getDb().getRelation("PersonalityMap-personality");
		assert(rd != null);
		rd.addRelationListener(mRelationListener,
		 						 DbRelationDef.RELATION_UPDATED);	
		
	}
	
	protected DeviceTemplate getDevT()
	{
		return mDevT;
	}
	
	protected PersonalitiesTree getPersTree()
	{
		return mTreePersonalities;
	}

	protected RootNode getRootNode()
	{
		return (RootNode)mTreePersonalities.getModel().getRoot();
	}
	
	/**
	 * Does nothing here; it is called once from the constructor and again on each tree selection
	 * change through mPersonalitySelListener.
	 */
	protected void enableButtons()
	{
	}
	
	/**
	 * Change events on PersonalityMap-personality carry the map on the left and the personality on
	 * the right. A map is added under the personality's node only when it names an object; an
	 * unrelated map's object is looked up by index and removed. Personalities without a node in
	 * the tree are ignored.
	 */
	protected DbRelationDef.DbRelationListener mRelationListener =
			new DbRelationDef.DbRelationAdapter()
			{
				public void related(DbRelationDef.RelationChange change)
				{
					Personality personality = (Personality)change.getRight();
					PersonalityMap pm = (PersonalityMap)change.getLeft();
					
					PersonalityNode pn = getRootNode().findNode(personality);
					if (pn == null)
						return;
					
					if (pm.getObject() != null)
					{
						pn.add(pm);
					}
						
				}
				
				public void unrelated(DbRelationDef.RelationChange change)
				{
					Personality personality = (Personality)change.getRight();
					PersonalityMap pm = (PersonalityMap)change.getLeft();
					
					PersonalityNode pn = getRootNode().findNode(personality);
					if (pn == null)
						return;
					
					DbObject dbo = pm.getObject();
					if (dbo != null)
					{
						int idx = pn.getIndex(dbo);
						if (idx == -1)
							return;
					
						pn.remove(idx);
					}
						
				}
			};
	
	protected DbClass.DbObjectListener mPersonalityListener = new DbClass.DbObjectAdapter()
	{
		public void addedObject(DbClass.ObjectAdd add)
		{
			getRootNode().notifyChange(add);
		}
		
		public void changedObject(DbClass.ObjectChange change)
		{
			getRootNode().notifyChange(change);
		}
		
		public void removedObject(DbClass.ObjectRemove remove)
		{
			getRootNode().notifyChange(remove);
		}
		
		
	};
	
	/**
	 * Creates a pin personality on the selected template. The dialog supplies name and colour,
	 * Cp.exec creates the personality, and the assignment-ratio and swap constraints are applied
	 * in a second command keyed by the template and the dialog's name. A cancelled dialog or a
	 * null result stops before any constraint is written.
	 */
	protected Action mAddNewPortPersonality = new AbstractAction("Add...")
	{
		public void actionPerformed(ActionEvent e)
		{
			// Needs a template or type row selected; the pin menu enables this item only when
			// exactly one type row is selected.
			DeviceTemplate devTemp = mTreePersonalities.getSelectedDeviceTemplates().get(0);
			
			PortPersonalityEditDlg dlg = new PortPersonalityEditDlg((Window)UIUtil.getAncestorOfType(getContentPane(), Window.class),
					"Create Personality", devTemp, null);
			dlg.setVisible(true);
			if (!dlg.getAccepted())
				return;
			String templateName = devTemp.getKeyStr();
			Personality personality =
					(Personality)Cp.exec(
							()->PersonalityUI.addPersonalityByDevTemp(dlg.getPersonalityName(), Personality.Type.PORT
									, templateName, AUtil.colorToString(dlg.getPersonalityColor()))
							,"com.velvevik.orbit.ui.PersonalityUI.addPersonalityByDevTemp(\"%s\", com.velvevik.acl.db.std.Personality.Type.PORT, \"%s\", \"%s\")", dlg.getPersonalityName(), templateName, AUtil.colorToString(dlg.getPersonalityColor()));

			if (personality == null)
				return;

			doPortConstraintUpdateCommands(dlg, templateName);
		}
	};
	
	/**
	 * Net counterpart of the pin add action: it creates a NET personality, then writes the net
	 * constraints through doNetConstraintUpdateCommands.
	 */
	protected ActionListener mAddNewNetPersonality = e ->
	{
		DeviceTemplate devTemp = mTreePersonalities.getSelectedDeviceTemplates().get(0);
		
		NetPersonalityEditDlg dlg = new NetPersonalityEditDlg((Window)UIUtil.getAncestorOfType(getContentPane(), Window.class),
				"Create Personality", devTemp, null);
		dlg.setVisible(true);
		if (!dlg.getAccepted())
			return;
		String templateName = devTemp.getKeyStr();
		Personality personality =
				(Personality)Cp.exec(
						()->PersonalityUI.addPersonalityByDevTemp(dlg.getPersonalityName(), Personality.Type.NET
								, templateName, AUtil.colorToString(dlg.getPersonalityColor()))
						,"com.velvevik.orbit.ui.PersonalityUI.addPersonalityByDevTemp(\"%s\", com.velvevik.acl.db.std.Personality.Type.NET, \"%s\", \"%s\")", dlg.getPersonalityName(), templateName, AUtil.colorToString(dlg.getPersonalityColor()));

		if (personality == null)
			return;

		doNetConstraintUpdateCommands(dlg, templateName);
	};
	
	/**
	 * Device counterpart: it creates a DEVICE personality, then writes its placement grid and area
	 * through doGridAreaUpdateCommands.
	 */
	protected ActionListener mAddNewDevicePersonality = e ->
	{
		DeviceTemplate devTemp = mTreePersonalities.getSelectedDeviceTemplates().get(0);
		
		DevicePersonalityEditDlg dlg = new DevicePersonalityEditDlg((Window)UIUtil.getAncestorOfType(getContentPane(), Window.class),
				"Create Personality", devTemp, null);
		dlg.setVisible(true);
		if (!dlg.getAccepted())
			return;
		String templateName = devTemp.getKeyStr();
		Personality personality =
				(Personality)Cp.exec(
						()->PersonalityUI.addPersonalityByDevTemp(dlg.getPersonalityName(), Personality.Type.DEVICE
								, templateName, AUtil.colorToString(dlg.getPersonalityColor()))
						,"com.velvevik.orbit.ui.PersonalityUI.addPersonalityByDevTemp(\"%s\", com.velvevik.acl.db.std.Personality.Type.DEVICE, \"%s\", \"%s\")", dlg.getPersonalityName(), templateName, AUtil.colorToString(dlg.getPersonalityColor()));

		if (personality == null)
			return;

		doGridAreaUpdateCommands(dlg, templateName);
	};
	
	/**
	 * Deletes every NET personality of the selected template. The template key is read twice, once
	 * inside the lambda when it runs and once for the command text.
	 */
	protected ActionListener mDeleteAllNetPersonalities = e ->
	{
		Cp.exec(()-> PersonalityUI.deleteAllPersonalities(OrbitIO.getCurDb(), mTreePersonalities.getSelectedDeviceTemplates().get(0).getKeyStr(), Personality.Type.NET)
				, "com.velvevik.orbit.ui.PersonalityUI.deleteAllPersonalities(curDb(), \"%s\", %s)", mTreePersonalities.getSelectedDeviceTemplates().get(0).getKeyStr(), "com.velvevik.acl.db.std.Personality.Type.NET");
	};
		
	protected Action mDeleteAllPinPersonalities = new AbstractAction("Delete All...")
	{
		public void actionPerformed(ActionEvent e)
		{
			Cp.exec(()-> PersonalityUI.deleteAllPersonalities(OrbitIO.getCurDb(), mTreePersonalities.getSelectedDeviceTemplates().get(0).getKeyStr(), Personality.Type.PORT),
					"com.velvevik.orbit.ui.PersonalityUI.deleteAllPersonalities(curDb(), \"%s\", %s)", mTreePersonalities.getSelectedDeviceTemplates().get(0).getKeyStr(), "com.velvevik.acl.db.std.Personality.Type.PORT");
		}
	};
	
	protected ActionListener mDeleteAllDevicePersonalities = e ->
	{
		Cp.exec(()-> PersonalityUI.deleteAllPersonalities(OrbitIO.getCurDb(), mTreePersonalities.getSelectedDeviceTemplates().get(0).getKeyStr(), Personality.Type.DEVICE)
				, "com.velvevik.orbit.ui.PersonalityUI.deleteAllPersonalities(curDb(), \"%s\", %s)", mTreePersonalities.getSelectedDeviceTemplates().get(0).getKeyStr(), "com.velvevik.acl.db.std.Personality.Type.DEVICE");
	};
		
	/**
	 * Copies pin personalities from a template chosen in the dialog into the selected template,
	 * passing both template key strings to a single command.
	 */
	protected Action mCopyPortPersonality = new AbstractAction("Copy...")
	{
		public void actionPerformed(ActionEvent e)
		{
			DeviceTemplate devTemp = mTreePersonalities.getSelectedDeviceTemplates().get(0);
			PortPersonalityCopyDlg dlg = PortPersonalityCopyDlg.createDialog(
					(Window)UIUtil.getAncestorOfType(getContentPane(), Window.class),"Copy Personality", devTemp);
			dlg.setVisible(true);
			if (!dlg.getAccepted())
				return;

			String toDevTempKeyStr = devTemp.getKeyStr();
			boolean added = (boolean)Cp.exec(
					()-> PersonalityUI.copyPinPersonalityByDevTemp(dlg.getFromDevTempKeyStr(),toDevTempKeyStr),
					"com.velvevik.orbit.ui.PersonalityUI.copyPinPersonalityByDevTemp(\"%s\", \"%s\")", dlg.getFromDevTempKeyStr(), toDevTempKeyStr);
			if(!added)
				return;
		}		
	};
	
	/**
	 * Edits one selected net personality; with zero or several selected it does nothing. The
	 * rename happens before the colour command so that personality.getName() there returns the new
	 * name. Constraints are rewritten on every accepted edit, but the row is repainted only when
	 * the rename or the colour change reports an update.
	 */
	protected ActionListener mEditNetPersonality = e ->
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		Personality personality = selected.get(0);
		NetPersonalityEditDlg dlg =	new NetPersonalityEditDlg((Window)UIUtil.getAncestorOfType(getContentPane(), Window.class),
						"Edit Personality", personality.getOwner(), personality);
		
		dlg.setVisible(true);
		if (!dlg.getAccepted())
			return;
		
		String templateKeyStr = personality.getOwner().getKeyStr();
		boolean updated = dlg.updateNameIfChanged();
		
		updated |= (Boolean)Cp.exec(
					()->PersonalityUI.updatePersonalityColor(Personality.Type.NET, personality.getName(), templateKeyStr, AUtil.colorToString(dlg.getPersonalityColor()))
				,"com.velvevik.orbit.ui.PersonalityUI.updatePersonalityColor(com.velvevik.acl.db.std.Personality.Type.NET, \"%s\", \"%s\", \"%s\")",	personality.getName(), templateKeyStr, AUtil.colorToString(dlg.getPersonalityColor()));	

		doNetConstraintUpdateCommands(dlg, templateKeyStr);
		
		if (updated)
			mTreePersonalities.repaint(personality);
		
	};
	
	/**
	 * Same edit sequence for a device personality, except that placement grid and area are
	 * rewritten instead of net constraints.
	 */
	protected ActionListener mEditDevicePersonality = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		Personality personality = selected.get(0);
		
		DevicePersonalityEditDlg dlg =
				new DevicePersonalityEditDlg((Window)UIUtil.getAncestorOfType(getContentPane(),Window.class),
						 "Edit Personality", personality.getOwner(), personality);
		
		dlg.setVisible(true);
		if (!dlg.getAccepted())
			return;
		boolean updated = dlg.updateNameIfChanged();
		
		String templateName = personality.getOwner().getKeyStr();
		updated |= (Boolean)Cp.exec(
				()->PersonalityUI.updatePersonalityColor(Personality.Type.DEVICE, personality.getName(), templateName, AUtil.colorToString(dlg.getPersonalityColor()))
				,"com.velvevik.orbit.ui.PersonalityUI.updatePersonalityColor(com.velvevik.acl.db.std.Personality.Type.DEVICE, \"%s\", \"%s\", \"%s\")", personality.getName(), templateName, AUtil.colorToString(dlg.getPersonalityColor()));
		
		doGridAreaUpdateCommands(dlg, templateName);
		
		if (updated)
			mTreePersonalities.repaint(personality);
		
	};
	
	/**
	 * Same edit sequence for a pin personality, ending with the ratio and swap constraints.
	 */
	protected Action mEditPortPersonality = new AbstractAction("Edit...")
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.size() != 1)
				return;
			Personality personality = selected.get(0);
					
			PortPersonalityEditDlg dlg = new PortPersonalityEditDlg((Window)UIUtil.getAncestorOfType(getContentPane(),Window.class),
					"Edit Personality", personality.getOwner(), personality);
			
			dlg.setVisible(true);
			if (!dlg.getAccepted())
				return;

			String templateKeyStr = personality.getOwner().getKeyStr();
			boolean updated = dlg.updateNameIfChanged();
			
			updated |= (Boolean)Cp.exec(
					()->PersonalityUI.updatePersonalityColor(Personality.Type.PORT, personality.getName(), templateKeyStr,  AUtil.colorToString(dlg.getPersonalityColor()))
					,"com.velvevik.orbit.ui.PersonalityUI.updatePersonalityColor(com.velvevik.acl.db.std.Personality.Type.PORT, \"%s\", \"%s\", \"%s\")",  personality.getName(), templateKeyStr, AUtil.colorToString(dlg.getPersonalityColor()));
			

			doPortConstraintUpdateCommands(dlg, templateKeyStr);
			
			if (updated)
				mTreePersonalities.repaint(personality);
		}
	};
	
	/**
	 * Adds the nets currently selected in the design to the single selected personality,
	 * identified by its key string, then refreshes the current view so the change shows.
	 */
	protected ActionListener mAddSelectedNets = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		
		Personality personality = selected.get(0);
		String pname = personality.getKeyStr();
		Cp.exec(()->PersonalityUI.addSelectedNetsToPersonality(pname), "com.velvevik.orbit.ui.PersonalityUI.addSelectedNetsToPersonality(\"%s\")", pname);
		OrbitIO.getApp().refreshCurrentView(false);
	};
	
	protected ActionListener mRemoveSelectedNets = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		
		Personality personality = selected.get(0);
		String pname = personality.getKeyStr();
		Cp.exec(()->PersonalityUI.removeSelectedNetsFromPersonality(pname), "com.velvevik.orbit.ui.PersonalityUI.removeSelectedNetsFromPersonality(\"%s\")", pname);
		OrbitIO.getApp().refreshCurrentView(false);
	};
	
	
	/**
	 * Switches the current 2D design view into a mode in which pins are clicked to join the
	 * selected personality. It refuses with a logged error if more or fewer than one personality
	 * is selected, if the current view belongs to another database, or if that view is not a
	 * DesignView2D. The pin menu keeps this item disabled.
	 */
	protected Action mPickPortsToAdd = new AbstractAction("Pick Pins to Add...")
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.size() != 1)
			{
				ALog.logError("Unable to pick pins, more than one personality is selected.");
				return;
			}
			Personality personality = selected.get(0);
			AddPinsToPersonalityMode mode = new AddPinsToPersonalityMode(personality);
			
			AAppView v = OrbitIO.getCurView();
			if (v.getDb() != mDb)
			{
				ALog.logError("Current view design differs from selected design.");
				assert(false);
				return;
			}
				
			if (!(v instanceof DesignView2D))
			{
				ALog.logError("Unable to pick pins, active view is not a 2D design view.");
				return;
			}
			
			DesignView2D v2d = (DesignView2D)v;
			v2d.setMode(mode);
		}
	};
	
	/**
	 * Highlights every selected personality in turn by a direct call, without going through
	 * Cp.exec.
	 */
	protected Action mHighlightPersonality = 
			new AbstractAction("Highlight")
	{
		public void actionPerformed(ActionEvent e)
		{
			for (Personality pers : mTreePersonalities.getSelectedPersonalities()) {
				PersonalityUI.highlight(pers);
			}
		}
	};
	
	/**
	 * Opens the details view for the one selected personality against the current view.
	 */
	protected ActionListener mDetails = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		Personality personality = selected.get(0);
		DbObjectDetailsUI.show(null, personality, null, OrbitIO.getCurView());
	};
	
	protected ActionListener mAddSelectedPorts = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		
		Personality personality = selected.get(0);
		Cp.exec(()->PersonalityUI.addSelectedPortsToPersonalityOfKeyStr(((DbObject)personality).getKeyStr())
				, "com.velvevik.orbit.ui.PersonalityUI.addSelectedPortsToPersonalityOfKeyStr(\"%s\")",((DbObject)personality).getKeyStr());
		OrbitIO.getApp().refreshCurrentView(false);
	};
	

	/**
	 * The pin menu relabels this action "Add Selected Pins" before showing it.
	 */
	protected Action mMoveSelectedPorts = new AbstractAction("Move Selected Pins")
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.size() != 1)
				return;
			
			Personality personality = selected.get(0);
			Cp.exec(()->PersonalityUI.moveSelectedPortsToPersonalityOfKeyStr(((DbObject)personality).getKeyStr())
					, "com.velvevik.orbit.ui.PersonalityUI.moveSelectedPortsToPersonalityOfKeyStr(\"%s\")",((DbObject)personality).getKeyStr());
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};	
	
	protected Action mRemoveSelectedPorts = new AbstractAction("Remove Selected Pins")
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.size() != 1)
				return;
			
			Personality personality = selected.get(0);
			Cp.exec(()->PersonalityUI.removeSelectedPortsFromPersonality(((DbObject)personality).getKeyStr())
					, "com.velvevik.orbit.ui.PersonalityUI.removeSelectedPortsFromPersonality(\"%s\")",((DbObject)personality).getKeyStr());
			OrbitIO.getApp().refreshCurrentView(false);
		}
	};	
	
	protected final ActionListener mAddSelectedDevices = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		
		Personality personality = selected.get(0);
		Cp.exec(()->PersonalityUI.addSelectedDevices(OrbitIO.getCurDb(), personality.getKeyStr())
				, "com.velvevik.orbit.ui.PersonalityUI.addSelectedDevices(curDb(), \"%s\")",  personality.getKeyStr());
		OrbitIO.getApp().refreshCurrentView(false);
	};
	
	/**
	 * Selects the personality's nets by name within its owner template. For a personality with no
	 * owner, dtName is null and is passed on as such.
	 */
	protected final ActionListener mSelectNets = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		
		Personality personality = selected.get(0);
		String pname = personality.getName();
		DeviceTemplate dt = personality.getOwner();
		String dtName = (dt != null ? dt.getKeyStr() : null);
		Cp.exec(()->PersonalityUI.selectNetsInPersonalityByDevTemp(pname, dtName)
			, "com.velvevik.orbit.ui.PersonalityUI.selectNetsInPersonalityByDevTemp (\"%s\", \"%s\")", pname, dtName);
		OrbitIO.getApp().refreshCurrentView(false);
	};
	
	protected final Action mSelectPorts = new AbstractAction("Select Pins")
	{
		public void actionPerformed(ActionEvent e) 
		{
			ArrayList<Personality> selPers = mTreePersonalities.getSelectedPersonalities();
			if (selPers.size() != 1)
				return;
			
			Cp.exec(()->PersonalityUI.selectObjectsOfPersonality(OrbitIO.getCurDb(),  selPers.get(0).getKeyStr())
					, "com.velvevik.orbit.ui.PersonalityUI.selectObjectsOfPersonality(curDb(), \"%s\")", selPers.get(0).getKeyStr());
			
		}
	};
	
	/**
	 * Unlike the net variant, this stops when the personality has no owner template.
	 */
	protected final ActionListener mSelectDevices = e -> 
	{	
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();

		if (selected.size() != 1)
			return;
		
		Personality personality = selected.get(0);
		String pname = personality.getName();
		DeviceTemplate dt = personality.getOwner();
		if (dt == null)
		return;
		String dtname = dt.getKeyStr()	;
		Cp.exec(()->PersonalityUI.selectDevicesInPersonalityByDevTemp(pname, dtname)
				, "com.velvevik.orbit.ui.PersonalityUI.selectDevicesInPersonalityByDevTemp (\"%s\", \"%s\")", pname, dtname);
		OrbitIO.getApp().refreshCurrentView(false);
	};

	/**
	 * Randomly assigns the selected pins on the chosen template's substrate to pin personalities.
	 */
	protected Action mDistributePorts = new AbstractAction("Distribute Selected Pins...")
	{
		// True as soon as any template on the substrate has a pin personality whose
		// PORT_ASSIGN_RATIO constraint is above 0. A missing constraint or a ratio of 0 does not
		// count, and when nothing qualifies a warning naming the substrate is logged.
		private boolean isDistributeOk(Substrate substrate) {
			Design design = OrbitIO.getCurDesign();
			Db db = design.getDb();
			for (DeviceTemplate devTemp : substrate.getDeviceTemplates()) {
				boolean any = 
				Personality.getPersonalities(devTemp,Personality.Type.PORT).anyMatch( p -> {
					Constraint<Long> c = Constraint.getConstraint(db, p, Constraint.PORT_ASSIGN_RATIO);
					if (c != null) {
						long ratio = c.getValue();
						if (ratio > 0)
							return true;
					}
					return false;
				});
				if (any) return true;
			}
			ALog.logWarn("Please define ratio pin personalities on "+substrate.getName() +" before distribution.");
			return false;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The "Design" row yields a null template, which is why the null check follows.
			DeviceTemplate devTemp = mTreePersonalities.getSelectedDeviceTemplates().get(0);
			if (devTemp == null)
				return;
			if (!hasSelectedPins(devTemp))
				return;

			// The assigner is addressed by substrate name, so the assignment covers that substrate
			// rather than only this template.
			String sName = devTemp.getSubstrate().getName();
			Cp.exec(()->PersonalityAssigner.assignSelectedRandomly(sName)
					, "com.velvevik.acl.optimizer.PersonalityAssigner.assignSelectedRandomly(\"%s\")", sName);
		}
		
	};

	/**
	 * Succeeds if the current design selection holds at least one pin whose template is devTemp
	 * itself, compared by identity. Otherwise it logs a warning that tells the user to select pins
	 * and set assignment ratios first.
	 */
	private static boolean hasSelectedPins(DeviceTemplate devTemp) {
		Design design = OrbitIO.getCurDesign();
		Selection selected = design.getCurSelection();
		PinInstance dp = null;
		for (PinInstance port : selected.get(PinInstance.class)) {
			DeviceTemplate dt = port.getDeviceTemplate();
			if (dt == devTemp) {
				dp = port;
				break;
			}
		}
		if (dp == null) {
			ALog.logWarn("Select pins on "+devTemp.getName()+" before distribution. Select Pin personalities and Edit... and then setup 'Assignment ratio's");
			return false;
		}
		return true;
	}

	/**
	 * Deletes each selected device personality. A confirmation is asked only when the personality
	 * still maps at least one Device, and a No answer skips just that personality. After each
	 * deletion the current view's canvas is refreshed, which expects that view to be a
	 * DesignView2D.
	 */
	protected ActionListener mDeleteDevicePersonality = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e) 
		{
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.isEmpty())
				return;
			
			for (Personality personality : selected)
			{
				boolean deleteMe = true;
				if (personality.getObjects().anyMatch(hi -> hi.second instanceof Device)) {
						String msg = String.format("Personality '%s' has related devices. Do you want to"
							+ "delete it?", personality.getKeyStr());
						int r = JOptionPane.showConfirmDialog(getContentPane(), msg, "Confirm Delete",
							JOptionPane.YES_NO_OPTION,
		                    JOptionPane.QUESTION_MESSAGE);
						deleteMe = (r==JOptionPane.YES_OPTION);
				}
				
				if (deleteMe)
				{
					String dtname = personality.getOwner().getKeyStr();
					Cp.exec(()->PersonalityUI.deletePersonalityOfDevTemp(personality.getName(), Personality.Type.DEVICE, dtname),
							"com.velvevik.orbit.ui.PersonalityUI.deletePersonalityOfDevTemp(\"%s\", com.velvevik.acl.db.std.Personality.Type.DEVICE, \"%s\")", personality.getName(), dtname);
					
					((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
				}
				
			}
		}
	};
	

	
	/**
	 * Removes every net from the single selected personality in one command.
	 */
	protected ActionListener mRemoveNets = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e) 
		{	
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.size() != 1)
				return;
			Personality personality = selected.get(0);
			String pname = personality.getKeyStr();
			Cp.exec(()->PersonalityUI.removeNetsFromPersonality(pname),
					"com.velvevik.orbit.ui.PersonalityUI.removeNetsFromPersonality(\"%s\")", pname);
			
		}
	};
	
	/**
	 * Removes each selected net from its parent personality. All removals happen inside one
	 * transaction that try-with-resources closes when the loop ends or throws. Afterwards the
	 * affected personality nodes rebuild their children.
	 */
	protected ActionListener mRemoveNet = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<APair<Personality, Net>> selected = mTreePersonalities.getSelectedPersonalityNets();
			
			// The paths are captured before any removal so that they still point at the
			// personality nodes that must be re-enumerated afterwards.
			TreePath selection[] = mTreePersonalities.getSelectionPaths();
			
			
			try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Remove Objects From Personality"))
			{
				for (APair<Personality, Net> pair : selected)
				{
					Personality personality = pair.first;
					Net net = pair.second;
					Cp.exec(()->PersonalityUI.removeDbObjectFromPersonality(getDevT().getKeyStr(), personality.getKeyStr(), "Net", net.getKeyStr())
							, "com.velvevik.orbit.ui.PersonalityUI.removeDbObjectFromPersonality(\"%s\", \"%s\", \"Net\", \"%s\")"
							, getDevT().getKeyStr(), personality.getKeyStr(), net.getKeyStr());
				}
			}
			reenumerateObjectsOfPersonality(selection);
			OrbitApp.getApp().refreshCurrentView(false);
		}
	};

	/**
	 * Templates of every device along the stored path, plus the path's anchor template.
	 */
	private Set<DeviceTemplate> getTemplates(StoredPath sp) {
		Set<DeviceTemplate> templates = new HashSet<DeviceTemplate>();
		for (Device d : sp.getPath()) {
			templates.add(d.getTemplate());
		}
		templates.add(sp.getAnchor());
		return templates;
	}
	
	/**
	 * For each template, every hierarchical instance is expanded into the templates along its
	 * device path; the union of all of them is returned.
	 */
	private Set<DeviceTemplate> getAncestorTemplates(Set<DeviceTemplate> ts) {
		return ts.stream()
				.flatMap( t -> t.getHierarchicalInstances().stream())
				.flatMap( dp -> dp.getDeviceTemplatePath(true))
				.collect(Collectors.toSet());
	}
	
	/**
	 * The possible owners are the templates along the map's stored path, their ancestors, and the
	 * current owner.
	 */
	private Set<DeviceTemplate> getPossibleOwners(DeviceTemplate owner, PersonalityMap pm) {
		Set<DeviceTemplate> possibleOwners = getTemplates(pm.getPath());
		Set<DeviceTemplate> ancestorTemplates = getAncestorTemplates(possibleOwners);
		// The possible owners are the templates along the pm's StoredPath, their ancestors,
		// and the current owner
		possibleOwners.addAll(ancestorTemplates);
		possibleOwners.add(owner);
		return possibleOwners;
	}
	
	/**
	 * A null left means this is the first set seen, so right is returned as is. Otherwise left is
	 * narrowed in place: {A, B, C} with {B, C, D} becomes {B, C}. An empty left stays empty.
	 */
	private Set<DeviceTemplate> intersection(Set<DeviceTemplate> left, Set<DeviceTemplate> right){
		if (left == null) return right;
		if (left.isEmpty()) return left;
		left.retainAll(right);
		return left;
	}
	
	/**
	 * Orders owner templates by name and, within each, the personalities of the given type
	 * alphanumerically, leaving out the excluded ones. With templates "top" and "alu", all of
	 * alu's personalities come first.
	 */
	private List<Personality> getPersonalitiesSortedByTemplateAndPersonality(Set<DeviceTemplate> owners,
			Set<Personality> exclude, Personality.Type type) {
		List<DeviceTemplate> sortedOwners = 
			owners.stream()
				.sorted( (t1, t2) -> t1.getName().compareTo(t2.getName()))
				.collect(Collectors.toList());
		List<Personality> sortedTargets = new LinkedList<Personality>();
		for (DeviceTemplate t : sortedOwners) {
			sortedTargets.addAll(
				Personality.getPersonalities(t, type)
					.filter(psn -> !exclude.contains(psn))
					.sorted(AUtil::compareAlphaNumericAccountForNone)
					.collect(Collectors.toList()));
		}
		return sortedTargets;
	}
	
	/**
	 * Builds the list of personalities the selected objects may move or copy to. For each selected
	 * pair it gathers the possible owners from every personality map of that object, then
	 * intersects the sets across pairs, so only templates valid for all selected objects remain.
	 * The personalities the objects already belong to are left out of the result.
	 */
	private <T extends DbObject> List<Object> getSortedTargetablePersonalities(List<APair<Personality, T>> selected,
			Personality.Type type, String dboTypeName) {
		Set<DeviceTemplate> owners = null;
		Set<Personality> originalPersonalities = new HashSet<Personality>(); 
		
		for (APair<Personality, T> pair : selected)
		{
			Personality psn = pair.first;
			T dbo = pair.second;

			Stream<PersonalityMap> pms = PersonalityMap.getPersonalityMaps(dbo, psn);

			DeviceTemplate owner = psn.getOwner();
			originalPersonalities.add(psn);
			Set<DeviceTemplate> possibleOwners = new HashSet<DeviceTemplate>();
			pms.forEach( pm -> { possibleOwners.addAll(getPossibleOwners(owner, pm)); });
			owners = intersection(owners, possibleOwners);
			// Once the intersection is empty no later pair can add to it, so the loop stops. An
			// object with no maps gives an empty set here, so the result is an empty list without
			// a warning.
			if (owners.isEmpty()) break;
		}
		
		// owners stays null only when the selection had no pairs at all.
		if (owners == null) {
			ALog.logWarn("No %s is selected!", dboTypeName);
			return Collections.emptyList();
		}
		
		// The list of personalities is handed back as List<Object> through a raw cast, since the
		// chooser works with plain objects.
		List<Object> list = (List<Object>)(List)getPersonalitiesSortedByTemplateAndPersonality(
				owners, originalPersonalities, type);
		
		return list;
	}
	
	
	
	/**
	 * Opens the chooser that copies or moves the selected pins to personalities the user picks
	 * from getSortedObjectList.
	 */
	protected ActionListener mMovePinToPersonalities = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			GetAnObjectChooserDlg.createDialog(OrbitIO.getMainWindow(), 
										 new MovePinToPersonalitiesChooserAdaptor(),
										 false);
		}
		
		// removeExisting starts true, meaning move. The chooser's single checkbox shows its
		// inverse, so it starts unchecked; checking it switches to copy.
		class MovePinToPersonalitiesChooserAdaptor implements GetAnObjectChooserHelper {
			private boolean removeExisting = true; 
			@Override
			public Db getDb() {
				return mDb;
			}

			@Override
			public String getTitle() {
				return "Copy or Move pin(s) to personalities";
			}

			@Override
			public String getUserObjectName() {
				return "Personality";
			}

			/**
			 * Inside one transaction, each selected pin is first removed (when moving) and then
			 * added to every picked personality. The removal command names only the pin, not the
			 * personality it came from.
			 */
			@Override
			public void doDoneCommand(List<Object> list)
			{
				ArrayList<APair<Personality, PinInstance>> selected = mTreePersonalities.getSelectedPersonalityPins();
				TreePath selection[] = mTreePersonalities.getSelectionPaths();
				
				try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(),
					removeExisting ? "Move pin(s) to Personality" : "Copy pin(s) to Personality"))
				{
					for (APair<Personality, PinInstance> pair : selected)
					{
						if (removeExisting)
						{
							Cp.exec(()->PersonalityUI.removePinFromPersonality(OrbitIO.getCurDb(), pair.second.getKeyStr())
									, "com.velvevik.orbit.ui.PersonalityUI.removePinFromPersonality(curDb(), \"%s\")", pair.second.getKeyStr());
						}
						for (Object obj : list)
						{
							
							Cp.exec(()->PersonalityUI.addPinToPersonality(OrbitIO.getCurDb(), pair.second.getKeyStr(), ((DbObject)obj).getKeyStr(), false)
									, "com.velvevik.orbit.ui.PersonalityUI.addPinToPersonality(curDb(), \"%s\", \"%s\", false)", pair.second.getKeyStr(), ((DbObject)obj).getKeyStr());
						}
					}
				}
				// Only a move changes what the source personalities contain, so only then are
				// their nodes told to rebuild their children.
				if (removeExisting)
					reenumerateObjectsOfPersonality(selection);
				OrbitApp.getApp().refreshCurrentView(false);
			}

			@Override
			public void doClosingCommand()
			{
			}

			/**
			 * Shows the name with the owner template in brackets, for example "VDD (alu)"; the
			 * personality must have an owner.
			 */
			@Override
			public String getObjectString(Object obj)
			{
				Personality psn = (Personality)obj;
				return String.format("%s (%s)", psn.getName(), psn.getOwner().getName());
			}

			@Override
			public Color getObjectColor(Object pers)
			{
				return ((Personality)pers).getColor();
			}

			/**
			 * Folds the device paths of all selected pins into one, starting from the first path
			 * and replacing the result with its commonParent with each further path.
			 */
			private DevicePath getCommonParentDevicePath(ArrayList<APair<Personality, PinInstance>> selected) {
				AMutableReference<DevicePath> ans = new AMutableReference<DevicePath>(null);
				
				for (APair<Personality, PinInstance> pair : selected)
				{
					pair.second.getDevice().getAllPaths()
					.forEach( dp ->
					{
						ans.set( (ans.get() == null) ? dp : ans.get().commonParent(dp));
					});
				}
				return ans.get();
			}

			@Override
			public List<Object> getSortedObjectList() {
				// Read at the moment the chooser asks, so the list reflects the tree selection at
				// that time.
				List<APair<Personality, PinInstance>> selected = mTreePersonalities.getSelectedPersonalityPins();
				return getSortedTargetablePersonalities(selected, Personality.Type.PORT, "pin");
			}

			@Override
			public int getNumCheckboxes() {
				return 1;
			}

			@Override
			public String getCheckboxTitle(int index) {
				return "Copy pin(s) to picked personailites, keeping current assignments.";
			}

			@Override
			public String getCheckboxTooltip(int index) { 
				return "Uncheck to Move pins to picked personalities.";
			}

			@Override
			public boolean getDefaultCheckboxValue(int index) {
				return !removeExisting;
			}

			/**
			 * The checkbox means "copy", so its new value is stored inverted.
			 */
			@Override
			public void notifyCheckboxChanged(String title, boolean newValue) {
				removeExisting = !newValue;
			} 
			
		};
		
	};
	
	/**
	 * Net version of the chooser. Its adaptor works like the pin one but removes and adds through
	 * the generic object commands with the "Net" type name.
	 */
	protected ActionListener mMoveNetToPersonalities = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			GetAnObjectChooserDlg.createDialog(OrbitIO.getMainWindow(), 
										 new MoveNetToPersonalitiesChooserAdaptor(),
										 false);
		}
		
		// removeExisting starts true (move) and the checkbox shows its inverse, as in the pin
		// adaptor.
		class MoveNetToPersonalitiesChooserAdaptor implements GetAnObjectChooserHelper {
			private boolean removeExisting = true; 
			@Override
			public Db getDb() {
				return mDb;
			}

			@Override
			public String getTitle() {
				return "Copy or Move net(s) to personalities";
			}

			@Override
			public String getUserObjectName() {
				return "Personality";
			}

			@Override
			public void doDoneCommand(List<Object> list)
			{
				ArrayList<APair<Personality, Net>> selected = mTreePersonalities.getSelectedPersonalityNets();
				
				TreePath selection[] = mTreePersonalities.getSelectionPaths();
				try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(),
					removeExisting ? "Move net(s) to Personality" : "Copy net(s) to Personality"))
				{
					for (APair<Personality, Net> pair : selected)
					{
						if (removeExisting)
						{
							Cp.exec(()->PersonalityUI.removeObjectFromPersonality(OrbitIO.getCurDb(), "Net", pair.second.getKeyStr())
									, "com.velvevik.orbit.ui.PersonalityUI.removeObjectFromPersonality(curDb(), \"Net\", \"%s\")", pair.second.getKeyStr());
						}
						for (Object obj : list)
						{
							Cp.exec(()->PersonalityUI.addObjectToPersonality(OrbitIO.getCurDb(), "Net", pair.second.getKeyStr(), ((DbObject)obj).getKeyStr(), false)
									, "com.velvevik.orbit.ui.PersonalityUI.addObjectToPersonality(curDb(), \"Net\", \"%s\", \"%s\", false)", pair.second.getKeyStr(), ((DbObject)obj).getKeyStr());
						}
					}
				}
				if (removeExisting)
					reenumerateObjectsOfPersonality(selection);
				OrbitApp.getApp().refreshCurrentView(false);
			}

			@Override
			public void doClosingCommand()
			{
			}

			@Override
			public String getObjectString(Object obj)
			{
				Personality psn = (Personality)obj;
				return String.format("%s (%s)", psn.getName(), psn.getOwner().getName());
			}

			@Override
			public Color getObjectColor(Object pers)
			{
				return ((Personality)pers).getColor();
			}

			/**
			 * Folds over the hierarchical instances of each net's template rather than over device
			 * paths.
			 */
			private DevicePath getCommonParentDevicePath(ArrayList<APair<Personality, Net>> selected)
			{
				AMutableReference<DevicePath> ans = new AMutableReference<DevicePath>(null);
				
				for (APair<Personality, Net> pair : selected)
				{
					pair.second.getDeviceTemplate()
					.getHierarchicalInstances()
					.forEach( dp ->
					{
						ans.set( (ans.get() == null) ? dp : ans.get().commonParent(dp));
					});
				}
				return ans.get();
			}

			@Override
			public List<Object> getSortedObjectList() {
				ArrayList<APair<Personality, Net>> selected = mTreePersonalities.getSelectedPersonalityNets();
				return getSortedTargetablePersonalities(selected, Personality.Type.NET, "net");
			}

			@Override
			public int getNumCheckboxes() {
				return 1;
			}

			@Override
			public String getCheckboxTitle(int index) {
				return "Copy net(s) to picked personailites, keeping current assignments.";
			}

			@Override
			public String getCheckboxTooltip(int index) { 
				return "Uncheck to Move nets to picked personalities.";
			}

			@Override
			public boolean getDefaultCheckboxValue(int index) {
				return !removeExisting;
			}

			@Override
			public void notifyCheckboxChanged(String title, boolean newValue) {
				removeExisting = !newValue;
			} 
			
		};
		
	};
	
	/**
	 * Device version of the chooser, using the generic object commands with the "Device" type
	 * name.
	 */
	protected ActionListener mMoveDeviceToPersonalities = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			GetAnObjectChooserDlg.createDialog(OrbitIO.getMainWindow(), 
										 new MoveDeviceToPersonalitiesChooserAdaptor(),
										 false);
		}
		
		// Same checkbox inversion and move-then-add sequence as the net adaptor.
		class MoveDeviceToPersonalitiesChooserAdaptor implements
				GetAnObjectChooserHelper
		{
			private boolean removeExisting = true;
			
			@Override
			public Db getDb()
			{
				return mDb;
			}

			@Override
			public String getTitle()
			{
				return "Copy or Move Device(s) to personalities";
			}

			@Override
			public String getUserObjectName()
			{
				return "Personality";
			}

			@Override
			public void doDoneCommand(List<Object> list)
			{
				ArrayList<APair<Personality, Device>> selected = mTreePersonalities.getSelectedPersonalityDevices();
				TreePath selection[] = mTreePersonalities.getSelectionPaths();
				try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(),
					removeExisting ? "Move Device(s) to Personality" : "Copy Device(s) to Personality"))
				{
					for (APair<Personality, Device> pair : selected)
					{
						if (removeExisting)
						{
							Cp.exec(()->PersonalityUI.removeObjectFromPersonality(OrbitIO.getCurDb(), "Device", pair.second.getKeyStr())
									, "com.velvevik.orbit.ui.PersonalityUI.removeObjectFromPersonality(curDb(), \"Device\", \"%s\")", pair.second.getKeyStr());
						}
						for (Object obj : list)
						{
							Cp.exec(()->PersonalityUI.addObjectToPersonality(OrbitIO.getCurDb(), "Device", pair.second.getKeyStr(), ((DbObject)obj).getKeyStr(), false)
									, "com.velvevik.orbit.ui.PersonalityUI.addObjectToPersonality(curDb(), \"Device\", \"%s\", \"%s\", false)", pair.second.getKeyStr(), ((DbObject)obj).getKeyStr());
						}
					}
				}
				if (removeExisting)
					reenumerateObjectsOfPersonality(selection);
				OrbitApp.getApp().refreshCurrentView(false);
			}

			@Override
			public void doClosingCommand()
			{
			}

			@Override
			public String getObjectString(Object obj)
			{
				Personality psn = (Personality)obj;
				return String.format("%s (%s)", psn.getName(), psn.getOwner().getName());
			}

			@Override
			public Color getObjectColor(Object pers)
			{
				return ((Personality)pers).getColor();
			}

			private DevicePath getCommonParentDevicePath(ArrayList<APair<Personality, Device>> selected)
			{
				AMutableReference<DevicePath> ans = new AMutableReference<DevicePath>(null);
				for (APair<Personality, Device> pair : selected)
				{
					pair.second.getTemplate()
					.getHierarchicalInstances()
					.forEach( dp ->
					{
						ans.set( (ans.get() == null) ? dp : ans.get().commonParent(dp));
					});
				}
				return ans.get();
			}

			@Override
			public List<Object> getSortedObjectList()
			{
				List<APair<Personality, Device>> selected = mTreePersonalities.getSelectedPersonalityDevices();
				return getSortedTargetablePersonalities(selected, Personality.Type.DEVICE, "device");
			}

			@Override
			public int getNumCheckboxes()
			{
				return 1;
			}

			@Override
			public String getCheckboxTitle(int index)
			{
				return "Copy Device(s) to picked personailites, keeping current assignments.";
			}

			@Override
			public String getCheckboxTooltip(int index)
			{
				return "Uncheck to Move nets to picked personalities.";
			}

			@Override
			public boolean getDefaultCheckboxValue(int index)
			{
				return !removeExisting;
			}

			@Override
			public void notifyCheckboxChanged(String title, boolean newValue)
			{
				removeExisting = !newValue;
			}
		};
	};
	
	/**
	 * Invalidates the children of the personality nodes that were parents of the given paths, so
	 * those nodes rebuild their object lists from the database; a node listed twice is simply
	 * invalidated twice.
	 */
	private void reenumerateObjectsOfPersonality(TreePath[] selPaths) {
		List<PersonalityNode> refreshNodes = mTreePersonalities.getPersonalityNodesOfSelectedObjects(selPaths);
		for (PersonalityNode node : refreshNodes) {
			node.invalidateChildren();
		}
	}
	
	/**
	 * Pin counterpart of mRemoveNet: one transaction, then re-enumeration of the affected
	 * personality nodes from paths captured first.
	 */
	protected ActionListener mRemovePin = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<APair<Personality, PinInstance>> selected = mTreePersonalities.getSelectedPersonalityPins();
			TreePath selection[] = mTreePersonalities.getSelectionPaths();
			try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Remove Objects From Personality"))
			{
				for (APair<Personality, PinInstance> pair : selected)
				{
					Personality personality = pair.first;
					PinInstance pinInstance = pair.second;
					Cp.exec(()->PersonalityUI.removeDbObjectFromPersonality(getDevT().getKeyStr(), personality.getKeyStr(), "PinInstance", pinInstance.getKeyStr())
							, "com.velvevik.orbit.ui.PersonalityUI.removeDbObjectFromPersonality(\"%s\", \"%s\", \"PinInstance\", \"%s\")"
							, getDevT().getKeyStr(), personality.getKeyStr(), pinInstance.getKeyStr());
				}
			}
			reenumerateObjectsOfPersonality(selection);
			OrbitApp.getApp().refreshCurrentView(false);
		}
	};
	
	/**
	 * Device counterpart of mRemoveNet, with the same transaction and re-enumeration order.
	 */
	protected ActionListener mRemoveDevice = new ActionListener() 
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<APair<Personality, Device>> selected = mTreePersonalities.getSelectedPersonalityDevices();
			TreePath selection[] = mTreePersonalities.getSelectionPaths();
			try(DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Remove Objects From Personality"))
			{
				for (APair<Personality, Device> pair : selected)
				{
					Personality personality = pair.first;
					Device device = pair.second;
					Cp.exec(()->PersonalityUI.removeDbObjectFromPersonality(getDevT().getKeyStr(), personality.getKeyStr(), "Device", device.getKeyStr())
							, "com.velvevik.orbit.ui.PersonalityUI.removeDbObjectFromPersonality(\"%s\", \"%s\", \"Device\", \"%s\")"
							, getDevT().getKeyStr(), personality.getKeyStr(), device.getKeyStr());
				}
			}
			reenumerateObjectsOfPersonality(selection);
			OrbitApp.getApp().refreshCurrentView(false);
		}
	};
	
	/**
	 * Net counterpart of mDeleteDevicePersonality. It confirms only when nets are still mapped,
	 * deletes per personality, and refreshes the 2D canvas after each deletion.
	 */
	protected ActionListener mDeleteNetPersonality = e -> 
	{	
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();

		if (selected.isEmpty())
			return;
		
		for (Personality personality : selected)
		{
			boolean deleteMe = true;
			if (personality.getObjects().anyMatch(hi -> hi.second instanceof Net)) {
					String msg = String.format("Personality '%s' has related nets. Do you want to"
						+ "delete it?",personality.getKeyStr());
					int r = JOptionPane.showConfirmDialog(getContentPane(), msg, "Confirm Delete",
						JOptionPane.YES_NO_OPTION,
	                    JOptionPane.QUESTION_MESSAGE);
					deleteMe = (r==JOptionPane.YES_OPTION);
			}
			
			if (deleteMe)
			{
				String dtname = personality.getOwner().getKeyStr();
				Cp.exec(()->PersonalityUI.deletePersonalityOfDevTemp(personality.getName(), Personality.Type.NET, dtname),
						"com.velvevik.orbit.ui.PersonalityUI.deletePersonalityOfDevTemp(\"%s\", com.velvevik.acl.db.std.Personality.Type.NET, \"%s\")", personality.getName(), dtname);
				
				((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
			}
			
		}
	};

	/**
	 * Pin counterpart, asking for confirmation only when pins are still mapped.
	 */
	protected Action mDeletePortPersonality = new AbstractAction("Delete")
	{
		public void actionPerformed(ActionEvent e)
		{
			ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
			if (selected.isEmpty())
				return;

			for (Personality personality : selected)
			{
				boolean deleteMe = true;
				if (personality.getObjects().anyMatch(hi -> hi.second instanceof PinInstance)) {
					String msg = String.format("Personality '%s' has related pins. Do you want to delete it?",personality.getKeyStr());
					int r = JOptionPane.showConfirmDialog(getContentPane(), msg, "Confirm Delete",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					deleteMe = (r==JOptionPane.YES_OPTION);
				}

				if (deleteMe) {
					String dtname = personality.getOwner().getKeyStr();
					Cp.exec(()->PersonalityUI.deletePersonalityOfDevTemp(personality.getName(), Personality.Type.PORT, dtname),
							"com.velvevik.orbit.ui.PersonalityUI.deletePersonalityOfDevTemp(\"%s\", com.velvevik.acl.db.std.Personality.Type.PORT, \"%s\")", personality.getName(), dtname);

					((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
				}

			}
		}
	};
	
	/**
	 * Filters the device chooser to the devices of the one selected personality, by its key
	 * string.
	 */
	protected ActionListener mFilterDevices = e -> 
	{
		ArrayList<Personality> selected = mTreePersonalities.getSelectedPersonalities();
		if (selected.size() != 1)
			return;
		Personality personality = selected.get(0);
		mDeviceChooserPanel.setFilter("personality",personality.getKeyStr());
	};
	
	/**
	 * Builds a new menu on every call but reuses the shared Action fields. Their enabled state,
	 * and the relabel of mMoveSelectedPorts, therefore persist on those Actions after the menu
	 * closes. Type-level items need exactly one type row, and per-personality items need exactly
	 * one personality; moving or removing selected pins also needs at least one pin selected in
	 * the design.
	 */
	void showPinPersonalityPopupMenu(Component invoker, int x, int y)
	{
		JPopupMenu menu = new JPopupMenu();
		Action itemAdd = mAddNewPortPersonality;
		Action mItemCopy = mCopyPortPersonality;
		Action mItemEdit = mEditPortPersonality;
		Action mItemDelete = mDeletePortPersonality;
		Action mItemDeleteAll = mDeleteAllPinPersonalities;
		Action mItemMoveSelectedPorts = mMoveSelectedPorts;
		Action mItemRemoveSelectedPorts = mRemoveSelectedPorts;
		Action mItemPickPortsToAdd = mPickPortsToAdd;
		Action mItemSelectPorts = mSelectPorts;
		Action mItemDistributePorts = mDistributePorts;
		Action mItemHighlight = mHighlightPersonality;
		
		// "Name" is Action.NAME, so this changes the label the menu item shows.
		mItemMoveSelectedPorts.putValue("Name", "Add Selected Pins");

		menu.add(itemAdd);
		menu.add(mItemCopy);
		menu.add(mItemEdit);
		menu.add(mItemDelete);
		menu.add(mItemDeleteAll);
		menu.add(mItemMoveSelectedPorts);
		menu.add(mItemRemoveSelectedPorts);
		menu.add(mItemPickPortsToAdd);
		menu.add(mItemSelectPorts);
		menu.add(mItemDistributePorts);
		menu.add(mItemHighlight);
		
		
		ArrayList<Personality> selPers = mTreePersonalities.getSelectedPersonalities();
		List<Personality.Type> selPersonalityTypes = mTreePersonalities.getSelectedPersonityTypes();
		Design design = OrbitIO.getCurDesign();
		Selection selection = design.getCurSelection();
		boolean selPins = selection.getCount(PinInstance.class) > 0;
		itemAdd.setEnabled(selPersonalityTypes.size()==1);
		mItemCopy.setEnabled(selPersonalityTypes.size()==1);
		mItemEdit.setEnabled(selPers.size()==1);
		mItemDelete.setEnabled(!selPers.isEmpty());
		mItemMoveSelectedPorts.setEnabled(selPers.size() == 1 && selPins);
		mItemRemoveSelectedPorts.setEnabled(selPers.size()==1 && selPins);
		mItemPickPortsToAdd.setEnabled(selPers.size() == 1);
		mItemSelectPorts.setEnabled(selPers.size()==1);
		mItemDistributePorts.setEnabled(selPersonalityTypes.size()==1);
		mItemDeleteAll.setEnabled(selPersonalityTypes.size()==1);
		// Overrides the enable just set two lines above, so picking pins always stays disabled.
		mItemPickPortsToAdd.setEnabled(false); // this is currently not supported
		mItemHighlight.setEnabled(!selPers.isEmpty());
		
		OrbitIO.getGuiWorkspace().beautify(menu);
		menu.show(invoker, x, y);
	}
	
	/**
	 * Net personality menu, rebuilt on every show. Each item wraps one of the listener fields in a
	 * fresh Action, and when exactly one personality is selected, items from the object action
	 * registry are appended.
	 */
	JPopupMenu mNetPersonalityPopupMenu = new JPopupMenu()
	{
	
		protected Action mItemAdd, mItemDeleteAll, mItemEdit, mItemDelete, mItemAddSelectedNets, mItemSelectNets, mItemDeleteNets, mItemHighlight, mItemRemoveSelectedNets;
	
			// Wraps a listener in a new Action, adds it to this menu and returns it so prepare can
			// set its enabled state.
			protected Action add(String text, ActionListener listener)
			{
				Action action = new AbstractAction(text)
				{
					protected ActionListener mListener = listener;
					public void actionPerformed(ActionEvent e) 
					{
						mListener.actionPerformed(e);
					}
				};
				add(action);
				return action;
			}
	
			public void show(Component invoker, int x, int y)
			{
				prepare(x, y);
				OrbitIO.getGuiWorkspace().beautify(this);
				super.show(invoker, x, y);
			}
	
			protected void prepare(int x, int y)
			{
				// Everything is removed first because the registry items depend on the current
				// selection.
				removeAll();
				OrbitGuiWS gws = OrbitIO.getApp().getWorkspace();
				ObjectActionRegistry oar = gws.getObjectActionRegistry();
			
				ArrayList<Personality> selPers = mTreePersonalities.getSelectedPersonalities();

				List<Personality.Type> selPersonalityTypes = mTreePersonalities.getSelectedPersonityTypes();

				mItemAdd = add("Add...", mAddNewNetPersonality);
				mItemDeleteAll = add("Delete All", mDeleteAllNetPersonalities);
				mItemEdit = add("Edit...", mEditNetPersonality);
				mItemDelete = add("Delete", mDeleteNetPersonality);
				mItemDeleteNets = add("Remove Nets from Personality", mRemoveNets);
				mItemAddSelectedNets = add("Add Selected Nets", mAddSelectedNets);
				mItemRemoveSelectedNets = add("Remove Selected Nets", mRemoveSelectedNets);
				mItemSelectNets = add("Select Nets", mSelectNets);
				mItemHighlight = add("Highlight", mHighlightPersonality);
				
				
				// The registry items are grouped by first word; any item whose action is named
				// "Selected" is left out.
				if(selPers.size() == 1){
					// should have only 1 object
					HierInst<Personality> hdbo = new HierInst<Personality>(null,selPers.get(0));
					List<JMenuItem> objItems = AMenuUtil.groupByFirstWord(oar.getJMenuItems(hdbo));;
					for(JMenuItem item: objItems){
						if(!item.getAction().getValue("Name").equals("Selected"))
							add(item);
					}
				}

				mItemAdd.setEnabled(selPersonalityTypes.size()==1);
				mItemDeleteAll.setEnabled(selPersonalityTypes.size()==1);
				mItemEdit.setEnabled(selPers.size()==1);
				mItemDelete.setEnabled(!selPers.isEmpty());
				mItemAddSelectedNets.setEnabled (selPers.size()==1);
				mItemRemoveSelectedNets.setEnabled(selPers.size()==1);
				mItemSelectNets.setEnabled(selPers.size()==1);
				mItemDeleteNets.setEnabled(selPers.size()==1);
				mItemHighlight.setEnabled(!selPers.isEmpty());
			}
	};
	
	/**
	 * Menu for nets selected under personalities. "Copy or Move" is always enabled, while "Remove"
	 * needs at least one net. A single net gets registry items for that net at the editor
	 * template's path; several nets are gathered into one Selection at that path and get the items
	 * for the whole selection.
	 */
	JPopupMenu mNetObjectPersonalityPopupMenu = new JPopupMenu()
	{
		public void show(Component invoker, int x, int y)
		{
			prepare();
			OrbitIO.getGuiWorkspace().beautify(this);
			super.show(invoker, x, y);
		}
		
		protected Action add(String text, ActionListener listener)
		{
			Action action = new AbstractAction(text)
			{
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) 
				{
					mListener.actionPerformed(e);
				}
			};
			add(action);
			return action;
		}
		
		protected void prepare()
		{
			removeAll();
			ArrayList<APair<Personality, Net>> selNets = mTreePersonalities.getSelectedPersonalityNets();
			Action itemDelete = add("Remove from Personality", mRemoveNet);
			add("Copy or Move to Personality", mMoveNetToPersonalities);
			itemDelete.setEnabled(!selNets.isEmpty());
			
			OrbitGuiWS gws = OrbitIO.getApp().getWorkspace();
			ObjectActionRegistry oar = gws.getObjectActionRegistry();
			
			addSeparator();
			
			if (selNets.size() == 1)
			{
				Net net = selNets.get(0).getSecond();
				DevicePath path = new DevicePath(mDevT);
				for (JMenuItem item : oar.getJMenuItems(new HierInst<Net>(path, net)))
				{
					add(item);
				}
			}
			else
			{
				Selection sel = new Selection(mDb);
				for (APair<Personality, Net> psnNet : selNets)
				{
					sel.add(new DevicePath(mDevT), psnNet.getSecond());
				}
				for (JMenuItem item : oar.getJMenuItems(sel))
				{
					add(item);
				}
			}
		}
	};
	
	/**
	 * Menu for pins under personalities; it offers only remove and copy/move, with no registry
	 * items.
	 */
	JPopupMenu mPinObjectPersonalityPopupMenu = new JPopupMenu()
	{
		public void show(Component invoker, int x, int y)
		{
			prepare(x, y);
			OrbitIO.getGuiWorkspace().beautify(this);
			super.show(invoker, x, y);
		}
		
		protected Action add(String text, ActionListener listener)
		{
			Action action = new AbstractAction(text)
			{
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) 
				{
					mListener.actionPerformed(e);
				}
			};
			add(action);
			return action;
		}
		
		protected Action mItemDelete, mItemMove;

		protected void prepare(int x, int y)
		{
			removeAll();
			ArrayList<APair<Personality, PinInstance>> selPins = mTreePersonalities.getSelectedPersonalityPins();
			mItemDelete = add("Remove from Personality", mRemovePin);
			mItemMove = add("Copy or Move to Personality", mMovePinToPersonalities);
			mItemDelete.setEnabled(selPins.size() > 0);
		}
	};
	
	/**
	 * Menu for devices under personalities, built like the net object menu except that a single
	 * device's registry items are grouped by first word.
	 */
	JPopupMenu mDeviceObjectPersonalityPopupMenu = new JPopupMenu()
	{
		public void show(Component invoker, int x, int y)
		{
			prepare();
			OrbitIO.getGuiWorkspace().beautify(this);
			super.show(invoker, x, y);
		}
		
		protected Action add(String text, ActionListener listener)
		{
			Action action = new AbstractAction(text)
			{
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) 
				{
					mListener.actionPerformed(e);
				}
			};
			add(action);
			return action;
		}
		
		protected void prepare()
		{
			removeAll();
			ArrayList<APair<Personality, Device>> selDevices = mTreePersonalities.getSelectedPersonalityDevices();
			Action itemDelete = add("Remove from Personality", mRemoveDevice);
			add("Copy or Move to Personality", mMoveDeviceToPersonalities);
			itemDelete.setEnabled(!selDevices.isEmpty());
			
			OrbitGuiWS gws = OrbitIO.getApp().getWorkspace();
			ObjectActionRegistry oar = gws.getObjectActionRegistry();
			
			addSeparator();
			
			if (selDevices.size() == 1)
			{
				Device device = selDevices.get(0).getSecond();
				DevicePath path = new DevicePath(mDevT);
				for (JMenuItem item : AMenuUtil.groupByFirstWord(oar.getJMenuItems(new HierInst<Device>(path, device))))
				{
					add(item);
				}
			}
			else
			{
				Selection sel = new Selection(mDb);
				for (APair<Personality, Device> psnDevice : selDevices)
				{
					sel.add(new DevicePath(mDevT), psnDevice.getSecond());
				}
				for (JMenuItem item : oar.getJMenuItems(sel))
				{
					add(item);
				}
			}
		}
	};
	

	/**
	 * Unlike the other menus, these items are added once, in field initializers that run when the
	 * menu is constructed. They capture the listener fields declared earlier in this class, all of
	 * which are already set at that point, and prepare only updates their enabled state.
	 */
	JPopupMenu mDevicePersonalityPopupMenu = new JPopupMenu()
	{
		protected Action mItemAdd = add("Add...", mAddNewDevicePersonality);
		protected Action mItemEdit = add("Edit...", mEditDevicePersonality);
		protected Action mItemDeleteAll = add("Delete All", mDeleteAllDevicePersonalities);
		protected Action mItemDelete = add("Delete", mDeleteDevicePersonality);
		protected Action mItemAddSelected = add("Add Selected Devices", mAddSelectedDevices);
		protected Action mItemSelectDevices = add("Select Devices", mSelectDevices);
		

		protected Action add(String text, ActionListener listener)
		{
			Action action = new AbstractAction(text)
			{
				protected ActionListener mListener = listener;
				public void actionPerformed(ActionEvent e) 
				{
					mListener.actionPerformed(e);
				}
			};
			add(action);
			return action;
		}
		
		public void show(Component invoker, int x, int y)
		{
			prepare(x, y);
			OrbitIO.getGuiWorkspace().beautify(this);
			super.show(invoker, x, y);
		}
	
		protected void prepare(int x, int y)
		{
			ArrayList<Personality> selPers = mTreePersonalities.getSelectedPersonalities();
			List<Personality.Type> selPersonalityTypes = mTreePersonalities.getSelectedPersonityTypes();
			
			mItemAdd.setEnabled(selPersonalityTypes.size()==1);
			mItemEdit.setEnabled(selPers.size()==1);
			mItemDelete.setEnabled(!selPers.isEmpty());
			mItemAddSelected.setEnabled(selPers.size()==1);
			mItemSelectDevices.setEnabled(selPers.size()==1);
			mItemDeleteAll.setEnabled(selPersonalityTypes.size()==1);
		}
	};
	
	/**
	 * Chooses the menu in a fixed order: exactly one personality picks the menu for its type;
	 * otherwise exactly one type row picks the menu for that type; otherwise selected nets, then
	 * pins, then devices under personalities. Two personalities and nothing else match none of
	 * these, so no menu opens.
	 */
	protected PersonalitiesTree.PopupMenuHandler mTreePopupMenuHandler 
		= new PersonalitiesTree.PopupMenuHandler()
	{
		public void handlePopup(int x, int y)
		{
			ArrayList<Personality> selPers = mTreePersonalities.getSelectedPersonalities();
			List<Personality.Type> selPersonalityTypes = mTreePersonalities.getSelectedPersonityTypes();

			ArrayList<APair<Personality, Net>> selNets = mTreePersonalities.getSelectedPersonalityNets();
			ArrayList<APair<Personality, PinInstance>> selPins = mTreePersonalities.getSelectedPersonalityPins();
			ArrayList<APair<Personality, Device>> selDevices = mTreePersonalities.getSelectedPersonalityDevices();
			
			if (selPers.size() == 1)
			{
				Personality p = selPers.get(0);
				if (p.getType() == Personality.Type.DEVICE)
				{
					mDevicePersonalityPopupMenu.show(mTreePersonalities, x, y);
				}
				else if (p.getType() == Personality.Type.PORT)
				{
					showPinPersonalityPopupMenu(mTreePersonalities, x, y);
				}
				else if (p.getType() == Personality.Type.NET)
				{
					mNetPersonalityPopupMenu.show(mTreePersonalities, x, y);
				}
			}
			else if (selPersonalityTypes.size() == 1)
			{
				Personality.Type t = selPersonalityTypes.get(0);
				if (t == Personality.Type.DEVICE)
				{
					mDevicePersonalityPopupMenu.show(mTreePersonalities, x, y);
				}
				if (t == Personality.Type.PORT)
				{
					showPinPersonalityPopupMenu(mTreePersonalities, x, y);
				}
				if (t == Personality.Type.NET)
				{
					mNetPersonalityPopupMenu.show(mTreePersonalities, x, y);
				}
			}
			else if (selNets.size() > 0)
			{
				mNetObjectPersonalityPopupMenu.show(mTreePersonalities, x, y);
			}
			else if (selPins.size() > 0)
			{
				mPinObjectPersonalityPopupMenu.show(mTreePersonalities, x, y);
			}
			else if (selDevices.size() > 0)
			{
				mDeviceObjectPersonalityPopupMenu.show(mTreePersonalities, x, y);

			}
		}
	};
	
	/**
	 * Runs enableButtons on every selection change in the tree.
	 */
	protected TreeSelectionListener mPersonalitySelListener = e -> 
	{
		enableButtons();
	};

	/**
	 * Installs one handler as transfer handler and drop listener on both the personalities tree
	 * and the device chooser's tree, so devices can be dragged from either. dragOver only accepts
	 * drops onto the personalities tree.
	 */
	protected void initDAndD()
	{
		DbItemDnDHandler h = new DbItemDnDHandler();
		mTreePersonalities.setTransferHandler(h);
		mTreePersonalities.setDropTarget(new DropTarget(mTreePersonalities, h));
		mTreePersonalities.setDragEnabled(true);
		
		mDeviceChooserPanel.mTreeDevices.setTransferHandler(h);
		mDeviceChooserPanel.mTreeDevices.setDropTarget(new DropTarget(mDeviceChooserPanel.mTreeDevices, h));
		mDeviceChooserPanel.mTreeDevices.setDragEnabled(true);
	}
	
	/**
	 * Writes the net constraints of the personality named in the dialog. Only match-length and
	 * power come from the dialog; star topology and keep-gap are passed as false and the gap as 0,
	 * formatted "0L" in the command text.
	 */
	protected void doNetConstraintUpdateCommands(NetPersonalityEditDlg dlg, String templateName)
	{		
		boolean matchLength = dlg.getMatchLength();
		boolean starTopology = false; // Star Topology is not currently supported.
		boolean power = dlg.getPower();
		boolean keepGap = false;
		long gapDistance = 0;
		Cp.exec(()->PersonalityUI.setPersonalityNetByDevTempConstraints(dlg.getPersonalityName(), templateName, matchLength, starTopology, power, keepGap, gapDistance)
			,"com.velvevik.orbit.ui.PersonalityUI.setPersonalityNetByDevTempConstraints (\"%s\", \"%s\", %b, %b, %b, %b, %dL)"
			,dlg.getPersonalityName(), templateName, matchLength, starTopology, power, keepGap, gapDistance);
	}
	
	/**
	 * The swap flag is turned into text only for the command string. With ratio 4 and swapping
	 * allowed, the text ends "4L, true)".
	 */
	protected void doPortConstraintUpdateCommands(PortPersonalityEditDlg dlg, String templateName)
	{		
		long ratio = dlg.getPortAssignRatio();
		String swap = Boolean.toString(dlg.isAllowSwapping());
		Cp.exec(()->PersonalityUI.setPersonalityByDevTempPortConstraints(dlg.getPersonalityName(), templateName, ratio, dlg.isAllowSwapping())
				, "com.velvevik.orbit.ui.PersonalityUI.setPersonalityByDevTempPortConstraints (\"%s\", \"%s\", %dL, %s)", dlg.getPersonalityName(), templateName, ratio, swap);
	}
	
	/**
	 * Always writes both the grid and the area, so clearing either in the dialog stores zeros. A
	 * missing grid becomes origin and deltas 0; a missing area becomes 0, 0, 0, 0 and leaves the
	 * exclusive flag untouched. A present area is passed as left, bottom, right, top, followed by
	 * the exclusive flag.
	 */
	protected void doGridAreaUpdateCommands(DevicePersonalityEditDlg dlg, String templateName)
	{
		
		AGrid grid = dlg.getGrid();
		if (grid != null)
		{
			Cp.exec(()->PersonalityUI.setPersonalityPlacementGridByDevTemp(dlg.getPersonalityName(), templateName, grid.getOrignX(), grid.getOrignY(), grid.getDeltaX(), grid.getDeltaY())
					, "com.velvevik.orbit.ui.PersonalityUI.setPersonalityPlacementGridByDevTemp(\"%s\", \"%s\", %dL, %dL, %dL, %dL)"
					, dlg.getPersonalityName(), templateName, grid.getOrignX(), grid.getOrignY(), grid.getDeltaX(), grid.getDeltaY());
		}
		else
		{
			Cp.exec(()->PersonalityUI.setPersonalityPlacementGridByDevTemp(dlg.getPersonalityName(), templateName, 0L, 0L, 0L, 0L)
					, "com.velvevik.orbit.ui.PersonalityUI.setPersonalityPlacementGridByDevTemp(\"%s\", \"%s\", 0, 0, 0, 0)"
					, dlg.getPersonalityName(), templateName);

		}
		
		ARect area = dlg.getPlacementArea();
		if (area != null)
		{
			Cp.exec(()->PersonalityUI.setPersonalityPlacementAreaByDevTemp(dlg.getPersonalityName(), templateName, area.left(), area.bottom(), area.right(), area.top())
					, "com.velvevik.orbit.ui.PersonalityUI.setPersonalityPlacementAreaByDevTemp(\"%s\", \"%s\", %dL, %dL, %dL, %dL)"
					, dlg.getPersonalityName(), templateName, area.left(), area.bottom(), area.right(), area.top());
			Cp.exec(()->PersonalityUI.setPersonalityPlacementAreaExclusiveByDevTemp(dlg.getPersonalityName(), templateName, dlg.getPlacementAreaExclusive())
					, "com.velvevik.orbit.ui.PersonalityUI.setPersonalityPlacementAreaExclusiveByDevTemp(\"%s\", \"%s\", %b)"
					, dlg.getPersonalityName(), templateName, dlg.getPlacementAreaExclusive());
		
		}
		else
		{
			Cp.exec(()->PersonalityUI.setPersonalityPlacementAreaByDevTemp(dlg.getPersonalityName(), templateName, 0L, 0L, 0L, 0L)
					, "com.velvevik.orbit.ui.PersonalityUI.setPersonalityPlacementAreaByDevTemp(\"%s\", \"%s\", 0, 0, 0, 0)"
					, dlg.getPersonalityName(), templateName);
		}
		
	}
	
	/**
	 * One renderer draws every row, so each call must reset the background and opacity it changed
	 * for an earlier row.
	 */
	protected class PTCellRenderer extends ATreeCellRenderer
	{
		public Component getTreeCellRendererComponent(JTree tree, 
									 				  Object value,
									 				  boolean selected,
									 				  boolean expanded, 
									 				  boolean leaf, 
									 				  int row,
									 				  boolean hasFocus)
		{
			Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			// Only the drop-target row is drawn opaque light grey; every other row is made
			// non-opaque with a fully transparent background.
			if (((PersonalitiesTree)tree).mDropTaget == value)
			{
				setBackground(Color.LIGHT_GRAY);
				 setOpaque(true);
			}
			else
			{
				setOpaque(false);
				setBackground(new Color(0x00000000, true));
			}
			
			if (value instanceof PersonalityNode)
			{
				PersonalityNode persNode = (PersonalityNode)value;
				Personality p = persNode.mPersonality;
				
				Color color = p.getColor();
				if (c != null)
					setIcon(new AColorIcon(ICON_WIDTH, ICON_HEIGHT, color));
				// The label counts the node's children, for example "GND (5)" for a personality
				// with five objects.
				setText(p.getName() + " (" + persNode.getChildCount() + ")");
			}
			if (value instanceof PersonalityTypeNode)
			{
				Personality.Type t = ((PersonalityTypeNode)value).mType;
				setIcon(PersonalityUI.getIconForPersonalityType(t));
			}
			if (value instanceof DevTempNode)
			{
				DeviceTemplate aDT = ((DevTempNode)value).mDevTemp;
				if (aDT != null)
				{
					setIcon(DbExplorerPanel.getIconForTemplate(aDT));
				}
				else
				{
					setIcon(DbExplorerPanel.getFolderIcon());
				}
			}
			
			return c;
		}
	}
	
	/**
	 * Supplies drags of devices from either tree and accepts move drops onto personality nodes of
	 * the personalities tree. It also acts as the DropTargetListener, which keeps the drop
	 * highlight in step with the pointer.
	 */
	protected class DbItemDnDHandler extends TransferHandler
		implements DropTargetListener
	{
		
		public int getSourceActions(JComponent c)
		{
			return DnDConstants.ACTION_MOVE;
		}

		/**
		 * Returning null when no devices are selected means no drag starts. From the personalities
		 * tree any selected device node counts; from the chooser, non-device values are filtered
		 * out.
		 */
		protected Transferable createTransferable(JComponent c) 
		{
			List<Device> devices = null;
			
			if (c == mTreePersonalities)
			{
				devices = mTreePersonalities.getSelectedDevices();
			}
			else if (c == mDeviceChooserPanel.mTreeDevices)
			{
				devices = new ArrayList<Device>();
				
				for (Object o : mDeviceChooserPanel.getSelectedValues())
				{
					if (o instanceof Device)
						devices.add((Device)o);
				}
			}
			
			if (devices == null || devices.isEmpty())
				return null;
			
			return new DbTransferable(c, devices);
		}
		
		/**
		 * Reassigns the dropped devices to the personality under the pointer. It returns false
		 * when the pointer is not over a personality or the data is missing.
		 */
		public boolean importData(JComponent tgtComp, Transferable t) 
		{
			DbTransferData data = getDbTransferData(t);
			
			if (tgtComp == mTreePersonalities &&
				data != null)
			{
				if (mTreePersonalities.mDropTaget == null)
					return false;
				
				Personality personality
					= mTreePersonalities.mDropTaget.mPersonality;
				
				HashSet<Personality> modifiedPersonalities = new HashSet<Personality>();
				
				// Builds the device keys as quoted, comma-separated text, for example "d1", "d2",
				// which the command string splices into a string-array literal.
				StringBuilder devices = new StringBuilder();
				for (DbObject dbo : data.mDbObects)
				{
					if (dbo instanceof Device)
					{
						Device d = (Device)dbo;
						Personality oldPersonality = d.getPersonality();
						if (devices.length() > 0)
							devices.append(", ");
						devices.append('"').append(d.getKeyStr()).append('"');
						if (modifiedPersonalities.isEmpty())
							modifiedPersonalities.add(personality);
						modifiedPersonalities.add(oldPersonality);
					}
				}
				Cp.exec(() -> PersonalityUI.setDevicePersonalities(OrbitIO.getCurDb(), new String[] {devices.toString()}, personality.getName(), personality.getOwner().getKeyStr()),
							"com.velvevik.orbit.ui.PersonalityUI.setDevicePersonalities(curDb(), new String[] { %s }, \"%s\", \"%s\")",
							devices.toString(), personality.getName(), personality.getOwner().getKeyStr());
				
				return true;
			}
			
			return false;
		}
		
		/**
		 * Only drags from the chooser tree cause a refresh, of that chooser's device list.
		 */
		protected void exportDone(JComponent srcComp, Transferable data, int action) 
		{
			if (srcComp == mDeviceChooserPanel.mTreeDevices)
			{
				mDeviceChooserPanel.updateAllDevices();
			}
		}
		
		public void dragEnter(DropTargetDragEvent dtde)
		{
			dragOver(dtde);
		}
		
		public void dragExit(DropTargetEvent dtde)
		{
			mTreePersonalities.showDrop(null, null);
		}
		
		/**
		 * The highlight is cleared first and set again only if the drag is accepted. Acceptance
		 * needs a move action, the personalities tree as target, the DbObjects flavor, and a
		 * personality node under the pointer; anything else is rejected.
		 */
		public void dragOver(DropTargetDragEvent dtde)
		{
			Object o = dtde.getSource();
			if (!(o instanceof DropTarget))
			{
				dtde.rejectDrag();
				return;
			}
			
			DropTarget dt = (DropTarget)o;
			Component comp = dt.getComponent();
	
		    Point pt = dtde.getLocation();
		    if (comp instanceof Autoscroll)
		    	((Autoscroll)comp).autoscroll(pt);

		    mTreePersonalities.showDrop(null, null);
			
			int action = dtde.getDropAction();
			if (action != DnDConstants.ACTION_MOVE)
			{
				dtde.rejectDrag();
				return;
			}
			
	
			if ((comp == mTreePersonalities &&
			    dtde.getCurrentDataFlavorsAsList().contains(DF_DBOBJECTS)) &&
				mTreePersonalities.showDrop(dtde.getTransferable(), pt) != null)
			{
				dtde.acceptDrag(action);
				return;
			}

			dtde.rejectDrag();
		}
	
		/**
		 * Calls exportDone itself with the source component recorded in the transfer data,
		 * ignoring any exception it throws, and then clears the highlight whether or not the
		 * import succeeded.
		 */
		public void drop(DropTargetDropEvent dtde)
		{
			DropTargetContext dtc = dtde.getDropTargetContext();
			Component comp = dtc.getComponent();
	
			Transferable t = dtde.getTransferable();
	
			if (comp == mTreePersonalities &&
			    dtde.getCurrentDataFlavorsAsList().contains(DF_DBOBJECTS))
			{
				if (importData(mTreePersonalities, t))
				{
					DbTransferData data = getDbTransferData(t);
					if (data != null)
					{
						try
						{
							exportDone(data.mSrcComp, t, dtde.getDropAction());
						}
						catch (Exception ex)
						{
						}
						
					}
				}
				mTreePersonalities.showDrop(null, null);
			}
			else
			{
				dtde.rejectDrop();
			}
		}
	
		public void dropActionChanged(DropTargetDragEvent dtde)
		{
			dragOver(dtde);
		}
		
	}
	
	/**
	 * DbTransferable matches flavors by identity, so only this exact instance retrieves its data.
	 */
	protected static final DataFlavor DF_DBOBJECTS
		= new DataFlavor(DbObject.class, "DbObjects Data Flavor");

	protected static final DataFlavor []  DF_ARRAY_DBOBJECTS
		= { DF_DBOBJECTS };
	
	/**
	 * Holds the source component alongside the objects, so the drop side can call exportDone on
	 * the component the drag came from.
	 */
	static class DbTransferData
	{
		JComponent mSrcComp;
		List <? extends DbObject> mDbObects;
		
		public DbTransferData(JComponent srcComp, List<? extends DbObject>  dbObects)
		{
			mSrcComp = srcComp;
			mDbObects = dbObects;
		}
	}
	
	protected static class DbTransferable
		implements Transferable
	{
		protected DbTransferData mData;
		
		public DbTransferable(JComponent srcComp, List <? extends DbObject> objects)
		{
			mData = new DbTransferData(srcComp, objects);
		}

		public DbTransferData getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException
		{
			// Any other flavor, even an equal one, gets null, which getDbTransferData then logs as
			// invalid data.
			if (flavor == DF_DBOBJECTS)
				return mData;
			
			return null;
		}

		public DataFlavor [] getTransferDataFlavors()
		{
			return DF_ARRAY_DBOBJECTS;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return (flavor == DF_DBOBJECTS);
		}
		
		public List<? extends DbObject> getDbObjects()
		{
			return mData.mDbObects;
		}
		
		public JComponent getSourceComponent()
		{
			return mData.mSrcComp;
		}
	}
	
	/**
	 * Returns null, after logging, when fetching the data throws or yields something other than
	 * DbTransferData; callers treat null as nothing to drop.
	 */
	protected static DbTransferData getDbTransferData(Transferable t)
	{
		Object o = null;
		try
		{
			o = t.getTransferData(DF_DBOBJECTS);
		}
		catch (Exception e)
		{
			ALog.logError(e, "Error getting transer data from Transferable.");
			return null;
		}
		
		if (!(o instanceof DbTransferData))
		{
			ALog.logError(new Exception("Transfer data error"), "Invalid transfer data.");
			return null;
		}
		
		return (DbTransferData)o;
	}
}
