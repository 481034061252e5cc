/*
 * Pairs pins from an A set with pins from a B set, first greedily and then by a genetic search
 * that swaps B-side partners between pairs. setASet and setBSet wrap each pin with its world
 * location. optimizeGenetically runs greedyAssign to build connectedList, samples each
 * positive-weight goal's raw fitness range, seeds the optimizer with copies of the list and starts
 * a controller thread. A chromosome's fitness is each active goal's score, scaled into its sampled
 * range and weighted. getConnected then reads the best individual's complete pairs.
 */
package com.velvevik.orbit.automation.connOpt;

import com.velvevik.acl.ALog;
import com.velvevik.acl.APair;
import com.velvevik.acl.db.std.PinInstance;
import com.velvevik.acl.geom.ALine;
import com.velvevik.acl.geom.APoint2D;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizationControllerThread;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizationUpdateFunction;
import com.velvevik.acl.optimizer.genetic.AGeneticOptimizer;
import com.velvevik.acl.optimizer.genetic.Chromosome;
import com.velvevik.orbit.DevicePath;
import com.velvevik.orbit.HierPin;
import com.velvevik.orbit.OrbitIO;
import com.velvevik.orbit.automation.WeightedGoalFunction;
import com.velvevik.orbit.automation.WeightedGoalRegistry;
import com.velvevik.orbit.ui.CanConnectRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AGeneticConnectionOptimizer
{
	protected ArrayList<DPPL> aSet = new ArrayList<DPPL>();
	protected ArrayList<DPPL> bSet = new ArrayList<DPPL>();
	// If the a or b DPPL is not used the APair will have null for that DPPL
	protected ConnectedChromosome connectedList = new ConnectedChromosome();
	/**
	 * Filled by developFitnessSpectrum for each goal with positive weight; fitness() looks up
	 * every positive-weight goal here, so the set of weighted goals must match the one the
	 * spectrum was built for.
	 */
	protected HashMap<WeightedGoalFunction, FitnessSpectrum> gfToFs = new HashMap<WeightedGoalFunction, FitnessSpectrum>();

	
	protected AGeneticOptimizationUpdateFunction updateFunction;

	protected AGeneticOptimizer go = new AGeneticOptimizer(true, true);

	protected DevicePath dp;
	/**
	 * Seeds each chromosome's Random and is incremented per chromosome. The connectedList
	 * initializer runs before the constructor body, so that list is seeded with 0 and later copies
	 * take the constructor's value, then the next value, and so on.
	 */
	protected int ith;
	protected Double beginningScore = null;

	public static AGeneticConnectionOptimizer theGCO = null;

	protected AGeneticOptimizationControllerThread evolveThread;

	public Double startScore;

	public Double endScore;
	protected CanConnectRegistry.CanConnectFunction mCCF = null;
	
	/**
	 * Sampling rounds per goal; each round records two fitness values.
	 */
	public static int SpectrumSampleSize = 256;
	/**
	 * Records the lowest and highest raw fitness seen for one goal and maps a value linearly into
	 * that range.
	 */
	public static class FitnessSpectrum
	{
		Double minFitness = null;
		Double maxFitness = null;
		Double thisFitness = null;
		LinkedList<Double> history = new LinkedList<Double>();
		
		public void fitness(double f)
		{
			if(thisFitness == null)
			{
				minFitness = f;
				maxFitness = f;
			}
			else
			{
				maxFitness = Math.max(f, maxFitness);
				minFitness = Math.min(f, minFitness);
			}
			thisFitness = f;
		}
		public void expandSpectrum(double d)
		{
			// Needs at least one prior sample. Example: min 10, max 20, d 0.5 gives 5 to 25.
			double span = maxFitness - minFitness;
			maxFitness += span * d;
			minFitness -= span * d;
		}
		/**
		 * With the range 5 to 25, a value of 15 maps to 0.5; values outside the range map below 0
		 * or above 1, and a zero-width range maps everything to 0.
		 */
		public double spectrumFitness(double d)
		{
			double spread = maxFitness - minFitness;
			if(spread > 0.0)
				return (d - minFitness) / (maxFitness - minFitness);
			else
				return 0.0;
		}
	}
	
	public AGeneticConnectionOptimizer()
	{
		theGCO = null;
		startScore = null;
		endScore = null;
		ith = (int) 3141592;
	}

	/**
	 * Wraps a pin with its location p; involved marks whether greedyAssign has already placed it,
	 * and ordering follows p.
	 */
	public static class DPPL implements Comparable<DPPL>
	{
		protected HierPin dpp;

		protected APoint2D p = new APoint2D();
		protected int color;
		protected int match;
		protected boolean involved = false;
		protected APoint2D oc = new APoint2D();

		public DPPL()
		{
		}

		/**
		 * The HierPin is rebuilt, but the points p and oc are shared by reference with src.
		 */
		public DPPL(DPPL src)
		{
			dpp = new HierPin(src.dpp);
			p = src.p;
			oc = src.oc;
			color = src.color;
			match = src.match;
			involved = src.involved;
		}

		@Override
		public int compareTo(DPPL o)
		{
			return p.compareTo(o.p);
		}

		public HierPin getDpp()
		{
			return dpp;
		}

		public APoint2D getP()
		{
			return p;
		}

		public boolean isInvolved()
		{
			return involved;
		}
	}

	/**
	 * Either side may be null for an unmatched pin.
	 */
	public static class Connected extends APair<DPPL, DPPL>
	{
		public Connected deepCopy()
		{
			DPPL from = null;
			DPPL to = null;
			if (first != null)
				from = new DPPL((DPPL) first);
			if (second != null)
				to = new DPPL((DPPL) second);
			Connected c2 = new Connected(from, to);
			return c2;
		}

		public Connected(DPPL a, DPPL b)
		{
			super(a, b);
		}

		public DPPL getFrom()
		{
			return (DPPL) first;
		}

		public DPPL getTo()
		{
			return (DPPL) second;
		}

		public ALine line()
		{
			// Both sides must be non-null; cross and length depend on this.
			return new ALine(((DPPL) this.first).p, ((DPPL) this.second).p);
		}

		public void swap(Connected b) // Exchanges the b-side DPPLs of the two connections
		{
			DPPL t = (DPPL) this.second;
			this.second = b.second;
			b.second = t;
		}

		public boolean cross(Connected b)
		{
			return line().intersects(b.line());
		}

		public long length()
		{
			return line().getLength();
		}
		public boolean connected()
		{
			return this.first != null && this.second != null;
		}
	}

	/**
	 * One candidate assignment; mutation keeps entry order and only moves B sides between entries.
	 */
	public class ConnectedChromosome extends ArrayList<Connected> implements Chromosome
	{
		protected Random mRandom = new Random(ith++);
		public void endOfEpoch()
		{
		}

		@Override
		public int length()
		{
			return this.size();
		}

		@Override
		public double fitness()
		{
			// Example: two goals with weights 2 and 1, scaled scores 0.25 and 0.5, give 2×0.25 +
			// 1×0.5 = 1.0.
			double fitness = 0.0;
			for(WeightedGoalFunction gf : WeightedGoalRegistry.getRegistry())
			{
				if(gf.getWeight() > 0.0)
				{
					FitnessSpectrum fs = gfToFs.get(gf);
					double thisFitness = gf.fitness(this);
					double relativeFitness = fs.spectrumFitness(thisFitness);
					fitness += relativeFitness * gf.getWeight();
				}
			}
			return fitness;
		}

		@Override
		public Chromosome mate(Chromosome c)
		{
			return null;
		}

		@Override
		public ConnectedChromosome mutate()
		{
			ConnectedChromosome mutant = (ConnectedChromosome) this.deepCopy();
			// Shares the parent's Random, so successive mutations continue one sequence rather
			// than restarting.
			mutant.mRandom = mRandom;
			// do a simple swap of two items
			boolean success = false;
			// Retries until a pair passes; needs at least two entries and some acceptable swap,
			// and an empty list makes nextInt throw.
			while (!success)
			{
				int rI = mutant.mRandom.nextInt(mutant.size());
				int rJ = mutant.mRandom.nextInt(mutant.size());
				if (rI != rJ)
				{
					Connected cI = mutant.get(rI);
					Connected cJ = mutant.get(rJ);
					// greedyAssign never places fixed B pins, so for lists it builds this passes
					// for any B side.
					if (cI.second == null || !((PinInstance) ((DPPL) cI.second).dpp.second).fixed())
					{	// b is not fixed can swap

						// If there are Connection criteria make sure the move is acceptable
						if(mCCF == null || (cI.first == null || cJ.second == null || mCCF.canConnect(cI.getFrom().dpp, cJ.getTo().dpp)) && (cI.second == null || cJ.first == null || mCCF.canConnect(cJ.getFrom().dpp, cI.getTo().dpp)))
						{
							// cI takes cJ's B pin and cJ takes cI's; the criteria test above
							// checked exactly those two new pairings, skipping any null side.
							cI.swap(cJ);
							success = true;
						}
					}
					
				}
			}
			
			return mutant;
		}

		@Override
		public Chromosome deepCopy()
		{
			ConnectedChromosome clone = new ConnectedChromosome();
			int i = 0;
			for (Connected c : this)
			{
				Connected cClone = c.deepCopy();
				clone.add(i++, cClone);
			}
			return clone;
		}

		@Override
		public void updateCondition(String owner, long time)
		{

		}
	}

	/**
	 * Appends, so repeated calls accumulate pins.
	 */
	public void setASet(List<HierPin> set)
	{
		for (HierPin dpp : set)
		{
			DPPL dppl = new DPPL();
			dppl.dpp = dpp;
			dppl.p = dpp.getWorldLoc();
			aSet.add(dppl);
		}
	}

	public void setBSet(List<HierPin> set)
	{
		for (HierPin dpp : set)
		{
			DPPL dppl = new DPPL();
			dppl.dpp = dpp;
			dppl.p = dpp.getWorldLoc();
			bSet.add(dppl);
		}
	}
	
	public void setConnectionCriteria(String name)
	{
		// An unknown name logs a warning and leaves mCCF null, which lets every pairing through.
		mCCF = CanConnectRegistry.getCCF(name);
		if(mCCF == null)
			ALog.logWarn("There is not Connection Criteria named " + name);
	}

	/**
	 * After sorting, each A pin in order takes the first free, non-fixed, acceptable B pin in
	 * order. Example: A1 before A2, B1 before B2; if the criteria reject A1–B1 and A2–B1, A1 takes
	 * B2, then A2 and B1 become single-sided entries.
	 */
	protected void greedyAssign()
	{
		// Try simple greedy reduction
		
		// Sort the two sets by pin location
		Collections.sort(aSet);
		Collections.sort(bSet);
		
		for (DPPL a : aSet)
			a.involved = false;
		for (DPPL b : bSet)
			b.involved = false;
		for (int i = 0; i < aSet.size(); i++)
		{
			DPPL adppl = aSet.get(i);
			if (!adppl.involved)
			{
				for (int j = 0; j < bSet.size(); j++)
				{
					DPPL bdppl = bSet.get(j);
					if (!bdppl.involved && !((PinInstance) (bdppl.dpp.second)).fixed())
					{
						// If there are Connection criteria make sure the connection is acceptable
						if(mCCF == null || mCCF.canConnect(adppl.dpp, bdppl.dpp))
						{
							// Count this connection
							Connected c = new Connected(adppl, bdppl);
							// connectedList is never cleared, so a second call appends a second
							// set of entries.
							connectedList.add(c);
							adppl.involved = true;
							bdppl.involved = true;
							break;
						}
					}
				}
			}
		}
		// now look for A singles and B singles
		// If A is involved then it is connected to a B
		for (int i = 0; i < aSet.size(); i++)
		{
			DPPL adppl = aSet.get(i);
			if (!adppl.involved)
			{
				Connected c = new Connected(adppl, null);
				connectedList.add(c);
				adppl.involved = true;
			}
		}
		// If B is involved then it is connected to an A
		for (int i = 0; i < bSet.size(); i++)
		{
			DPPL bdppl = bSet.get(i);
			// Fixed B pins are not included
			if (!bdppl.involved && !((PinInstance) (bdppl.dpp.second)).fixed())
			{
				Connected c = new Connected(null, bdppl);
				connectedList.add(c);
				bdppl.involved = true;
			}
		}
	}

	public AGeneticOptimizationControllerThread optimizeGenetically(long seconds, int maxPopulation)
	{
		greedyAssign(); // Setup connectedList 

		// Example: 150 entries and maxPopulation 20 give a population of 200.
		if(connectedList.size() < 200) // Bump up population for small experiments
			maxPopulation *= 10;
		// Must follow greedyAssign and precede seeding, since fitness() needs the spectra of the
		// list's goals.
		developFitnessSpectrum();

		go.setMaxPopulation(maxPopulation);
		for (int i = 0; i < maxPopulation; i++)
		{
			go.addChromosome(connectedList.deepCopy(), null);
		}
		
		for(WeightedGoalFunction gf : WeightedGoalRegistry.getRegistry())
		{
			if(gf.getWeight() > 0.0)
			  gf.init(connectedList);
		}
	    
	    // Runs for the given seconds; the thread is returned so the caller can wait for it before
	    // calling getConnected.
	    evolveThread = new AGeneticOptimizationControllerThread(go, seconds, OrbitIO.getCurDb().toString());
		evolveThread.start();
		return evolveThread;
	}

	protected void greedyEnd()
	{
	}

	protected void developFitnessSpectrum()
	{
		gfToFs.clear();
		for(WeightedGoalFunction gf : WeightedGoalRegistry.getRegistry())
		{
			if(gf.getWeight() > 0.0)
			{
				gfToFs.put(gf, new FitnessSpectrum());
				gf.init(connectedList);
			}
		}
		// Mutate from this Chromosome and sample the sweep of the fitness in the goal function spectrum
		for(WeightedGoalFunction gf : WeightedGoalRegistry.getRegistry())
		{
			if(gf.getWeight() > 0.0)
			{
				ConnectedChromosome best = (ConnectedChromosome)connectedList.deepCopy();
				FitnessSpectrum fs = gfToFs.get(gf);
				for(int i=0;i<SpectrumSampleSize;i++)
				{
					double f0 = gf.fitness(best);
					fs.fitness(f0);
					
					// Each mutant is one swap away from connectedList and advances its Random;
					// best only supplies f0, replaced by a mutant whenever that scores lower.
					ConnectedChromosome mutant = connectedList.mutate();
					double f1 = gf.fitness(mutant);
					fs.fitness(f1);
					if(f1<f0)
                        best = mutant;
				}
				// Widens the range by half its width on each side so later, better scores still
				// map near the ends instead of far outside.
				fs.expandSpectrum(0.5); // Expand the estimation of value spectrum so as not to clip good values
			}
		}
		
	}

	/**
	 * Needs the optimizer to hold a best individual; entries with a null side are dropped.
	 */
	public ArrayList<APair<HierPin, HierPin>> getConnected()
	{
		ArrayList<APair<HierPin, HierPin>> ret = new ArrayList<APair<HierPin, HierPin>>();
		// Connections of the best individual
		ConnectedChromosome best = (ConnectedChromosome) go.getBestIndividual();
		for (Connected conn : best)
		{
			if (conn.first == null || conn.second == null)
			{
				// Unmatched pins produce no connection
			}
			else
			{
				HierPin a = ((DPPL) conn.first).dpp;
				HierPin b = ((DPPL) conn.second).dpp;
				APair<HierPin, HierPin> pair = new APair<HierPin, HierPin>(a, b);
				ret.add(pair);
			}
		}
		return ret;
	}

}
