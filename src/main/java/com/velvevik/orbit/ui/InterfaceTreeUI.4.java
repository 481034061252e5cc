package com.velvevik.orbit.ui;
import com.velvevik.acl.AIterableItr;
import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Device;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.FloorplanPin;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.geom.ARect;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.InterfaceStatus;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ShowMeTheWay;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.intf.IntfTreeNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class InterfaceTreeUI extends DbDialog {
	/**
	 * Static, so the globbing state is shared by every dialog instance until it is restored.
	 */
	private static Floorplan mTemporaryGlobbingFloorplan = null ;
	private static LinkedList<PinTemplate> mPinTempsWithTemporaryFpPins = null ;

    protected JTree mTree = null;
	protected IntfTreeNode mRoot = null;
	protected TreePath mMainSelectedPath = null ;
	
	
	/**
	 * Reads mMainSelectedPath rather than the tree's live selection. It returns null when nothing
	 * is selected unless the root is requested.
	 */
	private IntfTreeNode getSelectedIntfTreeNode(boolean returnRootIfNone) {
		IntfTreeNode parentNode = null;
		TreePath parentPath = mMainSelectedPath ;
		if (parentPath == null) {
			if (returnRootIfNone) {
				parentNode = mRoot;
			}
		} else {
			parentNode =  (IntfTreeNode)parentPath.getLastPathComponent();
		}
		return parentNode;
	}
	
  public String getSelectedInterfaceTreeString() {
    TreePath parentPath = mMainSelectedPath ;
    if (parentPath == null) {
      return "";
    }
    IntfTreeNode parentNode = (IntfTreeNode) parentPath.getLastPathComponent();
    String pathStr = getInterfacePathString(parentNode.getParent());
    // The "/" separator is added only when the parent path is non-empty, so a top-level node
    // yields just its own name.
    if (pathStr != null && pathStr.length() > 0) {
	    pathStr += "/" + Interface.nameFromToString(parentNode.toString());
    } else {
	    pathStr += Interface.nameFromToString(parentNode.toString()) ; 
    }
    return (pathStr);
  }
	/**
	 * The new node goes under the selected node, or under the root when nothing is selected.
	 */
	public IntfTreeNode addObject() {
		IntfTreeNode parentNode = getSelectedIntfTreeNode(true);
		return addObject(parentNode, true);
	}
	
	protected int getNumFloorplansSelected(TreeSelectionModel model ){
		int ans = 0 ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Floorplan)) {
				ans++;
			}
		}
		return ans ;
	}
	
	protected List<Floorplan> getFloorplansSelected(TreeSelectionModel model ){
		List<Floorplan> ans = new ArrayList<Floorplan>() ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Floorplan)) {
				ans.add((Floorplan)parentNode.getUserObject()) ;
			}
		}
		return ans ;
	}
	
	protected int getNumInterfacesSelected(TreeSelectionModel model ){
		int ans = 0 ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Interface)) {
				ans++;
			}
		}
		return ans ;
	}
	
	protected List<Interface> getInterfacesSelected(TreeSelectionModel model ){
		List<Interface> ans = new ArrayList<Interface>() ;
		for (TreePath path : model.getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Interface)) {
				ans.add((Interface)parentNode.getUserObject()) ;
			}
		}
		return ans ;
	}
	
	/**
	 * The cnt and bounds arguments seed a new pair only when ans is null; otherwise they are
	 * ignored and ans is updated in place. Each hierarchical instance of the pin's device adds one
	 * to the count and widens the bounds, so one pin can count more than once.
	 */
	protected APair<Integer,ARect> addShowMe(FloorplanPin cur, int cnt, ARect bounds, APair<Integer,ARect> ans){ 
		if (ans == null) { ans = APair.create(cnt, bounds) ; }
		for (PinInstance pinInst : AIterableItr.itr(cur.getPinInstances())) {
			Device device = pinInst.getDevice() ;
			if (device == null) { continue ; }
			for (DevicePath pinDevPath : device.getHierarchicalInstances()) {
				if (cur.getDevicePath().isEndOf(pinDevPath)) {
					ans.first++ ;
					if (ans.second == null) {
						ans.second = pinInst.getWorldBounds(pinDevPath) ;
					} else{
						// expand changes the first rectangle stored in ans.second, so later pins
						// keep widening that same object.
						ans.second.expand(pinInst.getWorldBounds(pinDevPath)) ;
					}
					ShowMeTheWay.addHierPin(new HierPin(pinDevPath, pinInst)) ;
				}
			}
		}
		return ans; 
	}
	
	/**
	 * The same pair is passed to every call, so counts and bounds accumulate across all descendant
	 * pins.
	 */
	protected APair<Integer,ARect> showMeAllSelected(Floorplan floorplan, int cnt, ARect bounds){
		APair<Integer,ARect> ans = APair.create(cnt, bounds) ;
		for (FloorplanPin cur : floorplan.getAllDescendantPins()) {
			ans = addShowMe(cur, ans.first, ans.second, ans) ;
		}
		return ans ;
	}
	
	/**
	 * Starts from a count of 0 and null bounds, which stay null when no selected node has a
	 * matching pin. An interface node contributes all of its floorplans.
	 */
	protected APair<Integer,ARect> showMeAllSelected(){
		APair<Integer,ARect> ans = APair.create(0,null) ;
		for (TreePath path : mTree.getSelectionModel().getSelectionPaths()) {
			IntfTreeNode parentNode = (IntfTreeNode)path.getLastPathComponent() ;
			if (parentNode != null && (parentNode.getUserObject() instanceof Floorplan)) {
				ans = showMeAllSelected(((Floorplan)parentNode.getUserObject()), ans.first, ans.second) ;
			} else if (parentNode != null && (parentNode.getUserObject() instanceof Interface)) {
				for (Floorplan floorplan : ((Interface)parentNode.getUserObject()).getFloorplans()) {
					ans = showMeAllSelected(floorplan, ans.first, ans.second) ;
				}
			}
		}
		return ans ;
	}
	
	protected class ActionShowMe extends AbstractAction {
		protected int mRow ;
		protected int mColumn ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowMe(int row, int column, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me") ;
			mRow = row ;
			mColumn = column ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		/**
		 * The pair built here is discarded. This action only registers pins with ShowMeTheWay and
		 * never moves the view.
		 */
		public void processRow(int row) {
		    APair<Integer,ARect> ans = APair.create(0,null) ;
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    Floorplan floorplan = mInterfaceStatus.getFloorplan(mColumn) ;
				
	    	for (FloorplanPin cur : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(statusEntry,floorplan)) {
	    		addShowMe(cur,0,null,ans) ;
	    	}
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean found = false ;
			// Acts on every selected row, then on the row the action was built for if that row is
			// not in the selection. A row outside the selection is therefore still processed, and
			// it is processed only once.
			for (int row : mTable.getSelectedRows()) {
				processRow(row) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				processRow(mRow) ;
			}
		}
	}
	
	protected class ActionShowZoomNearMe extends AbstractAction {
		protected int mRow ;
		protected int mColumn ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowZoomNearMe(int row, int column, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me and Zoom Near") ;
			mRow = row ;
			mColumn = column ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		public APair<Integer,ARect> processRow(int row, APair<Integer,ARect> ans) {
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    Floorplan floorplan = mInterfaceStatus.getFloorplan(mColumn) ;
		    return showMeAndZoomNear(statusEntry,floorplan,ans) ;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
		    APair<Integer,ARect> ans = null ;
			boolean found = false ;
			for (int row : mTable.getSelectedRows()) {
				ans = processRow(row, ans) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				ans = processRow(mRow, ans) ;
			} 
			if (ans == null || ans.second == null) {
				return ;
			}
  			// A single pin gets the larger margin of 15, while a group of pins gets only 0.1, so
  			// the view is never zoomed onto one pin's bare outline.
  			ans.second.changeSizeBy(ans.first > 1 ? 0.1 : 15) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh() ;
		}
	}
	
	/**
	 * A null entry falls back to everything selected in the tree, and the ans passed in is
	 * replaced rather than extended.
	 */
	protected APair<Integer,ARect> showMeAndZoomNear(InterfaceStatus.StatusEntry mEntry, Floorplan floorplan, APair<Integer,ARect> ans){
	    if (mEntry == null) {
	    	ans = showMeAllSelected() ;
	    } else {
	    	for (FloorplanPin cur : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(mEntry,floorplan)) {
	    		ans = addShowMe(cur,0,null,ans) ;
	    	}
	    }
	    return ans ;
	  }
	
	protected class ActionShowMeRow extends AbstractAction {
		protected int mRow ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowMeRow(int row, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me All Pins in Row(s)") ;
			mRow = row ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		/**
		 * Calls listOfFPPins with no floorplan, unlike the per-column actions, and the running
		 * pair is not threaded through.
		 */
		public APair<Integer,ARect> processRow(int row, APair<Integer,ARect> ans) {
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    for (FloorplanPin pin : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(statusEntry,null)) {
		    	addShowMe(pin,0,null,ans) ;
		    }
		    return ans ;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			APair<Integer,ARect> ans = null ;
			boolean found = false ;
			for (int row : mTable.getSelectedRows()) {
				ans = processRow(row, ans) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				ans = processRow(mRow, ans) ;
			} 
			if (ans == null) {
				return ;
			} 
			if (ans.second == null) {
				return ;
			}
  			ans.second.changeSizeBy(ans.first > 1 ? 0.1 : 15) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh() ;
		}
	}
	
	protected class ActionShowMeRowAndZoom extends AbstractAction {
		protected int mRow ;
		protected InterfaceStatus mInterfaceStatus ;
		protected JTable mTable ;
		
		public ActionShowMeRowAndZoom(int row, InterfaceStatus interfaceStatus, JTable table) {
			super("Show Me All Pins In Row(s) and Zoom") ;
			mRow = row ;
			mInterfaceStatus = interfaceStatus ;
			mTable = table ;
		}
		
		public APair<Integer,ARect> processRow(int row, APair<Integer,ARect> ans) {
		    InterfaceStatus.StatusEntry statusEntry = mInterfaceStatus.getEntry(row);
		    for (FloorplanPin pin : mInterfaceNetsPanel.getInterfaceStatus().listOfFPPins(statusEntry,null)) {
		    	// Passes the running count and bounds along, so every row after the first extends
		    	// the same pair.
		    	ans = addShowMe(pin,ans == null ? 0 : ans.first,ans == null ? null : ans.second,ans) ;
		    }
		    return ans ;
		}		
		
		@Override
		public void actionPerformed(ActionEvent e) {
			APair<Integer,ARect> ans = null ;
			boolean found = false ;
			for (int row : mTable.getSelectedRows()) {
				ans = processRow(row, ans) ;
				if (row == mRow) {
					found = true ;
				}
			}
			if (!found) {
				ans = processRow(mRow, ans) ;
			}
			if (ans == null || ans.second == null) {
				return ;
			}
  			ans.second.changeSizeBy(ans.first > 1 ? 0.1 : 15) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().getXForm().setWorld(ans.second) ;
  			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh() ;			
		}
	}
	
	
	
	public class InterfaceNetsPanel extends JPanel {
		protected JTable mNetsTable = null ;
		public class NetTableCellRenderer extends DefaultTableCellRenderer {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				super.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				// While repopulation is disabled, the cell keeps the default rendering and
				// mInterfaceStatus is not consulted.
				if (mRepolulateDisabled) return this;
				// The renderer is reused for every cell, so the icon, text, colors and tooltip
				// left over from the previous cell are cleared first.
				setIcon(null);
				this.setText(null);
				setForeground(Color.black);
				setBackground(Color.white);
				setToolTipText("");
				int numInRow = mInterfaceStatus.getRefPinCountForRow(row) ;
				int numOfFPs = mInterfaceStatus.getColCount(false) ;
				Net net = mInterfaceStatus.getIntefaceNet(row) ;
				// A row without an interface net takes the first reference pin whose substrate net
				// is a diff pair, so diff-pair rows are still recognized and shown in dark gray.
				if (net == null) {
					int colIndex = 0 ;
					while (colIndex < mInterfaceStatus.getColCount(false)) {
						FloorplanPin fp = mInterfaceStatus.getReferencePin(row,colIndex) ;
						if (fp != null && Net.isDiffPair(fp.getSubstrateNet()) != null) {
							net = fp.getSubstrateNet() ;
							break ;
						}
						colIndex++ ;
					}
				}
				if (Net.isDiffPair(net) != null) {
					setForeground(Color.DARK_GRAY);
				}
				// With explicit nets, column 0 shows where the net comes from: defined on this
				// interface, inherited from a descendant interface, or not assigned.
				if (column == 0 && mInterfaceStatus.getHasExplicitNets()) {
					if (mSelectedInterface.hasNet(net)) {
						if (isSelected) {
							setBackground(ColorWhiteSelected);
						}
						setToolTipText(String.format("Net '%s' is defined on this interface '%s'",net.getName(),mSelectedInterface.getName())) ;
					} else {
						Interface intf = mSelectedInterface.isNetInDescendant(net) ;
						if (intf != null) {
							setToolTipText(String.format("Net '%s' is inherited from decendant interface '%s'.",net.getName(),intf.getName())) ;
							if (isSelected) {
								setBackground(ColorInheritSelected);
							} else {
								setBackground(ColorInherit);
							}
						} else {
							setToolTipText("Net is not assigned") ;
							if (isSelected) {
								setBackground(ColorErrSelected);
							} else {
								setBackground(ColorErr);
							}
						}
					}
				} else {
					// With one floorplan, a row is OK only with exactly one reference pin. With
					// several floorplans, it is OK when every floorplan has a pin, a warning with
					// at least two pins, and an error otherwise. For example, with 3 floorplans, 2
					// pins give a warning and 1 pin gives an error. Zero floorplans is always an
					// error.
					if (numOfFPs == 1) {
						if (numInRow == 1) {
							if (isSelected) {
								setBackground(ColorOkSelected);
							} else {
								setBackground(ColorOk);
							}
						} else {
							if (isSelected) {
								setBackground(ColorErrSelected);
							} else {
								setBackground(ColorErr);
							}
						}
					} else if (numOfFPs > 1) {
						if (numInRow == numOfFPs) {
							if (isSelected) {
								setBackground(ColorOkSelected);
							} else {
								setBackground(ColorOk);
							}
						} else if (numInRow >= 2) {
							if (isSelected) {
								setBackground(ColorWarnSelected);
							} else {
								setBackground(ColorWarn);
							}
						} else {
							if (isSelected) {
								setBackground(ColorErrSelected);
							} else {
								setBackground(ColorErr);
							}
						}
					} else {
						if (isSelected) {
							setBackground(ColorErrSelected);
						} else {
							setBackground(ColorErr);
						}
					}
				}
				if (column == 0 && mInterfaceStatus.getHasExplicitNets()) {
					if (net != null) {
						this.setText(net.getName()) ;
					} else {
						this.setText("") ;
					}
				} else {
					APair<String,String> netPinDesc = mInterfaceStatus.getTextDescription(row, column, true,", ") ;
					this.setText(netPinDesc.first) ;
					this.setToolTipText(netPinDesc.second) ;
				}
				return this;
			}
		} ;
		public void setupArray(Interface mSelectedInterface) {
			mInterfaceStatus = mSelectedInterface.getInterfaceStatus() ;
		}
		
		protected InterfaceStatus mInterfaceStatus = null ;

		protected void initializeDragAndDrop() {
			mNetsTable.setTransferHandler(mTransferHandler);
	    	mNetsTable.setDragEnabled(true);
	    	mNetsTable.setDropMode(DropMode.ON);
		}

		/**
		 * The drag gesture is used only as a trigger for globbing. createTransferable returns
		 * null, so Swing carries no data, and canImport always refuses a drop, so importData is
		 * never reached through a normal drop.
		 */
		protected TransferHandler mTransferHandler = new TransferHandler() {
		    @Override
		    protected Transferable createTransferable(JComponent c) {
		    	if (mSelectedFloorplan != null) {
		    		ALog.logInfo("Globbing started, please release mouse button for floorplan "+mSelectedFloorplan.asString());
		    		// After the loop, row holds the last index in the selection and rowsCount
		    		// holds how many rows are selected.
		    		int row = 0 ;
		    		int rowsCount = 0 ;
		    		for (int i : mNetsTable.getSelectedRows()) {
		    			rowsCount++;
		    			row = i ;
		    		}
		    		// Works out the table column of mSelectedFloorplan. It starts at 1 when an
		    		// explicit-nets column comes first and adds one per floorplan in sorted order,
		    		// up to and including the match. For example, with explicit nets and the
		    		// selected floorplan second in the list, colIndex is 3.
		    		int colIndex = mInterfaceStatus.getHasExplicitNets() ? 1 : 0 ;
		    		for (Floorplan fp : mSelectedInterface.getSortedFloorplanList()) {
		    			colIndex++ ;
		    			if (fp == mSelectedFloorplan) {
		    				break ;
		    			}
		    		}
		    		globSelectedNets(mSelectedFloorplan, mNetsTable, rowsCount, row, colIndex, true ) ;    		    			    			    				
		    	}
		        return null ;
		     } 
	
			@Override
			public int getSourceActions(JComponent c) {
				return TransferHandler.COPY | TransferHandler.LINK ;
			}

			@Override
			public boolean canImport(TransferSupport support) {
				return false ;
			}

			@Override
			public boolean importData(TransferSupport support) {
				return true ;
			}
			
			
		} ;		
	} 
	
	protected InterfaceNetsPanel mInterfaceNetsPanel = null ;
	protected Interface mSelectedInterface = null ;
	protected Floorplan mSelectedFloorplan = null ;
	
	public static final Color ColorOk ;	
	public static final Color ColorWarn ;
	public static final Color ColorErr ;
	public static final Color ColorInherit ;
	public static final Color ColorOkSelected ;
	public static final Color ColorWarnSelected ;
	public static final Color ColorErrSelected ;
	public static final Color ColorInheritSelected ;
	public static final Color ColorWhiteSelected ;
	protected static boolean mRepolulateDisabled = false;
	
	/**
	 * Creates the list on first use and skips a template that is already listed, so each template
	 * is restored only once.
	 */
	private static void addPinTemplateToList(PinTemplate pinTmp) {
		if (mPinTempsWithTemporaryFpPins == null) {
			mPinTempsWithTemporaryFpPins = new LinkedList<PinTemplate>() ;
		}
		if (!mPinTempsWithTemporaryFpPins.contains(pinTmp)) {
			mPinTempsWithTemporaryFpPins.add(pinTmp) ;
		}
	}
	
	public static void setTemporaryGlobbingFloorplan(Floorplan fp) {
		mTemporaryGlobbingFloorplan = fp ;
	}
	
	/**
	 * Does nothing unless a temporary globbing floorplan was set. Pins go back to the parent
	 * floorplan first, then the pin templates restore their owners, then the nets are moved back.
	 */
	public static void restoreOriginalPinOwnersIfNecessary(boolean andRemoveNets) {
		if (mTemporaryGlobbingFloorplan == null) {
			return ;
		}
		// hand the temporary floorplan's pins back to its parent floorplan
		for (FloorplanPin fpPin : AUtil.linkedList(mTemporaryGlobbingFloorplan.getPins())) {
			fpPin.setOwner(mTemporaryGlobbingFloorplan.getParentFloorplan()) ;
		}
		if (mPinTempsWithTemporaryFpPins != null) {
			for (PinTemplate pinTmp : mPinTempsWithTemporaryFpPins) {
				pinTmp.restoreOriginalPinOwners() ;
			}
		}
		moveTemporaryNetsBack() ;
	}
	
	public static class TempMoveNet {
		protected Db mDb ;
		protected String mNetKeyStr ;
		protected String mFromInterfaceStr ;
		protected String mToInterfaceStr ;
		
		/**
		 * Construction performs the move straight away. moveBack moves the net from the target
		 * interface back to the source.
		 */
		public TempMoveNet(Db db, String net, String from, String to) {
			mDb = db ;
			mNetKeyStr = net ;
			mFromInterfaceStr = from ;
			mToInterfaceStr = to ;
			Interface.removeNet(mDb, from, net, false) ;
			Interface.addNet(mDb, to, net) ;
		}
		
		public void moveBack() {
			Interface.moveNet(mDb, mToInterfaceStr, mFromInterfaceStr, mNetKeyStr) ;
		}
	}
	
	public static class TempMovePin {
		protected Db mDb ;
		protected FloorplanPin mFpPin ;
		protected Floorplan mFromFloorplan ;
		protected Floorplan mToFloorplan ;
		
		/**
		 * Construction reassigns the pin at once. The pin key must resolve to a FloorplanPin, and
		 * the interface name must resolve to an interface.
		 */
		public TempMovePin(Db db, String pin, String toIntf) {
			mDb = db ;
			mFpPin = (FloorplanPin) db.getByKeyStr(FloorplanPin.class, pin) ;
			mFromFloorplan = mFpPin.getOwner() ;
			Interface toInterface = Interface.find(db, toIntf) ;
			// the target interface's floorplan for the same device template, created if missing
			mToFloorplan = toInterface.getFloorplan(mFromFloorplan.getDeviceTemplate(), true) ;
			mFpPin.setOwner(mToFloorplan) ;
		}
		
		public void moveBack() {
			if (mFromFloorplan != null && mFromFloorplan.getMyInterface() != null) {
				mFromFloorplan.getMyInterface().resetInterfaceStatus() ;
				return ;
			}
		}
	}
}
