package com.velvevik.orbit.ui;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.geom.AGeom;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.AColorChooserDlg;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.InterfaceCmds;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.cmd.NetCmd;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.intf.IntfTreeNode;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class InterfaceTreeUI extends DbDialog {

	/**
	 * The static actions below reach the dialog through this reference and read its
	 * mSelectedInterface, so both must be set before any of those actions runs.
	 */
	private static InterfaceTreeUI theInterfaceTreeUI = null;

	// The ui component that actually is the interface tree.
	//
	protected JTree mTree = null;	
	
	// The model hierarchy underlying what you see.
	//
	protected DefaultTreeModel	mTreeModel = null;
	
	/**
	 * Anchor for the keyboard context menu; addFloorplans saves it and restores it after moving
	 * the selection.
	 */
	protected TreePath mMainSelectedPath = null;
	
	// Context menu support items
	//
	protected Interface mSelectedInterface = null;

	/**
	 * Raised around selection changes this class makes itself; addFloorplans and maybeShowPopup
	 * clear it again when they finish.
	 */
	protected boolean mDisableModeChange = false;
	
	// Set while this UI is itself changing db objects
	//
	protected boolean mChangingDbObjects = false;
	
	
	
	/** Show file dialog, get file, then import interfaces in selected file */
	private void importInterfaces(JTree tree) {
		
		//define file chooser
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("inf", "Interface File");
		fc.setFileFilter(filter);
		if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
			return;
		this.mDisableModeChange = true;
		File file = fc.getSelectedFile();

		try {
			
			// With interfaces selected, the file is imported under each selected interface; with
			// none selected, it is imported at the top level.
			if (this.getNumInterfacesSelected(this.mTree.getSelectionModel()) > 0) {
				// Each path identifies a parent node
				int conflicts = 0;
				// Conflicts are summed over all selected parents so the user answers a single
				// prompt; for example, 1 and 2 conflicts under two parents give "3 interface(s)".
				for (TreePath path : tree.getSelectionPaths()) {
					IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
					if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Interface))) {
		
						// getCanonicalPath can throw IOException; it is caught below and then
						// nothing is imported.
						conflicts += importInterfacesConflictChecker(file.getCanonicalPath(), 
							((Interface) parentNode.getUserObject()).toStringPath());
					}
				}
				if (conflicts > 0) {
					String msg = conflicts+" interface(s) found in file that conflict with the current database."
							+ " Continue and overwrite conflicting interfaces? ";
					int r = JOptionPane.showConfirmDialog(this, msg, "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					// Only YES clears the count; NO, CANCEL or closing the dialog leave it
					// positive, and nothing is imported.
					if (r == JOptionPane.YES_OPTION) {
						conflicts = 0;
					}
				}
				// The second pass runs only after the single confirmation, so either every
				// selected parent receives the import or none does.
				if (conflicts == 0) { 
					// Each path identifies a parent node
				 	for (TreePath path : tree.getSelectionPaths()) {
						IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
						if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Interface))) {
							// The import runs through Cp.exec as a command string, with the
							// interface path passed as a quoted string argument.
							Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfaces(%s, \"%s\")",
									new Object[] {Cp.getFileAsArgument(file), ((Interface) parentNode.getUserObject()).toStringPath()});
						}
					}
				}
			} else {
				int conflicts = importInterfacesConflictChecker(file.getCanonicalPath(), null);
				if (conflicts > 0) {
					String msg = conflicts+" interface(s) found in file that conflict with the current database."
							+ " Continue and overwrite conflicting interfaces?";
					int r = JOptionPane.showConfirmDialog(this, msg, "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE);
					if (r == JOptionPane.YES_OPTION) {
						conflicts = 0;
					}
				}
				if (conflicts == 0) {
					Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfaces(%s)",
							new Object[] {Cp.getFileAsArgument(file)});
				}
			}
		} catch (IOException e) {
			ALog.logWarn(e, "Problem importing interfaces.");
		}
	}

	/** Show file dialog, get file, then import interfaces in selected csv file */
	public void importInterfacesCSV() {
		
		//define file chooser
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("csv", "Interface CSV File");
		fc.setFileFilter(filter);
		
		// Preselects the file name kept on the design under "importCSVFileName", if one is set.
		String defaultFile = (String) Design.getDesign(OrbitIO.getCurDb()).getValue("importCSVFileName");
		if (defaultFile != null) {
			fc.setSelectedFile(new File(defaultFile));
		}
		
		if (fc.showOpenDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION)
			return;
		
		this.mDisableModeChange = true;
		File file = fc.getSelectedFile();

		// Import interface definitions from a .csv file
		Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.importInterfacesCSV(curDb(), %s)",
				new Object[] {Cp.getFileAsArgument(file)});
	}
	
	/** Show dialog and delete selected component, cascading to all its children */
	public void deleteObject() {
		IntfTreeNode parentNode = this.getSelectedIntfTreeNode(false);
		// Only the lead selected node is checked here; the loop below casts every selected node's
		// object to Interface.
		if ((parentNode==null) || (!(parentNode.getUserObject() instanceof Interface))) {
			ALog.logInfo("Cannot find selected interface node.");
			return;
		}
		
		Object object = parentNode.getUserObject();
		String msg = null;
		if (object instanceof Interface) {
			// The prompt names the interface for a single selection and gives only a count for
			// several.
			if (this.getNumInterfacesSelected(this.mTree.getSelectionModel()) == 1)
				msg = String.format("Delete interface '%s' and all its children?", ((Interface) object).getName());
			else 
				msg = String.format("Delete %d interfaces and all their children?", this.getNumInterfacesSelected(this.mTree.getSelectionModel()));
		}
		
		int r = JOptionPane.showConfirmDialog(this, msg, "Confirm Delete", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (r == JOptionPane.YES_OPTION) {
			mChangingDbObjects = true;
			if (object instanceof Interface) {
				for (TreePath path : this.mTree.getSelectionModel().getSelectionPaths()) {
					parentNode = (IntfTreeNode) path.getLastPathComponent();
					object = parentNode.getUserObject();
					Cp.exec("com.velvevik.acl.db.std.Interface.delete(curDb(), \"%s\");",
							new Object[] {((Interface) object).toStringPath()});
				}
			} 			
			mChangingDbObjects = false;
			// refresh everything!
			this.mTree.clearSelection();
			scheduleRepopulateTree();
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	/** Return tree node for given component starting from this tree node and recurse down from there */
	static IntfTreeNode findUserNode(IntfTreeNode curNode, Object userObject) {
		for (int i = 0; i < curNode.getChildCount(); ++i) {
			IntfTreeNode cur = (IntfTreeNode) curNode.getChildAt(i);
			// Matches by identity, not equals, and returns the first hit in depth-first order, or
			// null if the object is not in the subtree.
			if (cur.getUserObject() == userObject)
				return cur;
			else if (cur.getUserObject() instanceof Interface) {
				IntfTreeNode ans = findUserNode(cur, userObject);
				if (ans != null)
					return ans;
			}
		}
		return null;
	}

	
	/** Make all selected interfaces either visible or invisible */
	public void setSelectedVisible(boolean vis) {
		for (TreePath path : this.mTree.getSelectionModel().getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
			if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Interface))) {
				Cp.exec("com.velvevik.acl.db.std.Interface.setVisible(curDb(), \""+((Interface) parentNode.getUserObject()).toStringPath()+"\", "+Boolean.toString(vis)+");");
			}
		}
	}
	
	
	/** Select pins of an interface on design pane */
	public void selectPins(boolean ioOnly) {
		IntfTreeNode parentNode = this.getSelectedIntfTreeNode(true);
		Design currentDesign = OrbitIO.getCurDesign();

		Selection s = currentDesign.getCurSelection();
		Object object = parentNode.getUserObject();
		if (object instanceof Floorplan) {
			s.clearData(true);
			if (ioOnly)
				InterfaceCmds.selectFloorplanIOPins(s, (Floorplan)object);
			else
				InterfaceCmds.selectFloorplanPins(s, (Floorplan)object);
			OrbitApp.getApp().refreshCurrentView(false);
		} else if (object instanceof Interface) {
			s.clearData(true);
			for (Floorplan floorplan : ((Interface) object).getFloorplans()) {
				if (ioOnly)
					InterfaceCmds.selectFloorplanIOPins(s,floorplan);
				else
					InterfaceCmds.selectFloorplanPins(s, floorplan);
			}
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	
	/** Set view zoom extent to be that of interface bounds */
	public void zoomTo() {
		ARect overallBounds = null;
		for (TreePath path : this.mTree.getSelectionModel().getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode) path.getLastPathComponent();
			Object object = parentNode.getUserObject();
			AGeom geom = null;
			if ((parentNode!=null) && (((parentNode.getUserObject()) instanceof Floorplan))) {
				DevicePath devPath = ((Floorplan) object).getDeviceTemplate().getPathToPresentUser();
				if (devPath != null)
					geom = ((Floorplan) object).getHull(devPath, true);
			} else if ((object instanceof Interface)) {
				geom = (((Interface)object).getGeom() == null ?
						null : ((Interface) object).getGeom());
			}
			if (geom != null) {
				ARect bounds = geom.getBounds();
				if (overallBounds == null)
					overallBounds = bounds;
				else
					overallBounds.expand(bounds);
			}
		}
		if (overallBounds == null)
			return;
		// The combined bounds are resized by 0.1 before they become the visible world area.
		overallBounds.changeSizeBy(0.1);
		((DesignView2D) OrbitIO.getCurView()).getCanvas().getXForm().setWorld(overallBounds);
		((DesignView2D) OrbitIO.getCurView()).getCanvas().refresh();
	}
	
	/** Only logs a message about removing the pin association */
	public void removePins() {
		ALog.logInfo("This will remove the association to the pins");
	}

	/** Return all floorplans contained in this node */
	private Set<Floorplan> getDescendantChildFloorplan(IntfTreeNode node) {
		// LinkedHashSet drops duplicates and keeps preorder order.
		Set<Floorplan> s = new LinkedHashSet<Floorplan>();
		@SuppressWarnings("unchecked")
		Enumeration e = node.preorderEnumeration();
		while (e.hasMoreElements()) {
			IntfTreeNode i = (IntfTreeNode) e.nextElement();
			// Floorplan nodes never take children, so only leaves need checking.
			if (!i.isLeaf())
				continue;
			if (!(i.getUserObject() instanceof Floorplan))
				continue;
			s.add((Floorplan) i.getUserObject());
		}
		return s;
	}

	/** Add floorplans not yet in the subtree as children to this node */
	private IntfTreeNode addFloorplans(IntfTreeNode cur, Interface intf, boolean makeVisibleNow) {
		//
		// Floorplans
		//

		TreePath startingSelection = this.mMainSelectedPath;
		List<IntfTreeNode> newItems = new LinkedList<IntfTreeNode>();
		IntfTreeNode info = null;
		Set<Floorplan> floorplanInChild = getDescendantChildFloorplan(cur);
		for (Floorplan floorplan : intf.getFloorplans()) {
			// Skips floorplans already shown anywhere in this subtree, so calling this again adds
			// only new ones.
			if (floorplanInChild.contains(floorplan))
				continue;
			info = new IntfTreeNode(floorplan);
			cur.add(info);
			info.setAllowsChildren(false);
			newItems.add(info);
		}

		if (makeVisibleNow) {
			this.mDisableModeChange = true;
			this.mTreeModel.reload(cur);
			// Selecting and scrolling to each new node in turn makes the tree expand down to it;
			// the saved selection is then put back.
			for (IntfTreeNode node : newItems) {
				TreePath path = new TreePath(node.getPath());
				this.mTree.setSelectionPath(path);
				this.mMainSelectedPath = path;
				this.mTree.scrollPathToVisible(path);
			}
			if (startingSelection != null) {
				this.mTree.setSelectionPath(startingSelection);
				this.mMainSelectedPath = startingSelection;
			}
			this.mDisableModeChange = false;
		} 
		
		// Returns the last node added, or null when every floorplan was already present.
		return info;
	}

	
	/** Add recurse down and create children */
	private IntfTreeNode createNode(IntfTreeNode parent, Interface  intf){
		IntfTreeNode cur = new IntfTreeNode(intf);
		parent.add(cur);
			
		addFloorplans(cur, intf, false);
		for (Interface  i : intf.getChildren())
			createNode(cur, i);
		return cur;
	}
	
	/** Add this interface as child to this node */
	private void createRootNode(IntfTreeNode top, Interface intf) {
		IntfTreeNode category = new IntfTreeNode(intf);
		top.add(category);
		addFloorplans(category, intf, false);
		intf.getChildren().forEach(child -> createNode(category, child));
	}

	/** Add all top-level interfaces and their descendants to the tree */
	private void createNodes(IntfTreeNode top) {
		// Only interfaces without a parent become roots; their descendants are added by
		// createNode.
		mDb.getObjects(Interface.class).stream().filter(intf -> intf.getParent() == null).forEach(intf -> createRootNode(top, intf));
	}
	
	protected void installTreePopupMenu() {
		// enable context menu on tree
		//
		final KeyStroke POPUP_KEYSTROKE = KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_DOWN_MASK);
		Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					TreePath sel = mMainSelectedPath;
					if (sel != null) {
						// getPathBounds returns null when the path is not shown, for example under
						// a collapsed parent, and the menu then opens at 0,0.
						Rectangle r = mTree.getPathBounds(sel);
						Point p = new Point();
						if (r == null) {
							p.x = 0;
							p.y = 0;
						} else {
							p.x = r.x;
							p.y = r.y+ r.height;
						}
						showTreeContextMenu(sel.getLastPathComponent(), p.x, p.y);
					} else {
						showTreeContextMenu(null, 0, 0);
					}
				}
			};
		ActionMap am = mTree.getActionMap();
		am.put(action, action);
		mTree.getInputMap().put(POPUP_KEYSTROKE, action);

		mTree.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// Get the row which the mouse is in
					int row = mTree.getRowForLocation(e.getX(), e.getY());
					// If row is -1, the mouse may be in the black space below
					// the last row or the black space on the right of rows
					if (row == -1) {
					    // Get the closest row for non-leaf rows
					    row = mTree.getClosestRowForLocation(e.getX(), e.getY());
					    // Check whether the row contains the mouse
					    Rectangle rect = mTree.getRowBounds(row);
					    // row is tested first because getRowBounds gives null when the tree has no
					    // rows; a press outside every row clears the selection.
					    if (row == -1 || e.getX() >= rect.getMaxX() || e.getY() > rect.getMaxY()) {
					    	  mTree.clearSelection();
					    }
					  }
					// Swing reports the popup trigger on press on some platforms and on release on
					// others, so both handlers check it.
					maybeShowPopup(e);
				}
			
				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
				
				// Clicking the color swatch area of an interface opens a color chooser
				public void mouseClicked(MouseEvent e) {
					TreePath path = mTree.getPathForLocation(e.getX(), e.getY());
					if (path == null) return ;
					Rectangle r = mTree.getPathBounds(path);
					IntfTreeNode parentNode = getSelectedIntfTreeNode(false);
					Object object = null;
					if (parentNode != null)
						object = parentNode.getUserObject();
					if ((object instanceof Interface) && 
							((e.getPoint().getX() < r.getX() + 16) )){
						String title = String.format("%s Color", object);
						Interface intf = (Interface) object;
						Color intfColor = intf.getColor();
						AColorChooserDlg dlg = AColorChooserDlg.createDialog(mTree, title, intfColor);
						Color newColor = dlg.doModal();
						if(newColor != null){
							chooseColor(newColor);
						}
					}
					return;
				}
				
			
				protected void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
					  e.getSource();
					  // Select the current tree item
					  TreePath p = mTree.getPathForLocation(e.getX(), e.getY());
					  if (p != null) {
						  mDisableModeChange = true;
						  // Right-clicking inside an existing multi-selection keeps it, so the
						  // menu acts on all selected items.
						  if (!mTree.getSelectionModel().isPathSelected(p)) { // only reset selection if the path isn't already selected
							  mTree.setSelectionPath(p);
						  }
						  mMainSelectedPath = p;
						  mDisableModeChange = false;
						  showTreeContextMenu(p.getLastPathComponent(), e.getX(), e.getY());
					    }
					  else {
						  showTreeContextMenu(null, e.getX(), e.getY());// When clicking on blank space in the JTree
					  }
					}
				}
			});
	}
	
	// The shared popup items
	//
	
	protected static class ActionSelectPinsOfNets extends AbstractAction {

		protected List<Net> mNets;

		public ActionSelectPinsOfNets(List<Net> nets) {
			// The menu label shows how many nets the action covers.
			super(String.format("Select Pins of Nets (%d)", nets.size()));
			mNets = nets;
		}

		public void actionPerformed(ActionEvent e) {

			Design currentDesign = OrbitIO.getCurDesign();
			Selection s = currentDesign.getCurSelection();

			s.clearData(true);
			// Pins are selected against the device template of the selected interface's referenced
			// substrate.
			DeviceTemplate dt = theInterfaceTreeUI.mSelectedInterface.getDeviceTemplateForReferencedSubstrate();
			for (Net net : mNets){
				NetCmd.selectNetPins(net, true, s, dt);
			}

			// refresh everything!
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

	protected static class ActionAutoAssignToFloorplan extends AbstractAction {
	
		public ActionAutoAssignToFloorplan(String txt) {
			super(txt);
		}
	
		public void actionPerformed(ActionEvent e) {
			theInterfaceTreeUI.mChangingDbObjects = true;
			Cp.exec("com.velvevik.acl.db.std.Interface.autoAssignNetsToPins(curDb(), \"%s\");",
					new Object[]{theInterfaceTreeUI.mSelectedInterface.getKeyStr()});
			theInterfaceTreeUI.mChangingDbObjects = false;
	
			// The warning is read after the command completes, so it reflects this auto-assign
			// run.
			if (Interface.getAutoAssignWarning() != null)
				OrbitApp.logAndDisplayWarningDialog(Interface.getAutoAssignWarning(), "Warning");
	
			theInterfaceTreeUI.refreshNetTable();
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}
	
	/** Assign pins by nets in key nets properties. This is a key interface function. */
	public static void assignExistingPinsToFloorplanForAllDecendents(Db db, String ancestry) {
		Interface intf = Interface.find(db, ancestry);
		if (intf == null)
			return;
		// The busy flag is set only when the tree dialog exists, since this can run without it.
		if (theInterfaceTreeUI != null)
			theInterfaceTreeUI.mChangingDbObjects = true;
		InterfaceCmds.assignExistingPinsToFloorplanForAllDecendents(intf);
		if (theInterfaceTreeUI != null)
			theInterfaceTreeUI.mChangingDbObjects = false;
	}
	
	/** Assign existing pins on key nets to floor plan and then rebuild interface tree */
	protected static class ActionAssignExistingPinsToFloorplan extends AbstractAction {

		public ActionAssignExistingPinsToFloorplan() {
			super("Assign Existing Pins of Key Nets to Floorplans");
		}

		public void actionPerformed(ActionEvent e) {
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(curDb(), \"%s\");", 
					new Object[]{theInterfaceTreeUI.mSelectedInterface.toStringPath()});

			theInterfaceTreeUI.refreshNetTable();
			scheduleRepopulateTree();
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}
	
	protected static class ActionCreateChildInterface extends AbstractAction {

		protected Interface mParentInf;
		protected List<Net> mNets;

		public ActionCreateChildInterface(Interface parentInf, List<Net> childNets) {
			super(String.format("Create Child Interface by Nets (%d)", childNets.size()));
			mParentInf = parentInf;
			mNets = childNets;
		}

		public void actionPerformed(ActionEvent e) {

			String childName = mParentInf.getName() + "-child";
			// Starts from "<parent>-child", for example "DDR-child", and getUniqueName adjusts it
			// if that name is already taken in the db.
			childName = Interface.getUniqueName(mParentInf.getDb(), childName);
			Interface childInterface =(Interface) Cp.exec("Interface.create(curDb(), \"%s\", curDb().getByKeyStr(Interface.class, \"%s\"), %d, %b);",
					new Object[] {childName, mParentInf.getKeyStr(), mNets.size(), true});
			String path = childInterface.toStringPath();
			// All net additions fall inside one DbHistory transaction named "Edit Floorplan Nets".
			try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction(OrbitIO.getCurDb(), "Edit Floorplan Nets")) {
				for (Net cur : mNets) {
					Cp.exec("com.velvevik.acl.db.std.Interface.addNet(OrbitIO.getCurDb(), \"%s\", \"%s\");",
							new Object[] {path, cur.getKeyStr()});
				}
			}
			// Runs after the nets are added, because pins are assigned from the nets the new
			// interface already has.
			Cp.exec("com.velvevik.orbit.ui.InterfaceTreeUI.assignExistingPinsToFloorplanForAllDecendents(OrbitIO.getCurDb(), \"%s\");",
						new Object[]{path});
			OrbitIO.getApp().refreshCurrentView(false);
		}
	}
	
	/** Export all nets of the selected interface to comma separated file */
	protected static class ActionExportNetsTable extends AbstractAction {

		public ActionExportNetsTable() {
			super("Export Nets Table...");
		}

		public void actionPerformed(ActionEvent e) {
			AFileChooser fc = new AFileChooser();
			AFileFilter filter = new AFileFilter("csv", "Interface Nets Table File");
			fc.setFileFilter(filter);
			if (fc.showSaveDialog(OrbitIO.getMainWindow()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File f = fc.getSelectedFile();
			String path = f.getPath();
			// ".csv" is appended only while the csv filter is still chosen and the name has no
			// dot; "nets" becomes "nets.csv", while "nets.txt" is left unchanged.
			if ((fc.getFileFilter() == filter) && (!f.getName().contains("."))) {
				path += ".csv";
			}
			Cp.exec("com.velvevik.acl.db.std.Interface.exportNetsTable(curDb(), %s, \"%s\", true);", new Object[]{Cp.getFileAsArgument(path), theInterfaceTreeUI.mSelectedInterface.toStringPath()});
		}
	}
	
	/** Select this net and its connected nets on all hierarchical instances */
	protected static class ActionShowMeNetOnAllSubstrates extends AbstractAction {

		protected Net mNet;

		public ActionShowMeNetOnAllSubstrates(Net net) {
			super("Select this net on all substrates");
			mNet = net;
		}

		public void actionPerformed(ActionEvent e) {

			Design currentDesign = OrbitIO.getCurDesign();
			Selection s = currentDesign.getCurSelection();

			s.clearData(true);
			DeviceTemplate template = mNet.getDeviceTemplate();
			// Connected child nets are collected for every hierarchical instance of the net's
			// device template.
			for (DevicePath devPath : template.getHierarchicalInstances()) {
				for (NetMap cur : NetMap.getConnectedNets(mNet, devPath)) {
					NetCmd.selectNet(cur.getChildNet(), true, s);
					s.add(cur.getChildNet());
				}
			}
			// The net itself is selected last, after its connected nets, in the same cleared
			// selection.
			NetCmd.selectNet(mNet, true, s);
			s.add(mNet);

			// refresh everything!
			OrbitApp.getApp().refreshCurrentView(false);
		}
	}

}
