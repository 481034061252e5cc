package com.velvevik.orbit.automation.connOpt;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.Constraint;
import com.velvevik.acl.db.std.Net;
import com.velvevik.acl.db.std.NetMap;
import com.velvevik.acl.db.std.Personality;
import com.velvevik.acl.geom.AGeomUtil;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.optimizer.genetic.Chromosome;
import com.velvevik.acl.optimizer.genetic.GeneticOptimization;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.GeneticOptimizerBroker;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

// Genetic Connection Optimizer
//
// Assigns connections between two sets of pins using a genetic algorithm
public class GeneticConnectionOptimizer {
	
	// Array of all to points
	protected ArrayList<DPPL> aSet = new ArrayList<DPPL>();
	// Array of all from points. AND each other
	protected ArrayList<DPPL> bSet = new ArrayList<DPPL>();
	protected ConnectedChromosome connectedList;
	protected ColorMgr colorMgr = new ColorMgr();
	protected ColorMgr matchMgr = new ColorMgr();
	GeneticOptimization go = new GeneticOptimization(true, true);
	
	protected DevicePath dp;
	//Seed counter for the random generators of the chromosomes
	int ith;
	
	protected Double beginningScore = null;
	
	//Keep track of the score before and after optimization
	public static GeneticConnectionOptimizer theGCO = null;
	public Double startScore;
	public Double endScore;
	
	
	public GeneticConnectionOptimizer( ){
		// Each new optimizer clears the static reference.
		theGCO = null;
		startScore = null;
		endScore = null;
		connectedList = new ConnectedChromosome();
		this.ith = 3141592;
	}
	
	
	//
	//  Color Class - Applies distinct colors to matching objects
	//
	protected class ColorMgr {
		protected ArrayList<String> colors = new ArrayList<String>();
		protected HashMap<String, ArrayList<Object>> colorToList = new HashMap<String,ArrayList<Object>>();
		
		/**
		 * Indices follow first-seen order. Adding "X", "Y", "X" returns 0, 1, 0, so a pin's color
		 * is an index into colors.
		 */
		public int addColor(String color, Object o) {
			int index = colors.indexOf(color);
			ArrayList<Object> oList = null;
			if ( index < 0 ) {
				colors.add(color);
				oList = new ArrayList<Object>();
				colorToList.put(color, oList);
			} else {
				oList = colorToList.get(color);
			}
			oList.add(o);
			
			return colors.indexOf(color);
		}
		public int size() {
			return colors.size();
		}
	}
	
	//
	//   Dpp With Loc
	//	 Associates the HierPin with the world location
	//
	protected static class DPPL implements Comparable<DPPL> {
		HierPin dpp;
		APoint2D p = new APoint2D();
		int color;
		int match;
		boolean involved = false;
		APoint2D oc = new APoint2D();
		
		public DPPL(){};
		/**
		 * The HierPin is copied, but p and oc are the same objects as in src.
		 */
		public DPPL(DPPL src) {
			this.dpp = new HierPin(src.dpp);
			this.p = src.p;
			this.oc = src.oc;
			this.color = src.color;
			this.match = src.match;
			this.involved = src.involved;
		}
		
		
		
		
		/**
		 * Orders pins by location, which decides the pairing order in greedyAssign.
		 */
		public int compareTo(DPPL b ) {
			return p.compareTo(b.p);
		}
	}
	
	
	//
	//   Connected Dpp
	//
	static public class Connected extends APair<DPPL, DPPL> {
		public Connected deepCopy() {
			DPPL from = null;
			DPPL to = null;
			if ( first != null ) 
				from = new DPPL(first);
			if ( second != null )
				to = new DPPL(second);
			return new Connected(from, to);
		}
		public Connected(DPPL a, DPPL b){
			super(a,b);
		}
		public ALine line() {
			return new ALine(first.p, second.p);
		}
		/**
		 * Only the B ends are exchanged. Each A pin keeps its slot, and B pins, including null
		 * placeholders, move between slots.
		 */
		public void swap(Connected b) {
			DPPL t = second;
			second = b.second;
			b.second = t;			
		}
		public boolean cross(Connected b) {
			return line().intersects(b.line());
		}
		public long length() {
			return line().getLength();
		}
		public double anglePenalty(APoint2D c) {
			APoint2D a = first.p;
			APoint2D b = second.p;
			
			return AGeomUtil.againstTheGrainPercent(c, a, b);
		}
	}
	
	//
	//   Chromosome Class
	//
	class ConnectedChromosome extends ArrayList<Connected> implements Chromosome {
		protected Random mRandom;

		public ConnectedChromosome(){
			// ith++ gives each chromosome its own seed. The seeds start at 3141592, so runs are
			// repeatable.
			mRandom = new Random(ith++);
		}
		@Override
		public int length() {
			return size();
		}
		@Override
		public void endOfEpoch() {
		}

		
		//Returns ZERO if there are no matched pairs
		//sep (distance between pins)
		public double diffPairFitness() {
			HashMap<Integer, ArrayList<Connected>> diffList = new HashMap<Integer, ArrayList<Connected>>();
			double fitness = 0.0;
			
			//Generate a list of all the connections to be examined
			for ( int i = 0; i < size(); i++) {
				Connected cI = this.get(i);
				if ( cI.first != null && cI.second != null ) {
					// Match 0 is "noMatch", because setASet registers it before any net name. Only
					// A pins in a match-length net group have match > 0.
					if  (cI.first.match > 0 ) {
						ArrayList<Connected> cList = diffList.get(cI.first.match);
						if ( cList == null ) {
							cList = new ArrayList<Connected>();
							diffList.put(cI.first.match, cList);
						}
						cList.add(cI);	
					}
				}
			}
			//Iterate over the list and populate the penalty if necessary for length
			for ( Integer c : diffList.keySet() ) {
				ArrayList<Connected> cList = diffList.get(c);
				// Only the first two connections of a group are compared. A group with a single
				// member still counts in the divisor below.
				if ( cList.size() > 1 ) {
					//
					//		Generate a penalty based on the separation
					//		Swapping that makes matching things more separated is BAD
					//
					Long sep =  Math.abs(cList.get(0).second.p.distance(cList.get(1).second.p));
					fitness += sep;
					
					//
					//	 Penalty for length differences
					//        If the connections intersect, increase the penalty
					Long diff = Math.abs(cList.get(0).length() - cList.get(1).length());
					if ( cList.get(0).line().intersects(cList.get(1).line() ) ) {
						diff *= 10;
					}
					fitness += diff;
				}
			}
			//Lets normalize the diff fitness to the number of pairs
			if ( diffList.size() > 0 )
				fitness /= diffList.size();
			else
				fitness = 0;
			return fitness;
		}
		
		protected double lengthFitness() {
			double fitness = 0.0;
			for ( int i = 0; i < size(); i++) {
				Connected cI = this.get(i);
				if ( cI.first != null && cI.second != null ) {
					fitness += cI.length();
				}
			}
			return fitness;
		}
		
		protected double angleFitness() {
			double fitness = 0.0;
			for ( int i = 0; i < size(); i++) {
				Connected cI = this.get(i);
				if ( cI.first != null && cI.second != null ) {
					fitness += cI.length();
				}
			}
			return fitness;
		}
		
		protected double crossFitness() {
			double fitness = 0.0;
			for ( int i = 0; i < size(); i++) {
				for ( int j = i + 1; j < size(); j++ ) {
					Connected cI = this.get(i);
					Connected cJ = this.get(j);
					
					if ( cI.first != null && cI.second != null && cJ.first!= null && cJ.second != null ) {
						if ( cI.cross(cJ) ) {
							fitness += 1;
						}
					}
				}
			}
			return fitness;			
		}
		/**
		 * Lower is better. Crossings are logged in updateCondition but are not part of this score.
		 */
		public double fitness() {
			return lengthFitness() + diffPairFitness();
		}
		public Chromosome mate(Chromosome c) {
			return null;
		}

		/**
		 * Works on a deep copy but shares this chromosome's Random, so the parent's seed sequence
		 * continues in the mutant. The loop keeps drawing until it gets two distinct indices whose
		 * connections share a color, then swaps their B ends.
		 */
		public Chromosome mutate() {
			ConnectedChromosome mutant = (ConnectedChromosome) this.deepCopy();
			mutant.mRandom = mRandom;
			boolean success = false;
			while ( !success ) {
				int rI = mutant.mRandom.nextInt(mutant.size()-1);
				int rJ = mutant.mRandom.nextInt(mutant.size()-1);
				if ( rI != rJ ) {
					int ciColor = -1;
					int cjColor = -1;
					Connected cI = mutant.get(rI);
					Connected cJ = mutant.get(rJ);
					
					//If its a self-connection, then the color is whatever exists
					
					if ( cI.first == null ) { 
						ciColor = cI.second.color;
					//else all of them exist or the 'second' exist so its still good
					} else {
						ciColor = cI.first.color;
					}
					//Do the same for J
					if ( cJ.first == null ) { 
						cjColor = cJ.second.color;
					//else all of them exist or the 'second' exist so its still good
					} else {
						cjColor = cJ.first.color;
					}
					
					//If the colors match, process the swap
					if (ciColor == cjColor) {
						cI.swap(cJ);
						success = true;
					}
				}
			}
			return mutant;
		}

		public Chromosome deepCopy() {
			ConnectedChromosome clone = new ConnectedChromosome();
			int i = 0;
			for ( Connected c : this ) {
				Connected cClone = c.deepCopy();
				clone.add(i++, cClone);
			}
			return clone;
		}

		@Override
		public void updateCondition(String owner, long time) {
			double cross = crossFitness();
			double length = lengthFitness();
			
			//Divide by 1000 because the ALog values look bad
			length /= 1000;
			double diffPairDiff = diffPairFitness();
			diffPairDiff /= 1000;
			double fitness = fitness()/1000;
			//Send the values to the log
			GeneticOptimizerBroker.setConstraintValue(owner, "Total Length", time, length);
			GeneticOptimizerBroker.setConstraintValue(owner, "Diff Pair Diff", time, diffPairDiff);
			GeneticOptimizerBroker.setConstraintValue(owner, "Crossings", time, cross);
			GeneticOptimizerBroker.setConstraintValue(owner, "Fitness", time, fitness);
			
			if (startScore !=null) {
				double improvement;
				//Calculate the improvement based on both the diff pair and net length values
				//The diffPair value will be zero if there are no diff pairs nets
				if (diffPairDiff != 0) {
					improvement = (startScore - diffPairDiff) / startScore;					
				} else {
					improvement = (startScore -length) / startScore;					
				}
				improvement *= 100;
				improvement = Math.rint(improvement);
				GeneticOptimizerBroker.setConstraintValue(owner, "Improvement %", time, improvement);	
			}		
		}	
	}
	
	
	public void setASet(List<HierPin> set) {
		for ( HierPin dpp : set ) {
			DPPL dppl = new DPPL();
			dppl.dpp = dpp;
			dppl.p = dpp.getWorldLoc();
			DevicePath diePath = null;
			diePath = dpp.getPath();
			// oc is the center of the pin's device path bounding box. B pins never set it.
			dppl.oc = diePath.getBB().center();
			Personality p = dpp.getPin().getPersonality();
			if ( p != null)
				dppl.color = colorMgr.addColor(p.getName(), p);
			else
				dppl.color = colorMgr.addColor("noColor", null);
			// Every A pin starts in "noMatch". B pins keep match 0.
			dppl.match = matchMgr.addColor("noMatch", null);
			
			//Nets with the match length constraint get their own match group
			DevicePath stopPathA = dpp.getPath().pathToSubstrate();
			Net netA = NetMap.getTopmostNet(dpp.getNet(), stopPathA);
			Personality pNet = netA.getPersonality();
			if ( pNet != null ) {
				// A missing constraint value counts as false. Pins on such nets share a match
				// group named after the net.
				Boolean matchLength = (Boolean)Constraint.getValue(pNet.getDb(), pNet, Constraint.NET_MATCHLENGTH);
				if ( matchLength != null && matchLength) {		
					dppl.match = matchMgr.addColor(pNet.getName(), dpp);
				}
			} 	
			aSet.add(dppl);
		}	
	}
	public void setBSet(List<HierPin> set) {
		for ( HierPin dpp : set ) {
			DPPL dppl = new DPPL();
			dppl.dpp = dpp;
			dppl.p = dpp.getWorldLoc();
			Personality p = dpp.getPin().getPersonality();
			if ( p != null)
				dppl.color = colorMgr.addColor(p.getName(), p);
			else
				dppl.color = colorMgr.addColor("noColor", null);
			bSet.add(dppl);
		}
	}
	
	//Score the current pairs of pins, matched by their topmost nets
	protected Double getCurrentScoreBasedOnNets() {
		for (DPPL a: aSet) {
			a.involved = false;
		}
		for (DPPL b: bSet) {
			b.involved = false;
		}
		boolean matchFound = false;

		ConnectedChromosome test = new ConnectedChromosome();
		
		for (int colorIndex = 0; colorIndex < colorMgr.size(); colorIndex++) {
			for (DPPL a: aSet) {
				if (a.color != colorIndex) continue;
				matchFound = false;
				Net tnet = a.dpp.getTopMostNet();
				for (DPPL b: bSet) {
					if (b.color != colorIndex) continue;
					if (b.dpp.getTopMostNet() == tnet) {
						if (b.involved) {
							ALog.logWarn("For Personality "+colorMgr.colors.get(colorIndex)+" there are multiple pins for net "+tnet.getName());
							continue;
						}
						if (matchFound) {
							ALog.logWarn("For Personality "+this.colorMgr.colors.get(colorIndex)+" there are multiple pins for net "+tnet.getName());
							continue;
						}
						a.involved = true;
						b.involved = true;										
						Connected c = new Connected(a, b);
						test.add(c);
						matchFound = true;
					}
				}
				if (!matchFound) {	
					return null;
				}
			}
			for (int i = 0; i < this.aSet.size(); i++) {
				DPPL adppl = this.aSet.get(i);
				if (adppl.color == colorIndex && !adppl.involved) {
					Connected c = new Connected(adppl, null);
					test.add(c);
				}
			}
			for (int i = 0; i < this.bSet.size(); i++) {
				DPPL bdppl = this.bSet.get(i);
				if (bdppl.color == colorIndex && !bdppl.involved) {
					Connected c = new Connected(null, bdppl);
					test.add(c);
					bdppl.involved = true;
				}
			}
		}
		
		double dpl = test.diffPairFitness();
		double l = test.lengthFitness();
		// Diff-pair cost is preferred. Total length is used only when there are no diff-pair
		// groups.
		if (dpl !=0) {
			return dpl/ 1000;//diff pair length
		}
		else {
			return l/ 1000;//total length				
		}		
	}

	//
	//   Greedy assignment of A pins to B pins sharing a color
	//
	protected void greedyAssign() {
		
		//Sort the lists by location in both X and Y
		Collections.sort(aSet);
		Collections.sort(bSet);
		
		//Make sure we start this out correctly
		for ( DPPL a : aSet ) {
			a.involved = false;
		}
		for ( DPPL b : bSet ) {
			b.involved = false;
		}
		
		for ( int colorIndex = 0; colorIndex < colorMgr.size(); colorIndex++ ) {
			//Greedy Allocation of A to B
			for ( int i = 0; i < aSet.size(); i++ ) {
				DPPL adppl = aSet.get(i);
				//Is it involved and does it share a color(personality)
				if ( !adppl.involved ) {
					if (adppl.color == colorIndex ){
						for ( int j = 0; j < bSet.size(); j++ ) {
							DPPL bdppl = bSet.get(j);
							if ( !bdppl.involved ) {
								//Do they share a color(personality)
								if (bdppl.color == colorIndex) {
									//Connect A and B
									Connected c = new Connected(adppl, bdppl);
									this.connectedList.add(c);
									adppl.involved = true;
									bdppl.involved = true;
									break;
								}
							}
						}	
					}	
				}	
			}
			//Assign dummy A to B connections
			for ( int i = 0; i < aSet.size(); i++ ) {
				DPPL adppl = aSet.get(i);
				//Add a place holder to be connected to someone in the future
				if (adppl.color == colorIndex ){
					if ( !adppl.involved ) {
						Connected c = new Connected(adppl, null);
						this.connectedList.add(c);
						adppl.involved = true;
					}
				}	
			}
			//Finish connecting pin b for this group
			for ( int i = 0; i < bSet.size(); i++ ) {
				DPPL bdppl = bSet.get(i);
				if (bdppl.color == colorIndex ){
					if ( !bdppl.involved ) {
						Connected c = new Connected(null, bdppl);
						this.connectedList.add(c);
						bdppl.involved = true;
					}
				}	
			}
		}
	}

	//We are treating 'score' as a cost.  So we like score that are close to zero.
	public Double scoreCurrent() {
		Double score =  getCurrentScoreBasedOnNets();
		return score;
	}
		
	public void optimizeGenetically(boolean byTime, long stoppingCriteria, int maxPopulation) {
		greedyAssign();		
		// Under 200 connections the population is ten times larger, e.g. 40 connections with
		// maxPopulation 50 gives 500 chromosomes.
		if (connectedList.size() < 200) {
			maxPopulation *=10;
		}		
		go.setMaxPopulation(maxPopulation);
		
		//Seed the population with copies of the greedy assignment
		for ( int i = 0; i < maxPopulation; i++ ) { 	
			go.addChromosome(connectedList.deepCopy(), null);
		}
	
		if(!byTime) {
			go.evolveForGenerations(stoppingCriteria);
			
		}
		else {
			//Start the clock
			GeneticOptimizationControllerThread evolveThread = new GeneticOptimizationControllerThread(
			go, stoppingCriteria,OrbitIO.getCurDb().toString() );
			evolveThread.start();		
		}

	}
		
	public ArrayList<APair<HierPin,HierPin>> getConnected() {
		ArrayList<APair<HierPin,HierPin>> ret = new ArrayList<APair<HierPin,HierPin>>();
		ConnectedChromosome best = (ConnectedChromosome)go.getBestIndividual();
		// Placeholder connections with a missing end are dropped.
		for ( Connected conn : best ) {
			if ( conn.first != null && conn.second != null ) {
				HierPin a = conn.first.dpp;
				HierPin b = conn.second.dpp;
				APair<HierPin,HierPin> pair = new APair(a,b);
				ret.add(pair);
			}
		}
		return ret;
	}

}
