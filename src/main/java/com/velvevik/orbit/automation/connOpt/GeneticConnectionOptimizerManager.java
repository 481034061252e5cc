/*
 * Runs a genetic pin-connection optimization between a "from" and a "to" list of hierarchical
 * pins, and then writes the best result back into the design. The lists come from setList or from
 * the active PortPairOpt's A and B ports, and the time and population limits come from
 * setEvolveParameters. evolve must run before finish, since finish and updateConnections read the
 * optimizer that evolve creates. The runningForPlayback flag is shared between evolve, the status
 * listener and the scripting polling methods.
 */
package com.velvevik.orbit.automation.connOpt;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.edaMgrs.NameGenerator;
import com.velvevik.acl.optimizer.PortPairOpt;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.UserCommands;
import com.velvevik.orbit.automation.WeightedGoalFunction;
import com.velvevik.orbit.automation.WeightedGoalRegistry;

import java.util.ArrayList;
import java.util.List;

public class GeneticConnectionOptimizerManager {
	

	
	/**
	 * setList makes these fields refer to the caller's own lists rather than to the defaults built
	 * in the constructor.
	 */
	protected List<HierPin> from;
	protected List<HierPin> to;
	
	protected long maxTime;
	protected int maxPopulation;
	protected String mConnectionCriteria;
	protected boolean mRemoveOriginalConnections;

	protected AGeneticConnectionOptimizer mCO;
	
	protected boolean runningForPlayback;

	public GeneticConnectionOptimizerManager() {
		from = new ArrayList<HierPin>();
		to = new ArrayList<HierPin>();		
		maxTime = 0;
		maxPopulation = 1;
		mCO = null;
		mConnectionCriteria =null;
		mRemoveOriginalConnections = false;
		runningForPlayback = false;
	}
	
	public void getConnectionsFromPPO(){
		setList(PortPairOpt.getActive().getAPorts(), PortPairOpt.getActive().getBPorts());
	}
	
	public void setList(List<HierPin> from, List<HierPin> to) {
		this.from = from;
		this.to = to;
	}
	
	public void setEvolveParameters(long maxTime, int maxPopulation){
		this.maxTime = maxTime;
		this.maxPopulation = maxPopulation;
		
	}
	
	//For scripting interface
	public void setConnectionCriteria(String name){
		mConnectionCriteria = name;
	}
	
	//For scripting interface
	public void setRemoveOriginalConnections(boolean removeOriginalConnections){
		mRemoveOriginalConnections = removeOriginalConnections;
	}
	
	//For scripting interface
	public void returnWhenFinished(){
		// Polls once a second until the listener clears the flag; an interruption is logged and
		// the polling carries on.
		while(amIRunning()){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				ALog.logError(e);
			}
		}
	}
	
	//For scripting interface
	public boolean amIRunning(){
		return runningForPlayback;
	}
	
	public AGeneticOptimizationControllerThread evolve()
	{
		// The flag is raised before the run starts, so amIRunning reports true at once; only the
		// listener's done callback lowers it.
		runningForPlayback = true;
		mCO = new AGeneticConnectionOptimizer();
		
		//foreach optimizer match color
			//find the best assigment of A sets to B sets
		mCO.setASet(from);
		mCO.setBSet(to);
		mCO.setConnectionCriteria(mConnectionCriteria);
		// Before optimizing, each non-fixed destination pin is detached by setting its pin
		// template to its device template's unused net.
		if (mRemoveOriginalConnections)
			for(HierPin hp : to)
			{
				if(!hp.second.fixed())
					hp.second.getPinTemplate().setNet(hp.second.getDeviceTemplate().getNetUnused());
			}
		
		// Each call to evolve registers one more listener.
		AGeneticOptimizer.addLoadListener(new myUpdateListener());
		
		return mCO.optimizeGenetically(maxTime, maxPopulation);
	}
	
	//Clears the running flag once the optimization is done
	class myUpdateListener implements AGeneticOptimizer.GeneticOptimizerStatusListener{
		@Override
		public void stats(int percent, boolean done, String data) {
			if (done) {
				runningForPlayback = false;
				mCO.go.printPopulation();
			}		
		}
	}
	
	public void finish() {
		// The best individual goes to every registered goal whose weight is above zero, and only
		// then are the connections rewritten.
		AGeneticConnectionOptimizer.ConnectedChromosome best = (AGeneticConnectionOptimizer.ConnectedChromosome) mCO.go.getBestIndividual();
		//Let the registered weighted Goal operate on their own
		for ( WeightedGoalFunction f : WeightedGoalRegistry.getRegistry() ) {
			if ( f.getWeight() > 0 ) 
				f.finish(best);
		}
		updateConnections();
	}
	
	protected void updateConnections() {
		AGeneticConnectionOptimizer co = mCO;
		
		ArrayList<APair<HierPin,HierPin>> created = co.getConnected();
		
		
		// Existing connections are removed before the pairs are remapped.
		UserCommands.removeConnections();
		
		NameGenerator ng = new NameGenerator("NewNet");
		
		for ( APair<HierPin,HierPin> pair : created ) {

			//Fixed destination pins are not reconnected
			if (pair.second != null && pair.second.second.fixed()) {
				continue;
			}
			String netName = null;
			// If the source pin is on an unused net, it gets a fresh unique name from the "NewNet"
			// generator; otherwise its existing topmost net name is reused.
			if ( pair.first.getNet().isUnused() ) {
				netName = Net.findAUniqueNetName(ng);
				NetMap.mapThroughPath(pair.first.getPath(), pair.first.getPinTemplate(), netName);
						
			} else {
				NetMap.mapThroughPath(pair.first.getPath(), pair.first.getNet());
				netName = NetMap.getTopmostNet(pair.first.getNet(), pair.first.getPath()).getName();
			}
			// The destination is mapped to that same name, so both pins of a pair end up on one
			// net.
			NetMap.mapThroughPath(pair.second.getPath(), pair.second.getPinTemplate(), netName);
		}
		UserCommands.createConnections();
		//Make sure the updates get made
		OrbitIO.getApp().refreshCurrentView(false);
	}
}
