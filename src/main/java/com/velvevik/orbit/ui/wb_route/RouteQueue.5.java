package com.velvevik.orbit.ui.wb_route;
import com.velvevik.acl.ALog;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.DbHistory;
import com.velvevik.acl.db.std.Bundle;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.RuleSet;
import com.velvevik.acl.db.std.SchedConn;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.RuleSetMgr;
import com.velvevik.orbit.ui.MountingMgmtDlg;
import com.velvevik.orbit.ui.cphelper.CpHelper;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

public class RouteQueue extends JPanel {
	
	public enum RouteSides {
		N,S,E,W,
	} 
	
	/**
	 * Weak keys let an entry drop once its Personality is no longer referenced elsewhere.
	 */
	protected static WeakHashMap<Personality, RoutePersonalizer> mPersonality2Personalizer = 
		new WeakHashMap<Personality,RoutePersonalizer>();	
	protected JTable mRouteQueueTable;
	protected JCheckBox mRemoveViasWhenDeletingWires;
	protected RouteSides mDirection;
	public  RouteQueueModel mRouteQueueModel;
	public static RouteQueue theRouteQueue;
	
	protected boolean mSimple;
	protected boolean mIsFixed;
	
	/** 
	 * Key strings of the selected personalities
	 */
	protected static LinkedList<String> mPerStrList = new LinkedList<String>();
	
	protected class RouteQueueRow {
		Personality per;
		SchedConn   fromto;
		boolean     toggleFlag;
		DeviceTemplate routingTemplate;
		boolean editing = false;
		
		public Net getNet() {
			// No net is given unless port A and its DPort both exist.
			if ( fromto.getHierPortA()!=null && fromto.getHierPortA().getDPort()!=null) {
				return fromto.getHierPortA().getSubstrateNet();				
			}
			else {
				return null;
			}
		}
	}
	
	/**
	 * Collects the bump pads (die) or ball pads (package) of the descendants that share the substrate of the given path
	 */
	protected static LinkedList<PinInstance> getExternalPins (DevicePath path) {
		LinkedList<PinInstance> returnList = new LinkedList<PinInstance> ();
        PinTemplate.Type pinType = null;
        // Only die and package templates have external pads here. Any other type yields an empty
        // list.
        if(path.getDeviceTemplate().getType().equals(DeviceTemplate.Type.DIE)){
        	pinType = PinTemplate.Type.BUMPPAD;
		}else if(path.getDeviceTemplate().getType().equals(DeviceTemplate.Type.PACKAGE)){
	        pinType = PinTemplate.Type.BALLPAD;
		}else{
        	return returnList;
        }
        
        Substrate originalS = path.getSubstrate();
        
        //Grab the pins of this path that match the type
        for (DevicePath desc: path.getDescendants()) {
        	
        	// Substrates are compared by identity.
        	if(desc.getSubstrate() != originalS) { //skip descendants on a different substrate than the parent
        		continue;
        	}
        	
        	for (PinInstance pi: desc.getLast().getPins()) {
                if (pi.getType().equals(pinType)) {
                	returnList.add(pi); 
                }
            }
        }
        
        return returnList;
	}
	
	/**
	 * @return the number of pins without contacts for the first sc
	 */
	public static int countMissingContact (DevicePath fromPath, SchedConn firstSc) {
		int unConnected = 0;
		//Get the substrate of the to and from paths
		Substrate fromS = firstSc.getDPPA().getSubstrate();
		Substrate toS   = firstSc.getDPPB().getSubstrate();
		
		//Both on the same substrate: nothing is unconnected
		if(fromS == toS) {
			return unConnected;
		}
        
        //Use the first schedConn of the personality to get the pins for this substrate
        DevicePath outerMostPath = ((DevicePath)firstSc.getDPPA().first).pathToSubstrate();
		LinkedList<PinInstance> pins = getExternalPins(outerMostPath);
		for (PinInstance pin: pins) {
			if(pin.getFirstExternallyConnected() == null) {
                unConnected ++;
			}
		}
		
		return unConnected;
	}
	/**
	 * Asks the user whether to route although pins have no contacts
	 * @return true if routing should go on
	 */
	public static boolean showContactManagementPopup(DevicePath fromPath, int unConnected) {
		String[] allOpts   = new String[] {"Cancel", "Manage Contacts", "Route"};
		
		String msg = String.format("<html>There are "+unConnected+" pins that do not have contacts, do you want to continue routing? <br>If not use Manage My Mounting on the Device Hierarchy Pane or Manage Contacts below</html>");
		  
		JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
		op.setOptions(allOpts);
		
		JDialog dlg = op.createDialog(OrbitIO.getMainWindow(), "Missing Contacts");
		dlg.setVisible(true);
		
		String selOpt = (String)op.getValue();
		
		// Closing the dialog gives no value and counts as Cancel.
		if(selOpt == null || selOpt.equals(allOpts[0])) {
			return false;
		}else if(selOpt.equals(allOpts[1])) {
			//Raise the Mounting MGMT Dialog on this fromPath
            if (fromPath != null) {
                MountingMgmtDlg.show(fromPath);            	
            }
			return false;
		}
		return true;
	}
	/**
	 * Returns true if routing may go on. Prompts the user with a pop up dialog when contacts are missing
	 */
	protected boolean everythingContacted() {
		//Early Out: if even one of the personalities on the route queue hasn't been contacted we need
		//to check the number of contacts
		boolean bypass = true;
		int unConnected = 0; //Count the number of unconnected members in the group, we'll prompt about this later
		DevicePath fromPath = null;
		Db db = OrbitIO.getCurDb();
		for(String s: this.mPerStrList) {
			Personality per = (Personality) db.getByKeyStr(Personality.class, s);
			if (per == null) continue;
			Bundle bundle = Bundle.getBundle(per);
			
			if(bundle != null) {
				if(!bundle.getContacted()) {
					bypass = false;
					break;
				}
			}
		}
		// The prompt is skipped only when every bundle found for the selection is already marked
		// contacted. Personalities with no bundle do not block it.
		if(bypass == true) {
			return true;
		}else {
			// Only the first queue row is used to count missing contacts. If that row is not valid
			// on both ends, routing goes on without a prompt.
			if(this.mRouteQueueModel.getRowCount() > 0) {
				RouteQueueRow rqr = mRouteQueueModel.getRow(0);
				if (rqr.fromto.isValidBoth()==false)
				{
					return true;
				}
				unConnected += RouteQueue.countMissingContact(fromPath, rqr.fromto);
				fromPath = ((DevicePath)rqr.fromto.getDPPA().first).pathToSubstrate();
			}
			if(unConnected > 0) {
				return RouteQueue.showContactManagementPopup(fromPath, unConnected);
			}else {
				//Mark every bundle of the selection as contacted
				for(String s: this.mPerStrList) {
					Personality per = (Personality) db.getByKeyStr(Personality.class, s);
					if (per == null) continue;
					Bundle bundle = Bundle.getBundle(per);
					if (bundle == null) continue;
					// _bundle is unset before each assignment so every pass starts from a fresh
					// variable.
					Cp.exec("unset(\"_bundle\")",new Object[0]);
					Cp.exec("_bundle = %s;", new Object[]{CpHelper.getObjCmdStr(bundle)});
					Cp.exec("_bundle.setContacted();",new Object[0]);
				}
			}
		}
		return true;
	}
	protected ActionListener mReRouteAction = new ActionListener () {
		public void actionPerformed (ActionEvent e) {
			reroute();
		}
	};
	
	protected void reroute () {
		
		if(everythingContacted() == false) return;
		
		//Bundles with no rules are ignored when rerouting
		int unRuly = 0;
		for (int row = 0; row < mRouteQueueModel.getRowCount(); row++) {        
			RouteQueueRow rqr = mRouteQueueModel.getRow(row);
			// Only rows with an A side are checked. A row counts as unruly when its pin has no
			// rule set or the rule set does not apply to the row's personality.
			if (rqr.fromto.getDPPA() != null) {
				RuleSet rs = RuleSetMgr.getMyRuleSet (rqr.fromto.getHierPortA().getPin());
				if (rs != null && isRuleSetApplicable(rqr.per, rs)) {  
					//good
				}
				else {
					unRuly++;
					rs = null;
				}
			}          		
		}
		if (unRuly > 0) {
			String[] allOpts   = new String[] {"Cancel", "Route"};
			  
			String msg = String.format("There are "+unRuly+" routes that have no rule set defined, these will be ignored");
			  
			JOptionPane op = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE);
			op.setOptions(allOpts);
			
			JDialog dlg = op.createDialog(OrbitIO.getMainWindow(), "Missing Rules");
			dlg.setVisible(true);
			
			String selOpt = (String)op.getValue();
			
			// Closing the dialog counts as Cancel.
			if (selOpt == null || selOpt.equals(allOpts[0])) {
				return;
			}
		}
				
		Db db = OrbitIO.getCurDb();
		DbHistory history = db.getHistory();		
		// Un-routing, contact updates and the new route run inside one "Route Bundle" transaction.
		try (DbHistory.DbTransaction trans = history.newDbTransaction ("Route Bundle")) {			
			// In simple mode vias are always removed, whatever the checkbox says.
			boolean removeVias = mSimple || mRemoveViasWhenDeletingWires.isSelected();
			int count = 1;
			
			for (String s: this.mPerStrList) {
				Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
				if (per == null) continue;

				// un-route the bundle
				Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.unRouteRDLPersonality(\"%s\", %b );", new Object[]{per.getKeyStr(), removeVias});
								
				Bundle bundle = Bundle.getBundle(per);
				if (bundle!=null) {
					Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.updateBundleRouteContacts (\"%s\", %b, \"%s\");", new Object[]{bundle.getKeyStr(), isFixedSide(bundle, per), s});		
				}
				
				DevicePath pathToRoutingSubstrate = SchedConn.getADevicePath (per);
				DevicePath relPath = new DevicePath (pathToRoutingSubstrate.getDeviceTemplate());
				
				String cmd = "";				
				// Only the first personality picks the router class, from its type. All later
				// personalities are added to that same router, and route() runs once for all of
				// them.
				if (count++ == 1) {
					// we use different commands to call the different paths.					
					Personality.Type perType = per.getType();
					if (perType == Personality.Type.DIEESCAPE ||
					    perType == Personality.Type.PCBFixed  ||
					    perType == Personality.Type.PCBFree   ||
					    perType == Personality.Type.PckFree) {
						
						cmd = "router =  new com.velvevik.orbit.ui.wb_route.BundleEscapeInterface ();";
					}
					else {
						cmd = "router =  new com.velvevik.orbit.ui.wb_route.RDLRouterInterface ();";
					}					
				}
				Cp.exec(cmd, new Object[0]);
				
				Cp.exec("router.addPersonality (\"%s\");" , new Object[]{per.getKeyStr()});											
				Cp.exec("router.setRoutingPath (\"%s\");",    new Object[]{relPath.escapedString()});				
			}
			
			Cp.exec("router.route();", new Object[0]);
			this.mRouteQueueModel.buildTableFromSchedConn();														    		
		}
		updateUI();
	}
	
	protected Action mUnRouteAction = new AbstractAction ("Remove Routes") {
		 public void actionPerformed (ActionEvent e) {
			 boolean removeVias = mSimple || mRemoveViasWhenDeletingWires.isSelected();
			 //No history transaction here, unRouteRDLPersonality takes care of that
				for (String s: mPerStrList) {
					Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
					if (per == null) continue;
					Cp.exec("com.velvevik.orbit.ui.wb_route.WbFcFeasibilityUI.unRouteRDLPersonality(\"%s\", %b );", new Object[]{per.getKeyStr(), removeVias});
					mRouteQueueModel.buildTableFromSchedConn();
				}
			 updateUI();
			 //Refresh the view so removed wires disappear
			 OrbitIO.getApp().refreshCurrentView(false) ;
		 }
	};
		
	protected Action mResortAction = new AbstractAction ("Reset Route Order") {
		 public void actionPerformed (ActionEvent e) {
			Db db = OrbitIO.getCurDb();
			DbHistory history = db.getHistory();
			try (DbHistory.DbTransaction trans = history.newDbTransaction ("Resort Routes")) {				
				for (String s: mPerStrList) {
					resetOrder (s);
				}				 
			}
			mRouteQueueModel.buildTableFromSchedConn();
			mRouteQueueTable.updateUI();
		}
	};	
	
	protected Action mEditConstraints = new AbstractAction ("Edit Rules")
	{
		public void actionPerformed(ActionEvent e)
		{
			Personality per = null;
			
			// With exactly one personalizer entry, the first personality of the selection is used
			// and the table selection is ignored. Otherwise all selected rows must share one
			// personality. An empty selection leaves per null and logs the message.
			if ((mPersonality2Personalizer.size() == 1)) {
				per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, mPerStrList.getFirst());
			}
			else {
				for (int row: mRouteQueueTable.getSelectedRows()) {
					RouteQueueRow rqr = mRouteQueueModel.getRow (row);
					if (per != null) {
						if (!per.equals(rqr.per)) {
							ALog.logInfo("Select one personality only when editing rules");
							return;
						}
					}
					per = rqr.per;
				}
			}
			
			if (per != null) {
				mPersonality2Personalizer.get(per).editRule(per, null);
			}
			else {
				ALog.logInfo("Select one personality only when editing rules");
			}
		}
	};
	
	protected Action mCreateRule = new AbstractAction ("Create Rule")
	{
		public void actionPerformed(ActionEvent e)
		{
			Personality per = null;
			//rules can be defined only on one personality
			if ((mPersonality2Personalizer.size() == 1)) {
				per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, mPerStrList.getFirst());
			}
			else {

				for (int row: mRouteQueueTable.getSelectedRows()) {
					RouteQueueRow rqr = mRouteQueueModel.getRow (row);
					if (per != null) {
						if (!per.equals(rqr.per)) {
							ALog.logInfo("Select one personality only when creating rules");
							return;
						}
					}
					per = rqr.per;
				}
			}
			
			if (per != null) {
				mPersonality2Personalizer.get(per).createRule(per);	
			}
			else {
				ALog.logInfo("Select one personality only when creating rules");
			}
		}
	};
	
	protected ActionListener mSwapToPinAction = new ActionListener() {
		public void actionPerformed (ActionEvent ae) {
			swapToPins();
		}
	};
	
	protected ActionListener mSwapIOAction = new ActionListener() {
		public void actionPerformed (ActionEvent ae) {
			swapFromPins();
		}
	};
	
	protected ActionListener mWarpAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// With a single selected personality only its bundle is prepared and a missing bundle
			// stops the action. Otherwise preparation runs on the whole database.
			if (mPerStrList.size () == 1) {
				for (String s: mPerStrList) {
					Personality per = (Personality) OrbitIO.getCurDb().getByKeyStr(Personality.class, s);
					Bundle bundle = Bundle.getBundle(per);
					if (bundle == null) return;				
					Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(),  \"%s\", %b, true);", new Object[]{bundle.getKeyStr(), !mIsFixed});
				}
			} else {
				Cp.exec("com.velvevik.orbit.automation.router.BundleRoutePrep.prepareForRouting (OrbitIO.getCurDb(), %b);", new Object[]{!mIsFixed});
			}
		}
	};
	
	protected ActionListener mIncreaseSeqAction = (ActionEvent ae) -> {
		int[] rows = mRouteQueueTable.getSelectedRows();

		DbHistory history = OrbitIO.getCurDb().getHistory();		
		try (DbHistory.DbTransaction trans = history.newDbTransaction ("Move up in sequence")) {
			int size = rows.length;
			boolean nE = mDirection == RouteSides.N || mDirection == RouteSides.E;
			// Rows are walked in an order that depends on direction: last to first for N or E,
			// first to last otherwise. This moves each selected row past an unselected neighbour
			// rather than one just moved, so a block of adjacent rows shifts by one together.
			for (int i = nE ? size - 1 : 0; nE ? i >= 0 : i < size; i = nE ? i - 1 : i + 1) {
				int rowIndex = rows[i];
				RouteQueueRow routeRow = mRouteQueueModel.getRow(rowIndex);

				SchedConn routeSchedConn = routeRow.fromto;
				Bundle bundle = Bundle.getBundle(routeRow.per);
				SchedConn bundleSchedConn = bundle.getSchedConnOfA(routeSchedConn.getDPPA());
				if (bundleSchedConn == null) bundleSchedConn = bundle.schedConnUsingFreeHierPin(routeSchedConn.getDPPA());

				int order = Bundle.getOrder(bundleSchedConn);

				// getNth gives null past the end of the bundle, and then nothing moves. A move
				// also needs the neighbour to be in the queue through its A or B side.
				SchedConn nextBundleSchedConn = bundle.getNth(order + 1);
				if (nextBundleSchedConn != null) {
					SchedConn nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPA());
					if (nextRouteSchedConn == null) nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPB());
					if (nextRouteSchedConn != null) {
						Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.doBundleMoveCommand(OrbitIO.getCurDb(), \"%s\", %d, %d);", new Object[] {bundle.getKeyStr(), order, 1});

						if (theRouteQueue != null) {
							theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
						}
					}
				}
				Bundle.bundleChanged(routeRow.per.getName());
			}
			if(mDirection != RouteSides.N && mDirection != RouteSides.E) {
				// The selection follows the moved rows. For N and E the table shows the sequence
				// the other way round, so moving up in sequence shifts the selection by +1 there
				// and by -1 otherwise.
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] - 1,rows[size - 1] - 1);
			} else
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] + 1,rows[size - 1] + 1);
			theRouteQueue.updateUI();
		}
		OrbitIO.getApp().refreshCurrentView(false) ;
	};
	
	protected ActionListener mDecreaseSeqAction = (ActionEvent ae) -> {
		int[] rows = mRouteQueueTable.getSelectedRows();

		try (DbHistory.DbTransaction trans = DbHistory.newDbTransaction (OrbitIO.getCurDb(), "Move down in sequence")) {
			int size = rows.length;
			boolean nE = mDirection == RouteSides.N || mDirection == RouteSides.E;
			// Walk order is the reverse of the move-up walk for the same direction, for the same
			// reason: the row at the leading edge of the block moves first.
			for (int i = nE ? 0 : size - 1; nE ? i < size : i >= 0; i = nE ? i + 1 : i - 1) {	
				int rowIndex = rows[i];
				RouteQueueRow routeRow = mRouteQueueModel.getRow(rowIndex);

				SchedConn routeSchedConn = routeRow.fromto;
				Bundle bundle = Bundle.getBundle(routeRow.per);
				SchedConn bundleSchedConn = bundle.getSchedConnOfA(routeSchedConn.getDPPA());
				if (bundleSchedConn == null) bundleSchedConn = bundle.schedConnUsingFreeHierPin(routeSchedConn.getDPPA());

				int order = Bundle.getOrder(bundleSchedConn);

				SchedConn nextBundleSchedConn = bundle.getNth(order - 1);
				if (nextBundleSchedConn != null) {
					SchedConn nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPA());
					if (nextRouteSchedConn == null) nextRouteSchedConn = getRouteSchedConnA(nextBundleSchedConn.getDPPB());
					if (nextRouteSchedConn != null) {
						Cp.exec("com.velvevik.orbit.ui.wb_route.RouteQueue.doBundleMoveCommand(OrbitIO.getCurDb(), \"%s\", %d, %d);", new Object[] {bundle.getKeyStr(), order, -1});

						if (theRouteQueue != null) {
							theRouteQueue.mRouteQueueModel.buildTableFromSchedConn();
						}
					}
				}
				Bundle.bundleChanged(routeRow.per.getName());
			}
			if(mDirection != RouteSides.N && mDirection != RouteSides.E) {
				// Mirror of the move-up case: the selection shifts by +1 for S and W and by -1 for
				// N and E.
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] + 1,rows[size - 1] + 1);
			}else
				theRouteQueue.mRouteQueueTable.setRowSelectionInterval(rows[0] - 1,rows[size - 1] - 1);
			theRouteQueue.updateUI();
			OrbitIO.getApp().refreshCurrentView(false) ;
		}
	};
	
	protected static SchedConn getFixedRouteSchedConn(Bundle b, SchedConn sc) {
		Personality p = b.getRouteGroup();
		if(p == null) return null;
		for(SchedConn rsc : p.getSchedConns()) {
			// Fixed-side route connections share their A side with the bundle connection.
			if(rsc.getDPPA().equals(sc.getDPPA())) return rsc;
		}
		return null;
	}
	
	protected static SchedConn getFreeRouteSchedConn(Bundle b, SchedConn sc) {
		Personality p = b.getRouteGroupFree();
		if(p == null) return null;
		for(SchedConn rsc : p.getSchedConns()) {
			// Free-side route connections start where the bundle connection ends, so the route's A
			// side is matched against the bundle's B side.
			if(rsc.getDPPA().equals(sc.getDPPB())) return rsc;
		}
		return null;
	}
	
	public static void doBundleMoveCommand(Db db, String bundleKeyStr, int order, int dir) {
		Bundle b = (Bundle) db.getByKeyStr(Bundle.class, bundleKeyStr);		
		SchedConn sc = b.getNth(order);
		// Route connections are looked up before the bundle is reordered, because afterwards
		// getNth(order) names the other connection.
		SchedConn rscFrom = getFixedRouteSchedConn(b, sc);
		SchedConn rscTo = getFreeRouteSchedConn(b, sc);

		SchedConn scNext = b.getNth(order + dir);
		SchedConn rscFromNext = getFixedRouteSchedConn(b, scNext);
		SchedConn rscToNext = getFreeRouteSchedConn(b, scNext);

		// Routes and nets are swapped only when the bundle move succeeded. Each side (fixed, free)
		// is handled only if both neighbours have a route connection on that side.
		if(Bundle.moveSchedConn(db, bundleKeyStr, order, dir)) {
			if(rscFrom != null && rscFromNext != null) {
				//remove route me and next
				removeRoute(OrbitIO.getCurDb(), rscFrom.getKeyStr(), false, b);
				removeRoute(OrbitIO.getCurDb(), rscFromNext.getKeyStr(), false, b);

				//swap the nets of the two pins
				PinTemplate ptFixedMe = rscFrom.getDPPB().getPinTemplate();
				Net netMe = ptFixedMe.getNet();
				
				PinTemplate ptFixedOther = rscFromNext.getDPPB().getPinTemplate();
				Net netOther = ptFixedOther.getNet();

				ptFixedMe.setNet(netOther);
				ptFixedOther.setNet(netMe);
				// After the nets trade places, swapB exchanges the B ends so each route connection
				// again points at the pin carrying its net.
				rscFrom.swapB(rscFromNext);
			}
			
			if(rscTo != null && rscToNext != null) {
				//remove route me and next
				removeRoute(OrbitIO.getCurDb(), rscTo.getKeyStr(), false, b);
				removeRoute(OrbitIO.getCurDb(), rscToNext.getKeyStr(), false, b);

				//swap the nets of the two pins
				PinTemplate ptFreeMe = rscTo.getDPPB().getPinTemplate();
				Net netMe = ptFreeMe.getNet();
				
				PinTemplate ptFreeOther = rscToNext.getDPPB().getPinTemplate();
				Net netOther = ptFreeOther.getNet();

				ptFreeMe.setNet(netOther);
				ptFreeOther.setNet(netMe);
				rscTo.swapB(rscToNext);
			}
		}
	}

	protected SchedConn getRouteSchedConnA(HierPin hp) {
		for(RouteQueueRow r: mRouteQueueModel.routeQueueRows) {
			if(r.fromto.getDPPA().equals(hp)) return r.fromto;
			}
		return null;
	}
}
