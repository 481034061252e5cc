package com.velvevik.orbit.automation.wirebonder;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.Db;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.DeviceTemplate;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.db.std.PinTemplate;
import com.velvevik.acl.db.std.Substrate;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.optimizer.genetic.GeneticFinishingFunction;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizerBroker;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.DevicePathPortPair;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.connOpt.GeneticConnectionOptimizer;

import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Assign connections between existing pins and those being created.
 */
public class CreateConnections {

	/**
	 * Can only call statically.
	 */
	private CreateConnections() {}
	
	/**
	 * Create connections in an intelligent fashion.
	 * 
	 * @param substrateKey - the key of the substrate that we attempt to create bumps on.
	 * @param useWB - true if the connection has wire bonds, false otherwise.
	 */
	public static void createBallNetListQuick(String substrateKey, boolean useWB) {

		Substrate s = (Substrate) OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);
		// An unknown key only logs a warning; no connections are touched.
		if (s == null) {
			ALog.logWarn("Substrate not found");
			return;
		}

		if (!useWB) {
			//determine if we should be creating an IOPad to Bump or Bump to Ball netlist.
			boolean isPackageSubstrate = false;
			// A substrate counts as a package substrate if any of its device templates is a
			// package; the scan stops at the first one found.
			for (DeviceTemplate dt : s.getDeviceTemplates()) {
				if (dt.getType().equals(DeviceTemplate.Type.PACKAGE)) {
					isPackageSubstrate = true;
					break;
				}
			}
	
			if (isPackageSubstrate) {
				createBumpToBallNetlistQuick(s);
			} else {
				createIOPadToBumpNetlistQuick(s);
			}
			// The non-wirebond cases end here, so the wirebond loop below runs only when useWB is
			// true.
			return;
		}
		
		//For each instance of the substrate on a wire bond, create the netlist.
		for (DevicePath dp : OrbitIO.getCurDesign().getDescendantDevices()) {
			// The substrate is matched by identity, and only instances whose last device is a
			// package are processed, once per such device path.
			if (dp.getSubstrate() == s && dp.getLast().getDeviceType() == DeviceTemplate.Type.PACKAGE) {
				createBFToBallNetListQuick(dp);
			}
		}
	}
	
	/**
	 * Create connections using a genetic optimization scheme.
	 * 
	 * @param substrateKey - the key of the substrate to create the netlist on.
	 * @param byTime - true to create connections based on time, false to use iteration count.
	 * @param stoppingNumber - the largest alloted time to create this netlist (if stop by time is true) OR the highest
	 * 	number of iterations to run.
	 * @param maxPopulation - the maximum number of populations evolution will generate.
	 * @param useWB - true if this netlist should be created using the advanced wirebond scheme, false otherwise.
	 */
	public static void createBallNetListEvolve(String substrateKey, boolean byTime, long stoppingNumber,
			int maxPopulation, boolean useWB) {

		//Retrieve the substrate
		Substrate s = (Substrate) OrbitIO.getCurDb().getByKeyStr(Substrate.class, substrateKey);
		if (s == null) {
			ALog.logWarn("Substrate not found");
			return;
		}

		if (!useWB) {		
			//determine if we should be creating an IOPad to Bump or Bump to Ball netlist.
			boolean isPackageSubstrate = false;
			for (DeviceTemplate dt : s.getDeviceTemplates()) {
				if (dt.getType().equals(DeviceTemplate.Type.PACKAGE)) {
					isPackageSubstrate = true;
					break;
				}
			}
	
			if (isPackageSubstrate) {
				createBumpToBallNetlistEvolve(s, byTime, stoppingNumber, maxPopulation);
			} else {
				createIOPadToBumpNetlistEvolve(s, byTime, stoppingNumber, maxPopulation);
			}
			return;
		}
		
		//For each instance of the substrate on a wire bond, create the netlist.
		for (DevicePath dp : OrbitIO.getCurDesign().getDescendantDevices()) {
			// Each matching package instance gets its own optimizer run.
			if (dp.getSubstrate() == s && dp.getLast().getDeviceType() == DeviceTemplate.Type.PACKAGE) {
				createBFToBallNetListEvolve(dp, byTime, stoppingNumber, maxPopulation);
			}
		}
	}
	
	/**
	 * Create an IO Pad to Bump netlist without genetic optimization: the RDL route pins are
	 * paired with the bump pads under the lowest die, grouped by personality.
	 * 
	 * @param s - the substrate to create the netlist on.
	 */
	protected static void createIOPadToBumpNetlistQuick(Substrate s) {
		ArrayList<HierPin> from = new ArrayList<>();
		ArrayList<HierPin> to = new ArrayList<>();
		
		//Determine what IO pads we are populating
		s.getPersonalitiesStream(Personality.Type.RDL).forEach(p -> {
			for (PinInstance port : PinInstance.getRoutePins(p)) { 
				from.add(new HierPin(port.getDevice().getADevicePath(), port));
			}
		});
		
		//Determine where we want them to go. (all bump pads under the "from" node)
		if (!from.isEmpty()) {
			// Only the first 'from' pin's path is used to find the lowest die, so bump pads under
			// that one die make up the whole 'to' set.
			DevicePath aPath = from.get(0).getPath();
			DevicePath diePath = aPath.pathToLowestDie();
			
			//if we don't have a die path, then we don't have anything to do in terms of the to values
			if (diePath == null || diePath.isEmpty()) {
				// Returning here skips createNonEvolved entirely; an empty 'from' list instead
				// still reaches it and just logs that there is nothing to optimize.
				return;
			}
			
			for (DevicePath dp : diePath.getDescendants()) {
				for (PinInstance dPort : dp.getLast().getPins()) {
					if (dPort.getType() == PinTemplate.Type.BUMPPAD) {
						// Bump pads are not filtered by personality here; createNonEvolved later
						// drops those whose personality matches no 'from' pin.
						to.add(new HierPin(dp, dPort));
					}
				}
			}
		}
		
		createNonEvolved(from, to);
	}
	
	/**
	 * Create an IO Pad to Bump netlist using a genetic optimization scheme.
	 * @param byTime - true to create connections based on time, false to use iteration count.
	 * @param stoppingNumber - the largest alloted time to create this netlist (if stop by time is true) OR the highest
	 * 	number of iterations to run.
	 * @param maxPopulation - the maximum number of populations evolution will generate.
	 */
	protected static void createIOPadToBumpNetlistEvolve(Substrate s, boolean byTime, long stoppingNumber,
			int maxPopulation) {

		class RDLreateConnectionsEvolve implements GeneticFinishingFunction {
			
			GeneticConnectionOptimizer mCO;
			DevicePath mDp;
			
			/**
			 * Update connections to reflect the created connections from the connection optimizer.
			 * @param co - the optimizer holding the created connections.
			 */
			protected void updateConnections(GeneticConnectionOptimizer co) {
				ArrayList<APair<HierPin, HierPin>> created = co.getConnected();
				
				// Existing connections are cleared before the optimizer's pairs are mapped;
				// createConnections rebuilds them only after every pair's net is mapped.
				UserCommands.removeConnections();
				
				//Generates names for newly created nets.
				NameGenerator ng = new NameGenerator("NewNet");
				
				for (APair<HierPin, HierPin> pair : created) {
					//Create the net
					DevicePath stopPathA = pair.first.getPath().pathToParent(mDp);
					String netName = null;
					// If the first pin has no real net, a fresh unique name is made and mapped up
					// to mDp; otherwise its existing net is mapped up and the topmost net's name
					// is reused. Either way the second pin gets that same name, so both ends land
					// on one net.
					if (pair.first.getNet().isUnused()) {
						netName = Net.findAUniqueNetName(ng);
						NetMap.mapThroughPath(stopPathA, pair.first.getPinTemplate(), netName);
					} else {
						NetMap.mapThroughPath(stopPathA, pair.first.getNet());
						netName = NetMap.getTopmostNet(pair.first.getNet(), stopPathA).getName();
					}
					
					DevicePath stopPathB = pair.second.getPath().pathToParent(mDp);
					NetMap.mapThroughPath(stopPathB, pair.second.getPinTemplate(), netName);
					
					CreateConnections.copyNetPersonality(pair.first.getPin(), pair.second.getPin());
				}
				
				UserCommands.createConnections();
				// The view is refreshed after connections are rebuilt so the new nets show at
				// once.
				OrbitIO.getApp().refreshCurrentView(false);
			}
				
			@Override
			public void onGeneticOptimizationFinished() {
				// The connection update and view refresh are posted to the AWT event queue, so
				// they run on the event dispatch thread rather than on the thread that reports
				// completion.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateConnections(mCO);
					}
				});
			}
			
			/**
			 * Start using the connection optimizer to create connections.
			 */
			public void start(Substrate s, boolean byTime, long stoppingNumber,
					int maxPopulation) {
				
				//Determine where we want them to come from ('from' in pairs)
				ArrayList<HierPin> from = new ArrayList<>();
				ArrayList<HierPin> to = new ArrayList<>();
				s.getPersonalitiesStream(Personality.Type.RDL).forEach(p -> {
					for (PinInstance port : PinInstance.getRoutePins(p)) { 
						from.add(new HierPin(port.getDevice().getADevicePath(), port));
					}
				});
				if (from.isEmpty()) {
					return;
				}
				 
				// Determine what bump pads we are populating ('to' in pairs)
				DevicePath aPath = from.get(0).getPath();
				DevicePath diePath = aPath.pathToLowestDie();

				// if we don't have a die path, then we don't have anything to do in terms of the to
				// values
				if (diePath == null || diePath.isEmpty()) {
					return;
				}

				for (DevicePath dp : diePath.getDescendants()) {
					for (PinInstance dPort : dp.getLast().getPins()) {
						if (dPort.getPinTemplate().getType() == PinTemplate.Type.BUMPPAD) {
							to.add(new HierPin(dp, dPort));
						}
					}
				}

				//Establish connections
				mDp = diePath;
				mCO = new GeneticConnectionOptimizer();
				mCO.setASet(from);
				mCO.setBSet(to);
				
				mCO.optimizeGenetically(byTime, stoppingNumber, maxPopulation);
				// The broker keys this finishing function by the current database's string form,
				// so the callback is tied to the design that was open when optimization began.
				GeneticOptimizerBroker.addFinishingFunction(OrbitIO.getCurDb().toString(), this);
			}
		}
		
		RDLreateConnectionsEvolve fcevolver = new RDLreateConnectionsEvolve();
		fcevolver.start(s, byTime, stoppingNumber, maxPopulation);
	}
	
	/**
	 * Create a bump to ball netlist using a genetic optimization scheme.
	 * @param byTime - true to create connections based on time, false to use iteration count.
	 * @param stoppingNumber - the largest alloted time to create this netlist (if stop by time is true) OR the highest
	 * 	number of iterations to run.
	 * @param maxPopulation - the maximum number of populations evolution will generate.
	 */
	protected static void createBumpToBallNetlistEvolve(Substrate s, boolean byTime, long stoppingNumber,
			int maxPopulation) {

		class FCCreateConnectionsEvolve implements GeneticFinishingFunction {
			
			GeneticConnectionOptimizer mCO;
			DevicePath mDp;
			
			/**
			 * Update connections to reflect the created connections from the connection optimizer.
			 * @param co - the optimizer holding the created connections.
			 */
			protected void updateConnections(GeneticConnectionOptimizer co) {
				ArrayList<APair<HierPin, HierPin>> created = co.getConnected();
				
				UserCommands.removeConnections();
				
				//Generates names for newly created nets.
				NameGenerator ng = new NameGenerator("NewNet");
				
				for (APair<HierPin, HierPin> pair : created) {
					//Create the net
					DevicePath stopPathA = pair.first.getPath().pathToParent(mDp);
					String netName = null;
					if (pair.first.getNet().isUnused()) {
						netName = Net.findAUniqueNetName(ng);
						NetMap.mapThroughPath(stopPathA, pair.first.getPinTemplate(), netName);
					} else {
						NetMap.mapThroughPath(stopPathA, pair.first.getNet());
						netName = NetMap.getTopmostNet(pair.first.getNet(), stopPathA).getName();
					}
					
					DevicePath stopPathB = pair.second.getPath().pathToParent(mDp);
					NetMap.mapThroughPath(stopPathB, pair.second.getPinTemplate(), netName);
					
					CreateConnections.copyNetPersonality(pair.first.getPin(), pair.second.getPin());
				}
				
				UserCommands.createConnections();
				OrbitIO.getApp().refreshCurrentView(false);
			}
				
			@Override
			public void onGeneticOptimizationFinished() {
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						updateConnections(mCO);
					}
				});
			}
			
			/**
			 * Start using the connection optimizer to create connections.
			 */
			public void start(Substrate s, boolean byTime, long stoppingNumber,
					int maxPopulation) {
				
				//Determine where we want them to come from ('from' in pairs)
				ArrayList<HierPin> from = new ArrayList<>();
				ArrayList<HierPin> to = new ArrayList<>();
				ArrayList<String> personalityNamesInvolved = new ArrayList<>();
				s.getPersonalitiesStream(Personality.Type.FC).forEach(p -> {
					for (PinInstance port : PinInstance.getRoutePins(p)) {
						// Route pins without a personality are left out of 'from'. Names may
						// repeat in the list, which only serves membership checks.
						if (port.getPersonality() != null) {
							personalityNamesInvolved.add(port.getPersonality().getName());
							from.add(new HierPin(port.getDevice().getADevicePath(), port));
						}
					}
				});
				if (from.isEmpty()) {
					return;
				}
				 
				// Determine what ball pads we are populating ('to' in pairs)
				DevicePath aPath = from.get(0).getPath();
				DevicePath packagePath = aPath.pathToLowestPackage();

				// if we don't have a package path, then we don't have anything to do in terms of the to
				// values
				if (packagePath == null || packagePath.isEmpty()) {
					return;
				}

				for (DevicePath dp : packagePath.getDescendants()) {
					for (PinInstance dPort : dp.getLast().getPins()) {
						if (dPort.getType() == PinTemplate.Type.BALLPAD) {
 
							Personality p = dPort.getPersonality();
							// A ball pad is kept only if its personality name also appears among
							// the 'from' pins; pads with no personality are skipped.
							if (p == null || !personalityNamesInvolved.contains(p.getName())) {
								continue;
							}
							to.add(new HierPin(dp, dPort));
						}
					}
				}

				//Reset the nets of the pins in the 'to' list to the unused net.
				for (HierPin dpp : to) {
					dpp.getPin().setNet(dpp.getPath().getDeviceTemplate().getNetUnused());
				}
				
				//Establish connections
				mDp = packagePath;
				mCO = new GeneticConnectionOptimizer();
				mCO.setASet(from);
				mCO.setBSet(to);
				mCO.optimizeGenetically(byTime, stoppingNumber, maxPopulation);
				GeneticOptimizerBroker.addFinishingFunction(OrbitIO.getCurDb().toString(), this);
			}
		}
		
		FCCreateConnectionsEvolve fcevolver = new FCCreateConnectionsEvolve();
		fcevolver.start(s, byTime, stoppingNumber, maxPopulation);
	}
	
	/**
	 * Create a bump to ball netlist without genetic optimization:
	 * 1) Use the FC personalities to populate the 'from' list.
	 * 2) Find all ball pads under the lowest package that share a personality with the 'from' pins.
	 * 3) Pair the pins personality by personality.
	 * 
	 * @param s - the substrate to create the netlist on
	 */
	protected static void createBumpToBallNetlistQuick(Substrate s) {
		ArrayList<HierPin> from = new ArrayList<>();
		ArrayList<HierPin> to = new ArrayList<>();
		ArrayList<String> personalityNamesInvolved = new ArrayList<>();
		
		//Determine where we want them to come from ('from' in pairs)
		s.getPersonalitiesStream(Personality.Type.FC).forEach(p -> {
			for (PinInstance port : PinInstance.getRoutePins(p)) {
				// Pins without a personality cannot be grouped by createNonEvolved, so they are
				// logged and left out.
				if (port.getPersonality() != null) {
					personalityNamesInvolved.add(port.getPersonality().getName());
					from.add(new HierPin(port.getDevice().getADevicePath(), port));
				} else {
					ALog.logInfo(port.getName() + " does not belong to a personality and will be ignored");
				}
			}
		});
		
		// Determine what ball pads we are populating ('to' in pairs)
		if (!from.isEmpty()) {
			 
			DevicePath aPath = from.get(0).getPath();
			DevicePath packagePath = aPath.pathToLowestPackage();
			
			// if we don't have a package path, then we don't have anything to do in terms of the to
			// values
			if (packagePath == null || packagePath.isEmpty()) {
				return;
			}

			for (DevicePath dp : packagePath.getDescendants()) {
				for (PinInstance dPort : dp.getLast().getPins()) {
					if (dPort.getType() == PinTemplate.Type.BALLPAD) {
						Personality p = dPort.getPersonality();
						if (p == null || !personalityNamesInvolved.contains(p.getName())) {
							continue;
						}
						to.add(new HierPin(dp, dPort));
					}
				}
			}

			//The nets of the 'to' pins are left as they are.
		}
		
		createNonEvolved(from, to);
	}
	
	/**
	 * Create Wirebond Bond Finger to Ball connections and apply them.
	 * 
	 * @param dp - the device path to perform the operation on
	 */
	protected static void createBFToBallNetListQuick(DevicePath dp) {
		createConnectionsWBFtoBall(dp);
		// The wirebond connections are applied to the design right after they are created.
		UserCommands.createConnections();
	}
	
	/**
	 * Create a Wirebond Bond Finger to Ball connection by mapping pads using a genetic optimization scheme.
	 * 
	 * @param dp - the device path to perform the operation on
	 * @param byTime - true to create connections based on time, false to use iteration count.
	 * @param stoppingNumber - the largest alloted time to create this netlist (if stop by time is true) OR the highest
	 * 	number of iterations to run.
	 * @param maxPopulation - the maximum number of populations evolution will generate.
	 */
	protected static void createBFToBallNetListEvolve(DevicePath dp, boolean byTime, long stoppingNumber,
			int maxPopulation) {
		
		class WBCreateConnections implements GeneticFinishingFunction{
			
			GeneticConnectionOptimizer mCO;
			DevicePath mDp;
			
			/**
			 * Entry point for the wirebond netlist; currently does nothing.
			 */
			public void start(DevicePath dp, boolean byTime, long stoppingNumber,
					int maxPopulation) {
 
			}

			/**
			 * Perform the work needed after completing the GA.
			 */
			@Override
			public void onGeneticOptimizationFinished() {
				Finisher finisher = new Finisher();
				finisher.setGCO(mCO);
				// The finishing work is handed to the event dispatch thread; Finisher reads mDp
				// from the enclosing instance when it runs.
				SwingUtilities.invokeLater(finisher);
			}
			
			/**
			 * A class that will run for finishing connections
			 */
			class Finisher implements Runnable {
				GeneticConnectionOptimizer co;
				
				/**
				 * Set the GCO we used.
				 * @param co - the GeneticConnection OPtimizer we used to acheive connections.
				 */
				public void setGCO(GeneticConnectionOptimizer co) {
					this.co = co;
				}
				
				/**
				 * Update connections in the EDT to reflect the created connections from the connection optimizer.
				 */
				@Override
				public void run() {
					ArrayList<APair<HierPin, HierPin>> created = co.getConnected();
					
					UserCommands.removeConnections();
					
					//Generates names for newly created nets.
					NameGenerator ng = new NameGenerator("NewNet");
					
					for (APair<HierPin, HierPin> pair : created) {
						//Create the net
						DevicePath stopPathA = pair.first.getPath().pathToParent(mDp);
						String netName = null;
						if (pair.first.getNet().isUnused()) {
							netName = Net.findAUniqueNetName(ng);
							NetMap.mapThroughPath(stopPathA, pair.first.getPinTemplate(), netName);
						} else {
							NetMap.mapThroughPath(stopPathA, pair.first.getNet());
							netName = NetMap.getTopmostNet(pair.first.getNet(), stopPathA).getName();
						}
						
						DevicePath stopPathB = pair.second.getPath().pathToParent(mDp);
						NetMap.mapThroughPath(stopPathB, pair.second.getPinTemplate(), netName);
						
						CreateConnections.copyNetPersonality(pair.first.getPin(), pair.second.getPin());
					}
					
					UserCommands.createConnections();
					OrbitIO.getApp().refreshCurrentView(false);
				}
			}
		}
		
		WBCreateConnections wb = new WBCreateConnections();
		wb.start(dp, byTime, stoppingNumber, maxPopulation);
	}
	
	/**
	 * Copy the net personality of pin 'from' onto the net of pin 'to'
	 */
	public static void copyNetPersonality(PinInstance from, PinInstance to) {
		final Db db = from.getDb();
		
		Net dieNet = from.getNet();
		Personality dieNetP = dieNet.getPersonality();
			
		// A source net with no personality leaves the 'to' net untouched.
		if (dieNetP != null) {
			DeviceTemplate devTemp = to.getDeviceTemplate();
			// The 'to' side gets a NET personality with the same name as the source net's
			// personality; only when one is created does the callback copy its color and
			// match-length constraint.
			Personality packageNetP = Personality.getOrCreate(devTemp, Personality.Type.NET, dieNetP.getName(),
					newPers -> {
						newPers.setColor(dieNetP.getColor());
						Personality.copyConstraint(db, dieNetP, newPers, Constraint.NET_MATCHLENGTH);
					}
				);
				
			Net parentNet = to.getNet();
			parentNet.assignToPersonality(packageNetP, null);
		}
	}
	
	/**
	 * Create Wirebond Bond Finger to Ball connections; always returns null.
	 * 
	 * @param dp - the device path to perform the operation on
	 */
	public static ArrayList<DevicePathPortPair> createConnectionsWBFtoBall(DevicePath dp) {
		return null;
	}
	
	/**
	 * Create connections without using the GeneticOptimizer at all.
	 * 
	 * @return - a list of the DevicePathPort pairs that were created.
	 */
	protected static ArrayList<DevicePathPortPair>
			createNonEvolved(ArrayList<HierPin> from, ArrayList<HierPin> to) {
		ArrayList<String> personalityNames = new ArrayList<>();
		ArrayList<DevicePathPortPair> created = new ArrayList<>();
		
		for (HierPin dp : from) {
			Personality p = dp.getPin().getPersonality();
			if (p == null) {
				continue;
			}
			// Names are kept in first-seen order without duplicates; for example, from pins with
			// personalities A, B, A give [A, B] and two optimizer runs.
			if (!personalityNames.contains(p.getName())) {
				personalityNames.add(p.getName());
			}
		}
		
		// With no names this only logs; the loop below does nothing and an empty list is returned.
		if (personalityNames.isEmpty()) {
			ALog.logInfo("There are no personalities to optimize");
		}
		
		for (String personalityName : personalityNames) {
			ALog.logInfo("Optimizing " + personalityName);
			ArrayList<HierPin> thisFrom = new ArrayList<>();
			ArrayList<HierPin> thisTo = new ArrayList<>();
			// Pins without a personality are skipped on both sides, so they are never paired.
			for (HierPin candidate : from) {
				if (candidate.getPin().getPersonality() == null) {
					continue;
				}
				if (candidate.getPin().getPersonality().getName().equals(personalityName)) {
					thisFrom.add(candidate);
				}
			}
			for (HierPin candidate : to) {
				if (candidate.getPin().getPersonality() == null) {
					continue;
				}
				if (candidate.getPin().getPersonality().getName().equals(personalityName)) {
					thisTo.add(candidate);
				}
			}
			
			PortPairOpt ppo = new PortPairOpt();
			ppo.setAPorts(thisFrom);
			ppo.setBPorts(thisTo);
			// Each personality is assigned on its own, so a pin is only ever paired with a pin of
			// the same personality name, and the results are concatenated.
			ppo.setFilter(false);
			ppo.assign();
			for (DevicePathPortPair dpp : ppo.getCreated()) {
				created.add(dpp);
			}
		}
		
		return created;
	}
}
