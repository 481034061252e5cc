package com.velvevik.orbit.ui;

import com.velvevik.acl.AColor;
import com.velvevik.acl.ACsvReader;
import com.velvevik.acl.AFileFilter;
import com.velvevik.acl.ALog;
import com.velvevik.acl.AUtil;
import com.velvevik.acl.cp.Cp;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.Selection;
import com.velvevik.acl.db.std.DbObjectRatio;
import com.velvevik.acl.db.std.Design;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Floorplan;
import com.velvevik.acl.db.std.Interface;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.dbui.MovingSet;
import com.velvevik.acl.ui.AFileChooser;
import com.velvevik.acl.ui.DbDialog;
import com.velvevik.acl.xml.AXDomUtil;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DiffPairFinder;
import com.velvevik.orbit.HierPinTempWithNetAndInterface;
import com.velvevik.orbit.InterfaceCmds;
import com.velvevik.orbit.OrbitApp;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.ui.canvas_modes.GeometryDrawerMode;
import com.velvevik.orbit.ui.core.DesignView2D;
import com.velvevik.orbit.ui.intf.IntfTreeNode;
import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

public class InterfaceTreeUI extends DbDialog 
{
	private static InterfaceTreeUI theInterfaceTreeUI = null;

	protected JTree mTree = null;

	protected GeometryDrawerMode    mInterfacePinGeometryMode = null;

	protected boolean doingGlobbing = false;

	protected boolean mAllowStealing = false;
	protected boolean mUseIOPads = false;

	protected boolean mHasPins = false;
	
	protected DesignView2D.ViewMode mPrevMode = null;

	protected Floorplan mSelectedFloorplan = null;


	private static Floorplan mTemporaryGlobbingFloorplan = null;

	boolean mPinsInDecendentsNotBeingGlobbed = false;

	protected boolean mChangingDbObjects = false;

	private List<HierPinTempWithNetAndInterface> mHierPinTempWithNetAndInterface = null;

	private Globber mGlobber = null;


	public boolean dynamicGlob( Floorplan                  floorplan )
	{
		// Without any personality filter the candidate search is run with "<None>" included, which
		// disables personality filtering.
		if (!floorplan.getIncludeNoneInIOPersonalityList() && floorplan.getIOPersonalities().isEmpty()) {
			//include the "<None>" personality, which is enough to turn off personality filtering
			Cp.exec("Floorplan.setIncludeNoneInIOPersonalityList(curDb(), \"%s\", %b)", floorplan.getKeyStr(), true);
			ALog.logDebug("Use default none personality filter");
		}

		// This path comes from the floorplan selected before this call, since mSelectedFloorplan
		// is replaced only on the next lines.
		DevicePath                          aDevicePath = mSelectedFloorplan.getADevicePathNear( 0, 0 );

		Interface                           intf =  floorplan.getMyInterface();

		// Pins already placed in descendant interfaces are counted with descendants minus without
		// them, e.g. 40 with and 32 own gives 8.
		int                                 numInDecendents      = floorplan.getNumFloorplanPins(true) - floorplan.getNumFloorplanPins(false);
		mSelectedFloorplan = floorplan;

		mHasPins = (floorplan.getNumFloorplanPins() > 0);

		mPinsInDecendentsNotBeingGlobbed = (numInDecendents > 0);

		if (mPinsInDecendentsNotBeingGlobbed)
		{
			ALog.logInfo( "%d pins(s) in descendant interfaces are not being globbed, because they have already been positioned.", numInDecendents );
		}

		int                                 numDiffPairs  = intf.getDiffPairs( floorplan, !mHasPins, aDevicePath ).size();
		// Those descendant pins are left where they are, e.g. expected 48 with 8 in descendants
		// leaves 40 to glob. When the result is 0 the whole interface is globbed instead.
		int                                 numPinsToGlob = intf.getExpectedIOCount() - numInDecendents;

		if (numPinsToGlob == 0)
		{
			//Glob the full interface
			numDiffPairs  = intf.getDiffPairs( floorplan, true, aDevicePath ).size();
			numPinsToGlob = intf.getExpectedIOCount();
		}

		mPrevMode = getPrevMode();

		ChooseCandidates                    chooseCandidates;
		
		chooseCandidates = new ChooseCandidates( floorplan, mAllowStealing, mUseIOPads );

		// A zero expected count cannot be globbed; the moving set and flag are cleared so the
		// canvas redraws normally.
		if (intf.getExpectedIOCount() ==0)
		{
			OrbitApp.logAndDisplayWarningDialog("This interface's expected count needs to be greater than 0 to use this command. Cannot start globber.", "Warning");
			if (mGlobberMovingSet != null)
			{
				mGlobberMovingSet.setDynamicDrawingSet(null);
			}
			mChangingDbObjects = false;
			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
			return false;
		}


		if (!(chooseCandidates.getCnt() > 0))
		{
			if( ( chooseCandidates.getNumInOtherFloorplans() > 0 )
					&& (floorplan.getIncludeNoneInIOPersonalityList() || !floorplan.getIOPersonalities().isEmpty()) )
			{
				String                      msg  = "No candidate pins exist. ";
				msg += ( chooseCandidates.getNumWithNetsAssigned() + " are already assigned to a net. " );
				msg += ( chooseCandidates.getNumInOtherFloorplans() + " are in another floorplan." );
				msg += " Cannot start globber unless 'Allow Stealing' is turned on. Turn it on now?";

				ALog.logInfo(msg);
				// Only an explicit Yes turns stealing on and rebuilds the candidates; No or Cancel
				// stops.
				int result = JOptionPane.showConfirmDialog( this, msg, "Confirm Setting Change",
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE );
				if (result != JOptionPane.YES_OPTION) 
				{
					if (mGlobberMovingSet != null)
					{
						mGlobberMovingSet.setDynamicDrawingSet(null);
					}
					mChangingDbObjects = false;
					((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
					ALog.logInfo("Globber not started.");
					return false;
				}
				else
				{
					//turn on allow stealing
					mAllowStealing = true;
					//update candidates
					
					chooseCandidates = new ChooseCandidates( floorplan, mAllowStealing, mUseIOPads );
				}

			}
			else
			{
				boolean stopGlobbing = false;
				String                      msg  = "No candidate pins exist. ";
				if( chooseCandidates.getNumWithNetsAssigned() > 0 )
					msg += ( chooseCandidates.getNumWithNetsAssigned() + " are already assigned to a net. " );
				if( chooseCandidates.getNumInOtherFloorplans() > 0 )
					msg += ( chooseCandidates.getNumInOtherFloorplans() + " are in another floorplan. " );
				if (!mAllowStealing)
					msg += ("Enabling 'Allow Stealing' may allow candidate pins to be found. ");
				if(floorplan.getMyInterface().getParent() != null)
					msg += ("Or add pins to parent floorplan before globbing this one.");

				OrbitApp.logAndDisplayWarningDialog(msg, "Warning");
				if (stopGlobbing)
				{
					if (mGlobberMovingSet != null)
					{
						mGlobberMovingSet.setDynamicDrawingSet(null);
					}
					mChangingDbObjects = false;
					((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();

					return false;
				}
			}
		} else // if (chooseCandidates.getCnt() > 0)
		{
			// Too few candidates stops the command before any globber is created.
			if(chooseCandidates.getCnt() < floorplan.getMyInterface().getExpectedIOCount())
			{
				String msg;

				if (floorplan.getParentFloorplan()!=null)
					msg = "Parent Floorplan does not have enough pins to use for this floorplan. For these child floorplans, populate the parent floorplan first. Use 'Edit pins -> remove all pins' from this floorplan to start over";
				else
				{	msg = "Only " + chooseCandidates.getCnt()+ " pins are available on the substrate. " + floorplan.getMyInterface().getExpectedIOCount() + " are required for the floorplan. Glob will not complete floorplans IO requirement.";
					if (chooseCandidates.getCnt()==0)
					{
						msg = "No pins are available on the substrate. " + floorplan.getMyInterface().getExpectedIOCount() + " are required for the floorplan. Glob will not complete floorplans IO requirement.";
					}
				}
				OrbitApp.logAndDisplayWarningDialog(msg, "Warning");

				return false;
			} 
			else if (chooseCandidates.getCnt() == floorplan.getMyInterface().getExpectedIOCount())
			{
				String msg = ""; 
				if (floorplan.getParentFloorplan()!=null)
					msg = "Parent Floorplan has just enough pins to use for this floorplan. Either click on the canvas to select this location or right click to 'Allow stealing' if other locations are desired.";
				else
				{
					msg = "Only " + chooseCandidates.getCnt()+ " pins are available on the substrate. " + floorplan.getMyInterface().getExpectedIOCount() + " are required for the floorplan. Globber has only one valid location to place the pins.";
					if (mAllowStealing == true)
					{
						//that's all we can say if allow stealing is already on
					}
					else
						msg += " Turning 'Allow stealing' on may open up other locations.";
				}
				OrbitApp.logAndDisplayWarningDialog(msg, "Warning");

			}

		}

		// Fill is drawn fainter (alpha 50 instead of 75) while a temporary globbing floorplan
		// exists.
		mGlobber = Globber.startGlobber( numPinsToGlob, 
				numDiffPairs, 
				"Floorplan: " + floorplan.getName() + " Diff Pairs: " + numDiffPairs,
				DiffPairFinder.getInitialDiffPairAlgo( floorplan.getDb(), floorplan, DiffPairFinder.CostFunctionCatalog ),
				true, AColor.withAlpha(floorplan.getMyInterface().getColor(),(mTemporaryGlobbingFloorplan!=null? 50 : 75)));

		// A null globber means one is already running. Flags and canvas are reset before bailing
		// out.
		if ( mGlobber == null ) {
			ALog.logError( "Already In Dynamic Globber" );
			mChangingDbObjects = false;
			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();
			return false;
		}

		// Pin, net and interface info is recorded before the globber moves anything. It is sorted
		// so the order of the recorded list is fixed.
		if (mHasPins) {
			mChangingDbObjects = true;

			mHierPinTempWithNetAndInterface = floorplan.getMyInterface().recordInfoBeforeMovement( floorplan, mPinsInDecendentsNotBeingGlobbed );
			mHierPinTempWithNetAndInterface.sort( PinTempWithNetAndInterfaceSort );


			if( floorplan.getNumFloorplanPins() > floorplan.getMyInterface().getExpectedIOCount() )
				ALog.logDebug("Glob is eliminating some pins because there are more than the expected count");

			// Moves the floorplans' instances into the dynamic drawing set so their static
			// versions are not drawn under the globber's preview.
			addFloorplansToDynamicDrawingSetSoStaticVersionWillNotBeDrawn(floorplan); 

			((DesignView2D)OrbitIO.getCurView()).getCanvas().refresh();


		} else {
			mHierPinTempWithNetAndInterface = new LinkedList<>();
		}
		mGlobber.setPortFilter( new FpIoPins(chooseCandidates) );
		mGlobber.setCandidates( chooseCandidates.getCandidates() );

		// The pin geometry drawing mode is cancelled so it does not compete with the globber for
		// canvas input.
		if( mInterfacePinGeometryMode != null ) {
			mInterfacePinGeometryMode.cancelDrawingMode();
		}

		doingGlobbing = true;
		mGlobber.glob();
		// glob() has returned by here, so the flag covers only the setup and glob call.
		mChangingDbObjects = false;

		return true;
	}

	private MovingSet mGlobberMovingSet = null;

	/**
	 * Every hierarchical instance of the floorplan and its child floorplans goes into the drawing
	 * set. The selection set is left empty.
	 */
	private void addFloorplansToDynamicDrawingSetSoStaticVersionWillNotBeDrawn(Floorplan mFloorplan) 
	{
		Selection.SelSet allObjects = new Selection.SelSet();
		mGlobberMovingSet = new MovingSet(false);

		LinkedList<Floorplan>  floorplans  = Floorplan.selfAndChildren( mFloorplan.getMyInterface(), null, mFloorplan.getDeviceTemplate() );    
		for (Floorplan fp : floorplans)
		{
			for ( DevicePath devPath : fp.getDeviceTemplate().getHierarchicalInstances() )
			{
				allObjects.add(devPath, fp);
			}

		}


		mGlobberMovingSet.setSelSet(new Selection.SelSet());
		mGlobberMovingSet.setDynamicDrawingSet(allObjects);
		((DesignView2D)OrbitIO.getCurView()).setBeingMoved(mGlobberMovingSet);

	}

	public void exportSelectedNodes()
	{
		AFileChooser fc = new AFileChooser();
		AFileFilter filter = new AFileFilter("inf", "Interface File");
		fc.setFileFilter(filter);
		// Any result other than 0 (approve) ends without exporting.
		if (fc.showSaveDialog(OrbitIO.getMainWindow()) != 0) {
			return;
		}
		File f = fc.getSelectedFile();
		String path = f.getPath();
		// .inf is appended only while the Interface File filter is active and the name has no dot.
		// "out.v2" is kept as typed.
		if (fc.getFileFilter() == filter && !f.getName().contains(".")) {
			path = path + ".inf";
		}
		// Exports must sit between openExport and closeExport.
		Cp.exec("Interface.openExport(%s);", Cp.getFileAsArgument(path));

		IntfTreeNode parentNode;
		LinkedList<Interface> list = new LinkedList<Interface>();
		// Collapses the selection to its topmost interfaces so a subtree is not exported twice. A
		// selected ancestor replaces a descendant already in the list.
		for (TreePath treePath : mTree.getSelectionModel().getSelectionPaths()) {
			parentNode = (IntfTreeNode)treePath.getLastPathComponent();
			if (parentNode!=null && parentNode.getUserObject() instanceof Interface)
			{
				Interface intf = (Interface) parentNode.getUserObject();
				Interface decendent = intf.descendantInList(list);
				//if an descendent is selected, replace it with the ansestor 
				if (decendent!=null)
				{
					list.remove(decendent);
					list.add(intf);
				}
				//if an ansestor is already in the list, skip this one
				else if (intf.ancestorInList(list)==null)
					list.add(intf);
			}
		}
		for (Interface intf : list) {
			Cp.exec("Interface.export(curDb(), \"%s\");", intf.toStringPath());
		}
		Cp.exec("Interface.closeExport();");
	}


	private static Personality getPersonality( final Floorplan floorplan, final String name )
	{
		// Case-sensitive match; "<NONE>" stands for no personality and yields null.
		if( name.equals( "<NONE>" ) ) return null;
		return Personality.getPersonality( floorplan.getDeviceTemplate(), Personality.Type.PORT, name ).orElse( null );
	}


	private static boolean importInterfaceCheckExisting(final Element intfElem, final Interface relToInterface)
	{
		final Db db = OrbitIO.getCurDb();

		String interfaceName = intfElem.getAttribute("Name");
		Interface intf = (relToInterface != null)
				?relToInterface.findChildAnsestory(interfaceName)
						:Interface.find(db, interfaceName);
				return (intf != null);
	}


	private static boolean importInterface( final Element intfElem, final Interface relToInterface )
	{
		final Db db = OrbitIO.getCurDb();

		String interfaceName = intfElem.getAttribute("Name");
		Interface intf = (relToInterface != null)
				?relToInterface.findChildAnsestory(interfaceName)
						:Interface.find(db, interfaceName);
				if (intf != null) {
					ALog.logWarn("Interface '%s' already exists. Overwriting ...", interfaceName);
					// Overwrite semantics: the existing interface and all its children are deleted
					// before the file's version is created.
					intf.deleteSelfAndChildren();
				}

				boolean ans = true;

				// DOM getAttribute gives an empty string for a missing attribute, so parseInt
				// throws on a missing or empty count or color.
				int ioCnt = Integer.parseInt(intfElem.getAttribute("IOCount"));
				int colorInt = Integer.parseInt(intfElem.getAttribute("Color"));
				String netRef = intfElem.getAttribute("NetsReferencedBy");
				String netRefSub = intfElem.getAttribute("NetsReferencedSub");
				DeviceTemplate netsDevTemp = null;
				// The nets device template is set only when both attributes are non-empty.
				// Otherwise it stays null for the Net lookups below.
				if (netRef != null && netRefSub != null && !netRef.isEmpty() && !netRefSub.isEmpty()) {
					Substrate sub = Substrate.getSubstrate(db, netRefSub);
					if (sub==null) {
						ALog.logWarn("Substrate '" + netRefSub + "' does not exist. Skipping Interface '" + interfaceName + "'.");
						// Returning here skips creation, but any same-named interface was already
						// deleted above.
						return false;
					}
					netsDevTemp = DeviceTemplate.getDeviceTemplate(sub, netRef);
					if (netsDevTemp==null) {
						ALog.logWarn("DeviceTemplate '" + netRef + "' does not exist. Skipping Interface '" + interfaceName + "'.");
						return false;
					}
				}
				intf = Interface.create(db, 
						Interface.nameFromAncestoryString(interfaceName), 
						(relToInterface != null)?relToInterface.findParentOfAncestry(interfaceName)
								:Interface.findParent(db, interfaceName),
								ioCnt, false, true );
				intf.setColor(colorInt);
				if (netsDevTemp != null) 
				{
					intf.setNetsReferencedWRT(netsDevTemp);
				}

				for (Element netElem : AXDomUtil.getChildElems(intfElem, "Net")) {
					String netName = netElem.getAttribute("Name");
					Net net = Net.get(netsDevTemp, netName);
					if (net != null) {
						intf.addNet(net);
					} else {
						ALog.logWarn("Net '%s' does not exist and cannot be associated with interface '%s'.",netName,interfaceName);
						// A missing net marks the import incomplete but does not stop it.
						ans = false;
					}
				}
				for (Element fpElem : AXDomUtil.getChildElems(intfElem, "Floorplan")) {
					String floorplanName = fpElem.getAttribute("Name");
					String subStr = fpElem.getAttribute("Substrate");
					Substrate sub = Substrate.getSubstrate(db, subStr);
					if (sub == null) {
						ALog.logWarn("Substrate '%s' not found for Device Template '%s'. Skipping floorplan...", subStr, floorplanName);
						ans = false;
						continue;
					}
					Floorplan floorplan = intf.getFloorplan(DeviceTemplate.getDeviceTemplate(sub, floorplanName), false);
					if (floorplan == null) {
						ALog.logWarn("Floorplan '%s' not found. Skipping floorplan...", floorplanName );
						ans = false;
						continue;
					}
					for (Element perElem : AXDomUtil.getChildElems(fpElem, "Personality")) {
						String personalityName = perElem.getAttribute("Name");
						Optional<Personality> personality = Personality.getPersonality( floorplan.getDeviceTemplate(), Personality.Type.PORT, personalityName );
						if( personality.isPresent() ) {
							PersonalityUI.addDbObjectToPersonality( floorplan, personality.get() );
						}
					}
					for (Element ratioElem : AXDomUtil.getChildElems(fpElem, "Ratio")) {
						String obj1Name = ratioElem.getAttribute("Object1");
						String obj2Name = ratioElem.getAttribute("Object2");
						int num = Integer.parseInt(ratioElem.getAttribute("Numerator"));
						int dem = Integer.parseInt(ratioElem.getAttribute("Denominator"));
						double tol = Double.parseDouble(ratioElem.getAttribute("Tolerance"));

						Personality personality1 = getPersonality(floorplan,obj1Name);
						Personality personality2 = getPersonality(floorplan,obj2Name);
						// One side may be null (a "<NONE>" or unknown name); a ratio is skipped
						// only when neither side resolves.
						if (personality1 == null && personality2 == null) {
							continue;
						}
						DbObjectRatio.create(floorplan, personality1, personality2, num, dem, tol);
					}
				}
				for (Element childElem : AXDomUtil.getChildElems(intfElem, "Interface")) {
					// Children resolve their names against the same relToInterface, not the
					// interface just created. &= keeps importing after a failure.
					ans &= importInterface(childElem, relToInterface);
				}
				// Runs after the whole subtree, including child interfaces, has been created.
				InterfaceCmds.assignExistingPinsToFloorplanForAllDecendents(intf);
				return ans;
	}


	public static void importInterfaces(String fileName) 
	{
		File file = new File(fileName);
		Element doc = AXDomUtil.getDocumentElement(file);
		boolean allRead = true;
		for (Element elFactory : AXDomUtil.getChildElems(doc,  "Interface"))
		{
			// &= keeps importing the remaining top-level interfaces after one fails.
			allRead &= importInterface(elFactory, null);
		}
		if (theInterfaceTreeUI!=null)
			theInterfaceTreeUI.mDisableModeChange = false;
		scheduleRepopulateTree();

		if (!allRead) 
		{
			OrbitApp.logAndDisplayWarningDialog( "Some data not read. See message window for details.", "Warning" );
		}
	}

	//counts the top level interfaces in the file that already exist
	public static int importInterfacesConflictChecker(String fileName, String relToInterfaceString) 
	{
		int ans = 0;

		Interface intf;
		final Db db = OrbitIO.getCurDb();
		File file = new File(fileName);
		Element doc = AXDomUtil.getDocumentElement(file);
		for (Element elFactory : AXDomUtil.getChildElems(doc, "Interface"))
		{
			// A null path means names are looked up over the whole database.
			intf = (relToInterfaceString == null)?null:Interface.find(db, relToInterfaceString);
			if (InterfaceTreeUI.importInterfaceCheckExisting(elFactory, intf))
				ans++;
		}
		return ans;
	}

	public static void importInterfaces(String fileName, String relToInterfaceString) 
	{
		final Db db = OrbitIO.getCurDb();
		File file = new File(fileName);
		Element doc = AXDomUtil.getDocumentElement(file);
		boolean allRead = true;
		Interface intf;
		if(theInterfaceTreeUI!=null)
			theInterfaceTreeUI.mDisableModeChange = true;
		for (Element elFactory : AXDomUtil.getChildElems(doc, "Interface"))
		{
			intf = Interface.find(db, relToInterfaceString);
			allRead &= InterfaceTreeUI.importInterface(elFactory, intf);
			// Counts are adjusted on the target interface after each top-level import.
			intf.adjustCountForNetsIfNecessary( false );
		}

		if (theInterfaceTreeUI!=null)
		{
			theInterfaceTreeUI.mDisableModeChange = false;
			scheduleRepopulateTree();
		}

		if (!allRead) 
		{
			OrbitApp.logAndDisplayWarningDialog( "Some data not read. See message window for details.", "Warning" );
		}
	}


	public static void importInterfacesCSV(final Db db, final String fileName) 
	{
		// Personality colors are reset before import.
		Personality.resetColor();
		try (ACsvReader csvReader = ACsvReader.open(fileName)) 
		{
			Design design = Design.getDesign(db);
			// The CSV file name is stored on the design.
			design.setValue("importCSVFileName", fileName);
			if (theInterfaceTreeUI!=null)
				theInterfaceTreeUI.mDisableModeChange = true;
			Interface intf = null;
			int ioCnt = 0;
			boolean first = true;
			// Snapshot of every interface that existed before the CSV is read. These, plus any
			// found mismatched below, are kept out of the ancestor count adjustment.
			HashSet<Interface> existingAndMismatches = AUtil.hashSet( db.getObjects(Interface.class) );

			List<Interface> interfacesNeedCnts = new LinkedList<>();
			List<Interface> allInterfaces = new LinkedList<>();

			for (String[] row : csvReader.getRows()) 
			{
				first = true;
				ioCnt = 0;
				intf = null;
				for (String cell : row) 
				{
					// Row layout: the first cell is the interface path. A non-empty later cell is
					// its expected count. An empty later cell queues the interface to take its
					// count from its children.
					if (first)
					{
						ioCnt = -1;//boring code to get around not used warning
						intf = Interface.getOrCreate(db, cell, false);
						allInterfaces.add(intf);
						first = false;
					} 
					else if (cell.length()>0) //we found a non empty cell. it must be an expected cnt
					{
						// Integer.valueOf throws NumberFormatException on a non-numeric cell,
						// which ends the import.
						ioCnt = Integer.valueOf(cell);
						intf.setExpectedIOCount(ioCnt);
					}
					else
					{
						//add this interface to a list of interfaces_needying_processing
						//set the ioCnt to accumulation of int the childs
						//trick is we do this first for all the children and deepest ungloubed bussed
						//so in separate step if allChildrenIOcntsSet only true then we can do it
						interfacesNeedCnts.add(intf);
					}
				}

			}

			//This code only runs ons interfaces without a count in the column
			//Interfaces are set with expected ioCount based on children count
			//Then process them and remove them from the list
			while (!interfacesNeedCnts.isEmpty())
			{				
				for (Interface interf : interfacesNeedCnts)
				{
					if (interf.allChildrenHaveCount())
					{
						interf.setExpectedIOCount(interf.childrenCount());
						// The remove must be followed at once by break, because continuing to
						// iterate a LinkedList after removing from it throws
						// ConcurrentModificationException. Each pass of the while loop therefore
						// resolves exactly one interface.
						interfacesNeedCnts.remove(interf);
						break;
					}
				}
			}

			int warning = 0;

			for (Interface interf : allInterfaces)
			{
				// Only counts below the children's total are flagged, e.g. children of 4 and 4
				// under a parent of 6. A parent count above the total is accepted.
				if (interf.getChildren().hasNext() && interf.getExpectedIOCount() < interf.childrenCount())
				{
					warning++;
					existingAndMismatches.add(interf);
					ALog.logWarn( "Interface '%s' count(%d) does not match total of childrens count(%d).", interf.toStringPath(), interf.getExpectedIOCount(), interf.childrenCount());

				}
			}

			if (warning > 0)
			{
				OrbitApp.logAndDisplayWarningDialog( "Some interface expected counts were not consistant. See message window for details. The program will automatically correct the counts. Use Edit->Undo if the results are not acceptable.", "Warning" );
			}

			for (Interface interf : allInterfaces)
			{
				//If an interface already exists we shouldn't recalculate it it could have children
				if (existingAndMismatches!=null && ! existingAndMismatches.contains(interf) )
					interf.adjustAncestorsCountIfNecessary(true);
			}

			if (theInterfaceTreeUI!=null)
			{
				theInterfaceTreeUI.mDisableModeChange = false;
				scheduleRepopulateTree();
			}
		}
	}

}
